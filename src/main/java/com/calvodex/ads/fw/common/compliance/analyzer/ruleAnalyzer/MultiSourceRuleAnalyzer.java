/*
 * Combines compliance rule results across several source criteria into one response. Each
 * criteria's own analyzer produces a partial result, and these are folded into one object. Their
 * summary counts, status id and analysis status are merged, and for detailed requests their result
 * and unable-to-verify lists are concatenated. The merged detail list is then sorted and, when
 * pagination parameters are present, trimmed to one page. A per-source index is recorded so the
 * next or previous page can resume each source where it stopped.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiSourceRuleAnalyzer extends AbstractComplianceRuleAnalyzer {

    /**
     * Results for the rule's selected source criteria.
     */
    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isSummary, boolean isConsolidated) {
        return getResults(complianceRuleData, complianceRuleData.getSelectedSourceCriteria(), isSummary, isConsolidated);
    }


    /**
     * The sourceCriteria argument is not read: every entry of the rule's source criteria list is
     * analysed.
     */
    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, SourceCriteria sourceCriteria, boolean isSummary, boolean isConsolidated) {
        ArrayList<SourceCriteria> sourceCriteriaList = complianceRuleData.getSourceCriteriaList();
        JSONObject results = null;
        JSONObject pagination = complianceRuleData.getResultParams();
        if (pagination != null) {
            pagination.put("SOURCE_LIMIT", new JSONObject()); //To Store the Source Limit Index as JSONObject to get RESULT_LIST and the UNABLE_TO_VERIFY_LIST for each source criteria.
        }
        for (SourceCriteria sourceCriteriaData : sourceCriteriaList) {
            //Getting Result for different source criteria separately.
            ComplianceRuleAnalyzerInterface ruleAnalyzerInterface = sourceCriteriaData.getCriteriaRuleAnalyzer();
            JSONObject result = ruleAnalyzerInterface.getResults(complianceRuleData, sourceCriteriaData, isSummary, isConsolidated);
            // An UNABLE_TO_VERIFY result without a summary table acts as a placeholder: the next
            // result replaces it, and a later placeholder is skipped once a real result is held.
            if (results == null || (results.get("STATUS_ID").equals(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) && results.optJSONObject("STATUS_RESULT_TABLE_LIST") == null)) {
                results = result;
            } else if (!(result.get("STATUS_ID").equals(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) && result.optJSONObject("STATUS_RESULT_TABLE_LIST") == null)) {
                //To add STATUS_RESULT_TABLE_LIST from the result Since it has the Summary.
                results.put("STATUS_RESULT_TABLE_LIST", ComplianceRuleADGPOUtil.concatStatusResultCount(result.optJSONObject("STATUS_RESULT_TABLE_LIST"), results.optJSONObject("STATUS_RESULT_TABLE_LIST")));
                // FAILED if either side failed, else SUCCESS if neither is UNABLE_TO_VERIFY, else
                // UNABLE_TO_VERIFY; for example, SUCCESS merged with UNABLE_TO_VERIFY gives
                // UNABLE_TO_VERIFY.
                results.put("STATUS_ID", results.optInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() && result.optInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() ? (results.optInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus() && result.getInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus());
                // Failure wins; otherwise both unable-to-verify or both success keep that status,
                // and any other mix, such as success with unable_to_verify, becomes
                // unable_to_verify_for_some_sources.
                results.put("ANALYSIS_STATUS", (results.getString("ANALYSIS_STATUS").equals("ads.common.status.failure") || result.getString("ANALYSIS_STATUS").equals("ads.common.status.failure")) ? "ads.common.status.failure" : (results.getString("ANALYSIS_STATUS").equals("ads.compliance.analyzer.status.unable_to_verify") && result.getString("ANALYSIS_STATUS").equals("ads.compliance.analyzer.status.unable_to_verify")) ? "ads.compliance.analyzer.status.unable_to_verify" : (results.getString("ANALYSIS_STATUS").equals("ads.common.status.success") && result.getString("ANALYSIS_STATUS").equals("ads.common.status.success")) ? "ads.common.status.success" : "ads.compliance.analyzer.status.unable_to_verify_for_some_sources");

                // Summary requests carry only counts and statuses, so the lists are merged only
                // for detailed output.
                if (!isSummary) {
                    results.put("RESULT_LIST", JSONUtil.concatJSONArray(results.optJSONArray("RESULT_LIST", new JSONArray()), result.optJSONArray("RESULT_LIST", new JSONArray())));
                    results.put("UNABLE_TO_VERIFY_LIST", JSONUtil.concatJSONArray(results.optJSONArray("UNABLE_TO_VERIFY_LIST", new JSONArray()), result.optJSONArray("UNABLE_TO_VERIFY_LIST", new JSONArray())));
                }
            }
        }
        // Summary requests, and results without a summary table, are returned as merged, with no
        // sorting or paging.
        if (!isSummary && results != null && results.optJSONObject("STATUS_RESULT_TABLE_LIST") != null) {
            JSONArray resultList = JSONUtil.sortJSONArrayBasedString(results.optJSONArray("RESULT_LIST", new JSONArray()), complianceRuleData.getResponseType(), true);
            JSONArray unableToVerifyList = JSONUtil.sortJSONArrayBasedString(results.optJSONArray("UNABLE_TO_VERIFY_LIST", new JSONArray()), complianceRuleData.getResponseType(), true);
            // Each list is sorted on its own, then the unable-to-verify entries follow the
            // verified ones in a single RESULT_LIST.
            results.remove("UNABLE_TO_VERIFY_LIST");
            resultList.putAll(unableToVerifyList);
            if (pagination != null) {
                // The page size is the count for FILTER_CRITERIA (ALL when empty) left after
                // STARTFROM, capped at LIMIT and floored at 0. With a count of 45, STARTFROM 41
                // and LIMIT 10 it is 45-40=5; with STARTFROM 1 it is 10; a missing count gives 0.
                int limit = Math.max(0, Math.min(results.optJSONObject("STATUS_RESULT_TABLE_LIST").optInt(pagination.optString("FILTER_CRITERIA").isEmpty() ? "ALL" : pagination.optString("FILTER_CRITERIA")) - (pagination.getInt("STARTFROM") - 1), pagination.getInt("LIMIT")));
                if (pagination.optJSONObject("INDEX") != null) {  //This part is used to merge the entire source list into one set with STARTFROM & LIMIT.
                    String page = pagination.getString("PAGE");
                    // NEXT keeps the first limit entries by dropping from the tail, and any other
                    // page value keeps the last limit entries by dropping from the head.
                    if (page.equals("NEXT")) {
                        while (resultList.length() > limit) {
                            resultList.remove(limit);
                        }
                    } else {
                        while (resultList.length() > limit) {
                            resultList.remove(0);
                        }
                    }
                    JSONObject index = pagination.getJSONObject("INDEX"); // To get current Index for sources
                    JSONObject nextIndex = new JSONObject(); //Store next page index for each source.
                    JSONObject currentIndex = new JSONObject(); //Store current page index for each source.
                    Iterator<String> sourceNames = index.keys();
                    while (sourceNames.hasNext()) {
                        String sourceName = sourceNames.next();
                        // Counts the entries on the trimmed page whose CRITERIA is this source.
                        int sourceCount = JSONUtil.getCountInJSONArray(resultList, "CRITERIA", sourceName, true); //Getting the Source count from the result.
                        if (page.equals("NEXT")) {
                            // Moving forward, this page starts at the given index and the next one
                            // starts after the entries shown: index 20 with 7 entries gives
                            // current 20 and next 27.
                            nextIndex.put(sourceName, sourceCount + index.getInt(sourceName));
                            currentIndex.put(sourceName, index.getInt(sourceName));
                        }
                        else{
                            // SOURCE_LIMIT was reset to empty before the criteria loop, so the
                            // per-criteria analyzers must fill it for every INDEX key or getInt
                            // throws; with index 20, source limit 10 and 4 entries shown, next is
                            // 30 and current is 26.
                            nextIndex.put(sourceName, index.getInt(sourceName)+pagination.getJSONObject("SOURCE_LIMIT").getInt(sourceName));
                            currentIndex.put(sourceName, (index.getInt(sourceName)+ pagination.getJSONObject("SOURCE_LIMIT").getInt(sourceName))-sourceCount);
                        }
                    }
                    results.put("NEXTINDEX", nextIndex);
                    results.put("CURRENTINDEX", currentIndex);
                }
            }
            results.put("RESULT_LIST", resultList);
        }

        // Null when the rule has no source criteria.
        return results;
    }
}
