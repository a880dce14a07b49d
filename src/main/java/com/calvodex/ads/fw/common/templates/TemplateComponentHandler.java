/*
 * Builds template component objects from stored definition rows or from JSON, and loads, saves and
 * deletes their field values. On the read path, getComponentDataObject loads all requested
 * definitions and their optional related tables into one DataObject. getTemplateComponents then
 * picks each component's row from it and instantiates the handler class named by
 * COMPONENT_HANDLER_CLASS, or the base TemplateComponent. getComponentValuesDO loads stored values
 * by value map id. On the write path, initTemplateComponents builds components from JSON, and
 * saveValues validates them before writing one ADSTemplateValueMap row per component, plus its
 * values, in a single update.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.validation.ADSComponentValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so separate instances behave the same.
 */
public class TemplateComponentHandler {

    public static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Returns a new object on every call rather than a shared one; this is harmless because the
     * class keeps no state.
     */
    public static TemplateComponentHandler getInstance() {
        return new TemplateComponentHandler();
    }
    /**
     * @param componentDetails with COMPONENT_ID and VALUE_MAP_ID properties
     * @return templateComponents data objects of components
     */
    public ArrayList<TemplateComponent> getTemplateComponentList(ArrayList<HashMap<String, Object>> componentDetails) throws Exception {

        // componentIDs gets one entry per detail, but valueMapIds skips details without
        // VALUE_MAP_ID, so its indices need not match componentDetails; the last loop reads the id
        // from each detail again for that reason.
        ArrayList<Long> componentIDs = new ArrayList<>();
        ArrayList<Long> valueMapIds = new ArrayList<>();
        for (HashMap<String, Object> componentDetail : componentDetails) {
            componentIDs.add((Long) componentDetail.get("COMPONENT_ID"));
            Long valueMapId = (Long) componentDetail.get("VALUE_MAP_ID");
            if (valueMapId != null) {
                valueMapIds.add(valueMapId);
            }
        }
        LayoutDataProvider layoutDataProvider = getLayoutDataProvider();
        // All definitions are fetched in one query, and each component below looks up its rows in
        // this shared DataObject; a null componentParams means no template-specific property
        // filtering and no extended tables.
        DataObject compDO = getComponentDataObject(componentIDs, null);
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        ArrayList<TemplateComponent> components = new ArrayList<>();
        for (HashMap<String, Object> componentDetail : componentDetails) {
            Long componentId = (Long) componentDetail.get("COMPONENT_ID");
            ArrayList<Long> componentIDList = new ArrayList<>();
            componentIDList.add(componentId);
            // Called with a one-element list so that components keeps the order of
            // componentDetails, duplicates included; details with ids [7, 7] give two separate
            // components initialised from the same row.
            ArrayList<TemplateComponent> templateComponents = getTemplateComponents(componentIDList, layoutDataProvider, compDO, rb, null);
            TemplateComponent templateComponent = templateComponents.get(0);
            components.add(templateComponent);
        }
        DataObject componentValuesDO = null;
        // When no detail has a value map id, the values query is skipped and no component gets
        // values; the built components are passed in because their UI components decide which
        // value tables to load.
        if (valueMapIds.size() > 0) {
            componentValuesDO = getComponentValuesDO(valueMapIds, components);
        }
        // Index i pairs each component with its detail because components was filled in the same
        // order as componentDetails.
        for (int i = 0; i < components.size(); i++) {
            TemplateComponent templateComponent = components.get(i);
            HashMap<String, Object> componentDetail = componentDetails.get(i);
            Long valueMapID = (Long) componentDetail.get("VALUE_MAP_ID");
            if (valueMapID != null && componentValuesDO != null) {
                templateComponent.setUIComponentValues(componentValuesDO, valueMapID);
            }
        }
        return components;
    }

