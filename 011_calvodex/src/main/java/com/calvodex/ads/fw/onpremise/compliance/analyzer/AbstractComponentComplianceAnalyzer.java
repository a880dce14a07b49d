/*
 * Turns stored compliance rule results into a per-source JSON response and declares the two
 * analysis entry points that subclasses implement. The class-wide status object is passed to the
 * common initializeResultStatus by each constructor call that finds it empty, and
 * getAnalysisResults later reads its SUCCESS and FAILED entries for detailed result rows. For each
 * selected source, getAnalysisResults looks up the rule by name and fetches the stored result and
 * its counts through ComplianceRuleResultController. It then writes a status block under the
 * source's name, and the response receives the combined blocks only when no exception interrupts
 * the loop.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResultDetails;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleResultController;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for component compliance analyzers, which collect and analyze compliance data.
 *
 */
public abstract class AbstractComponentComplianceAnalyzer {

    public static final Logger LOGGER = Logger.getLogger(AbstractComponentComplianceAnalyzer.class.getName());

    /**
     * Shared by every instance and subclass. getAnalysisResults expects JSON objects under the
     * keys SUCCESS and FAILED; a missing key makes getJSONObject throw, which aborts the whole
     * response.
     */
    public static JSONObject status = new JSONObject();
    
    public AbstractComponentComplianceAnalyzer() throws JSONException{
        // Only an empty object is initialized, so later constructions reuse whatever the first one
        // set up.
        if(status.length() == 0){
                com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceAnalyzerUtil.initializeResultStatus(status);
        }
    }
        
    /*
     * runAnalysis(List<ComplianceRuleData>, JSONArray) API is used to collect and analyze data.
     */
    public abstract List<ComplianceRuleResult> runAnalysis(List<ComplianceRuleData> complianceRuleDatas, JSONArray selectedSources) throws Exception;

    /**
     * runAnalysis(JSONArray) API is used to collect and analyze data.
     * @param selectedSources
     * @throws java.lang.Exception
     */
    public abstract JSONObject runAnalysis(JSONArray selectedSources) throws Exception;

