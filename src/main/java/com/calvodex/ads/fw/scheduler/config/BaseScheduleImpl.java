/*
 * Builds the persistence DataObject for one scheduled task. It joins a Schedule row, a
 * TaskEngine_Task row, a Scheduled_Task row and a Task_Input row, then appends the subclass's own
 * config row from getConfigRow and any dependent DataObject. getDataObject builds this object once
 * and caches it in scheduleDobj. createSchedule reuses that cache and hands the whole object to
 * SchedulerUtil.getScheduler().updateSchedule. setDefaultTaskInput needs the cached object to
 * exist first, because it reads the Task_Input row's INSTANCE_ID.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BaseScheduleImpl implements Schedule {

	/**
	 * Executor class name; it is written to TaskEngine_Task.CLASS_NAME.
	 */
	private String className = null;
	protected Row scheduleRow = null;
	protected DataObject scheduleDobj = null;
	/**
	 * Optional extra rows that are appended last, after the config row, when the DataObject is
	 * built.
	 */
	protected DataObject depedntDO = null;

	/**
	 * A null value means "now", taken at the moment getInitialScheduleTime is called.
	 */
	protected Date initialScheduleTime = null;
	private boolean isExecuteImediately = false;
	private boolean skipMissedSchedule = false;
	private UnitofTime unitsOfTime = null;

	private static final String HARDCODED_CALENDAR_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Formats the schedule times stored in Task_Input and in the periodic config row as 24-hour
	 * text, using the JVM's default time zone.
	 */
	public static final SimpleDateFormat DATEFORMAT =
			new SimpleDateFormat(HARDCODED_CALENDAR_DATEFORMAT);

	/**
	 * Subclasses write condn into the UNIT_OF_TIME column, for example MINUTES becomes "Minutes".
	 */
	public enum UnitofTime
	{
		HOURS("Hours"), MINUTES("Minutes"), SECONDS("Seconds");
		String condn = null;
		UnitofTime(String type)
		{
			condn = type;
		}
		public String getCondnString(){
			return condn;
		}
	}

	/**
	 * SCHEDULE_ID is never set in this class. getScheduleId and the child rows built in
	 * getDataObject all read it back from scheduleRow.
	 */
	public BaseScheduleImpl(String scheduleName, String className, String scheduleDescription) {
		this.className = className;
		this.scheduleRow = new Row("Schedule");
		this.scheduleRow.set("SCHEDULE_NAME", scheduleName);
		this.scheduleRow.set("DESCRIPTION", scheduleDescription);
	}

	@Override
	public String getScheduleExecutor(){
		return this.className;
	}

	@Override
	public void addDependentDO(DataObject dobj){
		this.depedntDO = dobj;
	}

	@Override
	public DataObject createSchedule() throws DataAccessException,
	                                   BaseStatusCode {
		// The build happens lazily on the first call. A BaseStatusCode thrown while building is
		// not caught below and reaches the caller directly.
		if(this.scheduleDobj == null)
			this.getDataObject();

		try {
			SchedulerUtil.getScheduler().updateSchedule(this.scheduleDobj);
			return this.scheduleDobj;
		}
		catch(DataAccessException dae){
			throw dae;
		}
		catch(Exception exp){
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	@Override
	public DataObject getDataObject() throws DataAccessException,
	                                  BaseStatusCode {
		// The object is cached after the first successful build, so later setter calls do not
		// change it.
		if(this.scheduleDobj != null)
			return this.scheduleDobj;

		this.scheduleDobj =
				CommonUtil.getPersistence().constructDataObject();
		this.scheduleDobj.addRow(this.scheduleRow);

		Row taskengineRow = new Row("TaskEngine_Task");
		taskengineRow.set("TASK_NAME", this.scheduleRow.get("SCHEDULE_NAME"));
		taskengineRow.set("CLASS_NAME", this.getScheduleExecutor());
		this.scheduleDobj.addRow(taskengineRow);

		Row row = new Row("Scheduled_Task");
		// The child rows copy their ids from the same scheduleRow and taskengineRow objects added
		// above, which keeps all four rows linked to one schedule and one task.
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		row.set("TASK_ID", taskengineRow.get("TASK_ID"));
		row.set("SKIP_MISSED_SCHEDULE", this.isSkipMissedSchedule());
		row.set("SCHEDULE_MODE", 1);
		this.scheduleDobj.addRow(row);

		row = new Row("Task_Input");
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		// The time comes from the overridable getInitialScheduleTime and is stored as formatted
		// text, not as a Date.
		row.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(this.getInitialScheduleTime()));
		row.set("TASK_ID", taskengineRow.get("TASK_ID"));
		this.scheduleDobj.addRow(row);

		// getConfigRow throws 7427 when the subclass settings are incomplete, so call it before
		// anything is persisted. The partly filled scheduleDobj is then dropped so the next call
		// builds it again.
		try {
			this.scheduleDobj.addRow(this.getConfigRow());

			/** If Dependent Row is Present
			 * append those Dependent DO
			 * In the Current Schedule Structure
			 */
			if(this.depedntDO != null)
				this.scheduleDobj.append(this.depedntDO);
		} catch (Exception e) {
			this.scheduleDobj = null;
			throw e;
		}

		return this.scheduleDobj;
	}


	public boolean isExecuteImediately() {
		return isExecuteImediately;
	}

	public void setExecuteImediately(boolean isExecuteImediately) {
		this.isExecuteImediately = isExecuteImediately;
	}

	@Override
	public Object getScheduleId(){
		return this.scheduleRow.get("SCHEDULE_ID");
	}

	public void setInitialScheduleTime(Date date){
		this.initialScheduleTime = date;
	}

	public Date getInitialScheduleTime(){
		// With no time set, each call returns a fresh current time.
		if(this.initialScheduleTime == null)
			return new Date();
		return this.initialScheduleTime;
	}

	public void setDefaultTaskInput(HashMap<String, String> variables)
	       throws DataAccessException, BaseStatusCode {
		// Call getDataObject or createSchedule first. Calling this before the object is built, or
		// with an empty map, throws status 7427.
		if(this.scheduleDobj == null || variables.isEmpty())
			throw BaseStatusCode.getBaseStatusCode(7427);

		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		// The instance id is taken from the cached Task_Input row as text and parsed, so that
		// column must hold a value that parses as a long.
		Long instanceId =
		     Long.parseLong((this.scheduleDobj.getFirstRow("Task_Input")).get("INSTANCE_ID").toString());

		Set<Map.Entry<String, String>> set = variables.entrySet();
		Iterator<Map.Entry<String, String>> iter = set.iterator();

		// Each map entry becomes one Default_Task_Input row. For example, {a=1, b=2} gives two
		// rows sharing the same INSTANCE_ID.
		while(iter.hasNext()){
			Map.Entry<String, String> mapEntry = iter.next();
			Row row = new Row("Default_Task_Input");
			row.set("INSTANCE_ID", instanceId);
			row.set("VARIABLE_NAME", mapEntry.getKey());
			row.set("VARIABLE_VALUE", mapEntry.getValue());
			dobj.addRow(row);
		}

		// These rows are persisted in their own add call, separately from scheduleDobj.
		CommonUtil.getPersistence().add(dobj);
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
