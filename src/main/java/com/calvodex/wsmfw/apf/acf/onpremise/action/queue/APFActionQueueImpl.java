/*
 * Keeps pending actions as rows in the main and retry queue tables and starts scheduler tasks that
 * work through them. createActionQueue builds an unsaved main-queue row. submitActionQueue stores
 * a batch of such rows and then updates the shared APFQueueProcessor count, starting a main worker
 * through APFActionQueueUtil.initiateQueueWorker when the count was zero.
 * createRetryActionQueueRow does the same for one retry row and the retry count. scheduleAction
 * turns one queue row into parameters for an asynchronous action task. The two update methods set
 * QUEUE_STATUS on one row by its id.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueue;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.onpremise.action.retry.APFRetryActionQueueCommonScheduler;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.LinkedList;
import java.util.Properties;

/**
 * Queue backed by the APFExecutableActionQueue and APFExecutableRetryActionQueue tables. Workers
 * and actions are started through the task scheduler.
 */
public class APFActionQueueImpl implements APFActionQueue{
    @Override
    public Object createActionQueue(Object refName, String moduleName) {
        Row commonQueueRow = new Row("APFExecutableActionQueue");
        commonQueueRow.set("QUEUE_REF_NAME", refName);
        commonQueueRow.set("MODULE_NAME", moduleName);
        // Status 0 marks the row as pending, because the main-queue worker selects only rows with
        // QUEUE_STATUS 0, oldest id first.
        commonQueueRow.set("QUEUE_STATUS", 0);
        return commonQueueRow;
    }

    @Override
    public void submitActionQueue(LinkedList<Object> queue) throws Exception {
        Persistence commonPersistence = APFAMCommonUtil.getCommonDBPersistence();
        DataObject commonQueueDO = commonPersistence.constructDataObject();
        // Every element must be a Row like those from createActionQueue. Any other type throws
        // ClassCastException.
        for (Object value : queue) {
            commonQueueDO.addRow((Row) value);
        }
        // The whole batch is stored in one add call before the count is changed, so a worker
        // started below can already find these rows when it queries.
        commonPersistence.add(commonQueueDO);
        APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
        // A worker is started only when the count is zero. Later calls just raise it. The count
        // rises once per call, not once per row, so a batch of 3 adds 1.
        synchronized (queueProcessor) {
            if (queueProcessor.isQueueEmpty()) {
                queueProcessor.increaseQueue();
                APFActionQueueUtil.initiateQueueWorker("ACTION_QUEUE");
            } else {
                queueProcessor.increaseQueue();
            }
        }
    }

    @Override
    public void updateActionQueueStatus(Long actionQueueId, int status) throws Exception {
        UpdateQuery actionQueueUpdateQuery = new UpdateQueryImpl("APFExecutableActionQueue");
        // Only the row whose EXECUTABLE_ACTION_QUEUE_ID equals actionQueueId is targeted, and no
        // other column is touched.
        actionQueueUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableActionQueue", "EXECUTABLE_ACTION_QUEUE_ID"), actionQueueId, 0));
        actionQueueUpdateQuery.setUpdateColumn("QUEUE_STATUS", status);
        CommonUtil.getPersistence().update(actionQueueUpdateQuery);
    }

    @Override
    public void createRetryActionQueueRow(String refName, Long time, String moduleName) throws Exception {
        // Unlike submitActionQueue, this stores exactly one row and always raises the retry count
        // by exactly one.
        Persistence persistence = CommonUtil.getPersistence();
        DataObject executableRetryActionDO = persistence.constructDataObject();
        Row commonQueueRow = new Row("APFExecutableRetryActionQueue");
        commonQueueRow.set("QUEUE_REF_NAME", refName);
        commonQueueRow.set("NEXT_EXECUTION_TIME", time);
        commonQueueRow.set("MODULE_NAME", moduleName);
        commonQueueRow.set("QUEUE_STATUS", 0);
        executableRetryActionDO.addRow(commonQueueRow);
        persistence.add(executableRetryActionDO);
        APFQueueProcessor queueProcessor = APFQueueProcessor.getInstance();
        // Both the check and the increment happen while holding the APFQueueProcessor instance's
        // lock, so two concurrent callers of this method cannot both see an empty retry count and
        // each start a retry worker.
        synchronized (queueProcessor) {
            if (queueProcessor.isRetryQueueEmpty()) {
                queueProcessor.increaseRetryQueue();
                APFActionQueueUtil.initiateQueueWorker("RETRY_ACTION_QUEUE");
            } else {
                queueProcessor.increaseRetryQueue();
            }
        }
    }

