/*
 * Decides which FcLayout form layouts of a template category a technician login, a technician
 * group, a requester or a requester policy may use. It reads pairs of mapping tables: an
 * all-layouts table whose IS_ALL_SELECTED flag opens the whole category, and a per-layout table
 * whose rows carry LAYOUT_ID, IS_DEFAULT_LAYOUT and DOMAIN_NAME. Thin overloads fix the table
 * names, the key column (LOGIN_ID, GROUP_ID or POLICY_ID) and the edit flag that picks
 * TYPE_OF_DATA rows, then hand off to a few workers that query through
 * CommonUtil.getPersistence(). The workers return a JSON object with isAllSelected,
 * defaultLayoutId and layoutList, which the aggregate methods nest by object type and by creation
 * or modification and then serialize. Other methods return FcLayout rows as Properties lists, a
 * reusable FcLayout Criteria, or a map of template id to translated template name. The class keeps
 * no state, and most methods catch any Exception, print it and return what they had built so far.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcTemplateAuthorization {
	
	/**
	 * Shortcut for the technician case: keys on LOGIN_ID and passes false for the edit flag, so on
	 * FcHDTtoAllLayoutMapping only RESULT_DATA rows are consulted.
	 */
	public static boolean isAllLayoutsAuthorized(Long loginId,Long templateCategoryId,String allLayoutMappingTableName) {
		return isAllLayoutsAuthorized(loginId,templateCategoryId,allLayoutMappingTableName,"LOGIN_ID",false);
	}

	/**
	 * Same as the three-argument form but lets the caller choose the edit flag, which on the
	 * technician table switches between RESULT_DATA and USER_DATA or GROUP_DATA rows.
	 */
	public static boolean isAllLayoutsAuthorized(Long loginId,Long templateCategoryId,String allLayoutMappingTableName,Boolean isHDTEdit) {
		return isAllLayoutsAuthorized(loginId,templateCategoryId,allLayoutMappingTableName,"LOGIN_ID",isHDTEdit);
	}
	
	/**
	 * Reads IS_ALL_SELECTED from the first all-layouts row matching the key column and category.
	 * The result is false when no row matches or when any step throws, so a missing row and a
	 * failed lookup look the same to the caller.
	 */
	public static boolean isAllLayoutsAuthorized(Long loginId,Long templateCategoryId,String allLayoutMappingTableName,String columnName,Boolean isHDTEdit) {
		boolean isAllSelected = false;
    	DataObject dataObj;
    	Row r;
    	try {
    		// Looked up before the table name is checked, so it runs for every table; an exception
    		// from it skips the query and the method returns false.
    		boolean isDirectUser = TechnicianDataHandler.isDirectUser(loginId);
    		Criteria criteria = new Criteria(Column.getColumn(allLayoutMappingTableName, columnName), loginId, 0);
    		criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
    		// The table name is compared ignoring case. Only this table gets a TYPE_OF_DATA
    		// filter; for other tables several rows can match and the first one returned decides
    		// the answer.
    		if(allLayoutMappingTableName.equalsIgnoreCase("FcHDTtoAllLayoutMapping")) {
    			if(isHDTEdit) {
    				// In edit mode the row type follows the user kind: a direct user reads
    				// USER_DATA rows, anyone else reads GROUP_DATA rows. Outside edit mode
    				// RESULT_DATA rows are read regardless of user kind.
    				if(isDirectUser) {
    					criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
    				}
    				else {
    					criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA,0));
    				}
    			}else {
    				criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
    			}
    		}
    		dataObj = CommonUtil.getPersistence().get(allLayoutMappingTableName, criteria);
    		if(!dataObj.isEmpty()){
    			r = dataObj.getFirstRow(allLayoutMappingTableName);
    			// Unboxing cast: a null IS_ALL_SELECTED value raises a NullPointerException, which
    			// the catch below turns into a false result.
    			isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return isAllSelected;
		
	}
	
    /**
     * Defaults the edit flag to false, so the technician tables are read through their RESULT_DATA
     * rows.
     */
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb,ArrayList<String> domainNames){
    	return getAuthorizedLayouts(loginID,templateCategoryId,rb,domainNames,false);
    }
    
    /**
     * Fixes the technician tables FcHDTtoAllLayoutMapping and FcHDTtoLayoutMapping, the LOGIN_ID
     * key and layout names in the output, leaving the caller to choose only the edit flag.
     */
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, ArrayList<String> domainNames, boolean isHDTEdit){
    	return getAuthorizedLayouts(loginID,templateCategoryId,rb,true,"FcHDTtoAllLayoutMapping","FcHDTtoLayoutMapping", "LOGIN_ID",domainNames,isHDTEdit);
    }
    
    /**
     * Single-domain form of the technician lookup with the edit flag off.
     */
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd,String domainName){
    	return getAuthorizedLayouts(loginID,templateCategoryId,rb,isLayoutNameReqrd,domainName,false);
    }
    
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd,String domainName, boolean isHDTEdit){
    	// The worker takes a list of domains, so the single domain is wrapped in a one-element
    	// list.
    	ArrayList<String> domainNames = new ArrayList<String>();
    	domainNames.add(domainName);
    	return getAuthorizedLayouts(loginID,templateCategoryId,rb,true,"FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping","LOGIN_ID",domainNames,isHDTEdit);
    }
    
    /**
     * Single-domain form with caller-chosen tables and key column; the edit flag defaults to
     * false.
     */
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName,String domainName)
    {
		return getAuthorizedLayouts(loginID, templateCategoryId, rb, isLayoutNameReqrd, allLayoutMappingTableName, layoutToHDTMappingTableName, ColumnName,domainName, false);
    }
    
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName,String domainName, boolean isHDTEdit){
    	// The single domain becomes a one-element list before reaching the list-based worker.
    	ArrayList<String> domains = new ArrayList<String>();
    	domains.add(domainName);
    	return getAuthorizedLayouts(loginID, templateCategoryId, rb, isLayoutNameReqrd, allLayoutMappingTableName, layoutToHDTMappingTableName, ColumnName,domains,isHDTEdit);
    }
    
    /**
     * List-based form with caller-chosen tables and key column and the edit flag set to false.
     */
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName, ArrayList<String> domainNames){
		return getAuthorizedLayouts(loginID, templateCategoryId, rb,isLayoutNameReqrd, allLayoutMappingTableName, layoutToHDTMappingTableName, ColumnName, domainNames, false);
    }
    
    /**
     * Core worker for one key id. It first reads the all-layouts row to set isAllSelected, then
     * fills defaultLayoutId and layoutList from one of two sources: the key's own per-layout
     * mapping rows when access is restricted, or every layout of the category from
     * getLayoutsForHDT when all are selected. Example: key 5 with no all-layouts row and mapping
     * rows for layouts 10 and 11, where 11 is the default, gives isAllSelected false,
     * defaultLayoutId "[11]" and two layoutList entries.
     */
    public static JSONObject getAuthorizedLayouts(Long loginID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName, ArrayList<String> domainNames, boolean isHDTEdit){
    	JSONObject layoutListObj = new JSONObject();
    	DataObject dataObj, dataObject;
    	boolean isAllSelected;
    	Row r,row;
    	try {
    		JSONArray layoutList = new JSONArray();
    		
        	Criteria criteria = new Criteria(Column.getColumn(allLayoutMappingTableName, ColumnName), loginID, 0);
        	criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
        	// Both the technician and the requester all-layouts tables carry TYPE_OF_DATA:
        	// USER_DATA rows in edit mode, RESULT_DATA rows otherwise. Group and policy tables get
        	// no such filter.
        	if(allLayoutMappingTableName.equalsIgnoreCase("FcHDTtoAllLayoutMapping") || allLayoutMappingTableName.equalsIgnoreCase("FcRequesterAllLayoutMapping")) {
        		if(isHDTEdit) {
        			criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
        		}else {
        			criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
        		}
        	}
        	dataObj = CommonUtil.getPersistence().get(allLayoutMappingTableName, criteria);
        	// Without a matching all-layouts row the key counts as restricted, and the layouts
        	// then come only from its per-layout mapping rows, which may be none.
        	isAllSelected = false;
        	if(!dataObj.isEmpty()){
        		r = dataObj.getFirstRow(allLayoutMappingTableName);
        		isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
        	}
        	// Stored before the layout queries run, so even when a later step fails the returned
        	// object still carries this flag.
        	layoutListObj.put("isAllSelected",isAllSelected);
        	
        	JSONArray defaultLayoutIdList = new JSONArray();
        	// Restricted branch: one layoutList entry is added per mapping row, so a layout mapped
        	// twice for the same key and category shows up twice.
        	if(!isAllSelected){
        		Criteria crit = new Criteria(Column.getColumn(layoutToHDTMappingTableName, ColumnName),loginID, 0);
        		crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
        		// Mirrors the TYPE_OF_DATA rule of the all-layouts query for the technician and
        		// requester per-layout tables.
        		if(layoutToHDTMappingTableName.equalsIgnoreCase("FcHDTtoLayoutMapping") || layoutToHDTMappingTableName.equalsIgnoreCase("FcRequestertoLayoutMapping")) {
        			if(isHDTEdit) {
        				crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
        			}
        			else {
        				crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
        			}
        		}
        		dataObject = CommonUtil.getPersistence().get(layoutToHDTMappingTableName, crit);
        		Iterator it = dataObject.getRows(layoutToHDTMappingTableName);
        		while(it.hasNext())	{
        			row = (Row)it.next();
        			Long layoutId = (Long)row.get("LAYOUT_ID");
        			// Unboxing cast: a null IS_DEFAULT_LAYOUT value throws, and the catch then
        			// leaves the result without layoutList or defaultLayoutId.
        			boolean isDefaultLayout = (Boolean)row.get("IS_DEFAULT_LAYOUT");
    				JSONObject layoutJSONObj = new JSONObject();
    				String domainName = (String) row.get("DOMAIN_NAME");
    				// domainName is written only for a non-empty DOMAIN_NAME, so a layout that is
    				// not tied to a domain has no domainName key at all.
    				if(domainName != null && domainName.length() > 0){
    					layoutJSONObj.put("domainName",domainName);//No I18N
    				}
    				layoutJSONObj.put("layoutId",layoutId);//No I18N
    				// Names are fetched one layout at a time through
    				// FcLayoutViewHandler.getLayoutName with the given bundle, which adds one
    				// lookup per row when requested.
    				if(isLayoutNameReqrd){
    					layoutJSONObj.put("layoutName",FcLayoutViewHandler.getLayoutName(layoutId, rb));//No I18N
    				}
    				if(isDefaultLayout){
    					defaultLayoutIdList.put(layoutId);
    				}
    				layoutList.put(layoutJSONObj);
        		}
        	}
        	else{
        		Criteria crit = new Criteria(Column.getColumn(layoutToHDTMappingTableName, ColumnName),loginID, 0);
        		crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
        		crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "IS_DEFAULT_LAYOUT"),true, 0));
        		// In this branch the TYPE_OF_DATA filter is applied for the technician per-layout
        		// table and not for any other table.
        		if(layoutToHDTMappingTableName.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
        			if(isHDTEdit) {
        				crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
        			}else {
        				crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
        			}
        		}
        		dataObject = CommonUtil.getPersistence().get(layoutToHDTMappingTableName, crit);
        		Iterator it = dataObject.getRows(layoutToHDTMappingTableName);
        		while(it.hasNext())	{
        			row = (Row)it.next();
        			defaultLayoutIdList.put((Long)row.get("LAYOUT_ID"));
        		}
        		// fetched with the admin login id, so every layout of the category is listed
        		ArrayList<Properties> list = getLayoutsForHDT(templateCategoryId,CommonUtil.ADMIN_LOGIN_ID,domainNames,"");
        		for(Properties prop : list){
        			JSONObject layoutJSONObj = new JSONObject();
        			// Here names are always translated through rb.getString, whatever
        			// isLayoutNameReqrd says, because the listing is built from FcLayout rows
        			// rather than mapping rows.
        			layoutJSONObj.put("layoutName",rb.getString(prop.getProperty("LAYOUT_NAME")));//No I18N
        			layoutJSONObj.put("layoutId",prop.get("LAYOUT_ID"));//No I18N
        			if(prop.containsKey("DOMAIN_NAME")){
        				layoutJSONObj.put("domainName",prop.get("DOMAIN_NAME"));//No I18N
        			}
        			layoutList.put(layoutJSONObj);
        		}
        	}
        	// The default ids are stored as the text of a JSON array, for example "[11]" or "[]"
        	// when there are none; getAuthorizedLayoutCriteria parses this text back with new
        	// JSONArray.
        	layoutListObj.put("defaultLayoutId",defaultLayoutIdList.toString());//No I18N
        	// Put last, so on an exception in either branch the caller gets an object without
        	// layoutList; readers such as getAuthorizedLayoutIds(JSONObject) then fail on
        	// getJSONArray and fall into their own catch blocks.
        	layoutListObj.put("layoutList", layoutList);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return layoutListObj;
    	
    }
    
    /**
     * Variant for several keys at once, used for requester policies and technician groups. The
     * whole id array goes into one criteria on the key column, and isAllSelected becomes true as
     * soon as any row comes back with IS_ALL_SELECTED true for the category. No TYPE_OF_DATA
     * filter is added for any table.
     */
    public static JSONObject getAuthorizedLayouts(Long[] policyIds, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName, ArrayList<String> domainNames){
    	JSONObject layoutListObj = new JSONObject();
    	DataObject dataObj, dataObject;
    	boolean isAllSelected;
    	Row row;
    	try {
    		JSONArray layoutList = new JSONArray();
    		
        	Criteria criteria = new Criteria(Column.getColumn(allLayoutMappingTableName, ColumnName), policyIds, 8);
        	criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
        	criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "IS_ALL_SELECTED"),true, 0));
        	dataObj = CommonUtil.getPersistence().get(allLayoutMappingTableName, criteria);
        	isAllSelected = false;
        	if(!dataObj.isEmpty()){
        		isAllSelected = true;
        	}
        	layoutListObj.put("isAllSelected",isAllSelected);
        	
        	JSONArray defaultLayoutIdList = new JSONArray();
        	if(!isAllSelected){
        		// Restricted branch across several keys: rows from different keys can name the
        		// same layout, so layoutIdList keeps only the first entry per layout id.
        		Criteria crit = new Criteria(Column.getColumn(layoutToHDTMappingTableName, ColumnName),policyIds, 8);
        		crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
        		dataObject = CommonUtil.getPersistence().get(layoutToHDTMappingTableName, crit);
        		Iterator it = dataObject.getRows(layoutToHDTMappingTableName);
        		ArrayList layoutIdList = new ArrayList();
        		while(it.hasNext())	{
        			row = (Row)it.next();
        			Long layoutId = (Long)row.get("LAYOUT_ID");
        			boolean isDefaultLayout = (Boolean)row.get("IS_DEFAULT_LAYOUT");
    				JSONObject layoutJSONObj = new JSONObject();
    				String domainName = (String) row.get("DOMAIN_NAME");
    				if(domainName != null && domainName.length() > 0){
    					layoutJSONObj.put("domainName",domainName);//No I18N
    				}
    				layoutJSONObj.put("layoutId",layoutId);//No I18N
    				if(isLayoutNameReqrd){
    					layoutJSONObj.put("layoutName",FcLayoutViewHandler.getLayoutName(layoutId, rb));//No I18N
    				}
        			// Default ids are collected before the duplicate check, so they are not
        			// de-duplicated. Example: keys 1 and 2 both map layout 7 as default, giving a
        			// single layoutList entry for 7 but defaultLayoutId "[7,7]".
        			if(isDefaultLayout){
    					defaultLayoutIdList.put(layoutId);
    				}
        			if(!layoutIdList.contains(layoutId)) {
        				layoutIdList.add(layoutId);
            			layoutList.put(layoutJSONObj);
        			}
        		}
        	}
        	else {
        		Criteria crit = new Criteria(Column.getColumn(layoutToHDTMappingTableName, ColumnName),policyIds, 8);
        		crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
        		// All-selected branch across several keys: layout ids of the keys' mapping rows go
        		// into defaultLayoutId, and the listing again covers every layout of the category.
        		dataObject = CommonUtil.getPersistence().get(layoutToHDTMappingTableName, crit);
        		Iterator it = dataObject.getRows(layoutToHDTMappingTableName);
        		while(it.hasNext())	{
        			row = (Row)it.next();
        			defaultLayoutIdList.put((Long)row.get("LAYOUT_ID"));
        		}
        		// fetched with the admin login id, so every layout of the category is listed
        		ArrayList<Properties> list = getLayoutsForHDT(templateCategoryId,CommonUtil.ADMIN_LOGIN_ID,domainNames,"");
        		for(Properties prop : list){
        			JSONObject layoutJSONObj = new JSONObject();
        			layoutJSONObj.put("layoutName",rb.getString(prop.getProperty("LAYOUT_NAME")));//No I18N
        			layoutJSONObj.put("layoutId",prop.get("LAYOUT_ID"));//No I18N
        			if(prop.containsKey("DOMAIN_NAME")){
        				layoutJSONObj.put("domainName",prop.get("DOMAIN_NAME"));//No I18N
        			}
        			layoutList.put(layoutJSONObj);
        		}
        	}
        	layoutListObj.put("defaultLayoutId",defaultLayoutIdList.toString());//No I18N
        	layoutListObj.put("layoutList", layoutList);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return layoutListObj;
    	
    }
    
    /**
     * Returns null to mean that no layout-id restriction applies: on the free edition or a
     * standard licence, when the all-layouts row has IS_ALL_SELECTED true, or when any step
     * throws. Otherwise it returns the mapped ids, which can be an empty array when nothing is
     * mapped. getLayoutsForHDT depends on this null-versus-array distinction.
     */
    public static Long[] getAuthorizedLayoutIds(Long templateCategoryId, Long loginId, String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName) {
    	Long[] layoutIds = null;
		try
		{
			DataObject dataObject;
			// Both licence checks return before any query, so on these editions callers never see
			// a layout-id restriction.
			if ( LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense())
			{
				return layoutIds;
			}
			Criteria criteria = new Criteria(Column.getColumn(allLayoutMappingTableName, ColumnName), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
			if(allLayoutMappingTableName.equalsIgnoreCase("FcHDTtoAllLayoutMapping")) {
				criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(allLayoutMappingTableName, criteria);
			// The first matching row decides; if it cannot be read, the exception is printed and
			// null is returned, the same value as the unrestricted case.
			Row r = dataObj.getFirstRow(allLayoutMappingTableName);
			boolean isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
			if(!isAllSelected)
			{
				Criteria crit = new Criteria(Column.getColumn(layoutToHDTMappingTableName, ColumnName), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
				// Only the technician per-layout table is narrowed to RESULT_DATA rows, matching
				// the filter used on its all-layouts table above.
				if(layoutToHDTMappingTableName.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
					crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
				}
				dataObject = CommonUtil.getPersistence().get(layoutToHDTMappingTableName, crit);
				Iterator it = dataObject.getRows(layoutToHDTMappingTableName);
				ArrayList l = new ArrayList();
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					l.add(row.get("LAYOUT_ID"));
				}
				// Ids keep the order of the returned mapping rows, and duplicates are kept.
				layoutIds = (Long[])(Long[])l.toArray(new Long[l.size()]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		return layoutIds;
    }
    //checks the technician mapping first; for workflows falls back to the requester or self-requester policy mapping
    public static boolean isLayoutAuthorized(long loginId, long templateCategoryId, boolean isWorkFlow, boolean isSelfRequest, Long layoutId)	{
    	boolean isAuthorized = false;
    	try{
    		// The layout must exist in FcLayout under this category; an id from another category,
    		// or an unknown id, is refused before any mapping table is read.
    		Criteria c = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"),layoutId, 0);
			c = c.and(new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
			DataObject dObj = CommonUtil.getPersistence().get("FcLayout", c);
			if(dObj.isEmpty())	{
				return isAuthorized;
			}
    		// The technician check reads the technician tables with the LOGIN_ID key and
    		// RESULT_DATA rows, as chosen by the helper below from the table name.
    		isAuthorized = isLayoutAuthorized(templateCategoryId,layoutId,loginId,"FcHDTtoAllLayoutMapping","FcHDTtoLayoutMapping");//No I18N
    		if(isWorkFlow)	{
    			if(!isAuthorized){
    				if(!isSelfRequest){
    	    			isAuthorized = isLayoutAuthorized(templateCategoryId,layoutId,loginId,"FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping");//No I18N
    	    		}
    				else{
						// Self requests are checked against the policy tables with the fixed key
						// -2, the same key getAllAuthorizedLayoutsForSelfRequester lists layouts
						// under.
						isAuthorized = isLayoutAuthorized(templateCategoryId,layoutId, Long.valueOf(-2L),"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap");//No I18N
					}
    			}
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return isAuthorized;
	}
    
    /**
     * Authorizes one layout for one key. The all-layouts table name picks the key column and
     * filter: FcRequesterPolicyAllLayoutMap uses POLICY_ID with no TYPE_OF_DATA filter, any other
     * name uses LOGIN_ID narrowed to RESULT_DATA rows. An all-selected row grants access outright;
     * otherwise an exact mapping row for the layout is required. Any exception yields false.
     */
    public static boolean isLayoutAuthorized(Long templateCategoryId, Long layoutId, Long loginId, String allLayoutMappingTableName, String layoutToHDTMappingTableName){
    	boolean isAuthorized = false;
    	try{
    		boolean typeOfData;
			String primaryKey;
			if(allLayoutMappingTableName.equals("FcRequesterPolicyAllLayoutMap")){
				primaryKey = "POLICY_ID";
				typeOfData = false;
			}else{
				primaryKey = "LOGIN_ID";
				typeOfData = true;
			}
			// The query already requires IS_ALL_SELECTED to be true, so finding any row is what
			// grants access; the value read back below only confirms it.
			Criteria criteria = new Criteria(Column.getColumn(allLayoutMappingTableName, primaryKey), loginId, 0)
					.and(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)
					.and(Column.getColumn(allLayoutMappingTableName, "IS_ALL_SELECTED"), true, 0);
			if(typeOfData){
				criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
			}
        	DataObject dataObj = CommonUtil.getPersistence().get(allLayoutMappingTableName, criteria);
        	boolean isAllSelected = false;
        	Row r;
        	if(!dataObj.isEmpty()){
        		r = dataObj.getFirstRow(allLayoutMappingTableName);
        		isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
        	}
        	
        	if(isAllSelected){
        		isAuthorized = true;
        	}
        	else{
        		Criteria crit = new Criteria(Column.getColumn(layoutToHDTMappingTableName, primaryKey),loginId, 0)
						.and(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0)
						.and(Column.getColumn(layoutToHDTMappingTableName, "LAYOUT_ID"),layoutId, 0);
				if(typeOfData){
					crit = crit.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
				}
				// DBUtil.hasRow answers whether any mapping row matches key, category, layout and,
				// for non-policy tables, RESULT_DATA.
				isAuthorized = DBUtil.hasRow(layoutToHDTMappingTableName, crit);
        	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return isAuthorized;
    }
    
    /**
     * Reports the all-selected flag as a Boolean, using RESULT_DATA rows for the technician table.
     * It returns false on the free edition or a standard licence, and when no row can be read, so
     * false covers both a restricted key and a failed lookup.
     */
    public static Boolean isAllSelected(Long templateCategoryId, Long loginId, String allLayoutMappingTableName, String ColumnName) {
    	try
		{
			if ((LicenseMgr.getInstance().isFreeEdition()) || (LicenseMgr.getInstance().isStandardLicense())) {
				return Boolean.valueOf(false);
			}
			Criteria criteria = new Criteria(Column.getColumn(allLayoutMappingTableName, ColumnName), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
			if(allLayoutMappingTableName.equalsIgnoreCase("FcHDTtoAllLayoutMapping")) {
				criteria = criteria.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(allLayoutMappingTableName, criteria);
			Row r = dataObj.getFirstRow(allLayoutMappingTableName);
			boolean isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");

			return Boolean.valueOf(isAllSelected);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return Boolean.valueOf(false);
    }
	
    
    /**
     * Gets the layouts of the template category that are authorized for the given login.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId,String [] domainNameList,String searchText,String allLayoutMappingTableName, String layoutToHDTMappingTableName, String ColumnName)
    {
    	ArrayList<Properties> list = new ArrayList<Properties>();
    	DataObject dataObj;
    	Row r;
    	try
		{
    		// domain 
    		Criteria criteria = null;
			// The domain alternatives are built first, so the and() calls that follow apply to the
			// pair as a whole.
			criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainNameList, 8);
			criteria = criteria.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"),(Object)null , 0));
			
    		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId,  0));
    		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 1));
    		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_HIDDEN, 1));
     		Long[] layoutIds = getAuthorizedLayoutIds(templateCategoryId, loginId, allLayoutMappingTableName, layoutToHDTMappingTableName, ColumnName);
     		if(layoutIds != null)	{
    			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8));
    		}
    		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
    		if(searchText != null && !searchText.equals(""))
    		{
    			// The search text is wrapped in * on both sides before matching LAYOUT_NAME, for
    			// example "adm" becomes "*adm*".
    			searchText = "*"+searchText+"*";
    			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, 2,false));
    		}
        	query.setCriteria(criteria);
        	query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true));
        	query.addSelectColumn(Column.getColumn("FcLayout", "*"));
        	dataObj=CommonUtil.getPersistence().get(query);
        	// Each row becomes a Properties with LAYOUT_NAME and LAYOUT_ID, plus DOMAIN_NAME only
        	// when it is non-empty.
        	for (Iterator it = dataObj.getRows("FcLayout") ; it.hasNext();){
        		r = (Row)it.next();
        		Properties p = new Properties();
        		p.put("LAYOUT_NAME",r.get("LAYOUT_NAME"));
        		p.put("LAYOUT_ID",r.get("LAYOUT_ID"));
        		String domainName = (String) r.get("DOMAIN_NAME");
        		if(domainName != null && domainName.length() > 0)	{
        		p.put("DOMAIN_NAME", domainName);
        		}
        		list.add(p);
        		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	   	return list;
    }
    
    /**
     * Technician shortcut: fixed technician tables, LOGIN_ID key, and default-behaviour layouts
     * excluded.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId,ArrayList<String> domainNameList,String searchText)
    {
    	return getLayoutsForHDT(templateCategoryId, loginId,domainNameList,searchText,"FcHDTtoAllLayoutMapping","FcHDTtoLayoutMapping", "LOGIN_ID");
    }

    /**
     * Forwards to the eight-argument form with the technician tables and LOGIN_ID key and with
     * default-behaviour layouts excluded.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId,Long loginId,ArrayList<String> domainNameList,String searchText,String allLayoutMappingTableName,String layoutToHDTMappingTableName,String ColumnName)
    {
    	return getLayoutsForHDT(templateCategoryId, loginId,domainNameList,searchText,"FcHDTtoAllLayoutMapping","FcHDTtoLayoutMapping", "LOGIN_ID", false);
    }
    
    /**
     * Main lister. It filters FcLayout by domain, category and behaviour, limits rows to the ids
     * from getAuthorizedLayoutIds, applies an optional search, and adds each layout's template
     * group id and name. domainNameList must hold at least one entry; an empty list throws at
     * get(0) and the caught exception leaves an empty result.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId,ArrayList<String> domainNameList,String searchText,String allLayoutMappingTableName,String layoutToHDTMappingTableName,String ColumnName, Boolean includeDefault)
    {
    	ArrayList<Properties> list = new ArrayList<Properties>();
    	DataObject dataObj;
    	Row r;
    	try
		{
    		// domain 
    		Criteria criteria = null;
    		String domainName = domainNameList.get(0);
			// Only the first entry is compared with "All", ignoring case; when it matches, the
			// remaining entries play no part in the domain test.
			if (domainName != null && domainName.equalsIgnoreCase("All")) {
			    criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null,  1);
	        } else {
	            criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainNameList.toArray(),  8);
	        }
			criteria = criteria.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"),(Object)null , 0));
			
    		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId,  0));
    		// With includeDefault false, default-behaviour layouts are dropped here.
    		// Hidden-behaviour layouts are dropped in both modes.
    		if(includeDefault == false){
    			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 1));
    		}
    			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_HIDDEN, 1));
		
    		Long[] layoutIds = getAuthorizedLayoutIds(templateCategoryId, loginId, allLayoutMappingTableName, layoutToHDTMappingTableName, ColumnName);
    		if(layoutIds != null)	{
    			Criteria templateCrit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8);
    			// With includeDefault true, the category's default-behaviour layout is ORed into
    			// the id restriction, so a key restricted to a few layouts still gets the default
    			// one.
    			if(includeDefault == true){
    				Criteria defaultTemplate = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
    				defaultTemplate = defaultTemplate.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 0));
    				templateCrit = templateCrit.or(defaultTemplate);
    			}
    			criteria = criteria.and(templateCrit);
    		} else if(!isAllSelected(templateCategoryId, loginId, allLayoutMappingTableName,ColumnName) && layoutIds == null) {
    			return list;
    		}
    		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
    		if(searchText != null && !searchText.equals(""))
    		{
    			if (searchText.contains("\\")) {
    				// Each backslash in the search text is doubled before the * wrapping, so "a\b"
    				// becomes "*a\\b*" and the backslash is matched as a literal character.
    				searchText = searchText.replace("\\", "\\\\");
    			}
    			searchText = "*"+searchText+"*";
    			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, 2,false));
    		}
        	query.setCriteria(criteria);
        	query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true));
        	query.addSelectColumn(Column.getColumn("FcLayout", "*"));
        	dataObj=CommonUtil.getPersistence().get(query);
        	for (Iterator it = dataObj.getRows("FcLayout") ; it.hasNext();){
        		r = (Row)it.next();
        		Properties p = new Properties();
        		p.put("LAYOUT_NAME",r.get("LAYOUT_NAME"));
        		p.put("LAYOUT_ID",r.get("LAYOUT_ID"));
        		p.put("TEMPLATE_GROUP", r.get("TEMPLATE_GROUP_CATEGORY_ID"));
    			// A separate query per layout fetches the template group name; TEMPLATE_GROUP_NAME
    			// is left out when the group row is not found.
    			SelectQuery queryTwo = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));
    	        queryTwo.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));
    	        Criteria critTwo = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"), r.get("TEMPLATE_GROUP_CATEGORY_ID"), 0);
    	        queryTwo.setCriteria(critTwo);
    	        DataObject dataObjTwo = CommonUtil.getPersistence().get(queryTwo);
        		if(!dataObjTwo.isEmpty()){
    				Row r2 = dataObjTwo.getFirstRow("FcTemplateGroupCategory");
    				p.put("TEMPLATE_GROUP_NAME",r2.get("TEMPLATE_GROUP_CATEGORY_NAME"));
    			}
        		String domain = (String) r.get("DOMAIN_NAME");
        		if(domain != null && domain.length() > 0)	{
        		p.put("DOMAIN_NAME", domain);
        		}
        		list.add(p);
        		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	   	return list;
    }
    
    /**
     * Builds the technician's layout map for every object type through the five-argument
     * getAuthorizedLayouts. The keys are user, contact, computer, OU, group, dlGroup, shared,
     * linked, room and equipment, each holding creation and, apart from dlGroup and linked,
     * modification. If one lookup throws, the string holds only the types added before it.
     */
    public static String getAllAuthorizedLayouts(Long loginID,AdventNetResourceBundle rb,ArrayList<String> domainNames, boolean isHDTEdit){
		JSONObject layoutsJSONObj = new JSONObject();

		try {
			JSONObject userLayoutsObj = new JSONObject();
			JSONObject contactLayoutsObj = new JSONObject();
			JSONObject computerLayoutsObj = new JSONObject();
			JSONObject groupLayoutsObj = new JSONObject();
			JSONObject dlGroupLayoutsObj = new JSONObject();
			JSONObject ouLayoutsObj = new JSONObject();
			JSONObject sharedLayoutsObj = new JSONObject();
			JSONObject linkedLayoutsObj = new JSONObject();
			JSONObject roomLayoutsObj = new JSONObject();
			JSONObject equipmentLayoutsObj = new JSONObject();
			
			//User layouts
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.userCreationTemplateCategoryId, rb,domainNames,isHDTEdit);
			userLayoutsObj.put("creation", userCreationTemplatesObj);//No I18N
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.userModificationTemplateCategoryId, rb,domainNames,isHDTEdit);
			userLayoutsObj.put("modification", userModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("user", userLayoutsObj);//No I18N
			
			//Contact layouts
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.contactCreationTemplateCategoryId, rb,domainNames, isHDTEdit);
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);//No I18N
			JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.contactModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			contactLayoutsObj.put("modification", contactModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("contact", contactLayoutsObj);//No I18N
			
			//Computer layouts
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,domainNames,isHDTEdit);
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);//No I18N
			JSONObject computerModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.computerModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			computerLayoutsObj.put("modification", computerModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("computer",computerLayoutsObj);//No I18N
			
			//OU
			JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.ouCreationTemplateCategoryId,rb,domainNames,isHDTEdit);
			ouLayoutsObj.put("creation",ouCreationTemplatesObj);//No I18N
			JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.ouModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			ouLayoutsObj.put("modification",ouModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("OU", ouLayoutsObj);//No I18N
			
			//Group layouts
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,domainNames,isHDTEdit);
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);//No I18N
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("group", groupLayoutsObj);//No I18N
			
			//DL Groups layouts
			JSONObject dlGroupCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.dlGroupCreationTemplateCategoryId, rb,domainNames,isHDTEdit);
			dlGroupLayoutsObj.put("creation", dlGroupCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("dlGroup", dlGroupLayoutsObj);//No I18N
			
			//Shared mailbox layouts
			JSONObject sharedCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, rb,domainNames,isHDTEdit);
			sharedLayoutsObj.put("creation", sharedCreationTemplatesObj);//No I18N
			JSONObject sharedModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			sharedLayoutsObj.put("modification", sharedModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("shared", sharedLayoutsObj);//No I18N
			
			JSONObject linkedCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, rb,domainNames, isHDTEdit);
			linkedLayoutsObj.put("creation", linkedCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("linked",linkedLayoutsObj);//No I18N
			
			JSONObject roomCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, rb,domainNames,isHDTEdit);
			roomLayoutsObj.put("creation", roomCreationTemplatesObj);//No I18N
			JSONObject roomModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			roomLayoutsObj.put("modification", roomModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("room", roomLayoutsObj);//No I18N
			
			JSONObject equipmentCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId, rb,domainNames,isHDTEdit);
			equipmentLayoutsObj.put("creation", equipmentCreationTemplatesObj);//No I18N
			JSONObject equipmentModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,rb,domainNames,isHDTEdit);
			equipmentLayoutsObj.put("modification", equipmentModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("equipment",equipmentLayoutsObj);//No I18N
			
			// BULK MANAGEMENT CATEGORIES 
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION"))){
				JSONObject bulkMgmtTemplatesObj =getAuthorizedBulkMgmtLayouts(loginID, domainNames, "FcHDTtoLayoutMapping", "LOGIN_ID", isHDTEdit);//No I18N
				layoutsJSONObj.put("bulkmodification",bulkMgmtTemplatesObj);//No I18N
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
    }

    /**
     * Lists the templates from the technician template mapping only, without the workflow mapping.
     */
    public static String getAllAuthorizedTemplates(Long loginID,AdventNetResourceBundle rb, boolean isHDTEdit){
		return getAllAuthorizedTemplates(loginID,rb,isHDTEdit,false);

    }
    /**
     * Returns a JSON object mapping each template id, as a string, to its name translated through
     * the bundle. Templates reach the list through FcHDTtoTemplateMapping for the login, and in
     * workflow mode also through FcWFTtoTemplateMapping, the two login tests being ORed.
     */
    public static String getAllAuthorizedTemplates(Long loginID,AdventNetResourceBundle rb, boolean isHDTEdit,boolean isWorkFlow){
		JSONObject layoutsJSONObj = new JSONObject();
		
		SelectQuery query;
    	Criteria criteria;
    	DataObject dataObj;
		
		try {
			query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			query.addJoin(new Join("ADSIMDataTemplate", "FcHDTtoTemplateMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
	    	criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginID, 0);
	    	if(isWorkFlow) {
				query.addJoin(new Join("ADSIMDataTemplate", "FcWFTtoTemplateMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
		    	criteria = criteria.or(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "LOGIN_ID"),loginID, 0));
	    	}
	    	query.setCriteria(criteria);
	    	// The column is read with no table name, so the query selects all columns of the
	    	// joined tables.
	    	query.addSelectColumn(Column.getColumn(null, "*"));
	    	dataObj=CommonUtil.getPersistence().get(query);
	    	if(!dataObj.isEmpty()){
		    	Iterator it = dataObj.getRows("ADSIMDataTemplate");
				while(it.hasNext())	{
					Row row = (Row)it.next();
					Long templateId = (Long)row.get("TEMPLATE_ID");
					String templateName = rb.getString((String)row.get("TEMPLATE_NAME"));
					// Rows repeating a template id write the same key again, so each template
					// appears once in the result.
					layoutsJSONObj.put(String.valueOf(templateId), templateName);//No I18N
				}
	    	}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
    }
    
    public static JSONObject getAuthorizedBulkMgmtLayouts(Long loginID, ArrayList<String> domainNameList,String layoutToHDTMappingTableName, String columnName, boolean isHDTEdit) {
    	// Wraps the single id in a one-element array for the array-based form.
    	Long[] loginIds =new Long[] {loginID};
    	return getAuthorizedBulkMgmtLayouts(loginIds, domainNameList, layoutToHDTMappingTableName, columnName, isHDTEdit);
    }

    /**
     * Lists bulk-management layouts mapped to the given keys across all category ids in
     * FcExecuteActionConstants.bumTemplateCategoryIds. The technician per-layout table is narrowed
     * by TYPE_OF_DATA (USER_DATA when editing, RESULT_DATA otherwise); other tables are not. Each
     * filled entry carries layoutId, TEMPLATE_CATEGORY_ID and, when set, domainName.
     */
    public static JSONObject getAuthorizedBulkMgmtLayouts(Long[] loginIds, ArrayList<String> domainNameList,String layoutToHDTMappingTableName, String columnName, boolean isHDTEdit) {
    	JSONObject layoutListObj= new JSONObject();
    	DataObject dataObj;
    	Row row;
    	try {
    		JSONArray layoutList = new JSONArray();
    		Criteria criteria = new Criteria(Column.getColumn(layoutToHDTMappingTableName, columnName), loginIds, 8);
    		criteria = criteria.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TEMPLATE_CATEGORY_ID"),FcExecuteActionConstants.bumTemplateCategoryIds, 8));
    		if(layoutToHDTMappingTableName.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
    			if(isHDTEdit) {
    				criteria = criteria.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
    			}else {
    				criteria = criteria.and(new Criteria(Column.getColumn(layoutToHDTMappingTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
    			}
    		}
    		dataObj = CommonUtil.getPersistence().get(layoutToHDTMappingTableName, criteria);
			Iterator it = dataObj.getRows(layoutToHDTMappingTableName);
	    	while(it.hasNext())	{
	    		JSONObject layoutJSONObj = new JSONObject();
	    		row = (Row)it.next();
	    		String domainName = (String) row.get("DOMAIN_NAME");
	        	// The domain test runs in Java after the query: a null or empty DOMAIN_NAME
	        	// passes, and otherwise the name must be in domainNameList, compared exactly.
	        	if(domainName == null || domainName.equals("") || domainNameList.contains(domainName))
	        	{
	        		layoutJSONObj.put("layoutId",(Long)row.get("LAYOUT_ID"));//No I18N
	        		layoutJSONObj.put("TEMPLATE_CATEGORY_ID",(Long)row.get("TEMPLATE_CATEGORY_ID"));//No I18N
	        		if(domainName != null){
	        			layoutJSONObj.put("domainName",domainName);//No I18N
	        		}
	        	}
				layoutList.put(layoutJSONObj);
	    	}
	    	layoutListObj.put("layoutList", layoutList);
	    }catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return layoutListObj;
    }
    
    /**
     * Requester counterpart of getAllAuthorizedLayouts over the requester tables, covering user,
     * contact, computer and group only. isDirectUser is passed as the edit flag, so a direct user
     * reads USER_DATA rows and others RESULT_DATA rows. Computer creation and group modification
     * use the overload without the flag and so always read RESULT_DATA rows.
     */
    public static String getAllAuthorizedLayoutsForWFRequester(Long loginID,AdventNetResourceBundle rb,ArrayList<String> domainNames, boolean isDirectUser){
		JSONObject layoutsJSONObj = new JSONObject();

		try {
			JSONObject userLayoutsObj = new JSONObject();
			JSONObject contactLayoutsObj = new JSONObject();
			JSONObject computerLayoutsObj = new JSONObject();
			JSONObject groupLayoutsObj = new JSONObject();
			JSONObject dlGroupLayoutsObj = new JSONObject();
			JSONObject ouLayoutsObj = new JSONObject();
			JSONObject sharedLayoutsObj = new JSONObject();
			JSONObject linkedLayoutsObj = new JSONObject();
			
			//User layouts
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.userCreationTemplateCategoryId, rb, true,"FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping","LOGIN_ID",domainNames,isDirectUser);//No I18N
			userLayoutsObj.put("creation", userCreationTemplatesObj);//No I18N
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.userModificationTemplateCategoryId, rb, true,"FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping","LOGIN_ID",domainNames,isDirectUser);//No I18N
			userLayoutsObj.put("modification", userModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("user", userLayoutsObj);//No I18N
			
			//Contact layouts
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.contactCreationTemplateCategoryId, rb, true,"FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping","LOGIN_ID",domainNames,isDirectUser);//No I18N
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);//No I18N			
			layoutsJSONObj.put("contact", contactLayoutsObj);//No I18N
			
			//Computer layouts
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,true,"FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping","LOGIN_ID",domainNames);//No I18N
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("computer",computerLayoutsObj);//No I18N
			
			//Group layouts
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,true,"FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping","LOGIN_ID",domainNames,isDirectUser);//No I18N
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);//No I18N
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(loginID,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,true,"FcRequesterAllLayoutMapping","FcRequestertoLayoutMapping","LOGIN_ID",domainNames);//No I18N
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("group", groupLayoutsObj);//No I18N
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
    }
    
    /**
     * Lists templates mapped to the login in FcWFTtoTemplateMapping as template id to translated
     * name.
     */
    public static String getAllAuthorizedTemplatesWFRequester(Long loginID,AdventNetResourceBundle rb, boolean isHDTEdit){
		JSONObject layoutsJSONObj = new JSONObject();
		
		SelectQuery query;
    	Criteria criteria;
    	DataObject dataObj;
    	Row row;
		
		try {
			query = new SelectQueryImpl(Table.getTable("FcWFTtoTemplateMapping"));
			query.addJoin(new Join("FcWFTtoTemplateMapping", "ADSIMDataTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
	    	criteria = new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "LOGIN_ID"), loginID, 0);
	    	query.setCriteria(criteria);
	    	query.addSelectColumn(Column.getColumn(null, "*"));
	    	dataObj=CommonUtil.getPersistence().get(query);
	    	if(!dataObj.isEmpty()){
		    	Iterator it = dataObj.getRows("FcWFTtoTemplateMapping");
				while(it.hasNext())	{
					row = (Row)it.next();
					Long templateId = (Long)row.get("TEMPLATE_ID");
					// The template row is looked up in the DataObject already fetched by the
					// joined query, matching on TEMPLATE_ID.
					Row row1 = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0)); 
							
					String templateName = rb.getString((String)row1.get("TEMPLATE_NAME"));
					layoutsJSONObj.put(String.valueOf(templateId), templateName);//No I18N
				}
	    	}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
    }
    
/**
 * Same template listing keyed by one requester policy id in FcRequesterPolicyToTemplateMapping.
 */
public static String getAllAuthorizedTemplatesWFRequesterPolicy(Long policyID, AdventNetResourceBundle rb){
		
		JSONObject layoutsJSONObj = new JSONObject();
		
		SelectQuery query;
    	Criteria criteria;
    	DataObject dataObj;
    	Row row;
		
		try {
			query = new SelectQueryImpl(Table.getTable("FcRequesterPolicyToTemplateMapping"));
			query.addJoin(new Join("FcRequesterPolicyToTemplateMapping", "ADSIMDataTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
	    	criteria = new Criteria(Column.getColumn("FcRequesterPolicyToTemplateMapping", "POLICY_ID"), policyID, 0);
	    	query.setCriteria(criteria);
	    	query.addSelectColumn(Column.getColumn(null, "*"));
	    	dataObj=CommonUtil.getPersistence().get(query);
	    	if(!dataObj.isEmpty()){
	    		Iterator it = dataObj.getRows("FcRequesterPolicyToTemplateMapping");
				while(it.hasNext())	{
					row = (Row)it.next();
					Long templateId = (Long)row.get("TEMPLATE_ID");
					Row row1 = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0)); 
							
					String templateName = rb.getString((String)row1.get("TEMPLATE_NAME"));
					layoutsJSONObj.put(String.valueOf(templateId), templateName);//No I18N
				}
	    	}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
    }
    
    /**
     * Policy-array form: the mapping rows of all given policies are read in one query, and a
     * template shared by several policies ends up under a single key.
     */
    public static String getAllAuthorizedTemplatesWFRequesterPolicy(Long[] policyID, AdventNetResourceBundle rb){
		
		JSONObject layoutsJSONObj = new JSONObject();
		
		SelectQuery query;
    	Criteria criteria;
    	DataObject dataObj;
    	Row row;
		
		try {
			query = new SelectQueryImpl(Table.getTable("FcRequesterPolicyToTemplateMapping"));
			query.addJoin(new Join("FcRequesterPolicyToTemplateMapping", "ADSIMDataTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
	    	criteria = new Criteria(Column.getColumn("FcRequesterPolicyToTemplateMapping", "POLICY_ID"), policyID, 8);
	    	query.setCriteria(criteria);
	    	query.addSelectColumn(Column.getColumn(null, "*"));
	    	dataObj=CommonUtil.getPersistence().get(query);
	    	if(!dataObj.isEmpty()){
	    		Iterator it = dataObj.getRows("FcRequesterPolicyToTemplateMapping");
				while(it.hasNext())	{
					row = (Row)it.next();
					Long templateId = (Long)row.get("TEMPLATE_ID");
					Row row1 = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0)); 
							
					String templateName = rb.getString((String)row1.get("TEMPLATE_NAME"));
					layoutsJSONObj.put(String.valueOf(templateId), templateName);//No I18N
				}
	    	}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
    }
    
  /**
   * Policy counterpart of the requester map, over the policy tables with the POLICY_ID key, for
   * user, contact, computer and group. These table names get no TYPE_OF_DATA filter in the worker.
   */
  public static String getAllAuthorizedLayoutsForWFRequesterPolicy(Long policyId, AdventNetResourceBundle rb, ArrayList<String> domainNames){
		
	  JSONObject layoutsJSONObj = new JSONObject();

		try {
			JSONObject userLayoutsObj = new JSONObject();
			JSONObject contactLayoutsObj = new JSONObject();
			JSONObject computerLayoutsObj = new JSONObject();
			JSONObject groupLayoutsObj = new JSONObject();
			
			//User layouts
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(policyId,FcExecuteActionConstants.userCreationTemplateCategoryId, rb, true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			userLayoutsObj.put("creation", userCreationTemplatesObj);//No I18N
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(policyId,FcExecuteActionConstants.userModificationTemplateCategoryId, rb, true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			userLayoutsObj.put("modification", userModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("user", userLayoutsObj);//No I18N
			
			//Contact layouts
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(policyId,FcExecuteActionConstants.contactCreationTemplateCategoryId, rb, true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);//No I18N			
			layoutsJSONObj.put("contact", contactLayoutsObj);//No I18N
			
			//Computer layouts
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(policyId,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("computer", computerLayoutsObj);//No I18N
			
			//Group layouts
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(policyId,FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);//No I18N
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(policyId,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("group", groupLayoutsObj);//No I18N
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return layoutsJSONObj.toString();
   }
  
  /**
   * Same shape for several policies; each entry comes from the array worker, which merges the
   * policies' layouts and grants all layouts if any policy has IS_ALL_SELECTED true.
   */
  public static String getAllAuthorizedLayoutsForWFRequesterPolicy(Long[] policyIds, AdventNetResourceBundle rb, ArrayList<String> domainNames){
		
	  JSONObject layoutsJSONObj = new JSONObject();

		try {
			JSONObject userLayoutsObj = new JSONObject();
			JSONObject contactLayoutsObj = new JSONObject();
			JSONObject computerLayoutsObj = new JSONObject();
			JSONObject groupLayoutsObj = new JSONObject();
			
			//User layouts
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(policyIds,FcExecuteActionConstants.userCreationTemplateCategoryId, rb, true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			userLayoutsObj.put("creation", userCreationTemplatesObj);//No I18N
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(policyIds,FcExecuteActionConstants.userModificationTemplateCategoryId, rb, true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			userLayoutsObj.put("modification", userModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("user", userLayoutsObj);//No I18N
			
			//Contact layouts
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(policyIds,FcExecuteActionConstants.contactCreationTemplateCategoryId, rb, true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);//No I18N			
			layoutsJSONObj.put("contact", contactLayoutsObj);//No I18N
			
			//Computer layouts
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(policyIds,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("computer", computerLayoutsObj);//No I18N
			
			//Group layouts
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(policyIds,FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);//No I18N
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(policyIds,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames);//No I18N
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("group", groupLayoutsObj);//No I18N
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
   }
  
  /**
   * Self-requester map: only user modification, read from the policy tables under the fixed key
   * -2. Unlike the other aggregates it returns the JSONObject itself rather than its string.
   */
  public static JSONObject getAllAuthorizedLayoutsForSelfRequester(AdventNetResourceBundle rb,ArrayList<String> domainNames){
		JSONObject layoutObj= new JSONObject();

		try {
			layoutObj.put("user", new JSONObject().put("modification", getAuthorizedLayouts(Long.valueOf(-2L),FcExecuteActionConstants.userModificationTemplateCategoryId,rb,true,"FcRequesterPolicyAllLayoutMap","FcRequesterPolicytoLayoutMap","POLICY_ID",domainNames))); //No I18N
		}catch (Exception e) {
			e.printStackTrace();
		}
		return layoutObj;
   }

	/**
	 * Turns a getAuthorizedLayouts result into a set of layout ids. The set is empty both when all
	 * layouts are selected and when parsing fails, so callers must read isAllSelected themselves
	 * to tell these apart from a key with no layouts.
	 */
	public static Set<Long> getAuthorizedLayoutIds(JSONObject layoutDetailsJson)	{
		Set<Long> authorizedLayoutIds = new HashSet<Long>();
		try	{
			// layoutDetailsJson has the structure built by getAuthorizedLayouts()
			if(!layoutDetailsJson.getBoolean("isAllSelected"))	{	//No I18N
				JSONArray layoutList = layoutDetailsJson.getJSONArray("layoutList");	//No I18N
				for(int i=0; i<layoutList.length();i++)	{
					authorizedLayoutIds.add(layoutList.getJSONObject(i).getLong("layoutId"));	//No I18N
				}
			}
		}
		catch(Exception ex)	{
			ex.printStackTrace();
		}
		return authorizedLayoutIds;
	}

	/**
	 * Collects the layout ids applied by the workflow stages before the current one. The request's
	 * rule id and WFCount pick the earlier status ids from the business workflow rule, and
	 * RequestExecutionFlow maps them to layout ids. There is no try/catch here, so any exception
	 * from these lookups reaches the caller.
	 */
	public static Set<Long> getPreviousBoardAppliedLayoutIds(Long reqMonitorTaskId, Integer currentWFStatusId){
		HashMap requestDetails = WorkFlow.getRequestMonitorWorkflowDetails(reqMonitorTaskId);
		Long ruleId = (Long) requestDetails.get("ruleId");	//No I18N
		Long wFCount = (Long) requestDetails.get("WFCount");	//No I18N
		BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
		ArrayList<Integer> previousWFStatusIdList = businessWorkflowRule.getPreviousWFProcess(currentWFStatusId, wFCount);
		return RequestExecutionFlow.getLayoutIds(previousWFStatusIdList, reqMonitorTaskId);
	}
	
	/**
	 * Builds an FcLayout criteria for a technician's layouts in one category and domain. The
	 * behaviour-default layout is ORed back in when no default id is set or one is found among
	 * the authorized ids.
	 */
	public static Criteria getAuthorizedLayoutCriteria(Long loginId, Long templateCategoryId, String domainName) {
		// The bundle is needed only because the worker's signature takes one; layout names are not
		// requested below.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId,0); //No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_HIDDEN, 1));
		// or() and and() wrap the whole expression built so far, so the domain test is grouped
		// as (no domain OR the given domain) before it is ANDed on.
		if(domainName!=null && !domainName.equals("")) {
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0).or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0)));	//No I18N
		}
		String defaultLayoutId = "";
		ArrayList<Long> authorizedLayoutIds = new ArrayList<Long>();
		try {
			// Reads the technician tables for the single domain with the edit flag off, so
			// RESULT_DATA rows decide.
			JSONObject hdt_layoutDetailsJsonObj = getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID", domainName);		//No I18N
			boolean hdt_isAllSelected = hdt_layoutDetailsJsonObj.getBoolean("isAllSelected");	//No I18N
			if(!hdt_isAllSelected) {
				JSONArray layoutList = hdt_layoutDetailsJsonObj.getJSONArray("layoutList");	//No I18N
				for(int i=0; i<layoutList.length();i++)	{
					JSONObject layoutObj = layoutList.getJSONObject(i);
					Long layoutId = (Long)layoutObj.getLong("layoutId");	//No I18N
					authorizedLayoutIds.add(layoutId);
				}
			}
			// defaultLayoutId is the JSON array text written by the worker, parsed back into a
			// JSONArray two lines below.
			defaultLayoutId = hdt_layoutDetailsJsonObj.get("defaultLayoutId").toString();	//No I18N
			Long[] authorizedLayoutIdArray = new Long[authorizedLayoutIds.size()];
			authorizedLayoutIdArray = authorizedLayoutIds.toArray(authorizedLayoutIdArray);
			JSONArray defaultLayoutIdList = new JSONArray(defaultLayoutId);
			// An empty default list counts as authorized; otherwise any default id found among the
			// authorized ids is enough. Example: defaults [12] with authorized ids [5, 12] gives
			// true, and with [5] gives false.
			boolean isDefaultAuthorized = defaultLayoutIdList.length() == 0;
			for(int i=0; i<defaultLayoutIdList.length() && !isDefaultAuthorized; i++) {
				isDefaultAuthorized = FcLayoutUtil.containsValue(authorizedLayoutIdArray, Long.valueOf(defaultLayoutIdList.getLong(i)));
			}
			// No id restriction is added when the list is empty, which is also the case when all
			// layouts are selected. The default layout is ORed into the id restriction only, so
			// the category and domain tests still apply to it.
			if(!authorizedLayoutIds.isEmpty()) {
				Criteria layoutIdCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"),  authorizedLayoutIdArray , 8);	//No I18N
				if(isDefaultAuthorized) {
					layoutIdCriteria = layoutIdCriteria.or(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 0));	//No I18N
				}
				criteria = criteria.and(layoutIdCriteria);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Loads FcLayout rows matching the given criteria and an optional name search, adds each row's
	 * template group name, removes the system default layout when a default layout applies to this
	 * domain, regroups by group name, and returns either all rows or one page of ten. startIndex
	 * is 1-based, and -1 means no paging.
	 */
	public static ArrayList<Properties> getTemplatePropList(int startIndex, String searchText, String domainName, Criteria criteria, String defaultLayoutId, AdventNetResourceBundle rb) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		DataObject dataObj;
    	Row r;
    	try	{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
    		if(searchText != null && !searchText.equals(""))	{
    			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), "*"+searchText+"*", 2,false));	//No I18N
    		}
    		if(criteria != null) {
    			query.setCriteria(criteria);
    		}
    		// The query orders by group id then name, and the stable sort below keeps this name
    		// order inside each group.
    		query.addSortColumn(new SortColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID", true)); //No I18N
        	query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true));	//No I18N
        	query.addSelectColumn(Column.getColumn("FcLayout", "*"));	//No I18N
        	dataObj=CommonUtil.getPersistence().get(query);
        	for (Iterator it = dataObj.getRows("FcLayout") ; it.hasNext();)	{
        		r = (Row)it.next();
        		Properties p = new Properties();
				p.put("LAYOUT_NAME",r.get("LAYOUT_NAME")); //No I18N
				p.put("LAYOUT_ID",r.get("LAYOUT_ID")); //No I18N
				p.put("DEFAULT_VALUE",r.get("DEFAULT_VALUE"));  //No I18N
				p.put("TEMPLATE_GROUP_CATEGORY_ID", r.get("TEMPLATE_GROUP_CATEGORY_ID"));	//No I18N
				if(r.get("TEMPLATE_GROUP_CATEGORY_ID") != null)	{
					SelectQuery queryTwo = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));
					queryTwo.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));	//No I18N
					queryTwo.addSortColumn(new SortColumn(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_NAME"),true));	//No I18N
					Criteria critTwo = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"), r.get("TEMPLATE_GROUP_CATEGORY_ID"), 0);	//No I18N
					queryTwo.setCriteria(critTwo);
					DataObject dataObjTwo = CommonUtil.getPersistence().get(queryTwo);
					if(!dataObjTwo.isEmpty())	{
						Row r2 = dataObjTwo.getFirstRow("FcTemplateGroupCategory");	//No I18N
						p.put("TEMPLATE_GROUP_NAME",r2.get("TEMPLATE_GROUP_CATEGORY_NAME"));	//No I18N
					}
				}
        		list.add(p);
        	}
		}
    	catch(Exception e)	{
    		e.printStackTrace();
    	}
    	// defaultLayoutId must parse as a long when non-empty. The system default is removed only
    	// when that layout has no domain or belongs to the requested domain, compared ignoring
    	// case.
    	if(!defaultLayoutId.equals("")) {
    		Hashtable defaultLayoutDetails = FcLayoutViewHandler.getFcLayoutDetails(Long.valueOf(defaultLayoutId), rb);
    		String defaultLayoutDomainName = (String)defaultLayoutDetails.get("domainName");	//No I18N
    		if(defaultLayoutDomainName == null || defaultLayoutDomainName.trim().length()==0 || defaultLayoutDomainName.equalsIgnoreCase(domainName)) {
    			FcDefaultLayoutHandler.removeSystemDefaultLayout(list);
    		}
    	}
		// Rows are regrouped by group name ignoring case, with ungrouped rows last; for groups
		// "beta" and "Alpha" plus one ungrouped row the order is Alpha, beta, then the ungrouped
		// row.
		list.sort((list1, list2) -> {
			String templateName1 = list1.getProperty("TEMPLATE_GROUP_NAME");
			String templateName2 = list2.getProperty("TEMPLATE_GROUP_NAME");
			return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(templateName1, templateName2);
		});
    	
    	ArrayList<Properties> returnList = new ArrayList<Properties>();
    	if(startIndex != -1){
    		int listSize = list.size();
    		// A start past the end falls back to the last full ten. Example: 25 rows and
    		// startIndex 11 give indexes 10 to 19; startIndex 31 gives begin 20 and end 24; an
    		// empty list gives begin 0 and end -1, so nothing is added.
    		int beginIndex = startIndex - 1 >= listSize ? (int) (Math.floor(listSize/10f) * 10) : startIndex -1;
			int endIndex = (beginIndex + 9) >= listSize ? (listSize - 1) : beginIndex + 9;
    		for (int index = beginIndex; index <= endIndex; index++) {
				returnList.add(list.get(index));
			}
    	}else{
    		returnList = list;
    	}
    	return returnList;
	}
	
    /**
     * Technician-group counterpart of getAllAuthorizedLayouts, with the same keys, reading the
     * group tables keyed by GROUP_ID through the array worker, so several groups' layouts are
     * merged per category. The bulk entry is read from FcHDTGroupToLayoutMapping, which gets no
     * TYPE_OF_DATA filter.
     */
    public static String getAllAuthorizedLayoutsForADMPGroup(Long[] groupIds,ArrayList<String> domainNames,AdventNetResourceBundle rb ){
		JSONObject layoutsJSONObj = new JSONObject();
		
		try {
			JSONObject userLayoutsObj = new JSONObject();
			JSONObject contactLayoutsObj = new JSONObject();
			JSONObject computerLayoutsObj = new JSONObject();
			JSONObject groupLayoutsObj = new JSONObject();
			JSONObject dlGroupLayoutsObj = new JSONObject();
			JSONObject ouLayoutsObj = new JSONObject();
			JSONObject sharedLayoutsObj = new JSONObject();
			JSONObject linkedLayoutsObj = new JSONObject();
			JSONObject roomLayoutsObj = new JSONObject();
			JSONObject equipmentLayoutsObj = new JSONObject();
			//User layouts
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.userCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			userLayoutsObj.put("creation", userCreationTemplatesObj);//No I18N
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.userModificationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			userLayoutsObj.put("modification", userModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("user", userLayoutsObj);//No I18N
			
			//Contact layouts
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.contactCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);//No I18N			
			JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.contactModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			contactLayoutsObj.put("modification", contactModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("contact", contactLayoutsObj);//No I18N
			
			//Group layouts
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);//No I18N
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("group", groupLayoutsObj);//No I18N
			
			
			//Computer layouts
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);//No I18N
			JSONObject computerModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.computerModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			computerLayoutsObj.put("modification", computerModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("computer",computerLayoutsObj);//No I18N
			
			//OU
			JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.ouCreationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			ouLayoutsObj.put("creation",ouCreationTemplatesObj);//No I18N
			JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.ouModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			ouLayoutsObj.put("modification",ouModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("OU", ouLayoutsObj);//No I18N
			
			//DL Groups layouts
			JSONObject dlGroupCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.dlGroupCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			dlGroupLayoutsObj.put("creation", dlGroupCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("dlGroup", dlGroupLayoutsObj);//No I18N
			
			//Shared mailbox layouts
			JSONObject sharedCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, rb, true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			sharedLayoutsObj.put("creation", sharedCreationTemplatesObj);//No I18N
			JSONObject sharedModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			sharedLayoutsObj.put("modification", sharedModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("shared", sharedLayoutsObj);//No I18N
			
			JSONObject linkedCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			linkedLayoutsObj.put("creation", linkedCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("linked",linkedLayoutsObj);//No I18N
			
			JSONObject roomCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			roomLayoutsObj.put("creation", roomCreationTemplatesObj);//No I18N
			JSONObject roomModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			roomLayoutsObj.put("modification", roomModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("room", roomLayoutsObj);//No I18N
			
			JSONObject equipmentCreationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			equipmentLayoutsObj.put("creation", equipmentCreationTemplatesObj);//No I18N
			JSONObject equipmentModificationTemplatesObj = getAuthorizedLayouts(groupIds,FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			equipmentLayoutsObj.put("modification", equipmentModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("equipment",equipmentLayoutsObj);//No I18N
			
			//BUM 
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION"))){
				JSONObject bulkMgmtTemplatesObj =getAuthorizedBulkMgmtLayouts(groupIds, domainNames, "FcHDTGroupToLayoutMapping", "GROUP_ID", false);//No I18N
				layoutsJSONObj.put("bulkmodification",bulkMgmtTemplatesObj);//No I18N
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
   }
   
   /**
    * Single-group form with the same keys; each entry comes from the single-key worker, where
    * these group table names take no TYPE_OF_DATA filter, and the bulk entry goes through the
    * single-id wrapper.
    */
   public static String getAllAuthorizedLayoutsForADMPGroup(Long groupID,ArrayList<String> domainNames,AdventNetResourceBundle rb ){
		JSONObject layoutsJSONObj = new JSONObject();
		
		try {
			JSONObject userLayoutsObj = new JSONObject();
			JSONObject contactLayoutsObj = new JSONObject();
			JSONObject computerLayoutsObj = new JSONObject();
			JSONObject groupLayoutsObj = new JSONObject();
			JSONObject dlGroupLayoutsObj = new JSONObject();
			JSONObject ouLayoutsObj = new JSONObject();
			JSONObject sharedLayoutsObj = new JSONObject();
			JSONObject linkedLayoutsObj = new JSONObject();
			JSONObject roomLayoutsObj = new JSONObject();
			JSONObject equipmentLayoutsObj = new JSONObject();
			//User layouts
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.userCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			userLayoutsObj.put("creation", userCreationTemplatesObj);//No I18N
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.userModificationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			userLayoutsObj.put("modification", userModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("user", userLayoutsObj);//No I18N
			
			//Contact layouts
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.contactCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);//No I18N			
			JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.contactModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			contactLayoutsObj.put("modification", contactModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("contact", contactLayoutsObj);//No I18N
			
			//Group layouts
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);//No I18N
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("group", groupLayoutsObj);//No I18N
			
			
			//Computer layouts
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);//No I18N
			JSONObject computerModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.computerModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			computerLayoutsObj.put("modification", computerModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("computer",computerLayoutsObj);//No I18N
			
			//OU
			JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.ouCreationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			ouLayoutsObj.put("creation",ouCreationTemplatesObj);//No I18N
			JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.ouModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			ouLayoutsObj.put("modification",ouModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("OU", ouLayoutsObj);//No I18N
			
			//DL Groups layouts
			JSONObject dlGroupCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.dlGroupCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			dlGroupLayoutsObj.put("creation", dlGroupCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("dlGroup", dlGroupLayoutsObj);//No I18N
			
			//Shared mailbox layouts
			JSONObject sharedCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, rb, true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			sharedLayoutsObj.put("creation", sharedCreationTemplatesObj);//No I18N
			JSONObject sharedModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			sharedLayoutsObj.put("modification", sharedModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("shared", sharedLayoutsObj);//No I18N
			
			JSONObject linkedCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			linkedLayoutsObj.put("creation", linkedCreationTemplatesObj);//No I18N
			layoutsJSONObj.put("linked",linkedLayoutsObj);//No I18N
			
			JSONObject roomCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			roomLayoutsObj.put("creation", roomCreationTemplatesObj);//No I18N
			JSONObject roomModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			roomLayoutsObj.put("modification", roomModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("room", roomLayoutsObj);//No I18N
			
			JSONObject equipmentCreationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId, rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			equipmentLayoutsObj.put("creation", equipmentCreationTemplatesObj);//No I18N
			JSONObject equipmentModificationTemplatesObj = getAuthorizedLayouts(groupID,FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,rb,true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",domainNames);//No I18N
			equipmentLayoutsObj.put("modification", equipmentModificationTemplatesObj);//No I18N
			layoutsJSONObj.put("equipment",equipmentLayoutsObj);//No I18N
			
			//BUM 
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION"))){
				JSONObject bulkMgmtTemplatesObj =getAuthorizedBulkMgmtLayouts(groupID, domainNames, "FcHDTGroupToLayoutMapping", "GROUP_ID", false);//No I18N
				layoutsJSONObj.put("bulkmodification",bulkMgmtTemplatesObj);//No I18N
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutsJSONObj.toString();
   }
	/**
	 * Lists templates mapped to one technician group in FcHDTtoGroupTemplateMapping as template id
	 * to translated name.
	 */
	public static String getAllAuthorizedTemplatesForADMPGroup(Long groupID,AdventNetResourceBundle rb){
		JSONObject layoutsJSONObj = new JSONObject();

		SelectQuery query;
    	Criteria criteria;
    	DataObject dataObj;
    	Row row;

		try {
			query = new SelectQueryImpl(Table.getTable("FcHDTtoGroupTemplateMapping"));
			query.addJoin(new Join("FcHDTtoGroupTemplateMapping", "ADSIMDataTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			criteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "GROUP_ID"), groupID, 0);
			query.setCriteria(criteria);
	    	query.addSelectColumn(Column.getColumn(null, "*"));
	    	dataObj=CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
	    	Iterator it = dataObj.getRows("FcHDTtoGroupTemplateMapping");
			while(it.hasNext())	{
				row = (Row)it.next();
				Long templateId = (Long)row.get("TEMPLATE_ID");
				Row row1 = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0)); 
						
				String templateName = rb.getString((String)row1.get("TEMPLATE_NAME")); //No I18N
				// Entries with no template id or a null translated name are skipped rather than
				// written to the object.
				if(templateId != null && templateName != null)	{
					layoutsJSONObj.put(String.valueOf(templateId), templateName);
				}
			}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return layoutsJSONObj.toString();
	}
}
