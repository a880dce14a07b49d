/*
 * Holds one table view's column configuration for a user and derives column lists from it. The
 * constructor loads the ADSPopupTableColumnMapping rows for the view that belong to the user or to
 * no user, and drops the no-user rows when the user has any. The list methods filter those
 * in-memory rows by VISIBILITY and merge each row with the column and table view definitions from
 * ADSPopupHandler. saveColumns writes the loaded rows back as the user's own copy.
 */
package com.calvodex.ads.fw.common.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ColumnConfiguration {


    /**
     * Loaded once in the constructor; the list methods sort it in place, and saveColumns reads it
     * but does not reload it after writing.
     */
    private DataObject columnsDO;
    private String tableViewName;
    private ADSPopupHandler popupHandler;

    public ColumnConfiguration(String tableViewName, Long userId, ADSPopupHandler popupHandler) throws Exception {
        this.tableViewName = tableViewName;
        this.popupHandler = popupHandler;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSPopupTableColumnMapping"));
        query.addSelectColumn(new Column("ADSPopupTableColumnMapping", "*"));

        Criteria criteria = new Criteria(new Column("ADSPopupTableColumnMapping", "TABLE_VIEW_NAME"), tableViewName, QueryConstants.EQUAL);
        Criteria userCrt = new Criteria(new Column("ADSPopupTableColumnMapping", "LOGIN_ID"), userId, QueryConstants.EQUAL);
        Criteria nullUserCrt = new Criteria(new Column("ADSPopupTableColumnMapping", "LOGIN_ID"), null, QueryConstants.EQUAL);
        query.setCriteria(criteria.and(userCrt.or(nullUserCrt)));

        this.columnsDO = CommonUtil.getPersistenceLite().get(query);

        // getRow matches against the rows already in memory, so a single row for the user is
        // enough to discard every no-user row.
        Row row = this.columnsDO.getRow("ADSPopupTableColumnMapping", userCrt);
        if(row != null) {
            //A user-specific configuration replaces the default (no user) columns
            this.columnsDO.deleteRows("ADSPopupTableColumnMapping", nullUserCrt);
        }
    }

    /**
     * Keeps rows whose VISIBILITY is 1 or 4. saveColumns only switches values between 1 and 2, so
     * rows holding 4 appear here whatever the user picked.
     */
    public ArrayList<HashMap<String, Object>> getViewColumnList() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 1, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 4, QueryConstants.EQUAL));
        return getColumnsList(criteria);
    }

    /**
     * Excludes only VISIBILITY 3, so rows with 1, 2 or 4 all appear.
     */
    public ArrayList<HashMap<String, Object>> getTotalColumnList() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 3, QueryConstants.NOT_EQUAL);
        return getColumnsList(criteria);
    }

    /**
     * Rows with VISIBILITY 2 are left out, except that the view's unique value column and display
     * column are included whatever their visibility, because of the OR with their ids.
     */
    public ArrayList<HashMap<String, Object>> getRequiredColumnList() throws Exception{
        HashMap<String, Object> tableViewInfo = this.popupHandler.getTableViewInfo(this.tableViewName);
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 2, QueryConstants.NOT_EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "COLUMN_NAME_ID"), tableViewInfo.get("UNIQUE_COLUMN_NAME_ID"), QueryConstants.EQUAL));
        criteria = criteria.or(new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "COLUMN_NAME_ID"), tableViewInfo.get("DISPLAY_COLUMN_NAME_ID"), QueryConstants.EQUAL));
        return getColumnsList(criteria);
    }

    public ArrayList<HashMap<String, Object>> getColumnsList(Criteria criteria) throws Exception{
        ArrayList<HashMap<String, Object>> columnList = new ArrayList<>();
        // Runs on every call and reorders the shared DataObject, so every list comes out in
        // PRIORITY order.
        this.columnsDO.sortRows("ADSPopupTableColumnMapping", new SortColumn[]{
                new SortColumn("ADSPopupTableColumnMapping", "PRIORITY", true)
        });
        Iterator<Row> it = this.columnsDO.getRows("ADSPopupTableColumnMapping", criteria);
        HashMap<String, Object> tableViewInfo = this.popupHandler.getTableViewInfo(this.tableViewName);
        while (it.hasNext()) {
            HashMap<String, Object> column = new HashMap<>();
            Row row = it.next();
            String columnNameId = (String) row.get("COLUMN_NAME_ID");
            column.put("COLUMN_NAME_ID", columnNameId);
            column.put("VISIBILITY", row.get("VISIBILITY"));
            column.put("PRIORITY", row.get("PRIORITY"));
            // Every COLUMN_NAME_ID in the table must be defined in the column configuration files,
            // because getColumnInfo returns null for any other id; configured keys are copied over
            // the row values of the same name.
            HashMap<String, Object> columnInfo = popupHandler.getColumnInfo(columnNameId);
            for (String key : columnInfo.keySet()) {
                column.put(key, columnInfo.get(key));
            }
            // Both ids must be configured for the table view, because equals is called on the
            // values taken from tableViewInfo.
            column.put("IS_UNIQUE_VALUE_COLUMN", tableViewInfo.get("UNIQUE_COLUMN_NAME_ID").equals(columnNameId));
            column.put("IS_UNIQUE_DISPLAY_COLUMN", tableViewInfo.get("DISPLAY_COLUMN_NAME_ID").equals(columnNameId));
            columnList.add(column);
        }
        return columnList;
    }

    /**
     * Deletes the user's stored rows for this view, then inserts a copy of every loaded row with
     * LOGIN_ID set to the user, which includes the no-user rows when the user had none. Only
     * VISIBILITY 1 and 2 are switched: to 1 if the id is in visibleColumnNameIds, otherwise to 2.
     * Example: rows A(1), B(2) and C(4) saved with the set {B} become A(2), B(1) and C(4).
     */
    public void saveColumns(HashSet<String> visibleColumnNameIds, Long userId) throws Exception{

        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "LOGIN_ID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("ADSPopupTableColumnMapping", "TABLE_VIEW_NAME"), this.tableViewName, QueryConstants.EQUAL));
        // The delete goes to the database, while columnsDO still holds the rows read in the
        // constructor; those are the rows copied below.
        CommonUtil.getPersistence().delete(criteria);

        Iterator<Row> viewIterator = this.columnsDO.getRows("ADSPopupTableColumnMapping");
        DataObject dataObject = new WritableDataObject();
        while (viewIterator.hasNext()) {
            Row viewRow = viewIterator.next();
            Row row = new Row("ADSPopupTableColumnMapping");
            for(Object columnName: viewRow.getColumns()) {
                String columnNameStr = (String)columnName;
                // COLUMN_MAPPING_ID is left unset, so the copies are added as new rows instead of
                // carrying the loaded rows' ids.
                if(columnNameStr.equals("COLUMN_MAPPING_ID")) {
                    continue;
                }
                row.set(columnNameStr, viewRow.get(columnNameStr));
            }
            row.set("LOGIN_ID", userId);
            // The cast expects VISIBILITY to come back as an Integer.
            int visibility = (int)viewRow.get("VISIBILITY");
            if(visibility == 1 || visibility == 2) {
                String columnNameId = (String)viewRow.get("COLUMN_NAME_ID");
                row.set("VISIBILITY", visibleColumnNameIds.contains(columnNameId)?1:2);
            }
            dataObject.addRow(row);
        }

        // All copies are written in one add call, using a single DataObject.
        CommonUtil.getPersistence().add(dataObject);
    }

}
