/*
 * Holds the client id, optional secret, tenant, user name and password that an Azure AD
 * password-grant token request needs, built either from a JSON config or from explicit values.
 * getToken first checks the inherited per-resource tokens map and returns a cached access token
 * while it is still valid. Otherwise it asks TokenVendor.getUserToken for a new token using this
 * credential and caches the result. The clientId, tenant, environment and grantType fields are
 * inherited from TokenCredentials.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import org.json.JSONObject;

/**
 * 
 *This class implements User Credential Azure AD.
 *
 *
 */
public class UserCredential extends TokenCredentials {

    private String clientSecret =null;
    private String userName ;
    private String password;
    
    private UserCredential(){}

    /**
     * @param jsonObject provide json object with following key value pairs.
     * <br>APPLICATION_ID or CLIENT_ID.
     * <br>APPLICATION_SECRET
     * <br>O365_ACCOUNT
     * <br>USER_NAME.
     * <br>PASSWORD.
     * 
     */
    public UserCredential(JSONObject jsonObject){
        // APPLICATION_ID wins over CLIENT_ID, and optString yields "" when both are absent.
        // APPLICATION_SECRET, USER_NAME and PASSWORD use getString, so a missing key throws
        // JSONException. O365_ACCOUNT becomes the tenant and defaults to "".
        this(jsonObject.optString("APPLICATION_ID", jsonObject.optString("CLIENT_ID")), 
                jsonObject.getString("APPLICATION_SECRET"), 
                jsonObject.optString("O365_ACCOUNT"), 
                jsonObject.getString("USER_NAME"), 
                jsonObject.getString("PASSWORD"),
                Environment.getEnvironmentName(jsonObject.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT")));
    }




    /**
     * Same keys as the JSON constructor, but the client id comes from the caller and no client
     * secret is set.
     */
    public UserCredential(JSONObject configJsonObject, String clientId){
        this(clientId, 
                null,
                configJsonObject.optString("O365_ACCOUNT"), 
                configJsonObject.getString("USER_NAME"), 
                configJsonObject.getString("PASSWORD"),
                Environment.getEnvironmentName(configJsonObject.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT"))
                );
    }


    public UserCredential(String clientId, String clientSecret, String tenant, String userName, String password){
        // Without an explicit environment the credential targets Environment.azure.
        this(clientId, clientSecret, tenant, userName, password, Environment.azure);
    }

    public UserCredential(String clientId, String clientSecret, String tenant, String userName, String password, Environment environment){
        super(clientId, tenant, environment);
        this.clientSecret = clientSecret;
        this.userName = userName;
        this.password = password;
        // getGrantType returns this value, which selects the OAuth2 resource owner password flow.
        this.grantType = "password";
    }

    @Override
    public String getToken(String resource) throws Exception{

        // A cached token that is no longer valid is not returned; control falls through and a new
        // token replaces it. A null from TokenVendor is not cached, so the next call tries again.
        if(tokens.containsKey(resource)){
            Token token = tokens.get(resource);
            if(token.isValid()){
                return token.getAccessToken();
            }
        }

        Token token = TokenVendor.getUserToken(this, resource); 
        if(token != null){
            tokens.put(resource, token);
            return token.getAccessToken();
        }
        return null;
    }


    public String getClientId() {
        return this.clientId;
    }


    public String getClientSecret() {
        return this.clientSecret;
    }


    @Override
    public String getTenant() {
        return this.tenant;
    }


    @Override
    public String getGrantType() {
        return this.grantType;
    }
    @Override
    public Environment getEnvironment() {
        return this.environment;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public String getUserName() {
        return userName;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }


}
