/*
 * Holds term buckets that each carry a date histogram of their documents, and renders them as
 * JSON. toJSON emits one object per bucket with the term, its document count and an array of
 * histogram key and count pairs, plus a total_groups figure.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;

import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringTermsHistogram extends AggTerms<StringTermsHistogram, StringTermsHistogram.Bucket> {
    public static class Bucket extends AggTerms.Bucket<Bucket> {
        BytesRef termBytes;
        /**
         * Must be non-null for toJSON, which iterates it directly; an empty list yields an empty
         * histogram array.
         */
        List<DateHistogram.Bucket> histogramBuckets;

        public Bucket(BytesRef term, long count, List<DateHistogram.Bucket> histogramBuckets) {
            termBytes = term;
            this.docCount = count;
            this.histogramBuckets = histogramBuckets;
        }

        public BytesRef getTermBytes() {
            return this.termBytes;
        }

        @Override
        public int compare(Bucket other) {
            // Null terms rank before any non-null term and two nulls are equal; otherwise the term
            // bytes are compared as unsigned values.
            return (this.termBytes == null && other.termBytes == null) ? 0 :
                    (this.termBytes == null) ? -1 : ((other.termBytes == null) ? 1 : this.termBytes.compareTo(other.termBytes));
        }
    }

    public StringTermsHistogram(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalBucketCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    @Override
    public List<Bucket> getBuckets() {
        return this.buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<Bucket> res = getBuckets();
        JSONArray jResultArr = new JSONArray();
        for (StringTermsHistogram.Bucket buck : res) {
            String value = buck.getTermBytes() == null ? null : buck.getTermBytes().utf8ToString();
            JSONObject recordObj = new JSONObject();
            // In org.json, putting a null value removes the key, so a bucket with a null term
            // produces an object with no "term" entry.
            recordObj.put("term", value);
            recordObj.put("count", buck.getDocCount());
            List<DateHistogram.Bucket> histogramBuckets = buck.histogramBuckets;
            JSONArray jHistogramArr = new JSONArray();
            // each histogram entry is [key, count]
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
        jAggrResult.put("total_groups", this.totalBucketCount);
        return jAggrResult;
    }
}
