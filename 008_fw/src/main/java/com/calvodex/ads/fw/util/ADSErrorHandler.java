/*
 * Turns error code strings into JSON in two ways. getFormattedError reads the code as a number,
 * looks it up in the ADSErrorCodes table and returns that row's code, key, severity, display text
 * and text key as a JSON string. getErrorObject instead matches the code string against the
 * constants declared here and wraps a fixed severity key and message key through
 * getFormattedStatus. The two paths share only the code constants: the table path depends on the
 * stored rows, and the in-code path on exact string equality. The constants are zero-padded
 * strings, five digits for generic codes and eight for integration, login and password codes.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ADSErrorHandler 
{
	public static String errorMessage = null;
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Table read by getFormattedError; its ERROR_CODE column is matched against the code parsed to
	 * a long, so the padding of the string plays no part in the lookup.
	 */
	private static final String ERROR_CODE_TABLE = "ADSErrorCodes";
	/**************************************************************************************************************************************************************************
	 * Generic error codes - 5 Digits
	 *************************************************************************************************************************************************************************/
	public static final String POWERSHELL_ERROR ="00001";
	public static final String INVALID_CREDENTIAL ="00002";
	public static final String ENABLE_API ="00003";
	public static final String NETWORK_ERROR ="00004";
	public static final String PROXY_ERROR ="00005";
	public static final String INVALID_DOMAIN ="00006";
	public static final String INVALID_USER_OR_PASS ="00007";
	public static final String ACCESS_DENIED ="00008";
	public static final String INTERNAL_SERVER_ERROR ="00009";
	public static final String CERTIFICATE_NOT_FOUND ="00010";
	public static final String INSTALLED_CERTIFICATE_NEEDED_RESTART ="00011";
	public static final String SERVER_UNREACHABLE ="00012";
	public static final String UNKNOWN_USER ="00013";
	public static final String UNKNOWN_EMAIL ="00014";
	public static final String INVALID_PASSWORD ="00015";
	public static final String DISABLED_USER ="00016";
	public static final String PORT_OUT_OF_RANGE ="00017";
	public static final String INVALID_PORT="00018";
	public static final String INVALID_SCHEMA="00019";
	public static final String DOMAIN_NOT_VERIFIED="00020";
	public static final String INVALID_API="00021";
	public static final String INVALID_API_KEY="00022";
	public static final String IP_RESTRICTION="00023";
	public static final String INVALID_HEADER="00024";
	public static final String OPERATION_NOT_ALLOWED="00025";
	public static final String INVALID_CLASS_PATH="00026";
	public static final String INVALID_TOKEN="00027";
	public static final String PWD_CHANGE_SUCCESS="00028";
	public static final String INVALID_SECURITY_TOKEN="00029";
	public static final String ENABLE_GOOGLE_API ="00030";
	public static final String INVALID_CLIENT_ID_SECRET ="00031";
	public static final String O365_POWERSHELL_ERROR = "00032";
	public static final String INVALID_HOST_PORT="00033";
	public static final String INVALID_SID="00034";
	public static final String INVALID_SERVICE_NAME="00035";

	/**************************************************************************************************************************************************************************
	 * Integration errors code - 8 Digits
	 *************************************************************************************************************************************************************************/
	public static final String NO_PRODUCT_CONFIGURED = "00000001";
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
	public static final String INVALID_CERTIFICATE = "00000013";

	/**
	 * These step by hundreds from 00000000 to 00000600 and, with SSL_HANDSHAKE_EXCEPTION, give the
	 * outcome of a connection check in getErrorObject; SERVER_RUNNING is the only code there that
	 * gets the success severity key.
	 */
	public static final String SERVER_RUNNING = "00000000";
	public static final String CONNECT_EXCEPTION = "00000100";
	public static final String UNKNOWN_HOST_EXCEPTION = "00000200";
	public static final String FILE_NOT_FOUND_EXCEPTION = "00000300";
	public static final String MALFORMED_URL_EXCEPTION = "00000400";
	public static final String SOCKET_EXCEPTION = "00000500";
	public static final String NOT_INTEGRATED = "00000600";

	/**************************************************************************************************************************************************************************
	 * Login errors code - 8 Digits
	 *************************************************************************************************************************************************************************/

	public static final String INVALID_USER_ACCOUNT = "00001000";
	/**
	 * The login codes step by thousands and the password codes below by ten thousands, so within
	 * the eight-digit space the position of the non-zero digit tells the groups apart.
	 */
	public static final String ACCOUNT_LOCKED_BAD_LOGIN = "00002000";
	public static final String INVALID_ACCOUNT_CREDENTIALS = "00003000";
	public static final String USER_NOT_SUPER_ADMIN = "00004000";
	public static final String SERVER_NOT_OPERATIONAL = "00005000";
	public static final String USER_ACC_DISABLED = "00006000";
	public static final String USER_ACC_DEACTIVATED = "00007000";
	public static final String USER_ACC_LOCKED = "00008000";
	
	/**************************************************************************************************************************************************************************
	 * Password change errors code - 8 Digits
	 *************************************************************************************************************************************************************************/
	
	public static final String PASSWORD_STRENGTH_FAILS = "00010000";
	public static final String PASSWORD_SAME = "00020000";
	public static final String PASSWORD_CHANGE_RESTRICTED = "00030000";
	public static final String PASSWORD_ENTERED_INCORRECT = "00040000";


	/**
	 * A DataAccessException or JSONException is logged and printed, and whatever was put before it
	 * is returned, so a failed lookup yields the text of an empty or partly filled object rather
	 * than an exception. A null or non-numeric code makes Long.parseLong throw
	 * NumberFormatException, which this method does not catch.
	 */
	public static String getFormattedError(String errorCode)
	{
		JSONObject formattedError = new JSONObject();
		try 
		{
			// Parsing drops the leading zeros, so "00002" selects ERROR_CODE 2 and "00002000"
			// selects 2000; it also means "00001" and "00000001" select the same row, since both
			// become 1.
			Criteria c = new Criteria(Column.getColumn(ERROR_CODE_TABLE, "ERROR_CODE"), Long.parseLong(errorCode), 0, false);
			DataObject dataobject = CommonUtil.getCachedPersistence().get(ERROR_CODE_TABLE, c);
			// Only the first matching row is read; any further rows with the same code are
			// ignored.
			Row r = dataobject.getFirstRow(ERROR_CODE_TABLE);
			formattedError.put("ERROR_CODE",r.get("ERROR_CODE"));
			formattedError.put("ERROR_KEY", r.get("ERROR_KEY"));
			formattedError.put("SEVERITY", r.get("SEVERITY"));
			formattedError.put("DISPLAY_TEXT", r.get("DISPLAY_TEXT"));
			formattedError.put("TEXT_KEY",r.get("TEXT_KEY"));  
		} 
		catch (DataAccessException e) 
		{
			out.log(Level.INFO,"Invalid Error Code");
			e.printStackTrace();
		}
		catch (JSONException e) 
		{
			out.log(Level.INFO,"Invalid Error Code");
			e.printStackTrace();
		}
		// Reached on success and after either caught exception; the object is never null, so
		// callers always receive a JSON string.
		return formattedError.toString();            
	}

	/**
	 * Builds the object that getErrorObject returns, with the severity key, message key and code
	 * under SEVERITY, STATUS_MESSAGE and ERROR_CODE. A failure while putting is printed and the
	 * object is returned with the keys added so far. org.json's put removes a key when given null,
	 * so a null argument leaves that key out instead of storing null.
	 */
	protected static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode) {
		JSONObject status = new JSONObject();
		try 
		{
			status.put("SEVERITY", severity);
			status.put("STATUS_MESSAGE", statusMsg);
			status.put("ERROR_CODE", errorCode);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Builds the status object (severity and message keys) for the given error code.
	 * 
	 * @param errorCode - Based on this value the associated severity and message keys are chosen
	 * @return the status object, or null for an unknown error code
	 */

	public static JSONObject getErrorObject(String errorCode)
	{
		// Every branch compares the whole string with equals, so the code must carry its zero
		// padding: "00000000" matches SERVER_RUNNING, but "0" matches nothing and falls through to
		// null, unlike getFormattedError, which compares numerically. A null errorCode throws
		// NullPointerException here. The branches test distinct constants, so their order does not
		// change the result.
		if(errorCode.equals(SERVER_RUNNING))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.success",
					"ads.admin.integration_settings.message.server_up_running", errorCode);
		}
		else if(errorCode.equals(NOT_INTEGRATED))
		{
			// Every branch from here on passes a severe severity key, from either the
			// integration_settings or the change_password group; the message key is what tells the
			// cases apart.
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.product_not_integrated", errorCode);
		}
		else if(errorCode.equals(CONNECT_EXCEPTION))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.connect_refused", errorCode);
		}
		else if(errorCode.equals(UNKNOWN_HOST_EXCEPTION))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.unknown_host", errorCode);

		}
		else if(errorCode.equals(FILE_NOT_FOUND_EXCEPTION))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.context", errorCode);

		}
		else if(errorCode.equals(MALFORMED_URL_EXCEPTION))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.url_error", errorCode);

		}
		else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION))
		{
			// SSL_HANDSHAKE_EXCEPTION (00000012) is grouped with the connection-check codes and
			// reports the unsupported protocol message.
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.unsupported_protocol", errorCode);

		}
		else if(errorCode.equals(SOCKET_EXCEPTION))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.socket_exception", errorCode);
		}
		else if(errorCode.equals(NO_PRODUCT_CONFIGURED))
		{
			// The integration codes 00000001 to 00000011 map to message keys under
			// ads.restapi.error.
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.no_product_configured", errorCode);
		}
		else if(errorCode.equals(SERVICE_UNAVILABLE))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.service_unavailable", errorCode);
		}
		else if(errorCode.equals(HSKEY_AUTH_FAILED))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.hskey_auth_failed", errorCode);
		}
		else if(errorCode.equals(NO_USER_FOUND))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.no_user_found", errorCode);
		}
		else if(errorCode.equals(NO_DOMAIN_ACCESS))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.no_domain_access", errorCode);
		}
		else if(errorCode.equals(API_NOT_FOUND))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.api_not_found", errorCode);
		}
		else if(errorCode.equals(INVALID_PARAMS))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.invalid_params", errorCode);
		}
		else if(errorCode.equals(USER_NOT_AUTH))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.user_not_authorized", errorCode);
		}
		else if(errorCode.equals(API_NOT_AUTH))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.api_not_authorized", errorCode);
		}
		else if(errorCode.equals(DOMAIN_NOT_FOUND))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.domain_not_found", errorCode);
		}
		else if(errorCode.equals(CONNECTION_TIMED_OUT))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.restapi.error.connection_timed_out", errorCode);
		}
		else if(errorCode.equals(INVALID_USER_ACCOUNT))
		{
			// The first four login codes use message keys from the ads.login and
			// ads.authentication groups with the integration_settings severity key.
			return getFormattedStatus("ads.admin.integration_settings.severity.severe", 
					"ads.login.authentication_error_no_such_account_configured_for_the_user",errorCode);
		}
		else if(errorCode.equals(ACCOUNT_LOCKED_BAD_LOGIN))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe", 
					"ads.login.common.error.acc_has_locked",errorCode);
		}
		else if(errorCode.equals(INVALID_ACCOUNT_CREDENTIALS))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe", 
					"ads.login.common.error.invalid_login",errorCode);
		}
		else if(errorCode.equals(USER_NOT_SUPER_ADMIN))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.authentication.error.user_not_super_admin",errorCode);
		}
		else if(errorCode.equals(PASSWORD_STRENGTH_FAILS))
		{
			// The four password codes and INVALID_CERTIFICATE below share the change_password
			// severity key; the login codes 00005000 to 00008000 further down go back to the
			// integration_settings one.
			return getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe", 
					"ads.admin.personalize.message.password_strength.fail", errorCode);
		}
		else if(errorCode.equals(PASSWORD_SAME))
		{
			return getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe", 
					"ads.admin.personalize.message.fail.old_pwd.new_pwd.not_same", errorCode);
		}
		else if(errorCode.equals(PASSWORD_CHANGE_RESTRICTED))
		{
			return getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe", 
					"ads.admin.personalize.message.change_password.restricted", errorCode);
		}
		else if(errorCode.equals(PASSWORD_ENTERED_INCORRECT))
		{
			return getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe",
					"ads.admin.forcepasswordreset.confirm_password.password_error", errorCode);
		}
		else if(errorCode.equals(INVALID_CERTIFICATE))
		{
			return getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe",
					"ads.saml.config.error.certificate_invalid", errorCode);
		}
		else if(errorCode.equals(SERVER_NOT_OPERATIONAL))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe", 
					"ads.error.native.servers_not_operational",errorCode);
		}
		else if(errorCode.equals(USER_ACC_DISABLED))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.acc_disabled",errorCode);
		}
		else if(errorCode.equals(USER_ACC_DEACTIVATED))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.acc_deactivated",errorCode);
		}
		else if(errorCode.equals(USER_ACC_LOCKED))
		{
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.acc_locked",errorCode);
		}
		else if(errorCode.equals(INVALID_USER_OR_PASS))
		{
			// INVALID_USER_OR_PASS ("00007") is the only five-digit generic code with a branch;
			// every other generic code, such as POWERSHELL_ERROR "00001", returns null.
			return getFormattedStatus("ads.admin.integration_settings.severity.severe",
					"ads.admin.integration_settings.message.authentication_required",errorCode);
		}
		// Null means the code has no branch here; callers get no status object and have to check
		// for null before using the result.
		return null;
	}
}
