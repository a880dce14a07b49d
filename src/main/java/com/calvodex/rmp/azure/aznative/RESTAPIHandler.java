package com.calvodex.rmp.azure.aznative;

import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.rmp.common.LogWriter;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Microsoft Graph REST calls of an Azure tenant, made with the tenant's application token.
 */
public class RESTAPIHandler {

    /** GET of the URL; the JSON reply. A reply other than 2xx is thrown as an exception with its body. */
    public static JSONObject invokeRESTCall(long tenantId, String requestURL) throws Exception {
        return invokeRESTCall(tenantId, requestURL, "GET", null);
    }

    /** The request with the JSON body (none when null); the JSON reply. A reply other than 2xx is thrown as an exception with its body. */
    public static JSONObject invokeRESTCall(long tenantId, String requestURL, String methodType, JSONObject body) throws Exception {
        // The token may be fetched here first (AccessTokenManager), so a token failure throws
        // before any request goes out.
        HttpResponse response = RequestHandler.makeRequest(requestURL, AccessTokenManager.getAccessToken(tenantId), methodType, body == null ? null : body.toString(), null, null);
        int statusCode = response.getStatusLine().getStatusCode();
        // A reply with no entity, such as a 204, reads as an empty body.
        String responseBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        if (statusCode < 200 || statusCode >= 300) {
            LogWriter.azure.severe("RESTAPIHandler.invokeRESTCall " + methodType + " " + requestURL + " : " + statusCode + " " + responseBody);
            // The message is the status then the body, as "404 {...}", so callers can tell the
            // status from its start.
            throw new Exception(statusCode + " " + responseBody);
        }
        // An empty body gives an empty object rather than a parse error.
        return responseBody.isEmpty() ? new JSONObject() : new JSONObject(responseBody);
    }
}
