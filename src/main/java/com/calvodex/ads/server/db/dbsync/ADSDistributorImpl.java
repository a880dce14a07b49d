/*
 * Delegates event fetching to the parent distributor, but first resets the cached version of the
 * requesting product when its technician-management sync is not marked as updated.
 */
package com.calvodex.ads.server.db.dbsync;

import com.calvodex.ads.fw.dbsync.DistributorImpl;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.server.admin.ServerHandler;

import java.util.logging.Level;

import org.json.JSONArray;

public class ADSDistributorImpl extends DistributorImpl{    

    @Override
    public JSONArray fetchEvents(Long productId, String lastReadEvent, int batchSyncEventCount) {
        try {

            if (!ServerHandler.isCTMSyncUpdated(productId)) {
                out.log(Level.INFO, "Resetting cached product version during fetchEvents for: " + productId);
                VersionManager.resetCachedProductVersion(productId);
            }
        } catch (Exception e) {
            // A failed check or reset is logged and does not stop the fetch below.
            out.log(Level.SEVERE, " ", e);
        }
        return super.fetchEvents(productId, lastReadEvent, batchSyncEventCount);
    }
    
}
