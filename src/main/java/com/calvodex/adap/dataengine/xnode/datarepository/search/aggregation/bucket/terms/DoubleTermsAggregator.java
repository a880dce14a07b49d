/*
 * Groups documents by a numeric field's value, read as a Double, and keeps the top buckets for one
 * page. Each segment's collector passes the value to collectBucket and bumps totalHitCount.
 * buildAggregation then runs the bucket map through a bounded BucketPriorityQueue ordered by
 * sortOrder(), skips offset() buckets and returns at most size() of them in a DoubleTerms.
 * Collection must finish before buildAggregation is called.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsGenericAggregator;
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

public class DoubleTermsAggregator extends BucketsGenericAggregator<Double>
{
    private ValuesSource.Numeric valuesSource;

    private long totalGroupCount = 0;
    private long totalHitCount = 0;

    public DoubleTermsAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;

        totalGroupCount = 0;
        totalHitCount = 0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues docValues = valuesSource.longValues(ctx);

        // As in the date histogram, businessHourType 1 or 2 gates each document through
        // isValidTime on filterField, and only documents that pass are counted as hits.
        if (businessHourType != null && (businessHourType.intValue() == 1 || businessHourType.intValue() == 2)) {
            SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        Double value = (Double) docValues.get(doc);
                        collectBucket(value);
                        totalHitCount++;
                    }
                }
            };
        }
        else {
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    Double value = (Double) docValues.get(doc);
                    collectBucket(value);
                    // Every collected document is counted here, whether or not it has a value.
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

        if (getBuckets() == null || getBuckets().isEmpty()) {
            return new DoubleTerms(id(), aggregationType(), totalGroupCount, totalHitCount, new ArrayList<>(), metaData());
        }
        else {
            // The queue only needs to hold buckets up to the end of the requested page: with 50
            // buckets, offset 10 and size 20, it holds 30.
            int maxFetchSize = Math.min(getBucketCount(), offset()+size());
            // Reset before counting, so calling this method again yields the same group count
            // instead of doubling it.
            totalGroupCount = 0;

            BucketPriorityQueue<DoubleTerms.Bucket> ordered = new BucketPriorityQueue<>(maxFetchSize, sortOrder().comparator(this));
            // One spare bucket is refilled for each key. When insertWithOverflow returns a bucket,
            // that bucket is reused. When it returns null, the queue now holds the spare, so a
            // fresh one must be created rather than overwriting a queued bucket.
            DoubleTerms.Bucket spare = new DoubleTerms.Bucket(null, 0L);
            for (Double key : getBuckets().keySet()) {
                spare.term = key;
                spare.docCount = getBuckets().get(key);

                spare = ordered.insertWithOverflow(spare);
                if (spare == null) {
                    spare = new DoubleTerms.Bucket(null, 0L);
                }

                // Counts every distinct key, including keys the queue rejects, so total_groups
                // reflects all groups and not just the page.
                totalGroupCount++;
            }

            // Get the top buckets
            int actualSize = Math.min(size(), ordered.size()-offset() < 0 ? 0 : ordered.size()-offset());
            // actualSize is size() capped by the buckets left after skipping offset(), and never
            // below 0. With 30 queued, offset 10 and size 20 it is 20; with offset 40 it is 0.
            DoubleTerms.Bucket[] list = new DoubleTerms.Bucket[actualSize];
            // The loop pops ordered.size() - offset() buckets and stores them from the last slot
            // backwards, so the first bucket popped ends up at the end of the list. The offset()
            // buckets still in the queue are left out of the result. With 30 queued and offset 10,
            // it pops 20 buckets into list[19] down to list[0].
            for (int i = actualSize-1, j = ordered.size() - 1; j >= offset(); i--, j--) {
                DoubleTerms.Bucket bucket = ordered.pop();

                list[i] = bucket;
            }

            return new DoubleTerms(id(), aggregationType(), totalGroupCount, totalHitCount, Arrays.asList(list), metaData());
        }
    }
}
