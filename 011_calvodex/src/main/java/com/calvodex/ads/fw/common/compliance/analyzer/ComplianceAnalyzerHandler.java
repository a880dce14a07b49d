/*
 * Builds the per-act results of a compliance policy for the analyzer view and turns them into
 * stored status percentages. getComplianceAnalyzerActResults first gathers component availability
 * per tab criteria name through getComponentsAvailabilityDetails. It then walks each
 * CompliancePolicyAct row and hands it to the automated, document or report handler by
 * verification mode; each handler fills ACT_DATA and WARNINGS and merges warnings into
 * consolidated maps that end up on the ResponseBuilder. The calculatePercentage overloads count
 * each act's STATUS_ID into a percentage graph, average the graphs of qualifying domains, and
 * persist the result through setPolicyRow.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every call works purely on the DataObjects, maps and
 * JSON passed in.
 */
public class ComplianceAnalyzerHandler {
	/**
	 * Reads the layout's tabs, left-joined to ComplianceTabs and FwSourceCriteria, and merges in
	 * the caller's DataObject. It then fills two maps keyed by criteria name. Tabs whose criteria
	 * appear in ComplianceReportGroup go into the report map, with analysis and security posture
	 * passed as false. Tabs whose criteria have an FwSourceCriteria row with a PRODUCT_ID go into
	 * the automated map.
	 */
	public static void getComponentsAvailabilityDetails(Long layoutId, DataObject dataObject, HashMap<String, JSONObject> componentAvailabilityInReportActs, HashMap<String, JSONObject> componentAvailabilityInAutomatedActs, boolean isExportRequest, boolean isSecurityPosture) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceTabs", new String[] { "TAB_NAME" }, new String[] { "TAB_NAME" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceTabs", "FwSourceCriteria", new String[] { "CRITERIA_NAME" }, new String[] { "CRITERIA_NAME" }, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject layoutTabDataObject = CommonUtil.getPersistence().get(selectQuery);
		// Appending is needed because ComplianceReportGroup rows exist only in the caller's
		// DataObject, and the first getTabBasedComponentAvailability call joins against that table
		// in memory.
		layoutTabDataObject.append(dataObject);
		if (layoutTabDataObject.containsTable("ADSLayoutTabs")) {
			getTabBasedComponentAvailability(layoutTabDataObject, layoutId, new Criteria(Column.getColumn("ComplianceReportGroup", "CRITERIA_NAME"), null, QueryConstants.NOT_EQUAL), new Join("ComplianceReportGroup", "ComplianceTabs", new String[] { "CRITERIA_NAME" }, new String[] { "CRITERIA_NAME" }, Join.INNER_JOIN), componentAvailabilityInReportActs, false, false, isExportRequest);
		}
		// Because the joins are left joins, FwSourceCriteria is present only when at least one
		// tab's criteria name matched a source criteria row.
		if (layoutTabDataObject.containsTable("FwSourceCriteria")) {
			getTabBasedComponentAvailability(layoutTabDataObject, layoutId, new Criteria(Column.getColumn("FwSourceCriteria", "PRODUCT_ID"), null, QueryConstants.NOT_EQUAL), new Join("ComplianceTabs", "FwSourceCriteria", new String[] { "CRITERIA_NAME" }, new String[] { "CRITERIA_NAME" }, Join.INNER_JOIN), componentAvailabilityInAutomatedActs, true, isSecurityPosture, isExportRequest);
		}
	}

	/**
	 * For each ComplianceTabs row reachable through the given join and criteria, builds a request
	 * JSON and stores the category criteria result under the tab's CRITERIA_NAME. A later tab with
	 * the same criteria name overwrites the earlier entry.
	 */
	public static void getTabBasedComponentAvailability(DataObject layoutTabDataObject, Long layoutId, Criteria criteria, Join join, HashMap<String, JSONObject> componentAvailabilityDetails, boolean isAnalysisSupported, boolean isSecurityPosture, boolean isExportRequest) throws Exception {
		Iterator<?> complianceTabsIterator = layoutTabDataObject.getRows("ComplianceTabs", criteria, join);
		while (complianceTabsIterator.hasNext()) {
			Row tabRow = (Row) complianceTabsIterator.next();
			Long tabId = (Long) layoutTabDataObject.getRow("ADSLayoutTabs", tabRow).get("TAB_ID");
			JSONObject reqJSONObject = new JSONObject();
			reqJSONObject.put("IS_ANALYSIS_SUPPORTED", isAnalysisSupported);
			reqJSONObject.put("IS_SECURITY_POSTURE", isSecurityPosture);
			reqJSONObject.put("SELECTED_COMPONENT", 1L);
			reqJSONObject.put("TAB_ID", tabId);
			reqJSONObject.put("LAYOUT_ID", layoutId);
			reqJSONObject.put("IS_EXPORT_REQUEST", isExportRequest);
			reqJSONObject.put("CRITERIA_NAME", tabRow.get("CRITERIA_NAME"));
			JSONObject reportCriteria = ComplianceHandler.getCategoryCriteria(null, reqJSONObject, null);
			// TAB_ID is put on the result because getComplianceActWarningDetails copies it onto
			// device warnings that carry a url.
			reportCriteria.put("TAB_ID", tabId);
			componentAvailabilityDetails.put((String) tabRow.get("CRITERIA_NAME"), reportCriteria);
		}
	}

	/**
	 * Returns one JSON object per CompliancePolicyAct row, carrying ACT_ID as a string, ACT_NAME,
	 * DESCRIPTION, ACT_TYPE and usually ACT_DATA and WARNINGS. As side effects, it writes
	 * IS_SOURCE_CONFIGURED and any consolidated componentNotAvailable and deviceNotAvailable
	 * entries to responseBuilder.
	 */
	public static JSONArray getComplianceAnalyzerActResults(ComplianceData complianceData, ResponseBuilder responseBuilder, ADSResourceBundle resourceBundle, boolean isSummary, boolean isConsolidated, boolean isExportRequest) throws Exception {
		DataObject dataObject = complianceData.getDataObject();
		HashMap<String, JSONObject> componentAvailabilityInAutomatedActs = new HashMap<String, JSONObject>();
		HashMap<String, JSONObject> componentAvailabilityInReportActs = new HashMap<String, JSONObject>();
		HashMap<Long, JSONObject> consolidatedComponentNotAvailableDetails = new HashMap<Long, JSONObject>();
		HashMap<String, JSONObject> consolidatedDeviceNotAvailableDetails = new HashMap<String, JSONObject>();
		Row compliancePolicyRow = dataObject.getFirstRow("CompliancePolicy");
		// A missing CompliancePolicy row means false. A present row has its IS_SECURITY_POSTURE
		// value unboxed directly.
		boolean isSecurityPosture = compliancePolicyRow != null && (Boolean) compliancePolicyRow.get("IS_SECURITY_POSTURE");
		getComponentsAvailabilityDetails((Long) dataObject.getRow("ADSLayout").get("LAYOUT_ID"), dataObject, componentAvailabilityInReportActs, componentAvailabilityInAutomatedActs, isExportRequest, isSecurityPosture);
		Iterator iterator = dataObject.getRows("CompliancePolicyAct");
		JSONArray actList = new JSONArray();
		Row categoryRow = dataObject.getRow("ComplianceCategoryCriteria", new Criteria(new Column("ComplianceCategoryCriteria", "LAYOUT_ID"), complianceData.getLayoutId(), QueryConstants.EQUAL));
		// A source counts as configured only when a ComplianceCategoryCriteria row exists for this
		// layout.
		boolean isSourceSelected = categoryRow != null;
		responseBuilder.addKeyPair("IS_SOURCE_CONFIGURED", Boolean.valueOf(isSourceSelected));
		while (iterator.hasNext()) {
			JSONObject actDetails = new JSONObject();
			// The object is added to the list before it is filled. Later puts still show up in the
			// list, and the continue path below leaves the partly filled entry in place.
			actList.put(actDetails);
			Row actRow = (Row) iterator.next();
			actDetails.put("ACT_ID", String.valueOf(actRow.get("ACT_ID")));
			actDetails.put("ACT_NAME", actRow.get("ACT_NAME"));
			actDetails.put("DESCRIPTION", actRow.get("DESCRIPTION"));
			Row actVsModeRow = dataObject.getRow("FwComplianceActVsMode", actRow);
			Row actModeRow = dataObject.getRow("FwComplianceActVerificationModes", actVsModeRow);
			// An act with no verification mode row is treated as REPORT.
			String mode = actModeRow == null ? "REPORT" : (String) actModeRow.get("NAME");
			actDetails.put("ACT_TYPE", mode);
			// Without a configured source, DOCUMENT and REPORT acts are marked UNABLE_TO_VERIFY
			// and skipped. AUTOMATIC acts are still analyzed.
			if (!isSourceSelected && !mode.equals("AUTOMATIC")) {
				JSONObject actData = new JSONObject();
				actData.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
				actData.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
				actDetails.put("ACT_DATA", actData);
				continue;
			}
			// A mode name other than these three falls through without setting ACT_DATA.
			// calculatePercentage later reads ACT_DATA with getJSONObject, which throws when the
			// key is missing.
			switch (mode) {
			case "AUTOMATIC":
				setAutomatedActResultData(actDetails, resourceBundle, complianceData, dataObject, actRow, componentAvailabilityInAutomatedActs, consolidatedComponentNotAvailableDetails, consolidatedDeviceNotAvailableDetails, isSummary, isConsolidated);
				break;
			case "DOCUMENT":
				setDocumentActData(actDetails, dataObject, actRow);
				break;
			case "REPORT":
				setReportActData(actDetails, resourceBundle, dataObject, actRow, componentAvailabilityInReportActs, consolidatedComponentNotAvailableDetails, consolidatedDeviceNotAvailableDetails);
				break;
			}
		}
		// The consolidated map is keyed by product ID, so each unavailable product appears once
		// even when several acts report it.
		if (!consolidatedComponentNotAvailableDetails.isEmpty()) {
			JSONArray componentNotAvailableMapToArray = new JSONArray();
			for (Long key : consolidatedComponentNotAvailableDetails.keySet()) {
				componentNotAvailableMapToArray.put(consolidatedComponentNotAvailableDetails.get(key));
			}
			responseBuilder.addKeyPair("componentNotAvailable", new JSONObject().put("products", componentNotAvailableMapToArray));
		}
		// Device warnings reach the response only for security posture policies. Each entry is
		// added under the same deviceNotAvailable key, in HashMap iteration order.
		if (!consolidatedDeviceNotAvailableDetails.isEmpty() && isSecurityPosture) {
			for (String key : consolidatedDeviceNotAvailableDetails.keySet()) {
				responseBuilder.addKeyPair("deviceNotAvailable", consolidatedDeviceNotAvailableDetails.get(key).getJSONObject("deviceNotAvailable"));
			}
		}
		return actList;
	}

	/**
	 * Running mean: num1 is the mean of count earlier values and num2 is the new one. For example,
	 * num1=40, count=2, num2=10 gives (80+10)/3 = 30.
	 */
	public static double getAverage(double num1, double num2, int count) {
		return ((num1 * count) + num2) / (count + 1);
	}

	/**
	 * Merges two status graphs. FAILED_PERCENTAGE and each status PERCENTAGE are averaged, and
	 * COUNTs are summed. Values are rounded to int only when last is true, so intermediate merges
	 * keep full precision. Entries are matched by index and must have the same STATUS_ID; a
	 * mismatched pair yields an empty object. Both graphs come from calculatePercentage, which
	 * lists statuses in enum order.
	 */
	public static JSONObject getAveragePercentage(JSONObject percentageOne, JSONObject percentageTwo, int count, boolean last) {
		JSONObject result = new JSONObject();
		double failedPercentage = getAverage(percentageOne.getDouble("FAILED_PERCENTAGE"), percentageTwo.getDouble("FAILED_PERCENTAGE"), count);
		result.put("FAILED_PERCENTAGE", last ? (int) Math.round(failedPercentage) : failedPercentage);
		JSONArray percentageList = percentageOne.getJSONArray("PERCENTAGE_LIST");
		JSONArray resultList = new JSONArray();
		for (int i = 0; i < percentageList.length(); i++) {
			JSONObject status = new JSONObject();
			JSONObject statusOne = percentageList.getJSONObject(i);
			JSONObject statusTwo = percentageTwo.getJSONArray("PERCENTAGE_LIST").getJSONObject(i);
			if (statusOne.getInt("STATUS_ID") == statusTwo.getInt("STATUS_ID")) {
				status.put("STATUS_ID", statusOne.getInt("STATUS_ID"));
				status.put("COUNT", statusOne.getInt("COUNT") + statusTwo.getInt("COUNT"));
				double percentage = getAverage(statusOne.getDouble("PERCENTAGE"), statusTwo.getDouble("PERCENTAGE"), count);
				status.put("PERCENTAGE", last ? (int) Math.round(percentage) : percentage);
			}
			resultList.put(status);
		}
		result.put("PERCENTAGE_LIST", resultList);
		return result;
	}

	/**
	 * Builds one graph per domain from the domain's sub-object in each act's ACT_DATA. Only
	 * qualifying domains are averaged, and the result is stored as the policy's percentage.
	 */
	public static void calculatePercentage(JSONArray actList, long complianceId, JSONArray domainList) throws DataAccessException {
		JSONObject percentageList = null;
		int mergedCount = 0;
		for (int i = 0; i < domainList.length(); i++) {
			JSONObject statusGraph = calculatePercentage(actList, complianceId, domainList.getString(i));
			// Both helper keys are removed so they are not persisted. The casts hold because
			// calculatePercentage stores them as int.
			int totalPercentage = (Integer) statusGraph.remove("TOTAL_PERCENTAGE");
			int unableToVerifyPercentage = (Integer) statusGraph.remove("UNABLE_TO_VERIFY_PERCENTAGE");
			// Only domains whose graph totals 100 and that are not entirely unable-to-verify are
			// averaged. The running count is the number of domains actually merged so far, so
			// skipped domains do not affect the weighting.
			if (totalPercentage == 100 && unableToVerifyPercentage != 100) {
				if (percentageList == null) {
					percentageList = statusGraph;
				} else {
					// Rounding happens only when the current domain is the last one in domainList;
					// if the last domain is skipped, values stay doubles. Example: A failed 50 is
					// taken as is, B is skipped, and C failed 20 is merged with count 1, giving
					// (50+20)/2 = 35, rounded to 35.
					percentageList = getAveragePercentage(percentageList, statusGraph, mergedCount, i == domainList.length() - 1);
				}
				mergedCount++;
			}
		}
		// When no domain qualifies, nothing is written and any stored row is left as it was.
		if (percentageList == null || percentageList.isEmpty()) {
			return;
		}
		setPolicyRow(complianceId, percentageList);
	}

	/**
	 * Keeps a single FwCompliancePolicyResults row per policy. With no row it inserts one; with
	 * more than one it deletes them all and inserts one; with exactly one it updates PERCENTAGE.
	 * The changes are saved in a single update call.
	 */
	public static void setPolicyRow(long complianceId, JSONObject statusGraph) throws DataAccessException {
		DataObject dataObject = CommonUtil.getPersistence().get("FwCompliancePolicyResults", new Criteria(new Column("FwCompliancePolicyResults", "POLICY_ID"), Long.valueOf(complianceId), QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			Row row = new Row("FwCompliancePolicyResults");
			row.set("POLICY_ID", Long.valueOf(complianceId));
			row.set("PERCENTAGE", statusGraph);
			dataObject.addRow(row);
		} else if (dataObject.size("FwCompliancePolicyResults") > 1) {
			dataObject.deleteRows("FwCompliancePolicyResults", (Criteria) null);
			Row row = new Row("FwCompliancePolicyResults");
			row.set("POLICY_ID", Long.valueOf(complianceId));
			row.set("PERCENTAGE", statusGraph);
			dataObject.addRow(row);
		} else {
			Row policyRow = dataObject.getFirstRow("FwCompliancePolicyResults");
			policyRow.set("PERCENTAGE", statusGraph);
			dataObject.updateRow(policyRow);
		}
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * Policy-wide variant. It builds the graph from each act's top-level STATUS_ID and stores it
	 * only under the same qualifying test used per domain.
	 */
	public static void calculatePercentage(JSONArray actList, long complianceId) throws DataAccessException {
		JSONObject statusGraph = calculatePercentage(actList, complianceId, (String) null);
		int totalPercentage = (Integer) statusGraph.remove("TOTAL_PERCENTAGE");
		int unableToVerifyPercentage = (Integer) statusGraph.remove("UNABLE_TO_VERIFY_PERCENTAGE");
		if (totalPercentage == 100 && unableToVerifyPercentage != 100) {
			setPolicyRow(complianceId, statusGraph);
		}
	}

	/**
	 * Creates a zero COUNT entry for every ResponseStatusCode in enum order and counts each act's
	 * STATUS_ID into it. Each percentage is round(count*100/acts). Any rounding drift from 100 is
	 * added to the failed share. Example: three acts with three different statuses give 33 each, a
	 * total of 99, so failed becomes 34.
	 */
	public static JSONObject calculatePercentage(JSONArray actList, long complianceId, String domainName) {
		try {
			int failedPercentage = 0;
			int totalPercentage = 0;
			int unableToVerifyPercentage = 0;
			ComplianceAnalyzerConstants.ResponseStatusCode[] responseStatusCodes = ComplianceAnalyzerConstants.ResponseStatusCode.values();
			JSONArray status = new JSONArray();
			for (ComplianceAnalyzerConstants.ResponseStatusCode responseStatusCode : responseStatusCodes) {
				JSONObject statusCode = new JSONObject();
				statusCode.put("STATUS_ID", responseStatusCode.getStatus());
				statusCode.put("COUNT", 0);
				status.put(statusCode);
			}
			for (int i = 0; i < actList.length(); i++) {
				JSONObject actData = actList.getJSONObject(i).getJSONObject("ACT_DATA");
				// With a domain name, a missing domain object or STATUS_ID throws JSONException,
				// which the catch below rethrows unchecked.
				int statusID = domainName != null ? actData.getJSONObject(domainName).getInt("STATUS_ID") : actData.getInt("STATUS_ID");
				for (int j = 0; j < status.length(); j++) {
					if (statusID == status.getJSONObject(j).getInt("STATUS_ID")) {
						status.getJSONObject(j).put("COUNT", status.getJSONObject(j).getInt("COUNT") + 1);
					}
				}
			}
			for (int i = 0; i < status.length(); i++) {
				// With an empty actList, the double division gives NaN, and Math.round(NaN) is 0.
				// Every percentage and the total are then 0, so callers skip storing.
				int percentage = (int) Math.round((double) (status.getJSONObject(i).getInt("COUNT") * 100) / actList.length());
				status.getJSONObject(i).put("PERCENTAGE", percentage);
				if (status.getJSONObject(i).getInt("STATUS_ID") == ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus()) {
					failedPercentage = percentage;
				}
				if (status.getJSONObject(i).getInt("STATUS_ID") == ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) {
					unableToVerifyPercentage = percentage;
				}
				totalPercentage += percentage;
			}
			// The drift can also be negative. For example, six acts counted 1,1,1,3 across four
			// statuses give 17+17+17+50 = 101, so failed is lowered by 1. A total of 0, meaning no
			// act matched any status, is left uncorrected.
			if (totalPercentage != 0 && totalPercentage != 100) {
				failedPercentage += 100 - totalPercentage;
				for (int i = 0; i < status.length(); i++) {
					if (status.getJSONObject(i).getInt("STATUS_ID") == ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus()) {
						status.getJSONObject(i).put("PERCENTAGE", failedPercentage);
					}
				}
				totalPercentage = 100;
			}
			JSONObject statusGraph = new JSONObject();
			statusGraph.put("FAILED_PERCENTAGE", failedPercentage);
			statusGraph.put("PERCENTAGE_LIST", status);
			statusGraph.put("TOTAL_PERCENTAGE", totalPercentage);
			statusGraph.put("UNABLE_TO_VERIFY_PERCENTAGE", unableToVerifyPercentage);
			return statusGraph;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs only when the act has an FwComplianceActVsRules row; otherwise ACT_DATA and WARNINGS
	 * stay unset. The rule's viewable parameters fill the DESCRIPTION placeholders. The rule's
	 * analyzer then produces the results, and the warnings come from the rule's distinct source
	 * criteria names.
	 */
	public static void setAutomatedActResultData(JSONObject actDetails, ADSResourceBundle resourceBundle, ComplianceData complianceData, DataObject dataObject, Row actRow, HashMap<String, JSONObject> componentNotAvailableInAutomatedActs, HashMap<Long, JSONObject> consolidatedComponentNotAvailableProductList, HashMap<String, JSONObject> consolidatedDeviceNotAvailableList, boolean isSummary, boolean isConsolidated) throws Exception {
		Row actVsRuleRow = dataObject.getRow("FwComplianceActVsRules", actRow);
		if (actVsRuleRow != null) {
			Row ruleRow = dataObject.getRow("FwComplianceRules", actVsRuleRow);
			Long ruleId = (Long) ruleRow.get("RULE_ID");
			Long policyId = (Long) actRow.get("POLICY_ID");
			Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			// IS_VIEW is compared with the string "true", and the PARAM_VALUEs are passed to the
			// bundle in row iteration order.
			criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", QueryConstants.EQUAL));
			Iterator iterator = dataObject.getRows("FwComplianceRuleParamMapping", criteria);
			ArrayList<String> ruleParamValueList = new ArrayList<String>();
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				ruleParamValueList.add((String) row.get("PARAM_VALUE"));
			}
			String[] ruleParamValueArray = new String[ruleParamValueList.size()];
			ruleParamValueArray = ruleParamValueList.toArray(ruleParamValueArray);
			actDetails.put("DESCRIPTION", resourceBundle.handleGetObject(actDetails.getString("DESCRIPTION"), ruleParamValueArray));
			ComplianceRuleData complianceRuleData = new ComplianceRuleData(ruleRow, dataObject);
			// Rule params and the selected source data are set before the source criteria list and
			// the analyzer are read from complianceRuleData.
			complianceRuleData.setRuleParams(dataObject);
			complianceRuleData.setSelectedSourceData(complianceData);
			ArrayList<String> criteriaList = new ArrayList<String>();
			ArrayList<SourceCriteria> sourceCriteriaArrayList = complianceRuleData.getSourceCriteriaList();
			for (SourceCriteria sourceCriteria : sourceCriteriaArrayList) {
				// Deduplicates criteria names while keeping first-seen order, so each criteria's
				// warnings are gathered once.
				if (!criteriaList.contains(sourceCriteria.getCriteriaName())) {
					criteriaList.add(sourceCriteria.getCriteriaName());
				}
			}
			ComplianceRuleAnalyzerInterface ruleAnalyzerInterface = complianceRuleData.getAnalyzer();
			JSONObject results = ruleAnalyzerInterface.getResults(complianceRuleData, complianceRuleData.getSelectedSourceCriteria(), isSummary, isConsolidated);
			// RESULT_TYPE details are added only for non-summary requests.
			if (!isSummary) {
				results.put("RESULT_TYPE", ruleAnalyzerInterface.getResultTypeDetails(complianceRuleData));
			}
			actDetails.put("WARNINGS", getComplianceActWarningDetails(criteriaList, componentNotAvailableInAutomatedActs, consolidatedComponentNotAvailableProductList, consolidatedDeviceNotAvailableList));
			actDetails.put("ACT_DATA", results);
		}
	}

	/**
	 * Defaults to ATTENTION with the manual verification key. An FwComplianceDocuments row linked
	 * to the act switches it to SUCCESS and adds the document ID and uploaded file name.
	 */
	public static void setDocumentActData(JSONObject actDetails, DataObject dataObject, Row actRow) throws DataAccessException {
		Row documentRow = dataObject.getRow("FwComplianceDocuments", actRow);
		JSONObject actData = new JSONObject();
		actData.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.manual_verification");
		actData.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.ATTENTION.getStatus());
		if (documentRow != null) {
			actData.put("ANALYSIS_STATUS", "ads.common.status.success");
			actData.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus());
			String fileName = (String) documentRow.get("UPLOADED_FILE_NAME");
			long fileID = (Long) documentRow.get("DOCUMENT_ID");
			actData.put("FILE_ID", fileID);
			actData.put("FILE_NAME", fileName);
		}
		actDetails.put("ACT_DATA", actData);
	}

	/**
	 * Always reports MANUAL_VERIFICATION. For each ComplianceReportGroup row linked to the act, it
	 * lists the product, criteria, localized component name and that component's reports, then
	 * builds warnings from the distinct criteria names.
	 */
	public static void setReportActData(JSONObject actDetails, ADSResourceBundle resourceBundle, DataObject dataObject, Row actRow, HashMap<String, JSONObject> componentNotAvailableInReportActs, HashMap<Long, JSONObject> consolidatedComponentNotAvailableProductList, HashMap<String, JSONObject> consolidatedDeviceNotAvailableList) throws DataAccessException {
		JSONObject actData = new JSONObject();
		actData.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.manual_verification");
		actData.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.MANUAL_VERIFICATION.getStatus());
		JSONArray reportdata = new JSONArray();
		// Narrows to rows related to this act so that only its report groups are iterated.
		// Component and report lookups below still search the full dataObject.
		DataObject actDataObject = dataObject.getDataObject(dataObject.getTableNames(), actRow);
		Iterator reportGroupIterator = actDataObject.getRows("ComplianceReportGroup");
		List<String> criteriaList = new ArrayList<String>();
		while (reportGroupIterator.hasNext()) {
			JSONObject reportGroupObject = new JSONObject();
			Row reportGroupRow = (Row) reportGroupIterator.next();
			Long productId = (Long) reportGroupRow.get("PRODUCT_ID");
			String criteraName = (String) reportGroupRow.get("CRITERIA_NAME");
			if (!criteriaList.contains(criteraName)) {
				criteriaList.add(criteraName);
			}
			Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");
			Row componentRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID, QueryConstants.EQUAL));
			reportGroupObject.put("PRODUCT_ID", productId);
			reportGroupObject.put("CRITERIA_NAME", criteraName);
			reportGroupObject.put("GROUP_NAME", resourceBundle.getString((String) componentRow.get("COMPONENT_NAME")));
			JSONArray reportListJSONArray = new JSONArray();
			// Reports are matched by COMPONENT_ID, so groups sharing a component list the same
			// reports.
			Iterator reportListIterator = dataObject.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID, QueryConstants.EQUAL));
			while (reportListIterator.hasNext()) {
				Row reportRow = (Row) reportListIterator.next();
				JSONObject reportJSON = new JSONObject();
				Long reportId = (Long) reportRow.get("REPORT_ID");
				reportJSON.put("REPORT_ID", reportId);
				String reportName = (String) reportRow.get("REPORT_NAME");
				if (resourceBundle != null) {
					reportName = resourceBundle.getString(reportName);
				}
				reportJSON.put("REPORT_NAME", reportName);
				reportListJSONArray.put(reportJSON);
			}
			reportGroupObject.put("REPORT_LIST", reportListJSONArray);
			reportdata.put(reportGroupObject);
		}
		actDetails.put("WARNINGS", getComplianceActWarningDetails(criteriaList, componentNotAvailableInReportActs, consolidatedComponentNotAvailableProductList, consolidatedDeviceNotAvailableList));
		actData.put("REPORT_DATA", reportdata);
		actDetails.put("ACT_DATA", actData);
	}

	/**
	 * Collects, for the given criteria names, unavailable products found under
	 * componentNotAvailable.multiple.products and device warnings. It returns them per act and
	 * also merges them into the consolidated maps. A criteria name missing from
	 * componentNotAvailableInActs gives a null reportData, and the next line then throws.
	 */
	public static JSONArray getComplianceActWarningDetails(List<String> criteriaList, HashMap<String, JSONObject> componentNotAvailableInActs, HashMap<Long, JSONObject> consolidatedComponentNotAvailableProductList, HashMap<String, JSONObject> consolidatedDeviceNotAvailableList) {
		JSONArray complianceActWarningDetails = new JSONArray();
		HashMap<String, JSONObject> deviceNotAvailableDetailsMap = new HashMap<String, JSONObject>();
		HashMap<Long, JSONObject> actBasedComponentNotAvailableProductList = new HashMap<Long, JSONObject>();
		for (String criteria : criteriaList) {
			JSONObject reportData = componentNotAvailableInActs.get(criteria);
			JSONArray componentNotAvailableProductList = reportData.optJSONObject("componentNotAvailable", new JSONObject()).optJSONObject("multiple", new JSONObject()).optJSONArray("products", new JSONArray());
			for (int i = 0; i < componentNotAvailableProductList.length(); i++) {
				JSONObject componentNotAvailable = componentNotAvailableProductList.optJSONObject(i);
				// The product ID is resolved from TAG_NAME and written into the JSONObject taken
				// from the availability map itself. The same instance is then stored in both
				// product maps, so a later product with the same ID replaces it.
				Long productId = CommonUtil.getProductIdByTagName(componentNotAvailable.optString("TAG_NAME"));
				componentNotAvailable.put("PRODUCT_ID", productId);
				actBasedComponentNotAvailableProductList.put(productId, componentNotAvailable);
				consolidatedComponentNotAvailableProductList.put(productId, componentNotAvailable);
			}
			JSONObject deviceNotAvailableDetails = reportData.optJSONObject("deviceNotAvailable", new JSONObject());
			// A true availability flag is dropped, so an object holding only that flag becomes
			// empty and is skipped. A false flag stays and makes the object count as a warning.
			if (deviceNotAvailableDetails.optBoolean("availability")) {
				deviceNotAvailableDetails.remove("availability");
			}
			// Device warnings are deduplicated by displayText within this act. The consolidated
			// map is overwritten by later acts with the same displayText.
			if (!deviceNotAvailableDetails.isEmpty() && !deviceNotAvailableDetailsMap.containsKey(deviceNotAvailableDetails.optString("displayText"))) {
				// Only warnings with a url get the tab's TAB_ID, which lets the link target that
				// tab.
				if (deviceNotAvailableDetails.has("url")) {
					deviceNotAvailableDetails.put("TAB_ID", reportData.get("TAB_ID"));
				}
				deviceNotAvailableDetailsMap.put(deviceNotAvailableDetails.optString("displayText"), new JSONObject().put("deviceNotAvailable", deviceNotAvailableDetails));
				consolidatedDeviceNotAvailableList.put(deviceNotAvailableDetails.optString("displayText"), new JSONObject().put("deviceNotAvailable", deviceNotAvailableDetails));
			}
		}
		for (String key : deviceNotAvailableDetailsMap.keySet()) {
			complianceActWarningDetails.put(deviceNotAvailableDetailsMap.get(key));
		}
		if (!actBasedComponentNotAvailableProductList.isEmpty()) {
			JSONObject componentNotAvailableProductList = new JSONObject();
			JSONArray componentNotAvailableMapToJSONArray = new JSONArray();
			for (Long key : actBasedComponentNotAvailableProductList.keySet()) {
				componentNotAvailableMapToJSONArray.put(actBasedComponentNotAvailableProductList.get(key));
			}
			componentNotAvailableProductList.put("componentNotAvailable", new JSONObject().put("products", componentNotAvailableMapToJSONArray));
			complianceActWarningDetails.put(componentNotAvailableProductList);
		}
		// Returning null instead of an empty array means org.json's put removes the WARNINGS key,
		// so acts without warnings carry no WARNINGS at all.
		return complianceActWarningDetails.isEmpty() ? null : complianceActWarningDetails;
	}
}
