/*
 * Serves the SMS settings screen over HTTP: it returns the stored settings with custom passwords
 * removed, saves settings submitted by the client, and sends a test message using submitted
 * settings without saving them. The save and test handlers shape the submitted JSON the same way.
 * They run any custom SMPP or mail password inside ACCESS_PARAM through StrUtil.decryptString,
 * turn ACCESS_PARAM into a string, and attach the provider id looked up from SELECTED_PROVIDER.
 * They also add an SMS_ACCOUNT entry marked selected with a sent count of "0". Each handler writes
 * its JSON into the response itself and returns null.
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

    /**
     * Shared by all three handlers; every caught exception is logged here at INFO with an empty
     * message.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    private SMSAPI() {

    }

    //Singleton Pattern
    private static volatile SMSAPI instance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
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

    public String getSMSSettings(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        I18N.getInstance().getBundle(request);
        JSONObject smsSettings = new JSONObject();
        try {
            // If this lookup or any later step throws, the exception is only logged and nothing is
            // written to the response.
            smsSettings = SMSHandler.getSMSSettings();
            JSONObject apiSettings = smsSettings.optJSONObject("API_SETTINGS");
            if(apiSettings!=null){
                String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
                // Only the Custom provider (case-insensitive) has its ACCESS_PARAM parsed as JSON
                // text and stripped; other providers' parameters go out as stored.
                if(selectedProvider.equalsIgnoreCase("Custom")){
                    // Passwords are not sent back to the client
                    JSONObject params = new JSONObject(apiSettings.getString("ACCESS_PARAM"));
                    if(params.has("CUSTOM_SMPP_PASSWORD")){
                        params.remove("CUSTOM_SMPP_PASSWORD");
                    }
                    if(params.has("CUSTOM_MAIL_PASSWORD")){
                        params.remove("CUSTOM_MAIL_PASSWORD");
                    }
                    // Written back as a string, so ACCESS_PARAM keeps the JSON-text form it was
                    // read in.
                    apiSettings.put("ACCESS_PARAM", params.toString());
                }
                smsSettings.put("API_SETTINGS", apiSettings);
            }
            CommonUtil.setResponseText(response, smsSettings.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    public String setSMSSettings(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();
        try {
            // A missing or malformed SMS_SETTINGS parameter throws here, which produces the failed
            // eSTATUS below.
            JSONObject smsSettings = new JSONObject(request.getParameter("SMS_SETTINGS"));
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            String providerName = smsSettings.getString("SELECTED_PROVIDER");
            Long providerId = SMSHandler.getProviderId(providerName);
            // ACCESS_PARAM may arrive as a nested object or as something else such as a string;
            // either way it leaves this branch as a string. For example,
            // {"CUSTOM_SMPP_PASSWORD":"p"} becomes the text of that object, with "p" replaced by
            // the decryptString result.
            if (apiSettings.get("ACCESS_PARAM") instanceof JSONObject) {
                JSONObject accessparamObj = apiSettings.getJSONObject("ACCESS_PARAM");
                if (accessparamObj.has("CUSTOM_SMPP_PASSWORD")) {
                    accessparamObj.put("CUSTOM_SMPP_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_SMPP_PASSWORD")));
                }
                if (accessparamObj.has("CUSTOM_MAIL_PASSWORD")) {
                    accessparamObj.put("CUSTOM_MAIL_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_MAIL_PASSWORD")));
                }
                apiSettings.put("ACCESS_PARAM", accessparamObj.toString());
            } else {
                apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM").toString());
            }
            apiSettings.put("PROVIDER_ID", providerId);

            // The account is always marked selected, and its count is the string "0" rather than a
            // number.
            JSONObject smsAccount = new JSONObject();
            smsAccount.put("PROVIDER_ID", providerId);
            smsAccount.put("IS_SELECTED", Boolean.TRUE);
            smsAccount.put("NO_OF_SMS_SENT", "0");
            smsSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("API_SETTINGS", apiSettings);
            smsSettings.put("SMS_ACCOUNT", smsAccount);
            SMSHandler.setSMSSettings(smsSettings);
            // The client sees an i18n message key, and success or failure is told by which key is
            // present: sSTATUS or eSTATUS.
            status.put("sSTATUS", "ads.admin.server_settings.sms_settings.success");
        } catch (Exception e) {
            status.put("eSTATUS", "ads.admin.server_settings.sms_settings.failed");
            logger.log(Level.INFO, "", e);
        }
        // Runs on both the success and the failure path, so the client always receives a status
        // object.
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }

    public String sendTestSMS(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();
        try {
            JSONObject smsSettings = new JSONObject(request.getParameter("SMS_SETTINGS"));
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            String providerName = smsSettings.getString("SELECTED_PROVIDER");
            Long providerId = SMSHandler.getProviderId(providerName);
           // Same preparation as setSMSSettings, but the result is only passed to the sender and
           // is not stored.
           if (apiSettings.get("ACCESS_PARAM") instanceof JSONObject) {
                JSONObject accessparamObj = apiSettings.getJSONObject("ACCESS_PARAM");
                if (accessparamObj.has("CUSTOM_SMPP_PASSWORD")) {
                    accessparamObj.put("CUSTOM_SMPP_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_SMPP_PASSWORD")));
                }
                if (accessparamObj.has("CUSTOM_MAIL_PASSWORD")) {
                    accessparamObj.put("CUSTOM_MAIL_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_MAIL_PASSWORD")));
                }
                apiSettings.put("ACCESS_PARAM", accessparamObj.toString());
            } else {
                apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM").toString());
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
            String testMessage = request.getParameter("TEST_SMS_CONTENT");
            
            String statusMessage = SMSHandler.sendTestSMS(testMobileNumber, testMessage, smsSettings);
            // The handler's sent key is mapped to the tested key. Any other non-empty message is
            // forwarded as the error, and null or empty falls back to the generic failure key.
            if (("ads.common.text.smssent".equals(statusMessage))) {
                status.put("sSTATUS", "ads.admin.server_settings.sms_settings.tested");
            } else if (statusMessage != null && !statusMessage.isEmpty()) {
                status.put("eSTATUS", statusMessage);
            } else {
                status.put("eSTATUS", "ads.admin.server_settings.sms_settings.test_sms_failed");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            // The exception's own message is sent to the client when present. Otherwise a fixed
            // key is used, so eSTATUS is never empty.
            String responseMessage = e.getMessage();
            if (responseMessage != null && !responseMessage.isEmpty()) {
                status.put("eSTATUS", responseMessage);
            } else {
                status.put("eSTATUS", "ads.admin.server_settings.sms_settings.exception_test_sms");
            }
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
}
