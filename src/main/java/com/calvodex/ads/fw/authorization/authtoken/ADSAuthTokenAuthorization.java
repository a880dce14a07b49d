/*
 * Authorizes REST API requests that carry a bearer token, and after exposed API calls flushes the
 * AuthUtil credentials. isAuthorized either returns true or throws an Exception whose message is
 * one of the ADSAuthTokenErrorHandler codes, which that handler turns into error properties. It
 * reads the token from the Authorization header, loads it through ADSAuthTokenHandler and requires
 * it to be valid. It then checks the token's scopes against the API_ID request attribute, which
 * must already be set. Only after every check passes are audits updated and the token's account id
 * stored as the ACCOUNT_ID request attribute.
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

/**
 * An instance of this class is used for performing the authorization for the REST API. Checks for the
 * scopes of authorization token and verifies whether the tokens is authorized for using the applied API
 */
public class ADSAuthTokenAuthorization implements RestAPIAuthorization{

	private static  Logger logger = Logger.getLogger("ADSLogger");

	/**
	 *  Verify the authorization for user
	 */
	@Override
	public boolean isAuthorized(HttpServletRequest httpServletRequest) throws Exception{
		String authtokenStr = null;
		try{
			// A missing header or non-Bearer scheme is only logged; the null result then fails the
			// INVALID_TOKEN check below, as does a header holding Bearer and a space with nothing
			// after it.
			authtokenStr = getAuthorizationBearer(httpServletRequest);
		}catch(IllegalArgumentException ex){
			logger.log(Level.INFO, ex.getMessage());
		}
		if(StringUtils.isEmpty(authtokenStr)){
			throw new Exception(ADSAuthTokenErrorHandler.INVALID_TOKEN);
		}

		ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenStr);
		if(!authtoken.isValid()){
			throw new Exception(ADSAuthTokenErrorHandler.INVALID_TOKEN);
		}
		checkScopeAndRole(httpServletRequest, authtoken);
		// Auditing comes after the checks, so requests rejected above are not audited here.
		ADSAuthTokenHandler.updateAudits(httpServletRequest, authtoken.getId());
		httpServletRequest.setAttribute("ACCOUNT_ID", authtoken.getAccountId());
		return true;
	}

	/**
	 * After an exposed API's request, the credentials set for the token's account are dropped.
	 */
	@Override
	public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Example: URI /app//api/x with context path /app becomes //api/x, then /api/x once
			// double slashes are collapsed.
			String requestURI = request.getRequestURI().replaceFirst(request.getContextPath(), "").replaceAll("//", "/");
			Properties parameters = RestAPIUtil.getParameters(request);
			JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI, parameters);
			// Credentials are flushed only when the API details mark IS_API_EXPOSED true; missing
			// details leave them, and any failure is logged at SEVERE instead of thrown.
			if (apiDetails != null && apiDetails.optBoolean("IS_API_EXPOSED")) {
				AuthUtil.flushCredentials();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to flush credentials for exposed API request", e);
		}
	}

	private void checkScopeAndRole(HttpServletRequest httpServletRequest, ADSAuthToken authtoken) throws Exception{
		// The API_ID attribute must be present, since a null Long fails when unboxed to long.
		long apiId = (Long) httpServletRequest.getAttribute("API_ID");
		Set<ADSAuthScope> scopes = authtoken.getScopes();
		for(ADSAuthScope scope : scopes){
			// The first scope mapping this API decides the outcome. The role check applies only
			// when scopes are restricted and that scope has mapped roles; the scope's roles must
			// then share at least one id with the roles of the token's account.
			if(scope.getMappedAPIs().contains(apiId)){
				if(ADSAuthScopeHandler.getADSAuthTokenInterface().isScopesRestricted() && !scope.getMappedRoles().isEmpty()){
					Set<Long> commonRoles = new HashSet<>(scope.getMappedRoles());
					commonRoles.retainAll(ADSAuthTokenHandler.getADSAuthTokenInterface().getRoles(authtoken.getAccountId()));
					if(commonRoles.isEmpty()){
						throw new Exception(ADSAuthTokenErrorHandler.INSUFFICIENT_ROLE);
					}
				}
				return;
			}
		}
		// Reached only when none of the token's scopes maps this API.
		throw new Exception(ADSAuthTokenErrorHandler.INSUFFICIENT_SCOPE);
	}

	private String getAuthorizationBearer(HttpServletRequest request) throws IllegalArgumentException {
		String authzType = "Bearer ";
		String authz = request.getHeader("Authorization");
		if (authz == null) {
			throw new IllegalArgumentException("Authorization header not found.");
		} else if (!authz.startsWith(authzType)) {
			throw new IllegalArgumentException("Authorization type must be " + authzType.trim() + ".");
		}
		// The prefix match is case-sensitive: Bearer abc123 yields abc123, while bearer abc123 is
		// rejected.
		return authz.substring(authzType.length());
	}
}
