// Stand-in for the host framework's table view components: a table shown one range of rows at a
// time, out of a known total. Row and column indexes are 0-based; range indexes are 1-based.
package com.adventnet.idioms.tablenavigator;

public interface TableNavigatorModel {

    int getRowCount();

    int getColumnCount();

    String getColumnName(int columnIndex);

    Object getValueAt(int rowIndex, int columnIndex);

    /** Number of rows of the whole table, not only of the range shown. */
    long getTotalRecordsCount();

    /** 1-based index of the first row shown. */
    long getStartIndex();

    /** Shows the rows from startIndex to endIndex (1-based, both included). */
    void showRange(long startIndex, long endIndex);
}
