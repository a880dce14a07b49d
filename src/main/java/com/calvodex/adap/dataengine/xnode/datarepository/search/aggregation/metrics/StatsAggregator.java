/*
 * Gathers minimum, maximum, sum and count of a numeric field across the collected documents. For
 * each segment, getLeafCollector reads the field as doubles and returns a collector that updates
 * all four running figures kept on this object, so the totals span every segment. When
 * businessHourType is 1 or 2, a second field is tested through isValidTime first and failing
 * documents are skipped. buildAggregation reports min, max, sum and the average sum / count.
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

public class StatsAggregator extends Aggregator  {
    private ValuesSource.Numeric valuesSource;
    private double min;
    private double max;
    private double sum;
    private long count;

    public StatsAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        // Starts at the largest double so that the first value found replaces it.
        this.min = Double.MAX_VALUE;
        // Starts at the lowest finite double, so any value, negative included, replaces it; -3 and -1
        // give -1.
        this.max = -Double.MAX_VALUE;
        this.sum = 0;
        this.count = 0;
    }

    @Override
    public LeafCollector getLeafCollector(final LeafReaderContext ctx) throws IOException {

        final FieldDocValues values = valuesSource.doubleValues(ctx);

        // Types 1 and 2 enable the time filter; null or other values use the unfiltered collector.
        if(this.businessHourType != null && ( (this.businessHourType == 1) || (this.businessHourType == 2) ) ) {
            // Fetched once per segment so that each document check reuses the same values.
            final SortedNumericDocValues filterValues = DocValues.getSortedNumeric(ctx.reader(), this.filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if(isValidTime(filterValues,doc))
                    {
                        Double v = (Double) values.get(doc);
                        // A document without a value changes none of the four figures, so count
                        // matches the number of values summed.
                        if (v != null) {
                            min = Math.min(v, min);
                            max = Math.max(v, max);
                            sum += v;
                            ++count;
                        }

                    }
                }
            };
        }
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                Double v = (Double) values.get(doc);
                if (v != null) {
                    min = Math.min(v, min);
                    max = Math.max(v, max);
                    sum += v;
                    ++count;
                }
            }
        };
    }

    public boolean needsScores() {
        return false;
    }
    @Override
    public AggregationResult buildAggregation() {

        if(valuesSource == null)
            return new DoubleValueResult(id(),aggregationType(),Double.MAX_VALUE, Double.MIN_VALUE,0.0, 0.0);

        // Values 4, 1 and 7 give min 1, max 7, sum 12 and average 4.0; with no values, the average
        // is 0.0 / 0, which is NaN.
        return new DoubleValueResult(id(),aggregationType(),min,max,sum,(sum/count));
    }


}
