/*
 * Turns string error codes into JSON descriptions in two independent ways. getFormattedError
 * parses the code as a number and queries the ADSErrorCodes table through CommonUtil's persistence
 * layer. It copies five columns of the first matching row into a JSONObject and returns that
 * object serialised to a string. getErrorObject matches the code against the constants below in a
 * fixed order of exact string comparisons, then builds a status object of resource keys through
 * getFormattedStatus. Neither method calls the other, and the only static state they touch is the
 * logger.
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

/**
 * Error codes are zero-padded strings; their length separates families, such as five digits for
 * service errors and eight for integration, login and password errors.
 */
public class ADSErrorHandler {

	/**
	 * Shared mutable static state, visible to every thread.
	 */
	public static String errorMessage;
	/**
	 * Loggers from java.util.logging are registered by name, so any class asking for "ADSLogger"
	 * gets this same instance. Here it is written only from the catch blocks of getFormattedError.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * The same name is used for the criteria column, the persistence read and getFirstRow, so all
	 * three stay consistent only while they share this constant.
	 */
	private static final String ERROR_CODE_TABLE ="ADSErrorCodes" ;

	/**
	 * These run consecutively from 00001 to 00033. Because getFormattedError compares numerically,
	 * each of them collides with an eight-digit code of the same value: "00001" and
	 * NO_PRODUCT_CONFIGURED "00000001" both parse to 1 and read the same table row.
	 */
	public static final String POWERSHELL_ERROR = "00001" ;
	public static final String INVALID_CREDENTIAL = "00002" ;
	public static final String ENABLE_API = "00003" ;
	public static final String NETWORK_ERROR = "00004" ;
	public static final String PROXY_ERROR = "00005" ;
	public static final String INVALID_DOMAIN = "00006" ;
	public static final String INVALID_USER_OR_PASS = "00007" ;
	public static final String ACCESS_DENIED = "00008" ;
	public static final String INTERNAL_SERVER_ERROR = "00009" ;
	public static final String CERTIFICATE_NOT_FOUND = "00010" ;
	public static final String INSTALLED_CERTIFICATE_NEEDED_RESTART = "00011" ;
	public static final String SERVER_UNREACHABLE = "00012" ;
	public static final String UNKNOWN_USER = "00013" ;
	public static final String UNKNOWN_EMAIL = "00014" ;
	public static final String INVALID_PASSWORD = "00015" ;
	public static final String DISABLED_USER = "00016" ;
	public static final String PORT_OUT_OF_RANGE = "00017" ;
	public static final String INVALID_PORT = "00018" ;
	public static final String INVALID_SCHEMA = "00019" ;
	public static final String DOMAIN_NOT_VERIFIED = "00020" ;
	public static final String INVALID_API = "00021" ;
	public static final String INVALID_API_KEY = "00022" ;
	public static final String IP_RESTRICTION = "00023" ;
	public static final String INVALID_HEADER = "00024" ;
	public static final String OPERATION_NOT_ALLOWED = "00025" ;
	public static final String INVALID_CLASS_PATH = "00026" ;
	public static final String INVALID_TOKEN = "00027" ;
	public static final String PWD_CHANGE_SUCCESS = "00028" ;
	public static final String INVALID_SECURITY_TOKEN = "00029" ;
	public static final String ENABLE_GOOGLE_API = "00030" ;
	public static final String INVALID_CLIENT_ID_SECRET = "00031" ;
	public static final String O365_POWERSHELL_ERROR = "00032";
	public static final String INVALID_HOST_PORT = "00033" ;

	/**
	 * The REST family counts up in the last two digits, from 01 to 12.
	 */
	public static final String NO_PRODUCT_CONFIGURED = "00000001" ;
	public static final String SERVICE_UNAVILABLE = "00000002" ;
	public static final String HSKEY_AUTH_FAILED = "00000003" ;
	public static final String NO_USER_FOUND = "00000004" ;
	public static final String NO_DOMAIN_ACCESS = "00000005" ;
	public static final String API_NOT_FOUND = "00000006" ;
	public static final String INVALID_PARAMS = "00000007" ;
	public static final String USER_NOT_AUTH = "00000008" ;
	public static final String API_NOT_AUTH = "00000009" ;
	public static final String DOMAIN_NOT_FOUND = "00000010" ;
	public static final String CONNECTION_TIMED_OUT = "00000011" ;
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000012" ;

