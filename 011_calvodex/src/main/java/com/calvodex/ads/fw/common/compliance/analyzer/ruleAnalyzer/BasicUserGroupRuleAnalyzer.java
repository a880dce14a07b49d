/*
 * Answers user-group rules the same way as the user analyzer, except that it asks getResultList
 * for the DOMAIN response type with mode value 3. setCriteria has to run first, because the call
 * reads the inherited criteria field.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONObject;

/**
 * User-group based compliance rule analyzer 
 * 
 * 
 *
 */
public class BasicUserGroupRuleAnalyzer extends BasicADSyncRuleAnalyzer {
	public JSONObject getResults(ComplianceRuleData ruleData, SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails) {
		setCriteria();
		return ComplianceRuleADGPOUtil.getResultList(ruleData, sourceCriteria, "DOMAIN", isSummary, getDomainDetails, criteria, 3);
	}
}
