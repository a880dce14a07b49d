/*
 * Gives the product side of the notification center: most calls pass straight to the common
 * handler of the same name, while icon lookups, the enable switch and the name lookup query
 * ADSNotificationIconInfo and ADSNotificationCenter directly. The three notification queries first
 * fetch the user's authorized notification ids and stop with an empty array when there are none.
 * Otherwise they build a Criteria that the private getNotification(Criteria, Long) hands to the
 * common handler. remoteNotification chooses between a REST call to another product and
 * executeAction here. setNotification turns a name into an id, the id into a class, and calls that
 * class through executeMethod; the class holds no state beyond a logger.
 */
package com.calvodex.ads.fw.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product-side notification helper; most methods delegate to the common NotificationHandler of the
 * same name.
 */
public class NotificationHandler implements NotificationConstants {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Unlike the other queries here, no authorized-id check is made before delegating; the user id
     * is passed on unchanged.
     */
    public static JSONArray getAllNotifications(Long userId) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.getAllNotifications(userId);
    }

    /**
     * Returns null when no icon of that type exists or the lookup fails; callers must handle null.
     */
    public static Long getNotificationIconId(String iconType) {
        String tableName = "ADSNotificationIconInfo";
        Long iconId = null;
        try {
            // Comparator 0 matches ICON_TYPE equal to iconType; if several rows match, only the
            // first one returned is used.
            Criteria c = new Criteria(Column.getColumn(tableName, "ICON_TYPE"), iconType, 0);
            Row row = DBUtil.getFirstRow(tableName, c);
            if (row != null) {
                // The cast expects ICON_ID to be a Long; any other type throws ClassCastException,
                // which the catch logs, and null is returned.
                iconId = (Long) row.get("ICON_ID");
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception in getNotificationIconId() ", e);   //No I18N
        }
        return iconId;
    }

    /**
     * Same lookup keyed by ICON_ID, so an id from getNotificationIconId can be turned into its
     * URL; null when no row matches or the query fails.
     */
    public static String getNotificationIconURL(Long iconId) {
        String tableName = "ADSNotificationIconInfo";
        String iconURL = null;
        try {
            Criteria c = new Criteria(Column.getColumn(tableName, "ICON_ID"), iconId, 0);
            Row row = DBUtil.getFirstRow(tableName, c);
            if (row != null) {
                iconURL = (String) row.get("ICON_URL");
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception in getNotificationIconUrl() ", e);   //No I18N
        }
        return iconURL;
    }

    /**
     * Keyed by ICON_TYPE instead, which saves the separate id lookup when only the URL is wanted.
     */
    public static String getNotificationIconURL(String iconType) {
        String tableName = "ADSNotificationIconInfo";
        String iconURL = null;
        try {
            Criteria c = new Criteria(Column.getColumn(tableName, "ICON_TYPE"), iconType, 0);
            Row row = DBUtil.getFirstRow(tableName, c);
            if (row != null) {
                iconURL = (String) row.get("ICON_URL");
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception in getNotificationIconUrl() ", e);   //No I18N
        }
        return iconURL;
    }

    /**
     * An empty authorized-id list returns early, which also keeps an empty IN list out of the
     * query.
     */
    public static JSONArray getCriticalNotifications(Long userId) {
        // The null check covers a null result from the common handler as well as an empty array.
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        // The authorized ids restrict the query; comparator 8 is used with the id array, while
        // single values use 0.
        Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), id, 8);
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "IS_CRITICAL"), true, 0));
        return getNotification(c, userId);
    }

    /**
     * Only enabled notifications are returned; note that getCriticalNotifications does not filter
     * on IS_ENABLED.
     */
    public static JSONArray getNotification(String notificationName, Long userId) {
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, 0);
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "IS_ENABLED"), true, 0));
        // Name, enabled flag and authorized ids are combined with AND, so a name the user is not
        // authorized for gives an empty array rather than an error.
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), id, 8));
        return getNotification(c, userId);
    }

    public static JSONArray getNotification(Long notificationId, Long userId) {
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "IS_ENABLED"), true, 0);
        // Both conditions are on NOTIFICATION_ID, so a requested id outside the authorized list
        // matches nothing; with authorized ids {3, 5}, asking for 4 returns an empty array.
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), notificationId, 0));
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), id, 8));
        return getNotification(c, userId);
    }

    public static long[] getAuthorizedNotifications(Long userId) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.getAuthorizedNotifications(userId);
    }

    /**
     * Each of the three criteria-building queries above ends here, with its criteria complete
     * before the handoff.
     */
    private static JSONArray getNotification(Criteria c, Long userId) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.getNotification(c, userId);
    }

    public static Boolean isNotificationAvailable(Long notifId, Long userId) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.isNotificationAvailable(notifId, userId);
    }

    public static JSONObject executeAction(JSONObject params) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.executeAction(params);
    }

    /**
     * Routes to another product over its NOTIFICATION_CENTER REST API, or runs locally when the
     * destination is this product. Any failure yields an empty status object.
     */
    public static JSONObject remoteNotification(Long destProdId, String notificationName, String params) {
        JSONObject status = new JSONObject();
        try {
            // A null destProdId throws NullPointerException here, which the catch logs, and the
            // empty status is returned; equal ids take the local branch.
            if (!destProdId.equals(CommonUtil.getProductId())) {
                Properties props = new Properties();
                // Properties is a Hashtable and rejects null values, so a null params or
                // notificationName throws here and ends with the empty status.
                props.put("NOTIFICATION_PARAMS", params);              //No I18N
                props.put("NOTIFICATION_NAME", notificationName);
                // When the destination has no such API, only a log line is written and the empty
                // status comes back.
                if (RestAPIUtil.checkApiExists(destProdId, "NOTIFICATION_CENTER")) {
                    RestAPI api = new RestAPI();
                    api.execute(destProdId, "NOTIFICATION_CENTER", props); //No I18N
                    // A call that yields no response also leaves the status empty.
                    if (api.isResponseAvailable()) {
                        status = api.getResponseJSON();
                    }
                } else {
                    logger.log(java.util.logging.Level.INFO, "NOTIFICATION_CENTER Api NOT Found.");//No I18N
                }
            } else {
                // Local path parses params as JSON; the name overwrites any NOTIFICATION_NAME
                // inside params, and the signed-in user any USER_ID, as the direct action does.
                status = executeAction(new JSONObject(params).put("NOTIFICATION_NAME", notificationName).put("USER_ID", UserHandler.getUserId()));
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Invokes setNotification reflectively on the notification's class; a null or failed call
     * yields false.
     */
    public static Boolean setNotification(String name, JSONObject obj) {
        Boolean status = false;
        try {
            // Name maps to id, id to implementing class; an exception anywhere along this chain is
            // caught and reported as false.
            Long notificationId = getNotificationId(name);
            Object returnObj = executeMethod(getClassName(notificationId), "setNotification", obj);
            if (returnObj != null) {
                // A non-Boolean return value throws ClassCastException here, which is caught, so
                // the method returns false.
                status = (Boolean) returnObj;
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Error setting notification", e);  //No I18N
        }
        return status;
    }

    public static Object executeMethod(Class<?> implClass, String mTCall, Object params) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.executeMethod(implClass, mTCall, params);
    }

    /**
     * Updates only the first row matching the name; returns false when no row matches or
     * persistence fails.
     */
    public static Boolean setNotificationStatus(String notificationName, Boolean notificationStatus) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, 0);
            // Every row with that name is loaded, but only the first one is changed.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSNotificationCenter");
                r.set("IS_ENABLED", notificationStatus);
                // updateRow records the change in the DataObject and update writes it to the
                // database; without the second step nothing is saved.
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);
            return false;
        }
    }

    public static Long getNotificationId(String notificationName) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.getNotificationId(notificationName);
    }

    /**
     * Returns null when the id is unknown or the lookup fails.
     */
    public static String getNotificationName(Long notificationId) {
        String notificationName = null;
        try {
            // Comparator 0 gives an exact id match; the name comes from the first matching row.
            Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), notificationId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSNotificationCenter");
                notificationName = (String) r.get("NOTIFICATION_NAME");
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);            //No I18N
        }
        return notificationName;
    }

    /**
     * This class is the target that setNotification calls through executeMethod.
     */
    public static Class<?> getClassName(Long notificationId) {
        return com.calvodex.ads.fw.common.notifications.NotificationHandler.getClassName(notificationId);
    }

}
