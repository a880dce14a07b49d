/*
 * Plugs into the authentication framework as an ADSAuthInterface implementation: it approves every
 * user in isValidUser, narrows the second-factor authenticators offered to a user, and after a
 * successful login turns the user and domain into an account DataObject. createUserPrincipal also
 * prepares the HTTP session, storing an auth object under AUTH_OBJECT (reusing one left under
 * ADMP_AUTH_OBJECT, such as the one ADMPADAuthenticatorForMobile stores), setting session
 * attributes, recording an active-session event and, when the request names an auth rule, writing
 * a logon audit entry. getAuthMethodDisplayName supplies that audit entry's resource key for the
 * method used.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.ADMPSkipTwoFactorHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPAuthImpl extends ADSAuthDefaultImpl implements ADSAuthInterface {
    private static Logger logger = Logger.getLogger(ADMPAuthImpl.class.getName());

    /**
     * Returns true for any input without looking up the account.
     */
    public boolean isValidUser(String userID, String domainName) throws LoginException {
        return true;
    }

    /**
     * Only the second-factor level yields anything; for other levels, when two-factor is globally
     * off, or when the user is set to skip it, the list stays empty. Exceptions are logged at INFO
     * and the list built so far is returned.
     */
    public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String userID, String domainName) {
        List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
        try {
            if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {
                if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                    List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
                    JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(userID, domainName);
                    if(!ADMPSkipTwoFactorHandler.isSkipTwoFactorAuthEnabled(userID, domainName)) {
                        Long selectedPAM = null;
                        // A stored module counts only while it is still among the enabled modes;
                        // otherwise the user is treated as having made no choice.
                        if(tfaUserDetails.has("PAMMODULE_ID")) {
                            selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
                            if(!tfaConfigList.contains(selectedPAM)) {
                                selectedPAM = null;
                            }
                        }
                        
                        // Example: enabled modes 1 and 3 with stored module 3 and authenticators
                        // 1, 2, 3 return just authenticator 3; with stored module 2, which is not
                        // enabled, the else branch returns 1 and 3. If the chosen module has no
                        // matching authenticator the result is empty.
                        if(selectedPAM != null) {
                            for(int i = 0; i < authDOs.size(); i++) {
                                ADSAuthDO auth = authDOs.get(i);
                                if(auth.getId().equals(selectedPAM)) {
                                    enabledAuthDOs.add(auth);
                                    return enabledAuthDOs;
                                }
                            }
                            return enabledAuthDOs;
                        }
                        else {
                            for(int i = 0; i < authDOs.size(); i++) {
                                ADSAuthDO auth = authDOs.get(i);
                                if(tfaConfigList.contains(auth.getId())) {
                                    enabledAuthDOs.add(auth);
                                }
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
        }
        return enabledAuthDOs;
    }

    /**
     * Any exception, including a missing AaaLogin row, is rethrown as a LoginException carrying
     * only its message.
     */
    public DataObject createUserPrincipal(HttpServletRequest req, String loginName, String authTypeDesc, String domainName) throws LoginException {
        DataObject accountDO = null;
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(req);
            HttpSession session = req.getSession();
            Boolean isClusterLogin = false;
            String domainFlatName = null;

            // Only real domain names are resolved through DomainUtil; the fixed authentication
            // label, localized or literal, is left alone. The properties supply the canonical
            // DOMAIN_NAME and the DOMAIN_FLAT_NAME used for the account lookup; if DOMAIN_NAME is
            // absent, domainName becomes null and falls into the local case below.
            if(domainName != null && !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals("ADManager Plus Authentication")) {
                Properties properties = DomainUtil.getDomainProperties(domainName);
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            if (domainName == null) {
                domainName = "ADManager Plus Authentication";
            }
            // Domain accounts are looked up by flat domain name, while local accounts always use
            // the literal English label, even when the caller passed the localized one.
            if (!domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals("ADManager Plus Authentication")) {
                accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, authTypeDesc);
            } else {
                domainName = "ADManager Plus Authentication";
                accountDO = ADAuthHandler.getAccountDO(loginName, domainName, authTypeDesc);
            }

            Row loginRow = accountDO.getRow("AaaLogin");
            Long loginId = (Long) loginRow.get("LOGIN_ID");
            Long userId = (Long) loginRow.get("USER_ID");

            ADMPAuthObject authObject = null;

            // Keeps an auth object already placed in the session; otherwise builds one from the
            // login id.
            if (session.getAttribute("ADMP_AUTH_OBJECT") == null) {
                authObject = new ADMPAuthObject(loginId);
            } else {
                authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            }

            session.setAttribute("AUTH_OBJECT", authObject);

            ADMPADAuthenticator.setSessionAttributes(session, loginId);

            HDTApi.getInstance().addActiveSessionCreateEvent(session);
            
            // The cluster flag is read once and then removed, so only this login is audited as a
            // cluster login.
            isClusterLogin = session.getAttribute("fromClusterAuthentication") != null ? (Boolean)session.getAttribute("fromClusterAuthentication") : false;
            if(isClusterLogin)
                session.removeAttribute("fromClusterAuthentication");
            
            // The logon audit is written only when the request carries AUTHRULE_NAME; without it
            // the session is still set up but nothing is audited here.
            String authRule = req.getParameter("AUTHRULE_NAME");
            if (authRule != null) {
                JSONObject prop = new JSONObject();
                Boolean isUserEnrolledInTFA = ADSTwoFactorHandler.isUserEnrolledInTFA(loginName, domainName);
                prop.put("authenticationMethod", getAuthMethodDisplayName(authRule, req, isUserEnrolledInTFA));
                prop.put("request", req);
                prop.put("userId", userId);
                prop.put("name", loginName);
                prop.put("domainName", domainName);
                Row userRow = accountDO.getRow("AaaUser");
                prop.put("fullName", (String) userRow.get("FULL_NAME"));
                prop.put("clusterLogin", isClusterLogin);
                ADMPHDTLogonAudit.updateLogonDetails(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException(e.getMessage());
        }
        return accountDO;
    }

	/**
	 * Maps an auth rule name to a resource key describing the login method. For the two-factor
	 * rules a user not enrolled is reported with the manual-authentication key, e.g.
	 * TFA_GOOGLE_AUTHENTICATOR with false gives admp.login.domain_name_manual_authentication. SAML
	 * prefers a key the request carries as its authenticationMethod attribute; an unrecognized
	 * rule yields an empty string, and authRuleName must not be null.
	 */
	public String getAuthMethodDisplayName(String authRuleName, HttpServletRequest req, Boolean isUserEnrolledInTFA) {
		if (authRuleName.equals("TFA_DUO_AUTHENTICATOR")) {
			return isUserEnrolledInTFA ? "admp.login.domain_name_duo_authentication" : "admp.login.domain_name_manual_authentication";
		} else if (authRuleName.equals("TFA_GOOGLE_AUTHENTICATOR")) {
			return isUserEnrolledInTFA ? "admp.login.domain_name_google_authentication" : "admp.login.domain_name_manual_authentication";
		} else if (authRuleName.equals("TFA_RSA_AUTHENTICATOR")) {
			return isUserEnrolledInTFA ? "admp.login.domain_name_rsa_authentication" : "admp.login.domain_name_manual_authentication";
		} else if  (authRuleName.equals("TFA_MAIL_AUTHENTICATOR")) {
           return isUserEnrolledInTFA ? "admp.login.domain_name_otp_authentication" : "admp.login.domain_name_manual_authentication";
        } else if (authRuleName.equals("CustomSSOAuthenticator")) {
			return "ads.layout.admin.logon_setting.sso_authentication";
		} else if (authRuleName.equals("SAMLSSOAuthenticator")) {
			String authenticationMethod = (String) req.getAttribute("authenticationMethod");
			return authenticationMethod != null ? authenticationMethod : "ads.saml.config.saml_authentication";
		} else if (authRuleName.equals("NTLMSSOAuthenticator")) {
			return "admp.login.domain_name_ntlm_authentication";
		} else if (authRuleName.equals("ADAuthenticator")) {
			return "admp.login.domain_name_manual_authentication";
		} else if(authRuleName.equals("SmartCardAuthenticator")) {
            return "admp.login.domain_name_smartcard_authentication";
		} else if (authRuleName.equals("TFA_MS_AUTHENTICATOR")) {
			return isUserEnrolledInTFA ? "admp.login.domain_name_microsoft_authentication" : "admp.login.domain_name_manual_authentication";
		} else if (authRuleName.equals("TFA_SMS_AUTHENTICATOR")) {
			return isUserEnrolledInTFA ? "admp.login.domain_name_sms_verification" : "admp.login.domain_name_manual_authentication";
		}
		return "";
	}

}
