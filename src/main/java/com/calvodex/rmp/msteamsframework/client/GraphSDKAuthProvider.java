package com.calvodex.rmp.msteamsframework.client;

import com.microsoft.kiota.RequestInformation;
import com.microsoft.kiota.authentication.AuthenticationProvider;

import java.util.Map;

/**
 * Authenticates the Graph requests of a client with an access token obtained beforehand.
 */
public class GraphSDKAuthProvider implements AuthenticationProvider {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * The token is fixed for the life of the provider and is never refreshed here, so an expired
     * token needs a new provider.
     */
    private final String accessToken;

    public GraphSDKAuthProvider(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void authenticateRequest(RequestInformation request, Map<String, Object> additionalAuthenticationContext) {
        // The header is added to every request of the client that uses this provider.
        request.headers.add(AUTHORIZATION_HEADER, "Bearer " + accessToken);
    }
}
