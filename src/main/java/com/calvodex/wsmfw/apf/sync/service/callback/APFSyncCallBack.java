/*
 * Handles the end of a discovery started for a sync and decides how the sync continues. onComplete
 * ignores RUNNING responses and loads the sync history joined with its discovery profiles,
 * entities and sync settings. Under a Redis lock keyed by the sync history id, only the first
 * callback that finds the sync not yet completed marks it DISCOVERY_COMPLETED, and later callbacks
 * return. A stopped discovery, or profile failures judged fatal by checkIfSyncIsFailed, ends the
 * sync as STOPPED or FAILED with remarks built by getSyncRemarkForFailedDiscovery. Otherwise data
 * processing starts for the app config. Any exception marks the sync FAILED through the discovery
 * id.
 */
package com.calvodex.wsmfw.apf.sync.service.callback;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.sas.lock.RedisLock;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.callback.APFDiscoveryCallback;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryResponse;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.APFSyncDataManagement;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.APFSyncDataManagementInterface;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFSyncCallBack implements APFDiscoveryCallback {
    private static final Logger LOGGER = Logger.getLogger(APFSyncCallBack.class.getName());

    @Override
    public void onComplete(APFDiscoveryResponse response) {
        response.getRefId();
        Long discoveryId = response.getDiscHistoryId();
        APFDiscoveryStatus discoveryStatus = response.getDiscoveryStatus();
        // The end time is taken on arrival, before the lookups, and is written only when the sync
        // is ended as stopped or failed.
        Long endTime = System.currentTimeMillis();
        if (discoveryStatus == APFDiscoveryStatus.RUNNING) {
            return;
        }
        try {

            DataObject syncHistoryWithDiscHistoryDetailsDO = APFSyncUtil.getSyncHistoryWithDiscHistoryDetailsDO(discoveryId);
            // An empty result means no sync history is linked to this discovery id; the exception
            // leads to the catch block's FAILED update.
            if (syncHistoryWithDiscHistoryDetailsDO.isEmpty()) {
                throw new APFException("Invalid discHistoryId :: " + discoveryId);
            }
            Row syncHistoryRow = syncHistoryWithDiscHistoryDetailsDO.getFirstRow("APFSyncHistory");
            Long syncHistoryId = (Long) syncHistoryRow.get("SYNC_HISTORY_ID");
            Long appConfigId = (Long) syncHistoryRow.get("APP_CONFIG_ID");

            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Checking discovery status and proceeding"));

            // The check and the DISCOVERY_COMPLETED update run under the same lock, so two
            // callbacks for one sync cannot both see it as pending and both go on to process data.
            Boolean shouldSkip = RedisLock.synchronizeAndReturn(getLockNameForDiscoveryCompletion(syncHistoryId), () -> {
                if (APFSyncHandler.isDiscoveryOrSyncAlreadyCompleted(syncHistoryId)) {
                    LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Discovery process is already completed, skipping process now"));
                    return true;
                }
                APFSyncHandler.updateSyncHistoryDetails(syncHistoryId, SyncConstants.APFSyncStatus.DISCOVERY_COMPLETED);
                return false;
            });
            if (shouldSkip) {
                return;
            }

            boolean hasDiscoveryStopped = discoveryStatus.equals(APFDiscoveryStatus.STOPPED);
            // A stopped discovery ends the sync without examining profile failures.
            boolean stopSyncProcess = hasDiscoveryStopped || checkIfSyncIsFailed(syncHistoryWithDiscHistoryDetailsDO, syncHistoryRow);

            if (stopSyncProcess) {
                LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Failing sync"));
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                SyncConstants.APFSyncStatus syncStatusToUpdate = hasDiscoveryStopped ? SyncConstants.APFSyncStatus.STOPPED : SyncConstants.APFSyncStatus.FAILED;
                // A stopped sync uses a fixed localized remark. A failed sync lists failed
                // entities and may get a null remark when no failed profile carries a remark.
                String syncRemarks = hasDiscoveryStopped ? rb.getString("appfw.universal-directory.sync-status.stopped") : getSyncRemarkForFailedDiscovery(syncHistoryWithDiscHistoryDetailsDO, syncHistoryRow, rb);
                APFSyncHandler.updateSyncHistory(syncStatusToUpdate, endTime, syncRemarks, syncHistoryWithDiscHistoryDetailsDO);
            } else {
                // Only reached when discovery neither stopped nor failed fatally; the loaded data
                // is processed for this app config and sync history.
                APFSyncDataManagementInterface apfSyncDataManagementInterface = new APFSyncDataManagement(appConfigId, syncHistoryId);
                apfSyncDataManagementInterface.start();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while performing sync call back for discoveryID=" + discoveryId, e);
            // The failure status is written by discovery id because the sync history id may not
            // have been read before the error. A failure here is only logged.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("END_TIME", System.currentTimeMillis());
                jsonObject.put("STATUS", SyncConstants.APFSyncStatus.FAILED.getStatusCode());
                jsonObject.put("REMARKS", "Sync CallBack failed");
                APFSyncHandler.updateSyncHistoryWithDiscoveryID(jsonObject, discoveryId);
            } catch (Exception e1) {
                LOGGER.log(Level.INFO, "Sync::Exception while updating sync failure status for SyncCallBack", e1);
            }
        }
    }

    private String getLockNameForDiscoveryCompletion(Long syncHistoryId) {
        return "APFSyncCallBack::DiscoveryCompletion::" + syncHistoryId;
    }

    /**
     * Builds one "entity:remark" line for each entity with a failed profile that has a remark. For
     * example, failed profiles for entity U with remark keys k1 then k2 give only "U:" followed by
     * the localized k1 and a newline, because the first remark per entity wins.
     */
    private String getSyncRemarkForFailedDiscovery(DataObject syncHistoryWithDiscHistoryDetailsDO, Row syncHistoryRow, ADSResourceBundle rb) {
        Map<String, String> entityNameVsFailureRemark = new HashMap<>();
        try {
            Iterator<Row> discHistoryVsProfileRows = syncHistoryWithDiscHistoryDetailsDO.getRows("APFDiscHistoryVsDiscProfiles", syncHistoryRow);
            while (discHistoryVsProfileRows.hasNext()) {
                Row discHistoryVsProfileRow = discHistoryVsProfileRows.next();
                String discRemarks = (String) discHistoryVsProfileRow.get("REMARKS");
                // Profiles without remarks are skipped before their status is read, so a failed
                // profile with no remark adds nothing.
                if (discRemarks == null || discRemarks.isEmpty()) {
                    continue;
                }
                int profileStatusCode = (Integer) discHistoryVsProfileRow.get("PROFILE_STATUS");
                APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.getStatus(profileStatusCode);

                if (!discProfileStatus.equals(APFDiscProfileStatus.FAILED)) {
                    continue;
                }

                // The path walks from profile to app entity to entity to reach the entity name
                // shown in the remark.
                Row discProfileRow = syncHistoryWithDiscHistoryDetailsDO.getRow("APFDiscProfiles", discHistoryVsProfileRow);
                Row appEntityRow = syncHistoryWithDiscHistoryDetailsDO.getRow("APFAppVsEntity", discProfileRow);
                Row entityRow = syncHistoryWithDiscHistoryDetailsDO.getRow("APFEntity", appEntityRow);
                String entityName = (String) entityRow.get("ENTITY_NAME");
                if (entityNameVsFailureRemark.containsKey(entityName)) {
                    continue;
                }
                // Remarks are stored as I18N keys
                entityNameVsFailureRemark.put(entityName, rb.getString(discRemarks));
            }
        } catch (Exception e) {
            // A lookup error is logged, and whatever entries were collected before it are still
            // used below.
            LOGGER.log(Level.SEVERE, "Unable to get DiscHistoryDetails - ", e);
        }
        // No collected failures gives a null remark instead of an empty string.
        if (entityNameVsFailureRemark.isEmpty()) {
            return null;
        }
        StringBuilder syncFailureRemark = new StringBuilder();
        // Entries come from a HashMap, so the order of lines in the remark is not fixed.
        entityNameVsFailureRemark.forEach((failedEntityName, discRemark) -> {
            syncFailureRemark.append(failedEntityName).append(":").append(discRemark).append("\n");
        });
        return syncFailureRemark.toString();
    }

    /**
     * A sync fails when at least one profile whose entity has sync level UD_PROVISIONING or
     * SYNC_SETTING_EDITABLE failed. When no profile has either level, any failed profile fails it.
     * For example, a successful UD_PROVISIONING profile plus a failed profile of another level
     * returns false, because only the first kind counts once present.
     */
    private boolean checkIfSyncIsFailed(DataObject syncHistoryWithDiscHistoryDetailsDO, Row syncHistoryRow) {
        try {
            boolean isSyncLevelGT2Present = false;
            boolean isSyncLevelGT2Failed = false;
            boolean isAnyProcessFailed = false;
            Iterator<Row> discHistoryVsProfileRows = syncHistoryWithDiscHistoryDetailsDO.getRows("APFDiscHistoryVsDiscProfiles", syncHistoryRow);
            while (discHistoryVsProfileRows.hasNext()) {
                Row discHistoryVsProfileRow = discHistoryVsProfileRows.next();
                int profileStatusCode = (Integer) discHistoryVsProfileRow.get("PROFILE_STATUS");
                APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.getStatus(profileStatusCode);
                if (discProfileStatus.equals(APFDiscProfileStatus.FAILED)) {
                    isAnyProcessFailed = true;
                }

                Row discProfileRow = syncHistoryWithDiscHistoryDetailsDO.getRow("APFDiscProfiles", discHistoryVsProfileRow);
                Row appEntityRow = syncHistoryWithDiscHistoryDetailsDO.getRow("APFAppVsEntity", discProfileRow);
                Row appEntitySyncPropsRow = syncHistoryWithDiscHistoryDetailsDO.getRow("APFAppEntitySyncProps", appEntityRow);
                int syncLevelCode = (Integer) appEntitySyncPropsRow.get("SYNC_LEVEL");
                ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(syncLevelCode);
                // Profiles at other sync levels still count toward isAnyProcessFailed above but
                // are ignored for the level-based rule.
                if (!syncLevel.equals(ApplicationConstants.APFSyncLevel.UD_PROVISIONING) && !syncLevel.equals(ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE)) {
                    continue;
                }
                isSyncLevelGT2Present = true;
                if (discProfileStatus.equals(APFDiscProfileStatus.FAILED)) {
                    isSyncLevelGT2Failed = true;
                }
            }
            // If a profile with one of these levels is present, only failures among such profiles
            // matter; failures at other levels alone do not fail the sync.
            if (isSyncLevelGT2Present && isSyncLevelGT2Failed) {
                return true;
            } else if (!isSyncLevelGT2Present && isAnyProcessFailed) {
                return true;
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unable to get DiscHistoryDetails - ", e);
            // Any error while evaluating the profiles is treated as a failed sync, so the sync is
            // marked FAILED rather than going on to data processing.
            return true;
        }
        return false;
    }

}
