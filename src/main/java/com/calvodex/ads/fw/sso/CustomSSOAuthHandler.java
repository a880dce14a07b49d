/*
 * Authenticates a login against an SSO ticket stored in the HTTP session, and hands the checks to
 * a CustomSSOAuthenticator whose class name is also read from the session. The session flag
 * IS_CUSTOM_SSO_AUTHENTICATED is reset to "false" first and set to "true" only after every check
 * passes.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class CustomSSOAuthHandler extends ADAuthenticator 
{	
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public boolean authenticate() throws LoginException 
	{
		logger.log(Level.INFO, "CustomSSOAuthenticator invoked with loginName '{0}' and domainName '{1}'", new String[] {this.loginName,this.domainName});
		boolean result = false;
		HttpSession session = this.request.getSession();
		try
		{			
			Ticket ticketObj = (Ticket) session.getAttribute("CUSTOM_SSO_TICKET_DETAILS");
			String authClass = (String) session.getAttribute("CUSTOM_SSO_AUTH_CLASS");
			session.setAttribute("IS_CUSTOM_SSO_AUTHENTICATED", "false");
			if (ticketObj == null)
				throw new LoginException("ads.login.authentication_error_auth_failed_invalid_ticket");		
			
			// The authenticator gets the ticket through init before its account check and
			// authentication. Its data object is taken before those checks too, so the handler
			// holds account data even when a check fails.
			CustomSSOAuthenticator authenticator = (CustomSSOAuthenticator) AuthUtil.createInstance(authClass);
			authenticator.init(ticketObj);
			this.accountDO = authenticator.getDataObject();

			if(!authenticator.isValidAccount())
				throw new LoginException("ads.login.authentication_error_invalid_account");
			else
			{
				if (!authenticator.authenticate())				
					throw new LoginException("ads.login.authentication_error_auth_failed_invalid_ticket");
				else
				{
					this.accountDO = authenticator.getDataObject();					
					authenticator.setSessionAttributes(this.request);
					result = true;
					session.setAttribute("IS_CUSTOM_SSO_AUTHENTICATED", "true");
					return result;
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, the login exceptions above included, is rethrown as a new
			// LoginException with only the message key, so the original cause is dropped.
			throw new LoginException(e.getMessage());
		}
	}
}
