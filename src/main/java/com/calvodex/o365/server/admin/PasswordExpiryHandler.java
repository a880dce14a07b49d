package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The password expiry notification schedules (O365PasswordExpScheduleDetails, one scheduler
 * schedule per SCHEDULE_ID).
 */
public class PasswordExpiryHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	private static final String MAIL_DETAILS = "O365PasswordExpMailDetails";
	private static final String NOTIFY_DETAILS = "O365PasswordExpNotifyDetails";
	private static final long DAY = TimeUnit.DAYS.toMillis(1);
	/** Notifications are kept this long; older ones are removed after each run. */
	private static final int NOTIFICATION_RETENTION_DAYS = 90;

	/** Disables the scheduled tasks of every password expiry notification schedule. */
	public static void disablePasswordExpiryNotification() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365PasswordExpScheduleDetails"));
			sq.addSelectColumn(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"));
			DerivedColumn scheduleIds = new DerivedColumn("PASSWORD_EXPIRY_SCHEDULE_IDS", sq);
			UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
			// One update disables the scheduler tasks of every listed schedule through a subquery;
			// the schedule rows themselves stay.
			updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN));
			updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
			CommonUtil.getPersistenceLite().update(updateQuery);
			logger.log(Level.INFO, "Password expiry notification schedules disabled");
		} catch (Exception e) {
			// Errors are logged at INFO and not rethrown, here and in the other public methods, so
			// callers never see a failure.
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/** Records the start of a run of the schedule (LAST_RUN_TIME of O365PasswordExpScheduleDetails). */
	public static void updateLastRunTime(Long scheduleId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365PasswordExpScheduleDetails");
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("LAST_RUN_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Mails the users of the account whose password expires in as many days as a mail of the
	 * schedule (O365PasswordExpMailDetails: NOTIFY_BEFORE_DAYS, MAIL_SUBJECT, MAIL_MESSAGE,
	 * MAIL_ATTACHMENT) is set for, from the password expiry reports just generated; users of the
	 * schedule's domains and groups only when it names any, and without the disabled and unlicensed
	 * users when the schedule excludes them. A user is mailed once per mail (the notification is
	 * kept in O365PasswordExpNotifyDetails), unless the schedule retries notifications.
	 */
	public static void sendMailToUser(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, String accountName) {
		try {
			Long userId = (Long) notifyRow.get("USER_ID");
			// With groups but no domains, only group members count, so the list starts empty.
			// Otherwise it starts from the domain-filtered users report. Either way the list must
			// be mutable, because group members are appended below.
			List<JSONObject> users = dObj.getRows("O365PasswordExpSchedGroups").hasNext() && !dObj.getRows("O365PasswordExpSchedDomains").hasNext()
					? new ArrayList<JSONObject>() : getScheduleUsers(dObj, notifyRow, accountId, userId, "PASSWORD_EXPIRY_USERS");
			if (dObj.getRows("O365PasswordExpSchedGroups").hasNext()) {
				List<String> upns = new ArrayList<>();
				for (JSONObject user : users) {
					upns.add(user.optString("USER_PRINCIPAL_NAME", null));
				}
				for (JSONObject member : getScheduleUsers(dObj, notifyRow, accountId, userId, "PASSWORD_EXPIRY_GROUP_MEMBERS")) {
					// Users are matched by UPN, so a user found in both reports, or in several
					// groups, gets each mail once.
					if (!upns.contains(member.optString("USER_PRINCIPAL_NAME", null))) {
						upns.add(member.optString("USER_PRINCIPAL_NAME", null));
						users.add(member);
					}
				}
			}
			boolean retry = Boolean.TRUE.equals(notifyRow.get("RETRY_NOTIFICATION"));
			Iterator<?> mails = dObj.getRows(MAIL_DETAILS, new Criteria(Column.getColumn(MAIL_DETAILS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			while (mails.hasNext()) {
				Row mail = (Row) mails.next();
				// A null NOTIFY_BEFORE_DAYS throws here, and the outer catch then ends the run for
				// all remaining mails.
				int notifyBeforeDays = ((Number) mail.get("NOTIFY_BEFORE_DAYS")).intValue();
				for (JSONObject user : users) {
					Long daysToExpire = getDaysToExpire(user);
					// daysToExpire is unboxed, so this compares values, not references. A mail
					// goes out only on the day the count equals NOTIFY_BEFORE_DAYS, so a run
					// skipped on that day sends nothing for that mail. Users past expiry match
					// only a mail set for zero or fewer days.
					if (daysToExpire == null || daysToExpire != notifyBeforeDays) {
						continue;
					}
					String upn = user.optString("USER_PRINCIPAL_NAME", null);
					// Sent mails are recorded per schedule, account, UPN and mail row, so each
					// mail of a schedule reaches a user once. With retry, the same mail is sent on
					// every run that matches.
					if (!retry && isNotified(scheduleId, accountId, upn, mail.get("MAIL_DETAILS_ID"))) {
						continue;
					}
					JSONObject mailProps = new JSONObject();
					mailProps.put("TO_ADDRESSES", getMailAddress(user));
					mailProps.put("SUBJECT", replaceMacros((String) mail.get("MAIL_SUBJECT"), user, accountName, daysToExpire));
					mailProps.put("MESSAGE", replaceMacros((String) mail.get("MAIL_MESSAGE"), user, accountName, daysToExpire));
					mailProps.put("ENABLE_HTML_FORMAT", true);
					if (mail.get("MAIL_ATTACHMENT") != null) {
						// The attachments are stored as JSON array text. Text that is not a JSON
						// array throws outside the per-user try and ends the whole method.
						JSONArray attachments = new JSONArray((String) mail.get("MAIL_ATTACHMENT"));
						if (attachments.length() > 0) {
							mailProps.put("FILE_NAME", attachments);
							mailProps.put("ATTACHMENT_TYPE", "FILE");
						}
					}
					try {
						MailAction.sendMail(mailProps);
						// The notification is recorded only after the mail is sent, so a failed
						// send is tried again on a later matching run. Zero days left counts as
						// expired.
						addNotification(scheduleId, accountId, user, mail.get("MAIL_DETAILS_ID"), daysToExpire <= 0);
					} catch (Exception e) {
						logger.log(Level.INFO, "Password expiry notification not sent to " + upn, e);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Mails each manager (MANAGER_EMAIL of the password expiry users with manager report) the list
	 * of their users the schedule notified for the account since the given time.
	 */
	public static void sendMailToManager(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, Date currentTime) {
		try {
			JSONArray notified = getNotifications(scheduleId, accountId, currentTime);
			if (notified.length() == 0) {
				return;
			}
			Map<String, String> userVsManager = new LinkedHashMap<>();
			for (JSONObject user : getReportRows("PASSWORD_EXPIRY_USERS_WITH_MANAGER", accountId, (Long) notifyRow.get("USER_ID"))) {
				String manager = user.optString("MANAGER_EMAIL", null);
				// Blank values and the literal text "null" both mean no manager.
				if (manager != null && !manager.trim().isEmpty() && !"null".equals(manager)) {
					// Entries are keyed by UPN, so a UPN listed twice keeps its last manager.
					userVsManager.put(user.optString("USER_PRINCIPAL_NAME", null), manager);
				}
			}
			Map<String, JSONArray> managerVsUsers = new LinkedHashMap<>();
			for (int i = 0; i < notified.length(); i++) {
				JSONObject notification = notified.getJSONObject(i);
				// Notified users without a manager get no manager mail.
				String manager = userVsManager.get(notification.optString("USER_PRINCIPAL_NAME", null));
				if (manager != null) {
					// LinkedHashMap keeps managers in the order their first user was notified.
					managerVsUsers.computeIfAbsent(manager, k -> new JSONArray()).put(notification);
				}
			}
			for (Map.Entry<String, JSONArray> entry : managerVsUsers.entrySet()) {
				JSONObject mailProps = new JSONObject();
				mailProps.put("TO_ADDRESSES", entry.getKey());
				mailProps.put("SUBJECT", "Password expiry notification of your users");
				mailProps.put("MESSAGE", getNotificationTable(entry.getValue()));
				mailProps.put("ENABLE_HTML_FORMAT", true);
				try {
					MailAction.sendMail(mailProps);
				} catch (Exception e) {
					logger.log(Level.INFO, "Password expiry notification not sent to manager " + entry.getKey(), e);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Mails the schedule's admin addresses (ADMIN_MAIL_ADDRESS, comma separated) the users the
	 * schedule notified, in every account, since the run started.
	 */
	public static void sendMailToAdmin(DataObject dObj, Row notifyRow, Long scheduleId, Date scheduleStartTime) {
		try {
			String adminAddresses = (String) notifyRow.get("ADMIN_MAIL_ADDRESS");
			if (adminAddresses == null || adminAddresses.trim().isEmpty()) {
				logger.log(Level.INFO, "No admin mail address for password expiry schedule " + scheduleId);
				return;
			}
			// A null account id drops the account filter, so the summary spans every account of
			// the schedule. It is sent even when no one was notified, as a header-only table.
			JSONArray notified = getNotifications(scheduleId, null, scheduleStartTime);
			JSONObject mailProps = new JSONObject();
			mailProps.put("TO_ADDRESSES", adminAddresses);
			mailProps.put("SUBJECT", "Password expiry notification summary");
			mailProps.put("MESSAGE", getNotificationTable(notified));
			mailProps.put("ENABLE_HTML_FORMAT", true);
			// Unlike the manager mails, a failed send here is left to the outer catch.
			MailAction.sendMail(mailProps);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/** Removes the notifications older than the retention period (NOTIFIED_TIME). */
	public static void deleteOldNotifications() {
		try {
			// DAY is a long, so the product is computed in long: 90 * 86,400,000 = 7,776,000,000
			// ms. In int arithmetic this would overflow, since the int limit is about 2.1 billion.
			Timestamp oldest = new Timestamp(System.currentTimeMillis() - NOTIFICATION_RETENTION_DAYS * DAY);
			// This deletes across all schedules and accounts, not only the one that just ran.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(NOTIFY_DETAILS, "NOTIFIED_TIME"), oldest, QueryConstants.LESS_THAN));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/** The rows (result column to value) of the latest generation of the report for the account. */
	private static List<JSONObject> getReportRows(String reportName, Long accountId, Long userId) throws Exception {
		JSONObject request = new JSONObject();
		request.put("REPORT_ID", ReportHandler.getReportId(reportName));
		request.put("O365_ACCOUNT_ID", accountId);
		// putOpt leaves USER_ID out when it is null.
		request.putOpt("USER_ID", userId);
		// Integer.MAX_VALUE as the page size fetches every row in one page.
		request.put("RECORDS_PER_PAGE", Integer.MAX_VALUE);
		JSONArray rows = ReportsActionHandler.getReport(request).optJSONArray("ROWS");
		List<JSONObject> users = new ArrayList<>();
		// A response without ROWS gives an empty list.
		for (int i = 0; rows != null && i < rows.length(); i++) {
			users.add(rows.getJSONObject(i).getJSONObject("VALUES"));
		}
		return users;
	}

	/** The report's users the schedule is for: its domains and groups, less the excluded users. */
	private static List<JSONObject> getScheduleUsers(DataObject dObj, Row notifyRow, Long accountId, Long userId, String reportName) throws Exception {
		List<String> domains = new ArrayList<>();
		Iterator<?> domainRows = dObj.getRows("O365PasswordExpSchedDomains");
		while (domainRows.hasNext()) {
			// Domain names are lower-cased to match the lower-cased UPN domain below; group names
			// are compared as stored.
			domains.add(String.valueOf(((Row) domainRows.next()).get("DOMAIN_NAME")).toLowerCase());
		}
		List<String> groups = new ArrayList<>();
		Iterator<?> groupRows = dObj.getRows("O365PasswordExpSchedGroups");
		while (groupRows.hasNext()) {
			groups.add(String.valueOf(((Row) groupRows.next()).get("GROUP_NAME")));
		}
		boolean excludeDisabled = Boolean.TRUE.equals(notifyRow.get("EXCLUDE_DISABLED_USERS"));
		boolean excludeUnlicensed = Boolean.TRUE.equals(notifyRow.get("EXCLUDE_UNLICENSED_USERS"));
		List<JSONObject> users = new ArrayList<>();
		for (JSONObject user : getReportRows(reportName, accountId, userId)) {
			String upn = user.optString("USER_PRINCIPAL_NAME", "");
			// The domain is the text after the last '@'. A UPN without '@' gives "", which no
			// listed domain matches.
			String domain = upn.indexOf('@') >= 0 ? upn.substring(upn.lastIndexOf('@') + 1).toLowerCase() : "";
			// The group members report is filtered only by group, and the users report only by
			// domain. An empty list of either means no filter.
			if ("PASSWORD_EXPIRY_GROUP_MEMBERS".equals(reportName) ? !groups.isEmpty() && !groups.contains(user.optString("GROUP_NAME", null)) : !domains.isEmpty() && !domains.contains(domain)) {
				continue;
			}
			// A user without IS_LICENSED is not treated as unlicensed, and a missing
			// BLOCK_CREDENTIAL reads as false.
			if ((excludeDisabled && user.optBoolean("BLOCK_CREDENTIAL")) || (excludeUnlicensed && user.has("IS_LICENSED") && !user.optBoolean("IS_LICENSED"))) {
				continue;
			}
			users.add(user);
		}
		return users;
	}

	/** Whole days from today to the user's PASSWORD_EXPIRY_DATE (negative once expired); null when it never expires. */
	private static Long getDaysToExpire(JSONObject user) {
		Object expiry = user.opt("PASSWORD_EXPIRY_DATE");
		long expiryTime;
		if (expiry instanceof Date) {
			expiryTime = ((Date) expiry).getTime();
		} else if (expiry instanceof Number) {
			expiryTime = ((Number) expiry).longValue();
		} else {
			// Any other type, such as a date given as text, also yields null.
			return null;
		}
		// A zero or negative expiry time is read as "never expires", and the user gets no mail.
		if (expiryTime <= 0) {
			return null;
		}
		// Both times are cut to whole days since the epoch in UTC, so the count changes at UTC
		// midnight, not local midnight. Example: now = 10.5 days and expiry = 13.9 days (in ms)
		// give 13 - 10 = 3.
		long today = System.currentTimeMillis() / DAY;
		return expiryTime / DAY - today;
	}

	private static String getMailAddress(JSONObject user) {
		String mail = user.optString("PRIMARY_SMTP_ADDRESS", null);
		// A blank or "null" primary address falls back to the UPN.
		return mail != null && !mail.trim().isEmpty() && !"null".equals(mail) ? mail : user.optString("USER_PRINCIPAL_NAME", null);
	}

	/** Fills %userName%, %userPrincipalName%, %tenantName%, %daysToExpire% and %expiryDate% of a mail text. */
	private static String replaceMacros(String text, JSONObject user, String accountName, Long daysToExpire) {
		if (text == null) {
			return "";
		}
		// Negative day counts show as 0 in %daysToExpire%. %expiryDate% is the raw value as text
		// (a Date's toString or epoch milliseconds), or "null" when missing. daysToExpire must not
		// be null; the caller skips such users.
		return text.replace("%userName%", user.optString("DISPLAY_NAME", ""))
				.replace("%userPrincipalName%", user.optString("USER_PRINCIPAL_NAME", ""))
				.replace("%tenantName%", accountName == null ? "" : accountName)
				.replace("%daysToExpire%", String.valueOf(Math.max(daysToExpire, 0L)))
				.replace("%expiryDate%", String.valueOf(user.opt("PASSWORD_EXPIRY_DATE")));
	}

	/**
	 * True when this mail row was already sent to the UPN for this schedule and account.
	 */
	private static boolean isNotified(Long scheduleId, Long accountId, String upn, Object mailDetailsId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(NOTIFY_DETAILS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(NOTIFY_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn(NOTIFY_DETAILS, "USER_PRINCIPAL_NAME"), upn, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn(NOTIFY_DETAILS, "MAIL_DETAILS_ID"), mailDetailsId, QueryConstants.EQUAL));
		return !CommonUtil.getPersistenceLite().get(NOTIFY_DETAILS, criteria).isEmpty();
	}

	/**
	 * Inserts one O365PasswordExpNotifyDetails row per mail sent, in its own write.
	 */
	private static void addNotification(Long scheduleId, Long accountId, JSONObject user, Object mailDetailsId, boolean isExpired) throws Exception {
		Row row = new Row(NOTIFY_DETAILS);
		row.set("SCHEDULE_ID", scheduleId);
		row.set("O365_ACCOUNT_ID", accountId);
		row.set("MAIL_DETAILS_ID", mailDetailsId);
		row.set("USER_PRINCIPAL_NAME", user.optString("USER_PRINCIPAL_NAME", null));
		row.set("DISPLAY_NAME", user.optString("DISPLAY_NAME", null));
		// A Date is stored as a Timestamp; a number is stored as it is.
		row.set("PASSWORD_EXPIRY_DATE", user.opt("PASSWORD_EXPIRY_DATE") instanceof Date ? new Timestamp(((Date) user.opt("PASSWORD_EXPIRY_DATE")).getTime()) : user.opt("PASSWORD_EXPIRY_DATE"));
		row.set("IS_EXPIRED", isExpired);
		// NOTIFIED_TIME drives both the since-queries of the summary mails and the retention
		// delete.
		row.set("NOTIFIED_TIME", new Timestamp(System.currentTimeMillis()));
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistenceLite().add(dataObject);
	}

	/** The notifications of the schedule (of the account, when given) made since the time. */
	private static JSONArray getNotifications(Long scheduleId, Long accountId, Date since) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(NOTIFY_DETAILS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(NOTIFY_DETAILS, "NOTIFIED_TIME"), new Timestamp(since.getTime()), QueryConstants.GREATER_EQUAL));
		if (accountId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(NOTIFY_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		}
		JSONArray notifications = new JSONArray();
		Iterator<?> rows = CommonUtil.getPersistenceLite().get(NOTIFY_DETAILS, criteria).getRows(NOTIFY_DETAILS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			notifications.put(new JSONObject().put("USER_PRINCIPAL_NAME", row.get("USER_PRINCIPAL_NAME")).put("DISPLAY_NAME", row.get("DISPLAY_NAME"))
					.put("PASSWORD_EXPIRY_DATE", row.get("PASSWORD_EXPIRY_DATE")).put("IS_EXPIRED", row.get("IS_EXPIRED")));
		}
		return notifications;
	}

	/** An HTML table of the notified users: name, principal name, password expiry date. */
	private static String getNotificationTable(JSONArray notifications) {
		StringBuilder table = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr><th>Name</th><th>User Principal Name</th><th>Password Expiry Date</th></tr>");
		for (int i = 0; i < notifications.length(); i++) {
			JSONObject notification = notifications.getJSONObject(i);
			// JSONObject.put drops keys whose value is null, so a null column shows "-".
			table.append("<tr><td>").append(notification.optString("DISPLAY_NAME", "-")).append("</td><td>")
					.append(notification.optString("USER_PRINCIPAL_NAME", "-")).append("</td><td>")
					.append(notification.optString("PASSWORD_EXPIRY_DATE", "-")).append("</td></tr>");
		}
		return table.append("</table>").toString();
	}
}
