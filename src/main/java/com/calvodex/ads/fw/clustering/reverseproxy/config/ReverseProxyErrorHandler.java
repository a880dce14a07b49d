/*
 * Maps reverse proxy error codes RP001 to RP018 to i18n message keys and wraps both into an error
 * JSON with ERROR and ERROR_DESCRIPTION fields. The single-argument getErrorResponse picks the key
 * for a code and delegates to the two-argument form. The configuration API uses it for every
 * failure reply, including LoginException messages that carry these codes.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no instance state; the only shared field is the logger.
 */
public class ReverseProxyErrorHandler {
	private static Logger logger = Logger.getLogger("ADSLogger"); //No I18N
	/**
	 * Codes are the wire values sent back as ERROR; callers elsewhere may match on them, so
	 * existing values should not be reused for new meanings.
	 */
	public static final String INVALID_AUTH_TOKEN 		= "RP001"; 
	public static final String LICENSE_NOT_AVAILABLE	= "RP002";
	public static final String NODE_LIMIT_EXCEEDED 		= "RP003";
	public static final String BUILD_VERSION_MISMATCHED = "RP004"; 
	public static final String ACCESS_URL_MISMATCHED 	= "RP005";
	public static final String NODE_NOT_AVAILABLE 		= "RP006"; 
	public static final String PRE_CHECK_FAILED 		= "RP007";
	public static final String COMMUNICATION_ERROR 		= "RP008";
	public static final String EXCEPTION_OCCURRED 		= "RP009";
	public static final String INVALID_REQUEST 			= "RP010";
	public static final String INVALID_PROXY_ID 		= "RP011";
	public static final String ACCESS_MODE_MISMATCHED 	= "RP012";
	public static final String PRODUCT_ALREADY_CONFIGURED = "RP013";
	public static final String CLUSTER_CONFIGURED 		= "RP014";
	public static final String OLD_HA_ENABLED 			= "RP015";
	public static final String VIRTUAL_IP_RESTRICTED 	= "RP016";
	public static final String SMART_CARD_ENABLED 		= "RP017";
	
	public static final String COMMUNICATION_ERROR_WHILE_CONFIGURE = "RP018";
	
	
	/**
	 * Builds the reply from a code and a message key; a JSON failure is only logged, and the
	 * partly filled object is returned.
	 */
	public JSONObject getErrorResponse(String errorCode,String errorDescription) {
		JSONObject error = new JSONObject();
		try {
			error.put("ERROR", errorCode); //No I18N
			error.put("ERROR_DESCRIPTION", errorDescription); //No I18N
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Unable to format error response for given code. ", e);
		}
		return error;
	}
	
	/**
	 * errorCode must not be null, since a switch on a null String throws NullPointerException.
	 * Codes without a case of their own, such as RP001 appearing only in later cases, are still
	 * mapped, while any unknown text falls to the default.
	 */
	public JSONObject getErrorResponse(String errorCode) {
		String errorDescription = null;
		// The description is an i18n key, not display text; e.g. "RP016" yields ERROR "RP016" with
		// the virtual_ip_restricted key.
		switch (errorCode) {
		case LICENSE_NOT_AVAILABLE:
			errorDescription = "ads.reverseproxy.status.pre_check.license_not_available"; //No I18N
			break;
			
		case NODE_LIMIT_EXCEEDED:
			errorDescription = "ads.reverseproxy.status.pre_check.node_limit_exceeded"; //No I18N
			break;
			
		case BUILD_VERSION_MISMATCHED:
			errorDescription = "ads.reverseproxy.status.pre_check.build_version_mismatched"; //No I18N
			break;
			
		case ACCESS_URL_MISMATCHED:
			errorDescription = "ads.reverseproxy.status.pre_check.access_url_mismatched"; //No I18N
			break;
			
		case NODE_NOT_AVAILABLE:
			errorDescription = "ads.reverseproxy.status.pre_check.node_not_available"; //No I18N
			break;
			
		case PRE_CHECK_FAILED:
			errorDescription = "ads.reverseproxy.status.pre_check.failed"; //No I18N
			break;
			
		case INVALID_AUTH_TOKEN:
			errorDescription = "ads.reverseproxy.status.pre_check.invalid_auth_token"; //No I18N
			break;

		case ACCESS_MODE_MISMATCHED:
			errorDescription = "ads.reverseproxy.status.pre_check.access_mode_mismatched"; //No I18N
			break;
			
		case OLD_HA_ENABLED:
			errorDescription = "ads.reverseproxy.status.pre_check.old_ha_enabled"; //No I18N
			break;
			
		case VIRTUAL_IP_RESTRICTED:
			errorDescription = "ads.reverseproxy.status.pre_check.virtual_ip_restricted"; //No I18N
			break;
			
		case PRODUCT_ALREADY_CONFIGURED:
			errorDescription = "ads.reverseproxy.status.pre_check.product_already_configured"; //No I18N
			break;
			
		case CLUSTER_CONFIGURED:
			errorDescription = "ads.reverseproxy.status.text.remove_failed.cluster_configured"; //No I18N
			break;
			 
		case COMMUNICATION_ERROR:
			errorDescription = "ads.reverseproxy.status.text.communication_error"; //No I18N
			break;
			
		case COMMUNICATION_ERROR_WHILE_CONFIGURE:
			errorDescription = "ads.reverseproxy.status.text.communication_error_while_configure"; //No I18N
			break;
			
		case INVALID_REQUEST:
			errorDescription = "ads.reverseproxy.status.text.invalid_request"; //No I18N
			break;
			
		case INVALID_PROXY_ID:
			errorDescription = "ads.reverseproxy.status.text.invalid_proxy_id"; //No I18N
			break;
			
		case EXCEPTION_OCCURRED:
			errorDescription = "ads.reverseproxy.status.text.error_occurred"; //No I18N
			break;
			
		case SMART_CARD_ENABLED:
			errorDescription = "ads.reverseproxy.status.text.smart_card_enabled"; //No I18N
			break;
		// Unknown codes keep their own value in ERROR but share the generic error_occurred key
		// with EXCEPTION_OCCURRED.
		default:
			errorDescription = "ads.reverseproxy.status.text.error_occurred"; //No I18N
			break;
		}
		
		return getErrorResponse(errorCode, errorDescription);
	}
}
