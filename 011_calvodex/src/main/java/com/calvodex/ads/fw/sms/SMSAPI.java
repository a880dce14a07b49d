/*
 * Handles three servlet actions for SMS provider settings: reading the stored settings with
 * custom-provider passwords removed, saving posted settings, and sending a test SMS with posted
 * settings. Saving and testing prepare the posted SMS_SETTINGS JSON the same way. Passwords in
 * ACCESS_PARAM are decrypted with StrUtil, ACCESS_PARAM is stored as text, and the provider id and
 * a new SMS_ACCOUNT block are added before SMSHandler gets the object. Each action writes its own
 * response and returns null. Each records an audit entry through SMSHandler.updateAuditDetails.
 * The class keeps no state beyond its lazily created single instance.
 */
package com.calvodex.ads.fw.sms;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SMSAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Declared volatile so the double-checked locking in getInstance never lets another thread see
     * a reference to a partly constructed instance.
     */
    private static volatile SMSAPI instance = null;

    /**
     * Checks without the lock first so later calls stay cheap. It checks again inside the lock so
     * two racing first calls still create only one instance.
     */
    public static SMSAPI getInstance() {
        if (instance == null) {
            synchronized (SMSAPI.class) {
                if (instance == null) {
                    instance = new SMSAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Method to get SMS Provider Settings
     *
     * @param request
     * @param response
     * @return String
     */
    public String getSMSSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

        I18N.getInstance().getBundle(request);
        JSONObject smsSettings = new JSONObject();
        try {
            smsSettings = SMSHandler.getSMSSettings();

            // When the stored settings have no API_SETTINGS, the settings are still returned as
            // stored, but no audit entry is written.
            JSONObject apiSettings = smsSettings.optJSONObject("API_SETTINGS");

            if (apiSettings != null) {
                String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
                // For the Custom provider, ACCESS_PARAM is kept as JSON text. It is parsed here,
                // defaulting to "{}" when absent, stripped of both password fields, and serialised
                // back, so the response and audit never carry those passwords.
                if (selectedProvider.equalsIgnoreCase("Custom")) {
                    JSONObject params = new JSONObject(apiSettings.optString("ACCESS_PARAM", new JSONObject().toString()));
                    SMSHandler.removeCustomSMSParameterField(params);
                    if (params.has("CUSTOM_SMPP_PASSWORD")) {
                        params.remove("CUSTOM_SMPP_PASSWORD");
                    }
                    if (params.has("CUSTOM_MAIL_PASSWORD")) {
                        params.remove("CUSTOM_MAIL_PASSWORD");
                    }
                    apiSettings.put("ACCESS_PARAM", params.toString());
                }
                smsSettings.put("API_SETTINGS", apiSettings);
            }

            // The response is written before the audit call. A failure while auditing is caught
            // below and only logged, and the client has already received the settings.
            CommonUtil.setResponseJSON(response, smsSettings.toString());
            if (apiSettings != null) {
                JSONObject auditDetails = new JSONObject();
                auditDetails.put("AUDIT_NAME", "GetSMSSettings");
                auditDetails.put("RESPONSE", apiSettings);
                SMSHandler.updateAuditDetails(request, auditDetails);
            }

        } catch (Exception e) {
            // A failure is only logged at INFO level. The method returns null, and no error status
            // is written.
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Method to set SMS Provider Settings
     *
     * @param request
     * @param response
     * @return String
     */
    public String setSMSSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();
        JSONObject auditStatus = new JSONObject();
        try {
            // SMS_SETTINGS must be JSON text holding an API_SETTINGS object. If it is missing or
            // malformed, parsing throws, and the catch below reports the failed status.
            JSONObject smsSettings = new JSONObject(request.getParameter("SMS_SETTINGS"));
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            String providerName = smsSettings.optString("SELECTED_PROVIDER", null);
            Long providerId = SMSHandler.getProviderId(providerName);
            // Two input forms are accepted. In the first, ACCESS_PARAM is a JSON object whose
            // custom passwords arrive encrypted and are decrypted here. In the second,
            // ACCESS_PARAM_STRING already holds the text and is moved under ACCESS_PARAM. Either
            // way ACCESS_PARAM ends up as a string.
            if (apiSettings.has("ACCESS_PARAM")) {
                JSONObject accessparamObj = apiSettings.getJSONObject("ACCESS_PARAM");

                if (accessparamObj.has("CUSTOM_SMPP_PASSWORD") ) {
                    accessparamObj.put("CUSTOM_SMPP_PASSWORD", StrUtil.decryptString(accessparamObj.optString("CUSTOM_SMPP_PASSWORD", null)));
                }
                if (accessparamObj.has("CUSTOM_MAIL_PASSWORD")) {
                    accessparamObj.put("CUSTOM_MAIL_PASSWORD", StrUtil.decryptString(accessparamObj.optString("CUSTOM_MAIL_PASSWORD", null)));
                }

                apiSettings.put("ACCESS_PARAM", accessparamObj.toString());
            } else {
                apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM_STRING").toString());
                apiSettings.remove("ACCESS_PARAM_STRING");
            }


            // The resolved provider id is written into API_SETTINGS, the new SMS_ACCOUNT and the
            // top-level settings, so every part that SMSHandler receives names the same provider.
            apiSettings.put("PROVIDER_ID", providerId);
            JSONObject smsAccount = new JSONObject();
            smsAccount.put("PROVIDER_ID", providerId);
            smsAccount.put("IS_SELECTED", Boolean.TRUE);
            // The sent counter starts at the string "0" for the account being selected.
            smsAccount.put("NO_OF_SMS_SENT", "0");
            smsSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("API_SETTINGS", apiSettings);
            smsSettings.put("SMS_ACCOUNT", smsAccount);
            SMSHandler.setSMSSettings(smsSettings);
            // Status values are message keys, not text. The client gets sSTATUS on success and
            // eSTATUS on failure.
            status.put("sSTATUS", "ads.admin.server_settings.sms_settings.success");
            auditStatus.put("sSTATUS", "ads.admin.server_settings.sms_settings.success");
        } catch (Exception e) {
            // The client gets only the failure key. The audit status also records the exception
            // message.
            status.put("eSTATUS", "ads.admin.server_settings.sms_settings.failed");
            auditStatus.put("eSTATUS", "ads.admin.server_settings.sms_settings.failed");
            auditStatus.put("ERROR_MESSAGE", e.getMessage());
            logger.log(Level.INFO, "", e);
        }
        // The response and audit run after the try block, so they run on both success and failure.
        CommonUtil.setResponseText(response, status.toString());
        JSONObject auditDetails = new JSONObject();
        auditDetails.put("AUDIT_NAME", "SetSMSSettings");
        auditDetails.put("STATUS", auditStatus);
        SMSHandler.updateAuditDetails(request, auditDetails);
        return null;
    }

    /**
     * Method to send test SMS
     *
     * @param request
     * @param response
     * @return String
     */
    public String sendTestSMS(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();
        JSONObject auditStatus = new JSONObject();
        try {

            // This builds the same structure as setSMSSettings, but it is only passed to
            // SMSHandler.sendTestSMS and is not saved.
            JSONObject smsSettings = new JSONObject(request.getParameter("SMS_SETTINGS"));
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            String providerName = smsSettings.optString("SELECTED_PROVIDER", null);
            Long providerId = SMSHandler.getProviderId(providerName);
            if (apiSettings.has("ACCESS_PARAM")) {
                JSONObject accessparamObj = apiSettings.getJSONObject("ACCESS_PARAM");
                if (accessparamObj.has("CUSTOM_SMPP_PASSWORD") ) {
                    accessparamObj.put("CUSTOM_SMPP_PASSWORD", StrUtil.decryptString(accessparamObj.optString("CUSTOM_SMPP_PASSWORD", null)));
                }
                if (accessparamObj.has("CUSTOM_MAIL_PASSWORD")) {
                    accessparamObj.put("CUSTOM_MAIL_PASSWORD", StrUtil.decryptString(accessparamObj.optString("CUSTOM_MAIL_PASSWORD", null)));
                }
                apiSettings.put("ACCESS_PARAM", accessparamObj.toString());
            } else {
                apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM_STRING").toString());
                apiSettings.remove("ACCESS_PARAM_STRING");
            }
            apiSettings.put("PROVIDER_ID", providerId);
            JSONObject smsAccount = new JSONObject();
            smsAccount.put("PROVIDER_ID", providerId);
            smsAccount.put("IS_SELECTED", Boolean.TRUE);
            smsAccount.put("NO_OF_SMS_SENT", "0");
            smsSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("API_SETTINGS", apiSettings);
            smsSettings.put("SMS_ACCOUNT", smsAccount);

            String testMobileNumber = request.getParameter("TEST_MOBILE_NO");
            // The test message text arrives encrypted and is decrypted before sending. The mobile
            // number is used as given.
            String testMessage = StrUtil.decryptString(request.getParameter("TEST_SMS_CONTENT"));
            String statusMessage = SMSHandler.sendTestSMS(testMobileNumber, testMessage, smsSettings);
            // The handler's result picks one of three outcomes. The success key maps to the tested
            // status. Any other non-empty result goes to the client as eSTATUS, and the audit gets
            // the generic failure key plus that message. A null or empty result gives the generic
            // failure key on both.
            if ("ads.common.text.smssent".equals(statusMessage)) {
                status.put("sSTATUS", "ads.admin.server_settings.sms_settings.tested");
                auditStatus.put("sSTATUS", "ads.admin.server_settings.sms_settings.tested");
            } else if (statusMessage != null && !statusMessage.isEmpty()) {
                status.put("eSTATUS", statusMessage);
                auditStatus.put("STATUS_MESSAGE", statusMessage);
                auditStatus.put("eSTATUS", "ads.admin.server_settings.sms_settings.test_sms_failed");
            } else {
                status.put("eSTATUS", "ads.admin.server_settings.sms_settings.test_sms_failed");
                auditStatus.put("eSTATUS", "ads.admin.server_settings.sms_settings.test_sms_failed");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            String responseMessage = e.getMessage();
            // The client sees the exception message when it is non-empty, and otherwise a generic
            // key. The audit always gets the generic key plus the raw message.
            if (responseMessage != null && !responseMessage.isEmpty()) {
                status.put("eSTATUS", responseMessage);
            } else {
                status.put("eSTATUS", "ads.admin.server_settings.sms_settings.exception_test_sms");
            }
            auditStatus.put("eSTATUS", "ads.admin.server_settings.sms_settings.exception_test_sms");
            auditStatus.put("ERROR_MESSAGE", e.getMessage());
        }
        CommonUtil.setResponseText(response, status.toString());
        JSONObject auditDetails = new JSONObject();
        auditDetails.put("AUDIT_NAME", "SendTestSMS");
        auditDetails.put("STATUS", auditStatus);
        SMSHandler.updateAuditDetails(request, auditDetails);
        return null;
    }
}
