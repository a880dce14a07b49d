/*
 * Finds the largest numeric field value among the collected documents, reading each document's
 * value as a double through the values source. getLeafCollector runs once per index segment and
 * returns a collector whose collect updates the single maxValue field, so the maximum carries
 * across every segment this aggregator sees. When the business-hour type is 1 or 2, a document
 * counts only if isValidTime accepts its filterField value. buildAggregation reads maxValue, so it
 * belongs after collection ends.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.DoubleValueResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;

public class MaxAggregator extends Aggregator {
    private ValuesSource.Numeric valuesSource;
    private double maxValue;

    public MaxAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        // Starts at the lowest finite double, so a max over all-negative values returns the
        // largest of them, e.g. -5 and -2 give -2.
        this.maxValue = -Double.MAX_VALUE;
    }

    @Override
    public LeafCollector getLeafCollector(final LeafReaderContext ctx) throws IOException {

        // Fetched once per segment; both collectors below read from this same object for every doc
        // id of the leaf.
        final FieldDocValues values = valuesSource.doubleValues(ctx);


        // Business-hour types 1 and 2 add a time filter on filterField; other values, or null,
        // count every document.
        if(this.businessHourType != null && ( (this.businessHourType == 1) || (this.businessHourType == 2) ) ) {
            // Loaded per leaf from the segment reader, because doc values belong to one segment.
            final SortedNumericDocValues filterValues = DocValues.getSortedNumeric(ctx.reader(), this.filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if(isValidTime(filterValues,doc))
                    {
                        // The cast throws ClassCastException if the source yields values of
                        // another type.
                        Double v = (Double) values.get(doc);
                        if (v != null) {
                            // Documents with no value leave maxValue unchanged.
                            maxValue = Math.max(v, maxValue);
                        }
                    }
                }
            };
        }
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                // Same update as the filtered collector, with no time check.
                Double v = (Double) values.get(doc);
                if (v != null) {
                    maxValue = Math.max(v, maxValue);
                }
            }
        };
    }

    /**
     * Only field values are read, so no scores are asked for.
     */
    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {

        // Without a values source the result is Double.MIN_VALUE, the smallest positive double,
        // not the start value of maxValue.
        if(valuesSource == null)
            return new DoubleValueResult(id(),aggregationType(),Double.MIN_VALUE);

        // If no document had a value, this returns the start value.
        return new DoubleValueResult(id(),aggregationType(),maxValue);
    }

}
