/*
 * Builds report field descriptors for a report view or a report by querying field-definition
 * tables joined to view row, column and data configuration, then turns each result row into
 * ReportsFieldInfo objects, plus ReportValueInfo objects for data representations. A static
 * initializer picks the ReportsFieldInfo and ReportValueInfo prototypes from ReportsFactory once
 * per class load. Every descriptor is a new instance of its prototype's runtime class, so a
 * subclass supplied by the factory decides the concrete type returned everywhere. Each public
 * builder runs one query filtered by view or report id, fills the common field-definition
 * attributes through setADSFieldDetails or inline lookups, and then applies FwReportsFieldConfig
 * flags through setReportsFieldConfigDetails. getTableFields can also layer a per-user field
 * selection on top when the is_user_based service property is on, and it writes missing priority
 * and enabled values back to the database.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportValueInfo;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static members; the three static fields are set once in the static initializer and
 * shared by every call.
 */
public class FieldsUtil {

	/**
	 * Prototype whose runtime class is instantiated by reflection for every field descriptor;
	 * Class.newInstance needs an accessible no-arg constructor on that class.
	 */
	private static ReportsFieldInfo reportsFieldInfo;
	private static ReportValueInfo reportsValueInfo;
	/**
	 * Turns on per-user field selection in getTableFields when set.
	 */
	private static boolean isUserFields;

	static {
		try {
			// Boolean.valueOf yields true only for "true" in any letter case, so the "false"
			// default and any other text both give false.
			isUserFields = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.report.fields.is_user_based", "false"));
			reportsFieldInfo = ReportsFactory.getInstance().getReportsFieldInfoHandlerClass();
			reportsValueInfo = ReportsFactory.getInstance().getReportsValueInfoHandlerClass();
			// The factory may return null handlers; the base classes then serve as prototypes, so
			// the reflection calls below always start from a non-null object.
			if (reportsFieldInfo == null) {
				reportsFieldInfo = new ReportsFieldInfo();
			}
			if (reportsValueInfo == null) {
				reportsValueInfo = new ReportValueInfo();
			}
		} catch (Exception e) {
			// Any failure while reading the property or the factory resets both prototypes to the
			// base classes; isUserFields keeps whatever value it had reached, false if parsing
			// never ran.
			reportsFieldInfo = new ReportsFieldInfo();
			reportsValueInfo = new ReportValueInfo();
		}
	}

	/**
	 * Returns the shared prototype itself; changing its state does not reach new descriptors,
	 * which are created fresh from its class rather than copied.
	 */
	public static ReportsFieldInfo getReportsFieldInfoClass() {
		return reportsFieldInfo;
	}

	public static ReportValueInfo getReportsValueInfoClass() {
		return reportsValueInfo;
	}

