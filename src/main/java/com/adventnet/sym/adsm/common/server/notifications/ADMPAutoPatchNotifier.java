/*
 * Shows one dismissable notice saying that a patch has been applied to the running build.
 * isNotificationAvailable first checks whether this user dismissed the notice and then looks for a
 * successful audit row for the current build. If both checks pass, it builds the notice JSON and
 * stores it under key "0" in a static map shared by every instance. getNotification returns each
 * map entry whose enable flag is set. The constructor resets key "0" to an empty object, and
 * getNotification skips that empty object, so creating an instance clears any notice stored
 * earlier.
 */
package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPAutoPatchNotifier implements NotificationInterface, NotificationConstants {

    /**
     * Keys are notification id strings and values are the notice objects; because the map is
     * static, every instance reads and writes the same entries.
     */
    private static JSONObject notifications = new JSONObject();
    /**
     * Serves as both the map key and, parsed at the id line below, the numeric id 0 of the only
     * notice this class builds.
     */
    private static final String NOT_CONFIGURED = "0";
    private static String notificationName="AUTO_PATCH_NOTIFIER";
    
    private static Logger logger = Logger.getLogger("ADSLogger");

    public ADMPAutoPatchNotifier() {
        try {
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: ADMPAutoPatchNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        Boolean isNotificationAvailable = false;
        try {

            JSONObject obj = new JSONObject();
            // The && short-circuits, so the audit table is not queried for users who already
            // dismissed the notice; when either check fails, the map is left as it was.
            if(!ADMPNotificationUtil.isNotificationDismissed(getNotificationName(), userId) && isPatchApplied()) {
                obj.put(NOTIFICATION_ICON, Icon.NORMAL);
                obj.put(NOTIFICATION_MESSAGE, rb.getString("admp.admin.autopatch.history.applied_successfully"));
                obj.put(NOTIFICATION_ACTION_TEXT, rb.getString("admp.workflow.workflow_result.text.view_details"));
                obj.put(NOTIFICATION_ACTION, "redirectToSecurityHardening");
                obj.put(NOTIFICATION_NAME, notificationName);
                // "0" parses to 0, and optString turns 0 back into "0", so passing this object to
                // setNotification overwrites the same map entry.
                obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_CONFIGURED));
                obj.put(ENABLE_STATUS, true);
                obj.put(NOTIFICATION_IS_DISMISSABLE, true);
                isNotificationAvailable = true;

                notifications.put(NOT_CONFIGURED, obj);
            }

        } catch (Exception e) {
            // Any failure while building the notice is logged and the method reports false.
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;

    }
    
    /**
     * Returns true only if ADSPUMAudit holds at least one row with STATUS true and BUILD_NO equal
     * to the current build number, so a patch recorded against another build does not count; any
     * exception is printed and gives false.
     */
    public static Boolean isPatchApplied() {
    	try {
    		String buildNumber = CommonUtil.getBuildNumber();
    		Criteria criteria = new Criteria(Column.getColumn("ADSPUMAudit", "STATUS"), true, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("ADSPUMAudit", "BUILD_NO"), buildNumber, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSPUMAudit", criteria);
    		if(!dataObject.isEmpty()) {
    			return true;
    		}
    	}catch (Exception ex) {
    		ex.printStackTrace();
		}
    	return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        for (Iterator it = notifications.keys(); it.hasNext();) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            // optBoolean defaults to false, so the empty placeholder set by the constructor, which
            // has no ENABLE_STATUS, is left out of the result.
            if(obj.optBoolean(ENABLE_STATUS)) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // An object whose id matches an existing key replaces that entry; the method returns true
        // in every case.
        notifications.put(obj.optString(NOTIFICATION_ID), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * The auto-patch name used to look up this user's dismissal record; getAllNotifications also
     * matches this name for super admins.
     */
    public String getNotificationName() {
        return notificationName;
    }

}
