/*
 * Supplies the login hooks for the authentication framework. Every login name passes the validity
 * check. The second-factor step picks which authenticators a user may use, and a successful login
 * puts an AuthObject built from the account's login id into the HTTP session. Authenticator
 * selection first checks a product-level skip list of technicians, then the user's own chosen
 * module if it is still enabled, and otherwise offers every enabled mode.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthImpl implements ADSAuthInterface {

    private static Logger logger = Logger.getLogger(ADSAuthImpl.class.getName());

    @Override
    public boolean isValidUser(String loginName, String domain) throws LoginException {
        // Accepts any login name and domain without a lookup.
        return true;
    }

    /**
     * Returns null for a user on the skip list. It returns an empty list when the level is not
     * second factor or two-factor is off. Otherwise it returns the matching authenticators in
     * input order, and on an exception, the list collected so far.
     */
    public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
        List<ADSAuthDO> enabledAuthDOs = new ArrayList<>();
        try {
            if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                Boolean skipTwoFactor = false;
                // The skip list is read only when IS_SKIP_TFA_ENABLED parses as true; any other
                // value, null included, parses as false.
                Boolean skipTfa = Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_SKIP_TFA_ENABLED"));
                if(skipTfa) {
                    String userID = Long.toString(CommonUtil.getUserId(loginName, domainName));
                    JSONArray skippedIDs = new JSONArray(CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
                    for (int i = 0; i < skippedIDs.length(); i++) {
                        JSONObject skipTechID = skippedIDs.getJSONObject(i);
                        // Matches only when the stored ID equals the decimal text of the user id,
                        // for example "42" for user 42. A numeric JSON value never equals a
                        // String.
                        if (skipTechID.get("ID").equals(userID)) {
                            skipTwoFactor = true;
                            logger.log(Level.INFO, "Skipped TFA for the user : {0}", skipTechID.get("NAME"));
                            break;
                        }
                    }
                    if(skipTwoFactor){
                        // A skipped user gets null instead of a list, so no second-factor
                        // authenticators are offered.
                        return null;
                    }
                }
                List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
                JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
                Long selectedPAM = null;
                if (tfaUserDetails.has("PAMMODULE_ID")) {
                    selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
                    // A preferred module that is no longer among the enabled modes is dropped, and
                    // the method falls through to offer all enabled modes.
                    if (!tfaConfigList.contains(selectedPAM)) {
                        selectedPAM = null;
                    }
                }
                if (selectedPAM != null) {
                    for (int i = 0; i < authDOs.size(); i++) {
                        ADSAuthDO auth = authDOs.get(i);
                        // Only the first authenticator matching the chosen module is returned. If
                        // none matches, the result is empty rather than falling back to all modes.
                        if (auth.getId().equals(selectedPAM)) {
                            enabledAuthDOs.add(auth);
                            return enabledAuthDOs;
                        }
                    }
                    return enabledAuthDOs;
                }

                // If PAMModuleId is null, filter and return only the authDO's configured for two factor auth from tfaConfigList
                for (int i = 0; i < authDOs.size(); i++) {
                    ADSAuthDO auth = authDOs.get(i);
                    // Example: with enabled modes [1, 3] and authenticators with ids 1, 2 and 3,
                    // the result holds ids 1 and 3.
                    if (tfaConfigList.contains(auth.getId())) {
                        enabledAuthDOs.add(auth);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
        }
        return enabledAuthDOs;
    }

    @Override
    public DataObject createUserPrincipal(HttpServletRequest httpServletRequest, String loginName, String serviceName, String domainName) throws LoginException {
        DataObject accountDO = null;
        try {
            accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
            if (accountDO.isEmpty()) {
                throw new Exception("No user configured for : " + loginName + " - " + domainName);
            }
            Row loginRow = accountDO.getRow("AaaLogin");
            Long loginId = (Long) loginRow.get("LOGIN_ID");
            AuthObject authObject = new AuthObject(loginId);
            // getSession() creates a session if none exists, so the auth object is always stored.
            httpServletRequest.getSession().setAttribute("AUTH_OBJECT", authObject);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        return accountDO;
    }
}
