/*
 * Adds up a numeric field across the documents a search collects and reports the total as one
 * double result. Each Lucene segment gets its own leaf collector from getLeafCollector, but all of
 * them add into the same sum field, so the total spans segments and buildAggregation reads it once
 * collection is done. When the inherited businessHourType is 1 or 2, a document counts only if
 * isValidTime accepts it against the values of filterField.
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

public class SumAggregator extends Aggregator {

    private ValuesSource.Numeric valuesSource;
    /**
     * Running total shared by every leaf collector this instance hands out; it starts at 0 and
     * only the collectors below change it.
     */
    private double sum;

    public SumAggregator(ValuesSource.Numeric valuesSource,
                         SearchContext context,
                         Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.sum = 0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        // With no values source nothing can be read, so the collector ignores every document and
        // the result stays 0.
        if (valuesSource == null) {
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                }

            };
        }
        final FieldDocValues docValues = valuesSource.doubleValues(ctx);
        // Values 1 and 2 of businessHourType turn on the time filter; null or any other value
        // counts every document. businessHourType, filterField and isValidTime come from the
        // superclass.
        if(this.businessHourType != null && (this.businessHourType.intValue() == 1 || this.businessHourType.intValue() == 2)) {
            SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if(isValidTime(filterDocValues, doc)) {
                        Double value = (Double) docValues.get(doc);
                        // Documents without a value give null and are skipped, so a segment
                        // holding 2.5, nothing and 4 adds 6.5 to the total.
                        if (value != null) {
                            sum += value;
                        }
                    }
                }

            };
        } else {
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    Double value = (Double) docValues.get(doc);
                    if (value != null) {
                        sum += value;
                    }
                }

            };
        }
    }

    @Override
    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {
        // Returns 0 directly when there is no values source, because no collector added anything.
        if (valuesSource == null) {
            return new DoubleValueResult(id(), aggregationType(), 0d);
        }

        return new DoubleValueResult(id(), aggregationType(), sum);
    }
}
