// Stand-in for the host's persistence layer: SQL text of the query objects for SQL Server (the
// common text with T-SQL row ranges, types and encryption).
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SqlText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MssqlSQLGenerator implements SQLGenerator {

    private static final Pattern RANGE = Pattern.compile("(.*?)(?: LIMIT (\\d+))? OFFSET (\\d+)$", Pattern.DOTALL);

    /** The common SELECT text; a row range becomes OFFSET ... FETCH (which needs an ORDER BY). */
    @Override
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        String sql = SqlText.select(query);
        if (!(query instanceof SelectQuery) || ((SelectQuery) query).getRange() == null) {
            return sql;
        }
        Matcher m = RANGE.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        String head = m.group(1);
        if (((SelectQuery) query).getSortColumns().isEmpty()) {
            head += " ORDER BY (SELECT NULL)";
        }
        return head + " OFFSET " + m.group(3) + " ROWS" + (m.group(2) != null ? " FETCH NEXT " + m.group(2) + " ROWS ONLY" : "");
    }

    @Override
    public String getSQLForDelete(String tableName, Join join, Criteria criteria) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("DELETE ").append(tableName).append(" FROM ").append(tableName);
        if (join != null) {
            sb.append(' ').append(SqlText.join(join, null));
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(SqlText.criteria(criteria, null));
        }
        return sb.toString();
    }

    private static String key() {
        return "'" + System.getProperty("db.crypto.key", "").replace("'", "''") + "'";
    }

    @Override
    public String getDBSpecificEncryptionString(Column column, String valueExpression) {
        return "ENCRYPTBYPASSPHRASE(" + key() + ", " + valueExpression + ")";
    }

    @Override
    public String getDBSpecificDecryptionString(Column column, String columnExpression) {
        return "CONVERT(NVARCHAR(MAX), DECRYPTBYPASSPHRASE(" + key() + ", " + columnExpression + "))";
    }

    @Override
    public String getDBDataType(ColumnDefinition column) throws QueryConstructionException {
        String type = column.getDataType() == null ? "CHAR" : column.getDataType().toUpperCase(Locale.ROOT);
        int len = column.getMaxLength();
        if (SqlText.isCommonType(type)) {
            return type;
        }
        switch (type) {
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
                return "NVARCHAR(" + (len > 0 && len <= 4000 ? String.valueOf(len) : "MAX") + ")";
            case "INTEGER":
                return "INT";
            case "TINYINT":
                return "TINYINT";
            case "BOOLEAN":
                return "BIT";
            case "DOUBLE":
            case "FLOAT":
                return "FLOAT";
            case "DECIMAL":
                return len > 0 ? "DECIMAL(" + len + ", " + Math.max(0, column.getPrecision()) + ")" : "DECIMAL(16, 4)";
            case "DATETIME":
            case "TIMESTAMP":
                return "DATETIME2";
            case "BLOB":
            case "SBLOB":
                return "VARBINARY(MAX)";
            default:
                throw new QueryConstructionException("No SQL Server type for " + type);
        }
    }

    /** The DEFAULT clause of a column (empty without a default value). */
    public String getDefaultValue(String dataType, Object defaultValue, ColumnDefinition column) {
        if (defaultValue == null) {
            return "";
        }
        if ("BOOLEAN".equalsIgnoreCase(dataType)) {
            return " DEFAULT " + (Boolean.parseBoolean(defaultValue.toString()) ? 1 : 0);
        }
        return " DEFAULT " + SqlText.value(defaultValue);
    }
}
