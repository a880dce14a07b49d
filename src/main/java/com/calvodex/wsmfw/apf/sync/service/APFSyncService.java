/*
 * Starts and stops a sync by delegating to the discovery framework. startSync stores the sync
 * properties and copies them into a fresh discovery property set. It then marks the sync
 * DISCOVERY_INITIATED and starts discovery, naming APFSyncCallBack as the class to call when
 * discovery finishes, and records the returned discovery history id on the sync history. stopSync
 * depends on that recorded id: it reads it back from the sync history row and stops that
 * discovery.
 */
package com.calvodex.wsmfw.apf.sync.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.api.APFDiscoveryController;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.callback.APFSyncCallBack;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFSyncService {
    private static final Logger LOGGER = Logger.getLogger(APFSyncService.class.getName());

    /**
     * The sync history id, as a string, is the reference id passed to discovery and used in log
     * messages. Any error while starting discovery is logged and recorded as a FAILED sync with a
     * remark rather than rethrown.
     */
    public static void startSync(Long appConfigId, Long syncHistoryId, List<Long> appEntityIds, Properties syncProperties) throws APFException, DataAccessException {
        String refIdForSync = String.valueOf(syncHistoryId);
        try {
            APFSyncUtil.addSyncProperties(syncHistoryId, syncProperties);

            Properties discoveryProperties = new Properties();
            addPropertiesOfSyncToDiscovery(syncProperties, discoveryProperties);

            APFSyncUtil.setSyncStatus(syncHistoryId, SyncConstants.APFSyncStatus.DISCOVERY_INITIATED);
            boolean allowParallelSync = APFSyncUtil.allowParallelSync(syncProperties);
            // When parallel sync is not allowed, discovery is asked to queue the profile and start
            // it again rather than run it alongside another execution.
            APFDiscProfileWaitingMethod profileWaitingMethod = allowParallelSync ? APFDiscProfileWaitingMethod.ALLOW_PARALLEL_EXECUTION : APFDiscProfileWaitingMethod.QUEUE_AND_START_PROFILE_AGAIN;
            Long discHistoryId = APFDiscoveryController.initiateDiscovery(refIdForSync, appConfigId, appEntityIds, discoveryProperties, APFSyncCallBack.class.getName(), profileWaitingMethod);
            APFSyncUtil.setDiscHistoryId(syncHistoryId, discHistoryId);
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(refIdForSync, "Exception while adding a discovery job"), throwable);
            String remark = APFDiscUtil.getDiscFailedRemark(throwable);
            APFSyncUtil.setSyncStatus(syncHistoryId, SyncConstants.APFSyncStatus.FAILED, remark);
        }
    }

    /**
     * Null or empty sync properties leave the discovery properties empty; otherwise every sync
     * property is copied over.
     */
    private static void addPropertiesOfSyncToDiscovery(Properties syncProperties, Properties discoveryProperties) {
        if (syncProperties == null || syncProperties.isEmpty()) {
            return;
        }
        //put all properties from sync
        discoveryProperties.putAll(syncProperties);
    }

    public static void stopSync(Long syncHistoryId, String reasonI18NKey, boolean isForceStop) throws Exception {
        // Find discovery id from sync id
        // stop discovery
        Row syncHistoryRow = APFSyncUtil.getSyncHistoryRow(syncHistoryId);
        Long discHistoryId = (Long) syncHistoryRow.get("DISC_HISTORY_ID");
        // The discovery id exists only after startSync has stored it, so a sync that never reached
        // discovery cannot be stopped here.
        if (discHistoryId == null) {
            throw new APFException("Discovery Id is not mapped to Sync History");
        }
        APFDiscoveryController.stopDiscovery(discHistoryId, reasonI18NKey, isForceStop);
    }
}
