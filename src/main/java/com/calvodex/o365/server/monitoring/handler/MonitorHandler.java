package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tenants' monitoring schedules (O365MonitorTenantConfiguration, one scheduler schedule per
 * SCHEDULE_ID).
 */
public class MonitorHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Puts COLUMN_DETAILS in the details: the columns of the monitor profile (PROFILE_ID, a
	 * MONITOR_PROFILE_ID) that are not hidden, by COLUMN_INDEX, each with the columns of its
	 * O365MonitorProfileColumnDetails row (COLUMN_ID, COLUMN_NAME, TABLE_NAME, COLUMN_TYPE,
	 * COLUMN_DISPLAY_NAME, ...) and COLUMN_INDEX.
	 */
	public static void getProfileColumnDetails(JSONObject details) throws Exception {
		java.util.List<String> tables = new java.util.ArrayList<>();
		tables.add("O365MonitorProfileVsColumns");
		tables.add("O365MonitorProfileColumnDetails");
		// PROFILE_ID must be present, as getLong throws otherwise; the two-table get returns the
		// matching rows of both tables together.
		Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"), details.getLong("PROFILE_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
		JSONArray columns = new JSONArray();
		if (!dataObject.isEmpty()) {
			// Sorts in place, ascending, so COLUMN_DETAILS follows the profile's column order.
			dataObject.sortRows("O365MonitorProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"), true)});
			for (Iterator<?> rows = dataObject.getRows("O365MonitorProfileVsColumns"); rows.hasNext();) {
				Row profileColumn = (Row) rows.next();
				Row columnDetail = dataObject.getRow("O365MonitorProfileColumnDetails", new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), profileColumn.get("COLUMN_ID"), QueryConstants.EQUAL));
				// A profile column without a detail row is left out, not sent as an empty column.
				if (columnDetail == null) {
					continue;
				}
				JSONObject column = new JSONObject();
				// Null-valued columns are skipped, so an absent key means a null in the row.
				for (String columnName : columnDetail.getColumns()) {
					if (columnDetail.get(columnName) != null) {
						column.put(columnName, columnDetail.get(columnName));
					}
				}
				// Put after the detail columns, so the profile's index replaces any same-named
				// value of the detail row.
				column.put("COLUMN_INDEX", profileColumn.get("COLUMN_INDEX"));
				columns.put(column);
			}
		}
		details.put("COLUMN_DETAILS", columns);
	}

	/**
	 * The monitor profile (MONITOR_PROFILE_ID) the all-service health report profiles are built on
	 * (O365MonitorReportProfiles of MONITOR_REPORT_TYPE ALL_SERVICE_HEALTH); null when there is none.
	 */
	public static Long getAllServiceProfileId() {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles",
					new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), com.calvodex.o365.server.monitoring.MonitorConstants.ALL_SERVICE_HEALTH, QueryConstants.EQUAL));
			// When several profiles have this report type, only the first row is used.
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("O365MonitorReportProfiles").get("MONITOR_PROFILE_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "MonitorHandler - unable to read the all-service monitor profile", e);
			return null;
		}
	}

	/**
	 * Enables again the scheduled monitoring tasks of the tenants whose monitoring is on (ENABLED),
	 * or of every tenant (monitoring turned on for all) with allTenants, when the licence covers
	 * monitoring; the counterpart of disableMonitoring.
	 */
	public static void enableMonitorByDefault(boolean allTenants) {
		try {
			// Only called for its effect; the result is discarded before the static licence fields
			// are read.
			com.calvodex.o365.server.license.LicenseManager.getInstance();
			// Nothing changes when the licence has no MONITORING module, or for Log360 with
			// licence code F.
			if (!com.calvodex.o365.server.license.LicenseManager.moduleVsService.containsKey("MONITORING") || ("Log360".equalsIgnoreCase(com.calvodex.o365.server.license.LicenseManager.licenseName) && "F".equalsIgnoreCase(com.calvodex.o365.server.license.LicenseManager.licenseCode))) {
				return;
			}
			// ENABLED is set for every tenant before the subquery below reads it, so the schedules
			// of all tenants are enabled in the same run; swapping the two would enable only the
			// tenants already on.
			if (allTenants) {
				UpdateQuery enableQuery = new UpdateQueryImpl("O365MonitorTenantConfiguration");
				enableQuery.setUpdateColumn("ENABLED", true);
				CommonUtil.getPersistenceLite().update(enableQuery);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
			sq.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"));
			sq.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "ENABLED"), true, QueryConstants.EQUAL));
			UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), new DerivedColumn("MONITOR_SCHEDULE_IDS", sq), QueryConstants.IN));
			updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
			CommonUtil.getPersistenceLite().update(updateQuery);
			logger.log(Level.INFO, "Monitoring schedules enabled");
		} catch (Exception e) {
			// The two updates are separate statements, so a failure after the first leaves ENABLED
			// set with the schedules untouched; the error is only logged.
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/** Disables the scheduled monitoring tasks of every tenant. */
	public static void disableMonitoring() {
		try {
			// ENABLED is not touched here, so enableMonitorByDefault(false) later turns back on
			// exactly the tenants that were on.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
			sq.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"));
			DerivedColumn scheduleIds = new DerivedColumn("MONITOR_SCHEDULE_IDS", sq);
			UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN));
			updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
			CommonUtil.getPersistenceLite().update(updateQuery);
			logger.log(Level.INFO, "Monitoring schedules disabled");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	private static final String REPORT_PROFILES = "O365MonitorReportProfiles";
	private static final String GENERATIONS = "O365MonitorGenerationDetails";
	private static final String PARAMETERS = "O365MonitorParameters";
	private static final String INCIDENTS = "O365ServiceIncidents";
	private static final String OVERVIEW = "O365ServiceHealthOverview";

	/**
	 * Fills what the details lack from the monitor report profile (MONITOR_REPORT_PROFILE_ID):
	 * MONITOR_PROFILE_ID, MONITOR_REPORT_TYPE, O365_ACCOUNT_ID and REPORT_PROFILE_NAME.
	 */
	private static void setReportProfileDetails(JSONObject details) throws Exception {
		// A report profile id is optional here; without it the details are returned unchanged, so
		// callers must supply the profile and account ids themselves.
		if (!details.has("MONITOR_REPORT_PROFILE_ID")) {
			return;
		}
		DataObject dataObject = CommonUtil.getPersistenceLite().get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "MONITOR_REPORT_PROFILE_ID"), details.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			return;
		}
		Row row = dataObject.getFirstRow(REPORT_PROFILES);
		// Only keys the caller has not set are filled, so values passed in win over the stored
		// profile.
		for (String column : new String[]{"MONITOR_PROFILE_ID", "MONITOR_REPORT_TYPE", "O365_ACCOUNT_ID", "REPORT_PROFILE_NAME"}) {
			if (!details.has(column) && row.get(column) != null) {
				details.put(column, row.get(column));
			}
		}
	}

	/**
	 * Puts in the details the result table (TABLE_NAME, of O365MonitorProfileVsTables) of the
	 * monitor profile of the report profile and its columns: COLUMN_DETAILS (see
	 * getProfileColumnDetails), SELECT_COLUMNS (the columns as query columns, aliased by
	 * COLUMN_NAME) and EXPORT_COLUMNS (COLUMN_ALIAS, COLUMN_DISPLAY_NAME, O365_COLUMN_NAME).
	 * Columns of tables the monitoring query does not read are left out.
	 */
	public static void getProfileTables(JSONObject details) throws Exception {
		setReportProfileDetails(details);
		// Throws when MONITOR_PROFILE_ID is neither given nor found through the report profile.
		Long profileId = details.getLong("MONITOR_PROFILE_ID");
		DataObject tables = CommonUtil.getPersistenceLite().get("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profileId, QueryConstants.EQUAL));
		if (!tables.isEmpty()) {
			// Only the first table of the profile is used as the result table.
			details.put("TABLE_NAME", tables.getFirstRow("O365MonitorProfileVsTables").get("TABLE_NAME"));
		}
		details.put("PROFILE_ID", profileId);
		getProfileColumnDetails(details);
		String tableName = details.optString("TABLE_NAME", null);
		java.util.List<String> queryTables = java.util.Arrays.asList(tableName, PARAMETERS, GENERATIONS, INCIDENTS);
		java.util.ArrayList<Column> selectColumns = new java.util.ArrayList<>();
		java.util.ArrayList<java.util.Properties> exportColumns = new java.util.ArrayList<>();
		JSONArray columns = details.getJSONArray("COLUMN_DETAILS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			String columnName = column.optString("COLUMN_NAME", null);
			// A column with no TABLE_NAME of its own is taken to be in the result table.
			String columnTable = column.optString("TABLE_NAME", tableName);
			// GENERATION_ID is never selected or exported.
			if (columnName == null || !queryTables.contains(columnTable) || "GENERATION_ID".equalsIgnoreCase(columnName)) {
				continue;
			}
			// Each column is aliased by its bare COLUMN_NAME, which is also its export alias.
			selectColumns.add(Column.getColumn(columnTable, columnName, columnName));
			java.util.Properties exportColumn = new java.util.Properties();
			exportColumn.setProperty("COLUMN_ALIAS", columnName);
			exportColumn.setProperty("COLUMN_DISPLAY_NAME", column.optString("COLUMN_DISPLAY_NAME", columnName));
			exportColumn.setProperty("O365_COLUMN_NAME", columnName);
			exportColumns.add(exportColumn);
		}
		details.put("SELECT_COLUMNS", selectColumns);
		details.put("EXPORT_COLUMNS", exportColumns);
	}

	/**
	 * The query over the profile's result table (TABLE_NAME) with its monitored parameters
	 * (O365MonitorParameters), its generations (O365MonitorGenerationDetails) and, for service
	 * profiles, the service incidents; no columns selected yet.
	 */
	public static SelectQuery getSchBaseQuery(JSONObject details, com.calvodex.ads.fw.i18n.ADSResourceBundle rb) throws Exception {
		// The tables and columns are read only when the caller has not already put TABLE_NAME.
		if (!details.has("TABLE_NAME")) {
			getProfileTables(details);
		}
		String tableName = details.getString("TABLE_NAME");
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addJoin(new com.adventnet.ds.query.Join(tableName, PARAMETERS, new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		// Inner join: result rows without a generation row never appear.
		query.addJoin(new com.adventnet.ds.query.Join(tableName, GENERATIONS, new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		// Without MONITOR_REPORT_TYPE the -1 default means no incidents join.
		if (details.optInt("MONITOR_REPORT_TYPE", -1) == com.calvodex.o365.server.monitoring.MonitorConstants.SERVICE_MONITOR) {
			query.addJoin(new com.adventnet.ds.query.Join(tableName, INCIDENTS, new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		}
		return query;
	}

	/**
	 * The rows of the report profile: its monitored parameters (MONITOR_REPORT_PROFILE_ID), of
	 * the account (O365_ACCOUNT_ID), from the generations of CUSTOM_PERIOD (START_DATE, END_DATE)
	 * or, without one, from the account's latest successful generation.
	 */
	public static Criteria constructCriteria(JSONObject details) throws Exception {
		setReportProfileDetails(details);
		String tableName = details.getString("TABLE_NAME");
		// This filters on the generations table, so the query must carry the generations join of
		// getSchBaseQuery.
		Criteria criteria = new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), details.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		if (details.has("MONITOR_REPORT_PROFILE_ID")) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "PARAMETER_ID"), MonitoringDataHandler.getParameters(details.getLong("MONITOR_REPORT_PROFILE_ID")), QueryConstants.IN));
		}
		return criteria.and(getGenerationCriteria(details, GENERATIONS, "GENERATION_TIME", Column.getColumn(tableName, "GENERATION_ID")));
	}

	/**
	 * With CUSTOM_PERIOD, START_DATE and END_DATE are epoch milliseconds and both bounds are
	 * inclusive on the time column; generationColumn is not used then.
	 */
	private static Criteria getGenerationCriteria(JSONObject details, String timeTable, String timeColumn, Column generationColumn) throws Exception {
		if (details.has("CUSTOM_PERIOD")) {
			JSONObject period = details.getJSONObject("CUSTOM_PERIOD");
			return new Criteria(Column.getColumn(timeTable, timeColumn), new java.sql.Timestamp(period.getLong("START_DATE")), QueryConstants.GREATER_EQUAL)
					.and(new Criteria(Column.getColumn(timeTable, timeColumn), new java.sql.Timestamp(period.getLong("END_DATE")), QueryConstants.LESS_EQUAL));
		}
		// Otherwise "latest" means the highest GENERATION_ID among the account's SUCCESS
		// generations, not the latest time; with none, the subquery yields NULL and IN matches no
		// rows.
		SelectQuery latest = new SelectQueryImpl(Table.getTable(GENERATIONS));
		latest.addSelectColumn(Column.getColumn(GENERATIONS, "GENERATION_ID").maximum());
		latest.setCriteria(new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), details.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(GENERATIONS, "GENERATION_STATUS"), "SUCCESS", QueryConstants.EQUAL)));
		return new Criteria(generationColumn, new DerivedColumn("GENERATION_ID", latest), QueryConstants.IN);
	}

	/** The export query of a service or endpoint report profile: base query, its columns and criteria. */
	public static SelectQuery getMonitorData(JSONObject details) throws Exception {
		getProfileTables(details);
		SelectQuery query = getSchBaseQuery(details, null);
		query.addSelectColumns((java.util.List<Column>) details.get("SELECT_COLUMNS"));
		query.setCriteria(constructCriteria(details));
		// Newest generation first.
		query.addSortColumn(new SortColumn(Column.getColumn(GENERATIONS, "GENERATION_TIME"), false));
		return query;
	}

	/**
	 * The export query of a health overview profile: the account's service overview rows
	 * (O365ServiceHealthOverview) of CUSTOM_PERIOD, or of its latest successful generation.
	 */
	public static SelectQuery getOverviewData(JSONObject details) throws Exception {
		setReportProfileDetails(details);
		SelectQuery query = new SelectQueryImpl(Table.getTable(OVERVIEW));
		query.addSelectColumn(Column.getColumn(OVERVIEW, "*"));
		Criteria criteria = new Criteria(Column.getColumn(OVERVIEW, "O365_ACCOUNT_ID"), details.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		// Here the period and latest generation are matched on the overview table's own
		// OVERVIEW_DATE and GENERATION_ID.
		query.setCriteria(criteria.and(getGenerationCriteria(details, OVERVIEW, "OVERVIEW_DATE", Column.getColumn(OVERVIEW, "GENERATION_ID"))));
		query.addSortColumn(new SortColumn(Column.getColumn(OVERVIEW, "OVERVIEW_DATE"), false));
		return query;
	}

	/**
	 * Puts in the details what the export shows of the report profile: SELECTED_COLUMNS (the
	 * profile's columns, see getProfileColumnDetails) unless given, REPORT_PROFILE_NAME and
	 * LAST_UPDATED_TIME (the time of the account's latest successful generation, in milliseconds).
	 */
	public static void getMonitorProfileDetails(JSONObject details) throws Exception {
		setReportProfileDetails(details);
		if (!details.has("SELECTED_COLUMNS") && details.has("MONITOR_PROFILE_ID")) {
			JSONObject profile = new JSONObject().put("PROFILE_ID", details.getLong("MONITOR_PROFILE_ID"));
			getProfileColumnDetails(profile);
			details.put("SELECTED_COLUMNS", profile.getJSONArray("COLUMN_DETAILS"));
		}
		if (!details.has("LAST_UPDATED_TIME") && details.has("O365_ACCOUNT_ID")) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(GENERATIONS));
			query.addSelectColumn(Column.getColumn(GENERATIONS, "*"));
			query.setCriteria(new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), details.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(GENERATIONS, "GENERATION_STATUS"), "SUCCESS", QueryConstants.EQUAL)));
			// Highest GENERATION_ID first, so the first row is taken as the latest successful
			// generation.
			query.addSortColumn(new SortColumn(Column.getColumn(GENERATIONS, "GENERATION_ID"), false));
			DataObject generations = CommonUtil.getPersistenceLite().get(query);
			if (!generations.isEmpty()) {
				Object time = generations.getFirstRow(GENERATIONS).get("GENERATION_TIME");
				// GENERATION_TIME may come back as a Date or a number; of any other type
				// LAST_UPDATED_TIME stays absent.
				if (time instanceof java.util.Date) {
					details.put("LAST_UPDATED_TIME", ((java.util.Date) time).getTime());
				} else if (time instanceof Number) {
					details.put("LAST_UPDATED_TIME", ((Number) time).longValue());
				}
			}
		}
	}
}
