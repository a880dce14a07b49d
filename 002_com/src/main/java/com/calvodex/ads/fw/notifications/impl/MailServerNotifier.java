/*
 * Shows a dismissable warning asking for a mail server while MailHandler reports none configured.
 * isNotificationAvailable stores the notice in the static notifications object under id "0".
 * getNotification returns it only while IS_ENABLED is true. setNotification lets a dismissed copy
 * overwrite it.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mail Server Notifier
 */
public class MailServerNotifier implements NotificationInterface, NotificationConstants {

    private final static String NOT_CONFIGURED = "0";
    private static String notificationName = "MAIL_SERVER_NOTIFIER";
    /**
     * Static, so all instances share it; the constructor resets the single entry to an empty
     * object, which getNotification skips.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public MailServerNotifier() {
        try {
            /*
             * Keeps the MailServer Notifications in the notification
             * structure
             **/
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: MailServerNotifier " + e.getMessage());
        }
    }

    /**
     * Here the actual check is made for mail configuration
     * 
     * @param userId
     * @return
     * @throws Exception
     */
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        I18N.getInstance().getBundle();
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            // When mail is configured nothing is written, so an entry enabled by an earlier check
            // stays until setNotification or a new instance replaces it.
            if (MailHandler.isMailConfigured() != true) {
                obj.put("ICON", Icon.WARNING);
                obj.put("MESSAGE", "ads.notification_center.mail_server_configure");
                obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
                obj.put("ACTION", "configureMail");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                obj.put("IS_ENABLED", true);
                // Marks the notice as one the user can dismiss; the dismissed state comes back
                // through setNotification.
                obj.put("IS_DISMISSABLE", true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        String nId;
        Iterator it = notifications.keys();
        JSONObject obj;
        while (it.hasNext()) {
            nId = ((String) it.next());
            obj = notifications.getJSONObject(nId);
            // Empty or disabled entries give false from optBoolean and are left out.
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    /**
     * This method is to support dismissable notification.
     * 
     * @param obj
     * @return
     * @throws Exception
     */
    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Keyed by notification id, so the dismissed copy replaces the enabled notice.
        notifications.put(obj.getString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Throws UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return MailServerNotifier.notificationName;
    }
}