    /**
     * Formats the stored analysis results of the selected sources into responseJSON.
     * @param ruleDetails
     * @param responseJSON
     * @throws Exception 
     */
    void getAnalysisResults(JSONObject ruleDetails, JSONObject responseJSON) throws Exception {
		// selectedSources and ruleName are required, since getJSONArray and getString throw when
		// they are absent. LIMIT and STARTFROM default to -1, FILTER_CRITERIA to ALL,
		// RESPONSE_TYPE and LAYOUT_NAME to the empty string, and isSummary to false.
		try {
			JSONArray sourceList = ruleDetails.getJSONArray("selectedSources");
			String layoutName = ruleDetails.optString("LAYOUT_NAME");
			JSONObject result = new JSONObject();
			boolean isSummary = ruleDetails.optBoolean("isSummary");
			for (int index = 0; index < sourceList.length(); index++) {
				// Each source starts as FAILURE with the unable-to-verify code and keeps this
				// block when no stored result is found.
				JSONObject sourceResult = new JSONObject();
				sourceResult.put("STATUS", "FAILURE");
				sourceResult.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
				sourceResult.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
				DataObject dataObject = CommonUtil.getPersistenceLite().get("FwComplianceRules", new Criteria(Column.getColumn("FwComplianceRules", "RULE_NAME"), ruleDetails.getString("ruleName"), 0));
				ComplianceRuleData complianceRuleData = new ComplianceRuleData(dataObject.getFirstRow("FwComplianceRules"));
				ComplianceRuleResult complianceRuleResult = ComplianceRuleResultController.getComplianceRuleResults(complianceRuleData.getRuleId(),
						sourceList.getString(index), ruleDetails.optInt("LIMIT", -1), ruleDetails.optInt("STARTFROM", -1), ruleDetails.optString("RESPONSE_TYPE"), isSummary, ruleDetails.optString("FILTER_CRITERIA", "ALL"));
				if (complianceRuleResult != null) {
					sourceResult.put("ANALYSIS_STATUS", "ads.common.status.success");
					JSONObject count = new JSONObject();
					List<ComplianceRuleResultDetails> resultDataList = complianceRuleResult.getResultData();
					// UNABLE_VERIFY is always 0. The other three counts are separate count queries
					// for this rule and source and do not use LIMIT or STARTFROM.
					count.put("UNABLE_VERIFY", 0);
					count.put("ALL", ComplianceRuleResultController.getComplianceRuleResultCount(complianceRuleData.getRuleId(),
							sourceList.getString(index), "ALL"));
					count.put("SUCCESS", ComplianceRuleResultController.getComplianceRuleResultCount(complianceRuleData.getRuleId(),
							sourceList.getString(index), "SUCCESS"));
					count.put("FAILED", ComplianceRuleResultController.getComplianceRuleResultCount(complianceRuleData.getRuleId(),
							sourceList.getString(index), "FAILED"));

					if (complianceRuleResult.getResultData().size() > 0) {
						// The source is SUCCESS only when every stored result passed. For example,
						// ALL=5 and SUCCESS=5 gives SUCCESS, while ALL=5 and SUCCESS=4 gives
						// FAILED.
						sourceResult.put("STATUS_ID", count.getInt("ALL") == count.getInt("SUCCESS") ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus());
						sourceResult.put("STATUS_RESULT_TABLE_LIST", count);
						// Summary requests stop at the counts; detailed requests also list every
						// row.
						if (!isSummary) {
							JSONArray resultList = new JSONArray();
							for (ComplianceRuleResultDetails complianceRuleResultDetails : resultDataList) {
								// This local name hides the static status field, so the shared
								// object is read below through the class name.
								JSONObject status = new JSONObject();
								status.put(complianceRuleResultDetails.getResponseType(), complianceRuleResultDetails.getValue());
								String ruleResultStatus;
								if (complianceRuleResultDetails.getStatus().equals(ComplianceAnalyzerConstants.ResponseConstants.SUCCESS)) {
									ruleResultStatus = "SUCCESS";
								} else {
									ruleResultStatus = "FAILED";
									// Only failed rows get a help link, built from the layout
									// name; for example, a LAYOUT_NAME of rules gives
									// rules.rule_link.
									if(!layoutName.isEmpty()) {
										status.put("HELP_DOC_LINK", layoutName + "."+"rule_link");
									}
								}
								status.put("STATUS", AbstractComponentComplianceAnalyzer.status.getJSONObject(ruleResultStatus));
								resultList.put(status);
							}
							sourceResult.put("RESULT_LIST", resultList);
						}
					} else {
						// With no result rows, the stored overall analysis status alone chooses
						// between SUCCESS and FAILED, and no counts are attached.
						sourceResult.put("STATUS_ID", complianceRuleResult.getAnalysisStatus().equals(ComplianceAnalyzerConstants.ResponseConstants.SUCCESS) ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus());
					}
					// STATUS SUCCESS here means a stored result was found, even when STATUS_ID
					// reports FAILED.
					sourceResult.put("STATUS", "SUCCESS");
				}
				result.put(sourceList.getString(index), sourceResult);
			}

			// result holds one entry per source, so it is empty only when selectedSources is
			// empty; in that case responseJSON is left unchanged.
			if (result.length() != 0) {
				responseJSON.put("STATUS", "SUCCESS");
				responseJSON.put("analysisData", result);
			}
		} catch (Exception e) {
			// Any exception, such as a missing rule row or status key, is logged and swallowed.
			// Because the responseJSON puts come last, responseJSON is then left untouched.
			LOGGER.log(Level.SEVERE, "Exception in get compliance analysis results : ", e);
		}
	}
}
