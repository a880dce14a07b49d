package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceRuleUtil {

    /**
     * Lists each rule of the tab with its viewable parameters, read from the given data object
     * without another query.
     */
    public static JSONArray getRuleData(Long complianceTabId, DataObject dataObject) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRules", "TAB_ID"), complianceTabId, 0);
        Iterator iterator = dataObject.getRows("FwComplianceRules", criteria);
        JSONArray ruleList = new JSONArray();
        while (iterator.hasNext()) {
            JSONObject ruleData = new JSONObject();
            // The object is added before it is filled, so every rule appears even if later puts
            // fail.
            ruleList.put(ruleData);
            Row complianceRuleRow = (Row) iterator.next();
            Long ruleId = (Long) complianceRuleRow.get("RULE_ID");
            ruleData.put("NAME", complianceRuleRow.get("RULE_NAME"));
            ruleData.put("IS_SELECTED", true);
            ruleData.put("ID", ruleId);
            JSONArray ruleParamList = new JSONArray();
            // One parameter object is reused for all mappings, so when a rule has several viewable
            // parameters only the last one's values remain and at most one entry is listed.
            JSONObject ruleParamData = new JSONObject();
            criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, 0);
            // IS_VIEW is compared as the string "true", so only parameters marked for display are
            // listed.
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", 0));
            Iterator ruleIterator = dataObject.getRows("FwComplianceRuleParamMapping", criteria);
            while (ruleIterator.hasNext()) {
                Row row = (Row) ruleIterator.next();
                Row paramRow = dataObject.getRow("FwComplianceRuleParams", row);
                String paramName = (String) paramRow.get("PARAM_NAME");
                String paramType = (String) paramRow.get("PARAM_TYPE");
                Row paramValueRow = dataObject.getRow("FwComplianceRuleParamMapping", row);
                String paramValue = (String) paramValueRow.get("PARAM_VALUE");
                String paramDefaultValue = (String) paramValueRow.get("DEFAULT_VALUE");
                int paramID = ((Long) paramValueRow.get("MAP_ID")).intValue();
                // The parameter name becomes a resource key, e.g. " Max Age " gives
                // "ads.compliance.rule.params.max age".
                ruleParamData.put("NAME", "ads.compliance.rule.params." + paramName.trim().toLowerCase());
                ruleParamData.put("ID", paramID);
                ruleParamData.put("VALUE", paramValue);
                ruleParamData.put("DEFAULT", paramDefaultValue);
                ruleParamData.put("TYPE", paramType);
            }
            // A rule with no viewable parameter gets an empty PARAM_DATA array.
            if (!ruleParamData.isEmpty()) {
                ruleParamList.put(ruleParamData);
            }
            ruleData.put("PARAM_DATA", ruleParamList);
        }
        return ruleList;
    }

}
