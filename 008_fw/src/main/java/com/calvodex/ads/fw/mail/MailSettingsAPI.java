/*
 * Servlet-facing handlers for the mail settings page. Each handler reads its input from the
 * request and delegates parsing, testing, saving or status lookup to MailHandler, OAuthSettingAPI
 * or the cache. It writes the result straight into the response and, except for the cache step,
 * records an audit entry. Test and save results carry a success key sSTATUS or an error key
 * eSTATUS. Audit entries store resource keys plus the raw error message. The shared instance holds
 * no state of its own.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.oauth.OAuthSettingAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MailSettingsAPI {

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * volatile lets a thread that reads the field on the unlocked first check see the instance
     * fully constructed.
     */
    private static volatile MailSettingsAPI instance = null;

    public static MailSettingsAPI getInstance() {

        // Double-checked: the second test inside the lock stops two threads that both saw null
        // from each creating an instance.
        if (instance == null) {
            synchronized (MailSettingsAPI.class) {
                if (instance == null) {
                    instance = new MailSettingsAPI();
                }
            }
        }
        return instance;
    }

    public String getMailSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject mailSettings = new JSONObject();
        try {
            mailSettings.put("MAIL_SETTINGS", MailHandler.getSettings());
            // The response is written before the audit, so a failing audit is only printed and the
            // client still gets the settings.
            CommonUtil.setResponseJSON(response, mailSettings.toString());

            JSONObject auditDetails = new JSONObject();
            auditDetails.put("AUDIT_NAME", "GetMailSettings");
            auditDetails.put("RESPONSE", mailSettings);
            MailHandler.updateAuditDetails(request, auditDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null because the body is already written; MailSettingsAction passes this value
        // to findForward.
        return null;
    }

    public String sendTestMail(HttpServletRequest request, HttpServletResponse response) {

        JSONObject status;
        JSONObject auditStatus = new JSONObject();
        ADSResourceBundle rb;
        try {
            rb = I18N.getInstance().getBundle(request);

            // MAIL_PROPERTIES must hold a JSON string. A missing or malformed value throws here,
            // and the catch returns the exception message as eSTATUS.
            JSONObject queryParams = new JSONObject(request.getParameter("MAIL_PROPERTIES"));
            JSONObject serverProps = MailHandler.parseRequest(queryParams, request);
            status = MailHandler.sendTestMail(serverProps, queryParams, rb);
            // Success is judged only by the presence of sSTATUS. Otherwise the handler's eSTATUS
            // text is copied into the audit as ERROR_MESSAGE.
            if (status.has("sSTATUS")) {
                auditStatus.put("sSTATUS", "ads.admin.server_settings.mail_settings.sent_success");
            } else {
                auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.send_fail");
                auditStatus.put("ERROR_MESSAGE", status.optString("eSTATUS"));
            }

        } catch (Exception ex) {
            status = new JSONObject().put("eSTATUS", ex.getMessage());
            auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.send_fail");
            auditStatus.put("ERROR_MESSAGE", ex.getMessage());
        }
        // Sent as text, unlike getMailSettings, which sends JSON. The audit is written after the
        // response whether the test succeeded or failed.
        CommonUtil.setResponseText(response, status.toString());

        JSONObject auditDetails = new JSONObject();
        auditDetails.put("AUDIT_NAME", "SendTestMail");
        auditDetails.put("STATUS", auditStatus);
        MailHandler.updateAuditDetails(request, auditDetails);

        return null;
    }

    public String saveMailSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject status;
        JSONObject auditStatus = new JSONObject();
        ADSResourceBundle rb;
        try {
            rb = I18N.getInstance().getBundle(request);

            JSONObject queryParams = new JSONObject(request.getParameter("MAIL_PROPERTIES"));
            JSONObject mailSetting = MailHandler.parseRequest(queryParams, request);
            // Same flow as sendTestMail, but calls the MailHandler method that tests and saves,
            // and audits with the save keys.
            status = MailHandler.sendTestMailAndSaveSettings(mailSetting, queryParams, rb);
            if (status.has("sSTATUS")) {
                auditStatus.put("sSTATUS", "ads.admin.server_settings.mail_settings.success");
            } else {
                auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.fail");
                auditStatus.put("ERROR_MESSAGE", status.optString("eSTATUS"));
            }
        } catch (Exception ex) {
            status = new JSONObject().put("eSTATUS", ex.getMessage());
            auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.fail");
            auditStatus.put("ERROR_MESSAGE", ex.getMessage());
        }
        CommonUtil.setResponseText(response, status.toString());

        JSONObject auditDetails = new JSONObject();
        auditDetails.put("AUDIT_NAME", "SaveMailSettings");
        auditDetails.put("STATUS", auditStatus);
        MailHandler.updateAuditDetails(request, auditDetails);

        return null;
    }


    public String getMailSettingsStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reads UUID from the converted request parameters; without it the response carries the
        // required-parameters error key.
        JSONObject queryParams = JSONUtil.convertRequestToJSON(request);
        JSONObject responseObj = new JSONObject();
        JSONObject auditStatus = new JSONObject();

        if (queryParams.has("UUID")) {
            String uuid = queryParams.getString("UUID");
            try {
                // A lookup exception becomes STATUS false with its message, so the client still
                // gets an answer.
                responseObj = OAuthSettingAPI.getOAuthSettingStatus(uuid);
            } catch (Exception ex) {
                responseObj.put("STATUS", false);
                responseObj.put("MESSAGE", ex.getMessage());
            }
        } else {
            responseObj.put("STATUS", false);
            responseObj.put("MESSAGE", "ads.oauth.error.required_parameters_missing");
        }

        // A missing STATUS counts as failure, because optBoolean defaults to false.
        if (responseObj.optBoolean("STATUS")) {
            auditStatus.put("sSTATUS", "ads.admin.server_settings.mail_settings.success");
        } else {
            auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.fail");
            auditStatus.put("ERROR_MESSAGE", responseObj.optString("MESSAGE"));
        }

        CommonUtil.setResponseJSON(response, responseObj);

        JSONObject auditDetails = new JSONObject();
        // Audited under the same name as saveMailSettings.
        auditDetails.put("AUDIT_NAME", "SaveMailSettings");
        auditDetails.put("STATUS", auditStatus);
        MailHandler.updateAuditDetails(request, auditDetails);

        return null;
    }

    public String storeAppDetailsInCache(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        // Parsed outside the try, so a missing or malformed MAIL_PROPERTIES propagates to the
        // caller instead of producing an eSTATUS reply.
        JSONObject queryParams = new JSONObject(request.getParameter("MAIL_PROPERTIES"));
        JSONObject mailStatus = new JSONObject();

        try {
            JSONObject serverProps = MailHandler.parseRequest(queryParams, request);

            // Requires CREDENTIAL.CREDENTIAL_JSON in the parsed settings; getJSONObject and
            // getString throw on a missing key, which lands in the catch.
            JSONObject credjson = serverProps.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON");

            if (credjson.getString("CLIENT_KEY") != null && credjson.getString("SECRET_KEY") != null) {
                // A random UUID keys the pending settings in the cache. The original query
                // parameters are stored alongside as QUERY_PARAMS, and the UUID string is returned
                // to the client.
                UUID uuid = UUID.randomUUID();

                serverProps.put("QUERY_PARAMS", queryParams);
                CacheHandler.put(MailSettingConstants.MAIL_SETTING_CACHE_PREFIX + uuid, serverProps);

                mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.stored_temp"));
                mailStatus.put("UUID", uuid.toString());
            } else {
                mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_failed"));
            }
        } catch (Exception e) {
            // The exception message is itself looked up as a resource key and appended to the
            // translated failure text.
            mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + rb.getString(e.getMessage()));
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, mailStatus);
        return null;
    }
}
