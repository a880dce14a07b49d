/*
 * Keeps per-login notification preferences in the ADMPUserVsNotification table, where a row with
 * IS_ENABLED false marks a notification as dismissed or disabled for that login.
 * dismissNotification and disableMLSuggestion insert such a row or set an existing one to false.
 * enableAnomalyNotification clears every anomaly dismissal at once, and
 * enableDisableAnomalyNotification switches that notification on or off for everyone in
 * ADSNotificationCenter. The ML suggestion flags are also cached in a static map, which
 * showSuggestionNotification loads on first use and disableMLSuggestion updates. The lookup and
 * that update both hold the class lock.
 */
package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ADMPNotificationHandler {

    public static final String ADMP_USER_VS_NOTIFICATION = "ADMPUserVsNotification";
    /**
     * Maps login id to the IS_ENABLED value stored for ML_SUGGESTION_NOTIFIER; it stays null until
     * the first load.
     */
    private static Map<Long, Boolean> loginIdVsShowSuggestion = null;

    private static void initSuggestionCache() {
        try {
            // The map is replaced before the query runs, so if the query fails, the map stays
            // empty or partly filled and missing logins fall back to the default of true.
            loginIdVsShowSuggestion = new HashMap<>();

            Long notificationId = NotificationHandler.getNotificationId("ML_SUGGESTION_NOTIFIER");

            Criteria criteria = new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION, "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(ADMP_USER_VS_NOTIFICATION, criteria);
            Iterator<Row> iterator = dataObject.getRows(ADMP_USER_VS_NOTIFICATION);
            while (iterator.hasNext()) {
                Row row =  iterator.next();
                loginIdVsShowSuggestion.put((Long) row.getLong("LOGIN_ID"), (Boolean) row.getBoolean("IS_ENABLED"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses a notice for one login. If no row exists for this login and notification, it
     * inserts one with IS_ENABLED false; otherwise it sets the existing row to false. Either way,
     * isNotificationDismissed then reports true for this pair. Exceptions are printed, not thrown.
     */
    public static void dismissNotification(String notificationName, Long loginId) {
        try {
            Long notificationId = NotificationHandler.getNotificationId(notificationName);
            Criteria crit = new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION,"LOGIN_ID"), loginId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION,"NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(ADMP_USER_VS_NOTIFICATION, crit);
            Row row = dataObject.getRow(ADMP_USER_VS_NOTIFICATION);
            // getRow returns null when the query matched nothing, so this branch creates the first
            // record for the pair.
            if(row == null) {
                row = new Row(ADMP_USER_VS_NOTIFICATION);

                row.set("NOTIFICATION_ID",notificationId);
                row.set("LOGIN_ID",loginId);
                row.set("IS_ENABLED",Boolean.FALSE);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            } else {
                row.set("IS_ENABLED",Boolean.FALSE);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a single bulk update that sets IS_ENABLED to true on every anomaly-notifier row
     * currently set to false. This clears the dismissal for all logins; ADSNotificationCenter is
     * not touched.
     */
    public static void enableAnomalyNotification() {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(ADMP_USER_VS_NOTIFICATION);

            Criteria criteria = new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION, "NOTIFICATION_ID"),
                    NotificationHandler.getNotificationId("UEBA_ANOMALY_NOTIFIER"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION, "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_ENABLED", Boolean.TRUE);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logins with no stored row default to TRUE. For example, a login stored as false gets false,
     * while a login absent from the table gets true, so suggestions show until a login turns them
     * off.
     */
    public static Boolean showSuggestionNotification(Long loginId) {
        if (loginIdVsShowSuggestion == null) {
            initSuggestionCache();
        }
        synchronized (ADMPNotificationHandler.class) {
            return loginIdVsShowSuggestion.containsKey(loginId) ? loginIdVsShowSuggestion.get(loginId) : Boolean.TRUE;
        }
    }

    public static void disableMLSuggestion(Long loginId) {
        try {
            Long notificationId = NotificationHandler.getNotificationId("ML_SUGGESTION_NOTIFIER");
            Criteria criteria = new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION, "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ADMP_USER_VS_NOTIFICATION, "LOGIN_ID"), loginId, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(ADMP_USER_VS_NOTIFICATION, criteria);

            Row row = dataObject.getRow(ADMP_USER_VS_NOTIFICATION);
            
            // Uses the same insert-or-update pattern as dismissNotification, but both branches are
            // saved by the single update call below.
            if(row == null) {
                row = new Row(ADMP_USER_VS_NOTIFICATION);
                row.set("LOGIN_ID", loginId);
                row.set("NOTIFICATION_ID", notificationId);
                row.set("IS_ENABLED", Boolean.FALSE);
                dataObject.addRow(row);
            }
            else {
                row.set("IS_ENABLED", Boolean.FALSE);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            // The cache changes only after the database call returns without throwing, so a failed
            // write leaves the cached flag as it was.
            synchronized (ADMPNotificationHandler.class) {
                loginIdVsShowSuggestion.put(loginId, Boolean.FALSE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes IS_ENABLED only on the ADSNotificationCenter row named UEBA_ANOMALY_NOTIFIER, which
     * getAllNotifications filters on; per-login rows are left unchanged.
     */
    public static void enableDisableAnomalyNotification(boolean isEnabled) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationCenter");

            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"),
                    "UEBA_ANOMALY_NOTIFIER", QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("IS_ENABLED", isEnabled);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
