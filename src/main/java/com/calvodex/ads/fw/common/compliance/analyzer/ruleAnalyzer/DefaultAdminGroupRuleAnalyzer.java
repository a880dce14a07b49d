/*
 * Filters the DOMAIN-keyed lookup to groups whose COMMON_NAME is compared with "Domain Admins". It
 * replaces, rather than extends, any inherited criteria.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class DefaultAdminGroupRuleAnalyzer extends BasicUserGroupRuleAnalyzer {
    @Override
    public void setCriteria(){
        criteria=new Criteria(Column.getColumn("ADSADGroupGeneralDetails","COMMON_NAME"),"Domain Admins",0);
    }
}
