/*
 * Result of a terms aggregation over a Double field. Each bucket holds a term, its document count
 * and, for the stats variant, a computed value. The constructor fixes otherDocCount at 0. toJSON
 * emits the buckets in list order as arrays under "terms", together with total_groups.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubleTerms extends AggTerms<DoubleTerms, DoubleTerms.Bucket>
{

    public static class Bucket extends AggTerms.Bucket<Bucket> {

        Double term;

        public Bucket(Double term) {
            this.term = term;
        }

        public Bucket(Double term, Long count) {
            this.term = term;
            this.docCount = count;
        }

        /**
         * Only this constructor sets stats; buckets built with the other constructors keep stats
         * null.
         */
        public Bucket(Double term, Long count, double stats) {
            this.term = term;
            this.docCount = count;
            this.stats = stats;
        }

        public Double getTerm() {
            return term;
        }

        @Override
        public int compare(Bucket other) {
            // Null terms sort before all others. Non-null terms use Double.compare, which orders
            // -0.0 before 0.0 and puts NaN after every other value.
            return term == null && other.getTerm() == null ? 0 : term == null ? -1 : other.getTerm() == null ? 1 : Double.compare(term, other.getTerm());
        }

    }

    public DoubleTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, List<Bucket> buckets, Map<String,Object> metaData) {
        super(id, aggregationType, totalGroupCount, totalHitCount, 0, buckets, metaData);
    }

    @Override
    public List<Bucket> getBuckets() {
        return this.buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<Bucket> res = this.getBuckets();
        JSONArray jResultArr = new JSONArray();
        JSONArray jColValueArr = null;
        for (Bucket buck: res) {
            jColValueArr = new JSONArray();
            jColValueArr.put(buck.getTerm());
            jColValueArr.put(buck.getDocCount());
            // Only the DOUBLE_TERMS_STATS_AGGREGATION type adds a third element; every other type
            // yields [term, docCount].
            if (aggregationType() == AggregationType.DOUBLE_TERMS_STATS_AGGREGATION) {
                // BigDecimal.valueOf(...).toPlainString() avoids scientific notation: a stats
                // value of 1.0E7 is written as the string "10000000", and 0.5 as "0.5".
                jColValueArr.put(BigDecimal.valueOf(buck.getStats()).toPlainString());
            }
            jResultArr.put(jColValueArr);
        }

        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        jAggrResult.put("total_groups",this.totalBucketCount);

        return jAggrResult;
    }

}
