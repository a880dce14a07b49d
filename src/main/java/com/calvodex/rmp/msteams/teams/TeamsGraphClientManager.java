/*
 * Caches Microsoft Graph clients per O365 account behind one eagerly created instance. One map
 * holds clients built from application tokens and another holds clients built from delegated
 * tokens. getClient wraps getGraphServiceClient, logging any failure and returning null. Each
 * lookup first fills in a missing Azure tenant GUID for the account. It then reuses the cached
 * client unless none exists or the matching token has expired; in that case it builds a client
 * from a fresh token and replaces the cache entry. The remove methods drop cached clients so the
 * next lookup rebuilds them.
 */
package com.calvodex.rmp.msteams.teams;

import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.msteamsframework.client.AbstractGraphClientProvider;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TeamsGraphClientManager extends AbstractGraphClientProvider {
    /**
     * Built during class initialization, so every caller shares one instance without further
     * locking.
     */
    private static final TeamsGraphClientManager INSTANCE = new TeamsGraphClientManager();
    private Map<Long, GraphServiceClient> teamsO365AccountIdVsApplicationGraphClient = new ConcurrentHashMap<>();
    private Map<Long, GraphServiceClient> teamsO365AccountIdVsDelegatedGraphClient = new ConcurrentHashMap<>();
    public static final String REQUIRED_GRAPH_SCOPE = "https://graph.microsoft.com/.default";

    private TeamsGraphClientManager() {
    }

    public static TeamsGraphClientManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized on the instance, so lookups and the token refreshes they trigger run one at a
     * time across all accounts. Null comes back when account details are missing or any step
     * throws.
     */
    public synchronized GraphServiceClient getClient(long o365AccId, boolean isDelegatedAccessToken) {
        GraphServiceClient client = null;
        try {
            client = getGraphServiceClient(o365AccId, isDelegatedAccessToken);
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception while getting GraphServiceClient for tenant id : "+o365AccId+" . Exception : "+LogWriter.getStackTrace(ex));
        }
        return client;
    }

    /**
     * Synchronized like getClient, while the static removeGraphServiceClient removes without that
     * lock; the ConcurrentHashMap keeps both removals consistent.
     */
    public synchronized void deleteDelegatedGraphServiceClient(long o365AccId) {
        teamsO365AccountIdVsDelegatedGraphClient.remove(o365AccId);
    }

    /**
     * Called directly, this method is not synchronized and its exceptions propagate. With null
     * account details it returns null and leaves both caches untouched.
     */
    @Override
    public GraphServiceClient getGraphServiceClient(long o365Account, boolean isDelegatedAccessToken) throws Exception {
        JSONObject accDetails = TenantConfigurationServer.getAccountDetails(o365Account, true);
        GraphServiceClient client = null;
        if (accDetails != null) {
            // An empty AZURE_TENANT_ID triggers a Graph lookup of the tenant GUID using an
            // application token, and a non-null result is saved. Errors in that lookup are logged
            // and client creation still proceeds, but a missing key makes getString throw out of
            // the method.
            if (accDetails.getString("AZURE_TENANT_ID").isEmpty()) {
                try {
                    String environment = Environment.getEnvNamefromId(accDetails.getInt("AZURE_ENVIRONMENT"));
                    long azureTenantId = TenantConfigUtil.getTenantId(o365Account);
                    String azureTenantGuid = TenantConfigUtil.getTenantIdWithGraph(AccessTokenManager.getAccessToken(azureTenantId), Environment.getEnvironmentName(environment).msGraph());
                    if (azureTenantGuid != null) {
                        TenantConfigUtil.updateAzureTenantId(o365Account, azureTenantGuid);
                    }
                } catch (Exception ex) {
                    LogWriter.msTeams.severe("Exception while getting azure tenant Id : " + LogWriter.getStackTrace(ex));
                }
            }

            if (isDelegatedAccessToken) {
                // Rebuilds when no client is cached or the delegated token is absent or expired.
                // getDelegatedAccessToken then refreshes the token through the stored refresh
                // token before the new client replaces the old one.
                if (!teamsO365AccountIdVsDelegatedGraphClient.containsKey(o365Account) || DelegatedAccessTokenManager.isDelegatedAccessTokenExpired(o365Account)) {
                    client = getGraphServiceClientFromMicrosoft(DelegatedAccessTokenManager.getDelegatedAccessToken(o365Account));
                    teamsO365AccountIdVsDelegatedGraphClient.put(o365Account, client);
                } else {
                    client = teamsO365AccountIdVsDelegatedGraphClient.get(o365Account);
                }
            } else{
                // The application token is tracked by the Azure tenant id from TenantConfigUtil,
                // while the client cache is keyed by the O365 account id.
                long azureTenantId = TenantConfigUtil.getTenantId(o365Account);
                if(!teamsO365AccountIdVsApplicationGraphClient.containsKey(o365Account) || AccessTokenManager.isAccessTokenExpired(azureTenantId)) {
                    client = getGraphServiceClientFromMicrosoft(AccessTokenManager.getAccessToken(azureTenantId));
                    teamsO365AccountIdVsApplicationGraphClient.put(o365Account, client);
                } else {
                    client = teamsO365AccountIdVsApplicationGraphClient.get(o365Account);
                }
            }
        }
        return client;
    }

    /**
     * Looks only at the application token's expiry, not at the delegated token or at whether a
     * client is cached.
     */
    public static boolean checkForGraphClientExpiry(long o365Account) {
        long azureTenantId = TenantConfigUtil.getTenantId(o365Account);
        return AccessTokenManager.isAccessTokenExpired(azureTenantId);
    }

    /**
     * Drops only the cached client and leaves tokens held by the token managers, so the next
     * lookup builds a new client from the current token.
     */
    public static void removeGraphServiceClient(long o365AccountId, boolean isDelegatedAccessToken) {
        LogWriter.msTeams.info("Removed GraphServiceClient for account: " + o365AccountId + ", isDelegated: " + isDelegatedAccessToken);
        if(isDelegatedAccessToken){
            getInstance().teamsO365AccountIdVsDelegatedGraphClient.remove(o365AccountId);
        }else{
            getInstance().teamsO365AccountIdVsApplicationGraphClient.remove(o365AccountId);
        }
    }
}
