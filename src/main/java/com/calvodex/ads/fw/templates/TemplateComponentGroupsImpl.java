/*
 * Builds an in-memory tree of template UI components from persistence rows and renders it as JSON.
 * Each node reads its own COMP_DEFINITION row into inherited fields and takes rendering details
 * from its linked UI_COMPS row. It then creates one child for each row whose PARENT_ID is its id,
 * choosing the child's class by reflection from that child's component handler, and initializes
 * the child recursively. init(Long) queries the database at every node, while init(DataObject,
 * Long) walks one preloaded DataObject. Once loaded, toJSON renders the subtree, and getValue and
 * saveValue read or write per-template values in TEMPLATE_FIELD_VALS.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

    public boolean getDisableAllComps() {
        return disableAllComps;
    }

    public void setDisableAllComps(boolean disableAllComps) {
        this.disableAllComps = disableAllComps;
    }

    /**
     * Writes fieldGroupId, the same field that init uses as the node id and that toJSON emits.
     */
    public void setFieldId(Long fieldId) {
        this.fieldGroupId = fieldId;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }


    /**
     * Loads this node and its whole subtree with two queries per node: its own row, then its
     * direct children. Children recurse through this same method. Any exception, including one
     * thrown while building a child, is logged at INFO and swallowed. The node is then left partly
     * filled, and isInitCompleted is not set to true.
     */
    public void init(Long fieldGroupId) {
        this.fieldGroupId = fieldGroupId;
        try {
            List<String> tables = new ArrayList<>();
            tables.add(COMP_DEFINITION);
            tables.add(UI_COMPS);
            tables.add(TEMPLATE_FIELD_VALS);
            List<String> optionalTables = new ArrayList<String>();
            optionalTables.add(UI_COMPS);
            optionalTables.add(TEMPLATE_FIELD_VALS);

            DataObject compDefn = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, 0));

            // The direct children of this node, by PARENT_ID, with their optional related rows.
            DataObject childCompDefn = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(Column.getColumn(COMP_DEFINITION, PARENT_ID), fieldGroupId, 0));

            Row parentInputGroup;
            // getRow can return null (as the null check on children's UI rows shows), so a missing
            // definition row makes the next dereference throw, which ends initialization in the
            // catch.
            parentInputGroup = compDefn.getRow(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, 0));
            // Guarded columns keep the field's existing value when the row holds null; the
            // unguarded assignments below overwrite the field with null instead.
            if (parentInputGroup.get(VALUE) != null) {
                this.value = (String) parentInputGroup.get(VALUE);
            }
            if (parentInputGroup.get(IS_MANDATORY) != null) {
                this.isMandatory = (Boolean) parentInputGroup.get(IS_MANDATORY);
            }
            this.label = getI18nString((String) parentInputGroup.get(LABEL));
            if (parentInputGroup.get(IS_ENABLED) != null) {
                this.isEnabled = (Boolean) parentInputGroup.get(IS_ENABLED);
            }
            if (parentInputGroup.get(IS_VISIBLE) != null) {
                this.isVisible = (Boolean) parentInputGroup.get(IS_VISIBLE);
            }
            this.priority = (Long) parentInputGroup.get(PRIORITY);
            this.htmlTagName = (String) parentInputGroup.get(HTML_TAG_NAME);
            this.styleClasses = (String) parentInputGroup.get(STYLE_CLASSES);
            this.margin = (String) parentInputGroup.get(MARGIN);
            this.padding = (String) parentInputGroup.get(PADDING);
            this.border = (String) parentInputGroup.get(BORDER);
            this.inlineStyles = (String) parentInputGroup.get(INLINE_STYLES);
            this.placeHolder=(String) parentInputGroup.get(PLACE_HOLDER_TEXT);
            this.toolTip=(String) parentInputGroup.get(TOOL_TIP);
            this.inputFieldType=(String) parentInputGroup.get(INPUT_FIELD_TYPE);
            this.macros=(String) parentInputGroup.get(MACROS);
            this.paramName=(String)parentInputGroup.get(PARAM_NAME);
            this.dataType=(Long)parentInputGroup.get(DATA_TYPE);
            this.extendedProperties=(String)parentInputGroup.get(EXTENDED_PROPERTIES);
            this.paramDisplayName=(String)parentInputGroup.get(PARAM_DISPLAY_NAME);
            
            // The rendering fields are read only when the definition links a UI component;
            // otherwise they keep their previous values.
            if (parentInputGroup.get(UI_COMPONENT_ID) != null) {
                Row uiCompRow = compDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), parentInputGroup.get(UI_COMPONENT_ID), 0));
                this.emberComponent = (String) uiCompRow.get(EMBER_COMPONENT);
                this.componentHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                this.dataTableName = (String) uiCompRow.get(DATA_TABLE_NAME);
            }

            if (!childCompDefn.isEmpty()) {
                Iterator<Row> childGroups = childCompDefn.getRows(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, PARENT_ID), fieldGroupId, 0));
                while (childGroups.hasNext()) {
                    Row childGroupRow = childGroups.next();
                    // A child with no UI_COMPS row gets a null handler, and constructChildren then
                    // builds a plain TemplateComponentGroupsImpl for it.
                    Long uiCompId = (Long) childGroupRow.get(UI_COMPONENT_ID);
                    Row uiCompRow = childCompDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), uiCompId, 0));
                    String compHandler = null;
                    if (uiCompRow != null) {
                        compHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                    }
                    // A null DataObject sends the child down the init(Long) path, so it runs its
                    // own queries.
                    constructChildren(null, compHandler, (Long) childGroupRow.get(UNIQUE_ID));
                }
            }
            // This is reached only after every child has loaded without an exception; saveValue
            // switches its behaviour on this flag.
            isInitCompleted = true;
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception :",e);
        }
    }

    /**
     * Performs the same loading as init(Long), but every lookup, for this node and all its
     * descendants, reads the given DataObject. That DataObject must therefore already hold the
     * definition rows of the whole subtree and their UI_COMPS rows. If it is null or empty, the
     * method returns at once without even recording fieldGroupId.
     */
    public void init(DataObject compDefn, Long fieldGroupId) {
        if (compDefn == null || compDefn.isEmpty()) {
            return;
        }
        this.fieldGroupId = fieldGroupId;
        try {
            Row parentInputGroup;
            parentInputGroup = compDefn.getRow(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, 0));

            if (parentInputGroup.get(VALUE) != null) {
                this.value = (String) parentInputGroup.get(VALUE);
            }

            if (parentInputGroup.get(IS_MANDATORY) != null) {
                this.isMandatory = (Boolean) parentInputGroup.get(IS_MANDATORY);
            }

            this.label = getI18nString((String) parentInputGroup.get(LABEL));
            if (parentInputGroup.get(IS_ENABLED) != null) {
                this.isEnabled = (Boolean) parentInputGroup.get(IS_ENABLED);
            }

            if (parentInputGroup.get(IS_VISIBLE) != null) {
                this.isVisible = (Boolean) parentInputGroup.get(IS_VISIBLE);
            }

            this.priority = (Long) parentInputGroup.get(PRIORITY);
            this.htmlTagName = (String) parentInputGroup.get(HTML_TAG_NAME);
            this.styleClasses = (String) parentInputGroup.get(STYLE_CLASSES);
            this.margin = (String) parentInputGroup.get(MARGIN);
            this.padding = (String) parentInputGroup.get(PADDING);
            this.border = (String) parentInputGroup.get(BORDER);
            this.inlineStyles = (String) parentInputGroup.get(INLINE_STYLES);
            this.placeHolder=(String) parentInputGroup.get(PLACE_HOLDER_TEXT);
            this.toolTip=(String) parentInputGroup.get(TOOL_TIP);
            this.inputFieldType=(String) parentInputGroup.get(INPUT_FIELD_TYPE);
            this.macros=(String) parentInputGroup.get(MACROS);
            this.paramName=(String)parentInputGroup.get(PARAM_NAME);
            this.dataType=(Long)parentInputGroup.get(DATA_TYPE);
            this.extendedProperties=(String)parentInputGroup.get(EXTENDED_PROPERTIES);
            this.paramDisplayName=(String)parentInputGroup.get(PARAM_DISPLAY_NAME);
            
            if (parentInputGroup.get(UI_COMPONENT_ID) != null) {
                Row uiCompRow = compDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), parentInputGroup.get(UI_COMPONENT_ID), 0));
                this.emberComponent = (String) uiCompRow.get(EMBER_COMPONENT);
                this.componentHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                this.dataTableName = (String) uiCompRow.get(DATA_TABLE_NAME);
            }

            // No isEmpty guard is needed here; an empty iterator simply yields no children.
            Iterator<Row> childGroups = compDefn.getRows(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, PARENT_ID), fieldGroupId, 0));
            while (childGroups.hasNext()) {
                Row childGroupRow = childGroups.next();
                Long uiCompId = (Long) childGroupRow.get(UI_COMPONENT_ID);
                Row uiCompRow = compDefn.getRow(UI_COMPS, new Criteria(Column.getColumn(UI_COMPS, UI_COMPONENT_ID), uiCompId, 0));
                String compHandler = null;
                if (uiCompRow != null) {
                    compHandler = (String) uiCompRow.get(COMPONENT_HANDLER);
                }
                // Passing the same compDefn down keeps every descendant on this path, so none of
                // them queries the database.
                constructChildren(compDefn, compHandler, (Long) childGroupRow.get(UNIQUE_ID));
            }
            isInitCompleted = true;
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception :",e);
        }
    }

    /**
     * Creates one child, copies templateId and userId down when they are set, and initializes the
     * child by whichever path matches compDefn. The child is then appended to childComponentGroups
     * in row-iteration order. Exceptions propagate to the calling init, so later siblings are not
     * added.
     */
    public void constructChildren(DataObject compDefn, String compHandler, Long fieldGroupId) throws Exception {
        TemplateComponentGroups child = null;
        if (compHandler != null) {
            child = getComponent(compHandler);
        } else {
            child = new TemplateComponentGroupsImpl();
        }
        if (this.templateId != null) {
            child.setTemplateId(this.templateId);
        }
        if (this.userId != null) {
            child.setUserId(this.userId);
        }
        if (compDefn != null) {
            child.init(compDefn, fieldGroupId);
        } else {
            child.init(fieldGroupId);
        }
        childComponentGroups.add(child);
    }

    /**
     * A non-blank name must denote a TemplateComponentGroups class with a public no-argument
     * constructor; otherwise reflection or the cast throws. A null, empty or whitespace-only name
     * such as "  " falls back to TemplateComponentGroupsImpl.
     */
    public static TemplateComponentGroups getComponent(String handlerClass) throws Exception {
        if (StringUtils.isNotBlank(handlerClass)) {
            return (TemplateComponentGroups) Class.forName(handlerClass).getConstructor().newInstance();
        } else {
            return new TemplateComponentGroupsImpl();
        }
    }

    /**
     * Records the parent id before delegating, because init(Long) never sets it and toJSON needs
     * it to emit PARENT_GROUP_ID.
     */
    public void init(Long parentFieldGroupId, Long fieldGroupId) {
        this.parentFieldGroupId = parentFieldGroupId;
        init(fieldGroupId);
    }

    public String toString() {
        return this.toJSON().toString();
    }

    /**
     * Serializes this node and, through childrenToJSON, its subtree. fieldGroupId is written
     * twice, under COMPONENT_GROUP_ID and FIELD_ID, and CHILD_GROUPS appears only when there are
     * children. putOpt leaves out keys whose value is null. On a JSONException, the object is
     * returned with the keys added so far.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put(COMPONENT_GROUP_ID, this.fieldGroupId);
            result.put(FIELD_ID, this.fieldGroupId);
            // A parent id of -1 is treated as having no parent, so PARENT_GROUP_ID is omitted.
            if (this.parentFieldGroupId != -1L) {
                result.put(PARENT_GROUP_ID, this.parentFieldGroupId);
            }
            if (!this.childComponentGroups.isEmpty()) {
                result.put(CHILD_GROUPS, childrenToJSON(this.childComponentGroups));
            }
            result.put(LABEL, this.label);
            result.put(IS_ENABLED, this.isEnabled);
            result.put(IS_VISIBLE, this.isVisible);
            result.put(PRIORITY, this.priority);
            result.put(HTML_TAG_NAME, this.htmlTagName);
            result.put(STYLE_CLASSES, this.styleClasses);
            result.putOpt(IS_MANDATORY, this.isMandatory);
            result.putOpt(MARGIN, this.margin);
            result.putOpt(MACROS,this.macros);
            result.putOpt(PADDING, this.padding);
            result.putOpt(BORDER, this.border);
            // The placeholder, tooltip and display name are passed through getI18nString here at
            // serialization, whereas label was already passed through it during init.
            result.putOpt("PLACE_HOLDER_TEXT",this.getI18nString(this.placeHolder));
            result.putOpt("TOOL_TIP",this.getI18nString(this.toolTip));
            result.putOpt("INPUT_FIELD_TYPE",this.inputFieldType);
            result.putOpt("VALUE", this.value);
            result.putOpt("PARAM_NAME",this.paramName);
            result.putOpt("PARAM_DISPLAY_NAME",this.getI18nString(this.paramDisplayName));
            result.putOpt("DATA_TYPE",this.dataType);
            result.putOpt(INLINE_STYLES, this.inlineStyles);
            result.putOpt("EXTENDED_PROPERTIES",this.extendedProperties);
            
        } catch (JSONException e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return result;
    }

    public void setValueMapId(Long valueMapId) {
        this.valueMapId = valueMapId;
    }

    /**
     * Returns VALUE from the first TEMPLATE_FIELD_VALS row in templateDO that matches both
     * valueMapId (set through setValueMapId) and this node's id. It returns null when no row
     * matches or when any exception occurs.
     */
    public String getValue(DataObject templateDO) {
        try {
            Iterator<Row> fieldProps = templateDO.getRows(TEMPLATE_FIELD_VALS, new Criteria(Column.getColumn(TEMPLATE_FIELD_VALS, FIELD_VALUE_MAP_ID), this.valueMapId, 0).and(new Criteria(Column.getColumn(TEMPLATE_FIELD_VALS, TEMPLATE_COMPONENT_UNIQUE_ID), fieldGroupId, 0)));
            if (!fieldProps.hasNext()) {
                return null;
            }
            Row extRow=fieldProps.next();
            if(extRow!=null){
                return (String)extRow.get(VALUE);
            }
            else{
                return (String) templateDO.getRow(COMP_DEFINITION, new Criteria(Column.getColumn(COMP_DEFINITION, UNIQUE_ID), fieldGroupId, 0)).get(VALUE);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception :",e);
        }
        return null;
    }

    public String getDisplayValue(DataObject templateDO) {
        return null;
    }

    /**
     * Behaves in one of two ways depending on isInitCompleted. Before initialization has
     * completed, it updates or adds this node's TEMPLATE_FIELD_VALS row in valueDo and returns
     * that row's FIELD_VALS_ID. Once initialization has completed, it only stores value in memory
     * and returns null.
     */
    public Object saveValue(DataObject valueDo,String value,String valueDisplayName) {
        if(!isInitCompleted){
            try {
                // The existing-row lookup matches on the node id alone; a newly added row also
                // records valueMapId.
                Row row=valueDo.getRow(TEMPLATE_FIELD_VALS, new Criteria(Column.getColumn(TEMPLATE_FIELD_VALS, TEMPLATE_COMPONENT_UNIQUE_ID), this.fieldGroupId, 0));
                if(row!=null){
                    row.set(VALUE,value);
                    valueDo.updateRow(row);
                }
                else{
                    row=new Row(TEMPLATE_FIELD_VALS);
                    row.set(TEMPLATE_COMPONENT_UNIQUE_ID,this.fieldGroupId);
                    row.set(FIELD_VALUE_MAP_ID,this.valueMapId);
                    row.set(VALUE, value);
                    valueDo.addRow(row);
                }
                return row.get(FIELD_VALS_ID);
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception :",e);
            }   
        }
        else{
            this.value=value;
        }
        return null;
    }

    /**
     * Each element of the raw list is cast to TemplateComponentGroups, and toJSON is called on it
     * in list order. A ClassCastException is not caught by toJSON, which only catches
     * JSONException.
     */
    public JSONArray childrenToJSON(ArrayList childComponentGroups) {
        JSONArray childGroups = new JSONArray();
        for (Object childFieldGroup : childComponentGroups) {
            childGroups.put(((TemplateComponentGroups) childFieldGroup).toJSON());
        }
        return childGroups;
    }
}
