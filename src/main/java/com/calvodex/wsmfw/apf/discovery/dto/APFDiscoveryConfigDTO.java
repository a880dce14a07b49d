/*
 * Immutable discovery configuration for an app: a row-util handler object, the names of an
 * app-specific hook, a data-fetch handler and a post-fetch handler, flags for delete and UVH
 * implementations, a full-refresh interval with its unit, and an audit flag. Values are set once
 * by the constructor, read through getters and printed by toString for logging.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import com.calvodex.wsmfw.apf.discovery.service.row_transformer.APFDiscRowUtilHandler;

public class APFDiscoveryConfigDTO {

    /**
     * The row-util handler is held as an object instance, whereas the hook and the two handlers
     * below are held only as strings.
     */
    private final APFDiscRowUtilHandler discRowUtilHandler;
    private final String appSpecificHook;
    private final String dataFetchHandler;
    private final String postDataFetchHandler;
    private final boolean isDeleteImplRequired;
    private final boolean isUVHImplRequired;
    /**
     * The interval and its unit are stored separately as a Long and a String, so a reader must
     * combine them. Neither value is checked, so either may be null.
     */
    private final Long fullRefreshInterval;
    private final String fullRefreshUnitOfTime;
    /**
     * Audit is a boxed Boolean, unlike the two primitive flags above, so it has a third, null
     * state. Unboxing a null from getEnableAudit() into a boolean throws NullPointerException.
     */
    private final Boolean enableAudit;


    public APFDiscoveryConfigDTO(APFDiscRowUtilHandler discRowUtilHandler, String appSpecificHook, String dataFetchHandler,
                                 String postDataFetchHandler, boolean isDeleteImplRequired, boolean isUVHImplRequired,
                                 Long fullRefreshInterval, String fullRefreshUnitOfTime, Boolean enableAudit) {
        this.discRowUtilHandler = discRowUtilHandler;
        this.appSpecificHook = appSpecificHook;
        this.dataFetchHandler = dataFetchHandler;
        this.postDataFetchHandler = postDataFetchHandler;
        this.isDeleteImplRequired = isDeleteImplRequired;
        this.isUVHImplRequired = isUVHImplRequired;
        this.fullRefreshInterval = fullRefreshInterval;
        this.fullRefreshUnitOfTime = fullRefreshUnitOfTime;
        this.enableAudit = enableAudit;
    }

    public APFDiscRowUtilHandler getDiscRowUtilHandler() {
        return discRowUtilHandler;
    }

    public String getAppSpecificHook() {
        return appSpecificHook;
    }

    public String getDataFetchHandler() {
        return dataFetchHandler;
    }

    public String getPostDataFetchHandler() {
        return postDataFetchHandler;
    }

    public boolean isDeleteImplRequired() {
        return isDeleteImplRequired;
    }

    public boolean isUVHImplRequired() {
        return isUVHImplRequired;
    }

    public Long getFullRefreshInterval() {
        return fullRefreshInterval;
    }

    public String getFullRefreshUnitOfTime() {
        return fullRefreshUnitOfTime;
    }

    public Boolean getEnableAudit() {
        return enableAudit;
    }

    @Override
    public String toString() {
        return "APFDiscoveryConfigDTO{" +
                "discRowUtilHandler=" + discRowUtilHandler +
                ", appSpecificHook='" + appSpecificHook + '\'' +
                ", dataFetchHandler='" + dataFetchHandler + '\'' +
                ", postDataFetchHandler='" + postDataFetchHandler + '\'' +
                ", isDeleteImplRequired=" + isDeleteImplRequired +
                ", isUVHImplRequired=" + isUVHImplRequired +
                ", fullRefreshInterval=" + fullRefreshInterval +
                ", fullRefreshUnitOfTime='" + fullRefreshUnitOfTime + '\'' +
                ", enableAudit=" + enableAudit +
                '}';
    }
}
