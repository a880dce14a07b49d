/*
 * Limits the user lookup to rows whose ACCOUNT_STATUS is compared with "ENABLED". Subclasses
 * extend this filter by calling super first.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class EnabledAccountsBasedRuleAnalyzer extends BasicUserBasedADRuleAnalyzer{

    @Override
    public void setCriteria(){
        criteria=new Criteria(Column.getColumn("ADSADUserGeneralDetails","ACCOUNT_STATUS"),"ENABLED",0);
    }

}
