/*
 * Declares hooks for report views: changing the managed views list and the view-field responses,
 * and running steps before adding and after updating a view. Both default methods do nothing, so
 * overriding them is optional.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ReportsViewsAdapter {
	
	JSONArray manageReportsViewsPostProcess(JSONArray viewsArray) throws Exception;

	JSONObject modifyViewFieldsRowsResponse(JSONObject reqJSON, JSONObject fieldsJSON, JSONArray fieldsArray) throws Exception;

	void updateViewPostProcess(JSONObject reqJSON) throws Exception;

	/**
	 * By default, no view type changes the views DataObject or the request.
	 */
	default void modifyReportsViewsDOBasedOnViewType(String viewType,DataObject reportsViewsDO, JSONObject reqJSON) throws Exception {
	}

	void addReportsViewPreProcess(JSONObject reqJSON) throws Exception;

    default void modifyReportViewsTableModelStructure(JSONObject fieldsJSON, ResponseBuilder respBuilder) throws Exception {
    }

}
