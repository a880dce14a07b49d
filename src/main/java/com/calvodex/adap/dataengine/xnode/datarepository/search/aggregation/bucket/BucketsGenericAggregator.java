/*
 * Counts documents per bucket keyed by any value T in a HashMap. A key gets count 1 on its first
 * collectBucket, and each later call adds one.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.Aggregator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class BucketsGenericAggregator <T> extends Aggregator {
    private HashMap<T, Long> bucketMap;

    public BucketsGenericAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        bucketMap = new HashMap<>();
    }

    /**
     * Returns the live map field, so changes made by a caller alter the counts.
     */
    public final HashMap<T, Long> getBuckets() {
        return bucketMap;
    }

    public final int getBucketCount() {
        return bucketMap.size();
    }

    /**
     * Returns null for a key that was never collected.
     */
    public final Long getBucketDocCount(T bucketOrd) {
        return bucketMap.get(bucketOrd);
    }

    public final void collectBucket(T bucketOrd) throws IOException {
        if(bucketMap.containsKey(bucketOrd)) {
            bucketMap.put(bucketOrd, bucketMap.get(bucketOrd) + 1);
        } else {
            bucketMap.put(bucketOrd, Long.valueOf(1));
        }
    }
}
