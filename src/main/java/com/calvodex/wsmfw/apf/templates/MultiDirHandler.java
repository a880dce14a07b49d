/*
 * Rebuilds a saved multi-directory template layout after the selected directories or components
 * change, and offers lookups for system templates, app configurations and template deletion.
 * updateMultiDirTemplate loads the current layout from JSON and prunes the components and
 * application fields that are no longer selected. It then builds a second template from the system
 * template of the same type, holding only the fields that are new, and merges it in by tab name,
 * group label, column index and priority. Each helper walks the same tree of tabs, child tabs,
 * groups, columns and components, and edits the lists in place. The set of changed component ids
 * is filled during pruning and merging and is read last by updateDomainChanges, so the calls must
 * keep their order.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.Template;
import com.calvodex.ads.fw.common.templates.TemplateColumn;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateTab;
import com.calvodex.ads.fw.common.templates.TemplateTabGroup;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Has only static methods and keeps no state of its own; all results pass through the Template
 * objects and the sets handed between methods.
 */
public class MultiDirHandler {


    /**
     * Updates the Multi Dir Template for the selected directories and components
     */

    public static JSONObject updateMultiDirTemplate(JSONObject jsonData) throws Exception {
        // Expects TEMPLATE_DATA to hold the saved layout and TEMPLATE_ID to hold the id of the
        // template being edited; that id is later replaced by the id of its system template.
        JSONObject responseObj = new JSONObject();
        JSONArray componentsList = jsonData.getJSONArray("SELECTED_COMPONENTS_LIST");
        JSONArray appConfigList = jsonData.getJSONArray("MULTI_DIR_SELECTED_CONFIG_IDS");
        JSONArray dominChangeComponentsArray = jsonData.optJSONArray("DOMIN_CHANGE_COMPONENTS");
        // Stays null when DOMIN_CHANGE_COMPONENTS is absent or empty, and updateDomainChanges then
        // skips its domain pass entirely.
        HashSet domainChangedCompHash = null;
        if(dominChangeComponentsArray != null && dominChangeComponentsArray.length() > 0) {
            JSONArray domainChangeComponents = dominChangeComponentsArray;
            domainChangedCompHash = new HashSet(domainChangeComponents.toList());
        }
        Long systemTemplateID = jsonData.getLong("TEMPLATE_ID");
        Long appConfigId = jsonData.getLong("APP_CONFIG_ID");
        Long appId = jsonData.getLong("APP_ID");
        JSONObject templateLayout = jsonData.getJSONObject("TEMPLATE_DATA");
        // Later code reads APP_ID from each returned map, so every map must carry that key as a
        // Long.
        ArrayList<HashMap<String, Object>> selectedDirectoryList = TemplateUtils.getApplicationRowMap(appConfigList.toList(),null,appConfigId);
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        // The existing template is built from the posted layout JSON, not from storage, so unsaved
        // edits made in the UI are what get pruned and merged.
        APFTemplate existingTemplate = new APFTemplate();
        existingTemplate.setResourceBundle(rb);
        existingTemplate.setSelectedApplications(selectedDirectoryList);
        existingTemplate.isExecution(false);
        existingTemplate.init(templateLayout);
        ArrayList<Long> appList = new ArrayList<>();
        for(HashMap<String, Object> appConfig : selectedDirectoryList){
            appList.add((Long)appConfig.get("APP_ID"));
        }
        // The fields still required are the application fields of the selected components, limited
        // to the apps of the selected directories.
        ArrayList<Object> fieldsList = getRequiredFieldList(componentsList,appList);
        HashSet<Long> appChangedCompHash = new HashSet();
        // Drops components that are no longer selected and their stale field entries; any
        // component that loses an entry is recorded in appChangedCompHash for the refresh at the
        // end.
        removeNonExistingComponentsAndFields(existingTemplate,componentsList.toList(),fieldsList,appChangedCompHash);
        existingTemplate.updateTemplateUIComponentContainer();
        updateIconStatus(existingTemplate.getTemplateComponentContainer(),selectedDirectoryList);
        // Collects what survived pruning so the new template only contributes fields that are
        // missing. Example: if the required fields are [11, 12, 13] and 11 and 13 already exist,
        // then newFields becomes [12].
        HashSet<Long> existingFieldListSet = new HashSet<>();
        HashSet<Long> existingComponentListSet = new HashSet<>();
        fillExistingComponentsAndFieldsList(existingTemplate,existingComponentListSet,existingFieldListSet);
        ArrayList<Long> newFields = new ArrayList<>();
        for(Object o : fieldsList){
            if(!existingFieldListSet.contains(o))
                newFields.add((Long)o);
        }
        // From here on the system template id is used both to build the new template and for the
        // component rebuilds in updateDomainChanges.
        systemTemplateID = getSystemTemplate(systemTemplateID);
        // The new template starts from the system layout but is restricted by setSelectedFields to
        // the missing fields, so its components carry only those entries.
        APFTemplate newTemplate = new APFTemplate();
        newTemplate.setResourceBundle(rb);
        newTemplate.setSelectedFields(newFields);
        newTemplate.setSelectedApplications(selectedDirectoryList);
        newTemplate.setAppConfigId(appConfigId);
        newTemplate.setPrimaryAppId(appId);
        newTemplate.isExecution(false);
        newTemplate.setCheckExcludedComponents(false);
        newTemplate.init(systemTemplateID);
        newTemplate.applyFieldValues();
        ADSTemplateComponentContainer existingTemplateTemplateComponentContainer = existingTemplate.getTemplateComponentContainer();
        // A component present in both templates has its new entries folded into the existing copy
        // and is dropped from the new template, so mergeTemplate never inserts it twice; its id
        // also joins appChangedCompHash.
        mergeFieldsAndRemoveExistingComponents(newTemplate,existingTemplateTemplateComponentContainer,appChangedCompHash);
        // Removing the emptied groups first stops mergeTemplate from adding empty groups or tabs
        // to the existing layout.
        removeEmptyTabsAndGroups(newTemplate);
        mergeTemplate(existingTemplate,newTemplate);
        // The component container is rebuilt after the merge so updateDomainChanges can look up
        // the newly inserted components by id.
        existingTemplate.updateTemplateComponentContainer();
        updateDomainChanges(domainChangedCompHash,appChangedCompHash,selectedDirectoryList,appId,existingTemplate,systemTemplateID);
        existingTemplate.updateTemplateUIComponentContainer();
        existingTemplate.updateComponentConstraints();
        responseObj.put("TEMPLATE",existingTemplate.toJSONObject());
        responseObj.put("MULTI_DIR_SELECTED_CONFIG_LIST",selectedDirectoryList);
        return responseObj;
    }

