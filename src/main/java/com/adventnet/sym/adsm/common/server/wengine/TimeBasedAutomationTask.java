/*
 * Runs the time-based task set of an automation-raised request when the task engine fires its
 * schedule. The schedule id leads to a monitor task set row and its auto-raised map row. The
 * auto-raised id then leads to the request, the automation and the automation's creator. When
 * automatic execution is enabled, the product is not in demo mode and an automation was found, an
 * automation notification macro is registered and WFViewRequest executes the task set. Afterwards
 * RequestExecutionFlow decides whether the auto-request entries get the status message. The status
 * message is written to the audit row, and exceptions are logged and swallowed.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task-engine job whose context supplies the schedule id stored in the SCHEDULE_ID column of
 * ADSMReqMonitorTaskSet.
 */
public class TimeBasedAutomationTask implements Task
{
    protected static Logger workflowLogger = Logger.getLogger("WFLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        workflowLogger.log(Level.INFO, "It scheduled and Run ScheduleId " + taskContext.getScheduleID() + "TaskId " + taskContext.getTaskID());
        Row auditRow = taskContext.getAuditRow();
        // The audit id is used only for logging; a null value prints "Empty" instead of throwing.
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
        Long autoMonitorId = null;
        Long autoRaisedId = null;
        Long autoMonitorTaskSetId = null;
        Long automationId = null;
        String automationName =null;
        boolean isLicensed = true;
        if (isLicensed) {
            try {
                DataObject timeBasedTaskDO = getTimeBasedTaskSetDO(scheduleId);
                // Defaults to true, so only a found task set row can turn automatic execution off.
                boolean isAutoExecuation = true;
                if (!timeBasedTaskDO.isEmpty()) {
                    Row reqMonitorTaskSetRow = (timeBasedTaskDO.getRow("ADSMReqMonitorTaskSet"));
                    autoMonitorId = (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_ID");
                    // Unboxing cast: a null AUTOMATIC_EXECUTION_ENABLED value throws
                    // NullPointerException, which the catch below absorbs, skipping the whole run.
                    isAutoExecuation = (boolean) reqMonitorTaskSetRow.get("AUTOMATIC_EXECUTION_ENABLED");
                    autoMonitorTaskSetId = (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
                    // The joined map row supplies the auto-raised id that drives every later
                    // lookup and the final entry update.
                    Row autoRaisedIDMapRow = timeBasedTaskDO.getRow("AutoRaisedToReqMonitorMap");
                    autoRaisedId = (Long) autoRaisedIDMapRow.get("AUTO_RAISED_ID");
                }
                DataObject autoReqDetailsDO = AutomationUtil.getAutoReqDetailsDO(autoRaisedId);
                Long requestId = null;
                Long loginId = null;
                if (!autoReqDetailsDO.isEmpty()) {
                    Row row = autoReqDetailsDO.getRow("AutoRaisedToRequestMap");
                    requestId = (Long) row.get("REQUEST_ID");
                    row = autoReqDetailsDO.getRow("ADSMAutomation");
                    // The automation's creator becomes the login for both the resource bundle and
                    // task execution.
                    loginId = (Long) row.get("CREATED_BY");
                    automationId = (Long) row.get("AUTOMATION_ID");
                    automationName = (String) row.get("AUTOMATION_NAME");
                }
                // loginId is still null here when no request details were found for the
                // auto-raised id.
                rb = ResourceBundleMgr.getInstance().getBundle(loginId);

                WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
                // All three conditions must hold; otherwise only a log line is written, but the
                // pending-task check below still runs.
                if (isAutoExecuation && !isDemo && automationId != null) {
                    workflowLogger.log(Level.INFO, "Going to execute the time based task details :: " + " For the requestId " + requestId + " LoginId " + loginId);
                    NotificationMacro notificationMacro= new AutomationNotificationMacro();
                    Hashtable ids= new Hashtable();
                    ids.put("automationId", automationId);
                    ids.put("autoRaisedId", autoRaisedId);
                    ids.put("requestId", requestId);
                    // The macro starts with the localized success text under the errorMessage key.
                    ids.put("errorMessage",rb.getString("admp.automation.notification.success_message"));
                    notificationMacro.init(ids);
                    // The macro is stored in the static map under requestId before
                    // executeWFTaskSet is called, so it is already registered while the task set
                    // executes.
                    NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);
                    // Update DataObject keyed on REQ_MONITOR_TASKSET_ID, passed to the task set
                    // execution.
                    DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(autoMonitorTaskSetId, "REQ_MONITOR_TASKSET_ID");
                    // Its result becomes the message stored on the auto-request entries and the
                    // audit row; when execution is skipped it stays the empty string.
                    statusMessage = wfViewRequest.executeWFTaskSet(loginId, autoMonitorTaskSetId, updateTaskDetailsDO, rb, Boolean.TRUE);
                } else {
                    workflowLogger.log(Level.INFO, "Need to raise the request and send the notify mail. " +
                            "Product Mode " + isDemo);
                }


                // The auto-request entries are updated only when this check on autoRaisedId
                // returns true; otherwise they are left unchanged.
                if (RequestExecutionFlow.isPendingExecutionTaskAvailable(autoRaisedId)) {
                    workflowLogger.log(Level.INFO, "All the time based task are executed.. So update Autorequest table");
                    AutomationUtil.updateAutoRequestEntries(autoRaisedId, statusMessage);
                } else {
                    workflowLogger.log(Level.INFO, "Some time based taskset are pending");
                }

                taskContext.setAuditStatusMessage(statusMessage);
            } catch (Exception ex) {
                workflowLogger.log(Level.INFO, "Exception occurred while executing time based scheduled task");
                ex.printStackTrace();
            }
        }
        else
        {
            workflowLogger.log(Level.INFO, "Scheduled Automation Time based task cant able to executed as license restriction");
        }
    }

    /**
     * Holds no running state, so there is nothing to stop.
     */
    public void stopTask() throws TaskExecutionException
    {

    }
    /**
     * Loads the task set row for the schedule together with its AutoRaisedToReqMonitorMap row,
     * joined on REQ_MONITOR_ID. Because the join is inner, task sets with no map row are not
     * returned. If the query throws, the stack trace is printed and null is returned.
     */
    private DataObject getTimeBasedTaskSetDO(Long scheduleId)
    {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
            query.addJoin(
                new Join(
                        "ADSMReqMonitorTaskSet",
                        "AutoRaisedToReqMonitorMap",
                        new String[]{"REQ_MONITOR_ID"},
                        new String[]{"REQ_MONITOR_ID"},
                        Join.INNER_JOIN));
            query.setCriteria(
                new Criteria(
                        Column.getColumn("ADSMReqMonitorTaskSet","SCHEDULE_ID"),
                        scheduleId,
                        QueryConstants.EQUAL
                        )
            );
            // Selects all columns so that executeTask can read both tables' rows with getRow.
            query.addSelectColumn(Column.getColumn(null, "*"));
            dataObject = CommonUtil.getPersistence().get(query);


        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObject;
    }
}
