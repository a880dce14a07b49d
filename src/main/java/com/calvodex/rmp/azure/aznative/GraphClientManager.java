package com.calvodex.rmp.azure.aznative;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.kiota.RequestInformation;
import com.microsoft.kiota.authentication.AuthenticationProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One Microsoft Graph SDK client per Azure tenant id, pointed at the Graph endpoint of the
 * tenant's region. Every request is signed with the tenant's current application token, so a
 * client can be kept for the life of the process.
 */
public class GraphClientManager {

    private static final GraphClientManager INSTANCE = new GraphClientManager();

    private final Map<Long, GraphServiceClient> tenantIdVsClient = new ConcurrentHashMap<>();

    private GraphClientManager() {
    }

    public static GraphClientManager getInstance() {
        return INSTANCE;
    }

    public GraphServiceClient getClient(long tenantId) {
        // Built once per tenant; computeIfAbsent runs buildClient for an absent tenant only.
        return tenantIdVsClient.computeIfAbsent(tenantId, this::buildClient);
    }

    private GraphServiceClient buildClient(long tenantId) {
        AuthenticationProvider authenticationProvider = new AuthenticationProvider() {
            @Override
            public void authenticateRequest(RequestInformation request, Map<String, Object> additionalAuthenticationContext) {
                try {
                    // The token is looked up on every request, so a renewed token is used without
                    // rebuilding the client.
                    request.headers.add("Authorization", "Bearer " + AccessTokenManager.getAccessToken(tenantId));
                } catch (Exception e) {
                    // Failure is only logged: the request goes out without an Authorization
                    // header.
                    LogWriter.azure.severe("GraphClientManager: unable to get access token for tenant id " + tenantId + " : " + e.getMessage());
                }
            }
        };
        GraphServiceClient graphServiceClient = new GraphServiceClient(authenticationProvider);
        // The base URL ends in "v1.0", so paths handed to customRequest start with "/".
        graphServiceClient.getRequestAdapter().setBaseUrl(Environment.getEnvironmentName(TenantConfigUtil.getAzureRegion(tenantId).getEnvironmentName()).msGraph() + "v1.0");
        return graphServiceClient;
    }

    /**
     * GET of a path under the client's service root ("/users/{id}/memberOf?$select=id", ...) with the
     * tenant's token (RESTAPIHandler): the reply as Graph sent it.
     */
    public static JsonObject customRequest(GraphServiceClient graphServiceClient, long tenantId, String path) throws Exception {
        // Sent through RESTAPIHandler rather than the SDK, then parsed again from org.json text
        // into a Gson object.
        return JsonParser.parseString(RESTAPIHandler.invokeRESTCall(tenantId, graphServiceClient.getRequestAdapter().getBaseUrl() + path)
                .toString()).getAsJsonObject();
    }
}
