/*
 * Follows the same pattern as the user lookup but is keyed on DOMAIN with the literal 3.
 * setCriteria runs first on every call, so an overriding subclass's filter is in place before the
 * query.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONObject;

public class BasicUserGroupRuleAnalyzer extends BasicADSyncRuleAnalyzer {

    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isAssociation, boolean isExcluded){
        setCriteria();
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData,"DOMAIN",isAssociation,isExcluded,criteria, 3);
    }

}
