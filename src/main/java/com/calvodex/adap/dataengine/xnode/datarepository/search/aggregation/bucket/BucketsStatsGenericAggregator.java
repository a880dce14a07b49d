/*
 * Keeps one running min, max or sum per key in a hash map, next to the per-key document counting
 * done by collectBucket. Each collect method counts the document first. It then folds a non-null
 * value into an existing entry, or creates the entry on the key's first call.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-based stats, where the first document for a key sets the seed and later ones fold in.
 */
public abstract class BucketsStatsGenericAggregator <T> extends BucketsGenericAggregator<T> {
    /**
     * Entries are only ever added or overwritten here, so its size is the number of distinct keys
     * collected.
     */
    private HashMap<T, Double> statsBucketMap;

    public BucketsStatsGenericAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        statsBucketMap = new HashMap<>();
    }

    public final int getStatsBucketCount() {
        return statsBucketMap.size();
    }

    /**
     * A key that was never collected returns null, since HashMap.get gives null for an absent key.
     */
    public final Double getStatsBucket(T bucketOrd) {
        return statsBucketMap.get(bucketOrd);
    }

    public final void collectMinBucket(T bucketOrd, Double min) throws IOException {
        collectBucket(bucketOrd);
        // A null value for a key already present matches neither branch, so the stat is unchanged
        // while the document is still counted; min 5, then null, then 3 gives 3.
        if(statsBucketMap.containsKey(bucketOrd) && min != null) {
            statsBucketMap.put(bucketOrd, Math.min(statsBucketMap.get(bucketOrd), min));
        } else if(!statsBucketMap.containsKey(bucketOrd)) {
            if(min == null) {
                // This seed matches the one in BucketsStatsAggregator, so a later real min
                // replaces it.
                statsBucketMap.put(bucketOrd, Double.MAX_VALUE);
            } else {
                statsBucketMap.put(bucketOrd, min);
            }
        }

    }

    public final void collectMaxBucket(T bucketOrd, Double max) throws IOException {
        collectBucket(bucketOrd);
        if(statsBucketMap.containsKey(bucketOrd) && max != null) {
            statsBucketMap.put(bucketOrd, Math.max(statsBucketMap.get(bucketOrd), max));
        } else if(!statsBucketMap.containsKey(bucketOrd)) {
            if(max == null) {
                // This seed is the lowest finite double, so a later real max replaces it.
                statsBucketMap.put(bucketOrd, -Double.MAX_VALUE);
            } else {
                statsBucketMap.put(bucketOrd, max);
            }
        }
    }

    public final void collectSumBucket(T bucketOrd, Double sum) throws IOException {
        collectBucket(bucketOrd);
        if(statsBucketMap.containsKey(bucketOrd) && sum != null) {
            statsBucketMap.put(bucketOrd, statsBucketMap.get(bucketOrd) + sum);
        } else if(!statsBucketMap.containsKey(bucketOrd)) {
            if(sum == null) {
                // A sum seeded by a null starts at zero, so null then 2.5 gives 2.5.
                statsBucketMap.put(bucketOrd, 0.0);
            } else {
                statsBucketMap.put(bucketOrd, sum);
            }
        }
    }

}
