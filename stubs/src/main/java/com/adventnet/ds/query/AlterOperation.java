// Stand-in for the host's persistence layer: one change of an ALTER TABLE. Operation types:
// 1 add column, 2 modify column, 3 delete column, 4 rename column, 5 add unique key,
// 6 modify unique key, 7 add index, 8 drop index, 9 add foreign key, 10 remove foreign key,
// 11 modify primary key, 12 drop the indexes and unique keys over a column.
package com.adventnet.ds.query;

import java.io.Serializable;

public class AlterOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ADD_COLUMN = 1;
    public static final int MODIFY_COLUMN = 2;
    public static final int DELETE_COLUMN = 3;
    public static final int RENAME_COLUMN = 4;
    public static final int ADD_UNIQUE_KEY = 5;
    public static final int MODIFY_UNIQUE_KEY = 6;
    public static final int ADD_INDEX = 7;
    public static final int DROP_INDEX = 8;
    public static final int ADD_FOREIGN_KEY = 9;
    public static final int REMOVE_FOREIGN_KEY = 10;
    public static final int MODIFY_PRIMARY_KEY = 11;
    public static final int DROP_INDEX_ON_COLUMN = 12;

    private final String tableName;
    private final int operationType;
    /** A ColumnDefinition, a column name, {old, new} names, or a key/index definition or name. */
    private final Object alterObject;

    public AlterOperation(String tableName, int operationType, Object alterObject) {
        this.tableName = tableName;
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public String getTableName() {
        return tableName;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getAlterObject() {
        return alterObject;
    }
}
