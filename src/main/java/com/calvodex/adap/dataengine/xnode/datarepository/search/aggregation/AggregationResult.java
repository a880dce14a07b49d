/*
 * Base type for the output of an aggregation: it keeps the search id and the aggregation kind, and
 * each subclass renders its values through toJSON, as DoubleValueResult does, keyed by the kind's
 * label.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AggregationResult {

    private long id;
    private AggregationType aggregationType;

    public AggregationResult(long id, AggregationType aggregationType) {
        this.id = id;
        this.aggregationType = aggregationType;
    }

    public long id() {
        return id;
    }

    public AggregationType aggregationType() {
        return aggregationType;
    }


    public abstract JSONObject toJSON() throws JSONException;
}
