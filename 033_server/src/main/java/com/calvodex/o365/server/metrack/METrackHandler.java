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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class METrackHandler {
	private static Logger out = Logger.getLogger("O365Logger");

	public static final String TEMPLATES_TRACKING = "O365TemplatesTracking";

	private static METrackHandler handler = null;

	private static ArrayList allowedReportOperations = null;

	private JSONObject reportsIdVsName = null;

	private JSONObject savedReportsIdVsParentName = null;

	private JSONObject taskIdVsName = null;

	private JSONObject templateIdVsName = null;

	private JSONObject profileVsName = null;

	private JSONObject monitorVsName = null;

	private DataObject trackingReportsDO = null;

	private DataObject trackingTasksDO = null;

	private DataObject trackingTemplatesDO = null;

	private DataObject trackingAuditDO = null;

	private DataObject trackingMonitorDO = null;

	private DataObject trackingDelegationDO = null;

	private DataObject trackingReportsToTasksDO = null;

	private DataObject trackingSecurityDO = null;

	private int noOfClicks = 0;

	private static String bundledProductName = null;

	/**
	 * Loads every lookup map and tracking DataObject once, when the singleton is built. Each
	 * loader catches and logs its own exception, so one unreadable table leaves only that field
	 * null while the others still load.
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
	 * Lazy singleton creation under the class lock. The operation list is filled only on first
	 * creation, inside the lock, and only after the handler constructor has finished loading its
	 * data.
	 */
	public static METrackHandler getInstance() {
		if (handler == null) {
			synchronized (METrackHandler.class) {
				if (handler == null) {
					handler = new METrackHandler();
					// The allowed operations are kept in a static list shared by all callers. They
					// are registered once and never reset by this class.
					allowedReportOperations = new ArrayList();

					// Report Operations
					allowedReportOperations.add("getReportData");
					allowedReportOperations.add("generateReport");

					// Task Management Operations
					allowedReportOperations.add("startTask");
					allowedReportOperations.add("uploadCSV");
					allowedReportOperations.add("getTaskDetails");

					// Audit Log Operations
					allowedReportOperations.add("getAuditData");
					allowedReportOperations.add("getAlertData");
					allowedReportOperations.add("addReportProfile");
					allowedReportOperations.add("createNewView");
					allowedReportOperations.add("deleteCustomView");
					allowedReportOperations.add("getHDDAudit");
					allowedReportOperations.add("getDetailedView");

					// Monitor Operations
					allowedReportOperations.add("getMonitorData");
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

	private void getTrackingReportsDO() {
		try {
			trackingReportsDO = CommonUtil.getPersistenceLite().get("O365ReportsTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Builds the report id to name map, with keys stored as id strings. Both maps stay null when
	 * O365Reports has no rows. The parent map holds only reports whose PARENT_REPORT_NAME is set.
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
	 * Refreshes SCHEDULED_COUNT in O365ReportsTracking, with one row per report name. A name
	 * already tracked gets its count updated, and a new name gets a new row. The whole tracking
	 * DataObject is then written back in one update call.
	 */
	private void getScheduleReportCount() {
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			connection = relationalAPI.getConnection();

			SelectQuery selectQueryForScheduleReportCount = new SelectQueryImpl(Table.getTable("O365Reports"));

			// Both joins use the same join-type constant, so reports without schedule rows can
			// still reach the grouping below.
			Join joinForScheduleReportIds = new Join(Table.getTable("O365Reports"), Table.getTable("O365ScheduleReportIds"),
					new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 1);

			Join joinForScheduleReports = new Join(Table.getTable("O365ScheduleReportIds"), Table.getTable("O365ScheduleReports"),
					new String[] { "SCHEDULE_REPORT_ID" }, new String[] { "SCHEDULE_REPORT_ID" }, 1);

			selectQueryForScheduleReportCount.addJoin(joinForScheduleReportIds);
			selectQueryForScheduleReportCount.addJoin(joinForScheduleReports);

			TableDefinition td = MetaDataUtil.getTableDefinitionByName("O365Reports");
			ColumnDefinition parentReportNameDefinition = td.getColumnDefinitionByName("PARENT_REPORT_NAME");
			ColumnDefinition reportNameDefinition = td.getColumnDefinitionByName("REPORT_NAME");

			Column parentReportNameColumn = Column.getColumn("O365Reports", "PARENT_REPORT_NAME");
			// The SQL type is copied from table metadata onto the columns. Both columns serve as
			// CASE results, so the expression is given their type.
			parentReportNameColumn.setType(parentReportNameDefinition.getSQLType());
			Column reportNameColumn = Column.getColumn("O365Reports", "REPORT_NAME");
			reportNameColumn.setType(reportNameDefinition.getSQLType());

			// Groups saved reports under their parent. For example, a row with PARENT_REPORT_NAME
			// "A" and REPORT_NAME "A copy" is counted under "A", and a row with no parent is
			// counted under its own name.
			CaseExpression caseExpressionForScheduleReportName = new CaseExpression("REPORT_NAME");
			caseExpressionForScheduleReportName.addWhen(new Criteria(parentReportNameColumn, null, 1), parentReportNameColumn);
			caseExpressionForScheduleReportName.addWhen(new Criteria(parentReportNameColumn, null, 0), reportNameColumn);

			Column columnForScheduleReportName = caseExpressionForScheduleReportName;
			selectQueryForScheduleReportCount.addSelectColumn(columnForScheduleReportName);

			CaseExpression caseExpressionForCount = new CaseExpression("COUNT");
			// Only rows that pass this condition (a linked schedule whose IS_DEFAULT is compared
			// with false) give a value to count. Other joined rows add no value, so they do not
			// raise the count.
			caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"), null, 1)
							.and(new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), false, 0)),
					Column.getColumn("O365ScheduleReportIds", "REPORT_ID"));

			Column countcolumn = caseExpressionForCount.count();
			countcolumn.setColumnAlias("COUNT");

			selectQueryForScheduleReportCount.addSelectColumn(countcolumn);

			SelectQuery subQueryForReportsTracking = new SelectQueryImpl(Table.getTable("O365ReportsTracking"));
			subQueryForReportsTracking.addSelectColumn(Column.getColumn("O365ReportsTracking", "REPORT_NAME"));
			subQueryForReportsTracking.setCriteria(new Criteria(Column.getColumn("O365ReportsTracking", "SCHEDULED_COUNT"), 0, 5));

			DerivedColumn column = new DerivedColumn("REPORT_NAME", subQueryForReportsTracking);

			// Besides reports with a matching schedule, this also keeps reports whose name comes
			// from the tracking subquery on SCHEDULED_COUNT. Those already-tracked names still
			// come back as result rows, so their stored count is written again from this query.
			selectQueryForScheduleReportCount.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"), null, 1)
							.and(new Criteria(Column.getColumn("O365ScheduleReports", "IS_DEFAULT"), false, 0))
							.or(new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), column, 8)));

			selectQueryForScheduleReportCount.addGroupByColumn(columnForScheduleReportName);

			// Groups are ordered by their total joined row count, highest first. The order does
			// not affect the stored values.
			selectQueryForScheduleReportCount.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(), false));

			out.log(Level.INFO, "Schedule Report query : " + relationalAPI.getSelectSQL(selectQueryForScheduleReportCount));
			dataSet = relationalAPI.executeQuery(selectQueryForScheduleReportCount, connection);

			while (dataSet.next()) {
				String reportName = dataSet.getAsString("REPORT_NAME");
				String count = dataSet.getAsString("COUNT");

				// Reloads the cached DataObject if construction could not load it, so rows can be
				// looked up and added below.
				if (trackingReportsDO == null) {
					getTrackingReportsDO();
				}
				Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, 0);
				Row row = trackingReportsDO.getRow("O365ReportsTracking", crit);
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

			// The update runs even when the query returned no rows. In that case it writes back
			// the cached DataObject without any changes.
			CommonUtil.getPersistenceLite().update(trackingReportsDO);

			// Re-reads the table after the write, so the cached DataObject matches the stored rows
			// for later updates.
			getTrackingReportsDO();

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);

		} finally {
			// Closes the connection and the result set on success and on failure. Any exception
			// above is only logged.
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Refreshes SAVED_REPORT_COUNT in O365ReportsTracking, using the same update-or-insert pattern
	 * as the scheduled count. Each result row is keyed by the parent report name, or by the
	 * report's own name when it has no parent.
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

			CaseExpression caseExpressionForSavedParentReportName = new CaseExpression("PARENT_REPORT_NAME");
			caseExpressionForSavedParentReportName.addWhen(new Criteria(parentReportNameColumn, null, 1), parentReportNameColumn);
			caseExpressionForSavedParentReportName.addWhen(new Criteria(parentReportNameColumn, null, 0), reportNameColumn);

			Column columnForSavedParentReportName = caseExpressionForSavedParentReportName;
			selectQueryForSavedReportCount.addSelectColumn(columnForSavedParentReportName);

			CaseExpression caseExpressionForCount = new CaseExpression("COUNT");
			// Only reports that have a parent name add to the count. A report with no parent gets
			// its own group, but that group can still show a count of 0.
			caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), null, 1),
					Column.getColumn("O365Reports", "REPORT_ID"));

			Column countcolumn = caseExpressionForCount.count();
			countcolumn.setColumnAlias("COUNT");

			selectQueryForSavedReportCount.addSelectColumn(countcolumn);

			SelectQuery subQueryForReportsTracking = new SelectQueryImpl(Table.getTable("O365ReportsTracking"));
			subQueryForReportsTracking.addSelectColumn(Column.getColumn("O365ReportsTracking", "REPORT_NAME"));
			subQueryForReportsTracking.setCriteria(new Criteria(Column.getColumn("O365ReportsTracking", "SAVED_REPORT_COUNT"), 0, 5));

			DerivedColumn column = new DerivedColumn("REPORT_NAME", subQueryForReportsTracking);

			// Reports named in the tracking subquery on SAVED_REPORT_COUNT are also selected, so
			// their tracked rows are rewritten from this query.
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

			CommonUtil.getPersistenceLite().update(trackingReportsDO);

			getTrackingReportsDO();

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);

		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
	}

	private void getTrackingTaskDO() {
		try {
			trackingTasksDO = CommonUtil.getPersistenceLite().get("O365ManagementTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingTemplatesDO() {
		try {
			trackingTemplatesDO = CommonUtil.getPersistenceLite().get(TEMPLATES_TRACKING, (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Unlike the other loaders, this one has no local try/catch. Whatever DBUtil returns is stored
	 * as-is.
	 */
	private void getReportsToManagementTrackingRow() {
		trackingReportsToTasksDO = DBUtil.getAllRowsAsDo("O365ReportsToManagementTracking");
	}

	private void getTrackingAuditDO() {
		try {
			trackingAuditDO = CommonUtil.getPersistenceLite().get("O365AuditTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingDelegationDO() {
		try {
			trackingDelegationDO = CommonUtil.getPersistenceLite().get("O365DelegationTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingMonitorDO() {
		try {
			trackingMonitorDO = CommonUtil.getPersistenceLite().get("O365MonitorTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingSecurityDO() {
		try {
			trackingSecurityDO = CommonUtil.getPersistenceLite().get("O365SecurityTracking", (Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Task id to name map, keyed by the task id as a string. It stays null when O365MgmtTasks is
	 * empty.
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
	 * This map is created before the read, so it is never null, though it may be empty. Each name
	 * loses its prefix and is upper-cased. For example,
	 * "o365.management.template_name.create_user" becomes "CREATE_USER".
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
					templateTypeName = StringUtils.remove(templateTypeName, "o365.management.template_name.");
					templateIdVsName.put(templateTypeId.toString(), templateTypeName.toUpperCase());
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Maps a report profile id, as a string, to the name of the profile it points to. Both tables
	 * are read together, and each O365ReportProfiles row is matched to O365ProfileDetails by
	 * PROFILE_ID.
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
					Row r = dObj.getRow("O365ProfileDetails",
							new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), row.get("PROFILE_ID"), 0));
					// If any profile row has no matching details row, the exception is caught and
					// logged below. The profile map then keeps only the entries added before that
					// row.
					String auditName = (String) r.get("PROFILE_NAME");
					profileVsName.put(reportProfileId.toString(), auditName);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

}
