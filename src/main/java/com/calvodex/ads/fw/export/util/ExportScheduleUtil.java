/*
 * Creates, reads, updates, enables and deletes scheduled exports, each kept as an
 * ExportScheduleConfigurations row tied by SCHEDULE_ID to scheduler rows (Schedule, Periodic or
 * Calendar, and Task_Input). Request JSON goes through getNewScheduleDO or getUpdatedScheduleDO,
 * which choose a periodic or calendar schedule from the FREQUENCY ordinal and return a DataObject
 * without writing it. getScheduleQuery is the shared join that feeds both updates and
 * getScheduleInfo, which turns the rows back into JSON. Deletion clears history files and
 * in-memory history entries before SchedulerUtil drops the schedules, and isActionAllowed checks
 * ownership or default-admin rights.
 */
package com.calvodex.ads.fw.export.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.export.ExportHistory;
import com.calvodex.ads.fw.export.ExportStatusUpdater;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.PeriodicScheduleImpl;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers with no state of their own; the methods share only table and column names and the
 * status codes they throw.
 */
public class ExportScheduleUtil 
{
	/**
	 * Collects the SCHEDULE_ID of every configuration row matched by the export ID criterion and
	 * hands them to SchedulerUtil in one call, so the scheduler rows are toggled and the
	 * configuration rows are left alone. When no configuration matches, the scheduler is not
	 * called at all.
	 */
	public static void enableDisableSchedules(JSONArray exportIDs, Boolean isEnable) throws BaseStatusCode
	{
		try
		{			
			Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), JSONUtil.toLongArray(exportIDs), 8);
			DataObject dobj = CommonUtil.getPersistence().get("ExportScheduleConfigurations", criteria);
			Iterator iter=dobj.getRows("ExportScheduleConfigurations");
			if(iter.hasNext())
			{
				JSONArray scheduleIDs = new JSONArray();
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					scheduleIDs.put(row.get("SCHEDULE_ID"));
				}
				SchedulerUtil.enableDisableSchedule(scheduleIDs, isEnable);
			}
		}
		catch(DataAccessException dae)
		{
			dae.printStackTrace();
			// Data-access failures surface as status 7429 and JSON conversion failures as 7432,
			// after the stack trace is printed.
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		catch(JSONException je)
		{
			je.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7432);
		}
	}
	
	/**
	 * Builds the unsaved DataObject for a new export schedule: the rows from the chosen schedule
	 * implementation plus one ExportScheduleConfigurations row carrying the same SCHEDULE_ID. A
	 * display name already in use is rejected with 2000, and a FREQUENCY of 0 whose SCHEDULE_AT is
	 * already past is rejected with 2001, both before any schedule is built.
	 */
	public static DataObject getNewScheduleDO(JSONObject request, Long userID, Locale locale) throws BaseStatusCode
	{
		try
		{
			if(isScheduleExists(request.getString("SCHEDULE_DISPLAY_NAME")))
			{
				throw BaseStatusCode.getBaseStatusCode(2000);
			}
			else if(request.getInt("FREQUENCY") == 0 && request.getJSONObject("TIME").getLong("SCHEDULE_AT") < System.currentTimeMillis())
			{
				throw BaseStatusCode.getBaseStatusCode(2001);
			}
			JSONObject time = request.getJSONObject("TIME");
			BaseScheduleImpl schedule=null;
			Integer frequency=request.getInt("FREQUENCY");
			// Ordinals below WEEKLY get a periodic schedule, WEEKLY up to and including MONTHLY
			// get a calendar schedule, and anything higher is refused with 7427, so schedule is
			// never null past this point.
			if(frequency.intValue() < SchedulerUtil.Frequency.WEEKLY.ordinal())
			{
				schedule=SchedulerUtil.getPeriodicSchedule(frequency, request);
			}
			else if(frequency.intValue() <= SchedulerUtil.Frequency.MONTHLY.ordinal())
			{
				schedule=SchedulerUtil.getCalendarSchedule(frequency, request);
			}
			else
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			// The configuration row joins the scheduler's own DataObject so that all rows are
			// written together by whoever persists the result.
			DataObject dobj = schedule.getDataObject();
			Row row = new Row("ExportScheduleConfigurations");
			row.set("SCHEDULE_ID", schedule.getScheduleId());
			row.set("SCHEDULE_DISPLAY_NAME", request.getString("SCHEDULE_DISPLAY_NAME"));
			row.set("USER_ID", userID);
			// An absent EMAIL_ADDRESS is stored as null.
			row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS",null));
			if(request.has("EMAIL_SUBJECT"))
			{
				row.set("EMAIL_SUBJECT", request.getString("EMAIL_SUBJECT"));
			}
			else
			{	
				// Without a subject in the request, the default subject from the caller's locale
				// bundle is stored; updates never fall back to this default.
				row.set("EMAIL_SUBJECT", I18N.getInstance().getBundle(locale).getString("ads.schedule.defaultMailSubject"));
			}
			
			// Weekday-only runs are stored as a daily frequency
			if(request.has("ADDITIONAL_PARAMS"))
			{
				JSONObject additionalParamsJSON = request.getJSONObject("ADDITIONAL_PARAMS");
				if(additionalParamsJSON.has("RUN_ON_WEEKDAYS"))
				{
					// This runs after the schedule type was chosen from the request frequency, so
					// a calendar schedule can carry a stored DAILY frequency; getUpdatedScheduleDO
					// checks RUN_ON_WEEKDAYS to recognise that pairing.
					frequency = SchedulerUtil.Frequency.DAILY.ordinal();
				}
			}
			row.set("EXPORT_FREQUENCY", frequency);
			row.set("EXPORT_TIME_TYPE", time.getInt("TYPE"));
			// Missing HOURS or MINUTES are stored as -1.
			row.set("HOURS", time.optInt("HOURS",-1));
			row.set("MINUTES", time.optInt("MINUTES",-1));
			row.set("TABLE_NAME",request.getString("TABLE_NAME"));
			row.set("REQ_UNIQUE_ID",request.getString("REQ_UNIQUE_ID"));
			row.set("EXPORT_FORMAT",request.getString("FORMAT"));
			if(request.has("ADDITIONAL_PARAMS"))
			{
				row.set("ADDITIONAL_PARAMS",request.get("ADDITIONAL_PARAMS").toString());
			}			
			DataAccess.generateValues(row);
			dobj.addRow(row);
			return dobj;
		}
		catch(BaseStatusCode bse)
		{
			// Status codes raised above, such as 2000 or 2001, are passed on unchanged; without
			// this catch the generic handler below would turn them into 7431.
			throw bse;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7431);
		}
	}
	
	/**
	 * Loads the stored rows for EXPORT_ID, rewrites them from the request and returns the changed
	 * DataObject; nothing is written to the database here. The branch taken depends on both the
	 * new FREQUENCY and the stored schedule type, since either side can be periodic or calendar.
	 */
	public static DataObject getUpdatedScheduleDO(JSONObject request) throws BaseStatusCode
	{
		try
		{
			JSONObject time = request.getJSONObject("TIME");
			
			Integer frequency = request.getInt("FREQUENCY");
			
			// Same past-time check as on creation; the duplicate-name check is not repeated on
			// update.
			if(frequency == 0 && time.getLong("SCHEDULE_AT") < System.currentTimeMillis())
			{
				throw BaseStatusCode.getBaseStatusCode(2001);
			}
			SelectQuery selectQuery = getScheduleQuery(request.getLong("EXPORT_ID"));
			// All columns of Periodic, Calendar and Task_Input are added on top of the shared
			// query so those rows can be rewritten in full.
			selectQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"));
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);	
			
			Row exportConfigRow = dobj.getRow("ExportScheduleConfigurations");
			// Periodic to periodic: both frequencies are below WEEKLY and the stored params lack
			// RUN_ON_WEEKDAYS, whose presence would mean a calendar row behind a stored DAILY. The
			// existing Periodic row is edited in place.
			if(frequency.intValue() < SchedulerUtil.Frequency.WEEKLY.ordinal() && (int)exportConfigRow.get("EXPORT_FREQUENCY") < SchedulerUtil.Frequency.WEEKLY.ordinal() && 
					(exportConfigRow.get("ADDITIONAL_PARAMS") == null || !new JSONObject((String)exportConfigRow.get("ADDITIONAL_PARAMS")).has("RUN_ON_WEEKDAYS")))
			{
				PeriodicScheduleImpl periodicSchedule = SchedulerUtil.getPeriodicSchedule(frequency, request);
				Row periodicRow = dobj.getRow("Periodic");
				periodicRow.set("TIME_PERIOD", periodicSchedule.getTimePeriod());
				periodicRow.set("UNIT_OF_TIME", periodicSchedule.getUnitsOfTime().getCondnString());
				// Null start or end dates stay null; others are formatted with
				// BaseScheduleImpl.DATEFORMAT.
				periodicRow.set("START_DATE", (periodicSchedule.getStartDate() != null)?BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getStartDate()):null);
				periodicRow.set("END_DATE", (periodicSchedule.getEndDate() != null)?BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getEndDate()):null);
				periodicRow.set("EXECUTE_IMMEDIATELY", periodicSchedule.isExecuteImediately());
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
				dobj.updateRow(periodicRow);
				dobj.updateRow(taskInput);
			}
			else if(frequency.intValue() >= SchedulerUtil.Frequency.WEEKLY.ordinal() && (int)exportConfigRow.get("EXPORT_FREQUENCY") >= SchedulerUtil.Frequency.WEEKLY.ordinal() 
					||(frequency.intValue() >= SchedulerUtil.Frequency.WEEKLY.ordinal() && exportConfigRow.get("ADDITIONAL_PARAMS") != null && new JSONObject((String)exportConfigRow.get("ADDITIONAL_PARAMS")).has("RUN_ON_WEEKDAYS")))
			{
				Row calendarRow = dobj.getRow("Calendar");
				CalendarScheduleImpl calScheduleImpl = SchedulerUtil.getCalendarSchedule(frequency, request);
				calendarRow.set("REPEAT_FREQUENCY", calScheduleImpl.getRepeatFrequency().getFrequency());
				calendarRow.set("TIME_OF_DAY", calScheduleImpl.getTimeOfDay());
				calendarRow.set("UNIT_OF_TIME", calScheduleImpl.getUnitsOfTime().getCondnString());
				calendarRow.set("DAY_OF_WEEK", calScheduleImpl.getDayOfWeek());
				calendarRow.set("WEEK", calScheduleImpl.getWeek().longValue());
				calendarRow.set("DATE_OF_MONTH", calScheduleImpl.getDateOfMonth());
				calendarRow.set("MONTH_OF_YEAR", calScheduleImpl.getMonthOfYear());
				calendarRow.set("YEAR_OF_DECADE", calScheduleImpl.getYearOfDecade());
				calendarRow.set("USE_DATE_IN_REVERSE", calScheduleImpl.useDateInReverse());
				dobj.updateRow(calendarRow);
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
				dobj.updateRow(taskInput);
			}
			else if(frequency.intValue() >= SchedulerUtil.Frequency.WEEKLY.ordinal())
			{
				// Switching from a periodic to a calendar schedule
				Row periodicRow = dobj.getRow("Periodic");
				Row calendarRow = SchedulerUtil.getCalendarSchedule(frequency, request).getConfigRow();
				calendarRow.set("SCHEDULE_ID", periodicRow.get("SCHEDULE_ID"));
				dobj.deleteRow(periodicRow);
				dobj.addRow(calendarRow);
				CalendarScheduleImpl calScheduleImpl = SchedulerUtil.getCalendarSchedule(frequency, request);
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
				dobj.updateRow(taskInput);
			}
			else
			{
				// Switching from a calendar to a periodic schedule
				Row calendarRow = dobj.getRow("Calendar");
				// Calendar to periodic: the request is below WEEKLY while the stored schedule is
				// calendar-backed, for example a request below WEEKLY with no weekday flag against
				// a stored weekday run. The periodic row inherits the calendar row's SCHEDULE_ID
				// before the calendar row is deleted.
				Row periodicRow = SchedulerUtil.getPeriodicSchedule(frequency, request).getConfigRow();
				periodicRow.set("SCHEDULE_ID", calendarRow.get("SCHEDULE_ID"));
				dobj.deleteRow(calendarRow);
				dobj.addRow(periodicRow);
				PeriodicScheduleImpl periodicSchedule = SchedulerUtil.getPeriodicSchedule(frequency, request);
				Row taskInput = dobj.getRow("Task_Input");
				taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
				dobj.updateRow(taskInput);
			}
			// Stored params are replaced only when the request carries them; otherwise the old
			// ADDITIONAL_PARAMS, including any RUN_ON_WEEKDAYS flag, are kept while
			// EXPORT_FREQUENCY is stored as sent.
			if(request.has("ADDITIONAL_PARAMS"))
			{
				JSONObject additionalParamsJSON = request.getJSONObject("ADDITIONAL_PARAMS");
				if(additionalParamsJSON.has("RUN_ON_WEEKDAYS"))
				{
					frequency = SchedulerUtil.Frequency.DAILY.ordinal();
				}
				// Stored as the string form of the ADDITIONAL_PARAMS value, as at creation.
				exportConfigRow.set("ADDITIONAL_PARAMS", request.get("ADDITIONAL_PARAMS").toString());
			}
			exportConfigRow.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS",null));
			// Unlike creation, a missing subject leaves the stored subject as it was.
			if(request.has("EMAIL_SUBJECT"))
			{
				exportConfigRow.set("EMAIL_SUBJECT", request.getString("EMAIL_SUBJECT"));
			}	
			
			exportConfigRow.set("EXPORT_FREQUENCY", frequency);
			exportConfigRow.set("EXPORT_TIME_TYPE", time.getInt("TYPE"));
			exportConfigRow.set("HOURS", time.optInt("HOURS",-1));
			exportConfigRow.set("MINUTES", time.optInt("MINUTES",-1));
			exportConfigRow.set("SCHEDULE_DISPLAY_NAME", request.getString("SCHEDULE_DISPLAY_NAME"));
			// Keeps the scheduler's SCHEDULE_NAME in step with the display name whenever the
			// Schedule row was loaded.
			Row scheduleRow = dobj.getRow("Schedule");
			if(scheduleRow != null) {
				scheduleRow.set("SCHEDULE_NAME", request.getString("SCHEDULE_DISPLAY_NAME"));
				dobj.updateRow(scheduleRow);
			}
			
			// REQ_UNIQUE_ID is optional here, though creation requires it.
			if(request.has("REQ_UNIQUE_ID"))
			{
				exportConfigRow.set("REQ_UNIQUE_ID", request.getString("REQ_UNIQUE_ID"));
			}
			exportConfigRow.set("EXPORT_FORMAT",request.getString("FORMAT"));
			
			dobj.updateRow(exportConfigRow);
			return dobj;
		}
		catch(BaseStatusCode bs)
		{
			// Keeps codes such as 2001 intact rather than letting the generic handler turn them
			// into 7432.
			throw bs;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7432);
		}
	}
	
	
	/**
	 * Flattens a DataObject loaded through getScheduleQuery into response JSON. Periodic keys
	 * (SCHEDULE_AT from START_DATE, EVERY_MINUTES from TIME_PERIOD) appear only when a Periodic
	 * row is present, and the calendar keys only with a Calendar row. Null columns such as
	 * EMAIL_ADDRESS leave their key out, because org.json's put removes a key given null. A
	 * missing configuration row fails on the first get and ends as 7429.
	 */
	public static JSONObject getScheduleInfo(DataObject dobj) throws BaseStatusCode
	{	
		JSONObject schedule = new JSONObject();
		try
		{
			Row row = dobj.getRow("ExportScheduleConfigurations");
			schedule.put("SCHEDULE_ID",row.get("SCHEDULE_ID"));
			schedule.put("SCHEDULE_DISPLAY_NAME",row.get("SCHEDULE_DISPLAY_NAME"));
			schedule.put("FREQUENCY",row.get("EXPORT_FREQUENCY"));
			schedule.put("EXPORT_TIME_TYPE",row.get("EXPORT_TIME_TYPE"));
			schedule.put("HOURS",row.get("HOURS"));
			schedule.put("MINUTES",row.get("MINUTES"));
			schedule.put("EMAIL_ADDRESS",row.get("EMAIL_ADDRESS"));
			schedule.put("EMAIL_SUBJECT",row.get("EMAIL_SUBJECT"));
			schedule.put("FORMAT",row.get("EXPORT_FORMAT"));
			row = dobj.getRow("Periodic");
			if(row != null)
			{	
				schedule.put("SCHEDULE_AT",row.get("START_DATE"));
				schedule.put("EVERY_MINUTES",row.get("TIME_PERIOD"));
			}
			row = dobj.getRow("Calendar");
			if(row != null)
			{
				schedule.put("DAY_OF_WEEK",row.get("DAY_OF_WEEK"));
				// A reversed date is reported as 31 minus the stored value, so a stored 3 comes
				// back as 28; otherwise the stored value is returned as is.
				boolean useInReverse = (boolean)row.get("USE_DATE_IN_REVERSE");
				if(useInReverse)
				{
					schedule.put("DATE_OF_MONTH",31-(int)row.get("DATE_OF_MONTH"));		
				}
				else
				{
					schedule.put("DATE_OF_MONTH",row.get("DATE_OF_MONTH"));		
				}
				
			}
			row = dobj.getRow("Task_Input");
			if(row != null)
			{
				schedule.put("SCHEDULE_TIME",row.get("SCHEDULE_TIME"));
			}
			
			return schedule;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}
	
	/**
	 * Runs the shared query for one export and delegates; an unknown export ID yields no
	 * configuration row and therefore status 7429.
	 */
	public static JSONObject getScheduleInfo(Long exportID) throws BaseStatusCode
	{    
		try
		{
			SelectQuery selectQuery = getScheduleQuery(exportID);
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			return getScheduleInfo(dobj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}
	
	
	/**
	 * Builds, but does not run, the query shared by getScheduleInfo and getUpdatedScheduleDO: the
	 * configuration joined to Schedule, and Schedule joined to Calendar, Periodic and Task_Input,
	 * filtered to one EXPORT_ID. Callers may add further select columns before executing it.
	 */
	public static SelectQuery getScheduleQuery(Long exportID)
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
		selectQuery.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("Schedule"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
		selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Periodic"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
		selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Task_Input"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
		
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
		// Aliases keep the SCHEDULE_ID columns of the different tables distinct in one select
		// list.
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_FREQUENCY"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_TIME_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "HOURS"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "MINUTES"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EMAIL_ADDRESS"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EMAIL_SUBJECT"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_FORMAT"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"));
		selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID", "CAL_SCH_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
		selectQuery.addSelectColumn(Column.getColumn("Calendar", "DATE_OF_MONTH"));
		selectQuery.addSelectColumn(Column.getColumn("Calendar", "USE_DATE_IN_REVERSE"));
		selectQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID", "PER_SCH_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
		selectQuery.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
		
		selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportID, 0));
		
		return selectQuery;
	}
	
	/**
	 * True when at least one configuration row matches the display-name criterion; consulted only
	 * when creating a schedule.
	 */
	private static boolean isScheduleExists(String name)
	{
		Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), name, 0);
		return DBUtil.getCount("ExportScheduleConfigurations", criteria) > 0;
	}
	
	/**
	 * Copies the SCHEDULE_TIME from the Task_Input of the given DataObject onto the stored
	 * Task_Input row of the same schedule, writing only when the stored time is null or differs.
	 * The result is true only when a write happened; false covers both equal times and any
	 * exception.
	 */
	public static boolean updateTaskInputTime(DataObject scheduleData)
	{
		try
		{
			Row scheduleRow = scheduleData.getRow("ExportScheduleConfigurations");
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
			
			Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			Row taskInput = dataObject.getRow("Task_Input", criteria);
			
			// getFirstValue takes the time from the first Task_Input row of the passed DataObject.
			Timestamp updatedVal = (Timestamp) scheduleData.getFirstValue("Task_Input", "SCHEDULE_TIME");
			
			// A compareTo of 0 means the same instant, so an unchanged time returns false without
			// touching the database.
			if(taskInput.get("SCHEDULE_TIME") == null || updatedVal.compareTo((Timestamp) taskInput.get("SCHEDULE_TIME")) != 0)
			{
				taskInput.set("SCHEDULE_TIME", updatedVal);
				dataObject.updateRow(taskInput);
				CommonUtil.getPersistence().update(dataObject);
			}
			else
			{
				return false;
			}
			return true;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Clears every export file recorded in the history of the given exports, the matching
	 * in-memory history entries, and then the schedules themselves. An empty array returns at once
	 * without any query.
	 */
	public static void deleteExportSchedule(JSONArray exportIDarray) throws BaseStatusCode
	{
		if(exportIDarray.length() != 0)
		{
			try
			{
				Long[] exportIDs = JSONUtil.toLongArray(exportIDarray);
				SelectQuery query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
				// History is joined in so one query yields both the schedules and every file they
				// produced.
				query.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[] {"EXPORT_ID"},new String[] {"EXPORT_ID"}, 1));
				query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
				query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"));
				query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));

				query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID", "HISTORY_EXPORT_ID"));
				query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));
				query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));

				query.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations","EXPORT_ID"),exportIDs,8));
								
				JSONArray scheduleIDs = new JSONArray();
				DataObject dobj  = CommonUtil.getPersistence().get(query);
				Set<String> deletedFiles = new HashSet<String>();
				Iterator iter=dobj.getRows("ExportScheduleHistory");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					String filePath = (String) row.get("DOWNLOAD_PATH");
					FileUtil.deleteFile(filePath);
					deletedFiles.add(filePath);
					// A sibling archive with the same base name is removed too, e.g.
					// /exports/r.csv also removes /exports/r.zip when it exists.
					File zipArchive=new File(FilenameUtils.removeExtension(filePath)+".zip");
					if(zipArchive.exists())
					{
						FileUtil.deleteFile(zipArchive);
					}
				}
				// Drop in-memory export history entries pointing to the deleted files
				for (Map.Entry<Long, ExportStatusUpdater> exportHistoryData : ExportHistory.getInstance().getExportsData(null, 2147483647L, true).entrySet())
				{
					// Entries are matched by exact string equality between the export link and a
					// deleted path, so a path written differently is not matched.
					ExportStatusUpdater updater = exportHistoryData.getValue();
					Long exportId= exportHistoryData.getKey();
					if(deletedFiles.contains(updater.getExportLink()))
					{
						ExportHistory.getInstance().remove(exportId, null , true);
					}
				}
				// Schedule IDs are gathered after the files are gone and handed to SchedulerUtil
				// in one call.
				iter=dobj.getRows("ExportScheduleConfigurations");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					scheduleIDs.put(row.get("SCHEDULE_ID"));
				}
				SchedulerUtil.deleteSchedule(scheduleIDs);
			}
			catch(DataAccessException | JSONException exp)
			{
				exp.printStackTrace();
				// Data-access and JSON failures both surface as status 7433.
				throw BaseStatusCode.getBaseStatusCode(7433);
			}
		}

	}
	/**
	 * The default admin may act on any export; other users only when a configuration row holds
	 * both this EXPORT_ID and their USER_ID.
	 */
	public static boolean isActionAllowed(long reportID, long userID){
		if((PersonalizeHandler.isDefaultAdmin(userID))){
			return true;
		}
		Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), reportID, 0);
		crit = crit.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userID, 0));
		
		return DBUtil.getCount("ExportScheduleConfigurations", crit) > 0;
	}
	
	
	 /**
	  * Every ID must belong to the user: the matching row count has to equal the array length,
	  * e.g. [5,7] with only 5 owned gives 1 against 2, and a repeated [5,5] also fails. Any
	  * exception yields false.
	  */
	 public static boolean isActionAllowed(JSONArray exportIdArray, long userID) {
		 	if(PersonalizeHandler.isDefaultAdmin(userID)){
				return true;
			}
		   try {
			   Long[] exportIdLongArray = JSONUtil.toLongArray(exportIdArray);
			   // This overload matches against EXPORT_ID, as does the single-ID overload.
			   Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportIdLongArray, 8);
			   crit = crit.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userID, 0));
			   return (DBUtil.getCount("ExportScheduleConfigurations", crit) == exportIdLongArray.length);
		    }
		    catch(Exception e) {
		      return false;
		    } 
	}
}
