/*
 * Buffers ranged attribute rows (Hashtables) per registration ID and writes them in batches
 * through per-table objects on a shared thread pool. The constructor builds one
 * SingleValueTableObject per child table and one SyncTableObject per sync table of the object
 * class, then starts this thread. registerForUpdate moves three info-table keys to
 * registration-specific temp-table names and records the table objects each registration uses.
 * addToQueue appends rows under the obj lock; once 20000 rows are queued it wakes this thread and
 * blocks the caller until process takes the buffer. process holds its own lock, swaps the data map
 * for an empty one and runs one PROCESS_AND_DUMPTABLE operation per table object per registration
 * that has rows, waiting for all of them to finish.
 */
package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.adsync.RangedAttributeSyncUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects ranged attribute data for each registration and processes it in batches.
 * Processing includes insertion of data to DB.
 *
 */

public class RangedAttrQueueImpl extends Thread implements Queue {

        private static Logger logger = Logger
                        .getLogger(RangedAttrQueueImpl.class.getName());

        /**
         * Filled by init with one SingleValueTableObject per child table. registerForUpdate may
         * replace entries in place with temp-table objects for a registration, so later
         * registrations iterate over the replaced entries.
         */
        private ArrayList childDBTableObjects = null;

        /**
         * Filled by init with one SyncTableObject per sync table, each bound to the base table.
         * Unlike the child list, entries here are not replaced after init.
         */
        private ArrayList syncDBTableObjects = null;

        /**
         * Object class ID that init passes to DirectoryObjectAPI to get the child, sync and base
         * table names.
         */
        private Integer objectId = null;

        /**
         * run keeps calling checkAndProcess while this is false.
         */
        private boolean shutDown = false;  
       
        /**
         * Guarded by obj. process replaces the whole map with a new one, so callers can keep
         * adding rows while a batch is written.
         */
        private Hashtable regIDVsTableData = null;  // regID vs DBData
       
        /**
         * Table names whose columns were present in the registration request. deRegister
         * deregisters only the objects named here.
         */
        private Hashtable regIDVsTableNames = null;  // regID vs list of registered table names

        /**
         * Filled by setQueueObject. process hands this same map, not a copy, to every
         * SyncTableObject before building its task.
         */
        private Hashtable regIDVsQueueProps = null;

       
        /**
         * Holds every child table object seen while a registration was made, including those that
         * received no columns. process and cleanUp walk all of them.
         */
        private Hashtable regIDVsChildTableObjectsList = null;  // regID vs ArrayList of childDBTableObject
       
        /**
         * Holds every sync table object seen while a registration was made. The same
         * SyncTableObject instance appears in the list of each registration.
         */
        private Hashtable regIDVsSyncTableObjectsList = null;  // regID vs ArrayList of syncDBTableObject
       
        /**
         * Guards regIDVsTableData, rowCount and puts into regIDVsQueueProps. process takes it only
         * long enough to swap the buffer.
         */
        private Object obj = new Object();
       
        /**
         * Serialises process, so the run thread and direct calls from updateData(Long) or
         * postNativeData never write two batches at once.
         */
        private Object syncProcessDumptable = new Object();


       
        /**
         * Lets only one blocked producer poll in checkForNextUpdate at a time. Other producers
         * over the limit wait on this monitor.
         */
        private Object nativeThreadLockObj = new Object();

       
        /**
         * Number of Hashtables queued since the last swap. process resets it to 0.
         */
        private int rowCount = 0;

       
        /**
         * Copy of rowCount published when the 20000 limit is reached. A nonzero value makes
         * checkAndProcess run process, and producers poll until process sets it back to 0.
         */
        private int globalRowCount = 0;

       
        /**
         * Largest rowCount seen at or above the limit. It is used only in the SEVERE log message.
         */
        private long maxCount = 0;

        /**
         * All maps are created before start(), so the thread's first process call finds them
         * non-null.
         */
        public RangedAttrQueueImpl(Integer objID) {
                this.objectId = objID;
                regIDVsTableData = new Hashtable();
                regIDVsTableNames = new Hashtable();
                regIDVsQueueProps = new Hashtable();
                regIDVsChildTableObjectsList = new Hashtable();
                regIDVsSyncTableObjectsList = new Hashtable();
                super.setName("RangedAttrQueueImplThread");

                // init runs before start() and before the constructor returns, so both table lists
                // exist before any registration or processing.
                init();
                this.start();
        }

