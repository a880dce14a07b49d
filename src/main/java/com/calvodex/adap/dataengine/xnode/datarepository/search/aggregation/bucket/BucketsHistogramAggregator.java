/*
 * Extends the ordinal bucket counts with one map per bucket from a rounded time to the number of
 * documents in that time slot, plus the same kind of map for the null bucket. growHistogramBucket
 * must cover an ordinal before collectHistogramBucket is called for it, because it grows both the
 * count list and the map list. Times arrive in seconds, are scaled to milliseconds and are floored
 * with a Joda DateTimeField.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeField;

public abstract class BucketsHistogramAggregator extends BucketsAggregator {
    private HashMap<Long, Long> nullHistogramBucket;
    private ArrayList<HashMap<Long, Long>> histogramBucketList;

    public BucketsHistogramAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);

        histogramBucketList = new ArrayList<>();
        nullHistogramBucket = new HashMap<>();
    }

    public final void growHistogramBucket(int maxBucketOrd) {
        growBucket(maxBucketOrd);
        for(int idx = histogramBucketList.size(); idx < maxBucketOrd; idx++) {
            histogramBucketList.add(idx, new HashMap<>());
        }
    }

    /**
     * The null bucket adds one only once it holds documents, as in getBucketCount.
     */
    public final int getHistogramBucketCount() {
        return (getNullBucketDocCount() == 0) ? histogramBucketList.size() : histogramBucketList.size() + 1;
    }

    /**
     * -1 selects the null bucket's map; any other ordinal must lie within the grown list.
     */
    public final HashMap<Long, Long> getHistogramBucket(int bucketOrd) {
        return (bucketOrd == -1) ? nullHistogramBucket : histogramBucketList.get(bucketOrd);
    }

    public final HashMap<Long, Long> getNullHistogramBucket() {
        return nullHistogramBucket;
    }

    /**
     * The bucket's document count goes up even when dateTimeValue is null, so documents with no
     * time are still counted.
     */
    public void collectHistogramBucket(int bucketOrd, DateTimeField dateTimeField, Long dateTimeValue) throws IOException {
        collectExistingBucket(bucketOrd);

        if(dateTimeValue != null) {
            if(bucketOrd >= histogramBucketList.size()) {
                throw new IOException("Accessing histogram bucket beyond size! bucketOrd : " + bucketOrd + ", histogramBucketList.size() : " + histogramBucketList.size());
            }

            // Example: 90 seconds becomes 90000 ms, and roundFloor with a UTC minute-of-hour field
            // gives 60000.
            dateTimeValue *= 1000; // bring to milliseconds format
            long roundedValue = dateTimeField.roundFloor(dateTimeValue);
            HashMap<Long, Long> existMap = histogramBucketList.get(bucketOrd);
            if(existMap.containsKey(roundedValue)) {
                existMap.put(roundedValue, existMap.get(roundedValue) + 1);
            } else {
                existMap.put(roundedValue, Long.valueOf(1));
            }
        }
    }

    /**
     * Does the same as collectHistogramBucket for the null bucket, which needs no growth step.
     */
    public void collectNullHistogramBucket(DateTimeField dateTimeField, Long dateTimeValue) throws IOException {
        collectNullBucket();

        if(dateTimeValue != null) {
            dateTimeValue *= 1000; // bring to milliseconds format
            long roundedValue = dateTimeField.roundFloor(dateTimeValue);
            if (nullHistogramBucket.containsKey(roundedValue)) {
                nullHistogramBucket.put(roundedValue, nullHistogramBucket.get(roundedValue) + 1);
            } else {
                nullHistogramBucket.put(roundedValue, Long.valueOf(1));
            }
        }
    }
}
