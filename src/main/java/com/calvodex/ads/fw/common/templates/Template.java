/*
 * Loads, serialises and saves a UI template made of tabs, groups and components. Data comes in two
 * ways. init(Long) reads one DataObject through constructDO and hands it to each top-level
 * TemplateTab. init(JSONObject) builds tabs from JSON and first records every component and UI
 * component ID on the LayoutDataProvider. The provider is created lazily and holds the component
 * containers, so both init paths end by rebuilding them. saveTemplate writes the header row, then
 * the tab structure, then a fresh default value map holding each UI component's value.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.templates.validation.TemplateValidation;
import com.calvodex.ads.fw.common.templates.validation.ValidationExecutionTypes;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloneable so that clone() can copy the tabs and the layout data provider separately. Subclasses
 * can change the loaded tables, the query criteria and the tab type through the protected hooks
 * below.
 */
public class Template implements Cloneable
{
    public static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Null until init or saveTemplate sets it; for a new template saveTemplate replaces it with
     * the key read back from the inserted header row.
     */
    public Long templateId = null;
    public Long templateTypeId = null;
    /**
     * Chooses in saveTemplate between inserting a new ADSUITemplates row and updating the existing
     * one; init(JSONObject) sets it from IS_NEW.
     */
    protected Boolean isNew = false;
    /**
     * Assigned only by updateValues, to the value map created on that save.
     */
    protected Long valueMapId;
    protected Long currentTabId;
    protected ArrayList<TemplateTab> tabList;
    protected String templateName;
    protected String description;
    protected Long createdBy;
    protected Boolean isSystem;
    /**
     * Either the ADSTemplateCompConstraints rows converted to JSON, or the LAYOUT_RULES array
     * taken from JSON input.
     */
    protected JSONArray layoutRules;
    protected Boolean isExecution;
    public ArrayList<TemplateValidation> templateValidationList = new ArrayList<>();

    /**
     * Created on first use by getLayoutDataProvider, so other code should go through that getter
     * rather than read this field, which may still be null.
     */
    protected LayoutDataProvider layoutDataProvider;
    
    /**
     * When true, saveTemplate writes the new structure without first deleting existing tabs,
     * extended rows and the default value map for templateId.
     */
    public boolean isCopyTemplate = false;

    public void setTemplateName( String templateName )
    {
        this.templateName = templateName;
    }

    public void setNew( Boolean aNew )
    {
        isNew = aNew;
    }

    public void setCreatedBy( Long createdBy )
    {
        this.createdBy = createdBy;
    }

    public Boolean getSystem()
    {
        return isSystem;
    }

    /**
     * The provider copies templateId only when it is created; init(Long) writes the ID onto it
     * again in case templateId changed afterwards.
     */
    public LayoutDataProvider getLayoutDataProvider() 
    {
        if ( layoutDataProvider == null ) 
        {
            layoutDataProvider = new LayoutDataProvider();
            layoutDataProvider.setTemplateId(templateId);
        }
        return layoutDataProvider;
    }

    /**
     * Builds the UI component container only when none exists yet. After tabs change, callers must
     * use updateTemplateUIComponentContainer to see the change.
     */
    public ADSTemplateUIComponentContainer getTemplateUIComponentContainer() 
    {
        LayoutDataProvider layoutDataProvider = getLayoutDataProvider();
        if ( layoutDataProvider.getTemplateUIComponentContainer() == null ) 
        {
            layoutDataProvider.updateTemplateUIComponentContainer(this);
        }
        return layoutDataProvider.getTemplateUIComponentContainer();
    }

    public void updateTemplateUIComponentContainer() {
        getLayoutDataProvider().updateTemplateUIComponentContainer(this);
    }

    /**
     * Same lazy pattern as the UI container, but for template components.
     */
    public ADSTemplateComponentContainer getTemplateComponentContainer() 
    {
        LayoutDataProvider layoutDataProvider = getLayoutDataProvider();
        if ( layoutDataProvider.getTemplateComponentContainer() == null ) 
        {
            layoutDataProvider.updateTemplateComponentContainer(this);
        }
        return layoutDataProvider.getTemplateComponentContainer();
    }

