package com.calvodex.wsmfw.apf.sync.service;

import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class APFSyncController {

    private static final Logger LOGGER = Logger.getLogger(APFSyncController.class.getName());

    public static Long initiateSync(Long appConfigId) throws Exception {
        return initiateSync(appConfigId, null);
    }

    /**
     * API will be used to sync entire data from application
     * @param appConfigId  APPCONFIG_ID
     * @param syncProperties  properties needed for sync management
     * @return  SYNC_HISTORY_ID
     * @throws Exception
     */
    public static Long initiateSync(Long appConfigId, Properties syncProperties) throws Exception {

        // The hook class is looked up only after appId is checked.
        Long appId = APFApplicationUtil.getAppID(appConfigId);
        if (appId == null) {
            throw new APFException("Invalid appConfigId");
        }
        String hookImplClass = APFApplicationUtil.getHookImplClassForApp(appId);

        if(syncProperties == null){
            syncProperties = new Properties();
        }
        // A caller-supplied Properties object is changed in place, and any HOOK_IMPL_CLASS it held
        // is overwritten, or removed when the app has no hook class.
        if (hookImplClass != null) {
            syncProperties.put("HOOK_IMPL_CLASS", hookImplClass);
        } else {
            syncProperties.remove("HOOK_IMPL_CLASS");
        }
        List<APFAppEntity> appEntities = APFApplicationUtil.getAppEntities(appConfigId);
        // Every entity configured for the app config is synced, in the order getAppEntities
        // returns them.
        List<Long> appEntityIds = appEntities.stream().map(APFAppEntity::getAppEntityId).collect(Collectors.toList());

        return initiateSync(appId, appConfigId, appEntityIds, syncProperties);
    }

    /**
     * API will be used to initiate sync for specified appConfig and appEntityIds
     * @param appId  APP_ID
     * @param appConfigId   APPCONFIG_ID
     * @param appEntityIds  list of APP_ENTITY_ID for which sync to be initiated
     * @param syncProperties   properties needed for sync management
     * @return  SYNC_HISTORY_ID
     * @throws Exception
     */
    public static Long initiateSync(Long appId, Long appConfigId, List<Long> appEntityIds, Properties syncProperties) throws Exception {

        APFSyncUtil.validateInitiateSyncInputs(appId, appConfigId, appEntityIds);

        // The history record is created before the sync starts, so its id can tag every log line
        // and be returned even while the sync is still running.
        Long syncHistoryId = APFSyncUtil.addNewSyncHistoryDetails(appConfigId, appEntityIds);

        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Starting sync for appConfigId - " + appConfigId + ", appEntityIds - " + appEntityIds + ", Properties - " + syncProperties));

        APFSyncService.startSync(appConfigId, syncHistoryId, appEntityIds, syncProperties);

        return syncHistoryId;
    }

    /**
     * API will be used to stop sync of specified SYNC_HISTORY_ID
     * @param syncHistoryId SYNC_HISTORY_ID
     * @throws Exception
     */
    public static void stopSync(Long syncHistoryId) throws Exception {
        stopSync(syncHistoryId, null);
    }

    /**
     * A stop with a reason is never a forced stop. Use the three-argument form to force one.
     */
    public static void stopSync(Long syncHistoryId, String reasonI18NKey) throws Exception {
        APFSyncService.stopSync(syncHistoryId, reasonI18NKey, false);
    }

    public static void stopSync(Long syncHistoryId, String reasonI18NKey, boolean isForceStop) throws Exception {
        APFSyncService.stopSync(syncHistoryId, reasonI18NKey, isForceStop);
    }

}
