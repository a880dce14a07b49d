/*
 * Queues raw SQL statements, including ones rendered from UpdateQuery and DeleteQuery objects, on
 * one JDBC Statement. It runs them as a batch each time batchSize of them have been added, or when
 * completeQueryExecution flushes the remainder. A connection and statement are opened on the first
 * add after construction or after a flush. Every flush closes both and clears the count and flags,
 * so the next add opens fresh ones. When a lock name is set, the batch runs inside
 * APFLock.synchronizeAndReturn under that name.
 */
package com.calvodex.wsmfw.apf.discovery.service.query_manager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.lock.APFLock;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class APFDiscQueryDumper {

    private final RelationalAPI relationalAPI;
    private Connection connection;
    private Statement statement;
    private int processedCount;
    private final int batchSize;
    /**
     * Optional; when it is null or empty, batches run without taking any lock.
     */
    private String lockName;
    private boolean isInitialized = false;
    private boolean hasDataToDump = false;

    public APFDiscQueryDumper(int batchSize)  {
        this.relationalAPI = DBHandler.getRelationalAPI();
        this.batchSize = batchSize;
    }

    public APFDiscQueryDumper setLockName(String lockName) {
        this.lockName = lockName;
        return this;
    }

    /**
     * Each add returns null while the batch is still filling, and returns the executeBatch results
     * when this add filled the batch.
     */
    public int[] addQueryToBatch(UpdateQuery updateQuery) throws Exception {
        String updateSQL = relationalAPI.getUpdateSQL(updateQuery);
        return addExecuteSQLQuery(updateSQL);
    }

    public int[] addQueryToBatch(DeleteQuery deleteQuery) throws Exception {
        String updateSQL = relationalAPI.getDeleteSQL(deleteQuery);
        return addExecuteSQLQuery(updateSQL);
    }

    public int[] addQueryToBatch(String query) throws Exception {
        return addExecuteSQLQuery(query);
    }

    /**
     * Runs the partly filled batch left after the last add, so callers should call it once after
     * their final add; it returns null when nothing is queued, including right after an add that
     * triggered a flush.
     */
    public int[] completeQueryExecution() throws Exception {
        if(!hasDataToDump) { return null; }
        return executeBatchAndReset();
    }

    private int[] addExecuteSQLQuery(String query) throws Exception {
        if(!isInitialized) {
            initialize();
        }
        if(statement == null || connection == null) {
            throw new APFDiscException("Connection/Statement is null");
        }
        if(query == null || query.isEmpty()) {
            throw new APFDiscException("Query is null or empty");
        }
        statement.addBatch(query);
        processedCount++;
        hasDataToDump = true;
        // With batchSize 3, the first two adds return null and the third runs all three. With
        // batchSize 1 or less, every add runs at once because the count is already not below the
        // limit.
        if(processedCount < batchSize) {
            return null;
        }
        return executeBatchAndReset();
    }

    private void initialize() throws Exception {
        initiateProps();
        isInitialized = true;
    }

    /**
     * If the batch throws, the finally block in executeBatch has already reset state and the
     * exception propagates past the reset below, so the queued queries are dropped rather than
     * kept for a retry.
     */
    private int[] executeBatchAndReset() throws Exception {
        int[] queryResponses;
        if(lockName == null || lockName.isEmpty()) {
            queryResponses = executeBatch();
        } else {
            queryResponses = executeBatchLocked();
        }
        resetProps();
        return queryResponses;
    }

    private int[] executeBatchLocked() throws Exception {
        if(lockName == null || lockName.isEmpty()) {
            throw new APFDiscException("Lock name is not provided");
        }
        return APFLock.synchronizeAndReturn(lockName, this::executeBatch);
    }

    /**
     * Clearing isInitialized makes the next addExecuteSQLQuery call initialize again, which opens
     * a new connection and statement in place of the closed ones.
     */
    private void resetProps() {
        closeConnection();
        closeStatement();
        isInitialized = false;
        processedCount = 0;
        hasDataToDump = false;
    }

    private int[] executeBatch() throws Exception {
        try {
            // The finally block closes both handles and clears the queued count and flags
            // whether or not the batch throws.
            return relationalAPI.executeBatch(statement);
        } finally {
            resetProps();
        }
    }

    private void closeStatement() {
        if(statement == null) { return; }
        try { statement.close(); } catch (SQLException ignore) {  }
    }

    private void closeConnection() {
        if(connection == null) { return; }
        try { connection.close(); } catch (SQLException ignore) {  }
    }

    private void initiateProps() throws Exception {
        this.connection = relationalAPI.getConnection();
        this.statement = connection.createStatement();
        this.processedCount = 0;
    }

}
