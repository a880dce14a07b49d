package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;

import org.json.JSONObject;

public interface ComplianceRuleAnalyzerInterface {

    /**
     *
     * Return the result of the associated AD objects.
     *
     * @param complianceRuleData represents the parameter configured when selecting a rule in compliance
     *
     * @param isAssociation flag passed on to the result lookup
     *
     * @param isExcluded flag passed on to the result lookup
     *
     * @return the compliance results as JSON
     *
     */
    JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isAssociation, boolean isExcluded);


    /**
     * Describes the shape of the result that getResults returns for this rule.
     */
    JSONObject getResultTypeDetails(ComplianceRuleData complianceRuleData);

}
