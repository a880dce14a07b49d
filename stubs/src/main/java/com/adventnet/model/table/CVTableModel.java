// Stand-in for the host framework's table view components: the rows of a custom view's select
// query as a table (columns of the query, values row by row), with the range of rows shown.
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.util.ArrayList;
import java.util.List;

public class CVTableModel implements TableNavigatorModel {

    private final Column[] columns;
    private final String[] columnNames;
    private final List<Object[]> allRows;
    private int from;
    private int to;

    /**
     * rows are all rows of the query; the range first shown is startIndex (1-based) on for count
     * rows (all rows when count is negative).
     */
    public CVTableModel(Column[] columns, String[] columnNames, List<Object[]> rows, long startIndex, long count) {
        this.columns = columns.clone();
        this.columnNames = columnNames.clone();
        this.allRows = new ArrayList<>(rows);
        showRange(startIndex, count < 0 ? rows.size() : startIndex + count - 1);
    }

    /** The columns of the query, in table order. */
    public Column[] getColumns() {
        return columns.clone();
    }

    @Override
    public int getRowCount() {
        return to - from;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= getRowCount()) {
            throw new IndexOutOfBoundsException("Row " + rowIndex + " of " + getRowCount());
        }
        return allRows.get(from + rowIndex)[columnIndex];
    }

    @Override
    public long getTotalRecordsCount() {
        return allRows.size();
    }

    @Override
    public long getStartIndex() {
        return from + 1L;
    }

    @Override
    public void showRange(long startIndex, long endIndex) {
        int size = allRows.size();
        from = (int) Math.max(0, Math.min(size, startIndex - 1));
        to = (int) Math.max(from, Math.min(size, endIndex));
    }
}
