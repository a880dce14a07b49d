package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table an action reads, with the columns it needs (none named means all of them).
 */
public class MgmtFwDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final List<String> columns;

    public MgmtFwDataTable(String tableName) {
        this(tableName, null);
    }

    public MgmtFwDataTable(String tableName, List<String> columns) {
        this.tableName = tableName;
        this.columns = columns == null ? new ArrayList<String>() : new ArrayList<String>(columns);
    }

    public String getTableName() {
        return this.tableName;
    }

    public List<String> getColumns() {
        return Collections.unmodifiableList(this.columns);
    }

    public boolean areColumnsSpecified() {
        return !this.columns.isEmpty();
    }

    @Override
    public String toString() {
        return this.tableName + (this.columns.isEmpty() ? "" : this.columns.toString());
    }
}
