/*
 * Supplies the composite-aggregation builder operations of CompositeAggregationHandler for this
 * transport-client package. Each of its methods ignores its arguments and returns null, so a
 * caller gets no terms source, date-histogram source or composite builder from it.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.CompositeAggregationHandler;

import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;

public class CompositeAggregationHandlerImpl implements CompositeAggregationHandler {
    @Override
    public Object getTermsValuesSourceBuilder(String term, SortOrder order) {
        return null;
    }

    @Override
    public Object getDateHistogramValuesSourceBuilder(String term, SortOrder order, DateHistogramInterval interval, TimeZone timeZone) {
        return null;
    }

    @Override
    public Object getCompositeAggregationBuilder(String any, Object allSources, int maxBuckets, Map<String, Object> lastAfterKey){
        return null;
    }

}
