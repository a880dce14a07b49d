/*
 * Decides whether an incoming REST request may go on. When it may not, it writes the error
 * response itself and returns false. doAction normalizes the URI and looks up the API's details.
 * It picks the authorization and error-handler classes from the per-API details, the filter config
 * or built-in defaults, then runs the parameter, demo-mode, optional handshake and authorization
 * checks in that order. checkHandshake accepts either a framework token or a handshake key checked
 * by a remote call, and checkExposedAPI authorizes exposed APIs with a class named in a request
 * attribute. Both error writers take the handler class from the API_ERROR_HANDLER request
 * attribute first and the static apiErrorClass field second, so the attribute is set before any
 * check can fail.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.authorization.authtoken.ADSAuthScopeHandler;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthToken;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <p>
 * This class will intercept all incoming rest api requests and validates with configured
 * authentication class.
 * </p>
 */
public class RestAPIFilter implements RestAPIConstants {
  /**
   * Instance of Logger class used to log.
   */
  private static Logger logger = Logger.getLogger("ADSLogger");
  private static RequestDispatcher root = null;
  /**
   *holds RestAPIErrorHandler class from the filter configuration or the api details.
   */
  private static String apiErrorClass = null;

  /**
   * <p>
   * Validates the incoming rest api request and writes an error response when it is rejected.
   * </p>
   * @param servletRequest
   * @param servletResponse
   * @param config
   * @param filterConfig
   * @return boolean
   */
  public static boolean doAction(ServletRequest servletRequest,
      ServletResponse servletResponse, JSONObject config,
      FilterConfig filterConfig) {
    // Of the request parameters read here, only responseType is used later, to choose the error
    // format; the others are only logged.
    HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
    String productName = httpServletRequest.getParameter("PRODUCT_NAME");
    String responseType = httpServletRequest.getParameter("RESPONSE_TYPE");
    String userName = httpServletRequest.getParameter("userName");
    String domainName = httpServletRequest.getParameter("domainName");
    String requestURI = httpServletRequest.getRequestURI();
    String contextPath = httpServletRequest.getContextPath();
    // Stripping the context path and collapsing doubled slashes gives the form that the API lookup
    // and the URL pattern below are matched against; for example, context /ads and URI
    // /ads/RestAPI//WC/x become /RestAPI/WC/x.
    requestURI = requestURI.replaceFirst(contextPath, "");
    requestURI = requestURI.replaceAll("//", "/");
    logger.log(Level.INFO, "productHost " + httpServletRequest.getRemoteHost());
    logger.log(Level.INFO, "productName " + productName);
    logger.log(Level.INFO, "responseType " + responseType);
    logger.log(Level.INFO, "userName " + userName);
    logger.log(Level.INFO, "domainName " + domainName);
    logger.log(Level.INFO, "requestURI " + requestURI);
    logger.log(Level.INFO, "contextPath " + contextPath);
    logger.log(Level.FINE, "requestMethod " + httpServletRequest.getMethod());
    try {
      String apiAuthClass = null;
      // This local shadows the static field. It is stored as a request attribute at once so that
      // an exception thrown before the handler is chosen, such as a missing API, is still reported
      // through the configured default handler.
      String apiErrorClass = config.optString("API_ERROR_HANDLER","com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl");
      httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);
      Properties parameters = RestAPIUtil.getParameters(httpServletRequest);
      JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI, parameters);
      // A URI with no registered API details ends in code 00000006 through the catch block below.
      if(apiDetails == null) {
        throw new Exception("00000006");
      }
      // Only an explicit true marks the API as exposed. A missing key counts as not exposed, while
      // a non-boolean value makes getBoolean throw and the request fail.
      boolean isAPIExposed = apiDetails.has("IS_API_EXPOSED") && apiDetails.getBoolean("IS_API_EXPOSED");

