/*
 * Base for authentication providers: subclasses must implement user validation, the authenticator
 * list and creation of the user principal. By default it reports two-factor, backup-code and
 * TFA-mode support as off and leaves the two-factor config array untouched. The MFA question is
 * answered globally through MFAMigrationHandler.
 */
package com.calvodex.ads.fw.authentication.impl;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public abstract class ADSAuthDefaultImpl implements ADSAuthInterface {

    public abstract boolean isValidUser(String loginName, String password) throws LoginException;

    @Override
    public boolean isTwoFactorAuthEnabled(String loginName, String conAlias) {
        return false;
    }
    @Override
    public abstract List<ADSAuthDO> getAuthenticatorsList(Long userId, List<ADSAuthDO> authDOList, String loginName, String conAlias);

    @Override
    public boolean isBackupVerificationCodeConfigured(String loginName, String domain) {
        return false;
    }

    @Override
    public boolean isTFAModeEnabled(String loginName, String domain, String tfaMode) {
        return false;
    }

    public abstract DataObject createUserPrincipal(HttpServletRequest request, String xmlPath, String loginName, String domain) throws LoginException;


    @Override
    public void getEnabledTwoFactorAuthConfig(String loginName, String domain, JSONArray usertfa) {
    }

    @Override
    public boolean isMFAConfiguredForAnyModule(String loginName, String domainName) {
       // Ignores the login and domain arguments and asks MFAMigrationHandler whether MFA is
       // configured for any module at all.
       return MFAMigrationHandler.isMFAConfiguredForAnyModule();
    }
}
