/*
 * Serves the API auth-token admin requests. Most entry points first call
 * checkIsUserAllowedToAccess, then parse a JSON request parameter. They either answer locally
 * through ADSAuthTokenHandler and ADSAuthScopeHandler, or, when the request's tagName names
 * another product, forward it with RestAPI and relay that product's reply. Every outcome,
 * including errors, is written as JSON through CommonUtil.setResponseJSON, with errors under
 * eSTATUS as message keys. saveSettings routes to token creation or revocation, and one shared
 * instance is created lazily by getInstance.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthTokenAPI {

	/**
	 * Keys under which getRefreshToken and getAccessToken place each token's JSON.
	 */
	public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	private static java.util.logging.Logger logger = java.util.logging.Logger
	        .getLogger("ADSLogger");

	private ADSAuthTokenAPI() {
	}

	/**
	 * volatile lets the unsynchronized first null check in getInstance see a fully constructed
	 * object.
	 */
	private static volatile ADSAuthTokenAPI instance = null;

	public static ADSAuthTokenAPI getInstance() {
		if (instance == null) {
			synchronized (ADSAuthTokenAPI.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (instance == null) {
					instance = new ADSAuthTokenAPI();
				}
			}
		}

		return instance;
	}

	/**
	 * To get all the API auth token of a user
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getAllTokens(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		// The denial JSON has already been written by the check, so returning only ends the
		// request.
		if (!checkIsUserAllowedToAccess(response)) {
			return;
		}

		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		// True only when a credential exists and its domain equals the application domain; the
		// flag travels to the handler inside tokenDetails.
		boolean isProductUser = AuthUtil.getUserCredential() != null ?
		        (CommonUtil.getApplicationDomainName()
		                .equals(AuthUtil.getUserCredential().getDomainName())) :
		        false;
		tokenDetails.put("isProductUser", isProductUser);
		CommonUtil.setResponseJSON(response,
		        ADSAuthTokenHandler.getAllTokens(tokenDetails).toString());
	}
	
	/**
	 * Same flow as getAllTokens but without adding the isProductUser flag.
	 */
	public void getTokens(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		if (!checkIsUserAllowedToAccess(response)) {
			return;
		}

		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		
		CommonUtil.setResponseJSON(response,
				ADSAuthTokenHandler.getTokens(tokenDetails).toString());
	}

	public void getAllScopes(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		if (!checkIsUserAllowedToAccess(response)) {
			return;
		}

		JSONObject scopeDetails = new JSONObject(request.getParameter("scopeDetails"));

		// Scopes need a logged-in user, so a missing or empty credential yields no_user_found
		// instead of scopes.
		if (AuthUtil.getUserCredential() == null || AuthUtil.getUserCredential().isEmpty()) {
			JSONObject error = new JSONObject();
			error.put("eSTATUS", "ads.admin.apisettings.no_user_found");
			CommonUtil.setResponseJSON(response, error.toString());
			return;
		}

		CommonUtil.setResponseJSON(response,
		        ADSAuthScopeHandler.getAllScopes(scopeDetails).toString());
	}

	/**
	 * CommonUtil.getProductTagName() -- Product Tag name
	 * 
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 * 
	 * 		 Request Object {\"tagName\": This is for product Tag name
	 *         \"tmpCriteriaJSONWithDate\": Tmp criteria,
	 *         \"criteriaJSONWithDate\": Criteria,
	 *         \"paginationJSON\": Pagination details,
	 *         \"sortJSON\": Sorting details,
	 *         \"authtokenId\": If the api audit details for a particular id}
	 */
	public void getAudits(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		if (!checkIsUserAllowedToAccess(response)) {
			return;
		}

		JSONObject auditDetails = new JSONObject(request.getParameter("auditDetails"));
		// tagName chooses the local or remote branch and must be present, since it is
		// dereferenced; the match ignores case.
		String tagName = auditDetails.optString("tagName", null);
		if (tagName.equalsIgnoreCase(CommonUtil.getProductTagName())) {
			// authtokenId is required here because getLong throws when it is absent.
			Long authtokenId = auditDetails.getLong("authtokenId");
			ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenId);
			// Merges the configured time settings into the criteria before the handler reads them.
			auditDetails = JSONUtil.appendJSON(auditDetails, TimeUtil.getConfiguredSettings());
			JSONObject result = new JSONObject();
			result.put("audits", ADSAuthTokenHandler.getAudits(auditDetails, authtoken.getId()));
			CommonUtil.setResponseJSON(response, result.toString());
		} else {
			try {
				Properties parameters = new Properties();
				parameters.put("auditDetails", auditDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api = new RestAPI();
				// The remote product receives the whole audit JSON as one string parameter named
				// auditDetails.
				api.execute(productID, "GET_API_AUTH_TOKEN_AUDITS", parameters);
				// A communication failure reports communicationfailed, while an exception reports
				// unavailable.
				if (api.isCommunicationFailed()) {
					JSONObject result = new JSONObject();
					result.put("eSTATUS",
					        "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, result.toString());
					return;
				}
				JSONObject result = api.getResponseJSON();
				// Splits the date-time format at the space before the hour, trying " hh" and then
				// " HH"; "dd/MM/yyyy hh:mm a" gives pos 10, date "dd/MM/yyyy" and time "hh:mm a".
				// A format with neither gives pos -1, and substring then throws into the catch
				// below.
				String configuredDateTimeFormat = TimeUtil.getConfiguredSettings().optString("DATE_TIME_FORMAT", null);
				int pos;
				if(configuredDateTimeFormat.contains(" hh")) {
					pos = configuredDateTimeFormat.indexOf(" hh");
				}
				else {
					pos = configuredDateTimeFormat.indexOf(" HH");
				}
				String accessedDateFormat = configuredDateTimeFormat.substring(0, pos);
				String accessedTimeFormat = configuredDateTimeFormat.substring(pos+1);
				
				JSONArray audits = result.getJSONArray("audits");
				for(int i=0; i<audits.length(); i++) {
					JSONObject audit = audits.getJSONObject(i);
					String accessedDate = audit.optString("accessedDate", null);
					String accessedTime = audit.optString("accessedTime", null);
				}
				CommonUtil.setResponseJSON(response, result.toString());
			
			} 
			catch(Exception ex) {
				logger.log(Level.INFO, " ", ex);
				JSONObject result = new JSONObject();
				result.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, result.toString());
			}
			
		}
	}

	/**
	 * CommonUtil.getProductTagName() -- Product Tag name \"tokenDetails\":
	 * Token Details
	 * 
	 * \"authtokenId\" : Authtoken id if revoking
	 *         
	 */
	public void saveSettings(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		if (!checkIsUserAllowedToAccess(response)) {
			return;
		}

		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		
		// A "scopes" key means a token is being created; without it the request revokes one, and
		// each path re-parses the parameter.
		if(tokenDetails.has("scopes"))
			generateToken(request, response);
		else
			revokeToken(request, response);
	}

	/**
	 * Access is granted when the user's roles overlap the allowed role names; {Admin, Operator}
	 * against {Admin, Administrator} leaves {Admin}, so the call passes. No credential gives an
	 * empty set and access_denied.
	 */
	private boolean checkIsUserAllowedToAccess(HttpServletResponse response) throws Exception {
		Set<String> userRoles = AuthUtil.getUserCredential() != null
		        ? new HashSet<>(AuthUtil.getUserCredential().getRoles()) : new HashSet<>();
		// retainAll works on a fresh HashSet copy, so the credential's own role list is left
		// unchanged.
		userRoles.retainAll(ADSAuthTokenHandler.getADSAuthTokenInterface().getAccessAllowedRoles());
		if (userRoles.isEmpty()) {
			JSONObject result = new JSONObject();
			result.put("eSTATUS", "ads.admin.apisettings.access_denied");
			CommonUtil.setResponseJSON(response, result.toString());
			return false;
		}
		return true;
	}
	
	private void generateToken(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		String tagName = tokenDetails.optString("tagName", null);
		// For another product, the token details are forwarded as SAVE_API_AUTH_TOKEN and the
		// remote JSON is relayed as is.
		if (!tagName.equalsIgnoreCase(CommonUtil.getProductTagName())) {
			try {
				Properties parameters = new Properties();
				parameters.put("tokenDetails", tokenDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api = new RestAPI();
				api.execute(productID, "SAVE_API_AUTH_TOKEN", parameters);
				if (!api.isCommunicationFailed()) {
					status = api.getResponseJSON();
					CommonUtil.setResponseJSON(response, status.toString());
					return;
				}
				status.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
				CommonUtil.setResponseJSON(response, status.toString());
				return;
			} catch (Exception ex) {
				logger.log(Level.INFO, " ", ex);
				status.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, status.toString());
				return;
			}
		}
		// Locally, the handler creates the token and its string is returned under "authtoken".
		String authtoken = ADSAuthTokenHandler.generateToken(tokenDetails);
		status.put("authtoken", authtoken);
		CommonUtil.setResponseJSON(response, status.toString());
	}
	
	private void revokeToken(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		String tagName = tokenDetails.optString("tagName", null);
		// Same forwarding as generateToken when tagName names another product.
		if (!tagName.equalsIgnoreCase(CommonUtil.getProductTagName())) {
			try {
				Properties parameters = new Properties();
				parameters.put("tokenDetails", tokenDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api = new RestAPI();
				api.execute(productID, "SAVE_API_AUTH_TOKEN", parameters);
				if (!api.isCommunicationFailed()) {
					status = api.getResponseJSON();
					CommonUtil.setResponseJSON(response, status.toString());
					return;
				}
				status.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
				CommonUtil.setResponseJSON(response, status.toString());
				return;
			} catch (Exception ex) {
				logger.log(Level.INFO, " ", ex);
				status.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, status.toString());
				return;
			}
		}
		Long authtokenId = tokenDetails.getLong("authtokenId");
		ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenId);
		// Only a valid token is revoked; its state becomes REVOKED and is written back through
		// setInstance. Any other token gets invalid_token.
		if (authtoken.isValid()) {
			authtoken.setTokenState(ADSAuthToken.TokenState.REVOKED);
			ADSAuthTokenHandler.setInstance(authtoken);
			status.put("sSTATUS", "ads.admin.apisettings.authtoken_revoked_successfully");
		} else {
			status.put("eSTATUS", "ads.admin.apisettings.invalid_token");
		}
		CommonUtil.setResponseJSON(response, status.toString());
	}
	
	public void getRefreshToken(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		Long productId = CommonUtil.getProductId(request.getParameter("PRODUCT_NAME"));
		Long accountId = AuthUtil.getUserCredential() != null
		        ? AuthUtil.getUserCredential().getAccountId() : null;

		String username = request.getParameter("userName");
		// A request naming a user without a logged-in account is refused; with no userName, a null
		// accountId is passed on to the handler.
		if (username != null && accountId == null) {
			JSONObject error = new JSONObject();
			error.put("eSTATUS", "ads.admin.apisettings.no_user_found");
			CommonUtil.setResponseJSON(response, error.toString());
			return;
		}

		// Issues a refresh token and an access token together, each returned with its configured
		// expiry duration.
		ADSAuthToken refreshToken = ADSAuthTokenHandler.generateRefreshToken(productId, accountId);
		ADSAuthToken accessToken = ADSAuthTokenHandler.generateAccessToken(productId, accountId);
		JSONObject result = new JSONObject();
		result.put(REFRESH_TOKEN,
				new JSONObject().put("token", refreshToken.getToken()).put("expiryDuration",
						ADSAuthTokenHandler.getExpiryDuration(ADSAuthToken.TokenType.REFRESH_TOKEN)));
		result.put(ACCESS_TOKEN,
				new JSONObject().put("token", accessToken.getToken()).put("expiryDuration",
						ADSAuthTokenHandler.getExpiryDuration(ADSAuthToken.TokenType.ACCESS_TOKEN)));
		CommonUtil.setResponseJSON(response, result.toString());
	}

	public void getAccessToken(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		// The refresh token is taken from the request through getFwToken, and the new access token
		// is bound to its product and account.
		ADSAuthToken refreshToken = ADSAuthTokenHandler
		        .getRefreshTokenInstance(ADSAuthTokenHandler.getFwToken(request));
		ADSAuthToken accessToken = ADSAuthTokenHandler
		        .generateAccessToken(refreshToken.getProductId(), refreshToken.getAccountId());
		JSONObject result = new JSONObject();
		result.put(ACCESS_TOKEN,
				new JSONObject().put("token", accessToken.getToken()).put("expiryDuration",
						ADSAuthTokenHandler.getExpiryDuration(ADSAuthToken.TokenType.ACCESS_TOKEN)));
		CommonUtil.setResponseJSON(response, result.toString());
	}
}
