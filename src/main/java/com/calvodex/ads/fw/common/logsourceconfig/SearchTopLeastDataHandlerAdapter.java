package com.calvodex.ads.fw.common.logsourceconfig;

import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;

import java.util.Map;

import org.json.JSONObject;

/**
 * The product's part in the "top / least values" view of a search field
 * (SEARCH_TOP_LEAST_DATA_HANDLER_IMPL implementation): it sets the aggregation on the field (at
 * most the given number of buckets), maps the field to the object fields a click filters on, and
 * gives the click action of one bucket.
 */
public interface SearchTopLeastDataHandlerAdapter {

    void setAggregation(QueryExecutor queryExecutor, long aggregationLimit, String viewField) throws Exception;

    Map<String, String> getObjFieldMap(String viewField) throws Exception;

    String getOnClickValue(JSONObject bucket, String viewField, Map<String, String> objFieldMap) throws Exception;
}
