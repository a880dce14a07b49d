/*
 * Answers inactive-user rules by turning the rule's LAST_LOGON_TIME param into a query criteria on
 * the last-logon column instead of a plain param. getResults takes the param out of the list and
 * keeps its value for setCriteria. It then runs the USER query and puts the param back.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleParamData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Inactive user based AD compliance rule analyzer
 * 
 *
 */

public class InactiveUserBasedADRuleAnalyzer extends BasicUserBasedADRuleAnalyzer {
	/**
	 * Written by getResults just before setCriteria reads it, so a direct call to setCriteria uses
	 * whatever value the last getResults left here.
	 */
	String givenValue;

	@Override
	public void setCriteria() {
		criteria = new Criteria(Column.getColumn("ADSADUserGeneralDetails", "LAST_LOGON_TIME"),ComplianceRuleADGPOUtil.getFileTime(givenValue), 6);
	}

	@Override
	public JSONObject getResults(ComplianceRuleData ruleData,SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails) {
		ArrayList<ComplianceRuleParamData> ruleParams = ruleData.getRuleParams();
		ComplianceRuleParamData param = null;
		// the last logon param is applied as criteria, so it is left out of the rule params while fetching results
		for (ComplianceRuleParamData complianceRuleParamData : ruleParams) {
			if (complianceRuleParamData.getParamName().equals("LAST_LOGON_TIME")) {
				givenValue = complianceRuleParamData.getParamValue();
				param = complianceRuleParamData;
				// The break right after the remove stops the for-each, so the modified list is
				// never iterated again.
				ruleData.getRuleParams().remove(param);
				break;
			}
		}
		setCriteria();
		JSONObject finalResult=ComplianceRuleADGPOUtil.getResultList(ruleData, sourceCriteria, "USER", isSummary, getDomainDetails, criteria, 1);
		// The param goes back at the end of the list, not at its old position, so the shared rule
		// data still holds it afterwards.
		ruleData.getRuleParams().add(param);
		return finalResult;
	}


}
