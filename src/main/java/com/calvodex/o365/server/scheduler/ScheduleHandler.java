package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.scheduler.ScheduleConstants.Module;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ScheduleStatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The run records of the scheduled reports (O365ScheduleAuditStatus per run,
 * O365ScheduleReportAudit per report of a run), what a schedule's owner may still run, and the
 * mails of a schedule.
 */
public class ScheduleHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	/** Records the status and stage details of one report of a run in its audit row. */
	public static void updateScheduleReportAudit(ScheduleStatus status, ScheduleReport scheduleReport) {
		// A report without an audit id has no row to write to and is skipped.
		if (scheduleReport == null || scheduleReport.getAuditId() == null) {
			return;
		}
		try {
			DataObject auditDO = CommonUtil.getPersistenceLite().get(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE,
					new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, "UNIQUE_ID"), scheduleReport.getAuditId(), QueryConstants.EQUAL));
			// A missing audit row leaves nothing to update. This and every persistence failure are
			// only logged, never thrown to the run.
			if (!auditDO.isEmpty()) {
				Row auditRow = auditDO.getFirstRow(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE);
				auditRow.set("STATUS", status.name());
				// The stages are stored as JSON array text; getScheduleJobDetails parses MESSAGE
				// back when it starts with "[".
				auditRow.set("MESSAGE", scheduleReport.statusToArray());
				auditDO.updateRow(auditRow);
				CommonUtil.getPersistenceLite().update(auditDO);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ScheduleHandler:: unable to update the report audit " + scheduleReport.getAuditId(), e);
		}
	}

	/**
	 * Writes the run details (AUDIT_ID and the columns named by the other keys) to the run's
	 * O365ScheduleAuditStatus row; the row is added when missing and addIfMissing is set.
	 */
	public static void setScheduleAuditStatus(JSONObject auditDetails, boolean addIfMissing) {
		try {
			// Without AUDIT_ID, getLong throws into the catch below and the call only logs.
			Long auditId = auditDetails.getLong(ScheduleConstants.AUDIT_ID);
			DataObject auditDO = CommonUtil.getPersistenceLite().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE,
					new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, ScheduleConstants.AUDIT_ID), auditId, QueryConstants.EQUAL));
			boolean isNew = auditDO.isEmpty();
			// Without addIfMissing, an unknown run is ignored, so this call then only changes
			// existing rows.
			if (isNew && !addIfMissing) {
				return;
			}
			Row auditRow = isNew ? new Row(ScheduleConstants.SCHEDULE_AUDIT_TABLE) : auditDO.getFirstRow(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
			// Every key, AUDIT_ID included, is written as a column. The details may therefore hold
			// only column names of O365ScheduleAuditStatus; one bad key fails the whole write.
			for (String key : auditDetails.keySet()) {
				auditRow.set(key, auditDetails.get(key));
			}
			if (isNew) {
				auditDO.addRow(auditRow);
			} else {
				auditDO.updateRow(auditRow);
			}
			CommonUtil.getPersistenceLite().update(auditDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "ScheduleHandler:: unable to update the schedule audit " + auditDetails.opt(ScheduleConstants.AUDIT_ID), e);
		}
	}

	/** The accounts delegated to the user (every configured account for the default admin). */
	public static HashSet<Long> getDelegatedAccountIds(Module module, Long userId) {
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		// The default admin gets every account in the accounts cache. Either way the result is a
		// new set, so callers may change it.
		if (authObject.isDefaultAdmin) {
			return new HashSet<>(Office365Handler.getAccountsCache().keySet());
		}
		return new HashSet<>(authObject.delegatedAccounts);
	}

	/**
	 * The ids of the module's items (reports, report profiles or monitor report profiles) the user
	 * may run for the account; every item for the default admin.
	 */
	public static HashSet<Long> getDelegatedActions(Module module, Long userId, Long accountId) {
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		HashSet<Long> actions = new HashSet<>();
		if (authObject.isDefaultAdmin) {
			String table;
			// AUDIT, ALERT and any module other than REPORT and MONITOR read the report profiles.
			switch (module) {
				case REPORT:
					table = "O365Reports";
					break;
				case MONITOR:
					table = "O365MonitorReportProfiles";
					break;
				default:
					table = "O365ReportProfiles";
					break;
			}
			List<Long> ids = DBUtil.getColumnValuesAsArray(table, module.getKeyColumn(), (Criteria) null);
			// Going through toString turns whatever numeric type the column comes back as into a
			// Long.
			for (Object id : ids) {
				actions.add(Long.valueOf(id.toString()));
			}
			return actions;
		}
		HashSet<Long> delegated;
		switch (module) {
			case REPORT:
				delegated = authObject.getDelegatedReports(accountId);
				break;
			case MONITOR:
				delegated = authObject.getDelegatedMonitors(accountId);
				break;
			default:
				delegated = authObject.getDelegatedReportProfile(accountId);
				break;
		}
		// No delegation for the account gives an empty set, never null.
		if (delegated != null) {
			actions.addAll(delegated);
		}
		return actions;
	}

	/**
	 * The details of one run: STATUS, the columns of its O365ScheduleAuditStatus row (counts, times,
	 * directory), and ERRORS, one entry (REPORT_NAME, ACCOUNT_NAME, STATUS, MESSAGE with the stages)
	 * for each report of the run that did not succeed.
	 */
	public static JSONObject getScheduleJobDetails(Long auditId) throws Exception {
		JSONObject details = new JSONObject();
		JSONObject status = new JSONObject();
		DataObject auditDO = CommonUtil.getPersistenceLite().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE,
				new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, ScheduleConstants.AUDIT_ID), auditId, QueryConstants.EQUAL));
		// A missing run gives an empty STATUS object, not an error.
		if (!auditDO.isEmpty()) {
			Row auditRow = auditDO.getFirstRow(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
			// Null columns are left out. Timestamps become epoch millis so the JSON holds plain
			// numbers.
			for (String column : auditRow.getColumns()) {
				Object value = auditRow.get(column);
				if (value != null) {
					status.put(column, value instanceof java.sql.Timestamp ? ((java.sql.Timestamp) value).getTime() : value);
				}
			}
		}
		JSONArray errors = new JSONArray();
		// Every report whose status is anything but SUCCESS is listed, whatever that status is.
		Criteria failed = new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, ScheduleConstants.AUDIT_ID), auditId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, "STATUS"), ScheduleStatus.SUCCESS.name(), QueryConstants.NOT_EQUAL));
		DataObject reportAuditDO = CommonUtil.getPersistenceLite().get(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, failed);
		Iterator<?> rows = reportAuditDO.getRows(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject error = new JSONObject();
			error.put("REPORT_NAME", row.get("REPORT_NAME"));
			error.put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"));
			error.put("STATUS", row.get("STATUS"));
			Object message = row.get("MESSAGE");
			if (message != null) {
				String text = message.toString().trim();
				// Stage lists stored as JSON array text come back as arrays and any other message
				// stays a string. A message starting with "[" that is not valid JSON throws.
				error.put("MESSAGE", text.startsWith("[") ? new JSONArray(text) : text);
			}
			errors.put(error);
		}
		details.put("STATUS", status);
		details.put("ERRORS", errors);
		return details;
	}

	/**
	 * Sends the mails of a schedule and tells the executor (when given) how it went: null when every
	 * mail was sent, else the last error.
	 */
	public static void sendMail(JSONArray mails, ScheduleReport scheduleReport, ScheduleExecutorImpl scheduleExecutor) {
		String errorMessage = null;
		// A failed mail does not stop the rest. Only one error key is kept, and it is the same for
		// every failure.
		for (int i = 0; i < mails.length(); i++) {
			try {
				MailAction.sendMail(mails.getJSONObject(i));
			} catch (Exception e) {
				logger.log(Level.INFO, "ScheduleHandler:: unable to send the schedule mail", e);
				errorMessage = "o365.admin.schedule_reports.mail_failed";
			}
		}
		// The executor hears once, after all mails. An empty list reports null, the same as
		// success.
		if (scheduleExecutor != null) {
			scheduleExecutor.updateMailSendStatus(scheduleReport, errorMessage);
		}
	}

	/**
	 * Starts the record of a new run of the schedule (an O365ScheduleAuditStatus row with its
	 * SCHEDULE_ID and START_TIME) and returns the run's AUDIT_ID.
	 */
	public static Long addScheduleAudit(Long scheduleId) throws Exception {
		DataObject auditDO = CommonUtil.getPersistenceLite().constructDataObject();
		Row auditRow = new Row(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
		auditRow.set("SCHEDULE_ID", scheduleId);
		auditRow.set("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
		auditDO.addRow(auditRow);
		// AUDIT_ID is filled in by the add, so it is read from the returned DataObject, not from
		// auditRow.
		auditDO = CommonUtil.getPersistenceLite().add(auditDO);
		return (Long) auditDO.getFirstValue(ScheduleConstants.SCHEDULE_AUDIT_TABLE, ScheduleConstants.AUDIT_ID);
	}

	/**
	 * The notification templates chosen for the schedule (O365ScheduleReportVsNotificationTemplates):
	 * as mails ready to send (SUBJECT, MESSAGE, TO_ADDRESSES, ... with the %macros% left for the run
	 * to fill) when asMails is set, else as the templates' details.
	 */
	public static JSONArray getMailTemplates(Long scheduleReportId, boolean asMails, Long userId) throws Exception {
		JSONArray mailTemplates = new JSONArray();
		DataObject mappingDO = CommonUtil.getPersistenceLite().get(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE,
				new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE, ScheduleConstants.SCHEDULE_REPORT_ID), scheduleReportId, QueryConstants.EQUAL));
		List<Long> templateIds = new java.util.ArrayList<>();
		Iterator<?> rows = mappingDO.getRows(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE);
		while (rows.hasNext()) {
			templateIds.add((Long) ((Row) rows.next()).get("NOTIFICATION_TEMPLATE_ID"));
		}
		// With no mapped template, the empty array is returned without calling the template
		// handlers.
		if (templateIds.isEmpty()) {
			return mailTemplates;
		}
		if (asMails) {
			for (com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate template : com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId)) {
				mailTemplates.put(com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler.getMailProperties(template, userId, null));
			}
		} else {
			for (Long templateId : templateIds) {
				mailTemplates.put(com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplate(templateId, false, userId, false));
			}
		}
		return mailTemplates;
	}

	/**
	 * Ends the schedules still running when the server stops: each records its unfinished reports
	 * as failed, as on an unexpected error.
	 */
	public static void shutdownSchedules() {
		logger.log(Level.INFO, "ScheduleHandler - ending the running schedules on shutdown");
		// This exception is what each running schedule records as the reason its unfinished
		// reports failed.
		ScheduleExecutorImpl.completeSchedules(new Exception("Server shutdown"));
	}

	/**
	 * The dates of a stored DB_TIME_PERIOD, as START_DATE and END_DATE (epoch millis): a custom
	 * period (a JSON object with START_DATE and END_DATE) as stored, a named period (TODAY,
	 * YESTERDAY, LAST_7_DAYS, LAST_30_DAYS, LAST_90_DAYS) as of now in server time, each date moved
	 * by offsetMillis.
	 */
	public static JSONObject getDateObject(Object timePeriod, long offsetMillis) {
		JSONObject dateObject = getPeriodDates(timePeriod);
		// Both dates shift, custom ones too, and IS_CUSTOM stays in the result. For example,
		// offsetMillis 3600000 moves each date by one hour.
		dateObject.put("START_DATE", dateObject.getLong("START_DATE") + offsetMillis);
		dateObject.put("END_DATE", dateObject.getLong("END_DATE") + offsetMillis);
		return dateObject;
	}

	/**
	 * The dates of a stored DB_TIME_PERIOD as getDateObject(timePeriod, 0) gives them; with a time
	 * zone (of the user, offsetMillis ahead of GMT), a named period starts at the start of its first
	 * day in that zone instead, and IS_UTC is set.
	 */
	public static JSONObject getDateObject(Object timePeriod, java.util.TimeZone timeZone, Long offsetMillis) {
		JSONObject dateObject = getPeriodDates(timePeriod);
		// Custom periods are absolute and are left as stored.
		if (timeZone != null && !dateObject.optBoolean("IS_CUSTOM")) {
			long start = dateObject.getLong("START_DATE");
			// With no offsetMillis, the zone's offset at the period start is used, which follows
			// daylight saving.
			long offset = offsetMillis != null ? offsetMillis : timeZone.getOffset(start);
			// The start moves from server midnight to the user's midnight of the same date. For
			// example, a server at GMT+5:30 (19800000) and a user at GMT-5 (-18000000) add
			// 37800000 ms, or 10.5 hours. END_DATE is not moved.
			dateObject.put("START_DATE", start + java.util.TimeZone.getDefault().getOffset(start) - offset);
			dateObject.put("IS_UTC", true);
		}
		// IS_CUSTOM only marks custom periods for the step above and never reaches the caller
		// here.
		dateObject.remove("IS_CUSTOM");
		return dateObject;
	}

	private static JSONObject getPeriodDates(Object timePeriod) {
		JSONObject dateObject = new JSONObject();
		String period = String.valueOf(timePeriod).trim();
		// A JSON object or its text is a custom period. A missing START_DATE or END_DATE throws
		// JSONException.
		if (timePeriod instanceof JSONObject || period.startsWith("{")) {
			JSONObject custom = timePeriod instanceof JSONObject ? (JSONObject) timePeriod : new JSONObject(period);
			dateObject.put("START_DATE", custom.getLong("START_DATE"));
			dateObject.put("END_DATE", custom.getLong("END_DATE"));
			dateObject.put("IS_CUSTOM", true);
			return dateObject;
		}
		for (com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset range : com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset.values()) {
			// Names match case-insensitively. The range is computed at call time, so the dates
			// follow the current clock.
			if (range.name().equalsIgnoreCase(period)) {
				com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset.DateRange dates = range.getDateRange();
				dateObject.put("START_DATE", dates.getStartTime());
				dateObject.put("END_DATE", dates.getEndTime());
				return dateObject;
			}
		}
		// A null period becomes the text "null" and also ends here.
		throw new IllegalArgumentException("Unknown time period: " + period);
	}

	/** Enables the module's scheduled reports of the account. */
	public static void enableSchedulers(Module module, Long accountId) throws Exception {
		setSchedulersStatus(module, new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL), null, true);
	}

	/** Disables the module's scheduled reports of the account. */
	public static void disableSchedulers(Module module, Long accountId) throws Exception {
		setSchedulersStatus(module, new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL), null, false);
	}

	/** Disables every scheduled report of the module. */
	public static void disableSchedulers(Module module) throws Exception {
		setSchedulersStatus(module, null, null, false);
	}

	/** Disables the module's scheduled reports that hold a report profile of a service not in the given set. */
	public static void disableSchedulers(Module module, HashSet services) throws Exception {
		// The services set is passed on so the profile joins are added. Without those joins,
		// O365ProfileDetails would not be in the query.
		setSchedulersStatus(module, new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), services.toArray(), QueryConstants.NOT_IN), services, false);
	}

	private static void setSchedulersStatus(Module module, Criteria criteria, HashSet services, boolean enable) throws Exception {
		String table = ScheduleConstants.SCHEDULE_REPORTS_TABLE;
		com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "SCHEDULE_ID"));
		// The joins serve only the service criteria, which reach O365ProfileDetails through the
		// mapping and profile tables.
		if (services != null) {
			sq.addJoin(new com.adventnet.ds.query.Join(table, module.getMappingTable(), new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, 2));
			sq.addJoin(new com.adventnet.ds.query.Join(module.getMappingTable(), "O365ReportProfiles", new String[]{module.getKeyColumn()}, new String[]{"REPORT_PROFILE_ID"}, 2));
			sq.addJoin(new com.adventnet.ds.query.Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
		}
		// The module condition always applies, so a call for one module never touches another
		// module's schedules.
		Criteria crit = new Criteria(Column.getColumn(table, "MODULE"), module.getValue(), QueryConstants.EQUAL);
		sq.setCriteria(criteria != null ? crit.and(criteria) : crit);
		// The schedule ids form a subquery, so the update runs as one statement instead of reading
		// the ids first.
		com.adventnet.ds.query.DerivedColumn scheduleIds = new com.adventnet.ds.query.DerivedColumn("SCHEDULE_IDS", sq);
		com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl("Task_Input");
		updateQuery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN));
		// Only ADMIN_STATUS in Task_Input changes; the O365ScheduleReports rows stay as they are.
		updateQuery.setUpdateColumn("ADMIN_STATUS", enable ? com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE : com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/** Runs the schedule now, as executeSchedule(scheduleId, null, isManualRun) does. */
	public static void executeSchedule(Long scheduleId, boolean isManualRun) throws Exception {
		executeSchedule(scheduleId, null, isManualRun);
	}

	/**
	 * Runs the schedule (its O365ScheduleReports row) with the executor of its module: report
	 * profiles for AUDIT and ALERT, monitor profiles for MONITOR. The executor gets the row's
	 * columns, SELECTED_REPORT_IDS (the ids of the module's mapping table for the row), no custom
	 * export names, RUN_NOW for a manual run and the audit of the run when one is given. A schedule
	 * still running is not started again.
	 */
	public static void executeSchedule(Long scheduleId, Long auditId, boolean isManualRun) throws Exception {
		// This is checked before any read, so a second trigger during a run returns quietly
		// instead of failing.
		if (ScheduleExecutorImpl.isScheduleRunning(scheduleId)) {
			logger.log(Level.INFO, "ScheduleHandler - schedule " + scheduleId + " is already running");
			return;
		}
		String table = ScheduleConstants.SCHEDULE_REPORTS_TABLE;
		DataObject scheduleDO = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (scheduleDO.isEmpty()) {
			throw new Exception("No scheduled report has the schedule " + scheduleId);
		}
		Row scheduleRow = scheduleDO.getFirstRow(table);
		JSONObject scheduleDetails = new JSONObject();
		for (String column : scheduleRow.getColumns()) {
			// Null columns are left out, so the executor sees only keys that have values.
			if (scheduleRow.get(column) != null) {
				scheduleDetails.put(column, scheduleRow.get(column));
			}
		}
		// MODULE is read as a Number so both an Integer and a Long column value work.
		Module module = Module.getModule(((Number) scheduleRow.get("MODULE")).intValue());
		ScheduleExecutorImpl executor;
		if (module == Module.MONITOR) {
			executor = new MonitorProfilesSchedulerExecutor();
		} else if (module == Module.AUDIT || module == Module.ALERT) {
			executor = new ReportProfilesSchedulerExecutor();
		} else {
			// REPORT schedules have no executor here and fail before anything runs.
			throw new UnsupportedOperationException("No schedule executor for the module " + module + " of schedule " + scheduleId);
		}
		DataObject mappingDO = CommonUtil.getPersistenceLite().get(module.getMappingTable(),
				new Criteria(Column.getColumn(module.getMappingTable(), ScheduleConstants.SCHEDULE_REPORT_ID), scheduleRow.get(ScheduleConstants.SCHEDULE_REPORT_ID), QueryConstants.EQUAL));
		JSONArray reportIds = new JSONArray();
		for (Iterator<?> rows = mappingDO.getRows(module.getMappingTable()); rows.hasNext();) {
			reportIds.put(((Row) rows.next()).get(module.getKeyColumn()));
		}
		scheduleDetails.put("SELECTED_REPORT_IDS", reportIds);
		// An empty map means no export is renamed. The cast picks put(String, Object), which
		// stores the HashMap itself rather than a JSONObject built from it.
		scheduleDetails.put("REPORT_DETAILS", (Object) new java.util.HashMap<Long, String>());
		scheduleDetails.put("RUN_NOW", isManualRun);
		if (auditId != null) {
			scheduleDetails.put(ScheduleConstants.AUDIT_ID, auditId);
		}
		executor.init(scheduleDetails);
		executor.executeSchedule(isManualRun);
	}
}
