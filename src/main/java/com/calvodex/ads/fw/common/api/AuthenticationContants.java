package com.calvodex.ads.fw.common.api;

/**
 * Names of authentication schemes and request parameter keys; the values go out over the wire, so
 * the exact text and case matter.
 */
public interface AuthenticationContants {
    
    public static final String BASIC = "Basic";
    public static final String OAUTH = "OAuth";
    public static final String OAUTHV2 = "OAuthV2";
    /**
     * Marked NO I18n so that text checks leave the literal untranslated.
     */
    public static final String ZOAUTHV2 = "ZOAuthV2"; //NO I18n
    public static final String NONE = "None";
    public static final String BEARER = "Bearer"; //NO I18n	
    public static final String AR_JWT = "AR-JWT"; //NO I18n
    public static final String ZOHO_OAUTHTOKEN = "Zoho-oauthtoken"; //NO I18n
    public static final String AUTH_BODY = "authBody"; //NO I18n
    public static final String AUTH_URL = "authURL"; //NO I18n
    public static final String AUTH_API = "authAPI"; //NO I18n
    public static final String AUTH_KEY = "KEY"; //NO I18n
    public static final String AUTH_VALUE = "VALUE"; //NO I18n
    public static final String AUTH_USERNAME = "username"; //NO I18n
    public static final String AUTH_PASSWORD = "password"; //NO I18n
    /**
     * These match the parameter names used in OAuth 2.0 token requests and must not change.
     */
    public static final String AUTH_ACCESS_TOKEN = "access_token"; //NO I18n
    public static final String AUTH_REFRESH_TOKEN = "refresh_token"; //NO I18n
    public static final String AUTH_AUTHORIZATION_CODE = "authorization_code"; //NO I18n
    public static final String AUTH_CODE = "code"; //NO I18n
    public static final String AUTH_CLIENT_ID = "client_id"; //NO I18n
    public static final String AUTH_CLIENT_SECRET_ID = "client_secret"; //NO I18n
    public static final String AUTH_REDIRECT_URI = "redirect_uri"; //NO I18n
    public static final String AUTH_SCOPE = "scope"; //NO I18n
    public static final String AUTH_GRANT_TYPE = "grant_type"; //NO I18n
    /**
     * Path appended to a base URL for token requests.
     */
    public static final String API_TOKEN = "/token"; //NO I18n
}
