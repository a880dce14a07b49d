package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import java.util.Comparator;

import org.apache.lucene.util.PriorityQueue;

/**
 * Bounded queue of the best-ranked buckets under the given comparator. The head is the
 * worst-ranked bucket kept, so pop() hands out buckets from the lowest rank up.
 */
public class BucketPriorityQueue<B extends BucketAggregation.Bucket> extends PriorityQueue<B> {

    private final Comparator<? super B> comparator;

    public BucketPriorityQueue(int size, Comparator<? super B> comparator) {
        // Holds at most size buckets; once full, insertWithOverflow hands back the worst-ranked
        // one.
        super(size);
        this.comparator = comparator;
    }

    @Override
    protected boolean lessThan(B a, B b) {
        // Reversed, so the bucket that ranks last under the comparator sits at the head.
        return comparator.compare(a, b) > 0;
    }
}
