/*
 * Builds PostgreSQL-specific SQL text for CSV export and import, deduplicating inserts, unions and
 * paged selects, and runs the COPY statements itself. Exports send a server-side COPY ... TO a
 * file path through DBUtil. Imports stream a local file over a new JDBC connection through the
 * driver's CopyManager, using connection settings the class inherits. All three COPY methods share
 * the same CSV options: the given delimiter or '|', backslash escape, \N as null and a header row.
 * getSelectQuery wraps a prebuilt query string from DBQuery with grouping, ordering and
 * LIMIT/OFFSET paging, while several interface methods only report false or null.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class PostgresQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder {

    private static Logger logger = Logger.getLogger("O365Logger");


    public PostgresQueryBuilder() {
        // Assigns a new set, so USER and FROM are its only entries right after construction.
        reservedKeyWords = new HashSet<String>();
        reservedKeyWords.add("USER");
        reservedKeyWords.add("FROM");
    }

    @Override
    public boolean copySelectToFile(String selectQuery, String filePath,
                                    String fieldTerminator, String lineTerminator, String encloseString) {
        // The COPY runs on the database server, so filePath names a file on the server host. For
        // 'select id from t' and /tmp/a.csv the text starts copy  (select id from t) to
        // '/tmp/a.csv' WITH CSV DELIMITER '|'.
        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(" (");
        query.append(selectQuery);
        query.append(") to ");
        query.append("\'");
        // Single quotes in the path are doubled so it stays one SQL string literal, e.g. a'b
        // becomes a''b.
        query.append(escapeFilePath(filePath));
        query.append("'");
        if (fieldTerminator == null) {
            fieldTerminator = "|";
        }

        // Backslash escape and \N as null match the options copyFileToTable uses, so a file
        // written here can be loaded back there, and HEADER writes a column name row first.
        query.append(" WITH CSV DELIMITER ").append("\'").append(fieldTerminator).append("\'")
                .append("  ESCAPE '\\'").append(" NULL '\\N' ").append(" HEADER");

        Integer rows = DBUtil.executeUpdateQuery(query.toString());

        // A null or -99 result from DBUtil counts as failure, and any other count, including zero
        // rows, counts as success.
        if (rows == null || rows == -99) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    @Override
    public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        // Same export as copySelectToFile but for a whole table, optionally limited to the listed
        // columns in list order, and run through DBUtil.executeQuery with a true flag instead of
        // executeUpdateQuery.
        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(tableName);

        // A null or empty columns list exports every column of the table.
        if (columns != null && columns.size() > 0) {
            String columnClause = formColumnClause(columns);
            query.append("(").append(columnClause).append(")");
        }

        query.append(" to ");
        query.append("\'");
        query.append(escapeFilePath(filePath));
        query.append("'");
        if (fieldTerminator == null) {
            fieldTerminator = "|";
        }
        query.append(" WITH CSV DELIMITER ").append("\'").append(fieldTerminator).append("\'")
                .append("  ESCAPE '\\'").append(" NULL '\\N' ").append(" HEADER");

        Integer rows = DBUtil.executeQuery(query.toString(), Boolean.TRUE);
        if (rows == null || rows == -99) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /*
     * Loads the CSV file into the table through the PostgreSQL COPY ... FROM STDIN command.
     * When columns are excluded, only the columns present in the CSV header are copied.
     */
    @Override
    public boolean copyFileToTable(String tableName, List<String> columns,
                                   String filePath, String fieldTerminator, String lineTerminator, String encloseString, List<String> excludeColumns, boolean isNeedPreProcess) {
        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(tableName);

        // Without a column list the file's fields must follow the table's own column order, since
        // PostgreSQL only skips the header line on input and does not match it by name.
        if (columns != null && columns.size() > 0) {
            String columnClause = null;
            // When some columns are excluded, the CSV may lack them. Only the columns whose
            // lowercased name appears in the file header are kept, in the order of the columns
            // list. The header is read with fieldTerminator, or '|' when none is given.
            if (excludeColumns != null && excludeColumns.size() > 0) {
                List<String> selectedColumns = new ArrayList<>();
                try {
                    // For example, columns [Id, Name, Extra] with header keys id and name give the
                    // clause Id,Name.
                    Map<String, Integer> headers = CommonUtil.getCSVHeaders(filePath, fieldTerminator != null ? fieldTerminator.charAt(0) : '|');
                    for (String column : columns) {
                        if (headers.containsKey(column.toLowerCase())) {
                            selectedColumns.add(column);
                        }
                    }
                    columnClause = formColumnClause(selectedColumns);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while fetching CSV Header : ", e);
                    // Any failure while reading the header, including an empty fieldTerminator
                    // making charAt(0) throw, falls back to every listed column.
                    columnClause = formColumnClause(columns);
                }

            } else {
                // Without exclusions the list is joined by the inherited toCommaSeparatedColums
                // rather than formColumnClause.
                columnClause = toCommaSeparatedColums(columns, false, null, false);
            }

            query.append("(");
            query.append(columnClause);
            query.append(")");
        }

        // STDIN makes the server read rows from the stream handed to copyIn below, so unlike the
        // exports, filePath is read on this host.
        query.append(" from ")
                .append(" STDIN ");
        if (fieldTerminator == null) {
            fieldTerminator = "|";
        }

        query.append(" WITH CSV DELIMITER ").append("\'").append(fieldTerminator).append("\'")
                .append(" ESCAPE ").append("'\\'").append(" NULL '\\N' ").append(" HEADER");

        Integer rowsCount = null;

        try (InputStream freader = new FileInputStream(filePath);) {
            // CopyManager needs the driver's BaseConnection, so the connection is cast; with a
            // driver of another type the cast throws, and the catch below turns that into a false
            // result.
            try (Connection connection = DriverManager.getConnection(connectionURL, dbUser, dbPassword);) {
                BaseConnection pgcon = (BaseConnection) connection;

                { // Copy data from CSV file
                    CopyManager mgr = new CopyManager(pgcon);
                    CommonConstants.logger.log(Level.FINEST, "PGSQL Copy query: {0} {1}", new Object[]{tableName, query});
                    // copyIn streams the whole file and returns the loaded row count as a long,
                    // narrowed here to int.
                    Long copyCount = mgr.copyIn(query.toString(), freader);

                    rowsCount = copyCount.intValue();
                }
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "", e);
        }
        // A failure opening the file, connecting or copying is only logged and leaves rowsCount
        // null, which reports false.
        if (rowsCount == null || rowsCount == -99) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public boolean backupTable() {
        return Boolean.FALSE;
    }

    @Override
    public boolean renameForeignkey(String tableName, String oldName, String newName) {
        boolean isSuccess = true;
        try {
            // Both names are lowercased and double quoted to match PostgreSQL's lowercase folding
            // of unquoted identifiers, e.g. FK_A to FK_B becomes RENAME CONSTRAINT "fk_a" TO
            // "fk_b". Only an exception, such as a null name, yields false.
            String query = "ALTER TABLE " + tableName + " RENAME CONSTRAINT \"" + oldName.toLowerCase() + "\" TO \"" + newName.toLowerCase() + "\";";
            DBUtil.executeQuery(query);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public boolean renameUniqueKey(String tableName, String oldName, String newName) {
        return Boolean.FALSE;
    }

    @Override
    public boolean renameIndexKey(String tableName, String oldName, String newName) {
        return Boolean.FALSE;
    }

    @Override
    public String getSelectSQL(String table, List<String> columns, String whereClause) {
        return null;
    }

    /** One row per source PK through DISTINCT ON, which keeps columns of every type. */
    @Override
    public String insertIntoTableGroupBy(String destTable, List<String> columns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK) {
        // Source columns default to the destination columns when none are given, so the two lists
        // pair up by position.
        List<String> selectColumns = (sourceColumns != null && sourceColumns.size() > 0) ? sourceColumns : columns;
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append(destTable);
        if (columns != null && columns.size() > 0) {
            query.append("(").append(toCommaSeparatedColums(columns, false, sourcePK, true)).append(")");
        }
        // DISTINCT ON without an ORDER BY keeps whichever row per sourcePK value PostgreSQL reads
        // first.
        query.append(" ( select DISTINCT ON (").append(escapeColumnNames(sourcePK)).append(") ");
        query.append(selectColumns != null && selectColumns.size() > 0 ? toCommaSeparatedColums(selectColumns, false, sourcePK, true) : "*");
        query.append(" from ").append(sourceTable);
        // The NOT EXISTS check skips source keys already in destTable; e.g. destination ids {1,2}
        // and source ids {2,3,3} insert one row for id 3, so a rerun adds nothing.
        query.append(" where not exists (select ").append(destPK).append(" from ").append(destTable);
        query.append(" where ").append(sourceTable).append(".").append(sourcePK).append("=").append(destTable).append(".").append(destPK).append("));");
        return query.toString();
    }

    @Override
    public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
        // Each operand and the whole result are parenthesized so the text can nest as a subquery
        // or go to setUnionRange; e.g. a and b without unionAll give ((a) UNION (b)). UNION drops
        // duplicate rows, UNION ALL keeps them.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("(");
        if (unionAll) {
            sqlQuery.append("(").append(firstQuery).append(") UNION ALL (").append(secondQuery).append(")");
        } else {
            sqlQuery.append("(").append(firstQuery).append(") UNION (").append(secondQuery).append(")");
        }
        sqlQuery.append(")");

        return sqlQuery.toString();
    }

    @Override
    public String setUnionRange(String query, int startPage, int numOfRows) {
        // startPage acts as a 1-based row index, since OFFSET is startPage - 1. Start 11 with 10
        // rows gives LIMIT 10 OFFSET 10, start 5 with 0 rows gives LIMIT ALL OFFSET 4, start 1
        // with 0 rows appends nothing, and a start below 1 adds LIMIT but no OFFSET.
        StringBuilder sqlString = new StringBuilder();
        sqlString.append("(").append(query).append(")");
        if (startPage != 1 || numOfRows > 0) {
            sqlString.append(" LIMIT ");
            sqlString.append(numOfRows <= 0 ? "ALL" : String.valueOf(numOfRows));
            if (startPage > 1) {
                sqlString.append(" OFFSET ").append(startPage - 1);
            }
        }
        return sqlString.toString();
    }

    /**
     * Joins names with commas, without spaces or quoting; an empty list gives an empty string.
     */
    public String formColumnClause(List<String> columns) {
        StringBuilder selectClause = new StringBuilder();

        for (int i = 0; i < columns.size(); i++) {
            selectClause.append(columns.get(i));
            if ((i + 1) < columns.size()) {
                selectClause.append(",");
            }
        }

        return selectClause.toString();
    }

    public String escapeFilePath(String filePath) {
        // replaceAll takes a regex, but a single quote has no special meaning there, so each one
        // is doubled literally.
        return filePath.replaceAll("'", "''");
    }

    @Override
    public String getSelectQuery(DBQuery dbQuery) {
        // Columns, sort columns and group-by columns are all written as double-quoted aliases, so
        // in PostgreSQL they are case-sensitive and must match the column names the wrapped query
        // produces.
        StringBuilder selectClause = new StringBuilder(400);
        StringBuilder columnClause = new StringBuilder();
        StringBuilder groupByClause = new StringBuilder();
        StringBuilder query = new StringBuilder(500);

        List<SortColumn> sortcolumns = dbQuery.getSortColumns();

        // Without explicit sort columns, results are ordered by the first query column, ascending,
        // unless skipDefaultSort is set. No default sort is added when the column list is empty.
        if (((sortcolumns == null) || (sortcolumns.size() < 1)) && (!dbQuery.skipDefaultSort) && (dbQuery.getColumns().size() > 0)) {
            sortcolumns = new ArrayList<SortColumn>();
            sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
        }

        if (dbQuery.columns.size() > 0) {
            for (int i = 0; i < dbQuery.columns.size(); i++) {
                Column column = dbQuery.columns.get(i);
                int function = column.getFunction();
                // Codes 1 to 6 wrap the inner column in DISTINCT, COUNT, MIN, MAX, SUM or AVG and
                // keep the inner alias as the output name, e.g. code 2 on alias cnt gives
                // COUNT("cnt") as "cnt".
                if (function > 0) {
                    column = column.getColumn();
                    if (function == 1) {
                        columnClause.append("DISTINCT(");
                    } else if (function == 2) {
                        columnClause.append("COUNT(");
                    } else if (function == 3) {
                        columnClause.append("MIN(");
                    } else if (function == 4) {
                        columnClause.append("MAX(");
                    } else if (function == 5) {
                        columnClause.append("SUM(");
                    } else if (function == 6) {
                        columnClause.append("AVG(");
                    }

                    columnClause.append("\"" + column.getColumnAlias() + "\"");
                    columnClause.append(") as \"").append(column.getColumnAlias()).append("\"");
                } else {
                    columnClause.append("\"");
                    columnClause.append(column.getColumnAlias());
                    columnClause.append("\"");
                }

                if ((i + 1) != dbQuery.columns.size()) {
                    columnClause.append(",");
                }
            }
        } else {
            columnClause.append("*");
        }

        StringBuilder orderByClause = new StringBuilder(100);

        List<SortColumn> sortCols = sortcolumns;

        if (sortCols != null && sortCols.size() > 0) {

            // Each sort column gets ASC or DESC from isAscending, with commas between entries.
            orderByClause.append(" ORDER BY ");

            for (int i = 0; i < sortCols.size(); i++) {

                SortColumn sortColumn = sortCols.get(i);
                orderByClause.append("\"");
                orderByClause.append(sortColumn.getColumnAlias());
                orderByClause.append("\"");

                if (sortColumn.isAscending()) {
                    orderByClause.append(" ASC ");
                } else {
                    orderByClause.append(" DESC  ");
                }

                if ((i + 1) != sortCols.size()) {
                    orderByClause.append(",");
                }

            }
        }


        // groupByColumns must be non-null whenever isGroupBy is set, or the size call throws.
        if (dbQuery.isGroupBy) {
            groupByClause.append(" GROUP BY ");
            for (int i = 0; i < dbQuery.groupByColumns.size(); i++) {

                Column column = dbQuery.groupByColumns.get(i);
                groupByClause.append("\"");
                groupByClause.append(column.getColumnAlias());
                groupByClause.append("\"");

                if ((i + 1) != dbQuery.groupByColumns.size()) {
                    groupByClause.append(",");
                }

            }
        }

        // For grouping or unions, dbQuery.query becomes a derived table aliased by baseTable under
        // an outer SELECT of the column clause, and grouping adds a COUNT(*) column named
        // COUNT_COLUMN. E.g. query select a from t, baseTable T, column and group-by a give SELECT
        // COUNT(*) as "COUNT_COLUMN","a" FROM (select a from t) T  GROUP BY "a" ORDER BY "a" ASC.
        // Otherwise the query text is used unchanged.
        if (dbQuery.isGroupBy || dbQuery.isUnionQuery) {

            selectClause.append("SELECT ");

            if (dbQuery.isGroupBy) {
                selectClause.append("COUNT(*) as \"COUNT_COLUMN\",");
            }

            selectClause.append(columnClause);

            selectClause.append(" FROM (");
            selectClause.append(dbQuery.query);
            selectClause.append(") ");
            selectClause.append(dbQuery.baseTable);
            selectClause.append(" ");

            if (dbQuery.isGroupBy) {
                selectClause.append(groupByClause);
            }

            query.append(selectClause);
        } else {
            query.append(dbQuery.getQuery());
        }

        // ORDER BY follows GROUP BY and precedes LIMIT, the clause order PostgreSQL requires.
        query.append(orderByClause);

        // Paging follows the same rules as setUnionRange: the start index is 1-based, a
        // non-positive row count becomes LIMIT ALL, and start 1 with no row count adds nothing.
        if (dbQuery.getRange() != null) {
            int startIndex = dbQuery.getRange().getStartIndex();
            int numOfRows = dbQuery.getRange().getNumberOfObjects();
            if (startIndex != 1 || numOfRows > 0) {
                query.append(" LIMIT ");
                query.append(numOfRows <= 0 ? "ALL" : String.valueOf(numOfRows));
                if (startIndex > 1) {
                    query.append(" OFFSET ").append(startIndex - 1);
                }

            }
        }

        return query.toString();
    }

}
