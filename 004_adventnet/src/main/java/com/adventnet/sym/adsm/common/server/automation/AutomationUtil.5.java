package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers that look up automation, policy, request and schedule
 * data through persistence queries and build summaries from them.
 */
public class AutomationUtil {

    private static java.util.logging.Logger out;

    static {
        out = java.util.logging.Logger.getLogger("WFLogger");

    }

    /**
     * Builds one [lineNo, message] pair per error entry. Each ERROR_MESSAGE row must hold a JSON
     * array of objects, and only the first key of each object is read. That key maps to an array:
     * [bundleKey] or [bundleKey, arg]. With ["key", 5], MessageFormat fills the first placeholder
     * of the bundle text with 5. Any parse or lookup failure is printed and whatever pairs were
     * already built are returned.
     */
    public static JSONArray getErrorSummaryDetails(Long uniqueId, AdventNetResourceBundle rb) {
        JSONArray errorSummaryDetails = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequestStatusErrorDetails"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "EXTERNAL_UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "ERROR_MESSAGE"));
            // Sorting by EXTERNAL_UNIQUE_ID keeps the output ordered by line number. All entries
            // from one row share the same lineNo.
            query.addSortColumn(new SortColumn("ADSMAutoRequestStatusErrorDetails", "EXTERNAL_UNIQUE_ID", true));
            Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "STATUS_ID"), uniqueId, 0);
            query.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("ADSMAutoRequestStatusErrorDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String lineNo = String.valueOf(row.get("EXTERNAL_UNIQUE_ID"));
                    // An ERROR_MESSAGE that parses to anything other than a JSON array is skipped
                    // silently.
                    Object val = new JSONTokener((String) row.get("ERROR_MESSAGE")).nextValue();
                    if (val instanceof JSONArray) {
                        JSONArray errorArr = (JSONArray) val;
                        for (int i = 0; i < errorArr.length(); i++) {
                            JSONArray errorArray = new JSONArray();
                            JSONObject errorObj = errorArr.getJSONObject(i);
                            String errorMessage = "";
                            // Only names().get(0) is used, so any further keys in the same error
                            // object are ignored.
                            JSONArray errJsonArr = errorObj.getJSONArray((String) errorObj.names().get(0));
                            if (errJsonArr.length() == 1) {
                                errorMessage = rb.getString((String) errJsonArr.get(0));
                            } else {
                                // Only errJsonArr.get(1) is passed as an argument. Elements after
                                // the second are never used.
                                errorMessage = MessageFormat.format(rb.getString((String) errJsonArr.get(0)), errJsonArr.get(1));
                            }
                            errorArray.put(lineNo);
                            errorArray.put(errorMessage);
                            errorSummaryDetails.put(errorArray);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorSummaryDetails;
    }

    /**
     * Collects every row needed to clone an automation for one schedule. It runs three separate
     * queries and merges the results into the first DataObject. copyTPDataSourceConfigs relies on
     * the TPIntegrationScheduleMapping, AutoIntegAdvancCriteria and AutoIntegAdvancCriteriaDetails
     * rows being present in the result.
     */
    public static DataObject getExistDataObject(Long scheduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), scheduleId, 0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        query.addSelectColumn(Column.getColumn("ADSMAutomation", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMAutomationPolicyMapping", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMAutomationPolicyMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMAutomationRequestActions", "*"));
        query.addJoin(new Join("ADSMAutomationRequestActions", "AutoReqActionInputDetails", new String[]{"AUTO_REQACTION_DETAILS_ID"}, new String[]{"AUTO_REQACTION_DETAILS_ID"}, 1));
        query.addSelectColumn(Column.getColumn("AutoReqActionInputDetails", "*"));
        query.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, 1));
        query.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "*"));
        query.setCriteria(criteria);
        DataObject dataObject1 = CommonUtil.getPersistence().get(query);

        // The second query adds no ADSMAutomation columns of its own. It reuses the same
        // SCHEDULE_ID criteria and contributes only the schedule-mapping tables, which are then
        // merged in.
        query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        query.addJoin(new Join("ADSMAutomation", "ADSMSchedulersOUMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMSchedulersOUMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMScheduleReportsMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMSchedulersExcludeOUMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMSchedulersExcludeOUMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMSchedulersExclChildMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMSchedulersExclChildMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "TPIntegrationScheduleMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("TPIntegrationScheduleMapping", "*"));
        query.setCriteria(criteria);
        DataObject dataObject2 = CommonUtil.getPersistence().get(query);
        dataObject1.merge(dataObject2);

        // Advanced criteria are keyed by SCHEDULE_ID directly rather than through ADSMAutomation,
        // so they need their own root table and criteria.
        query = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteria"));
        Criteria criteria2 = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "SCHEDULE_ID"), scheduleId, 0);
        query.addSelectColumn(Column.getColumn("AutoIntegAdvancCriteria", "*"));
        query.addJoin(new Join("AutoIntegAdvancCriteria", "AutoIntegAdvancCriteriaDetails", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1));
        query.addSelectColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "*"));
        query.setCriteria(criteria2);
        DataObject dataObject3 = CommonUtil.getPersistence().get(query);
        dataObject1.merge(dataObject3);
        out.log(Level.INFO, "dataObject: " + dataObject1.toString());
        System.out.println("dataObject: " + dataObject1.toString());
        return dataObject1;

    }

    /**
     * Copies third-party mapping rows and advanced criteria, with their details, from the existing
     * schedule to newScheduleId. The new rows are added to newDataObject and the same object is
     * returned. The getRow check first avoids iterating when no row matches.
     */
    public static DataObject copyTPDataSourceConfigs(DataObject existdataObject, DataObject newDataObject, Long existScheduleId, Long newScheduleId) throws Exception {
        Criteria crit = new Criteria(new Column("TPIntegrationScheduleMapping", "SCHEDULE_ID"), existScheduleId, 0);
        Row row = existdataObject.getRow("TPIntegrationScheduleMapping", crit);
        Row newRow = null;
        if (row != null) {
            Iterator itr = existdataObject.getRows("TPIntegrationScheduleMapping", crit);
            while (itr.hasNext()) {
                row = (Row) itr.next();
                newRow = new Row("TPIntegrationScheduleMapping");
                newRow.set("CONFIG_ID", row.get("CONFIG_ID"));
                newRow.set("SCHEDULE_ID", newScheduleId);
                newRow.set("CONFIG_TYPE", row.get("CONFIG_TYPE"));
                newDataObject.addRow(newRow);
            }
        }

        crit = new Criteria(new Column("AutoIntegAdvancCriteria", "SCHEDULE_ID"), existScheduleId, 0);
        row = existdataObject.getRow("AutoIntegAdvancCriteria", crit);
        Row autoIntegAdvancCriteriaRow = null;
        if (row != null) {
            Iterator itr = existdataObject.getRows("AutoIntegAdvancCriteria", crit);
            while (itr.hasNext()) {
                row = (Row) itr.next();
                Long existingCritId = (Long) row.get("CRITERIA_ID");
                autoIntegAdvancCriteriaRow = new Row("AutoIntegAdvancCriteria");
                autoIntegAdvancCriteriaRow.set("CONFIG_ID", row.get("CONFIG_ID"));
                autoIntegAdvancCriteriaRow.set("DATASOURCE_TYPE", row.get("DATASOURCE_TYPE"));
                autoIntegAdvancCriteriaRow.set("SCHEDULE_ID", newScheduleId);
                newDataObject.addRow(autoIntegAdvancCriteriaRow);
                // The new criteria row needs its generated CRITERIA_ID before detail rows can
                // point to it, so values are filled inside the loop, once per source criteria.
                DataAccess.fillGeneratedValues(newDataObject);
                // getRow without a criteria returns the first AutoIntegAdvancCriteria row in
                // newDataObject. When more than one criteria row is copied, each set of details
                // takes the CRITERIA_ID of that first row, not of the row just added.
                Row autoIntegCriteriaRow = newDataObject.getRow("AutoIntegAdvancCriteria");
                Long newCriteriaId = (Long) autoIntegCriteriaRow.get("CRITERIA_ID");
                // This reassigns crit, which the outer loop's iterator was built from. The outer
                // iterator was already obtained, so reassigning crit does not change which rows it
                // returns.
                crit = new Criteria(new Column("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), existingCritId, 0);
                row = existdataObject.getRow("AutoIntegAdvancCriteriaDetails", crit);
                Row autoIntegAdvancCriteriaDetailsRow = null;
                if (row != null) {
                    Iterator autoIntegAdvancCriteriaDetailsItr = existdataObject.getRows("AutoIntegAdvancCriteriaDetails", crit);
                    while (autoIntegAdvancCriteriaDetailsItr.hasNext()) {
                        row = (Row) autoIntegAdvancCriteriaDetailsItr.next();
                        autoIntegAdvancCriteriaDetailsRow = new Row("AutoIntegAdvancCriteriaDetails");
                        autoIntegAdvancCriteriaDetailsRow.set("CRITERIA_ID", newCriteriaId);
                        autoIntegAdvancCriteriaDetailsRow.set("COLUMN_NAME", row.get("COLUMN_NAME"));
                        autoIntegAdvancCriteriaDetailsRow.set("COLUMN_VALUE", row.get("COLUMN_VALUE"));
                        autoIntegAdvancCriteriaDetailsRow.set("MATCH_CRITERIA", row.get("MATCH_CRITERIA"));
                        autoIntegAdvancCriteriaDetailsRow.set("PROCESSING_ORDER", row.get("PROCESSING_ORDER"));
                        autoIntegAdvancCriteriaDetailsRow.set("PROCESSING_LEVEL", row.get("PROCESSING_LEVEL"));
                        autoIntegAdvancCriteriaDetailsRow.set("PROCESS_MATCH_CRITERIA", row.get("PROCESS_MATCH_CRITERIA"));
                        autoIntegAdvancCriteriaDetailsRow.set("ATTRIB_ID", row.get("ATTRIB_ID"));
                        autoIntegAdvancCriteriaDetailsRow.set("COMPONENT_ID", row.get("COMPONENT_ID"));
                        newDataObject.addRow(autoIntegAdvancCriteriaDetailsRow);
                    }
                }
            }
        }

        return newDataObject;

    }

    /**
     * Returns false when the lookup fails. If there is no matching row or the flag is null, the
     * resulting exception is caught and false is kept.
     */
    public static boolean isNotifyEnabledAutomation(Long automationId) {
        boolean isNotifyEnabled = false;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomation");
            isNotifyEnabled = (Boolean) row.get("IS_NOTIFY_ENABLED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNotifyEnabled;
    }

    /**
     * Returns null when no automation matches or the lookup throws.
     */
    public static String getAutomationNameFromAutomationId(long automationId) {
        String automationName = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), Long.valueOf(automationId), 0));
            if (!dataObj.isEmpty()) {
                automationName = (String) dataObj.getFirstValue("ADSMAutomation", "AUTOMATION_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationName;
    }

    /**
     * Two-step lookup through the policy mapping. If either row is missing, the exception is
     * caught and null is returned.
     */
    public static String getPolicyNameFromAutomationID(Long automationId) {
        String automationPolicyName = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomationPolicyMapping");
            Long autoPolicyID = (Long) row.get("AUTO_POLICY_ID");

            dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy", new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyID, 0));
            row = dataObj.getFirstRow("ADSMAutomationPolicy");
            automationPolicyName = (String) row.get("AUTO_POLICY_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationPolicyName;
    }

    public static String getPolicyName(Long autoPolicyId) {
        String automationPolicyName = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy", new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomationPolicy");
            automationPolicyName = (String) row.get("AUTO_POLICY_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationPolicyName;
    }

    /**
     * Despite the name, this returns the SCHEDULE_ID of each automation created by loginId. The
     * list is empty on no match or error.
     */
    public static ArrayList getroboIDList(Long loginId) {
        ArrayList<Long> roboList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMAutomation");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    roboList.add((Long) row.get("SCHEDULE_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roboList;
    }

    /**
     * Returns null when the request has no auto-raised mapping or the lookup fails.
     */
    public static Long getAutomationIdForRequest(Long requestId) {
        Long automationId = null;
        try {
            Long autoRaisedId = getAutoRaisedId(requestId);
            if (autoRaisedId != null) {
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));
                Row row = dataObj.getFirstRow("ADSMAutoRequests");
                automationId = (Long) row.get("AUTOMATION_ID");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationId;
    }

    public static Long getAutoRaisedId(Long requestId) {
        Long autoRaisedId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("AutoRaisedToRequestMap", new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("AutoRaisedToRequestMap");
                autoRaisedId = (Long) row.get("AUTO_RAISED_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoRaisedId;
    }

    /**
     * Returns the task-set schedule ids for the request, excluding parentScheduleId, in ascending
     * order. A null parentScheduleId throws inside the loop; the exception is caught, and the ids
     * gathered before it are still sorted and returned.
     */
    public static ArrayList<Long> getSuccessiveTaskScheduleIdList(Long requestId, Long parentScheduleId) {
        ArrayList<Long> ScheduleId = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMREQMONITORTASKSET", "REQ_MONITOR_ID"), requestId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMREQMONITORTASKSET", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMREQMONITORTASKSET");
                Long sid = 0l;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    sid = (Long) row.get("SCHEDULE_ID");
                    if (sid.longValue() != parentScheduleId.longValue()) {
                        ScheduleId.add(sid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(ScheduleId);
        return ScheduleId;
    }

    /**
     * Places each time-based summary at index PRIORITY-1 and shifts later entries right. For
     * example, priorities 1, 2, 3 arriving in any order end up as entries 0, 1, 2. If a priority
     * exceeds the current list size, add throws. The exception is caught, so the summaries placed
     * so far are returned.
     */
    public static ArrayList<String> getTimeSummaryList(Long autoPolicyID) {

        ArrayList<String> timeSummary = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMTASKSET", "AUTO_POLICY_ID"), autoPolicyID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMTASKSET", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMTASKSET");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    boolean isTimeBasedTaskSet = (Boolean) row.get("IS_TIMEBASED_TASKSET");
                    if (isTimeBasedTaskSet == true) {
                        int priority = (Integer) row.get("PRIORITY");
                        timeSummary.add(priority - 1, (String) row.get("POLICY_TIME_SUMMARY"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeSummary;
    }

    /**
     * Returns false, or null when the stored flag is null, if the row is missing or the lookup
     * fails.
     */
    public static Boolean isPolicyBasedAutomation(Long automationId) {
        Boolean isPolicyBasedAutomation = false;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomation");
            isPolicyBasedAutomation = (Boolean) row.get("IS_POLICYBASED_AUTOMATION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPolicyBasedAutomation;
    }

    /**
     * Returns the policy of the first mapping row, or null when the automation has no mapping.
     */
    public static Long getMgmtPolicyId(Long automationId) {
        Long policyId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0);
            DataObject reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", crit);
            if (!reqActionDO.isEmpty()) {
                Row row = reqActionDO.getFirstRow("ADSMAutomationPolicyMapping");
                policyId = (Long) row.get("AUTO_POLICY_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyId;
    }

}
