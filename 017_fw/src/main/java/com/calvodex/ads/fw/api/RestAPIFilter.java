/*
 * Guards incoming REST requests and renders their errors. doAction resolves the requested API from
 * the URI, then checks parameters, the demo restriction, the caller's handshake key through a
 * callback to the calling product, and finally a pluggable authorization class, throwing an
 * Exception whose message is an error code at the first failing step. Before those checks it
 * stores the error handler class name as a request attribute, which forwardHtmlResponse later
 * reads to build the error body and dispatch it to "/RestAPIResponse.do". The static root
 * dispatcher is reassigned on every forwardHtmlResponse call.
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

public class RestAPIFilter implements RestAPIConstants
{
	private static Logger out = Logger.getLogger("ADSLogger");
	private static RequestDispatcher root = null;
	private static FilterConfig config = null;

	/**
	 * The JSONObject parameter config shadows the static FilterConfig field of the same name;
	 * inside this method config means the JSON settings.
	 */
	public static void doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject config) throws Exception
	{
		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		String productName = httpServletRequest.getParameter(PRODUCT_NAME);
		String handshakeKey = httpServletRequest.getParameter(HANDSHAKE_KEY);
		String responseType = httpServletRequest.getParameter(RESPONSE_TYPE);
		String userName = httpServletRequest.getParameter(USER_NAME);
		String domainName = httpServletRequest.getParameter(DOMAIN_NAME);
		String requestURI = httpServletRequest.getRequestURI();
		String contextPath = httpServletRequest.getContextPath();
		// replaceFirst treats contextPath as a regular expression; for "/app/api/list" with
		// context "/app" the result is "/api/list", and an empty context path leaves the URI
		// unchanged.
		requestURI = requestURI.replaceFirst(contextPath, "");
		out.log(Level.INFO, "productHost "+httpServletRequest.getRemoteHost());
		out.log(Level.INFO, "productName "+productName);
		// the key itself is a secret and is never written to the log
		out.log(Level.INFO, "handshakeKey "+(handshakeKey != null ? "******" : null));
		out.log(Level.INFO, "responseType "+responseType);
		out.log(Level.INFO, "userName "+userName);
		out.log(Level.INFO, "domainName "+domainName);
		out.log(Level.INFO, "requestURI "+requestURI);
		out.log(Level.INFO, "contextPath "+contextPath);
		
		try
		{
			// Set before any check so forwardHtmlResponse finds a handler even if API lookup
			// fails; overwritten at the later step once the API is known.
			servletRequest.setAttribute(API_ERROR_HANDLER_CLASS, config.has(API_ERROR_HANDLER_CLASS) ? config.getString(API_ERROR_HANDLER_CLASS) : null);
			Properties parameters = getParameters(httpServletRequest);
			// Double slashes are collapsed first, so "/api//list" looks up "/api/list".
			JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//", "/"), parameters);
			if(apiDetails == null)
			{
				throw new Exception(RestAPIErrorHandlerImpl.API_NOT_FOUND);
			}
			
			String apiAuthClass;
			String apiErrorClass;
			// The per-API classes are used only as a pair; if either is missing, both come from
			// the filter configuration, where each may be null.
			if(apiDetails.has(API_AUTHORIZATION_CLASS) && apiDetails.has(API_ERROR_HANDLER_CLASS))
			{
				apiAuthClass = apiDetails.getString(API_AUTHORIZATION_CLASS);
				apiErrorClass = apiDetails.getString(API_ERROR_HANDLER_CLASS);
			}
			else
			{
				apiAuthClass = config.has(API_AUTHORIZATION_CLASS) ? config.getString(API_AUTHORIZATION_CLASS) : null;
				apiErrorClass = config.has(API_ERROR_HANDLER_CLASS) ? config.getString(API_ERROR_HANDLER_CLASS) : null;
			}
			servletRequest.setAttribute(API_ERROR_HANDLER_CLASS, apiErrorClass);
			
			if(!RestAPIUtil.isParameterAuthorized(apiDetails.getLong(API_ID), parameters))
			{
				throw new Exception(RestAPIErrorHandlerImpl.INVALID_PARAMS);
			}
			
			if(!apiDetails.getBoolean(IS_ALLOWED_ON_DEMO) && CommonUtil.isDemo()) 
			{
				throw new Exception(RestAPIErrorHandlerImpl.URL_RESTRICTED_FOR_DEMO);
			}
			
			// Order matters: parameter and demo checks run before any network call to the caller's
			// product.
			if(apiDetails.getBoolean(IS_HS_REQUIRED))
			{
				if (productName == null || handshakeKey == null) 
				{
					throw new Exception(RestAPIErrorHandlerImpl.INVALID_PARAMS);
				}
				// And Checking with Handshake
				{
					out.log(Level.INFO, "Inside Handshake ");
				
					String url = RestAPIUtil.getAPIURL(productName, HSKEY_AUTHENTICATOR);
					// Sends this server's own product name together with the key the caller
					// supplied, asking the caller's authenticator to confirm it.
					String params = PRODUCT_NAME + "=" + URLEncoder.encode(CommonUtil.getProductName()) + "&" + HANDSHAKE_KEY + "=" + URLEncoder.encode(handshakeKey);
					String result = RestAPIUtil.getConnectionResult(url, params);
					// Only a reply equal to "Success", ignoring case, passes; any other text fails
					// the handshake.
					if (!result.equalsIgnoreCase("Success")) 
					{
						throw new Exception(RestAPIErrorHandlerImpl.HSKEY_AUTH_FAILED);
					}	
					out.log(Level.INFO, "Handshake Completed");
				}
			}
			
			// A null apiAuthClass makes forName throw, which is caught below and rethrown like
			// every other failure.
			Class classToInvoke = Class.forName(apiAuthClass);
			RestAPIAuthorization apiAuth = (RestAPIAuthorization) classToInvoke.newInstance();
			if (!apiAuth.isAuthorized(httpServletRequest))
			{
				throw new Exception(RestAPIErrorHandlerImpl.USER_NOT_AUTH);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception in RestAPIFilter doAction(): ", e);
			// The same exception is rethrown after logging, so its error-code message reaches the
			// caller unchanged.
			throw e;
		}
	}
	
	public static void forwardHtmlResponse(String resType, String errorCode, ServletRequest servletRequest, ServletResponse servletResponse, FilterConfig config)
	{
		try
		{
			String resultResponse = null;
			Class classToInvoke = Class.forName((String) servletRequest.getAttribute(API_ERROR_HANDLER_CLASS));
			RestAPIErrorHandler errorHandler = (RestAPIErrorHandler) classToInvoke.newInstance();
			Properties statusProps = errorHandler.getErrorProperties(errorCode);
			// Only a null or "json" type builds a body; any other value leaves resultResponse null
			// and RESPONSE is set to null.
			if(resType == null || resType.equalsIgnoreCase("json"))
			{
				resultResponse = CommonUtil.getJSONString(statusProps);
			}
			out.log(Level.INFO, "Error occured in filter : " + resultResponse);		
			
			servletRequest.setAttribute("RESPONSE", resultResponse);
			root = config.getServletContext().getRequestDispatcher("/RestAPIResponse.do");
			// A committed response can no longer be forwarded, so the result is included into the
			// existing output instead.
			if (servletResponse.isCommitted()) 
			{
				root.include(servletRequest, servletResponse);
			}
			else
			{
				root.forward(servletRequest, servletResponse);
			}
		}
		catch(Exception e)
		{
			// Any failure here, including a missing handler attribute, is logged and swallowed, so
			// the client may get no error body.
			out.log(Level.INFO, " ", e);
		}
	}
	
	private static Properties getParameters(HttpServletRequest request) 
	{
		Properties properties = new Properties();
		Enumeration<String> paramNames = request.getParameterNames();
		while(paramNames.hasMoreElements())
		{
			String paramName = paramNames.nextElement();
			// getParameter returns only the first value, so a repeated parameter keeps just its
			// first occurrence.
			properties.put(paramName, request.getParameter(paramName));
		}
		return properties;
	}
}
