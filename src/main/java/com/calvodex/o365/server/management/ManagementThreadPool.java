/*
 * Keeps the shared list of management and automation tasks that are handed to the native execution
 * queue, and answers queries about them. A task is added to the list and the queue together. It
 * leaves the list when it is stopped while still queued, when it finishes and calls
 * removeFinishedTasks, or when its session fails. Every loop over the list holds the list's own
 * lock, because the synchronized wrapper does not lock iteration.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.QueueObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManagementThreadPool {
    /**
     * Single calls such as add and remove are synchronized, but any iterator must be used inside a
     * synchronized block on this list.
     */
    public static List<QueueObject> tasks = Collections.synchronizedList(new ArrayList());

    /** A copy of the queued and running tasks, taken under the list lock. */
    public static List<QueueObject> getQueue() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }
    public static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Policy tasks are given MSOL and EXCHANGE as required modules and run as AutomationMgmtTask;
     * anything else becomes a ManagementTask, whose constructor may throw before the list or queue
     * is touched.
     */
    public static QueueObject addTaskToQueue(JSONObject taskInfo) throws Exception {
        if (taskInfo.optBoolean("IS_POLICY", false)) {
            List<String> modules = new ArrayList<>();
            modules.add("MSOL");
            modules.add("EXCHANGE");
            taskInfo.put("REQUIRED_MODULES", (Object) modules);
            AutomationMgmtTask task = new AutomationMgmtTask(taskInfo);
            tasks.add(task);
            NativeExecutionQueue.getInstance().addToQueue(task);
            return task;
        }
        ManagementTask task = new ManagementTask(taskInfo);
        tasks.add(task);
        NativeExecutionQueue.getInstance().addToQueue(task);
        return task;
    }

    public static QueueObject addTaskToQueue(ManagementTask task) {
        tasks.add(task);
        NativeExecutionQueue.getInstance().addToQueue(task);
        return task;
    }

    /**
     * Matches taskUVH against taskExecutionId, not taskId. Entries whose getType is 2 are skipped,
     * and every other entry is cast to ManagementTask. If the matching task was still waiting in
     * the native queue, it is dropped from the list and its status is set to stopped. stopTask is
     * called in either case, so a running task halts after its current row.
     */
    public static void removeTaskFromQueue(Long taskUVH) {
        synchronized (tasks) {
            Iterator<QueueObject> itr = tasks.iterator();
            while (itr.hasNext()) {
                QueueObject object = itr.next();
                if (object.getType() == 2) {
                    AutomationMgmtTask task = (AutomationMgmtTask) object;
                } else {
                    ManagementTask task = (ManagementTask) object;
                    if (task.taskExecutionId.equals(taskUVH)) {
                        if (NativeExecutionQueue.getInstance().removeFromQueue(task)) {
                            itr.remove();
                            TaskStatusHandler.stopTask(taskUVH);
                        }
                        task.stopTask();
                    }
                }
            }
        }
    }

    public static void removeFinishedTasks() {
        synchronized (tasks) {
            Iterator<QueueObject> itr = tasks.iterator();
            while (itr.hasNext()) {
                QueueObject task = itr.next();
                if (task.getCompleted()) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Groups task ids by account id, e.g. tasks 7 and 9 on account 1 give {1=[7, 9]}. When
     * onlyRunning is true, entries whose runningStatus is not 0 are skipped. An exception mid-loop
     * is logged and the partly filled map is returned.
     */
    public static HashMap<Long, ArrayList<Long>> getRunningTasks(Boolean onlyRunning) {

        HashMap<Long, ArrayList<Long>> map = new HashMap();
        try {
            synchronized (tasks) {
                Iterator<QueueObject> itr = tasks.iterator();
                while (itr.hasNext()) {

                    QueueObject obj = itr.next();
                    Long taskId = null;
                    Long accountId = null;

                    boolean isRunning = ( obj.runningStatus == 0 );
                    if ( onlyRunning && !isRunning) {
                        continue;
                    }
                    if (obj instanceof AutomationMgmtTask) {

                        AutomationMgmtTask task = (AutomationMgmtTask) obj;
                        taskId = task.taskId;
                        accountId = task.taskProps.getLong("O365_ACCOUNT_ID");
                    } else if (obj instanceof ManagementTask) {

                        ManagementTask task = (ManagementTask) obj;
                        taskId = task.taskId;
                        accountId = task.taskProps.getLong("O365_ACCOUNT_ID");
                    } else {
                        continue;
                    }

                    if (!map.containsKey(accountId)) {
                        map.put(accountId, new ArrayList<Long>());
                    }
                    // This local list shadows the static tasks field for the rest of the loop
                    // body.
                    ArrayList<Long> tasks = map.get(accountId);
                    tasks.add(taskId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching all tasks in queue ", e);
        }
        return map;
    }


    /**
     * If the account has no running tasks, get returns null and size throws; the catch leaves the
     * count at 0.
     */
    public static int getRunningCount(long accountId){
        int count=0;
        try {
            HashMap<Long, ArrayList<Long>> runningTasks = getRunningTasks(true);
            count = runningTasks.get(accountId).size();
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while getting running tasks count");
        }

        return count;
    }
}
