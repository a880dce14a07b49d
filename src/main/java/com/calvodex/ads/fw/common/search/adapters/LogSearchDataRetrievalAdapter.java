/*
 * Declares how search data is fetched: client data and export data each come back as a JSONObject
 * for a SearchRequest, and log data is looked up by a search field into nested string maps.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.calvodex.ads.fw.common.search.SearchRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface LogSearchDataRetrievalAdapter {
    JSONObject getClientData(SearchRequest searchRequest) throws Exception;
    JSONObject getExportData(SearchRequest searchRequest) throws Exception;
    Map<String, Map<String,String>> getLogDataFromUUID(String searchField, List<String> fields, boolean fromExport) throws Exception;
}
