package com.calvodex.o365.server.management;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The schedules that run again the inputs of a management task that had to wait (PAUSE, stored as
 * PENDING_DELAYED_TASK against the schedule), e.g. for a mailbox that is not there yet after its
 * license was given. The schedule repeats until a run leaves nothing waiting and disables it; its
 * task reads the run's ids from the schedule's Default_Task_Input variables.
 */
public class DelayTaskUtil {

	private static final Logger logger = Logger.getLogger("O365Logger");

	/** The task engine task that runs the waiting inputs again. */
	public static final String DELAYED_TASK_NAME = "O365DelayedManagementTask";

	/** Minutes between two tries when the caller gives no delay. */
	private static final long DEFAULT_DELAY_MINUTES = 60L;

	/** The delay schedule of a management task run (TASK_EXECUTION_ID); returns the schedule id. */
	public static Long createDelayedTask(Long taskExecutionId, Long delayInMinutes) throws Exception {
		return createDelayedTask(taskExecutionId, null, null, null, null, null, delayInMinutes);
	}

	/**
	 * The delay schedule of a run given by its execution, or (for automations and flows) by its
	 * task, value map, task input, template and account; the ids given are kept with the schedule.
	 * Returns the schedule id.
	 */
	public static Long createDelayedTask(Long taskExecutionId, Long taskId, Long valueMapId, Long taskInputId, Long templateId, Long accountId, Long delayInMinutes) throws Exception {
		// A null, 0 or negative delay falls back to 60 minutes.
		long minutes = delayInMinutes == null || delayInMinutes < 1 ? DEFAULT_DELAY_MINUTES : delayInMinutes;
		JSONObject scheduleProps = new JSONObject();
		// The timestamp keeps names distinct when the same run is delayed again.
		scheduleProps.put("SCHEDULE_NAME", "O365_Delayed_Task_" + (taskExecutionId != null ? taskExecutionId : taskInputId) + "_" + System.currentTimeMillis());
		scheduleProps.put("DESCRIPTION", "Delayed management task" + (taskExecutionId != null ? " of execution id:" + taskExecutionId : " of task input id:" + taskInputId));
		scheduleProps.put("SCHEDULE_FREQUENCY", "Hourly");
		// The minutes are split into hours and minutes; for example, 90 gives 1 and 30.
		scheduleProps.put("TIME_OF_DAY", minutes / 60);
		scheduleProps.put("MIN_OF_HOUR", minutes % 60);
		scheduleProps.put("TASK_NAME", DELAYED_TASK_NAME);
		DataObject scheduleDO = new WritableDataObject();
		SchedulerUtil.populateScheduleTables(scheduleProps, scheduleDO);
		// The variables hang off the schedule's Task_Input row through its INSTANCE_ID.
		Row taskInputRow = scheduleDO.getFirstRow("Task_Input");
		addVariable(scheduleDO, taskInputRow, "TASK_EXECUTION_ID", taskExecutionId);
		addVariable(scheduleDO, taskInputRow, "TASK_ID", taskId);
		addVariable(scheduleDO, taskInputRow, "VALUE_MAP_ID", valueMapId);
		addVariable(scheduleDO, taskInputRow, "TASK_INPUT_ID", taskInputId);
		addVariable(scheduleDO, taskInputRow, "TEMPLATE_ID", templateId);
		addVariable(scheduleDO, taskInputRow, "O365_ACCOUNT_ID", accountId);
		// The schedule and its variables are stored in one add. SCHEDULE_ID is read only after the
		// add.
		CommonUtil.getPersistenceLite().add(scheduleDO);
		Long scheduleId = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
		logger.log(Level.INFO, "DelayTaskUtil:: delay schedule " + scheduleId + " created for execution " + taskExecutionId + ", task input " + taskInputId);
		return scheduleId;
	}

	/** Turns the delay schedule on or off. */
	public static void enableDisableSchedule(Long scheduleId, boolean enable) throws Exception {
		// The status is passed as the text "true" or "false".
		SchedulerUtil.changeStatus(scheduleId, String.valueOf(enable));
	}

	private static void addVariable(DataObject scheduleDO, Row taskInputRow, String name, Long value) throws Exception {
		// A null id adds no variable, so the task finds that variable absent.
		if (value == null) {
			return;
		}
		Row variable = new Row("Default_Task_Input");
		variable.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
		variable.set("VARIABLE_NAME", name);
		// Stored as text; the reading task must parse it back to a number.
		variable.set("VARIABLE_VALUE", String.valueOf(value));
		scheduleDO.addRow(variable);
	}
}
