/*
 * Holds a rule that assigns preset values to template components. A rule can be loaded by id from
 * the database, from an already fetched DataObject, or from a JSON object; it is written back with
 * saveRule and turned back into JSON with toJSON. Each init method appends to assignValuesList
 * without clearing it, so calling init twice on one instance gives duplicate components. At form
 * time, assignValues and revertValues apply or undo the rule's component values on a container,
 * and use a shared unModifiedComponents set to decide which components they may touch.
 */
package com.calvodex.ads.fw.common.templates.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateRule
{
    public Long ruleId;
    public String ruleName;
    public String description;
    public Long criteriaId;
    public Long ruleTypeId;
    /**
     * Id of the value map that stores the rule's assigned values; component init reads values
     * under it and saveUIComponentValues writes them under it.
     */
    public Long valueMapId;
    /**
     * Components whose values this rule assigns, in load order; every other method in the class
     * iterates this list.
     */
    public ArrayList<TemplateComponent> assignValuesList = new ArrayList<TemplateComponent>();


    /**
     * valueMapId is set before the component loop because each component's init reads its rule
     * values under that map id.
     */
    public void init(DataObject dObj, Row ruleRow, LayoutDataProvider layoutDataProvider, ADSResourceBundle rb) throws Exception {
        this.ruleId = (Long) ruleRow.get("RULE_ID");
        this.ruleName = (String) ruleRow.get("RULE_NAME");
        this.description = (String) ruleRow.get("DESCRIPTION");
        this.ruleTypeId = (Long) ruleRow.get("RULE_TYPE_ID");
        this.criteriaId = (Long) ruleRow.get("CRITERIA_ID");

        this.valueMapId = (Long) ruleRow.get("ASSIGN_VALUE_MAP_ID");

        // Filters rows already held in dObj, so the caller must have fetched
        // ADSTemplateRuleAssignComponents and ADSTemplateComponents for this rule, as init(Long)
        // does.
        final Iterator<Row> ruleComponents = dObj.getRows("ADSTemplateRuleAssignComponents", new Criteria(Column.getColumn("ADSTemplateRuleAssignComponents", "RULE_ID"), ruleRow.get("RULE_ID"), QueryConstants.EQUAL));
        while (ruleComponents.hasNext()){
            final Row ruleComponent = ruleComponents.next();
            final Long templateComponentId = (Long)ruleComponent.get("TEMPLATE_COMPONENT_ID");
            final Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), templateComponentId, QueryConstants.EQUAL);
            final Row componentRow = dObj.getRow("ADSTemplateComponents",criteria);
            final TemplateComponent templateComponent = this.getTemplateComponent(componentRow);
            // The layout provider is set before init so the component's own init can use it.
            templateComponent.setLayoutDataProvider(layoutDataProvider);
            templateComponent.init(dObj, componentRow, rb, this.valueMapId);
            this.assignValuesList.add(templateComponent);
        }
    }

    protected TemplateComponent getTemplateComponent(final Row compRow) throws Exception {
        final String dataHandlerClass = (String) compRow.get("COMPONENT_HANDLER_CLASS");
        return getTemplateComponent(dataHandlerClass);
    }

    /**
     * A null class name gives the base TemplateComponent; otherwise the named class is loaded and
     * built through its no-arg constructor, and a class that is not a TemplateComponent fails the
     * cast with ClassCastException.
     */
    public static TemplateComponent getTemplateComponent(final String handlerClass) throws Exception {
        final TemplateComponent templateComponent;
        if (handlerClass == null) {
            templateComponent = new TemplateComponent();
        }
        else {
            templateComponent = (TemplateComponent) Class.forName(handlerClass).newInstance();
        }
        return templateComponent;
    }

    protected TemplateComponent getTemplateComponent() {
        return new TemplateComponent();
    }

    /**
     * Only components that are both in the container and still in unModifiedComponents are filled,
     * and never ones holding a user value. When fillRuleValues reports a change, the id is removed
     * from the set, so later rules in the same pass skip it. Example: with the set {5, 7} and a
     * rule assigning 5 and 9, only 5 is filled if 9 is not in the set, and the set becomes {7}.
     */
    public void assignValues(final ADSTemplateComponentContainer componentContainer, final HashSet<Long> unModifiedComponents, final JSONObject attrVsValue, HashMap<Long, String> rulesAttrList) throws Exception {
        for (final TemplateComponent assignValueComp : this.assignValuesList) {
            final Long compId = assignValueComp.templateComponentId;
            if (componentContainer.containsKey(compId) && unModifiedComponents.contains(compId)) {
                final TemplateComponent templateComp = componentContainer.get(compId);
                if (!templateComp.isUserValue() && templateComp.fillRuleValues(assignValueComp)) {
                    updateAttributeValues(templateComp, attrVsValue, rulesAttrList);
                    unModifiedComponents.remove(templateComp.getTemplateComponentId());
                }
            }
        }
    }

    /**
     * Undoes rule values only for components still listed in unModifiedComponents and not holding
     * a user value; the set itself is left unchanged.
     */
    public void revertValues(final ADSTemplateComponentContainer componentContainer, final HashSet<Long> unModifiedComponents, final JSONObject attrVsValue, HashMap<Long, String> rulesAttrList) throws Exception {
        for (final TemplateComponent assignValueComp : this.assignValuesList) {
            if (componentContainer.containsKey(assignValueComp.templateComponentId)) {
                final TemplateComponent templateComp = componentContainer.get(assignValueComp.templateComponentId);
                if (!templateComp.isUserValue() && unModifiedComponents.contains(templateComp.templateComponentId)) {
                    templateComp.revertRuleValues();
                    updateAttributeValues(templateComp,attrVsValue, rulesAttrList);
                }
            }
        }
    }


    /**
     * optLong yields 0 for absent ids, so missing keys become 0L rather than null. The rule name
     * has runs of whitespace collapsed and is trimmed: "  Weekly   sync " becomes "Weekly sync".
     * DESCRIPTION stays null when absent.
     */
    public void init(final JSONObject ruleObj) throws Exception {
        this.ruleId = ruleObj.optLong("RULE_ID");
        ruleName = ruleObj.optString("RULE_NAME", "").replaceAll("\\s+", " ").trim();
        description = ruleObj.optString("DESCRIPTION", null);

        this.criteriaId = ruleObj.optLong("CRITERIA_ID");
        this.ruleTypeId = ruleObj.optLong("RULE_TYPE_ID");
        this.valueMapId = ruleObj.optLong("VALUE_MAP_ID");

        final JSONArray compJsonArray = ruleObj.optJSONArray("ASSIGN_COMPS_LIST");
        // The provider is built first so that its component-to-handler map can pick each
        // component's class; a component missing from the map gets a null handler and so becomes
        // the base TemplateComponent.
        final LayoutDataProvider layoutDataProvider = getLayoutDataProvider(compJsonArray);
        // A missing ASSIGN_COMPS_LIST leaves compJsonArray null, and the provider build above then
        // throws NullPointerException.
        for (final Object comp : compJsonArray){
            final JSONObject compObject = (JSONObject) comp;
            final HashMap<Long, String> componentVsHandlerMap = layoutDataProvider.getComponentVsHandlerMap();
            final long compID = compObject.getLong("TEMPLATE_COMPONENT_ID");
            final String handlerClass = componentVsHandlerMap.get(compID);
            final TemplateComponent templateComponent = getTemplateComponent(handlerClass);
            templateComponent.setLayoutDataProvider(layoutDataProvider);
            templateComponent.init(compObject);
            this.assignValuesList.add(templateComponent);
        }
    }

    /*
         Builds a layout data provider from the component ids and UI component ids (including nested child groups) in the given JSON list.
    */
    private LayoutDataProvider getLayoutDataProvider(final JSONArray compJsonArray){
        // Component ids keep array order, and UI component ids are flattened depth-first. Example:
        // UI_COMPONENTS [{10 with CHILD_GROUPS [{11}]}, {12}] yields [10, 11, 12]. Each entry must
        // carry UI_COMPONENTS, or getJSONArray throws.
        final ArrayList<Long> compIds = new ArrayList<>();
        final ArrayList<Long> uiComponentIDs = new ArrayList<>();
        for (final Object compObject : compJsonArray){
            final JSONObject comp = (JSONObject) compObject;
            compIds.add(comp.getLong("TEMPLATE_COMPONENT_ID"));
            final JSONArray layoutList = comp.getJSONArray("UI_COMPONENTS");
            for (int n=0; n<layoutList.length(); n++){
                final JSONObject layout = layoutList.getJSONObject(n);
                uiComponentIDs.add(layout.getLong("UI_COMPONENT_DEFINITION_ID"));
                if(layout.optJSONArray("CHILD_GROUPS") != null){
                    addChildGroupsFieldIds(layout.optJSONArray("CHILD_GROUPS"),uiComponentIDs);
                }
            }
        }
        // Goes through the overridable factory so a subclass can supply its own provider type.
        final LayoutDataProvider layoutDataProvider = getLayoutDataProvider();
        layoutDataProvider.uiComponentIDs = uiComponentIDs;
        layoutDataProvider.componentIds = compIds;
        return layoutDataProvider;
    }

    protected LayoutDataProvider getLayoutDataProvider() {
        return new LayoutDataProvider();
    }

    /**
     * Appends each child group's id before recursing into its own CHILD_GROUPS, so nested ids
     * follow their parent in pre-order.
     */
    private void addChildGroupsFieldIds(JSONArray childGroups, ArrayList<Long> layoutIDList) {
        for(int i=0;i<childGroups.length();i++){
            final JSONObject childGroup = childGroups.getJSONObject(i);
            layoutIDList.add(childGroup.getLong("UI_COMPONENT_DEFINITION_ID"));
            if(childGroup.optJSONArray("CHILD_GROUPS") != null){
                addChildGroupsFieldIds(childGroup.optJSONArray("CHILD_GROUPS"),layoutIDList);
            }
        }
    }

    /**
     * Fetches the rule row and its related tables in one query filtered by RULE_ID. Every table
     * except ADSTemplateRule is passed as optional. An empty result leaves only ruleId set and
     * assignValuesList untouched.
     */
    public void init(final Long ruleId) throws Exception {
        this.ruleId = ruleId;
        final List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateRule");
        tables.add("ADSTemplateRuleAssignComponents");
        tables.add("ADSTemplateComponents");
        tables.add("ADSTemplateCompMapping");
        tables.add("ADSTemplateCompDefinition");
        tables.add("ADSTemplateCompDefaultValues");
        tables.add("ADSUIComponents");

        final List<String> optional = new ArrayList<>();
        optional.add("ADSTemplateRuleAssignComponents");
        optional.add("ADSTemplateComponents");
        optional.add("ADSTemplateCompMapping");
        optional.add("ADSTemplateCompDefinition");
        optional.add("ADSTemplateCompDefaultValues");
        optional.add("ADSUIComponents");

        final DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateRule", "RULE_ID"), ruleId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            final Row ruleRow = dObj.getFirstRow("ADSTemplateRule");
            this.init(dObj, ruleRow, this.getLayoutDataProvider(), I18N.getInstance().getBundle());
        }
    }

    /**
     * Runs in two writes: first the rule row, and for a new rule also a fresh value map row; then
     * the component assignments and their values in a second DataObject.
     */
    public void saveRule() throws Exception {
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateRule", new Criteria(Column.getColumn("ADSTemplateRule", "RULE_ID"), ruleId, QueryConstants.EQUAL));
        final Row row = dataObject.isEmpty() ? new Row("ADSTemplateRule") : dataObject.getRow("ADSTemplateRule");
        row.set("RULE_NAME", ruleName);
        row.set("DESCRIPTION", description);
        row.set("CRITERIA_ID", criteriaId);
        row.set("RULE_TYPE_ID", ruleTypeId);
        if (dataObject.isEmpty()){
            final Row assignRow = new Row("ADSTemplateValueMap");
            // A new rule gets a new ADSTemplateValueMap row, and the rule row is linked to that
            // row's FIELD_VALUE_MAP_ID.
            row.set("ASSIGN_VALUE_MAP_ID", assignRow.get("FIELD_VALUE_MAP_ID"));
            dataObject.addRow(assignRow);
            dataObject.addRow(row);
        }
        else {
            row.set("ASSIGN_VALUE_MAP_ID", this.valueMapId);
            dataObject.updateRow(row);
            // For an existing rule the old field values and component assignments are deleted, so
            // components dropped from the rule leave no stale rows before the list is rewritten
            // below.
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, QueryConstants.EQUAL));
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateRuleAssignComponents", "RULE_ID"), ruleId, QueryConstants.EQUAL));
        }
        // The first write must finish before RULE_ID and ASSIGN_VALUE_MAP_ID are read back from
        // the row for the component rows.
        CommonUtil.getPersistence(new boolean[0]).update(dataObject);

        dataObject = new WritableDataObject();
        this.ruleId = (Long) row.get("RULE_ID");
        this.valueMapId = (dataObject.isEmpty()) ?(Long)row.get("ASSIGN_VALUE_MAP_ID") : this.valueMapId;
        // Each component gets one assignment row and adds its own value rows under valueMapId; all
        // of them are stored by the single add call below.
        for (final TemplateComponent comp : assignValuesList){
            final Row ruleCompRow = new Row("ADSTemplateRuleAssignComponents");
            ruleCompRow.set("TEMPLATE_COMPONENT_ID", comp.templateComponentId);
            ruleCompRow.set("RULE_ID", ruleId);
            dataObject.addRow(ruleCompRow);
            comp.saveUIComponentValues(dataObject, valueMapId);
        }

        CommonUtil.getPersistenceLite().add(dataObject);
    }

    /**
     * Uses the same top-level keys that init(JSONObject) reads, with each component serialized by
     * its own toJSONObject.
     */
    public JSONObject toJSON() throws Exception {
        final JSONObject result = new JSONObject();
        result.put("RULE_ID", ruleId);
        result.put("RULE_NAME", ruleName);
        result.put("DESCRIPTION", description);
        result.put("CRITERIA_ID", criteriaId);
        result.put("RULE_TYPE_ID", ruleTypeId);
        result.put("VALUE_MAP_ID", valueMapId);

        final JSONArray compList = new JSONArray();
        for (final TemplateComponent comp : assignValuesList){
            compList.put(comp.toJSONObject());
        }
        result.put("ASSIGN_COMPS_LIST", compList);
        return result;
    }

    /**
     * Ids follow assignValuesList order, and duplicates are kept.
     */
    public ArrayList<Long> getAssignCompList(){
        final ArrayList<Long> componentIDs = new ArrayList<>();
        for (final TemplateComponent templateComponent: assignValuesList){
            componentIDs.add(templateComponent.getTemplateComponentId());
        }
        return componentIDs;
    }

    // Placeholder for updating attribute values; subclasses override it where needed.
    public void updateAttributeValues(TemplateComponent templateComponent, JSONObject attrVsValue, HashMap<Long, String> rulesAttrList) throws Exception {

    }  
}
