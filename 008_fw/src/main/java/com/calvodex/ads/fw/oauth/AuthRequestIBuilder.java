/*
 * Builds the browser URL for an OAuth authorization request: the environment's login URL, filled
 * from params, then a query string of client id, response type, scope, redirect URI, prompt, state
 * and any extra key/value pairs. Callers construct it, change fields through the setters, then
 * call toString; the setters must come first because every value is read only when the string is
 * built.
 */
package com.calvodex.ads.fw.oauth;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.oauth.environment.Environment;

import java.text.MessageFormat;
import java.util.Iterator;

import org.json.JSONObject;

public class AuthRequestIBuilder {

	private String response_type = "code";
	private String redirect_uri = "https://oauth-relay.example/api/public/v1/oauth/redirect";
	private String prompt = "consent";

	Environment env;
	private String[] params = null;
	private JSONObject additionalURLParams;
	protected OAuthState state = new OAuthState();

	private BaseCredential baseCred;
	private String appendToScope = null;

	/**
	 * Throws NullPointerException when the environment name or credential is null; params is not
	 * checked.
	 */
	public AuthRequestIBuilder(String envName, BaseCredential baseCred, String[] params) {
		this.params = params;
		if (envName == null || baseCred == null) {
			throw new NullPointerException("Environment or appDetails missing");
		}
		env = Environment.getEnvironment(envName);
		this.params = params;
		this.baseCred = baseCred;
	}
	
	public String getAuthUrl() throws NullPointerException {
		if (env != null) {
			// MessageFormat fills placeholders such as {0} in the login URL with the entries of
			// params in order.
			return MessageFormat.format(env.loginUrl(), params);
		} else {
			throw new NullPointerException("Environment is not set");
		}
	}

	public String getAuthUrlParameters() {
		StringBuilder urlParameters = new StringBuilder();
		String additionalParams = getAdditionalURLParams();

		// The credential must be an Oauth2Credentials, otherwise the cast throws
		// ClassCastException.
		urlParameters.append("client_id=" + ((Oauth2Credentials) baseCred).getClientKey());
		urlParameters.append("&response_type=" + response_type);
		// With appendToScope set to offline_access, the scope becomes the environment's mail
		// scope, a space, then offline_access.
		urlParameters.append("&scope=" + (appendToScope != null ? env.mailScope() + " " + appendToScope : env.mailScope()));
		urlParameters.append("&redirect_uri=" + redirect_uri);
		urlParameters.append("&prompt=" + prompt);
		try {
			// If building the encrypted state throws, the bare param is sent as the state instead.
			urlParameters.append("&state=" + state.toEncryptedState());
		} catch (Exception ex) {
			urlParameters.append("&state=" + state.getParam());
		}
		if (additionalParams != null) {
			urlParameters.append(additionalParams);
		}

		return urlParameters.toString();
	}

	@Override
	public String toString() {
		return getAuthUrl() + "?" + getAuthUrlParameters();
	}

	private String getAdditionalURLParams() {
		// Each entry becomes "&key=value", so {"access_type":"offline"} yields
		// "&access_type=offline"; a null or empty object yields null and nothing is appended.
		if (additionalURLParams != null && additionalURLParams.length() > 0) {
			StringBuilder urlParams = new StringBuilder();
			Iterator additionalURLParamsKeys = additionalURLParams.keys();
			while (additionalURLParamsKeys.hasNext()) {
				urlParams.append("&");
				String key = (String) additionalURLParamsKeys.next();
				urlParams.append(key + "=" + additionalURLParams.getString(key));
			}
			return urlParams.toString();
		}
		return null;
	}

	public void setRedirectUri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}
	
	public void setResponseType(String response_type) {
		this.response_type = response_type;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setState(OAuthState state) {
		this.state = state;
	}

	public void setAdditionalURLParams(JSONObject additionalURLParams) {
		this.additionalURLParams = additionalURLParams;
	}

	public void appendToScope(String appendToScope) {
		this.appendToScope = appendToScope;
	}
}
