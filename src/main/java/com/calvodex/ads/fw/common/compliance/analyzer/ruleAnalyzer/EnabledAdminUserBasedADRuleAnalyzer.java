/*
 * Adds an ADMIN_COUNT filter on "1" to the inherited ACCOUNT_STATUS filter with and(), so only
 * rows meeting both are looked up.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class EnabledAdminUserBasedADRuleAnalyzer extends EnabledAccountsBasedRuleAnalyzer{

    @Override
    public void setCriteria(){
        super.setCriteria();
        criteria=criteria.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails","ADMIN_COUNT"),"1",0));
    }

}
