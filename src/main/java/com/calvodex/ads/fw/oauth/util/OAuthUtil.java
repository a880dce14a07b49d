/*
 * Helpers for an OAuth flow: reading extra parameter values from an OAuth JSON config, saving and
 * reloading one token row per credential id in the ADSOAuthToken table, checking the
 * authorization-code callback against the session state, and sending an HTTP API request through a
 * proxy. storeToken and getTokenUsingCredentialId share that table and its AUTH_CREDENTIAL_ID key,
 * and the methods share no other state.
 */
package com.calvodex.ads.fw.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.oauth.OAuthState;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class OAuthUtil
{
	/**
	 * Returns only the values of the ADDITIONAL_PARAMS object, in the order its key iterator
	 * yields them, and drops the keys, so {"a":"x","b":"y"} gives a two-element array holding x
	 * and y in that order; getJSONObject throws when ADDITIONAL_PARAMS is absent.
	 */
	public static String[] getAdditionalParams(JSONObject oauthJson)
	{
		JSONObject additionalParams = oauthJson.getJSONObject("ADDITIONAL_PARAMS");
		String[] params = new String[additionalParams.length()];
		int i = 0;
		for(Iterator keys = additionalParams.keys(); keys.hasNext();)
		{
			params[i++] = additionalParams.getString((String)keys.next());
		}
		return params;
	}
	/**
	 * Saves the token for one credential: if a row with this AUTH_CREDENTIAL_ID exists it is
	 * overwritten, otherwise a new row is built, and then the row is either added or updated.
	 */
	public static void storeToken(Token token, Long auth_credential_id) throws Exception {
		Row row = null;
		boolean isNewRow = false;
		Criteria authCredCriteria = new Criteria(Column.getColumn("ADSOAuthToken" ,"AUTH_CREDENTIAL_ID"),auth_credential_id,0);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSOAuthToken",authCredCriteria);

		if (!dataObject.isEmpty())
		{
			row = dataObject.getRow("ADSOAuthToken");
		} else {
			row = new Row("ADSOAuthToken");
			isNewRow = true;
		}

		row.set("AUTH_CREDENTIAL_ID", auth_credential_id);
		row.set("ACCESS_TOKEN", token.getAccessToken());
		row.set("ACCESS_TOKEN_EXPIRY", token.getAccessTokenExpiry());

		// A null refresh token leaves any stored value unchanged, and on a new row the column is
		// simply not set.
		if(token.getRefreshToken() != null) {
			row.set("REFRESH_TOKEN", token.getRefreshToken());
		}

		// A new row is added through a fresh DataObject, while an existing row is marked changed
		// in the fetched DataObject and saved with update.
		if(isNewRow) {
			dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);

			CommonUtil.getPersistence().add(dataObject);
		} else {
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
	}
	
	public static Token getTokenUsingCredentialId(Long auth_credential_id) throws Exception
	{
		// Loads every ADSOAuthToken row and then picks the row for this credential in memory with
		// the criteria.
		DataObject dataObject = CommonUtil.getPersistence().get("ADSOAuthToken", (Criteria) null);
		Criteria oauthIdCriteria = new Criteria(Column.getColumn("ADSOAuthToken", "AUTH_CREDENTIAL_ID"), auth_credential_id, 0);
		Row row = dataObject.getRow("ADSOAuthToken", oauthIdCriteria);

		if(row == null)
		{
			// A missing row is reported as a NullPointerException with the id in its message, so
			// callers have to catch that type instead of testing for null.
			throw new NullPointerException("No oauth row found for "+auth_credential_id);
		}

		// The expiry is stored as a String and parsed to a Long here, and a null value makes
		// Long.valueOf throw NumberFormatException.
		Long accessTokenExpiry = Long.valueOf((String) row.get("ACCESS_TOKEN_EXPIRY"));

		return new Token((String) row.get("ACCESS_TOKEN"), 
				(String) row.get("REFRESH_TOKEN"), accessTokenExpiry);
	}
	/**
	 * Copies the request parameters into lists and reads only the first value of each name, and
	 * the state must match the session's value before code or error is looked at.
	 */
	public static String parseCodeResponse(final Map<String, String[]> parameterMap, OAuthState oauthSessionState) throws Exception
	{
		Map<String, List<String>> params = new HashMap<>();
		for (Map.Entry<String, String[]> entry : parameterMap.entrySet())
		{
			params.put(entry.getKey(), Arrays.asList(entry.getValue()));
		}

		// A missing or different state fails first with "Unexpected state value!", even when a
		// code is present.
		if (params.get("state") != null && 
				params.get("state").get(0).equals(oauthSessionState.getParam())) {

			if (params.get("code") != null)
			{
				return params.get("code").get(0);
			}
			else if(params.get("error") != null)
			{
				String error = params.get("error").get(0);
				String errorMessage;
				// consent_required and access_denied both map to one message key, and any other
				// error string is thrown as is, so error=invalid_scope gives an Exception whose
				// message is invalid_scope.
				if(error.equals("consent_required") ||
						error.equals("access_denied")) {
					errorMessage = "ads.admin.server_settings.mail_server.consent_not_given";
				} else {
					errorMessage = error;
				}
				throw new Exception(errorMessage);
			}
			else
			{
				throw new Exception("Error occurred");
			}
		}
		else
		{
			throw new Exception("Unexpected state value!");
		}
	}
	/**
	 * Builds the request from the method and body, then sets the URI and Content-Type, which must
	 * be present in headers or getString throws. Authorization is added only when it is given, and
	 * the request runs with the caller's proxy settings or the stored ones.
	 */
	public static HttpUtil.HttpResult handleAPIRequest(String apiUrl, String method, String requestEntity, JSONObject headers, JSONObject proxySetting) throws Exception
	{
		HttpRequestBase httpRequestBase = HttpUtil.getHttpRequestBase(method, requestEntity);
		httpRequestBase.setURI(URI.create(apiUrl));
		httpRequestBase.setHeader("Content-Type", headers.getString("Content-Type"));
		if(headers.has("Authorization"))
		{
			httpRequestBase.setHeader("Authorization", headers.getString("Authorization"));
		}

		// Null or empty proxy settings fall back to ProxyHandler, and any failure there is
		// ignored, leaving proxySetting as it was.
		if(proxySetting == null || proxySetting.isEmpty())
		{
			try
			{
				proxySetting = ProxyHandler.getProxySettings();
			}
			catch (Exception e)
			{

			}
		}
		CloseableHttpClient httpClient = HttpUtil.getHttpClientWithProxy(httpRequestBase, proxySetting);
		return HttpUtil.getHttpResponse(httpRequestBase, httpClient);
	}

}
