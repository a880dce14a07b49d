/*
 * Base for report query builders that turns a JSON request into column selections, sort orders,
 * filter criteria and result metadata. The constructor reads the sort flags, resource bundle and
 * user from the request. allColumns and columnIdMap must be filled before processColumns runs.
 * processColumns then builds selectedColumns, sortColumns and groupSortColumns. getCriteria
 * combines filter and search conditions through columnIdMap, while getNavigationDetails and
 * updateResultColumns shape the paging and column data for the response. The DBColumn objects are
 * shared and changed in place, so flags set in one step are seen by later ones.
 */
package com.calvodex.o365.server.db.reportQuery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.ReportQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportQueryBuildImpl implements ReportQueryBuilder {

    private static Logger logger = Logger.getLogger("O365Logger");
    protected boolean isExport = false;
    protected boolean isGraph = false;
    /**
     * When true, processColumns keeps columns regardless of their selected and hidden flags in the
     * path without REQUIRED_COLUMNS, though the validity check when ES is disabled still applies.
     */
    protected boolean includeHiddenColumns = false;
    /**
     * Set when the request carries a non-empty SORT_COLUMNS array; processColumns then takes the
     * sort order from the request instead of each column's default-sort flag.
     */
    protected boolean isCustomSort = false;
    protected ArrayList<DBColumn> allColumns = null;
    protected ArrayList<DBColumn> sortColumns = null;
    protected ArrayList<DBColumn> groupSortColumns = null;
    protected ArrayList<DBColumn> groupByColumns = null;
    protected ArrayList<DBColumn> selectedColumns = null;
    /**
     * Maps column IDs from the request's sort, group-sort, filter and search entries to DBColumn
     * objects; it is null here and must be populated before processColumns or getCriteria use it.
     */
    protected HashMap<Long, DBColumn> columnIdMap = null;
    protected DBColumn pkColumn = null;
    protected DBColumn eventDateColumn = null;
    protected ADSResourceBundle rb = null;
    protected ReportQuery reportQuery;
    protected Long userId = null;
    /**
     * Counterpart of isCustomSort for GROUP_SORT_COLUMNS; it is private, so subclasses see its
     * effect only through groupSortColumns.
     */
    private boolean isCustomGroupSort = false;

    /**
     * Any failure while reading the request, such as a SORT_COLUMNS value that is not an array, is
     * logged rather than thrown and leaves the remaining fields at their defaults.
     */
    protected ReportQueryBuildImpl(JSONObject details) {
        try {
            if (details.has("SORT_COLUMNS") && details.getJSONArray("SORT_COLUMNS").length() > 0) {
                isCustomSort = true;
            }
            else {
                isCustomSort = false;
            }

            if (details.has("GROUP_SORT_COLUMNS") && details.getJSONArray("GROUP_SORT_COLUMNS").length() > 0) {
                isCustomGroupSort = true;
            }
            else {
                isCustomGroupSort = false;
            }

            // Bundle choice: an explicit RBUNDLE object wins, otherwise the user's default bundle
            // when USER_ID is present, otherwise the global default.
            rb = details.has("RBUNDLE") ? (ADSResourceBundle) details.get("RBUNDLE") : details.has("USER_ID") ? HDTAuthHandler.getDefaultADSResourceBundle(details.getLong("USER_ID")) : HDTAuthHandler.getDefaultADSResourceBundle();
            userId = details.has("USER_ID") ? details.getLong("USER_ID") : null;
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public void setExport(boolean value) {
        this.isExport = value;
    }

    public void setGraph(boolean value) {
        this.isGraph = value;
    }

    public void setIncludeHiddenColumns(boolean value) {
        this.includeHiddenColumns = value;
    }

    /**
     * Returns a shallow copy, so callers can reorder or extend the list without touching the
     * builder's own list; the DBColumn elements are still shared.
     */
    public ArrayList<DBColumn> getSelectedColumns() {
        return new ArrayList(selectedColumns);
    }

    public HashMap<Long, DBColumn> getColumnIdMap() {
        return new HashMap(columnIdMap);
    }

    public DBColumn getEventDateColumn() {
        return eventDateColumn;
    }

    public DBColumn getPkColumn() {
        return pkColumn;
    }

    /**
     * Unlike the other list getters, this hands out the live list, so changes made by the caller
     * affect later processColumns and updateResultColumns calls.
     */
    public ArrayList<DBColumn> getAllColumns() {
        return allColumns;
    }

    @Override
    public void processColumns(JSONObject details) throws JSONException {
        groupSortColumns = new ArrayList();
        sortColumns = new ArrayList();
        selectedColumns = new ArrayList();
        // With REQUIRED_COLUMNS every column is kept in selectedColumns. Columns not named get
        // index -1 and are marked unselected and hidden. Named ones get their position in the list
        // as index, e.g. ["A","B"] gives B index 1.
        if (details.has("REQUIRED_COLUMNS")) {
            List<String> requiredColumns = (List<String>) details.get("REQUIRED_COLUMNS");
            for (DBColumn column : allColumns) {
                if (!isCustomGroupSort && column.isGroupSortBy()) {
                    groupSortColumns.add(column);
                }
                if (!isCustomSort && column.isDefaultSort()) {
                    column.setSortBy(true);
                    sortColumns.add(column);
                }
                boolean isIncluded = requiredColumns.contains(column.getColumnName());
                column.setSelected(isIncluded);
                column.setIndex((long) requiredColumns.indexOf(column.getColumnName()));
                column.setHidden(!isIncluded);
                selectedColumns.add(column);
            }
        }
        else {
            for (DBColumn column : allColumns) {
                if (!isCustomGroupSort && column.isGroupSortBy()) {
                    groupSortColumns.add(column);
                }

                if (!isCustomSort && column.isDefaultSort()) {
                    column.setSortBy(true);
                    sortColumns.add(column);
                }

                // Skips a column unless it is visibly selected, hidden columns are requested, or
                // it is mandatory; when ES is disabled an invalid column is skipped even if
                // mandatory.
                if (!((column.isSelected() && !column.isHidden()) || includeHiddenColumns || column.isMandatory())
                        || (!ProductHandler.isESEnabled && !DBUtil.isValidDBColumn(column))) {
                    continue;
                }

                // Columns of this data type range are wrapped in MAX_NVARCHAR
                if (column.getColumnDataType() != null && column.getColumnDataType().getColumnDataType() >= 2300 && column.getColumnDataType().getColumnDataType() < 2400) {
                    Function columnFun = Column.createFunction("MAX_NVARCHAR", new Object[]{Column.getColumn(column.getTableAlias(), column.getColumnName())});
                    columnFun.setType(12);
                    columnFun.setColumnAlias(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
                    // The wrapping function replaces the raw column in the selection but copies
                    // the original's settings, and keeps its alias or column name so result rows
                    // are keyed the same way.
                    DBColumn newColumn = new DBColumn(columnFun);
                    newColumn.copyFrom(column);
                    selectedColumns.add(newColumn);
                }
                else {
                    selectedColumns.add(column);
                }
            }
        }

        // Ensures the primary key column is part of the selection even when it was not chosen or
        // was filtered out above.
        if (pkColumn != null && !selectedColumns.contains(pkColumn)) {
            selectedColumns.add(pkColumn);
        }

        if (isCustomGroupSort) {
            // This local array shadows the field, hence this.groupSortColumns below; optBoolean
            // makes a missing GROUP_SORT_ASC false.
            JSONArray groupSortColumns = details.getJSONArray("GROUP_SORT_COLUMNS");
            for (int i = 0; i < groupSortColumns.length(); i++) {
                JSONObject obj = groupSortColumns.getJSONObject(i);
                Long col = obj.getLong("COLUMN_ID");
                DBColumn dbColumn = columnIdMap.get(col);
                dbColumn.setGroupSortBy(true);
                dbColumn.setGroupSortAsc(obj.optBoolean("GROUP_SORT_ASC"));
                this.groupSortColumns.add(dbColumn);
            }
        }

        if (isCustomSort) {
            JSONArray sortCols = details.getJSONArray("SORT_COLUMNS");
            // Each entry needs a COLUMN_ID present in columnIdMap. Because default sorts were
            // skipped above, sortColumns holds only these entries, in request order, and a missing
            // SORT_ASC counts as false.
            for (int i = 0; i < sortCols.length(); i++) {
                JSONObject obj = sortCols.getJSONObject(i);
                Long col = obj.getLong("COLUMN_ID");
                DBColumn dbColumn = columnIdMap.get(col);
                dbColumn.setSortBy(true);
                dbColumn.setSortAsc(obj.optBoolean("SORT_ASC"));
                sortColumns.add(dbColumn);
            }
        }
    }

    @Override
    public Criteria getCriteria(final JSONObject details, DataObject dO) {
        // Starts as null, so when neither FILTER nor SEARCH is present the method returns null;
        // when both are present they are combined with AND. An exception is logged, and whatever
        // criteria were built so far are returned.
        Criteria criteria = null;
        try {
            if (details.has("FILTER")) {
                criteria = DBUtil.andCriteria(criteria, QueryUtil.getFilterCriteria(details.getJSONArray("FILTER"), columnIdMap, this.userId));
            }

            if (details.has("SEARCH")) {
                criteria = DBUtil.andCriteria(criteria, QueryUtil.getSearchCriteria(details.getJSONObject("SEARCH"), columnIdMap, this.userId));
            }
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteria;
    }

    /**
     * Updates the request's NAVIGATION object in place with page keys and the computed END and
     * TOTAL, then returns that same object.
     */
    protected JSONObject getNavigationDetails(JSONObject details, ReportQuery reportQuery) throws Exception {
        JSONObject navigation = details.getJSONObject("NAVIGATION");
        if (reportQuery.getCurrentPageKey() != null) {
            navigation.put("CURRENT_PAGE", reportQuery.getCurrentPageKey());
        }
        if (reportQuery.getNextPageKey() != null) {
            navigation.put("NEXT_PAGE", reportQuery.getNextPageKey());
        }

        int batchCount = details.getInt("BATCH_COUNT");
        // END is the last record number of this batch: START 11 with BATCH_COUNT 10 gives 20. A
        // sum of zero or less gives 0, and so does START 1 with BATCH_COUNT 0; in that case START
        // and TOTAL are forced to 0 too.
        int end = navigation.getInt("START") + batchCount < 0 ? 0 : Math.max(navigation.getInt("START") + batchCount - 1, 0);
        navigation.put("START", (end == 0 ? 0 : navigation.getInt("START")));
        navigation.put("END", end);

        int totalCount = navigation.getInt("TOTAL");
        // When TOTAL is -1 and END falls short of RECORDS_PER_PAGE times PAGE, END is used as the
        // total: RECORDS_PER_PAGE 25, PAGE 2 and END 42 give 42 < 50, so TOTAL becomes 42.
        if (navigation.getInt("TOTAL") == -1 && end < (navigation.getInt("RECORDS_PER_PAGE") * navigation.getInt("PAGE"))) {
            totalCount = end;
        }
        navigation.put("TOTAL", (end == 0 ? 0 : totalCount));
        return navigation;
    }

    /**
     * Writes every column's JSON, hidden ones included, to result COLUMNS, and adds the group-sort
     * columns when there are any. When ES is disabled, invalid columns are marked hidden on the
     * shared DBColumn objects, so the flag persists after this call.
     */
    protected void updateResultColumns(JSONObject details, JSONObject result) throws Exception {
        // General columns
        JSONArray cols = new JSONArray();
        for (DBColumn column : allColumns) {
            if (!ProductHandler.isESEnabled && !DBUtil.isValidDBColumn(column)) {
                column.setHidden(true);
            }
            cols.put(column.toJSON(rb));
        }
        result.put("COLUMNS", cols);

        // group sort columns
        if (groupSortColumns != null && groupSortColumns.size() > 0) {
            JSONArray groupSorts = new JSONArray();
            for (DBColumn column : groupSortColumns) {
                groupSorts.put(column.toJSON(rb));
            }
            result.put("GROUP_SORT_COLUMNS", groupSorts);
        }
    }
}
