/*
 * Gives every analyzer a shared base: each subclass must supply its own getResults, while the
 * result-type description is the same for all of them. That description is a TABLE whose COLUMNS
 * come from the rule data's column list.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;

import org.json.JSONObject;

/**
 * Base class for compliance rule analyzers
 * 
 *
 */

public abstract class  AbstractComplianceRuleAnalyzer implements ComplianceRuleAnalyzerInterface{

	@Override
	public abstract JSONObject getResults(ComplianceRuleData ruleData,SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails);
	

	@Override
	public JSONObject getResultTypeDetails(ComplianceRuleData ruleData) {
		JSONObject result=new JSONObject();
		result.put("TYPE","TABLE");
		result.put("COLUMNS",ruleData.getColumnList());
		return result;
	}

	
	

}
