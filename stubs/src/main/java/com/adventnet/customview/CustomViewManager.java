// Stand-in for the host framework's custom views: runs a view's select query on the persistence
// stand-in and hands back its rows as a table model. The server's bean "TableViewManager" is one
// of these.
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;

import java.util.ArrayList;
import java.util.List;

public class CustomViewManager {

    /** All rows of the query, shown in the query's range (all rows when it has none). */
    public ViewData getData(CustomViewRequest request) throws Exception {
        SelectQuery query = (SelectQuery) request.getSelectQuery().clone();
        Range range = query.getRange();
        query.setRange(null);
        List<String> names = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(query, null)) {
            int count = ds.getColumnCount();
            for (int i = 1; i <= count; i++) {
                names.add(ds.getColumnName(i));
            }
            while (ds.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                rows.add(row);
            }
        }
        List<Column> selected = query.getSelectColumns();
        Column[] columns = new Column[names.size()];
        for (int i = 0; i < columns.length; i++) {
            // The query's own column where the result has one column per select column; else a
            // column named as the result names it.
            columns[i] = selected.size() == columns.length ? selected.get(i) : Column.getColumn(null, names.get(i));
        }
        long start = range == null ? 1 : Math.max(1, range.getStartIndex());
        long count = range == null || range.getNumOfObjects() <= 0 ? -1 : range.getNumOfObjects();
        return new ViewData(new CVTableModel(columns, names.toArray(new String[0]), rows, start, count));
    }
}
