/*
 * Holds a single auth token credential and turns it into JSON tagged with the fixed type
 * "KEY_BASED", leaving the token out entirely when the caller asks to hide secrets.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentials extends BaseCredential
{
	private String	authToken;

	private static final String DEFAULT_TYPE = "KEY_BASED";

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	@Override
	public JSONObject credentialObject(boolean hidePassword) throws JSONException
	{
		JSONObject credentialJson = new JSONObject();
		credentialJson.put("TYPE", DEFAULT_TYPE);
		// With hidePassword false the token is added under AUTH_TOKEN.
		if(!hidePassword)
		{
			credentialJson.put("AUTH_TOKEN", getAuthToken());
		}
		return credentialJson;
	}
}
