package com.calvodex.rmp.scheduler;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Map;

/**
 * One named task class on one named stored schedule of the task engine: the schedule's time is
 * set first, then the task is put on it with its inputs.
 */
public class ScheduleManager {

	/** Day of the week a week-of-month schedule runs on (1 = Sunday). */
	private static final int MONTHLY_RUN_DAY = 1;

	private final String taskName;
	private final String className;
	private final String scheduleName;

	public ScheduleManager(String taskName, String className, String scheduleName) {
		this.taskName = taskName;
		this.className = className;
		this.scheduleName = scheduleName;
	}

	/**
	 * Stores the schedule to run every month, without end, at hour:minute on the first day of each
	 * given week of the month; returns the schedule id.
	 */
	public Long setInfiniteMonthlySchedule(int hour, int minute, int[] weeksOfMonth) throws Exception {
		CalendarRowConfig calendar = new CalendarRowConfig();
		calendar.setScheduleType(CalendarRowConfig.ScheduleType.MONTHLY);
		calendar.setExecutionTime(hour, minute, 0);
		calendar.setWeeksOfMonth(weeksOfMonth);
		// Only this day of each listed week runs. Weeks that are not listed never run.
		calendar.setDaysOfWeek(new int[] { MONTHLY_RUN_DAY });
		// All twelve month values, 0 to 11, so the schedule runs every month.
		calendar.setMonths(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });

		DataObject schedule = CommonUtil.getPersistence().constructDataObject();
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION", scheduleName);
		schedule.addRow(scheduleRow);
		// SCHEDULE_ID has to be generated before the add, so the calendar row can point at the
		// schedule row and both rows are stored in one add.
		DataAccess.fillGeneratedValues(schedule);
		Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
		Row calendarRow = calendar.toCalendarRow();
		calendarRow.set("SCHEDULE_ID", scheduleId);
		schedule.addRow(calendarRow);
		CommonUtil.getPersistence().add(schedule);
		LogWriter.general.info("Created the monthly schedule " + scheduleName + " (" + scheduleId + ")");
		return scheduleId;
	}

	/**
	 * Puts the task (its class stored under the task name when not there yet) on the schedule, with
	 * the inputs as its default task inputs.
	 */
	public void scheduleTask(Map<String, String> inputs) throws Exception {
		// The task row is written only once per task name. An existing task keeps its stored
		// CLASS_NAME even when className differs.
		if (PersistenceUtil.getIDByNameForTask(taskName) == null) {
			DataObject task = CommonUtil.getPersistence().constructDataObject();
			Row taskRow = new Row("TaskEngine_Task");
			taskRow.set("TASK_NAME", taskName);
			taskRow.set("CLASS_NAME", className);
			task.addRow(taskRow);
			CommonUtil.getPersistence().add(task);
		}
		DataObject taskInput = CommonUtil.getPersistence().constructDataObject();
		Row inputRow = new Row("Task_Input");
		taskInput.addRow(inputRow);
		// With null inputs the task is scheduled with no default inputs.
		if (inputs != null) {
			for (Map.Entry<String, String> input : inputs.entrySet()) {
				Row defaultInput = new Row("Default_Task_Input");
				// This links each default input to the Task_Input row held in the same data
				// object.
				defaultInput.set("INSTANCE_ID", inputRow.get("INSTANCE_ID"));
				defaultInput.set("VARIABLE_NAME", input.getKey());
				defaultInput.set("VARIABLE_VALUE", input.getValue());
				taskInput.addRow(defaultInput);
			}
		}
		((Scheduler) BeanUtil.lookup("Scheduler")).scheduleTask(scheduleName, taskName, taskInput);
		LogWriter.general.info("Scheduled the task " + taskName + " on " + scheduleName);
	}
}
