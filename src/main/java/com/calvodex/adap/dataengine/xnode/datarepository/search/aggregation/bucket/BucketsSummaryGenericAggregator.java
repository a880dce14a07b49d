/*
 * Extends the keyed bucket counts with one map per key from a second bucket ordinal to how many
 * documents fell in both. Each collectSummaryBucket counts the document for the key and then
 * raises the count for the second ordinal. On a key's first call it creates that key's map with
 * the entry set to 1.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class BucketsSummaryGenericAggregator <T> extends BucketsGenericAggregator<T> {
    private volatile HashMap<T, HashMap<Integer, Integer>> summaryBucketMap;

    public BucketsSummaryGenericAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        summaryBucketMap = new HashMap<>();
    }

    public final int getSummaryBucketCount() {
        return summaryBucketMap.size();
    }

    /**
     * Returns null for a key that was never collected.
     */
    public final HashMap<Integer, Integer> getSummaryBucket(T primBucketOrd) {
        return summaryBucketMap.get(primBucketOrd);
    }

    public void collectSummaryBucket(T primBucketOrd, int otherBucketOrd) throws IOException {
        collectBucket(primBucketOrd);
        if (summaryBucketMap.containsKey(primBucketOrd)) {
            HashMap<Integer, Integer> existMap = summaryBucketMap.get(primBucketOrd);
            if (existMap.containsKey(otherBucketOrd)) {
                existMap.put(otherBucketOrd, existMap.get(otherBucketOrd) + 1);
            } else {
                existMap.put(otherBucketOrd, 1);
            }
        } else {
            // Example: a first call for key a with ordinal 3 stores {3=1}, and a second identical
            // call makes it {3=2}.
            HashMap<Integer, Integer> newMap = new HashMap<>();
            newMap.put(otherBucketOrd, 1);
            summaryBucketMap.put(primBucketOrd, newMap);
        }
    }
}
