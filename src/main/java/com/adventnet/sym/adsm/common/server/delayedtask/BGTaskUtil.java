/*
 * Owns the single executor that runs background tasks and the database-backed queue that feeds it.
 * The first getExecutorInstance call resets tasks left RUNNING back to QUEUED, then creates the
 * PersistenceBlockingQueue and a fixed five-thread pool over it. addToQueue, updateStatus and the
 * rejection handler use the static queue, which is only assigned by that startup, so
 * getExecutorInstance has to be called first. updateStatus writes status changes to the queue
 * table and wakes a waiting worker whenever a task becomes QUEUED again.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class BGTaskUtil {

    private static final Logger LOGGER = Logger.getLogger(BGTaskUtil.class.getName());
    private static ThreadPoolExecutor delayedTaskExecutor;
    private static BlockingQueue queue;
    /**
     * Used as both core and maximum size, so the pool stays at five threads and the idle timeout
     * below does not shrink it.
     */
    private static int CORE_SIZE = 5;        // Minimum no of Threads in the pool
    private static int IDLE_WAIT_TIME = 10;  // Idle time (ie; time taken to shut down the idle thread )
    private static TimeUnit TIME_UNIT = TimeUnit.SECONDS;  //  Unit of Idle Time


    // Initialising the Thread Executer and Persistence Blocking Queue //
    private static void startDelayedTaskExecutor() {
        try {
            // Runs before the queue exists, so tasks cut off by the previous shutdown are already
            // QUEUED when the first worker polls.
            updatePreShutDownTasks();
            queue = new PersistenceBlockingQueue();
            // Refused tasks go to ExecutorRejectionHandler instead of raising
            // RejectedExecutionException to the caller.
            delayedTaskExecutor = new ThreadPoolExecutor(CORE_SIZE, CORE_SIZE, IDLE_WAIT_TIME, TIME_UNIT, queue, new ExecutorRejectionHandler());
            LOGGER.info("Background Task Executor started with the core size of "+CORE_SIZE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static ThreadPoolExecutor getExecutorInstance() {
        // Starts the executor on first use. If startup throws, the exception is printed and null
        // is returned.
        if(delayedTaskExecutor == null) {
            startDelayedTaskExecutor();
        }
        return delayedTaskExecutor;
    }

    public static void updatePreShutDownTasks() {
        try {
            Criteria crit = new Criteria(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, "STATUS"), DelayedTask.RUNNING, 0);
            DataObject dObj = CommonUtil.getPersistence().get(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, crit);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator itr = dObj.getRows(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE);
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    r.set("STATUS",DelayedTask.QUEUED);
                    // EXECUTE is the highest priority, so resumed tasks sort ahead of everything
                    // else in the queue.
                    r.set("PRIORITY",DelayedTask.EXECUTE);
                    dObj.updateRow(r);               
                }
                CommonUtil.getPersistence().update(dObj);
            }    
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by the pool when it refuses a task. The task's row is set back to QUEUED and a worker
     * is signalled, so the task is fetched from the table again later.
     */
    static class ExecutorRejectionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor tpe) {
            LOGGER.info("Background Task has been rejected. Task ID: "+((DelayedTask)r).getDelayedTaskId());
            Long taskId = ((DelayedTask)r).getDelayedTaskId();
            try {
                updateStatus(taskId,DelayedTask.QUEUED);
                ((PersistenceBlockingQueue)queue).triggerNotEmptySignal();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void addToQueue(DelayedTask task) throws Exception {
        queue.add(task);
    }

    // To update only Delayed task status
    public static void updateStatus(Long delayedTaskId,int status) throws Exception {
       // -1 tells the three-argument form to leave COMPLETED_PERCENT untouched.
       updateStatus(delayedTaskId,status,-1);
    }
    
    // Updates status along with Completion Percent if provide // If not only update status. Make completedPercent =-1 if you are not sure if its changing ot not
    public static void updateStatus(Long delayedTaskId,int status,int completedPrecent) throws Exception {
        // A null or zero id throws NullPointerException before any database read.
        if (delayedTaskId == null || delayedTaskId == 0L) {
            throw new NullPointerException();
        }
        //update task details
        Criteria crit = new Criteria(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, "TASK_QUEUE_ID"), delayedTaskId, 0);
        DataObject dObj = CommonUtil.getPersistence().get(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, crit);
        Row r = dObj.getFirstRow(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE);
        r.set("STATUS",status);
        if(completedPrecent != -1) {
            r.set("COMPLETED_PERCENT",completedPrecent);
        }
        if(status == DelayedTask.FAILED) {
            // A failure restamps QUEUED_TIME. If the task is queued again, the timeInterval wait
            // in AbstractDelayedTask then counts from the failure.
            r.set("QUEUED_TIME",System.currentTimeMillis());
        }
        dObj.updateRow(r);
        CommonUtil.getPersistence().update(dObj);
        // The status is already saved at this point, so a failed signal is only logged; a waiting
        // worker still re-reads the table when its one-minute timed wait ends.
        try{
            if(status == DelayedTask.QUEUED) {
                ((PersistenceBlockingQueue) queue).triggerNotEmptySignal();  // Changing the status from completed to running need not trigger any task fetching. Only if qued.
            }
        }
        catch(Exception e) {
            LOGGER.info("Unexpected error in Background Task");
            e.printStackTrace();
        }

    }
}
