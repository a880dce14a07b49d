package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import org.json.JSONObject;

public interface  ComplianceGPOAdapter {

    /**
     * Runs the task for the given sources.
     *
     * @param domainList the domain id's and the associated credentials
     * @return the execution result
     */
    JSONObject execute(JSONObject domainList);
}
