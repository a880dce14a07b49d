/*
 * Authorizes REST calls that carry a Bearer token. isAuthorized takes the token from the
 * Authorization header, loads and validates it, and checks that one of its scopes maps the API
 * being called; when scopes are restricted, it also checks that the account holds a mapped role.
 * It then records an audit and puts the account id on the request. Failures are thrown as
 * exceptions whose messages are the codes AT001, AT002 or AT004. cleanupTask runs with the request
 * and response and flushes credentials for exposed APIs.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.api.RestAPIUtil;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ADSAuthTokenAuthorization implements RestAPIAuthorization
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	@Override
	public boolean isAuthorized(HttpServletRequest httpServletRequest) throws Exception 
	{
	  String authtokenStr=null;
	  // A missing or non-Bearer header is only logged; the token stays null and the empty check
	  // below turns it into AT001.
	  try{
	   authtokenStr = getAuthorizationBearer(httpServletRequest);
	  }
	  catch (IllegalArgumentException ex) {
		logger.log(Level.INFO,ex.getMessage());
	}
	   if(StringUtils.isEmpty(authtokenStr)){
		   throw new Exception("AT001");
	   }
	   ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenStr);
	   if( !authtoken.isValid()){
		   throw new Exception("AT001");
	   }
	   // Scope and role checks run before the audit update, so only authorized calls are audited.
	   checkScopeAndRole(httpServletRequest, authtoken);
	   ADSAuthTokenHandler.updateAudits(httpServletRequest,authtoken.getId());
	   httpServletRequest.setAttribute("ACCOUNT_ID", authtoken.getAccountId());
	   return true;
	 	}
	
	@Override
	public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
	    try {
	        // Example: URI /ctx/api//v1 with context /ctx becomes /api/v1, the form used to look
	        // up the API details.
	        String requestURI = request.getRequestURI().replaceFirst(request.getContextPath(), "").replaceAll("//", "/");
	        Properties parameters = RestAPIUtil.getParameters(request);
	        JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI, parameters);
	        if (apiDetails != null && apiDetails.optBoolean("IS_API_EXPOSED")) {
	        	AuthUtil.flushCredentials();
	        }
	    } catch (Exception e) {
	        logger.log(Level.SEVERE, "Failed to flush credentials for exposed API request", e);
	    }
	}

   
	
	private void checkScopeAndRole(HttpServletRequest httpServletRequest,ADSAuthToken authtoken) throws Exception {
		// Expects a Long API_ID attribute on the request, set before this method runs.
		long apiId = (Long)httpServletRequest.getAttribute("API_ID");
		Set<ADSAuthScope> scopes = authtoken.getScopes();
		for(ADSAuthScope scope: scopes){
			if(scope.getMappedAPIs().contains(apiId)){
				if(ADSAuthScopeHandler.getADSAuthTokenInterface().isScopesRestricted() && !scope.getMappedRoles().isEmpty()) {
					Set<Long> commonRoles = new HashSet<Long>(scope.getMappedRoles());
					commonRoles.retainAll(ADSAuthTokenHandler.getADSAuthTokenInterface().getRoles(authtoken.getAccountId()));
					if(commonRoles.isEmpty()){
						throw new Exception("AT004");
					}
				}
			
				// The first scope that maps this API decides: passing returns here, a failed role
				// check gives AT004, and no mapping at all gives AT002.
				return;
			}
		}
		throw new Exception("AT002");
	}
	/**
	 * The prefix match is case-sensitive; "Bearer abc" yields "abc".
	 */
	private String getAuthorizationBearer(HttpServletRequest request) throws IllegalArgumentException {
	    String authzType = "Bearer ";
	    String authz = request.getHeader("Authorization");
	    if (authz == null) {
	        throw new IllegalArgumentException("Authorization header not found.");
	    } else if (!authz.startsWith(authzType)) {
	        throw new IllegalArgumentException("Authorization type must be Bearer.");
	    } else {
	        return authz.substring(authzType.length());
	    }
	}

}
