package com.calvodex.ads.fw.common.feature;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Answers feature on/off and limit questions by feature ID. Limit checks report a breach by
 * throwing.
 */
public interface FeatureAdapter {
    boolean isEnabled(String featureID) throws Exception;

    boolean isConfigured(String featureID) throws Exception;

    /**
     * If the feature crossed their limits validateFeatureLimit will throw an exception
     *
     * @param featureName {@link FeatureConstants}
     */
    void validateFeatureLimit(String featureName, Object... params) throws Exception;

    /**
     * Validates the limit and persists the result. The response flag, id, method and target object
     * describe how the outcome is passed back.
     */
    void validateFeatureLimitAndPersist(String featureName, boolean requireResponse, long responseId, Method responseMethod, Object responseObject, Object... params) throws Exception;

    void validateFeatureLimit(String featureName, JSONObject requestJSON, Object... params) throws Exception;
}
