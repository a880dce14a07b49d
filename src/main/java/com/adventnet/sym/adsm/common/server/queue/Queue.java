package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Queue of one directory object class: the sync and report threads register the tables and
 * columns they fill, post the rows read from the directory, and the queue writes them into the
 * object's tables.
 */
public interface Queue {

    /**
     * Called by QueueHandler with the id it handed out; the same id is later passed to
     * postNativeData and deRegister of every queue it was registered with.
     */
    void registerForUpdate(Long registrationID, Hashtable tableNameVsColumns);

    void registerForUpdateWithTempTable(Long registrationID, String tempTableName, Hashtable fieldVsLDAPColumn);

    void deRegister(Long registrationID);

    void setQueueObject(Long registrationID, QueueProperties queueProp);

    QueueProperties getQueueProp(Long registrationID);

    void updateData(Long registrationID);

    void updateData(Long registrationID, Hashtable data);

    void updateData(Long registrationID, ArrayList<Hashtable> data);

    void postNativeData(Long registrationID);

    void postNativeData(Long registrationID, String tempTableName);

    /**
     * QueueHandler.cleanUp calls this on each queue with that queue's own object class id, and
     * logs an exception here without stopping the other queues.
     */
    void cleanUp(Integer objectId);

    void updateMultiValueDBTableObjects();

    void updateDeletedObjects(String domainName, String tableName, int criteriaNum, int resultValue) throws Exception;

    void deleteData(String domainName, String tableName);

    void removeDeletedObjects(String tableName) throws Exception;

    void updateBaseTableColumn(String tableName, Criteria c, String column, String value) throws Exception;

    void updateBaseTableColumnString(String tableName, Criteria c, String column, String value) throws Exception;

    /**
     * Only the computer queue keeps a BitLocker status; the others have nothing to update.
     */
    default void updateBitlockerStatus() throws Exception {
    }
}
