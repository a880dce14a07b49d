/*
 * Limits the user lookup to rows whose COMMON_NAME is compared with "Guest", replacing any
 * inherited criteria on each call.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class DefaultGuestUserRuleAnalyzer extends BasicUserBasedADRuleAnalyzer{

    @Override
    public void setCriteria(){
        criteria=new Criteria(Column.getColumn("ADSADUserGeneralDetails","COMMON_NAME"),"Guest",0);
    }

}
