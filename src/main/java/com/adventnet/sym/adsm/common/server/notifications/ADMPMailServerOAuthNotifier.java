/*
 * Checks per user whether the alert was dismissed, then reads the mail settings and, on a matching
 * server without modern settings, builds an entry and stores it in a static map. getNotification
 * returns every stored entry whose ENABLE_STATUS is true, ignoring userId, so all users and
 * instances see the same list. Creating an instance resets slot "0" to an empty object, which
 * hides the alert until the next successful check. setNotification adds or replaces entries under
 * the string form of their id.
 */
package com.adventnet.sym.adsm.common.server.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alerts users whose SMTP server is Office 365 or Gmail but has no modern (OAuth) mail setting. It
 * shares the single "0" slot pattern of the other notifiers.
 */
public class ADMPMailServerOAuthNotifier implements NotificationInterface, NotificationConstants {

    /**
     * Keyed by the string form of NOTIFICATION_ID, and static, so writes from any instance are
     * visible to all.
     */
    private static JSONObject notifications = new JSONObject();
    private static final String NOT_CONFIGURED = "0";
    private static String notificationName="MAIL_SERVER_OAUTH_NOTIFIER";
    
    private static Logger logger = Logger.getLogger("ADSLogger");

    public ADMPMailServerOAuthNotifier() {
        try {
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: ADMPMailServerNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        // Fetched outside the try, so a failure to get the bundle propagates to the caller instead
        // of being logged.
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        Boolean isNotificationAvailable = false;
        try {

            JSONObject obj = new JSONObject();
            // A dismissed notification skips the mail settings lookup entirely and returns false.
            if (!ADMPNotificationUtil.isNotificationDismissed(getNotificationName(), userId)) {
                JSONObject mailSettings = MailHandler.getMailSettings();
                // A missing SERVER_NAME becomes "" so the equality checks below cannot hit null.
                String mailServerName = mailSettings.has("SERVER_NAME") ? (String) mailSettings.get("SERVER_NAME") : "";
                // Notify users whose O365 or Gmail server has no OAuth configured
                if (!mailServerName.equals("") && (mailServerName.equalsIgnoreCase("smtp.office365.com") || mailServerName.equalsIgnoreCase("smtp.gmail.com")) && !MailHandler.isModernMailSettingConfigured()) {
                    // The host comparison ignores case, so "SMTP.GMAIL.COM" matches, but a value
                    // with a trailing space does not.
                    obj.put(NOTIFICATION_ICON, Icon.CRITICAL);
                    obj.put(NOTIFICATION_MESSAGE, rb.getString("admp.admin.gen_settgs.server.text.configure_mail_server_oauth_alert_title"));
                    obj.put(NOTIFICATION_ACTION_TEXT, rb.getString("ads.notification_center.configure_now"));
                    obj.put(NOTIFICATION_ACTION, "configureMail");
                    obj.put(NOTIFICATION_NAME, notificationName);
                    // Stored as integer 0; setNotification keys by optString, which gives "0", so
                    // an entry passed back with this id replaces this slot.
                    obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_CONFIGURED));
                    obj.put(ENABLE_STATUS, true);
                    obj.put(NOTIFICATION_IS_DISMISSABLE, true);
                    isNotificationAvailable = true;
                    // The slot is only ever overwritten with a live entry. Once the condition
                    // stops holding, the last stored entry stays until an instance is created
                    // again.
                    notifications.put(NOT_CONFIGURED, obj);
                }
            }

        } catch (Exception e) {
            // Errors from the dismissal check or the mail settings are logged at INFO level and
            // leave the result false.
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;

    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // Walks every key, so entries added through setNotification under other ids are returned
        // alongside slot "0".
        for (Iterator it = notifications.keys(); it.hasNext();) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            if(obj.optBoolean(ENABLE_STATUS)) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // An entry with the same id replaces the previous one; the method returns true in every
        // case.
        notifications.put(obj.optString(NOTIFICATION_ID), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Used as the key for the per-user dismissal lookup and as the NOTIFICATION_NAME value in the
     * entry.
     */
    public String getNotificationName() {
        return notificationName;
    }

}
