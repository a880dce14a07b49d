/*
 * Declares factories for composite aggregation parts: terms and date-histogram value sources, and
 * the composite builder that pages through them by page size and an after key. Three of them
 * return Object, so callers cast to the concrete builder.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;

public interface CompositeAggregationHandler {


    Object getTermsValuesSourceBuilder(String terms, SortOrder order);

    Object getDateHistogramValuesSourceBuilder(String date, SortOrder order, DateHistogramInterval interval, TimeZone timeZone);

    Object getCompositeAggregationBuilder(String compAggName, Object aggregationSources, int pageSize, Map<String, Object> after);

    /**
     * Takes the time zone as text, unlike the TimeZone of the value-source factory, and uses boxed
     * bounds and minimum count.
     */
    DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String name, String timeField, String timeZone, Integer minDocCount, boolean extendTimeStamp, Long startTimeStamp, Long endTimeStamp, String dateHistogramInterval);

}
