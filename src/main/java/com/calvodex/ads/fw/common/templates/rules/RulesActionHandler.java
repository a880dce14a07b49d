/*
 * Backs the rule screens for UI templates: it pages and searches the rule list, prepares data for
 * the create, edit and copy forms, saves and deletes rules, and stores each template's ordered
 * rule list. Each rule row points to a saved criteria, handled by the criteria service from
 * RuleUtil, and to a value map whose field values applyFieldValues loads into the rule's template
 * components. Names must be unique within a rule type, so saveRule and copyRule call isRuleNameAvl
 * before writing anything. Results go back as JSON, and status messages are resource keys rather
 * than display text.
 */
package com.calvodex.ads.fw.common.templates.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so every method reads the database afresh and calls share no state between
 * them.
 */
public class RulesActionHandler {

    /**
     * Builds one page of the rule grid in two queries. The first finds the matching RULE_IDs,
     * sorted by name and limited to the page. The second loads those rules with their template
     * mappings, templates and template types, from which each row lists its templates grouped by
     * type. TOTAL holds the count of all matches, not just this page.
     */
    public static JSONObject getRulesList(JSONObject tableParams) throws Exception {

        Table baseTable = Table.getTable("ADSTemplateRule");
        SelectQuery subQuery = new SelectQueryImpl(baseTable);
        subQuery.addSelectColumn(Column.getColumn("ADSTemplateRule", "RULE_ID"));
        subQuery.addSortColumn(new SortColumn("ADSTemplateRule", "RULE_NAME", true));

        Criteria searchCrt = null;

        JSONArray searchValues = tableParams.getJSONArray("SEARCH_VALUES");
        for(int i = 0; i < searchValues.length(); i++) {
            JSONObject searchValue = searchValues.getJSONObject(i);
            String searchKey = searchValue.getString("ID");
            // Wraps the typed text in asterisks and trims it, so " ab " becomes "*ab*". An empty
            // value gives a bare "*", which the next check skips, so that filter adds nothing.
            String searchValueString = searchValue.getString("VALUE").equals("") ? "*" : "*" +searchValue.getString("VALUE").trim() + "*";
            if(!searchValueString.equals("*")) {
                if(searchKey.equals("RULE_NAME")) {
                    Criteria crt = new Criteria(Column.getColumn("ADSTemplateRule", "RULE_NAME"), searchValueString, 2,false);
                    // Filters are joined with AND, so text in both the name and description boxes
                    // must match together. Entries with any other ID are ignored.
                    searchCrt = ((searchCrt == null)? crt : (searchCrt.and(crt)));
                } else if (searchKey.equals("RULES_DESCRIPTION")) {
                    Criteria crt = new Criteria(Column.getColumn("ADSTemplateRule", "DESCRIPTION"), searchValueString, 2,false);
                    searchCrt = ((searchCrt == null)? crt : (searchCrt.and(crt)));
                }
            }
        }

        if(searchCrt != null) {
            subQuery.setCriteria(searchCrt);
        }

        // The count is taken before setRange below, so it is computed from the query while it
        // still has no page range.
        Long totalRows = DBUtilHandler.getTotalCount(subQuery, "ADSTemplateRule", "RULE_ID", true);

        // Casts the raw JSON values to int, so START and RANGE must arrive as integers. For
        // example, START 20 with RANGE 10 selects the third page of ten.
        int start = (int)tableParams.get("START");
        int range = (int)tableParams.get("RANGE");
        subQuery.setRange(new Range(start, range));

        DataObject ruleDataObject = CommonUtil.getPersistenceLite().get(subQuery);
        // Sized to the page length. The loop fills one slot per row returned, so a short last page
        // leaves its trailing slots unfilled.
        Object[] ruleIds = new Object[range];
        Iterator<Row> it = ruleDataObject.getRows("ADSTemplateRule");
        int i = 0;
        while(it.hasNext()) {
            ruleIds[i] = it.next().get("RULE_ID");
            i++;
        }

        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateRule");
        tables.add("ADSTemplateVsRuleMapping");
        tables.add("ADSUITemplates");
        tables.add("ADSUITemplateTypes");

        List<String> optional = new ArrayList<>();
        optional.add("ADSTemplateVsRuleMapping");
        optional.add("ADSUITemplates");
        optional.add("ADSUITemplateTypes");

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRule","RULE_ID"), ruleIds, 8);
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get(tables, optional, criteria);

        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject rulesData = new JSONObject();
        JSONArray rulesList = new JSONArray();
        Iterator<Row> ruleRows = dataObject.getRows("ADSTemplateRule");
        while (ruleRows.hasNext()) {

            Row row = ruleRows.next();

            JSONObject ruleInfo = new JSONObject();
            ruleInfo.put("RULE_ID",row.get("RULE_ID"));
            ruleInfo.put("VALUE_MAP_ID",row.get("ASSIGN_VALUE_MAP_ID"));
            ruleInfo.put("CRITERIA_ID",row.get("CRITERIA_ID"));
            ruleInfo.put("RULE_NAME",row.get("RULE_NAME"));
            ruleInfo.put("RULES_DESCRIPTION",row.get("DESCRIPTION"));

            // Narrows the joined data to the rows tied to this rule, so the template types
            // gathered below belong to it alone.
            DataObject singleRuleObj = dataObject.getDataObject(tables, row);

            JSONArray templateTypes = new JSONArray();
            Iterator<Row> templateTypesRows = singleRuleObj.getRows("ADSUITemplateTypes");
            while(templateTypesRows.hasNext()){
                Row templateTypeRow = templateTypesRows.next();

                // Takes the templates under this type. The first name is appended with no
                // separator and each later one with ", ", so three templates give "A, B, C".
                Iterator<Row> templateRows = singleRuleObj.getRows("ADSUITemplates",templateTypeRow);

                StringBuilder names = new StringBuilder();
                names.append(templateRows.next().get("TEMPLATE_NAME"));
                while (templateRows.hasNext()){
                    names.append( ", "+ templateRows.next().get("TEMPLATE_NAME"));
                }

                JSONObject templateType = new JSONObject();
                // The stored display name is a resource key, translated here through the bundle.
                templateType.put("key", rb.getString((String) templateTypeRow.get("TEMPLATE_TYPE_DISPLAY_NAME")));
                templateType.put("value", names);

                templateTypes.put(templateType);

            }

            ruleInfo.put("ASSOCIATED_TEMPLATES",templateTypes);
            rulesList.put(ruleInfo);
        }

        rulesData.put("ROWS",rulesList);
        rulesData.put("TOTAL",totalRows);


        return rulesData;

    }

