/*
 * Holds SSH login details (user name, auth challenge, passphrase and port) and renders them as
 * JSON for the inherited credentialObject contract. The TYPE value comes from the inherited
 * credentialType, and "SSH" is used when its type is null.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHCredentials extends BaseCredential
{
	private String username = null;
	private String authChallenge = null;
	private String passphrase = null;
	private Integer port = null;

	private static final String DEFAULT_TYPE = "SSH";

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		// Surrounding whitespace is trimmed, so " admin " is stored as "admin"; null stays null.
		if ( username != null ) {
			this.username = username.trim();
		} else {
			this.username = null;
		}
	}

	public String getAuthChallenge() {
		return authChallenge;
	}

	public void setAuthChallenge(String authChallenge) {
		this.authChallenge = authChallenge;
	}

	public void setPort(Integer port)
	{
		this.port = port;
	}

	public Integer getPort()
	{
		return this.port;
	}

	@Override
	public JSONObject credentialObject(boolean hidePassword) throws JSONException
	{
		JSONObject credentialJson = new JSONObject();
		String type = credentialType.getType();
		credentialJson.put("TYPE", type == null ? DEFAULT_TYPE : type);
		credentialJson.put("USERNAME", username);
		// Hiding drops AUTH_CHALLENGE and PASSPHRASE only; USERNAME and PORT are written either
		// way, and org.json removes a key whose value is null.
		if (!hidePassword){
			credentialJson.put("AUTH_CHALLENGE", authChallenge);
			credentialJson.put("PASSPHRASE", passphrase);
		}
		credentialJson.put("PORT", port);
		return credentialJson;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
