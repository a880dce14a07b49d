/*
 * Supplies the Persistence handles through which the notification code queries its tables.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;

public interface DBAdapter {

    public Persistence getPersistenceObject(boolean... readOnly) throws Exception;

    public Persistence getPersistenceLiteObject() throws Exception;
    
}
