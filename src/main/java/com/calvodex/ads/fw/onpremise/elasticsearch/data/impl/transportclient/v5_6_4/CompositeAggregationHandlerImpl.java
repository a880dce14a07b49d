/*
 * Composite aggregation handler for the 5.6.4 transport client. Each of its four methods ignores
 * its arguments and returns null, so callers get no builder back and must handle the null result
 * themselves.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.CompositeAggregationHandler;

import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;

public class CompositeAggregationHandlerImpl implements CompositeAggregationHandler {
    @Override
    public Object getTermsValuesSourceBuilder(String name, SortOrder sortOrder) {
        return null;
    }

    @Override
    public Object getDateHistogramValuesSourceBuilder(String field, SortOrder order, DateHistogramInterval interval, TimeZone timeZone)
    {
        return null;
    }

    @Override
    public Object getCompositeAggregationBuilder(String name, Object sources, int size, Map<String, Object> afterKeys) {
        return null;
    }

    @Override
    public DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String aggregationName, String fieldName, String interval, Integer multiple, boolean keyedResponse, Long extendedBoundMin, Long extendedBoundMax, String offset) {
        return null;
    }
}
