/*
 * Turns numeric-string error codes into JSON that describes an error, by two separate routes that
 * share no state. getFormattedError looks the code up in the ADSErrorCodes table and returns that
 * row's fields as a JSON string. getErrorObject maps a fixed set of codes to a JSONObject of
 * severity and message keys, built by getFormattedStatus. The constants below are the codes
 * callers pass in, grouped into several numbering families.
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
  
  public static String errorMessage;
  
  /**
   * Shared logger for the class; only getFormattedError writes to it, at INFO level.
   */
  private static Logger out = Logger.getLogger("ADSLogger");

  /**
   * Table that getFormattedError queries; its ERROR_CODE column is matched against the numeric
   * value of a code string.
   */
  private static final String ERROR_CODE_TABLE = "ADSErrorCodes";
  
  
  /**
   * Five-digit codes. getErrorObject handles none of them and returns null, so they reach a
   * formatted result only through getFormattedError.
   */
  public static final String POWERSHELL_ERROR                      = "00001";
  public static final String INVALID_CREDENTIAL                    = "00002";
  public static final String ENABLE_API                            = "00003";
  public static final String NETWORK_ERROR                         = "00004";
  public static final String PROXY_ERROR                           = "00005";
  public static final String INVALID_DOMAIN                        = "00006";
  public static final String INVALID_USER_OR_PASS                  = "00007";
  public static final String ACCESS_DENIED                         = "00008";
  public static final String INTERNAL_SERVER_ERROR                 = "00009";
  public static final String CERTIFICATE_NOT_FOUND                 = "00010";
  public static final String INSTALLED_CERTIFICATE_NEEDED_RESTART  = "00011";
  public static final String SERVER_UNREACHABLE                    = "00012";
  public static final String UNKNOWN_USER                          = "00013";
  public static final String UNKNOWN_EMAIL                         = "00014";
  public static final String INVALID_PASSWORD                      = "00015";
  public static final String DISABLED_USER                         = "00016";
  public static final String PORT_OUT_OF_RANGE                     = "00017";
  public static final String INVALID_PORT                          = "00018";
  public static final String INVALID_SCHEMA                        = "00019";
  public static final String DOMAIN_NOT_VERIFIED                   = "00020";
  public static final String INVALID_API                           = "00021";
  public static final String INVALID_API_KEY                       = "00022";
  public static final String IP_RESTRICTION                        = "00023";
  public static final String INVALID_HEADER                        = "00024";
  public static final String OPERATION_NOT_ALLOWED                 = "00025";
  public static final String INVALID_CLASS_PATH                    = "00026";
  public static final String INVALID_TOKEN                         = "00027";
  public static final String PWD_CHANGE_SUCCESS                    = "00028";
  public static final String INVALID_SECURITY_TOKEN                = "00029";
  public static final String ENABLE_GOOGLE_API                     = "00030";
  public static final String INVALID_CLIENT_ID_SECRET              = "00031";
  public static final String O365_POWERSHELL_ERROR                 = "00032";

  
  
  
  
  
  /**
   * Eight-digit codes numbered one upward. getErrorObject maps each to a message key under
   * ads.restapi.error, except SSL_HANDSHAKE_EXCEPTION, which gets an integration-settings key.
   */
  public static final String NO_PRODUCT_CONFIGURED                 = "00000001"; 
  public static final String SERVICE_UNAVILABLE                    = "00000002";
  public static final String HSKEY_AUTH_FAILED                     = "00000003";
  public static final String NO_USER_FOUND                         = "00000004";
  public static final String NO_DOMAIN_ACCESS                      = "00000005";
  public static final String API_NOT_FOUND                         = "00000006";
  public static final String INVALID_PARAMS                        = "00000007";
  public static final String USER_NOT_AUTH                         = "00000008";
  public static final String API_NOT_AUTH                          = "00000009";
  public static final String DOMAIN_NOT_FOUND                      = "00000010";
  public static final String CONNECTION_TIMED_OUT                  = "00000011";
  public static final String SSL_HANDSHAKE_EXCEPTION               = "00000012";
  
  
  /**
   * Codes that step by hundreds. SERVER_RUNNING is the only code in the class that getErrorObject
   * reports with success severity; every other mapped code is severe.
   */
  public static final String SERVER_RUNNING                        = "00000000";
  public static final String CONNECT_EXCEPTION                     = "00000100";
  public static final String UNKNOWN_HOST_EXCEPTION                = "00000200";
  public static final String FILE_NOT_FOUND_EXCEPTION              = "00000300";
  public static final String MALFORMED_URL_EXCEPTION               = "00000400";
  public static final String SOCKET_EXCEPTION                      = "00000500";
  public static final String NOT_INTEGRATED                        = "00000600";
  
  
  /**
   * Codes that step by thousands, which getErrorObject maps to login and authentication message
   * keys.
   */
  public static final String INVALID_USER_ACCOUNT                   = "00001000";
  public static final String ACCOUNT_LOCKED_BAD_LOGIN               = "00002000";
  public static final String INVALID_ACCOUNT_CREDENTIALS            = "00003000";
  public static final String USER_NOT_SUPER_ADMIN                   = "00004000";


  
  /**
   * Returns the matching table row as a JSON string with up to five keys, so the caller gets text
   * rather than a JSONObject.
   */
  public static String getFormattedError(String errorCode)
  {
    JSONObject formattedError = new JSONObject();
    try 
    {
      // Long.parseLong drops leading zeros, so "00007" matches ERROR_CODE 7, and "00004" and
      // "00000004" select the same row. A non-numeric code throws NumberFormatException, which
      // neither catch below handles, so it reaches the caller.
      Criteria      c = new Criteria(Column.getColumn(ERROR_CODE_TABLE, "ERROR_CODE"),Long.parseLong(errorCode), 0, false);
      
      DataObject dataobject    = CommonUtil.getPersistence().get(ERROR_CODE_TABLE,c);
      
      // If several rows match, only the first is used.
      Row       r              = dataobject.getFirstRow(ERROR_CODE_TABLE);
      
      // org.json's put removes the key when the value is null, so a null column is left out of the
      // result.
      formattedError.put("ERROR_CODE", r.get("ERROR_CODE"));
      formattedError.put("ERROR_KEY", r.get("ERROR_KEY"));
      formattedError.put("SEVERITY",  r.get("SEVERITY"));
      formattedError.put("DISPLAY_TEXT", r.get("DISPLAY_TEXT"));
      formattedError.put("TEXT_KEY", r.get("TEXT_KEY"));
      
    } 
    catch (DataAccessException e)
    {
      // On either failure the method still returns the JSON built so far, which can be an empty
      // object "{}" or a partly filled one.
      out.log(Level.INFO,"Invalid Error Code");
      e.printStackTrace();
    }
    catch (JSONException e)
    {
      out.log(Level.INFO,"Invalid Error Code");
      e.printStackTrace();
    }

    return formattedError.toString();
  }
  
  /**
   * Builds the status object for getErrorObject. The severity and message arguments are message
   * keys, stored as given rather than resolved to text.
   */
  private static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode)
  {
    JSONObject status = new JSONObject();
    try 
    {
      status.put("SEVERITY", severity);
      status.put("STATUS_MESSAGE", statusMsg);
      status.put("ERROR_CODE", errorCode);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return status;
  }
  
  /**
   * Compares errorCode with each known constant in turn and returns the matching status object.
   * errorCode must be non-null because equals is called on it. For example, "00000100" equals
   * CONNECT_EXCEPTION and yields the severe severity key, the connect_refused message key and
   * ERROR_CODE "00000100".
   */
  public static JSONObject getErrorObject(String errorCode)
  {
    // Matching is exact string equality, so "100" or "0000100" does not match CONNECT_EXCEPTION
    // even though the number is the same; this differs from the numeric lookup in
    // getFormattedError.
    if(errorCode.equals(SERVER_RUNNING))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.success", "ads.admin.integration_settings.message.server_up_running",errorCode);
    }
    else if(errorCode.equals(NOT_INTEGRATED))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.product_not_integrated",errorCode);
    }
    else if(errorCode.equals(CONNECT_EXCEPTION))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.connect_refused",errorCode);
    }
    else if(errorCode.equals(UNKNOWN_HOST_EXCEPTION))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unknown_host",errorCode);
    }
    else if(errorCode.equals(FILE_NOT_FOUND_EXCEPTION))
    {
      // FILE_NOT_FOUND_EXCEPTION is reported with the context message key.
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.context",errorCode);
    }
    else if(errorCode.equals(MALFORMED_URL_EXCEPTION))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.url_error",errorCode);
    }
    else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unsupported_protocol",errorCode);
    }
        
    else if(errorCode.equals(SOCKET_EXCEPTION))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.socket_exception",errorCode);
    }
    
    else if(errorCode.equals(NO_PRODUCT_CONFIGURED))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.no_product_configured",errorCode);
    }
    else if(errorCode.equals(SERVICE_UNAVILABLE))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.service_unavailable",errorCode);
    }
    else if(errorCode.equals(HSKEY_AUTH_FAILED))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.hskey_auth_failed",errorCode);
    }

    else if(errorCode.equals(NO_USER_FOUND))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.no_user_found",errorCode);
    }
    else if(errorCode.equals(NO_DOMAIN_ACCESS))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.no_domain_access",errorCode);
    }
    else if(errorCode.equals(API_NOT_FOUND))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.api_not_found",errorCode);
    }
    else if(errorCode.equals(INVALID_PARAMS))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.invalid_params",errorCode);
    }
    else if(errorCode.equals(USER_NOT_AUTH))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.user_not_authorized",errorCode);
    }
    else if(errorCode.equals(API_NOT_AUTH))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.api_not_authorized",errorCode);
    }
    else if(errorCode.equals(DOMAIN_NOT_FOUND))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.domain_not_found",errorCode);
    }
    else if(errorCode.equals(CONNECTION_TIMED_OUT))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.restapi.error.connection_timed_out",errorCode);
    }
    else if(errorCode.equals(INVALID_USER_ACCOUNT))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.login.authentication_error_no_such_account_configured_for_the_user",errorCode);
    }
    else if(errorCode.equals(ACCOUNT_LOCKED_BAD_LOGIN))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.login.common.error.acc_has_locked",errorCode);
    }
    else if(errorCode.equals(INVALID_ACCOUNT_CREDENTIALS))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.login.common.error.invalid_login",errorCode);
    }
    else if(errorCode.equals(USER_NOT_SUPER_ADMIN))
    {
      return ADSErrorHandler.getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.authentication.error.user_not_super_admin",errorCode);
    }

    // Any code not listed above, including every five-digit code, yields null, so callers must
    // check the result before using it.
    return null;
  }
}
