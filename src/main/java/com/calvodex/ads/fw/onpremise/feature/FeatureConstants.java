/*
 * Adds the load-balancing feature key to the shared feature constants.
 */
package com.calvodex.ads.fw.onpremise.feature;

public class FeatureConstants extends com.calvodex.ads.fw.common.feature.FeatureConstants {


    public static final String FEATURE_LOAD_BALANCING = "LOAD_BALANCING";
}
