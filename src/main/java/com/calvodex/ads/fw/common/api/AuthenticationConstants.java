/*
 * Holds the shared authentication strings: scheme names and header prefixes such as Basic, Bearer
 * and AR-JWT, OAuth request parameter names, the token path suffix, and the KEY and VALUE field
 * names of the parameter entries that AuthenticationUtil builds and reads.
 */
package com.calvodex.ads.fw.common.api;

public interface AuthenticationConstants 
{
	String BASIC = "Basic";
	String OAUTH = "OAuth";
	String OAUTHV2 = "OAuthV2";
	String ZOAUTHV2 = "ZOAuthV2";
	String NONE = "None";
	String BEARER = "Bearer";
	String AR_JWT = "AR-JWT";
	String ZOHO_OAUTHTOKEN = "Zoho-oauthtoken";
	String AUTH_BODY = "authBody";
	String AUTH_URL = "authURL";
	String AUTH_API = "authAPI";
	String AUTH_KEY = "KEY";
	String AUTH_VALUE = "VALUE";
	String AUTH_USERNAME = "username";
	String AUTH_PASSWORD = "password";
	String AUTH_ACCESS_TOKEN = "access_token";
	String AUTH_REFRESH_TOKEN = "refresh_token";
	String AUTH_AUTHORIZATION_CODE = "authorization_code";
	String AUTH_CODE = "code";
	String AUTH_CLIENT_ID = "client_id";
	String AUTH_CLIENT_SECRET_ID = "client_secret";
	String AUTH_REDIRECT_URI = "redirect_uri";
	String AUTH_SCOPE = "scope";
	String AUTH_GRANT_TYPE = "grant_type";
	String API_TOKEN = "/token";
	String AUTH_EXPIRES_IN = "expires_in";
	String GRANT_CLIENT_CREDENTIALS="client_credentials";
}
