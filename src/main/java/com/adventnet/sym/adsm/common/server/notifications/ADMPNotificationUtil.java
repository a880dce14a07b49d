/*
 * Decides which notifications a user may see, checks per-login dismissals and sends notification
 * emails with an audit record. getAllNotifications maps the user's delegated action ids to
 * notification ids through ADMPActionVsNotification. It keeps only those marked enabled in
 * ADSNotificationCenter and passes the resulting criteria to the inherited getNotification.
 * isNotificationDismissed reads the rows written by ADMPNotificationHandler, and notifier classes
 * call it before building a notice. sendNotificationMail connects a mail transport, queues the
 * message and always records the outcome in the notification history.
 */
package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.mail.MailQueue;
import com.adventnet.sym.adsm.common.server.mail.MsgObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.calvodex.ads.fw.common.notifications.NotificationHandler;
import com.calvodex.ads.fw.mail.MailHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.Transport;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPNotificationUtil extends NotificationHandler {

    private static final String ADMP_ACTION_VS_NOTIFICATION = "ADMPActionVsNotification";
    protected static Logger logger = Logger.getLogger(ADMPNotificationUtil.class.getName());

    /**
     * The criteria reads (id in the mapped ids AND enabled) OR name is AUTO_PATCH_NOTIFIER, so a
     * super admin gets the auto-patch entry whatever its IS_ENABLED value or their actions. For
     * example, if the actions map to ids 3 and 5 and only 5 is enabled, a normal user gets 5, and
     * a super admin gets 5 plus the auto-patch entry.
     */
    public static JSONArray getAllNotifications(Long userId, HashSet<Long> actionList, Boolean isSuperAdmin) {

        ArrayList<Long> notificationIds = getAllEnabledNotification(actionList);
        // This returns without querying ADSNotificationCenter, and the auto-patch entry is not
        // added either; that also happens when the mapping lookup failed, because the lookup then
        // returns an empty list.
        if (notificationIds.size() == 0) {
            return new JSONArray();
        }
        Criteria crit = new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_ID"), notificationIds.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("ADSNotificationCenter", "IS_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
        if(isSuperAdmin) {
            crit = crit.or(new Criteria(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"), "AUTO_PATCH_NOTIFIER", QueryConstants.EQUAL));
        }

        return getNotification(crit, userId);
    }

    /**
     * Collects NOTIFICATION_ID from each enabled mapping row whose action is in the given set. An
     * id appears once per matching row, so a notification reached through several actions can
     * repeat. Any failure is printed and yields the ids gathered so far, which is usually an empty
     * list.
     */
    public static ArrayList<Long> getAllEnabledNotification(HashSet<Long> delegatedActionList) {

        ArrayList<Long> authorizedNotifications = new ArrayList<>();
        try {
            Criteria crit = new Criteria(Column.getColumn(ADMP_ACTION_VS_NOTIFICATION, "ADMP_ACTION_ID"), delegatedActionList.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn(ADMP_ACTION_VS_NOTIFICATION, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(ADMP_ACTION_VS_NOTIFICATION, crit);

            if (!dataObject.isEmpty()) {
                for (Iterator it = dataObject.getRows(ADMP_ACTION_VS_NOTIFICATION); it.hasNext();) {
                    Row r = (Row) it.next();
                    Long notificationId = (Long) r.get("NOTIFICATION_ID");
                    authorizedNotifications.add(notificationId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return authorizedNotifications;
    }

    /**
     * Converts the user id to a login id and returns true only if a row exists for that login and
     * notification with IS_ENABLED false. A missing row or any exception gives false, so the
     * notice is shown.
     */
    public static Boolean isNotificationDismissed(String notificationName, Long userId) {
        Boolean isDismissed = Boolean.FALSE;
        try {

            Long loginId = CommonUtil.getLoginId(userId);
            Long notificationId = NotificationHandler.getNotificationId(notificationName);
            Criteria crit = new Criteria(Column.getColumn(ADMPNotificationHandler.ADMP_USER_VS_NOTIFICATION, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(ADMPNotificationHandler.ADMP_USER_VS_NOTIFICATION, "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(ADMPNotificationHandler.ADMP_USER_VS_NOTIFICATION, "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(ADMPNotificationHandler.ADMP_USER_VS_NOTIFICATION, crit);
            if (!dataObject.isEmpty()) {
                isDismissed = Boolean.TRUE;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDismissed;
    }

    public static void sendNotificationMail(String domainName, String templateName, String subject, String content, String toMailId, String module, String source, AdventNetResourceBundle rb) {
        Map<String, String> mailStatusMap = new Hashtable<>();
        Transport transport = null;
        try {
            MsgObject msg = new MsgObject(subject, content, null, true, rb);
            msg.addToId(toMailId);
            JSONObject serverProps = MailHandler.getMailSettings();
            Session sesssion = NotificationTrigger.getMailSession(serverProps);
            // A failed connect only sets transport to null and logs the failure; the message is
            // still handed to MailQueue.addMail rather than abandoned.
            try {
                String mailUserName = serverProps.optString("USER_NAME", "");
                String mailPassword = serverProps.optString("PASSWORD", "");
                transport = sesssion.getTransport();
                transport.connect(mailUserName, mailPassword);
            } catch (Exception e) {
                transport = null;
                e.printStackTrace();
                logger.log(Level.INFO, "appropriate protocol is not found");
            }
            logger.log(Level.INFO, MessageFormat.format("sendNotificationMail Action triggered:  TO List:{0}; CC List: {1};", msg.getToIds(), msg.getCCIds()));
            // The status map returned by the queue replaces the initial empty map and is what the
            // audit below records.
            mailStatusMap = MailQueue.getInstance().addMail(msg, sesssion, transport);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures outside the connect step store a sending-failed message key, so the history
            // entry still records an outcome.
            mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.sending_failed");
        } finally {
            // The transport is closed whether or not queueing succeeded; errors while closing are
            // only printed.
            if (transport != null) {
                try {
                    transport.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the try block, so the history entry is written on both success and failure.
        // It uses the admin login id, the domain resolved from the flat name and a list holding
        // the single recipient.
        NotificationHistoryAuditUtil.auditNotificationHistory(templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, module, CommonUtil.ADMIN_LOGIN_ID, DomainUtil.getDomainNameFromFlatName(domainName), source, mailStatusMap, Arrays.asList(new String[]{toMailId}));
    }
    
 
}
