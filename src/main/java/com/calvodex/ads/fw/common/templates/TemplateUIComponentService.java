/*
 * Fills a TemplateUIComponent's display settings either from definition rows already loaded into a
 * DataObject or from a JSON layout object, and turns a component tree back into JSON. Both init
 * paths build the whole tree from one root call: each child definition becomes a new component
 * through the parent's getComponent, runs its own init and is appended to childUIComponents.
 * toJSON walks the same tree, and childrenToJSON asks each child for its own JSON. The service
 * keeps no per-call state, so every result is written into the component passed in.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the shared instance, holds no state; every method takes the component it works on as
 * an argument.
 */
public class TemplateUIComponentService {

    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static TemplateUIComponentService instance = null;

    /**
     * Protected so that other code goes through getInstance, while subclasses can still be
     * created.
     */
    protected TemplateUIComponentService() {
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static TemplateUIComponentService getInstance() {
        if (instance == null) {
            synchronized (TemplateComponentService.class) {
                instance = new TemplateUIComponentService();
            }
        }
        return instance;
    }

    /**
     * Runs no query itself: dataObject must already hold the base definition row for the id, since
     * parentInputGroup is read without a null check. It should also hold any extended row,
     * ADSUIComponents rows, property rows and child definition rows.
     */
    public void init(TemplateUIComponent uiComponent, DataObject dataObject, Long uiComponentDefinitionId) throws Exception {

        uiComponent.uiComponentDefinitionId = uiComponentDefinitionId;

        // The one criteria serves both the base and the extended definition lookups.
        Criteria compDefinitionCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), uiComponentDefinitionId, QueryConstants.EQUAL);
        Row parentInputGroup = dataObject.getRow("ADSTemplateCompDefinition", compDefinitionCriteria);
        Row compDefnRowExtendend = dataObject.getRow("ADSTemplateCompDefnExtended", compDefinitionCriteria);

        // The extended row overrides the base one field by field. Its value wins when the row
        // exists and the value is non-null; otherwise the base value is used; otherwise the field
        // keeps its prior value. For example, a null extended LABEL with a base LABEL "x" sets
        // label from getI18nString("x").
        if(compDefnRowExtendend != null && compDefnRowExtendend.get("LABEL")  != null) {
            uiComponent.label = uiComponent.getI18nString((String) compDefnRowExtendend.get("LABEL"));
        } else if(parentInputGroup.get("LABEL") != null) {
            uiComponent.label = uiComponent.getI18nString((String) parentInputGroup.get("LABEL"));
        }

        if(compDefnRowExtendend != null && compDefnRowExtendend.get("IS_MANDATORY")  != null) {
            uiComponent.isMandatory = (Boolean) compDefnRowExtendend.get("IS_MANDATORY");
        } else if(parentInputGroup.get("IS_MANDATORY") != null) {
            uiComponent.isMandatory = (Boolean) parentInputGroup.get("IS_MANDATORY");
        }

        if(compDefnRowExtendend != null && compDefnRowExtendend.get("IS_ENABLED")  != null) {
            uiComponent.isEnabled = (Boolean) compDefnRowExtendend.get("IS_ENABLED");
        } else if(parentInputGroup.get("IS_ENABLED") != null) {
            uiComponent.isEnabled = (Boolean) parentInputGroup.get("IS_ENABLED");
        }

        if(compDefnRowExtendend != null && compDefnRowExtendend.get("IS_VISIBLE")  != null) {
            uiComponent.isVisible = (Boolean) compDefnRowExtendend.get("IS_VISIBLE");
        } else if(parentInputGroup.get("IS_VISIBLE") != null) {
            uiComponent.isVisible = (Boolean) parentInputGroup.get("IS_VISIBLE");
        }

        // These fields come only from the base row and are assigned even when null, replacing any
        // earlier value.
        uiComponent.htmlTagName = (String) parentInputGroup.get("HTML_TAG_NAME");
        uiComponent.styleClasses = (String) parentInputGroup.get("STYLE_CLASSES");
        uiComponent.margin = (String) parentInputGroup.get("MARGIN");
        uiComponent.padding = (String) parentInputGroup.get("PADDING");
        uiComponent.border = (String) parentInputGroup.get("BORDER");
        uiComponent.inlineStyles = (String) parentInputGroup.get("INLINE_STYLES");
        uiComponent.placeHolder = (String) parentInputGroup.get("PLACE_HOLDER_TEXT");
        uiComponent.toolTip = (String) parentInputGroup.get("TOOL_TIP");
        uiComponent.inputFieldType = (String) parentInputGroup.get("INPUT_FIELD_TYPE");
        uiComponent.macros = (String) parentInputGroup.get("MACROS");
        uiComponent.paramName = (String) parentInputGroup.get("PARAM_NAME");
        uiComponent.dataType = (Long) parentInputGroup.get("DATA_TYPE");
        uiComponent.extendedProperties = (String) parentInputGroup.get("EXTENDED_PROPERTIES");
        uiComponent.paramDisplayName = (String) parentInputGroup.get("PARAM_DISPLAY_NAME");

