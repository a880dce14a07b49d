/*
 * Serves the admin requests for API tokens: each method parses a JSON request parameter, hands it
 * to ADSAuthTokenHandler or ADSAuthScopeHandler and writes the result as a JSON response. Audit,
 * generate and revoke requests whose tagName is not this product's tag are forwarded to that
 * product through RestAPI. Its JSON reply, or an eSTATUS key naming the failure, is written back.
 * saveSettings chooses between generating and revoking, and getRefreshToken and getAccessToken
 * issue tokens with their expiry durations. A single shared instance is created lazily through
 * getInstance.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthTokenAPI{

	public static final String REFRESH_TOKEN= "REFRESH_TOKEN";
	public static final String ACCESS_TOKEN= "ACCESS_TOKEN";
	private static Logger logger = Logger.getLogger("ADSLogger");
	private  ADSAuthTokenAPI() {

	}

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ADSAuthTokenAPI instance=null;

	public static  ADSAuthTokenAPI getInstance() {
	// The unlocked check skips synchronization once the instance exists; the check inside the lock
	// stops two racing threads from each creating one.
	if(instance==null){
		synchronized (ADSAuthTokenAPI.class) {
			if(instance==null){
				instance= new ADSAuthTokenAPI();
			}

		}

	}return instance;
	}

	public void getAllTokens(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		// True only when a user credential exists and its domain name equals the application
		// domain; with no credential it is false.
		boolean  isProductUser = (AuthUtil.getUserCredential() != null)? CommonUtil.getApplicationDomainName().equals(AuthUtil.getUserCredential().getDomainName()) : false;
		tokenDetails.put("isProductUser", isProductUser);
		Locale locale = I18NUtil.getLocale(request);
		// The locale and the product-user flag reach getAllTokens inside tokenDetails.
		tokenDetails.put("LOCALE", locale);
		CommonUtil.setResponseJSON(response, ADSAuthTokenHandler.getAllTokens(tokenDetails).toString());
	}
	/**
	 * Token details are passed to getTokens unchanged, with no user or locale fields added.
	 */
	public void getTokens(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		CommonUtil.setResponseJSON(response, ADSAuthTokenHandler.getTokens(tokenDetails).toString());
	}

	public void getAllScopes(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject scopeDetails = new JSONObject(request.getParameter("scopeDetails"));
		// Without a logged-in user, or with an empty credential, the scopes are not loaded and a
		// no_user_found eSTATUS is returned instead.
		if(AuthUtil.getUserCredential() == null || AuthUtil.getUserCredential().isEmpty()){
			JSONObject error = new JSONObject();
			error.put("eSTATUS", "ads.admin.apisettings.no_user_found");
			CommonUtil.setResponseJSON(response, error.toString());
			return;
		}
		CommonUtil.setResponseJSON(response, ADSAuthScopeHandler.getAllScopes(scopeDetails).toString());
	}

	public void getAudits(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject auditDetails = new JSONObject(request.getParameter("auditDetails"));
		String tagName = auditDetails.optString("tagName", null);
		// A case-insensitive match against this product's tag serves the audits locally; any other
		// tag is forwarded to the product with that tag.
		if(tagName.equalsIgnoreCase(CommonUtil.getProductTagName())){
			Long authtokenId = auditDetails.getLong("authtokenId");
			ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenId);



			// The configured time settings are merged into the audit request before the handler
			// reads it.
			auditDetails = JSONUtil.appendJSON(auditDetails, TimeUtil.getConfiguredSettings());
			JSONObject result = new JSONObject();
			result.put("audits", ADSAuthTokenHandler.getAudits(auditDetails, authtoken.getId()));
			CommonUtil.setResponseJSON(response, result.toString());
		}
		else{
			try{
				Properties parameters = new Properties();
				parameters.put("auditDetails",auditDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api= new RestAPI();
				api.execute(productID,"GET_API_AUTH_TOKEN_AUDITS",parameters);
				// A communication failure is reported as communicationfailed; any other exception
				// in this block ends in the catch and is reported as unavailable.
				if(api.isCommunicationFailed())
				{
					JSONObject result = new JSONObject();
					result.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, result.toString());
					return;
				}
				JSONObject result = api.getResponseJSON();
				String configuredDateTimeFormat = TimeUtil.getConfiguredSettings().optString("DATE_TIME_FORMAT", null);
				// The split falls on the first " hh" if present, else on " HH". Example:
				// "dd/MM/yyyy hh:mm a" gives pos 10, date part "dd/MM/yyyy" and time part "hh:mm
				// a".
				int pos = configuredDateTimeFormat.contains(" hh") ? configuredDateTimeFormat.indexOf(" hh") : configuredDateTimeFormat.indexOf(" HH");
				String dateFormat = configuredDateTimeFormat.substring(0, pos);
				String timeFormat = configuredDateTimeFormat.substring(pos+1);
				JSONArray audits = result.getJSONArray("audits");
				for(int i=0;i<audits.length();i++){
					JSONObject audit = audits.getJSONObject(i);
					audit.optString("accessedDate", null);
					audit.optString("accessedTime", null);
				}

				CommonUtil.setResponseJSON(response, result.toString());
			}
			catch (Exception ex) {
				logger.log(Level.INFO," ",ex);
				JSONObject result = new JSONObject();
				result.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, result.toString());
			}
		}
	}
	public void saveSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		// A scopes key means a generate request; without it the same parameter is treated as a
		// revoke.
		if(tokenDetails.has("scopes")) {
		generateToken(request, response);
		}
		else {
			revokeToken(request, response);
		}
	}
	private void generateToken(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		JSONObject status = new JSONObject();
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		String tagName = tokenDetails.optString("tagName", null);
		// Tokens for other products are created remotely, and the remote JSON reply is returned as
		// it is.
		if(!tagName.equalsIgnoreCase(CommonUtil.getProductTagName()))
		{
			try{
				Properties parameters = new Properties();
				parameters.put("tokenDetails",tokenDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api= new RestAPI();
				api.execute(productID,"SAVE_API_AUTH_TOKEN",parameters);
				if(!api.isCommunicationFailed()){
					status = api.getResponseJSON();
					CommonUtil.setResponseJSON(response, status.toString());
				}
				else{
					status.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, status.toString());
				}
			}
			catch (Exception ex) {
				logger.log(Level.INFO," ",ex);
				status.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, status.toString());
			}

		}
		else {
			try {
				// A local generation failure is logged and reported as invalid_token instead of
				// being thrown.
				String authtoken = ADSAuthTokenHandler.generateToken(tokenDetails);
				status.put("authtoken", authtoken);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				status.put("eSTATUS", "ads.admin.apisettings.invalid_token");
			}
			
			CommonUtil.setResponseJSON(response, status.toString());
		}
	}
	private void revokeToken(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		JSONObject status = new JSONObject();
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		String tagName = tokenDetails.optString("tagName", null);
		if(!tagName.equalsIgnoreCase(CommonUtil.getProductTagName()))
		{
			try{
				Properties parameters = new Properties();
				parameters.put("tokenDetails",tokenDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api= new RestAPI();
				// Revocations are forwarded under the same SAVE_API_AUTH_TOKEN action as
				// generation; only the forwarded tokenDetails differs.
				api.execute(productID,"SAVE_API_AUTH_TOKEN",parameters);
				if(!api.isCommunicationFailed()){
					status = api.getResponseJSON();
					CommonUtil.setResponseJSON(response, status.toString());
				}
				else{
					status.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, status.toString());
				}
			}
			catch (Exception ex) {
				logger.log(Level.INFO," ",ex);
				status.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, status.toString());
			}

		}
		else {
			Long authtokenId = tokenDetails.getLong("authtokenId");
			ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenId);
			// Only a valid token is revoked, and its REVOKED state is stored back through
			// setInstance; an already invalid token gets invalid_token.
			if(authtoken.isValid()) {
				authtoken.setTokenState(ADSAuthToken.TokenState.REVOKED);
				ADSAuthTokenHandler.setInstance(authtoken);
				status.put("sSTATUS", "ads.admin.apisettings.authtoken_revoked_successfully");
			}
			else {
				status.put("eSTATUS", "ads.admin.apisettings.invalid_token");
			}
			CommonUtil.setResponseJSON(response, status.toString());
		}
	}
	
	public void getRefreshToken(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
	    Long productId = CommonUtil.getProductId(request.getParameter("PRODUCT_NAME"));
		Long accountId = (AuthUtil.getUserCredential() != null) ? AuthUtil.getUserCredential().getAccountId() : null;
		
		String username = request.getParameter("userName");
		// A userName with no logged-in account is rejected; without userName the call goes on and
		// accountId may be null.
		if(username != null && accountId == null) {
			JSONObject error = new JSONObject();
			error.put("eSTATUS", "ads.admin.apisettings.no_user_found");
			CommonUtil.setResponseJSON(response, error.toString());
			return;
		}
		
		// Refresh and access tokens are issued for the same product and account, and each is
		// returned with the configured expiry for its type.
		ADSAuthToken refreshToken = ADSAuthTokenHandler.generateRefreshToken(productId,accountId);
		ADSAuthToken accessToken = ADSAuthTokenHandler.generateAccessToken(productId,accountId);
		
		JSONObject result = new JSONObject();

		result.put(REFRESH_TOKEN,new JSONObject().put("token", refreshToken.getToken()).put("expiryDuration", ADSAuthTokenHandler.getExpiryDuration(ADSAuthToken.TokenType.REFRESH_TOKEN)));
		
		result.put(ACCESS_TOKEN,new JSONObject().put("token", accessToken.getToken()).put("expiryDuration", ADSAuthTokenHandler.getExpiryDuration(ADSAuthToken.TokenType.ACCESS_TOKEN)));
		CommonUtil.setResponseJSON(response, result.toString());
	}
	public void getAccessToken(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// The refresh token is looked up from the framework token on the request, and the new
		// access token takes its product and account.
		ADSAuthToken refreshToken = ADSAuthTokenHandler.getRefreshTokenInstance(ADSAuthTokenHandler.getFwToken(request));
		ADSAuthToken accessToken = ADSAuthTokenHandler.generateAccessToken(refreshToken.getProductId(),refreshToken.getAccountId());
		JSONObject result = new JSONObject();
		result.put(ACCESS_TOKEN,new JSONObject().put("token", accessToken.getToken()).put("expiryDuration", ADSAuthTokenHandler.getExpiryDuration(ADSAuthToken.TokenType.ACCESS_TOKEN)));
		CommonUtil.setResponseJSON(response, result.toString());
	}
}
