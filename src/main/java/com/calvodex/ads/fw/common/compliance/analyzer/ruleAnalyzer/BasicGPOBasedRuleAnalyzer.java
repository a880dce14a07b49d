/*
 * Answers its rules by handing the rule data straight to the shared result lookup, keyed on
 * OU_PATH, with no Criteria, the literal 2, and both caller flags unchanged.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONObject;

public class BasicGPOBasedRuleAnalyzer extends AbstractComplianceRuleAnalyzer {

    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isAssociation, boolean isExcluded){
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData,"OU_PATH",isAssociation,isExcluded,null, 2);
    }

}
