/*
 * Authenticates a user from an SSO ticket and then places that user's login id in the HTTP
 * session. init must run first because it stores the ticket and loads the account that
 * isValidAccount, authenticate, setSessionAttributes and getDataObject then use. Local tickets are
 * checked against account status, while domain tickets are checked only for a known domain and get
 * an account created on first login.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.Ticket;
import com.calvodex.ads.server.authentication.user.UserHandler;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class ADSCustomSSOAuthenticator implements CustomSSOAuthenticator {

    private static Logger out = Logger.getLogger("ADSLogger");
    private Ticket ticketObj = null;
    private DataObject accountDO = null;

    public void init(Ticket ticketObj){
        try{
            // Local accounts are stored under ADS_AUTHENTICATION as their domain name, so that
            // name replaces the ticket's domain for non-domain tickets.
            String domainName = (ticketObj.isDomainAuthentication)?ticketObj.domainName : ADSAuthenticator.ADS_AUTHENTICATION;
            accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            // ticketObj is set only after the lookup succeeds, so if the lookup throws, later
            // calls find it null and fail with a LoginException.
            this.ticketObj = ticketObj;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public boolean isValidAccount() throws LoginException{
        try{
            // A local account must pass every status check, while a domain user only needs its
            // domain to exist.
            if(!ticketObj.isDomainAuthentication){
                return ADSAuthenticator.isValidAccount(accountDO);
            }else{
                if(!DomainHandler.checkDomainExists(ticketObj.domainName)){
                    throw new LoginException("ads.login.authentication_error_invalid_domain");
                }
                return true;
            }
        }catch(Exception e){
            throw new LoginException(e.getMessage());
        }
    }

    public boolean authenticate() throws LoginException{
        try{
            if(!ticketObj.isDomainAuthentication){
                    return ticketObj.isValidTicket;
            }else{
                if(!ticketObj.isValidTicket){
                    return false;
                }
                // A domain user seen for the first time is added and then fetched again, so the
                // stored accountDO reflects the new user for setSessionAttributes and
                // getDataObject.
                accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
                if(accountDO == null || accountDO.isEmpty()){
                    UserHandler.addADUser(ticketObj.domainName, ticketObj.loginName, false);
                    accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, ticketObj.domainName);
                }
                return true;
            }
        }catch(Exception e){
            throw new LoginException(e.getMessage());
        }        
    }

    public void setSessionAttributes(HttpServletRequest request){
        try{
            ADSAuthenticator.setSessionAttributes(accountDO,request);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    
    public DataObject getDataObject(){
        return accountDO;
    }
}
