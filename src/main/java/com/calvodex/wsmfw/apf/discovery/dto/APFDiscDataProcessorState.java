package com.calvodex.wsmfw.apf.discovery.dto;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHookImpl;
import com.calvodex.wsmfw.apf.discovery.service.row_transformer.APFDiscRowUtilHandler;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * Per-profile state carried through data processing. Only fwSyncId and isFullSync can change after
 * construction; the rest is fixed.
 */
public class APFDiscDataProcessorState implements Serializable {

    private final Long appId;
    private final Long appConfigId;
    private final String refId;
    private final Long discHistoryId;
    private final Long discProcessId;
    /**
     * Not final, so a later sync can reuse this state with a new sync id through setFwSyncId.
     */
    private Long fwSyncId;
    private final Long discProfileId;
    private final APFAppEntity apfAppEntity;
    private final Properties discoveryProperties;
    /**
     * Not final; setFullSync lets processing switch between a full sync and a sync from fwSyncId.
     */
    private boolean isFullSync;
    private final String discProfileName;
    private final String bufferTableName;
    /**
     * The list and the Properties objects are held by reference, so changes made elsewhere show up
     * here.
     */
    private final List<Long> attributeIds;
    private final Properties discProfileExtendedProps;
    private final String responseDataProcessor;
    private final APFDiscRowUtilHandler apfDiscRowUtilHandler;
    private final APFDiscHandlerHookImpl discHandlerHookImpl;
    private final boolean shouldDeleteMismatchedRecords;

    /**
     * Constructor to intialize APFDiscDataProcessorState.
     *
     * @param appId                 App id of the app
     * @param appConfigId           App config id of the app
     * @param refId                 Reference id of the profile
     * @param discHistoryId         Discovery history id of the profile
     * @param discProcessId         Discovery process id of the app
     * @param discProfileId         Disc profile id
     * @param apfAppEntity          APFAppEntity which will have app info
     * @param discoveryProperties   Disc process props
     * @param discProfileName       Profile name
     * @param bufferTableName       Buffer table name
     * @param attributeIds          Attribute IDs
     * @param discProfileExtendedProps  Profile extended props
     * @param responseDataProcessor Response data processor for each profile
     * @param isFullSync            Flag to decide Full Sync or Sync as Per Sync Id
     * @param fwSyncId              Sync Id for the current processor instance
     * @param apfDiscRowUtilHandler Implementation of Disc Row Util
     * @param discHandlerHookImpl       Implementation of After Data Store hook
     * @param shouldDeleteMismatchedRecords  Whether mismatched records should be deleted
     */
    public APFDiscDataProcessorState(Long appId, Long appConfigId, String refId, Long discHistoryId,
                                        Long discProcessId, Long discProfileId, APFAppEntity apfAppEntity,
                                        Properties discoveryProperties, String discProfileName,
                                        String bufferTableName, List<Long> attributeIds, Properties discProfileExtendedProps,
                                        String responseDataProcessor, boolean isFullSync, Long fwSyncId, APFDiscRowUtilHandler apfDiscRowUtilHandler, APFDiscHandlerHookImpl discHandlerHookImpl, boolean shouldDeleteMismatchedRecords) {

        // Arguments are stored without checks; any boxed id may be null.
        this.appId = appId;
        this.appConfigId = appConfigId;
        this.refId = refId;
        this.discHistoryId = discHistoryId;
        this.discProcessId = discProcessId;
        this.discProfileId = discProfileId;
        this.apfAppEntity = apfAppEntity;
        this.discoveryProperties = discoveryProperties;
        this.discProfileName = discProfileName;
        this.bufferTableName = bufferTableName;
        this.attributeIds = attributeIds;
        this.discProfileExtendedProps = discProfileExtendedProps;
        this.responseDataProcessor = responseDataProcessor;
        this.isFullSync = isFullSync;
        this.fwSyncId = fwSyncId;
        this.apfDiscRowUtilHandler = apfDiscRowUtilHandler;
        this.discHandlerHookImpl = discHandlerHookImpl;
        this.shouldDeleteMismatchedRecords = shouldDeleteMismatchedRecords;
    }

    public Long getAppId() {
        return appId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public String getRefId() {
        return refId;
    }

    public Long getDiscHistoryId() {
        return discHistoryId;
    }

    public Long getDiscProcessId() {
        return discProcessId;
    }

    public Long getFwSyncId() {
        return fwSyncId;
    }

    public Long getDiscProfileId() {
        return discProfileId;
    }

    public APFAppEntity getApfAppEntity() {
        return apfAppEntity;
    }

    public Properties getDiscoveryProperties() {
        return discoveryProperties;
    }

    public boolean isFullSync() {
        return isFullSync;
    }

    public String getDiscProfileName() {
        return discProfileName;
    }

    public String getBufferTableName() {
        return bufferTableName;
    }

    public List<Long> getAttributeIds() {
        return attributeIds;
    }

    public Properties getDiscProfileExtendedProps() {
        return discProfileExtendedProps;
    }

    public String getResponseDataProcessor() {
        return responseDataProcessor;
    }

    public APFDiscRowUtilHandler getApfDiscRowUtilHandler() {
        return apfDiscRowUtilHandler;
    }

    public APFDiscHandlerHookImpl getDiscHandlerHookImpl() {
        return discHandlerHookImpl;
    }

    /**
     * Changes the sync mode on a shared instance; anyone holding this object sees the new value.
     */
    public void setFullSync(boolean fullSync) {
        isFullSync = fullSync;
    }

    public void setFwSyncId(Long fwSyncId) {
        this.fwSyncId = fwSyncId;
    }

    public boolean shouldDeleteMismatchedRecords() {
        return shouldDeleteMismatchedRecords;
    }

    @Override
    public String toString() {
        // Prints the full Properties and the handler objects, so the output can be long.
        return "APFDiscDataProcessorState{" +
                "appId=" + appId +
                ", appConfigId=" + appConfigId +
                ", refId='" + refId + '\'' +
                ", discHistoryId=" + discHistoryId +
                ", discProcessId=" + discProcessId +
                ", fwSyncId=" + fwSyncId +
                ", discProfileId=" + discProfileId +
                ", apfAppEntity=" + apfAppEntity +
                ", discoveryProperties=" + discoveryProperties +
                ", isFullSync=" + isFullSync +
                ", discProfileName='" + discProfileName + '\'' +
                ", bufferTableName='" + bufferTableName + '\'' +
                ", attributeIds=" + attributeIds +
                ", discProfileExtendedProps=" + discProfileExtendedProps +
                ", responseDataProcessor='" + responseDataProcessor + '\'' +
                ", apfDiscRowUtilHandler=" + apfDiscRowUtilHandler +
                ", apfDiscHandlerHook=" + discHandlerHookImpl +
                ", shouldDeleteMismatchedRecords=" + shouldDeleteMismatchedRecords +
                '}';
    }
}
