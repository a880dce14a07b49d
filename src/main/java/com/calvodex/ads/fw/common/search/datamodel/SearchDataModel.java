/*
 * Contract for search result shaping: one method produces client-facing JSON, and the other
 * produces JSON for export.
 */
package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONObject;

public interface SearchDataModel {

    public JSONObject getClientData(SearchRequest request) throws Exception;

    public JSONObject getExportData(SearchRequest request) throws Exception;

}
