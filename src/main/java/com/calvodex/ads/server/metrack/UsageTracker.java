package com.calvodex.ads.server.metrack;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for tracking and maintaining counts for different modules.
 */
abstract class UsageTracker {
    /**
     * Helps to log corresponding items in log files.
     */
    private static Logger out = Logger.getLogger(UsageTracker.class.getName());
    /**
     * Defines Update Threshold for synchronisation
     */
    private final int updateThreshold;
    /**
     * Initialize with 0 as default count
     */
    private int count = 0;
    /**
     * Initialise corresponding database table name.
     */
    private final String trackingTable;

    /**
     * @param updateThreshold : Update threshold for updating the result for the particular table
     * @param trackingTable   : Table in which tracking is required
     */
    UsageTracker(int updateThreshold, String trackingTable) {
        this.updateThreshold = updateThreshold;
        this.trackingTable = trackingTable;
        initDo();
    }

    /**
     * DataObject tracking the particular details
     */
    DataObject dataObject;

    /**
     * Resets the count when the details are updated to DB.
     */
    private void reset() {
        this.count = 0;
    }

    /**
     * Increments the count and update DB if necessary
     */
    private void increment() {
        this.count++;
        // Writes every updateThreshold accepted requests, e.g. with a threshold of 20 the update
        // runs on the 20th, 40th and later requests. A threshold of zero would throw
        // ArithmeticException here.
        if (this.count % this.updateThreshold < 1) {
            update();
        }
    }

    /**
     * Updates the optimized result for the particular tables
     */
    synchronized void update() {
        // On failure the DataObject and count are left as they are, so the pending changes are
        // retried on the next update.
        try {
            CommonUtil.getPersistence().update(dataObject);
            // Reloads the table after the write so that later changes start from the persisted
            // state.
            this.initDo();
            this.reset();
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while updating DataObject for " + trackingTable + " with Error : " + e.getMessage());
        }
    }

    private void initDo() {
        try {
            // A null criteria loads every row of the tracking table. If loading fails, dataObject
            // keeps its previous value, which is null on first load.
            this.dataObject = CommonUtil.getPersistence().get(this.trackingTable, (Criteria) null);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while initialising DataObject for " + trackingTable + " with Error : " + e.getMessage());
        }
    }

    /**
     * All Trackers implement this method to filter out the <i>useful</i> requests. Implementation of ways to detect a
     * particular request done in subsequent trackers.
     *
     * @param request : http request object intercepted
     * @return true if request must be tracked false otherwise
     */
    abstract boolean accept(HttpServletRequest request);

    /**
     * Updates the tracked DataObject with the details of an accepted request.
     *
     * @param request : http request object intercepted
     */
    abstract void updateDo(HttpServletRequest request);

    /**
     * Returns true only when this tracker accepted the request, which lets Tracker stop trying the
     * trackers that follow.
     */
    boolean track(HttpServletRequest request) {
        if (this.accept(request)) {
            synchronized (this) {
                this.updateDo(request);
                this.increment();
            }
            return true;
        }
        return false;
    }

}
