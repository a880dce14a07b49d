package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's part of two-factor authentication (TFA_AUTHENTICATOR_IMPL implementation): it
 * audits verifications and configuration changes, and gives the macros and user name formats a
 * mode (Duo, RSA, RADIUS, custom TOTP) may build its user name from.
 */
public interface ADSTwoFactorInterface {

    /**
     * Records one verification attempt for the given mode, with its outcome and status message.
     */
    void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess,
            String statusMessage);

    /**
     * Records a configuration change, whose changed values all travel in auditDetails.
     */
    void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails);

    JSONArray getMacroAttributes() throws Exception;

    /**
     * The options depend on modeName, since each mode builds its user name its own way.
     */
    JSONArray getUserNameOptions(String modeName) throws Exception;
}
