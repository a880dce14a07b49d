/*
 * Declares what a scheduler backend must provide. It covers adding periodic, calendar-based and
 * one-time schedules from JSON data plus string arguments, each returning a JSON result, and
 * bulk-adding and updating one-time jobs. It also covers updating schedules by ID and deleting,
 * enabling or disabling schedules given a JSON array of IDs.
 */
package com.calvodex.ads.fw.common.scheduler;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SchedulerAdapter{
	public JSONObject addPeriodicRepetitiveSchedule(JSONObject data,HashMap<String, String> args) throws Exception;
	public JSONObject addCalenderRepetitiveSchedule(JSONObject data,HashMap<String, String> args) throws Exception;
	public JSONObject addOneTimeSchedule(JSONObject data,HashMap<String, String> args) throws Exception;
	/**
	 * Same as the two-argument form, except the caller decides whether a duplicate check is
	 * applied.
	 */
	public JSONObject addOneTimeSchedule(JSONObject data,HashMap<String, String> args,boolean checkDuplicate) throws Exception;
	public JSONObject forceAddOneTimeSchedule(JSONObject data,HashMap<String, String> args) throws Exception;
	
	public void bulkAddOneTimeJobs(List<JSONObject> jobJSONs, String mgmtNodes) throws Exception;
	public void updateOneTimeJob(Long jobId, JSONObject scheduleJSON) throws Exception;
	/**
	 * Receives a persistence Row for the schedule, together with the same string arguments that
	 * the add methods take.
	 */
	public void preProcessJob(Row schedule,HashMap<String, String> args) throws Exception;

	public void updatePeriodicRepetitiveSchedule(Long scheduleID,JSONObject data) throws Exception;
	/** To handle bulk updation **/
	public void updatePeriodicRepetitiveSchedule(Long[] scheduleID,JSONObject data) throws Exception;
	public void updateCalenderRepetitiveSchedule(Long scheduleID,JSONObject data) throws Exception;
	public void deleteSchedule(JSONArray scheduleIDs) throws Exception;
	/**Enables if true, Disables if false**/
	public void enableOrDisableSchedule(JSONArray scheduleIDs,Boolean enableOrDisable) throws Exception;
}