        /**
         * Any exception from the object class lookup is printed and swallowed. In that case one or
         * both table lists can stay null or be only partly filled.
         */
        private void init() {

                try {
                        ObjectClass object = DirectoryObjectAPI.getInstance()
                                        .getObjectClass(objectId);
                        DBTableObject tableObject = null;

                        // Call each child table init and populate the childDBTableObjects object with DBTableObject
                        childDBTableObjects = new ArrayList();
                        ArrayList childTables = object.getChildTables();
                        for (int i = 0; i < childTables.size(); i++) {
                                // For example, child tables [A, B] give two
                                // SingleValueTableObjects, kept in the same order as
                                // getChildTables.
                                tableObject = new SingleValueTableObject(
                                                (String) childTables.get(i));
                                childDBTableObjects.add(tableObject);
                        }
                       
                        syncDBTableObjects = new ArrayList();
                        ArrayList syncTables = object.getSyncTables();
                        for(int i =0; i < syncTables.size(); i++){
                            // Each sync table is paired with the object class's base table.
                            tableObject = new SyncTableObject(object.getBaseTable(),(String) syncTables.get(i));
                            syncDBTableObjects.add(tableObject);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

        }

        // implementation of Queue interface methods
        /*
         * (non-Javadoc)
         * 
         * @see com.adventnet.sym.adsm.common.server.queue.Queue#registerForUpdate(java.lang.Long,
         *      java.util.Hashtable)
         */
        @Override
        public void registerForUpdate(Long registrationID, Hashtable tableNameVsColumns) {
       
                // The caller's tableNameVsColumns is changed in place. The columns under the three
                // fixed info-table keys move to this registration's temp-table names, so the
                // renamed objects below can find them. Hashtable rejects null values, so each of
                // the three keys must be present or put throws NullPointerException.
                ArrayList dbObjects = new ArrayList(); // list of table names to which requested to register
                // For registration 7, the columns under ADSMLinkedAttributesDeleteInfo end up
                // under getTempTableOfRangedAttrDeletion(7).
                tableNameVsColumns.put(RangedAttributeSyncUtil.getTempTableOfRangedAttrDeletion(registrationID),tableNameVsColumns.remove("ADSMLinkedAttributesDeleteInfo"));
                tableNameVsColumns.put(RangedAttributeSyncUtil.getTempTableOfCrossDomainAttrDeletion(registrationID),tableNameVsColumns.remove("ADSMCrossDomainAttrsDeleteInfo"));
                tableNameVsColumns.put(RangedAttributeSyncUtil.getTempTableOfRangedAttrUpdation(registrationID),tableNameVsColumns.remove("ADSMLinkedAttrUpdateInfo"));

                for (int i = 0; i < this.childDBTableObjects.size(); i++) {

                        // Each DBTableObject register for the tableNameVsColumns request
                        DBTableObject dbObject = (DBTableObject) this.childDBTableObjects.get(i);
                        // The three prefix checks run one after another on the possibly replaced
                        // object. A match replaces the shared list entry with an object for this
                        // registration's temp table.
                        if(dbObject.getTableName().startsWith("ADSMLinkedAttributesDeleteInfo")){
                                dbObject =  new SingleValueTableObject(RangedAttributeSyncUtil.getTempTableOfRangedAttrDeletion(registrationID));
                                this.childDBTableObjects.set(i, dbObject);
                        }
                        if(dbObject.getTableName().startsWith("ADSMCrossDomainAttrsDeleteInfo")){
                            dbObject =  new SingleValueTableObject(RangedAttributeSyncUtil.getTempTableOfCrossDomainAttrDeletion(registrationID));
                            this.childDBTableObjects.set(i, dbObject);
                        }
                        if(dbObject.getTableName().startsWith("ADSMLinkedAttrUpdateInfo")){
                            dbObject =  new SingleValueTableObject(RangedAttributeSyncUtil.getTempTableOfRangedAttrUpdation(registrationID));
                            this.childDBTableObjects.set(i, dbObject);
                        }
                        // Only objects whose table has columns in the request are registered and
                        // named. Every object is still tracked through addToList below.
                        if (tableNameVsColumns.get(dbObject.getTableName()) != null) {
                            dbObject.registerForUpdate(registrationID, tableNameVsColumns);
                               dbObjects.add(dbObject.getTableName());
                        }
						//The below line is to track all the objects which were registered previously
						//and which has to be cleanedUp later
                        addToList(registrationID,dbObject);
                }
               
               
                // Same matching as the child loop, but sync tables keep their names and their
                // shared objects.
                for (int i = 0; i < this.syncDBTableObjects.size(); i++) {

                        // Each DBTableObject register for the tableNameVsColumns request
                        DBTableObject dbObject = (DBTableObject) this.syncDBTableObjects
                                        .get(i);
                        if (tableNameVsColumns.get(dbObject.getTableName()) != null) {
                                dbObject.registerForUpdate(registrationID,
                                                tableNameVsColumns);
                                dbObjects.add(dbObject.getTableName());
                        }
                        //The below line is to track all the objects which were registered previously
                        //and which has to be cleanedUp later
                       addToSyncTableList(registrationID,dbObject);

                }

                //Saves the table names to which requested to register
                regIDVsTableNames.put(registrationID, dbObjects);
        }

        /**
         * Creates the per-registration list on first use. If one ID registers twice, the objects
         * are appended again, and process then builds a task for each copy.
         */
        public void addToSyncTableList(Long registrationID,
                DBTableObject dbObject) {
            ArrayList list = (ArrayList) regIDVsSyncTableObjectsList
                            .get(registrationID);
            if (list == null) {
                    list = new ArrayList();
                    regIDVsSyncTableObjectsList.put(registrationID, list);
            }
            list.add(dbObject);
    }

        /**
         * Same lazy per-registration list as addToSyncTableList, but for child table objects.
         */
        public void addToList(Long registrationID, DBTableObject dbObject) {
        ArrayList list = (ArrayList) regIDVsChildTableObjectsList.get(registrationID);
        if(list == null){
            list = new ArrayList();
            regIDVsChildTableObjectsList.put(registrationID,list);
        }
        list.add(dbObject);
        }

        /**
         * This method will do nothing here, but should not be deleted as it is inherited from the parent Interface Queue.
         * @param registrationID
         * @param temptable
         * @param ldapcolumns
         */
        @Override
        public void registerForUpdateWithTempTable(Long registrationID, String temptable, Hashtable ldapcolumns) {

        }
 
        /*
         * (non-Javadoc)
         * 
         * @see com.adventnet.sym.adsm.common.server.queue.Queue#deRegister(java.lang.Long)
         */
        @Override
        public void deRegister(Long registrationID) {

               
                // Only objects whose table names were recorded at registration are deregistered.
                // The others were tracked but never registered.
                ArrayList dbObjects = (ArrayList) regIDVsTableNames.get(registrationID);
               
                // Removing the pending rows drops them unprocessed. A non-empty list means
                // deRegister ran before a flush, so a stack dump is printed.
                ArrayList tableVsDataList = (ArrayList)regIDVsTableData.remove(registrationID);
                if(tableVsDataList != null && tableVsDataList.size() > 0){ 
                    System.out.println(" ERROR : This should not happen, After processing all the data only then we should call deregister method");
                    Thread.dumpStack();
                }
                               
                // The cast holds because init and registerForUpdate only ever put
                // SingleValueTableObject into the child lists.
                for (SingleValueTableObject dbObject : (ArrayList<SingleValueTableObject>)regIDVsChildTableObjectsList.get(registrationID)) {
                        if (dbObjects.contains(dbObject.getTableName())) {
                                dbObject.deRegister(registrationID);
                        }
                }
               
                for (SyncTableObject dbObject : (ArrayList<SyncTableObject>)regIDVsSyncTableObjectsList.get(registrationID)) {
                        if (dbObjects.contains(dbObject.getTableName())) {
                                dbObject.deRegister(registrationID);
                        }
                     
            }
               
                // Clears every per-registration map so that later process, cleanUp and deleteData
                // calls skip this ID.
                regIDVsTableNames.remove(registrationID);
                regIDVsQueueProps.remove(registrationID);
                regIDVsChildTableObjectsList.remove(registrationID);
                regIDVsSyncTableObjectsList.remove(registrationID);
                logger.log(Level.INFO,"Deregister for Reg. ID : " + registrationID);
        }

        /**
         * Processes all the queued child and sync table data.
         */
        @Override
        public void updateData(Long registrationID) {
                // The registration ID is ignored. process flushes the pending rows of every
                // registration.
                try {
                        process();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
       
        /**
         * Adds the given data to the queue.
         * @param registrationID
         * @param data (LDAP hashtable)
         */
        @Override
        public void updateData(Long registrationID, Hashtable data) {
                try {
                    // A null Hashtable returns without queuing anything or changing rowCount.
                    if(data == null)  return;     
                       
                    addToQueue(registrationID, data);
                       
                } catch (Exception e) {
                        e.printStackTrace();
                }

        }

        /**
         * Adds the given list of data to the queue.
         * @param registrationID
         * @param data
         */
        @Override
        public void updateData(Long registrationID, ArrayList<Hashtable> data) {
                try {
                    // A null or empty list is ignored, so rowCount never grows by zero.
                    if(data == null || data.isEmpty())  return;     
                       
                    addToQueue(registrationID, data);
                       
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }


        /**
         * Processes all the queued child and sync table data.
         * @param registrationID
         */
        @Override
        public void postNativeData(Long registrationID) {
                // Like updateData(Long), this flushes all registrations, not only the given one.
                logger.log(Level.INFO,"Post Native data for Reg. ID : " + registrationID);
                try {
                        process();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * In this method we will do nothing, but it should not be deleted as it will be inherited from the Parent Interface Queue.
         */
        @Override
        public void postNativeData(Long registrationID, String tableName) {
        }

       
        /*
         * (non-Javadoc)
         * 
         * @see com.adventnet.sym.adsm.common.server.queue.Queue#cleanUp(java.lang.Integer)
         */
        @Override
        public void cleanUp(Integer objectId) {
                       
                        // The objectId parameter, not the field, is passed on. A table object
                        // shared by several registrations is cleaned once per registration that
                        // tracks it.
                        try {

                                Object regId = null;

                                for (Iterator it = regIDVsChildTableObjectsList.keySet()
                                                .iterator(); it.hasNext();) {

                                        regId = it.next();
                                        for (SingleValueTableObject dbObject : (ArrayList<SingleValueTableObject>)regIDVsChildTableObjectsList.get(regId)) {
                                                dbObject.cleanUp(objectId);
                                       
                                    }                                        
                                }
                               
                                for (Iterator it = regIDVsSyncTableObjectsList.keySet()
                                                .iterator(); it.hasNext();) {

                                    regId = it.next();
                                    for (SyncTableObject dbObject : (ArrayList<SyncTableObject>)regIDVsSyncTableObjectsList.get(regId)) {
                                            dbObject.cleanUp(objectId);
                                    
                                    }                                    
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
              
        }

        /**
         * No implementation here.
         * @param domainName
         * @param tableName
         * @param criteriaNum
         * @param resultValue
         * @throws Exception
         */
        @Override
        public void updateDeletedObjects(String domainName, String tableName, int criteriaNum, int resultValue) throws Exception {
        }

       
        /*
         * (non-Javadoc)
         * 
         * @see com.adventnet.sym.adsm.common.server.queue.Queue#setQueueObject(java.lang.Long,
         *      com.adventnet.sym.adsm.common.server.queue.QueueProperties)
         */
        @Override
        public void setQueueObject(Long registrationID, QueueProperties queueProp) {
                // Uses obj, the same lock process holds while it takes its reference to this map.
                synchronized (obj) {
                        regIDVsQueueProps.put(registrationID, queueProp);
                }
        }

        
       
        @Override
        public void deleteData(String domainName, String tableName) {
               
                // Only tracked sync table objects receive the delete. Child table objects are not
                // touched, and a shared object is called once per registration.
                for(Iterator it =  regIDVsSyncTableObjectsList.keySet().iterator(); it.hasNext();){
                
                    Object regId = it.next();
                    for (SyncTableObject dbObject : (ArrayList<SyncTableObject>)regIDVsSyncTableObjectsList.get(regId)) {
                        dbObject.deleteTableData(domainName, tableName);
                    }
               
                }
        }

        /**
         * No implementation here.
         *
         */
        @Override
        public void updateMultiValueDBTableObjects() {
        }

        /**
         * No implementation here.
         *
         */
        @Override
        public void updateBaseTableColumnString (String tableName, Criteria c, String column, String value) throws Exception {
        }

        /**
         * No implementation here.
         *
         */
        @Override
        public void updateBaseTableColumn(String tableName, Criteria c, String column, String value) throws Exception {
        }

        /**
         * No implementation here.
         *
         */
        @Override
        public void removeDeletedObjects(String tableName) throws Exception {
        }
       
        @Override
        public QueueProperties getQueueProp(Long registrationID){
                // Returns null for an unknown or deregistered ID.
                Object queueProp = this.regIDVsQueueProps.get(registrationID);
                return queueProp == null ? null : (QueueProperties)queueProp; 
        }

       
        /**
         * A single Hashtable is wrapped in a one-element list, so it counts as one row toward the
         * limit.
         */
        public void addToQueue(Long registrationID,Hashtable tableVsData){  
                ArrayList<Hashtable> dataList = new ArrayList<Hashtable>();
                dataList.add(tableVsData);
               
                addToQueue(registrationID,dataList);
        }
       
       

        /**
         * Data for each regID will be kept for processing.
         * When the queued row count reaches 20000, the processing thread is notified
         * and the caller waits until the data has been taken for processing.
         * @param tableVsData
         */
      
        public void addToQueue(Long registrationID, ArrayList<Hashtable> tableVsData) {

               
                // At FINE level the whole row data is logged.
                logger.log(Level.FINE,"Table data : " + tableVsData + " for Reg. Id : " + registrationID);
               
                synchronized (obj) {

                        ArrayList tableVsDataList = (ArrayList) regIDVsTableData
                                        .get(registrationID);
                       
                        if(tableVsDataList == null){
                            tableVsDataList = new ArrayList();
                                regIDVsTableData.put(registrationID, tableVsDataList);
                        }
                       
                        tableVsDataList.addAll(tableVsData);
                        // The count is in Hashtables. For example, 19998 queued plus a list of 3
                        // gives 20001, which crosses the limit below.
                        rowCount = rowCount +  tableVsData.size();
                }
               
                // Publishes the count and wakes the run thread from waitForUpdate, so
                // checkAndProcess sees globalRowCount > 0 and calls process.
                if(rowCount >= 20000){
                        synchronized (this) {
                                globalRowCount = rowCount;
                                this.notifyAll();
                        }
                }
               

                // After logging, the producer is throttled: it blocks until process has taken the
                // buffer.
                if (rowCount >= 20000) {

                        if (maxCount < rowCount)
                                 maxCount = rowCount;
                        logger.log(Level.SEVERE,"Row count exceeds 20000 with rowCount : " + rowCount + " Max Count " + maxCount);
                        synchronized (this) {
                            this.notifyAll();
                        }


                        // Only one producer polls at a time. The others over the limit wait here
                        // until the first is released.
                        synchronized (nativeThreadLockObj) {
                                // Checking for the last process is ended or not.
                                checkForNextUpdate();
                        }
                }
        }

        /**
         * Waits until the queued data has been taken for processing.
         */
        private void checkForNextUpdate() {
        	// The loop ends as soon as process swaps the buffer and resets the count under obj,
        	// before the DB writes finish. Producers therefore resume while the batch is still
        	// being written. An interrupt is printed and polling continues.
        	while (globalRowCount >= 20000) {
        		try {
        			// check after 50ms
        			Thread.sleep(50);

        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }

        /**
         * All the child and sync table processing done here
         * 
         * 
         */
        private void process() {
               
                try {
                        // A second caller waits here until the previous batch's invokeAll returns,
                        // so batches are written one after another.
                        synchronized (syncProcessDumptable) {
                                Hashtable toBeProcessingList = null;
                                Hashtable onGoingQueueProps = null;
                                synchronized (obj) {
                                        // Take each time new object
                                        
                                        if(regIDVsTableData.size() == 0){
                                            return;
                                        }
                                       
                                        // This is the live props map, so setQueueObject calls made
                                        // during processing are visible to the sync objects.
                                        onGoingQueueProps = regIDVsQueueProps;
                                        toBeProcessingList = regIDVsTableData;
                                        // New rows go to a fresh map while this batch is written
                                        // from toBeProcessingList.
                                        regIDVsTableData = new Hashtable();
                        
                                        // Resetting globalRowCount releases the producer polling
                                        // in checkForNextUpdate.
                                        rowCount = 0;
                                        globalRowCount = 0;
                                }

                                // Process and insert the data
                                ThreadPoolExecutor executorService = DBTableObjectOperationHandler.
                                                            getInstance().getExecutorService();

                                DBTableObjectOperation tableObjectOperationRunnable = null;

                                ArrayList childValueTable = new ArrayList();

                                Object regId = null;

                               
                                // Walks registrations that have tracked child objects. A
                                // registration with no rows in this batch is skipped.
                                for (Iterator it = regIDVsChildTableObjectsList.keySet().iterator(); it
                                                .hasNext();) {

                                        regId = it.next();
                     
                                       
                                        ArrayList toBeProcessingListForRegId = (ArrayList) toBeProcessingList.get((Long)regId);
                                       
                                        if(toBeProcessingListForRegId == null){
                                            continue;
                                        }
                                       
                                        // Each task gets a single-entry map of regId to that
                                        // registration's rows. All table objects of the
                                        // registration share the same row list.
                                        Hashtable toBeProcessingHash = new Hashtable();
                                        toBeProcessingHash.put(regId,toBeProcessingListForRegId);
                                       
                                        for (SingleValueTableObject dbObject : (ArrayList<SingleValueTableObject>)regIDVsChildTableObjectsList.get(regId)) {
                                                // Builds one task per table object per registration.
                                                // For example, two registrations with rows, each
                                                // tracking three child objects and one sync object,
                                                // give eight tasks.
                                                tableObjectOperationRunnable = new DBTableObjectOperation(                                                                                                                                                                            dbObject,
                                                                toBeProcessingHash,
                                                                (Long)regId,
                                                                null,
                                                                null,
                                                                DBTableObjectOperation.PROCESS_AND_DUMPTABLE);
                                                childValueTable.add(tableObjectOperationRunnable);
                                        }
                                             
                                }
                                
                                for (Iterator it = regIDVsSyncTableObjectsList.keySet().iterator(); it
                                .hasNext();) {

                                   regId = it.next();

                                   
                                   ArrayList toBeProcessingListForRegId = (ArrayList) toBeProcessingList.get((Long)regId);
                                   
                                   if(toBeProcessingListForRegId == null){
                                       continue;
                                   }
                                   
                                   Hashtable toBeProcessingHash = new Hashtable();
                                   toBeProcessingHash.put(regId,toBeProcessingListForRegId);
                                   
                                   
                                   for (SyncTableObject dbObject : (ArrayList<SyncTableObject>)regIDVsSyncTableObjectsList.get(regId)) {
                                           // Each sync object receives the full props map before
                                           // its task is built.
                                           dbObject.setQueueObject(onGoingQueueProps);
                           
                                           tableObjectOperationRunnable = new DBTableObjectOperation(                                                                                                                                                                            dbObject,
                                                           toBeProcessingHash,
                                                           (Long)regId,
                                                           null,
                                                           null,
                                                           DBTableObjectOperation.PROCESS_AND_DUMPTABLE);
                                                                          
                                           childValueTable.add(tableObjectOperationRunnable);
                                   }
                                        
                                }

                                // invokeAll blocks until every task has finished, normally or with
                                // an exception, so each returned future should report isDone. The
                                // FutureTask cast relies on ThreadPoolExecutor wrapping tasks as
                                // FutureTask. Task exceptions are not read here, because get is
                                // never called.
                                ArrayList list = (ArrayList)executorService.invokeAll(childValueTable);
                                for(int i = 0; i < list.size(); i++){
                                    FutureTask b = (FutureTask)list.get(i);
                                    if(!b.isDone()){
                                        logger.log(Level.SEVERE," ERROR !!!!! This should not happen : Problem in processing Child or MultiValue table");
                                    }
                                }
                       
                               
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
                try {
                        // Any exception escaping checkAndProcess ends the loop and the thread.
                        while (!shutDown) {
                                checkAndProcess();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Waits for an update and processes the queued data once the row limit was reached.
         * 
         */
        public void checkAndProcess() {
                // Wakes on notifyAll from addToQueue or after 500 ms. It processes only when the
                // 20000-row limit was reached since the last swap. Smaller batches wait for
                // updateData(Long) or postNativeData.
                waitForUpdate(500);
                if(globalRowCount > 0){
                        process();
                }

        }

        /**
         * @param t
         */
        private void waitForUpdate(long t) {
        	try {
        		synchronized (this) {
        			// Waits on the same monitor addToQueue notifies. A notify sent before this
        			// wait starts is lost, but globalRowCount stays set, so the next check still
        			// processes it.
        			super.wait(t);
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

        }

       
        

}
