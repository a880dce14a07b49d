package com.calvodex.rmp.msteamsframework.client;

import com.microsoft.graph.serviceclient.GraphServiceClient;

/**
 * Abstract class for providing Microsoft Graph client.
 * The getGraphServiceClient method should be overridden to get the GraphServiceClient
 * based on the account ID and whether to force refresh the client.
 * The getGraphServiceClientFromMicrosoft method is used to get the GraphServiceClient from Microsoft Graph API.
 * The GraphSDKAuthProvider class is used to authenticate the client with the Microsoft Graph API.
 */
public abstract class AbstractGraphClientProvider {
    /**
     * Implementations decide from forceRefresh whether a cached client may be reused for the given
     * account.
     */
    public abstract GraphServiceClient getGraphServiceClient(long accountId, boolean forceRefresh) throws Exception;

    protected GraphServiceClient getGraphServiceClientFromMicrosoft(String accessToken) throws Exception {

        try {
            final GraphSDKAuthProvider graphSDKAuthProvider = new GraphSDKAuthProvider(accessToken);
            return new GraphServiceClient(graphSDKAuthProvider);
        } catch (Exception ex) {
            // Any construction failure is rewrapped as a plain Exception with the original as its
            // cause, so callers see one checked type.
            throw new Exception(ex);
        }
    }

}
