/*
 * Runs a two-step OAuth flow that configures mail settings. A request carrying uuid records a
 * pending status, stores an OAuthState in the session, loads the cached settings under
 * OAUTH_MAIL_SETTING_ plus the uuid and redirects the browser to the provider's authorization URL.
 * The provider's callback with code or error reaches process, which reads that state back,
 * exchanges the code for tokens, sends a test mail and saves the settings. The outcome is either
 * written into the static status map, which callers poll by uuid, or sent as a redirect to the
 * referring page.
 */
package com.calvodex.ads.fw.oauth;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.token.TokenRequest;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OAuthSettingAPI{

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static volatile OAuthSettingAPI instance = null;
	/**
	 * Status records keyed by uuid, each holding STATUS, MESSAGE and optionally REDIRECT_MODE; an
	 * entry stays until removeOAuthSettingStatus is called.
	 */
	private static HashMap<String, JSONObject> oAuthSettingStatus = new HashMap<String, JSONObject>();

	private OAuthSettingAPI(){

	}

	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
	 * built instance.
	 */
	public static OAuthSettingAPI getInstance(){
		if(instance == null){
			synchronized (OAuthSettingAPI.class) {
				if(instance == null) {
					instance = new OAuthSettingAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Always returns null; any exception is logged at INFO and not rethrown, so a failure before
	 * the redirect leaves the response without one.
	 */
	public String oAuthMailSetting(HttpServletRequest request,HttpServletResponse response)  throws Exception{
		try {
			if(request.getParameter("uuid") != null){

				String uuid = request.getParameter("uuid"); 
				// Starts as failed with a no-action message so a poll made before the callback
				// reports that nothing happened yet.
				JSONObject settingStatus = new JSONObject();
				settingStatus.put("STATUS", false);
				settingStatus.put("MESSAGE", "ads.text.oauth.message.no_action_performed");

				String setRedirectMode = request.getParameter("setRedirectMode");
				if((setRedirectMode != null) && (Boolean.valueOf(setRedirectMode))){
					settingStatus.put("REDIRECT_MODE", true);	
				}

				oAuthSettingStatus.put(uuid, settingStatus);

				JSONObject oauthJson = (JSONObject) CacheHandler.get("OAUTH_MAIL_SETTING_"+uuid);
				OAuthState state;
				String requestUrl = ProxyUtil.getRequestURL(request).toString();
				String redirectUri = null;

				boolean useRequestUrlAsOAuthRedirectUri = CommonUtil.getProductParamValue("USE_REQUEST_URL_AS_OAUTH_REDIRECT_URI", "false").equals("true");

				// On localhost, or when the product parameter is true, the request URL itself
				// becomes redirect_uri and the state holds only the uuid; otherwise the state also
				// carries the request URL, which AuthRequestIBuilder encrypts into the state value
				// while its default redirect URI is kept.
				if(requestUrl.contains("localhost") || useRequestUrlAsOAuthRedirectUri){
					state = new OAuthState(uuid);
					redirectUri = requestUrl;
				}
				else{
					state = new OAuthState(uuid, requestUrl);
				}

				// process reads this attribute back, so the callback must arrive in the same
				// session.
				request.getSession().setAttribute("OutOauthState", state);
				String[] params = null;

				if(oauthJson.has("ADDITIONAL_PARAMS")){
					params = OAuthUtil.getAdditionalParams(oauthJson);
				}

				BaseCredential oauth2Cred = CredentialHandler.getCustomCredential(oauthJson.getJSONObject("CREDENTIAL"));

				AuthRequestIBuilder authRequest = new AuthRequestIBuilder(oauthJson.getString("ENVIRONMENT"), oauth2Cred, params);

				authRequest.setState(state);

				if(redirectUri != null){
					authRequest.setRedirectUri(redirectUri);
				}

				// GoogleCloud gets access_type=offline added, and any environment whose name
				// contains Azure gets prompt=select_account and offline_access appended to the
				// scope.
				if(oauthJson.getString("ENVIRONMENT").equals("GoogleCloud")){
					authRequest.setAdditionalURLParams(new JSONObject().put("access_type", "offline"));
				}

				if(oauthJson.getString("ENVIRONMENT").contains("Azure")){
					authRequest.setPrompt("select_account");
					authRequest.appendToScope("offline_access");
				}

				response.sendRedirect(authRequest.toString());
			}
			else if(request.getParameter("code") != null || request.getParameter("error") != null){
				process(request,response);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occurred at OAuthServlet ",e);
		}
		return null;
	}


	protected void process(HttpServletRequest request,HttpServletResponse response) throws Exception {

		// A missing state or param means no authorization was started in this session, so the
		// callback is rejected.
		OAuthState oauthSessionState = (OAuthState) request.getSession().getAttribute("OutOauthState");
		if(oauthSessionState == null || oauthSessionState.getParam() == null){
			throw new Exception("OAuth state missing in session");
		}
		String uuid = oauthSessionState.getParam();
		JSONObject settingStatus = oAuthSettingStatus.get(uuid);

		boolean isRedirectMode = settingStatus.optBoolean("REDIRECT_MODE", false);

		String requestUrl = ProxyUtil.getRequestURL(request).toString();
		String refereUrl = getRefereURL(request);

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			String authorizationCode = OAuthUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

			JSONObject oauthJson = (JSONObject) CacheHandler.get("OAUTH_MAIL_SETTING_"+uuid);
			String[] params = null;

			if(oauthJson.has("ADDITIONAL_PARAMS")){
				params = OAuthUtil.getAdditionalParams(oauthJson);
			}
			OAuthGrant oAuthGrant = new OAuthGrant(OAuthGrant.AUTHORIZATION_CODE);

			BaseCredential oauth2Cred = CredentialHandler.getCustomCredential(oauthJson.getJSONObject("CREDENTIAL"));
			TokenRequest tokenRequest = new TokenRequest(oauthJson.getString("ENVIRONMENT"), oauth2Cred, oAuthGrant, params);
			tokenRequest.setAdditionalURLParams(new JSONObject().put("code", authorizationCode));

			boolean useRequestUrlAsOAuthRedirectUri = CommonUtil.getProductParamValue("USE_REQUEST_URL_AS_OAUTH_REDIRECT_URI", "false").equals("true");

			// Uses the same condition as the authorization step so the token request sends the
			// same redirect_uri the provider saw.
			if(requestUrl.contains("localhost") || useRequestUrlAsOAuthRedirectUri){
				tokenRequest.setRedirectUri(requestUrl);
			}
			Token tokens = tokenRequest.getToken();

			oauthJson.put("TOKENS", new JSONObject(tokens));
			oauthJson.put("PERSIST_TOKEN", false);

			JSONObject sendTestMailAndSaveStatus = MailHandler.sendTestMailAndSaveSettings(oauthJson, oauthJson.getJSONObject("QUERY_PARAMS"), rb);
			handleSuccessOrError(sendTestMailAndSaveStatus, settingStatus,isRedirectMode, refereUrl, response);

		}catch (Exception e) {
			// Any failure, including the token exchange, becomes an eSTATUS entry carrying the
			// exception message, so it is reported like a failed test mail.
			handleSuccessOrError(new JSONObject().put("eSTATUS", e.getMessage()), settingStatus, isRedirectMode, refereUrl, response);
		}

		response.setContentType("text/html");
		// The page closes itself when it was opened as a popup, that is when window.opener is set.
		String html = "<script>";
		html += "if(window.opener!=null)";
		html += "window.close();";
		html += "</script>";
		PrintWriter PW = null;

		try {
			PW = response.getWriter();
			PW.write(html);
			PW.close();
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		finally{
			if (PW != null) {
				PW.close();
			}
		}

	}


	/**
	 * A mailStatus with sSTATUS counts as success; one without it must hold eSTATUS, or getString
	 * throws. In redirect mode the message is appended to refereUrl, e.g. "page?" becomes
	 * "page?configError=ads.admin.server_setting.error.invalid_client"; otherwise it is stored in
	 * settingStatus for polling.
	 */
	public static void handleSuccessOrError(JSONObject mailStatus, JSONObject settingStatus, boolean isRedirectMode, String refereUrl, HttpServletResponse response) throws IOException{

		if(mailStatus.has("sSTATUS")){
			if(isRedirectMode){
				String statusMsg = "configStatus=" + mailStatus.getString("sSTATUS");
				response.sendRedirect(refereUrl+statusMsg);
			}
			else{
				settingStatus.put("STATUS", true);
				settingStatus.put("MESSAGE", mailStatus.getString("sSTATUS"));
			}
		}
		else{
			String errorMessage = mailStatus.getString("eSTATUS");
			// Any provider message containing invalid_client is replaced by this i18n key.
			if(errorMessage.contains("invalid_client")){
				errorMessage = "ads.admin.server_setting.error.invalid_client";
			}
			if(isRedirectMode){
				String statusMsg = "configError=" + errorMessage;
				response.sendRedirect(refereUrl+statusMsg);
			}
			else{
				settingStatus.put("STATUS", false);
				settingStatus.put("MESSAGE",errorMessage);
			}
		}	
	}

	/**
	 * Throws when the uuid was never registered by oAuthMailSetting or has already been removed.
	 */
	public static JSONObject getOAuthSettingStatus(String uuid) throws Exception{
		if(oAuthSettingStatus.containsKey(uuid)){
			return oAuthSettingStatus.get(uuid);
		}
		else{
			throw new Exception("UUID missing in tracker");
		}
	}

	public static void removeOAuthSettingStatus(String uuid){
		if(oAuthSettingStatus.containsKey(uuid)){
			oAuthSettingStatus.remove(uuid);
		}
	}

	public static String getRefereURL(HttpServletRequest request)throws Exception{
		// Drops the servlet path from the request URL and appends the product's referer path, then
		// ends the result with ? or & so a key=value pair can be appended directly; a path already
		// holding ?tab=1 gets & instead.
		String refereUrl = ProxyUtil.getRequestURL(request).toString().replaceAll("/RestAPI/WC/OAuthSetting", "")+ADSObjectBuilder.getInstance().getProductDataProviderImpl().getOAuthRefereURLPath();

		refereUrl = (refereUrl.indexOf("?") != -1) ? (refereUrl+"&") : (refereUrl+"?");

		return refereUrl;
	}

}
