/*
 * Immutable description of one discovery profile: its id and owning app entity id, its name, its
 * buffer table name, the names of its response processor, data-fetch handler and hook, the
 * attribute ids it covers, extended properties, and whether mismatched records are deleted. Every
 * value comes in through the constructor and is only read back afterwards.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import java.util.List;
import java.util.Properties;

public class APFDiscProfileProperties {

    private final Long profileId;
    private final Long appEntityId;
    private final String profileName;
    private final String bufferTableName;
    private final String responseDataProcessor;
    private final String profileSpecificDataFetchHandler;
    private final String profileSpecificHook;
    /**
     * The list and the Properties are kept by reference, so a caller that alters them after
     * construction changes what this profile reports.
     */
    private final List<Long> attributeIds;
    private final Properties discProfileExtendedProperties;
    private final boolean shouldDeleteMismatchedRecords;

    /**
     * No argument is validated, so every parameter except the boolean may be null, and each getter
     * returns exactly what was passed in.
     */
    public APFDiscProfileProperties(Long profileId, Long appEntityId, String profileName, String bufferTableName,
                                    String responseDataProcessor, String profileSpecificDataFetchHandler,
                                    String profileSpecificHook, List<Long> attributeIds,
                                    Properties profileExtendedProperties, boolean shouldDeleteMismatchedRecords) {

        this.profileId = profileId;
        this.appEntityId = appEntityId;
        this.profileName = profileName;
        this.bufferTableName = bufferTableName;
        this.responseDataProcessor = responseDataProcessor;
        this.profileSpecificDataFetchHandler = profileSpecificDataFetchHandler;
        this.profileSpecificHook = profileSpecificHook;
        this.attributeIds = attributeIds;
        this.discProfileExtendedProperties = profileExtendedProperties;
        this.shouldDeleteMismatchedRecords = shouldDeleteMismatchedRecords;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getAppEntityId() {
        return appEntityId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getBufferTableName() {
        return bufferTableName;
    }

    public String getResponseDataProcessor() {
        return responseDataProcessor;
    }

    public String getProfileSpecificDataFetchHandler() {
        return profileSpecificDataFetchHandler;
    }

    public String getProfileSpecificHook() {
        return profileSpecificHook;
    }

    public List<Long> getAttributeIds() {
        return attributeIds;
    }

    public Properties getDiscProfileExtendedProperties() {
        return discProfileExtendedProperties;
    }

    /**
     * Reads the deletion flag that was fixed at construction; there is no setter, so it cannot
     * change later.
     */
    public boolean shouldDeleteMismatchedRecords() {
        return shouldDeleteMismatchedRecords;
    }

    @Override
    public String toString() {
        // The log label reads APFDiscProfileDTO and the extended properties appear under
        // profileExtendedProperties, so logs must be searched by those labels rather than by this
        // class or field name.
        return "APFDiscProfileDTO{" +
                "profileId=" + profileId +
                ", appEntityId=" + appEntityId +
                ", profileName='" + profileName + '\'' +
                ", bufferTableName='" + bufferTableName + '\'' +
                ", responseDataProcessor='" + responseDataProcessor + '\'' +
                ", profileSpecificDataFetchHandler='" + profileSpecificDataFetchHandler + '\'' +
                ", profileSpecificHook='" + profileSpecificHook + '\'' +
                ", attributeIds=" + attributeIds +
                ", profileExtendedProperties=" + discProfileExtendedProperties +
                ", shouldDeleteMismatchedRecords=" + shouldDeleteMismatchedRecords +
                '}';
    }
}
