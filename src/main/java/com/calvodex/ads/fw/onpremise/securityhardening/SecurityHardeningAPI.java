/*
 * Servlet-facing entry points for security hardening and security advisory features. Each request
 * method reads the request, delegates to SecurityHardeningHandler or SecurityAdvisoryHandler,
 * writes JSON into the response itself and returns null. Settings, score and alert-option calls
 * write raw JSON through CommonUtil.setResponseJSON. Advisory calls build a status-coded reply
 * with ResponseBuilder and write it through ClientRequestHandler. Each request method catches
 * every exception and only logs it at INFO level, so a failing call sends no error body of its
 * own.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SecurityHardeningAPI
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Volatile keeps the double-checked lazy init below from publishing a half-built instance to
     * another thread.
     */
    private static volatile SecurityHardeningAPI instance = null;
    
    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static SecurityHardeningAPI getInstance() 
    {
        if (instance == null) 
        {
            synchronized (SecurityHardeningAPI.class) 
            {
                if (instance == null) 
                {
                    instance = new SecurityHardeningAPI();
                }
            }   
        }
        return instance;
    }
    
    /**
     * A private constructor leaves getInstance as the only way to obtain the shared object.
     */
    private SecurityHardeningAPI(){}
	
    /**
     * Writes the settings JSON straight to the response and returns null. On failure the error is
     * only logged, and no body is written.
     */
    public String getSecuritySettings(final HttpServletRequest request, final HttpServletResponse response)
	{
		try
		{
            // The handler swallows its own errors and may return a partial or empty object, so a
            // failed load can still send a response holding just the two product name fields added
            // below.
            final JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings(request);
            securitySettings.put("PRODUCT_NAME", CommonUtil.getProductName());
            securitySettings.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
            CommonUtil.setResponseJSON(response, securitySettings.toString());
		}
        catch(Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return null;
	}
	
    /**
     * Full score details go out only on the first call in a session. Later calls return just
     * IS_ALERT_SHOWN true, so the alert pops up once per session.
     */
    public String getSecurityScore(final HttpServletRequest request, final HttpServletResponse response)
	{
		try
		{
		    JSONObject params = new JSONObject();
            // getSession creates a session when none exists, so a client without one starts a
            // fresh session and receives the full score details.
            final HttpSession session = request.getSession();
            if(session.getAttribute("securityAlertShown") == null)
            {
                // The session flag is set before the settings are loaded. A failure after this
                // point still suppresses the alert for the rest of the session.
                session.setAttribute("securityAlertShown", "true");
                params.put("IS_ALERT_SHOWN", false);
                JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings(request);
                // These opt getters fall back to 0 or false when the handler returned a partial
                // object. optInt also truncates the double score, so 62.5 would be sent as 62.
                params.put("SECURE_PERCENTAGE", securitySettings.optInt("SECURE_PERCENTAGE"));
                params.put("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED", securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED"));
                params.put("SHOW_SECURITY_HARDENING_ALERTS", securitySettings.optBoolean("SHOW_SECURITY_HARDENING_ALERTS"));
                params.put("IS_ADMIN", UserHandler.isAdmin());
                params.put("IS_LICENSED_USER", LicenseHandler.isLicensePurchased());
                params.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
            }
            else
            {
                params.put("IS_ALERT_SHOWN", true);
            }
            CommonUtil.setResponseJSON(response, params.toString());
		}
        catch(Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return null;
	}
	
    public String updateAlertOption(final HttpServletRequest  request, HttpServletResponse  response){
		try
		{
		    // Overwritten by the handler's result below. It is only what gets serialised if that
		    // call returns normally.
		    JSONObject result = new JSONObject();
		    String paramValue = "true";
		    // Any value other than a case-insensitive "true", including a missing parameter,
		    // disables the alerts.
		    final Boolean showSecurityHardeningAlert = Boolean.valueOf(request.getParameter("ENABLE_SECURITY_HARDENING_ALERT"));
		    if(!showSecurityHardeningAlert)
		    {
		        paramValue = "false";
		    }
		    // The client receives the handler's object unchanged: an unresolved i18n key under
		    // sSTATUS on success or under eSTATUS on failure.
		    result = SecurityHardeningHandler.updateSecurityHardeningParam("SHOW_SECURITY_HARDENING_ALERTS", paramValue);
            CommonUtil.setResponseJSON(response, result.toString());
		}
        catch(final Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return null;
        
    }
	
    public String getSecurityAdvisoryVerificationStatus(final HttpServletRequest  request, HttpServletResponse  response){
		try
		{
            // Wraps the request and response to supply the caller's locale and to write the final
            // body.
            final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            final ResponseBuilder responseBuilder = new ResponseBuilder();
            final JSONObject status = SecurityAdvisoryHandler.getEmailVerificationStatus();
            // A missing STATUS_CODE maps to code 0.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status.optInt("STATUS_CODE",0)));
            
            // Copies every field of the status into the response, including STATUS_CODE itself.
            final Iterator<String> keys = status.keys();
            while(keys.hasNext())
            {
                final String key = keys.next();
                // Values keep their JSON types, so nested objects or arrays in the status pass
                // through as they are.
                responseBuilder.addKeyPair(key, status.get(key));
            }
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // resolveStatusMsg turns the status code, or any custom message, into text for the
            // caller's locale. The content type is set before the body is written so that it
            // applies to this response.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
        catch(final Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return null;
        
    }
	
    public String updateSecurityAdvisory(final HttpServletRequest  request, HttpServletResponse  response){
		try
		{
		    final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            final ResponseBuilder responseBuilder = new ResponseBuilder();
		    // The attempt is audited whatever its outcome, with the whole status object attached.
		    final JSONObject status = SecurityAdvisoryHandler.addOrUpdateSecurityAdvisoryData(request);
		    // The audit record is written before the response is built. If auditing throws, the
		    // catch below is reached and nothing is sent, even though the advisory data was
		    // already saved.
		    JSONObject auditDetails = new JSONObject();
            auditDetails.put("AUDIT_NAME","UpdateSecurityAdvisory");
            auditDetails.put("STATUS", status);
            CommonUtil.updateAuditDetails(request, auditDetails, "SECURITY_ADVISORY");
            // A missing STATUS_CODE maps to code 0, as in the other advisory calls.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status.optInt("STATUS_CODE",0)));
            // A handler-supplied CUSTOM_MSG takes priority over the advisory-link message.
            if(status.has("CUSTOM_MSG"))
            {
                // getString throws if CUSTOM_MSG is not a string, which skips the response
                // entirely.
                responseBuilder.setCustomStatusMsg(status.getString("CUSTOM_MSG"));
            }
            else if(status.optBoolean("SHOW_SECURITY_ADVISORY_LINK"))
            {
                // Reached only without CUSTOM_MSG. optBoolean treats a missing or non-boolean flag
                // as false, leaving no custom message set.
                responseBuilder.setCustomStatusMsg("ads.admin.product_settings.securityhardening.security_advisory.configure_failed_with_sec_adv_link");
            }
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
        catch(final Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return null;
        
    }
	
    public String resendSecurityAdvisorySubscriptionMail(final HttpServletRequest  request, HttpServletResponse  response)
	{
		try
		{
		    final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		    final ResponseBuilder responseBuilder = new ResponseBuilder();
            // Unlike the verification-status call, only the status code reaches the response. Any
            // other fields in the returned object are dropped.
            final JSONObject status = SecurityAdvisoryHandler.resendSecurityAdvisorySubscriptionMail();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status.optInt("STATUS_CODE",0)));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
        catch(final Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return null;
        
    }
	
}
