/*
 * Declares the hook that handles a technician API call for one organization and product, running
 * with a caller-supplied executor; getInstance returns whatever ObjectFactory registers under
 * CENTRALISED_TECHNICIAN_COMPONENTS_API_ADAPTER.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public interface CentralisedTechnicianComponentsAPIAdapter {

    public static CentralisedTechnicianComponentsAPIAdapter getInstance() throws Exception{
        return (CentralisedTechnicianComponentsAPIAdapter) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_COMPONENTS_API_ADAPTER");
    }

    public void handleTechnicianApi(ExecutorService executor, Long orgId, String orgName, Properties componentProp, String product, JSONObject rowEntry, TechnicianProperties technicianProperties) throws Exception;
}
