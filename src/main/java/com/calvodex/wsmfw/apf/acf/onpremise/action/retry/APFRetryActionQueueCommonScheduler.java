/*
 * Runs as a task-engine task that repeatedly polls the APFExecutableRetryActionQueue table for due
 * retry entries and hands each one to the action queue for execution. Each pass selects the rows
 * still at status 0 whose next execution time has arrived. It marks each row 1 and saves that
 * before scheduling it, then lowers the retry count held by the shared APFQueueProcessor
 * singleton. The loop runs until APFAMCommonUtil.stopQueue(true) reports true, and both a stop and
 * any Throwable reset the processor with setToDefault(true).
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.retry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.onpremise.action.queue.APFQueueProcessor;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFRetryActionQueueCommonScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(APFRetryActionQueueCommonScheduler.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Starting retry action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
        try {
            APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
            // Each pass builds a fresh query with the current time, so rows that become due while
            // the task runs are picked up by a later pass. There is no pause between passes.
            while (!APFAMCommonUtil.stopQueue(true)) {
                Persistence persistence = CommonUtil.getPersistence();

                // QUEUE_STATUS == 0 and NEXT_EXECUTION_TIME <= now
                Criteria retryQueueCriteria = new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "QUEUE_STATUS"), 0, 0);
                retryQueueCriteria = retryQueueCriteria.and(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "NEXT_EXECUTION_TIME"), System.currentTimeMillis(), 6));
                SelectQuery retryQueueQuery = new SelectQueryImpl(Table.getTable("APFExecutableRetryActionQueue"));

                // false sorts NEXT_EXECUTION_TIME in descending order, so within a pass the most
                // recently due rows are scheduled first and the longest-waiting ones last.
                retryQueueQuery.addSortColumn(new SortColumn(Column.getColumn("APFExecutableRetryActionQueue", "NEXT_EXECUTION_TIME"), false));
                retryQueueQuery.addSelectColumn(Column.getColumn("APFExecutableRetryActionQueue", "*"));
                retryQueueQuery.setCriteria(retryQueueCriteria);

                DataObject retryQueueDO = persistence.get(retryQueueQuery);
                Iterator<Row> retryQueueItr = retryQueueDO.getRows("APFExecutableRetryActionQueue");
                // The processor receives the number of due rows in this pass before any of them is
                // scheduled, and decreaseRetryQueue below is called once per row actually
                // scheduled.
                queueProcessor.reInitiateMissedRetryQueueProcessor(retryQueueDO.size("APFExecutableRetryActionQueue"));

                // The stop flag is checked before every row, so a stop in the middle of a pass
                // leaves the remaining rows at status 0 for a later run.
                while (retryQueueItr.hasNext() && !APFAMCommonUtil.stopQueue(true)) {
                    Row retryQueueRow = retryQueueItr.next();

                    // Status 1 is written to the database before scheduling so that the next
                    // pass's status 0 filter no longer selects this row. If scheduling then
                    // throws, the row stays at 1 and the catch below ends the task.
                    retryQueueRow.set("QUEUE_STATUS", 1);
                    retryQueueDO.updateRow(retryQueueRow);
                    persistence.update(retryQueueDO);

                    String refName = (String) retryQueueRow.get("QUEUE_REF_NAME");
                    String moduleName = (String) retryQueueRow.get("MODULE_NAME");
                    APFActionQueueUtil.scheduleAction(retryQueueRow, refName, "Retry Action Execution Scheduler", moduleName, "RETRY_ACTION_EXECUTION");
                    queueProcessor.decreaseRetryQueue();
                    // The execution status for the same reference name is set only after the row
                    // has been scheduled and counted.
                    APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
                }
            }
            // The loop can also end because an exception was thrown; in that case control goes to
            // the catch below, which resets the retry count the same way.
            if(APFAMCommonUtil.stopQueue(true)) {
                // The stop condition is read again here, and only a stop, not an exhausted pass,
                // leads to stopTask.
                stopTask();
            }
            LOGGER.log(Level.SEVERE, "Ending retry action queue worker thread [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception occurred on retry action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis() + " :: " + e.getMessage(),e);
            // Any failure, including one from a single row, ends the whole worker and restores the
            // processor defaults the same way stopTask does.
            APFQueueProcessor.getInstance().setToDefault(true);
        }
        LOGGER.log(Level.INFO, "Ending retry action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
    }

    /**
     * Also called from executeTask when the stop flag ends the loop. It only resets the shared
     * processor and does not interrupt a running executeTask.
     */
    public void stopTask() throws TaskExecutionException {
        APFQueueProcessor.getInstance().setToDefault(true);
        LOGGER.log(Level.INFO, "Stoping retry action queue worker task thread for schedule at " + System.currentTimeMillis());
    }
}
