// Stand-in for the host's persistence layer: loads many rows into one table. Values of the row
// being built are set by column name or by 1-based column index (the order of the table's
// definition); flush ends the row. Rows are written to the store a buffer at a time and on close.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class BulkLoad implements AutoCloseable {

    private final String tableName;
    private int bufferSize = 1000;
    private boolean dataTypeCheck;
    private boolean createTable;
    private boolean tableReady;
    private final List<Row> buffer = new ArrayList<>();
    private Row current;
    private boolean closed;

    public BulkLoad(String tableName) {
        this.tableName = tableName;
    }

    public void setBufferSize(int bufferSize) {
        if (bufferSize < 1) {
            throw new IllegalArgumentException("Buffer size must be at least 1");
        }
        this.bufferSize = bufferSize;
    }

    /** With the check on, values are converted to their column's type (and refused when they cannot be). */
    public void enableDataTypeCheck(boolean check) {
        this.dataTypeCheck = check;
    }

    /** Whether the load creates the table (from its definition) before the first write. */
    public void createTempTable(boolean create) {
        this.createTable = create;
    }

    private Row row() throws DataAccessException {
        if (closed) {
            throw new DataAccessException("The bulk load of " + tableName + " is closed");
        }
        if (current == null) {
            current = new Row(tableName);
        }
        return current;
    }

    private String columnAt(int index) throws DataAccessException {
        TableDefinition td = definition();
        if (td == null || index < 1 || index > td.getColumnList().size()) {
            throw new DataAccessException("No column " + index + " in " + tableName);
        }
        return td.getColumnList().get(index - 1).getColumnName();
    }

    private TableDefinition definition() throws DataAccessException {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private void set(String column, Object value) throws DataAccessException {
        if (dataTypeCheck && value != null) {
            TableDefinition td = definition();
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
            if (cd == null) {
                throw new DataAccessException("No column " + column + " in " + tableName);
            }
            try {
                value = MetaDataUtil.convert(value, cd.getDataType());
            } catch (MetaDataException e) {
                throw new DataAccessException("Value of " + tableName + "." + column + ": " + e.getMessage(), e);
            }
        }
        row().set(column, value);
    }

    public void setString(String column, String value) throws DataAccessException {
        set(column, value);
    }

    public void setString(int columnIndex, String value) throws DataAccessException {
        set(columnAt(columnIndex), value);
    }

    public void setInt(String column, int value) throws DataAccessException {
        set(column, value);
    }

    public void setInt(int columnIndex, int value) throws DataAccessException {
        set(columnAt(columnIndex), value);
    }

    public void setLong(String column, long value) throws DataAccessException {
        set(column, value);
    }

    public void setLong(int columnIndex, long value) throws DataAccessException {
        set(columnAt(columnIndex), value);
    }

    public void setObject(String column, Object value) throws DataAccessException {
        set(column, value);
    }

    /** Ends the row being built; a full buffer is written. */
    public void flush() throws DataAccessException {
        if (current != null) {
            buffer.add(current);
            current = null;
        }
        if (buffer.size() >= bufferSize) {
            write();
        }
    }

    private void write() throws DataAccessException {
        if (buffer.isEmpty()) {
            return;
        }
        if (createTable && !tableReady) {
            TableDefinition td = definition();
            if (td == null) {
                throw new DataAccessException("No definition of " + tableName + " to create it from");
            }
            try {
                DataAccess.createTable(td.getModuleName(), td);
            } catch (java.sql.SQLException e) {
                throw new DataAccessException("Cannot create " + tableName + ": " + e.getMessage(), e);
            }
        }
        tableReady = true;
        DataObject d = DataAccess.constructDataObject();
        for (Row r : buffer) {
            d.addRow(r);
        }
        DataAccess.add(d);
        buffer.clear();
    }

    /** Writes the rows not yet written and ends the load. */
    @Override
    public void close() throws DataAccessException {
        if (closed) {
            return;
        }
        flush();
        write();
        closed = true;
    }
}
