/*
 * Holds the endpoint URL, model name, API key and authorization type that the save and update
 * requests share; subclasses add a vendor or a configuration id. fromJson builds a request from a
 * JSON object, and every setter returns the instance so calls can be chained.
 */
package com.calvodex.aiagent.common.configuration.data.request;

import com.calvodex.aiagent.common.executor.constants.SasAuthorizationType;

import org.json.JSONObject;

public class AIConfigurationRequest {

    private String endpointUrl;
    private String modelName;
    private String apiKey;
    /**
     * Starts as IAM_TICKET; fromJson never reads an authorization type, so requests built from
     * JSON keep this value.
     */
    private SasAuthorizationType authorizationType = SasAuthorizationType.IAM_TICKET;

    public static AIConfigurationRequest fromJson(JSONObject json) {
        AIConfigurationRequest request = new AIConfigurationRequest();

        // optString returns an empty string when a key is missing, so a missing field becomes
        // empty rather than null; for example, {"model":"m"} gives model name "m" and an empty
        // endpoint URL and API key.
        request.setEndpointUrl(json.optString("endpoint_url"));
        request.setModelName(json.optString("model"));
        request.setApiKey(json.optString("api_key"));

        return request;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public String getModelName() {
        return modelName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public SasAuthorizationType getAuthorizationType() {
        return authorizationType;
    }

    public AIConfigurationRequest setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
        return this;
    }

    public AIConfigurationRequest setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public AIConfigurationRequest setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public AIConfigurationRequest setAuthorizationType(SasAuthorizationType authorizationType) {
        this.authorizationType = authorizationType;
        return this;
    }
}
