/*
 * Runs one scheduled export batch for each instance. init reads the schedule details and registers
 * the executor in a static map keyed by schedule id. executeSchedule opens the audit and creates
 * the ScheduleJob that counts results, and checkPreRequisites fails or permits each report and
 * account pair before processPermittedReports exports the permitted ones. Per-report state lives
 * in reportAccountsMap, which every stage reads and updates. Export callbacks and onException feed
 * completeReport, which counts the result and calls sendNotification. The run ends in
 * completeSchedule, reached from completeReport, sendNotification or updateMailSendStatus; it
 * writes the final counts and removes the executor from the map that isScheduleRunning reads.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.scheduler.ScheduleConstants.Module;
import com.calvodex.o365.server.scheduler.ScheduleConstants.NotificationType;
import com.calvodex.o365.server.scheduler.ScheduleConstants.RunType;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ScheduleStage;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ScheduleStatus;
import com.calvodex.o365.server.scheduler.ScheduleConstants.ScheduleType;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScheduleExecutorImpl implements ScheduleExecutor {

	/**
	 * Registry of executors currently running, keyed by schedule id. It is created lazily by the
	 * first addSchedule and shrinks through removeSchedule, so isScheduleRunning is true from init
	 * until completeSchedule or a failed init.
	 */
	private static HashMap<Long, ScheduleExecutorImpl> scheduleExecutorMap = null;

	protected static Logger logger = Logger.getLogger("O365Logger");

	private Long scheduleId = null;

	protected Long userId = null;

	protected Long auditId = null;

	protected Long scheduleReportId = null;

	/**
	 * Holds one ScheduleReport per selected report and account, with the report id as row key and
	 * the account id as column key. Its size is the job's total count, and every callback finds
	 * its cell by those two keys.
	 */
	protected HashBasedTable<Long, Long, ScheduleReport> reportAccountsMap = null;

	private String scheduleName = null;

	protected ScheduleType scheduleType = null;

	protected boolean isDefault = false;

	protected boolean dontSendEmptyReports = false;

	protected Module module = null;

	/**
	 * init overwrites this default with FILE_FORMAT, or with null when that key is absent.
	 */
	protected String fileFormat = "PDF";

	/**
	 * Directory for this run's files, or null for run-only schedules. It is written to each report
	 * audit row and to the final audit status.
	 */
	protected String storagePath = null;

	private NotificationType notificationType = null;

	/**
	 * Maps a report id to a file-name template containing %...% macros. getExportName uses the
	 * localized report name for any report without an entry.
	 */
	private HashMap<Long, String> exportNamesMap = null;

	public ADSResourceBundle rb = null;

	private RunType runType = null;

	protected SimpleDateFormat sdf = null;

	/**
	 * Loaded in init only when notifications are on. sendNotification clones each template before
	 * filling it, so these stay unchanged between reports.
	 */
	protected JSONArray mailTemplates = null;

	private Long startTime = null;

	private Long endTime = null;

	/**
	 * Created in executeSchedule. completeReport, updateMailSendStatus and completeSchedule all
	 * count through it, so it must exist before any report completes.
	 */
	ScheduleJob scheduleJob = null;

	/**
	 * Maps a report id to the accounts on which that report passed checkPreRequisites. It stays
	 * null when no cell passed.
	 */
	protected HashMap<Long, HashSet<Long>> permittedReports = null;

	public String getScheduleName() {
        return scheduleName;
   }

	/**
	 * Registers the executor under its schedule id. When that id is already registered it returns
	 * false and keeps the existing entry, so a second run of the same schedule does not replace
	 * the first in the map.
	 */
	public static boolean addSchedule(ScheduleExecutorImpl scheduleExecutor) {
		if (scheduleExecutorMap == null) {
			scheduleExecutorMap = new HashMap<>();
		}
		if (!scheduleExecutorMap.containsKey(scheduleExecutor.getScheduleId())) {
			scheduleExecutorMap.put(scheduleExecutor.getScheduleId(), scheduleExecutor);
			return true;
		}
		return false;
	}

	public static boolean isScheduleRunning(long scheduleId) {
		return (scheduleExecutorMap != null && scheduleExecutorMap.containsKey(scheduleId));
	}

	/**
	 * Scans every registered executor for one whose audit id equals the given value. The long
	 * argument is boxed, so equals compares a Long with a Long.
	 */
	public static boolean isScheduleRunningForAudit(long auditId) {
		if (scheduleExecutorMap != null) {
			for (Long scheduleId : scheduleExecutorMap.keySet()) {
				if (scheduleExecutorMap.get(scheduleId).getAuditId().equals(auditId)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void removeSchedule(Long scheduleId) {
		if (scheduleExecutorMap != null) {
			scheduleExecutorMap.remove(scheduleId);
		}
	}

	/**
	 * Fails every running schedule with the given exception. The values are copied into a list
	 * first because onException can reach completeSchedule, which removes entries from the map
	 * while the loop is still running.
	 */
	public static void completeSchedules(Exception ex) {
		if (scheduleExecutorMap != null) {
			for (ScheduleExecutorImpl scheduleExecutor : new ArrayList<>(scheduleExecutorMap.values())) {
				scheduleExecutor.onException(ex);
			}
		}
	}

	/**
	 * Reads the schedule details into fields. A failure at any step goes to onException and is not
	 * thrown. The catch unregisters only when this instance is the one stored for the id, so an
	 * executor already running under the same id stays registered.
	 */
	@Override
	public void init(JSONObject scheduleDetails) {
		try {
			scheduleId = scheduleDetails.getLong("SCHEDULE_ID");
			// The schedule is registered before any other field is read, so a failure later in
			// init runs onException with the fields set so far, and this entry is then removed
			// from the running map.
			addSchedule(this);

			scheduleReportId = scheduleDetails.getLong("SCHEDULE_REPORT_ID");

			scheduleName = scheduleDetails.optString("SCHEDULE_NAME", null);

			module = Module.getModule(scheduleDetails.getInt("MODULE"));

			isDefault = scheduleDetails.getBoolean("IS_DEFAULT");

			scheduleType = ScheduleType.getScheduleType(scheduleDetails.getInt("SCHEDULER_TYPE"));
			fileFormat = scheduleDetails.optString("FILE_FORMAT", null);

			// Run-only schedules store no files. Otherwise each run gets its own folder built from
			// the configured path, the schedule name and the current millis: path "/exports", name
			// "Weekly" and millis 1000 give "/exports", a separator, "Weekly_1000" and a trailing
			// separator.
			storagePath = ScheduleType.isRunOnly(scheduleType) ? null
					: scheduleDetails.optString("FILE_STORAGE_PATH", null) + File.separator + scheduleName + "_"
							+ System.currentTimeMillis() + File.separator;

			dontSendEmptyReports = scheduleDetails.optBoolean("DONT_SEND_EMPTY_REPORTS");

			// A manual run executes as the signed-in user. runType is OWNER when that user created
			// the schedule, SUPER_ADMIN when a super admin other than the creator runs it, and
			// SHARED_USER otherwise. A timed run uses the stored USER_ID, or the default admin
			// when there is none, and is AUTOMATIC.
			if (scheduleDetails.getBoolean("RUN_NOW")) {
				Long createdBy = scheduleDetails.has("USER_ID") ? scheduleDetails.getLong("USER_ID") : null;
				this.userId = AuthUtil.getUserCredential().getUserId();
				runType = this.userId.equals(createdBy) ? RunType.OWNER : (RoleHandler.isSuperAdmin(userId) ? RunType.SUPER_ADMIN
								: RunType.SHARED_USER);
			} else {
				this.userId = scheduleDetails.has("USER_ID") ? scheduleDetails.getLong("USER_ID")
						: RoleHandler.getDefaultAdminUserId();
				runType = RunType.AUTOMATIC;
			}

			// The resource bundle and the date format are both per user, so they must come after
			// userId is chosen above.
			rb = HDTAuthHandler.getDefaultADSResourceBundle(this.userId);

			sdf = TimeZoneHandler.getSimpleDateFormat(userId);

			setExportNamesMap((HashMap<Long, String>) scheduleDetails.get("REPORT_DETAILS"));

			// setReportAccountsMap reads isDefault, so the field must be set earlier in this
			// method.
			setReportAccountsMap(scheduleDetails);

			notificationType = NotificationType.getNotificationType(scheduleDetails.getInt("NOTIFICATION_TYPE"));

			if (notificationType != NotificationType.DONT_NOTIFY) {
				mailTemplates = ScheduleHandler.getMailTemplates(scheduleReportId, true, userId);
			}

			// An AUDIT_ID supplied in the details is reused; otherwise a new audit entry is
			// created for this schedule id.
			if (scheduleDetails.has("AUDIT_ID")) {
				auditId = scheduleDetails.getLong("AUDIT_ID");
			} else {
				auditId = ScheduleHandler.addScheduleAudit(scheduleId);
			}

			log(Level.FINEST, "Schedule initiated with params -" +notificationType.name()+ ", " +scheduleType.name()) ;
		} catch (Exception ex) {
			onException(ex);
			if (scheduleExecutorMap != null && scheduleExecutorMap.get(scheduleId) == this) {
				removeSchedule(scheduleId);
			}
		}
	}

	public long getScheduleId() {
		return this.scheduleId;
	}

	public long getUserId() {
		return this.userId;
	}

	public String getFileFormat() {
		return this.fileFormat;
	}

	public Module getModule() {
		return module;
	}

	/**
	 * Row keys of the table are report ids. Guava returns a view, so the set follows later changes
	 * to the table.
	 */
	public Set<Long> getReportIds() {
		return reportAccountsMap.rowKeySet();
	}

	/**
	 * Column keys of the table are account ids, also returned as a live view.
	 */
	public Set<Long> getAccountIds() {
		return reportAccountsMap.columnKeySet();
	}

	public void setExportNamesMap(HashMap<Long, String> exportNamesMap) {
		this.exportNamesMap = exportNamesMap;
	}

	public Long getAuditId() {
		return auditId;
	}

	/**
	 * Builds the full cross product of selected reports and accounts. A default schedule covers
	 * each cached account whose LICENSE_STATUS is true; any other schedule covers only its own
	 * O365_ACCOUNT_ID. Three reports and two licensed accounts give six cells. Each cell comes
	 * from scheduleReport, so a subclass can supply its own report type.
	 */
	private void setReportAccountsMap(JSONObject scheduleDetails) throws Exception {
		HashSet<Long> accountIds = new HashSet<>();
		HashSet<Long> reportIds = CollectionUtil.jsonArrayToLongHashSet(scheduleDetails.getJSONArray("SELECTED_REPORT_IDS"));

		if (isDefault) {
			for (Map.Entry<Long, JSONObject> account : Office365Handler.getAccountsCache().entrySet()) {
				JSONObject o365Account = account.getValue();
				if (o365Account.has("LICENSE_STATUS") && o365Account.getBoolean("LICENSE_STATUS")) {
					accountIds.add(o365Account.getLong("O365_ACCOUNT_ID"));
				}
			}
		} else {
			accountIds.add(scheduleDetails.getLong("O365_ACCOUNT_ID"));
		}

		reportAccountsMap = HashBasedTable.create();
		for (Long reportId : reportIds) {
			for (Long accountId : accountIds) {
				reportAccountsMap.put(reportId, accountId, scheduleReport(reportId, accountId));
			}
		}
	}

	/**
	 * Adds accountId under reportId and creates the set on first use. A repeated pair is kept once
	 * because the set ignores duplicates.
	 */
	protected void addPermittedReports(Long reportId, Long accountId) {
		if (permittedReports == null) {
			permittedReports = new HashMap<>();
		}
		if (permittedReports.containsKey(reportId)) {
			permittedReports.get(reportId).add(accountId);
		} else {
			HashSet<Long> set = new HashSet<>();
			set.add(accountId);
			permittedReports.put(reportId, set);
		}
	}

	public ADSResourceBundle getResourceBundle() {
		return rb;
	}

	/**
	 * Opens the run: it records the start time, writes the audit status row and creates the
	 * ScheduleJob whose total is the number of report and account cells. ACCOUNT_NAME is written,
	 * and the job gets an account id, only when exactly one account is covered.
	 */
	@Override
	public void executeSchedule(boolean isManualRun) throws Exception {
		startTime = System.currentTimeMillis();

		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_ID", auditId);
		if (getAccountIds().size() == 1) {
			// The account name is lowercased so it matches the names written to the per-report
			// audit rows.
			auditDetails.put("ACCOUNT_NAME", Office365Handler.getAccountsCache(getAccountIds().iterator().next()).optString("O365_ACCOUNT", null).toLowerCase());
		}
		auditDetails.put("SCHEDULE_REPORT_ID", scheduleReportId) ;
		auditDetails.put("START_TIME", new Timestamp(startTime));
		auditDetails.put("USER_NAME", UserHandler.getUserCache(userId)) ;
		auditDetails.put("RUN_TYPE", runType.getValue()) ;
		ScheduleHandler.setScheduleAuditStatus(auditDetails, true) ;

		scheduleJob = new ScheduleJob(scheduleName, scheduleId, userId, (getAccountIds().size() == 1 ? getAccountIds().iterator().next() : null), auditId, false, isManualRun);
		scheduleJob.setTotalCount(reportAccountsMap.size());
		log(Level.INFO, "Schedule executed with " + scheduleJob.getTotalCount() + " reports") ;
	}

	/**
	 * Decides for each cell whether it may run. The checks go in order: deprecated, disabled, then
	 * not delegated to this user. The first match fails the cell, which completeReport completes
	 * at once, so executeSchedule must already have created scheduleJob. Passing cells go to
	 * permittedReports. Every cell gets one audit row, and all rows are saved together at the end.
	 */
	@Override
	public void checkPreRequisites() throws Exception {
		// Delegated actions are looked up once per delegated account and reused for that
		// account's reports in the loop below.
		HashSet<Long> delegatedAccounts = ScheduleHandler.getDelegatedAccountIds(module, userId);
		HashMap<Long, HashSet<Long>> delegatedActions = new HashMap<>();

		DataObject auditDO = CommonUtil.getPersistenceLite().constructDataObject();

		for (Table.Cell<Long, Long, ScheduleReport> cell : reportAccountsMap.cellSet()) {
			Long id = cell.getRowKey();
			Long accountId = cell.getColumnKey();
			if (delegatedAccounts.contains(accountId) && !delegatedActions.containsKey(accountId)) {
				delegatedActions.put(accountId, ScheduleHandler.getDelegatedActions(module, userId, accountId));
			}
			String accountName = Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null).toLowerCase() ;

			ScheduleReport scheduleReport = cell.getValue();

			String errorMessage = null ;
			if (scheduleReport.isDeprecated()) {
				errorMessage = "o365.admin.sch_rep.deprecation";
			} else if (scheduleReport.isDisabled()) {
				errorMessage = "o365.admin.sch_rep.disabled_reports";
			} else if (!delegatedAccounts.contains(accountId) || !delegatedActions.get(accountId).contains(id)) {
				errorMessage = "o365.admin.sch_rep.no_delegated_reports";
			} else {
				addPermittedReports(id, accountId);
			}

			JSONObject statusObj = new JSONObject();
			statusObj.put("START_TIME", System.currentTimeMillis());
			if (errorMessage != null) {
				statusObj.put("MESSAGE", errorMessage);
				statusObj.put("HAS_ERROR", true);
				statusObj.put("COMPLETED", true);
				completeReport(scheduleReport, true);
			} else {
				statusObj.put("HAS_ERROR", false);
				statusObj.put("COMPLETED", true);
			}
			statusObj.put("END_TIME", System.currentTimeMillis());
			scheduleReport.addStatus(ScheduleStage.GENERATION, statusObj);

			// generateValues fills UNIQUE_ID before the row is saved. The id can then be stored on
			// the report now and used later to update this same row.
			Row auditRow = new Row("O365ScheduleReportAudit");
			DataAccess.generateValues(auditRow);
			auditRow.set("AUDIT_ID", auditId);
			auditRow.set("REPORT_NAME", scheduleReport.getDisplayName());
			auditRow.set("ACCOUNT_NAME", accountName);
			auditRow.set("DIRECTORY_NAME", storagePath);
			// A permitted cell starts as RUNNING and a rejected cell as FAILURE. Later stages move
			// RUNNING rows on, and updateMailSendStatus leaves FAILURE rows alone.
			auditRow.set("STATUS", errorMessage == null ? ScheduleStatus.RUNNING.name() : ScheduleStatus.FAILURE.name());
			auditRow.set("MESSAGE", scheduleReport.statusToArray());
			auditDO.addRow(auditRow);
			scheduleReport.setAuditId((Long) auditRow.get("UNIQUE_ID"));
		}
		CommonUtil.getPersistenceLite().add(auditDO);
	}

	@Override
	public void processPermittedReports() throws Exception {
		// Each permitted report is exported once for every account it was permitted on.
		// permittedReports is still null if no cell passed the checks, and nothing is exported.
		if (permittedReports == null) {
			return;
		}
		for (Map.Entry<Long, HashSet<Long>> entry : permittedReports.entrySet()) {
			for (Long accountId : entry.getValue()) {
				exportReport(entry.getKey(), accountId, null);
			}
		}
	}


	/**
	 * Factory for every cell built in setReportAccountsMap; here it returns a plain
	 * ScheduleReport.
	 */
	@Override
	public ScheduleReport scheduleReport(Long reportId, Long accountId) {
		return new ScheduleReport(reportId, accountId);
	}

	@Override
	public void generateReport(Long reportId, Long accountId) {
	}

	@Override
	public void onReportSuccess(Job job, Long id) {
	}

	@Override
	public void onReportFailed(Job reportJob, Long id) {
	}

	/**
	 * Loads the columns chosen for this report in this schedule, ordered by COLUMN_INDEX
	 * ascending. Their metadata goes into EXPORT_COLUMNS and the query columns into
	 * SELECT_COLUMNS. The join to column metadata depends on the module. REPORT also drops hidden
	 * columns and aliases its result table and column names to TABLE_NAME and COLUMN_NAME, so the
	 * reading loop below works the same for every module. Any other module returns early and
	 * leaves exportDetails unchanged.
	 */
	@Override
	public void setExportColumns(JSONObject exportDetails, Long reportId) throws Exception {
		Connection connection = null;
		DataSet ds = null;
		try {
			ArrayList<Properties> columnProperties = new ArrayList<>();
			ArrayList<Column> selectColumns = new ArrayList<>();

			SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable(module.getMappingTable()));
			query.addJoin(new Join(module.getMappingTable(), module.getCustomColumnsTable(), new String[] { module.getMappingColumn() }, new String[] { module.getMappingColumn() }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(module.getCustomColumnsTable(), "*"));

			Criteria criteria = new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), reportId, QueryConstants.EQUAL));

			switch (module) {
			case REPORT:
				query.addJoin(new Join(module.getCustomColumnsTable(), "O365ReportColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME", "TABLE_NAME"));
				query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME", "COLUMN_NAME"));
				query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"));
				query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE", "COLUMN_TYPE"));
				query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
				break;
			case AUDIT:
			case ALERT:
				query.addJoin(new Join(module.getCustomColumnsTable(), "O365ProfileColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"));
				query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
				query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
				query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"));
				break;
			case MONITOR:
				query.addJoin(new Join(module.getCustomColumnsTable(), "O365MonitorProfileColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "TABLE_NAME"));
				query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
				query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
				query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_TYPE"));
				break;
			default:
				return;
			}
			query.setCriteria(criteria);

			SortColumn sort = new SortColumn(Column.getColumn(module.getCustomColumnsTable(), "COLUMN_INDEX"), true);
			query.addSortColumn(sort);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, connection);

			while (ds.next()) {
				String columnName = ds.getAsString("COLUMN_NAME");
				String tableName = ds.getAsString("TABLE_NAME");
				// The alias joins table and column with a slash: table "Users" and column "Name"
				// give "Users/Name".
				String columnAlias = tableName + "/" + columnName;
				Properties properties = new Properties();
				properties.put("COLUMN_ID", ds.getAsLong("COLUMN_ID").intValue());
				properties.put("COLUMN_DISPLAY_NAME", rb.getString(ds.getAsString("COLUMN_DISPLAY_NAME")));
				properties.put("COLUMN_DISPLAY_NAME_KEY", ds.getAsString("COLUMN_DISPLAY_NAME"));
				properties.put("TABLE_NAME", tableName);
				properties.put("COLUMN_NAME", columnName);
				properties.put("COLUMN_ALIAS", columnAlias);
				properties.put("COLUMN_TYPE", ds.getAsLong("COLUMN_TYPE").toString());
				columnProperties.add(properties);
				Column column = Column.getColumn(tableName, columnName, columnAlias);
				// A column is listed once even when several rows point to it; contains on the list
				// decides what counts as a duplicate.
				if (!selectColumns.contains(column)) {
					selectColumns.add(column);
				}
				// A row with a non-null SORT_ASC sets the sort column and its direction. When
				// several rows carry one, the last row read wins.
				if(ds.getValue("SORT_ASC") != null) {
					SortColumn sortColumn = new SortColumn(column, ds.getAsBoolean("SORT_ASC"));
					exportDetails.put("SORT_COLUMN", sortColumn);
					exportDetails.put("IS_ASCENDING",ds.getAsBoolean("SORT_ASC"));
					if (!selectColumns.contains(column)) {
						selectColumns.add(column);
					}
				}
			}
			// With no matching rows neither key is written, so exportDetails keeps whatever it
			// already held.
			if (columnProperties.size() > 0) {
				exportDetails.put("EXPORT_COLUMNS", (Object) columnProperties);
				exportDetails.put("SELECT_COLUMNS", (Object) selectColumns);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on every path, including the early return for an unlisted module, where
			// connection and ds are still null.
			DBUtil.safeClose(connection, ds);
		}
	}

	@Override
	public void setExportFilter(JSONObject exportDetails, Long id) throws Exception {
		List<String> tables = new ArrayList<>();
		tables.add(module.getMappingTable());
		tables.add(module.getParamTable());

		Criteria criteria = new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), id, QueryConstants.EQUAL));
		DataObject obj = CommonUtil.getPersistenceLite().get(tables, criteria);
		convertToFilter(exportDetails, obj, module.getParamTable());
		log(Level.FINEST, exportDetails);
	}

	/**
	 * Starts from the report's name. If the localized display name resolves, that name replaces
	 * it; if exportNamesMap also has a template for the report id, the template with its macros
	 * filled in is used instead. The time macros read the EXPORT stage START_TIME, so that status
	 * must be set before this call. Any exception is logged and the name reached so far is
	 * returned.
	 */
	protected String getExportName(ScheduleReport scheduleReport) {
		String exportName = scheduleReport.getName();
		try {
			String reportName = rb.getString(scheduleReport.getDisplayName());
			if (exportNamesMap.containsKey(scheduleReport.getId())) {
				exportName = exportNamesMap.get(scheduleReport.getId());
				Date generationTime = new Date((Long) scheduleReport.getStatusValue(ScheduleStage.EXPORT, "START_TIME"));
				String accountName = Office365Handler.getAccountsCache(scheduleReport.getAccountId()).optString("O365_ACCOUNT", null).toLowerCase() ;
				// Example: template "%Report_Name%_%Tenant_Name%", localized name "Inactive Users"
				// and account "TenantA" give "Inactive Users_tenanta", because the account name is
				// lowercased. Every date macro formats the same generation time with its own
				// pattern.
				exportName = exportName.replace("%Report_Name%", reportName).replace("%Report_Name_yyyy_MM_dd_HH_mm%", reportName + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(generationTime))
						.replace("%Report_Name_MM_dd_yy_HH_mm%", reportName + "_" + new SimpleDateFormat("MM_dd_yy_HH_mm").format(generationTime))
						.replace("%Report_Name_MMM_dd_yy_HH_mm%", reportName + "_" + new SimpleDateFormat("MMM_dd_yy_HH_mm").format(generationTime))
						.replace("%Report_Name_MMMM_dd_yyyy_HH_mm%", reportName + "_" + new SimpleDateFormat("MMMM_dd_yyyy_HH_mm").format(generationTime))
						.replace("%Report_Name_M_dd_yy_hh_mm%", reportName + "_" + new SimpleDateFormat("M_dd_yy_hh_mm").format(generationTime))

						.replace("%yyyy_MM_dd_HH_mm%", new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(generationTime))
						.replace("%MM_dd_yy_HH_mm%", new SimpleDateFormat("MM_dd_yy_HH_mm").format(generationTime))
						.replace("%MMM_dd_yy_HH_mm%", new SimpleDateFormat("MMM_dd_yy_HH_mm").format(generationTime))
						.replace("%MMMM_dd_yyyy_HH_mm%", new SimpleDateFormat("MMMM_dd_yyyy_HH_mm").format(generationTime))
						.replace("%M_dd_yy_hh_mm%", new SimpleDateFormat("M_dd_yy_hh_mm").format(generationTime))
						.replace("%Report_Name_Schedule_Name%", reportName + "_" + scheduleName)
						.replace("%Report_Name_Tenant_Name%", reportName + "_" + accountName)
						.replace("%Schedule_Name%", scheduleName)
						.replace("%Tenant_Name%", accountName);
			} else {
				exportName = reportName;
			}
		} catch (Exception ex) {
			log(Level.INFO, ex, scheduleReport);
		}
		return exportName;
	}

	/**
	 * The second argument is the table's row key, the report id, and it shadows the field of the
	 * same name. The method stores the file path and the empty flag and closes the EXPORT stage.
	 * It then sets the audit row to SUCCESS when no mail will follow or the file is empty, and to
	 * RUNNING otherwise, before completing the report without error.
	 */
	@Override
	public void onExportSuccess(Job job, Long scheduleReportId) {
		ExportJob exportJob = (ExportJob) job;
		ScheduleReport scheduleReport = reportAccountsMap.get(scheduleReportId, exportJob.getAccountId());

		scheduleReport.setFilePath(exportJob.getFilePath());
		scheduleReport.setIsEmptyFile(exportJob.isEmpty());

		scheduleReport.addStatus(ScheduleStage.EXPORT, "END_TIME", exportJob.getEndTime());
		scheduleReport.addStatus(ScheduleStage.EXPORT, "HAS_ERROR", false);
		scheduleReport.addStatus(ScheduleStage.EXPORT, "COMPLETED", true);
		if (exportJob.isEmpty()) {
			scheduleReport.addStatus(ScheduleStage.EXPORT, "MESSAGE", "o365.common.text.empty_export");
		}

		ScheduleHandler.updateScheduleReportAudit(notificationType == NotificationType.DONT_NOTIFY || exportJob.isEmpty() ? ScheduleStatus.SUCCESS : ScheduleStatus.RUNNING,
				scheduleReport);

		completeReport(scheduleReport, false);
		log(Level.FINE, "Export Success", scheduleReport);
	}

	/**
	 * Closes the EXPORT stage with the job's message, marks the audit row FAILURE and completes
	 * the report with an error.
	 */
	@Override
	public void onExportFailed(Job job, Long scheduleReportId) {
		ExportJob exportJob = (ExportJob) job;
		ScheduleReport scheduleReport = reportAccountsMap.get(scheduleReportId, exportJob.getAccountId());
		scheduleReport.addStatus(ScheduleStage.EXPORT, "END_TIME", exportJob.getEndTime());
		scheduleReport.addStatus(ScheduleStage.EXPORT, "MESSAGE", exportJob.getMessage());
		scheduleReport.addStatus(ScheduleStage.EXPORT, "HAS_ERROR", true);
		scheduleReport.addStatus(ScheduleStage.EXPORT, "COMPLETED", true);

		ScheduleHandler.updateScheduleReportAudit(ScheduleStatus.FAILURE, scheduleReport);

		completeReport(scheduleReport, true);
		log(Level.INFO, "Export Failed", scheduleReport);
	}

	/**
	 * The isCompleted guard counts each cell once, so a later call for the same cell, for example
	 * from onException, changes nothing. A stored file path also adds to the export count. For
	 * DONT_NOTIFY, sendNotification does nothing, so the schedule is completed here once the job
	 * is finished; otherwise completion comes through the notification path.
	 */
	@Override
	public void completeReport(ScheduleReport report, boolean hasError) {
		if (!report.isCompleted()) {
			report.markComplete(hasError);

			if (hasError) {
				scheduleJob.increaseFailureCount();
			} else {
				scheduleJob.increaseSuccessCount();
			}

			if (report.getFilePath() != null) {
				scheduleJob.increaseExportCount();
			}

			boolean isScheduleCompleted = scheduleJob.isFinished();
			sendNotification(report, isScheduleCompleted);

			if (isScheduleCompleted && notificationType == NotificationType.DONT_NOTIFY) {
				completeSchedule();
			}
			log(Level.INFO, "Report Completed", report);
		}
	}

	/**
	 * Builds mails from every template for NOTIFY_ONCE or NOTIFY_ALL. Nothing happens for
	 * DONT_NOTIFY or for run-only schedules. Errors are logged, not thrown.
	 */
	@Override
	public void sendNotification(ScheduleReport report, boolean scheduleCompleted) {

		try {
			if (notificationType != NotificationType.DONT_NOTIFY && !ScheduleType.isRunOnly(scheduleType)) {
				JSONArray mailArray = new JSONArray();
				File zipFileDir = null;
				HashMap<String, String> macrosValueMap = new HashMap<>();
				// All three name macros are filled with the schedule name wrapped in double
				// quotes.
				macrosValueMap.put("%schedule_name%", "\"" + scheduleName + "\"");
				macrosValueMap.put("%reportName%", "\"" + scheduleName + "\"");
				macrosValueMap.put("%report_name%", "\"" + scheduleName + "\"");

				// The generation time uses the user's date format from init, so it follows that
				// user's time zone.
				String generationTime = sdf.format(new Timestamp(System.currentTimeMillis()));
				macrosValueMap.put("%generationTime%", generationTime);
				macrosValueMap.put("%generation_Time%", generationTime);

				for (int index = 0; index < mailTemplates.length(); index++) {
					// The clone keeps the stored template intact for the next report and the next
					// template.
					JSONObject mailObject = JSONUtil.clone(mailTemplates.getJSONObject(index));
					mailObject.put("ENABLE_HTML_FORMAT", true);
					boolean attachEmptyFiles = !mailObject.optBoolean("DONT_ATTACH_EMPTY_FILE");
					boolean compressFiles = mailObject.optBoolean("COMPRESS_ATTACHMENTS");
					JSONArray fileArray = mailObject.has("FILE_NAME") ? mailObject.getJSONArray("FILE_NAME") : new JSONArray();
					// NOTIFY_ONCE mails only after the whole schedule has finished, attaching
					// files from every cell. Before that, a call queues nothing and, with
					// scheduleCompleted false, does not complete the schedule either.
					if (scheduleCompleted && notificationType == NotificationType.NOTIFY_ONCE) {
						ArrayList<File> validFilesList = new ArrayList<>();
						for (Table.Cell<Long, Long, ScheduleReport> cell : reportAccountsMap.cellSet()) {
							ScheduleReport scheduleReport = cell.getValue();
							// Cells without a file are skipped. An empty file is skipped entirely
							// when dontSendEmptyReports is set. When the template turns off empty
							// attachments, the empty file is left unattached but its cell is still
							// marked as notified.
							if (scheduleReport.getFilePath() != null && !(scheduleReport.isEmpty() && dontSendEmptyReports)) {
								if (!scheduleReport.isEmpty() || attachEmptyFiles) {
									validFilesList.add(new File(scheduleReport.getFilePath()));
								}
								scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "START_TIME", System.currentTimeMillis());
								scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "MESSAGE", "o365.admin.schedule_reports.mail_triggered");
								scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "HAS_ERROR", false);
							}
						}

						for (File file : validFilesList) {
							JSONObject fileObj = new JSONObject();
							fileObj.put("SERVER_FILE_NAME", file.getName());
							fileObj.put("DIRECTORY_PATH", storagePath);
							fileObj.put("ATTACHMENT_TYPE", "FILE");
							fileArray.put(fileObj);
						}
						// && binds tighter than ||, so the mail goes when there is at least one
						// attachment, or when empty reports may be sent and empty files are not
						// attached. With no files, dontSendEmptyReports false and attachEmptyFiles
						// false, the mail still goes, without attachments.
						if (validFilesList.size() > 0 || !dontSendEmptyReports && !attachEmptyFiles) {
							handleMacros(mailObject, macrosValueMap, null);
							mailObject.put("FILE_NAME", fileArray);
							mailArray.put(mailObject);
						}

					} else if (notificationType == NotificationType.NOTIFY_ALL) {
						// A per-report mail needs a report without error that is either not empty,
						// or empty and both allowed to be sent and allowed as an attachment.
						if (!report.hasError() && (!report.isEmpty() || !dontSendEmptyReports) && (!report.isEmpty() || attachEmptyFiles)) {
							if (report.getFilePath() != null) {
								JSONObject fileObj = new JSONObject();
								fileObj.put("SERVER_FILE_NAME", new File(report.getFilePath()).getName());
								fileObj.put("DIRECTORY_PATH", storagePath);
								fileObj.put("ATTACHMENT_TYPE", "FILE");
								fileArray.put(fileObj);
							}

							if (report.isEmpty()) {
								// An empty report replaces the template message with the localized
								// no-data text before the macros are filled.
								mailObject.put("MESSAGE", rb.getString("ads.admin.sch_rep.scheduler.generated_rep_has_no_data"));
							}

							handleMacros(mailObject, macrosValueMap, report);
							mailObject.put("FILE_NAME", fileArray);
							log(Level.FINE, "Mail Triggered - ", report);

							report.addStatus(ScheduleStage.NOTIFICATION, "START_TIME", System.currentTimeMillis());
							report.addStatus(ScheduleStage.NOTIFICATION, "MESSAGE", "o365.admin.schedule_reports.mail_triggered");
							report.addStatus(ScheduleStage.NOTIFICATION, "HAS_ERROR", false);
							mailArray.put(mailObject);
						}
						// When the last report finishes and there is more than one cell, a
						// separate summary mail is built from the same template with every cell's
						// status. It is sent with no report and no executor.
						if (scheduleCompleted && reportAccountsMap.size() > 1) {
							JSONObject completionMailObject = JSONUtil.clone(mailTemplates.getJSONObject(index));
							handleMacros(completionMailObject, macrosValueMap, null);
							ScheduleHandler.sendMail(new JSONArray().put(completionMailObject), null, null);
						}
					}
				}

				// Queued mails go out with the current report and this executor. With nothing
				// queued, a finished schedule is completed directly.
				if (mailArray.length() > 0) {
					ScheduleHandler.sendMail(mailArray, report, this);
				} else if (scheduleCompleted) {
					completeSchedule();
				}
			}
		} catch (Exception ex) {
			log(Level.SEVERE, ex, report);
		}
	}

	/**
	 * Records the result of a mail send, where a null errorMsg means success. A failed send moves
	 * one count from success to failure and marks the audit row PARTIAL_SUCCESS instead of
	 * SUCCESS. The schedule is completed here only while it is still registered, because
	 * completeSchedule unregisters it.
	 */
	public void updateMailSendStatus(ScheduleReport schReport, String errorMsg) {
		try {

			if (notificationType == NotificationType.NOTIFY_ONCE) {
				// Loads every audit row of this run that has not failed, so FAILURE rows keep
				// their status.
				DataObject statusObj = CommonUtil.getPersistenceLite().get("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL).and(
								new Criteria(Column.getColumn("O365ScheduleReportAudit", "STATUS"), ScheduleStatus.FAILURE.name(), QueryConstants.NOT_EQUAL)));

				// Each cell's loaded row is rewritten with its current status and the send result.
				// Only cells at the NOTIFICATION stage have that stage closed and their counts
				// moved.
				for (Table.Cell<Long, Long, ScheduleReport> cell : reportAccountsMap.cellSet()) {
					ScheduleReport scheduleReport = cell.getValue();
					if (scheduleReport.getCurrentStage().equals(ScheduleStage.NOTIFICATION)) {
						scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "MESSAGE", errorMsg != null ? errorMsg : "o365.admin.schedule_reports.mail_triggered");
						scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "HAS_ERROR", errorMsg != null);
						scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "END_TIME", System.currentTimeMillis());
						scheduleReport.addStatus(ScheduleStage.NOTIFICATION, "COMPLETED", true);

						// The move happens once for each notified cell: with three such cells and
						// a failed send, the success count drops by three and the failure count
						// rises by three.
						if (errorMsg != null) {
							scheduleJob.decreaseSuccessCount();
							scheduleJob.increaseFailureCount();
						}
					}

					Row statusRow = statusObj.getRow("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "UNIQUE_ID"), scheduleReport.getAuditId(), QueryConstants.EQUAL));
					if (statusRow != null) {
						statusRow.set("MESSAGE", scheduleReport.statusToArray());
						statusRow.set("STATUS", errorMsg == null ? ScheduleStatus.SUCCESS.name() : ScheduleStatus.PARTIAL_SUCCESS.name());
						statusObj.updateRow(statusRow);
					}
				}

				CommonUtil.getPersistenceLite().update(statusObj);
				if (isScheduleRunning(scheduleId)) {
					completeSchedule();
				}
			} else if (notificationType == NotificationType.NOTIFY_ALL && schReport.getCurrentStage().equals(ScheduleStage.NOTIFICATION)) {
				schReport.addStatus(ScheduleStage.NOTIFICATION, "MESSAGE", errorMsg != null ? errorMsg : "o365.admin.schedule_reports.mail_triggered");
				schReport.addStatus(ScheduleStage.NOTIFICATION, "HAS_ERROR", errorMsg != null);
				schReport.addStatus(ScheduleStage.NOTIFICATION, "END_TIME", System.currentTimeMillis());
				schReport.addStatus(ScheduleStage.NOTIFICATION, "COMPLETED", true);
				ScheduleHandler.updateScheduleReportAudit(errorMsg == null ? ScheduleStatus.SUCCESS : ScheduleStatus.PARTIAL_SUCCESS, schReport);

				if (errorMsg != null) {
					scheduleJob.decreaseSuccessCount();
					scheduleJob.increaseFailureCount();
				}

				// NOTIFY_ALL completes the schedule once no audit row of this run is still
				// RUNNING, that is, once every pending report's mail has been settled.
				Criteria criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL), new Criteria(Column.getColumn("O365ScheduleReportAudit", "STATUS"),
								ScheduleStatus.RUNNING.name(), QueryConstants.EQUAL));
				if (CommonUtil.getPersistenceLite().get("O365ScheduleReportAudit", criteria).isEmpty() && isScheduleRunning(scheduleId)) {
					completeSchedule();
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}


	/**
	 * Replaces every macro in the subject and message, then expands %schedule_status% into an HTML
	 * table of report names and statuses. With report null the table has a row for every cell;
	 * otherwise it has only the given report's row.
	 */
	private void handleMacros(JSONObject mailObject, HashMap<String, String> macrosValueMap, ScheduleReport report) throws Exception {

		String subject = mailObject.optString("SUBJECT", null);
		String message = mailObject.optString("MESSAGE", null);

		for (String key : macrosValueMap.keySet()) {
			message = message.replace(key, macrosValueMap.get(key));
			subject = subject.replace(key, macrosValueMap.get(key));
		}

		if (message.contains("%schedule_status%")) {
			// The cell templates hold literal {0} and {1} that String.replace fills, not
			// MessageFormat, so the single quotes in the font lists pass through unchanged.
			String header = "<th style=\"vertical-align: top; border: 1px solid #556067; background-color: #556067; color: #fff; font-weight: normal; position: relative; padding: 6px 10px; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;\">{0}</th>";
			String column = "<td style=\"word-wrap:break-word;border: #f0f0f0 solid 1px; padding: 6px 10px 5.5px 10px; line-height: 18px; vertical-align: top; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;\">{0}</td>";
			String statusColumn = "<td style=\"word-wrap:break-word;border: #f0f0f0 solid 1px; padding: 6px 10px 5.5px 10px; line-height: 18px; vertical-align: top; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;\">"
							+ "<img src=\"https://static.vendor.example/images/active-directory-tool/{0}\" style=\"margin:4px 6px 0 0; float:left;\">{1}</td>";

			StringBuilder builder = new StringBuilder();
			builder.append("<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#ffffff\" style=\"width: 100%; margin-top:15px; margin-bottom:15px; border-collapse: collapse;\">");
			builder.append("<tbody>");

			builder.append("<tr>");
			builder.append(header.replace("{0}", rb.getString("o365.reports.col_name.report_name")));
			builder.append(header.replace("{0}", rb.getString("o365.schedule.data_column.status")));
			builder.append("</tr>");

			if (report == null) {
				for (Table.Cell<Long, Long, ScheduleReport> cell : reportAccountsMap.cellSet()) {
					ScheduleReport scheduleReport = cell.getValue();
					builder.append("<tr>");
					builder.append(column.replace("{0}", rb.getString(scheduleReport.getDisplayName())));
					// A successful empty export shows the success text followed by the
					// empty-export text.
					String scheduleReportStatus = scheduleReport.hasError() ? rb.getString("o365.common.text.failure") : rb.getString("o365.common.text.success");
					if (!scheduleReport.hasError() && scheduleReport.isEmpty()) {
						scheduleReportStatus += " - " + rb.getString("o365.common.text.empty_export");
					}
					// The icon name fills {0} first, then the status text fills {1}.
					builder.append(statusColumn.replace("{0}", (scheduleReport.hasError() ? "omp-failure-icon.png" : "omp-success-icon.png")).replace("{1}", scheduleReportStatus));
					builder.append("</tr>");
				}
			} else {
				builder.append("<tr>");
				builder.append(column.replace("{0}", rb.getString(report.getDisplayName())));
				String reportStatus = report.hasError() ? rb.getString("o365.common.text.failure") : rb.getString("o365.common.text.success");
				if (!report.hasError() && report.isEmpty()) {
					reportStatus += " - " + rb.getString("o365.common.text.empty_export");
				}
				builder.append(statusColumn.replace("{0}", report.hasError() ? "omp-failure-icon.png" : "omp-success-icon.png").replace("{1}", reportStatus));
				builder.append("</tr>");
			}

			builder.append("</tbody>");
			builder.append("</table>");
			message = message.replace("%schedule_status%", builder.toString());
		}

		mailObject.put("SUBJECT", subject);
		mailObject.put("MESSAGE", message);
	}

	@Override
	public void stopSchedule() {
	}

	/**
	 * Fails every cell not yet completed. An InterruptedException's message becomes the status
	 * message key; any other exception uses the generic unexpected-error key. A cell with no stage
	 * yet gets a full error status under the first stage; otherwise its current stage is closed
	 * with the error. Each such cell then goes through completeReport, which can send
	 * notifications and complete the schedule.
	 */
	@Override
	public void onException(Exception e) {
		try {
			Long endTime = System.currentTimeMillis();
			String errorMessage ;

			if (e instanceof InterruptedException) {
				errorMessage = ((InterruptedException) e).getMessage() ;
			} else {
				errorMessage = "o365.admin.schedule_reports.unexpected_error";
			}

			List<Row> auditRows = new ArrayList<>();
			for (Table.Cell<Long, Long, ScheduleReport> cell : reportAccountsMap.cellSet()) {

				ScheduleReport scheduleReport = cell.getValue();

				if (!scheduleReport.isCompleted()) {
					ScheduleStage currentStage = scheduleReport.getCurrentStage();
					if (currentStage == null) {
						JSONObject statusObj = new JSONObject();
						statusObj.put("START_TIME", endTime);
						statusObj.put("END_TIME", endTime);
						statusObj.put("MESSAGE", errorMessage);
						statusObj.put("HAS_ERROR", true);
						statusObj.put("COMPLETED", true);
						scheduleReport.addStatus(ScheduleStage.values()[0], statusObj);
					} else {
						scheduleReport.addStatus(currentStage, "MESSAGE", errorMessage);
						scheduleReport.addStatus(currentStage, "END_TIME", endTime);
						scheduleReport.addStatus(currentStage, "HAS_ERROR", true);
						scheduleReport.addStatus(currentStage, "COMPLETED", true);
					}

					Row auditRow = new Row("O365ScheduleReportAudit");
					auditRow.set("AUDIT_ID", auditId);
					auditRow.set("REPORT_NAME", scheduleReport.getDisplayName());
					auditRow.set("ACCOUNT_NAME", Office365Handler.getAccountsCache(scheduleReport.getAccountId()).optString("O365_ACCOUNT", null).toLowerCase());
					auditRow.set("DIRECTORY_NAME", storagePath);
					auditRow.set("STATUS", ScheduleStatus.FAILURE.name());
					auditRow.set("MESSAGE", scheduleReport.statusToArray());
					// A known audit id lets this row replace the one written by
					// checkPreRequisites. Cells that never reached that step have no id and are
					// added as new rows.
					if (scheduleReport.getAuditId() != null) {
						auditRow.set("UNIQUE_ID", scheduleReport.getAuditId());
					}
					auditRows.add(auditRow);
					completeReport(scheduleReport, true);
				}
			}
			if (auditRows.size() > 0) {
				// The run's existing rows are loaded so each new row can be matched and updated,
				// or else added, and all of them are saved in one update.
				DataObject auditDo = CommonUtil.getPersistenceLite().get("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
				for (Row auditRow : auditRows) {
					if (!auditDo.isEmpty() && auditDo.getRow("O365ScheduleReportAudit", auditRow) != null) {
						auditDo.updateRow(auditRow);
					} else {
						auditDo.addRow(auditRow);
					}
				}
				CommonUtil.getPersistenceLite().update(auditDo);
			}
		} catch (Exception ex) {
			log(Level.SEVERE, e);
		}
	}

	/**
	 * Finishes the job with an error key when any cell failed, for example after four successes
	 * and two failures, and without one otherwise. It then writes the counts, end time and
	 * directory to the audit status. The executor is unregistered in finally, so isScheduleRunning
	 * turns false even when the update fails.
	 */
	@Override
	public void completeSchedule() {
		if (scheduleJob.getFailureCount() == 0) {
			scheduleJob.completeJob();
		} else {
			scheduleJob.completeJobWithError("o365.admin.schedule_reports.schedule_failed", true);
		}
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365ScheduleAuditStatus");

			updateQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("SUCCESS_COUNT", scheduleJob.getSuccessCount());
			updateQuery.setUpdateColumn("FAILURE_COUNT", scheduleJob.getFailureCount());
			updateQuery.setUpdateColumn("EXPORT_COUNT", scheduleJob.getExportedCount());
			updateQuery.setUpdateColumn("END_TIME", new Timestamp(scheduleJob.getEndTime()));
			updateQuery.setUpdateColumn("DIRECTORY_PATH", storagePath);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception ex) {
			log(Level.SEVERE, ex);
		} finally {
			removeSchedule(scheduleId);
		}
		log(Level.INFO, "Schedule Completed");
	}

	/**
	 * Logs without report details.
	 */
	protected void log(Level level, Object object) {
		log(level, object, null);
	}
	/**
	 * Builds a line with the schedule name and audit id, plus the report and account when a report
	 * is given. An exception logs its message, and a NullPointerException is logged by name. A
	 * JSONObject logs its toString, and any other object is cast to String, so a different type
	 * ends up in the generic catch. MessageFormat formats numbers with grouping, so audit id
	 * 1234567 appears as 1,234,567 in an English locale.
	 */
	protected void log(Level level, Object object, ScheduleReport scheduleReport) {
		try {
			String logFormat = scheduleReport == null ? "ScheduleName : {0} ; AuditId : {1} ; Message : {2}" :
					"ScheduleId : {0} ; AuditId : {1} ; ReportName : {2} ; AccountId : {3} ; Message : {4}";

			String message = object instanceof Exception ?
					((object instanceof NullPointerException) ? "NullPointerException" : ((Exception) object).getMessage()) :
					(object instanceof JSONObject ? object.toString() : (String) object);

			if (scheduleReport == null) {
				logFormat = MessageFormat.format(logFormat, scheduleName, auditId, message);
			} else {
				logFormat = MessageFormat.format(logFormat, scheduleName, auditId,
						scheduleReport.getId() == null? "unknown" : scheduleReport.getName(),
						scheduleReport.getAccountId() == null ? "unknown" : scheduleReport.getAccountId(), message);
			}

			if (object instanceof Exception) {
				logger.log(level, logFormat, (Exception) object);
			} else {
				logger.log(level, logFormat) ;
			}
		}
		 catch (NullPointerException ex) {
			logger.log(Level.SEVERE, "NullPointerException", ex);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
}
