/*
 * Executes one delayed job fired by a schedule. It loads the job's stored properties, creates the
 * listener class named there, runs it, and waits until the listener reports completion. It then
 * records the result, pushes a status to the requesting login when there is one, and disables the
 * schedule when the status update asks for that. Every failure is printed and swallowed.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.IDelayedTaskListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DelayedTask implements Task {
    private static Logger logger = Logger.getLogger("WFLogger");
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "Scheduling delayed task.");
            Row audit_row = taskContext.getAuditRow();
            // The audit id is used only in the log line below. A row without AUDIT_ID makes
            // toString throw, which skips the whole job through the catch.
            String auditId = audit_row.get("AUDIT_ID").toString();
            logger.log(Level.INFO, "Executing the Scheduled Delayed Task. : "+taskContext.getScheduleID()+",Task ID : "+taskContext.getTaskID()+", TaskInstanceID : "+taskContext.getID()+", and Audit ID : "+auditId);
            Long scheduleId = taskContext.getScheduleID();
            Properties taskProp = DelayedSchedulerUtil.getDelayedTaskDetails(scheduleId);
            String domainName = (String) taskProp.get("DOMAIN_NAME");
            Long delayedTaskId = (Long) taskProp.get("DELAYED_TASK_ID");
            Long taskTypeId = (Long) taskProp.get("TASK_TYPE_ID");
            String objectId = (String) taskProp.get("OBJECT_ID");
            Long loginId = (Long) taskProp.get("LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            String className = (String) taskProp.get("CLASS_NAME");
            // CLASS_NAME must name a class that implements IDelayedTaskListener and has an
            // accessible no-argument constructor, because newInstance creates it and the cast
            // below relies on that type.
            Class delayedTaskClass = Class.forName(className);
            // The result row is created before the listener runs, so that its id can be passed to
            // updateTaskStatus once the job finishes.
            Long resultId = DelayedSchedulerUtil.addDelayedTaskResultRow(delayedTaskId);
            IDelayedTaskListener delayedTaskListener = (IDelayedTaskListener) delayedTaskClass.newInstance();
            delayedTaskListener.executeTask(taskProp,loginId,delayedTaskId, rb);

            // Blocks this engine thread, checking every 10 ms, until the listener reports
            // completion. This is needed because the listener's executeTask may return before its
            // work is done.
            while (delayedTaskListener.isCompleted() == false) {
                Thread.sleep(10);
            }

            // The returned flag decides whether the schedule is disabled at the end.
            boolean disableScheduler = DelayedSchedulerUtil.updateTaskStatus(scheduleId, delayedTaskId, delayedTaskListener.getStatusMessage(), delayedTaskListener.getExecutionStatus(), resultId);

            // A null or zero login id skips the status push. Otherwise the run-now status is
            // marked COMPLETED, with JSON holding the listener's isSuccess flag and message.
            if(loginId!=null && loginId!=0){
                SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForDelayedTask();
                JSONObject statusJson = new JSONObject();
                statusJson.put("isSuccess", delayedTaskListener.getExecutionStatus());
                statusJson.put("message", delayedTaskListener.getStatusMessage());
                runNowObj.updateScheduleStatus(loginId, scheduleId, "COMPLETED", "", statusJson.toString());
            }
            
            if (disableScheduler) {
                // The task id is looked up by the DelayedTask name, so that the schedule is
                // disabled for this task type.
                Long taskId = SchedulerUtil.getTaskID("DelayedTask");
                SchedulerHandler.disableScheduler(taskId, scheduleId);
            }
            logger.log(Level.INFO, "Completed task execution.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No implementation required
    }
}
