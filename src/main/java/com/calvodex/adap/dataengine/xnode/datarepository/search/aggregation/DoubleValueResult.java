/*
 * Holds one or more double values from an aggregation and writes them into JSON as plain decimal
 * strings. A stats result with exactly four values is read as min, max, sum and avg, in that
 * order. Any other result writes only the first value under its type's label, so at least one
 * value is required.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleValueResult extends AggregationResult {

    private double[] values;
    public DoubleValueResult(long id, AggregationType aggregationType, double...values) {
        super(id, aggregationType);
        this.values = values;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jAggrResult = new JSONObject();
        if ( aggregationType() == AggregationType.STATS_AGGREGATION && values.length == 4) {
            // toPlainString avoids exponent form, so 1.0E7 is written as "10000000".
            // BigDecimal.valueOf throws NumberFormatException for NaN or infinity.
            jAggrResult.put(AggregationType.MIN_AGGREGATION.toString(), BigDecimal.valueOf(values[0]).toPlainString());
            jAggrResult.put(AggregationType.MAX_AGGREGATION.toString(), BigDecimal.valueOf(values[1]).toPlainString());
            jAggrResult.put(AggregationType.SUM_AGGREGATION.toString(), BigDecimal.valueOf(values[2]).toPlainString());
            jAggrResult.put(AggregationType.AVG_AGGREGATION.toString(), BigDecimal.valueOf(values[3]).toPlainString());
        } else {
            jAggrResult.put(aggregationType().toString(), BigDecimal.valueOf(values[0]).toPlainString());
        }
        return jAggrResult;
    }
}
