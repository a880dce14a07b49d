/*
 * Authenticates a login either against the product's own account tables or against Active
 * Directory through a native call, chosen by the domain name. authenticate() first normalizes the
 * login and domain, then runs the captcha and blocked-user checks, and only then checks the
 * password. Both paths record the login status through ADSAuthenticatorUtil and reject with a
 * LoginException whose message is a resource key.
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

    /**
     * When set, authenticate() hands the whole login to the superclass and none of the steps below
     * run.
     */
    protected boolean skipDefaultAuthenticator = false;

    @Override
    public boolean authenticate() throws LoginException {
        if (skipDefaultAuthenticator) {
            return super.authenticate();
        }
        boolean result = false;
        try{

            // A failed parse leaves domainName and loginName as given; on success a missing domain
            // falls back to the product authentication domain and the name is lower-cased, so
            // mixed-case input maps to one account.
            JSONObject loginDetails = StrUtil.parseUserCredential(this.domainName, this.loginName);
            this.domainName = loginDetails.optString("domainName", ADSAuthenticator.ADS_AUTHENTICATION);
            this.loginName = loginDetails.optString("loginName").toLowerCase();

        } catch(Exception ex){
            logger.log(Level.INFO," Exception while parsing user credential :: ", ex);
        }

        // Runs before any password check, so a bad captcha or a blocked user is rejected without
        // the password being tried.
        captchaAuthenticate();

        if(this.domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION)) {
            result = productAuthenticate();
        }
        else{
            result = activeDirectoryAuthenticate();
        }

        return result;
    }

    protected void captchaAuthenticate() throws LoginException {

        CaptchaUtil.verifyCaptchaOnLogin(this.loginName, this.domainName, this.request);

        if(ADSAuthenticatorUtil.isUserBlocked(this.loginName, this.domainName)) {
            throw new LoginException("ads.login.common.error.user_blocked");
        }

    }

    protected boolean productAuthenticate() throws LoginException {
        boolean result = false;
        logger.log(Level.INFO, "ADSAuthenticate invoked with loginName {0}, domainName {1}", new Object[] {this.loginName, this.domainName});
        try{
            // The stored salt and algorithm re-hash the supplied password so it can be compared
            // with the stored hash.
            this.accountDO = AuthDBUtil.getAccountDO(this.loginName, this.serviceName, this.domainName);

            ADSAuthenticatorUtil.isValidAccount(this.accountDO);

            Row pwdRow = this.accountDO.getFirstRow("AaaPassword");
            String pwdFrmDB = (String) pwdRow.get("PASSWORD");
            String salt = (String) pwdRow.get("SALT");

            String algorithm = (String) pwdRow.get("ALGORITHM");
            String encPwd = AuthUtil.getEncryptedPassword(this.password, salt, algorithm);

            result = pwdFrmDB.equals(encPwd);
            String loginStatus = result ? "success" : "failure";

            // The status is recorded before the mismatch is thrown, so failures are recorded as
            // well as successes.
            ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, this.request, loginStatus);

            //if status not success then throw respective exception

            if(!result) {
                throw new LoginException("ads.login.common.error.invalid_login");
            }
        } catch (DataAccessException dae) {
            // A database error is only logged; the method then returns false without throwing.
            logger.log(Level.INFO, " Excpetion :: ", dae);
        }
        return result;
    }

    protected boolean activeDirectoryAuthenticate() throws LoginException {
        boolean result = false;
        try
        {
            String authenticationStatus = null;

            logger.log(Level.INFO, "Domain Authenticate invoked with loginName {0}, domainName {1}", new Object[] {this.loginName, this.domainName});

            try {
                Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, this.domainName, this.loginName, this.password, null);
                authenticationStatus = statusProp.getProperty("Status");

                // A missing Status, or any exception from the native call, is treated as an
                // invalid login.
                authenticationStatus = (authenticationStatus == null) ? "ads.login.common.error.invalid_login" : authenticationStatus;

            } catch (Exception e)
            {
                authenticationStatus = "ads.login.common.error.invalid_login";
            }

            // Only these two outcomes are recorded; any other status from the native call is
            // thrown below without being recorded.
            if (authenticationStatus.equals("ads.login.common.error.invalid_login") || authenticationStatus.equalsIgnoreCase("success"))
            {
                    ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, this.request, authenticationStatus);
            }

            if (!authenticationStatus.equalsIgnoreCase("success")) {
                throw new LoginException(authenticationStatus);
            }

        } catch(LoginException le) {
            throw le;
        } catch (Exception e) {
            // Any other failure becomes an invalid-login error, so true is returned only when the
            // status was success.
            throw new LoginException("ads.login.common.error.invalid_login");
        }

        result = true;
        return result;
    }
}
