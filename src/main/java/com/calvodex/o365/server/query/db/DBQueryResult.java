/*
 * Runs report queries against the relational database and exposes the results one row at a time.
 * executeQuery opens a connection and gets SQL text from the query builder. The resulting DataSet
 * is kept in fields; next() advances it and getters read the current row. Reaching the end, or
 * most read errors, closes the connection and data set. Single-row reads use the persistence layer
 * with the builder's SelectQuery. deleteData removes matching rows from the base table and its
 * meta tables, and getResultSize counts through the DBQuery that getCountQuery returns.
 */
package com.calvodex.o365.server.query.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBTable.DBTableRow;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryResult implements QueryResult {
    /**
     * The connection and data set are live from executeQuery until closeConnections sets both back
     * to null.
     */
    private Connection connection = null;
    private DataSet dataSet = null;
    private QueryBuilder queryBuilder;
    private ReportQuery reportQuery;
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public QueryResult executeQuery(ReportQuery reportQuery) {
        try {
            this.reportQuery = reportQuery;
            this.queryBuilder = reportQuery.getQueryBuilder();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            this.connection = relationalAPI.getConnection();
            String query = this.queryBuilder.getQueryAsString(reportQuery);
            logger.log(Level.FINEST,"Execution Query :  : " + query);
            this.dataSet = relationalAPI.executeQuery(query, connection);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while Executing DBQuery : " + e.getMessage(), e);
            // On failure the fields are cleared, so next() returns false; the method returns this
            // whether or not the query succeeded.
            this.closeConnections();
        }
        return this;
    }

    @Override
    public DBTableRow executeAndFetchRow(ReportQuery reportQuery) {
        DBTableRow rowData = null;
        try {
            this.queryBuilder = reportQuery.getQueryBuilder();
            SelectQuery sq = (SelectQuery)this.queryBuilder.getQuery(reportQuery);
            DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistenceLite()).get(sq);
            // An empty result leaves rowData null. Otherwise only the first row of the base table
            // is converted.
            if (! dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(reportQuery.getBaseTable());
                rowData=rowToDBRow(row);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching data : " + e.getMessage(), e);
            this.closeConnections();
        }
        return rowData;
    }

    @Override
    public DBTableRow executeAndFetchAggregationRow(ReportQuery reportQuery) {
        Map<String, Object> rowMap = new HashMap<String, Object>();
        try {
            QueryResult result = this.executeQuery(reportQuery);
            // Iterates every row, and each row overwrites the same column-name keys. For example,
            // two rows with a count of 3 and then 5 leave 5 in the map. Iterating to the end also
            // closes the connection through next().
            while (result.next()) {
                for (int i = 0; i < this.dataSet.getColumnCount(); ++i) {
                    rowMap.put(this.dataSet.getColumnName(i), this.dataSet.getValue(i));
                }
            }
        } catch (Exception exception) {
            logger.log(Level.INFO, "Exception while fetching Aggregation data : " + exception.getMessage(), exception);
            this.closeConnections();
        }
        // A DBTableRow is returned even after a failure or when no rows came back; in that case
        // its map is empty.
        return new DBTableRow(rowMap);
    }

    @Override
    public void deleteData(ReportQuery reportQuery, String... refernceTables) {
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl(reportQuery.getBaseTable());
        deleteQuery.setCriteria(reportQuery.getCriteria());
        try {
            Objects.requireNonNull(CommonUtil.getPersistenceLite()).delete(deleteQuery);
            // Meta tables are chosen by base table and the query's min/max time. For each one, the
            // criteria are rewritten with alterTableInCriteria to refer to that table.
            ArrayList<String> metaTables = DBMetaDataHandler.getInstance().getMetaTableNames(reportQuery.getBaseTable(), reportQuery.getMinTime(), reportQuery.getMaxTime());
            Iterator tableIterator = metaTables.iterator();

            while (tableIterator.hasNext()) {
                String table = (String) tableIterator.next();
                deleteQuery = new DeleteQueryImpl(table);
                deleteQuery.setCriteria(DBUtil.alterTableInCriteria(reportQuery.getCriteria(), table));
                Objects.requireNonNull(CommonUtil.getPersistenceLite()).delete(deleteQuery);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error while deleteData process : ", e);
        }
    }

    @Override
    public Long updateData(ReportQuery reportQuery, String updateScript) {
        return null;
    }

    @Override
    public boolean next() {
        boolean next = false;

        try {
            // With no data set (never executed, or already closed), the result is false.
            if (this.dataSet != null) {
                next = this.dataSet.next();
                if (!next) {
                    // Exhausting the rows releases the connection, so callers that read to the end
                    // need not call closeConnection.
                    this.closeConnections();
                }
            }
        } catch (Exception e) {
            this.closeConnections();
            logger.log(Level.SEVERE, "Error while accessing result in DBQueryResult : ", e);
        }

        return next;
    }

    @Override
    public Object getValue(String columnName) {
        try {
            return this.dataSet.getValue(columnName);
        } catch (SQLException sqlException) {
            // A missing column is only logged and the data set stays open, so a loop can keep
            // reading. Other SQL errors close it.
            if (sqlException.getMessage().contains("Column Not Found")) {
                logger.log(Level.INFO, "SQLException while fetching data from DataSet " + sqlException.getMessage());
            } else {
                this.closeConnections();
                logger.log(Level.INFO, "Exception while fetching data from DataSet : " + sqlException.getMessage(), sqlException);
            }
        } catch (Exception e) {
            this.closeConnections();
            logger.log(Level.INFO, "Exception while fetching data from DataSet : " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public Map getAsMap() {
        return null;
    }

    @Override
    public Map<String, Object> getAggrResultAsMap() {
        return null;
    }

    @Override
    public Boolean getAsBoolean(String columnName) {
        try {
            return this.dataSet.getAsBoolean(columnName);
        } catch (Exception e) {
            this.closeConnections();
            logger.log(Level.INFO, "Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public String getAsString(String columnName) {
        try {
            return this.dataSet.getAsString(columnName);
        } catch (Exception e) {
            this.closeConnections();
            logger.log(Level.INFO, "Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Object getAsDate(String columnName) {
        try {
            // Dates come back as the data set's timestamp value.
            return this.dataSet.getAsTimestamp(columnName);
        } catch (Exception e) {
            this.closeConnections();
            logger.log(Level.INFO, "Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Long getAsLong(String columnName) {
        try {
            return this.dataSet.getAsLong(columnName);
        } catch (Exception e) {
            this.closeConnections();
            logger.log(Level.INFO, "Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Long getDoubleAsLong(String columName) {
        return null;
    }

    @Override
    public long getResultSize(ReportQuery reportQuery) throws Exception {
        try {
            this.queryBuilder = reportQuery.getQueryBuilder();
            DBQuery query = (DBQuery)this.queryBuilder.getCountQuery(reportQuery);
            // When the build failed, getCountQuery returns null and this call throws. The
            // exception is logged and rethrown to the caller rather than turned into a count.
            return query.getCount();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching count : " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void closeConnection() {
        this.closeConnections();
    }

    private void closeConnections() {
        DBUtil.safeClose(this.connection, this.dataSet);
        // Clearing both fields makes later getters fail or return null, and makes next() return
        // false.
        this.connection = null;
        this.dataSet = null;
    }

    private static DBTableRow rowToDBRow(Row row) {
        DBTableRow tableRow = null;
        Map<String, Object> rowMap = new HashMap<String, Object>();
        List<String> columns = row.getColumns();
        Object pk = null;
        for (String column : columns) {
            rowMap.put(column, row.get(column));
            // The key is matched case-insensitively against only the first primary-key column. If
            // no column matches, pk stays null.
            if (column.equalsIgnoreCase(row.getPKColumns().get(0).toString()))
                pk = row.get(column);
        }
        // A row with no columns yields null instead of an empty DBTableRow.
        if (rowMap.size() > 0) {
            tableRow = new DBTableRow(rowMap);
            tableRow.setPk(pk);
        }

        return tableRow;
    }
}
