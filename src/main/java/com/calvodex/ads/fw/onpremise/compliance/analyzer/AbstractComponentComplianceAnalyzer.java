/*
 * Base type for per-rule compliance analyzers, which ComponentComplianceAnalyzerAPI instantiates
 * by reflection. Subclasses implement runAnalysis for scheduled batch runs over a list of rules
 * and sources. The shared getAnalysisResults reads results already stored for one rule and builds
 * a per-source status object for the caller's response. A static status map, filled by the first
 * constructor that finds it empty, supplies the status objects attached to each detailed result
 * row.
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

public abstract class AbstractComponentComplianceAnalyzer 
{
	public static final Logger LOGGER = Logger.getLogger(AbstractComponentComplianceAnalyzer.class.getName());
	
	/**
	 * Shared by every analyzer instance. Only the constructor that finds it empty fills it, so
	 * later instances reuse that first fill.
	 */
	public static JSONObject status = new JSONObject();

	public AbstractComponentComplianceAnalyzer() throws JSONException
	{
		if(status.length() == 0)
		{
			com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceAnalyzerUtil.addStatus("", status);
		}
	}
	
	/**
	 * Each source starts with FAILURE / unable-to-verify defaults, which are replaced only when
	 * stored results exist for the rule and source. LIMIT and STARTFROM default to -1, and
	 * FILTER_CRITERIA defaults to ALL. Any exception is logged and swallowed, so responseJSON then
	 * keeps whatever STATUS the caller already set.
	 */
	void getAnalysisResults(JSONObject ruleDetails, JSONObject responseJSON) throws Exception
	{
		try
		{
			JSONArray sourceList = ruleDetails.getJSONArray("selectedSources");
			JSONObject result = new JSONObject();
			boolean isSummary = ruleDetails.optBoolean("isSummary");
			for(int index=0; index < sourceList.length(); index++)
			{
				JSONObject sourceResult = new JSONObject();
				sourceResult.put("STATUS","FAILURE");
				sourceResult.put("STATUS_ID",ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
				sourceResult.put("ANALYSIS_STATUS","ads.compliance.analyzer.status.unable_to_verify");
				DataObject dataObject = CommonUtil.getPersistenceLite().get("FwComplianceRules",new Criteria(Column.getColumn("FwComplianceRules", "RULE_NAME"), ruleDetails.getString("ruleName"), 0));
				ComplianceRuleData complianceRuleData = new ComplianceRuleData(dataObject.getFirstRow("FwComplianceRules"));
				// The rule id comes from the FwComplianceRules row matched by ruleName, and the
				// paging and filter options narrow only the returned rows.
				ComplianceRuleResult complianceRuleResult = ComplianceRuleResultController.getComplianceRuleResults(complianceRuleData.getRuleId(),sourceList.getString(index),ruleDetails.optInt("LIMIT", -1),ruleDetails.optInt("STARTFROM",-1),isSummary,ruleDetails.optString("FILTER_CRITERIA","ALL"));
				if(complianceRuleResult != null)
				{
					sourceResult.put("ANALYSIS_STATUS","ads.common.status.success");
					JSONObject count = new JSONObject();
					List<ComplianceRuleResultDetails> resultDataList = complianceRuleResult.getResultData();
					count.put("UNABLE_VERIFY",0);
					// The counts are not paged. They cover every stored result for this rule and
					// source, even when LIMIT and STARTFROM return only a page of rows.
					count.put("ALL",ComplianceRuleResultController.getComplianceRuleResultCount(complianceRuleData.getRuleId(),sourceList.getString(index),"ALL"));
					count.put("SUCCESS",ComplianceRuleResultController.getComplianceRuleResultCount(complianceRuleData.getRuleId(),sourceList.getString(index),"SUCCESS"));
					count.put("FAILED",ComplianceRuleResultController.getComplianceRuleResultCount(complianceRuleData.getRuleId(),sourceList.getString(index),"FAILED"));
					if(complianceRuleResult.getResultData().size() > 0)
					{
						// The rule passes for a source only when every stored result succeeded.
						// For example, ALL=5 and SUCCESS=5 gives SUCCESS, while ALL=5 and
						// SUCCESS=4 gives FAILED.
						sourceResult.put("STATUS_ID",count.getInt("ALL") == count.getInt("SUCCESS") ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus());
						
						sourceResult.put("STATUS_RESULT_TABLE_LIST",count);
						// Summary requests get the counts only, with no per-row list.
						if(!isSummary)
						{
							JSONArray resultList = new JSONArray();
							for(ComplianceRuleResultDetails complianceRuleResultDetails : resultDataList)
							{
								// This local variable shadows the static status map, which is why
								// the map is reached through the class name on the next line.
								JSONObject status = new JSONObject();
								status.put(complianceRuleResultDetails.getResponseType(), complianceRuleResultDetails.getValue());
								// Each row gets the shared status object for success or failure,
								// chosen by whether its status equals the SUCCESS response
								// constant.
								status.put("STATUS", AbstractComponentComplianceAnalyzer.status.getJSONObject(complianceRuleResultDetails.getStatus().equals(ComplianceAnalyzerConstants.ResponseConstants.SUCCESS) ? "ads.common.status.success" : "ads.common.status.failure"));
								resultList.put(status);
							}
							sourceResult.put("RESULT_LIST",resultList);
						}
					}
					else
					{
						// With no result rows, the outcome falls back to the overall analysis
						// status stored for the run.
						sourceResult.put("STATUS_ID",complianceRuleResult.getAnalysisStatus().equals(ComplianceAnalyzerConstants.ResponseConstants.SUCCESS) ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus());
					}
					sourceResult.put("STATUS","SUCCESS");
				}
				// Every source gets an entry, so a source with no stored result still reports the
				// unable-to-verify defaults.
				result.put(sourceList.getString(index), sourceResult);
			}
			
			// result is empty only when selectedSources is empty. In that case the response is
			// left as the caller built it.
			if(result.length() != 0)
			{
				responseJSON.put("STATUS","SUCCESS");
				responseJSON.put("analysisData", result);
			}
		}
		catch(Exception e)
		{
			// An exception partway through the loop drops the whole result map, including sources
			// that had already been processed.
			LOGGER.log(Level.SEVERE, "Exception in get compliance analysis results : ",e);
		}
	}
		
		
	public abstract List<ComplianceRuleResult> runAnalysis(List<ComplianceRuleData> ruleData,JSONArray sourceList) throws Exception;
	
	
}
