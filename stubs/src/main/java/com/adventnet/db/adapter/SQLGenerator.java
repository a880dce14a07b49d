// Stand-in for the host's persistence layer: SQL text of the query objects for one database.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;

public interface SQLGenerator {

    String getSQLForSelect(Query query) throws QueryConstructionException;

    String getSQLForDelete(String tableName, Join join, Criteria criteria) throws QueryConstructionException;

    /** The ALTER TABLE statements of the query, as the query writes them. */
    default String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
        return query.toSQL();
    }

    /** The table's name as the database wants it (by default as it is). */
    default String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    /** The database's type for a column definition (with its length). */
    String getDBDataType(com.adventnet.db.persistence.metadata.ColumnDefinition column)
            throws QueryConstructionException;

    /** The column's name as the database wants it (by default as it is). */
    default String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    /** SQL expression that stores the given SQL value expression encrypted in the column. */
    String getDBSpecificEncryptionString(com.adventnet.ds.query.Column column, String valueExpression);

    /** SQL expression that reads the encrypted column expression back as text. */
    String getDBSpecificDecryptionString(com.adventnet.ds.query.Column column, String columnExpression);

    /** SQL that locks the table for the transaction. */
    default String getSQLForLock(String tableName) throws QueryConstructionException {
        return "LOCK TABLE " + getDBSpecificTableName(tableName);
    }

    /** SQL that drops the table, with what depends on it when cascade is set. */
    default String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
        return "DROP TABLE " + getDBSpecificTableName(tableName) + (cascade ? " CASCADE" : "");
    }

    /** SQL that deletes the table's rows matching the criteria (all rows for none). */
    default String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        return getSQLForDelete(tableName, null, criteria);
    }
}
