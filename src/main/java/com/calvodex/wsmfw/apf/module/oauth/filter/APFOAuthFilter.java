/*
 * Screens requests to the OAuth endpoints by splitting the path info into an action and a
 * configuration identifier. The identifier "common" passes through without checks. Any other
 * identifier must be a valid OAuth request URI and must allow OAuth login. An authorize action is
 * audited and buffered, and its request id is stored in an OAuth cookie session before the user is
 * redirected to the product access URL; the post-authorization servlet later reads that id back.
 * Every failure is logged and forwarded to the configured error JSP.
 */
package com.calvodex.wsmfw.apf.module.oauth.filter;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthErrorCode;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APFOAuthFilter implements Filter {
	
	private static final Logger LOGGER = Logger.getLogger(APFOAuthFilter.class.getName());

	public void init(FilterConfig fc)throws ServletException {}

	@Override
	public void doFilter(ServletRequest req,ServletResponse res,FilterChain fc)throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		String requestUrlPath = request.getPathInfo();
		// optString yields "" for a missing part, so a path with no identifier is not treated as
		// "common" and goes through validation.
		JSONObject urlPaths = APFOAuthRequestHandler.getURLPaths(requestUrlPath);
		String oauthAction=urlPaths.optString("OAUTH_ACTION");
		String configIdentifier=urlPaths.optString("CONFIG_IDENTIFIER");
		
		try {
			// Called for its effect only; the returned bundle is not used here.
			I18N.getInstance().getBundle();
			// The match ignores case, so "Common" also passes through.
			if(configIdentifier.equalsIgnoreCase("common")) {
				fc.doFilter(req, res);
			}
			else {
				APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
				boolean isValidOAuthReqUri = integrationImpl.isValidOAuthReqUri(configIdentifier);
				if(!isValidOAuthReqUri) {
					throw new Exception(APFOAuthErrorCode.INVALID_AUTHORIZE_REQUEST.getI18nMsg());
				}
				// Runs after the URI check and before the login check.
				integrationImpl.handlePersistence(configIdentifier);
				if(!APFOAuthHandler.isValidToOAuthLogin(configIdentifier)) {
					throw new Exception(APFOAuthErrorCode.INVALID_AUTHORIZE_REQUEST.getI18nMsg());
				}
				
				/* authorize requests are audited and buffered, the request id is kept in an OAuth cookie session
				   and the user is redirected to the product access URL; other actions pass through the chain
				*/
				if(oauthAction.equals("authorize")){
					// The audit runs first so that its id can be stored with the buffered request.
					Long auditId = APFOAuthHandler.auditOAuthAuthorizationRequest(request);
					String oauthRequestId = APFOAuthHandler.addAuthorizationReqBuffer(request,auditId);
					Long appConfigId=APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier).getLong("APP_CONFIG_ID");
					integrationImpl.addOAuthCookieSession(appConfigId, oauthRequestId, request, response);
					response.sendRedirect(integrationImpl.getProductAccessURL(Boolean.TRUE));
				}
				else{
					fc.doFilter(req, res);
				}
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
			// Read by the error JSP.
			request.setAttribute("error",e.getMessage());
			try {
				APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
				JSONObject ssoResponseFormJSPPath = integrationImpl.getSSORediectUrls();
				// getString throws if the path is missing; the inner catch only logs it, so
				// nothing is written to the response.
				request.getRequestDispatcher(ssoResponseFormJSPPath.getString("OAUTH_RESP_ERROR_JSP_PATH")).forward(request, response);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,"Exception :: ",ex);
			}
		}
	}
	
	public void destroy(){}
}
