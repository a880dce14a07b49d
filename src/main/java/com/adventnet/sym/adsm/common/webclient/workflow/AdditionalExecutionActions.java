/*
 * Base class for workflow actions that run once a request is executed. It holds the action's id,
 * name, value and request context, which are filled through setActionProps and the setters. It
 * also offers fillTimeBasedSchedule, which writes a schedule, its calendar row, a scheduled task
 * and that task's input into a caller-supplied DataObject and returns the new schedule id.
 * setDelayedTaskProps must be called before fillTimeBasedSchedule for it to change the admin
 * status of the task row. executeAction does nothing here; subclasses are expected to override it.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.AdditionalExecutionActionInterface;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class AdditionalExecutionActions implements AdditionalExecutionActionInterface
{
	protected static Logger out = Logger.getLogger("WFLogger");
	protected Long actionId = null;
	protected String actionName = "";
	protected String value = "";
	protected String valueFormat = "";
	protected Long requestId = null;
	protected Boolean isCVCRequest = false;
	protected Boolean isAutomationTask = false;
	protected  Integer subCategoryId = null;
	protected HashMap<String, ArrayList<String>> groupUserSuccessMap = null;
	protected Properties delayedTaskProps = null;
	
	//Constants
	public static final Long REVERT_PERMISSION_DURATION = 1L;
	public static final Long REVERT_MEMBERSHIP_DURATION = 2L;
	public static final Long REVERT_ENABLE_USER_DURATION = 3L;
	
	public void setRequestId(Long requestId)
	{
		this.requestId = requestId;
	}
	
	/**
	 * Every value is cast straight from the Properties, so a value of another type throws
	 * ClassCastException. requestId is overwritten from the props, which replaces any value given
	 * earlier to setRequestId. subCategoryId is derived from that new requestId, so the prop must
	 * be present for the lookup. valueFormat, isCVCRequest and isAutomationTask are not touched
	 * here.
	 */
	public void setActionProps(Properties prop)
	{
		this.actionId = (Long) prop.get("actionId");
		this.actionName = (String) prop.get("actionName");
		this.value = (String) prop.get("value");
		this.requestId = (Long) prop.get("requestId");
		this.subCategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
		this.groupUserSuccessMap = (HashMap) prop.get("groupUserSuccessMap");
	}
	
	public void setIsCVCRequest(Boolean isCVCRequest)
	{
		this.isCVCRequest = isCVCRequest;
	}
	
	public void setIsAutomationTask(Boolean isAutomationTask)
	{
		this.isAutomationTask = isAutomationTask;
	}
	
	public void executeAction()
	{
		//To be implemented by the children
	}
	
	/**
	 * Adds the rows to schedulerDataObject in a fixed order: Schedule, then the given calendar
	 * row, then Scheduled_Task, then Task_Input. The Schedule row's SCHEDULE_ID is copied into
	 * each later row before generated values are filled, so all of them point at the same
	 * schedule. On DataAccessException the trace is printed and 0 is returned instead of an id.
	 */
	public Long fillTimeBasedSchedule(DataObject schedulerDataObject, String scheduleName, Row calRow)
        {
                Long scheduleId = 0l;
                try
                {
                        Row schRow = new Row("Schedule");
                        schRow.set("SCHEDULE_NAME", scheduleName);
                        schedulerDataObject.addRow(schRow);

                        // The caller builds calRow; this method only links it to the new schedule.
                        calRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
                        schedulerDataObject.addRow(calRow);

                        Row taskRow = new Row("Scheduled_Task");
                        // delayed tasks are created in a different admin status
                        if(delayedTaskProps == null)
                        	taskRow.set("ADMIN_STATUS", Integer.valueOf(3));
                        else
                        	taskRow.set("ADMIN_STATUS", Integer.valueOf(4));
                        taskRow.set("AUDIT_FLAG", true);
                        taskRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
                        taskRow.set("TASK_ID", SchedulerUtil.getTaskID("TimeBasedExecutionTask"));
                        taskRow.set("TRANSACTION_TIME", -1);
                        schedulerDataObject.addRow(taskRow);

                        Row task_input_row = new Row("Task_Input");
                        task_input_row.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
                        task_input_row.set("TASK_ID", SchedulerUtil.getTaskID("TimeBasedExecutionTask"));
                        // This must run after the calendar row is added, because the next run time
                        // is computed from the DataObject as it stands at this point.
                        Long time = ScheduleUtil.calculateNextScheduleTime(schedulerDataObject, new Long(-1), false);
                        task_input_row.set("SCHEDULE_TIME", new Timestamp(time));
                        schedulerDataObject.addRow(task_input_row);

                        // SCHEDULE_ID is read only after this call, so the returned id is the
                        // filled-in value and not the placeholder taken before.
                        DataAccess.fillGeneratedValues(schedulerDataObject);
                        scheduleId = (Long)schRow.get("SCHEDULE_ID");
                }
                catch(DataAccessException e)
                {
                        e.printStackTrace();
                }
                return scheduleId;

        }

    public void setDelayedTaskProps(Properties delayedTaskProps) {
        this.delayedTaskProps = delayedTaskProps;
    }
}
