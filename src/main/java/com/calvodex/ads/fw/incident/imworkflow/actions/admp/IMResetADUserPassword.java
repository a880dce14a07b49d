/*
 * Resets an Active Directory user's password either to a supplied value or to one generated by the
 * RESET_PASSWORD request of IMADMPUtil. execute reads the passwordType input as JSON and resolves
 * the account and domain with IMADMPUtil.getUserDomainNames. In the custom mode it decrypts the
 * supplied text through IMUtil.imWFInterface and checks it against PASSWORD_VALIDATE before any
 * request is sent. Messages returned by IMADMPUtil.execute are written to the execution audit.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * This is used to reset the password of the user.
 *
 */
public class IMResetADUserPassword extends IMBlockAction {
    /**
     * Requires at least one lowercase letter, one uppercase letter, one digit and one of the
     * listed special characters. Only letters, digits and the specials in the bracketed set are
     * allowed, and the {0,} quantifier adds no length limit beyond the four characters the
     * lookaheads force. For example Abc1@ matches, while abc1@ fails for lack of an uppercase
     * letter.
     */
    private static final Pattern PASSWORD_VALIDATE = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@.#$!%*?&^])[A-Za-z\\d@.#$!%*?&]{0,}$");

    @Override
    public JSONObject checkPrerequisites(JSONObject blockJson) {
        return IMADMPUtil.checkPrerequisites();
    }

    @Override
    protected void execute(HashMap inputs, Properties status) {
        String domainName = StrUtil.encodeURIComponent((String) inputs.get("domainName"));
        String userName = StrUtil.encodeURIComponent((String) inputs.get("userName"));
        String destinationDevice = StrUtil.encodeURIComponent((String) inputs.get("destinationDevice"));
        // The passwordType input is JSON: RADIO picks the mode, and customText holds the encrypted
        // password used only in the custom mode.
        JSONObject passwordTypeJson = new JSONObject((String) inputs.get("passwordType"));
        // Stays null when a custom password is rejected, which the null check before the audit
        // loop relies on.
        List<HashMap<String, Object>> auditMessages = null;
        String passwordType = null;
        if (passwordTypeJson != null) {
            passwordType = (String) passwordTypeJson.get("RADIO");
        }
        String[] userDomainNames = IMADMPUtil.getUserDomainNames(userName, domainName, destinationDevice);
        Properties params = new Properties();
        if (userDomainNames[0] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_username_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[1] == null) {
            addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_domain_provided"));
            status.put("status", "false");
        }
        if (userDomainNames[0] != null && userDomainNames[1] != null) {
            params.put("inputFormat", "[{'sAMAccountName':'" + userDomainNames[0] + "'}]");
            params.put("domainName", userDomainNames[1]);
            // Any other RADIO value, or none at all, falls through to the generate mode below.
            if (passwordType != null && passwordType.equalsIgnoreCase("custom")) {
                params.put("passwordType", "password");

                // Decryption happens before validation so the pattern sees the plain text. The
                // value is stored under pwd and read back from params for the check.
                params.put("pwd", IMUtil.imWFInterface.decryptRequestString(passwordTypeJson.get("customText").toString()));

                if (validatePassword((String) params.get("pwd"))) {
                    auditMessages = IMADMPUtil.execute("RESET_PASSWORD", params, status);
                } else {
                    addExecutionAudit(Integer.valueOf(3),
                            rb.getString("ads.common.text.invalid_password")
                                    .concat(rb.getString("ads.common.text.valid_password_combination")));
                }

            } else {
                params.put("passwordType", "generate");
                auditMessages = IMADMPUtil.execute("RESET_PASSWORD", params, status);
            }
            // No reset is run when the custom password fails validation
            if (auditMessages != null) {
                for (HashMap<String, Object> auditMessage : auditMessages) {
                    addExecutionAudit((Integer) auditMessage.get("execution_status"), (String) auditMessage.get("message"));
                }
            }
        }
    }

    /**
     * Whole-string match, so one disallowed character anywhere fails an otherwise valid password;
     * Abc1@ x fails because of the space.
     */
    boolean validatePassword(String password) {
        return PASSWORD_VALIDATE.matcher(password).matches();
    }
}
