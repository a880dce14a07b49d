package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExposedAPIErrorHandlerImpl implements ExposedAPIErrorHandler {
	
	/**
	 * Error code for invalid/null fields
	 * */
	public static final String INVALID_PARAMETERS = "CE001"; //No I18N
	
	/**
	 * Error code for server error
	 * */
	public static final String SERVER_ERROR = "CE002"; //No I18N
	
	/**
	 * Error code for invalid loginname and password
	 * */
	public static final String INVALID_AUTHENTICATION = "CE003"; //No I18N
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Returns null for any code outside the three common ones, which lets subclasses tell whether
	 * to handle the code themselves.
	 */
	public JSONObject getErrorResponse(String code) {
		String description = null;
		switch(code) {
			case INVALID_PARAMETERS:
				description = "ads.restapi.common.error.invalid_parameters"; //No I18N
				break;
			case SERVER_ERROR:
				description = "ads.restapi.common.error.server_error"; //No I18N
				break;
			case INVALID_AUTHENTICATION:
				description = "ads.restapi.common.error.invalid_authentication"; //No I18N
				break;
			default:
				return null;
		}
		return getErrorResponse(code, description);
	}
	
	/**
	 * The description is treated as a resource key. If localization fails, the JSON keeps ERROR
	 * but has no ERROR_DESCRIPTION; the object is never null.
	 */
	public JSONObject getErrorResponse(String code, String description) {
		JSONObject error = new JSONObject();
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle();			
			error.put("ERROR", code); //No i18N
			error.put("ERROR_DESCRIPTION", rb.getString(description)); //No i18N
		} catch (Exception ex) {
			logger.log(Level.INFO, "Unable to format error response for given code. ", ex); //No i18N
		}
		return error;
	}
}
