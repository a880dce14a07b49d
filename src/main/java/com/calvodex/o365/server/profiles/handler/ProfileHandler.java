package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.reports.ReportConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profile definitions (O365ProfileDetails), the tables a profile reads
 * (O365ProfileVsTables), the tenants' profiles built on them (O365ReportProfiles) and their runs
 * (O365ReportProfileGenerationDetails).
 */
public class ProfileHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	private static final String PROFILES = "O365ProfileDetails";
	private static final String PROFILE_TABLES = "O365ProfileVsTables";
	private static final String REPORT_PROFILES = "O365ReportProfiles";
	private static final String PROFILE_GENERATIONS = "O365ReportProfileGenerationDetails";

	/** PROFILE_ID of the built-in profile that shows the alerts of all alert profiles. */
	public static final Long allAlertProfileId = ProfileConstants.ALL_ALERTS_PROFILE;

	/** The pool that runs the profiles' collections, one for the server. */
	private static final ProfilesTaskPool taskPool = new ProfilesTaskPool();

	/** Queues a profile run (PROFILE_ID, O365_ACCOUNT_ID, ...) for its listener. */
	public static void addProfileToQueue(JSONObject profileProps) throws Exception {
		taskPool.addProfileToQueue(profileProps);
	}

	/** Queues a run of profiles that collect through the Management Activity API. */
	public static void addManagementAPIProfileToQueue(JSONObject profileProps) throws Exception {
		taskPool.addManagementProfileToQueue(profileProps);
	}

	/** The profile's base table row (TABLE_NAME, TABLE_INDEX_NAME, KEY_COLUMN, ...); null when it has none. */
	public static Row getBaseTableRow(Long profileId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_TABLES, "PROFILE_ID"), profileId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_TABLES, "IS_BASE_TABLE"), true, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_TABLES, criteria);
			// Both "no base table" and a read failure give null, so callers cannot tell them
			// apart.
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(PROFILE_TABLES);
		} catch (Exception e) {
			logger.log(Level.INFO, "ProfileHandler - unable to read the base table of profile " + profileId, e);
			return null;
		}
	}

	/** The profile (PROFILE_ID) a tenant's report profile is built on; null when there is none. */
	public static Long getProfileId(Long reportProfileId) throws Exception {
		DataObject dataObject = DataAccess.get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(REPORT_PROFILES).get("PROFILE_ID");
	}

	/** The profile with this name as JSON (PROFILE_ID, DISPLAY_NAME, ...); empty when there is none. */
	public static JSONObject getProfileDetails(String profileName) throws Exception {
		DataObject dataObject = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "PROFILE_NAME"), profileName, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? new JSONObject() : DBUtil.rowToJson(dataObject.getFirstRow(PROFILES));
	}

	/**
	 * Fills the given details (REPORT_PROFILE_ID) with the stored report profile
	 * (O365ReportProfiles: REPORT_PROFILE_NAME, DESCRIPTION, PROFILE_ID, ...) and the profile it is
	 * built on (O365ProfileDetails); keys the caller already set are kept.
	 */
	public static void getProfileDetails(JSONObject reportProfile) throws Exception {
		DataObject reportProfiles = DataAccess.get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "REPORT_PROFILE_ID"), reportProfile.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		if (reportProfiles.isEmpty()) {
			return;
		}
		Row reportProfileRow = reportProfiles.getFirstRow(REPORT_PROFILES);
		// The report profile's own values are copied before the base profile's, so a column both
		// tables share keeps the report profile's value. Null values are skipped, and keys the
		// caller already set are never overwritten.
		copyMissing(reportProfileRow, reportProfile);
		if (reportProfileRow.get("PROFILE_ID") != null) {
			DataObject profiles = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "PROFILE_ID"), reportProfileRow.get("PROFILE_ID"), QueryConstants.EQUAL));
			if (!profiles.isEmpty()) {
				copyMissing(profiles.getFirstRow(PROFILES), reportProfile);
			}
		}
	}

	private static void copyMissing(Row row, JSONObject details) {
		for (String column : row.getColumns()) {
			if (row.get(column) != null && !details.has(column)) {
				details.put(column, row.get(column));
			}
		}
	}

	/**
	 * The report profile's newest successful run (START_TIME, ...) as JSON; null when it has not
	 * succeeded yet. A run still going is not successful, so it is never the one returned.
	 */
	public static JSONObject getLastExecutedProfileGenerationDetails(Long reportProfileId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_GENERATIONS, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_GENERATIONS, "STATUS"), ReportConstants.SUCCESS, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_GENERATIONS, criteria);
			if (dataObject.isEmpty()) {
				return null;
			}
			// Rows come back unordered. Sorting START_TIME descending makes the first row the
			// newest successful run.
			dataObject.sortRows(PROFILE_GENERATIONS, new SortColumn[]{new SortColumn(Column.getColumn(PROFILE_GENERATIONS, "START_TIME"), false)});
			return DBUtil.rowToJson(dataObject.getFirstRow(PROFILE_GENERATIONS));
		} catch (Exception e) {
			logger.log(Level.INFO, "ProfileHandler - unable to read the runs of report profile " + reportProfileId, e);
			return null;
		}
	}

	private static final String PROFILE_COLUMNS = "O365ProfileVsColumns";
	private static final String COLUMN_DETAILS = "O365ProfileColumnDetails";

	/**
	 * The profile the details are about: PROFILE_ID, else the profile of REPORT_PROFILE_ID, else
	 * for the alert messages table the built-in all-alerts profile; null when none applies.
	 */
	private static Long resolveProfileId(JSONObject details) throws Exception {
		// An explicit PROFILE_ID wins. A REPORT_PROFILE_ID with no stored row falls through to the
		// base table check.
		if (details.has("PROFILE_ID")) {
			return details.getLong("PROFILE_ID");
		}
		if (details.has("REPORT_PROFILE_ID")) {
			Long profileId = getProfileId(details.getLong("REPORT_PROFILE_ID"));
			if (profileId != null) {
				return profileId;
			}
		}
		// The constant comes first so that a missing BASE_TABLE (optString gives null) yields null
		// instead of an exception.
		return "O365AlertMessages".equalsIgnoreCase(details.optString("BASE_TABLE", null)) ? allAlertProfileId : null;
	}

	/** The profile's column rows (O365ProfileVsColumns joined with O365ProfileColumnDetails), by COLUMN_INDEX. */
	private static DataObject getProfileColumnsDO(Long profileId) throws Exception {
		List<String> tables = new ArrayList<>();
		tables.add(PROFILE_COLUMNS);
		tables.add(COLUMN_DETAILS);
		DataObject dataObject = DataAccess.get(tables, new Criteria(Column.getColumn(PROFILE_COLUMNS, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			// Only the profile column rows are sorted. Detail rows are looked up by COLUMN_ID, so
			// their order does not matter.
			dataObject.sortRows(PROFILE_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(PROFILE_COLUMNS, "COLUMN_INDEX"), true)});
		}
		return dataObject;
	}

	/**
	 * The columns of the details' profile, each with its id, alias (table/column, as the profile
	 * reports name them), display key, data type and flags.
	 */
	public static List<DBColumn> getProfileColumns(JSONObject details) throws Exception {
		List<DBColumn> columns = new ArrayList<>();
		Long profileId = resolveProfileId(details);
		if (profileId == null) {
			return columns;
		}
		DataObject dataObject = getProfileColumnsDO(profileId);
		for (Iterator<Row> rows = dataObject.getRows(PROFILE_COLUMNS); rows.hasNext();) {
			Row profileColumn = rows.next();
			// Each profile column is matched to its detail row by COLUMN_ID within the joined
			// result. A profile column with no detail row is left out.
			Row columnDetail = dataObject.getRow(COLUMN_DETAILS, new Criteria(Column.getColumn(COLUMN_DETAILS, "COLUMN_ID"), profileColumn.get("COLUMN_ID"), QueryConstants.EQUAL));
			if (columnDetail == null) {
				continue;
			}
			// The alias is "table/alias" only when Elasticsearch is off and COLUMN_ALIAS is set;
			// otherwise it is "table/column". For example, table T, column C and alias A give
			// "T/A", or "T/C" with Elasticsearch on.
			DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"), (String) columnDetail.get("COLUMN_NAME"),
					columnDetail.get("TABLE_NAME") + "/" + ((!ProductHandler.isESEnabled && columnDetail.get("COLUMN_ALIAS") != null) ? columnDetail.get("COLUMN_ALIAS") : columnDetail.get("COLUMN_NAME")));
			dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
			dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
			dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
			dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
			dbColumn.setIndex((Long) profileColumn.get("COLUMN_INDEX"));
			dbColumn.setSelected((Boolean) profileColumn.get("IS_VISIBLE"));
			dbColumn.setMandatory((Boolean) profileColumn.get("IS_MANDATORY"));
			// COLUMN_TYPE must be set for every column a profile lists. Here there is no NCHAR
			// default as in getColumnAttributeForTable.
			dbColumn.setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
			dbColumn.setFilterType((Integer) columnDetail.get("FILTERABLE"));
			columns.add(dbColumn);
		}
		return columns;
	}

	/**
	 * How the audit records go into a profile table, from the table's column rows
	 * (O365ProfileColumnDetails): COLUMN_DETAILS (column: record attribute, ATTRIBUTE_NAME or else
	 * the column name), COLUMN_TYPE_DETAILS (column: COLUMN_TYPE), TABLE_COLUMNS, UNIQUE_ATTRIBUTES
	 * (attributes of the IS_UNIQUE columns) and the JSON_TRANSFORMER built from the columns'
	 * TRANSFORMER paths.
	 */
	public static JSONObject getColumnAttributeForTable(String tableName) throws Exception {
		JSONObject tableDetails = new JSONObject();
		JSONObject columnDetails = new JSONObject();
		JSONObject columnTypeDetails = new JSONObject();
		List<String> tableColumns = new ArrayList<>();
		ArrayList<String> uniqueAttributes = new ArrayList<>();
		JSONObject transformerModel = new JSONObject();
		ArrayList<String> keyOrder = new ArrayList<>();
		DataObject dataObject = DataAccess.get(COLUMN_DETAILS, new Criteria(Column.getColumn(COLUMN_DETAILS, "TABLE_NAME"), tableName, QueryConstants.EQUAL));
		for (Iterator<Row> rows = dataObject.getRows(COLUMN_DETAILS); rows.hasNext();) {
			Row row = rows.next();
			String columnName = (String) row.get("COLUMN_NAME");
			String attribute = row.get("ATTRIBUTE_NAME") != null ? (String) row.get("ATTRIBUTE_NAME") : columnName;
			columnDetails.put(columnName, attribute);
			// A missing COLUMN_TYPE counts as NCHAR. Going through Number accepts either an
			// Integer or a Long column value.
			columnTypeDetails.put(columnName, row.get("COLUMN_TYPE") != null ? ((Number) row.get("COLUMN_TYPE")).intValue() : ColumnDataType.NCHAR.getColumnDataType());
			tableColumns.add(columnName);
			// A null IS_UNIQUE counts as not unique. The attribute, not the column name, is what
			// is collected.
			if (Boolean.TRUE.equals(row.get("IS_UNIQUE"))) {
				uniqueAttributes.add(attribute);
			}
			if (row.get("TRANSFORMER") != null) {
				// The model and key order build up across all columns of the table, so the
				// transformer covers every TRANSFORMER path.
				com.calvodex.o365.server.common.JSONTransformer.updateTransformerModel(attribute, (String) row.get("TRANSFORMER"), transformerModel, keyOrder);
			}
		}
		tableDetails.put("COLUMN_DETAILS", columnDetails);
		tableDetails.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
		tableDetails.put("TABLE_COLUMNS", tableColumns);
		tableDetails.put("UNIQUE_ATTRIBUTES", uniqueAttributes);
		// The transformer is built even when no column has a TRANSFORMER, so getJSONTransformer
		// gets a transformer for any table with a base row.
		tableDetails.put("JSON_TRANSFORMER", new com.calvodex.o365.server.common.JSONTransformer(transformerModel, keyOrder));
		return tableDetails;
	}

	/** The column names of the alert messages, as the built-in all-alerts profile lists them. */
	public static List<String> getAlertProfileColumns() throws Exception {
		List<String> columnNames = new ArrayList<>();
		DataObject dataObject = getProfileColumnsDO(allAlertProfileId);
		for (Iterator<Row> rows = dataObject.getRows(PROFILE_COLUMNS); rows.hasNext();) {
			Row columnDetail = dataObject.getRow(COLUMN_DETAILS, new Criteria(Column.getColumn(COLUMN_DETAILS, "COLUMN_ID"), rows.next().get("COLUMN_ID"), QueryConstants.EQUAL));
			// Several profile columns can map to the same column name. Only the first, in
			// COLUMN_INDEX order, is kept.
			if (columnDetail != null && !columnNames.contains((String) columnDetail.get("COLUMN_NAME"))) {
				columnNames.add((String) columnDetail.get("COLUMN_NAME"));
			}
		}
		return columnNames;
	}

	/**
	 * Puts TABLE_DETAILS in the props: for each table of the profile (O365ProfileVsTables), its
	 * column attributes as getColumnAttributeForTable gives them.
	 */
	public static void getColumnAttributeMap(long profileId, JSONObject auditProps) throws Exception {
		JSONObject tableDetails = new JSONObject();
		DataObject dataObject = DataAccess.get(PROFILE_TABLES, new Criteria(Column.getColumn(PROFILE_TABLES, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		for (Iterator<Row> rows = dataObject.getRows(PROFILE_TABLES); rows.hasNext();) {
			String tableName = (String) rows.next().get("TABLE_NAME");
			// A table listed more than once for the profile is read only once.
			if (!tableDetails.has(tableName)) {
				tableDetails.put(tableName, getColumnAttributeForTable(tableName));
			}
		}
		auditProps.put("TABLE_DETAILS", tableDetails);
	}

	/** The transformer of the profile's base table (its columns' TRANSFORMER paths); null when it has none. */
	public static com.calvodex.o365.server.common.JSONTransformer getJSONTransformer(Long profileId) throws Exception {
		Row baseTable = getBaseTableRow(profileId);
		if (baseTable == null) {
			return null;
		}
		return (com.calvodex.o365.server.common.JSONTransformer) getColumnAttributeForTable((String) baseTable.get("TABLE_NAME")).get("JSON_TRANSFORMER");
	}

	/** The targets of the report profile (O365ReportProfileVsTarget rows: OBJECT_ID, USER_PRINCIPAL_NAME, OBJECT_TYPE). */
	public static ArrayList<JSONObject> getProfileTargets(long reportProfileId) throws Exception {
		ArrayList<JSONObject> targets = new ArrayList<>();
		DataObject dataObject = DataAccess.get("O365ReportProfileVsTarget", new Criteria(Column.getColumn("O365ReportProfileVsTarget", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		for (Iterator<Row> rows = dataObject.getRows("O365ReportProfileVsTarget"); rows.hasNext();) {
			targets.add(DBUtil.rowToJson(rows.next()));
		}
		return targets;
	}

	/** Sets BASE_REPORT_PROFILE_VERSION of the report profile. */
	public static void updateBaseReportProfileVersion(Long reportProfileId, int version) throws Exception {
		DataObject dataObject = DataAccess.get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(REPORT_PROFILES);
			// A report profile id with no row changes nothing.
			row.set("BASE_REPORT_PROFILE_VERSION", version);
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		}
	}

	/**
	 * The run the props are about: their REPORT_PROFILE_GENERATION_ID, else a new run record
	 * (addProfileExecutionDetails) whose id is put in the props.
	 */
	public static Long getReportProfileGenerationId(JSONObject props) throws Exception {
		// An id already in the props is reused, so repeated calls with the same props create only
		// one run record.
		if (props.has("REPORT_PROFILE_GENERATION_ID")) {
			return props.getLong("REPORT_PROFILE_GENERATION_ID");
		}
		Long generationId = addProfileExecutionDetails(props);
		props.put("REPORT_PROFILE_GENERATION_ID", generationId);
		return generationId;
	}

	/**
	 * Ends the record of the report profile's run: END_TIME, STATUS (SUCCESS, STOPPED, ERROR or an
	 * error message) and, when given, the LAST_UPDATED_TIME_FLAG the rows of the run carry.
	 */
	public static void updateProfileGenerationStatus(long reportProfileId, Long generationId, String status, Long lastModified) {
		try {
			DataObject dataObject = DataAccess.get(PROFILE_GENERATIONS, new Criteria(Column.getColumn(PROFILE_GENERATIONS, "REPORT_PROFILE_GENERATION_ID"), generationId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return;
			}
			Row row = dataObject.getFirstRow(PROFILE_GENERATIONS);
			row.set("END_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
			row.set("STATUS", status);
			// A null lastModified keeps the flag already stored.
			if (lastModified != null) {
				row.set("LAST_UPDATED_TIME_FLAG", lastModified);
			}
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.INFO, "ProfileHandler - unable to update the run " + generationId + " of report profile " + reportProfileId, e);
		}
	}

	/** Same as getUIComponents(details, no excluded components). */
	public static void getUIComponents(JSONObject details) throws Exception {
		getUIComponents(details, Collections.<String>emptyList());
	}

	/**
	 * Puts the profile report's UI components into details (UI_COMPONENTS): the time period
	 * (DB_TIME_PERIOD) on the profile's event date column, bounded by START_TIME and END_TIME
	 * when details give them. Components named in excludeComponents are left out.
	 */
	public static void getUIComponents(JSONObject details, List<String> excludeComponents) throws Exception {
		JSONArray uiComponents = new JSONArray();
		Long profileId = resolveProfileId(details);
		// A null exclude list excludes nothing.
		if (profileId != null && (excludeComponents == null || !excludeComponents.contains("DB_TIME_PERIOD"))) {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_COLUMNS, "PROFILE_ID"), profileId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_COLUMNS, "EVENT_DATE_COLUMN"), true, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_COLUMNS, criteria);
			if (!dataObject.isEmpty()) {
				JSONObject timePeriod = new JSONObject();
				timePeriod.put("COMPONENT_NAME", "DB_TIME_PERIOD");
				timePeriod.put("COMPONENT_TYPE", "DB_TIME_PERIOD");
				// When several columns are marked as the event date column, the first row returned
				// is used.
				timePeriod.put("COLUMN_ID", dataObject.getFirstRow(PROFILE_COLUMNS).get("COLUMN_ID"));
				if (details.has("START_TIME")) {
					timePeriod.put("START_TIME", details.getLong("START_TIME"));
				}
				if (details.has("END_TIME")) {
					timePeriod.put("END_TIME", details.getLong("END_TIME"));
				}
				uiComponents.put(timePeriod);
			}
		}
		// UI_COMPONENTS is always replaced, with an empty array when there is no profile or the
		// time period is excluded.
		details.put("UI_COMPONENTS", uiComponents);
	}

	/**
	 * Sets the run's START_TIME (now) in the profile properties when missing and, when the props
	 * give no NEXT_START_TIME, the one the profile's last run on the account stored; returns the
	 * start time.
	 */
	public static Long getExecutionStartTime(JSONObject profileProps) throws Exception {
		if (!profileProps.has("START_TIME")) {
			profileProps.put("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
		}
		// Without PROFILE_ID or O365_ACCOUNT_ID, no earlier run is looked up.
		if (!profileProps.has("NEXT_START_TIME") && profileProps.has("PROFILE_ID") && profileProps.has("O365_ACCOUNT_ID")) {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_GENERATIONS, "PROFILE_ID"), profileProps.getLong("PROFILE_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_GENERATIONS, "O365_ACCOUNT_ID"), profileProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(PROFILE_GENERATIONS, "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_GENERATIONS, criteria);
			if (!dataObject.isEmpty()) {
				dataObject.sortRows(PROFILE_GENERATIONS, new SortColumn[]{new SortColumn(Column.getColumn(PROFILE_GENERATIONS, "NEXT_START_TIME"), false)});
				profileProps.put("NEXT_START_TIME", dataObject.getFirstRow(PROFILE_GENERATIONS).get("NEXT_START_TIME"));
			}
		}
		Object startTime = profileProps.get("START_TIME");
		// START_TIME is either a Date (the Timestamp set above) or a number or numeric string of
		// milliseconds. For example, "1500" gives 1500. Any other text throws
		// NumberFormatException.
		return startTime instanceof java.util.Date ? ((java.util.Date) startTime).getTime() : Long.valueOf(String.valueOf(startTime));
	}

	/**
	 * Records the start of a profile run (O365ReportProfileGenerationDetails: PROFILE_ID,
	 * REPORT_PROFILE_ID when given, O365_ACCOUNT_ID, START_TIME, END_TIME, STATUS Started) and
	 * returns its REPORT_PROFILE_GENERATION_ID.
	 */
	public static Long addProfileExecutionDetails(JSONObject auditProps) throws Exception {
		Row row = new Row(PROFILE_GENERATIONS);
		// getLong also accepts numeric strings, so ids are stored as Long.
		for (String column : new String[]{"PROFILE_ID", "REPORT_PROFILE_ID", "O365_ACCOUNT_ID"}) {
			if (auditProps.has(column)) {
				row.set(column, auditProps.getLong(column));
			}
		}
		for (String column : new String[]{"START_TIME", "END_TIME"}) {
			if (auditProps.has(column)) {
				// The times are stored as given, with no conversion.
				row.set(column, auditProps.get(column));
			}
		}
		// Without a START_TIME the run starts now. END_TIME stays empty unless given.
		if (!auditProps.has("START_TIME")) {
			row.set("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
		}
		row.set("STATUS", ReportConstants.STARTED);
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		// The generated REPORT_PROFILE_GENERATION_ID is read from the data object that add
		// returns.
		dataObject = DataAccess.add(dataObject);
		return (Long) dataObject.getFirstValue(PROFILE_GENERATIONS, "REPORT_PROFILE_GENERATION_ID");
	}

	/**
	 * Ends the record of a profile run: END_TIME, STATUS (STOPPED, the error, or SUCCESS) and the
	 * error message; the time the next run starts from is stored unless the run was stopped or
	 * reached no window (null).
	 */
	public static void updateNextStartDate(Long generationId, Long nextStartTime, Long endTime, JSONObject auditProps, com.calvodex.o365.server.powershell.NativeException ne, String errorMessage, boolean isStopped) {
		if (generationId == null) {
			return;
		}
		try {
			DataObject dataObject = DataAccess.get(PROFILE_GENERATIONS, new Criteria(Column.getColumn(PROFILE_GENERATIONS, "REPORT_PROFILE_GENERATION_ID"), generationId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return;
			}
			Row row = dataObject.getFirstRow(PROFILE_GENERATIONS);
			String error = errorMessage;
			// An explicit errorMessage wins. The NativeException's message is used only when it
			// carries at least one error.
			if (error == null && ne != null && ne.getErrors() != null && !ne.getErrors().isEmpty()) {
				error = ne.getMessage();
			}
			// A null endTime means now.
			row.set("END_TIME", new java.sql.Timestamp(endTime != null ? endTime : System.currentTimeMillis()));
			// The status is STOPPED when isStopped, else the error text itself, else SUCCESS, so
			// STATUS may hold a free error message rather than one of the constants. STOPPED wins
			// even when an error is given.
			row.set("STATUS", isStopped ? ReportConstants.STOPPED : (error != null ? error : ReportConstants.SUCCESS));
			// The error is stored even for a stopped run. A null error clears a message stored
			// earlier.
			row.set("ERROR_MESSAGE", error);
			// A stopped run, or one with no next window, leaves the stored NEXT_START_TIME and the
			// props untouched. Otherwise both are set, so the caller sees the value without
			// reading it back.
			if (!isStopped && nextStartTime != null) {
				row.set("NEXT_START_TIME", nextStartTime);
				auditProps.put("NEXT_START_TIME", nextStartTime);
			}
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.INFO, "ProfileHandler - unable to update the profile run " + generationId, e);
		}
	}

	/**
	 * Sets where the profile's run collects from (PROFILE_SOURCE_TYPE, an AuditLogSourceType id
	 * stored with the profile; PowerShell when none is stored) and, when the props give no
	 * NEXT_START_TIME, the one the profile's last run on the account stored.
	 */
	public static void processGenerationSource(JSONObject auditProps) throws Exception {
		if (!auditProps.has("PROFILE_SOURCE_TYPE")) {
			int sourceType = com.calvodex.o365.server.audit.AuditLogSourceType.AUDIT_POWERSHELL_SOURCE.getId();
			// PROFILE_ID is required here. getLong throws when it is missing.
			DataObject profiles = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
			if (!profiles.isEmpty() && profiles.getFirstRow(PROFILES).get("PROFILE_SOURCE_TYPE") != null) {
				// Going through String.valueOf accepts a numeric or text column. Non-numeric text
				// throws NumberFormatException.
				sourceType = Integer.parseInt(String.valueOf(profiles.getFirstRow(PROFILES).get("PROFILE_SOURCE_TYPE")));
			}
			auditProps.put("PROFILE_SOURCE_TYPE", sourceType);
		}
		// This is the same lookup as in getExecutionStartTime: the largest NEXT_START_TIME stored
		// by this profile's runs on the account.
		if (!auditProps.has("NEXT_START_TIME") && auditProps.has("O365_ACCOUNT_ID")) {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_GENERATIONS, "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_GENERATIONS, "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(PROFILE_GENERATIONS, "NEXT_START_TIME"), null, QueryConstants.NOT_EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_GENERATIONS, criteria);
			if (!dataObject.isEmpty()) {
				dataObject.sortRows(PROFILE_GENERATIONS, new SortColumn[]{new SortColumn(Column.getColumn(PROFILE_GENERATIONS, "NEXT_START_TIME"), false)});
				auditProps.put("NEXT_START_TIME", dataObject.getFirstRow(PROFILE_GENERATIONS).get("NEXT_START_TIME"));
			}
		}
	}

	/**
	 * Adds the account's audit report profiles (O365ReportProfiles), one for each profile that is
	 * not deprecated and that the account does not have yet, under the audit schedule; a profile is
	 * enabled when it is enabled by default.
	 */
	public static void populateDefaultProfiles(Long userId, long accountId, Long scheduleId) throws Exception {
		// The all-alerts profile never gets an account report profile.
		DataObject profiles = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "DEPRECATION_STATUS"), Integer.valueOf(0), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(PROFILES, "PROFILE_ID"), allAlertProfileId, QueryConstants.NOT_EQUAL)));
		DataObject existing = DataAccess.get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(REPORT_PROFILES, "PROFILE_TYPE"), ProfileConstants.AUDIT_PROFILE, QueryConstants.EQUAL)));
		java.util.HashSet<Object> existingProfileIds = new java.util.HashSet<>();
		Iterator<?> existingRows = existing.getRows(REPORT_PROFILES);
		while (existingRows.hasNext()) {
			// The ids of the account's existing audit report profiles, so repeated calls add
			// nothing twice.
			existingProfileIds.add(((Row) existingRows.next()).get("PROFILE_ID"));
		}
		DataObject dataObject = DataAccess.constructDataObject();
		Iterator<?> rows = profiles.getRows(PROFILES);
		while (rows.hasNext()) {
			Row profile = (Row) rows.next();
			if (existingProfileIds.contains(profile.get("PROFILE_ID"))) {
				continue;
			}
			Row row = new Row(REPORT_PROFILES);
			row.set("PROFILE_ID", profile.get("PROFILE_ID"));
			row.set("REPORT_PROFILE_NAME", profile.get("PROFILE_NAME"));
			row.set("PROFILE_TYPE", ProfileConstants.AUDIT_PROFILE);
			row.set("O365_ACCOUNT_ID", accountId);
			row.set("SCHEDULE_ID", scheduleId);
			// A null DEFAULT_ENABLED gives a disabled profile.
			row.set("ENABLED", Boolean.TRUE.equals(profile.get("DEFAULT_ENABLED")));
			row.set("IS_TEMPORARY", false);
			row.set("CREATED_BY", userId);
			row.set("CREATED_TIME", System.currentTimeMillis());
			dataObject.addRow(row);
		}
		// When the account already has every profile, nothing is written.
		if (!dataObject.isEmpty()) {
			DataAccess.add(dataObject);
		}
	}

	/**
	 * The audit LHS menu row (O365ProfileLHSPanelMenus) of the report profile, named after it:
	 * with isUpdate the stored row is read into dataObject, else a new row is added there for
	 * userId (null: shown to everyone). The caller marks it for update in dataObject.
	 */
	public static Row createAuditLHSRow(DataObject dataObject, Row reportProfile, String categoryGroup, Long userId, boolean isUpdate) throws Exception {
		String menuTable = "O365ProfileLHSPanelMenus";
		Object reportProfileId = reportProfile.get("REPORT_PROFILE_ID");
		Row menuRow = null;
		if (isUpdate) {
			// The row is looked for first in dataObject, then in the store, which is merged in.
			// This keeps one menu row per report profile in dataObject.
			menuRow = dataObject.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
			if (menuRow == null) {
				DataObject stored = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(menuTable, new Criteria(Column.getColumn(menuTable, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
				if (!stored.isEmpty()) {
					dataObject.merge(stored);
					menuRow = dataObject.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
				}
			}
		}
		if (menuRow == null) {
			menuRow = new Row(menuTable);
			menuRow.set("REPORT_PROFILE_ID", reportProfileId);
			// USER_ID is set only on a new row. An update keeps the stored owner.
			menuRow.set("USER_ID", userId);
			dataObject.addRow(menuRow);
		}
		// These are refreshed on both paths, so a renamed report profile renames its menu.
		menuRow.set("MENU_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
		menuRow.set("PROFILE_TYPE", reportProfile.get("PROFILE_TYPE"));
		menuRow.set("O365_ACCOUNT_ID", reportProfile.get("O365_ACCOUNT_ID"));
		menuRow.set("CATEGORY_GROUP", categoryGroup);
		return menuRow;
	}

	/**
	 * Adds a report profile (O365ReportProfiles) from its details (REPORT_PROFILE_NAME, PROFILE_ID,
	 * PROFILE_TYPE, O365_ACCOUNT_ID, USER_ID, DESCRIPTION, IS_TEMPORARY), with its schedule
	 * (SCHEDULE_DETAILS), its rule (RULES, linked in O365ReportProfileRules), its targets (TARGETS)
	 * and, unless SKIP_LHS, its audit LHS menu row. Returns the profile row as JSON
	 * (REPORT_PROFILE_ID, ...).
	 */
	public static JSONObject addReportProfile(JSONObject details) throws Exception {
		// details.get throws when PROFILE_ID is missing. An unknown PROFILE_ID only leaves
		// BASE_REPORT_PROFILE_VERSION unset.
		DataObject profileDetails = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), details.get("PROFILE_ID"), QueryConstants.EQUAL));
		Row baseProfile = profileDetails.isEmpty() ? null : profileDetails.getFirstRow("O365ProfileDetails");
		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		Row reportProfile = new Row("O365ReportProfiles");
		reportProfile.set("REPORT_PROFILE_NAME", details.get("REPORT_PROFILE_NAME"));
		reportProfile.set("PROFILE_ID", details.get("PROFILE_ID"));
		reportProfile.set("PROFILE_TYPE", details.opt("PROFILE_TYPE"));
		reportProfile.set("O365_ACCOUNT_ID", details.opt("O365_ACCOUNT_ID"));
		reportProfile.set("DESCRIPTION", details.opt("DESCRIPTION"));
		reportProfile.set("CREATED_BY", details.opt("USER_ID"));
		reportProfile.set("MODIFIED_BY", details.opt("USER_ID"));
		reportProfile.set("CREATED_TIME", now);
		reportProfile.set("MODIFIED_TIME", now);
		// ENABLED defaults to true and IS_TEMPORARY to false.
		reportProfile.set("ENABLED", details.optBoolean("ENABLED", true));
		reportProfile.set("IS_TEMPORARY", details.optBoolean("IS_TEMPORARY"));
		if (baseProfile != null) {
			reportProfile.set("BASE_REPORT_PROFILE_VERSION", baseProfile.get("PROFILE_VERSION"));
		}
		if (details.has("SCHEDULE_DETAILS")) {
			DataObject scheduleDO = new com.adventnet.persistence.WritableDataObject();
			com.calvodex.o365.server.scheduler.SchedulerUtil.populateScheduleTables(details.getJSONObject("SCHEDULE_DETAILS"), scheduleDO);
			// The schedule is stored before the profile row, because the profile row needs the
			// SCHEDULE_ID read back from this data object after the add.
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().add(scheduleDO);
			reportProfile.set("SCHEDULE_ID", scheduleDO.getRow("Schedule").get("SCHEDULE_ID"));
		}
		DataObject profileDO = new com.adventnet.persistence.WritableDataObject();
		profileDO.addRow(reportProfile);
		com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().add(profileDO);
		// The generated id is read from the row after the add and put in details, where the rule
		// built below and the target rows use it.
		Long reportProfileId = (Long) reportProfile.get("REPORT_PROFILE_ID");
		details.put("REPORT_PROFILE_ID", reportProfileId);

		if (details.has("RULES")) {
			// The rule takes the report profile's name.
			details.put("RULE_NAME", details.opt("REPORT_PROFILE_NAME"));
			DataObject ruleDO = com.calvodex.o365.server.rules.RuleUtil.updateFilterToRuleDO(details, details.getJSONArray("RULES"), null);
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().add(ruleDO);
			DataObject linkDO = new com.adventnet.persistence.WritableDataObject();
			Row link = new Row("O365ReportProfileRules");
			link.set("REPORT_PROFILE_ID", reportProfileId);
			// The link is stored after the rule, because it needs the RULE_ID the rule's add
			// filled in.
			link.set("RULE_ID", ruleDO.getRow("O365Rules").get("RULE_ID"));
			linkDO.addRow(link);
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().add(linkDO);
		}

		DataObject extraDO = new com.adventnet.persistence.WritableDataObject();
		// ALL_TARGETS skips the target rows. TARGETS may be an array or its JSON text, since both
		// are read through optString.
		if (details.has("TARGETS") && !details.optBoolean("ALL_TARGETS")) {
			JSONArray targets = new JSONArray(details.optString("TARGETS"));
			for (int i = 0; i < targets.length(); i++) {
				JSONObject target = targets.getJSONObject(i);
				Row targetRow = new Row("O365ReportProfileVsTarget");
				targetRow.set("REPORT_PROFILE_ID", reportProfileId);
				targetRow.set("OBJECT_ID", target.optString("PK", null));
				targetRow.set("USER_PRINCIPAL_NAME", target.optString("UNIQUE_DISPLAY_VALUE", null));
				// OBJECT_TYPE falls back to TARGET_TYPE.
				targetRow.set("OBJECT_TYPE", target.optString("OBJECT_TYPE", target.optString("TARGET_TYPE")));
				extraDO.addRow(targetRow);
			}
		}
		if (!details.optBoolean("SKIP_LHS")) {
			// Only temporary profiles get an owner on their menu row. isUpdate is false because
			// the profile was just added.
			createAuditLHSRow(extraDO, reportProfile, details.optString("CATEGORY_GROUP", null), details.optBoolean("IS_TEMPORARY") ? (Long) details.opt("USER_ID") : null, false);
		}
		// Targets and the menu row go in one add, which is skipped when there are neither.
		if (!extraDO.isEmpty()) {
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().add(extraDO);
		}
		return DBUtil.rowToJson(reportProfile);
	}
}
