/*
 * Extends the cookie SSO authenticator so that init resolves the ticket's user to a stored
 * account, and isValidAccount then checks that account before login goes on. For directory logins,
 * init looks the user up by sAMAccountName and rewrites the ticket's login and domain from the
 * userPrincipalName. It uses the objectGUID either to tag the matched account or to load the
 * account already tagged with it, copying that account's stored name and domain back onto the
 * ticket. The ticket and account are kept in inherited fields, so init must run before
 * isValidAccount.
 */
package com.calvodex.o365.server.authentication.sso.cookie;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.Authenticator;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.ArrayList;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

/**
 * Performs the Custom SSO authentication for OMP users.
 * 
 */
public class OMPCustomSSOAuthenticator extends CookieSSOAuthenticator {
	/**
	 * objectGUID from the directory; stays null when none is returned.
	 */
	private String uniqueIdForUser = null;
	
	public OMPCustomSSOAuthenticator() {}
	
	public void init(Ticket ticketObj) {
		try {
			// Default domain, used only for logins that are not domain logins.
			String domainName = ADSAuthenticator.ADS_AUTHENTICATION;
			if(ticketObj.isDomainAuthentication) {
				ArrayList<String> adAttributes = new ArrayList<String>();
				adAttributes.add("userPrincipalName");
				adAttributes.add("objectGUID");
				ArrayList attributeList = ADDomainHandler.getADUserAttribute("sAMAccountName", ticketObj.loginName, ticketObj.domainName, adAttributes);
				if(attributeList != null && attributeList.size() > 0) {
					ArrayList upn = (ArrayList) ((Properties) attributeList.get(0)).get("userPrincipalName");
					if(upn != null && !upn.isEmpty()) {
						ticketObj.domainName = ((String) upn.get(0)).split("@")[1];
						ticketObj.loginName = ((String) upn.get(0)).split("@")[0];
					}
					ArrayList uniqueId = (ArrayList) ((Properties) attributeList.get(0)).get("objectGUID");
					if(uniqueId != null && !uniqueId.isEmpty()) {
						this.uniqueIdForUser = (String) uniqueId.get(0);
					}
					// Looked up only when the directory returned a user; otherwise accountDO keeps
					// its previous value.
					this.accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
					Long userId = UserHandler.getUserIdByProperty("objectGUID", this.uniqueIdForUser);
					// If the account is found by name but the GUID is not yet linked, the GUID is
					// stored on its AaaUser row. If a user already holds the GUID, that user's
					// account wins, and its AaaLogin NAME and DOMAINNAME replace the ticket's
					// values.
					if(!this.accountDO.isEmpty() && userId == null) {
						Row userRow = this.accountDO.getFirstRow("AaaUser");
						UserHandler.addUserProperty((Long)userRow.get("USER_ID"),"objectGUID", this.uniqueIdForUser);
					}else if(userId != null) {
						this.accountDO = UserHandler.getAccountDo(userId);
						if(this.accountDO != null && this.accountDO.getRow("AaaLogin") != null) {
							ticketObj.loginName	= (String) this.accountDO.getRow("AaaLogin").get("NAME");
							ticketObj.domainName = (String) this.accountDO.getRow("AaaLogin").get("DOMAINNAME");
						}
					}
				}
			}else {
				this.accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
			}
			this.ticketObj = ticketObj;
			// Puts the delegation auth object for the ticket's user id into the session under
			// HDT_AUTH_OBJECT.
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(ticketObj.userId);
			HttpSession session = request.getSession();
			session.setAttribute("HDT_AUTH_OBJECT",authObject);
		}catch(Exception e) {
			// Failures are printed and not thrown, so init never reports an error to its caller.
			e.printStackTrace();
		}
	}
	
	public boolean isValidAccount() throws LoginException{
		try {
			String loginName = ticketObj.loginName;
			// Blocking is checked against the product's own domain for logins that are not domain
			// logins.
			String domainName = ticketObj.isDomainAuthentication ? ticketObj.domainName : AuthConstants.O365_AUTHENTICATION;
			if(ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
				// Unlike CookieAuthenticator, this throws the bare message key with no blocking
				// duration.
				throw new LoginException("ads.login.common.error.user_blocked");
			}
			if(this.accountDO.isEmpty()) {
				throw new Exception("o365.login.add_technician_in_delegation_tab_to_view");
			}
			if(ticketObj.isDomainAuthentication && ADDomainHandler.isADAuthenticationDisabled() && !LicenseManager.isLog360License()) {
				throw new Exception("o365.login.ad_authentication_is_disabled");
			}
			if(!Authenticator.isValidAccount(this.accountDO)) {
				throw new LoginException("o365.login.authentication_error_invalid_account");
			}
			return true;
		}catch(Exception e) {
			// Every failure is rewrapped keeping only the message, including the LoginExceptions
			// thrown above.
			throw new LoginException(e.getMessage());
		}
		
	}
}
