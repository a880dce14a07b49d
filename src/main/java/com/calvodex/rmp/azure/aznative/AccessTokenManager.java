package com.calvodex.rmp.azure.aznative;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Application (client credentials) access tokens for Microsoft Graph, one per Azure tenant id,
 * fetched with the tenant's app credentials and kept until they expire.
 */
public class AccessTokenManager {

    private static final Map<Long, AccessToken> tenantIdVsAccessToken = new ConcurrentHashMap<>();

    /** A token that is missing or expired is fetched again first. */
    public static String getAccessToken(long tenantId) throws Exception {
        // Checked first without the lock, so a valid token is returned without waiting on another
        // tenant's fetch.
        AccessToken accessToken = tenantIdVsAccessToken.get(tenantId);
        if (accessToken == null || accessToken.expired()) {
            // One lock for the class: only one token fetch runs at a time, for any tenant.
            synchronized (AccessTokenManager.class) {
                // Read again under the lock, so threads that waited while another fetched use its
                // token instead of fetching a second time.
                accessToken = tenantIdVsAccessToken.get(tenantId);
                if (accessToken == null || accessToken.expired()) {
                    accessToken = fetchAccessToken(tenantId);
                    tenantIdVsAccessToken.put(tenantId, accessToken);
                }
            }
        }
        // Returned from the local, so a later replacement of the map entry does not affect this
        // call.
        return accessToken.token;
    }

    /** A tenant with no token yet counts as expired. */
    public static boolean isAccessTokenExpired(long tenantId) {
        AccessToken accessToken = tenantIdVsAccessToken.get(tenantId);
        // Only checks; never fetches.
        return accessToken == null || accessToken.expired();
    }

    private static AccessToken fetchAccessToken(long tenantId) throws Exception {
        JSONObject accDetails = TenantConfigurationServer.getAccountDetails(tenantId, true);
        // An empty reply means no account is configured for the tenant.
        if (accDetails.length() == 0) {
            throw new Exception("No Office 365 account configured for tenant id " + tenantId);
        }
        // Without the tenant GUID the tenant's name (its initial domain) identifies it at sign-in.
        String tenant = accDetails.optString("AZURE_TENANT_ID", "");
        if (tenant.isEmpty()) {
            tenant = accDetails.getString("O365_ACCOUNT");
        }
        // With no AZURE_ENVIRONMENT the environment with id 0 is used.
        String environment = Environment.getEnvNamefromId(accDetails.optInt("AZURE_ENVIRONMENT", 0));
        JSONObject tokenResponse = TokenVendor.getAzureADAppToken(tenant, accDetails.getString("CLIENT_ID"), accDetails.getString("CLIENT_SECRET"),
                environment, Environment.getEnvironmentName(environment).msGraph());
        if (!tokenResponse.has("access_token")) {
            LogWriter.azure.severe("AccessTokenManager: unable to get access token for tenant id " + tenantId + " : " + tokenResponse.optString("ERROR_MSG"));
            throw new Exception(tokenResponse.optString("ERROR_MSG", "Unable to get access token"));
        }
        return new AccessToken(tokenResponse);
    }

    private static class AccessToken {
        private final String token;
        private final long expiresAt;

        AccessToken(JSONObject tokenResponse) {
            token = tokenResponse.getString("access_token");
            // expires_in comes as a number or as text; read through toString for both.
            long expiresInSeconds = Long.parseLong(tokenResponse.opt("expires_in") != null ? tokenResponse.get("expires_in").toString() : "3599");
            // Renewed a minute early so a request does not go out with a token about to lapse.
            expiresAt = System.currentTimeMillis() + (expiresInSeconds - 60) * 1000L;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
