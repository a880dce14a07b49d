/*
 * Implements the SAML hooks for single sign-on: it ends the HTTP session, finds the product access
 * URL, sends a SAML-identified user through the container form login, and builds the IdP redirect
 * URL. getSAMLLoginURL uses the access URL both as the start of the relay state and as the session
 * key for the SAML request ID.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSAMLImpl implements SAMLInterface {

	protected static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Mode value passed to the IdP login-URL builder when a login request is prepared.
	 */
	public static final Long LOGIN_AUTH_MODE_BIT = 1L;

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Any failure here, including a request with no session, is logged at INFO and
			// swallowed, so logout does not throw to its caller.
			HttpSession session = request.getSession(false);
			session.invalidate();
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in Invalidating Server  : " + e.getMessage());
		}

	}

	@Override
	public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {

	}
	
	@Override
	public String getProductAccessUrl() {
		// Starts empty so that a failed lookup returns an empty string rather than null.
		String accessUrl = "";
		try {
			accessUrl = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(true);
		} 
		catch (Exception e) {
			logger.log(Level.INFO, "Error in Getting ProductAccess Url : " + e.getMessage());
		}
		return accessUrl;
	}

	/**
	 * Signs in the user that the SAML response named (session "SAML_USER_NAME") through the
	 * container login with the product's SAML auth rule; a user already signed in goes home.
	 */
	public void samlLoginDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String contextPath = request.getContextPath();
		HttpSession session = request.getSession();
		// A JSESSIONIDSSO attribute means sign-on has already happened, so the user goes to the
		// context root instead of logging in again.
		if (session.getAttribute("JSESSIONIDSSO") != null) {
			response.sendRedirect(contextPath + "/");
			return;
		}
		String userName = (String) session.getAttribute("SAML_USER_NAME");
		String authRuleName = SAMLIDPAuthHandler.getAuthParamValue("AUTH_RULE");
		response.sendRedirect(contextPath + "/j_security_check?j_username=" + URLEncoder.encode(userName, "UTF-8") + "&j_password=******&AUTHRULE_NAME=" + authRuleName + "&IS_SAML_LOGIN=true");
	}

	public static String getSAMLLoginURL(HttpServletRequest request, Long authConfigId) {
		String samlRedirectUrl = null;
		try {
			String accessUrl = new ADSSAMLImpl().getProductAccessUrl();
			// Relay state is the access URL, then AUTH_LOGIN_URL, then "/LOGIN_AUTH"; for access
			// URL X and parameter "/login" it becomes "X/login/LOGIN_AUTH".
			String relayState = accessUrl + SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
			relayState = relayState + "/LOGIN_AUTH";
			JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(LOGIN_AUTH_MODE_BIT, accessUrl, authConfigId,
					relayState);
			// Keys the IdP request ID by the access URL; the stored value is null if the response
			// has no IDP_SAML_REQUEST_ID.
			request.getSession().setAttribute(accessUrl, samlRequestProps.optString("IDP_SAML_REQUEST_ID", null));
			samlRedirectUrl = samlRequestProps.optString("SAML_REDIRECT_URL", null);
		} catch (Exception e) {
			// Any failure leaves the result null, so callers must handle a null redirect URL.
			e.printStackTrace();
		}
		return samlRedirectUrl;
	}
}