    @Override
    public void updateRetryActionQueueStatus(Long retryActionQueueId, int status) throws Exception {
        UpdateQuery queueUpdateQuery = new UpdateQueryImpl("APFExecutableRetryActionQueue");
        queueUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "EXECUTABLE_RETRY_ACTION_QUEUE_ID"), retryActionQueueId, 0));
        queueUpdateQuery.setUpdateColumn("QUEUE_STATUS", status);
        CommonUtil.getPersistence().update(queueUpdateQuery);
    }

    @Override
    public void scheduleAction(Object queue, String refName, String scheduleName, String moduleName, String actionType) throws Throwable {
        // The argument must be a Row, or this cast throws ClassCastException before any task is
        // submitted.
        Row queueRow = (Row) queue;
        // Only the exact string "RETRY_ACTION_EXECUTION" selects the retry id column. The main
        // worker passes "ACTION_EXECUTION", which reads EXECUTABLE_ACTION_QUEUE_ID.
        boolean isRetryAction = actionType.equals("RETRY_ACTION_EXECUTION");
        // The same registered task class is used for both main and retry actions. The task tells
        // them apart only through the ACTION_TYPE and QUEUE_ID values put into taskParams below.
        String taskClassName = ObjectFactory.getImplClass("APF_EVENT_ACTION_SCHEDULER");
        Properties taskParams = new Properties();
        taskParams.put("SCHEDULE_NAME", moduleName);
        taskParams.put("SCHEDULE_CLASS", taskClassName);
        // The id comes from the key column of the table that matches actionType. The row must
        // therefore come from that table: the retry table for "RETRY_ACTION_EXECUTION", otherwise
        // the main table.
        taskParams.put("QUEUE_ID", queueRow.get(isRetryAction ? "EXECUTABLE_RETRY_ACTION_QUEUE_ID" : "EXECUTABLE_ACTION_QUEUE_ID").toString());
        taskParams.put("QUEUE_REF_NAME", refName);
        taskParams.put("MODULE_NAME", moduleName);
        taskParams.put("ACTION_TYPE", actionType);
        Scheduler scheduler = SchedulerUtil.getScheduler();
        // The task receives everything it needs as string properties, which is why the queue id
        // above is converted with toString.
        scheduler.executeAsynchronously(taskClassName, 10L, taskParams,null, -1);
    }

    @Override
    public void initiateQueueWorker(String moduleName) throws Exception {
        // Any name other than "RETRY_ACTION_QUEUE" starts the main-queue worker.
        boolean isRetryAction = moduleName.equals("RETRY_ACTION_QUEUE");
        // The worker class is passed by its canonical name, so the scheduler builds the instance
        // itself rather than receiving this object.
        String taskClassName = isRetryAction ? APFRetryActionQueueCommonScheduler.class.getCanonicalName() : APFActionQueueCommonScheduler.class.getCanonicalName();
        Properties taskParams = new Properties();
        // The one moduleName argument fills both SCHEDULE_NAME and MODULE_NAME, so the two values
        // are always the same for workers.
        taskParams.put("SCHEDULE_NAME", moduleName);
        taskParams.put("SCHEDULE_CLASS", taskClassName);
        taskParams.put("MODULE_NAME", moduleName);
        Scheduler scheduler = SchedulerUtil.getScheduler();
        scheduler.executeAsynchronously(taskClassName, 10L, taskParams,null, 0);
    }

    /**
     * The body is empty, so calling this method has no effect.
     */
    @Override
    public void resetSpaceContext(String spaceName) throws Exception {
    }
}