    public void updateTemplateComponentContainer() {
        getLayoutDataProvider().updateTemplateComponentContainer(this);
    }

    public Long getValueMapId()
    {
        return valueMapId;
    }

    public ArrayList<TemplateTab> getTabList()
    {
        return tabList;
    }

    public void isExecution( Boolean execution )
    {
        isExecution = execution;
    }

    /**
     * Reads the header and all structure tables in one persistence call. It then appends the
     * non-empty extended and property DataObjects from TemplateComponentHandler and sorts the
     * child tables. The sorting makes tabs, groups, components, default values and validations
     * come out in display order when initTabs walks the result.
     */
    public DataObject constructDO( Long templateId ) throws Exception
    {
        DataObject templateDO = null;
        List<String> tables = new ArrayList<>();
        List<String> optional = new ArrayList<>();

        // Tables added to both lists do not need matching rows, so a template without groups or
        // components still loads.
        fillDataObjectRequiredTables(tables, optional);

        Criteria templateIDCriteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, 0);

        //Add Criteria
        Criteria criteria = addCriteria();
        Criteria finalCrit;
        // addCriteria returns null in this class, so only the template ID condition applies unless
        // a subclass adds one.
        if( criteria != null )
        {
            finalCrit = templateIDCriteria.and(criteria);
        }
        else{
            finalCrit = templateIDCriteria;
        }
        templateDO = CommonUtil.getPersistence().get(tables, optional, finalCrit);

        DataObject componentExtendedDO = TemplateComponentHandler.getInstance().getComponentExtendedDO(templateId);
        DataObject uiComponentExtendedDo = TemplateComponentHandler.getInstance().getUIComponentExtendedDo(templateId);
        DataObject componentPropertiesDO = TemplateComponentHandler.getInstance().getComponentPropertiesDO(templateId, (Long) templateDO.getFirstRow("ADSUITemplates").get("TEMPLATE_TYPE_ID"), templateDO);

        if (!componentExtendedDO.isEmpty())
        {
            templateDO.append(componentExtendedDO);
        }

        if ( ! uiComponentExtendedDo.isEmpty() ) {
            templateDO.append(uiComponentExtendedDo);
        }

        if ( ! componentPropertiesDO.isEmpty() ) {
            templateDO.append(componentPropertiesDO);
        }

