/*
 * Defines the reverse proxy error codes RP001 to RP019 and turns a code into a JSON error object.
 * That object carries the code under ERROR and an i18n description key under ERROR_DESCRIPTION.
 * The one-argument getErrorResponse picks the key and passes it to the two-argument form, which
 * builds the JSON.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReverseProxyErrorHandler
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * BASIC ERROR CODES
	 */
	public static final String INVALID_AUTH_TOKEN = "RP001";
	/**
	 * Each of the 19 codes has its own case in getErrorResponse(String). Codes arriving from a
	 * LoginException message are matched against these values.
	 */
	public static final String LICENSE_NOT_AVAILABLE = "RP002";
	public static final String NODE_LIMIT_EXCEEDED = "RP003";
	public static final String BUILD_VERSION_MISMATCHED = "RP004";
	public static final String ACCESS_URL_MISMATCHED = "RP005";
	public static final String NODE_NOT_AVAILABLE = "RP006";
	public static final String PRE_CHECK_FAILED = "RP007";
	public static final String COMMUNICATION_ERROR = "RP008";
	public static final String EXCEPTION_OCCURRED = "RP009";
	public static final String INVALID_REQUEST = "RP010";
	public static final String INVALID_PROXY_ID = "RP011";
	public static final String ACCESS_MODE_MISMATCHED = "RP012";
	public static final String PRODUCT_ALREADY_CONFIGURED = "RP013";

	// Cluster
	public static final String CLUSTER_CONFIGURED = "RP014";
	public static final String OLD_HA_ENABLED = "RP015";
	public static final String VIRTUAL_IP_RESTRICTED = "RP016";
	public static final String SMART_CARD_ENABLED = "RP017";
	public static final String COMMUNICATION_ERROR_WHILE_CONFIGURE = "RP018";

	// Standalone
	public static final String UNABLE_TO_APPLY_DISPATCH_STRATEGY = "RP019";

	/**
	 * If put throws, the failure is logged and the object is returned with whatever fields it
	 * already holds.
	 */
	public JSONObject getErrorResponse( String errorCode, String errorDescription )
	{
		JSONObject error = new JSONObject();
		try
		{
			error.put("ERROR", errorCode);
			error.put("ERROR_DESCRIPTION", errorDescription);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Unable to format error response for given code. ", e);
		}
		return error;
	}

	/**
	 * Switching on a null code throws a NullPointerException. For example, "RP016" maps to the
	 * virtual_ip_restricted key, and "RP999" falls to the default.
	 */
	public JSONObject getErrorResponse( String errorCode )
	{
		String description = null;
		switch( errorCode )
		{
			// Pre-Checks
			case ReverseProxyErrorHandler.LICENSE_NOT_AVAILABLE:
				description = "ads.reverseproxy.status.pre_check.license_not_available";
				break;
	
			case ReverseProxyErrorHandler.NODE_LIMIT_EXCEEDED:
				description = "ads.reverseproxy.status.pre_check.node_limit_exceeded";
				break;
	
			case ReverseProxyErrorHandler.BUILD_VERSION_MISMATCHED:
				description = "ads.reverseproxy.status.pre_check.build_version_mismatched";
				break;
	
			case ReverseProxyErrorHandler.ACCESS_URL_MISMATCHED:
				description = "ads.reverseproxy.status.pre_check.access_url_mismatched";
				break;
	
			case ReverseProxyErrorHandler.NODE_NOT_AVAILABLE:
				description = "ads.reverseproxy.status.pre_check.node_not_available";
				break;
	
			case ReverseProxyErrorHandler.PRE_CHECK_FAILED:
				description = "ads.reverseproxy.status.pre_check.failed";
				break;
	
			case ReverseProxyErrorHandler.INVALID_AUTH_TOKEN:
				description = "ads.reverseproxy.status.pre_check.invalid_auth_token";
				break;
	
			case ReverseProxyErrorHandler.ACCESS_MODE_MISMATCHED:
				description = "ads.reverseproxy.status.pre_check.access_mode_mismatched";
				break;
	
			case ReverseProxyErrorHandler.OLD_HA_ENABLED:
				description = "ads.reverseproxy.status.pre_check.old_ha_enabled";
				break;
	
			case ReverseProxyErrorHandler.VIRTUAL_IP_RESTRICTED:
				description = "ads.reverseproxy.status.pre_check.virtual_ip_restricted";
				break;
	
			case ReverseProxyErrorHandler.PRODUCT_ALREADY_CONFIGURED:
				description = "ads.reverseproxy.status.pre_check.product_already_configured";
				break;
	
			case ReverseProxyErrorHandler.CLUSTER_CONFIGURED:
				description = "ads.reverseproxy.status.text.remove_failed.cluster_configured";
				break;
	
			case ReverseProxyErrorHandler.COMMUNICATION_ERROR:
				description = "ads.reverseproxy.status.text.communication_error";
				break;

			case ReverseProxyErrorHandler.COMMUNICATION_ERROR_WHILE_CONFIGURE:
				description = "ads.reverseproxy.status.text.communication_error_while_configure";
				break;
	
			case ReverseProxyErrorHandler.INVALID_REQUEST:
				description = "ads.reverseproxy.status.text.invalid_request";
				break;
	
			case ReverseProxyErrorHandler.INVALID_PROXY_ID:
				description = "ads.reverseproxy.status.text.invalid_proxy_id";
				break;
	
			case ReverseProxyErrorHandler.EXCEPTION_OCCURRED:
				description = "ads.reverseproxy.status.text.error_occurred";
				break;
	
			case ReverseProxyErrorHandler.SMART_CARD_ENABLED:
				description = "ads.reverseproxy.status.text.smart_card_enabled";
				break;

			case ReverseProxyErrorHandler.UNABLE_TO_APPLY_DISPATCH_STRATEGY:
				description = "ads.reverseproxy.status.text.unable_to_apply_dispatch_strategy";
				break;
	
			// Unknown codes share the description key of EXCEPTION_OCCURRED but keep their own
			// code in ERROR.
			default:
				description = "ads.reverseproxy.status.text.error_occurred";
				break;
		}

		return getErrorResponse(errorCode, description);
	}
}
