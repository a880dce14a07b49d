/*
 * Extends the ordinal bucket counts with one map per primary bucket from a second bucket ordinal
 * to how many documents fell in both, plus such a map for the null primary bucket.
 * growSummaryBucket must cover an ordinal before collectExistingSummaryBucket is called for it,
 * since it grows both the count list and the map list.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BucketsSummaryAggregator extends BucketsAggregator {
    private HashMap<Integer, Integer> nullSummaryBucket;
    private volatile ArrayList<HashMap<Integer, Integer>> summaryBucketList;

    public BucketsSummaryAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        summaryBucketList = new ArrayList<>();
        nullSummaryBucket = new HashMap<>();
    }

    public final void growSummaryBucket(int maxBucketOrd) {
        growBucket(maxBucketOrd);
        for(int idx = summaryBucketList.size(); idx < maxBucketOrd; idx++) {
            summaryBucketList.add(idx, new HashMap<>());
        }
    }

    /**
     * The null bucket adds one only once it holds documents.
     */
    public final int getSummaryBucketCount() {
        return (getNullBucketDocCount() == 0) ? summaryBucketList.size() : summaryBucketList.size() + 1;
    }

    /**
     * -1 selects the null bucket's map.
     */
    public final HashMap<Integer, Integer> getSummaryBucket(int bucketOrd) {
        return (bucketOrd == -1)? nullSummaryBucket : summaryBucketList.get(bucketOrd);
    }

    public final HashMap<Integer, Integer> getNullSummaryBucket() {
        return nullSummaryBucket;
    }

    /**
     * Example: calls with (2, 7), (2, 7) and (2, 4) leave bucket 2 with count 3 and the map {7=2,
     * 4=1}.
     */
    public void collectExistingSummaryBucket(int primBucketOrd, int otherBucketOrd) throws IOException {
        collectExistingBucket(primBucketOrd);
        if(primBucketOrd >= summaryBucketList.size()) {
            throw new IOException("Accessing summary bucket beyond size! bucketOrd : " + primBucketOrd + ", summaryBucketList.size() : " + summaryBucketList.size());
        }
        HashMap<Integer, Integer> existMap = summaryBucketList.get(primBucketOrd);
        if(existMap.containsKey(otherBucketOrd)) {
            existMap.put(otherBucketOrd, existMap.get(otherBucketOrd) + 1);
        } else {
            existMap.put(otherBucketOrd, 1);
        }
    }

    /**
     * The null bucket's map needs no growth step; each call counts one null document and one
     * pairing with otherBucketOrd.
     */
    public void collectNullSummaryBucket(int otherBucketOrd) throws IOException {
        collectNullBucket();
        if (nullSummaryBucket.containsKey(otherBucketOrd)) {
            nullSummaryBucket.put(otherBucketOrd, nullSummaryBucket.get(otherBucketOrd) + 1);
        } else {
            nullSummaryBucket.put(otherBucketOrd, 1);
        }
    }
}
