/*
 * Receives the management framework's completion notice for a user provisioning task and runs the
 * matching entity callback. startProcessing reads the task's app, entity, operation and callback
 * class name from the sync details, and builds the UD-to-ZD attribute map, table names and file
 * names. It then creates the callback reflectively and calls performAction. The finally block
 * calls completeProcessAndTriggerCallback whenever a callback object exists, then removes the
 * task's data files and metadata from storage.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces.MgmtFwTaskCallBack;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncFileMeta;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequestDataObject;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * CallBack class for Mgmt Fw after the corresponding mgmt task is completed.
 */
public class APFUDProvisioningCallback implements MgmtFwTaskCallBack {
    private static final Logger LOGGER = Logger.getLogger(APFUDProvisioningCallback.class.getName());

    /**
     * This method is invoked when the Management Task is completed.
     *
     * @param taskId - id of the completed management task.
     * @param responseObject - Input and Output information for the particular mgmtTask are stored in this object.
     */
    @Override
    public void onTaskComplete(Long taskId, Object responseObject) {
        LOGGER.log(Level.SEVERE, "[UD callback] came : taskId : " + taskId);
        try {
            // Exceptions from startProcessing, including those thrown while building the failure
            // callback, are logged here and are not passed back to the framework.
            startProcessing(taskId, responseObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while performing taskId in sync callBack class", e);
        }
    }

    public void startProcessing(Long taskId, Object responseObject) throws Exception {
        // These locals are declared outside the try so the catch and finally blocks can reuse
        // whatever values were read before a failure. File names stay null when no file metadata
        // was read, and clearDFSFiles skips null names.
        APFBaseCallbackInterface entityCallback = null;
        String inputFileName = null;
        String succeededObjectListFileName = null;
        String failedObjectListFileName = null;
        LOGGER.log(Level.INFO,  " [UD Callback] UD callBack came from taskId", taskId);
        Long appEntityId = null;
        Long appConfigId = null;
        String syncEntityBaseTableName = null;
        String syncEntityBufferTableName = null;
        SyncConstants.APFSyncMgmtTaskStatus apfSyncMgmtTaskStatus = null;
        SyncConstants.APFSyncProcessStatus apfSyncProcessStatus = null;
        String getEntityCallbackClass = null;
        int taskOperation = 0;
        String mgmtTaskName = "";
        // This call is outside the try, so a failure here propagates without any callback being
        // run or any files being removed.
        Properties zdProperties = APFSyncUtil.getAppConfigForZD();
        try {
            DataObject syncDetailsDO = APFSyncHistoryHandler.getsyncDetailsFromTaskID(taskId);
            // Without an APFSyncProcessVsMgmtTaskDetails table, the ids and the callback class
            // name stay null and taskOperation stays 0.
            if(syncDetailsDO.containsTable("APFSyncProcessVsMgmtTaskDetails")) {
                Row mgmtTaskRow = syncDetailsDO.getFirstRow("APFSyncProcessVsMgmtTaskDetails");
                appEntityId = (Long) mgmtTaskRow.get("APP_ENTITY_ID");
                appConfigId = (Long) mgmtTaskRow.get("APP_CONFIG_ID");
                taskOperation = (Integer) mgmtTaskRow.get("OPERATION");
                getEntityCallbackClass = mgmtTaskRow.get("SYNC_CALLBACK_CLASS").toString();
            }

            // The attribute mapping is taken from the ZD app config and entity ids in
            // zdProperties, not from the task's own app config.
            Map<String, JSONObject> udToZDAttributeNameList = APFAttributeHandler.getMappingAttributesProps((Long) zdProperties.get("APP_CONFIG_ID"), (Long) zdProperties.get("APP_ENTITY_ID"), "ATTRIBUTE_NAME", "ATTRIBUTE_NAME", 1);
            mgmtTaskName = getMgmtTaskName(taskOperation);

            Map<Long, JSONObject> appEntityDetails = APFApplicationUtil.getAppEntityDetails(appConfigId, new ArrayList<>(Collections.singletonList(appEntityId)));
            JSONObject entityJson = appEntityDetails.get(appEntityId);

            syncEntityBaseTableName = entityJson.getString("SYNC_BASE_TABLE_NAME");
            syncEntityBufferTableName = entityJson.getString("SYNC_BUFFER_TABLE_NAME");

            if (responseObject == null) {
                LOGGER.log(Level.SEVERE, "[UD callback] responseObject is null");
                throw new Exception("responseObject is null");
            }
            MgmtFwSyncRequest mgmtFwSyncRequest = (MgmtFwSyncRequest) responseObject;

            // Only the first request data object is read; if it lists several file metas, the loop
            // keeps the names from the last one.
            MgmtFwSyncRequestDataObject mgmtRequestDO = mgmtFwSyncRequest.getRequestDataObjectList().get(0);
            for (MgmtFwSyncFileMeta fileMeta : mgmtRequestDO.getMgmtSyncFileMetaList()) {
                // For a CREATE task the input name is built from the task id, so task 42 gives
                // task-input-42; other operations use the name stored in the file meta.
                inputFileName = (taskOperation == SyncConstants.APFSyncMgmtTaskOperation.CREATE.getOperationCode()) ?
                        "task-input-" + taskId : fileMeta.getInputDataFileName();
                succeededObjectListFileName = fileMeta.getSucceededObjectListFileName();
                failedObjectListFileName = fileMeta.getFailedObjectListFileName();
            }

            // The class named in SYNC_CALLBACK_CLASS must have a public constructor with exactly
            // these eleven parameter types in this order, as APFSyncUDUserEntityCallback has.
            entityCallback = (APFBaseCallbackInterface) Class.forName(getEntityCallbackClass).
                    getConstructor(new Class[]{Long.class, Long.class, Long.class, int.class, Map.class, String.class, String.class, String.class, String.class, String.class, String.class}).
                    newInstance(taskId, appConfigId, appEntityId, taskOperation, udToZDAttributeNameList, syncEntityBufferTableName, syncEntityBaseTableName, mgmtTaskName, inputFileName, succeededObjectListFileName, failedObjectListFileName);


            entityCallback.performAction();
            apfSyncMgmtTaskStatus = SyncConstants.APFSyncMgmtTaskStatus.SUCCESS;
            apfSyncProcessStatus = SyncConstants.APFSyncProcessStatus.SUCCESS;
            // On success the status is written here and written again by
            // completeProcessAndTriggerCallback in the finally block.
            APFSyncHistoryHandler.updateMgmtTaskStatus(taskId, SyncConstants.APFSyncMgmtTaskStatus.SUCCESS, SyncConstants.APFSyncProcessStatus.SUCCESS);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while performing taskId in sync callBack class", e);
            // The failure path builds a fresh callback with a null attribute map and does not call
            // performAction on it; the finally block reports FAILURE through this callback.
            entityCallback = (APFBaseCallbackInterface) Class.forName(getEntityCallbackClass).
                    getConstructor(new Class[]{Long.class, Long.class, Long.class, int.class, Map.class, String.class, String.class, String.class, String.class, String.class, String.class}).
                    newInstance(taskId, appConfigId, appEntityId, taskOperation, null, syncEntityBufferTableName, syncEntityBaseTableName, mgmtTaskName, inputFileName, succeededObjectListFileName, failedObjectListFileName);
            apfSyncMgmtTaskStatus = SyncConstants.APFSyncMgmtTaskStatus.FAILURE;
            apfSyncProcessStatus = SyncConstants.APFSyncProcessStatus.FAILURE;
        } finally {
            if (entityCallback != null) {
                entityCallback.completeProcessAndTriggerCallback(apfSyncProcessStatus, apfSyncMgmtTaskStatus);
            }
            // Files are removed only after the outcome has been recorded; the ZD app config id
            // forms part of the metadata name for operations other than CREATE.
            this.clearDFSFiles(succeededObjectListFileName, failedObjectListFileName, inputFileName,
                    (Long) zdProperties.get("APP_CONFIG_ID"), taskId, taskOperation);
        }
    }

    /**
     * The success and failure lists are removed as data and the input as a bucket. Errors are
     * logged, not thrown, and the first failing removal skips every later one.
     */
    private void clearDFSFiles(String succeededObjectListFileName, String failedObjectListFileName, String inputFileName, Long zdAppConfigId, Long taskId, int taskOperation) {
        try {
            if (succeededObjectListFileName != null) {
                APFDataStorageUtil.removeData(succeededObjectListFileName);
            }
            if (failedObjectListFileName != null) {
                APFDataStorageUtil.removeData(failedObjectListFileName);
            }
            if (inputFileName != null) {
                APFDataStorageUtil.removeBucket(inputFileName);
            }
            // CREATE tasks keep their metadata in the bucket meta-data-<taskId>; other operations
            // keep it in data named META_DATA_<taskId>_<zdAppConfigId>, so task 7 with ZD config 3
            // gives META_DATA_7_3.
            if (SyncConstants.APFSyncMgmtTaskOperation.getOperation(taskOperation).equals(SyncConstants.APFSyncMgmtTaskOperation.CREATE)) {
                APFDataStorageUtil.removeBucket("meta-data-" + taskId);
            } else {
                APFDataStorageUtil.removeData("META_DATA_" + taskId + "_" + zdAppConfigId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting files from DFS", e);
        }
    }

    /**
     * Maps the operation code to the management task name passed to the callback. UPDATE and
     * DISABLE share SYNC_USER_UPDATE, and any operation not listed leaves the empty string.
     */
    private String getMgmtTaskName(int taskOperationCode) throws Exception {
        String mgmtTaskName = "";
        SyncConstants.APFSyncMgmtTaskOperation mgmtOperation = SyncConstants.APFSyncMgmtTaskOperation.getOperation(taskOperationCode);
        switch (mgmtOperation) {
            case CREATE:
                mgmtTaskName = "SYNC_USER_CREATION";
                break;
            case DELETE:
                mgmtTaskName = "DELETE_USER";
                break;
            case UPDATE:
            case DISABLE:
                mgmtTaskName = "SYNC_USER_UPDATE";
                break;
        }
        return mgmtTaskName;
    }

}
