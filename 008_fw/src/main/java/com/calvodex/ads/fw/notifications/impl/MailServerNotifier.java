/*
 * Builds a dismissable warning when mail delivery is not usable. It either asks to configure a
 * mail server when none is configured, or reports that mail delivery has failed. The result is
 * kept in a static map shared by all instances, under the single key "0". getNotification returns
 * only the enabled entries of that map, and setNotification stores an object under its
 * NOTIFICATION_ID.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailServerNotifier implements NotificationInterface, NotificationConstants {

    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "MAIL_SERVER_NOTIFIER";
    /**
     * Shared by all instances; each construction resets slot "0" to an empty, disabled object.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public MailServerNotifier() {
        try {
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: MailServerNotifier "+e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        I18N.getInstance().getBundle();
        Boolean isNotificationAvailable = false;
        // The MESSAGE and ACTION_TEXT values placed below are resource keys, not translated text.
        JSONObject obj = new JSONObject();
        try {
            /* Mail server not configured case */
            if (MailHandler.isMailConfigured()==false) {
                obj.put("ICON", Icon.WARNING);
                obj.put("MESSAGE", "ads.notification_center.mail_server_configure");
                obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
                obj.put("ACTION", "configureMail");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            } /* Mail Server Delivery failed */ else if (MailHandler.hasMailDeliveryFailed()) {
                obj.put("ICON", Icon.WARNING);
                obj.put("MESSAGE", "ads.notification_center.mail_server_failed");
                obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
                obj.put("ACTION", "configureMail");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            }
        } catch (Exception e) {
            // A failure is logged and the method returns whatever the flag held, which is false
            // unless the failing step came after it was set.
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        for (Iterator it = notifications.keys(); it.hasNext();) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            // Entries without IS_ENABLED, such as the empty placeholder, are left out, so the
            // array can be empty.
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // NOTIFICATION_ID is read as a string, so an id of 0 lands in the same "0" slot used
        // above.
        notifications.put(obj.optString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return notificationName;
    }
}
