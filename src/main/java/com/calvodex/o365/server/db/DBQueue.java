/*
 * Buffers table rows in memory and writes them to the database from a single background thread. A
 * lazily created instance starts that thread. Tables are registered by name or by instance id, and
 * each is wired to the shared DefaultDBUpdater. addTableRow stores a row and counts it under the
 * SYNC lock, and wakes the thread once more than holdCount rows are pending; otherwise the thread
 * wakes every updateTimeOutMillis. Each pass hands the pending rows of every registered table to
 * its updater and resets the count.
 */
package com.calvodex.o365.server.db;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueue extends Thread
{

    /**
     * Guards count and the pass over tables, and is also the wait/notify monitor between adders
     * and the background thread.
     */
    public static final Object SYNC = new Object();

    private static DBQueue instance = null;

    private static Logger logger = Logger.getLogger("O365Logger");

    private static ConcurrentHashMap<String, DBTable> tables = new ConcurrentHashMap<>();
    /**
     * Keyed by instance id alone, so two tables with the same instance id cannot both be
     * registered.
     */
    private static ConcurrentHashMap<String, DBTable> tablesWithInstance = new ConcurrentHashMap<>();

    private static DefaultDBUpdater defaultDBUpdater = null;

    /**
     * Rows added since the last pass, across all tables. It is only changed while SYNC is held.
     */
    private int count = 0;
    /**
     * The check is count > holdCount, so with 99 the thread is woken on the 100th pending row.
     */
    private int holdCount = 99;
    private long updateTimeOutMillis = 15000l;

    private DBQueue()
    {
        start();
    }

    /**
     * Locking on the class makes creation happen once. Other callers block until both instance and
     * defaultDBUpdater are set.
     */
    public static DBQueue getInstance()
    {
        synchronized (DBQueue.class)
        {
            if (instance == null)
            {
                instance = new DBQueue();
                defaultDBUpdater = new DefaultDBUpdater();
            }
        }
        return instance;
    }

    @Override
    public void run()
    {
        // Pushes the queued rows of all registered tables to the db
        // whenever the row count exceeds the hold count or the time period is over
        logger.info("DB Queue running");
        // The loop never exits. An interrupt is logged and the next pass runs.
        while (true)
        {
            synchronized (SYNC)
            {
                try
                {
                    updateSingleInstanceTablesToDB();
                    // wait releases SYNC, so adders can proceed while the thread sleeps. The
                    // thread writes before it waits, so the first pass runs at once, and a notify
                    // only cuts the 15000 ms default wait short.
                    SYNC.wait(updateTimeOutMillis);
                } catch (InterruptedException e)
                {
                    logger.log(Level.SEVERE, "", e);
                }
            }
        }
    }

    public boolean isRegistered(String tableName)
    {
        return tables.containsKey(tableName);
    }

    public DBTable registerTable(String tableName)
    {
        return registerTable(tableName, null);
    }

    /**
     * Checking and then putting is not atomic on its own; two threads racing on a new name can
     * each build a table, but only the first one put is kept and returned to both.
     */
    public DBTable registerTable(String tableName, List<String> columns)
    {
        DBTable table;
        if (!tables.containsKey(tableName))
        {
            table = columns != null ? new DBTable(tableName, columns) : new DBTable(tableName);
            table.setDbTableUpdater(defaultDBUpdater);
            DBTable existing = tables.putIfAbsent(tableName, table);
            if (existing != null)
            {
                table = existing;
            }
        }
        else
        {
            table = tables.get(tableName);
        }

        return table;
    }

    /**
     * tableName takes no part in the lookup; only the instance id is checked.
     */
    public boolean isTableInstanceRegistered(String tableName, String instanceId)
    {
        return tablesWithInstance.containsKey(instanceId);
    }

    public DBTable registerTableWithInstance(String tableName, String instanceId)
    {
        return registerTableWithInstance(tableName, instanceId, null);
    }

    public DBTable registerTableWithInstance(String tableName, String instanceId, List<String> columns)
    {
        DBTable table;
        if (!tablesWithInstance.containsKey(instanceId))
        {
            table = columns != null ? new DBTable(tableName, columns) : new DBTable(tableName);
            // The instance id and updater are set before putIfAbsent publishes the table, so other
            // threads never see it half set up.
            table.setInstanceId(instanceId);
            table.setDbTableUpdater(defaultDBUpdater);
            DBTable existing = tablesWithInstance.putIfAbsent(instanceId, table);
            if (existing != null)
            {
                table = existing;
            }
        }
        else
        {
            table = tablesWithInstance.get(instanceId);
        }

        return table;
    }

    public DBTable getRegisteredTable(String table)
    {
        return tables.get(table);
    }

    public DBTable getRegisteredTableWithInstance(String table, String instance)
    {
        return tablesWithInstance.get(instance);
    }

    /**
     * notify only wakes the thread. It writes after this method leaves SYNC and the thread takes
     * the lock again.
     */
    public void addTableRow(DBTable table, DBTable.DBTableRow dbTableRow, Object pk)
    {
        synchronized (SYNC)
        {
            table.addRow(dbTableRow, pk);
            count++;
            if(count > holdCount)
            {
                SYNC.notify();
            }
        }
    }

    public void addTableRow(DBTable table, DBTable.DBTableRow dbTableRow)
    {
        synchronized (SYNC)
        {
            table.addRow(dbTableRow);
            count++;
            if(count > holdCount)
            {
                SYNC.notify();
            }
        }
    }

    public void updateSingleInstanceTablesToDB()
    {
        synchronized (SYNC)
        {
            // With count at 0 no table is visited, so rows added to a DBTable without going
            // through addTableRow wait for a later counted row.
            if(count > 0)
            {
                final Set<String> tables = DBQueue.tables.keySet();
                for (String table : tables)
                {
                    DBTable dbTable = DBQueue.tables.get(table);
                    updateTable(dbTable);
                }
                final Set<String> insts = tablesWithInstance.keySet();
                for (String inst : insts)
                {
                    updateTableInstance(inst);
                }
                // Reset only after every table has been handed to its updater, while SYNC is still
                // held.
                count = 0;
            }
        }
    }

    protected DBTableUpdater getDefaultDBUpdater()
    {
        return defaultDBUpdater;
    }

    public long getUpdateTimeOutMillis()
    {
        return updateTimeOutMillis;
    }

    public void setUpdateTimeOutMillis(long updateTimeOutMillis)
    {
        this.updateTimeOutMillis = updateTimeOutMillis;
    }

    public int getHoldCount()
    {
        return holdCount;
    }

    public void setHoldCount(int holdCount)
    {
        this.holdCount = holdCount;
    }

    /**
     * Wakes the thread for an immediate pass, which does nothing if no rows have been counted.
     */
    public void complete()
    {
        synchronized (SYNC)
        {
            SYNC.notify();
        }
    }

    public void updateTable(DBTable dbTable) {
        synchronized (SYNC) {
            // A table with rows in its keyed map sends only those. The plain row list goes out
            // only when the map is empty.
            if (dbTable.getRowsMap().size() > 0) {
                dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
            } else if (dbTable.getRows().size() > 0) {
                dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.getRows());
            }
        }
    }

    /**
     * Takes no lock itself. Within this class it is only called from
     * updateSingleInstanceTablesToDB, which already holds SYNC.
     */
    public void updateTableInstance(String instance)
    {
        DBTable dbTable = tablesWithInstance.get(instance);
        if (dbTable.getRowsMap().size() > 0)
        {
            dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
        }
        else if (dbTable.getRows().size() > 0)
        {
            dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.getRows());
        }
    }
    public void deRegisterTableWithInstance(String instanceId)
    {
        // Done under SYNC, so it never happens in the middle of a pass. Rows still held by the
        // removed table are no longer written by this queue.
        synchronized (SYNC)
        {
            tablesWithInstance.remove(instanceId);
        }
    }
}
