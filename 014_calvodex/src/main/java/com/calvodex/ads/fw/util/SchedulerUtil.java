/*
 * Static helpers that create, change and read task-engine scheduling rows through the persistence
 * handle from CommonUtil. A schedule is built as a Schedule row, then a Calendar or Periodic row
 * carrying the same schedule ID; createScheduledTaskRow then binds a task to it by schedule name
 * through the Scheduler bean. Retry settings are written to ScheduledTask_Retry and
 * Scheduled_Task. Every method catches any exception and logs it at INFO, so callers get no
 * failure signal, and the two readers return null instead.
 */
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

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class SchedulerUtil {

	 private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * this method is used for delete the schedule from DB
	 * 
	 * @param scheduleID
	 */
	public static void deleteScheduleRow(Long scheduleID) {
		try {
			// Only Schedule rows whose SCHEDULE_ID equals the argument are loaded, so the
			// null-criteria delete below removes just those rows from the DataObject; nothing
			// reaches the database until update is called. An empty result skips both steps.
			DataObject dob = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(!dob.isEmpty()) {
				dob.deleteRows("Schedule", (Criteria) null);
				CommonUtil.getPersistence().update(dob);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * this method is used to create a row into calender table
	 * 
	 * @param scheduleID
	 * @param schedulerDetails
	 */
	public static void createCalenderRow(Long scheduleID, Properties schedulerDetails) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			CalendarRowConfig calRowConf = new CalendarRowConfig();
			String repeatFrequency = (String) schedulerDetails.get("REPEAT_FREQUENCY");
			// REPEAT_FREQUENCY must be present, since a missing key makes equalsIgnoreCase throw
			// and no row is written. MONTHLY reads DATE_OF_MONTH and WEEKLY reads DAY_OF_WEEK,
			// each as a one-element array; any other frequency sets neither and relies on the
			// execution time alone.
			if (repeatFrequency.equalsIgnoreCase("MONTHLY")) {
				calRowConf.setDates(new int[] { Integer.parseInt((String) schedulerDetails.get("DATE_OF_MONTH")) });
			} else if (repeatFrequency.equalsIgnoreCase("WEEKLY")) {
				calRowConf.setDaysOfWeek(new int[] { Integer.parseInt((String) schedulerDetails.get("DAY_OF_WEEK")) });
			}
			// TIME_ZONE is optional and is applied only when the key exists.
			if (schedulerDetails.containsKey("TIME_ZONE")) {
				calRowConf.setTimeZone(schedulerDetails.getProperty("TIME_ZONE"));
			}
			calRowConf.setScheduleType(repeatFrequency);
			// HOURS and MINUTES must be numeric strings, with seconds fixed at zero; for example
			// "9" and "30" give an execution time of 9:30:00. A non-numeric value throws
			// NumberFormatException, which is logged, and no row is added.
			calRowConf.setExecutionTime(Integer.parseInt((String) schedulerDetails.get("HOURS")), Integer.parseInt((String) schedulerDetails.get("MINUTES")), 0);
			Row r = calRowConf.toCalendarRow();
			// The SCHEDULE_ID is set on the converted row so it refers to the schedule created by
			// createScheduleRow.
			r.set("SCHEDULE_ID", scheduleID);
			taskInputDO.addRow(r);
			p.add(taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in calendar", e);
		}
	}

	/**
	 * this method is used to create periodic row into DB
	 * 
	 * @param scheduleID
	 * @param schedulerDetails
	 */
	public static void createPeriodicRow(Long scheduleID, Properties schedulerDetails) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			String repeatFrequency = (String) schedulerDetails.getProperty("REPEAT_FREQUENCY");
			Row row = new Row("Periodic");
			// Only an Hourly frequency, in any case, produces a Periodic row; every other value
			// returns without writing or logging anything.
			if ("Hourly".equalsIgnoreCase(repeatFrequency)) {
				// Periodic columns are set by position
				row.set(1, scheduleID);
				// Values go through toString, so they may be stored as strings or numbers; a
				// missing key throws and is caught below.
				row.set(4, Long.valueOf(Long.parseLong(schedulerDetails.get("TIME_PERIOD").toString())));
				row.set(5, schedulerDetails.get("UNIT_OF_TIME").toString());
				// parseBoolean gives true only for "true" in any case, so any other text means not
				// executing immediately.
				row.set(6, Boolean.valueOf(Boolean.parseBoolean(schedulerDetails.get("EXECUTE_IMMEDIATELY").toString())));
				taskInputDO.addRow(row);
				p.add(taskInputDO);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in creating a row in periodic", ex);
		}
	}

	/**
	 * this method is used to create schedule row into DB
	 * 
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
	 * this method is used to create row into scheduledtask table DB
	 * 
	 * @param scheduleName
	 * @param taskName
	 */
	public static void createScheduledTaskRow(String scheduleName, String taskName) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			// The Task_Input row is left empty and is not saved here with p.add; the DataObject is
			// passed to scheduleTask, which links the named task to the named schedule.
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			Row taskInputRow = new Row("Task_Input");
			taskInputDO.addRow(taskInputRow);
			s.scheduleTask(scheduleName, taskName, taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in Task_Input table", e);
		}
	}

	public static DataObject getSchedulerSettings(Long scheduleID) {
		DataObject sdob = null;
		try {
			sdob = PersistenceUtil.getSchedule(scheduleID, true);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return sdob;
	}

	/**
	 * this method is used for update scheduler_retry handler into table
	 * 
	 */
	public static void createScheduledTaskRetry(long scheduleID, long taskID) {

		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject symParamDO = p.constructDataObject();
			Row symParamRow = new Row("ScheduledTask_Retry");
			symParamRow.set("SCHEDULE_ID", scheduleID);
			symParamRow.set("TASK_ID", taskID);
			// Retry values are fixed for every schedule: 5 retries, a 15-minute period and a
			// factor of 1.
			symParamRow.set("RETRY_COUNT", new Integer(5));
			symParamRow.set("RETRY_TIME_PERIOD", new Long(15));
			symParamRow.set("RETRY_UNIT_OF_TIME", "minutes");
			symParamRow.set("RETRY_FACTOR", new Integer(1));
			symParamDO.addRow(symParamRow);
			CommonUtil.getPersistence().update(symParamDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}
	}
	
	/**
	 * this method is used for update scheduled task handler into table
	 * 
	 */
	
	public static void updateScheduledTask(long scheduleID){
		try {
			Persistence p = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleID), QueryConstants.EQUAL);
			DataObject dObj = p.get("Scheduled_Task", c);
			// Only the first matching Scheduled_Task row is changed, and the change is written by
			// the update call below.
			Row r = dObj.getRow("Scheduled_Task");
			r.set("TRANSACTION_TIME", Integer.valueOf(-1));
			r.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		}catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}
	}
	
	public static Object getScheduleTime(Long scheduleID){
		Object scheduleTime = null;
		try {
			Persistence p = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), (Object) scheduleID, QueryConstants.EQUAL);
			DataObject dObj = p.get("Task_Input", c);
			// Null is returned when no Task_Input row exists for the ID or when the query fails;
			// otherwise SCHEDULE_TIME from the first row is returned as stored.
			if(!dObj.isEmpty()) {
			Row r = dObj.getRow("Task_Input");
			scheduleTime = r.get("SCHEDULE_TIME");
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Error in getting Schedule Time from DB", e);
		}
		
		return scheduleTime;
	}

}
