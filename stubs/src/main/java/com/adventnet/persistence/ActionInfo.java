// Stand-in for the host's persistence layer: one pending operation of a DataObject on a row:
// 1 insert, 2 update, 3 delete.
package com.adventnet.persistence;

public class ActionInfo {

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (operation == 1 ? "insert " : operation == 2 ? "update " : "delete ") + value;
    }
}
