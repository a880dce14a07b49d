/*
 * Bridges the scheduler adapter interface to on-premise schedule objects. Add calls turn a JSON
 * parameter object into a periodic or calendar schedule from SchedulerUtil, apply whichever
 * optional keys are present, call createSchedule, and return a JSON summary of the built schedule.
 * Update calls load Schedule rows joined with their Periodic or Calendar rows through the
 * persistence layer, rewrite the timing columns from the "TIME" object, and pass the DataObject to
 * the scheduler's updateSchedule. One-time adds and the bulk periodic and one-time adds all reuse
 * the periodic builder.
 */
package com.calvodex.ads.fw.onpremise.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.PeriodicScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremSchedulerImpl implements SchedulerAdapter{
	/**
	 * Writes TIME.MINUTES into TIME.EVERY_MINUTES before SchedulerUtil reads params, so the
	 * caller's params object is changed. Optional keys hold live Java objects (Date, UnitofTime,
	 * DataObject) that are cast directly, so params must be built in-process rather than parsed
	 * from JSON text. A value of another type throws ClassCastException.
	 */
	private JSONObject getPeriodicRepetition(JSONObject params, HashMap<String, String> defaultInputs)  throws Exception{
		JSONObject object = new JSONObject();
		JSONObject timeObj = params.getJSONObject("TIME");
		// opt yields null when MINUTES is absent, and org.json's put with a null value removes the
		// key, so EVERY_MINUTES is then left unset.
		timeObj.put("EVERY_MINUTES", timeObj.opt("MINUTES"));
		// getInt throws JSONException when FREQUENCY is missing or not numeric, before any
		// schedule object exists.
		int freq = params.getInt("FREQUENCY");
		PeriodicScheduleImpl periodicScheduleImpl = SchedulerUtil.getPeriodicSchedule(freq, params);
				
		if(params.has("END_DATE")) {
			Date endDate = (Date) params.get("END_DATE");
			periodicScheduleImpl.setEndDate(endDate);
		}
		if(params.has("START_DATE")){
			Date startDate = (Date) params.get("START_DATE");
			periodicScheduleImpl.setStartDate(startDate);
		}
		
		if(params.has("TIME_PERIOD")){
			long timePeriod = params.getLong("TIME_PERIOD");
			periodicScheduleImpl.setTimePeriod(timePeriod);
		}
		
		if(params.has("EXECUTE_IMMEDIATELY")){
			Boolean executeImmediately = params.getBoolean("EXECUTE_IMMEDIATELY");
			periodicScheduleImpl.setExecuteImediately(executeImmediately);
		}
		
		if(params.has("INITIAL_SCHEDULE_TIME")) {
			Date scheduleTime = (Date) params.get("INITIAL_SCHEDULE_TIME");
			periodicScheduleImpl.setInitialScheduleTime(scheduleTime);
		}
		
		if(params.has("SKIP_MISSED_SCHEDULE")){
			Boolean skipMissedSchedule = params.getBoolean("SKIP_MISSED_SCHEDULE");
			periodicScheduleImpl.setSkipMissedSchedule(skipMissedSchedule);
		}
		
		if(params.has("UNITS_OF_TIME")){
			BaseScheduleImpl.UnitofTime unitsOfTime = (BaseScheduleImpl.UnitofTime) params.get("UNITS_OF_TIME");
			periodicScheduleImpl.setUnitsOfTime(unitsOfTime);
		}
		if(params.has("DEPENDENT_DO")) {
			DataObject dependentDO = (DataObject) params.get("DEPENDENT_DO");
			periodicScheduleImpl.addDependentDO(dependentDO);
		}
		// Every setter above runs before createSchedule, while the default task input is set only
		// after it.
		periodicScheduleImpl.createSchedule();
		if(defaultInputs != null) {
			periodicScheduleImpl.setDefaultTaskInput(defaultInputs);
		}
		// A getter that returns null makes put drop that key, so for example EndDate is missing
		// from the result when no end date was set. JobCreated is true whenever createSchedule
		// returned without throwing.
		object.put("ConfigRow", periodicScheduleImpl.getConfigRow());
		object.put("EndDate", periodicScheduleImpl.getEndDate());
		object.put("StartDate", periodicScheduleImpl.getStartDate());
		object.put("TimePeriod", periodicScheduleImpl.getTimePeriod());
		object.put("ScheduledDataObject", periodicScheduleImpl.getDataObject());
		object.put("InitialScheduleTime", periodicScheduleImpl.getInitialScheduleTime());
		object.put("ScheduleExecutor", periodicScheduleImpl.getScheduleExecutor());
		object.put("ScheduleId", periodicScheduleImpl.getScheduleId());
		object.put("UnitsOfTime", periodicScheduleImpl.getUnitsOfTime());
		object.put("JobCreated", true);
		
		return object;
	}
	
	@Override
	public JSONObject addPeriodicRepetitiveSchedule(JSONObject params, HashMap<String, String> defaultInputs) throws Exception{
		return getPeriodicRepetition(params, defaultInputs);
	}
	
	@Override
	public JSONObject addOneTimeSchedule(JSONObject params,	HashMap<String, String> defaultInputs) throws Exception{
		// A one-time schedule is built exactly like a periodic one. The caller's keys decide how
		// it repeats.
		return getPeriodicRepetition(params, defaultInputs);
	}
	
	@Override
	public JSONObject forceAddOneTimeSchedule(JSONObject params, HashMap<String, String> defaultInputs) throws Exception{
		return getPeriodicRepetition(params, defaultInputs);
	}
	
	@Override
	public JSONObject addOneTimeSchedule(JSONObject params, HashMap<String, String> defaultInputs, boolean forceAdd) throws Exception{
		// forceAdd is not read, so the result matches the two-argument form.
		return getPeriodicRepetition(params, defaultInputs);
	}
	
	@Override
	public JSONObject addCalenderRepetitiveSchedule(JSONObject params, HashMap<String, String> defaultInputs)
			throws Exception {
		// Unlike the periodic path, default task input is set before createSchedule. START_DATE,
		// END_DATE and TIME_PERIOD are not read here, and the result has no EndDate, StartDate or
		// TimePeriod keys.
		JSONObject object = new JSONObject();
		int freq = params.getInt("FREQUENCY");
		CalendarScheduleImpl calendarScheduleImpl = SchedulerUtil.getCalendarSchedule(freq, params);
		
		if(defaultInputs != null) {
			calendarScheduleImpl.setDefaultTaskInput(defaultInputs);	
		}
		
		if(params.has("EXECUTE_IMMEDIATELY")){
			Boolean executeImmediately = params.getBoolean("EXECUTE_IMMEDIATELY");
			calendarScheduleImpl.setExecuteImediately(executeImmediately);
		}
		
		if(params.has("INITIAL_SCHEDULE_TIME")) {
			Date scheduleTime = (Date) params.get("INITIAL_SCHEDULE_TIME");
			calendarScheduleImpl.setInitialScheduleTime(scheduleTime);
		}
		
		if(params.has("SKIP_MISSED_SCHEDULE")){
			Boolean skipMissedSchedule = params.getBoolean("SKIP_MISSED_SCHEDULE");
			calendarScheduleImpl.setSkipMissedSchedule(skipMissedSchedule);
		}
		
		if(params.has("UNITS_OF_TIME")){
			BaseScheduleImpl.UnitofTime unitsOfTime = (BaseScheduleImpl.UnitofTime) params.get("UNITS_OF_TIME");
			calendarScheduleImpl.setUnitsOfTime(unitsOfTime);
		}
		
		if(params.has("DEPENDENT_DO")) {
			DataObject dependentDO = (DataObject) params.get("DEPENDENT_DO");
			calendarScheduleImpl.addDependentDO(dependentDO);
		}
		
		calendarScheduleImpl.createSchedule();
		object.put("ConfigRow", calendarScheduleImpl.getConfigRow());
		object.put("ScheduledDataObject", calendarScheduleImpl.getDataObject());
		object.put("InitialScheduleTime", calendarScheduleImpl.getInitialScheduleTime());
		object.put("ScheduleExecutor", calendarScheduleImpl.getScheduleExecutor());
		object.put("ScheduleId", calendarScheduleImpl.getScheduleId());
		object.put("UnitsOfTime", calendarScheduleImpl.getUnitsOfTime());
		object.put("JobCreated", true);
		return object;
		
	}

	@Override
	public void deleteSchedule(JSONArray arr) {
		// All work, including how errors are handled, is delegated to SchedulerUtil.
		SchedulerUtil.deleteSchedule(arr);
		
	}

	@Override
	public JSONArray enableOrDisableSchedule(JSONArray arr, Boolean enable) throws Exception {
		SchedulerUtil.enableDisableSchedule(arr, enable);
		
		// Returns null whatever the outcome of the enable or disable call.
		return null;
	}

	@Override
	public void preProcessJob(Row taskEngineRow, HashMap<String, String> defaultInputs) throws Exception {
		
	}

	@Override
	public void postProcessJob(Long jobId, HashMap<String, String> defaultInputs) {
		
	}

	@Override
	public void bulkAddOneTimeJobs(List<JSONObject> params, String bucketName) throws Exception {
		
		
	}

	@Override
	public JSONArray bulkAddOneTimeJobs(List<JSONObject> params, List<HashMap<String, String>> defaultsInputs, String bucketName) throws Exception {
		// Entries of params and defaultsInputs are paired by index, so defaultsInputs must be at
		// least as long as params or get throws IndexOutOfBoundsException. A null entry is allowed
		// because the builder skips null defaults. Processing stops at the first exception, and
		// schedules already created by then stay in place. bucketName is not read.
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < params.size(); i++) {
			JSONObject out = getPeriodicRepetition(params.get(i),defaultsInputs.get(i));
			jsonArray.put(out);
		}
		return jsonArray;
	}
	
	@Override
	public void updatePeriodicRepetitiveSchedule(Long jobId, JSONObject params) throws Exception{
		// Builds a criterion on Schedule.SCHEDULE_ID for the one id and reuses the shared private
		// update.
		updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), jobId, 0), params);
		
	}
	
	@Override
	public void updatePeriodicRepetitiveSchedule(Long jobIds[], JSONObject params) throws Exception{
		// Same as the single-id form, but the criterion takes the whole id array.
		updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), jobIds, 8), params);
		
	}
	
	@Override
	public void updateCalenderRepetitiveSchedule(Long jobId, JSONObject params) throws Exception{
		// Loads the Schedule row joined with its Calendar row for jobId. getRow returns one
		// Calendar row, and if none matched, row is null and the first set throws.
		Persistence persistence = DBHandler.getPersistenceObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addSelectColumn(new Column("Schedule", "*"));
		Join join1 = new Join("Schedule", "Calendar", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2);
		query.addJoin(join1);
		query.addSelectColumn(new Column("Calendar", "*"));
		query.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_ID"), jobId, 0));
		DataObject dataObject = persistence.get(query);
		Row row = dataObject.getRow("Calendar");
		JSONObject timeObj = params.getJSONObject("TIME");
		int minutes = timeObj.optInt("MINUTES");
		int hour = timeObj.optInt("HOUR");
		int freq = params.getInt("FREQUENCY");
		// Both day fields are reset to -1 first, so a value from an earlier weekly or monthly
		// setting does not stay behind; the branch below sets only the field its frequency uses.
		row.set("DATE_OF_MONTH", -1);
		row.set("DAY_OF_WEEK", -1);
		if(SchedulerUtil.Frequency.getFrequency(freq) == SchedulerUtil.Frequency.DAILY){
			row.set("REPEAT_FREQUENCY", CalendarScheduleImpl.RepeatFrequency.DAILY);
		} else if(SchedulerUtil.Frequency.getFrequency(freq) == SchedulerUtil.Frequency.WEEKLY){
			row.set("REPEAT_FREQUENCY", CalendarScheduleImpl.RepeatFrequency.WEEKLY);
			row.set("DAY_OF_WEEK", timeObj.getInt("DAY_OF_WEEK"));
		} else{
			row.set("REPEAT_FREQUENCY", CalendarScheduleImpl.RepeatFrequency.MONTHLY);
			row.set("DATE_OF_MONTH", timeObj.getInt("DATE_OF_MONTH"));
		}
		// seconds since midnight
		long timeofDay = (hour * 3600L) + (minutes * 60L);
		// HOUR 9 and MINUTES 30 give 9*3600 + 30*60 = 34200. A missing HOUR or MINUTES counts as 0
		// through optInt.
		row.set("TIME_OF_DAY", timeofDay);
		dataObject.updateRow(row);
		// Changes reach the live scheduler only through this call. updateRow alone only marks the
		// row in the DataObject.
		SchedulerUtil.getScheduler().updateSchedule(dataObject);
		
	}
	
	/**
	 * The criterion may match several schedules; all their Schedule and Periodic rows are fetched
	 * in one query and updated together.
	 */
	private void updatePeriodicRepetitiveSchedule(Criteria criteria, JSONObject params) throws Exception{
		Persistence persistence = DBHandler.getPersistenceObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addSelectColumn(new Column("Schedule", "*"));
		Join join1 = new Join("Schedule", "Periodic", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2);
		query.addJoin(join1);
		query.addSelectColumn(new Column("Periodic", "*"));
		query.setCriteria(criteria);
		DataObject dataObject = persistence.get(query);
		// Every Periodic row of the fetched DataObject is modified, one per matched schedule id.
		JSONObject timeObj = params.getJSONObject("TIME");
		// Missing MINUTES or HOUR default to 0, so an empty TIME object gives a period of 0 hours.
		long minutes = timeObj.optLong("MINUTES");
		long hour = timeObj.optLong("HOUR");
		Iterator rows = dataObject.getRows("Periodic");
		while(rows.hasNext()){
			Row row = (Row) rows.next();
			// whole hours are stored in hours, anything else as total minutes
			if(minutes == 0){
				row.set("TIME_PERIOD", hour);
				row.set("UNIT_OF_TIME", "Hours");
			}
			else{
				// HOUR 1 and MINUTES 30 give 90 with unit Minutes, while HOUR 2 and MINUTES 0 take
				// the branch above and store 2 with unit Hours.
				long timePeriodInMinutes = (hour * 60) + minutes;
				row.set("TIME_PERIOD", timePeriodInMinutes);
				row.set("UNIT_OF_TIME", "Minutes");
			}
			dataObject.updateRow(row);
		}
		// One updateSchedule call covers every modified row. If the criterion matched nothing, the
		// DataObject is passed on with no Periodic rows changed.
		SchedulerUtil.getScheduler().updateSchedule(dataObject);
	}
	
	@Override
	public void updateOneTimeJob(Long jobId, JSONObject params) throws Exception{
		// A one-time job is updated through the periodic path, so its Periodic row gets a new
		// TIME_PERIOD and UNIT_OF_TIME.
		updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), jobId, 8), params);
	}

	@Override
	public Long getNextScheduleTime(Long taskId) throws Exception {
		// Always returns null; no schedule lookup is made.
		return null;
	}

	@Override
	public JSONArray bulkAddPeriodicRepetitiveSchedule(List<JSONObject> params, List<HashMap<String, String>> defaultsInputs, String userBucketName)
			throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < params.size(); i++) {
			JSONObject out = getPeriodicRepetition(params.get(i),defaultsInputs.get(i));
			jsonArray.put(out);
			
		}return jsonArray;
	}

	@Override
	public JSONArray bulkAddCalendarRepetitiveSchedule(List<JSONObject> params, List<HashMap<String, String>> defaultsInputs, String userBucketName)
			throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < params.size(); i++) {
			JSONObject out = addCalenderRepetitiveSchedule(params.get(i),defaultsInputs.get(i));
			jsonArray.put(out);
		}
		return jsonArray;
	}

	@Override
	public Boolean isPreviousPeriodic(Long scheduleId) throws Exception {
		// Always returns false for any scheduleId.
		return false;
	}
}
