/*
 * Authenticates a user against a domain by trying its domain controllers in turn through the
 * inherited authenticateUser, stopping at the first that accepts. On success it loads the account
 * into the inherited accountDO field and adds the domain user through UserHandler when no account
 * exists yet.
 */
package com.calvodex.ads.server.authentication;

import com.calvodex.ads.server.authentication.user.UserHandler;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.List;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class ADSADAuthenticator extends ADSAuthenticator {
    
    public boolean authenticate(String loginName, String password, String domainName) throws LoginException{
        boolean result = false;
        logger.log(Level.INFO, "Domain Authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
        List<String> dcList = DomainHandler.getDCList(domainName);
        if(dcList != null){
            try{
                for(String dcName: dcList){
                    // An exception from one controller is printed and the next controller is
                    // tried.
                    try{
                         result = super.authenticateUser(dcName,domainName,loginName,password,false);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    if(result)
                        break;
                }
                if(result){
                    accountDO = UserHandler.getAccountDO(loginName,serviceName,domainName);
                    if (accountDO.isEmpty()) {
                        UserHandler.addADUser(domainName, loginName, false);
                    }
                   return result; 
                }else{
                    throw new LoginException("ads.login.authentication_error_invalid_loginName_or_password");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return result;
    }
}
