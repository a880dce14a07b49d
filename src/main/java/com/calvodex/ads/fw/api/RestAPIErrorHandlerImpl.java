package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation class of RestAPIErrorHandler interface.
 * 
 */
public class RestAPIErrorHandlerImpl implements RestAPIErrorHandler{
    public static final String COMMUNICATION_FAILED = "ads.admin.logonsettings.status.communicationfailed";
    public static final String COMPONENT_UNAVAILABLE = "ads.admin.logonsettings.status.unavailable";
    private static Logger out = Logger.getLogger("ADSLogger");
    /*
     * Error codes --
     * 00000001 - Mapped product not configured.
     * 00000002 - Service unavailable.
     * 00000003 - Failure in handshake.
     * 00000004 - No user found.
     * 00000005 - User doesn't have access to the domain.
     * 00000006 - API not found.
     * 00000007 - Parameters not authorized.
     * 00000008 - User is not authorized.
     * 00000009 - API is not authorized for the user.
     * 00000010 - Domain not found.
     * 00000011 - Connection timed out.
     * 00000012 - SSL handshake failure.
     * 00000013 - User is disabled.
     * 00000014 - URL is restricted for the online demo.
     * 00000015 - Organization is not configured.
     * 00000016 - Organization is not initialized.
     */
    
    public static final String NO_PRODUCT_CONFIGURED = "00000001";
    /**
     * Codes are zero-padded eight-digit strings. RestAPIFilter passes them as exception messages,
     * and getErrorProperties compares them as exact strings.
     */
    public static final String SERVICE_UNAVILABLE = "00000002";
    public static final String HSKEY_AUTH_FAILED = "00000003";
    public static final String NO_USER_FOUND = "00000004";
    public static final String NO_DOMAIN_ACCESS = "00000005";
    public static final String API_NOT_FOUND = "00000006";
    public static final String INVALID_PARAMS = "00000007";
    public static final String USER_NOT_AUTH = "00000008";
    public static final String API_NOT_AUTH = "00000009";
    public static final String DOMAIN_NOT_FOUND = "00000010";
	public static final String CONNECTION_TIMED_OUT = "00000011";
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000012";
	public static final String USER_IS_DISABLED = "00000013";
	public static final String URL_RESTRICTED_FOR_DEMO = "00000014";
	public static final String ORG_NOT_FOUND = "00000015";
	public static final String ORG_NOT_INITIALIZED = "00000016";

    
    /**
     * Method to get an error properties with error code.
     * @param severity - SEVERE or WARNING
     * @param statusMsg - status message.
     * @param errorCode - error code
     * @return Properties - Returns error properties filled with error details.
     */
	
    public Properties getFormattedStatus(String severity, String statusMsg, String errorCode) {
        // Properties is a Hashtable, so a null argument makes put throw NullPointerException. The
        // catch logs it and returns whatever was stored before the failure: with a null statusMsg,
        // only SEVERITY is set.
        Properties props = new Properties();
        try {
            // These three keys make up the error body that RestAPIFilter turns into JSON.
            props.put("SEVERITY",severity);
            props.put("STATUS_MESSAGE",statusMsg);
            props.put("ERROR_CODE",errorCode);
        } catch(Exception e) {
            out.log(Level.INFO," ", e);
        }
        return props;
    }
 /**
  * Method to get an error properties with error code.
  * @param errorCode - error code.
  * @return Properties - Returns error properties filled with error details.
  */
    @Override
    public Properties getErrorProperties(String errorCode) {
        // The one-argument form delegates with no extra parameters.
        return getErrorProperties(errorCode, null);
    }
   /**
    * Method to get an error properties with error code.
    * @param errorCode - error code.
    * @param params - Properties object with additional parameters.
    * @return Properties - Returns error properties filled with error details.
    */
    @Override
    public Properties getErrorProperties(String errorCode, Properties params ){
        // errorCode must be non-null because equals is called on it directly. Matching is exact,
        // so "1" does not match "00000001".
        if(errorCode.equals(NO_PRODUCT_CONFIGURED)) {
            // Every known code maps to SEVERE with a message key and echoes the code back as
            // ERROR_CODE.
            return getFormattedStatus("SEVERE", "ads.restapi.error.no_product_configured", NO_PRODUCT_CONFIGURED);
        } else if (errorCode.equals(SERVICE_UNAVILABLE)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.service_unavailable", SERVICE_UNAVILABLE);
        } else if (errorCode.equals(HSKEY_AUTH_FAILED)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.hskey_auth_failed", HSKEY_AUTH_FAILED );        
        } else if (errorCode.equals(NO_USER_FOUND)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.no_user_found", NO_USER_FOUND);        
        } else if (errorCode.equals(NO_DOMAIN_ACCESS)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.no_domain_access", NO_DOMAIN_ACCESS);        
        } else if (errorCode.equals(API_NOT_FOUND)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.api_not_found", API_NOT_FOUND); 
        } else if (errorCode.equals(INVALID_PARAMS)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.invalid_params", INVALID_PARAMS);         
        } else if (errorCode.equals(USER_NOT_AUTH)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.user_not_authorized", USER_NOT_AUTH);        
        } else if (errorCode.equals(API_NOT_AUTH)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.api_not_authorized", API_NOT_AUTH);
        } else if (errorCode.equals(DOMAIN_NOT_FOUND)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.domain_not_found", DOMAIN_NOT_FOUND);
        } else if (errorCode.equals(CONNECTION_TIMED_OUT)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.connection_timed_out", CONNECTION_TIMED_OUT);
        } else if (errorCode.equals(SSL_HANDSHAKE_EXCEPTION)) {
	    return getFormattedStatus("SEVERE", "ads.restapi.error.ssl_handshake_exception", SSL_HANDSHAKE_EXCEPTION);

            } else if(errorCode.equals(USER_IS_DISABLED)) {
            return getFormattedStatus("SEVERE", "ads.restapi.error.user_is_disabled", USER_IS_DISABLED);
        } else if(errorCode.equals(URL_RESTRICTED_FOR_DEMO)){
        	return getFormattedStatus("SEVERE", "ads.restapi.error.url_restricted_for_demo", URL_RESTRICTED_FOR_DEMO);
        } else if(errorCode.equals(ORG_NOT_FOUND)){
        	// Code 00000015 reports the organization-not-configured message key.
        	return getFormattedStatus("SEVERE", "ads.error.organization.not.configured", ORG_NOT_FOUND);
		} else if(errorCode.equals(ORG_NOT_INITIALIZED)) {
        	return getFormattedStatus("SEVERE", "ads.error.organization.not.initialized", ORG_NOT_INITIALIZED);
		} else {
            // An unrecognised code gives null, not a default status.
            return null;
        }
    }
}
