/*
 * Static helpers that store sticky-session bindings (session id, host, port) as rows of the
 * ADSClusterStickySessionDetails table, read all of them back as a JSON array, and delete a given
 * set of ids. It also derives the session expiry in milliseconds from web.xml. Each database
 * method catches and logs its own exceptions, so callers never see a failure; a failed read simply
 * returns an empty or partial array.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSClusterStickySessionHandler {
    private static Logger logger = Logger.getLogger("LBLogger");

    /**
     * One row per call; the interceptor calls this only when it issues a new sticky cookie.
     */
    public static void storeClusterStickeySession(String sessionId, String hostname, int port) {
        try {
            JSONObject stickySessionObject = new JSONObject();
            stickySessionObject.put("CLUSTER_SESSION_ID", sessionId);
            stickySessionObject.put("HOST_NAME", hostname);
            stickySessionObject.put("PORT", port);
            DBUtil.addRow("ADSClusterStickySessionDetails", stickySessionObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in ADSClusterStickySessionHandler.storeClusterStickeySession()", e);
        }
    }

    /**
     * The web.xml value is read as minutes and converted to milliseconds, e.g. 30 becomes
     * 1,800,000. A non-numeric value throws, because nothing here catches it.
     */
    public static Long getSessionExpiryTime(){
        String sessionSettings = new XMLHandler("web.xml").getSessionSettings();
        return Long.parseLong(sessionSettings)*60L*1000L;
    }

    public static JSONArray getClusterStickySessionDetails() {
        JSONArray clusterStickySessionDetailsArray = new JSONArray();
        try {
            // A null criteria loads every row of the table.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterStickySessionDetails", (Criteria) null);
            if(!dataObject.isEmpty()) {
                Iterator<Row> rowItr = dataObject.getRows("ADSClusterStickySessionDetails");
                while (rowItr.hasNext()) {
                    Row row = rowItr.next();
                    JSONObject stickySessionDetails = new JSONObject();
                    stickySessionDetails.put("CLUSTER_SESSION_ID", row.get("CLUSTER_SESSION_ID"));
                    stickySessionDetails.put("HOST_NAME", row.get("HOST_NAME"));
                    // PORT is read back as an Integer and stored as a plain int, matching the int
                    // written by storeClusterStickeySession.
                    stickySessionDetails.put("PORT", ((Integer) row.get("PORT")).intValue());
                    clusterStickySessionDetailsArray.put(stickySessionDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in ADSClusterStickySessionHandler.getClusterStickySessionDetails()", e);
        }
        return clusterStickySessionDetailsArray;
    }

    public static void deleteExpiredClusterStickySessionsInDB(List<String> expiredSessionIds) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterStickySessionDetails", (Criteria) null);
            // The whole table is loaded, rows whose CLUSTER_SESSION_ID is built into the criteria
            // from the given ids are deleted from that data object, and the result is written back
            // with update.
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterStickySessionDetails","CLUSTER_SESSION_ID"), expiredSessionIds.toArray(new String[0]), 0);
            dataObject.deleteRows("ADSClusterStickySessionDetails",criteria);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in ADSClusterStickySessionHandler.deleteExpiredClusterStickySessionsInDB()", e);
        }
    }
}
