/*
 * Prepares and checks a cookie-based SSO login. init resolves the ticket's domain, looks up the
 * matching account and stores both on this authenticator. isValidAccount then rejects a blocked
 * user, an unknown domain, or an account that ADSAuthenticator.isValidAccount refuses. init must
 * run first, since isValidAccount reads the ticket and account that init stores.
 */
package com.calvodex.ads.server.authentication;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.server.authentication.user.UserHandler;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADSCustomSSOAuthenticator extends CookieSSOAuthenticator {

	@Override
	public void init(Ticket ticketObj) {
		JSONObject domainData;
		try {
			if(ticketObj.isDomainAuthentication) {
				 domainData = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
				// When no domain details come back, the ticket keeps the domain name it arrived
				// with.
				if(domainData.length() != 0) {
					ticketObj.domainName = domainData.optString("DOMAIN_NAME", null);
				}
			}
			else {
				// A non-domain login is tagged with the product's own authentication name, so the
				// account lookup below uses that in place of a domain.
				ticketObj.domainName = ADSAuthenticator.ADS_AUTHENTICATION;
			}
			accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
			// The ticket is stored only after the account lookup returns; if anything above
			// throws, the error is printed and ticketObj stays unset.
			this.ticketObj = ticketObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isValidAccount() throws LoginException{
		try {
			String loginName = ticketObj.loginName;
			String domainName = ticketObj.isDomainAuthentication ? ticketObj.domainName : ADSAuthenticator.ADS_AUTHENTICATION;
			if(ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
				throw new LoginException("ads.login.common.error.user_blocked");
			}
			if(ticketObj.isDomainAuthentication && !ADSDomainHandler.checkDomainExists(domainName)) {
				throw new LoginException("ads.login.authentication_error_invalid_domain");
			}
			ADSAuthenticator.isValidAccount(accountDO);
		} catch (Exception e) {
			// The LoginExceptions thrown above are caught here as well, so they are rethrown with
			// the same message key.
			throw new LoginException(e.getMessage());
		}
		return true;
	}
}
