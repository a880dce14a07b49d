/*
 * Turns integration error codes into status data for display. getErrorObject maps five local
 * connection failure codes to a JSON status holding bundle keys for severity and message, and
 * returns null for any other code. getStatusMessage parses a JSON status string and picks a
 * resource bundle message by its ERROR_CODE. It fills in the parent application's display name or
 * support email where the message needs one, and falls back to the network error message when
 * parsing or matching fails.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class IntegrationErrorHandler implements IntegrationConstants {
	
	/**
	 * Eight-digit codes compared by exact string equality, so "10" or "0000010" match nothing.
	 */
	public static final String CONNECT_EXCEPTION = "00000010";
	public static final String UNKNOWN_HOST_EXCEPTION = "00000020";
	public static final String FILE_NOT_FOUND_EXCEPTION = "00000030";
	public static final String MALFORMED_URL_EXCEPTION = "00000040";
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000050";

	/**
	 * Builds an object with SEVERITY, STATUS_MESSAGE and ERROR_CODE; the first two values are
	 * bundle keys that the caller resolves.
	 */
	private static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode){
		JSONObject props = new JSONObject();
		try {
			props.put("SEVERITY", severity);
			props.put(IntegrationConstants.STATUS.MESSAGE,  statusMsg);
			props.put(IntegrationConstants.STATUS.ERROR_CODE, errorCode);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return props;
	}
	
	/**
	 * A null errorCode throws on equals, which the catch prints before the method returns null,
	 * the same result as an unrecognised code.
	 */
	public static JSONObject getErrorObject(String errorCode){
		try{
			if(errorCode.equals(CONNECT_EXCEPTION)){
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.connect_refused",
						CONNECT_EXCEPTION
				 );
				
			}
			else if(errorCode.equals(UNKNOWN_HOST_EXCEPTION)){
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.unknown_host",
						UNKNOWN_HOST_EXCEPTION
				 );
				
			}
			else if(errorCode.equals(FILE_NOT_FOUND_EXCEPTION)){
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.context",
						FILE_NOT_FOUND_EXCEPTION
				 );
				
			}else if(errorCode.equals(MALFORMED_URL_EXCEPTION)){
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.url_error",
						MALFORMED_URL_EXCEPTION
				 );
				
			}
			else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION)){
				return getFormattedStatus("ads.admin.integration_settings.severity.severe",
						"ads.admin.integration_settings.message.unsupported_protocol",
						SSL_HANDSHAKE_EXCEPTION
				 );
				
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
		
	}
	
	public static String getStatusMessage(String errorCode,ADSResourceBundle resourceBundle)
	{
		return getStatusMessage(null,errorCode,resourceBundle);
	}

	public static String getStatusMessage(HttpServletRequest request,String status,ADSResourceBundle resourceBundle)
	{
		// Example: the status {"ERROR_CODE":"00000004"} selects ERROR_NO_USER_FOUND, and the final
		// line resolves that key through the bundle.
		String statusMessage="";
		try
		{
			JSONObject statusJson=new JSONObject(status);
			// A missing ERROR_CODE gives null here, so the equalsIgnoreCase call throws and
			// control goes to the catch; malformed JSON in status reaches the same catch from the
			// constructor.
			String statusCode=statusJson.optString(IntegrationConstants.STATUS.ERROR_CODE,null);
			
			if(statusCode.equalsIgnoreCase("00000001"))
			{
				statusMessage=ERROR_NO_PRODUCT_CONFIGURED;
			}
			else if(statusCode.equalsIgnoreCase("00000002"))
			{
				statusMessage=ERROR_SERVICE_UNAVAILABLE;
			}
			else if(statusCode.equalsIgnoreCase("00000003"))
			{
				// Codes 00000003, 00000006 and 00000011 format their bundle text with the parent
				// application display name as argument {0}.
				statusMessage=MessageFormat.format(resourceBundle.getString(ERROR_HSKEY_AUTHFAILED),new String[] {CommonUtil.getParentAppDisplayName()});
			}
			else if(statusCode.equalsIgnoreCase("00000004"))
			{
				statusMessage=ERROR_NO_USER_FOUND;
			}
			else if(statusCode.equalsIgnoreCase("00000005"))
			{
				statusMessage=ERROR_NO_DOMAIN_ACCESS;
			}
			else if(statusCode.equalsIgnoreCase("00000006"))
			{
				statusMessage=MessageFormat.format(resourceBundle.getString(ERROR_API_NOT_FOUND),new String[] {CommonUtil.getParentAppDisplayName()});
			}
			else if(statusCode.equalsIgnoreCase("00000007"))
			{
				statusMessage=ERROR_API_INVALID_PARAMS;
			}
			else if(statusCode.equalsIgnoreCase("00000008"))
			{
				statusMessage=ERROR_USER_NOT_AUTHORIZED;
			}
			else if(statusCode.equalsIgnoreCase("00000009"))
			{
				statusMessage=ERROR_API_NOT_AUTHORIZED;
			}
			else if(statusCode.equalsIgnoreCase("00000010"))
			{
				statusMessage=ERROR_DOMAIN_NOT_FOUND;
			}
			else if(statusCode.equalsIgnoreCase("00000011"))
			{
				statusMessage=MessageFormat.format(resourceBundle.getString(ERROR_CONNECTION_TIMEOUT),new String[]{CommonUtil.getParentAppDisplayName()});
			}
			else
			{
				// Any other code formats the unexpected-error text with the support email for the
				// request's locale, or for English when the request is null, as it is when called
				// through the two-argument overload.
				statusMessage=MessageFormat.format(resourceBundle.getString(ERROR_SYNC_NOW_UNEXPECTED),new String[]{CommonUtil.getParentAppSupportEmail((request!=null)?request.getLocale():Locale.ENGLISH)});
			}
		}
		catch(Exception e)
		{
			statusMessage=MessageFormat.format(resourceBundle.getString(ERROR_NETWORK_ERROR),new String[]{CommonUtil.getParentAppDisplayName()});
		}
		
		return resourceBundle.getString(statusMessage);
	}

}
