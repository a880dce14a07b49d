/*
 * Holds the vendor used to look up a single integration; the setter returns this instance so calls
 * chain.
 */
package com.calvodex.aiagent.common.configuration.data.request;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;

public class AIConfigurationGetRequest {

    private AIVendor vendor;

    public AIVendor getVendor() {
        return vendor;
    }

    public AIConfigurationGetRequest setVendor(AIVendor vendor) {
        this.vendor = vendor;
        return this;
    }
}
