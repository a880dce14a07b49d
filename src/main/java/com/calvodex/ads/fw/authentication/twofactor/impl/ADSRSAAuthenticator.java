/*
 * Checks RSA SecurID passcodes through the RSA Authentication Agent API as an exchange that can
 * span several requests. validate calls rsaAuthenticate, which either returns true or throws a
 * LoginException whose message is a resource key naming the outcome or the next step. Between
 * requests the session holds the agent objects under RSA_API and RSA_API_SESSION. It also holds a
 * JSON state under TFA_RSA_AUTHENTICATOR with STATUS, ERROR_STATUS and PASS_CODE_POLICY, which
 * validate hands back to the client. On success TFA_SUCCESS is set, and authenticate consumes it.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSRSAAuthenticator extends ADSTwoFactorAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.INFO, "ADS RSA Authenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});

        try {

            HttpSession session = request.getSession();
            boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (boolean) session.getAttribute("TFA_SUCCESS") : false;

            if (!isTFASuccess) {
                throw new LoginException("ads.login.twofactor.invalid_secret_key");
            }

            session.removeAttribute("TFA_SUCCESS");
            // Any leftover exchange state is dropped as well, so a later login starts without a
            // saved STATUS.
            session.removeAttribute("TFA_RSA_AUTHENTICATOR");

            return true;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Runs one step of the exchange with the submitted PASS_CODE. The step is chosen by the saved
     * STATUS, or by lock's result when a new agent session is opened. Status 5 sends the code as a
     * new PIN, 2 sends it as the next tokencode, and any other value sends it to check. It returns
     * true only on status 0 without onDemandAccess; every other path throws.
     */
    public boolean rsaAuthenticate(final HttpServletRequest request, final HttpServletResponse response, JSONObject modeDetails) throws Exception {
        HttpSession session = request.getSession();
        String loginName = null;
        String domainName = null;

        if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
            Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            loginName = prop.getProperty("NAME");
            domainName = prop.getProperty("DOMAINNAME");
        } else {
            loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
            domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
        }

        AuthSessionFactory api = null;
        AuthSession authSession = null;
        // When true, the finally block releases the agent objects. When false, they stay in the
        // session for the next request, as when the user must choose a PIN or enter the next
        // tokencode.
        Boolean closeSession = false;

        try {
            // Any value other than 5 or 2 leads to check, so an existing agent session with no
            // saved STATUS checks the passcode.
            int status = 1;

            JSONObject rsaStatus = session.getAttribute("TFA_RSA_AUTHENTICATOR") != null ? (JSONObject) session.getAttribute("TFA_RSA_AUTHENTICATOR") : new JSONObject();

            // RESET discards the saved STATUS and policy; with no STATUS, the step falls back to
            // check.
            if (modeDetails.has("RESET") && modeDetails.getBoolean("RESET")) {
                rsaStatus = new JSONObject();
            }
            
            // The policy is emptied on every step; only the branches that must show PIN rules or a
            // system PIN fill it again.
            rsaStatus.put("PASS_CODE_POLICY", new JSONObject());
            
            session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);

            // tfaProviderProps is a separate copy made by serializing and reparsing. Puts on it
            // steer this call only and do not reach the session state.
            JSONObject tfaProviderProps = new JSONObject(rsaStatus.toString());
            
            String passCode = modeDetails.getString("PASS_CODE");

            String rsaUserName = loginName;

            // No agent in the session starts a new exchange. A fresh agent session is opened and
            // stored, lock's result becomes the status, and any saved STATUS is removed from both
            // objects.
            if (session.getAttribute("RSA_API") == null) {
                api = AuthSessionFactory.getInstance();
                authSession = api.createUserSession();
                session.setAttribute("RSA_API", api);
                session.setAttribute("RSA_API_SESSION", authSession);

                status = authSession.lock(rsaUserName);
                rsaStatus.remove("STATUS");
                tfaProviderProps.remove("STATUS");

            } else {
                api = (AuthSessionFactory) session.getAttribute("RSA_API");
                authSession = (AuthSession) session.getAttribute("RSA_API_SESSION");
            }

            // On an existing agent session, a saved STATUS picks the step; for example, a saved 2
            // sends the passcode to next rather than check.
            if (tfaProviderProps.has("STATUS")) {
                status = tfaProviderProps.getInt("STATUS");
            }

            // 5: new PIN required
            if (status == 5) {
                // Here the submitted code is the new PIN. Both outcomes throw and close the agent
                // session, so the user has to start again with a passcode.
                status = authSession.pin(passCode);
                closeSession = true;
                tfaProviderProps.put("STATUS", status);

                // 6: new PIN accepted
                if (status == 6) {
                    if (request.getParameter("onDemandAccess") != null) {
                        rsaStatus.put("ERROR_STATUS", true);
                        throw new LoginException("ads_login_twofactor_rsa_new_oda_pin_accepted");
                    } else {
                        rsaStatus.put("ERROR_STATUS", true);
                        throw new LoginException("ads_login_twofactor_rsa_new_pin_accepted");
                    }
                } else {
                    rsaStatus.put("ERROR_STATUS", false);
                    throw new LoginException("ads_login_twofactor_rsa_new_pin_not_accepted");
                }
            } else if (status == 2) { // 2: next tokencode required
                status = authSession.next(passCode);
                tfaProviderProps.put("STATUS", status);
                closeSession = true;
            } else {
                status = authSession.check(rsaUserName, passCode);
            }

            // 0: authenticated
            if (status == 0) {
                // Without onDemandAccess this is final success: the state is removed and
                // TFA_SUCCESS is set. With onDemandAccess the result becomes status 2, so the
                // next-code block below asks for another tokencode.
                if (request.getParameter("onDemandAccess") == null) {
                    closeSession = true;
                    session.setAttribute("TFA_SUCCESS", true);
                    session.removeAttribute("TFA_RSA_AUTHENTICATOR");
                    return true;
                } else {
                    tfaProviderProps.put("STATUS", 2);
                    status = 2;

                }
            } else if (status == 5) {

                PinData pinData = authSession.getPinData();
                // getUserSelectable decides who picks the PIN. 0 applies the system PIN at once. 1
                // and 2 send the length and character rules to the client, and 2 also offers the
                // system PIN. Any other value falls through to the FAILED exception.
                int pinGenerationType = pinData.getUserSelectable();

                if (pinGenerationType == 0) {
                    // When accepted, the system PIN reaches the client through PASS_CODE_POLICY;
                    // the agent session is closed either way.
                    status = authSession.pin(pinData.getSystemPin());
                    closeSession = true;
                    tfaProviderProps.put("STATUS", status);
                    if (status == 6) {
                        JSONObject rsaPinData = new JSONObject();
                        rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
                        tfaProviderProps.put("PASS_CODE_POLICY", rsaPinData);
                        rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
                        rsaStatus.put("ERROR_STATUS", true);
                        session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
                        throw new LoginException("ads_login_twofactor_rsa_new_pin_accepted");
                    } else {
                        rsaStatus.put("ERROR_STATUS", false);
                        throw new LoginException("ads_login_twofactor_rsa_system_pin_not_accepted");
                    }
                } else if (pinGenerationType == 1 || pinGenerationType == 2) {
                    JSONObject rsaPinData = new JSONObject();
                    rsaPinData.put("MIN_LEN", pinData.getMinPinLength());
                    rsaPinData.put("MAX_LEN", pinData.getMaxPinLength());
                    rsaPinData.put("IS_ALPHA_NUMERIC", pinData.isAlphanumeric());

                    if (pinGenerationType == 2) {
                        rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
                    }

                    rsaStatus.put("PASS_CODE_POLICY", rsaPinData);

                    // STATUS 5 is saved and the agent session kept open, so the next request
                    // passes the user's chosen PIN to pin().
                    rsaStatus.put("STATUS", 5);
                    rsaStatus.put("ERROR_STATUS", true);
                    session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
                    throw new LoginException("ads_login_twofactor_rsa_new_pin_required");
                }
            } else if (status == 1 || status == 4) { // 1, 4: passcode rejected
                // A rejected passcode ends the agent session, and the next request opens a new one
                // and calls lock again.
                closeSession = true;
                rsaStatus.put("ERROR_STATUS", false);
                throw new LoginException("ads_login_twofactor_rsa_invalid_passcode");
            }

            // This is reached from check returning 2, or from the onDemandAccess case. STATUS 2 is
            // saved so the following request calls next with the new tokencode; the agent session
            // stays open unless this step already called pin or next.
            if (status == 2) {
                JSONObject rsaPinData = new JSONObject();
                rsaStatus.put("ERROR_STATUS", true);
                rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
                rsaStatus.put("STATUS", 2);
                session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
                throw new LoginException("ads_login_twofactor_rsa_next_code_required");
            }

            throw new LoginException("FAILED");

        } finally {
            // Each release step has its own try, so a failure in one still lets the others run.
            if (closeSession) {
                try {
                    session.removeAttribute("RSA_API");
                    session.removeAttribute("RSA_API_SESSION");
                } catch (Exception e) {
                    logger.log(Level.INFO, "", e);
                }

                try {
                    if (authSession != null) {
                        authSession.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "", e);
                }

                try {
                    if (api != null) {
                        api.shutdown();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "", e);
                }
            }
        }
    }

    /**
     * Runs the RSA step unless isSkipped allows skipping. On success it enrolls the user for the
     * RSA mode with an empty attribute value, clears trusted browsers for self-enrollment and may
     * add a trusted-browser cookie. TRUSTED_BROWSER is read before rsaAuthenticate, so a missing
     * flag fails without running the exchange.
     */
    @Override
    public JSONObject validate(final HttpServletRequest request, final HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject details = new JSONObject();
        try {

            ADSResourceBundle rb = I18N.getInstance().getBundle(request);

            String loginName = null;

            String domainName = null;

            boolean isSelfEnrollment = false;

            Boolean isAdmin = Boolean.FALSE;
            
            HttpSession session = request.getSession();
            
            if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
                Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);
                loginName = prop.getProperty("NAME");
                domainName = prop.getProperty("DOMAINNAME");
                isSelfEnrollment = true;
            } else {
                loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
                domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            }
            
            if (request.getSession().getAttribute("isAdmin") != null && (Boolean) request.getSession().getAttribute("isAdmin")) {
                isAdmin = Boolean.TRUE;
            }

            if (isSkipped(loginName, domainName, modeDetails, isAdmin)) {
                session.setAttribute("TFA_SUCCESS", true);
                details.put("IS_VALID", Boolean.TRUE);
                return details;
            }
           
            Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
           
            boolean isValidCode = rsaAuthenticate(request, response, modeDetails);

            details.put("IS_VALID", isValidCode);

            if (isValidCode) {
                if (isSelfEnrollment) {
                    ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
                }

                session.setAttribute("TFA_SUCCESS", true);

                ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_RSA_AUTHENTICATOR", true, new String());

                if (trustedBrowser) {
                	ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_RSA_AUTHENTICATOR");
                }
            } else {
                details.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
            }
        } catch (LoginException le) {
            if (request.getSession().getAttribute("TFA_RSA_AUTHENTICATOR") != null) {
                details = (JSONObject) request.getSession().getAttribute("TFA_RSA_AUTHENTICATOR");
            }
            logger.log(Level.INFO, "", le.getMessage());
            details.put("ERROR_MESSAGE", le.getMessage());
        } catch (Exception e) {
            details.put("ERROR_MESSAGE", "ads_login_twofactor_alert_unable_to_verify_rsa_paccode_code");
            logger.log(Level.INFO, "", e);
        }
        return details;
    }

}
