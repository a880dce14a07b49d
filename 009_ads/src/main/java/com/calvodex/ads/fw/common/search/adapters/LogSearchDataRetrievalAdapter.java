/*
 * Declares how results for one SearchRequest are fetched, with separate JSON results for on-screen
 * display and for export.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONObject;

public interface LogSearchDataRetrievalAdapter
{
	public JSONObject getClientData(SearchRequest searchRequest) throws Exception;
	public JSONObject getExportData(SearchRequest searchRequest) throws Exception;
}
