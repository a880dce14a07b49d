/*
 * String keys for the app id, app config array and app config id in criteria JSON and maps.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.constants;

public class APFCriteriaConstants {
    public static final String APP_ID="APP_ID";
    public static final String APP_CONFIG_ARRAY="APP_CONFIG_ARRAY";
    public static final String APP_CONFIG_ID="APP_CONFIG_ID";

}
