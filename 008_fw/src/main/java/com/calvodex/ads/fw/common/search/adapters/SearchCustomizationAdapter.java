/*
 * Declares the search settings and hooks an implementation supplies: export size, rows per page,
 * the top-N range, formatting of result rows into a response, view-field and log-type visibility
 * checks, and post-processing of predefined fields.
 */
package com.calvodex.ads.fw.common.search.adapters;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SearchCustomizationAdapter {
	public long getNumOFEntriesToBeExported() throws Exception;
	
	public String getRowsPerPage() throws Exception;
	
	public Long getTopNRowsRange() throws Exception;
	
	public void formatSearchResponse(JSONArray rows, JSONObject response) throws Exception;
	
	public boolean isViewField(String value) throws Exception;
	
	public boolean showLogtype(String logtype) throws Exception;
	
	public void postProcessPredefinedFields(JSONArray logtypes, JSONObject request, JSONObject response) throws Exception;
}
