/*
 * Raises a critical notification when the application is not installed as a service, and installs
 * it on request. isNotificationAvailable stores the notification in a shared static object, which
 * getNotification returns while it is enabled. notificationAction passes its parameters to the
 * service installer and reports the outcome as an i18n key.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.util.WrapperUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNotifier implements NotificationInterface, NotificationConstants {
    private static final String SERVICE_INSTALLATION = "0";
    private static final String SERVICE_CREDENTIAL_ID = "SERVICE_CREDENTIAL_ID";

    private static String notificationName = "SERVICE_NOTIFIER";
    private static JSONObject notification = new JSONObject();
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        JSONObject obj = new JSONObject();

        if(!WrapperUtil.isInstalledAsService()){
            obj.put("ICON", Icon.CRITICAL);
            // Stores i18n keys rather than resolved text, leaving translation to whatever renders
            // the notification.
            obj.put("MESSAGE", "ads.notification_center.service_installation");
            obj.put("ACTION_TEXT", "ads.notification_center.install");
            obj.put("ACTION", "ServiceInstallation");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(SERVICE_INSTALLATION));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);

            notification.put(SERVICE_INSTALLATION, obj);
            return true;
        }
        // Returns false without touching the stored entry; nothing in this class removes an entry
        // once it is stored.
        return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // No entry exists when isNotificationAvailable has never stored one, since the map starts
        // empty.
        JSONObject entry = notification.optJSONObject(SERVICE_INSTALLATION);
        if(entry != null && entry.optBoolean("IS_ENABLED")){
            arr.put(entry);
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Storing notifications from outside is not supported here; callers get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // The result key differs by outcome, sSTATUS on success and eSTATUS on failure, and each
        // holds an i18n key.
        if(WrapperUtil.installServiceWithCredentials(params)){
            return new JSONObject().put("sSTATUS","ads.notification_center.service_intallation_success");
        }
        return new JSONObject().put("eSTATUS","ads.notification_center.service_installation.failure");
    }

    public String getNotificationName() {
        return notificationName;
    }
}
