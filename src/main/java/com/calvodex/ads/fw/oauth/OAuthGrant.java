/*
 * Holds an OAuth grant type and reports which request parameters that grant needs, using a fixed
 * table that maps each of the four grant-type constants to its parameter list.
 */
package com.calvodex.ads.fw.oauth;

import com.calvodex.ads.fw.oauth.exception.OAuthException;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * OAuth grant types
 */
public class OAuthGrant {

    private String grantType;

    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    public static final String CLIENT_CREDENTIALS = "client_credentials";

    public static final JSONArray AUTHORIZATION_CODE_PARAMS = new JSONArray(Arrays.asList("client_id", "client_secret", "code", "redirect_uri", "scope"));
    public static final JSONArray REFRESH_TOKEN_PARAMS = new JSONArray(Arrays.asList("client_id", "client_secret", "refresh_token"));
    public static final JSONArray CLIENT_CREDENTIALS_PARAMS = new JSONArray(Arrays.asList("client_id", "client_secret", "scope"));
    public static final JSONArray JWT_BEARER_PARAMS = new JSONArray(Arrays.asList("assertion"));

    /**
     * Assembled as JSON text such as
     * {"refresh_token":["client_id","client_secret","refresh_token"],...} and parsed once at class
     * load into the lookup table used by getRequiredParams.
     */
    private static final JSONObject REQUIRED_PARAMS = new JSONObject(new JSONTokener(new StringBuilder().append("{")
            .append("\"").append(AUTHORIZATION_CODE).append("\"").append(":").append(AUTHORIZATION_CODE_PARAMS).append(",")
            .append("\"").append(REFRESH_TOKEN).append("\"").append(":").append(REFRESH_TOKEN_PARAMS).append(",")
            .append("\"").append(JWT_BEARER).append("\"").append(":").append(JWT_BEARER_PARAMS).append(",")
            .append("\"").append(CLIENT_CREDENTIALS).append("\"").append(":").append(CLIENT_CREDENTIALS_PARAMS)
            .append("}").toString()));

    /**
     * Leaves the grant type null, and with no setter getGrantType always throws for an instance
     * built this way.
     */
    public OAuthGrant() {
    }

    public OAuthGrant(String grantType) {
        this.grantType = grantType;
    }

    public String getGrantType() throws OAuthException {
        if (grantType != null) {
            return grantType;
        } else {
            throw new OAuthException("Grant type is not set");
        }
    }

    public JSONArray getRequiredParams() throws OAuthException {
        // A grant type outside the four constants, e.g. "password", makes this throw
        // OAuthException rather than return an empty list.
        if (REQUIRED_PARAMS.has(grantType)) {
            return REQUIRED_PARAMS.getJSONArray(grantType);
        } else {
            throw new OAuthException("Grant type is not supported");
        }
    }

}
