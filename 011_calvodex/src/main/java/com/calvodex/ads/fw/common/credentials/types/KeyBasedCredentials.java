/*
 * Holds one authentication token and writes it out as a KEY_BASED credential with the Basic
 * scheme. getAuthorizationToken returns the token unchanged, while BasicCredentials Base64-encodes
 * a user:password pair.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentials extends BaseCredential {

    private String authToken;
    private static final String DEFAULT_TYPE = "KEY_BASED";

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        credentialJson.put("AUTHENTICATION_SCHEME", "Basic");
        // When hiding, AUTH_TOKEN is left out entirely rather than set to JSON null. A null token
        // is also dropped, because org.json put removes a key whose value is null.
        if (!hidePassword) {
            credentialJson.put("AUTH_TOKEN", getAuthToken());
        }
        return credentialJson;
    }

    @Override
    public String getAuthorizationToken() {
        return getAuthToken();
    }
}
