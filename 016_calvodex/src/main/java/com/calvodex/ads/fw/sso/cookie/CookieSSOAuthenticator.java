/*
 * Base for cookie-based SSO: authenticate reads a Ticket stored in the HTTP session, hands it to
 * the subclass through init, asks the subclass to approve the account, and then relies on the
 * ticket's own validity flag. On success it replaces the inherited loginName and domainName with
 * the ticket's values and marks the session and request so that later steps skip a second
 * authentication. Subclasses must implement init and isValidAccount; request and logger come from
 * ADSAuthenticator.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public abstract class CookieSSOAuthenticator extends ADSAuthenticator
{
    public Ticket ticketObj = null;
    public DataObject accountDO = null;

    //To be validated by custom sso client
    public abstract boolean isValidAccount() throws javax.security.auth.login.LoginException;
    public abstract void init(Ticket ticket);

    public boolean authenticate() throws javax.security.auth.login.LoginException
    {
        logger.log(Level.INFO, "CookieSSOAuthenticator invoked with loginName '{0}' and domainName '{1}'", new String[] {loginName, domainName});

        boolean result = false;

        HttpSession session = request.getSession();
        try 
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // The ticket must already be in the session under this key, since nothing here creates
            // it.
            Ticket ticketObj = (Ticket)session.getAttribute("CUSTOM_SSO_TICKET_DETAILS");
            if(ticketObj == null)
            {
                throw new javax.security.auth.login.LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
            }

            // This is reset to false first, so any failed check below leaves the session flagged
            // as not authenticated.
            session.setAttribute("IS_COOKIE_SSO_AUTHENTICATED", false);
            
            // init runs before isValidAccount so that the subclass can base its account check on
            // this ticket.
            init(ticketObj);

            if(! isValidAccount())
            {
                throw new javax.security.auth.login.LoginException(rb.getString("ads.login.authentication_error_invalid_account"));
            }

            result = ticketObj.isValidTicket;

            if(!result)
            {
                throw new javax.security.auth.login.LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
            }
            else
            {
                session.setAttribute("IS_COOKIE_SSO_AUTHENTICATED", true);

                // To avoid double authentication
                request.setAttribute("AUTHENTICATE_BYEPASS", Boolean.TRUE);

                //set the verified login name
                this.loginName = ticketObj.loginName;

                // When isDomainAuthentication is false, the application's own domain name is used
                // in place of the ticket's.
                if(! ticketObj.isDomainAuthentication)
                {
                    domainName = CommonUtil.getApplicationDomainName();
                }
                else
                {
                    domainName = ticketObj.domainName;
                }
                return result;
            }

        }
        catch(Exception e)
        {
            // The LoginExceptions thrown above are caught here too and rethrown with the same
            // message.
            logger.log(Level.INFO, "", e);
            throw new javax.security.auth.login.LoginException(e.getMessage());
        }
    }        
}
