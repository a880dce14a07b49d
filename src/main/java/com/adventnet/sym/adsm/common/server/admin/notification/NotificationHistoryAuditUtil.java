/*
 * Records notification audit history: one header row in the history table plus one detail row per
 * recipient, built in a single DataObject and persisted with one add call. The String-status
 * overloads and auditNotificationNotTriggered all end in the Map-based auditNotificationHistory.
 * That method in turn falls back to the not-triggered path when it gets no recipients or no
 * statuses. Companion helpers rewrite the stored technician name, purge rows past the retention
 * time, map module names to display keys, and build a date-range Criteria for querying. Exceptions
 * are printed and swallowed, so only anonymizeTechName reports failure, through its return value.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class NotificationHistoryAuditUtil {
	
	private static final Logger LOGGER = Logger.getLogger(NotificationHistoryAuditUtil.class.getName());
	
	/**
	 * Constant names are written to the FORMAT column through name() and read back through valueOf
	 * in getNotificationFormat, so renaming a constant would leave older rows unreadable by that
	 * method.
	 */
	public enum NOTIFICATION_FORMAT{
		EMAIL,
		SMS
	}	
	
	/**
	 * Picks the empty-recipient message key by format and records it against a "-" recipient; the
	 * Map overload falls back here when its recipient list or status map is null or empty.
	 */
	public static void auditNotificationNotTriggered(String templateName, NOTIFICATION_FORMAT format, String moduleName, long loginId, String domainName, String source) {
		String status = format.equals(NOTIFICATION_FORMAT.EMAIL) ? "admp.admin.notification_history.empty_recipient_mail" : "admp.admin.notification_history.empty_recipient_sms";
		auditNotificationNotTriggered(templateName, format, moduleName, loginId, domainName, source, status);
	}
	
	public static void auditNotificationNotTriggered(String templateName, NOTIFICATION_FORMAT format, String moduleName, long loginId, String domainName, String source, String status) {
		// The single "-" placeholder gives the status one detail row, and because the list is
		// non-empty, the Map overload does not fall back again, so the recursion ends after one
		// round.
		List<String> recipientId = Collections.singletonList("-");
		auditNotificationHistory(templateName, format, moduleName, loginId, domainName, source, status, recipientId);
	} 
	
	public static void auditNotificationHistory(String templateName, NOTIFICATION_FORMAT format, String moduleName, long loginId, String domainName, String source, String status, List<String> recipientIds) {
		// The status must be non-null, because Hashtable rejects null values and this put runs
		// outside any try block.
		Map<String,String> statusMap = new Hashtable<>();
		statusMap.put("STATUS", status);
		auditNotificationHistory(templateName, format, moduleName, loginId, domainName, source, statusMap,recipientIds);
	}
	
	public static void auditNotificationHistory(String templateName, NOTIFICATION_FORMAT format, String moduleName, long loginId, String domainName, String source, Map<String,String> statusMap ,List<String> recipientIds) {
		try {
			if(recipientIds == null || recipientIds.isEmpty() || statusMap == null || statusMap.isEmpty()) {
				auditNotificationNotTriggered(templateName, format, moduleName, loginId, domainName, source);
				return;
			}
			// A recipient counts as successful only when its status equals this format-specific
			// success key exactly.
			String successMsg = format.equals(NOTIFICATION_FORMAT.EMAIL) ? "admp.reports.schedule_report.statmsg.successfully_sent" : "ads.common.text.smssent";	//NO I18N
			
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row notifyHistoryRow = new Row(NotificationConstants.NOTIFICATION_HISTORY_TABLE);
			notifyHistoryRow.set(NotificationConstants.TEMPLATE_NAME, templateName);
			notifyHistoryRow.set(NotificationConstants.FORMAT, format.name());
			notifyHistoryRow.set(NotificationConstants.MODULE, getModule(moduleName));
			notifyHistoryRow.set(NotificationConstants.LOGIN_ID, loginId);
			notifyHistoryRow.set(NotificationConstants.TRIGGERED_BY,HelpdeskUtil.getSamAccName(loginId));
			notifyHistoryRow.set(NotificationConstants.DOMAIN_NAME, domainName);
			// For Reports, the source is itself a module-like name such as "Scheduled Report" and
			// is turned into its display key; other modules keep the source text unchanged.
			notifyHistoryRow.set(NotificationConstants.SOURCE, moduleName.equals(NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_REPORTS) ? getModule(source) : source);
			notifyHistoryRow.set(NotificationConstants.AUDIT_TIME, new Timestamp(System.currentTimeMillis()));
			dataObj.addRow(notifyHistoryRow);
			
			// Each detail row copies this value, which is what links it to this header row.
			Object notifyId = notifyHistoryRow.get(NotificationConstants.NOTIFICATION_ID);
			
			for(String recipientId : recipientIds) {
				Row notifyHistoryDetailsRow = new Row(NotificationConstants.NOTIFICATION_HISTORY_DETAILS_TABLE);
				// The status lookup tries a status keyed by this recipient, then the shared
				// "STATUS" entry, then the sending-failed key. Example: map {"r1": "err",
				// "STATUS": success key} with recipients r1 and r2 gives r1 "err" with IS_SUCCESS
				// false, and r2 the success key with IS_SUCCESS true.
				String comment = statusMap.getOrDefault( recipientId,statusMap.getOrDefault("STATUS", "admp.reports.schedule_report.statmsg.sending_failed"));	//NO I18N
				notifyHistoryDetailsRow.set(NotificationConstants.NOTIFICATION_ID, notifyId);
				notifyHistoryDetailsRow.set(NotificationConstants.RECIPIENT_ID, recipientId);
				notifyHistoryDetailsRow.set(NotificationConstants.IS_SUCCESS, comment.equals(successMsg));
				notifyHistoryDetailsRow.set(NotificationConstants.STATUS_MESSAGE, comment);
				dataObj.addRow(notifyHistoryDetailsRow);
			}
			// The header and every detail row go in together from the same DataObject; an
			// exception is only printed, so the caller gets no signal that auditing failed.
			CommonUtil.getPersistence().add(dataObj);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites TRIGGERED_BY on every history row with this LOGIN_ID and leaves LOGIN_ID itself
	 * unchanged; returns false only when the update throws.
	 */
	public static boolean anonymizeTechName(long loginId, String anonymName)
	{
		try {
			UpdateQuery query = new UpdateQueryImpl(NotificationConstants.NOTIFICATION_HISTORY_TABLE);
			query.setCriteria(new Criteria(Column.getColumn(NotificationConstants.NOTIFICATION_HISTORY_TABLE,NotificationConstants.LOGIN_ID), loginId, QueryConstants.EQUAL));
			query.setUpdateColumn(NotificationConstants.TRIGGERED_BY, anonymName);
			CommonUtil.getPersistence().update(query);
		} catch(Exception e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	public static void cleanUpNotificationHistory() {
		try {
			// A null retention timestamp skips deletion; otherwise header rows with AUDIT_TIME at
			// or before it are deleted.
			Long timestamp = HistoryRetentionUtil.getRetentionTimestamp("NOTIFICATION_HISTORY");  //NO I18N
			if(timestamp!=null) {
				Timestamp targetTime = new Timestamp(timestamp);
				LOGGER.info("Going to delete notification history which is older than: "+targetTime);  //NO I18N
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(NotificationConstants.NOTIFICATION_HISTORY_TABLE, NotificationConstants.AUDIT_TIME), targetTime , QueryConstants.LESS_EQUAL));
				LOGGER.info("Successfully deleted older notification history");  //NO I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String getModule(String moduleName) {
		// A null moduleName makes this string switch throw NullPointerException; any unmatched
		// name, including one that is already a display key, is returned unchanged. Example:
		// "Workflow" becomes "admp.tab.workflow".
		switch(moduleName) {
			case NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_REPORTS :
				return "admp.tab.ad_reports";
			case NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_WORKFLOW :
				return "admp.tab.workflow";
			case NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_AUTOMATION :
				return "admp.tab.automation";
			case NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_ADMIN :
				return "admp.tab.admin";
			case NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT :
				return "admp.tab.ad_mgmt";
			case NotificationConstants.NOTIFICATION_CUSTOM_MODULE_SCHEDULE_REPORT :
				return "admp.reports.common.text.schedule_reports";
			case NotificationConstants.NOTIFICATION_CUSTOM_MODULE_ADVANCED_SCHEDULE_REPORT :
				return "admp.reports.common.text.advanced_schedule_reports";
			case NotificationConstants.NOTIFICATION_CUSTOM_MODULE_SCHEDULED_AUDIT_REPORT :
				return "admp.deleg.hdt_deleg.schedule_audit_report";
			case NotificationConstants.NOTIFICATION_CUSTOM_MODULE_ORCHESTRATION :
				return "admp.auto.mgmt_profile.orchestration_heading";
			case NotificationConstants.NOTIFICATION_CUSTOM_MODULE_RESTAPI :
				return "admp.workflow.listrequest.request_mode.rest_api_request";
			// This literal key maps to the same display key as "Management", so either input
			// yields one MODULE value.
			case "admp.deleg.hdt_deleg.cre_role.text.ad_management":
			    return "admp.tab.ad_mgmt";
			default :
				return moduleName;
		}
	}
	
	public static String getNotificationFormat(String format) {
		// valueOf is case-sensitive and throws IllegalArgumentException for anything other than
		// "EMAIL" or "SMS", the two names written to the FORMAT column.
		switch(NOTIFICATION_FORMAT.valueOf(format)) {
			case EMAIL : return NotificationConstants.EMAIL_FORMAT_ID_NAME; 
			case SMS : return NotificationConstants.SMS_FORMAT_ID_NAME; 
			default: throw new IllegalArgumentException(String.format("[Format: %s] is not supported", format));	//NO I18N
		}
	}
	
	public static Criteria getTimeIntervalCriteria(String startDate, String endDate, String tablName, String columnName, boolean isTimeStamp){
		try {
    		// A new formatter is created per call, so no SimpleDateFormat instance is shared
    		// between threads; the US locale makes month abbreviations such as "Jan" parse
    		// regardless of server locale.
    		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy",Locale.US); //NO I18N
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTime(sdf.parse(endDate));
			// Moving to the next midnight and stepping back one millisecond makes the end day
			// inclusive: an end string for day D yields D at 23:59:59.999 in the default time
			// zone.
			calendar.add(Calendar.DAY_OF_MONTH,1);
			calendar.add(Calendar.MILLISECOND,-1);
			Date startTime = sdf.parse(startDate);
			Date endTime = calendar.getTime();
			// Time-stamp columns get Date bounds; other columns are compared against epoch
			// milliseconds as Long values.
			if(isTimeStamp) {
				return new Criteria(Column.getColumn(tablName, columnName),new Date[]{startTime,endTime}  , QueryConstants.BETWEEN);
			}
			else {
				return new Criteria(Column.getColumn(tablName, columnName),new Long[]{startTime.getTime(),endTime.getTime()}  , QueryConstants.BETWEEN);	
			}
		}
		catch(Exception e) {
			// A parse failure returns a Criteria with no condition set, never null.
			e.printStackTrace();
			return new Criteria();
		}
	}
}
