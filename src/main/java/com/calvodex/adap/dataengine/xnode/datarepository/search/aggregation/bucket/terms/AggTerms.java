/*
 * Abstract base for terms-aggregation results. It forwards every constructor argument to
 * BucketAggregation and gives its buckets an optional Double stats value.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketAggregation;

import java.util.List;
import java.util.Map;

public abstract class AggTerms<A, B> extends BucketAggregation<A, B> {

    public AggTerms(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, long otherDocCount, List<B> buckets, Map<String,Object> metaData) {
        super(id, aggregationType, totalBucketCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    public abstract static class Bucket<B> extends BucketAggregation.Bucket<B> {

        /**
         * Stays null unless a subclass sets it; DoubleTerms fills it only through its
         * three-argument constructor.
         */
        protected Double stats = null;

        public Double getStats() {
            return stats;
        }
    }

}
