/*
 * Defines the adapter through which risk-assessment code indexes records and reaches scoring,
 * caching, credential and host data. getInstance looks up the implementation class name that
 * ObjectFactory holds under RISK_ASSESSMENT_IMPL_CLASS and creates it through
 * WhitelistedReflectionHandler. Only the first three methods must be implemented. Every default
 * does nothing or returns false, empty or null, so scoring and caching are off unless an
 * implementation overrides them.
 */
package com.calvodex.ads.fw.common.risk.riskassessment;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public interface RiskAssessmentAdapter {

    /**
     * Returns null when no class name is configured, so callers must check for it. Any failure
     * while loading or creating the class is rethrown as an unchecked RuntimeException.
     */
    static RiskAssessmentAdapter getInstance() {
        String riskAssessmentImplClass = ObjectFactory.getImplClass("RISK_ASSESSMENT_IMPL_CLASS");
        if (riskAssessmentImplClass==null || riskAssessmentImplClass.isEmpty()) {
            return null;
        }
        try {
            WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
            whitelistedReflectionHandler.forName(riskAssessmentImplClass, RiskAssessmentAdapter.class.getName(), RiskAssessmentAdapter.class.getName());
            return (RiskAssessmentAdapter) whitelistedReflectionHandler.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String getThreadPool();

    /**
     * Receives the ruleResult and individualResource records that BaseRARuleEvaluator builds; that
     * class catches and logs any exception thrown here.
     */
    void indexLogs(JSONObject event);

    void closeProducer();

    default boolean isRiskScoreNeeded() {
        return false;
    }

    default boolean removeHost(String scanHostId) {
        return false;
    }

    default Map<String, Integer> getSeverityScoreMap() {
        return Collections.emptyMap();
    }

    default Map<String, String> queryRuleViolationPercentagesForScan(long profileId, long hostId, long scanStartTime) {
        return Collections.emptyMap();
    }

    default void putResourceCache(long profileId, long hostId, long scanStartTime, String resourceKey, JSONObject resourcesJson, long ttlSeconds) {
    }

    default InputStream getResourceCache(long profileId, long hostId, long scanStartTime, String cachePrefix) {
        return null;
    }

    default void removeResourceCache(long profileId, long hostId, long scanStartTime, String cacheKey) {
    }
    default Object getCredentials(Long hostId){
         return null;
        
    }
    /**
     * The default returns an empty object rather than null, so callers can read it without a null
     * check.
     */
    default JSONObject getHostScanData(Long hostId) {
        return new JSONObject();
    }
}
