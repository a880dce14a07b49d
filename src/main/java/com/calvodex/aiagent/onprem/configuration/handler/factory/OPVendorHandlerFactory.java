package com.calvodex.aiagent.onprem.configuration.handler.factory;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.handler.AIVendorConfigurationHandler;
import com.calvodex.aiagent.common.configuration.handler.factory.AIVendorHandlerFactory;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;
import com.calvodex.aiagent.onprem.configuration.handler.impl.AIVendorConfigurationImpl;
import com.calvodex.aiagent.onprem.configuration.handler.impl.EndpointVendorHandler;
import com.calvodex.aiagent.onprem.configuration.handler.impl.InternalVendorHandler;

/**
 * Verifies the vendors and create instance of the implementation class.
 *  
 *
 */
public class OPVendorHandlerFactory implements AIVendorHandlerFactory {

    /**
     * Auto Detects whether the given vendor is valid,If, valid creates and returns an instance of required vendor implementation
     *
     * @param vendor The AI Vendor.
     * @return configurationHandler instance of vendor class configuration implementation class.
     * @throws Exception when Invalid Vendor is given.
     */
    @Override
    public AIVendorConfigurationHandler getConfigurationHandler(AIVendor vendor) throws Exception {
        // AZURE needs an endpoint URL, ZIA saves nothing, and other listed vendors share the key
        // and model path.
        switch (vendor) {
            case AZURE:
                return new EndpointVendorHandler();
            case OPENAI:
            case ANTHROPIC:
            case COHERE:
            case GOOGLE_AI:
                return new AIVendorConfigurationImpl();

            case ZIA:
                return new InternalVendorHandler();

            default:
                // Vendors not listed here are rejected with INVALID_VENDOR as an AIAgentException,
                // which the manager passes through.
                throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_VENDOR);
        }
    }
}
