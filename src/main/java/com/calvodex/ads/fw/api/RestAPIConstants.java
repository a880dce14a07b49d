/*
 * Holds the string keys shared by the REST API layer: table names, column names of the product,
 * API and parameter tables, request parameter names and class-lookup keys. RestAPI implements this
 * interface so it can use names such as PRODUCT_NAME and HANDSHAKE_KEY without qualification when
 * it builds its query string.
 */
package com.calvodex.ads.fw.api;

public interface RestAPIConstants {

	public static final String ADSPRODUCTS = "ADSProducts";
	public static final String ADSPRODUCTDETAILS = "ADSProductDetails";
	public static final String ADSPRODUCTAPIS = "ADSProductAPIs";
	public static final String ADSPRODUCTAPIPARAMS = "ADSProductAPIParams";
	/* for ADSProductDetails */
	public static final String PROTOCOL = "PROTOCOL";
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String CONTEXT = "CONTEXT";
	/**
	 * Also used as a request parameter name: RestAPI appends it with the URL-encoded name from
	 * CommonUtil.getProductName().
	 */
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	
	/* for ADSProductAPIs */
	public static final String API_ID = "API_ID";
	public static final String API_NAME = "API_NAME";
	public static final String API_URL = "API_URL";
	public static final String SERVLET_CLASS_NAME = "SERVLET_CLASS_NAME";
	public static final String MTCALL_NAME = "MTCALL_NAME";
	public static final String MTCALL_VALUE = "MTCALL_VALUE";
	public static final String IS_HS_REQUIRED = "IS_HS_REQUIRED";
	public static final String IS_ALLOWED_ON_DEMO = "IS_ALLOWED_ON_DEMO";
	public static final String IS_API_EXPOSED = "IS_API_EXPOSED";
	
	/* for ADSProductAPIParams */
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String IS_MANDATORY = "IS_MANDATORY";
	public static final String PRODUCT_ID = "PRODUCT_ID";

	/* others */
	public static final String USER_NAME = "userName";
	public static final String DOMAIN_NAME = "domainName";
	public static final String SERVICE_NAME = "serviceName";
	/**
	 * RestAPI sends this as =true only when the credential's domain equals the application domain,
	 * and as =false otherwise. Like USER_NAME, DOMAIN_NAME and SERVICE_NAME, it is camelCase
	 * because it names a request parameter, which setUserCredentialsForRestAPI reads back.
	 */
	public static final String IS_PRODUCT_USER = "isProductUser";
	
	/**handshake parameters
	 * 
	 * */
	public static final String HSKEY_AUTHENTICATOR = "HSKEY_AUTHENTICATOR";
	/**
	 * RestAPI sends this name with the URL-encoded key from RestAPIKey on each authorized call
	 * that builds a parameter string.
	 */
	public static final String HANDSHAKE_KEY = "HANDSHAKE_KEY";
	public static final String HSKEY_GENERATED_TIME = "HSKEY_GENERATED_TIME";
	
	public static final String RESPONSE_TYPE = "RESPONSE_TYPE";
	
	public static final String API_AUTHORIZATION_CLASS = "API_AUTHORIZATION";
	public static final String API_ERROR_HANDLER_CLASS = "API_ERROR_HANDLER";
	public static final String EXPOSED_API_AUTHORIZATION_CLASS = "EXPOSED_API_AUTHORIZATION";
	public static final String EXPOSED_API_ERROR_HANDLER_CLASS = "EXPOSED_API_ERROR_HANDLER";
	public static final String CLASS_INSTANCE = "CLASS_INSTANCE";
	public static final String METHOD_INSTANCE = "METHOD_INSTANCE";
	public static final String GET_INSTANCE_METHOD = "getInstance";
	
	/**
	 * Interface fields are implicitly public static final, so these two flags are constants like
	 * the rest.
	 */
	boolean MANDATORY = true;
	boolean OPTIONAL = false;
	
	public static final String AUTH_TOKEN = "AUTH_TOKEN";
	public static final String OWNER_NAME = "OWNER_NAME";
	public static final String APPLICATION_LINK_NAME = "APPLICATION_LINK_NAME";
	public static final String FORM_LINK_NAME = "FORM_LINK_NAME";
	public static final String SCOPE = "SCOPE";
	public static final String CREATOR_API = "creatorapi";
	public static final String ADD = "add";
	public static final String VIEW = "view";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_STR = "RESPONSE_STR";

}
