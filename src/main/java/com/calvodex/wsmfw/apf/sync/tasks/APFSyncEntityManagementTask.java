/*
 * Runs one queued entity sync step for a sync history record. It first sets the user context and
 * confirms that the matching sync-process row is still QUEUED, and it returns early if not. It
 * then marks the history as SYNC_INITIATED and executes the entity-management implementation
 * chosen from the job inputs. After that attempt, postSync is called with the app config, history,
 * process and entity name, whether the sync succeeded or failed.
 */
package com.calvodex.wsmfw.apf.sync.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncBaseEntityManagement;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncEntityProcessUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFSyncEntityManagementTask extends TaskEngineTask {

    private static final Logger LOGGER = Logger.getLogger(APFSyncEntityManagementTask.class.getName());

    @Override
    public void execute(long jobId) throws Exception {
        LOGGER.info("Starting APFSyncEntityManagementTask with job id :: " + jobId);
        // These inputs are parsed outside the try, so a missing or malformed value ends the task
        // before postSync can run.
        Long syncHistoryID = Long.valueOf(this.defaultInputs.get("SYNC_HISTORY_ID"));
        Long syncProcessId = Long.valueOf(this.defaultInputs.get("SYNC_PROCESS_ID"));
        String entityName = this.defaultInputs.get("ENTITY_NAME");
        long zuid = Long.parseLong(this.defaultInputs.get("ZUID"));
        ADSSaSThreadLocal.initialize(zuid, ADSSaSThreadLocal.getCurrentZaaid());


        // Returning here happens before the try block, so a skipped task does not call postSync.
        if (isSyncAlreadyScheduledForProcessing(syncHistoryID, syncProcessId)) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID,
                    "Sync already scheduled for entity :: " + entityName + ". Skipping the task."));
            return;
        }

        try {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Scheduled job for Entity Management for entity :: " + entityName + " started"));
            // The history is marked as initiated before the entity sync starts.
            APFSyncHandler.updateSyncHistoryDetails(syncHistoryID, SyncConstants.APFSyncStatus.SYNC_INITIATED);
            // The concrete entity-management implementation is chosen from the job inputs.
            APFSyncBaseEntityManagement apfSyncBaseEntityManagement = APFSyncEntityProcessUtil.getSyncEntityManagementImpl(defaultInputs);
            apfSyncBaseEntityManagement.executeEntitySync();
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Scheduled job for Entity Management for entity :: " + entityName + " completed"));
        } catch (Exception e) {
            // Failures are logged at INFO and swallowed, so the job itself does not fail and
            // postSync still runs.
            LOGGER.log(Level.INFO, "Sync::Exception while triggering entity management job for syncHistoryID=" + syncHistoryID, e);
        } finally {
            // postSync runs after every attempt that reached the try, and it reads APP_CONFIG_ID
            // only at this point.
            Long appConfigID = Long.valueOf(this.defaultInputs.get("APP_CONFIG_ID"));
            APFSyncHandler.postSync(appConfigID, syncHistoryID, syncProcessId, entityName);
        }
        LOGGER.info("APFSyncEntityManagementTask with job id :: " + jobId + " completed");
    }


    /**
     * Looks up the first APFSyncHistoryVsAppEntity row whose history ID and process ID both equal
     * the inputs. For example, a row with status QUEUED yields false and the sync proceeds, while
     * any other status yields true and the task is skipped.
     */
    private boolean isSyncAlreadyScheduledForProcessing(Long syncHistoryID, Long syncProcessId) {
        Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_HISTORY_ID"), syncHistoryID, 0)
                .and(new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_PROCESS_ID"), syncProcessId, 0));
        Row syncProcessRow = DBUtil.getFirstRow("APFSyncHistoryVsAppEntity", criteria);
        int status = syncProcessRow.getInt("STATUS");
        return SyncConstants.APFSyncEntityMgmtStatus.QUEUED.getStatusCode() != status;
    }
}
