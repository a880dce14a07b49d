/*
 * Carries the id of the configuration to delete and the authorization type to use, with setters
 * that return the same instance so calls can be chained.
 */
package com.calvodex.aiagent.common.configuration.data.request;

import com.calvodex.aiagent.common.executor.constants.SasAuthorizationType;

public class AIConfigurationDeleteRequest {

    private Long configurationId;
    /**
     * Starts as IAM_TICKET, so a request built without calling setAuthorizationType still has a
     * type; a setter call replaces it with whatever value is passed.
     */
    private SasAuthorizationType authorizationType = SasAuthorizationType.IAM_TICKET;

    public Long getConfigurationId() {
        return configurationId;
    }

    public SasAuthorizationType getAuthorizationType() {
        return authorizationType;
    }

    public AIConfigurationDeleteRequest setConfigurationId(Long configurationId) {
        this.configurationId = configurationId;
        return this;
    }

    public AIConfigurationDeleteRequest setAuthorizationType(SasAuthorizationType authorizationType) {
        this.authorizationType = authorizationType;
        return this;
    }
}
