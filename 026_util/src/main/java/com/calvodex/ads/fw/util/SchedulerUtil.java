package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class SchedulerUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * This method helps to deleting the rows in Schedule
	 * 
	 * @param scheduleID (Long)
	 */
	public static void deleteScheduleRow(Long scheduleID) {
		try {
			// Matches on the key column, so at most one Schedule row is expected; an unknown ID
			// gives an empty DataObject and nothing is deleted.
			DataObject dob = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if (!dob.isEmpty()) {
				// A null criteria marks every Schedule row held in this DataObject for deletion,
				// which here are only the rows fetched by ID above.
				dob.deleteRows("Schedule", (Criteria) null);
				CommonUtil.getPersistence().update(dob);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * This method helps to create a row in calendar table for i.e scheduled based on calendar
	 * 
	 * @param scheduleID (Long)
	 * @param schedulerDetails (Properties)
	 */
	public static void createCalenderRow(Long scheduleID, Properties schedulerDetails) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			CalendarRowConfig calRowConf = new CalendarRowConfig();
			String repeatFrequency = (String) schedulerDetails.get("REPEAT_FREQUENCY");
			// REPEAT_FREQUENCY must be present; a missing value throws here and is only logged, so
			// no calendar row is written.
			if (repeatFrequency.equalsIgnoreCase("MONTHLY")) {
				// Only one day of the month is stored, taken from DATE_OF_MONTH as a decimal
				// string, e.g. "15" gives {15}.
				calRowConf.setDates(new int[] { Integer.parseInt((String) schedulerDetails.get("DATE_OF_MONTH")) });
			} else if (repeatFrequency.equalsIgnoreCase("WEEKLY")) {
				calRowConf.setDaysOfWeek(new int[] { Integer.parseInt((String) schedulerDetails.get("DAY_OF_WEEK")) });
			}

			// TIME_ZONE is optional; without it the calendar row keeps whatever zone
			// CalendarRowConfig uses by default.
			if (schedulerDetails.containsKey("TIME_ZONE")) {
				calRowConf.setTimeZone(schedulerDetails.getProperty("TIME_ZONE"));
			}
			calRowConf.setScheduleType(repeatFrequency);
			// HOURS and MINUTES must be numeric strings and seconds are always zero, so "9" and
			// "30" schedule the run at 09:30:00.
			calRowConf.setExecutionTime(Integer.parseInt((String) schedulerDetails.get("HOURS")), Integer.parseInt((String) schedulerDetails.get("MINUTES")), 0);
			// The Row is built only after every setter has run, so SCHEDULE_ID must be set on it
			// afterwards to tie it to the Schedule row.
			Row r = calRowConf.toCalendarRow();
			r.set("SCHEDULE_ID", scheduleID);
			taskInputDO.addRow(r);
			p.add(taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in calendar", e);
		}
	}

	/**
	 * This method helps to create a row in Periodic table for hourly schedules
	 * 
	 * @param scheduleID (Long)
	 * @param schedulerDetails (Properties)
	 */
	public static void createPeriodicRow(Long scheduleID, Properties schedulerDetails) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			String repeatFrequency = schedulerDetails.getProperty("REPEAT_FREQUENCY");
			Row row = new Row("Periodic");
			// Any other frequency is skipped without a log entry, so only hourly schedules get a
			// Periodic row.
			if ("Hourly".equalsIgnoreCase(repeatFrequency)) {
				// Columns are set by position, not name, so these indexes depend on the column
				// order of the Periodic table.
				row.set(1, scheduleID);
				// TIME_PERIOD, UNIT_OF_TIME and EXECUTE_IMMEDIATELY must all be present; a missing
				// key throws a NullPointerException that is only logged.
				row.set(4, Long.parseLong(schedulerDetails.get("TIME_PERIOD").toString()));
				row.set(5, schedulerDetails.get("UNIT_OF_TIME").toString());
				// Any text other than "true" (case ignored) is read as false.
				row.set(6, Boolean.parseBoolean(schedulerDetails.get("EXECUTE_IMMEDIATELY").toString()));
				taskInputDO.addRow(row);
				p.add(taskInputDO);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in creating a row in periodic", ex);
		}
	}

	/**
	 * This method helps to create a row in schedule table for i.e based on calendar and periodic
	 * 
	 * @param scheduleID (Long)
	 * @param scheduleName (String)
	 * @param scheduleDescription (String)
	 */
	public static void createScheduleRow(Long scheduleID, String scheduleName, String scheduleDescription) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			Row r = new Row("Schedule");
			r.set("SCHEDULE_ID", scheduleID);
			r.set("SCHEDULE_NAME", scheduleName);
			r.set("DESCRIPTION", scheduleDescription);
			taskInputDO.addRow(r);
			p.add(taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in schedule", e);
		}
	}

	/**
	 * This method helps to schedule the task for the given schedule with an empty Task_Input row
	 * 
	 * @param scheduleName (String)
	 * @param taskName (String)
	 */
	public static void createScheduledTaskRow(String scheduleName, String taskName) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			Row taskInputRow = new Row("Task_Input");
			// The Task_Input row is added with no values, so the scheduler gets an empty input for
			// this task.
			taskInputDO.addRow(taskInputRow);
			s.scheduleTask(scheduleName, taskName, taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in Task_Input table", e);
		}
	}

	/**
	 * This method to create the default task input details for particular task to get triggered.
	 * 
	 * @param instanceID
	 * @param key
	 * @param value
	 */
	public static void createDefaultTaskInputRow(Long instanceID, String key, String value) {
		try {
			JSONObject rowDataAsJSON = new JSONObject();
			rowDataAsJSON.put("INSTANCE_ID", instanceID);
			rowDataAsJSON.put("VARIABLE_NAME", key);
			rowDataAsJSON.put("VARIABLE_VALUE", value);
			DBUtil.addRow("Default_Task_Input", rowDataAsJSON);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * This method helps to get the DataObject about the scheduler settings
	 * 
	 * @param scheduleID
	 */
	public static DataObject getSchedulerSettings(Long scheduleID) {
		// Returns null when the lookup fails, so callers must check for null.
		DataObject sdob = null;
		try {
			sdob = PersistenceUtil.getSchedule(scheduleID, true);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return sdob;
	}

	/**
	 * This method helps to create the row in ScheduledTask_Retry table with the default retry values.
	 * 
	 * @param scheduleID
	 * @param taskID
	 */
	public static void createScheduledTaskRetry(long scheduleID, long taskID) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject symParamDO = p.constructDataObject();
			Row symParamRow = new Row("ScheduledTask_Retry");
			symParamRow.set("SCHEDULE_ID", scheduleID);
			symParamRow.set("TASK_ID", taskID);
			// Default retry policy: up to 5 retries, 15 minutes apart, with a factor of 1.
			symParamRow.set("RETRY_COUNT", 5);
			symParamRow.set("RETRY_TIME_PERIOD", (long) 15);
			symParamRow.set("RETRY_UNIT_OF_TIME", "minutes");
			symParamRow.set("RETRY_FACTOR", 1);
			symParamDO.addRow(symParamRow);
			// Written with update rather than add, so the row is stored through an update call.
			CommonUtil.getPersistence().update(symParamDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}

	}

	/**
	 * This method helps to update the Scheduled_Task table and change the handler and transaction time
	 * 
	 * @param scheduleID (long)
	 */
	public static void updateScheduledTask(long scheduleID) {

		try {
			Persistence p = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject dObj = p.get("Scheduled_Task", c);
			// Only the first Scheduled_Task row for this schedule is changed; if none exists an
			// exception is thrown and only logged.
			Row r = dObj.getRow("Scheduled_Task");
			// TRANSACTION_TIME is set to -1 together with the retry handler, so the retry settings
			// from createScheduledTaskRetry go with this row.
			r.set("TRANSACTION_TIME", -1);
			r.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}

	}

	/**
	 * This method helps to get the schedule_time for the particular schedule_id from Task_Input table
	 * 
	 * @param scheduleID
	 */
	public static Object getScheduleTime(Long scheduleID) {
		Object scheduleTime = null;
		try {
			Persistence p = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject dObj = p.get("Task_Input", c);
			if (!dObj.isEmpty()) {
				Row r = dObj.getRow("Task_Input");
				// Returns null when no Task_Input row exists for the schedule or the lookup fails.
				scheduleTime = r.get("SCHEDULE_TIME");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in getting Schedule Time from DB", e);
		}
		return scheduleTime;
	}
	
	/**
	 * This method helps to get the schedule_id for the particular schedule_name
	 * 
	 * @param scheduleName
	 */
	public static Long getScheduleID(String scheduleName){
		Long scheduleID = null;
		try {
			// Schedule names are matched exactly; with duplicate names only the first row fetched
			// is used.
			Criteria criteria=new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME" ),scheduleName , QueryConstants.EQUAL );
			DataObject dObj=CommonUtil.getPersistence().get("Schedule",criteria);
			if(!dObj.isEmpty()){
				Row row = dObj.getRow("Schedule");
				scheduleID = (Long) row.get("SCHEDULE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return scheduleID;
	}
	
	/**
	 * This method helps to get the Instance_ID for the particular schedule_name
	 * 
	 * @param scheduleName
	 */
	public static Long getInstanceID(String scheduleName){
		Long instanceID = null;
		try {
			// An unknown schedule name makes getScheduleID return null, so the query matches on a
			// null SCHEDULE_ID.
			Criteria criteria=new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID" ), getScheduleID(scheduleName) , QueryConstants.EQUAL );
			DataObject dObj=CommonUtil.getPersistence().get("Task_Input",criteria);
			if(!dObj.isEmpty()){
				Row row = dObj.getRow("Task_Input");
				instanceID = (Long) row.get("INSTANCE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return instanceID;
		
	}
}
