/*
 * On start, this service does the same database-sync subscription and log-path setup. It then
 * launches a METrack instance on its own thread, using the proxy settings from METrackHandler, and
 * stop shuts METrack down with those same settings.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.dbsync.DBSyncFilter;
import com.calvodex.ads.fw.dbsync.DBSyncListener;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.server.metrack.METrackHandler;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSService implements Service {

    private static Logger out = Logger.getLogger("ADSLogger");

    public void create(DataObject param) {
    }
    public void start() {
        try {
            /* Subscribing for PersistenceTopic for DBSyncListener */
            Messenger.subscribe("PersistenceTopic", new DBSyncListener(), true, new DBSyncFilter());
            DBSyncLogHandler.initializeFilePath();

            //Metrack
            out.log(Level.INFO,"METrack started");
            String serverHome = (new File( System.getProperty("server.home"))).getAbsolutePath();
            // The replacements match only a backslash-separated "\bin\" followed by two
            // characters, so other path forms pass through unchanged. For example, "C:\app\bin\.."
            // gives "C:\app\conf" here and "C:\app" on the next line.
            String confDir = serverHome.replaceFirst("\\\\bin\\\\..", "\\\\conf");
            String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
            METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true, METrackHandler.getProxySettings());
            // METrack runs on a separate thread, so start returns without waiting for it.
            Thread metrack = new Thread(me);
            metrack.start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        out.log(Level.INFO,"METrack stopped");
        METrack.shutdown(METrackHandler.getProxySettings());
    }

    public void destroy() {
    }
}
