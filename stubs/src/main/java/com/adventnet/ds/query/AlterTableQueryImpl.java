// Stand-in for the host's persistence layer: changes to a table's definition, applied by
// DataAccess.alterTable to the table definition and the stored rows.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();
    private boolean executable = true;
    /** The column of a query made for one column operation (add or modify), set by the setters. */
    private ColumnDefinition column;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    /** A query with one operation of the given type on a column (e.g. 3: delete the column). */
    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName);
        operations.add(new AlterOperation(tableName, operationType, columnName));
    }

    /** A query of one column operation (1 add, 2 modify); the column is described by the setters. */
    public AlterTableQueryImpl(String tableName, int operationType) {
        this(tableName);
        column = new ColumnDefinition();
        column.setTableName(tableName);
        operations.add(new AlterOperation(tableName, operationType, column));
    }

    private ColumnDefinition column() {
        if (column == null) {
            throw new IllegalStateException("Not a query of one column operation");
        }
        return column;
    }

    public void setColumnName(String columnName) {
        column().setColumnName(columnName);
    }

    public void setDataType(String dataType) {
        column().setDataType(dataType);
    }

    public void setMaxLength(int maxLength) {
        column().setMaxLength(maxLength);
    }

    public void setNullable(boolean nullable) {
        column().setNullable(nullable);
    }

    public void setDefaultValue(Object defaultValue) {
        column().setDefaultValue(defaultValue);
    }

    @Override
    public void removeColumn(String columnName, boolean dropDependents) {
        if (dropDependents) {
            add(AlterOperation.DROP_INDEX_ON_COLUMN, columnName);
        }
        removeColumn(columnName);
    }

    @Override
    public void modifyPrimaryKey(com.adventnet.db.persistence.metadata.PrimaryKeyDefinition primaryKey) {
        add(AlterOperation.MODIFY_PRIMARY_KEY, primaryKey);
    }

    @Override
    public void setIsExecutable(boolean executable) {
        this.executable = executable;
    }

    @Override
    public boolean isExecutable() {
        return executable;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    private void add(int type, Object o) {
        operations.add(new AlterOperation(tableName, type, o));
    }

    @Override
    public void addColumn(ColumnDefinition column) {
        add(AlterOperation.ADD_COLUMN, column);
    }

    @Override
    public void modifyColumn(String columnName, ColumnDefinition column) {
        if (column.getColumnName() == null) {
            column.setColumnName(columnName);
        }
        add(AlterOperation.MODIFY_COLUMN, column);
    }

    @Override
    public void removeColumn(String columnName) {
        add(AlterOperation.DELETE_COLUMN, columnName);
    }

    @Override
    public void renameColumn(String oldName, String newName) {
        add(AlterOperation.RENAME_COLUMN, new String[] {oldName, newName});
    }

    @Override
    public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
        add(AlterOperation.ADD_UNIQUE_KEY, uniqueKey);
    }

    @Override
    public void modifyUniqueKey(UniqueKeyDefinition uniqueKey) {
        add(AlterOperation.MODIFY_UNIQUE_KEY, uniqueKey);
    }

    @Override
    public void addIndex(IndexDefinition index) {
        add(AlterOperation.ADD_INDEX, index);
    }

    @Override
    public void dropIndex(String indexName) {
        add(AlterOperation.DROP_INDEX, indexName);
    }

    @Override
    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        add(AlterOperation.ADD_FOREIGN_KEY, foreignKey);
    }

    @Override
    public void removeForeignKey(String foreignKeyName) {
        add(AlterOperation.REMOVE_FOREIGN_KEY, foreignKeyName);
    }

    @Override
    public List<AlterOperation> getAlterOperations() {
        return operations;
    }

    @Override
    public String toSQL() throws QueryConstructionException {
        List<String> sqls = new ArrayList<>();
        for (AlterOperation o : operations) {
            Object a = o.getAlterObject();
            String prefix = "ALTER TABLE " + tableName + " ";
            switch (o.getOperationType()) {
                case AlterOperation.ADD_COLUMN:
                    sqls.add(prefix + "ADD COLUMN " + SqlText.columnDefinition((ColumnDefinition) a));
                    break;
                case AlterOperation.MODIFY_COLUMN: {
                    ColumnDefinition c = (ColumnDefinition) a;
                    sqls.add(prefix + "ALTER COLUMN " + c.getColumnName() + " TYPE " + SqlText.dataType(c));
                    sqls.add(prefix + "ALTER COLUMN " + c.getColumnName() + (c.isNullable() ? " DROP" : " SET")
                            + " NOT NULL");
                    break;
                }
                case AlterOperation.DELETE_COLUMN:
                    sqls.add(prefix + "DROP COLUMN " + a);
                    break;
                case AlterOperation.RENAME_COLUMN: {
                    String[] names = (String[]) a;
                    sqls.add(prefix + "RENAME COLUMN " + names[0] + " TO " + names[1]);
                    break;
                }
                case AlterOperation.ADD_UNIQUE_KEY:
                case AlterOperation.MODIFY_UNIQUE_KEY: {
                    UniqueKeyDefinition u = (UniqueKeyDefinition) a;
                    if (o.getOperationType() == AlterOperation.MODIFY_UNIQUE_KEY) {
                        sqls.add(prefix + "DROP CONSTRAINT IF EXISTS " + u.getName());
                    }
                    sqls.add(prefix + "ADD CONSTRAINT " + u.getName() + " UNIQUE (" + String.join(", ", u.getColumns())
                            + ")");
                    break;
                }
                case AlterOperation.ADD_INDEX: {
                    IndexDefinition i = (IndexDefinition) a;
                    sqls.add("CREATE INDEX " + i.getName() + " ON " + tableName + " (" + String.join(", ", i.getColumns())
                            + ")");
                    break;
                }
                case AlterOperation.DROP_INDEX:
                    sqls.add("DROP INDEX IF EXISTS " + a);
                    break;
                case AlterOperation.ADD_FOREIGN_KEY: {
                    ForeignKeyDefinition f = (ForeignKeyDefinition) a;
                    List<String> local = f.childColumnNames();
                    List<String> ref = new ArrayList<>();
                    f.getForeignKeyColumns().forEach(c -> ref.add(c.getReferencedColumnDefinition().getColumnName()));
                    sqls.add(prefix + "ADD CONSTRAINT " + f.getName() + " FOREIGN KEY (" + String.join(", ", local)
                            + ") REFERENCES " + f.getMasterTableName() + " (" + String.join(", ", ref) + ")"
                            + (f.getConstraints() == ForeignKeyDefinition.ON_DELETE_CASCADE ? " ON DELETE CASCADE"
                                    : f.getConstraints() == ForeignKeyDefinition.ON_DELETE_SET_NULL
                                            ? " ON DELETE SET NULL" : ""));
                    break;
                }
                case AlterOperation.REMOVE_FOREIGN_KEY:
                    sqls.add(prefix + "DROP CONSTRAINT IF EXISTS " + a);
                    break;
                case AlterOperation.MODIFY_PRIMARY_KEY: {
                    com.adventnet.db.persistence.metadata.PrimaryKeyDefinition pk =
                            (com.adventnet.db.persistence.metadata.PrimaryKeyDefinition) a;
                    sqls.add(prefix + "DROP CONSTRAINT IF EXISTS " + pk.getName());
                    sqls.add(prefix + "ADD CONSTRAINT " + pk.getName() + " PRIMARY KEY ("
                            + String.join(", ", pk.getColumnList()) + ")");
                    break;
                }
                case AlterOperation.DROP_INDEX_ON_COLUMN:
                    // PostgreSQL drops the indexes over a column with the column
                    break;
                default:
                    throw new QueryConstructionException("Unknown alter operation " + o.getOperationType());
            }
        }
        return String.join("; ", sqls);
    }

    @Override
    public String toString() {
        try {
            return toSQL();
        } catch (QueryConstructionException e) {
            return "ALTER TABLE " + tableName;
        }
    }
}
