/*
 * Writes and reads task-engine scheduling data through the shared persistence layer. It covers a
 * Schedule row, a calendar row built from repeat settings, a task bound to a schedule by name, and
 * loading or deleting a schedule by id. The rows are linked only through the schedule id or name
 * the caller passes in. Every method catches and prints its own exceptions, so callers get no
 * failure signal.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerHandler{

	private static Logger logger = Logger.getLogger("ADSLogger");
	public static void deleteScheduleRow(Long scheduleID){
		try{
				// If any Schedule rows match the id, all Schedule rows in that loaded object are
				// deleted and the change is written back. An empty result changes nothing.
				DataObject dob=CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),scheduleID, 0)); 
				if(!dob.isEmpty()){
					dob.deleteRows("Schedule",(Criteria) null);
					CommonUtil.getPersistence().update(dob);
				}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
		public static void createCalenderRow(Long scheduleID,Properties schedulerDetails){
		try{
		 Persistence p=CommonUtil.getPersistence();	    	
			DataObject taskInputDO=p.constructDataObject(); 
			  CalendarRowConfig calRowConf = new CalendarRowConfig();
			  String repeatFrequency =(String) schedulerDetails.get("REPEAT_FREQUENCY");
					  // MONTHLY reads DATE_OF_MONTH and WEEKLY reads DAY_OF_WEEK, both as numeric
					  // strings. Any other frequency sets no dates. A missing REPEAT_FREQUENCY
					  // throws, and the exception is caught and logged.
					  if(repeatFrequency.equalsIgnoreCase("MONTHLY")){
						  int dateOfMonth = Integer.parseInt((String) schedulerDetails.get("DATE_OF_MONTH"));
						  calRowConf.setDates(new int[]{dateOfMonth});
					  }
					  else if(repeatFrequency.equalsIgnoreCase("WEEKLY")){
						  int dateOfWeek = Integer.parseInt((String) schedulerDetails.get("DAY_OF_WEEK"));
						  calRowConf.setDaysOfWeek(new int[]{dateOfWeek});
					  }
					  calRowConf.setScheduleType(repeatFrequency);
					  // Runs at HOURS:MINUTES with seconds fixed at zero; for example, "14" and
					  // "30" give 14:30:00. A non-numeric value throws NumberFormatException,
					  // which is caught.
					  calRowConf.setExecutionTime(Integer.parseInt((String) schedulerDetails.get("HOURS")), Integer.parseInt((String) schedulerDetails.get("MINUTES")), 0);
					  Row r = calRowConf.toCalendarRow();
					  // Ties the calendar row to its Schedule row through the shared id.
					  r.set("SCHEDULE_ID",scheduleID);
					  taskInputDO.addRow(r);
					  p.add(taskInputDO);
			  }
		catch(Exception e){
			e.printStackTrace();
		logger.log(Level.INFO,"Error in creating a row in calendar");
		}	    
}

	
	public static void createScheduleRow(Long scheduleID,String scheduleName,String scheduleDescription){
		try{
		  Persistence p=CommonUtil.getPersistence();  	
			DataObject taskInputDO=p.constructDataObject(); 
				Row r = new Row("Schedule");
				r.set("SCHEDULE_ID",scheduleID);
				r.set("SCHEDULE_NAME",scheduleName);
				r.set("DESCRIPTION", scheduleDescription);
				taskInputDO.addRow(r);
		   p.add(taskInputDO);
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"Error in creating a row in schedule");
		}	    
}

	public static void createScheduledTaskRow(String scheduleName,String taskName){
		try{
			Persistence p=CommonUtil.getPersistence();  	
			DataObject taskInputDO=p.constructDataObject(); 
			Scheduler s = (Scheduler)BeanUtil.lookup("Scheduler");
			  // The task is scheduled with an empty Task_Input row as its input.
			  Row taskInputRow = new Row("Task_Input");
			  taskInputDO.addRow(taskInputRow);
			  s.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"Error in creating a row in Task_Input table");
		}	    
}
	public static DataObject getSchedulerSettings(final Long scheduleID){
		DataObject sdob = null;
		try {
				// Returns null if the lookup throws.
				sdob = PersistenceUtil.getSchedule(scheduleID, true);
				}catch (Exception e) {
						e.printStackTrace();
					}
			return sdob;
}	
}