        // The UI component link is optional; when it is set, the matching ADSUIComponents row
        // supplies the client component name, the handler and the data table.
        if (parentInputGroup.get("UI_COMPONENT_ID") != null) {
            Row uiCompRow = dataObject.getRow("ADSUIComponents",
                    new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), parentInputGroup.get("UI_COMPONENT_ID"), QueryConstants.EQUAL)
            );
            uiComponent.emberComponent = (String) uiCompRow.get("COMPONENT");
            uiComponent.componentHandler = (String) uiCompRow.get("COMPONENT_HANDLER");
            uiComponent.dataTableName = (String) uiCompRow.get("DATA_TABLE_NAME");
        }

        // Each matching property row is stored under PROPERTY_NAME, so a later row with the same
        // name replaces an earlier one.
        Iterator iteratorRows = dataObject.getRows(
                "ADSTemplateUIComponentProperties",
                new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), uiComponentDefinitionId, QueryConstants.EQUAL));
        while (iteratorRows.hasNext()) {
            Row row = (Row) iteratorRows.next();
            String configName = (String) row.get("PROPERTY_NAME");
            String value = (String) row.get("PROPERTY_VALUE");
            String type = (String) row.get("PROPERTY_TYPE");
            // BOOLEAN uses Boolean.parseBoolean, so any text other than "true" (any case) becomes
            // false. NUMBER uses Long.parseLong, which throws NumberFormatException on text such
            // as "1.5" and aborts init.
            if (type != null) {
                // Typed properties are converted; unknown types are skipped
                switch (type) {
                    case "BOOLEAN":
                        uiComponent.uiComponentProperties.put(configName, Boolean.parseBoolean(value));
                        break;
                    case "NUMBER":
                        uiComponent.uiComponentProperties.put(configName, Long.parseLong(value));
                        break;
                    default:
                        break;
                }
            } else {
                uiComponent.uiComponentProperties.put(configName, value);
            }
        }

        // A stored VALUE marks the value as a default; isDefaultValue is left untouched when VALUE
        // is null.
        String value = (String) parentInputGroup.get("VALUE");
        if (value != null) {
            uiComponent.isDefaultValue = true;
            uiComponent.value = value;
        }

        // Children are the definition rows whose PARENT_ID equals this id, and each is built
        // recursively in the order the rows come back.
        Iterator<Row> childGroups = dataObject.getRows("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "PARENT_ID"), uiComponentDefinitionId, QueryConstants.EQUAL));
        while (childGroups.hasNext()) {
            Row childGroupRow = childGroups.next();
            Long uiCompId = (Long) childGroupRow.get("UI_COMPONENT_ID");

            Row uiCompRow = dataObject.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), uiCompId, QueryConstants.EQUAL)
            );

            // If no ADSUIComponents row matches, the handler stays null and getComponent receives
            // null.
            String compHandler = null;
            if (uiCompRow != null) {
                compHandler = (String) uiCompRow.get("COMPONENT_HANDLER");
            }

            constructChildUiComponents(uiComponent, dataObject, compHandler, (Long) childGroupRow.get("UNIQUE_ID"));

        }

    }

    /**
     * The parent's valueMapId and resource bundle are copied before child.init, so the child and,
     * through its own init, its descendants can use them while loading. The child is appended only
     * after init succeeds.
     */
    public void constructChildUiComponents(TemplateUIComponent uiComponent, DataObject compDefn, String compHandler, Long fieldGroupId) throws Exception {
        TemplateUIComponent child = uiComponent.getComponent(compHandler);
        child.setValueMapId(uiComponent.valueMapId);
        child.setResourceBundler(uiComponent.rb);
        child.init(compDefn, fieldGroupId);
        uiComponent.childUIComponents.add(child);
    }

    /**
     * Reads the layout shape that toJSON writes. UI_COMPONENT_DEFINITION_ID is required, since get
     * throws when it is absent, and toString lets it be a number or a numeric string. opt yields
     * null for absent keys, so those fields become null. The casts throw ClassCastException when
     * the JSON holds another type, such as the string "true" for IS_MANDATORY.
     */
    public void init(TemplateUIComponent uiComponent, JSONObject layoutDetailObj) throws Exception {

        uiComponent.uiComponentDefinitionId = Long.valueOf(layoutDetailObj.get("UI_COMPONENT_DEFINITION_ID").toString());
        uiComponent.isMandatory = (Boolean) layoutDetailObj.opt("IS_MANDATORY");
        uiComponent.isEnabled = (Boolean) layoutDetailObj.opt("IS_ENABLED");
        uiComponent.isVisible = (Boolean) layoutDetailObj.opt("IS_VISIBLE");
        uiComponent.htmlTagName = (String) layoutDetailObj.opt("HTML_TAG_NAME");
        // The label is taken as stored and not passed through getI18nString, unlike in the
        // DataObject path.
        uiComponent.label = (String) layoutDetailObj.opt("LABEL");
        uiComponent.styleClasses = (String) layoutDetailObj.opt("STYLE_CLASSES");
        uiComponent.margin = (String) layoutDetailObj.opt("MARGIN");
        uiComponent.padding = (String) layoutDetailObj.opt("PADDING");
        uiComponent.border = (String) layoutDetailObj.opt("BORDER");
        uiComponent.inlineStyles = (String) layoutDetailObj.opt("INLINE_STYLES");
        uiComponent.placeHolder = (String) layoutDetailObj.opt("PLACE_HOLDER_TEXT");
        uiComponent.toolTip = (String) layoutDetailObj.opt("TOOL_TIP");
        uiComponent.inputFieldType = (String) layoutDetailObj.opt("INPUT_FIELD_TYPE");
        uiComponent.macros = (String) layoutDetailObj.opt("MACROS");
        uiComponent.paramName = (String) layoutDetailObj.opt("PARAM_NAME");
        uiComponent.emberComponent = (String) layoutDetailObj.opt("COMPONENT");
        // Going through toString accepts both 5 and "5", giving 5L.
        if (layoutDetailObj.has("DATA_TYPE")) {
            uiComponent.dataType = Long.valueOf(layoutDetailObj.opt("DATA_TYPE").toString());
        }
        if (layoutDetailObj.has("EXTENDED_PROPERTIES")) {
            // Kept as text; toJSON parses it back into a JSONObject.
            uiComponent.extendedProperties = layoutDetailObj.opt("EXTENDED_PROPERTIES").toString();
        }
        if (layoutDetailObj.has("SERVER_REQUEST_EXCLUDE_FIELDS")) {
            uiComponent.serverRequestExcludeFields = layoutDetailObj.getJSONArray("SERVER_REQUEST_EXCLUDE_FIELDS");
        }
        uiComponent.paramDisplayName = (String) layoutDetailObj.opt("PARAM_DISPLAY_NAME");
        if (layoutDetailObj.has("VALUE")) {
            uiComponent.value = layoutDetailObj.opt("VALUE").toString();
        }
        // Properties are copied as they are, with none of the BOOLEAN/NUMBER conversion of the
        // DataObject path.
        JSONObject uiComponentProperties = layoutDetailObj.optJSONObject("UI_COMPONENT_PROPERTIES");
        if (uiComponentProperties != null) {
            for (String key : uiComponentProperties.keySet()) {
                uiComponent.uiComponentProperties.put(key, uiComponentProperties.get(key));
            }
        }

        // Maps each definition id to the handler class name that chooses the implementation for a
        // child.
        HashMap<Long, String> layoutVsHandlerMap = uiComponent.layoutDataProvider.getLayoutVsHandlerMap();


        JSONArray childGroups = layoutDetailObj.optJSONArray("CHILD_UI_COMPONENTS");
        if (childGroups != null) {
            // Each element must be a JSONObject. An id missing from the map passes a null handler
            // to getComponent. Only the resource bundle is handed down here, not valueMapId.
            for (Object childGroup : childGroups) {
                JSONObject childGroupObj = (JSONObject) childGroup;
                long layoutID = childGroupObj.getLong("UI_COMPONENT_DEFINITION_ID");
                String layoutHandlerClass = layoutVsHandlerMap.get(layoutID);
                TemplateUIComponent layout = uiComponent.getComponent(layoutHandlerClass);
                layout.setResourceBundler(uiComponent.rb);
                layout.init(childGroupObj);
                uiComponent.childUIComponents.add(layout);
            }
        }


        // DATA_TABLE_NAME is not read from the JSON, so it is looked up from the provider's
        // DataObject. If the definition row or its UI_COMPONENT_ID is missing, dataTableName is
        // left unchanged.
        DataObject uiCompTableDo = uiComponent.layoutDataProvider.getUIComponentTableDo();
        Row parentInputGroup = uiCompTableDo.getRow(
                "ADSTemplateCompDefinition",
                new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), uiComponent.uiComponentDefinitionId, QueryConstants.EQUAL)
        );
        if (parentInputGroup != null && parentInputGroup.get("UI_COMPONENT_ID") != null) {
            Row uiCompRow = uiCompTableDo.getRow("ADSUIComponents",
                    new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), parentInputGroup.get("UI_COMPONENT_ID"), QueryConstants.EQUAL)
            );
            uiComponent.dataTableName = uiCompRow.get("DATA_TABLE_NAME") != null ? (String) uiCompRow.get("DATA_TABLE_NAME") : null;
        }
    }

    /**
     * Builds the JSON that the JSON-based init reads back, recursing through the children.
     * CHILD_UI_COMPONENTS is written only when there are children. In org.json both put and putOpt
     * leave out a key whose value is null.
     */
    public JSONObject toJSON(TemplateUIComponent uiComponent) {
        JSONObject result = new JSONObject();

        result.put("UI_COMPONENT_DEFINITION_ID", uiComponent.uiComponentDefinitionId);
        if (!uiComponent.childUIComponents.isEmpty()) {
            result.put("CHILD_UI_COMPONENTS", childrenToJSON(uiComponent.childUIComponents));
        }
        result.put("LABEL", uiComponent.label);
        result.put("IS_ENABLED", uiComponent.isEnabled);
        result.put("IS_VISIBLE", uiComponent.isVisible);
        result.put("HTML_TAG_NAME", uiComponent.htmlTagName);
        result.put("STYLE_CLASSES", uiComponent.styleClasses);
        result.putOpt("IS_MANDATORY", uiComponent.isMandatory);
        result.putOpt("MARGIN", uiComponent.margin);
        result.putOpt("MACROS", uiComponent.macros);
        result.putOpt("PADDING", uiComponent.padding);
        result.putOpt("BORDER", uiComponent.border);
        // Placeholder, tooltip and display name are translated on output, whereas label was
        // translated when loaded from the DataObject.
        result.putOpt("PLACE_HOLDER_TEXT", uiComponent.getI18nString(uiComponent.placeHolder));
        result.putOpt("TOOL_TIP", uiComponent.getI18nString(uiComponent.toolTip));
        result.putOpt("INPUT_FIELD_TYPE", uiComponent.inputFieldType);
        result.putOpt("VALUE", uiComponent.value);
        result.putOpt("PARAM_NAME", uiComponent.paramName);
        result.putOpt("PARAM_DISPLAY_NAME", uiComponent.getI18nString(uiComponent.paramDisplayName));
        result.putOpt("DATA_TYPE", uiComponent.dataType);
        result.putOpt("INLINE_STYLES", uiComponent.inlineStyles);
        // org.json wraps the map into a nested JSONObject.
        result.put("UI_COMPONENT_PROPERTIES", uiComponent.uiComponentProperties);
        // A blank string is omitted; non-blank text must be a JSON object, or the JSONObject
        // constructor throws JSONException.
        if (uiComponent.extendedProperties != null && StringUtils.isNotBlank(uiComponent.extendedProperties)) {
            result.putOpt("EXTENDED_PROPERTIES", new JSONObject(uiComponent.extendedProperties));
        }
        if (uiComponent.serverRequestExcludeFields != null) {
            result.putOpt("SERVER_REQUEST_EXCLUDE_FIELDS", uiComponent.serverRequestExcludeFields);
        }
        result.put("COMPONENT", uiComponent.emberComponent);
        return result;
    }

    /**
     * Keeps list order; each element is cast to TemplateUIComponent, so any other element type
     * throws ClassCastException.
     */
    public JSONArray childrenToJSON(ArrayList childComponentGroups) {

        JSONArray childGroups = new JSONArray();
        for (Object childFieldGroup : childComponentGroups) {
            childGroups.put(((TemplateUIComponent) childFieldGroup).toJSON());
        }
        return childGroups;
    }
}
