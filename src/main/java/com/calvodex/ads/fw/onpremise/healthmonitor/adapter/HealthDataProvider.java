package com.calvodex.ads.fw.onpremise.healthmonitor.adapter;

import java.util.List;

import org.json.JSONObject;

/**
 * Gives the health of the integrated products (HEALTH_MONITOR_DATA_PROVIDER implementation), as
 * a JSON object keyed by product id.
 */
public interface HealthDataProvider {

    /**
     * Any failure is thrown to the caller.
     */
    JSONObject fetchHealthData(List<Long> productIds) throws Exception;
}
