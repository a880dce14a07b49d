/*
 * Wraps one DBTableObject call as a Callable so it can run on the shared thread pool. The type
 * code chooses which calls run and which constructor arguments they need. It returns FALSE only
 * when a call throws. A missing argument or an unknown type skips all work and still returns TRUE.
 */
package com.adventnet.sym.adsm.common.server.queue;

import java.util.Hashtable;
import java.util.concurrent.Callable;

public class DBTableObjectOperation implements Callable<Boolean> {

    /**
     * Type codes passed as the constructor's last argument and compared in call().
     */
    public static int PROCESS_AND_DUMPTABLE = 1;
    public static int DUMPTABLE_ALONE = 2;
    public static int INSERT_OR_UPDATE = 3;

    private DBTableObject dbTableObject = null;
    private Hashtable toBeProcessingList = null;
    private Long registrationId = null;
    private String tempTableName = null;
    private String objectClass = null;
    private int type = 0;

    public DBTableObjectOperation(DBTableObject dbObject, Hashtable tobeProcList,
            Long registrationID, String tempTName, String oClass, int value) {
        this.dbTableObject = dbObject;
        this.toBeProcessingList = tobeProcList;
        this.registrationId = registrationID;
        this.tempTableName = tempTName;
        this.objectClass = oClass;
        this.type = value;
    }

    public Boolean call() {
        try {
            if (this.type == PROCESS_AND_DUMPTABLE) {
                // process must come before dumpTables; a null list skips both calls.
                if (this.toBeProcessingList != null) {
                    this.dbTableObject.process(this.toBeProcessingList);
                    this.dbTableObject.dumpTables();
                }
            } else if (this.type == DUMPTABLE_ALONE) {
                if (this.registrationId != null) {
                    this.dbTableObject.dumpTables(registrationId);
                }
            } else if (this.type == INSERT_OR_UPDATE) {
                // All three values are needed for the three-argument dumpTables; if any is null,
                // nothing runs and TRUE is returned.
                if (this.registrationId != null && this.tempTableName != null && this.objectClass != null) {
                    this.dbTableObject.dumpTables(this.registrationId, this.tempTableName, this.objectClass);
                }
            }
        } catch (Exception e) {
            // The exception is swallowed here; callers learn of it only through the FALSE result
            // from Future.get().
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
