package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MS SQL Server flavour of the query builder. Files are copied with the bcp tool in the server's
 * bin folder, names are renamed with sp_rename, and SELECT text is paged with OFFSET/FETCH.
 */
public class MsSQLQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder {

    private static Logger logger = Logger.getLogger("O365Logger");

    public MsSQLQueryBuilder() {
        // USER and FROM are T-SQL reserved words. Each builder gets its own set, assigned here in
        // place of any inherited one.
        reservedKeyWords = new HashSet<String>();
        reservedKeyWords.add("USER");
        reservedKeyWords.add("FROM");
    }

    @Override
    public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        // encloseString is not used: bcp writes plain character data split only by the
        // terminators.
        return runBcp(selectQuery, "queryout", filePath, fieldTerminator, lineTerminator);
    }

    @Override
    public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        if (columns != null && columns.size() > 0) {
            // The out mode copies a whole table, so a column subset is wrapped in a SELECT and run
            // as queryout. Column names go in exactly as given.
            return runBcp("SELECT " + String.join(",", columns) + " FROM " + dbName + ".dbo." + tableName, "queryout", filePath, fieldTerminator, lineTerminator);
        }
        // With null or empty columns, every column is copied in table order.
        return runBcp(dbName + ".dbo." + tableName, "out", filePath, fieldTerminator, lineTerminator);
    }

    @Override
    public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString, List<String> excludeColumns, boolean isNeedPreProcess) {
        // bcp loads every column of the table in table order, so the file must hold them in that order.
        return runBcp(dbName + ".dbo." + tableName, "in", filePath, fieldTerminator, lineTerminator);
    }

    @Override
    public boolean backupTable() {
        // MS SQL makes no table backup here; callers always get false.
        return Boolean.FALSE;
    }

    @Override
    public boolean renameForeignkey(String tableName, String oldName, String newName) {
        // Constraint names are unique within a schema, so sp_rename takes the bare name as OBJECT
        // and tableName is not needed.
        return rename(oldName, newName, "OBJECT");
    }

    @Override
    public boolean renameUniqueKey(String tableName, String oldName, String newName) {
        return rename(oldName, newName, "OBJECT");
    }

    @Override
    public boolean renameIndexKey(String tableName, String oldName, String newName) {
        // Index names are only unique within their table, so sp_rename needs "table.index", e.g.
        // "Users.IX_Name" with type INDEX.
        return rename(tableName + "." + oldName, newName, "INDEX");
    }

    @Override
    public String getSelectSQL(String table, List<String> columns, String whereClause) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append(columns != null && columns.size() > 0 ? toCommaSeparatedColums(columns, false, null, false) : "*");
        query.append(" FROM ").append(table);
        if (whereClause != null && !whereClause.trim().isEmpty()) {
            query.append(" WHERE ").append(whereClause);
        }
        return query.toString();
    }

    @Override
    public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
        StringBuilder sqlQuery = new StringBuilder();
        // Each side is parenthesised so its own ORDER BY or range stays with it. UNION drops
        // duplicate rows; UNION ALL keeps them.
        sqlQuery.append("(").append(firstQuery).append(unionAll ? ") UNION ALL (" : ") UNION (").append(secondQuery).append(")");
        return sqlQuery.toString();
    }

    @Override
    public String setUnionRange(String query, int startPage, int numOfRows) {
        StringBuilder sqlString = new StringBuilder();
        // MS SQL requires an alias on a derived table, hence UNION_TABLE.
        sqlString.append("SELECT * FROM (").append(query).append(") UNION_TABLE");
        // Start page 1 with no row limit means every row, so no ORDER BY or range is added.
        if (startPage != 1 || numOfRows > 0) {
            // OFFSET needs an ORDER BY in MS SQL; the union has none of its own.
            sqlString.append(" ORDER BY (SELECT NULL)");
            appendRange(sqlString, startPage, numOfRows);
        }
        return sqlString.toString();
    }

    @Override
    public String getSelectQuery(DBQuery dbQuery) {
        StringBuilder columnClause = new StringBuilder();
        StringBuilder query = new StringBuilder(500);

        List<SortColumn> sortcolumns = dbQuery.getSortColumns();
        // With no sort columns given, rows are ordered by the first selected column ascending,
        // unless skipDefaultSort is set or no columns are selected.
        if (((sortcolumns == null) || (sortcolumns.size() < 1)) && (!dbQuery.skipDefaultSort) && (dbQuery.getColumns().size() > 0)) {
            sortcolumns = new ArrayList<SortColumn>();
            sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
        }

        if (dbQuery.columns.size() > 0) {
            for (int i = 0; i < dbQuery.columns.size(); i++) {
                Column column = dbQuery.columns.get(i);
                int function = column.getFunction();
                // A function above 0 wraps the inner column, and the inner alias is reused as the
                // output name, e.g. COUNT("ID") as "ID".
                if (function > 0) {
                    column = column.getColumn();
                    if (function == DISTINCT_FUNC) {
                        columnClause.append("DISTINCT(");
                    } else if (function == COUNT_FUNC) {
                        columnClause.append("COUNT(");
                    } else if (function == MIN_FUNC) {
                        columnClause.append("MIN(");
                    } else if (function == MAX_FUNC) {
                        columnClause.append("MAX(");
                    } else if (function == SUM_FUNC) {
                        columnClause.append("SUM(");
                    } else if (function == AVG_FUNC) {
                        columnClause.append("AVG(");
                    }
                    columnClause.append("\"" + column.getColumnAlias() + "\"");
                    columnClause.append(") as \"").append(column.getColumnAlias()).append("\"");
                } else {
                    columnClause.append("\"").append(column.getColumnAlias()).append("\"");
                }
                if ((i + 1) != dbQuery.columns.size()) {
                    columnClause.append(",");
                }
            }
        } else {
            columnClause.append("*");
        }

        StringBuilder orderByClause = new StringBuilder(100);
        if (sortcolumns != null && sortcolumns.size() > 0) {
            orderByClause.append(" ORDER BY ");
            for (int i = 0; i < sortcolumns.size(); i++) {
                SortColumn sortColumn = sortcolumns.get(i);
                // Sorting uses the quoted column aliases, so they must match the names the query
                // outputs.
                orderByClause.append("\"").append(sortColumn.getColumnAlias()).append("\"");
                orderByClause.append(sortColumn.isAscending() ? " ASC " : " DESC ");
                if ((i + 1) != sortcolumns.size()) {
                    orderByClause.append(",");
                }
            }
        }

        // Group-by and union queries are wrapped as a derived table named baseTable, so the outer
        // columns refer to the inner aliases. Group-by puts COUNT(*) as "COUNT_COLUMN" first.
        if (dbQuery.isGroupBy || dbQuery.isUnionQuery) {
            query.append("SELECT ");
            if (dbQuery.isGroupBy) {
                query.append("COUNT(*) as \"COUNT_COLUMN\",");
            }
            query.append(columnClause);
            query.append(" FROM (").append(dbQuery.query).append(") ").append(dbQuery.baseTable).append(" ");
            if (dbQuery.isGroupBy) {
                query.append(" GROUP BY ");
                for (int i = 0; i < dbQuery.groupByColumns.size(); i++) {
                    query.append("\"").append(dbQuery.groupByColumns.get(i).getColumnAlias()).append("\"");
                    if ((i + 1) != dbQuery.groupByColumns.size()) {
                        query.append(",");
                    }
                }
            }
        } else {
            // Any other query text is used as given; only ORDER BY and the range are appended.
            query.append(dbQuery.getQuery());
        }

        if (dbQuery.getRange() != null) {
            int startIndex = dbQuery.getRange().getStartIndex();
            int numOfRows = dbQuery.getRange().getNumberOfObjects();
            if (startIndex != 1 || numOfRows > 0) {
                // OFFSET must follow an ORDER BY, so ORDER BY (SELECT NULL) stands in when there
                // are no sort columns.
                query.append(orderByClause.length() > 0 ? orderByClause.toString() : " ORDER BY (SELECT NULL)");
                appendRange(query, startIndex, numOfRows);
                return query.toString();
            }
        }
        // Without a range, ORDER BY is added only when there are sort columns.
        query.append(orderByClause);
        return query.toString();
    }

    /** OFFSET/FETCH for a 1-based start row; no FETCH when every remaining row is wanted. */
    private void appendRange(StringBuilder query, int startIndex, int numOfRows) {
        // Start 11 with 10 rows gives OFFSET 10 ROWS FETCH NEXT 10 ROWS ONLY. A start of 0 or
        // below becomes OFFSET 0.
        query.append(" OFFSET ").append(Math.max(startIndex - 1, 0)).append(" ROWS");
        if (numOfRows > 0) {
            query.append(" FETCH NEXT ").append(numOfRows).append(" ROWS ONLY");
        }
    }

    private boolean rename(String oldName, String newName, String objectType) {
        Connection connection = null;
        CallableStatement statement = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            // sp_rename takes (current name, new name, object type). Any failure is logged and
            // reported as false, and the connection is closed either way.
            statement = connection.prepareCall("{call sp_rename(?, ?, ?)}");
            statement.setString(1, oldName);
            statement.setString(2, newName);
            statement.setString(3, objectType);
            statement.execute();
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        } finally {
            DBUtil.safeClose(null, null, statement, null, connection);
        }
    }

    /** Runs bcp for a table or query (in, out or queryout) against the product database. */
    private boolean runBcp(String source, String direction, String filePath, String fieldTerminator, String lineTerminator) {
        try {
            List<String> command = new ArrayList<>();
            // Doubled backslashes in bcpDir are collapsed, e.g. "C:\\Tools" becomes "C:\Tools".
            command.add(bcpDir.replace("\\\\", "\\") + File.separator + "bcp");
            command.add(source);
            command.add(direction);
            command.add(filePath);
            command.add("-c");
            // -c copies as character data. A null field terminator falls back to FIELD_LIMITER; an
            // empty or null line terminator leaves bcp's own default.
            command.add("-t" + (fieldTerminator == null ? FIELD_LIMITER : fieldTerminator));
            if (lineTerminator != null && !lineTerminator.isEmpty()) {
                command.add("-r" + lineTerminator);
            }
            command.add("-S");
            // Server forms: "host", "host\instance", or with a port "host\instance,1433".
            command.add(dbHost + (dbInstance != null ? "\\" + dbInstance : "") + (dbPort != null ? "," + dbPort : ""));
            command.add("-d");
            command.add(dbName);
            if (isWinAuth) {
                // -T connects as the account this process runs under, so no user or password is
                // passed.
                command.add("-T");
            } else {
                command.add("-U");
                command.add(dbUser);
                command.add("-P");
                command.add(dbPassword);
            }
            // Output is merged and discarded so a full pipe cannot stall bcp; only the exit code
            // is reported. waitFor blocks with no timeout.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                logger.log(Level.INFO, "bcp " + direction + " of " + source + " ended with " + exitCode);
            }
            return exitCode == 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to run bcp " + direction + " for " + source, e);
            return false;
        }
    }
}
