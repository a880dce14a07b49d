/*
 * Holds shared string constants for the IAM application code: database table names for app
 * configurations, their parameters, applications, API classes, and attribute and account mappings,
 * plus the column and key names used to read those rows and the JSON details passed to the
 * authenticators. The authenticators read host, user and password values by these keys; for
 * example, IAM_USER_NAME selects the "USER_NAME" entry.
 */
package com.calvodex.ads.fw.iamapps;

public class IAMConstants {

    public static final String IAM_CONF_TABLE = "ADSIAMAppConfig";
    public static final String IAM_CONF_PARAMS_TABLE = "ADSIAMAppConfigParams";
    public static final String IAM_PROVIDERS_TABLE = "ADSIAMApplications";
    public static final String IAM_PROVIDERS_CLASS_TABLE = "ADSIAMAppAPIs";
    public static final String IAM_ATTRIBUTE_MAPPING_TABLE = "ADSIAMAttribueMapping";
    public static final String IAM_PRODUCT_ATTRIBUTES = "ADSIAMADAttributes";
    public static final String IAM_ACC_MAPPING_TABLE = "ADSIAMAccMapping";

    public static final String IS_AUTO_LINK = "AUTO_LINK_USER";
    public static final String LOGIN_ID = "LOGIN_ID";
    /**
     * GoogleAuthentication reads this same "APP_CONFIG_ID" key by its literal value rather than
     * through this constant.
     */
    public static final String IAM_APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final String IAM_APP_ID = "APP_ID";
    public static final String IAM_APP_NAME = "APP_NAME";
    public static final String IAM_API_ID = "API_ID";
    public static final String IAM_API_NAME = "API_NAME";
    public static final String IAM_API_CLASS = "API_CLASS_NAME";
    public static final String IAM_HOST_NAME = "HOST_NAME";
    public static final String IAM_DESC = "DESCRIPTION";
    public static final String IAM_AUTH_TOKEN = "AUTH_TOKEN";
    public static final String IAM_USER_NAME = "USER_NAME";
    public static final String IAM_IS_ENABLED = "IS_ENABLED";
    public static final String IAM_IS_DEFAULT = "IS_DEFAULT_APP";
    public static final String IAM_PASSWORD = "PASSWORD";
    public static final String IAM_DISPLAY_NAME = "DISPLAY_NAME";
    public static final String IAM_PARAM_NAME = "PARAM_NAME";
    public static final String IAM_PARAM_VALUE = "PARAM_VALUE";

    public static final String ATTRIB_FETCH_API = "GET_ATTRIB_API";
    
    /**
     * Holds the same table name as IAM_PROVIDERS_CLASS_TABLE, and APP_ID below equals IAM_APP_ID,
     * so either constant of each pair reaches the same table or column.
     */
    public static final String IAM_APP_API_TABLE = "ADSIAMAppAPIs";
    public static final String ATTRIB_NAME = "ATTRIB_NAME";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String ATTRIB_ID = "ATTRIB_ID";
    public static final String IS_CUSTOM = "IS_CUSTOM";
    public static final String APP_ID = "APP_ID";
    public static final String PRODUCT_ATTRIB_TABLE = "ADSIAMProductAttributes";
    public static final String ATTRIB_MAPPING_TABLE = "ADSIAMAttributeMapping";
    public static final String APP_ATTRIB_ID = "APP_ATTRIB_ID";
    public static final String PRODUCT_ATTRIB_ID = "PRODUCT_ATTRIB_ID";
    /**
     * Groups the attribute name and object type columns, in that order, as the attribute's primary
     * columns.
     */
    public static final String[] ATTRIB_PRIMARY_COLUMNS = {ATTRIB_NAME, OBJECT_TYPE};

}
