package com.calvodex.aiagent.onprem.configuration.handler.impl;

import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AISaveConfigurationResponse;
import com.calvodex.aiagent.common.configuration.handler.AIVendorConfigurationHandler;

/**
 * A class to handle internal AI configuration operations for the ZIA vendor.
 */
public class InternalVendorHandler implements AIVendorConfigurationHandler {

    /**
     * Nothing is saved for the internal vendor; returns null.
     */
    @Override
    public AISaveConfigurationResponse saveConfiguration(AIConfigurationSaveRequest configurationDetails) throws Exception {
        // Callers receive null rather than an empty response, so no configuration id is available
        // for this vendor.
        return null;
    }

    /**
     * Nothing is updated for the internal vendor; returns null.
     */
    @Override
    public AIConfigurationResponse updateConfiguration(AIConfigurationUpdateRequest request) throws Exception {
        // Returns null with no validation or storage, unlike other handlers that return a success
        // flag.
        return null;
    }
}
