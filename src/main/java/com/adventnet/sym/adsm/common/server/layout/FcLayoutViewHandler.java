/*
 * Builds the form layout model and answers lookups over the layout tables, all through static
 * methods that query the persistence layer. The LHS path (getTabList) reads a template category's
 * tabs, sub-tab groups, sub-tabs, field groups and fields into one merged DataObject. Each level
 * is then picked out by parent id through getSubTabGroupList, getSubTabList, getFieldGroupList and
 * getFieldList. The RHS path (getFcRhsTabList, getFcLayoutDO, the getFcRhs* builders) does the
 * same for one saved layout, adding the stored values of each field's component. Other groups of
 * methods list templates by domain and authorization, resolve which layouts a login or group may
 * use, report where a naming format is used, and read the bulk creation result tables. Almost
 * every method catches its exceptions, prints the trace and returns an empty, partial or default
 * value; the only static state is the logger and the lazily filled tcToMutuallyExclusiveFields
 * map.
 */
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
import org.json.JSONObject;
import org.json.JSONArray;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import org.json.JSONException;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.HashMap;
import java.util.Properties;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import java.util.Map;
import java.util.ResourceBundle;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.ds.query.Range;
import java.util.List;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {
    /**
     * Logger shared by every method here; it is written only at INFO level, by the component,
     * menu, mapping lookup and bulk table methods.
     */
    private static Logger logg = Logger.getLogger("FcLogger");
    
    /**
     * Shorthand for the four-argument form that passes null for the delegated linked-domain table.
     */
    public static ArrayList<FcTab> getTabList(Long templateCategoryId, AdventNetResourceBundle rb, String domainName) {
        return getTabList(templateCategoryId, rb, domainName, null);
    }
        
    /**
     * Builds the LHS tab list of a template category. One merged DataObject is loaded from the tab
     * tree, the category-to-fields rows and the category row. One FcTab is then created per FcTab
     * row, and a tab is kept only if it shows something and its IAM app is configured. Returns an
     * empty list when the category has no tabs or a read throws before any tab is added.
     */
    public static ArrayList<FcTab> getTabList(Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Hashtable delegatedLinkedDomainsHash) {
        ArrayList<FcTab> tabList = new ArrayList<FcTab>();
        
        try {
            // getTabDataObject reads tabs, sub-tab groups and sub-tabs and merges in their field
            // groups and fields. The two merges below add the FcTemplateCategoryToFields rows,
            // which getFieldList uses to find each field's IAMAPP_ID, and the FcTemplateCategory
            // row, which the multi-IAM check reads.
            DataObject dataObj = getTabDataObject(templateCategoryId);
            dataObj.merge(getTCtoFieldsDataObject(templateCategoryId));
            dataObj.merge(getTemplateCategoryDataObject(templateCategoryId));
            
            // Merging FcADFieldsToIAMFieldsMap dataobject when the template category has multiple IAM apps enabled.
            if(isMultipleIAMEnabledTemplateCategory(dataObj)) {
                // Only a multi-IAM category needs the source-to-destination field rows;
                // getFieldList reads FcADFieldsToIAMFieldsMap to attach child fields to their
                // parent and to keep child fields out of the flat list.
                dataObj.merge(getFieldsIAMFieldsMap(templateCategoryId));
            }

            
            Long tabId = 0l;
            String tabName = "";
            String description = "";
            
            
            // An empty DataObject means there are no tab rows, and the empty list is returned.
            if(!dataObj.isEmpty()) {                
                // getTabDataObject sorted the FcTab rows by PRIORITY, so tabs are built and listed
                // in that order.
                Iterator it = dataObj.getRows("FcTab");
                while(it.hasNext()) {
                    Row r = (Row)it.next();                    
                    tabId = (Long)r.get("TAB_ID");
                    Integer iamAppId = (Integer) r.get("IAMAPP_ID");
                    // TAB_NAME holds a resource bundle key; rb.getString turns it into the text
                    // shown to the user.
                    tabName = rb.getString((String)r.get("TAB_NAME"));
                    Object descriptionObj = r.get("DESCRIPTION");
                    description = (descriptionObj != null) ? (String)descriptionObj: "";
                    
                    // Each FcTab is handed the whole merged DataObject and the bundle, not rows
                    // already filtered for it.
                    FcTab fcTab = new FcTab(dataObj, tabName, tabId, iamAppId, description, rb);
                    // Two filters decide visibility. containsAnyField needs a custom sub-tab group
                    // or at least one field, and the tab's IAM app must be configured for the
                    // domain, or for the delegated linked domains when given. A tab that fails
                    // either check is built but dropped.
                    if(containsAnyField(fcTab, templateCategoryId) && FcIamAppsConfiguration.getInstance().isConfiguredIamApps(iamAppId, domainName, delegatedLinkedDomainsHash)) {
                        tabList.add(fcTab);
                    }
                }
            }
             
        }
        catch(DataAccessException e1) {
            // A DataAccessException is only printed; tabs added before it stay in the returned
            // list.
            e1.printStackTrace();
        }        
        
        return tabList;
    }
    
    /**
     * Shorthand with no domain and no delegated linked domains.
     */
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
        
        // Walks the tab's groups in list order; for each non-custom group it searches its sub-tabs
        // and field groups for the first non-empty field list. Example: groups [non-custom with no
        // fields, custom] give true at the second group, while groups that all lack fields, with
        // none custom, give false.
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
    
    /**
     * Returns a DataObject holding the category's FcTemplateCategory row, or null when no row
     * matches or the read throws; it never returns an empty DataObject.
     */
    private static DataObject getTemplateCategoryDataObject(Long templateCategoryId) {
        DataObject dataObj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            dataObj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"FcTemplateCategory"}), crit);
            return dataObj.isEmpty() ? null : dataObj;
        }
        catch(Exception e) {
            e.printStackTrace();
            dataObj = null;
        }
        
        return dataObj;
    }
    
    /**
     * Loads the LHS tab tree of a category in two reads and merges them into one DataObject. The
     * first read gets tabs with sub-tab groups and sub-tabs; the second gets field groups with
     * fields for the sub-tab ids found. Returns null if the first read throws, and the partly
     * filled DataObject if a later step throws.
     */
    private static DataObject getTabDataObject(Long templateCategoryId) {
        DataObject dataObj = null;
        try {
            // get all the tabs, subtab groups, subtabs, field groups, fields (i.e all the tabs in the layout)
            Criteria crit = new Criteria(Column.getColumn("FcTab", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
            // These column-to-column criteria tie each sub-tab group to its tab and each sub-tab
            // to its group inside the single multi-table read, so only rows linked to this
            // category's tabs come back.
            crit = crit.and(new Criteria(Column.getColumn("FcTab", "TAB_ID"), Column.getColumn("FcSubTabGroup", "TAB_ID"), 0));
            crit = crit.and(new Criteria(Column.getColumn("FcSubTabGroup", "SUB_TAB_GROUP_ID"), Column.getColumn("FcSubTab", "SUB_TAB_GROUP_ID"), 0));
            ArrayList tableList = new ArrayList();
            tableList.add("FcTab");
            tableList.add("FcSubTabGroup");
            tableList.add("FcSubTab");
            dataObj = CommonUtil.getPersistence().get(tableList, crit);
            // FcTab rows are re-sorted in memory by PRIORITY, ascending, because getTabList
            // iterates the FcTab rows in DataObject order.
            SortColumn sortCol = new SortColumn("FcTab", "PRIORITY", true, false);
            dataObj.sortRows("FcTab", new SortColumn[]{sortCol});
         
        	// The collected sub-tab ids become the value array for the second read's SUB_TAB_ID
        	// condition, which keeps field groups of other categories out.
        	ArrayList subTabList = new ArrayList();
			Iterator it = dataObj.getRows("FcSubTab");
			while(it.hasNext()){
			    Row r = (Row)it.next();
			    subTabList.add(r.get("SUB_TAB_ID"));
			}
         
	    	// Field groups are filtered on SUB_TAB_ID against that array and read together with
	    	// their fields, linked by a column criterion on FIELD_GROUP_ID.
	    	crit = new Criteria(Column.getColumn("FcFieldGroups", "SUB_TAB_ID"), subTabList.toArray(), 8);
	        crit = crit.and(new Criteria(Column.getColumn("FcFieldGroups", "FIELD_GROUP_ID"),Column.getColumn("FcFields", "FIELD_GROUP_ID"),0));
	        tableList = new ArrayList();
            tableList.add("FcFieldGroups");
            tableList.add("FcFields");
	    	DataObject dObj = CommonUtil.getPersistence().get(tableList, crit);
	    	
	    	// Merging leaves both reads in one DataObject, the shape that the LHS builders expect
	    	// when they filter rows by parent id.
	    	dataObj.merge(dObj);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
        return dataObj;
    }
    
    /**
     * Builds the RHS tab list of a saved layout. fcLayoutList is a details table such as
     * getFcLayoutDetails returns, and only its domainName and templateCategoryId entries are read.
     * All rows come from one getFcLayoutDO call, and every FcLayoutTab receives that DataObject.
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
            // getFcLayoutDO loads tabs down to fields, the component value rows, the
            // category-to-fields rows and the IAM field map; getFcRhsFieldsList later depends on
            // the category-to-fields rows being in this DataObject.
            DataObject dataObj = getFcLayoutDO(layoutId, templateCategoryId);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("FcLayoutTab");
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    tabId = (Long) r.get("TAB_ID");
                    // Tab names, like the other display texts here, are bundle keys resolved
                    // through rb.
                    tabName = rb.getString((String) r.get("TAB_NAME"));
                    Object descriptionObj = r.get("DESCRIPTION");
                    description = (descriptionObj != null)? (String)descriptionObj: "";
                    // TAB_SEQ and IS_HIDDEN are passed through as read; the TAB_SEQ ordering comes
                    // from getLayoutTabDataObject's query.
                    tabSeq = (Integer) r.get("TAB_SEQ");
                    isHidden = (Boolean) r.get("IS_HIDDEN");
                    FcLayoutTab fcRhsLayoutTab = new FcLayoutTab(dataObj, tabId, layoutId, tabName, tabSeq, description, isHidden, rb, domainName);
                    // Tabs with no field and no custom group are left out, the same rule as the
                    // LHS path; templateCategoryId comes from fcLayoutList, not from the layout
                    // row.
                    if(containsAnyField(fcRhsLayoutTab, templateCategoryId, layoutId)) {
                        tabList.add(fcRhsLayoutTab);
                    }
                }
            }
        }catch(DataAccessException e1) {
            // On a DataAccessException the tabs built so far are returned.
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
        // Mirrors the FcTab check for layout objects: the first custom sub-tab group, or the first
        // field group holding a field, makes the result true, and an empty group list gives false.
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
     * Reads every FcTemplateCategoryToFields row of the category. These rows carry IAMAPP_ID,
     * IS_MANDATORY and LHS_SUB_TAB_ID per field, and are merged into layout DataObjects so the
     * field builders can look them up by FIELD_ID. Returns null when the read throws.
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
        // Each row links a SOURCE_FIELD_ID to a DESTINATION_FIELD_ID; getFieldList treats the
        // source as the parent and the destinations as its children. Null is returned when the
        // read throws.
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
    
    /**
     * RHS counterpart of getTabDataObject for one saved layout. A joined query covers FcLayoutTab,
     * FcLayoutSubTabGroup and FcLayoutSubTab, ordered by TAB_SEQ and SUB_TAB_ID. A second joined
     * query then reads FcLayoutFieldGroups with FcLayoutFields for the sub-tabs found. Returns
     * null if the first query throws, and a partial result if a later step throws.
     */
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
            query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutTab", "TAB_SEQ"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutSubTab", "SUB_TAB_ID"), true));
            dataObj = CommonUtil.getPersistence().get(query);
        	
        	// The sub-tab ids of the layout drive the second query; with no sub-tab rows the array
        	// is empty.
        	ArrayList subTabList = new ArrayList();
			Iterator it = dataObj.getRows("FcLayoutSubTab");
			while(it.hasNext()){
			    Row r = (Row)it.next();
			    subTabList.add(r.get("SUB_TAB_ID"));
			}
         
	    	crit = new Criteria(Column.getColumn("FcLayoutFieldGroups", "SUB_TAB_ID"), subTabList.toArray(), 8);
	    	// Field groups are joined to their fields on FIELD_GROUP_ID, and the query orders them
	    	// by FIELD_GROUP_SEQ and then by ATTRIB_SEQ, which is the sequence the layout editor
	    	// stores.
	    	join = new Join("FcLayoutFieldGroups", "FcLayoutFields", new String[]{"FIELD_GROUP_ID"}, new String[]{"FIELD_GROUP_ID"}, 1);
	        query = new SelectQueryImpl(Table.getTable("FcLayoutFieldGroups"));
	        query.addJoin(join);
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(crit);
	        query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_SEQ"), true));
	        query.addSortColumn(new SortColumn(Column.getColumn("FcLayoutFields", "ATTRIB_SEQ"), true));
	    	DataObject dObj = CommonUtil.getPersistence().get(query);
	    	
	    	// Both reads end up in dataObj, which getFcLayoutDO then enriches with component
	    	// values and category rows.
	    	dataObj.merge(dObj);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
        return dataObj;
    }
    
    /**
     * Adds the stored component values of every layout field to fieldDataObject. Fields are
     * grouped by the value table of their component, so each table is read once. Example: fields
     * 11 and 12 whose components share table T, plus field 13 on table U, cost two reads, T for
     * [11, 12] and U for [13]. The same DataObject is returned; a failure returns it with only the
     * merges done so far.
     */
    private static DataObject getFieldComponentData(DataObject fieldDataObject) {

        try {
            Hashtable<String, ArrayList> componentTableList = new Hashtable<String, ArrayList>();

            Iterator it = fieldDataObject.getRows("FcLayoutFields");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long componentId = (Long) r.get("COMPONENT_ID");
                // FcDefaultLayout maps a COMPONENT_ID to the name of the table that stores that
                // component's values.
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
                // Logon-name values also bring in the FcOrgAttributeVals rows of the same layout
                // fields, read before the FcLogonNameVals rows themselves.
                if (layoutTableName.equals("FcLogonNameVals")) {
                    DataObject dObj = CommonUtil.getPersistence().get("FcOrgAttributeVals", new Criteria(Column.getColumn("FcOrgAttributeVals", "LAYOUT_FIELD_ID"), fieldList.toArray(), 8));
                    fieldDataObject.merge(dObj);
                }
                // The table name serves both as the table to read and as the owner of the
                // LAYOUT_FIELD_ID column in the criterion, so every value table must have that
                // column.
                DataObject dObj = CommonUtil.getPersistence().get(layoutTableName, new Criteria(Column.getColumn(layoutTableName, "LAYOUT_FIELD_ID"), fieldList.toArray(), 8));
                fieldDataObject.merge(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldDataObject;
    }
    
    /**
     * Builds the RHS sub-tab groups of one tab by filtering the FcLayoutSubTabGroup rows already
     * in dataObject on TAB_ID; no database read happens here, and an empty DataObject gives an
     * empty list.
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
                // getRows with a criterion filters rows in memory, so groups come out in the
                // DataObject's row order.
                Iterator it = dataObject.getRows("FcLayoutSubTabGroup", cri);
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    subTabGroupName = rb.getString((String) r.get("SUB_TAB_GROUP_NAME"));
                    subTabGroupId = (Long) r.get("SUB_TAB_GROUP_ID");
                    isOptionTab = (Boolean) r.get("IS_OPTION_TAB"); 
                    isCustomTab = (Boolean) r.get("IS_CUSTOM_TAB");
                    optionTabType = (String) r.get("OPTION_TAB_TYPE");
                    // Each group receives the full DataObject with its tab id and flags;
                    // IS_OPTION_TAB, IS_CUSTOM_TAB and OPTION_TAB_TYPE are passed as read.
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
     * Builds the RHS sub-tabs of one sub-tab group from the FcLayoutSubTab rows already in
     * dataObject, filtered in memory on SUB_TAB_GROUP_ID.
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
                    // Null name, type and status-message columns become empty strings instead of
                    // bundle lookups, so rb.getString never receives null here.
                    String subTabName = r.get("SUB_TAB_NAME") == null ? "" : rb.getString((String) r.get("SUB_TAB_NAME"));
                    String subTabType = r.get("SUB_TAB_TYPE") == null ? "" : (String) r.get("SUB_TAB_TYPE"); 
                    Boolean isDefaultSelectedSubTab = (Boolean) r.get("IS_DEFAULT_SELECTED_SUB_TAB");
                    Boolean isHidden = (Boolean) r.get("IS_HIDDEN");
                    // LHS_SUB_TAB_ID ties this layout sub-tab to a sub-tab of the category's LHS
                    // tree.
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


	/**
	 * Builds the field groups of one RHS sub-tab from FcLayoutFieldGroups rows already in
	 * dataObject, filtered in memory on SUB_TAB_ID and kept in the DataObject's row order.
	 */
	public static ArrayList<FcLayoutFieldGroup> getFcRhsFieldGroupList(DataObject dataObject, Long subTabId, AdventNetResourceBundle rb, String domainName) {
		ArrayList<FcLayoutFieldGroup> fieldGroupList = new ArrayList<FcLayoutFieldGroup>();
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFieldGroups", "SUB_TAB_ID"), subTabId, 0);
		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayoutFieldGroups"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(cri);
		SortColumn sortByPriority = new SortColumn(Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_SEQ"), true);
		query.addSortColumn(sortByPriority);
		try {
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("FcLayoutFieldGroups", cri);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					// A null FIELD_GROUP_NAME gives an empty name rather than a bundle lookup;
					// DESCRIPTION is used as stored, not localized.
					String fieldGroupName = r.get("FIELD_GROUP_NAME") == null ?"" : rb.getString((String) r.get("FIELD_GROUP_NAME"));
					Long fieldGroupId = (Long) r.get("FIELD_GROUP_ID");
					String description = r.get("DESCRIPTION") == null ? "" : (String)r.get("DESCRIPTION");
					Integer fieldGroupSeq = (Integer) r.get("FIELD_GROUP_SEQ");
					Boolean isHidden = (Boolean) r.get("IS_HIDDEN");
					// IS_SINGLE_COLUMN and IS_HIDDEN are handed to FcLayoutFieldGroup as read.
					Boolean isSingleColumn =  (Boolean) r.get("IS_SINGLE_COLUMN");
					FcLayoutFieldGroup fcRhsLayoutFieldGroup = new FcLayoutFieldGroup(dataObject, fieldGroupId, subTabId, fieldGroupName, description, fieldGroupSeq, isHidden, isSingleColumn, rb, domainName);
					fieldGroupList.add(fcRhsLayoutFieldGroup);
				}
			}
		} catch (DataAccessException e1)  {
			e1.printStackTrace();
		}
		return fieldGroupList;
	}

	/**
	 * Builds the top-level RHS fields of one field group. Each FcLayoutFields row becomes a
	 * Hashtable of settings that FcLayoutField reads. The table is enriched with duplication,
	 * validation and custom validation details, which cost extra reads per field. It also gets the
	 * IAMAPP_ID from the FcTemplateCategoryToFields row merged into dataObject.
	 */
	public static ArrayList<FcLayoutField> getFcRhsFieldsList (DataObject dataObject, Long fieldGroupId, AdventNetResourceBundle rb, String domainName) {
		ArrayList<FcLayoutField> fcLayoutFieldList = new ArrayList<FcLayoutField>();
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_GROUP_ID"), fieldGroupId, 0);
		try {
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("FcLayoutFields", cri);
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					Long fieldId = (Long) r.get("FIELD_ID");
					Long layoutFieldId = (Long) r.get("LAYOUT_FIELD_ID");
					// Defaults fill the nullable columns: ATTRIB_SEQ 1, POSITION "LHS", display
					// text "Field", DEFAULT_VALUE "", and empty strings for help text, data
					// provider class and validation ids.
					Hashtable fcLayoutFieldHash = new Hashtable();
					fcLayoutFieldHash.put("layoutFieldId", layoutFieldId);
					fcLayoutFieldHash.put("fieldGroupId", (Long) r.get("FIELD_GROUP_ID"));
					fcLayoutFieldHash.put("fieldId", fieldId);
					fcLayoutFieldHash.put("componentId", (Long) r.get("COMPONENT_ID"));
					fcLayoutFieldHash.put("attribSeq",((Integer) r.get("ATTRIB_SEQ")==null)?1:(Integer) r.get("ATTRIB_SEQ"));
					fcLayoutFieldHash.put("isHidden", ((Boolean)r.get("IS_HIDDEN")));
					fcLayoutFieldHash.put("position",(r.get("POSITION")==null)?"LHS":(String) r.get("POSITION"));
					// A non-null ATTRIB_DISPLAY_TEXT is a bundle key and is localized; a null one
					// falls back to the fixed text Field.
					fcLayoutFieldHash.put("attribDisplayText", (r.get("ATTRIB_DISPLAY_TEXT")==null)?"Field":rb.getString((String) r.get("ATTRIB_DISPLAY_TEXT")));
					fcLayoutFieldHash.put("defaultValue",(r.get("DEFAULT_VALUE")==null)?"":(String) r.get("DEFAULT_VALUE"));
					fcLayoutFieldHash.put("isMandatory", (Boolean)r.get("IS_MANDATORY"));
					fcLayoutFieldHash.put("isReadOnly",(Boolean)r.get("IS_READONLY"));
					fcLayoutFieldHash.put("isClearInADIfEmpty",(Boolean)r.get("IS_CLEARIFEMPTY"));
					// Unboxing IS_AVOID_DUPLICATION and the other flags below into boolean means
					// those columns must be non-null for the row to be built.
					boolean isAvoidDuplication = (Boolean)r.get("IS_AVOID_DUPLICATION");
					fcLayoutFieldHash.put("isAvoidDuplication",isAvoidDuplication);
					boolean isOtherDataSourceDuplication = (Boolean)r.get("IS_OTHER_DATA_SOURCE_DUPLICATION");
					fcLayoutFieldHash.put("isOtherDataSourceDuplication",isOtherDataSourceDuplication);
					// Duplication details are read only when either duplication flag is set;
					// otherwise getAvoidDuplicationDetails returns an empty JSONObject without any
					// read.
					fcLayoutFieldHash.put("avoidDuplicationDetails", getAvoidDuplicationDetails(layoutFieldId, isOtherDataSourceDuplication || isAvoidDuplication));
					boolean isHavingValidation = (Boolean)r.get("IS_HAVING_VALIDATION");
					fcLayoutFieldHash.put("isHavingValidation",isHavingValidation);
					// Validation details follow the same rule: one cached read, and only when
					// IS_HAVING_VALIDATION is true.
					fcLayoutFieldHash.put("fcValidationDetails", getValidationDetails(layoutFieldId, isHavingValidation));
					boolean isImmdeiateDuplicationCheck = (Boolean)r.get("IS_IMMEDIATE_DUPLICATION_CHECK");
					fcLayoutFieldHash.put("isImmdeiateDuplicationCheck",isImmdeiateDuplicationCheck);
					// IS_ENABLED_FOR_BULK_MODIFICATION is an Integer column, not a Boolean, and is
					// stored as read.
					Integer isEnabledForBulkModification = (Integer)r.get("IS_ENABLED_FOR_BULK_MODIFICATION");
					fcLayoutFieldHash.put("isEnabledForBulkModification",isEnabledForBulkModification);
					fcLayoutFieldHash.put("isAvoidDuplication",isAvoidDuplication);
					fcLayoutFieldHash.put("isCustomField", (Boolean)r.get("IS_CUSTOM_FIELD"));
					// minLen is always 2 for layout fields; only maxLen comes from the row.
					fcLayoutFieldHash.put("minLen",(long)2);
					fcLayoutFieldHash.put("maxLen",(Long)r.get("MAXLEN"));
					// Empty and null help text both become "", so only a real key reaches the
					// bundle.
					fcLayoutFieldHash.put("helpText",(r.get("HELP_TEXT") == null || ((String)r.get("HELP_TEXT")).equals(""))?"":rb.getString((String)r.get("HELP_TEXT")));
					fcLayoutFieldHash.put("isDomainSpecificField", (Boolean)r.get("IS_DOMAIN_SPECIFIC_FIELD"));
					fcLayoutFieldHash.put("domainSpecificDataProviderClassName", r.get("DOMAIN_SPECIFIC_DP_CLASS")==null?"":(String)r.get("DOMAIN_SPECIFIC_DP_CLASS"));
					fcLayoutFieldHash.put("validationIds", r.get("VALIDATION_IDS")==null?"":(String)r.get("VALIDATION_IDS"));
					fcLayoutFieldHash.put("domainName", domainName);
					fcLayoutFieldHash.put("systemRestrictedLength", (Long)r.get("SYSTEM_RESTRICTED_LENGTH"));
					fcLayoutFieldHash.put("adDataLevel", (Integer)r.get("AD_DATA_LEVEL"));

					// Custom validation is read for every field, whatever its flags; the regex and
					// message are set together, and both stay "" when the field has none.
					JSONObject customValDetails = getCustomValidationDetails(layoutFieldId);
					String customValRegex = "", customValErrMsg = "";
					if(customValDetails.has("customValRegex")) { 
						customValRegex = customValDetails.getString("customValRegex");
						customValErrMsg = customValDetails.getString("customValErrMsg");
					}
					fcLayoutFieldHash.put("customValRegex", customValRegex);
					fcLayoutFieldHash.put("customValErrorMsg", customValErrMsg);
					
					// The category-to-fields row for this FIELD_ID is found in the same
					// DataObject, which getFcLayoutDO filled; its IAMAPP_ID decides below whether
					// the field is listed.
					Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "FIELD_ID"), fieldId, 0);
					Row row = dataObject.getRow("FcTemplateCategoryToFields", criteria);
					Integer iamAppId = (Integer) row.get("IAMAPP_ID");
					fcLayoutFieldHash.put("iamAppId", iamAppId);
					
					// FcLayoutField receives the DataObject and the settings table; its parent
					// field id is read back right after.
					FcLayoutField fcLayoutField = new FcLayoutField(dataObject, fcLayoutFieldHash, rb, domainName);
					// only top-level fields (no parent, or parent id 0) of configured IAM apps are listed
					if (fcLayoutField.getParentFieldId() == null || fcLayoutField.getParentFieldId().intValue() == 0) {
						// A field whose IAM app is not configured for domainName is built but not
						// listed; null is passed for the delegated linked domains.
						if (FcIamAppsConfiguration.getInstance().isConfiguredIamApps(iamAppId, domainName, null)) {
							fcLayoutFieldList.add(fcLayoutField);
						}
					}
					
				}
			}
			
		} catch (DataAccessException e) {
			// On a DataAccessException the fields built so far are returned.
			e.printStackTrace();
		}
		return fcLayoutFieldList;
	}

	/**
	 * Reads the custom validation row of a layout field, if any, and returns {customValRegex,
	 * customValErrMsg}. With no row, or on failure, the object is empty, which is why
	 * getFcRhsFieldsList checks for the customValRegex key first.
	 */
	public static JSONObject getCustomValidationDetails(Long layoutFieldId) {
		JSONObject jsonObj = new JSONObject();
		Criteria cri = new Criteria(Column.getColumn("fcfieldcustomvalidation", "LAYOUT_FIELD_ID"), layoutFieldId, 0);
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("fcfieldcustomvalidation", cri);
			Row r = dataObj.getRow("fcfieldcustomvalidation");
			if(r != null) {
				jsonObj.put("customValRegex", (String)r.get("CUSTOM_VAL_REGEX"));
				jsonObj.put("customValErrMsg", (String)r.get("CUSTOM_VAL_ERR_MSG"));
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Reads the duplication-avoidance settings of a layout field through the cached persistence
	 * layer. A false flag skips the read and returns an empty object, and so does a missing row.
	 * The keys map one to one onto FcAvoidDuplicationMenuItem columns, except the two external
	 * data source lists, which are unpacked from the JSON text in EXTERNAL_DATASOURCE_LIST.
	 */
	public static JSONObject getAvoidDuplicationDetails(Long layoutFieldId, boolean isAvoidDuplication) {
		JSONObject jsonObj = new JSONObject();
		if(isAvoidDuplication) {
			Criteria cri = new Criteria(Column.getColumn("FcAvoidDuplicationMenuItem", "LAYOUT_FIELD_ID"), layoutFieldId, 0);
			try {
				DataObject dataObj = CommonUtil.getCachedPersistence().get("FcAvoidDuplicationMenuItem", cri);
				Row r = dataObj.getRow("FcAvoidDuplicationMenuItem");
				if(r != null) {
					jsonObj.put("duplicationLevel", (String)r.get("DUPLICATION_LEVEL"));
					jsonObj.put("isApplyNamingFormat", (Boolean)r.get("IS_APPLY_NAMING_FORMAT"));
					jsonObj.put("stopExecution", (Boolean)r.get("STOP_EXECUTION"));
					jsonObj.put("isAppendingNumber", (Boolean)r.get("IS_APPENDING_NUMBER"));
					jsonObj.put("isAppendCharsSpecified", (Boolean)r.get("IS_APPENDING_CHAR_SPECIFIED"));
					jsonObj.put("isAADDuplicationEnabled", (Boolean)r.get("IS_AAD_DUPLICATION_ENABLED"));
					jsonObj.put("isCSVDuplicationCheckEnabled", (Boolean)r.get("IS_CSV_DUPLICATION_CHECK_ENABLED"));
					jsonObj.put("appendStartIndex", (Long)r.get("APPEND_START_INDEX"));
					jsonObj.put("isIncrementSuffix", (Boolean)r.get("IS_INCREMENT_NUM_SUFFIX"));
					jsonObj.put("suffixLength", (Long)r.get("SUFFIX_LENGTH"));
					jsonObj.put("fillingChars", (String)r.get("FILLING_CHAR"));
					jsonObj.put("formatId", (Long)r.get("FORMAT_ID"));
					jsonObj.put("formatIdList", (String)r.get("FORMAT_ID_LIST"));
					jsonObj.put("forestIdList", (String)r.get("FOREST_ID_LIST"));
					jsonObj.put("isPrefixDuplicationChecked", (Boolean)r.get("CHECK_PREFIX_ONLY"));
					// A null EXTERNAL_DATASOURCE_LIST becomes an empty object, and optString
					// returns "" for a missing mssql or oracle key, so both config list entries
					// are always strings.
					JSONObject externalDataSource = r.get("EXTERNAL_DATASOURCE_LIST")!=null?new JSONObject((String)r.get("EXTERNAL_DATASOURCE_LIST")):new JSONObject();
					jsonObj.put("MSSQLConfigList", externalDataSource.optString("mssql"));
					jsonObj.put("ORACLEConfigList", externalDataSource.optString("oracle"));
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
		}
		
		return jsonObj;
	}

	/**
	 * Reads a layout field's validation settings from the cache when isHavingValidation is true.
	 * With a row, isNumbers is copied and FORMAT becomes a JSON array. With no row, isNumbers is
	 * false and format is empty. With a false flag, the object has no keys at all.
	 */
	public static JSONObject getValidationDetails(Long layoutFieldId, boolean isHavingValidation) {
		JSONObject jsonObj = new JSONObject();
		if(isHavingValidation) {
			try {
				Criteria validationDetailsCriteria = new Criteria(Column.getColumn("FcFieldValidationMenuItem", "LAYOUT_FIELD_ID"), layoutFieldId, 0);
				DataObject dataObj = CommonUtil.getCachedPersistence().get("FcFieldValidationMenuItem", validationDetailsCriteria);
				Row validationDetailsRow = dataObj.getRow("FcFieldValidationMenuItem");
				if(validationDetailsRow != null) {
					jsonObj.put("isNumbers", validationDetailsRow.get("IS_NUMBERS"));
					// FORMAT is stored as a bracketed, comma separated list
					String formatArray =(String) validationDetailsRow.get("FORMAT");
					// Dropping the first and last characters removes the brackets, then each
					// comma-separated item is trimmed. Example: "[alpha, num ]" becomes ["alpha",
					// "num"], and "[]" becomes a one-item array holding an empty string.
					formatArray = formatArray.substring(1, formatArray.length() -1);
					JSONArray formatJsonArray = new JSONArray();
					String []formats = formatArray.split(",");
					for (String format : formats) {
						formatJsonArray.put(format.trim());
					} 
					jsonObj.put("format", formatJsonArray);
				} else {
					jsonObj.put("isNumbers", false);
					jsonObj.put("format", new JSONArray());
				}	
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return jsonObj;
	}

	/**
	 * Builds the LHS sub-tab groups of one tab from FcSubTabGroup rows already in dataObj,
	 * filtered in memory on TAB_ID; each group gets the whole DataObject and the bundle.
	 */
	public static ArrayList<FcSubTabGroup> getSubTabGroupList(DataObject dataObj, Long tabId, AdventNetResourceBundle rb) {
		ArrayList<FcSubTabGroup> subTabGroupList = new ArrayList<FcSubTabGroup>();
		Criteria cri = new Criteria(Column.getColumn("FcSubTabGroup", "TAB_ID"), tabId, 0);
		Long subTabGroupId = 0L;
		String subTabGroupName = "";
		Boolean isOptionTab = false;
		Boolean isCustomTab = false;
		String optionTabType = "";
		try {
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("FcSubTabGroup", cri);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					subTabGroupId = (Long) r.get("SUB_TAB_GROUP_ID");
					// SUB_TAB_GROUP_NAME is localized without a null check, unlike the RHS
					// builders, which substitute "" for null names.
					subTabGroupName = rb.getString((String) r.get("SUB_TAB_GROUP_NAME"));
					isOptionTab = (Boolean) r.get("IS_OPTION_TAB");
					isCustomTab = (Boolean) r.get("IS_CUSTOM_TAB");
					optionTabType = (String) r.get("OPTION_TAB_TYPE");
					FcSubTabGroup fcSubTabGroup = new FcSubTabGroup(dataObj, subTabGroupId, subTabGroupName, isOptionTab, isCustomTab, optionTabType, rb);
					subTabGroupList.add(fcSubTabGroup);
				}
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		return subTabGroupList;
	}

	/**
	 * Builds the LHS sub-tabs of one sub-tab group from FcSubTab rows in dataObj, in SUB_TAB_ID
	 * order. A missing SUB_TAB_TYPE or SUB_TAB_DISPLAY_NAME becomes an empty string, while the
	 * name is always localized.
	 */
	public static ArrayList<FcSubTab> getSubTabList(DataObject dataObj, Long subTabGroupId, AdventNetResourceBundle rb) {
		ArrayList<FcSubTab> subTabList = new ArrayList<FcSubTab>();
		Criteria cri = new Criteria(Column.getColumn("FcSubTab", "SUB_TAB_GROUP_ID"), subTabGroupId, 0);
		String subTabName = "";
		String subTabType = "";
		String subTabDisplayName = "";
		Boolean defaultSelectedSubTab = false;
		try {
			Iterator rowIterator = dataObj.getRows("FcSubTab", cri);
			// order the sub tabs by their id
			TreeMap map = new TreeMap();
			while(rowIterator.hasNext()){
				Row r = (Row) rowIterator.next();
				Long subTabId =(Long) r.get("SUB_TAB_ID");
				// Keying the TreeMap by SUB_TAB_ID sorts the sub-tabs ascending and keeps one row
				// per id.
				map.put(subTabId, r);
			}
			Set keys = map.keySet();
			Iterator it = keys.iterator();
			while(it.hasNext()){
				Row r = (Row) map.get(it.next());
				Long subTabId =(Long) r.get("SUB_TAB_ID");
				subTabName = rb.getString((String) r.get("SUB_TAB_NAME"));
				subTabType = (r.get("SUB_TAB_TYPE")==null)?"":(String) r.get("SUB_TAB_TYPE");
				defaultSelectedSubTab = (Boolean)r.get("DEFAULT_SELECTED_SUB_TAB");
				Object subTabDisplayNameObject = r.get("SUB_TAB_DISPLAY_NAME");
				subTabDisplayName = (subTabDisplayNameObject!=null) ? (String)subTabDisplayNameObject : "";
				FcSubTab fcSubTab = new FcSubTab(dataObj, subTabId, subTabName, subTabType, subTabDisplayName, defaultSelectedSubTab, rb);
				subTabList.add(fcSubTab);
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		return subTabList;
	}

	/**
	 * Builds the LHS field groups of one sub-tab from FcFieldGroups rows in dataObj, in ascending
	 * PRIORITY order; an empty DataObject gives an empty list.
	 */
	public static ArrayList<FcFieldGroups> getFieldGroupList(DataObject dataObj, Long subTabId, AdventNetResourceBundle rb) {
		ArrayList<FcFieldGroups> fieldGroupList = new ArrayList<FcFieldGroups>();
		Criteria cri = new Criteria(Column.getColumn("FcFieldGroups", "SUB_TAB_ID"), subTabId, 0);
		Long fieldGroupId = 0L;
		String fieldGroupName = "";
		String description = "";
		Boolean isCustomAttributesFieldGroup = false;
		try {
			if(!dataObj.isEmpty()) {
				// order the field groups by priority
				TreeMap map = new TreeMap();
				Iterator rowIterator = dataObj.getRows("FcFieldGroups", cri);
				while(rowIterator.hasNext()){
					Row r = (Row) rowIterator.next();
					Long priority =(Long) r.get("PRIORITY");
					// Because PRIORITY is the TreeMap key, two groups of the same sub-tab with
					// equal PRIORITY keep only the row read last; distinct priorities 3, 1, 2 come
					// out as 1, 2, 3.
					map.put(priority, r);
				}
				Set keys = map.keySet();
				Iterator it = keys.iterator();
				while(it.hasNext()){
					Row r = (Row) map.get(it.next());
					fieldGroupId = (Long) r.get("FIELD_GROUP_ID");
					fieldGroupName = rb.getString((String) r.get("FIELD_GROUP_NAME"));
					Object descriptionObj = r.get("DESCRIPTION");
					description = (descriptionObj!=null) ? (String)descriptionObj : "";
					// IS_CUSTOM_ATTR_FIELD_GROUP marks the group that holds custom attributes and
					// is handed to FcFieldGroups as read.
					isCustomAttributesFieldGroup = (Boolean) r.get("IS_CUSTOM_ATTR_FIELD_GROUP");
					FcFieldGroups fcFieldGroups = new FcFieldGroups(dataObj, fieldGroupId, fieldGroupName, description, isCustomAttributesFieldGroup, rb);
					fieldGroupList.add(fcFieldGroups);
				}
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		return fieldGroupList;
	}

    /**
     * Method returns the FcFields Details based on FieldGroupId
     * 
     * @param dataObj
     * @param fieldGroupId
     * @param rb
     * @return fieldList
     */
    public static ArrayList<FcFields> getFieldList(DataObject dataObj, Long fieldGroupId, AdventNetResourceBundle rb){

        // Builds the LHS fields of one field group in ATTRIB_SEQ order. Fields with no
        // FcTemplateCategoryToFields row are skipped. Only fields with no parent in
        // FcADFieldsToIAMFieldsMap are listed, and each listed field carries the ids of its child
        // fields.
        ArrayList<FcFields> fieldList = new ArrayList<FcFields>();
        Criteria cri = new Criteria(Column.getColumn("FcFields", "FIELD_GROUP_ID"), fieldGroupId, 0);
        
        // Field id 3000 is left out of the list.
        cri = cri.and(new Criteria(Column.getColumn("FcFields", "FIELD_ID"), 3000, 1));

        Long fieldId = 0L;
        Integer iamAppId = 1;
        
        String fieldname = "";
        Long defaultComponentId = 0L;
        String attribDisplayText = "";
        Boolean isDomainSpecificField = false;
        String domainSpecificDataProviderClassName = "";
        String validationIds = "";
        Boolean isCustomField = false;
        Long systemRestrictedLength = 255L;
        ArrayList<Long>childFieldArr =  null;
        Long parentFieldId =  0L;
        try {
            Iterator rowIterator = dataObj.getRows("FcFields",cri);
            // This TreeMap only gathers the distinct ATTRIB_SEQ values in ascending order. The
            // rows are fetched again per sequence below, so several fields sharing one sequence
            // are all kept, unlike the single-row TreeMaps of the other LHS builders.
            TreeMap map = new TreeMap();
            while(rowIterator.hasNext()){
                Row r = (Row) rowIterator.next();
                Integer attribSeq = (Integer)r.get("ATTRIB_SEQ");
                map.put(attribSeq, r);
            }
            Set keys = map.keySet();
            Iterator it = keys.iterator();
            Criteria c;
            while(it.hasNext()) {
                Integer attribSeq = (Integer)it.next();
                // c adds one ATTRIB_SEQ to the field-group criterion built above; sequences 1 and
                // 2 give two in-memory passes, each over the rows of that sequence.
                c = cri.and(new Criteria(Column.getColumn("FcFields", "ATTRIB_SEQ"), attribSeq, 0));
                Iterator it1 = dataObj.getRows("FcFields", c);
                while(it1.hasNext())
                {
                    Row r = (Row) it1.next();
                    fieldId = (Long) r.get("FIELD_ID");
                    fieldname = rb.getString((String) r.get("FIELD_NAME"));
                    defaultComponentId = (Long) r.get("DEFAULT_COMPONENT_ID");
                    attribDisplayText =  rb.getString((String)r.get("ATTRIB_DISPLAY_TEXT"));
                    isDomainSpecificField = (Boolean)r.get("IS_DOMAIN_SPECIFIC_FIELD");
                    isCustomField = (Boolean)r.get("IS_CUSTOM_FIELD");
                    domainSpecificDataProviderClassName = (String)r.get("DOMAIN_SPECIFIC_DP_CLASS");
                    validationIds = r.get("VALIDATION_IDS") == null ? "" : (String)r.get("VALIDATION_IDS");
                    systemRestrictedLength = (Long)r.get("SYSTEM_RESTRICTED_LENGTH");
                    Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "FIELD_ID"), fieldId, 0);
                    Row row = dataObj.getRow("FcTemplateCategoryToFields", criteria);
                    // A field the category does not map in FcTemplateCategoryToFields is skipped
                    // before anything is built, so parentFieldId and childFieldArr are still clear
                    // for the next field.
                    if(row == null){
                        continue;
                    }
                    // The IAMAPP_ID from the category mapping row, not any column of FcFields, is
                    // what the FcFields object receives.
                    iamAppId = (Integer) row.get("IAMAPP_ID");
                    // Rows where this field is the source name its child fields; a field with no
                    // such rows gets an empty child list, since the list is created whenever an
                    // iterator is returned.
                    Iterator itr = dataObj.getRows("FcADFieldsToIAMFieldsMap",new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "SOURCE_FIELD_ID"), fieldId, 0));
                    if(itr != null){
                        int i =0;
                        childFieldArr =  new ArrayList<Long>();
                        while(itr.hasNext())
                        {
                            Row rr = (Row) itr.next();
                            Long destinationFieldId = (Long) rr.get("DESTINATION_FIELD_ID");
                            childFieldArr.add(destinationFieldId);
                        }
                    }
                    // The first row where this field is a destination names its parent, and a
                    // field with a parent is then skipped below.
                    Iterator itr1 = dataObj.getRows("FcADFieldsToIAMFieldsMap",new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "DESTINATION_FIELD_ID"), fieldId, 0));
                    if(itr1 != null && itr1.hasNext()){
                        Row rr = (Row) itr1.next();
                        parentFieldId = (Long) rr.get("SOURCE_FIELD_ID");
                    }
                    // Only parentless fields are listed. Example: if field 10 maps to destinations
                    // 11 and 12, field 10 is listed with children [11, 12], while fields 11 and 12
                    // each find 10 as parent and are left out.
                    if(parentFieldId==null  || parentFieldId!=null && parentFieldId.intValue()==0){
                        FcFields fcFields = new FcFields(fieldId,iamAppId,fieldname,defaultComponentId,attribDisplayText,isDomainSpecificField,domainSpecificDataProviderClassName,validationIds, isCustomField, systemRestrictedLength, parentFieldId, childFieldArr);
                        fieldList.add(fcFields);

                     }
                    // Reset so the next field starts with no parent and no children; otherwise a
                    // child's parent id would hide the fields that follow it.
                    parentFieldId =  0L;
                    childFieldArr =  null;
                }
            }
        }catch (DataAccessException e1) {
            e1.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return fieldList;
    }

    /**
     * Method returns the list of available template categories
     * From FcTemplateCategory
     * 
     * @return templateCategoryList
     */
    public static ArrayList<Long> getTemplateCategoryList(){
        // Lists every template category id from the cached FcTemplateCategory table, in the
        // cache's row order; an empty table or a failed read gives an empty list.
        ArrayList<Long> templateCategoryList = new ArrayList<Long>();
        Criteria cri = null;
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateCategory", (Criteria) null);
            if(!dataObject.isEmpty()){
                Iterator itr = dataObject.getRows("FcTemplateCategory");
                while(itr.hasNext()){
                    Row r =  (Row)itr.next();
                    templateCategoryList.add((Long)r.get("TEMPLATE_CATEGORY_ID"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return templateCategoryList;
    }

    /**
     * Collects a layout's display details into a Hashtable: localized name and description,
     * domain, template category, times, behaviour value, custom flag, template group category and
     * the selected IAM app ids. The first query joins FcLayoutToIAMAppId and
     * FcTemplateGroupCategory. If that finds nothing, a second query without the group category
     * join is tried, and its result lacks the two templateGroupCategory keys. An unknown layout
     * gives an empty Hashtable.
     */
    public static Hashtable getFcLayoutDetails(Long layoutId, AdventNetResourceBundle rb){
        Hashtable fcLayoutHash =  new Hashtable();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FcLayout"));
        Criteria cri = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
        selectQuery.setCriteria(cri);
        Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), Column.getColumn("FcLayoutToIAMAppId","LAYOUT_ID"), 0);
        Criteria criteriaOne = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_ID"), 0);
        Join join = new Join("FcLayout", "FcLayoutToIAMAppId", criteria, 2);
        Join joinOne = new Join("FcLayout", "FcTemplateGroupCategory", criteriaOne, 2);
        selectQuery.addJoin(join);
        selectQuery.addJoin(joinOne);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if(!dataObject.isEmpty()){
                Row r = dataObject.getRow("FcLayout");
                fcLayoutHash.put("layoutId", layoutId);
                // Nulls become defaults, not missing keys: empty name, domain and description, the
                // current time for createdTime, 0 for modifiedTime, TEMPLATEBEHAVIOUR_NORMAL for
                // defaultValue and false for isCustomLayout, in both branches.
                fcLayoutHash.put("layoutName", (String)(r.get("LAYOUT_NAME") == null ? "" : rb.getString((String)r.get("LAYOUT_NAME"))));
                fcLayoutHash.put("domainName", (String)(r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME")));
                fcLayoutHash.put("description", (String)(r.get("LAYOUT_DESCRIPTION") == null ? "" : rb.getString((String)r.get("LAYOUT_DESCRIPTION"))));
                // The category id is read from the FcLayout row through getTemplateCategoryId.
                fcLayoutHash.put("templateCategoryId", getTemplateCategoryId(dataObject));
                fcLayoutHash.put("createdTime", r.get("CREATED_TIME") == null ? System.currentTimeMillis() : (Long)r.get("CREATED_TIME"));
                fcLayoutHash.put("modifiedTime", (Long)(r.get("MODIFIED_TIME") == null ? 0L : (Long)r.get("MODIFIED_TIME")));
                fcLayoutHash.put("defaultValue", r.get("DEFAULT_VALUE") == null ? TEMPLATEBEHAVIOUR_NORMAL : (Integer)r.get("DEFAULT_VALUE"));
                fcLayoutHash.put("isCustomLayout", (Boolean)(r.get("IS_CUSTOM_LAYOUT") == null ? false : (Boolean)r.get("IS_CUSTOM_LAYOUT")));
                // A null TEMPLATE_GROUP_CATEGORY_ID is reported as group category 1.
                fcLayoutHash.put("templateGroupCategoryId", (Long)(r.get("TEMPLATE_GROUP_CATEGORY_ID") == null ?1L : (Long)r.get("TEMPLATE_GROUP_CATEGORY_ID")));

                Row rs = dataObject.getRow("FcTemplateGroupCategory");
                // The joined group category row supplies the group name; a null name is reported
                // as ErrorCategory.
                fcLayoutHash.put("templateGroupCategoryName", (String)(rs.get("TEMPLATE_GROUP_CATEGORY_NAME") == null ? "ErrorCategory" : (String)rs.get("TEMPLATE_GROUP_CATEGORY_NAME")));

                // Each FcLayoutToIAMAppId row adds one IAMAPP_ID, so a layout mapped to two apps
                // yields a two-element selectedIamAppsJsonArray.
                Iterator itr = dataObject.getRows("FcLayoutToIAMAppId");
                JSONArray selectedIamAppsJsonArray = new JSONArray();
                while(itr.hasNext()){
                    Row rr = (Row) itr.next();
                    Integer iamAppId = (Integer) rr.get("IAMAPP_ID");
                    selectedIamAppsJsonArray.put(iamAppId);
                }
                fcLayoutHash.put("selectedIamAppsJsonArray", selectedIamAppsJsonArray);
            }else{
                // Nothing found with the template group category join: query again without it.
                SelectQuery selectWithoutTemplateGroupCategory = new SelectQueryImpl(Table.getTable("FcLayout"));
                selectWithoutTemplateGroupCategory.setCriteria(cri);
                selectWithoutTemplateGroupCategory.addJoin(join);
                selectWithoutTemplateGroupCategory.addSelectColumn(Column.getColumn(null, "*"));
                // Only the IAM app join remains, so a layout whose group category row is missing
                // is still found; the same defaults apply, but no group category keys are set.
                dataObject = CommonUtil.getPersistence().get(selectWithoutTemplateGroupCategory);
                if(!dataObject.isEmpty()){
                    Row r = dataObject.getRow("FcLayout");
                    fcLayoutHash.put("layoutId", layoutId);
                    fcLayoutHash.put("layoutName", (String)(r.get("LAYOUT_NAME") == null ? "" : rb.getString((String)r.get("LAYOUT_NAME"))));
                    fcLayoutHash.put("domainName", (String)(r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME")));
                    fcLayoutHash.put("description", (String)(r.get("LAYOUT_DESCRIPTION") == null ? "" : rb.getString((String)r.get("LAYOUT_DESCRIPTION"))));
                    fcLayoutHash.put("templateCategoryId", getTemplateCategoryId(dataObject));
                    fcLayoutHash.put("createdTime", r.get("CREATED_TIME") == null ? System.currentTimeMillis() : (Long)r.get("CREATED_TIME"));
                    fcLayoutHash.put("modifiedTime", (Long)(r.get("MODIFIED_TIME") == null ? 0L : (Long)r.get("MODIFIED_TIME")));
                    fcLayoutHash.put("defaultValue", r.get("DEFAULT_VALUE") == null ? TEMPLATEBEHAVIOUR_NORMAL : (Integer)r.get("DEFAULT_VALUE"));
                    fcLayoutHash.put("isCustomLayout", (Boolean)(r.get("IS_CUSTOM_LAYOUT") == null ? false : (Boolean)r.get("IS_CUSTOM_LAYOUT")));

                    Iterator itr = dataObject.getRows("FcLayoutToIAMAppId");
                    JSONArray selectedIamAppsJsonArray = new JSONArray();
                    while(itr.hasNext()){
                        Row rr = (Row) itr.next();
                        Integer iamAppId = (Integer) rr.get("IAMAPP_ID");
                        selectedIamAppsJsonArray.put(iamAppId);
                    }
                    fcLayoutHash.put("selectedIamAppsJsonArray", selectedIamAppsJsonArray);
                }
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return fcLayoutHash;
    }

    /**
     * Reads the layout row from the cache and defers to the DataObject form. Null comes back only
     * when the read throws; an unknown layout id yields the contact creation category default.
     */
    public static Long getTemplateCategoryId(Long layoutId){
        Long templateCategoryId = null;
        Criteria cri = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), layoutId ,0);
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcLayout", cri);
            templateCategoryId = getTemplateCategoryId(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateCategoryId;
    }

    public static Long getTemplateCategoryId(DataObject dataObject){
        // An empty DataObject yields FcExecuteActionConstants.contactCreationTemplateCategoryId
        // rather than null; otherwise the TEMPLATE_CATEGORY_ID of the FcLayout row is returned.
        Long templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId;
        try{
            if(!dataObject.isEmpty()){
                Row r = dataObject.getRow("FcLayout");
                templateCategoryId = (Long) r.get("TEMPLATE_CATEGORY_ID");
            }
        }catch (DataAccessException e) {
            e.printStackTrace();
        }
        return templateCategoryId;
    }

    /**
     * Answers which components a field supports, with each component's option JSON and the dialog
     * menu ids per field and component. Both id strings are parsed before the try, so a
     * non-numeric id throws NumberFormatException to the caller. Example for field "2001" with
     * components 5 and 7: fieldId_ComponentId ["5","7"], fieldId_Components keys "5_component" and
     * "7_component", and fieldId_ComponentId_MenuIem keys "2001_5" and "2001_7".
     */
    public static JSONObject getSupportedComponents(String fieldId_String, String componentId_str, boolean isModification, AdventNetResourceBundle rb){
        logg.log(Level.INFO ," getSupportedComponents : fieldId "+fieldId_String );
        Long fieldId = Long.valueOf(fieldId_String);
        Long defaultComponentId = Long.valueOf(componentId_str);
        JSONObject ajaxResult = new JSONObject();
        JSONArray fieldId_ComponentId = new JSONArray();
        JSONObject fieldId_Components = new JSONObject();
        JSONObject fieldId_ComponentId_MenuIem = new JSONObject();
        try{
            // All FcComponents rows are read once, so getComponentJsonObject can find each
            // component's row without a query of its own.
            DataObject componentDetailsDataObj = CommonUtil.getPersistence().get("FcComponents",(Criteria)null);
            Criteria cri = new Criteria(Column.getColumn("FcFieldsToComponents", "FIELD_ID"), fieldId, 0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcFieldsToComponents"));
            sq.addSelectColumn(Column.getColumn("FcFieldsToComponents", "FIELD_ID"));
            sq.addSelectColumn(Column.getColumn("FcFieldsToComponents", "COMPONENT_ID"));
            sq.setCriteria(cri);
            DataObject componentsDataObj = CommonUtil.getPersistence().get(sq);

            if(!componentsDataObj.isEmpty()) {
                Iterator componentIt = componentsDataObj.getRows("FcFieldsToComponents");
                while(componentIt.hasNext()){
                    Row r = (Row)componentIt.next();
                    Long componentId = (Long)r.get("COMPONENT_ID");
                    fieldId_ComponentId.put(""+componentId);
                    fieldId_Components.put((""+componentId)+"_component", getComponentJsonObject(componentId,componentDetailsDataObj, rb));
                    fieldId_ComponentId_MenuIem.put(fieldId_String+"_"+componentId, getMenuItemJSONArray(fieldId, componentId) );

                }
            }
            // Only a modification request gets isClearIfEmptySupported, which is true when the
            // field's default component is in the single-line component list.
            if(isModification){
                boolean isClearIfEmptySupported = FcExecuteActionConstants.singleLineComponentsList.contains(defaultComponentId);
                ajaxResult.put("isClearIfEmptySupported", isClearIfEmptySupported);
            }
            ajaxResult.put("fieldId_ComponentId", fieldId_ComponentId);
            ajaxResult.put("fieldId_Components", fieldId_Components);
            ajaxResult.put("fieldId_ComponentId_MenuIem", fieldId_ComponentId_MenuIem);

        }catch(JSONException e){
            e.printStackTrace();
        }catch(DataAccessException e){
            e.printStackTrace();
        }

        logg.log(Level.INFO ,"Final ajaxResult for supported components and MenuITems :" +ajaxResult.toString());
        return ajaxResult;
    }

    /**
     * Returns true when any attribute mapped to the field has RELATIONAL_TYPE 1, the value
     * fillSingleObjProps treats as multiple values. No mapping, no such attribute or any exception
     * gives false.
     */
    public static boolean isMultiValueField(Long fieldId){
        ArrayList<String> listString = new ArrayList<String>();
        try{
            SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails",new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"},1));
            query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADSMAttributeDetails");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Integer relationalType = (Integer)r.get("RELATIONAL_TYPE");
                    if(relationalType.equals(1)){
                        return true;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns one FcComponents row into {optionName, optionValue, componentId}, where optionValue
     * and componentId hold the same id string. DISPLAY_VALUE is localized when rb is given and
     * used as the raw key when rb is null. A missing row makes the lookup throw, and the catch
     * leaves the object empty.
     */
    public static JSONObject getComponentJsonObject(Long componentId, DataObject componentDetailsDataObj, AdventNetResourceBundle rb){
        JSONObject componentDetailsJSONObject = new JSONObject();
        try{
            Row componentDetailsRow = componentDetailsDataObj.getRow("FcComponents",new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId, 0));
            String optionName = (String)componentDetailsRow.get("DISPLAY_VALUE");
            if(rb != null)
            {
            	optionName = rb.getString(optionName);
            }else{
            	System.out.println("Note Rb is null. ie. it is not avilable when it calls from DWR");
            }
            componentDetailsJSONObject.put("optionName", optionName);
            componentDetailsJSONObject.put("optionValue",""+ (Long)componentDetailsRow.get("COMPONENT_ID"));
            componentDetailsJSONObject.put("componentId",""+ (Long)componentDetailsRow.get("COMPONENT_ID"));
            logg.log(Level.INFO ,"component json object " +componentDetailsJSONObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return componentDetailsJSONObject;
    }

    /**
     * Lists, as strings, the DIALOG_MENU_ID values configured for one field and component; an
     * empty array means no menus or a failed read.
     */
    public static JSONArray getMenuItemJSONArray(Long fieldId, Long componentId){
        Long menuId = null;
        JSONArray menuItem = new JSONArray();
        Criteria menuCri = new Criteria(Column.getColumn("FcDialogViewMenus", "FIELD_ID"), fieldId, 0);
        menuCri = menuCri.and(new Criteria(Column.getColumn("FcDialogViewMenus", "COMPONENT_ID"), componentId, 0));
        SelectQuery menuSq = new SelectQueryImpl(Table.getTable("FcDialogViewMenus"));
        menuSq.addSelectColumn(Column.getColumn("FcDialogViewMenus","FIELD_ID"));
        menuSq.addSelectColumn(Column.getColumn("FcDialogViewMenus","COMPONENT_ID"));
        menuSq.addSelectColumn(Column.getColumn("FcDialogViewMenus","DIALOG_MENU_ID"));
        menuSq.setCriteria(menuCri);
        try {
            DataObject menuDataObj = CommonUtil.getPersistence().get(menuSq);
            if(!menuDataObj.isEmpty()){
                Iterator menuIt = menuDataObj.getRows("FcDialogViewMenus");
                while(menuIt.hasNext()) {
                    Row menuRow = (Row)menuIt.next();
                    menuId = (Long)menuRow.get("DIALOG_MENU_ID");
                    menuItem.put(""+menuId);
                    logg.log(Level.INFO ,"Field id "+fieldId +" componentid "+componentId+ " menuId "+ menuId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuItem;
    }

    /**
     * Shorthand without an explicit domain list.
     */
    public static ArrayList getTemplates(Long loginId,String columnName, Boolean isAscending, Long templateCategoryId, String domainName)
    {

        return getTemplates(loginId, columnName, isAscending, templateCategoryId, domainName, null);
    }

    /**
     * Shorthand with no search text and an empty selected-domain list, so the domainName and
     * login-domain rules of the full method decide the scope.
     */
    public static ArrayList getTemplates(Long loginId,String columnName, Boolean isAscending, Long templateCategoryId, String domainName,ArrayList domainNameList)
    {

        return getTemplates(loginId, columnName, isAscending, templateCategoryId, domainName, domainNameList, null, new ArrayList<String>());
    }

	/**
	 * Get the list of templates of a particular templateCategoryId on the basis
	 * of the parameters sent
	 * 
	 * @param loginId
	 * @param columnName
	 * @param isAscending
	 * @param templateCategoryId
	 * @param domainName
	 *            domain name
	 * @param searchText
	 *            has search text
	 * @return
	 */

	public static ArrayList getTemplates(Long loginId, String columnName, Boolean isAscending, Long templateCategoryId, String domainName, ArrayList domainNameList, String searchText, ArrayList<String> selectedDomainList) {
		// Lists a login's templates of a category as Properties rows with name, id, description,
		// formatted times, domain and creator. The query filters by domain and by authorized
		// layout ids. The category, behaviour and search conditions are applied in memory to the
		// fetched rows afterwards. Any exception returns the rows gathered so far.
		ArrayList list = new ArrayList();
		try {
			Criteria crit = null;
			boolean isZMONITEnabled =Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			// The default bundle is used only to show the display name for login 1 when
			// ZMONIT_ENABLED is true.
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			// Domain scope, in priority order: the selected domains OR'ed together; else
			// domainName; else the domain list passed, or the login's domains from
			// HDTDomainHandler when that list is empty. Every choice also admits layouts with a
			// null DOMAIN_NAME.
			if(selectedDomainList != null && !selectedDomainList.isEmpty()){
				for(int i=0;i<selectedDomainList.size();i++){
					if(crit == null){
						crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), selectedDomainList.get(i),
								0);
					}
					else{
						crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), selectedDomainList.get(i),
								0));
					}
				}
				crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
			}else if (domainName != null) {
				crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0);
				crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
			} else {
				if (domainNameList == null || domainNameList.size() == 0) {
					domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
				}
				String[] domainList = StrUtil.getStringArray(domainNameList);
				if (domainList != null) {
					if (crit != null) {
						crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainList, 8));						
					} else {
						crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainList, 8);
					}
					// also include layouts that have no domain
					crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
				}
			}
		

		// FcTemplateAuthorization supplies the layout ids this login may use for the category;
		// null adds no restriction.
		Long[] layoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(templateCategoryId, loginId, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
		if (layoutIds != null) {
			crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
		if (crit != null) {
			query.setCriteria(crit);
		}
		// Sorting applies only when both columnName and isAscending are given, and columnName must
		// name an FcLayout column.
		if (columnName != null && isAscending != null) {
			query.addSortColumn(new SortColumn("FcLayout", columnName, isAscending.booleanValue()));
		}
		query.addSelectColumn(Column.getColumn("FcLayout", "*"));
		DataObject dataObj = CommonUtil.getPersistence().get(query);

		// This criterion is never sent to the database. getRows below applies it to the fetched
		// rows, keeping the category and testing DEFAULT_VALUE against the default, update-only
		// and hidden behaviour constants.
		Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);

		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1));
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1));
		
		// A non-empty search text adds a condition on LAYOUT_NAME or LAYOUT_DESCRIPTION; an empty
		// or null one adds none.
		if(searchText!=null && !searchText.equals("")){
			Criteria crit1=new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"),searchText,12);
			crit1=crit1.or(new Criteria(Column.getColumn("FcLayout", "LAYOUT_DESCRIPTION"),searchText,12));	
			criteria = criteria.and(crit1);
		}
		
		// The login-to-name map turns CREATED_BY into the creator's display name.
		HashMap<Long, String> loginIdVsNameMap = HelpdeskUtil.getLoginIdVsSamMap();
		Iterator it = dataObj.getRows("FcLayout", criteria);
		while (it.hasNext()) {
			Row r = (Row) it.next();
			Properties p = new Properties();
			p.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));

			Long layoutId = (Long)r.get("LAYOUT_ID");
			p.put("LAYOUT_ID", layoutId);

			p.put("LAYOUT_DESCRIPTION", (r.get("LAYOUT_DESCRIPTION") == null ? "" : (String) (String) r.get("LAYOUT_DESCRIPTION")));
			Long modifiedOn = (Long) r.get("MODIFIED_TIME");
			// Both timestamps are formatted for the login through DateTimeUtil.
			p.put("MODIFIED_TIME",DateTimeUtil.formatDate(modifiedOn, loginId));

			Long creationTime = (Long) r.get("CREATED_TIME");
			p.put("CREATED_TIME", DateTimeUtil.formatDate(creationTime, loginId));

			// A null DOMAIN_NAME is shown here as an empty string, while getTableTemplates shows
			// the all-domains label instead.
			String layoutDomainName = (r.get("DOMAIN_NAME") == null ? "" : (String) (String) r.get("DOMAIN_NAME"));
			p.put("DOMAIN_NAME", layoutDomainName);

			Long createdBy = (Long) r.get("CREATED_BY");
			// CREATED_BY 0 is shown as "-"; any other id is looked up in the login map.
			if (!createdBy.equals(0l)) {
				p.put("CREATED_BY", loginIdVsNameMap.get(createdBy));
			} else {
				p.put("CREATED_BY", "-");
			}
			// layouts created by login 1 show the zmonit display name when zmonit is enabled
			if(createdBy.equals(1l) && isZMONITEnabled)
			{
				p.put("CREATED_BY", rb.getString("admp.common.zmonit_admp_disp_name"));
			}
			list.add(p);
		}

		}catch (Exception e) { 
			e.printStackTrace();
		}
		return list;
	}

	public static ArrayList getSearchedTemplateGroupCategoryIds(String searchText) {
		ArrayList templateGroupCategoryIds = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));
			query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));
			Criteria crit = new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME"), "*" + searchText + "*",
					2);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("FcTemplateGroupCategory");
			Long templateGroupId = null;
			Row r = null;
			while (it.hasNext()) {
				r = (Row) it.next();
				templateGroupId = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");
				templateGroupCategoryIds.add(templateGroupId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateGroupCategoryIds;
	}

	public static ArrayList getTableTemplates(AdventNetResourceBundle rb, Long loginId, String columnName, Boolean isAscending, Long templateCategoryId,
			Criteria search_crit, String viewType, Integer filterIndexValue, ArrayList groupCategoryList, ADMPAuthObject authObject) {
					
		// Lists templates of a category for the template table, either flat or grouped by template
		// group category, with per-row flags for modify authorization and deletion. Login 1 is not
		// restricted. Other logins are limited to their mapped layouts, and when none are mapped
		// and not all are selected, only free and standard editions still see layouts.
		ArrayList templateList = new ArrayList();
		try {
				// Layout ids referenced by workflow requests, automations and automation policies;
				// a row whose id is here gets IS_DELETION_ALLOWED false.
				ArrayList usingLayoutIds = new ArrayList();
				usingLayoutIds.addAll(AutomationUtil.getWFReqLayoutIds());
				usingLayoutIds.addAll(AutomationUtil.getAutomationLayoutIds());
				usingLayoutIds.addAll(AutomationUtil.getAutomationPolicyLayoutIds());
				boolean areAllLayoutsSelectedForTemplateCategory = false;
				Long groupCategoryID = null;
				String groupName = "";
				int groupCategorylength = groupCategoryList.size();
				int startIndex = 0;
				Properties prop;

				// A filterIndexValue n above 0 narrows the loop to group n-1 of groupCategoryList,
				// matching the numbering getFilterList gives its options. Example: n = 3 sets
				// startIndex 2 and length 3, so only index 2 runs; null or 0 runs over every
				// group.
				if (filterIndexValue != null && filterIndexValue != 0)  {
					startIndex = filterIndexValue - 1;
					prop = (Properties) groupCategoryList.get(startIndex);
					groupCategoryID = (Long) prop.get("subCategoryId");
					groupCategorylength = startIndex + 1;
				}
				Long[] layoutIds = null;
				JSONObject layoutList = new JSONObject();
				// Login 1 skips the authorization lookup, leaving layoutIds null and the
				// all-selected flag false.
				if(loginId != 1l) {
					layoutList = getAuthorizedLayoutIdsJSON(templateCategoryId, loginId, false);
					areAllLayoutsSelectedForTemplateCategory = layoutList.getBoolean("isAllSelected");
					if(!areAllLayoutsSelectedForTemplateCategory && layoutList.has("layoutIds")){
						// The JSON holds the Long[] itself under layoutIds, so it is read back by
						// a cast; the key is absent when no ids were found.
						layoutIds = (Long[])layoutList.get("layoutIds");
					}
				}
				for (int i = startIndex; i < groupCategorylength; i++) {
				
				// Each pass collects its own rows; in group view they become one group row's
				// CHILD_LIST.
				ArrayList list = new ArrayList();

				// In group view each pass takes its own group category. In any other view the loop
				// bound is set to 0, so the body runs once, with groupCategoryID left null or set
				// by the filter.
				if (viewType.equalsIgnoreCase("groupView")) {
						prop = (Properties) groupCategoryList.get(i);
						groupCategoryID = (Long) prop.get("subCategoryId");
				} 
				else {
					groupCategorylength = 0;
					
				}

			// FcTemplateGroupCategory is joined so that a TEMPLATE_GROUP_CATEGORY_ID sort can
			// order by group name.
			Join join =  new Join("FcLayout", "FcTemplateGroupCategory",new String[]{"TEMPLATE_GROUP_CATEGORY_ID"},new String[]{"TEMPLATE_GROUP_CATEGORY_ID"},2);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addJoin(join);
			
			// Sorting by TEMPLATE_GROUP_CATEGORY_ID becomes a sort on the group name; any other
			// column sorts FcLayout directly.
			if (columnName != null && isAscending != null && !columnName.equals("TEMPLATE_GROUP_CATEGORY_ID")) {
					query.addSortColumn(new SortColumn("FcLayout", columnName, isAscending.booleanValue()));
			}
				else if (columnName != null && isAscending != null && columnName.equals("TEMPLATE_GROUP_CATEGORY_ID")) {
					query.addSortColumn(new SortColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME", isAscending.booleanValue()));
				}
				query.addSelectColumn(Column.getColumn("FcLayout", "*"));
				
				// The category and DEFAULT_VALUE conditions match those of getTemplates, but here
				// they go into the query itself.
				Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1));
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1));
				// A mapped id list restricts the query. When no ids are mapped and not all layouts
				// are selected, the outcome depends on the license edition.
				if(loginId != 1l && layoutIds != null){
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8));
			} else if(loginId != 1l && !areAllLayoutsSelectedForTemplateCategory){ // no layouts are mapped to this technician
				if(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()){ // free or standard edition: no restriction
				} else { // other editions: no layout has been mapped, so nothing is shown
					return templateList;
				}
			}
				// groupCategoryID is the filter or group-view category; it stays null in flat view
				// without a filter, and then no group condition is added.
				if (groupCategoryID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), groupCategoryID, 0));
					
				}
				// search_crit is built by the caller and ANDed in unchanged.
				if (search_crit != null) {
					criteria = criteria.and(search_crit);
				}

		 		// domain asymmetry
				Properties templateActionDetails = getTemplateActionDetails(templateCategoryId);
				// The VIEW_TEMPLATE_ACTION_ID of the category decides, through authObject, which
				// domains the login may view. A null domain list adds no domain condition;
				// otherwise layouts with no domain are admitted too.
				Long actionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
				ArrayList domainNameList = HDTDomainHandler.getSelectedDomainList(actionId, authObject);
				String[] domainList = StrUtil.getStringArray(domainNameList);
				if (domainList != null) {
					Criteria crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainList, 8);
					crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
			
					criteria = criteria.and(crit);
				}

			query.setCriteria(criteria);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
	
			HashMap<Long, String> loginIdVsNameMap = HelpdeskUtil.getLoginIdVsSamMap();
			Iterator it = dataObj.getRows("FcLayout");

			HashMap<String, Boolean> domainDelegationMap = new HashMap<String, Boolean>();
				
			while (it.hasNext()) {
					Row r = (Row) it.next();
					Properties props = new Properties();
		 			// Name and description are bundle keys here and are localized, unlike
		 			// getTemplates, which returns them raw.
		 			props.put("LAYOUT_NAME", rb.getString((String) r.get("LAYOUT_NAME")));

					Long layoutId = (Long)r.get("LAYOUT_ID");
					props.put("LAYOUT_ID", layoutId);
 			props.put("LAYOUT_DESCRIPTION", rb.getString((r.get("LAYOUT_DESCRIPTION") == null ? ""
							: (String) (String) r.get("LAYOUT_DESCRIPTION"))));

					Long modifiedOn = (Long) r.get("MODIFIED_TIME");
					props.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedOn, loginId));

					Long creationTime = (Long) r.get("CREATED_TIME");
					props.put("CREATED_TIME", DateTimeUtil.formatDate(creationTime, loginId));

					String layoutDomainName = (String) r.get("DOMAIN_NAME");

					// groupCategoryID is overwritten with each row's group. In group view every
					// row shares the pass's group, so the id later used for the group row is
					// unchanged.
					groupCategoryID = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");

					props.put("subCategoryId", groupCategoryID);

					// groupName, also reused for the group row, is the name FcLayoutUtil gives for
					// this group id.
					groupName = FcLayoutUtil.getGroupCategoryName(groupCategoryID);

					props.put("TEMPLATE_GROUP_CATEGORY_ID", groupName);

					// A layout with no domain is shown under the localized all-domains label and
					// keeps isModifyAuthorized true.
					if(layoutDomainName == null) {
						layoutDomainName=rb.getString("admp.mgmt.fc_layout_common.all_domains");
					}
					// isModifyAuthorized starts true. For a named domain, the result of
					// HelpdeskUtil.isAuthorized is cached in domainDelegationMap, so each domain
					// is checked once per call. When the layout has no modify action id, the row
					// keeps true and nothing is cached.
					props.put("isModifyAuthorized", true);

					if(!layoutDomainName.equals(rb.getString("admp.mgmt.fc_layout_common.all_domains"))) {
						if(domainDelegationMap.containsKey(layoutDomainName)) {
							props.put("isModifyAuthorized", domainDelegationMap.get(layoutDomainName));
				} else {
							Long modifyActionId = FcLayoutUpdateHandler.getTemplateActionIdForLayoutId(layoutId.toString(), false, true);
							if(modifyActionId != null) {
								Boolean isAuthorized = HelpdeskUtil.isAuthorized(authObject, layoutDomainName, modifyActionId);
								props.put("isModifyAuthorized", isAuthorized);
								domainDelegationMap.put(layoutDomainName, isAuthorized);
							}
						}
					}

		 			props.put("DOMAIN_NAME", layoutDomainName);

					Long createdBy = (Long) r.get("CREATED_BY");
					if (!createdBy.equals(0l)) {
						props.put("CREATED_BY", loginIdVsNameMap.get(createdBy));
					} else {
						props.put("CREATED_BY", "-");
					}
					if(usingLayoutIds.contains(layoutId)) {
						props.put("IS_DELETION_ALLOWED", "false");
					} else {
				props.put("IS_DELETION_ALLOWED", "true");
					}

					props.put("uniqueId", layoutId);
					props.put("chkBoxId", layoutId);

					list.add(props);
				}
				
				// Group view adds one group row per non-empty group, with GROUP_NAME, ids, icon
				// class and the layouts as CHILD_LIST; flat view returns the single pass's list
				// directly.
				if (viewType.equalsIgnoreCase("groupView")) {
					if (list.size() != 0) {
						Hashtable directUsersHash = new Hashtable();
						directUsersHash.put("GROUP_NAME", groupName);
						directUsersHash.put("uniqueId", groupCategoryID);
						directUsersHash.put("ClassType", "Group");						
						directUsersHash.put("GROUP_ID", groupCategoryID);
						directUsersHash.put("IMG_CLASS", "icn-greyUser");
						directUsersHash.put("CHILD_LIST", list);
						templateList.add(directUsersHash);
					
					}
					
				} 
				else {
					templateList = list;
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateList;
	}

	/**
	 * Lists a category's template group categories as Properties with subCategoryName and
	 * subCategoryId. They are sorted by name only when isCategorySort is TRUE and isAscending is
	 * given; otherwise they come in read order.
	 */
	public static ArrayList getGroupCategoryList(Long templateCategoryId, AdventNetResourceBundle rb, Boolean isCategorySort, Boolean isAscending) {
		ArrayList templateGroups = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));
			Criteria cri = new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));

			if (isCategorySort.equals(Boolean.TRUE) && isAscending != null) {
				query.addSortColumn(new SortColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME", isAscending.booleanValue()));
			}

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iter = dataObject.getRows("FcTemplateGroupCategory");
			Row row;
			while (iter.hasNext()) {
				row = (Row) iter.next();
				Properties props = new Properties();

				String subTemplateName = (String) row.get("TEMPLATE_GROUP_CATEGORY_NAME");

			props.put("subCategoryName", subTemplateName);

				long subTemplateId = (Long) row.get("TEMPLATE_GROUP_CATEGORY_ID");
				props.put("subCategoryId", subTemplateId);
					templateGroups.add(props);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateGroups;
		}

	/**
	 * Builds the filter option list: option 0 is All, then option i+1 labels the group at index i.
	 * getTableTemplates relies on this numbering, taking filter value n as index n-1. Example:
	 * groups [A, B] give options 0 All, 1 A and 2 B.
	 */
	public static JSONArray getFilterList(ArrayList subTemplates) {
		JSONArray filtersList = new JSONArray();
		try {
			JSONObject filtersDetails = new JSONObject();
			JSONArray childList = new JSONArray();
			Properties props;
			JSONObject details = new JSONObject();
			details.put("value", 0);
			details.put("label", "All");
			childList.put(details);
			for (int i = 0; i < subTemplates.size(); i++) {
				props = (Properties) subTemplates.get(i);
				details = new JSONObject();
				details.put("value", i + 1);
				details.put("label", props.get("subCategoryName"));
				childList.put(details);
			}
			filtersDetails.put("optionList", childList);
			filtersList.put(filtersDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filtersList;

	}

	/**
	 * This method returns layoutName for given layoutId
	 * @param layoutId
	 * @param rb if rb is not null, then this method returns i18n for layout name
	 * @return
	 */
	
	public static String getLayoutName(Long layoutId, AdventNetResourceBundle rb) {
		// Returns "" when the layout is missing, its name is null or the read fails; with rb the
		// stored key is localized, without it the raw key is returned.
		String layoutName = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", criteria);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("FcLayout");
				if(row.get("LAYOUT_NAME") != null && rb != null) {
					layoutName = rb.getString( (String) row.get("LAYOUT_NAME") );
				} else if (row.get("LAYOUT_NAME") != null) {
					layoutName = (String) row.get("LAYOUT_NAME");
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layoutName;
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName) {
		// Defaults to a non-self request, workflow status -1 and no request monitor task.
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, Boolean.FALSE, Integer.valueOf(-1), null);
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest) {
		// Same defaults, but the caller chooses isSelfRequest.
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, isSelfRequest, Integer.valueOf(-1), null);
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @param workflowStatus
	 * @param reqMonitorTaskId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest, Integer workflowStatus, Long reqMonitorTaskId) {
		// Adds startIndex -1 and an empty search text for
		// FcTemplateAuthorization.getTemplatePropList.
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, isSelfRequest, -1, "", workflowStatus, reqMonitorTaskId);
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @param startIndex
	 * @param searchText
	 * @param workflowStatus
	 * @param reqMonitorTaskId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest, int startIndex, String searchText, Integer workflowStatus, Long reqMonitorTaskId) {
		// Adds no template group category restriction.
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, isSelfRequest, startIndex, searchText, workflowStatus, reqMonitorTaskId, null);
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @param startIndex
	 * @param searchText
	 * @param workflowStatus
	 * @param reqMonitorTaskId
	 * @param templateGroupCategoryId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest, int startIndex, String searchText, Integer workflowStatus, Long reqMonitorTaskId, Long templateGroupCategoryId ) {
		// Builds the criterion for the workflow templates a login may pick, and lets
		// FcTemplateAuthorization.getTemplatePropList fetch and shape the rows. The base scope is
		// layouts of the domain or with no domain, of the category, not hidden, and of the group
		// category when one other than 0 is given. One of three branches then adds the layout
		// restriction, and the chosen default layout id is passed along as a string.
		ArrayList<Properties> list = new ArrayList<Properties>();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Criteria criteria  = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, QueryConstants.EQUAL);
		if(domainName != null && !domainName.equals("")) {
			criteria = criteria.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, QueryConstants.NOT_EQUAL));
		if(templateGroupCategoryId != null && templateGroupCategoryId != 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL));
		}
		
			try {
				String defaultTemplateId = "";
				// Self requests use the requester-policy mapping tables with policy id -2. When
				// not all layouts are selected, the criterion is the authorized ids, plus
				// default-behaviour layouts when no workflow default layout exists; with no
				// authorized ids, only default-behaviour layouts remain.
				if (isSelfRequest) {
					Criteria resultCriteria = null;
					JSONObject authorizedLayouts = FcTemplateAuthorization.getAuthorizedLayouts(Long.valueOf(-2L), templateCategoryId, rb, Boolean.FALSE,"FcRequesterPolicyAllLayoutMap", "FcRequesterPolicytoLayoutMap", "POLICY_ID", domainName);
					Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForWft(loginId, templateCategoryId, isSelfRequest, domainName);
					if (!(authorizedLayouts.getBoolean("isAllSelected"))) {
						Set authorizedLayoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(authorizedLayouts);
						Criteria defaultTemplateCrit = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL);
						if (!authorizedLayoutIds.isEmpty()) {
							resultCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), authorizedLayoutIds.toArray(), QueryConstants.IN);
							if(defaultLayoutId == null){
								resultCriteria = resultCriteria.or(defaultTemplateCrit);
							}
						} else {
							resultCriteria = defaultTemplateCrit;
						}
					}
					
					if(defaultLayoutId != null){
						defaultTemplateId = defaultLayoutId.toString();
					}
					if (resultCriteria != null) {
						criteria = criteria.and(resultCriteria);
					}
				} else if (!(workflowStatus.equals(-1)) && !(workflowStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED) && WorkFlowUserHandler.isRequester(loginId))) {
					Criteria resultCriteria = null;
					JSONObject hdt_layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID", domainName);
					Long defaultLayoutId_htd = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId, templateCategoryId, domainName);
					Set authorizedLayoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(hdt_layoutDetailsJsonObj);
					if(!hdt_layoutDetailsJsonObj.getBoolean("isAllSelected")){
						authorizedLayoutIds.addAll(FcTemplateAuthorization.getPreviousBoardAppliedLayoutIds(reqMonitorTaskId, workflowStatus));
					}
					if (!authorizedLayoutIds.isEmpty()) {
						resultCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), authorizedLayoutIds.toArray(), QueryConstants.IN);
						if(defaultLayoutId_htd == null){
							resultCriteria = resultCriteria.or(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL));
						}
					}
					if (resultCriteria != null) {
						criteria = criteria.and(resultCriteria);
					}
				} else {
					// Otherwise, for status -1 or a creation by a requester, the ids are a union.
					// It takes HDT mappings (only when HDT is enabled for the login), requester
					// mappings and, for a known status, earlier board layouts. The restriction
					// applies only when neither mapping selects all layouts; then, as in the
					// self-request branch, default-behaviour layouts join or replace the ids.
					Set authorizedLayoutIds = new HashSet();
					Criteria resultCriteria = null;
					boolean hdt_isAllSelected = false;
					if (TechnicianHandler.isEnabledHDT(loginId.toString())) {
						JSONObject hdt_layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID", domainName);
						authorizedLayoutIds.addAll(FcTemplateAuthorization.getAuthorizedLayoutIds(hdt_layoutDetailsJsonObj));
						hdt_isAllSelected = hdt_layoutDetailsJsonObj.getBoolean("isAllSelected");
					}
					JSONObject wf_layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID", domainName);
					authorizedLayoutIds.addAll(FcTemplateAuthorization.getAuthorizedLayoutIds(wf_layoutDetailsJsonObj));
					if(!workflowStatus.equals(-1)){
						authorizedLayoutIds.addAll(FcTemplateAuthorization.getPreviousBoardAppliedLayoutIds(reqMonitorTaskId, workflowStatus));
					}
					boolean wf_isAllSelected = wf_layoutDetailsJsonObj.getBoolean("isAllSelected");
					Long defaultLayoutId_wf = FcDefaultLayoutHandler.getDefaultLayoutIdForWft(loginId, templateCategoryId, isSelfRequest, domainName);
					if (!hdt_isAllSelected && !wf_isAllSelected) {
						Criteria defaultTemplateCrit = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL);
						if (!authorizedLayoutIds.isEmpty()) {
							resultCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), authorizedLayoutIds.toArray(), QueryConstants.IN);
							if(defaultLayoutId_wf == null){
								resultCriteria  = resultCriteria.or(defaultTemplateCrit);
							}
						} else {
							resultCriteria = defaultTemplateCrit;
						}
					}
					
					if(defaultLayoutId_wf != null) {
						defaultTemplateId = defaultLayoutId_wf.toString();
					}
					if (resultCriteria != null) {
						criteria = criteria.and(resultCriteria);
					}
				}
				// The start index, search text and default template id go along with the
				// criterion; any exception leaves the list empty.
				list = FcTemplateAuthorization.getTemplatePropList(startIndex, searchText, domainName, criteria, defaultTemplateId, rb);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
		return list;
	}

	/**
	 * This retrives the template names and  ids
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param startIndex
	 * @param searchText
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNames(Long loginId, Long templateCategoryId, String domainName, int startIndex,String searchText) {
		return getTemplateNames(loginId, templateCategoryId, domainName, startIndex, searchText, null);
	}

	/**
	 * This retrieves the template properties based on the parameters
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param startIndex
	 * @param searchText
	 * @param templateGroupCategoryId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNames(Long loginId, Long templateCategoryId, String domainName, int startIndex, String searchText, Long templateGroupCategoryId) {
		// Lists a login's templates of a category for a domain and marks the default ones. It then
		// sorts them by group name and optionally cuts out one page of ten. Authorized ids come
		// from FcTemplateAuthorization; the login's HDT default layout and the category's system
		// default drive IS_DEFAULT_LAYOUT.
		ArrayList<Properties> list = new ArrayList<Properties>();
		String columnName = "LAYOUT_NAME";
		Long defaultLayoutId = null;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		try {
			Criteria crit = null;
			// Domain scope is the domain plus layouts with no domain, or only layouts with no
			// domain when domainName is null or empty.
			if (domainName != null && !domainName.equals("")) {
				crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			if (crit != null) {
				crit = crit.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, QueryConstants.EQUAL));
			} else {
				crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null,QueryConstants.EQUAL);
			}
			Long[] authorizedLayoutIds = null;
			JSONObject layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb,false,domainName);
			boolean isAllSelected = layoutDetailsJsonObj.getBoolean("isAllSelected");
			// Unless all layouts are selected, the ids are copied out of layoutList in order; with
			// isAllSelected true, authorizedLayoutIds stays null and adds no restriction.
			if (!isAllSelected) {
				JSONArray layoutList = layoutDetailsJsonObj.getJSONArray("layoutList");
				authorizedLayoutIds = new Long[layoutList.length()];
				for(int i = 0; i < layoutList.length(); i++){
					JSONObject layoutObj = layoutList.getJSONObject(i);
					Long layoutId = layoutObj.getLong("layoutId");
					authorizedLayoutIds[i] = layoutId;
				}
			}
			defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId, templateCategoryId, domainName);
			Long systemTempId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, true);
			if (authorizedLayoutIds != null) {
				crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), authorizedLayoutIds, QueryConstants.IN));
				// Default-behaviour layouts are added as an alternative when the login has no HDT
				// default or its default is among the authorized ids.
				if(defaultLayoutId == null || FcLayoutUtil.containsValue(authorizedLayoutIds, defaultLayoutId)) {
					crit  = crit.or(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL));
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			if (searchText != null && !searchText.equals("")) {
				// Backslashes are doubled first, then DBUtil escapes the database wildcards, and
				// the result is wrapped in * so it matches anywhere in LAYOUT_NAME. Example: a\b
				// becomes a\\b before the wildcard escaping and wrapping.
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\"); // replaces \ with \\
				searchText = DBUtil.escapeDBWildChars(searchText); 
				searchText = "*" + searchText + "*";
				crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText,QueryConstants.LIKE, false));
			}
			if(templateGroupCategoryId != null){
				crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL));
			}
			crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, QueryConstants.NOT_EQUAL));
			// The query orders by group id, then by name; the List.sort below is stable, so rows
			// that tie on group name keep the order they had.
			query.addSortColumn(new SortColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID", true));
			if (crit != null){
				query.setCriteria(crit);
			}
			query.addSortColumn(new SortColumn("FcLayout", columnName, true));
			query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
			query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
			query.addSelectColumn(Column.getColumn("FcLayout", "DEFAULT_VALUE"));
			query.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("FcLayout");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long layoutid = (Long) r.get("LAYOUT_ID");
				java.util.Properties p = new java.util.Properties();
				p.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));
				p.put("LAYOUT_ID", layoutid);
				p.put("DEFAULT_VALUE", r.get("DEFAULT_VALUE"));
				if(r.get("TEMPLATE_GROUP_CATEGORY_ID") != null) {
					p.put("TEMPLATE_GROUP", r.get("TEMPLATE_GROUP_CATEGORY_ID"));
					String groupCategoryName = FcLayoutUtil.getGroupCategoryName((Long)r.get("TEMPLATE_GROUP_CATEGORY_ID"));
					p.put("TEMPLATE_GROUP_NAME", groupCategoryName);
				}
				// A row is marked default when it is the login's HDT default layout or the
				// category's system default layout.
				if ((defaultLayoutId != null && defaultLayoutId.equals(layoutid)) ||(systemTempId != null && systemTempId.equals(layoutid))) {
					p.put("IS_DEFAULT_LAYOUT", true);
				} else {
					p.put("IS_DEFAULT_LAYOUT", false);
				}
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// If the login's default layout has no domain or belongs to domainName,
		// FcDefaultLayoutHandler removes the system default layout from the list.
		if (defaultLayoutId != null) {
			Hashtable defaultLayoutDetails = getFcLayoutDetails(defaultLayoutId, rb);
			String defaultLayoutDomainName = (String) defaultLayoutDetails.get("domainName");
			if (defaultLayoutDomainName == null || defaultLayoutDomainName.trim().length() == 0 || defaultLayoutDomainName.equalsIgnoreCase(domainName)) {
				FcDefaultLayoutHandler.removeSystemDefaultLayout(list);
			}
		} 
		// Re-sorts case-insensitively by group name, so layouts are grouped by name rather than by
		// group id; a layout without a group sorts first with an empty name.
		list.sort((list1, list2) -> {
			// layouts without a template group have no group name
			String templateName1 = list1.getProperty("TEMPLATE_GROUP_NAME", "");
			String templateName2 = list2.getProperty("TEMPLATE_GROUP_NAME", "");
			return templateName1.compareToIgnoreCase(templateName2);
		});
		ArrayList<Properties> returnList = new ArrayList<Properties>();
		// startIndex is 1-based and selects a page of at most ten rows. Example with 25 rows:
		// startIndex 11 gives indexes 10 to 19. startIndex 31 is past the end, so the page starts
		// at floor(25/10)*10 = 20 and the last five rows are returned. -1 returns the whole list.
		if (startIndex != -1) {
			int listSize = list.size();
			int beginIndex;
			int endIndex;
			beginIndex=(startIndex-1 >= listSize) ? ((int)(Math.floor(listSize / 10f) * 10)) : startIndex-1;
			endIndex=((beginIndex + 9) >= (listSize) ? (listSize-1) : (beginIndex + 9));
			for (int index = beginIndex; index <= endIndex; index++)		{
				returnList.add(list.get(index));
			}
		} else {
			returnList = list;
		}
		return returnList;
	}

	/**
	 * This checks whether the given template name is available or not.
	 * @param templateName
	 * @param templatecategoryId
	 * @return
	 */
	public static boolean isTemplateAvailable(String templateName,Long templatecategoryId) {
		// Returns true when a layout with this name already exists in the category, and false when
		// none exists or the read fails.
		boolean isAvailable = true;
		try {
			Criteria crit = new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templatecategoryId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_NAME"), templateName, QueryConstants.EQUAL ,true));
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			boolean status = dataObj.isEmpty();
			isAvailable = !status;
		} catch (Exception e) {
			isAvailable = false;
			e.printStackTrace();
		}
		return isAvailable;
	}

	/**
	 * This checks whether the given template group category name is already available for the given template category
	 * @param tempGroupName
	 * @param templateCategoryId
	 * @return
	 */
	public static boolean isTemplateGroupForCategoryAvailable(String tempGroupName,Long templateCategoryId) {
		// Returns true when the category already has a template group with this name, and false
		// when it has none or the read fails.
		boolean isAvailable = true;
		try {
			Criteria crit = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_NAME"), tempGroupName, QueryConstants.EQUAL ,true));
			DataObject dataObj = CommonUtil.getPersistence().get("FcTemplateGroupCategory", crit);
			isAvailable = !dataObj.isEmpty();
		} catch (Exception e) {
			isAvailable = false;
			e.printStackTrace();
		}
		return isAvailable;
	}

	/**
	 * This retrieves the layout id for the given template name.
	 * @param templateName
	 * @param templatecategoryId
	 * @return
	 */
	public static Long getLayoutId(String templateName,Long templatecategoryId) {
		// Matches LAYOUT_NAME as stored, the key other methods pass through the bundle, and
		// returns the first match's id; null when none matches or the read fails.
		try {
			Criteria crit = new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templatecategoryId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_NAME"), templateName, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			if (dataObj.isEmpty()) {
				return null;
			}
			Row r = dataObj.getFirstRow("FcLayout");
		return(Long)r.get("LAYOUT_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This retrieves the layout id whose localized layout name matches the given template name.
	 * @param templateName
	 * @param templatecategoryId
	 * @param rb
	 * @return
	 */
	public static Long getLayoutId(String templateName,Long templatecategoryId,AdventNetResourceBundle rb) {
		// Reads every layout of the category and compares each localized name with templateName,
		// returning the first match; null when none matches or on failure.
		try {
			Criteria crit = new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templatecategoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			if (!dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("FcLayout");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					if(rb.getString((String) r.get("LAYOUT_NAME")).equals(templateName)) {
						return (Long)r.get("LAYOUT_ID");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists the mandatory fields of a category as {fieldId, fieldName, subTabId}; fieldName is
	 * localized and empty when FIELD_NAME is null, and subTabId is the LHS_SUB_TAB_ID.
	 */
	public static JSONArray getMandatoryFieldsJSONObject( Long templateCategoryId,AdventNetResourceBundle rb ) {
		JSONArray fieldArray = new JSONArray();
		try {
			Criteria criteria = new  Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "IS_MANDATORY"),true,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FcTemplateCategoryToFields", criteria);
			Iterator it = dataObj.getRows("FcTemplateCategoryToFields");
			
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Properties p = new Properties();
				JSONObject fieldObj = new JSONObject();
				fieldObj.put("fieldId",r.get("FIELD_ID"));
				fieldObj.put("fieldName",r.get("FIELD_NAME") == null ? "" : rb.getString((String)r.get("FIELD_NAME")));
				fieldObj.put("subTabId",r.get("LHS_SUB_TAB_ID"));
				fieldArray.put(fieldObj);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return fieldArray;
	}

	/**
	 * Same mandatory-field selection, returning only the FIELD_ID values.
	 */
	public static ArrayList<Long> getMandatoryFieldsList(Long templateCategoryId){
		ArrayList<Long> fieldArray = new ArrayList<Long>();
		try{
			Criteria criteria = new  Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL );
			criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "IS_MANDATORY"),true,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FcTemplateCategoryToFields", criteria);
			Iterator it = dataObj.getRows("FcTemplateCategoryToFields");
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Properties p = new Properties();
				fieldArray.add((Long)r.get("FIELD_ID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fieldArray;
	}

	// Returns "true" when the format is unused, otherwise a message listing where it is used ("" on error).
	public static String isFormatDeletable(Long formatId, ResourceBundle rb){
		// The message starts with the localized using-in prefix. The naming-format components are
		// looked up to find their value tables. For each table, a query walks layout, tab, sub-tab
		// group, sub-tab, field group and field down to the value rows carrying FORMAT_ID, with
		// the template category joined for its name. Workflow requests that use the format are
		// appended after the layout entries.
		StringBuffer returnValue = new StringBuffer(rb.getString("admp.admin.custom_settgs.naming_formt.using_in"));
		HashSet<String> categories = new HashSet<String>();
		boolean isUsed = false;
		ArrayList<String> namingFormatValueTables = new ArrayList<String>();
		Iterator it;
		HashMap<String, String> formatUsedIn = new HashMap<String, String>();
		try{
			// The shared component id list is cloned first, so toArray works on a private copy.
			ArrayList namingFormatComponentIdList = (ArrayList) FcLayoutUtil.namingFormatComponentIdList.clone();
			Criteria criteria = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"),namingFormatComponentIdList.toArray(),QueryConstants.IN);
			DataObject componentDo = CommonUtil.getPersistence().get("FcComponents", criteria);
			if(!componentDo.isEmpty()) {
				it = componentDo.getRows("FcComponents");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					namingFormatValueTables.add((String) row.get("LAYOUTDATA_TABLE_NAME"));
				}
			}
			Criteria crit = null;
			DataObject dataObj = null;
			for (String layoutValueTableName : namingFormatValueTables) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
				query.addJoin(new Join("FcLayout", "FcLayoutTab", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutTab", "FcLayoutSubTabGroup", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTabGroup", "FcLayoutSubTab", new String[]{"SUB_TAB_GROUP_ID"}, new String[]{"SUB_TAB_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTab", "FcLayoutFieldGroups", new String[]{"SUB_TAB_ID"}, new String[]{"SUB_TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutFieldGroups", "FcLayoutFields", new String[]{"FIELD_GROUP_ID"}, new String[]{"FIELD_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayout", "FcTemplateCategory", new String[]{"TEMPLATE_CATEGORY_ID"}, new String[]{"TEMPLATE_CATEGORY_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_NAME"));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
		        query.addJoin(new Join("FcLayoutFields", layoutValueTableName, new String[]{"LAYOUT_FIELD_ID"}, new String[]{"LAYOUT_FIELD_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn(layoutValueTableName, "FORMAT_ID"));
		        crit = new Criteria(Column.getColumn(layoutValueTableName, "FORMAT_ID"), formatId, QueryConstants.EQUAL);
		        query.setCriteria(crit);
		        dataObj=CommonUtil.getPersistence().get(query);
		        // Each matched layout adds its category to categories and records the layout under
		        // that category in formatUsedIn; formatUsedIn keeps one value per key, so the
		        // layout read last for a category is the one named.
		        if(!(dataObj.isEmpty())){
		        	isUsed = true;
		        	Iterator it1 = dataObj.getRows("FcLayout");
		        	while (it1.hasNext()) {
		        		Row r1 = (Row) it1.next();
		        		Long categoryId = (Long)r1.get("TEMPLATE_CATEGORY_ID");
		        		Iterator it2 = dataObj.getRows("FcTemplateCategory", new Criteria(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		        		Row r2 = (Row) it2.next();
		        		categories.add(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")));
		        		formatUsedIn.put(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")), rb.getString((String) r1.get("LAYOUT_NAME")));
		        		
		        	}
		        }
			}
			Set<Map.Entry<String, String>> usedEntrySet = formatUsedIn.entrySet();
			
	        // Each category adds "[<category> <templates text>: <layout>]", with the layout names
	        // HTML-escaped.
	        for(String category : categories){
	        	returnValue.append("["); 
	       		returnValue.append(rb.getString(category));
	       		returnValue.append(" ");
	       		returnValue.append(rb.getString("admp.mgmt.fc_layout_common.text_templates"));
	       		returnValue.append(": ");
	       		
	        	int j=0;
	        	for(Map.Entry<String, String> usedIn : usedEntrySet ){
	        		if((usedIn.getKey()).equals(category)){
	        			if(j==0){
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        				j++;
	        			}
	        			else{
			        		returnValue.append(", ");	        		
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        			}
	        		}
	        	}	
	        	returnValue.append("]");	       		
	        }
	       	// Workflow requests that use the format add "[<workflow> - <request id> :id1,id2]" and
	       	// also mark the format as used.
	       	ArrayList requestIds = CommonUtil.checkWorkflowNamingFormat(formatId);
	       	if(requestIds !=null && !requestIds.isEmpty()){
	       		isUsed=true; 
	       		returnValue.append("[");
	       		returnValue.append(rb.getString("admp.tab.workflow"));
	       		returnValue.append(" - ");
	       		returnValue.append(rb.getString("admp.workflow.attrib_disp_name.requestid"));
	       		returnValue.append(" :");
	       		returnValue.append(requestIds.get(0));
	       		for(int i=1; i<requestIds.size(); i++){
	       			returnValue.append(",");
	       			returnValue.append(requestIds.get(i));
	       		}
	       		returnValue.append("]"); 
	       	}	
        }catch(Exception e){
			e.printStackTrace();
			return "";
		}
		// Only an unused format returns "true"; a failed lookup has already returned "".
		if(!isUsed){
			return "true";
		}
		return returnValue.toString();
	}

	/**
	 * Runs the same search as isFormatDeletable, but returns a JSON array of {name, value}
	 * entries. There is one entry per template category with its layout names, one for workflow
	 * request ids and one for automation names, each when present. An unused format gives an empty
	 * array; a failure returns the entries added so far.
	 */
	public static JSONArray getFormatUsedInDetails(Long formatId, ResourceBundle rb){
		JSONArray statusList=new JSONArray();
		HashSet<String> categories = new HashSet<String>();
		boolean isUsed = false;
		ArrayList<String> namingFormatValueTables = new ArrayList<String>();
		Iterator it;
		HashMap<String, String> formatUsedIn = new HashMap<String, String>();
		try{
			ArrayList namingFormatComponentIdList = (ArrayList) FcLayoutUtil.namingFormatComponentIdList.clone();
			Criteria criteria = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"),namingFormatComponentIdList.toArray(),QueryConstants.IN);
			DataObject componentDo = CommonUtil.getPersistence().get("FcComponents", criteria);
			if(!componentDo.isEmpty()) {
				it = componentDo.getRows("FcComponents");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					namingFormatValueTables.add((String) row.get("LAYOUTDATA_TABLE_NAME"));
				}
			}
			Criteria crit = null;
			DataObject dataObj = null;
			for (String layoutValueTableName : namingFormatValueTables) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
		        query.addJoin(new Join("FcLayout", "FcLayoutTab", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutTab", "FcLayoutSubTabGroup", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTabGroup", "FcLayoutSubTab", new String[]{"SUB_TAB_GROUP_ID"}, new String[]{"SUB_TAB_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTab", "FcLayoutFieldGroups", new String[]{"SUB_TAB_ID"}, new String[]{"SUB_TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutFieldGroups", "FcLayoutFields", new String[]{"FIELD_GROUP_ID"}, new String[]{"FIELD_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayout", "FcTemplateCategory", new String[]{"TEMPLATE_CATEGORY_ID"}, new String[]{"TEMPLATE_CATEGORY_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_NAME"));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
		        query.addJoin(new Join("FcLayoutFields", layoutValueTableName, new String[]{"LAYOUT_FIELD_ID"}, new String[]{"LAYOUT_FIELD_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn(layoutValueTableName, "FORMAT_ID"));
		        crit = new Criteria(Column.getColumn(layoutValueTableName, "FORMAT_ID"), formatId, QueryConstants.EQUAL);
		        query.setCriteria(crit);
		        dataObj=CommonUtil.getPersistence().get(query);
		        if(!(dataObj.isEmpty())){
		        	isUsed = true;
		        	Iterator it1 = dataObj.getRows("FcLayout");
		        	while (it1.hasNext()) {
		        		Row r1 = (Row) it1.next();
		        		Long categoryId = (Long)r1.get("TEMPLATE_CATEGORY_ID");
		        		Iterator it2 = dataObj.getRows("FcTemplateCategory", new Criteria(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		        		Row r2 = (Row) it2.next();
		        		categories.add(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")));
		        		formatUsedIn.put(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")), rb.getString((String) r1.get("LAYOUT_NAME")));
		        		}
		        }
			}
			Set<Map.Entry<String, String>> usedEntrySet = formatUsedIn.entrySet();
	        for(String category : categories){
	       		JSONObject status=new JSONObject();
	       		StringBuffer moduleName=new StringBuffer();
	       		moduleName.append(rb.getString(category));
	       		moduleName.append(" ");
	       		moduleName.append(rb.getString("admp.mgmt.fc_layout_common.text_templates"));
	       		status.put("name", moduleName.toString());
	        	int j=0;
	        	StringBuffer returnValue=new StringBuffer();
	        	for(Map.Entry<String, String> usedIn : usedEntrySet ){
	        		if((usedIn.getKey()).equals(category)){
	        			if(j==0){
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        				j++;
	        			}
	        			else{
			        		returnValue.append(", ");	        		
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        			}
	        		}
	        	}
	        	status.put("value", returnValue.toString());
				statusList.put(status);
	        }
	        ArrayList requestIds = CommonUtil.checkWorkflowNamingFormat(formatId);
	       	if(requestIds !=null && !requestIds.isEmpty()){
	       		JSONObject status=new JSONObject();
	       		StringBuffer moduleName=new StringBuffer();
	       		moduleName.append(rb.getString("admp.tab.workflow"));
	       		moduleName.append(" - ");
	       		moduleName.append(rb.getString("admp.workflow.attrib_disp_name.requestid"));
	       		status.put("name", moduleName.toString());
	       		StringBuffer returnValue=new StringBuffer();
	       		returnValue.append(requestIds.get(0));
	       		for(int i=1; i<requestIds.size(); i++){
	       			returnValue.append(",");
	       			returnValue.append(requestIds.get(i));
	       		}
	       		status.put("value", returnValue.toString());
				statusList.put(status);
	       	}
	       	// Automation names that use the format are listed comma-separated after the template
	       	// and workflow entries.
	       	ArrayList<String> autoNames = CommonUtil.checkAutomationNamingFormat(formatId);
	       	if(autoNames !=null && !autoNames.isEmpty()){
	       		JSONObject status=new JSONObject();
	       		StringBuffer moduleName=new StringBuffer();
	       		moduleName.append(rb.getString("admp.auto.automation.text.automation"));
	       		moduleName.append(" - ");
	       		moduleName.append(rb.getString("admp.auto.automation.text.automation_name"));
	       		status.put("name", moduleName.toString());
	       		StringBuffer returnValue=new StringBuffer();
	       		returnValue.append(autoNames.get(0));
	       		for(int i=1; i<autoNames.size(); i++){
	       			returnValue.append(",");
	       			returnValue.append(autoNames.get(i));
	       		}
	       		status.put("value", returnValue.toString());
				statusList.put(status);
	       	}
        }catch(Exception e){
			e.printStackTrace();
		} 
		return statusList;
	}

	/**
	 * Returns the id and raw, unlocalized name of a field group, or an empty object when it is
	 * missing or the read fails.
	 */
	public static JSONObject getFieldGroupDetails(Long fieldGroupId){
		Criteria cri = null;
		JSONObject fieldGroupJsonObj=new JSONObject();	
		try {
			cri=new Criteria(Column.getColumn("FcFieldGroups", "FIELD_GROUP_ID"), fieldGroupId , QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcFieldGroups",cri);
			if(!dataObj.isEmpty()){
					Iterator it=dataObj.getRows("FcFieldGroups");
					Row r = (Row)it.next();
					fieldGroupJsonObj.put("fieldGroupId", (Long) r.get("FIELD_GROUP_ID"));
					fieldGroupJsonObj.put("fieldGroupName", (String) r.get("FIELD_GROUP_NAME"));
				}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return fieldGroupJsonObj;
	}

	/**
	 * Returns a field's FcFields row as JSON text, read through the cache; the data provider class
	 * and validation ids default to "", and a missing field gives "{}".
	 */
	public static String getFieldDetails(Long fieldId){
		Criteria cri = null;
		JSONObject fieldJsonObj=new JSONObject();
			try {
				cri=new Criteria(Column.getColumn("FcFields", "FIELD_ID"), fieldId , QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getCachedPersistence().get("FcFields",cri);
				if(!dataObj.isEmpty()){
						Iterator it=dataObj.getRows("FcFields");
						Row r = (Row)it.next();
						fieldJsonObj.put("fieldId", (Long) r.get("FIELD_ID"));
						fieldJsonObj.put("fieldName", (String) r.get("FIELD_NAME"));
						fieldJsonObj.put("defaultComponentId", (Long) r.get("DEFAULT_COMPONENT_ID"));
						fieldJsonObj.put("attribDisplayText", (String) r.get("ATTRIB_DISPLAY_TEXT"));
						fieldJsonObj.put("isDomainSpecificField", (Boolean) r.get("IS_DOMAIN_SPECIFIC_FIELD"));
						fieldJsonObj.put("isCustomField", (Boolean) r.get("IS_CUSTOM_FIELD"));
						fieldJsonObj.put("domainSpecificDataProviderClassName", (r.get("DOMAIN_SPECIFIC_DP_CLASS") == null ) ? "" : (String) r.get("DOMAIN_SPECIFIC_DP_CLASS"));
						fieldJsonObj.put("validationIds", (r.get("VALIDATION_IDS") == null ) ? "" : (String) r.get("VALIDATION_IDS")); 
						fieldJsonObj.put("fieldGroupId", (Long) r.get("FIELD_GROUP_ID"));
					}
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
	return fieldJsonObj.toString();}

	/**
	 * Returns the SUB_TAB_TYPE of an LHS sub-tab, or null when the sub-tab is missing, the column
	 * is null or the read fails.
	 */
	public static String getSubTabType(Long subTabId){
		String subTabType = null;
		try {
			Criteria cri = new Criteria(Column.getColumn("FcSubTab",
					"SUB_TAB_ID"), subTabId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcSubTab", cri);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("FcSubTab");
				subTabType = (String)r.get("SUB_TAB_TYPE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subTabType;
	}

	/**
	 * Returns the data provider class and value table name of a component, or an empty object when
	 * no row exists.
	 */
	public static JSONObject getComponentDetails(Long componentId){
		Criteria cri = null;
		JSONObject componentJsonObj = new JSONObject();	
		try {
			cri=new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId , QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcComponents",cri);
			if(!dataObj.isEmpty()){
				Row r = (Row) dataObj.getFirstRow("FcComponents");
				componentJsonObj.put("DATA_PROVIDER_CLASS", (String) r.get("DATA_PROVIDER_CLASS"));
				componentJsonObj.put("LAYOUTDATA_TABLE_NAME", (String) r.get("LAYOUTDATA_TABLE_NAME"));
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return componentJsonObj;
	}

	/**
	 * Looks up the first FcCustomToAttributes row of a category, narrowed by whichever of
	 * customId, attributeId and fieldId are non-null, and returns its three ids. Example: passing
	 * only fieldId 40 returns the custom and attribute ids mapped to field 40. With no match the
	 * map is empty, and an INFO line records the ids asked for.
	 */
	public static HashMap getDetailsInCustomToAttribMapping(Long templateCategoryId, Long customId, Integer attributeId, Long fieldId){
		HashMap map = new HashMap();
		try {
			Criteria crit = new Criteria(Column.getColumn("FcCustomToAttributes", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0); 

			if(customId != null)
				crit = crit.and(new Criteria(Column.getColumn("FcCustomToAttributes", "CUSTOM_ID"), customId, 0)); 

			if(attributeId != null)
				crit = crit.and(new Criteria(Column.getColumn("FcCustomToAttributes", "ATTRIB_ID"), attributeId, 0)); 

			if(fieldId != null)
				crit = crit.and(new Criteria(Column.getColumn("FcCustomToAttributes", "FIELD_ID"), fieldId, 0)); 

			DataObject dataObj = CommonUtil.getPersistence().get("FcCustomToAttributes", crit);

			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("FcCustomToAttributes");

				map.put("CUSTOM_ID", r.get("CUSTOM_ID"));
				map.put("ATTRIB_ID", r.get("ATTRIB_ID"));
				map.put("FIELD_ID", r.get("FIELD_ID"));
			}
			else
				logg.log(Level.INFO, "Id Details are not mapped ... Template Category Id : " + templateCategoryId + "... Custom Id : " + customId + ".. Attribute Id : " + attributeId + "... Field Id : " + fieldId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Returns the largest FIELD_ID in the custom field range through a MAX select over a direct
	 * connection, or null when no custom field exists or the query fails. The data set and
	 * connection are closed in finally in every case.
	 */
	public static Long getMaxCustomFieldId() {
		Long fieldId = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// custom field ids lie in (minCustomFieldId - 1, maxCustomFieldId]
			Criteria crit = new Criteria(Column.getColumn("FcFields", "FIELD_ID"),FcExecuteActionConstants.maxCustomFieldId, 7);
			crit = crit.and(new Criteria(Column.getColumn("FcFields", "FIELD_ID"),
					Long.valueOf(FcExecuteActionConstants.minCustomFieldId.longValue() - 1L), 5));

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("FcFields"));
			Column col = Column.getColumn("FcFields", "FIELD_ID").maximum();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			// The MAX select yields a single row whose value is null when the range is empty, and
			// fieldId then stays null.
			while(dataSet.next()) {
				if(dataSet.getValue(1) != null) {
					fieldId = (Long) dataSet.getValue(1);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return fieldId;
	}

	/**
	 * Wraps componentId into a DEFAULT_COMPONENT_ID condition and defers to the general lookup.
	 */
	public static Long getFieldIdFromComponentId(Long templateCategoryId, int componentId) {

		Criteria criteria = new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(componentId), 0);
		return getFieldIdFromComponentId(templateCategoryId, criteria);
	}

	/**
	 * Joins the category's field mappings to FcFields through a column criterion and adds the
	 * caller's FcFields condition. Returns the FIELD_ID of the first matching row from the cache,
	 * or null when none matches or the read fails.
	 */
	public static Long getFieldIdFromComponentId(Long templateCategoryId, Criteria c) {
		Long fieldId = null;
		try {

			Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
			criteria=criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"),							
					Column.getColumn("FcFields","FIELD_ID"), 0));

			criteria=criteria.and(c);
			DataObject dataObj = CommonUtil.getCachedPersistence().get("FcTemplateCategoryToFields", criteria);
			if (	!dataObj.isEmpty() )  {
				Row fieldRow =	dataObj.getFirstRow("FcTemplateCategoryToFields");
				fieldId=(Long)(fieldRow.get("FIELD_ID"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return fieldId;
	}

	public static Long getMailBoxServerAttrFieldId(Long templateCategoryId)  {
		return getFieldIdFromComponentId(templateCategoryId, 43);
	}

	/**
	 * Either of the two component ids qualifies; when both exist, the first row read decides.
	 */
	public static Long getMailBoxStoreAttrFieldId(Long templateCategoryId)  {
		Criteria criteria = new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(44), 0);
		criteria=criteria.or(new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(49), 0));
		return getFieldIdFromComponentId(templateCategoryId, criteria);
	}

	public static Long getArchiveMailboxAttrFieldId(Long templateCategoryId)  {
		return getFieldIdFromComponentId(templateCategoryId, 75);
	}

	/**
	 * Maps each requested component id to the field of the category that uses it as its default
	 * component, restricted by IAMAPP_ID to ACTIVE_DIRECTORY_APPID. One read fetches the fields,
	 * and each component is then matched in memory. Components without a field are left out of the
	 * table, and componentIds must hold Integer values because of the cast.
	 */
	public static Hashtable<Integer, Long> getFieldIdsFromComponentIds(Long templateCategoryId, ArrayList componentIds) {
		Hashtable<Integer, Long> ret = null;
		try {
			ret = new Hashtable<Integer, Long>();
			Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
			criteria=criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"),							
					Column.getColumn("FcFields","FIELD_ID"), 0));
			criteria=criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","IAMAPP_ID"),							
					ACTIVE_DIRECTORY_APPID, 0));
			DataObject dataObj = CommonUtil.getPersistence().get("FcFields", criteria);
			for (int i=0; i<componentIds.size(); i++) {
				int componentId = (Integer) componentIds.get(i);
				Criteria crit = new Criteria(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"),Integer.valueOf(componentId), 0);
				Row fieldRow = dataObj.getRow("FcFields", crit);
				if(fieldRow != null) {
					ret.put(componentId, (Long) fieldRow.get("FIELD_ID"));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Maps each LDAP name to the field of the category whose attribute has that name, restricted
	 * to ACTIVE_DIRECTORY_APPID. One joined read covers the category, and names with no matching
	 * row are left out.
	 */
	public static Hashtable<String , Long> getFieldIdFromLDAPNames(Long templateCategoryId, ArrayList<String> ldapNames) {
		Hashtable<String, Long> ret = null;
		try {
			ret = new Hashtable<String, Long>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
			Criteria c = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
			c=c.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields","IAMAPP_ID"),							
					ACTIVE_DIRECTORY_APPID, 0));
			Criteria criteria=new Criteria(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"),
					Column.getColumn("FcFieldToAttributes","FIELD_ID"), 0);
			Join join1 = new Join("FcTemplateCategoryToFields","FcFieldToAttributes",criteria,2);
			sq.addJoin(join1);

			criteria=new Criteria(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"),
					Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 0);
			join1 = new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,2);
			sq.addJoin(join1);	      
			sq.setCriteria(c);
			sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"));
			sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields","FIELD_ID"));
			sq.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
			sq.addSelectColumn(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			for (int i = 0; i < ldapNames.size(); i++) {
				String ldapName = ldapNames.get(i);
				Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),ldapName, 0);
				Row fieldRow = dataObj.getRow("FcFieldToAttributes", crit);
				if(fieldRow != null) {
					ret.put(ldapName, (Long) fieldRow.get("FIELD_ID"));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;	
	}

	/**
	 * Resolves a mail server's display name from its legacy DN; null when it is unknown, which is
	 * logged at INFO, or on failure.
	 */
	public static String getMailBoxServerName(String serverDN) {
		String displayName = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExchangeServers","LEGACY_EXCHANGE_DN"), serverDN, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMExchangeServers", crit);

			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMExchangeServers");
				displayName = (String)r.get("SERVER_NAME");
			}
			else
				logg.log(Level.INFO, "Mail Box Server is not available in DB... Server DN : " + serverDN);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}

	/**
	 * Same lookup for a mailbox store by its distinguished name.
	 */
	public static String getMailBoxStoreName(String storeDN) {
		String displayName = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxStores","STORE_DISTINGUISHED_NAME"), storeDN, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMMailBoxStores", crit);

			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMMailBoxStores");
				displayName = (String)r.get("STORE_NAME");
			}
			else
				logg.log(Level.INFO, "Mail Box Store is not available in DB... Store DN : " + storeDN);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}

	/**
	 * Lists {legacyExchangeDN, exchVersion} for every stored server of the domain. For an AD
	 * domain it appends the domain's automatic mail server from DomainInfoCache when that entry
	 * has a SERVER_DN. Other domains keep an empty table, so no extra entry is added.
	 */
	public static JSONArray getMailBoxServerDetailsList(String domainName) 
	{
		JSONArray exchangeServerDetailsList = new JSONArray();
		try 
		{			
			SelectQuery query    = new SelectQueryImpl(Table.getTable("ADSMExchangeServers"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMExchangeServers","DOMAIN_NAME"), domainName, 0));
			query.addSelectColumn(Column.getColumn("ADSMExchangeServers", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it        = dataObj.getRows("ADSMExchangeServers");
			Row row            = null;
			while (it.hasNext()) 
			{
				row = (Row)it.next();
				String legacyExchangeDN   = (String)row.get("LEGACY_EXCHANGE_DN");
				String version   = (String)row.get("VERSION");
				JSONObject exchServerDet = new JSONObject();
				exchServerDet.put("legacyExchangeDN", legacyExchangeDN);
				exchServerDet.put("exchVersion",version);
				exchangeServerDetailsList.put(exchServerDet);
			}
			Hashtable autoMailServerDet = new Hashtable();
			if(FcLayoutUtil.getIsADDomain(domainName)){
				autoMailServerDet          = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
			}
			if(autoMailServerDet.get("SERVER_DN") != null)
			{
				JSONObject exchServerDet = new JSONObject();
				exchServerDet.put("legacyExchangeDN", (String)autoMailServerDet.get("SERVER_DN"));
				exchServerDet.put("exchVersion",(String)autoMailServerDet.get("EXCH_VERSION"));
				exchangeServerDetailsList.put(exchServerDet);
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return exchangeServerDetailsList;
	}

	/**
	 * Lists {dagDN, legacyExchangeDN} pairs for the domain's DAGs, taking the first mapped server
	 * of each DAG; when the login has allowed-server mappings, only pairs whose server is allowed
	 * are kept.
	 */
	public static JSONArray getDagVsServerDetailsList(String domainName, Long loginId) 
	{
		JSONArray dagVserverDetailsList = new JSONArray();
		ArrayList<String> allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domainName, loginId);
		boolean isAllowedExchangeDNAvailable = allowedExchangeDN.size() > 0;
		try
		{
			Table table = Table.getTable("ADSMDAGDetails");
			Table joinTable = Table.getTable("ADSMDAGToExchServersMapping");
			Table joinTable2 = Table.getTable("ADSMExchangeServers");

			SelectQuery selectQuery = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn("ADSMDAGDetails", "DOMAIN_NAME"), domainName, 0);
			selectQuery.addJoin(new Join(table, joinTable, new String[] {"DAG_ID"}, new String[] { "DAG_ID" }, 2));
			selectQuery.addJoin(new Join(joinTable, joinTable2, new String [] {"DOMAIN_EXCHANGE_SERVER_ID"}, new String[] {"DOMAIN_EXCHANGE_SERVER_ID"}, 2));

			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);

			Row dagRow = null, dagServersMappingRow = null, serverRow = null;
			Iterator dags = dataObj.getRows("ADSMDAGDetails");

			while (dags.hasNext()){
				dagRow = (Row)dags.next();
				criteria = new Criteria(Column.getColumn("ADSMDAGToExchServersMapping", "DAG_ID"),dagRow.get("DAG_ID"), 0);
				Iterator mappings = dataObj.getRows("ADSMDAGToExchServersMapping",criteria);

				// Only the first mapping row of a DAG is used, so a DAG with three servers
				// contributes at most one pair.
				if(mappings.hasNext()) {
					dagServersMappingRow = (Row)mappings.next();

					criteria = new Criteria(Column.getColumn("ADSMExchangeServers", "DOMAIN_EXCHANGE_SERVER_ID"),dagServersMappingRow.get("DOMAIN_EXCHANGE_SERVER_ID"), 0);
					Iterator mailServerObj = dataObj.getRows("ADSMExchangeServers",criteria);

					if(mailServerObj.hasNext()){
						JSONObject exchServerDet = new JSONObject();
						serverRow = (Row)mailServerObj.next();
						String legacyDN = (String) serverRow.get("LEGACY_EXCHANGE_DN");

						exchServerDet.put("dagDN", (String)dagRow.get("DAG_DISTINGUISHED_NAME"));
						exchServerDet.put("legacyExchangeDN", legacyDN);

						// with no server restriction for the login every server is listed
						if(!isAllowedExchangeDNAvailable){
							dagVserverDetailsList.put(exchServerDet);
						}
						else if(allowedExchangeDN.contains(legacyDN)){
							dagVserverDetailsList.put(exchServerDet);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return dagVserverDetailsList;
	}

	public static Long getStorageLimitsAttrFieldId(Long templateCategoryId) {
		return getFieldIdFromComponentId(templateCategoryId, 22);
	}

	/**
	 * Finds a field in the category's default layout. Tabs down to layout fields are linked by
	 * column criteria and restricted to sub-tabs of subTabType and to the caller's condition c.
	 * Returns the FIELD_ID of the first matching layout field, or null when none matches or the
	 * read fails.
	 */
	public static Long getComponentFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb, Criteria c) {
		try {
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
			Criteria crit = new Criteria(Column.getColumn("FcLayoutTab","LAYOUT_ID"), defaultLayoutId, 0); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutTab","TAB_ID"), Column.getColumn("FcLayoutSubTabGroup","TAB_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutSubTabGroup","SUB_TAB_GROUP_ID"), Column.getColumn("FcLayoutSubTab","SUB_TAB_GROUP_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutSubTab","SUB_TAB_ID"), Column.getColumn("FcLayoutFieldGroups","SUB_TAB_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutFieldGroups","FIELD_GROUP_ID"), Column.getColumn("FcLayoutFields","FIELD_GROUP_ID"), 0)); 
			crit = crit.and(new Criteria(Column.getColumn("FcLayoutSubTab","SUB_TAB_TYPE"), subTabType, 0));
			crit = crit.and(c);
			ArrayList tableList = new ArrayList();
			tableList.add("FcLayoutTab");
			tableList.add("FcLayoutSubTabGroup");
			tableList.add("FcLayoutSubTab");
			tableList.add("FcLayoutFieldGroups");
			tableList.add("FcLayoutFields");
			
			DataObject dataObj = CommonUtil.getPersistence().get(tableList, crit);

			if(dataObj.isEmpty()) {	
				return null;
			}
			Row row = dataObj.getFirstRow("FcLayoutFields");
			return (Long)row.get("FIELD_ID");	
			
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Either of the two component ids counts as a proxy-address field in sub-tabs of subTabType.
	 */
	public static Long getProxyAddressesFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
		Criteria c = new Criteria(Column.getColumn("FcLayoutFields","COMPONENT_ID"), Integer.valueOf(11), 0);
		c = c.or(new Criteria(Column.getColumn("FcLayoutFields","COMPONENT_ID"), Integer.valueOf(58), 0));
		return getComponentFieldId(templateCategoryId, subTabType, rb, c);
	}

	public static Long getMsExchPoliciesExcludedFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
		// The sub-query selects the field ids mapped to the msExchPoliciesExcluded attribute; the
		// outer lookup then finds such a field in the default layout.
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
		Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"),
				Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 0);
		Join join = new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,2);
		subQuery.addJoin(join);
		subQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes", "FIELD_ID"));
		Criteria subQueryCrit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"), "msExchPoliciesExcluded", 0);
		subQuery.setCriteria(subQueryCrit);
		DerivedColumn column = new DerivedColumn("FcFieldToAttributes", subQuery);
		// layout field whose FIELD_ID is in the sub-query result
		Criteria resultCrit = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), column, 8);
		return getComponentFieldId(templateCategoryId, subTabType, rb, resultCrit);
	}

        public static Long getExchOnlineAdditionalEmailAddressesFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
                // Same sub-query pattern for the EmailAddresses attribute, limited to attributes
                // of IAMAPP_ID 3.
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
                Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes", "ATTRIB_ID"), Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),QueryConstants.EQUAL);
                Join join =new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,Join.INNER_JOIN);
                subQuery.addJoin(join);        
                subQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
                Criteria subQueryCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), "EmailAddresses", QueryConstants.EQUAL);
                subQueryCrit = subQueryCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IAMAPP_ID"),3,QueryConstants.EQUAL));
                subQuery.setCriteria(subQueryCrit);
                DerivedColumn column = new DerivedColumn("FcFieldToAttributes", subQuery);
                Criteria resultCrit = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), column, QueryConstants.IN);
                return getComponentFieldId(templateCategoryId, subTabType, rb, resultCrit);
        }        

        public static Long getExchOnlineProxyAddressesFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
                // Same pattern for the O365ProxyAddresses attribute of IAMAPP_ID 3.
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
                Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes", "ATTRIB_ID"), Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),QueryConstants.EQUAL);
                Join join =new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,Join.INNER_JOIN);
                subQuery.addJoin(join);        
                subQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
                Criteria subQueryCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), "O365ProxyAddresses", QueryConstants.EQUAL);
                subQueryCrit = subQueryCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IAMAPP_ID"),3,QueryConstants.EQUAL));
                subQuery.setCriteria(subQueryCrit);
                DerivedColumn column = new DerivedColumn("FcFieldToAttributes", subQuery);
                Criteria resultCrit = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), column, QueryConstants.IN);
   
                // For the user modification category the sub-tab type is replaced by a fixed
                // value, whatever the caller passed.
                if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
                    subTabType="Office365";
                }

                return getComponentFieldId(templateCategoryId, subTabType, rb, resultCrit);
        }

        /**
         * Scans every field in the form container and returns, in container order, those whose
         * component id equals componentId; on failure, the ones found so far.
         */
        public static ArrayList<FcLayoutField> getFieldForComponentId(FcFormDataContainer fcFormDataContainer, int componentId) {
            ArrayList<FcLayoutField> fieldList = new ArrayList<FcLayoutField>();
            try {
                Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
                while(e.hasMoreElements()) {
                    FcLayoutField fcField = e.nextElement();
                    long currComponentId = fcField.getComponentId();
                    if(currComponentId == componentId) {
                        fieldList.add(fcField);
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return fieldList;
        }

        /**
         * Returns the DOMAIN_NAME of a layout; null when the column is null, and "" when the
         * layout is missing or the read fails.
         */
        public static String getLayoutDomainName(Long layoutId){
            String domainName = "";
            try{
                Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                DataObject dataObj =CommonUtil.getPersistence().get("FcLayout", criteria);
                Row row = dataObj.getFirstRow("FcLayout");
                domainName = (String) row.get("DOMAIN_NAME");
            }catch(Exception e){
                e.printStackTrace();
            }
            return domainName;
        }

        /**
         * Shorthand that checks result-data mappings.
         */
        public static boolean isAllLayoutsAuthorized(Long loginId, Long templateCategoryId){
            return isAllLayoutsAuthorized(loginId, templateCategoryId, false);
        }

        /**
         * Returns IS_ALL_SELECTED of the login's all-layout mapping for the category; isHDTEdit
         * picks USER_DATA rows instead of RESULT_DATA rows. A missing mapping row makes the lookup
         * throw and gives false.
         */
        public static boolean isAllLayoutsAuthorized(Long loginId, Long templateCategoryId, Boolean isHDTEdit){
            boolean isAllSelected = false;
            try{
                Criteria criteria =new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
                if(isHDTEdit){
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
                }else{
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
                }
                DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
                Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping");
                isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
            }catch(Exception e){
                e.printStackTrace();
            }
            return isAllSelected;
        }

        /**
         * Template for a category with nothing authorized: isAllSelected false, an empty
         * defaultLayoutId and an empty layoutList.
         */
        public static JSONObject getUncheckedLayouts(){
            JSONObject layoutListObj = new JSONObject();
            try {
                layoutListObj.put("isAllSelected", false);
                layoutListObj.put("defaultLayoutId","");
                layoutListObj.put("layoutList",new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layoutListObj;
        }

        /**
         * Builds the nothing-authorized structure for users and groups, each with creation and
         * modification entries.
         */
        public static JSONObject getAllLayoutsUnchecked(Long loginId){
            JSONObject layoutsJSONObj = new JSONObject();
            try {
                JSONObject userLayoutsObj = new JSONObject();
                JSONObject groupLayoutsObj = new JSONObject();
                
                userLayoutsObj.put("creation", getUncheckedLayouts());
                userLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("user", userLayoutsObj);
                
                groupLayoutsObj.put("creation", getUncheckedLayouts());
                groupLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("group", groupLayoutsObj);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return layoutsJSONObj;
        }

         /**
          * Builds the nothing-authorized structure for every object type as JSON text; dlGroup and
          * linked have a creation entry only.
          */
         public static String  getAllAuthorizedLayoutsUnchecked(Long loginId){
            JSONObject layoutsJSONObj = new JSONObject();
            try {
                JSONObject userLayoutsObj = new JSONObject();
                JSONObject contactLayoutsObj = new JSONObject();
                JSONObject computerLayoutsObj = new JSONObject();
                JSONObject groupLayoutsObj = new JSONObject();
                JSONObject ouLayoutsObj = new JSONObject();
                JSONObject dlGroupLayoutsObj = new JSONObject();
                JSONObject sharedLayoutsObj = new JSONObject();
                JSONObject roomLayoutsObj = new JSONObject();
                JSONObject linkedLayoutsObj = new JSONObject();
                JSONObject equipmentLayoutsObj = new JSONObject();

                userLayoutsObj.put("creation", getUncheckedLayouts());
                userLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("user", userLayoutsObj);
                
                contactLayoutsObj.put("creation", getUncheckedLayouts());
                contactLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("contact", contactLayoutsObj);

                computerLayoutsObj.put("creation", getUncheckedLayouts());
                computerLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("computer", computerLayoutsObj);
                
                ouLayoutsObj.put("creation", getUncheckedLayouts());
                ouLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("OU", ouLayoutsObj);

                groupLayoutsObj.put("creation", getUncheckedLayouts());
                groupLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("group", groupLayoutsObj);

                dlGroupLayoutsObj.put("creation", getUncheckedLayouts());
                layoutsJSONObj.put("dlGroup", dlGroupLayoutsObj);
                
                sharedLayoutsObj.put("creation", getUncheckedLayouts());
                sharedLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("shared", sharedLayoutsObj);
                
                roomLayoutsObj.put("creation", getUncheckedLayouts());
                roomLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("room", roomLayoutsObj);
                
                linkedLayoutsObj.put("creation", getUncheckedLayouts());
                layoutsJSONObj.put("linked", linkedLayoutsObj);
                
                equipmentLayoutsObj.put("creation", getUncheckedLayouts());
                equipmentLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("equipment", equipmentLayoutsObj);

            } catch(Exception e) {
                e.printStackTrace();
            }
            return layoutsJSONObj.toString();
        }

        /* 
            Returns the authorized layouts for the loginId and templateCategoryId in JSON format,
            with the keys "isAllSelected", "defaultLayoutId" and "layoutList".
        */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb){
            // The literal true is a primitive boolean, so Java picks the isLayoutNameReqrd
            // overload without boxing: names are included and isHDTEdit ends up false.
            return getAuthorizedLayouts(loginId, templateCategoryId, rb, true);
        }

        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb, Boolean isHDTEdit){
            // A Boolean argument selects this overload, which always includes layout names.
            return getAuthorizedLayouts(loginId, templateCategoryId, rb, true,isHDTEdit);

        }

        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd){
        	// Includes names as asked and reads result-data mappings.
        	return getAuthorizedLayouts(loginId, templateCategoryId, rb, isLayoutNameReqrd, false);
        }

        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd, Boolean isHDTEdit){
            // Returns {isAllSelected, defaultLayoutId, layoutList} for a login and category, where
            // isHDTEdit picks USER_DATA rows rather than RESULT_DATA rows in both mapping tables.
            // defaultLayoutId is the text of an ArrayList, for example "[12, 15]", or "[]" when
            // empty.
            JSONObject layoutListObj = new JSONObject();
            try{
                JSONArray layoutList = new JSONArray();
                Criteria criteria =new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        	criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
        	if(isHDTEdit){
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
        	}else{
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
        	}
                DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
                boolean isAllSelected =false;
                if(!dataObj.isEmpty()) {
                    Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping");
                    isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
                }
                layoutListObj.put("isAllSelected",isAllSelected);
                ArrayList defaultLayoutId = new ArrayList();
                // When not all layouts are selected, each mapped layout is listed with its id, and
                // with its localized name when asked. It goes into defaultLayoutId only when
                // IS_DEFAULT_LAYOUT is true. The whole FcHDTtoLayoutMapping table is read and
                // filtered in memory.
                if(!isAllSelected) {
                    Criteria crit =new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
                    if(isHDTEdit){
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
                    }else{
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));

                    }
                    DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", (Criteria)null);
                    Iterator it = dataObject.getRows("FcHDTtoLayoutMapping", crit);
                    while(it.hasNext()) {
                        Row row = (Row) it.next();
                        Long layoutId = (Long) row.get("LAYOUT_ID");
                        boolean isDefaultLayout = (Boolean) row.get("IS_DEFAULT_LAYOUT");
                        JSONObject layoutJSONObj = new JSONObject();
                        layoutJSONObj.put("layoutId", layoutId);
                        if(isLayoutNameReqrd){
                            layoutJSONObj.put("layoutName",getLayoutName(layoutId,rb));
                        }
                        if(isDefaultLayout) {
                            defaultLayoutId.add(layoutId);
                        }
                        layoutList.put(layoutJSONObj);
                    }
                }else{
                    // When all are selected, every mapped layout id goes into defaultLayoutId
                    // whatever its flag, and layoutList holds the category's layouts from
                    // getLayoutsForHDT with domain "All", always with names.
                    Criteria crit =new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
                    if(isHDTEdit){
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
                    }else{
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));

                    }
                    DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", (Criteria)null);
                    Iterator it = dataObject.getRows("FcHDTtoLayoutMapping", crit);
                    while(it.hasNext()) {
                        Row row = (Row) it.next();
                        defaultLayoutId.add((Long) row.get("LAYOUT_ID"));
                    }
                    ArrayList<Properties> list = getLayoutsForHDT(templateCategoryId, loginId, "All", "");
                    for(Properties prop : list) {
                        JSONObject layoutJSONObj = new JSONObject();
                        layoutJSONObj.put("layoutName",rb.getString(prop.getProperty("LAYOUT_NAME")));
                        layoutJSONObj.put("layoutId",prop.get("LAYOUT_ID"));
                        layoutList.put(layoutJSONObj);
                    }
                }
                layoutListObj.put("defaultLayoutId", defaultLayoutId.toString());
                layoutListObj.put("layoutList", layoutList);
            }catch(Exception e){
                e.printStackTrace();
            }
            return layoutListObj;
        }

        /* 
            Returns the authorized layouts for the loginId and templateCategoryId in JSON format.
        */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd, String[] domainName){
            return getAuthorizedLayouts(loginId, templateCategoryId, rb, isLayoutNameReqrd, domainName, false);

        }

	/**
	 * Domain-aware form of the login lookup. Mapped layouts are joined with FcLayout and kept when
	 * their domain is among domainName or null. In the not-all branch, layouts are sorted by name
	 * and each name is localized from the joined row. In the all branch, every mapped id goes into
	 * defaultLayoutId and layoutList comes from getLayoutsForHDT for those domains.
	 */
	public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd,String[] domainName,Boolean isHDTEdit){
			JSONObject layoutListObj = new JSONObject();
		try{
			JSONArray layoutList = new JSONArray();
			
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","LOGIN_ID"), loginId,0);
			criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"), templateCategoryId,0));
			if(isHDTEdit)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
			}
			DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
			
			boolean isAllSelected = false;
			if (!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping");
				isAllSelected = ((Boolean)r.get("IS_ALL_SELECTED")).booleanValue();
			}
			layoutListObj.put("isAllSelected", isAllSelected);
			ArrayList defaultLayoutId = new ArrayList();
			if(!isAllSelected)
			{
				Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
				if(isHDTEdit)
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
				}
				
				// The cast to Object passes the whole String array as the criterion value.
				Criteria domainCrit = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), (Object)domainName, 8);
				domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, 0));
				crit= crit.and(domainCrit);
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.addSortColumn(new SortColumn("FcLayout","LAYOUT_NAME",true));
				query.addJoin(new Join ("FcLayout","FcHDTtoLayoutMapping", new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"}, 2));
				query.setCriteria(crit);
				
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				Iterator it = dataObject.getRows("FcHDTtoLayoutMapping");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					Long layoutId = (Long) row.get("LAYOUT_ID");
					boolean isDefaultLayout = ((Boolean) row.get("IS_DEFAULT_LAYOUT")).booleanValue();
					JSONObject layoutJSONObj = new JSONObject();
					layoutJSONObj.put("layoutId", layoutId);
					if(isLayoutNameReqrd) {
						Criteria crit1 = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
					    Row r1 = dataObject.getRow("FcLayout",crit1);
						layoutJSONObj.put("layoutName", rb.getString((String)r1.get("LAYOUT_NAME")));
						
					}
					if(isDefaultLayout) {
						defaultLayoutId.add(layoutId);
					}
					
					layoutList.put(layoutJSONObj);
				}
			}else {
				
				Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
				if(isHDTEdit)
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
				}

				Criteria domainCrit = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), (Object)domainName, 8);
				domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, 0));
				crit= crit.and(domainCrit);


				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.addJoin(new Join ("FcLayout","FcHDTtoLayoutMapping", new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"}, 2));
				query.setCriteria(crit);
				
								
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				Iterator it = dataObject.getRows("FcHDTtoLayoutMapping");
				
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					
					defaultLayoutId.add((Long) row.get("LAYOUT_ID"));
				}
				ArrayList<Properties> list = getLayoutsForHDT(templateCategoryId, loginId,domainName,"");
				for(Properties prop:list) {
					JSONObject layoutJSONObj = new JSONObject();
					layoutJSONObj.put("layoutName", rb.getString(prop.getProperty("LAYOUT_NAME")));
					layoutJSONObj.put("layoutId", prop.get("LAYOUT_ID"));
					layoutList.put(layoutJSONObj);
				}
			}
 			 
			layoutListObj.put("defaultLayoutId", defaultLayoutId.toString());
			layoutListObj.put("layoutList", layoutList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return layoutListObj;
	}

	/**
	 * Shorthand that reads result-data mappings.
	 */
	public static String getAllAuthorizedLayouts(Long loginId,AdventNetResourceBundle rb,String[] domainName){
		return getAllAuthorizedLayouts(loginId,rb,domainName,false);
	}

	/*
	 * {
	 * 		"user": {
	 * 				"creation" : {
	 *						"isAllSelected":boolean,
	 * 						"defaultLayoutId" : "<Default layout id as string separated by comma>",
	 * 						"layoutList" : [ {
	 * 										"layoutName" :<layout name>,
	 * 										"layoutId" : <layoutId>
	 * 										} ]												
	 * 					}
	 * 		}
	 * }
	 */
	public static String getAllAuthorizedLayouts(Long loginId,AdventNetResourceBundle rb,String[] domainName,Boolean isHDTEdit){
		// Fills the structure shown above for user, contact, computer, OU and group templates,
		// each with creation and modification, for the given domains. Returns it as JSON text;
		// object types filled before an exception are still present.
		JSONObject layoutsJSONObj =new JSONObject();
		try{
			JSONObject userLayoutsObj =new JSONObject();
			JSONObject contactLayoutsObj =new JSONObject();
			JSONObject computerLayoutsObj =new JSONObject();
			JSONObject groupLayoutsObj =new JSONObject();
			JSONObject ouLayoutsObj =new JSONObject();
			
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			userLayoutsObj.put("creation", userCreationTemplatesObj);
			
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			userLayoutsObj.put("modification", userModificationTemplatesObj);
			
			
			layoutsJSONObj.put("user", userLayoutsObj);
			
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);
			
			JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			contactLayoutsObj.put("modification", contactModificationTemplatesObj);
			
			layoutsJSONObj.put("contact", contactLayoutsObj);
			
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.computerCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);
			
			JSONObject computerModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.computerModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			computerLayoutsObj.put("modification", computerModificationTemplatesObj);
		
			
			layoutsJSONObj.put("computer", computerLayoutsObj);
			
			JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			ouLayoutsObj.put("creation", ouCreationTemplatesObj);
			
			JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			ouLayoutsObj.put("modification", ouModificationTemplatesObj);
			
			layoutsJSONObj.put("OU", ouLayoutsObj);
			
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);
			
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);
			
			layoutsJSONObj.put("group", groupLayoutsObj);
			
		}catch(Exception  e){
			e.printStackTrace();
		}
		return layoutsJSONObj.toString();
	}

	/**
	 * Shorthand with isHDTEdit false and an empty direct-user list, so every login is matched on
	 * result-data rows.
	 */
	public static Hashtable getAuthorizedLayouts(Long[] loginIds,AdventNetResourceBundle rb) {
		return getAuthorizedLayouts(loginIds,rb,false,new ArrayList());
	}

	/**
	 * Shorthand that takes the direct-user list from TechnicianDataHandler.
	 */
	public static Hashtable getAuthorizedLayouts(Long[] loginIds,AdventNetResourceBundle rb,Boolean isHDTEdit) {
		return getAuthorizedLayouts(loginIds,rb,isHDTEdit,TechnicianDataHandler.getDirectUsers());
	}

	/**
	 * Maps each login to a table of domain, then template category label, then comma-separated
	 * layout names. Logins with no all-layout rows, or whose rows all select every layout, get an
	 * empty table. The rest are expanded by getAllLayoutList using per-category all-selected
	 * flags.
	 */
	public static Hashtable getAuthorizedLayouts(Long[] loginIds,AdventNetResourceBundle rb,Boolean isHDTEdit,ArrayList directUsersList) {
		Hashtable loginIdVsAllSelected = new Hashtable();
		Hashtable loginIdVsTemplateCategory = new Hashtable();//For HDT
		Hashtable loginIdVsDomainRoles = new Hashtable();
		ArrayList<Long> selectedList = new ArrayList<Long>();
		try {
			Criteria crit = null;
			// For HDT edit, direct users are matched on USER_DATA rows and the other logins on
			// RESULT_DATA rows, OR'ed into one criterion.
			if(isHDTEdit)
			{
				ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
				ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();

				for(Long id:loginIds) {
					if(directUsersList.contains(id)){
						selectedDirectUserArrayList.add(id);
					}else{
						selectedInDirectUserArrayList.add(id);
					}
				}

				Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
				selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);

				Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
				selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);

				Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), selectedDirectUserArray, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));

				crit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), selectedInDirectUserArray, 8);
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));


				crit = crit.or(criteria);
			}else {
				crit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginIds, 8);
				
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));

			}
			DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", crit);

			if (!dataObj.isEmpty())
			{
				Iterator ite = dataObj.getRows("FcHDTtoAllLayoutMapping");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Long loginId = (Long) row.get("LOGIN_ID");
					Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
					boolean isAllSelected = ((Boolean) row.get("IS_ALL_SELECTED")).booleanValue();
					
					// The first row sets the login's flag and any later false row clears it, so a
					// login counts as all-selected only when every category row is. Example: rows
					// {A: true, B: false} leave false.
					if(loginIdVsAllSelected.get(loginId) == null){
						loginIdVsAllSelected.put(loginId, isAllSelected);
					}
					if (((Boolean) loginIdVsAllSelected.get(loginId)).booleanValue() && !isAllSelected) {
						loginIdVsAllSelected.put(loginId, isAllSelected);
					}
					
					// The per-login category flags are kept as well; getAllLayoutList reads them
					// to choose between explicit layouts and all layouts.
					if(loginIdVsTemplateCategory.get(loginId) == null) {
						loginIdVsTemplateCategory.put(loginId,new Hashtable<Long, Boolean>());
					}
					Hashtable templateCategoryVsIsAllSelected = (Hashtable) loginIdVsTemplateCategory.get(loginId);
					templateCategoryVsIsAllSelected.put(templateCategoryId, isAllSelected);
				}
			}
			for(Long loginId : loginIds){
				// A missing or true flag gives an empty table; false sends the login to the
				// detailed listing.
				if(loginIdVsAllSelected.get(loginId) == null || ((Boolean) loginIdVsAllSelected.get(loginId)).booleanValue() ) {
					loginIdVsDomainRoles.put(loginId,new Hashtable<Long, Boolean>());
				}else {
					selectedList.add(loginId);
				}
			}
			if (selectedList.size() > 0) {
				Long[] selectedLoginIds = new Long[selectedList.size()];
				selectedLoginIds = selectedList.toArray(selectedLoginIds);
				loginIdVsDomainRoles.putAll(getAllLayoutList(selectedLoginIds, rb,loginIdVsTemplateCategory));
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return loginIdVsDomainRoles;

	}

	/**
	 * Group counterpart of the login lookup on the group mapping tables, without a TYPE_OF_DATA
	 * condition; groups without rows, or with every category all-selected, get an empty table.
	 */
	public static Hashtable getAuthorizedLayoutsForGroup(Long[] groupIds,AdventNetResourceBundle rb) {
		Hashtable groupIdVsAllSelected = new Hashtable();
		Hashtable groupIdVsTemplateCategory = new Hashtable();//For HDT
		Hashtable groupIdVsDomainRoles = new Hashtable();
		ArrayList<Long> selectedList = new ArrayList<Long>();
		try {
			Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"), groupIds, 8);
			DataObject dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", crit);

			if (!dataObj.isEmpty())
			{
				Iterator ite = dataObj.getRows("FcHDTGroupToAllLayoutMapping");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Long groupID = (Long) row.get("GROUP_ID");
					Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
					boolean isAllSelected = ((Boolean) row.get("IS_ALL_SELECTED")).booleanValue();
					
					if(groupIdVsAllSelected.get(groupID) == null){
						groupIdVsAllSelected.put(groupID, isAllSelected);
					}
					if (((Boolean) groupIdVsAllSelected.get(groupID)).booleanValue() && !isAllSelected) {
						groupIdVsAllSelected.put(groupID, isAllSelected);
					}
					
					if(groupIdVsTemplateCategory.get(groupID) == null) {
						groupIdVsTemplateCategory.put(groupID,new Hashtable<Long, Boolean>());
					}
					Hashtable templateCategoryVsIsAllSelected = (Hashtable) groupIdVsTemplateCategory.get(groupID);
					templateCategoryVsIsAllSelected.put(templateCategoryId, isAllSelected);
				}
			}
			for(Long groupID : groupIds){
				if(groupIdVsAllSelected.get(groupID) == null || ((Boolean) groupIdVsAllSelected.get(groupID)).booleanValue() ) {
					groupIdVsDomainRoles.put(groupID,new Hashtable<Long, Boolean>());
				}else {
					selectedList.add(groupID);
				}
			}
			if (selectedList.size() > 0) {
				Long[] selectedGroupIds = new Long[selectedList.size()];
				selectedGroupIds = selectedList.toArray(selectedGroupIds);
				groupIdVsDomainRoles.putAll(getAllLayoutListForADMPGroup(selectedGroupIds, rb,groupIdVsTemplateCategory));
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return groupIdVsDomainRoles;

	}

	/**
	 * Groups read the group mapping table and their ADMP group domain list.
	 */
	public static Hashtable getAllLayoutListForADMPGroup(Long[] groupIds,AdventNetResourceBundle rb,Hashtable templateCategoryVsIsAllSelected) {
		return getAllLayoutList(groupIds,rb,templateCategoryVsIsAllSelected,false,"Group");
	}

	/**
	 * User form reading result-data mappings.
	 */
	public static Hashtable getAllLayoutList(Long[] loginIds,AdventNetResourceBundle rb,Hashtable templateCategoryVsIsAllSelected) {
		return getAllLayoutList(loginIds,rb,templateCategoryVsIsAllSelected,false);
	}

	/**
	 * User form with the caller's isHDTEdit.
	 */
	public static Hashtable getAllLayoutList(Long[] loginIds,AdventNetResourceBundle rb,Hashtable templateCategoryVsIsAllSelected, Boolean isHDTEdit) {
		return getAllLayoutList(loginIds, rb, templateCategoryVsIsAllSelected, isHDTEdit, "User");
	}

	/**
	 * Builds, for each login or group id, the layouts assigned to every
	 * template category together with the domain names tied to them.
	 */
	public static Hashtable getAllLayoutList(Long[] loginIds,
			AdventNetResourceBundle rb,
			Hashtable templateCategoryVsIsAllSelected, Boolean isHDTEdit,
			String objectClass) {

		// Builds id, then domain, then category label, then layout names, for logins or groups
		// (objectClass "User" or "Group"). Mapping rows are grouped by id and category, and a
		// category flagged all-selected expands to every layout of that category from
		// getAllLayouts. Each category label is then filled through setDomainNameVsLayoutName, so
		// a layout without a domain appears under every domain configured for the id. A failure
		// returns what was built so far.
		Connection con = null;
		DataSet ds = null;
		String query = "";
		Hashtable loginIdVsTemplateCategory = new Hashtable();
		Hashtable loginIdVsDomainLayout = new Hashtable();
		Hashtable categoryVsLayout = new Hashtable();
		Hashtable layoutVsDomain = new Hashtable();

		// Groups read FcHDTGroupToLayoutMapping by GROUP_ID; users read FcHDTtoLayoutMapping by
		// LOGIN_ID and also filter on TYPE_OF_DATA.
		String tableName = "FcHDTtoLayoutMapping";
		String refcolumn = "LOGIN_ID";

		if (objectClass.equalsIgnoreCase("Group")) {
			tableName = "FcHDTGroupToLayoutMapping";
			refcolumn = "GROUP_ID";
		}

		try {
			Criteria cri = new Criteria(Column.getColumn(tableName, refcolumn),
					loginIds, 8);

			if (objectClass.equalsIgnoreCase("User") && isHDTEdit) {
				cri = cri.and(new Criteria(Column.getColumn(
						"FcHDTtoLayoutMapping", "TYPE_OF_DATA"),
						DelegationUtil.USER_DATA, 0));
			} else if (objectClass.equalsIgnoreCase("User")) {
				cri = cri.and(new Criteria(Column.getColumn(
						"FcHDTtoLayoutMapping", "TYPE_OF_DATA"),
						DelegationUtil.RESULT_DATA, 0));
			}

			DataObject dataObj = CommonUtil.getPersistence().get(tableName, cri);
			// getAllLayouts fills categoryVsLayout (category to layout ids) and layoutVsDomain
			// (layout id to name and domain), leaving out the three built-in templates.
			getAllLayouts(categoryVsLayout, layoutVsDomain, rb);

			if (!dataObj.isEmpty()) {
				Row row = null;
				Iterator ite = dataObj.getRows(tableName);
				while (ite.hasNext()) {
					row = (Row) ite.next();

					Long loginId = (Long) row.get(refcolumn);
					Long category = (Long) (row.get("TEMPLATE_CATEGORY_ID"));
					Long layoutid = (Long) row.get("LAYOUT_ID");
					Boolean allselected = (Boolean) row.get("IS_DEFAULT_LAYOUT");

					if (loginIdVsTemplateCategory.get(loginId) == null) {
						loginIdVsTemplateCategory.put(loginId, new Hashtable());
					}

					Hashtable templateCategoryVsLayoutId = (Hashtable) loginIdVsTemplateCategory
							.get(loginId);
					if (templateCategoryVsLayoutId.get(category) == null) {
						templateCategoryVsLayoutId.put(category,
								new ArrayList<Long>());
					}
					ArrayList<Long> layoutids = (ArrayList) templateCategoryVsLayoutId
							.get(category);
					// The caller's per-category all-selected flag decides: true appends every
					// layout of the category, false appends only this row's layout. Example: a
					// category flagged true with layouts [20, 21] gives [20, 21] even if only 20
					// is mapped.
					Hashtable templateCategFlags = (Hashtable) templateCategoryVsIsAllSelected
							.get(loginId);
					allselected = (Boolean) templateCategFlags.get(category);
					if (allselected) {
						layoutids.addAll((ArrayList) categoryVsLayout
								.get(category));
					} else {
						layoutids.add(layoutid);
					}
				}
			}
			for (Long loginId : loginIds) {

				Hashtable templateCategoryVsLayoutId = (Hashtable) loginIdVsTemplateCategory
						.get(loginId);
				Hashtable templateCategFlags = (Hashtable) templateCategoryVsIsAllSelected
						.get(loginId);
				ArrayList<Long> layoutids = new ArrayList<Long>();
				// An id with mapping rows lists each category from its explicit layouts, else from
				// all layouts when flagged, else none.
				if (templateCategoryVsLayoutId != null) {
					ArrayList<String> configuredDomains = new ArrayList<String>();
					if (objectClass.equalsIgnoreCase("Group")) {
						configuredDomains = ADMPGroupDelegationUtil
								.getADMPGroupVSDomainList(loginId);
					} else if (objectClass.equalsIgnoreCase("User")) {
						configuredDomains = HDTDomainHandler
								.getDomainNamesList(loginId);
					}

					// Each category below repeats this three-way choice and passes its localized
					// label as the key under each domain.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.userCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.userCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_creation_template"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.userModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.userModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_modification_template"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.contactCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.contactCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_creation_template"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.contactModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.contactModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_modification_template"), layoutids,
							layoutVsDomain, configuredDomains);
					
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.computerCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.computerCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.computerCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.computer_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.computerModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.computerModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.computerModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.computer_modification_template"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.groupCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.groupCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.groupModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.groupModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_modification_template"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.ouCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.ouCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);
					
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.ouModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.ouModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_modification_template"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.dl_group_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_modification_templates"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lk_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_modification_templates"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_modification_templates"),
							layoutids, layoutVsDomain, configuredDomains);
				} else {
					// An id with no mapping rows lists only the categories flagged all-selected,
					// each with all of its layouts.
					ArrayList<String> configuredDomains = new ArrayList<String>();

					if (objectClass.equalsIgnoreCase("User")) {
						configuredDomains = HDTDomainHandler
								.getDomainNamesList(loginId);
					} else if (objectClass.equalsIgnoreCase("Group")) {
						configuredDomains = ADMPGroupDelegationUtil
								.getADMPGroupVSDomainList(loginId);
					}

					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_modification_template"), layoutids,
								layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_modification_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.computerCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.computer_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_modification_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
						// Here, and for linked mailbox creation, an empty configured-domain list
						// is refilled from HDTDomainHandler, for groups as well.
						if (configuredDomains.isEmpty()) {
							configuredDomains = HDTDomainHandler
									.getDomainNamesList(loginId);
						}
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_modification_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.dl_group_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}

					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}

					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_modification_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}

					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)) {
						if (configuredDomains.isEmpty()) {
							configuredDomains = HDTDomainHandler
									.getDomainNamesList(loginId);
						}
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lk_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_modification_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_modification_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return loginIdVsDomainLayout;
		} finally {
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return loginIdVsDomainLayout;
	}

    //Sets domain names and its corresponding layouts in loginIdVsDomainLayout Hashtable 
    private static void setDomainNameVsLayoutName(Long loginId, Hashtable loginIdVsDomainLayout, String templateCategory, ArrayList<Long> list, Hashtable layoutVsDomain, ArrayList<String> configuredDomains) {
        if (loginIdVsDomainLayout.get(loginId) == null) {
            loginIdVsDomainLayout.put(loginId, new Hashtable<String, Hashtable<String, String>>());
        }

        // A layout stored without a domain is filed under every configured domain, and one with a
        // domain only under that domain. Example: domainless layout T with configured domains [d1,
        // d2] adds T under both.
        if (list != null && list.size() > 0) {
            for (Long layoutId : list) {
                Properties prop = (Properties) layoutVsDomain.get(layoutId);
                String domainName = prop.getProperty("DOMAIN_NAME");
                String layoutName = prop.getProperty("LAYOUT_NAME");

                Hashtable domainVsTemplates = (Hashtable) loginIdVsDomainLayout.get(loginId);

                if (domainName.equals("")) {

                    for (String domain : configuredDomains) {
                        setDomainNameForLayouts(domainVsTemplates, domain, templateCategory, layoutName);
                    }
                } else {
                    setDomainNameForLayouts(domainVsTemplates, domainName, templateCategory, layoutName);
                }
            }
        }

    }

    private static void setDomainNameForLayouts(Hashtable domainVsTemplates, String domainName, String templates, String layoutName) {
        // Appends layoutName to the entry for this domain and category label, separated by ", ";
        // the first layout creates the entry. Example: T1 then T2 give "T1, T2".
        if (domainVsTemplates.get(domainName) == null) {
            Hashtable<String, String> templateCategoryVsName = new Hashtable<String, String>();
            templateCategoryVsName.put(templates, layoutName);
            domainVsTemplates.put(domainName, templateCategoryVsName);
        } else {
            Hashtable<String, String> temp = (Hashtable) domainVsTemplates.get(domainName);
            String values = temp.get(templates);
            if (values == null || values.length() == 0) {
                values = layoutName;
            } else {
                values += ", " + layoutName;
            }
            temp.put(templates, values);
        }
    }

    //Collects all layouts except the default ones into the given tables
    public static void getAllLayouts(Hashtable categoryVsLayout, Hashtable layoutVsDomain, AdventNetResourceBundle rb) {
        try {

            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("FcLayout", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("FcLayout");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();

                    Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
                    Long layoutId = (Long) row.get("LAYOUT_ID");
                    String layoutName = (String) row.get("LAYOUT_NAME"); // No I18N
                    String domainName = (String) row.get("DOMAIN_NAME"); // NO I18N

                    // The three built-in template keys are compared case-insensitively with the
                    // stored name and skipped.
                    if (layoutName.equalsIgnoreCase("admp.mgmt.fc_layout.template_name_default_template") == false && layoutName.equalsIgnoreCase("admp.mgmt.fc_layout.template_name_default_bulk_edit_template") == false && layoutName.equalsIgnoreCase("admp.mgmt.fc_layout.template_name_all_fields_template") == false) {

                        if (categoryVsLayout.get(templateCategoryId) == null) {
                            ArrayList<Long> list = new ArrayList<Long>();
                            list.add(layoutId);
                            categoryVsLayout.put(templateCategoryId, list);
                        } else {
                            ArrayList<Long> list = (ArrayList<Long>) categoryVsLayout.get(templateCategoryId);
                            list.add(layoutId);
                        }
                        Properties prop = new Properties();
                        // Names are stored localized, and a null domain is stored as "" so
                        // setDomainNameVsLayoutName can spot domainless layouts.
                        prop.setProperty("LAYOUT_NAME", rb.getString(layoutName));
                        if (domainName == null) {
                            domainName = "";
                        }
                        prop.setProperty("DOMAIN_NAME", domainName);
                        layoutVsDomain.put(layoutId, prop);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param loginId
     * @param rb
     * @return - JSONString which contains the authorized layouts for each object type
     * ("user", "contact", "computer", "OU", "group"), split into "creation" and "modification"
     */
    public static String getAllAuthorizedLayouts(Long loginId, AdventNetResourceBundle rb) {
        // Reads result-data mappings.
        return getAllAuthorizedLayouts(loginId, rb, false);
    }

    /**
     * Fills user, contact, computer, OU and group entries; computer has a creation entry only.
     * Passing the Boolean isHDTEdit selects the overload that always includes layout names.
     */
    public static String getAllAuthorizedLayouts(Long loginId, AdventNetResourceBundle rb,Boolean isHDTEdit) {

        JSONObject layoutsJSONObj = new JSONObject();
        try {
            JSONObject userLayoutsObj = new JSONObject();
            JSONObject contactLayoutsObj = new JSONObject();
            JSONObject computerLayoutsObj = new JSONObject();
            JSONObject groupLayoutsObj = new JSONObject();
            JSONObject ouLayoutsObj = new JSONObject();

            JSONObject userCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userCreationTemplateCategoryId, rb,isHDTEdit);
            userLayoutsObj.put("creation", userCreationTemplatesObj);

            JSONObject userModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userModificationTemplateCategoryId, rb,isHDTEdit);
            userLayoutsObj.put("modification", userModificationTemplatesObj);

            layoutsJSONObj.put("user", userLayoutsObj);

            JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactCreationTemplateCategoryId, rb,isHDTEdit);
            contactLayoutsObj.put("creation", contactCreationTemplatesObj);

            JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactModificationTemplateCategoryId, rb,isHDTEdit);
            contactLayoutsObj.put("modification", contactModificationTemplatesObj);

            layoutsJSONObj.put("contact", contactLayoutsObj);

            JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.computerCreationTemplateCategoryId, rb,isHDTEdit);
            computerLayoutsObj.put("creation", computerCreationTemplatesObj);

            layoutsJSONObj.put("computer", computerLayoutsObj);
            JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouCreationTemplateCategoryId, rb,isHDTEdit);
            ouLayoutsObj.put("creation", ouCreationTemplatesObj);

            JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouModificationTemplateCategoryId, rb,isHDTEdit);
            ouLayoutsObj.put("modification", ouModificationTemplatesObj);
            layoutsJSONObj.put("OU", ouLayoutsObj);
            JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,isHDTEdit);
            groupLayoutsObj.put("creation", groupCreationTemplatesObj);

            JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupModificationTemplateCategoryId, rb,isHDTEdit);
            groupLayoutsObj.put("modification", groupModificationTemplatesObj);
            layoutsJSONObj.put("group", groupLayoutsObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutsJSONObj.toString();
    }

    public static Long[] getAuthorizedLayoutIds(Long templateCategoryId, Long loginId) {
        return getAuthorizedLayoutIds(templateCategoryId,loginId,false);
    }

    /**
     * Returns the mapped layout ids or null. Null covers free and standard editions, all-selected
     * logins, missing mappings and logins with no mapped layout.
     */
    public static Long[] getAuthorizedLayoutIds(Long templateCategoryId, Long loginId,Boolean isHDTEdit) {
        Long[] layoutIds = null;

        JSONObject layoutList = getAuthorizedLayoutIdsJSON(templateCategoryId, loginId,isHDTEdit);
        layoutIds = layoutList.has("layoutIds") ? (Long[]) layoutList.get("layoutIds") : null;

        return layoutIds;
    }

    /**
     * Returns {isAllSelected, layoutIds}, where layoutIds is a Long[] stored as an object in the
     * JSON; free and standard editions skip the lookup and get false with no ids.
     */
    public static JSONObject getAuthorizedLayoutIdsJSON(Long templateCategoryId, Long loginId, Boolean isHDTEdit) {

        JSONObject layoutList = new JSONObject();
        Long[] layoutIds = null;

        layoutList.put("isAllSelected", false);

        try {
            if (!(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense())) {
                Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // NO I18N
                if (isHDTEdit) {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0)); // NO I18N
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0)); // NO I18N
                }
                DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria); // No I18N
                Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping"); // NO I18N
                // A missing all-layout row makes this lookup throw, and the catch leaves
                // isAllSelected false with no ids.
                boolean isAllSelected = (Boolean) r.get("IS_ALL_SELECTED"); // No I18N
                if (isAllSelected) {
                    layoutList.put("isAllSelected", true);
                } else {
                    Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0); // No I18N
                    crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // NO I18N
                    if (isHDTEdit) {
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0)); // NO I18N
                    } else {
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0)); // NO I18N
                    }
                    DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", crit); // No I18N

                    Iterator it = dataObject.getRows("FcHDTtoLayoutMapping"); // No I18N
                    ArrayList l = new ArrayList();
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        l.add(row.get("LAYOUT_ID")); // NO I18N
                    }
                    if (l.size() != 0) {
                        layoutIds = StrUtil.getLongArray(l);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In org.json, putting a null value removes the key, so layoutIds is absent whenever no
        // ids were found; this is why callers test has("layoutIds").
        layoutList.put("layoutIds", layoutIds);
        return layoutList;
    }

    /**
     * Lists the id and raw name of a category's layouts for the given domains or with no domain,
     * with DEFAULT_VALUE tested against the default and hidden behaviour constants. The list is
     * limited to the authorized ids of a login or ADMP group, optionally matched against
     * searchText, and sorted by name.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId, String[] domainNameList, String searchText, boolean isADMPGroup) {
        ArrayList<Properties> list = new ArrayList<Properties>();
        String tableName = "ADSMUserTemplates"; // No I18N

        try {
            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainNameList, 8); // No I18N
            criteria = criteria.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1)); // No I18N

            Long[] layoutIds = null;
            if (isADMPGroup) {
                layoutIds = getAuthorizedLayoutIdsForGroup(templateCategoryId, loginId);
            } else {
                layoutIds = getAuthorizedLayoutIds(templateCategoryId, loginId);
            }
            // null means every layout is allowed
            if (layoutIds != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8)); // No I18N
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout")); // No I18N
            if (searchText != null && !searchText.equals("")) {
                // The search text is wrapped in * so it matches anywhere in the name.
                searchText = "*" + searchText + "*";
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, 2, false)); // No I18N
            }
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true)); // No I18N
            query.addSelectColumn(Column.getColumn("FcLayout", "*")); // No I18N

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("FcLayout"); // No I18N
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("LAYOUT_NAME")); // No I18N
                p.put("LAYOUT_ID", r.get("LAYOUT_ID")); // No I18N
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public static ArrayList<Properties> getLayoutsForADMPGroup(Long templateCategoryId, Long loginId, String[] domainName, String searchText) {
        return getLayoutsForHDT(templateCategoryId, loginId, domainName, searchText, true);
    }

    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId, String[] domainName, String searchText) {
        return getLayoutsForHDT(templateCategoryId, loginId, domainName, searchText, false);
    }

    /**
     * String-domain form. The domain "All" switches the first DOMAIN_NAME condition from a named
     * domain to a null comparison, and layouts with no domain are added in both cases. Only login
     * authorization applies, and the cached FcLayout read is filtered in memory.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId, String domainName, String searchText) {
        ArrayList<Properties> list = new ArrayList<Properties>();
        String tableName = "ADSMUserTemplates"; // No I18N

        try {
            Criteria criteria = null;
            if (domainName != null && domainName.equalsIgnoreCase("All")) {
                criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 1); // No I18N
            } else {
                criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0); // No I18N
            }
            criteria = criteria.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1)); // No I18N

            Long[] layoutIds = getAuthorizedLayoutIds(templateCategoryId, loginId);
            if (layoutIds != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8)); // No I18N
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout")); // No I18N
            if (searchText != null && !searchText.equals("")) {
                searchText = "*" + searchText + "*";
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, 2, false)); // No I18N
            }
            query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true)); // No I18N
            query.addSelectColumn(Column.getColumn("FcLayout", "*")); // No I18N

            // the criteria is applied to the cached rows, not to the query
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dataObj.getRows("FcLayout", criteria); // No I18N
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("LAYOUT_NAME")); // No I18N
                p.put("LAYOUT_ID", r.get("LAYOUT_ID")); // No I18N
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     *
     * @param loginId
     * @return JSONobject -
     *
     * <pre>
     * {
     * 	"defaultLayoutId": 1,
     * 	"layoutList": [
     * 		{
     * 			"layoutId": 1,
     * 			"layoutName": "Default Template"
     * 		}
     * 	],
     * 	"isAllSelected": true
     * }</pre>
     */
    public static JSONObject getAuthorizedUserTemplates(Long loginId, AdventNetResourceBundle rb) {
        // Lists the user templates a login may use from ADSMUserTemplates. With mapped template
        // ids, isAllSelected is false and only those rows are read; with none, or on free and
        // standard editions, every template is listed. Names are localized, and defaultLayoutId is
        // the login's default template.
        JSONObject layoutListObj = new JSONObject();
        JSONArray layoutList = new JSONArray();
        String tableName = "ADSMUserTemplates"; // No I18N

        try {
            Long defaultTemplateId = getDefaultTemplate(loginId);
            Criteria criteria = null;

            Long[] templateIds = getTemplateIds(loginId);
            if (templateIds != null) {
                layoutListObj.put("isAllSelected", false);
                criteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8); // No I18N

            } else {
                layoutListObj.put("isAllSelected", true);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSelectColumn(Column.getColumn(tableName, "*")); // No I18N

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                JSONObject layoutJSONObj = new JSONObject();
                Long templateId = (Long) r.get("TEMPLATE_ID");

                layoutJSONObj.put("layoutId", templateId); //No I18N
                layoutJSONObj.put("layoutName", (String) r.get("TEMPLATE_NAME") == null ? "" : rb.getString((String) r.get("TEMPLATE_NAME")));

                layoutList.put(layoutJSONObj);

            }
            layoutListObj.put("defaultLayoutId", defaultTemplateId);
            layoutListObj.put("layoutList", layoutList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return layoutListObj;
    }

    /**
     * Returns the login's mapped template ids, or null for free and standard editions, when no
     * mapping exists, or on failure.
     */
    public static Long[] getTemplateIds(Long loginId) {
        Long[] templateIds = null;

        try {
            if (!(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense())) {
                Criteria crit = new Criteria(Column.getColumn("ADMPUserTemplateMapping", "LOGIN_ID"), loginId, 0); // No I18N
                DataObject obj = CommonUtil.getPersistence().get("ADMPUserTemplateMapping", crit); // No I18N

                Iterator iter = obj.getRows("ADMPUserTemplateMapping"); // No I18N
                ArrayList l = new ArrayList();
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    l.add(r.get("TEMPLATE_ID")); // NO I18N
                }
                if (l.size() != 0) {
                    templateIds = StrUtil.getLongArray(l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return templateIds;
    }

    public static Long getDefaultTemplate(Long loginId) {
        // Reads the whole cached ADMPUsersPersonal table and picks the login's row in memory; 0
        // when the row is missing or the read fails.
        Long defaultTemplate = 0l;

        try {
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0); // No I18N

            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersPersonal", (Criteria) null);

            Row row = (Row) dataObject.getRow("ADMPUsersPersonal", crit);
            defaultTemplate = (Long) row.get("DEFAULT_TEMPLATE");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultTemplate;
    }

    /**
     * Lists user templates for a domain as LAYOUT_NAME and LAYOUT_ID Properties, so callers can
     * treat them like layouts. "All" admits templates with any domain set, and templates with no
     * domain are always admitted; mapped ids and search text narrow the list further.
     */
    public static ArrayList<Properties> getUserTemplates(Long loginId, String domainName, String searchText) {

        ArrayList<Properties> list = new ArrayList<Properties>();
        String tableName           = "ADSMUserTemplates";

        try {

            Criteria criteria = null;

            if(domainName != null && domainName.equalsIgnoreCase("All")) {

                criteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, QueryConstants.NOT_EQUAL);

            }
            else {

                criteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            }

            criteria = criteria.or(new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, QueryConstants.EQUAL));

            Long[] templateIds  = getTemplateIds(loginId);

            //filter templates
            if(templateIds != null) {

                criteria            = criteria.and(new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, QueryConstants.IN));

            }

            SelectQuery query   = new SelectQueryImpl(Table.getTable(tableName));			

            if(searchText != null && !searchText.equals("")) {

                searchText = "*" + searchText + "*";
                criteria   = criteria.and(new Criteria(Column.getColumn(tableName, "TEMPLATE_NAME"), searchText, QueryConstants.LIKE, false));
            }

            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(tableName, "TEMPLATE_NAME", true));
            query.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj     = CommonUtil.getPersistence().get(query);
            Iterator it            = dataObj.getRows("ADSMUserTemplates");

            while(it.hasNext()) {

                Row r    = (Row) it.next();
                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("TEMPLATE_NAME"));
                p.put("LAYOUT_ID", r.get("TEMPLATE_ID"));
                list.add(p);
            }

        } catch(Exception e) {
			 
           e.printStackTrace();
        }

        return list;
    }

    /**
     * Maps template group category ids to their names: for a real category, all of its groups; for
     * -1, only the group of the given layout, through an inner join.
     */
    public static HashMap<Long, String> getTemplateGroupCategoryIds(Long templateCategoryId, Long layoutId) {

        ArrayList<Long> res     = new ArrayList<Long>();
        HashMap<Long, String>hm = new HashMap<Long, String>();    ;


        ResourceBundleMgr.getInstance().getBundle();
            // -1 means all template categories: look up the layout's own group category instead
            if(templateCategoryId.longValue() != -1L) {

                try {

                    Criteria crit   = new Criteria(Column.getColumn("FcTemplateGroupCategory",
                            "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);

                    SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));

                    query.setCriteria(crit);

                    query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));

                    DataObject dataObj  = CommonUtil.getPersistence().get(query);

                    Iterator it     = dataObj.getRows("FcTemplateGroupCategory");

                    while(it.hasNext()) {

                        Row r = (Row) it.next();
                        Long templateGroupCategoryId = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");

                        String templateGroupCategoryName = (String) r.get("TEMPLATE_GROUP_CATEGORY_NAME");

                        hm.put(templateGroupCategoryId, templateGroupCategoryName);

                        res.add(templateGroupCategoryId);
                    }
                }
                catch(Exception e) {

                    e.printStackTrace();

                }
            }
            else {


                try {


                    Table joinTable = Table.getTable("FcTemplateGroupCategory");
                    Table baseTabe = Table.getTable("FcLayout");

                    Join innerJoin = new Join(baseTabe, joinTable,
                            new String[]{"TEMPLATE_GROUP_CATEGORY_ID"} , new String[]{"TEMPLATE_GROUP_CATEGORY_ID"}, Join.INNER_JOIN);


                    SelectQuery query = new SelectQueryImpl(baseTabe);

                    Criteria crit   = new Criteria(Column.getColumn("FcLayout",
                            "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);


                    query.setCriteria(crit);
                    query.addJoin(innerJoin);
                    query.addSelectColumn(Column.getColumn("FcLayout", "*"));
                    query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));

                    DataObject datObj = CommonUtil.getPersistence().get(query);
                    if(!datObj.isEmpty()) {
                        Row r = datObj.getFirstRow("FcTemplateGroupCategory");
                        Long templateGroupCategoryId = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");
                        String templateGroupCategoryName = (String) r.get("TEMPLATE_GROUP_CATEGORY_NAME");
                        hm.put(templateGroupCategoryId, templateGroupCategoryName);
                    }


                }catch(Exception e) {

                    e.printStackTrace();

                }


            }

        return hm;
    }

    /**
     * Lists the layouts of one template group category for a domain or with no domain, never
     * hidden ones, and no default-behaviour ones when isDelegation is true. DOMAIN_NAME is set
     * only for layouts that have one.
     */
    public static    ArrayList<Properties> getLayoutNamesForTemplateGroupCategory(Long templateGroupCategoryId, String domainName, String searchText, Boolean isDelegation) {

        ArrayList<Properties> layoutList = new ArrayList<Properties>();



        try {

            Criteria crit   = new Criteria(Column.getColumn("FcLayout",
                    "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL);

          Criteria critTwo  = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

          critTwo           = critTwo.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, QueryConstants.EQUAL));

          crit              = crit.and(critTwo);
          crit              = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, QueryConstants.NOT_EQUAL));

          if(isDelegation) {
              crit  = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.NOT_EQUAL));
          }


           if(searchText != null && !searchText.equals(""))
              {

                   searchText = "*" + searchText + "*";
                   crit       = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, QueryConstants.LIKE, false));

               }


            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));

            query.setCriteria(crit);

            query.addSelectColumn(Column.getColumn("FcLayout", "*"));

            DataObject dataObj  = CommonUtil.getPersistence().get(query);

            Iterator it     = dataObj.getRows("FcLayout");   


            while(it.hasNext()) {

                Row r    = (Row)it.next();

                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));
                p.put("LAYOUT_ID", r.get("LAYOUT_ID"));
                String domain            = (String) r.get("DOMAIN_NAME");

                if(domain != null && domain.length()>0) {

                    p.put("DOMAIN_NAME", domain);

                }

                layoutList.add(p);

            }


        }catch(Exception e) {

            e.printStackTrace();
        }

        return layoutList;
    }

    /**
     * Finds the action id for the additional custom field of a category: the field of component
     * 16, then its first mapped attribute, then that attribute's columnName column. Defaults to 1
     * when the column is null, a row is missing or any step fails.
     */
    public static Long getActionIdForAdditionalCustomField(Long templateCategoryId, String columnName) {

        Long fieldId    = getFieldIdFromComponentId(templateCategoryId, 16);
        Long actionId   = 1L;


        try {

            //get attribId for this field

            Criteria crit   = new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, QueryConstants.EQUAL);

            DataObject fieldToAttribDataObj = CommonUtil.getPersistence().get("FcFieldToAttributes", crit);

            Row fieldRow                    = fieldToAttribDataObj.getFirstRow("FcFieldToAttributes");            
            Integer attribId                = (Integer) fieldRow.get("ATTRIB_ID");

            //get actionID now

            Criteria criteria   = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL);

            DataObject attribDataObj    = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);

            Row row  = attribDataObj.getRow("ADSMAttributeDetails");

            actionId =row.get(columnName)== null?actionId: (Long) row.get(columnName);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return actionId;
    }

    public static Properties getTemplateCategoryDetails(Long templateCategoryId) {

        return FcLayoutUtil.getTemplateCategoryDetails(templateCategoryId);
    }

    public static Properties getTemplateActionDetails(Long templateCategoryId) {                        

        return FcLayoutUtil.getTemplateActionDetails(templateCategoryId);
    }

    /**
     * Checks whether a layout with the given id exists.
     */

    public static boolean isLayoutValid(Long layoutId) {

        boolean returnValue = false;
        try {

            Criteria cri = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("FcLayout", cri);

            if(!dataObject.isEmpty()) {

                returnValue = true;
            }

        }catch(Exception ex) {

            ex.printStackTrace();
        }

        return returnValue;
    }

        public static boolean isLogonNameField(Long fieldId) {

        // Only the two listed field ids count as logon-name fields; null or any other id gives
        // false.
        boolean returnValue         = false;

        if(fieldId != null && (fieldId.equals(2004L) || fieldId.equals(2504L)) ) {

            returnValue = true;
        }


        return returnValue;

    }

     public static ArrayList<Long> getMandatoryFieldIds(FcFormDataContainer fcFormDataContainer) {

        // Collects the ids of mandatory fields in the container's enumeration order.
        ArrayList<Long> mandatoryFieldIdList    = new ArrayList<Long>();

        try {

            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();

            while(e.hasMoreElements()) {

                FcLayoutField fcLayoutField = e.nextElement();

                if(fcLayoutField.getIsMandatory()) {

                    mandatoryFieldIdList.add(fcLayoutField.getFieldId());
                }
            }

        }catch(Exception ex) {

            ex.printStackTrace();
        }

        return mandatoryFieldIdList;
    }

     public static ArrayList getLDAPNames(ArrayList<Long> fieldIds) {

        // Returns the LDAP attribute names for field ids. fieldIds is changed in place: the first
        // occurrence of each remove-field id is replaced by the field it stands for, per
        // getRemoveFieldsHash. Example: [CREATION_REMOVE_MEMBER_OF_FIELD_ID] becomes [2016]. Names
        // come in the order of the attribute rows, with null names as "".
        ArrayList ldapNamesArray        = new ArrayList();


        try {

            //replace fields listed in the remove hash with their corresponding fields

            if(!fieldIds.isEmpty()) {

                Hashtable removeFieldsHash  = getRemoveFieldsHash();
                Set<Long> hashKeys          = removeFieldsHash.keySet();


                for(Long removeFieldId: hashKeys) {

                    if(fieldIds.indexOf(removeFieldId) >= 0) {

                        Properties removeFieldProps = (Properties) removeFieldsHash.get(removeFieldId);

                        Long correspondingFieldId   = (Long) removeFieldProps.get("FIELD_ID");
                        fieldIds.set(fieldIds.indexOf(removeFieldId), correspondingFieldId);
                    }
                }
            }

            Long[] fieldIdsArray    = StrUtil.getLongArray(fieldIds);

            if(fieldIdsArray != null && fieldIdsArray.length > 0) {



                SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));

                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));

                query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.LEFT_JOIN));

                query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldIdsArray, QueryConstants.IN));

                DataObject dataObj = CommonUtil.getPersistence().get(query);
				 
                Iterator it  = dataObj.getRows("ADSMAttributeDetails");

                while(it.hasNext()) {

                    Row r       = (Row) it.next();
                    String ldapName   = r.get("ATTRIB_LDAP_NAME")==null?"":(String)r.get("ATTRIB_LDAP_NAME");
                    ldapNamesArray.add(ldapName);
                }
            }


        }catch(Exception e) {

            e.printStackTrace();
        }

        return ldapNamesArray;
    }

    /**
     * Returns the mask-to-text table of one object type, or null for any type other than folder,
     * share and mailBox; the table is read again on every call.
     */
    public static Hashtable<Long, String> getAccessMaskMap(String objectType) {

        Hashtable accessMaskMap = getAccessMaskMap();

        return (Hashtable<Long, String>) accessMaskMap.get(objectType);
    }

    /**
     * Reads the access mask table once and splits its rows into folder, share and mailBox tables
     * of mask value to display string.
     */
    public static Hashtable getAccessMaskMap() {

        Hashtable accessMaskMap = new Hashtable();

        try {
            DataObject accessMaskDO = CommonUtil.getPersistence().get(UserPermissionsUtil.ACCESS_MASK_TABLE, (Row) null);

            Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL);

            Hashtable<Long, String> folderAccessMaskMap = new Hashtable<Long, String>();

            Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria);

            while(iterator.hasNext()) {

                Row row = (Row) iterator.next();
                folderAccessMaskMap.put((Long) row.get(UserPermissionsUtil.ACCESS_MASK), (String) row.get(UserPermissionsUtil.ACCESS_MASK_STRING));
            }

            accessMaskMap.put("folder", folderAccessMaskMap);

            criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "share", QueryConstants.EQUAL);

            Hashtable<Long, String> shareAccessMaskMap = new Hashtable<Long, String>();

            Iterator iterator1 = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria);

            while(iterator1.hasNext()) {

                Row row = (Row) iterator1.next();
                shareAccessMaskMap.put((Long) row.get(UserPermissionsUtil.ACCESS_MASK), (String) row.get(UserPermissionsUtil.ACCESS_MASK_STRING));
            }
            accessMaskMap.put("share", shareAccessMaskMap);

            criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "mailBox", QueryConstants.EQUAL);

            Hashtable<Long, String> mbrAccessMaskMap = new Hashtable<Long, String>();

            Iterator iterator2 = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria);

            while(iterator2.hasNext()) {

                Row row = (Row) iterator2.next();
                mbrAccessMaskMap.put((Long) row.get(UserPermissionsUtil.ACCESS_MASK), (String) row.get(UserPermissionsUtil.ACCESS_MASK_STRING));
            }
            accessMaskMap.put("mailBox", mbrAccessMaskMap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessMaskMap;
    }

    /**
     * Returns the inherit-flag table of one object type; only folder and mailBox exist, so share
     * or any other type gives null.
     */
    public static Hashtable<Long, String> getInheritFlagMap(String objectType) {

        Hashtable inheritTypeMap = getInheritFlagMap();

        return (Hashtable<Long, String>) inheritTypeMap.get(objectType);
    }

    /**
     * Reads the inherit-flag table and splits it into folder and mailBox tables of flag to
     * applies-to text.
     */
    public static Hashtable getInheritFlagMap() {

        Hashtable inheritFlagMap = new Hashtable();

        try {
            DataObject accessMaskDO = CommonUtil.getPersistence().get(UserPermissionsUtil.INHERIT_FLAG_TABLE, (Row) null);

            Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL);

            Hashtable<Long, String> folderInheritFlagMap = new Hashtable<Long, String>();

            Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria);

            while(iterator.hasNext()) {

                Row row = (Row) iterator.next();
                folderInheritFlagMap.put((Long) row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String) row.get(UserPermissionsUtil.APPLIES_TO_STRING));
            }

            inheritFlagMap.put("folder", folderInheritFlagMap);

            criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "mailBox", QueryConstants.EQUAL);

            Hashtable<Long, String> mbrInheritFlagMap = new Hashtable<Long, String>();

            Iterator iterator1 = accessMaskDO.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria);

            while(iterator1.hasNext()) {

                Row row = (Row) iterator1.next();
                mbrInheritFlagMap.put((Long) row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String) row.get(UserPermissionsUtil.APPLIES_TO_STRING));
            }
            inheritFlagMap.put("mailBox", mbrInheritFlagMap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return inheritFlagMap;
    }

    /**
     * Returns the choose-template action id for six template categories, and null for any other
     * category.
     */
    public static Long getActionIdForChangingTemplate(Long templateCategoryId) {

        if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId)) {

            return TEMPLATE_CHANGING_ACTION_ID;
        }
        else if(templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)) {

            return USER_MOD_TEMPLATE_CHANGING_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {

            return GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {

            return GROUP_MODIFY_CHOOSE_TEMPLATE_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {

            return OU_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }
        else if(templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {

            return COMPUTER_MODIFY_CHOOSE_TEMPLATE_ACTION_ID;
        }
        else {

            return null;
        }

    }

    /**
     * Workflow variant: both user categories share one action id, both group categories share the
     * group choose-template id, computer creation has its own, and any other category gives null.
     */
    public static Long getActionIdForChangingWorkflowTemplate(Long templateCategoryId) {

        if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)) {

            return TEMPLATE_CHANGING_WORKFLOW_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {

            return GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {

            return COMPUTER_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }
        else {

            return null;
        }

    }

    /**
     * Returns true when no bulk row of the creation id has status SEVERE or no status, which
     * includes an id with no rows; a failed read also returns true.
     */
    public static boolean isAllObjectsSucceeded(Long objectCreationId) {

        try {

            Criteria criteria   = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);


            // rows that failed or have no status yet
            Criteria crit       = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), "SEVERE", QueryConstants.EQUAL);
            crit                = crit.or(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), null, QueryConstants.EQUAL));


            criteria            = criteria.and(crit);

            DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);

            return dataObject.isEmpty();

        } catch (Exception e) {

            e.printStackTrace();
            return true;
        }

    }

    // Bulk table related queries
    public static ArrayList getBulkStatusMessages (Long objectCreationId) {
    	// Rows of this creation id whose CREATION_MESSAGE is not null.
    	ArrayList list = new ArrayList();
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_MESSAGE"), null, QueryConstants.NOT_EQUAL));
    		
    		DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);
    		
    		
    		for (Iterator iter = dataObject.getRows("FcBulkObjectIndexDetails"); iter.hasNext();) {
				Row row = (Row)iter.next();
				String message = (String) row.get("CREATION_MESSAGE");
				list.add(message);
			}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	return list;
    }

    /**
     * Returns the validation message of one bulk object, or "" when it is null, the row is missing
     * or the read fails.
     */
    public static String getValidationStatusMsg(Long objectIndexId){
    	String validationStatusMsg = "";
    	try {
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails",crit);
			Row row = dataObj.getRow("FcBulkObjectIndexDetails");
			validationStatusMsg = row.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String) row.get("VALIDATION_STATUS_MESSAGE");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return validationStatusMsg;
    }

      /**
       * Returns true as soon as one row carries a non-empty validation message, within the
       * requested page when startIndex is not -1. Paging reads range rows from startIndex, sorted
       * on the message column with the ascending flag false.
       */
      public static boolean isAnyObjectHasValidationError(Long objectCreationId,int startIndex, int range){
    	try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));
			if(startIndex != -1) {//For pagination
				query.setRange(new Range(startIndex, range));
				query.addSortColumn(new SortColumn(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"), false));
			}
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			for (Iterator it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails"); it.hasNext();) {
				Row objectIndexRow = (Row)it.next();
				String validationStatusMsg = objectIndexRow.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String) objectIndexRow.get("VALIDATION_STATUS_MESSAGE");
				if(!validationStatusMsg.equals("")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * Counts all bulk rows of a creation id; 0 when there are none or the read fails.
     */
    public static int getBulkObjectDetailsTotalCount(Long objectCreationId) {
    	int totalCount = 0;
    	try {
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),objectCreationId,QueryConstants.EQUAL);
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails",crit);
			if (objectIndexDetailsDO.containsTable("FcBulkObjectIndexDetails")) {
				totalCount = objectIndexDetailsDO.size("FcBulkObjectIndexDetails");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return totalCount;
    }

    /**
     * Counts the objects of a creation id whose creation status is one of the given statuses.
     * 
     * @param objectCreationId the bulk creation id
     * @param failureCreationStatus the creation statuses counted as failures
     * @return the number of matching objects
     */
	public static int getBulkObjectDetailsFailureCount(Long objectCreationId, String[] failureCreationStatus) {
		int totalCount = 0;
		try {
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),
					objectCreationId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column
					.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), failureCreationStatus,
					QueryConstants.IN));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);
			if (objectIndexDetailsDO.containsTable("FcBulkObjectIndexDetails")) {
				totalCount = objectIndexDetailsDO.size("FcBulkObjectIndexDetails");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalCount;
	}

    /**
     * Returns DOMAIN_NAME, CONTAINER_NAME and LAYOUT_ID of a bulk creation, using "" and -1 for
     * nulls; an unknown id gives empty Properties.
     */
    public static Properties getObjectCreationIdDetails(Long objectCreationId) {
    	Properties prop = new Properties();
    	try {
			Criteria cri = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", cri);
			if(!dataObject.isEmpty()){
				Row r = dataObject.getFirstRow("FcBulkObjectCreationDetails");
				
				prop.put("DOMAIN_NAME", (r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME")));
				prop.put("CONTAINER_NAME", (r.get("CONTAINER_NAME") == null ? "" : (String)r.get("CONTAINER_NAME")));
				prop.put("LAYOUT_ID", (r.get("LAYOUT_ID") == null ? -1L : (Long)r.get("LAYOUT_ID")));
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
    	return prop;
    }

    /**
     * Returns the object index ids of a bulk creation in row order; empty when there are none or
     * on failure.
     */
    public static ArrayList<Long> getObjectIndexIds(Long objectCreationId){
    	ArrayList<Long> objectIndexIds = new ArrayList<Long>();
    	try {
			Criteria objectCrit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", objectCrit);
			if(!obj.isEmpty()){
				for (Iterator it = obj.getRows("FcBulkObjectIndexDetails"); it.hasNext();) {
					Row objectRow = (Row)it.next();
					objectIndexIds.add((Long) objectRow.get("OBJECT_INDEX_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return objectIndexIds;
    }

	/**
	 * Returns OBJECT_GUID values in the order the rows are read, not the order of objectIndexIds.
	 */
	public static List<String> getObjectIndexGUIDs(List<Long> objectIndexIds) {
		List<String> objectIndexGUIDs = new ArrayList<String>();
		try {
			Criteria objectCrit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
					objectIndexIds.toArray(), QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", objectCrit);
			if (!obj.isEmpty()) {
				for (Iterator it = obj.getRows("FcBulkObjectIndexDetails"); it.hasNext();) {
					Row objectRow = (Row) it.next();
					objectIndexGUIDs.add((String) objectRow.get("OBJECT_GUID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectIndexGUIDs;
	}

	/**
	 * Returns null for an empty id list; otherwise a map of object index id to {SAM_ACCOUNT_NAME,
	 * PASSWORD}, for the result-data rows of FcBulkUserSingleVals.
	 */
	public static HashMap getObjectIndexDetails(ArrayList<Long> objectIndexIds) {
		HashMap detailsMap = null;
		try {
			if(objectIndexIds.size()>0){
				detailsMap = new HashMap();
				Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
				Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.resultDataId), QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("FcBulkUserSingleVals", crit);
				for (Iterator it = dObj.getRows("FcBulkUserSingleVals"); it.hasNext();) {
					Row row = (Row)it.next();
					String samname = (String) row.get("SAM_ACCOUNT_NAME");
					String pwd = (String) row.get("PASSWORD");
					Long objId = (Long) row.get("OBJECT_INDEX_ID");
					HashMap temp = new HashMap();
					temp.put("SAM_ACCOUNT_NAME", samname);
					temp.put("PASSWORD", pwd);
					detailsMap.put(objId, temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detailsMap;
	}

/**
 * Same rows keyed by SAM_ACCOUNT_NAME with the password as value; a repeated name keeps the last
 * password read, and an empty id list gives null.
 */
public static HashMap getSamVsPwdDetails(ArrayList<Long> objectIndexIds) {
	HashMap detailsMap = null;
	try {
		if(objectIndexIds.size()>0){
			detailsMap = new HashMap();
			Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
			Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.resultDataId), QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("FcBulkUserSingleVals", crit);
			for (Iterator it = dObj.getRows("FcBulkUserSingleVals"); it.hasNext();) {
				Row row = (Row)it.next();
				String samname = (String) row.get("SAM_ACCOUNT_NAME");
				String pwd = (String) row.get("PASSWORD");
				detailsMap.put(samname, pwd);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return detailsMap;
}

	/**
	 * Fills LDAP-name to value maps for bulk objects of index type 2 from the bulk tables. When
	 * userProperties is given, values go into it per object index, and values already present are
	 * kept. Otherwise they go into the returned map, with display aliases and the manager shown by
	 * name. Custom attributes join the same maps, with repeats joined by ", ", and ldapNames is
	 * changed in place.
	 */
	public static Map fillSingleObjProps(ArrayList<Long> userIndexList, HashSet<String> ldapNames, Long templateCategoryId,
			JSONObject userProperties, Integer attribStartRange, Integer attribEndRange, Integer objectId) {
		Map layoutProps = new HashMap();
		try{
//			attribStartRange and attribEndRange restrict the attributes by ATTRIB_ID
			if(!ldapNames.contains("sAMAccountName")) {
				// sAMAccountName is always requested, so every object gets a user name entry.
				ldapNames.add("sAMAccountName");
			}
			// Object id 4 also requests the name attribute, which later fills the user name key.
			if(objectId != -1 && objectId == 4) {
				ldapNames.add("name");
			}
        	// Custom attributes are excluded from this list and handled from the custom attribute
        	// table below.
        	ArrayList attributeList = getAttributeDetailsForBulkTables(ldapNames, attribStartRange, attribEndRange, false);
        	Integer userIndexType = 2;
        	// getObjectDetailsFromDB returns one DataObject per object under the key "<index>_2",
        	// created even for objects without rows.
        	Hashtable finalDO = FcLayoutViewHandler.getObjectDetailsFromDB(userIndexList.toArray(new Long[userIndexList.size()]),userIndexType,templateCategoryId);
        	for (Long userIndex : userIndexList) {
        		DataObject resultDO = (DataObject) finalDO.get(userIndex+"_"+userIndexType);
    			for(int i = 0; i < attributeList.size(); i++){
        			Properties props = (Properties) attributeList.get(i);
        			String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
        			String ldapName = props.getProperty("ATTRIB_LDAP_NAME");
        			String mulTable = props.getProperty("BULK_LAYOUT_TABLE_NAME");
        			Integer relType = (Integer) props.get("RELATIONAL_TYPE");
        			String ldapValue = "-";
        			
        			// manager is skipped when it comes from the single-value user table.
        			if( (mulTable.equalsIgnoreCase("FcBulkUserSingleVals")) && (ldapName.equalsIgnoreCase("manager")) ){
        				continue;
        			}
        			// Missing values stay "-"; multi-valued attributes are joined with ", " by
        			// getMultipleValues, and single values come from the object's own row.
        			if(resultDO.getRows(mulTable) != null){
        				try{
	        				if(relType.equals(new Integer(1))){ //RelType 1 - Multiple Values
	    						String dbValue = FcLayoutViewHandler.getMultipleValues(resultDO, mulTable, columnName, "OBJECT_INDEX_ID", userIndex);
	    						if(dbValue != null){
	    							ldapValue = dbValue;
	    						}
	    					} else { // Otherwise - Single Values
	    						Row row = resultDO.getRow(mulTable, new Criteria(Column.getColumn(mulTable,"OBJECT_INDEX_ID"),userIndex,QueryConstants.EQUAL));
	    						String dbValue = (String) row.get(columnName);
	    						if(dbValue != null){
//	    							Unselected country values are shown as "-"
	    							if((ldapName.equalsIgnoreCase("countryCode") || ldapName.equalsIgnoreCase("c") || ldapName.equalsIgnoreCase("co")) 
	    									&& (dbValue.equalsIgnoreCase("-1") || dbValue.equalsIgnoreCase("**") || dbValue.equalsIgnoreCase("admp.mgmt.user_mgmt.cre_single_user.text.sel_cntry"))) {
	    								dbValue = "-";
	    							}
	    							ldapValue = dbValue;
	    						}
	        				}
	        				if(userProperties != null) { //Values are filled into userProperties when it is given
		        				if(userProperties.isNull((userIndex.toString())))
		        		        	userProperties.put(userIndex.toString(), new HashMap());
		        				HashMap mgmtProps = (HashMap) userProperties.get(userIndex.toString());
		        				// An existing value is kept unless it is missing, null or "-", so
		        				// earlier filled data wins over the bulk table.
		        				if(!mgmtProps.containsKey(ldapName) || mgmtProps.get(ldapName) == null || ((String)mgmtProps.get(ldapName)).equalsIgnoreCase("-")) // Keeping existing values
		        					mgmtProps.put(ldapName, ldapValue);
	        				} else { //Otherwise values are filled into layoutProps
		        				if(layoutProps.get(userIndex.toString()) == null) {
		        					layoutProps.put(userIndex.toString(), new HashMap());
		        				}
		        				HashMap mgmtProps = (HashMap) layoutProps.get(userIndex.toString());
		        				mgmtProps.put(ldapName, ldapValue);
		        				// manager holds a DN in the table and is replaced by the name
		        				// StrUtil extracts from it, unless it is "-" or empty.
		        				if(ldapName.equalsIgnoreCase("manager")) { //extracting the name from the manager DN
		        					String manager = (String) mgmtProps.get("manager");
		        					if(!manager.equalsIgnoreCase("-") && !manager.equalsIgnoreCase("")) 
		        						mgmtProps.put(ldapName, StrUtil.getNameFromDN(manager));
		        				}
		        				// The user name and password are also stored under the display
		        				// keys used by the result view; for object id 4, the name
		        				// attribute fills the user name key.
		        				if(ldapName.equalsIgnoreCase("samAccountName")) {
		        					mgmtProps.put("jsp.login.user_name", ldapValue);
		        				} else if(ldapName.equalsIgnoreCase("password")) {
		        					mgmtProps.put("admp.common.attrib_disp_name.password", ldapValue);
		        				} else if(ldapName.equalsIgnoreCase("name") && objectId != -1 && objectId == 4) { 
		        					mgmtProps.put("jsp.login.user_name", ldapValue);
		        				}
	        				}
        				} catch(Exception ex){
//        					The column may be missing from the bulk table
        					logg.log(Level.INFO,"Skipping Column "+ columnName +" which is not in the "+mulTable+" table");
        				}
        			}
        		}
    			
    			// Custom attribute values of the user; repeated names are joined with ", "
    			String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
    			
    			// Custom attribute rows come from the category's custom attribute table; empty
    			// values are skipped, and a repeated name appends with ", ". Example: dept=A then
    			// dept=B gives "A, B".
    			for (Iterator ite = resultDO.getRows(custAttrTableName); ite.hasNext();) {
    				Row row = (Row)ite.next();
    				if (row != null) {
    					String customLdapName = (String) row.get("CUSTOM_ATTRIB_NAME");
    					String customLdapValue = (String) row.get("CUSTOM_ATTRIB_VALUE");
    					customLdapValue = customLdapValue == null ? "": customLdapValue;
    					if (customLdapValue != null && !customLdapValue.isEmpty()) {
    						if (userProperties != null) {
        						if(userProperties.isNull(userIndex.toString())) userProperties.put(userIndex.toString(), new HashMap());
        						HashMap mgmtProps = (HashMap) userProperties.get(userIndex.toString());
        						String prevValue = (String)mgmtProps.get(customLdapName);
        						if(prevValue != null) {
        							customLdapValue = prevValue+", "+customLdapValue;
        						}
        						mgmtProps.put(customLdapName, customLdapValue);
        					} else {
        						if(layoutProps.get(userIndex.toString()) == null) layoutProps.put(userIndex.toString(), new HashMap());
        						HashMap mgmtProps = (HashMap) layoutProps.get(userIndex.toString());
        						String prevValue = (String)mgmtProps.get(customLdapName);
        						if(prevValue != null) {
        							customLdapValue = prevValue+", "+customLdapValue;
        						}
        						mgmtProps.put(customLdapName, customLdapValue);
        					}
    					}
    				} 
    			}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return layoutProps;
	}

	/**
	 * Reads attribute details for a set of LDAP names, ordered by ATTRIB_ID and optionally limited
	 * to an inclusive ATTRIB_ID range. Example: range 100 to 199 keeps attributes 100 through 199.
	 * Without custom attributes, only attributes with a real bulk table other than the custom
	 * attribute table are returned, and BULK_LAYOUT_TABLE_NAME is included.
	 */
	public static ArrayList getAttributeDetailsForBulkTables(HashSet<String> ldapNames, Integer attribStartRange, Integer attribEndRange, Boolean includeCustomAttribute) {
		ArrayList attributeList = new ArrayList();
		DataObject dataObj = null;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true));
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapNames.toArray(new String[ldapNames.size()]), QueryConstants.IN);
//			restrict to attributes whose ATTRIB_ID lies within the given range
			if(attribStartRange != null && attribEndRange != null) {
				criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribEndRange, QueryConstants.LESS_EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribStartRange, QueryConstants.GREATER_EQUAL));
			}
//			without custom attributes, skip attributes with no bulk table or in the custom attribute table
			if(includeCustomAttribute == false) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"), null, QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"), "", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"), "FcBulkUserCustomAttrVals", QueryConstants.NOT_EQUAL));
			}
			sq.setCriteria(criteria);
			dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				for(Iterator ite = dataObj.getRows("ADSMAttributeDetails"); ite.hasNext();) {
					Row row = (Row) ite.next();
					Properties prop = new Properties();
					prop.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
					prop.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
					prop.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					// BULK_LAYOUT_TABLE_NAME is put only when custom attributes are excluded,
					// because the criteria then guarantee a non-null value, which Properties
					// requires.
					if(includeCustomAttribute == false) {
						prop.put("BULK_LAYOUT_TABLE_NAME", (String) row.get("BULK_LAYOUT_TABLE_NAME"));
					}
					prop.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
					attributeList.add(prop);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return attributeList;
	}

    /**
     * Joins the non-empty values of columnName across all rows of the object with ", ", skipping
     * null and empty values. Example: values a, "", b give "a, b". A failure logs and returns what
     * was joined so far.
     */
    public static String getMultipleValues(DataObject dob, String tableName, String columnName, String critColumn, Long userIndex){
        String addedValue = "";
        try {
            Iterator it = dob.getRows(tableName, new Criteria(Column.getColumn(tableName,critColumn), userIndex, QueryConstants.EQUAL));
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String value = (String)row.get(columnName);
                if(value != null && !value.equalsIgnoreCase("")){
                    if(!addedValue.equalsIgnoreCase("")){
                        addedValue = addedValue+", "+value;
                    }else{
                        addedValue = value;
                    }
                }
            }
        } catch (Exception ex) {
            logg.log(Level.INFO,"Skipping Column "+columnName+" which is not in the "+tableName+" table");
        }
        return addedValue;
    }

    /**
     * Loads every bulk row of the objects into a table keyed "<objectIndexId>_<objectIndexType>".
     * Rows come from the category's single-value table, each multi-value table and the custom
     * attribute table, all filtered by the ids and the index type. Example: ids [7, 9] with type 2
     * give keys "7_2" and "9_2".
     */
    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds , Integer objectIndexType,Long templateCategoryId){
        Hashtable dataObjects = new Hashtable();
        try{
            DataObject finalDO = null;
            finalDO = CommonUtil.getPersistence().constructDataObject();
            // Entries are created first, so every requested id has a DataObject even when no table
            // has rows for it.
            initializeTableDO(dataObjects,objectIndexIds,objectIndexType);
            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
            Criteria crit = new Criteria(Column.getColumn(singleValueTableName,"OBJECT_INDEX_ID"),objectIndexIds,QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName,"OBJECT_INDEX_TYPE"),objectIndexType,QueryConstants.EQUAL));
            DataObject singleValueDO = CommonUtil.getPersistence().get(singleValueTableName, crit);
            fillDataObjects(singleValueDO,dataObjects,objectIndexIds,objectIndexType,singleValueTableName);
            String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
            for(int i=0;i<multiValueTables.length;i++){
                Criteria criteria = new Criteria(Column.getColumn(multiValueTables[i],"OBJECT_INDEX_ID"),objectIndexIds,QueryConstants.IN);
                criteria = criteria.and(new Criteria(Column.getColumn(multiValueTables[i],"OBJECT_INDEX_TYPE"),objectIndexType,QueryConstants.EQUAL));
                DataObject multiValueDO = CommonUtil.getPersistence().get(multiValueTables[i],criteria);
                fillDataObjects(multiValueDO,dataObjects,objectIndexIds,objectIndexType,multiValueTables[i]);
            }
            String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            Criteria customAttrCrit = new Criteria(Column.getColumn(custAttrTableName,"OBJECT_INDEX_ID"),objectIndexIds,QueryConstants.IN);
            customAttrCrit = customAttrCrit.and(new Criteria(Column.getColumn(custAttrTableName,"OBJECT_INDEX_TYPE"),objectIndexType,QueryConstants.EQUAL));
            DataObject customAttrDO = CommonUtil.getPersistence().get(custAttrTableName, customAttrCrit);
            fillDataObjects(customAttrDO,dataObjects,objectIndexIds,objectIndexType,custAttrTableName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObjects;
    }

    /**
     * Creates an empty DataObject for every id that has no entry yet; existing entries are left as
     * they are.
     */
    private static void initializeTableDO(Hashtable dataObjects,Long[] objectIndexIds , Integer objectIndexType){
        try{
            for (Long objectIndexId : objectIndexIds) {
                DataObject dataObject = null;
                if(dataObjects.get(objectIndexId+"_"+objectIndexType)==null){
                    dataObject = CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType, dataObject);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits the read result with getDataObjects and merges each part into the entry of its
     * OBJECT_INDEX_ID, taken from the part's first row of tableName; an id with no entry gets a
     * new one.
     */
    private static void fillDataObjects(DataObject dataObj,Hashtable dataObjects,Long[] objectIndexIds , Integer objectIndexType,String tableName){
        try{
            List<DataObject> splitDataObjects =  ((WritableDataObject)dataObj).getDataObjects();
            for(DataObject individualDataObject : splitDataObjects){
                Row individualRow = individualDataObject.getFirstRow(tableName);
                Long objectIndexId = (Long)individualRow.get("OBJECT_INDEX_ID");
                DataObject tableDataObject = (DataObject)dataObjects.get(objectIndexId+"_"+objectIndexType);
                if(tableDataObject==null){
                    tableDataObject = CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType, tableDataObject);
                }
                tableDataObject.merge(individualDataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Summarizes a bulk creation: all SAM account names, and separately all passwords, joined with
     * ","; the user name key falls back to the joined logon names when no SAM name exists. Only
     * index type 2 rows are read.
     */
    public static HashMap getUserObjectDetails(Long objectCreationId){
        ArrayList<Long> objectIndexId = new ArrayList<Long>();
        HashMap prop = new HashMap();
        try {
            objectIndexId = getObjectIndexIds(objectCreationId);
            String samAccountName = "";
            String password="";
            String logonName="";
            if(objectIndexId.size()>0){
                Long[] ids = objectIndexId.toArray(new Long[objectIndexId.size()]);
                Criteria cri = new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_ID"), ids, QueryConstants.IN);
                cri = cri.and(new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", cri);
                if(!dataObject.isEmpty()) {
                    Iterator objIt = dataObject.getRows("FcBulkUserSingleVals");
                    while(objIt.hasNext()){
                        Row r = (Row)objIt.next();
                        if(r.get("SAM_ACCOUNT_NAME")!=null){
                            if(!samAccountName.equals("")){
                                samAccountName = samAccountName+","+(String)r.get("SAM_ACCOUNT_NAME");
                            }else{
                                samAccountName=(String)r.get("SAM_ACCOUNT_NAME");
                            }
                        }
                        if(r.get("PASSWORD")!=null){
                            if(!password.equals("")){
                                password = password+","+(String)r.get("PASSWORD");
                            }else{
                                password=(String)r.get("PASSWORD");
                            }
                        }
                        if(r.get("LOGON_NAME")!=null){
                            if(!logonName.equals("")){
                                logonName = logonName+","+(String)r.get("LOGON_NAME");
                            }else{
                                logonName=(String)r.get("LOGON_NAME");
                            }
                        }
                    }
                }
            }
            if(!samAccountName.equals("")){
                prop.put("jsp.login.user_name",samAccountName);
            }else{
                prop.put("jsp.login.user_name",logonName);
            }
            prop.put("admp.common.attrib_disp_name.password",password);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Builds a map per UNIQUE_ID with user name, password, mail and mobile from index type 2 rows,
     * using "" for missing values; the user name is the SAM account name, else the logon name.
     */
    public static HashMap getEachUserObjectDetails(Long objectCreationId){
        ArrayList<Long> objectIndexId = new ArrayList<Long>();
        HashMap userProperties= new HashMap();
        try {
            objectIndexId = getObjectIndexIds(objectCreationId);
            String samAccountName = "";
            String password="";
            String logonName="";
            String mail="";
            String mobile="";
            if(objectIndexId.size()>0){
                Long[] ids = objectIndexId.toArray(new Long[objectIndexId.size()]);
                Criteria cri = new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_ID"), ids, QueryConstants.IN);
                cri = cri.and(new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", cri);
                if(!dataObject.isEmpty()) {
                    Iterator objIt = dataObject.getRows("FcBulkUserSingleVals");
                    while(objIt.hasNext()){
                        Row r = (Row)objIt.next();
                        // each row is a separate user, so values must not carry over from the previous row
                        samAccountName = "";
                        password = "";
                        logonName = "";
                        mail = "";
                        mobile = "";
                        Long uniqueId = (Long)r.get("UNIQUE_ID");
                        HashMap prop=null;
                        // A later row with the same UNIQUE_ID overwrites these keys in the
                        // existing map.
                        if(!userProperties.containsKey(uniqueId.toString())){
                            userProperties.put(uniqueId.toString(), new HashMap());
                        }
                        prop=(HashMap) userProperties.get(uniqueId.toString());
                        if(r.get("SAM_ACCOUNT_NAME")!=null){
                            samAccountName=(String)r.get("SAM_ACCOUNT_NAME");
                        }
                        if(r.get("PASSWORD")!=null){
                            password=(String)r.get("PASSWORD");
                        }
                        if(r.get("LOGON_NAME")!=null){
                            logonName=(String)r.get("LOGON_NAME");
                        }
                        if(r.get("EMAIL_ADDRESS")!=null){
                            mail=(String)r.get("EMAIL_ADDRESS");
                        }
                         if(r.get("MOBILE")!=null){
                            mobile=(String)r.get("MOBILE");
                        }
                        if(!samAccountName.equals("")){
                            prop.put("jsp.login.user_name",samAccountName);
                        }else{
                            prop.put("jsp.login.user_name",logonName);
                        }
                        prop.put("admp.common.attrib_disp_name.password",password);
                        prop.put("mail",mail);
                        prop.put("mobile",mobile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProperties;
    }

    /**
     * Reads IS_COPY_AVAILABLE of a category from the cache; false when the category is missing or
     * the read fails.
     */
    public static Boolean isCopyOptionAvailable(Long templateCategoryId) {
         Boolean isCopyAvailable=false;
        Criteria crit = new Criteria(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategory"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "IS_COPY_AVAILABLE"));
        query.setCriteria(crit);
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcTemplateCategory");
                isCopyAvailable =(Boolean) r.get("IS_COPY_AVAILABLE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCopyAvailable;
    }

    /**
     * Returns true when the layout's DOMAIN_NAME is null or empty, and false when it has a domain,
     * the layout is missing or the read fails.
     */
    public static boolean isDomainNameEmpty(Long layoutId) {
            boolean returnValue = false;
            try {
                Criteria cri = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("FcLayout", cri);
                Row row = dataObject.getFirstRow("FcLayout");
                String domainName = (String)row.get("DOMAIN_NAME");
                if(domainName == null || "".equalsIgnoreCase(domainName)){
                    returnValue = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                returnValue = false;
            }
        return returnValue;
    }

    /**
     * Loads everything the RHS builders need for one layout: the tab tree with field groups and
     * fields, the value rows of each field's component, the category's field mappings that give
     * each field's IAMAPP_ID, and the IAM field map. The extra merges happen only when the layout
     * has tab rows.
     */
    public static DataObject getFcLayoutDO(Long layoutId, Long templateCategoryId) {
        DataObject dataObj = getLayoutTabDataObject(layoutId);
        try {
            if(!dataObj.isEmpty()) {
                dataObj.merge(getFieldComponentData(dataObj));
                dataObj.merge(getTCtoFieldsDataObject(templateCategoryId));
                dataObj.merge(getFieldsIAMFieldsMap(templateCategoryId));
            }
        } catch (DataAccessException e1) {
            e1.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Builds tabs the same way as getFcRhsTabList, over a DataObject the caller supplies, for
     * example one from getFcLayoutDO; a DataAccessException goes to the caller instead of being
     * printed.
     */
    public static ArrayList<FcLayoutTab> updateTabList(String domainName, AdventNetResourceBundle rb, DataObject dataObj, Long templateCategoryId,Long layoutId)throws DataAccessException{
        ArrayList<FcLayoutTab> tabList = new ArrayList<FcLayoutTab>();
        Iterator it = dataObj.getRows("FcLayoutTab");
        while(it.hasNext()) {
            Row r = (Row)it.next();
            Long tabId = (Long)r.get("TAB_ID");
            String tabName = rb.getString((String)r.get("TAB_NAME"));
            Object descriptionObj = r.get("DESCRIPTION");
            String description =descriptionObj!=null ? (String)descriptionObj : "";
            Integer tabSeq = (Integer)r.get("TAB_SEQ");
            Boolean isHidden = (Boolean)r.get("IS_HIDDEN");
            FcLayoutTab fcRhsLayoutTab = new FcLayoutTab(dataObj,tabId, layoutId, tabName, tabSeq, description, isHidden,rb,domainName);
            if(containsAnyField(fcRhsLayoutTab,templateCategoryId,layoutId)){
                tabList.add(fcRhsLayoutTab);
            }
        }
        return tabList;
    }

    /**
     * Lists the ACTION_ID of every attribute mapped to the category's custom fields.
     */
    public static ArrayList getCreationCustomAttributeList(Long templateCategoryId){
        ArrayList actionIdList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcCustomToAttributes"));
            query.addSelectColumn(Column.getColumn("FcCustomToAttributes", "TEMPLATE_CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn("FcCustomToAttributes", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ACTION_ID"));
            query.setCriteria(new Criteria(Column.getColumn("FcCustomToAttributes","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            Join join = new Join("FcCustomToAttributes", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMAttributeDetails");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                actionIdList.add(r.get("ACTION_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actionIdList;
    }

     /**
      * Maps CUSTOM_ID to FIELD_ID for the category; a repeated custom id keeps the last field
      * read.
      */
     public static Hashtable getCustomIdsForTemplateCategory(Long templateCategoryId){
      Hashtable customFieldHash = new Hashtable();
      try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("FcCustomToAttributes"));
          query.addSelectColumn(Column.getColumn(null,"*"));
          query.setCriteria(new Criteria(Column.getColumn("FcCustomToAttributes","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          Iterator it = dataObj.getRows("FcCustomToAttributes");
          while(it.hasNext()) {
              Row r = (Row) it.next();
              customFieldHash.put((Long)r.get("CUSTOM_ID"), (Long)r.get("FIELD_ID"));
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return customFieldHash;
    }

    /**
     * Returns the custom id of the first mapping row for a field, or 0 when none exists or the
     * read fails.
     */
    public static Long getCustomIdForFieldId(Long fieldId){
      Long customId = 0l;
      try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("FcCustomToAttributes"));
          query.addSelectColumn(Column.getColumn(null,"*"));
          query.setCriteria(new Criteria(Column.getColumn("FcCustomToAttributes","FIELD_ID"), fieldId, QueryConstants.EQUAL));
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          if(!dataObj.isEmpty()) {
              Row r = (Row) dataObj.getFirstRow("FcCustomToAttributes");
              customId = (Long)r.get("CUSTOM_ID");
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return customId;
    }

    /**
     * Lists the non-null ACTION_ID values of attributes whose ATTRIB_ID is strictly between 8000
     * and 8500.
     */
    public static ArrayList getCreationOUAttributeList(){
        ArrayList actionIdList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ACTION_ID"));
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 8000, QueryConstants.GREATER_THAN);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 8500, QueryConstants.LESS_THAN));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            Iterator it = dataObj.getRows("ADSMAttributeDetails");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                if(r.get("ACTION_ID") != null) {
                    actionIdList.add(r.get("ACTION_ID"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actionIdList;
    }

    /**
     * Returns the copy button settings of a category, with the name and description localized;
     * empty when the category has none.
     */
    public static JSONObject getCopyObjectDetails(Long templateCategoryId,AdventNetResourceBundle rb) {
        JSONObject copyJSONObj = new JSONObject();
        try {
            Criteria cri = new Criteria(Column.getColumn("FcCopyObjectDetails","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcCopyObjectDetails", cri);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcCopyObjectDetails");
                copyJSONObj.put("copyPopupId", (Long)r.get("POPUP_ID"));
                copyJSONObj.put("copyActionId", (Long)r.get("COPY_ACTION_ID"));
                copyJSONObj.put("buttonName", rb.getString((String)r.get("BUTTON_NAME")));
                copyJSONObj.put("buttonDesc", rb.getString((String)r.get("BUTTON_DESC")));
                copyJSONObj.put("iconName", (String)r.get("ICON_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyJSONObj;
    }

    /**
     * Reads IS_TEMPLATE_AVAILABLE of a category from the cache, defaulting to true when the
     * category is missing or the read fails.
     */
    public static Boolean isTemplateOptionAvailable(Long templateCategoryId) {
         Boolean isTemplateAvailable=true;
        Criteria crit = new Criteria(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategory"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "IS_TEMPLATE_AVAILABLE"));
        query.setCriteria(crit);
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcTemplateCategory");
                isTemplateAvailable =(Boolean) r.get("IS_TEMPLATE_AVAILABLE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTemplateAvailable;
    }

    /**
     * Reads the FcTemplateCategory row that getTabList merged into dataObj; false when that row is
     * missing or the lookup fails.
     */
    private static Boolean isMultipleIAMEnabledTemplateCategory(DataObject dataObj){
         try {
            Row r =  dataObj.getFirstRow("FcTemplateCategory");
            return r != null ? (Boolean) r.get("IS_MULTIPLE_IAM_ENABLED") : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a map from domain to an array of the login's templates of the category, each with raw
     * key, localized name, id and default flag. Templates come from getTemplateNames with no
     * paging and no search. An error in one domain leaves only that domain out.
     */
    public static JSONObject getAllDomainVsTemplateJson(Long loginId,  Long userCreationTemplateCategoryId, ArrayList<String> domainNameList) {  

        JSONObject json = new JSONObject();

        Iterator<String> keyValuePairs = domainNameList.iterator();
        while(keyValuePairs.hasNext()){

            String domainName = keyValuePairs.next();   
            ArrayList<Properties> templateList = getTemplateNames(loginId, userCreationTemplateCategoryId, domainName, -1, "");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            JSONArray jsonTemplatearr = new JSONArray();
            try{
                for (int i=0 ; i<templateList.size() ; i++) {
                    Properties prop = templateList.get(i);

                    JSONObject jsontemplate=new JSONObject();
                    String layoutName = prop.getProperty("LAYOUT_NAME");

                    jsontemplate.put("TEMPLATE_NAME", layoutName);
                    jsontemplate.put("TEMPLATE_DISPLAY_NAME", rb.getString(layoutName));
                    jsontemplate.put("TEMPLATE_ID", prop.get("LAYOUT_ID"));
                    jsontemplate.put("IS_DEFAULT_TEMPLATE", prop.get("IS_DEFAULT_LAYOUT"));

                    jsonTemplatearr.put(jsontemplate);
                }
                json.put(domainName, jsonTemplatearr);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Group counterpart of the domain-aware login lookup, on FcHDTGroupToAllLayoutMapping and
     * FcHDTGroupToLayoutMapping without a TYPE_OF_DATA condition; the result has the same
     * isAllSelected, defaultLayoutId and layoutList shape.
     */
    public static JSONObject getAuthorizedLayoutsForGroup(Long groupID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String[] domainName){
        JSONObject layoutListObj = new JSONObject();
        try{
            JSONArray layoutList = new JSONArray();
            Criteria criteria = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", criteria);      
            boolean isAllSelected=false;
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("FcHDTGroupToAllLayoutMapping");
                isAllSelected = (Boolean)r.get("IS_ALL_SELECTED");
            }  
            layoutListObj.put("isAllSelected", isAllSelected);
            ArrayList defaultLayoutId = new ArrayList();
            if (!isAllSelected) {
                Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);     
                crit =  crit.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
                Criteria domainCrit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.IN);
                domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, QueryConstants.EQUAL));
                crit =  crit.and(domainCrit);
                SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
                query.addSelectColumn(Column.getColumn(null,"*"));
                query.addJoin(new Join("FcLayout","FcHDTGroupToLayoutMapping",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    Long layoutId = (Long)row.get("LAYOUT_ID");
                    boolean isDefaultLayout = (Boolean)row.get("IS_DEFAULT_LAYOUT");
                    JSONObject layoutJSONObj = new JSONObject();
                    layoutJSONObj.put("layoutId", layoutId);
                    if(isLayoutNameReqrd){
                        Criteria crit1 = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                        Row r1 = dataObject.getRow("FcLayout",crit1);
                        layoutJSONObj.put("layoutName",rb.getString((String)r1.get("LAYOUT_NAME")));
                    }
                    if(isDefaultLayout){
                        defaultLayoutId.add(layoutId);
                    }
                    layoutList.put(layoutJSONObj);
                }
            } else {
                Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);     
                crit =  crit.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
                Criteria domainCrit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.IN);
                domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, QueryConstants.EQUAL));
                crit =  crit.and(domainCrit);
                SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
                query.addSelectColumn(Column.getColumn(null,"*"));
                query.addJoin(new Join("FcLayout","FcHDTGroupToLayoutMapping",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
                while(it.hasNext()){
                    Row row = (Row)it.next();                
                    defaultLayoutId.add((Long)row.get("LAYOUT_ID"));
                }

                // When all are selected, every mapped id goes into defaultLayoutId, and layoutList
                // holds every layout of the category for those domains that the group may use.
                ArrayList<Properties> list = getLayoutsForADMPGroup(templateCategoryId,  groupID, domainName, "");
                for (Properties prop : list) {
                    JSONObject layoutJSONObj = new JSONObject();
                    layoutJSONObj.put("layoutName", rb.getString(prop.getProperty("LAYOUT_NAME")));
                    layoutJSONObj.put("layoutId", prop.get("LAYOUT_ID"));
                    layoutList.put(layoutJSONObj);
                }
            }
            layoutListObj.put("defaultLayoutId",defaultLayoutId.toString());
            layoutListObj.put("layoutList",layoutList);

        }catch(Exception e){
            e.printStackTrace();
        }
        return layoutListObj;
    } 

    /**
     * Returns the group's mapped layout ids, or null for free and standard editions, for an
     * all-selected group, or when the all-layout row is missing and the lookup throws.
     */
    public static Long[] getAuthorizedLayoutIdsForGroup(Long templateCategoryId, Long groupID){
        Long[] layoutIds=null;
        try{
            if(LicenseMgr.getInstance().isFreeEdition() ||
                LicenseMgr.getInstance().isStandardLicense()) {
                return layoutIds;
            }
            Criteria criteria = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", criteria);      
            Row r = dataObj.getFirstRow("FcHDTGroupToAllLayoutMapping");
            boolean isAllSelected = (Boolean)r.get("IS_ALL_SELECTED");
            if (!isAllSelected) {
                Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);     
                crit =  crit.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping", crit);
                Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
                ArrayList l = new ArrayList();
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    l.add(row.get("LAYOUT_ID"));
                }

                layoutIds = StrUtil.getLongArray(l);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return layoutIds;
    }

    /**
     * Returns {acceptedDomains: [...]} with the domain names configured for a tenant id, or an
     * empty object on failure.
     */
    public static JSONObject getExchOnlineDetails(String o365tenantId)
    {
        JSONObject returnVal = new JSONObject();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWAADDomainDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"));
            Join join = new Join("ADSMWAADDomainDetails", "ADSMWAADDomainConfiguration", new String[]{"WAAD_DOMAIN_ID"}, new String[]{"WAAD_DOMAIN_ID"}, Join.INNER_JOIN);                       
            Criteria cri = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), o365tenantId, QueryConstants.EQUAL);
            sq.setCriteria(cri);
            sq.addJoin(join);

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            JSONArray waadDomainNames = new JSONArray();
            Iterator itr = dataObj.getRows("ADSMWAADDomainDetails");
            while(itr.hasNext())
            {
                Row r = (Row) itr.next();
                waadDomainNames.put(((String) r.get("WAAD_DOMAIN_NAME")));
            }

            returnVal.put("acceptedDomains", waadDomainNames);
            return returnVal;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Maps a category id to an array of mutually exclusive field groups, each an array of field
     * ids. It is null until getMutuallyExclusiveFields first runs, then built once and reused for
     * the life of the class.
     */
    private static HashMap<Long, JSONArray> tcToMutuallyExclusiveFields = null;

    /**
     * Fills the cache from one joined read of groups and their fields. Example: category 5 with
     * group 1 holding fields 10 and 11 and group 2 holding 12 and 13 becomes [[10, 11], [12, 13]].
     * The map must already exist, which getMutuallyExclusiveFields ensures.
     */
    private static void fillTcToMutuallyExclusiveFields()
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcMutuallyExclusiveFieldGroups"));
            Join join = new Join("FcMutuallyExclusiveFieldGroups", "FcMutuallyExclusiveFields", new String[] {"MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID"}, new String[] {"MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator itr = dataObj.getRows("FcMutuallyExclusiveFieldGroups");
            while (itr.hasNext())
            {
                Row r = (Row) itr.next();
                Long tcId = (Long) r.get("TEMPLATE_CATEGORY_ID");
                Long mutuallyExclusiveFieldGroupId = (Long) r.get("MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID");
                if (tcToMutuallyExclusiveFields.get(tcId) == null)
                {
                    tcToMutuallyExclusiveFields.put(tcId, new JSONArray());
                }
                JSONArray currentTcToMutuallyExclusiveFields = tcToMutuallyExclusiveFields.get(tcId);
                Iterator itr2 = dataObj.getRows("FcMutuallyExclusiveFields", new Criteria(Column.getColumn("FcMutuallyExclusiveFieldGroups", "MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID"), mutuallyExclusiveFieldGroupId, QueryConstants.EQUAL));
                JSONArray mutuallyExclusiveFieldGroup = new JSONArray();
                while (itr2.hasNext())
                {
                    Row r2 = (Row) itr2.next();
                    Long fieldId = (Long) r2.get("FIELD_ID");
                    mutuallyExclusiveFieldGroup.put(fieldId);
                }
                currentTcToMutuallyExclusiveFields.put(mutuallyExclusiveFieldGroup);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static JSONArray getMutuallyExclusiveFields(Long templateCategory)
    {
        // The map is assigned before filling, so a failing read leaves an empty cache that is not
        // filled again; a category with no groups returns null.
        if(tcToMutuallyExclusiveFields == null)
        {
            tcToMutuallyExclusiveFields = new HashMap();
            fillTcToMutuallyExclusiveFields();
        }
        return tcToMutuallyExclusiveFields.get(templateCategory);
    }

    /**
     * Maps each remove-field id to Properties holding the field it stands for and that field's
     * component id. The table is built fresh on every call, and getLDAPNames uses it to swap
     * remove fields for their counterparts.
     */
    public static Hashtable getRemoveFieldsHash()
    {
        Hashtable removeFieldsHash = new Hashtable();

        Properties fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 2016L);
        fieldProps.put("COMPONENT_ID", 8L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_REMOVE_MEMBER_OF_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 2516L);
        fieldProps.put("COMPONENT_ID", 8L);
        removeFieldsHash.put(FcExecuteActionConstants.MODIFICATION_REMOVE_MEMBER_OF_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22022L);
        fieldProps.put("COMPONENT_ID", 69L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_REMOVE_O365_LICENSE_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22722L);
        fieldProps.put("COMPONENT_ID", 69L);
        removeFieldsHash.put(FcExecuteActionConstants.MODIFICATION_REMOVE_O365_LICENSE_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22030L);
        fieldProps.put("COMPONENT_ID", 82L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_REMOVE_O365_MEMBER_OF_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22730L);
        fieldProps.put("COMPONENT_ID", 82L);
        removeFieldsHash.put(FcExecuteActionConstants.MODIFICATION_REMOVE_O365_MEMBER_OF_FIELD_ID, fieldProps);   

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", FcExecuteActionConstants.CREATION_GAPPS_MEMBER_OF_FIELD_ID);
        fieldProps.put("COMPONENT_ID", 121L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_GAPPS_REMOVE_MEMBER_OF_FIELD_ID, fieldProps);

        return removeFieldsHash;
    }

    public static void assignTemplatesToAdmin(Long loginId) {
        // Reassigns every layout created by loginId to CommonUtil.ADMIN_LOGIN_ID in one update
        // query; failures are only printed.
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("FcLayout");
            updateQuery.setCriteria(new Criteria(Column.getColumn("FcLayout", "CREATED_BY"), loginId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("CREATED_BY", CommonUtil.ADMIN_LOGIN_ID);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Long getCreator(Long layoutId) {
        // Returns CREATED_BY of a layout; 1 when the layout is missing or the read fails, and null
        // when the column is null.
        Long createdBy = 1L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcLayout"));

            sq.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            sq.addSelectColumn(Column.getColumn("FcLayout", "CREATED_BY"));

            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);	
            sq.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcLayout");
                createdBy = (Long) r.get("CREATED_BY");
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createdBy;
    }

    public static Long getModifiedTime(Long layoutId) {

        Long modifiedTime = 0L;

        try{

            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcLayout"));

            sq.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            sq.addSelectColumn(Column.getColumn("FcLayout", "MODIFIED_TIME"));

            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);	
            sq.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcLayout");
                modifiedTime = (Long) r.get("MODIFIED_TIME");
            } 
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return modifiedTime;
    }
}
