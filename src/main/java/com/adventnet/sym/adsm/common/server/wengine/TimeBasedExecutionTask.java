/*
 * Runs, when the task engine fires a schedule, the time-based task set tied to that schedule for a
 * workflow request. It loads the task set through AutomationUtil.getTimeBasedTaskSetDOForCVC and
 * finds the request mapped to the task set id. When automatic execution is enabled and the product
 * is not in demo mode, it executes the task set through WFViewRequest under the fixed admin login.
 * Exceptions are logged and swallowed.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeBasedExecutionTask implements Task
{
    protected static Logger workflowLogger = Logger.getLogger("WFLogger");
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        workflowLogger.log(Level.INFO, "It scheduled and Run ScheduleId " + taskContext.getScheduleID() + "TaskId " + taskContext.getTaskID());
        Row auditRow = taskContext.getAuditRow();
        String auditId = auditRow.get("AUDIT_ID") == null ? "Empty" : auditRow.get("AUDIT_ID").toString();
        workflowLogger.log(Level.INFO, "Execution Starts for Policy's Time based task " + "" +
                "- ScheduleId : " + taskContext.getScheduleID() + "" +
                ",Task ID : " + taskContext.getTaskID() + "" +
                ", TaskInstanceID : " + taskContext.getID() + "" +
                ", and Audit ID : " + auditId);
        Long scheduleId = taskContext.getScheduleID();
        Boolean isDemo = CommonUtil.isDemo();
        AdventNetResourceBundle rb = null;
        String statusMessage = "";
        // Stays null when no task set row matches the schedule, and the request criteria below
        // then compare against null.
        Long autoMonitorTaskSetId = null;
        try {
            DataObject timeBasedTaskDO = AutomationUtil.getTimeBasedTaskSetDOForCVC(scheduleId);
            boolean isAutoExecuation = true;
            if (!timeBasedTaskDO.isEmpty()) {
                Row reqMonitorTaskSetRow = (timeBasedTaskDO.getRow("ADSMReqMonitorTaskSet"));
                // Unboxing cast: a null column value throws NullPointerException, which ends the
                // run in the catch block.
                isAutoExecuation = (boolean) reqMonitorTaskSetRow.get("AUTOMATIC_EXECUTION_ENABLED");
                autoMonitorTaskSetId  = (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
            }

            // Criteria selecting the request mapped to this task set; getWFRequestDO is called
            // with a null first argument, so this criteria alone picks the rows.
            Criteria c = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet","REQ_MONITOR_TASKSET_ID"),
                    autoMonitorTaskSetId,
                    QueryConstants.EQUAL);
            DataObject autoReqDetailsDO = AutomationUtil.getWFRequestDO(null,c);
            Long requestId = null;
            // Always the admin login, unlike the automation task, which runs as the automation's
            // creator.
            Long loginId = CommonUtil.ADMIN_LOGIN_ID;
            if (!autoReqDetailsDO.isEmpty()) {
                Row row = autoReqDetailsDO.getRow("ADSMRequestsToReqMonitorMap");
                requestId = (Long) row.get("REQUEST_ID");
            }
            rb = ResourceBundleMgr.getInstance().getBundle(loginId);

            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            // There is no automation check here, and requestId may still be null when no mapped
            // request row was found.
            if (isAutoExecuation && !isDemo ) {
                workflowLogger.log(Level.INFO, "Going to execute the time based task details :: " + " For the requestId " + requestId + " LoginId " + loginId);
                DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(autoMonitorTaskSetId,"REQ_MONITOR_TASKSET_ID");
                // The returned status is not kept, so the audit message written below stays the
                // empty string.
                wfViewRequest.executeWFTaskSet(loginId, autoMonitorTaskSetId, updateTaskDetailsDO, rb,Boolean.TRUE);
            } else {
                workflowLogger.log(Level.INFO, "Need to raise the request and send the notify mail. " +
                        "Product Mode " + isDemo);
            }
            // Runs only when nothing above threw; after an exception no audit message is set.
            taskContext.setAuditStatusMessage(statusMessage);
        } catch (Exception ex) {
            // Logged and printed only; no TaskExecutionException reaches the engine.
            workflowLogger.log(Level.INFO, "Exception occurred while executing time based scheduled task");
            ex.printStackTrace();
        }
    }

    /**
     * Holds no running state, so there is nothing to stop.
     */
    public void stopTask() throws TaskExecutionException
    {
    }
}
