/*
 * Records the result of a Duo redirect in the caller's HTTP session so a later two-factor check
 * can use it. It first resolves the user, either from a logged-in session id or from pre-login
 * session attributes, and gives up unless both name and domain are found. It then writes the
 * callback flag, the returned state and the Duo code into the JSON object already held under the
 * session's Duo attribute. Every failure is only logged, and no response body or status is
 * written.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Servlet implementation class DuoCallbackServlet
 */
public class DuoCallbackServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Handles HTTP GET requests and processes Duo authentication callbacks.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			String loginName = null;
			String domainName = null; 
 
			HttpSession session = request.getSession();
			JSONObject duoProps = (JSONObject) session.getAttribute("TFA_DUO_AUTHENTICATOR");
			// A logged-in session id takes priority, and the user's name and domain are looked up
			// from it; otherwise the values stored during the pre-login two-factor step are used.
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
			}

			else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			// This exception is caught below and only logged, so an unidentified user leaves the
			// Duo state untouched.
			if (loginName == null || domainName == null) {
				throw new Exception("ads.restapi.error.tech_mgmt.user_not_authorized");
			}
			// The object held by the session is changed in place and is not set back with
			// setAttribute; any missing request parameter is stored as null.
			if (duoProps != null) {
				duoProps.put("IS_DUO_CALLBACK_RECEIVED", true);
				duoProps.put("DUO_SESSION_STATE_RECEIVED", request.getParameter("state"));
				duoProps.put("DUO_CODE", request.getParameter("duo_code"));
			} else {
				logger.log(Level.SEVERE, "Exception in DuoCallback : DuoProps is null");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in DuoCallback : ", e);
		}

	}

}
