/*
 * Implements a notifier that yields one critical, dismissable entry while the license adapter
 * reports that the user's license has expired. getNotification builds that entry from the key
 * strings and action name declared here, tagging it with this notifier's name so that an action
 * request can be routed back. setNotification and notificationAction return null.
 */
package com.calvodex.ads.fw.common.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseExpiryNotifier implements NotificationInterface, NotificationConstants {

    private static final String NOTIFIER_NAME = "LICENSE_EXPIRY_NOTIFIER";
    private static final String NOTIFIER_ACTION_NAME = "purchaseNow";
    private static final String NOTIFIER_MESSAGE_KEY = "ads.notification_center.license_expired";
    private static final String NOTIFIER_ACTION_TEXT_KEY = "ads.notification_center.purchase_now";
    
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        return ObjectFactory.getInstance().getLicenseAdapter().isLicenseExpired(userId);
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // The license check runs again here even though NotificationHandler has already asked
        // isNotificationAvailable, so each listing consults the license adapter twice.
        if (isNotificationAvailable(userId)) {
            JSONObject obj = new JSONObject();
            obj.put(NOTIFICATION_ICON, Icon.CRITICAL);
            obj.put(NOTIFICATION_MESSAGE, NOTIFIER_MESSAGE_KEY);
            obj.put(NOTIFICATION_ACTION_TEXT, NOTIFIER_ACTION_TEXT_KEY);
            obj.put(NOTIFICATION_ACTION, NOTIFIER_ACTION_NAME);
            // executeAction resolves the notifier by this name, so it must match the
            // NOTIFICATION_NAME stored in the notification-center row.
            obj.put(NOTIFICATION_NAME, NOTIFIER_NAME);
            // The ID is fixed at 0 rather than taken from the notification-center row.
            obj.put(NOTIFICATION_ID, 0);
            obj.put(ENABLE_STATUS, true);
            obj.put(NOTIFICATION_IS_DISMISSABLE, true);
            obj.put(IS_CRITICAL, true);
            arr.put(obj);
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        return null;
    }
}
