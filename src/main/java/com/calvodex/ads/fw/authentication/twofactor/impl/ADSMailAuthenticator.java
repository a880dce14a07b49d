/*
 * Sends a one-time code to the user's email address and checks it as a second login factor.
 * getEnrollmentDetails and sendSecretCode first work out who the user is from the session. They
 * then call sentCodeToMail, which mails the code, stores the destination address in the session
 * attribute TFA_MAIL_ID, and returns the code so the caller can pass it to putKey. validate checks
 * the submitted code, which also requires TFA_MAIL_ID to be present, then enrolls the address and
 * sets TFA_SUCCESS. authenticate succeeds only when that flag is set and clears it, so the calls
 * must run in that order within one HTTP session.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorConstants;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FormatUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSMailAuthenticator extends ADSTwoFactorAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.FINE, "ADSMailAuthenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});

        try {

            HttpSession session = request.getSession();
            // The attribute is unboxed from a Boolean, and an absent attribute counts as false. A
            // value of another type throws ClassCastException, which the catch below turns into a
            // LoginException.
            boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (boolean) session.getAttribute("TFA_SUCCESS") : false;

            if (!isTFASuccess) {
                // This is thrown inside the try, so the catch wraps it again; the message key
                // survives because the new exception copies getMessage().
                throw new LoginException("ads.login.twofactor.invalid_secret_key");
            }

            // Clearing the flag makes each successful validate good for one authenticate call
            // only; a second call in the same session fails until validate succeeds again.
            session.removeAttribute("TFA_SUCCESS");

            return true;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Builds the data for the mail step. A user who is already enrolled and reaches this during
     * login (no ADS_SESSION_LOGIN_ID) gets a code mailed at once to the stored address. Everyone
     * else gets a candidate address looked up in the directory. Any exception is logged and the
     * keys filled in so far are returned, so callers must cope with missing keys.
     */
    @Override
    public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
        JSONObject details = new JSONObject();
        try {

            HttpSession session = request.getSession();

            boolean isSelfEnrollment = false;

            String loginName = null;

            String domainName = null;
            String mailId = "";

            // A login id in the session means the user is enrolling from their own account;
            // otherwise the names come from the pending two-factor login held in the session.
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
            JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR");

            String key = new String();

            // Self-enrollment always takes the lookup branch, even for a user who is already
            // enrolled.
            if (!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
                // For the mail mode, ATTRIBUTE_VALUE holds the enrolled address, the same value
                // validate stores through enrollUserDetails.
                key = userDetails.getString("ATTRIBUTE_VALUE");
                details.put("AUTH_SECRET_KEY", key);

                JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", key);
                // key now holds the mailed code. It is empty when sending failed, and then putKey
                // is skipped.
                key = mailJson.getString("CONFIRM_CODE");
                Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");

                details.put("IS_SUCCESS", isSuccess);
                details.put("MESSAGE", mailJson.get("MESSAGE"));
                details.put("MAIL_ID", mailJson.get("MAIL_ID"));
                if (!key.isEmpty()) {
                    putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
                }
            } else {

                if (!domainName.equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)) {

                    JSONObject prop = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");

                    // AD_ATTRIBUTES is a comma-separated list of attribute names tried in order.
                    // StringTokenizer drops empty entries, so "mail,,otherMail" yields two names.
                    StringTokenizer props = new StringTokenizer(prop.getString("AD_ATTRIBUTES"), ",");

                    ArrayList attributeList = new ArrayList();

                    while (props.hasMoreTokens()) {
                        attributeList.add(props.nextToken());
                    }

                    // The login name is escaped before it goes into the filter, so characters such
                    // as * or ( match literally instead of changing the query.
                    String searchString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName=" + escapeLdapFilterValue(loginName) + "))";

                    Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);

                    ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);

                    // Only the first matching entry is used, and the first attribute in list order
                    // that has a value wins. With mail,otherMail and an entry that lacks mail but
                    // has otherMail values x and y, the result is x.
                    if ((list != null) && list.size() > 0) {
                        Properties p = (Properties) list.get(0);
                        for (int i = 0; i < attributeList.size(); i++) {
                            ArrayList values = (ArrayList) p.get(attributeList.get(i));
                            if ((values != null) && values.size() > 0) {
                                mailId = (String) values.get(0);
                                break;
                            }
                        }
                    }

                } else {
                    mailId = "";
                }
            }
            // This runs after both branches and writes AUTH_SECRET_KEY from mailId, which only the
            // directory lookup sets.
            details.put("AUTH_SECRET_KEY", mailId);
            details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return details;
    }

    // Escapes characters that are special in LDAP search filter values
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash plus its two-digit hex code, so a*b( becomes
        // a\2ab\28. The input is read in a single pass, so backslashes added by earlier escapes
        // are never escaped again.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Mails a fresh code to mailId using the configured subject, body and priority. logonName,
     * userName, confirmCode and mail are available to FormatUtil for substitution. Any failure
     * inside the try, including a non-numeric PRIORITY, yields IS_SUCCESS false and an empty
     * CONFIRM_CODE instead of an exception; callers test CONFIRM_CODE for emptiness before
     * recording it.
     */
    public static JSONObject sentCodeToMail(HttpServletRequest request, String loginName, String domainName, String modeName, String mailId) throws Exception {
        JSONObject json = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);

        try {
            String ranNumber = generateVerificationCode();
            Hashtable keyPairValue = new Hashtable();
            keyPairValue.put("logonName", loginName);
            keyPairValue.put("confirmCode", ranNumber);
            keyPairValue.put("userName", loginName);
            keyPairValue.put("mail", mailId);

            JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");

            String mailSub = tfaProperties.getString("SUBJECT");
            String mailMessage = tfaProperties.getString("MESSAGE");
            String priority = tfaProperties.getString("PRIORITY");

            mailMessage = FormatUtil.getNameFormats(domainName, mailMessage, loginName, "sAMAccountName", keyPairValue);
            mailSub = FormatUtil.getNameFormats(domainName, mailSub, loginName, "sAMAccountName", keyPairValue);

            JSONObject map = new JSONObject();
            map.put("SUBJECT", mailSub);
            map.put("TO_ADDRESSES", mailId);
            map.put("MESSAGE", mailMessage);
            map.put("PRIORITY", getMailPriority(Long.parseLong(priority)));
            map.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendMail(map);
            // The address is set only after sendMail returns, so validate can tell that a code
            // went out in this session; a later send overwrites it.
            request.getSession().setAttribute("TFA_MAIL_ID", mailId);
            json.put("MESSAGE", rb.getString("ads.login.twofactor.email_code_sent_successfully"));
            json.put("IS_SUCCESS", Boolean.TRUE);
            json.put("MAIL_ID", mailId);
            json.put("CONFIRM_CODE", ranNumber);
        } catch (Exception e) {
            json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
            json.put("IS_SUCCESS", Boolean.FALSE);
            json.put("MAIL_ID", mailId);
            json.put("CONFIRM_CODE", "");

            logger.log(Level.INFO, "", e);
        }

        return json;
    }

    /**
     * Maps the numeric PRIORITY setting to a priority name by comparing it with the two constants;
     * a value equal to neither gives Medium. A null argument throws NullPointerException because
     * equals is called on it.
     */
    public static String getMailPriority(Long mailPriority) {

        if (mailPriority.equals(ADSTwoFactorConstants.HIGH_PRIORITY_MAIL)) {
            return "High";
        } else if (mailPriority.equals(ADSTwoFactorConstants.LOW_PRIORITY_MAIL)) {
            return "Low";
        }

        return "Medium";
    }

    /**
     * Checks the code submitted as SECRET_KEY. When isSkipped allows skipping, this counts as
     * success without any code. Otherwise a code is accepted only when isValidKey agrees and
     * TFA_MAIL_ID shows a mail was sent. On acceptance the address is enrolled and TFA_SUCCESS is
     * set for authenticate; on a wrong code or any exception, IS_VALID is false and a localized
     * ERROR_MESSAGE is added.
     */
    @Override
    public JSONObject validate(final HttpServletRequest request, final HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject json = new JSONObject();

        Boolean isValidCode = Boolean.FALSE;

        Boolean isAdmin = Boolean.FALSE;

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);

        try {

            HttpSession session = request.getSession();
            String loginName = null;

            String domainName = null;

            boolean isSelfEnrollment = false;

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
                json.put("IS_VALID", Boolean.TRUE);
                return json;
            }

            String confirmCode = modeDetails.getString("SECRET_KEY");
            // getBoolean throws when TRUSTED_BROWSER is absent, and the catch then reports a
            // verification failure.
            Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
            String secretKey = (String) session.getAttribute("TFA_MAIL_ID");

            isValidCode = isValidKey(loginName, domainName, confirmCode) && secretKey != null;

            if (isValidCode) {

                if (isSelfEnrollment) {
                    // During self-enrollment, existing trusted-browser records are deleted before
                    // the new enrollment is saved.
                    ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
                }

                session.setAttribute("TFA_SUCCESS", true);

                ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR", true, secretKey);
                // With the address removed, another validate in this session fails the TFA_MAIL_ID
                // check until a new code is sent.
                session.removeAttribute("TFA_MAIL_ID");

                if (trustedBrowser) {
                    ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_MAIL_AUTHENTICATOR");
                }

            } else {
                json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
        }

        json.put("IS_VALID", isValidCode);
        return json;
    }

    /**
     * Sends or resends a code and records it with putKey. During login, a user enrolled in a
     * different mode gets IS_SUCCESS false and no mail. A user already enrolled in mail has mailId
     * replaced by the stored address, so the client's value counts only for new or
     * self-enrollment. Exceptions are logged and the partly filled details are returned.
     */
    @Override
    public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mailId) {

        JSONObject details = new JSONObject();

        try {

            HttpSession session = request.getSession();

            String loginName = null;

            String domainName = null;

            boolean isSelfEnrollment = false;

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
            JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);

            //if user already enrolled for other mode and trying to enroll for Mail authenticator
            if (!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")) {
                if (!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")) {
                    details.put("IS_SUCCESS", false);
                    return details;
                } else { //if user already enrolled in Mail Authenticator, then send the code to the enrolled mailId
                    mailId = userDetails.getString("ATTRIBUTE_VALUE");
                }
            }

            JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", mailId);
            String key = mailJson.getString("CONFIRM_CODE");
            details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
            details.put("MESSAGE", mailJson.get("MESSAGE"));
            details.put("MAIL_ID", mailJson.get("MAIL_ID"));

            if (!key.isEmpty()) {
                putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return details;
    }

}
