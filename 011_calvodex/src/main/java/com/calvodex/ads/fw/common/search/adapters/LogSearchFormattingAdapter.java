/*
 * Declares two formatting hooks for search output. The first gets one JSON record with the
 * request, a raw field-name map, the response JSON and a boxed export flag. The second gets the
 * request and the whole result list.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface LogSearchFormattingAdapter {
    void modifyLogField(JSONObject record, SearchRequest searchRequest, Map fieldNameVsDisplayname, JSONObject responseJson, Boolean isExport) throws Exception;
    void postProcessResponseResult(SearchRequest searchRequest, List<Object> resultObject);
}
