/*
 * Gathers the notifications a user may see and dispatches actions to per-notification
 * implementation classes. getAllNotifications asks getAuthorizedNotifications for the IDs enabled
 * through the user's delegated roles or the user's own mappings. getNotification then loads the
 * matching notification-center rows, resolves each row's implementation class by name, and merges
 * the JSONArray that class returns whenever isNotificationAvailable agrees. Every call into an
 * implementation class goes through executeMethod and the NotificationAdapter from ObjectFactory.
 * The other methods catch and log their exceptions at INFO and fall back to an empty, false or
 * null result.
 */
package com.calvodex.ads.fw.common.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler implements NotificationConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private static JSONObject instanceObjects = new JSONObject();

    public static JSONArray getAllNotifications(Long userId) {

        // A null result means the ID lookup threw; it is treated like having no IDs, which also
        // avoids building an IN criteria with no values.
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_ID), id, QueryConstants.IN);
        // The user ID is passed on because each row's availability and content are decided per
        // user by its implementation class.
        return getNotification(c, userId);
    }

    // A notification disabled for any of the user's roles or for the user itself is excluded.
    public static long[] getAuthorizedNotifications(Long userId) {

        // Stays null if any step below throws, so callers must check for null before using the
        // array.
        long[] authorizedNotifications = null;
        try {
            JSONArray role = ObjectFactory.getInstance().getRoleAdapter().getDelegatedRoles(userId);
            // With no delegated roles the role mappings are skipped.
            Long[] roleId = new Long[role.length()];
            for (int i = 0; i < role.length(); i++) {
                roleId[i] = role.getLong(i);
            }

            ArrayList<Long> enabledNotifications = new ArrayList<Long>();
            ArrayList<Long> disabledNotifications = new ArrayList<Long>();
            if (roleId.length > 0) {
                // Role rows are added without a duplicate check, so an ID enabled by two roles
                // appears twice; the IN criteria built from the result tolerates that.
                Criteria roleMappingCriteria = new Criteria(Column.getColumn(ROLE_MAPPING, ROLE_ID), roleId, QueryConstants.IN);
                DataObject roleDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(ROLE_MAPPING, roleMappingCriteria);
                if (!roleDO.isEmpty()) {
                    Iterator it = roleDO.getRows(ROLE_MAPPING);
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        // A null IS_ENABLED value fails on unboxing, which lands in the outer
                        // catch and makes the whole method return null.
                        if ((Boolean) row.get(ENABLE_STATUS)) {
                            enabledNotifications.add((Long) row.get(NOTIFICATION_ID));
                        } else {
                            disabledNotifications.add((Long) row.get(NOTIFICATION_ID));
                        }
                    }
                }
            }
            Criteria userMappingCriteria = new Criteria(Column.getColumn(USER_MAPPING, USER_ID), userId, QueryConstants.EQUAL);
            DataObject userDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(USER_MAPPING, userMappingCriteria);
            if (!userDO.isEmpty()) {
                Iterator it = userDO.getRows(USER_MAPPING);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long notificationId = (Long) row.get(NOTIFICATION_ID);
                    if ((Boolean) row.get(ENABLE_STATUS)) {
                        if (!enabledNotifications.contains(notificationId)) {
                            enabledNotifications.add(notificationId);
                        }
                    } else {
                        if (!disabledNotifications.contains(notificationId)) {
                            disabledNotifications.add(notificationId);
                        }
                    }
                }
            }
            // For example, roles enable 5 and 7, and the user enables 9 and disables 7, giving
            // enabled [5, 7, 9] and disabled [7]; removeAll drops every copy of 7, so the result
            // is [5, 9].
            enabledNotifications.removeAll(disabledNotifications);
            authorizedNotifications = new long[enabledNotifications.size()];
            int i = 0;
            for (Long l : enabledNotifications) {
                authorizedNotifications[i++] = l;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting Notification IDs", e);
        }

        return authorizedNotifications;
    }

    public static JSONArray getNotification(Criteria c, Long userId) {

        JSONArray notificationsList = new JSONArray();
        ArrayList<Object> list = new ArrayList<>();
        try {
            DataObject notificationDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c);
            if (notificationDO.isEmpty()) {
                return notificationsList;
            }
            Iterator<?> it = notificationDO.getRows(NOTIFICATION_CENTER);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long notifId = (Long) r.get(NOTIFICATION_ID);
                Class<?> implClass;
                try {
                    // If a class name cannot be loaded, the loop stops and the remaining rows are
                    // skipped, but entries collected before that are still merged below.
                    implClass = Class.forName((String) r.get(IMPLEMENTATION_CLASS));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error getting notification", e);
                    break;
                }
                // This looks the class up again by ID through getClassName, which is one more
                // query per row on top of the one that loaded it.
                if (isNotificationAvailable(notifId, userId)) {
                    // executeMethod returns null when the adapter throws, and the merge loop below
                    // skips a null result.
                    Object returnObj = executeMethod(implClass, GET_NOTIFICATION, userId);
                    list.add(returnObj);
                }
            }

            for (Object obj : list) {
                try {
                    // Each result is cast inside its own try, so a notifier that returns something
                    // other than a JSONArray is logged and skipped without dropping the others.
                    JSONArray jsonArray = (JSONArray) obj;
                    if (jsonArray == null || jsonArray.length() == 0) {
                        continue;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The entries of each notifier's array are flattened into one list in row
                        // order.
                        notificationsList.put(jsonArray.get(i));
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error getting notification", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error getting notification", e);
        }
        return notificationsList;
    }

    public static Boolean isNotificationAvailable(Long notifId, Long userId) {

        Boolean isNotificationAvailable = false;
        try {
            // A null return, a missing class or a non-Boolean result (the cast throws and is
            // caught) all leave the answer false.
            Object returnObj = executeMethod(getClassName(notifId), IS_NOTIFICATION_AVAILABLE, userId);
            if (returnObj != null) {
                isNotificationAvailable = (Boolean) returnObj;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error checking notification", e);
        }
        return isNotificationAvailable;
    }

    public static Object executeMethod(Class<?> implClass, String mTCall, Object params) {

        try {
            // A null return from here can mean either a failure or a method that genuinely
            // returned null; callers cannot tell the two apart.
            return ObjectFactory.getInstance().getNotificationAdapter().executeMethod(implClass, mTCall, params);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error executing method", e);
        }
        return null;
    }

    public static Class<?> getClassName(Long notificationId) {

        Class<?> className = null;
        try {
            Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_ID), notificationId, QueryConstants.EQUAL);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c);
            if (!dataObject.isEmpty()) {
                // If several rows share the ID, only the first one's class is used.
                Row r = dataObject.getFirstRow(NOTIFICATION_CENTER);
                className = Class.forName((String) r.get(IMPLEMENTATION_CLASS));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error getting class name", e);
        }
        return className;
    }

    public static JSONObject executeAction(JSONObject params) {

        JSONObject status = new JSONObject();
        try {
            // getString throws when the NOTIFICATION_NAME key is missing, and that case returns
            // the empty status object.
            Long notificationId = getNotificationId(params.getString(NOTIFICATION_NAME));
            // If the dispatch fails inside executeMethod, null is returned rather than the empty
            // status object; a non-JSONObject result throws on the cast and yields the empty
            // status instead.
            return (JSONObject) executeMethod(getClassName(notificationId), NOTIFICATION_ACTION_METHOD, params);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error executing notification action", e);
        }
        return status;
    }

    public static Long getNotificationId(String notificationName) {

        Long notificationId = null;
        try {
            Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_NAME), notificationName, QueryConstants.EQUAL);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c);
            if (!dataObject.isEmpty()) {
                // Only the first row matching the name is used; the result is null when no row
                // matches.
                Row r = dataObject.getFirstRow(NOTIFICATION_CENTER);
                notificationId = (Long) r.get(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while geting notification id", e);
        }
        return notificationId;
    }
}
