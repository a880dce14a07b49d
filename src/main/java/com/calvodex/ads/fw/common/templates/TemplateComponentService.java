/*
 * Builds and serializes template components. One init reads database rows and the other reads a
 * JSON description, and both register the component with its layout data provider's component
 * container under its id. The JSON path also loads the component's validations, UI components,
 * derived value and extra properties in an order where later steps use earlier ones.
 * fillJSONObject writes the component back out under the same keys the JSON init reads. Validation
 * objects are assembled from a component-to-validation map row joined to its validation definition
 * row.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.validation.ComponentValidation;
import com.calvodex.ads.fw.common.templates.validation.ValidationExecutionTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateComponentService {
    private static TemplateComponentService instance = null;

    protected TemplateComponentService() {
    }

    /**
     * Lazily creates the shared instance on the first call that finds it null, then returns that
     * field.
     */
    public static TemplateComponentService getInstance() {
        if (instance == null) {
            synchronized (TemplateComponentService.class) {
                instance = new TemplateComponentService();
            }
        }
        return instance;
    }

    /**
     * A null flag counts as not mandatory, so callers get a plain true or false.
     */
    public Boolean isMandatoryComponent(TemplateComponent templateComponent) {
        if (templateComponent.isMandatory == null) {
            return false;
        }
        return templateComponent.isMandatory;
    }

    /**
     * The id is set first because updateComponentContainer keys the container by it. The component
     * is registered before its fields and UI components are filled. The extended row is matched on
     * the same TEMPLATE_COMPONENT_ID and passed on to updateComponentFields.
     */
    public void init(TemplateComponent templateComponent, DataObject dataObject, Row compRow, ResourceBundle rb, Long valueMapId) throws Exception {
        templateComponent.templateComponentId = (Long) compRow.get("TEMPLATE_COMPONENT_ID");
        templateComponent.rb = rb;
        Row extendedComponentRow = dataObject.getRow("ADSTemplateCompExtended", new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_COMPONENT_ID"), templateComponent.templateComponentId, QueryConstants.EQUAL));
        updateComponentContainer(templateComponent);
        templateComponent.updateComponentFields(dataObject, compRow, extendedComponentRow);
        templateComponent.buildUIComponent(dataObject, templateComponent.templateComponentId, valueMapId);
    }

    /**
     * The layout data provider owns one container shared by all its components; the first
     * component to arrive creates it, and later ones add to it.
     */
    private static void updateComponentContainer(TemplateComponent templateComponent) {
        LayoutDataProvider layoutDataProvider = templateComponent.layoutDataProvider;
        ADSTemplateComponentContainer templateComponentContainer = layoutDataProvider.getTemplateComponentContainer();
        if (templateComponentContainer == null) {
            templateComponentContainer = new ADSTemplateComponentContainer();
            layoutDataProvider.setTemplateComponentContainer(templateComponentContainer);
        }
        templateComponentContainer.put(templateComponent.templateComponentId, templateComponent);
    }

    /**
     * Looks the fields up by component id in the provider's map, so it depends on
     * templateComponentId already being set by an init.
     */
    public TemplateComponentFields getTemplateComponentFields(TemplateComponent templateComponent) {
        TemplateComponentFields templateComponentFields = templateComponent.getLayoutDataProvider().templateComponentFieldsMap.get(templateComponent.templateComponentId);
        return templateComponentFields;
    }

    /**
     * Keys read with opt and a cast become null when absent, while optBoolean gives false and
     * optString gives an empty string. A missing TEMPLATE_COMPONENT_ID becomes 0. The component is
     * registered in the container right after its id is read.
     */
    public void init(TemplateComponent templateComponent, JSONObject component, Integer priority, Integer columnIndex) throws Exception {
        templateComponent.templateComponentId = component.optLong("TEMPLATE_COMPONENT_ID");
        updateComponentContainer(templateComponent);
        // A non-null columnIndex overrides the JSON value; otherwise COLUMN is cast from the JSON
        // and may be null.
        templateComponent.column = columnIndex != null ? columnIndex : (Integer) component.opt("COLUMN");
        // The conditional widens both branches to long. For example, priority 3 yields 3L, and a
        // null priority with no PRIORITY key yields 0.
        templateComponent.priority = priority != null ? priority.intValue() : component.optLong("PRIORITY", 0);
        templateComponent.componentName = (String) component.opt("COMPONENT_NAME");
        templateComponent.isWrapper = (Boolean) component.opt("IS_WRAPPER");
        templateComponent.isMandatory = (Boolean) component.opt("IS_MANDATORY");
        templateComponent.isReadOnly = component.optBoolean("IS_READONLY");
        templateComponent.helpText = component.optString("HELP_TEXT");
        templateComponent.styleClasses = (String) component.opt("STYLE_CLASSES");
        templateComponent.label = (String) component.opt("LABEL");
        templateComponent.isSilentlyActive = component.optBoolean("IS_SILENTLY_ACTIVE");
        templateComponent.toolTip = (String) component.opt("TOOL_TIP");
        templateComponent.componentType = (String) component.opt("COMPONENT_TYPE");
        templateComponent.componentHandlerType = (String) component.opt("COMPONENT_HANDLER_TYPE");
        templateComponent.isEnabled = component.optBoolean("IS_ENABLED");
        templateComponent.isVisible = component.optBoolean("IS_VISIBLE");

        // Validations come from the provider's validation DataObject rather than from the JSON, so
        // a VALIDATIONS key written by fillJSONObject is not read back here.
        templateComponent.componentValidations = templateComponent.getComponentValidations(templateComponent.templateComponentId, templateComponent.getLayoutDataProvider().getValidationTemplateDO());

        // getJSONArray throws if UI_COMPONENTS is missing, so every component JSON must carry that
        // array, even if it is empty.
        JSONArray layoutDetails = component.getJSONArray("UI_COMPONENTS");
        templateComponent.templateUIComponents = new ArrayList<>();
        HashMap<Long, String> layoutVsHandlerMap = templateComponent.getLayoutDataProvider().getLayoutVsHandlerMap();
        for (Object layoutDetail : layoutDetails) {
            JSONObject layoutDetailObj = (JSONObject) layoutDetail;
            long layoutID = layoutDetailObj.getLong("UI_COMPONENT_DEFINITION_ID");
            // The handler class is found by the UI component's definition id and decides which
            // TemplateUIComponent type is created.
            String layoutHandlerClass = layoutVsHandlerMap.get(layoutID);
            TemplateUIComponent layout = templateComponent.getTemplateUIComponent(layoutHandlerClass);
            layout.setResourceBundler(templateComponent.rb);
            layout.init(layoutDetailObj);
            templateComponent.templateUIComponents.add(layout);
        }

        templateComponent.duplicationDetails = component.optJSONObject("DUPLICATION_DETAILS");

        // The value is derived only after the loop has filled templateUIComponents, because
        // getAllUIComponents reads that list.
        ArrayList<TemplateUIComponent> allLayoutList = templateComponent.getAllUIComponents();
        templateComponent.value = templateComponent.getUIComponentValues(allLayoutList);

        JSONObject componentProperties = component.optJSONObject("COMPONENT_PROPERTIES");
        // Properties are copied key by key into the component's existing componentProperties map,
        // so keys already in that map and absent from the JSON stay.
        if (componentProperties != null) {
            for (String key : componentProperties.keySet()) {
                templateComponent.componentProperties.put(key, componentProperties.get(key));
            }
        }
    }

    /**
     * A map row is kept when its TEMPLATE_TYPE_ID is null, when the provider has no template type,
     * or when the two are equal. For example, a row of type 5 under provider type 5 is kept, under
     * type 7 it is skipped, and a row with a null type is always kept. Rows are returned in the
     * order the DataObject yields them.
     */
    public ArrayList<ComponentValidation> getComponentValidations(TemplateComponent templateComponent, Long templateComponentId, DataObject templateDO) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponentValidationMap", "TEMPLATE_COMPONENT_ID"), templateComponentId, QueryConstants.EQUAL);
        ArrayList<ComponentValidation> componentValidations = new ArrayList<>();
        Iterator<Row> valiMapRows = templateDO.getRows("ADSTemplateComponentValidationMap", criteria);
        while (valiMapRows.hasNext()) {
            Row mapRow = valiMapRows.next();
            if (mapRow.get("TEMPLATE_TYPE_ID") == null || templateComponent.getLayoutDataProvider().templateTypeId == null || mapRow.get("TEMPLATE_TYPE_ID").equals(templateComponent.getLayoutDataProvider().templateTypeId)) {
                ComponentValidation componentValidationObject = getComponentValidationObject(templateDO, mapRow);
                componentValidations.add(componentValidationObject);
            }
        }
        return componentValidations;
    }

    /**
     * Keys mirror those read by the JSON init, so the output can be passed to that init again.
     * With org.json, putting a null value removes the key, so null fields are simply absent from
     * the result.
     */
    public void fillJSONObject(TemplateComponent templateComponent, JSONObject templateComponentDetails) throws Exception {
        templateComponentDetails.put("TEMPLATE_COMPONENT_ID", templateComponent.templateComponentId);
        templateComponentDetails.put("STYLE_CLASSES", templateComponent.styleClasses);
        templateComponentDetails.put("PRIORITY", templateComponent.priority);
        templateComponentDetails.put("LABEL", templateComponent.label);
        templateComponentDetails.put("TOOL_TIP", templateComponent.toolTip);
        templateComponentDetails.put("IS_ENABLED", templateComponent.isEnabled);
        templateComponentDetails.put("COLUMN", templateComponent.column);
        templateComponentDetails.put("COMPONENT_NAME", templateComponent.componentName);
        templateComponentDetails.put("IS_WRAPPER", templateComponent.isWrapper);
        templateComponentDetails.put("IS_MANDATORY", templateComponent.isMandatory);
        templateComponentDetails.put("IS_READONLY", templateComponent.isReadOnly);
        templateComponentDetails.put("HELP_TEXT", templateComponent.helpText);
        templateComponentDetails.put("IS_SILENTLY_ACTIVE", templateComponent.isSilentlyActive());
        templateComponentDetails.put("COMPONENT_HANDLER_TYPE", templateComponent.componentHandlerType);
        templateComponentDetails.put("COMPONENT_TYPE", templateComponent.componentType);
        templateComponentDetails.put("IS_VISIBLE", templateComponent.isVisible);

        JSONArray componentValidations = new JSONArray();
        // Assumes componentValidations was set by an init; a null list would throw here.
        for (ComponentValidation componentValidation : templateComponent.componentValidations) {
            componentValidations.put(componentValidation.toJSONObject());
        }
        // The array is never null, so putOpt always adds VALIDATIONS, even as an empty array.
        templateComponentDetails.putOpt("VALIDATIONS", componentValidations);
        templateComponentDetails.put("DUPLICATION_DETAILS", templateComponent.duplicationDetails);

        JSONArray layouts = new JSONArray();
        // Each UI component serializes itself, and the resulting array is written under
        // UI_COMPONENTS, the key the JSON init reads.
        for (TemplateUIComponent templateUIComponent : templateComponent.templateUIComponents) {
            layouts.put(templateUIComponent.toJSON());
        }
        templateComponentDetails.put("UI_COMPONENTS", layouts);
        templateComponentDetails.put("NATIVE_VALUE", templateComponent.nativeValue);
        templateComponentDetails.put("TEMPLATE_VALUE", templateComponent.templateValue);
        templateComponentDetails.put("CLIENT_VALUE", templateComponent.toClientValue);
        templateComponentDetails.put("IS_USER_VALUE", templateComponent.isUserValue);
        templateComponentDetails.put("IS_DUPLICATE_VALUE", templateComponent.isDuplicateValue);

        templateComponentDetails.put("COMPONENT_PROPERTIES", templateComponent.componentProperties);
    }

    /**
     * Copies the value only when the source component has one. A false return means this component
     * was left unchanged.
     */
    public boolean fillRuleValues(TemplateComponent templateComponent, TemplateComponent assignValueComp) throws Exception {
        if (assignValueComp.value != null) {
            templateComponent.fillUIComponentValues(assignValueComp.value);
            return true;
        }
        return false;
    }

    /**
     * Name, error message, method and class names come from the ADSValidations definition row.
     * Order, map id, execution types and parameters come from the per-component map row, so one
     * definition can be reused with different settings.
     */
    public ComponentValidation getComponentValidationObject(DataObject templateDO, Row validationMapRow) throws Exception {
        ComponentValidation componentValidation = getComponentValidationObjectInstance();
        Long validationId = (Long) validationMapRow.get("VALIDATION_ID");
        Row validationRow = templateDO.getRow("ADSValidations", new Criteria(Column.getColumn("ADSValidations", "VALIDATION_ID"), validationId, QueryConstants.EQUAL));
        componentValidation.validationName = (String) validationRow.get("VALIDATION_NAME");
        componentValidation.errorMessage = (String) validationRow.get("ERROR_MESSAGE");
        componentValidation.emberMethodName = (String) validationRow.get("EMBER_VALIDATION_METHOD_NAME");
        componentValidation.validationClassName = (String) validationRow.get("VALIDATION_CLASS_NAME");
        componentValidation.validationMethodName = (String) validationRow.get("VALIDATION_METHOD_NAME");
        componentValidation.validationOrder = (Integer) validationMapRow.get("VALIDATION_ORDER");
        componentValidation.validationMapId = (Long) validationMapRow.get("UNIQUE_ID");
        String validation_execution_types = (String) validationMapRow.get("VALIDATION_EXECUTION_TYPES");
        // The raw VALIDATION_EXECUTION_TYPES string from the map row is handed to
        // ValidationExecutionTypes as is.
        componentValidation.executionType = new ValidationExecutionTypes(validation_execution_types);
        componentValidation.validationId = validationId;

        String validationParameters = (String) validationMapRow.get("VALIDATION_PARAMETERS");
        // Parameters are parsed only when non-blank; otherwise validationParameter keeps whatever
        // the new instance holds. A non-blank string that is not valid JSON makes the JSONObject
        // constructor throw.
        if (validationParameters != null && StringUtils.isNotBlank(validationParameters)) {
            componentValidation.validationParameter = new JSONObject(validationParameters);
        }

        return componentValidation;
    }

    /**
     * Overriding this factory lets a subclass supply its own ComponentValidation type while
     * reusing getComponentValidationObject.
     */
    public ComponentValidation getComponentValidationObjectInstance() {
        return new ComponentValidation();
    }

    /**
     * Returns the component's own list reference, so changes made by a caller also change the
     * component.
     */
    public ArrayList<ComponentValidation> getComponentValidations(TemplateComponent templateComponent) {
        return templateComponent.componentValidations;
    }

}
