/*
 * Turns mail-settings failures into JSON error responses for the exposed REST API. Codes MS001 to
 * MS014 sit beside the parent's common CE codes. getErrorResponse and getFormattedStatus let the
 * parent answer common codes first, and only then build a mail-specific description from the
 * resource bundle. getErrorCode works the other way, matching a localized exception message back
 * to a code, so a caller can chain getErrorCode and then getErrorResponse.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSMailAPIErrorHandler extends ExposedAPIErrorHandlerImpl {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * getErrorCode never yields MS001, MS002, MS013 or MS014, so those codes are reached only when
	 * a caller passes them in directly.
	 */
	public static final String INVALID_FROM_MAIL_ID = "MS001"; //No I18N
	public static final String INVALID_ADMIN_MAIL_ID = "MS002"; //No I18N
	public static final String INVALID_ADDRESS = "MS003"; //No I18N
	public static final String INVALID_SETTINGS = "MS004"; //No I18N
	public static final String SERVER_DOWN = "MS005"; //No I18N
	public static final String INCORRECT_AUTHENTICATION = "MS006"; //No I18N
	public static final String UNRECOGNIZED_SSL = "MS007"; //No I18N
	public static final String INVALID_DOMAIN = "MS008"; //No I18N
	public static final String HAS_ZOHOCORP_DOMAIN = "MS009"; //No I18N
	public static final String INVALID_SERVER_OR_PORT = "MS010"; //No I18N
	public static final String AUTHENTICATION_REQUIRED = "MS011"; //No I18N
	public static final String TLS_ENABLED = "MS012"; //No I18N
	public static final String INVALID_CONNECTION_TYPE = "MS013"; //No I18N
	public static final String INVALID_PORT = "MS014"; //No I18N
	
	/**
	 * Delegates to getFormattedStatus with an empty description, so the message text comes from
	 * the bundle lookups made there.
	 */
	@Override
	public JSONObject getErrorResponse(String code) {
		return getFormattedStatus(code, "");
	}
	
	public JSONObject getFormattedStatus(String code, String description) {
		// The parent answers the common codes CE001 to CE003, and that answer is returned
		// unchanged; any other code gets null there and falls through.
		JSONObject error = super.getErrorResponse(code);
		if(error != null) {
			return error;
		}
		
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle();
			// description is used as a bundle key here; if the bundle or key cannot be had, the
			// raw text goes to the parent as it is.
			description = rb.getString(description);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Unable to get resource bundle. ", ex); //No I18N
			return super.getErrorResponse(code, description);
		}
		
		// The trailing space separates the resolved prefix from the reason that the += cases below
		// append to it.
		description = description + " ";
		
		// MS001, MS002, MS013 and MS014 replace the prefix with their own message, and the other
		// MS codes append to it; a code not listed keeps only the prefix and its space.
		switch(code) {
			case INVALID_FROM_MAIL_ID:
				description = rb.getString("ads.restapi.mailapi.error.invalid_from_mail_id"); //No I18N
				break;
			case INVALID_ADMIN_MAIL_ID:
				description = rb.getString("ads.restapi.mailapi.error.invalid_admin_mail_id"); //No I18N
				break;
			case INVALID_ADDRESS:
				description += rb.getString("ads.restapi.mailapi.error.invalid_address"); //No I18N
				break;
			case INVALID_SETTINGS:
				description += rb.getString("ads.restapi.mailapi.error.invalid_settings"); //No I18N
				break;
			case SERVER_DOWN:
				description += rb.getString("ads.restapi.mailapi.error.server_down"); //No I18N
				break;
			case INCORRECT_AUTHENTICATION:
				description += rb.getString("ads.restapi.mailapi.error.incorrect_authentication"); //No I18N
				break;
			case UNRECOGNIZED_SSL:
				description += rb.getString("ads.restapi.mailapi.error.unrecognized_ssl"); //No I18N
				break;
			case INVALID_DOMAIN:
				description += rb.getString("ads.restapi.mailapi.error.invalid_domain"); //No I18N
				break;
			case HAS_ZOHOCORP_DOMAIN:
				description += rb.getString("ads.restapi.mailapi.error.has_zohocorp_domain"); //No I18N
				break;
			case INVALID_SERVER_OR_PORT:
				description += rb.getString("ads.restapi.mailapi.error.invalid_server_or_port"); //No I18N
				break;
			case AUTHENTICATION_REQUIRED:
				description += rb.getString("ads.restapi.mailapi.error.authentication_required"); //No I18N
				break;
			case TLS_ENABLED:
				description += rb.getString("ads.restapi.mailapi.error.tls_enabled"); //No I18N
				break;
			case INVALID_CONNECTION_TYPE:
				description = rb.getString("ads.restapi.mailapi.error.invalid_connection_type"); //No I18N
				break;
			case INVALID_PORT:
				description = rb.getString("ads.restapi.mailapi.error.invalid_port"); //No I18N
				break;
		}
		
		// Hands the code and the built text to the parent, which puts them under ERROR and
		// ERROR_DESCRIPTION.
		return super.getErrorResponse(code, description);
	}
	
	/**
	 * Compares the message case-insensitively with bundle texts in order, and the first match
	 * wins; anything unmatched maps to SERVER_ERROR (CE002). message must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public static String getErrorCode(String message, ADSResourceBundle rb) {
		String errorCode = null;
		if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail"))) { //No i18N
			errorCode = INVALID_ADDRESS;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect"))) { //No i18N
			errorCode = INVALID_SETTINGS;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure"))) { //No i18N						
			errorCode = SERVER_DOWN;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.auth_mismatch"))) { //No i18N
			errorCode = INCORRECT_AUTHENTICATION;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.unrecog_ssl"))) { //No i18N
			errorCode = UNRECOGNIZED_SSL;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_domain"))) { //No i18N
			errorCode = INVALID_DOMAIN;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.mail_properties.mail_props_excep.contains_zohocorp"))) { //No i18N
			errorCode = HAS_ZOHOCORP_DOMAIN;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep"))) { //No i18N
			errorCode = INVALID_SERVER_OR_PORT;
		} else if(message.equalsIgnoreCase(rb.getString("ads.common.error.invalid_credential"))) { //No i18N
			errorCode = AUTHENTICATION_REQUIRED;
		} else if(message.equalsIgnoreCase(rb.getString("ads.admin.server_settings.not_trusted_smtp_cert"))) { //No i18N
			errorCode = TLS_ENABLED;
		} else {
			errorCode = SERVER_ERROR;
		}
		return errorCode;
	}
}
