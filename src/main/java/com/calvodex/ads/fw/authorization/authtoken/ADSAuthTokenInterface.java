/*
 * Contract the token framework uses for scope rules, the current account, account roles and
 * existence, the role names allowed to manage tokens, and credential construction.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.Credential;

import java.util.Set;

public interface ADSAuthTokenInterface 
{
	public static final String FEATURE_NAME = "API_EXPOSE";
	public boolean isScopesRestricted(); 
	public Set<Long> getScopeIDs();
	public boolean canShowAllToken(); 
	public Long getAccountID();
	public Set<Long> getRoles(Long accountID);
	public boolean isAccountExists(Long accountID);
	public Set<String> getAccessAllowedRoles();
	public Credential constructCredential(String userName, String serviceName, String domain);
}
