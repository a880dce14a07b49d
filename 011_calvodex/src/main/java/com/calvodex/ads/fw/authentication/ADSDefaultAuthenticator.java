/*
 * Performs the credential check that ADSAuthenticator.login() calls. It normalises the submitted
 * user into login and domain names, then runs the captcha and blocked-user checks. Accounts in the
 * application domain are checked against the stored salted password hash; all other domains go to
 * a native directory authentication call. Each step is a protected method a subclass can override,
 * and a subclass can set skipDefaultAuthenticator to use the parent's authenticate() instead.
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

public class ADSDefaultAuthenticator extends ADSAuthenticator
{

    /**
     * When true, authenticate() delegates wholly to the parent and skips every step below.
     */
    protected boolean skipDefaultAuthenticator = false;

    @Override
    public boolean authenticate() throws LoginException
    {
        if (skipDefaultAuthenticator)
        {
            return super.authenticate();
        }
        boolean result = false;
        try
        {
            // The domain falls back to the application domain when none is parsed, and the login
            // name is lowercased. If parsing throws, the submitted values are kept unchanged.
            JSONObject loginDetails = StrUtil.parseUserCredential(this.domainName, loginName);
            this.domainName = loginDetails.optString("domainName", ADS_AUTHENTICATION);
            this.loginName = loginDetails.optString("loginName").toLowerCase();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " Exception while parsing user credential :: ", e);//NO I18N
        }

        // Runs before any password check, so a failed captcha or a blocked user is rejected
        // without verifying credentials.
        captchaAuthenticate();
        if (domainName.equals(ADS_AUTHENTICATION))
        {
            result = productAuthenticate();
        }
        else
        {
            result = activeDirectoryAuthenticate();
        }

        return result;
    }

    protected void captchaAuthenticate() throws LoginException
    {
        CaptchaUtil.verifyCaptchaOnLogin(this.loginName, this.domainName, this.request);
        if (ADSAuthenticatorUtil.isUserBlocked(this.loginName, this.domainName))
        {
            throw new LoginException("ads.login.common.error.user_blocked");
        }
    }

    /**
     * A wrong password throws, so false is returned only when a data access error is caught.
     */
    protected boolean productAuthenticate() throws LoginException
    {
        boolean result = false;
        logger.log(Level.INFO, "ADSAuthenticate invoked with loginName {0}, domainName {1}", new Object[]
        {
            this.loginName, this.domainName
        });
        try
        {
            this.accountDO = AuthDBUtil.getAccountDO(this.loginName, this.serviceName, this.domainName);
            ADSAuthenticatorUtil.isValidAccount(this.accountDO);

            Row pwdRow = accountDO.getFirstRow("AaaPassword");

            String pwdFrmDB = (String) pwdRow.get("PASSWORD");
            String salt = (String) pwdRow.get("SALT");
            String algorithm = (String) pwdRow.get("ALGORITHM");

            // Hashes the submitted password with the stored salt and algorithm, then compares the
            // result to the stored string.
            String encPwd = AuthUtil.getEncryptedPassword(this.password, salt, algorithm);
            result = pwdFrmDB.equals(encPwd);
            String loginStatus = result ? "success" : "failure";

            // The outcome is recorded before the failure is thrown, so failed attempts are logged
            // too.
            ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, this.request, loginStatus);

            if (!result)
            {
                throw new LoginException("ads.login.common.error.invalid_login");
            }
        }
        catch (DataAccessException dae)
        {
            // Data errors are logged rather than rethrown, so authenticate() returns false and
            // login() returns false.
            logger.log(Level.INFO, " Excpetion :: ", dae);//NO I18N
        }
        return result;
    }

    protected boolean activeDirectoryAuthenticate() throws LoginException
    {
        boolean result = false;
        try
        {
            String authenticationStatus = null;
            logger.log(Level.INFO, "Domain Authenticate invoked with loginName {0}, domainName {1}", new Object[]
            {
                this.loginName, this.domainName
            });
            try
            {
                // A missing Status property or any exception from the native call becomes the
                // generic invalid-login key.
                Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, this.domainName, this.loginName, this.password, null);
                authenticationStatus = statusProp.getProperty("Status");
                authenticationStatus = authenticationStatus == null ? "ads.login.common.error.invalid_login" : authenticationStatus;
            }
            catch (Exception e1)
            {
                authenticationStatus = "ads.login.common.error.invalid_login";
            }
            // Only the generic failure and success are recorded; any other status string is thrown
            // without being recorded.
            if ((authenticationStatus.equals("ads.login.common.error.invalid_login")) || (authenticationStatus.equalsIgnoreCase("success")))
            {
                ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, this.request, authenticationStatus);
            }
            if (!authenticationStatus.equalsIgnoreCase("success"))
            {
                // The directory's own status string becomes the exception message, so specific
                // failure keys reach the caller.
                throw new LoginException(authenticationStatus);
            }
        }
        catch (LoginException le)
        {
            throw le;
        }
        catch (Exception e)
        {
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        // Reached only when the status was success, since every other path throws.
        result = true;
        return result;
    }

}
