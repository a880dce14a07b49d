package com.calvodex.aiagent.onprem.configuration.handler.impl;

import com.calvodex.aiagent.common.configuration.dao.AIConfigurationDAO;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AISaveConfigurationResponse;
import com.calvodex.aiagent.common.exception.codes.PlatformAIErrorCode;

import java.util.Objects;

/**
 * A class to handle AI configuration operations for vendors requiring an endpoint URL.
 */
public class EndpointVendorHandler extends AIVendorConfigurationImpl {
    /**
     * Saves the AI configuration after validating that the endpoint URL is non-null.
     */
    @Override
    public AISaveConfigurationResponse saveConfiguration(AIConfigurationSaveRequest configurationDetails) throws Exception {
        // The endpoint URL is required on save because the base handler writes it to the vendor
        // properties file before validating.
        Objects.requireNonNull(configurationDetails.getEndpointUrl(), PlatformAIErrorCode.INVALID_ENDPOINT_URL.getMessage());
        return super.saveConfiguration(configurationDetails);
    }

    /**
     * Updates the AI configuration, copying the endpoint URL from existing details if not provided.
     */
    @Override
    public AIConfigurationResponse updateConfiguration(AIConfigurationUpdateRequest request) throws Exception {
        // Loaded here, and not again in the base class, so the same stored record fills the
        // endpoint, key and model.
        AIIntegrationData aiIntegrationData = AIConfigurationDAO.getIntegrationDetails(request.getConfigurationId());
        if (request.getEndpointUrl() == null) {
            // Reusing the stored endpoint makes validation rewrite the same URL, so a partial
            // update keeps the current endpoint.
            request.setEndpointUrl(aiIntegrationData.getAiConfigurationData().getEndpointUrl());
        }
        return super.updateConfiguration(aiIntegrationData, request);
    }
}
