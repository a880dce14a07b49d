/*
 * Declares the product-specific hooks that the shared compliance code calls through one
 * implementation; ComplianceHandler loads it and forwards its static calls here. Most members are
 * abstract and cover activation, authorization, schedules, analysis progress, exports and product
 * state. Three defaults carry shared logic: same-product report listing returns false, the
 * no-argument posture check delegates with null data, and the no-argument analyzer schedule lookup
 * reads the scheduler tables directly.
 */
package com.calvodex.ads.fw.common.compliance.reporter.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product-specific hooks the shared compliance framework calls for activation, authorization,
 * schedules, analysis progress and exports.
 */
public interface ComplianceAdapter {

    boolean isProductActivated(Long prodId);

    /**
     * Returns whether the operation is allowed for the given auth id and policy; the response
     * builder receives any error.
     */
    boolean isOperationAuthorized(Object authId, String operation, ResponseBuilder responseBuilder, long policyId);

    /**
     * Failures are raised as BaseStatusCode; the response builder carries the result to the
     * client.
     */
    void addOrUpdateSchedule(Long prodId, JSONObject jsonObject, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteSchedule(Long prodId, JSONObject jsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode;

    /**
     * ComplianceHandler passes a policy id here under this parameter, once a compliance is being
     * deleted.
     */
    void deleteScheduleOnComplianceDelete(Long prodId);

    void getScheduleInfo(Long prodId, JSONObject jsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void enableDisableSchedule(Long prodId, JSONObject jsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

    boolean getComponentAvailability(HashMap<String, HashSet<Long>> componentDetail, ArrayList<Long> id, JSONObject jsonObject, Locale locale) throws JSONException;

    boolean isProductRunning(Long prodId);

    JSONObject getCategoryCriteria(Long prodId, JSONObject detailsObject, Locale locale) throws Exception;

    boolean isFeatureSupportedByProduct(Long prodId, boolean isIssueRelated, boolean isReportRelated);

    /**
     * Watches a running compliance export through the export adapter until it finishes.
     */
    void trackExportStatus(ComplianceExportData exportObj, ExportAdapter exportAdapter) throws Exception;

    /**
     * Both flags steer how analysis progress is recorded for the product.
     */
    void percentageAnalysis(long prodId, boolean init, boolean updateTestCount);

    boolean analyzerPercentageCalculation(long prodId, boolean init);

    void postExportProcess(ComplianceExportData exportObj);

    boolean isPrimaryProductPromotionSupported();

    /**
     * Whether compliance may list reports of the running product only.
     */
    default boolean isOnlySameProductReportsAllowed() {
        // Unless an implementation overrides it, same-product-only listing is off.
        return false;
    }

    /**
     * Writes the product's compliance data of the given type to the stream and returns a JSON
     * summary.
     */
    JSONObject getComplianceData(Long prodId, String type, JSONObject criteria, Properties exportProps, OutputStream outputStream);

    void postManagerProcess(JSONObject jsonObject);

    void createAnalysisSchedule(JSONObject jsonObject);

    boolean includeAdvancedConfigurationTables();

    boolean isComplianceAdvancedConfigurationSupported();

    boolean isProductPromotionSupported();

    boolean isIntegratedReportsSupportedOnly();

    List<String> getRestrictedSecurityPosturePolicies();

    String getProductURL(Long prodId);

    boolean isProductIntegrated(Long accountId);

    /**
     * Reports whether a child product component is still running for the given analysis.
     */
    boolean isChildProdCompRunning(Long analysisId, JSONObject detailsObject, long prodId);

    boolean hasChildComponents(Long prodId);

    String getTimeZone(String tid, Long prodId, Locale locale);

    void addAdditionalFieldDetails(long prodId, JSONObject additionalDetails);

    /**
     * Per-product counterpart of the default below, which reads only the single schedule named
     * ComplianceAnalysisSchedule.
     */
    JSONObject getAnalyzerScheduleDetails(long prodId);

    /**
     * Details of the single analysis schedule named ComplianceAnalysisSchedule: frequency, time,
     * day, last finish and next run time.
     */
    default JSONObject getAnalyzerScheduleDetails() {
        JSONObject scheduleDetails = new JSONObject();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
            // Calendar, Scheduled_Task and Task_Input are joined onto the one schedule so that a
            // single read returns its timing and its last and next run data.
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Scheduled_Task"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Scheduled_Task"), Table.getTable("Task_Input"), new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 1));
            // Every column of every joined table is selected so that Calendar and Task_Input rows
            // both land in the data object read below.
            selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), (Object)"ComplianceAnalysisSchedule", 0));
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // With no matching schedule, the try block adds nothing and the result ends up holding
            // only the SCHEDULE_ID from the lookup after it.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Calendar");
                scheduleDetails.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
                int frequency = 0;
                // A null REPEAT_FREQUENCY throws here, and the catch below rethrows it unchecked.
                final String frequencyFromDb = (String)row.get("REPEAT_FREQUENCY");
                // The stored text is compared to each scheduler frequency ignoring case, and the
                // matching Frequency ordinal is kept. For example, a stored "weekly" that equals
                // the WEEKLY frequency text yields Frequency.WEEKLY.ordinal(). Any unmatched value
                // leaves FREQUENCY at 0.
                if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.DAILY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.DAILY.ordinal();
                }
                else if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.WEEKLY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.WEEKLY.ordinal();
                }
                else if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.MONTHLY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.MONTHLY.ordinal();
                }
                scheduleDetails.put("FREQUENCY", frequency);
                // TIME_OF_DAY is returned unchanged under the SECONDS key.
                scheduleDetails.put("SECONDS", row.get("TIME_OF_DAY"));
                scheduleDetails.put("DATE_OF_MONTH", row.get("DATE_OF_MONTH"));
                scheduleDetails.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));
                // Task_Input is read only when the joins brought back task rows. Otherwise
                // END_TIME and NEXT_SCHEDULE_TIME are absent from the result.
                if (dataObject.containsTable("Task_Input")) {
                    row = dataObject.getFirstRow("Task_Input");
                    scheduleDetails.put("END_TIME", row.get("EXECUTION_FINISH_TIME"));
                    // SCHEDULE_TIME is turned into its string form and parsed with this
                    // millisecond pattern into epoch milliseconds. A value in another format fails
                    // there and ends up in the catch below.
                    scheduleDetails.put("NEXT_SCHEDULE_TIME", TimeUtil.convertDateAsMillisec(row.get("SCHEDULE_TIME").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a parse error, surfaces as an unchecked exception, so callers
            // get no partial result.
            throw new RuntimeException(e);
        }
        // Runs after the try block and overwrites any SCHEDULE_ID taken from the Calendar row,
        // using a separate read on the schedule name. This is the only key set when no schedule
        // was found.
        scheduleDetails.put("SCHEDULE_ID", DBUtil.getColumnValue("Schedule", "SCHEDULE_ID", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), (Object)"ComplianceAnalysisSchedule", 0)));
        return scheduleDetails;
    }

    void saveHistoryAndSendMail(ComplianceExportData complianceExportData);

    /**
     * Tells whether the schedule details fall under a restricted security posture policy.
     */
    boolean isSecurityPostureRestricted(JSONObject scheduleDetails);

    /**
     * Same check without request data.
     */
    default boolean isSecurityPostureRestricted() {
        // Implementations of the one-argument check must therefore accept null schedule details.
        return isSecurityPostureRestricted(null);
    }

    /**
     * Adds a product document to the export, using the base URL for component download links.
     */
    void addDocumentToExport(Long prodId, ComplianceExportData complianceExportData, String componentBaseDownloadUrl);

    void setExportLoadingMessage(Long prodId, String compName);

    void trackModuleUsage(ClientRequestHandler clientRequestHandler);

    JSONObject getPolicyCreatedByData(Object value, Map<Column, Object> mapColumnValue, Map<Object, Object> criteriaValue) throws Exception;

    /**
     * ComplianceHandler calls this with an installed extension's id and the policy's icon file
     * name, in that order, and places the result under ICON_DATA.
     */
    String getCompliancePolicyExtensionIcon(String displayName, String moduleName);
}
