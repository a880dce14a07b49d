/*
 * Averages a numeric field over the documents a search collects. For each segment,
 * getLeafCollector reads the field as doubles and returns a collector that adds each document's
 * value to a running sum and count kept on this object, so the totals span all segments. When
 * businessHourType is 1 or 2, the collector first tests a second field through isValidTime and
 * skips documents that fail. buildAggregation divides the sum by the count after collection.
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

/**
 * An aggregator that computes the average of a set of sampled values.
 */
public class AvgAggregator extends Aggregator  {
    private ValuesSource.Numeric valuesSource;
    /**
     * Shared by the collectors of every segment, so sum and count keep growing across leaves until
     * buildAggregation reads them.
     */
    private double sum;
    private long count;

    public AvgAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.sum = 0;
        this.count = 0;
    }

    @Override
    public LeafCollector getLeafCollector(final LeafReaderContext ctx) throws IOException {

        final FieldDocValues values = valuesSource.doubleValues(ctx);

        // Only types 1 and 2 enable the time filter; null or any other value falls through to the
        // unfiltered collector.
        if(this.businessHourType != null && ( (this.businessHourType == 1) || (this.businessHourType == 2) ) ) {
            // The filter field's values are fetched once per segment and reused for each document
            // in it.
            final SortedNumericDocValues filterValues = DocValues.getSortedNumeric(ctx.reader(), this.filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if(isValidTime(filterValues,doc))
                    {
                        // Documents without a value are skipped and do not raise count, so they do
                        // not pull the average toward zero.
                        Double v = (Double) values.get(doc);
                        if (v != null) {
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

        // Without a values source, the result is reported as 0.0.
        if(valuesSource == null)
            return new DoubleValueResult(id(),aggregationType(),0.0);

        // Values 2, 4 and 9 give 15 / 3 = 5.0; if no document had a value, 0.0 / 0 yields NaN.
        return new DoubleValueResult(id(),aggregationType(),(sum/count));
    }


}
