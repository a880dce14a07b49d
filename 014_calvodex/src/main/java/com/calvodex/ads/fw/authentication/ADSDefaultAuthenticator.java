/*
 * Authenticates a login against either the product's own password store or Active Directory,
 * choosing by domain name. authenticate first normalizes the domain and login name from the parsed
 * credential, then runs captcha verification and the blocked-user check, then dispatches to one of
 * the two paths. Both paths record the outcome through ADSAuthenticatorUtil.updateLoginStatus and
 * reject by throwing LoginException whose message is a resource key such as
 * ads.login.common.error.invalid_login.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADSDefaultAuthenticator extends ADSAuthenticator {
	
	public boolean authenticate() throws LoginException {

		boolean result = false;

		try
        {
          JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
    	  // When the parsed credential carries no domainName, ADS_AUTHENTICATION is used, which
    	  // sends the login down the product-password path; the login name is lowercased before
    	  // any lookup or comparison.
    	  domainName = loginDetails.has("domainName") ? loginDetails.getString("domainName"):ADS_AUTHENTICATION;
    	  loginName  = loginDetails.getString("loginName").toLowerCase();
        }
        catch( Exception e)
        {
        	// If parsing fails, the domain and login name keep the values they had before this
        	// block, and authentication continues with them.
        	logger.log(Level.INFO,  " Exception while parsing user credential :: ",e);
        }
    	
		// This runs before any password check, so a failed captcha or blocked user is rejected
		// without a credential comparison or a status update.
		captchaAuthenticate();

		if (domainName.equals(ADS_AUTHENTICATION)) {
			result = productAuthenticate();
		} else {
			result = activeDirectoryAuthenticate();
		}

		return result;
	}
	
	protected void captchaAuthenticate() throws LoginException{
		CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request) ;

		if(ADSAuthenticatorUtil.isUserBlocked(loginName, domainName))
		{
			throw new LoginException("ads.login.common.error.user_blocked");
		}
	}

	protected boolean productAuthenticate() throws LoginException {
		boolean result = false;
		logger.log(Level.INFO, "ADSAuthenticate invoked with loginName {0}, domainName {1}" , new Object[] {loginName, domainName});

		try {
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);

			ADSAuthenticatorUtil.isValidAccount(accountDO);

			Row pwdRow = accountDO.getFirstRow("AaaPassword");

			String pwdFrmDB = (String) pwdRow.get("PASSWORD");
			String salt = (String) pwdRow.get("SALT");
			String algorithm = (String) pwdRow.get("ALGORITHM");

			// The typed password is hashed with the stored salt and algorithm, and the result is
			// compared as a string with the stored hash.
			String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);

			result = pwdFrmDB.equals(encPwd);
			String loginStatus = result? "success":"failure";
			// The status is recorded for both outcomes before the failure exception is thrown.
			ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, loginStatus);
			if( !result)
			{
				throw new LoginException("ads.login.common.error.invalid_login");
			}
		} catch (DataAccessException dae) {
			// A DataAccessException is only logged, so the method returns false here instead of
			// throwing.
			logger.log(Level.INFO, " Excpetion :: ", dae);
		}

		return result;
	}

	protected boolean activeDirectoryAuthenticate() throws LoginException {
		boolean result = false;

		try {
			String authenticationStatus = null;
			logger.log(Level.INFO, "Domain Authenticate invoked with loginName {0}, domainName {1}" , new Object[] {loginName, domainName});

			try {
				Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
				authenticationStatus = statusProp.getProperty("Status");
				// A missing Status property is treated the same as an invalid login.
				authenticationStatus = authenticationStatus ==null?"ads.login.common.error.invalid_login":authenticationStatus;
			} catch(Exception e) {
				authenticationStatus = "ads.login.common.error.invalid_login";
			}
			// Only invalid_login and success are recorded; any other status string from the native
			// call, for example a distinct error key, is thrown below without a status update.
			if(authenticationStatus.equals("ads.login.common.error.invalid_login") || authenticationStatus.equalsIgnoreCase("success")) {
				ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, authenticationStatus);
			} 
			if(!authenticationStatus.equalsIgnoreCase("success")) {
				throw new LoginException(authenticationStatus);
			}
		} catch(LoginException le) {
			// Rethrowing keeps the specific status message instead of letting the generic handler
			// below replace it.
			throw le;
		} catch (Exception e) {
			throw new LoginException("ads.login.common.error.invalid_login");
		}
		result = true;
		return result;
	}
}
