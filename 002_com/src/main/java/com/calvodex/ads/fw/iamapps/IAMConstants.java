/*
 * Table and column names used by the IAM application code, kept as shared string constants so that
 * every lookup uses the same spelling. Several names share a value: IAM_PROVIDERS_CLASS_TABLE and
 * IAM_APP_API_TABLE are both "ADSIAMAppAPIs", IAM_APP_ID and APP_ID are both "APP_ID", and
 * IAM_DISPLAY_NAME and DISPLAY_NAME are both "DISPLAY_NAME".
 */
package com.calvodex.ads.fw.iamapps;

/**
 * Holds only static constants and no state, so nothing here needs to be created or called in any
 * order.
 */
public class IAMConstants {

	// IAM Applications
	public final static String IAM_CONF_TABLE = "ADSIAMAppConfig";
	public final static String IAM_CONF_PARAMS_TABLE = "ADSIAMAppConfigParams";
	public final static String IAM_PROVIDERS_TABLE = "ADSIAMApplications";
	public final static String IAM_PROVIDERS_CLASS_TABLE = "ADSIAMAppAPIs";
	public final static String IAM_PROVIDER_PROP_TABLE = "ADSIAMApplicationsProps";
	public final static String IAM_PROVIDER_CATEGORY_TABLE = "ADSIAMApplicationsCategory";
	public final static String IAM_ATTRIBUTE_MAPPING_TABLE = "ADSIAMAttribueMapping";
	public final static String IAM_PRODUCT_ATTRIBUTES = "ADSIAMADAttributes";
	public final static String IAM_ACC_MAPPING_TABLE = "ADSIAMAccMapping";
	/**
	 * Property key rather than a table name, held alongside the table names.
	 */
	public final static String IS_AUTO_LINK = "AUTO_LINK_USER";
	public final static String LOGIN_ID = "LOGIN_ID";

	/**
	 * Column names in the IAM tables; code that reads or writes a row uses these so that the key
	 * it asks for matches the stored column.
	 */
	public static final String IAM_APP_CONFIG_ID = "APP_CONFIG_ID";
	public static final String IAM_APP_ID = "APP_ID";
	public static final String IAM_APP_NAME = "APP_NAME";
	public static final String IAM_API_ID = "API_ID";
	public static final String IAM_API_NAME = "API_NAME";
	public static final String IAM_API_CLASS = "API_CLASS_NAME";
	public static final String IAM_HOST_NAME = "HOST_NAME";
	public static final String IAM_HOST_DISPLAY_NAME = "HOST_DISPLAY_NAME";
	public static final String IAM_DESC = "DESCRIPTION";
	public static final String IAM_AUTH_TOKEN = "AUTH_TOKEN";
	public static final String IAM_USER_NAME = "USER_NAME";
	public static final String IAM_IS_ENABLED = "IS_ENABLED";
	public static final String IAM_IS_DEFAULT = "IS_DEFAULT_APP";
	public static final String IAM_PASSWORD = "PASSWORD";
	public static final String IAM_DISPLAY_NAME = "DISPLAY_NAME";
	public static final String IAM_PARAM_NAME = "PARAM_NAME";
	public static final String IAM_PARAM_VALUE = "PARAM_VALUE";
	/**
	 * GET_ATTRIB_API names the API used to fetch attributes, kept as a plain string key like the
	 * column names around it.
	 */
	public static final String ATTRIB_FETCH_API = "GET_ATTRIB_API";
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
	 * Built from ATTRIB_NAME and OBJECT_TYPE, so it holds {"ATTRIB_NAME", "OBJECT_TYPE"} and
	 * follows any change to those two constants. The array is final but its slots can still be
	 * assigned.
	 */
	public static final String[] ATTRIB_PRIMARY_COLUMNS = {ATTRIB_NAME, OBJECT_TYPE};
	
	/**
	 * Keys for per-application settings; names ending in _BIT mark values that hold flags.
	 */
	public static final String SUPPORTED_OPERATIONS_BIT = "SUPPORTED_OPERATIONS_BIT";	
	public static final String APP_TITLE = "APP_TITLE";
	public static final String APP_WARNING_MSG = "APP_WARNING_MSG";
	public static final String CONFIG_BIT = "CONFIG_BIT";
	public static final String DOMAIN_LABEL = "DOMAIN_LABEL";
	public static final String EXCLUDE_HOSTNAME = "EXCLUDE_HOSTNAME";
	public static final String APP_PROPS = "APP_PROPS";
	public static final String DEFAULT_SAML_URL = "DEFAULT_SAML_URL";
	public static final String ATTRIB_REQ_SAML_RESPONSE = "ATTRIB_REQ_SAML_RESPONSE";
	public static final String DEFAULT_ACS_URL = "DEFAULT_ACS_URL";
	public static final String SHA_METHOD = "SHA_METHOD";
	public static final String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
	
	/**
	 * Column names for the application category data kept in IAM_PROVIDER_CATEGORY_TABLE.
	 */
	public static final String CATEGORY_ID = "CATEGORY_ID";
	public static final String CATEGORY_NAME = "CATEGORY_NAME";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
}