        templateDO.sortRows("ADSTemplateCompDefinition", new SortColumn[]{new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)});
        templateDO.sortRows("ADSUITemplateVsTabs", new SortColumn[]{new SortColumn("ADSUITemplateVsTabs", "PRIORITY", true)});
        templateDO.sortRows("ADSTemplateTabGroups", new SortColumn[]{new SortColumn("ADSTemplateTabGroups", "PRIORITY", true)});
        // Group components sort by PRIORITY first and by COLUMN only on ties. For example, two
        // components with PRIORITY 1 in columns 2 and 1 come out column 1 first.
        templateDO.sortRows("ADSTemplateTabGroupComps", new SortColumn[]{new SortColumn("ADSTemplateTabGroupComps", "PRIORITY", true), new SortColumn("ADSTemplateTabGroupComps", "COLUMN", true)});
        templateDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
        templateDO.sortRows("ADSTemplateComponentValidationMap", new SortColumn[]{new SortColumn("ADSTemplateComponentValidationMap", "VALIDATION_ORDER", true)});

        return templateDO;
    }

    //Add Criteria
    protected Criteria addCriteria()
    {
        return null;
    }

    /**
     * ADSUITemplates and ADSUITemplateVsTabs are the only required tables that are not also marked
     * optional.
     */
    protected void fillDataObjectRequiredTables( List<String> tables, List<String> optional )
    {

        tables.add("ADSUITemplates");
        tables.add("ADSUITemplateVsTabs");
        tables.add("ADSTemplateTabGroups");
        tables.add("ADSTemplateTabGroupComps");
        tables.add("ADSTemplateComponents");
        tables.add("ADSTemplateCompMapping");
        tables.add("ADSTemplateCompDefinition");
        tables.add("ADSTemplateCompDefaultValues");
        tables.add("ADSUIComponents");
        tables.add("ADSTemplateComponentValidationMap");
        tables.add("ADSValidations");
        tables.add("ADSUITemplateTypes");

        optional.add("ADSTemplateTabGroups");
        optional.add("ADSTemplateTabGroupComps");
        optional.add("ADSTemplateComponents");
        optional.add("ADSTemplateCompMapping");
        optional.add("ADSTemplateCompDefinition");
        optional.add("ADSTemplateCompDefaultValues");
        optional.add("ADSUIComponents");
        optional.add("ADSTemplateComponentValidationMap");
        optional.add("ADSValidations");
        optional.add("ADSUITemplateTypes");
    }

    public void init() throws Exception
    {
        init(templateId);
    }

    /**
     * Header fields and the provider's ID, type ID and type name are set before initTabs, so tabs
     * built from the DataObject can read them. Validations come from the template type, not from
     * the template itself.
     */
    public void init( Long templateId ) throws Exception
    {
        this.templateId = templateId;
        DataObject templateDO = constructDO(templateId);
        // A template ID with no header row ends here with an exception instead of producing an
        // empty template.
        if ( templateDO.size("ADSUITemplates") == 0)
        {
            throw new Exception("No templates found");
        }
        Row templateRow = templateDO.getFirstRow("ADSUITemplates");
        templateName = (String) templateRow.get("TEMPLATE_NAME");
        description = (String) templateRow.get("DESCRIPTION");
        templateTypeId = (Long) templateRow.get("TEMPLATE_TYPE_ID");
        isSystem = (Boolean) templateRow.get("IS_SYSTEM");
        getLayoutDataProvider().templateId = templateId;
        getLayoutDataProvider().templateTypeId = templateTypeId;
        getLayoutDataProvider().templateTypeName = (String) templateDO.getFirstRow("ADSUITemplateTypes").get("TEMPLATE_TYPE_NAME");
        initTabs(templateDO);

        templateValidationList = getTemplateValidations(templateTypeId);
        updateComponentConstraints();

        updateTemplateUIComponentContainer();

    }

    /**
     * Takes the keys of the UI component container, building it first if needed, and loads every
     * constraint triggered by those components into layoutRules.
     */
    public void updateComponentConstraints() throws Exception {
        ADSTemplateUIComponentContainer templateUIComponentContainer = getTemplateUIComponentContainer();
        Set<Long> templateUIComponentIDs = templateUIComponentContainer.keySet();

        layoutRules = getUIComponentConstraints(templateUIComponentIDs);

    }

    /**
     * Selects constraint rows whose TRIGGER_COMPONENT_ID is among the given IDs and converts each
     * one with JSONUtil.rowToJSON. No sorting is applied, so the order is whatever the query
     * returns.
     */
    public JSONArray getUIComponentConstraints(Set<Long> templateUIComponentIDs) throws Exception {
        JSONArray rules = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompConstraints"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTemplateCompConstraints", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTemplateCompConstraints", "TRIGGER_COMPONENT_ID"), templateUIComponentIDs.toArray(), 8));
        DataObject rulesDataObj = DBHandler.getPersistenceLiteObject().get(selectQuery);
        Iterator<Row> rulesItr = rulesDataObj.getRows("ADSTemplateCompConstraints");

        while ( rulesItr.hasNext() ) {
            Row ruleRow = rulesItr.next();
            rules.put(JSONUtil.rowToJSON(ruleRow));
        }

        return rules;
    }

    /**
     * Only rows with no PARENT_TAB_ID are treated as top-level tabs. Each tab is initialised from
     * the whole DataObject, and a tab whose childTabsList is still empty afterwards is dropped
     * from tabList.
     */
    protected void initTabs( DataObject templateDO ) throws Exception
    {
        Iterator<Row> rows = templateDO.getRows("ADSUITemplateVsTabs", new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), null, 0));
        tabList = new ArrayList<>();
        while ( rows.hasNext() )
        {
            Row templateTabRow = rows.next();
            TemplateTab templateTab = getTemplateTab();
            templateTab.init(this, templateDO, templateTabRow);
            if (templateTab.childTabsList.size() > 0)
            {
                tabList.add(templateTab);
            }
        }
    }

    /**
     * Factory hook used by both init paths, so a subclass can supply its own TemplateTab type.
     */
    protected TemplateTab getTemplateTab() throws Exception
    {
        return new TemplateTab();
    }

    public void setResourceBundle( ResourceBundle rb )
    {
        getLayoutDataProvider().setResourceBundle(rb);
    }

    public ResourceBundle getResourceBundle() throws Exception {
        return getLayoutDataProvider().getResourceBundle();
    }

    /**
     * A null or blank handler yields a plain TemplateUIComponent. Otherwise the named class is
     * loaded reflectively, which needs an accessible no-argument constructor. A class that is not
     * a TemplateUIComponent fails at the cast with a ClassCastException.
     */
    protected static TemplateUIComponent getComponent( String compHandler ) throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        TemplateUIComponent layout;
        if ( compHandler == null || StringUtils.isBlank(compHandler))
        {
            layout = new TemplateUIComponent();
        }
        else
        {
            layout = (TemplateUIComponent) Class.forName(compHandler).newInstance();
        }
        return layout;
    }

    public void applyFieldValues() throws Exception
    {
        Template.applyFieldValues(templateId, getTemplateComponentContainer());
    }

    /*
    Do not use this method for large templates, Its memory intensive
    */
    public static void applyFieldValues( Long templateID, ADSTemplateComponentContainer componentContainer ) throws Exception{
        HashSet<String> tablesSet = new HashSet<>();
        for ( TemplateComponent value : componentContainer.values() ) {
            ArrayList<TemplateUIComponent> allUIComponents = value.getAllUIComponents();
            for ( TemplateUIComponent uiComponent : allUIComponents ) {
                uiComponent.fillDataTables(tablesSet);
            }
        }
        ArrayList<String> valueTables = new ArrayList<>(tablesSet);
        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateValueMap");
        tables.add("ADSTemplateFieldValues");
        tables.addAll(valueTables);

        List<String> optional = new ArrayList<>();
        // Value tables are optional, so the read still returns the value map even when some tables
        // have no rows for it.
        optional.addAll(valueTables);

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateValueMap", "TEMPLATE_ID"), templateID, 0);
        DataObject compDO = CommonUtil.getPersistenceLite().get(tables, optional, criteria);

        Row row = compDO.getRow("ADSTemplateValueMap");
        Long valueMapId = null;
        // A template with no value map row leaves valueMapId null, and each component receives
        // that null.
        if ( row != null ) {
            valueMapId = (Long) row.get("FIELD_VALUE_MAP_ID");
        }

        for ( Long componentID: componentContainer.keySet() ) {
            TemplateComponent templateComponent = componentContainer.get(componentID);
            templateComponent.setUIComponentValues(compDO, valueMapId);
        }
    }

    /**
     * DESCRIPTION is written as the resource bundle text for the stored description key, not as
     * the key itself.
     */
    public JSONObject toJSONObject() throws Exception
    {
        JSONObject template = new JSONObject();
        template.put("TEMPLATE_ID", templateId.toString());
        template.put("TEMPLATE_NAME", templateName);
        template.put("DESCRIPTION", getResourceBundle().getString(description));
        template.put("TEMPLATE_TYPE_ID", templateTypeId.toString());
        template.put("IS_SYSTEM", isSystem);
        JSONArray tabsArray = new JSONArray();
        for ( TemplateTab templateTab : tabList )
        {
            tabsArray.put(templateTab.toJSONObject());
        }
        template.put("TABS", tabsArray);
        template.put("LAYOUT_RULES", layoutRules);

        // org.json's put with a null value removes the key, so CURRENT_TAB_ID is omitted entirely
        // when no tab is current.
        template.put("CURRENT_TAB_ID", (currentTabId != null) ? (currentTabId.toString()) : null );

        JSONArray templateValidations = new JSONArray();
        for (TemplateValidation templateValidation : templateValidationList)
        {
            templateValidations.put(templateValidation.toJSONObject());
        }
        template.putOpt("VALIDATIONS", templateValidations);

        return template;
    }

    public void init( JSONObject template ) throws Exception
    {
        init(template, false);
    }

    /**
     * Reads the header fields and reloads the type's validations from the database instead of from
     * JSON. The provider's ID lists are filled before tabs are built, each tab gets its array
     * index as position, and both containers are rebuilt last.
     */
    public void init( JSONObject template, Boolean isUpdateDynamicData ) throws Exception
    {
        isNew = template.optBoolean("IS_NEW");
        String templateName = template.optString("TEMPLATE_NAME", null);
        this.templateName = templateName.trim();
        templateTypeId = template.getLong("TEMPLATE_TYPE_ID");
        description = (String) template.opt("DESCRIPTION");
        templateId = template.getLong("TEMPLATE_ID");
        isSystem = (Boolean) template.opt("IS_SYSTEM");
        // optLong returns 0 when CURRENT_TAB_ID is absent, so on this path currentTabId is 0
        // rather than null.
        currentTabId = template.optLong("CURRENT_TAB_ID");
        layoutRules = template.optJSONArray("LAYOUT_RULES");

        templateValidationList = getTemplateValidations(templateTypeId);
        JSONArray tabsArray = template.getJSONArray("TABS");

        // Must run before the tab loop, because it sets the provider's component and UI component
        // ID lists from the JSON.
        initLayoutDataProvider(template);

        layoutDataProvider.setIsUpdateDynamicData(isUpdateDynamicData);
        tabList = new ArrayList<>();
        for ( int i = 0; i < tabsArray.length(); i++ )
        {
            JSONObject tab = tabsArray.getJSONObject(i);
            TemplateTab templateTab = getTemplateTab();
            templateTab.init(this, tab, i);
            tabList.add(templateTab);
        }
        if (!isNew)
        {
            templateId = Long.valueOf(template.optString("TEMPLATE_ID"));
        }

        updateTemplateComponentContainer();
        updateTemplateUIComponentContainer();
    }

    /**
     * Walks every component in the JSON with TemplateHelper and records its TEMPLATE_COMPONENT_ID
     * and each nested UI_COMPONENT_DEFINITION_ID. getLong throws JSONException when either key is
     * missing or not numeric. Duplicate IDs are kept because the lists do no deduplication.
     */
    private void initLayoutDataProvider(JSONObject template) throws Exception {
        ArrayList<Long> componentIds = new ArrayList<>();
        ArrayList<Long> uiComponentIDs = new ArrayList<>();
        TemplateHelper.iterateTemplate(template, componentObj -> {
            componentIds.add( Long.valueOf(componentObj.getLong("TEMPLATE_COMPONENT_ID")) );
            TemplateHelper.iterateUIComponents(componentObj, uiComponentObject -> {
                uiComponentIDs.add( Long.valueOf(uiComponentObject.getLong("UI_COMPONENT_DEFINITION_ID")) );
            });
        });

        layoutDataProvider = getLayoutDataProvider();
        layoutDataProvider.componentIds = componentIds;
        layoutDataProvider.uiComponentIDs = uiComponentIDs;
    }

    /**
     * For a new template, inserts a header with IS_DEFAULT and IS_SYSTEM false. For an existing
     * one, changes only the name, description and modification time, leaving the type and system
     * flag as stored. The tab structure and values are rewritten in both cases.
     */
    public void saveTemplate(Boolean updateFieldValues) throws Exception
    {
        if (isNew)
        {
            WritableDataObject writableDO = new WritableDataObject();
            Row row = new Row("ADSUITemplates");
            row.set("TEMPLATE_NAME", templateName);
            row.set("TEMPLATE_TYPE_ID", templateTypeId);
            row.set("DESCRIPTION", description);
            row.set("CREATED_BY", createdBy);
            row.set("WHEN_CREATED", System.currentTimeMillis() );
            row.set("IS_DEFAULT",false);
            row.set("IS_SYSTEM",false);
            writableDO.addRow(row);
            CommonUtil.getPersistenceLite().add(writableDO);
            // TEMPLATE_ID is read back from the same row after add, and every later write in this
            // save uses it.
            templateId = (Long) row.get("TEMPLATE_ID");
        }
        else
        {
            DataObject templateDO = CommonUtil.getPersistenceLite().get("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, 0));
            if (templateDO.isEmpty())
            {
                // An existing template whose header row has gone stops the save before any
                // structure is deleted.
                throw new Exception("Template not found");
            }
            Row row = templateDO.getFirstRow("ADSUITemplates");

            row.set("TEMPLATE_NAME", templateName);
            row.set("DESCRIPTION", description);
            row.set("WHEN_MODIFIED", System.currentTimeMillis());

            templateDO.updateRow(row);

            CommonUtil.getPersistenceLite().update(templateDO);
        }

        // Old tabs, extended rows and the default value map are removed before the new rows are
        // written, so the stored structure matches tabList.
        if ( ! isCopyTemplate ) {
            deleteExistingTemplateData();
        }

        /**
         * Creation of template structure
         */

        WritableDataObject templateDO = new WritableDataObject();
        // Every tab row goes into one WritableDataObject and reaches the database in a single
        // update.
        for (TemplateTab templateTab : tabList)
        {
            templateTab.addRow(templateId, templateDO, null);
        }
        CommonUtil.getPersistenceLite().update(templateDO);

        /**
         * Updating comp values
         */

            updateValues();

    }

    /**
     * Creates a new default value map on every save and points each UI component at it. Each
     * component then adds its value rows to one WritableDataObject, which is written in one
     * update.
     */
    private void updateValues() throws Exception
    {
        ADSTemplateUIComponentContainer adsTemplateUIComponentContainer = getTemplateUIComponentContainer();
        WritableDataObject valueObj = new WritableDataObject();
        Long valueMapId = createNewValueMapID();
        this.valueMapId = valueMapId;
        List<String> tempTables = new ArrayList<>();
        tempTables.add("ADSTemplateCompDefinition");
        tempTables.add("ADSUIComponents");
        List<String> tempOptional = new ArrayList<>();
        tempOptional.add("ADSUIComponents");
        for ( Long layoutID: adsTemplateUIComponentContainer.keySet() )
        {
            TemplateUIComponent templateComponentGroups = adsTemplateUIComponentContainer.get(layoutID);
            templateComponentGroups.setValueMapId(this.valueMapId);
            String value = templateComponentGroups.getValue();
            templateComponentGroups.saveValue(valueObj, value, templateComponentGroups.paramDisplayName);
        }

        CommonUtil.getPersistenceLite().update(valueObj);
    }

    /**
     * Inserts an ADSTemplateValueMap row marked IS_DEFAULT for templateId and returns the
     * FIELD_VALUE_MAP_ID read back from that row.
     */
    private Long createNewValueMapID() throws DataAccessException
    {
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row("ADSTemplateValueMap");
        row.set("TEMPLATE_ID", templateId);
        row.set("IS_DEFAULT", true);
        dataObject.addRow(row);
        CommonUtil.getPersistenceLite().add(dataObject);
        Long valueMapId = (Long) row.get("FIELD_VALUE_MAP_ID");
        return valueMapId;
    }

    /**
     * Only the value map with IS_DEFAULT true is deleted; any other value maps for this template
     * remain.
     */
    private void deleteExistingTemplateData() throws DataAccessException
    {
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), templateId, 0));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId, 0));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateCompDefnExtended", "TEMPLATE_ID"), templateId, 0));
        
        //Delete the default TEMPLATE VALUE MAP for the respective TEMPLATE ID 
        Criteria valueMapCriteria = new Criteria( Column.getColumn("ADSTemplateValueMap", "TEMPLATE_ID"), templateId, 0 );
        valueMapCriteria = valueMapCriteria.and( new Criteria( Column.getColumn( "ADSTemplateValueMap", "IS_DEFAULT" ), true, 0 ) );
        CommonUtil.getPersistenceLite().delete( valueMapCriteria );
    }

    /**
     * Pairs each map row for the type with its ADSValidations row, in ascending VALIDATION_ORDER,
     * and builds one TemplateValidation per map row. A type with no map rows gives an empty list.
     */
    public static ArrayList<TemplateValidation> getTemplateValidations( Long templateTypeId ) throws DataAccessException
    {
        ArrayList<TemplateValidation> templateValidations = new ArrayList<TemplateValidation>();
        List<String> tables = new ArrayList<String>();
        tables.add("ADSTemplateValidationMap");
        tables.add("ADSValidations");

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateValidationMap", "TEMPLATE_TYPE_ID"), templateTypeId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
        dataObject.sortRows("ADSTemplateValidationMap", new SortColumn[]{new SortColumn("ADSTemplateValidationMap", "VALIDATION_ORDER", true)});

        if (!dataObject.isEmpty())
        {
            Iterator<Row> valiMapRows = dataObject.getRows("ADSTemplateValidationMap");
            while (valiMapRows.hasNext())
            {
                TemplateValidation templateValidation = new TemplateValidation();
                Row validationMapRow = valiMapRows.next();

                // setting validation name, errorMessage, validationClassName, validationMethodName;
                Long validationId = (Long) validationMapRow.get("VALIDATION_ID");
                Row validationRow = dataObject.getRow("ADSValidations", new Criteria(Column.getColumn("ADSValidations", "VALIDATION_ID"), validationId, 0));
                templateValidation.validationName = (String) validationRow.get("VALIDATION_NAME");
                templateValidation.errorMessage = (String) validationRow.get("ERROR_MESSAGE");
                templateValidation.emberMethodName = (String) validationRow.get("EMBER_VALIDATION_METHOD_NAME");
                templateValidation.validationClassName = (String) validationRow.get("VALIDATION_CLASS_NAME");
                templateValidation.validationMethodName = (String) validationRow.get("VALIDATION_METHOD_NAME");

                templateValidation.validationOrder = (Integer) validationMapRow.get("VALIDATION_ORDER");
                templateValidation.validationMapId = (Long) validationMapRow.get("UNIQUE_ID");

                String validation_execution_types = (String) validationMapRow.get("VALIDATION_EXECUTION_TYPES");
                templateValidation.executionType = new ValidationExecutionTypes(validation_execution_types);
                templateValidation.validationId = validationId;
                String validationParameters = (String) validationMapRow.get("VALIDATION_PARAMETERS");
                // Parameters are parsed as JSON only when the text is not blank; malformed text
                // throws JSONException.
                if (validationParameters != null && StringUtils.isNotBlank(validationParameters))
                    templateValidation.validationParameter = new JSONObject(validationParameters);

                templateValidations.add(templateValidation);
            }
        }

        return templateValidations;
    }

    @Override
    public Template clone() throws CloneNotSupportedException {
        Template clone = (Template) super.clone();

        ArrayList<TemplateTab> tabList = new ArrayList<>();
        for ( TemplateTab templateTab: this.tabList ) {
            tabList.add(templateTab.clone());
        }

        clone.tabList = tabList;

        clone.layoutDataProvider = (LayoutDataProvider) layoutDataProvider.clone();
        clone.updateTemplateComponentContainer();
        clone.updateTemplateUIComponentContainer();
        return clone;
    }
}
