/*
 * Writes and reads task-engine scheduling rows through the shared Persistence: a Schedule row,
 * then a Calendar or Periodic row keyed by the same SCHEDULE_ID, then a scheduled task bound to
 * the schedule by name through the Scheduler bean. Separate methods add fixed retry settings,
 * change the Scheduled_Task retry handler and store default task inputs. Lookups go from schedule
 * name to SCHEDULE_ID, then to the Task_Input row for its INSTANCE_ID or SCHEDULE_TIME. No method
 * throws. Write failures are logged and leave nothing stored, and lookups return null instead.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

/**
 * This class is used to save the schedule, schedule time etc., 
 * 
 *
 */

public class SchedulerUtil{
	
	private static java.util.logging.Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Fetches the Schedule rows with this ID. It deletes them from the fetched object, then
	 * persists that deletion with update; an empty result writes nothing.
	 */
	public static void deleteScheduleRow(Long scheduleID) {
		try {
			DataObject dob = CommonUtil.getPersistence().get("Schedule",
								new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),
											scheduleID, 0));
			if(!dob.isEmpty())
			{
				dob.deleteRows("Schedule", (Criteria) null);			
				CommonUtil.getPersistence().update(dob);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		
	}
	/*
 	* This method will create a new Calendar Row
 	* @param ScheduleId    	
 	* @param schedulerDetails	
 	*/
	public static void createCalenderRow(Long scheduleID, Properties schedulerDetails) {
	 	// With REPEAT_FREQUENCY "weekly", DAY_OF_WEEK "2", HOURS "9" and MINUTES "30", the row
	 	// fires on day 2 at 9:30:00. A missing or non-numeric value throws and no row is added.
	 	try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			CalendarRowConfig calRowConf = new CalendarRowConfig();
			String repeatFrequency = (String) schedulerDetails.get("REPEAT_FREQUENCY");
			// Only MONTHLY and WEEKLY pick a day. Any other frequency sets no date or weekday and
			// relies on the schedule type alone.
			if (repeatFrequency.equalsIgnoreCase("MONTHLY")) {
				calRowConf.setDates(new int[] { Integer.parseInt((String) schedulerDetails.get("DATE_OF_MONTH")) });
			}
			else if (repeatFrequency.equalsIgnoreCase("WEEKLY")) {
				calRowConf.setDaysOfWeek(new int[] { Integer.parseInt((String) schedulerDetails.get("DAY_OF_WEEK")) });
			}
			if (schedulerDetails.containsKey("TIME_ZONE")) {
				calRowConf.setTimeZone(schedulerDetails.getProperty("TIME_ZONE"));
			}
			// Passed with its original case, not normalized like the comparisons above.
			calRowConf.setScheduleType(repeatFrequency);
			//We use a calendar schedule.
			calRowConf.setExecutionTime(Integer.parseInt((String) schedulerDetails.get("HOURS")),
								Integer.parseInt((String) schedulerDetails.get("MINUTES")), 0);
			// SCHEDULE_ID is set after conversion, because CalendarRowConfig carries no schedule
			// ID.
			Row r = calRowConf.toCalendarRow();
			r.set("SCHEDULE_ID", scheduleID);
			taskInputDO.addRow(r);
			//Adding the Task into DB
			p.add(taskInputDO);
	 	} catch (Exception e) {
	 		logger.log(Level.INFO, "Error in creating a row in calendar", e);
		}		
	}
	/**
	 * Writes a row only when REPEAT_FREQUENCY is "Hourly", ignoring case. Any other frequency
	 * returns without storing anything or logging.
	 */
	public static void createPeriodicRow(Long scheduleID, Properties schedulerDetails) {
		try {
			Persistence p = CommonUtil.getPersistence();
	        DataObject taskInputDO = p.constructDataObject();
	        String repeatFrequency = schedulerDetails.getProperty("REPEAT_FREQUENCY");
	        Row row = new Row("Periodic");
	        if("Hourly".equalsIgnoreCase(repeatFrequency))
	        {
	        // Columns are set by position, not by name. Positions 2 and 3 are left unset.
	        row.set(1, scheduleID);
	        row.set(4, Long.parseLong(schedulerDetails.get("TIME_PERIOD").toString()));
	        row.set(5, schedulerDetails.get("UNIT_OF_TIME").toString());
	        // Any value other than "true", in any case, gives false. A missing key throws on
	        // toString, and the row is then not added.
	        row.set(6, Boolean.parseBoolean(schedulerDetails.get("EXECUTE_IMMEDIATELY").toString()));
	        taskInputDO.addRow(row);
	        p.add(taskInputDO);
	        }
	}
	  catch(Exception ex){
	     logger.log(Level.INFO,"Error in creating a row in periodic",ex);
	 }
	}



	/*
	 * This method will create a new Schedule Row
	 * @param ScheduleId    	
	 * @param schedulename	
	 */
	public static void createScheduleRow(Long scheduleID, String scheduleName, String scheduleDescription) {
		// Adds a single Schedule row. Calendar and Periodic rows made later refer to it through
		// the same scheduleID.
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			Row r = new Row("Schedule");
			r.set("SCHEDULE_ID", scheduleID);
			r.set("SCHEDULE_NAME", scheduleName);
			r.set("DESCRIPTION", scheduleDescription);
			taskInputDO.addRow(r);
			//Adding the schedule into DB
			p.add(taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in schedule", e);
		}
		
	}

	/*
	 * This method will create a new Scheduled_Task Row
	 * @param scheduleName    	
    * @param taskName	
	 */
	public static void createScheduledTaskRow(String scheduleName, String taskName) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			// The Task_Input row added here has no columns set; it is handed to scheduleTask,
			// which binds taskName to the schedule found by scheduleName.
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			Row taskInputRow = new Row("Task_Input");
			taskInputDO.addRow(taskInputRow);
			s.scheduleTask(scheduleName, taskName, taskInputDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in creating a row in Task_Input table", e);
		} 
	}
	/*Stores a variable name and value as default task input
	 * for the given instance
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
	
	public static DataObject getSchedulerSettings(Long scheduleID) {
		DataObject sdob = null;
		try {
			// Returns null if the lookup fails.
			sdob = PersistenceUtil.getSchedule(scheduleID, true);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return sdob;
	}
	
	/**
	 * Fixed retry policy: up to 5 retries, 15 minutes apart, with factor 1.
	 */
	public static void createScheduledTaskRetry(long scheduleID, long taskID) {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject symParamDO = p.constructDataObject();
			Row symParamRow = new Row("ScheduledTask_Retry");
			symParamRow.set("SCHEDULE_ID", scheduleID);
			symParamRow.set("TASK_ID", taskID);
			symParamRow.set("RETRY_COUNT", 5);
			symParamRow.set("RETRY_TIME_PERIOD", 15L);
			symParamRow.set("RETRY_UNIT_OF_TIME", "minutes");
			symParamRow.set("RETRY_FACTOR", 1);
			symParamDO.addRow(symParamRow);
			CommonUtil.getPersistence().update(symParamDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}
	}
	
	/**
	 * Changes only the first Scheduled_Task row for this schedule. It sets TRANSACTION_TIME to -1
	 * and names the task engine's default retry handler class.
	 */
	public static void updateScheduledTask(long scheduleID) {
		try {
			Persistence p = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleID), 0);
			DataObject dObj = p.get("Scheduled_Task", c);
			Row r = dObj.getRow("Scheduled_Task");
			r.set("TRANSACTION_TIME", -1);
			r.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}
	}
	 /*
  	* This method will get the Scheduled Time from the Task_Input row
  	* @param SchedulerID
  	*/
	public static Object getScheduleTime(Long scheduleID) {
		// Returns the first matching row's SCHEDULE_TIME as stored, untyped. The result is null
		// when no row matches or the read fails.
		Object scheduleTime = null;
		try {
			Persistence p = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Task_Input",
								"SCHEDULE_ID"), scheduleID, 0);
			DataObject dObj = p.get("Task_Input", c);
			if (!dObj.isEmpty()) {
				Row r = dObj.getRow("Task_Input");
				scheduleTime = r.get("SCHEDULE_TIME");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in getting Schedule Time from DB", e);
		}
		return scheduleTime;
	}
	
	/**
	 * Schedule names are matched exactly. If several rows share a name, the first row's ID is
	 * used; null means no match.
	 */
	public static Long getScheduleID(String scheduleName) {
		Long scheduleID = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
			DataObject dObj = CommonUtil.getPersistence().get("Schedule", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("Schedule");
				scheduleID = (Long) row.get("SCHEDULE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return scheduleID;
	}
	
	public static Long getInstanceID(String scheduleName) {
		Long instanceID = null;
		try {
			// Depends on getScheduleID. When the name is unknown, the query runs with a null ID
			// and the result stays null.
			Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), getScheduleID(scheduleName), 0);
			DataObject dObj = CommonUtil.getPersistence().get("Task_Input", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("Task_Input");
				instanceID = (Long) row.get("INSTANCE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return instanceID;
	}
	
	


}
