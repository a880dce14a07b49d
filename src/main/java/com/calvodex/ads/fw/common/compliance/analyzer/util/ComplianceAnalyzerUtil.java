/*
 * Builds the status lookup objects that compliance results use to map an outcome to a status code
 * and a resource key, and checks whether a user may use the compliance analyzer. Both status
 * builders fill a JSONObject the caller passes in, changing it in place. The authorization check
 * returns nothing and signals refusal only by throwing.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceAnalyzerUtil {

    /**
     * Fills status with the result templates keyed SUCCESS, FAILED and UNABLE_VERIFY, each holding
     * a status code and a resource key for its text, as the per-object result pages use them.
     */
    public static void initializeResultStatus(JSONObject status) throws JSONException {
        status.put("SUCCESS", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText()).put("VALUE", "ads.statuscode.displaytext.settings.enabled"));
        status.put("FAILED", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText()).put("VALUE", "ads.statuscode.displaytext.settings.disabled"));
        status.put("UNABLE_VERIFY", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()).put("VALUE", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()));
    }

    /**
     * Keys success and failure by generic resource names and then adds an INFO entry. For rule
     * "R", when the bundle has "R.success_status", the VALUEs become "R.success_status" and
     * "R.failure_status". Only the success key is probed; the failure key is used without checking
     * the bundle. Any exception is printed and swallowed, so status may be left partly filled.
     */
    public static void addStatus(String ruleName, JSONObject status) throws JSONException {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle();

            // No rule-specific status text in the bundle: use the generic enabled/disabled keys
            if (rb.getString(ruleName + ".success_status").equals(ruleName + ".success_status")) {
                status.put("ads.common.status.success", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText()).put("VALUE", "ads.statuscode.displaytext.settings.enabled"));
                status.put("ads.common.status.failure", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText()).put("VALUE", "ads.statuscode.displaytext.settings.disabled"));
            } else {
                status.put("ads.common.status.success", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText()).put("VALUE", ruleName + ".success_status"));
                status.put("ads.common.status.failure", new JSONObject().put("STATUS", ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText()).put("VALUE", ruleName + ".failure_status"));
            }
            status.put("INFO", new JSONObject().put("STATUS", "INFO").put("VALUE", "ads.statuscode.displaytext.settings.info"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Passes only for an admin user while security posture is not restricted; a non-admin user or
     * a restricted posture throws status code 7426.
     */
    public static void isUserAuthorized(Long userId) throws Exception {
        if (!(UserHandler.isAdmin(userId) && !ComplianceHandler.isSecurityPostureRestricted())) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

    }
}
