/*
 * Keeps a static cache of two notification-center entries, a cleanup task under "0" and a
 * low-space alert under "1", shared by every instance. isNotificationAvailable checks free disk
 * space and enables one entry or clears both. getNotification returns the enabled entries.
 * notificationAction handles the "calculateFreeDiskSpace" and "cleanup" actions, running
 * cleanupServerLocation and switching the IS_ENABLED flags so that the next availability check
 * picks the right entry.
 */
package com.calvodex.ads.server.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ADS specific notifications for Disk cleanup in notification center.
 */
public class DiskCleanupNotifier extends FreeSpaceNotifier implements NotificationInterface, NotificationConstants {

    /**
     * Defines notification id
     */
    private static final String CLEANUP_TASK = "0";

    /**
     * Defines notification id
     */
    private static final String LOW_SPACE_ALERT = "1";

    /**
     * Defines notification name
     */
    private static String notificationName = "DISK_CLEANUP_NOTIFIER";


    /*Maintaining a cache*/
    private static JSONObject notifications = new JSONObject();

    /**
     * Initializing logger
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    private static String fs = File.separator;
    /**
     * Stays null until cleanupServerLocation finds the patch directory, then becomes true.
     */
    private static Boolean cleanupStatus = null;
    static final String SERVER_HOME = System.getProperty("server.home");
    static final String PATCH_DIR = SERVER_HOME + fs + "patch";


    /**
     * Because the cache is static, each new instance replaces both entries with empty objects,
     * clearing earlier flags; an empty entry has no IS_ENABLED, so optBoolean reads it as false.
     */
    public DiskCleanupNotifier() {
        try {
            JSONObject cleanupObj = new JSONObject();
            JSONObject spaceAlertObj = new JSONObject();
            /*Same Single Notification to be maintained across components and different session.
             * therefore static nature to be made sure.
             */
            notifications.put(CLEANUP_TASK, cleanupObj);
            notifications.put(LOW_SPACE_ALERT, spaceAlertObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: DiskCleanupNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId)
            throws Exception {
        JSONObject obj = new JSONObject();

        Boolean isNotificationAvailable = false;
        try {
            // The code treats a positive result as low space; notificationAction shows the same
            // value in MB.
            Long lowSpace = FreeSpaceNotifier.calculateLowDiskSpace();

            // Low space with the alert not yet enabled offers the cleanup task. Low space with the
            // alert already enabled, which notificationAction sets after a cleanup that left space
            // low, disables the cleanup task and shows the manual-cleanup message. Example: after
            // a cleanup, a reading of 120 takes the second branch.
            if (!notifications.getJSONObject(LOW_SPACE_ALERT).optBoolean("IS_ENABLED") && (lowSpace > 0)){

                obj.put("ICON", Icon.CRITICAL);
                obj.put("MESSAGE", "ads.notification_center.disk_space_low_alert");
                obj.put("ACTION_TEXT", "ads.notification_center.disk_cleanup_action");
                obj.put("ACTION", "diskCleanup");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", CLEANUP_TASK);
                obj.put("IS_ENABLED", true);

                // The whole cached entry is replaced, not merged, so any fields set earlier
                // through setNotification are lost.
                notifications.put(CLEANUP_TASK, obj);
                isNotificationAvailable = true;
            } else if(lowSpace > 0){
                notifications.getJSONObject(CLEANUP_TASK).put("IS_ENABLED", false);
                /*Disk cleanup failed.*/

                obj.put("ICON", Icon.CRITICAL);
                obj.put("MESSAGE", "ads.notification_center.disk_cleanup_manual_message");
                obj.put("ACTION_TEXT", "ads.notification_center.recalculate");
                obj.put("ACTION", "recalculateDiskSpace");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", LOW_SPACE_ALERT);
                obj.put("IS_ENABLED", true);

                notifications.put(LOW_SPACE_ALERT, obj);
                isNotificationAvailable = true;
            } else {
                // Space is no longer low (zero or negative), so both entries are hidden until
                // space runs low again.
                notifications.getJSONObject(CLEANUP_TASK).put("IS_ENABLED", false);
                notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED", false);
            }
        } catch (Exception e) {
            // Errors from the space check or the cache are only logged, and false is returned.
            logger.log(Level.INFO, "Error Retrieving Free space notification."+e.getMessage());
        }

        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId)
            throws Exception {
        // Collects every cached entry whose IS_ENABLED flag is true; with nothing enabled the
        // array is empty.
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj)
            throws Exception {

        // Stores the object under its own NOTIFICATION_ID, replacing any entry with that id,
        // without checking its contents; the result is always true.
        notifications.put(obj.optString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params)
            throws Exception {
        // USER_ID is required and is read outside the try, so a missing or non-numeric value
        // throws to the caller.
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(params.getLong("USER_ID"))));
        JSONObject status = new JSONObject();
        try {
            // If ACTION_MTCALL is absent, action is null, the call below throws, the catch logs
            // it, and an empty status is returned.
            String action = params.optString("ACTION_MTCALL", null);
            /**
             * Available after alert is triggered. SHOULD follow.
             */
            if (action.equalsIgnoreCase("calculateFreeDiskSpace")) {
                Long lowSpace = calculateLowDiskSpace();
                if (lowSpace > 0) {
                    // eSTATUS carries an error message and sSTATUS a success message; the status
                    // holds only one of them.
                    status.put("eSTATUS", rb.getString("ads.notification_center.disk_space_low_status") + lowSpace.toString() + " MB");
                } else {
                    status.put("sSTATUS", rb.getString("ads.notification_center.disk_space_above_treshold"));
                    notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED", false);
                }
            }
            /**
             * Invoked from notification center as to perform patch cleanup and log cleanup.
             */
            else if (action.equalsIgnoreCase("cleanup")) {
                // Sum of what archiveLogs and cleanPatch report; any positive total counts as a
                // successful cleanup.
                Long cleanupinMb = cleanupServerLocation();
                if (cleanupinMb > 0) {
                    status.put("sSTATUS", rb.getString("ads.notification_center.disk_cleanup_success") + (cleanupinMb) + rb.getString("ads.notification_center.recovered_message"));
                    // Only a strictly negative reading clears both entries. A reading of 0 enables
                    // the alert here, but the next isNotificationAvailable call sees 0 and clears
                    // both.
                    if (FreeSpaceNotifier.calculateLowDiskSpace() < 0L) {
                        notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED", false);
                        notifications.getJSONObject(CLEANUP_TASK).put("IS_ENABLED", false);
                    } else {
                        notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED", true);
                        notifications.getJSONObject(CLEANUP_TASK).put("IS_ENABLED", false);
                    }
                } else {
                    // If nothing was recovered, the alert is enabled so the next check shows the
                    // manual-cleanup message instead of offering cleanup again.
                    status.put("eSTATUS", "ads.notification_center.disk_cleanup_manual_message");
                    notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED", true);
                    notifications.getJSONObject(CLEANUP_TASK).put("IS_ENABLED", false);
                }
            }
                    }
        catch (Exception e) {
                        logger.log(Level.INFO, " ", e);
                    }
        return status;
            }


    /**
     * The patch-directory check affects only cleanupStatus; archiveLogs and cleanPatch run whether
     * or not the directory exists.
     */
    public static Long cleanupServerLocation() {
        File patchDir = new File(PATCH_DIR);
        if(patchDir.exists()) {
            cleanupStatus = true;
        }
        return (DiskSpaceHandler.archiveLogs() + DiskSpaceHandler.cleanPatch());
    }


}
