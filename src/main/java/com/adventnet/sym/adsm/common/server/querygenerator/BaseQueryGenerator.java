package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * @See QueryGenerator
 **/

public abstract class BaseQueryGenerator implements QueryGenerator {

    //this could be either single quotes or double quotes depending on the database used.
    public static String ESCAPED_STRING = "\"";

    /**
     * Gets add index query.
     *
     * @param tableName  the tableName
     * @param indexName  the indexName
     * @param columnName the columnName to be indexed
     * @param columnSize the columnSize (not used here)
     */
    public String getAddIndexQuery(String tableName, String indexName, String columnName, int columnSize) {
        StringBuilder sb = new StringBuilder();
        // Names are joined as given; columnSize has no effect on the statement.
        sb.append("CREATE INDEX " + indexName + " ON " + tableName + "(" + columnName + ")");
        return sb.toString();
    }

    /**
     * Gets Insert Query
     *
     * @param targetTableName The target table name
     * @param tempTableName   The temt table name
     * @param columns         list of colums
     * @param criteriaField   criteria for inner join of the tables with left outer join
     */
    public String getInsertQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        sb.append("INSERT INTO " + targetTableName + "(");
        sb1.append("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",");
                sb1.append(",");
            }
            // The target column list and the select list are built in the same pass, so each
            // column lines up with the temp column of the same name.
            sb.append(getDBSpecificColumnName(columns.get(i)));
            sb1.append(tempTableName + ".");
            sb1.append(getDBSpecificColumnName(columns.get(i)));
        }
        sb1.append(" FROM " + tempTableName);
        sb.append(") " + sb1.toString());
        if (criteriaField != null) {
            // The NOT EXISTS check skips temp rows that already have a match in the target, so
            // criteriaField must refer to both tables to act as a per-row test.
            sb.append(" WHERE NOT EXISTS ( SELECT * FROM " + targetTableName + " WHERE " + criteriaField + " )");
        }
        return sb.toString();
    }

    /**
     * Get UpdateQuery
     *
     * @param targetTableName The target table name
     * @param tempTableName   The temt table name
     * @param columns         list of colums
     * @param criteriaField   criteria for inner join of the tables with left outer join
     * @param objectClass     nothing
     * @param primaryColumns  columns collected from primary data source.
     */
    public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField, String objectClass, List<String> primaryColumns) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);

            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE " + targetTableName + " SET ");
            boolean updateReqd = false;
            for (int i = 0; i < columns.size(); i++) {
                // Columns from the primary source are never overwritten here; only the other
                // columns get a SET entry.
                if (!primaryColumns.contains(columns.get(i))) {
                    // Only non primary sources will be update
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
                    String dataType = colDef.getDataType();
                    String columnName = colDef.getColumnName();
                    sb.append(getDBSpecificColumnName(columns.get(i)) + "=");
                    sb.append("CASE WHEN ");
                    sb.append(tempTableName + ".");
                    // Integer columns other than GROUPTYPE count as set when the temp value is above
                    // -1, so a temp value of -1 or below keeps the target value. Every other
                    // column, GROUPTYPE included, is taken from the temp table only when it is not
                    // NULL.
                    if ((dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")) && !columnName.equalsIgnoreCase("GROUPTYPE")) {
                        sb.append(getDBSpecificColumnName(columns.get(i)) + ">-1 THEN ");
                    } else {
                        sb.append(getDBSpecificColumnName(columns.get(i)) + " IS NOT NULL THEN ");
                    }
                    sb.append(tempTableName + ".");
                    sb.append(getDBSpecificColumnName(columns.get(i)) + " ELSE ");
                    sb.append(targetTableName + ".");
                    sb.append(getDBSpecificColumnName(columns.get(i)) + " END,");
                    updateReqd = true;
                }
            }
            // If every column is primary there is nothing to set, and null is returned instead of
            // a query.
            if (!updateReqd) { //atleast one column should be non primary to generate update query
                return null;
            }
            //To remove the last comma, replace it with a space
            sb.replace(sb.lastIndexOf(","), sb.length(), " ");
            sb.append(" FROM " + tempTableName);
            sb.append(" WHERE ");
            sb.append(criteriaField);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Retrieve MDC Update Query.
     *
     * @param targetTableName target table name.
     * @param tempTableName   temp table name.
     * @param columnList      column list
     * @param criteriaField   criteria for inner join of the tables with left outer join.
     */
    public String getMDCUpdateQuery(String targetTableName, String tempTableName, List<String> columnList, String criteriaField) {
        StringBuilder sb = new StringBuilder("UPDATE " + targetTableName + " SET ");
        StringBuilder temp = new StringBuilder();

        for (int i = 0; i < columnList.size(); i++) {
            String column = columnList.get(i);
            if (temp.length() > 0) {
                temp.append(",");
            }
            temp.append(column + "=");
            if (column.equalsIgnoreCase("LAST_LOGON_TIME") || column.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || column.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
                // These three columns are copied only when the temp row has the later
                // LAST_LOGON_TIME, so the logon time and the values that go with it always come
                // from the same row. The query relies on both tables having LAST_LOGON_TIME.
                temp.append("(CASE WHEN " + targetTableName + ".LAST_LOGON_TIME <" +
                        tempTableName + ".LAST_LOGON_TIME THEN " + tempTableName + "." + column
                        + " ELSE " + targetTableName + "." + column + " END)");

            } else if (column.equalsIgnoreCase("BAD_PASSWORD_TIME")) {
                // The later bad password time wins, for example target 100 and temp 250 give 250.
                temp.append("(CASE WHEN " + targetTableName + "." + column + " < " +
                        tempTableName + "." + column + " THEN " + tempTableName + "." + column
                        + " ELSE " + targetTableName + "." + column + " END)");

            } else if (column.equalsIgnoreCase("LOGON_COUNT") || column.equalsIgnoreCase("BAD_PASSWORD_COUNT")) {
                // Counts are added, not replaced, so target 3 and temp 2 give 5. Running the same
                // update twice adds the temp counts twice.
                temp.append("(" + targetTableName + "." + column + "+ " + tempTableName + "." + column + ")");
            } else {
                // Any other column simply takes the temp table's value.
                temp.append(tempTableName + ".");
                temp.append(getDBSpecificColumnName(column));
            }
        }
        sb.append(temp);
        // criteriaField is appended without a null check, so a null criteria produces the text
        // "WHERE null".
        sb.append(" FROM " + tempTableName + " WHERE " + criteriaField);
        return sb.toString();
    }

    /**
     * Gets Insert Query for Result Table
     *
     * @param targetTableName The Target Table Name
     * @param tempTableName   the Temp Table Name
     * @param columnOrder     columns to be inserted in table
     * @param criteriaField   criteria for inner join of the tables with left outer join
     */
    public String getInsertQueryForResultTable(String targetTableName, String tempTableName, String columnOrder, String criteriaField) {
        // DISTINCT keeps duplicate temp rows from being inserted twice. columnOrder must list the
        // columns in the target table's own order, because no column list is given.
        String query = "INSERT INTO " + targetTableName + " SELECT DISTINCT " + columnOrder + "  FROM " + tempTableName;
        if (criteriaField != null) {
            // This leaves out temp rows for which criteriaField finds a matching target row.
            query = query + " WHERE NOT EXISTS ( SELECT 1 FROM " + targetTableName + " WHERE " + criteriaField + ")";
        }
        return query;
    }

    /**
     * Gets File Delimiter
     *
     * @return File Delimiter
     */
    public String getFieldDelimiter() {
        return ("\t");
    }

    /**
     * Gets File Encoding.
     *
     * @return File Encoding.
     */
    public String getFileEncoding() {
        // The encoding follows the JVM default, so it can differ from one host to another.
        return System.getProperty("file.encoding");
    }

    /**
     * Gets the DB NULL value
     *
     * @return the null marker \N
     */
    public String getDBNullValue() {

        // This is the \N marker that tab-delimited bulk loads read as NULL.
        return "\\N";

    }

    /**
     * Gets the Unique Id.
     *
     * @return null
     */
    public String getUniqueId() {
        return null;
    }

    /**
     * Gets Union Query
     *
     * @param startIndex   The Start Index
     * @param numOfObjects The Number of Objects
     * @param sortColumn   The Column to be Sorted
     * @param ascending    Ascending/Descending Order
     * @param queryList    The List of Queries
     */
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn, boolean ascending, ArrayList queryList) {
        return getUnionQuery(startIndex, numOfObjects, sortColumn, ascending, queryList, false);
    }

    /**
     * Gets Union Query
     *
     * @param startIndex   The Start Index
     * @param numOfObjects The Number of Objects
     * @param sortColumn   The Column to be Sorted
     * @param ascending    Ascending/Descending Order
     * @param queryList    The List of Queries
     */
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn, boolean ascending, ArrayList queryList, boolean unionAll) {
        String queryString = null;
        try {
            StringBuffer queryBuffer = new StringBuffer();
            String unionString = " UNION ";
            if (unionAll) {
                unionString = " UNION ALL ";
            }
            // The list needs at least two queries; with fewer, get(1) throws, the exception is
            // only printed, and the method returns null.
            queryBuffer.append(queryList.get(0) + unionString + queryList.get(1));
            if (queryList.size() > 2) {
                for (int q = 2; q < queryList.size(); q++) {
                    queryBuffer.append(unionString + queryList.get(q));
                }
            }
            // Only the sort column is quoted, with embedded double quotes doubled, so the ORDER BY
            // always names one identifier. The queries in the list are joined exactly as given.
            queryBuffer.append(" ORDER BY \"" + String.valueOf(sortColumn).replace("\"", "\"\"") + "\"");
            if (ascending) {
            } else {
                queryBuffer.append(" DESC");
            }
            // A count of zero or less leaves out LIMIT, so every row from the offset on is
            // returned.
            if (numOfObjects > 0) {
                queryBuffer.append(" LIMIT " + numOfObjects);
            }
            if (startIndex > 0) {
                // startIndex is 1-based, so a start of 1 gives OFFSET 0 and a start of 11 with
                // numOfObjects 10 gives LIMIT 10 OFFSET 10. Zero or negative values also give
                // OFFSET 0.
                queryBuffer.append(" OFFSET " + (startIndex - 1));
            } else {
                queryBuffer.append(" OFFSET 0");
            }
            queryString = queryBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryString;
    }

    /**
     * Gets DB Specific Column Name
     *
     * @param columnName The Column Name
     */
    public String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    /**
     * Gets Escaped String
     *
     * @param value The Input String
     */
    public String getEscapedString(Object value) {
        String quotedString = ESCAPED_STRING + EscapeUtil.getEscapedString(value) + ESCAPED_STRING;
        return quotedString;
    }

    /**
     * Gets Escaped String
     *
     * @param value The Input Object
     * @param q     StringBuilder
     */

    public void getEscapedString(Object value, StringBuilder q) {
        // This appends the same quoted text as the one-argument form, without building a separate
        // string.
        q.append(ESCAPED_STRING);
        q.append(EscapeUtil.getEscapedString(value));
        q.append(ESCAPED_STRING);
    }

    /**
     * Dumps Data into the Table
     *
     * @param sql The Sql Query
     */
    public void dumpData(String sql) {
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
            con = rapi.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
        } catch (Exception exp) {
            // Failures are only printed and not passed to the caller; the finally block still
            // closes the statement and connection.
            exp.printStackTrace();
            return;
        } finally {
            DBUtil.closeStmtAndConnection(stmt, con);
        }
    }

    /**
     * Get Update Query for Temp Table.
     *
     * @param targetTableName   target tableName.
     * @param baseTableName     base table name.
     * @param tempTableColumns  temp table column.
     * @param baseTableColumns  base table column.
     * @param criteriaString:   criteria.
     * @param joinReferenceCol: join condition.
     */
    public String updateTempTable(String targetTableName, String baseTableName, List<String> tempTableColumns, List<String> baseTableColumns, String criteriaString, String joinReferenceCol) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + targetTableName + " SET ");
        for (int i = 0; i < tempTableColumns.size(); i++) {
            sb.append(tempTableColumns.get(i) + "=");
            sb.append(baseTableName + "." + baseTableColumns.get(i) + ",");
        }
        // This assumes at least one column; with an empty list lastIndexOf returns -1 and replace
        // throws. baseTableColumns must be at least as long as tempTableColumns, since they are
        // paired by index.
        sb.replace(sb.lastIndexOf(","), sb.length(), " ");
        sb.append(" FROM " + baseTableName);
        // The join condition and the criteria are joined with AND when both are present; when both
        // are null the update has no WHERE and covers every row joined from the base table.
        if (joinReferenceCol != null && criteriaString != null) {
            sb.append(" WHERE " + joinReferenceCol + " AND " + criteriaString);
        } else if (joinReferenceCol != null && criteriaString == null) {
            sb.append(" WHERE " + joinReferenceCol);
        } else if (joinReferenceCol == null && criteriaString != null) {
            sb.append(" WHERE " + criteriaString);
        }
        return sb.toString();
    }

    /**
     * Get insert query to insert data from temp table to base table.
     *
     * @param targetTableName: target tablename.
     * @param tempTableName:   temp table name.
     * @param columnOrder:     column list.
     * @param criteriaString:  criteria.
     */
    public String insertIntoBaseTable(String targetTableName, String tempTableName, String columnOrder, String criteriaString) {

        // With no criteria, every temp row is inserted, including any already in the target.
        String query = "INSERT INTO " + targetTableName + " SELECT " + columnOrder + "  FROM " + tempTableName;

        if (criteriaString != null) {
            query = query + " WHERE " + criteriaString;
        }

        System.currentTimeMillis();

        return query;
    }

    /**
     * Get delete query to delete data from base table.
     *
     * @param targetTableName:    target tableName.
     * @param tempTableName:      temp tableName.
     * @param criteriaString      criteria.
     * @param joinReferenceCol: join column.
     */
    public String deleteFromBaseTable(String targetTableName, String tempTableName, String criteriaString, String joinReferenceCol) {
        // Target rows are deleted when they match a temp row on joinReferenceCol; the column must
        // have the same name in both tables.
        String query = "DELETE " + targetTableName + " FROM " + targetTableName + " INNER JOIN " + tempTableName + " ON " + targetTableName + "." + joinReferenceCol + " = " + tempTableName + "." + joinReferenceCol;
        if (criteriaString != null) {
            query = query + " WHERE " + criteriaString;
        }
        return query;
    }

    /**
     * Delete from SID  Table using the passed sid identifier
     *
     * @param tableName
     * @param sidIdentifier
     */
    public void deleteFromSIDTable(String tableName, int sidIdentifier) {
        String query = "DELETE FROM " + tableName + " WHERE SID_IDENTIFIER=" + Integer.toString(sidIdentifier);
        DBUtil.executeQuery(query);
    }

    public String deleteDuplicateRowsOfGuid(String tableName, String groupByColumn, String onColumn) {
        // Keeps only the row with the highest onColumn value per groupByColumn value
        String query = "DELETE t1 from " + tableName + " AS t1 INNER JOIN (";
        query = query + "SELECT max(" + onColumn + ") AS MAX_ID, " + groupByColumn + " FROM " + tableName + " GROUP BY " + groupByColumn;
        query = query + ") as t2 ON t1." + onColumn + "!=t2.MAX_ID WHERE t1." + groupByColumn + "=t2." + groupByColumn;
        return query;
    }

    public String getRenameConstraintQuery(String tableName, String oldColumnName, String newColumnName) {
        return null;
    }
}
