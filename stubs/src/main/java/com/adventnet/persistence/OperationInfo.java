// Stand-in for the host's persistence layer: what one write did, as published on the
// "PersistenceTopic" message topic (com.adventnet.mfw.message.Messenger) to the product's
// listeners. A DataObject write carries the rows with their operations; a bulk write (update or
// delete by query) carries select queries of the rows it touches. Operations: 1 insert, 2 update,
// 3 delete.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class OperationInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Topic the persistence publishes its writes on. */
    public static final String TOPIC = "PersistenceTopic";

    private final int operation;
    private final boolean bulk;
    private final DataObject dataObject;
    private final List<String> tableNames;
    private final List selectQueries;

    OperationInfo(int operation, DataObject dataObject, List<String> tableNames) {
        this.operation = operation;
        this.bulk = false;
        this.dataObject = dataObject;
        this.tableNames = tableNames;
        this.selectQueries = new ArrayList<>();
    }

    OperationInfo(int operation, List<String> tableNames, List selectQueries) {
        this.operation = operation;
        this.bulk = true;
        this.dataObject = new WritableDataObject();
        this.tableNames = tableNames;
        this.selectQueries = selectQueries;
    }

    public int getOperation() {
        return operation;
    }

    public boolean isBulk() {
        return bulk;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public List<String> getTableNames() {
        return new ArrayList<>(tableNames);
    }

    /** Names of the tables as defined (the store keeps no other names: the same as getTableNames). */
    public List<String> getOrigTableNames() {
        return new ArrayList<>(tableNames);
    }

    /** Select queries of the rows a bulk write touches. */
    public List getSelectQueries() {
        return selectQueries;
    }

    @Override
    public String toString() {
        return "OperationInfo[operation=" + operation + ", bulk=" + bulk + ", tables=" + tableNames + "]";
    }
}
