/*
 * Groups documents by a numeric primary value and, inside each group, counts the secondary
 * multi-field string terms that occur with it. Each segment's collector maps the secondary value
 * to a dense id through a BytesRefHash shared by all segments, and passes the primary value and
 * that id to collectSummaryBucket. buildAggregation then ranks the primary buckets in a bounded
 * priority queue and applies offset and size paging. It resolves each kept bucket's secondary ids
 * back to bytes through the same hash, so it depends on collection having run first.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsSummaryGenericAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.MultiFieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefHash;
import org.apache.lucene.util.CollectionUtil;

public class LongTermsSummaryAggregator extends BucketsSummaryGenericAggregator<Long> {
    private final ValuesSource.Numeric primValuesSource;
    private ValuesSource.Bytes.MultiFieldData secValuesSource;
    /**
     * Gives each distinct secondary term a dense id from 0 upward; it is shared by every segment,
     * so one string has one id everywhere and the id can be turned back into bytes at build time.
     */
    private final BytesRefHash multiTermBucketOrds;
    private long totalBucketCount = 0;
    /**
     * Counts each collected document across all segments; documents rejected by the time filter
     * are not counted.
     */
    private long totalHitCount = 0;

    public LongTermsSummaryAggregator(ValuesSource.Numeric valuesSource, ValuesSource.Bytes.MultiFieldData secValuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.primValuesSource = valuesSource;
        this.secValuesSource = secValuesSource;
        this.multiTermBucketOrds = new BytesRefHash();
        this.totalHitCount = 0;
        this.totalBucketCount = 0;
    }

    protected long getBucketOrd(long termOrd) {
        return termOrd;
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext context) throws IOException {
        final FieldDocValues primDocValues = primValuesSource.longValues(context);
        final MultiFieldDocValues multiTermDocValues = secValuesSource.docValues(context);
        // Loaded once per segment, before either collector can call getFieldValue.
        multiTermDocValues.loadDocValues();

        // Only business-hour types 1 and 2 add the time filter; any other value, including null,
        // collects every document.
        if (businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
            final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), this.filterField);
            return new LeafBucketCollector(context) {

                // Reused for every document, which works because BytesRefHash.add copies the bytes
                // into its own storage, so the next copyChars cannot alter a stored term.
                final BytesRefBuilder values = new BytesRefBuilder();

                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        Long primOrdinal = (Long) primDocValues.get(doc);
                        values.copyChars(multiTermDocValues.getFieldValue(doc).toString());
                        BytesRef bytes = values.get();

                        // add returns a new id for a first-seen term and -(id + 1) for a repeat; a
                        // second "x" after "x" got id 0 returns -1, and -1 - (-1) gives 0 again.
                        int otherBucketOrdinal = multiTermBucketOrds.add(bytes);
                        if (otherBucketOrdinal < 0) {
                            otherBucketOrdinal = -1 - otherBucketOrdinal;
                        }
                        collectSummaryBucket(primOrdinal, otherBucketOrdinal);
                        totalHitCount++;
                    }
                }
            };
        } else {
            return new LeafBucketCollector(context) {

                final BytesRefBuilder values = new BytesRefBuilder();

                @Override
                public void collect(int doc) throws IOException {
                    Long primOrdinal = (Long) primDocValues.get(doc);
                    values.copyChars(multiTermDocValues.getFieldValue(doc).toString());
                    BytesRef bytes = values.get();

                    int otherBucketOrdinal = multiTermBucketOrds.add(bytes);
                    if (otherBucketOrdinal < 0) {
                        otherBucketOrdinal = -1 - otherBucketOrdinal;
                    }
                    collectSummaryBucket(primOrdinal, otherBucketOrdinal);
                    totalHitCount++;
                }
            };
        }
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        // With no collected primary value there is nothing to rank, so the result carries only the
        // counters.
        if (getBuckets() == null || getBuckets().isEmpty()) {
            return new LongTermsSummary(id(), aggregationType(), totalBucketCount, totalHitCount, new ArrayList<>(),
                    metaData());
        }
        // With offset 2, size 3 and 10 primary values the queue holds at most 5 buckets.
        final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
        this.totalBucketCount = 0;
        BucketPriorityQueue<LongTermsSummary.Bucket> ordered = new BucketPriorityQueue<>(maxFetchSize,
                sortOrder().comparator(this));
        LongTermsSummary.Bucket spare = new LongTermsSummary.Bucket(-1L, 0, new ArrayList<>());

        for (Long key : this.getBuckets().keySet()) {

            spare.term = key;
            spare.docCount = getBucketDocCount(key);
            // A returned object is no longer held by the queue and becomes the next spare; null
            // means the spare itself was kept, so a fresh one is needed before it is overwritten.
            spare = ordered.insertWithOverflow(spare);
            if (spare == null) {
                spare = new LongTermsSummary.Bucket(-1L, 0, new ArrayList<>());
            }
            this.totalBucketCount++;
        }
        // Get the top buckets

        final int actualSize = Math.min(size(), ordered.size() - offset() < 0 ? 0 : ordered.size() - offset());
        // The queue holds at most offset + size buckets, so actualSize equals the number of pops
        // below, or 0 when fewer than offset buckets were kept.
        LongTermsSummary.Bucket[] list = new LongTermsSummary.Bucket[actualSize];
        int listIndex = actualSize - 1;
        // Pops fill list from its last slot downward; with 5 held and offset 2 the loop pops three
        // times into slots 2, 1 and 0, and the two buckets left in the queue are the ones the
        // offset leaves out.
        for (int i = ordered.size() - 1; i >= offset(); --i) {

            LongTermsSummary.Bucket bucket = ordered.pop();
            HashMap<Integer, Integer> summaryBucketMap = this.getSummaryBucket(bucket.term);
            List<StringTerms.Bucket> stringTermsBuckets = new ArrayList<>(summaryBucketMap.size());
            for (Integer key : summaryBucketMap.keySet()) {
                // The map value for each secondary id is used as that term's document count.
                StringTerms.Bucket stringTermsBucket = new StringTerms.Bucket(new BytesRef(), summaryBucketMap.get(key));
                multiTermBucketOrds.get(key, stringTermsBucket.termBytes);
                stringTermsBucket.bucketOrd = key;
                stringTermsBuckets.add(stringTermsBucket);
            }
            // Secondary terms are ordered by term ascending, whatever order ranked the primary
            // buckets.
            CollectionUtil.introSort(stringTermsBuckets, AggregationSortOrder.TERM_ASC.comparator(this));
            bucket.stringTermsBuckets = stringTermsBuckets;

            list[listIndex] = bucket;
            list[listIndex].bucketOrd = bucket.bucketOrd;
            listIndex--;
        }

        return new LongTermsSummary(id(), aggregationType(), totalBucketCount, totalHitCount, Arrays.asList(list),
                metaData());
    }
}
