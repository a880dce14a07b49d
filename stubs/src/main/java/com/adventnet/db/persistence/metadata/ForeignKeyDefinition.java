// Stand-in for the host's persistence layer: a foreign key from a slave (child) table to a master (parent) table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** Constraints: what a delete of the master row does to the slave rows. */
    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private int constraints = ON_DELETE_CASCADE;
    private boolean bidirectional;
    private ArrayList<ForeignKeyColumnDefinition> columns = new ArrayList<>();

    public ForeignKeyDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) {
        columns.add(column);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return columns;
    }

    /** Names of the slave table's columns in this key. */
    public List<String> childColumnNames() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : columns) {
            names.add(c.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    /** Same as childColumnNames: the slave table's columns. */
    public List<String> getFkColumns() {
        return childColumnNames();
    }

    /** The master table's columns the key refers to, in order. */
    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : columns) {
            names.add(c.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    public String parentTableName() {
        return masterTableName;
    }

    public List<String> parentColumnNames() {
        return getFkRefColumns();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            ForeignKeyDefinition f = (ForeignKeyDefinition) super.clone();
            f.columns = (ArrayList<ForeignKeyColumnDefinition>) columns.clone();
            return f;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
