/*
 * Static entry points for password policy work. Each method asks ObjectFactory for the
 * implementation registered under "PPE_IMPL_CLASS", casts it to PasswordPolicyAdapter, passes its
 * arguments through unchanged and returns the adapter's result. No state is kept, so the lookup
 * runs again on every call. Any exception, including a failed lookup or a failed cast, is logged
 * at SEVERE and replaced by a fallback value rather than thrown, so callers must check for those
 * fallbacks.
 */
package com.calvodex.ads.fw.common.passwordpolicy;

import com.calvodex.ads.fw.common.adapter.PasswordPolicyAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordPolicyHandler {
    private static final Logger LOGGER = Logger.getLogger(PasswordPolicyHandler.class.getName());

    /**
     * Returns null when the lookup or the generation throws, so a null result may mean the call
     * failed.
     */
    public static String generateRandomPassword(Long policyId, String displayName) {
        try {
            PasswordPolicyAdapter passwordPolicyAdapter = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
            return passwordPolicyAdapter.generateRandomPassword(policyId, displayName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating random password: PasswordPolicyHandler : ", e);
            return null;
        }
    }

    /**
     * Works like the two-argument form but also hands pwdPolicyProps to the adapter; any exception
     * likewise yields null.
     */
    public static String generateRandomPassword(Long policyId, String displayNameValue, JSONObject pwdPolicyProps) {
        try {
            PasswordPolicyAdapter passwordPolicyAdapter = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
            return passwordPolicyAdapter.generateRandomPassword(policyId, displayNameValue,pwdPolicyProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating random password: PasswordPolicyHandler : ", e);
            return null;
        }
    }

    public static JSONArray getPasswordPolicyTemplateList() {
        try {
            PasswordPolicyAdapter passwordPolicyAdapter = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
            return passwordPolicyAdapter.getPasswordPolicyTemplateList();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching password policy template list: PasswordPolicyHandler : ", e);
            // On failure an empty array lets callers iterate without a null check, but it looks
            // the same as an adapter that has no templates.
            return new JSONArray();
        }
    }
    public static boolean satisfiesPasswordPolicy(Long policyId, String newPassword, String displayName) {
        try {
            PasswordPolicyAdapter passwordPolicyAdapter = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
            return passwordPolicyAdapter.satisfiesPasswordPolicy(policyId,newPassword,displayName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating password policy: PasswordPolicyHandler : ", e);
            // A failure reports false, so the password counts as not meeting the policy whenever
            // the adapter cannot be reached or throws.
            return false;
        }
    }

    public static long getDefaultPolicyId() {
        try {
            PasswordPolicyAdapter passwordPolicyAdapter = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
            return passwordPolicyAdapter.getDefaultPolicyId();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching default policy id: PasswordPolicyHandler : ", e);
            // -1 marks failure; check for it before using the result as a policy id.
            return -1;
        }
    }
}
