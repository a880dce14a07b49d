package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

/**
 * Subclasses supply init and isValidAccount. authenticate is final, so the order stays fixed:
 * preAuthenticate, session ticket, init, account check, ticket validity, name update,
 * postAuthenticate.
 */
public abstract class CookieSSOAuthenticator extends ADSAuthenticator {
	/*
	 * Implement the logic to check whether the account is valid for the Ticket.
	 * Return true if the account is valid.
	 */
	public abstract boolean isValidAccount() throws LoginException;

	/*
	 * Any pre authentication can be handled in this method. After the pre authentication functionality the 
	 * rest of SSO logic will be processed. If the pre authentication process is successful and the authentication flow
	 * has to reach the post authentication, then the Boolean value 'true' should be returned otherwise return Boolean 'false' value.
	 */
	public boolean preAuthenticate() throws Exception {
		return true;
	}

	/*
	 * Called after a successful cookie sso authentication of the user.
	 * Any code to be executed after the cookie sso authentication of the user can be coded here.
	 */
	public void postAuthenticate() throws Exception {
	}

	/**
	 * authenticate never assigns this field. It passes its own local ticket to init.
	 */
	public Ticket ticketObj = null;
	public DataObject accountDO = null;

	/*
	 * Initialize ticketObj populated from the session.
	 */
	public abstract void init(Ticket ticketObj);

	/*
	 * Authenticates the user using the ticket details stored in the session.
	 */
	@Override
	public final boolean authenticate() throws LoginException {
		logger.log(Level.INFO, "CookieSSOAuthenticator invoked with loginName ''{0}'' and domainName ''{1}''", new String[] { loginName, domainName });
		boolean result = false;
		HttpSession session = request.getSession();
		try {
			boolean perAuth = preAuthenticate();
			// A false result from preAuthenticate ends authentication before the session ticket is
			// read.
			if(!perAuth){ // Pre authentication failed.
				return perAuth;
			}
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			Ticket ticketObj = (Ticket) session.getAttribute("CUSTOM_SSO_TICKET_DETAILS");
			if (ticketObj == null) {
				throw new LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
			}

			// Starts as false so any failed check below leaves the session marked unauthenticated.
			// It becomes true only after every check passes.
			session.setAttribute("IS_COOKIE_SSO_AUTHENTICATED", Boolean.valueOf(false));
			init(ticketObj);
			
			if(!isValidAccount()){
				throw new LoginException(rb.getString("ads.login.authentication_error_invalid_account"));
			}
			result = ticketObj.isValidTicket;
			if (!result) {
				throw new LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
			}

			session.setAttribute("IS_COOKIE_SSO_AUTHENTICATED", Boolean.valueOf(true));
			request.setAttribute("AUTHENTICATE_BYEPASS", Boolean.valueOf(true));
			loginName = ticketObj.loginName;
			if (ticketObj.isDomainAuthentication) {
				domainName = ticketObj.domainName;
			} else {
				// A ticket without domain authentication logs in under the application's own
				// domain.
				domainName = CommonUtil.getApplicationDomainName();
			}
			postAuthenticate();
			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			throw new LoginException(e.getMessage());
		}
	}
}
