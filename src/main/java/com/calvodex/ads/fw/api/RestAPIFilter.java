/*
 * Gatekeeps REST API requests before they reach their handlers. doAction looks up the API's
 * details from the request path and parameters, picks the authorization and error-handler class
 * names from those details or the supplied config, and stores them as request attributes. It then
 * checks parameters, demo mode, an optional handshake with the calling product, and authorization.
 * Each failure throws an Exception whose message is an error code; the catch blocks pass that code
 * to forwardHtmlResponse or forwardJSONResponse, which load the named error handler by reflection
 * and write its properties. The static apiErrorClass is shared by all requests and is the fallback
 * handler class whenever the request has no API_ERROR_HANDLER attribute.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Checks whether REST API requests and their parameters are authorized
 * and reports errors through the configured error handler.
 * 
 */
public class RestAPIFilter implements RestAPIConstants {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Holds the dispatcher from the most recent forwardHtmlResponse call; it is reassigned on
     * every call.
     */
    private static RequestDispatcher root = null;
    private static FilterConfig config = null;
    /**
     * Last error-handler class name chosen by doAction, written on the not-found and non-exposed
     * paths and read as a fallback by both forward methods; because it is static, one request's
     * value is seen by the next.
     */
    private static String apiErrorClass = null;
    /**
     * Created on the first exposed request whose API has a SERVLET_CLASS_NAME, then reused for all
     * later ones.
     */
    private static ServletAPI servletAPI = null;
    /**
     * Method to check if the request and its parameters are authorized.
     * @param servletRequest The request to process
     * @param servletResponse The response associated with the request.
     * @param config The API configuration.
     * @param filterConfig The filter configuration.
     * @return true if the request should continue, false if a response has already been written.
     */
    public static boolean doAction(ServletRequest servletRequest,
            ServletResponse servletResponse, JSONObject config,
            FilterConfig filterConfig) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        String productName = httpServletRequest.getParameter("PRODUCT_NAME");
        String handshakeKey = httpServletRequest.getParameter("HANDSHAKE_KEY");
        String responseType = httpServletRequest.getParameter("RESPONSE_TYPE");
        String userName = httpServletRequest.getParameter("userName");
        String domainName = httpServletRequest.getParameter("domainName");
        String requestURI = httpServletRequest.getRequestURI();
        String contextPath = httpServletRequest.getContextPath();
        // Removes the context path so the lookup uses the application-relative path, e.g.
        // "/app/api/users" with context "/app" becomes "/api/users".
        requestURI = requestURI.replaceFirst(contextPath, "");
        out.log(Level.INFO, "productHost "+httpServletRequest.getRemoteHost());
        out.log(Level.INFO, "productName "+productName);
        out.log(Level.INFO, "responseType "+responseType);
        out.log(Level.INFO, "userName "+userName);
        out.log(Level.INFO, "domainName "+domainName);
        out.log(Level.INFO, "requestURI "+requestURI);
        out.log(Level.INFO, "contextPath "+contextPath);
        try {
            Properties parameters = getParameters(httpServletRequest);
            // Collapses doubled slashes before the lookup, so "/api//users" is looked up as
            // "/api/users".
            JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//","/"), parameters);
            if(apiDetails == null) {
                // With no matching API there are no per-API classes, so the config's handler (or
                // the previous static value) is recorded so that API_NOT_FOUND can still be
                // formatted.
                RestAPIFilter.apiErrorClass = config.optString("API_ERROR_HANDLER", RestAPIFilter.apiErrorClass);
                httpServletRequest.setAttribute("API_ERROR_HANDLER", config.optString("API_ERROR_HANDLER", RestAPIFilter.apiErrorClass));
                throw new Exception(RestAPIErrorHandlerImpl.API_NOT_FOUND);
            }
            // A missing IS_API_EXPOSED key counts as not exposed.
            boolean isAPIExposed = apiDetails.has("IS_API_EXPOSED") && apiDetails.getBoolean("IS_API_EXPOSED");
            if(isAPIExposed) {
                // Precedence for exposed APIs: the API's own entry wins, then the config entry,
                // then the built-in auth-token classes.
                String apiAuthClass = (config.has("EXPOSED_API_AUTHORIZATION")) ? config.getString("EXPOSED_API_AUTHORIZATION") : "com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenAuthorization";
                String apiErrorClass = (config.has("EXPOSED_API_ERROR_HANDLER")) ? config.getString("EXPOSED_API_ERROR_HANDLER") : "com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenErrorHandler";
                apiAuthClass = apiDetails.has("API_AUTHORIZATION") ? apiDetails.getString("API_AUTHORIZATION") : apiAuthClass;
                apiErrorClass = apiDetails.has("API_ERROR_HANDLER") ? apiDetails.getString("API_ERROR_HANDLER") : apiErrorClass;
                httpServletRequest.setAttribute("API_AUTHORIZATION", apiAuthClass);
                httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);
            } else {
                String apiAuthClass;
                String apiErrorClass;
                // The API's own classes are used only when both are present; otherwise both come
                // from config and either may be null, so a lone per-API entry is ignored.
                if(apiDetails.has("API_AUTHORIZATION") && apiDetails.has("API_ERROR_HANDLER")) {
                    apiAuthClass = apiDetails.getString("API_AUTHORIZATION");
                    apiErrorClass = apiDetails.getString("API_ERROR_HANDLER");
                } else {
                    apiAuthClass = config.has("API_AUTHORIZATION") ? config.getString("API_AUTHORIZATION"): null;
                    apiErrorClass = config.has("API_ERROR_HANDLER") ? config.getString("API_ERROR_HANDLER"): null;
                }
                // Kept as the fallback for error forwarding when the request attribute is
                // unavailable.
                RestAPIFilter.apiErrorClass = apiErrorClass;
                httpServletRequest.setAttribute("API_AUTHORIZATION", apiAuthClass);
                httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);
            }
            // Checks run in this order: parameters, demo restriction, handshake; the first failure
            // throws and skips the rest.
            if(!RestAPIUtil.isParameterAuthorized(apiDetails.getLong("API_ID"), parameters)) {
                throw new Exception(RestAPIErrorHandlerImpl.INVALID_PARAMS);
            }
            // IS_ALLOWED_ON_DEMO and IS_HS_REQUIRED must be present in the API details, because
            // getBoolean throws on a missing key and that exception reaches the outer catch.
            if(!apiDetails.getBoolean("IS_ALLOWED_ON_DEMO") && CommonUtil.isDemo()) {
            	throw new Exception(RestAPIErrorHandlerImpl.URL_RESTRICTED_FOR_DEMO );
            }
            
            if(apiDetails.getBoolean("IS_HS_REQUIRED")) {
	        	// A handshake needs both PRODUCT_NAME and HANDSHAKE_KEY; if either is absent the
	        	// request fails with INVALID_PARAMS.
	        	if (productName != null && handshakeKey != null) {
	        	    out.log(Level.INFO, "Inside Handshake ");
	        	    String result = "";
	        	    String url = RestAPIUtil.getAPIURL(productName, "HSKEY_AUTHENTICATOR");
	        	    // ServiceNow gets the handshake details as a JSON payload
	        	    if (productName.equalsIgnoreCase("ServiceNow")) {
	        	        JSONObject payLoad = new JSONObject();
	        	        // The endpoint is chosen by the caller's product name, but the payload
	        	        // carries this application's own product name together with the caller's
	        	        // key.
	        	        payLoad.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
	        	        payLoad.put("HANDSHAKE_KEY", URLEncoder.encode(handshakeKey));
	        	        Properties requestHeaders = new Properties();
	        	        requestHeaders.put("Content-Type", "application/json;charset=UTF-8");
	        	        Properties params = new Properties();
	        	        params.put("header", requestHeaders);
	        	        params.put("rawPayLoad", payLoad.toString());
	        	        params.put("method", "post");
	        	        result = RestAPIUtil.getConnectionResult(url, params);
	        	    } else {
	        	        // Other products get a form-encoded body, e.g. "PRODUCT_NAME=<this
	        	        // app>&HANDSHAKE_KEY=<key>".
	        	        String params = new StringBuilder().append("PRODUCT_NAME=")
	        	                .append(URLEncoder.encode(CommonUtil.getProductName())).append("&")
	        	                .append("HANDSHAKE_KEY").append("=").append(URLEncoder.encode(handshakeKey)).toString();
	        	        result = RestAPIUtil.getConnectionResult(url, params);
	        	    }
	                // Only a reply of "Success", in any letter case, passes the handshake.
	                if(!result.equalsIgnoreCase("Success")) {
	                    throw new Exception(RestAPIErrorHandlerImpl.HSKEY_AUTH_FAILED);
	                }
	                out.log(Level.INFO, "Handshake Completed");
	            } else {
	                throw new Exception(RestAPIErrorHandlerImpl.INVALID_PARAMS);
	            }
	        }
            // Records the API id on the request for code further down the chain.
            httpServletRequest.setAttribute("API_ID", apiDetails.getLong("API_ID"));
            if(!isAPIExposed) {
                if(userName != null) {
                    String serviceName = httpServletRequest.getParameter("serviceName");
                    // When isProductUser is "true" (case-insensitive), the supplied domain is
                    // replaced by the application's own domain before the credential is built.
                    if(Boolean.valueOf(httpServletRequest.getParameter("isProductUser"))) {
                        domainName = CommonUtil.getApplicationDomainName();
                    }
                    Credential credential = AuthDBUtil.constructCredential(userName, serviceName, domainName);
                    // The thread's credential is replaced only when the new one is non-empty and
                    // either none is set or it belongs to a different account, so a repeat call
                    // for the same account keeps the existing credential.
                    if(!credential.isEmpty() && (AuthUtil.getUserCredential()==null || !AuthUtil.getUserCredential().getAccountId().equals(credential.getAccountId()))){
                        AuthUtil.setUserCredential(credential);
                    }
                }
                // The authorization class is loaded by name and created through its no-argument
                // constructor; any failure here goes to the outer catch.
                Class classToInvoke = Class.forName((String)httpServletRequest.getAttribute("API_AUTHORIZATION"));
                RestAPIAuthorization apiAuth = (RestAPIAuthorization)classToInvoke.newInstance();
                if(!apiAuth.isAuthorized(httpServletRequest)) {
                    throw new Exception(RestAPIErrorHandlerImpl.USER_NOT_AUTH);
                }
            } else {
                // Errors on the exposed path are caught here and written as JSON through
                // forwardJSONResponse, with codes such as AT003 or AT002, instead of going through
                // the HTML forward.
                try {
                    if(!isAllowedHTTPMethod(httpServletRequest.getMethod(), apiDetails.getLong("API_ID"))) {
                        throw new Exception("AT003");
                    }
                    String apiAuthClass = (String)httpServletRequest.getAttribute("API_AUTHORIZATION");
                    Class classToInvoke = Class.forName(apiAuthClass);
                    RestAPIAuthorization apiAuth = (RestAPIAuthorization)classToInvoke.newInstance();
                    if(!apiAuth.isAuthorized(httpServletRequest)) {
                        throw new Exception("AT002");
                    }
                    // Without SERVLET_CLASS_NAME the request continues down the chain; otherwise
                    // it is answered here and false stops the chain.
                    if(!apiDetails.has("SERVLET_CLASS_NAME")) {
                        return true;
                    }
                    // init runs once, before the first dispatch, and the instance is then kept.
                    if(servletAPI == null) {
                        servletAPI = new ServletAPI();
                        servletAPI.init();
                    }
                    // Only GET, POST, PUT and DELETE are dispatched; any other method matches no
                    // case and nothing is written here.
                    switch(httpServletRequest.getMethod()) {
                        case "GET" : servletAPI.doGet(httpServletRequest, (HttpServletResponse) servletResponse);
                            break;
                        case "POST" : servletAPI.doPost(httpServletRequest, (HttpServletResponse) servletResponse);
                            break;
                        case "PUT" : servletAPI.doPut(httpServletRequest, (HttpServletResponse) servletResponse);
                            break;
                        case "DELETE" : servletAPI.doDelete(httpServletRequest, (HttpServletResponse) servletResponse);
                            break;
                    }
                } catch(Exception e) {
                    out.log(Level.INFO, "Exception in RestAPIFilter doAction(): ", e);
                    forwardJSONResponse(e.getMessage(), servletRequest, servletResponse);
                }
                // Returned both after a successful dispatch and after an error response, since
                // either way the response has been handled.
                return false;
            }
            return true;
        } catch(Exception e) {
            out.log(Level.INFO, "Exception in RestAPIFilter doAction(): ", e);
            // Errors from the lookup and the non-exposed path are reported here, in the format
            // chosen by RESPONSE_TYPE.
            forwardHtmlResponse(responseType, e.getMessage(), servletRequest, servletResponse, filterConfig);
            return false;
        }
    }
    
    public static void forwardHtmlResponse(String resType, String errorCode,
            ServletRequest servletRequest, ServletResponse servletResponse, FilterConfig config) {
        try {
            String resultResponse = null;
            Object errorClassAttr = servletRequest.getAttribute("API_ERROR_HANDLER");
            // The class set on the request by doAction takes precedence over the shared static
            // fallback.
            Class classToInvoke = Class.forName(errorClassAttr != null ? errorClassAttr.toString() : RestAPIFilter.apiErrorClass);
            RestAPIErrorHandler errorHandler = (RestAPIErrorHandler)classToInvoke.newInstance();
            Properties statusProps = errorHandler.getErrorProperties(errorCode);
            // Only a missing or "json" response type produces a body; any other type leaves
            // RESPONSE null.
            if(resType == null || resType.equalsIgnoreCase("json")) {
                resultResponse = CommonUtil.getJSONString(statusProps);
            }
            out.log(Level.INFO, "Error occured in filter : "+resultResponse);
            servletRequest.setAttribute("RESPONSE", resultResponse);
            // The error text reaches /RestAPIResponse.do through the RESPONSE request attribute
            // set just above.
            root = config.getServletContext().getRequestDispatcher("/RestAPIResponse.do");
            // The servlet API does not allow forward once the response is committed, so include is
            // used in that case.
            if (servletResponse.isCommitted()) {
                root.include(servletRequest, servletResponse);
            } else {
                root.forward(servletRequest, servletResponse);
            }
        } catch(Exception e) {
            out.log(Level.INFO," ",e);
        }
    }
 /**
  * Method to write the error properties for an error code as the JSON response.
  * @param errorCode - error code.
  * @param request - the request.
  * @param response - the response the error details are written to.
  */
    public static void forwardJSONResponse(String errorCode,ServletRequest request, ServletResponse response ) {
        try{
            // Resolves the handler class the same way as forwardHtmlResponse: the request
            // attribute first, then the static fallback.
            String apiErrorClass = (request.getAttribute("API_ERROR_HANDLER") != null) ? (String)request.getAttribute("API_ERROR_HANDLER") : RestAPIFilter.apiErrorClass ;
            Class classToInvoke = Class.forName(apiErrorClass);
            RestAPIErrorHandler errorHandler = (RestAPIErrorHandler)classToInvoke.newInstance();
            Properties statusProps = errorHandler.getErrorProperties(errorCode);
            CommonUtil.setResponseJSON((HttpServletResponse)response, CommonUtil.getJSONString(statusProps));
        } catch(Exception ex) {
            out.log(Level.INFO, " ",ex);
        }
    }
    
    /**
     * Copies the first value of each request parameter into a Properties; parameters with a null
     * value are skipped because Properties does not accept null values.
     */
    private static Properties getParameters(HttpServletRequest request) {
        Properties properties = new Properties();
        Enumeration<String> paramNames = request.getParameterNames();
        String paramName = null;
        String paramValue = null;
        while(paramNames.hasMoreElements()) {
            paramName = paramNames.nextElement();
            paramValue = request.getParameter(paramName);
            if(paramValue != null) {
                properties.put(paramName, paramValue);
            }
        }
        return properties;
    }
    
    /**
     * The HTTP method must match an allowed entry exactly, including case, e.g. "GET" but not
     * "get".
     */
    public static boolean isAllowedHTTPMethod(String method, long apiId) {
        List<String> allowedMethods = RestAPIUtil.getAllowedMethods(apiId);
        return allowedMethods.contains(method);
    }

    /**
     * Resolves and stores the classes the same way as the exposed branch of doAction, but sets
     * them only for exposed APIs; any exception, including a lookup that returns null, ends in
     * false.
     */
    public static boolean isAPIExposed(HttpServletRequest httpServletRequest, JSONObject config) {
        String requestURI = httpServletRequest.getRequestURI();
        String contextPath = httpServletRequest.getContextPath();
        requestURI = requestURI.replaceFirst(contextPath, "");
        try {
            Properties parameters = getParameters(httpServletRequest);
            JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//","/"), parameters);
            if(apiDetails.has("IS_API_EXPOSED") && apiDetails.getBoolean("IS_API_EXPOSED")) {
                String apiAuthClass = (config.has("EXPOSED_API_AUTHORIZATION")) ? config.getString("EXPOSED_API_AUTHORIZATION") : "com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenAuthorization";
                String apiErrorClass = (config.has("EXPOSED_API_ERROR_HANDLER")) ? config.getString("EXPOSED_API_ERROR_HANDLER") : "com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenErrorHandler";
                apiAuthClass = apiDetails.has("API_AUTHORIZATION") ? apiDetails.getString("API_AUTHORIZATION") : apiAuthClass;
                apiErrorClass = apiDetails.has("API_ERROR_HANDLER") ? apiDetails.getString("API_ERROR_HANDLER") : apiErrorClass;
                httpServletRequest.setAttribute("API_AUTHORIZATION", apiAuthClass);
                httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);
                return true;
            }
            return false;
        } catch(Exception ex) {
            out.log(Level.INFO, "Unable to get api details. ",ex);
        }
        return false;
    }
}
