/*
 * Answers feature queries for the on-premise edition from the map returned by
 * FeatureUtil.getFeatures. Load balancing counts as configured only when it is enabled and
 * clustering is on. Limit validation does nothing, and validateFeatureLimitAndPersist calls the
 * persist method directly without any check.
 */
package com.calvodex.ads.fw.onpremise.feature;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremFeatureAdapter implements FeatureAdapter {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public OnPremFeatureAdapter() {}

    @Override
    public boolean isEnabled(String featureName) throws Exception {
        JSONObject feature = FeatureUtil.getFeatures().optJSONObject(featureName);
        // A missing feature entry or a missing IS_ENABLED flag yields false.
        return feature != null && feature.optBoolean("IS_ENABLED");
    }

    @Override
    public boolean isConfigured(String featureName) throws Exception {
        boolean isConfigured = false;
        try {
            // Only the load-balancing feature can be configured, so every other name returns
            // false.
            if(FeatureConstants.FEATURE_LOAD_BALANCING.equals(featureName)){
                isConfigured = isEnabled(featureName) && ClusterUtil.isClusteringEnabled();
            }
        } catch (Exception ex) {
            // Errors are logged at INFO and answered as not configured instead of being thrown.
            logger.log(Level.INFO, "", ex);
        }
        return isConfigured;
    }

    @Override
    public void validateFeatureLimit(String featureName, Object... value) throws Exception {

    }

    /**
     * As validateFeatureLimit(featureName, value): the request details change nothing here.
     */
    @Override
    public void validateFeatureLimit(String featureName, JSONObject requestJSON, Object... value) throws Exception {
        validateFeatureLimit(featureName, value);
    }

    @Override
    public void validateFeatureLimitAndPersist(String featureName, boolean action, long incOrDecBy, Method persistMethod, Object classInstance, Object... params) throws Exception {
        // Called by reflection, and action and incOrDecBy are not used. Any exception thrown by
        // the method arrives wrapped in InvocationTargetException.
        persistMethod.invoke(classInstance, params);
    }
}
