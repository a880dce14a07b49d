/*
 * String keys naming features, used as the featureName argument that FeatureAdapter checks refer
 * to.
 */
package com.calvodex.ads.fw.common.feature;

public class FeatureConstants {
    /**
     * Its value repeats the constant's full name, while the feature keys below drop the FEATURE_
     * prefix.
     */
    public static final String FEATURE_LIMIT_ADAPTER = "FEATURE_LIMIT_ADAPTER";
    public static final String FEATURE_ALERT_PROFILES = "ALERT_PROFILES";
    public static final String FEATURE_INCIDENT = "INCIDENT";
    public static final String FEATURE_TAGS = "TAGS";
    public static final String FEATURE_SAVE_SEARCH = "SAVE_SEARCH";
    public static final String FEATURE_COMPLIANCE = "COMPLIANCE";
    public static final String FEATURE_EXPORT = "EXPORT";
    public static final String FEATURE_CUSTOM_REPORTS = "CUSTOM_REPORTS";
    public static final String FEATURE_EXTENSION = "EXTENSION";
    public static final String FEATURE_FAILOVER_LB_RP = "FAILOVER_LB_RP";
}
