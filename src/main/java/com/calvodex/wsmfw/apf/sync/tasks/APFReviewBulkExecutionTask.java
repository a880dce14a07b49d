/*
 * Runs a bulk review action as a scheduled job. It reads the action type, app config, entity,
 * review source and bulk action ID from the job inputs, then passes them to the review
 * provisioning handler to either process or ignore the reviewed users. The job's status record
 * moves from RUNNING to COMPLETED or ERROR. Whatever the outcome, it then recounts the app
 * config's USER and GROUP results, stamps the end time and drops the job's name from the cached
 * set of scheduled bulk review actions.
 */
package com.calvodex.wsmfw.apf.sync.tasks;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.mgmtProvisioning.APFReviewUDProvisioningUserHandler;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFReviewBulkExecutionTask extends TaskEngineTask {

    private static final Logger LOGGER = Logger.getLogger(APFReviewBulkExecutionTask.class.getName());

    @Override
    public void execute(long jobId) throws Exception {
        LOGGER.info("Starting APFReviewBulkExecutionTask with job id :: " + jobId);
        // Status, message and end-time updates are keyed by this unique ID derived from the job
        // ID, not by the job ID itself.
        long uniqueId = APFCommonUtil.getJobUniqueId(jobId);
        boolean isJobSuccess = true;
        try {
            com.calvodex.ads.fw.common.jobs.JobsManager.updateJobStatus(uniqueId, "RUNNING");
            // The thread-local user context must be set from the zuid input before the handler
            // calls below.
            ADSSaSThreadLocal.initialize(Long.parseLong(defaultInputs.get("zuid")), ADSSaSThreadLocal.getCurrentZaaid());
            String bulkActionType = defaultInputs.get("bulkActionType");
            Long appConfigId = Long.parseLong(defaultInputs.get("appConfigId"));
            Long appEntityId = Long.parseLong(defaultInputs.get("appEntityId"));
            // A missing or non-numeric input throws here and is handled by the catch block as a
            // job error.
            int reviewSource = Integer.parseInt(defaultInputs.get("reviewSource"));
            int bulkActionId = Integer.parseInt(defaultInputs.get("bulkActionId"));
            APFReviewUDProvisioningUserHandler udProvisioningUserHandler = new APFReviewUDProvisioningUserHandler(appConfigId, appEntityId, false);
            // A null action type throws and ends as ERROR. Any type other than ACTION or IGNORE
            // does nothing, and the job is still marked COMPLETED.
            switch (bulkActionType) {
                case "ACTION":
                    udProvisioningUserHandler.processUsersFromReview(appConfigId, null,null, reviewSource, true, bulkActionId);
                    break;
                case "IGNORE":
                    udProvisioningUserHandler.ignoreUsersFromReview(appConfigId, null, reviewSource, true, bulkActionId);
                    break;
            }
        } catch (Exception e) {
            // The exception is logged with the job inputs, and its message is stored as the job
            // message, so the status shows ERROR instead of the exception propagating.
            LOGGER.log(Level.SEVERE, "Exception while executing bulk review action for jobId="+ jobId +" with jobInputs="+ defaultInputs,e);
            isJobSuccess = false;
            com.calvodex.ads.fw.common.jobs.JobsManager.updateJobStatus(uniqueId, "ERROR");
            JobsManager.updateJobMessage(uniqueId, e.getMessage());
        } finally {
            // Entity counts for users and groups are refreshed on both success and failure.
            // Because appConfigId is parsed again here, a bad value throws out of the finally
            // block.
            List<ApplicationConstants.APFEntityType> entities = new ArrayList<>();
            entities.add(ApplicationConstants.APFEntityType.USER);
            entities.add(ApplicationConstants.APFEntityType.GROUP);
            APFSyncHandler.updateAppConfigResultsEntityCount(Long.valueOf(Long.parseLong(defaultInputs.get("appConfigId"))), entities);
            // COMPLETED is written only when the catch block did not run, so it cannot overwrite
            // an ERROR status.
            if(isJobSuccess) {
                com.calvodex.ads.fw.common.jobs.JobsManager.updateJobStatus(uniqueId, "COMPLETED");
            }
            com.calvodex.ads.fw.common.jobs.JobsManager.updateJobEndTime(uniqueId, System.currentTimeMillis());
            // jobName is the name of this task instance, and it is the key under which the job was
            // registered in the cache.
            removeJobFromCache(jobName);
        }
        LOGGER.info("APFReviewBulkExecutionTask with job id :: " + jobId + " completed");
    }




    /**
     * Reads the cached map of scheduled bulk review actions, removes this job's entry and writes
     * the whole map back under the same key.
     */
    private static void removeJobFromCache(String jobName) {
        HashMap<String, Boolean> scheduledBulkReviewActions = (HashMap<String, Boolean>) CacheHandler.get("BULK_REVIEW_ACTIONS");
        scheduledBulkReviewActions.remove(jobName);
        CacheHandler.put("BULK_REVIEW_ACTIONS", scheduledBulkReviewActions);
    }
}
