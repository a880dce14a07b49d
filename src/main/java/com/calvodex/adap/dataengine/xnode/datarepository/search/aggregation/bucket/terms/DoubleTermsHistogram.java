/*
 * Terms result in which each Double term bucket also carries its own list of DateHistogram
 * buckets. toJSON turns every term into an object holding the term, its count and a histogram
 * array of [key, docCount] pairs. These objects go under "terms" beside total_groups.
 * otherDocCount is fixed at 0, and output follows list order.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubleTermsHistogram extends AggTerms<DoubleTermsHistogram, DoubleTermsHistogram.Bucket>
{

    public static class Bucket extends AggTerms.Bucket<Bucket> {
        Double term;

        /**
         * Per-term time buckets, serialized in list order. The list given to the constructor is
         * stored as is.
         */
        List<DateHistogram.Bucket> histogramBuckets;

        public Bucket(Double term, long count, List<DateHistogram.Bucket> histogramBuckets) {
            this.term = term;
            this.docCount = count;
            this.histogramBuckets = histogramBuckets;
        }

        public Double getTerm() {
            return term;
        }

        @Override
        public int compare(Bucket other) {
            // Same ordering as DoubleTerms: null terms come first, then Double.compare decides.
            return term == null && other.getTerm() == null ? 0 : term == null ? -1 : other.getTerm() == null ? 1 : Double.compare(term, other.getTerm());
        }

    }

    public DoubleTermsHistogram(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, List<Bucket> buckets, Map<String,Object> metaData) {
        super(id, aggregationType, totalBucketCount, totalHitCount, 0, buckets, metaData);
    }

    @Override
    public List<Bucket> getBuckets() {
        return this.buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<Bucket> res = this.getBuckets();
        JSONArray jResultArr = new JSONArray();
        for (Bucket buck: res) {
            JSONObject recordObj = new JSONObject();
            // Example output for one term: {"term": 2.5, "count": 4, "histogram": [[3600000, 3],
            // [7200000, 1]]}.
            recordObj.put("term", buck.getTerm());
            recordObj.put("count", buck.getDocCount());

            List<DateHistogram.Bucket> histogramBuckets = buck.histogramBuckets;
            JSONArray jHistogramArr = new JSONArray();
            for (DateHistogram.Bucket histogramBucket : histogramBuckets) {
                JSONArray jColValueArr = new JSONArray();
                jColValueArr.put(histogramBucket.getKey());
                jColValueArr.put(histogramBucket.getDocCount());
                jHistogramArr.put(jColValueArr);
            }
            recordObj.put("histogram", jHistogramArr);
            jResultArr.put(recordObj);
        }

        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        // total_groups is the totalBucketCount passed to the constructor, not the size of the
        // bucket list.
        jAggrResult.put("total_groups",this.totalBucketCount);

        return jAggrResult;
    }

}
