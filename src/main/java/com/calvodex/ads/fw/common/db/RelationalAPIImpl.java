/*
 * Implements RelationalAPIAdapter on the RelationalAPI singleton. The count methods go through
 * getTotalCountFromQuery, which rewrites a query into a single COUNT select, and getCount, which
 * runs a query on its own connection and reads either the first value or, for a grouped query, the
 * number of result rows. Each public long-returning method turns a null count into -1. The
 * executeQuery methods run on a given or newly opened connection and hand back the open DataSet,
 * so the caller closes it.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Implemented the RelationalAdapter referring to standard persistence mechanism in Adventnet.
 */

public class RelationalAPIImpl implements RelationalAPIAdapter {

    /**
     * Used only by the two executeQuery methods, which log failures here instead of throwing.
     */
    private static final Logger LOGGER = Logger.getLogger(RelationalAPIImpl.class.getName());

    /**
     * Counts with COUNT(*), since a null table and "*" column are passed on; -1 means no count
     * could be read.
     */
    @Override
    public long getTotalCount(final SelectQuery passedQuery) {

        final Object dummyValue = getTotalCountFromQuery(passedQuery, null, "*", false);
        return dummyValue == null ? -1L : Long.parseLong(dummyValue.toString());
    }

    /**
     * The query runs as passed, so the result is the first column of the first row unless the
     * query groups, in which case it is the number of groups.
     */
    @Override
    public long getRowCount(final SelectQuery passedQuery) {

        final Object dummyValue = getCount(passedQuery);
        return dummyValue == null ? -1L : Long.parseLong(dummyValue.toString());
    }

    @Override
    public long getTotalCount(final SelectQuery passedQuery, final String tableName, final String columnName, final boolean isDistinct) {

        final Object dummyValue = getTotalCountFromQuery(passedQuery, tableName, columnName, isDistinct);
        return dummyValue == null ? -1L : Long.parseLong(dummyValue.toString());
    }

    /**
     * This method returns the total number of rows in the table matching the given criteria.
     * The query should contain only the join criteria and the search criteria.
     *
     * @param passedQuery the select query.
     * @param tableName   the table.
     * @param columnName  the identity column.
     * @param isDistinct  whether to count only distinct values or all values.
     * @return the count.
     */
    public static Object getTotalCountFromQuery(SelectQuery passedQuery, final String tableName, final String columnName, final boolean isDistinct) {

        // A null query is rejected before the clone below is attempted.
        if (passedQuery == null) {
            throw new IllegalArgumentException("Invalid  parameter");
        }
        final SelectQuery selectQuery = (SelectQuery) passedQuery.clone();
        // Ordering cannot change a count, so sort columns are dropped from the clone.
        final ArrayList<SortColumn> sortColumns = (ArrayList) selectQuery.getSortColumns();
        for (final SortColumn column : sortColumns) {
            selectQuery.removeSortColumn(column);
        }
        // Every selected column is removed so that the COUNT added below is the only value in the
        // result row, which getCount reads as column 1.
        final ArrayList<Column> selectColumns = (ArrayList) selectQuery.getSelectColumns();
        for (final Column column : selectColumns) {
            selectQuery.removeSelectColumn(column);
        }
        // With isDistinct, only distinct non-null values of tableName.columnName are counted;
        // otherwise COUNT follows standard SQL, so "*" counts every row.
        if (isDistinct) {
            selectQuery.addSelectColumn(Column.getColumn(tableName, columnName).distinct().count());
        }
        else {
            selectQuery.addSelectColumn(Column.getColumn(tableName, columnName).count());
        }

        // Any GROUP BY kept in the clone makes getCount return the number of groups instead of a
        // single COUNT value.
        return getCount(selectQuery);
    }

    /**
     * Returns null when building or executing the query throws, which the public count methods
     * turn into -1; the connection and DataSet are closed in every path.
     */
    public static Object getCount(final SelectQuery selectQuery) {

        Connection conn = null;
        Object count = null;
        DataSet ds = null;
        try {
            final RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            if (ds.next()) {
                if (selectQuery.getGroupByClause() == null) {
                    count = ds.getValue(1);
                }
                else {
                    // with GROUP BY each result row is one group, so count the rows
                    int rowCount = 1;
                    // rowCount starts at 1 for the row already read by the first next(); with
                    // three groups the loop adds two more, giving 3.
                    while (ds.next()) {
                        rowCount++;
                    }
                    count = rowCount;
                }
            }
            else {
                // An empty result counts as 0; the finally block still closes the DataSet and
                // connection before returning.
                return 0;
            }
        }
        catch (final QueryConstructionException e) {

            e.printStackTrace();
        }
        catch (final SQLException e) {

            e.printStackTrace();
        }
        finally {
            // The DataSet is closed before the connection it was read from.
            safeClose(null, ds, null, null, conn);
        }
        return count;
    }

    @Override
    public RelationalAPI getRelationalAPI() {

        return RelationalAPI.getInstance();
    }

    /**
     * The key value comes from letting DataAccess.generateValues fill a new, empty Row for the
     * table; that row is discarded once the value for keyAttribute is read.
     */
    @Override
    public Object generateUniqueId(final String table, final String keyAttribute) throws DataAccessException {

        final Row row = new Row(table);
        DataAccess.generateValues(row);
        return row.get(keyAttribute);
    }

    @Override
    public DataSet executeQuery(final SelectQuery sql, Connection connection) {

        final RelationalAPI rapi = RelationalAPI.getInstance();
        try {
            // The connection passed in is used; a new one is opened only when none is given, and it
            // is not closed here because the returned DataSet needs it.
            if (connection == null) {
                connection = rapi.getConnection();
            }
            return RelationalAPI.getInstance().executeQuery(sql, connection);
        }
        catch (final Exception exp) {
            // Any failure is logged at INFO level and null is returned, so callers must check for
            // null before reading the DataSet.
            LOGGER.info("Exception while execute query : " + exp.getMessage());
        }
        return null;
    }
    
    
    /**
     * Same connection handling as the SelectQuery overload, but the SQL text is sent as given; a
     * connection opened here stays open for the returned DataSet.
     */
    @Override
    public DataSet executeQuery(final String sql, Connection connection) {

        final RelationalAPI rapi = RelationalAPI.getInstance();
        try {
            if (connection == null) {
                connection = rapi.getConnection();
            }
            return RelationalAPI.getInstance().executeQuery(sql, connection);
        }
        catch (final Exception exp) {
            LOGGER.info("Exception while execute query : " + exp.getMessage());
        }
        return null;
    }

    /**
     * Each resource is closed in its own try block, so a failure closing one still lets the later
     * ones close; null arguments are skipped.
     */
    protected static void safeClose(ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con) {

        try {
            if (rs != null) {
                rs.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            rs = null;
        }
        try {
            if (ds != null) {
                ds.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            ds = null;
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (final Exception e) {
            stmt = null;
            e.printStackTrace();
        }
        try {
            if (pStmt != null) {
                pStmt.close();
            }
        }
        catch (final Exception e) {
            pStmt = null;
            e.printStackTrace();
        }
        try {
            if (con != null) {
                con.close();
            }
        }
        catch (final Exception e) {
            con = null;
            e.printStackTrace();
        }
    }
}
