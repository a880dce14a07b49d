/*
 * Finishes an OAuth authorization request once the user has logged in, using the request id stored
 * in a cookie. The request id is read first and the cookie session is deleted next. The buffered
 * request is then validated, updated and run through authorization, after which the servlet audits
 * it and sends the result to the client's redirect_uri. Each failure is logged, audited as failed
 * where the cached parameters can still be loaded, and forwarded to the error JSP with the message
 * in the "error" attribute.
 */
package com.calvodex.wsmfw.apf.module.oauth.client;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthErrorCode;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APFPostAuthorizationServlet extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(APFPostAuthorizationServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST take the same path.
		doPost(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Declared outside the try so the catch block can reload the cached parameters for the
		// failure audit; it stays null when the cookie is absent.
		String oauthRequestId = null;
		APFIntegrationInterface integrationImpl = null;
		try {
			// A failed lookup is only logged here, and processing goes on.
			integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
		
		try {
			
			// Get OAuth Request logged by APFOAuthFilter in cookie
			oauthRequestId = getCookie(request,"OAUTH_REQUEST_ID");
			
			// A missing cookie gives INVALID_OAUTH_REQUEST, while a failed validation below gives
			// INVALID_AUTHORIZE_REQUEST.
			if(oauthRequestId == null) {
				throw new Exception(APFOAuthErrorCode.INVALID_OAUTH_REQUEST.getI18nMsg()); 
			}
			// deleting cookie, not needed after getting oauth request id
			integrationImpl.deleteOAuthCookieSession(request, response);
			
			// Validate OAuth Request
			if(oauthRequestId == null || !APFOAuthHandler.validateOAuthRequest(oauthRequestId)){
				throw new Exception(APFOAuthErrorCode.INVALID_AUTHORIZE_REQUEST.getI18nMsg());
			}
			// update oauth authorization requests 
			APFOAuthHandler.updateAuthorizationReqBuffer(request,oauthRequestId);
			
			// These parameters were cached when the request was buffered; APP_CONFIG_ID and
			// AUDIT_ID are read from them.
			JSONObject cachedRequestParams = APFOAuthHandler.getOAuthRequestParams(oauthRequestId);
			
			// Get User Login ID
			Long userId = integrationImpl.getUserLoginDetails((Long) cachedRequestParams.get("APP_CONFIG_ID"),request).optLong("LOGIN_ID");
			
			// authorize throws on any error, so the success audit and the response below run only
			// for an accepted request.
			JSONObject authorizeObj = authorize(request, response, cachedRequestParams);
			// getLong throws if AUDIT_ID is missing, which sends the request down the failure
			// path.
			APFOAuthHandler.updateOAuthAuthorizationAudit(true,userId,null, cachedRequestParams.getLong("AUDIT_ID"));
			APFOAuthHandler.addAppAccessAudit(request,cachedRequestParams.getLong("AUDIT_ID"));
			sendOauthResponse(request,response,authorizeObj);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
			// Read by the error JSP.
			request.setAttribute("error",e.getMessage());
			try {
				// If oauthRequestId is null or the parameters cannot be loaded, this throws into
				// the inner catch, and the failure audit is skipped.
				JSONObject cachedRequestParams = APFOAuthHandler.getOAuthRequestParams(oauthRequestId);
				Long userId = integrationImpl.getUserLoginDetails((Long) cachedRequestParams.get("APP_CONFIG_ID"),request).optLong("LOGIN_ID");
				// optLong falls back to -1 when AUDIT_ID is absent.
				APFOAuthHandler.updateOAuthAuthorizationAudit(false,userId,e.getMessage(), cachedRequestParams.optLong("AUDIT_ID",-1L));
				APFOAuthHandler.addAppAccessAudit(request,cachedRequestParams.optLong("AUDIT_ID",-1L));
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,"Exception :: ",ex);
			} finally {
				// The finally block forwards to the error page whether or not the failure audit
				// succeeded.
				JSONObject ssoResponseFormJSPPath = integrationImpl.getSSORediectUrls();
				request.getRequestDispatcher(ssoResponseFormJSPPath.optString("OAUTH_RESP_ERROR_JSP_PATH",null)).forward(request, response);
			}
		}
	}

	/**
	 * Delegates to APFOAuthRequestHandler.authorize and turns an "error" object into a thrown
	 * exception. It then checks the response mode; when response_mode is absent, response_type
	 * "code" defaults to query and any other type to form_post. For example, response_mode
	 * "web_message" is rejected with INVALID_RESPONSE_MODE.
	 */
	public JSONObject authorize(HttpServletRequest request,HttpServletResponse response,JSONObject requestParams) throws Exception{
		try {
			JSONObject authorizeObj = APFOAuthRequestHandler.authorize(request,response,requestParams);
			if(authorizeObj.has("error")) {
				JSONObject errorObj = (JSONObject) authorizeObj.get("error");
				String errorMsg = errorObj.optString("error_description",null);
				// The status is set before throwing, so the error page forward carries it; it
				// defaults to 400.
				response.setStatus(errorObj.optInt("ERROR_STATUS_CODE",HttpServletResponse.SC_BAD_REQUEST));
				throw new Exception(errorMsg);
			}
			
			JSONObject requestData = authorizeObj.getJSONObject("REQUEST_DATA");
			String responseMode = requestData.optString("response_mode", ((requestData.optString("response_type",null)).equalsIgnoreCase("code")) ? "query" : "form_post");
			if(!"query".equals(responseMode) && !"fragment".equals(responseMode) && !"form_post".equals(responseMode)) {
				throw new Exception(APFOAuthErrorCode.INVALID_RESPONSE_MODE.getI18nMsg());
			}
			return authorizeObj;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while authorize of OAuth Request :: " + e.getMessage(), e);
			// Rethrown with only the message, which doPost places in the "error" attribute.
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Delivers the authorization result to redirect_uri. When response_mode is absent,
	 * response_type "token" uses fragment and any other type uses query. For example, type "code"
	 * with no mode redirects with the parameters in the query string.
	 */
	private void sendOauthResponse(HttpServletRequest request,HttpServletResponse response,JSONObject authorizeObj) throws Exception {
		try {
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			JSONObject requestData = (JSONObject) authorizeObj.get("REQUEST_DATA");
			JSONObject responseData = (JSONObject) authorizeObj.get("RESPONSE_DATA");
			String responseType = requestData.optString("response_type",null);
			String responseMode = requestData.optString("response_mode", (responseType.equalsIgnoreCase("token")) ? "fragment" : "query");
			String redirectUri =  requestData.optString("redirect_uri");
			// Encodes the RESPONSE_DATA entries as a URL parameter string for the query and
			// fragment modes.
			String respParams = APFOAuthRequestHandler.setURLParams(responseData);

			// Called before any redirect or forward commits the response.
			integrationImpl.postOAuthLogin(request);
			
			// response mode that returns the OAuth response as query parameters in the URL
			if ("query".equals(responseMode)) {
			    // The parameters are joined with "?", or with "&" when the redirect_uri already
			    // has a query string.
			    redirectUri = redirectUri + (redirectUri.contains("?") ? "&" : "?") + respParams;
				response.sendRedirect(redirectUri);
			// response mode that returns the OAuth response as fragment parameters in the URL
			} 
			else if ("fragment".equals(responseMode)) {
			    // Fragment parameters follow "#".
			    redirectUri = redirectUri + "#" + respParams;
				response.sendRedirect(redirectUri);
			} 
			// response mode that returns the OAuth response as form_post through the response form JSP
			else if ("form_post".equals(responseMode)) {
				// For form_post, the JSP receives the raw response data object, not the encoded
				// string.
				request.setAttribute("redirect_uri",redirectUri);
				request.setAttribute("params",responseData);
				
				JSONObject ssoResponseFormJSPPath = integrationImpl.getSSORediectUrls();
				request.getRequestDispatcher(ssoResponseFormJSPPath.optString("OAUTH_RESP_FORM_JSP_PATH",null)).forward(request, response);
			}
			
		}catch( Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending Oauth Response :: " + e.getMessage(), e);
			// Every failure surfaces to doPost and the user as "General Exception".
			throw new Exception("General Exception");
		}
	}
	
	/**
	 * Returns the value of the first cookie whose name matches exactly, or null when there are no
	 * cookies or none match.
	 */
	private String getCookie(HttpServletRequest request, String name) {
		String cookieValue = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(name)) {
					cookieValue = cookies[i].getValue();
					break;
				}
			}
		}
		return cookieValue;
	}

}
