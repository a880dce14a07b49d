// Stand-in for the host's persistence layer: reads a JDBC result set for the adapter: values by
// column index, typed by SQL type, and cursor moves for row ranges. rangeHandled says whether the
// adapter moves the cursor to the range's first row itself (relative) rather than the query
// limiting the rows.
package com.adventnet.db.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetAdapter implements AutoCloseable {

    protected ResultSet rs;
    private boolean rangeHandled;

    public ResultSetAdapter(ResultSet rs) throws SQLException {
        if (rs == null) {
            throw new SQLException("No result set");
        }
        this.rs = rs;
    }

    public ResultSet getResultSet() {
        return rs;
    }

    public void setRangeHandled(boolean rangeHandled) {
        this.rangeHandled = rangeHandled;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    /** Moves the cursor by the number of rows; false when it leaves the rows. */
    public boolean relative(int rows) throws SQLException {
        return rs.relative(rows);
    }

    public Object getValue(int columnIndex) throws SQLException {
        return rs.getObject(columnIndex);
    }

    /** The column's value as text; the SQL type is for adapters that store text specially. */
    public String getString(int columnIndex, int type) throws SQLException {
        return rs.getString(columnIndex);
    }

    @Override
    public void close() throws SQLException {
        rs.close();
    }
}
