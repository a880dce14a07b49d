package com.calvodex.ads.fw.oauth.token;

import org.json.JSONObject;

/**
 * An OAuth access token with its refresh token and the time (epoch ms) it expires. It can be
 * read from a token endpoint reply (access_token, refresh_token, expires_in in seconds) or from
 * its own JSON form (accessToken, refreshToken, accessTokenExpiry, as new JSONObject(token)
 * writes it).
 */
public class Token {

    /** A token is taken as expired this long before its expiry, so it is not used as it lapses. */
    private static final long EXPIRY_MARGIN_MILLIS = 60000L;

    private final String accessToken;
    private final String refreshToken;
    private final Long accessTokenExpiry;

    public Token(String accessToken, String refreshToken, Long accessTokenExpiry) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessTokenExpiry = accessTokenExpiry;
    }

    public Token(JSONObject tokens) {
        // The access_token key marks a token endpoint reply. Anything else is read as this class's
        // own JSON form.
        if (tokens.has("access_token")) {
            this.accessToken = tokens.getString("access_token");
            this.refreshToken = tokens.optString("refresh_token", null);
            // expires_in is made absolute when the token is built, e.g. 3600 gives now + 3,600,000
            // ms. Build the Token as soon as the reply arrives.
            this.accessTokenExpiry = tokens.has("expires_in") ? System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L : null;
        } else {
            this.accessToken = tokens.optString("accessToken", null);
            this.refreshToken = tokens.optString("refreshToken", null);
            // The stored expiry is already absolute, so a reloaded token keeps its original
            // expiry.
            this.accessTokenExpiry = tokens.has("accessTokenExpiry") ? tokens.getLong("accessTokenExpiry") : null;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** When the access token expires (epoch ms); null when the provider gave no expiry. */
    public Long getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    /** Whether there is an access token that is not (about to be) expired. */
    public boolean isValid() {
        if (accessToken == null || accessToken.isEmpty()) {
            return false;
        }
        // A token expiring at T counts as valid until T − 60 s. With no expiry, any non-empty
        // token counts as valid.
        return accessTokenExpiry == null || System.currentTimeMillis() < accessTokenExpiry - EXPIRY_MARGIN_MILLIS;
    }
}
