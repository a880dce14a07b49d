/*
 * Builds the review-result queries and the post-success row updates used when a user provisioning
 * management task finishes, all scoped to one sync history run. The constructor resolves
 * syncHistoryId and syncProcessId from the task id. Each query filters
 * APFAppUserSyncHistoryDetails on that history id: the creation and restoration queries also
 * filter by OPERATION code, and the modification and deletion queries filter by the keys of the
 * succeeded-user map. The post-success methods mark the matching history-detail row CREATED,
 * UPDATED or DELETED in the passed DataObject. completeProcessAndTriggerCallback records the task
 * outcome under a per-process lock and fires the entity callback once every task of the process is
 * done.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncBaseEntityManagement;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFSyncUDUserEntityCallback extends APFUserBaseCallbackAction {

    private static final Logger LOGGER = Logger.getLogger(APFSyncUDUserEntityCallback.class.getName());

    /**
     * Both ids stay null when the task's sync details contain no APFSyncHistory table, and the
     * queries and log messages then use a null history id.
     */
    private Long syncProcessId;
    private Long syncHistoryId;

    public APFSyncUDUserEntityCallback(Long taskId, Long appConfigId,
                                       Long appEntityId, int taskOperation,
                                       Map<String, JSONObject> udtoZDAttributeMap,
                                       String bufferTableName, String baseTableName, String managementTaskName,
                                       String inputFileName, String successObjectFileName, String failedObjectFile) throws Exception {
        super(taskId, appConfigId, appEntityId, taskOperation, udtoZDAttributeMap, bufferTableName,
                baseTableName, managementTaskName, inputFileName, successObjectFileName, failedObjectFile);
        // Resolves the sync run for this task. The first APFSyncHistory row gives the history id,
        // and the APFSyncHistoryVsAppEntity row carrying that same history id gives the process
        // id, whose lock and completion check are used later.
        DataObject syncDetailsDO = APFSyncHistoryHandler.getsyncDetailsFromTaskID(taskId);
        if(syncDetailsDO.containsTable("APFSyncHistory")) {
            Row syncHistoryRow = syncDetailsDO.getFirstRow("APFSyncHistory");
            syncHistoryId = (Long) syncHistoryRow.get("SYNC_HISTORY_ID");
            Criteria syncProcessCri = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity",
                    "SYNC_HISTORY_ID"), syncHistoryId, 0);
            Row syncProcessRow = syncDetailsDO.getRow("APFSyncHistoryVsAppEntity", syncProcessCri);
            syncProcessId = (Long) syncProcessRow.get("SYNC_PROCESS_ID");
        }
    }

    @Override
    public SelectQuery getCreationQuery() {
        // Starts from the review results and joins, with type 2, the buffer table on DISC_USER_ID
        // = UNIQUE_ID and the history details on SYNC_REVIEW_RESULT_ID, so only results that have
        // both a buffer row and a history row appear.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable( "APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", this.bufferTableName,
                new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, 2));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails",
                new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, 2));
        // Keeps only this run's results whose OPERATION is the CREATE code; only the review-result
        // and history-detail columns are selected.
        Criteria criteria = new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), this.syncHistoryId, 0).
                and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.CREATE.getOperationCode(), 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
        return selectQuery;
    }

    @Override
    public SelectQuery getModificationQuery() {
        // Maps each review result to its AaaUser through APFDiscUserVsAAAUser, so the
        // succeeded-map keys below are compared with AaaUser.USER_ID rather than with the
        // discovered user id.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable( "APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser",
                new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, 2));
        selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser",
                new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, 2));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails",
                new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, 2));
        // Join type 1 against the attribute details and attributes keeps a review result even when
        // it has no attribute rows; the other joins are type 2 and drop unmatched rows.
        selectQuery.addJoin(new Join("APFSyncReviewResults",
                "APFSyncReviewResultsAttribDetails", new String[]{"SYNC_REVIEW_RESULT_ID"},
                new String[]{"SYNC_REVIEW_RESULT_ID"}, 1));
        selectQuery.addJoin(new Join("APFSyncReviewResultsAttribDetails",
                "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, 1));
        // Restricts results to users whose USER_ID is a key of succeedUniqueIdVsZuidMap and to
        // this run. There is no OPERATION filter here, so every result of a succeeded user in this
        // run is returned.
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), this.succeedUniqueIdVsZuidMap.keySet().toArray(), 8)
                .and(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), this.syncHistoryId, 0);
        selectQuery.setCriteria(criteria);
        // Selects every column of every joined table, so attribute-detail and attribute rows come
        // back with each result.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return selectQuery;
    }

    @Override
    public SelectQuery getDeletionQuery() {
        // Uses the same AaaUser mapping as the modification query plus a type 2 join on the buffer
        // table, so only users that still have a buffer row by UNIQUE_ID are returned.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable( "APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", this.bufferTableName,
                new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, 2));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser",
                new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, 2));
        selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser",
                new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, 2));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails",
                new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, 2));
        // The map keys are copied into a list before conversion to an array. The filter again
        // ignores OPERATION and relies only on the succeeded-user keys and this run's history id.
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new ArrayList(this.succeedUniqueIdVsZuidMap.keySet()).toArray(), 8)
                .and(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), this.syncHistoryId, 0);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
        return selectQuery;
    }

    @Override
    public SelectQuery getUserRestorationQuery() {
        // Requires both a buffer row and an existing APFDiscUserVsAAAUser link to an AaaUser, then
        // filters on this run and the RESTORATION operation code.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable( "APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", this.bufferTableName,
                new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, 2));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails",
                new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, 2));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser",
                new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, 2));
        selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser",
                new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), this.syncHistoryId, 0)
                .and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.RESTORATION.getOperationCode(), 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
        // Unlike the deletion query, this query also selects the APFDiscUserVsAAAUser mapping
        // columns.
        selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "*"));
        return selectQuery;
    }

    @Override
    public void postSuccessOpsForUserCreation(DataObject dataObject, Row reviewResultsRow) {
        try {
            // Locates the history-detail row through the review result row, marks it CREATED, and
            // removes every attribute-detail row of that result from the DataObject. Any exception
            // is logged without its cause, and the method returns normally.
            Row userReviewResultsRow = dataObject.getRow("APFAppUserSyncHistoryDetails", reviewResultsRow);
            userReviewResultsRow.set("STATUS", SyncConstants.APFHistoryStatus.CREATED.getStatusCode());
            dataObject.updateRow(userReviewResultsRow);
            Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"), reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0);
            dataObject.deleteRows("APFSyncReviewResultsAttribDetails", criteria);
        } catch (Exception e) {
            logging(Level.SEVERE, "Exception while post success ops for user creation");
        }
    }

    @Override
    public void postSuccessOpsForUserModification(DataObject entityDataObject, Row reviewResultsRow) {
        try {
            // Finds the history-detail row by SYNC_REVIEW_RESULT_ID and marks it UPDATED.
            Criteria userSyncHistoryCri = new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_REVIEW_RESULT_ID"),
                    reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0);
            Row userReviewResultsRow = entityDataObject.getRow("APFAppUserSyncHistoryDetails", userSyncHistoryCri);
            userReviewResultsRow.set("STATUS", SyncConstants.APFHistoryStatus.UPDATED.getStatusCode());
            entityDataObject.updateRow(userReviewResultsRow);
            // Only attribute-detail rows with IS_APPROVAL_REQUIRED false are removed, so rows that
            // still need approval stay with the review result. Creation, by contrast, removes all
            // of them.
            Criteria deleteResultAttrCri = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails",
                    "SYNC_REVIEW_RESULT_ID"), reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0)
                    .and(new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails",
                            "IS_APPROVAL_REQUIRED"), false, 0));
            entityDataObject.deleteRows("APFSyncReviewResultsAttribDetails", deleteResultAttrCri);
        } catch (Exception e) {
            logging(Level.SEVERE, "Exception while post success ops for user updation");
        }
    }

    @Override
    public void postSuccessOpsForUserDeletion(DataObject entityDataObject, Row reviewResultsRow) {
        try {
            // Marks the history-detail row DELETED; unlike creation and modification,
            // attribute-detail rows are left in place.
            Criteria userSyncHistoryCri = new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_REVIEW_RESULT_ID"),
                    reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0);
            Row userReviewResultsRow = entityDataObject.getRow("APFAppUserSyncHistoryDetails", userSyncHistoryCri);
            userReviewResultsRow.set("STATUS", SyncConstants.APFHistoryStatus.DELETED.getStatusCode());
            entityDataObject.updateRow(userReviewResultsRow);
        } catch (Exception e) {
            logging(Level.SEVERE, "Exception while post success ops for user deletion");
        }
    }

    @Override
    public void logging(Level level, String message) {
        // Every message is passed through SyncLogUtil together with the history id, so each log
        // line of this callback names the run it belongs to.
        LOGGER.log(level, SyncLogUtil.getLogMessage(syncHistoryId, message));
    }

    @Override
    public void completeProcessAndTriggerCallback(SyncConstants.APFSyncProcessStatus apfSyncProcessStatus, SyncConstants.APFSyncMgmtTaskStatus apfSyncMgmtTaskStatus) throws Exception {
        logging(Level.INFO, "task completed for taskId : " + taskId);
        // The lock name uses the process id, so it serialises callbacks of all tasks of this
        // process.
        String syncProcessLock = getSyncProcessLock(syncProcessId);
        // The status update and the completion check run inside one lock. When tasks of the
        // process finish together, they are therefore handled one after the other, and each check
        // sees the statuses written before it.
        APFLockUtil.synchronize(syncProcessLock, () -> {
            try {
                // The status is written before the check so that the check includes this task's
                // own result.
                APFSyncHistoryHandler.updateMgmtTaskStatus(taskId, apfSyncMgmtTaskStatus, apfSyncProcessStatus);
                // Trigger the callback only once all mgmt tasks of the process are completed
                if (!APFSyncUtil.isAllMgmtTaskCompleted(syncProcessId)) {
                    return;
                }

                logging(Level.INFO, "[UD callback] All mgmt tasks completed for sync process id : " + syncHistoryId);
                // Fires the USER entity callback for the whole run, passing this entity's base and
                // buffer tables.
                APFSyncBaseEntityManagement.triggerCallback(syncHistoryId, syncProcessId, appConfigId, appEntityId,
                        baseTableName, bufferTableName, ApplicationConstants.APFEntityType.USER);
            } catch (Exception e) {
                // Failures are logged without the exception and are not rethrown out of the
                // lambda.
                LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "[UD callback] while updating MgmtTaskStatus"));
            }
        });
    }

    private static String getSyncProcessLock(Long syncProcessId){
        // Example: process 12 gives "SYNC_PROCESS_LOCK_12" for every task.
        return "SYNC_PROCESS_LOCK_" + syncProcessId;
    }
}
