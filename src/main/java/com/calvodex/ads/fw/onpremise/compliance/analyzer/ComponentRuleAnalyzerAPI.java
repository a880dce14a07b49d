/*
 * Fetches component compliance rule results per selected source from the on-premise compliance
 * service and assembles them into a JSON object keyed by source name. getResults first gives each
 * selected source an unable-to-verify entry. It then builds the request with setRequestJSON and
 * replaces an entry only when the service reports success for that source. The finished map is
 * returned as is, passed through ComplianceRuleADGPOUtil.getFullResultList when consolidated
 * output is asked for, or replaced by a top-level unable-to-verify status when it is empty.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentRuleAnalyzerAPI extends AbstractComplianceRuleAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(ComponentRuleAnalyzerAPI.class.getName());

    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isSummary, boolean isConsolidated) {

        JSONObject responseJSON = new JSONObject();
        JSONArray sourceList = complianceRuleData.getSelectedSource();
        OnPremComplianceImpl onPremComplianceImpl = new OnPremComplianceImpl();
        // An empty source list skips the service call, so responseJSON stays empty and the return
        // yields the top-level unable-to-verify status.
        if (sourceList.length() > 0) {
            for(int index=0;index<sourceList.length();index++){
                // Duplicate source names are seeded once. The placeholders make any source the
                // service omits or fails on still report unable to verify.
                if(!responseJSON.has(sourceList.getString(index))){
                    JSONObject sourceResult = new JSONObject();
                    sourceResult.put("ANALYSIS_STATUS","ads.compliance.analyzer.status.unable_to_verify");
                    sourceResult.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
                    responseJSON.put(sourceList.getString(index),sourceResult);
                }
            }
            // Any exception from building the request, calling the service or reading the reply is
            // logged. Sources already filled in keep their real results and the rest keep their
            // placeholders.
            try {
                JSONObject requestJSONObject = setRequestJSON(complianceRuleData, isSummary);

                JSONObject apiResponseJSON =onPremComplianceImpl.getComplianceData(complianceRuleData.getProductId() , "GET_COMPONENT_COMPLIANCE_ANALYZER_RESULTS", requestJSONObject, new Properties(), null);
                // Any reply other than a STATUS of "SUCCESS", including null, leaves every
                // placeholder in place.
                if (apiResponseJSON != null && apiResponseJSON.optString("STATUS", "").equals("SUCCESS")) {
                    JSONArray selectedSources = apiResponseJSON.getJSONArray("selectedSources");
                    JSONObject analyzerData = apiResponseJSON.getJSONObject("analysisData");
                    for (int index = 0; index < selectedSources.length(); index++){
                        // A name listed in selectedSources but absent from analysisData makes
                        // getJSONObject throw, which ends the loop through the catch below.
                        JSONObject sourceResponseJSON = analyzerData.getJSONObject(selectedSources.get(index).toString());
                        JSONObject sourceResult = new JSONObject();
                        // A per-source status other than "SUCCESS" leaves sourceResult empty, so
                        // the length check below skips it and the placeholder survives.
                        if(sourceResponseJSON.optString("STATUS", "").equals("SUCCESS")){
                            sourceResult.put("STATUS_ID", sourceResponseJSON.getLong("STATUS_ID"));
                            sourceResult.put("ANALYSIS_STATUS", sourceResponseJSON.getString("ANALYSIS_STATUS"));
                            if (sourceResponseJSON.has("STATUS_RESULT_TABLE_LIST")) {
                                sourceResult.put("STATUS_RESULT_TABLE_LIST", sourceResponseJSON.getJSONObject("STATUS_RESULT_TABLE_LIST"));
                            }
                            // Summary requests drop RESULT_LIST even when the service returns it.
                            // STATUS_RESULT_TABLE_LIST is kept in both modes.
                            if (!isSummary && sourceResponseJSON.has("RESULT_LIST")) {
                                sourceResult.put("RESULT_LIST", sourceResponseJSON.getJSONArray("RESULT_LIST"));
                            }
                        }
                        if(sourceResult.length() > 0) {
                            responseJSON.put(selectedSources.getString(index), sourceResult);
                        }
                    }
                }

            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception occurred while getting rest api rule results | {0}", e);
            }
        }
        // put returns the same object, so the empty case adds ANALYSIS_STATUS and STATUS_ID
        // straight to responseJSON. Consolidation uses the original selected source list, not the
        // one the service echoed back.
        return responseJSON.length() == 0 ?
                responseJSON.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify").put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus())
                : !isConsolidated ? responseJSON : ComplianceRuleADGPOUtil.getFullResultList(responseJSON, sourceList);
    }

    /**
     * Wraps the rule details under a "ruleDetails" key. When result params are present, LIMIT,
     * STARTFROM and FILTER_CRITERIA must all exist, because getInt and getString throw otherwise.
     * Without them the request asks for FILTER_CRITERIA "ALL" with LIMIT -1 and sends no
     * STARTFROM.
     */
    private JSONObject setRequestJSON(ComplianceRuleData complianceRuleData, boolean isSummary){
        JSONObject reqJSON = new JSONObject();
        JSONObject ruleDetails = new JSONObject();
        JSONObject pagination = complianceRuleData.getResultParams();
        if(pagination != null) {
            ruleDetails.put("LIMIT", pagination.getInt("LIMIT"));
            ruleDetails.put("STARTFROM", pagination.getInt("STARTFROM"));
            ruleDetails.put("FILTER_CRITERIA", pagination.getString("FILTER_CRITERIA"));
        }else {
            ruleDetails.put("FILTER_CRITERIA", "ALL");
            ruleDetails.put("LIMIT", -1);
        }
        ruleDetails.put("selectedSources", complianceRuleData.getSelectedSource());
        ruleDetails.put("ruleName", complianceRuleData.getRuleName());
        ruleDetails.put("RULE_ID", complianceRuleData.getRuleId());
        ruleDetails.put("isSummary", isSummary);
        reqJSON.put("ruleDetails", ruleDetails);
        return reqJSON;
    }
}
