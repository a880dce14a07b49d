/*
 * Starts data management for one sync history run of an app config. start() first checks whether
 * process rows already exist for the run. If none exist, onInit loads the entity details and
 * records a QUEUED process row per entity. onDataManagement then schedules one one-time entity
 * management job per entity, passing string inputs. onInit must run before onDataManagement
 * because it fills the two fields that the loop reads.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleJobNameProviderUtil;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.tasks.APFSyncEntityManagementTask;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFSyncDataManagement implements APFSyncDataManagementInterface {

    private static final Logger LOGGER = Logger.getLogger(APFSyncDataManagement.class.getName());
    /**
     * The app config whose entities are synced; passed on unchanged to every scheduled job.
     */
    private Long appConfigID;
    private Long syncHistoryID;
    /**
     * Holds the process rows written by onInit; the loop looks up each entity's SYNC_PROCESS_ID
     * here instead of querying again.
     */
    private DataObject syncProcessDO;
    /**
     * Keyed by app entity ID; each value must carry ENTITY_NAME, BASE_TABLE_NAME,
     * SYNC_BASE_TABLE_NAME, SYNC_BUFFER_TABLE_NAME and DATA_TRANSFER_CLASS, because org.json
     * getString throws when a key is absent.
     */
    private Map<Long, JSONObject> appEntityDetailsMap;

    public APFSyncDataManagement(Long appConfigID, Long syncHistoryID) {
        this.appConfigID = appConfigID;
        this.syncHistoryID = syncHistoryID;
    }

    private void onInit() throws Exception {
        /*Get sync entities details from the application config*/
        appEntityDetailsMap = APFSyncHandler.getSyncAppEntityDetails(syncHistoryID, appConfigID);

        /*Add a queued sync process entry for each entity*/
        syncProcessDO = APFSyncHandler.addSyncProcessEntry(syncHistoryID, appEntityDetailsMap.keySet(), SyncConstants.APFSyncEntityMgmtStatus.QUEUED);
    }

    /**
     * Any APFSyncHistoryVsAppEntity row for this history ID means onInit already ran, so a
     * repeated start() for the same run neither adds rows nor schedules jobs again.
     */
    private boolean isSyncAlreadyScheduledForProcessing() {
        Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_HISTORY_ID"), syncHistoryID, 0);
        return DBUtil.getFirstRow("APFSyncHistoryVsAppEntity", criteria) != null;
    }

    @Override
    public void start() throws Exception {
        // The check must come before onInit, since onInit itself writes the rows the check looks
        // for.
        if (!isSyncAlreadyScheduledForProcessing()) {
            onInit();
            onDataManagement();
        }
    }

    private void onDataManagement() throws Exception {

        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Starting data management"));
        // Looked up once and shared by every job scheduled in this run.
        Long udAppConfigID = APFApplicationUtil.getUniversalDirectoryAppConfigId();
        //Iterate each entities and schedule the entity management task
        if (appEntityDetailsMap == null || appEntityDetailsMap.isEmpty()) {
            // With no entities, the run is closed as SUCCESS right away and no jobs are scheduled.
            APFSyncHandler.updateSyncHistoryDetails(syncHistoryID, SyncConstants.APFSyncStatus.SUCCESS);
            return;
        }
        for (Long appEntityID : appEntityDetailsMap.keySet()) {
            JSONObject appEntityDetails = appEntityDetailsMap.get(appEntityID);
            String entityName = appEntityDetails.getString("ENTITY_NAME");
            ApplicationConstants.APFEntityType entityType = ApplicationConstants.APFEntityType.getEntityType(entityName);
            String discoveryBaseTableName = appEntityDetails.getString("BASE_TABLE_NAME");
            String syncEntityBaseTableName = appEntityDetails.getString("SYNC_BASE_TABLE_NAME");
            String syncEntityBufferTableName = appEntityDetails.getString("SYNC_BUFFER_TABLE_NAME");
            String dataTransferClassName = appEntityDetails.getString("DATA_TRANSFER_CLASS");
            // Picks the row that onInit added for this entity, matched by APP_ENTITY_ID.
            Long syncProcessID = (Long) syncProcessDO.getRow("APFSyncHistoryVsAppEntity", new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "APP_ENTITY_ID"), appEntityID, 0)).get("SYNC_PROCESS_ID");

            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Scheduling entity management for appEntity :: " + appEntityID + " entityName :: " + entityName));
            // Inputs are strings only, so String.valueOf turns a null ID into the text "null"
            // rather than dropping the key.
            HashMap<String, String> entityManagementSyncInputs = new HashMap<>();
            entityManagementSyncInputs.put("APP_CONFIG_ID", String.valueOf(appConfigID));
            entityManagementSyncInputs.put("SYNC_HISTORY_ID", String.valueOf(syncHistoryID));
            entityManagementSyncInputs.put("SYNC_PROCESS_ID", String.valueOf(syncProcessID));
            entityManagementSyncInputs.put("ZOHO_DIRECTORY_APP_CONFIG_ID", String.valueOf(udAppConfigID));
            // The management class is chosen from the entity type, which was resolved from
            // ENTITY_NAME.
            entityManagementSyncInputs.put("SYNC_ENTITY_MANAGEMENT_CLASS", APFSyncHandler.getSyncEntityManagementClass(entityType));
            entityManagementSyncInputs.put("DATA_TRANSFER_CLASS", dataTransferClassName);
            entityManagementSyncInputs.put("DISCOVERY_BASE_TABLE_NAME", discoveryBaseTableName);
            entityManagementSyncInputs.put("SYNC_ENTITY_BASE_TABLE_NAME", syncEntityBaseTableName);
            entityManagementSyncInputs.put("SYNC_ENTITY_BUFFER_TABLE_NAME", syncEntityBufferTableName);
            entityManagementSyncInputs.put("ENTITY_NAME", entityName);
            // The ZUID is read from the scheduling thread's thread-local and stored among the job
            // inputs.
            entityManagementSyncInputs.put("ZUID", String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));

            // The job name is built from both the entity ID and the history ID, so each entity in
            // each run gets its own job.
            String jobName = APFScheduleJobNameProviderUtil.getSyncEntityManagementJobName(appEntityID, syncHistoryID);
            APFScheduleManager.scheduleOneTimeJob(jobName, APFSyncEntityManagementTask.class.getName(), entityManagementSyncInputs);
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Scheduling entity management complete for appEntity :: " + appEntityID));
        }
    }
}
