/*
 * Counts documents per distinct string value of a multi-field source and returns the best-ranked
 * terms as a StringTerms result. Each segment's collector maps the value to a dense ordinal
 * through a BytesRefHash shared across segments, optionally skipping documents that fail the
 * business-hour time check. buildAggregation visits every ordinal, keeps the top offset + size in
 * a bounded priority queue and pages them. It also reports how many documents fall outside the
 * returned buckets.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.MultiFieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefHash;

public class StringTermsAggregator extends BucketsAggregator {
    /**
     * Ordinals run from 0 to size() - 1 without gaps, which lets buildAggregation visit every term
     * with a plain index loop.
     */
    protected final BytesRefHash bucketOrds;
    private ValuesSource.Bytes.MultiFieldData valuesSource;
    private long totalGroupCount = 0;
    /**
     * Documents collected across all segments; documents rejected by the time filter are not
     * counted.
     */
    private long totalHitCount = 0;

    public StringTermsAggregator(ValuesSource.Bytes.MultiFieldData valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.bucketOrds = new BytesRefHash();
        this.valuesSource = valuesSource;
        this.totalGroupCount = 0;
        this.totalHitCount = 0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final MultiFieldDocValues docValues = valuesSource.docValues(ctx);
        docValues.loadDocValues();
        // Only business-hour types 1 and 2 add the time filter; any other value, including null,
        // collects every document.
        if (businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
            final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), this.filterField);

            return new LeafBucketCollector(ctx) {

                // Reused per document; BytesRefHash.add copies the bytes into its own storage, so
                // overwriting the builder for the next document leaves stored terms intact.
                final BytesRefBuilder values = new BytesRefBuilder();

                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        values.copyChars(docValues.getFieldValue(doc).toString());
                        BytesRef bytes = values.get();

                        // A new term gets the next ordinal and goes to collectBucket; a repeat
                        // returns -(ordinal + 1), so "a", "b", "a" yields 0, 1 and -1, and -1 -
                        // (-1) maps the third back to 0 for collectExistingBucket.
                        long bucketOrdinal = bucketOrds.add(bytes);
                        if (bucketOrdinal < 0) { // already seen
                            bucketOrdinal = -1 - bucketOrdinal;
                            collectExistingBucket((int) bucketOrdinal);
                        } else {
                            collectBucket((int) bucketOrdinal);
                        }
                        totalHitCount++;
                    }
                }
            };
        } else {
            return new LeafBucketCollector(ctx) {

                final BytesRefBuilder values = new BytesRefBuilder();

                @Override
                public void collect(int doc) throws IOException {
                    values.copyChars(docValues.getFieldValue(doc).toString());
                    BytesRef bytes = values.get();

                    long bucketOrdinal = bucketOrds.add(bytes);
                    if (bucketOrdinal < 0) { // already seen
                        bucketOrdinal = -1 - bucketOrdinal;
                        collectExistingBucket((int) bucketOrdinal);
                    } else {
                        collectBucket((int) bucketOrdinal);
                    }
                    totalHitCount++;
                }
            };
        }
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {

        if (bucketOrds == null) {
            return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, 0, new ArrayList<>(),
                    metaData());
        }

        final int maxFetchSize = Math.min(this.getBucketCount(), offset() + size());
        // Starts as the sum of all bucket counts and ends as the documents outside the returned
        // buckets: counts 10, 7, 5 and 2 with offset 1, size 2 and a count-descending order keep
        // 10, 7 and 5, return 7 and 5, and leave 24 - 12 = 12.
        long otherDocCount = 0;
        // Reset so that a second buildAggregation call recounts terms instead of adding to the
        // earlier total.
        this.totalGroupCount = 0;
        BucketPriorityQueue<StringTerms.Bucket> ordered = new BucketPriorityQueue<StringTerms.Bucket>(maxFetchSize,
                sortOrder().comparator(this));

        StringTerms.Bucket spare = new StringTerms.Bucket(new BytesRef());

        for (int i = 0; i < bucketOrds.size(); i++) {

            // get points spare's BytesRef at the bytes held in the hash rather than copying them,
            // which is why the returned buckets are deep-copied at the end.
            bucketOrds.get(i, spare.termBytes);
            spare.docCount = getBucketDocCount(i);
            spare.bucketOrd = i;
            otherDocCount += spare.docCount;
            // A returned bucket becomes the next spare; null means the spare stayed in the queue,
            // so a new one is made.
            spare = ordered.insertWithOverflow(spare);
            if (spare == null) {
                spare = new StringTerms.Bucket(new BytesRef());
            }
            this.totalGroupCount++;
        }
        // Get the top buckets

        final int actualSize = Math.min(size(), ordered.size() - offset() < 0 ? 0 : ordered.size() - offset());
        // The queue holds at most offset + size buckets, so actualSize equals the number of pops
        // below, or 0 when fewer than offset buckets were kept.
        StringTerms.Bucket[] list = new StringTerms.Bucket[actualSize];
        final long[] survivingBucketOrds = new long[ordered.size()];
        int listIndex = actualSize - 1;
        // Filling list from its last slot down puts the first popped bucket last; buckets still in
        // the queue after the loop are the ones the offset leaves out, and their counts stay in
        // otherDocCount.
        for (int i = ordered.size() - 1; i >= offset(); --i) {

            StringTerms.Bucket bucket = ordered.pop();
            survivingBucketOrds[i] = bucket.bucketOrd;
            list[listIndex] = bucket;
            otherDocCount -= bucket.docCount;
            listIndex--;
        }

        // deep copy bytes to list
        for (int i = 0; i < list.length; i++) {
            StringTerms.Bucket bucket = list[i];
            // Detaches each returned term from the hash's storage, so the result's bytes do not
            // depend on bucketOrds.
            bucket.termBytes = BytesRef.deepCopyOf(bucket.termBytes);

        }
        return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, otherDocCount,
                Arrays.asList(list), metaData());
    }
}
