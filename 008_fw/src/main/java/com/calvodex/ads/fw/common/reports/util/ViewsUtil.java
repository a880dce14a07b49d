package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookups and row maintenance for report view tabs and their view types.
 */
public class ViewsUtil {

    /**
     * Checks whether a view tab is a predefined one or not.
     * @param viewTabId view tab id of the view tab to check
     * @return true/false indicating if the view tab is predefined
     * @throws DataAccessException thrown to caller
     */
    public static boolean isPredefined(long viewTabId) throws DataAccessException {
        // The IS_PREDEFINED value is unboxed, so a null column value in an existing row throws.
        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL);
        DataObject dObj = DBHandler.getPersistenceObject().get("FwReportsViews", crit);
        return !dObj.isEmpty() && (boolean) dObj.getFirstValue("FwReportsViews", "IS_PREDEFINED");
    }

    /**
     * check if a view tab with specific name exist
     * @param reportId report id of the report to which the view tab belongs to
     * @param viewTabName name of the view tab to be check
     * @return true/false indicating if the view tab exist
     */
    public static boolean isViewTabExist(long reportId, String viewTabName) {

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));

        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), viewTabName, QueryConstants.EQUAL));
        query.setCriteria(crit);

        // Counts rows by exact report id and view name, so a name check that ignores case is not
        // done here.
        return DBUtilHandler.getTotalCount(query) > 0;
    }

    /**
     * Gets the enabled view tabs of a Report
     * @param reportId ID of the report for which the view tabs need to be fetched
     * @param viewTabId ids of the views to be fetched; all views when none given
     * @return list of view tabs
     * @throws Exception thrown to caller
     */
    public static JSONArray getViewTabs(long reportId, Long... viewTabId) throws Exception {

        JSONArray viewsList = new JSONArray();
        // The bundle follows the current user's locale, so predefined titles are localized per
        // user.
        ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));

        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));

        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, QueryConstants.EQUAL));
        // An empty varargs array must skip this criterion, otherwise an empty IN list would be
        // built.
        if(viewTabId.length > 0){
            crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.IN));
        }
        query.setCriteria(crit);

        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        Iterator<?> it = dobj.getRows("FwReportsViews");
        while (it.hasNext()) {
            Row row = (Row) it.next();

            boolean isPredefined = (boolean) row.get("IS_PREDEFINED");

            // DISPLAY_NAME overrides VIEW_NAME; for predefined tabs the chosen text is a bundle
            // key, not display text.
            String title = (String) row.get("DISPLAY_NAME");

            if(title == null) {
                title = (String) row.get("VIEW_NAME");
            }

            if(isPredefined) {
                title = instance.getString(title);
            }

            JSONObject viewDetails = new JSONObject();
            viewDetails.put("ID", row.get("VIEW_ID"));
            viewDetails.put("NAME", row.get("VIEW_NAME"));
            viewDetails.put("TITLE", title);
            viewDetails.put("IS_PREDEFINED", isPredefined);
            viewDetails.put("LIMIT", row.get("LIMIT"));
            viewDetails.put("SHOW_PERCENTAGE", row.get("SHOW_PERCENTAGE"));
            viewsList.put(viewDetails);
        }

        return viewsList;
    }

    /**
     * Gets details about the view type of a view tab
     * @param viewTabId id of the view tab to be fetched
     * @param columnName view type column to read; the whole view type row when null
     * @return the view type {@link Row} or the value of the given column
     * @throws DataAccessException thrown to caller
     */
    public static Object getViewTypeDetails(long viewTabId, String columnName) throws DataAccessException {

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
        query.addJoin(new Join("FwReportsViews","FwReportsViewsTypes",new String[]{"VIEW_TYPE_ID"},new String[]{"VIEW_TYPE_ID"}, Join.INNER_JOIN));

        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // With a null column the whole view type row is returned; callers must cast according to
        // what they asked for.
        return columnName == null ? doo.getFirstRow("FwReportsViewsTypes") : doo.getFirstValue("FwReportsViewsTypes", columnName);
    }

    /**
     * gets view type id by the view type
     * @param viewType type of the view
     * @return id of the view type, or -1 if not found
     * @throws DataAccessException thrown to caller
     */
    public static long getViewTypeId(String viewType) throws DataAccessException {
        DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, QueryConstants.EQUAL));
        // The -1 sentinel marks a missing view type, so callers must check for it before using the
        // id.
        return dobj.isEmpty() ? -1 : (long) dobj.getFirstValue("FwReportsViewsTypes", "VIEW_TYPE_ID");
    }

    public static String getViewTypeHandler(String viewType) throws DataAccessException {
        DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, QueryConstants.EQUAL));
        // Returns null when the view type is unknown, which DataFetchUtil then passes on as a
        // class name.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("FwReportsViewsTypes", "HANDLER_CLASS");
    }

    /**************************************************
     ****************** VIEWS ROWS METHODS ******************
     **************************************************/

    /**
     * Add a row for the view
     * @param dObj {@link DataObject}
     * @param viewTabId id of the view tab
     * @param rowField {@link JSONObject}
     * @throws JSONException thrown to caller
     * @throws DataAccessException thrown to caller
     */
    public static void addViewsRow(DataObject dObj, Object viewTabId, JSONObject rowField) throws JSONException, DataAccessException {
        addViewsRows(dObj, viewTabId, new JSONArray().put(rowField));
    }

    /**
     * Add multiple rows for the view
     * @param dObj {@link DataObject}
     * @param viewTabId id of the view tab
     * @param rowFields {@link JSONArray}
     * @throws JSONException thrown to caller
     * @throws DataAccessException thrown to caller
     */
    public static void addViewsRows(DataObject dObj, Object viewTabId, JSONArray rowFields) throws JSONException, DataAccessException {
        // Priority comes from array order, starting at 1, so the first field gets priority 1. Each
        // element needs an "id" key or getJSONObject/get throws.
        for(int i = 0; i < rowFields.length(); i++) {
            Row viewsRowRow = new Row("FwReportsViewsRows");
            viewsRowRow.set("VIEW_ID", viewTabId);
            viewsRowRow.set("FIELD_ID", rowFields.getJSONObject(i).get("id"));
            viewsRowRow.set("PRIORITY", (i+1));
            dObj.addRow(viewsRowRow);
        }
    }

    /**
     * Update a row for the view with new row field
     * @param dObj {@link DataObject}
     * @param viewTabId id of the view tab
     * @param rowField {@link JSONObject}
     * @throws DataAccessException thrown to caller
     * @throws JSONException thrown to caller
     */
    public static void updateViewsRow(DataObject dObj, Object viewTabId, JSONObject rowField) throws DataAccessException, JSONException {
        updateViewsRows(dObj, viewTabId, new JSONArray().put(rowField));
    }

    /**
     * Update multiple rows for the view with new row fields
     * @param dObj {@link DataObject}
     * @param viewTabId id of the view tab
     * @param rowFields {@link JSONArray}
     * @throws DataAccessException thrown to caller
     * @throws JSONException thrown to caller
     */
    public static void updateViewsRows(DataObject dObj, Object viewTabId, JSONArray rowFields) throws DataAccessException, JSONException {
        // The delete runs before the add so the tab ends up holding exactly the new list. The
        // changes are staged in dObj and only take effect when the caller persists it.
        deleteViewsRows(dObj, viewTabId);
        addViewsRows(dObj, viewTabId, rowFields);
    }

    /**
     * Delete all the rows of a view tab
     * @param dObj {@link DataObject}
     * @param viewTabId id of the view tab
     * @throws DataAccessException thrown to caller
     */
    public static void deleteViewsRows(DataObject dObj, Object viewTabId) throws DataAccessException {
        dObj.deleteRows("FwReportsViewsRows", new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
    }

    /**************************************************
     ****************** VIEWS COLUMNS METHODS ******************
     **************************************************/

    /**
     * Add columns of a view tab
     * @param dObj {@link DataObject} where the columns need to be added
     * @param viewTabId id of the view tab to which the columns need to be added
     * @param columnField {@link JSONObject} to be added as columns.
     * @throws JSONException thrown to caller
     * @throws DataAccessException thrown to caller
     */
    public static void addViewsColumn(DataObject dObj, Object viewTabId, JSONObject columnField) throws JSONException, DataAccessException {

        Row columnRow = new Row("FwReportsViewsColumns");
        columnRow.set("VIEW_ID", viewTabId);
        columnRow.set("FIELD_ID", columnField.get("id"));
        // A view tab holds a single column field, so its priority is always 1.
        columnRow.set("PRIORITY", 1);
        dObj.addRow(columnRow);

        // A missing COLUMN_VALUES key throws; an empty array adds the column with no values.
        JSONArray columnValues = columnField.getJSONArray("COLUMN_VALUES");
        for(int i = 0; i < columnValues.length(); i++) {
            Row columnValuesRow = new Row("FwReportsViewsColumnValues");
            // Links each value to the generated COLUMN_ID of the row just added, so the column row
            // must be added before its values.
            columnValuesRow.set("COLUMN_ID", columnRow.get("COLUMN_ID"));
            columnValuesRow.set("COLUMN_VALUE_NAME", columnValues.get(i));
            columnValuesRow.set("PRIORITY", (i+1));
            dObj.addRow(columnValuesRow);
        }
    }

    /**
     * update columns of a view tab
     * @param dObj {@link DataObject} in which the columns need to be updated
     * @param viewTabId id of the view tab to which the columns need to be updated
     * @param field {@link JSONObject} to be updated as columns.
     * @throws JSONException thrown to caller
     * @throws DataAccessException thrown to caller
     */
    public static void updateViewsColumn(DataObject dObj, Object viewTabId, JSONObject field) throws JSONException, DataAccessException {
        // Replaces the existing column rows. The value rows under them are not deleted here.
        deleteViewsColumns(dObj, viewTabId);
        addViewsColumn(dObj, viewTabId, field);
    }

    /**
     * Delete all the columns of a view tab
     * @param dObj {@link DataObject} where the columns need to be deleted
     * @param viewTabId id of the view tab to which the columns belong to
     * @throws DataAccessException thrown to caller
     */
    public static void deleteViewsColumns(DataObject dObj, Object viewTabId) throws DataAccessException {
        dObj.deleteRows("FwReportsViewsColumns", new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
    }

}