    /**
     * Sets SHOW_ICON on every field entry of every component in the container, taking the flag
     * from the stored APFTemplateApplicationFields row. When the stored value is null, the icon is
     * shown only if more than one directory is selected; for example, two directories give true
     * and one gives false. Entries without a stored row are left unchanged.
     */
    private static void updateIconStatus(ADSTemplateComponentContainer templateComponentContainer, ArrayList<HashMap<String, Object>> templateAppDetails) throws Exception {
        Set<Long> componentIDSet = templateComponentContainer.keySet();
        Criteria criteria = new Criteria(Column.getColumn("APFTemplateApplicationFields","TEMPLATE_COMPONENT_ID"),componentIDSet.toArray(), QueryConstants.IN);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("APFTemplateApplicationFields",criteria);
        // Keyed by APPLICATION_FIELD_ID so that each stored row can find its JSON entry directly;
        // the entry is the same object held by the component, so the put below changes the
        // component itself.
        HashMap<Long,JSONObject> appFieldIDtoAppList = new HashMap<>();
        for(Long compID: componentIDSet){
            TemplateComponent templateComponent = templateComponentContainer.get(compID);
            ArrayList<JSONObject> appList = ((APFTemplateComponentFields)templateComponent.getTemplateComponentService().getTemplateComponentFields(templateComponent)).appList;
            for(JSONObject jsonObject:appList) {
                appFieldIDtoAppList.put(jsonObject.getLong("APPLICATION_FIELD_ID"),jsonObject);
            }
        }
        // The null criteria returns every fetched row, which are already limited to the components
        // in the container.
        Iterator<Row> iteratorRows = dataObject.getRows("APFTemplateApplicationFields",(Criteria) null);
        while(iteratorRows.hasNext()){
            Row appFieldRow = iteratorRows.next();
            boolean showIcon;
            if(appFieldRow.get("SHOW_ICON") != null){
                showIcon = (Boolean)appFieldRow.get("SHOW_ICON");
            }else{
                showIcon = !(templateAppDetails == null || templateAppDetails.size() <= 1);
            }
            JSONObject applicationField = appFieldIDtoAppList.get(appFieldRow.get("APPLICATION_FIELD_ID"));
            if(applicationField != null){
                applicationField.put("SHOW_ICON", showIcon);
            }
        }
    }

