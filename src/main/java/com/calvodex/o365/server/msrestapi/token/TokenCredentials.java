/*
 * Holds the base state shared by the credential types: client id, tenant, environment, an optional
 * authorization code with its redirect URI, and a per-resource token cache. Subclasses fill that
 * cache in getToken.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.util.Hashtable;

public abstract class TokenCredentials {

    /**
     * These fields are package-private, so the credential classes in this package read them
     * directly.
     */
    String tenant = null;
    String clientId = null;
    Environment environment = null;
    String grantType = null;
    String code = null;
    String redirect_uri = null;
    String resource = null;
    protected Hashtable<String, Token> tokens = new Hashtable<>();

    /**
     * Always false while an authorization code is set, because the cache is not used in that flow.
     */
    public boolean isValid(String resource) {
        if(tokens.containsKey(resource) && code == null) {
            Token token = tokens.get(resource);
            return token.isValid();
        }
        return false;
    }
    
    protected TokenCredentials() {

    }

    public abstract String getToken(String resource) throws Exception;
    
    public String getNewToken(String resource) throws Exception {
        // Drop the cached token so that a fresh one is fetched.
        tokens.remove(resource);
        return getToken(resource);
    }

    public TokenCredentials(String clientId, String tenant, Environment environment) {
        this.clientId = clientId;
        this.tenant = tenant;
        this.environment = environment;
    }

    public String getTenant() {
        return tenant;
    }

    public String getGrantType() {
        return grantType;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Once set, code stays non-null for this instance, since nothing in this class clears it.
     * Every later getToken in the subclasses here therefore bypasses the cache.
     */
    public void SetAuthorizationCode(String code, String redirect_uri, String resource) {
        this.code = code;
        this.redirect_uri = redirect_uri;
        this.resource = resource;
    }
}
