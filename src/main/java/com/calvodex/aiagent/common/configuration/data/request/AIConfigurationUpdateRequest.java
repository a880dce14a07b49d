/*
 * Adds to the shared configuration request the id of the configuration to update, and supports
 * copying through Copyable. fromJson reads the three string fields and configuration_id. Both copy
 * methods create a new instance and fill it through copyFields, so they give the same result.
 */
package com.calvodex.aiagent.common.configuration.data.request;

import com.calvodex.aiagent.common.constants.Copyable;

import org.json.JSONObject;

public class AIConfigurationUpdateRequest extends AIConfigurationRequest implements Copyable<AIConfigurationUpdateRequest> {

    private Long configurationId;

    @Override
    public AIConfigurationUpdateRequest shallowCopy() {
        return copyFields(new AIConfigurationUpdateRequest());
    }

    @Override
    public AIConfigurationUpdateRequest deepCopy() {
        return copyFields(new AIConfigurationUpdateRequest());
    }

    public static AIConfigurationUpdateRequest fromJson(JSONObject json) {
        AIConfigurationUpdateRequest request = new AIConfigurationUpdateRequest();
        request.setEndpointUrl(json.optString("endpoint_url"));
        request.setModelName(json.optString("model"));
        request.setApiKey(json.optString("api_key"));
        // optLong falls back to 0L when configuration_id is missing or cannot be read as a number,
        // so the id becomes 0 (autoboxed to Long) rather than null.
        request.setConfigurationId(json.optLong("configuration_id",0L));

        return request;
    }

    /**
     * Copies all five fields into the given instance and returns it. Strings, Long and enum
     * constants are immutable, so sharing their references gives the copy the same values as the
     * source.
     */
    private AIConfigurationUpdateRequest copyFields(AIConfigurationUpdateRequest copy){
        copy.setConfigurationId(configurationId);
        copy.setEndpointUrl(getEndpointUrl());
        copy.setModelName(getModelName());
        copy.setApiKey(getApiKey());
        // Without this line the copy would keep the IAM_TICKET default instead of the source's
        // authorization type.
        copy.setAuthorizationType(getAuthorizationType());

        return copy;
    }

    public Long getConfigurationId() {
        return configurationId;
    }

    public AIConfigurationUpdateRequest setConfigurationId(Long configurationId) {
        this.configurationId = configurationId;
        return this;
    }

}
