/*
 * Declares factories for composite aggregation value sources, for the composite aggregation itself
 * and for a date histogram aggregation. Three methods return Object, so callers cast to whatever
 * builder type the implementation supplies; only the date histogram builder is typed.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;

public interface CompositeAggregationHandler {
	
	Object getTermsValuesSourceBuilder(String name, SortOrder order);
	
	Object getDateHistogramValuesSourceBuilder(String name, SortOrder order, DateHistogramInterval interval, TimeZone timeZone);
	
	/**
	 * after holds the composite key values that paging resumes from.
	 */
	Object getCompositeAggregationBuilder(String name, Object valueSource, int size, Map<String, Object> after);
	
	DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String name, String timeField, String timeZone, Integer minDocCount, boolean extendTimeStamp, Long startTimeStamp, Long endTimeStamp, String dateHistogramInterval);

}
