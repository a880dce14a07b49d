/*
 * Combines the inherited ADMIN_COUNT filter with a COMMON_NAME filter on "Administrator", and both
 * must hold. super.setCriteria must run first so that and() has a non-null criteria.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class DefaultAdminUserRuleAnalyzer extends AdminUserBasedADRuleAnalyzer{
    @Override
    public void setCriteria(){
        super.setCriteria();
        criteria=criteria.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails","COMMON_NAME"),"Administrator",0));
    }
}
