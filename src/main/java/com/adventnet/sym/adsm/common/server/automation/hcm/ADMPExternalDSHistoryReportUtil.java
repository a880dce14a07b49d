/*
 * Records and reports the history of external data source runs in two tables: one header row per
 * run and one detail row per fetched record. A run starts with initHistoryReportData, and its
 * generated id is passed to addRecordsToHistoryTable for each record. After that, updateLogonName,
 * updateIndividualUserStatus and updateExtDSHistoryPreviewStatus change the detail or header
 * STATUS as processing goes on. updateExtDSTableColumn closes the run by stamping a header column
 * and END_TIME, and it moves detail rows still at ADVANCE_FILTER_PASSED to NEWLY_MODIFIED_OBJECTS.
 * The reading side turns the same detail rows into JSON for a paged on-screen report and into
 * Properties for export, mapping numeric STATUS codes to resource-bundle messages and filter
 * choices to STATUS criteria. Methods that touch the database catch their own exceptions, print
 * the stack trace and return a default value instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.automation.hcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalDSHistoryReportUtil {

	/**
	 * Header table holding one row per run, keyed by the generated EXTERNAL_DS_HISTORY_ID. Its
	 * STATUS holds one of the per-run codes DATA_PARSING_SUCCESS to EXCEPTION_WHILE_READING_DATA.
	 */
	public static String EXTERNAL_DS_HISTORY_TABLE = "ADMPExternalDataSourceHistory";
	/**
	 * Detail table holding one row per fetched record, keyed by the generated ID and linked to its
	 * run through EXTERNAL_DS_HISTORY_ID. Its STATUS holds one of the per-record codes below.
	 */
	public static String EXTERNAL_DS_HISTORY_DETAILS_TABLE = "ADMPExternalDataSourceHistoryDetails";

	/**
	 * Per-record STATUS codes stored in the detail table. ADVANCE_FILTER_PASSED is an interim
	 * value, because updateExtDSTableColumn turns every row still holding it into
	 * NEWLY_MODIFIED_OBJECTS. The report filters and counts compare against these exact numbers,
	 * so renumbering them changes which stored rows each filter selects.
	 */
	public static final int ADVANCE_FILTER_PASSED = 0;
	public static final int PREVIOUSLY_PROCESSED_OBJECTS = 1;
	public static final int ADVANCE_FILTER_FAILED = 2;
	public static final int OBJECTS_NOT_MAPPED_WITH_AD = 3;
	public static final int OBJECTS_MAPPED_WITH_AD = 4;
	public static final int NEWLY_MODIFIED_OBJECTS = 5;

	/**
	 * Per-run STATUS codes stored in the header table. They reuse the numbers 0 to 3 of the
	 * per-record codes but are only compared against the header STATUS. getStatusforDataSource
	 * treats 1, 2 and 3 as a failed run.
	 */
	public static int DATA_PARSING_SUCCESS = 0;
	public static int CONNECTION_FAILURE = 1;
	public static int NO_USERS_FETCHED = 2;
	public static int EXCEPTION_WHILE_READING_DATA = 3;

	/**
	 * Inserts the header row for a new run and returns its generated EXTERNAL_DS_HISTORY_ID, or -1
	 * if any step fails. Callers pass this id to addRecordsToHistoryTable and to the update
	 * methods. START_TIME and END_TIME both start as the current time, formatted as a yyyy-MM-dd
	 * HH:mm:ss string, and updateExtDSTableColumn later moves END_TIME forward.
	 */
	public static Long initHistoryReportData(Long datasourceId, Long requestAction, String externalDSPrimaryColumnName, String externalDSColumnName,int configId,int subCategory, int status) {
		Long dataSourceHistoryId = -1L;
		try {
			SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(EXTERNAL_DS_HISTORY_TABLE);
			row.set("DATASOURCE_ID", datasourceId);
			row.set("ACTION_ID", requestAction);
			row.set("START_TIME", sdf.format(System.currentTimeMillis()));
			row.set("END_TIME", sdf.format(System.currentTimeMillis()));
			row.set("EXT_DS_COLUMN", externalDSColumnName);
			row.set("EXT_DS_PRIMARY_COLUMN", externalDSPrimaryColumnName);
			// subCategory 11 records logonName as the directory column, and any other value
			// records sAMAccountName. The report reads LDAP_COLUMN back to choose the heading of
			// the LDAP_VALUE column.
			if (subCategory == 11) {
				row.set("LDAP_COLUMN", "logonName");
			} else {
				row.set("LDAP_COLUMN", "sAMAccountName");
			}
			row.set("CONFIG_ID", configId);
			row.set("STATUS", status);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			// The generated key is only present on the row after fillGeneratedValues, so reading
			// EXTERNAL_DS_HISTORY_ID before this line would yield no id.
			DataAccess.fillGeneratedValues(dataObject);
			dataSourceHistoryId = (Long)row.get("EXTERNAL_DS_HISTORY_ID");	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataSourceHistoryId;
	}

	
	  /**
	   * Inserts one detail row for a fetched record under the given run and returns its generated
	   * ID, or -1 on failure. That ID is the handle later passed to updateLogonName and
	   * updateIndividualUserStatus.
	   */
	  public static Long addRecordsToHistoryTable(String externalDSPrimaryValue, String externalDSValue, Long dataSourceHistoryId,int status,
	                                              String columnName) {
	        Long uniqueId = -1L;
	        try {
	            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	            Row row = new Row(EXTERNAL_DS_HISTORY_DETAILS_TABLE);
	            row.set("EXTERNAL_DS_VALUE", externalDSValue);
	            row.set("EXTERNAL_DS_PRIMARY_VALUE", externalDSPrimaryValue);
	            row.set("EXTERNAL_DS_HISTORY_ID", dataSourceHistoryId);
	            row.set("STATUS", status);
	            // Only an ADVANCE_FILTER_FAILED row gets a SUB_STATUS, built from the failing
	            // column. For example, columnName Department gives "Department filter failed". The
	            // on-screen report shows this as the extra status text and sets isMoreExists to
	            // true.
	            if(status == ADVANCE_FILTER_FAILED){
	                String subStatus = columnName + " filter failed" ;
	                row.set("SUB_STATUS", subStatus);
	            }
	            dataObject.addRow(row);
	            CommonUtil.getPersistence().add(dataObject);
	            // The ID is read after filling generated values, as in the history insert.
	            DataAccess.fillGeneratedValues(dataObject);
	            uniqueId = (Long)row.get("ID");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return uniqueId;
	    }
	
	 /**
	  * Stores the directory value a detail row was matched to and sets its STATUS to
	  * OBJECTS_MAPPED_WITH_AD in the same update. An unknown uniqueId finds no row, so nothing is
	  * written.
	  */
	 public static void updateLogonName(Long uniqueId,String logonName) {
	        try {
	            Criteria criteria = new Criteria(new Column(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "ID"), uniqueId, QueryConstants.EQUAL);
	            DataObject dataObject = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_DETAILS_TABLE, criteria);
	            if (!dataObject.isEmpty()) {
	                Row row = dataObject.getFirstRow(EXTERNAL_DS_HISTORY_DETAILS_TABLE);
	                row.set("LDAP_VALUE", logonName);
	                row.set("STATUS", OBJECTS_MAPPED_WITH_AD);
	                dataObject.updateRow(row);
	                CommonUtil.getPersistence().update(dataObject);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	 
	
	/**
	 * Overwrites the STATUS of one detail row, found by ID, with whatever code is given. If no row
	 * matches, nothing changes.
	 */
	public static void updateIndividualUserStatus(Long unique_id, int status){
		try {
			try {
				Criteria criteria = new Criteria(new Column(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "ID"), unique_id, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_DETAILS_TABLE, criteria);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(EXTERNAL_DS_HISTORY_DETAILS_TABLE);
					row.set("STATUS", status);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Overwrites the header STATUS of a run with one of the per-run codes. getStatusforDataSource
	 * reads this value to decide whether the report shows rows or a failure message.
	 */
	public static void updateExtDSHistoryPreviewStatus(Long dataSourceHistoryId, int status){ 
		try {
			try {
				Criteria criteria = new Criteria(new Column(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID"), dataSourceHistoryId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_TABLE, criteria);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(EXTERNAL_DS_HISTORY_TABLE);
					row.set("STATUS", status);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finishes a run in two steps. First it writes columnValue into the named header column and
	 * refreshes END_TIME. Then a separate bulk update moves every detail row of the run still at
	 * ADVANCE_FILTER_PASSED to NEWLY_MODIFIED_OBJECTS; this bulk update runs even when no header
	 * row is found.
	 */
	public static void updateExtDSTableColumn(String columnName, Long dataSourceHistoryId, Long columnValue, ScheduledRequest robo) {  
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Criteria criteria = new Criteria(new Column(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID"), dataSourceHistoryId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(EXTERNAL_DS_HISTORY_TABLE);
				row.set(columnName, columnValue);
				// robo is only read when columnName is AUTO_RAISED_ID, because && stops at the
				// first false test. The run is changed to EXCEPTION_WHILE_READING_DATA only when
				// it is still DATA_PARSING_SUCCESS and the request carries the
				// MATCH_ATTR_HAS_NULL_CUSTOMHR error code, so an earlier failure code is kept.
				if (columnName.equals("AUTO_RAISED_ID") && robo.getErrorCodeValues().size() != 0
						&& robo.getErrorCodeValues().containsKey(String.valueOf(AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR))
						&& row.get("STATUS").equals(DATA_PARSING_SUCCESS)) {
						row.set("STATUS", EXCEPTION_WHILE_READING_DATA);
				}
				row.set("END_TIME", sdf.format(System.currentTimeMillis()));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
            // Without this step, rows that passed filtering but were never marked mapped or
            // unmapped would stay at code 0. None of the advance-filter criteria or counts in the
            // report select code 0.
            Criteria  cri= new Criteria(new Column(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_HISTORY_ID"), dataSourceHistoryId, QueryConstants.EQUAL);
            cri=cri.and(new Criteria(new Column(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"),ADVANCE_FILTER_PASSED,QueryConstants.EQUAL));
            UpdateQuery uq = new UpdateQueryImpl(EXTERNAL_DS_HISTORY_DETAILS_TABLE);
            uq.setCriteria(cri);
            uq.setUpdateColumn("STATUS",NEWLY_MODIFIED_OBJECTS);
            CommonUtil.getPersistence().update(uq);

		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Builds the paging block and filter list shown before any rows are loaded. The page starts at
	 * 1, toIndex and range come from the login's saved default for the requested module, and
	 * totalCount stays 0 until getDatasourceHistoryReportDetails supplies the real count. Passing
	 * an empty source name to getOutputFilters means the advance-filter group is always included
	 * here.
	 */
	public static JSONObject getDatasourceTableLayoutDetails(JSONObject requestObj, Long loginId, AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		try {
			String module = requestObj.getString("module");
			responseObj.put("isAuthorized", true);
			JSONObject jsonObj = new JSONObject();
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(module);
			Integer range = NavigateRangeUtil.getDefaultRange(module, loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			responseObj.put("pageNavigateData", jsonObj);
			responseObj.put("filtersList", getOutputFilters(rb, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseObj;
	}
	
	/**
	 * Returns the filter groups in a fixed order: an unlabeled group with a single all option,
	 * then DatasourceCategory, then AdvanceFilterCategory, then ADMappingCategory. Each group
	 * value is the filterCategory string that the report methods match on, and each option value
	 * is the filterValue they compare.
	 */
	public static JSONArray getOutputFilters (AdventNetResourceBundle rb, String dataSource) throws Exception	 {
		JSONArray filtersList = new JSONArray();
		JSONObject filtersDetails = new JSONObject();
		filtersDetails.put("label", "");
		filtersDetails.put("value","");
		JSONArray optionList = new JSONArray();
		JSONObject option = new JSONObject();
		option.put("value","");
		option.put("label",rb.getString("admp.auto.common.text.all"));
		optionList.put(option);
		filtersDetails.put("optionList",optionList);
		filtersList.put(filtersDetails);
		filtersDetails = new JSONObject();
		filtersDetails.put("label",rb.getString("admp.admin.integration.datasource_report_filter_Datasource"));
		filtersDetails.put("value","DatasourceCategory");
		filtersDetails.put("optionList", getDatasourceFilterList(rb));
		filtersList.put(filtersDetails);
		// The two database source names tested here get no advance-filter group. The on-screen
		// report likewise leaves out advanceFilterPassedObjCount for them.
		if (!dataSource.equals("MSSQL") && !dataSource.equals("ORACLE")) {
			filtersDetails = new JSONObject();
			filtersDetails.put("label",rb.getString("admp.admin.integration.datasource_report_filter_Advance_Filter"));
			filtersDetails.put("value","AdvanceFilterCategory");
			filtersDetails.put("optionList", getAdvanceFilterList(rb));
			filtersList.put(filtersDetails);
		}
		filtersDetails = new JSONObject();
		filtersDetails.put("label",rb.getString("admp.admin.integration.datasource_report_filter_AD_Mapping"));
		filtersDetails.put("value","ADMappingCategory");
		filtersDetails.put("optionList", getADMappingFilterList(rb));
		filtersList.put(filtersDetails);		
		return filtersList;

	}
	 
	/**
	 * In the report, option 0 shows all rows, option 1 shows rows whose STATUS is not
	 * PREVIOUSLY_PROCESSED_OBJECTS, and option 2 shows rows whose STATUS equals it. For delete
	 * actions, option 0 is narrowed to the same rows as option 2.
	 */
	private static JSONArray getDatasourceFilterList(AdventNetResourceBundle rb){
		JSONArray optionList = new JSONArray();
		JSONObject option = new JSONObject();
		option.put("label",rb.getString("admp.admin.integration.datasource_report_filter_All_Objects"));
		option.put("value","0");
		optionList.put(option);
		
		option = new JSONObject();
		option.put("label",rb.getString("admp.admin.integration.datasource_report_filter_New_Modified_Objects"));
		option.put("value","1");
		optionList.put(option);
		
		option = new JSONObject();
		option.put("label",rb.getString("admp.admin.integration.datasource_report_filter_UnModified_Objects"));
		option.put("value","2");
		optionList.put(option);
		
		return optionList;
	}
	
	/**
	 * Option 0 selects STATUS NEWLY_MODIFIED_OBJECTS, OBJECTS_MAPPED_WITH_AD or
	 * OBJECTS_NOT_MAPPED_WITH_AD. Option 1 selects ADVANCE_FILTER_FAILED.
	 */
	private static JSONArray getAdvanceFilterList(AdventNetResourceBundle rb) {
		JSONArray optionList = new JSONArray();
		JSONObject option = new JSONObject();
		option.put("label",rb.getString("admp.common.attribvalue.true"));
		option.put("value","0");
		optionList.put(option);
		option = new JSONObject();
		option.put("label",rb.getString("admp.common.attribvalue.false"));
		option.put("value","1");
		optionList.put(option);
		return optionList;
	}
	
	/**
	 * Option 0 selects OBJECTS_MAPPED_WITH_AD and option 1 selects OBJECTS_NOT_MAPPED_WITH_AD.
	 */
	private static JSONArray getADMappingFilterList(AdventNetResourceBundle rb){
		JSONArray optionList = new JSONArray();
		JSONObject option = new JSONObject();
		option.put("label",rb.getString("admp.admin.integration.datasource_report_filter_success_adMapping"));
		option.put("value","0");
		optionList.put(option);
		
		option = new JSONObject();
		option.put("label",rb.getString("admp.admin.integration.datasource_report_filter_failed_adMapping"));
		option.put("value","1");
		optionList.put(option);
		return optionList;
	}
	
	/**
	 * Reads one String column from a run's header row. It returns an empty string when no header
	 * row matches or the lookup throws.
	 */
	public static String getColumnName(Long reportId, String ColumnField) {
		String colName = "";
	    try {
	      Criteria criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID"), reportId, 0);
	      DataObject dObj = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_TABLE, criteria);
	      if (!dObj.isEmpty()) {
	        Row row = dObj.getFirstRow(EXTERNAL_DS_HISTORY_TABLE);
	        colName = (String)row.get(ColumnField);
	      } 
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return colName;
	  }
	
	
	/**
	 * Builds one page of the detail report for the run named by reportId, plus summary counts;
	 * without reportId the result is an empty object. It saves a changed page size, reads the
	 * run's column names and status, and resolves the source name. For a run that did not fail, it
	 * then combines the filter, search and run criteria, loads all matching rows sorted, cuts out
	 * the requested page and counts the filtered total. The summary counts are added whether or
	 * not the run failed.
	 */
	public static JSONObject getDatasourceHistoryReportDetails(JSONObject requestObj, Long loginId,  AdventNetResourceBundle rb) {
		JSONObject resJSON = new JSONObject();
		try {
			Criteria criteria = null;
			String dataSourceStatusMsg = "";
			if (requestObj.has("reportId")) {	
				Long reportId = Long.valueOf(requestObj.getString("reportId"));
				Integer startIndex =  requestObj.getInt("startIndex");
				Integer range =  NavigateRangeUtil.getDefaultRange("DatasoureceExecutionReport", loginId);
				Integer newRange = requestObj.getInt("range");
				// A page size that differs from the stored default is saved for this login under
				// this key, so later default reads for the key return the new size.
				if (!newRange.equals(range)) {
					NavigateRangeUtil.setDefaultRange("DatasoureceExecutionReport", newRange, loginId);
					range = newRange;
				}				
				Criteria reportCriteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_HISTORY_ID"), reportId, QueryConstants.EQUAL);
				String ExternalDSColName = getColumnName(reportId, "EXT_DS_COLUMN");
				String ExternalDSPrimaryColName = getColumnName(reportId, "EXT_DS_PRIMARY_COLUMN");
				String ldapColumnName = getColumnName(reportId, "LDAP_COLUMN");
				// getStatusforDataSource leaves DATASOURCE_ID out when no header row exists. In
				// that case the getLong below throws, and the method returns resJSON while it is
				// still empty.
				JSONObject dataSourceStatus = getStatusforDataSource(reportId, rb);
				Long dataSourceId = dataSourceStatus.getLong("DATASOURCE_ID");
				// data source details come from the webclient layer, looked up by reflection
				Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl");
				Method getExternalSourceMethod = className.getMethod("getApplicationDetails", Long.class);
				// getApplicationDetails is called with a null target, as a static method. Its
				// appName drives the column headings, the filter list and whether the
				// advance-filter count is added.
				JSONObject dataSourceDetails = (JSONObject) getExternalSourceMethod.invoke(null, dataSourceId);
				String dataSource = dataSourceDetails.getString("appName");
				Long reqAction = (Long)dataSourceStatus.get("requestAction"); 
				// Delete actions change what DatasourceCategory option 0 means below. The result
				// is returned to the caller as isDeleteAction.
				if (reqAction.equals(WorkFlowUtil.DELETE_USER_ACTION_ID) || reqAction.equals(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID)) {
					resJSON.put("isDeleteAction", true);	
				} else {
					 resJSON.put("isDeleteAction", false);	
				}
				// A failed run returns only its message. No rows, columns, filters or totalCount
				// are added, but the summary counts after this block still run.
				if (dataSourceStatus.get("STATUS").equals("FAILURE")) {
					dataSourceStatusMsg = (String)dataSourceStatus.get("MESSAGE");
				} else {
			        // An empty search becomes "*". Any other text has database wildcard characters
			        // escaped by DBUtil and is then wrapped in "*", so ann becomes *ann*. The
			        // result is matched against either the value column or the primary value
			        // column.
			        String searchText = requestObj.getString("searchText");
			        if(!searchText.equals("")){
			          searchText = DBUtil.escapeDBWildChars(searchText);
			          searchText = new StringBuilder("*").append(searchText).append("*").toString();
			        }else{
			          searchText = "*";
			        }					
					Criteria searchCrit =  new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_VALUE"), searchText, 2);
					searchCrit = searchCrit.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_PRIMARY_VALUE"), searchText, 2));
					
					
					// filterValue is read through get().toString(), so the request may send it as
					// a number or as a string. Any category or value not handled below leaves
					// criteria null, and then only the run and search criteria apply.
					String filterCategory = requestObj.getString("filterCategory");
					String filterValue = requestObj.get("filterValue").toString();
					// For delete actions, option 0 is narrowed to PREVIOUSLY_PROCESSED_OBJECTS,
					// the same as option 2. For other actions, option 0 adds no status test.
					if (filterCategory.equals("DatasourceCategory")) {  
						if (filterValue.equals("1")) { // case:Newly Modified objects
							criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), PREVIOUSLY_PROCESSED_OBJECTS, QueryConstants.NOT_EQUAL);
						} else if (filterValue.equals("2") || (filterValue.equals("0") && (reqAction.equals(WorkFlowUtil.DELETE_USER_ACTION_ID) || reqAction.equals(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID)))) { // case: unModified Objects
							criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), PREVIOUSLY_PROCESSED_OBJECTS,
							QueryConstants.EQUAL);
						} // case: All Objects
					} else if (filterCategory.equals("AdvanceFilterCategory")) {
						if (filterValue.equals("0")) { // case: True
							criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), NEWLY_MODIFIED_OBJECTS, QueryConstants.EQUAL);
							criteria = criteria.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"),OBJECTS_MAPPED_WITH_AD, QueryConstants.EQUAL));
							criteria = criteria.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"),OBJECTS_NOT_MAPPED_WITH_AD, QueryConstants.EQUAL));
						} else if (filterValue.equals("1")) { // case: False
							criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), ADVANCE_FILTER_FAILED, QueryConstants.EQUAL);
						}
					} else if (filterCategory.equals("ADMappingCategory")) {
						if (filterValue.equals("0")) { // case: Success
							criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), OBJECTS_MAPPED_WITH_AD, QueryConstants.EQUAL);
						} else if (filterValue.equals("1")) { // case: false
							criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), OBJECTS_NOT_MAPPED_WITH_AD, QueryConstants.EQUAL);
						}
					}
					// The status filter is combined with the run criteria first and with the
					// search last. The same criteria object is reused for totalCount, so the count
					// covers exactly the rows this filter and search select.
					if (criteria != null) {
						criteria = criteria.and(reportCriteria);
					} else {
						criteria = reportCriteria;
					}
					criteria = criteria.and(searchCrit);
					SelectQuery query = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_DETAILS_TABLE));
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.setCriteria(criteria);
					// Sorting defaults to descending on EXTERNAL_DS_VALUE. A supplied sortCol is
					// used as the detail-table column name as it stands, so it has to name a
					// column of that table.
					Boolean ascending = requestObj.has("ascending") ? (Boolean)requestObj.get("ascending"):false;
					String sortColumn = (requestObj.has("sortCol") && !((String)requestObj.get("sortCol")).isEmpty())?(String)requestObj.get("sortCol"):"EXTERNAL_DS_VALUE"; 
					query.addSortColumn(new SortColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE,sortColumn,ascending));
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					JSONArray tableDataArray = new JSONArray();
					// Each row becomes EXTERNAL_DS_VALUE, EXTERNAL_DS_PRIMARY_VALUE, LDAP_VALUE
					// (shown as - when null), and a STATUS object. The STATUS object carries the
					// translated message and, for filter failures, the SUB_STATUS text.
					if (!dataObject.isEmpty()) {
						JSONObject rowData = new JSONObject();
						Iterator it = dataObject.getRows(EXTERNAL_DS_HISTORY_DETAILS_TABLE);
						while (it.hasNext()) {
							Row row = (Row) it.next();
							rowData = new JSONObject();
							rowData.put("EXTERNAL_DS_VALUE",row.get("EXTERNAL_DS_VALUE"));
							rowData.put("EXTERNAL_DS_PRIMARY_VALUE",row.get("EXTERNAL_DS_PRIMARY_VALUE")); 
							if (row.get("LDAP_VALUE") == null) { 
								rowData.put("LDAP_VALUE", "-");
							} else {
								rowData.put("LDAP_VALUE", row.get("LDAP_VALUE"));
							}
							JSONObject obj = new JSONObject(); 
							obj.put("valueStr", getStatusMessgaeForCode((int)row.get("STATUS"), rb));
							String subStatus = (String)row.get("SUB_STATUS");
							if(subStatus != null){
								obj.put("values",subStatus);
								obj.put("isMoreExists",true);
							}else{
								obj.put("isMoreExists",false);
							}
							rowData.put("STATUS",obj);
							tableDataArray.put(rowData);
						}
					}
					// current page of rows, starting at the 1-based startIndex
					JSONArray reportList = new JSONArray();
					// For example, startIndex 11 and range 10 over 25 rows copy indexes 10 to 19,
					// which are rows 11 to 20. Over 15 rows, the loop copies indexes 10 to 14 and
					// stops at the break once i + 1 equals the length. All rows are loaded and
					// then paged in memory.
					if (tableDataArray.length() >= startIndex) {
			 			for (int i = (startIndex - 1); i < (startIndex + range -1); i++) {
							reportList.put(tableDataArray.get(i));
							if (tableDataArray.length() == (i + 1)) {
								break;
							}
						}				
					} else {
						reportList = tableDataArray;
					}
					resJSON.put("reportLists",reportList);
					resJSON.put("historyTableCols",getReportColumn(ExternalDSPrimaryColName, ExternalDSColName, ldapColumnName, dataSource, rb));
					resJSON.put("filtersList",getOutputFilters(rb, dataSource));
					// The count query reuses the filtered criteria, so totalCount is the number of
					// matching rows rather than the page size.
					query = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_DETAILS_TABLE));
					query.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "ID").count());
					query.setCriteria(criteria);
					resJSON.put("totalCount",DBUtil.getCount(query));
				}
				resJSON.put("dataSourceStatusMsg", dataSourceStatusMsg);
				// These summary counts cover the whole run, whatever the filter and search: all
				// detail rows, rows not PREVIOUSLY_PROCESSED_OBJECTS, rows at code 3, 4 or 5
				// (skipped for the two database sources), and rows at OBJECTS_MAPPED_WITH_AD.
				resJSON.put("totalObjectsCount",getReportCount(reportId, null));
				resJSON.put("newlyProcessedObjectsCount",getReportCount(reportId, new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), PREVIOUSLY_PROCESSED_OBJECTS, QueryConstants.NOT_EQUAL)));
				if (!dataSource.equals("ORACLE") && !dataSource.equals("MSSQL")) {
				Criteria cri = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE,"STATUS"),NEWLY_MODIFIED_OBJECTS,QueryConstants.EQUAL);
				cri = cri.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE,"STATUS"),OBJECTS_MAPPED_WITH_AD,QueryConstants.EQUAL));
				cri = cri.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE,"STATUS"),OBJECTS_NOT_MAPPED_WITH_AD,QueryConstants.EQUAL));
				resJSON.put("advanceFilterPassedObjCount",getReportCount(reportId, cri));
				}
				resJSON.put("objectsMappedWithADCount",getReportCount(reportId, new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), OBJECTS_MAPPED_WITH_AD, QueryConstants.EQUAL)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resJSON;
	}
	
	/**
	 * Reads a run's header row and returns DATASOURCE_ID, requestAction taken from ACTION_ID,
	 * STATUS as SUCCESS or FAILURE, and a MESSAGE. CONNECTION_FAILURE, NO_USERS_FETCHED and
	 * EXCEPTION_WHILE_READING_DATA give FAILURE with a translated message. Any other code, a
	 * missing row or an exception leaves SUCCESS with an empty message.
	 */
	private static JSONObject getStatusforDataSource(Long reportId,  AdventNetResourceBundle rb) {
		JSONObject statusObj = new JSONObject();
		String status = "SUCCESS";
		String message = "";
		try {
			Criteria reportCriteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID"), reportId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_TABLE, reportCriteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(EXTERNAL_DS_HISTORY_TABLE);
				Integer statusCode = (Integer) row.get("STATUS");
		        statusObj.put("DATASOURCE_ID",row.get("DATASOURCE_ID"));
		        statusObj.put("requestAction", row.get("ACTION_ID"));
		        if (statusCode.equals(CONNECTION_FAILURE)) {
					message = rb.getString("admp.admin.integration.datasource_report_message_connection_issue");
					status = "FAILURE";
				} else if (statusCode.equals(NO_USERS_FETCHED)) {
					message = rb.getString("admp.admin.integration.datasource_report_message_no_users_fetched");
					status = "FAILURE";
				} else if (statusCode.equals(EXCEPTION_WHILE_READING_DATA)) {
					message = rb.getString("admp.admin.integration.datasource_report_message_exception_occured");
					status = "FAILURE";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		statusObj.put("STATUS", status);
		statusObj.put("MESSAGE", message);
		return statusObj;	 
	} 
	
	/**
	 * Counts the run's detail rows that also meet the given criteria, returning 0 on failure.
	 * getDatasourceHistoryReportDetails passes null once to get the run total.
	 */
	private static Integer getReportCount(Long reportId, Criteria criteria) {
		Integer count = 0;
		try {
			 Criteria reportCriteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_HISTORY_ID"), reportId, QueryConstants.EQUAL);
			 reportCriteria = reportCriteria.and(criteria);
			 SelectQueryImpl query = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_DETAILS_TABLE));
			 query.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "ID").count());
			 query.setCriteria(reportCriteria);
			 count = DBUtil.getCount(query);
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		return count;
	}
	
	/**
	 * Maps a per-record STATUS to its display text. Codes 0, 4 and 5 share one message key, so the
	 * report shows them alike. Any code outside 0 to 5 shows -.
	 */
	private static String getStatusMessgaeForCode(int status, AdventNetResourceBundle rb) {
		String message = "-";
		switch (status) {
		case ADVANCE_FILTER_PASSED:
			message = rb.getString("admp.admin.integration.datasource_report_status_succesfully_proccessed");
			break;
		case PREVIOUSLY_PROCESSED_OBJECTS:
			message = rb.getString("admp.admin.integration.datasource_report_status_previosuly_proccessed");
			break;
		case ADVANCE_FILTER_FAILED:
			message = rb.getString("admp.admin.integration.datasource_report_status_advFilter_failed");
			break;
		case OBJECTS_NOT_MAPPED_WITH_AD:			
			message = rb.getString("admp.admin.integration.datasource_report_status_unable_to_map_AD_object");
			break;
		case OBJECTS_MAPPED_WITH_AD:
			message = rb.getString("admp.admin.integration.datasource_report_status_succesfully_proccessed");
			break;
		case NEWLY_MODIFIED_OBJECTS:
			message = rb.getString("admp.admin.integration.datasource_report_status_succesfully_proccessed");
			break;
		default:
			message = "-";
			break;
		}
		return message;
	}
	
	/**
	 * Builds the four report column definitions in display order: primary value, value, directory
	 * value and status, each sortable and 180px wide. Both source-side headings append the
	 * HTML-escaped source name in parentheses after two app names are swapped for display aliases;
	 * for example, column Employee ID from integratedCSV becomes Employee ID (CSV).
	 */
	private static JSONArray getReportColumn(String ExternalDSPrimaryColName, String ExternalDsColName, String ldapColumn, String datasourceName, AdventNetResourceBundle rb) {
		JSONArray cols = new JSONArray();
		JSONObject col = new JSONObject();		
		if (datasourceName.equalsIgnoreCase("ULTIPRO")) {
			datasourceName = "UKGPRO";
		} else if (datasourceName.equalsIgnoreCase("integratedCSV")) {
			datasourceName = "CSV";
		}
		col.put("columnName", "EXTERNAL_DS_PRIMARY_VALUE");
		col.put("columnDispName", ExternalDSPrimaryColName + " ("+ EscapeUtil.htmlEscape(datasourceName) + ")");
		col.put("colWidth", "180px");
		col.put("IS_SORT", true);
		cols.put(col);
		col = new JSONObject();
		col.put("columnName", "EXTERNAL_DS_VALUE");
		col.put("columnDispName", ExternalDsColName + " ("+ EscapeUtil.htmlEscape(datasourceName) + ")");
		col.put("colWidth", "180px");
		col.put("IS_SORT", true);
		cols.put(col);
		col = new JSONObject();
		col.put("columnName", "LDAP_VALUE");
		// The stored value logonName, recorded for subCategory 11, selects the logon name heading.
		// Any other stored value selects the sAMAccountName heading.
		col.put("columnDispName", ldapColumn.equals("logonName") ? rb.getString("admp.common.attrib_disp_name.logon_name") : rb.getString("admp.common.attrib_disp_name.sam_name"));
		col.put("colWidth", "180px");
		col.put("IS_SORT", true);
		cols.put(col);
		col = new JSONObject();
		// STATUS is marked as a more-link with a tooltip view. This pairs with the values and
		// isMoreExists fields placed in each row's STATUS object.
		col.put("columnName", "STATUS");
		col.put("columnDispName", rb.getString("admp.common.text.status"));
		col.put("colWidth", "180px");
	    col.put("isMoreLink",true);
        col.put("linkResultView","tooltipView");
		col.put("IS_SORT", true);
		cols.put(col);
		return cols;
	}
	
	/**
	 * Builds the same paging block as getDatasourceTableLayoutDetails for the automation-records
	 * list, keyed to DatasourceAutomtionRecords and without a filter list. requestObj and rb are
	 * not read.
	 */
	public static JSONObject getAutomationRecordTableLayoutDetails(JSONObject requestObj, Long loginId, AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		try {
			responseObj.put("isAuthorized", true);
			JSONObject jsonObj = new JSONObject();
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("DatasourceAutomtionRecords");
			Integer range = NavigateRangeUtil.getDefaultRange("DatasourceAutomtionRecords", loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			responseObj.put("pageNavigateData", jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseObj;
	}

	/**
	 * Lists the automation runs recorded for a config and data source, one entry per automation
	 * request. Each entry holds the formatted start time, the automation name and a Details action
	 * carrying the history report id. Page size saving, search wrapping and in-memory paging
	 * follow the same rules as the detail report.
	 */
	public static JSONObject getAutomationDetailsForConfigId(JSONObject requestObj, Long loginId, AdventNetResourceBundle rb) {
		JSONObject resJSON = new JSONObject();
		try {
			Long configId = Long.valueOf(requestObj.getString("configId"));
			Long datasourceId = requestObj.getLong("dataSourceId");
			Integer startIndex = requestObj.getInt("startIndex");
			Integer range = NavigateRangeUtil.getDefaultRange("DatasourceAutomtionRecords", loginId);
			Integer newRange = requestObj.getInt("range");
			if (!newRange.equals(range)) {
				NavigateRangeUtil.setDefaultRange("DatasourceAutomtionRecords", newRange, loginId);
				range = newRange;
			}
			// getString throws when sortCol is absent, and the exception ends in the catch below.
			// An empty sortCol means dateTime. Only dateTime and automationName add a sort column;
			// any other value leaves the query without one.
			String sortColumn = requestObj.getString("sortCol").isEmpty() ? "dateTime" : requestObj.getString("sortCol"); 
			Boolean ascending = requestObj.has("ascending") ? requestObj.getBoolean("ascending") : false;
			String searchText = requestObj.getString("searchText");
			if (!searchText.equals("")) {
				searchText = DBUtil.escapeDBWildChars(searchText);
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
			} else {
				searchText = "*";
			}
			Criteria reportCriteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "CONFIG_ID"), configId, QueryConstants.EQUAL);
			reportCriteria = reportCriteria.and(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "DATASOURCE_ID"), datasourceId, QueryConstants.EQUAL));
			// The search applies only to AUTOMATION_NAME, with the same * wrapping as the detail
			// report, so nightly becomes *nightly*.
			reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_NAME"), searchText, 2));
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			// Both joins start from ADSMAutoRequests, linking it to the history header by
			// AUTO_RAISED_ID and to ADSMAutomation by AUTOMATION_ID. Columns of all three tables
			// are selected, so the DataObject holds rows of each table, and the loop below matches
			// them back up.
			query.addJoin(new Join("ADSMAutoRequests", EXTERNAL_DS_HISTORY_TABLE, new String[] { "AUTO_RAISED_ID" }, new String[] { "AUTO_RAISED_ID" }, 1));
			query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
			query.setCriteria(reportCriteria);
			query.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "AUTO_RAISED_ID"));
			query.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "START_TIME"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_NAME"));
			if (sortColumn.equalsIgnoreCase("dateTime")) {
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMAutoRequests", "START_TIME"), ascending));
			} else if (sortColumn.equalsIgnoreCase("automationName")) {
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_NAME"), ascending));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			JSONArray resultantArr = new JSONArray();
			if (!dataObj.isEmpty()) {
				// Rows come back per table, so for each request the automation row and the history
				// rows are found again inside the DataObject by AUTOMATION_ID and AUTO_RAISED_ID.
				Iterator iterator = dataObj.getRows("ADSMAutoRequests");
				while (iterator.hasNext()) {
					JSONObject obj = new JSONObject();
					Row autoReqRow = (Row) iterator.next();
					Long startTime = (Long) autoReqRow.get("START_TIME");
					Long autoRaisedId = (Long) autoReqRow.get("AUTO_RAISED_ID");
					// START_TIME is read as epoch milliseconds and formatted in the date format
					// set for this login.
					obj.put("dateTime", DateTimeUtil.getDateFormat(loginId).format(new Date(startTime)));
					Row autoRow = dataObj.getRow("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), autoReqRow.get("AUTOMATION_ID"), 0));
					obj.put("automationName", autoRow.get("AUTOMATION_NAME"));
					Iterator externalDSHistoryIterator = dataObj.getRows(EXTERNAL_DS_HISTORY_TABLE, new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "AUTO_RAISED_ID"), autoRaisedId, 0));
					// If several history rows share one request, each put replaces reportDetail,
					// so only the last one iterated is kept.
					while (externalDSHistoryIterator.hasNext()) {
						Row externalDSHistoryRow = (Row) externalDSHistoryIterator.next();
						JSONObject reportObj = new JSONObject();
						reportObj.put("VALUE", "Details");
						reportObj.put("ACTION_NAME", "showDSReportDetails");
						reportObj.put("reportId", String.valueOf(externalDSHistoryRow.get("EXTERNAL_DS_HISTORY_ID")));
						obj.put("reportDetail", reportObj);
					}
					resultantArr.put(obj);
				}
			}
			// current page of rows, starting at the 1-based startIndex
			JSONArray reportList = new JSONArray();
			// Paging works as in the detail report. For example, startIndex 1 and range 25 over 8
			// requests copy indexes 0 to 7 and stop at the break.
			if (resultantArr.length() >= startIndex) {
				for (int i = (startIndex - 1); i < (startIndex + range - 1); i++) {
					reportList.put(resultantArr.get(i));
					if (resultantArr.length() == (i + 1)) {
						break;
					}
				}
			} else{
				reportList = resultantArr;
			}
            resJSON.put("reportLists", reportList);
            // totalCount counts EXTERNAL_DS_HISTORY_ID values over the same joins and criteria,
            // starting from the history table.
            query = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_TABLE));
            query.addJoin(new Join(EXTERNAL_DS_HISTORY_TABLE, "ADSMAutoRequests", new String[] { "AUTO_RAISED_ID" }, new String[] {"AUTO_RAISED_ID" }, 1));
            query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
            query.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID").count());
            query.setCriteria(reportCriteria);
            resJSON.put("totalCount", DBUtil.getCount(query));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resJSON;
	}
	
	/**
	 * Follows a run's AUTO_RAISED_ID to its ADSMAutoRequests row and returns that row's
	 * AUTOMATION_NAME. It returns an empty string when either row is missing or a lookup throws.
	 */
	public static String getAutomationNameForHistoryReportId(Long reportId) {
		String automationName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "EXTERNAL_DS_HISTORY_ID"), reportId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(EXTERNAL_DS_HISTORY_TABLE, crit);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow(EXTERNAL_DS_HISTORY_TABLE);
				Long autoRaisedId = (Long) row.get("AUTO_RAISED_ID");
				Criteria autoCrit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL);
				DataObject autoDobj = CommonUtil.getPersistence().get("ADSMAutoRequests", autoCrit);
				if (!autoDobj.isEmpty()) {
					Row firstRow = autoDobj.getFirstRow("ADSMAutoRequests");
					automationName = (String) firstRow.get("AUTOMATION_NAME");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return automationName;
	}
	
	/**
	 * Returns the AUTOMATION_NAME of one ADSMAutomation row, or an empty string when the row is
	 * missing or the lookup throws.
	 */
	public static String getAutomationName(Long automationId) {
		String automationName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId , QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("ADSMAutomation", crit);
			if(!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("ADSMAutomation");
				automationName = (String) row.get("AUTOMATION_NAME");
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return automationName;
	}
	
	/**
	 * Counts the header rows, that is the runs, recorded for a config id. Returns 0 on failure.
	 */
	public static Integer getHistoryCount(Integer configId){
		Integer count = 0;
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_TABLE));
			sq.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_TABLE, "CONFIG_ID").count());
			sq.setCriteria(new Criteria(new Column(EXTERNAL_DS_HISTORY_TABLE, "CONFIG_ID"), configId, QueryConstants.EQUAL));
			count = DBUtil.getCount(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	 /*Report export*/
	public static Properties getDatasourceHistoryReportProps(Long reportId , String searchText, String filterCategory, String filterValue, Boolean ascending, String sortColumn,   AdventNetResourceBundle rb) {
		// Export form of getDatasourceHistoryReportDetails. It applies the same status, search and
		// filter rules but returns every matching row without paging. sortColumn and ascending
		// come from the caller with no default, and rows are returned as Hashtables in an
		// ArrayList inside Properties.
		Properties prop = new Properties();
		try {
			Criteria criteria = null;
			String reportStatus = "";
			Criteria reportCriteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_HISTORY_ID"), reportId, QueryConstants.EQUAL);
			String ExternalDSColName = getColumnName(reportId, "EXT_DS_COLUMN");
			String ExternalDSPrimaryColName = getColumnName(reportId, "EXT_DS_PRIMARY_COLUMN");
			String ldapColumnName = getColumnName(reportId, "LDAP_COLUMN");
			JSONObject dataSourceStatus = getStatusforDataSource(reportId, rb);
			// As in the on-screen report, a missing header row makes this getLong throw, and the
			// Properties come back empty.
			Long dataSourceId = dataSourceStatus.getLong("DATASOURCE_ID");
			Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl");
			Method getExternalSourceMethod = className.getMethod("getApplicationDetails", Long.class);
			JSONObject dataSourceDetails = (JSONObject) getExternalSourceMethod.invoke(null, dataSourceId);
			String dataSource = dataSourceDetails.getString("appName");
			Long reqAction = (Long) dataSourceStatus.get("requestAction"); 
			if (dataSourceStatus.get("STATUS").equals("FAILURE")) {
				reportStatus = "failed";
			} else {
				if(!searchText.equals("")){
					searchText = DBUtil.escapeDBWildChars(searchText);
					searchText = new StringBuilder("*").append(searchText).append("*").toString();
				}else{
					searchText = "*";
				}						
				Criteria searchCrit =  new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_VALUE"), searchText, 2);
				searchCrit = searchCrit.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "EXTERNAL_DS_PRIMARY_VALUE"), searchText, 2));
				// The filter mapping matches the on-screen report, including the delete-action
				// narrowing of option 0, so the exported rows equal what the page lists for the
				// same choices.
				if (filterCategory.equals("DatasourceCategory")) {  
					if (filterValue.equals("1")) { // case:Newly Modified objects
						criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), PREVIOUSLY_PROCESSED_OBJECTS, QueryConstants.NOT_EQUAL);
					} else if (filterValue.equals("2") || (filterValue.equals("0") && (reqAction.equals(WorkFlowUtil.DELETE_USER_ACTION_ID) || reqAction.equals(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID)) ) ) { // case: unModified Objects
						
						criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), PREVIOUSLY_PROCESSED_OBJECTS,
								QueryConstants.EQUAL);
					} // case: All Objects
				} else if (filterCategory.equals("AdvanceFilterCategory")) {
					if (filterValue.equals("0")) { // case: True
						criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), NEWLY_MODIFIED_OBJECTS, QueryConstants.EQUAL);
						criteria = criteria.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"),OBJECTS_MAPPED_WITH_AD, QueryConstants.EQUAL));
						criteria = criteria.or(new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"),OBJECTS_NOT_MAPPED_WITH_AD, QueryConstants.EQUAL)); 
					} else if (filterValue.equals("1")) { // case: False 
						criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), ADVANCE_FILTER_FAILED, QueryConstants.EQUAL);
					}
				} else if (filterCategory.equals("ADMappingCategory")) {
					if (filterValue.equals("0")) { // case: Success
						criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), OBJECTS_MAPPED_WITH_AD, QueryConstants.EQUAL);
					} else if (filterValue.equals("1")) { // case: false
						criteria = new Criteria(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "STATUS"), OBJECTS_NOT_MAPPED_WITH_AD, QueryConstants.EQUAL);
					}
				}
				if (criteria != null) {
					criteria = criteria.and(reportCriteria);
				} else {
					criteria = reportCriteria;
				}
				criteria = criteria.and(searchCrit);
				SelectQuery query = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_DETAILS_TABLE));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE,sortColumn,ascending));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				// Fixed export widths for each column, keyed by the same column names that
				// historyTableCols lists.
				Hashtable columnWidth = new Hashtable();
				columnWidth.put("EXTERNAL_DS_VALUE", 130);
				columnWidth.put("EXTERNAL_DS_PRIMARY_VALUE", 130);
				columnWidth.put("LDAP_VALUE", 100);
				columnWidth.put("STATUS", 130);
				ArrayList<Hashtable> tableList = new ArrayList(); 
				Hashtable resultHash = new Hashtable();
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows(EXTERNAL_DS_HISTORY_DETAILS_TABLE);
					while (it.hasNext()) {
						Row row = (Row) it.next();
						resultHash = new Hashtable();
						resultHash.put("EXTERNAL_DS_PRIMARY_VALUE", row.get("EXTERNAL_DS_PRIMARY_VALUE"));
						// Unlike the on-screen rows, a null EXTERNAL_DS_VALUE is written as -.
						// STATUS is only the translated message, without SUB_STATUS.
						if (row.get("EXTERNAL_DS_VALUE") == null) {
							resultHash.put("EXTERNAL_DS_VALUE", "-");
				
						}else{
							resultHash.put("EXTERNAL_DS_VALUE", row.get("EXTERNAL_DS_VALUE"));
						}
						if (row.get("LDAP_VALUE") == null) { 
							resultHash.put("LDAP_VALUE", "-");
						} else {
							resultHash.put("LDAP_VALUE", row.get("LDAP_VALUE"));
						}
						resultHash.put("STATUS", getStatusMessgaeForCode((int)row.get("STATUS"), rb));
						tableList.add(resultHash);
					}
				}			
				prop.put("columnWidth", columnWidth);
				prop.put("reportLists", tableList);
				prop.put("historyTableCols", getReportColumnForExport(ExternalDSPrimaryColName, ExternalDSColName, ldapColumnName, dataSource, rb));
				// totalCount reuses the filtered criteria, so it counts the same rows that
				// reportLists holds.
				query = new SelectQueryImpl(Table.getTable(EXTERNAL_DS_HISTORY_DETAILS_TABLE));
				query.addSelectColumn(Column.getColumn(EXTERNAL_DS_HISTORY_DETAILS_TABLE, "ID").count());
				query.setCriteria(criteria);
				prop.put("reportStatus", reportStatus);
				prop.put("totalCount",DBUtil.getCount(query));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Export counterpart of getReportColumn, giving the same four columns as ATTRIB_DISP_NAME and
	 * ATTRIB_COLUMN_NAME pairs. Only one app-name alias is applied here, and the source name is
	 * inserted without HTML escaping.
	 */
	private static ArrayList<Properties> getReportColumnForExport(String ExternalDSPrimaryColName, String ExternalDsColName, String ldapColumn, String datasourceName, AdventNetResourceBundle rb) {
		ArrayList<Properties> columnList = new ArrayList();
		Properties prop = new Properties();
		if (datasourceName.equalsIgnoreCase("ULTIPRO")) {
			datasourceName = "UKGPRO";
		}
		prop.put("ATTRIB_DISP_NAME", ExternalDSPrimaryColName + " (" + datasourceName + ")");
		prop.put("ATTRIB_COLUMN_NAME", "EXTERNAL_DS_PRIMARY_VALUE");
		columnList.add(prop);
		prop = new Properties();
		prop.put("ATTRIB_DISP_NAME", ExternalDsColName + " (" + datasourceName + ")");
		prop.put("ATTRIB_COLUMN_NAME", "EXTERNAL_DS_VALUE");
		columnList.add(prop);
		prop = new Properties();
		prop.put("ATTRIB_DISP_NAME", ldapColumn.equals("logonName") ? rb.getString("admp.common.attrib_disp_name.logon_name") : rb.getString("admp.common.attrib_disp_name.sam_name"));
		prop.put("ATTRIB_COLUMN_NAME", "LDAP_VALUE");
		columnList.add(prop);
		prop = new Properties();
		prop.put("ATTRIB_DISP_NAME", rb.getString("admp.common.text.status"));
		prop.put("ATTRIB_COLUMN_NAME", "STATUS");
		columnList.add(prop);
		return columnList;
	}

}