    /**
     * Prepares the create form for a rule type looked up by name. It returns the component
     * drop-down for that type, empty criteria details for the type's profile, and a skeleton rule
     * holding only the type id and an empty assignment list.
     */
    public JSONObject createNewRule(HashMap params) throws Exception {

        JSONObject result = new JSONObject();

        List<String> tables = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRulesTypes","RULE_TYPE_NAME"), params.get("ruleTypeName"), 0);

        tables.add("ADSTemplateRulesTypes");
        tables.add("ADSTemplateRuleAssignCompMapping");
        tables.add("ADSTemplateComponents");
        DataObject dataObject= DBHandler.getPersistenceLiteObject().get(tables, new ArrayList<>(), criteria);

        result.put("compList", getAssignCompDropDownList(dataObject.getRows("ADSTemplateComponents")));

        Row r = dataObject.getFirstRow("ADSTemplateRulesTypes");

        // Passes a null criteria, so the criteria form is built for the profile with nothing
        // preselected.
        result.put("criteriaObject", RuleUtil.getCriteriaService().getCriteriaDetails(null, (Long) r.get("PROFILE_ID"), (Criteria) null));

        JSONObject ruleObj = new JSONObject();
        ruleObj.put("RULE_TYPE_ID", r.get("RULE_TYPE_ID"));
        ruleObj.put("ASSIGN_COMPS_LIST", new JSONArray());
        result.put("ruleObj", ruleObj);
        return result;
    }

