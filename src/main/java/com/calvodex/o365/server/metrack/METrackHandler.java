/*
 * Counts feature usage and assembles usage statistics for upload through METrack. A single shared
 * instance caches id-to-name maps and one DataObject per tracking table. trackUsage routes each
 * REST request by URL prefix and bumps counters on those cached rows, while the update*Row methods
 * do the same for callers that pass a row updater. Edits to existing rows stay in memory and are
 * counted in noOfClicks until updateAllDOS writes every cache; new rows are written at once.
 * uploadData flushes the caches, collects every usage section plus product, account and
 * environment data, and sends the records.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import com.google.common.base.Function;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.QueryConstants;
import com.google.common.base.Preconditions;
import java.util.Properties;
import java.util.Vector;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.me.tools.zcutil.METrack;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTRoleHandler;
import org.json.JSONArray;
import com.calvodex.o365.server.profiles.ProfileConstants;
import java.util.HashMap;
import java.util.Map;
import java.io.File;
import java.io.FileInputStream;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import java.sql.Types;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import java.util.HashSet;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.me.tools.zcutil.ApplicationData;

public class METrackHandler {
	private static Logger out = Logger.getLogger("O365Logger");

	/**
	 * Name of the template tracking table; the loader uses this constant while lookups elsewhere
	 * in the class spell out the same literal, so both must change together.
	 */
	public static final String TEMPLATES_TRACKING = "O365TemplatesTracking";

	/**
	 * Lazily created shared instance; see getInstance.
	 */
	private static METrackHandler handler = null;

	/**
	 * Operation names that trackUsage is willing to count; filled once when the shared instance is
	 * first built and checked on every request, so an operation missing from this list is ignored
	 * by each branch that tests it.
	 */
	private static ArrayList allowedReportOperations = null;

	/**
	 * REPORT_ID (as a string) to REPORT_NAME from O365Reports; getReportDetails builds a new
	 * object each time and leaves this null until that table has at least one row.
	 */
	private JSONObject reportsIdVsName = null;

	/**
	 * For saved reports only: REPORT_ID string to PARENT_REPORT_NAME, so usage of a saved copy is
	 * counted under its parent's name in O365ReportsTracking.
	 */
	private JSONObject savedReportsIdVsParentName = null;

	/**
	 * TASK_ID string to TASK_NAME; the MGMT_NAME columns of the management tracking tables hold
	 * these names.
	 */
	private JSONObject taskIdVsName = null;

	/**
	 * TEMPLATE_TYPE_ID string to the template type name with its key prefix removed and
	 * upper-cased; getTemplateDetails creates it before loading, so it is not null once the
	 * constructor has run.
	 */
	private JSONObject templateIdVsName = null;

	/**
	 * REPORT_PROFILE_ID string to the PROFILE_NAME of its O365ProfileDetails row; several report
	 * profiles can map to one name, which merges their audit and security counts into one tracking
	 * row.
	 */
	private JSONObject profileVsName = null;

	/**
	 * MONITOR_REPORT_PROFILE_ID string to REPORT_PROFILE_NAME, used to key monitoring clicks by
	 * name.
	 */
	private JSONObject monitorVsName = null;

	/**
	 * Cached O365ReportsTracking rows; counter changes are made on these rows in memory and reach
	 * the database only when the object is passed to update, either right after a new row is
	 * inserted or in updateAllDOS.
	 */
	private DataObject trackingReportsDO = null;

	/**
	 * Cached O365ManagementTracking rows, looked up by MGMT_NAME (the task name).
	 */
	private DataObject trackingTasksDO = null;

	/**
	 * Cached template tracking rows, looked up by the upper-cased TEMPLATE_NAME that trackUsage
	 * writes.
	 */
	private DataObject trackingTemplatesDO = null;

	/**
	 * Cached O365AuditTracking rows keyed by PROFILE_NAME; getScheduleProfileCount also writes
	 * SCHEDULED_COUNT into them.
	 */
	private DataObject trackingAuditDO = null;

	/**
	 * Cached O365MonitorTracking rows keyed by PROFILE_NAME, including the fixed ALL_SERVICE
	 * entry.
	 */
	private DataObject trackingMonitorDO = null;

	/**
	 * Cached O365DelegationTracking; the code reads and writes only its first row, which holds all
	 * delegation counters and the ROLE_DETAILS_EXTENDED JSON.
	 */
	private DataObject trackingDelegationDO = null;

	/**
	 * Cached O365ReportsToManagementTracking rows, looked up by the pair MGMT_NAME and
	 * REPORT_NAME.
	 */
	private DataObject trackingReportsToTasksDO = null;

	/**
	 * Cached O365SecurityTracking rows keyed by PROFILE_NAME.
	 */
	private DataObject trackingSecurityDO = null;

	/**
	 * Number of in-memory counter changes since the last updateAllDOS, which resets it to 0;
	 * trackUsage and the update*Row methods compare it with 10 to decide when to write every
	 * cached DataObject.
	 */
	private int noOfClicks = 0;

	/**
	 * Cached result of getBundledProductName: null means not resolved yet or the last attempt
	 * failed, an empty string means resolved with no bundled name.
	 */
	private static String bundledProductName = null;

	/**
	 * Loads every id-to-name map and tracking cache once; most loaders log and swallow their own
	 * exceptions, so construction goes on when a table can't be read and leaves that field null
	 * (templateIdVsName stays empty instead).
	 */
	private METrackHandler() {
		getReportDetails();
		getTrackingReportsDO();
		getTaskDetails();
		getTemplateDetails();
		getTrackingTemplatesDO();
		getTrackingTaskDO();
		getProfileDetails();
		getTrackingAuditDO();
		getTrackingSecurityDO();
		getTrackingDelegationDO();
		getTrackingMonitorDO();
		getMonitorDetails();
		getReportsToManagementTrackingRow();
	}

	/**
	 * Double-checked lazy creation under the class lock; the allowed-operation list is built in
	 * the same locked block right after the instance is assigned, so it is filled only once.
	 */
	public static METrackHandler getInstance() {
		if (handler == null) {
			synchronized (METrackHandler.class) {
				if (handler == null) {
					handler = new METrackHandler();
					allowedReportOperations = new ArrayList();

					// Report Operations
					allowedReportOperations.add("getReportData");
					// generateReport raises GENERATION_COUNT in the reports branch; the other
					// report operations can raise ACCESS_COUNT only on an initial call.
					allowedReportOperations.add("generateReport");

					// Task Management Operations
					allowedReportOperations.add("startTask");
					// These task operations are matched together with a known TASK_ID; startTask
					// also drives the template and report-to-task execution counts.
					allowedReportOperations.add("uploadCSV");
					allowedReportOperations.add("getTaskDetails");

					// Audit Log Operations
					allowedReportOperations.add("getAuditData");
					allowedReportOperations.add("getAlertData");
					allowedReportOperations.add("addReportProfile");
					allowedReportOperations.add("createNewView");
					allowedReportOperations.add("deleteCustomView");
					// getHDDAudit and getDetailedView are counted in the technician/HDTAudit
					// branch of trackUsage, not in the audit branch.
					allowedReportOperations.add("getHDDAudit");
					allowedReportOperations.add("getDetailedView");

					// Monitor Operations
					allowedReportOperations.add("getMonitorData");
					// getAllServiceHealth is counted under the fixed profile name ALL_SERVICE
					// rather than a looked-up profile.
					allowedReportOperations.add("getAllServiceHealth");
					allowedReportOperations.add("getMonitorOverviewData");
					allowedReportOperations.add("exportMonitor");

					//Tracking Operations
					allowedReportOperations.add("doOperations");
				}
			}
		}
		return handler;
	}

	/**
	 * Reloads the whole O365ReportsTracking table into a new object, so edits not yet written on
	 * the old object are dropped; on failure the field keeps its previous value.
	 */
	private void getTrackingReportsDO() {
		try {
			trackingReportsDO = CommonUtil.getPersistenceLite().get("O365ReportsTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds both report maps from O365Reports; new JSONObjects replace the old ones only when
	 * the table has rows, so an empty table leaves the previous maps (or null) in place.
	 */
	private void getReportDetails() {
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365Reports", (Criteria) null);
			if (!dObj.isEmpty()) {
				reportsIdVsName = new JSONObject();
				savedReportsIdVsParentName = new JSONObject();
				Iterator it = dObj.getRows("O365Reports");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long reportId = (Long) row.get("REPORT_ID");
					String reportName = (String) row.get("REPORT_NAME");
					reportsIdVsName.put(reportId.toString(), reportName);

					// Only saved reports carry a parent name; their ids also stay in
					// reportsIdVsName so lookups by id still succeed.
					if (row.get("PARENT_REPORT_NAME") != null) {
						String parentReportName = (String) row.get("PARENT_REPORT_NAME");
						savedReportsIdVsParentName.put(reportId.toString(), parentReportName);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Recomputes SCHEDULED_COUNT per report name from the schedule tables and stores it in
	 * O365ReportsTracking, adding rows for names not yet tracked. One grouped query gives the
	 * counts, each result row is applied to the cached object, then the whole object is written
	 * and reloaded.
	 */
	private void getScheduleReportCount() {
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			connection = relationalAPI.getConnection();

			SelectQuery selectQueryForScheduleReportCount = new SelectQueryImpl(Table.getTable("O365Reports"));

			// Join type 1, which the file's own Teams query labels a left join, keeps reports that
			// have no schedule so they can still come back with a count of 0 when the OR branch of
			// the WHERE clause admits them.
			Join joinForScheduleReportIds = new Join(Table.getTable("O365Reports"), Table.getTable("O365ScheduleReportIds"),
					new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 1);

			Join joinForScheduleReports = new Join(Table.getTable("O365ScheduleReportIds"), Table.getTable("O365ScheduleReports"),
					new String[] { "SCHEDULE_REPORT_ID" }, new String[] { "SCHEDULE_REPORT_ID" }, 1);

			selectQueryForScheduleReportCount.addJoin(joinForScheduleReportIds);
			selectQueryForScheduleReportCount.addJoin(joinForScheduleReports);

			TableDefinition td = MetaDataUtil.getTableDefinitionByName("O365Reports");
			ColumnDefinition parentReportNameDefinition = td.getColumnDefinitionByName("PARENT_REPORT_NAME");
			ColumnDefinition reportNameDefinition = td.getColumnDefinitionByName("REPORT_NAME");

			// Both CASE result columns get the SQL type recorded in the table metadata for their
			// column.
			Column parentReportNameColumn = Column.getColumn("O365Reports", "PARENT_REPORT_NAME");
			parentReportNameColumn.setType(parentReportNameDefinition.getSQLType());
			Column reportNameColumn = Column.getColumn("O365Reports", "REPORT_NAME");
			reportNameColumn.setType(reportNameDefinition.getSQLType());

			// Groups saved copies under their parent: the two WHEN branches test
			// PARENT_REPORT_NAME against null with comparators 1 and 0 (Not equal and Equal in
			// getQueryConstantName), so a row yields its parent name when one exists and its own
			// REPORT_NAME otherwise. Example: report X and a saved copy whose parent is X both
			// fall into group X.
			CaseExpression caseExpressionForScheduleReportName = new CaseExpression("REPORT_NAME");
			caseExpressionForScheduleReportName.addWhen(new Criteria(parentReportNameColumn, null, 1), parentReportNameColumn);
			caseExpressionForScheduleReportName.addWhen(new Criteria(parentReportNameColumn, null, 0), reportNameColumn);

			Column columnForScheduleReportName = caseExpressionForScheduleReportName;
			selectQueryForScheduleReportCount.addSelectColumn(columnForScheduleReportName);

			// Counts a schedule link only when the joined schedule has IS_DEFAULT false; a CASE
			// with no matching WHEN yields null, which COUNT skips, so reports with no or only
			// default schedules contribute 0.
			CaseExpression caseExpressionForCount = new CaseExpression("COUNT");
			caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"), null, 1)
							.and(new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), false, 0)),
					Column.getColumn("O365ScheduleReportIds", "REPORT_ID"));

			Column countcolumn = caseExpressionForCount.count();
			countcolumn.setColumnAlias("COUNT");

			selectQueryForScheduleReportCount.addSelectColumn(countcolumn);

			// Subquery of tracked names whose stored SCHEDULED_COUNT is compared to 0 with
			// comparator 5 (Greater Than in getQueryConstantName), i.e. names that currently show
			// schedules.
			SelectQuery subQueryForReportsTracking = new SelectQueryImpl(Table.getTable("O365ReportsTracking"));
			subQueryForReportsTracking.addSelectColumn(Column.getColumn("O365ReportsTracking", "REPORT_NAME"));
			subQueryForReportsTracking.setCriteria(new Criteria(Column.getColumn("O365ReportsTracking", "SCHEDULED_COUNT"), 0, 5));

			DerivedColumn column = new DerivedColumn("REPORT_NAME", subQueryForReportsTracking);

			// A report qualifies if it has a non-default schedule or is already tracked with a
			// positive scheduled count (comparator 8 is IN). The second case lets a count fall
			// back: a report stored with 2 whose schedules were all deleted now comes back with
			// COUNT 0 and its row is overwritten with 0.
			selectQueryForScheduleReportCount.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"), null, 1)
							.and(new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), false, 0))
							.or(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), column, 8)));

			// Grouping by the CASE column merges each parent with its saved copies into one result
			// row.
			selectQueryForScheduleReportCount.addGroupByColumn(columnForScheduleReportName);

			selectQueryForScheduleReportCount.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(), false));

			out.log(Level.INFO, "Schedule Report query : " + relationalAPI.getSelectSQL(selectQueryForScheduleReportCount));
			dataSet = relationalAPI.executeQuery(selectQueryForScheduleReportCount, connection);

			while (dataSet.next()) {
				String reportName = dataSet.getAsString("REPORT_NAME");
				String count = dataSet.getAsString("COUNT");

				// Reloads the cache if an earlier load left it null before looking up the row by
				// name.
				if (trackingReportsDO == null) {
					getTrackingReportsDO();
				}
				Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, 0);
				Row row = trackingReportsDO.getRow("O365ReportsTracking", crit);
				// Known names get the new count in place; unknown names get a new row added to the
				// same cached object.
				if (row != null) {
					row.set("SCHEDULED_COUNT", count);
					trackingReportsDO.updateRow(row);
				} else {
					row = new Row("O365ReportsTracking");
					row.set("REPORT_NAME", reportName);
					row.set("SCHEDULED_COUNT", count);
					trackingReportsDO.addRow(row);
				}
			}

			// Writes every pending change in the cached object, not only the scheduled counts,
			// then reloads so the cache matches the stored rows.
			CommonUtil.getPersistenceLite().update(trackingReportsDO);

			getTrackingReportsDO();

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);

		} finally {
			// Closes the connection and result set whether or not the query succeeded.
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Same steps as getScheduleReportCount but for SAVED_REPORT_COUNT: counts saved copies per
	 * parent name and stores the totals in O365ReportsTracking.
	 */
	private void getSavedReportCount() {
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			connection = relationalAPI.getConnection();

			SelectQuery selectQueryForSavedReportCount = new SelectQueryImpl(Table.getTable("O365Reports"));

			TableDefinition td = MetaDataUtil.getTableDefinitionByName("O365Reports");
			ColumnDefinition parentReportNameDefinition = td.getColumnDefinitionByName("PARENT_REPORT_NAME");
			ColumnDefinition reportNameDefinition = td.getColumnDefinitionByName("REPORT_NAME");

			Column parentReportNameColumn = Column.getColumn("O365Reports", "PARENT_REPORT_NAME");
			parentReportNameColumn.setType(parentReportNameDefinition.getSQLType());
			Column reportNameColumn = Column.getColumn("O365Reports", "REPORT_NAME");
			reportNameColumn.setType(reportNameDefinition.getSQLType());

			// Yields the parent name for saved copies and the report's own name otherwise, aliased
			// PARENT_REPORT_NAME, which the loop below reads back under that alias.
			CaseExpression caseExpressionForSavedParentReportName = new CaseExpression("PARENT_REPORT_NAME");
			caseExpressionForSavedParentReportName.addWhen(new Criteria(parentReportNameColumn, null, 1), parentReportNameColumn);
			caseExpressionForSavedParentReportName.addWhen(new Criteria(parentReportNameColumn, null, 0), reportNameColumn);

			Column columnForSavedParentReportName = caseExpressionForSavedParentReportName;
			selectQueryForSavedReportCount.addSelectColumn(columnForSavedParentReportName);

			// Counts REPORT_ID only where PARENT_REPORT_NAME is not null (comparator 1), so the
			// parent report itself adds nothing. Example: parent X with two saved copies gives
			// group X with COUNT 2.
			CaseExpression caseExpressionForCount = new CaseExpression("COUNT");
			caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), null, 1),
					Column.getColumn("O365Reports", "REPORT_ID"));

			Column countcolumn = caseExpressionForCount.count();
			countcolumn.setColumnAlias("COUNT");

			selectQueryForSavedReportCount.addSelectColumn(countcolumn);

			SelectQuery subQueryForReportsTracking = new SelectQueryImpl(Table.getTable("O365ReportsTracking"));
			subQueryForReportsTracking.addSelectColumn(Column.getColumn("O365ReportsTracking", "REPORT_NAME"));
			subQueryForReportsTracking.setCriteria(new Criteria(Column.getColumn("O365ReportsTracking", "SAVED_REPORT_COUNT"), 0, 5));

			DerivedColumn column = new DerivedColumn("REPORT_NAME", subQueryForReportsTracking);

			// Rows qualify if they are saved copies or their name is among tracked reports with
			// SAVED_REPORT_COUNT above 0, so a parent whose copies were all deleted is rewritten
			// with 0.
			selectQueryForSavedReportCount
					.setCriteria(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), null, 1)
							.or(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), column, 8)));

			selectQueryForSavedReportCount.addGroupByColumn(columnForSavedParentReportName);

			selectQueryForSavedReportCount.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(), false));

			out.log(Level.INFO, "Saved Report query : " + relationalAPI.getSelectSQL(selectQueryForSavedReportCount));

			dataSet = relationalAPI.executeQuery(selectQueryForSavedReportCount, connection);

			while (dataSet.next()) {
				String savedParentReportName = dataSet.getAsString("PARENT_REPORT_NAME");
				String count = dataSet.getAsString("COUNT");

				if (trackingReportsDO == null) {
					getTrackingReportsDO();
				}

				Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), savedParentReportName, 0);
				Row row = trackingReportsDO != null ? trackingReportsDO.getRow("O365ReportsTracking", crit) : null;
				if (row != null) {
					row.set("SAVED_REPORT_COUNT", count);
					trackingReportsDO.updateRow(row);
				} else {
					row = new Row("O365ReportsTracking");
					row.set("REPORT_NAME", savedParentReportName);
					row.set("SAVED_REPORT_COUNT", count);
					trackingReportsDO.addRow(row);
				}
			}

			// Writes the whole cached object and reloads it, as the scheduled count does.
			CommonUtil.getPersistenceLite().update(trackingReportsDO);

			getTrackingReportsDO();

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);

		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Loads all management tracking rows; a failure is logged and the field keeps its previous
	 * value.
	 */
	private void getTrackingTaskDO() {
		try {
			trackingTasksDO = CommonUtil.getPersistenceLite().get("O365ManagementTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads all template tracking rows through the TEMPLATES_TRACKING name; a failure keeps the
	 * previous value.
	 */
	private void getTrackingTemplatesDO() {
		try {
			trackingTemplatesDO = CommonUtil.getPersistenceLite().get(TEMPLATES_TRACKING, (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads all report-to-task rows through DBUtil; unlike the other loaders this one has no
	 * try/catch of its own.
	 */
	private void getReportsToManagementTrackingRow() {
		trackingReportsToTasksDO = DBUtil.getAllRowsAsDo("O365ReportsToManagementTracking");
	}

	/**
	 * Loads all audit tracking rows; a failure keeps the previous value.
	 */
	private void getTrackingAuditDO() {
		try {
			trackingAuditDO = CommonUtil.getPersistenceLite().get("O365AuditTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads the delegation tracking table, whose first row holds all delegation counters.
	 */
	private void getTrackingDelegationDO() {
		try {
			trackingDelegationDO = CommonUtil.getPersistenceLite().get("O365DelegationTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads all monitor tracking rows; a failure keeps the previous value.
	 */
	private void getTrackingMonitorDO() {
		try {
			trackingMonitorDO = CommonUtil.getPersistenceLite().get("O365MonitorTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads all security tracking rows; a failure keeps the previous value.
	 */
	private void getTrackingSecurityDO() {
		try {
			trackingSecurityDO = CommonUtil.getPersistenceLite().get("O365SecurityTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Builds taskIdVsName from O365MgmtTasks; like the report maps it is replaced only when the
	 * table has rows.
	 */
	private void getTaskDetails() {
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtTasks", (Criteria) null);
			if (!dObj.isEmpty()) {
				taskIdVsName = new JSONObject();
				Iterator it = dObj.getRows("O365MgmtTasks");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long taskId = (Long) row.get("TASK_ID");
					String taskName = (String) row.get("TASK_NAME");
					taskIdVsName.put(taskId.toString(), taskName);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * The map is created before loading so it is empty rather than null if the read fails.
	 */
	private void getTemplateDetails() {
		templateIdVsName = new JSONObject();
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSUITemplateTypes", (Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator it = dObj.getRows("ADSUITemplateTypes");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long templateTypeId = (Long) row.get("TEMPLATE_TYPE_ID");
					String templateTypeName = (String) row.get("TEMPLATE_TYPE_NAME");
					// Strips the key prefix and upper-cases the rest; e.g.
					// o365.management.template_name.default_template_type becomes
					// DEFAULT_TEMPLATE_TYPE, which trackUsage matches ignoring case to skip the
					// default type.
					templateTypeName = StringUtils.remove(templateTypeName, "o365.management.template_name.");
					templateIdVsName.put(templateTypeId.toString(), templateTypeName.toUpperCase());
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Loads both profile tables in one DataObject and joins them in memory by PROFILE_ID.
	 */
	private void getProfileDetails() {
		try {
			List<String> tables = new ArrayList<>();
			tables.add("O365ProfileDetails");
			tables.add("O365ReportProfiles");
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, (Criteria) null);
			if (!dObj.isEmpty()) {
				profileVsName = new JSONObject();
				Iterator it = dObj.getRows("O365ReportProfiles");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long reportProfileId = (Long) row.get("REPORT_PROFILE_ID");
					// Finds the O365ProfileDetails row for this report profile's PROFILE_ID; its
					// PROFILE_NAME becomes the tracking key.
					Row r = dObj.getRow("O365ProfileDetails",
							new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), row.get("PROFILE_ID"), 0));
					String auditName = (String) r.get("PROFILE_NAME");
					profileVsName.put(reportProfileId.toString(), auditName);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}


    /**
     * Recomputes SCHEDULED_COUNT per audit profile name from non-default profile schedules and
     * stores it in O365AuditTracking, with the same query, merge, write and reload steps as
     * getScheduleReportCount.
     */
    private void getScheduleProfileCount()
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;

        Connection connection = null;

        try
        {
            connection = relationalAPI.getConnection();

            SelectQuery selectQueryForProfileScheduleCount = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));

            Join joinForReportProfileSchedule = new Join(Table.getTable("O365ReportProfiles"),Table.getTable("O365ScheduleReportProfileIds"),new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"},1);

            Join joinForScheduleReports = new Join(Table.getTable("O365ScheduleReportProfileIds"),Table.getTable("O365ScheduleReports"),new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},1);

            // Joins report profiles to their profile details so results group by PROFILE_NAME, the
            // key used in O365AuditTracking.
            Join joinForProfileSchedule = new Join(Table.getTable("O365ReportProfiles"),Table.getTable("O365ProfileDetails"),new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},1);

            selectQueryForProfileScheduleCount.addJoin(joinForReportProfileSchedule);
            selectQueryForProfileScheduleCount.addJoin(joinForScheduleReports);
            selectQueryForProfileScheduleCount.addJoin(joinForProfileSchedule);

            selectQueryForProfileScheduleCount.addSelectColumn(Column.getColumn("O365ProfileDetails","PROFILE_NAME"));

            CaseExpression caseExpressionForCount = new CaseExpression("COUNT");

            // Counts a report profile's schedule link only when its schedule is not default; other
            // rows yield null and are not counted.
            caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365ScheduleReportProfileIds","REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)),Column.getColumn("O365ScheduleReportProfileIds","REPORT_PROFILE_ID"));

            Column countcolumn = caseExpressionForCount.count();

            countcolumn.setColumnAlias("COUNT");

            selectQueryForProfileScheduleCount.addSelectColumn(countcolumn);

            SelectQuery subQueryForAuditTracking = new SelectQueryImpl(Table.getTable("O365AuditTracking"));
            subQueryForAuditTracking.addSelectColumn(Column.getColumn("O365AuditTracking","PROFILE_NAME"));

            // Names with a stored SCHEDULED_COUNT above 0; the OR in the WHERE clause keeps them
            // in the result so their count can drop to 0.
            Criteria nullCriteria = new Criteria(Column.getColumn("O365AuditTracking","SCHEDULED_COUNT"),0,5);
            subQueryForAuditTracking.setCriteria(nullCriteria);

            DerivedColumn column = new DerivedColumn("PROFILE_NAME",subQueryForAuditTracking);

            Criteria whereCriteria = new Criteria(Column.getColumn("O365ScheduleReportProfileIds","REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)).or(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"),column,8));

            selectQueryForProfileScheduleCount.setCriteria(whereCriteria);

            // Several report profiles sharing one profile name are summed into one result row.
            selectQueryForProfileScheduleCount.addGroupByColumn(Column.getColumn("O365ProfileDetails","PROFILE_NAME"));

            selectQueryForProfileScheduleCount.addSortColumn(new SortColumn(Column.getColumn(null,"*").count(),false));

            out.log(Level.INFO, "Schedule Profile query : "+relationalAPI.getSelectSQL(selectQueryForProfileScheduleCount));

            dataSet = relationalAPI.executeQuery(selectQueryForProfileScheduleCount,connection);

            while (dataSet.next())
            {
                String profileName = dataSet.getAsString("PROFILE_NAME");
                String count = dataSet.getAsString("COUNT");

                if(trackingAuditDO == null)
                {
                    getTrackingAuditDO();
                }

                Criteria crit = new Criteria(Column.getColumn("O365AuditTracking","PROFILE_NAME"),profileName,0);

                Row row = null;

                // The lookup is skipped when the cache could not be loaded, and the name is then
                // handled as a new row.
                if(trackingAuditDO != null)
                {
                    row = trackingAuditDO.getRow("O365AuditTracking",crit);
                }

                if(row != null)
                {
                    row.set("SCHEDULED_COUNT",count);

                    trackingAuditDO.updateRow(row);
                }
                else
                {
                    row = new Row("O365AuditTracking");

                    row.set("PROFILE_NAME",profileName);
                    row.set("SCHEDULED_COUNT",count);

                    trackingAuditDO.addRow(row);
                }
            }

            // Writes the cache, including any pending click counts, then reloads it.
            CommonUtil.getPersistenceLite().update(trackingAuditDO);

            getTrackingAuditDO();
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(),e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Builds monitorVsName from O365MonitorReportProfiles; replaced only when the table has rows.
     */
    private void getMonitorDetails()
    {
        try
        {
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles",(Criteria)null);

            if(!dObj.isEmpty())
            {
                monitorVsName = new JSONObject();
                Iterator it = dObj.getRows("O365MonitorReportProfiles");

                while (it.hasNext())
                {
                    Row row = (Row)it.next();

                    Long reportProfileId = (Long)row.get("MONITOR_REPORT_PROFILE_ID");
                    String profileName = (String)row.get("REPORT_PROFILE_NAME");

                    monitorVsName.put(reportProfileId.toString(),profileName);
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Recomputes SCHEDULED_COUNT for monitor profiles from non-default schedules and stores it in
     * O365MonitorTracking, using the same steps as the other scheduled counts.
     */
    private void getScheduleMonitorCount()
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;

        Connection connection = null;

        try
        {
            connection = relationalAPI.getConnection();

            SelectQuery selectQueryForMonitorScheduleCount = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));

            Join joinForMonitorScheduleCount = new Join(Table.getTable("O365MonitorReportProfiles"),Table.getTable("O365ScheduleMonitorProfileIds"),new String[]{"MONITOR_REPORT_PROFILE_ID"},new String[]{"MONITOR_REPORT_PROFILE_ID"},1);

            Join joinForScheduleReports = new Join(Table.getTable("O365ScheduleMonitorProfileIds"),Table.getTable("O365ScheduleReports"),new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},1);

            selectQueryForMonitorScheduleCount.addJoin(joinForMonitorScheduleCount);
            selectQueryForMonitorScheduleCount.addJoin(joinForScheduleReports);

            selectQueryForMonitorScheduleCount.addSelectColumn(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"));

            CaseExpression caseExpressionForCount = new CaseExpression("COUNT");

            // Counts a monitor profile's schedule link only when its schedule has IS_DEFAULT
            // false.
            caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365ScheduleMonitorProfileIds","MONITOR_REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)),Column.getColumn("O365ScheduleMonitorProfileIds","MONITOR_REPORT_PROFILE_ID"));

            Column countcolumn = caseExpressionForCount.count();

            countcolumn.setColumnAlias("COUNT");

            selectQueryForMonitorScheduleCount.addSelectColumn(countcolumn);

            SelectQuery subQueryForMonitorTracking = new SelectQueryImpl(Table.getTable("O365MonitorTracking"));
            subQueryForMonitorTracking.addSelectColumn(Column.getColumn("O365MonitorTracking","PROFILE_NAME"));

            Criteria nullCriteria = new Criteria(Column.getColumn("O365MonitorTracking","SCHEDULED_COUNT"),0,5);

            subQueryForMonitorTracking.setCriteria(nullCriteria);

            DerivedColumn column = new DerivedColumn("REPORT_PROFILE_NAME",subQueryForMonitorTracking);

            // A monitor profile qualifies if it has a non-default schedule or is tracked with a
            // positive scheduled count, which lets a formerly scheduled profile be reset to 0.
            Criteria whereCriteria = new Criteria(Column.getColumn("O365ScheduleMonitorProfileIds","MONITOR_REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)).or(new Criteria(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"),column,8));

            selectQueryForMonitorScheduleCount.setCriteria(whereCriteria);

            selectQueryForMonitorScheduleCount.addGroupByColumn(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"));

            selectQueryForMonitorScheduleCount.addSortColumn(new SortColumn(Column.getColumn(null,"*").count(),false));

            out.log(Level.INFO, "Schedule Monitor Profile query : "+relationalAPI.getSelectSQL(selectQueryForMonitorScheduleCount));

            dataSet = relationalAPI.executeQuery(selectQueryForMonitorScheduleCount,connection);

            while (dataSet.next())
            {
                String monitorProfileName = dataSet.getAsString("REPORT_PROFILE_NAME");
                String count = dataSet.getAsString("COUNT");

                if(trackingMonitorDO == null)
                {
                    getTrackingMonitorDO();
                }

                Criteria crit = new Criteria(Column.getColumn("O365MonitorTracking","PROFILE_NAME"),monitorProfileName,0);

                Row row = null;

                row = trackingMonitorDO.getRow("O365MonitorTracking",crit);

                if(row != null)
                {
                    row.set("SCHEDULED_COUNT",count);

                    trackingMonitorDO.updateRow(row);
                }
                else
                {
                    row = new Row("O365MonitorTracking");

                    row.set("PROFILE_NAME",monitorProfileName);
                    row.set("SCHEDULED_COUNT",count);

                    trackingMonitorDO.addRow(row);
                }
            }

            // Writes the monitor cache and reloads it.
            CommonUtil.getPersistenceLite().update(trackingMonitorDO);

            getTrackingMonitorDO();
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(),e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }
    }

	/**
	 * Per-request counting, synchronized so cached rows and noOfClicks change one request at a
	 * time. The path, minus the context path, picks one branch: reports, management,
	 * audit/alert/profile, technician audit, monitoring or security. Each branch maps an id
	 * parameter to a name and bumps a counter on the matching cached row; exceptions are logged
	 * and not rethrown.
	 */
	public synchronized void trackUsage(ServletRequest servletRequest) {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String requestedURL = request.getRequestURI();
			String contextPath = (request.getContextPath() != null) ? request.getContextPath() : "";

			// Removing the context path leaves paths such as /RestAPI/WC/Reports; only prefix
			// tests follow, so the appended query string (which reads ?null when absent) does not
			// affect routing.
			requestedURL = requestedURL.replace(contextPath, "");
			requestedURL = requestedURL + "?" + request.getQueryString();

			String operation = request.getParameter("operation");
			if (requestedURL.startsWith("/RestAPI/WC/Reports")) {
				String reportId = request.getParameter("REPORT_ID");
				// Counts only listed operations on known report ids; an id missing from
				// reportsIdVsName is ignored.
				if (reportId != null && operation != null && allowedReportOperations.contains(operation) && reportsIdVsName.has(reportId)) {
					if (!reportsIdVsName.has(reportId)) {
						getReportDetails();
					}
					// Saved reports are counted under their parent name, so usage of all copies
					// adds up in one tracking row.
					String reportName = savedReportsIdVsParentName != null && (savedReportsIdVsParentName.has(reportId)) ? savedReportsIdVsParentName.getString(reportId) : reportsIdVsName.getString(reportId);
					Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, 0);
					Row row = trackingReportsDO != null ? trackingReportsDO.getRow("O365ReportsTracking", crit) : null;
					if (row != null) {
						Long accessCount = (Long) row.get("ACCESS_COUNT");
						Long generationCount = (Long) row.get("GENERATION_COUNT");
						// generateReport raises GENERATION_COUNT; any other listed operation
						// raises ACCESS_COUNT only when INIT_CALL is true. Other calls still
						// update the row unchanged and count as a click.
						if (operation.equalsIgnoreCase("generateReport")) {
							row.set("GENERATION_COUNT", generationCount + 1);
						} else if (request.getParameter("INIT_CALL") != null && Boolean.parseBoolean(request.getParameter("INIT_CALL")))
							row.set("ACCESS_COUNT", accessCount + 1);
						trackingReportsDO.updateRow(row);
						// Each update of an existing row stays unsaved until the click counter
						// leads to updateAllDOS.
						noOfClicks++;
					} else {
						row = new Row("O365ReportsTracking");
						row.set("REPORT_NAME", reportName);
						if (operation.equalsIgnoreCase("generateReport")) {
							row.set("GENERATION_COUNT", 1);
						} else if (request.getParameter("INIT_CALL") != null && Boolean.parseBoolean(request.getParameter("INIT_CALL")))
							row.set("ACCESS_COUNT", 1);
						// A new row is inserted through its own DataObject at once; the cache is
						// then written and reloaded so it holds the inserted row without dropping
						// pending edits.
						DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistenceLite().add(dObj);
						if (trackingReportsDO != null) {
							CommonUtil.getPersistenceLite().update(trackingReportsDO);
						}
						getTrackingReportsDO();
					}
				}
				// This branch writes at exactly 10 clicks while the others write above 10; the
				// report maps are reloaded afterwards to pick up new reports.
				if (noOfClicks == 10) {
					updateAllDOS();

					getReportDetails();
				}
			} else if (requestedURL.startsWith("/RestAPI/WC/Mgmt") || requestedURL.startsWith("/RestAPI/WC/Mgmt/Reports")) {
				String taskId = request.getParameter("TASK_ID");
				if (taskId != null) {
					if (operation != null && allowedReportOperations.contains(operation) && taskIdVsName.has(taskId)) {
						// For getReportData with RTM_INIT_CALL=true the click is recorded on the
						// task/report pair in O365ReportsToManagementTracking instead of the task
						// row.
						if((operation.equalsIgnoreCase("getReportData")) && "true".equalsIgnoreCase(request.getParameter("RTM_INIT_CALL"))){
							updateRTMInfoRow(request, new Function<Row, Row>() {
                                @Override
                                public Row apply(Row row) {
									//Tracking RTM
                                    row.set("ACCESS_COUNT", ((Long) row.get("ACCESS_COUNT")) + 1);
                                    return row;
                                }
                            });
						}else {
							// Task counters live in O365ManagementTracking under the task name.
							String taskName = taskIdVsName.optString(taskId, null);
							Criteria crit = new Criteria(Column.getColumn("O365ManagementTracking", "MGMT_NAME"), taskName, 0);
							Row row = trackingTasksDO != null ? trackingTasksDO.getRow("O365ManagementTracking", crit) : null;
							if (row != null) {
								Long accessCount = (Long) row.get("ACCESS_COUNT");
								Long uploadCount = (Long) row.get("IMPORT_COUNT");
								Long executionCount = (Long) row.get("EXECUTED_COUNT");
								Long reportSearchCount = (Long) row.get("SEARCH_COUNT");
								// startTask raises EXECUTED_COUNT; when it also names a known
								// RTM_REPORT_ID, the task/report pair row gets its EXECUTED_COUNT
								// raised as well.
								if (operation.equalsIgnoreCase("startTask")) {
									row.set("EXECUTED_COUNT", executionCount + 1);

									if(StringUtils.isNotBlank(request.getParameter("RTM_REPORT_ID"))){
										String reportId = request.getParameter("RTM_REPORT_ID");
										if(reportsIdVsName.has(reportId)){
											updateRTMInfoRow(request, new Function<Row, Row>() {
												@Override
												public Row apply(Row row) {
													row.set("EXECUTED_COUNT", ((Long) row.get("EXECUTED_COUNT")) + 1);
													return row;
												}
											});
										}
									}
								} else if (operation.equalsIgnoreCase("uploadCSV"))
									row.set("IMPORT_COUNT", uploadCount + 1);
								  else if (operation.equalsIgnoreCase("getTaskDetails")){ 
									row.set("ACCESS_COUNT", accessCount + 1);
								} else if(operation.equalsIgnoreCase("getReportData")){
									// SEARCH_COUNT grows only for getReportData calls that carry
									// IS_REPORT_RUNNING, whatever its value.
									if(request.getParameter("IS_REPORT_RUNNING") != null){
										row.set("SEARCH_COUNT", reportSearchCount + 1);
									}
								}
								trackingTasksDO.updateRow(row);
								noOfClicks++;
							} else {
								// First use of a task: the row starts with 1 in the counter for
								// the operation; here getReportData sets SEARCH_COUNT without the
								// IS_REPORT_RUNNING test used for existing rows.
								row = new Row("O365ManagementTracking");
								row.set("MGMT_NAME", taskName);
								if (operation.equalsIgnoreCase("startTask")) {
									row.set("EXECUTED_COUNT", 1);
								} else if (operation.equalsIgnoreCase("uploadCSV")) {
									row.set("IMPORT_COUNT", 1);
								} else if (operation.equalsIgnoreCase("getTaskDetails")){
									row.set("ACCESS_COUNT", 1);
								} else if(operation.contains("getReportData")){
									row.set("SEARCH_COUNT", 1);
								}
								// Inserted directly, then the cache is written and reloaded, as in
								// the reports branch.
								DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
								dObj.addRow(row);
								CommonUtil.getPersistenceLite().add(dObj);
								if (trackingTasksDO != null) {
									CommonUtil.getPersistenceLite().update(trackingTasksDO);
								}
								getTrackingTaskDO();
							}
						}
					}
				}
				// Template usage is tracked apart from the task counters above and does not raise
				// noOfClicks.
				if (requestedURL.startsWith("/RestAPI/WC/Mgmt") && allowedReportOperations.contains(operation)) {
					if (operation.equalsIgnoreCase("doOperations") || operation.equalsIgnoreCase("saveTemplate") || operation.equalsIgnoreCase("startTask")) {
						String templateTypeId = null;
						if (operation.equalsIgnoreCase("saveTemplate")) {
							JSONObject layoutDetails = new JSONObject(request.getParameter("LAYOUT_DETAILS"));
							if (layoutDetails.optBoolean("IS_NEW")) {
								templateTypeId = layoutDetails.optString("TEMPLATE_TYPE_ID", null);
							}
						} else if (operation.equalsIgnoreCase("doOperations")) {
							// doOperations counts only when REQUEST_DETAILS has OPERATION
							// copyTemplate, taking its TEMPLATE_TYPE_ID.
							JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
							if (requestDetails.optString("OPERATION", null).equalsIgnoreCase("copyTemplate")) {
								templateTypeId = requestDetails.optString("TEMPLATE_TYPE_ID", null);
							}
						} else if (operation.equalsIgnoreCase("startTask")) {
							// startTask takes the template type id from the request parameter;
							// without it no template is counted.
							templateTypeId = request.getParameter("TEMPLATE_TYPE_ID");
						}
						if (templateTypeId != null) {
							String templateTypeName = templateIdVsName.optString(templateTypeId, null);
							// Skips the default template type, stored as DEFAULT_TEMPLATE_TYPE,
							// which matches this literal ignoring case.
							if (!templateTypeName.equalsIgnoreCase("default_template_type")) {
								Criteria templateCrit = new Criteria(Column.getColumn("O365TemplatesTracking", "TEMPLATE_NAME"), templateTypeName, 0, false);
								Row templateRow = trackingTemplatesDO != null ? trackingTemplatesDO.getRow("O365TemplatesTracking", templateCrit) : null;
								Boolean isAdd = false;
								if (templateRow == null) {
									isAdd = true;
									templateRow = new Row("O365TemplatesTracking");
									templateRow.set("TEMPLATE_NAME", templateTypeName);
								} else {
									isAdd = false;
								}
								// startTask raises EXECUTED_COUNT and a copy raises COPY_COUNT on
								// the template row.
								if (operation.equalsIgnoreCase("startTask")) {
									templateRow.set("EXECUTED_COUNT", ((Long) templateRow.get("EXECUTED_COUNT")) + 1);
								} else if (operation.equalsIgnoreCase("doOperations")) {
									templateRow.set("COPY_COUNT", ((Long) templateRow.get("COPY_COUNT")) + 1);
								}
								// New template rows are written and reloaded at once; existing
								// rows change only in memory until the next updateAllDOS.
								if (isAdd) {
									trackingTemplatesDO.addRow(templateRow);
									CommonUtil.getPersistenceLite().update(trackingTemplatesDO);
									getTrackingTemplatesDO();
								} else {
									trackingTemplatesDO.updateRow(templateRow);
								}
							}

						}
					}
				}
				// Writes every cache after more than 10 clicks and reloads the task cache.
				if (noOfClicks > 10) {
					updateAllDOS();
					getTrackingTaskDO();
				}
			} else if (requestedURL.startsWith("/RestAPI/WC/Audit") || requestedURL.startsWith("/RestAPI/WC/Alert") || requestedURL.startsWith("/RestAPI/WC/Profile")) {
				// Profile details come from PROFILE_DETAILS, else DETAILS, else a JSON built from
				// the REPORT_PROFILE_ID parameter alone.
				JSONObject profileDetails;
				if (request.getParameter("PROFILE_DETAILS") != null) {
					profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
				} else if (request.getParameter("DETAILS") != null) {
					profileDetails = new JSONObject(request.getParameter("DETAILS"));
				} else {
					profileDetails = new JSONObject();
					if (request.getParameter("REPORT_PROFILE_ID") != null) {
						profileDetails.put("REPORT_PROFILE_ID", request.getParameter("REPORT_PROFILE_ID"));
					}
				}
				if (profileDetails.has("REPORT_PROFILE_ID")) {
					String reportProfileId = profileDetails.optString("REPORT_PROFILE_ID", null);
					// Reloads the profile map when the id is unknown, covering profiles created
					// after the last load.
					if (profileVsName == null || !profileVsName.has(reportProfileId.toString())) {
						getProfileDetails();
					}
					if (reportProfileId != null && operation != null && allowedReportOperations.contains(operation) && profileVsName.has(reportProfileId)) {
						String profileName = profileVsName.optString(reportProfileId, null);
						Criteria crit = new Criteria(Column.getColumn("O365AuditTracking", "PROFILE_NAME"), profileName, 0);
						Row row = trackingAuditDO != null ? trackingAuditDO.getRow("O365AuditTracking", crit) : null;
						if (row != null) {
							Long accessCount = (Long) row.get("ACCESS_COUNT");
							Long alertProfileCount = (Long) row.get("NO_OF_ALERT_PROFILES");
							Long auditProfileCount = (Long) row.get("NO_OF_AUDIT_PROFILES");
							Long creatViews = (Long) row.get("CREATED_VIEWS_COUNT");
							// Access counts only on an initial call outside a tab switch
							// (INIT_CALL true, INIT_TAB false); createNewView and deleteCustomView
							// move CREATED_VIEWS_COUNT up and down.
							if (operation.equalsIgnoreCase("getReportData") && profileDetails.optBoolean("INIT_CALL") && !profileDetails.optBoolean("INIT_TAB")) {
								row.set("ACCESS_COUNT", accessCount + 1);
							} else if (operation.equalsIgnoreCase("createNewView")) {
								row.set("CREATED_VIEWS_COUNT", creatViews + 1);
							} else if (operation.equalsIgnoreCase("deleteCustomView") && creatViews > 0) {
								row.set("CREATED_VIEWS_COUNT", creatViews - 1);
							}
							trackingAuditDO.updateRow(row);
							noOfClicks++;
						} else {
							row = new Row("O365AuditTracking");
							row.set("PROFILE_NAME", profileName);
							// A first-seen profile starts with ACCESS_COUNT 1 for any
							// getReportData call outside INIT_TAB, or CREATED_VIEWS_COUNT 1 for
							// createNewView.
							if (operation.equalsIgnoreCase("getReportData") && !profileDetails.optBoolean("INIT_TAB")) {
								row.set("ACCESS_COUNT", 1);
							} else if (operation.equalsIgnoreCase("createNewView")) {
								row.set("CREATED_VIEWS_COUNT", 1);
							}
							DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
							dObj.addRow(row);
							CommonUtil.getPersistenceLite().add(dObj);
							if (trackingAuditDO != null) {
								CommonUtil.getPersistenceLite().update(trackingAuditDO);
							}
							getTrackingAuditDO();
						}
					}
					// Writes every cache after more than 10 clicks, then reloads the audit cache.
					if (noOfClicks > 10) {
						updateAllDOS();
						getTrackingAuditDO();
					}
				} else if (operation.equalsIgnoreCase("addReportProfile") && profileDetails.has("CATEGORY_GROUP") && StringUtils.isNotEmpty(profileDetails.optString("CATEGORY_GROUP", null))) {
					String profileName = profileDetails.optString("CATEGORY_GROUP", null);
					Criteria crit = new Criteria(Column.getColumn("O365AuditTracking", "PROFILE_NAME"), profileName, 0);
					Row row = trackingAuditDO != null ? trackingAuditDO.getRow("O365AuditTracking", crit) : null;
					if (row != null) {
						Long alertProfileCount = (Long) row.get("NO_OF_ALERT_PROFILES");
						Long auditProfileCount = (Long) row.get("NO_OF_AUDIT_PROFILES");
						// IS_ALERT picks the alert or audit profile counter; this change is
						// written at once, unlike click counts.
						if (profileDetails.optBoolean("IS_ALERT")) {
							row.set("NO_OF_ALERT_PROFILES", alertProfileCount + 1);
						} else {
							row.set("NO_OF_AUDIT_PROFILES", auditProfileCount + 1);
						}
						trackingAuditDO.updateRow(row);
						CommonUtil.getPersistenceLite().update(trackingAuditDO);
					} else {
						row = new Row("O365AuditTracking");
						row.set("PROFILE_NAME", profileName);
						if (profileDetails.optBoolean("IS_ALERT")) {
							row.set("NO_OF_ALERT_PROFILES", 1);
						} else {
							row.set("NO_OF_AUDIT_PROFILES", 1);
						}
						DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistenceLite().add(dObj);
					}
					// Reloads so the next lookup sees the row written above.
					getTrackingAuditDO();
				}
			} else if (allowedReportOperations.contains(operation) && (requestedURL.startsWith("/RestAPI/WC/Technician") || requestedURL.startsWith("/RestAPI/WC/HDTAudit"))) {

				// Delegation counters sit in a single row: the first row of the cache, created
				// with zero counters when the table is empty.
				Boolean isAdd = false;
				Row row;
				if (trackingDelegationDO.size("O365DelegationTracking") > 0) {
					row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
				} else {
					row = new Row("O365DelegationTracking");
					row.set("AUDIT_REPORT_ACCESS", 0L);
					row.set("ACTIVITY_REPORT_ACCESS", 0L);
					row.set("DETAILED_VIEW_ACCESS", 0L);
					isAdd = true;
				}
				if (operation.equalsIgnoreCase("getDetailedView")) {
					Long accessCount = (Long) (row.get("DETAILED_VIEW_ACCESS"));
					row.set("DETAILED_VIEW_ACCESS", accessCount + 1);
					noOfClicks++;
				} else if (operation.equalsIgnoreCase("getHDDAudit")) {
					// IS_AUDIT defaults to true, so a request without it counts as an audit report
					// access.
					JSONObject requestObject = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
					if(requestObject.optBoolean("IS_AUDIT",true)){
						Long count = (Long) ((row.get("AUDIT_REPORT_ACCESS"))) ;
						row.set("AUDIT_REPORT_ACCESS", count + 1);
					}else {
						Long count = (Long) ((row.get("ACTIVITY_REPORT_ACCESS"))) ;
						row.set("ACTIVITY_REPORT_ACCESS", count + 1);
					}
					noOfClicks++;
				}
				// A new row is only added to the cache here; it reaches the database at the next
				// updateAllDOS, and later requests find it through size > 0.
				if (isAdd) {
					trackingDelegationDO.addRow(row);
				} else {
					trackingDelegationDO.updateRow(row);
				}
				if (noOfClicks > 10) {
					updateAllDOS();
				}

			} else if (allowedReportOperations.contains(operation) && requestedURL.startsWith("/RestAPI/WC/Monitoring")) {

				// Monitoring clicks are keyed by profile name; getAllServiceHealth uses the fixed
				// name ALL_SERVICE.
				String profileName = null;
				if (monitorVsName == null) {
					getMonitorDetails();
				}

				if (monitorVsName != null) {
					if (operation.equalsIgnoreCase("getAllServiceHealth")) {
						profileName = "ALL_SERVICE";
					} else {
						// exportMonitor carries its profile id in EXPORT_DETAILS, other operations
						// in PROFILE_DETAILS; an unknown id leads to one reload of monitorVsName.
						JSONObject profileDetails = operation.equalsIgnoreCase("exportMonitor") ? new JSONObject(request.getParameter("EXPORT_DETAILS")) : new JSONObject(request.getParameter("PROFILE_DETAILS"));
						if (!monitorVsName.has(profileDetails.get("REPORT_PROFILE_ID").toString())) {
							getMonitorDetails();
						}
						profileName = monitorVsName.optString(profileDetails.get("REPORT_PROFILE_ID").toString(), null);
					}
					// If the name is still unknown, updateMonitoringRow rejects the null name and
					// the exception is logged by the catch below.
					updateMonitoringRow(profileName, new Function<Row, Row>() {
						@Override
						public Row apply(Row row) {
							// Runs inside updateMonitoringRow: export raises EXPORT_COUNT, the
							// three view operations raise ACCESS_COUNT, and any other listed
							// operation throws, which ends tracking for this request.
							if (operation.equalsIgnoreCase("exportMonitor")) {
								Long exportCount = (Long) row.get("EXPORT_COUNT");
								row.set("EXPORT_COUNT", (exportCount + 1));
							} else if (operation.equalsIgnoreCase("getMonitorData") || operation.equalsIgnoreCase("getAllServiceHealth") || operation.equalsIgnoreCase("getMonitorOverviewData")) {
								Long accessCount = (Long) row.get("ACCESS_COUNT");
								row.set("ACCESS_COUNT", (accessCount + 1));
							} else {
								throw new IllegalStateException("Unknown operation tracked in monitoring");
							}
							return row;
						}
					});
				}
			} else if (allowedReportOperations.contains(operation) &&  requestedURL.startsWith("/RestAPI/WC/Security") ) {
				String  profileName = null ;
				if (profileVsName == null) {
					getProfileDetails();
				}

				if (profileVsName != null) {
					// REPORT_PROFILE_ID in DETAILS is read as a long and mapped through the same
					// profile map as the audit branch.
					JSONObject details = new JSONObject(request.getParameter("DETAILS"));
					if(details.has("REPORT_PROFILE_ID")){
						Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
						if (!profileVsName.has(reportProfileId.toString())) {
							getProfileDetails();
						}
						if(profileVsName.has(reportProfileId.toString())) {
							profileName = profileVsName.optString(reportProfileId.toString(), null);
							// Raises ACCESS_COUNT on the security row for the profile name; ids
							// still unknown after one reload are ignored.
							updateSecurityRow(profileName, new Function<Row, Row>() {
								@Override
								public Row apply(Row row) {
									Long accessCount = (Long) row.get("ACCESS_COUNT");
									row.set("ACCESS_COUNT", (accessCount + 1));
									return row;
								}
							});
						}
					}

				}

			}
		} catch (Exception e) {
			// Tracking failures are only logged; nothing is rethrown to the request.
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Stores extendedRoleDetails under roleName inside the ROLE_DETAILS_EXTENDED JSON of the
	 * single delegation row, replacing any earlier entry for that role, and writes the cache at
	 * once. Exceptions go to the caller.
	 */
	public synchronized void updatedDelegationRoleDetails(String roleName,JSONObject extendedRoleDetails) throws Exception {
		if(trackingDelegationDO.size("O365DelegationTracking") > 0) {
			Row row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
			String roleDetailsExtendedStr =(String)row.get("ROLE_DETAILS_EXTENDED");
    		// A null or empty stored value starts a new JSON object.
    		JSONObject roleDetailsExtended = StringUtils.isEmpty(roleDetailsExtendedStr) ?new JSONObject () :new JSONObject(roleDetailsExtendedStr);
			roleDetailsExtended.put(roleName, extendedRoleDetails);
			row.set("ROLE_DETAILS_EXTENDED", roleDetailsExtended.toString());
			trackingDelegationDO.updateRow(row);
		}
		else {
			// No delegation row yet: one is created with zero counters, the same start values
			// trackUsage uses before incrementing.
			Row row = new Row("O365DelegationTracking");
    		row.set("AUDIT_REPORT_ACCESS", 0L);
    		row.set("ACTIVITY_REPORT_ACCESS", 0L);
    		row.set("DETAILED_VIEW_ACCESS", 0L);
    		row.set("ROLE_DETAILS_EXTENDED", new JSONObject().put(roleName, extendedRoleDetails).toString());
    		trackingDelegationDO.addRow(row);
		}
		CommonUtil.getPersistenceLite().update(trackingDelegationDO);
	}

	/*
	 *  row is looked for in the parameter DO - based on the profile name
	 *  row is updated based on the rowUpdater
	 */
    
	public synchronized void updateMonitoringRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName!=null,"ProfileName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365MonitorTracking", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
		Row row = trackingMonitorDO.getRow("O365MonitorTracking", crit);
		boolean isAdd = false;
		if(row == null) {
			row = new Row("O365MonitorTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		// The row returned by the updater is the one stored.
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingMonitorDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingMonitorDO);
			getTrackingMonitorDO();
		}
		else {
			trackingMonitorDO.updateRow(row);
			if(noOfClicks>10){
				updateAllDOS();
				getTrackingMonitorDO();
			}
		}
    }

	/**
	 * Same upsert as updateMonitoringRow, applied to O365SecurityTracking and its cache.
	 */
	public synchronized void updateSecurityRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName!=null,"ProfileName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365SecurityTracking", "PROFILE_NAME"), profileName, QueryConstants.EQUAL,false);
		Row row = trackingSecurityDO.getRow("O365SecurityTracking", crit);
    	boolean isAdd = false;
		if(row == null) {
			row = new Row("O365SecurityTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingSecurityDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingSecurityDO);
			getTrackingSecurityDO();
		}
		else {
			trackingSecurityDO.updateRow(row);
			if(noOfClicks>10)
			{
				updateAllDOS();
				getTrackingSecurityDO();
			}
		}
	}

    /*
	 *  row is looked for in the parameter relation - based on the report id
	 *  row is updated based on the rowUpdater
	 */

	public synchronized void updateReportRow(Long reportId, Function<Row, Row> rowUpdater) throws Exception {
		if(!reportsIdVsName.has(reportId.toString()))	{
			// Reload the report id to name map when the report id is unknown
			getReportDetails(); 
		}
		String reportName = reportsIdVsName.optString(reportId.toString(),null);
		Preconditions.checkArgument(reportName!=null,"ReportName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, QueryConstants.EQUAL, false);
		Row row = trackingReportsDO.getRow("O365ReportsTracking", crit);
    	boolean isAdd = false;
		if(row == null) {
			row = new Row("O365ReportsTracking");
			row.set("REPORT_NAME", reportName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingReportsDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingReportsDO);
			getTrackingReportsDO();
		}
		else {
			trackingReportsDO.updateRow(row);
			if(noOfClicks>10)
			{
				updateAllDOS();
				getTrackingReportsDO();
			}
		}
	}

	/*
	 *  row is looked for in the parameter relation - based on the task id
	 *  row is updated based on the rowUpdater
	 */

	public synchronized void updateTaskRow(Long taskId, Function<Row, Row> rowUpdater) throws Exception {
		String taskName = taskIdVsName.optString(taskId.toString(),null);
		Preconditions.checkArgument(taskName != null,"TaskName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365ManagementTracking", "MGMT_NAME"), taskName, QueryConstants.EQUAL, false);
		Row row = trackingTasksDO.getRow("O365ManagementTracking", crit);

		boolean isAdd = false;
		if(row == null) {
			row = new Row("O365ManagementTracking");
			row.set("MGMT_NAME", taskName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingTasksDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingTasksDO);
			getTrackingTaskDO();
		}
		else{
			trackingTasksDO.updateRow(row);
			if(noOfClicks>10)
			{
				updateAllDOS();	
				getTrackingTaskDO();
			}
		}
	}

	/*
	 *  row is looked for in the parameter DO - based on the task id and report id
	 * 	row is updated based on the rowUpdater
	 */

	public void updateRTMInfoRow(HttpServletRequest request, Function<Row, Row> rowUpdater) throws Exception {
		String taskId = request.getParameter("TASK_ID");
		boolean isAdd = false;
		if(!reportsIdVsName.has(request.getParameter("RTM_REPORT_ID"))) {
			// Reload the report id to name map when the report id is unknown
			getReportDetails();
		}
		String reportName = reportsIdVsName.optString(request.getParameter("RTM_REPORT_ID"),null);
		// JSONObject.get throws for an unknown TASK_ID; trackUsage calls this only after checking
		// that the id exists in taskIdVsName.
		Criteria criteria = (new Criteria(Column.getColumn("O365ReportsToManagementTracking", "MGMT_NAME"), taskIdVsName.get(taskId), QueryConstants.EQUAL))
		        .and(Column.getColumn("O365ReportsToManagementTracking", "REPORT_NAME"), reportName, QueryConstants.EQUAL);
		Row trackingRow = trackingReportsToTasksDO.getRow("O365ReportsToManagementTracking", criteria);
		if(trackingRow == null) {
			isAdd = true;
			trackingRow = new Row("O365ReportsToManagementTracking");
			trackingRow.set("MGMT_NAME", taskIdVsName.get(taskId));
			trackingRow.set("REPORT_NAME", reportName);
		}
		trackingRow = rowUpdater.apply(trackingRow);
		if(isAdd) {		
			trackingReportsToTasksDO.addRow(trackingRow);
			CommonUtil.getPersistenceLite().update(trackingReportsToTasksDO);
		}
		else {
			trackingReportsToTasksDO.updateRow(trackingRow);
			noOfClicks++;
			if(noOfClicks>10){
				updateAllDOS();
				getReportsToManagementTrackingRow();
			}
		}
	}

	/**
	 * Writes all eight cached DataObjects in a fixed order and resets the click counter. If one
	 * write throws, the later ones are skipped and noOfClicks keeps its value, so the > 10 checks
	 * fire again on the next click.
	 */
	public void updateAllDOS() {
		try {
			CommonUtil.getPersistenceLite().update(trackingReportsDO);
			CommonUtil.getPersistenceLite().update(trackingAuditDO);
			CommonUtil.getPersistenceLite().update(trackingMonitorDO);
			CommonUtil.getPersistenceLite().update(trackingDelegationDO);
			CommonUtil.getPersistenceLite().update(trackingReportsToTasksDO);
			CommonUtil.getPersistenceLite().update(trackingSecurityDO);
			CommonUtil.getPersistenceLite().update(trackingTasksDO);
			CommonUtil.getPersistenceLite().update(trackingTemplatesDO);
			noOfClicks=0;
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
	}

	/**
	 * Refreshes saved and scheduled counts (which write and reload trackingReportsDO), then
	 * returns one Properties per tracking row with every non-null column except TRACKING_ID as
	 * strings. Empty when the cache was empty on entry or an error occurs.
	 */
	public Vector<Properties> getReportsUsage() {

		Vector<Properties> reportsUsage = new Vector<>();
		try {
			if(!trackingReportsDO.isEmpty()) {
				getSavedReportCount();
				getScheduleReportCount();
				// Reads the field again after the refreshes, so this iterates the reloaded object.
				Iterator it = trackingReportsDO.getRows("O365ReportsTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns) {
						if(!column.equals("TRACKING_ID") && row.get(column)!=null) {
							reportAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					reportsUsage.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return reportsUsage;
	}

	/**
	 * One entry per non-default template type that has any created, delegated, copied or executed
	 * count. Created and delegated counts come from the template tables; copy and execute counts
	 * come from the template tracking cache.
	 */
	public Vector<Properties> getTemplatesUsage() {
		Vector<Properties> templatesUsage = new Vector<>();
		try {
			List<String> tables = new ArrayList<>();
			tables.add("ADSUITemplates");
			tables.add("ADSUITemplateTypes");
			tables.add("ADSTechnicianDelegatedTemplates");
			List<String> optional = new ArrayList<>();
			optional.add("ADSTechnicianDelegatedTemplates");
			// ADSTechnicianDelegatedTemplates is optional so templates with no delegations still
			// load; the criteria leave out the default type and system templates.
			DataObject templatesDO = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"), "o365.management.template_name.default_template_type", QueryConstants.NOT_EQUAL, false).and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), Boolean.FALSE, QueryConstants.EQUAL)));
			if(!templatesDO.isEmpty()) {
				Iterator<Row> rows = templatesDO.getRows("ADSUITemplateTypes");
				while(rows.hasNext()) {
					Row row = rows.next();
					String templateTypeName = StringUtils.remove((String)row.get("TEMPLATE_TYPE_NAME"),"o365.management.template_name.");
					int count = 0, delegatedCount = 0, copyCount = 0, execCount = 0;
					// count is the number of templates of this type and delegatedCount sums
					// delegation rows over all of them. Example: two templates delegated to 3 and
					// 1 technicians give count 2 and delegatedCount 4.
					Iterator<Row> templatesDORows = templatesDO.getRows("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), row.get("TEMPLATE_TYPE_ID"), 0));
					while(templatesDORows.hasNext()) {
						count++;
						Row templateRow = templatesDORows.next();
						Iterator<Row> delegatedDORows = templatesDO.getRows("ADSTechnicianDelegatedTemplates", new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "TEMPLATE_ID"), templateRow.get("TEMPLATE_ID"), 0));
						while(delegatedDORows.hasNext()) {
							delegatedCount++;
							delegatedDORows.next();
						}
					}
					if(!trackingTemplatesDO.isEmpty()) {
						// Copy and execution counts stay 0 when no tracking row is found for the
						// name.
						Row trackingRow = trackingTemplatesDO.getRow("O365TemplatesTracking", new Criteria(Column.getColumn("O365TemplatesTracking", "TEMPLATE_NAME"), templateTypeName, QueryConstants.EQUAL, false));
						if(trackingRow!=null) {
							copyCount = Integer.parseInt(trackingRow.get("COPY_COUNT").toString());
							execCount = Integer.parseInt(trackingRow.get("EXECUTED_COUNT").toString());
						}
					}
					// Types with every count at 0 are left out.
					if(copyCount != 0 || execCount != 0 || delegatedCount != 0 || count != 0) {
						Properties properties = new Properties();
						// Reported in upper case, the form trackUsage writes into the tracking
						// table.
						properties.setProperty("TEMPLATE_TYPE_NAME", templateTypeName.toUpperCase());
						properties.setProperty("CREATED_COUNT", String.valueOf(count));
						properties.setProperty("COPY_COUNT", String.valueOf(copyCount));
						properties.setProperty("DELEGATED_COUNT", String.valueOf(delegatedCount));
						properties.setProperty("EXECUTED_COUNT", String.valueOf(execCount));
						templatesUsage.add(properties);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return templatesUsage;
	}

	/**
	 * Sums GENERATION_COUNT over all cached report tracking rows; on an exception the total
	 * reached so far is returned.
	 */
	public Long getNumberOfReportGeneration() {

		Long generationCount = 0L;
		try {
			if(!trackingReportsDO.isEmpty()) {
				Iterator it = trackingReportsDO.getRows("O365ReportsTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					generationCount += (Long) row.get("GENERATION_COUNT");
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return generationCount;
	}

	// Returns the Robo Update audit history of all the products.
	public static Vector rumAudit() {

		// One Properties per ADSRUMAudit row with product name, version, build, formatted update
		// time, status and the domain parts of the license and admin mail addresses. When this
		// product's last upgrade failed and that build's logs are not uploaded yet, the matching
		// row also triggers a log upload and gains LOGS_URL.
		Vector<Properties> adsVec = new Vector<>();
		try {
			String productName = CommonUtil.getProductName();
			Long lastFailedPPM = null;
			// lastFailedPPM stays null unless the previous upgrade failed and its details include
			// BUILD_NO.
			if(RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if(failedDetails.has("BUILD_NO")) {
					lastFailedPPM = failedDetails.getLong("BUILD_NO");
				}
			}
			DataObject rumaudit = CommonUtil.getPersistenceLite().get("ADSRUMAudit", (Criteria) null);
			DataObject products = CommonUtil.getPersistenceLite().get("ADSProducts", (Criteria) null);
			if(!rumaudit.isEmpty()) {
				Iterator it = rumaudit.getRows("ADSRUMAudit");
				JSONObject license = LicenseManager.getLicenseDetails();
				JSONObject mail = MailHandler.getMailSettings();
				SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
				while(it.hasNext()) {
					Properties pro = new Properties();
					Row rumauditRow = (Row) it.next();
					// Joins each audit row to its product row in memory by PRODUCT_ID.
					Row productRow = products.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), (long) rumauditRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					Long buildNo =  (Long) rumauditRow.get("BUILD_NO");
					pro.setProperty("PRODUCT_NAME", String.valueOf(productRow.get("PRODUCT_NAME")));
					pro.setProperty("VERSION", String.valueOf(rumauditRow.get("VERSION")));
					pro.setProperty("BUILD_NO",String.valueOf(buildNo));
					Date installedOn = new Date((Long) rumauditRow.get("UPDATED_TIME"));
					pro.setProperty("UPDATED_TIME", dateFormat.format(installedOn));
					pro.setProperty("STATUS", String.valueOf(rumauditRow.get("STATUS")));
					pro.setProperty("STATUS_MESSAGE", String.valueOf(rumauditRow.get("STATUS_MESSAGE")));
					// Keeps only the text after '@'; for NA, which has no '@', indexOf gives -1
					// and the whole string is kept.
					String mailID = license.has("LICENSE_MAIL_ID") ? license.optString("LICENSE_MAIL_ID",null) : "NA";
					pro.setProperty("CUSTOMER_EMAIL", mailID.substring(mailID.indexOf("@")+1));
					mailID = mail.has("ADMIN_MAIL_ID") ? mail.optString("ADMIN_MAIL_ID",null) : "NA";
					pro.setProperty("ADMIN_EMAIL", mailID.substring(mailID.indexOf("@")+1));
					Boolean isLogsUploaded = BonitasUpload.isLogsUploaded(buildNo);
					out.log(Level.INFO, "Metrack :: Robo Update :: lastFailedPPM - "+lastFailedPPM+" , buildNo - "+buildNo+" , lastFailedPPM - "+lastFailedPPM+" ,  isLogsUploaded - "+isLogsUploaded);
					// Upload only for the failed build of this product whose logs are not uploaded
					// yet.
					if(lastFailedPPM!=null && buildNo.equals(lastFailedPPM) && productName.equalsIgnoreCase(productRow.get("PRODUCT_NAME").toString()) && !isLogsUploaded) {
						String failedBuildNo = rumauditRow.get("BUILD_NO").toString();
						pro = logsUpload(failedBuildNo,pro);
					}
					out.log(Level.INFO, "Metrack :: Robo Update :: "+pro);
					adsVec.add(pro);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			out.log(Level.INFO, "error in rumAudit()");
		}
		return adsVec;
	}

	/**
	 * Uses the default resource bundle from HDTAuthHandler.
	 */
	public static Properties logsUpload(String buildNo, Properties pro) {
		return logsUpload(buildNo,pro,HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Uploads product logs for buildNo through BonitasUpload with a message carrying the METrack
	 * customer id and the customer's mail domain, and stores the returned status URL under
	 * LOGS_URL in pro, or NA when no URL comes back. Errors are logged and pro is returned
	 * unchanged.
	 */
	public static Properties logsUpload(String buildNo, Properties pro, ADSResourceBundle rb) {
		try {
			String toAddress = ProductHandler.getProductDefaults().getSupportMailId();
			String fromAddress = toAddress ;
			String customerAddress = null;
			// Prefers the customer mail domain, then the admin one; both are already domain-only
			// when built by rumAudit, so indexOf('@') is -1 and the whole value is kept. If both
			// are NA, customerAddress stays null.
			if(!"NA".equals(pro.getProperty("CUSTOMER_EMAIL"))) {
				customerAddress = pro.getProperty("CUSTOMER_EMAIL").substring(pro.getProperty("CUSTOMER_EMAIL").indexOf("@")+1);
			}
			else if(!"NA".equals(pro.getProperty("ADMIN_EMAIL"))){
				customerAddress = pro.getProperty("ADMIN_EMAIL").substring(pro.getProperty("ADMIN_EMAIL").indexOf("@")+1);
			}
			Boolean informCustomer = false;
			String messageContent = "[Robo Update Failed] - Logs uploaded automatically. Reference CID : "+METrack.getCustomerID()+" , "+customerAddress;
			String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent, informCustomer, buildNo);
			// Turns the upload path into its status page form by replacing /zipUploads/ with
			// /status/?file=.
			logURL = logURL!=null ? logURL.replace("/zipUploads/","/status/?file=") : "NA";
			pro.put("LOGS_URL", logURL);
			out.log(Level.INFO, "Metrack :: Robo Update :: LOGS_URL - "+logURL);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
			out.log(Level.INFO, "error while uploading logs");
		}
		return pro;
	}

	/**
	 * One Properties per task/report pair row, every non-null column except TRACKING_ID.
	 */
	public Vector<Properties> getReportsToManagementUsage() {

		Vector<Properties> reportsUsage = new Vector<>();
		try {
			if(!trackingReportsToTasksDO.isEmpty()) {
				Iterator it = trackingReportsToTasksDO.getRows("O365ReportsToManagementTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns) {
						if(!column.equals("TRACKING_ID") && row.get(column)!=null) {
							reportAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					reportsUsage.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return reportsUsage;
	}

	// Returns management usage information
	public Vector<Properties> getMgmtUsage() {

		// One Properties per management tracking row, with the same column rules as the reports
		// usage.
		Vector<Properties> management = new Vector<>();
		try {
			if(!trackingTasksDO.isEmpty()) {
				Iterator it = trackingTasksDO.getRows("O365ManagementTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns) {
						if(!column.equals("TRACKING_ID") && row.get(column)!=null) {
							reportAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					management.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return management;
	}

	/**
	 * Get metrack audit data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getAuditUsage(){

		// Refreshes scheduled counts first, then lists every audit tracking row without
		// TRACKING_ID and ENABLED, adding ENABLED_PROFILES_COUNT when the profile name exists in
		// O365ProfileDetails.
		Vector<Properties> audit = new Vector<Properties>();

		try{

			if(!trackingAuditDO.isEmpty()){

				DataObject reportProfiles = CommonUtil.getPersistenceLite().get("O365ProfileDetails", (Criteria)null);
				// getScheduleProfileCount writes and reloads trackingAuditDO, so the loop below
				// reads the refreshed object.
				getScheduleProfileCount();

				Iterator it = trackingAuditDO.getRows("O365AuditTracking");

				while(it.hasNext()){

					com.adventnet.persistence.Row row = (Row) it.next();
					java.util.List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();

					for(String column: columns){

						if(!column.equals("TRACKING_ID") && !column.equals("ENABLED") 
								&& row.get(column) != null){

							reportAccess.setProperty(column, String.valueOf(row.get(column)));							
						}
					}

					if(!reportProfiles.isEmpty()){

						Row r = reportProfiles.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"),
								row.get("PROFILE_NAME"), QueryConstants.EQUAL));

						if(r != null){

							// Counts the report profiles of this profile that have ENABLED true.
							Long enabledCount = DBUtil.getCount("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), 
									r.get("PROFILE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL));

							reportAccess.setProperty("ENABLED_PROFILES_COUNT", String.valueOf(enabledCount));
						}
					}

					audit.add(reportAccess);
				}
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return audit;
	}

	/**
	 * Get metrack delegation data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getDelegationUsage(){

		// Builds at most one Properties: the counters from the single delegation row, login and
		// technician counts, role details and the license restriction flag. It is returned only
		// when there is at least one role or technician.
		Vector<Properties> delegation = new Vector<Properties>();

		try{

			Properties properties = new Properties();
			JSONObject roleDetailsExtended = new JSONObject();

			if(!trackingDelegationDO.isEmpty()){

				Row row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
				java.util.List<String> columns = row.getColumns();

				for(String column: columns){

					// ROLE_DETAILS_EXTENDED is parsed and handed to HDTRoleHandler rather than
					// copied as a property.
					if(column.equalsIgnoreCase("ROLE_DETAILS_EXTENDED") && row.get(column) != null){

						roleDetailsExtended = new JSONObject((String)row.get(column));
					}
					else if(!column.equals("TRACKING_ID") && row.get(column) != null){

						properties.setProperty(column, String.valueOf(row.get(column)));
					}
				}	
			}

			// NO_OF_TECH_LOGINS is the row count of AAAAccSession.
			properties.setProperty("NO_OF_TECH_LOGINS", DBUtil.getCount("AAAAccSession", (Criteria)null).toString());

			JSONArray rolesArray = HDTRoleHandler.metrackRoleDetails(roleDetailsExtended);
			properties.setProperty("ROLES_DETAILS", rolesArray.toString());
			properties.setProperty("NO_OF_ROLES", String.valueOf(rolesArray.length()));

			// Technicians are AAALogin rows whose DOMAINNAME differs from
			// AuthConstants.O365_AUTHENTICATION.
			Long techCount = DBUtil.getCount("AAALogin", new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), 
					AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));

			properties.setProperty("NO_OF_TECHS", String.valueOf(techCount));

			properties.setProperty("LICENSE_LIMIT_RESTRICTION", String.valueOf(TechnicianUserHandler.getmetrackDetailsForLicenseRestriction()));

			if(rolesArray.length() > 0 || techCount > 0){

				delegation.add(properties);
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return delegation;
	}

	/**
	 * Get metrack Security and Privacy data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getSecurityUsage(){

		// One Properties per security tracking row with its access count and the profile
		// statistics from getUsageForProfile.
		Vector<Properties> securityUsage = new Vector<Properties>();

		try{
			
			if(!trackingSecurityDO.isEmpty()){
				
				Iterator<Row> rows = trackingSecurityDO.getRows("O365SecurityTracking");

				while(rows.hasNext()){

					Row row = rows.next();
					String profileName = (String) row.get("PROFILE_NAME");

					Properties properties = new Properties();
					properties.setProperty("PROFILE_NAME", profileName);
					properties.setProperty("ACCESS_COUNT", String.valueOf(row.get("ACCESS_COUNT")));

					properties = getUsageForProfile(profileName, properties);

					securityUsage.add(properties);
				}	
			}
			out.info("Metrack Security: "+securityUsage.toString());
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return securityUsage;
	}

	/**
	 * Get metrack information for a Security and Privacy profile
	 * @param profileName
	 * @param properties
	 * @return Properties
	 */
	private Properties getUsageForProfile(String profileName ,Properties properties){

		// Adds CREATED_COUNT, ENABLED_COUNT and FILTER_DETAILS for content-type report profiles
		// whose profile name equals profileName; when none match, properties comes back unchanged.
		// FILTER_DETAILS maps each report profile name to the COLUMN_NAME of every condition
		// reached through its rules.
		try{
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			
			sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
			
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"), profileName, QueryConstants.EQUAL,false)
					.and(new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"), ProfileConstants.CONTENT_PROFILE, QueryConstants.EQUAL)));

			DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
			
			int enabledCount = 0;

			if(!dObj.isEmpty()){

				properties.setProperty("CREATED_COUNT", String.valueOf(dObj.size("O365ReportProfiles")));
				
				JSONObject filters = new JSONObject();

				Iterator<Row> reportProfileRows = dObj.getRows("O365ReportProfiles");

				while(reportProfileRows.hasNext()){
					
					Row reportProfileRow = reportProfileRows.next();
					
					// ENABLED is unboxed directly and adds to ENABLED_COUNT only when true.
					if((Boolean)reportProfileRow.get("ENABLED")){

						enabledCount++;
					}	
					
					Long reportProfileId = (Long) reportProfileRow.get("REPORT_PROFILE_ID");
					
					// One query per report profile walks profile, rules, rule conditions,
					// conditions and values with left joins, so a profile without rules still
					// loads and gets an empty filter list.
					SelectQuery childQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
					
					childQuery.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365Rules","O365RuleConditions",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365RuleConditions","O365Conditions",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365Conditions","O365ConditionValues",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
					
					childQuery.addSelectColumn(Column.getColumn(null, "*"));
					childQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
					
					DataObject childDo = CommonUtil.getPersistenceLite().get(childQuery);
					
					Iterator<Row> condtions = childDo.getRows("O365Conditions");
					
					JSONArray filter = new JSONArray();
					
					while(condtions.hasNext()){
						
						Row condition = condtions.next();
						
						filter.put(condition.get("COLUMN_NAME"));
					}
					
					// Two report profiles with the same name share a key, and the later list
					// replaces the earlier one.
					filters.put((String)reportProfileRow.get("REPORT_PROFILE_NAME"), filter);
				}
				
				properties.setProperty("FILTER_DETAILS", filters.toString());
				properties.setProperty("ENABLED_COUNT", String.valueOf(enabledCount));
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return properties;
	}

	/**
	 * Get metrack data for Password Expiry Notifier
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getPENUsage(){

		// One Properties per password-expiry schedule: tenant, group and domain counts, pending
		// and expired notification counts, four settings as 1 or 0, and the total number of mail
		// attachments.
		Vector<Properties> pwdExpiry = new Vector<Properties>();

		try{
			
			List<String> tableList = new ArrayList<String>();
			tableList.add("O365PasswordExpScheduleDetails");
			tableList.add("O365PasswordExpMailDetails");
			
			DataObject dObj = CommonUtil.getPersistenceLite().get(tableList, (Criteria)null);
			
			Iterator scheduleIt = dObj.getRows("O365PasswordExpScheduleDetails", (Criteria)null);

			while(scheduleIt.hasNext()){
				
				Properties props = new Properties();
				Row scheduleRow = (Row) scheduleIt.next();
				
				props.setProperty("NO_OF_TENANTS", DBUtil.getCount("O365PasswordExpSchedAccount", new Criteria(
						Column.getColumn("O365PasswordExpSchedAccount", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)).toString());
								
				props.setProperty("NO_OF_GROUPS", DBUtil.getCount("O365PasswordExpSchedGroups", new Criteria(
						Column.getColumn("O365PasswordExpSchedGroups", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)).toString());
				
				props.setProperty("NO_OF_DOMAINS", DBUtil.getCount("O365PasswordExpSchedDomains", new Criteria(
						Column.getColumn("O365PasswordExpSchedDomains", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)).toString());
				
				// Rows with IS_EXPIRED false count as expiry mails and rows with true as expired
				// mails.
				props.setProperty("NO_OF_EXPIRY_MAILS", DBUtil.getCount("O365PasswordExpNotifyDetails", new Criteria(
						Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL).and(
								new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "IS_EXPIRED"), false, QueryConstants.EQUAL))).toString());
				
				props.setProperty("NO_OF_EXPIRED_MAILS", DBUtil.getCount("O365PasswordExpNotifyDetails", new Criteria(
						Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL).and(
								new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "IS_EXPIRED"), true, QueryConstants.EQUAL))).toString());
								
				// Booleans are reported as 1 or 0.
				props.setProperty("EX_UNLICENSED_USERS", ((Boolean) scheduleRow.get("EXCLUDE_UNLICENSED_USERS")) ? "1" : "0");
				props.setProperty("EX_DISABLED_USERS", ((Boolean) scheduleRow.get("EXCLUDE_DISABLED_USERS")) ? "1" : "0");	
				props.setProperty("RETRY_SCHEDULER", ((Boolean) scheduleRow.get("RETRY_NOTIFICATION")) ? "1" : "0");
				props.setProperty("NOTIFY_ADMIN", ((Boolean) scheduleRow.get("IS_MAIL_TO_ADMIN")) ? "1" : "0");
				
				Iterator attachmentIterator = dObj.getRows("O365PasswordExpMailDetails", 
						new Criteria(Column.getColumn("O365PasswordExpMailDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),
								QueryConstants.EQUAL));
				
				// Sums the lengths of the JSON arrays in MAIL_ATTACHMENT for this schedule; e.g.
				// arrays of 2 and 1 entries give 3.
				int attachmentCount = 0;
				while(attachmentIterator.hasNext()) {
					Row attachmentRow = (Row) attachmentIterator.next();
					JSONArray attachArray =  new JSONArray( (String) attachmentRow.get("MAIL_ATTACHMENT"));
					attachmentCount  += attachArray.length();
				}
				
				props.setProperty("NO_OF_ATTACHMENTS", String.valueOf(attachmentCount));
				
				pwdExpiry.add(props);
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return pwdExpiry;
	}

	/**
	 * Get metrack monitor data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getMonitoringUsage(){

		// Refreshes scheduled counts, then lists each monitor tracking row with a
		// NOTIFICATION_ENABLED flag telling whether a profile of that name has ALERT_ENABLED true.
		Vector<Properties> monitoring = new Vector<Properties>();

		try{

			if(!trackingMonitorDO.isEmpty()){
				
				getScheduleMonitorCount();

				Iterator it = trackingMonitorDO.getRows("O365MonitorTracking");

				while(it.hasNext()){

					com.adventnet.persistence.Row row = (Row) it.next();
					java.util.List<String> columns = row.getColumns();
					Properties monitorAccess = new Properties();

					for(String column: columns){

						if(!column.equals("TRACKING_ID") && row.get(column) != null){

							monitorAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					
					// The stored name is looked up as a key of monitorVsName with itself as
					// default; when no id string equals the name, as for ALL_SERVICE, the name is
					// used unchanged.
					String profileName =  monitorVsName.optString((String) row.get("PROFILE_NAME"), (String) row.get("PROFILE_NAME"));
					
					SelectQuery sq= new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));

					sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"},
									new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
					sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileName, QueryConstants.EQUAL).and
									(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"), true, QueryConstants.EQUAL));
					
					sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
					
					// true when the left-joined query finds at least one matching row.
					monitorAccess.setProperty("NOTIFICATION_ENABLED", String.valueOf(DBUtil.getUnmodifiedQueryCount(sq)>0));
										
					monitoring.add(monitorAccess);
				}
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return monitoring;
	}

	/**
	 * Get Automation tasks metrack data
	 * @return Vector
	 */
	public Vector getAutomationUsage() {
		
		// One Properties per automation: id, name, a type label, the task names involved as a JSON
		// array, the data source type and report, and scheduled success and failure totals from
		// getAutomationHistory.
		Vector<Properties> automation = new Vector<Properties>();
		
		try {
			
			if(taskIdVsName == null) {
				getTaskDetails();
			}
			
			if(reportsIdVsName == null) {
				getReportDetails();
			}
			
			JSONObject history =getAutomationHistory();
			
			List<String> tables = new ArrayList<>();
			tables.add("O365Automations");
			tables.add("O365AutomationVsDatasource");
			tables.add("O365DataSourceConfig");
			tables.add("O365AutomationVsTasks");
			tables.add("O365AutomationVsPolicy");
			tables.add("O365AutomationPolicies");
			tables.add("ADSFlowDetails");
			tables.add("ADSFlowObjects");
			tables.add("O365FlowObjectTaskMap");
			tables.add("O365ReportDataSource");
			
			// Every linked table except the first three is optional, so automations missing those
			// links still load.
			List<String> optional = new ArrayList<>();
			optional.add("O365AutomationVsTasks");
			optional.add("O365AutomationVsPolicy");
			optional.add("O365AutomationPolicies");
			optional.add("ADSFlowDetails");
			optional.add("ADSFlowObjects");
			optional.add("O365FlowObjectTaskMap");
			optional.add("O365ReportDataSource");
			
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, (Criteria)null);
			
			if(!dObj.isEmpty()) {
				
				Iterator<Row> rows = dObj.getRows("O365Automations");
				
				while(rows.hasNext()) {
					Row row = rows.next();
					
					Long automationId = (Long) row.get("AUTOMATION_ID");
					JSONArray tasks = new JSONArray();
					
					Properties automationProp = new Properties();
					
					Row policyRow = dObj.getRow("O365AutomationVsPolicy", new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_ID"), 
																		automationId, QueryConstants.EQUAL));
					Row automationRow = dObj.getRow("O365AutomationVsTasks", new Criteria(Column.getColumn("O365AutomationVsTasks", "AUTOMATION_ID"), 
							automationId, QueryConstants.EQUAL));
					
					// A policy link makes the automation list the task of every flow object in the
					// policy's flow and labels it AUTOMATION_TASK; otherwise a direct task link
					// labels it AUTOMATION_POLICY with that single task.
					if(policyRow != null) {
						Long policyId = (Long) policyRow.get("AUTOMATION_POLICY_ID");
						
						Row policyDetails = dObj.getRow("O365AutomationPolicies", new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"),
										policyId, QueryConstants.EQUAL));
						
						Long flowId = (Long) policyDetails.get("FLOW_ID");
						
						Iterator<Row> objectRows = dObj.getRows("ADSFlowObjects", new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), 
								flowId, QueryConstants.EQUAL));
						
						while(objectRows.hasNext()) {
							
							Row flow = objectRows.next();
							
							Long flowObjectId = (Long) flow.get("UNIQUE_FLOW_OBJECT_ID");
							
							if(flowObjectId != null) {
								
								// Flow objects without a task mapping are skipped.
								if(dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"),
										flowObjectId, QueryConstants.EQUAL)) != null) {
									
									Long taskId = (Long) dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"),
											flowObjectId, QueryConstants.EQUAL)).get("TASK_ID");
									
									tasks.put(taskIdVsName.get(taskId.toString()));
								}
							}
						}
						
						automationProp.setProperty("AUTOMATION_TYPE", "AUTOMATION_TASK");
					}
					else if(automationRow != null) {
						
						automationProp.setProperty("AUTOMATION_TYPE", "AUTOMATION_POLICY");
						
						Long taskId = (Long) automationRow.get("TASK_ID");
						tasks.put(taskIdVsName.get(taskId.toString()));
					}
					
					Row dataSourceRow = dObj.getRow("O365AutomationVsDatasource", new Criteria(Column.getColumn("O365AutomationVsDatasource", "AUTOMATION_ID"), 
							automationId, QueryConstants.EQUAL));
					
					if(dataSourceRow != null) {
						
						Long dataSourceId = (Long) dataSourceRow.get("DATA_SOURCE_CONFIG_ID");
						
						// When the data source is a report configuration, its report name is added
						// as DATA_SOURCE_REPORT.
						Row reportConfig = dObj.getRow("O365ReportDataSource", 
										new Criteria(Column.getColumn("O365ReportDataSource", "REPORT_CONFIG_ID"), dataSourceId, QueryConstants.EQUAL));
						
						if(reportConfig != null) {
							
							Long reportId = (Long) reportConfig.get("REPORT_ID");
							
							automationProp.setProperty("DATA_SOURCE_REPORT", String.valueOf(reportsIdVsName.get(reportId.toString())));							
						}
						
						Row dataSource = dObj.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), 
								dataSourceId, QueryConstants.EQUAL));
						
						int type = Integer.parseInt(dataSource.get("DATA_SOURCE_TYPE").toString());
						
						// DATA_SOURCE_TYPE 1 is reported as CSV and any other value as REPORT.
						automationProp.put("DATA_SOURCE_TYPE", type == 1 ? "CSV" : "REPORT");
					}
					
					automationProp.setProperty("AUTOMATION_ID", String.valueOf(automationId));
					automationProp.setProperty("AUTOMATION_NAME", String.valueOf(row.get("AUTOMATION_NAME")));
					automationProp.setProperty("AUTOMATION_TASK", tasks.toString());
					
					// Automations without history rows get no success or failure properties.
					if(history.has(automationId.toString())) {
						
						JSONObject object = history.getJSONObject(automationId.toString());
						
						automationProp.setProperty("SCHEDULED_EXECUTION_SUCCESS", object.optString("SCHEDULED_EXECUTION_SUCCESS"));
						automationProp.setProperty("SCHEDULED_EXECUTION_FAILURE", object.optString("SCHEDULED_EXECUTION_FAILURE"));
					}
					
					automation.add(automationProp);
				}
			}
		}
		catch(Exception e) {
			
			out.log(Level.INFO,e.getMessage(),e);
		}
		
		return automation;
	}

      /**
       * Gathers per-tenant counts of mailboxes, users, groups, contacts, sites, teams,
       * recipients and domains from the database, and returns them as a list of property sets.
       * A failing query is logged and skipped; the other counts are still collected.
       */
      public Vector<Properties> getEnvironmentUsage ()
        { 
          Vector<Properties> environmentUsage = new Vector<Properties>();
          try
          {
            // One connection serves every query and is closed in the last block's finally; dataSet
            // is reused and closed after each query.
            Connection connection = null;
            DataSet dataSet = null;
            Column column = null;
            
            // Per-tenant results merge into one Properties keyed by the O365_ACCOUNT value; a
            // tenant absent from a query simply lacks that query's keys.
            Map<String,Properties> tenantPropertiesMap = new HashMap<String, Properties>();

            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            
            try{
                /* Get collect Exchange Mailbox data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
                // join type 2: inner join
                Join join = new Join(Table.getTable("O365Mailboxes"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TOTAL_MAILBOX");
                selectQuery.addSelectColumn(column);

                //managed Mailbox 
                CaseExpression managedMailbox = new CaseExpression("ManagedMailbox");
                // Each CASE counts OBJECT_ID only for rows meeting its WHEN, so one grouped scan
                // gives the total and every mailbox subtype count per tenant.
                managedMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"),true,0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = managedMailbox.count();
                column.setColumnAlias("MANAGED_MAILBOX");
                selectQuery.addSelectColumn(column);

                //user Mailbox
                CaseExpression userMailbox = new CaseExpression("UserMailbox");
                userMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"UserMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = userMailbox.count();
                column.setColumnAlias("USER_MAILBOX");
                selectQuery.addSelectColumn(column);

                //Room Mailbox
                CaseExpression roomMailbox = new CaseExpression("RoomMailbox");
                roomMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"RoomMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = roomMailbox.count();
                column.setColumnAlias("ROOM_MAILBOX");
                selectQuery.addSelectColumn(column);

                //Shared Mailbox
                CaseExpression sharedMailbox = new CaseExpression("SharedMailbox");
                sharedMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"SharedMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = sharedMailbox.count();
                column.setColumnAlias("SHARED_MAILBOX");
                selectQuery.addSelectColumn(column);

                //Equipment Mailbox
                CaseExpression equipmentMailbox = new CaseExpression("EquipmentMailbox");
                equipmentMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"EquipmentMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = equipmentMailbox.count();
                column.setColumnAlias("EQUIPMENT_MAILBOX");
                selectQuery.addSelectColumn(column);


                // Only mailboxes with DELETED false are counted.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Mailboxes","DELETED") , false, 0));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                out.log(Level.INFO,"Environmental Statistics query for Mailbox : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    // TENANT_NAME is set for every row here; later queries set it only for tenants
                    // this query did not return.
                    tenantProperties.setProperty("TENANT_NAME",tenantName);
                    tenantProperties.setProperty("MAILBOXES",dataSet.getAsString("TOTAL_MAILBOX"));
                    tenantProperties.setProperty("MANAGED_MAILBOXES",dataSet.getAsString("MANAGED_MAILBOX"));
                    tenantProperties.setProperty("USER_MAILBOXES",dataSet.getAsString("USER_MAILBOX"));
                    tenantProperties.setProperty("SHARED_MAILBOXES",dataSet.getAsString("SHARED_MAILBOX"));
                    tenantProperties.setProperty("EQUIPMENT_MAILBOXES",dataSet.getAsString("EQUIPMENT_MAILBOX"));
                    tenantProperties.setProperty("ROOM_MAILBOXES",dataSet.getAsString("ROOM_MAILBOX"));
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Mailbox query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            try{
                /* Get collect Exchange User data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                Join join = new Join(Table.getTable("O365Users"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TOTAL_USERS");
                selectQuery.addSelectColumn(column);

                //managed users that are not guests (comparator 1: not equal)
                CaseExpression managedUsers = new CaseExpression("ManagedUsers");
                // Managed non-guest users: MANAGED true and O365_USER_TYPE either null or not
                // Guest.
                managedUsers.addWhen(new Criteria(Column.getColumn("O365Users", "MANAGED"),true,0).and(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"),null,0).or(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"),"Guest",1))),Column.getColumn("O365Users", "OBJECT_ID"));
                column = managedUsers.count();
                column.setColumnAlias("MANAGED_USERS");
                selectQuery.addSelectColumn(column);

                //cloud users
                CaseExpression cloudUsers = new CaseExpression("CloudUsers");
                // Cloud users have ONPREMISES_SYNC_ENABLED false or null and synced users have it
                // true, so for a boolean column CLOUD_USERS plus SYNCED_USERS equals TOTAL_USERS.
                cloudUsers.addWhen(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"),false,0).or(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"),null,0)),Column.getColumn("O365Users", "OBJECT_ID"));
                column = cloudUsers.count();
                column.setColumnAlias("CLOUD_USERS");
                selectQuery.addSelectColumn(column);

                //synced users
                CaseExpression syncedUsers = new CaseExpression("SyncedUsers");
                syncedUsers.addWhen(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"),true,0),Column.getColumn("O365Users", "OBJECT_ID"));
                column = syncedUsers.count();
                column.setColumnAlias("SYNCED_USERS");
                selectQuery.addSelectColumn(column);

                // Users with IS_DELETED true are left out.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users","IS_DELETED") , false, 0));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                out.log(Level.INFO,"Environmental Statistics query for Users : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("USERS",dataSet.getAsString("TOTAL_USERS"));
                    tenantProperties.setProperty("MANAGED_USERS",dataSet.getAsString("MANAGED_USERS"));
                    tenantProperties.setProperty("CLOUD_USERS",dataSet.getAsString("CLOUD_USERS"));
                    tenantProperties.setProperty("SYNCED_USERS",dataSet.getAsString("SYNCED_USERS"));
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the User query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            
            try{
                /* Get collect Exchange Group data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
                Join join = new Join(Table.getTable("O365Groups"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TOTAL_GROUPS");
                selectQuery.addSelectColumn(column);

                //unified 
                CaseExpression unifiedGroups = new CaseExpression("Microsoft 365 Group");
                unifiedGroups.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Microsoft 365 Group",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = unifiedGroups.count();
                column.setColumnAlias("UNIFIED_GROUP");
                selectQuery.addSelectColumn(column);

                //distributionList 
                CaseExpression distributionList = new CaseExpression("DistributionList");
                distributionList.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"DistributionList",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = distributionList.count();
                column.setColumnAlias("DISTRIBUTION_GROUP");
                selectQuery.addSelectColumn(column);

                //security 
                CaseExpression security = new CaseExpression("Security");
                security.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Security",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = security.count();
                column.setColumnAlias("SECURITY");
                selectQuery.addSelectColumn(column);

                //m-security 
                CaseExpression mSecurity = new CaseExpression("MailEnabledSecurity");
                mSecurity.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"MailEnabledSecurity",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = mSecurity.count();
                column.setColumnAlias("MAIL_ENABLE_SECURITY");
                selectQuery.addSelectColumn(column);

                //dynamic distribution 
                CaseExpression dDistribution = new CaseExpression("DynamicDistributionGroups");
                dDistribution.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"DynamicDistributionGroup",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = dDistribution.count();
                column.setColumnAlias("DYNAMIC_DISTRIBUTION_GROUPS");
                selectQuery.addSelectColumn(column);


                // Groups with IS_DELETED false or null are counted.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Groups","IS_DELETED") , false, 0).or(new Criteria(Column.getColumn("O365Groups","IS_DELETED") , null, 0)));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                // The sort order is lost once rows are merged into the HashMap.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Groups : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("GROUPS",dataSet.getAsString("TOTAL_GROUPS"));
                    tenantProperties.setProperty("MICROSOFT_365_GROUPS",dataSet.getAsString("UNIFIED_GROUP"));
                    tenantProperties.setProperty("DISTRIBUTION_LISTS",dataSet.getAsString("DISTRIBUTION_GROUP"));
                    tenantProperties.setProperty("SECURITY_GROUPS",dataSet.getAsString("SECURITY"));
                    tenantProperties.setProperty("MAIL_ENABLED_SECURITY_GROUPS",dataSet.getAsString("MAIL_ENABLE_SECURITY"));
                    tenantProperties.setProperty("DYNAMIC_DISTRIBUTION_LISTS",dataSet.getAsString("DYNAMIC_DISTRIBUTION_GROUPS"));
                  
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Group query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            try{
                /* Get collect Exchange Contact data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Contacts"));
                Join join = new Join(Table.getTable("O365Contacts"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("CONTACTS");
                selectQuery.addSelectColumn(column);

                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Contacts","IS_DELETED") , false, 0).or(new Criteria(Column.getColumn("O365Contacts","IS_DELETED") , null, 0)));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Contact : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("CONTACTS",dataSet.getAsString("CONTACTS"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Contact query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            
            try{
                /* Get collect SharePoint Site data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365SPSites"));
                Join join = new Join(Table.getTable("O365SPSites"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("SITES");
                selectQuery.addSelectColumn(column);
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Sites : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("SITES",dataSet.getAsString("SITES"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Sites query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }

            try{
                /* Get collect Teams data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Teams"));
                // join type 1: left join
                Join joinTeam = new Join(Table.getTable("O365Teams"), Table.getTable("O365Groups"), new String[]{"OBJECT_ID"}, new String[]{"GROUP_ID"}, 1);
                Join join = new Join(Table.getTable("O365Groups"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(joinTeam);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TEAMS");
                selectQuery.addSelectColumn(column);
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Teams : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("TEAMS",dataSet.getAsString("TEAMS"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Teams query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            try{
                /* Get collect Recipient data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Recipients"));
                Join join = new Join(Table.getTable("O365Recipients"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("RECIPIENTS");
                selectQuery.addSelectColumn(column);
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Recipients: "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("RECIPIENTS",dataSet.getAsString("RECIPIENTS"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Recipients query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            try{
                /* Get collect Domain data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
                Join join = new Join(Table.getTable("O365Domains"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("DOMAINS");
                selectQuery.addSelectColumn(column);

                //managed 
                CaseExpression managed = new CaseExpression("Managed");
                managed.addWhen(new Criteria(Column.getColumn("O365Domains", "AUTHENTICATION"),"Managed",0),Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
                column = managed.count();
                column.setColumnAlias("MANAGED");
                selectQuery.addSelectColumn(column);

                //federated 
                CaseExpression federated = new CaseExpression("Federated");
                federated.addWhen(new Criteria(Column.getColumn("O365Domains", "AUTHENTICATION"),"Federated",0),Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
                column = federated.count();
                column.setColumnAlias("FEDERATED");
                selectQuery.addSelectColumn(column);
                // Only domains with STATUS Verified are counted; the managed and federated counts
                // split them by AUTHENTICATION.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Domains","STATUS") , "Verified", 0));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Domain : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("MANAGED_DOMAINS",dataSet.getAsString("MANAGED"));
                    tenantProperties.setProperty("FEDERATED_DOMAINS",dataSet.getAsString("FEDERATED"));
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Domain query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(connection,dataSet);
            }

          // Output order follows HashMap iteration, not tenant name or count.
          for(Map.Entry<String,Properties> entry  : tenantPropertiesMap.entrySet()){
            environmentUsage.add(entry.getValue());
            out.log(Level.INFO, "Environmental Statistics properties : "+entry.getValue());
          }
      }catch(Exception e){
            out.log(Level.INFO,e.getMessage(), e);
      }
        return environmentUsage;
    }

	/**
	 * Sums SUCCESS_COUNT and FAILURE_COUNT per AUTOMATION_ID into a JSON object keyed by the id
	 * string, each value holding SCHEDULED_EXECUTION_SUCCESS and SCHEDULED_EXECUTION_FAILURE; on
	 * error whatever was collected so far is returned.
	 */
	private JSONObject getAutomationHistory()
	{
		JSONObject object=new JSONObject();
		DataSet dataSet=null;
		Connection connection=null;
		try
		{
			RelationalAPI relationalAPI=RelationalAPI.getInstance();
			connection=relationalAPI.getConnection();
			SelectQuery query=new SelectQueryImpl(Table.getTable("O365AutomationHistory"));
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","SUCCESS_COUNT").summation());
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","FAILURE_COUNT").summation());
			query.addGroupByColumn(Column.getColumn("O365AutomationHistory","AUTOMATION_ID"));
			dataSet=relationalAPI.executeQuery(query,connection);
			while(dataSet.next())
			{
				JSONObject status=new JSONObject();
				// Columns are read by position in select order: 1 is AUTOMATION_ID, 2 and 3 are
				// the two sums.
				status.put("SCHEDULED_EXECUTION_SUCCESS",dataSet.getValue(2));
				status.put("SCHEDULED_EXECUTION_FAILURE",dataSet.getValue(3));
				object.put(dataSet.getAsLong(1).toString(),status);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage(),e);
			// The finally block still closes the connection before this return takes effect.
			return object;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return object;
	}

	/**
	 * Collects product-level data into one Properties by calling each setter in turn and wraps it
	 * in a one-element Vector; the setters catch their own errors, so a failed section is just
	 * missing. Returns null if an exception escapes.
	 */
	private static Vector getUploadedData()
	{
		Vector<Properties> uploadedData = null;
		try
		{
			Properties pro = new Properties();
			setBuildDetails(pro);
			setProductDiskSpaceUsage(pro);
			setProductSettings(pro);
			setAccountData(pro);
			setVirtualTenantDetails(pro);
			setSchedulerData(pro);
			setCustomerData(pro);
			setEnabledCount(pro);
			setExportSettings(pro);
			setNotificationTemplatesCount(pro);
			setAutomationTracking(pro);
			uploadedData = new Vector<>();
			uploadedData.add(pro);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return uploadedData;
	}

	/**
	 * Adds the METrack customer id when the local properties file holds an ID, the product name
	 * (the bundled name when non-empty), build number, architecture, JRE version and build region.
	 */
	private static void setBuildDetails(Properties pro)
	{
		try
		{
			try
			{
				// The file is only read; a missing file or ID key means no PRO_METRACK_CID
				// property.
				String tempZFile = METrack.getConfDir()+File.separator+"ZohoCreator__.properties"; //NO OUTPUTSTREAM
				if(new File(tempZFile).exists())
				{
					Properties cProp = new Properties();
					cProp.load(new FileInputStream(tempZFile));
					if (cProp.get("ID") != null)
					{
						pro.setProperty("PRO_METRACK_CID", String.valueOf(cProp.get("ID")));
					}
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, e.getMessage(),e);
			}

			pro.setProperty("PRODUCT_NAME",StringUtils.isEmpty(bundledProductName)?CommonUtil.getProductName():bundledProductName);
			pro.setProperty("BUILD_NO", CommonUtil.getBuildNumber());
			pro.setProperty("PRODUCT_ARCHITECTURE", CommonUtil.getBuildArchitecture());
			pro.setProperty("JRE_VERSION",System.getProperty("java.version"));

			String buildRegion=ProductHandler.getBuildRegion();
			// Region US is reported as US_TAA; other regions pass through unchanged.
			buildRegion="US".equals(buildRegion)?"US_TAA":buildRegion;
			pro.setProperty("BUILD_REGION_TYPE",buildRegion);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Builds DISK_SPACE_USAGE as JSON with DB, ROOT and DRIVE sections, plus ES when
	 * ProductHandler.isESEnabled; each section holds a TOTAL and a SPLIT of named parts with the
	 * rest under OTHERS.
	 */
	private static void setProductDiskSpaceUsage(Properties pro)
	{
		try
		{
			JSONObject diskSpaceUsage = new JSONObject();
			JSONObject dbSplit = new JSONObject();
			JSONObject rootFolderSplit = new JSONObject();
			String rootFolderPath  = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();

			// With ES enabled the audit, alert and security splits are measured as index patterns
			// and the database split has only monitoring tables; otherwise the audit and alert
			// tables join the database split.
			if(ProductHandler.isESEnabled)
			{
				JSONObject esSplit = new JSONObject();

				esSplit.put("AUDIT_DATA",DiskSpaceAlertHandler.getIndexPattern(1));
				esSplit.put("ALERT_DATA", "o365alertmessages*");
				esSplit.put("SECURITY_DATA", DiskSpaceAlertHandler.getIndexPattern(3));

				JSONObject esStorageDetails = DiskSpaceHandler.getESDetails(esSplit);

				// Renames the helper's size keys into the OTHERS and TOTAL layout shared by every
				// section.
				esStorageDetails.put("OTHERS",esStorageDetails.remove("OTHER_INDICES_SIZE"));

				JSONObject esStorage = new JSONObject();
				esStorage.put("TOTAL",esStorageDetails.remove("ALL_INDICES_SIZE"));
				esStorage.put("SPLIT",esStorageDetails);

				diskSpaceUsage.put("ES",esStorage);

				// Folder paths are built with backslash separators.
				rootFolderSplit.put("ELASTIC_SEARCH",new JSONArray().put(rootFolderPath+"\\elasticsearch"));
			}
			else
			{
				dbSplit.put("AUDIT_DATA",DiskSpaceAlertHandler.getTablesList("AUDIT"));
				dbSplit.put("ALERT_DATA",new JSONArray().put("O365AlertMessages"));
			}

			dbSplit.put("MONITORING_DATA",DiskSpaceAlertHandler.getTablesList("MONITORING"));

			JSONObject dbStorageDetails = DiskSpaceHandler.getDBDetails(dbSplit);

			dbStorageDetails.put("OTHERS",dbStorageDetails.remove("OTHERS_SIZE"));

			JSONObject dbStorage = new JSONObject();

			dbStorage.put("TOTAL",dbStorageDetails.remove("DB_SIZE"));
			dbStorageDetails.remove("DB_NAME");
			dbStorage.put("SPLIT",dbStorageDetails);

			diskSpaceUsage.put("DB",dbStorage);

			rootFolderSplit.put("BACKUP",new JSONArray().put(rootFolderPath+"\\backup"));
			rootFolderSplit.put("LOGS",new JSONArray().put(rootFolderPath+"\\logs"));
			rootFolderSplit.put("PATCH",new JSONArray().put(rootFolderPath+"\\Patch"));

			JSONObject rootFolderStorageDetails = DiskSpaceHandler.getRootDirectoryDetails(rootFolderSplit);

			rootFolderStorageDetails.put("OTHERS",rootFolderStorageDetails.remove("OTHERS_SIZE"));

			JSONObject rootFolderStorage = new JSONObject();

			rootFolderStorage.put("TOTAL",rootFolderStorageDetails.remove("ROOT_FOLDER_SIZE"));
			rootFolderStorageDetails.remove("ROOT_FOLDER_PATH");
			rootFolderStorage.put("SPLIT",rootFolderStorageDetails);

			diskSpaceUsage.put("ROOT",rootFolderStorage);

			JSONObject driveStorage = DiskSpaceHandler.getDriveSpaceDetails();
			// Free space as a percentage with two decimals; e.g. FREE_SPACE 25 of TOTAL_SPACE 200
			// gives 12.50 %. The raw totals and drive name are then removed.
			driveStorage.put("FREE_SPACE_PERCENTAGE",String.format("%.2f",(driveStorage.getFloat("FREE_SPACE")/driveStorage.getFloat("TOTAL_SPACE"))*100)+" %");
			driveStorage.remove("TOTAL_SPACE");
			driveStorage.remove("USABLE_SPACE");
			driveStorage.remove("USED_SPACE");
			driveStorage.remove("DRIVE");
			diskSpaceUsage.put("DRIVE",driveStorage);

			pro.put("DISK_SPACE_USAGE",diskSpaceUsage.toString());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Adds account and license statistics: per-tenant user counts by domain (NO_OF_TDU), account
	 * and mailbox counts, module availability flags, the number of REST API enabled tenants,
	 * auto-manage-user filters and non-default cloud environments.
	 */
	private static void setAccountData(Properties pro)
	{
		try
		{
			JSONArray accounts = Office365Handler.getAccounts(null);
			int noOfAccounts = accounts.length();
			Long unmanagedUsers = ManageLicenseHandler.getUnmanagedUsersCount();
			Long managedUsers = ManageLicenseHandler.getManagedUsersCount();
			int restAPIEnabledCount = 0;
			boolean msonlineAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
			boolean azureAadAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
			boolean skypeAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_SKYPE_MODULE");
			boolean teamsAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_TEAMS_MODULE");
			JSONObject NO_OF_TDU = new JSONObject();
			JSONObject manageLicense = new JSONObject();
			JSONObject tenantVsEnvironment = new JSONObject();
			try
			{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();

				Connection connection = null;
				DataSet dataset = null;

				Table usersTable = Table.getTable("O365Users");
				Column countCol = com.adventnet.ds.query.Column.getColumn(null, "*").count();
				countCol.setColumnAlias("USER_COUNT");

				DataObject dataObject=CommonUtil.getPersistence().get("O365ManageLicenseConfig", (Criteria) null);
				
				for (int i = 0; i < noOfAccounts; i++)
				{
					JSONObject account = accounts.getJSONObject(i);
					String tenant_name = account.optString("O365_ACCOUNT", null);
					Long accId = account.getLong("O365_ACCOUNT_ID");
					JSONArray domains = new JSONArray();
					if (account.has("DOMAINS"))
					{
						domains = account.getJSONArray("DOMAINS");
					}

					Query domainsVsUserCountQuery = null;
					JSONObject environment = new JSONObject();

					// Environment details are kept only for tenants not on AzureCloud or having an
					// EXCHANGE_URI.
					if (!account.optString("AZURE_ENVIRONMENT", null).equalsIgnoreCase("AzureCloud"))
					{
						environment.put("AZURE_ENVIRONMENT", account.optString("AZURE_ENVIRONMENT", null));
					}
					if (account.optString("EXCHANGE_URI", null) != null)
					{
						environment.put("EXCHANGE_URI", account.optString("EXCHANGE_URI", null));
					}
					if (environment.length() > 0)
					{
						tenantVsEnvironment.put(tenant_name, environment);
					}
					if (account.has("AZURE_AD_APP_STATUS")&&MSRestAPIHandler.restAPIEnabled(account.optString("AZURE_AD_APP_STATUS")))
					{
						restAPIEnabledCount++;
					}
					Boolean hasFederatedDomain = false;
					// One user count query per domain, all combined into a single union
					for (int j = 0; j < domains.length(); j++)
					{
						JSONObject domain = domains.getJSONObject(j);
						String domainName = domain.optString("DOMAIN_NAME", null);

						if (domain.optString("AUTHENTICATION", "").equals("Federated"))
						{
							hasFederatedDomain = true;
						}

						SelectQuery domainUserCountQuery = new SelectQueryImpl(usersTable);
						domainUserCountQuery.addSelectColumn(countCol);
						// A constant column holding the domain name, aliased DOMAIN_NAME, tags
						// each union branch so its count can be mapped back to the domain.
						com.adventnet.ds.query.Function domainNameDummyCol = Column.createFunction("DUMMY_COL", new Object[]
						{ domainName });
						domainNameDummyCol.setType(Types.VARCHAR);
						domainNameDummyCol.setColumnAlias("DOMAIN_NAME");
						domainUserCountQuery.addSelectColumn(domainNameDummyCol);
						// Counts users not marked deleted in this account whose
						// USER_PRINCIPAL_NAME ends with @ plus the domain (comparator 11, Ends
						// with in getQueryConstantName).
						Criteria domainUsersCrit = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1);
						domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), account.getLong("O365_ACCOUNT_ID"), 0));
						domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), "@" + domainName, 11, false));
						domainUserCountQuery.setCriteria(domainUsersCrit);
						// The first domain's query is used as is, the second turns it into a
						// UnionQuery, and later ones extend that union. Example: three domains
						// give one union of three selects run in a single call.
						if (domainsVsUserCountQuery == null)
						{
							domainsVsUserCountQuery = domainUserCountQuery;
						}
						else if (domainsVsUserCountQuery instanceof SelectQuery)
						{
							domainsVsUserCountQuery = new UnionQueryImpl(domainsVsUserCountQuery, domainUserCountQuery, true);
						}
						else if (domainsVsUserCountQuery instanceof UnionQuery)
						{
							domainsVsUserCountQuery = ((UnionQuery) domainsVsUserCountQuery).union(domainUserCountQuery, true);
						}
					}

					try
					{
						JSONObject domainsVsUserCount = new JSONObject();
						if (domainsVsUserCountQuery != null)
						{
							// A connection is opened only for accounts with domains and is closed
							// in this iteration's finally.
							connection = relationalAPI.getConnection();
							out.fine("domainsVsUserCountQuery:\n" + relationalAPI.getSelectSQL(domainsVsUserCountQuery));
							dataset = relationalAPI.executeQuery(domainsVsUserCountQuery, connection);
							while (dataset.next())
							{
								String key = (String) dataset.getValue("DOMAIN_NAME");
								// USER_COUNT comes back as an Integer and is widened to Long.
								Long value = new Long(((Integer) dataset.getValue("USER_COUNT")).intValue());
								domainsVsUserCount.put(key, value);
							}
						}

						// Per tenant: domain user counts, the account's IS_FEDERATED_DOMAIN value
						// (NA if absent), whether any domain is federated, and whether a non-empty
						// service account is set.
						NO_OF_TDU.put(tenant_name, new JSONObject().put("DOMAINS", domainsVsUserCount).put("IS_SA_FEDERATED", account.optString("IS_FEDERATED_DOMAIN","NA")).put("HAS_FEDERATED_DOMAIN", hasFederatedDomain).put("HAS_SERVICE_ACCOUNT", account.has("SERVICE_ACCOUNT") && !account.optString("SERVICE_ACCOUNT").isEmpty()));
						
						Criteria accCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, 0);
						
						JSONObject filterObject=new JSONObject();
						
						Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);

						if(scheduleRow!=null)
						{
							
							// Each license-config filter entry becomes {COLUMN_NAME: comparator
							// label}; ML_CONTAINER fills MANAGE_USER_CRITERIA and UML_CONTAINER
							// fills UNMANAGE_USER_CRITERIA.
							JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());	
							filterObject.put("IS_ENABLED",true);
							if (filterParams.has("ML_CONTAINER"))
							{
								JSONArray array = filterParams.getJSONArray("ML_CONTAINER");
		
								JSONArray filterArray = new JSONArray();
		
								for (int index = 0; index < array.length(); index++)
								{
									JSONObject object2 = new JSONObject();
									object2.put(array.getJSONObject(index).optString("COLUMN_NAME",null), getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
									filterArray.put(object2);
								}
								filterObject.put("MANAGE_USER_CRITERIA", filterArray);
							}

							if (filterParams.has("UML_CONTAINER"))
							{
								JSONArray array = filterParams.getJSONArray("UML_CONTAINER");
		
								JSONArray filterArray = new JSONArray();
		
								for (int index = 0; index < array.length(); index++)
								{
									JSONObject object2 = new JSONObject();
									object2.put(array.getJSONObject(index).optString("COLUMN_NAME",null), getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
									filterArray.put(object2);
								}
								filterObject.put("UNMANAGE_USER_CRITERIA", filterArray);
							}
							manageLicense.put(tenant_name,filterObject);
						}
						
						
					}
					catch (Exception e)
					{
						out.log(Level.INFO, e.getMessage(), e);
					}
					finally
					{
						DBUtil.safeClose(connection, dataset);
					}
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, e.getMessage(), e);
			}
			pro.setProperty("NO_OF_TDU", NO_OF_TDU.toString(4));
			pro.setProperty("NO_OF_ACCOUNTS", Integer.toString(noOfAccounts));
			// Total mailboxes is managed plus unmanaged users, e.g. 30 + 70 = 100.
			pro.setProperty("NO_OF_MAILBOXES", new Long(unmanagedUsers + managedUsers).toString());
			pro.setProperty("NO_OF_MANAGED_MAILBOXES", managedUsers.toString());
			pro.setProperty("NO_OF_UNMANAGED_MAILBOXES", unmanagedUsers.toString());
			pro.setProperty("IS_MSOL_ENABLED", String.valueOf(msonlineAvailable));
			pro.setProperty("IS_AAD_MOD_ENABLED", String.valueOf(azureAadAvailable));
			pro.setProperty("IS_SKYPE_MOD_ENABLED", String.valueOf(skypeAvailable));
			pro.setProperty("IS_TEAMS_MOD_ENABLED", String.valueOf(teamsAvailable));
			pro.setProperty("REST_API_ENABLED_TENANTS", String.valueOf(restAPIEnabledCount));
			pro.setProperty("O365_DIRECT_AUTH", ProductHandler.getParam("REST_API_AUTH_ENABLED", null, null, "false"));
			pro.setProperty("AUTO_MANAGE_USER", manageLicense.toString());
			pro.setProperty("AZURE_ENVIRONMENT", tenantVsEnvironment.toString());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

    /**
     * Reports whether virtual tenants are supported; if so, counts non-default virtual tenants
     * and, when any exist, lists each delegated one with its filters plus delegated and enabled
     * counts.
     */
    private static void setVirtualTenantDetails(Properties pro) {
        Connection connection = null;
        DataSet dataset = null;
        try {
            if (VirtualTenantsHandler.isVirtualTenantSupported()) {
                pro.setProperty("VIRTUAL_TENANT_ENABLED", "true");
                Long vtCount = DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), VirtualTenantsHandler.getDefaultVTenantId(), QueryConstants.NOT_EQUAL));
                pro.setProperty("VIRTUAL_TENANT_COUNT", String.valueOf(vtCount));
                if (vtCount > 0) {
                    JSONObject virtualTenants = new JSONObject();
                    JSONArray vtFilterArray = new JSONArray();
                    SelectQuery delegatedVTQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
                    delegatedVTQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"));
                    // Subquery of delegated virtual tenant ids without the default tenant, used
                    // with IN below.
                    delegatedVTQuery.setCriteria(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), VirtualTenantsHandler.getDefaultVTenantId(), QueryConstants.NOT_EQUAL));
                    DerivedColumn dc = new DerivedColumn("VIRTUAL_TENANT_ID", delegatedVTQuery);

                    SelectQuery vtQuery = new SelectQueryImpl(Table.getTable("O365VirtualTenantDetails"));
                    vtQuery.setCriteria(new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), dc, QueryConstants.IN));
                    vtQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"));
                    vtQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"));

                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    dataset = relationalAPI.executeQuery(vtQuery, connection);
                    new HashSet<>();

                    if (dataset != null) {
                        while (dataset.next()) {
                            JSONObject vtDetails = new JSONObject();
                            // Each entry maps the tenant name to its filters from vtFilterDetails.
                            vtDetails.put(dataset.getAsString("VIRTUAL_TENANT_NAME"), vtFilterDetails(dataset.getAsLong("VIRTUAL_TENANT_ID")));
                            vtFilterArray.put(vtDetails);
                        }
                    }
                    if (vtFilterArray.length() > 0) {
                        // DELEGATED_COUNT is the number of delegated tenants returned by the
                        // query.
                        virtualTenants.put("DELEGATED_COUNT", vtFilterArray.length());
                        virtualTenants.put("FILTER_DETAILS", vtFilterArray);
                        virtualTenants.put("ENABLED_COUNT", DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), VirtualTenantsHandler.getDefaultVTenantId(), QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), true, QueryConstants.EQUAL))));
                    }
                    // Set even when nothing is delegated, giving an empty JSON object.
                    pro.setProperty("VIRTUAL_TENANT_DETAILS", virtualTenants.toString());
                }
            } else {
                pro.setProperty("VIRTUAL_TENANT_ENABLED", "false");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in virtual tenant metrack: ", e);
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
    }

    /**
     * Reads one virtual tenant's O365VTFilterDetails rows into [{COLUMN_NAME: comparator label}];
     * on error the entries read so far are returned.
     */
    private static JSONArray vtFilterDetails(Long vtID) {
        JSONArray filters = new JSONArray();
        try {
            DataObject vtFilterDetails = CommonUtil.getPersistence().get("O365VTFilterDetails", new Criteria(Column.getColumn("O365VTFilterDetails", "VIRTUAL_TENANT_ID"), vtID, QueryConstants.EQUAL));
            if (!vtFilterDetails.isEmpty()) {
                Iterator<Row> iterator = vtFilterDetails.getRows("O365VTFilterDetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject filter = new JSONObject();
                    filter.put(row.get("COLUMN_NAME").toString(), getQueryConstantName(Integer.parseInt(row.get("QUERY_CONSTANT").toString())));
                    filters.put(filter);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in virtual tenant metrack: ", e);
        }
        return filters;
    }

    /**
     * Maps a stored comparator number to its display label; values outside 0 to 15, e.g. 16 or -1,
     * fall back to Contains.
     */
    private static String getQueryConstantName(int constant) {
        String queryConstant = "Contains";
        switch (constant) {
            case 0 -> queryConstant = "Equal";
            case 1 -> queryConstant = "Not equal";
            case 2 -> queryConstant = "Like";
            case 3 -> queryConstant = "Not Like";
            case 4 -> queryConstant = "Greater Than Or Equal";
            case 5 -> queryConstant = "Greater Than";
            case 6 -> queryConstant = "Less Than or Equal";
            case 7 -> queryConstant = "Less Than";
            case 8 -> queryConstant = "IN";
            case 9 -> queryConstant = "Not in";
            case 10 -> queryConstant = "Starts with";
            case 11 -> queryConstant = "Ends with";
            case 12 -> queryConstant = "Contains";
            case 13 -> queryConstant = "Not Contains";
            case 14 -> queryConstant = "Between";
            case 15 -> queryConstant = "Not Between";
        }
        return queryConstant;
    }

    /**
     * Counts O365ScheduleReports rows per MODULE and maps four modules to scheduler counts; each
     * count starts at 0 so a module with no schedules still appears.
     */
    private static void setSchedulerData(Properties pro) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
            Column countColumn = new Column("O365ScheduleReports", "MODULE");
            Column count = new Column("O365ScheduleReports", "MODULE").count();
            count.setColumnAlias("MODULE_COUNT");
            sq.addSelectColumn(count);
            sq.addSelectColumn(countColumn);

            List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(countColumn);
            sq.setGroupByClause(new GroupByClause(groupBy));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            pro.setProperty("NO_OF_SCHEDULERS", "0");
            pro.setProperty("NO_OF_AUDIT_SCHEDULERS", "0");
            pro.setProperty("NO_OF_ALERT_SCHEDULERS", "0");
            pro.setProperty("NO_OF_MONITOR_SCHEDULERS", "0");
            while (dataSet.next()) {
                // Modules other than these four are not reported.
                ScheduleConstants.Module module = ScheduleConstants.Module.getModule(dataSet.getAsLong("MODULE").intValue());
                switch (module) {
                    case REPORT -> pro.setProperty("NO_OF_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                    case AUDIT -> pro.setProperty("NO_OF_AUDIT_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                    case ALERT -> pro.setProperty("NO_OF_ALERT_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                    case MONITOR -> pro.setProperty("NO_OF_MONITOR_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Adds product feature flags; values are stored with put, so they keep their own types rather
     * than being turned into strings.
     */
    private static void setProductSettings(Properties pro) {
        try {
            pro.put("IS_SSL_ENABLED", ProductHandler.isSSLEnabled());
            pro.put("IS_DTA_ENABLED", ServerHandler.isDowntimeAlarmEnabled());
            pro.put("IS_LEN_ENABLED", ServerHandler.isLicenseExpiryEnabled());
            pro.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            pro.put("LOG_FORWARDER", LogForwardHandler.getLogForwrdConfigType());
            pro.put("ARCHIVE_ENABLED", ArchiveUtil.getArchiveEnableStatus());
            pro.put("AWS_IMAGE", Boolean.valueOf(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE")));
            pro.put("IS_TFA_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
            // Renames one key inside the returned audit text.
            pro.put("SECURITY_HARDENING", SecurityHardeningHandler.getMETrackAudit().replace("IS_OLD_TLS_VERSIONS_CONFIGURED", "IS_OLD_TLS_VERSIONS_RESTRICTED"));
            pro.put("ES_MIGRATION", ESMigrationHandler.getInstance().getMigrationStatus(RoleHandler.getDefaultAdminUserId()).toString());
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Adds only the domain part of the license mail address; a value without '@' is kept whole.
     */
    private static void setCustomerData(Properties pro) {
        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String mailID = licenseDetails.optString("LICENSE_MAIL_ID");
            pro.setProperty("CUSTOMER_EMAIL", mailID.substring(mailID.indexOf("@") + 1));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Adds how many tenants have monitoring enabled and how many audit configurations have a
     * scheduled task with ADMIN_STATUS 3.
     */
    public static void setEnabledCount(Properties properties) {
        try {
            properties.setProperty("MONITORING_ENABLED_COUNT", DBUtil.getCount("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "ENABLED"), true, QueryConstants.EQUAL)).toString());

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AuditConfiguration"));
            selectQuery.addJoin(new Join("O365AuditConfiguration", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 3L, QueryConstants.EQUAL));
            properties.setProperty("AUDIT_ENABLED_COUNT", String.valueOf(DBUtil.getQueryResultCount(selectQuery)));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * EXPORT_WITH_PWD is true when at least one personalize-settings row has a non-null, non-empty
     * export password.
     */
    private static void setExportSettings(Properties pro) {
        try {
            Criteria crit = new Criteria(new Column("O365PersonalizeSettings", "EXPORT_PASSWORD"), null, QueryConstants.NOT_EQUAL);
            crit = crit.and(new Column("O365PersonalizeSettings", "EXPORT_PASSWORD"), "", QueryConstants.NOT_EQUAL);
            DataObject dtobj = CommonUtil.getPersistence().get("O365PersonalizeSettings", crit);
            pro.setProperty("EXPORT_WITH_PWD", String.valueOf(dtobj.size("O365PersonalizeSettings") > 0));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Counts notification templates per module and reports them as JSON of module name to count;
     * since put replaces, two module ids sharing a name leave only the last row's count.
     */
    private static void setNotificationTemplatesCount(Properties pro) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
            Join join = new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            Column countColumn = new Column("ADSNotificationTemplates", "MODULE_ID");
            Column moduleName = Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME");
            Column count = new Column("ADSNotificationTemplates", "MODULE_ID").count();
            count.setColumnAlias("MODULE_COUNT");
            sq.addSelectColumn(count);
            sq.addSelectColumn(countColumn);
            sq.addSelectColumn(moduleName);

            List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(countColumn);
            groupBy.add(moduleName);
            sq.setGroupByClause(new GroupByClause(groupBy));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            JSONObject modulesCount = new JSONObject();
            while (dataSet.next()) {
                String modName = dataSet.getAsString("MODULE_NAME");
                modulesCount.put(modName, dataSet.getAsLong("MODULE_COUNT"));
            }
            pro.setProperty("NOTIFICATION_TEMPLATES", String.valueOf(modulesCount));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Adds the total automation and automation policy counts.
     */
    private static void setAutomationTracking(Properties pro) {
        try {
            pro.setProperty("NO_OF_AUTOMATIONS", DBUtil.getCount("O365Automations", (Criteria) null).toString());

            pro.setProperty("NO_OF_POLICIES", DBUtil.getCount("O365AutomationPolicies", (Criteria) null).toString());

        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Resolves and caches the bundled product name: first from LicensedProductName in the license
     * file's LicenseDetails, otherwise from the installation type. An empty string is stored
     * before parsing, so once resolved without a name later calls return it at once; an exception
     * resets the cache to null so the next call retries.
     */
    private static String getBundledProductName() {
        try {
            if (bundledProductName != null) {
                return bundledProductName;
            }
            bundledProductName = "";
            String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "Free.xml";
            InputFileParser licenseParser = new InputFileParser(licenseFile);
            DataClass licenseData = licenseParser.getDataClass();
            Properties licenseDetails = (licenseData.getDetails("ID")).getComponentProperties("LicenseDetails");
            if (licenseDetails != null && licenseDetails.containsKey("LicensedProductName")) {
                bundledProductName = licenseDetails.getProperty("LicensedProductName");
            } else {
                String productInstallationType = getProductInstallationType();
                // One installation type maps to a fixed bundled product name.
                if (productInstallationType != null && productInstallationType.equalsIgnoreCase("AD360_BUNDLED_MMP_BUILD")) {
                    bundledProductName = "CalvoDex AD360";
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
            bundledProductName = null;
        }
        return bundledProductName;
    }

    /**
     * Reads product.installation_exe_type from conf/product.conf under the server.dir system
     * property; returns null when the file or key is missing or reading fails.
     */
    public static String getProductInstallationType() {
        String productInstallationType = null;
        String confFilePath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "product.conf";
        File confFile = new File(confFilePath);
        Properties productDetails = new Properties();
        if (confFile.exists()) {
            FileInputStream productConf = null;
            try {
                productConf = new FileInputStream(confFile);
                productDetails.load(productConf);
                productInstallationType = productDetails.getProperty("product.installation_exe_type");
            } catch (Exception ex) {
                out.log(Level.INFO, ex.getMessage(), ex);
            } finally {
                try {
                    productConf.close();
                } catch (Exception ex) {
                    out.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        }
        return productInstallationType;
    }

    /**
     * Resolves the bundled product name, skips the upload and returns null for one bundled product
     * with no accounts configured, writes all tracking caches, then gathers every usage section
     * into ApplicationData and sends it with the proxy settings from METrackConfig.
     */
    public static ApplicationData uploadData() {
        out.log(Level.INFO, "METrackScheduler started");
        bundledProductName = getBundledProductName();
        if(StringUtils.isNotEmpty(bundledProductName) && bundledProductName.equalsIgnoreCase("CalvoDex Log360") && Office365Handler.getAccountDetails().length() <= 0) {
            out.log(Level.INFO, "Bundled product: O365 module not configured.");
            return null;
        }
        // Writes pending in-memory counts to the database before they are read and uploaded.
        METrackHandler.getInstance().updateAllDOS();
        ApplicationData appData = new ApplicationData();
        // Integrated products send a smaller set without the monitoring, delegation,
        // password-expiry and automation sections.
        if(!ProductHandler.isIntegratedProduct) {
            appData.addRecords("inputload", getUploadedData());
            appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage());
            appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage());
            appData.addRecords("inputReportsToManagementTracking", METrackHandler.getInstance().getReportsToManagementUsage());
            appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage());
            appData.addRecords("inputMonitorTracking", METrackHandler.getInstance().getMonitoringUsage());
            appData.addRecords("inputrumaudit", rumAudit());
            appData.addRecords("inputDelegationTracking", METrackHandler.getInstance().getDelegationUsage());
            appData.addRecords("inputPwdExpiryTracking", METrackHandler.getInstance().getPENUsage());
            appData.addRecords("inputSecurityTracking", METrackHandler.getInstance().getSecurityUsage());
            appData.addRecords("inputAutomationTracking", METrackHandler.getInstance().getAutomationUsage());
            appData.addRecords("inputTemplatesTracking", METrackHandler.getInstance().getTemplatesUsage());
            appData.addRecords("inputEnvironmentStatistics", METrackHandler.getInstance().getEnvironmentUsage());
        }else {
            appData.addRecords("inputload", getUploadedData());
            appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage());
            appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage());
            appData.addRecords("inputReportsToManagementTracking", METrackHandler.getInstance().getReportsToManagementUsage());
            appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage());
            appData.addRecords("inputrumaudit", rumAudit());
            appData.addRecords("inputSecurityTracking", METrackHandler.getInstance().getSecurityUsage());
            appData.addRecords("inputTemplatesTracking", METrackHandler.getInstance().getTemplatesUsage());
            appData.addRecords("inputEnvironmentStatistics", METrackHandler.getInstance().getEnvironmentUsage());
        }

        // The service response is only logged; the built ApplicationData is returned either way.
        String resp = METrack.updateMultiFormdData(appData, METrackConfig.getProxySettings());
        out.log(Level.FINE, "METrack response:\n" + resp);
        return appData;
    }
}
