/*
 * Handles one-time backup codes as a second login factor, and generates, lists and formats them.
 * Codes are rows in ADSTFABackupVerificationCode linked by ENROLLMENT_ID to the user's row in
 * ADSTFABVCUserEnrollement. validate calls verifyCode, which deletes a matched row so each code
 * works once, then sets TFA_SUCCESS for authenticate to consume. generateBackupVerificationCodes
 * stamps the generation time, clears codes when they are accessible, stores maxBVCCodes new random
 * codes and reports them to the migration handler. getEnrollmentDetails shows stored codes when
 * they are configured and accessible, and generates new ones otherwise. Code lists given to
 * callers are split into four-character groups for display, while stored codes stay raw.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation class of Two Factor Authentication Mode BackupVerificationCode
 * 
 */
public class ADSBackupVerificationCode extends ADSTwoFactorAuthenticator {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Number of codes created per generation; the value is read at call time.
     */
    public static Integer maxBVCCodes = 5;
    /**
     * Length of each generated code, drawn from the 36-character lowercase-and-digit alphabet used
     * at generation.
     */
    public static Integer maxBVCLength = 12;

    /**
     * Login module to authenticate the user based on TwoFactorAuth Mode
     * Backup <code>TFA_BACKUP_VERIFICATION_CODE</code>
     * 
     * @throws LoginException
     */
    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.FINE, "ADSBackupVerificationCode() authenticate invoked with loginName {0}, domainName {1}", new Object[] { loginName, domainName });
        try {
            HttpSession session = request.getSession();

            boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;

            if (!isTFASuccess) {
                // Unlike the authenticator-app mode, the failure message here is fixed.
                throw new LoginException("ads.login.twofactor.invalid_secret_key");
            }

            // Removing the flag limits one successful validate to one authenticate call.
            session.removeAttribute("TFA_SUCCESS");

            return true;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Overriding method of super class
     * validates the static code from the user for grant auth to the user.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return JSONObject
     **/
    @Override
    public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject result = new JSONObject();

        Boolean isValidCode = Boolean.FALSE;

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);

        try {
            String confirmCode = modeDetails.optString("SECRET_KEY", null);
            // Removing spaces lets a user type a code in its displayed form, "abcd efgh ijkl", and
            // still match the stored "abcdefghijkl". A missing SECRET_KEY throws here and yields
            // the unable-to-verify message.
            confirmCode = confirmCode.replaceAll(" ", "");
            
            // This is read before verifyCode, so a missing flag fails the request without using up
            // a code.
            Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");

            HttpSession session = request.getSession();

            // Only the pending-login attributes are used; this mode has no self-enrollment path.
            String loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
            String domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");

            String statusMessage = null;

            // A match deletes the code, so resubmitting the same code fails.
            isValidCode = verifyCode(loginName, domainName, confirmCode);

            if (isValidCode) {
                statusMessage = "ads.login.twofactor.success";

                session.setAttribute("TFA_SUCCESS", true);
                if (trustedBrowser) {
                    ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR");
                }
            } else {
                statusMessage = "ads.login.twofactor.invalid_backup_code";

                result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_backup_code"));
            }

            // The audit is written on both outcomes, but not when an exception was caught.
            updateTwoFactorAudit(request, loginName, domainName, "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR", isValidCode, statusMessage);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);

            result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
        }

        result.put("IS_VALID", isValidCode);
        return result;
    }
    
    /**
     * Checks whether the Code given by the user matches any code in the DB
     *
     * @param loginName LoginName of the User
     * @param domainName DomainName of the User
     * @param code User given Verification Code
     * @return isValidCode
     */
    public static boolean verifyCode(String loginName, String domainName, String code) {
        boolean isValidCode = Boolean.FALSE;
        try {
            String tableName = "ADSTFABackupVerificationCode";

            Long enrollmentID = ADSTwoFactorHandler.getBackupVerificationCodeEnrollmentID(loginName, domainName);

            // Loads the code rows selected by the user's enrollment id.
            Criteria cr = new Criteria(Column.getColumn(tableName, "ENROLLMENT_ID"), enrollmentID, 0, false);
            DataObject dObj = CommonUtil.getPersistence().get(tableName, cr);

            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows(tableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    String verCode = (String) r.get("VERIFICATION_CODE");
                    
                    // The comparison is exact and case-sensitive; generated codes are lowercase,
                    // so "ABCD1234EFGH" would not match "abcd1234efgh". The loop keeps going after
                    // a match, so every matching row is deleted and reported to the migration
                    // handler.
                    if (code.equals(verCode)) {
                        isValidCode = true;

                        CommonUtil.getPersistence().delete(r);
                        MFAMigrationHandler.handleTFABackupCodeUsage(loginName, domainName, verCode);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the method returns whatever isValidCode held, so a failure
            // after a match still returns true.
            logger.log(Level.INFO, "", e);
        }
        return isValidCode;
    }

    public static JSONObject getEnrollmentDetails(HttpServletRequest request, String loginName, String domainName) {
        JSONObject verificationCodeDetails = new JSONObject();
        JSONArray verificationCodes = new JSONArray();

        try {
            // The domain is mapped first so that every lookup below and the generated rows use the
            // mapped name.
            domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);

            // Stored codes are shown only when they are both configured and accessible; otherwise
            // a new set is generated and stored.
            if (ADSTwoFactorHandler.isBackupVerificationCodeConfigured(loginName, domainName) && ADSTwoFactorHandler.isBackupVerificationCodeAccessible(loginName, domainName)) {
                verificationCodes = getBackupVerificationCodes(loginName, domainName);
            } else {
                verificationCodes = generateBackupVerificationCodes(loginName, domainName);
            }

            String generatedTime = ADSTwoFactorHandler.getBackupVerificationCodeGeneratedTime(request, loginName, domainName);

            verificationCodeDetails.put("VERIFICATION_CODE", verificationCodes);
            verificationCodeDetails.put("GENERATED_TIME", generatedTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return verificationCodeDetails;
    }

    public static JSONArray formatBackupVerificationCodes(JSONArray verificationCodes) {
        try {
            for (int i = 0; i < verificationCodes.length(); i++) {
                String code = verificationCodes.optString(i, null);
                String res = "";
                // Splits the code into four-character groups, each followed by a space, then
                // appends any remainder. For example, 12 characters "abcdefghijkl" give "abcd efgh
                // ijkl " with a trailing space, and 10 characters "abcdefghij" give "abcd efgh
                // ij". The array is changed in place.
                for (int k = 0; k < code.length() / 4; k++) {
                    res += code.substring(k * 4, (k * 4) + 4) + " ";
                }
                if (code.length() % 4 != 0)
                    res += code.substring((code.length() - code.length() % 4), code.length());

                verificationCodes.put(i, res);
            }
        } catch (Exception ex) {
            // A null entry throws here; entries after it stay unformatted.
            logger.log(Level.INFO, "", ex);
        }

        return verificationCodes;
    }

    public static JSONArray getBackupVerificationCodes(String loginName, String domainName) {
        JSONArray verificationCodes = new JSONArray();

        try {
            String tableName = "ADSTFABackupVerificationCode";

            Long enrollmentID = ADSTwoFactorHandler.getBackupVerificationCodeEnrollmentID(loginName, domainName);

            Criteria cr = new Criteria(Column.getColumn(tableName, "ENROLLMENT_ID"), enrollmentID, 0, false);
            DataObject dObj = CommonUtil.getPersistence().get(tableName, cr);

            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows(tableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    String verCode = (String) r.get("VERIFICATION_CODE");

                    verificationCodes.put(verCode);
                }
            }
            
            // Only the returned copy is grouped for display; the stored values are unchanged.
            verificationCodes = formatBackupVerificationCodes(verificationCodes);

        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return verificationCodes;
    }

    /**
     * Always regenerates, unlike getEnrollmentDetails, which reuses accessible stored codes.
     */
    public static JSONObject generateBackupVerificationCodeDetails(HttpServletRequest request, String loginName, String domainName) {
        JSONObject verificationCodeDetails = new JSONObject();
        JSONArray verificationCodes = new JSONArray();

        try {
            domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);

            verificationCodes = generateBackupVerificationCodes(loginName, domainName);
            String generatedTime = ADSTwoFactorHandler.getBackupVerificationCodeGeneratedTime(request, loginName, domainName);

            verificationCodeDetails.put("VERIFICATION_CODE", verificationCodes);
            verificationCodeDetails.put("GENERATED_TIME", generatedTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return verificationCodeDetails;
    }

    public static JSONArray generateBackupVerificationCodes(String loginName, String domainName) {
        JSONArray codeList = new JSONArray();

        try {
            Row row = null;

            // Epoch milliseconds stored as text in GENERATED_TIME; the same value is parsed back
            // to a long for the migration handler.
            String currentTime = Long.valueOf(System.currentTimeMillis()).toString();

            Criteria cr = new Criteria(Column.getColumn("ADSTFABVCUserEnrollement", "LOGIN_NAME"), loginName, 0, false);
            cr = cr.and(new Criteria(Column.getColumn("ADSTFABVCUserEnrollement", "DOMAIN_NAME"), domainName, 0, false));

            DataObject dObj = CommonUtil.getPersistence().get("ADSTFABVCUserEnrollement", cr);

            // Keeps one enrollment row per login and domain: the first existing row is restamped,
            // otherwise a new one is added. It must be persisted before the enrollment id lookup
            // below can find a newly added row.
            if (!dObj.isEmpty()) {
                row = dObj.getFirstRow("ADSTFABVCUserEnrollement");

                row.set("GENERATED_TIME", currentTime);

                dObj.updateRow(row);
            } else {
                row = new Row("ADSTFABVCUserEnrollement");
                row.set("LOGIN_NAME", loginName);
                row.set("DOMAIN_NAME", domainName);
                row.set("GENERATED_TIME", currentTime);

                dObj.addRow(row);
            }

            CommonUtil.getPersistence().update(dObj);

            Long enrollmentID = ADSTwoFactorHandler.getBackupVerificationCodeEnrollmentID(loginName, domainName);

            // Old codes are deleted only when they are accessible; otherwise the new codes are
            // added alongside any stored rows.
            if (ADSTwoFactorHandler.isBackupVerificationCodeAccessible(loginName, domainName)) {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTFABackupVerificationCode", "ENROLLMENT_ID"), enrollmentID, 0));
            }

            cr = new Criteria(Column.getColumn("ADSTFABackupVerificationCode", "ENROLLMENT_ID"), enrollmentID, 0, false);

            dObj = CommonUtil.getPersistence().get("ADSTFABackupVerificationCode", cr);

            for (int i = 0; i < maxBVCCodes; i++) {
                // Each code is maxBVCLength characters long, drawn through StrUtil using the
                // CTR_DRBG random generator.
                String verCode = StrUtil.generateUniqueCode(maxBVCLength, "abcdefghijklmnopqrstuvwxyz0123456789", BouncyCastleAdapter.SecureRandomDRBGType.CTR_DRBG);

                row = new Row("ADSTFABackupVerificationCode");

                row.set("ENROLLMENT_ID", enrollmentID);
                row.set("VERIFICATION_CODE", verCode);

                dObj.addRow(row);

                codeList.put(verCode);
            }

            // All new code rows are written in one update after the loop.
            CommonUtil.getPersistence().update(dObj);

            // The migration handler receives the raw codes because formatting happens after this
            // call. If an exception occurs earlier, the partial list is returned unformatted.
            MFAMigrationHandler.handleTFABackupCodeGeneration(loginName, domainName, JSONUtil.convertJSONArrayToList(codeList), Long.parseLong(currentTime));
            
            codeList = formatBackupVerificationCodes(codeList);

        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return codeList;
    }
}