	/**
	 * Here the third and fourth digits from the end count up in steps of 100, from 100 to 600. The
	 * all-zero code stands for the success case.
	 */
	public static final String SERVER_RUNNING = "00000000";
	public static final String CONNECT_EXCEPTION = "00000100";
	public static final String UNKNOWN_HOST_EXCEPTION = "00000200";
	public static final String FILE_NOT_FOUND_EXCEPTION ="00000300";
	public static final String MALFORMED_URL_EXCEPTION  ="00000400";
	public static final String SOCKET_EXCEPTION = "00000500";
	public static final String NOT_INTEGRATED = "00000600" ;

	/**
	 * The login family counts up in steps of 1000, from 1000 to 4000. These do not overlap the
	 * hundreds or units families above.
	 */
	public static final String INVALID_USER_ACCOUNT = "00001000" ;
	public static final String ACCOUNT_LOCKED_BAD_LOGIN = "00002000" ;
	public static final String INVALID_ACCOUNT_CREDENTIALS = "00003000" ;
	public static final String USER_NOT_SUPER_ADMIN = "00004000";

	/**
	 * The password family counts up in steps of 10000, from 10000 to 30000.
	 */
	public static final String PASSWORD_STRENGTH_FAILS="00010000";
	public static final String PASSWORD_SAME="00020000";
	public static final String PASSWORD_CHANGE_RESTRICTED="00030000";

	/**
	 * Looks the code up in the ADSErrorCodes table and returns it as a JSON string. On a lookup
	 * failure the result is "{}".
	 */
	public static String getFormattedError(String errorCode){
		// The object is created outside the try so that both catch paths can still return it. If a
		// JSONException is thrown partway through the puts, the keys already added stay in the
		// result.
		JSONObject formattedError = new JSONObject();
		try{
			// The string is parsed as a long, so "00001" and "1" find the same row. A non-numeric
			// code throws NumberFormatException, which is not caught here.
			Criteria c = new Criteria(Column.getColumn(ERROR_CODE_TABLE, "ERROR_CODE"),Long.parseLong(errorCode) ,0,false);
			// The DataObject holds the table rows that match the criteria, and the code reads only
			// the first of them.
			DataObject dataobject = CommonUtil.getPersistence().get(ERROR_CODE_TABLE, c);
			// If no row matches, getFirstRow may give null and the following get calls would throw
			// an uncaught NullPointerException.
			Row r=dataobject.getFirstRow(ERROR_CODE_TABLE);
			// The JSON keys are the table's own column names, so a consumer reads ERROR_CODE,
			// ERROR_KEY, SEVERITY, DISPLAY_TEXT and TEXT_KEY exactly as they are stored.
			formattedError.put("ERROR_CODE", r.get("ERROR_CODE"));
			formattedError.put("ERROR_KEY", r.get("ERROR_KEY"));
			formattedError.put("SEVERITY", r.get("SEVERITY"));
			formattedError.put("DISPLAY_TEXT", r.get("DISPLAY_TEXT"));
			formattedError.put("TEXT_KEY", r.get("TEXT_KEY"));
		}
		catch (DataAccessException e) {
			// Both catch blocks log the same INFO message and print the stack trace, then fall
			// through to return whatever was built before the failure.
			out.log(Level.INFO, "Invalid Error Code");
			e.printStackTrace();
		} catch (JSONException e) {
			out.log(Level.INFO, "Invalid Error Code");
			e.printStackTrace();
		}

		// The result is returned as serialised text, unlike getErrorObject, which returns the
		// JSONObject itself.
		return formattedError.toString();
	}

	/**
	 * Severity and message are resource keys, not display text; callers are expected to localise
	 * them.
	 */
	protected static JSONObject getFormattedStatus(String severity, String statusMsg,String errorCode) {
		// SEVERITY and ERROR_CODE use the same key names as getFormattedError. The message goes
		// under STATUS_MESSAGE rather than DISPLAY_TEXT.
		JSONObject status = new JSONObject();
		try {
			status.put("SEVERITY", severity);
			status.put("STATUS_MESSAGE",statusMsg );
			status.put("ERROR_CODE", errorCode);
		}catch(Exception e){
			e.printStackTrace();
		}
		return status;
	}


