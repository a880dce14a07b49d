/*
 * Contract for a mail provider that builds mail content from content and service settings, obtains
 * a Token for an Environment, and turns error details into a String.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.oauth.environment.Environment;
import com.calvodex.ads.fw.oauth.exception.OAuthException;
import com.calvodex.ads.fw.oauth.token.Token;

import org.json.JSONObject;

public interface APIDataProviderInterface {
    JSONObject constructMailContent(JSONObject contentDetails, JSONObject serviceProps) throws OAuthException;

    Token getAccessToken(JSONObject serviceProps, Environment environment) throws OAuthException;

    String handleError(JSONObject errorDetails);
}
