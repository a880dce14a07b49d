/*
 * Holds string constants shared by the IAM apps code: names of configuration tables, names of
 * their columns, and keys for JSON objects and properties. The authenticators read IAM_HOST_NAME,
 * IAM_USER_NAME and IAM_PASSWORD as keys of the details object passed to authenticate. The class
 * declares only static final fields and no methods.
 */
package com.calvodex.ads.fw.iamapps;

public class IAMConstants {
	
	/**
	 * IAM Table related tables constants
	 */
	
	public final static String IAM_CONF_TABLE = "ADSIAMAppConfig";
	public final static String IAM_CONF_PARAMS_TABLE = "ADSIAMAppConfigParams";
	public final static String IAM_PROVIDERS_TABLE = "ADSIAMApplications";
	/**
	 * Has the same value as IAM_APP_API_TABLE, so both constants name one table.
	 */
	public final static String IAM_PROVIDERS_CLASS_TABLE = "ADSIAMAppAPIs";
	public final static String IAM_PROVIDER_PROP_TABLE = "ADSIAMApplicationsProps";
	public final static String IAM_PROVIDER_CATEGORY_TABLE = "ADSIAMApplicationsCategory";
	/**
	 * Holds a different string from ATTRIB_MAPPING_TABLE, so the two constants name different
	 * tables and cannot be swapped.
	 */
	public final static String IAM_ATTRIBUTE_MAPPING_TABLE = "ADSIAMAttribueMapping";
	public static final String IAM_PRODUCT_ATTRIBUTES ="ADSIAMADAttributes";
	public final static String IAM_ACC_MAPPING_TABLE ="ADSIAMAccMapping";
	
	/**
	 * Columns
	 */
	
	public final static String IS_AUTO_LINK = "AUTO_LINK_USER";
	public final static String LOGIN_ID = "LOGIN_ID";
	public final static String IAM_APP_CONFIG_ID = "APP_CONFIG_ID";
	public final static String IAM_APP_ID = "APP_ID";
	public final static String IAM_APP_NAME = "APP_NAME";
	public final static String IAM_API_ID = "API_ID";
	public final static String IAM_API_NAME = "API_NAME";
	public final static String IAM_API_CLASS = "API_CLASS_NAME";
	public final static String IAM_ICON_STYLE = "ICON_STYLE";
	public final static String IAM_SP_BIG_ICON = "SP_BIG_ICON";
	/**
	 * Also used as a JSON key: authenticate reads from it the domain that is appended to a user
	 * name that is not an email ID.
	 */
	public final static String IAM_HOST_NAME = "HOST_NAME";
	public final static String IAM_HOST_DISPLAY_NAME = "HOST_DISPLAY_NAME";
	public final static String IAM_DESC = "DESCRIPTION";
	public final static String IAM_AUTH_TOKEN = "AUTH_TOKEN";
	/**
	 * Key of the user name in the details object read by authenticate.
	 */
	public final static String IAM_USER_NAME = "USER_NAME";
	public final static String IAM_IS_ENABLED = "IS_ENABLED";
	public final static String IAM_IS_DEFAULT = "IS_DEFAULT_APP";
	/**
	 * Key of the plain-text password in the details object; authenticate wraps that value in
	 * Base64 before putting it into the script.
	 */
	public final static String IAM_PASSWORD = "PASSWORD";
	public final static String IAM_DISPLAY_NAME = "DISPLAY_NAME";
	public final static String IAM_CONFIG_IDENTIFIER = "CONFIG_IDENTIFIER";
	/**
	 * Same value as IS_IDP_INITIATED_FLOW, so either constant reads the same key.
	 */
	public final static String IAM_IS_IDP_INITIATED = "IS_IDP_INITIATED_FLOW";
	public final static String IAM_MODULES = "IAM_MODULES";
	public final static String IAM_AUTH_MODE = "AUTH_MODE";
	public final static String IAM_PARAM_NAME = "PARAM_NAME";
	public final static String IAM_PARAM_VALUE = "PARAM_VALUE";
	public final static String IS_CUSTOM_SAML_APP = "IS_CUSTOM_SAML_APP";	
	public final static String ATTRIB_FETCH_API = "GET_ATTRIB_API";
	public final static String IAM_APP_API_TABLE = "ADSIAMAppAPIs";
	
	public final static String ATTRIB_NAME = "ATTRIB_NAME";
	public final static String OBJECT_TYPE = "OBJECT_TYPE";
	public final static String ATTRIB_ID = "ATTRIB_ID";
	public final static String IS_CUSTOM = "IS_CUSTOM";
	/**
	 * Same value as IAM_APP_ID.
	 */
	public final static String APP_ID = "APP_ID";
	public final static String PRODUCT_ATTRIB_TABLE = "ADSIAMProductAttributes";
	public final static String ATTRIB_MAPPING_TABLE = "ADSIAMAttributeMapping";
	public static final String APP_ATTRIB_ID = "APP_ATTRIB_ID";
	public static final String PRODUCT_ATTRIB_ID = "PRODUCT_ATTRIB_ID";
	/**
	 * Lists ATTRIB_NAME then OBJECT_TYPE; only the array reference is final, so its elements can
	 * still be reassigned at run time.
	 */
	public final static String[] ATTRIB_PRIMARY_COLUMNS = {ATTRIB_NAME, OBJECT_TYPE};
	
	public final static String SUPPORTED_OPERATIONS_BIT = "SUPPORTED_OPERATIONS_BIT";
	public final static String APP_TITLE =  "APP_TITLE";	// NOT COLUMN
	public final static String APP_WARNING_MSG = "APP_WARNING_MSG";	// NOT COLUMN
	public final static String CONFIG_BIT = "CONFIG_BIT";	// NOT COLUMN
	public final static String DOMAIN_LABEL = "DOMAIN_LABEL";	// NOT COLUMN
	public final static String EXCLUDE_HOSTNAME = "EXCLUDE_HOSTNAME";	// NOT COLUMN
	
	public final static String APP_PROPS = "APP_PROPS";
	public final static String DEFAULT_SAML_URL = "DEFAULT_SAML_URL";
	public final static String ATTRIB_REQ_SAML_RESPONSE = "ATTRIB_REQ_SAML_RESPONSE";
	public final static String DEFAULT_ACS_URL = "DEFAULT_ACS_URL";
	public final static String DEFAULT_ENTITY_ID = "DEFAULT_ENTITY_ID";
	public final static String SHA_METHOD = "SHA_METHOD";
	public final static String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
	public final static String SIGNED_SAML_ASSERTION = "SIGNED_SAML_ASSERTION";
	public final static String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
	
	public final static String ACC_MAPPING_ATTRIBUTE = "ACC_MAPPING_ATTRIBUTE";
	public final static String TARGET_ATTRIBUTES = "TARGET_ATTRIBUTES";
	
	//for category
	public final static String CATEGORY_ID = "CATEGORY_ID";
	public final static String CATEGORY_NAME = "CATEGORY_NAME";
	/**
	 * Same value as IAM_DISPLAY_NAME.
	 */
	public final static String DISPLAY_NAME = "DISPLAY_NAME";
}
