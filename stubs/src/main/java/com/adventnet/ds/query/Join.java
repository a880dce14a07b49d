// Stand-in for the host's persistence layer: a join from a base table to a referenced table, on
// pairs of columns and/or a criteria. Types: 2 inner join, 1 left join.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns,
                joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(Table.getTable(baseTable, baseTableAlias), Table.getTable(referencedTable, referencedTableAlias),
                baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns != null ? baseTableColumns : new String[0];
        this.referencedTableColumns = referencedTableColumns != null ? referencedTableColumns : new String[0];
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, null, null, joinType);
        this.criteria = criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns.clone();
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns.clone();
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return SqlText.join(this, null);
    }
}
