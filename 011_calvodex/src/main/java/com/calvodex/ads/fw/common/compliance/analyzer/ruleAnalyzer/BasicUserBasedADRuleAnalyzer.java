/*
 * Answers user-based AD rules in two steps. The inherited setCriteria first fills the shared
 * criteria field, then ComplianceRuleADGPOUtil.getResultList is asked for USER results with that
 * criteria and mode value 1. Subclasses can change the filter by overriding setCriteria.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONObject;

/**
 * User based AD compliance rule analyzer
 *
 * 
 * 
 *
 */
public class BasicUserBasedADRuleAnalyzer extends BasicADSyncRuleAnalyzer {
	public JSONObject getResults(ComplianceRuleData ruleData, SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails) {
		setCriteria();
		return ComplianceRuleADGPOUtil.getResultList(ruleData, sourceCriteria, "USER", isSummary, getDomainDetails, criteria, 1);
	}
}
