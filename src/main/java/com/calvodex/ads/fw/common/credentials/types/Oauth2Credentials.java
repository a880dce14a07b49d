/*
 * Holds OAuth2 client and token data and turns it into JSON for the credential framework. Setters
 * fill the fields, credentialJson gives a full view whose secrets are dropped when hidePassword is
 * true, and getMinimalCredentialObject gives a short view. The token and expiry overrides feed
 * callers that build or check authorization. The expiry those callers see comes from the refresh
 * token, not the access token.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth2 credential carrying client keys, access and refresh tokens with their expiry times, and
 * an optional username and password.
 */
public class Oauth2Credentials extends BaseCredential {
    public static final String DEFAULT_TYPE = "OAUTH2";

    /**
     * Reached only through its accessors; neither JSON view includes it.
     */
    protected Long oauthClientDetailsId;
    protected String clientKey;
    protected String secretKey;
    protected String accessToken;
    protected String refreshToken;
    protected Long accessTokenExpirationTime;
    protected Long refreshTokenExpirationTime;
    protected String scope;
    protected String username;
    protected String password;

    /**
     * Decides whether getMinimalCredentialObject adds the client key under CLIENT_KEY and
     * ACCESS_KEY.
     */
    protected Boolean isCustomCredential;


    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String token) {
        this.refreshToken = token;
    }

    public Long getAccessTokenExpirationTime() {
        return accessTokenExpirationTime;
    }

    public void setAccessTokenExpirationTime(Long accessTokenExpirationTime) {
        this.accessTokenExpirationTime = accessTokenExpirationTime;
    }

    public Long getRefreshTokenExpirationTime() {
        return refreshTokenExpirationTime;
    }

    public void setRefreshTokenExpirationTime(Long refreshTokenExpirationTime) {
        this.refreshTokenExpirationTime = refreshTokenExpirationTime;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope(){
        return this.scope;
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setOauthClientDetailsId(Long clientDetailsId) {
            this.oauthClientDetailsId = clientDetailsId;
    }

    public Long getOauthClientDetailsId() {
            return this.oauthClientDetailsId;
    }

    public void setIsCustomCredential(Boolean isCustomCredential) {
        this.isCustomCredential = isCustomCredential;
    }

    public Boolean getIsCustomCredential() {
        return this.isCustomCredential;
    }

    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        // With org.json, putting a null value removes the key, so any field still unset is absent
        // from the output rather than written as null.
        JSONObject credentialJson = new JSONObject();

        credentialJson.put("TYPE", DEFAULT_TYPE);
        credentialJson.put("CLIENT_KEY", getClientKey());
        credentialJson.put("USERNAME", getUsername());
        // ACCESS_KEY repeats the client key.
        credentialJson.put("ACCESS_KEY", getClientKey());
        credentialJson.put("ACCESS_TOKEN_EXPIRATION_TIME", getAccessTokenExpirationTime());

        // The scheme is fixed and pairs with getAuthorizationToken, which hands out the stored
        // access token.
        credentialJson.put("AUTHENTICATION_SCHEME", "Bearer");

        // Password, secret key and both tokens are left out when hidden.
        if (!hidePassword) {
            credentialJson.put("ACCESS_TOKEN", getAccessToken());
            credentialJson.put("REFRESH_TOKEN", getRefreshToken());
            credentialJson.put("PASSWORD", getPassword());
            credentialJson.put("SECRET_KEY", getSecretKey());
        }
        return credentialJson;
    }

    @Override
    public JSONObject getMinimalCredentialObject() {
        JSONObject credentialJson = new JSONObject();
        // Unlike credentialJson, no token, password or secret key is added here, whatever the flag
        // says.
        credentialJson.put("TYPE", DEFAULT_TYPE);
        // isCustomCredential is unboxed, so it must be set before this is called or a
        // NullPointerException is thrown.
        if(this.getIsCustomCredential()) {
            credentialJson.put("CLIENT_KEY", getClientKey());
            credentialJson.put("ACCESS_KEY", getClientKey());
        }
        credentialJson.put("USERNAME", username);
        // authCredName and description come from BaseCredential, so this view is the only one here
        // that carries them.
        credentialJson.put("AUTH_CREDENTIAL_NAME", authCredName);
        credentialJson.put("DESCRIPTION", description);

        return credentialJson;
    }

    @Override
    public String getAuthorizationToken() {
        // Returns the stored access token as is, with no check against accessTokenExpirationTime.
        return getAccessToken();
    }

    @Override
    public boolean hasExpiry() {
        // Expiry follows the refresh token only, so an object that has just an access token expiry
        // set still reports false here.
        return getRefreshTokenExpirationTime() != null;
    }

    @Override
    public Long getExpiry() {
        // The same value hasExpiry tests, so a null result here matches hasExpiry returning false.
        return getRefreshTokenExpirationTime();
    }
}
