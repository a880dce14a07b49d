/*
 * Counts documents per calendar-unit bucket of a numeric time field. Each segment gets a
 * LeafBucketCollector that reads a document's value, rounds it down with the Joda DateTimeField
 * derived from the unit and time zone, and adds one to that rounded key in bucketMap. All
 * collectors share bucketMap and totalHitCount. buildAggregation must run after collection ends;
 * it turns the map into a DateHistogram whose buckets are sorted.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram;

import com.calvodex.adap.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

public class DateHistogramAggregator extends Aggregator {

    private ValuesSource.Numeric valuesSource;
    /**
     * Maps a rounded bucket start, in milliseconds, to the number of documents whose value falls
     * in that bucket; every leaf collector of this aggregator writes to it.
     */
    private HashMap<Long, Long> bucketMap;

    private DateTimeUnit unit;
    private DateTimeField field;
    private DateTimeZone timeZone;

    private long totalBucketCount = 0;
    private long totalHitCount = 0;

    public DateHistogramAggregator(ValuesSource.Numeric valuesSource, SearchContext  context, DateTimeUnit unit, DateTimeZone timeZone, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.bucketMap = new HashMap<>();
        this.unit = unit;
        // The rounding field is fixed here from unit and timeZone, and every collect call reuses
        // it.
        this.field = unit.field(timeZone);
        this.timeZone = timeZone;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues docValues = valuesSource.longValues(ctx);
        // When businessHourType is 1 or 2, a document is counted only if isValidTime accepts it
        // against the filterField doc values. Any other value, including null, counts every
        // collected document.
        if (businessHourType != null && (businessHourType.intValue() == 1 || businessHourType.intValue() == 2)) {
            SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        Long value = (Long) docValues.get(doc);
                        if (value != null) {
                            // values are stored in seconds, the rounding field works in milliseconds
                            long roundedValue = field.roundFloor(value * 1000L);
                            // Example: with an hour unit in UTC, a value of 5400 seconds becomes
                            // 5400000 ms and rounds down to 3600000, the start of the second hour.
                            // That key's count starts at 1 and grows by one for each later
                            // document in the same hour.
                            if (bucketMap.containsKey(roundedValue)) {
                                bucketMap.put(roundedValue, bucketMap.get(roundedValue) + 1);
                            } else {
                                bucketMap.put(roundedValue, 1L);
                            }
                        }
                        // Incremented for every document that passes the filter, even one with no
                        // value that lands in no bucket, so the bucket counts can sum to less than
                        // the hit count.
                        totalHitCount++;
                    }
                }
            };
        } else {
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    Long value = (Long) docValues.get(doc);
                    if (value != null) {
                        // Same rounding and counting as the filtered branch, applied to every
                        // document.
                        long roundedValue = field.roundFloor(value * 1000L);
                        if (bucketMap.containsKey(roundedValue)) {
                            bucketMap.put(roundedValue, bucketMap.get(roundedValue) + 1);
                        } else {
                            bucketMap.put(roundedValue, 1L);
                        }
                    }
                    totalHitCount++;
                }
            };
        }
    }

    /**
     * Returning false tells Lucene that this collector never needs document scores.
     */
    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        // With no buckets the result still carries totalHitCount, so documents collected without a
        // value are still reported.
        if (bucketMap == null || bucketMap.isEmpty()) {
            return new DateHistogram(id(), aggregationType(), 0, totalHitCount, 0, new ArrayList<>(), metaData());
        } else {
            // totalBucketCount is the number of distinct rounded keys; all of them are returned,
            // with no size limit.
            totalBucketCount = bucketMap.size();
            List<DateHistogram.Bucket> buckets = new ArrayList<>((int) totalBucketCount);
            for (Long key : bucketMap.keySet()) {
                buckets.add(new DateHistogram.Bucket(key, bucketMap.get(key)));
            }
            // HashMap iteration order is unspecified, so the list is sorted with the TERM_ASC
            // comparator before it is returned.
            CollectionUtil.introSort(buckets, AggregationSortOrder.TERM_ASC.comparator(this));
            // otherDocCount is 0 because no bucket is dropped.
            return new DateHistogram(id(), aggregationType(),totalBucketCount, totalHitCount, 0, buckets, metaData());
        }
    }
}
