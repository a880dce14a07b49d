/*
 * Serves two client requests for compliance analysis. The first builds a JSON view of one policy:
 * its layout texts, schedule state, export modes, act results and, for security-posture policies,
 * source details. The second saves the gap-analysis add-on setting, then turns the analysis
 * schedules of the affected policies on or off and starts analysis again where a source is
 * configured. Both fill a ResponseBuilder, resolve its status message for the request locale and
 * write it through ClientRequestHandler. The class also keeps a lazily created singleton, while
 * both endpoints are static.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAnalyzerAPI {
	private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerAPI.class.getName());
	/**
	 * Volatile is needed for double-checked locking, so a thread that skips the lock still sees a
	 * fully built instance.
	 */
	private static volatile ComplianceAnalyzerAPI instance = null;

	/**
	 * Private constructor to prevent "new" operation.
	 * 
	 * 
	 */
	private ComplianceAnalyzerAPI() {
		// Prevents "new" operation
	}

	/**
	 * Singleton instance creator
	 * 
	 * @return Singleton instance
	 * 
	 */
	public static ComplianceAnalyzerAPI getInstance() {
		// Create the "instance" if not created already.
		if (instance == null) {
			// The second null check inside the class lock stops two threads that both saw null
			// from each building an instance.
			synchronized (ComplianceAnalyzerAPI.class) {
				// Create instance if it is not created yet.
				if (instance == null) {
					instance = new ComplianceAnalyzerAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Writes the analysis results, schedule details and export options of a compliance policy to the client
	 *
	 * @param request Request data from client
	 * @param response Response data to be updated to client
	 */
	public static void getRuleAnalysisResults(HttpServletRequest request, HttpServletResponse response) {
		// Any exception, including a parse failure of POLICY_ID, is only logged, and then no
		// response is written to the client.
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
			// Long.parseLong throws if POLICY_ID is missing or not numeric, which ends up in the
			// catch below.
			Long complianceId = Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
			// The restricted check runs first and adds a localized restart message along with
			// status 7426.
			if (ComplianceHandler.isSecurityPostureRestricted(null)) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                responseBuilder.addKeyPair("CUSTOM_ERROR_MSG", resourceBundle.getString("ads.compliance.custom_error.restart_product"));
			} else if (!ComplianceUtil.isSecurityPosture(complianceId) && !ComplianceUtil.isAnalysisSupported(null, null, requestHandler.getUserID(), request)) {
				// Only non-security-posture policies must pass the analysis-support check for this
				// user; if it fails they get status 7426 with no custom message.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				ComplianceHandler.trackModuleUsage(requestHandler);
				// The flag is inverted, so a missing IS_PREDEFINED parses to false and the policy
				// is treated as custom.
				boolean isCustomCompliance = !Boolean.parseBoolean(requestHandler.getRequestParameter("IS_PREDEFINED"));
				String selectedSourceFilter = requestHandler.getRequestParameter("SOURCE_ID");
				ComplianceData complianceData = new ComplianceData(complianceId, isCustomCompliance);
				DataObject dataObject = complianceData.getDataObject();
				Row complianceRow = dataObject.getFirstRow("CompliancePolicy");
				boolean isSecurityPosture = (boolean) complianceRow.get("IS_SECURITY_POSTURE");
				JSONArray jsonArray = new JSONArray();
				// The source filter applies only to security-posture policies, so SOURCE_ID=5 on
				// any other policy still leaves an empty array.
				if (selectedSourceFilter != null && isSecurityPosture) {
					jsonArray.put(selectedSourceFilter);
				}
				// The filter is set before the act results and the source data are read below.
				complianceData.setSelectedSourceFilter(jsonArray);
				Row layoutRow = dataObject.getFirstRow("ADSLayout");
				responseBuilder.addKeyPair("POLICY_ID", complianceId.toString());
				responseBuilder.addKeyPair("LAYOUT_ID", String.valueOf(layoutRow.get("LAYOUT_ID")));
				// DESCRIPTION and LAYOUT_NAME hold resource-bundle keys, and the disclaimer key is
				// made by appending a suffix: layout "x" looks up "x.disclaimer_name".
				responseBuilder.addKeyPair("DESCRIPTION", resourceBundle.getString((String) layoutRow.get("DESCRIPTION")));
				String layoutName = layoutRow.get("LAYOUT_NAME").toString();
				responseBuilder.addKeyPair("NAME", resourceBundle.getString(layoutName));
				responseBuilder.addKeyPair("DISCLAIMER_NAME", resourceBundle.getString(layoutName + ".disclaimer_name"));
				responseBuilder.addKeyPair("IS_PREDEFINED", true);
				HashMap scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(complianceId, dataObject);
				// The flag is written as false first and written again as true only when the
				// schedule status is "RUNNING".
				responseBuilder.addKeyPair("IS_ANALYSIS_RUNNING", false);
				responseBuilder.addKeyPair("SCHEDULE_STATUS", scheduleDetails.get("SCHEDULE_STATUS"));
				if (scheduleDetails.get("SCHEDULE_STATUS").equals("RUNNING")) {
					responseBuilder.addKeyPair("IS_ANALYSIS_RUNNING", true);
				}
				// The last analysed time is added only when the schedule details carry one; the
				// epoch milliseconds are formatted with the user's TIME_FORMAT, falling back to
				// "yyyy-MM-dd HH:mm:ss", in the request time zone.
				if (scheduleDetails.containsKey(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME)) {
					responseBuilder.addKeyPair("LAST_ANALYSED_TIME",
							CommonUtil.millisecondsToDate(Long.parseLong(scheduleDetails.get(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME).toString()),
									PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"), requestHandler.getTimeZone()));
				}
				JSONObject exportParams = new JSONObject();
				exportParams.put("EXPORT_MODES", ComplianceHandler.getExportModes(true));
				responseBuilder.addKeyPair("EXPORT", exportParams);
				// The response builder is passed in, so the handler can add keys to it, such as
				// the availability flags tested below.
				JSONArray actResults = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, responseBuilder, resourceBundle, true, true, false);
				if (ComplianceUtil.isSecurityPosture(complianceId)) {
					JSONObject sourceJSON = complianceData.getSelectedSourceDataForClient();
					// SOURCE is left out when the builder already reports a missing device or
					// component.
					if (!responseBuilder.hasKey("deviceNotAvailable") && !responseBuilder.hasKey("componentNotAvailable")) {
						responseBuilder.addKeyPair("SOURCE", sourceJSON);
					}
					// This criteria selects only this policy's row when checking whether a source
					// is configured.
					Criteria sourceCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), complianceId,
							Criteria.EQUAL);
					responseBuilder.addKeyPair("IS_SOURCE_CONFIGURED",
							Boolean.valueOf(ComplianceDBUtil.isSourceConfigured(ComplianceDBUtil.isSourceConfiguredDataObject(sourceCriteria), null)));
				}
				responseBuilder.addKeyPair("ACT_LIST", actResults);
				JSONObject scheduleDetailsJson = ComplianceHandler.getAnalyzerScheduleDetails(complianceId);
				// NEXT_SCHEDULE_TIME is replaced in place, from milliseconds to a formatted
				// string, using the same format and time zone as the last analysed time.
				scheduleDetailsJson.put("NEXT_SCHEDULE_TIME",
						CommonUtil.millisecondsToDate(Long.parseLong(scheduleDetailsJson.get("NEXT_SCHEDULE_TIME").toString()),
								PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"), requestHandler.getTimeZone()));
				responseBuilder.addKeyPair("SCHEDULE_ANALYZER_DETAILS", scheduleDetailsJson);
				responseBuilder.addKeyPair("IS_ANALYSIS_SUPPORTED", complianceRow.get("IS_ANALYSIS_SUPPORTED"));
				responseBuilder.addKeyPair("IS_SECURITY_POSTURE", complianceRow.get("IS_SECURITY_POSTURE"));
			}
			// Each of the three branches reaches this write, with the status message localized for
			// the request.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting rule results", e);
		}
	}

	/**
	 * API for enabling or disabling the gap analysis add-on
	 *
	 * @param request Request data from client
	 * @param response Response data to be updated to client
	 * @throws Exception
	 */
	public static void enableDisableGapAnalysisAddOn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String isEnable = requestHandler.getRequestParameter("IS_ENABLE");
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// Nothing changes unless the operation is authorized; either way the response is written
		// at the end with whatever status the builder holds.
		if (ComplianceHandler.isOperationAuthorized(isEnable, "enableDisableGapAnalysisAddOn", responseBuilder, requestHandler.getUserID())) {
			// The product setting stores the raw IS_ENABLE string before any schedule is touched.
			CommonUtil.setProductParamValue("COMPLIANCE_GAP_ANALYSIS_ADD_ON", isEnable);
			JSONArray complianceDetails = ComplianceHandler.getCompliancePolicies(requestHandler.getUserID(), true, false, false);
			JSONArray failedPolicies = new JSONArray();
			for (int i = 0; i < complianceDetails.length(); i++) {
				JSONObject complianceObject = complianceDetails.getJSONObject(i);
				// Only analysis-supported policies that are not security posture are changed;
				// security-posture policies keep their schedules.
				if (complianceObject.getBoolean("IS_ANALYSIS_SUPPORTED") && !complianceObject.getBoolean("IS_SECURITY_POSTURE")) {
					// The schedule id is found by matching the policy id string in the schedule
					// configuration table. Boolean.parseBoolean treats anything other than "true",
					// ignoring case, as disable.
					Long scheduleId = (Long) DBUtil.getColumnValue("FWComplianceAnalysisScheduleConfiguration",
							"SCHEDULE_ID",
							new Criteria(Column.getColumn("FWComplianceAnalysisScheduleConfiguration", "COMPLIANCE_POLICY_ID"), complianceObject.optString("POLICY_ID"), Criteria.EQUAL));
					ObjectFactory.getInstance().getScheduler().enableOrDisableSchedule(new JSONArray().put(scheduleId), Boolean.parseBoolean(isEnable));
					// Disabling marks the policy as unsupported only in the returned JSON.
					// Enabling starts analysis again only for policies with a configured source.
					if (!Boolean.parseBoolean(isEnable)) {
						complianceObject.put("IS_ANALYSIS_SUPPORTED", false);
					} else if (complianceObject.getBoolean("IS_SOURCE_CONFIGURED")){
						Long policyId = complianceObject.getLong("POLICY_ID");
						// The try is per policy, so one failed start does not stop the loop; its
						// id is recorded and the remaining policies are still processed.
						try {
							ComplianceSchedulerUtil.initiateAnalysisSchedules(policyId, false, null);
							complianceObject.put("IS_ANALYSIS_RUNNING", true);
						} catch (Exception e) {
							failedPolicies.put(policyId);
							LOGGER.log(Level.SEVERE, String.format("Exception occurred while initiating analysis for %s", complianceObject.getString("LAYOUT_NAME")), e);
						}
					}
				}
			}
			// The failure list is added only when at least one policy failed.
			if (!failedPolicies.isEmpty()) {
				responseBuilder.addKeyPair("FAILED_RUN_ANALYSIS_POLICIES", failedPolicies);
			}
			responseBuilder.addKeyPair("COMPLIANCE_DETAILS", complianceDetails);
		}
		// Only an IOException from writing is caught here; exceptions thrown earlier in this
		// method reach the caller through its throws clause.
		try {
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while writing response", e);
		}
	}
}
