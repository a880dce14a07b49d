package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;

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
     * Gets the rule results for one source criteria (AD, GPO, Linux, Windows and so on), as the
     * multi-source analyzer asks each source's analyzer. An analyzer that reads its sources itself
     * answers with its own results and leaves the source criteria aside.
     *
     * @param ruleData - Compliance rule data object
     * @param sourceCriteria - Source criteria of the results asked for
     * @param isSummary - Whether only the result counts are needed
     * @param getDomainDetails - Need source column details like domain name or not
     * @return Rule results
     */
    default JSONObject getResults(ComplianceRuleData ruleData, SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails) {
        return getResults(ruleData, isSummary, getDomainDetails);
    }


    /**
     * Describes the shape of the result that getResults returns for this rule.
     */
    JSONObject getResultTypeDetails(ComplianceRuleData complianceRuleData);

}
