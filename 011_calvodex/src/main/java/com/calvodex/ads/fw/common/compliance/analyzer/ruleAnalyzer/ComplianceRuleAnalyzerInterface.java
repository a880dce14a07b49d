package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;

import org.json.JSONObject;

/**
 * Compliance rule analyzer contract
 * 
 *
 */

public interface ComplianceRuleAnalyzerInterface {
	/**
	 * 
	 * Gets AD, GPO, Linux and Windows rule executed results with matched source count
	 * 
	 * @param ruleData - Compliance rule data object
	 * @param sourceCriteria - Source criteria AD, GPO, Domain, Group, i.e.,
	 * @param isSummary - Whether only the result counts are needed
	 * @param getDomainDetails - Need source column details like domain name or not
	 * @return Rule results
	 */
	public JSONObject getResults(ComplianceRuleData ruleData,SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails);

	
	/**
	 * For getting Compliance rule type details
	 * 
	 * @param ruleData  - compliance rule data
	 * @return JSONObject
	 */
	public JSONObject getResultTypeDetails(ComplianceRuleData ruleData);

}
