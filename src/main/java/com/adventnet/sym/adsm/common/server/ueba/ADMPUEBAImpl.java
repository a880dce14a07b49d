/*
 * Connects this package's report queries to the AnomalyDetectionImpl base class. Both event counts
 * and event pages for a time window are selected by the integer REPORT_ID in queryParams, which
 * two static switches map to ADMPUEBAUtil queries using the same numbering 1 to 7. Anomalies given
 * to anomalyDumper are logged and stored through ADMPAnomalyReportHandler.
 */
package com.adventnet.sym.adsm.common.server.ueba;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionImpl;
import com.zoho.za.ano.ml.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPUEBAImpl extends AnomalyDetectionImpl {

    protected static Logger logger = Logger.getLogger("ADMangLogger");

    public int fetchEventsCount(long startTime, long endTime, JSONObject queryParams, String fetchFor) {
        // Starts at 0, which is returned when REPORT_ID is missing, not an Integer, or names no
        // known report.
        Integer count = 0;
        Integer rowCount = 0;
        try {
            // JSONObject.get throws if the key is absent and the cast throws for a non-Integer
            // value; both are caught below.
            Integer reportID = (Integer) queryParams.get("REPORT_ID");
            count = getReportCount(startTime,endTime,reportID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    public List<Event> fetchEvents(long startTime, long endTime, int from, int size, JSONObject queryParams, String fetchFor) {
        List<Event> eventsList = new ArrayList<>();
        try {
            eventsList = getEventListRows(startTime, endTime, from, size, queryParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return eventsList;
    }

    /**
     * Ignores eventId and returns a new, empty Event on every call.
     */
    public Event fetchEvent(long eventId) {
        return new Event();
    }

    public boolean anomalyDumper(List<JSONObject> anomalies) {
        logger.log(Level.INFO, "anomalyDumper :" + anomalies);
        // Returns true once the handler returns; an exception from addAnomalyToTable is not caught
        // and reaches the caller.
        ADMPAnomalyReportHandler.addAnomalyToTable(anomalies);
        return true;
    }

    public Map<Integer, JSONObject> anomalyDetectionReportsInfoMap() {
        return new HashMap<>();
    }

    public static List getEventListRows(long startTime, long endTime, int from, int size, JSONObject queryParams) {
        List<Event> eventsList = new ArrayList<>();
        try {
            Integer reportID = (Integer) queryParams.get("REPORT_ID");
            // Unboxing a null REPORT_ID throws NullPointerException, caught below; ids outside 1
            // to 7 match no case and the empty list is returned.
            switch (reportID) {
                case 1: { // logon
                    // Logon and logoff (case 2) differ only in the first flag; the second is TRUE
                    // for both.
                    eventsList = ADMPUEBAUtil.getLogonEvents(startTime,endTime, Boolean.TRUE,Boolean.TRUE);
                    break;
                }
                case 2: { // logoff
                    eventsList = ADMPUEBAUtil.getLogonEvents(startTime,endTime, Boolean.FALSE,Boolean.TRUE);
                    break;
                }
                case 3: { // audit
                    eventsList = ADMPUEBAUtil.getAuditReportEvents(startTime,endTime,new String[0]);
                    break;
                }
                case 4: { // import
                    // Imports pass TRUE, FALSE and exports (case 5) FALSE, TRUE, with an empty
                    // String array in both.
                    eventsList = ADMPUEBAUtil.getImportExportAuditReportEvents(startTime,endTime,new String[0], Boolean.TRUE,Boolean.FALSE);
                    break;
                }
                case 5: { // export
                    eventsList = ADMPUEBAUtil.getImportExportAuditReportEvents(startTime,endTime,new String[0],Boolean.FALSE,Boolean.TRUE);
                    break;
                }
                case 6: { // automation action
                    // Case 7 repeats this call with TRUE instead of FALSE.
                    eventsList = ADMPUEBAUtil.getAutomationReportEvents(startTime,endTime,Boolean.FALSE);
                    break;
                }
                case 7: { // automation action script
                    eventsList = ADMPUEBAUtil.getAutomationReportEvents(startTime,endTime,Boolean.TRUE);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return eventsList;
    }

    public static int getReportCount(long startTime, long endTime, Integer reportID) {
        Integer count = 0;
        try {
              // Mirrors getEventListRows case by case with the same flags; for example REPORT_ID 4
              // passes TRUE, FALSE in both.
              switch (reportID) {
                case 1: {
                    count = ADMPUEBAUtil.getLogonCounts(startTime,endTime, Boolean.TRUE, Boolean.TRUE);
                    break;
                }
                case 2: {
                    count =  ADMPUEBAUtil.getLogonCounts(startTime,endTime, Boolean.FALSE,Boolean.TRUE);
                    break;
                }
                case 3: {
                    count = ADMPUEBAUtil.getAuditReportCounts(startTime,endTime,new String[0]);
                    break;
                }
                case 4: {
                    count =  ADMPUEBAUtil.getImportExportAuditReportCounts(startTime,endTime,new String[0], Boolean.TRUE,Boolean.FALSE);
                    break;
                }
                case 5: {
                    count = ADMPUEBAUtil.getImportExportAuditReportCounts(startTime,endTime,new String[0],Boolean.FALSE,Boolean.TRUE);
                    break;
                }
                // Ids 6 and 7 share one count call without the flag that splits their event lists,
                // so both get the same count for a window.
                case 6:
                case 7:
                {
                    count = ADMPUEBAUtil.getAutomationReportCounts(startTime,endTime);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }
}
