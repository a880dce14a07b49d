/*
 * Builds an OAuth2 authorization request: the login URL comes from the named Environment filled
 * with positional params, and the query string holds the client id, response type, scope, redirect
 * URI, prompt, state and any extra parameters. The setters change the defaults before
 * getAuthUrlParameters or toString assembles the string. Nothing is cached, so each call reflects
 * the current field values.
 */
package com.calvodex.ads.fw.oauth;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.oauth.environment.Environment;

import java.text.MessageFormat;
import java.util.Iterator;

import org.json.JSONObject;

public class AuthRequestIBuilder {

    private String response_type = "code";
    /**
     * Default redirect target, replaced by setRedirectUri.
     */
    private String redirect_uri = "https://oauth.example/api/public/v1/oauth/redirect";
    private String prompt = "consent";
    protected OAuthState state = new OAuthState();
    Environment env;
    private String[] params = null;
    private JSONObject additionalURLParams;
    private BaseCredential baseCred;
    private String scope;
    private String appendToScope = null;

    public AuthRequestIBuilder(String envName, BaseCredential baseCred, String[] params) {
        if (envName == null || baseCred == null) {
            throw (new NullPointerException("Environment or appDetails missing"));    //No I18N
        }
        this.params = params;
        env = Environment.getEnvironment(envName);
        this.params = params;
        this.baseCred = baseCred;
        // The scope defaults to the environment's mail scope, and setScope replaces it.
        this.scope = env.mailScope();
    }

    public String getAuthUrl() throws NullPointerException {
        if (env != null) {
            // MessageFormat replaces {0}, {1} and so on in the environment's login URL with the
            // params entries in order.
            return (MessageFormat.format(env.loginUrl(), params));
        } else {
            throw (new NullPointerException("Environment is not set"));    //No I18N
        }
    }

    public String getAuthUrlParameters() {
        StringBuilder urlParameters = new StringBuilder();
        String additionalParams = getAdditionalURLParams();

        // The credential must be an Oauth2Credentials instance or this cast throws
        // ClassCastException.
        urlParameters.append("client_id=" + ((Oauth2Credentials) this.baseCred).getClientKey());        //No I18N
        urlParameters.append("&response_type=" + response_type);        //No I18N

        // With scope "a" and appendToScope "b" the result is "scope=a b"; values are appended as
        // given, with no URL encoding.
        urlParameters.append("&scope=" + (appendToScope != null ? scope + " " + appendToScope : scope));

        urlParameters.append("&redirect_uri=" + redirect_uri);        //No I18N
        urlParameters.append("&prompt=" + prompt);        //No I18N

        try {
            // If encrypting the state throws, the plain state parameter is sent instead, so a URL
            // is still produced.
            urlParameters.append("&state=" + state.toEncryptedState());        //No I18N
        } catch (Exception ex) {
            urlParameters.append("&state=" + state.getParam());        //No I18N
        }
        if(additionalParams != null) {
            urlParameters.append(additionalParams);
        }
        return urlParameters.toString();
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String toString() {
        // Joins the formatted login URL and the parameter string with "?".
        return (getAuthUrl() + "?" + getAuthUrlParameters());        //No I18N
    }

    private String getAdditionalURLParams() {
        // Returns null for a null or empty object, so nothing is appended. Otherwise each key
        // yields "&key=value" in the JSON object's key iteration order, and getString throws
        // JSONException for a value that is not a string.
        if(this.additionalURLParams != null && this.additionalURLParams.length() > 0) {
            StringBuilder urlParams = new StringBuilder();
            Iterator additionalURLParamsKeys = this.additionalURLParams.keys();
            while(additionalURLParamsKeys.hasNext()) {
                urlParams.append("&");
                String key = (String)additionalURLParamsKeys.next();
                String value = this.additionalURLParams.getString(key);
                urlParams.append(key + "=" + value);
            }
            return urlParams.toString();
        }
        return null;
    }

    public void setRedirectUri(String redirect_uri) {
        this.redirect_uri = redirect_uri;
    }

    public void setResponseType(String response_type) {
        this.response_type = response_type;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setState(OAuthState state) {
        this.state = state;
    }

    public void setAdditionalURLParams(JSONObject additionalURLParams) {
        this.additionalURLParams = additionalURLParams;
    }

    public void appendToScope(String appendToScope) {
        this.appendToScope = appendToScope;
    }
}
