package com.adventnet.sym.adsm.common.webclient.migration;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class MigrationController {

    private static volatile MigrationController controller = null;
    /**
     * Hashtable synchronizes each call, so threads sharing the singleton can register, look up and
     * remove listeners concurrently; a null ID or listener throws NullPointerException.
     */
    private Hashtable<Long,MigrationListener> migrationIdVsListener=new Hashtable<Long, MigrationListener>();
    /** Creates a new instance of MigrationController */
    private MigrationController() {
         /* Instances of this class are singleton; so
         * the default constructur is declared "private" */
    }

    public  MigrationListener getListener(Long migrationID){
        return this.migrationIdVsListener.get(migrationID);
    }

    /**
     * Returns <code>MigrationController</code> object. If object does not
     * exist it is created.
     *
     * @return  An instance of <code>MigrationController</code>
     */
    public static synchronized MigrationController getInstance() {
        // The lock on getInstance keeps two threads from each creating a controller.
        if (controller == null) {     /* if the controller is not initialized */
            controller = new MigrationController();
        }
        return controller;
    }

    void removeListenerForMigrationID(Long  migrationID){
        this.migrationIdVsListener.remove(migrationID);
    }

    void updateMigrationIdVsListener(Long  migrationID,MigrationListener migListener){
        this.migrationIdVsListener.put(migrationID, migListener);
    }

    /**
     * Needs a "migrationId" parameter holding a decimal long; if it is absent or not numeric,
     * Long.valueOf throws NumberFormatException.
     */
    Long migrateAdObjects(HttpServletRequest req) {
    	Long migrationID = Long.valueOf(req.getParameter("migrationId"));
    	// With no listener registered for this ID, listener is null and the migrate call throws
    	// NullPointerException.
    	MigrationListener listener = this.migrationIdVsListener.get(migrationID);
    	listener.migrate(req);
        return migrationID;
    }
}