      // When this flag is set, the authorization check at the end runs even if the URI does not
      // match the configured URL pattern.
      boolean isAPIAuthDefined = false;
      if(isAPIExposed) {
        apiAuthClass = config.optString("EXPOSED_API_AUTHORIZATION","com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenAuthorization");
        apiErrorClass = config.optString("EXPOSED_API_ERROR_HANDLER","com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenErrorHandler");
        // For an exposed API the per-API value overrides the config value, which in turn overrides
        // the built-in default.
        apiAuthClass = apiDetails.optString("API_AUTHORIZATION",apiAuthClass);
        apiErrorClass = apiDetails.optString("API_ERROR_HANDLER",apiErrorClass);
        // The exposed path never instantiates apiAuthClass here; checkExposedAPI reads this
        // attribute instead.
        httpServletRequest.setAttribute("API_AUTHORIZATION", apiAuthClass);
      }
      else if(apiDetails.has("API_AUTHORIZATION") && apiDetails.has("API_ERROR_HANDLER")) {
        // A non-exposed API uses its own classes only when it names both an authorization class
        // and an error handler; otherwise the config values or defaults apply.
        apiAuthClass = apiDetails.optString("API_AUTHORIZATION",null);
        apiErrorClass = apiDetails.optString("API_ERROR_HANDLER",null);
        isAPIAuthDefined = true;
      }
      else {
        apiAuthClass = config.optString("API_AUTHORIZATION","com.calvodex.ads.fw.api.RestAPIAuthorizationImpl");
        apiErrorClass = config.optString("API_ERROR_HANDLER","com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl");
      }
      // The static copy is the fallback the two error writers use when the request carries no
      // handler attribute. Being static, it holds the value chosen for the latest request that got
      // this far.
      RestAPIFilter.apiErrorClass = apiErrorClass;
      httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);

      // getLong and getBoolean throw when API_ID or the demo or handshake flags are missing. Such
      // exceptions are caught below, and their message is passed on as the error code.
      if(!(RestAPIUtil.isParameterAuthorized(apiDetails.getLong("API_ID"), parameters))) {//checking whether the parameters are authorized for the api
        throw new Exception("00000007");
      }
      //checks whether allowed on demo mode
      if(!apiDetails.getBoolean("IS_ALLOWED_ON_DEMO") && CommonUtil.isDemo()) {
        throw new Exception("00000014");
      }
      
      // checkHandshake writes its own error response, so a failed handshake returns false here
      // without a second write.
      if(apiDetails.getBoolean("IS_HS_REQUIRED")) {
        if(!(checkHandshake(servletRequest, servletResponse,apiDetails,filterConfig))) {
          return false;
        }
      }

      // API_ID is published as a request attribute only after the handshake has passed.
      httpServletRequest.setAttribute("API_ID",apiDetails.getLong("API_ID"));
      // Exposed APIs end here. checkExposedAPI does the method and authorization checks, and the
      // URL-pattern check below is skipped.
      if(isAPIExposed) {
        if(!checkExposedAPI(servletRequest, servletResponse,  apiDetails)) {
          return false;
        }
        return true;
      }

      // Reflection failures, such as an unknown class name or a class that is not a
      // RestAPIAuthorization, land in the catch block like any other rejection.
      Class classToInvoke = Class.forName(apiAuthClass);
      RestAPIAuthorization apiAuth = (RestAPIAuthorization)classToInvoke.newInstance();

      // Pattern.matches needs the whole normalized URI to match. With the default pattern,
      // /RestAPI/WC/list is authorized, while /RestAPI/list skips authorization unless
      // isAPIAuthDefined is set.
      String apiAuthUrlPattern = config.optString("API_AUTH_URL_PATTERN","/RestAPI/WC/.*");
      if(isAPIAuthDefined || Pattern.matches(apiAuthUrlPattern, requestURI) ) {
        if(!apiAuth.isAuthorized(httpServletRequest)) {
          throw new Exception("00000009");
        }
      }
    }
    catch (Exception e) {
      logger.log(Level.INFO, "Exception in RestAPIFilter doAction(): ", e);
      // The exception message becomes the error code that the handler maps to a response, so
      // failures are thrown with their code as the message.
      forwardHtmlResponse(responseType,e.getMessage(),servletRequest, servletResponse,filterConfig);
      return false;
    }
    return true;
  }

  /**
   * Runs the handshake for APIs that need one and returns true on success; on failure it writes
   * the error response itself and returns false. Token errors are answered as JSON through the
   * token error handler, while method, key and remote-check errors go through forwardHtmlResponse.
   */
  private static boolean checkHandshake(ServletRequest servletRequest, ServletResponse servletResponse,
      JSONObject apiDetails,FilterConfig filterConfig) {
	HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
	// This runs outside the try, so an exception here goes to doAction's catch instead of the
	// handlers below.
	String token = ADSAuthTokenHandler.getFwToken(httpServletRequest);
    try {
        // A method not listed for the API fails with 00000017 before either handshake path runs.
        if(!isAllowedHTTPMethod(httpServletRequest.getMethod(), apiDetails.getLong("API_ID"))) {
            throw new Exception("00000017");
        }
        boolean isAccessTokenAPI = apiDetails.getString("API_NAME").equals("GET_ACCESS_TOKEN");
        boolean isTokenHandshake = apiDetails.getBoolean("TOKEN_HANDSHAKE");
      
      	// The token path runs only when a token is present and the API either allows token
      	// handshakes or is the access-token API. Otherwise the handshake-key path is taken, even
      	// when a token is present.
      	if(token != null && (isTokenHandshake || isAccessTokenAPI)){
      		try{
      			logger.info("Inside handshake using token.");
	      		ADSAuthToken authtoken;
	      		// The access-token API expects a refresh token; every other API expects an access
	      		// token.
	      		if(isAccessTokenAPI){
	      			authtoken = ADSAuthTokenHandler.getRefreshTokenInstance(token);
	      		}
	      		else{
	      			authtoken = ADSAuthTokenHandler.getAccessTokenInstance(token);
	      		}
	      		if(!authtoken.isValid()){
        		    throw new Exception("AT001"); //Unable to validate token
        		}
	      		// Scopes are checked only for access tokens and only when scope restriction is on.
	      		// A token with an account maps that account's roles to APIs; any other token maps
	      		// its product id.
	      		if(!isAccessTokenAPI && ADSAuthScopeHandler.getADSAuthTokenInterface().isScopesRestricted()){
	      			Set<Long> apis;
	      			if(authtoken.getAccountId() != null) {
	      				Set<Long> roles = ADSAuthTokenHandler.getADSAuthTokenInterface().getRoles(authtoken.getAccountId());
	      				apis = ADSAuthScopeHandler.getMappedAPIs(roles);
	      			}
	      			else {
	      				apis = ADSAuthScopeHandler.getMappedAPIs(authtoken.getProductId());
	      			}
        		    // An empty mapping sets no limit, while a non-empty one must contain this
        		    // API_ID.
        		    if(!apis.isEmpty() && !apis.contains(apiDetails.getLong("API_ID"))) {
        			  throw new Exception("AT002");//The token's scopes do not include this API
        		    }
        		}
      		}
      		catch(Exception ex){
      			logger.log(Level.FINE,"Exception in Rest API token handshake: ",ex);
      		    // Overriding the attribute makes forwardJSONResponse use the token error handler.
      		    // Returning here keeps these failures away from the outer catch.
      		    servletRequest.setAttribute("API_ERROR_HANDLER", "com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenErrorHandler");
      		    forwardJSONResponse(ex.getMessage(), servletRequest, servletResponse);
			    return false;
      		}
      	}
      	else{
      		String productName = httpServletRequest.getParameter("PRODUCT_NAME");
          
          	String handshakeKey = httpServletRequest.getParameter("HANDSHAKE_KEY");
          
          	// For GET requests the key may also be passed in the Authorization header
      		if (handshakeKey == null && httpServletRequest.getMethod().equalsIgnoreCase(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.GET.toString())) {
      			//Authorization	HANDSHAKE_KEY <key>
      			String authzType = "HANDSHAKE_KEY ";

      			// Only GET requests fall back to the Authorization header, and only when it starts
      			// with the exact prefix including its trailing space; "HANDSHAKE_KEY k1" yields
      			// k1, while "Bearer k1" leaves the key null.
      			String authz = httpServletRequest.getHeader("Authorization");
      			String key = (authz != null && authz.startsWith(authzType)) ? authz.substring(authzType.length()) : null;

      			handshakeKey = key;
      		}
      
      		// A missing product name or key is rejected with 00000007 through the outer catch.
      		if (productName == null || handshakeKey == null) {
      			throw new Exception("00000007");
      		}
      
      		logger.log(Level.INFO,"Inside Handshake using HS_KEY");
      		String result = "";
      	  //get the URL that verifies the handshake key
      
      		String url = RestAPIUtil.getAPIURL(productName, "HSKEY_AUTHENTICATOR");
      		// For one product name the key is sent as a JSON POST body with a UTF-8 content type;
      		// every other product gets a form-style parameter string. Both send this application's
      		// own product name, while the request's PRODUCT_NAME only selects the URL.
      		if(productName.equalsIgnoreCase("ServiceNow")) {
      			JSONObject payLoad = new JSONObject();
      			payLoad.put("PRODUCT_NAME",URLEncoder.encode(CommonUtil.getProductName()));
      			payLoad.put("HANDSHAKE_KEY",URLEncoder.encode(handshakeKey));
      			Properties requestHeaders = new Properties();
      			requestHeaders.put("Content-Type", "application/json;charset=UTF-8");
      			Properties params = new Properties();
      			params.put("header", requestHeaders);
      			params.put("rawPayLoad", payLoad.toString());
      			params.put("method", "post");
      			result = RestAPIUtil.getConnectionResult(url,params);
      		}
      		else {
      			String params = "PRODUCT_NAME"+"="+URLEncoder.encode(CommonUtil.getProductName())+"&"+"HANDSHAKE_KEY"+"="+URLEncoder.encode(handshakeKey);
      			result = RestAPIUtil.getConnectionResult(url,params);
      		}
      
      		// Any reply other than Success, compared ignoring case, rejects the request with
      		// 00000003.
      		if(!result.equalsIgnoreCase("Success")) { //if responded success allow to executes the rest API
      			throw new Exception("00000003");
      		}
      	}
  	  
      
    }
    catch (Exception ex) {
      logger.log(Level.INFO, "Exception in Rest API Filter handshake: ", ex);
      String responseType = httpServletRequest.getParameter("RESPONSE_TYPE");
      // RESPONSE_TYPE is read again here because doAction does not pass it in.
      forwardHtmlResponse(responseType, ex.getMessage(), servletRequest, servletResponse,filterConfig);
      return false;
    }
    logger.log(Level.INFO, "Handshake Completed");
    return true;
  }

  /**
   * Authorizes a request for an exposed API. It checks the HTTP method, then instantiates the
   * class named by the API_AUTHORIZATION request attribute, which doAction or isAPIExposed must
   * set first, and asks it to authorize. Every failure is written as JSON and reported as false.
   */
  private static boolean checkExposedAPI(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject apiDetails) {
	HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
	try {
	  if(!isAllowedHTTPMethod(httpServletRequest.getMethod(), apiDetails.getLong("API_ID"))) {
	    throw new Exception("AT003");
	  }
      RestAPIAuthorization apiAuth;
      try{
          // A missing attribute makes Class.forName throw NullPointerException. That failure is
          // answered with the exception's own message rather than an AT code.
          Class classToInvoke = Class.forName((String) httpServletRequest.getAttribute("API_AUTHORIZATION"));
  	      apiAuth = (RestAPIAuthorization)classToInvoke.newInstance();
      }
      catch(Exception e){
    	  logger.log(Level.SEVERE,"Unable to instantiate RestAPIAuthorization class: ",e);
		  forwardJSONResponse(e.getMessage(), servletRequest, servletResponse);
	      return false; 
      }
      // An instantiated class that refuses the request yields AT002 through the catch below.
      if(!apiAuth.isAuthorized(httpServletRequest)) {
        throw new Exception("AT002");
      }
	}
	catch(Exception e) {
	  logger.log(Level.FINE,"Exception in checking exposed API: ",e);
	  forwardJSONResponse(e.getMessage(), servletRequest, servletResponse);
      return false;
	}
	return true;
  }

  /**
   * <p>
   * Writes the error response for the given error code using the configured error handler.
   * </p>
   * @param resType response type requested by the client
   * @param errorCode error code of the failure
   * @param servletRequest the request
   * @param servletResponse the response
   * @param config the filter configuration
   */
  public static void forwardHtmlResponse(String resType, String errorCode,ServletRequest servletRequest,ServletResponse servletResponse,FilterConfig config) {
    try {
    	String resultResponse = null;
    	// The request attribute wins over the static field, so this request's own handler is used
    	// even when another request has changed the field.
    	String apiErrorClass = servletRequest.getAttribute("API_ERROR_HANDLER")!=null ? (String)servletRequest.getAttribute("API_ERROR_HANDLER") : RestAPIFilter.apiErrorClass;
        Class classToInvoke = Class.forName(apiErrorClass);
      	RestAPIErrorHandler errorHandler = (RestAPIErrorHandler)classToInvoke.newInstance();
      
      	Properties statusProps = errorHandler.getErrorProperties(errorCode);// will return error related configuration
      	// Only a null or json response type builds a body here; any other type leaves
      	// resultResponse null when it is handed to setResponseText.
      	if(resType == null || resType.equalsIgnoreCase("json")) {
        	resultResponse = CommonUtil.getJSONString(statusProps);
      	}
      	logger.log(Level.INFO, "Error occured in filter : "+resultResponse);// No I18N
      	HttpServletRequest request = (HttpServletRequest) servletRequest;
      	HttpServletResponse response = (HttpServletResponse) servletResponse;
      	// The product hook runs before the status and the body are set.
      	ADSObjectBuilder.getInstance().getProductDataProviderImpl().preResponseAction(request,response);
    	// Only these two codes change the status to 401; other codes keep the response's current
    	// status.
    	if(errorCode.equals("00000008") || errorCode.equals("00000009")) {//these error codes are answered with 401
    	  response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    	}

    	CommonUtil.setResponseText(response, resultResponse);

    }
    catch (Exception e) {
      // Failures while writing are only logged; the caller still returns false, so the request is
      // not passed on.
      logger.log(Level.INFO, " ", e);
    }
  }


  /**
   * <p>
   * Writes the error response for the given error code as JSON.
   * </p>
   * @param errorCode error code of the failure
   * @param request the request
   * @param response the response
   */
  public static void forwardJSONResponse(String errorCode,ServletRequest request, ServletResponse response) {
    try {
    	
    	// The handler is resolved as in forwardHtmlResponse, but this writer always emits JSON and
    	// leaves the status and the product hook untouched.
    	String apiErrorClass = request.getAttribute("API_ERROR_HANDLER")!=null ? (String)request.getAttribute("API_ERROR_HANDLER") : RestAPIFilter.apiErrorClass;
    	
        Class classToInvoke = Class.forName(apiErrorClass);
      	RestAPIErrorHandler errorHandler = (RestAPIErrorHandler)classToInvoke.newInstance();
      
      	Properties statusProps = errorHandler.getErrorProperties(errorCode);// will return error related configuration
        CommonUtil.setResponseJSON((HttpServletResponse) response, CommonUtil.getJSONString(statusProps));
    }
    catch (Exception ex) {
      logger.log(Level.INFO, " ", ex);
    }
  }

  /**
   * <p>
   * Checks whether the HTTP method is allowed for the api.
   * </p>
   * @param method HTTP method of the request
   * @param apiId id of the api
   * @return boolean
   */
  public static boolean isAllowedHTTPMethod(String method, long apiId) {
	// List.contains is an exact, case-sensitive match, so the stored method names must use the
	// same case that getMethod returns.
	List<String> allowedMethods = RestAPIUtil.getAllowedMethods(apiId);
    return allowedMethods.contains(method);
  }


  /**
   * Applies doAction's exposed-API rules without running any check. It stores the chosen
   * authorization and error-handler classes as request attributes and returns true only when the
   * API is found and explicitly exposed. Any lookup exception is logged and counts as not exposed.
   */
  public static boolean isAPIExposed(HttpServletRequest httpServletRequest, JSONObject config) {
	String requestURI = httpServletRequest.getRequestURI();
    String contextPath = httpServletRequest.getContextPath();
    requestURI = requestURI.replaceFirst(contextPath, "");
    try {
        Properties parameters = RestAPIUtil.getParameters(httpServletRequest);
        JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//", "/"), parameters);
        if(apiDetails == null || !apiDetails.has("IS_API_EXPOSED") || !apiDetails.getBoolean("IS_API_EXPOSED")) {
        	return false;
        }
        String apiAuthClass = config.optString("EXPOSED_API_AUTHORIZATION","com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenAuthorization");
        String apiErrorClass = config.optString("EXPOSED_API_ERROR_HANDLER","com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenErrorHandler");
        apiAuthClass = apiDetails.optString("API_AUTHORIZATION",apiAuthClass);
        apiErrorClass = apiDetails.optString("API_ERROR_HANDLER",apiErrorClass);

        httpServletRequest.setAttribute("API_AUTHORIZATION", apiAuthClass);
        httpServletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);
        return true;
    }
    catch(Exception ex) {
        logger.log(Level.INFO, "Unable to get api details. ",ex);
    }
	return false;
  }

}
