/*
 * Domain-account authentication that reports its outcome as a status string instead of throwing.
 * It first loads and validates the local account for the domain user. It then checks the
 * credentials against AD through the native handler. On "SUCCESS" it passes the domain controller
 * that answered to the priority handler for possible rebalancing.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.domain.DomainControllerPriorityHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class ADSADAuthenticator extends ADSAuthenticator {

	public String authenticate(String loginName, String password, String domainName) throws LoginException {
		String status = null;
		logger.log(Level.INFO,"Domain Authenticate invoked with loginName {0}, domainName {1}",new Object[] {loginName, domainName});
		
		try {
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			ADSAuthenticatorUtil.isValidAccount(accountDO);
		}catch(Exception ex) {
			// An account load or validation failure returns the exception message as the status.
			// The caller compares this with its no-such-account keys to decide whether to
			// provision a technician account.
			status = ex.getMessage();
			return status;
		}
		
		try {
			Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
			status = statusProp.getProperty("Status");
			// A missing Status property maps to the invalid-login key. Only the exact "SUCCESS",
			// together with a present AuthenticatedDC, triggers rebalancing.
			status = status == null ? "ads.login.common.error.invalid_login" : status;
			if(status.equals("SUCCESS")){
				String authenticatedDC=statusProp.getProperty("AuthenticatedDC");
				if(authenticatedDC!=null){
					DomainControllerPriorityHandler.getInstance().rebalancePriorityIfAuthenticatedDCDiffers(domainName, authenticatedDC);
				}
			}		
		} catch (ADSADException e) {
			status = e.getExceptionMsg();
		} catch (Exception e) {
			status = "ads.login.common.error.invalid_login";
		}
		return status;
	}
}
