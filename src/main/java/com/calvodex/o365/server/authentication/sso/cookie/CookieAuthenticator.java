/*
 * Implements the custom SSO authenticator contract for a ticket-based login. init loads the
 * account and, for directory (AD) logins, takes the login and domain from the user's
 * userPrincipalName and keeps the objectGUID. authenticate checks the ticket, resolves the exact
 * domain and reloads the account, linking or finding it by objectGUID. It then runs the account,
 * licence, password and blocking checks. setSessionAttributes stores the user id in the HTTP
 * session, so calls must go init, authenticate, then setSessionAttributes, because each reads
 * fields the one before fills in.
 */
package com.calvodex.o365.server.authentication.sso.cookie;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.Ticket;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.Authenticator;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Performs the Custom SSO authentication for OMP users.
 * 
 */
public class CookieAuthenticator implements CustomSSOAuthenticator{	
	
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Set only at the end of init, so it stays null if the account lookup or directory query
	 * throws first.
	 */
	private Ticket ticketObj = null;
	
	/**
	 * Account data object: loaded in init, reloaded in authenticate, then read by
	 * setSessionAttributes and getDataObject.
	 */
	private DataObject accountDO = null;
	
	private String domainName = null;
	private String loginName = null;
	/**
	 * objectGUID read from the directory in init; stays null when the directory returns none.
	 */
	private String uniqueIdForUser = null;
	
	/**
	 * Errors are logged at INFO and swallowed, so the fields may be left partly set.
	 */
	public void init(Ticket ticketObj) {
		this.loginName = ticketObj.loginName;
		try {
			this.accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, this.domainName);
			if(ticketObj.isDomainAuthentication) {
				ArrayList<String> adAttributes = new ArrayList<String>();
				adAttributes.add("userPrincipalName");
				adAttributes.add("objectGUID");
				// Looks the user up by sAMAccountName in the ticket's domain and asks only for UPN
				// and objectGUID.
				ArrayList attributeList = ADDomainHandler.getADUserAttribute("sAMAccountName", ticketObj.loginName, ticketObj.domainName, adAttributes);
				if(attributeList != null && attributeList.size() > 0) {
					ArrayList upn = (ArrayList) ((Properties) attributeList.get(0)).get("userPrincipalName");
					if(upn != null && !upn.isEmpty()) {
						this.domainName = ((String) upn.get(0)).split("@")[1];
						this.loginName = ((String) upn.get(0)).split("@")[0];
					}
					ArrayList uniqueId = (ArrayList) ((Properties) attributeList.get(0)).get("objectGUID");
					if(uniqueId != null && !uniqueId.isEmpty()) {
						this.uniqueIdForUser = (String) uniqueId.get(0);
					}
				}
			}else {
				// Logins that are not domain logins use the product's own authentication domain
				// constant.
				this.domainName = AuthConstants.O365_AUTHENTICATION;
			}
			this.ticketObj = ticketObj;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * Does nothing; this authenticator reads only the ticket.
	 */
	public void init(Properties ntlmProperties) {}
	
	/**
	 * Always true; the account checks run inside authenticate.
	 */
	public boolean isValidAccount() throws LoginException{
		return true;
	}
	
	public boolean authenticate() throws LoginException {
	    boolean isValid=true;
	
		try {
			if(!ticketObj.isValidTicket) {
				throw new LoginException("ads.login.authentication_error_invalid_ticket");
			}
			// Domain logins whose directory lookup gave no UPN leave domainName unset, so they
			// stop here.
			if(this.domainName == null) {
				throw new Exception("o365.delegation.hdt_config.invalid_ad_domain");
			}
			// Only an UNABLE_TO_GET_DOMAIN_DETAILS failure is fatal; on other lookup errors the
			// domain from init is kept.
			try {
				this.domainName = UserHandler.getExactADDomainName(this.loginName,this.domainName);
				
			}catch(Exception e){
				if(e.getMessage().equalsIgnoreCase("UNABLE_TO_GET_DOMAIN_DETAILS")){
					throw new LoginException("o365.login.unable_to_verify_user_since_server_not_operational");
				}
			}
			// Reloads with the resolved domain, which may differ from the one init used.
			this.accountDO = UserHandler.getAccountDO(this.loginName, ticketObj.serviceName, this.domainName);
			Long userId = UserHandler.getUserIdByProperty("objectGUID", this.uniqueIdForUser);
			// If the account exists but no user holds this objectGUID yet, the GUID is stored on
			// its AaaUser row. If no account matches by name but a user holds the GUID, that
			// user's account is loaded instead.
			if(ticketObj.isDomainAuthentication && !this.accountDO.isEmpty() && userId == null) {
				Row userRow = this.accountDO.getFirstRow("AaaUser");
				UserHandler.addUserProperty((Long)userRow.get("USER_ID"),"objectGUID", this.uniqueIdForUser);
			}else if(ticketObj.isDomainAuthentication && this.accountDO.isEmpty() && userId != null) {
				this.accountDO = UserHandler.getAccountDo(userId);
			}
			if(this.accountDO.isEmpty()) {
				throw new Exception("o365.login.add_technician_in_delegation_tab_to_view");
			}
			// Domain logins are refused while AD authentication is switched off, unless the
			// licence check returns true.
			if(ticketObj.isDomainAuthentication && ADDomainHandler.isADAuthenticationDisabled() && !LicenseManager.isLog360License()) {
				throw new Exception("o365.login.ad_authentication_is_disabled");
			}
			if(!Authenticator.isValidAccount(this.accountDO)){
				throw new LoginException("o365.login.authentication_error_invalid_account");
			}
			if(!Authenticator.validPasswordStatus(accountDO)){
				throw new LoginException("o365.login.authentication_error_invalid_account");
			}
			// Blocked users get a localized message filled with the configured BLOCKING_DURATION;
			// optString gives null when it is unset.
			if(ADSAuthenticatorUtil.isUserBlocked(this.loginName, this.domainName)) {
				JSONObject settings = AuthConfigHandler.getBlockUserSettings();
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				throw new LoginException(rb.handleGetObject("ads.login.common.error.user_blocked", new String[]{settings.optString("BLOCKING_DURATION", null)}));
			}
		
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new LoginException(e.getMessage());
		}
		// Reaching this line means every check passed; failures leave by exception, never by
		// returning false.
		return isValid;
	}
	

	/**
	 * sets the session attributes
	 *
	 * @param	request
	 * @throws	LoginException
	 */
	public void setSessionAttributes(HttpServletRequest request) throws LoginException {
		try {
		    HttpSession session = request.getSession();
		    // Needs an accountDO with an AaaUser row, so authenticate should have succeeded first;
		    // any error becomes a LoginException.
		    Row userRow = accountDO.getFirstRow("AaaUser");
		    session.setAttribute("O365_SESSION_LOGIN_ID", (Long)userRow.get("USER_ID"));
		} catch(Exception e) {
		    throw new LoginException(e.getMessage());
		}
	}
	
	/**
	 * returns the data object of the user login service
	 * 
	 * @return	DataObject
	 */
    public DataObject getDataObject() {
    	return this.accountDO;
    }
    /**
	 * NTLM authentication is not supported here; always returns false.
	 */
	public boolean ntlmAuthenticate() throws LoginException {
		return false;
	}	
}
