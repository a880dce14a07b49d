/*
 * Checks that an OAuth2 credential's JSON form drops the access and refresh tokens when the hidden
 * form is asked for, while still carrying the client key, and that the full form carries both
 * tokens.
 */
package com.calvodex.ads.fw.common.credentials.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Oauth2CredentialsTest {

    @Test
    void hiddenViewLeavesOutTheTokens() throws Exception {
        Oauth2Credentials credential = new Oauth2Credentials();
        credential.setClientKey("client-1");
        credential.setAccessToken("access-1");
        credential.setRefreshToken("refresh-1");

        // The boolean selects the form: true leaves out the token fields and false keeps them, as
        // the assertions on each object show.
        JSONObject hidden = credential.credentialJson(true);
        assertEquals("client-1", hidden.getString("CLIENT_KEY"));
        assertFalse(hidden.has("ACCESS_TOKEN"));
        assertFalse(hidden.has("REFRESH_TOKEN"));

        JSONObject full = credential.credentialJson(false);
        assertEquals("access-1", full.getString("ACCESS_TOKEN"));
        assertEquals("refresh-1", full.getString("REFRESH_TOKEN"));
    }
}
