/*
 * Holds an Azure AD application's client secret and hands out access tokens per resource. When
 * built from a JSON configuration, it also holds a certificate credential for the same
 * application. getToken tries the certificate first and falls back to the secret through
 * TokenVendor. Tokens are cached in the inherited map, except during the authorization code flow.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCredential extends TokenCredentials {

    private String clientSecret = null;
    private CBAAppCredential cbaAppCredential = null;
    final static Logger LOGGER = Logger.getLogger("O365Logger");
    private AppCredential() {

    }

    public AppCredential(JSONObject appDetails) {
        // APPLICATION_ID falls back to CLIENT_ID. APPLICATION_SECRET is mandatory, because
        // getString throws JSONException when it is absent. Only this constructor creates the
        // certificate credential; the other two leave it null, so getToken goes straight to the
        // secret.
        this(appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID")), appDetails.getString("APPLICATION_SECRET"), appDetails.optString("O365_ACCOUNT"), Environment.getEnvironmentName(appDetails.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT")));
        this.cbaAppCredential = new CBAAppCredential(appDetails);
    }

    public AppCredential(String clientId, String clientSecret, String tenant) {
        this(clientId, clientSecret, tenant, Environment.azure);
    }

    public AppCredential(String clientId, String clientSecret, String tenant, Environment environment) {
        super(clientId, tenant, environment);
        this.clientSecret = clientSecret;
        this.grantType = "client_credentials";
    }

    /**
     * Returns a cached valid token if present; otherwise tries certificate based
     * authentication first and falls back to the client secret.
     */
    @Override
    public String getToken(String resource) throws Exception {
        // A set code marks the authorization code flow, in which cached tokens are ignored and new
        // ones are not stored.
        boolean isAuthCodeFlow = code != null;
        if (tokens.containsKey(resource) && !isAuthCodeFlow) {
            Token token = tokens.get(resource);
            if (token.isValid()) {
                return token.getAccessToken();
            }
        }

        String authToken = null;
        RestAPIException certBasedException = null;
        // A RestAPIException from the certificate path, such as CERTIFICATE_IS_MISSING when no
        // certificate is configured, is kept and the secret is tried next. Other exceptions from
        // that path propagate at once, with no fallback.
        try {
            authToken = cbaAppCredential != null ? cbaAppCredential.getToken(resource) : null;
        } catch (RestAPIException e) {
            LOGGER.log(java.util.logging.Level.FINE, "Error while getting Cert based auth token..");
            certBasedException = e;
        }
        if(authToken == null) {
            Token token = TokenVendor.getAppToken(this, resource);
            LOGGER.log(java.util.logging.Level.FINE, "Using client secret based auth token..");
            if(token != null) {
                if(!isAuthCodeFlow) {
                    tokens.put(resource, token);
                }
                authToken = token.getAccessToken();
            }
        }
        // When both paths fail, the certificate error is thrown so the caller sees why that
        // attempt failed. The generic exception below covers a null certificate credential whose
        // secret path also produced nothing.
        if(authToken == null && certBasedException != null) {
            LOGGER.log(java.util.logging.Level.FINE, "Unable to get client secret based auth token..");
            throw certBasedException;
        }
        if(authToken == null) {
            throw new Exception("App token could not be acquired");
        }
        return authToken;
    }

    public String getClientId(){
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public CBAAppCredential getCbaAppCredential(){
        return cbaAppCredential;
    }

    @Override
    public void SetAuthorizationCode(String code, String redirect_uri, String resource) {
        super.SetAuthorizationCode(code, redirect_uri, resource);
        if (cbaAppCredential != null) {
            cbaAppCredential.SetAuthorizationCode(code, redirect_uri, resource);
        }
    }


}
