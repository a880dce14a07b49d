/*
 * Groups documents by a string term read from one or more fields and keeps a min, max or sum of a
 * numeric field for each term. getLeafCollector picks a per-segment collector from statsType,
 * optionally gated by a time filter. Each collected document is hashed into bucketOrds to find or
 * create its bucket ordinal, and that ordinal and the stat value go to the superclass bucket
 * helpers while totalHitCount grows by one. After collection, buildAggregation ranks the buckets,
 * applies offset and size, and returns them with the group and hit totals.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsStatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;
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

public class StringTermsStatsAggregator extends BucketsStatsAggregator {
    /**
     * Maps each distinct term's bytes to a dense ordinal, 0, 1, 2 in first-seen order; that
     * ordinal is what the superclass collect and get methods receive.
     */
    protected final BytesRefHash bucketOrds;

    private ValuesSource.Bytes.MultiFieldData valuesSource;
    private ValuesSource.Numeric statsValuesSource;
    private String statsType;
    /**
     * Number of distinct terms, recomputed on each buildAggregation call.
     */
    private long totalGroupCount = 0;
    /**
     * Counts every collected document across all buckets and segments, after any time filter.
     */
    private long totalHitCount = 0;

    public StringTermsStatsAggregator(ValuesSource.Bytes.MultiFieldData valuesSource, ValuesSource.Numeric statsValuesSource, String statsType, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        bucketOrds = new BytesRefHash();
        this.valuesSource = valuesSource;
        this.statsValuesSource = statsValuesSource;
        this.statsType = statsType;
        this.totalGroupCount = 0;
        this.totalHitCount = 0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        // loadDocValues is called once per segment, before any document of that segment is
        // collected.
        final MultiFieldDocValues docValues = valuesSource.docValues(ctx);
        docValues.loadDocValues();
        final FieldDocValues statDocValues = statsValuesSource.doubleValues(ctx);
        SortedNumericDocValues filterDocValues;
        // With businessHourType 1 or 2, each collector reads filterField's sorted-numeric doc
        // values and collects only documents for which isValidTime returns true; otherwise every
        // document is collected.
        if (businessHourType != null && (businessHourType.intValue() == 1 || businessHourType.intValue() == 2)) {
            filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
            // Any statsType other than "min" or "max" falls through to sum aggregation.
            if (statsType.equals("min")) {
                return new LeafBucketCollector(ctx) {
                    // One builder per collector is reused for every document; each copyChars
                    // overwrites its previous contents.
                    final BytesRefBuilder values = new BytesRefBuilder();

                    @Override
                    public void collect(int doc) throws IOException
                    {
                        if(isValidTime(filterDocValues, doc))
                        {
                            collectMin(values, docValues, statDocValues, doc);
                        }
                    }
                };
            }
            else if (statsType.equals("max")) {
                return new LeafBucketCollector(ctx) {
                    final BytesRefBuilder values = new BytesRefBuilder();

                    @Override
                    public void collect(int doc) throws IOException
                    {
                        if(isValidTime(filterDocValues, doc))
                        {
                            collectMax(values, docValues, statDocValues, doc);
                        }
                    }
                };
            }
            else {
                return new LeafBucketCollector(ctx) {
                    final BytesRefBuilder values = new BytesRefBuilder();
                    @Override
                    public void collect(int doc) throws IOException
                    {
                        if(isValidTime(filterDocValues, doc))
                        {
                            collectSum(values, docValues, statDocValues, doc);
                        }
                    }
                };
            }
        }

        // These unfiltered collectors mirror the three above without the time check.
        if (statsType.equals("min")) {
            return new LeafBucketCollector(ctx) {
                final BytesRefBuilder values = new BytesRefBuilder();

                @Override
                public void collect(int doc) throws IOException
                {
                    collectMin(values, docValues, statDocValues, doc);
                }
            };
        }
        else if (statsType.equals("max")) {
            return new LeafBucketCollector(ctx) {
                final BytesRefBuilder values = new BytesRefBuilder();

                @Override
                public void collect(int doc) throws IOException
                {
                    collectMax(values, docValues, statDocValues, doc);
                }
            };
        }
        else {
            return new LeafBucketCollector(ctx) {
                final BytesRefBuilder values = new BytesRefBuilder();
                @Override
                public void collect(int doc) throws IOException
                {
                    collectSum(values, docValues, statDocValues, doc);
                }
            };
        }
    }

    /**
     * Converts the document's field value to UTF-8 term bytes, finds or creates the bucket for it,
     * and folds the stat value into that bucket's minimum.
     */
    public void collectMin(BytesRefBuilder values, MultiFieldDocValues docValues, FieldDocValues statDocValues, int doc) throws IOException
    {
        // Reusing the builder's buffer works because BytesRefHash.add copies the bytes into its
        // own storage.
        values.copyChars(docValues.getFieldValue(doc).toString());
        final BytesRef bytes = values.get();
        Double statFieldValue = (Double) statDocValues.get(doc);
        // A missing value becomes Double.MAX_VALUE, so it never lowers a running minimum; a bucket
        // whose documents all lack the value reports MAX_VALUE.
        statFieldValue = statFieldValue == null ? Double.MAX_VALUE : statFieldValue.doubleValue();

        long bucketOrdinal = bucketOrds.add(bytes);
        if (bucketOrdinal < 0) { // already seen
            //     A negative hash ord means the bucket already exists and this is the cached version of its hash ord
            //     A non-negative ord is the result of the add.
            bucketOrdinal = -1 - bucketOrdinal;
            // Example: add returning -4 means the term already holds ordinal 3.
            collectExistingMinBucket((int) bucketOrdinal,statFieldValue);
        } else {
            // A non-negative result is a newly assigned ordinal, so the bucket is started rather
            // than updated.
            collectMinBucket((int) bucketOrdinal,statFieldValue);
        }
        totalHitCount++;
    }

    public void collectMax(BytesRefBuilder values, MultiFieldDocValues docValues, FieldDocValues statDocValues, int doc) throws IOException
    {
        values.copyChars(docValues.getFieldValue(doc).toString());
        final BytesRef bytes = values.get();
        Double statFieldValue = (Double) statDocValues.get(doc);
        // A missing value becomes -Double.MAX_VALUE, which never raises a running maximum, though a
        // bucket whose only documents lack the value reports -MAX_VALUE.
        statFieldValue = statFieldValue == null ? -Double.MAX_VALUE : statFieldValue.doubleValue();

        long bucketOrdinal = bucketOrds.add(bytes);
        if (bucketOrdinal < 0) { // already seen
            //     A negative hash ord means the bucket already exists and this is the cached version of its hash ord
            //     A non-negative ord is the result of the add.
            bucketOrdinal = -1 - bucketOrdinal;
            collectExistingMaxBucket((int) bucketOrdinal,statFieldValue);
        } else {
            collectMaxBucket((int) bucketOrdinal,statFieldValue);
        }
        totalHitCount++;
    }

    public void collectSum(BytesRefBuilder values, MultiFieldDocValues docValues, FieldDocValues statDocValues, int doc) throws IOException
    {
        values.copyChars(docValues.getFieldValue(doc).toString());
        final BytesRef bytes = values.get();
        Double statFieldValue = (Double) statDocValues.get(doc);
        // A missing value is taken as 0 and so leaves the sum unchanged.
        statFieldValue = statFieldValue == null ? 0 : statFieldValue.doubleValue();

        long bucketOrdinal = bucketOrds.add(bytes);
        if (bucketOrdinal < 0) { // already seen
            //     A negative hash ord means the bucket already exists and this is the cached version of its hash ord
            //     A non-negative ord is the result of the add.
            bucketOrdinal = -1 - bucketOrdinal;
            collectExistingSumBucket((int) bucketOrdinal,statFieldValue);
        } else {
            collectSumBucket((int) bucketOrdinal,statFieldValue);
        }
        totalHitCount++;
    }

    /**
     * The collectors read only doc values, never scores.
     */
    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {
        if (bucketOrds == null) {
            return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, 0, new ArrayList<>(), metaData());
        }
        // The queue only needs to hold the buckets up to offset + size. Example: 50 buckets,
        // offset 10 and size 5 give a capacity of 15.
        final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
        // Starts as the doc count of all buckets; the returned ones are subtracted later, leaving
        // the docs of buckets skipped by offset or dropped by the queue.
        long otherDocCount = 0;
        totalGroupCount = 0;
        final BucketPriorityQueue<StringTerms.Bucket> ordered = new BucketPriorityQueue<>(maxFetchSize, sortOrder().comparator(this));
        StringTerms.Bucket spare = new StringTerms.Bucket(new BytesRef());
        for (int i = 0; i < bucketOrds.size(); i++) {
            // get points spare.termBytes into the hash's own storage, which is why the kept terms
            // are deep-copied before they leave this method.
            bucketOrds.get(i, spare.termBytes);
            spare.docCount = getBucketDocCount(i);
            spare.stats = getStatsBucket(i);
            spare.bucketOrd = i;
            otherDocCount += spare.docCount;
            // A non-null return is a bucket the queue did not keep and is reused as the next
            // spare; null means spare was kept, so a new one is made.
            spare = ordered.insertWithOverflow(spare);
            if (spare == null) {
                 spare = new StringTerms.Bucket(new BytesRef());
            }
            totalGroupCount++;
        }

        // Get the top buckets
        final int actualSize = Math.min(size(), ordered.size()-offset() < 0 ? 0 : ordered.size()-offset());
        final StringTerms.Bucket[] list = new StringTerms.Bucket[actualSize];
        final long[] survivingBucketOrds = new long[ordered.size()];
        int listIndex = actualSize - 1;
        // pop yields the lowest-ranked bucket first, so the list is filled from its end; the
        // offset best-ranked buckets stay in the queue and are left out.
        for (int i = ordered.size() - 1; i >= offset(); --i) {
            final StringTerms.Bucket bucket = ordered.pop();
            survivingBucketOrds[i] = bucket.bucketOrd;
            list[listIndex] = bucket;
            otherDocCount -= bucket.docCount;
            --listIndex;
        }
        for (int i = 0; i < list.length; i++) {
            final StringTerms.Bucket bucket = list[i];
            bucket.termBytes = BytesRef.deepCopyOf(bucket.termBytes);
        }
        return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, otherDocCount, Arrays.asList(list), metaData());
    }
}
