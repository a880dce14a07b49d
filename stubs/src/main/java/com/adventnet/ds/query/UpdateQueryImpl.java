// Stand-in for the host's persistence layer: UPDATE of one table's rows that match a criteria,
// possibly over joined tables.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl extends FilteredQuery implements UpdateQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + (getCriteria() != null ? " WHERE " + getCriteria() : "");
    }
}
