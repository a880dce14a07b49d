/*
 * Holds the result of grouping by a long term where each group also carries a date histogram, and
 * renders it as JSON. Each Bucket pairs a term and its document count with a list of DateHistogram
 * buckets, and compares by term with null terms first. toJSON emits {"terms": [...],
 * "total_groups": n}. Each entry there is {"term", "count", "histogram"}, and each histogram
 * element is a two-item array [key, docCount].
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongTermsHistogram extends AggTerms<LongTermsHistogram, LongTermsHistogram.Bucket >  {

    static public class Bucket extends AggTerms.Bucket<LongTermsHistogram.Bucket> {
        Long term;
        List<DateHistogram.Bucket> histogramBuckets;
        public Bucket(Long term,long count,  List<DateHistogram.Bucket> histogramBuckets) {
            super();
            this.term = term;
            this.docCount = count;
            this.histogramBuckets = histogramBuckets;
        }
        public Long getTerm() {
            return term;
        }

        /**
         * Null-safe ascending order on term: two nulls are equal, a null term sorts before any
         * value, and otherwise Long.compare decides.
         */
        @Override
        public int compare(Bucket o) {
            return term==null && o.getTerm()==null ?0:
                    (term==null ? -1 :
                            (o.getTerm()==null ? 1 : Long.compare(term,o.getTerm())));
        }

    }

    public LongTermsHistogram(long id, AggregationType aggregationType, long totalBucketCount,long totalHitCount,  List<Bucket> buckets, Map<String,Object> metaData) {
        super(id, aggregationType, totalBucketCount,totalHitCount,0, buckets,metaData);
    }

    @Override
    public List<LongTermsHistogram.Bucket> getBuckets() {
        // The raw cast returns the inherited buckets field as this type's Bucket list.
        return (List) this.buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<LongTermsHistogram.Bucket> res = this.getBuckets();
        JSONArray jResultArr = new JSONArray();
        for (LongTermsHistogram.Bucket buck : res) {
            JSONObject recordObj = new JSONObject();
            recordObj.put("term",buck.getTerm());
            recordObj.put("count",buck.getDocCount());

            List<DateHistogram.Bucket> histogramBuckets = buck.histogramBuckets;
            JSONArray jHistogramArr = new JSONArray();
            // Histogram elements appear in the JSON in the order of the bucket's list, as set by
            // whoever built it.
            for(DateHistogram.Bucket histogramBucket: histogramBuckets){
                JSONArray jColValueArr = new JSONArray();
                jColValueArr.put(histogramBucket.getKey());
                jColValueArr.put(histogramBucket.getDocCount());
                jHistogramArr.put(jColValueArr);
            }
            recordObj.put("histogram",jHistogramArr);

            jResultArr.put(recordObj);

        }

        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        // Only the bucket total is written; the hit count given to the constructor does not appear
        // in the JSON.
        jAggrResult.put("total_groups", this.totalBucketCount);
        return jAggrResult;
    }
}
