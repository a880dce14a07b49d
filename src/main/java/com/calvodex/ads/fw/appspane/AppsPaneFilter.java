/*
 * Decides, before a request is handled, whether it must first pass through the apps pane home
 * page. doAction returns true to let the request continue and false once it has redirected or
 * forwarded the request itself. Three conditions turn this on: the SINGLE_APPSPANE feature is
 * enabled, this product is the parent app or integrated with it, and single console is on. Then
 * the first root or .do request in a session is sent to APPSPANE_HOMEPAGE_URL, the pane is marked
 * loaded in a cookie and the session, and the original URL is saved as completeURL for
 * AppsPaneAction. Otherwise a plain AppsHome.do request is dispatched to APPSPANE_REDIRECT_URL.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * @AppsPaneFilter.java <br><br>
 * 
 * Filter Class for AppsPane
 */
public class AppsPaneFilter {
	private static Logger out = Logger.getLogger("ADSLogger");
		
	public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject config) throws IOException, ServletException {
		String redirect = null, homePage = null,appsPaneLoaded;				
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		HttpSession session = request.getSession();
		try {
			String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
			String uri = request.getRequestURI();
			String parentAppName = AppsPaneHandler.getParentApp();
			String productName = CommonUtil.getProductName();
			JSONObject featureDetails = FeatureUtil.getFeatureDetails("SINGLE_APPSPANE");
			redirect = config.has("APPSPANE_REDIRECT_URL") ? config.getString("APPSPANE_REDIRECT_URL") : null;
			homePage = config.has("APPSPANE_HOMEPAGE_URL") ? config.getString("APPSPANE_HOMEPAGE_URL") : null;
			Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
			boolean isIntegrated= false;
			if(productName.equals(parentAppName)){
				isIntegrated = true; 
			} else {
				isIntegrated = CommonUtil.isProductIntegrated(parentAppName);
			}	
			// Matching below works on the path inside the web application, e.g. /ads/Home.do with
			// context /ads becomes /Home.do.
			uri = uri.replace(contextPath, "");
			if(featureDetails.has("IS_ENABLED") && featureDetails.getBoolean("IS_ENABLED") && isIntegrated && isSingleConsoleEnabled) {
				String excludedURLs =  config.has("APPSPANE_EXCLUDE_URL_PATTERN") ? config.getString("APPSPANE_EXCLUDE_URL_PATTERN") : null;
				// Pattern.matches needs the whole path to match the exclude pattern; matched paths
				// skip all apps pane handling.
				if((excludedURLs != null) && Pattern.matches(excludedURLs, uri)) {
					return true;
				} else if(!uri.equals("/") && config.optString("LOGOUT_URL").indexOf(uri)!=-1) {
					CommonUtil.removeCookie(request, response, "APPS_PANE_LOADED");
					session.removeAttribute("IS_APPS_PANE_LOADED");
				} else if(uri.equals("/") || uri.contains(".do")) {
					String isAppsPaneLoaded = "false";
					appsPaneLoaded = "false";
					if(CommonUtil.getCookie(request, "APPS_PANE_LOADED") != null){
						appsPaneLoaded = CommonUtil.getCookie(request, "APPS_PANE_LOADED");
				   	}
					// The session flag wins; a true cookie with no session flag only restores the
					// session flag, so a returning browser is not redirected again.
					if(((String)session.getAttribute("IS_APPS_PANE_LOADED")) != null){
						isAppsPaneLoaded =  (String)session.getAttribute("IS_APPS_PANE_LOADED");
					} else if("true".equalsIgnoreCase(appsPaneLoaded)) {
						session.setAttribute("IS_APPS_PANE_LOADED", "true");
					}
					String completeUrl;
					StringBuffer requestURL = request.getRequestURL();
					String queryString = request.getQueryString();
						   
					if (queryString == null) {
						completeUrl = requestURL.toString();
					} else {
						completeUrl = requestURL.append('?').append(queryString).toString();
					}
					// Redirects only when neither marker is set; the markers are set before
					// redirecting so the home page request itself passes through.
					if(("false".equals(appsPaneLoaded)) && ("false".equals(isAppsPaneLoaded))) {
						session.setAttribute("IS_APPS_PANE_LOADED", "true");			
						CommonUtil.setCookie(response, "APPS_PANE_LOADED", "true");
						session.setAttribute("completeURL", completeUrl);
						response.sendRedirect(contextPath+homePage);
						return false;
					}
				} 
			} else {
				String reload = request.getParameter("RELOAD") != null ? request.getParameter("RELOAD") : "false";
				if(uri.contains("AppsHome.do") && "false".equalsIgnoreCase(reload)){
					RequestDispatcher rqtDispatcher=request.getRequestDispatcher(redirect);
					// A committed response can no longer be forwarded, so the target is included
					// instead.
					if(response.isCommitted()){
						rqtDispatcher.include(request, response);
					} else {
						rqtDispatcher.forward(request, response);
					}
					return false;
				}			
			}
		} catch(Exception e) {
			// Failures are logged and the request is let through.
			out.log(Level.INFO, "Exception in AppsPaneFilter: doAction()"+e.getMessage());
		}		
		return true;
	}			
}
