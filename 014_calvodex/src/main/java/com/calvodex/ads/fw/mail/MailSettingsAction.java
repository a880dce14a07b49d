/*
 * Struts dispatch action behind the mail settings page; each handler writes its JSON reply
 * directly to the response. Reads strip the stored password before it is sent to the client.
 * Saving and test sending both build settings from request parameters through parseRequest, which
 * can fill in the stored password. Saving persists the settings through MailHandler and then runs
 * the database synchronizer, while test sending hands the parsed server properties to
 * MailAction.sendMail. Successes are reported under "sSTATUS" and failures under "eSTATUS".
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * MailSettingsAction class handles the mail settings requests: reading and saving the settings and sending a test mail.
 */
public class MailSettingsAction extends DispatchAction {

    /**
     * The settings are wrapped under MAIL_SETTINGS; returning a null forward tells Struts the
     * written JSON is the whole response.
     */
    public ActionForward getMailSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject mailSettings = new JSONObject();
        try {
            mailSettings.put("MAIL_SETTINGS", getSettings());
            response.getWriter().write(mailSettings.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PASSWORD is removed so it never reaches the client, which is why a later save without a
     * password relies on parseRequest to reuse the stored one.
     */
    public static JSONObject getSettings() {
        JSONObject settings = MailHandler.getMailSettings();
        settings.remove("PASSWORD");
        return settings;
    }

    /**
     * This sends with the server settings submitted in the request, not the stored ones, so
     * settings can be tried before they are saved.
     */
    public ActionForward sendTestMail(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject mailSettings = new JSONObject();

        JSONObject serverProps = parseRequest(request);

        JSONObject mailStatus = new JSONObject();
        try {
            mailSettings.put("TO_ADDRESSES", request.getParameter("ADMIN_MAIL_ID"));
            // A missing IS_TEST_MAIL counts as a test mail; any value other than "true"
            // (case-insensitive) selects the regular subject.
            boolean isTestMail = (request.getParameter("IS_TEST_MAIL") == null || "true".equalsIgnoreCase(request.getParameter("IS_TEST_MAIL")));
            mailSettings.put("SUBJECT", isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_subject") : rb.getString("ads.admin.server_settings.mail_settings.subject"));
            // HTML format defaults to on when the parameter is missing.
            boolean enableHTMLFormat = request.getParameter("ENABLE_HTML_FORMAT") != null ? "true".equalsIgnoreCase(request.getParameter("ENABLE_HTML_FORMAT")) : true;
            String message;
            // Four texts are possible; for example, with IS_TEST_MAIL missing and
            // ENABLE_HTML_FORMAT set to "false", the plain-text test message is used.
            message = enableHTMLFormat ? (isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_message") : rb.getString("ads.admin.server_settings.mail_settings.message")) : (isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_message.plain_text") : rb.getString("ads.admin.server_settings.mail_settings.message.plain_text"));
            mailSettings.put("MESSAGE", message);
            MailAction.sendMail(mailSettings, serverProps);
            mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.sent_success"));

        } catch (Exception e) {
            mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + e.getMessage());
            e.printStackTrace();
        }
        response.getWriter().write(mailStatus.toString());
        return mapping.findForward(null);

    }

    public ActionForward saveMailSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject mailStatus = new JSONObject();
        JSONObject mailSetting = parseRequest(request);
        try {
            // The synchronizer runs only after a successful save, and its failure is still
            // reported as eSTATUS even though the settings are already stored.
            MailHandler.setMailSettings(mailSetting);
            mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.success"));
            DBSynchronizer synchronizer = new DBSynchronizer();
            synchronizer.synchronize(true);
        } catch (Exception e) {
            mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.fail") + e.getMessage());
            e.printStackTrace();
        }
        response.getWriter().write(mailStatus.toString());
        return mapping.findForward(null);
    }

    /**
     * org.json drops a key whose value is put as null, so any missing parameter becomes an absent
     * key, and setMailSettings then leaves that column unchanged.
     */
    public static JSONObject parseRequest(HttpServletRequest request) {
        JSONObject mailSetting = new JSONObject();
        try {
            String serverName = request.getParameter("SERVER_NAME");
            mailSetting.put("SERVER_NAME", serverName);
            mailSetting.put("PORT", request.getParameter("PORT"));
            JSONObject currentMailSettings = MailHandler.getMailSettings();
            String userName = request.getParameter("USER_NAME");
            String password = request.getParameter("PASSWORD");
            // Keep the stored password when none is sent for the same user on the same server
            if (password == null && userName != null && serverName != null
                    && serverName.equalsIgnoreCase(currentMailSettings.optString("SERVER_NAME", null))
                    && userName.equals(currentMailSettings.optString("USER_NAME", null))) {
                // The server name is compared ignoring case and the user name exactly. If no
                // password is stored, getString throws, and the catch below returns only the
                // server name and port.
                password = currentMailSettings.getString("PASSWORD");
            }
            mailSetting.put("USER_NAME", userName);
            mailSetting.put("PASSWORD", password);
            mailSetting.put("CONNECTION_SECURITY_ID", request.getParameter("CONNECTION_SECURITY_ID"));

            // CONNECTION_SECURITY is added only when it is sent, while CONNECTION_SECURITY_ID
            // above is always put and is dropped when null.
            if (request.getParameter("CONNECTION_SECURITY") != null) {
                mailSetting.put("CONNECTION_SECURITY", request.getParameter("CONNECTION_SECURITY"));
            }
            mailSetting.put("FROM_MAIL_ID", request.getParameter("FROM_MAIL_ID"));
            mailSetting.put("ADMIN_MAIL_ID", request.getParameter("ADMIN_MAIL_ID"));
            mailSetting.put("ENABLE_HTML_FORMAT", request.getParameter("ENABLE_HTML_FORMAT"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mailSetting;
    }
}
