/*
 * Singleton that does the work behind SSOutAction's handlers and catches and logs exceptions.
 * logout clears the sessions tracked under a hash taken from the request. logoutAll copies SAML
 * session attributes into the request and, when the product is integrated and SSOut is enabled,
 * signs the user out of the integrated products. isSSOutEnabled reports the setting as JSON.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SSOutAPI {

	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * volatile together with the second null check in getInstance makes every thread see one fully
	 * built instance.
	 */
	private static volatile SSOutAPI instance = null;

	public static SSOutAPI getInstance()
	{
		if (instance == null) {

			synchronized (SSOutAPI.class) {

				if (instance == null) {

					instance = new SSOutAPI();

				}

			}

		}

		return instance;
	}

	private SSOutAPI(){

	}

	/**
	 * Writes "SUCCESS" or "FAILED" as the response text and returns null so no forward follows. A
	 * missing USER_HASH_VALUE makes decode throw, which yields "FAILED".
	 */
	public String logout(HttpServletRequest request, HttpServletResponse response) {

		String message = "FAILED";

		try{	

			String userHashValue = URLDecoder.decode(request.getParameter("USER_HASH_VALUE"), "UTF-8");
			SSOutHandler.removeUserSession(userHashValue);
			message = "SUCCESS";
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutAction: logout() "+e.getMessage());
		}

		CommonUtil.setResponseText(response, message);
		return null;
	}

	public String logoutAll(HttpServletRequest request,HttpServletResponse response) {

		try {

			try {
				
				//Copy the SAML parameters from the session into the request
				request.setAttribute("SAML_SESSION_INDEX",request.getSession().getAttribute("SAML_SESSION_INDEX"));
				request.setAttribute("SAML_SUBJECT",request.getSession().getAttribute("SAML_SUBJECT"));
				request.setAttribute("SAML_NAMEID_FORMAT",request.getSession().getAttribute("SAML_NAMEID_FORMAT"));
				request.setAttribute("IS_LOGIN_VIA_SAML",request.getSession().getAttribute("IS_LOGIN_VIA_SAML"));
			}catch(Exception ex) {
				out.log(Level.INFO,"Exception in SSOutAction: setting SAML Parameters in request "+ex.getMessage());
			}

			// Short-circuits: the SSOut setting is read only when the product is integrated.
			if (CommonUtil.isProductIntegrated() && SSOutHandler.isSSOutEnabled()) {

				SSOutHandler ssout = new SSOutHandler();
				ssout.logoutIntegratedProducts(request);
			}
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutAction: logoutAll() "+e.getMessage());
		}

		// Returned even when the steps above failed.
		return "logoutPage";
	}
	
	public String isSSOutEnabled(HttpServletRequest request,HttpServletResponse response) {
		try {
			JSONObject message = new JSONObject();
			// Produces text such as {"SSOut":true}; if the setting lookup throws, nothing is
			// written.
			message.put("SSOut",SSOutHandler.isSSOutEnabled());
			CommonUtil.setResponseText(response, message.toString());
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutAction: isSSOutEnabled() "+e.getMessage());
		}
		return null;
	}

}
