// Stand-in for the host's persistence layer: changes to a table's definition.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery extends Query {

    String getTableName();

    void addColumn(ColumnDefinition column);

    void modifyColumn(String columnName, ColumnDefinition column);

    void removeColumn(String columnName);

    /** Removes the column; with dropDependents, the indexes and unique keys over it go too. */
    void removeColumn(String columnName, boolean dropDependents);

    void modifyPrimaryKey(com.adventnet.db.persistence.metadata.PrimaryKeyDefinition primaryKey);

    /** false: the change is recorded in the table definition only, not carried to the data. */
    void setIsExecutable(boolean executable);

    boolean isExecutable();

    void renameColumn(String oldName, String newName);

    void addUniqueKey(UniqueKeyDefinition uniqueKey);

    void modifyUniqueKey(UniqueKeyDefinition uniqueKey);

    void addIndex(IndexDefinition index);

    void dropIndex(String indexName);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String foreignKeyName);

    List<AlterOperation> getAlterOperations();

    /** The PostgreSQL statements of the operations, separated by semicolons. */
    String toSQL() throws QueryConstructionException;
}
