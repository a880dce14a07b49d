/*
 * Adds product-specific audit logging to the shared two-factor authenticator and supplies the
 * macro attribute list used with it. updateAuditDetails records one entry per two-factor login
 * attempt, and updateConfigAuditDetails turns an administrative operation, named by AUDIT_NAME,
 * into zero or more entries. Both methods fill a JSONObject with CATEGORY_ID, ACTIVITY_TYPE_ID,
 * TARGET and STATUS and pass it to HDTAuditHandler.updateHDDAudit with false. Labels come from a
 * resource bundle chosen by the current user's id, or by null when no credential is present. Mode
 * display names are looked up through ADSTwoFactorHandler.getModeIdMap, keyed by the id that
 * getTwoFactorAuthModeID returns for a mode name.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365TwoFactorAuthenticatorImpl extends ADSTwoFactorAuthenticatorImpl {

    /**
     * Parses a fixed JSON literal into a new array on every call; each of the three entries maps a
     * server value to an identical client value: userName, confirmCode and mail.
     */
    public JSONArray getMacroAttributes() throws Exception {
        String v= "[" +
            "{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"userName\"}," +
            "{\"SERVER_VALUE\":\"confirmCode\",\"CLIENT_VALUE\":\"confirmCode\"}," +
            "{\"SERVER_VALUE\":\"mail\",\"CLIENT_VALUE\":\"mail\"}" +
            "]";
        return new JSONArray(v);
    }

    public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess, String statusMessage){
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null);
        // The request must carry VERIFY_AUTH as JSON object text; AUTH_RULE inside it names the
        // provider and becomes null when absent.
        JSONObject data    = new JSONObject(request.getParameter("VERIFY_AUTH"));
        String providerName = data.optString("AUTH_RULE",null);
        JSONObject activity = new JSONObject();
        JSONObject modeDetails = ADSTwoFactorHandler.getModeIdMap().get(ADSTwoFactorHandler.getTwoFactorAuthModeID(providerName));
        // A mode found in the map gives its localized display name; otherwise the backup code
        // provider gets the backup verification code label and any other provider is shown by its
        // raw name, e.g. an unmapped "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR" yields the
        // localized backup code text.
        activity.put("TARGET", modeDetails == null ? ("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equals(providerName) ? rb.getString("ads.admin.logon_settings.tfa.backup_verification_code") : providerName) : rb.getString(modeDetails.getString("MODE_DISPLAY_NAME")));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TFA);
        // A successful attempt is logged as LOGIN and a failed one as LOGON_FAILURE, both under
        // the TFA category.
        activity.put("ACTIVITY_TYPE_ID", isSuccess ? HDTAuditHandler.LOGIN : HDTAuditHandler.LOGON_FAILURE);
        activity.put("TECHNICIAN_NAME", loginName);
        activity.put("CLIENT_IP", request.getRemoteHost());
        activity.put("STATUS", statusMessage);
        HDTAuditHandler.updateHDDAudit(activity , false);
    }

    public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails){
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null);
        // AUDIT_NAME selects the switch case; a name matching no case writes no audit entry.
        String operation = auditDetails.getString("AUDIT_NAME");
        JSONObject activity = new JSONObject();
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TFA);
        switch (operation){
            case "DeleteEnrolledUsers" : {
                // Only a STATUS equal to the success key, ignoring case, is audited; a failed
                // delete leaves no trace here.
                if (auditDetails.getString("STATUS").equalsIgnoreCase("ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully")) {
                    JSONArray userIds = JSONUtil.parseToJSONArray(auditDetails.optString("DELETE_USER_IDS", null));
                    activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                    activity.put("TARGET", rb.getString("ads.admin.logon_settings.tfa_settings.tfa_enrolled_users"));
                    activity.put("STATUS", rb.getString(auditDetails.getString("STATUS")));
                    // Writes one entry per deleted user id, reusing the same activity object and
                    // overwriting ACTIVITY_OBJECT each time, so ids [5, 7] produce two entries
                    // that differ only in the user name.
                    for (Integer i=0; i<userIds.length(); i++) {
                        Object userId = userIds.get(i);
                        String userName = null;
                        try{
                            // Looks up the user's FIRST_NAME in AAAUSER; when no row matches,
                            // userName stays null, and org.json's put with a null value removes
                            // ACTIVITY_OBJECT instead of keeping the previous user's name.
                            DataObject dataObject = CommonUtil.getPersistenceLite().get("AAAUSER",new Criteria(Column.getColumn("AAAUSER", "USER_ID"), userId, QueryConstants.EQUAL, false));
                            if(!dataObject.isEmpty()){
                                Row row = dataObject.getFirstRow("AAAUSER");
                                userName =(String) row.get("FIRST_NAME");
                            }
                        }
                        catch (DataAccessException ex) {
                            // A lookup failure is rethrown unchecked, which ends the loop; entries
                            // already written for earlier ids remain.
                            throw new RuntimeException(ex);
                        }
                        activity.put("ACTIVITY_OBJECT", userName);
                        HDTAuditHandler.updateHDDAudit(activity , false);
                    }
                }
                break;
            }
            case "SaveTwoFactorConfig" : {
                // Unlike the delete case, this check matches the saved-settings key anywhere
                // inside STATUS.
                if (auditDetails.getString("STATUS").contains("ads.admin.logon_settings.tfa_settings.settings_saved")) {
                    // The two authenticator apps and backup codes map IS_ENABLED straight to
                    // ENABLE or DISABLE without consulting the earlier configuration.
                    if(auditDetails.getString("MODE_NAME").equalsIgnoreCase("TFA_MS_AUTHENTICATOR") || auditDetails.getString("MODE_NAME").equalsIgnoreCase("TFA_GOOGLE_AUTHENTICATOR") || auditDetails.getString("MODE_NAME").equalsIgnoreCase("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR")) {
                        activity.put("ACTIVITY_TYPE_ID", auditDetails.optBoolean("IS_ENABLED") ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
                    }
                    else if(auditDetails.optBoolean("IS_ENABLED")) {
                        // The audit runs after the save, so the mode's state before it, kept in
                        // PRE_UPDATE_TFA_AUTH_CONFIG, decides between EDITED and ENABLE; an enabled
                        // save of a mode with no entry there leaves ACTIVITY_TYPE_ID unset.
                        JSONArray modes = new JSONObject(auditDetails.optString("PRE_UPDATE_TFA_AUTH_CONFIG", "{}")).optJSONArray("TFA_CONFIG_LIST");
                        for (int i = 0; modes != null && i < modes.length(); i++) {
                            JSONObject mode = modes.getJSONObject(i);
                            if (auditDetails.getString("MODE_NAME").equalsIgnoreCase(mode.optString("MODE_NAME"))) {
                                // A mode that was enabled and is saved enabled again is EDITED;
                                // one that was disabled and is now enabled is ENABLE.
                                activity.put("ACTIVITY_TYPE_ID", mode.optBoolean("IS_ENABLED") ? HDTAuditHandler.EDITED : HDTAuditHandler.ENABLE);
                                break;
                            }
                        }
                    }
                    else {
                        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
                    }
                    JSONObject details = ADSTwoFactorHandler.getModeIdMap().get(ADSTwoFactorHandler.getTwoFactorAuthModeID(auditDetails.getString("MODE_NAME")));
                    // TARGET uses the same fallback order as the login audit: mapped display name,
                    // then the backup code label, then the raw MODE_NAME.
                    activity.put("TARGET", rb.getString(details == null ? (auditDetails.getString("MODE_NAME").equals("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR") ? rb.getString("ads.admin.logon_settings.tfa.backup_verification_code") : auditDetails.getString("MODE_NAME") ) : rb.getString(details.getString("MODE_DISPLAY_NAME"))));
                    activity.put("STATUS", rb.getString("ads.admin.logon_settings.tfa_settings.settings_saved_successfully"));
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
                break;
            }
            case "EnableDisableTwoFactorConfig" : {
                // Everything except a STATUS containing the disable-failed key is logged; this
                // case reads IS_ENABLE, not IS_ENABLED, to pick ENABLE or DISABLE.
                if (!auditDetails.getString("STATUS").contains("ads.admin.logon_settings.tfa_settings.disable_failed")) {
                    activity.put("ACTIVITY_TYPE_ID", auditDetails.optBoolean("IS_ENABLE") ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
                    activity.put("TARGET", rb.getString("ads.admin.logon_settings.tfa_settings"));
                    activity.put("STATUS", rb.getString("ads.admin.logon_settings.tfa_settings.settings_saved_successfully"));
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
                break;
            }
            case "GetSelfEnrollmentConfiguration":{
                // The mere presence of RESPONSE is taken as a successful read of the
                // self-enrollment settings, logged as ACCESS.
                if (auditDetails.has("RESPONSE")) {
                    activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.ACCESS);
                    activity.put("TARGET", rb.getString("ads.login.twofactor.self_enrolment"));
                    activity.put("STATUS", rb.getString("o365.common.text.success"));
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
                break;
            }
            case "verifySelfEnrollmentSecretCode":{
                JSONObject result = auditDetails.getJSONObject("RESULT");
                // A RESULT without ERROR_MESSAGE counts as a successful enrollment.
                if(!result.has("ERROR_MESSAGE")) {
                    JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
                    String providerName = data.optString("AUTH_RULE", null);
                    // Self-enrollment providers carry a "_SELF" suffix that is removed before the
                    // mode lookup, so "X_SELF" is resolved as mode "X"; the map must hold an entry
                    // for that stripped name to get a display name.
                    providerName = providerName.replace("_SELF","");
                    activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                    activity.put("TARGET", rb.getString("ads.login.twofactor.self_enrolment"));
                    activity.put("ACTIVITY_OBJECT", rb.getString(ADSTwoFactorHandler.getModeIdMap().get(ADSTwoFactorHandler.getTwoFactorAuthModeID(providerName)).getString("MODE_DISPLAY_NAME")));
                    activity.put("STATUS", rb.getString("ads.admin.logon_settings.tfa_settings.settings_saved_successfully"));
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
                break;
            }
            case "VerifySelfEnrollmentDUOAuth":{
                JSONObject result = auditDetails.getJSONObject("RESULT");
                // Same success test as the secret-code case, but the enrolled object is always the
                // Duo authenticator label.
                if(!result.has("ERROR_MESSAGE")) {
                    activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                    activity.put("TARGET", rb.getString("ads.login.twofactor.self_enrolment"));
                    activity.put("ACTIVITY_OBJECT", rb.getString("ads.admin.logon_settings.tfa.duo_authenticator"));
                    activity.put("STATUS", rb.getString("ads.admin.logon_settings.tfa_settings.settings_saved_successfully"));
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
                break;
            }
            case "DeleteUserTrustedBrowser":{
                JSONObject result = auditDetails.getJSONObject("RESULT");
                // Success here is signalled by an sSTATUS key in RESULT; without it nothing is
                // logged.
                if(result.has("sSTATUS")) {
                    activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                    activity.put("TARGET", rb.getString("ads.login.twofactor.trusted_browsers"));
                    activity.put("STATUS", rb.getString("ads.admin.logon_settings.tfa_settings.settings_saved_successfully"));
                    HDTAuditHandler.updateHDDAudit(activity, false);
                }
                break;
            }
            case "GetBackupVerificationCode":
            case "ExportBackupVerificationCode":
            case "EmailBackupVerificationCode":
            case "PrintBackupVerificationCode":{
                // One case serves four operations: Get maps to ACCESS, Email to SEND_MAIL, and
                // Export and Print both to EXPORT; none of them checks a status, so each call is
                // logged as a success.
                activity.put("ACTIVITY_TYPE_ID", operation.equalsIgnoreCase("GetBackupVerificationCode") ? HDTAuditHandler.ACCESS : operation.equalsIgnoreCase("EmailBackupVerificationCode") ? HDTAuditHandler.SEND_MAIL : HDTAuditHandler.EXPORT);
                activity.put("TARGET", rb.getString("ads.login.twofactor.backup_verification_codes"));
                activity.put("STATUS", rb.getString("o365.common.text.success"));
                HDTAuditHandler.updateHDDAudit(activity, false);
                break;
            }
            case "GenerateBackupVerificationCode":{
                // Code generation is logged as GENERATE with a success status unconditionally.
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.GENERATE);
                activity.put("TARGET", rb.getString("ads.login.twofactor.backup_verification_codes"));
                activity.put("STATUS", rb.getString("o365.common.text.success"));
                HDTAuditHandler.updateHDDAudit(activity, false);
                break;
            }
            case "SaveTwoFactorAdvancedConfig":{
                // The advanced settings cover trusted browsers: IS_ENABLE picks ENABLE or DISABLE,
                // and TRUST_DAYS, when given, becomes the activity object as passed.
                activity.put("ACTIVITY_TYPE_ID", auditDetails.optBoolean("IS_ENABLE") ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
                activity.put("TARGET", rb.getString("ads.login.twofactor.trusted_browsers"));
                if(auditDetails.has("TRUST_DAYS"))
                    activity.put("ACTIVITY_OBJECT", auditDetails.get("TRUST_DAYS"));
                activity.put("STATUS", rb.getString("ads.admin.logon_settings.tfa_settings.settings_saved_successfully"));
                HDTAuditHandler.updateHDDAudit(activity, false);
                break;
            }
        }
    }
}
