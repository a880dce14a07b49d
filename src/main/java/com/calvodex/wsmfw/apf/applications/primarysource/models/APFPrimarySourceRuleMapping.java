/*
 * Carries one primary-source rule: its ids, name, description and priority come from the rule
 * mapping row, and its validity flag comes from the linked criteria row. The values are exposed
 * through getters and as JSON through toJSON.
 */
package com.calvodex.wsmfw.apf.applications.primarysource.models;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import org.json.JSONObject;

public class APFPrimarySourceRuleMapping implements ModelInterface {
    private Long ruleId;
    private Long criteriaId;
    private Long appConfigId;
    private String ruleName;
    private String description;
    private Integer priority;
    private Boolean isValid;

    public APFPrimarySourceRuleMapping(Row ruleMappingRow, Row adsCriteriaRow) throws Exception {
        init(ruleMappingRow, adsCriteriaRow);
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Long getCriteriaId() {
        return criteriaId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Returns the IS_VALID flag read from the criteria row, not from the rule mapping row.
     */
    public Boolean getValid() {
        return isValid;
    }

    private void init(Row ruleMappingRow, Row adsCriteriaRow) throws Exception {
        // Only the mapping row is checked here. A null criteria row fails with
        // NullPointerException when IS_VALID is read at the end of init.
        if (ruleMappingRow == null) {
            throw new RuntimeException("APFPrimarySourceRuleMapping row is Null");
        }
        this.ruleId = (Long) ruleMappingRow.get("RULE_ID");
        this.criteriaId = (Long) ruleMappingRow.get("CRITERIA_ID");
        this.appConfigId = (Long) ruleMappingRow.get("APP_CONFIG_ID");
        this.ruleName = (String) ruleMappingRow.get("RULE_NAME");
        this.description = (String) ruleMappingRow.get("DESCRIPTION");
        // Priority stays boxed, so a null column gives a null priority rather than an error.
        this.priority = (Integer) ruleMappingRow.get("PRIORITY");
        this.isValid = (Boolean) adsCriteriaRow.get("IS_VALID");
    }

    /*
     * @return JSON
     */
    @Override
    public JSONObject toJSON() {
        // Keys mirror the field names. Null fields are dropped, because org.json's put removes a
        // key given a null value.
        JSONObject appPriorityJSON = new JSONObject();
        appPriorityJSON.put("ruleId", this.ruleId);
        appPriorityJSON.put("criteriaId", this.criteriaId);
        appPriorityJSON.put("appConfigId", this.appConfigId);
        appPriorityJSON.put("ruleName", this.ruleName);
        appPriorityJSON.put("description", this.description);
        appPriorityJSON.put("priority", this.priority);
        appPriorityJSON.put("isValid", this.isValid);

        return appPriorityJSON;
    }
}
