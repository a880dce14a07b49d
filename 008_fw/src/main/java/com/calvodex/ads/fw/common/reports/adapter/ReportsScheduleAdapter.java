/*
 * Declares hooks keyed by schedule ID that save and read group element and report mappings, and
 * read extra criteria and time range filters. Two hooks take no schedule ID: one post-processes an
 * export response and one supplies group element data.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ReportsScheduleAdapter {

    public void saveGroupElementsMapping(Long scheduleId, JSONObject configDetails) throws JSONException, DataAccessException;

    public void saveReportsMapping(Long scheduleId, JSONObject configDetails, Long selGroupId) throws JSONException, DataAccessException;

    public JSONObject getGroupElementsMapping(Long scheduleId) throws DataAccessException, JSONException;

    public JSONObject getScheduleAdditionalCriteria(Long scheduleId) throws DataAccessException, JSONException;

    public void postProcessExport(JSONObject response) throws Exception;

    public JSONObject getTimeRangeFilters(Long scheduleId) throws Exception;

    public JSONObject getGroupElementData() throws Exception;
}
