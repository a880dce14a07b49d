package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Hashtable;

/**
 * This class keeps the StatusUpdater of each AutoReply request against its
 * generation id, so that it can be fetched later for updating the request
 * status.
 */
public class AutoReplyMgmtController {
    /**
     * Hashtable is synchronized, so single put, get and remove calls are atomic. Null keys or
     * values throw.
     */
    private Hashtable generationIdVsStatusUpdatorMap = null;

    /** The single instance of AutoReplyMgmtController */
    private static AutoReplyMgmtController instance = null;

    /**
     * Private constructor so that the class can't be instantiated from outside
     */
    private AutoReplyMgmtController() {
        this.generationIdVsStatusUpdatorMap = new Hashtable();
    }

    /**
     * returns The only instance of AutoReplyMgmtController which will exist at any
     * point of time
     * 
     * @return AutoReplyMgmtController
     */
    public static AutoReplyMgmtController getInstance() {
        // Double-checked locking on a field that is not volatile: another thread might see the
        // instance before its map is fully set up.
        if (instance == null) {
            synchronized (AutoReplyMgmtController.class) {
                if (instance == null) {
                    instance = new AutoReplyMgmtController();
                }
            }
        }
        return instance;
    }

    /**
     * Method to save the generationId:StatusUpdator pair
     * 
     * @param generationId
     * @param statusupdater
     */
    public void addStatusUpdator(Long generationId, StatusUpdater statusupdater) {
        // A second add with the same generationId replaces the earlier updater without notice.
        this.generationIdVsStatusUpdatorMap.put(generationId, statusupdater);
    }

    /**
     * Method to remove and return the statusUpdator instance from saved map of
     * generationId:StatusUpdator pair
     * 
     * @param generationId
     * @return StatusUpdater
     */
    public StatusUpdater removeStatusUpdator(Long generationId) {
        // Callers should remove an entry when a request finishes, because nothing else in this
        // class ever evicts entries.
        return (StatusUpdater) this.generationIdVsStatusUpdatorMap
                .remove(generationId);
    }

    /**
     * Method to get the statusUpdator instance from saved map of
     * generationId:StatusUpdator pair
     * 
     * @param generationId
     * @return StatusUpdater
     */
    public StatusUpdater getStatusUpdator(Long generationId) {
        // This looks up the map twice; a concurrent remove between the two lookups can make it
        // return null.
        if (this.generationIdVsStatusUpdatorMap.get(generationId) != null) {
            return (StatusUpdater) this.generationIdVsStatusUpdatorMap
                    .get(generationId);
        }
        return null;
    }
}
