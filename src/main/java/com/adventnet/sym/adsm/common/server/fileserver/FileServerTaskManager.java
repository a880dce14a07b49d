/*
 * Keeps one shared thread pool that runs management tasks, plus a map from report generation id to
 * task, so status and stop requests can reach a running task. addTask submits to the pool first
 * and records the mapping only if the pool accepts the task. A task is removed from the map
 * through removeMappings when it finishes. The pool grows past its 10 core threads only once the
 * queue of 100 is full. With 100 threads busy and 100 queued, the next task is rejected and marked
 * TASK_REJECTED.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.sym.adsm.common.server.model.MgmtTask;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileServerTaskManager {

    /**
     * Each Hashtable call is synchronized, but keys() and get() in the counting methods are
     * separate calls, so a key can disappear in between.
     */
    private Hashtable<Long, MgmtTask> generationIDTaskMap = null;
    private ThreadPoolExecutor fileServerMgmtThreadpoolExec = null;
    private static volatile FileServerTaskManager handler = null;
    private static int corePoolSize = 10;
    private static int maxPoolSize = 100;
    /**
     * In seconds: threads above the core count end after 10 idle seconds.
     */
    private static long keepAliveTime = 10;

    private FileServerTaskManager() {
        this.generationIDTaskMap = new Hashtable<Long, MgmtTask>();
        this.fileServerMgmtThreadpoolExec = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(maxPoolSize));
    }

    /**
     * Double-checked locking. handler is volatile.
     */
    public static FileServerTaskManager getInstance() {
        if (handler == null) {
            synchronized (FileServerTaskManager.class) {
                if (handler == null) {
                    handler = new FileServerTaskManager();
                }
            }
        }
        return handler;
    }

    public Boolean addTask(MgmtTask task, Long generationID) {
        Boolean taskAdded = addToPool(task);
        // A rejected task is never mapped, so getTaskStatus and stopTask find nothing for its id.
        if (taskAdded) {
            addTaskMapping(task, generationID);
        }
        return taskAdded;
    }

    private Boolean addToPool(MgmtTask task) {
        Boolean taskAdded = false;
        try {
            // The scheduled code is set before execute, so the task's own progress updates replace
            // it. A task with a null StatusUpdater throws NullPointerException here.
            task.getTaskStatus().setProgressTask(StatusUpdater.TASKCODE.TASK_SCHEDULED.getValue());
            this.fileServerMgmtThreadpoolExec.execute(task);
            taskAdded = true;
        } catch (RejectedExecutionException e) {
            task.getTaskStatus().setProgressTask(StatusUpdater.TASKCODE.TASK_REJECTED.getValue());
        }
        return taskAdded;
    }

    /**
     * Returns null when the id was never mapped or has already been removed.
     */
    public StatusUpdater getTaskStatus(Long uniqueID) {
        StatusUpdater status = null;
        MgmtTask task = generationIDTaskMap.get(uniqueID);
        if (task != null) {
            status = task.getTaskStatus();
        }
        return status;
    }

    public void stopTask(Long generationId) {
        MgmtTask task = generationIDTaskMap.get(generationId);
        if (task != null) {
            task.stopTask();
        }
    }

    private void addTaskMapping(MgmtTask task, Long generationID) {
        generationIDTaskMap.put(generationID, task);
    }

    public void removeMappings(Long generationId) {
        generationIDTaskMap.remove(generationId);
    }

    /**
     * Counts mapped tasks whose StatusUpdater exists and is not completed. The null check on task
     * covers keys removed between keys() and get().
     */
    public Integer getCurrentTaskCount() {
        Integer count = 0;
        Enumeration<Long> genIDs = generationIDTaskMap.keys();
        while (genIDs.hasMoreElements()) {
            MgmtTask task = generationIDTaskMap.get(genIDs.nextElement());
            if ((task != null) && (task.getTaskStatus() != null) && (!task.getTaskStatus().isCompleted())) {
                count = count+1;
            }
        }
        return count;
    }

    /**
     * Uses the same filter as getCurrentTaskCount and returns the StatusUpdater objects
     * themselves.
     */
    public ArrayList<StatusUpdater> getCurrentTaskStatusList() {
        ArrayList<StatusUpdater> taskStatusList = new ArrayList<StatusUpdater>();
        Enumeration<Long> genIDs = generationIDTaskMap.keys();
        while (genIDs.hasMoreElements()) {
            MgmtTask task = generationIDTaskMap.get(genIDs.nextElement());
            if (task != null) {
                StatusUpdater stat = task.getTaskStatus();
                if ((stat != null) && (!stat.isCompleted())) {
                    taskStatusList.add(stat);
                }
            }
        }
        return taskStatusList;
    }
}
