/*
 * Runs the user lookup. Each getResults call first rebuilds the criteria field through
 * setCriteria, so subclasses only override setCriteria to change the filter. It then queries on
 * the USER column with the literal 1.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONObject;

public class BasicUserBasedADRuleAnalyzer extends BasicADSyncRuleAnalyzer {

    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isAssociation, boolean isExcluded){
        setCriteria();
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData,"USER",isAssociation,isExcluded,criteria, 1);
    }
}
