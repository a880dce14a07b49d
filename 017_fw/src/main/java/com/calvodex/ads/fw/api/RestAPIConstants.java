/*
 * Shared string keys for the REST API classes: the same constants name request parameters, JSON
 * fields of API details, filter configuration entries and request attributes, so sender and
 * receiver stay in step.
 */
package com.calvodex.ads.fw.api;

public interface RestAPIConstants
{
	public static final String ADSPRODUCTS = "ADSProducts";
	public static final String ADSPRODUCTDETAILS = "ADSProductDetails";
	public static final String ADSPRODUCTAPIS = "ADSProductAPIs";
	public static final String ADSPRODUCTAPIPARAMS = "ADSProductAPIParams";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String CONTEXT = "CONTEXT";
	/**
	 * PRODUCT_NAME and HANDSHAKE_KEY are both sent by RestAPI and read back by RestAPIFilter from
	 * the incoming request.
	 */
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	public static final String API_ID = "API_ID";
	public static final String API_NAME = "API_NAME";
	public static final String API_URL = "API_URL";
	public static final String MTCALL_NAME = "MTCALL_NAME";
	public static final String MTCALL_VALUE = "MTCALL_VALUE";
	/**
	 * Read as booleans from the API details JSON by RestAPIFilter to decide on the handshake and
	 * demo checks.
	 */
	public static final String IS_HS_REQUIRED = "IS_HS_REQUIRED";
	public static final String IS_ALLOWED_ON_DEMO = "IS_ALLOWED_ON_DEMO";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String IS_MANDATORY = "IS_MANDATORY";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	/**
	 * Camel-case values, unlike the rest; RestAPI sends these and RestAPIFilter reads them with
	 * the same spelling.
	 */
	public static final String USER_NAME = "userName";
	public static final String DOMAIN_NAME = "domainName";
	public static final String IS_PRODUCT_USER = "isProductUser";
	/**
	 * Passed as an API name to RestAPIUtil.getAPIURL to find the handshake check URL.
	 */
	public static final String HSKEY_AUTHENTICATOR = "HSKEY_AUTHENTICATOR";
	public static final String HANDSHAKE_KEY = "HANDSHAKE_KEY";
	public static final String HSKEY_GENERATED_TIME = "HSKEY_GENERATED_TIME";
	public static final String RESPONSE_TYPE = "RESPONSE_TYPE";
	/**
	 * The string values drop the "_CLASS" suffix; it is the value, not the constant name, that
	 * appears in configuration JSON and request attributes.
	 */
	public static final String API_AUTHORIZATION_CLASS = "API_AUTHORIZATION";
	public static final String API_ERROR_HANDLER_CLASS = "API_ERROR_HANDLER";
	public static final boolean MANDATORY = true;
	public static final boolean OPTIONAL = false;
}
