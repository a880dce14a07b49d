// Stand-in for the host's persistence layer: INSERT of rows, or of the rows of a select.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

public interface InsertQuery extends Query {

    String getTableName();

    void addRow(Row row);

    List<Row> getRows();

    /** For an INSERT ... SELECT: the target columns (null: the select's names) and the select. */
    String[] getColumnNames();

    SelectQuery getSelectQuery();

    InsertQueryImpl.Condition getCondition();
}
