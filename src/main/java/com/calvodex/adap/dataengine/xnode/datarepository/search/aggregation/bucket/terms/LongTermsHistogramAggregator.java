/*
 * Groups documents by a long term field and, within each group, counts documents per date
 * interval. It then returns one page of groups, each with its sorted histogram. The constructor
 * turns the DateTimeUnit and time zone into a DateTimeField once. Every per-segment collector
 * passes that field, with the term and date values, to the inherited collectHistogramBucket,
 * optionally skipping documents that fail isValidTime. buildAggregation ranks the groups in a
 * bounded BucketPriorityQueue, cuts out the offset/size window, and converts the stored per-term
 * date counts into DateHistogram buckets only for the groups returned.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsHistogramGenericAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

public class LongTermsHistogramAggregator extends BucketsHistogramGenericAggregator<Long> {
    private final ValuesSource.Numeric valuesSource;
    private final ValuesSource.Numeric dateValuesSource;
    private DateTimeUnit unit;
    /**
     * Computed once from unit and timeZone so that every collector reuses it for each document's
     * date value.
     */
    private DateTimeField field;
    private DateTimeZone timeZone;
    private long totalBucketCount=0;
    private long totalHitCount=0;

    public LongTermsHistogramAggregator(ValuesSource.Numeric valuesSource,ValuesSource.Numeric dateValuesSource, SearchContext context,
                                     DateTimeUnit unit, DateTimeZone timeZone, Map<String, Object> metaData) throws IOException {

        super(context, metaData);
        this.valuesSource = valuesSource;
        this.dateValuesSource = dateValuesSource;
        this.unit = unit;
        // Uses the timeZone parameter, so it does not depend on the assignment below; unit must
        // already be set because it is read here.
        this.field = this.unit.field(timeZone);
        this.timeZone = timeZone;
        totalHitCount=0;
        totalBucketCount=0;
    }

    /**
     * Bucket ordinals are the term values themselves, matching bucketOrd = key in
     * buildAggregation.
     */
    protected long getBucketOrd(long termOrd) {
        return termOrd;
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext context) throws IOException {
        final FieldDocValues docValues = this.valuesSource.longValues(context);
        final FieldDocValues dateDocValues = this.dateValuesSource.longValues(context);

        // Time filtering is active only for businessHourType 1 or 2. The filter reads filterField
        // as this segment's sorted numeric doc values.
        if (businessHourType!=null && (businessHourType==1 || businessHourType==2)){
            final SortedNumericDocValues  filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);

            return new LeafBucketCollector(context) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues,doc)) {
                        Long value = (Long) docValues.get(doc);
                        Long dateValue = (Long) dateDocValues.get(doc);
                        collectHistogramBucket(value, field, dateValue);
                        totalHitCount++;
                    }
                }
            };
        }
        return new LeafBucketCollector(context) {
            @Override
            public void collect(int doc) throws IOException {
                Long value = (Long)docValues.get(doc);
                Long dateValue = (Long)dateDocValues.get(doc);
                collectHistogramBucket(value,field,dateValue);
                totalHitCount++;
            }
        };
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        if (getBuckets()==null || getBuckets().isEmpty()){
            // With no groups, the result is an empty LongTerms rather than a LongTermsHistogram,
            // and it carries the hit count gathered during collection.
            return new LongTerms(id(),aggregationType(),totalBucketCount, totalHitCount,new ArrayList<LongTerms.Bucket>(),metaData());

        }
        int maxFetchSize = Math.min(getBucketCount(),offset()+size());
        totalBucketCount = 0;

        BucketPriorityQueue<LongTermsHistogram.Bucket> ordered = new BucketPriorityQueue<>(maxFetchSize,this.sortOrder().comparator(this));
        // The initial term and list never reach the output. Term, docCount and bucketOrd are set
        // before each insert, and histogramBuckets is replaced after popping.
        LongTermsHistogram.Bucket spare = new LongTermsHistogram.Bucket(-1L,0L, new ArrayList<>());
        LongTermsHistogram.Bucket overflowBucket =null;
        for (Long key : getBuckets().keySet()) {
            spare.term = key;
            spare.docCount = getBucketDocCount(key);
            spare.bucketOrd = key;
            // A null return means the queue kept spare, so a new one is built. A non-null return
            // is a rejected or evicted bucket, reused for the next key.
            overflowBucket = ordered.insertWithOverflow(spare);
            if (overflowBucket == null){
                spare = new LongTermsHistogram.Bucket(-1L,0L, new ArrayList<>());
            }else {
                spare = overflowBucket;
            }
            totalBucketCount++;
        }

        // Get the top buckets
        int actualSize = Math.min(size(),ordered.size()-offset()<0?0:ordered.size()-offset());
        // With the queue capped at offset+size, actualSize is ordered.size()-offset or zero.
        // Example: 4 groups, offset 0 and size 10 give a queue of 4 and a list of 4.
        LongTermsHistogram.Bucket[] list = new LongTermsHistogram.Bucket[actualSize];
        int listIndex = actualSize-1;
        // Pops from the queue and fills the array backward. The last offset entries remain in the
        // queue, so no histogram is built for them.
        for (int i=ordered.size()-1;i>=offset(); i--) {
            LongTermsHistogram.Bucket bucket = ordered.pop();
            // Maps each date key of this term to its document count.
            HashMap<Long,Long> termHistogramBucketMap = getHistogramBucket(bucket.term);
            List<DateHistogram.Bucket> histogramBuckets = new ArrayList<>(termHistogramBucketMap.size());
            for (Long key: termHistogramBucketMap.keySet()){
                histogramBuckets.add(new DateHistogram.Bucket(key, termHistogramBucketMap.get(key)));

            }
            // Sorted with the TERM_ASC comparator because iterating a HashMap gives no defined
            // order.
            CollectionUtil.introSort(histogramBuckets,AggregationSortOrder.TERM_ASC.comparator(this));
            bucket.histogramBuckets = histogramBuckets;

            list[listIndex] = bucket;
            listIndex--;
        }

        // Unlike the empty case, a populated result is a LongTermsHistogram.
        return new LongTermsHistogram(id(),aggregationType(),totalBucketCount, totalHitCount, Arrays.asList(list),metaData());
    }

}