    /**
     * compDO must already hold an ADSTemplateComponents row for every id, as
     * getComponentDataObject provides; componentParams is not read here and init receives null for
     * it.
     */
    public ArrayList<TemplateComponent> getTemplateComponents(ArrayList<Long> componentIDs, LayoutDataProvider layoutDataProvider, DataObject compDO, ResourceBundle rb, HashMap<String, Object> componentParams) throws Exception {
        ArrayList<TemplateComponent> templateComponents = new ArrayList<>(componentIDs.size());
        for (int i = 0; i < componentIDs.size(); i++) {
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIDs.get(i), QueryConstants.EQUAL);
            Row component = compDO.getRow("ADSTemplateComponents", criteria);
            TemplateComponent templateComponent = getTemplateComponent(component);
            templateComponent.setLayoutDataProvider(layoutDataProvider);
            templateComponent.init(compDO, component, rb, null);
            templateComponents.add(templateComponent);
        }
        return templateComponents;
    }

    public DataObject getComponentDataObject(ArrayList<Long> componentIDs, HashMap<String, Object> componentParams) throws Exception {
        List<String> tables = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        fillDataObjectTables(tables, optional);
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
        // With a TEMPLATE_ID, rows of both property tables are limited to those for this template
        // or its type, or with those columns null, as built by getTemplatePropCriteria, and ANDed
        // onto the id filter.
        if (componentParams != null && componentParams.containsKey("TEMPLATE_ID")) {
            Long templateID = (Long) componentParams.get("TEMPLATE_ID");
            TemplateHelper.TemplateTypeDetails templateTypeDetails = TemplateHelper.getTemplateTypeDetails(templateID);
            Criteria templatePropCriteria = getTemplatePropCriteria("ADSTemplateComponentProperties", templateID, templateTypeDetails.templateTypeId);
            Criteria templateUIPropCriteria = getTemplatePropCriteria("ADSTemplateUIComponentProperties", templateID, templateTypeDetails.templateTypeId);
            criteria = criteria.and(templatePropCriteria).and(templateUIPropCriteria);
        }
        DataObject compDO = DBHandler.getPersistenceLiteObject().get(tables, optional, criteria);
        // Extended rows for the template are appended to the same DataObject only when the lookup
        // found any.
        if (componentParams != null && componentParams.containsKey("TEMPLATE_ID")) {
            Long templateID = (Long) componentParams.get("TEMPLATE_ID");
            DataObject extDataObject = getComponentExtendedDO(templateID);
            if (!extDataObject.isEmpty()) {
                compDO.append(extDataObject);
            }
            DataObject uiCompExtendedDo = getUIComponentExtendedDo(templateID);
            if (!uiCompExtendedDo.isEmpty()) {
                compDO.append(uiCompExtendedDo);
            }
        }
        // Sorting here means components reading this DataObject see default values by PRIORITY and
        // validations by VALIDATION_ORDER rather than in query order.
        compDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
        compDO.sortRows("ADSTemplateComponentValidationMap", new SortColumn[]{new SortColumn("ADSTemplateComponentValidationMap", "VALIDATION_ORDER", true)});
        return compDO;
    }

    /**
     * Fills both lists in place and is protected so a subclass can add tables; every table except
     * ADSTemplateComponents is also listed as optional, leaving it the only one given as required.
     */
    protected void fillDataObjectTables(List<String> tables, List<String> optional) {
        tables.add("ADSTemplateComponents");
        tables.add("ADSTemplateCompMapping");
        tables.add("ADSTemplateCompDefinition");
        tables.add("ADSTemplateCompDefaultValues");
        tables.add("ADSTemplateUIComponentProperties");
        tables.add("ADSUIComponents");
        tables.add("ADSTemplateComponentValidationMap");
        tables.add("ADSValidations");
        tables.add("ADSTemplateComponentProperties");
        optional.add("ADSTemplateCompMapping");
        optional.add("ADSTemplateCompDefinition");
        optional.add("ADSTemplateCompDefaultValues");
        optional.add("ADSTemplateUIComponentProperties");
        optional.add("ADSUIComponents");
        optional.add("ADSTemplateComponentValidationMap");
        optional.add("ADSValidations");
        optional.add("ADSTemplateComponentProperties");

    }

    /**
     * fetch component value DO from database.
     */
    protected DataObject getComponentValuesDO(ArrayList<Long> valueMapIds, ArrayList<TemplateComponent> templateComponents) throws DataAccessException {
        // Each UI component adds the value tables it needs; the set keeps one copy when several UI
        // components use the same table.
        HashSet<String> tablesSet = new HashSet<>();
        for (TemplateComponent value : templateComponents) {
            ArrayList<TemplateUIComponent> allUIComponents = value.getAllUIComponents();
            for (TemplateUIComponent uiComponent : allUIComponents) {
                uiComponent.fillDataTables(tablesSet);
            }
        }
        ArrayList<String> valueTables = new ArrayList<>(tablesSet);
        // ADSTemplateValueMap and ADSTemplateFieldValues are always queried and are not in the
        // optional list, while the collected value tables are listed as optional.
        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateValueMap");
        tables.add("ADSTemplateFieldValues");
        tables.addAll(valueTables);
        List<String> optional = new ArrayList<>();
        optional.addAll(valueTables);
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapIds.toArray(), QueryConstants.IN);
        DataObject compDO = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
        return compDO;
    }

    /**
     * Validation runs on all components before any row is built; if any is invalid a
     * RuntimeException carries the first error's message and nothing is written. The returned ids
     * follow input order, so three JSON components give three ids, and id i belongs to
     * components.get(i).
     */
    public ArrayList<Long> saveValues(ArrayList<JSONObject> components) throws Exception {
        TemplateComponent[] templateComponents = initTemplateComponents(components);
        ADSComponentValidator adsComponentValidator = new ADSComponentValidator();
        ValidationResult validationResult = adsComponentValidator.validateComponents(templateComponents);
        if (!validationResult.isValid()) {
            throw new RuntimeException("Component is not valid: " + validationResult.getFirstError().getMessage());
        }
        ArrayList<Long> valueMapIDs = new ArrayList<>(components.size());
        WritableDataObject dObj = new WritableDataObject();
        for (TemplateComponent templateComponent : templateComponents) {
            Row valueMap = new Row("ADSTemplateValueMap");
            valueMap.set("IS_DEFAULT", false);
            // Fills the generated FIELD_VALUE_MAP_ID now, because the id is read on the next lines
            // and passed to saveUIComponentValues before the database write.
            DataAccess.generateValues(valueMap);
            dObj.addRow(valueMap);
            Long valueMapID = (Long) valueMap.get("FIELD_VALUE_MAP_ID");
            templateComponent.saveUIComponentValues(dObj, valueMapID);
            valueMapIDs.add(valueMapID);
        }
        // All value map rows and their values are collected in dObj and sent in this one update
        // call.
        CommonUtil.getPersistence().update(dObj);
        return valueMapIDs;
    }

    /**
     * Deletes ADSTemplateValueMap rows whose FIELD_VALUE_MAP_ID is in the given list.
     */
    public void deleteValues(ArrayList<Long> valueMapIDs) throws DataAccessException {
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapIDs.toArray(), QueryConstants.IN));
    }

    /**
     * Initialises template component objects
     */
    public TemplateComponent[] initTemplateComponents(ArrayList<JSONObject> components) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        LayoutDataProvider layoutDataProvider = getLayoutDataProvider();
        ArrayList<Long> componentList = new ArrayList<>();
        TemplateComponent[] templateComponents = new TemplateComponent[components.size()];
        ArrayList<Long> uiDefinitionIDs = new ArrayList<>();
        // The first pass collects every component id and every UI component definition id from the
        // JSON, so the handler map is fetched once for all components.
        for (int i = 0; i < components.size(); i++) {
            JSONObject compObject = components.get(i);
            componentList.add(compObject.getLong("TEMPLATE_COMPONENT_ID"));
            TemplateHelper.iterateUIComponents(compObject, uiComponent -> {
                long layoutID = uiComponent.getLong("UI_COMPONENT_DEFINITION_ID");
                uiDefinitionIDs.add(layoutID);
            });
        }
        // The ids are set on the provider before its handler map is requested, and the same
        // provider is then shared by every component built here.
        layoutDataProvider.componentIds = componentList;
        layoutDataProvider.uiComponentIDs = uiDefinitionIDs;
        HashMap<Long, String> componentVsHandlerMap = layoutDataProvider.getComponentVsHandlerMap();

        for (int i = 0; i < components.size(); i++) {
            JSONObject jsonComponent = components.get(i);
            long templateComponentID = jsonComponent.getLong("TEMPLATE_COMPONENT_ID");
            String dataHandlerClass = componentVsHandlerMap.get(templateComponentID);
            TemplateComponent templateComponent;
            // Components without a handler class use the base TemplateComponent; otherwise the
            // named class is created through its no-argument constructor and must extend
            // TemplateComponent or the cast fails.
            if (dataHandlerClass == null) {
                templateComponent = new TemplateComponent();
            } else {
                templateComponent = (TemplateComponent) Class.forName(dataHandlerClass).newInstance();
            }
            // The provider and bundle are set before init reads the JSON.
            templateComponent.setLayoutDataProvider(layoutDataProvider);
            templateComponent.setRb(rb);
            templateComponent.init(jsonComponent);
            templateComponents[i] = templateComponent;
        }
        return templateComponents;
    }

    /**
     * Creates a fresh provider on each call; nothing is cached between calls.
     */
    public LayoutDataProvider getLayoutDataProvider() {
        LayoutDataProvider layoutDataProvider = new LayoutDataProvider();
        return layoutDataProvider;
    }

    /**
     * Collects ids depth-first, parent before children: a node 1 with children 2 and 3 yields [1,
     * 2, 3].
     */
    private void fillComponentDefinitionIDs(ArrayList<Long> uiDefinitionIDs, JSONObject layoutDetailObj) {
        long layoutID = layoutDetailObj.getLong("UI_COMPONENT_DEFINITION_ID");
        uiDefinitionIDs.add(layoutID);
        JSONArray childGroups = layoutDetailObj.optJSONArray("CHILD_UI_COMPONENTS");
        // A node without CHILD_UI_COMPONENTS ends the recursion at that branch.
        if (!layoutDetailObj.has("CHILD_UI_COMPONENTS")) {
            return;
        }
        for (Object childGroup : childGroups) {
            fillComponentDefinitionIDs(uiDefinitionIDs, (JSONObject) childGroup);
        }
    }

    /**
     * Same rule as initTemplateComponents, but the handler class name comes from the stored
     * component row.
     */
    public static TemplateComponent getTemplateComponent(Row compRow) throws Exception {
        String dataHandlerClass = (String) compRow.get("COMPONENT_HANDLER_CLASS");
        if (dataHandlerClass == null) {
            return new TemplateComponent();
        }
        return (TemplateComponent) Class.forName(dataHandlerClass).newInstance();
    }

    /**
     * Reads both extended tables for one template, each listed as optional, so the caller checks
     * isEmpty before appending.
     */
    public DataObject getComponentExtendedDO(Long templateId) throws DataAccessException {
        Criteria ct = new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        List<String> extTables = new ArrayList<>();
        List<String> extOptional = new ArrayList<>();
        extTables.add("ADSTemplateCompExtended");
        extTables.add("ADSTemplateCompAvoidDuplication");
        extOptional.add("ADSTemplateCompExtended");
        extOptional.add("ADSTemplateCompAvoidDuplication");
        DataObject extDataObject = CommonUtil.getPersistenceLite().get(extTables, extOptional, ct);
        return extDataObject;
    }

    public DataObject getUIComponentExtendedDo(Long templateId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefnExtended", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefnExtended", criteria);
        return dataObject;
    }

    /**
     * Gathers definition UNIQUE_IDs and component ids from templateDO, then fetches matching
     * property rows from both property tables, filtered by template or type. Both sets are merged
     * into one DataObject sorted by PRIORITY.
     */
    public DataObject getComponentPropertiesDO(Long templateId, Long templateTypeId, DataObject templateDO) throws DataAccessException {
        Iterator rows = templateDO.getRows("ADSTemplateCompDefinition");
        ArrayList<Long> componentDefinitionIds = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            componentDefinitionIds.add((Long) row.get("UNIQUE_ID"));
        }
        rows = templateDO.getRows("ADSTemplateComponents");
        ArrayList<Long> componentIds = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            componentIds.add((Long) row.get("TEMPLATE_COMPONENT_ID"));
        }
        Criteria templateUIPropCriteria = getTemplatePropCriteria("ADSTemplateUIComponentProperties", templateId, templateTypeId);
        templateUIPropCriteria = templateUIPropCriteria.and(new Criteria(Column.getColumn("ADSTemplateUIComponentProperties", "TEMPLATE_UI_COMPONENT_DEFINITION_ID"), componentDefinitionIds.toArray(), QueryConstants.IN));
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateUIComponentProperties", templateUIPropCriteria);
        Criteria templatePropCriteria = getTemplatePropCriteria("ADSTemplateComponentProperties", templateId, templateTypeId);
        templatePropCriteria = templatePropCriteria.and(new Criteria(Column.getColumn("ADSTemplateComponentProperties", "TEMPLATE_COMPONENT_ID"), componentIds.toArray(), QueryConstants.IN));
        dataObject.append(CommonUtil.getPersistenceLite().get("ADSTemplateComponentProperties", templatePropCriteria));
        dataObject.sortRows("ADSTemplateUIComponentProperties", new SortColumn[]{new SortColumn("ADSTemplateUIComponentProperties", "PRIORITY", true)});
        dataObject.sortRows("ADSTemplateComponentProperties", new SortColumn[]{new SortColumn("ADSTemplateComponentProperties", "PRIORITY", true)});
        return dataObject;
    }

    /**
     * Yields (TEMPLATE_ID = templateId OR TEMPLATE_ID is null) AND (TEMPLATE_TYPE_ID =
     * templateTypeId OR TEMPLATE_TYPE_ID is null). For template 5 of type 2, rows (5, null),
     * (null, 2) and (null, null) match, but (6, 2) does not.
     */
    public static Criteria getTemplatePropCriteria(String table, Long templateId, Long templateTypeId) {

        Criteria templateIdCriteria = new Criteria(Column.getColumn(table, "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        templateIdCriteria = templateIdCriteria.or(new Criteria(Column.getColumn(table, "TEMPLATE_ID"), null, QueryConstants.EQUAL));
        Criteria templateTypeCriteria = new Criteria(Column.getColumn(table, "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL);
        templateTypeCriteria = templateTypeCriteria.or(new Criteria(Column.getColumn(table, "TEMPLATE_TYPE_ID"), null, QueryConstants.EQUAL));
        return templateIdCriteria.and(templateTypeCriteria);
    }

}
