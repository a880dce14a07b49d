/*
 * Counts documents per string term, using global ordinals, and within each term builds a date
 * histogram from a numeric date field rounded by a time unit in a time zone. For each segment,
 * getLeafCollector resolves the global ordinals, grows the per-term histogram storage and returns
 * a collector. That collector may first apply a business-hour filter, then sends each document to
 * its term's histogram or to a null bucket and counts the hit. buildAggregation then ranks the
 * non-empty term buckets and the null bucket in a bounded priority queue and returns one page, set
 * by offset and size, with each term's histogram sorted by key.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsHistogramAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

public class GlobalOrdinalsStringTermsDHAggregator extends BucketsHistogramAggregator {

    protected final ValuesSource.Bytes.WithOrdinals valuesSource;
    private ValuesSource.Numeric dateValuesSource;
    protected SortedDocValues globalOrds;
    private DateTimeUnit unit;
    private DateTimeField field;
    private DateTimeZone timeZone;
    /**
     * totalBucketCount is recomputed in buildAggregation, while totalHitCount keeps growing across
     * every segment collected.
     */
    private long totalBucketCount = 0L;
    private long totalHitCount = 0L;


    public GlobalOrdinalsStringTermsDHAggregator(ValuesSource.Bytes.WithOrdinals valuesSource, ValuesSource.Numeric dateValuesSource,
                                                 SearchContext context, DateTimeUnit unit, DateTimeZone timeZone,
                                                 Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.dateValuesSource = dateValuesSource;
        this.unit = unit;
        // The rounding field is resolved once from unit and zone and then passed with every
        // collected date value.
        this.field = unit.field(timeZone);
        this.timeZone = timeZone;
        this.totalHitCount = 0L;
        this.totalBucketCount = 0L;
    }

    /**
     * Term ordinals map one-to-one to bucket ordinals here; buildAggregation treats a negative
     * bucket ordinal as an empty bucket.
     */
    protected long getBucketOrd(long termOrd) {
        return termOrd;
    }


    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext context) throws IOException {
        // Reassigned per segment; buildAggregation uses whichever segment was collected last to
        // turn ordinals back into terms.
        globalOrds = valuesSource.globalOrdinalsValues(context);
        // Sized to the global ordinal count so any ordinal this segment returns has a histogram
        // slot.
        growHistogramBucket(globalOrds.getValueCount());
        FieldDocValues dateDocValues = dateValuesSource.longValues(context);
        // Only business-hour types 1 and 2 use the filtering collector. Documents rejected by
        // isValidTime on filterField are dropped before counting, so they add nothing to
        // totalHitCount or any bucket.
        if(businessHourType != null && (businessHourType == 1 || businessHourType == 2)){
            final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);
            return new LeafBucketCollector(context) {
                @Override
                public void collect(int doc) throws IOException {
                    if(!isValidTime(filterDocValues, doc)){
                        return;
                    }
                    // -1 means the document has no term value; it then goes to the null bucket
                    // instead of a term bucket.
                    int ord = -1;
                    if(globalOrds.advanceExact(doc)) {
                        ord = globalOrds.ordValue();
                    }
                    Long dateValue = (Long) dateDocValues.get(doc);
                    if(ord >= 0) {
                        collectHistogramBucket(ord, field, dateValue);
                    } else{
                        collectNullHistogramBucket(field, dateValue);
                    }

                    totalHitCount++;
                }
            };
        }
        return new LeafBucketCollector(context) {
            @Override
            public void collect(int doc) throws IOException {
                int ord = -1;
                if(globalOrds.advanceExact(doc)) {
                    ord = globalOrds.ordValue();
                }
                Long dateValue = (Long) dateDocValues.get(doc);
                if(ord >= 0) {
                    collectHistogramBucket(ord, field, dateValue);
                } else{
                    collectNullHistogramBucket(field, dateValue);
                }

                totalHitCount++;
            }
        };
    }

    /**
     * Reuses the target's array when it is large enough, otherwise allocates an oversized one. The
     * source slice starting at from.offset is copied to position 0, so the result never aliases
     * the ordinal lookup's bytes.
     */
    protected static void copy(BytesRef from, BytesRef to) {
        if (to.bytes.length < from.length) {
            to.bytes = new byte[ArrayUtil.oversize(from.length, 1)];
        }
        to.offset = 0;
        to.length = from.length;
        System.arraycopy(from.bytes, from.offset, to.bytes, 0, from.length);
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        // globalOrds is still null when no segment was collected, so an empty result is returned.
        if (globalOrds == null) { // no context in this reader
            return new StringTermsHistogram(id(), aggregationType(), totalBucketCount, totalHitCount, 0, new ArrayList(),
                    metaData());
        }
        // The queue only needs offset plus size entries, capped by the bucket count; for example
        // offset 10, size 5 and 100 buckets gives 15.
        int maxFetchSize = Math.min(getBucketCount(), offset() + size());

        // Starts as the sum of all non-empty bucket counts; each returned bucket's count is
        // subtracted later, leaving the documents in buckets that were not returned.
        long otherDocCount = 0;
        totalBucketCount = 0L;
        BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<OrdBucket>(maxFetchSize, sortOrder().comparator(this));
        // One spare object is filled per term. When insertWithOverflow returns null, a new spare
        // is created so the object now held by the queue is not overwritten.
        OrdBucket spare = new OrdBucket(-1, 0);
        for (long globalTermOrd = 0; globalTermOrd < globalOrds.getValueCount(); ++globalTermOrd) {
            long bucketOrd = getBucketOrd(globalTermOrd);
            long bucketDocCount = bucketOrd < 0 ? 0 : getBucketDocCount((int)bucketOrd);
            if(bucketDocCount != 0) {
                spare.globalOrd = globalTermOrd;
                spare.bucketOrd = bucketOrd;
                spare.docCount = bucketDocCount;
                totalBucketCount++;
                otherDocCount += spare.docCount;
                spare = ordered.insertWithOverflow(spare);
                if (spare == null) {
                    spare = new OrdBucket(-1, 0);
                }
            }
        }
        // The null bucket, marked by ordinal -1, competes for a place in the same ranked queue and
        // counts toward totalBucketCount.
        if(getNullBucketDocCount() != 0) {
            spare = new OrdBucket(-1, 0);
            spare.globalOrd = -1L;
            spare.bucketOrd = -1L;
            spare.docCount = getNullBucketDocCount();
            otherDocCount += spare.docCount;
            spare = ordered.insertWithOverflow(spare);
            totalBucketCount++;
        }

        // Get the top buckets
        int actualSize = Math.min(size(), ((int) (ordered.size() - offset()) < 0 ? 0 : (int) (ordered.size() - offset())));
        // Sized as size capped by queue size minus offset, floored at 0; for example a queue of 15
        // with offset 10 and size 5 gives 5.
        StringTermsHistogram.Bucket[] list = new StringTermsHistogram.Bucket[actualSize];
        int listIndex = list.length - 1;
        // Pops go from the lowest-ranked entry up, so filling the array from the end leaves it in
        // sort order. The offset top-ranked entries are never popped, which skips them.
        for (int i = ordered.size() - 1; i >= offset(); --i) {
            final OrdBucket bucket = ordered.pop();
            BytesRef scratch = new BytesRef();
            // The null bucket has no term bytes, so its key is null.
            if(bucket.globalOrd == -1) scratch = null;
            else copy(globalOrds.lookupOrd((int) bucket.globalOrd), scratch);
            // The map goes from rounded date key to document count for this term.
            HashMap<Long, Long> termBucketMap = getHistogramBucket((int) bucket.globalOrd);

            long totalTermBucketCount = termBucketMap.size();
            ArrayList<DateHistogram.Bucket> histogramBuckets = new ArrayList<DateHistogram.Bucket>((int) totalTermBucketCount);

            Iterator<Long> termBucketMapKeys = termBucketMap.keySet().iterator();
            while(termBucketMapKeys.hasNext()){
                Long key = termBucketMapKeys.next();
                histogramBuckets.add(new DateHistogram.Bucket(key , termBucketMap.get(key)));
            }

            // Histogram buckets come out of the map unordered, so they are sorted ascending by key
            // here.
            CollectionUtil.introSort(histogramBuckets, AggregationSortOrder.TERM_ASC.comparator(this));

            list[listIndex] = new StringTermsHistogram.Bucket(scratch, bucket.docCount, histogramBuckets);
            list[listIndex].bucketOrd = bucket.bucketOrd;
            otherDocCount -= ((StringTermsHistogram.Bucket) list[listIndex]).docCount;
            listIndex--;
        }

        return new StringTermsHistogram(id(), aggregationType(), totalBucketCount, totalHitCount, otherDocCount, Arrays.asList(list), metaData());
    }

    /**
     * Only counts are gathered, so document scores are never requested.
     */
    public boolean needsScores() {
        return false;
    }

    /**
     * Carries the global ordinal so the term bytes can be looked up after ranking. compare orders
     * buckets by that ordinal.
     */
    static class OrdBucket extends AggTerms.Bucket<OrdBucket> {

        long globalOrd;

        OrdBucket(long globalOrd, long docCount) {
            this.globalOrd = globalOrd;
        }

        @Override
        public int compare(OrdBucket other) {
            return Long.compare(globalOrd, other.globalOrd);
        }
    }
}
