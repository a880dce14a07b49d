/*
 * Buffers directory update rows per registration and writes them to the tables of one object class
 * on its own background thread. Producers call addToQueue through updateData. The thread started
 * in the constructor wakes every 500 ms, or when notified, then swaps out the buffer and runs
 * process. process runs the base table's operation first and, only if that succeeds, the child,
 * multi-value and sync table operations in parallel on the shared pool. Lock obj guards the buffer
 * and row count, syncProcessDumptable keeps processing apart from direct base-table updates, and
 * producers block once 1000 rows are buffered.
 */
package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultQueueImpl extends Thread implements com.adventnet.sym.adsm.common.server.queue.Queue {
    
    private static Logger logger = Logger.getLogger(DefaultQueueImpl.class.getName());
    
    /**
     * Identifies the object class whose tables this queue serves; it is looked up through
     * DirectoryObjectAPI in init, postNativeData and updateMultiValueDBTableObjects.
     */
    Integer objectId = null;
    /**
     * run() checks this only between passes, so stopping can lag by a full wait plus one
     * processing pass.
     */
    private boolean shutDown = false;
    /**
     * Maps a registration id to a list of buffered tableVsData maps. process() replaces the map
     * under obj, after which the old one belongs to that pass alone.
     */
    private Hashtable regIDVsTableData = null;
    
    /**
     * Maps a registration id to the names of the tables that accepted it in registerForUpdate;
     * deRegister and postNativeData use it to select table objects.
     */
    private Hashtable regIDVsTableNames = null;

    /**
     * Maps a registration id to QueueProperties; process() hands this same map instance to every
     * sync table object.
     */
    private Hashtable regIDVsQueueProps = null;
    
    private DBTableObject baseDBTableObject = null;
    /**
     * Raw lists of DBTableObject built in init; the multi-value list can grow later through
     * updateMultiValueDBTableObjects.
     */
    private ArrayList childDBTableObjects = null;
    private ArrayList multiValueDBTableObjects = null;
    private ArrayList syncDBTableObjects = null;

    /**
     * Guards the buffer swap, the per-id lists, the rowCount increments and resets, and writes to
     * the queue-property map.
     */
    private Object obj = new Object();

    /**
     * Held for a whole processing pass and by updateDeletedObjects, removeDeletedObjects, both
     * updateBaseTableColumn methods and postNativeData with a temp table, so none of these
     * overlap.
     */
    private Object syncProcessDumptable = new Object();
    /**
     * Lets only one producer at a time poll in checkForNextUpdate after the 1000-row limit; the
     * others wait for this lock.
     */
    private Object nativeThreadLockObj = new Object();

    /**
     * Highest rowCount seen at or above 1000; it is used only in the log message.
     */
    private long maxCount = 0;

    public DefaultQueueImpl(Integer objId) {
        this.objectId = objId;
        this.regIDVsTableData = new Hashtable();
        this.regIDVsTableNames = new Hashtable();
        this.regIDVsQueueProps = new Hashtable();
        super.setName("DefaultQueueImplThread");
        // init must build the table lists before start() runs the thread. init swallows its own
        // exceptions, so a lookup failure leaves any list not yet built null while the thread
        // still starts.
        init();
        start();
    }

    /**
     * init the Base and other Table related object
     */
    private void init() {
        try {
            // Base and child tables each get a SingleValueTableObject. Multi-value and sync
            // objects also receive the base table name, e.g. base X with multi-value table Y gives
            // MultiValueTableObject(X, Y).
            ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(this.objectId);
            this.baseDBTableObject = new SingleValueTableObject(object.getBaseTable());

            this.childDBTableObjects = new ArrayList();
            ArrayList childTables = object.getChildTables();
            for (int i = 0; i < childTables.size(); i++) {
                DBTableObject tableObject = new SingleValueTableObject((String) childTables.get(i));
                this.childDBTableObjects.add(tableObject);
            }

            this.multiValueDBTableObjects = new ArrayList();
            ArrayList multiValueTables = object.getMultiValueTables();
            for (int i = 0; i < multiValueTables.size(); i++) {
                DBTableObject tableObject = new MultiValueTableObject(object.getBaseTable(), (String) multiValueTables.get(i));
                this.multiValueDBTableObjects.add(tableObject);
            }

            this.syncDBTableObjects = new ArrayList();
            ArrayList syncTables = object.getSyncTables();
            for (int i = 0; i < syncTables.size(); i++) {
                DBTableObject tableObject = new SyncTableObject(object.getBaseTable(), (String) syncTables.get(i));
                this.syncDBTableObjects.add(tableObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Update the Deleted Object flag based on criteria
     *
     * @param domainName
     * @param tableName
     * @param criteriaNum
     * @param resultValue
     * @throws Exception 
     */
    @Override
    public void updateDeletedObjects(String domainName, String tableName, int criteriaNum, int resultValue) throws Exception {
                logger.log(Level.INFO,"Handling deleting objects in base table, turning from " + criteriaNum + " to " + resultValue);
        synchronized (this.syncProcessDumptable) {
            logger.log(Level.INFO,"Handling deleting objects starts : " + tableName);
            // Selects rows of domainName whose IS_DELETED matches criteriaNum (comparator 0) and
            // sets that column to resultValue as a string. The update always goes through the base
            // table object, whichever tableName is given.
            Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), criteriaNum, 0));
            
            this.baseDBTableObject.updateBaseTableColumn(tableName, c, "IS_DELETED",Integer.toString(resultValue));
            logger.log(Level.INFO,"Handling deleting objects ends : " + tableName);
        }
    }
    
    /**
     * Delete all objects in sync table
     * 
     * @param domainName
     * @param tableName
     */
    @Override
    public void deleteData(String domainName, String tableName) {
        // Only sync table objects are asked to delete; base, child and multi-value tables are left
        // alone.
        for (int i = 0; i < this.syncDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.syncDBTableObjects.get(i);
            dbObject.deleteTableData(domainName, tableName);
        }
    }

    /**
     * Setup Vendor QueueObject
     *
     * @param registrationID
     * @param queueProp
     */
    @Override
    public void setQueueObject(Long registrationID, QueueProperties queueProp) {
        synchronized (this.obj) {
            // Stored under obj, the same lock process() holds when it captures this map.
            this.regIDVsQueueProps.put(registrationID, queueProp);
        }
    }

    /**
     * Register - To start getting LDAP update sent to specific Table. This will
     * provides LDAP and its equivalent DB Columns
     *
     * @param registrationID
     * @param tableNameVsColumns
     */
    @Override
    public void registerForUpdate(Long registrationID, Hashtable tableNameVsColumns) {
        ArrayList dbObjects = new ArrayList();

        // A table object is registered only if tableNameVsColumns has a key equal to its table
        // name. e.g. keys {base, childA} register only base and childA, and only those names are
        // recorded.
        if (tableNameVsColumns.get(this.baseDBTableObject.getTableName()) != null) {
            this.baseDBTableObject.registerForUpdate(registrationID, tableNameVsColumns);
            dbObjects.add(this.baseDBTableObject.getTableName());
        }

        for (int i = 0; i < this.childDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.childDBTableObjects.get(i);
            if (tableNameVsColumns.get(dbObject.getTableName()) != null) {
                dbObject.registerForUpdate(registrationID, tableNameVsColumns);
                dbObjects.add(dbObject.getTableName());
            }
        }

        for (int i = 0; i < this.multiValueDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.multiValueDBTableObjects.get(i);
            if (tableNameVsColumns.get(dbObject.getTableName()) != null) {
                dbObject.registerForUpdate(registrationID, tableNameVsColumns);
                dbObjects.add(dbObject.getTableName());
            }
        }

        for (int i = 0; i < this.syncDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.syncDBTableObjects.get(i);
            if (tableNameVsColumns.get(dbObject.getTableName()) != null) {
                dbObject.registerForUpdate(registrationID, tableNameVsColumns);
                dbObjects.add(dbObject.getTableName());
            }
        }
        // Overwrites any earlier list for the same id, so a second registration replaces the first
        // table set.
        this.regIDVsTableNames.put(registrationID, dbObjects);
    }

    /**
     * DeRegister - To stop getting LDAP update sent to specific Table.
     *
     * @param registrationID
     */
    @Override
    public void deRegister(Long registrationID) {
        // Requires the id to have been registered through registerForUpdate, because this list is
        // used below without a null check.
        ArrayList dbObjects = (ArrayList) this.regIDVsTableNames.get(registrationID);
        // Buffered rows for this id are dropped here unprocessed; a non-empty list is reported
        // with a stack dump and still discarded.
        ArrayList tableVsDataList = (ArrayList) this.regIDVsTableData.remove(registrationID);
        if (tableVsDataList != null && tableVsDataList.size() > 0) {
            System.out.println(" ERROR : This should not happen, After processing all the data only then we should call deregister method");
            Thread.dumpStack();
        }
        if (dbObjects.contains(this.baseDBTableObject.getTableName())) {
            this.baseDBTableObject.deRegister(registrationID);
        }

        for (int i = 0; i < this.childDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.childDBTableObjects.get(i);
            if (dbObjects.contains(dbObject.getTableName())) {
                dbObject.deRegister(registrationID);
            }
        }
        for (int i = 0; i < this.multiValueDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.multiValueDBTableObjects.get(i);
            if (dbObjects.contains(dbObject.getTableName())) {
                dbObject.deRegister(registrationID);
            }
        }
        for (int i = 0; i < this.syncDBTableObjects.size(); i++) {
            DBTableObject dbObject = (DBTableObject) this.syncDBTableObjects.get(i);
            if (dbObjects.contains(dbObject.getTableName())) {
                dbObject.deRegister(registrationID);
            }
        }
        // Mappings are removed only after every table object has deregistered.
        this.regIDVsTableNames.remove(registrationID);
        this.regIDVsQueueProps.remove(registrationID);
        logger.log(Level.INFO,"Deregister for Reg. ID : " + registrationID);
    }

    /**
     * Post Native Thread operation to a particular Table
     *
     * @param registrationID
     */
    @Override
    public void postNativeData(Long registrationID) {
        logger.log(Level.INFO,"Post Native data for Reg. ID : " + registrationID);
        try {
            // The id is not used: this flushes the whole buffer for every registration by running
            // process() on the caller's thread.
            this.process();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Post Native Thread operation to a particular Table
     *
     * @param registrationID
     * @param tempTableName
     */
    @Override
    public void postNativeData(Long registrationID, String tempTableName) {
        try {
            synchronized (this.syncProcessDumptable) {
                logger.log(Level.INFO,"Post Native data for Reg. ID : " + registrationID); 
                Boolean result = false;
                DBTableObjectOperation tableObjectOperationRunnable = null;
                ThreadPoolExecutor executorService = DBTableObjectOperationHandler.getInstance().getExecutorService();
                // Requires the id to be registered; the recorded table names decide which tables
                // take the temp-table data.
                ArrayList dbObjects = (ArrayList) this.regIDVsTableNames.get(registrationID);
                String objClass = DirectoryObjectAPI.getInstance().getObjectClass(this.objectId).getObjectClass();
                // If the base table is not in the set, result stays false, no child runs and the
                // severe log below is written.
                if (dbObjects.contains(this.baseDBTableObject.getTableName())) {
                    tableObjectOperationRunnable = new DBTableObjectOperation(this.baseDBTableObject, null, registrationID, tempTableName, objClass, DBTableObjectOperation.INSERT_OR_UPDATE);
                    // get() blocks this caller until the base table's INSERT_OR_UPDATE ends, so
                    // children start only after it returned TRUE.
                    result = executorService.submit(tableObjectOperationRunnable).get();
                }
                if (result) {
                    // Only child tables are submitted on this path; multi-value and sync tables
                    // are left out.
                    ArrayList childMultiValueTable = new ArrayList();
                    for (int i = 0; i < this.childDBTableObjects.size(); i++) {
                        DBTableObject dbObject = (DBTableObject) this.childDBTableObjects.get(i);
                        if (dbObjects.contains(dbObject.getTableName())) {
                            tableObjectOperationRunnable = new DBTableObjectOperation(dbObject, null, registrationID, tempTableName, objClass, DBTableObjectOperation.INSERT_OR_UPDATE);
                            childMultiValueTable.add(tableObjectOperationRunnable);
                        }
                    }
                    // invokeAll returns only after every task has completed, so each future
                    // reports isDone(); the Boolean results are not read here. A refusal by a full
                    // pool surfaces in the catch below.
                    ArrayList<FutureTask> list = (ArrayList) executorService.invokeAll(childMultiValueTable);
                    for (int i = 0; i < list.size(); i++) {
                        FutureTask b = list.get(i);
                        if (!b.isDone()) {
                            logger.log(Level.SEVERE," ERROR !!!!! This should not happen : Problem in processing Child or MultiValue table");
                        }
                    }
                } else {
                    logger.log(Level.SEVERE," ERROR !!!!! This should not happen ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This Operation will update all the table with its currently stored result
     *
     * @param registrationID
     */
    @Override
    public void updateData(Long registrationID) {
        try {
            // Like postNativeData(Long), this flushes every registration synchronously, not just
            // this id.
            this.process();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This operation will update the result in the respective table with
     * respect to registration id
     *
     * @param registrationID
     * @param data
     */
    @Override
    public void updateData(Long registrationID, Hashtable data) {
        try {
            // Null data is ignored; otherwise the whole map is queued as one row under this id.
            if (data == null) {
                return;
            }
            this.addToQueue(registrationID, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not supported by this queue; does nothing.
     *
     * @param registrationID
     * @param data
     */
    @Override
    public void updateData(Long registrationID, ArrayList<Hashtable> data) {
    }

    /**
     * Stops the processing loop of this thread
     */
    public void shutDown() {
        this.shutDown = true;
    }

    /**
     * Total maps buffered across all registrations since the last swap. It is incremented under
     * obj and reset to 0 by process(), but addToQueue, checkForNextUpdate and checkAndProcess read
     * it outside the lock.
     */
    private int rowCount = 0;

    /**
     * Adds the table data to Queue
     *
     * @param registrationID
     * @param tableVsData
     */
    public void addToQueue(Long registrationID, Hashtable tableVsData) {
        logger.log(Level.FINE,"Table data : " + tableVsData + " for Reg. Id : " + registrationID);
        synchronized (this.obj) {
            // Each id's list is created on first use, so rows keep their arrival order within an
            // id.
            ArrayList tableVsDataList = (ArrayList) this.regIDVsTableData.get(registrationID);
            if (tableVsDataList == null) {
                tableVsDataList = new ArrayList();
                this.regIDVsTableData.put(registrationID, tableVsDataList);
            }
            tableVsDataList.add(tableVsData);
            rowCount++;
        }

        // At 500 rows the processing thread is woken early instead of waiting out its 500 ms
        // timeout.
        if (rowCount >= 500) {
            synchronized (this) {
                notifyAll();
            }
        }

        // At 1000 rows the producer wakes the thread and then blocks. It is released when
        // process() swaps the buffer and zeroes rowCount, before the rows are written. e.g. the
        // caller adding the 1000th row stalls until the next pass starts.
        if (rowCount >= 1000) {
            if (this.maxCount < this.rowCount) {
                this.maxCount = this.rowCount;
            }
            logger.log(Level.SEVERE,"Row count exceeds 1000 for table name : " + this.baseDBTableObject.getTableName() + " rowCount : " + rowCount + " Max Count " + this.maxCount);
            synchronized (this) {
                notifyAll();
            }
            
            synchronized(this.nativeThreadLockObj){
                this.checkForNextUpdate();
            }
        }
    }

    // blocks the producer until the processing thread has drained the queue
    private void checkForNextUpdate() {
        // Polls every 50 ms and ends once process() zeroes rowCount. If no thread calls process()
        // any more, for example after shutDown(), the count is not reset and the caller keeps
        // polling.
        while (this.rowCount >= 1000) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        try {
            // process() and waitForUpdate catch their own exceptions, so the loop normally ends
            // only through shutDown().
            while (!this.shutDown) {
                checkAndProcess();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAndProcess() {
        // Returns after 500 ms, or sooner if addToQueue calls notifyAll. A notify sent while this
        // thread is inside process() is not kept, so the next pass may wait the full timeout.
        waitForUpdate(500);
        // A zero count skips the pass; process() also returns early on an empty buffer.
        if (this.rowCount > 0) {
            this.process();
        }
    }

    /**
     * Waits up to the given time in milliseconds or until notified
     *
     * @param t
     */
    private void waitForUpdate(long t) {
        try {
            synchronized (this) {
                // wait releases the monitor on this, which addToQueue takes only to notify.
                wait(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void process() {
        try {// mutex between updatedeletedobject, remove deleted objects
            // The lock is held through all database work of the pass, so the base-table update and
            // removal methods wait for the pass to finish.
            synchronized (this.syncProcessDumptable) {
                Hashtable toBeProcessingList = null;
                Hashtable onGoingQueueProps = null;
                synchronized (this.obj) { // mutex with addToQueue
                    if (regIDVsTableData.size() == 0) {
                        return;
                    }
                    // The property map is captured by reference, not swapped, so later
                    // setQueueObject calls reach the sync tables.
                    onGoingQueueProps = this.regIDVsQueueProps;
                    toBeProcessingList = this.regIDVsTableData;
                    // Swapping in a new map and zeroing the count under obj lets producers keep
                    // filling a fresh buffer while this pass works on the old one without copying
                    // it.
                    this.regIDVsTableData = new Hashtable();
                    this.rowCount = 0;
                }

                ThreadPoolExecutor executorService = DBTableObjectOperationHandler.getInstance().getExecutorService();
                DBTableObjectOperation tableObjectOperationRunnable = new DBTableObjectOperation(this.baseDBTableObject, toBeProcessingList, null, null, null, DBTableObjectOperation.PROCESS_AND_DUMPTABLE);
                // The base table runs first and alone, and get() blocks until it ends. On FALSE
                // the swapped-out rows are not passed to any other table and are not requeued.
                Boolean result = executorService.submit(tableObjectOperationRunnable).get();
                if (result) {
                    // Every remaining task gets the same toBeProcessingList, so these table
                    // objects read the shared maps at the same time.
                    ArrayList childMultiValueTable = new ArrayList();
                    for (int i = 0; i < this.childDBTableObjects.size(); i++) {
                        DBTableObject dbTableobject = (DBTableObject) this.childDBTableObjects.get(i);
                        tableObjectOperationRunnable = new DBTableObjectOperation(dbTableobject, toBeProcessingList, null, null, null, DBTableObjectOperation.PROCESS_AND_DUMPTABLE);
                        childMultiValueTable.add(tableObjectOperationRunnable);
                    }
                    for (int i = 0; i < this.multiValueDBTableObjects.size(); i++) {
                        DBTableObject dbTableobject = (DBTableObject) this.multiValueDBTableObjects.get(i);
                        tableObjectOperationRunnable = new DBTableObjectOperation(dbTableobject, toBeProcessingList, null, null, null, DBTableObjectOperation.PROCESS_AND_DUMPTABLE);
                        childMultiValueTable.add(tableObjectOperationRunnable);
                    }
                    for (int i = 0; i < this.syncDBTableObjects.size(); i++) {
                        DBTableObject dbTableobject = (DBTableObject) this.syncDBTableObjects.get(i);
                        // Sync tables receive the queue properties just before being submitted,
                        // while syncProcessDumptable keeps other passes out.
                        dbTableobject.setQueueObject(onGoingQueueProps);
                        tableObjectOperationRunnable = new DBTableObjectOperation(dbTableobject, toBeProcessingList, null, null, null, DBTableObjectOperation.PROCESS_AND_DUMPTABLE);
                        childMultiValueTable.add(tableObjectOperationRunnable);
                    }
                    // invokeAll blocks until all tasks complete. If the pool already has 70 busy
                    // threads, further tasks are refused and the exception reaches the catch
                    // below.
                    ArrayList<FutureTask> list = (ArrayList)executorService.invokeAll(childMultiValueTable);
                    for(int i = 0 ; i < list.size() ; i++){
                        FutureTask b = list.get(i);
                        if(!b.isDone()){
                            logger.log(Level.SEVERE," ERROR !!!!! This should not happen : Problem in processing Child or MultiValue table");
                        }
                    }
                } else {
                    logger.log(Level.SEVERE," ERROR !!!!! This should not happen ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanUp(Integer objectId) {
        try {
            // Each table object gets the same argument, which shadows the field; an exception from
            // one table skips the tables after it.
            this.baseDBTableObject.cleanUp(objectId);
            for (int i = 0; i < this.childDBTableObjects.size(); i++) {
                DBTableObject object = (DBTableObject) this.childDBTableObjects.get(i);
                object.cleanUp(objectId);
            }
            for (int i = 0; i < this.multiValueDBTableObjects.size(); i++) {
                DBTableObject object = (DBTableObject) this.multiValueDBTableObjects.get(i);
                object.cleanUp(objectId);
            }
            for (int i = 0; i < this.syncDBTableObjects.size(); i++) {
                DBTableObject object = (DBTableObject) this.syncDBTableObjects.get(i);
                object.cleanUp(objectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateMultiValueDBTableObjects() {
        ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(this.objectId);
        ArrayList multiValueTables = object.getMultiValueTables();
        ArrayList<String> multiValueDBTableObjectsNames = new ArrayList();
        // Collects the names already present so that only new tables are added.
        for (int kk = 0; kk < multiValueDBTableObjects.size(); kk++) {
            multiValueDBTableObjectsNames.add(((DBTableObject) this.multiValueDBTableObjects.get(kk)).getTableName());
        }
        for (int i = 0; i < multiValueTables.size(); i++) {
            // Only names missing from the current objects are added; objects for tables the class
            // no longer lists are kept. e.g. with {A} present and the class listing {A, B}, only B
            // is added.
            if (!multiValueDBTableObjectsNames.contains((String) multiValueTables.get(i))) {
                DBTableObject tableObject = new MultiValueTableObject(object.getBaseTable(), (String) multiValueTables.get(i));
                this.multiValueDBTableObjects.add(tableObject);
                logger.log(Level.INFO, "Updated - Object - Id:" + this.objectId + " TableName:" + multiValueTables.get(i));
            }
        }
    }
    
    /**
     * Not supported by this queue; does nothing.
     * 
     * @param registrationID
     * @param tempTableName
     * @param fieldVsLDAPColumn
     */
    @Override
    public void registerForUpdateWithTempTable(Long registrationID, String tempTableName, Hashtable fieldVsLDAPColumn) {
    }

    /**
     * Gets vendor object for registration Id
     *
     * @param registrationID
     */
    public QueueProperties getQueueProp(Long registrationID) {
        // Returns null for an id with no properties set through setQueueObject.
        Object queueProp = this.regIDVsQueueProps.get(registrationID);
        return queueProp == null ? null : (QueueProperties) queueProp;
    }

    /**
     * Removes the objects marked as deleted from the given table
     *
     * @param tableName
     * @throws Exception 
     */
    @Override
    public void removeDeletedObjects(String tableName) throws Exception {
        synchronized (this.syncProcessDumptable) {
                logger.log(Level.INFO,"Removing objects from "+ tableName + " Starts");
            // Only the base table object performs the removal, whatever tableName is; the lock
            // keeps it out of a processing pass.
            this.baseDBTableObject.removeDeletedObjects(tableName);
                logger.log(Level.INFO,"Removing objects from "+ tableName + " Ends");            
        }
    }

    /**
     * updateBaseTableColumn 
     * 
     * @param tableName
     * @param c
     * @param column
     * @param value
     * @throws Exception 
     */
    @Override
    public void updateBaseTableColumn(String tableName, Criteria c, String column, String value) throws Exception {
       synchronized(this.syncProcessDumptable){
           // Held under syncProcessDumptable so the update cannot interleave with a pass dumping
           // the base table.
           this.baseDBTableObject.updateBaseTableColumn(tableName, c, column, value);
       }
    }
    
    /**
     * updateBaseTableColumnString
     * 
     * @param tableName
     * @param c
     * @param column
     * @param value
     * @throws Exception 
     */
    @Override
    public void updateBaseTableColumnString(String tableName, Criteria c, String column, String value) throws Exception {
       synchronized(this.syncProcessDumptable){
           // Same locking as updateBaseTableColumn; only the base table object is called.
           this.baseDBTableObject.updateBaseTableColumnString(tableName, c, column, value);
       }
    }

    @Override
    public void updateBitlockerStatus() throws Exception {
        // Runs without syncProcessDumptable, unlike the other base-table operations; it does
        // nothing unless the base table object overrides the interface default.
        this.baseDBTableObject.updateBitlockerStatus();
    }
    
    
}
