/*
 * Creates, updates, reads, enables or disables, and deletes scheduled compliance-report runs, and
 * removes a policy's schedules when that policy is deleted. Each public handler reads the
 * SCHEDULE_REQUEST_PARAMS object from the request and checks either the policy's source
 * configuration or the user's access to the given export IDs. It then hands the stored work to
 * ExportScheduleUtil and the scheduler, audits the change, and writes a status code to the
 * ResponseBuilder. Compliance schedules are kept as export schedule rows tagged with TABLE_NAME
 * COMPLIANCE_SCHEDULE, and their ADDITIONAL_PARAMS JSON text carries the POLICY_ID.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the logger is the only shared state, so the handlers can be called
 * in any order.
 */
public class ComplianceScheduleHandler {
    private static final Logger LOGGER = Logger.getLogger(ComplianceScheduleHandler.class.getName());

    /**
     * <p>
     * <b>Request Format</b>
     * {
     *     "SCHEDULE_REQUEST_PARAMS" : {
     * 			"SCHEDULE_NAME" : "<string> schedule name",
     * 			"FREQUENCY":"<number> preset option provided by the scheduler",
     * 			"POLICY_ID" : "<number> compliance policy ID",
     * 			"EMAIL_SUBJECT" : "<string> email subject",
     *          "OPERATION":"<string> ENUM(CREATE, UPDATE)"
     * 	    }
     * }
     * </p>
     */
    public static void addOrUpdateSchedule(Long userId, JSONObject requestJSON, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode{
        // A BaseStatusCode is rethrown unchanged, a JSONException becomes 7427 and any other
        // exception becomes 7429. Status 0 is set only after this block finishes normally.
        try{
            JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
            // A missing POLICY_ID makes optString return null, so parseLong throws
            // NumberFormatException, which falls to the generic catch and yields 7429 rather than
            // 7427.
            Long policyID = Long.parseLong(request.optString("POLICY_ID", null));

            DataObject dModuleObject;
            // The policy's source configuration is loaded by its ID, and the schedule is saved
            // only if this check passes.
            dModuleObject = ComplianceDBUtil.isSourceConfiguredDataObject(new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL));
            boolean did_ALL_SOURCES_OF_POLICY_CONFIGURED = ComplianceDBUtil.isSourceConfigured(dModuleObject, null);

            // This branch sets 7427 and a message key and returns instead of throwing, so the
            // response keeps that status and status 0 is never set.
            if (!did_ALL_SOURCES_OF_POLICY_CONFIGURED){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                responseBuilder.setCustomStatusMsg("ads.compliance.schedule.no_sources_configured");
                return;
            }

            /* Both Schedule name and schedule display name should be the same.*/
            request.put("SCHEDULE_DISPLAY_NAME", request.getString("SCHEDULE_NAME"));

            DataObject dataObject = null;
            // ADDITIONAL_PARAMS is required here; getJSONObject throws JSONException when it is
            // absent, which becomes 7427.
            JSONObject  additionalParams = request.getJSONObject("ADDITIONAL_PARAMS");
            // When weekdays are given, FREQUENCY is forced to WEEKLY whatever the caller sent, and
            // the request must also carry a TIME object.
            if (additionalParams.has("RUN_ON_WEEKDAYS")){
                JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
                int array[] = new int[daysOfWeek.length()];

                // getInt throws JSONException for a non-numeric entry, which aborts the request
                // with 7427.
                for(int index = 0; index < daysOfWeek.length(); index++){
                    array[index] = daysOfWeek.getInt(index);
                }

                request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal());
                JSONObject timeJSON = request.getJSONObject("TIME");

                // The days are sorted before encoding, so input [5, 1, 3] reaches encodeDaysOfWeek
                // as [1, 3, 5], the same as input already in order.
                Arrays.sort(array);
                int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
                LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue); // No I18n
                // The encoded weekday value goes into TIME under DAY_OF_WEEK, next to whatever
                // time fields the caller supplied.
                timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);

