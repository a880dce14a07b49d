/*
 * Reads cluster settings through DataAccess from the ADSClusterParams and ADSClusterNodeDetails
 * tables. getClusterParam looks up one parameter value, and isClusteringEnabled builds on it.
 * isPrimaryNode compares the primary row's node name with the current node's name. Both boolean
 * checks keep their answer in a static field after the first conclusive lookup.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterPPMUtil {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Null means not yet looked up. Once set, the value is kept for the life of the class, so
     * later changes to the table are not seen.
     */
    private static Boolean isClusteringEnabled = null;
    private static Boolean isPrimaryNode = null;

    public static boolean isClusteringEnabled() {
        if (isClusteringEnabled == null) {
            try{
                // getClusterParam returns null instead of throwing when the row is missing or the
                // query fails, and equalsIgnoreCase(null) is false, so both cases give false.
                isClusteringEnabled = "true".equalsIgnoreCase(getClusterParam("IS_CLUSTER_ENABLED"));
            } catch(Exception ex) {
                LOGGER.log(Level.WARNING, "Got exception while checking clustering enabled in PPM: ", ex);
                isClusteringEnabled = false;
            }
        }
        return isClusteringEnabled;
    }

    public static boolean isPrimaryNode() {
        if (isPrimaryNode == null) {
            try {
                DataObject dataObject = DataAccess.get("ADSClusterNodeDetails", new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_PRIMARY"), true, QueryConstants.EQUAL));
                // With no primary row the field stays null, so this call returns false through the
                // TRUE.equals check and the next call queries again.
                if (!dataObject.isEmpty()) {
                    isPrimaryNode = dataObject.getFirstRow("ADSClusterNodeDetails").get("NODE_NAME").equals(ClusterUtil.getCurrNodeName());
                }
            } catch(Exception ex) {
                LOGGER.log(Level.WARNING, "Got exception while checking current node is primary in PPM: ", ex);
                isPrimaryNode = false;
            }
        }
        return Boolean.TRUE.equals(isPrimaryNode);
    }

    public static String getClusterParam(String aParamName) {
        String LOGGER_NAME = "ADSLogger";
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), aParamName ,QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("ADSClusterParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSClusterParams");
            return (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            Logger.getLogger(LOGGER_NAME).log(Level.INFO, "Error in getClusterParamForPPM: ", e);
        }
        return null;
    }
}
