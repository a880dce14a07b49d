/*
 * Extends the keyed bucket counts with one map per key from a rounded time in milliseconds to a
 * document count. Each collectHistogramBucket first counts the document for its key. It then
 * either adds to that key's existing time map or creates the map for a new key.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeField;

public abstract class BucketsHistogramGenericAggregator <T> extends BucketsGenericAggregator<T> {
    private HashMap<T, HashMap<Long, Long>> histogramBucketMap;

    public BucketsHistogramGenericAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        histogramBucketMap = new HashMap<>();
    }

    public final int getHistogramBucketCount() {
        return histogramBucketMap.size();
    }

    public final HashMap<Long, Long> getHistogramBucket(T bucketOrd) {
        return histogramBucketMap.get(bucketOrd);
    }

    public void collectHistogramBucket(T bucketOrd, DateTimeField dateTimeField, Long dateTimeValue) throws IOException {
        collectBucket(bucketOrd);
        // Known key with a time: seconds are scaled to milliseconds, floored, and that slot goes
        // up by one. For example, calls at 10 and 50 seconds with a UTC minute field both land in
        // slot 0, giving count 2.
        if(histogramBucketMap.containsKey(bucketOrd) && dateTimeValue != null) {
            dateTimeValue *= 1000; // bring to milliseconds format
            long roundedValue = dateTimeField.roundFloor(dateTimeValue);
            HashMap<Long, Long> existMap = histogramBucketMap.get(bucketOrd);
            if (existMap.containsKey(roundedValue)) {
                existMap.put(roundedValue, existMap.get(roundedValue) + 1);
            } else {
                existMap.put(roundedValue, Long.valueOf(1));
            }
        } else if(!histogramBucketMap.containsKey(bucketOrd)) {
            // must set, even if the value is null!
            if(dateTimeValue == null) {
                // A null time still registers the key with an empty map, so getHistogramBucket
                // returns a map for it and getHistogramBucketCount includes it.
                histogramBucketMap.put(bucketOrd, new HashMap<>());
            } else {
                dateTimeValue *= 1000; // bring to milliseconds format
                long roundedValue = dateTimeField.roundFloor(dateTimeValue);
                HashMap<Long, Long> newMap = new HashMap<>();
                newMap.put(roundedValue, Long.valueOf(1));
                histogramBucketMap.put(bucketOrd, newMap);
            }
        }
    }
}
