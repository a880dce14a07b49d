/*
 * Base of the per-entity sync management jobs. The constructor stores IDs and table names, builds
 * the data transfer manager by reflection, then init loads the run's settings and optional hook.
 * executeEntitySync runs three phases in order: preEntitySync marks the process RUNNING and fills
 * the buffer table; handleEntitySyncOperations calls the subclass hooks; postEntitySync starts a
 * provisioning class chosen by app type and entity. It then records SUCCESS or FAILURE and may
 * fire a callback that closes out the process, counts and run status. The static triggerCallback
 * does the same closing work for callers that hold no instance.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management;

import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.APFSyncDataTransferManager;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.APFSyncUDGroupEntityProvisioning;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.APFSyncUDProvisioning;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.APFSyncUDUserEntityProvisioning;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.APFZohoSyncUDGroupEntityProvisioning;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.APFZohoSyncUDUserProvisioning;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class APFSyncBaseEntityManagement {

    private static final Logger LOGGER = Logger.getLogger(APFSyncBaseEntityManagement.class.getName());
    protected Long appConfigID;
    protected Long syncHistoryID;
    protected Long syncProcessID;
    protected Long udAppConfigID;
    public String entityName;
    protected String discoveryEntityBaseTableName;
    protected String syncEntityBaseTableName;
    protected String syncEntityBufferTableName;
    protected SyncAdvSettings syncAdvSettings;
    protected AccountLinking accountLinkingAttrib;
    protected List<AttribMapping> mappingAttribDetails;
    /**
     * Set in init from the app config; when true, handleEntitySyncOperations skips deletion and
     * updates.
     */
    protected boolean isFirstSync;
    /**
     * True when the app config's type is the directory type; it changes both the provisioning
     * class and the callback rule.
     */
    boolean isSyncRunningForZohoDirectory;
    /**
     * Derived from the run's sync properties in init.
     */
    boolean isMgmtContainsZDTemplate;
    /**
     * May stay null; it is passed to the provisioning constructor as is.
     */
    APFSyncBaseImpl syncImpl;
    APFSyncDataTransferManager dataTransferManager;

    /**
     * The data transfer class must have a public no-argument constructor and be an
     * APFSyncDataTransferManager, or the reflection or cast exception leaves the constructor. init
     * runs last because it reads the IDs assigned just above.
     */
    public APFSyncBaseEntityManagement(Long appConfigID, Long syncHistoryID, Long syncProcessID, Long udAppConfigID, String discoveryEntityBaseTableName, String syncEntityBaseTableName, String syncEntityBufferTableName, String entityName, String dataTransferClassName) throws Exception {
        this.appConfigID = appConfigID;
        this.syncHistoryID = syncHistoryID;
        this.syncProcessID = syncProcessID;
        this.udAppConfigID = udAppConfigID;
        this.discoveryEntityBaseTableName = discoveryEntityBaseTableName;
        this.syncEntityBaseTableName = syncEntityBaseTableName;
        this.syncEntityBufferTableName = syncEntityBufferTableName;
        this.entityName = entityName;
        dataTransferManager = (APFSyncDataTransferManager) Class.forName(dataTransferClassName).getConstructor().newInstance();
        init();
    }

    /**
     * isFirstSync decides whether deletion and updates run at all; the hook class is only loaded
     * when sync properties name one, otherwise syncImpl stays null.
     */
    private void init() throws Exception {
        isFirstSync = APFSyncHandler.isFirstSync(appConfigID);
        syncAdvSettings = APFSyncEntityProcessUtil.getSyncAdvanceSettingsForSyncProcess(syncProcessID, appConfigID);
        accountLinkingAttrib = syncAdvSettings.getAccountLinking();
        // Only mappings in the external-app-to-UD direction are kept for provisioning.
        mappingAttribDetails = syncAdvSettings.attrMappings(SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD);
        isSyncRunningForZohoDirectory = APFSyncUtil.getAppConfigOffAppType(appConfigID).equals(ApplicationConstants.APFAppType.ZOHO_DIRECTORY);
        Properties syncProperties = APFSyncUtil.getSyncProperties(syncHistoryID);
        isMgmtContainsZDTemplate = APFSyncUtil.isMgmtContainsZDTemplate(syncProperties);
        String hookClassName = syncProperties != null ? syncProperties.getProperty("HOOK_IMPL_CLASS") : null;
        // HOOK_IMPL_CLASS must name a class with a no-argument constructor; an app without a hook
        // class has no such property and keeps syncImpl null.
        if (hookClassName != null) {
            syncImpl = (APFSyncBaseImpl) Class.forName(hookClassName).newInstance();
        }
    }

    /**
     * The phases stop at the first exception: if filling the buffer fails, no deletion, update,
     * creation or provisioning runs, and the status becomes FAILURE. The finally block decides
     * whether a callback fires either way.
     */
    public void executeEntitySync() {
        JSONObject syncProcessDetails = new JSONObject();
        try {

            preEntitySync();
            handleEntitySyncOperations();
            postEntitySync();

            // SUCCESS is recorded only after all three phases return normally.
            syncProcessDetails.put("STATUS", SyncConstants.APFSyncEntityMgmtStatus.SUCCESS.getStatusCode());
        } catch (Exception e) {
            String errorIds = syncProcessID + " :: " + entityName;
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Exception while performing entity sync for syncProcessID and entity is  " + errorIds), e);
            syncProcessDetails.put("STATUS", SyncConstants.APFSyncEntityMgmtStatus.FAILURE.getStatusCode());
        } finally {

            // For directory apps or GROUP entities the callback fires every time. For example, a
            // USER entity of a non-directory app whose process still has unfinished management
            // tasks fires no callback here.
            if (isSyncRunningForZohoDirectory || entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.GROUP.getEntityTypeName())) {
                triggerCallback(syncProcessDetails);
            } else {
                //trigger the callback only once all management tasks of the sync process are completed
                boolean isAllSyncEntityTaskCompleted = APFSyncUtil.isAllMgmtTaskCompleted(syncProcessID);
                if (isAllSyncEntityTaskCompleted) {
                    triggerCallback(syncProcessDetails);
                }
            }
        }
    }

    abstract void handleExceptionOperations() throws Exception;

    abstract void handleAdditionalEntityOperations() throws Exception;

    /**
     * The order is fixed: additional operations, then deletion, then updates, then creation.
     */
    protected void handleEntitySyncOperations() throws Exception {

        //Additional operations to be performed before the sync operations
        handleAdditionalEntityOperations();

        if (!isFirstSync) {//skipped for the first sync
            handleEntityDeletion();
            handleEntityUpdates();
        }

        handleEntityCreation();
    }

    /**
     * START_TIME and RUNNING are written before the buffer table is filled, so a failure during
     * the fill leaves a process that was marked as started.
     */
    protected void preEntitySync() throws Exception {
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "pre Entity sync started for syncProcessId : " + syncProcessID));
        try {

            JSONObject syncProcessDetails = new JSONObject();
            syncProcessDetails.put("START_TIME", System.currentTimeMillis());
            syncProcessDetails.put("STATUS", SyncConstants.APFSyncEntityMgmtStatus.RUNNING.getStatusCode());

            APFSyncHandler.updateSyncProcessDetails(syncProcessID, syncProcessDetails);

            // The transfer manager gets the discovery base table, the buffer table and the sync
            // base table of this entity.
            dataTransferManager.populateSyncBufferTable(syncHistoryID, discoveryEntityBaseTableName, syncEntityBufferTableName, syncEntityBaseTableName, appConfigID, entityName);
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "pre Entity sync completed for syncProcessId : " + syncProcessID));
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Exception wile performing preEntity Sync for  syncProcessID : " + syncProcessID));
            // Any Throwable, including an Error, is wrapped in an Exception with the process ID,
            // so the catch in executeEntitySync sees it and records FAILURE.
            throw new Exception("Exception wile performing preEntity Sync for syncProcessID=" + syncProcessID, e);
        }
    }

    protected void postEntitySync() throws Exception {
        String provisioningClass = getSyncEntityProvisioningClass(isSyncRunningForZohoDirectory, entityName);

        // The chosen class must declare a constructor with exactly these eleven parameter types in
        // this order; isFirstSync is boxed to Boolean. A missing constructor throws here and ends
        // as FAILURE in executeEntitySync.
        APFSyncUDProvisioning udProvisioning = (APFSyncUDProvisioning) Class.forName(provisioningClass).getConstructor(Long.class, Long.class, Long.class, Long.class, String.class, String.class, AccountLinking.class, List.class, SyncAdvSettings.class, APFSyncBaseImpl.class, Boolean.class).newInstance(appConfigID, syncAdvSettings.getAppEntityId(), syncHistoryID, syncProcessID, syncEntityBufferTableName, syncEntityBaseTableName, accountLinkingAttrib, mappingAttribDetails, syncAdvSettings, syncImpl, isFirstSync);

        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: Post Entity starts for syncProcessID  = " + syncProcessID));
        udProvisioning.start();
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: Post Entity ends for syncProcessID  = " + syncProcessID));

    }

    /**
     * USER is matched ignoring case, and any other name, including an unknown one, gets a group
     * class. For example, a directory app with "user" gets the directory user class, while a
     * non-directory app with "Group" gets APFSyncUDGroupEntityProvisioning.
     */
    public static String getSyncEntityProvisioningClass(boolean isSyncRunningForZohoDirectory, String entityName) {
        if (isSyncRunningForZohoDirectory) {
            return entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName()) ? APFZohoSyncUDUserProvisioning.class.getName() : APFZohoSyncUDGroupEntityProvisioning.class.getName();
        }
        return entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName()) ? APFSyncUDUserEntityProvisioning.class.getName() : APFSyncUDGroupEntityProvisioning.class.getName();
    }

    /**
     * Available to subclasses; it registers a task with the three given values and returns the
     * task ID that the process management layer assigns.
     */
    protected Long createManagementTask(String managementID, String callbackClass, String callbackType) {
        MgmtFwTaskRequest mgmtTaskRequest = new MgmtFwTaskRequest<>();
        mgmtTaskRequest.setManagementId(managementID);
        mgmtTaskRequest.setCallBackClass(callbackClass);
        mgmtTaskRequest.setCallBackType(callbackType);
        Long taskID = MgmtFwProcessManagement.createManagementTask(mgmtTaskRequest);
        return taskID;
    }

    /**
     * Only the log line depends on app type or entity; the three handler calls run for every
     * caller. They run in order, so an exception in the first skips the count and completion
     * updates. It is caught and logged so that it does not escape the finally block of
     * executeEntitySync.
     */
    public void triggerCallback(JSONObject syncProcessDetails) {
        if (isSyncRunningForZohoDirectory || ApplicationConstants.APFEntityType.GROUP.getEntityTypeName().equalsIgnoreCase(entityName)) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Callback Received for zoho sync"));
        }
        try {

            APFSyncHandler.postOperationAfterSyncProcessCompletion(syncHistoryID, syncProcessID, appConfigID, syncAdvSettings.getAppEntityId(), syncEntityBaseTableName, syncEntityBufferTableName, ApplicationConstants.APFEntityType.getEntityType(entityName), syncProcessDetails);
            APFSyncHandler.updateAppConfigResultsEntityCount(appConfigID, syncHistoryID);
            APFSyncHandler.updateSyncCompletionStatus(syncHistoryID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Error in UD Callback :zoho sync"), e);
        }
    }

    /**
     * Unlike the instance version, the status here starts as SUCCESS. It turns to FAILURE only
     * when checkAnyFailureInUDCallBack reports one for the process, and any exception from the
     * handler calls reaches the caller.
     */
    public static void triggerCallback(Long syncHistoryID, Long syncProcessID, Long appConfigID, Long appEntityId, String syncEntityBaseTableName, String syncEntityBufferTableName, ApplicationConstants.APFEntityType apfEntityType) {
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Callback Received for directory sync"));
        JSONObject syncProcessDetails = new JSONObject();
        syncProcessDetails.put("STATUS", SyncConstants.APFSyncEntityMgmtStatus.SUCCESS.getStatusCode());

        if (APFSyncHandler.checkAnyFailureInUDCallBack(syncProcessID)) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Failure in [UD callback] syncProcessID :" + syncProcessID));
            syncProcessDetails.put("STATUS", SyncConstants.APFSyncEntityMgmtStatus.FAILURE.getStatusCode());
        }
        APFSyncHandler.postOperationAfterSyncProcessCompletion(syncHistoryID, syncProcessID, appConfigID, appEntityId, syncEntityBaseTableName, syncEntityBufferTableName, apfEntityType, syncProcessDetails);
        APFSyncHandler.updateAppConfigResultsEntityCount(appConfigID, syncHistoryID);
        APFSyncHandler.updateSyncCompletionStatus(syncHistoryID);
    }

    /**
     * Called only when isFirstSync is false, and before handleEntityUpdates.
     */
    protected abstract void handleEntityDeletion() throws Exception;

    protected abstract void handleEntityUpdates() throws Exception;

    /**
     * Runs on every sync, first or not, after deletion and updates.
     */
    protected abstract void handleEntityCreation() throws Exception;

    protected abstract void handleEntityRestoration() throws Exception;

}
