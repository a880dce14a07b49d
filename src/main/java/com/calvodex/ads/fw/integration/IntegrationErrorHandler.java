package com.calvodex.ads.fw.integration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class IntegrationErrorHandler implements IntegrationConstants 
{
	/**
	 * Eight-digit local codes for connection failures, matched by getErrorObject; they overlap the
	 * sync server codes read by getStatusMessage.
	 */
	public static final String CONNECT_EXCEPTION = "00000010";
	public static final String UNKNOWN_HOST_EXCEPTION = "00000020";
	public static final String FILE_NOT_FOUND_EXCEPTION = "00000030";
	public static final String MALFORMED_URL_EXCEPTION = "00000040";
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000050";
	
	/**
	 * Builds the SEVERITY, STATUS_MESSAGE and ERROR_CODE object the UI reads; values are message
	 * keys, not text.
	 */
	private static JSONObject getFormattedStatus(String severity , String statusMsg, String errorCode)
	{
		JSONObject props = new JSONObject();
		try{
        props.put("SEVERITY", severity);
        props.put("STATUS_MESSAGE", statusMsg);
        props.put("ERROR_CODE", errorCode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return props;
	}
	
	/**
	 * Returns null for any code other than the five listed, and throws-then-null is not possible
	 * for a null code: equals on null raises NullPointerException, caught below, so null also
	 * yields null.
	 */
	public static JSONObject getErrorObject(String errorCode)
	{
		try
		{
			//unable to connect to the given URL
			if(errorCode.equals(CONNECT_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.connect_refused",CONNECT_EXCEPTION);
			}
			
			//given url is invalid
			else if(errorCode.equals(UNKNOWN_HOST_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.unknown_host",UNKNOWN_HOST_EXCEPTION);
			}
			
			//not a valid context or service is not running
			else if(errorCode.equals(FILE_NOT_FOUND_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.context",FILE_NOT_FOUND_EXCEPTION);
			}
			
			//URL is invalid
			else if(errorCode.equals(MALFORMED_URL_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.url_error",MALFORMED_URL_EXCEPTION);
			}
			
			//Trying to integrate as HTTPS while it is running on HTTP and vice-versa
			else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.unsupported_protocol",SSL_HANDSHAKE_EXCEPTION);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String getStatusMessage(String errorCode)
	{
			return getStatusMessage(null,errorCode);
	}
	
	/**
	 * Maps a sync server status JSON to a message key. The request is not read, so passing null is
	 * allowed.
	 */
	public static String getStatusMessage(HttpServletRequest request, String status) {
        String statusMessage  = "";
        try 
        {
        	// The status argument must be JSON text; anything unparsable lands in the catch and
        	// reports a network error, not an unexpected one.
        	JSONObject sstatus  = new JSONObject(status);
        	
            String statusCode = sstatus.optString("ERROR_CODE",null);
            
            // A status without ERROR_CODE yields null here and the call throws, which the catch
            // turns into the network error message.
            if (statusCode.equalsIgnoreCase("00000001")){
                statusMessage = ERROR_NO_PRODUCT_CONFIGURED;
            } else if (statusCode.equalsIgnoreCase("00000002")) {
                //CheckService of the Sync Server is not up.
            	 statusMessage = ERROR_SERVICE_UNAVAILABLE;
            } else if (statusCode.equalsIgnoreCase("00000003")) {
                //APIKEY authentication failed
            	 statusMessage = ERROR_HSKEY_AUTHFAILED;
            } else if (statusCode.equalsIgnoreCase("00000004")) {
                //No user found - Authentication Error
            	 statusMessage = ERROR_NO_USER_FOUND;
            } else if (statusCode.equalsIgnoreCase("00000005")) {
                //No domain Access for Admin - Authentication Error
            	 statusMessage = ERROR_NO_DOMAIN_ACCESS;
            } else if (statusCode.equalsIgnoreCase("00000006")) {
                //Unable to find the URL
            	 statusMessage = ERROR_API_NOT_FOUND;
            } else if (statusCode.equalsIgnoreCase("00000007")) {
                //Invalid parameters in the REST API's request URL.
            	 statusMessage = ERROR_API_INVALID_PARAMS;
            } else if (statusCode.equalsIgnoreCase("00000008")) {
                //User is not authorized to access your data in the Sync Server
            	 statusMessage = ERROR_USER_NOT_AUTHORIZED;
            } else if (statusCode.equalsIgnoreCase("00000009")) {
                //API Key is not authorized to access your data in the Sync Server
            	 statusMessage = ERROR_API_NOT_AUTHORIZED;
            } else if (statusCode.equalsIgnoreCase("00000010")) {
                //Domain missing in the Sync Server
            	statusMessage = ERROR_DOMAIN_NOT_FOUND;
            } else if ( statusCode.equalsIgnoreCase("00000011")) {
                //Connect Timed out while connecting to the Sync Server
                statusMessage = ERROR_CONNECTION_TIMEOUT;
            } else{
            	// Any code not listed, including an empty one, falls back to the unexpected-error
            	// key, so this method never returns null.
            	statusMessage= ERROR_SYNC_NOW_UNEXPECTED;
            }
        } 
        catch (Exception e) {
            statusMessage  = ERROR_NETWORK_ERROR;
        }
        return statusMessage;
    }
}
