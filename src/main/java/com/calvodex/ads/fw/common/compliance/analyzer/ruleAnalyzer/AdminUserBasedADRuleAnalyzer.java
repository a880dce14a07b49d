/*
 * Narrows the user-based lookup to rows whose ADMIN_COUNT column is compared with "1". Subclasses
 * can build on this criteria.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class AdminUserBasedADRuleAnalyzer extends BasicUserBasedADRuleAnalyzer{
    @Override
    public void setCriteria(){
        criteria=new Criteria(Column.getColumn("ADSADUserGeneralDetails","ADMIN_COUNT"),"1",0);
    }
}
