/*
 * Reads and edits report view tabs stored in FwReportsViews and its child tables
 * (FwReportsViewsRows, FwReportsViewsColumns, FwReportsViewsColumnValues, FwReportsViewsData),
 * which are linked to a view by VIEW_ID, plus the FwReportsViewsTypes lookup reached through
 * VIEW_TYPE_ID. The read methods query the database directly. The build methods only add or delete
 * rows in a DataObject the caller passes in, so saving those changes is left to the caller.
 * setCustomView adds the parent view row first and then its children, which copy the parent's
 * VIEW_ID. Column-value rows copy COLUMN_ID from their column row in the same way. Every update*
 * method deletes a view's existing child rows of one kind and then adds the new ones.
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

public class ViewsUtil {

    public static boolean isPredefined(long viewTabId) throws DataAccessException {
        // Returns false when no view has this id, so the Boolean cast only runs once a row is
        // known to exist.
        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL);
        DataObject dObj = DBHandler.getPersistenceObject().get("FwReportsViews", crit);
        return !dObj.isEmpty() && (Boolean) dObj.getFirstValue("FwReportsViews", "IS_PREDEFINED");
    }

    public static boolean isViewTabExist(long reportId, String viewTabName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));

        // A name only counts as taken within the same report, because both REPORT_ID and VIEW_NAME
        // must match; the same name under another report gives false.
        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), (Object) viewTabName, QueryConstants.EQUAL));
        query.setCriteria(crit);
        return DBUtilHandler.getTotalCount(query) > 0;
    }

    /**
     * Returns the enabled views of a report, optionally limited to the given view ids, ordered by
     * PRIORITY and then VIEW_ID. Rows still missing PRIORITY or IS_ENABLED get their defaults
     * filled in and saved before the list is built. Each entry's TITLE is DISPLAY_NAME, or
     * VIEW_NAME when that is null, and is passed through the current user's resource bundle for
     * predefined views.
     */
    public static JSONArray getViewTabs(long reportId, Long... viewTabId) throws Exception {
        JSONArray viewsList = new JSONArray();
        // The bundle is looked up once per call and reused for every predefined title in the loop
        // below.
        ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "VIEW_ID"), true));
        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        // With no ids passed, every view of the report is read; the IN filter is added only when
        // at least one id is given.
        if (viewTabId.length > 0) {
            crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.IN));
        }
        query.setCriteria(crit);

        DataObject dobj = DBHandler.getPersistenceObject().get(query);

        // Selects, from the rows already fetched, those whose PRIORITY or IS_ENABLED is still
        // null, so the defaults can be filled in before filtering by IS_ENABLED below.
        Iterator<?> it = dobj.getRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "PRIORITY"), null, QueryConstants.EQUAL).or((new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), null, QueryConstants.EQUAL))));
        if (it.hasNext()) {
            // Runs before the IS_ENABLED filter below, so a row with a null IS_ENABLED and
            // DEFAULT_IS_ENABLED true is filled in first and then listed.
            updateViewColumns(dobj, it);
        }

        // Only rows whose IS_ENABLED is true are output; disabled views stay in the database but
        // are left out of the JSON.
        it = dobj.getRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        while (it.hasNext()) {
            Row row = (Row) it.next();
            boolean isPredefined = (Boolean) row.get("IS_PREDEFINED");
            String title = (String) row.get("DISPLAY_NAME");
            if (title == null) {
                title = (String) row.get("VIEW_NAME");
            }
            if (isPredefined) {
                // For predefined views the stored name is used as a resource key. For example,
                // VIEW_NAME "top.users" with no DISPLAY_NAME becomes the bundle's text for
                // "top.users".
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
     * Copies DEFAULT_PRIORITY and DEFAULT_IS_ENABLED into whichever of PRIORITY and IS_ENABLED is
     * null for each row from the iterator, then saves the whole DataObject in one update.
     */
    private static void updateViewColumns(DataObject dobj, Iterator<?> iterator) throws Exception {
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.get("PRIORITY") == null) {
                row.set("PRIORITY", row.get("DEFAULT_PRIORITY"));
            }
            if (row.get("IS_ENABLED") == null) {
                row.set("IS_ENABLED", row.get("DEFAULT_IS_ENABLED"));
            }
            dobj.updateRow(row);
        }
        DBHandler.getPersistence().update(dobj);
        // Re-sorts by the newly filled PRIORITY so that later reads from dobj see rows in priority
        // order. This pass sorts by PRIORITY only, without the VIEW_ID tie-break used in the
        // query.
        dobj.sortRows("FwReportsViews", new SortColumn[]{new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true)});
    }

    /**
     * Resets IS_ENABLED and PRIORITY to their DEFAULT_* columns. Only the FwReportsViews row
     * whose VIEW_ID is viewId is reset.
     */
    public static void updateViewColumns(long viewId) throws DataAccessException {
        // Runs as one update statement that sets each column from the row's own DEFAULT_* column,
        // so the current values are never loaded into memory.
        UpdateQuery query = new UpdateQueryImpl("FwReportsViews");
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, QueryConstants.EQUAL));
        query.setUpdateColumn("IS_ENABLED", Column.getColumn("FwReportsViews", "DEFAULT_IS_ENABLED"));
        query.setUpdateColumn("PRIORITY", Column.getColumn("FwReportsViews", "DEFAULT_PRIORITY"));
        DBHandler.getPersistence().update(query);
    }

    /**
     * Joins the view to its type row through VIEW_TYPE_ID. A null columnName returns the whole
     * FwReportsViewsTypes Row; otherwise it returns just that column's value from the first type
     * row.
     */
    public static Object getViewTypeDetails(long viewTabId, String columnName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsTypes", new String[]{"VIEW_TYPE_ID"}, new String[]{"VIEW_TYPE_ID"}, 2));
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        return columnName == null ? doo.getFirstRow("FwReportsViewsTypes") : doo.getFirstValue("FwReportsViewsTypes", columnName);
    }

    /**
     * Same return rule as the id-based overload, but looks the type up by its VIEW_TYPE name,
     * without going through a view.
     */
    public static Object getViewTypeDetails(String viewType, String columnName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViewsTypes"));
        ReportsUtil.selectReportsViewsTypesColumns(query);
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, QueryConstants.EQUAL, false));
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        return columnName == null ? doo.getFirstRow("FwReportsViewsTypes") : doo.getFirstValue("FwReportsViewsTypes", columnName);
    }

    /**
     * Maps each type name found to its VIEW_TYPE_ID. Names with no matching type are left out of
     * the map, so callers should check for a missing key. If two rows share a name, the one read
     * last wins.
     */
    public static Map<String, Long> getViewTypeIds(List<String> viewTypes) throws DataAccessException {
        Map<String, Long> viewTypeIdMap = new HashMap<>();
        DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewTypes.toArray(), QueryConstants.IN));
        Iterator<?> iterator = dobj.getRows("FwReportsViewsTypes");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String viewType = (String) row.get("VIEW_TYPE");
            Long viewTypeId = (Long) row.get("VIEW_TYPE_ID");
            viewTypeIdMap.put(viewType, viewTypeId);
        }
        return viewTypeIdMap;
    }

    public static long getViewTypeId(String viewType) throws DataAccessException {
        DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), (Object) viewType, QueryConstants.EQUAL));
        // Gives -1 when no type has this name. For example, getViewTypeId("PIE") returns -1 if no
        // row has VIEW_TYPE "PIE".
        return dobj.isEmpty() ? -1 : (Long) dobj.getFirstValue("FwReportsViewsTypes", "VIEW_TYPE_ID");
    }

    public static String getViewTypeHandler(String viewType) throws DataAccessException {
        DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), (Object) viewType, QueryConstants.EQUAL));
        // Gives null when the type name is unknown, and also when the matching row's HANDLER_CLASS
        // is null.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("FwReportsViewsTypes", "HANDLER_CLASS");
    }

    public static void addViewsRow(DataObject dObj, Object viewTabId, JSONObject rowField) throws JSONException, DataAccessException {
        // Wraps the single field in a one-element array so it gets the same handling as
        // addViewsRows, with PRIORITY 1.
        addViewsRows(dObj, viewTabId, new JSONArray().put(rowField));
    }

    /**
     * Adds one FwReportsViewsRows row per array element, with PRIORITY set to its 1-based
     * position. For example, [{"id":7},{"id":9,"unit":"d"}] gives field 7 at priority 1 with a
     * null unit, and field 9 at priority 2 with unit "d". An element without "id" makes getLong
     * throw, and rows added before it stay in dObj.
     */
    public static void addViewsRows(DataObject dObj, Object viewTabId, JSONArray rowFields) throws JSONException, DataAccessException {
        for (int i = 0; i < rowFields.length(); i++) {
            Row viewsRowRow = new Row("FwReportsViewsRows");

            viewsRowRow.set("VIEW_ID", viewTabId);
            viewsRowRow.set("FIELD_ID", rowFields.getJSONObject(i).getLong("id"));
            viewsRowRow.set("FIELD_UNIT", rowFields.getJSONObject(i).opt("unit"));
            viewsRowRow.set("PRIORITY", i + 1);

            dObj.addRow(viewsRowRow);
        }
    }

    public static void modifyReportsViewsDOBasedOnViewType(String viewType, DataObject dObj, Row viewRow, JSONObject viewDetails) throws Exception {
        // The view type is upper-cased, so "summary" and "Summary" take the same branch. Types
        // other than SUMMARY and MATRIX add no row or column entries here.
        switch (viewType.toUpperCase()) {
            case "SUMMARY":
                addViewsRows(dObj, viewRow.get("VIEW_ID"), viewDetails.getJSONArray("SUMMARY_FIELDS"));
                break;
            case "MATRIX":
                JSONObject matrixFields = viewDetails.getJSONObject("PIVOT_FIELDS");
                addViewsRow(dObj, viewRow.get("VIEW_ID"), matrixFields.getJSONObject("ROW_FIELD"));
                // The pivot's TYPE becomes the column's SORT_BY, and SIZE is 5 whenever TYPE is
                // present, else -1. For example, {"TYPE":"DESC"} gives SORT_BY "DESC" and SIZE 5,
                // while no TYPE key gives null and -1.
                addViewsColumn(dObj, viewRow.get("VIEW_ID"), matrixFields.getJSONObject("COLUMN_FIELD"), matrixFields.optString("TYPE", null), matrixFields.has("TYPE") ? 5 : -1);
                break;
        }
        // A VIEW_TYPE_ID already set on the row is kept. Otherwise it is looked up by the
        // upper-cased name, and an unknown name stores -1.
        if (viewRow.get("VIEW_TYPE_ID") == null) {
            viewRow.set("VIEW_TYPE_ID", getViewTypeId(viewType.toUpperCase()));
        }
        JSONObject aggFieldObj = viewDetails.optJSONObject("AGGREGATION_FIELDS");
        if (aggFieldObj != null) {
            addViewsData(dObj, viewRow.get("VIEW_ID"), aggFieldObj);
            // Whenever an aggregation field is added, SHOW_PERCENTAGE is forced to false,
            // overriding anything set on the row before.
            viewRow.set("SHOW_PERCENTAGE", Boolean.FALSE);
        }
        // The adapter runs last, after the shared rows are added, and is skipped when the factory
        // gives none.
        ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
        if (reportsViewsAdapter != null) {
            reportsViewsAdapter.modifyReportsViewsDOBasedOnViewType(viewType, dObj, viewDetails);
        }

    }

    /**
     * Adds exactly one FwReportsViewsData row with PRIORITY 1. "fieldId" may be missing and is
     * then stored as null, but "aggId" is required and get throws a JSONException without it.
     */
    public static void addViewsData(DataObject dObj, Object viewTabId, JSONObject dataFields) throws JSONException, DataAccessException {
        Row viewsDataRow = new Row("FwReportsViewsData");
        viewsDataRow.set("VIEW_ID", viewTabId);
        viewsDataRow.set("FIELD_ID", dataFields.opt("fieldId"));
        viewsDataRow.set("PRIORITY", 1);
        viewsDataRow.set("TYPE", dataFields.get("aggId"));

        dObj.addRow(viewsDataRow);
    }

    public static void deleteViewsData(DataObject dObj, Object viewTabId) throws DataAccessException {
        // Deletes from dObj only the FwReportsViewsData rows already loaded into it for this view;
        // nothing is written to the database here.
        dObj.deleteRows("FwReportsViewsData", new Criteria(Column.getColumn("FwReportsViewsData", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
    }

    public static void updateViewsRow(DataObject dObj, Object viewTabId, JSONObject rowField) throws DataAccessException, JSONException {
        updateViewsRows(dObj, viewTabId, new JSONArray().put(rowField));
    }

    public static void updateViewsRows(DataObject dObj, Object viewTabId, JSONArray rowFields) throws DataAccessException, JSONException {
        // Deletion runs before insertion so that the new rows replace every existing row entry of
        // the view, instead of mixing with them, and their priorities start again at 1.
        deleteViewsRows(dObj, viewTabId);
        addViewsRows(dObj, viewTabId, rowFields);

    }

    public static void deleteViewsRows(DataObject dObj, Object viewTabId) throws DataAccessException {
        dObj.deleteRows("FwReportsViewsRows", new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
    }

    /**
     * Adds one column row with PRIORITY 1, then one FwReportsViewsColumnValues row for each entry
     * of COLUMN_VALUES, numbered 1, 2, 3 in array order. A field without COLUMN_VALUES gets only
     * the column row.
     */
    public static void addViewsColumn(DataObject dObj, Object viewTabId, JSONObject columnField, String sortBy, Integer size) throws JSONException, DataAccessException {
        Row columnRow = new Row("FwReportsViewsColumns");
        columnRow.set("VIEW_ID", viewTabId);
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
                // COLUMN_ID is read from columnRow after it has been added to dObj, so each value
                // row takes the column row's COLUMN_ID as it stands at that point.
                columnValuesRow.set("COLUMN_ID", columnRow.get("COLUMN_ID"));
                columnValuesRow.set("COLUMN_VALUE_NAME", columnValues.get(i));
                columnValuesRow.set("PRIORITY", i + 1);
                dObj.addRow(columnValuesRow);
            }
        }
    }

    public static void updateViewsColumn(DataObject dObj, Object viewTabId, JSONObject field, String sortBy, Integer size) throws JSONException, DataAccessException {
        // Every existing column of the view is removed first, so the view ends with exactly the
        // one new column. Its value rows are added by addViewsColumn.
        deleteViewsColumns(dObj, viewTabId);
        addViewsColumn(dObj, viewTabId, field, sortBy, size);
    }

    public static void deleteViewsColumns(DataObject dObj, Object viewTabId) throws DataAccessException {
        dObj.deleteRows("FwReportsViewsColumns", new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
    }

    /**
     * Builds a new view row from the parallel arrays COLUMNNAME and COLUMNVALUE, where the i-th
     * name is set to the i-th value, and adds it to dObj before its children. It then adds
     * optional row, custom row and column entries. Each of these blocks numbers its own PRIORITY
     * from 1.
     */
    public static void setCustomView(DataObject dObj, Object reportId, JSONObject viewDetails) throws Exception {
        Row viewRow = new Row("FwReportsViews");
        viewRow.set("REPORT_ID", reportId);

        // COLUMNVALUE needs at least as many entries as COLUMNNAME; a shorter array makes get(i)
        // throw partway through, and the view row is then never added to dObj.
        for (int i = 0; i < viewDetails.getJSONArray("COLUMNNAME").length(); i++) {
            viewRow.set(viewDetails.getJSONArray("COLUMNNAME").getString(i), viewDetails.getJSONArray("COLUMNVALUE").get(i));
        }

        dObj.addRow(viewRow);
        if (viewDetails.has("VIEWROWDETAILS")) {
            //VIEW_ID, FIELD_ID, PRIORITY
            for (int i = 0; i < viewDetails.getJSONObject("VIEWROWDETAILS").getJSONArray("FIELDIDS").length(); i++) {
                Row row = new Row("FwReportsViewsRows");
                // VIEW_ID is copied from viewRow after it has been added to dObj. This only links
                // the child to its parent when viewRow already holds the id at that point.
                row.set("VIEW_ID", viewRow.get("VIEW_ID"));
                row.set("FIELD_ID", viewDetails.getJSONObject("VIEWROWDETAILS").getJSONArray("FIELDIDS").getLong(i));
                row.set("PRIORITY", i + 1);
                dObj.addRow(row);

            }
        }
        if (viewDetails.has("VIEWROWDETAILS_CUSTOM")) {
            // Each custom entry needs FIELD_ID and DEFAULT_SORT_BY, since getLong and get throw
            // JSONException when either key is missing.
            for (int i = 0; i < viewDetails.getJSONArray("VIEWROWDETAILS_CUSTOM").length(); i++) {
                JSONObject viewRowDetail = viewDetails.getJSONArray("VIEWROWDETAILS_CUSTOM").getJSONObject(i);
                Row row = new Row("FwReportsViewsRows");
                row.set("VIEW_ID", viewRow.get("VIEW_ID"));
                row.set("FIELD_ID", viewRowDetail.getLong("FIELD_ID"));
                row.set("DEFAULT_SORT_BY", viewRowDetail.get("DEFAULT_SORT_BY"));
                row.set("PRIORITY", i + 1);
                dObj.addRow(row);
            }
        }
        if (viewDetails.has("VIEWCOLUMNDETAILS")) {
//            VIEW_ID, COLUMN_ID, FIELD_ID, PRIORITY
//            COLUMN_ID, COLUMN_VALUE_NAME, PRIORITY
            for (int i = 0; i < viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("FIELDIDS").length(); i++) {
                Row column = new Row("FwReportsViewsColumns");
                column.set("VIEW_ID", viewRow.get("VIEW_ID"));
                column.set("FIELD_ID", viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("FIELDIDS").getLong(i));
                column.set("PRIORITY", i + 1);
                dObj.addRow(column);

                // Value priorities restart at 1 for each column, because they count positions
                // within that column's VALUES.
                for (int j = 0; j < viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("VIEWCOLUMNFIELDIDSVALUE").getJSONObject(i).getJSONArray("VALUES").length(); j++) {
                    Row columnValue = new Row("FwReportsViewsColumnValues");
                    columnValue.set("COLUMN_ID", column.get("COLUMN_ID"));
                    columnValue.set("COLUMN_VALUE_NAME", viewDetails.getJSONObject("VIEWCOLUMNDETAILS").getJSONArray("VIEWCOLUMNFIELDIDSVALUE").getJSONObject(i).getJSONArray("VALUES").get(j));
                    columnValue.set("PRIORITY", j + 1);
                    dObj.addRow(columnValue);
                }
            }

        }
    }

    /**
     * Resolves a view's title by the same rule getViewTabs uses: DISPLAY_NAME, or else VIEW_NAME,
     * translated for predefined views. Returns null when no view has this id.
     */
    public static String getViewName(Long viewId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "IS_PREDEFINED"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, QueryConstants.EQUAL));

        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("FwReportsViews");
            String displayName = (String) row.get("DISPLAY_NAME");
            boolean isPredefined = (Boolean) row.get("IS_PREDEFINED");
            if (displayName == null) {
                displayName = (String) row.get("VIEW_NAME");
            }
            if (isPredefined) {
                displayName = I18N.getInstance().getBundle(UserHandler.getUserId()).getString(displayName);
            }
            return displayName;
        }
        return null;
    }

    /**
     * Loads every view of the report, but no child tables, using the column set that ReportsUtil
     * adds to the query.
     */
    public static DataObject getViewsDOFromReportId(Long reportId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        ReportsUtil.selectReportsViewsColumns(query);
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        return doo;
    }

    /**
     * Loads one view together with its rows, columns, column values, data rows and type. The left
     * joins keep a view that has no rows, columns or data. The inner join on FwReportsViewsTypes
     * means a view with no matching VIEW_TYPE_ID comes back empty. sort is optional and may be
     * null.
     */
    public static DataObject getViewsDOFromViewId(Long viewId, SortColumn sort) throws DataAccessException {
        SelectQuery viewSQ = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        ReportsUtil.selectReportsViewsColumns(viewSQ);
        ReportsUtil.selectReportsViewsRowsColumns(viewSQ);
        ReportsUtil.selectReportsViewsColColumns(viewSQ);
        ReportsUtil.selectReportsViewsDataColumns(viewSQ);
        ReportsUtil.selectReportsViewsTypesColumns(viewSQ);
        ReportsUtil.selectReportsViewsColValuesColumns(viewSQ);
        viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        viewSQ.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
        viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        viewSQ.addJoin(new Join("FwReportsViews", "FwReportsViewsTypes", new String[]{"VIEW_TYPE_ID"}, new String[]{"VIEW_TYPE_ID"}, Join.INNER_JOIN));
        viewSQ.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, QueryConstants.EQUAL));
        if (sort != null) {
            viewSQ.addSortColumn(sort);
        }
        return DBHandler.getPersistenceObject().get(viewSQ);
    }

}
