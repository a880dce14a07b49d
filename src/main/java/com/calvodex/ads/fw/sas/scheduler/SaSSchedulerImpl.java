package com.calvodex.ads.fw.sas.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Scheduler of the cloud edition: a job is a TaskEngineJobDetails row (with its inputs in
 * TaskEngineJobInputs) that the task engine runs at SCHEDULED_TIME through the class named by
 * JOB_NAME (a {@link TaskEngineTask}); SCHEDULE_NAME tells schedules apart and REPETITION_NAME is
 * ONE_TIME. Schedule parameters: SCHEDULE_NAME, SCHEDULE_CLASS, SCHEDULE_TIME (ms),
 * FAIL_MAX_COUNT, THREAD_POOL, MODULE.
 */
public class SaSSchedulerImpl {

    private static final String ONE_TIME_REPETITION = "ONE_TIME";

    /** Adds the one-time job unless a job of the same schedule name is still waiting to run. */
    public JSONObject addOneTimeSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap) throws Exception {
        // Only jobs still in Scheduled status block a new one; running or finished jobs of the
        // same name do not. The first match's JOB_ID is returned instead.
        Criteria pending = new Criteria(Column.getColumn(SchedulerUtil.JOB_DETAILS, "SCHEDULE_NAME"), jobDetails.getString("SCHEDULE_NAME"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(SchedulerUtil.JOB_DETAILS, "STATUS"), SchedulerUtil.TaskEngineStatus.Scheduled.getValue(), QueryConstants.EQUAL));
        DataObject pendingJobs = CommonUtil.getPersistence().get(SchedulerUtil.JOB_DETAILS, pending);
        if (!pendingJobs.isEmpty()) {
            return new JSONObject().put("JOB_ID", pendingJobs.getFirstRow(SchedulerUtil.JOB_DETAILS).get("JOB_ID"));
        }
        return forceAddOneTimeSchedule(jobDetails, parameterMap);
    }

    /** Adds the one-time job; returns {"JOB_ID": id}. */
    public JSONObject forceAddOneTimeSchedule(JSONObject jobDetails, HashMap<String, String> parameterMap) throws Exception {
        Row jobRow = new Row(SchedulerUtil.JOB_DETAILS);
        jobRow.set("JOB_NAME", jobDetails.getString("SCHEDULE_CLASS"));
        jobRow.set("SCHEDULE_NAME", jobDetails.getString("SCHEDULE_NAME"));
        jobRow.set("REPETITION_NAME", ONE_TIME_REPETITION);
        jobRow.set("STATUS", SchedulerUtil.TaskEngineStatus.Scheduled.getValue());
        jobRow.set("FAILED_COUNT", 0);
        // Defaults: FAIL_MAX_COUNT 1, no thread pool or module. SCHEDULE_TIME defaults to now, so
        // the job is due at once.
        jobRow.set("MAX_FAIL_COUNT", jobDetails.optInt("FAIL_MAX_COUNT", 1));
        jobRow.set("THREAD_POOL_NAME", jobDetails.optString("THREAD_POOL", null));
        jobRow.set("MODULE", jobDetails.optString("MODULE", null));
        // The job belongs to the tenant set on the current thread.
        jobRow.set("ZAAID", ADSSaSThreadLocal.getCurrentZaaid());
        jobRow.set("SCHEDULED_TIME", jobDetails.optLong("SCHEDULE_TIME", System.currentTimeMillis()));
        DataObject jobDO = new WritableDataObject();
        jobDO.addRow(jobRow);
        jobDO = CommonUtil.getPersistence().add(jobDO);
        // JOB_ID is read from the object add returned, which holds the generated id.
        Long jobId = (Long) jobDO.getFirstRow(SchedulerUtil.JOB_DETAILS).get("JOB_ID");
        // Inputs are written only when there are any, after the job row exists so its id is known.
        if (parameterMap != null && !parameterMap.isEmpty()) {
            SchedulerUtil.updateJobInputs(jobId, parameterMap);
        }
        return new JSONObject().put("JOB_ID", jobId);
    }

    /** Moves the job to its next run: SCHEDULE_TIME (ms) and, when given, SCHEDULE_NAME. */
    public void updateCalenderRepetitiveSchedule(Long jobID, JSONObject updateMap) throws Exception {
        // A new time also resets STATUS to Scheduled so the job runs again. Each key is a separate
        // update, and a map with neither key changes nothing.
        if (updateMap.has("SCHEDULE_TIME")) {
            SchedulerUtil.updateJob(jobID, new String[]{"SCHEDULED_TIME", "STATUS"}, new Object[]{updateMap.getLong("SCHEDULE_TIME"), SchedulerUtil.TaskEngineStatus.Scheduled.getValue()});
        }
        if (updateMap.has("SCHEDULE_NAME")) {
            SchedulerUtil.updateJob(jobID, new String[]{"SCHEDULE_NAME"}, new Object[]{updateMap.getString("SCHEDULE_NAME")});
        }
    }

    /** Hook run by the task engine before a job runs; the cloud scheduler itself needs nothing here. */
    public void preProcessJob(Row row, HashMap<String, String> parameterMap) throws Exception {
    }

    /** Hook run by the task engine after a job ran; the cloud scheduler itself needs nothing here. */
    public void postProcessJob(Long jobID, HashMap<String, String> returnStatus) {
    }
}
