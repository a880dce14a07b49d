/*
 * Declares the scheduling operations an implementation supplies: adding one-time, periodic and
 * calendar-based jobs singly or in bulk, updating, enabling, disabling and deleting them, and
 * hooks run before and after a job. Job details travel as JSONObject, and job parameters are
 * passed alongside as a String-to-String HashMap.
 */
package com.calvodex.ads.fw.common.scheduler;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SchedulerAdapter
{
	public JSONObject addPeriodicRepetitiveSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap) throws Exception;

	public JSONObject addCalenderRepetitiveSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap) throws Exception;

	public JSONObject addOneTimeSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap) throws Exception;

	/**
	 * Overload of addOneTimeSchedule that also takes a skipDuplicate flag.
	 */
	public JSONObject addOneTimeSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap, boolean skipDuplicate) throws Exception;

	public JSONObject forceAddOneTimeSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap) throws Exception;

	public void updatePeriodicRepetitiveSchedule(Long jobID, JSONObject updateMap) throws Exception;

	public void updatePeriodicRepetitiveSchedule(Long[] jobID, JSONObject updateMap) throws Exception;

	public void updateCalenderRepetitiveSchedule(Long jobID, JSONObject updateMap) throws Exception;

	public void deleteSchedule(JSONArray scheduleArray) throws Exception;

	public JSONArray enableOrDisableSchedule(JSONArray schedulesArray, Boolean isActive) throws Exception;

	public void preProcessJob(Row row, HashMap<String, String> parameterMap) throws Exception;

	/**
	 * Two bulk forms exist: this one takes no parameter maps and returns nothing, while the next
	 * also takes a list of parameter maps and returns a JSONArray.
	 */
	public void bulkAddOneTimeJobs(List<JSONObject> scheduleList, String fileName) throws Exception;

	public JSONArray bulkAddOneTimeJobs(List<JSONObject> scheduleList, List<HashMap<String, String>> parameterList, String fileName) throws Exception;

	public void updateOneTimeJob(Long jobID, JSONObject updateMap) throws Exception;

	public JSONArray bulkAddPeriodicRepetitiveSchedule(List<JSONObject> scheduleList, List<HashMap<String, String>> parameterList, String fileName) throws Exception;

	public JSONArray bulkAddCalendarRepetitiveSchedule(List<JSONObject> scheduleList, List<HashMap<String, String>> parameterList, String fileName) throws Exception;

	public Long getNextScheduleTime(Long jobID) throws Exception;

	/**
	 * Declares no checked exceptions, so implementations must handle checked failures inside it
	 * rather than throw them.
	 */
	public void postProcessJob(Long jobID, HashMap<String, String> returnStatus);

	public Boolean isPreviousPeriodic(Long scheduleID) throws Exception;
}
