// Stand-in for the host's persistence layer: rows of a query result read one by one, values by
// column name (alias or column name, any case) or by 1-based index.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final List<String> columns;
    private final List<Object[]> rows;
    private int current = -1;
    private boolean closed;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    /** Reads the whole result set (and closes it). */
    public DataSet(ResultSet resultSet) throws SQLException {
        this.columns = new ArrayList<>();
        this.rows = new ArrayList<>();
        try (ResultSet rs = resultSet) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i));
            }
            while (rs.next()) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(values);
            }
        }
    }

    public boolean next() throws SQLException {
        if (closed) {
            throw new SQLException("DataSet is closed");
        }
        if (current + 1 < rows.size()) {
            current++;
            return true;
        }
        current = rows.size();
        return false;
    }

    private Object[] row() throws SQLException {
        if (closed) {
            throw new SQLException("DataSet is closed");
        }
        if (current < 0 || current >= rows.size()) {
            throw new SQLException("No current row in the DataSet");
        }
        return rows.get(current);
    }

    public int findColumn(String columnName) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        throw new SQLException("No column " + columnName + " in the DataSet " + columns);
    }

    public Object getValue(int columnIndex) throws SQLException {
        Object[] r = row();
        if (columnIndex < 1 || columnIndex > r.length) {
            throw new SQLException("Column index " + columnIndex + " out of range 1.." + r.length);
        }
        return r[columnIndex - 1];
    }

    public Object getValue(String columnName) throws SQLException {
        return getValue(findColumn(columnName));
    }

    public String getAsString(int columnIndex) throws SQLException {
        Object v = getValue(columnIndex);
        return v == null ? null : v.toString();
    }

    public String getAsString(String columnName) throws SQLException {
        return getAsString(findColumn(columnName));
    }

    public Long getAsLong(int columnIndex) throws SQLException {
        Object v = getValue(columnIndex);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        try {
            return Long.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Value " + v + " is not a number", e);
        }
    }

    public Long getAsLong(String columnName) throws SQLException {
        return getAsLong(findColumn(columnName));
    }

    public String getString(String columnName) throws SQLException {
        return getAsString(columnName);
    }

    public Long getLong(String columnName) throws SQLException {
        return getAsLong(columnName);
    }

    public Long getLong(int columnIndex) throws SQLException {
        return getAsLong(columnIndex);
    }

    public java.math.BigDecimal getAsDecimal(int columnIndex) throws SQLException {
        Object v = getValue(columnIndex);
        if (v == null || v instanceof java.math.BigDecimal) {
            return (java.math.BigDecimal) v;
        }
        try {
            return v instanceof Number && !(v instanceof Double || v instanceof Float)
                    ? java.math.BigDecimal.valueOf(((Number) v).longValue()) : new java.math.BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Value " + v + " is not a number", e);
        }
    }

    public java.math.BigDecimal getAsDecimal(String columnName) throws SQLException {
        return getAsDecimal(findColumn(columnName));
    }

    public Double getDouble(String columnName) throws SQLException {
        java.math.BigDecimal d = getAsDecimal(columnName);
        return d == null ? null : d.doubleValue();
    }

    /** Binary value of the column (bytes, a Blob, or text as UTF-8) as a stream; null for SQL NULL. */
    public java.io.InputStream getAsBlob(int columnIndex) throws SQLException {
        Object v = getValue(columnIndex);
        if (v == null) {
            return null;
        }
        if (v instanceof byte[]) {
            return new java.io.ByteArrayInputStream((byte[]) v);
        }
        if (v instanceof java.sql.Blob) {
            return ((java.sql.Blob) v).getBinaryStream();
        }
        return new java.io.ByteArrayInputStream(v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public Integer getInt(int columnIndex) throws SQLException {
        Long v = getAsLong(columnIndex);
        return v == null ? null : v.intValue();
    }

    public Integer getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public Boolean getAsBoolean(int columnIndex) throws SQLException {
        Object v = getValue(columnIndex);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("t");
    }

    public Boolean getAsBoolean(String columnName) throws SQLException {
        return getAsBoolean(findColumn(columnName));
    }

    public Timestamp getAsTimestamp(int columnIndex) throws SQLException {
        Object v = getValue(columnIndex);
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        try {
            return Timestamp.valueOf(v.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new SQLException("Value " + v + " is not a timestamp", e);
        }
    }

    public Timestamp getAsTimestamp(String columnName) throws SQLException {
        return getAsTimestamp(findColumn(columnName));
    }

    /** The value as the Java type of an SQL type (java.sql.Types). */
    public Object getValue(int columnIndex, int sqlType) throws SQLException {
        Object v = getValue(columnIndex);
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
                return getAsString(columnIndex);
            case java.sql.Types.BIGINT:
                return getAsLong(columnIndex);
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return getInt(columnIndex);
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return getAsBoolean(columnIndex);
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
                return getAsDecimal(columnIndex).doubleValue();
            case java.sql.Types.REAL:
                return getAsDecimal(columnIndex).floatValue();
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return getAsDecimal(columnIndex);
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
                return getAsTimestamp(columnIndex);
            case java.sql.Types.BLOB:
            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.LONGVARBINARY:
                return getAsBlob(columnIndex);
            default:
                return v;
        }
    }

    public Object getValue(String columnName, int sqlType) throws SQLException {
        return getValue(findColumn(columnName), sqlType);
    }

    /** True when the column's value in the current row is a boolean. */
    public boolean isBoolean(int columnIndex) throws SQLException {
        return getValue(columnIndex) instanceof Boolean;
    }

    public int getColumnCount() throws SQLException {
        return columns.size();
    }

    /** Name of the column at a 1-based index. */
    public String getColumnName(int columnIndex) throws SQLException {
        if (columnIndex < 1 || columnIndex > columns.size()) {
            throw new SQLException("Column index " + columnIndex + " out of range 1.." + columns.size());
        }
        return columns.get(columnIndex - 1);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws SQLException {
        closed = true;
    }
}