    /**
     * Prepares the edit form. It loads the rule, fills in its assigned field values, and adds the
     * rule's criteria details and a drop-down of the type's components not yet assigned to this
     * rule.
     */
    public JSONObject editRule(Long ruleId) throws Exception {

        JSONObject result = new JSONObject();

        TemplateRule rule = new TemplateRule();
        rule.init(ruleId);

        ArrayList<TemplateRule> ruleList = new ArrayList<>();
        ruleList.add(rule);

        // Must run after init, since applyFieldValues reads the rule's valueMapId and
        // assignValuesList to load the stored values into its components.
        applyFieldValues(new ArrayList<>(ruleList));

        result.put("ruleObj", rule.toJSON());

        result.put("criteriaObject", RuleUtil.getCriteriaService().getCriteriaDetails(rule.criteriaId));

        // Always limits components to the rule's own type. The exclusion below is added only when
        // the rule has assigned components, so an empty list leaves the type's full component
        // list.
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRulesTypes","RULE_TYPE_ID"), rule.ruleTypeId, 0);
        Object[] selectedCompList = rule.getAssignCompList().toArray();
        if(selectedCompList.length != 0){
            // leave out components already assigned in this rule
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateRuleAssignCompMapping","TEMPLATE_COMPONENT_ID"), selectedCompList, 9));
        }
        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateRulesTypes");
        tables.add("ADSTemplateRuleAssignCompMapping");
        tables.add("ADSTemplateComponents");

        List<String> optional = new ArrayList<>();
        optional.add("ADSTemplateRuleAssignCompMapping");
        optional.add("ADSTemplateComponents");

        DataObject dataObject = DBHandler.getPersistenceLiteObject().get(tables, optional, criteria);

        result.put("compList", getAssignCompDropDownList(dataObject.getRows("ADSTemplateComponents")));
        return result;
    }

    /**
     * Builds the option list for a component drop-down. A "- Select -" option with value -1 always
     * comes first, then one option per component row, value TEMPLATE_COMPONENT_ID and text LABEL.
     * With no rows the list holds only the placeholder.
     */
    public static JSONArray getAssignCompDropDownList(Iterator<Row> compRows){
        JSONArray compList = new JSONArray();

        JSONObject option = new JSONObject();
        option.put("value", -1);
        option.put("text", "- Select -");
        compList.put(option);

        while(compRows.hasNext()){
            option = new JSONObject();
            Row row = compRows.next();
            option.put("value", row.get("TEMPLATE_COMPONENT_ID"));
            option.put("text", row.get("LABEL"));
            compList.put(option);
        }

        return compList;
    }

    /**
     * Saves the "savedCriteria" part of the given object as criteria under the profile and returns
     * the new criteria id. A missing "savedCriteria" key makes getJSONObject throw.
     */
    protected static Long saveCriteria(JSONObject criteriaObject, Long profileId) throws Exception {
        return RuleUtil.getCriteriaService().saveCriteria(null, profileId, null, null, criteriaObject.getJSONObject("savedCriteria"), new JSONObject(), true);
    }

