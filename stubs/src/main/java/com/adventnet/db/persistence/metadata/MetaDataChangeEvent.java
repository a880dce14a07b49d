// Stand-in for the host's persistence layer: a change of table definitions. Operation types and
// their objects: 1 table created (its name), 2 table altered (the AlterTableQuery), 3 table
// dropped (its TableDefinition), 4 tables created (a List of TableDefinition), 5 tables dropped
// (a List of TableDefinition).
package com.adventnet.db.persistence.metadata;

import java.util.EventObject;

public class MetaDataChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public static final int CREATE_TABLE = 1;
    public static final int ALTER_TABLE = 2;
    public static final int DROP_TABLE = 3;
    public static final int CREATE_TABLES = 4;
    public static final int DROP_TABLES = 5;

    private final int operationType;

    public MetaDataChangeEvent(Object object, int operationType) {
        super(object);
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getObject() {
        return getSource();
    }
}
