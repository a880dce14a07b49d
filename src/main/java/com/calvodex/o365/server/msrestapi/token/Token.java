/*
 * Wraps one token endpoint response and records when its access token should be treated as
 * expired.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.common.CommonConstants;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
        
    private String accessToken = null;
    private String refreshToken = null;
    private long expiresIn = 0;
    private long expiresOn = 0;
    private String resource = null;
    
    public Token(JSONObject token) {
        try {
            accessToken = token.optString("access_token", null);
            refreshToken = token.optString("refresh_token", null);
            expiresIn = token.getLong("expires_in");
            // The deadline is set 300 seconds early: expires_in 3600 gives expiresOn = now +
            // 3,300,000 ms. Without expires_in, getLong throws and expiresOn stays 0, so isValid
            // is false. The access and refresh tokens already read are kept, and resource stays
            // null.
            expiresOn = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(expiresIn - 300, TimeUnit.SECONDS);
            resource = token.optString("resource", null);
        } catch (JSONException e) {
            CommonConstants.logger.log(java.util.logging.Level.INFO, "", e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    public String getResource() {
        return resource;
    }
    
    public boolean isValid() {
        if(System.currentTimeMillis() < expiresOn) {
            return true;
        }
        return false;
    }    
}
