/*
 * Supplies the default audit and option-list behaviour for two-factor authentication. Its two
 * audit methods have empty bodies, which is why the base authenticator can fall back to it when no
 * audit class is configured. The remaining methods parse fixed JSON strings into arrays on every
 * call, so each caller gets a new array it may change without affecting others. getUserNameOptions
 * chooses among four option lists by mode name.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorAuthenticatorImpl implements ADSTwoFactorAuditInterface, ADSTwoFactorInterface {

	/**
	 * Each entry pairs a SERVER_VALUE with a CLIENT_VALUE; in this list the two values are
	 * identical for every attribute.
	 */
	private static final String MACRO_ATTRIBUTES = "[{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"userName\"},{\"SERVER_VALUE\":\"confirmCode\",\"CLIENT_VALUE\":\"confirmCode\"},{\"SERVER_VALUE\":\"givenName\",\"CLIENT_VALUE\":\"givenName\"},{\"SERVER_VALUE\":\"sn\",\"CLIENT_VALUE\":\"sn\"},{\"SERVER_VALUE\":\"initials\",\"CLIENT_VALUE\":\"initials\"},{\"SERVER_VALUE\":\"displayName\",\"CLIENT_VALUE\":\"displayName\"},{\"SERVER_VALUE\":\"userPrincipalName\",\"CLIENT_VALUE\":\"userPrincipalName\"},{\"SERVER_VALUE\":\"sAMAccountName\",\"CLIENT_VALUE\":\"sAMAccountName\"},{\"SERVER_VALUE\":\"distinguishedName\",\"CLIENT_VALUE\":\"distinguishedName\"},{\"SERVER_VALUE\":\"mail\",\"CLIENT_VALUE\":\"mail\"}]";
	/**
	 * Placeholders wrapped in percent signs map to lower-case client labels, IGNORE_TRANSLATION
	 * marks those labels as taken literally, and the "%%" entry maps to the EMPTY label.
	 */
	protected static final String DUO_USERNAME_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";
	protected static final String RSA_USERNAME_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";
	/**
	 * Same entries as the previous two lists plus upper-case variants of the three placeholders,
	 * for seven entries in all.
	 */
	protected static final String RADIUS_USERNAME_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainDNSName%\",\"CLIENT_VALUE\":\"DOMAIN_DNS_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainFlatName%\",\"CLIENT_VALUE\":\"DOMAIN_FLAT_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsUserName%\",\"CLIENT_VALUE\":\"USER_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";
	/**
	 * Holds the same seven entries as the list above.
	 */
	protected static final String CUSTOM_TOTP_ACC_NAME_FORMAT_OPTIONS = "[{\"SERVER_VALUE\":\"%domainDNSName%\",\"CLIENT_VALUE\":\"domain_dns_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%domainFlatName%\",\"CLIENT_VALUE\":\"domain_flat_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%userName%\",\"CLIENT_VALUE\":\"user_name\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainDNSName%\",\"CLIENT_VALUE\":\"DOMAIN_DNS_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsDomainFlatName%\",\"CLIENT_VALUE\":\"DOMAIN_FLAT_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%capsUserName%\",\"CLIENT_VALUE\":\"USER_NAME\",\"IGNORE_TRANSLATION\":\"true\"},{\"SERVER_VALUE\":\"%%\",\"CLIENT_VALUE\":\"EMPTY\"}]";

	/**
	 * The empty body lets callers that fall back to this class complete without recording
	 * anything.
	 */
	@Override
	public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName,
			Boolean isSuccess, String statusMessage) {
	}

	/**
	 * Also left empty, so configuration audits through the default class are discarded.
	 */
	@Override
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName,
			JSONObject auditDetails) {
	}

	@Override
	public JSONArray getMacroAttributes() throws Exception {
		// Parsing on each call means changes a caller makes to the array never reach the constant.
		return new JSONArray(MACRO_ATTRIBUTES);
	}

	@Override
	public JSONArray getUserNameOptions(String modeName) throws Exception {
		// Starts empty so any mode name outside the four matched below yields an empty array
		// rather than null.
		JSONArray usernameOptions = new JSONArray();
		// Mode names match without regard to case; two of the branches parse strings with
		// identical contents.
		if (modeName.equalsIgnoreCase("TFA_DUO_AUTHENTICATOR")) {
			usernameOptions = new JSONArray(DUO_USERNAME_OPTIONS);
		} else if (modeName.equalsIgnoreCase("TFA_RSA_AUTHENTICATOR")) {
			usernameOptions = new JSONArray(RSA_USERNAME_OPTIONS);
		} else if (modeName.equalsIgnoreCase("TFA_RADIUS_AUTHENTICATOR")) {
			usernameOptions = new JSONArray(RADIUS_USERNAME_OPTIONS);
		} else if (modeName.equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR")) {
			usernameOptions = new JSONArray(CUSTOM_TOTP_ACC_NAME_FORMAT_OPTIONS);
		}
		// Returns the selected list, or the empty array when no branch matched.
		return usernameOptions;
	}

}