    /**
     * Creates or updates a rule from the form and reports the outcome in statusObj, never by
     * throwing. The criteria is saved first and its id is put into ruleObj, so TemplateRule.init
     * picks it up before saveRule writes the rule.
     */
    public static JSONObject saveRule(JSONObject ruleObj, JSONObject criteriaObject) {

        JSONObject result = new JSONObject();

        JSONObject statusObj = new JSONObject();

        try {
            // Collapses runs of whitespace before the name check, so "My   Rule " is checked as
            // "My Rule". optLong gives 0 when a key is absent, so a new rule is checked with id 0
            // rather than null.
            if(isRuleNameAvl(((String) ruleObj.get("RULE_NAME")).replaceAll("\\s+"," ").trim(), ruleObj.optLong("RULE_ID"), ruleObj.optLong("RULE_TYPE_ID"))) {

                Long criteriaId = saveCriteria(criteriaObject, getProfileId(ruleObj.optLong("RULE_TYPE_ID")));
                ruleObj.put("CRITERIA_ID", criteriaId);

                TemplateRule rule = new TemplateRule();
                rule.init(ruleObj);

                rule.saveRule();

                // Picks the message before ruleObj is replaced two lines down. A request carrying
                // RULE_ID gets the update message and one without it gets the create message.
                String message = ruleObj.opt("RULE_ID") != null ? "ads.template.rule.successfully_update_rule" : "ads.template.rule.successfully_create_rule";

                // The response carries only the name, description and id, read from the rule after
                // saveRule has run.
                ruleObj = new JSONObject();

                ruleObj.put("RULE_NAME", rule.ruleName);
                ruleObj.put("DESCRIPTION", rule.description);
                ruleObj.put("RULE_ID", rule.ruleId);

                result.put("ruleObj", ruleObj);

                statusObj.put("status", "success");
                statusObj.put("message", message);
                statusObj.put("icon", "icn-mini-status-alert-correct");
            } else {
                statusObj.put("status", "error");
                statusObj.put("message", "ads.template.rule.error_same_rule_name");
                statusObj.put("icon", "icn-mini-status-alert-incorrect");

                // Returns early so the duplicate-name result is not overwritten, and no criteria
                // or rule is written.
                result.put("statusObj", statusObj);
                return result;
            }

        } catch (Exception e) {
            // Any failure, including from saving criteria or the rule, becomes an error status
            // carrying the exception message.
            statusObj.put("status", "error");
            statusObj.put("message", e.getMessage());
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }

        result.put("statusObj", statusObj);

        return result;
    }

    /**
     * Lists a template's rules in PRIORITY order. The reported priority is renumbered from 1 with
     * no gaps, so stored priorities 3, 7 and 10 come back as 1, 2 and 3. A missing description
     * shows as "-".
     */
    public JSONObject getTemplateRules(Long templateId) throws Exception {

        JSONObject result = new JSONObject();

        JSONArray rulesArray = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateVsRuleMapping");
        tables.add("ADSTemplateRule");

        Criteria ct = new Criteria(new Column("ADSTemplateVsRuleMapping", "TEMPLATE_ID"), templateId, 0);

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new ArrayList<>(), ct);

        dataObject.sortRows("ADSTemplateVsRuleMapping", new SortColumn[]{new SortColumn(new Column("ADSTemplateVsRuleMapping", "PRIORITY"), true)});

        Iterator<Row> ruleRows = dataObject.getRows("ADSTemplateVsRuleMapping");

        int priority = 1;

        while(ruleRows.hasNext()) {
            Row row = ruleRows.next();

            JSONObject ruleInfo = new JSONObject();
            ruleInfo.put("PRIORITY", priority);

            Row ruleRow = dataObject.getRow("ADSTemplateRule", row);
            ruleInfo.put("RULE_ID", ruleRow.get("RULE_ID"));
            ruleInfo.put("RULE_NAME", ruleRow.get("RULE_NAME"));
            ruleInfo.put("DESCRIPTION", ruleRow.get("DESCRIPTION") != null ? ruleRow.get("DESCRIPTION") : "-");
            rulesArray.put(ruleInfo);

            priority++;
        }

        result.put("RULE_ARRAY", rulesArray);

