package com.calvodex.aiagent.common.configuration.handler;

import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AISaveConfigurationResponse;

/**
 * Vendor-specific save and update logic, obtained from AIVendorHandlerFactory.
 */
public interface AIVendorConfigurationHandler {
    /**
     * Saves the AI configuration for the specified vendor.
     *
     * @return a {@link AISaveConfigurationResponse} containing the result of the save operation.
     */
    AISaveConfigurationResponse saveConfiguration(AIConfigurationSaveRequest saveRequest) throws Exception;

    /**
     * Updates the existing AI configuration for the specified vendor.
     *
     * @return a {@link AIConfigurationResponse} containing the result of the update operation.
     */
    AIConfigurationResponse updateConfiguration(AIConfigurationUpdateRequest updateRequest) throws Exception;
}
