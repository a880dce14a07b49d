package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {
    private static Logger logg = Logger.getLogger("FcLogger");
    
    public static ArrayList<FcTab> getTabList(Long templateCategoryId, AdventNetResourceBundle rb, String domainName) {
        return getTabList(templateCategoryId, rb, domainName, null);
    }
        
    /**
     * Builds the tabs shown for a template category. The tab tree, the category-to-fields map and
     * the category row are merged into one DataObject before any FcTab is built, because each
     * FcTab reads its sub-tabs and fields from that object. A tab is kept only when it has a
     * custom sub-tab group or at least one field, and its IAM app is configured for the domain. On
     * a data access failure the tabs built so far are returned.
     */
    public static ArrayList<FcTab> getTabList(Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Hashtable delegatedLinkedDomainsHash) {
        ArrayList<FcTab> tabList = new ArrayList<FcTab>();
        
        try {
            DataObject dataObj = getTabDataObject(templateCategoryId);
            // merge is called on the tab DataObject directly, so this relies on getTabDataObject
            // returning a non-null object.
            dataObj.merge(getTCtoFieldsDataObject(templateCategoryId));
            dataObj.merge(getTemplateCategoryDataObject(templateCategoryId));
            
            // Merging FcADFieldsToIAMFieldsMap dataobject when the template category has multiple IAM apps enabled.
            if(isMultipleIAMEnabledTemplateCategory(dataObj)) {
                dataObj.merge(getFieldsIAMFieldsMap(templateCategoryId));
            }

            
            Long tabId = 0l;
            String tabName = "";
            String description = "";
            
            
            if(!dataObj.isEmpty()) {                
                Iterator it = dataObj.getRows("FcTab");
                while(it.hasNext()) {
                    Row r = (Row)it.next();                    
                    tabId = (Long)r.get("TAB_ID");
                    Integer iamAppId = (Integer) r.get("IAMAPP_ID");
                    // TAB_NAME holds a resource bundle key; the shown text is resolved here.
                    tabName = rb.getString((String)r.get("TAB_NAME"));
                    Object descriptionObj = r.get("DESCRIPTION");
                    description = (descriptionObj != null) ? (String)descriptionObj: "";
                    
                    FcTab fcTab = new FcTab(dataObj, tabName, tabId, iamAppId, description, rb);
                    // The field check runs first, so the IAM configuration lookup is skipped for
                    // tabs that would be dropped anyway.
                    if(containsAnyField(fcTab, templateCategoryId) && FcIamAppsConfiguration.getInstance().isConfiguredIamApps(iamAppId, domainName, delegatedLinkedDomainsHash)) {
                        tabList.add(fcTab);
                    }
                }
            }
             
        }
        catch(DataAccessException e1) {
            e1.printStackTrace();
        }        
        
        return tabList;
    }
    
    public static ArrayList<FcTab> getTabList(Long templateCategoryId, AdventNetResourceBundle rb) {
        return getTabList(templateCategoryId, rb, null);
    }
    
    /**
     * Checks whether the tab has a custom sub-tab group or any field under its sub-tab groups.
     *
     * @param fcTab
     * @param templateCategoryId
     * @return true if the tab is to be shown
     */
    private static boolean containsAnyField(FcTab fcTab, Long templateCategoryId) {
        
        ArrayList<FcSubTabGroup> fcSubtabGroupList = fcTab.getFcSubTabGroupList();
        for(FcSubTabGroup fcSubTabGroup : fcSubtabGroupList) {
            if(! fcSubTabGroup.getIsCustomTab()) {
                ArrayList<FcSubTab> fcSubTabList = fcSubTabGroup.getFcSubTabList();
                for(FcSubTab fcSubTab : fcSubTabList) {
                    ArrayList<FcFieldGroups> fcFieldGroupsList = fcSubTab.getFcFieldGroupList();
                    for(FcFieldGroups fcFieldGroups : fcFieldGroupsList) {
                        ArrayList<FcFields> fcFieldsList = fcFieldGroups.getFcFieldsList();
                        if(fcFieldsList != null && fcFieldsList.size() > 0) {
                            return true;
                        }
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }
    
    private static DataObject getTemplateCategoryDataObject(Long templateCategoryId) {
        DataObject dataObj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            dataObj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"FcTemplateCategory"}), crit);
            // An empty result is turned into null so callers can tell a missing category from a
            // found one.
            return dataObj.isEmpty() ? null : dataObj;
        }
        catch(Exception e) {
            e.printStackTrace();
            dataObj = null;
        }
        
        return dataObj;
    }
    
    /**
     * Loads all tabs, sub-tab groups and sub-tabs of the category, then their field groups and
     * fields. Tab rows are sorted by PRIORITY so tabs are built in priority order. On failure the
     * exception is printed and whatever was loaded so far is returned.
     */
    private static DataObject getTabDataObject(Long templateCategoryId) {
        DataObject dataObj = null;
        try {
            // get all the tabs, subtab groups, subtabs, field groups, fields (i.e all the tabs in the layout)
            Criteria crit = new Criteria(Column.getColumn("FcTab", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            crit = crit.and(new Criteria(Column.getColumn("FcTab", "TAB_ID"), Column.getColumn("FcSubTabGroup", "TAB_ID"), 0));
            crit = crit.and(new Criteria(Column.getColumn("FcSubTabGroup", "SUB_TAB_GROUP_ID"), Column.getColumn("FcSubTab", "SUB_TAB_GROUP_ID"), 0));
            ArrayList tableList = new ArrayList();
            tableList.add("FcTab");
            tableList.add("FcSubTabGroup");
            tableList.add("FcSubTab");
            dataObj = CommonUtil.getPersistence().get(tableList, crit);
            SortColumn sortCol = new SortColumn("FcTab", "PRIORITY", true, false);
            dataObj.sortRows("FcTab", new SortColumn[]{sortCol});
         
        	ArrayList subTabList = new ArrayList();
			Iterator it = dataObj.getRows("FcSubTab");
			while(it.hasNext()){
			    Row r = (Row)it.next();
			    subTabList.add(r.get("SUB_TAB_ID"));
			}
         
	    	// Field groups and fields are fetched in a second read keyed by the sub-tab ids
	    	// collected above, so only groups under this category's sub-tabs are loaded; merging
	    	// puts all five tables in one DataObject for the FcTab constructors to read.
	    	crit = new Criteria(Column.getColumn("FcFieldGroups", "SUB_TAB_ID"), subTabList.toArray(), 8);
	        crit = crit.and(new Criteria(Column.getColumn("FcFieldGroups", "FIELD_GROUP_ID"),Column.getColumn("FcFields", "FIELD_GROUP_ID"),0));
	        tableList = new ArrayList();
            tableList.add("FcFieldGroups");
            tableList.add("FcFields");
	    	DataObject dObj = CommonUtil.getPersistence().get(tableList, crit);
	    	
	    	dataObj.merge(dObj);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
        return dataObj;
    }
    
    /**
     * Builds the tabs of a layout. fcLayoutList must carry "domainName" and "templateCategoryId";
     * both are read by key and cast. Tabs with no custom sub-tab group and no field are left out.
     */
    public static ArrayList<FcLayoutTab> getFcRhsTabList(Long layoutId, AdventNetResourceBundle rb, Hashtable fcLayoutList) {
        String domainName = (String) fcLayoutList.get("domainName");
        Long templateCategoryId = (Long) fcLayoutList.get("templateCategoryId");
        ArrayList<FcLayoutTab> tabList = new ArrayList<FcLayoutTab>();
        Criteria cri = new Criteria(Column.getColumn("FcLayoutTab", "LAYOUT_ID"), layoutId, 0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayoutTab"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(cri);
        query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutTab", "TAB_ID"), true));
        
        Long tabId = 0l;
        String tabName = "";
        Integer tabSeq = 0;
        String description = "";
        Boolean isHidden = false;
        
        try {
            DataObject dataObj = getFcLayoutDO(layoutId, templateCategoryId);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("FcLayoutTab");
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    tabId = (Long) r.get("TAB_ID");
                    tabName = rb.getString((String) r.get("TAB_NAME"));
                    Object descriptionObj = r.get("DESCRIPTION");
                    description = (descriptionObj != null)? (String)descriptionObj: "";
                    tabSeq = (Integer) r.get("TAB_SEQ");
                    // IS_HIDDEN is passed through as read; hidden tabs are still built and listed.
                    isHidden = (Boolean) r.get("IS_HIDDEN");
                    FcLayoutTab fcRhsLayoutTab = new FcLayoutTab(dataObj, tabId, layoutId, tabName, tabSeq, description, isHidden, rb, domainName);
                    if(containsAnyField(fcRhsLayoutTab, templateCategoryId, layoutId)) {
                        tabList.add(fcRhsLayoutTab);
                    }
                }
            }
        }catch(DataAccessException e1) {
            e1.printStackTrace();
        }
                
        return tabList;
        
    }
    
    /**
     * Checks whether the layout tab has a custom sub-tab group or any field under its sub-tab groups.
     * 
     * @param fcRhsLayoutTab
     * @param templateCategoryId
     * @param layoutId
     * @return true if the tab is to be shown
     */
    public static boolean containsAnyField(FcLayoutTab fcRhsLayoutTab, Long templateCategoryId, Long layoutId) {
        ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupsList = fcRhsLayoutTab.getFcLayoutSubTabGroupList();
        for(FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupsList) {
            if(! fcLayoutSubTabGroup.getIsCustomTab()) {
                ArrayList<FcLayoutSubTab> fcLayoutSubTabsList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                for(FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabsList) {
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    for(FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList) {
                        ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
                        if(fcLayoutFieldsList != null && fcLayoutFieldsList.size() > 0) {
                            return true;
                        }
                    }
                }
                
            } else {
                return true;
            }
        }
        
        return false;   
    }
    
    /**
     * Returns the category-to-fields rows, or null when the read fails.
     */
    public static DataObject getTCtoFieldsDataObject(Long templateCategoryId) {
        DataObject dataObject = null;
        
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
        query.setCriteria(crit);
                
        try {
            dataObject = CommonUtil.getPersistence().get(query);
        }catch(DataAccessException e) {     
            e.printStackTrace();
        }
        return dataObject;
    }
    
    /**
     * Method to get the AD fields to IAM fields mapping of the template category.
     * @param templateCategoryId
     * @return iamFieldsDO
     */
    private static DataObject getFieldsIAMFieldsMap(Long templateCategoryId) {
        DataObject dataObject = null;
        Criteria crit = new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcADFieldsToIAMFieldsMap"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(crit);      
        try {
            dataObject = CommonUtil.getPersistence().get(query);
        }catch(DataAccessException e) {     
            e.printStackTrace();
        }
        return dataObject;
    }
    
    private static DataObject getLayoutTabDataObject(Long layoutId) {
        DataObject dataObj = null;
        try {
            // get all the tabs, subtab groups, subtabs, field groups, fields (i.e all the tabs in the layout)
            Criteria crit = new Criteria(Column.getColumn("FcLayoutTab", "LAYOUT_ID"), layoutId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayoutTab"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            Join join = new Join("FcLayoutTab", "FcLayoutSubTabGroup", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, 2);
            query.addJoin(join);
            join = new Join("FcLayoutSubTabGroup", "FcLayoutSubTab", new String[] {"SUB_TAB_GROUP_ID"}, new String[] {"SUB_TAB_GROUP_ID"}, 2);
            query.addJoin(join);
            // Tabs come back ordered by TAB_SEQ and sub-tabs by SUB_TAB_ID, which is the order the
            // layout tabs are built and listed in.
            query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutTab", "TAB_SEQ"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutSubTab", "SUB_TAB_ID"), true));
            dataObj = CommonUtil.getPersistence().get(query);
        	
        	ArrayList subTabList = new ArrayList();
			Iterator it = dataObj.getRows("FcLayoutSubTab");
			while(it.hasNext()){
			    Row r = (Row)it.next();
			    subTabList.add(r.get("SUB_TAB_ID"));
			}
         
	    	// Field groups and fields come from a second query filtered by the sub-tab ids of this
	    	// layout, then are merged so the whole layout tree sits in one DataObject.
	    	crit = new Criteria(Column.getColumn("FcLayoutFieldGroups", "SUB_TAB_ID"), subTabList.toArray(), 8);
	    	join = new Join("FcLayoutFieldGroups", "FcLayoutFields", new String[]{"FIELD_GROUP_ID"}, new String[]{"FIELD_GROUP_ID"}, 1);
	        query = new SelectQueryImpl(Table.getTable("FcLayoutFieldGroups"));
	        query.addJoin(join);
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(crit);
	        // Field groups are ordered by FIELD_GROUP_SEQ and fields within them by ATTRIB_SEQ, so
	        // callers that walk these rows see them in display order.
	        query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_SEQ"), true));
	        query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutFields", "ATTRIB_SEQ"), true));
	    	DataObject dObj = CommonUtil.getPersistence().get(query);
	    	
	    	dataObj.merge(dObj);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
        return dataObj;
    }
    
    /**
     * Adds each layout field's component data to the given DataObject. Field ids are grouped by
     * the data table their component maps to, so each table is read once with all of its ids
     * rather than once per field; for example, three fields whose components share one table cost
     * one query. The same DataObject is returned, with whatever rows were merged before any
     * failure.
     */
    private static DataObject getFieldComponentData(DataObject fieldDataObject) {

        try {
            Hashtable<String, ArrayList> componentTableList = new Hashtable<String, ArrayList>();

            Iterator it = fieldDataObject.getRows("FcLayoutFields");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long componentId = (Long) r.get("COMPONENT_ID");
                String layoutTableName = FcDefaultLayout.getInstance().getLayoutDataTableName(componentId);
                ArrayList fieldIdList = componentTableList.get(layoutTableName);
                if (fieldIdList == null) {
                    fieldIdList = new ArrayList();
                    componentTableList.put(layoutTableName, fieldIdList);
                }
                fieldIdList.add(r.get("LAYOUT_FIELD_ID"));
            }

            Enumeration e = componentTableList.keys();
            while (e.hasMoreElements()) {
                String layoutTableName = (String) e.nextElement();
                ArrayList fieldList = componentTableList.get(layoutTableName);
                // Fields stored in FcLogonNameVals also need their FcOrgAttributeVals rows, so
                // that table is merged as well; the FcLogonNameVals read below still runs for
                // them.
                if (layoutTableName.equals("FcLogonNameVals")) {
                    DataObject dObj = CommonUtil.getPersistence().get("FcOrgAttributeVals", new Criteria(Column.getColumn("FcOrgAttributeVals", "LAYOUT_FIELD_ID"), fieldList.toArray(), 8));
                    fieldDataObject.merge(dObj);
                }
                DataObject dObj = CommonUtil.getPersistence().get(layoutTableName, new Criteria(Column.getColumn(layoutTableName, "LAYOUT_FIELD_ID"), fieldList.toArray(), 8));
                fieldDataObject.merge(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldDataObject;
    }
    
    /**
     * Builds one FcLayoutSubTabGroup per sub-tab group row of the given tab, taken from the
     * DataObject already loaded. The list keeps the row order of that object and is empty when the
     * object has no rows.
     */
    public static ArrayList<FcLayoutSubTabGroup> getFcRhsSubTabGroupList(DataObject dataObject, Long tabId, AdventNetResourceBundle rb, String domainName) {
        ArrayList<FcLayoutSubTabGroup> subTabGroupList = new ArrayList<FcLayoutSubTabGroup>();
        Criteria cri = new Criteria(Column.getColumn("FcLayoutSubTabGroup", "TAB_ID"), tabId, 0);
        String subTabGroupName = "";
        Long subTabGroupId = 1l;
        Boolean isOptionTab = false;
        Boolean isCustomTab = false;
        String optionTabType = ""; 
        try {
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("FcLayoutSubTabGroup", cri);
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    // SUB_TAB_GROUP_NAME is a resource bundle key.
                    subTabGroupName = rb.getString((String) r.get("SUB_TAB_GROUP_NAME"));
                    subTabGroupId = (Long) r.get("SUB_TAB_GROUP_ID");
                    isOptionTab = (Boolean) r.get("IS_OPTION_TAB"); 
                    isCustomTab = (Boolean) r.get("IS_CUSTOM_TAB");
                    optionTabType = (String) r.get("OPTION_TAB_TYPE");
                    FcLayoutSubTabGroup fcRhsLayoutSubTabGroup = new FcLayoutSubTabGroup(dataObject, tabId, subTabGroupId, subTabGroupName, isOptionTab, isCustomTab, optionTabType, rb, domainName);
                    subTabGroupList.add(fcRhsLayoutSubTabGroup);
                }
            }
        }catch(DataAccessException e1) {
            e1.printStackTrace();
        }
        return subTabGroupList;
    }
    
    
    /**
     * Builds the sub-tabs of one sub-tab group from the given DataObject. Null name, type and
     * status message columns become empty strings; name and status message are resource bundle
     * keys when present.
     */
    public static ArrayList<FcLayoutSubTab> getFcRhsSubTabList(DataObject dataObject, Long subTabGroupId, AdventNetResourceBundle rb, String domainName) {
    	  ArrayList<FcLayoutSubTab> subTabList = new ArrayList<FcLayoutSubTab>();
          Criteria cri = new Criteria(Column.getColumn("FcLayoutSubTab", "SUB_TAB_GROUP_ID"), subTabGroupId, 0);
          SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayoutSubTab"));
          query.addSelectColumn(Column.getColumn(null, "*"));
          query.setCriteria(cri);
          query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutSubTab", "SUB_TAB_ID"), true));
          
          try {
             if(!dataObject.isEmpty()) {
                 Iterator it = dataObject.getRows("FcLayoutSubTab", cri);
                 while(it.hasNext()) {
                	 Row r = (Row) it.next();
                    Long subTabId = (Long) r.get("SUB_TAB_ID");
                    String subTabName = r.get("SUB_TAB_NAME") == null ? "" : rb.getString((String) r.get("SUB_TAB_NAME"));
                    String subTabType = r.get("SUB_TAB_TYPE") == null ? "" : (String) r.get("SUB_TAB_TYPE"); 
                    Boolean isDefaultSelectedSubTab = (Boolean) r.get("IS_DEFAULT_SELECTED_SUB_TAB");
                    Boolean isHidden = (Boolean) r.get("IS_HIDDEN");
                    Long lhsSubTabId = (Long) r.get("LHS_SUB_TAB_ID");
                    String fieldGroupsStatusMsg = r.get("FIELD_GROUPS_STATUS_MSG") == null ? "" : rb.getString((String)r.get("FIELD_GROUPS_STATUS_MSG"));
                    FcLayoutSubTab fcRhsLayoutSubTab = new FcLayoutSubTab(dataObject, subTabId, subTabGroupId, subTabName, subTabType, isDefaultSelectedSubTab, isHidden, lhsSubTabId, fieldGroupsStatusMsg, rb, domainName);
                    subTabList.add(fcRhsLayoutSubTab);
                 }
              }
          }catch(DataAccessException e1) {
              e1.printStackTrace();
          }
          return subTabList;
    }

}
