/*
 * Loads one UI template with its tabs, groups and component definitions in a single persistence
 * read, then turns it into a nested JSON description. init drives the work: constructDO fetches
 * and priority-sorts the rows, and setGroupComponents walks the tabs recursively from the top
 * level. For each placed component, buildComponent resolves its field definitions through
 * componentToJSON, which creates a TemplateComponentGroups handler by class name. Component ids
 * met during the walk collect in availableComps and go to UIBuilder.layoutRules only after the
 * walk, so that call must stay last.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Template implements TemplateConstants {

    protected static Logger logger = Logger.getLogger("ADSLogger");

    public Long templateId = null;

    public Long userId = null;

    public Long templateTypeId = null;

    /**
     * Result built by init; toJSONObject hands out this same instance, not a copy.
     */
    protected JSONObject template = null;

    protected Boolean isNew = Boolean.FALSE;

    /**
     * Handed unchanged to every handler in componentToJSON; when it is null, the handler's
     * getResourceBundle loads the shared I18N bundle on first use.
     */
    protected ADSResourceBundle rb = null;

    /**
     * Ids of every component placed in any column by setGroupComponents; it is only added to, so a
     * second init on the same instance keeps earlier ids.
     */
    protected HashSet<Long> availableComps = new HashSet<>();

    protected DataObject templateDO = null;

    /**
     * Copied into every handler before its init.
     */
    public boolean disableAllComps = false;

    /**
     * Reads the template row and all related rows for templateId in one get. On any exception it
     * logs and returns the field's current value, which is null when the read itself fails on a
     * fresh instance.
     */
    public DataObject constructDO(Long templateId) {
        try {
            List<String> tables = new ArrayList<>();
            tables.add("ADSUITemplates");
            tables.add("ADSUITemplateVsTabs");
            tables.add("ADSTemplateTabGroups");
            tables.add("ADSTemplateTabGroupComps");
            tables.add("ADSTemplateComponents");
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSTemplateCompDefaultValues");
            tables.add("ADSUIComponents");
            tables.add("ADSTemplateFieldValues");
            List<String> optional = new ArrayList<>();
            optional.add("ADSTemplateTabGroupComps");
            optional.add("ADSTemplateComponents");
            optional.add("ADSTemplateCompMapping");
            optional.add("ADSTemplateCompDefinition");
            optional.add("ADSTemplateCompDefaultValues");
            optional.add("ADSUIComponents");
            optional.add("ADSTemplateFieldValues");
            templateDO = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, 0));
            // Sorting once here fixes the ascending PRIORITY order in which setGroupComponents and
            // buildComponent later iterate these tables; tab group components tie-break on COLUMN.
            templateDO.sortRows("ADSTemplateCompDefinition", new SortColumn[]{new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)});
            templateDO.sortRows("ADSUITemplateVsTabs", new SortColumn[]{new SortColumn("ADSUITemplateVsTabs", "PRIORITY", true)});
            templateDO.sortRows("ADSTemplateTabGroups", new SortColumn[]{new SortColumn("ADSTemplateTabGroups", "PRIORITY", true)});
            templateDO.sortRows("ADSTemplateTabGroupComps", new SortColumn[]{new SortColumn("ADSTemplateTabGroupComps", "PRIORITY", true), new SortColumn("ADSTemplateTabGroupComps", "COLUMN", true)});
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return templateDO;
    }

    /**
     * Must run before toJSONObject returns anything. Throws when no ADSUITemplates row matches; a
     * template without tabs still gets TEMPLATE_NAME and LAYOUT_RULES but no UI_ITEMS.
     */
    public void init(Long templateId) throws Exception {
            this.templateId = templateId;
            template = new JSONObject();
            template.put("TEMPLATE_ID", templateId);
            // The local shadows the field but holds the same object constructDO stored there.
            DataObject templateDO = constructDO(templateId);
            if (templateDO.size("ADSUITemplates") > 0) {
                Row templateRow = templateDO.getFirstRow("ADSUITemplates");
                template.put("TEMPLATE_NAME", templateRow.get("TEMPLATE_NAME"));
                templateTypeId = (Long) templateRow.get("TEMPLATE_TYPE_ID");
                if (templateDO.size("ADSUITemplateVsTabs") > 0) {
                    // A null parent selects the top-level tabs, whose PARENT_TAB_ID is null;
                    // deeper tabs are reached by recursion.
                    template.put("UI_ITEMS", setGroupComponents(templateDO, null, new JSONArray()));
                }
                // Runs after the tab walk because availableComps is filled only there.
                template.put("LAYOUT_RULES", UIBuilder.layoutRules(availableComps));
            } else {
                throw new Exception("No templates found");
            }

    }

    /**
     * Appends one JSON object per tab under parentTabType to tabsArray and returns it; each tab
     * nests CHILD_TABS, then GROUPS, then a COLUMN_LIST per group and a COMPONENTS_LIST per
     * column, with empty CHILD_TABS, GROUPS and COLUMN_LIST keys left out. PARENT_TAB_ID links
     * must form a tree, since each tab recurses into its children.
     */
    public JSONArray setGroupComponents(DataObject templateDO, Long parentTabType, JSONArray tabsArray) throws Exception {
        Iterator<Row> rows = templateDO.getRows("ADSUITemplateVsTabs", new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), parentTabType, 0));
        while (rows.hasNext()) {
            JSONObject tab = new JSONObject();
            Row templateTab = rows.next();
            Long tabTypeId = (Long) templateTab.get("TEMPLATE_TAB_ID");
            // Looks the tab up again by its own TEMPLATE_TAB_ID and reads that column back, so
            // templateTabId equals tabTypeId and TAB_ID and TEMPLATE_TAB_ID carry the same value.
            Long templateTabId = (Long) templateDO.getRow("ADSUITemplateVsTabs", new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_TAB_ID"), tabTypeId, 0)).get("TEMPLATE_TAB_ID");
            tab.put("TEMPLATE_TAB_ID", templateTabId);
            tab.put("TAB_ID", tabTypeId);
            tab.put("TAB_NAME", templateTab.get("TAB_NAME"));
            tab.put("PRIORITY", templateTab.get("PRIORITY"));
            // Child tabs reference this tab through PARENT_TAB_ID
            JSONArray childArray = setGroupComponents(templateDO, tabTypeId, new JSONArray());
            if (childArray.length() > 0) {
                tab.put("CHILD_TABS", childArray);
            }
            JSONArray groupArray = new JSONArray();
            Iterator<Row> tabGroups = templateDO.getRows("ADSTemplateTabGroups", new Criteria(Column.getColumn("ADSTemplateTabGroups", "TEMPLATE_TAB_ID"), templateTabId, 0));
            while (tabGroups.hasNext()) {
                Row groupRow = tabGroups.next();
                Long tabGroupId = (Long) groupRow.get("TEMPLATE_TAB_GRP_ID");
                JSONObject group = new JSONObject();
                group.put("GROUP_NAME", groupRow.get("GROUP_NAME"));
                group.put("STYLE_CLASSES", groupRow.get("STYLE_CLASSES"));
                group.put("COLUMNS", groupRow.get("COLUMNS"));
                group.put("PRIORITY", groupRow.get("PRIORITY"));
                group.put("TEMPLATE_TAB_GRP_ID", tabGroupId);
                JSONArray colsArray = new JSONArray();

                // Columns run from 1 to COLUMNS: with COLUMNS 3 the group gets entries for columns
                // 1, 2 and 3, each with a possibly empty COMPONENTS_LIST, and a component whose
                // COLUMN is outside that range is never emitted. COLUMNS 0 yields no entries and
                // so no COLUMN_LIST.
                for (int i = 1; i <= Integer.parseInt(groupRow.get("COLUMNS").toString()); i++) {
                    Iterator<Row> componentsRow = templateDO.getRows("ADSTemplateTabGroupComps", new Criteria(Column.getColumn("ADSTemplateTabGroupComps", "TEMPLATE_TAB_GRP_ID"), tabGroupId, 0).and(new Criteria(Column.getColumn("ADSTemplateTabGroupComps", "COLUMN"), i, 0)));
                    JSONArray compsArray = new JSONArray();
                    while (componentsRow.hasNext()) {
                        Row componentRow = componentsRow.next();
                        Long compId = (Long) componentRow.get("TEMPLATE_COMPONENT_ID");
                        Row compRow = templateDO.getRow("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, 0));
                        JSONObject comps = new JSONObject();
                        comps.put("STYLE_CLASSES", componentRow.get("STYLE_CLASSES"));
                        comps.put("PRIORITY", componentRow.get("PRIORITY"));
                        comps.put("LABEL", componentRow.get("LABEL"));
                        comps.put("COLUMN", componentRow.get("COLUMN"));
                        comps.put("TEMPLATE_COMPONENT_ID", compId);
                        comps.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME"));
                        // buildComponent returns null on failure, and org.json drops a key put
                        // with null, so LAYOUT_DETAILS is then absent.
                        comps.put("LAYOUT_DETAILS", buildComponent(templateDO, compId));
                        // Recorded for the layout rules init computes after the walk.
                        availableComps.add(compId);
                        compsArray.put(comps);
                    }
                    JSONObject newComsGroup = new JSONObject();
                    newComsGroup.put("COLUMN", i);
                    newComsGroup.put("COMPONENTS_LIST", compsArray);
                    colsArray.put(newComsGroup);
                }

                if (colsArray.length() > 0) {
                    group.put("COLUMN_LIST", colsArray);
                }
                groupArray.put(group);
            }
            if (groupArray.length() > 0) {
                tab.put("GROUPS", groupArray);
            }
            tabsArray.put(tab);
        }
        return tabsArray;
    }

    /**
     * Builds the layout list of one component from the already loaded template data. A field whose
     * handler fails is left out of the list; null is returned only when building the list itself
     * throws.
     */
    public JSONArray buildComponent(DataObject templateDo, Long templateCompId) {
        try {
            Iterator<Row> fieldRows = templateDo.getRows("ADSTemplateCompMapping", new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), templateCompId, 0));
            JSONArray layouts = new JSONArray();
            // Orders entries by PRIORITY across all mapped fields, not just within each one; a
            // missing PRIORITY counts as 0, and a null entry from componentToJSON is skipped.
            PriorityQueue<JSONObject> queue = new PriorityQueue<>(11, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject obj1, JSONObject obj2) {
                    // Subtraction gives ascending order: priorities 3 and 1 compare as 2, so the
                    // entry with 1 is polled first; equal priorities come out in no fixed order.
                    return obj1.optInt("PRIORITY") - obj2.optInt("PRIORITY");
                }
            });
            while (fieldRows.hasNext()) {
                Row fieldRow = fieldRows.next();
                Long filedId = (Long) fieldRow.get("TEMPLATE_COMP_UNIQUE_ID");
                templateDo.sortRows("ADSTemplateCompDefinition", new SortColumn[]{new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)});
                // Only top-level definitions, with PARENT_ID null, whose UNIQUE_ID is the mapped
                // field id are rendered.
                Iterator<Row> defnRows = templateDo.getRows("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "PARENT_ID"), null, 0).and(new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), filedId, 0)));
                while (defnRows.hasNext()) {
                    Row defnRow = defnRows.next();
                    Long uniqueId = (Long) defnRow.get("UNIQUE_ID");
                    // ADSUIComponents is optional in the load, so a missing row or a null
                    // COMPONENT_HANDLER leads to the default handler.
                    Row row = templateDo.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), defnRow.get("UI_COMPONENT_ID"), 0));
                    String compHandler = null;
                    if (row != null && row.get("COMPONENT_HANDLER") != null) {
                        compHandler = row.get("COMPONENT_HANDLER").toString();
                    }
                    JSONObject compJson = componentToJSON(templateDo, compHandler, uniqueId);
                    if (compJson != null) {
                        queue.add(compJson);
                    }
                }
            }
            // Polling drains the heap in priority order; iterating the queue directly would not.
            for (JSONObject jObj = queue.poll(); jObj != null; jObj = queue.poll()) {
                layouts.put(jObj);
            }
            return layouts;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Loads its own data for one component instead of using the template's DataObject. It renders
     * every top-level definition row the read returns, without matching them to a mapping's
     * UNIQUE_ID, in ascending PRIORITY from the sort, and returns an empty array when the read
     * finds nothing.
     */
    public JSONArray buildComponent(Long templateCompId) {
        try {
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSUIComponents");
            tables.add("ADSTemplateCompDefaultValues");
            tables.add("ADSTemplateFieldValues");

            List<String> optionalTables = new ArrayList<>();
            optionalTables.add("ADSUIComponents");
            optionalTables.add("ADSTemplateCompDefaultValues");
            optionalTables.add("ADSTemplateFieldValues");

            DataObject compDO = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), templateCompId, 0));
            JSONArray layouts = new JSONArray();
            if (!compDO.isEmpty()) {
                compDO.sortRows("ADSTemplateCompDefinition", new SortColumn[]{new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)});
                Iterator<Row> defnRows = compDO.getRows("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "PARENT_ID"), null, 0));
                while (defnRows.hasNext()) {
                    Row defnRow = defnRows.next();
                    Long uniqueId = (Long) defnRow.get("UNIQUE_ID");
                    Row row = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), defnRow.get("UI_COMPONENT_ID"), 0));
                    String compHandler = null;
                    if (row != null && row.get("COMPONENT_HANDLER") != null) {
                        compHandler = row.get("COMPONENT_HANDLER").toString();
                    }
                    layouts.put(componentToJSON(compDO, compHandler, uniqueId));
                }
            }
            return layouts;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uses TemplateComponentGroupsImpl when compHandler is null, otherwise the named class through
     * its no-argument constructor; that class must extend TemplateComponentGroups or the cast
     * fails. fieldGroupId is the definition's UNIQUE_ID.
     */
    public JSONObject componentToJSON(DataObject compDO, String compHandler, Long fieldGroupId) {
        try {
            TemplateComponentGroups layout;
            if (compHandler == null) {
                layout = new TemplateComponentGroupsImpl();
            } else {
                layout = (TemplateComponentGroups) Class.forName(compHandler).newInstance();
            }
            // These setters run before init so the handler already carries the bundle, template id
            // and disable flag when init is called.
            layout.setResourceBundler(rb);
            layout.setTemplateId(templateId);
            layout.setDisableAllComps(disableAllComps);
            layout.init(compDO, fieldGroupId);
            return layout.toJSON();
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        // Any failure, including an unknown handler class, gives null, which the queue-based
        // caller skips and the other adds to the layout list as is.
        return null;
    }

    /**
     * Returns the object built by init, or null before init.
     */
    public JSONObject toJSONObject() {
        return template;
    }

}
