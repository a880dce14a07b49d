/*
 * Keeps one double per bucket ordinal, a running min, max or sum, beside the inherited document
 * counts, plus one such value for the null bucket. The collect methods grow the lists with a seed
 * that fits the stat type and then fold in the value. The collectExisting methods skip growth and
 * expect the ordinal to be present. A null value still counts the document but leaves the stat
 * unchanged.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public abstract class BucketsStatsAggregator extends BucketsAggregator {
    private double nullStatsBucket;
    private ArrayList<Double> statsBucketList;
    /**
     * Set once a non-null value has been folded into the null stat; until then growStatsBucket
     * keeps reseeding the null stat.
     */
    private boolean nullStatsCollected;

    public BucketsStatsAggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        super(searchContext, metaData);
        nullStatsBucket = 0;
        statsBucketList = new ArrayList<>();
    }

    /**
     * The null bucket adds one only once it holds documents.
     */
    public final int getStatsBucketCount() {
        return (getNullBucketDocCount() == 0) ? statsBucketList.size() : statsBucketList.size() + 1;
    }

    /**
     * The type string picks the seed value for new slots. Each new slot also seeds the null
     * value until a null stat has been collected. Use the same type on every call.
     */
    public final void growStatsBucket(int maxBucketOrd, String type) {
        growBucket(maxBucketOrd);
        // Example with type min: growing from 0 to 3 slots appends MAX_VALUE three times, so the
        // first Math.min with any real value replaces the seed.
        for(int idx = statsBucketList.size(); idx < maxBucketOrd; idx++) {
            if(type.equals("min")){
                statsBucketList.add(idx, Double.MAX_VALUE);
                if(!nullStatsCollected) {
                    nullStatsBucket = Double.MAX_VALUE;
                }
            } else if(type.equals("max")) {
                // -MAX_VALUE as the seed lets the first Math.max take the real value.
                statsBucketList.add(idx, -Double.MAX_VALUE);
                if(!nullStatsCollected) {
                    nullStatsBucket = -Double.MAX_VALUE;
                }
            } else {
                // Any type other than min and max, such as sum, seeds 0.
                statsBucketList.add(idx, Double.valueOf(0));
                if(!nullStatsCollected) {
                    nullStatsBucket = 0;
                }
            }
        }
    }

    /**
     * Grows to bucketOrd + 1 slots so that the ordinal is valid before the value is folded in.
     */
    public final void collectMinBucket(int bucketOrd, Double min) throws IOException {
        growStatsBucket(bucketOrd + 1, "min");
        collectExistingMinBucket(bucketOrd, min);
    }

    public final void collectMaxBucket(int bucketOrd, Double max) throws IOException {
        growStatsBucket(bucketOrd + 1, "max");
        collectExistingMaxBucket(bucketOrd, max);
    }

    public final void collectSumBucket(int bucketOrd, Double sum) throws IOException {
        growStatsBucket(bucketOrd + 1, "sum");
        collectExistingSumBucket(bucketOrd, sum);
    }

    public final void collectExistingMinBucket(int bucketOrd, Double min) throws IOException {
        collectExistingBucket(bucketOrd);

        if(min != null) {
            // Example: from the MAX_VALUE seed, values 5.0 then 3.0 leave 3.0.
            statsBucketList.set(bucketOrd, Math.min(statsBucketList.get(bucketOrd), min));
        }
    }

    public final void collectExistingMaxBucket(int bucketOrd, Double max) throws IOException {
        collectExistingBucket(bucketOrd);

        if(max != null) {
            statsBucketList.set(bucketOrd, Math.max(statsBucketList.get(bucketOrd), max));
        }
    }

    public final void collectExistingSumBucket(int bucketOrd, Double sum) throws IOException {
        collectExistingBucket(bucketOrd);

        if(sum != null) {
            // Example: from the 0 seed, sums 2.5 then 4.0 give 6.5.
            statsBucketList.set(bucketOrd, statsBucketList.get(bucketOrd) + sum);
        }
    }

    /**
     * The first collected null value seeds the null stat for min and max.
     */
    public final void collectNullMinBucket(Double min) throws IOException {
        collectNullBucket();

        if(min != null) {
            nullStatsBucket = nullStatsCollected ? Math.min(nullStatsBucket, min) : min;
            nullStatsCollected = true;
        }
    }

    public final void collectNullMaxBucket(Double max) throws IOException {
        collectNullBucket();

        if(max != null) {
            // As for min, the first value replaces the seed instead of being compared with it.
            nullStatsBucket = nullStatsCollected ? Math.max(nullStatsBucket, max) : max;
            nullStatsCollected = true;
        }
    }

    public final void collectNullSumBucket(Double sum) throws IOException {
        collectNullBucket();

        if(sum != null) {
            // The sum adds onto whatever seed is present, which is 0 for the sum type.
            nullStatsBucket += sum;
            nullStatsCollected = true;
        }
    }

    /**
     * Ordinals past the list give null. -1 gives the null stat even if no null value was
     * collected, in which case it holds the last seed, or 0 if no slot was ever grown.
     */
    public final Double getStatsBucket(int bucketOrd) {
        if(bucketOrd >= statsBucketList.size()) {
            return null;
        }
        return (bucketOrd == -1) ? nullStatsBucket : statsBucketList.get(bucketOrd);
    }

    public double getNullStatsBucket() {
        return nullStatsBucket;
    }
}
