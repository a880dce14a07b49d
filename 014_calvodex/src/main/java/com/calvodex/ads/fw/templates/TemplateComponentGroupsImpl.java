/*
 * Builds a tree of template components from component-definition rows and turns it into JSON.
 * Either init overload reads one definition row by its unique id into the inherited fields and
 * resolves its UI-component row to get a handler class and data table. It then creates one child
 * per row whose PARENT_ID equals that id, making the child by reflection or as this class. The
 * single-id form queries persistence again for each node, while the DataObject form reads every
 * node from the one DataObject passed down the tree. toJSON walks the finished tree recursively,
 * and getValue and saveValue read or write stored values keyed by the value-map id and the
 * component id.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateComponentGroupsImpl extends TemplateComponentGroups {

    /**
     * Sets the Id of the Base input field for the InputFieldGroup
     *
     * @param fieldId
     */
    @Override
    public void setFieldId(Long fieldId) {
        // Writes the same field that init sets, so a later init call replaces this id.
        this.fieldGroupId = fieldId;
    }

    /**
     * Sets the InputField table associated to the GroupComponent
     *
     * @param dataTableName : associated InputField table name
     */
    @Override
    public void setDataTableName(String dataTableName) {
        // Any init that finds a UI-component row for the definition overwrites this with that
        // row's DATA_TABLE_NAME, so a value set here before init survives only when the definition
        // has no UI_COMPONENT_ID.
        this.dataTableName = dataTableName;
    }

    /**
     *
     * @param fieldGroupId : Base input field template component id
     */
    @Override
    public void init(Long fieldGroupId) {
        // Each node loaded this way makes two persistence calls. For example, init(10) with
        // children 11 and 12 fetches row 10 and the rows whose parent is 10, then init(11) and
        // init(12) each repeat both calls for their own ids.
        this.fieldGroupId = fieldGroupId;
        try {
            List<String> tables = new ArrayList<String>();
            tables.add(COMP_DEFINITION);
            tables.add(UI_COMPS);
            tables.add(TEMPLATE_FIELD_VALS);

            List<String> optionalTables = new ArrayList<String>();
            optionalTables.add(UI_COMPS);
            optionalTables.add(TEMPLATE_FIELD_VALS);

            // compDefn holds only the row whose unique id is fieldGroupId plus its optional
            // related rows. UI_COMPS and TEMPLATE_FIELD_VALS are optional, so a definition row
            // with no matching rows there is still returned.
            DataObject compDefn = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, QueryConstants.EQUAL));
            // childCompDefn is filtered on PARENT_ID, so it holds the direct child rows of this
            // node for the PARENT_ID filter below.
            DataObject childCompDefn = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(Column.getColumn(COMP_DEFINITION, PARENT_ID), fieldGroupId, QueryConstants.EQUAL));
            Row parentInputGroup = compDefn.getRow(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, QueryConstants.EQUAL));
            // The value and the three flags are assigned only when their column is non-null, so a
            // null column keeps the field's inherited default; the other columns are copied as
            // they are, nulls included.
            if (parentInputGroup.get(VALUE) != null) {
                value = (String) parentInputGroup.get(VALUE);
            }
            if (parentInputGroup.get(IS_MANDATORY) != null) {
                isMandatory = (Boolean) parentInputGroup.get(IS_MANDATORY);
            }
            // The label is localized here, once, while placeholder, tooltip and display name are
            // localized later, in toJSON.
            label = getI18nString((String) parentInputGroup.get(LABEL));
            if (parentInputGroup.get(IS_ENABLED) != null) {
                isEnabled = (Boolean) parentInputGroup.get(IS_ENABLED);
            }
            if (parentInputGroup.get(IS_VISIBLE) != null) {
                isVisible = (Boolean) parentInputGroup.get(IS_VISIBLE);
            }
            priority = (Long) parentInputGroup.get(PRIORITY);
            htmlTagName = (String) parentInputGroup.get(HTML_TAG_NAME);
            styleClasses = (String) parentInputGroup.get(STYLE_CLASSES);
            margin = (String) parentInputGroup.get(MARGIN);
            padding = (String) parentInputGroup.get(PADDING);
            border = (String) parentInputGroup.get(BORDER);
            inlineStyles = (String) parentInputGroup.get(INLINE_STYLES);
            placeHolder = (String) parentInputGroup.get(PLACE_HOLDER_TEXT);
            toolTip = (String) parentInputGroup.get(TOOL_TIP);
            inputFieldType = (String) parentInputGroup.get(INPUT_FIELD_TYPE);
            macros = (String) parentInputGroup.get(MACROS);
            paramName = (String) parentInputGroup.get(PARAM_NAME);
            dataType = (Long) parentInputGroup.get(DATA_TYPE);
            extendedProperties = (String) parentInputGroup.get(EXTENDED_PROPERTIES);
            paramDisplayName = (String) parentInputGroup.get(PARAM_DISPLAY_NAME);
            // With no UI component id, emberComponent, componentHandler and dataTableName keep
            // whatever values they already had.
            if (parentInputGroup.get(UI_COMPONENT_ID) != null) {
                Row uiCompRow = compDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), parentInputGroup.get(UI_COMPONENT_ID), QueryConstants.EQUAL));
                emberComponent = (String) uiCompRow.get(EMBER_COMPONENT);
                componentHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                dataTableName = (String) uiCompRow.get(DATA_TABLE_NAME);
            }
            if (!childCompDefn.isEmpty()) {
                Iterator<Row> childGroups = childCompDefn.getRows(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, PARENT_ID), fieldGroupId, QueryConstants.EQUAL));
                while (childGroups.hasNext()) {
                    Row childGroupRow = childGroups.next();
                    Long uiCompId = (Long) childGroupRow.get(UI_COMPONENT_ID);
                    // When no UI-component row is found, compHandler stays null and
                    // constructChildren builds a plain TemplateComponentGroupsImpl for this child.
                    Row uiCompRow = childCompDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), uiCompId, QueryConstants.EQUAL));
                    String compHandler = null;
                    if (uiCompRow != null) {
                        compHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                    }
                    // Passing null as the DataObject makes the child load itself through
                    // init(Long), with its own queries.
                    constructChildren(null, compHandler, (Long) childGroupRow.get(UNIQUE_ID));
                }
            }
            // Set only after every child has been built. Any exception before this is logged at
            // INFO and not rethrown, leaving the flag false and possibly a partly filled tree.
            // saveValue checks this flag: false makes it write a row, true makes it only keep the
            // value in memory.
            isInitCompleted = true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
    }

    /**
     *
     * @param compDefn : DataObject containing data related to all template
     * component
     * @param fieldGroupId : Base input field of the InputFieldGroup
     */
    @Override
    public void init(DataObject compDefn, Long fieldGroupId) {
        // A null or empty DataObject returns at once, before fieldGroupId is set, so the object
        // stays uninitialized and isInitCompleted stays false.
        if (compDefn == null || compDefn.isEmpty()) {
            return;
        }
        this.fieldGroupId = fieldGroupId;
        try {
            // compDefn must already hold this row, its UI-component row and the rows of every
            // descendant, because nothing more is fetched; the same DataObject is handed on to
            // each child.
            Row parentInputGroup = compDefn.getRow(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, QueryConstants.EQUAL));
            if (parentInputGroup.get(VALUE) != null) {
                value = (String) parentInputGroup.get(VALUE);
            }
            if (parentInputGroup.get(IS_MANDATORY) != null) {
                isMandatory = (Boolean) parentInputGroup.get(IS_MANDATORY);
            }
            label = getI18nString((String) parentInputGroup.get(LABEL));
            if (parentInputGroup.get(IS_ENABLED) != null) {
                isEnabled = (Boolean) parentInputGroup.get(IS_ENABLED);
            }
            if (parentInputGroup.get(IS_VISIBLE) != null) {
                isVisible = (Boolean) parentInputGroup.get(IS_VISIBLE);
            }
            priority = (Long) parentInputGroup.get(PRIORITY);
            htmlTagName = (String) parentInputGroup.get(HTML_TAG_NAME);
            styleClasses = (String) parentInputGroup.get(STYLE_CLASSES);
            margin = (String) parentInputGroup.get(MARGIN);
            padding = (String) parentInputGroup.get(PADDING);
            border = (String) parentInputGroup.get(BORDER);
            inlineStyles = (String) parentInputGroup.get(INLINE_STYLES);
            placeHolder = (String) parentInputGroup.get(PLACE_HOLDER_TEXT);
            toolTip = (String) parentInputGroup.get(TOOL_TIP);
            inputFieldType = (String) parentInputGroup.get(INPUT_FIELD_TYPE);
            macros = (String) parentInputGroup.get(MACROS);
            paramName = (String) parentInputGroup.get(PARAM_NAME);
            dataType = (Long) parentInputGroup.get(DATA_TYPE);
            extendedProperties = (String) parentInputGroup.get(EXTENDED_PROPERTIES);
            paramDisplayName = (String) parentInputGroup.get(PARAM_DISPLAY_NAME);
            if (parentInputGroup.get(UI_COMPONENT_ID) != null) {
                Row uiCompRow = compDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), parentInputGroup.get(UI_COMPONENT_ID), QueryConstants.EQUAL));
                emberComponent = (String) uiCompRow.get(EMBER_COMPONENT);
                componentHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                dataTableName = (String) uiCompRow.get(DATA_TABLE_NAME);
            }
            Iterator<Row> childGroups = compDefn.getRows(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, PARENT_ID), fieldGroupId, QueryConstants.EQUAL));
            while (childGroups.hasNext()) {
                Row childGroupRow = childGroups.next();
                Long uiCompId = (Long) childGroupRow.get(UI_COMPONENT_ID);
                Row uiCompRow = compDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), uiCompId, QueryConstants.EQUAL));
                String compHandler = null;
                if (uiCompRow != null) {
                    compHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                }
                constructChildren(compDefn, compHandler, (Long) childGroupRow.get(UNIQUE_ID));
            }
            isInitCompleted = true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
    }

    @Override
    public void constructChildren(DataObject compDefn, String compHandler, Long fieldGroupId) throws Exception {
        // Picks the child's class, copies templateId and userId only when they are set, then
        // initializes the child the same way as the parent: a non-null compDefn means reading from
        // memory, null means querying. Children are appended in the order the rows were iterated.
        TemplateComponentGroups child = null;
        if (compHandler != null) {
            child = getComponent(compHandler);
        } else {
            child = new TemplateComponentGroupsImpl();
        }
        if (templateId != null) {
            child.setTemplateId(templateId);
        }
        if (userId != null) {
            child.setUserId(userId);
        }
        if (compDefn != null) {
            child.init(compDefn, fieldGroupId);
        } else {
            child.init(fieldGroupId);
        }
        childComponentGroups.add(child);
    }

    public static TemplateComponentGroups getComponent(String handlerClass) throws Exception {
        if (StringUtils.isNotBlank(handlerClass)) {
            // The name must be a TemplateComponentGroups subclass with a public no-argument
            // constructor; otherwise the lookup, constructor or cast throws, and the calling init
            // catches and logs it. A blank name yields this class.
            return (TemplateComponentGroups) (Class.forName(handlerClass).getConstructor().newInstance());
        } else {
            return new TemplateComponentGroupsImpl();
        }
    }

    @Override
    public void init(Long parentFieldGroupId, Long fieldGroupId) {
        // The parent id is stored before loading, and loading always goes through the querying
        // init(Long).
        this.parentFieldGroupId = parentFieldGroupId;
        this.init(fieldGroupId);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            // The same id is written under both COMPONENT_GROUP_ID and FIELD_ID.
            result.put(COMPONENT_GROUP_ID, fieldGroupId);
            result.put(FIELD_ID, fieldGroupId);
            // A parent id of -1 leaves PARENT_GROUP_ID out of the output.
            if (parentFieldGroupId != -1) {
                result.put(PARENT_GROUP_ID, parentFieldGroupId);
            }
            if (!childComponentGroups.isEmpty()) {
                // Each child serializes through its own toJSON, so the nesting follows the tree
                // built by constructChildren.
                result.put(CHILD_GROUPS, childrenToJSON(childComponentGroups));
            }
            result.put(LABEL, label);
            result.put(IS_ENABLED, isEnabled);
            result.put(IS_VISIBLE, isVisible);
            result.put(PRIORITY, priority);
            result.put(HTML_TAG_NAME, htmlTagName);
            result.put(STYLE_CLASSES, styleClasses);
            // putOpt skips null values, so unset optional properties add no key. A JSONException
            // stops filling, and the partly built object is still returned.
            result.putOpt(IS_MANDATORY, isMandatory);
            result.putOpt(MARGIN, margin);
            result.putOpt(MACROS, macros);
            result.putOpt(PADDING, padding);
            result.putOpt(BORDER, border);
            result.putOpt(PLACE_HOLDER_TEXT, getI18nString(placeHolder));
            result.putOpt(TOOL_TIP, getI18nString(toolTip));
            result.putOpt(INPUT_FIELD_TYPE, inputFieldType);
            result.putOpt(VALUE, value);
            result.putOpt(PARAM_NAME, paramName);
            result.putOpt(PARAM_DISPLAY_NAME, getI18nString(paramDisplayName));
            result.putOpt(DATA_TYPE, dataType);
            result.putOpt(INLINE_STYLES, inlineStyles);
            result.putOpt(EXTENDED_PROPERTIES, extendedProperties);
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void setValueMapId(Long valueMapId) {
        // This id selects which stored value set getValue reads and which row saveValue ties new
        // values to.
        this.valueMapId = valueMapId;
    }

    @Override
    public String getValue(DataObject templateDO) {
        try {
            // Only rows matching both the value-map id and this component's id count. With no
            // match the result is null; otherwise it is the first match's VALUE.
            Iterator<Row> fieldProps = templateDO.getRows(TEMPLATE_FIELD_VALS, new Criteria(Column.getColumn(TEMPLATE_FIELD_VALS, FIELD_VALUE_MAP_ID), valueMapId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(TEMPLATE_FIELD_VALS, TEMPLATE_COMPONENT_UNIQUE_ID), fieldGroupId, QueryConstants.EQUAL)));
            if (fieldProps.hasNext()) {
                Row extRow = fieldProps.next();
                if (extRow != null) {
                    return (String) extRow.get(VALUE);
                }
            } else {
                return null;
            }
            return (String) (templateDO.getRow(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, QueryConstants.EQUAL))).get(VALUE);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

    @Override
    public Object saveValue(DataObject valueDo, String value, String valueDisplayName) {
        // Before init completes, the value goes into valueDo: an existing row for this component,
        // matched on component id alone, is updated, or else a new row tied to valueMapId is
        // added. After init completes, the value is only held in the field and null is returned.
        if (isInitCompleted == false) {
            try {
                Row row = valueDo.getRow(TEMPLATE_FIELD_VALS, new Criteria(Column.getColumn(TEMPLATE_FIELD_VALS, TEMPLATE_COMPONENT_UNIQUE_ID), fieldGroupId, QueryConstants.EQUAL));
                if (row != null) {
                    row.set(VALUE, value);
                    valueDo.updateRow(row);
                } else {
                    row = new Row(TEMPLATE_FIELD_VALS);
                    row.set(TEMPLATE_COMPONENT_UNIQUE_ID, fieldGroupId);
                    row.set(FIELD_VALUE_MAP_ID, valueMapId);
                    row.set(VALUE, value);
                    valueDo.addRow(row);
                }
                // Returns the row's FIELD_VALUES_ID column; any failure is logged and null is
                // returned.
                return row.get(FIELD_VALS_ID);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception :", e);
            }
        } else {
            this.value = value;
        }
        return null;
    }

    @Override
    public JSONArray childrenToJSON(ArrayList childComponentGroups) {
        JSONArray childGroups = new JSONArray();
        // Each element is cast to TemplateComponentGroups, so the list must hold only such objects
        // or a ClassCastException propagates to the caller.
        for (Object childFieldGroup : childComponentGroups) {
            childGroups.put(((TemplateComponentGroups) childFieldGroup).toJSON());
        }
        return childGroups;
    }

    @Override
    public String getDisplayValue(DataObject templateDO){
        // Returns null for every input.
        return null;
    }
}
