/*
 * Converts a custom view configuration between JSON and database rows, one component at a time.
 * Reading starts from getComponentsList, whose names decide which child tables getCVCDataDO
 * left-joins to CVConfigurationData and which readers getCVCDataFromDO calls to rebuild the JSON.
 * Writing goes the other way: constructCVCDataDo creates one CVConfigurationData row and passes
 * its CVC_DATA_ID to a fill or save method for each JSON key present, and saveCVCData persists the
 * result. The remaining methods query or summarize the same tables for paging, counts, domain
 * names and folder-permission summaries. Most methods catch their own exceptions, print them and
 * return whatever they had built.
 */
package com.adventnet.sym.adsm.common.server.cvc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the state shared between them is the DataObject passed from call to
 * call, not anything kept in the class.
 */
public class CVCDataUtil 
{
	/**
	 * Used only by saveCSVImportData, to report a rejected file name.
	 */
	static Logger logger=Logger.getLogger(CVCDataUtil.class.getName());
	
	/**
	 * The same component list is passed to both steps, so the joins added by getCVCDataDO line up
	 * with the sections read by getCVCDataFromDO.
	 */
	public static JSONObject getCVCData(Long cvcDataId, int reportId, Long cvcId){ // Single CVCData
		ArrayList components = getComponentsList(cvcId);
		DataObject dataObj = getCVCDataDO(cvcDataId,components);
		return getCVCDataFromDO(dataObj,reportId,components);
	}
	
