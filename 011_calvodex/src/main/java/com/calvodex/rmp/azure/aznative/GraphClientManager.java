package com.calvodex.rmp.azure.aznative;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One Microsoft Graph SDK client per Azure tenant id, pointed at the Graph endpoint of the
 * tenant's region. Every request is signed with the tenant's current application token, so a
 * client can be kept for the life of the process.
 */
public class GraphClientManager {

    private static final GraphClientManager INSTANCE = new GraphClientManager();

    private final Map<Long, IGraphServiceClient> tenantIdVsClient = new ConcurrentHashMap<>();

    private GraphClientManager() {
    }

    public static GraphClientManager getInstance() {
        return INSTANCE;
    }

    public IGraphServiceClient getClient(long tenantId) {
        return tenantIdVsClient.computeIfAbsent(tenantId, this::buildClient);
    }

    private IGraphServiceClient buildClient(long tenantId) {
        IAuthenticationProvider authenticationProvider = new IAuthenticationProvider() {
            @Override
            public void authenticateRequest(IHttpRequest request) {
                try {
                    request.addHeader("Authorization", "Bearer " + AccessTokenManager.getAccessToken(tenantId));
                } catch (Exception e) {
                    LogWriter.azure.severe("GraphClientManager: unable to get access token for tenant id " + tenantId + " : " + e.getMessage());
                }
            }
        };
        IGraphServiceClient graphServiceClient = GraphServiceClient.builder().authenticationProvider(authenticationProvider).buildClient();
        graphServiceClient.setServiceRoot(Environment.getEnvironmentName(TenantConfigUtil.getAzureRegion(tenantId).getEnvironmentName()).msGraph() + "v1.0");
        return graphServiceClient;
    }
}
