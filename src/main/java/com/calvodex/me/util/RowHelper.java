package com.calvodex.me.util;

import com.adventnet.persistence.Row;

/**
 * Typed reads of a database row: numbers come back as the type asked for whatever number type
 * the column holds, booleans from Boolean, numbers or text.
 */
public class RowHelper {

    private final Row row;

    public RowHelper(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return this.row;
    }

    public Object get(String column) {
        return this.row.get(column);
    }

    public String getString(String column) {
        Object value = this.row.get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = this.row.get(column);
        if (value == null) {
            return null;
        }
        // Number columns are converted with longValue, which drops any fraction. Text is trimmed
        // and then parsed, and non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String column) {
        Object value = this.row.get(column);
        if (value == null) {
            return null;
        }
        // A value beyond the int range wraps, as intValue does.
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    /** False for null. */
    public boolean getBoolean(String column) {
        Object value = this.row.get(column);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // For text, only "true" in any case or "1" gives true, so "yes" is false. Any nonzero
        // number, such as 2, is true.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
