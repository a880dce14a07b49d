/*
 * Holds a finished date histogram as a list of buckets, each pairing a Long time key with a
 * document count, and serializes it to JSON. The bucket list and totals are passed unchanged to
 * BucketAggregation. toJSON walks the buckets in list order, so whoever builds the list must
 * already have sorted it.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketAggregation;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateHistogram extends BucketAggregation<DateHistogram, DateHistogram.Bucket> {

    public static class Bucket extends BucketAggregation.Bucket<Bucket> {

        final Long key;
        final Long docCount;

        public Bucket(Long key, Long docCount) {
            this.key = key;
            this.docCount = docCount;
        }

        public long getKey() {
            return key;
        }

        @Override
        public long getDocCount() {
            return docCount;
        }

        @Override
        public int compare(Bucket other) {
            // A null key sorts before any non-null key and two null keys compare equal; otherwise
            // the Long keys are compared numerically.
            return key == null && other.key == null ? 0 : key == null ? -1 : other.key == null ? 1 : key.compareTo(other.key);
        }
    }

    public DateHistogram(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, Map<String,Object> metaData) {
        super(id, aggregationType, totalBucketCount, totalHitCount, otherDocCount, buckets,metaData);
    }

    @Override
    public List<Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<Bucket> res = this.getBuckets();
        JSONArray jResultArr = new JSONArray();
        JSONArray jColValueArr = null;
        for (Bucket buck: res) {
            // Each bucket becomes a two-element array [key, docCount]; for example, keys 60000 and
            // 120000 with counts 3 and 1 give [[60000,3],[120000,1]].
            jColValueArr = new JSONArray();
            jColValueArr.put(buck.getKey());
            jColValueArr.put(buck.getDocCount());
            jResultArr.put(jColValueArr);
        }

        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("date_histogram", jResultArr);
        // total_groups is the totalBucketCount passed to the constructor, not the size of the
        // bucket list.
        jAggrResult.put("total_groups",this.totalBucketCount);

        return jAggrResult;
    }

}
