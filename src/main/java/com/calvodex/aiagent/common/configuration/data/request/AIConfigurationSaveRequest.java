/*
 * Adds to the shared configuration request the vendor the configuration belongs to. fromJson fills
 * the inherited string fields in the same way as the base class and resolves vendor_name through
 * AIVendor.getVendor.
 */
package com.calvodex.aiagent.common.configuration.data.request;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;

import org.json.JSONObject;

public class AIConfigurationSaveRequest extends AIConfigurationRequest{

    private AIVendor vendor;

    public static AIConfigurationSaveRequest fromJson(JSONObject json) {
        AIConfigurationSaveRequest request = new AIConfigurationSaveRequest();
        request.setEndpointUrl(json.optString("endpoint_url"));
        request.setModelName(json.optString("model"));
        request.setApiKey(json.optString("api_key"));

        // A missing vendor_name reaches getVendor as an empty string, because optString supplies
        // that default.
        request.setVendor(AIVendor.getVendor(json.optString("vendor_name")));

        return request;
    }

    public AIVendor getVendor() {
        return vendor;
    }

    public AIConfigurationSaveRequest setVendor(AIVendor vendor) {
        this.vendor = vendor;
        return this;
    }

}