    /**
     * Refreshes the components whose domain or app data changed. The OVERWRITE_DOMAIN_COMPONENT
     * flag in APFTemplateComponentAppInfo decides the path. When it is true, the component is
     * rebuilt from scratch and swapped into the layout. Otherwise it is updated in place:
     * domain-changed ids go through updateDomainSpecificData and app-changed ids through
     * updateAppSpecificData. An id with no stored row is also updated in place, because only rows
     * with a true flag remove ids from the update sets.
     */
    private static void updateDomainChanges(HashSet<Object> domainChangedCompHash, HashSet<Long> appChangedCompHash, ArrayList<HashMap<String, Object>> selectedDirectoryList, Long appId, APFTemplate existingTemplate, Long systemTemplateID) throws Exception {
        HashSet<Long> overwriteSet = new HashSet();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        ADSTemplateComponentContainer templateComponentContainer = existingTemplate.getTemplateComponentContainer();
        HashSet<Object> changedComponents = new HashSet();
        if(domainChangedCompHash != null) {
            changedComponents.addAll(domainChangedCompHash);
        }
        changedComponents.addAll(appChangedCompHash);
        // One query covers both sets; each pass below filters the fetched rows in memory with its
        // own criteria instead of querying again.
        Criteria criteria = new Criteria(Column.getColumn("APFTemplateComponentAppInfo","TEMPLATE_COMPONENT_ID"),changedComponents.toArray(), QueryConstants.IN);
        DataObject adsTemplateComponentAppInfo = CommonUtil.getPersistenceLite().get("APFTemplateComponentAppInfo",criteria);
        Iterator<Row> iteratorRows = null;
        if(domainChangedCompHash != null) {
            // Cloned so that removing overwrite ids does not change the caller's set.
            HashSet<Object> updateComponentDomainSet = (HashSet<Object>) domainChangedCompHash.clone();
            Criteria domainCriteria = new Criteria(Column.getColumn("APFTemplateComponentAppInfo","TEMPLATE_COMPONENT_ID"),domainChangedCompHash.toArray(), QueryConstants.IN);
            iteratorRows = adsTemplateComponentAppInfo.getRows("APFTemplateComponentAppInfo",domainCriteria);
            while(iteratorRows.hasNext()) {
                Row row = iteratorRows.next();
                Boolean overwriteDomainComponent = (Boolean)row.get("OVERWRITE_DOMAIN_COMPONENT");
                if(overwriteDomainComponent) {
                    overwriteSet.add((Long)row.get("TEMPLATE_COMPONENT_ID"));
                    updateComponentDomainSet.remove((Long)row.get("TEMPLATE_COMPONENT_ID"));
                }
            }
            for(Object componentID: updateComponentDomainSet) {
                // A component must be wired to the current directories and resource bundle before
                // its service recomputes its data.
                TemplateComponent templateComponent = templateComponentContainer.get(componentID);
                ((APFLayoutDataProvider)templateComponent.getLayoutDataProvider()).setTemplateAppConfigDetails(selectedDirectoryList);
                templateComponent.setRb(rb);
                ((APFTemplateComponentService)templateComponent.getTemplateComponentService()).updateDomainSpecificData(templateComponent);
            }
        }
        // An id in both sets is updated twice, once for its domain and once for its app, unless
        // its flag sends it to the rebuild set instead.
        HashSet<Long> updateComponentAppSet = (HashSet<Long>) appChangedCompHash.clone();
        Criteria appCriteria = new Criteria(Column.getColumn("APFTemplateComponentAppInfo","TEMPLATE_COMPONENT_ID"),appChangedCompHash.toArray(), QueryConstants.IN);
        iteratorRows = adsTemplateComponentAppInfo.getRows("APFTemplateComponentAppInfo",appCriteria);
        while(iteratorRows.hasNext()) {
            Row row = iteratorRows.next();
            Boolean overwriteDomainComponent = (Boolean)row.get("OVERWRITE_DOMAIN_COMPONENT");
            if(overwriteDomainComponent) {
                overwriteSet.add((Long)row.get("TEMPLATE_COMPONENT_ID"));
                updateComponentAppSet.remove((Long)row.get("TEMPLATE_COMPONENT_ID"));
            }
        }
        for(Object componentID: updateComponentAppSet) {
            TemplateComponent templateComponent = templateComponentContainer.get(componentID);
            ((APFLayoutDataProvider)templateComponent.getLayoutDataProvider()).setTemplateAppConfigDetails(selectedDirectoryList);
            templateComponent.setRb(rb);
            ((APFTemplateComponentService)templateComponent.getTemplateComponentService()).updateAppSpecificData(templateComponent);
        }
        // The rebuild request carries the primary app, the selected directories and the system
        // template, the same inputs the new template was built from.
        ArrayList componentIDs = new ArrayList(overwriteSet);
        HashMap<String,Object> componentParams = new HashMap<>();
        componentParams.put("PRIMARY_APP_ID",appId);
        componentParams.put("MULTI_DIR_APP_DETAILS",selectedDirectoryList);
        componentParams.put("TEMPLATE_ID",systemTemplateID);
        ArrayList<TemplateComponent> components = APFTemplateComponentHandler.getInstance().getComponent(componentIDs, componentParams);
        // Replacements are keyed by component id so the tree walk below can swap them in one
        // lookup each.
        HashMap<Long,TemplateComponent> newComponentIDMap = new HashMap<>();
        for(TemplateComponent component:components){
            newComponentIDMap.put(component.templateComponentId,component);
        }
        // Uses set(i, …) rather than remove and add, so each rebuilt component keeps the exact
        // position of the one it replaces.
        ArrayList<TemplateTab> tabList = existingTemplate.getTabList();
        for(int tabIter = 0;tabIter < tabList.size();tabIter++){
            TemplateTab templateTab = tabList.get(tabIter);
            ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
            for(int l =0;l<childTabsList.size();l++){
                TemplateTab childTab = childTabsList.get(l);
                ArrayList<TemplateTabGroup> groupList = childTab.getGroupList();
                for(int k = 0;k< groupList.size() ;k++){
                    TemplateTabGroup templateTabGroup = groupList.get(k);
                    ArrayList<TemplateColumn> columnList = templateTabGroup.getColumnList();
                    for(int j = 0;j < columnList.size();j++){
                        TemplateColumn templateColumn = columnList.get(j);
                        ArrayList<TemplateComponent> componentList = templateColumn.getComponentList();
                        for(int i=0;i<componentList.size();i++){
                            TemplateComponent templateComponent = componentList.get(i);
                            if(overwriteSet.contains(templateComponent.templateComponentId)){
                                componentList.set(i,newComponentIDMap.get(templateComponent.templateComponentId));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Despite its name, the second argument holds app ids. Both tables are fetched under a single
     * combined criteria: the component id must be in the selected list and the app id in the given
     * list. Returns the APPLICATION_FIELD_ID of each matching field row, in the order the rows are
     * returned.
     */
    private static ArrayList<Object> getRequiredFieldList(JSONArray componentsList, ArrayList selectedDirectoryList) throws DataAccessException {
        ArrayList<Object> fieldsList = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        tables.add("ADSTemplateComponents");
        tables.add("APFTemplateApplicationFields");
        List<String> optional = new ArrayList<>();

        // toList on the JSON array gives the raw numbers posted by the client, used directly as IN
        // values.
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents","TEMPLATE_COMPONENT_ID"),componentsList.toList().toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("APFTemplateApplicationFields","APP_ID"),selectedDirectoryList.toArray(), QueryConstants.IN));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables,optional,criteria);
        Iterator<Row> iteratorRows = dataObject.getRows("APFTemplateApplicationFields",(Criteria) null);
        while (iteratorRows.hasNext()){
            Row row = iteratorRows.next();
            Long appFieldID = (Long)row.get("APPLICATION_FIELD_ID");
            fieldsList.add(appFieldID);
        }
        return fieldsList;
    }

    /**
     * Removes groups whose columns all have empty component lists, then removes top-level tabs
     * where no child tab has a group left. The index is stepped back after each removal so the
     * element that shifts into the freed slot is still checked.
     */
    public static void removeEmptyTabsAndGroups(Template template){
        ArrayList<TemplateTab> tabList = template.getTabList();
        for(int tabIter = 0;tabIter < tabList.size();tabIter++){
            TemplateTab templateTab = tabList.get(tabIter);
            ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
            for(int l =0;l<childTabsList.size();l++){
                TemplateTab childTab = childTabsList.get(l);
                ArrayList<TemplateTabGroup> groupList = childTab.getGroupList();
                for(int k = 0;k< groupList.size() ;k++){
                    TemplateTabGroup templateTabGroup = groupList.get(k);
                    boolean hasComponents = false;
                    ArrayList<TemplateColumn> columnList = templateTabGroup.getColumnList();
                    for(int j = 0;j<columnList.size();j++){
                        TemplateColumn templateColumn = columnList.get(j);
                        if(templateColumn.getComponentList().size() != 0){
                            hasComponents = true;
                            break;
                        }
                    }
                    if(!hasComponents){
                        groupList.remove(k);
                        k--;
                    }
                }
                // childTabsList here is the list that holds childTab itself, so both conditions
                // must hold for the child tab to be dropped.
                if(childTab.getGroupList().size() == 0 && childTabsList.size() == 0) {
                    childTabsList.remove(l);
                    l--;
                }
            }
            if(!hasGroups(templateTab)){
                tabList.remove(tabIter);
                tabIter--;
            }
        }
    }

    /**
     * Walks the whole tree. It removes components whose id is not in the selected set, and for
     * each component it keeps, it removes field entries whose APPLICATION_FIELD_ID is not required
     * and adds that component's id to modifiedComponentSet. A kept component whose entry list
     * becomes empty stays in the layout. Containers are pruned only when a removal happened one
     * level below them, so layouts that were already empty are left alone.
     */
    public static void removeNonExistingComponentsAndFields(Template template,  List<Object> components, List<Object> fieldsList, HashSet<Long> modifiedComponentSet) {
        HashSet<Object> fieldListSet = new HashSet<>(fieldsList);
        HashSet<Object> componentListSet = new HashSet<>(components);
        ArrayList<TemplateTab> tabList = template.getTabList();
        for(int tabIter = 0;tabIter < tabList.size();tabIter++){
            TemplateTab templateTab = tabList.get(tabIter);
            ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
            Boolean isChildTabListModified = FALSE;
            for(int l =0;l<childTabsList.size();l++){
                TemplateTab childTab = childTabsList.get(l);
                ArrayList<TemplateTabGroup> groupList = childTab.getGroupList();
                Boolean isGroupListModified = FALSE;
                for(int k = 0;k< groupList.size() ;k++){
                    TemplateTabGroup templateTabGroup = groupList.get(k);
                    ArrayList<TemplateColumn> columnList = templateTabGroup.getColumnList();
                    Boolean isComponentListModified = FALSE;
                    for(int j = 0;j < columnList.size();j++){
                        TemplateColumn  templateColumn = columnList.get(j);
                        ArrayList<TemplateComponent> componentList = templateColumn.getComponentList();
                        for(int i=0;i<componentList.size();i++){
                            TemplateComponent templateComponent = componentList.get(i);
                            if(componentListSet.contains(templateComponent.templateComponentId)){
                                ArrayList<JSONObject> appList = ((APFTemplateComponentFields) templateComponent.getTemplateComponentService().getTemplateComponentFields(templateComponent)).appList;
                                for(int appIter=0;appIter < appList.size();appIter++){
                                    // Read as a primitive long and boxed to Long for the lookup,
                                    // which matches the Long ids built by getRequiredFieldList.
                                    long applicationFieldId = appList.get(appIter).getLong("APPLICATION_FIELD_ID");
                                    if(!fieldListSet.contains(applicationFieldId)){
                                        modifiedComponentSet.add(templateComponent.templateComponentId);
                                        appList.remove(appIter);
                                        appIter--;
                                    }
                                }
                            }else{
                                componentList.remove(i);
                                isComponentListModified = TRUE;
                                i--;
                            }
                        }
                    }
                    // A group is checked only when a component left it, and it is dropped only if
                    // every one of its columns is now empty.
                    if(isComponentListModified){
                        Boolean isColumnsEmpty = TRUE;
                        for(TemplateColumn templateColumn:columnList){
                            if(templateColumn.getComponentList().size() > 0)
                                isColumnsEmpty = FALSE;
                        }
                        if(isColumnsEmpty){
                            groupList.remove(k);
                            isGroupListModified = TRUE;
                            k--;
                        }
                    }
                }
                // A child tab is dropped only when this pass removed one of its groups and none
                // remain.
                if(isGroupListModified && childTab.getGroupList().size() == 0) {
                    childTabsList.remove(l);
                    l--;
                    isChildTabListModified = TRUE;
                }
            }
            // A top tab is dropped only when this pass removed a child tab and no child tab left
            // has a group.
            if(isChildTabListModified && !hasGroups(templateTab)){
                tabList.remove(tabIter);
                tabIter--;
            }
        }
    }

    /**
     * Returns true as soon as one child tab has at least one group; a tab with no child tabs gives
     * false, and groups held directly on the top tab are not counted.
     */
    static Boolean hasGroups(TemplateTab templateTab){
        ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
        Boolean isChildTabHasElements = false;
        for(int i = 0;i<childTabsList.size();i++){
            TemplateTab childTab = childTabsList.get(i);
            if(childTab.getGroupList().size() != 0){
                isChildTabHasElements = true;
                break;
            }
        }
        return isChildTabHasElements;
    }

    /**
     * Adds every component id and every field id found anywhere in the tree to the two sets
     * supplied by the caller. Both sets are only added to, so the caller must pass empty sets to
     * get this template's contents alone.
     */
    public static void fillExistingComponentsAndFieldsList(Template template, HashSet<Long> componentListSet, HashSet<Long> fieldListSet){
        ArrayList<TemplateTab> tabList = template.getTabList();
        for(int tabIter = 0;tabIter < tabList.size();tabIter++){
            TemplateTab templateTab = tabList.get(tabIter);
            ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
            for(int l =0;l<childTabsList.size();l++){
                TemplateTab childTab = childTabsList.get(l);
                ArrayList<TemplateTabGroup> groupList = childTab.getGroupList();
                for(int k = 0;k< groupList.size() ;k++){
                    TemplateTabGroup templateTabGroup = groupList.get(k);
                    ArrayList<TemplateColumn> columnList = templateTabGroup.getColumnList();
                    for(int j = 0;j < columnList.size();j++){
                        TemplateColumn  templateColumn = columnList.get(j);
                        ArrayList<TemplateComponent> componentList = templateColumn.getComponentList();
                        for(int i=0;i<componentList.size();i++){
                            TemplateComponent templateComponent = componentList.get(i);
                            componentListSet.add(templateComponent.templateComponentId);
                            ArrayList<JSONObject> appList = ((APFTemplateComponentFields) templateComponent.getTemplateComponentService().getTemplateComponentFields(templateComponent)).appList;
                            for(int appIter=0;appIter < appList.size();appIter++){
                                long applicationFieldId = appList.get(appIter).getLong("APPLICATION_FIELD_ID");
                                fieldListSet.add(applicationFieldId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the tabs of mergeTemplate into the existing tab list, matching by name, and changes
     * only existingTemplate's tree.
     */
    private static void mergeTemplate(Template existingTemplate, Template mergeTemplate)  throws Exception{
        ArrayList<TemplateTab> mergeTabList = mergeTemplate.getTabList();
        ArrayList<TemplateTab> tabs = existingTemplate.getTabList();
        mergeTabs(mergeTabList,tabs);
    }

    /**
     * For each component of the new template that already exists in existingComponets, merges its
     * field entries and validations into the existing copy, records the id and removes the
     * component from the new template. A top tab is then dropped if none of its child tabs keeps a
     * group.
     */
    public static void mergeFieldsAndRemoveExistingComponents(Template template,  ADSTemplateComponentContainer existingComponets, HashSet<Long> modifiedComponentSet) {
        ArrayList<TemplateTab> tabList = template.getTabList();
        for(int tabIter = 0;tabIter < tabList.size();tabIter++){
            TemplateTab templateTab = tabList.get(tabIter);
            updateTemplateTab(templateTab, existingComponets, modifiedComponentSet);
            if(!hasGroups(templateTab)){
                tabList.remove(tabIter);
                tabIter--;
            }
        }
    }

    /**
     * A group is removed when none of its columns keeps a component after the removals; child tabs
     * themselves are never removed here.
     */
    private static void updateTemplateTab(TemplateTab templateTab, ADSTemplateComponentContainer existingComponets, HashSet<Long> modifiedComponentSet) {
        ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
        for(int l =0;l<childTabsList.size();l++){
            TemplateTab childTab = childTabsList.get(l);
            ArrayList<TemplateTabGroup> groupList = childTab.getGroupList();
            for(int k = 0;k< groupList.size() ;k++){
                TemplateTabGroup templateTabGroup = groupList.get(k);
                ArrayList<TemplateColumn> columnList = templateTabGroup.getColumnList();
                boolean hasComponents = false;
                for(int j = 0;j < columnList.size();j++){
                    TemplateColumn  templateColumn = columnList.get(j);
                    ArrayList<TemplateComponent> componentList = templateColumn.getComponentList();
                    for(int i=0;i<componentList.size();i++){
                        TemplateComponent templateComponent = componentList.get(i);
                        if(existingComponets.containsKey(templateComponent.templateComponentId)){
                            TemplateComponent existingTemplateComponent = existingComponets.get(templateComponent.templateComponentId);
                            mergeComponent(templateComponent, existingTemplateComponent);
                            modifiedComponentSet.add(existingTemplateComponent.templateComponentId);
                            componentList.remove(i);
                            i--;
                        }
                    }
                    // This check is made after the inner loop, so a column emptied by the merge
                    // counts as empty.
                    if(templateColumn.getComponentList().size() != 0){
                        hasComponents = true;
                    }
                }
                if(!hasComponents){
                    groupList.remove(k);
                    k--;
                }
            }

        }
    }

    /**
     * Appends each field entry of the incoming component whose APP_ID is not yet present on the
     * existing one, so an app already shown keeps its current entry. Validations are appended
     * without removing duplicates and then sorted, which requires their type to have a natural
     * order.
     */
    private static void mergeComponent(TemplateComponent templateComponent, TemplateComponent existingTemplateComponent) {
        ArrayList<JSONObject> existingIcons = ((APFTemplateComponentFields) existingTemplateComponent.getTemplateComponentService().getTemplateComponentFields(existingTemplateComponent)).appList;
        ArrayList<JSONObject> mergeIcons = ((APFTemplateComponentFields) templateComponent.getTemplateComponentService().getTemplateComponentFields(templateComponent)).appList;
        for(JSONObject mergeIcon:mergeIcons){
            boolean containsIcon = false;
            for(JSONObject existingIcon:existingIcons){
                // equals compares the raw JSON values, so the two APP_ID values must be of the
                // same boxed type to match.
                if(existingIcon.get("APP_ID").equals(mergeIcon.get("APP_ID"))){
                    containsIcon = true;
                    break;
                }
            }
            if(!containsIcon){
                existingIcons.add(mergeIcon);
            }
        }
        existingTemplateComponent.componentValidations.addAll(templateComponent.componentValidations);
        Collections.sort(existingTemplateComponent.componentValidations);
    }

    /**
     * Matches tabs by tabName and merges matching tabs recursively, child tabs first and then
     * groups. An unmatched tab is inserted at priority minus one when that index is inside the
     * list, and appended otherwise. Example: priority 2 with three existing tabs inserts it at
     * index 1, while priority 0 or priority 9 appends it.
     */
    private static void mergeTabs( ArrayList<TemplateTab> mergeTabList,  ArrayList<TemplateTab> existingTabs) throws Exception {

        for(TemplateTab mergeTemplateTab : mergeTabList){
            Boolean hasTab = false;
            for(int i=0;i < existingTabs.size();i++){
                TemplateTab existingTab = existingTabs.get(i);
                if(existingTab.tabName.equals(mergeTemplateTab.tabName)){
                    hasTab = true;
                    mergeTabs(mergeTemplateTab.getChildTabsList(),existingTab.getChildTabsList());
                    mergeGroup(mergeTemplateTab.getGroupList(),existingTab.getGroupList());
                }
            }
            if(!hasTab){
                int index = mergeTemplateTab.priority.intValue() - 1;
                if(index >= 0 && index < existingTabs.size()){
                    existingTabs.add(index, mergeTemplateTab);
                }else {
                    existingTabs.add(mergeTemplateTab);
                }
            }
        }
    }

    /**
     * Matches groups by their localized label rather than the raw key, and looks up both names in
     * the incoming group's bundle. Matching groups have their columns merged. An unmatched group
     * is placed by priority, following the same rule as tabs.
     */
    private static void mergeGroup(ArrayList<TemplateTabGroup> mergeGroupList, ArrayList<TemplateTabGroup> existingGroupList) throws Exception {
        for(TemplateTabGroup mergeTabGroup : mergeGroupList){
            Boolean hasGroup = false;
            for(int i=0; i< existingGroupList.size();i++){
                TemplateTabGroup exisitingGroup = existingGroupList.get(i);
                if(mergeTabGroup.getResourceBundle().getString(exisitingGroup.groupName).equals(mergeTabGroup.getResourceBundle().getString(mergeTabGroup.groupName))){
                    hasGroup = true;
                    ArrayList<TemplateColumn> existingColumnList = exisitingGroup.columnList;
                    ArrayList<TemplateColumn> mergeColumnList = mergeTabGroup.columnList;
                    mergeColumns(existingColumnList,mergeColumnList);
                }
            }
            if(!hasGroup){
                int index = mergeTabGroup.priority.intValue() - 1;
                if(index >= 0 && index < existingGroupList.size()){
                    existingGroupList.add(index,mergeTabGroup);
                }else {
                    existingGroupList.add(mergeTabGroup);
                }
            }
        }
    }

    /**
     * Matches columns by columnIndex and merges the components of matching pairs. An unmatched
     * column goes to columnIndex minus one without a range check, so that index must lie between
     * zero and the current list size, or add throws IndexOutOfBoundsException.
     */
    private static void mergeColumns( ArrayList<TemplateColumn> existingColumnList,  ArrayList<TemplateColumn> mergeColumnList) {
        for(TemplateColumn mergeColumn : mergeColumnList){
            Boolean hasColumn = false;
            for(int j=0; j< existingColumnList.size();j++){
                TemplateColumn existingTemplateColumn = existingColumnList.get(j);
                if(existingTemplateColumn.columnIndex.equals(mergeColumn.columnIndex)){
                    mergeComponent(mergeColumn,existingTemplateColumn);
                    hasColumn = true;
                }
            }
            if(!hasColumn){
                existingColumnList.add(mergeColumn.columnIndex.intValue()-1, mergeColumn);
            }
        }
    }

    /**
     * Inserts every incoming component without checking for duplicates; it relies on
     * mergeFieldsAndRemoveExistingComponents having removed the components that already exist.
     * Each one goes to priority minus one when that index is in range and is appended otherwise.
     * Example: with [A, B] and X at priority 1, the result is [X, A, B].
     */
    private static void mergeComponent(TemplateColumn mergeColumn, TemplateColumn existingTemplateColumn) {
        ArrayList<TemplateComponent> mergeComponentList = mergeColumn.getComponentList();
        ArrayList<TemplateComponent> existingComponentList = existingTemplateColumn.getComponentList();
        for(TemplateComponent mergeComponent : mergeComponentList){
            int index = mergeComponent.priority.intValue()-1;
            if(index >= 0 && index < existingComponentList.size()){
                existingComponentList.add(index,mergeComponent);
            }else {
                existingComponentList.add(mergeComponent);
            }
        }
    }


    /**
     * Finds the system template that shares the type of the given template. A subquery reads the
     * given template's TEMPLATE_TYPE_ID, and the outer query selects rows of that type with
     * IS_SYSTEM true. It returns the TEMPLATE_ID of the row given by getRow, so a single system
     * template per type is expected.
     */
    public static Long getSystemTemplate(Long templateId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
        query.addSelectColumn(new Column("ADSUITemplates","*"));
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
        subQuery.setCriteria(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        subQuery.addSelectColumn(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), new DerivedColumn("TEMPLATE_TYPE_ID",subQuery), QueryConstants.EQUAL);
        Criteria systemTemplateCriteria = new Criteria(Column.getColumn("ADSUITemplates","IS_SYSTEM"), true, QueryConstants.EQUAL);
        criteria =  criteria.and(systemTemplateCriteria);
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
        Row row = dataObject.getRow("ADSUITemplates");
        templateId =  (Long)row.get("TEMPLATE_ID");
        return templateId;
    }

    /**
     * Returns the row maps for the app configurations saved with the template. When none are
     * saved, it falls back to the primary configuration alone and passes a null template id, so
     * the lookup does not depend on saved template data. The add call requires the list returned
     * by getTemplateAppConfigList to be mutable.
     */
    public static ArrayList<HashMap<String, Object>> getAppConfigDetails(Long templateId, Long primaryAppConfigID) throws DataAccessException {
        ArrayList<HashMap<String, Object>> appConfigList;
        List<Object> selectedAppConfigs = null;
        selectedAppConfigs = APFTemplateAppConfigDetails.getTemplateAppConfigList(templateId);
        if(selectedAppConfigs.isEmpty()){
            selectedAppConfigs.add(primaryAppConfigID);
            appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs,null,primaryAppConfigID);
        }else {
            appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs,templateId,primaryAppConfigID);
        }
        return appConfigList;
    }

    /**
     * Deletes every template that has execution details recorded for the given app configuration.
     * The inner join keeps only templates with such rows, and their ids are passed to
     * APFTemplateActionHandler in one call.
     */
    public static void deleteTemplates(Long appConfigId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
        query.addSelectColumn(new Column("ADSUITemplates","TEMPLATE_ID"));
        query.addJoin(new Join("ADSUITemplates","APFTemplateExecutionDetails", new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("APFTemplateExecutionDetails","APP_CONFIG_ID"),appConfigId, QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
        Iterator<Row> templates = dataObject.getRows("ADSUITemplates");
        List templateList = new ArrayList<>();
        while(templates.hasNext()) {
            templateList.add(templates.next().get("TEMPLATE_ID"));
        }
        APFTemplateActionHandler handler = new APFTemplateActionHandler();
        handler.deleteTemplates(templateList);
    }
}