        return result;
    }

    /**
     * Replaces the template's whole rule list. All existing mappings are deleted first, then one
     * row per array entry is added, so an empty array leaves the template with no rules. Each
     * entry must be a JSONObject holding RULE_ID and PRIORITY.
     */
    public static void saveTemplateRuleMapping(JSONArray rulesArray, Long templateId) throws DataAccessException {

        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateVsRuleMapping", "TEMPLATE_ID"), templateId, 0));

        WritableDataObject dObj = new WritableDataObject();

        for (Object item : rulesArray) {

            JSONObject ruleInfo = (JSONObject) item;
            Row mapRow = new Row("ADSTemplateVsRuleMapping");

            mapRow.set("TEMPLATE_ID", templateId);
            mapRow.set("RULE_ID", ruleInfo.get("RULE_ID"));
            mapRow.set("PRIORITY", ruleInfo.get("PRIORITY"));

            dObj.addRow(mapRow);
        }

        CommonUtil.getPersistenceLite().add(dObj);
    }

    /**
     * Copies a rule under a new name within the same rule type. The copy gets its own criteria and
     * is saved as a new rule. Outcomes are reported in statusObj in the same way as saveRule.
     */
    public static JSONObject copyRule(Long ruleId, String ruleName){

        JSONObject result = new JSONObject();
        JSONObject statusObj = new JSONObject();

        try {
            Criteria ct = new Criteria(new Column("ADSTemplateRule", "RULE_ID"), ruleId, 0);
            // Reads the source row only for its RULE_TYPE_ID, which scopes the name check and
            // picks the profile for the copied criteria.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSTemplateRule",ct);
            Row row = dataObject.getFirstRow("ADSTemplateRule");

            // Passes a null id, so any existing rule of this type with the name rejects the copy.
            if(isRuleNameAvl(ruleName, null, (Long) row.get("RULE_TYPE_ID"))){
                TemplateRule rule = new TemplateRule();
                rule.init(ruleId);

                ArrayList<TemplateRule> ruleList = new ArrayList<>();
                ruleList.add(rule);

                applyFieldValues(new ArrayList<>(ruleList));

                // Clearing the id makes saveRule write a new rule rather than overwrite the
                // source. The field values loaded above travel with the copy.
                rule.ruleId = null;
                rule.ruleName = ruleName.trim();

                JSONObject criteriaObject = RuleUtil.getCriteriaService().getSavedCriteria(rule.criteriaId);

                // Removing criteriaId makes the saved criteria a separate record, so the copy and
                // the source no longer share one criteria.
                criteriaObject.remove("criteriaId");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("savedCriteria", criteriaObject);
                rule.criteriaId = saveCriteria(jsonObject , getProfileId((Long) row.get("RULE_TYPE_ID")));

                rule.saveRule();

                statusObj.put("status", "success");
                statusObj.put("message", "ads.template.rule.successfully_copy_rule");
                statusObj.put("icon", "icn-mini-status-alert-correct");
            } else {
                statusObj.put("status", "error");
                statusObj.put("message", "ads.template.rule.error_same_rule_name");
                statusObj.put("icon", "icn-mini-status-alert-incorrect");

                result.put("statusObj", statusObj);
                return result;
            }
        } catch (Exception e) {
            statusObj.put("status", "error");
            statusObj.put("message", e.getMessage());
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }

        result.put("statusObj", statusObj);

        return result;
    }

    /**
     * Reports whether a rule name may be used within a rule type. It returns true when no rule of
     * that type has the name. When one does, it returns true only if a non-null ruleId equals the
     * matching row's id, which lets a rule keep its own name on update. In every other case it
     * returns false.
     */
    private static boolean isRuleNameAvl(String ruleName, Long ruleId, Long ruleTypeId) throws DataAccessException {

        Criteria ct = new Criteria(new Column("ADSTemplateRule", "RULE_NAME"), ruleName.trim(), 0, false);
        ct = ct.and(new Criteria(new Column("ADSTemplateRule", "RULE_TYPE_ID"), ruleTypeId, 0));

        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateRule", ct);

        if (dataObject.isEmpty()) {
            return true;
        } else {
            if(ruleId != null) {
                return  dataObject.getRow("ADSTemplateRule").get("RULE_ID").equals(ruleId);
            }
        }

        return false;
    }

    /**
     * Returns name and description for each found rule, keyed by the rule id as a string. Ids with
     * no matching row are simply absent, and a missing description shows as "-".
     */
    public JSONObject getRulesInfo(JSONArray ruleIds) throws Exception {

        JSONObject result = new JSONObject();

        Criteria ct = new Criteria(new Column("ADSTemplateRule", "RULE_ID"), ruleIds.toList().toArray(), 8);

        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateRule", ct);

        Iterator<Row> ruleRows = dataObject.getRows("ADSTemplateRule");

        while(ruleRows.hasNext()) {
            Row row = ruleRows.next();
            JSONObject ruleInfo = new JSONObject();

            ruleInfo.put("RULE_NAME", row.get("RULE_NAME"));
            ruleInfo.put("DESCRIPTION", row.get("DESCRIPTION") != null ? row.get("DESCRIPTION") : "-");

            result.put(String.valueOf(row.get("RULE_ID")), ruleInfo);
        }

        return result;
    }

    /**
     * Deletes rules together with their value maps and criteria.
     */
    public static void deleteRules(JSONArray ruleIds) throws Exception {
        Criteria crt = new Criteria(Column.getColumn("ADSTemplateRule", "RULE_ID"), ruleIds.toList().toArray(), 8);
        DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSTemplateRule", crt);
        Iterator<Row> rules = dataObj.getRows("ADSTemplateRule");

        ArrayList valueMapIds = new ArrayList();
        ArrayList criteriaIds = new ArrayList();

        // Collects the linked ids before the rule rows are deleted, since they can only be read
        // from those rows.
        while (rules.hasNext()) {
            Row rule = rules.next();
            valueMapIds.add(rule.get("ASSIGN_VALUE_MAP_ID"));
            criteriaIds.add(rule.get("CRITERIA_ID"));
        }

        CommonUtil.getPersistenceLite().delete(crt);
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapIds.toArray(), 8));

        RuleUtil.getCriteriaService().deleteCriteria(criteriaIds);
    }

    /**
     * Loads stored field values for many rules with one query. First each UI component adds the
     * data tables it needs to a shared set, so each table is named once. Then a single fetch
     * covers the value maps of all the rules. Finally each component reads its own values from
     * that shared result.
     */
    public static void applyFieldValues(ArrayList<TemplateRule> ruleList) throws Exception {

        HashSet<String> tablesSet = new HashSet<>();
        ArrayList<Long> valueMapIds = new ArrayList<>();

        for(TemplateRule rule : ruleList){
            valueMapIds.add(rule.valueMapId);

            for(TemplateComponent component : rule.assignValuesList) {
                ArrayList<TemplateUIComponent> allUIComponents = component.getAllUIComponents();

                for(TemplateUIComponent uiComponent : allUIComponents) {
                    uiComponent.fillDataTables(tablesSet);
                }
            }
        }

        ArrayList<String> valueTables = new ArrayList<>(tablesSet);

        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateValueMap");
        tables.add("ADSTemplateCompDefinition");
        tables.add("ADSTemplateFieldValues");
        // The component-specific tables are added both to the fetched list and to the optional
        // list built next.
        tables.addAll(valueTables);

        List<String> optional = new ArrayList<>();
        optional.addAll(valueTables);

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateValueMap","FIELD_VALUE_MAP_ID"), valueMapIds.toArray(), 8);
        DataObject compDO = CommonUtil.getPersistenceLite().get(tables, optional, criteria);

        for(TemplateRule rule : ruleList){
            for(TemplateComponent component : rule.assignValuesList) {
                component.setUIComponentValues(compDO);
            }
        }
    }

    /**
     * Maps a rule type to its PROFILE_ID, the profile used when saving its criteria.
     */
    public static Long getProfileId(Long ruleTypeId) throws Exception {
        DataObject dataObject =  CommonUtil.getPersistenceLite().get("ADSTemplateRulesTypes", new Criteria(Column.getColumn("ADSTemplateRulesTypes", "RULE_TYPE_ID"),  ruleTypeId, 0));
        return (Long) dataObject.getRow("ADSTemplateRulesTypes").get("PROFILE_ID");
    }
}
