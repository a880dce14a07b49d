/*
 * Builds the JSON field tray for a template type: a nested list of left-hand tabs, their groups
 * and the components in each group. Each public entry point first loads all needed rows in one
 * fetch into a DataObject. getSubFieldTray then walks that in-memory object recursively from the
 * top-level tabs down, calling parseLHSTabGroups for each tab, with no further database access.
 * The multi-directory variant emits one entry per application configuration and limits each
 * entry's tabs to those mapped to its application. The plain variant emits a single entry with no
 * such limit, and both look up tab and group display names in the current resource bundle.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldTrayHandler 
{
    
    protected final static Logger LOGGER = Logger.getLogger("ADSLogger"); //No I18N

    /**
     * Returns one JSON object per APFAppConfig row in the fetched data, each with the config name
     * and id, its application's DISPLAY_NAME and APP_ID, and a TAB_ARRAY of that application's
     * tabs. An empty fetch yields an empty array, and data access failures are thrown to the
     * caller.
     */
    public static JSONArray getMultiDirectoryFieldTray(Long templateTypeId) throws Exception
    {
        JSONArray fieldTray = new JSONArray();
        
        DataObject dObj = getMultiDirFieldTrayDataObj(templateTypeId);

        Iterator appVsTabIter = dObj.getRows("APFAppConfig"); //No I18N
        
        if(!dObj.isEmpty()) //No I18N
        {
            // The bundle is fetched once and passed down the recursion, so every tab and group
            // name in every directory is localized with the same bundle.
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            
            while(appVsTabIter.hasNext())   //looping each Directory
            {
                Row appConfigRow = (Row) appVsTabIter.next();
                JSONObject directoryObj = new JSONObject();
                
                Long appId = (Long)appConfigRow.get("APP_ID"); //No I18N
                directoryObj.put("APP_CONFIG_NAME", appConfigRow.get("APP_CONFIG_NAME")); //No I18N
                directoryObj.put("APP_CONFIG_ID", appConfigRow.get("APP_CONFIG_ID")); //No I18N

                // Used twice: to find the application row for this config and to find the tab
                // mappings of that application.
                Criteria appIdCrit = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL); //No I18N
                Row row = dObj.getRow("APFApplications", appIdCrit); //No I18N  
                directoryObj.put("DISPLAY_NAME", row.get("DISPLAY_NAME")); //No I18N
                directoryObj.put("APP_ID", row.get("APP_ID")); //No I18N
                
               // The collected TAB_IDs become an IN filter at every depth of getSubFieldTray, so a
               // child tab is shown only if it is mapped to the application itself, not merely
               // because its parent is.
               Iterator<Row> appTabs = dObj.getRows("APFTemplateTabVsApp", appIdCrit); //No I18N
               
               ArrayList<Object> appTabList = new ArrayList<>();
               while(appTabs.hasNext())
               {
                   Row tabMapRow = appTabs.next();
                   appTabList.add(tabMapRow.get("TAB_ID")); //No I18N
               }

                // A null parentId starts the walk at the tabs whose PARENT_TAB_ID matches null,
                // that is, the top level.
                JSONArray tabsArray = getSubFieldTray(dObj, null, rb, appTabList);
                directoryObj.put("TAB_ARRAY", tabsArray); //No I18N
                
                fieldTray.put(directoryObj); 
            }

            
        }

        return fieldTray;
    }
    
    /**
     * Loads, in one fetch, everything the multi-directory tray needs for one template type. The
     * tab, tab-to-app, application and app config tables are required, while groups, components,
     * application fields and the capability tables are passed as optional.
     */
    private static DataObject getMultiDirFieldTrayDataObj(Long templateTypeId) throws DataAccessException
    {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSTemplateLHSTabs"); //No I18N
        tables.add("ADSTemplateLHSTabsGroups"); //No I18N
        tables.add("ADSUITemplateTypeComps"); //No I18N
        tables.add("ADSTemplateComponents"); //No I18N
        tables.add("APFTemplateTabVsApp"); //No I18N
        tables.add("APFApplications"); //No I18N
        tables.add("APFAppConfig"); //No I18N
        tables.add(TemplateConstants.APP_COMPONENT_MAP);
        tables.add("APFAppConfigVsCapability"); //No I18N
        tables.add("APFCapabilities"); //No I18N
       
        List<String> optional = new ArrayList<String>();
        optional.add("ADSTemplateLHSTabsGroups"); //No I18N
        optional.add("ADSUITemplateTypeComps"); //No I18N
        optional.add("ADSTemplateComponents"); //No I18N
        optional.add(TemplateConstants.APP_COMPONENT_MAP);
        optional.add("APFAppConfigVsCapability"); //No I18N
        optional.add("APFCapabilities"); //No I18N
       
        
        // Because and and or combine with the criteria built so far in call order, the filter
        // reads TEMPLATE_TYPE_ID matches AND ((CAPABILITY_NAME is the provisioning name AND
        // IS_ENABLED is true) OR APP_NAME equals a fixed name). An app config therefore appears
        // when provisioning is enabled for it or when its application has that name.
        Criteria capablityCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"),ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName(),QueryConstants.EQUAL); //No I18N
        capablityCrit = capablityCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"),Boolean.TRUE,QueryConstants.EQUAL)); //No I18N
        capablityCrit = capablityCrit.or(new Criteria(Column.getColumn("APFApplications", "APP_NAME"),"ZOHO_DIRECTORY",QueryConstants.EQUAL)); //No I18N

        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateLHSTabs", "TEMPLATE_TYPE_ID"), templateTypeId,QueryConstants.EQUAL); //No I18N
        criteria = criteria.and(capablityCrit);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,optional,criteria);
        
        // Sorted ascending by PRIORITY so later getRows calls return tabs and components in
        // priority order; for example, tabs with priorities 3, 1, 2 are emitted as 1, 2, 3.
        dObj.sortRows("ADSTemplateLHSTabs", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateLHSTabs", "PRIORITY"),true)}); //No I18N
        dObj.sortRows("ADSUITemplateTypeComps", new SortColumn[]{new SortColumn(Column.getColumn("ADSUITemplateTypeComps", "PRIORITY"),true)}); //No I18N

        return dObj;
    }
    
    /**
     * Return FieldTray JSONArray based on the given template type id
     * @param templateTypeId Template Type Id
     * @return JSONArray containing all details about Fieldtray Tabs
     * @throws Exception may throw Exception
     */
    public static JSONArray getFieldTray(Long templateTypeId) throws Exception
    {
        JSONArray fieldTray = new JSONArray();
        DataObject dObj = getFieldTrayDataObj(templateTypeId);
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        

        JSONObject directoryObj = new JSONObject();
        directoryObj.put("DISPLAY_NAME", "Directory");
        
        JSONArray tabsArray = getSubFieldTray(dObj, null, rb, null);
        directoryObj.put("TAB_ARRAY", tabsArray); //No I18N
        
        fieldTray.put(directoryObj); 
    
        return fieldTray;
    }

    /**
     * Single-directory fetch of only the tab, group and component tables, filtered by template
     * type, with no application or capability join. Only the tabs are sorted here, so components
     * keep the order in which the fetch returned them.
     */
    private static DataObject getFieldTrayDataObj(Long templateTypeId) throws DataAccessException
    {
        List<String> tables = new ArrayList<String>();
        tables.add("ADSTemplateLHSTabs"); //No I18N
        tables.add("ADSTemplateLHSTabsGroups"); //No I18N
        tables.add("ADSUITemplateTypeComps"); //No I18N
        tables.add("ADSTemplateComponents"); //No I18N

        List<String> optional = new ArrayList<String>();
        optional.add("ADSTemplateLHSTabsGroups"); //No I18N
        optional.add("ADSUITemplateTypeComps"); //No I18N
        optional.add("ADSTemplateComponents"); //No I18N
        
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateLHSTabs", "TEMPLATE_TYPE_ID"), templateTypeId,QueryConstants.EQUAL); //No I18N
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,optional,criteria);
        
        dObj.sortRows("ADSTemplateLHSTabs", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateLHSTabs", "PRIORITY"),true)}); //No I18N

        return dObj;
    }

    /**
     * Builds the tabs under parentId in the DataObject's row order, each with NAME, TAB_ID,
     * IS_EXCLUSIVE_LHS_TAB, a localized DISPLAY_NAME when one is set, and optional CHILD_ARRAY and
     * GROUPS_ARRAY. It recurses on each tab's id, so the depth of the result follows the
     * PARENT_TAB_ID chain; a null appTabList turns off the tab filter.
     */
    private static JSONArray getSubFieldTray(DataObject dObj,Long parentId,ADSResourceBundle rb,ArrayList<Object> appTabList) throws DataAccessException
    {
        JSONArray array = new JSONArray();

        Criteria parentTabCrit = new Criteria(Column.getColumn("ADSTemplateLHSTabs","PARENT_TAB_ID"),parentId,QueryConstants.EQUAL); //No I18N
        if(appTabList != null)
        {
            // The application's tab ids are ANDed to the parent match as an IN filter on TAB_ID.
            parentTabCrit = parentTabCrit.and(new Criteria(Column.getColumn("ADSTemplateLHSTabs", "TAB_ID"), appTabList.toArray(), QueryConstants.IN) ); //No I18N
        }
        
        Iterator<Row> tabRows = dObj.getRows("ADSTemplateLHSTabs", parentTabCrit); //No I18N
        
        while(tabRows.hasNext())
        {
            Row tabRow = tabRows.next();
            Long tabId = (Long) tabRow.get("TAB_ID");
            JSONObject obj = new JSONObject();
            obj.put("NAME", tabRow.get("NAME")); // No I18N
            Object displayName = tabRow.get("DISPLAY_NAME");
            // A tab with no DISPLAY_NAME gets no DISPLAY_NAME key, rather than a null or a bundle
            // lookup.
            if (displayName != null)
            {
                obj.put("DISPLAY_NAME",  rb.getString(displayName.toString())); //No I18N
            }
            obj.put("TAB_ID", tabRow.get("TAB_ID")); // No I18N
            
            obj.put("IS_EXCLUSIVE_LHS_TAB", tabRow.get("IS_EXCLUSIVE_LHS_TAB")); // No I18N
            
            JSONArray childArray = getSubFieldTray(dObj, tabId, rb, appTabList);
            // Empty child and group arrays are left out, so a consumer must read a missing key as
            // none.
            if(childArray.length() > 0)
            {
                obj.put("CHILD_ARRAY", childArray);
            }
            
            JSONArray groupsArray = parseLHSTabGroups(dObj,rb,tabId);
            if(groupsArray.length() > 0)
            {
                obj.put("GROUPS_ARRAY", groupsArray);
            }
            
            array.put(obj);
        }
        
        return array;
    }
    
    /**
     * Reads only ADSTemplateLHSTabsGroups, ADSUITemplateTypeComps and ADSTemplateComponents from
     * an already fetched dObj. For each group of tabId it lists the components mapped to that
     * group, taking IS_MANDATORY from the mapping row and the other flags from the component
     * definition.
     */
    public static JSONArray parseLHSTabGroups(DataObject dObj,ADSResourceBundle rb,Long tabId) throws DataAccessException
    {
        Iterator<Row> groups = dObj.getRows("ADSTemplateLHSTabsGroups", new Criteria(Column.getColumn("ADSTemplateLHSTabsGroups", "TAB_ID"),tabId,QueryConstants.EQUAL)); //No I18N
        
        JSONArray groupsArray = new JSONArray();
            
        while(groups.hasNext())
        {
            JSONObject groupObj = new JSONObject();
                
            Row group = groups.next();    
            groupObj.put("NAME", group.get("NAME"));      //NO I18N
            // Group names always go through the bundle, while the component LABEL below is put as
            // stored.
            groupObj.put("DISPLAY_NAME", rb.getString( group.get("DISPLAY_NAME").toString())); //No I18N
            groupObj.put("TAB_GROUP_ID", group.get("TAB_GROUP_ID")); //No I18N

            Long groupId = (Long) group.get("TAB_GROUP_ID"); //No I18N
                

            Iterator<Row> comps = dObj.getRows("ADSUITemplateTypeComps", new Criteria(Column.getColumn("ADSUITemplateTypeComps", "TAB_GROUP_ID"), groupId,QueryConstants.EQUAL) ); //No I18N
                
            JSONArray compsArray = new JSONArray();
                
            while(comps.hasNext())
            {
                JSONObject compObj = new JSONObject();
                
                Row lhsRow = comps.next();
                Long compId = (Long) lhsRow.get("TEMPLATE_COMPONENT_ID"); //No I18N
                Long lhsCompID = (Long)lhsRow.get("UNIQUE_ID");
                // Each mapping row is joined to its component definition by TEMPLATE_COMPONENT_ID
                // within the same DataObject.
                Row compRow = dObj.getRow("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, QueryConstants.EQUAL)); //No I18N
                
                compObj.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME")); //No I18N
                compObj.put("DISPLAY_NAME", compRow.get("LABEL")); //No I18N 
                compObj.put("TEMPLATE_COMPONENT_ID", compId); // No I18N
                compObj.put("IS_MANDATORY", lhsRow.get("IS_MANDATORY")); //No I18N
                compObj.put("IS_WRAPPER", compRow.get("IS_WRAPPER")); // No I18N
                // Set to true for every component emitted here.
                compObj.put("IS_DROPPED", true); // No I18N
                compObj.put("IS_SECURITY_OPTION_NEEDED", compRow.get("IS_SECURITY_OPTION_NEEDED")); // No I18N

                compObj.put("IS_FILTERABLE", compRow.get("IS_FILTERABLE"));
                compObj.put("IS_ASSIGNABLE", compRow.get("IS_ASSIGNABLE"));

                compsArray.put(compObj);
            }
            
            // A group with no components keeps its entry but gets no COMPONENTS_ARRAY key.
            if(compsArray.length() > 0)
            {
                groupObj.put("COMPONENTS_ARRAY",compsArray);
            }
            
            groupsArray.put(groupObj);
        } 

        return groupsArray;
    }
    

    
}
