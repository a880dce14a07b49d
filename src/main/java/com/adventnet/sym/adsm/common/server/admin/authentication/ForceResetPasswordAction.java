/*
 * Puts a logged-in user into a forced password-change state. getInstance lazily creates one shared
 * instance with double-checked locking on a volatile field. forceChangePassword reads the login id
 * from the session, looks up the user's name and domain, exposes them as request attributes, flags
 * the session for the forced change and returns the "forceLoginChangePassword" view name.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ForceResetPasswordAction {
	
	private static volatile ForceResetPasswordAction instance = null;
	
	public static ForceResetPasswordAction getInstance() {
		if (instance == null) {
			synchronized (ForceResetPasswordAction.class) {
				if (instance == null) {
					instance = new ForceResetPasswordAction();
				}
			}
		}
		return instance;
	}
	
	public String forceChangePassword(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		// The session must already hold ADMP_SESSION_LOGIN_ID from a completed login.
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Properties userDetails = CommonUtil.getUserDetails(loginId);
		String loginName = userDetails.getProperty("NAME");
		String domainName = userDetails.getProperty("DOMAINNAME");
		request.setAttribute("LOGIN_NAME", loginName);
		request.setAttribute("DOMAIN_NAME", domainName);
		session.setAttribute("FORCE_LOGIN_CHANGE_PASSWORD", true);
		session.setAttribute("FORCE_CHANGE_LOGIN_NAME", loginName);
		session.setAttribute("FORCE_CHANGE_DOMAIN_NAME", domainName);
		return "forceLoginChangePassword";
	}
}
