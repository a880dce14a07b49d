// Stand-in for the host's persistence layer: placeholder for a generated key of a row not yet
// added; it holds the real value once the row is stored.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof UniqueValueHolder && value != null && value.equals(((UniqueValueHolder) o).value);
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : tableName + "." + columnName + ":unassigned";
    }
}
