/*
 * Holds a finished bucket aggregation result: a total bucket count, a total hit count and an
 * other-document count, plus the bucket list and metadata. Subclasses supply getBuckets and a
 * bucket type B whose compare relates two buckets.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BucketAggregation<A, B> extends AggregationResult {
    public final long totalBucketCount;
    public final long totalHitCount;
    public final long otherDocCount;
    private final Map<String, Object> metaData;

    protected final List<B> buckets;

    public BucketAggregation(long id, AggregationType type, long totalBucketCount, long totalHitCount, long otherDocCount,  List<B> buckets, Map<String, Object> metaData) {
        super(id, type);
        this.totalBucketCount = totalBucketCount;
        this.totalHitCount = totalHitCount;
        this.otherDocCount = otherDocCount;
        this.buckets = buckets;

        // A null metaData becomes an empty HashMap, so metaData() never returns null.
        this.metaData = (metaData == null) ? new HashMap<>() : metaData;
    }

    public abstract List<B>getBuckets();

    /**
     * Base for one bucket: docCount is the number of documents counted into it and bucketOrd is
     * its ordinal. Subclasses define compare against another bucket of type B.
     */
    public static abstract class Bucket<B> {
        public long docCount;
        public long bucketOrd;

        public long getDocCount() {
            return docCount;
        }

        public abstract int compare(B other);
    }

    public Map<String, Object> metaData() {
        return metaData;
    }
}
