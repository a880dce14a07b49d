/*
 * Static entry point to the action-queue backend: most methods look up the APFActionQueue
 * registered under APF_ACTION_QUEUE_IMPL in ObjectFactory on each call and forward to it.
 * processRetryActionQueue instead polls the APFExecutableRetryActionQueue table itself, continuing
 * only while the cached retry lock still holds the caller's value and stopQueue does not ask to
 * halt. Each selected row is marked INITIATED, scheduled as a retry execution, and requeued a
 * minute later if scheduling fails. The returned JSON gives the lock value last read and whether
 * any row matched.
 */
package com.calvodex.wsmfw.apf.acf.action.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionQueueUtil {

    private static final Logger LOGGER = Logger.getLogger(APFActionQueueUtil.class.getName());

    public static final String ACTION_QUEUE_LOCK_KEY = "ACTION_QUEUE_LOCK_KEY";
    /**
     * Action-type strings passed to scheduleAction; the execution scheduler compares its
     * ACTION_TYPE input with RETRY_ACTION_EXECUTION to choose the retry path.
     */
    public static final String ACTION_EXECUTION = "ACTION_EXECUTION";
    public static final String ACTION_QUEUE = "ACTION_QUEUE";

    /**
     * processRetryActionQueue compares the cache value under this key with the caller's lock
     * value.
     */
    public static final String RETRY_ACTION_QUEUE_LOCK_KEY = "RETRY_ACTION_QUEUE_LOCK_KEY";
    public static final String RETRY_ACTION_EXECUTION = "RETRY_ACTION_EXECUTION";
    public static final String RETRY_ACTION_QUEUE = "RETRY_ACTION_QUEUE";

    /**
     * The cast throws ClassCastException if the registered object is not an APFActionQueue; the
     * other delegating methods repeat this lookup inline.
     */
    public static APFActionQueue getActionQueueImpl() throws Exception {

        return (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
    }

    /**
     * APFActionQueueBean calls this once for each item it queues.
     */
    public static Object createActionQueueRow(Object refName,String moduleName) throws Exception {

        APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
        return actionQueueImpl.createActionQueue(refName, moduleName);
    }


    public static void submitActionQueue(LinkedList<Object> queue) throws Exception {

        APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
        actionQueueImpl.submitActionQueue(queue);
    }

    /**
     * Updates a normal queue row; the scheduler updates retry queue rows through
     * APFActionRetryManager instead.
     */
    public static void updateActionQueueStatus( Long actionQueueId, int status ) throws Exception {

        APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
        actionQueueImpl.updateActionQueueStatus(actionQueueId, status);
    }

    /**
     * currentLockValue must be non-null, since equals is called on it. isQueueEmpty in the result
     * is true only when the query matched no row.
     */
    public static JSONObject processRetryActionQueue(String currentLockValue) throws Throwable {

        JSONObject resultObject = new JSONObject();
        // This first read is the lock value returned when no row matches.
        Object lockValue = CacheHandler.get(RETRY_ACTION_QUEUE_LOCK_KEY, true, false, true);
        Persistence commonPersistence = APFAMCommonUtil.getCommonDBPersistence();


        // Rows are selected by QUEUE_STATUS against QUEUED and by NEXT_EXECUTION_TIME against the
        // clock read at this call.
        Criteria retryQueueCriteria = new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "QUEUE_STATUS"), QUEUE_STATUS.QUEUED, 0);
        retryQueueCriteria = retryQueueCriteria.and(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "NEXT_EXECUTION_TIME"), System.currentTimeMillis(), 6));

        SelectQuery retryQueueQuery = new SelectQueryImpl(Table.getTable("APFExecutableRetryActionQueue"));
        // Sorting on NEXT_EXECUTION_TIME with the ascending flag false sets the order in which
        // rows are scheduled.
        retryQueueQuery.addSortColumn(new SortColumn(Column.getColumn("APFExecutableRetryActionQueue", "NEXT_EXECUTION_TIME"), false));

        retryQueueQuery.addSelectColumn(Column.getColumn("APFExecutableRetryActionQueue", "*"));
        retryQueueQuery.setCriteria(retryQueueCriteria);

        DataObject retryQueueDO = commonPersistence.get(retryQueueQuery);
        Iterator<Row> retryQueueItr = retryQueueDO.getRows("APFExecutableRetryActionQueue");
        if(retryQueueItr != null && retryQueueItr.hasNext())
        {
            while (retryQueueItr.hasNext() && !APFAMCommonUtil.stopQueue(true)) {
                // The lock is read again before each row; if its value differs from the caller's,
                // the run ends early with isQueueEmpty false.
                lockValue = CacheHandler.get(RETRY_ACTION_QUEUE_LOCK_KEY, true, false, true);
                if (!currentLockValue.equals(lockValue) && !APFAMCommonUtil.stopQueue(true)) {
                    LOGGER.log(Level.INFO, "Retry action queue worker thread [{0}] is occupied by :: {1} at {2}", new Object[]{currentLockValue, lockValue, System.currentTimeMillis()});
                    resultObject.put("lockValue", lockValue);
                    resultObject.put("isQueueEmpty", false);
                    return resultObject;
                }

                Row retryQueueRow = retryQueueItr.next();
                // The row is set to INITIATED and saved before scheduling, so its stored status
                // has left QUEUED before the execution is handed off; update saves the whole data
                // object, including rows changed earlier in the loop.
                retryQueueRow.set("QUEUE_STATUS", QUEUE_STATUS.INITIATED);
                retryQueueDO.updateRow(retryQueueRow);

                commonPersistence.update(retryQueueDO);

                String refName = (String) retryQueueRow.get("QUEUE_REF_NAME");
                String moduleName = (String) retryQueueRow.get("MODULE_NAME");
                // Scheduling failures are logged with the exception and the row is set back to
                // QUEUED, due a minute later, so a later run picks it up. The status update to 1 is
                // not made for that row.
                boolean scheduled = false;
                try {
                    APFActionQueueUtil.scheduleAction(retryQueueRow, refName, "Retry Action Execution Scheduler", moduleName, APFActionQueueUtil.RETRY_ACTION_EXECUTION);
                    scheduled = true;
                    APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception during action schedule with refName " + refName + "Queue ID " + retryQueueRow.get("EXECUTABLE_RETRY_ACTION_QUEUE_ID"), e);
                    // The flag separates a scheduleAction failure from a failure in the later
                    // status update: only the first requeues the row, the second leaves it
                    // INITIATED. Only Exception is caught, so any other Throwable from
                    // scheduleAction leaves the method.
                    if (!scheduled) {
                        retryQueueRow.set("QUEUE_STATUS", QUEUE_STATUS.QUEUED);
                        // 1 * 60 * 1000 is 60000 ms, so the row is due one minute after now.
                        retryQueueRow.set("NEXT_EXECUTION_TIME", System.currentTimeMillis() + (1 * 60 * 1000));
                        retryQueueDO.updateRow(retryQueueRow);
                        commonPersistence.update(retryQueueDO);
                    }
                }

                try{
                    // Runs after every row, whatever the scheduling outcome; a failure is logged
                    // and the loop continues.
                    APFActionQueueUtil.getActionQueueImpl().resetSpaceContext(APFAMCommonUtil.getCommonSpaceName());
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while resetting space context", e);
                }
            }

            // Reached when the rows run out or stopQueue asks to halt; isQueueEmpty is still false
            // because rows were found at the start.
            resultObject.put("lockValue", lockValue);
            resultObject.put("isQueueEmpty", false);
            return resultObject;
        }
        resultObject.put("lockValue", lockValue);
        resultObject.put("isQueueEmpty", true);
        return resultObject;
    }

    /**
     * Passes the Row to a backend method that accepts Object.
     */
    public static void scheduleAction(Row queueRow, String refName, String scheduleName, String moduleName, String actionType) throws Throwable {

        APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
        actionQueueImpl.scheduleAction(queueRow, refName, scheduleName, moduleName, actionType);
    }

    public static void initiateQueueWorker(String moduleName) throws Exception {

        APFActionQueue actionQueueImpl = (APFActionQueue) ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL");
        actionQueueImpl.initiateQueueWorker(moduleName);
    }

    /**
     * Clears USER_ID on the retry-queue rows selected by USER_ID against zuid rather than deleting
     * them, and saves only when the lookup returned that table.
     */
    public static void removeZuidFromAllQueue(String zuid) throws Exception {

        Criteria zuidRetryCriteria = new Criteria(Column.getColumn("APFExecutableRetryActionQueue","USER_ID"),zuid,0);
        DataObject queueDo = APFAMCommonUtil.getCommonDBPersistence().get("APFExecutableRetryActionQueue", zuidRetryCriteria);
        if (queueDo.containsTable("APFExecutableRetryActionQueue")) {
            Iterator<Row> queueItr = queueDo.getRows("APFExecutableRetryActionQueue");
            while (queueItr.hasNext()) {
                Row queueRow = queueItr.next();
                queueRow.set("USER_ID", null);
                queueDo.updateRow(queueRow);
            }
            APFAMCommonUtil.getCommonDBPersistence().update(queueDo);
        }
    }

    /**
     * Integer codes written to the QUEUE_STATUS column and passed to the status updates for both
     * normal and retry queues.
     */
    public static class QUEUE_STATUS {

        public static final int QUEUED = 0;
        public static final int INITIATED = 1;
        public static final int RUNNING = 2;
        public static final int COMPLETED = 3;
        public static final int STOPPED = 4;
    }
}
