// Stand-in for the host's persistence layer: INSERT of rows added to it, or of the rows of a select
// into the named columns; a row whose primary key is already stored is skipped or updated as the
// condition says.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class InsertQueryImpl implements InsertQuery {

    private static final long serialVersionUID = 1L;

    /** What an insert does with a row whose primary key is already stored. */
    public enum Condition {
        /** Fail, as a plain INSERT. */
        NONE,
        ON_DUPLICATE_PK_IGNORE,
        ON_DUPLICATE_PK_UPDATE
    }

    private final String tableName;
    private final List<Row> rows;
    private final Condition condition;
    private final String[] columnNames;
    private final SelectQuery selectQuery;

    public InsertQueryImpl(String tableName, int expectedRows) {
        this(tableName, expectedRows, Condition.NONE);
    }

    public InsertQueryImpl(String tableName, int expectedRows, Condition condition) {
        this.tableName = tableName;
        this.rows = new ArrayList<>(Math.max(1, expectedRows));
        this.condition = condition;
        this.columnNames = null;
        this.selectQuery = null;
    }

    public InsertQueryImpl(String tableName, SelectQuery selectQuery) {
        this(tableName, null, selectQuery);
    }

    public InsertQueryImpl(String tableName, String[] columnNames, SelectQuery selectQuery) {
        this.tableName = tableName;
        this.rows = new ArrayList<>();
        this.condition = Condition.NONE;
        this.columnNames = columnNames;
        this.selectQuery = selectQuery;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
    }

    @Override
    public List<Row> getRows() {
        return rows;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    @Override
    public Condition getCondition() {
        return condition;
    }

    @Override
    public String toString() {
        return "INSERT INTO " + tableName + (selectQuery != null ? " " + selectQuery : " (" + rows.size() + " rows)");
    }
}
