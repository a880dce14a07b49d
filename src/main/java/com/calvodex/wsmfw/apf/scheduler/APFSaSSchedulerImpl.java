/*
 * Extends the SAS scheduler so that each job run is tracked by job ID through APFApplicationUtil.
 * Before a job runs it is marked running, or marked for rerun if it is already running. The mark
 * is removed after the job finishes, and calendar schedule updates store any new job inputs before
 * the superclass applies the rest.
 */
package com.calvodex.wsmfw.apf.scheduler;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.sas.scheduler.SaSSchedulerImpl;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.util.JSONUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Scheduler implementation used for SAS products.
 */
public class APFSaSSchedulerImpl extends SaSSchedulerImpl {
    @Override
    public void preProcessJob(Row taskEngineJobRow, HashMap<String, String> defaultInputs) throws Exception {
        super.preProcessJob(taskEngineJobRow, defaultInputs);
        Long jobId = (Long) taskEngineJobRow.get("JOB_ID");
        String jobIdString = String.valueOf(jobId);
        // The superclass pre-processing runs first; a job ID already marked running is flagged as
        // a rerun instead of being marked running again.
        if (APFApplicationUtil.isJobRunning(jobIdString)) {
            APFApplicationUtil.setReRunStatus(jobIdString);
        } else {
            APFApplicationUtil.setRunningStatus(jobIdString);
        }
    }

    @Override
    public void updateCalenderRepetitiveSchedule(Long scheduleId, JSONObject params) throws Exception {
        JSONObject defaultInputs = params.has("JOB_INPUTS") ? params.getJSONObject("JOB_INPUTS") : null;
        // Inputs are written only when params carries JOB_INPUTS, which
        // APFScheduleManager.updateSchedule supplies through SchedulerUtil.getScheduleParams.
        if(defaultInputs != null) {
            com.calvodex.ads.fw.sas.scheduler.SchedulerUtil.updateJobInputs(scheduleId, JSONUtil.convertJSONToHashMapString(defaultInputs));
        }
        super.updateCalenderRepetitiveSchedule(scheduleId, params);
    }

    @Override
    public void postProcessJob(Long jobId, HashMap<String, String> defaultInputs){
        super.postProcessJob(jobId, defaultInputs);
        APFApplicationUtil.removeJobStatus(jobId);
    }
}
