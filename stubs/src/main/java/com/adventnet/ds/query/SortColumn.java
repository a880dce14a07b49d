// Stand-in for the host's persistence layer: ordering of a query's rows by one column.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean ascending;
    private boolean caseSensitive = true;
    private Boolean nullsFirst;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this(column, ascending);
        this.caseSensitive = caseSensitive;
    }

    /** nullsFirst: true puts rows without a value first, false last, null the database's way. */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, Boolean nullsFirst) {
        this(column, ascending, caseSensitive);
        this.nullsFirst = nullsFirst;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive) {
        this(Column.getColumn(tableAlias, columnName), ascending, caseSensitive);
    }

    /** nullsFirst: true puts rows without a value first, false last, null the database's way. */
    public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive, Boolean nullsFirst) {
        this(Column.getColumn(tableAlias, columnName), ascending, caseSensitive, nullsFirst);
    }

    public Column getColumn() {
        return column;
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public String getColumnAlias() {
        return column.getColumnAlias();
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Boolean getNullsFirst() {
        return nullsFirst;
    }

    @Override
    public String toString() {
        return SqlText.column(column) + (ascending ? " ASC" : " DESC")
                + (nullsFirst == null ? "" : nullsFirst ? " NULLS FIRST" : " NULLS LAST");
    }
}