	/**
	 * Maps integration, REST, login and password codes to a status object with resource keys.
	 * Codes without a case here, including all five-digit ones except INVALID_USER_OR_PASS, return
	 * null. A null errorCode throws NullPointerException. Comparison is exact string equality, so
	 * "100" does not match "00000100".
	 */
	public static JSONObject getErrorObject(String errorCode){
		// All mapped constants are distinct, so the order of the checks never changes the result.
		// An unmatched code is compared against each of the 27 cases before null is returned.
		if(errorCode.equals(ADSErrorHandler.SERVER_RUNNING)){
			// SERVER_RUNNING is the only success mapping; every other case is reported as severe.
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.success", "ads.admin.integration_settings.message.server_up_running", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.NOT_INTEGRATED)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.product_not_integrated", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.CONNECT_EXCEPTION)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.connect_refused", errorCode);	
		}
		if(errorCode.equals(ADSErrorHandler.UNKNOWN_HOST_EXCEPTION)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unknown_host", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.FILE_NOT_FOUND_EXCEPTION)){
			// The file-not-found case reports the message key ending in "context".
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.context", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.MALFORMED_URL_EXCEPTION)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.url_error", errorCode);
		}
		// This code has REST-family numbering (12), but it is reported with an
		// integration-settings message key like the connection cases around it.
		if(errorCode.equals(ADSErrorHandler.SSL_HANDSHAKE_EXCEPTION)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unsupported_protocol", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.SOCKET_EXCEPTION)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.socket_exception", errorCode);
		}
		// From here on, the REST-family codes take their message keys from the ads.restapi.error
		// namespace. Their severity key stays the integration one.
		if(errorCode.equals(ADSErrorHandler.NO_PRODUCT_CONFIGURED)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.no_product_configured", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.SERVICE_UNAVILABLE)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.service_unavailable", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.HSKEY_AUTH_FAILED)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.hskey_auth_failed", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.NO_USER_FOUND)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.no_user_found", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.NO_DOMAIN_ACCESS)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.no_domain_access", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.API_NOT_FOUND)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.api_not_found", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.INVALID_PARAMS)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.invalid_params", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.USER_NOT_AUTH)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.user_not_authorized", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.API_NOT_AUTH)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.api_not_authorized", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.DOMAIN_NOT_FOUND)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.domain_not_found", errorCode);
		}
		// A timeout uses a restapi message key, whereas a refused connection, CONNECT_EXCEPTION,
		// uses an integration-settings key.
		if(errorCode.equals(ADSErrorHandler.CONNECTION_TIMED_OUT)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.connection_timed_out", errorCode);
		}
		// The login-family codes map to ads.login or ads.authentication message keys but keep the
		// integration severity key.
		if(errorCode.equals(ADSErrorHandler.INVALID_USER_ACCOUNT)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.login.authentication_error_no_such_account_configured_for_the_user", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.ACCOUNT_LOCKED_BAD_LOGIN)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.login.common.error.acc_has_locked", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.INVALID_ACCOUNT_CREDENTIALS)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.login.common.error.invalid_login", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.USER_NOT_SUPER_ADMIN)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.authentication.error.user_not_super_admin", errorCode);
		}
		// Exact equality tells the code lengths apart: "00007" reaches this case, while "00000007"
		// matches INVALID_PARAMS earlier. getFormattedError would parse both of them to 7.
		if(errorCode.equals(ADSErrorHandler.INVALID_USER_OR_PASS)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.authentication_required", errorCode);
		}
		// Password codes use a separate change-password severity key rather than the integration
		// one.
		if(errorCode.equals(ADSErrorHandler.PASSWORD_STRENGTH_FAILS)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe", "ads.admin.personalize.message.password_strength.fail", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.PASSWORD_SAME)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe", "ads.admin.personalize.message.fail.old_pwd.new_pwd.not_same", errorCode);
		}
		if(errorCode.equals(ADSErrorHandler.PASSWORD_CHANGE_RESTRICTED)){
			return ADSErrorHandler.getFormattedStatus("ads.admin.personalize.message.change_password.severity.severe", "ads.admin.personalize.message.change_password.restricted", errorCode);
		}
		// Callers need to check for null before reading the result, because this is the outcome
		// for every code not listed above.
		return null;

	}


}
