/*
 * Groups documents by a long term field and keeps, for each group, a document count and one
 * statistic over a second numeric field, then returns one page of groups. getLeafCollector reads
 * the term as a long and the statistic field as a double for each document. Once per segment, it
 * picks whether collection updates a min, a max or a sum through the inherited collect methods.
 * When the business-hour filter is on, each variant also checks isValidTime. buildAggregation
 * copies each group's count and statistic into LongTerms buckets, ranks them in a bounded
 * BucketPriorityQueue by the sort order, and cuts out the offset/size window.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsStatsGenericAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;

public class LongTermsStatsAggregator extends BucketsStatsGenericAggregator<Long> {
    private ValuesSource.Numeric valuesSource;
    private ValuesSource.Numeric statsValuesSource;
    /**
     * Selects the statistic. "min" and "max" are matched exactly and case-sensitively, and every
     * other value, "sum" or any unknown name, falls through to summing. It must not be null, since
     * equals is called on it.
     */
    private String statsType;
    private long totalGroupCount=0;
    /**
     * Shared by all segment collectors. It grows by one per collected document and is never reset.
     */
    private long totalHitCount=0;

    public LongTermsStatsAggregator(ValuesSource.Numeric valuesSource, ValuesSource.Numeric statsValuesSource,
                                    String statsType, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.statsValuesSource = statsValuesSource;
        this.statsType = statsType;
        totalGroupCount=0;
        totalHitCount=0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues docValues = this.valuesSource.longValues(ctx);
        // Statistic values are read as doubles, while terms are read as longs.
        final FieldDocValues statDocValues = this.statsValuesSource.doubleValues(ctx);

        // Filtered path for businessHourType 1 or 2. Each of the three collectors below applies
        // the same isValidTime check before reading any value.
        if (businessHourType!=null && (businessHourType==1 || businessHourType==2)){
            final SortedNumericDocValues  filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);

            if (statsType.equals("min")){
                return new LeafBucketCollector(ctx) {
                    @Override
                    public void collect(int doc) throws IOException {
                        if (isValidTime(filterDocValues,doc)) {
                            Long value = (Long) docValues.get(doc);
                            Double statFieldValue = (Double) statDocValues.get(doc);
                            collectMinBucket(value, statFieldValue);
                            totalHitCount++;
                        }

                    }
                };
            }else if (statsType.equals("max")){
                return new LeafBucketCollector(ctx) {
                    @Override
                    public void collect(int doc) throws IOException {
                        if (isValidTime(filterDocValues,doc)) {
                            Long value = (Long) docValues.get(doc);
                            Double statFieldValue = (Double) statDocValues.get(doc);
                            collectMaxBucket(value, statFieldValue);
                            totalHitCount++;
                        }

                    }
                };
            }
            // Reached for any statsType other than "min" or "max".
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues,doc)) {
                        Long value = (Long) docValues.get(doc);
                        Double statFieldValue = (Double) statDocValues.get(doc);
                        collectSumBucket(value, statFieldValue);
                        totalHitCount++;
                    }

                }
            };

        }
        // Unfiltered path: the same three-way choice, made once per segment rather than once per
        // document.
        if (this.statsType.equals("min")){
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    Long value = (Long)docValues.get(doc);
                    Double statFieldValue = (Double)statDocValues.get(doc);
                    collectMinBucket(value,statFieldValue);
                    totalHitCount++;
                }
            };
        }else if (this.statsType.equals("max")){
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    Long value = (Long)docValues.get(doc);
                    Double statFieldValue = (Double)statDocValues.get(doc);
                    collectMaxBucket(value,statFieldValue);
                    totalHitCount++;
                }
            };
        }
        // Default sum collector, also used when statsType names no known statistic.
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                Long value = (Long)docValues.get(doc);
                Double statFieldValue = (Double)statDocValues.get(doc);
                collectSumBucket(value,statFieldValue);
                totalHitCount++;
            }
        };
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {
        if (getBuckets()==null || getBuckets().isEmpty()){
            // Even the empty result reports the hit count gathered during collection.
            return new LongTerms(id(),aggregationType(),totalGroupCount, totalHitCount,new ArrayList<LongTerms.Bucket>(),metaData());

        }
        int maxFetchSize = Math.min(getBucketCount(),offset()+size());
        totalGroupCount=0;

        BucketPriorityQueue<LongTerms.Bucket> ordered = new BucketPriorityQueue<>(maxFetchSize,this.sortOrder().comparator(this));
        // The initial term -1 and stats 0 never reach the output, because term, docCount, stats
        // and bucketOrd are all set before each insert.
        LongTerms.Bucket spare = new LongTerms.Bucket(-1L,0L,0D);
        LongTerms.Bucket overflowBucket =null;
        for (Long key : getBuckets().keySet()) {
            spare.term = key;
            spare.docCount = getBucketDocCount(key);
            // Copies the group's statistic, so each returned bucket carries the min, max or sum
            // chosen during collection.
            spare.stats = getStatsBucket(key);
            spare.bucketOrd = key;
            // A null return means the queue kept spare, so a new one is made. Otherwise the
            // rejected or evicted bucket is reused.
            overflowBucket = ordered.insertWithOverflow(spare);
            if (overflowBucket == null){
                spare = new LongTerms.Bucket(-1L,0L,0D);
            }else {
                spare = overflowBucket;
            }
            totalGroupCount++;

        }
        // Get the top buckets
        int actualSize = Math.min(size(),ordered.size()-offset()<0?0:ordered.size()-offset());
        // With the queue capped at offset+size, actualSize is ordered.size()-offset or zero. For 7
        // groups, offset 5 and size 5, the queue holds 7 and the page has 2.
        LongTerms.Bucket[] list = new LongTerms.Bucket[actualSize];
        int listIndex = actualSize-1;
        // Fills the array backward from pop order. The last offset entries stay in the queue and
        // are dropped; in the example, i runs 6, 5.
        for (int i=ordered.size()-1;i>=offset(); i--) {
            LongTerms.Bucket bucket = ordered.pop();
            list[listIndex] = bucket;
            listIndex--;
        }

        return new LongTerms(id(),aggregationType(),totalGroupCount, totalHitCount, Arrays.asList(list),metaData());
    }

}
