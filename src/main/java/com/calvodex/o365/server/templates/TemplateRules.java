/*
 * Saves, reloads and applies template rules. Each rule holds ordered conditions on template
 * components and ordered values to assign. addRules writes a rule row, one value map for its
 * conditions and one for its assignments, plus per-condition and per-assignment rows. It calls
 * updateComponentValues recursively to save each entered field value. getRulesArray reads those
 * rows back into the same JSON shape, with getFieldValues turning stored values into field
 * objects. validate and validateComponent run that JSON against an input object and write assigned
 * values through TaskInputPreprocessor, while constructRule and constructComponentCondition turn
 * it into Rule and Condition objects with a numbered criteria pattern.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.templates.components.LayoutComponentGroupsImpl;
import com.calvodex.o365.server.templates.components.NamingFormatComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All public methods catch every exception, log it at INFO and carry on, so callers never see a
 * failure; a write method may stop partway with earlier rows already saved.
 */
public class TemplateRules {
    
    /**
     * Shared by every static method here for both the swallowed exceptions and the FINE-level rule
     * tracing in validate.
     */
    public static Logger logger = CommonConstants.logger ;
    /**
     * add rules inside template
     * @param templateId
     * @param accountId
     * @param ruleArray
     */
    public static void addRules(Long templateId , Long accountId , JSONArray ruleArray){
        // Wraps the two ids into the request object that the JSON overload reads and that it
        // passes on to updateComponentValues, which needs both keys.
        try{
            JSONObject reqDetails = new JSONObject();
            reqDetails.put("TEMPLATE_ID", templateId);
            reqDetails.put("O365_ACCOUNT_ID", accountId);
            addRules(reqDetails, ruleArray);
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }
    
    /**
     * Expects reqDetails to carry TEMPLATE_ID and O365_ACCOUNT_ID, and each rule entry to hold
     * optional RULE_NAME, IS_DISABLED, CONDITIONS and ASSIGN_VALUES arrays.
     */
    public static void addRules(JSONObject reqDetails , JSONArray ruleArray){
        try{
            // Read before the loop, so a request without TEMPLATE_ID throws here and no rule is
            // written.
            Long templateId = reqDetails.getLong("TEMPLATE_ID");
            // An empty array writes nothing; there is no delete step, so rules already stored for
            // the template are left as they are.
            if(ruleArray.length()>0){
                for(int i=0;i<ruleArray.length();i++){
                    // Each rule gets its own DataObject and its own add call, so if a later rule
                    // throws, the rules before it are already persisted.
                    WritableDataObject dObj = new WritableDataObject();
                    JSONObject ruleObj = ruleArray.getJSONObject(i);
                    Row row = new Row("ADSTemplateRules");
                    row.set("IS_DISABLED", ruleObj.optBoolean("IS_DISABLED",false));
                    if(ruleObj.has("RULE_NAME")){
                        row.set("RULE_NAME", ruleObj.optString("RULE_NAME", null));
                    }
                    row.set("TEMPLATE_ID", templateId);
                    // Priority follows array order starting at 1, e.g. the third entry gets
                    // PRIORITY 3; getRulesArray sorts on this column to rebuild the same order.
                    row.set("PRIORITY",i+1);
                    // Two separate value-map rows are created per rule: this one groups the values
                    // the rule assigns, the next one groups the values its conditions compare
                    // against.
                    Row assignRow = new Row("ADSTemplateValueMap");
                    assignRow.set("TEMPLATE_ID",templateId );
                    assignRow.set("IS_DEFAULT", false);
                    dObj.addRow(assignRow);
                    // The rule row takes whatever FIELD_VALUE_MAP_ID the new map row holds at this
                    // point; it is read back as a Long after the add below.
                    row.set("ASSIGN_VALUES", assignRow.get("FIELD_VALUE_MAP_ID"));
                    
                    Row filterableRow = new Row("ADSTemplateValueMap");
                    filterableRow.set("TEMPLATE_ID",templateId );
                    filterableRow.set("IS_DEFAULT", false);
                    dObj.addRow(filterableRow);
                    row.set("RULE_CONDITIONS", filterableRow.get("FIELD_VALUE_MAP_ID"));
                    
                    dObj.addRow(row);
                    // Written before the condition and assignment rows because those rows copy
                    // RULE_ID from this rule row, and the two map ids are read from it just after.
                    CommonUtil.getPersistenceLite().add(dObj);
                    Long assignVal = (Long) row.get("ASSIGN_VALUES");
                    Long filterId = (Long)row.get("RULE_CONDITIONS");
                    
                    if(ruleObj.has("CONDITIONS")){
                        WritableDataObject commonDO = new WritableDataObject();
                        JSONArray conditions=ruleObj.getJSONArray("CONDITIONS");
                        Row filterRow = null;
                        for(int j=0;j<conditions.length();j++){
                            JSONObject condition = conditions.getJSONObject(j);
                            filterRow = new Row("ADSTemplateRuleInputDetails");
                            filterRow.set("RULE_ID", row.get("RULE_ID"));
                            filterRow.set("TEMPLATE_COMPONENT_ID", condition.getLong("TEMPLATE_COMPONENT_ID") );
                            filterRow.set("QUERY_CONST",condition.optInt("QUERY_CONST") );
                            // Stored as a boolean: AND_OR 0 (the default when absent) becomes true
                            // for "and", any other number becomes false for "or". getRulesArray
                            // maps it back to 0 or 1.
                            filterRow.set("CONDITION", condition.optInt("AND_OR") == 0);
                            // One-based position of the condition within the rule; getRulesArray
                            // sorts on it to restore the original condition order.
                            filterRow.set("CONDITION_INDEX",j+1 );
                            commonDO.addRow(filterRow);
                            // Passed down so each saved field value of this condition is linked to
                            // it through an ADSTemplateRuleMapping row.
                            Object ruleFieldValueId = filterRow.get("RULE_FIELD_VALUE_ID");
                            // Condition values go into the conditions map (filterId) and are added
                            // to commonDO together with the input-detail rows, so one update call
                            // writes them all.
                            updateComponentValues(commonDO,condition.getJSONObject("COMPONENT").getJSONArray("LAYOUT_DETAILS"),condition.getJSONObject("COMPONENT").optJSONArray("FIELD_VALUES"), reqDetails ,  ruleFieldValueId, filterId);
                        }
                        // Runs once per rule after every condition has been gathered; if any
                        // condition threw earlier, control has already left the method and this
                        // update never runs.
                        CommonUtil.getPersistenceLite().update(commonDO);
                    }
                    if(ruleObj.has("ASSIGN_VALUES")){
                        WritableDataObject commonDO = new WritableDataObject();
                        JSONArray values=ruleObj.getJSONArray("ASSIGN_VALUES");
                        int length = values.length();
                        Row row1 = null;
                        for(int j=0;j<length;j++){
                            JSONObject value = values.getJSONObject(j);
                            row1 = new Row("ADSTemplateRuleComponents");
                            // The component id comes from the nested COMPONENT_DETAILS object,
                            // while the field layout and entered values sit at the top level of
                            // the same entry.
                            row1.set("TEMPLATE_COMPONENT_ID", value.getJSONObject("COMPONENT_DETAILS").getLong("TEMPLATE_COMPONENT_ID") );
                            row1.set("RULE_ID", row.get("RULE_ID"));
                            // One-based order of assignments within the rule, taken from array
                            // position.
                            row1.set("PRIORITY", j+1);
                            commonDO.addRow(row1);
                            // A null rule-field-value id means no ADSTemplateRuleMapping rows;
                            // assigned values are tied to the rule only through the assign-values
                            // map id.
                            updateComponentValues(commonDO,value.getJSONArray("LAYOUT_DETAILS"),value.optJSONArray("FIELD_VALUES"), reqDetails , null, assignVal);

                        }
                        CommonUtil.getPersistenceLite().update(commonDO);
                    }
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Walks a layout tree and saves a value for each enabled and visible field that has one. It
     * uses the matching entry in fieldValues when that array is given, otherwise the field's own
     * VALUE or FORMAT_ID. It recurses into CHILD_GROUPS with the same arguments. Rows are only
     * added to dObj; the caller persists them.
     */
    private static void updateComponentValues(DataObject dObj,JSONArray comps,JSONArray fieldValues , JSONObject reqDetails , Object ruleFieldValueId , Long fieldValueMap) {
        try{
            Long templateId = reqDetails.getLong("TEMPLATE_ID");
            Long accountId = reqDetails.getLong("O365_ACCOUNT_ID");
            int len = comps.length();
            // A null fieldValues array counts as zero entries and switches the lookup to the field
            // object itself further down.
            int valLen = fieldValues != null ? fieldValues.length() : 0;
            JSONObject field = null;
            JSONObject valField = null;
            LayoutComponentGroupsImpl compsImpl = null;
            for(int i=0;i<len;i++){
                field = comps.getJSONObject(i);
                // Fields not both enabled and visible are skipped together with their
                // CHILD_GROUPS, because the recursion below sits inside this check.
                if(field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE")){
                    String value = null;
                    Long formatId = null;
                    String valueDisplayName = null;
                    if(fieldValues != null){
                        // The loop does not stop at the first match, so the last matching entry
                        // wins: with two entries for FIELD_ID 7 holding "a" then "b", value ends
                        // up "b".
                        for(int j=0;j<valLen;j++){
                            valField = fieldValues.getJSONObject(j);
                            // An entry only counts if it names this FIELD_ID and carries VALUE or
                            // FORMAT_ID; an entry with neither leaves value and formatId null.
                            if(valField.getLong("FIELD_ID") == field.getLong("FIELD_ID") && ( valField.has("VALUE") || valField.has("FORMAT_ID"))){
                                if(valField.has("FORMAT_ID")){
                                    formatId = valField.getLong("FORMAT_ID");
                                }
                                // optString without a default yields "" when VALUE is absent, so a
                                // match on FORMAT_ID alone still leaves value non-null.
                                value =valField.optString("VALUE");
                                valueDisplayName=valField.optString("PARAM_DISPLAY_VALUE");
                            }
                        }
                    }else{
                        // Without a separate values array, a field needs a non-empty VALUE or any
                        // FORMAT_ID; an empty VALUE and no FORMAT_ID means nothing is saved for
                        // it.
                        if((field.has("VALUE") && StringUtils.isNotEmpty(field.optString("VALUE",null))) || field.has("FORMAT_ID")){
                            if(field.has("FORMAT_ID")){
                                formatId = field.getLong("FORMAT_ID");
                            }
                            value = field.optString("VALUE");
                        }
                    }
                    if((value != null || formatId != null )){
                        // A named COMPONENT_HANDLER selects a specific component implementation;
                        // otherwise the base LayoutComponentGroupsImpl does the saving.
                        if(field.has("COMPONENT_HANDLER")){
                            compsImpl = LayoutComponentGroupsImpl.getComponent(field.optString("COMPONENT_HANDLER",null));
                        }else{
                            compsImpl = new LayoutComponentGroupsImpl();
                        }
                        if(field.has("DATA_TABLE_NAME")){
                            compsImpl.setDataTableName(field.optString("DATA_TABLE_NAME",null));
                        }
                        if(formatId != null){
                            compsImpl.setFormatId(formatId);
                        }
                        compsImpl.setAccountId(accountId);
                        compsImpl.setFieldId(field.getLong("FIELD_ID"));
                        compsImpl.setValueMapId(fieldValueMap);
                        compsImpl.setTemplateId(templateId);
                        // Usage scope is fixed at 1 for every value saved through this path, for
                        // both conditions and assignments.
                        compsImpl.setUsageScope(1);
                        
                        // The field's own PARAM_DISPLAY_VALUE is preferred; the one taken from the
                        // matching values entry is only the fallback.
                        Object fieldValId = compsImpl.saveValue(dObj, value,field.optString("PARAM_DISPLAY_VALUE",valueDisplayName));
                        // Only condition values pass a rule-field-value id, so only they get a
                        // mapping row pointing the condition at the saved value's id.
                        if(ruleFieldValueId != null){
                            Row row = new Row("ADSTemplateRuleMapping");
                            row.set("RULE_FIELD_VALUE_ID", ruleFieldValueId);
                            row.set("FIELD_VALUES_ID", fieldValId);
                            dObj.addRow(row);
                        }
                    }
                    if(field.has("CHILD_GROUPS")){
                        // Child groups inherit the same values array, map id and condition link,
                        // so nested fields are saved into the same map as their parent.
                        updateComponentValues(dObj, field.getJSONArray("CHILD_GROUPS"), fieldValues, reqDetails,  ruleFieldValueId,  fieldValueMap);
                    }
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the JSON rule list for a template, ordered by PRIORITY, with each condition's
     * component and stored values and each assignment's component and stored values. On any
     * exception it returns the rules built so far, possibly an empty array.
     */
    public static JSONArray getRulesArray(Long templateId , Long accId ) {
        JSONArray rulesArray = new JSONArray();
        JSONObject rule = null;
        try{
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateRules");
            tables.add("ADSTemplateRuleInputDetails");
            tables.add("ADSTemplateRuleComponents");
            tables.add("ADSTemplateRuleMapping");
            List<String> optional = new ArrayList<>();
            optional.add("ADSTemplateRuleInputDetails");
            optional.add("ADSTemplateRuleComponents");
            optional.add("ADSTemplateRuleMapping");
            // Child tables are listed as optional so a rule with no conditions, assignments or
            // mappings is still returned.
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateRules", "TEMPLATE_ID"), templateId, 0));
            if(!dObj.isEmpty()){
                dObj.sortRows("ADSTemplateRules", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateRules", "PRIORITY"),true)});
                Iterator<Row> rows = dObj.getRows("ADSTemplateRules");
                while(rows.hasNext()){
                    Row row = rows.next();
                    rule = new JSONObject();
                    rule.put("RULE_NAME", row.get("RULE_NAME"));
                    // IS_DISABLED is copied back as stored; validate skips rules where it is true.
                    rule.put("IS_DISABLED",row.get("IS_DISABLED"));
                    Long ruleId = (Long) row.get("RULE_ID");
                    // Reused across all conditions and assignments of one rule; FIELD_VALUE_MAP_ID
                    // and TEMPLATE_COMPONENT_ID are overwritten before each UIBuilder.getComponent
                    // call.
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("TEMPLATE_ID", templateId);
                    requestObj.put("O365_ACCOUNT_ID", accId);
                    JSONObject component=null;
                    if(row.get("RULE_CONDITIONS") != null){
                        Long conditionsMapId = (Long) row.get("RULE_CONDITIONS");
                        requestObj.put("FIELD_VALUE_MAP_ID", conditionsMapId);
                        // Sorting by CONDITION_INDEX restores the order in which addRules numbered
                        // the conditions, which matters because validate combines them left to
                        // right.
                        dObj.sortRows("ADSTemplateRuleInputDetails", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateRuleInputDetails", "CONDITION_INDEX"),true)});
                        // Only the input-detail rows of the current rule are taken from the shared
                        // DataObject that holds the rows of every rule.
                        Iterator<Row> ruleInputs = dObj.getRows("ADSTemplateRuleInputDetails", new Criteria(Column.getColumn("ADSTemplateRuleInputDetails", "RULE_ID"), ruleId, 0));
                        JSONArray conditions = new JSONArray();
                        while(ruleInputs.hasNext()){
                            Row ruleInput = ruleInputs.next();
                            JSONObject condition = new JSONObject();
                            Long componentId= (Long)ruleInput.get("TEMPLATE_COMPONENT_ID");
                            requestObj.put("TEMPLATE_COMPONENT_ID", componentId);
                            condition.put("TEMPLATE_COMPONENT_ID", componentId);
                            condition.put("QUERY_CONST", ruleInput.get("QUERY_CONST"));
                            // Reverses the boolean stored by addRules: true becomes AND_OR 0
                            // ("and"), false becomes 1 ("or").
                            condition.put("AND_OR", ((Boolean)ruleInput.get("CONDITION")).booleanValue() ? 0 : 1 );
                            component = UIBuilder.getComponent(requestObj);
                            List<String> compTable = new ArrayList<>();
                            compTable.add("ADSTemplateRuleMapping");
                            compTable.add("ADSTemplateCompDefinition");
                            compTable.add("ADSTemplateFieldValues");
                            compTable.add("ADSUIComponents");
                            compTable.addAll(DBConstants.getTemplateTables());
                            List<String> compOptional = new ArrayList<>();
                            compOptional.add("ADSUIComponents");
                            compOptional.addAll(DBConstants.getTemplateTables());
                            // A condition's values are found through its mapping rows, keyed by
                            // the condition's RULE_FIELD_VALUE_ID, not by component id.
                            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRuleMapping", "RULE_FIELD_VALUE_ID"), ruleInput.get("RULE_FIELD_VALUE_ID"), 0);
                            DataObject compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);
                            // The values are read from the conditions map of this rule, so an
                            // assignment map with the same component does not leak in.
                            component.put("FIELD_VALUES", getFieldValues(compDO, templateId,conditionsMapId));
                            condition.put("COMPONENT", component);
                            conditions.put(condition);
                        }
                        rule.put("CONDITIONS", conditions);
                    }
                    if(row.get("ASSIGN_VALUES") != null){
                        Long fieldValueMapId = (Long) row.get("ASSIGN_VALUES");
                        requestObj.put("FIELD_VALUE_MAP_ID", fieldValueMapId);
                        JSONArray assignVals = new JSONArray();
                        // Assignment rows for this rule are taken in the order the shared
                        // DataObject returns them.
                        Iterator<Row> ruleComponents = dObj.getRows("ADSTemplateRuleComponents", new Criteria(Column.getColumn("ADSTemplateRuleComponents", "RULE_ID"), ruleId, 0));
                        while(ruleComponents.hasNext()){
                            Row row1 = ruleComponents.next();
                            Long componentId = (Long)row1.get("TEMPLATE_COMPONENT_ID");
                            requestObj.put("TEMPLATE_COMPONENT_ID", componentId);
                            component = UIBuilder.getComponent(requestObj);
                            List<String> compTable = new ArrayList<>();
                            compTable.add("ADSTemplateCompMapping");
                            compTable.add("ADSTemplateCompDefinition");
                            compTable.add("ADSTemplateFieldValues");
                            compTable.add("ADSUIComponents");
                            compTable.addAll(DBConstants.getTemplateTables());
                            List<String> compOptional = new ArrayList<>();
                            compOptional.add("ADSUIComponents");
                            compOptional.addAll(DBConstants.getTemplateTables());
                            // Assignment values are found by component id together with the rule's
                            // assign-values map id, since they have no per-rule mapping rows.
                            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), componentId, 0)
                                    .and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), fieldValueMapId, 0));
                            DataObject compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);
                            component.put("FIELD_VALUES", getFieldValues(compDO, templateId,fieldValueMapId));
                            assignVals.put(component);
                        }
                        rule.put("ASSIGN_VALUES", assignVals);
                    }
                    rulesArray.put(rule);
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return rulesArray;
    }
    
    /**
     * Builds one JSON object per ADSTemplateCompDefinition row in compDO, holding field id,
     * parameter name, data type, value and display value. Each row is read through the component
     * handler named by its UI component, or the base implementation when it has none. An exception
     * ends the loop and the objects built so far are returned.
     */
    private static JSONArray getFieldValues(DataObject compDO , Long templateId ,Long valueMapId){
        JSONArray fieldValues = new JSONArray();
        try{
            JSONObject fieldObj = null;
            Iterator<Row> fields = compDO.getRows("ADSTemplateCompDefinition");
            while(fields.hasNext()){
                fieldObj = new JSONObject();
                Row field = fields.next();
                // The definition's UNIQUE_ID is used as the FIELD_ID, which is the key
                // updateComponentValues and validateComponent match on.
                Long fieldId = (Long) field.get("UNIQUE_ID");
                LayoutComponentGroupsImpl comps = null;
                String compHandler=null;
                if(field.get("UI_COMPONENT_ID") != null){
                    Row uiCompRow = compDO.getRow("ADSUIComponents" , new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), field.get("UI_COMPONENT_ID"), 0));
                    // The UI component row is looked up inside compDO, so it must have been loaded
                    // there; if it is missing, the call on a null row throws and ends the loop.
                    comps = LayoutComponentGroupsImpl.getComponent((String)uiCompRow.get("COMPONENT_HANDLER"));
                    compHandler=(String)uiCompRow.get("COMPONENT_HANDLER");
                    fieldObj.put("COMPONENT_HANDLER", uiCompRow.get("COMPONENT_HANDLER"));
                    if(uiCompRow.get("DATA_TABLE_NAME") != null){
                        fieldObj.put("DATA_TABLE_NAME",uiCompRow.get("DATA_TABLE_NAME") );
                        comps.setDataTableName((String)uiCompRow.get("DATA_TABLE_NAME"));

                    }
                }else{
                    comps = new LayoutComponentGroupsImpl();
                }
                // Field, template and map ids tell the component which stored value inside compDO
                // belongs to this field.
                comps.setFieldId(fieldId);
                comps.setTemplateId(templateId);
                comps.setValueMapId(valueMapId);

                fieldObj.put("FIELD_ID", fieldId);
                fieldObj.put("PARAM_NAME", field.get("PARAM_NAME"));
                fieldObj.put("DATA_TYPE", field.get("DATA_TYPE"));
                fieldObj.put("VALUE", comps.getValue(compDO));
                // Naming-format fields replace fieldObj with the object returned by
                // getFormatDetails, so only keys present in that object are kept for the display
                // value added next.
                if(compHandler != null && compHandler.endsWith("NamingFormatComponent")){
                    fieldObj = ((NamingFormatComponent)comps).getFormatDetails(fieldObj);
                }
                // Set after the naming-format step so the display value lands on the object that
                // is actually added to the array.
                fieldObj.put("PARAM_DISPLAY_VALUE", comps.getDisplayValue(compDO));
                fieldValues.put(fieldObj);
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return fieldValues;
    }

    /**
     * Runs rules in order against values. Enabled rules whose conditions hold, or that have none,
     * write each assigned field through TaskInputPreprocessor.processField, which receives values
     * and modifiedValues.
     */
    public static void validate(JSONArray ruleArray, JSONObject values,Hashtable<String,String> modifiedValues) {
        JSONObject ruleObj;
        try{
            JSONObject condition;
            JSONObject value,component,field;
            // Conditions are evaluated against originalValues, made before the loop, while
            // assignments are written into values.
            JSONObject originalValues = JSONUtil.clone(values);
            int queryConst;
            for(int i=0;i<ruleArray.length();i++){
                ruleObj = ruleArray.getJSONObject(i);
                if(!ruleObj.optBoolean("IS_DISABLED")){
                    // Stays null when a rule has no conditions, which the check below treats as a
                    // match, so such a rule always assigns.
                    Boolean result = null;
                    logger.log(Level.FINE, "going to process rule "+ ruleObj);
                    if(ruleObj.has("CONDITIONS")){
                        JSONArray conditions=ruleObj.getJSONArray("CONDITIONS");
                        // Conditions combine strictly left to right with no precedence, and the
                        // first condition's AND_OR is ignored. With results true, false (and),
                        // true (or): true && false = false, then false || true = true.
                        for(int j=0;j<conditions.length();j++){
                            condition = conditions.getJSONObject(j);
                            component=condition.getJSONObject("COMPONENT");
                            queryConst = condition.optInt("QUERY_CONST");
                            boolean isAnd = condition.optInt("AND_OR") == 0;
                            Boolean compResult = validateComponent(
                                    component.getJSONArray("FIELD_VALUES"),
                                    queryConst,originalValues);
                            if(result == null){
                                result = compResult;
                            }else{
                                if(isAnd){
                                    result = result && compResult;
                                }else{
                                    result = result || compResult;
                                }
                            }
                        }
                    }
                    // A null result means no conditions, so the assignments run unconditionally
                    // for enabled rules.
                    if(result == null || result){
                        if(ruleObj.has("ASSIGN_VALUES")){
                            logger.log(Level.FINE, ruleObj + " SUCCESS ");
                            JSONArray assignValues=ruleObj.getJSONArray("ASSIGN_VALUES");
                            int length = assignValues.length();
                            JSONArray fieldValues;
                            for(int j=0;j<length;j++){
                                value=assignValues.getJSONObject(j);
                                fieldValues = value.getJSONArray("FIELD_VALUES");
                                int len = fieldValues.length();
                                for(int k=0;k<len;k++){
                                    field=fieldValues.getJSONObject(k);
                                    // The final true argument is passed for every assigned field;
                                    // the log line after it reads back from values what the field
                                    // now holds.
                                    TaskInputPreprocessor.processField(field, values,modifiedValues,true);
                                    logger.log(Level.FINE, "UPDATED " + field.optString("PARAM_NAME",null) + " to "+values.optString(field.optString("PARAM_NAME",null),""));
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Returns true only if every field with a non-empty VALUE passes its component's validate
     * against the matching input value. Fields with an empty VALUE are skipped, so a component
     * with no entered values returns true. If an exception is thrown, the result reached so far is
     * returned.
     */
    private static Boolean validateComponent(JSONArray fields, int queryConst, JSONObject vales) {
        Boolean result = Boolean.TRUE;
        try{
            int len = fields.length();
            JSONObject field;
            for(int i=0;i<len;i++){
                field=fields.getJSONObject(i);
                if(field.has("VALUE") && StringUtils.isNotEmpty(field.optString("VALUE",null))){
                    LayoutComponentGroupsImpl compsImpl;
                    if(field.has("COMPONENT_HANDLER")){
                        // The handler named on the field decides how the comparison is done;
                        // without one the base implementation is used.
                        compsImpl = LayoutComponentGroupsImpl.getComponent(field.optString("COMPONENT_HANDLER",null));
                    }else{
                        compsImpl = new LayoutComponentGroupsImpl();
                    }
                    if(field.has("DATA_TABLE_NAME")){
                        compsImpl.setDataTableName(field.optString("DATA_TABLE_NAME",null));
                    }
                    if(field.has("FORMAT_ID")){
                        compsImpl.setFormatId(field.getLong("FORMAT_ID"));
                    }
                    // PARAM_NAME is passed through the data-table-name setter only when the field
                    // has no DATA_TABLE_NAME of its own.
                    if(!field.has("DATA_TABLE_NAME")){
                        compsImpl.setDataTableName(field.optString("PARAM_NAME",null));
                    }
                    // The FIELD_ID is required here; a field without it throws, the loop ends and
                    // the result so far is returned.
                    compsImpl.setFieldId(field.getLong("FIELD_ID"));
                    // Once result is false, && skips the validate call for later fields. The
                    // compared input is the entry in vales under the field's PARAM_NAME, or ""
                    // when that key is absent.
                    result = result && compsImpl.validate(field.optString("VALUE",null), queryConst,vales.optString(field.optString("PARAM_NAME",null),""));
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Builds a Rule per entry with a nested "and"/"or" pattern over numbered conditions, then logs
     * it. It writes INDEX and, on the first condition, COMPONENT_CONDITIONS into the given JSON,
     * so the input array is changed.
     */
    public static void constructRule(Long templateId, JSONArray ruleArray) {
        try{
            JSONObject ruleObj ;
            int len = ruleArray.length();
            for(int i=0;i<len;i++){
                ruleObj = ruleArray.getJSONObject(i);
                JSONObject profileDetails = new JSONObject();
                // Rules without RULE_NAME fall back to the fixed name "Template Rule ", which is
                // also used for the display name and description.
                profileDetails.put("RULE_NAME", ruleObj.optString("RULE_NAME","Template Rule "));
                profileDetails.put("RULE_DISPLAY_NAME", profileDetails.opt("RULE_NAME"));
                profileDetails.put("RULE_DESCRIPTION", profileDetails.opt("RULE_NAME"));
                JSONArray conditionsArray = new JSONArray();
                Rule rule = new Rule(ruleObj.optString("RULE_NAME","Template Rule "));
                Condition conditionObj;
                if(ruleObj.has("CONDITIONS")){
                    JSONArray conditions=ruleObj.getJSONArray("CONDITIONS");
                    JSONObject condition,component;
                    String criteriaPattern;
                    String pattern = null;
                    // Carries the next free condition number from one condition to the next, so
                    // numbers keep running across the whole rule instead of restarting per
                    // condition.
                    int prevIndex = 1;
                    for(int j=0;j<conditions.length();j++){
                        criteriaPattern=null;
                        condition = conditions.getJSONObject(j);
                        if(j==0){
                        condition.put("INDEX", 1);
                        condition.put("COMPONENT_CONDITIONS", new JSONArray());
                        }else{
                        condition.put("INDEX", prevIndex);
                        }
                        component=condition.getJSONObject("COMPONENT");
                        // criteriaPattern is reset to null for each condition, so the helper
                        // starts a fresh "(n) and (m)" list for this condition's fields only.
                        criteriaPattern = constructComponentCondition( 
                                component.getJSONArray("LAYOUT_DETAILS"),
                                condition,criteriaPattern,      conditionsArray);
                        // The helper has advanced INDEX once per valued field, so this is the
                        // first number for the next condition.
                        prevIndex = condition.getInt("INDEX");
                        if(StringUtils.isEmpty(pattern)){
                            pattern = "("+criteriaPattern+")";
                        }else{
                            // Each new condition wraps everything so far, using this condition's
                            // AND_OR as the joiner. For two valued fields, then one field with
                            // AND_OR 1, the result is " ( ((1) and (2)) or (3) )".
                            pattern = " ( " + pattern + (  condition.optInt("AND_OR",0) == 0 ? " and " : " or " ) +  criteriaPattern + " )";
                        }
                    }
                    profileDetails.put("CRITERIA_PATTERN", pattern);
                    rule.setErrorMsg("Error");
                    rule.setRulePattern(pattern);
                    for(int j=0;j<conditionsArray.length();j++){
                        condition = conditionsArray.getJSONObject(j);
                        // One Condition per valued field collected by the helper, in the same
                        // order the pattern numbers were handed out.
                        conditionObj = new Condition(String.valueOf(j), condition.optString("ATTRIBUTE",null), condition.getInt("QUERY_CONSTANT"), condition.get("FILTER_VALUE"), "ERROR");
                        conditionObj.setFilterCondition(condition.optBoolean("FILTER_CONDITION"));
                        conditionObj.setDataType(condition.getInt("DATA_TYPE"));
                        rule.addCondition(conditionObj);
                    }
                }
                CommonConstants.logger.log(Level.INFO, "Rule ::"+ rule.toString());
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Walks a layout tree depth first and adds one condition entry per field with a non-empty
     * VALUE. It copies QUERY_CONST and the and/or flag from the parent condition, and joins the
     * fields with " and " using the running INDEX from parentCondition. It returns the pattern
     * extended with these fields.
     */
    private static String constructComponentCondition( JSONArray comps, 
            JSONObject parentCondition  
            , String criteriaPattern , JSONArray conditionsArray) {
        JSONObject field;
        try{
            int len = comps.length();
            JSONObject condition;
            for(int i=0;i<len;i++){
                field=comps.getJSONObject(i);
                // Fields with an empty VALUE get no condition and no number, but their
                // CHILD_GROUPS are still walked below.
                if(field.has("VALUE") && StringUtils.isNotEmpty(field.optString("VALUE",null))){
                    condition =  new JSONObject();
                    condition.put("ATTRIBUTE", field.get("PARAM_NAME"));
                    condition.put("COLUMN_NAME", field.get("PARAM_NAME"));
                    condition.put("QUERY_CONSTANT", parentCondition.get("QUERY_CONST"));
                    condition.put("COLUMN_TYPE", field.get("DATA_TYPE"));
                    condition.put("FILTER_VALUE", field.get("VALUE"));
                    // The and/or flag of the whole parent condition is copied to each of its
                    // fields: true when AND_OR is 0 or absent.
                    condition.put("FILTER_CONDITION", parentCondition.optInt("AND_OR") == 0);

                    if(StringUtils.isEmpty(criteriaPattern)){
                        // The first valued field starts the list, e.g. "(3)" when INDEX is 3;
                        // later fields append " and (4)" and so on.
                        criteriaPattern = "(" + (parentCondition.optInt("INDEX",1)) + ")";
                    }else{
                       criteriaPattern = criteriaPattern +  " and " +"("+ (parentCondition.optInt("INDEX",1)) + ")" ; 
                    }
                    //На этой точке идет +1
                    parentCondition.put("INDEX", parentCondition.optInt("INDEX",1) + 1 );
                    conditionsArray.put(condition);
                }
                if(field.has("CHILD_GROUPS")){
                    // The pattern so far is passed into the recursion and its return value
                    // replaces it, so child fields are appended in depth-first order with
                    // continuing numbers.
                    criteriaPattern = constructComponentCondition(field.getJSONArray("CHILD_GROUPS"),   parentCondition,  criteriaPattern ,conditionsArray);
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        // Stays null when neither the fields nor their children have a value.
        return criteriaPattern;
    } 
}
