/*
 * Serves the rule analysis view of one compliance policy as a JSON response.
 * getRuleAnalysisResults reads the policy id, the predefined flag and an optional source filter
 * from the request, then loads the policy through ComplianceData. It gathers layout text from the
 * locale's resource bundle, schedule status, source configuration, export modes, per-act results
 * and analyzer schedule into one ResponseBuilder. When the security posture is restricted, it
 * returns a fixed error status with a restart message instead. In both cases the builder's status
 * message is resolved for the request locale before the response is written.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerAPI;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAnalyzerAPI {

    private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ComplianceAnalyzerAPI instance = null;

    private ComplianceAnalyzerAPI() {
    }

    public static ComplianceAnalyzerAPI getInstance() {
        // The outer check skips locking once the instance exists; the inner one, under the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ComplianceAnalyzerAPI.class) {
                if (instance == null) {
                    instance = new ComplianceAnalyzerAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so callers use it without getInstance. Any exception is only logged, and then this
     * method writes no response.
     */
    public static void getRuleAnalysisResults(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());

            if (ComplianceHandler.isSecurityPostureRestricted()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                responseBuilder.addKeyPair("CUSTOM_ERROR_MSG", resourceBundle.getString("ads.compliance.custom_error.restart_product"));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

                requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                ComplianceHandler.trackModuleUsage(requestHandler);

                Long complianceId = Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
                // IS_PREDEFINED is negated: a missing value or anything other than "true" parses
                // as false, so the policy is treated as custom.
                boolean isCustomCompliance = !(Boolean.parseBoolean(requestHandler.getRequestParameter("IS_PREDEFINED")));
                String selectedSourceFilter = requestHandler.getRequestParameter("SOURCE_ID");
                JSONArray jsonArray = new JSONArray();

                // Without SOURCE_ID the filter is an empty array, not null.
                if (selectedSourceFilter != null) {
                    jsonArray.put(selectedSourceFilter);
                }

                ComplianceData complianceData = new ComplianceData(complianceId, isCustomCompliance);
                complianceData.setSelectedSourceFilter(jsonArray);
                DataObject dataObject = complianceData.getDataObject();

                Row layoutRow = dataObject.getFirstRow("ADSLayout");

                responseBuilder.addKeyPair("POLICY_ID", complianceId);
                // DESCRIPTION and LAYOUT_NAME hold resource keys, not text; the layout name also
                // prefixes the disclaimer and help-link keys, for example the name followed by
                // ".ts_link".
                responseBuilder.addKeyPair("DESCRIPTION", resourceBundle.getString((String) layoutRow.get("DESCRIPTION")));

                String layoutName = layoutRow.get("LAYOUT_NAME").toString();

                responseBuilder.addKeyPair("NAME", resourceBundle.getString(layoutName));
                responseBuilder.addKeyPair("DISCLAIMER_NAME", resourceBundle.getString(layoutName + ".disclaimer_name"));
                responseBuilder.addKeyPair("HELP_DOC_LINK", resourceBundle.getString(layoutName + ".ts_link"));
                responseBuilder.addKeyPair("IS_PREDEFINED", true);

                HashMap scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(dataObject);
                // Set to false first and set again to true only when SCHEDULE_STATUS equals
                // RUNNING; SCHEDULE_STATUS must be present, or the equals call throws.
                responseBuilder.addKeyPair("IS_ANALYSIS_RUNNING", false);
                responseBuilder.addKeyPair("SCHEDULE_STATUS", scheduleDetails.get("SCHEDULE_STATUS"));

                if (scheduleDetails.get("SCHEDULE_STATUS").equals("RUNNING")) {
                    responseBuilder.addKeyPair("IS_ANALYSIS_RUNNING", true);
                }
                // Added only when a last execution time is stored; its milliseconds are formatted
                // with the user's TIME_FORMAT, falling back to yyyy-MM-dd HH:mm:ss, in the
                // request's time zone.
                if (scheduleDetails.containsKey(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME)) {
                    responseBuilder.addKeyPair("LAST_ANALYSED_TIME", CommonUtil.millisecondsToDate(Long.parseLong(scheduleDetails.get(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME).toString()), PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"), requestHandler.getTimeZone()));
                }

                JSONObject sourceJSON = complianceData.getSelectedSourceDataForClient();
                responseBuilder.addKeyPair("SOURCE", sourceJSON);
                // True only when SOURCE_DATA exists and has at least one element; a null source
                // object gives false.
                responseBuilder.addKeyPair("IS_SOURCE_CONFIGURED", sourceJSON != null && sourceJSON.optJSONArray("SOURCE_DATA") != null && sourceJSON.optJSONArray("SOURCE_DATA").length() > 0);

                JSONObject exportParams = new JSONObject();
                exportParams.put("EXPORT_MODES", ComplianceHandler.getExportModes(true));
                responseBuilder.addKeyPair("EXPORT", exportParams);


                JSONArray actResults = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, responseBuilder, resourceBundle, true, true);
                responseBuilder.addKeyPair("ACT_LIST", actResults);

                JSONObject scheduleDetailsJson = ComplianceHandler.getAnalyzerScheduleDetails();
                // NEXT_SCHEDULE_TIME is overwritten in place: its millisecond value is parsed and
                // replaced by a date string formatted the same way as LAST_ANALYSED_TIME.
                scheduleDetailsJson.put("NEXT_SCHEDULE_TIME", CommonUtil.millisecondsToDate(Long.parseLong(scheduleDetailsJson.get("NEXT_SCHEDULE_TIME").toString()), PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"), requestHandler.getTimeZone()));
                responseBuilder.addKeyPair("SCHEDULE_ANALYZER_DETAILS", scheduleDetailsJson);

            }
            // Outside the if, so both the restricted branch and the normal branch write their
            // status and keys.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting rule results | {0}", e);
        }
    }
}
