// Stand-in for the host's persistence layer: SQL in the ANSI SQL-92 dialect, as the base of the
// generators of databases that follow it. A database's generator overrides the hooks: names of
// tables and columns (getDBSpecificTableName / ColumnName), column aliases (getAliasedColumn), the
// row range (formSelectSQLWithRange), case handling of a column (handleCaseSensitive), column
// types and defaults (getDBDataType, getDefaultValue), constraint names, the CASCADE word, ALTER
// TABLE parts (appendStringForAlterOperation) and indexes made with a CREATE TABLE
// (appendCreateIndexForCreateTable). Conditions are written as Criteria.toString writes them.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SqlText;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Ansi92SQLGenerator implements SQLGenerator {

    /** The part of a statement a column is written in. */
    public enum Clause {
        SELECT, WHERE, JOIN, GROUP_BY, HAVING, ORDER_BY
    }

    // ------------------------------------------------------------------ select

    @Override
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        String sql;
        if (query instanceof UnionQuery) {
            UnionQuery u = (UnionQuery) query;
            sql = "(" + getSQLForSelect(u.getLeftQuery()) + (u.isRetainDuplicateRows() ? ") UNION ALL (" : ") UNION (")
                    + getSQLForSelect(u.getRightQuery()) + ")" + orderBy(u.getSortColumns(), null);
        } else if (query instanceof SelectQuery) {
            sql = select((SelectQuery) query);
        } else {
            throw new QueryConstructionException("Not a select or union query: " + query);
        }
        return query.getRange() != null ? formSelectSQLWithRange(sql, query.getRange()) : sql;
    }

    private String select(SelectQuery q) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (q.isDistinct()) {
            sb.append("DISTINCT ");
        }
        List<Column> columns = q.getSelectColumns();
        if (columns.isEmpty()) {
            sb.append('*');
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sb.append(i > 0 ? ", " : "").append(columnSQL(c, Clause.SELECT));
            if (!"*".equals(c.getColumnName())) {
                getAliasedColumn(q, c, sb);
            }
        }
        List<Table> tables = q.getTableList();
        sb.append(" FROM ").append(tableSQL(tables.get(0)));
        for (Join j : q.getJoins()) {
            sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(tableSQL(j.getReferencedTable())).append(" ON ");
            List<String> on = new ArrayList<>();
            for (int i = 0; i < j.getBaseTableColumns().length; i++) {
                on.add(j.getBaseTableAlias() + "." + getDBSpecificColumnName(j.getBaseTableColumns()[i]) + " = "
                        + j.getReferencedTableAlias() + "." + getDBSpecificColumnName(j.getReferencedTableColumns()[i]));
            }
            if (j.getCriteria() != null) {
                on.add("(" + criteriaSQL(j.getCriteria()) + ")");
            }
            sb.append(on.isEmpty() ? "1 = 1" : String.join(" AND ", on));
        }
        if (q.getCriteria() != null) {
            sb.append(" WHERE ").append(criteriaSQL(q.getCriteria()));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null) {
            List<String> groups = new ArrayList<>();
            for (GroupByColumn gc : g.getGroupByColumns()) {
                groups.add(handleCaseSensitive(columnSQL(gc.getGroupByColumn(), Clause.GROUP_BY), gc.isCaseSensitive(),
                        gc.getGroupByColumn().getType(), gc.getGroupByColumn().isEncrypted(), Clause.GROUP_BY));
            }
            sb.append(" GROUP BY ").append(String.join(", ", groups));
            if (g.getCriteriaForHavingClause() != null) {
                sb.append(" HAVING ").append(criteriaSQL(g.getCriteriaForHavingClause()));
            }
        }
        sb.append(orderBy(q.getSortColumns(), q));
        return sb.toString();
    }

    private String orderBy(List<SortColumn> sorts, SelectQuery q) throws QueryConstructionException {
        if (sorts.isEmpty()) {
            return "";
        }
        List<String> out = new ArrayList<>();
        for (SortColumn s : sorts) {
            String text = q == null ? (s.getColumnAlias() != null ? "\"" + s.getColumnAlias() + "\"" : s.getColumnName())
                    : columnSQL(s.getColumn(), Clause.ORDER_BY);
            text = handleCaseSensitive(text, s.isCaseSensitive(), s.getColumn().getType(), s.getColumn().isEncrypted(),
                    Clause.ORDER_BY);
            out.add(text + (s.isAscending() ? " ASC" : " DESC"));
        }
        return " ORDER BY " + String.join(", ", out);
    }

    private String tableSQL(Table t) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            return "(" + getSQLForSelect(((DerivedTable) t).getSubQuery()) + ") " + t.getTableAlias();
        }
        String name = getDBSpecificTableName(t.getTableName());
        return t.getTableAlias() != null && !t.getTableAlias().equals(t.getTableName()) ? name + " " + t.getTableAlias() : name;
    }

    /** SQL of a column: its table alias and name, or its function over the columns it takes. */
    protected String columnSQL(Column c, Clause clause) throws QueryConstructionException {
        if (c.getFunctionName() != null && c.getFunction() >= 2 && c.getFunction() <= 6) {
            Column inner = c.getColumn();
            String arg = inner == c ? "*" : columnSQL(inner, clause);
            return c.getFunctionName() + "(" + arg + ")";
        }
        if (c.getFunctionName() != null) {
            return SqlText.column(c);
        }
        String text = processSimpleColumn(c, false, null, clause);
        return c.isDistinct() ? "DISTINCT " + text : text;
    }

    /**
     * SQL of a plain column in a clause: its table alias and database name. useDNColumn and the
     * query's tables are for generators that write some columns differently.
     */
    protected String processSimpleColumn(Column column, boolean useDNColumn, List<Table> tables, Clause belongsTo) {
        String name = "*".equals(column.getColumnName()) ? "*" : getDBSpecificColumnName(column.getColumnName());
        return column.getTableAlias() != null ? column.getTableAlias() + "." + name : name;
    }

    private String criteriaSQL(Criteria c) {
        return SqlText.criteria(c, null);
    }

    /** Writes " AS alias" after a select column that has an alias other than its name. */
    protected void getAliasedColumn(SelectQuery selectQuery, Column column, StringBuilder buffer) {
        String alias = column.getColumnAlias();
        if (alias != null && (!alias.equals(column.getColumnName()) || column.getFunction() != 0)) {
            buffer.append(" AS \"").append(alias).append('"');
        }
    }

    /** The column text as compared or grouped: lower-cased when the comparison ignores case. */
    protected String handleCaseSensitive(String retVal, boolean isCaseSensitive, int type, boolean isEncrypted,
            Clause columnBelongsToClause) {
        if (isCaseSensitive || columnBelongsToClause == Clause.SELECT) {
            return retVal;
        }
        return "LOWER(" + retVal + ")";
    }

    /** The select limited to the range: OFFSET / FETCH of SQL:2008 (kept in most SQL-92 databases). */
    public String formSelectSQLWithRange(String sql, Range range) throws QueryConstructionException {
        if (sql == null || range == null) {
            throw new QueryConstructionException("No SQL or no range");
        }
        StringBuilder sb = new StringBuilder(sql).append(" OFFSET ").append(Math.max(0, range.getStartIndex() - 1))
                .append(" ROWS");
        if (range.getNumberOfObjects() > 0) {
            sb.append(" FETCH NEXT ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ delete, drop, alter, create

    @Override
    public String getSQLForDelete(String tableName, Join join, Criteria criteria) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(getDBSpecificTableName(tableName));
        List<String> where = new ArrayList<>();
        if (join != null) {
            boolean base = join.getBaseTableName().equalsIgnoreCase(tableName);
            String other = base ? join.getReferencedTableName() : join.getBaseTableName();
            String[] mine = base ? join.getBaseTableColumns() : join.getReferencedTableColumns();
            String[] theirs = base ? join.getReferencedTableColumns() : join.getBaseTableColumns();
            List<String> on = new ArrayList<>();
            for (int i = 0; i < mine.length; i++) {
                on.add(getDBSpecificTableName(other) + "." + getDBSpecificColumnName(theirs[i]) + " = "
                        + getDBSpecificTableName(tableName) + "." + getDBSpecificColumnName(mine[i]));
            }
            where.add("EXISTS (SELECT 1 FROM " + getDBSpecificTableName(other) + " WHERE " + String.join(" AND ", on) + ")");
        }
        if (criteria != null) {
            where.add(criteriaSQL(criteria));
        }
        return where.isEmpty() ? sb.toString() : sb.append(" WHERE ").append(String.join(" AND ", where)).toString();
    }

    /** The word that makes a DROP TABLE drop what depends on the table. */
    protected String getCascadeString() {
        return "CASCADE";
    }

    @Override
    public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
        return "DROP TABLE " + getDBSpecificTableName(tableName) + (cascade ? " " + getCascadeString() : "");
    }

    @Override
    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
        List<String> out = new ArrayList<>();
        for (AlterOperation ao : query.getAlterOperations()) {
            StringBuilder sb = new StringBuilder("ALTER TABLE ").append(getDBSpecificTableName(query.getTableName())).append(' ');
            appendStringForAlterOperation(ao, sb);
            out.add(sb.toString());
        }
        return String.join("; ", out);
    }

    /** The part of an ALTER TABLE after the table name for one operation (columns only in SQL-92). */
    protected void appendStringForAlterOperation(AlterOperation ao, StringBuilder buffer) throws QueryConstructionException {
        switch (ao.getOperationType()) {
            case AlterOperation.ADD_COLUMN:
                buffer.append("ADD ").append(columnDefinitionSQL((ColumnDefinition) ao.getAlterObject()));
                break;
            case AlterOperation.DELETE_COLUMN:
                buffer.append("DROP COLUMN ").append(getDBSpecificColumnName((String) ao.getAlterObject()));
                break;
            case AlterOperation.MODIFY_COLUMN: {
                ColumnDefinition cd = (ColumnDefinition) ao.getAlterObject();
                buffer.append("ALTER COLUMN ").append(getDBSpecificColumnName(cd.getColumnName())).append(" SET DATA TYPE ")
                        .append(getDBDataType(cd));
                break;
            }
            case AlterOperation.RENAME_COLUMN: {
                String[] names = (String[]) ao.getAlterObject();
                buffer.append("RENAME COLUMN ").append(getDBSpecificColumnName(names[0])).append(" TO ")
                        .append(getDBSpecificColumnName(names[1]));
                break;
            }
            default:
                throw new QueryConstructionException("Alter operation " + ao.getOperationType() + " has no SQL-92 form");
        }
    }

    /** A column of a CREATE or ALTER TABLE: name, type, default and NOT NULL. */
    protected String columnDefinitionSQL(ColumnDefinition cd) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder(getDBSpecificColumnName(cd.getColumnName())).append(' ').append(getDBDataType(cd));
        if (cd.getDefaultValue() != null) {
            String def = getDefaultValue(cd.getDataType().toUpperCase(Locale.ROOT), cd.getDefaultValue());
            if (!def.isEmpty()) {
                sb.append(" DEFAULT ").append(def);
            }
        }
        if (!cd.isNullable()) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /** Statements for the table's indexes, appended after its CREATE TABLE (none in SQL-92). */
    protected void appendCreateIndexForCreateTable(StringBuilder buffer, TableDefinition tabDefn, String createTableOptions)
            throws QueryConstructionException {
    }

    protected String getConstraintName(String constraintName) {
        return constraintName;
    }

    /** The default of a column as an SQL literal. */
    protected String getDefaultValue(String dataType, Object defVal) {
        if (defVal == null) {
            return "";
        }
        if (dataType.equals("BOOLEAN")) {
            return Boolean.parseBoolean(String.valueOf(defVal)) ? "TRUE" : "FALSE";
        }
        if (dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("TINYINT")
                || dataType.equals("FLOAT") || dataType.equals("DOUBLE") || dataType.equals("DECIMAL")) {
            return String.valueOf(defVal);
        }
        return "'" + String.valueOf(defVal).replace("'", "''") + "'";
    }

    @Override
    public String getDBDataType(ColumnDefinition colDef) throws QueryConstructionException {
        String type = colDef.getDataType() == null ? "CHAR" : colDef.getDataType().toUpperCase(Locale.ROOT);
        int length = colDef.getMaxLength() > 0 ? colDef.getMaxLength() : 255;
        if (SqlText.isCommonType(type)) {
            return type;
        }
        switch (type) {
            case "CHAR":
            case "SCHAR":
                return "VARCHAR(" + length + ")";
            case "NCHAR":
                return "NATIONAL CHARACTER VARYING(" + length + ")";
            case "INTEGER":
                return "INTEGER";
            case "TINYINT":
                return "SMALLINT";
            case "BOOLEAN":
                return "BOOLEAN";
            case "FLOAT":
                return "REAL";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "DECIMAL":
                return colDef.getPrecision() > 0 ? "DECIMAL(" + length + "," + colDef.getPrecision() + ")" : "DECIMAL";
            case "DATETIME":
            case "TIMESTAMP":
                return "TIMESTAMP";
            case "BLOB":
                return "BLOB";
            default:
                throw new QueryConstructionException("Data type " + type + " of " + colDef.getColumnName() + " has no SQL-92 form");
        }
    }

    /** SQL-92 has no column encryption: encrypted columns need a database generator that has. */
    @Override
    public String getDBSpecificEncryptionString(Column column, String valueExpression) {
        throw new UnsupportedOperationException("Column encryption has no SQL-92 form (" + column + ")");
    }

    @Override
    public String getDBSpecificDecryptionString(Column column, String columnExpression) {
        throw new UnsupportedOperationException("Column decryption has no SQL-92 form (" + column + ")");
    }
}
