/*
 * Obtains OAuth client-credentials access tokens for Microsoft Graph by posting account details to
 * a tenant token endpoint, and leaves token lookup and client creation to subclasses.
 * getAccessTokenFromMicrosoft builds the form request through getRequest, sends it with a new
 * OkHttp client and returns the access_token field of the JSON reply.
 */
package com.calvodex.rmp.msteamsframework.client;

import com.microsoft.graph.serviceclient.GraphServiceClient;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * This class is responsible for providing the Microsoft Graph API token
 * and the Graph Service Client.
 * It contains methods for obtaining the access token and sending a request
 * to the Microsoft Graph endpoint.
 */
public abstract class AbstractGraphTokenProvider {
    public abstract String getAccessToken(JSONObject accDetails) throws Exception;

    public abstract GraphServiceClient getGraphServiceClient(long accountID) throws Exception;

    /**
     * Reads CLIENT_ID, GRAPH_ENDPOINT, CLIENT_SECRET, AZURE_AD_ENDPOINT and TENANT_ID, and any
     * missing key throws a JSONException from getString.
     */
    private static Request getRequest(JSONObject accDetails){
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_id", accDetails.getString("CLIENT_ID"))
                .addFormDataPart("grant_type", "client_credentials")
                .addFormDataPart("resource", accDetails.getString("GRAPH_ENDPOINT"))
                .addFormDataPart("client_secret", accDetails.getString("CLIENT_SECRET"))
                .build();

        return new Request.Builder()
                .url(String.format("%s%s/oauth2/token/", accDetails.getString("AZURE_AD_ENDPOINT"), accDetails.getString("TENANT_ID")))
                .method("POST", body)
                .build();
    }

    protected String getAccessTokenFromMicrosoft(JSONObject accDetails) throws Exception {

        OkHttpClient client = new OkHttpClient().newBuilder().build();
        Request request = getRequest(accDetails);
        try (Response response = client.newCall(request).execute()) {

            // Only 401 and 400 get their own messages; any other status falls through to body
            // parsing, where a reply without access_token fails in getString.
            if (response.code() == 401) {
                throw new Exception("401 Unauthorized request. Check for clientSecret correction/expiry");
            } else if (response.code() == 400) {
                throw new Exception("400 bad request. Check all params passed.");
            }
            if (response.body() == null) throw new Exception("Empty response received from endpoint");
            return new JSONObject(response.body().string()).getString("access_token");
        } catch (Exception e) {
            // Every failure, including the two thrown above, reaches the caller as a plain
            // Exception that holds only the original message.
            throw new Exception(e.getMessage());
        }
    }

}
