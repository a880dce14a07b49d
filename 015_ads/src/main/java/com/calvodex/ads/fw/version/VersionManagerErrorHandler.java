/*
 * Turns a version-check error code into a JSON status holding a severity key, a message key and
 * the code itself. getErrorObject picks the keys for each of the three known codes and hands them
 * to getFormattedStatus, which builds the object.
 */
package com.calvodex.ads.fw.version;

import org.json.JSONObject;

public class VersionManagerErrorHandler {
	
	/**
	 * Codes are matched by string equality and copied into the ERROR_CODE field.
	 */
	public static final String LOWER_VERSION = "00000100";
	
	public static final String HIGHER_VERSION = "00000200";
	
	public static final String UNSUPPORTED_VERSION = "00000300";
	
	public static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode){
		JSONObject props = new JSONObject();

		try{
			props.put("SEVERITY", severity);
			props.put("STATUS_MESSAGE", statusMsg);
			props.put("ERROR_CODE", errorCode);
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	public static JSONObject getErrorObject(String errorCode){
		try {
			if (errorCode.equals(LOWER_VERSION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.lower_version",	LOWER_VERSION);
			} else if (errorCode.equals(HIGHER_VERSION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.higher_version",	HIGHER_VERSION);
			} else if (errorCode.equals(UNSUPPORTED_VERSION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.unsupported_version", UNSUPPORTED_VERSION);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		// Reached for any unrecognized code, and for a null code, whose equals call throws inside
		// the try.
		return null;
	}

}
