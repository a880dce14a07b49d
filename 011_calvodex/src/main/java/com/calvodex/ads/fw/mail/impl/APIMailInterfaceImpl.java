/*
 * Sends mail through an HTTP mail API rather than the inherited transport. It stops early when the
 * domain check on the sender and recipient returns true, then picks a data-provider object for the
 * configured environment, gets an OAuth access token, builds the request body and POSTs it.
 * Provider instances and a single access token are static, so every instance shares them, and the
 * class lock guards the token. The bulk and retry entry points both hand off to sendMail.
 */
package com.calvodex.ads.fw.mail.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.mail.APIDataProviderInterface;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.oauth.environment.Environment;
import com.calvodex.ads.fw.oauth.exception.OAuthException;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;

import java.text.MessageFormat;

import javax.mail.SendFailedException;

import org.json.JSONObject;

public class APIMailInterfaceImpl extends MailInterfaceImpl {

	/**
	 * Hash of the credential JSON text that the cached token was fetched with; 0 means no token is
	 * cached.
	 */
	private static int tokenID = 0;
	private static Token token = null;
	/**
	 * Maps a data-provider class name to one instance, built once with its no-argument constructor
	 * and reused by later calls.
	 */
	private static JSONObject objCache = new JSONObject();

	@Override
	public void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb, boolean... throwRawException) throws Exception {

		// Each address falls back from the mail props to the server props (FROM_MAIL_ID for the
		// sender, ADMIN_MAIL_ID for recipients), and is null if neither has it.
		String fromAddress = mailProps.optString("FROM_MAIL_ID", serverProps.optString("FROM_MAIL_ID", null)), toAddress = mailProps.optString("TO_ADDRESSES", serverProps.optString("ADMIN_MAIL_ID", null));
		if(MailAction.checkZohoDomain(toAddress, fromAddress)) {

			throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
		}
		Environment env = Environment.getEnvironment(serverProps.getString("ENVIRONMENT"));
		String dataProviderClass = env.apiClassInstance();
		if(!objCache.has(dataProviderClass)) {
			Class classToInvoke = Class.forName(dataProviderClass);
			objCache.put(dataProviderClass, classToInvoke.cast(classToInvoke.newInstance()));
		}
		APIDataProviderInterface mailDataProvider = (APIDataProviderInterface) objCache.get(dataProviderClass);
		JSONObject credJson = serverProps.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON");
		// TENANT_ID is written into the shared credential JSON before hashing, so a tenant change
		// also changes the hash and forces a new token.
		if(serverProps.has("ADDITIONAL_PARAMS") && serverProps.getJSONObject("ADDITIONAL_PARAMS").has("TENANT_ID")) {
			credJson.put("TENANT_ID", serverProps.getJSONObject("ADDITIONAL_PARAMS").get("TENANT_ID"));
		}
		// Reuse the cached token only while the credentials are unchanged and the token is still valid
		Token currentToken;
		synchronized(APIMailInterfaceImpl.class) {
			// A credential string whose hashCode is 0 can never match, so that case refetches on
			// every call.
			if(tokenID == 0 || tokenID != credJson.toString().hashCode() || token == null || !token.isValid()) {
				try {
					token = mailDataProvider.getAccessToken(serverProps, env);
					tokenID = credJson.toString().hashCode();
				} catch (OAuthException ex) {
					// The OAuthException message is used as a resource-bundle key for the
					// user-facing text.
					throw new Exception(rb.getString(ex.getMessage()));
				}
			}
			// Keeps a local reference so this call uses the same token even if another thread
			// replaces the static one.
			currentToken = token;
		}
		String accessToken = currentToken.getAccessToken();
		JSONObject mailContent = mailDataProvider.constructMailContent(serverProps, mailProps);
		JSONObject headers = new JSONObject(), response;
		headers.put("Content-Type", mailContent.getString("CONTENT_TYPE"));
		headers.put("Authorization", "Bearer " + accessToken);
		// CONTENT may be a JSON object, which is serialized, or plain text.
		String content = mailContent.get("CONTENT") instanceof JSONObject ? mailContent.getJSONObject("CONTENT").toString() : mailContent.getString("CONTENT");
		// {0} in the environment's URL template is filled with the server props' FROM_MAIL_ID; a
		// missing PROXY_SETTING passes null.
		HttpUtil.HttpResult result = OAuthUtil.handleAPIRequest(MessageFormat.format(env.mailApiUrl(), serverProps.getString("FROM_MAIL_ID")), "POST", content, headers, serverProps.optJSONObject("PROXY_SETTING"));
		if(result.isSuccess())
			return;
		synchronized(APIMailInterfaceImpl.class) {
			// Clears the cached token only if no other thread has already replaced it, so a newer
			// token is not thrown away.
			if(token == currentToken) {
				tokenID = 0;
				token = null;
			}
		}
		response = result.getContentAsJSONObject();
		// handleError turns the API's error response into a resource-bundle key.
		throw new Exception(rb.getString(mailDataProvider.handleError(response)));
	}

	@Override
	public void sendBulkMailMsg(JSONObject mailProps, JSONObject serverProps, boolean retrySendFailedException) throws Exception {

		ADSResourceBundle rb = I18N.getInstance().getBundle();
		// Error text comes from the default I18N bundle.
		sendMail(mailProps, serverProps, rb);
	}

	@Override
	public Boolean sendMailWithRetry(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb) {

		try {

			// One attempt only; any exception is reported as FALSE and its details are dropped.
			sendMail(mailProps, serverProps, rb);
		} catch (Exception ex) {

			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
