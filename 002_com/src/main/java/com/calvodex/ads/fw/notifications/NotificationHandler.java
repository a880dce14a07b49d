/*
 * Looks up notification definitions in the ADSNotificationCenter table and calls the
 * implementation class named in each row's IMPL_CLASS column. The public lookups first work out
 * which notification ids the signed-in user may see from role and user mappings. They then build a
 * Criteria and pass it to the private getNotification, which asks each matching implementation
 * whether it is available and collects its getNotification results. Every call into an
 * implementation goes through executeMethod, which reuses one cached instance per class and runs
 * the reflective call through NotificationThread on its own executor, returning a Future. Failures
 * are logged at INFO and come back as empty, false or null results instead of being thrown.
 */
package com.calvodex.ads.fw.notifications;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler implements NotificationConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Implementation instances keyed by fully qualified class name. executeMethod fills this map
     * and every caller and thread shares it, and nothing in this class removes an entry.
     */
    private static JSONObject instanceObjects = new JSONObject();

    /**
     * IS_ENABLED on the center row is not checked here, so every authorized id is queried. A null
     * or empty authorized set returns an empty array before any IN criteria is built.
     */
    public static JSONArray getAllNotifications(Long userId) {
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), id, QueryConstants.IN);
        return getNotification(c, userId);
    }

    /**
     * The name must match, the center row must be enabled and the id must be in the user's
     * authorized set; otherwise the result is an empty array.
     */
    public static JSONArray getNotification(String notificationName, Long userId) {
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "IS_ENABLED"), true, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), id, QueryConstants.IN));
        return getNotification(c, userId);
    }

    /**
     * An empty or null authorized set returns an empty array. Otherwise the criteria select the
     * enabled center row with this id.
     */
    public static JSONArray getNotification(Long notificationId, Long userId) {
        long[] id = getAuthorizedNotifications(userId);
        if (id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "IS_ENABLED"), true, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
        return getNotification(c, userId);
    }

    /**
     * Merges role-level and user-level mappings into the ids the user may see. Example: roles
     * enable 1 and 2, and the user row disables 2 and enables 3, giving enabled [1,2,3] and
     * disabled [2], so the result is [1,3]. Any exception, including a null IS_ENABLED on
     * unboxing, is logged and the method returns null, which callers treat the same as no access.
     */
    public static long[] getAuthorizedNotifications(Long userId) {
        long[] authorizedNotifications = null;
        try {
            // Roles come from the current signed-in credential, not from userId. userId is used
            // only for the user-level mapping below.
            String[] role = (String[]) AuthUtil.getUserCredential().getRoles().toArray(new String[0]);
            Long[] roleId = new Long[role.length];
            for (int i = 0; i < role.length; i++) {
                roleId[i] = AuthUtil.getRoleId(role[i]);
            }
            ArrayList<Long> enabledNotifications = new ArrayList<>();
            ArrayList<Long> disabledNotifications = new ArrayList<>();
            // With no roles the role query is skipped, and only the user mappings decide.
            if (roleId.length > 0) {
                Criteria roleMappingCriteria = new Criteria(Column.getColumn("ADSRoleVsNotification", "ROLE_ID"), roleId, QueryConstants.IN);
                DataObject roleDO = CommonUtil.getPersistence().get("ADSRoleVsNotification", roleMappingCriteria);
                if (!roleDO.isEmpty()) {
                    Iterator it = roleDO.getRows("ADSRoleVsNotification");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        if ((Boolean) row.get("IS_ENABLED")) {
                            enabledNotifications.add((Long) row.get("NOTIFICATION_ID"));
                        } else {
                            disabledNotifications.add((Long) row.get("NOTIFICATION_ID"));
                        }
                    }
                }
            }
            Criteria userMappingCriteria = new Criteria(Column.getColumn("ADSUserVsNotification", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject userDO = CommonUtil.getPersistence().get("ADSUserVsNotification", userMappingCriteria);
            if (!userDO.isEmpty()) {
                Iterator it = userDO.getRows("ADSUserVsNotification");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long notificationId = (Long) row.get("NOTIFICATION_ID");
                    if ((Boolean) row.get("IS_ENABLED")) {
                        // The contains checks keep user rows from adding ids that are already
                        // listed. Role rows are added without that check, so two roles that map
                        // the same id list it twice.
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
            // A disable at either role or user level wins over any enable
            enabledNotifications.removeAll(disabledNotifications);
            // Copied into a primitive array so callers can pass it straight to an IN criteria.
            authorizedNotifications = new long[enabledNotifications.size()];
            int i = 0;
            for (Long l : enabledNotifications) {
                authorizedNotifications[i++] = l;
            }
        } catch (Exception de) {
            logger.log(Level.INFO, "Exception in getting Notification ID:" + de.getMessage());
        }
        return authorizedNotifications;
    }

    /**
     * All futures are submitted first so the implementations run at the same time. Their results
     * are then gathered in row order. If any row's IMPL_CLASS cannot be loaded, the outer catch
     * returns an empty array, because results are only gathered after the loop.
     */
    private static JSONArray getNotification(Criteria c, Long userId) {
        JSONArray notificationsList = new JSONArray();
        Object futObj;
        ArrayList<Future<Object>> list = new ArrayList<>();
        try {
            DataObject notificationDO = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (notificationDO.isEmpty()) {
                return notificationsList;
            }
            Iterator<?> it = notificationDO.getRows("ADSNotificationCenter");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long notifId = (Long) r.get("NOTIFICATION_ID");
                Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
                // The availability check does its own class lookup by id and blocks on its own
                // future, so these checks run one after another before each getNotification call
                // is submitted.
                if (isNotificationAvailable(notifId, userId)) {
                    Future<Object> returnObj = executeMethod(implClass, "getNotification", userId);
                    list.add(returnObj);
                }
            }
            for (Future<Object> fut : list) {
                try {
                    futObj = fut.get();
                    // A result that is not a JSONArray throws ClassCastException, which the inner
                    // catch logs, and that result is skipped.
                    JSONArray ret = (JSONArray) futObj;
                    if (ret != null) {
                        notificationsList = JSONUtil.concatJSONArray(notificationsList, (JSONArray) futObj);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, " ", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return notificationsList;
    }

    /**
     * An unknown id makes getClassName return null, so executeMethod throws and the result is
     * false. A null returned by the implementation is passed through as null.
     */
    public static Boolean isNotificationAvailable(Long notifId, Long userId) {
        Boolean isNotificationAvailable = false;
        try {
            Future<Object> returnObj = executeMethod(getClassName(notifId), "isNotificationAvailable", userId);
            return (Boolean) returnObj.get();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    /**
     * Resolves name to id to class and calls notificationAction with the whole params object,
     * blocking until it finishes. A missing NOTIFICATION_NAME throws in getString, and the empty
     * status is returned.
     */
    public static JSONObject executeAction(JSONObject params) {
        JSONObject status = new JSONObject();
        try {
            Long notificationId = getNotificationId(params.getString("NOTIFICATION_NAME"));
            Future<Object> returnObj = executeMethod(getClassName(notificationId), "notificationAction", params);
            return (JSONObject) returnObj.get();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Returns an empty JSONObject when the REST call gives no response or when anything throws.
     */
    public static JSONObject remoteNotification(Long destProdId, String notificationName, String params) {
        JSONObject status = new JSONObject();
        try {
            // A different product id goes through the REST API. The same product id runs locally
            // with the params JSON plus NOTIFICATION_NAME and the signed-in user's USER_ID.
            if (!destProdId.equals(CommonUtil.getProductId())) {
                Properties props = new Properties();
                props.put("NOTIFICATION_PARAMS", params);
                props.put("NOTIFICATION_NAME", notificationName);
                RestAPI api = new RestAPI();
                api.execute(destProdId, "NOTIFICATION_CENTER", props);
                if (api.isResponseAvailable()) {
                    status = api.getResponseJSON();
                }
            } else {
                // params must be JSON object text; a parse failure is logged and the empty status
                // is returned.
                status = executeAction((new JSONObject(params)).put("NOTIFICATION_NAME", notificationName).put("USER_ID", UserHandler.getUserId()));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Same name-to-class path as executeAction, but calls setNotification and returns false on any
     * failure.
     */
    public static Boolean setNotification(String name, JSONObject obj) {
        Boolean status = false;
        try {
            Long notificationId = getNotificationId(name);
            Future<Object> returnObj = executeMethod(getClassName(notificationId), "setNotification", obj);
            return (Boolean) returnObj.get();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Each call makes its own single-thread executor for one task. The method lookup happens later
     * in NotificationThread, so a missing method only shows up as an ExecutionException from
     * Future.get. implClass must be non-null, because getName runs before the try. If
     * instantiation fails, the result is null and the callers' get calls throw into their own
     * catches.
     */
    public static Future<Object> executeMethod(Class<?> implClass, String mTCall, Object params) {
        Future<Object> future = null;
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Object instanceObj = null;
        String className = implClass.getName();
        try {
            // One cached instance per implementation class
            if (instanceObjects.has(className)) {
                instanceObj = instanceObjects.get(className);
            } else {
                instanceObj = implClass.newInstance();
                instanceObjects.put(implClass.getName(), instanceObj);
            }
            Callable<Object> callable = new NotificationThread(instanceObj, mTCall, params);
            future = executor.submit(callable);
            // shutdown lets the submitted task run to completion and then ends the executor's
            // thread.
            executor.shutdown();
        } catch (Exception e) {
            executor.shutdown();
            logger.log(Level.INFO, " ", e);
        }
        return future;
    }

    /**
     * Only the first row with this name is updated and saved. The method returns false when no row
     * matches or the update throws.
     */
    public static Boolean setNotificationStatus(String notificationName, Boolean notificationStatus) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSNotificationCenter");
                r.set("IS_ENABLED", notificationStatus);
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return false;
    }

    /**
     * Returns the id of the first row with this name, or null when none exists. Callers then pass
     * that null on to getClassName.
     */
    public static Long getNotificationId(String notificationName) {
        Long notificationId = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), notificationName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSNotificationCenter");
                notificationId = (Long) r.get("NOTIFICATION_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return notificationId;
    }

    /**
     * Reverse of getNotificationId: the name of the first row with this id, or null.
     */
    public static String getNotificationName(Long notificationId) {
        String notificationName = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSNotificationCenter");
                notificationName = (String) r.get("NOTIFICATION_NAME");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return notificationName;
    }

    /**
     * Loads the class named by IMPL_CLASS. Returns null when no row matches or the class cannot be
     * loaded.
     */
    public static Class<?> getClassName(Long notificationId) {
        Class<?> className = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSNotificationCenter", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSNotificationCenter");
                className = Class.forName((String) r.get("IMPL_CLASS"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return className;
    }
}
