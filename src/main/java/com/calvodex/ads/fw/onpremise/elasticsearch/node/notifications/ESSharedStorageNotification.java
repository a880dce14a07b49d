/*
 * Keeps a single in-memory warning that the shared repository location cannot be written to, and
 * mails about it once per outage. checkSharedLocationAccess probes the path through
 * checkSharedLocation. On failure it stores a critical, non-dismissable notification and mails
 * once if mail is configured; on success it removes the notification. The notifiedByMail flag is
 * shared across calls, so repeated failed checks send a single mail until a successful check or
 * removeNotification clears it. isNotificationAvailable and getNotification read the stored entry.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESSharedStorageNotification {

    /**
     * The key "0" holds the only entry, so each setNotification replaces the previous warning.
     */
    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger("ESLogger");
    private static String sharedStorageNotificationName = "NODE_SHARED_STORAGE_NOTIFIER";
    /**
     * True once a mail has been sent; reset by removeNotification and by a successful access
     * check, so the next failure mails again.
     */
    private static AtomicBoolean notifiedByMail = new AtomicBoolean(false);

    /**
     * userId is not used; a missing entry makes getJSONObject throw, which is caught and reported
     * as false.
     */
    public static Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isenabled = false;
        try {
            isenabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.fine("Notification not available for SharedLocation.");
        }
        return isenabled;
    }

    /**
     * Throws when no entry is stored. The message is returned as the stored key, without lookup in
     * the fetched bundle.
     */
    public static JSONArray getNotification(Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        JSONObject notificationObj = notification.getJSONObject("0");
        arr.put(notificationObj);
        // The entry built by setNodeStorageNotification is not dismissable, so it survives reads
        // and stays until removeNotification.
        if (notificationObj.getBoolean("IS_DISMISSABLE")) {
            notification.remove("0");
        }
        return arr;
    }

    public static Boolean setNotification(JSONObject obj) throws Exception {
        notification.put("0", obj);
        return true;
    }

    /**
     * Always returns true, and also resets the mail flag so a later failure mails again.
     */
    public static Boolean removeNotification() {
        try {
            notification.remove("0");
            notifiedByMail.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * flag starts true, so the method returns true even when setNotification throws.
     */
    public static boolean setNodeStorageNotification() {
        JSONObject obj = new JSONObject();
        boolean flag = true;
        StringBuffer content = new StringBuffer();
        // The message is a resource key rather than display text.
        content.append("ads.notification_center.shared_location_not_accessible");
        try {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.troubleshoot");
            obj.put("ACTION", "redirectToSharedLocHelpDoc");
            obj.put("NOTIFICATION_NAME", sharedStorageNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
            obj.put("IS_ENABLED", true);
            // Because the entry is not dismissable, every poll keeps showing it while the location
            // stays unreachable.
            obj.put("IS_DISMISSABLE", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            flag = setNotification(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public JSONObject notificationAction(JSONObject obj) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A null or empty path returns false without changing the notification or the mail flag.
     */
    public static boolean checkSharedLocationAccess(String sharedLocation) {
        if (sharedLocation != null && !sharedLocation.equalsIgnoreCase("")) {
            boolean response = checkSharedLocation(sharedLocation);
            if (response) {
                removeNotification();
                notifiedByMail.set(false);
            } else {
                logger.severe("Shared location not accessible");
                setNodeStorageNotification();
                try {
                    // sendMailNotification checks the flag again, so this guard only avoids the
                    // call; a failure in isMailConfigured is logged and still returns false.
                    if (MailHandler.isMailConfigured() && !notifiedByMail.get()) {
                        sendMailNotification(sharedLocation);
                    }
                } catch (Exception ex) {
                    logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + ex.getMessage());
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A path starting with two backslashes has each double backslash replaced by a backslash plus
     * the platform separator. On Windows this leaves "\\host\share" unchanged; on Unix it becomes
     * "\/host\share".
     */
    public static boolean checkSharedLocation(String sharedRepoPath) {
        if (sharedRepoPath.startsWith("\\\\")) {
            sharedRepoPath = sharedRepoPath.replace("\\\\", "\\" + File.separator);
        }
        boolean result = false;
        try {
            // Probe write access by creating and removing a test folder
            File testFolder = new File(sharedRepoPath + File.separator + "test");
            // Success means the test folder was created here; missing parents are not created,
            // and a pre-existing "test" folder must first be removable.
            result = testFolder.mkdir() || (testFolder.isDirectory() && testFolder.delete() && testFolder.mkdir());
            // The test folder is removed again so probing leaves nothing behind; the delete result
            // does not affect the outcome.
            testFolder.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The subject and body come from the default bundle, with the body built as part one plus the
     * path plus part two. The flag is set only after sendMail returns, so a send that throws is
     * retried on the next failed check.
     */
    private static void sendMailNotification(String sharedLocation) {
        try {
            if (notifiedByMail.get()) {
                logger.info("Already notified by mail for Unaccessible shared location");
            } else {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject mailprops = new JSONObject();
                mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT"));
                mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1") + sharedLocation + (rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2")));
                MailAction.sendMail(mailprops);
                notifiedByMail.set(true);
            }
        } catch (JSONException e) {
            logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + e.getMessage());
        } catch (Exception ex) {
            logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + ex.getMessage());

        }
    }
}
