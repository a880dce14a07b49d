/*
 * Turns a JSON array of submitted component values into a filled ADSTemplateComponentContainer.
 * The public convert method collects component IDs from the array and builds one query on
 * ADSTemplateComponents, widened by joins to the mapping, definition, UI, default value,
 * validation and property tables. It then merges the template's extended data into the result and
 * builds a TemplateComponent for each fetched row. The templateId field must be set before
 * conversion, because the lazily created LayoutDataProvider, the query joins and the extended
 * tables all read it. Subclasses can adjust the criteria, the query and the native value step
 * through the overridable methods.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateComponentExecutionHandler {

    /**
     * Set from outside through setResourceBundle, or filled on the first getResourceBundle call
     * from the I18N bundle; handed to each component's init.
     */
    protected ResourceBundle resourceBundle;
    
    /**
     * Created once per handler on the first getLayoutDataProvider call and then reused; it keeps
     * the template type of whatever templateId was set at that moment, and is passed to each
     * component built here.
     */
    public LayoutDataProvider layoutDataProvider;
    public Long templateId;
    
    public void setResourceBundle(ResourceBundle rb) {
        this.resourceBundle = rb;
    }

    public ResourceBundle getResourceBundle() throws Exception{
        if(resourceBundle == null) {
            resourceBundle = I18N.getInstance().getBundle();
        }
        return resourceBundle;
    }
    
    /**
     * Stores templateId on the handler before delegating, because the one-argument overload reads
     * that field when it creates the layout provider, joins the property tables and appends the
     * extended tables.
     */
    public ADSTemplateComponentContainer convertExecutionDataToComponentContainer(JSONArray executionComponentData, Long templateId) throws Exception{
        this.templateId = templateId;
        return convertExecutionDataToComponentContainer(executionComponentData);
    }
    
    public ADSTemplateComponentContainer convertExecutionDataToComponentContainer(JSONArray executionComponentData) throws Exception{
        int length = executionComponentData.length();
        ArrayList<Long> componentIdList = new ArrayList<Long>();
        HashMap<Long,JSONObject> componentMap = new HashMap<Long,JSONObject>();
        // Each entry must carry TEMPLATE_COMPONENT_ID; if two entries share an id, the later one
        // replaces the earlier in the map while the list holds the id twice.
        for(int i=0;i<length;i++) {
            JSONObject component = executionComponentData.getJSONObject(i);
            long componentId = component.getLong("TEMPLATE_COMPONENT_ID");
            componentMap.put(componentId, component);
            componentIdList.add(componentId);
        }
        SelectQuery query = new SelectQueryImpl(new Table("ADSTemplateComponents"));
        query.addSelectColumn(Column.getColumn("ADSTemplateComponents","*"));
        query.setCriteria(getCriteria(componentIdList));
        // Called after the id criteria is set; it only adds joins and selected columns and leaves
        // the criteria as it is.
        updateComponentQuery(query);
        ADSTemplateComponentContainer componentContainer=new ADSTemplateComponentContainer();
        DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
        // Extended rows are merged into the same DataObject so that each component's init can read
        // them alongside its own row.
        appendExtendedTables(templateId, dataObject);
        initTemplateComponents(dataObject, componentMap, getLayoutDataProvider(),componentContainer);
        
        return componentContainer;
    }
    
    public Criteria getCriteria(ArrayList<Long> componentIdList)throws Exception{
        // Matches the component id column against every collected id; subclasses may override this
        // to change which rows are fetched.
        return new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIdList.toArray(), 8);
    }
    
    /**
     * Adds to the given list the ids of components marked silently active for the current
     * templateId, read from ADSTemplateCompExtended; the list is changed in place and may end up
     * holding ids it already had.
     */
    protected void addSilentlyActiveComponentIds(ArrayList<Long> componentIdList) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId, 0);
        criteria = criteria.and(Column.getColumn("ADSTemplateCompExtended", "IS_SILENTLY_ACTIVE"), true, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateCompExtended", criteria);
        Iterator<Row> iteratorRows = dataObject.getRows("ADSTemplateCompExtended", (Criteria)null);
        
        while(iteratorRows.hasNext()){
            Row row = iteratorRows.next();
            componentIdList.add((Long)row.get("TEMPLATE_COMPONENT_ID"));
        }
    }
    
    /**
     * Copies the type id and type name looked up for the template into the provider, which
     * updateComponentQuery later reads to filter validations and properties.
     */
    protected static void updateTemplateTypeDetails(Long templateId, LayoutDataProvider layoutDataProvider) throws DataAccessException {
        TemplateHelper.TemplateTypeDetails templateTypeDetails = TemplateHelper.getTemplateTypeDetails(templateId);
        layoutDataProvider.templateTypeId   = templateTypeDetails.templateTypeId;
        layoutDataProvider.templateTypeName = templateTypeDetails.templateTypeName;
    }
    
    public LayoutDataProvider getLayoutDataProvider() throws Exception{
        if(layoutDataProvider==null) {
            layoutDataProvider = new LayoutDataProvider();
            updateTemplateTypeDetails(templateId,layoutDataProvider);
        }
        return layoutDataProvider;
    }

    /**
     * Each fetched row becomes a component that is bound to the provider and initialised from the
     * whole DataObject. Read-only or silently active components ignore the submitted JSON and are
     * gathered apart, so their values come from the stored template and applyNativeValues; all
     * others take values from their submitted entry. Every component, either way, is put into
     * componentContainer.
     */
    protected void initTemplateComponents(DataObject dataObject, HashMap<Long, JSONObject> componentMap, LayoutDataProvider layoutDataProvider, ADSTemplateComponentContainer componentContainer) throws Exception {
        Iterator<Row> templateComponents = dataObject.getRows("ADSTemplateComponents", (Criteria)null);
        
        ADSTemplateComponentContainer unModifiableComponents = new ADSTemplateComponentContainer();
        TemplateComponent templateComponent;
        JSONObject componentJson;
        
        while(templateComponents.hasNext()){
            
            Row component = templateComponents.next();
            Long componentID = (Long) component.get("TEMPLATE_COMPONENT_ID");
            templateComponent = TemplateComponentHandler.getTemplateComponent(component);
            templateComponent.setLayoutDataProvider(layoutDataProvider);
            // init runs before the read-only and silently-active checks because those flags are
            // only known once the component has read its row.
            templateComponent.init(dataObject,component,getResourceBundle(),null);
            if(templateComponent.isReadOnly() || templateComponent.isSilentlyActive()){
                unModifiableComponents.put(componentID, templateComponent);
            }
            else {
                componentJson = componentMap.get(componentID);
                templateComponent.initValues(componentJson);
            }
            componentContainer.put(componentID,templateComponent);
        }
        
        // Stored values are applied only after the loop, so the batch holds all unmodifiable
        // components at once.
        if(!unModifiableComponents.isEmpty()) {
            Template.applyFieldValues(templateId, unModifiableComponents);
            applyNativeValues(layoutDataProvider,unModifiableComponents);
        }
        
        // Links provider and container both ways, so each holds a reference to the other after
        // conversion.
        layoutDataProvider.setTemplateComponentContainer(componentContainer);
        componentContainer.setLayoutDataProvider(layoutDataProvider);

    }
    
    /**
     * Hook run after stored field values are applied to unmodifiable components; subclasses fill
     * in values not taken from the stored template.
     */
    protected void applyNativeValues(LayoutDataProvider layoutDataProvider,ADSTemplateComponentContainer unmodifiableComponents) {
      //override if needed
    }

    protected static void appendExtendedTables(Long templateId, DataObject dataObject) throws DataAccessException {
        DataObject componentExtendedDO = TemplateComponentHandler.getInstance().getComponentExtendedDO(templateId);
        DataObject uiComponentExtendedDo = TemplateComponentHandler.getInstance().getUIComponentExtendedDo(templateId);
        // Empty DataObjects are skipped, so nothing is appended when the template has no extended
        // rows.
        if (!componentExtendedDO.isEmpty()) {
            dataObject.append(componentExtendedDO);
        }

        if (!uiComponentExtendedDo.isEmpty()) {
            dataObject.append(uiComponentExtendedDo);
        }
    }

    protected void updateComponentQuery(SelectQuery query) throws Exception {
        // Reading the provider here may create it and look up the template type, which needs
        // templateId already set.
        Long templateTypeId = getLayoutDataProvider().templateTypeId;
        Table baseTable = new Table("ADSTemplateComponents");
        Table mappingTable = new Table("ADSTemplateCompMapping");
        // Joins run from component to mapping to definition, then out from the definition to the
        // UI component, default values and UI properties.
        query.addJoin(new Join(baseTable, mappingTable, new String[] { "TEMPLATE_COMPONENT_ID" }, new String[] { "TEMPLATE_COMPONENT_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSTemplateCompMapping", "*"));
        
        Table definitionTable = new Table("ADSTemplateCompDefinition");
        query.addJoin(new Join(mappingTable, definitionTable, new String[] { "TEMPLATE_COMP_UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
        query.addSelectColumn(Column.getColumn("ADSTemplateCompDefinition", "*"));

        Table uiComponentsTable = new Table("ADSUIComponents");
        query.addJoin(new Join(definitionTable, uiComponentsTable, new String[] { "UI_COMPONENT_ID"}, new String[] { "UI_COMPONENT_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSUIComponents", "*"));

        Table defaultValuesTable = new Table("ADSTemplateCompDefaultValues");
        query.addJoin(new Join(definitionTable, defaultValuesTable, new String[] { "UNIQUE_ID" }, new String[] { "TEMPLATE_COMP_UNIQUE_ID" }, 1));
        query.addSelectColumn(Column.getColumn("ADSTemplateCompDefaultValues", "*"));

        Table validationMapTable = new Table("ADSTemplateComponentValidationMap");
        // The validation join keeps map rows for this template type plus rows with no type, so
        // validations without a type apply to every template type.
        Criteria templateTypeCrt = new Criteria(Column.getColumn("ADSTemplateComponentValidationMap","TEMPLATE_TYPE_ID"), templateTypeId, 0);
        templateTypeCrt = templateTypeCrt.or(Column.getColumn("ADSTemplateComponentValidationMap","TEMPLATE_TYPE_ID"),(Object)null, 0);
        Criteria joinCriteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), Column.getColumn("ADSTemplateComponentValidationMap","TEMPLATE_COMPONENT_ID"), 0);
        query.addJoin(new Join(baseTable, validationMapTable,joinCriteria.and(templateTypeCrt), 1));
        query.addSelectColumn(Column.getColumn("ADSTemplateComponentValidationMap", "*"));

        Table validationsTable = new Table("ADSValidations");
        query.addJoin(new Join(validationMapTable, validationsTable, new String[] { "VALIDATION_ID" }, new String[] { "VALIDATION_ID" },1));
        query.addSelectColumn(Column.getColumn("ADSValidations", "*"));
        
        Table propertiesTable = new Table("ADSTemplateComponentProperties");
        Criteria propertiesJoinCriteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), Column.getColumn("ADSTemplateComponentProperties","TEMPLATE_COMPONENT_ID"), 0);
        // Property rows are limited by criteria built from both templateId and the type id, so
        // only properties matching this template and its type join in.
        query.addJoin(new Join(baseTable, propertiesTable,propertiesJoinCriteria.and(TemplateComponentHandler.getTemplatePropCriteria("ADSTemplateComponentProperties", templateId, templateTypeId)), 1));
        query.addSelectColumn(Column.getColumn("ADSTemplateComponentProperties", "*"));

        Table uiPropertiesTable = new Table("ADSTemplateUIComponentProperties");
        Criteria uiPropertiesJoinCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), Column.getColumn("ADSTemplateUIComponentProperties","TEMPLATE_UI_COMPONENT_DEFINITION_ID"), 0);
        query.addJoin(new Join(definitionTable, uiPropertiesTable,uiPropertiesJoinCriteria.and(TemplateComponentHandler.getTemplatePropCriteria("ADSTemplateUIComponentProperties", templateId, templateTypeId)), 1));
        query.addSelectColumn(Column.getColumn("ADSTemplateUIComponentProperties", "*"));

    }
}
