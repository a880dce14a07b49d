/*
 * Supplies the notification center with a disk-storage alert, held as a single entry under key "0"
 * of a static JSON object. When no entry is stored, isNotificationAvailable asks ESHealthCheckTask
 * for the disk status. If that status is "High", it asks the task to set the storage notification
 * and reports the alert as available. getNotification translates the stored message key for the
 * user's locale and removes the entry, so each alert is shown once. notificationAction is not
 * supported.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESHealthCheckTask;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeStorageNotification implements NotificationInterface, NotificationConstants {

    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger("ESLogger");
    private static NodeStorageNotification instance = null;

    public static NodeStorageNotification getInstance() {
        if (instance == null) {
            instance = new NodeStorageNotification();
        }
        return instance;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isEnabled = false;
        try {
            // Only a missing entry leads to the disk check; a stored entry with IS_ENABLED false
            // returns false directly.
            isEnabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.fine("Notification not available for storage.Checking again");
            // The comparison is case-sensitive and is called on the returned status, so only an
            // exact "High" enables the alert.
            if (ESHealthCheckTask.diskStatus(false).equals("High")) {
                ESHealthCheckTask.setNodeStorageNotification();
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        JSONObject notificationObj = notification.getJSONObject("0");
        // The message field holds a resource key and is overwritten with its text in the user's
        // locale.
        notificationObj.put("MESSAGE", rb.getString(notificationObj.getString("MESSAGE")));
        arr.put(notificationObj);
        // Removing the entry after one read makes the next availability check query the disk
        // status again.
        notification.remove("0");
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        notification.put("0", obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject param) throws Exception {
        // Every call throws, so callers must not route actions to this notification.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
