/*
 * Counts documents per integer bucket ordinal in a growable list of longs, with a separate counter
 * for the null bucket. Callers either use collectBucket, which grows the list first, or call
 * growBucket themselves and then collectExistingBucket. The subclasses in this package keep their
 * own per-bucket data on the same ordinals.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.Aggregator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public abstract class BucketsAggregator extends Aggregator {
    private long nullBucketDocCount;
    private ArrayList<Long> bucketDocCountList;

    public BucketsAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        bucketDocCountList = new ArrayList<>();
        nullBucketDocCount = 0;
    }

    /**
     * The null bucket adds one to the count only once it holds at least one document.
     */
    public final int getBucketCount() {
        return (nullBucketDocCount == 0) ? bucketDocCountList.size() : bucketDocCountList.size() + 1;
    }

    /**
     * Pads the list with zero counts up to maxBucketOrd entries and keeps existing counts; a
     * smaller maxBucketOrd does nothing.
     */
    public final void growBucket(int maxBucketOrd) {
        for(int idx = bucketDocCountList.size(); idx < maxBucketOrd; idx++) {
            bucketDocCountList.add(idx, Long.valueOf(0));
        }
    }

    public final void collectBucket(int bucketOrd) throws IOException {
        growBucket(bucketOrd + 1);
        collectExistingBucket(bucketOrd);
    }

    /**
     * The list get throws IndexOutOfBoundsException unless bucketOrd is already within the list.
     */
    public final void collectExistingBucket(int bucketOrd) throws IOException {
        bucketDocCountList.set(bucketOrd, bucketDocCountList.get(bucketOrd) + 1);
    }

    public final void collectNullBucket() throws IOException {
        nullBucketDocCount += 1;
    }

    /**
     * Ordinals past the list give 0, and -1 gives the null bucket's count.
     */
    public final long getBucketDocCount(int bucketOrd) {
        if(bucketOrd >= bucketDocCountList.size()) {
            return 0;
        }
        if(bucketOrd == -1) {
            return nullBucketDocCount;
        }
        return bucketDocCountList.get(bucketOrd);
    }

    public final long getNullBucketDocCount() {
        return nullBucketDocCount;
    }
}
