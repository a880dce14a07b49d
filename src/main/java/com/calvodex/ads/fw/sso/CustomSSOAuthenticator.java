/*
 * Contract for a pluggable SSO check: init with a ticket, then isValidAccount, authenticate and
 * setSessionAttributes, with getDataObject supplying the account data.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.persistence.DataObject;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface CustomSSOAuthenticator
{
    public void init(Ticket ticketObj);
	public boolean isValidAccount() throws LoginException;
    public boolean authenticate() throws LoginException;
    public void setSessionAttributes(HttpServletRequest request) throws LoginException;
    public DataObject getDataObject();	
}
