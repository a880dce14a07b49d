/*
 * Works out which notification-center entries a user may see, builds their content, and runs their
 * actions by calling per-notification implementation classes through the notification adapter.
 * getAllNotifications asks getAuthorizedNotifications for the permitted IDs, which are gathered
 * from role, action, user-role, user and global mappings. It then passes them to getNotification,
 * which loads each row's implementation class, checks availability and merges what the class
 * returns. executeAction goes from a notification name to its ID, then to its class, and calls the
 * action method. Failures are logged and turned into empty, false or null results rather than
 * thrown.
 */
package com.calvodex.ads.fw.common.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To handle notifications related operations
 * <pre>
 *  Each notification in the notification center has an implementation class,
 *  which is invoked through the notification adapter to check availability,
 *  generate notifications and perform notification actions.
 * </pre>
 *
 */
public class NotificationHandler implements NotificationConstants {
    
    private static final Logger LOGGER = Logger.getLogger(NotificationHandler.class.getName());

    private static JSONObject instanceObjects = new JSONObject();

    
    /**
     * Returns an empty array when the user has no authorized notifications. Otherwise the rows
     * whose IDs are in the authorized set go to getNotification, which still filters them by each
     * class's availability check.
     */
    public static JSONArray getAllNotifications(Long userId){
        // This is null, not empty, when lookup failed; an empty array is returned in that case too.
        long[] id = getAuthorizedNotifications(userId);
        if(id == null || id.length == 0)
            return new JSONArray();
        // 8 - IN criteria
        Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_ID), id, 8);
        return getNotification(c, userId);
    }
    
    /**
     * Collects notification IDs for the user's delegated roles and for the user, keeps the enabled
     * ones, and drops any ID that some source marks disabled. Returns null if any step throws,
     * because the array is filled only at the end; an empty array means nothing is enabled.
     */
    public static long[] getAuthorizedNotifications(Long userId) {
        long[] authorizedNotifications = null;
        try {
            //Get roles of user being verified
            JSONArray role = ObjectFactory.getInstance().getRoleAdapter().getDelegatedRoles(userId);
            Long []roleId = new Long[role.length()];
            for(int i = 0; i < role.length(); i++) {
                roleId[i] = role.getLong(i);
            }
            //The available notification mappings for above role
            //enabled and disabled notifications 
            ArrayList<Long> enabledNotifications  = new ArrayList<Long>();
            ArrayList<Long> disabledNotifications = new ArrayList<Long>();
            Persistence persistence = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject();
            DataObject roleDO;
            
            //If role notifications are available do the following
            if(roleId.length > 0 && !persistence.get(ROLE_MAPPING, (Criteria)null).isEmpty()) {
                Criteria roleMappingCriteria = new Criteria(Column.getColumn(ROLE_MAPPING, ROLE_ID), roleId, 8);
                roleDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(ROLE_MAPPING, roleMappingCriteria);
                if(!roleDO.isEmpty()) {
                    Iterator roleItr = roleDO.getRows(ROLE_MAPPING);
                    //Adding notification IDs to enabled or disabled list, avoiding duplicates
                    addNotificationToLists(roleItr, enabledNotifications, disabledNotifications);
                }
            }
            else if(roleId.length > 0 && !persistence.get(ADS_ROLES, (Criteria)null).isEmpty()) {
                // Role IDs give action IDs, which are collected into a set so each action is
                // queried once; the actions then give notification mappings.
                DataObject actionsDo = persistence.get(ADS_ROLE_VS_ACTIONS, new Criteria(Column.getColumn(ADS_ROLE_VS_ACTIONS, ROLE_ID), roleId, 8));
                if(!actionsDo.isEmpty()) {
                    Iterator<?> actionsItr = actionsDo.getRows(ADS_ROLE_VS_ACTIONS);
                    Set<Long> actions = new HashSet<Long>();
                    while (actionsItr.hasNext()) {
                        Row action = (Row)actionsItr.next();
                        actions.add((Long) action.get(ACTION_ID));
                    }
                    //Notifications mapped to the actions of the above roles
                    DataObject actionMapDo = persistence.get(ADS_ACTION_NOTIFICATION_MAPPING, new Criteria(Column.getColumn(ADS_ACTION_NOTIFICATION_MAPPING, ACTION_ID), actions.toArray(), 8));
                    if(!actionMapDo.isEmpty()) {
                        addNotificationToLists(actionMapDo.getRows(ADS_ACTION_NOTIFICATION_MAPPING), enabledNotifications, disabledNotifications);
                    }
                }

                // User-role mappings are read only in this branch, keyed by the same role IDs.
                Criteria userRoleMappingCriteria = new Criteria(Column.getColumn(USER_ROLE_MAPPING, ROLE_ID), roleId, 8);
                DataObject userRoleDO = persistence.get(USER_ROLE_MAPPING, userRoleMappingCriteria);
                if(!userRoleDO.isEmpty()) {
                    Iterator userRoleItr = userRoleDO.getRows(USER_ROLE_MAPPING);
                    //Adding notification IDs to enabled or disabled list, avoiding duplicates
                    addNotificationToLists(userRoleItr, enabledNotifications, disabledNotifications);
                }
            } 
            
            //The available notification mappings for above user
            // 0 - EQUAL criteria
            Criteria userMappingCriteria = new Criteria(Column.getColumn(USER_MAPPING, USER_ID), userId, 0);
            // Read here but merged after the global notifications. The order does not change the
            // result, since disabled IDs are removed at the end whatever their source.
            DataObject userDO = persistence.get(USER_MAPPING, userMappingCriteria);

            //Add global notifications to the lists if available
            Criteria globalNotificationCriteria = new Criteria(Column.getColumn(NOTIFICATION_CENTER, TYPE), GLOBAL_NOTIFICATION_TYPE, 0);
            DataObject globalNotificationDO = persistence.get(NOTIFICATION_CENTER, globalNotificationCriteria);
            if(!globalNotificationDO.isEmpty()) {
                Iterator globalNotificationsIterator = globalNotificationDO.getRows(NOTIFICATION_CENTER);
                addNotificationToLists(globalNotificationsIterator, enabledNotifications, disabledNotifications);
            }

            //Adding user notifications, if available, to the list
            if(!userDO.isEmpty()){
                    Iterator userItr = userDO.getRows(USER_MAPPING);
                    addNotificationToLists(userItr, enabledNotifications, disabledNotifications);
                }
            //Explicitly disabled notifications
            //aka disabledNotifications prevail over enabledNotifications
            enabledNotifications.removeAll(disabledNotifications);
            authorizedNotifications = new long[enabledNotifications.size()];
            int i =0;
            for(Long l: enabledNotifications)
                authorizedNotifications[i++] = l;
        } 
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting Notification IDs", e);
        }
        return authorizedNotifications;
    }

    /**
     * Sorts each row's NOTIFICATION_ID into the enabled or disabled list by its IS_ENABLED value,
     * skipping IDs already in that list, so one ID can sit in both lists. A null IS_ENABLED throws
     * on unboxing, and the caller's catch then returns null.
     */
    private static void addNotificationToLists(Iterator it,ArrayList<Long> enabledNotifications ,ArrayList<Long> disabledNotifications){
        while(it.hasNext()) {
            Row row = (Row)it.next();
            Long notificationId = (Long) row.get(NOTIFICATION_ID);
            if((Boolean)row.get(ENABLE_STATUS)) {
                if(!enabledNotifications.contains(notificationId)) {
                    enabledNotifications.add(notificationId);
                }
            }
            else{
                if(!disabledNotifications.contains(notificationId)) {
                    disabledNotifications.add(notificationId);
                }
            }
        }
    }
    
    /**
     * Runs the query on NOTIFICATION_CENTER, calls getNotification with the user ID on each
     * available row's implementation class, and joins the returned arrays into one flat array.
     */
    public static JSONArray getNotification(Criteria c, Long userId){
        JSONArray notificationsList = new JSONArray();
        ArrayList<Object> list = new ArrayList<Object>();
        try {
            DataObject notificationDO  = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c);
            if(notificationDO.isEmpty()) {
                return notificationsList;
            }
            Iterator<?> it = notificationDO.getRows(NOTIFICATION_CENTER);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long notifId = (Long) r.get(NOTIFICATION_ID);
                try {
                    // A class name that cannot be loaded skips only that row. Any other exception
                    // in this loop exits through the outer catch with an empty array, because
                    // results are copied only in the next loop.
                    Class<?> implClass = Class.forName((String) r.get(IMPLEMENTATION_CLASS));
                    if(isNotificationAvailable(notifId, userId)) { 
                        Object returnObj = executeMethod(implClass, GET_NOTIFICATION, userId);
                        list.add(returnObj);
                    }
                }
                catch(ClassNotFoundException ce) {
                    LOGGER.log(Level.WARNING, "Error getting notification impl class",ce);
                }
            }
            // Example: one class returns [a1, a2] and another [b1], giving [a1, a2, b1]. A null
            // result adds nothing, and a result that is not a JSONArray is logged and skipped
            // without stopping the rest.
            for(Object obj : list) {
                try {
                    JSONArray jsonArray = (JSONArray) obj;
                    if(jsonArray != null && jsonArray.length() !=0)
                    for(int i =0;i<jsonArray.length(); i++) {
                        notificationsList.put(jsonArray.get(i));
                    }
                }
                catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Error getting notification", e);
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error getting notification", e);
        }
        return notificationsList;
    }
    
    /**
     * Gives false when the class cannot be found, or when the call fails, returns null or returns
     * a non-Boolean, since the cast failure is caught too.
     */
    public static Boolean isNotificationAvailable(Long notifId, Long userId) {
        Boolean isNotificationAvailable = false;
        try {
            Object returnObj = executeMethod(getClassName(notifId), IS_NOTIFICATION_AVAILABLE, userId);
            if(returnObj != null) {
                isNotificationAvailable = (Boolean) returnObj;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error checking notification", e);
        }
        return isNotificationAvailable;
    }
    
    /**
     * Any exception from the adapter is logged and becomes null, so callers cannot tell a failure
     * from a null return.
     */
    public static Object executeMethod(Class<?> implClass, String mTCall, Object params) {
        Object returnObj;
        try {
            returnObj = ObjectFactory.getInstance().getNotificationAdapter().executeMethod(implClass, mTCall, params);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error executing method", e);
            returnObj = null;
        }
        return returnObj;
    }
    /**
     * Loads the IMPL_CLASS named in the row with this ID; null when there is no row or loading
     * fails.
     */
    public static Class<?> getClassName(Long notificationId) {
        Class<?> className = null;
        try {
            Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_ID), notificationId, 0);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c);
        if(!dataObject.isEmpty()) {
            Row r = dataObject.getFirstRow(NOTIFICATION_CENTER);
            className =Class.forName((String) r.get(IMPLEMENTATION_CLASS));
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error getting class name", e);
        }
        return className;
    }
    
    /**
     * Resolves name to ID to class and invokes the action method with the full params object. A
     * null result from executeMethod is returned as null. The empty status object comes back only
     * when an exception is thrown, such as a result that is not a JSONObject.
     */
    public static JSONObject executeAction(JSONObject params){
        JSONObject status = new JSONObject();
        try {
            Long notificationId = getNotificationId(params.optString(NOTIFICATION_NAME, null));
            return (JSONObject) executeMethod(getClassName(notificationId), NOTIFICATION_ACTION_METHOD, params);
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error executing notification action", e);
        }
        return status;
    }
    
    /**
     * Uses the first row with this name, giving null when none matches or the query fails.
     */
    public static Long getNotificationId(String notificationName) {
        Long notificationId = null;
        try {
        Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_NAME), notificationName, 0);
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c);
        
        if(!dataObject.isEmpty()) {
            Row r = dataObject.getFirstRow(NOTIFICATION_CENTER);
            notificationId = (Long) r.get(NOTIFICATION_ID);
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting notification id", e);
        }
        return notificationId;
    }
}