	/**
	 * Builds one holder per row configured for view viewTabId. Each holder is keyed by the row's
	 * field descriptor and carries one descriptor per configured row value. Rows come back ordered
	 * by row PRIORITY, and values by value PRIORITY.
	 */
	public static List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> getRowFields(Long viewTabId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsRows"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRows", "*"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "ROW_VALUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "ROW_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "FIELD_VALUE"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "COLOR_STYLE"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "ICON_STYLE"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "PRIORITY"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "REDIRECTING_REPORT"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "IS_PREDEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "RUN_TIME_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsFieldConfig", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
		// Field definitions, row values and field config are all linked from the view row; the
		// type tables hang off ADSFields, and setADSFieldDetails follows these same links.
		selectQuery.addJoin(new Join("FwReportsViewsRows", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("FwReportsViewsRows", "FwReportsViewsRowValues", new String[] { "ROW_ID" }, new String[] { "ROW_ID" }, 1));
		selectQuery.addJoin(new Join("FwReportsViewsRows", "FwReportsFieldConfig", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" }, new String[] { "FIELD_TYPE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, 1));
		// Only rows whose VIEW_ID matches viewTabId are fetched.
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId, 0));
		// Two sort keys: view rows by their own PRIORITY, then values by value PRIORITY, which is
		// the order the iterators below return.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRowValues", "PRIORITY"), true));

		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
		List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> rowFields = new ArrayList<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>>();
		for (Iterator<?> it = dobj.getRows("FwReportsViewsRows"); it.hasNext();) {
			Row row = (Row) it.next();
			SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo> rowField = new SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo>();
			// Fresh instance of the prototype's class. setADSFieldDetails must run first because
			// it sets the esType that the unit lookup below reads.
			ReportsFieldInfo fieldInfo = reportsFieldInfo.getClass().newInstance();
			setADSFieldDetails(fieldInfo, dobj, row);
			// Sort type falls back to DEFAULT_SORT_BY when SORT_BY is null, and is null when the
			// row has no SORT_BY column; e.g. SORT_BY null with DEFAULT_SORT_BY "desc" gives
			// "desc".
			fieldInfo.setSortType(row.getColumns().contains("SORT_BY") ? ((row.get("SORT_BY") == null) ? (String) row.get("DEFAULT_SORT_BY") : (String) row.get("SORT_BY")) : null);
			// Same fallback for size, from SIZE to DEFAULT_SIZE, with -1 when the row has no SIZE
			// column.
			fieldInfo.setSize(row.getColumns().contains("SIZE") ? ((row.get("SIZE") == null) ? (Integer) row.get("DEFAULT_SIZE") : (Integer) row.get("SIZE")) : -1);
			// The view row's own DISPLAY_NAME overrides the field-definition label set by
			// setADSFieldDetails, but only when non-null.
			if (row.get("DISPLAY_NAME") != null) {
				fieldInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
			}
			// A FIELD_UNIT string is resolved against the field's esType; without one the unit is
			// null.
			fieldInfo.setFieldUnit(row.get("FIELD_UNIT") == null ? null : LogtypeFieldUtil.getFieldUnit(fieldInfo.getEsType(), (String) row.get("FIELD_UNIT")));
			// Config flags are applied after the field id is set, since the lookup matches on that
			// id.
			setReportsFieldConfigDetails(fieldInfo, dobj);
			rowField.setKey(fieldInfo);
			// This size counts value rows across the whole result, not just this row, so a row
			// without values still enters the block and adds none.
			if (dobj.size("FwReportsViewsRowValues") > 0) {
				// Fetched before the collecting loop, so this iterator is still unconsumed when
				// the value loop starts.
				Iterator<?> itr = dobj.getRows("FwReportsViewsRowValues", row);
				// Report ids are collected from the value rows of this row field only. Inside the
				// loop they are picked by the value's position i.
				List<Object> redirectingReportList = new ArrayList<Object>();
				for (Iterator<?> valueIt = dobj.getRows("FwReportsViewsRowValues", row); valueIt.hasNext();) {
					redirectingReportList.add(((Row) valueIt.next()).get("REDIRECTING_REPORT"));
				}
				Object[] redirectingReport = redirectingReportList.toArray();
				Long[] reportIds = null;
				// With no value rows for this row the array is empty, reportIds stays null and no
				// redirecting id is set.
				if (redirectingReport.length != 0) {
					reportIds = ReportsUtil.getReportIds(redirectingReport);
				}
				// i counts value rows consumed so far; a row with three values runs i through 0, 1
				// and 2.
				for (int i = 0; itr.hasNext(); i++) {
					Row rowValue = (Row) itr.next();
					ReportsFieldInfo rowValueInfo = reportsFieldInfo.getClass().newInstance();
					// A value descriptor carries only key, label, styles and redirecting report;
					// its FIELD_VALUE becomes the field key.
					rowValueInfo.setFieldKey((String) rowValue.get("FIELD_VALUE"));
					rowValueInfo.setDisplayName((String) rowValue.get("DISPLAY_NAME"));
					// Style columns are read only when present in the value row, otherwise null.
					rowValueInfo.setIconStyle(rowValue.getColumns().contains("ICON_STYLE") ? (String) rowValue.get("ICON_STYLE") : null);
					rowValueInfo.setColorStyle(rowValue.getColumns().contains("COLOR_STYLE") ? (String) rowValue.get("COLOR_STYLE") : null);
					if (reportIds != null)
						rowValueInfo.setRedirectingReportID(reportIds[i]);
					rowField.addValue(rowValueInfo);
				}
			}
			rowFields.add(rowField);
		}
		return rowFields;
	}

	/**
	 * Copies id, name, label and predefined flag from the ADSFields row linked to the given view
	 * row, plus the type name and client ids from that field's type rows. It overwrites any
	 * display name already set, so callers apply their own label afterwards. The linked field and
	 * type rows are expected to be present in dObj.
	 */
	public static void setADSFieldDetails(ReportsFieldInfo fieldInfo, DataObject dObj, Row reportsViewsRows) throws DataAccessException {
		Row adsFieldRow = dObj.getRow("ADSFields", reportsViewsRows);
		Row adsFieldTypesRow = dObj.getRow("ADSFieldTypes", adsFieldRow);
		Row adsFieldRunTimeTypesRow = dObj.getRow("ADSFieldRunTimeTypes", adsFieldRow);

		fieldInfo.setFieldId(((Long) adsFieldRow.get("FIELD_ID")).longValue());
		fieldInfo.setFieldKey((String) adsFieldRow.get("NAME"));
		fieldInfo.setDisplayName((String) adsFieldRow.get("DISPLAY_NAME"));
		fieldInfo.setPredefined((Boolean) adsFieldRow.get("IS_PREDEFINED"));
		fieldInfo.setEsType((String) adsFieldTypesRow.get("FIELD_TYPE"));
		fieldInfo.setFieldTypeClientID((Integer) adsFieldTypesRow.get("FIELD_TYPE_CLIENT_ID"));
		fieldInfo.setRunTimeTypeClientID((Integer) adsFieldRunTimeTypesRow.get("RUN_TIME_TYPE_CLIENT_ID"));
	}

	/**
	 * Applies the clickable, aggregatable, sortable and filterable flags from the
	 * FwReportsFieldConfig row whose FIELD_ID equals fieldInfo's id, searching the whole dObj. The
	 * flags stay untouched when dObj lacks the table or no row matches, so fieldInfo's id must
	 * already be set.
	 */
	public static void setReportsFieldConfigDetails(ReportsFieldInfo fieldInfo, DataObject dObj) throws DataAccessException {
		if (dObj.containsTable("FwReportsFieldConfig")) {
			Row fieldConfigRow = dObj.getRow("FwReportsFieldConfig", new Criteria(Column.getColumn("FwReportsFieldConfig", "FIELD_ID"), fieldInfo.getFieldId(), 0));
			if (fieldConfigRow != null) {
				fieldInfo.setClickable((Boolean) fieldConfigRow.get("IS_CLICKABLE"));
				fieldInfo.setAggregatable((Boolean) fieldConfigRow.get("IS_AGGREGATABLE"));
				fieldInfo.setSortable((Boolean) fieldConfigRow.get("IS_SORTABLE"));
				fieldInfo.setFilterable((Boolean) fieldConfigRow.get("IS_FILTERABLE"));
			}
		}
	}

	/**
	 * Column counterpart of getRowFields: one holder per column of viewTabId, ordered by column
	 * PRIORITY, with value descriptors from FwReportsViewsColumnValues. Unlike rows it has no
	 * DEFAULT_ fallbacks for sort and size, keeps the field-definition label, and sets no sort
	 * order for values.
	 */
	public static List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> getColumnFields(Long viewTabId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsColumns"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "*"));

		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "*"));

		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "IS_PREDEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "RUN_TIME_TYPE_ID"));

		selectQuery.addSelectColumn(Column.getColumn("FwReportsFieldConfig", "*"));

		selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));

		selectQuery.addJoin(new Join("FwReportsViewsColumns", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));
		selectQuery.addJoin(new Join("FwReportsViewsColumns", "FwReportsFieldConfig", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" }, new String[] { "FIELD_TYPE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, 1));

		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewTabId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsColumns", "PRIORITY"), true));
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

		List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> columnFields = new ArrayList<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>>();
		// An empty result returns an empty list without walking any rows.
		if (!dobj.isEmpty()) {
			for (Iterator<?> itr = dobj.getRows("FwReportsViewsColumns"); itr.hasNext();) {
				Row row = (Row) itr.next();
				SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo> columnField = new SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo>();
				ReportsFieldInfo fieldInfo = reportsFieldInfo.getClass().newInstance();
				setADSFieldDetails(fieldInfo, dobj, row);
				// SORT_BY and SIZE are taken as stored, null included; -1 is used only when the
				// SIZE column is absent.
				fieldInfo.setSortType(row.getColumns().contains("SORT_BY") ? (String) row.get("SORT_BY") : null);
				fieldInfo.setSize(row.getColumns().contains("SIZE") ? (Integer) row.get("SIZE") : -1);
				fieldInfo.setFieldUnit(row.get("FIELD_UNIT") == null ? null : LogtypeFieldUtil.getFieldUnit(fieldInfo.getEsType(), (String) row.get("FIELD_UNIT")));
				setReportsFieldConfigDetails(fieldInfo, dobj);
				columnField.setKey(fieldInfo);
				// Whole-result count, as in getRowFields; columns without values add none.
				if (dobj.size("FwReportsViewsColumnValues") > 0) {
					for (Iterator<?> it = dobj.getRows("FwReportsViewsColumnValues", row); it.hasNext();) {
						row = (Row) it.next();
						ReportsFieldInfo columnValueInfo = reportsFieldInfo.getClass().newInstance();
						// Column values use COLUMN_VALUE_NAME as key and carry a COLOR_CODE
						// instead of icon and color styles.
						columnValueInfo.setFieldKey((String) row.get("COLUMN_VALUE_NAME"));
						columnValueInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
						columnValueInfo.setColorCode((String) row.get("COLOR_CODE"));
						if (row.getColumns().contains("DISPLAY_NAME")) {
							columnValueInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
						}
						columnField.addValue(columnValueInfo);
					}
				}
				columnFields.add(columnField);
			}
		}
		return columnFields;
	}

	/**
	 * Returns one descriptor per field used as data in view viewTabId, with aggregation type and
	 * view label taken from the FwReportsViewsData row. Attributes are filled inline rather than
	 * through setADSFieldDetails, and the explicit column list omits FIELD_TYPE, so esType is left
	 * unset.
	 */
	public static List<? extends ReportsFieldInfo> getDataFields(Long viewTabId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsData"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsData", "DATA_ID"));

		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsData", "FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsData", "VIEW_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsData", "TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsData", "DISPLAY_NAME"));

		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "IS_PREDEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "RUN_TIME_TYPE_ID"));

		selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_CLIENT_ID"));

		selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "FIELD_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "FIELD_TYPE_CLIENT_ID"));
		selectQuery.addJoin(new Join("FwReportsViewsData", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("FwReportsViewsData", "FwReportsFieldConfig", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" }, new String[] { "FIELD_TYPE_ID" }, 2));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsData", "VIEW_ID"), viewTabId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"), true));
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
		List<ReportsFieldInfo> rowFields = new ArrayList<ReportsFieldInfo>();
		// Iterates field-definition rows, not view data rows, and reaches the view data and type
		// rows through their links from each field.
		for (Iterator<?> it = dobj.getRows("ADSFields"); it.hasNext();) {
			Row row = (Row) it.next();
			Row AdsFieldTypeRow = dobj.getRow("ADSFieldTypes", row);
			Row adsFieldRunTimeTypesRow = dobj.getRow("ADSFieldRunTimeTypes", row);
			Row reportsViewsDataRow = dobj.getRow("FwReportsViewsData", row);
			ReportsFieldInfo fieldInfo = reportsFieldInfo.getClass().newInstance();
			fieldInfo.setFieldId((Long) row.get("FIELD_ID"));
			fieldInfo.setFieldKey((String) row.get("NAME"));
			// TYPE is converted with toString, so each view data row needs a non-null TYPE.
			fieldInfo.setAggregationType(reportsViewsDataRow.get("TYPE").toString());
			// The view label is the only label set here; a null one leaves the descriptor without
			// a label.
			fieldInfo.setDisplayName(reportsViewsDataRow.get("DISPLAY_NAME") != null ? reportsViewsDataRow.get("DISPLAY_NAME").toString() : null);
			fieldInfo.setPredefined((Boolean) row.get("IS_PREDEFINED"));
			fieldInfo.setFieldTypeClientID((Integer) AdsFieldTypeRow.get("FIELD_TYPE_CLIENT_ID"));
			fieldInfo.setRunTimeTypeClientID((Integer) adsFieldRunTimeTypesRow.get("RUN_TIME_TYPE_CLIENT_ID"));
			setReportsFieldConfigDetails(fieldInfo, dobj);
			rowFields.add(fieldInfo);

		}

		return rowFields;
	}

	/**
	 * Variant of getDataFields that selects every column of every joined table and also attaches
	 * data representation values. Field attributes come from setADSFieldDetails, and then the view
	 * data DISPLAY_NAME replaces the field label even when it is null.
	 */
	public static List<? extends ReportsFieldInfo> getDataFieldsWithDataRep(Long viewTabId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsData"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("FwReportsViewsData", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("FwReportsViewsData", "FwReportsViewsDataRep", new String[] { "DATA_ID" }, new String[] { "DATA_ID" }, 1));
		selectQuery.addJoin(new Join("FwReportsViewsData", "FwReportsFieldConfig", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" }, new String[] { "FIELD_TYPE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsData", "VIEW_ID"), viewTabId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"), true));

		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
		List<ReportsFieldInfo> dataFields = new ArrayList<ReportsFieldInfo>();
		// A null or empty result gives an empty list.
		if (dobj != null && !dobj.isEmpty()) {
			for (Iterator<?> it = dobj.getRows("ADSFields"); it.hasNext();) {
				Row adsFieldRow = (Row) it.next();
				Row reportsViewsDataRow = dobj.getRow("FwReportsViewsData", adsFieldRow);
				ReportsFieldInfo fieldInfo = reportsFieldInfo.getClass().newInstance();
				setADSFieldDetails(fieldInfo, dobj, adsFieldRow);
				fieldInfo.setAggregationType(reportsViewsDataRow.get("TYPE").toString());
				fieldInfo.setDisplayName(reportsViewsDataRow.get("DISPLAY_NAME") != null ? reportsViewsDataRow.get("DISPLAY_NAME").toString() : null);
				// Whole-result count: when any field in the view has representation rows, every
				// field gets a list, possibly empty; when none has, setReportViewDataRep is not
				// called.
				if (dobj.size("FwReportsViewsDataRep") > 0) {
					Iterator<?> itr = dobj.getRows("FwReportsViewsDataRep", reportsViewsDataRow);
					ArrayList<ReportValueInfo> dataFieldRepValues = new ArrayList<ReportValueInfo>();
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						// Representation entries are instances of the value prototype's class,
						// filled with value, label, image path and condition type.
						ReportValueInfo valueInfo = reportsValueInfo.getClass().newInstance();
						valueInfo.setFieldValue((String) row.get("FIELD_VALUE"));
						valueInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
						valueInfo.setImagePath((String) row.get("IMAGE"));
						valueInfo.setConditonType((String) row.get("CONDITION_TYPE"));
						dataFieldRepValues.add(valueInfo);
					}
					fieldInfo.setReportViewDataRep(dataFieldRepValues);
				}
				// Config flags come last, after setADSFieldDetails has set the field id they match
				// on.
				setReportsFieldConfigDetails(fieldInfo, dobj);
				dataFields.add(fieldInfo);

			}
		}
		return dataFields;
	}

	/**
	 * Returns one key-only holder per field mapped to reportId, in display order, with enabled
	 * state, export and search flags, and labels resolved. When per-user fields are on and the
	 * current user has saved rows for this report, those rows decide which fields are fetched,
	 * their order and their enabled state, and FETCH_ALWAYS mappings of the report are included
	 * too. Missing PRIORITY or IS_ENABLED values are filled from their defaults and persisted as a
	 * side effect.
	 */
	public static List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> getTableFields(Long reportId) throws Exception {
		boolean isUserBasedColumnSet = false;
		DataObject userFieldsDObj = null;
		Criteria userFieldCrit = null;

		Criteria reportIdCriteria = new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0);
		// The user query runs first because its result decides how the main query is joined,
		// filtered and sorted.
		if(isUserFields){
			SelectQuery userFieldQuery = new SelectQueryImpl(Table.getTable("FwReportsUserFields"));
			userFieldQuery.addSelectColumn(Column.getColumn("FwReportsUserFields", "*"));
			// Matches this report's mappings saved for the user returned by UserHandler.getUserId.
			userFieldCrit = reportIdCriteria.and(new Criteria(Column.getColumn("FwReportsUserFields", "USER_ID"), UserHandler.getUserId(), 0));
			userFieldQuery.setCriteria(userFieldCrit);
			// User rows link to a mapping through MAPPING_ID equal to the mapping's UNIQUE_ID.
			userFieldQuery.addJoin(new Join("FwReportsUserFields", "FwReportsVsADSFields", new String[] { "MAPPING_ID" }, new String[] { "UNIQUE_ID" }, 2));
			userFieldsDObj = DBHandler.getPersistenceObject().get(userFieldQuery);
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" }, new String[] { "FIELD_TYPE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("FwReportsVsADSFields", "FwReportsFieldConfig", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));

		// Default filter: every mapping of the report, replaced below when the user has a saved
		// set.
		selectQuery.setCriteria(reportIdCriteria);
		// The user set applies only when the flag is on and the user has at least one saved row
		// for this report; otherwise the mapping's own PRIORITY orders the fields.
		if (userFieldsDObj != null && userFieldsDObj.size("FwReportsUserFields") > 0) {

			selectQuery.addJoin(new Join("FwReportsVsADSFields", "FwReportsUserFields", new String[] { "UNIQUE_ID" }, new String[] { "MAPPING_ID" }, 1));
			Criteria fetchAlwaysCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("FwReportsVsADSFields", "FETCH_ALWAYS"), true, 0));
			// Keeps the user's selected mappings plus any mapping of the report marked
			// FETCH_ALWAYS, even one the user never saved.
			selectQuery.setCriteria(userFieldCrit.or(fetchAlwaysCriteria));
			// User PRIORITY orders the result; a FETCH_ALWAYS mapping without a user row has no
			// user priority through the join.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsUserFields", "PRIORITY"), true));
			isUserBasedColumnSet = true;
		} else {
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true));
		}
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

		// Picks mappings whose PRIORITY or IS_ENABLED is null, the ones that need their defaults
		// written back.
		Iterator<?> reportsFieldIterator = dobj.getRows("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), null, 0).or(new Criteria(Column.getColumn("FwReportsVsADSFields", "IS_ENABLED"), null, 0)));

		// The update runs only when such rows exist, so a fully configured report causes no write.
		if (reportsFieldIterator.hasNext()) {
			updateReportsFieldColumns(dobj, reportsFieldIterator);
		}
		List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> fields = new ArrayList<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>>();

		// Read after the possible update, so this iterator sees the filled values and the
		// re-sorted order.
		Iterator<?> itReportsVsFields = dobj.getRows("FwReportsVsADSFields");

		while (itReportsVsFields.hasNext()) {

			SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo> rowfield = new SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo>();
			ReportsFieldInfo fieldInfo = reportsFieldInfo.getClass().newInstance();

			Row reportsVsFieldsrow = (Row) itReportsVsFields.next();
			// IS_ENABLED wins when set, otherwise DEFAULT_IS_ENABLED; e.g. IS_ENABLED null with
			// DEFAULT_IS_ENABLED true yields enabled.
			fieldInfo.setEnabled(reportsVsFieldsrow.get("IS_ENABLED") != null ? ((Boolean) reportsVsFieldsrow.get("IS_ENABLED")).booleanValue() : ((Boolean) reportsVsFieldsrow.get("DEFAULT_IS_ENABLED")).booleanValue());
			fieldInfo.setExcludedInExport((Boolean) reportsVsFieldsrow.get("IS_EXCLUDED_IN_EXPORT"));
			fieldInfo.setCustomExpression((String) reportsVsFieldsrow.get("CUSTOMEXPRESSION"));
			fieldInfo.setSearchable((Boolean) reportsVsFieldsrow.get("IS_SEARCHABLE"));
			fieldInfo.setAggregatable((Boolean) reportsVsFieldsrow.get("IS_AGGREGATABLE"));
			fieldInfo.setSortable((Boolean) reportsVsFieldsrow.get("IS_SORTABLE"));
			fieldInfo.setFilterable((Boolean) reportsVsFieldsrow.get("IS_FILTERABLE"));
			fieldInfo.setMandatory((Boolean) reportsVsFieldsrow.get("IS_MANDATORY"));
			fieldInfo.setHidden((Boolean) reportsVsFieldsrow.get("IS_HIDDEN"));
			fieldInfo.shouldDataBeFetchedAlways((Boolean) reportsVsFieldsrow.get("FETCH_ALWAYS"));

			// Field definition and type rows are found through links from the mapping row.
			Row adsFieldsrow = dobj.getRow("ADSFields", reportsVsFieldsrow);
			Row adsFieldTypesRow = dobj.getRow("ADSFieldTypes", adsFieldsrow);
			Row adsFieldRunTimeTypesRow = dobj.getRow("ADSFieldRunTimeTypes", adsFieldsrow);

			fieldInfo.setFieldId((Long) adsFieldsrow.get("FIELD_ID"));
			fieldInfo.setFieldKey((String) adsFieldsrow.get("NAME"));
			fieldInfo.setPredefined((Boolean) adsFieldsrow.get("IS_PREDEFINED"));
			fieldInfo.setEsType((String) adsFieldTypesRow.get("FIELD_TYPE"));
			fieldInfo.setFieldTypeClientID((Integer) adsFieldTypesRow.get("FIELD_TYPE_CLIENT_ID"));
			fieldInfo.setRunTimeType((String) adsFieldRunTimeTypesRow.get("RUN_TIME_TYPE"));
			fieldInfo.setRunTimeTypeClientID((Integer) adsFieldRunTimeTypesRow.get("RUN_TIME_TYPE_CLIENT_ID"));
			// Predefined fields take the per-report mapping label; other fields keep the label
			// from their field definition.
			if (fieldInfo.isPredefined()) {
				fieldInfo.setDisplayName((String) reportsVsFieldsrow.get("DISPLAY_NAME"));
			} else {
				fieldInfo.setDisplayName((String) adsFieldsrow.get("DISPLAY_NAME"));
			}
			// Runs after the mapping flags, so a matching FwReportsFieldConfig row overrides the
			// aggregatable, sortable and filterable values set above.
			setReportsFieldConfigDetails(fieldInfo, dobj);
			// fields that are not always fetched take the enabled state from the user's own configuration
			if(!fieldInfo.isDataBeFetchedAlways() && isUserBasedColumnSet) {
				// Overrides the enabled state computed from the mapping with the one in the user's
				// own row.
				Row userFieldRow = userFieldsDObj.getRow("FwReportsUserFields", new Criteria(Column.getColumn("FwReportsUserFields", "MAPPING_ID"), reportsVsFieldsrow.get("UNIQUE_ID"), 0));
				fieldInfo.setEnabled((Boolean) userFieldRow.get("IS_ENABLED"));
			}
			// Table field holders carry only a key; no values are added.
			rowfield.setKey(fieldInfo);
			fields.add(rowfield);
		}
		return fields;
	}

	/**
	 * Copies DEFAULT_PRIORITY into a null PRIORITY and DEFAULT_IS_ENABLED into a null IS_ENABLED
	 * for each row the iterator yields, then writes the whole DataObject to the database in one
	 * update. It then re-sorts the mapping rows by PRIORITY, because rows whose priority was null
	 * at query time were ordered by that null rather than by the filled value.
	 */
	private static void updateReportsFieldColumns(DataObject dobj, Iterator<?> reportsFieldIterator) throws com.adventnet.persistence.DataAccessException {
		Row row;
		while (reportsFieldIterator.hasNext()) {
			row = (Row) reportsFieldIterator.next();
			if (row.get("PRIORITY") == null) {
				row.set("PRIORITY", row.get("DEFAULT_PRIORITY"));
			}
			if (row.get("IS_ENABLED") == null) {
				row.set("IS_ENABLED", row.get("DEFAULT_IS_ENABLED"));
			}
			// updateRow records the change in dobj, so the single persistence update below writes
			// it.
			dobj.updateRow(row);
		}
		DBHandler.getPersistence().update(dobj);
		dobj.sortRows("FwReportsVsADSFields", new SortColumn[] { new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true) });
	}

	/**
	 * Resolves a run-time type name to its id, first from the rows already in
	 * runTimeTypeDataObject and otherwise from the database through the single-argument overload,
	 * which returns null when no row matches.
	 */
	public static Long getRunTimeTypeId(DataObject runTimeTypeDataObject, String runTimeType) throws Exception {
		Long stringRunTimeTypeId;
		Criteria runTimeTypeCriteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), runTimeType, 0);
		Row runTimeTypeRow = runTimeTypeDataObject.getRow("ADSFieldRunTimeTypes", runTimeTypeCriteria);
		if (runTimeTypeRow != null) {
			stringRunTimeTypeId = (Long) runTimeTypeRow.get("RUN_TIME_TYPE_ID");
		} else {
			stringRunTimeTypeId = getRunTimeTypeId(runTimeType);
		}
		return stringRunTimeTypeId;
	}

	/**
	 * Looks up the first ADSFieldRunTimeTypes row whose RUN_TIME_TYPE equals runTimeType and
	 * returns its id, or null when no row is found.
	 */
	public static Long getRunTimeTypeId(String runTimeType) {
		Criteria runTimeTypeCriteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), runTimeType, 0);
		Row runTimeTypeRow = DBUtil.getFirstRow("ADSFieldRunTimeTypes", runTimeTypeCriteria);
		Long stringRunTimeTypeId = runTimeTypeRow != null ? (Long) runTimeTypeRow.get("RUN_TIME_TYPE_ID") : null;
		return stringRunTimeTypeId;
	}

	/**
	 * Resolves a field type name to its id, first from fieldTypeDataObject and otherwise by
	 * querying ADSFieldTypes for that name and reading the first row of the result.
	 */
	public static Long getFieldTypeId(DataObject fieldTypeDataObject, String fieldType) throws Exception {
		Long stringFieldTypeId;
		Criteria fieldTypeCriteria = new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_TYPE"), fieldType, 0);
		Row fieldTypeRow = fieldTypeDataObject.getRow("ADSFieldTypes", fieldTypeCriteria);
		if (fieldTypeRow != null) {
			stringFieldTypeId = (Long) fieldTypeRow.get("FIELD_TYPE_ID");
		} else {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFieldTypes"));
			selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
			selectQuery.setCriteria(fieldTypeCriteria);
			DataObject fieldTypeDbDataObject = DBHandler.getPersistenceObject().get(selectQuery);
			fieldTypeRow = fieldTypeDbDataObject.getRow("ADSFieldTypes");
			stringFieldTypeId = (Long) fieldTypeRow.get("FIELD_TYPE_ID");
		}
		return stringFieldTypeId;
	}

	/**
	 * Fetches the FwReportsFieldConfig row for fieldId by filtering on the joined ADSFields id,
	 * and returns null when the query throws a DataAccessException.
	 */
	public static Row getFieldConfigRow(Long fieldId) {
		try {
			String[] joinColumns = { "FIELD_ID" };
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsFieldConfig"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("FwReportsFieldConfig", "ADSFields", joinColumns, joinColumns, 1));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0));
			DataObject fieldConfigDobj = DBHandler.getPersistenceObject().get(selectQuery);
			return fieldConfigDobj.getRow("FwReportsFieldConfig");
		} catch (DataAccessException dae) {
			return null;
		}
	}

}
