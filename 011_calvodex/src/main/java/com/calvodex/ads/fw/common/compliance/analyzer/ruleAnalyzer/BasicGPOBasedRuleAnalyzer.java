/*
 * Answers GPO-based rules by handing the rule to ComplianceRuleADGPOUtil.getResultList. It passes
 * the rule's own response type, no extra criteria and the mode value 2, and does no filtering
 * itself.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONObject;

public class BasicGPOBasedRuleAnalyzer extends AbstractComplianceRuleAnalyzer {

	public JSONObject getResults(ComplianceRuleData ruleData, SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails) {
		return ComplianceRuleADGPOUtil.getResultList(ruleData, sourceCriteria, ruleData.getResponseType(), isSummary, getDomainDetails, null, 2);
	}

}
