/*
 * Runs the aggregation step of a search. execute takes the aggregator held in the search context's
 * aggregations, builds its result and stores it on the query result. With no aggregator, the query
 * result's aggregations are set to null, so that field is cleared rather than left as it was.
 * preProcess and postProcess do nothing.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregationPhase {
    private final static Logger LOGGER = LogManager.getLogger("ActionTrace");
    public AggregationPhase() {
    }
    public void preProcess() {
    }
    public void execute(SearchContext searchContext) throws IOException {
        LOGGER.info("Executing aggregation phase...");
        if (searchContext.aggregations().aggregator() == null) {
            searchContext.queryResult().aggregations(null);
            return;
        }
        Aggregator aggregator = searchContext.aggregations().aggregator();
        AggregationResult aggregations = aggregator.buildAggregation();
        searchContext.queryResult().aggregations(aggregations);

    }

    public void postProcess() {

    }
}
