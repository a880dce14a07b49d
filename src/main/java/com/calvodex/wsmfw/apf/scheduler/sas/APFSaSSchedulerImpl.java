/*
 * Adds job-status tracking to the SaS scheduler. Before a job runs, the parent's pre-processing
 * happens first, and then the job is marked running, or marked for rerun if it is already running.
 * After the job, the parent's post-processing runs and the job's status entry is removed.
 */
package com.calvodex.wsmfw.apf.scheduler.sas;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.sas.scheduler.SaSSchedulerImpl;
import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.HashMap;

public class APFSaSSchedulerImpl extends SaSSchedulerImpl {

    public Boolean isPreviousPeriodic(Long schJobId)throws Exception
    {
        Row jobRow = SchedulerUtil.getJobRow(schJobId);
    	String repetitionName = (String) jobRow.get("REPETITION_NAME");        	
    	// Takes the text after the first underscore, so "DAILY_PERIODIC" yields "PERIODIC". With
    	// no underscore, indexOf gives -1 and the whole name is compared.
    	String intervalName = repetitionName.substring(repetitionName.indexOf("_") + 1);
    	return intervalName.equalsIgnoreCase("PERIODIC");
    }

    @Override
    public void preProcessJob(Row taskEngineJobRow, HashMap<String, String> defaultInputs) throws Exception
    {
    	super.preProcessJob(taskEngineJobRow, defaultInputs);
		Long jobId= (Long) taskEngineJobRow.get("JOB_ID");
		String jobIdString = String.valueOf(jobId);
		if(APFApplicationCommonUtil.isJobRunning(jobIdString)){
    		APFApplicationCommonUtil.setReRunStatus(jobIdString);
    	}else{
    		APFApplicationCommonUtil.setRunningStatus(jobIdString);
    	}
    }
    
    @Override
    public void postProcessJob(Long jobId, HashMap<String, String> defaultInputs)
    {
    	super.postProcessJob(jobId, defaultInputs);
    	APFApplicationCommonUtil.removeJobStatus(jobId);
    }

}
