/*
 * Holds a username and password, writes them out as a BASIC credential JSON, and builds a Base64
 * user:password token from them. Usernames are trimmed on set, and a null username stays null.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicCredentials extends BaseCredential {

    public static final String DEFAULT_TYPE = "BASIC";

    private String username;
    private String password;

    public String getUserName() {
        return this.username;
    }

    public void setUserName(String userName) {
        if (userName != null) {
            this.username = userName.trim();
        }
        else {
            this.username = null;
        }
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        credentialJson.put("AUTHENTICATION_SCHEME", "Basic");
        credentialJson.put("USERNAME", JSONUtil.checkAndGetJSONNull(username));

        // The same username value is written under both USERNAME and EMAIL.
        credentialJson.put("EMAIL", JSONUtil.checkAndGetJSONNull(username));
        if (!hidePassword) {
            credentialJson.put("PASSWORD", JSONUtil.checkAndGetJSONNull(password));
        }
        else {
            credentialJson.put("PASSWORD", JSONObject.NULL);
        }
        return credentialJson;
    }

    @Override
    public String getAuthorizationToken() {
        JSONObject basicCredentialObject = credentialObject(Boolean.FALSE);
        // Reads the pair back from credentialObject(FALSE): a missing PASSWORD becomes * and a
        // missing USERNAME becomes empty. For example, user and pass give user:pass, which encodes
        // to dXNlcjpwYXNz. getBytes uses the platform default charset.
        String authToken = basicCredentialObject.optString("USERNAME") + ":" + basicCredentialObject.optString("PASSWORD", "*");
        return Base64.getEncoder().encodeToString(authToken.getBytes());
    }
}
