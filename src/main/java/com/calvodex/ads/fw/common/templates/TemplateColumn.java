/*
 * Represents one column of a template tab group as an ordered list of components, built either
 * from stored rows in a DataObject or from a JSON description. toJSONObject writes the COLUMN and
 * COMPONENTS_LIST keys that the JSON init reads back, and addRow passes persistence down to each
 * component. A component's class comes from a handler class name when one is given, and otherwise
 * from the overridable getTemplateComponent. Either init must run before getResourceBundle, since
 * both set the shared layout data provider.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateColumn implements Cloneable {

    /**
     * Position of this column within its tab group; it is both the filter used to load components
     * and the COLUMN value in JSON.
     */
    public Integer columnIndex;
    protected LayoutDataProvider layoutDataProvider;

    public ResourceBundle getResourceBundle() throws Exception {
        return layoutDataProvider.getResourceBundle();
    }

    public ArrayList<TemplateComponent> getComponentList() {
        return componentList;
    }

    /**
     * Filled in load order by either init, which appends without clearing it; clone gives each
     * copy its own list.
     */
    protected ArrayList<TemplateComponent> componentList = new ArrayList<>();

    /**
     * Loads the components stored for this tab group and column index, keeping only those whose
     * own init reports them as required.
     */
    public void init(Template template, DataObject templateDO, long tabGroupId, int columnIndex) throws Exception {
        layoutDataProvider = template.getLayoutDataProvider();
        this.columnIndex = columnIndex;

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateTabGroupComps", "TEMPLATE_TAB_GRP_ID"), tabGroupId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateTabGroupComps", "COLUMN"), columnIndex, QueryConstants.EQUAL));
        Iterator<Row> componentsItr = (Iterator<Row>) templateDO.getRows("ADSTemplateTabGroupComps", criteria);
        while (componentsItr.hasNext()) {
            Row groupComponentRow = componentsItr.next();
            addComponent(template, templateDO, groupComponentRow);
        }
    }

    protected void addComponent(Template template, DataObject templateDO, Row groupComponentRow) throws Exception {
        TemplateComponent templateComponent = createComponent(template, templateDO, groupComponentRow);
        if (templateComponent != null) {
            componentList.add(templateComponent);
        }
    }

    /**
     * Looks up the component's definition row by TEMPLATE_COMPONENT_ID. A non-null
     * COMPONENT_HANDLER_CLASS must name a TemplateComponent subclass with a public no-argument
     * constructor, since it is instantiated by reflection.
     */
    protected TemplateComponent createComponent(Template template, DataObject templateDO, Row groupComponentRow) throws Exception {
        Long templateComponentId = (Long) groupComponentRow.get("TEMPLATE_COMPONENT_ID");

        Row compRow = templateDO.getRow("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), templateComponentId, QueryConstants.EQUAL));
        String dataHandlerClass = (String) compRow.get("COMPONENT_HANDLER_CLASS");
        TemplateComponent templateComponent;
        if (dataHandlerClass == null) {
            templateComponent = getTemplateComponent();
        } else {
            templateComponent = (TemplateComponent) Class.forName(dataHandlerClass).newInstance();
        }

        // A false return from init discards the component, and addComponent then skips the null.
        boolean isComponentRequired = templateComponent.init(template, templateDO, groupComponentRow);
        if (!isComponentRequired) {
            return null;
        }
        return templateComponent;
    }

    /**
     * Subclasses can override this to supply their own default component type.
     */
    protected TemplateComponent getTemplateComponent() throws Exception {
        return new TemplateComponent();
    }

    public JSONObject toJSONObject() throws Exception {
        JSONObject column = new JSONObject();
        column.put("COLUMN", columnIndex);
        JSONArray componentList = new JSONArray();
        for (TemplateComponent templateComponent : this.componentList) {
            componentList.put(templateComponent.toJSONObject());
        }
        column.put("COMPONENTS_LIST", componentList);
        return column;
    }

    /**
     * Builds components from JSON, taking the handler class from the layout data provider's
     * component map instead of from database rows. Without COMPONENTS_LIST the column stays empty.
     */
    public void init(Template template, JSONObject columnObj, int priority) throws Exception {
        this.layoutDataProvider = template.getLayoutDataProvider();
        columnIndex = columnObj.getInt("COLUMN");
        if (!columnObj.has("COMPONENTS_LIST")) {
            return;
        }
        JSONArray compsList = columnObj.getJSONArray("COMPONENTS_LIST");
        for (int m = 0; m < compsList.length(); m++) {
            JSONObject comp = compsList.getJSONObject(m);
            Long templateCompId = comp.getLong("TEMPLATE_COMPONENT_ID");
            LayoutDataProvider layoutDataProvider = template.getLayoutDataProvider();
            HashMap<Long, String> componentVsHandlerMap = layoutDataProvider.getComponentVsHandlerMap();
            String dataHandlerClass = componentVsHandlerMap.get(templateCompId);
            TemplateComponent templateComponent;
            if (dataHandlerClass == null) {
                templateComponent = getTemplateComponent();
            } else {
                templateComponent = (TemplateComponent) Class.forName(dataHandlerClass).newInstance();
            }
            // The resource bundle and layout provider are set before init so the component can use
            // them while reading its JSON; m gives its position in the column.
            templateComponent.setRb(getResourceBundle());
            templateComponent.setLayoutDataProvider(template.getLayoutDataProvider());
            templateComponent.init(comp, m, columnIndex);
            componentList.add(templateComponent);
        }
    }

    public void addRow(Long templateId, Object templateTabGroupId, WritableDataObject templateDO) throws Exception {
        for (TemplateComponent templateComponent : componentList) {
            templateComponent.addRow(templateId, templateTabGroupId, templateDO);
        }
    }

    /**
     * super.clone copies fields shallowly, so the layout data provider stays shared. The component
     * list, however, is rebuilt from clones of each component, so the copy's components can change
     * without affecting the original's.
     */
    @Override
    protected TemplateColumn clone() throws CloneNotSupportedException {
        TemplateColumn clone = (TemplateColumn) super.clone();
        ArrayList<TemplateComponent> componentList = new ArrayList();
        for (TemplateComponent templateComponent : this.componentList) {
            componentList.add(templateComponent.clone());
        }
        clone.componentList = componentList;
        return clone;
    }
}
