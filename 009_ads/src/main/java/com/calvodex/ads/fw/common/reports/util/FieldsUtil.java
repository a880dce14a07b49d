/*
 * Loads the field definitions that report grids and tables use from the database and wraps each
 * one in a ReportsFieldInfo instance. The concrete class of that instance can be swapped through
 * the REPORTS_FIELD_INFO handler key. Row fields, column fields and table fields each come from
 * one query joined to ADSFields and sorted on a PRIORITY column. A service property switches table
 * fields to per-user reading, and then a user's own field settings, if any exist for the report,
 * decide the field order and the enabled flag.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class FieldsUtil {

	/**
	 * This class is instantiated for every field object below. It must be a ReportsFieldInfo with
	 * a no-argument constructor, since each newInstance result is cast.
	 */
	private static Class<?> reportsFieldInfo;
	private static boolean isUserFields;

	static {
		// Runs once, at class load. If reading the property throws, isUserFields stays false. A
		// missing handler row or any failure falls back to ReportsFieldInfo, so there is always a
		// field class to build.
		try {
			// Boolean.valueOf(String) gives true only for "true" in any letter case, so any other
			// text reads as false.
			isUserFields = Boolean
					.valueOf(ObjectFactory.getServiceProperty("ads.report.fields.is_user_based", "false"));
			reportsFieldInfo = DataFetchUtil.getHandlerClass("REPORTS_FIELD_INFO");

			if (reportsFieldInfo == null) {
				reportsFieldInfo = ReportsFieldInfo.class;
			}

		} catch (Exception e) {
			reportsFieldInfo = ReportsFieldInfo.class;
		}
	}

	public static Class<?> getReportsFieldInfoClass() {
		return reportsFieldInfo;
	}

	/*
	 * Method to get the fields to be added in the grid (Rows)
	 */
	public static ArrayList<? extends ReportsFieldInfo> getRowFields(Long viewTabId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsRows"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(
				new Join("FwReportsViewsRows", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" },
						2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"), true));
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

		ArrayList<ReportsFieldInfo> rowFields = new ArrayList<>();

		// Only NAME is copied, so row field objects carry just their key.
		for (@SuppressWarnings("rawtypes")
		Iterator it = dobj.getRows("ADSFields"); it.hasNext();) {
			Row row = (Row) it.next();
			ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
			fieldInfo.setFieldKey((String) row.get("NAME"));
			rowFields.add(fieldInfo);
		}
		return rowFields;
	}

	/*
	 * Method to get the fields to be added in the grid (Columns)
	 */
	public static SingleKeyMultiValHolder<? extends ReportsFieldInfo, String> getColumnFields(Long viewTabId)
			throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsColumns"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("FwReportsViewsColumns", "ADSFields", new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues",
				new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewTabId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsColumns", "PRIORITY"), true));
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

		SingleKeyMultiValHolder<ReportsFieldInfo, String> columnFields = new SingleKeyMultiValHolder<>();
		// Only one key is kept: the NAME of the first ADSFields row, even when the view has
		// several column rows. The values from every matched FwReportsViewsColumnValues row are
		// added under that key.
		ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
		fieldInfo.setFieldKey((String) dobj.getFirstValue("ADSFields", "NAME"));
		columnFields.setKey(fieldInfo);

		// When the view has no column values, the holder keeps an empty value list.
		if (dobj.size("FwReportsViewsColumnValues") > 0) {
			for (@SuppressWarnings("rawtypes")
			Iterator it = dobj.getRows("FwReportsViewsColumnValues"); it.hasNext();) {
				Row row = (Row) it.next();
				columnFields.addValue((String) row.get("COLUMN_VALUE_NAME"));
			}
		}
		return columnFields;
	}

	/*
	 * Method to get fields available for the report (Table)
	 */
	public static ArrayList<? extends ReportsFieldInfo> getTableFields(Long reportId) throws Exception {
		// Per-user mode reads the current user from UserHandler instead of taking a user ID from
		// the caller.
		if (isUserFields) {
			return getTableUserFields(reportId, UserHandler.getUserId());
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true));
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

		ArrayList<ReportsFieldInfo> fields = new ArrayList<>();

		// The two iterators advance together, so the i-th ADSFields row is paired with the i-th
		// FwReportsVsADSFields row. The pairing relies on both lists being in the same order, and
		// the loop stops at the shorter list.
		for (@SuppressWarnings("rawtypes")
		Iterator itFields = dobj.getRows("ADSFields"), itReportsVsFields = dobj.getRows("FwReportsVsADSFields"); itFields
				.hasNext() && itReportsVsFields.hasNext();) {
			ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();

			Row row = (Row) itFields.next();
			fieldInfo.setFieldId((Long) row.get("FIELD_ID"));
			fieldInfo.setFieldKey((String) row.get("NAME"));
			fieldInfo.setPredefined((Boolean) row.get("IS_PREDEFINED"));
			fieldInfo.setFieldType((String) row.get("FIELD_TYPE"));
			fieldInfo.setRunTimeType((String) row.get("RUN_TIME_TYPE"));

			row = (Row) itReportsVsFields.next();
			fieldInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
			fieldInfo.setEnabled((Boolean) row.get("IS_ENABLED"));

			fields.add(fieldInfo);
		}

		return fields;
	}

	/**
	 * Builds table fields for one user in two queries. The first finds the user's
	 * FwReportsUserFields rows for this report, linked by MAPPING_ID to
	 * FwReportsVsADSFields.UNIQUE_ID. If any exist, the field query also joins those rows, filters
	 * on user and report, and sorts on the user's PRIORITY; otherwise it sorts on the report's own
	 * PRIORITY. Unlike getTableFields, it also fills the mandatory, filterable and searchable
	 * flags.
	 */
	public static ArrayList<? extends ReportsFieldInfo> getTableUserFields(Long reportId, Long userId)
			throws Exception {
		ArrayList<ReportsFieldInfo> fields = new ArrayList<>();
		boolean isUserBasedColumnSet = false;
		SelectQuery userFieldQuery = new SelectQueryImpl(Table.getTable("FwReportsUserFields"));
		userFieldQuery.addSelectColumn(Column.getColumn("FwReportsUserFields", "*"));
		Criteria userFieldCrit = new Criteria(Column.getColumn("FwReportsUserFields", "USER_ID"), userId, 0);
		// This criteria names columns of both tables, so it only works on a query that joins
		// FwReportsUserFields with FwReportsVsADSFields, and both queries that use it do.
		userFieldCrit = userFieldCrit.and(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));
		userFieldQuery.setCriteria(userFieldCrit);
		userFieldQuery.addJoin(new Join("FwReportsUserFields", "FwReportsVsADSFields", new String[] { "MAPPING_ID" },
				new String[] { "UNIQUE_ID" }, 2));
		DataObject userFieldsDObj = DBHandler.getPersistenceObject().get(userFieldQuery);

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));

		if (userFieldsDObj.size("FwReportsUserFields") > 0) {
			selectQuery.addJoin(new Join("FwReportsVsADSFields", "FwReportsUserFields",
					new String[] { "UNIQUE_ID" }, new String[] { "MAPPING_ID" }, 2));
			// Replaces the report-only criteria set above with the combined user and report
			// criteria.
			selectQuery.setCriteria(userFieldCrit);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsUserFields", "PRIORITY"), true));
			isUserBasedColumnSet = true;
		} else {
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true));
		}

		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

		// Uses the same lockstep pairing of ADSFields and FwReportsVsADSFields rows as
		// getTableFields.
		for (@SuppressWarnings("rawtypes")
		Iterator itFields = dobj.getRows("ADSFields"), itReportsVsFields = dobj.getRows("FwReportsVsADSFields"); itFields
				.hasNext() && itReportsVsFields.hasNext();) {
			ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();

			Row row = (Row) itFields.next();
			fieldInfo.setFieldId((Long) row.get("FIELD_ID"));
			fieldInfo.setFieldKey((String) row.get("NAME"));
			fieldInfo.setPredefined((Boolean) row.get("IS_PREDEFINED"));
			fieldInfo.setFieldType((String) row.get("FIELD_TYPE"));
			fieldInfo.setRunTimeType((String) row.get("RUN_TIME_TYPE"));

			row = (Row) itReportsVsFields.next();
			fieldInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
			fieldInfo.setEnabled((Boolean) row.get("IS_ENABLED"));
			fieldInfo.setMandatory((Boolean) row.get("IS_MANDATORY"));
			fieldInfo.setFilterable((Boolean) row.get("IS_FILTERABLE"));
			fieldInfo.setSearchable((Boolean) row.get("IS_SEARCHABLE"));

			if (isUserBasedColumnSet) {
				// The user's row is found again by matching its MAPPING_ID to the current
				// UNIQUE_ID, and its IS_ENABLED overrides the report-level flag set above. For
				// example, a field enabled for the report but stored as disabled for this user
				// ends up disabled.
				Row userFieldRow = userFieldsDObj.getRow("FwReportsUserFields", new Criteria(
						Column.getColumn("FwReportsUserFields", "MAPPING_ID"), row.get("UNIQUE_ID"), 0));
				fieldInfo.setEnabled((Boolean) userFieldRow.get("IS_ENABLED"));
			}

			fields.add(fieldInfo);
		}

		return fields;
	}
}
