/*
 * Builds JSON descriptions of UI templates and their components for the client. getUIForTask works
 * out a template id from the request, then sets up a Template with the account, user, flags and
 * delegation restrictions. It returns that template's layout, rules and field values. getComponent
 * and constructComponent load one component's definition rows and build each top-level child
 * through a handler class, returned in priority order. getFieldTray walks the left-hand tab tree
 * of a template type recursively, marking components already placed. Failures are logged at INFO,
 * and the caller gets an empty object, a partly filled object or null instead of an exception.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.templates.TemplateConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.templates.components.LayoutComponentGroupsImpl;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIBuilder implements TemplateConstants 
{
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * The template id is resolved in a fixed order. An explicit TEMPLATE_ID wins; otherwise the
     * system template of TEMPLATE_TYPE_ID is used; otherwise the template mapped to TASK_ID. If
     * none resolves, the returned layout stays empty.
     */
    public static JSONObject getUIForTask(JSONObject taskDetails){

        JSONObject layout = new JSONObject();

        try {
            Long templateId = null;
            HashMap<Long, HashSet<Long>> nonDelegatedUIComponentsForTask = new HashMap<>();
            if (taskDetails.has("TEMPLATE_ID")) {
                templateId = taskDetails.getLong("TEMPLATE_ID");
            }else if (taskDetails.has("TEMPLATE_TYPE_ID")){
                Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), taskDetails.getLong("TEMPLATE_TYPE_ID"), 0)
                        .and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, 0));
                // Only the first matching system template row is used when a type has several.
                DataObject templates = CommonUtil.getPersistenceLite().get("ADSUITemplates", criteria);
                if(!templates.isEmpty()){
                    templateId = (Long)templates.getFirstRow("ADSUITemplates").get("TEMPLATE_ID");
                }
            }
            else if (taskDetails.has("TASK_ID")){
                Long taskId = taskDetails.getLong("TASK_ID");
                Criteria taskCrit = new Criteria(Column.getColumn("O365MgmtTaskVsTemplates", "TASK_ID"), taskId, 0);
                DataObject templates = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsTemplates", taskCrit);
                if(!templates.isEmpty()){
                    templateId = (Long)templates.getFirstRow("O365MgmtTaskVsTemplates").get("TEMPLATE_ID");
                }
            }
            // The delegation lookup runs whenever TASK_ID is present, even if the template came
            // from TEMPLATE_ID. It needs USER_ID, O365_ACCOUNT_ID and VTENANT_ID; if any is
            // missing, getLong throws and the method returns an empty layout.
            if (taskDetails.has("TASK_ID")){
                nonDelegatedUIComponentsForTask=HDTAuthObject.getNonDelegatedUIComponentsForTask(taskDetails.getLong("USER_ID"),taskDetails.getLong("O365_ACCOUNT_ID"),taskDetails.getLong("VTENANT_ID"),taskDetails.getLong("TASK_ID"));
            }
            // O365_ACCOUNT_ID is required for every request; without it the method ends here with
            // an empty layout.
            Long accountId = taskDetails.getLong("O365_ACCOUNT_ID");
            if(templateId != null) {
                Template template = new Template();
                template.accountId= accountId;
                template.userId=taskDetails.getLong("USER_ID");
                // A missing SKIP_V2_ENABLED_CHECK counts as false here. optBoolean on the next
                // line likewise gives false when SHOW_REST_WARNING is absent.
                template.skipV2EnabledCheck = taskDetails.has("SKIP_V2_ENABLED_CHECK") && taskDetails.getBoolean("SKIP_V2_ENABLED_CHECK");
                template.disableAllComps=taskDetails.optBoolean("SHOW_REST_WARNING");
                template.serResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance().getBundle());
                template.setNonDelegatedUIComponentsDefsVsValues(nonDelegatedUIComponentsForTask);
                // init runs only after the account, user, flags, resource bundle and non-delegated
                // components have been assigned.
                template.init(templateId);
                // skipTemplate receives null rather than false when the request has no
                // SKIP_V2_ENABLED_CHECK key. When it returns true, the layout stays empty.
                if (!FeatureUtil.ManagementV2FeatureHandler.skipTemplate(template.toJSONObject().getString("TEMPLATE_NAME"), taskDetails.has("SKIP_V2_ENABLED_CHECK") ? Boolean.valueOf(taskDetails.getBoolean("SKIP_V2_ENABLED_CHECK")) : null)) {
                    // A fresh JSON copy of the template is taken, and the input rules and rules
                    // array are attached to it under LAYOUT_DETAILS.
                    JSONObject temp = template.toJSONObject();
                    temp.put("INPUT_RULES", TaskUtils.getTemplateRules(templateId));
                    temp.put("RULES_ARRAY", TemplateRules.getRulesArray(templateId, accountId));
                    layout.put("LAYOUT_DETAILS", temp);
                    // With a FIELD_VALUE_MAP_ID, saved values are loaded and the migration handler
                    // is given the same temp object already placed in the layout. Without one, the
                    // template's defaults are returned instead.
                    if (taskDetails.has("FIELD_VALUE_MAP_ID")) {
                        JSONArray fieldValues = Template.getFieldValues(taskDetails.getLong("FIELD_VALUE_MAP_ID"));
                        layout.put("FIELD_VALUES", fieldValues);
                        PostBuildUpdateUtil.LegacyMfaMigrationHandler.updateTaskDetails(taskDetails.getLong("FIELD_VALUE_MAP_ID"), temp);
                    } else {
                        JSONArray fieldValues = Template.getDefaultFieldValues(templateId);
                        layout.put("FIELD_VALUES", fieldValues);
                    }


                    JSONObject tabVsObjectSourceConfigId = template.getTabVsObjectSourceConfigId();
                    // The tab-to-source mapping is added only when it has at least one entry.
                    if (tabVsObjectSourceConfigId.length() > 0) {
                        layout.put("TAB_VS_OBJECT_SOURCE_CONFIG_ID", tabVsObjectSourceConfigId);
                    }
                }
            }
        } catch (Exception e) {
            // Because the layout is filled step by step, an exception after LAYOUT_DETAILS is set
            // still returns that key, just without FIELD_VALUES.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return layout;
    }

    /**
     * The request built here carries only the component and account ids. So the default resource
     * bundle is used, and children get no template, user or value-map id.
     */
    public static JSONObject getComponent(Long compId, Long accId) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("TEMPLATE_COMPONENT_ID",compId);
            requestObj.put("O365_ACCOUNT_ID",accId);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return getComponent(requestObj);
    }

    public static JSONObject getComponent(JSONObject requestObj){
        JSONObject component = new JSONObject();
        try {
            Long compId = requestObj.getLong("TEMPLATE_COMPONENT_ID");
            // With USER_ID the labels are translated through that user's default bundle; otherwise
            // through the general default bundle.
            ADSResourceBundle rb= requestObj.has("USER_ID") ? HDTAuthHandler.getDefaultADSResourceBundle(Long.valueOf(requestObj.getLong("USER_ID"))) : HDTAuthHandler.getDefaultADSResourceBundle();
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents","TEMPLATE_COMPONENT_ID"), compId, 0));
            // An unknown component id returns an empty object.
            if(!dObj.isEmpty()) {
                Row compRow = dObj.getFirstRow("ADSTemplateComponents");
                JSONObject comps = new JSONObject();
                // LABEL and DISPLAY_NAME hold resource keys and are stored translated. A null
                // column leaves its key out.
                if(compRow.get("LABEL")!=null){
                    comps.put("LABEL",rb.getString(compRow.get("LABEL").toString()));
                }
                if(compRow.get("DISPLAY_NAME")!=null){
                    comps.put("DISPLAY_NAME",rb.getString(compRow.get("DISPLAY_NAME").toString()));
                }
                comps.put("TEMPLATE_COMPONENT_ID",compId);
                comps.put("COMPONENT_NAME",compRow.get("COMPONENT_NAME"));
                comps.put("IS_WRAPPER",compRow.get("IS_WRAPPER"));
                comps.put("IS_SECURITY_OPTION_NEEDED",compRow.get("IS_SECURITY_OPTION_NEEDED"));
                comps.put("IS_MANDATORY",compRow.get("IS_MANDATORY"));
                comps.put("TOOL_TIP",compRow.get("TOOL_TIP"));
                // putOpt skips null, so when constructComponent fails and returns null,
                // LAYOUT_DETAILS is left out.
                component.putOpt("COMPONENT_DETAILS", comps);
                component.putOpt("LAYOUT_DETAILS",UIBuilder.constructComponent(requestObj));
                HashSet<Long> compsList = new HashSet<>();
                compsList.add(compId);
                // Layout rules are fetched for a set holding just this one component id.
                component.putOpt("LAYOUT_RULES", com.calvodex.ads.fw.templates.UIBuilder.layoutRules(compsList));
            }
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return  component;
    }

    /**
     * Builds the ordered layout array for one template component. It returns null on any
     * exception.
     */
    public static JSONArray constructComponent(JSONObject requestObj) {
        try{
            Long templateCompId = requestObj.getLong("TEMPLATE_COMPONENT_ID");
            List<String> tables=new ArrayList<>();
            tables.add("ADSTemplateComponents");
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSUIComponents");
            tables.add("ADSTemplateFieldValues");
            List<String> optionalTables=new ArrayList<>();
            optionalTables.add("ADSTemplateCompMapping");
            optionalTables.add("ADSTemplateCompDefinition");
            optionalTables.add("ADSUIComponents");
            optionalTables.add("ADSTemplateFieldValues");

            // Every table except the component table is optional, so a component with no mappings
            // or definitions still returns its own row.
            DataObject compDO = CommonUtil.getPersistence().get(tables,optionalTables,new Criteria(Column.getColumn("ADSTemplateComponents","TEMPLATE_COMPONENT_ID"),templateCompId,0));
            JSONArray layouts  = new JSONArray();
            // Orders the built child layouts by ascending priority
            PriorityQueue<JSONObject> queue = new PriorityQueue<>(11, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject obj1, JSONObject obj2) {
                    // A missing PRIORITY counts as 0. For example, priorities 5 and 2 give 3, so
                    // the 2 entry comes out first.
                    return obj1.optInt("PRIORITY")-obj2.optInt("PRIORITY");
                }
            });
            if(!compDO.isEmpty()) {
                // Definition rows are sorted ascending by PRIORITY before the top-level ones,
                // those with a null PARENT_ID, are read.
                compDO.sortRows("ADSTemplateCompDefinition", new SortColumn[]{new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)});
                Iterator<Row> defnRows = compDO.getRows("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "PARENT_ID"), null, 0));
                while (defnRows.hasNext()) {
                    Row defnRow = defnRows.next();
                    Long uniqueId = (Long) defnRow.get("UNIQUE_ID");
                    // The UI component row for this definition supplies the optional handler class
                    // name.
                    Row row = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), defnRow.get("UI_COMPONENT_ID"), 0));
                    String compHandler = null;
                    if(row !=null && row.get("COMPONENT_HANDLER") != null){
                        // A UI component row with a null COMPONENT_HANDLER leaves the handler
                        // null, so the default group is used.
                        compHandler = row.get("COMPONENT_HANDLER").toString();
                    }
                    // If childToJSON returns null, PriorityQueue rejects it with a
                    // NullPointerException, and the whole method returns null.
                    queue.add(childToJSON(compDO, compHandler, uniqueId, requestObj));
                }
            }
            // Draining with poll yields ascending priority. For example, 3, 1 and 2 come out as 1,
            // 2, 3. Iterating the queue directly would not follow that order, and entries with
            // equal priority have no fixed order.
            JSONObject jObj=queue.poll();
            while(jObj!=null){
                layouts.put(jObj);
                jObj=queue.poll();
            }
            return layouts;
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns null only when constructChildComponent gave no object.
     */
    public static JSONObject childToJSON(DataObject compDefn,String compHandler,Long fieldGroupId,JSONObject requestObj){
        LayoutComponentGroupsImpl object = constructChildComponent(compDefn,compHandler,fieldGroupId,requestObj);
        if(object!=null) {
            return object.toJSON();
        }
        return null;
    }

    /**
     * Creates and initialises one layout group for the given definition id. The result is null
     * only when the instance itself could not be created.
     */
    public static LayoutComponentGroupsImpl constructChildComponent(DataObject compDefn,String compHandler,Long fieldGroupId,JSONObject requestObj){
        LayoutComponentGroupsImpl child = null;
        try {
            Long userId=null;
            // Use the configured handler class if any, otherwise the default group implementation
            if(StringUtils.isNotBlank(compHandler)){
                // The handler class must be a LayoutComponentGroupsImpl with a public no-argument
                // constructor. Otherwise the exception is logged and null is returned.
                child=(LayoutComponentGroupsImpl) Class.forName(compHandler).getConstructor().newInstance();
            }else{
                child = new LayoutComponentGroupsImpl();
            }
            // Each optional id is copied to the child only when the request has it.
            if(requestObj.has("TEMPLATE_ID")){
                child.setTemplateId(requestObj.getLong("TEMPLATE_ID"));
            }
            if(requestObj.has("O365_ACCOUNT_ID")){
                child.setAccountId(requestObj.getLong("O365_ACCOUNT_ID"));
            }
            if(requestObj.has("USER_ID")){
                userId=requestObj.getLong("USER_ID");
                child.setUserId(userId);
            }
            if(requestObj.has("FIELD_VALUE_MAP_ID")){
                child.setValueMapId(requestObj.getLong("FIELD_VALUE_MAP_ID"));
            }
            // The bundle's locale comes from the user's default bundle; userId stays null when the
            // request has no USER_ID.
            child.setResourceBundler(com.calvodex.ads.fw.common.i18n.I18N.getInstance().getBundle(HDTAuthHandler.getDefaultADSResourceBundle(userId).getLocale()));
            // With a DataObject the child works from the rows already loaded; without one it is
            // initialised from the id alone.
            if(compDefn!=null){
                child.init(compDefn,fieldGroupId);
            }else{
                child.init(fieldGroupId);
            }
        }catch(Exception e){
            // An exception after the instance was created still returns that partly set-up child.
            logger.log(Level.INFO,"Exception :",e);
        }
        return child;
    }

    /**
     * Returns the tab tree for a template type. Each component is flagged IS_DROPPED when its id
     * is in templateCompId.
     */
    public static JSONArray getFieldTray(Long templateTypeId,HashSet<Long> templateCompId){
        JSONArray fieldTray = new JSONArray();
        try {
            List<String> tables=new ArrayList<String>();
            tables.add("ADSTemplateLHSTabs");
            tables.add("ADSTemplateLHSTabsGroups");
            tables.add("ADSUITemplateTypeComps");
            tables.add("ADSTemplateComponents");
            List<String> optional=new ArrayList<String>();
            optional.add("ADSTemplateLHSTabsGroups");
            optional.add("ADSUITemplateTypeComps");
            optional.add("ADSTemplateComponents");
            // The groups, type components and components are optional joins, so tabs with no
            // groups are still returned.
            DataObject dObj= CommonUtil.getPersistenceLite().get(tables,optional,new Criteria(Column.getColumn("ADSTemplateLHSTabs","TEMPLATE_TYPE_ID"),templateTypeId,0));
            // Tab rows are sorted ascending by PRIORITY before the tree is walked.
            dObj.sortRows("ADSTemplateLHSTabs", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateLHSTabs", "PRIORITY"), true)});
            if(!dObj.isEmpty()) {
                // A null parent id selects the top-level tabs; the recursion then descends from
                // there.
                fieldTray = getSubFieldTray(dObj, null, templateCompId, new JSONArray());
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception :",e);
        }
        return fieldTray;
    }

    /**
     * Depth-first walk. Each call appends the tabs whose PARENT_TAB_ID equals parentId to array,
     * and recurses into each tab with a new array for its children.
     */
    private static JSONArray getSubFieldTray(DataObject dObj,Long parentId,HashSet<Long> templateCompId,JSONArray array){
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            Iterator<Row> tabRows = dObj.getRows("ADSTemplateLHSTabs", new Criteria(Column.getColumn("ADSTemplateLHSTabs", "PARENT_TAB_ID"), parentId, 0));
            while(tabRows.hasNext()){
                Row tabRow = tabRows.next();
                Long tabId = (Long)tabRow.get("TAB_ID");
                JSONObject obj = new JSONObject();
                obj.put("NAME", tabRow.get("NAME"));
                // A null DISPLAY_NAME throws and is caught. This level then returns only the tabs
                // added before it.
                obj.put("DISPLAY_NAME", rb.getString(tabRow.get("DISPLAY_NAME").toString()));
                obj.put("TAB_ID", tabRow.get("TAB_ID"));
                JSONArray childArray = getSubFieldTray(dObj, tabId, templateCompId, new JSONArray());
                // CHILD_ARRAY, COMPONENTS_ARRAY and GROUPS_ARRAY are added only when non-empty, so
                // leaf tabs and empty groups have no such key.
                if(childArray.length() > 0){
                    obj.put("CHILD_ARRAY", childArray);
                }
                Iterator<Row> groups = dObj.getRows("ADSTemplateLHSTabsGroups", new Criteria(Column.getColumn("ADSTemplateLHSTabsGroups", "TAB_ID"), tabId, 0));
                JSONArray groupsArray = new JSONArray();
                while(groups.hasNext()){
                    JSONObject groupObj = new JSONObject();
                    Row group = groups.next();
                    groupObj.put("NAME", group.get("NAME"));
                    groupObj.put("DISPLAY_NAME", rb.getString(group.get("DISPLAY_NAME").toString()));
                    groupObj.put("TAB_GROUP_ID", group.get("TAB_GROUP_ID"));
                    Long groupId = (Long)group.get("TAB_GROUP_ID");
                    Iterator<Row> comps = dObj.getRows("ADSUITemplateTypeComps", new Criteria(Column.getColumn("ADSUITemplateTypeComps", "TAB_GROUP_ID"), groupId, 0));
                    JSONArray compsArray = new JSONArray();
                    while (comps.hasNext()){
                        JSONObject compObj = new JSONObject();
                        Long compId = (Long)comps.next().get("TEMPLATE_COMPONENT_ID");
                        // The component row comes from the rows loaded with the tabs, matched by
                        // the id listed for the group.
                        Row compRow = dObj.getRow("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, 0));
                        compObj.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME"));
                        compObj.put("DISPLAY_NAME", rb.getString(compRow.get("DISPLAY_NAME").toString()));
                        compObj.put("TEMPLATE_COMPONENT_ID", compId);
                        compObj.put("IS_WRAPPER", compRow.get("IS_WRAPPER"));
                        compObj.put("IS_SECURITY_OPTION_NEEDED", compRow.get("IS_SECURITY_OPTION_NEEDED"));
                        compObj.put("IS_FILTERABLE", compRow.get("IS_FILTERABLE"));
                        compObj.put("IS_ASSIGNABLE", compRow.get("IS_ASSIGNABLE"));
                        // For example, with templateCompId holding {12}, component 12 is marked
                        // true and every other component false.
                        compObj.put("IS_DROPPED", templateCompId.contains(compId));
                        compsArray.put(compObj);
                    }
                    if(compsArray.length() > 0) {
                        groupObj.put("COMPONENTS_ARRAY", compsArray);
                    }
                    groupsArray.put(groupObj);
                }
                if(groupsArray.length() > 0){
                    obj.put("GROUPS_ARRAY", groupsArray);
                }
                array.put(obj);
            }
        }catch (Exception e){
            logger.log(Level.INFO,"Exception :",e);
        }
        return  array;
    }
}
