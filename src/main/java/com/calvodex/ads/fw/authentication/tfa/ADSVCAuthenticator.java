/*
 * Implements an email-based second login factor. sentCodeToMail builds and mails a numeric
 * confirmation code. The enrollment and verification builders store that code and the mail address
 * per user with putKey, then let ADSTFAHandler fill the response JSON. validate later checks the
 * request's confirmationCode with isValidKey; on success it enrolls the user if needed, marks them
 * verified and sets a cookie. Failed sends are recorded in the inherited errorMessageHash under a
 * random key, which is passed on as the error code.
 */
package com.calvodex.ads.fw.authentication.tfa;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FormatUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail authenticator for the TFA_MAIL_AUTHENTICATOR mode; every handler method uses that mode name
 * in its ADSTFAHandler calls, putKey and error entries.
 */
public class ADSVCAuthenticator extends TFABaseAuthenticator
{
    /**
     * Checks are ordered: a remembered cookie or a skip wins first, then logout, then lockout, and
     * only then is the submitted code checked. A failed code check redirects with the error
     * message and returns false.
     */
    @Override
    public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if(loginWithCookie(userId, request) || isSkipped(userId, request))
        {
            return Boolean.TRUE;
        }
        else if(isLogOut(request, response))
        {
            return Boolean.FALSE;
        }
        else if(isTFALockedOut(userId, request))
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // The locked-out message is shown through the same redirect used for invalid codes, so
            // the user never reaches the code check.
            redirect(request, response, rb.getString("ads.login.authentication_error.accnt_locked_out"), userId, "TFA_MAIL_AUTHENTICATOR");
            return Boolean.FALSE;
        }
        else
        {
            Boolean isValidCode = Boolean.FALSE;
            try
            {
                // isSelfUpdate is passed as false; the four-argument overload below does not read
                // that flag.
                JSONObject json = validate(userId, request, response, Boolean.FALSE);
                if(json.has("ERROR_MESSAGE"))
                {
                    redirect(request, response, json.getString("ERROR_MESSAGE"), userId, "TFA_MAIL_AUTHENTICATOR");
                }
                // The overload below always puts IS_VALID, so this cast sees a Boolean; any
                // exception leaves isValidCode false.
                isValidCode = (Boolean)json.get("IS_VALID");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return isValidCode;
        }
    }

    /**
     * Produces a JSON with IS_VALID and, on failure, ERROR_MESSAGE. The caller decides whether to
     * redirect. A valid code also enrolls unverified users, marks them verified and sets the login
     * cookie.
     */
    @Override
    public JSONObject validate(Long userId, HttpServletRequest request, HttpServletResponse response, Boolean isSelfUpdate) throws Exception
    {
        JSONObject json = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        Boolean isValidCode = Boolean.FALSE;
        try
        {
            String confirmationCode = request.getParameter("confirmationCode");
            JSONObject tfaUserJson = ADSTFAHandler.getTFAUserDetails(userId);
            isValidCode = isValidKey(userId, confirmationCode);
            // An invalid code gives one of two messages: one for a user whose IS_VERIFIED is
            // present and false, the other for every remaining case, including a missing
            // IS_VERIFIED key.
            if(!isValidCode && tfaUserJson.has("IS_VERIFIED") && !tfaUserJson.getBoolean("IS_VERIFIED"))
            {
                json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code_enter_a_new_mail_again"));
            }
            else if(!isValidCode)
            {
                json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code_have_sent_a_new_verification_code"));
            }
            else
            {
                // getBoolean throws if IS_VERIFIED is missing; the catch then records its message
                // as ERROR_MESSAGE.
                if(!tfaUserJson.getBoolean("IS_VERIFIED"))
                {
                    // Prefers the VALUE stored by putKey for this user. An absent or empty value
                    // falls back to the user's stored value from ADSTFAHandler.
                    JSONObject secretjson = getKey(userId);
                    String secretKey = null;
                    if(secretjson != null && secretjson.has("VALUE"))
                    {
                        secretKey = (String) (secretjson.get("VALUE"));
                    }
                    if(secretKey == null || secretKey.equals(""))
                    {
                        secretKey = ADSTFAHandler.getUserValue(userId);
                    }
                    ADSTFAHandler.enrollUser(userId, ADSTFAHandler.getTFAModeID("TFA_MAIL_AUTHENTICATOR").toString(), secretKey);
                }
                // Runs for new and already-verified users alike, so each successful code confirms
                // the verified state for this mode.
                ADSTFAHandler.setIsVerified(userId, Boolean.TRUE, "TFA_MAIL_AUTHENTICATOR");
                Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");
                // The cookie is keyed by the login name and domain read from the login properties,
                // so loginWithCookie can accept a later login.
                addCookie(request, response, prop.getProperty("NAME"), prop.getProperty("DOMAINNAME"));
            }
        }
        catch(Exception e)
        {
            // Exceptions become ERROR_MESSAGE rather than propagating, so the caller always gets a
            // JSON back.
            json.put("ERROR_MESSAGE", e.getMessage());
            e.printStackTrace();
        }
        // Placed after the try/catch so IS_VALID is always present; after an exception it holds
        // whatever isValidCode had reached.
        json.put("IS_VALID", isValidCode);
        return json;
    }

    /**
     * For a verified user, mails a fresh code to the address already on file. An unverified user
     * is only enrolled in the mode. Either way, putKey stores the resulting key and value.
     */
    @Override
    public JSONObject getTFAEnrollmentJSON(HttpServletRequest request) throws Exception
    {
        JSONObject json = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
            String modeId = request.getParameter("modeId");
            String errorcode = request.getParameter("errorcode");
            JSONObject tfaUserJson = ADSTFAHandler.getTFAUser(loginId);
            Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = (Long) prop.get("USER_ID");
            // Stay empty when the user is not verified, so putKey then stores an empty key and
            // value.
            String key = new String();
            String value = new String();
            if(tfaUserJson.getBoolean("IS_VERIFIED"))
            {
                value = ADSTFAHandler.getUserValue(userId);
                JSONObject mailJson = sentCodeToMail(request, prop, "TFA_MAIL_AUTHENTICATOR", value);
                key = mailJson.getString("CONFIRM_CODE");
                Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");
                if(!isSuccess)
                {
                    // Replaces any errorcode from the request. The long may be negative, e.g.
                    // "-42", and is used as-is as the hash key.
                    Long errorkey = new Random().nextLong();
                    errorcode = errorkey.toString();
                    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                    JSONObject errorjson = new JSONObject();
                    errorjson.put("USER_ID", userId);
                    errorjson.put("ERROR_MESSAGE", rb.getString("ads.admin.tfa.unabletosendmail.verify_emailid"));
                    errorjson.put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR");
                    errorjson.put("MODE_ID", modeId);
                    // The entry can be looked up by the error code that fillDefaultJSONDetails
                    // receives below.
                    errorMessageHash.put(errorcode, errorjson);
                }
                // Only IS_SUCCESS, MESSAGE and MAIL_ID are copied into MODE_JSON.
                JSONObject mailJsonObj = new JSONObject();
                mailJsonObj.put("IS_SUCCESS", isSuccess);
                mailJsonObj.put("MESSAGE", mailJson.get("MESSAGE"));
                mailJsonObj.put("MAIL_ID", mailJson.get("MAIL_ID"));
                json.put("MODE_JSON", mailJsonObj);

            }
            else
            {
                ADSTFAHandler.enrollTFAMode(userId, "TFA_MAIL_AUTHENTICATOR");
            }
            // Runs in both branches, so an earlier stored key for this mode is given the new
            // values.
            putKey(userId, key, value, "TFA_MAIL_AUTHENTICATOR");
            ADSTFAHandler.fillDefaultJSONDetails(json, modeId, "TFA_MAIL_AUTHENTICATOR", loginId, errorcode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Mails a code to the address in the emailId parameter. The code and address are stored only
     * for a user who is not yet verified.
     */
    @Override
    public JSONObject getTFAVerificationJSON(HttpServletRequest request) throws Exception
    {
        JSONObject json = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = (Long) prop.get("USER_ID");
            // Generated before sending and passed to fillDefaultJSONDetails even when the mail
            // succeeds; in that case no errorMessageHash entry exists under it.
            Long errorkey = new Random().nextLong();
            String modeId = request.getParameter("modeId");
            String value = request.getParameter("emailId");
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject mailJson = sentCodeToMail(request, prop, "TFA_MAIL_AUTHENTICATOR", value);
            String key = mailJson.getString("CONFIRM_CODE");
            Boolean isSuccess = mailJson.getBoolean("IS_SUCCESS");
            if(!isSuccess)
            {
                String randomKey = errorkey.toString();
                JSONObject errorjson = new JSONObject();
                errorjson.put("USER_ID", userId);
                errorjson.put("ERROR_MESSAGE", rb.getString("ads.admin.tfa.unabletosendmail.verify_emailid"));
                errorjson.put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR");
                errorjson.put("MODE_ID", ADSTFAHandler.getTFAModeID("TFA_MAIL_AUTHENTICATOR"));
                errorMessageHash.put(randomKey, errorjson);
            }
            json.put("MODE_JSON", mailJson);
            JSONObject tfaUserJson = ADSTFAHandler.getTFAUser(loginId);
            // A verified user still gets the mail, but nothing is stored here for them.
            if(!tfaUserJson.getBoolean("IS_VERIFIED"))
            {
                ADSTFAHandler.enrollTFAMode(userId, "TFA_MAIL_AUTHENTICATOR");
                putKey(userId, key, value, "TFA_MAIL_AUTHENTICATOR");
            }
            ADSTFAHandler.fillDefaultJSONDetails(json, modeId, "TFA_MAIL_AUTHENTICATOR", loginId, errorkey.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends no mail and stores no key. It returns the user id plus default mode details, with a
     * null error code.
     */
    @Override
    public JSONObject getSelfUpdateEnrollmentJSON(HttpServletRequest request) throws Exception
    {
        JSONObject json = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            String modeId = request.getParameter("modeId");
            Long userId = (Long) prop.get("USER_ID");
            json.put("USER_ID", userId);
            ADSTFAHandler.fillDefaultJSONDetails(json, modeId, "TFA_MAIL_AUTHENTICATOR", loginId, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Self-update path. It reads the address from the mailId parameter and always stores the code
     * and address, even when the send failed.
     */
    @Override
    public JSONObject getSelfUpdateVerificationJSON(HttpServletRequest request) throws Exception
    {
        JSONObject json = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
            String modeId = request.getParameter("modeId");
            Properties prop = CommonUtil.getUserDetails(loginId);
            String mailId = request.getParameter("mailId");
            Long userId = (Long) prop.get("USER_ID");
            Long errorkey = new Random().nextLong();
            JSONObject mailJson = sentCodeToMail(request, prop, "TFA_MAIL_AUTHENTICATOR", mailId);
            mailJson.getString("CONFIRM_CODE");
            Boolean isSuccess = mailJson.getBoolean("IS_SUCCESS");
            if(!isSuccess)
            {
                String randomKey = errorkey.toString();
                JSONObject errorjson = new JSONObject();
                errorjson.put("USER_ID", userId);
                errorjson.put("ERROR_MESSAGE", rb.getString("ads.admin.tfa.unabletosendmail.verify_emailid"));
                errorjson.put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR");
                errorjson.put("MODE_ID", ADSTFAHandler.getTFAModeID("TFA_MAIL_AUTHENTICATOR"));
                errorMessageHash.put(randomKey, errorjson);
            }
            json.put("MESSAGE_JSON", mailJson);
            String confirmCode = mailJson.getString("CONFIRM_CODE");
            // After a failed send, CONFIRM_CODE is still the generated code, not empty; it is
            // empty only if sentCodeToMail hit an exception.
            putKey(userId, confirmCode, mailId, "TFA_MAIL_AUTHENTICATOR");
            ADSTFAHandler.fillDefaultJSONDetails(json, modeId, "TFA_MAIL_AUTHENTICATOR", loginId, errorkey.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    // Generates a confirmation code and mails it to the given address.
    public static JSONObject sentCodeToMail(HttpServletRequest request, Properties userProp, String modeName, String mailId) throws JSONException
    {
        // The result always carries MESSAGE, IS_SUCCESS, MAIL_ID and CONFIRM_CODE. On success
        // MESSAGE is empty; on an exception it holds the exception text and CONFIRM_CODE is empty.
        JSONObject json = new JSONObject();
        try
        {
            Long userId = (Long) userProp.get("USER_ID");
            String loginName = (String) userProp.get("NAME");
            String domainName = (String) userProp.get("DOMAINNAME");
            SecureRandom r = new SecureRandom();
            // nextInt(999999) yields 0 to 999998. toString adds no padding, so a draw of 4217
            // gives the code "4217".
            Integer ranNumber = r.nextInt(999999);
            getExistingValidKey(userId, "TFA_MAIL_AUTHENTICATOR");
            String randomString = ranNumber.toString();
            // Placeholder values for the configured subject and message templates; FormatUtil
            // substitutes them into both.
            Hashtable keyPairValue = new Hashtable();
            keyPairValue.put("logonName", loginName);
            keyPairValue.put("confirmCode", randomString);
            keyPairValue.put("userName", loginName);
            keyPairValue.put("mail", mailId);
            JSONObject tfaProperties = ADSTFAHandler.getTFAProperties("TFA_MAIL_AUTHENTICATOR");
            String mailSub = tfaProperties.getString("SUBJECT");
            String mailMessage = tfaProperties.getString("MESSAGE");
            mailMessage = FormatUtil.getNameFormats("", mailMessage, loginName, "sAMAccountName", keyPairValue);
            mailSub = FormatUtil.getNameFormats("", mailSub, loginName, "sAMAccountName", keyPairValue);
            JSONObject mailConfig = MailHandler.getMailSettings();
            ArrayList mailIds = new ArrayList();
            mailIds.add(mailId);
            JSONObject map = new JSONObject();
            // These casts throw if the settings hold non-string values. The catch then reports
            // failure with an empty code.
            map.put("SERVER_NAME", (String) mailConfig.get("SERVER_NAME"));
            map.put("FROM_MAIL_ID", (String) mailConfig.get("FROM_MAIL_ID"));
            map.put("PORT", (String) mailConfig.get("PORT"));
            // CONNECTION_SECURITY defaults to empty; USER_NAME and PASSWORD are copied only when
            // configured.
            map.put("CONNECTION_SECURITY", mailConfig.has("CONNECTION_SECURITY") ? (String) (mailConfig.get("CONNECTION_SECURITY")) : "");
            if(mailConfig.has("USER_NAME"))
            {
                map.put("USER_NAME", (String) mailConfig.get("USER_NAME"));
            }
            if(mailConfig.has("PASSWORD"))
            {
                map.put("PASSWORD", (String) mailConfig.get("PASSWORD"));
            }
            map.put("MAIL_SUBJECT", mailSub);
            // Always a single-recipient list holding the given address.
            map.put("MAIL_IDS", mailIds);
            map.put("MAIL_CONTENT", mailMessage);
            map.put("DOMAIN_NAME", domainName);
            map.put("NAME", loginName);
            map.put("MAIL_SENT_TIME", System.currentTimeMillis());
            // The send result becomes IS_SUCCESS. The code is still returned when the send fails,
            // so callers may store a code the user never received.
            Boolean isSuccess = MailAction.sendMailWithRetry(map);
            I18N.getInstance().getBundle(request);
            json.put("MESSAGE", "");
            json.put("IS_SUCCESS", isSuccess);
            json.put("MAIL_ID", mailId);
            json.put("CONFIRM_CODE", randomString);
        }
        catch(Exception e)
        {
            json.put("MESSAGE", e.getMessage());
            json.put("IS_SUCCESS", Boolean.FALSE);
            json.put("MAIL_ID", mailId);
            json.put("CONFIRM_CODE", "");
            e.printStackTrace();
        }
        return json;
    }

}
