/*
 * Shared key names for the custom SSO flow, used as session attributes and configuration entries.
 * Each value equals its constant's name except CUSTOM_SSO_AUTHENTICATOR, whose value is
 * "CustomSSOAuthenticator".
 */
package com.calvodex.ads.fw.sso;

public interface CustomSSOConstants
{
    public static final String CUSTOM_SSO_TICKET = "CUSTOM_SSO_TICKET";
    public static final String CUSTOM_SSO_APP_NAME = "CUSTOM_SSO_APP_NAME";
    public static final String CUSTOM_SSO_AUTHENTICATOR = "CustomSSOAuthenticator";
    /**
     * The handler reads the Ticket from the session under this same string, written there as a
     * literal, so the two must change together.
     */
    public static final String CUSTOM_SSO_TICKET_DETAILS = "CUSTOM_SSO_TICKET_DETAILS";
    public static final String CUSTOM_SSO_AUTH_CLASS = "CUSTOM_SSO_AUTH_CLASS";
    public static final String IS_CUSTOM_SSO_AUTHENTICATED = "IS_CUSTOM_SSO_AUTHENTICATED";
    public static final String DEFAULT_REDIRECT_URL = "DEFAULT_REDIRECT_URL";
    public static final String APPLICATION_DOMAIN_NAME = "APPLICATION_DOMAIN_NAME";
	public static final String IS_PRODUCT_INTEGRATED = "IS_PRODUCT_INTEGRATED";
	public static final String EXCLUDE_URL_PATTERN = "EXCLUDE_URL_PATTERN";
	public static final String LOGOUT_URL = "LOGOUT_URL";	
	public static final String LOGIN_URL = "LOGIN_URL";
	public static final String TICKET_CACHE_PROVIDER = "TICKET_CACHE_PROVIDER";
	public static final String TICKET_GENERATOR = "TICKET_GENERATOR";
	public static final String REQUESTED_URL = "REQUESTED_URL";
}
