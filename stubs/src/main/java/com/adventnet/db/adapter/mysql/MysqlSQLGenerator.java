// Stand-in for the host's persistence layer: SQL for MySQL: back-quoted names, LIMIT ranges, MySQL
// column types, BINARY comparison of text for case-sensitive conditions (MySQL compares text
// without case by default), and AES_ENCRYPT / AES_DECRYPT for encrypted columns with the key of the
// encryptionkey db prop.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.Table;

import java.sql.Types;
import java.util.List;
import java.util.Locale;

public class MysqlSQLGenerator extends Ansi92SQLGenerator {

    @Override
    public String getDBSpecificTableName(String tableName) {
        return "`" + tableName + "`";
    }

    @Override
    public String getDBSpecificColumnName(String columnName) {
        return "`" + columnName + "`";
    }

    /** Text columns of a WHERE clause are compared as BINARY (with case). */
    @Override
    protected String processSimpleColumn(Column column, boolean useDNColumn, List<Table> tables, Clause belongsTo) {
        String text = super.processSimpleColumn(column, useDNColumn, tables, belongsTo);
        boolean isText = column.getType() == Types.CHAR || column.getType() == Types.VARCHAR
                || column.getType() == Types.NVARCHAR || column.getType() == Types.NCHAR;
        return belongsTo == Clause.WHERE && isText ? "BINARY " + text : text;
    }

    @Override
    public String formSelectSQLWithRange(String sql, Range range) throws QueryConstructionException {
        if (sql == null || range == null) {
            throw new QueryConstructionException("No SQL or no range");
        }
        long offset = Math.max(0, range.getStartIndex() - 1);
        long count = range.getNumberOfObjects() > 0 ? range.getNumberOfObjects() : Long.MAX_VALUE;
        return sql + " LIMIT " + offset + ", " + count;
    }

    @Override
    public String getDBDataType(ColumnDefinition colDef) throws QueryConstructionException {
        String type = colDef.getDataType() == null ? "CHAR" : colDef.getDataType().toUpperCase(Locale.ROOT);
        int length = colDef.getMaxLength() > 0 ? colDef.getMaxLength() : 255;
        switch (type) {
            case "NCHAR":
                return "VARCHAR(" + length + ") CHARACTER SET utf8mb4";
            case "TINYINT":
                return "TINYINT";
            case "DOUBLE":
                return "DOUBLE";
            case "DATETIME":
                return "DATETIME";
            case "BLOB":
                return "LONGBLOB";
            default:
                return super.getDBDataType(colDef);
        }
    }

    /** The key of the encrypted columns (the encryptionkey db prop). */
    protected String getKey() {
        String key = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("encryptionkey");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("No encryptionkey in the db props for the encrypted columns");
        }
        return key.replace("'", "''");
    }

    @Override
    public String getDBSpecificEncryptionString(Column column, String valueExpression) {
        return column.isEncrypted() ? "AES_ENCRYPT(" + valueExpression + ", '" + getKey() + "')" : valueExpression;
    }

    @Override
    public String getDBSpecificDecryptionString(Column column, String columnExpression) {
        return column.isEncrypted() ? "CONVERT(AES_DECRYPT(" + columnExpression + ", '" + getKey() + "') USING utf8mb4)"
                : columnExpression;
    }
}
