/*
 * Reads and writes report configuration records through the persistence layer that CommonUtil
 * supplies. A report id leads to a CVC id and an app id in ADMPReportsCVC. A CVC id leads to the
 * joined configuration and its component list. A data-model id leads to the selected inputs, the
 * filtered outputs and the folders, each returned as a list of hashtables. Every method that
 * touches the database catches its own exceptions and prints the trace, then returns null, false
 * or a partly filled collection instead of throwing. The methods share no state, and
 * isComponentAvailable chains getCVCId into getAvailableComponents.
 */
package com.adventnet.sym.adsm.common.server.cvc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has only static methods and no fields, so calls share nothing except the persistence
 * layer behind CommonUtil.
 */
public class CVCUtil {

    /**
     * Loads the configuration with its related tables joined on CVC_ID. CVCComponents uses join
     * type 2 while the other tables use type 1. Filter values and checkbox entries are ordered by
     * PRIORITY. On failure it returns null.
     */
    public static DataObject getCVConfiguration(Long cvcId) {
    	// Stays null when building the query or fetching throws, so callers must check for null
    	// before reading tables.
    	DataObject dataObj = null;
    	try {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("CVConfiguration"));
    		// The wildcard column with no table name asks for every column, so rows of the joined
    		// tables come back in the same DataObject as the configuration row.
    		Column allColumns = Column.getColumn(null,"*");
    		query.addSelectColumn(allColumns);
    		// Filter values are sorted first and checkbox entries second, both ascending, so the
    		// checkbox order applies only among rows with equal filter priority.
    		query.addSortColumn(new SortColumn(Column.getColumn("CVCFilterConfigValues", "PRIORITY"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("CVCCheckBoxConfig", "PRIORITY"), true));
    		query.addJoin(new Join("CVConfiguration", "CVCComponents", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},2));
    		query.addJoin(new Join("CVConfiguration", "CVCObjectTypes", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},1));
    		query.addJoin(new Join("CVConfiguration", "CVCDomainSelectConfig", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},1));
    		query.addJoin(new Join("CVConfiguration", "CVCFilterConfigValues", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},1));
    		query.addJoin(new Join("CVConfiguration", "CVCFolderSelectionConfig", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},1));
    		query.addJoin(new Join("CVConfiguration", "CVCPermissionConfig", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},1));
            query.addJoin(new Join("CVConfiguration", "CVCCheckBoxConfig", new String[] {"CVC_ID"}, new String[] {"CVC_ID"},1));
            // Only the configuration with the given id and the rows joined to it are returned.
            query.setCriteria(new Criteria(Column.getColumn("CVConfiguration", "CVC_ID"), cvcId, QueryConstants.EQUAL));
    		// This lookup goes through the cached persistence, while the other methods here read
    		// through getPersistence directly.
    		dataObj = CommonUtil.getCachedPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    
    /**
     * Returns null when the lookup throws, for example when no ADMPReportsCVC row exists for the
     * report.
     */
    public static Long getCVCId(Integer reportId) {
    	Long cvcId = null;
        try {
        	// If several rows share the report id, getFirstRow below picks one and the rest are
        	// ignored.
        	DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsCVC", new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        	Row row = dataObj.getFirstRow("ADMPReportsCVC");
        	// The column value must be a Long; any other type fails the cast, and the handler
        	// leaves the result null.
        	cvcId = (Long) row.get("CVC_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cvcId;
    }
    
    /**
     * Uses the same lookup as getCVCId but reads IAM_APP_ID, so the same missing-row case gives
     * null here too.
     */
    public static Integer getIAMAppId(Integer reportId) {
    	Integer iamAppId = null;
        try {
        	DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsCVC", new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        	Row row = dataObj.getFirstRow("ADMPReportsCVC");
        	iamAppId = (Integer) row.get("IAM_APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iamAppId;
    }
    
    /**
     * Only report 54 maps to ReportFromCSV. Every other id, including null, falls to
     * AdvancedGroupReports. A null argument throws on unboxing.
     */
    public static String getModuleName(Integer reportID){
    	if(reportID==54){
    		return "ReportFromCSV";
    	}
    	return "AdvancedGroupReports";
    }
    
    /**
     * Returns null when the lookup throws, for example when no DefaultCVCDataModel row matches the
     * module.
     */
    public static Long getDefaultDataModelId(String moduleName) {
    	Long dataModelId = null;
        try {
        	// The module name must match exactly; for example, getModuleName(54) gives
        	// "ReportFromCSV", which selects the row whose MODULE_NAME is that string.
        	DataObject dataObj = CommonUtil.getPersistence().get("DefaultCVCDataModel", new Criteria(Column.getColumn("DefaultCVCDataModel", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
        	Row row = dataObj.getFirstRow("DefaultCVCDataModel");
        	dataModelId = (Long) row.get("CVC_DATA_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModelId;
    }
    
    /**
     * Unlike the overload that takes a module name, this checks for an empty result and returns
     * null without going through an exception.
     */
    public static Long getDefaultDataModelId(Integer reportId) {
    	Long dataModelId = null;
        try {
        	DataObject dataObj = CommonUtil.getPersistence().get("DefaultCVCDataModel", new Criteria(Column.getColumn("DefaultCVCDataModel", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        	// With no matching row, the method returns null without calling getFirstRow.
        	if(!dataObj.isEmpty()){
        		Row row = dataObj.getFirstRow("DefaultCVCDataModel");
            	dataModelId = (Long) row.get("CVC_DATA_ID");
        	}
        	
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModelId;
    }
    
    /**
     * Collects the COMPONENT value of each CVCComponents row for the id, in the order the
     * DataObject yields them. The array is never null; it is empty when no rows match or the fetch
     * fails.
     */
    public static JSONArray getAvailableComponents(Long cvcId) {
    	JSONArray componentsArray = new JSONArray();
    	try {
    		DataObject dataObj = CommonUtil.getPersistence().get("CVCComponents", new Criteria(Column.getColumn("CVCComponents", "CVC_ID"), cvcId, QueryConstants.EQUAL));
    		Row componentRow;
    		Iterator componentsIterator = dataObj.getRows("CVCComponents");
    		while (componentsIterator.hasNext()) {
				componentRow = (Row) componentsIterator.next();
				componentsArray.put((Object) componentRow.get("COMPONENT"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return componentsArray;
    }
    
    /**
     * The name is compared for an exact match against each element of the array.
     */
    public static boolean isComponentAvailable(Integer reportId, String componentName) {
    	boolean isComponentAvailable = false;
    	try {
			// Both helpers swallow their own errors, so a missing report shows up here as a null
			// id or an empty array rather than as an exception.
			Long cvcId = CVCUtil.getCVCId(reportId);
			JSONArray componentsArray = CVCUtil.getAvailableComponents(cvcId);
			for (int i = 0; i < componentsArray.length(); i++) {
				// optString turns each element into a string before the exact comparison. A null
				// componentName throws only when the array has an element, and the handler then
				// returns false.
				if (componentName.equals(componentsArray.optString(i))) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return isComponentAvailable;
    }

    /**
     * Returns null when the lookup throws before the list is created. Otherwise it returns a
     * possibly empty list.
     */
    public static ArrayList getObjectIdList(Long cvcId) {
        // Null until the fetch succeeds, which separates a failed lookup from an empty selection.
        ArrayList objectIdList = null;
        try {
            // The argument is compared with CVC_DATA_ID, so the value passed is matched as a
            // data-model id.
            DataObject dataObject =CommonUtil.getPersistence().get("CVCObjectSelectionData", new Criteria(Column.getColumn("CVCObjectSelectionData","CVC_DATA_ID"),cvcId,QueryConstants.EQUAL));
            Iterator it = dataObject.getRows("CVCObjectSelectionData");
            // The list is created only after the fetch. A failure while iterating returns the ids
            // added so far.
            objectIdList =new ArrayList();
            while(it.hasNext()){
                Row row = (Row)it.next();
                objectIdList.add(row.get("OBJECT_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return objectIdList;
    }

    /**
     * The rows are sorted in memory by OBJECT_NAME, and reportName repeats that same name for the
     * caller. Errors are caught here, so the declared throws never fires.
     */
    public static ArrayList<Hashtable<String, Object>> getCVCSelectedInputList(Long cvcDataId) throws Exception {
    	// Created before the try block, so the method never returns null, only an empty or partial
    	// list.
    	ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
        try {
            Hashtable<String, Object> cvcInputDetails = null;
            DataObject dataObject = CommonUtil.getPersistence().get("CVCInputSelectionData", new Criteria(Column.getColumn("CVCInputSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
            SortColumn sortCol=new SortColumn("CVCInputSelectionData", "OBJECT_NAME", true);
			// Sorting happens in memory on the fetched rows, ascending by OBJECT_NAME.
			dataObject.sortRows("CVCInputSelectionData", new SortColumn[]{sortCol});
            Iterator it = dataObject.getRows("CVCInputSelectionData");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // Each row gets a fresh map, so entries in the list never share state.
                cvcInputDetails = new Hashtable<String, Object>();
                cvcInputDetails.put("inputId", row.get("INPUT_ID"));
                cvcInputDetails.put("objectGUID", row.get("OBJECT_GUID"));
                cvcInputDetails.put("objectName", row.get("OBJECT_NAME"));
                cvcInputDetails.put("reportName", row.get("OBJECT_NAME"));
                cvcInputList.add(cvcInputDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cvcInputList;
    }
    
    /**
     * An input row is kept when any filter object has its INPUT_ID, as a string, for a key. Each
     * matching filter adds the same map again, so two matching filters give two entries that share
     * one map.
     */
    public static ArrayList<Hashtable<String, Object>> getCVCOutputFilterList(Long cvcDataId, JSONArray outputFilterList) throws Exception {
    	ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
        try {
            Hashtable<String, Object> cvcInputDetails = null;
            // The fetch and the in-memory sort match getCVCSelectedInputList, so kept entries come
            // out in OBJECT_NAME order.
            DataObject dataObject = CommonUtil.getPersistence().get("CVCInputSelectionData", new Criteria(Column.getColumn("CVCInputSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
            SortColumn sortCol=new SortColumn("CVCInputSelectionData", "OBJECT_NAME", true);
			dataObject.sortRows("CVCInputSelectionData", new SortColumn[]{sortCol});
            Iterator it = dataObject.getRows("CVCInputSelectionData");
            JSONObject opFilter;
            Long input;
            while(it.hasNext()){
                Row row = (Row)it.next();
                // A map is created for every row, but it reaches the list only when some filter
                // matches.
                cvcInputDetails = new Hashtable<String, Object>();
                // A null INPUT_ID makes the toString call below throw when the filter list is not
                // empty, and the partial list is returned.
                input = (Long) row.get("INPUT_ID");
                // An empty filter array keeps no rows, and a null one throws on the first row,
                // leaving the list empty.
                for(int i=0;i<outputFilterList.length();i++){
                	// An element that is not a JSONObject fails the cast, and the handler returns
                	// the entries gathered so far.
                	opFilter = (JSONObject) outputFilterList.get(i);
            		// Keys are compared as strings; for example, INPUT_ID 7 matches a filter
            		// object holding the key "7".
            		if(opFilter.has(input.toString())){
                    cvcInputDetails.put("inputId", row.get("INPUT_ID"));
                    cvcInputDetails.put("objectGUID", row.get("OBJECT_GUID"));
                    cvcInputDetails.put("objectName", row.get("OBJECT_NAME"));
                    cvcInputDetails.put("reportName", row.get("OBJECT_NAME"));
                    cvcInputList.add(cvcInputDetails);
            		}
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cvcInputList;
    }

    /**
     * This behaves like the JSONArray overload, but reads the filters from a list whose elements
     * must be JSONObject instances. Any other element type fails the cast, and the exception
     * handler then returns the entries gathered so far.
     */
    public static ArrayList<Hashtable<String, Object>> getCVCOutputFilterList(Long cvcDataId, ArrayList outputFilters) throws Exception {
    	ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
        try {
            Hashtable<String, Object> cvcInputDetails = null;
            DataObject dataObject = CommonUtil.getPersistence().get("CVCInputSelectionData", new Criteria(Column.getColumn("CVCInputSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
            SortColumn sortCol=new SortColumn("CVCInputSelectionData", "OBJECT_NAME", true);
            dataObject.sortRows("CVCInputSelectionData", new SortColumn[]{sortCol});
            Iterator it = dataObject.getRows("CVCInputSelectionData");
            JSONObject opFilter;
            Long input;
            while(it.hasNext()){
                Row row = (Row)it.next();
                cvcInputDetails = new Hashtable<String, Object>();
                // The same Long cast and null-INPUT_ID case apply as in the JSONArray overload.
                input = (Long) row.get("INPUT_ID");
                // An empty list keeps no rows. A null list throws on the first row, so the result
                // stays empty.
                for(int i=0;i<outputFilters.size();i++){
                    opFilter = (JSONObject) outputFilters.get(i);
                    if(opFilter.has(input.toString())){
                    cvcInputDetails.put("inputId", row.get("INPUT_ID"));
                    cvcInputDetails.put("objectGUID", row.get("OBJECT_GUID"));
                    cvcInputDetails.put("objectName", row.get("OBJECT_NAME"));
                    cvcInputDetails.put("reportName", row.get("OBJECT_NAME"));
                    cvcInputList.add(cvcInputDetails);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cvcInputList;
    }
    
    /**
     * Here the sorting by FOLDER_NAME is done in the query, not in memory.
     */
    public static ArrayList<Hashtable<String, Object>> getCVCFolderInputList(Long cvcDataId) throws Exception {
    	ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
        try {
            Hashtable<String, Object> cvcInputDetails = null;
            // Selects every column of CVCFolderSelectionData for the given data-model id, without
            // joins.
            SelectQuery query = new SelectQueryImpl(Table.getTable("CVCFolderSelectionData"));
            query.addSelectColumn(Column.getColumn("CVCFolderSelectionData", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("CVCFolderSelectionData", "FOLDER_NAME"), true));
            query.setCriteria(new Criteria(Column.getColumn("CVCFolderSelectionData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("CVCFolderSelectionData");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // These maps carry folderPath and folderName instead of the object keys used by
                // the other list builders, so callers must read different keys.
                cvcInputDetails = new Hashtable<String, Object>();
                cvcInputDetails.put("inputId", row.get("INPUT_ID"));
                cvcInputDetails.put("folderPath", row.get("FOLDER_PATH"));
                cvcInputDetails.put("folderName", row.get("FOLDER_NAME"));
                cvcInputList.add(cvcInputDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cvcInputList;
    }
    
    
    /**
     * Always inserts a new row stamped with the current time. Nothing here replaces an earlier row
     * for the same session and report.
     */
    public static void saveDataModelId(String sessionId, Long loginId, Integer reportId, Long dataModelId, Long generationId) {
    	try {
			// An empty DataObject holds the single new row until it is added below.
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADMPReportsCVCData");
			row.set("SESSION_ID", sessionId);
			row.set("LOGIN_ID", loginId);
			row.set("REPORT_ID", reportId);
			row.set("CVC_DATA_ID", dataModelId);
			row.set("GENERATION_ID", generationId);
			// The timestamp comes from the server clock at the time of the call.
			row.set("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
			dataObj.addRow(row);
			// A failed insert is only printed, and the void return gives the caller no sign that
			// nothing was stored.
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
