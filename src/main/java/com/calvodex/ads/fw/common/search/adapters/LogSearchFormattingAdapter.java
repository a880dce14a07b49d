package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface LogSearchFormattingAdapter
{
	public void modifyLogField(JSONObject logObject, SearchRequest searchRequest, Map otherValuesMap, JSONObject settingsObject) throws Exception;//modify the log object structure
	/**
	 * Unlike modifyLogField, this declares no checked exception, so implementations must handle
	 * their own failures. The list is changed in place.
	 */
	public void postProcessResponseResult(SearchRequest searchRequest, List<Object> responseResult); //modify the logObjects after constructing the objects  
}
