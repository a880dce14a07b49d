/*
 * Fetches component compliance results for one rule. It sends a rule request to the product
 * through OnPremComplianceImpl.getComplianceData and folds the reply into a per-source JSON
 * object. getResults first marks every source as unable to verify, then replaces the entries the
 * reply reports as successful, so sources that are missing from the reply or failed keep the
 * placeholder. setRequestJSON builds the ruleDetails request, with the ruleName and
 * selectedSources keys that ComponentComplianceAnalyzerAPI.getAnalysisResults reads.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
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
    public JSONObject getResults(ComplianceRuleData complianceRuleData, SourceCriteria sourceCriteria, boolean isSummary, boolean isConsolidated) {

        JSONObject responseJSON = new JSONObject();
        // Sources from the criteria take precedence; the rule's own selected sources are used only
        // when the criteria name none.
        JSONArray sourceList = sourceCriteria.getSelectedSource() == null ? complianceRuleData.getSelectedSourceArray() : sourceCriteria.getSelectedSource();
        OnPremComplianceImpl onPremComplianceImpl = new OnPremComplianceImpl();
        if (sourceList.length() > 0) {
            for (int i = 0; i < sourceList.length(); i++) {
                // The has check keeps a repeated source name from being written twice.
                if (!responseJSON.has(sourceList.getString(i))) {
                    JSONObject sourceResult = new JSONObject();
                    sourceResult.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
                    sourceResult.put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
                    responseJSON.put(sourceList.getString(i), sourceResult);
                }
            }
            // Any failure from here on, including a JSONException from a malformed reply, is
            // logged, and the entries already in responseJSON become the result.
            try {
                JSONObject requestJSONObject = setRequestJSON(complianceRuleData, isSummary, sourceList);
                // The request goes only to the product of the first source criteria.
                JSONObject apiResponseJSON = onPremComplianceImpl.getComplianceData(((SourceCriteria) complianceRuleData.getSourceCriteriaList().get(0)).getProductId(), "GET_COMPONENT_COMPLIANCE_ANALYZER_RESULTS", requestJSONObject, new Properties(), null);
                if (apiResponseJSON != null && apiResponseJSON.optString("STATUS", "").equals("SUCCESS")) {
                    JSONArray selectedSources = apiResponseJSON.getJSONArray("selectedSources");
                    JSONObject analyzerData = apiResponseJSON.getJSONObject("analysisData");
                    for (int i = 0; i < selectedSources.length(); i++) {
                        // Only sources listed in the reply's selectedSources are read. Each one
                        // needs an entry in analysisData, or getJSONObject throws and the sources
                        // after it keep their placeholders.
                        JSONObject sourceResponseJSON = analyzerData.getJSONObject(selectedSources.get(i).toString());
                        JSONObject sourceResult = new JSONObject();
                        if (sourceResponseJSON.optString("STATUS", "").equals("SUCCESS")) {
                            sourceResult.put("STATUS_ID", sourceResponseJSON.getLong("STATUS_ID"));
                            sourceResult.put("ANALYSIS_STATUS", sourceResponseJSON.getString("ANALYSIS_STATUS"));
                            if (sourceResponseJSON.has("STATUS_RESULT_TABLE_LIST")) {
                                sourceResult.put("STATUS_RESULT_TABLE_LIST", sourceResponseJSON.getJSONObject("STATUS_RESULT_TABLE_LIST"));
                            }
                            // Detail rows are copied only for non-summary requests. Each high-risk
                            // row gets a help link built from the layout name, so layout "X" gives
                            // "X.rule_link", and each unable-to-verify row gets the fixed
                            // troubleshooting key.
                            if (!isSummary && sourceResponseJSON.has("RESULT_LIST")) {
                                JSONObject resultParams = complianceRuleData.getResultParams();
                                String layoutName = null;
                                if (resultParams != null) {
                                    layoutName = resultParams.optString("LAYOUT_NAME");
                                }
                                JSONArray sourceResultList = sourceResponseJSON.getJSONArray("RESULT_LIST");
                                for (int j = 0; j < sourceResultList.length(); j++) {
                                    JSONObject resultList = sourceResultList.getJSONObject(j);
                                    String status = resultList.optJSONObject("STATUS").optString("STATUS");
                                    if (status.equals("ads.compliance.status.high_risk") && layoutName != null) {
                                        resultList.put("HELP_DOC_LINK", layoutName + ".rule_link");
                                    } else if (status.equals("ads.common.status.unable_to_verify")) {
                                        resultList.put("HELP_DOC_LINK", "ads.home.layout.name.compliance.analyzer.ts_link");
                                    }
                                }
                                sourceResult.put("RESULT_LIST", sourceResultList);
                            }
                        }
                        // A source whose reply is not SUCCESS yields an empty object, which is
                        // skipped so its placeholder stays.
                        if (sourceResult.length() > 0) {
                            responseJSON.put(selectedSources.getString(i), sourceResult);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting rest api rule results | {0}", e);
            }
        }
        // Every source was prefilled, so the object is empty here only when the source list was
        // empty; then a single top-level unable-to-verify status is returned. Otherwise the
        // per-source map is returned as it is, or expanded by getFullResultList when consolidated.
        return responseJSON.length() == 0 ? responseJSON.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify").put("STATUS_ID", ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) : !isConsolidated ? responseJSON : ComplianceRuleADGPOUtil.getFullResultList(responseJSON, sourceList);
    }

    /**
     * When result params exist, LIMIT, STARTFROM and FILTER_CRITERIA must all be present or the
     * getter throws, and getResults catches that. Without result params, FILTER_CRITERIA is ALL,
     * LIMIT is -1 and STARTFROM is left out.
     */
    private JSONObject setRequestJSON(ComplianceRuleData complianceRuleData, boolean isSummary, JSONArray sourceList) {
        JSONObject reqJSON = new JSONObject();
        JSONObject ruleDetails = new JSONObject();
        JSONObject pagination = complianceRuleData.getResultParams();
        if (pagination != null) {
            ruleDetails.put("LIMIT", pagination.getInt("LIMIT"));
            ruleDetails.put("STARTFROM", pagination.getInt("STARTFROM"));
            ruleDetails.put("FILTER_CRITERIA", pagination.getString("FILTER_CRITERIA"));
        } else {
            ruleDetails.put("FILTER_CRITERIA", "ALL");
            ruleDetails.put("LIMIT", -1);
        }
        ruleDetails.put("selectedSources", sourceList);
        ruleDetails.put("ruleName", complianceRuleData.getRuleName());
        ruleDetails.put("RULE_ID", complianceRuleData.getRuleId());
        ruleDetails.put("isSummary", isSummary);
        ruleDetails.put("RESPONSE_TYPE", complianceRuleData.getResponseType());
        reqJSON.put("ruleDetails", ruleDetails);
        return reqJSON;
    }

}
