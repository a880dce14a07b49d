/*
 * Drives one discovery process for an app configuration from synchronization to completion.
 * synchronizeDiscProcess gathers the app config, the profile and the last sync row into a data
 * processor state and passes it to a data fetch handler chosen by class name. A synchronous fetch
 * completes at once through completeDataFetch. An asynchronous one is expected to call
 * completeDataFetch later with the same discProcessId, whose state is then fetched through
 * getDataProcessorStateFromCache. Completion runs the post data fetch handler, then removes the
 * process's data folder and reports the final status to APFDiscQueueService.
 * notifyStopSignalToOtherModule only forwards a stop to the resolved fetch handler.
 */
package com.calvodex.wsmfw.apf.discovery.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscProfileProperties;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryConfigDTO;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler.APFDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.service.post_data_fetch_handler.APFDiscPostDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHookImpl;
import com.calvodex.wsmfw.apf.discovery.service.queue.APFDiscQueueService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscFileUtil;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class handles the major functionalities of APF Discovery like processing
 * response from the external data fetch module like connectors, running
 * synchronization's so that the entities are updated based on the response from
 * external data fetch module
 * 
 */
public class APFDiscoveryService {

    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryService.class.getName());

    /**
     * appId is resolved once from appConfigId; config DTO lookups use appId, while sync rows and
     * queue completion use appConfigId.
     */
    private final Long              appId;
    private final Long              appConfigId;

    /**
     * Construction fails with the lookup's exception if the app id cannot be resolved.
     */
    public APFDiscoveryService(final Long appConfigId) throws Exception {
        this.appConfigId = appConfigId;
        this.appId = APFApplicationCommonUtil.getApplicationIdFromAppConfigId(appConfigId);
    }

    /**
     * Method for running the synchronization's once the discProcess is
     * initiated
     * 
     * @param refId
     * @param discHistoryId
     * @param discProcessId
     * @param discoveryProperties
     * @param discProfileId
     * @param performFullSync
     * @throws APFDiscException
     */
    public void synchronizeDiscProcess(final String refId, final Long discHistoryId, final Long discProcessId,
        final Properties discoveryProperties, final Long discProfileId, final boolean performFullSync) throws APFDiscException {
        try {
            final APFDiscoveryConfigDTO discoveryConfigDTO = APFDiscUtil.getDiscoveryConfigDTO(appId);
            final APFDiscProfileProperties discSyncProfileProperties = APFDiscUtil.getDiscProfileDTO(discProfileId);
            final Row discSynchronizationRow = APFDiscUtil.getDiscSynchronizationRow(appConfigId, discProfileId);
            // if the discSyncRow is null, it is fresh sync
            final Long fwSyncId = discSynchronizationRow == null ? null : (Long) discSynchronizationRow.get("SYNC_ID");
            // A full sync runs when the caller forces it or when the util decides so from the
            // previous sync row and app config; the row may be null on a first sync.
            final boolean isFullSync = performFullSync || APFDiscUtil.shouldTriggerFullSync(discSynchronizationRow, discoveryConfigDTO);
            final APFAppEntity apfEntity = new APFAppEntity(discSyncProfileProperties.getAppEntityId());
            // The hook is resolved from both the app-level and the profile-level hook settings.
            final APFDiscHandlerHookImpl discHandlerHookImpl = APFDiscUtil.getDiscHandlerHookImpl(discoveryConfigDTO.getAppSpecificHook(), discSyncProfileProperties.getProfileSpecificHook());
            // Bundles every id, property and resolved object into one state that the fetch handler
            // and, later, completion work from.
            final APFDiscDataProcessorState dataProcessorState = APFDiscUtil.getDataProcessorState(appId, appConfigId, refId, discHistoryId, discProcessId, discoveryProperties, isFullSync, discoveryConfigDTO, discSyncProfileProperties, apfEntity, discHandlerHookImpl, fwSyncId);
            startDataSynchronization(discoveryConfigDTO, discSyncProfileProperties, dataProcessorState);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Exception occurred while synchronizing discProcess"), e);
            // Any failure before the fetch returns ends this process as FAILED: its data folder is
            // removed and the queue service is told, and the exception is logged rather than
            // rethrown.
            final APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.FAILED;
            final String remark = APFDiscUtil.getDiscProcessFailedRemark(e);
            APFDiscFileUtil.removeDiscProfileDataFolder(discProcessId);
            APFDiscQueueService.completeDiscProcess(appConfigId, refId, discHistoryId, discProcessId, discProfileStatus, remark);
        }
    }

    /**
     * Method that handles the response from the external data fetch module
     * 
     * @param refId
     * @param discHistoryId
     * @param discProcessId
     * @param postMetaData
     * @param discProfileStatus
     * @param remark
     */
    public void completeDataFetch(final String refId, final Long discHistoryId, final Long discProcessId, final JSONObject postMetaData, APFDiscProfileStatus discProfileStatus, String remark) {
        try {
            // An invalid callback returns early, but the finally block still removes the folder
            // and completes the process with the status and remark passed in.
            if (!isValidDataFetchCallback(discHistoryId, discProcessId, discProfileStatus, postMetaData)) {
                return;
            }
            // The state built during synchronizeDiscProcess is looked up by discProcessId, so an
            // asynchronous callback needs only the ids.
            final APFDiscDataProcessorState dataProcessorState = APFDiscUtil.getDataProcessorStateFromCache(discProcessId);
            final APFDiscoveryConfigDTO discoveryConfigDTO = APFDiscUtil.getDiscoveryConfigDTO(appId);
            final APFDiscPostDataFetchHandler postDataFetchHandler = APFDiscUtil.getPostDataFetchHandler(discoveryConfigDTO.getPostDataFetchHandler(), dataProcessorState);
            postDataFetchHandler.performDeltaRelatedOperations(postMetaData, discProfileStatus);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Exception occurred while completing dataFetch"), e);
            // Reassigning the parameters makes the finally block report FAILED with a remark
            // derived from the exception, instead of the status the caller passed.
            discProfileStatus = APFDiscProfileStatus.FAILED;
            remark = APFDiscUtil.getDiscProcessFailedRemark(e);
        } finally {
            // Runs on success, early return and failure alike, so every callback, valid or not,
            // ends the process.
            APFDiscFileUtil.removeDiscProfileDataFolder(discProcessId);
            APFDiscQueueService.completeDiscProcess(appConfigId, refId, discHistoryId, discProcessId, discProfileStatus, remark);
        }
    }

    public void notifyStopSignalToOtherModule(final Long discProcessId, final Long discHistoryId, final Long discProfileId) {
        try {
            final APFDiscProfileProperties syncProfileProperties = APFDiscUtil.getDiscProfileDTO(discProfileId);
            final APFDiscoveryConfigDTO discoveryConfigDTO = APFDiscUtil.getDiscoveryConfigDTO(appId);
            // No discovery properties are passed here, so the handler class comes only from the
            // profile or app setting, unlike startDataSynchronization, which also passes the
            // process properties.
            final String dataFetchHandlerClassName = APFDiscUtil.getDataFetchHandler(null, syncProfileProperties.getProfileSpecificDataFetchHandler(), discoveryConfigDTO.getDataFetchHandler());
            final APFDataFetchHandler dataFetchHandler = APFDiscUtil.getDataFetchHandlerImpl(dataFetchHandlerClassName);
            dataFetchHandler.notifyStopSignal(discProcessId);
        } catch (final Exception e) {
            // Failures are logged and swallowed, so callers never see an exception from this
            // notification.
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Exception occurred while notifying stop signal to external dataFetch module"), e);
        }
    }

    /*
     * Internal methods
     */
    private void startDataSynchronization(final APFDiscoveryConfigDTO discoveryConfigDTO, final APFDiscProfileProperties discSyncProfileProperties, final APFDiscDataProcessorState dataProcessorState) throws Exception {
        // The handler class name is chosen from the process properties, the profile setting and
        // the app setting, with precedence decided by getDataFetchHandler.
        final String dataFetchHandlerClassName = APFDiscUtil.getDataFetchHandler( dataProcessorState.getDiscoveryProperties(), discSyncProfileProperties.getProfileSpecificDataFetchHandler(),
            discoveryConfigDTO.getDataFetchHandler());
        LOGGER.log( Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
            dataProcessorState.getDiscProcessId(), "starting dataFetch using the className " + dataFetchHandlerClassName));
        final APFDataFetchHandler dataFetchHandler = APFDiscUtil.getDataFetchHandlerImpl(dataFetchHandlerClassName);
        final APFDataFetchResponseDTO dataFetchResponseDTO = dataFetchHandler.initiateDataFetch(dataProcessorState);
        // An asynchronous fetch returns here; the external module must later call
        // completeDataFetch with this process's ids.
        if (dataFetchResponseDTO.getDataFetchInitiationStatus().equals(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_ASYNCHRONOUS)) {
            return;
        }
        // A synchronous fetch completes at once with SUCCESS and the success message key;
        // completeDataFetch still validates the callback and switches to FAILED if post processing
        // throws.
        completeDataFetch(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), dataFetchResponseDTO.getPostMetaData(), APFDiscProfileStatus.SUCCESS,
            "apf.discovery.status.success");
    }

    private boolean isValidDataFetchCallback(final Long discHistoryId, final Long discProcessId,
        final APFDiscProfileStatus discoveryCallbackStatus, final JSONObject postMetaData) throws APFDiscException, DataAccessException {
        final APFDiscoveryStatus discoveryStatus = APFDiscUtil.getDiscoveryStatus(discHistoryId);
        // Late responses for a discovery already marked completed are dropped, so it is not
        // processed again.
        if (discoveryStatus.isCompleted()) {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "The discovery is already marked as completed, ignoring the dataFetch response"));
            return false;
        } else if (discoveryCallbackStatus.isFailed() && (postMetaData == null || postMetaData.isEmpty())) {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "The discProcess is failed and has no post meta data"));
            return false;
        }
        return true;
    }
}
