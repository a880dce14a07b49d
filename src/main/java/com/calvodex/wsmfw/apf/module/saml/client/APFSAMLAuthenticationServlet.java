/*
 * Completes a pending SAML single sign-on. The request ID comes from the SAML_REQ_ID cookie, which
 * is expired at once, and the stored request data's AUTHENTICATION_METHOD picks the IdP-initiated
 * or SP-initiated path. Both paths load the current user's login details, reject invalid, deleted,
 * unlicensed or unassigned users, build the SAML response through APFSAMLHandler and include the
 * configured response form page. Failures put a message key into the "saml_error" request
 * attribute and include the configured error page instead. After each attempt the stored request
 * data is deleted and an access audit is written, with ACCESS_STATUS false and REMARKS set when a
 * step failed.
 */
package com.calvodex.wsmfw.apf.module.saml.client;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityAssignmentHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.saml.handler.APFSAMLHandler;
import com.calvodex.wsmfw.apf.module.saml.handler.APFSAMLRequestHandler;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APFSAMLAuthenticationServlet extends HttpServlet 
{
	private static final Logger LOGGER = Logger.getLogger(APFSAMLAuthenticationServlet.class.getName());
	/**
	 * GET is passed straight to doPost, so either HTTP method runs the same SSO flow.
	 */
	@Override
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		doPost(request,response);
	}
	
	/**
	 * No checked exception leaves this method: every failure is logged and turned into the error
	 * page, with the exception message as the "saml_error" attribute.
	 */
	@Override
	protected void doPost(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			String samlReqID = null;
			// getCookies returns null when the request carries no cookies, which leaves samlReqID
			// null and leads to the invalid_request error.
			Cookie[] cookies = request.getCookies();
			if(cookies != null)
			{
				for(Cookie cookie : cookies)
				{
					// The name is matched ignoring case; the first matching cookie wins because of
					// the break below, and any later one is ignored.
					if(!(cookie.getName().equalsIgnoreCase("SAML_REQ_ID")))
					{
						continue;
					}
					samlReqID = cookie.getValue();
					// A cookie with the same name, an empty value and max age 0 asks the browser
					// to discard the ID, so it is not sent again on a later visit.
					Cookie deleteCookie = new Cookie("SAML_REQ_ID", "");
					deleteCookie.setMaxAge(0);
					response.addCookie(deleteCookie);
					break;
				}
			}
			// The content type is set before either path or the error page writes any output.
			response.setContentType("text/html");
			if(samlReqID == null)
			{
				// The message is a key, not readable text; the catch below copies it into
				// "saml_error" for the error page.
				throw new Exception("appfw.iamapps.sso.saml.error.invalid_request");
			}
			JSONObject samlRequestData = APFSAMLHandler.getSAMLReqData(samlReqID);
			
			String authMethod = samlRequestData.optString("AUTHENTICATION_METHOD");
			
			// optString yields "" when the key is absent. Then neither branch runs, no page is
			// included and the response has only its headers.
			if(authMethod.equalsIgnoreCase("idpInitiatedSSO"))
			{
				idpInitiatedSSO(request,response,samlReqID);
			}
			else if(authMethod.equalsIgnoreCase("spInitiatedSSO"))
			{
				spInitiatedSSO(request,response,samlReqID);
			}
		}
		catch(final Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception :: ",e);
			request.setAttribute("saml_error",e.getMessage());
			
			try
			{
				// The error page path comes from the integration implementation's SSO URLs under
				// SAML_RESP_ERROR_JSP_PATH; if this lookup or the include fails, the failure is
				// only logged.
				APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
				JSONObject samlResponseFormJSPPath = integrationImpl.getSSORediectUrls();
				request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(request, response);
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception :: ",ex);
			}
		}
	}
	
	/**
	 * IdP-initiated flow: there is no incoming AuthnRequest, so issuer properties and relay state
	 * come from the application's stored SAML configuration.
	 */
	private void idpInitiatedSSO(HttpServletRequest request,HttpServletResponse response,String samlReqID) throws Exception
	{
		// Starts as an empty object so the catch blocks can still call optString on it when the
		// failure comes before getSSORediectUrls.
		JSONObject samlResponseFormJSPPath = new JSONObject();
		Long appConfigId;
        // Fields are added step by step as the flow goes on. The finally block audits whatever was
        // gathered, so an early failure leaves USER_ID and USER_NAME out.
        JSONObject auditParams = new JSONObject();
		try 
		{
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
	        try
	        {
	            JSONObject samlRequestData = APFSAMLHandler.getSAMLReqData(samlReqID);
	            String appName = samlRequestData.optString("APP_NAME");
	            // optLong returns 0 when APP_CONFIG_ID is missing, and that 0 is used in every
	            // later lookup.
	            appConfigId = samlRequestData.optLong("APP_CONFIG_ID");
	            String configIdentifier = samlRequestData.optString("CONFIG_IDENTIFIER");
	            auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
	            auditParams.put("APP_CONFIG_ID", appConfigId);
	            auditParams.put("IS_IDP_INITIATED", true);
	            // Starts true and is set to false only in the catch blocks.
	            auditParams.put("ACCESS_STATUS", true);
	            auditParams.put("TIMESTAMP", System.currentTimeMillis());
	            auditParams.put("MODULE", "appfw.iamapps.module.sso.saml");
	            auditParams.put("MODULE_NAME", "SAML_SSO");
	            samlResponseFormJSPPath = integrationImpl.getSSORediectUrls();
	            JSONObject userLoginDetails = integrationImpl.getUserLoginDetails(appConfigId,request);
	            auditParams.put("USER_ID", userLoginDetails.optLong("LOGIN_ID"));
	            auditParams.put("USER_NAME", userLoginDetails.optString("USER_DISPLAY_NAME"));
	            // Checks run in order: valid and not deleted, then licensed, then app assigned to
	            // the user's entity. The first one that fails throws its key, which becomes both
	            // "saml_error" and the audit REMARKS.
	            if(!(userLoginDetails.optBoolean("IS_VALID_USER")) || integrationImpl.isUserDeleted(userLoginDetails.optLong("LOGIN_ID")))
	            {
	            	throw new Exception("appfw.iamapps.sso.saml.error.invalid_user_or_not_found");
	            }
	            if(!integrationImpl.isUserLicensed(userLoginDetails.optLong("LOGIN_ID")))
	            {
	            	throw new Exception("appfw.iamapps.sso.saml.error.user_not_licensed");
	            }
	            Long entityId = userLoginDetails.optLong("ENTITY_ID");
	            if(!APFEntityAssignmentHandler.isAppAssignedForEntity(entityId,appConfigId))
	            {
	            	throw new Exception("appfw.iamapps.sso.saml.error.app_not_assigned");
	            }
	            JSONObject samlProps = APFSAMLHandler.getSAMLIssuerProps(request,appConfigId);
	            JSONObject samlConfigProps = APFSAMLHandler.getSamlConfigProps(appConfigId);
	            // Relay state is used only when configured and non-empty. For example, RELAY_STATE
	            // "" or absent gives null, while "/home" is passed on unchanged.
	            String relayState = (samlConfigProps.has("RELAY_STATE") && !(samlConfigProps.optString("RELAY_STATE",null).equals("")))?samlConfigProps.optString("RELAY_STATE",null):null;
	            // The handler builds the response from the issuer properties and user details; the
	            // form page included next is what the browser receives.
	            APFSAMLHandler.setSAMLResponse(request, response, samlProps, appName, appConfigId, relayState, userLoginDetails,configIdentifier);       
	            request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_FORM_JSP_PATH",null)).include(request, response);
	        }
	        catch(CertificateExpiredException ce)
	        {
	            // Caught before the general handler so the page shows the fixed cert_expired_alert
	            // key instead of the exception's own message.
	            LOGGER.log(Level.SEVERE,"Exception :: "+ce.getMessage(), ce);
	            request.setAttribute("saml_error","appfw.iamapps.sso.saml.error.cert_expired_alert");
	            try
	            {
	                auditParams.put("REMARKS", "appfw.iamapps.sso.saml.error.cert_expired_alert");
	                auditParams.put("ACCESS_STATUS", false);
	               
	                request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(request, response);
	            }
	            catch(Exception ex)
	            {
	                LOGGER.log(Level.SEVERE,"Exception :: "+ex.getMessage(), ex);
	            }
	        }
	        catch(Exception e)
	        {
	            LOGGER.log(Level.SEVERE,"Exception :: "+e.getMessage(), e);
	            request.setAttribute("saml_error",e.getMessage());
	            try
	            {
	            	 auditParams.put("REMARKS", e.getMessage());
	                 auditParams.put("ACCESS_STATUS", false);
	               
	                request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(request, response); 
	            }
	            catch(Exception ex)
	            {
	                LOGGER.log(Level.SEVERE,"Exception :: "+ex.getMessage(), ex);
	            }
	        }
	        finally
	        {
	            // Runs after success or failure, so the stored data for this ID is removed and the
	            // audit written either way.
	            APFSAMLHandler.deleteRequestData(samlReqID);
	            integrationImpl.auditApplicationAccess(request,auditParams);
	        }   
		}
		catch(JSONException exception)
		{
			// Only a JSONException escaping the blocks above ends here, and it is logged without
			// an error page; any other exception rises to doPost, which includes the error page.
			LOGGER.log(Level.SEVERE,"Exception :: "+exception.getMessage(), exception);
		} 
	}
	
	/**
	 * SP-initiated flow: the stored request data holds the encoded AuthnRequest and the relay
	 * state that came with it, and these drive the response.
	 */
	private void spInitiatedSSO(HttpServletRequest request,HttpServletResponse response,String samlReqID ) throws Exception
	{
		JSONObject samlResponseFormJSPPath = new JSONObject();
		Long appConfigId;
        JSONObject auditParams = new JSONObject();
        try 
        {
        	APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        	
	        try
	        {
	            JSONObject samlRequestData = APFSAMLHandler.getSAMLReqData(samlReqID);
	            // The incoming request is read from the SAML_RESPONSE key. Relay state is used as
	            // stored, so it is "" rather than null when absent, unlike the IdP path.
	            String samlRequest = samlRequestData.optString("SAML_RESPONSE");
	            String relayState = samlRequestData.optString("RELAY_STATE");
	            String appName = samlRequestData.optString("APP_NAME");
	            appConfigId = samlRequestData.optLong("APP_CONFIG_ID");
	            String configIdentifier = samlRequestData.optString("CONFIG_IDENTIFIER");
	            auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
	            auditParams.put("APP_CONFIG_ID", appConfigId);
	            // false marks the audit record as SP-initiated, which keeps the two flows apart in
	            // the audit data.
	            auditParams.put("IS_IDP_INITIATED", false);
	            auditParams.put("ACCESS_STATUS", true);
	            auditParams.put("TIMESTAMP", System.currentTimeMillis());
	            auditParams.put("MODULE", "appfw.iamapps.module.sso.saml");
	            auditParams.put("MODULE_NAME", "SAML_SSO");
	            samlResponseFormJSPPath = integrationImpl.getSSORediectUrls();
	            JSONObject userLoginDetails = integrationImpl.getUserLoginDetails(appConfigId,request);
	            auditParams.put("USER_ID", userLoginDetails.optLong("LOGIN_ID"));
	            auditParams.put("USER_NAME", userLoginDetails.optString("USER_DISPLAY_NAME"));
	            if(!(userLoginDetails.optBoolean("IS_VALID_USER")) || integrationImpl.isUserDeleted(userLoginDetails.optLong("LOGIN_ID")))
	            {
	            	throw new Exception("appfw.iamapps.sso.saml.error.invalid_user_or_not_found");
	            }
	            if(!integrationImpl.isUserLicensed(userLoginDetails.optLong("LOGIN_ID")))
	            {
	            	throw new Exception("appfw.iamapps.sso.saml.error.user_not_licensed");
	            }
	            Long entityId = userLoginDetails.optLong("ENTITY_ID");
	            if(!APFEntityAssignmentHandler.isAppAssignedForEntity(entityId,appConfigId))
	            {
	            	throw new Exception("appfw.iamapps.sso.saml.error.app_not_assigned");
	            }
	            // Decoding and parsing happen only after all user checks pass; the parsed
	            // AuthnRequest properties take the place of the issuer properties the IdP path
	            // uses.
	            String decodedSAMLRequest = APFSSOSAMLUtil.decode(samlRequest);
	            JSONObject samlProps = APFSAMLRequestHandler.parseAuthnRequest(decodedSAMLRequest,request,appConfigId);
	            APFSAMLHandler.setSAMLResponse(request, response, samlProps, appName, appConfigId, relayState, userLoginDetails,configIdentifier);
	            request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_FORM_JSP_PATH",null)).include(request, response);
	        }
	        catch(CertificateExpiredException ce)
	        {
	            LOGGER.log(Level.SEVERE,"Exception :: "+ce.getMessage(), ce);
	            request.setAttribute("saml_error","appfw.iamapps.sso.saml.error.cert_expired_alert");
	            try
	            {
	                auditParams.put("REMARKS", "appfw.iamapps.sso.saml.error.cert_expired_alert");
	                auditParams.put("ACCESS_STATUS", false);
	                request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(request, response);
	            }
	            catch(Exception ex)
	            {
	                LOGGER.log(Level.SEVERE,"Exception :: "+ex.getMessage(), ex);
	            }
	        }
	        catch(Exception e)
	        {
	            LOGGER.log(Level.SEVERE,"Exception :: "+e.getMessage(), e);
	            request.setAttribute("saml_error",e.getMessage());
	            try
	            {
	            	 auditParams.put("REMARKS", e.getMessage());
	                 auditParams.put("ACCESS_STATUS", false);
	                request.getRequestDispatcher(samlResponseFormJSPPath.optString("SAML_RESP_ERROR_JSP_PATH",null)).include(request, response); 
	            }
	            catch(Exception ex)
	            {
	                LOGGER.log(Level.SEVERE,"Exception :: "+ex.getMessage(), ex);
	            }
	        }
	        finally
	        {
	            // Same cleanup as the IdP path: the request data is removed and the audit written
	            // whether or not the response was built.
	            APFSAMLHandler.deleteRequestData(samlReqID);
	            integrationImpl.auditApplicationAccess(request,auditParams);
	        }
        }
        catch(JSONException exception)
        {
        	// As in the IdP path, only a JSONException that escapes is swallowed here; other
        	// exceptions go up to doPost.
        	LOGGER.log(Level.SEVERE,"Exception :: "+exception.getMessage(), exception);
        }
	}

}
