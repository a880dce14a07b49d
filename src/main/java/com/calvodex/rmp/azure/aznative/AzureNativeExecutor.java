package com.calvodex.rmp.azure.aznative;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import org.json.JSONObject;

/**
 * Microsoft Graph requests of the Azure AD backup that go around the Graph SDK.
 */
public class AzureNativeExecutor {

    /**
     * Sends the requests ({"requests": [{id, method, url}, ...]}, at most 20) as one Graph JSON
     * batch; the reply holds one entry per request under "responses".
     */
    public static JSONObject getPatchGroupData(long tenantId, JSONObject batchRequests) throws Exception {
        // All requests go out in one POST; each reply entry carries its own status, so one failed
        // entry does not make this call throw.
        return RESTAPIHandler.invokeRESTCall(tenantId, getGraphEndpoint(tenantId) + "v1.0/$batch", "POST", batchRequests);
    }

    /**
     * A delta query of the tenant's groups that starts now ($deltatoken=latest): the reply carries
     * no groups, only the @odata.deltaLink from which later changes are read.
     */
    public static JSONObject updateLatestGroupDelta(long tenantId) throws Exception {
        // Only id is selected, since the reply is read for its delta link alone.
        return RESTAPIHandler.invokeRESTCall(tenantId, getGraphEndpoint(tenantId) + "v1.0/groups/delta?$select=id&$deltatoken=latest");
    }

    private static String getGraphEndpoint(long tenantId) {
        // The tenant's region picks its cloud's Graph endpoint.
        return Environment.getEnvironmentName(TenantConfigUtil.getAzureRegion(tenantId).getEnvironmentName()).msGraph();
    }
}
