/*
 * Declares the operations an authentication provider offers: checking a login name and password,
 * building a persisted principal for a servlet request, narrowing a list of authenticators by a
 * property, reporting two-factor and backup-code settings for a user in a domain, and adding a
 * user to a technician group for a service. Login checks, principal creation and group updates
 * report failure through LoginException, while the two-factor queries declare no exceptions.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public interface ADSAuthInterface {
    public boolean isValidUser(String loginName, String password) throws LoginException;

    List<ADSAuthDO> getAuthenticatorsList(Long userId, List<ADSAuthDO> authDOList,String propertyName, String propertyValue);

    DataObject createUserPrincipal(HttpServletRequest request, String loginName, String password, String domainName) throws LoginException;

    boolean isTwoFactorAuthEnabled(String user, String domain);

    boolean isBackupVerificationCodeConfigured(String user, String domain);

    void getEnabledTwoFactorAuthConfig(String user, String domain, JSONArray jsonArray);

    boolean isTFAModeEnabled(String user, String domain, String mode);

    boolean isMFAConfiguredForAnyModule(String user, String domain);

    void addOrUpdateGroupTechnicians(String loginName, String domainName, String groupName, String serviceName) throws LoginException;
}
