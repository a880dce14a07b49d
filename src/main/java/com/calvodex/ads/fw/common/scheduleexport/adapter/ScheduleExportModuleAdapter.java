/*
 * Declares the operations a module supplies for scheduled exports. These cover creating and
 * updating schedules from a JSON description; enabling, disabling and deleting them by ID arrays;
 * a hook after an export runs; and listing, downloading and removing the exported files. Schedules
 * and history entries are addressed by long IDs.
 */
package com.calvodex.ads.fw.common.scheduleexport.adapter;

import com.adventnet.persistence.DataObject;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ScheduleExportModuleAdapter {
	public long createSchedule(JSONObject scheduleDetails) throws Exception;

	public void enableOrDisableSchedules(JSONArray scheduleIDs, boolean isActive) throws Exception;

	public void deleteSchedules(JSONArray scheduleIDs) throws Exception;

	public long updateSchedule(JSONObject scheduleDetails) throws Exception;

	public long getIdToReadAndWriteFile() throws Exception;

	public void scheduleExportPostAction(long scheduleID, String fileType, DataObject dobj, JSONObject scheduleDetailsJSON) throws Exception;

	public void deleteUserCreatedSchedules(JSONArray usersToBeDeleted) throws Exception;

	public JSONObject getExportedFiles(long scheduleID, long userID, DataObject dobj) throws Exception;

	public JSONObject getScheduleDetails(long historyID) throws Exception;

	public void downloadExport(JSONObject downloadParams) throws Exception;

	public void removeScheduleHistoryFiles(JSONArray historyRemovalParamsArray, boolean isBulkRequest) throws Exception;
}
