/*
 * Builds the JSON that a rule editor and rule lists use, reading everything from the database on
 * each call. createNewRule and editRule each return four things: a rule object, criteria details
 * from RuleUtil's criteria service, the assignable components and APP_ID_LIST. Both limit
 * components and criteria to the apps listed in APFAppConfig, which getConfiguredAppIds supplies.
 * getConfiguredAppInfo builds APP_ID_LIST. getTemplateRules and getRulesInfo read rules together
 * with the applications linked to them through their criteria. The class has no fields, so there
 * is no state between calls and no required call order.
 */
package com.calvodex.wsmfw.apf.templates.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.templates.rules.RuleUtil;
import com.calvodex.ads.fw.common.templates.rules.RulesActionHandler;
import com.calvodex.ads.fw.common.templates.rules.TemplateRule;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFRulesActionHandler extends RulesActionHandler {
    @Override
    public JSONObject createNewRule(HashMap params) throws Exception {
        JSONObject result = new JSONObject();
        // The rule type is chosen by entity name and action name, both taken unchanged from
        // params.
        Criteria criteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), params.get("entityName"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), params.get("actionName"), 0));

        Table baseTable = new Table("APFTemplateRulesTypes");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.setCriteria(criteria);
        // Joins
        Table joinTable1 = new Table("APFActions");
        // Joining APFActions and APFEntity lets the name criteria filter the rule-type table, and
        // ADSTemplateRulesTypes supplies RULE_TYPE_ID and PROFILE_ID.
        Join join1 = new Join(baseTable, joinTable1, new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2);
        query.addJoin(join1);
        Table joinTable2 = new Table("APFEntity");
        Join join2 = new Join(baseTable, joinTable2, new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 2);
        query.addJoin(join2);
        Table joinTable3 = new Table("ADSTemplateRulesTypes");
        Join join3 = new Join(baseTable, joinTable3, new String[] {"RULE_TYPE_ID"}, new String[] {"RULE_TYPE_ID"}, 2);
        query.addJoin(join3);
        query.addSelectColumn(Column.getColumn("ADSTemplateRulesTypes", "RULE_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("ADSTemplateRulesTypes", "PROFILE_ID"));
        Table joinTable4 = new Table("ADSTemplateRuleAssignCompMapping");
        // From here the joins chain rule type, then its component mapping, then the components,
        // then the app fields, so only components that have app-field rows can be listed.
        Join join4 = new Join(joinTable3, joinTable4, new String[] {"RULE_TYPE_ID"}, new String[] {"RULE_TYPE_ID"}, 2);
        query.addJoin(join4);
        Table joinTable5 = new Table("ADSTemplateComponents");
        Join join5 = new Join(joinTable4, joinTable5, new String[] {"TEMPLATE_COMPONENT_ID"}, new String[] {"TEMPLATE_COMPONENT_ID"}, 2);
        query.addJoin(join5);
        query.addSelectColumn(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"));
        query.addSelectColumn(Column.getColumn("ADSTemplateComponents", "LABEL"));
        Table joinTable6 = new Table("APFTemplateApplicationFields");
        Join join6 = new Join(joinTable5, joinTable6, new String[] {"TEMPLATE_COMPONENT_ID"}, new String[] {"TEMPLATE_COMPONENT_ID"}, 2);
        query.addJoin(join6);
        List<Long> configuredAppIds = getConfiguredAppIds();
        // If APFAppConfig has no rows, the array is empty, the query can match no components, and
        // getFirstRow below may return null, so the rule type is then read without the component
        // joins.
        Criteria ct = new Criteria(Column.getColumn("APFTemplateApplicationFields","APP_ID"), configuredAppIds.toArray(), 8);
        // This replaces the criteria set earlier on the query with the name criteria plus the
        // configured-app filter.
        query.setCriteria(criteria.and(ct));
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get(query);
        // The component rows feed the inherited getAssignCompDropDownList to build compList.
        result.put("compList", getAssignCompDropDownList(dataObject.getRows("ADSTemplateComponents")));

        // This filter targets APFApplications.APP_ID, not the app-fields table, and is handed to
        // the criteria service.
        Criteria configAppCrt = new Criteria(Column.getColumn("APFApplications","APP_ID"), configuredAppIds.toArray(), 8);
        Row r = dataObject.getFirstRow("ADSTemplateRulesTypes");
        // When no component matched, the rule type is read again using only the first three joins
        // and the name criteria; if that also finds nothing, r stays null and r.get below throws a
        // NullPointerException.
        if (r == null) {
            SelectQuery typeQuery = new SelectQueryImpl(baseTable);
            typeQuery.addJoin(join1);
            typeQuery.addJoin(join2);
            typeQuery.addJoin(join3);
            typeQuery.addSelectColumn(Column.getColumn("ADSTemplateRulesTypes", "RULE_TYPE_ID"));
            typeQuery.addSelectColumn(Column.getColumn("ADSTemplateRulesTypes", "PROFILE_ID"));
            typeQuery.setCriteria(criteria);
            r = DBHandler.getPersistenceLiteObject().get(typeQuery).getFirstRow("ADSTemplateRulesTypes");
        }
        // A new rule has no criteria yet, so the criteria id is null and the rule type's
        // PROFILE_ID is passed instead.
        result.put("criteriaObject", RuleUtil.getCriteriaService().getCriteriaDetails(null, (Long) r.get("PROFILE_ID"), configAppCrt));

        JSONObject ruleObj = new JSONObject();
        ruleObj.put("RULE_TYPE_ID", r.get("RULE_TYPE_ID"));
        // A new rule starts with an empty assigned-component list.
        ruleObj.put("ASSIGN_COMPS_LIST", new JSONArray());
        result.put("ruleObj", ruleObj);
        result.put("APP_ID_LIST", getConfiguredAppInfo());
        return result;
    }

    @Override
    public JSONObject editRule(Long ruleId) throws Exception {
        JSONObject result = new JSONObject();
        APFTemplateRule rule = new APFTemplateRule();
        // init loads the stored rule by its id.
        rule.init(ruleId);

        ArrayList<TemplateRule> ruleList = new ArrayList<>();
        ruleList.add(rule);
        // The single rule is wrapped in a list because the inherited applyFieldValues takes a
        // list.
        applyFieldValues(new ArrayList<>(ruleList));
        result.put("ruleObj", rule.toJSON());

        List<Long> configuredAppIds = getConfiguredAppIds();
        Criteria configAppCrt = new Criteria(Column.getColumn("APFApplications","APP_ID"), configuredAppIds.toArray(), 8);
        // Unlike createNewRule, this passes the rule's existing criteria id and a null profile id.
        result.put("criteriaObject", RuleUtil.getCriteriaService().getCriteriaDetails(rule.criteriaId, (Long) null, configAppCrt));

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRulesTypes", "RULE_TYPE_ID"), rule.ruleTypeId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("APFTemplateApplicationFields","APP_ID"), configuredAppIds.toArray(), 8));
        Object[] selectedCompList = rule.getAssignCompList().toArray();
        // A filter on the selected component ids is added only when the rule has assigned
        // components, using operator 9 rather than the 8 used for app ids; with no components, the
        // filter is left out.
        if(selectedCompList.length != 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateRuleAssignCompMapping", "TEMPLATE_COMPONENT_ID"), selectedCompList, 9));
        }
        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateRulesTypes");
        tables.add("ADSTemplateRuleAssignCompMapping");
        tables.add("ADSTemplateComponents");
        tables.add("APFTemplateApplicationFields");
        // Every table except ADSTemplateRulesTypes is passed as optional to the get call below.
        List<String> optional = new ArrayList<>();
        optional.add("ADSTemplateRuleAssignCompMapping");
        optional.add("ADSTemplateComponents");
        optional.add("APFTemplateApplicationFields");
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get(tables, optional, criteria);
        result.put("compList", getAssignCompDropDownList(dataObject.getRows("ADSTemplateComponents")));
        result.put("APP_ID_LIST", getConfiguredAppInfo());
        return result;
    }

    public JSONObject getTemplateRules(Long templateId) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray rulesArray = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateVsRuleMapping");
        tables.add("ADSTemplateRule");
        tables.add("ADSCriteria");
        tables.add("ADSCriteriaRows");
        tables.add("ADSCriteriaFields");
        tables.add("APFCriteriaFieldVsAttributes");
        tables.add("APFAttributes");
        tables.add("APFAppVsEntity");
        tables.add(("APFApplications"));
        List<String> optional = new ArrayList<>();
        optional.add("ADSCriteria");
        optional.add("ADSCriteriaRows");
        optional.add("ADSCriteriaFields");
        optional.add("APFCriteriaFieldVsAttributes");
        optional.add("APFAttributes");
        optional.add("APFAppVsEntity");
        optional.add(("APFApplications"));

        Criteria ct = new Criteria(new Column("ADSTemplateVsRuleMapping", "TEMPLATE_ID"), templateId, 0);

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, ct);
        // Mapping rows are sorted on PRIORITY before the loop, so the output order follows the
        // stored priority.
        dataObject.sortRows("ADSTemplateVsRuleMapping", new SortColumn[]{new SortColumn(new Column("ADSTemplateVsRuleMapping", "PRIORITY"), true)});
        Iterator<Row> ruleRows = dataObject.getRows("ADSTemplateVsRuleMapping");
        // Priorities are renumbered from 1 in the sorted order rather than copied, so stored
        // values 5, 10 and 20 come out as 1, 2 and 3.
        int priority = 1;
        while(ruleRows.hasNext()) {
            Row row = ruleRows.next();
            JSONObject ruleInfo = new JSONObject();
            ruleInfo.put("PRIORITY",priority);
            // The rows tied to this mapping row are pulled from the listed tables, and row is then
            // reused for the rule row.
            DataObject singleRuleDO = dataObject.getDataObject(tables, row);
            row = singleRuleDO.getRow("ADSTemplateRule");
            ruleInfo.put("RULE_ID", row.get("RULE_ID"));
            ruleInfo.put("RULE_NAME", row.get("RULE_NAME"));
            // A null description is shown as "-".
            ruleInfo.put("DESCRIPTION", row.get("DESCRIPTION") != null ? row.get("DESCRIPTION") : "-");
            JSONObject appList = new JSONObject();
            Iterator<Row> appRows = singleRuleDO.getRows("APFApplications");
            while(appRows.hasNext()) {
                Row appRow = appRows.next();
                // Apps are keyed by APP_ID as a string with the display name as the value, so an
                // app reached through several criteria rows appears once.
                appList.put(String.valueOf(appRow.get("APP_ID")),appRow.get("DISPLAY_NAME"));
            }
            ruleInfo.put("SELECTED_APP_LIST", appList);
            rulesArray.put(ruleInfo);
            priority++;
        }
        result.put("RULE_ARRAY",rulesArray);
        return result;
    }

    public JSONObject getRulesInfo(JSONArray ruleIds) throws Exception {
        JSONObject result = new JSONObject();
        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateRule");
        tables.add("ADSCriteria");
        tables.add("ADSCriteriaRows");
        tables.add("ADSCriteriaFields");
        tables.add("APFCriteriaFieldVsAttributes");
        tables.add("APFAttributes");
        tables.add("APFAppVsEntity");
        tables.add(("APFApplications"));
        List<String> optional = new ArrayList<>();
        optional.add("ADSCriteria");
        optional.add("ADSCriteriaRows");
        optional.add("ADSCriteriaFields");
        optional.add("APFCriteriaFieldVsAttributes");
        optional.add("APFAttributes");
        optional.add("APFAppVsEntity");
        optional.add(("APFApplications"));
        // The JSONArray of rule ids becomes a plain array for the multi-value criteria.
        Criteria ct = new Criteria(new Column("ADSTemplateRule", "RULE_ID"), ruleIds.toList().toArray(), 8);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, ct);
        // Rows are not sorted here and no PRIORITY is added, unlike getTemplateRules.
        Iterator<Row> ruleRows = dataObject.getRows("ADSTemplateRule");
        while(ruleRows.hasNext()) {
            Row row = ruleRows.next();
            DataObject singleRuleDO = dataObject.getDataObject(tables, row);
            JSONObject ruleInfo = new JSONObject();
            ruleInfo.put("RULE_NAME", row.get("RULE_NAME"));
            ruleInfo.put("DESCRIPTION", row.get("DESCRIPTION") != null ? row.get("DESCRIPTION") : "-");
            JSONObject appList = new JSONObject();
            Iterator<Row> appRows = singleRuleDO.getRows("APFApplications");
            while(appRows.hasNext()) {
                Row appRow = appRows.next();
                appList.put(String.valueOf(appRow.get("APP_ID")),appRow.get("DISPLAY_NAME"));
            }
            ruleInfo.put("SELECTED_APP_LIST", appList);
            // Results are keyed by RULE_ID as a string rather than collected in an array.
            result.put(String.valueOf(row.get("RULE_ID")),ruleInfo);
        }
        return result;
    }

    public ArrayList<Long> getConfiguredAppIds() throws DataAccessException {
        ArrayList<Long> appIds = new ArrayList<>();
        // A null criteria reads every APFAppConfig row; an empty table gives an empty list, and
        // repeated APP_IDs are kept.
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get("APFAppConfig", (Criteria) null);
        Iterator<Row> rows = dataObject.getRows("APFAppConfig");
        while (rows.hasNext()) {
            appIds.add((Long) rows.next().get("APP_ID"));
        }
        return appIds;
    }

    public JSONArray getConfiguredAppInfo() throws DataAccessException {
        JSONArray result = new JSONArray();
        SelectQuery query = new SelectQueryImpl(new Table("APFApplications"));
        query.addSelectColumn(Column.getColumn("APFApplications","APP_ID"));
        Join join = new Join(new Table("APFApplications"), new Table("APFAppConfig"), new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2);
        query.addJoin(join);
        Join join1 = new Join(new Table("APFAppConfig"), new Table("APFAppConfigVsCapability"), new String[] {"APP_CONFIG_ID"}, new String[] {"APP_CONFIG_ID"}, 2);
        query.addJoin(join1);
        Join join2 = new Join(new Table("APFAppConfigVsCapability"), new Table("APFCapabilities"), new String[] {"CAPABILITY_ID"}, new String[] {"CAPABILITY_ID"}, 2);
        query.addJoin(join2);
        // Only apps with APP_TYPE 1 are kept, and only when their config has the provisioning
        // capability with IS_ENABLED set to true.
        Criteria crt = new Criteria(Column.getColumn("APFApplications","APP_TYPE"), 1, 0);
        Criteria capablityCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName(), 0);
        capablityCrit = capablityCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, 0));
        query.setCriteria(crt.and(capablityCrit));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
        Iterator<Row> it = dataObject.getRows("APFApplications");
        while (it.hasNext()) {
            Row row = it.next();
            JSONObject appInfo = new JSONObject();
            appInfo.put("APP_ID", row.get("APP_ID"));
            // Each entry holds only APP_ID.
            result.put(appInfo);
        }
        return result;
    }
}
