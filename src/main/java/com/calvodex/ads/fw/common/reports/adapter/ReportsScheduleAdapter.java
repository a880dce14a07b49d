/*
 * Declares how schedule settings are stored and read: group-element and report mappings, extra
 * criteria, time-range filters, filter fields and single-PDF export. It also declares hooks that
 * run on the request and after export.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ReportsScheduleAdapter {

	void saveGroupElementsMapping(Long scheduleID, JSONObject reqJSON) throws JSONException, DataAccessException;
	void saveReportsMapping(Long scheduleID, JSONObject reqJSON, Long groupId, String key) throws JSONException, DataAccessException;
	/** Maps the reports without a filter key. */
	default void saveReportsMapping(Long scheduleID, JSONObject reqJSON, Long groupId) throws JSONException, DataAccessException {
		// Implementations of the four-argument form must accept a null key, because this overload
		// always passes one.
		saveReportsMapping(scheduleID, reqJSON, groupId, null);
	}
	JSONObject getGroupElementsMapping(Long scheduleID) throws DataAccessException, JSONException;
	JSONObject getScheduleAdditionalCriteria(Long scheduleID) throws DataAccessException, JSONException;
	void postProcessExport(JSONObject reqJSON) throws Exception;
	JSONObject getTimeRangeFilters(Long scheduleID) throws Exception;
	JSONObject getGroupElementData() throws Exception;
	Boolean isSinglePdfExport(Long scheduleID) throws Exception;
	JSONArray getScheduleFilterFields(long reportId) throws Exception;
	void modifyRequest(JSONObject reqJSON) throws Exception;
}
