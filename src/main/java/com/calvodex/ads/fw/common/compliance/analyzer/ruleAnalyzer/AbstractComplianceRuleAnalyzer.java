/*
 * Base class for the rule analyzers. Subclasses supply getResults, and every analyzer reports the
 * same two-column table shape, built from the rule's response type.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractComplianceRuleAnalyzer implements ComplianceRuleAnalyzerInterface{
    @Override
    public abstract JSONObject getResults(ComplianceRuleData complianceRuleData,boolean isAssociation, boolean isExcluded);

    @Override
    public JSONObject getResultTypeDetails(ComplianceRuleData complianceRuleData){
        JSONObject resultTypeDetails=new JSONObject();
        resultTypeDetails.put("TYPE","TABLE");
        // Columns come out in this order, so a response type X gives ["X", "STATUS"].
        resultTypeDetails.put("COLUMNS",new JSONArray().put(complianceRuleData.getResponseType()
        ).put("STATUS"));
        return resultTypeDetails;
    }

}
