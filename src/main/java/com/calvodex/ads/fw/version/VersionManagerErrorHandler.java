/*
 * Maps the four version error codes to JSON status objects, which VersionManager places in
 * exception messages. getErrorObject picks the keys for a code, and getFormattedStatus assembles
 * them into the object.
 */
package com.calvodex.ads.fw.version;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VersionManagerErrorHandler {

	private static Logger out = Logger.getLogger("ADSLogger");

	public static final String LOWER_VERSION = "00000100";

	public static final String HIGHER_VERSION = "00000200";

	public static final String UNSUPPORTED_VERSION = "00000300";

	public static final String WRONG_COMPONENT =  "00000400";

	/**
	 * Returns an object with SEVERITY, STATUS_MESSAGE and ERROR_CODE; if a put fails, the failure
	 * is logged and the fields added so far are returned.
	 */
	public static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode)
	{
		JSONObject props = new JSONObject();
		try
		{
			props.put("SEVERITY", severity);
			props.put("STATUS_MESSAGE", statusMsg);
			props.put("ERROR_CODE", errorCode);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return props;
	}

	/**
	 * Each known code gets the same severe severity key and its own message key, with the code
	 * echoed in ERROR_CODE. An unknown code yields null. A null code throws inside the try, is
	 * logged, and also yields null.
	 */
	public static JSONObject getErrorObject(String errorCode)
	{
		try
		{
			if(errorCode.equals(LOWER_VERSION)){ //Lower version of Product
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.lower_version", LOWER_VERSION);
			}else if(errorCode.equals(HIGHER_VERSION)){ //Higher version of Product
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.higher_version", HIGHER_VERSION);
			}else if(errorCode.equals(UNSUPPORTED_VERSION)){ //Unsupported Product 
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unsupported_version", UNSUPPORTED_VERSION);
			}else if(errorCode.equals(WRONG_COMPONENT)){ //Wrong Connection
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.wrong_component", WRONG_COMPONENT);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return null;
	}
}
