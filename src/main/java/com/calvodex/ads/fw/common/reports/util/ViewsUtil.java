/*
 * Static helpers that read report view definitions from FwReportsViews and its child tables (rows,
 * columns, column values, data) and from FwReportsViewsTypes, and that build new or changed
 * definitions. The read methods query the persistence layer directly; getViewTabs also fills null
 * PRIORITY and IS_ENABLED values from their DEFAULT_ columns and writes them back before listing
 * the enabled views. The helpers that take a DataObject add or delete rows only in that object in
 * memory, so the caller must persist it afterwards. The update helpers replace by deleting a
 * view's child rows and then adding new ones. modifyReportsViewsDOBasedOnViewType dispatches on
 * the view type to those helpers and then hands the DataObject to an optional adapter.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsViewsAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every member is static. Child-row builders read VIEW_ID or COLUMN_ID from a
 * parent row after it was added to the DataObject, so parents must be added before their children.
 */
public class ViewsUtil {

	/**
	 * To check View is PreDefined
	 * @param viewTabId
	 * @throws DataAccessException
	 */
	public static boolean isPredefined(final long viewTabId) throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL);
		DataObject dObj = DBHandler.getPersistenceObject().get("FwReportsViews", crit);
		// The short-circuit means an unknown view id yields false without reading IS_PREDEFINED.
		return !dObj.isEmpty() && (boolean) dObj.getFirstValue("FwReportsViews", "IS_PREDEFINED");
	}

	/**
	 * To check view name already exists
	 * @param reportId
	 * @param viewTabName
	 */
	public static boolean isViewTabExist(final long reportId, final String viewTabName) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		// The name is matched only within the given report, so the same VIEW_NAME under another
		// report does not count as existing.
		crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), viewTabName, QueryConstants.EQUAL));
		query.setCriteria(crit);

		// A count is used rather than loading rows; any count above zero, including duplicates,
		// means the name is taken.
		return DBUtilHandler.getTotalCount(query) > 0;
	}

	/**
	 * List for view tabs
	 * @param reportId
	 * @param viewTabId
	 */
	public static JSONArray getViewTabs(final long reportId, final Long ... viewTabId) throws Exception {
		JSONArray viewsList = new JSONArray();
		// Loaded once per call for the current user and used to translate titles of predefined
		// views, whose names are treated as resource keys.
		ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());

		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
		// VIEW_ID is the tie-breaker, so views with equal PRIORITY keep a stable order.
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "VIEW_ID"), true));

		Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		// With no ids given, every view of the report is returned; otherwise the IN criterion
		// narrows the result to those ids.
		if(viewTabId.length > 0) {
			crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.IN));
		}
		query.setCriteria(crit);

		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		// Filters the already loaded rows in memory, picking views where either PRIORITY or
		// IS_ENABLED has never been set.
		Iterator<?> it = dobj.getRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "PRIORITY"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), null, QueryConstants.EQUAL)));
		if (it.hasNext()) {					//update only if there are columns to set with row level default values
			// Fills the missing values and persists them before the enabled filter below, so a row
			// with null IS_ENABLED is judged by its default; for example, DEFAULT_IS_ENABLED true
			// makes it listed.
			updateViewColumns(dobj, it);
		}

		// Only enabled views reach the result; disabled ones are loaded but skipped.
		it = dobj.getRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, QueryConstants.EQUAL));
		while (it.hasNext()) {
			Row row = (Row) it.next();
			boolean isPredefined =  (boolean) row.get("IS_PREDEFINED");
			String title = (String) row.get("DISPLAY_NAME");
			if (title == null) {
				// Falls back to the internal name when no display name was stored.
				title = (String) row.get("VIEW_NAME");
			}
			if (isPredefined) {
				// For predefined views the chosen title is a resource key and is replaced by its
				// localized text.
				title = instance.getString(title);
			}
			JSONObject viewDetails = new JSONObject();
			viewDetails.put("ID", row.get("VIEW_ID"));
			viewDetails.put("NAME", row.get("VIEW_NAME"));
			viewDetails.put("TITLE", title);
			viewDetails.put("IS_PREDEFINED", isPredefined);
			viewDetails.put("LIMIT", row.get("LIMIT"));
			viewDetails.put("SHOW_PERCENTAGE", row.get("SHOW_PERCENTAGE"));
			viewDetails.put("WIDGET_TYPE", row.get("WIDGET_TYPE"));
			viewDetails.put("CHART_TYPE", row.get("CHART_TYPE"));
			viewDetails.put("CHART_COLOR", row.get("CHART_COLOR"));

			viewsList.put(viewDetails);
		}
		return viewsList;
	}

	/**
	 * Works on rows already in dobj, so both the row changes and the re-sort affect the caller's
	 * later reads of that object.
	 */
	private static void updateViewColumns(DataObject dobj, Iterator<?> iterator) throws Exception {
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			if (row.get("PRIORITY") == null) {
				// Only null values are replaced; a PRIORITY that is already set is kept.
				row.set("PRIORITY", row.get("DEFAULT_PRIORITY"));
			}
			if (row.get("IS_ENABLED") == null) {
				row.set("IS_ENABLED", row.get("DEFAULT_IS_ENABLED"));
			}
			// Marks the row as modified so the single update call below writes every changed row
			// in one pass.
			dobj.updateRow(row);
		}
		DBHandler.getPersistence().update(dobj);
		// Re-sorting is needed because the query ordered the rows while PRIORITY was still null
		// for some of them.
		dobj.sortRows("FwReportsViews", new SortColumn[] {new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true)});
	}

	/**
	 * Resets IS_ENABLED and PRIORITY to their defaults. Only the FwReportsViews row whose VIEW_ID
	 * is viewId is reset.
	 */
	public static void updateViewColumns(long viewId) throws DataAccessException {
		// Runs as one UPDATE statement that copies columns within the same row without loading it,
		// and overwrites the values even when they are not null.
		UpdateQuery query = new UpdateQueryImpl("FwReportsViews");
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, QueryConstants.EQUAL));
		query.setUpdateColumn("IS_ENABLED", Column.getColumn("FwReportsViews", "DEFAULT_IS_ENABLED"));
		query.setUpdateColumn("PRIORITY", Column.getColumn("FwReportsViews", "DEFAULT_PRIORITY"));

		DBHandler.getPersistence().update(query);
	}

	/**
	 * Row or column value of FwReportsViewsTypes for view tab
	 * @param viewTabId
	 * @param columnName
	 */
	public static Object getViewTypeDetails(final long viewTabId, final String columnName) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));	//No I18N
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));  //No I18N
		// The inner join means a view without a matching type row yields no FwReportsViewsTypes
		// data.
		query.addJoin(new Join("FwReportsViews", "FwReportsViewsTypes", new String[]{"VIEW_TYPE_ID"}, new String[]{"VIEW_TYPE_ID"}, Join.INNER_JOIN));  //No I18N

		DataObject doo = DBHandler.getPersistenceObject().get(query);
		// A null columnName returns the whole type row; otherwise it returns just that column's
		// value.
		return (columnName == null) ? doo.getFirstRow("FwReportsViewsTypes") : doo.getFirstValue("FwReportsViewsTypes", columnName);
	}

	/**
	 * Row or column value of FwReportsViewsTypes based on ViewType
	 * @param viewType
	 * @param columnName
	 * @throws DataAccessException
	 */
	public static Object getViewTypeDetails(final String viewType, final String columnName) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViewsTypes"));
		// The selected columns are chosen by ReportsUtil, so columnName must be one of those to be
		// read.
		ReportsUtil.selectReportsViewsTypesColumns(query);

		query.setCriteria(new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, QueryConstants.EQUAL, false));  //No I18N
		DataObject doo = DBHandler.getPersistenceObject().get(query);

		// Same return rule as the view-id overload: the whole row for a null column name,
		// otherwise the single value.
		return (columnName == null) ? doo.getFirstRow("FwReportsViewsTypes") : doo.getFirstValue("FwReportsViewsTypes", columnName);
	}

	/**
	 * viewTypeIds for the given view types
	 * @throws DataAccessException
	 */
	public static Map<String, Long> getViewTypeIds(List<String> viewTypes) throws DataAccessException {
		Map<String, Long> viewTypeIdMap = new HashMap<String, Long>();
		// Loads all matching types in one query instead of one query per name.
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewTypes.toArray(), QueryConstants.IN));
		Iterator<?> iterator = dobj.getRows("FwReportsViewsTypes");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String viewType = (String) row.get("VIEW_TYPE");
			Long viewTypeId = (Long) row.get("VIEW_TYPE_ID");
			// Keys are VIEW_TYPE as stored; requested types with no row are absent from the map,
			// and duplicate input names collapse to one entry.
			viewTypeIdMap.put(viewType, viewTypeId);
		}
		return viewTypeIdMap;
	}

	/**
	 * viewTypeId for Given view type
	 * @param viewType
	 * @throws DataAccessException
	 */
	public static long getViewTypeId(final String viewType) throws DataAccessException {
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, QueryConstants.EQUAL));
		// Returns -1 when no type matches, so callers must check for it before using the id.
		return dobj.isEmpty() ? -1 : (long) dobj.getFirstValue("FwReportsViewsTypes", "VIEW_TYPE_ID");
	}

	/**
	 * HandlerClass for Given View Type
	 * @param viewType
	 * @throws DataAccessException
	 */
	public static String getViewTypeHandler(final String viewType) throws DataAccessException {
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, QueryConstants.EQUAL));
		// Null means either no such type or a type row without a handler class.
		return dobj.isEmpty() ? null : (String) dobj.getFirstValue("FwReportsViewsTypes", "HANDLER_CLASS");
	}

	/**
	 * Insertion of FwReportsViewsRows
	 * @param dObj
	 * @param viewTabId
	 * @param rowField
	 * @throws JSONException
	 * @throws DataAccessException
	 */
	public static void addViewsRow(DataObject dObj, Object viewTabId, JSONObject rowField) throws JSONException, DataAccessException {
		// Wrapping the field in a one-element array gives it PRIORITY 1.
		addViewsRows(dObj, viewTabId, new JSONArray().put(rowField));
	}

	/**
	 * Insertion of FwReportsViewsRows
	 * @param dObj
	 * @param viewTabId
	 * @param rowFields
	 * @throws JSONException
	 * @throws DataAccessException
	 */
	public static void addViewsRows(DataObject dObj, Object viewTabId, JSONArray rowFields) throws JSONException, DataAccessException {
		// Rows are only added to dObj; nothing is written until the caller persists it.
		for (int i = 0; i < rowFields.length(); i++) {
			Row viewsRowRow = new Row("FwReportsViewsRows");
			viewsRowRow.set("VIEW_ID", viewTabId);
			// Each element must have "id", or getLong throws JSONException; "unit" is optional and
			// is stored as null when absent.
			viewsRowRow.set("FIELD_ID", rowFields.getJSONObject(i).getLong("id"));
			viewsRowRow.set("FIELD_UNIT", rowFields.getJSONObject(i).opt("unit"));
			// PRIORITY follows array order from 1, e.g. [{id:7},{id:9,unit:"KB"}] gives (7, null,
			// 1) and (9, "KB", 2).
			viewsRowRow.set("PRIORITY", i + 1);
			dObj.addRow(viewsRowRow);
		}
	}

	/**
	 * Insertion Rows Based On View Types
	 * @param viewType
	 * @param dObj
	 * @param viewRow
	 * @param viewDetails
	 * @throws Exception
	 */
	public static void modifyReportsViewsDOBasedOnViewType(String viewType, DataObject dObj, Row viewRow, JSONObject viewDetails) throws Exception {
		// Upper-casing lets "summary" or "Matrix" match; any other type adds no rows or columns
		// here but still gets a type id, aggregation data and the adapter hook.
		switch(viewType.toUpperCase()) {
			case "SUMMARY":
				addViewsRows(dObj, viewRow.get("VIEW_ID"),  viewDetails.getJSONArray("SUMMARY_FIELDS"));
				break;
			case "MATRIX":
				JSONObject matrixFields = viewDetails.getJSONObject("PIVOT_FIELDS");
				ViewsUtil.addViewsRow(dObj, viewRow.get("VIEW_ID"),  matrixFields.getJSONObject("ROW_FIELD"));
				// With a TYPE key, the column is sorted by that value and SIZE is 5; without it,
				// SORT_BY is null and SIZE is -1.
				ViewsUtil.addViewsColumn(dObj, viewRow.get("VIEW_ID"),  matrixFields.getJSONObject("COLUMN_FIELD"), matrixFields.optString("TYPE", null), matrixFields.has("TYPE") ? 5 : -1);
				break;
		}

		// An existing type id is kept; only a missing one is looked up from the upper-cased view
		// type.
		if (viewRow.get("VIEW_TYPE_ID") == null) {
			viewRow.set("VIEW_TYPE_ID", getViewTypeId(viewType.toUpperCase()));
		}

		JSONObject aggFieldObj = viewDetails.optJSONObject("AGGREGATION_FIELDS");
		if (aggFieldObj != null) {
			ViewsUtil.addViewsData(dObj, viewRow.get("VIEW_ID"),  aggFieldObj);
			// When aggregation fields are given, percentages are switched off for the view.
			viewRow.set("SHOW_PERCENTAGE", false);
		}

		// The adapter is optional; it runs last, so it sees every row added above.
		ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
		if (reportsViewsAdapter != null) {
			reportsViewsAdapter.modifyReportsViewsDOBasedOnViewType(viewType, dObj, viewDetails);
		}
	}

	/**
	 * Insertion of FwReportsViewsData
	 * @param dObj
	 * @param viewTabId
	 * @param dataFields
	 * @throws JSONException
	 * @throws DataAccessException
	 */
	public static void addViewsData(DataObject dObj, Object viewTabId, JSONObject dataFields) throws JSONException, DataAccessException {
		Row viewsDataRow = new Row("FwReportsViewsData");
		viewsDataRow.set("VIEW_ID", viewTabId);
		// fieldId is optional and is stored as null when absent, while aggId is required and get
		// throws if it is missing.
		viewsDataRow.set("FIELD_ID", dataFields.opt("fieldId"));
		// Only one data row is created per call, so PRIORITY is always 1.
		viewsDataRow.set("PRIORITY", 1);
		viewsDataRow.set("TYPE", dataFields.get("aggId"));
		dObj.addRow(viewsDataRow);
	}

	/**
	 * deletion of FwReportsViewsData in Existing DataObject
	 * @param dObj
	 * @param viewTabId
	 * @throws DataAccessException
	 */
	public static void deleteViewsData(DataObject dObj, Object viewTabId) throws DataAccessException {
		// Removes matching rows only from dObj; the deletion reaches the database when the caller
		// persists the object.
		dObj.deleteRows("FwReportsViewsData", new Criteria(Column.getColumn("FwReportsViewsData", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
	}

	/**
	 * update row(s) in FwReportsViewsRows
	 * @param dObj
	 * @param viewTabId
	 * @param rowField
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static void updateViewsRow(DataObject dObj, Object viewTabId, JSONObject rowField) throws DataAccessException, JSONException {
		// Same replace behaviour as updateViewsRows, with the single field ending up at PRIORITY
		// 1.
		updateViewsRows(dObj, viewTabId, new JSONArray().put(rowField));
	}

	/**
	 * update row(s) in FwReportsViewsRows
	 * @param dObj
	 * @param viewTabId
	 * @param rowFields
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static void updateViewsRows(DataObject dObj, Object viewTabId, JSONArray rowFields) throws DataAccessException, JSONException {
		// Deleting first matters: both steps match on VIEW_ID, so adding before deleting would
		// remove the new rows too. The new rows get priorities renumbered from 1.
		deleteViewsRows(dObj, viewTabId);
		addViewsRows(dObj, viewTabId, rowFields);
	}

	/**
	 * deletion of FwReportsViewsRows in Existing DataObject
	 * @param dObj
	 * @param viewTabId
	 * @throws DataAccessException
	 */
	public static void deleteViewsRows(DataObject dObj, Object viewTabId) throws DataAccessException {
		dObj.deleteRows("FwReportsViewsRows", new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
	}

	/**
	 * Adds a single column row at PRIORITY 1, plus one value row per entry in the optional
	 * COLUMN_VALUES array.
	 */
	public static void addViewsColumn(DataObject dObj, Object viewTabId, JSONObject columnField, String sortBy, Integer size) throws JSONException, DataAccessException {
		Row columnRow = new Row("FwReportsViewsColumns");
		columnRow.set("VIEW_ID", viewTabId);
		// "id" is required and getLong throws JSONException when it is absent; "unit" may be
		// missing.
		columnRow.set("FIELD_ID", columnField.getLong("id"));
		columnRow.set("FIELD_UNIT", columnField.opt("unit"));
		columnRow.set("PRIORITY", 1);
		columnRow.set("SORT_BY", sortBy);
		columnRow.set("SIZE", size);
		dObj.addRow(columnRow);

		if (columnField.has("COLUMN_VALUES")) {
			JSONArray columnValues = columnField.getJSONArray("COLUMN_VALUES");
			for (int i = 0; i < columnValues.length(); i++) {
				Row columnValuesRow = new Row("FwReportsViewsColumnValues");
				// COLUMN_ID is read from the column row after it was added, linking each value row
				// to that column.
				columnValuesRow.set("COLUMN_ID", columnRow.get("COLUMN_ID"));
				columnValuesRow.set("COLUMN_VALUE_NAME", columnValues.get(i));
				// Values keep their array order as 1-based priorities.
				columnValuesRow.set("PRIORITY", i + 1);
				dObj.addRow(columnValuesRow);
			}
		}
	}

	public static void updateViewsColumn(DataObject dObj, Object viewTabId, JSONObject field, String sortBy, Integer size) throws JSONException, DataAccessException {
		// Replaces the view's column rows the same way as updateViewsRows: delete by VIEW_ID, then
		// add.
		deleteViewsColumns(dObj, viewTabId);
		addViewsColumn(dObj, viewTabId, field, sortBy, size);
	}

	/**
	 * deletion of FwReportsViewsColumns in Existing DataObject
	 * @param dObj
	 * @param viewTabId
	 * @throws DataAccessException
	 */
	public static void deleteViewsColumns(DataObject dObj, Object viewTabId) throws DataAccessException {
		dObj.deleteRows("FwReportsViewsColumns", new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
	}

	/**
	 * Builds a complete view definition in dObj from a JSON description; the view row is added
	 * before its children so they can read its VIEW_ID.
	 */
	public static void setCustomView(DataObject dObj, Object reportId, JSONObject viewDetails) throws Exception{
		Row viewRow = new Row("FwReportsViews");
		viewRow.set("REPORT_ID", reportId);

		// COLUMNNAME and COLUMNVALUE are parallel arrays: the value at index i is stored in the
		// column named at index i, so COLUMNVALUE must be at least as long.
		for(int i = 0; i< viewDetails.getJSONArray("COLUMNNAME").length(); i++) {
			viewRow.set(viewDetails.getJSONArray("COLUMNNAME").getString(i), viewDetails.getJSONArray("COLUMNVALUE").get(i));
		}
		dObj.addRow(viewRow);

		if(viewDetails.has("VIEWROWDETAILS")) {
			// Plain row fields come only as ids, each given a priority from its position.
			for(int i = 0; i < viewDetails.getJSONObject("VIEWROWDETAILS").getJSONArray("FIELDIDS").length(); i++) {
				Row row = new Row("FwReportsViewsRows");
				row.set("VIEW_ID", viewRow.get("VIEW_ID"));
				row.set("FIELD_ID", viewDetails.getJSONObject("VIEWROWDETAILS").getJSONArray("FIELDIDS").getLong(i));
				row.set("PRIORITY", i + 1);
				dObj.addRow(row);
			}
		}

		if(viewDetails.has("VIEWROWDETAILS_CUSTOM")) {
			// Custom row fields also carry DEFAULT_SORT_BY; their priorities restart at 1,
			// independent of the block above.
			for(int i = 0; i < viewDetails.getJSONArray("VIEWROWDETAILS_CUSTOM").length(); i++) {
				JSONObject viewRowDetail = viewDetails.getJSONArray("VIEWROWDETAILS_CUSTOM").getJSONObject(i);
				Row row = new Row("FwReportsViewsRows");
				row.set("VIEW_ID", viewRow.get("VIEW_ID"));
				row.set("FIELD_ID", viewRowDetail.getLong("FIELD_ID"));
				row.set("DEFAULT_SORT_BY", viewRowDetail.get("DEFAULT_SORT_BY"));
				row.set("PRIORITY", i + 1);
				dObj.addRow(row);
			}
		}

		if(viewDetails.has("VIEWCOLUMNDETAILS")) {
			// Each column field gets priority i+1, and its values come from the entry at the same
			// index in VIEWCOLUMNFIELDIDSVALUE, so both arrays must line up.
			for(int i = 0; i < viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("FIELDIDS").length(); i++) {
				Row column = new Row("FwReportsViewsColumns");
				column.set("VIEW_ID", viewRow.get("VIEW_ID"));
				column.set("FIELD_ID", viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("FIELDIDS").getLong(i));
				column.set("PRIORITY", i + 1);
				dObj.addRow(column);

				for(int j = 0; j < viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("VIEWCOLUMNFIELDIDSVALUE").getJSONObject(i).getJSONArray("VALUES").length(); j++) {
					Row columnValue = new Row("FwReportsViewsColumnValues");
					columnValue.set("COLUMN_ID", column.get("COLUMN_ID"));
					// Each value row is linked through the COLUMN_ID held by the column row just
					// added.
					columnValue.set("COLUMN_VALUE_NAME", viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("VIEWCOLUMNFIELDIDSVALUE").getJSONObject(i).getJSONArray("VALUES").get(j));
					columnValue.set("PRIORITY", j + 1);
					dObj.addRow(columnValue);
				}
			}
		}
	}

	/**
	 * Applies the same title rules as getViewTabs to a single view and returns null when the id
	 * matches no row.
	 */
	public static String getViewName(Long viewId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_NAME"));
		query.addSelectColumn(Column.getColumn("FwReportsViews", "DISPLAY_NAME"));
		// Only the four columns needed for the title are fetched.
		query.addSelectColumn(Column.getColumn("FwReportsViews", "IS_PREDEFINED"));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		if (!dobj.isEmpty()) {
			 Row row = (Row) dobj.getFirstRow("FwReportsViews");
			 String displayName = (String) row.get("DISPLAY_NAME");
			 boolean isPredefined =  (boolean) row.get("IS_PREDEFINED");
			if (displayName == null) {
				displayName = (String) row.get("VIEW_NAME");
			}
			if (isPredefined) {
				// Predefined views store a resource key, translated here with the current user's
				// bundle.
				displayName = I18N.getInstance().getBundle(UserHandler.getUserId()).getString(displayName);
			}
			return displayName;
		}
		return null;
	}

	/**
	 * Obtain FwReportsViews DO for the Given reportId
	 * @throws DataAccessException
	 */
	public static DataObject getViewsDOFromReportId(Long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));	//No I18N
		// Loads only FwReportsViews rows of the report, with no child tables joined.
		ReportsUtil.selectReportsViewsColumns(query);
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL));  //No I18N
		DataObject doo = DBHandler.getPersistenceObject().get(query);
		return doo;
	}

	/**
	 * Obtain FwReportsViews DO for the Given viewId
	 * @throws DataAccessException
	 */
	public static DataObject getViewsDOFromViewId(Long viewId, SortColumn sort) throws DataAccessException {
		// Loads one view together with all its child tables in a single query.
		SelectQuery viewSQ = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		ReportsUtil.selectReportsViewsColumns(viewSQ);
		ReportsUtil.selectReportsViewsRowsColumns(viewSQ);
		ReportsUtil.selectReportsViewsColColumns(viewSQ);
		ReportsUtil.selectReportsViewsDataColumns(viewSQ);
		ReportsUtil.selectReportsViewsTypesColumns(viewSQ);
		ReportsUtil.selectReportsViewsColValuesColumns(viewSQ);

		// Left joins keep the view even when it has no rows, columns, column values or data.
		viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[] {"VIEW_ID"}, new String[] {"VIEW_ID"}, Join.LEFT_JOIN));   //No I18N
		viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[] {"VIEW_ID"}, new String[] {"VIEW_ID"}, Join.LEFT_JOIN));
		viewSQ.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));
		viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[] {"VIEW_ID"}, new String[] {"VIEW_ID"}, Join.LEFT_JOIN));
		// The inner join drops a view whose type row is missing, giving an empty result.
		viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsTypes", new String[] {"VIEW_TYPE_ID"}, new String[] {"VIEW_TYPE_ID"}, Join.INNER_JOIN));   //No I18N
		viewSQ.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, QueryConstants.EQUAL));  //No I18N
		// Sorting is optional; a null sort leaves the order to the database.
		if(sort != null) {
			viewSQ.addSortColumn(sort);
		}
		return DBHandler.getPersistenceObject().get(viewSQ);
	}
}
