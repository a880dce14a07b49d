/*
 * Declares what an authentication implementation supplies: checking that a user is valid, choosing
 * authenticators for a group and user, building a user principal from a request and credentials,
 * and querying two-factor and MFA setup for each login and domain.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public interface ADSAuthInterface
{
	/**
	 * An invalid user may be reported by returning false or by throwing LoginException.
	 */
	public boolean isValidUser(String userName, String domain)throws LoginException;
	public List<ADSAuthDO> getAuthenticatorsList(Long groupId, List<ADSAuthDO> groupUserAuthenticatorInfoList, String userName, String domain) ;
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String domain, String password) throws LoginException;
	public boolean isTwoFactorAuthEnabled(String loginName, String domain);
	public boolean isBackupVerificationCodeConfigured(String loginName, String domain);
	public void getEnabledTwoFactorAuthConfig(String loginName, String domain, JSONArray ar);
	public boolean isTFAModeEnabled(String loginName, String domain, String mode);
	public boolean isMFAConfiguredForAnyModule(String loginName,String domain);
}
