/*
 * Persists, reloads and evaluates conditional rules attached to a template. addRules turns a JSON
 * rule array into rows of ADSTemplateRules, ADSTemplateRuleInputDetails, ADSTemplateRuleComponents
 * and ADSTemplateRuleMapping, and uses updateComponentValues to store each field value through a
 * TemplateComponentGroups handler. getRulesArray reads those tables back into the same JSON shape,
 * with getFieldValues rebuilding each component's FIELD_VALUES. validate consumes that shape: it
 * combines each rule's conditions through validateComponent and, when a rule passes, writes its
 * assigned values into the caller's values object. Handlers are created from a class name by
 * newComponentHandler, or default to TemplateComponentGroupsImpl, and each method catches and logs
 * its exceptions at INFO instead of throwing.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateRules {
    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Rules get PRIORITY from their position in ruleArray, starting at 1, so the third rule gets
     * 3. An empty array writes nothing. If anything throws, such as a condition without
     * TEMPLATE_COMPONENT_ID, the error is logged and the final update is skipped. Value-map rows
     * already added along the way remain stored.
     */
    public static void addRules(Long templateId, JSONArray ruleArray) {
        try {
            if (ruleArray.length() > 0) {
                // dObj collects every rule, condition, component and mapping row so they are all
                // written by one update at the end.
                WritableDataObject dObj = new WritableDataObject();
                for (int i = 0; i < ruleArray.length(); i++) {
                    JSONObject ruleObj = ruleArray.getJSONObject(i);
                    Row row = new Row("ADSTemplateRules");
                    // A rule without IS_DISABLED is stored as enabled.
                    row.set("IS_DISABLED", ruleObj.optBoolean("IS_DISABLED", false));
                    if (ruleObj.has("RULE_NAME")) {
                        row.set("RULE_NAME", ruleObj.getString("RULE_NAME"));
                    }
                    row.set("TEMPLATE_ID", templateId);
                    row.set("PRIORITY", i + 1);
                    if (ruleObj.has("CONDITIONS")) {
                        // The value-map row is added at once, in its own data object, so that its
                        // FIELD_VALUE_MAP_ID can be read back and used as the key for this rule's
                        // condition values before the batch is saved.
                        WritableDataObject newWritable = new WritableDataObject();
                        Row fieldValueRow = new Row("ADSTemplateValueMap");
                        fieldValueRow.set("TEMPLATE_ID", templateId);
                        newWritable.addRow(fieldValueRow);
                        CommonUtil.getPersistenceLite().add(newWritable);
                        Long fieldValueMap = (Long) fieldValueRow.get("FIELD_VALUE_MAP_ID");
                        // RULE_CONDITIONS points at the value map that holds the condition values;
                        // getRulesArray uses it to decide whether a rule has conditions.
                        row.set("RULE_CONDITIONS", fieldValueMap);
                        JSONArray conditions = ruleObj.getJSONArray("CONDITIONS");
                        Row filterRow;
                        for (int j = 0; j < conditions.length(); j++) {
                            JSONObject condition = conditions.getJSONObject(j);
                            filterRow = new Row("ADSTemplateRuleInputDetails");
                            filterRow.set("RULE_ID", row.get("RULE_ID"));
                            filterRow.set("TEMPLATE_COMPONENT_ID", condition.getLong("TEMPLATE_COMPONENT_ID"));
                            filterRow.set("QUERY_CONST", condition.optInt("QUERY_CONST"));
                            // CONDITION is true when AND_OR is 0, which is also what a missing
                            // AND_OR gives. Any other number stores false, and getRulesArray turns
                            // it back into 1.
                            filterRow.set("CONDITION", condition.optInt("AND_OR") == 0);
                            filterRow.set("CONDITION_INDEX", j + 1);
                            dObj.addRow(filterRow);
                            // This id is passed down so that each value saved for this condition
                            // is linked to it by an ADSTemplateRuleMapping row.
                            Object ruleFieldValueId = filterRow.get("RULE_FIELD_VALUE_ID");
                            updateComponentValues(dObj, condition.getJSONObject("COMPONENT").getJSONArray("LAYOUT_DETAILS"),
                                    templateId, ruleFieldValueId, fieldValueMap);
                        }
                    }
                    // The rule row joins the batch after its condition rows. If the rule has
                    // assigned values, it is changed again below and marked with updateRow.
                    dObj.addRow(row);
                    if (ruleObj.has("ASSIGN_VALUES")) {
                        // Assigned values get their own value map, separate from the conditions
                        // one, so getRulesArray can load the two sets independently.
                        WritableDataObject newWritable = new WritableDataObject();
                        Row fieldValueRow = new Row("ADSTemplateValueMap");
                        fieldValueRow.set("TEMPLATE_ID", templateId);
                        newWritable.addRow(fieldValueRow);
                        CommonUtil.getPersistenceLite().add(newWritable);
                        Long fieldValueMap = (Long) fieldValueRow.get("FIELD_VALUE_MAP_ID");
                        JSONArray values = ruleObj.getJSONArray("ASSIGN_VALUES");
                        Row row1;
                        JSONObject value;
                        for (int j = 0, length = values.length(); j < length; j++) {
                            value = values.getJSONObject(j);
                            row1 = new Row("ADSTemplateRuleComponents");
                            // Unlike a condition, an assigned value carries its component id
                            // inside COMPONENT_DETAILS.
                            row1.set("TEMPLATE_COMPONENT_ID", value.getJSONObject("COMPONENT_DETAILS").getLong("TEMPLATE_COMPONENT_ID"));
                            row1.set("RULE_ID", row.get("RULE_ID"));
                            row1.set("PRIORITY", j + 1);
                            dObj.addRow(row1);
                            // A null ruleFieldValueId means no mapping rows are written here.
                            // getRulesArray finds assigned values by component id and value map
                            // instead.
                            updateComponentValues(dObj, value.getJSONArray("LAYOUT_DETAILS"), templateId,
                                    null, fieldValueMap);
                        }
                        row.set("ASSIGN_VALUES", fieldValueMap);
                        // The row is already in dObj, so updateRow is needed to carry the
                        // ASSIGN_VALUES change into the batch.
                        dObj.updateRow(row);
                    }
                }
                CommonUtil.getPersistenceLite().update(dObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Walks a layout array depth first and saves each enabled, visible field that has a non-empty
     * VALUE under fieldValueMap through its handler. A disabled or hidden field is skipped along
     * with its CHILD_GROUPS. An exception stops the walk of this array only; rows already added to
     * dObj stay.
     */
    private static void updateComponentValues(DataObject dObj, JSONArray comps, Long templateId,
                                              Object ruleFieldValueId, Long fieldValueMap) {
        try {
            int len = comps.length();
            JSONObject field;
            TemplateComponentGroups compsImpl;
            for (int i = 0; i < len; i++) {
                field = comps.getJSONObject(i);
                if (field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE")) {
                    if (field.has("VALUE") && StringUtils.isNotEmpty(field.getString("VALUE"))) {
                        // A field may name its own handler class; otherwise the default
                        // implementation is used.
                        if (field.has("COMPONENT_HANDLER")) {
                            compsImpl = newComponentHandler(field.getString("COMPONENT_HANDLER"));
                        } else {
                            compsImpl = new TemplateComponentGroupsImpl();
                        }
                        if (field.has("DATA_TABLE_NAME")) {
                            compsImpl.setDataTableName(field.getString("DATA_TABLE_NAME"));
                        }
                        if (field.has("FORMAT_ID")) {
                            compsImpl.setFormatId(field.getLong("FORMAT_ID"));
                        }
                        compsImpl.setFieldId(field.getLong("FIELD_ID"));
                        compsImpl.setValueMapId(fieldValueMap);
                        compsImpl.setTemplateId(templateId);
                        // saveValue receives the shared dObj, so any rows it adds are written in
                        // the caller's single update. The returned id is what the mapping row
                        // below links to.
                        Object fieldValId = compsImpl.saveValue(dObj, field.getString("VALUE"), field.optString("PARAM_DISPLAY_VALUE"));
                        // handler instantiated via newComponentHandler
                        if (ruleFieldValueId != null) {
                            // Only conditions pass a ruleFieldValueId, so only condition values
                            // are linked to their rule input here.
                            Row row = new Row("ADSTemplateRuleMapping");
                            row.set("RULE_FIELD_VALUE_ID", ruleFieldValueId);
                            row.set("FIELD_VALUES_ID", fieldValId);
                            dObj.addRow(row);
                        }
                    }
                    // Children are visited even when the parent has no value of its own, as long
                    // as the parent is enabled and visible.
                    if (field.has("CHILD_GROUPS")) {
                        updateComponentValues(dObj, field.getJSONArray("CHILD_GROUPS"), templateId,
                                ruleFieldValueId, fieldValueMap);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the rules of a template in the JSON shape that addRules accepts and validate
     * evaluates. Returns an empty array when the template has no rules. If a later step throws,
     * the rules built before the failure are still returned.
     */
    public static JSONArray getRulesArray(Long templateId) {
        JSONArray rulesArray = new JSONArray();
        try {
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateRules");
            tables.add("ADSTemplateRuleInputDetails");
            tables.add("ADSTemplateRuleComponents");
            tables.add("ADSTemplateRuleMapping");
            // These tables are optional so that a rule with no conditions or assigned values still
            // loads.
            List<String> optional = new ArrayList<>();
            optional.add("ADSTemplateRuleInputDetails");
            optional.add("ADSTemplateRuleComponents");
            optional.add("ADSTemplateRuleMapping");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional,
                    new Criteria(Column.getColumn("ADSTemplateRules", "TEMPLATE_ID"), templateId, 0));
            if (!dObj.isEmpty()) {
                // Sorting by PRIORITY restores the order of the array originally given to
                // addRules, which matters because validate applies rules in that order.
                dObj.sortRows("ADSTemplateRules", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateRules", "PRIORITY"), true)});
                Row row;
                Iterator<Row> rows = dObj.getRows("ADSTemplateRules");
                Iterator<Row> ruleInputs;
                Long ruleId, conditionsMapId, valuesMapId;
                JSONObject rule, condition, component;
                JSONArray conditions, assignVals;
                while (rows.hasNext()) {
                    row = rows.next();
                    rule = new JSONObject();
                    rule.put("RULE_NAME", row.get("RULE_NAME"));
                    rule.put("IS_DISABLED", row.get("IS_DISABLED"));
                    ruleId = (Long) row.get("RULE_ID");
                    if (row.get("RULE_CONDITIONS") != null) {
                        conditionsMapId = (Long) row.get("RULE_CONDITIONS");
                        // Condition rows are filtered in memory from the already loaded dObj
                        // rather than queried again.
                        ruleInputs = dObj.getRows("ADSTemplateRuleInputDetails",
                                new Criteria(Column.getColumn("ADSTemplateRuleInputDetails", "RULE_ID"), ruleId, 0));
                        conditions = new JSONArray();
                        Row ruleInput;
                        Long componentId;
                        List<String> compTable, compOptional;
                        Criteria criteria;
                        DataObject compDO;
                        while (ruleInputs.hasNext()) {
                            ruleInput = ruleInputs.next();
                            condition = new JSONObject();
                            componentId = (Long) ruleInput.get("TEMPLATE_COMPONENT_ID");
                            condition.put("TEMPLATE_COMPONENT_ID", componentId);
                            condition.put("QUERY_CONST", ruleInput.get("QUERY_CONST"));
                            // This reverses the mapping used when saving: a stored true becomes
                            // AND_OR 0, and false becomes 1.
                            condition.put("AND_OR", (Boolean) ruleInput.get("CONDITION") ? 0 : 1);
                            component = UIBuilder.getComponent(componentId);
                            compTable = new ArrayList<>();
                            compTable.add("ADSTemplateRuleMapping");
                            compTable.add("ADSTemplateCompDefinition");
                            compTable.add("ADSTemplateFieldValues");
                            compTable.add("ADSUIComponents");
                            compOptional = new ArrayList<>();
                            compOptional.add("ADSUIComponents");
                            // Each condition needs its own query, which uses the condition's
                            // RULE_FIELD_VALUE_ID to join the mapping rows to their field
                            // definitions and stored values.
                            criteria = new Criteria(Column.getColumn("ADSTemplateRuleMapping", "RULE_FIELD_VALUE_ID"),
                                    ruleInput.get("RULE_FIELD_VALUE_ID"), 0);
                            compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);
                            // FIELD_VALUES is added to the component JSON from UIBuilder, and
                            // validateComponent later reads it from there.
                            component.put("FIELD_VALUES", getFieldValues(compDO, templateId, conditionsMapId));
                            condition.put("COMPONENT", component);
                            conditions.put(condition);
                        }
                        rule.put("CONDITIONS", conditions);
                    }
                    if (row.get("ASSIGN_VALUES") != null) {
                        valuesMapId = (Long) row.get("ASSIGN_VALUES");
                        assignVals = new JSONArray();
                        Iterator<Row> ruleComponents = dObj.getRows("ADSTemplateRuleComponents",
                                new Criteria(Column.getColumn("ADSTemplateRuleComponents", "RULE_ID"), ruleId, 0));
                        Row row1;
                        Long componentId;
                        List<String> compTable, compOptional;
                        Criteria criteria;
                        DataObject compDO;
                        while (ruleComponents.hasNext()) {
                            row1 = ruleComponents.next();
                            componentId = (Long) row1.get("TEMPLATE_COMPONENT_ID");
                            component = UIBuilder.getComponent(componentId);
                            compTable = new ArrayList<>();
                            compTable.add("ADSTemplateCompMapping");
                            compTable.add("ADSTemplateCompDefinition");
                            compTable.add("ADSTemplateFieldValues");
                            compTable.add("ADSUIComponents");
                            compOptional = new ArrayList<>();
                            compOptional.add("ADSUIComponents");
                            // No mapping rows exist for assigned values, so they are selected by
                            // component id together with the rule's ASSIGN_VALUES map id.
                            criteria = new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"),
                                    componentId, 0).and(
                                    new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"),
                                            valuesMapId, 0)
                            );
                            compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);
                            component.put("FIELD_VALUES", getFieldValues(compDO, templateId, valuesMapId));
                            assignVals.put(component);
                        }
                        rule.put("ASSIGN_VALUES", assignVals);
                    }
                    rulesArray.put(rule);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return rulesArray;
    }

    /**
     * Builds one JSON entry for each ADSTemplateCompDefinition row in compDO and has a handler
     * read that field's value from the same compDO. Every entry is marked enabled and visible so
     * that validate and validateComponent will process it. An exception ends the loop, and the
     * entries built so far are returned.
     */
    private static JSONArray getFieldValues(DataObject compDO, Long templateId, Long valueMapId) {
        JSONArray fieldValues = new JSONArray();
        try {
            Iterator<Row> fields = compDO.getRows("ADSTemplateCompDefinition");
            Row field, uiCompRow;
            JSONObject fieldObj;
            Long fieldId;
            // A new handler is assigned for each field, so nothing set for one field carries over
            // to the next.
            TemplateComponentGroups comps = null;
            while (fields.hasNext()) {
                fieldObj = new JSONObject();
                field = fields.next();
                fieldId = (Long) field.get("UNIQUE_ID");
                if (field.get("UI_COMPONENT_ID") != null) {
                    uiCompRow = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"),
                            field.get("UI_COMPONENT_ID"), 0));
                    // COMPONENT_HANDLER and DATA_TABLE_NAME are added only for fields with a UI
                    // component. validateComponent relies on this and falls back to the default
                    // handler and PARAM_NAME when they are absent.
                    comps = newComponentHandler((String) uiCompRow.get("COMPONENT_HANDLER"));
                    fieldObj.put("COMPONENT_HANDLER", uiCompRow.get("COMPONENT_HANDLER"));
                    if (uiCompRow.get("DATA_TABLE_NAME") != null) {
                        fieldObj.put("DATA_TABLE_NAME", uiCompRow.get("DATA_TABLE_NAME"));
                        comps.setDataTableName((String) uiCompRow.get("DATA_TABLE_NAME"));
                    }
                } else {
                    comps = new TemplateComponentGroupsImpl();
                }
                comps.setFieldId(fieldId);
                comps.setTemplateId(templateId);
                comps.setValueMapId(valueMapId);
                fieldObj.put("FIELD_ID", fieldId);
                fieldObj.put("IS_ENABLED", true);
                fieldObj.put("IS_VISIBLE", true);
                fieldObj.put("PARAM_NAME", field.get("PARAM_NAME"));
                fieldObj.put("DATA_TYPE", field.get("DATA_TYPE"));
                fieldObj.put("VALUE", comps.getValue(compDO));
                fieldValues.put(fieldObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return fieldValues;
    }

    /**
     * Applies rules in array order and changes values in place, so a later rule sees what an
     * earlier one wrote and can overwrite it. Conditions combine from left to right with no
     * precedence: A or B and C becomes (A or B) and C. The first condition's AND_OR has no effect
     * because that condition only seeds the result.
     */
    public static void validate(JSONArray ruleArray, JSONObject values) {
        try {
            JSONObject ruleObj;
            Boolean result;
            for (int i = 0; i < ruleArray.length(); i++) {
                ruleObj = ruleArray.getJSONObject(i);
                result = null;
                logger.log(Level.INFO, "going to process rule " + ruleObj);
                if (ruleObj.has("CONDITIONS")) {
                    JSONArray conditions = ruleObj.getJSONArray("CONDITIONS");
                    JSONObject condition, component;
                    int queryConst;
                    boolean isAnd;
                    Boolean compResult;
                    for (int j = 0; j < conditions.length(); j++) {
                        condition = conditions.getJSONObject(j);
                        component = condition.getJSONObject("COMPONENT");
                        queryConst = condition.optInt("QUERY_CONST");
                        isAnd = condition.optInt("AND_OR") == 0;
                        compResult = validateComponent(component.getJSONArray("FIELD_VALUES"),
                                queryConst, values);
                        // The first condition's result becomes the starting value, and each later
                        // one is combined with it by its own AND_OR.
                        if (result == null) {
                            result = compResult;
                        } else if (isAnd) {
                            result = (result && compResult);
                        } else {
                            result = (result || compResult);
                        }
                    }
                }
                // A null result means the rule had no CONDITIONS or an empty array, and such a
                // rule always applies.
                if (result == null || result) {
                    if (ruleObj.has("ASSIGN_VALUES")) {
                        logger.log(Level.INFO, ruleObj + " SUCCESS ");
                        JSONObject value;
                        JSONArray fieldValues;
                        JSONObject field;
                        int len;
                        JSONArray assignValues = ruleObj.getJSONArray("ASSIGN_VALUES");
                        for (int j = 0, length = assignValues.length(); j < length; j++) {
                            value = assignValues.getJSONObject(j);
                            fieldValues = value.getJSONArray("FIELD_VALUES");
                            len = fieldValues.length();
                            for (int k = 0; k < len; k++) {
                                field = fieldValues.getJSONObject(k);
                                // Each assigned field writes VALUE under its PARAM_NAME and
                                // replaces any earlier value for that key, including one set by
                                // the caller.
                                values.put(field.getString("PARAM_NAME"), field.getString("VALUE"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops processing of the remaining rules. Values written by the rules
            // that already ran stay in values.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * The class is loaded by name through this class's loader without running its static
     * initialisation. asSubclass rejects a class that is not a TemplateComponentGroups, and
     * newInstance needs an accessible no-argument constructor. Any failure is thrown to the
     * caller.
     */
    private static TemplateComponentGroups newComponentHandler(String className) throws Exception {
        Class<?> handlerClass = Class.forName(className, false, TemplateRules.class.getClassLoader());
        return handlerClass.asSubclass(TemplateComponentGroups.class).newInstance();
    }

    /**
     * Returns true only if every enabled, visible field with a non-empty VALUE passes
     * validateValues with queryConst. A component with no such field counts as true. If something
     * throws, the result reached so far is returned, so a failure on the first checked field still
     * gives TRUE.
     */
    private static Boolean validateComponent(JSONArray fields, int queryConst, JSONObject vales) {
        Boolean result = Boolean.TRUE;
        try {
            JSONObject field;
            TemplateComponentGroups compsImpl;
            int len = fields.length();
            for (int i = 0; i < len; i++) {
                field = fields.getJSONObject(i);
                if (field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE")) {
                    if (field.has("VALUE") && StringUtils.isNotEmpty(field.getString("VALUE"))) {
                        if (field.has("COMPONENT_HANDLER")) {
                            compsImpl = newComponentHandler(field.getString("COMPONENT_HANDLER"));
                        } else {
                            compsImpl = new TemplateComponentGroupsImpl();
                        }
                        if (field.has("DATA_TABLE_NAME")) {
                            compsImpl.setDataTableName(field.getString("DATA_TABLE_NAME"));
                        }
                        if (field.has("FORMAT_ID")) {
                            compsImpl.setFormatId(field.getLong("FORMAT_ID"));
                        }
                        // Without DATA_TABLE_NAME, PARAM_NAME serves as the table name. This
                        // covers fields that getFieldValues built without a UI component.
                        if (!field.has("DATA_TABLE_NAME")) {
                            compsImpl.setDataTableName(field.getString("PARAM_NAME"));
                        }
                        compsImpl.setFieldId(field.getLong("FIELD_ID"));
                        // Because && short-circuits, once one field fails, validateValues is not
                        // called for the remaining fields, though their handlers are still created
                        // and configured.
                        result = (result && compsImpl.validateValues(field.getString("VALUE"),
                                queryConst, vales));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }
}
