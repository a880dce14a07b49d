/*
 * On start, this service subscribes a database-sync listener and its filter to the persistence
 * message topic, then sets up the sync log file path. Create, stop and destroy do nothing.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.dbsync.DBSyncFilter;
import com.calvodex.ads.fw.dbsync.DBSyncListener;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;

import java.util.logging.Logger;

public class ADSFService implements Service {

    private static Logger out = Logger.getLogger("ADSLogger");

    public void create(DataObject param) {
    }
    public void start() {
        try {
            /* Subscribing for PersistenceTopic for DBSyncListener */
            Messenger.subscribe("PersistenceTopic", new DBSyncListener(),true, new DBSyncFilter());
                // A failure in either step is printed, not rethrown, so start still returns
                // normally.
                DBSyncLogHandler.initializeFilePath();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
    }

    public void destroy() {
    }
}
