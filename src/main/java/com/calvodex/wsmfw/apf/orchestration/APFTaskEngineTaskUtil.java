/*
 * Decides whether an "Orchestration Trigger" job may run now. It loads every such job not yet in
 * Success or Failure, finds this job's row and reads the UDIDs of its stored batch. It then
 * compares them with each pending job scheduled in the 24 hours before it. The job is held back
 * (false) when an earlier job has the same entity type and shares any UDID. It throws when there
 * are no pending trigger jobs or the job's batch inputs are missing.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFTaskEngineTaskUtil {
    private static final Logger LOGGER = java.util.logging.Logger.getLogger("APFLogger");

    public static Boolean canExecute(long jobId) throws Exception {
        // Excluding Success and Failure leaves only jobs that are still pending or running,
        // restricted by name to orchestration trigger jobs.
        Criteria jobCriteria = new Criteria(Column.getColumn("TaskEngineJobDetails", "STATUS"),new Integer[]{SchedulerUtil.TaskEngineStatus.Success.getValue(), SchedulerUtil.TaskEngineStatus.Failure.getValue()} , QueryConstants.NOT_IN);
        jobCriteria = jobCriteria.and(new Criteria(Column.getColumn("TaskEngineJobDetails", "JOB_NAME"), "Orchestration Trigger", QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get("TaskEngineJobDetails", jobCriteria);
        if(!dataObject.isEmpty()){
            // This job's row is picked from the already fetched rows in memory, so it must itself
            // be one of the pending trigger jobs.
            Row jobDetailRow = dataObject.getRow("TaskEngineJobDetails", new Criteria(Column.getColumn("TaskEngineJobDetails", "JOB_ID"), jobId, QueryConstants.EQUAL));
            Long scheduledTime = (Long) jobDetailRow.get("SCHEDULED_TIME");
            HashMap<String, String> jobInputs = SchedulerUtil.getJobInputs(jobId);
            String containerName = jobInputs.get("ORCHESTRATION_CONTAINER_NAME");
            String batchId = jobInputs.get("ORCHESTRATION_BATCH_ID");            
            if(containerName != null && batchId != null) {
                HashMap<APFEntityType, ArrayList<String>> entityTypeVsUDIDList = APFOrchestrationTriggerJobUtil.retrieveUDIDListFromDFS(containerName, batchId);
                // retrieveUDIDListFromDFS puts exactly one entry in the map, so the first key is
                // the batch's entity type.
                APFEntityType entityType = entityTypeVsUDIDList.keySet().stream().findFirst().get();
                ArrayList<String> udIdList = entityTypeVsUDIDList.get(entityType);
                // SCHEDULED_TIME is treated as epoch milliseconds. For example, 1,000,000,000
                // gives a lower bound of 1,000,000,000 - 86,400,000 = 913,600,000.
                Long bufferTime = scheduledTime - (24L * 60 * 60 * 1000);
                // Pending jobs scheduled within the 24 hours before this job
                Criteria scheduledTimeCriteria = new Criteria(Column.getColumn("TaskEngineJobDetails", "SCHEDULED_TIME"), scheduledTime, QueryConstants.LESS_THAN);
                scheduledTimeCriteria = scheduledTimeCriteria.and(new Criteria(Column.getColumn("TaskEngineJobDetails", "SCHEDULED_TIME"), bufferTime, QueryConstants.GREATER_THAN));
                // Both bounds are strict, so this job and any job at exactly the same time or
                // exactly 24 hours earlier are excluded from the comparison.
                Iterator<Row> jobDetailsRows = dataObject.getRows("TaskEngineJobDetails", scheduledTimeCriteria);
                while (jobDetailsRows.hasNext()) {
                    String relatedJobContainerName = null;
                    String relatedJobBatchId = null;
                    Row jobRow = jobDetailsRows.next();
                    Long relatedJobId = (Long) jobRow.get("JOB_ID");
                    // Get the job inputs for each job id
                    HashMap<String, String> relatedJobInputs = SchedulerUtil.getJobInputs(relatedJobId);
                    // When a job lacks either input, its value stays null and the job is skipped
                    // below.
                    if(relatedJobInputs.containsKey("ORCHESTRATION_CONTAINER_NAME")){
                        relatedJobContainerName = relatedJobInputs.get("ORCHESTRATION_CONTAINER_NAME");
                    }
                    if(relatedJobInputs.containsKey("ORCHESTRATION_BATCH_ID")){
                        relatedJobBatchId = relatedJobInputs.get("ORCHESTRATION_BATCH_ID");
                    }
                    if(relatedJobContainerName != null && relatedJobBatchId != null) {
                        // A failure reading one related job is logged and that job is ignored, so
                        // an unreadable batch cannot block this job.
                        try {
                            HashMap<APFEntityType, ArrayList<String>> relatedJobEntityTypeVsUDIDList = APFOrchestrationTriggerJobUtil.retrieveUDIDListFromDFS(relatedJobContainerName, relatedJobBatchId);
                            APFEntityType relatedJobEntityType = relatedJobEntityTypeVsUDIDList.keySet().stream().findFirst().get();
                            if (entityType.equals(relatedJobEntityType)) {
                                ArrayList<String> relatedUDIDList = relatedJobEntityTypeVsUDIDList.get(relatedJobEntityType);
                                // A single shared UDID is enough. For example, [a, b] against [b,
                                // c] shares b and returns false.
                                if (udIdList.stream().anyMatch(relatedUDIDList::contains)) {
                                    return false;
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "APFOrchestration :: Error occurred while getting related job details: " + e.getMessage(), e);
                        }
                    }
                }
            } else {
                throw new Exception("Container Name or batchId is null in orchestrationInput for jobId: "+jobId);
            }
        } else {
            throw new Exception("No TaskEngine row found for jobId: " + jobId);
        }
        // Reached when no earlier pending job in the window overlaps, or when there are no such
        // jobs at all.
        return true;
    }

}
