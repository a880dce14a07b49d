/*
 * Declares the hooks an implementation supplies around incident rules. They cover an access
 * Criteria and select-query changes for reading rules, clearing existing criteria, enabling,
 * disabling and deleting rules by id, building an IncidentRule from a row, and callbacks before
 * and after a rule is saved.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.ArrayList;

public interface IncidentRuleAdapter {
    Criteria getIncidentRuleTableAccessCriteria(Long userId);

    void modifyRuleSelectQuery(SelectQuery selectQuery);

    void clearExistingRuleCriteria(Long userId, DataObject dataObject) throws  BaseStatusCode;

    boolean enableOrDisableRules(Long userId, Long[] ruleIds, ArrayList<String> filteredRuleNames, Boolean enableRule) throws BaseStatusCode;

    IncidentRule getIncidentRuleInstance (Row incidentRuleRow, DataObject dataObject);

    void deleteIncidentRules(Long userId, Long[] ruleIds, ArrayList<String> filteredRuleNames);

    void postIncidentRuleSave(Long userId, Long ruleId, String ruleName, boolean addRule);

    /**
     * Only the pre-save hook declares BaseStatusCode; the post-save hook declares no checked
     * exception.
     */
    void preIncidentRuleSave(Long userId, Long ruleId, String ruleName, boolean addRule) throws BaseStatusCode;



}
