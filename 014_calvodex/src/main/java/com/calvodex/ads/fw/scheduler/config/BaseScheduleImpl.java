/*
 * Builds and registers a task-engine schedule as one persistence data object. The object holds a
 * Schedule row, a TaskEngine_Task row naming the executor class, a Scheduled_Task link row, a
 * Task_Input row with the first run time, the subclass's row from getConfigRow, and any dependent
 * data object. The built object is cached in scheduleDobj, so setters must run before the first
 * getDataObject or createSchedule call; later changes are not applied to it. createSchedule hands
 * the cached object to the scheduler.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BaseScheduleImpl implements Schedule {

	private String className = null;
	protected Row scheduleRow = null;
    protected DataObject scheduleDobj = null;
    protected DataObject depedntDO = null;
    protected Date initialScheduleTime = null;
    private boolean isExecuteImediately = false;
    private boolean skipMissedSchedule = false;
    private UnitofTime unitsOfTime = null;
    private static final String HARDCODED_CALENDAR_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Both subclasses use this to write START_DATE, END_DATE and SCHEDULE_TIME as local date-time
     * text in year-month-day hour:minute:second order.
     */
    public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(HARDCODED_CALENDAR_DATEFORMAT);
    
    /**
     * Subclasses store each constant's getCondnString text in the UNIT_OF_TIME column, and
     * CalendarScheduleImpl switches on the constant to scale TIME_OF_DAY.
     */
    public static enum UnitofTime
    {
    	HOURS("Hours"),
    	MINUTES("Minutes"),
    	SECONDS("Seconds");
    	
    	String condn = null;
    	UnitofTime(String type)
    	{
    		this.condn = type;
    	}
    	public String getCondnString()
    	{
    		return condn;
    	}
    }
	
    /**
     * Only the Schedule row is created here; className goes into the TaskEngine_Task row later,
     * when the data object is built.
     */
    public BaseScheduleImpl(String scheduleName, String className, String scheduleDescription) {
		
		this.className = className;
		
		scheduleRow = new Row("Schedule");
    	scheduleRow.set("SCHEDULE_NAME", scheduleName);
    	scheduleRow.set("DESCRIPTION", scheduleDescription);
    }
    
	@Override
	public String getScheduleExecutor() {
		
		return className;
	}
	
	@Override
	public void addDependentDO(DataObject dobj)
	{
		this.depedntDO = dobj;
	}
	
    /**
     * Builds the data object on first use, then passes it to the scheduler's updateSchedule.
     * Data-access failures pass through unchanged, and any other exception from that call is
     * replaced by status 65535. The cached object is returned, so a second call sends the same
     * object again rather than rebuilding it.
     */
    public DataObject createSchedule() throws DataAccessException, BaseStatusCode {
		
    	if (scheduleDobj == null) {
    		getDataObject();
		}
    	
    	try {
    		
    		SchedulerUtil.getScheduler().updateSchedule(scheduleDobj);
    		
    	} 
    	catch (DataAccessException dae) {
			
    		throw dae;
		}
    	catch (Exception exp) {
			
    		throw BaseStatusCode.getBaseStatusCode(65535);
		}
    	
    	return scheduleDobj;
	}
    
    /**
     * Returns the cached object when there is one. SCHEDULE_ID and TASK_ID are read from the
     * Schedule and task rows just added, so the Scheduled_Task and Task_Input rows point at the
     * same schedule and task. SCHEDULE_MODE is fixed at 1.
     */
    public DataObject getDataObject() throws DataAccessException, BaseStatusCode {

    	if(scheduleDobj != null) {
    		
    		return scheduleDobj;
    	}
    	
    	scheduleDobj = CommonUtil.getPersistence().constructDataObject();
    	
    	scheduleDobj.addRow(scheduleRow);
    	
    	Row taskengineRow = new Row("TaskEngine_Task");
    	taskengineRow.set("TASK_NAME", scheduleRow.get("SCHEDULE_NAME"));
    	taskengineRow.set("CLASS_NAME", getScheduleExecutor());
    	
    	scheduleDobj.addRow(taskengineRow);
    	
    	Row row = new Row("Scheduled_Task");
    	row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
    	row.set("TASK_ID", taskengineRow.get("TASK_ID"));
    	row.set("SKIP_MISSED_SCHEDULE", isSkipMissedSchedule());
    	row.set("SCHEDULE_MODE", 1);
    	scheduleDobj.addRow(row);
    	
        	row = new Row("Task_Input");
    	row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
    	// Calls the possibly overridden getInitialScheduleTime once; the calendar subclass
    	// computes the next matching run time there.
    	row.set("SCHEDULE_TIME", DATEFORMAT.format(getInitialScheduleTime()));
    	row.set("TASK_ID", taskengineRow.get("TASK_ID"));
    	scheduleDobj.addRow(row);
    	    	
    	// Subclasses throw status 7427 here when their settings are incomplete; the partly
    	// filled scheduleDobj is then dropped so the next call builds it again.
    	try {
    		scheduleDobj.addRow(getConfigRow());
    	
    		if (depedntDO != null) {
    		
    			// Appending merges the dependent rows into this object, so they go to the
    			// scheduler in the same call as the schedule.
    			scheduleDobj.append(depedntDO);
			}
    	} catch (Exception e) {
    		scheduleDobj = null;
    		throw e;
    	}
    	
    	return scheduleDobj;
		
	}

	/**
	 * @return the isExecuteImediately
	 */
	public boolean isExecuteImediately() {
		return isExecuteImediately;
	}

	/**
	 * @param isExecuteImediately the isExecuteImediately to set
	 */
	public void setExecuteImediately(boolean isExecuteImediately) {
		this.isExecuteImediately = isExecuteImediately;
	}

	@Override
	public Object getScheduleId() {
		
		// The Scheduled_Task, Task_Input and config rows copy this same value.
		return scheduleRow.get("SCHEDULE_ID");
	}

	public void setInitialScheduleTime(Date date) {

		this.initialScheduleTime = date;
	}

	/**
	 * With no time set, each call returns a new current time, so two calls can differ by a few
	 * milliseconds.
	 */
	public Date getInitialScheduleTime() {
		
		if (initialScheduleTime == null) {
			
			return new Date();
		}
		return initialScheduleTime;
	}

	/**
	 * Stores each map entry as one Default_Task_Input row, keyed by the instance id taken from the
	 * first Task_Input row, and adds all of them in one persistence call. Status 7427 is thrown
	 * when the data object has not been built yet or the map is empty. The Task_Input row must
	 * already carry an INSTANCE_ID, which this class never sets.
	 */
	public void setDefaultTaskInput(HashMap<String, String> variables) throws DataAccessException, BaseStatusCode{
		
		if (scheduleDobj != null && !variables.isEmpty()) {

			DataObject dobj = CommonUtil.getPersistence().constructDataObject();
			Long instanceId = Long.parseLong(scheduleDobj.getFirstRow("Task_Input").get("INSTANCE_ID").toString());
			
			Set<Map.Entry<String, String>> set = variables.entrySet();
	        Iterator<Map.Entry<String, String>> iter = set.iterator();
	        
	        while(iter.hasNext()) {
	        	
	            Map.Entry<String, String> mapEntry = (Map.Entry<String, String>)iter.next();
	            
	            Row row = new Row("Default_Task_Input");
		    	row.set("INSTANCE_ID", instanceId);
		    	row.set("VARIABLE_NAME", mapEntry.getKey());
		    	row.set("VARIABLE_VALUE", mapEntry.getValue());
		    	dobj.addRow(row);
		    }

	        CommonUtil.getPersistence().add(dobj);
			
		}
		else {
			
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public UnitofTime getUnitsOfTime() {
		return unitsOfTime;
	}

	public void setUnitsOfTime(UnitofTime unitsOfTime) {
		this.unitsOfTime = unitsOfTime;
	}

	public boolean isSkipMissedSchedule() {
		return skipMissedSchedule;
	}

	public void setSkipMissedSchedule(boolean skipMissedSchedule) {
		this.skipMissedSchedule = skipMissedSchedule;
	}
}
