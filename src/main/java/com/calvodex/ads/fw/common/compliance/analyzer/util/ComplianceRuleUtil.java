/*
 * Turns compliance rule rows held in a DataObject into JSON lists for display, one entry per rule
 * with NAME, IS_SELECTED set to true, ID and a PARAM_DATA list of its viewable parameters. One
 * overload selects rules by tab ID. The other starts from a source criteria name, walks to the
 * linked policy, selects the rules mapped to that policy-criteria pair and narrows their
 * parameters to that policy. Both read parameter name and type from FwComplianceRuleParams and
 * value, default and map ID from FwComplianceRuleParamMapping.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceRuleUtil {

    /**
     * Rule IDs stay Long and parameter IDs become int here, whereas the criteria-name overload
     * sends both as strings.
     */
    public static JSONArray getRuleData(Long complianceTabId, DataObject dataObject) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRules", "TAB_ID"), complianceTabId, 0);
        // The iterator is taken before the loop, so reusing criteria for the parameter lookup
        // below does not change which rules are walked.
        Iterator iterator = dataObject.getRows("FwComplianceRules", criteria);
        JSONArray ruleList = new JSONArray();
        while (iterator.hasNext()) {
            JSONObject ruleData = new JSONObject();
            // The object is listed before it is filled; the array holds the same reference, so
            // later puts still show in the result.
            ruleList.put(ruleData);
            Row complianceRuleRow = (Row) iterator.next();
            Long ruleId = (Long) complianceRuleRow.get("RULE_ID");
            ruleData.put("NAME", complianceRuleRow.get("RULE_NAME"));
            ruleData.put("IS_SELECTED", true);
            ruleData.put("ID", ruleId);
            JSONArray ruleParamList = new JSONArray();
            // A filled parameter object is listed and replaced before the next mapping is read, so
            // each viewable parameter gets its own entry.
            JSONObject ruleParamData = new JSONObject();
            criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, 0);
            // IS_VIEW is matched as the string "true", so mappings not marked viewable are left
            // out of PARAM_DATA.
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", 0));
            Iterator ruleIterator = dataObject.getRows("FwComplianceRuleParamMapping", criteria);
            while (ruleIterator.hasNext()) {
                if (!ruleParamData.isEmpty()) {
                    ruleParamList.put(ruleParamData);
                    ruleParamData = new JSONObject();
                }
                Row row = (Row) ruleIterator.next();
                Row paramRow = dataObject.getRow("FwComplianceRuleParams", row);
                String paramName = (String) paramRow.get("PARAM_NAME");
                String paramType = (String) paramRow.get("PARAM_TYPE");
                Row paramValueRow = dataObject.getRow("FwComplianceRuleParamMapping", row);
                String paramValue = (String) paramValueRow.get("PARAM_VALUE");
                String paramDefaultValue = (String) paramValueRow.get("DEFAULT_VALUE");
                int paramID = ((Long) paramValueRow.get("MAP_ID")).intValue();
                // The resource key uses the trimmed, lowercased name, so "MinLength " gives
                // "ads.compliance.rule.params.minlength".
                ruleParamData.put("NAME", "ads.compliance.rule.params." + paramName.trim().toLowerCase());
                ruleParamData.put("ID", paramID);
                ruleParamData.put("VALUE", paramValue);
                ruleParamData.put("DEFAULT", paramDefaultValue);
                ruleParamData.put("TYPE", paramType);
            }
            // Lists the last filled parameter, which the loop only flushes when another mapping
            // follows; a rule with no viewable mapping gets an empty PARAM_DATA.
            if (!ruleParamData.isEmpty()) {
                ruleParamList.put(ruleParamData);
            }
            ruleData.put("PARAM_DATA", ruleParamList);
        }
        return ruleList;
    }

    /**
     * Returns rule details applicable for source criteria.
     *
     * @param criteriaName Source Criteria Name
     * @param dataObject DataObject
     * @return JSONArray containing rule details, or null if the source criteria is not found
     * @throws DataAccessException
     */
    public static JSONArray getRuleData(String criteriaName, DataObject dataObject) throws DataAccessException {
        JSONArray ruleList = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("FwSourceCriteria", "CRITERIA_NAME"), criteriaName, QueryConstants.EQUAL);
        Row sourceCriteriaRow = dataObject.getRow("FwSourceCriteria", criteria);
        if (sourceCriteriaRow == null) {
            return null;
        }
        criteria = new Criteria(Column.getColumn("FwCompliancePolicyVsCriteria", "CRITERIA_ID"), sourceCriteriaRow.get("CRITERIA_ID"), QueryConstants.EQUAL);
        // The policy-criteria row found for this criteria supplies both the MAP_ID that selects
        // rules and the POLICY_ID that narrows their parameters.
        Row policyVsCriteria = dataObject.getRow("FwCompliancePolicyVsCriteria", criteria);
        criteria = new Criteria(Column.getColumn("FwComplianceRulesVsPolicyCriteria", "POLICY_VS_CRITERIA_ID"), policyVsCriteria.get("MAP_ID"), QueryConstants.EQUAL);
        Long policyId = (Long) policyVsCriteria.get("POLICY_ID");
        // Rules are picked from FwComplianceRules by the POLICY_VS_CRITERIA_ID column of
        // FwComplianceRulesVsPolicyCriteria, so only rules linked to this policy-criteria pair in
        // the loaded data are walked.
        Iterator iterator = dataObject.getRows("FwComplianceRules", criteria);
        while (iterator.hasNext()) {
            JSONObject ruleData = new JSONObject();
            ruleList.put(ruleData);
            Row complianceRuleRow = (Row) iterator.next();
            Long ruleId = (Long) complianceRuleRow.get("RULE_ID");
            ruleData.put("NAME", complianceRuleRow.get("RULE_NAME"));
            ruleData.put("IS_SELECTED", true);
            // IDs go out as strings here, unlike the tab-ID overload.
            ruleData.put("ID", ruleId.toString());

            // Rule Parameters
            JSONArray ruleParamList = new JSONArray();
            // A filled parameter object is listed and replaced before the next mapping is read, so
            // each qualifying view parameter gets its own entry in PARAM_DATA.
            JSONObject ruleParamData = new JSONObject();
            criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
            // POLICY_ID narrows mappings to the policy found above, so a rule used by several
            // policies shows only this policy's values.
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "POLICY_ID"), policyId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", QueryConstants.EQUAL));
            Iterator ruleIterator = dataObject.getRows("FwComplianceRuleParamMapping", criteria);
            while (ruleIterator.hasNext()) {
                if (!ruleParamData.isEmpty()) {
                    ruleParamList.put(ruleParamData);
                    ruleParamData = new JSONObject();
                }
                Row row = (Row) ruleIterator.next();

                Row paramRow = dataObject.getRow("FwComplianceRuleParams", row);
                String paramName = (String) paramRow.get("PARAM_NAME");
                String paramType = (String) paramRow.get("PARAM_TYPE");
                Row paramValueRow = dataObject.getRow("FwComplianceRuleParamMapping", row);
                String paramValue = (String) paramValueRow.get("PARAM_VALUE");
                String paramDefaultValue = (String) paramValueRow.get("DEFAULT_VALUE");
                Long paramID = (Long) paramValueRow.get("MAP_ID");
                // Only values that parse to a positive number are kept: "5" is listed, while "0"
                // or "-1" leaves the object empty so nothing is flushed for it. A non-numeric
                // value throws NumberFormatException out of the method.
                if(Long.parseLong(paramValue)>0){
                    // The key uses the part after the last backslash, so "Account\Lockout" gives
                    // "ads.compliance.rule.params.lockout"; a name with no backslash is used
                    // whole, since lastIndexOf returns -1 and substring starts at 0.
                    ruleParamData.put("NAME", "ads.compliance.rule.params." + paramName.trim().substring(paramName.lastIndexOf("\\")+1).toLowerCase());
                    ruleParamData.put("ID", paramID.toString());
                    ruleParamData.put("VALUE", paramValue);
                    ruleParamData.put("DEFAULT", paramDefaultValue);
                    ruleParamData.put("TYPE", paramType);
                }
            }
            // Lists the final kept parameter, which the loop flushes only when another mapping
            // follows it.
            if (!ruleParamData.isEmpty()) {
                ruleParamList.put(ruleParamData);
            }
            ruleData.put("PARAM_DATA", ruleParamList);
        }
        return ruleList;
    }

}
