/*
 * Contract for a handler of one database table within an object class's queue. The queue registers
 * and deregisters per registration id, passes each batch of buffered rows to process and then
 * calls dumpTables. The overloads of dumpTables with an id or a temp table are used by the
 * per-registration paths. The other methods act on table rows directly, outside the buffered path.
 */
package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.util.Hashtable;

public interface DBTableObject {

    void setBaseTableName(String tableName);

    String getTableName();

    void registerForUpdate(Long registrationId, Hashtable tableNameVsColumns);

    void process(Hashtable toBeProcessingList);

    void dumpTables();

    void dumpTables(Long registrationId);

    void dumpTables(Long registrationId, String tempTableName, String objectClass);

    String generateValue(String value, TableDefinition td) throws DataAccessException;

    void cleanUp(Integer objectId);

    void deRegister(Long registrationId);

    //Sync Table methods
    void setQueueObject(Hashtable inQueueprop);           //sync table

    void updateBaseTableColumn(String tableName, Criteria c, String columnName, String value) throws Exception; //singlevalue

    void deleteTableData(String tableName, String columnName);  //sync table

    void removeDeletedObjects(String tableName) throws Exception;  //singlevalue table

    void updateBaseTableColumnString(String tableName, Criteria c, String columnName, String value) throws Exception; //singlevalue

    /**
     * The empty default lets implementations skip this method; the queue forwards it only to its
     * base table object.
     */
    default void updateBitlockerStatus() throws Exception {
    }
}
