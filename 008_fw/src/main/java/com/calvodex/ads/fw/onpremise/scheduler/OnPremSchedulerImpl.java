/*
 * Adapts the framework's scheduler interface to on-premise schedules. Add requests become
 * PeriodicScheduleImpl or CalendarScheduleImpl objects, which are filled from keys of a config
 * JSONObject, created, and then summarized in a response JSONObject. All one-time and periodic add
 * methods share getPeriodicRepetition, while calendar adds build their own object. Updates read
 * Schedule rows joined to Periodic or Calendar rows, rewrite the timing columns on the fetched
 * DataObject and pass it to SchedulerUtil's scheduler. Deletes and enable/disable pass the id
 * array straight to SchedulerUtil.
 */
package com.calvodex.ads.fw.onpremise.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class OnPremSchedulerImpl implements SchedulerAdapter {

	/**
	 * Builds and creates a periodic schedule from configDetails. FREQUENCY and TIME are required,
	 * since getInt and getJSONObject throw when they are missing. Every other key is optional and
	 * applied only when present. Date, UnitofTime and DataObject values are cast directly, so
	 * callers must store them as those objects and not as strings.
	 */
	private JSONObject getPeriodicRepetition(JSONObject configDetails, HashMap<String, String> defaultTaskInput) throws Exception
	{
		JSONObject response = new JSONObject();
		JSONObject timeConfig = configDetails.getJSONObject("TIME");
		// Copies TIME.MINUTES into TIME.EVERY_MINUTES on the caller's own TIME object before
		// SchedulerUtil reads the config. If MINUTES is absent, opt returns null and org.json put
		// then removes EVERY_MINUTES.
		timeConfig.put("EVERY_MINUTES",timeConfig.opt("MINUTES"));
		PeriodicScheduleImpl periodicScheduleImpl =  SchedulerUtil.getPeriodicSchedule(configDetails.getInt("FREQUENCY"),configDetails);
		if(defaultTaskInput!=null)
			periodicScheduleImpl.setDefaultTaskInput(defaultTaskInput);
		if(configDetails.has("END_DATE"))
			periodicScheduleImpl.setEndDate((Date) configDetails.get("END_DATE"));
		if(configDetails.has("START_DATE"))
			periodicScheduleImpl.setStartDate((Date) configDetails.get("START_DATE"));
		if(configDetails.has("TIME_PERIOD"))
			periodicScheduleImpl.setTimePeriod(configDetails.getLong("TIME_PERIOD"));
		if(configDetails.has("EXECUTE_IMMEDIATELY"))
			periodicScheduleImpl.setExecuteImediately(configDetails.getBoolean("EXECUTE_IMMEDIATELY"));
		if(configDetails.has("INITIAL_SCHEDULE_TIME"))
			periodicScheduleImpl.setInitialScheduleTime((Date) configDetails.get("INITIAL_SCHEDULE_TIME"));
		if(configDetails.has("SKIP_MISSED_SCHEDULE"))
			periodicScheduleImpl.setSkipMissedSchedule(configDetails.getBoolean("SKIP_MISSED_SCHEDULE"));
		if(configDetails.has("UNITS_OF_TIME"))
			periodicScheduleImpl.setUnitsOfTime((BaseScheduleImpl.UnitofTime) configDetails.get("UNITS_OF_TIME"));
		if(configDetails.has("DEPENDENT_DO"))
			periodicScheduleImpl.addDependentDO((DataObject)configDetails.get("DEPENDENT_DO"));
		// Must follow all the setters above; the response below is read from the object only after
		// this call.
		periodicScheduleImpl.createSchedule();
		// org.json put removes a key when given null, so getters that return null leave their key
		// out of the response. JobCreated is true whenever createSchedule returned without
		// throwing.
		response.put("ConfigRow",periodicScheduleImpl.getConfigRow());
		response.put("EndDate",periodicScheduleImpl.getEndDate());
		response.put("StartDate",periodicScheduleImpl.getStartDate());
		response.put("TimePeriod",periodicScheduleImpl.getTimePeriod());
		response.put("ScheduledDataObject",periodicScheduleImpl.getDataObject());
		response.put("InitialScheduleTime",periodicScheduleImpl.getInitialScheduleTime());
		response.put("ScheduleExecutor",periodicScheduleImpl.getScheduleExecutor());
		response.put("ScheduleId",periodicScheduleImpl.getScheduleId());
		response.put("UnitsOfTime",periodicScheduleImpl.getUnitsOfTime());
		response.put("JobCreated",true);

		return response;
	}

	@Override
	public JSONObject addPeriodicRepetitiveSchedule(JSONObject configDetails,HashMap<String,String> defaultTaskInput) throws Exception {
		return getPeriodicRepetition(configDetails,defaultTaskInput);
	}

	@Override
	public JSONObject forceAddOneTimeSchedule(JSONObject inputData,HashMap<String,String> defaultTaskInput) throws Exception {
		return getPeriodicRepetition(inputData,defaultTaskInput);
	}

	@Override
	public JSONObject addOneTimeSchedule(JSONObject inputData,HashMap<String,String> defaultTaskInput,boolean isForceAdd) throws Exception {
		return getPeriodicRepetition(inputData,defaultTaskInput);
	}

	@Override
	public JSONObject addCalenderRepetitiveSchedule(JSONObject configDetails,HashMap<String,String> defaultTaskInput) throws Exception
	{
		JSONObject response = new JSONObject();
		// Unlike the periodic path, START_DATE, END_DATE and TIME_PERIOD are not applied, and TIME
		// is not changed before SchedulerUtil reads configDetails.
		CalendarScheduleImpl calendarScheduleImpl =  SchedulerUtil.getCalendarSchedule(configDetails.getInt("FREQUENCY"),configDetails);
		if(defaultTaskInput!=null)
			calendarScheduleImpl.setDefaultTaskInput(defaultTaskInput);
		if(configDetails.has("EXECUTE_IMMEDIATELY"))
			calendarScheduleImpl.setExecuteImediately(configDetails.getBoolean("EXECUTE_IMMEDIATELY"));
		if(configDetails.has("INITIAL_SCHEDULE_TIME"))
			calendarScheduleImpl.setInitialScheduleTime((Date) configDetails.get("INITIAL_SCHEDULE_TIME"));
		if(configDetails.has("SKIP_MISSED_SCHEDULE"))
			calendarScheduleImpl.setSkipMissedSchedule(configDetails.getBoolean("SKIP_MISSED_SCHEDULE"));
		if(configDetails.has("UNITS_OF_TIME"))
			calendarScheduleImpl.setUnitsOfTime((BaseScheduleImpl.UnitofTime) configDetails.get("UNITS_OF_TIME"));
		if(configDetails.has("DEPENDENT_DO"))
			calendarScheduleImpl.addDependentDO((DataObject)configDetails.get("DEPENDENT_DO"));
		calendarScheduleImpl.createSchedule();
		// The response has the same keys as the periodic response, except for EndDate, StartDate
		// and TimePeriod.
		response.put("ConfigRow",calendarScheduleImpl.getConfigRow());
		response.put("ScheduledDataObject",calendarScheduleImpl.getDataObject());
		response.put("InitialScheduleTime",calendarScheduleImpl.getInitialScheduleTime());
		response.put("ScheduleExecutor",calendarScheduleImpl.getScheduleExecutor());
		response.put("ScheduleId",calendarScheduleImpl.getScheduleId());
		response.put("UnitsOfTime",calendarScheduleImpl.getUnitsOfTime());
		response.put("JobCreated",true);

		return response;
	}

	@Override
	public JSONObject addOneTimeSchedule(JSONObject inputData,HashMap<String,String> defaultTaskInput) throws Exception
	{
		return getPeriodicRepetition(inputData,defaultTaskInput);
	}

    @Override
    public void preProcessJob(Row TaskEngineRow, HashMap<String, String> defaultTaskInput) throws Exception {

    }

    @Override
    public void bulkAddOneTimeJobs(List<JSONObject> configDetailsList, String taskExecutor) throws Exception {

    }

	@Override
	public void deleteSchedule(JSONArray scheduleIds)
	{
		SchedulerUtil.deleteSchedule(scheduleIds);
	}
	
	@Override
	public void enableOrDisableSchedule(JSONArray scheduleIds,Boolean isEnable) throws Exception
	{
		SchedulerUtil.enableDisableSchedule(scheduleIds, isEnable);
	}

	@Override
	public void updatePeriodicRepetitiveSchedule(Long scheduleId,JSONObject inputData) throws Exception
	{
		// Wraps the single id in an EQUAL criteria so it shares the row-updating logic with the
		// array overload.
		updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL),inputData);
	}

	@Override
	public void updatePeriodicRepetitiveSchedule(Long[] scheduleId,JSONObject inputData) throws Exception
	{
		// The IN criteria matches every listed id. Ids with no Periodic row are dropped by the
		// inner join and left untouched.
		updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule","SCHEDULE_ID"), scheduleId, QueryConstants.IN),inputData);
	}

	@Override
	public void updateCalenderRepetitiveSchedule(Long scheduleId,JSONObject inputData) throws Exception
	{
		// Reads the schedule with its Calendar row through an inner join, rewrites frequency, day
		// and time from inputData, and passes the whole DataObject to the scheduler.
		Persistence persistence = DBHandler.getPersistenceObject();
		SelectQuery schedulerSelect = new SelectQueryImpl(Table.getTable("Schedule"));
		schedulerSelect.addSelectColumn(new Column("Schedule","*"));
		schedulerSelect.addJoin(new Join("Schedule", "Calendar", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
		schedulerSelect.addSelectColumn(new Column("Calendar","*"));
		schedulerSelect.setCriteria(new Criteria(new Column("Schedule","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		DataObject dataObject = persistence.get(schedulerSelect);
		Row calendarRow = dataObject.getRow("Calendar");
		JSONObject timeJson = inputData.getJSONObject("TIME");
		// optInt gives 0 for a missing MINUTES or HOUR, so an absent part counts as zero.
		int minutes = timeJson.optInt("MINUTES");
		int hour = timeJson.optInt("HOUR");
		int frequency = inputData.getInt("FREQUENCY");
		// Both day fields are reset to -1 first, so a change of frequency clears the field the new
		// frequency does not use. The branches below set only the field they need.
		calendarRow.set("DATE_OF_MONTH",-1);
		calendarRow.set("DAY_OF_WEEK",-1);
		if(SchedulerUtil.Frequency.getFrequency(frequency)==SchedulerUtil.Frequency.DAILY)
		{
			calendarRow.set("REPEAT_FREQUENCY",CalendarScheduleImpl.RepeatFrequency.DAILY);
		}
		else if(SchedulerUtil.Frequency.getFrequency(frequency)==SchedulerUtil.Frequency.WEEKLY)
		{
			calendarRow.set("REPEAT_FREQUENCY",CalendarScheduleImpl.RepeatFrequency.WEEKLY);
			// WEEKLY requires TIME.DAY_OF_WEEK, because getInt throws when it is missing.
			calendarRow.set("DAY_OF_WEEK",timeJson.getInt("DAY_OF_WEEK"));
		}
		else
		{
			// Any frequency other than DAILY or WEEKLY is stored as MONTHLY, and then
			// TIME.DATE_OF_MONTH is required.
			calendarRow.set("REPEAT_FREQUENCY",CalendarScheduleImpl.RepeatFrequency.MONTHLY);
			calendarRow.set("DATE_OF_MONTH",timeJson.getInt("DATE_OF_MONTH"));
		}

		// Time of day is stored in seconds since midnight: HOUR 9 and MINUTES 30 give 9*3600 +
		// 30*60 = 34200. The long literals keep the products in long arithmetic.
		calendarRow.set("TIME_OF_DAY",hour*3600L + minutes*60L);
		dataObject.updateRow(calendarRow);
		// The whole DataObject, Schedule row included, goes to updateSchedule after the Calendar
		// row is changed.
		SchedulerUtil.getScheduler().updateSchedule(dataObject);
	}

	/**
	 * Shared by the single-id and array-id overloads. Every Periodic row matched by the criteria
	 * is updated.
	 */
	private void updatePeriodicRepetitiveSchedule(Criteria criteria,JSONObject inputData) throws Exception{
		Persistence persistence = DBHandler.getPersistenceObject();
		SelectQuery schedulerSelect = new SelectQueryImpl(Table.getTable("Schedule"));
		schedulerSelect.addSelectColumn(new Column("Schedule","*"));
		schedulerSelect.addJoin(new Join("Schedule", "Periodic", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
		schedulerSelect.addSelectColumn(new Column("Periodic","*"));
		schedulerSelect.setCriteria(criteria);
		DataObject dataObject = persistence.get(schedulerSelect);
		Iterator<?> periodicRows = dataObject.getRows("Periodic");
		JSONObject timeJson = inputData.getJSONObject("TIME");
		// optLong yields 0 for a missing key, so a missing MINUTES is handled the same as MINUTES
		// 0.
		long minutes = timeJson.optLong("MINUTES");
		long hour = timeJson.optLong("HOUR");

		while(periodicRows.hasNext())
		{
			Row periodicRow = (Row) periodicRows.next();
			// With zero minutes the period is kept in whole hours: HOUR 2 gives TIME_PERIOD 2 in
			// Hours. Otherwise it is converted to minutes: HOUR 2 and MINUTES 30 give 2*60 + 30 =
			// 150 Minutes. HOUR 0 with MINUTES 0 stores 0 Hours.
			if(minutes == 0)
			{
				periodicRow.set("TIME_PERIOD",hour);
				periodicRow.set("UNIT_OF_TIME","Hours");
			}
			else
			{
				periodicRow.set("TIME_PERIOD",hour*60L + minutes);
				periodicRow.set("UNIT_OF_TIME","Minutes");
			}

			dataObject.updateRow(periodicRow);
		}
		// The scheduler receives the DataObject once, after every matched row has been updated.
		SchedulerUtil.getScheduler().updateSchedule(dataObject);
	}

	@Override
	public void updateOneTimeJob(Long scheduleId,JSONObject inputData) throws Exception
	{
		// Reuses the periodic update with an IN criteria on the single id, so a one-time job is
		// updated through its Periodic row.
		updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule","SCHEDULE_ID"), scheduleId, QueryConstants.IN),inputData);
	}
}
