package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * Counts hits per global ordinal of a string field, plus one bucket for documents with no term,
 * and returns the top buckets after applying offset and size.
 */
public class GlobalOrdinalsStringTermsAggregator extends BucketsAggregator {

    protected final ValuesSource.Bytes.WithOrdinals valuesSource;
    protected SortedDocValues globalOrds;
    private long totalHitCount = 0L;
    private long totalGroupCount = 0L;

    public GlobalOrdinalsStringTermsAggregator(ValuesSource.Bytes.WithOrdinals valuesSource, SearchContext context,
                                               Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.totalHitCount = 0L;
        this.totalGroupCount = 0L;
    }

    /**
     * Here the bucket ordinal is the global term ordinal. A negative value from an override means
     * the term has no bucket and counts as zero docs.
     */
    protected long getBucketOrd(long termOrd) {
        return termOrd;
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext context) throws IOException {
        // This is overwritten for each leaf, so buildAggregation reads the value count and terms
        // through the instance of the last leaf collected.
        globalOrds = valuesSource.globalOrdinalsValues(context);
        // Makes room for one bucket per global ordinal before any document of this leaf is
        // collected.
        growBucket(globalOrds.getValueCount());
        // Only types 1 and 2 filter documents by the time in filterField; any other value, or
        // null, counts every document.
        if (businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
            // Opened once per leaf, not once per document.
            final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);
            return new LeafBucketCollector(context) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        collectOrd(doc);
                    }
                }
            };
        }
        return new LeafBucketCollector(context) {
            @Override
            public void collect(int doc) throws IOException {
                collectOrd(doc);
            }
        };
    }

    /**
     * advanceExact only moves forward, so documents must arrive in increasing order within a leaf.
     * Every collected document adds one hit, whether it has a term or falls into the null bucket.
     */
    private void collectOrd(int doc) throws IOException {
        if (globalOrds.advanceExact(doc)) {
            collectExistingBucket(globalOrds.ordValue());
        } else {
            collectNullBucket();
        }
        totalHitCount++;
    }

    /**
     * The bytes from lookupOrd may be reused by the next lookup, so they are copied out. The
     * target array grows only when too small, oversized to at least from.length.
     */
    protected static void copy(BytesRef from, BytesRef to) {
        if (to.bytes.length < from.length) {
            to.bytes = new byte[ArrayUtil.oversize(from.length, 1)];
        }
        to.offset = 0;
        to.length = from.length;
        System.arraycopy(from.bytes, from.offset, to.bytes, 0, from.length);
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        if (globalOrds == null) { // no context in this reader
            return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, 0, new ArrayList<>(), metaData());
        }

        // Only offset + size buckets can reach the page. For example, offset 20 and size 10 keep
        // the top 30, or fewer when there are fewer buckets.
        final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
        long otherDocCount = 0L;
        // Recounted here so the result counts only groups with documents, plus the null bucket.
        totalGroupCount = 0;
        BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<>(maxFetchSize, sortOrder().comparator(this));
        // insertWithOverflow returns the evicted or rejected bucket, which is reused as the next
        // spare. Null means the spare was kept, so a new one is made.
        OrdBucket spare = new OrdBucket(-1);

        for (long globalTermOrd = 0; globalTermOrd < globalOrds.getValueCount(); ++globalTermOrd) {
            long bucketOrd = getBucketOrd(globalTermOrd);
            long bucketDocCount = bucketOrd < 0 ? 0L : getBucketDocCount((int) bucketOrd);
            if (bucketDocCount != 0) {
                spare.globalOrd = globalTermOrd;
                spare.bucketOrd = bucketOrd;
                spare.docCount = bucketDocCount;
                // Starts as all counted documents. The page's buckets are subtracted below,
                // leaving the documents of buckets not shown.
                otherDocCount += bucketDocCount;
                spare = ordered.insertWithOverflow(spare);
                if (spare == null) {
                    spare = new OrdBucket(-1);
                }
                totalGroupCount++;
            }
        }

        // Documents without a term compete for a page slot as the bucket with global ordinal -1.
        if (getNullBucketDocCount() != 0) {
            // A new bucket whose global ordinal -1 marks it as the null bucket when the page is
            // built.
            spare = new OrdBucket(-1);
            spare.bucketOrd = -1;
            spare.docCount = getNullBucketDocCount();
            ordered.insertWithOverflow(spare);
            otherDocCount += getNullBucketDocCount();
            totalGroupCount++;
        }

        // For example, 30 kept, offset 20 and size 10 give 10 entries. When fewer than offset are
        // kept the page is empty, not negative.
        final int actualSize = Math.min(size(), ((ordered.size() - offset()) < 0 ? 0 : ordered.size() - offset()));
        StringTerms.Bucket[] list = new StringTerms.Bucket[actualSize];
        int listIndex = actualSize - 1;
        // Pops lowest first and fills the array from the back; entries below offset stay in the
        // queue and are dropped.
        for (int i = ordered.size() - 1; i >= offset(); --i) {
            final OrdBucket bucket = ordered.pop();
            BytesRef scratch = new BytesRef();
            if (bucket.globalOrd == -1) { // slot for bucket missing value
                // The null bucket is returned with a null key.
                scratch = null;
            } else {
                copy(globalOrds.lookupOrd((int) bucket.globalOrd), scratch);
            }
            list[listIndex] = new StringTerms.Bucket(scratch, bucket.docCount);
            list[listIndex].bucketOrd = bucket.bucketOrd;
            // Documents of shown buckets are not "other".
            otherDocCount -= list[listIndex].docCount;
            listIndex--;
        }
        return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, otherDocCount, Arrays.asList(list), metaData());
    }

    /**
     * Bucket of one global ordinal while collecting; -1 stands for documents with no term.
     */
    static class OrdBucket extends AggTerms.Bucket<OrdBucket> {

        long globalOrd;

        OrdBucket(long globalOrd) {
            this.globalOrd = globalOrd;
        }

        @Override
        public int compare(OrdBucket other) {
            // Global ordinals follow term sort order, so this orders buckets by term, with the
            // null bucket (-1) first.
            return Long.compare(globalOrd, other.globalOrd);
        }
    }
}
