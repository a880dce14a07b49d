/*
 * Supplies the notification center with a node-down alert, kept as a single entry under key "0" of
 * a static JSON object shared by all instances. When no entry is stored, isNotificationAvailable
 * refreshes node details through ESHandler and asks ESClusterUtil for the inactive node count. If
 * that count is above zero, it passes the result to ESHealthCheckTask.setESNotification and
 * reports the alert as available. getNotification translates the stored message key into the
 * user's locale and removes the entry, so each alert is delivered once. getInstance creates the
 * shared instance on first use.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESHealthCheckTask;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeDownNotification implements NotificationConstants, NotificationInterface {

    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ESLogger");
    private static NodeDownNotification instance = null;

    public static NodeDownNotification getInstance() {
        if (instance == null) {
            instance = new NodeDownNotification();
        }
        return instance;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isEnabled = false;
        try {
            // Only a missing entry triggers the re-check; a stored entry with IS_ENABLED false
            // returns false without querying the cluster.
            isEnabled = notifications.getJSONObject("0").getBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.fine("Notification not available. Checking again");
            ESHandler.getAllNodeDetails();

            JSONObject inactiveNodes = ESClusterUtil.inactiveNodesCount(false);
            try {
                // The inactive count is read from MESSAGE; a missing or non-numeric value throws
                // and yields false. For example, a count of 2 sets the notification and returns
                // true.
                if (inactiveNodes.getInt("MESSAGE") > 0) {
                    ESHealthCheckTask.setESNotification(inactiveNodes);
                    // true is returned once setESNotification completes, without re-reading the
                    // stored entry.
                    isEnabled = true;
                    logger.fine("Notification available For ESStarter Down");
                }
            } catch (Exception ex) {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        JSONObject notificationObj = notifications.getJSONObject("0");
        // The stored key is replaced by its translated text inside the same object that is then
        // returned.
        notificationObj.put("MESSAGE", rb.getString(notificationObj.getString("MESSAGE")));
        arr.put(notificationObj);
        // The entry is always dropped after one read, so the next availability check queries the
        // cluster again.
        notifications.remove("0");
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        try {
            notifications.put("0", obj);
            return true;
        } catch (JSONException ex) {
            // A JSONException from put is logged and turned into false rather than thrown.
            logger.info("Error while - setNotification at " + NodeDownNotification.class.getName());
            return false;
        }
    }

    @Override
    public JSONObject notificationAction(JSONObject param) throws Exception {
        // No action is performed; callers always receive null.
        return null;
    }

}
