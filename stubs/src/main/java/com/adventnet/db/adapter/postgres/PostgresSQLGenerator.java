// Stand-in for the host's persistence layer: SQL text of the query objects for PostgreSQL.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SqlText;

public class PostgresSQLGenerator implements SQLGenerator {

    @Override
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        try {
            return SqlText.select(query);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL for " + query, e);
        }
    }

    @Override
    public String getSQLForDelete(String tableName, Join join, Criteria criteria) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(tableName);
        if (join != null) {
            String other = join.getBaseTableName().equalsIgnoreCase(tableName) ? join.getReferencedTableName()
                    : join.getBaseTableName();
            sb.append(" USING ").append(other).append(" WHERE ");
            String[] b = join.getBaseTableColumns();
            String[] r = join.getReferencedTableColumns();
            for (int i = 0; i < b.length; i++) {
                sb.append(i > 0 ? " AND " : "").append(join.getBaseTableAlias()).append('.').append(b[i]).append(" = ")
                        .append(join.getReferencedTableAlias()).append('.').append(r[i]);
            }
            if (criteria != null) {
                sb.append(b.length > 0 ? " AND (" : "(").append(SqlText.criteria(criteria, null)).append(')');
            }
        } else if (criteria != null) {
            sb.append(" WHERE ").append(SqlText.criteria(criteria, null));
        }
        return sb.toString();
    }

    @Override
    public String getDBDataType(com.adventnet.db.persistence.metadata.ColumnDefinition column) {
        return SqlText.dataType(column);
    }

    private static String key() {
        return "'" + System.getProperty("db.crypto.key", "").replace("'", "''") + "'";
    }

    /** pgcrypto symmetric encryption with the key of the db.crypto.key system property. */
    @Override
    public String getDBSpecificEncryptionString(Column column, String valueExpression) {
        return "pgp_sym_encrypt(" + valueExpression + ", " + key() + ")";
    }

    @Override
    public String getDBSpecificDecryptionString(Column column, String columnExpression) {
        return "pgp_sym_decrypt(" + columnExpression + ", " + key() + ")";
    }
}
