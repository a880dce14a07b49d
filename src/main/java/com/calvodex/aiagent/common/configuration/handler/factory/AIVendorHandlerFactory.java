/*
 * Declares the lookup that returns the configuration handler for a given vendor; the method may
 * throw any exception.
 */
package com.calvodex.aiagent.common.configuration.handler.factory;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.handler.AIVendorConfigurationHandler;

public interface AIVendorHandlerFactory {

    public AIVendorConfigurationHandler getConfigurationHandler(AIVendor vendorName) throws Exception;

}
