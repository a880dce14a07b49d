/*
 * Adds product rules on top of the inherited NTLM single sign-on check. Product access must be
 * enabled, and the domain must resolve to a flat name. The user must have a configured account
 * that is not disabled, deactivated or locked, and must pass the helpdesk credential check.
 * Non-admin users can be refused when concurrent login is disabled and they already hold a
 * session. Each rule throws a LoginException whose message is a resource key; the catch audits the
 * failure and rethrows with localized text.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOAuthenticator;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADMPNTLMSSOAuthHandler extends NTLMSSOAuthenticator{
	
	@Override
	public boolean authenticate() throws LoginException {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		boolean result = false;
		// Makes sure a session exists; the returned session is not used here.
		request.getSession();
		try{
			// Checked first, so when product access is disabled every user is refused before the
			// inherited NTLM step runs.
			boolean isDisabled = CommonUtil.isAccessToProductDisabled();
			if (isDisabled){
				result = false ;
				throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
			}
			// The later checks run even when this returns false; this value is returned only if
			// none of them throws.
			result = super.authenticate();
			String domainFlatName = "";
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			if(!domainDetails.has("DOMAIN_FLAT_NAME")){
				throw new LoginException("admp.login.common.error.invalid_domain");
			}
			domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
			if(domainDetails.has("DOMAIN_NAME")){
				// The domainName field takes the full DNS name when one is stored, while the
				// account lookup below uses the flat name.
				domainName = domainDetails.getString("DOMAIN_NAME");
			}
			if (ADMPADAuthenticator.isvalidDomainUser(this.loginName, serviceName, domainName, domainFlatName)) {
				accountDO = AuthDBUtil.getAccountDO(this.loginName, serviceName,domainFlatName);
			}
			// Rejects the login when no account was found for the flat domain, including the case
			// where the domain-user check failed.
			if (accountDO == null || accountDO.isEmpty()) {
				throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
			}
			Row userStatusRow = accountDO.getFirstRow("AaaUserStatus");
			Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
			String userStatus = (String) userStatusRow.get("STATUS");
			if ("DISABLED".equalsIgnoreCase(userStatus)) {
				throw new LoginException("admp.login.statmsg_user_disabled_in_admp");
			}
			String accountStatus = (String) accountStatusRow.get("STATUS");
			if ("DEACTIVATED".equals(accountStatus)) {
				throw new LoginException("admp.login.statmsg_user_accnt_disabled_in_admp");
			} else if ("LOCKED".equals(accountStatus)) {
				throw new LoginException("admp.login.statmsg_user_accnt_locked_in_admp");
			}
			Row row = accountDO.getRow("AaaLogin");
			Long loginId = (Long) row.get("LOGIN_ID");
			// This local name, read from the stored account, shadows the field; the credential
			// check uses it, while the audit in the catch uses this.loginName.
			String loginName = (String) row.get("NAME");	
			if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)){
				throw new LoginException("admp.login.statmsg_pls_try_login_by_entering_credential");
			}

			Long userId = (Long) row.get("USER_ID");
			// The built-in admin login is always exempt. Other users are refused only when
			// DISABLE_CONCURRENT_LOGIN parses as true and the user already has a live session.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN")) && HelpdeskUtil.isUserAlreadyLoggedIn(userId)) {
				throw new LoginException("admp.deleg.session.text.user_already_logged_in");
			}
		}catch (Exception e) {
			e.printStackTrace();
			HDTLogonReportHandler.failedLogonAudit(request, this.loginName, domainName, "admp.login.domain_name_ntlm_authentication", ADMPADAuthenticator.getErrorMessage(e.getMessage()));
			// The exception message is looked up as a resource key, which matches the keys thrown
			// above.
			throw new LoginException(rb.getString(e.getMessage()));
		} 
		return result;
	}

}
