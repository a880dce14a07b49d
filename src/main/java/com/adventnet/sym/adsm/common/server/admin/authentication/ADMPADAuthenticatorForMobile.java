/*
 * Wraps the parent directory authenticator for API and mobile callers, keeping a success flag and
 * a status message that callers read after authenticating. A caller first runs init, or
 * initForAPIAuthorization when no password is supplied, which stores the request and credentials
 * and resets the flag, then calls one of the authenticate methods. Each authenticate method sets
 * the flag from a parent check and, on a LoginException, clears it, stores a message from
 * getErrorMessage and rethrows. Login name and id are read back from the first AaaLogin row of the
 * inherited accountDO.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.net.URLDecoder;
import java.util.Locale;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Extends ADMPADAuthenticator with support for REST API authentication.
 *
 * @see ADMPADAuthenticator
 */
public class ADMPADAuthenticatorForMobile extends ADMPADAuthenticator {

    /**
     * Result of the most recent authenticate call; both init methods reset it to false so a reused
     * instance does not carry over an earlier success.
     */
    boolean authenticationSuccess = false;
    /**
     * Status text handed out through getLoginStatusMessage; set to the localized Success string on
     * init and replaced after a success or a failure.
     */
    String loginStatusMessage = "";

    /**
     * Must run before authenticateUser, which reads the stored request; any failure, such as a
     * null request when its locale is read, is printed and rethrown.
     */
    public void init(HttpServletRequest request, String loginName, String domainName, String password, String serviceName)
            throws Exception {
        try {

            this.request = request;
            this.loginName = loginName;
            this.domainName = domainName;
            this.password = password;
            this.serviceName = serviceName;

            authenticationSuccess = false;

            Locale locale = this.request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

            loginStatusMessage = rb.getString("Success");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void authenticateUser() throws LoginException {
        try {

            // Captcha verification is not required here
            super.setIsCaptchaVerificationRequired(false);

            // The parent decides success; failures it signals by LoginException go to the catch
            // below instead of returning false.
            authenticationSuccess = super.authenticate(false);
            if (authenticationSuccess) {
                // Calls to the token endpoint get no session object; every other successful call
                // leaves a RestAPIAuthObject for the logged-in id under ADMP_AUTH_OBJECT, which
                // ADMPAuthImpl.createUserPrincipal reuses instead of building its own.
                if (!this.request.getRequestURI().equals("/RestAPI/APIAuthToken")) {
                    HttpSession session = request.getSession();
                    RestAPIAuthObject authObject = new RestAPIAuthObject(this.getLoginId());
                    session.setAttribute("ADMP_AUTH_OBJECT", authObject);
                }
                loginStatusMessage = rb.getString("admp.restapi.status.authentication_success");
            }
        } catch (LoginException le) {
            // The flag and message are updated before rethrowing so a caller that catches the
            // exception can still read them.
            le.printStackTrace();
            authenticationSuccess = false;
            loginStatusMessage = getErrorMessage(le.getLocalizedMessage());
            throw le;
        }
    }

    public boolean getAuthenticationSuccess() {
        return authenticationSuccess;
    }

    public String getLoginStatusMessage() {
        return (rb.getString(loginStatusMessage));
    }

    /**
     * Prefers the name held in the loaded account row; if reading it throws DataAccessException,
     * the name given at init is returned unchanged.
     */
    public String getLoginName() {
        try {
            Row loginRow = accountDO.getFirstRow("AaaLogin");
            loginName = (String) loginRow.get("NAME");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns 0 when the AaaLogin row cannot be read, so a caller has to check for 0 to tell a
     * failed lookup from a real id.
     */
    public Long getLoginId() {
        Long loginId = 0L;
        try {
            Row loginRow = accountDO.getFirstRow("AaaLogin");
            loginId = (Long) loginRow.get("LOGIN_ID");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return loginId;
    }

    public void initForAPIAuthorization(HttpServletRequest request, String loginName, String domainName,
                                        String serviceName) throws Exception {
        try {

            this.request = request;

            // Every % is masked as :PER: before decoding, so URLDecoder only turns + into spaces
            // and never decodes %xx escapes; the mask is then restored, e.g. a+b%41 becomes a
            // b%41.
            loginName = URLDecoder.decode(loginName.replaceAll("%", ":PER:"), "UTF-8");
            this.loginName = loginName.replaceAll("(:PER:)", "%");

            this.domainName = domainName;

            this.serviceName = serviceName;

            authenticationSuccess = false;

            Locale locale = this.request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            loginStatusMessage = rb.getString("Success");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Success comes solely from the parent's API-key check, with the same failure handling as
     * authenticateUser.
     */
    public void authenticateTechnicianForTrustedProduct(HttpServletRequest request) throws Exception {
        try {

            authenticationSuccess = super.authenticateWithAPIKey();
        } catch (LoginException le) {
            le.printStackTrace();
            authenticationSuccess = false;
            loginStatusMessage = getErrorMessage(le.getLocalizedMessage());
            throw le;
        }
    }

    public void authenticateTechnicianForSAML() throws Exception {
        try {
            authenticationSuccess = super.authenticateForSAML();
        } catch (LoginException le) {
            le.printStackTrace();
            authenticationSuccess = false;
            loginStatusMessage = getErrorMessage(le.getLocalizedMessage());
            throw le;
        } catch(Exception e) {
            // Other exceptions also clear the flag and set the message before rethrowing, but
            // without printing the trace.
            authenticationSuccess = false;
            loginStatusMessage = getErrorMessage(e.getLocalizedMessage());
            throw e;
        }
    }
}
