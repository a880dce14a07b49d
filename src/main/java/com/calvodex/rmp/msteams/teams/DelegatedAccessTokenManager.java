package com.calvodex.rmp.msteams.teams;

import com.calvodex.rmp.msteams.TeamsDelegatedAccessTokenProvider;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.o365.server.msrestapi.Environment;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Which Holds DelegatedAccess Token for Delegated Users
 * */
public class DelegatedAccessTokenManager {

    /**
     * Stores the delegated access token and refresh token from the given response
     * */
    public static void setTenantIdVsTokensMap(Long o365AccountId,JSONObject  responsJson) {
        // Both maps are overwritten together; a response without refresh_token throws after the
        // access token is already stored.
        tenantIdVsDelegatedAccessTokenMap.put(o365AccountId, new DelegatedAccessToken(responsJson));
        tenantIdVsRefreshTokenMap.put(o365AccountId, new RefreshToken(responsJson));
    }

    /**
     * Holds the map of tenantId vs Delegated Access Token
     * */
    private static Map<Long,DelegatedAccessToken> tenantIdVsDelegatedAccessTokenMap = new ConcurrentHashMap<Long, DelegatedAccessToken>();
    private static Map<Long,RefreshToken> tenantIdVsRefreshTokenMap = new ConcurrentHashMap<Long, RefreshToken>();

    /**
     * On a missing or expired token, refreshes through the stored refresh token. With no refresh
     * token the old (expired or null) value is put back, and a null here makes the return line
     * throw NullPointerException. A refresh token in the refreshed response replaces the stored
     * one.
     */
    public static String getDelegatedAccessToken(long tenantId) throws Exception {
        DelegatedAccessToken delegatedAccessToken = tenantIdVsDelegatedAccessTokenMap.getOrDefault(tenantId, null);
        if(delegatedAccessToken==null || delegatedAccessToken.expired()){
            JSONObject accountDetails = TenantConfigurationServer.getAccountDetails(tenantId,true);
            int azureEnv = accountDetails.getInt("AZURE_ENVIRONMENT");
            Environment environment = Environment.getEnvironmentName(Environment.getEnvNamefromId(azureEnv));
            RefreshToken refreshToken = tenantIdVsRefreshTokenMap.getOrDefault(tenantId, null);
            if(refreshToken!=null){
                JSONObject responseJson =TeamsDelegatedAccessTokenProvider
                        .getGraphTokenByRefreshToken(refreshToken.getToken(), environment,null,accountDetails);
                delegatedAccessToken = new DelegatedAccessToken(responseJson);
                if(responseJson.has("refresh_token")){
                    tenantIdVsRefreshTokenMap.put(tenantId, new RefreshToken(responseJson));
                }
            }
            tenantIdVsDelegatedAccessTokenMap.put(tenantId, delegatedAccessToken);
        }
        return delegatedAccessToken.getToken();
    }

    /**
     * A tenant with no stored token counts as expired.
     */
    public static boolean isDelegatedAccessTokenExpired(long  tenantId){
        boolean isTokenExpired = false;
        DelegatedAccessToken delegatedAccessToken = tenantIdVsDelegatedAccessTokenMap.getOrDefault(tenantId, null);
        if(delegatedAccessToken==null || delegatedAccessToken.expired()){
            isTokenExpired = true;
        }
        return  isTokenExpired;
    }


    /**
     * Deletes the delegated access token and refresh token of the account
     * */
    public static void deleteDelegatedAccessToken(long  o365AccountId) {
        tenantIdVsDelegatedAccessTokenMap.remove(o365AccountId);
        tenantIdVsRefreshTokenMap.remove(o365AccountId);
    }

    static class DelegatedAccessToken {

        private long expiresInSeconds;
        private String token;
        private Date generationDate;

        public DelegatedAccessToken(JSONObject responseJson) throws JSONException {
            generationDate = new Date();
            token= responseJson.getString("access_token");
            // expires_in is read through toString so both numeric and string JSON values parse.
            expiresInSeconds=Long.parseLong(responseJson.get("expires_in").toString());
        }
        public String getToken() {
            return token;
        }

        /**
         * Treats the token as expired 10 seconds early; with expires_in 3600 it expires once more
         * than 3590 whole seconds have passed since generation.
         */
        public boolean expired(){
            return ((new Date().getTime() - generationDate.getTime())/1000) > (expiresInSeconds -10);
        }
    }

    static class RefreshToken {
        private String token;
        public RefreshToken(JSONObject responseJson) throws JSONException {
            token= responseJson.getString("refresh_token");
        }

        public String getToken() {
            return token;
        }
    }

}
