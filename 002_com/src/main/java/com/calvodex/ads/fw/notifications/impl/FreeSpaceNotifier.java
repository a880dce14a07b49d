/*
 * Raises disk-space notices: one asking for a threshold when none is stored as a product
 * parameter, and one warning when free space on the server directory's drive falls below that
 * threshold. isNotificationAvailable picks which notice applies and stores it in the static
 * notifications object under id "0" or "1". getNotification returns only enabled entries.
 * notificationAction reruns the same calculation on demand and returns a localized status.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileSystemUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product Diskspace Notifier
 */
public class FreeSpaceNotifier implements NotificationInterface, NotificationConstants {

    private final static String NOT_CONFIGURED = "0";
    private final static String LOW_SPACE_ALERT = "1";
    /**
     * Shared by all instances; keys are notification ids as strings, values are notice objects,
     * empty until a check fills them.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static String notificationName = "FREE_SPACE_NOTIFIER";

    /**
     * Each new instance resets both entries to empty objects, hiding any earlier notice until the
     * next check.
     */
    public FreeSpaceNotifier() {
        try {
            /*
             * Keeps the Disk space Notifications in the notification
             * structure
             **/
            notifications.put(NOT_CONFIGURED, new JSONObject());
            notifications.put(LOW_SPACE_ALERT, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: FreeSpaceNotifier " + e.getMessage());
        }
    }

    /**
     * Here the actual checks are made and enables the required notification.
     * 
     * @param userId
     * @return
     * @throws Exception
     */
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            if (getTreshold() == null) {
                obj.put("ICON", Icon.WARNING);
                obj.put("MESSAGE", "ads.notification_center.disk_space_configure");
                obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
                obj.put("ACTION", "configureDiskSpaceAlert");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                obj.put("IS_ENABLED", true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            } else {
                // Turns off an earlier configure notice in place; relies on the constructor having
                // stored an entry under this key.
                notifications.getJSONObject(NOT_CONFIGURED).put("IS_ENABLED", false);
                // A positive value is the shortfall in megabytes. If calculateLowDiskSpace returns
                // null, unboxing it throws, the catch below logs it and the result stays false.
                if (calculateLowDiskSpace() > 0) {
                    obj.put("ICON", Icon.CRITICAL);
                    obj.put("MESSAGE", "ads.notification_center.disk_cleanup_manual_message");
                    obj.put("ACTION_TEXT", "ads.notification_center.recalculate");
                    obj.put("ACTION", "recalculateDiskSpace");
                    obj.put("NOTIFICATION_NAME", notificationName);
                    obj.put("NOTIFICATION_ID", Integer.parseInt(LOW_SPACE_ALERT));
                    obj.put("IS_ENABLED", true);
                    isNotificationAvailable = true;
                    notifications.put(LOW_SPACE_ALERT, obj);
                } else {
                    notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED", false);
                }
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
            // Empty or disabled entries give false from optBoolean and are skipped.
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    /**
     * Stores the given notification under its notification id.
     * 
     * @param obj
     * @return
     * @throws Exception
     */
    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Replaces the whole entry for that id, so a copy with IS_ENABLED false hides the notice
        // until a later check re-enables it.
        notifications.put(obj.getString("NOTIFICATION_ID"), obj);
        return true;
    }

    /**
     * This method does the recalculation of diskspace and provides the
     * recalculated status
     * 
     * @param params
     * @return sSTATUS on success, eSTATUS when still low
     * @throws Exception
     */
    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject status = new JSONObject();
        try {
            Long lowSpace = calculateLowDiskSpace();
            if (lowSpace > 0) {
                // The shortfall follows the localized text, e.g. 200 yields the message then "200
                // MB".
                status.put("eSTATUS", rb.getString("ads.notification_center.disk_space_low_status") + lowSpace.toString() + " MB");
            } else {
                status.put("sSTATUS", rb.getString("ads.notification_center.disk_space_above_treshold"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Static methods for supporting common operation
     */
    public static void updateDiskSpaceConfiguration(Long treshold) {
        // Read back by getTreshold as megabytes, since calculateLowDiskSpace compares it with free
        // kilobytes divided by 1024.
        CommonUtil.setProductParamValue(Long.toString(CommonUtil.getProductId()), "DISK_SPACE_THRESHOLD_VALUE", treshold.toString());
    }

    public static Long calculateLowDiskSpace() {
        try {
            Long treshold = getTreshold();
            Long belowTresholdinKb = getFreeDiskSpace();
            // Division binds first and drops the remainder: threshold 500 with 307200 KB free
            // gives 500 - 300 = 200, an alert; 614400 KB free gives -100, none.
            return treshold - belowTresholdinKb / 1024;
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        // Reached when reading fails, including when no threshold is stored, since subtracting
        // from a null Long throws.
        return null;
    }

    /**
     * @return long
     * @throws Exception
     */
    public static Long getTreshold() throws Exception {
        String tresholdValue = CommonUtil.getProductParamValue("DISK_SPACE_THRESHOLD_VALUE");
        if (tresholdValue == null) {
            return null;
        }
        return Long.parseLong(tresholdValue);
    }

    /**
     * @return free space in KB on the drive of the server directory
     * @throws IOException
     */
    public static Long getFreeDiskSpace() throws IOException {
        // Measures the drive holding the path in the server.dir system property, in kilobytes.
        return FileSystemUtils.freeSpaceKb(System.getProperty("server.dir"));
    }
}
