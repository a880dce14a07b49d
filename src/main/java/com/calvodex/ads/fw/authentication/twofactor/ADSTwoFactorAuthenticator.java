/*
 * Holds the base type for two-factor authenticators and static helpers that keep one pending
 * verification code per user and domain in a shared in-memory table. putKey records a code with
 * its mode and creation time. isValidKey and getExistingValidKey read that entry back and accept
 * it only while it is under two minutes old, so putKey must run first or both report no code. The
 * audit helpers pass events to a class named in product settings, falling back to the
 * implementation whose audit methods do nothing.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This indicates two factored authenticator.
 *
 */
public abstract class ADSTwoFactorAuthenticator extends ADSAuthenticator {

    /**
     * Keyed by a one-entry map of userName to domainName; maps compare by contents, so a freshly
     * built map with the same pair finds the entry, and a later putKey for that pair replaces the
     * earlier code.
     */
    public static Hashtable<Map<String, String>, JSONObject> codeHash = new Hashtable<>();

    /**
     * Returns an empty JSON object unless a subclass supplies its own.
     */
    public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String enrollmentKey) {
        return new JSONObject();
    }

    public static String generateVerificationCode() {
        String verificationCode = null;
        try {
            final String tfaCodeLength = CommonUtil.getProductParamValue("TFA_CODE_LENGTH");
            final ADSResourceBundle rb = I18N.getInstance().getBundle();
            // The length comes from the TFA_CODE_LENGTH setting, or 6 when that setting is absent;
            // a non-numeric setting throws here and is caught below.
            int codeLength = tfaCodeLength != null ? Integer.parseInt(tfaCodeLength) : 6;
            verificationCode = StrUtil.generateUniqueCode(codeLength,
                    rb.getString("ads.common.verification.code"),
                    BouncyCastleAdapter.SecureRandomDRBGType.CTR_DRBG);
        } catch (Exception e) {
            // Any failure leaves verificationCode null, so callers receive null rather than an
            // exception.
            e.printStackTrace();
        }
        return verificationCode;
    }

    public abstract JSONObject validate(HttpServletRequest request, HttpServletResponse response,
            JSONObject credentials) throws Exception;

    /*
     * Methods for Getting, Setting and Validating codes sent to user
     */

    public static JSONObject getKey(String userName, String domainName) throws Exception {
        // Builds the same one-pair map that putKey uses; returns null when no code was stored for
        // this user and domain.
        Map<String, String> map = new HashMap<>();
        map.put(userName, domainName);
        return codeHash.get(map);
    }

    public static void putKey(String userName, String domainName, String key, String value, String modeName)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("KEY", key);
        json.put("VALUE", value);
        json.put("MODE_NAME", modeName);
        // The creation time in milliseconds is what the two-minute checks compare against.
        json.put("TIME", System.currentTimeMillis());
        Map<String, String> map = new HashMap<>();
        map.put(userName, domainName);
        codeHash.put(map, json);
    }

    public static Boolean isValidKey(String userName, String domainName, String key) throws JSONException {
        Map<String, String> map = new HashMap<>();
        map.put(userName, domainName);
        JSONObject json = codeHash.get(map);
        if (json != null) {
            String userKey = json.optString("KEY", null);
            // The match ignores case, so a code of "ab12" matches an entry of "AB12".
            if (userKey.equalsIgnoreCase(key)) {
                Long currentTime = System.currentTimeMillis();
                Long userTime = (Long) json.get("TIME");
                // The code is valid for 120000 ms, which is two minutes: stored at t, a check at
                // t+119999 passes and one at t+120000 fails.
                if (currentTime - userTime < 120000) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public static String getExistingValidKey(String userName, String domainName, String modeName) throws JSONException {
        Map<String, String> map = new HashMap<>();
        map.put(userName, domainName);
        JSONObject json = codeHash.get(map);
        if (json != null) {
            String userKey = json.optString("KEY", null);
            String existingModeName = json.optString("MODE_NAME", null);
            Long currentTime = System.currentTimeMillis();
            Long userTime = (Long) json.get("TIME");
            // The stored code is reused only if it is still inside the two-minute window and was
            // issued for the same mode, compared without regard to case.
            if (currentTime - userTime < 120000 && modeName.equalsIgnoreCase(existingModeName)) {
                return userKey;
            }
        }
        // An empty string signals that no reusable code exists.
        return "";
    }

    public static boolean isSkipped(String loginName, String domainName, JSONObject modeDetails, Boolean isAdmin)
            throws JSONException {
        // Skipping is disabled only when DISABLE_SKIP_TFA is "true", compared without regard to
        // case.
        boolean disableSkipTFA = "true".equalsIgnoreCase(CommonUtil.getProductParamValue("DISABLE_SKIP_TFA"));
        boolean isTFASkipped = modeDetails.has("IS_SKIPPED") && modeDetails.getBoolean("IS_SKIPPED");
        // All five conditions must hold; because of short-circuit evaluation, the user-details
        // lookup runs only when the first four pass.
        if (isTFASkipped && isAdmin && ADSTwoFactorHandler.isForceTFAEnabled() && !disableSkipTFA
                && (!ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName)
                        .has("IS_ENROLLED"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static void updateTwoFactorAudit(HttpServletRequest request, String loginName, String domainName,
            String modeName, Boolean isSuccess, String statusMessage) {
        ADSTwoFactorAuditInterface logonClass;
        try {
            // A configured class name is loaded by reflection through its no-argument constructor
            // and must implement ADSTwoFactorAuditInterface; any error is printed and not
            // rethrown, so auditing never stops the caller.
            String logonAuditClass = CommonUtil.getProductParamValue("TWO_FACTOR_AUDIT_CLASS");
            logonClass = (logonAuditClass != null
                    ? (ADSTwoFactorAuditInterface) Class.forName(logonAuditClass).newInstance()
                    : new ADSTwoFactorAuthenticatorImpl());
            logonClass.updateAuditDetails(request, loginName, domainName, modeName, isSuccess, statusMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateTwoFactorConfigAudit(HttpServletRequest request, String loginName, String domainName,
            JSONObject auditDetails) {
        ADSTwoFactorAuditInterface auditClass;
        try {
            // Same lookup as the logon audit, but driven by its own setting,
            // TWO_FACTOR_CONFIG_AUDIT_CLASS.
            String configAuditClass = CommonUtil.getProductParamValue("TWO_FACTOR_CONFIG_AUDIT_CLASS");
            auditClass = (configAuditClass != null ? (ADSTwoFactorAuditInterface) Class.forName(configAuditClass).newInstance()
                    : new ADSTwoFactorAuthenticatorImpl());
            auditClass.updateConfigAuditDetails(request, loginName, domainName, auditDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isEnrollmentNeeded(String loginName, String domainName, boolean isSelfEnrollment) {
        JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
        // optBoolean yields false when IS_ENROLLED is missing, so a user without that flag counts
        // as not enrolled.
        boolean isEnrolled = userDetails.optBoolean("IS_ENROLLED");
        // Self-enrollment always asks for enrollment, even when the user is already enrolled.
        boolean isEnrollmentNeeded = isSelfEnrollment || !isEnrolled;
        return isEnrollmentNeeded;
    }
}
