/*
 * Task-engine worker that drains the executable action queue. Until
 * APFAMCommonUtil.stopQueue(false) reports true, it keeps loading every queue row with status 0,
 * lowest id first, and hands each one to APFActionQueueUtil.scheduleAction. Each row is marked
 * status 1 and saved before scheduling. Afterwards the shared APFQueueProcessor counter is
 * decremented and the action's execution status is set to 1. On each pass the counter is raised to
 * the number of waiting rows, and it is reset to zero when the task stops or fails.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.queue;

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
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionQueueCommonScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(APFActionQueueCommonScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Starting action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
        try {
            APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
            // The outer loop polls with no pause between passes, so when no rows are waiting it
            // queries again at once.
            while (!APFAMCommonUtil.stopQueue(false)) {
                Persistence persistence = CommonUtil.getPersistence();
                SelectQuery query = new SelectQueryImpl(Table.getTable("APFExecutableActionQueue"));
                query.setCriteria(new Criteria(Column.getColumn("APFExecutableActionQueue", "QUEUE_STATUS"), 0, 0));
                query.addSelectColumn(Column.getColumn("APFExecutableActionQueue", "*"));
                // Ascending id order schedules lower ids first.
                query.addSortColumn(new SortColumn("APFExecutableActionQueue", "EXECUTABLE_ACTION_QUEUE_ID", true));
                DataObject queueDO = persistence.get(query);
                Iterator<Row> queueItr = queueDO.getRows("APFExecutableActionQueue");
                // Only raises the in-memory count. For example, a count of 2 with 5 rows found
                // becomes 5, while a count of 7 with 5 rows stays 7.
                queueProcessor.reInitiateMissedQueueProcessor(queueDO.size("APFExecutableActionQueue"));
                // stopQueue is checked before each row, so a stop request leaves the remaining
                // rows at status 0 for a later run.
                while (queueItr.hasNext() && !APFAMCommonUtil.stopQueue(false)) {
                    Row queueRow = queueItr.next();
                    // The row is marked and persisted before scheduling so that the next pass's
                    // status-0 query does not pick it up again.
                    queueRow.set("QUEUE_STATUS", 1);
                    queueDO.updateRow(queueRow);
                    persistence.update(queueDO);
                    String refName = (String) queueRow.get("QUEUE_REF_NAME");
                    String moduleName = (String) queueRow.get("MODULE_NAME");
                    APFActionQueueUtil.scheduleAction(queueRow, refName, "Action Execution Scheduler", moduleName, "ACTION_EXECUTION");
                    // One decrement per scheduled row balances the count raised for that row.
                    queueProcessor.decreseQueue();
                    APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
                }
            }
            // The outer loop exits only when stopQueue(false) is true; this call repeats that
            // check before the counter is reset.
            if (APFAMCommonUtil.stopQueue(false)) {
                stopTask();
            }
            LOGGER.log(Level.SEVERE, "Ending action queue worker thread [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception occurred on action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis() + " :: " + e.getMessage(), e);
            // Throwable is caught, so errors as well as exceptions reset the counter and end the
            // task without propagating.
            stopTask();
        }
        LOGGER.log(Level.INFO, "Ending action queue worker thread for schedule :: [" + taskContext.getTaskID() + "] at " + System.currentTimeMillis());
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // Resets only the non-retry queue count to zero; the retry count is left unchanged.
        APFQueueProcessor.getInstance().setToDefault(false);
        LOGGER.log(Level.INFO, "Stopping action queue worker thread for schedule at " + System.currentTimeMillis());
    }

}