                request.put("TIME", timeJSON);
            }

            // Every compliance schedule is run by ComplianceScheduleTask, whichever operation is
            // requested.
            request.put("SCHEDULE_CLASS", ComplianceScheduleTask.class.getCanonicalName());
            // optString returns an empty string for a missing OPERATION, so anything other than
            // exactly CREATE, including no value, takes the update path.
            if(request.optString("OPERATION").equals("CREATE")){
                // A missing or empty subject is replaced by the localized default, but only on
                // create; an update keeps what the caller sent.
                if(request.optString("EMAIL_SUBJECT", "").isEmpty()){
                    request.put("EMAIL_SUBJECT", I18N.getInstance().getBundle().getString("ads.compliance.schedule.default_mail_subject"));
                }
                // This tag is what deleteScheduleOnComplianceDelete filters on, so only created
                // schedules get it from this handler.
                request.put("TABLE_NAME", "COMPLIANCE_SCHEDULE");
                // For POLICY_ID 42 this builds "CompliancePolicy : 42".
                request.put("REQ_UNIQUE_ID", "CompliancePolicy : " + request.optString("POLICY_ID", null));
                dataObject = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
                // The audit entry uses the display name, which was set equal to the schedule name
                // earlier.
                ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(request.getString("SCHEDULE_DISPLAY_NAME"))), ComplianceUtils.AuditActionType.ADDED, true);

            } else {
                // The update path sets the same unique ID but does not set TABLE_NAME or a default
                // subject.
                request.put("REQ_UNIQUE_ID", "CompliancePolicy : " + request.optString("POLICY_ID", null));
                dataObject = ExportScheduleUtil.getUpdatedScheduleDO(request);
                ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(request.getString("SCHEDULE_DISPLAY_NAME"))), ComplianceUtils.AuditActionType.UPDATED, true);
            }
            // Both paths pass their data object to the scheduler's updateSchedule, whether the
            // schedule is new or changed.
            SchedulerUtil.getScheduler().updateSchedule(dataObject);
            // The EXPORT_ID returned to the caller is read from the ExportScheduleConfigurations
            // row of the data object the scheduler was given.
            Row scheduleRow = dataObject.getRow("ExportScheduleConfigurations");

            JSONObject response = new JSONObject();
            response.put("EXPORT_ID", (Long)scheduleRow.get("EXPORT_ID"));
            responseBuilder.setResponse(response);
        } catch (BaseStatusCode bs){
            LOGGER.log(Level.SEVERE, "Exception occurred in ComplianceScheduleHandler.addOrUpdateSchedule method ", bs); // No I18n
            throw bs;
        } catch (JSONException je){
            LOGGER.log(Level.SEVERE, "JSON Exception occurred in ComplianceScheduleHandler.addOrUpdateSchedule method ", je); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (Exception exception){
            LOGGER.log(Level.SEVERE, "Exception occurred in ComplianceScheduleHandler.addOrUpdateSchedule method ", exception); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
    }

    /**
     * <p>
     * <b>Request Format</b>
     * {
     *     "SCHEDULE_REQUEST_PARAMS" : {
     * 			"EXPORT_IDS" : [ "<id of the schedule to be deleted>" ]
     * 	    }
     * }
     * </p>
     */
    public static void deleteSchedule(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode{
        // Only JSONException and DataAccessException are caught and mapped to 7427; a
        // BaseStatusCode thrown inside passes straight to the caller.
        try {

            JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

            if(!request.has("EXPORT_IDS"))
                throw BaseStatusCode.getBaseStatusCode(7427);

            JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");

            // Access is checked for the whole ID array at once; if it is refused, status 7426 is
            // set and nothing is deleted.
            boolean isActionAllowed = ExportScheduleUtil.isActionAllowed(exportIdArray,userId);
            if(isActionAllowed) {
                // Schedule names are read before the delete, and the audit call after the delete
                // uses this list.
                ArrayList<String> scheduleNames = ExportScheduleUtil.getScheduleNameForExportID(exportIdArray);
                ExportScheduleUtil.deleteExportSchedule(exportIdArray);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                ComplianceUtils.auditComplianceChange(scheduleNames, ComplianceUtils.AuditActionType.DELETED, true);

            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (JSONException | DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ComplianceScheduleHandler.deleteSchedule method ", e); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * <p>
     * <b>Request Format</b>
     * {
     *     "SCHEDULE_REQUEST_PARAMS" : {
     * 			"EXPORT_ID" : "<number> export id of the schedule to be retrieved"
     * 	    }
     * }
     * </p>
     */
    public static void getScheduleInfo(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode{
        // JSON problems map to 7427 and data access failures to 7429, unlike deleteSchedule, which
        // maps both to 7427.
        try {

            JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

            if(!request.has("EXPORT_ID"))
                throw BaseStatusCode.getBaseStatusCode(7427);

            // org.json getLong accepts either a number or a numeric string here.
            Long exportId = request.getLong("EXPORT_ID");
            boolean isActionAllowed = ExportScheduleUtil.isActionAllowed(exportId,userId);

            if (isActionAllowed) {
                // The same data object feeds both parts of the reply: the generic schedule details
                // and the compliance parameters from the private overload.
                SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportId);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                JSONObject schedule = ExportScheduleUtil.getScheduleInfo(dataObject);
                responseBuilder.addKeyPair("SCHEDULE_DETAILS", schedule);
                responseBuilder.addKeyPair("COMPLIANCE_DETAILS", getScheduleInfo(dataObject));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "JSON Exception occurred in ComplianceScheduleHandler.getScheduleInfo method ", je); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DataAccess Exception occurred in ComplianceScheduleHandler.getScheduleInfo method ", e); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Parses the stored ADDITIONAL_PARAMS text of the schedule's ExportScheduleConfigurations row
     * and returns the whole object. A row without POLICY_ID is treated as a non-compliance
     * schedule and rejected with 7427.
     */
    private static JSONObject getScheduleInfo(DataObject dataObject) throws BaseStatusCode{
        try {
            Row row = dataObject.getRow("ExportScheduleConfigurations");
            String additionalParams = (String) row.get("ADDITIONAL_PARAMS");
            JSONObject additionalParamsJSON = new JSONObject(additionalParams);

            if(!additionalParamsJSON.has("POLICY_ID"))
                throw BaseStatusCode.getBaseStatusCode(7427);

            return additionalParamsJSON;
        } catch (JSONException jex){
            LOGGER.log(Level.SEVERE, "JSON Exception occurred in ComplianceScheduleHandler.getScheduleInfo method ", jex); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (DataAccessException dae){
            LOGGER.log(Level.SEVERE, "DataAccess Exception occurred in ComplianceScheduleHandler.getScheduleInfo method ", dae); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * <p>
     * <b>Request Format</b>
     * {
     *     "SCHEDULE_REQUEST_PARAMS" : {
     * 			"EXPORT_IDS" : [ "<number> export id of the schedule to be enabled or disabled" ],
     * 			"IS_ENABLED" : "<boolean> flag to enable or disable the schedule"
     * 	    }
     * }
     * </p>
     */
    public static void enableDisableSchedule(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode{
        try {

            JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

            // Both keys must be present; a missing key becomes 7427 through the BaseStatusCode,
            // which this method's catch does not intercept.
            if(!request.has("EXPORT_IDS") || !request.has("IS_ENABLED"))
                throw BaseStatusCode.getBaseStatusCode(7427);

            JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
            // org.json getBoolean accepts a boolean or the strings "true" or "false" in any case;
            // any other value throws JSONException, which becomes 7427.
            boolean isEnableScheduleFlag = request.getBoolean("IS_ENABLED");

            boolean isActionAllowed = ExportScheduleUtil.isActionAllowed(exportIdArray,userId);
            if(isActionAllowed) {
                ExportScheduleUtil.enableDisableSchedules(exportIdArray,isEnableScheduleFlag);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                // Names are read after the state change, and the flag chooses whether the audit
                // entry is ENABLED or DISABLED.
                ComplianceUtils.auditComplianceChange(ExportScheduleUtil.getScheduleNameForExportID(exportIdArray), isEnableScheduleFlag ? ComplianceUtils.AuditActionType.ENABLED : ComplianceUtils.AuditActionType.DISABLED, true);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (JSONException | DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ComplianceScheduleHandler.enableDisableSchedule method ", e); // No I18n
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Delete the existing schedule on delete of policy
     *
     * @param policyID
     * */
    public static void deleteScheduleOnComplianceDelete(Long policyID){
        // Collects the export IDs of every compliance schedule whose stored parameters name this
        // policy, then deletes them in one call.
        JSONArray exportIDs = new JSONArray();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
            selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));

            // Only rows tagged as compliance schedules are considered, so other export schedules
            // whose parameters happen to mention a POLICY_ID are left alone.
            Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "COMPLIANCE_SCHEDULE", QueryConstants.EQUAL);
            // ADDITIONAL_PARAMS is stored as JSON text, so the policy ID can be serialized either
            // as a bare number or as a quoted string; both patterns are matched. A bare number must
            // be followed by ',' or '}', so policy 12 does not match a stored value such as 123.
            Criteria criteria2 = new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*" + "\"" + "POLICY_ID" + "\"" + ":" + policyID + ",*", QueryConstants.LIKE);
            criteria2 = criteria2.or(new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*" + "\"" + "POLICY_ID" + "\"" + ":" + policyID + "}*", QueryConstants.LIKE));
            // The quoted form includes the closing quote, so for policy 12 the stored text
            // "POLICY_ID":"12" matches but "POLICY_ID":"123" does not. None of the three patterns
            // allows a space after the colon.
            criteria2 = criteria2.or(new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*" + "\"" + "POLICY_ID" + "\"" + ":" + "\"" + policyID + "\"" + "*", QueryConstants.LIKE));
            // The final condition is TABLE_NAME equal to COMPLIANCE_SCHEDULE and at least one of
            // the three POLICY_ID patterns.
            criteria = criteria.and(criteria2);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            // Each matching row adds its EXPORT_ID, so several schedules for one policy are all
            // removed together.
            for (Iterator iterator = dataObject.getRows("ExportScheduleConfigurations"); iterator.hasNext(); ) {
                Row configTableRow = (Row) iterator.next();
                exportIDs.put((Object) configTableRow.get("EXPORT_ID"));
            }

            // The delete call is skipped when no schedule references the policy.
            if (exportIDs.length() > 0) {
                ExportScheduleUtil.deleteExportSchedule(exportIDs);
            }
        } catch (DataAccessException | BaseStatusCode e){
            LOGGER.log(Level.SEVERE, "Exception occurred in ComplianceScheduleHandler.deleteScheduleOnComplianceDelete method ", e); // No I18n
        }
    }
}
