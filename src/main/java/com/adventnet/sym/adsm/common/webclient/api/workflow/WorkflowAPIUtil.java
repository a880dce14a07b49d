package com.adventnet.sym.adsm.common.webclient.api.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks of the workflow inputs given through the REST API.
 */
public class WorkflowAPIUtil {

    /**
     * These are resource keys returned to the caller for lookup, not message texts.
     */
    public static final String INVALID_DURATION_TYPE = "admp.restapi.error.workflow.invalid_duration_type";
    public static final String INVALID_DURATION = "admp.restapi.error.workflow.invalid_duration";

    /**
     * Checks the revert duration of a request. The type is one of minutes, hours, days, ndays
     * (a positive count) or date (a "yyyy/MM/dd HH:mm:ss" time in the future). Returns null when
     * the duration is valid, else the resource key of the error.
     */
    public static String isValidDuration(String duration, String durationType, AdventNetResourceBundle rb) {
        // The type is checked before the duration, so a request missing both reports the type
        // error.
        if (durationType == null) {
            return INVALID_DURATION_TYPE;
        }
        if (duration == null || duration.trim().isEmpty()) {
            return INVALID_DURATION;
        }
        // Type names are matched ignoring case and surrounding spaces, so " Hours " passes.
        String type = durationType.trim();
        if (type.equalsIgnoreCase("date")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Non-lenient parsing rejects out-of-range parts such as month 13 or day 32 instead of
            // rolling them into the next month or year.
            format.setLenient(false);
            try {
                Date date = format.parse(duration.trim());
                // The time is read in the server's default time zone; a time equal to now counts
                // as past.
                if (date.getTime() <= System.currentTimeMillis()) {
                    return INVALID_DURATION;
                }
            } catch (ParseException e) {
                return INVALID_DURATION;
            }
            return null;
        }
        if (!type.equalsIgnoreCase("minutes") && !type.equalsIgnoreCase("hours") && !type.equalsIgnoreCase("days") && !type.equalsIgnoreCase("ndays")) {
            return INVALID_DURATION_TYPE;
        }
        // Decimals such as "1.5" and counts above Integer.MAX_VALUE fail to parse and are reported
        // as invalid durations.
        try {
            if (Integer.parseInt(duration.trim()) <= 0) {
                return INVALID_DURATION;
            }
        } catch (NumberFormatException e) {
            return INVALID_DURATION;
        }
        return null;
    }

    /**
     * The outcome, per object, of the action of an executed request: one entry per object with
     * its objectGUID, status ("1" done, "0" failed) and statusMessage, from the result rows of the
     * request's tasks for that action.
     */
    public static org.json.JSONArray getWFExecuteDetails(Long requestId, Long actionId) {
        org.json.JSONArray details = new org.json.JSONArray();
        try {
            // Inner joins from task set to tasks to result details, so a task without result rows
            // adds no entry.
            com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ADSMReqMonitorTaskSet"));
            query.addJoin(new com.adventnet.ds.query.Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addJoin(new com.adventnet.ds.query.Join("ADSMReqMonitorTask", "ReqMonitorTaskResultDetails", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ADSMReqMonitorTaskSet", "*"));
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ADSMReqMonitorTask", "*"));
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ReqMonitorTaskResultDetails", "*"));
            com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), requestId, com.adventnet.ds.query.QueryConstants.EQUAL);
            criteria = criteria.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), actionId, com.adventnet.ds.query.QueryConstants.EQUAL));
            query.setCriteria(criteria);
            com.adventnet.persistence.DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
            // One entry per result row; an object with several result rows appears once per row.
            java.util.Iterator rows = dataObject.getRows("ReqMonitorTaskResultDetails");
            while (rows.hasNext()) {
                com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
                org.json.JSONObject objectDetails = new org.json.JSONObject();
                objectDetails.put("objectGUID", row.get("OBJECT_GUID"));
                // A null or false IS_SUCCESS gives "0".
                objectDetails.put("status", Boolean.TRUE.equals(row.get("IS_SUCCESS")) ? "1" : "0");
                objectDetails.put("statusMessage", row.get("MESSAGE") == null ? "" : row.get("MESSAGE"));
                details.put(objectDetails);
            }
        } catch (Exception e) {
            // On failure the entries added so far, possibly none, are returned.
            e.printStackTrace();
        }
        return details;
    }
}
