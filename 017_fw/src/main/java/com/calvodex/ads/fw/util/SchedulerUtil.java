/*
 * Static helpers that read and write task-engine scheduling tables through the shared persistence
 * layer: Schedule rows, calendar rows, scheduled tasks with an empty task input, retry settings,
 * and lookups of a schedule's settings and time. Every method catches any exception and logs it at
 * INFO, so callers get no failure signal; writers just return and readers return null. Schedule,
 * calendar and retry rows are keyed by the caller's schedule ID, while scheduling a task goes by
 * schedule name.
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

public class SchedulerUtil 
{
	private static Logger logger = Logger.getLogger("ADSLogger");
		
	public static void deleteScheduleRow(Long scheduleID)
	{
		try
		{
			// The fetched object holds only the Schedule rows matching this ID.
			DataObject dob = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(!dob.isEmpty())
			{
				// A null criteria deletes every Schedule row in the fetched object, which is only
				// the matched ID.
				dob.deleteRows("Schedule", (Criteria) null);
				CommonUtil.getPersistence().update(dob);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}
	
	
	/**
	 * All values in schedulerDetails must be Strings, because they are cast and parsed. A missing
	 * REPEAT_FREQUENCY, or a missing or non-numeric field, throws an exception that is logged, and
	 * no row is added.
	 */
	public static void createCalenderRow(Long scheduleID, Properties schedulerDetails)
	{
		try
		{
			Persistence p = (Persistence) CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			
			CalendarRowConfig calRowConf= new CalendarRowConfig();
			
			String repeatFrequency = (String)schedulerDetails.get("REPEAT_FREQUENCY");
			
			if(repeatFrequency.equalsIgnoreCase("MONTHLY"))
			{
				// For example, DATE_OF_MONTH "15" gives dates {15}. Frequencies other than MONTHLY
				// and WEEKLY set neither dates nor weekdays.
				calRowConf.setDates(new int[]{Integer.parseInt((String)schedulerDetails.get("DATE_OF_MONTH"))});
			}
			else if(repeatFrequency.equalsIgnoreCase("WEEKLY"))
			{
				calRowConf.setDaysOfWeek(new int[]{Integer.parseInt((String)schedulerDetails.get("DAY_OF_WEEK"))});
			}
			
			calRowConf.setScheduleType(repeatFrequency);
			// Seconds are always zero, so HOURS "9" and MINUTES "30" give 9:30:00.
			calRowConf.setExecutionTime(Integer.parseInt((String)schedulerDetails.get("HOURS")),Integer.parseInt((String)schedulerDetails.get("MINUTES")),0);
			Row r = calRowConf.toCalendarRow();
			
			// Ties the calendar row to the schedule by the caller's ID.
			r.set("SCHEDULE_ID", scheduleID);
			
			taskInputDO.addRow(r);
			
			p.add(taskInputDO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in creating a row in calendar", e);
		}
	}
	
	
	public static void createScheduleRow(Long scheduleID, String scheduleName, String scheduleDescription)
	{
		try
		{
			Persistence p = (Persistence) CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			Row r =  new Row("Schedule");
			r.set("SCHEDULE_ID", scheduleID);
			r.set("SCHEDULE_NAME", scheduleName);
			r.set("DESCRIPTION", scheduleDescription);			
			taskInputDO.addRow(r);			
			p.add(taskInputDO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in creating a row in schedule", e);
		}
	}
	
	
	public static void createScheduledTaskRow(String scheduleName, String taskName)
	{
		try
		{
			Persistence p = (Persistence) CommonUtil.getPersistence();
			DataObject taskInputDO = p.constructDataObject();
			Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
			// The Task_Input row is added with no columns set; the Scheduler bean does the
			// scheduling with it.
			Row taskInputRow = new Row("Task_Input");
			taskInputDO.addRow(taskInputRow);
			
			s.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in creating a row in Task_Input table", e);
		}
	}
	
	/**
	 * Returns null if the lookup throws.
	 */
	public static DataObject getSchedulerSettings(Long scheduleID)
	{
		DataObject sdob = null;
		
		try
		{
			sdob = PersistenceUtil.getSchedule(scheduleID, true);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
		
		return sdob;
	}
	
	public static void createScheduledTaskRetry(long scheduleID, long taskID)
	{
		try
		{
			Persistence p = (Persistence) CommonUtil.getPersistence();
			DataObject symParamDO = p.constructDataObject();
			Row symParamRow = new Row("ScheduledTask_Retry");
			symParamRow.set("SCHEDULE_ID", (long)scheduleID);
			symParamRow.set("TASK_ID", (long)taskID);
			// Fixed retry policy: up to 5 retries, 15 minutes apart, factor 1.
			symParamRow.set("RETRY_COUNT", 5);
			symParamRow.set("RETRY_TIME_PERIOD", 15L);
			symParamRow.set("RETRY_UNIT_OF_TIME", "minutes");
			symParamRow.set("RETRY_FACTOR", 1);
			symParamDO.addRow(symParamRow);
			CommonUtil.getPersistence().update(symParamDO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}
	}
	
	public static void updateScheduledTask(long scheduleID)
	{
		try
		{
			Persistence p = (Persistence) CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
			DataObject dObj = p.get("Scheduled_Task", c);
			// getRow returns the first Scheduled_Task row. If none matched, r is null, set throws,
			// and the exception is logged with nothing written.
			Row r =dObj.getRow("Scheduled_Task");
			r.set("TRANSACTION_TIME", -1);
			r.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in updating scheduler_retry handler settings into DB", e);
		}
	}

	/**
	 * Returns SCHEDULE_TIME from the first Task_Input row for the ID, as the stored object. It
	 * returns null when no row matches or when an error occurs.
	 */
	public static Object getScheduleTime(Long scheduleID) 
	{
		Object scheduleTime = null;
		try
		{
			Persistence p = (Persistence) CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
			DataObject dObj = p.get("Task_Input", c);
			if(!dObj.isEmpty())
			{
				Row r =dObj.getRow("Task_Input");
				scheduleTime = r.get("SCHEDULE_TIME");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in getting Schedule Time from DB", e);
		}
		return scheduleTime;
	}
}
