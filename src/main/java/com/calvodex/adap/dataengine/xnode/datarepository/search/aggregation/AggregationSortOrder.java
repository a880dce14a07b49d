/*
 * Fixes four shared orderings for buckets, by document count or by term, each ascending or
 * descending, and hands them out through count and term. Each order pairs a small id, a key and a
 * direction flag with a comparator over BucketAggregation.Bucket. The comparator method returns
 * that stored comparator and ignores the aggregator passed in.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketAggregation;

import java.util.Comparator;

public class AggregationSortOrder {

    /**
     * The ids tell the four orders apart, since each ascending and descending pair shares one key.
     */
    private static final byte COUNT_DESC_ID = 1;
    private static final byte COUNT_ASC_ID = 2;
    private static final byte TERM_DESC_ID = 3;
    private static final byte TERM_ASC_ID = 4;

    public static final AggregationSortOrder COUNT_DESC = new AggregationSortOrder(COUNT_DESC_ID, "_count", false, new Comparator<BucketAggregation.Bucket>() {
        @Override
        public int compare(BucketAggregation.Bucket o1, BucketAggregation.Bucket o2) {
            // Reversed operands put larger counts first: buckets with 5 and 3 documents compare as
            // Long.compare(3, 5) = -1, so the 5 comes first.
            return Long.compare(o2.getDocCount(), o1.getDocCount());
        }
    });

    public static final AggregationSortOrder COUNT_ASC = new AggregationSortOrder(COUNT_ASC_ID, "_count", true, new Comparator<BucketAggregation.Bucket>() {
        @Override
        public int compare(BucketAggregation.Bucket o1, BucketAggregation.Bucket o2) {
            return Long.compare(o1.getDocCount(), o2.getDocCount());
        }
    });

    public static final AggregationSortOrder TERM_DESC = new AggregationSortOrder(TERM_DESC_ID, "_term", false, new Comparator<BucketAggregation.Bucket>() {
        @Override
        public int compare(BucketAggregation.Bucket o1, BucketAggregation.Bucket o2) {
            // Swapping the operands of the bucket's own comparison reverses the order that
            // TERM_ASC uses.
            return o2.compare(o1);
        }
    });

    public static final AggregationSortOrder TERM_ASC = new AggregationSortOrder(TERM_ASC_ID, "_term", true, new Comparator<BucketAggregation.Bucket>() {
        @Override
        public int compare(BucketAggregation.Bucket o1, BucketAggregation.Bucket o2) {
            return o1.compare(o2);
        }
    });

    protected final Comparator<BucketAggregation.Bucket> comparator;
    final byte id;
    final String key;
    final boolean asc;

    AggregationSortOrder(byte id, String key, boolean asc, Comparator<BucketAggregation.Bucket> comparator) {
        this.id = id;
        this.key = key;
        this.asc = asc;
        this.comparator = comparator;
    }

    byte id() {
        return id;
    }

    public Comparator<BucketAggregation.Bucket> comparator(Aggregator aggregator) {
        return comparator;
    }

    public static AggregationSortOrder count(boolean asc) {
        return asc ? COUNT_ASC : COUNT_DESC;
    }


    public static AggregationSortOrder term(boolean asc) {
        return asc ? TERM_ASC : TERM_DESC;
    }

}
