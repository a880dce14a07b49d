/*
 * Save response that also carries the id of the stored configuration; setConfigurationId returns
 * void, so unlike the base setters it cannot be chained.
 */
package com.calvodex.aiagent.common.configuration.data.response;

public class AISaveConfigurationResponse extends AIConfigurationResponse {

    private Long configurationId;

    public Long getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(Long configurationId) {
        this.configurationId = configurationId;
    }
}
