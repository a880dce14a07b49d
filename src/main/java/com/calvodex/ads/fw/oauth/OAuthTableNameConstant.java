/*
 * Names the table that stores OAuth tokens and its columns for credential id, access token, its
 * expiry and refresh token.
 */
package com.calvodex.ads.fw.oauth;

public class OAuthTableNameConstant {
	
	public final class ADSOAUTHTOKEN {
		public static final String TABLE = "ADSOAuthToken";
		
		public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
		public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
		public static final String ACCESS_TOKEN_EXPIRY = "ACCESS_TOKEN_EXPIRY";
		public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
	}

}