	public static JSONObject getCVCDataFromDO(DataObject dataObj, int reportId, ArrayList components)
	{
		JSONObject jsonObject = new JSONObject();
		
		// A failure in any reader not caught inside it stops the remaining sections; keys already
		// put stay in the returned object, so callers get a partial result rather than an
		// exception.
		try
		{
			if(components.contains("DOMAIN_SELECTION_COMPONENT")) {
				jsonObject.put("DOMAIN_SELECTION_COMPONENT", getDomainSelectionData(dataObj));
			}
			
			// These two account sections are chosen by table presence in the DataObject, not by
			// the component list, and each passes an app id that getWaadAccountSelectionData uses
			// to pick its table and column.
			if(dataObj.containsTable("CVCO365AccountSelectData")) {
				jsonObject.put("O365_ACCOUNT_SEL_COMPONENT", getWaadAccountSelectionData(dataObj,FcLayoutConstants.OFFICE_365_APPID));
			}
			
			if(dataObj.containsTable("CVCGAPPSAccountSelectData")) {
				jsonObject.put("GAPPS_ACCOUNT_SEL_COMPONENT", getWaadAccountSelectionData(dataObj,FcLayoutConstants.GOOGLE_APPS_APPID));
			}
			
			// Java binds && tighter than ||, so this reads as (folder-level table present and
			// report 53) or component listed. Example: reportId 53 with CVCFolderLevelData loaded
			// gets the inactive-days section, and any report listing O365_INACTIVE_DAYS_COMPONENT
			// gets it as well.
			if(dataObj.containsTable("CVCFolderLevelData") && reportId==53 || components.contains("O365_INACTIVE_DAYS_COMPONENT")) {
				jsonObject.put("O365_INACTIVE_DAYS_COMPONENT", getWaadInactiveDaysData(dataObj));
			}
			
			if(components.contains("OBJECT_TYPES_COMPONENT")) {
				jsonObject.put("OBJECT_TYPES_COMPONENT", getObjectSelectionData(dataObj));
			}
			
			if(components.contains("COLUMN_CUSTOMIZATION_COMPONENT")) {
				jsonObject.put("COLUMN_CUSTOMIZATION_COMPONENT", getColumnCustomData(dataObj));
			}
			
			if(components.contains("FILTER_SELECTION_COMPONENT")) {
				jsonObject.put("FILTER_SELECTION_COMPONENT", getFilterSelectionData(dataObj));
			}
			
			if(components.contains("GROUP_MEMBERS_SELECTION_COMPONENT")) {
				jsonObject.put("GROUP_MEMBERS_SELECTION_COMPONENT", getInputSelectionData(dataObj)); 
			}
			
			if(components.contains("FOLDER_SELECTION_COMPONENT")) 
			{
				jsonObject.put("FOLDER_SELECTION_COMPONENT", FileServerDataUtil.getFolderSelectionData(dataObj)); 
			}
			
			if(components.contains("PERMISSION_COMPONENT")) 
			{
				jsonObject.put("PERMISSION_COMPONENT", FileServerDataUtil.getPermissionSelectionData(dataObj)); 
			}
			
			if(components.contains("CHECK_BOX_COMPONENT")) 
			{
				jsonObject.put("CHECK_BOX_COMPONENT", getCheckBoxData(dataObj)); 
			}
			
			// For report 53 the same CVCFolderLevelData row is already rendered as inactive days
			// above, and this condition keeps it from also appearing as a folder scan level.
			if(components.contains("FOLDER_LEVEL_COMPONENT") && reportId!=53) 
			{
				jsonObject.put("FOLDER_LEVEL_COMPONENT", FileServerDataUtil.getFolderScanLevelData(dataObj)); 
			}
			
	        if(components.contains("CSV_IMPORT_COMPONENT"))
	        {
	            jsonObject.put("CSV_IMPORT_COMPONENT", getImportData(dataObj)); 
	        }

			if(components.contains("CRITERIA_SELECTION_COMPONENT"))
			{
				jsonObject.put("CRITERIA_SELECTION_COMPONENT", getCriteria(dataObj)); 
			}
			
			if(components.contains("O365_GROUP_SEL_COMPONENT"))
			{
				jsonObject.put("O365_GROUP_SEL_COMPONENT", getO365GroupSelectionData(dataObj)); 
			}
			
			if(components.contains("O365_DELEGATED_LINKED_DOMAINS"))
			{
				jsonObject.put("O365_DELEGATED_LINKED_DOMAINS", getO365DelegatedLinkedDomainsData(dataObj)); 
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject;	
	}
	
	/**
	 * Copies the component names from CVCUtil.getAvailableComponents into a plain list so callers
	 * can use contains checks. If the lookup or an element fails, the list holds whatever was
	 * copied before, possibly nothing, and an empty list makes getCVCDataDO query only the base
	 * table.
	 */
	public static ArrayList getComponentsList(Long cvcId){
		ArrayList components = new ArrayList();
		
		try {
			JSONArray comps = CVCUtil.getAvailableComponents(cvcId);
			for(int i=0;i<comps.length();i++){
				components.add(comps.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return components;
	}
	
	/**
	 * Wraps the single id in a list; forRestore is false, so the OU rows of a domain selection are
	 * not joined.
	 */
	public static DataObject getCVCDataDO(Long cvcDataId, ArrayList components) {
		ArrayList<Long> cvcDataIds = new ArrayList<Long>();
		cvcDataIds.add(cvcDataId);
		return getCVCDataDO(cvcDataIds,components,false);
	}
	public static DataObject getCVCDataDO(ArrayList<Long> cvcDataIds, ArrayList components) {
		return getCVCDataDO(cvcDataIds,components,false);
	}
	
	/**
	 * Builds one query over CVConfigurationData with a LEFT JOIN per listed component, so a
	 * configuration lacking a child row is still returned, and restricts it with an IN over the
	 * given ids. Where a table hangs off another child, such as the OU, filter-input and
	 * access-mask tables, its parent is joined first.
	 */
	public static DataObject getCVCDataDO(ArrayList<Long> cvcDataIds, ArrayList components,boolean forRestore) {
		DataObject dataObj=null;

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CVConfigurationData"));
			Column allColumns = Column.getColumn(null, "*"); 
			query.addSelectColumn(allColumns);

			if(components.contains("DOMAIN_SELECTION_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCDomainSelectData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
				// Only this path pulls the per-domain OU rows; getDomainSelectionData reads
				// CVCDomainSelectOUData, so its OUS arrays are filled from a DataObject loaded
				// with forRestore.
				if(forRestore) {
					query.addJoin(new Join("CVCDomainSelectData", "CVCDomainSelectOUData", new String[]{"DOMAIN_DATA_ID"} , new String[]{"DOMAIN_DATA_ID"} , Join.LEFT_JOIN));
				}
			}

			// Both group components keep their picks in CVCInputSelectionData, so either one
			// triggers the same join.
			if(components.contains("GROUP_MEMBERS_SELECTION_COMPONENT")||components.contains("O365_GROUP_SEL_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCInputSelectionData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
			}
			
			if(components.contains("O365_ACCOUNT_SEL_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCO365AccountSelectData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN)); 
			}
			
			if(components.contains("GAPPS_ACCOUNT_SEL_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCGAPPSAccountSelectData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
			}

			if(components.contains("OBJECT_TYPES_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCObjectSelectionData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
			}

			if(components.contains("COLUMN_CUSTOMIZATION_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCColumnCustomData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
			}

			if(components.contains("FILTER_SELECTION_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCFilterConfigData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
				query.addJoin(new Join("CVCFilterConfigData", "CVCFilterConfigInputData", new String[]{"FILTER_CONFIG_DATA_ID"} , new String[]{"FILTER_CONFIG_DATA_ID"} , Join.LEFT_JOIN));
			}

			if(components.contains("FOLDER_SELECTION_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCFolderSelectionData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
				// Folder rows come back ordered by FOLDER_NAME, ascending.
				query.addSortColumn(new SortColumn(Column.getColumn("CVCFolderSelectionData", "FOLDER_NAME"), true));
			}

			if(components.contains("PERMISSION_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCPermissionData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
				// An access mask belongs to a permission row: the permission's INPUT_ID matches
				// the mask's PERM_DATA_ID.
				query.addJoin(new Join("CVCPermissionData", "CVCAccessMaskData", new String[]{"INPUT_ID"} , new String[]{"PERM_DATA_ID"} , Join.LEFT_JOIN));
			}

			if(components.contains("CHECK_BOX_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCCheckBoxData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
			}

			if(components.contains("SELECT_BOX_COMPONENT")) {

			}

			// The inactive-days component stores its day count in the folder-level table, which is
			// why both components share this join.
			if(components.contains("FOLDER_LEVEL_COMPONENT")||components.contains("O365_INACTIVE_DAYS_COMPONENT")) {
				query.addJoin(new Join("CVConfigurationData", "CVCFolderLevelData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
			}
			
            if(components.contains("CSV_IMPORT_COMPONENT")) {
                query.addJoin(new Join("CVConfigurationData", "CVCImportResultData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
                query.addJoin(new Join("CVConfigurationData", "CVCImportAttribs", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
            }
            if(components.contains("CRITERIA_SELECTION_COMPONENT")) {
				// Criteria selection needs the object rows as well as the criteria rows, because
				// getCriteria walks the objects first and then each one's criteria.
				query.addJoin(new Join("CVConfigurationData","CVCObjectSelectionData", new String[] {"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("CVConfigurationData","CVCCriteriaSelection", new String[] {"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN));
            }
			if(components.contains("O365_DELEGATED_LINKED_DOMAINS")) {
				query.addJoin(new Join("CVConfigurationData", "CVCO365LinkedDomainSelectData", new String[]{"CVC_DATA_ID"} , new String[]{"CVC_DATA_ID"} , Join.LEFT_JOIN));
	}

			// StrUtil.getLongArray turns the id list into an array for the IN clause; a single id
			// selects a single configuration.
			query.setCriteria(new Criteria(Column.getColumn("CVConfigurationData","CVC_DATA_ID"),StrUtil.getLongArray(cvcDataIds),QueryConstants.IN));
			// On any failure null is returned; getCVCDataFromDO then fails at its first direct use
			// of the DataObject and returns at most an empty domain section.
			dataObj = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataObj;
	}
	
	/**
	 * Builds the rows with constructCVCDataDo and adds them in one persistence call. If
	 * construction or the add fails, the error is printed and the DataObject is still returned, so
	 * a non-null result does not show that the rows were stored.
	 */
	public static DataObject saveCVCData(JSONObject jsonObject){
		DataObject dataObj = null;
		try {
			dataObj = constructCVCDataDo(jsonObject);
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Creates one CVConfigurationData row and, for each component key present in the JSON, adds
	 * child rows carrying that row's CVC_DATA_ID. Array-valued components are cast to JSONArray
	 * and object-valued ones to JSONObject; a value of the other shape throws, is caught below and
	 * skips every later component.
	 */
	public static DataObject constructCVCDataDo(JSONObject jsonObject)
	{
		DataObject dataObj = null ;
		
		try
		{
			dataObj = CommonUtil.getPersistence().constructDataObject();
			Row cvcDataRow = new Row("CVConfigurationData");
			// Every child row added below copies CVC_DATA_ID from this row, which is how the
			// children refer to their configuration.
			dataObj.addRow(cvcDataRow);
						
			if(jsonObject.has("DOMAIN_SELECTION_COMPONENT"))
			{
				fillDomainSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("DOMAIN_SELECTION_COMPONENT"));
			}
			
			if(jsonObject.has("O365_ACCOUNT_SEL_COMPONENT"))
			{
				fillO365AccountSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("O365_ACCOUNT_SEL_COMPONENT"));
			}
			
			if(jsonObject.has("GAPPS_ACCOUNT_SEL_COMPONENT"))
			{
				fillGAppsAccountSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("GAPPS_ACCOUNT_SEL_COMPONENT"));
			}
			if(jsonObject.has("O365_INACTIVE_DAYS_COMPONENT"))
			{
				fillO365InactiveUsersDays(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("O365_INACTIVE_DAYS_COMPONENT"));
			}
			
			
			if(jsonObject.has("OBJECT_TYPES_COMPONENT"))
			{
				fillObjectSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONArray) jsonObject.get("OBJECT_TYPES_COMPONENT"));
			}
			
			if(jsonObject.has("COLUMN_CUSTOMIZATION_COMPONENT"))
			{
				fillColumnCustomData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONArray) jsonObject.get("COLUMN_CUSTOMIZATION_COMPONENT"));
			}
			
			if(jsonObject.has("FILTER_SELECTION_COMPONENT"))
			{
				fillFilterSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONArray) jsonObject.get("FILTER_SELECTION_COMPONENT"));
			}
			
			if(jsonObject.has("GROUP_MEMBERS_SELECTION_COMPONENT"))
			{
				fillInputSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("GROUP_MEMBERS_SELECTION_COMPONENT"));
			}
			
			// Office 365 group picks use the same CVCInputSelectionData table and the same input
			// shape as group-member picks.
			if(jsonObject.has("O365_GROUP_SEL_COMPONENT"))
			{
				fillInputSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("O365_GROUP_SEL_COMPONENT"));
			}
			
			if(jsonObject.has("FOLDER_SELECTION_COMPONENT")) 
			{
				FileServerDataUtil.fillFolderSelectionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("FOLDER_SELECTION_COMPONENT")); 
			}
			
			if(jsonObject.has("PERMISSION_COMPONENT")) 
			{
				FileServerDataUtil.fillPermissionData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONArray) jsonObject.get("PERMISSION_COMPONENT")); 
			}
			
			if(jsonObject.has("CHECK_BOX_COMPONENT")) 
			{
				fillCheckBoxData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("CHECK_BOX_COMPONENT")); 
			}
						
			if(jsonObject.has("FOLDER_LEVEL_COMPONENT")) 
			{
				FileServerDataUtil.fillFolderScanLevelData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("FOLDER_LEVEL_COMPONENT")); 
			}
			if(jsonObject.has("CSV_IMPORT_COMPONENT")) 
			{
			    saveCSVImportData(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONObject) jsonObject.get("CSV_IMPORT_COMPONENT")); 
			}
			
			if(jsonObject.has("CRITERIA_SELECTION_COMPONENT"))
			{
				saveCriteria(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONArray) jsonObject.get("CRITERIA_SELECTION_COMPONENT"));
			}
			if(jsonObject.has("O365_DELEGATED_LINKED_DOMAINS"))
			{
				saveO365DelegatedLinkedDomains(dataObj,cvcDataRow.get("CVC_DATA_ID"),(JSONArray) jsonObject.get("O365_DELEGATED_LINKED_DOMAINS"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Produces one JSON object per domain row, holding its naming context, a readable name from
	 * DomainUtil, the GUIDs of its selected OUs and an OU_DETAILS map from GUID to OU name. Each
	 * domain costs one extra persistence query against ADSMOUDetails.
	 */
	public static JSONArray getDomainSelectionData(DataObject dataObj)
	{
		JSONArray domainSelectionObject = new JSONArray();
		
		try
		{
			Iterator it = dataObj.getRows("CVCDomainSelectData");
			
			while(it.hasNext())
			{
				// ouList mirrors the GUIDs put into ouArray, as a plain list for the IN lookup
				// below.
				ArrayList ouList = new ArrayList();
				Row r = (Row)it.next();
				Long domainDataId = (Long)r.get("DOMAIN_DATA_ID");
				
				JSONObject domain = new JSONObject();
				domain.put("DEFAULT_NAMING_CONTEXT",r.get("DEFAULT_NAMING_CONTEXT"));
				domain.put("DOMAIN_NAME",DomainUtil.getDomainName((String)r.get("DEFAULT_NAMING_CONTEXT")));
				
				// OU rows are matched to this domain by DOMAIN_DATA_ID within the loaded
				// DataObject; getCVCDataDO loads them only when forRestore is true.
				Iterator ouIterator = dataObj.getRows("CVCDomainSelectOUData", new Criteria(Column.getColumn("CVCDomainSelectOUData", "DOMAIN_DATA_ID"), domainDataId, QueryConstants.EQUAL));
				
				JSONArray ouArray = new JSONArray();
				while(ouIterator.hasNext())
				{
					Row ouRow = (Row)ouIterator.next();
					ouArray.put(ouRow.get("OBJECT_GUID"));
					ouList.add(ouRow.get("OBJECT_GUID"));
				}
				
				domain.put("OUS", ouArray);
				
				// Adding OU details as well.
				DataObject ouDO = CommonUtil.getPersistence().get("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), ouList.toArray(),QueryConstants.IN));
				 
				Iterator ouRows = ouDO.getRows("ADSMOUDetails");			
				JSONObject ouDetails = new JSONObject();
				 
				while(ouRows.hasNext()){
					Row ouRow = (Row)ouRows.next();
					// Keyed by GUID, so a GUID found twice keeps a single entry.
					ouDetails.put(((String)ouRow.get("OBJECT_GUID")), ouRow.get("NAME"));
				}
				 
				domain.put("OU_DETAILS", ouDetails);
				
				domainSelectionObject.put(domain);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return domainSelectionObject;
	}
	
	/**
	 * Any app id other than Google Apps reads the Office 365 table and column. Each row becomes an
	 * object with the account id under the shared key WAAD_ACCOUNT_ID, so callers see one shape
	 * for both services.
	 */
	public static JSONArray getWaadAccountSelectionData(DataObject dataObj,int iMappId)
	{
		JSONArray waadSelectionObject = new JSONArray();
		
		try
		{
			String tableName ="CVCO365AccountSelectData";
			String columnName ="O365_ACCOUNT_ID";
			
			if(iMappId == FcLayoutConstants.GOOGLE_APPS_APPID){
				tableName ="CVCGAPPSAccountSelectData";
				columnName ="GAPPS_ACCOUNT_ID";
			}
			
			Iterator it = dataObj.getRows(tableName);
			
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				JSONObject waadAccountId = new JSONObject();
				waadAccountId.put("WAAD_ACCOUNT_ID",r.get(columnName));
				
				waadSelectionObject.put(waadAccountId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return waadSelectionObject;
	}
	/**
	 * Reads only the first CVCFolderLevelData row, whose FOLDER_LEVEL holds the day count written
	 * by fillO365InactiveUsersDays. With no row the single entry defaults to 30, so the array
	 * holds exactly one element unless reading the rows throws.
	 */
	public static JSONArray getWaadInactiveDaysData(DataObject dataObj)
	{
		JSONArray waadSelectionObject = new JSONArray();
		
		try
		{
				Iterator it = dataObj.getRows("CVCFolderLevelData");
				JSONObject waadInactiveDays = new JSONObject();
				if(it.hasNext())
				{
					Row r = (Row)it.next();
					waadInactiveDays.put("WAAD_INACTIVE_DAYS",r.get("FOLDER_LEVEL"));
				}
				else {
					//prefill the value with default which is 30
					waadInactiveDays.put("WAAD_INACTIVE_DAYS",30L);
				}
				waadSelectionObject.put(waadInactiveDays);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return waadSelectionObject;
	}
	
	/**
	 * Returns only the INPUT_ID of each picked input, in DataObject row order.
	 */
	public static JSONArray getOutputFiltersList(DataObject dataObj)
	{
		JSONArray domainSelectionObject = new JSONArray();
		try
		{
			Iterator it = dataObj.getRows("CVCInputSelectionData");
			
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				domainSelectionObject.put(row.get("INPUT_ID"));				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return domainSelectionObject;
	}
	
	/**
	 * Same rows as getOutputFiltersList, each as Properties with id and name. Properties is a
	 * Hashtable, so a null INPUT_ID or OBJECT_NAME makes put throw; the loop then stops and the
	 * list keeps the rows before it.
	 */
	public static ArrayList<Properties> getOutputFilters(DataObject dataObj) 
	{
		ArrayList<Properties> outputFiltersList = null; 
		Properties opFiltersDetails =null;
		 
		 try
		 {
			 outputFiltersList = new ArrayList<Properties>();
			 Iterator it = dataObj.getRows("CVCInputSelectionData");
			
			 while(it.hasNext())
			 {
				 opFiltersDetails = new Properties();
				 Row row = (Row)it.next();
				 
				 opFiltersDetails.put("INPUT_ID",row.get("INPUT_ID"));
				 opFiltersDetails.put("OBJECT_NAME",row.get("OBJECT_NAME"));
				 outputFiltersList.add(opFiltersDetails);
			 }		 
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }		
		return outputFiltersList;
	}
	/**
	 * Sorts the CVCInputSelectionData rows of the given DataObject by OBJECT_NAME ascending in
	 * place, so later readers of the same DataObject also see that order, then lists id, name and
	 * GUID under camelCase keys.
	 */
	public static JSONArray getOutputFilterDetails(DataObject dataObj)
	{
		 JSONArray outputFiltersList = null; 
		 JSONObject opFiltersDetails =null;
		 
		try 
		{
			outputFiltersList = new JSONArray();			
			SortColumn sortCol = new SortColumn("CVCInputSelectionData", "OBJECT_NAME", true);
			dataObj.sortRows("CVCInputSelectionData", new SortColumn[] {sortCol});
			Iterator it = dataObj.getRows("CVCInputSelectionData");
			
			while (it.hasNext()) 
			{
				opFiltersDetails = new JSONObject();
				Row row = (Row) it.next();
				
				opFiltersDetails.put("inputId",row.get("INPUT_ID"));
				opFiltersDetails.put("objectName",row.get("OBJECT_NAME"));
				opFiltersDetails.put("objectGUID",row.get("OBJECT_GUID"));
				outputFiltersList.put(opFiltersDetails);
			}		
		}
		catch ( Exception e) 
		{			
			e.printStackTrace();
		}		
		return outputFiltersList;
	}
	
	/**
	 * Gives folder picks the INPUT_ID and OBJECT_NAME shape used for input picks, with the folder
	 * name as OBJECT_NAME; the same null rule as getOutputFilters applies.
	 */
	public static ArrayList<Properties> getFolderSelectionOutputFilters(DataObject dataObj) 
	{
		ArrayList<Properties> outputFiltersList = null; 
		Properties opFiltersDetails =null;
		 
		 try
		 {
			 outputFiltersList = new ArrayList<Properties>();
			 Iterator it = dataObj.getRows("CVCFolderSelectionData");
			
			 while(it.hasNext())
			 {
				 opFiltersDetails = new Properties();
				 Row row = (Row)it.next();
				 
				 opFiltersDetails.put("INPUT_ID",row.get("INPUT_ID"));
				 opFiltersDetails.put("OBJECT_NAME", row.get("FOLDER_NAME"));
				 outputFiltersList.add(opFiltersDetails);
			 }		 
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }		
		return outputFiltersList;
	}
	
	
/**
 * Adds one CVCDomainSelectData row for the naming context and one CVCDomainSelectOUData row per
 * GUID in OUS, each copying the domain row's DOMAIN_DATA_ID. Example: OUS with two GUIDs adds
 * three rows. Returns that DOMAIN_DATA_ID, or null on failure, with rows added before the failure
 * left in the DataObject.
 */
public static Object fillDomainSelectionData(DataObject dataObj, Object cvcDataId, JSONObject jsonObject){
		
		Object uniqueId = null;
		try
		{
			
			String domainName = (String)jsonObject.get("DEFAULT_NAMING_CONTEXT");
			JSONArray ous = (JSONArray)jsonObject.get("OUS");
			
			Row domainRow = new Row("CVCDomainSelectData");
			domainRow.set("DEFAULT_NAMING_CONTEXT",domainName); // adding domain
			domainRow.set("CVC_DATA_ID", cvcDataId); // adding config id
			dataObj.addRow(domainRow); 
			
			// adding OUs
			for(int i=0;i<ous.length();i++){
				Row ouRow = new Row("CVCDomainSelectOUData");
				ouRow.set("DOMAIN_DATA_ID",domainRow.get("DOMAIN_DATA_ID"));
				ouRow.set("OBJECT_GUID",ous.get(i));
				dataObj.addRow(ouRow);
			}
			uniqueId=domainRow.get("DOMAIN_DATA_ID");	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return uniqueId;
	}
		
	public static void fillO365AccountSelectionData(DataObject dataObj, Object cvcDataId, JSONObject jsonObject){
		
		try
		{
			// getLong accepts a number or a numeric string; a missing key throws and no row is
			// added.
			Long o365AccountId = jsonObject.getLong("O365_ACCOUNT_ID");
			Row o365AccountRow = new Row("CVCO365AccountSelectData");
			o365AccountRow.set("CVC_DATA_ID",cvcDataId); 
			o365AccountRow.set("O365_ACCOUNT_ID",o365AccountId); 
			dataObj.addRow(o365AccountRow);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	public static void fillGAppsAccountSelectionData(DataObject dataObj, Object cvcDataId, JSONObject jsonObject){
		
		try
		{
			Long gAppsAccountId =  jsonObject.getLong("GAPPS_ACCOUNT_ID");
			Row gAppsAccountRow = new Row("CVCGAPPSAccountSelectData");
			gAppsAccountRow.set("CVC_DATA_ID", cvcDataId); 
			gAppsAccountRow.set("GAPPS_ACCOUNT_ID",gAppsAccountId);
			
			dataObj.addRow(gAppsAccountRow);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void fillO365InactiveUsersDays(DataObject dataObj, Object cvcDataId, JSONObject jsonObject){
		
		try
		{
			// The JSON value must be held as an Integer; any other type fails the cast and no row
			// is added. The day count is stored in FOLDER_LEVEL, which getWaadInactiveDaysData
			// reads back.
			Long o365InactiveDays = Long.valueOf(((Integer) jsonObject.get("O365_INACTIVE_DAYS")));
			Row o365AccountRow = new Row("CVCFolderLevelData");			
			o365AccountRow.set("CVC_DATA_ID",cvcDataId); 
			o365AccountRow.set("FOLDER_LEVEL",o365InactiveDays);
			
			dataObj.addRow(o365AccountRow);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
/**
 * Adds one CVCImportResultData row for the upload and one CVCImportAttribs row per attribute per
 * object type, all keyed by CVC_DATA_ID and the parsed USER_CREATION_ID. Example: two object
 * entries with three and two names give one result row and five attribute rows. The returned value
 * stays null on every path.
 */
public static Object saveCSVImportData(DataObject dataObj, Object cvcDataId, JSONObject jsonObject){
		
		Object uniqueId = null;
		try
		{
			String fileName = (String)jsonObject.get("FILE_NAME");
			// A file name containing two consecutive dots is logged, and the method returns before
			// any row for this component is added.
			if(fileName.contains("..")){
			    logger.log(Level.INFO,"The file name is corrupted :"+fileName);
			    return null;
                
            }
		
			// USER_CREATION_ID arrives as a string and is parsed to a long for both tables; a
			// non-numeric value throws before the result row is added.
			String ucID = (String) jsonObject.get("USER_CREATION_ID");
			
			Row csvRow = new Row("CVCImportResultData");
			csvRow.set("CVC_DATA_ID", cvcDataId); // adding config id
			csvRow.set("USER_CREATION_ID", Long.parseLong(ucID));
			csvRow.set("FILE_NAME", fileName); 
			
			dataObj.addRow(csvRow); 
			
			// adding imported attributes per object type
			JSONArray attrs = (JSONArray)jsonObject.get("ATTRIBUTES");
			for(int i=0;i<attrs.length();i++)
			{
				JSONObject objAttr = (JSONObject) attrs.get(i);
				// objectID is read through toString, so a number or a numeric string are both
				// accepted.
				Integer objectId = Integer.parseInt(objAttr.get("objectID").toString());
				JSONArray attribs = (JSONArray) objAttr.get("attribs");
				for(int j=0;j<attribs.length();j++)
	            {
				    Row attrRow = new Row("CVCImportAttribs");
					attrRow.set("CVC_DATA_ID", cvcDataId); // adding config id
					attrRow.set("USER_CREATION_ID", Long.parseLong(ucID));
					attrRow.set("OBJECT_ID", objectId); 
					// Each attribute must be a plain string here; getImportData returns them
					// wrapped in objects under attribname.
					attrRow.set("ATTRIB_LDAP", (String)attribs.get(j)); 
					
					dataObj.addRow(attrRow);
	            }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return uniqueId;
	}

	/**
	 * For each entry adds a CVCObjectSelectionData row and, when CRITERIA is present, one
	 * CVCCriteriaSelection row per criterion tagged with the same OBJECT_ID, which is how
	 * getCriteria regroups them. OBJECT_ID must be held as an Integer in the JSON.
	 */
	public static void saveCriteria(DataObject dataObj, Object cvcDataId, JSONArray jsonArray)
	{
		try
		{
			for (int i=0;i<jsonArray.length();i++)
			{
				JSONObject json = (JSONObject) jsonArray.get(i);
				Integer objectId = (Integer) json.get("OBJECT_ID");
				Row columnRow = new Row("CVCObjectSelectionData");
				columnRow.set("CVC_DATA_ID", cvcDataId);
				columnRow.set("OBJECT_ID", objectId);
				dataObj.addRow(columnRow);

				if(json.has("CRITERIA"))
				{
					JSONArray critList = (JSONArray) json.get("CRITERIA");
					for (int j=0;j<critList.length();j++)
					{
						JSONObject critJSON =(JSONObject) critList.get(j);
						Row r = new Row("CVCCriteriaSelection");
						r.set("CVC_DATA_ID", cvcDataId);
						r.set("OBJECT_ID", objectId);
						// The incoming ATTRIB_ID is stored in the ATTRIB_LDAP column, and
						// getCriteria maps it back to ATTRIB_ID.
						r.set("ATTRIB_LDAP", critJSON.get("ATTRIB_ID"));
						r.set("MATCH_CRITERIA_ID",critJSON.getInt("MATCH_CRITERIA_ID"));
						dataObj.addRow(r);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * One row per domain-name string; a non-string element stops the loop and keeps the rows
	 * already added.
	 */
	public static void saveO365DelegatedLinkedDomains(DataObject dataObj, Object cvcDataId, JSONArray jsonArray)
	{
		try
		{
			for (int i=0;i<jsonArray.length();i++)
			{
				String domainName = (String) jsonArray.get(i);
				Row r = new Row("CVCO365LinkedDomainSelectData");
				r.set("CVC_DATA_ID", cvcDataId);
				r.set("DOMAIN_NAME", domainName);
				dataObj.addRow(r);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the saveCriteria input: for each object row, the criteria rows with the same
	 * OBJECT_ID become its CRITERIA list, which is empty when none match.
	 */
	public static JSONArray getCriteria(DataObject dataObj)
	{
		JSONArray ret = new JSONArray();
		try
		{
			Iterator it1 = dataObj.getRows("CVCObjectSelectionData");
			while(it1.hasNext())
			{
				Row r = (Row) it1.next();
				Integer objID = (Integer) r.get("OBJECT_ID");

				JSONObject objCrit = new JSONObject();
				objCrit.put("OBJECT_ID",objID);

				Iterator it = dataObj.getRows("CVCCriteriaSelection", new Criteria(Column.getColumn("CVCCriteriaSelection","OBJECT_ID"),objID,QueryConstants.EQUAL));
				JSONArray critList = new JSONArray();
				while(it.hasNext())
				{
					Row r1 = (Row) it.next();
					JSONObject critJSON = new JSONObject();
					critJSON.put("ATTRIB_ID", r1.get("ATTRIB_LDAP"));
					critJSON.put("MATCH_CRITERIA_ID", r1.get("MATCH_CRITERIA_ID"));
					critList.put(critJSON);
				}
				objCrit.put("CRITERIA", critList);
				ret.put(objCrit);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Inverse of fillColumnCustomData: one object with OBJECT_ID and ATTRIB_ID per row, in row
	 * order.
	 */
	public static JSONArray getColumnCustomData(DataObject dataObj)
	{
	  JSONArray columnCustomData = new JSONArray();
	  
		try
		{
			
			Iterator it = dataObj.getRows("CVCColumnCustomData");
			
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				JSONObject columnData = new JSONObject();
				columnData.put("OBJECT_ID",r.get("OBJECT_ID"));
				columnData.put("ATTRIB_ID",r.get("ATTRIB_ID"));
				columnCustomData.put(columnData);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return columnCustomData;
	}
	
	/**
	 * OBJECT_ID is parsed from its string form, so numbers and numeric strings both work, while
	 * ATTRIB_ID must already be an Integer; a bad entry ends the loop and keeps earlier rows.
	 */
	public static void fillColumnCustomData(DataObject dataObj, Object cvcDataId, JSONArray jsonArray)
	{
		try
		{
			for (int i=0;i<jsonArray.length();i++){
				JSONObject json = (JSONObject) jsonArray.get(i);
				Integer objectId = Integer.parseInt(json.get("OBJECT_ID").toString());
				Integer attribId = (Integer) json.get("ATTRIB_ID");
				Row columnRow = new Row("CVCColumnCustomData");
				columnRow.set("CVC_DATA_ID", cvcDataId);
				columnRow.set("OBJECT_ID", objectId);
				columnRow.set("ATTRIB_ID", attribId);
				dataObj.addRow(columnRow);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each entry becomes a CVCFilterConfigData row plus one CVCFilterConfigInputData row per
	 * FILTER_INPUT_DATA item, linked through the config row's FILTER_CONFIG_DATA_ID. OBJECT_ID,
	 * FILTER_ID and GROUP_TYPE must be strings; the first two are parsed, so "4" and "1001" become
	 * Integer 4 and Long 1001.
	 */
	public static void fillFilterSelectionData(DataObject dataObj, Object cvcDataId, JSONArray jsonArray)
	{
		try
		{
			for (int i=0;i<jsonArray.length();i++){
				JSONObject json = (JSONObject) jsonArray.get(i);
				String objectId = (String) json.get("OBJECT_ID");
				String filterId = (String) json.get("FILTER_ID");
				String groupType = (String) json.get("GROUP_TYPE");
				// FILTER_INPUT_DATA is required; a missing key throws before this entry's config
				// row is added.
				JSONArray filterInputArray = (JSONArray)json.get("FILTER_INPUT_DATA");
				
				Row columnRow = new Row("CVCFilterConfigData");
				columnRow.set("CVC_DATA_ID", cvcDataId);
				columnRow.set("OBJECT_ID", Integer.parseInt(objectId));
				columnRow.set("FILTER_ID", Long.valueOf(filterId));
				columnRow.set("GROUP_TYPE", groupType);
				dataObj.addRow(columnRow);
				
				for(int k=0;k<filterInputArray.length();k++){
					JSONObject filterInputData =  (JSONObject)filterInputArray.get(k);
					Row filterInputRow = new Row("CVCFilterConfigInputData");
					
					filterInputRow.set("PROP_NAME", (String)filterInputData.get("PROP_NAME"));
					filterInputRow.set("PROP_VALUE", (String)filterInputData.get("PROP_VALUE"));
					filterInputRow.set("FILTER_CONFIG_DATA_ID", columnRow.get("FILTER_CONFIG_DATA_ID"));
					
					dataObj.addRow(filterInputRow);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the filter JSON, attaching each config row's properties through
	 * getFilterSelectionInputData. Values come back with their column types, not as the strings
	 * fillFilterSelectionData accepts.
	 */
	public static JSONArray getFilterSelectionData(DataObject dataObj)
	{
		JSONArray filtersSelectionData = new JSONArray();
			
		try{
			
			Iterator it = dataObj.getRows("CVCFilterConfigData");
			while(it.hasNext()){
				Row r = (Row)it.next();
				JSONObject filtersData = new JSONObject();
			
				filtersData.put("OBJECT_ID", r.get("OBJECT_ID"));
				filtersData.put("FILTER_ID", r.get("FILTER_ID"));
				filtersData.put("GROUP_TYPE", r.get("GROUP_TYPE"));
				// The object is appended before FILTER_INPUT_DATA is set; the array holds the same
				// object, so the later put still shows in the result.
				filtersSelectionData.put(filtersData);
				Long filterConfigDataId =  (Long) r.get("FILTER_CONFIG_DATA_ID");
				
				JSONArray filterInputData = getFilterSelectionInputData(dataObj, filterConfigDataId);
				filtersData.put("FILTER_INPUT_DATA", filterInputData);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return filtersSelectionData;
	}
	
	/**
	 * Filters the loaded input rows by config id; with no matching rows the array is empty.
	 */
	public static JSONArray getFilterSelectionInputData(DataObject dataObj, Long filterConfigDataId){
		
		JSONArray filtersInputArray = new JSONArray();
		
		try{
			Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigInputData","FILTER_CONFIG_DATA_ID"), filterConfigDataId, QueryConstants.EQUAL);
			Iterator it = dataObj.getRows("CVCFilterConfigInputData",crit);
			while(it.hasNext()){
				Row r= (Row)it.next();
				
				JSONObject filterInputData = new JSONObject();
				filterInputData.put("PROP_NAME", r.get("PROP_NAME"));
				filterInputData.put("PROP_VALUE", r.get("PROP_VALUE"));
				
				filtersInputArray.put(filterInputData);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return filtersInputArray;
	}
	
	/**
	 * Elements must be Integers; one row is added per element, so a repeated id gives repeated
	 * rows.
	 */
	public static void fillObjectSelectionData(DataObject dataObj, Object cvcDataId, JSONArray jsonArray)
	{
		try
		{
			for (int i=0;i<jsonArray.length();i++){
				Integer objectId = (Integer) jsonArray.get(i);
				Row columnRow = new Row("CVCObjectSelectionData");
				columnRow.set("CVC_DATA_ID", cvcDataId);
				columnRow.set("OBJECT_ID", objectId);
				dataObj.addRow(columnRow);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static JSONArray getObjectSelectionData(DataObject dataObj)
	{
		JSONArray objSelectionData = new JSONArray();
		
		try
		{
			Iterator it = dataObj.getRows("CVCObjectSelectionData");
			while(it.hasNext()){
				Row r = (Row) it.next();
				objSelectionData.put(r.get("OBJECT_ID"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objSelectionData;

	}
	
	/**
	 * Expects an object keyed by object class, each value mapping GUID to display name, and adds
	 * one row per GUID. Example: {"group":{"g1":"Sales","g2":"HR"}} adds two rows with
	 * OBJECT_CLASS group.
	 */
	public static void fillInputSelectionData(DataObject dataObj, Object cvcDataId, JSONObject jsonObj)
	{
		try
		{
			String objClass;
			for(Iterator it = jsonObj.keys();it.hasNext();)
			{
				objClass = (String)it.next();
				JSONObject valuesJSON = (JSONObject)jsonObj.get(objClass);
				
				for(Iterator it1 = valuesJSON.keys();it1.hasNext();)
				{
					String guid = (String)it1.next();
					
					Row inputSelectionRow = new Row("CVCInputSelectionData");
					
					inputSelectionRow.set("CVC_DATA_ID", cvcDataId);
					inputSelectionRow.set("OBJECT_CLASS",objClass);
					inputSelectionRow.set("OBJECT_GUID",guid);
					inputSelectionRow.set("OBJECT_NAME", valuesJSON.get(guid));
					
					dataObj.addRow(inputSelectionRow);
				}
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the same table as getInputSelectionData but returns the GUID as OBJECT_ID and the name
	 * as DISPLAY_NAME.
	 */
	public static JSONArray getO365GroupSelectionData(DataObject dataObj)
	{
		JSONArray groupSelectionArray = new JSONArray();
		
		try
		{
			Iterator it = dataObj.getRows("CVCInputSelectionData");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				JSONObject groupSelectionData = new JSONObject();
				groupSelectionData.put("OBJECT_ID", (String)r.get("OBJECT_GUID"));
				groupSelectionData.put("DISPLAY_NAME", (String)r.get("OBJECT_NAME"));
				groupSelectionArray.put(groupSelectionData);				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return groupSelectionArray;
	}

	public static JSONArray getO365DelegatedLinkedDomainsData(DataObject dataObj)
	{
		JSONArray linkedDomains = new JSONArray();

		try
		{
			Iterator it = dataObj.getRows("CVCO365LinkedDomainSelectData");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				linkedDomains.put((String) r.get("DOMAIN_NAME"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return linkedDomains;
	}

	public static JSONArray getInputSelectionData(DataObject dataObj)
	{
		JSONArray inputSelectionArray = new JSONArray();
		
		try
		{
			Iterator it = dataObj.getRows("CVCInputSelectionData");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				JSONObject inputSelectionData = new JSONObject();
				inputSelectionData.put("OBJECT_CLASS", (String)r.get("OBJECT_CLASS"));
				inputSelectionData.put("OBJECT_GUID", (String)r.get("OBJECT_GUID"));
				inputSelectionData.put("OBJECT_NAME", (String)r.get("OBJECT_NAME"));
				
				inputSelectionArray.put(inputSelectionData);				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return inputSelectionArray;
	}
	
	/**
	 * One row per JSON key, storing the key as FIELD_NAME and its value as IS_SELECTED unchanged.
	 */
	public static void fillCheckBoxData(DataObject dataObj, Object cvcDataId, JSONObject jsonObj)
	{
		try
		{
			String fieldName;
			for(Iterator it = jsonObj.keys();it.hasNext();)
			{
				fieldName = (String)it.next();
				Row checkBoxRow = new Row("CVCCheckBoxData");
				
				checkBoxRow.set("CVC_DATA_ID", cvcDataId);
				checkBoxRow.set("FIELD_NAME",fieldName);
				checkBoxRow.set("IS_SELECTED",jsonObj.get(fieldName));
				
				dataObj.addRow(checkBoxRow);
			}					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps FIELD_NAME to IS_SELECTED; if two rows share a field name, the later row wins.
	 */
	public static JSONObject getCheckBoxData(DataObject dataObj)
	{
		JSONObject checkBoxData = new JSONObject();
		
		try
		{
			Iterator it = dataObj.getRows("CVCCheckBoxData");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				checkBoxData.put((String)r.get("FIELD_NAME"), r.get("IS_SELECTED"));				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return checkBoxData;
	}
	
	/**
	 * Loads the check boxes of one configuration straight from the database, without a full
	 * getCVCDataDO; no rows give an empty object.
	 */
	public static JSONObject getCheckBoxData(Long cvcDataId)
	{
		JSONObject checkBoxData = new JSONObject();
		
		try
		{
			Criteria c = new Criteria(Column.getColumn("CVCCheckBoxData", "CVC_DATA_ID"),cvcDataId,QueryConstants.EQUAL);

			DataObject dataObj = CommonUtil.getPersistence().get("CVCCheckBoxData",c);
			
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("CVCCheckBoxData");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					checkBoxData.put((String)r.get("FIELD_NAME"), r.get("IS_SELECTED"));				
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return checkBoxData;
	}
	
	public static ArrayList getFilterIds(DataObject dataObj){
	    return getFilterIds(dataObj, null);
	}
	
	/**
	 * A null objectId leaves the criteria null, which the one-argument overload uses for no
	 * OBJECT_ID restriction.
	 */
	public static ArrayList getFilterIds(DataObject dataObj,Integer objectId){
		
		ArrayList filterIds = new ArrayList();
		try{
		    Criteria crit = null;
		    if(objectId!=null)
		    {
		        crit = new Criteria(Column.getColumn("CVCFilterConfigData", "OBJECT_ID"), objectId,QueryConstants.EQUAL);
		    }
			Iterator it = dataObj.getRows("CVCFilterConfigData", crit);
			while(it.hasNext()){
				Row r = (Row)it.next();
				filterIds.add(r.get("FILTER_ID"));			
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return filterIds;
	}
	
	/**
	 * Lists OBJECT_ID values in row order; on failure it returns the ids gathered so far.
	 */
	public static ArrayList getObjectIds(DataObject dataObj){
		
		ArrayList objectIds = new ArrayList();
		
		try{
			
			Iterator it = dataObj.getRows("CVCObjectSelectionData");
			
			while(it.hasNext()){
				Row r = (Row)it.next();
				objectIds.add(r.get("OBJECT_ID"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return objectIds;
	}
	/**
	 * Imported LDAP attribute names for one object type, in DataObject row order.
	 */
	public static ArrayList getImportedAttribs(DataObject dataObj, Integer objID)
	{
	    ArrayList attribs = new ArrayList();
	    try
	    {
	        Criteria c = new Criteria(Column.getColumn("CVCImportAttribs", "OBJECT_ID"), objID, QueryConstants.EQUAL);
	        Iterator it = dataObj.getRows("CVCImportAttribs",c);
	        while(it.hasNext())
	        {
	            Row r = (Row)it.next();
	            String id = (String)r.get("ATTRIB_LDAP");
	            attribs.add(id);
	        }
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    return attribs;
	}
	/**
	 * USER_CREATION_ID of the first import row, or 0 when there is none or the read fails.
	 */
	public static Long getImportID(DataObject dataObj)
	{
	    Long ret = 0L;
	    try
	    {
	        Iterator it = dataObj.getRows("CVCImportResultData");
	        if(it.hasNext())
	        {
	            Row r = (Row) it.next();
	            ret = (Long) r.get("USER_CREATION_ID");
	        }
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    return ret;
	}
	
	/**
	 * Rebuilds the CSV import section: file name and id from the first result row, then one
	 * ATTRIBUTES entry per distinct OBJECT_ID. The ids pass through a HashSet, so their order in
	 * the array is not fixed.
	 */
	public static JSONObject getImportData(DataObject dataObj)
	{
	    JSONObject ret = new JSONObject();
	    try
	    {
	        Iterator it = dataObj.getRows("CVCImportResultData");
	        if(it.hasNext())
            {
	            Row r = (Row) it.next();
	            ret.put("USER_CREATION_ID", (Long) r.get("USER_CREATION_ID"));
	            ret.put("FILE_NAME", r.get("FILE_NAME"));
            }
	        Set objIDs = new HashSet();
	        for(Iterator it1 = dataObj.getRows("CVCImportAttribs");it1.hasNext();)
	        {
	            Row r = (Row) it1.next();
	            Integer objID  = (Integer) r.get("OBJECT_ID");
	            objIDs.add(objID);
	        }
	        ArrayList list = new ArrayList(objIDs);
	        JSONArray attribs = new JSONArray();
	        for (int i = 0; i < list.size(); i++)
            {
                Integer objID  = (Integer) list.get(i);
                JSONObject objAttr = new JSONObject();
                objAttr.put("objectID", objID);
                // Sorting runs inside the loop on the shared DataObject and reorders its attribute
                // rows ascending by LDAP name, so each object's list comes out sorted.
                dataObj.sortRows("CVCImportAttribs", new SortColumn[] { new SortColumn(Column.getColumn("CVCImportAttribs", "ATTRIB_LDAP"), true) });
                JSONArray arr = new JSONArray();
                // Reuses the variable it; the first-row lookup above is already finished, so
                // reassigning it changes nothing there.
                for(it = dataObj.getRows("CVCImportAttribs",new Criteria(Column.getColumn("CVCImportAttribs", "OBJECT_ID"), objID, QueryConstants.EQUAL));it.hasNext();)
                {
                    Row r1 = (Row) it.next();
                    String id = (String)r1.get("ATTRIB_LDAP");
                    JSONObject obj = new JSONObject();
                    obj.put("attribname", id);
                    arr.put(obj);
                }
                objAttr.put("attribs", arr);
                attribs.put(objAttr);
            }
	        ret.put("ATTRIBUTES", attribs);
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    return ret;
	}
	
	/**
	 * Returns the readable names of the AD domains picked for a configuration; if none, the tenant
	 * ids of its Office 365 accounts; if still none, those of its Google Apps accounts. Each
	 * fallback is a separate query joining the account table to ADSMWAADDomainConfiguration on
	 * account id equal to WAAD_DOMAIN_ID.
	 */
	public static ArrayList getCVCSelectedDomain(Long cvcDataId)
	{
		ArrayList<String> domainNameList = new ArrayList<String>();
		DataObject dataObj = null;
		try
		{
			dataObj = CommonUtil.getPersistence().get("CVCDomainSelectData",
				  new Criteria(Column.getColumn("CVCDomainSelectData", "CVC_DATA_ID"), 
					  cvcDataId, QueryConstants.EQUAL));
			
			Iterator it = dataObj.getRows("CVCDomainSelectData");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				domainNameList.add(DomainUtil.getDomainName((String)row.get("DEFAULT_NAMING_CONTEXT")));
			}
			// No AD domain selected: fall back to the Office 365 tenant
			if(domainNameList.size() == 0)
			{
				SelectQuery sq = new SelectQueryImpl(Table.getTable("CVCO365AccountSelectData"));
				sq.addJoin(new Join("CVCO365AccountSelectData", "ADSMWAADDomainConfiguration",
						new String[] { "O365_ACCOUNT_ID"}, new String[] { "WAAD_DOMAIN_ID"}, Join.LEFT_JOIN));
				sq.addSelectColumn(new Column("ADSMWAADDomainConfiguration","WAAD_TENANT_ID"));
				sq.addSelectColumn(new Column("ADSMWAADDomainConfiguration","IAMAPP_ID"));
				
				Criteria crit = new Criteria(Column.getColumn("CVCO365AccountSelectData", "CVC_DATA_ID"),cvcDataId, QueryConstants.EQUAL);
				sq.setCriteria(crit);
				DataObject dataObject = CommonUtil.getPersistence().get(sq);
				
				//Retrieve the row
				Iterator iterator = dataObject.getRows("ADSMWAADDomainConfiguration");
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					domainNameList.add((String)row.get("WAAD_TENANT_ID"));
				}
			}
			// Still nothing: fall back to the G Suite tenant
						if(domainNameList.size() == 0)
						{
							SelectQuery sq = new SelectQueryImpl(Table.getTable("CVCGAPPSAccountSelectData"));
							sq.addJoin(new Join("CVCGAPPSAccountSelectData", "ADSMWAADDomainConfiguration",
									new String[] { "GAPPS_ACCOUNT_ID"}, new String[] { "WAAD_DOMAIN_ID"}, Join.LEFT_JOIN));
							sq.addSelectColumn(new Column("ADSMWAADDomainConfiguration","WAAD_TENANT_ID"));
							sq.addSelectColumn(new Column("ADSMWAADDomainConfiguration","IAMAPP_ID"));
							
							Criteria crit = new Criteria(Column.getColumn("CVCGAPPSAccountSelectData", "CVC_DATA_ID"),cvcDataId, QueryConstants.EQUAL);
							sq.setCriteria(crit);
							DataObject dataObject = CommonUtil.getPersistence().get(sq);
							
							//Retrieve the row
							Iterator iterator = dataObject.getRows("ADSMWAADDomainConfiguration");
							while(iterator.hasNext())
							{
								Row row = (Row)iterator.next();
								domainNameList.add((String)row.get("WAAD_TENANT_ID"));
							}
						}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return domainNameList;
	}
	
	/**
	 * Single-name variant over an already loaded DataObject; when several rows exist, the last one
	 * read wins. Falls back to Office 365, then Google Apps tenant ids, with one persistence
	 * lookup per account row. Returns an empty string when nothing is found or a lookup fails.
	 */
	public static String getCVCSelectedDomain(DataObject cvcDataObject)
	{
		String domainName = "";
		try{
			Iterator it = cvcDataObject.getRows("CVCDomainSelectData");
			while(it.hasNext()){
				Row row = (Row)it.next();
				domainName = DomainUtil.getDomainName((String)row.get("DEFAULT_NAMING_CONTEXT"));
			}
			// No AD domain selected: fall back to the Office 365 tenant
			if(domainName.length() == 0)
			{
				it = cvcDataObject.getRows("CVCO365AccountSelectData");
				while(it.hasNext()){
					Row row = (Row)it.next();
					// GET THE DOMAIN NAME
					Criteria waadCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","WAAD_DOMAIN_ID"),(Long) row.get("O365_ACCOUNT_ID"),QueryConstants.EQUAL);
					DataObject dataobject = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", waadCrit);
					
					// getRow returns the first configuration row found for this account id.
					Row waadRow = dataobject.getRow("ADSMWAADDomainConfiguration");
					domainName = (String)waadRow.get("WAAD_TENANT_ID");
				}
			}
			// G SUITE CREATION DATA
			if(domainName.length() == 0)
			{
				it = cvcDataObject.getRows("CVCGAPPSAccountSelectData");
				while(it.hasNext()){
					Row row = (Row)it.next();
					// GET THE DOMAIN NAME
					Criteria waadCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","WAAD_DOMAIN_ID"),(Long) row.get("GAPPS_ACCOUNT_ID"),QueryConstants.EQUAL);
					DataObject dataobject = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", waadCrit);
					
					Row waadRow = dataobject.getRow("ADSMWAADDomainConfiguration");
					domainName = (String)waadRow.get("WAAD_TENANT_ID");
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return domainName;
	}
	
	/**
	 * Same values as getObjectIds, but the list is created only after getRows succeeds, so a
	 * failure there returns null instead of an empty list.
	 */
	public static ArrayList getObjectIdList(DataObject cvcDataObject)
	{
		ArrayList objectIdList = null;
	
		try
		{
			Iterator it = cvcDataObject.getRows("CVCObjectSelectionData");
			objectIdList = new ArrayList();
						
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				objectIdList.add(row.get("OBJECT_ID"));					
			} 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	
		return objectIdList;
	}
	
	/**
	 * Counts distinct INPUT_ID values for one configuration, optionally narrowed by a LIKE match
	 * on OBJECT_NAME with searchText passed unchanged. Errors are caught, so despite the throws
	 * clause a failure yields 0.
	 */
	public static Integer getCVCSelectedInputsCount(Long cvcDataId, String searchText) 	throws Exception
	{
		Integer count = 0;
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CVCInputSelectionData"));

			Column col = Column.getColumn("CVCInputSelectionData", "INPUT_ID");
			Criteria crit = new Criteria(Column.getColumn("CVCInputSelectionData", "CVC_DATA_ID"),cvcDataId,QueryConstants.EQUAL);
			
			if(searchText!=null){
				crit = crit.and(new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_NAME"),searchText,QueryConstants.LIKE));
			}
			
			Column countColumn = col.distinct();
			query.addSelectColumn(countColumn.count());
			query.setCriteria(crit);			
			
			count = DBUtil.getCount(query);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Pages through the picked inputs sorted by OBJECT_NAME, using the same optional name filter
	 * as the count method so page and total agree. A startIndex of -1 means the first page,
	 * starting at row 1, and each page holds at most RVCConstants.OUTPUT_FILTER_QUERY_RANGE rows.
	 */
	public static ArrayList<Hashtable<String, Object>> getCVCSelectedInputList(Long cvcDataId, Integer startIndex, String searchText)	throws Exception
	{
		ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
		
		try
		{		
			Hashtable<String, Object> cvcInputDetails = null;
			SelectQuery query = new SelectQueryImpl(Table.getTable("CVCInputSelectionData"));
						
			Criteria criteria = new Criteria(Column.getColumn("CVCInputSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
			
			if(searchText != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_NAME"),searchText, QueryConstants.LIKE));
			}
			
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("CVCInputSelectionData", "*"));
			
			if(startIndex != -1)
			{		
				query.setRange(new Range(startIndex, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
			}
			else
			{		
				query.setRange(new Range(1, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
			}
										
			query.addSortColumn(new SortColumn(Column.getColumn("CVCInputSelectionData", "OBJECT_NAME"),true));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			Iterator it = dataObject.getRows("CVCInputSelectionData");
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				cvcInputDetails = new Hashtable<String, Object>();
				cvcInputDetails.put("inputId", row.get("INPUT_ID"));
				cvcInputDetails.put("objectGUID", row.get("OBJECT_GUID"));
				cvcInputDetails.put("objectName", row.get("OBJECT_NAME"));
							
				cvcInputList.add(cvcInputDetails);		
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return cvcInputList;
	}
	
	/**
	 * Returns the customized ATTRIB_ID values for one object type; cvcId is compared with
	 * CVC_DATA_ID. A failure before the list is created returns null.
	 */
	public static ArrayList<Integer> getAttributeList(Long cvcId, Integer objectId)	
	{
		ArrayList<Integer> objectIdList = null;
		
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("CVCColumnCustomData", "CVC_DATA_ID"), cvcId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("CVCColumnCustomData", "OBJECT_ID"),objectId,QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("CVCColumnCustomData",criteria);
			Iterator it = dataObject.getRows("CVCColumnCustomData");
			objectIdList = new ArrayList<Integer>();

			while(it.hasNext())
			{
				Row row = (Row)it.next();
				objectIdList.add((Integer)row.get("ATTRIB_ID"));					
			} 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return objectIdList;
	}
	
	/**
	 * Folder counterpart of getCVCSelectedInputsCount, counting distinct INPUT_ID and filtering on
	 * FOLDER_NAME.
	 */
	public static Integer getCVCSelectedFoldersCount(Long cvcDataId, String searchText) 	throws Exception
	{
		Integer count = 0;
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CVCFolderSelectionData"));

			Column col = Column.getColumn("CVCFolderSelectionData", "INPUT_ID");
			Criteria crit = new Criteria(Column.getColumn("CVCFolderSelectionData", "CVC_DATA_ID"),cvcDataId,QueryConstants.EQUAL);
			
			if(searchText!=null){
				crit = crit.and(new Criteria(Column.getColumn("CVCFolderSelectionData", "FOLDER_NAME"),searchText,QueryConstants.LIKE));
			}
			
			Column countColumn = col.distinct();
			query.addSelectColumn(countColumn.count());
			query.setCriteria(crit);			
			
			count = DBUtil.getCount(query);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Folder counterpart of getCVCSelectedInputList; the folder path is returned under objectGUID
	 * and the name under objectName, the same keys the input list uses.
	 */
	public static ArrayList<Hashtable<String, Object>> getCVCSelectedFoldersList(Long cvcDataId, Integer startIndex, String searchText)	throws Exception
	{
		ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
		
		try
		{		
			Hashtable<String, Object> cvcInputDetails = null;
			SelectQuery query = new SelectQueryImpl(Table.getTable("CVCFolderSelectionData"));
						
			Criteria criteria = new Criteria(Column.getColumn("CVCFolderSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
			
			if(searchText != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("CVCFolderSelectionData", "FOLDER_NAME"),searchText, QueryConstants.LIKE));
			}
			
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("CVCFolderSelectionData", "*"));
			
			if(startIndex != -1)
			{		
				query.setRange(new Range(startIndex, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
			}
			else
			{		
				query.setRange(new Range(1, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
			}
										
			query.addSortColumn(new SortColumn(Column.getColumn("CVCFolderSelectionData", "FOLDER_NAME"),true));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			Iterator it = dataObject.getRows("CVCFolderSelectionData");
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				cvcInputDetails = new Hashtable<String, Object>();
				cvcInputDetails.put("inputId", row.get("INPUT_ID"));
				cvcInputDetails.put("objectGUID", row.get("FOLDER_PATH"));
				cvcInputDetails.put("objectName", row.get("FOLDER_NAME"));
							
				cvcInputList.add(cvcInputDetails);		
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return cvcInputList;
	}

	/**
	 * Adds one WFCVCDataSummary row for every pairing of a selected folder with a selected
	 * permission of this configuration, each holding both INPUT_IDs as a JSON string. Example: 2
	 * folders and 3 permissions give 6 rows. Rows are only added to the DataObject; persisting
	 * them is up to the caller.
	 */
	public static void fillCVCDataSummary(DataObject cvcDObj, Long reqMonitorTaskId){
		try
		{
			Row cvcDataRow = cvcDObj.getRow("CVConfigurationData");
			// Nothing is added without a configuration row or a loaded folder table.
			if(cvcDataRow != null && cvcDObj.containsTable("CVCFolderSelectionData"))
			{
				// need to calculate combinations of each select folder and each select permissions and save as separated rows
				Iterator folderIt = cvcDObj.getRows("CVCFolderSelectionData",new Criteria(Column.getColumn("CVCFolderSelectionData", "CVC_DATA_ID"), cvcDataRow.get("CVC_DATA_ID"), QueryConstants.EQUAL));				
				while(folderIt.hasNext()){
					Row folderRow =(Row)folderIt.next();
					// The permission iterator is rebuilt for each folder because the inner loop
					// consumes it.
					Iterator permIt = cvcDObj.getRows("CVCPermissionData",new Criteria(Column.getColumn("CVCPermissionData", "CVC_DATA_ID"), cvcDataRow.get("CVC_DATA_ID"), QueryConstants.EQUAL));
					while(permIt.hasNext()){
						Row permRow = (Row)permIt.next();
						
						JSONObject cvcSummary = new JSONObject();
						cvcSummary.put("CVC_FOLDER_INPUT_ID",folderRow.get("INPUT_ID"));
						cvcSummary.put("CVC_PERMISSION_INPUT_ID",permRow.get("INPUT_ID"));
						
						Row summaryRow =  new Row("WFCVCDataSummary");						
						summaryRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
						summaryRow.set("CVC_DATA_SUMMARY",cvcSummary.toString());
						summaryRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskId);
						// Each summary row carries action 1, the multiple-edit flag and the
						// caller's monitor task id.
						summaryRow.set("ACTION_ID",Integer.valueOf(1));
						summaryRow.set("HAS_MULTIPLE_EDIT_ACTIONS",true);
						cvcDObj.addRow(summaryRow);						
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
