package com.calvodex.ads.fw.sas.scheduler;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A job of the cloud edition's task engine. run loads the job row and inputs, marks it Running,
 * sets the job's space on the thread, calls execute, and in every case ends with completeTask,
 * which stores the outcome: Success, Retry while the failures stay under MAX_FAIL_COUNT, else
 * Failure.
 */
public abstract class TaskEngineTask {

    private static final Logger LOGGER = Logger.getLogger(TaskEngineTask.class.getName());

    protected int maxFailCount = 5;
    protected String poolName;
    protected String jobName;
    protected String module;
    protected String spaceName;
    protected String repetitionName;
    protected String retryRepetitionName;
    protected HashMap<String, String> defaultInputs = new HashMap<>();

    public abstract void execute(long jobId) throws Exception;

    public void run(long jobId) throws Exception {
        int failedCount = 0;
        // Starts as Failure so that a run which throws after its last allowed retry is stored as
        // Failure without being set here again.
        int status = SchedulerUtil.TaskEngineStatus.Failure.getValue();
        Exception pending = null;
        try {
            Row row = SchedulerUtil.getJobRow(jobId);
            if (row == null) {
                throw new Exception("No task engine job with id " + jobId);
            }
            // A null FAILED_COUNT or MAX_FAIL_COUNT fails unboxing here, and that is handled like
            // any other failed run.
            failedCount = (Integer) row.get("FAILED_COUNT");
            maxFailCount = (Integer) row.get("MAX_FAIL_COUNT");
            // The job is marked Running before the remaining columns are read, so a failure from
            // here on is counted against the job.
            SchedulerUtil.updateJob(jobId, new String[]{"STATUS"}, new Object[]{SchedulerUtil.TaskEngineStatus.Running.getValue()});

            poolName = (String) row.get("THREAD_POOL_NAME");
            jobName = (String) row.get("JOB_NAME");
            module = (String) row.get("MODULE");
            spaceName = String.valueOf(row.get("ZAAID"));
            repetitionName = (String) row.get("REPETITION_NAME");
            retryRepetitionName = (String) row.get("RETRY_REPETITION_NAME");
            defaultInputs = SchedulerUtil.getJobInputs(jobId);

            ObjectFactory.getInstance().getScheduler().preProcessJob(row, defaultInputs);
            // The space must be set before setCommonZIDInfo, which reads it to pick the acting id.
            ADSSaSThreadLocal.setCurrentZaaid(spaceName);
            ADSSaSThreadLocal.setCommonZIDInfo();

            execute(jobId);
            status = SchedulerUtil.TaskEngineStatus.Success.getValue();
        } catch (Exception e) {
            // jobName is null, or left from an earlier run of this instance, when the failure came
            // before it was read.
            LOGGER.log(Level.SEVERE, "Task engine job " + jobId + " (" + jobName + ") failed", e);
            failedCount++;
            // With MAX_FAIL_COUNT 5, failures 1 to 4 store Retry and rethrow. The 5th stores
            // Failure and is swallowed, so run then returns normally.
            if (failedCount < maxFailCount) {
                status = SchedulerUtil.TaskEngineStatus.Retry.getValue();
                // Kept so that a failing completeTask is attached to the job's exception rather
                // than replacing it.
                pending = e;
                throw e;
            }
        } finally {
            try {
                completeTask(jobId, failedCount, status);
            } catch (Exception ce) {
                if (pending == null) {
                    // With no pending exception (success or final failure), a completeTask failure
                    // is what the caller sees.
                    throw ce;
                }
                pending.addSuppressed(ce);
            } finally {
                // Always cleared, because pool threads carry the space and user into their next
                // job.
                ADSSaSThreadLocal.clean();
            }
        }
    }

    /** Stores the job's status and failure count and lets the scheduler finish the run. */
    public void completeTask(long jobId, int failedCount, int status) throws Exception {
        // defaultInputs is what run loaded, or the instance's earlier value when loading failed
        // first.
        SchedulerUtil.updateJob(jobId, new String[]{"STATUS", "FAILED_COUNT"}, new Object[]{status, failedCount});
        ObjectFactory.getInstance().getScheduler().postProcessJob(jobId, defaultInputs);
    }
}
