/*
 * Serves the HTTP side of database sync: one handler returns the events that a requesting product
 * has not yet read, and the other runs a local sync and writes its status. Both write their result
 * straight to the response as text and return null. The distributor comes from
 * DBSyncModulesContainer, and the sync runs on a new DBSynchronizer whose state is static and
 * shared.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class DistributionAPI {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private volatile static DistributionAPI instance = null;

    protected DistributionAPI() {
    }

    public static DistributionAPI getInstance() {
        if (instance == null) {
            synchronized (DistributionAPI.class) {
                if (instance == null) {
                    instance = new DistributionAPI();
                }
            }
        }
        return instance;
    }

    public String fetchEvents(HttpServletRequest request, HttpServletResponse response) {
        try {
           String productName = request.getParameter("PRODUCT_NAME");
           String lastEventId = request.getParameter("LAST_EVENT_ID");
           String forcePublish = request.getParameter("FORCE_PUBLISH");
           Long productId = CommonUtil.getProductId(productName);
            // -1 means no page limit; when BATCH_UPDATE is on for the requesting product, the
            // container's page size is passed instead.
            int batchSyncEventCount = -1;
           if(FeatureUtil.isFeatureEnabled(productId, "BATCH_UPDATE" )) {
                batchSyncEventCount = DBSyncModulesContainer.batchSyncEventCount;
            }
            if(forcePublish != null && forcePublish.equalsIgnoreCase("true")){
            DBSyncModulesContainer.forcePublishModules();
            }
			Distributor distributor =  DBSyncModulesContainer.getDistributor();
            // A missing distributor yields an empty array; a null result from the distributor
            // prints as null.
            JSONArray toBeDistributedEvents = distributor != null ? distributor.fetchEvents(productId, lastEventId,batchSyncEventCount) : new JSONArray();
            response.setContentType("text/html");
            // This local PrintWriter shadows the logger field only inside the try; the catch logs
            // to the logger.
            PrintWriter out = response.getWriter();
            out.println(toBeDistributedEvents);
            out.flush();
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String synchronizeNow(HttpServletRequest request, HttpServletResponse response) {
        try {
            DBSynchronizer synchronizer = new DBSynchronizer();
			// When synchronize returns null, the toString call below throws and the catch writes
			// that exception's message instead.
			JSONArray syncStatus = synchronizer.synchronize();
             response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(syncStatus.toString());
            out.flush();
        } catch (Exception e) {
			try{
			  response.setContentType("text/html");
              PrintWriter out = response.getWriter();
              // Exceptions are reported as the body text, with no change to the HTTP status.
              out.println(e.getMessage());
              out.flush();
			}
            catch (Exception ex) {
               out.log(Level.INFO, " ", e);
             }
             out.log(Level.INFO, " ", e);
        }
        return null;
    }
}
