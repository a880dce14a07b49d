/*
 * Builds result-view configuration for reports from the persistence layer and turns it into nested
 * JSON for the client. The getRVCDataObject overloads load one DataObject that joins view, data
 * configuration, sub-tab, summary filter, menu mapping and (in some overloads) management action
 * tables. The JSON builders then walk that DataObject top-down, from views to sub-tabs to filters,
 * reading rows in memory and making extra lookups for filter flags, menu details, range lists and
 * management menus. A filter gets either paging settings (the loginId path) or management actions
 * checked against the session's per-domain allowed actions (the request path). Each method catches
 * its exceptions and prints the stack trace, so callers receive null, default or partly filled
 * results instead of exceptions.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so calls share no state; each call reads from persistence,
 * some through the cached persistence and some directly.
 */
public class ResultViewDataHandler {
	
	/**
	 * Reduces the CVC DataObject to its object id list and delegates with no view restriction;
	 * null comes back if anything throws.
	 */
	public static DataObject getRVCDataObject(Integer reportId, DataObject cvcDataObject)
	{
		DataObject rvcDataObject = null;
		try {
			
			ArrayList objectIdList	=	CVCDataUtil.getObjectIdList(cvcDataObject);
			rvcDataObject =	getRVCDataObject(reportId, objectIdList);
			
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return rvcDataObject;
	}
	
	/**
	 * Same as the two-argument form, but the view id is passed on so the result can be narrowed to
	 * one RV_ID.
	 */
	public static DataObject getRVCDataObject(Integer reportId, DataObject cvcDataObject , Integer viewId)
	{
		DataObject rvcDataObject = null;
		try {
			
			ArrayList objectIdList	=	CVCDataUtil.getObjectIdList(cvcDataObject);
			rvcDataObject =	getRVCDataObject(reportId, objectIdList ,viewId);
			
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return rvcDataObject;
	}
	
	/**
	 * Passing a null view id means no RV_ID condition is added to the criteria.
	 */
	public static DataObject getRVCDataObject(Integer reportId, ArrayList objectIdList)
	{
		DataObject rvcDataObject = null;
		try {
			
			rvcDataObject = getRVCDataObject(reportId, objectIdList, null);
			
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return rvcDataObject;
	}
	
	/**
	 * The REPORT_ID condition is always present; the object id IN clause is added only for a
	 * non-empty list, so an empty list leaves object types unrestricted rather than matching
	 * nothing. A null list throws at isEmpty and the method returns null. Example: report 5,
	 * objects [1, 2], view null gives REPORT_ID = 5 AND OBJECT_ID IN (1, 2).
	 */
	public static DataObject getRVCDataObject(Integer reportId, ArrayList objectIdList ,Integer viewId)
	{
		DataObject rvcDataObject = null;
		try {
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMReportToRVCDataMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			if(!objectIdList.isEmpty())
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping", "OBJECT_ID"), objectIdList.toArray() , QueryConstants.IN));
			}
			if(viewId!=null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVConfiguration", "RV_ID"), viewId, QueryConstants.EQUAL));

			}
			
			
			// The table set and joins come from the "RVC" personality; only the criteria and sort
			// order are supplied here.
			SelectQuery query = QueryConstructor.getForPersonality("RVC", criteria);
			// The four sort columns decide the order in which views, tabs and management actions
			// are later iterated: view priority first, then tab id, tab priority and action
			// priority.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVConfiguration", "PRIORITY"), true));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVSubTabConfiguration", "RV_TAB_ID"), true));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVSubTabConfiguration", "PRIORITY"), true));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVmgmtActionMapping", "PRIORITY"), true));
			
			// Read through the cached persistence layer, not the direct one used by the menu and
			// range lookups.
			rvcDataObject = CommonUtil.getCachedPersistence().get(query);
			
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return rvcDataObject;
	}
	
	/**
	 * Fetches the whole joined configuration for every report with no criteria, then picks this
	 * report's mapping row from the fetched DataObject and extracts the rows linked to it across
	 * all fetched tables. Inner joins keep only views with a data configuration and a report
	 * mapping. Left joins keep views that have no sub-tabs, filters or menus. The query fetches no
	 * ADSMRVmgmtActionMapping rows, so a result from here yields no management actions.
	 */
	public static DataObject getRVCDataObject(Integer reportId)
	{
		DataObject rvcDataObject = null;
		try {
		    Criteria criteria = new Criteria(Column.getColumn("ADSMReportToRVCDataMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRVConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("ADSMRVConfiguration", "ADSMRVCDataConfiguration", new String[]{"RVC_ID"}, new String[]{"RVC_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ADSMRVCDataConfiguration", "ADSMReportToRVCDataMapping", new String[]{"RVC_ID"}, new String[]{"RVC_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ADSMRVConfiguration", "ADSMRVSubTabConfiguration", new String[]{"RV_ID"}, new String[]{"RV_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("ADSMRVSubTabConfiguration", "ADSMSummaryFilter", new String[]{"RV_TAB_ID"}, new String[]{"RV_TAB_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("ADSMSummaryFilter", "ADSMRVToMenuMapping", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},Join.LEFT_JOIN));
			// No database-side filter: the report is selected afterwards in memory through the
			// criteria built above.
			query.setCriteria(null);
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVConfiguration", "PRIORITY"), true));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVSubTabConfiguration", "PRIORITY"), true));
			
			DataObject rvcDataObjectCache = CommonUtil.getCachedPersistence().get(query);
			Row reportRow = rvcDataObjectCache.getRow("ADSMReportToRVCDataMapping", criteria);
			rvcDataObject=rvcDataObjectCache.getDataObject(rvcDataObjectCache.getTableNames(), reportRow);
		} catch (Exception exception) {
			exception.printStackTrace();	
		}
		return rvcDataObject;
	}

	/**
	 * The caller's criteria is matched against ADSMRVCDataConfiguration rows of the full cached
	 * result, so it must refer to that table's columns (RVC_ID, for example). This join set
	 * includes management action mappings but no ADSMReportToRVCDataMapping rows, so
	 * getMgmtActionDetails finds no report row and takes its non-Office 365 path.
	 */
	public static DataObject getRVCDataObject(Criteria rvcDatacriteria) {
		DataObject rvcDataObject = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRVConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("ADSMRVConfiguration", "ADSMRVCDataConfiguration", new String[]{"RVC_ID"}, new String[]{"RVC_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ADSMRVConfiguration", "ADSMRVSubTabConfiguration", new String[]{"RV_ID"}, new String[]{"RV_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("ADSMRVSubTabConfiguration", "ADSMSummaryFilter", new String[]{"RV_TAB_ID"}, new String[]{"RV_TAB_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("ADSMSummaryFilter", "ADSMRVToMenuMapping", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("ADSMSummaryFilter", "ADSMRVmgmtActionMapping", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},Join.LEFT_JOIN));
			query.setCriteria(null);
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVConfiguration", "PRIORITY"), true));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVSubTabConfiguration", "PRIORITY"), true));
			DataObject rvcDataObjectCache = CommonUtil.getCachedPersistence().get(query);
			Row rvcRow = rvcDataObjectCache.getRow("ADSMRVCDataConfiguration", rvcDatacriteria);
			rvcDataObject=rvcDataObjectCache.getDataObject(rvcDataObjectCache.getTableNames(), rvcRow);
		} catch (Exception exception) {
			exception.printStackTrace();	
		}
		return rvcDataObject;
	}
	
	
	/**
	 * Adds customParams on top of the six-argument result and stores "" for null, so the key is
	 * present whenever the put succeeds.
	 */
	public static JSONObject getRVCConfigJson(Integer reportId, Integer rvcId, Long cvcDataModelId, DataObject rvcDataObject, String customParams, AdventNetResourceBundle rb, Long loginId)
	{
		JSONObject rvcConfigJson = ResultViewDataHandler.getRVCConfigJson(reportId, rvcId, cvcDataModelId, rvcDataObject, rb, loginId);
		try{
			rvcConfigJson.put("customParams", customParams!=null?customParams:"");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rvcConfigJson;
	}
	
	/**
	 * generationId is fixed at 0. outputFiltersList, cvcDataModelId and isMultiDC are added only
	 * when a CVC data model id is given. If rvcDataObject is null, the nested list comes back
	 * empty and the uiStyleHandler lookup throws. The object then still holds reportId, rvcId,
	 * generationId and the empty list, but no uiStyleHandler.
	 */
	public static JSONObject getRVCConfigJson(Integer reportId, Integer rvcId, Long cvcDataModelId, DataObject rvcDataObject, AdventNetResourceBundle rb, Long loginId)
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("reportId", reportId);
			jsonObject.put("rvcId", rvcId);
			jsonObject.put("generationId",0);
			jsonObject.put("multiResultViewObjectList",getMultiResultViewList(rvcDataObject, rb, loginId));
			
			if(cvcDataModelId!=null) {
				jsonObject.put("cvcDataModelId",cvcDataModelId);
				// rvcId is dereferenced only inside this branch, so a null rvcId fails only when
				// cvcDataModelId is set, and that failure skips uiStyleHandler.
				if(rvcId.equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID)) {
					jsonObject.put("outputFiltersList", getFolderPreviewOutputFilter(cvcDataModelId));
				} else {
					jsonObject.put("outputFiltersList", getoutputFiltersList(cvcDataModelId));
				}
				if(rvcId.equals(RVCConstants.O365_INACTIVE_USERS_RVC_ID)) {
					JSONObject includeADIAUsersObj=CVCDataUtil.getCheckBoxData(cvcDataModelId)	;
					// A missing checkbox key counts as false; the value is published under the
					// isMultiDC key.
					boolean isIncludeADIAUsers = includeADIAUsersObj.has("isIncludeADInactiveUsers") ? includeADIAUsersObj.getBoolean("isIncludeADInactiveUsers") : false;
					jsonObject.put("isMultiDC",isIncludeADIAUsers);
				}
			}
			// Taken from the first data configuration row. It is set last, so any earlier
			// exception leaves it out.
			Row rvcDataConfigrow =  rvcDataObject.getRow("ADSMRVCDataConfiguration");
			jsonObject.put("uiStyleHandler", rvcDataConfigrow.get("UI_SCRIPT_HANDLER"));
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return jsonObject;
		
	}
	/**
	 * One entry per selected CVC input, in the list's order, carrying inputId and objectName. A
	 * failure mid-loop returns the entries built so far.
	 */
	private static JSONArray getoutputFiltersList(Long  cvcDataModelId) 
	{
		JSONArray opFiltersList  = new JSONArray();
		JSONObject jsonObj = null;
		try
		{

			ArrayList<Hashtable<String, Object>> cvcInputList =CVCUtil.getCVCSelectedInputList(cvcDataModelId);
			for(Hashtable<String, Object> details : cvcInputList)
			{
				jsonObj = new JSONObject();
				jsonObj.put("inputId", details.get("inputId"));
				jsonObj.put("objectName", details.get("objectName"));
				opFiltersList.put(jsonObj);

			}
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		return opFiltersList;
	}
	
	/**
	 * Uses only the first folder input and reports its folderName as objectName. An empty list
	 * makes get(0) throw, and a null or empty first entry is skipped; both return an empty array.
	 */
	private static JSONArray getFolderPreviewOutputFilter(Long  cvcDataModelId) 
	{
		JSONArray opFiltersList  = new JSONArray();
		JSONObject jsonObj = null;
		try
		{

			ArrayList<Hashtable<String, Object>> cvcInputList =CVCUtil.getCVCFolderInputList(cvcDataModelId);
			Hashtable<String, Object> details = cvcInputList.get(0);
				if(details!=null && !details.isEmpty()) {
					jsonObj = new JSONObject();
					jsonObj.put("inputId", details.get("inputId"));
					jsonObj.put("objectName", details.get("folderName"));
					opFiltersList.put(jsonObj);
				}

			}
		
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		return opFiltersList;
	}
	
	/**
	 * One entry per ADSMRVConfiguration row in DataObject order, each holding its own sub-tab tree
	 * for that RV_ID.
	 */
	private static JSONArray getMultiResultViewList(DataObject rvcDataObject, AdventNetResourceBundle rb, Long loginId)
	{
		JSONArray multiRVList  = new JSONArray();
		JSONObject jsonObj = null;
		
		try {
			Iterator itr= rvcDataObject.getRows("ADSMRVConfiguration");
			while(itr.hasNext()){
	            Row row=(Row) itr.next();
	            jsonObj=new JSONObject();
				Integer rvId = (Integer) row.get("RV_ID");
				jsonObj.put("rvId", rvId);
				jsonObj.put("viewType", (Integer) row.get("VIEW_TYPE"));
				jsonObj.put("isDefault", (Boolean) row.get("IS_DEFAULT_SELECTED"));
				jsonObj.put("subTabList", getSubTabList(rvcDataObject, rvId, rb, loginId));
				multiRVList.put(jsonObj);
	        }
			
		} catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return multiRVList;
		
	}
	
	/**
	 * Tabs are selected in memory by RV_ID from the already loaded DataObject, so no query runs
	 * here. An exception stops the loop and returns the tabs added before it.
	 */
	private static JSONArray getSubTabList(DataObject rvcDataObject, Integer rvId, AdventNetResourceBundle rb, Long loginId)
	{
		JSONArray summaryFilterList   = new JSONArray();
		JSONObject jsonObj = null;
		
		try {
				Criteria crit =new Criteria(Column.getColumn("ADSMRVSubTabConfiguration","RV_ID"),rvId,QueryConstants.EQUAL);
				Iterator itr= rvcDataObject.getRows("ADSMRVSubTabConfiguration",crit);
				while(itr.hasNext()){
		            Row row=(Row) itr.next();
		            jsonObj=new JSONObject();
					Integer tabId = (Integer) row.get("RV_TAB_ID");
					jsonObj.put("tabId",  tabId );
					jsonObj.put("rvId",  (Integer) row.get("RV_ID") );
					jsonObj.put("isDefault",  (Boolean) row.get("IS_DEFAULT_SELECTED"));
					jsonObj.put("filterList", getSummayFilterList(rvcDataObject, rvId, tabId, rb, loginId));
					summaryFilterList.put(jsonObj);
		        }
				
		} catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return summaryFilterList;
		
	}
	
	/**
	 * Filters are matched in memory by RV_TAB_ID. Each filter still triggers several lookups:
	 * filter details (cached), menu details twice (for paging and for the empty message) and the
	 * module range list. The empty message stored in the DB is used as a resource bundle key, not
	 * shown as is.
	 */
	private static JSONArray getSummayFilterList(DataObject rvcDataObject, Integer rvId, Integer tabId , AdventNetResourceBundle rb, Long loginId)
	{
		JSONArray summaryFilterList   = new JSONArray();
		JSONObject jsonObj = null;
		
		try {
				Criteria crit =new Criteria(Column.getColumn("ADSMSummaryFilter","RV_TAB_ID"), tabId, QueryConstants.EQUAL);
				Iterator itr = rvcDataObject.getRows("ADSMSummaryFilter",crit);
				while(itr.hasNext()){
		            Row row=(Row) itr.next();
		            jsonObj=new JSONObject();
					Integer filterId = (Integer) row.get("FILTER_ID");
					jsonObj.put("rvId",  rvId);
					jsonObj.put("tabId", tabId);
					jsonObj.put("filterId", filterId );
					// The filter's FILTER_CRITERIA_ID, not its FILTER_ID, is what gets resolved to
					// a criteria flag.
					jsonObj.put("filterFlagId",getFilterCriteriaFlagId(rvcDataObject,(Long)row.get("FILTER_CRITERIA_ID")) );
					jsonObj.put("isHeaderPresent", (Boolean)row.get("IS_HEADER_PRESENT"));
					jsonObj.put("isDefault", (Boolean)row.get("IS_DEFAULT_SELECTED"));
					jsonObj.put("viewModelId", (Integer)row.get("VIEW_MODEL_ID"));
					jsonObj.put("objectIds", getObjectIdsList(rvcDataObject, filterId));
					jsonObj.put("rangeNavigationConfig", getNavigateComponentDetails(rvcDataObject, filterId, loginId));
					jsonObj.put("emptyMessage",  rb.getString(getEmptyStatusMessage( rvcDataObject, filterId)));
					summaryFilterList.put(jsonObj);
		        }
				
		} catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return summaryFilterList;
		
	}
	/**
	 * Looks up ADSMFilterDetails by FILTER_ID equal to the given criteria id and returns its
	 * CRITERIA_FLAG. The result is 0 when there is no row or the lookup throws.
	 */
	private static long getFilterCriteriaFlagId(DataObject rvcDataObject,Long filterCriteriaId)
	{
		long criteriaFlag=0;
		DataObject dataObj;
		try {
			dataObj = CommonUtil.getCachedPersistence().get("ADSMFilterDetails", new Criteria(Column.getColumn("ADSMFilterDetails","FILTER_ID"),filterCriteriaId,QueryConstants.EQUAL));
			Row row =dataObj.getRow("ADSMFilterDetails");
			if(row!=null){
				// A null CRITERIA_FLAG fails on unboxing, which is caught, so the flag stays 0.
				criteriaFlag=(Long)row.get("CRITERIA_FLAG");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteriaFlag;
	}
	
	/**
	 * Follows filter, then menu mapping, then menu details, then module range list. Each menu row
	 * sets sortAttributeId and the module's default range for this login, and appends that
	 * module's RANGE values to rangeList. With several menu rows, rangeList accumulates all their
	 * values while the sort column and range come from the last row. Example: a default range of
	 * 50 gives startIndex 1, toIndex 50, range 50. If the mapping lookup throws, nothing has been
	 * put yet, so an empty object is returned.
	 */
	public static JSONObject getNavigateComponentDetails(DataObject rvcDataObject,Integer filterId,Long loginId)
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			
			Row viewConfigToMenuRow = rvcDataObject.getRow("ADSMRVToMenuMapping", new Criteria(Column.getColumn("ADSMRVToMenuMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
			DataObject dataObj=CommonUtil.getPersistence().get("ADSMRVMenuDetails", new Criteria(Column.getColumn("ADSMRVMenuDetails","RV_MENU_ID"),(Integer)viewConfigToMenuRow.get("RV_MENU_ID"),QueryConstants.EQUAL));
			Iterator iterator = dataObj.getRows("ADSMRVMenuDetails");
			String navigateModuleName;
			JSONArray rangeList = new JSONArray();
			// Fallback used when the menu has no detail rows; rangeList then stays empty and no
			// sort keys are set.
			int range = 25;
			while(iterator.hasNext()){
				Row viewToObjectTypeMapping = (Row) iterator.next();
				navigateModuleName = (String)viewToObjectTypeMapping.get("RANGELIST_ID");
				jsonObj.put("sortOrder", true);
				jsonObj.put("sortAttributeId", viewToObjectTypeMapping.get("SORT_COLUMN_NAME"));
				// Direct persistence, not cached, so range list changes are seen on the next call.
				DataObject dataObj1= CommonUtil.getPersistence().get("ModuleRangeListMapping", new Criteria(Column.getColumn("ModuleRangeListMapping","MODULE_NAME"),navigateModuleName,QueryConstants.EQUAL));
				Iterator iterator1 = dataObj1.getRows("ModuleRangeListMapping");
				while(iterator1.hasNext()){
					Row rangeListRow = (Row) iterator1.next();
					rangeList.put((Integer)rangeListRow.get("RANGE"));
				}
				range = NavigateRangeUtil.getDefaultRange(navigateModuleName, loginId);
			}
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("range", range);
			jsonObj.put("rangeList", rangeList);
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		
		return jsonObj;
	}
	
	/**
	 * Same mapping chain as the paging lookup, but only the first menu details row's EMPTY_MESSAGE
	 * is used. The result is "" when there is no row or the lookup throws.
	 */
	private static String getEmptyStatusMessage (DataObject rvcDataObject,Integer filterId){
		String emptyStatusMessage = "";
		DataObject dataObj;
		try{
			Row viewConfigToMenuRow = rvcDataObject.getRow("ADSMRVToMenuMapping", new Criteria(Column.getColumn("ADSMRVToMenuMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
			dataObj= CommonUtil.getPersistence().get("ADSMRVMenuDetails", new Criteria(Column.getColumn("ADSMRVMenuDetails","RV_MENU_ID"),(Integer)viewConfigToMenuRow.get("RV_MENU_ID"),QueryConstants.EQUAL));
		
			if (!dataObj.isEmpty()) {
				Row row=dataObj.getFirstRow( "ADSMRVMenuDetails");
				emptyStatusMessage = (String)row.get("EMPTY_MESSAGE");
			}
		}catch (Exception exception) {
			exception.printStackTrace();	
		}
		return emptyStatusMessage;
	}
	/**
	 * Object ids mapped to the filter, in DataObject row order; the request-path filter builder
	 * passes the first of them to getMgmtActionDetails.
	 */
	public static JSONArray getObjectIdsList(DataObject rvcDataObject, Integer filterId)
	{
		JSONArray objectIdArry =  new JSONArray();
		
		try {
			Iterator iterator  = rvcDataObject.getRows("ADSMRVToObjectTypeMapping", new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping","FILTER_ID"), filterId, QueryConstants.EQUAL));
			while(iterator.hasNext()){
				Row viewToObjectTypeMapping = (Row) iterator.next();
				objectIdArry.put((Integer) viewToObjectTypeMapping.get("OBJECT_ID"));
			}
		}
		
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return objectIdArry;
		
	}
	
	/**
	 * Resolves the filter to its menu's RANGELIST_ID module through the same chain as
	 * getNavigateComponentDetails, and stores the chosen range for that module and login through
	 * NavigateRangeUtil. Only the first menu details row is consulted here.
	 */
	public static void setRangeForModule(DataObject rvcDataObject,Integer filterId,Integer range,Long loginId){
		try{
			Row subTabrow = rvcDataObject.getRow("ADSMRVToMenuMapping", new Criteria(Column.getColumn("ADSMRVToMenuMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
			Integer rvMenuId=(Integer)subTabrow.get("RV_MENU_ID");
			DataObject dataObj=CommonUtil.getPersistence().get("ADSMRVMenuDetails",new Criteria(Column.getColumn("ADSMRVMenuDetails","RV_MENU_ID"),rvMenuId,QueryConstants.EQUAL));
			Row row=dataObj.getRow("ADSMRVMenuDetails");
			String moduleName=(String)row.get("RANGELIST_ID");
			NavigateRangeUtil.setDefaultRange(moduleName, range, loginId);
		}catch (Exception e) {e.printStackTrace();}
	}

	
	/**
	 * Direct query for the report's views marked IS_DEFAULT_SELECTED, sorted on PRIORITY. Details
	 * are taken from the first configuration row. An empty Hashtable is returned when the report
	 * has no default view or the query fails.
	 */
	public static Hashtable  getDefaultRVDetails(Integer reportId)
	{
		Hashtable rvDetails = new Hashtable();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReportToRVCDataMapping"));
			query.addJoin(new Join(Table.getTable("ADSMReportToRVCDataMapping"), Table.getTable("ADSMRVConfiguration"), new String[]{"RVC_ID"}, new String[]{"RVC_ID"},Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRVConfiguration", "PRIORITY"), true));
			Criteria c = new Criteria(Column.getColumn("ADSMReportToRVCDataMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSMRVConfiguration", "IS_DEFAULT_SELECTED"), true, QueryConstants.EQUAL));
			query.setCriteria(c);
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				Row r =  dataObj.getFirstRow("ADSMRVConfiguration");
				rvDetails.put("rvId", (Integer) r.get("RV_ID"));
				rvDetails.put("viewType", (Integer)r.get("VIEW_TYPE"));
				rvDetails.put("rvName", (String)r.get("RV_NAME"));
				rvDetails.put("imageName", (String)r.get("IMAGE_NAME"));
			}			
			
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return rvDetails;
		
	}
	
/**
 * Reads the default-selected view from an already loaded DataObject rather than querying. The
 * result is 0 when the DataObject is empty or the lookup throws, for example when no row is marked
 * default.
 */
public static Integer  getDefaultRVId(DataObject rvcDataObject)
	{
		Integer rvId = 0 ;
		
		try {
			if(!rvcDataObject.isEmpty())
			{
				Row r =  rvcDataObject.getRow("ADSMRVConfiguration", new Criteria(Column.getColumn("ADSMRVConfiguration", "IS_DEFAULT_SELECTED"), true, QueryConstants.EQUAL));
				rvId = (Integer) r.get("RV_ID");
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();	
		}
		
		return rvId;
		
	}
	
/**
 * Flat list of views with localized names; unlike getMultiResultViewList it does not descend into
 * tabs.
 */
public static JSONArray getResultViewList(DataObject rvcDataObject, AdventNetResourceBundle rb, Long loginId)
{
	JSONArray multiRVList   = new JSONArray();
	JSONObject jsonObj = null;
	
	try {
	        Iterator itr= rvcDataObject.getRows("ADSMRVConfiguration");
			while(itr.hasNext()){
	          Row row=(Row) itr.next();
	          jsonObj=new JSONObject();
				Integer rvId = (Integer) row.get("RV_ID");
				jsonObj.put("rvId", rvId);
				jsonObj.put("viewType",  (Integer) row.get("VIEW_TYPE"));
				jsonObj.put("isDefault",  (Boolean) row.get("IS_DEFAULT_SELECTED"));
				jsonObj.put("rvName",  rb.getString((String) row.get("RV_NAME")));
				jsonObj.put("image_name",  (String)row.get("RV_NAME"));
				multiRVList.put(jsonObj);
	      }
	        
	} catch (Exception exception) {
		exception.printStackTrace();	
	}
	
	return multiRVList;
	
}

/**
 * Request-based variant: the resource bundle is chosen from the request, tab names are localized,
 * and filters are built by the request overload of getSummayFilterList, which supplies management
 * actions instead of paging settings.
 */
public static JSONArray  getTabList(DataObject rvcDataObject, Integer rvId, DataObject cvcDataObject,HttpServletRequest request,JSONObject moreData)
{
	JSONArray tabList   = new JSONArray();
	JSONObject jsonObj = null;
	
	try {
		    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Criteria crit =new Criteria(Column.getColumn("ADSMRVSubTabConfiguration", "RV_ID"),rvId,QueryConstants.EQUAL);
			Iterator itr= rvcDataObject.getRows("ADSMRVSubTabConfiguration",crit);
			while(itr.hasNext()){
	            Row row=(Row) itr.next();
	            jsonObj=new JSONObject();
				Integer tabId = (Integer) row.get("RV_TAB_ID");
				jsonObj.put("TAB_ID",  tabId );
				jsonObj.put("TAB_NAME",  rb.getString((String)row.get("RV_TAB_NAME")));
				jsonObj.put("rvId",  (Integer) row.get("RV_ID") );
				jsonObj.put("isDefault",  (Boolean) row.get("IS_DEFAULT_SELECTED"));
				// The request, CVC DataObject and moreData are passed down because management
				// action lookup needs the session and the CVC domain inputs.
				jsonObj.put("filterList", getSummayFilterList(rvcDataObject, rvId, tabId, rb, cvcDataObject,request,moreData));
				tabList.put(jsonObj);
	        }
			
	} catch (Exception exception) {
		exception.printStackTrace();	
	}
	
	return tabList;
	
}

/**
 * Differs from the private overload: it adds a localized filterName and a mgmtAction object, and
 * omits rvId, tabId and rangeNavigationConfig.
 */
public static JSONArray getSummayFilterList(DataObject rvcDataObject, Integer rvId, Integer tabId , AdventNetResourceBundle rb,DataObject cvcDataObject,HttpServletRequest request,JSONObject moreData)
{
	JSONArray summaryFilterList   = new JSONArray();
	JSONObject jsonObj = null;
	
	try {
			Criteria crit =new Criteria(Column.getColumn("ADSMSummaryFilter","RV_TAB_ID"), tabId, QueryConstants.EQUAL);
			Iterator itr = rvcDataObject.getRows("ADSMSummaryFilter",crit);
			while(itr.hasNext()){
	            Row row=(Row) itr.next();
	            jsonObj=new JSONObject();
				Integer filterId = (Integer) row.get("FILTER_ID");
				jsonObj.put("filterId", filterId );
				jsonObj.put("filterName", rb.getString((String) row.get("FILTER_NAME")));
				jsonObj.put("filterFlagId",getFilterCriteriaFlagId(rvcDataObject,(Long)row.get("FILTER_CRITERIA_ID")) );
				jsonObj.put("isHeaderPresent", (Boolean)row.get("IS_HEADER_PRESENT"));
				jsonObj.put("isDefault", (Boolean)row.get("IS_DEFAULT_SELECTED"));
				jsonObj.put("viewModelId", (Integer)row.get("VIEW_MODEL_ID"));
				JSONArray objectIds = getObjectIdsList(rvcDataObject, filterId);
				jsonObj.put("objectIds", objectIds);
				// Only the first mapped object id drives the management actions; a filter with no
				// object ids gets an empty mgmtAction object.
				if(objectIds != null && objectIds.length() > 0 ) {
					jsonObj.put("mgmtAction",getMgmtActionDetails(rvcDataObject, filterId, (Integer) objectIds.get(0), rb, cvcDataObject,request,moreData));
				}else{
					jsonObj.put("mgmtAction",new JSONObject());
				}
				jsonObj.put("emptyMessage",  rb.getString(getEmptyStatusMessage( rvcDataObject, filterId)));
				summaryFilterList.put(jsonObj);
	        }
			
	} catch (Exception exception) {
		exception.printStackTrace();	
	}
	
	return summaryFilterList;
	
}

/**
 * Collects the menu ids mapped to the filter, works out which action ids the session may use, then
 * sorts each menu into reportActions, workFlowMenus or the plain menus list. Allowed actions come
 * from the auth object's map of domain name to action id set. A missing auth object throws and
 * yields an empty result.
 */
public static JSONObject getMgmtActionDetails(DataObject rvcDataObject,Integer filterId, Integer objectId , AdventNetResourceBundle rb,DataObject cvcDataObject,HttpServletRequest request,JSONObject moreData)
{
	JSONObject mgmtActionDetails = new JSONObject();
	try {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		Hashtable domainActionMap = authObject.getDomainActionMap();
		
		Row row =  rvcDataObject.getRow("ADSMReportToRVCDataMapping");
		Integer menuReportId = 0;
		boolean isO365Report =false;
		if(row!=null){
			menuReportId=(Integer)row.get("REPORT_ID");
			// app id 3 marks Office 365 reports
			if(3 == Integer.valueOf(CVCUtil.getIAMAppId(menuReportId))){
				isO365Report = true;
			}
		}
		
		// Menu ids in row order, which follows action PRIORITY when the DataObject came from the
		// list overload. No mapped ids leaves the result empty.
		ArrayList<Long> mgmtActionList = new ArrayList<Long>();
		Criteria crit =new Criteria(Column.getColumn("ADSMRVmgmtActionMapping","FILTER_ID"), filterId, QueryConstants.EQUAL);
	    Iterator itr= rvcDataObject.getRows("ADSMRVmgmtActionMapping",crit);
	    while(itr.hasNext()){
		      Row r=(Row) itr.next();
		      mgmtActionList.add((Long) r.get("RV_MGMT_ACTION_ID"));
		}
		
		if(mgmtActionList.size()>0)
		{
			String selectedDomainName ="";
			ArrayList configuredHDTDomains = new ArrayList();
			HashSet<Long> domainActionList = new HashSet<Long>();
			ArrayList domainsList;
			
			if(isO365Report) {
				JSONArray waadDomainsList = CVCDataUtil.getWaadAccountSelectionData(cvcDataObject, 3);
				// Helpdesk domains are gathered only when the CVC has an account selection.
				// Otherwise domainActionList stays empty, and only menu 102 and the workflow path
				// can still add output.
				if(waadDomainsList.length() > 0 ) {
					ArrayList hdtdomains = authObject.getDomainList();
					for(Properties prop: (ArrayList<Properties>)hdtdomains){
						configuredHDTDomains.add(prop.get("DEFAULT_NAMING_CONTEXT"));
					}
				}
				for(String cvcdom : (ArrayList<String>)configuredHDTDomains){
					cvcdom=DomainUtil.getDomainName(cvcdom);
					// Each naming context is reduced to a domain name before the lookup, because
					// the action map is keyed by domain name. A domain absent from the map adds
					// no actions.
					HashSet cvcdomActions = (HashSet)domainActionMap.get(cvcdom);
					if(cvcdomActions != null)
						domainActionList.addAll(cvcdomActions);
				}
			}
			else {
				// A CVC with no domain input returns the empty result at once.
				domainsList = InputsUtil.getDomainList(cvcDataObject);
				if(domainsList==null || domainsList.size()==0)
				 return mgmtActionDetails;
				selectedDomainName = DomainUtil.getDomainName((String)domainsList.get(0));
				// Only the first selected domain is used. A domain absent from the map yields
				// null, which is replaced by an empty set below.
				domainActionList = (HashSet)domainActionMap.get(selectedDomainName);
			}
			if(domainActionList == null)
				domainActionList = new HashSet<Long>();
			// Copied to arrays for the IN criteria and for the CategoryHandler calls, which take
			// arrays.
			Long[] actionIds = new Long[domainActionList.size()];
			actionIds = domainActionList.toArray(actionIds);
			Long[] mgmtActionIds = new Long[mgmtActionList.size()];
			mgmtActionIds = mgmtActionList.toArray(mgmtActionIds);
			
			// All mapped menus are fetched in one direct query and then matched one by one in
			// memory.
			DataObject mgmtActionDO =  CommonUtil.getPersistence().get("ADSMMenu", new Criteria(Column.getColumn("ADSMMenu","MENU_ID"),mgmtActionIds,QueryConstants.IN));
			
			JSONArray reportActions = new JSONArray();
			JSONArray workFlowMenus = new JSONArray();
			JSONArray menus = new JSONArray();
			
			for(int i=0; i<mgmtActionList.size(); i++)
			{
				Long mgmtAction = mgmtActionList.get(i);			
				// A menu id with no ADSMMenu row throws here. The keys are put only after the
				// loop, so the method then returns an empty object.
				Row mgmtActionRow =  mgmtActionDO.getRow("ADSMMenu", new Criteria(Column.getColumn("ADSMMenu","MENU_ID"),mgmtAction,QueryConstants.EQUAL));
				Long mgmtActionId = (Long) mgmtActionRow.get("ACTION_ID");
				Integer mgmtReportId = (Integer) mgmtActionRow.get("REPORT_ID"); 
							
				// Menu 102 is tested before the ACTION_ID check, so it produces report actions
				// even when its ACTION_ID is 0. The class name "o365user" selects the Office 365
				// bulk modification category; any other class uses its own management category id.
				if(mgmtAction.equals(102L)){
					ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
					if(objClass.getObjectClass().equalsIgnoreCase("o365user")){
						reportActions = FcJSONUtility.listToJSONArray(CategoryHandler.getReportActions(CategoryHandler.O365BULKUSERMODIFICATION,actionIds));
					}else{
						Long mgmtCategory = objClass.getMgmtCategoryId();
						reportActions = CategoryHandler.getReportActionsAsJSONArray(mgmtCategory,actionIds);
					}
				}
				else if(!mgmtActionId.equals(0L))
				{
				    // On the Office 365 path selectedDomainName is still "" when workflow menus
				    // are fetched. Menu 11 can also be added to menus below if its action is
				    // allowed.
				    if(mgmtAction.equals(11L)){
				    	workFlowMenus = FcJSONUtility.listToJSONArray(CategoryHandler.getWorkFlowMenusFromCategory(objectId, selectedDomainName, loginId, true));
				    }
					// A menu is listed only if its ACTION_ID is among the actions allowed for the
					// chosen domains.
					if(domainActionList.contains((Long)mgmtActionRow.get("ACTION_ID")) )
					{
						JSONObject menu = new JSONObject();
						menu.put("ONCLICK_ACTION", (String)mgmtActionRow.get("ONCLICK_ACTION"));
						menu.put("MENU_ID", (Long)mgmtActionRow.get("MENU_ID"));
						menu.put("MENU_NAME", (String)mgmtActionRow.get("MENU_NAME"));
						menu.put("IS_DOMAIN_SPECIFIC_FIELD", (Boolean)mgmtActionRow.get("IS_DOMAIN_SPECIFIC_FIELD"));
						menu.put("ONCLICK_TEXT", (String)mgmtActionRow.get("ONCLICK_TEXT"));
						menu.put("CLASS_NAME", (String)mgmtActionRow.get("CLASS_NAME"));
						menu.put("ACTION_ID", (Long)mgmtActionRow.get("ACTION_ID"));
						menu.put("REPORT_ID", (Integer)mgmtActionRow.get("REPORT_ID"));
						menu.put("DEFAULT_COMPONENT_ID", (Long)mgmtActionRow.get("DEFAULT_COMPONENT_ID"));
						menus.put(menu);
					}
				}
			}
			
			// When nothing qualified, the object is returned without keys rather than with empty
			// arrays, and moreData is attached only when some action exists.
			if(reportActions.length()==0 && workFlowMenus.length()==0 && menus.length()==0){
				return mgmtActionDetails;
			}
				
			mgmtActionDetails.put("moreData",moreData);
			mgmtActionDetails.put("reportActions",reportActions);
			mgmtActionDetails.put("workFlowMenus",workFlowMenus);
			mgmtActionDetails.put("menus",menus);
		}
			
	}	
	catch (Exception e) {
		e.printStackTrace();
	}
	return mgmtActionDetails;
	
}

/**
 * Joins filter-to-object mappings with ADMPObjects for the given filter ids and returns each
 * object's id with its display name, localized by using OBJECT_DISP_NAME as the bundle key.
 */
public static JSONArray getFilterList(ArrayList filterIds , AdventNetResourceBundle rb)
{
	JSONArray filterList = new JSONArray();

	try {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMRVToObjectTypeMapping"));
		selectQuery.addJoin(new Join("ADSMRVToObjectTypeMapping", "ADMPObjects", new String[] {"OBJECT_ID"},new String[] {"OBJECT_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("ADMPObjects","OBJECT_ID") );
		selectQuery.addSelectColumn(Column.getColumn("ADMPObjects","OBJECT_DISP_NAME") );
		selectQuery.addSelectColumn(Column.getColumn("ADSMRVToObjectTypeMapping", "FILTER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSMRVToObjectTypeMapping", "OBJECT_ID"));

		Criteria criteria 	= new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping", "FILTER_ID"),filterIds.toArray(), QueryConstants.IN);
		selectQuery.setCriteria(criteria);

		DataObject dataObject 	= 	CommonUtil.getPersistence().get(selectQuery);

		Iterator itr = dataObject.getRows("ADMPObjects");
		while(itr.hasNext()){
			Row row=(Row) itr.next();
			JSONObject filterJson 	=   new JSONObject();
			filterJson.put("objectId", row.get("OBJECT_ID"));
			filterJson.put("objectName", rb.getString(row.get("OBJECT_DISP_NAME").toString()));
			filterList.put(filterJson);
		}

	} 
	catch (Exception e) {
		e.printStackTrace();
	}
	return filterList;
}

/**
 * Left joins keep the summary filter row even when it has no query mapping. The SQL string table
 * is joined on COUNT_QUERY_ID, so its rows belong to the count query, while SELECT_QUERY_ID is
 * only selected as a column. Null is returned if the query fails.
 */
public static DataObject getRVQueryFilterObject(RVReqParams reqParams){
	
	DataObject dataObject = null;
	
	try{
		SelectQuery selectQuery = new SelectQueryImpl (Table.getTable(RVCConstants.RVSUMMARYFILTER_TABLE));
		
		selectQuery.addJoin(new Join(Table.getTable(RVCConstants.RVSUMMARYFILTER_TABLE),Table.getTable(RVCConstants.RVTOQUERYMAPPING_TABLE),new String[]{RVCConstants.FILTER_ID},new String[]{RVCConstants.FILTER_ID},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join(Table.getTable(RVCConstants.RVTOQUERYMAPPING_TABLE),Table.getTable(RVCConstants.SELECTSQLSTRING_TABLE),new String[]{"COUNT_QUERY_ID"},new String[]{RVCConstants.QUERY_ID},Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn(RVCConstants.RVSUMMARYFILTER_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(), QueryConstants.EQUAL));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVSUMMARYFILTER_TABLE,"FILTER_NAME"));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVSUMMARYFILTER_TABLE,"FILTER_ID"));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVTOQUERYMAPPING_TABLE,"IS_INTERSECT"));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVTOQUERYMAPPING_TABLE,"FILTER_ID"));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVTOQUERYMAPPING_TABLE,"SELECT_QUERY_ID"));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVTOQUERYMAPPING_TABLE,"COUNT_QUERY_ID"));
		selectQuery.addSelectColumn(new Column(RVCConstants.RVTOQUERYMAPPING_TABLE,"TABLE_KEY"));
		selectQuery.addSelectColumn(new Column(RVCConstants.SELECTSQLSTRING_TABLE,"*"));
		dataObject=CommonUtil.getPersistence().get(selectQuery);
	}
	catch(Exception e){
		e.printStackTrace();
	}

	return dataObject;
}


}
