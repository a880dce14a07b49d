// Stand-in for the host framework's data access helpers: one row of a query result, read by column
// name.
package com.zoho.mickey.ds;

import com.adventnet.persistence.Row;

public class Record {

    private final Row row;

    public Record(Row row) {
        this.row = row;
    }

    public Object get(String column) {
        return row.get(column);
    }

    public String getString(String column) {
        Object v = row.get(column);
        return v == null ? null : v.toString();
    }

    public Long getAsLong(String column) {
        Object v = row.get(column);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getAsInt(String column) {
        Long v = getAsLong(column);
        return v == null ? null : v.intValue();
    }
}
