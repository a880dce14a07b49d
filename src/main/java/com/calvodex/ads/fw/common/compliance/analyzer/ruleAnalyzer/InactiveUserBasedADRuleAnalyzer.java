/*
 * Finds users by last logon. getResults takes the LAST_LOGON_TIME parameter out of the rule data,
 * stores its value, builds a criteria from it and runs the USER lookup.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleParamData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class InactiveUserBasedADRuleAnalyzer extends BasicUserBasedADRuleAnalyzer{

    /**
     * Set by getResults and read by setCriteria, so the two must run in that order on the same
     * instance.
     */
    String givenValue;

    @Override
    public void setCriteria(){
        criteria=new Criteria(Column.getColumn("ADSADUserGeneralDetails","LAST_LOGON_TIME"),ComplianceRuleADGPOUtil.getFileTime(givenValue),6);
    }
    @Override
    public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isAssociation, boolean isExcluded){
        ArrayList<ComplianceRuleParamData>params= complianceRuleData.getRuleParams();
        for(ComplianceRuleParamData param:params){
            if(param.getParamName().equals("LAST_LOGON_TIME")){
                givenValue=param.getParamValue();
                // Breaking right after the removal keeps the for-each iterator from advancing over
                // a changed list, which would throw ConcurrentModificationException.
                complianceRuleData.getRuleParams().remove(param);
                break;
            }
        }
        setCriteria();
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData,"USER",isAssociation,isExcluded,criteria, 1);
    }

}
