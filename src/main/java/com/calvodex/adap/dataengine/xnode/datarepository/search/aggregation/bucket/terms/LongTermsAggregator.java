/*
 * Groups matching documents by one long-valued field and returns one page of the resulting term
 * buckets. For each segment, getLeafCollector builds a collector that reads each document's value
 * and passes it to the inherited collectBucket. When the business-hour filter is on, that
 * collector skips documents that fail isValidTime on filterField. After collection,
 * buildAggregation ranks all buckets in a bounded BucketPriorityQueue and cuts out the offset/size
 * window as a LongTerms result. The hit counter grows during collection, and the group counter is
 * recomputed at build time.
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

public class LongTermsAggregator extends BucketsGenericAggregator<Long> {
    private ValuesSource.Numeric valuesSource;
    /**
     * Number of distinct terms ranked by buildAggregation. That method resets and recounts it, so
     * an empty result reports the initial zero.
     */
    private long totalGroupCount=0;
    /**
     * Counts every document passed to collectBucket across all segments. Documents rejected by
     * isValidTime are not counted, and buildAggregation never resets this value.
     */
    private long totalHitCount=0;

    public LongTermsAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        totalGroupCount=0;
        totalHitCount=0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues docValues = this.valuesSource.longValues(ctx);

        // Only businessHourType 1 or 2 turns on the time filter; null or any other value uses the
        // unfiltered collector below.
        if (businessHourType!=null && (businessHourType==1 || businessHourType==2)){
            final SortedNumericDocValues  filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);

            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues,doc)){
                        Long value = (Long)docValues.get(doc);
                        collectBucket(value);
                        totalHitCount++;
                    }

                }
            };
        }
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                Long value = (Long)docValues.get(doc);
                collectBucket(value);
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
            return new LongTerms(id(),aggregationType(),totalGroupCount, totalHitCount,new ArrayList<LongTerms.Bucket>(),metaData());

        }
        // The queue never needs more than offset+size entries, and never more than there are
        // buckets.
        int maxFetchSize = Math.min(getBucketCount(),offset()+size());
        totalGroupCount=0;

        BucketPriorityQueue<LongTerms.Bucket> ordered = new BucketPriorityQueue<>(maxFetchSize,this.sortOrder().comparator(this));
        LongTerms.Bucket spare = new LongTerms.Bucket(null,0L);
        LongTerms.Bucket overflowBucket =null;
        for (Long key : getBuckets().keySet()) {
            spare.term = key;
            spare.docCount = getBuckets().get(key);
            spare.bucketOrd = key;
            // A null return means the queue kept spare, so a fresh one is built. Otherwise the
            // returned bucket was rejected or evicted and is overwritten on the next pass.
            overflowBucket = ordered.insertWithOverflow(spare);
            if (overflowBucket == null){
                spare = new LongTerms.Bucket(null,0L);
            }else {
                spare = overflowBucket;
            }
            totalGroupCount++;

        }
        // Get the top buckets
        int actualSize = Math.min(size(),ordered.size()-offset()<0?0:ordered.size()-offset());
        // Because the queue holds at most offset+size entries, actualSize equals
        // ordered.size()-offset, or zero once offset reaches past the end. Example: 10 buckets,
        // offset 2 and size 3 give a queue of 5 and an actualSize of 3.
        LongTerms.Bucket[] list = new LongTerms.Bucket[actualSize];
        int listIndex = actualSize-1;
        // Pops ordered.size()-offset entries and writes them from the last slot backward, so the
        // array is the reverse of pop order. The final offset entries stay in the queue and are
        // not returned. In the example, i runs 4, 3, 2 and fills list[2], list[1], list[0].
        for (int i=ordered.size()-1;i>=offset(); i--) {
            LongTerms.Bucket bucket = ordered.pop();
            list[listIndex] = bucket;
            listIndex--;
        }

        return new LongTerms(id(),aggregationType(),totalGroupCount, totalHitCount, Arrays.asList(list),metaData());
    }

}
