/*
 * Holds one user's column layout for one table view. At construction it loads the
 * ADSPopupTableColumnMapping rows into memory, and it merges each row with column and table view
 * metadata from ADSPopupHandler. If the user owns any row for the view, the user-specific rows
 * replace the default rows with no LOGIN_ID. The list methods filter the loaded rows by VISIBILITY
 * and order them by PRIORITY. saveColumns rewrites the user's rows as a copy of the loaded ones,
 * with visibility set from the chosen columns.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
     * Loaded only once, in the constructor; the list methods sort it in place, and saveColumns
     * copies from it, so all of them see the rows as they were at construction.
     */
    private DataObject columnsDO;
    private String tableViewName;
    private ADSPopupHandler popupHandler;

    public ColumnConfiguration(String tableViewName, Long userId, ADSPopupHandler popupHandler) throws Exception {
        this.tableViewName = tableViewName;
        this.popupHandler = popupHandler;


        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSPopupTableColumnMapping"));
        query.addSelectColumn(new Column("ADSPopupTableColumnMapping", "*"));
        Criteria criteria = new Criteria(new Column("ADSPopupTableColumnMapping", "TABLE_VIEW_NAME"), tableViewName, 0);
        Criteria userCrt = new Criteria(new Column("ADSPopupTableColumnMapping", "LOGIN_ID"), userId, 0);
        Criteria nullUserCrt = new Criteria(new Column("ADSPopupTableColumnMapping", "LOGIN_ID"), null, 0);
        query.setCriteria(criteria.and(userCrt.or(nullUserCrt)));
        columnsDO = CommonUtil.getPersistenceLite().get(query);

        // User-specific rows take precedence over the default (no user) rows
        Row row = columnsDO.getRow("ADSPopupTableColumnMapping", userCrt);
        // This removes the default rows only from the loaded DataObject, since nothing here writes
        // back. One user row is enough to drop every default, so a column with no user row is left
        // out entirely.
        if (row != null) {
            columnsDO.deleteRows("ADSPopupTableColumnMapping", nullUserCrt);
        }
    }

    /**
     * Returns the rows whose VISIBILITY is 1 or 4.
     */
    public ArrayList<HashMap<String, Object>> getViewColumnList() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 1, 0);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 4, 0));
        return getColumnsList(criteria);
    }

    public ArrayList<HashMap<String, Object>> getTotalColumnList() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 3, 1);
        return getColumnsList(criteria);
    }

    /**
     * The view's unique-value and display columns are OR-ed in, so both appear whatever their
     * VISIBILITY is.
     */
    public ArrayList<HashMap<String, Object>> getRequiredColumnList() throws Exception {
        HashMap<String, Object> tableViewInfo = popupHandler.getTableViewInfo(tableViewName);
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "VISIBILITY"), 2, 1);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "COLUMN_NAME_ID"), tableViewInfo.get("UNIQUE_COLUMN_NAME_ID"), 0));
        criteria = criteria.or(new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "COLUMN_NAME_ID"), tableViewInfo.get("DISPLAY_COLUMN_NAME_ID"), 0));
        return getColumnsList(criteria);
    }

    /**
     * The whole loaded set is sorted by PRIORITY before filtering. Each matching row becomes a map
     * of COLUMN_NAME_ID, VISIBILITY and PRIORITY plus every attribute of its column definition.
     * Example: if the view's UNIQUE_COLUMN_NAME_ID is "A", the row with id "A" gets
     * IS_UNIQUE_VALUE_COLUMN true and every other row gets false.
     */
    public ArrayList<HashMap<String, Object>> getColumnsList(Criteria criteria) throws Exception {
        ArrayList<HashMap<String, Object>> columnList = new ArrayList<>();
        columnsDO.sortRows("ADSPopupTableColumnMapping", new SortColumn[]{ new SortColumn("ADSPopupTableColumnMapping", "PRIORITY", true)});

        Iterator<Row> it = columnsDO.getRows("ADSPopupTableColumnMapping", criteria);
        HashMap<String, Object> tableViewInfo = popupHandler.getTableViewInfo(tableViewName);
        while (it.hasNext()) {
            HashMap<String, Object> column = new HashMap<String, Object>();
            Row row = it.next();
            String columnNameId = (String) row.get("COLUMN_NAME_ID");
            column.put("COLUMN_NAME_ID", columnNameId);
            column.put("VISIBILITY", row.get("VISIBILITY"));
            column.put("PRIORITY", row.get("PRIORITY"));
            HashMap<String, Object> columnInfo = popupHandler.getColumnInfo(columnNameId);
            // Column definitions hold keys such as COLUMN_NAME and DISPLAY_NAME but not the three
            // row keys set above, so this copy adds to the map without overwriting them.
            for (String key : columnInfo.keySet()) {
                column.put(key, columnInfo.get(key));
            }
            column.put("IS_UNIQUE_VALUE_COLUMN", tableViewInfo.get("UNIQUE_COLUMN_NAME_ID").equals(columnNameId));
            column.put("IS_UNIQUE_DISPLAY_COLUMN", tableViewInfo.get("DISPLAY_COLUMN_NAME_ID").equals(columnNameId));
            columnList.add(column);
        }
        return columnList;
    }


    /**
     * Deletes the user's stored rows for the view, then adds a copy of every loaded row, whether
     * those were the user's rows or the defaults. COLUMN_MAPPING_ID is left unset on each copy.
     */
    public void saveColumns(HashSet<String> visibleColumnNameIds, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSPopupTableColumnMapping", "LOGIN_ID"), userId, 0);
        criteria = criteria.and(new Criteria(new Column("ADSPopupTableColumnMapping", "TABLE_VIEW_NAME"), tableViewName, 0));
        CommonUtil.getPersistence().delete(criteria);

        // columnsDO still holds the rows loaded at construction, so the user's old rows serve as
        // the template even though the table no longer has them.
        Iterator<Row> viewIterator = columnsDO.getRows("ADSPopupTableColumnMapping");
        WritableDataObject object = new WritableDataObject();

        while (viewIterator.hasNext()) {
            Row viewRow = viewIterator.next();
            Row row = new Row("ADSPopupTableColumnMapping");
            for (Object columnName : viewRow.getColumns()) {
                String columnNameStr = (String)columnName;
                if (!columnNameStr.equals("COLUMN_MAPPING_ID")) {
                    row.set(columnNameStr, viewRow.get(columnNameStr));
                }
            }

            // Every copy belongs to the user, so defaults become user rows and the constructor
            // prefers them next time.
            row.set("LOGIN_ID", userId);
            int visibility = (Integer) viewRow.get("VISIBILITY");
            // Only rows at visibility 1 or 2 are toggled. Example: with the visible set {"A"}, row
            // A at 2 becomes 1 and row B at 1 becomes 2, while rows at 3 or 4 keep their value.
            if (visibility == 1 || visibility == 2) {
                String columnNameId = (String) viewRow.get("COLUMN_NAME_ID");
                row.set("VISIBILITY", (visibleColumnNameIds.contains(columnNameId)) ? 1 : 2);
            }
            object.addRow(row);
        }
        CommonUtil.getPersistence().add((DataObject) object);
    }
}
