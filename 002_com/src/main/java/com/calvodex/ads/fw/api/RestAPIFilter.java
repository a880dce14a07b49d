/*
 * Checks an incoming REST request before it reaches its API, and builds the error response when a
 * check fails. doAction finds the API for the request path, then checks in order that it exists,
 * that its parameters are allowed and that it may run on a demo. Where required, it then has the
 * caller's product confirm the caller's handshake key, and finally asks a configured authorization
 * class to accept the request. Each failure is an Exception whose message is an error code from
 * RestAPIErrorHandlerImpl. forwardHtmlResponse loads the error handler class recorded by doAction,
 * turns a code into a status and forwards it to /RestAPIResponse.do.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RestAPIFilter  implements RestAPIConstants{

    private static Logger out = Logger.getLogger("ADSLogger");
	private static RequestDispatcher root = null;
	private static FilterConfig config = null;

	private static String apiAuthClass = null;
	private static String apiErrorClass = null;

	/**
	 * Returns normally when the request passes. config supplies the authorization and error
	 * handler classes for APIs that do not name both.
	 */
	public static void doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject config)
            throws Exception{
		HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
		String productName = httpServletRequest.getParameter("PRODUCT_NAME");
		String handshakeKey = httpServletRequest.getParameter("HANDSHAKE_KEY");
		String responseType = httpServletRequest.getParameter("RESPONSE_TYPE");
		String userName = httpServletRequest.getParameter("userName");
		String domainName = httpServletRequest.getParameter("domainName");
		String requestURI = httpServletRequest.getRequestURI();
		String contextPath = httpServletRequest.getContextPath();
		// Removes the context path, so "/app/api/users" with context "/app" becomes "/api/users";
		// replaceFirst reads the context path as a regular expression.
		requestURI = requestURI.replaceFirst(contextPath, "");

		out.log(Level.INFO, "productHost "+httpServletRequest.getRemoteHost());
		out.log(Level.INFO, "productName "+productName);
		// The handshake key is masked in the log.
		out.log(Level.INFO, "handshakeKey "+(handshakeKey != null ? "****" : null));
		out.log(Level.INFO, "responseType "+responseType);
		out.log(Level.INFO, "userName "+userName);
		out.log(Level.INFO, "domainName "+domainName);
		out.log(Level.INFO, "requestURI "+requestURI);
		out.log(Level.INFO, "contextPath "+contextPath);

		try {
			Properties parameters = getParameters(httpServletRequest);
			// Doubled slashes are collapsed before the lookup, so "/api//users" matches
			// "/api/users".
			JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//","/"), parameters);
			String apiAuthClass;
			String apiErrorHandler;

			// Per-API classes are used only when the API names both; otherwise both come from the
			// filter config and may be null.
			if(apiDetails != null && apiDetails.has("API_AUTHORIZATION") && apiDetails.has("API_ERROR_HANDLER")){
				apiAuthClass = apiDetails.getString("API_AUTHORIZATION");
				apiErrorHandler = apiDetails.getString("API_ERROR_HANDLER");
			}else{
				apiAuthClass = config.has("API_AUTHORIZATION")?config.getString("API_AUTHORIZATION"):null;
				apiErrorHandler = config.has("API_ERROR_HANDLER")?config.getString("API_ERROR_HANDLER"):null;
			}
			// The handler is recorded before the API_NOT_FOUND check so that an unknown path can
			// still get an error response. The static field holds the value from the most recent
			// request and is shared by all requests; forwardHtmlResponse prefers the request
			// attribute.
			apiErrorClass = apiErrorHandler;
			httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorHandler);
			if(apiDetails==null){
				throw new Exception(RestAPIErrorHandlerImpl.API_NOT_FOUND);
			}
			if (!RestAPIUtil.isParameterAuthorized(apiDetails.getLong("API_ID"), parameters)) {
				throw new Exception(RestAPIErrorHandlerImpl.INVALID_PARAMS);
			}
			if (!apiDetails.getBoolean("IS_ALLOWED_ON_DEMO") && CommonUtil.isDemo()) {
				throw new Exception(RestAPIErrorHandlerImpl.URL_RESTRICTED_FOR_DEMO);
			}
			if(apiDetails.getBoolean("IS_HS_REQUIRED")){
				if(productName == null || handshakeKey == null){
					throw new Exception(RestAPIErrorHandlerImpl.INVALID_PARAMS);
				}
				out.log(Level.INFO, "Inside Handshake ");
				String result = "";
                // The key is checked by calling the HSKEY_AUTHENTICATOR API registered for the
                // calling product, sending this product's own name with the received key.
                String url=RestAPIUtil.getAPIURL(productName, "HSKEY_AUTHENTICATOR");
				 // ServiceNow receives a JSON POST body; every other product receives form-style
				 // PRODUCT_NAME and HANDSHAKE_KEY pairs.
				 if(productName.equalsIgnoreCase("ServiceNow")){
					 JSONObject payLoad = new JSONObject();
					 payLoad.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
					 payLoad.put("HANDSHAKE_KEY", URLEncoder.encode(handshakeKey));
					 Properties requestHeaders = new Properties();
					 requestHeaders.put("Content-Type","application/json;charset=UTF-8");
					 Properties params = new Properties();
					 params.put("header", requestHeaders);
					 params.put("rawPayLoad",payLoad.toString());
					 params.put("method","post");
					 result = RestAPIUtil.getConnectionResult(url, params);
				 }else {
					 String params = new StringBuilder().
							 append("PRODUCT_NAME").append("=").append(URLEncoder.encode(CommonUtil.getProductName()))
							 .append("&").
							 append("HANDSHAKE_KEY").append("=").append(URLEncoder.encode(handshakeKey)).toString();
					 result = RestAPIUtil.getConnectionResult(url, params);
				 }
					// Any reply other than "Success", ignoring case, fails the handshake.
					if(!result.equalsIgnoreCase("Success")){
						throw new Exception(RestAPIErrorHandlerImpl.HSKEY_AUTH_FAILED);
					}
					out.log(Level.INFO, "Handshake Completed");
			}
			// A new instance of the authorization class is created reflectively for each request,
			// so the class needs a public no-argument constructor.
			Class classToInvoke = Class.forName(apiAuthClass);
			RestAPIAuthorization apiAuth = (RestAPIAuthorization)classToInvoke.newInstance();
			 if(!apiAuth.isAuthorized(httpServletRequest)){
				throw new Exception(RestAPIErrorHandlerImpl.USER_NOT_AUTH);
			}
		} catch (Exception e) {
            out.log(Level.INFO, "Exception in RestAPIFilter doAction(): ",e);
            throw e;
		}
	}	

	public static void forwardHtmlResponse(String resType, String errorCode, 
			ServletRequest servletRequest, ServletResponse servletResponse, FilterConfig config){
		
		try{
			String resultResponse = null;
			Object errorClassAttr = servletRequest.getAttribute("API_ERROR_HANDLER");
			// The handler named on the request wins; the static apiErrorClass from the latest
			// doAction call is the fallback.
			Class classToInvoke = Class.forName(errorClassAttr != null ? errorClassAttr.toString() : apiErrorClass);
			RestAPIErrorHandler errorHandler = (RestAPIErrorHandler)classToInvoke.newInstance();
			Properties statusProps = errorHandler.getErrorProperties(errorCode);
			// Only the next assignment depends on this check. The lines after it run for every
			// type, so any other resType leaves RESPONSE null.
			if(resType == null || resType.equalsIgnoreCase("json"))
                resultResponse = CommonUtil.getJSONString(statusProps);
				out.log(Level.INFO, "Error occured in filter : "+resultResponse);
				servletRequest.setAttribute("RESPONSE", resultResponse);
				root = config.getServletContext().getRequestDispatcher("/RestAPIResponse.do");
				// Once the response is committed a forward would throw IllegalStateException, so
				// the result page is included instead.
				if(servletResponse.isCommitted()){ 
					root.include(servletRequest, servletResponse);
				}else{
					root.forward(servletRequest, servletResponse);
				}
		 }catch(Exception ex){
			 out.log(Level.INFO, " ",ex);
		 }
	 }
	
	/**
	 * Copies only the first value of each request parameter into Properties.
	 */
	private static Properties getParameters(HttpServletRequest request){
		Properties properties = new Properties();
		Enumeration<String> paramNames = request.getParameterNames();
		while(paramNames.hasMoreElements()){
			String paramName = paramNames.nextElement();
			properties.put(paramName, request.getParameter(paramName));
		}
		return properties;
	}
}
