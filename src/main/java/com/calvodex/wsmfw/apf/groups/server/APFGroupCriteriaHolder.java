package com.calvodex.wsmfw.apf.groups.server;

/**
 * A table referenced by a group criteria, with its primary-key column.
 */
public class APFGroupCriteriaHolder {
    private final String tableName;
    private final String pkColumn;

    /**
     * Both values are kept as given, without checks, and never change afterwards.
     */
    public APFGroupCriteriaHolder(String tableName, String pkColumn) {
        this.tableName = tableName;
        this.pkColumn = pkColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }
}
