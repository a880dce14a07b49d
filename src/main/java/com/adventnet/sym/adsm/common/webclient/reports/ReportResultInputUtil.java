/*
 * Resolves which report inputs and which result objects a user picked, working from the
 * input-mapping rows kept per report and the result rows kept per report generation. The input
 * methods read ADSMInputMappingDetails through ListenerUtil.getInputTablesDO. They then query each
 * mapped input table for one generation and turn its rows into lists, counts or JSON entries
 * carrying inputId, objectGUID and objectName. getInputTable and getInputList do the same for
 * scheduled runs, switching to the scheduler mapping tables when a schedule id is present. The
 * getSelectedSids family reads request parameters, hands off to the eleven-argument overload, and
 * returns the distinct OBJECT_GUID values found; that overload builds one select query over a
 * result table, a source table and any extra joined tables. Most methods catch their own
 * exceptions, print the stack trace and return whatever they had collected, so callers get an
 * empty or partial list rather than an error.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and declares no fields, so every call works solely from its arguments,
 * the request and the database.
 */
public class ReportResultInputUtil
{
	
	/**
	 * Builds one single-entry Hashtable per input-mapping row of the report. Each entry is keyed
	 * by the row's KEY_VALUE and holds the rows that the five-argument overload reads from the
	 * row's INPUT_TABLE_NAME. Mapping rows are sorted by KEY_VALUE ascending first, so the list
	 * order follows the keys: keys pathList and operatingSystem come out as operatingSystem, then
	 * pathList. A null DataObject gives an empty list; an exception gives only the entries built
	 * before the failure.
	 */
	public static ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> getCVCSelectedInputList(Integer reportId, Long generatioId,Integer startIndex,String searchText) {
	    ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> cvcInputList = new ArrayList<Hashtable<String,ArrayList<Hashtable<String,Object>>>>();
	    try {
            	DataObject dataObj = ListenerUtil.getInputTablesDO(reportId);
            	if(dataObj != null) {
            		// The sort runs in memory on the fetched DataObject and must happen before
            		// getRows takes the iterator; the JSON variant below has no such step and
            		// keeps the fetch order.
            		SortColumn sortCol = new SortColumn("ADSMInputMappingDetails", "KEY_VALUE", true);
            		dataObj.sortRows("ADSMInputMappingDetails", new SortColumn[]{sortCol});
            		Iterator it = dataObj.getRows("ADSMInputMappingDetails");
            		while(it.hasNext()) {
            			Row r = (Row)it.next();
            			String tableName = (String)r.get("INPUT_TABLE_NAME");
            			String key = (String)r.get("KEY_VALUE");
            			Hashtable hash = new Hashtable();
            			// Each key gets its own query with the same startIndex and searchText, so
            			// paging and search apply per key, not across the combined list.
            			hash.put(key, getCVCSelectedInputList(tableName,generatioId,startIndex,key,searchText));
            			cvcInputList.add(hash);
            		}
            	}
		}
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
	    return cvcInputList;
	}
	
	/**
	 * JSON counterpart of the method above: one single-key JSONObject per mapping row, each
	 * mapping KEY_VALUE to a JSONArray from the five-argument JSON overload. Mapping rows are not
	 * sorted here. That overload orders non-share tables by INPUT_ID rather than by name, and
	 * URL-decodes search text for the share table.
	 */
	public static JSONArray getCVCSelectedInputJSONArray(Integer reportId, Long generatioId,Integer startIndex,String searchText) {
	    JSONArray cvcInputList = new JSONArray();
	    try {
            	DataObject dataObj = ListenerUtil.getInputTablesDO(reportId);
            	if(dataObj != null) {
            		Iterator it = dataObj.getRows("ADSMInputMappingDetails");
            		while(it.hasNext()) {
            			Row r = (Row)it.next();
            			String tableName = (String)r.get("INPUT_TABLE_NAME");
            			String key = (String)r.get("KEY_VALUE");
            			JSONObject hash = new JSONObject();
            			hash.put(key, getCVCSelectedInputJSONArray(tableName,generatioId,startIndex,key,searchText));
            			cvcInputList.put(hash);
            		}
            	}
		}
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
	    return cvcInputList;
	}
	
	/**
	 * Counts distinct INPUT_ID values stored for the generation in the input table of a mapping
	 * row. Only rows keyed trusteesList, operatingSystem, pathList or selectedGPOs take part;
	 * other keys are skipped. count is overwritten, not added, for each qualifying row, so with
	 * two such rows the result is the count of the one iterated last. Zero comes back when nothing
	 * qualifies, when the DataObject is null, or when an exception is caught here despite the
	 * throws clause.
	 */
	public static Integer getCVCSelectedInputsCount(Integer reportId, Long generationId,String searchText) throws Exception {
		Integer count = 0;
		try {
            	DataObject dataObj = ListenerUtil.getInputTablesDO(reportId);
            	if(dataObj != null) {
            		Iterator it = dataObj.getRows("ADSMInputMappingDetails");
            		while(it.hasNext()) {
            			Row r = (Row)it.next();
            			String tableName = (String)r.get("INPUT_TABLE_NAME");
            			String keyValue = (String)r.get("KEY_VALUE");
            			// Search text is checked against the column holding the display value:
            			// INPUT_NAME by default, INPUT_PROPERTY_VALUE for the other-input table.
            			String clientValueColumnName = "INPUT_NAME";
            			if(tableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
            				clientValueColumnName = "INPUT_PROPERTY_VALUE";
            			}
            			if(keyValue.equalsIgnoreCase("trusteesList") || keyValue.equalsIgnoreCase("operatingSystem") || keyValue.equalsIgnoreCase("pathList") || keyValue.equalsIgnoreCase("selectedGPOs")) {
            				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            				Column col = Column.getColumn(tableName, "INPUT_ID");
            				Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), generationId, 0);
            				if(searchText != null) {
            					// Only the share input table gets URL-decoded search text; other
            					// tables receive the raw string, so a value such as a%20b is
            					// matched literally there but as a b for shares.
            					if(!tableName.equalsIgnoreCase("ADSMReportShareInputDetails")) {
            						crit = crit.and(new Criteria(Column.getColumn(tableName, clientValueColumnName), searchText, 2));
            					}
            					else {
            						crit = crit.and(new Criteria(Column.getColumn(tableName, clientValueColumnName), URLDecoder.decode(searchText, "UTF-8"), 2));
            					}
            				}
            				// Counting the distinct form of INPUT_ID keeps repeated rows for one
            				// input from inflating the result.
            				Column countColumn = col.distinct();
            				query.addSelectColumn(countColumn.count());
            				query.setCriteria(crit);
            				count = DBUtil.getCount(query);
            			}
            		}
            	}
		}
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
	    return count;
	}
	
	/**
	 * Finds the table holding a report's stored inputs, or null when no row matches or the query
	 * fails. Only the presence of scheduleId matters; its value is not part of the query. With a
	 * schedule id it searches ADSMReportInputParams by REPORT_ID, with a TABLE_NAME criterion
	 * against the list ADSMReportObjectDNDetails, ADSMSchedulerMultiValues. Without one it
	 * searches ADSMInputMappingDetails, with a KEY_VALUE criterion against trusteesList, trustee,
	 * operatingSystem, pathList. When several rows match, only the first row of the DataObject is
	 * read.
	 */
	private static String getInputTable(Integer reportId, Long scheduleId)
	{
		String inputTable = null;
		String inputMappingTable = null;
		String tableColumn = null;
		String keyValues[] = {"trusteesList","trustee","operatingSystem","pathList"};
		String tableValues[] = {"ADSMReportObjectDNDetails","ADSMSchedulerMultiValues"};
		try {
			inputMappingTable = (scheduleId != null) ? "ADSMReportInputParams" : "ADSMInputMappingDetails";
			tableColumn = (scheduleId != null) ? "TABLE_NAME" : "INPUT_TABLE_NAME";

			SelectQuery sq = new SelectQueryImpl(Table.getTable(inputMappingTable));
			sq.addSelectColumn(Column.getColumn(inputMappingTable, "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn(inputMappingTable, tableColumn));
			Criteria crit = new Criteria(Column.getColumn(inputMappingTable, "REPORT_ID"), reportId, 0);
			// Only the mapping table carries KEY_VALUE, so the key list restricts that table while
			// the scheduler table is narrowed by its TABLE_NAME list instead.
			if(inputMappingTable.equalsIgnoreCase("ADSMInputMappingDetails")) {
				sq.addSelectColumn(Column.getColumn(inputMappingTable, "KEY_VALUE"));
				crit = crit.and(new Criteria(Column.getColumn(inputMappingTable, "KEY_VALUE"), keyValues, 8));
			}
			else {
				crit = crit.and(new Criteria(Column.getColumn(inputMappingTable, "TABLE_NAME"), tableValues, 8));
			}
			sq.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow(inputMappingTable);
				inputTable = (String)row.get(tableColumn);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return inputTable;
	}
	
	/**
	 * Returns the stored inputs of a generation or a schedule as Hashtables that always use the
	 * keys INPUT_ID and INPUT_NAME, whatever columns the source table uses. They are sorted by the
	 * name column ascending. A non-null rfConfig with a schedule id switches the lookup to
	 * REPORT_VALUE_ID compared with rfConfig.getSchedulerValuesMapping(); otherwise
	 * REPORT_GENERATION_ID is compared with genID.
	 */
	public static ArrayList getInputList(Long genID, Integer reportId, ReportFilterConfig rfConfig) 
	{
		ArrayList inputList = new ArrayList();
		try
		{
			Long scheduleId = null;
			if(rfConfig != null) {
			    scheduleId = rfConfig.getScheduleId();
			}
			// A null from getInputTable, whether no row matched or its query failed, returns the
			// empty list at once, before any column choice is made.
			String inputTable = getInputTable(reportId, scheduleId);
			if(inputTable == null){
				return inputList;
			}

			String inputColumn = "INPUT_NAME";
			String inputId = "INPUT_ID";
			String keyColumn = (scheduleId != null)? "REPORT_VALUE_ID" : "REPORT_GENERATION_ID";
			// scheduleId is only non-null when rfConfig was non-null, so getSchedulerValuesMapping
			// is never called on a null config; keyColumn and keyValue always switch together.
			Long keyValue = (scheduleId != null) ? rfConfig.getSchedulerValuesMapping() : genID;
			// Server value mapping tables keep the id and display name in their own columns
			if(inputTable.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
				inputColumn = "INPUT_PROPERTY_VALUE";
			}
			else if(inputTable.equalsIgnoreCase("ADSMReportObjectDNDetails")) {
				// Example: for ADSMReportObjectDNDetails each map gets INPUT_ID from
				// UNIQUE_VALUE_MAPPING and INPUT_NAME from NAME; for ADSMSchedulerMultiValues,
				// INPUT_NAME comes from INPUT_VALUE.
				inputId = "UNIQUE_VALUE_MAPPING";
				inputColumn = "NAME";
			}
			else if(inputTable.equalsIgnoreCase("ADSMSchedulerMultiValues")) {
				inputId = "UNIQUE_VALUE_MAPPING";
				inputColumn = "INPUT_VALUE";
			}

			SelectQuery sq = new SelectQueryImpl(Table.getTable(inputTable));
			sq.addSelectColumn(Column.getColumn(inputTable, inputId));
			sq.addSelectColumn(Column.getColumn(inputTable, inputColumn));
			sq.setCriteria(new Criteria(Column.getColumn(inputTable, keyColumn), keyValue, 0));
			// Sorting on the same column that feeds INPUT_NAME keeps the list in display-name
			// order for every table choice.
			SortColumn sortcolumn = new SortColumn(new Column(inputTable, inputColumn), true);
			sq.addSortColumn(sortcolumn);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(dataObj != null)
			{
				Iterator it = dataObj.getRows(inputTable);
				while(it.hasNext())
				{
					Hashtable hash = new Hashtable();
					Row row = (Row)it.next();
					hash.put("INPUT_ID", row.get(inputId));
					hash.put("INPUT_NAME", row.get(inputColumn));
					inputList.add(hash);
				}
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return inputList;
	}
	
	/**
	 * Reads one page of stored inputs for a generation from one input table and maps each row to
	 * inputId, objectGUID and objectName. The server-value column is DISTINGUISHED_NAME by
	 * default, SERVER_SID for the share table and INPUT_PROPERTY_NAME for the other-input table.
	 * The display column is INPUT_NAME, or INPUT_PROPERTY_VALUE for the other-input table. Search
	 * text is used as given, with no URL decoding, unlike the JSON overload.
	 */
	public static ArrayList<Hashtable<String, Object>> getCVCSelectedInputList(String inputTableName,Long reportGenerationId, Integer startIndex, String key,String searchText) throws Exception 
	{
		ArrayList<Hashtable<String, Object>> cvcInputList = new ArrayList<Hashtable<String, Object>>();
		try {
			Hashtable<String, Object> cvcInputDetails = null;
			String clientValueColumnName = "INPUT_NAME";
			String serverValueColumnName = "DISTINGUISHED_NAME";
			if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
				serverValueColumnName = "INPUT_PROPERTY_NAME";
				clientValueColumnName = "INPUT_PROPERTY_VALUE";
			} 
			else if(inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails")) {
				serverValueColumnName = "SERVER_SID";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(inputTableName));
			Criteria criteria = new Criteria(Column.getColumn(inputTableName, "REPORT_GENERATION_ID"),reportGenerationId, 0);
			// Only the other-input table is narrowed by an INPUT_PROPERTY_NAME criterion against
			// key; every other table returns all its inputs for the generation.
			if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
				criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, "INPUT_PROPERTY_NAME"),key, 0));
			}
			if(searchText != null){
				criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, clientValueColumnName),searchText, 2));
	        } 
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(inputTableName, "*"));
			// A startIndex of -1 turns paging off and returns every matching row; any other value
			// fetches RVCConstants.OUTPUT_FILTER_QUERY_RANGE rows starting at that index.
			if (startIndex!=-1) {
		    	query.setRange(new Range(startIndex, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
			}
			// The share and default branches both sort by INPUT_NAME; only the other-input table
			// sorts by its value column, matching the column used for objectName.
			if(inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails"))
			{
				SortColumn sortcolumn = new SortColumn(Column.getColumn(inputTableName, "INPUT_NAME"), true);
				query.addSortColumn(sortcolumn);
			}
			else if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails"))
			{
				query.addSortColumn(new SortColumn(Column.getColumn(inputTableName, "INPUT_PROPERTY_VALUE"), true));
			}
			else
			{
				query.addSortColumn(new SortColumn(Column.getColumn(inputTableName, "INPUT_NAME"), true));
			}
		    DataObject dataObject = CommonUtil.getPersistence().get(query);
		    Iterator it = dataObject.getRows(inputTableName);
		    while(it.hasNext()){
		    	Row row = (Row) it.next();
		        cvcInputDetails = new Hashtable<String, Object>();
		        String inputName = (String)row.get(clientValueColumnName);
		        cvcInputDetails.put("inputId", row.get("INPUT_ID"));
		        // Operating-system entries go through getInputFilterDisplayName, so a stored name
		        // like A*:B is shown as A - B; entries under other keys keep the stored text.
		        if(key.equalsIgnoreCase("operatingSystem")) {
		        	inputName = getInputFilterDisplayName(inputName); 
		        }		        
		        // objectGUID carries the server-value column chosen above, so its content depends
		        // on the table rather than always being a GUID.
		        cvcInputDetails.put("objectGUID", row.get(serverValueColumnName));
		        cvcInputDetails.put("objectName", inputName);
		        cvcInputList.add(cvcInputDetails);
		     }

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cvcInputList;
	}

	/**
	 * Removes every asterisk, then turns every colon into space-dash-space; for example x*:y*
	 * becomes x - y. replaceAll takes regular expressions, so the asterisk has to be escaped,
	 * while the colon needs no escape. A null argument throws NullPointerException, which every
	 * caller in this class catches.
	 */
	public static String getInputFilterDisplayName(String inputName) {
		inputName = inputName.replaceAll("\\*", "");
		inputName = inputName.replaceAll(":", " - ");
		return inputName;
	}

	

	/**
	 * JSON form of the Hashtable overload, with two differences that change results. Tables other
	 * than the share table are sorted by INPUT_ID instead of by name. Search text for the share
	 * table is URL-decoded with UTF-8 before the criterion is built. Column choice, paging by
	 * startIndex and the operatingSystem display clean-up are the same.
	 */
	public static JSONArray getCVCSelectedInputJSONArray(String inputTableName, Long reportGenerationId, Integer startIndex, String key,String searchText) throws Exception 
	{
		JSONArray cvcInputList = new JSONArray();
		try {
			JSONObject cvcInputDetails = null;
			String clientValueColumnName = "INPUT_NAME";
			String serverValueColumnName = "DISTINGUISHED_NAME";
			if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
				serverValueColumnName = "INPUT_PROPERTY_NAME";
				clientValueColumnName = "INPUT_PROPERTY_VALUE";
			} 
			else if(inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails")) {
				serverValueColumnName = "SERVER_SID";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(inputTableName));
			Criteria criteria = new Criteria(Column.getColumn(inputTableName, "REPORT_GENERATION_ID"),reportGenerationId, 0);
			if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
				criteria = criteria.and(new Criteria(new Column(inputTableName, "INPUT_PROPERTY_NAME"),key, 0));
			}
			if(inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails"))
			{
				SortColumn sortcolumn = new SortColumn(Column.getColumn(inputTableName, "INPUT_NAME"), true);
				query.addSortColumn(sortcolumn);
			}
			else
			{
				query.addSortColumn(new SortColumn(Column.getColumn(inputTableName, "INPUT_ID"), true));
			}
			if(!inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails") && searchText != null){
				criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, clientValueColumnName),searchText, 2));
	        } 
			else if(searchText != null){
				// Decoding here means an encoded term such as a%2Bb is searched as a+b in the
				// share table, while other tables receive the text untouched.
				criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, clientValueColumnName), URLDecoder.decode(searchText, "UTF-8"), 2));
			}			
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(inputTableName, "*"));
			if (startIndex!=-1) {
		    	query.setRange(new Range(startIndex, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
			}
		    DataObject dataObject = CommonUtil.getPersistence().get(query);
		    Iterator it = dataObject.getRows(inputTableName);
		    while(it.hasNext()){
		    	Row row = (Row) it.next();
		        cvcInputDetails = new JSONObject();
		        String inputName = (String)row.get(clientValueColumnName);
		        cvcInputDetails.put("inputId", row.get("INPUT_ID"));
		        if(key.equalsIgnoreCase("operatingSystem")) {
		        	inputName = getInputFilterDisplayName(inputName); 
		        }		        
		        cvcInputDetails.put("objectGUID", row.get(serverValueColumnName));
		        cvcInputDetails.put("objectName", inputName);
		        cvcInputList.put(cvcInputDetails);
		     }

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cvcInputList;
	}
	
	/**
	 * Returns the stored inputs of a generation as single-entry JSONObjects that map the INPUT_ID
	 * text to the display name. Only one input table is queried: the loop over mapping rows
	 * overwrites inputTableName and key on every pass, so the table and key of the last row
	 * iterated are the ones used. Search, paging and sort rules match
	 * getCVCSelectedInputJSONArray.
	 */
	public static JSONArray getCVCSelectedInputIDsJSONArray(Integer reportId, Long generatioId,Integer startIndex, String searchText) throws Exception 
	{
	    JSONArray cvcInputList = new JSONArray();
	    try {
		        DataObject dataObj = ListenerUtil.getInputTablesDO(reportId);
		        String inputTableName = "";
		        String key = "";
		        if(dataObj != null) 
		        {
	        		Iterator it = dataObj.getRows("ADSMInputMappingDetails");
	        		while(it.hasNext()) 
	        		{
	        			Row r = (Row)it.next();
	        			inputTableName = (String)r.get("INPUT_TABLE_NAME");
	        			key = (String)r.get("KEY_VALUE");
	        		}
		        }
				JSONObject cvcInputDetails = null;
				String clientValueColumnName = "INPUT_NAME";
				String serverValueColumnName = "DISTINGUISHED_NAME";
				if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
					serverValueColumnName = "INPUT_PROPERTY_NAME";
					clientValueColumnName = "INPUT_PROPERTY_VALUE";
				} 
				else if(inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails")) {
					serverValueColumnName = "SERVER_SID";
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable(inputTableName));
				Criteria criteria = new Criteria(Column.getColumn(inputTableName, "REPORT_GENERATION_ID"),generatioId, 0);
				if(inputTableName.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
					criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, "INPUT_PROPERTY_NAME"),key, 0));
				}	
				if(!inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails") && searchText != null){
					criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, clientValueColumnName),searchText, 2));
		        } 
				else if(searchText != null){
					criteria = criteria.and(new Criteria(Column.getColumn(inputTableName, clientValueColumnName), URLDecoder.decode(searchText, "UTF-8"), 2));
				}
				query.setCriteria(criteria);
				query.addSelectColumn(new Column(inputTableName, "*"));
				if (startIndex!=-1) {
			    	query.setRange(new Range(startIndex, RVCConstants.OUTPUT_FILTER_QUERY_RANGE));
				}
				if(inputTableName.equalsIgnoreCase("ADSMReportShareInputDetails"))
				{
					SortColumn sortcolumn = new SortColumn(Column.getColumn(inputTableName, "INPUT_NAME"), true);
					query.addSortColumn(sortcolumn);
				}
				else
				{
					query.addSortColumn(new SortColumn(Column.getColumn(inputTableName, "INPUT_ID"), true));
				}
			    DataObject dataObject = CommonUtil.getPersistence().get(query);
			    Iterator it = dataObject.getRows(inputTableName);
			    while(it.hasNext()){
			    	Row row = (Row) it.next();
			        cvcInputDetails = new JSONObject();
			        // toString turns the id into the JSON key, so id 15 with name n gives {"15":
			        // "n"}; each object holds exactly one pair.
			        String inputId = row.get("INPUT_ID").toString();
			        String inputName = (String)row.get(clientValueColumnName);
			        if(key.equalsIgnoreCase("operatingSystem")) {
			        	inputName = getInputFilterDisplayName(inputName); 
			        }		        
			        cvcInputDetails.put(inputId, inputName);
			        cvcInputList.put(cvcInputDetails);
			     }

			} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cvcInputList;
	}

	/**
	 * Resolves the objects a user selected on a report result page from request parameters.
	 * oldGenerationId must parse as a long, or NumberFormatException is caught and an empty list
	 * returned. With a selectedSids parameter, the work goes to the eleven-argument overload with
	 * the listener's base table as source and no params or bundle. If that yields nothing,
	 * checkAllUsers is false and the selected array converts to null, the method rebuilds the
	 * search and filter criteria and reads OBJECT_GUID values from the listener's result table.
	 */
	public static ArrayList getSelectedSids(HttpServletRequest request, ReportBean reportBean) {
	    ArrayList selectedSidList = new ArrayList();
	    try {
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	        JSONObject selectedSidsJson = null;
	        JSONObject cvcFilter = null;
	        String oldResultTableName = request.getParameter("oldResultTableName");
	        String oldGenerationIdStr = request.getParameter("oldGenerationId");
	        Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
	        String domainName = request.getParameter("domainName");
	        String isIntersect = request.getParameter("intersect");
	        JSONObject jsonObject = new JSONObject(request.getParameter("params"));
	        if(request.getParameter("selectedSids") != null) {
	            selectedSidsJson =new JSONObject (request.getParameter("selectedSids"));
	            if(request.getParameter("cvcFilter") != null) {
	                cvcFilter = new JSONObject(request.getParameter("cvcFilter"));
	                // The resource bundle travels inside cvcFilter; in its check-all branch the
	                // eleven-argument overload reads it back from the resourceBundle key and
	                // replaces its own rb argument with it.
	                cvcFilter.put("resourceBundle", rb);
	            }
	            AbstractListener listener = reportBean.getListener();
	            selectedSidList = getSelectedSids(selectedSidsJson,cvcFilter,jsonObject ,oldResultTableName, oldGenerationId, listener.baseTableName, domainName,isIntersect,listener,null,null);
	        }
	        JSONArray selectedSidsArray = selectedSidsJson.getJSONArray("selectedSids");
	        String[] selectedSids = FcJSONUtility.getStringArray(selectedSidsArray);
	        if(selectedSidList.size() == 0 && selectedSidsJson != null && ((!selectedSidsJson.getBoolean("checkAllUsers")) && (selectedSids == null))) {
	        	Integer reportId = (Integer)reportBean.get("reportId");
				ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
				AbstractListener listener = reportBean.getListener();
	            ReportReqParams reqParams = new ReportReqParams(jsonObject);
	            ArrayList tableNames = new ArrayList();
	            Criteria crit = null;
	            // tableNames is handed to the criteria builders, and every name it holds
	            // afterwards is joined to the result table below, so tables used by those criteria
	            // become part of the query.
	            Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
	            columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria, reqParams, tableNames);
	            // crit is still null at this point, so the listener receives no earlier criteria
	            // in this call.
	            Criteria reportFiltercriteria = listener.getReportResultFilterCriteria(reqParams, crit);
	            if(columnSearchCriteria != null) {
	                crit = columnSearchCriteria;
	            }
	            if(reportFiltercriteria != null) {
	                // Parts are joined with and only when both sides exist, so column search,
	                // result filter and domain filter can each be absent without producing a null
	                // operand.
	                crit = (crit != null) ? crit.and(reportFiltercriteria) : reportFiltercriteria;
	            }
	            Criteria domainFilterCriteria = null;
	            // The domain filter tests DOMAIN_NAME on the base table, so that table is added to
	            // the join list once if it is not already there.
	            if(domainName != null) {
	                if(!tableNames.contains(listener.baseTableName)) {
	                    tableNames.add(listener.baseTableName);
	                }
	                domainFilterCriteria = new Criteria (Column.getColumn(listener.baseTableName, "DOMAIN_NAME"), domainName, 0);
	            }
	            Criteria resutlTableCriteria = new Criteria(Column.getColumn(listener.resultTableName, "REPORT_GENERATION_ID"), oldGenerationId, 0);
	            if(crit != null) {
	                resutlTableCriteria = resutlTableCriteria.and(crit);
	            }
	            if(domainFilterCriteria != null) {
	                resutlTableCriteria = resutlTableCriteria.and(domainFilterCriteria);
	            }
            	SelectQuery sq = new SelectQueryImpl(Table.getTable(listener.resultTableName));
            	sq.addSelectColumn(Column.getColumn(listener.resultTableName, "*"));
            	sq.setCriteria(resutlTableCriteria);
            	for(int i=0; i < tableNames.size();i++) {
            		String tableName = (String) tableNames.get(i);
	            	// Each listed table is joined to the result table on listener.tableKey on both
	            	// sides.
	            	Join join = new Join(Table.getTable(listener.resultTableName), Table.getTable(tableName), new String[]{listener.tableKey}, new String[]{listener.tableKey}, 2);
	            	sq.addJoin(join);
            	}
	            DataObject dataObject = CommonUtil.getPersistence().get(sq);
	            if(!dataObject.isEmpty()) {
	            	Iterator iterator = dataObject.getRows(listener.resultTableName);
	            	while(iterator.hasNext()) {
	            		Row row = (Row)iterator.next();
	            		// The contains check on the ArrayList keeps each OBJECT_GUID once in
	            		// first-seen order; the check is linear, so cost grows with the square of
	            		// the row count.
	            		Object object = row.get("OBJECT_GUID");
	            		if(!selectedSidList.contains(object)) {
	            			selectedSidList.add(row.get("OBJECT_GUID"));
	            		}
	            	}
	            }
	        }
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    return selectedSidList;
	}
	
	
	/**
	 * Same flow as the ReportBean overload, but the listener, base table and old report id come
	 * from params. params is modified: a dbFilterDetails request parameter is parsed and stored in
	 * it for the overload to read. A missing oldResultTableName falls back to
	 * listener.resultTableName. In the fallback query a temporary result table for the generation
	 * can replace the result table; rows then join on UNIQUE_ID, and no REPORT_GENERATION_ID
	 * criterion is added.
	 */
	public static ArrayList getSelectedSids(HttpServletRequest request, Hashtable params) {
	    ArrayList selectedSidList = new ArrayList();
	    try {
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	        JSONObject selectedSidsJson = null;
	        JSONObject cvcFilter = null;
	        String oldResultTableName = request.getParameter("oldResultTableName");
	        String oldGenerationIdStr = request.getParameter("oldGenerationId");
	        Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
	        String domainName = request.getParameter("domainName");
	        String isIntersect = request.getParameter("intersect");
	        JSONObject jsonObject = new JSONObject(request.getParameter("params"));
	        if(request.getParameter("selectedSids") != null) {
	            selectedSidsJson =new JSONObject (request.getParameter("selectedSids"));
	            if(request.getParameter("cvcFilter") != null) {
	                cvcFilter = new JSONObject(request.getParameter("cvcFilter"));
	                cvcFilter.put("resourceBundle", rb);
	            }
	            if(request.getParameter("dbFilterDetails") != null ) {
	                String dbFilterDetailStr = request.getParameter("dbFilterDetails");
	                JSONObject dbFilterDetails = new JSONObject(dbFilterDetailStr);
	                params.put("dbFilterDetails", dbFilterDetails);
	            }
	            String baseTableName = (String) params.get("baseTableName");
	            AbstractListener listener = (AbstractListener) params.get("listener");
	            if( oldResultTableName == null ){
	        		oldResultTableName = listener.resultTableName;
	        	}
	            selectedSidList = getSelectedSids(selectedSidsJson,cvcFilter,jsonObject ,oldResultTableName, oldGenerationId, baseTableName, domainName,isIntersect,listener,params,rb);
	        }
	        JSONArray selectedSidsArray = selectedSidsJson.getJSONArray("selectedSids");
	        String[] selectedSids = FcJSONUtility.getStringArray(selectedSidsArray);
	        if(selectedSidList.size() == 0 && selectedSidsJson != null && ((!selectedSidsJson.getBoolean("checkAllUsers")) && (selectedSids == null))) {
	        	Integer reportId = (Integer)params.get("oldReportId");
				ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
				AbstractListener listener = (AbstractListener) params.get("listener");
				Boolean isTempTableResult = Boolean.FALSE;
				String tableKey = "OBJECT_GUID";
				if(ReportHandler.useTableName(oldResultTableName)) {
					// A non-null name from getResultAvailableForGenerationId is the only thing
					// that switches the table and the join key; null keeps the old result table
					// and OBJECT_GUID.
					String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(oldGenerationId);
					if(tempTableName != null) {
						isTempTableResult = Boolean.TRUE;
						oldResultTableName = tempTableName;
						tableKey = "UNIQUE_ID";
					}
				}
	            ReportReqParams reqParams = new ReportReqParams(jsonObject);
	            ArrayList tableNames = new ArrayList();
	            Criteria crit = null;
	            Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
	            columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria, reqParams, tableNames);
	            if(listener.isMultiDC()){
	            	columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, oldGenerationId);
	            }
	            Criteria reportFiltercriteria = listener.getReportResultFilterCriteria(null, reqParams, tableNames);
	            if(columnSearchCriteria != null) {
	                crit = columnSearchCriteria;
	            }
	            if(reportFiltercriteria != null) {
	                crit = (crit != null) ? crit.and(reportFiltercriteria) : reportFiltercriteria;
	            }
	            Criteria domainFilterCriteria = null;
	            if(domainName != null) {
	                if(!tableNames.contains(listener.baseTableName)) {
	                    tableNames.add(listener.baseTableName);
	                }
	                domainFilterCriteria = new Criteria (Column.getColumn(listener.baseTableName, "DOMAIN_NAME"), domainName, 0);
	            }
	            // Each of the three parts may be null. The chains below keep the first non-null
	            // part and and the rest onto it. With a temporary table, no search and no domain,
	            // resutlTableCriteria stays null and the query carries no criteria.
	            Criteria resutlTableCriteria = null;
	            if(!isTempTableResult) {
	            	resutlTableCriteria = new Criteria(Column.getColumn(listener.resultTableName, "REPORT_GENERATION_ID"), oldGenerationId, 0);
	            }
	            if(resutlTableCriteria == null) {
	            	if(crit != null) {
	            		resutlTableCriteria = crit;
	            	}
	            }
	            else if(crit != null){
	                resutlTableCriteria = resutlTableCriteria.and(crit);
	            }
	            if(resutlTableCriteria == null) {
	            	if(domainFilterCriteria != null) {
	            		resutlTableCriteria = domainFilterCriteria;
	            	}
	            }
	            else if(domainFilterCriteria != null) {
	                resutlTableCriteria = resutlTableCriteria.and(domainFilterCriteria);
	            }
            	SelectQuery sq = new SelectQueryImpl(Table.getTable(oldResultTableName));
            	sq.addSelectColumn(Column.getColumn(oldResultTableName, "*"));
            	// Rows are read back from listener.baseTableName below, so that table's key column
            	// is selected, and its OBJECT_GUID too when the key is UNIQUE_ID.
            	sq.addSelectColumn(Column.getColumn(listener.baseTableName, tableKey));
            	if(isTempTableResult) {
            		sq.addSelectColumn(Column.getColumn(listener.baseTableName, "OBJECT_GUID"));
            	}
            	sq.setCriteria(resutlTableCriteria);
            	for(int i=0; i < tableNames.size();i++) {
            		String tableName = (String) tableNames.get(i);
            		Join join = new Join(Table.getTable(oldResultTableName), Table.getTable(tableName), new String[]{tableKey}, new String[]{tableKey}, 2);
	            	sq.addJoin(join);
            	}
	            DataObject dataObject = CommonUtil.getPersistence().get(sq);
	            if(!dataObject.isEmpty()) {
	            	// Unlike the ReportBean overload, GUIDs are taken from base-table rows, not
	            	// from result-table rows.
	            	Iterator iterator = dataObject.getRows(listener.baseTableName);
	            	while(iterator.hasNext()) {
	            		Row row = (Row)iterator.next();
	            		Object object = row.get("OBJECT_GUID");
	            		if(!selectedSidList.contains(object)) {
	            			selectedSidList.add(row.get("OBJECT_GUID"));
	            		}
	            	}
	            }
	        }
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    return selectedSidList;
	}
	
	

	/**
	 * Fills the selection for a home-tab request with the default search list of the old
	 * generation. A temporary result table registered for the generation wins over
	 * oldResultTableName and is passed along with the report id looked up from the generation.
	 * Otherwise the named result table is filtered by REPORT_GENERATION_ID. Parsing
	 * oldGenerationId and the temp-table lookup run before the try block, so a missing or
	 * non-numeric id throws NumberFormatException to the caller.
	 */
	public static ArrayList getSelectedSidsFromHomeTabRequest(HttpServletRequest request, ReportBean reportBean) {
	    ArrayList selectedSidList = new ArrayList();
	    String oldResultTableName = request.getParameter("oldResultTableName");
        String oldGenerationIdStr = request.getParameter("oldGenerationId");
        Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
        Boolean isTempTableResult = Boolean.FALSE;
    	String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(oldGenerationId);
    	if(tempTableName != null) {
    		oldResultTableName = tempTableName;
    		isTempTableResult = Boolean.TRUE;
    	}
	    try {
	    	if(selectedSidList.size() == 0) {
	    		System.out.println("For HomeTab to Mgmt case  oldGenerationId "+oldGenerationId);
	    		if(isTempTableResult){
	    			ReportClientUtil.getDefaultSearchList(oldResultTableName, selectedSidList, (Integer)AdvancedReportsUtil.getDataFromGenerationId(oldGenerationId, "REPORT_ID"));
	    		}
	    		else{
	    			Criteria crit = new Criteria(Column.getColumn(oldResultTableName, "REPORT_GENERATION_ID"), oldGenerationId, 0);
	    			ReportClientUtil.getDefaultSearchList(oldResultTableName,crit, selectedSidList);
	    		}
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    return selectedSidList;
	}
	

	
	/**
	 * Shortcut to the eleven-argument overload with no CVC or RVC filter, no intersect flag, no
	 * listener, params or bundle. Only checkAllUsers, the selected or deselected ids, the domain
	 * and any temporary result table shape the query.
	 */
	public static ArrayList getSelectedSids(JSONObject selectedSidsJson,String resultTableName, Long generationId, String srcTableName, String domainName) {
		ArrayList selectedSidList = new ArrayList();
		selectedSidList = getSelectedSids(selectedSidsJson, null, null, resultTableName, generationId, srcTableName, domainName, null, null,null,null);
		return selectedSidList;
	}


	/**
	 * Core resolver that turns a selection state into distinct OBJECT_GUID values. With
	 * checkAllUsers it takes every row of the generation except deSelectedSids, narrowed by
	 * exclusion flags, listener, custom-report and DB-level filters and the domain. Otherwise it
	 * uses selectedSids, copying them as given when there is no domain and no temporary table, and
	 * querying for them in the other cases. A temporary result table replaces resultTableName,
	 * makes UNIQUE_ID the join key and suppresses the REPORT_GENERATION_ID criterion.
	 */
	public static ArrayList getSelectedSids(JSONObject selectedSidsJson,JSONObject cvcFilter,
			JSONObject rvcFilter, String resultTableName, Long generationId,
			String srcTableName, String domainName, String isIntersect,AbstractListener listener,Hashtable params, AdventNetResourceBundle rb) {
		ArrayList selectedSidList = new ArrayList();
	    try {
	    	Boolean isTempTableResult = Boolean.FALSE;
	    	String tableKey = "OBJECT_GUID";
	    	ArrayList tableNames = new ArrayList();
	    	// The listener's base table is listed first; DB-level filter building receives this
	    	// list, and the join loop further down skips the base table by name.
	    	if(listener != null) {
	    		tableNames.add(listener.baseTableName);
	    	}
	    	if(ReportHandler.useTableName(resultTableName)) {
				String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				if(tempTableName != null) {
					isTempTableResult = Boolean.TRUE;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
	    	}
    		// Replication status results join on UNIQUE_ID even without a temporary table.
    		if("ADSMReplStatusResult".equalsIgnoreCase(resultTableName)) {
    			tableKey = "UNIQUE_ID";
    		}
	        // getBoolean throws when checkAllUsers is absent, so every selection JSON must carry
	        // it; the exception lands in the catch and an empty list is returned.
	        Boolean isCheckAllUsers = selectedSidsJson.getBoolean("checkAllUsers");
	        if(isCheckAllUsers) {
	            Criteria crit = null;
	            if(!isTempTableResult) {
	                crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
	            }
	            JSONArray deSelectedSidsArray = selectedSidsJson.getJSONArray("deSelectedSids");
	            boolean excludeNevLog = false, excludeDisabled = false, excludeNotSet = false;
	            // Exclusion flags come from the CVC filter's multiple-input options, matched by
	            // label ignoring case; Boolean.valueOf gives true only for the text true in any
	            // case, so any other value clears the flag.
	            if(cvcFilter != null) {
	                rb = (AdventNetResourceBundle) cvcFilter.get("resourceBundle");
	                AdmpInput admpInput = new AdmpInput(cvcFilter);
	                if(admpInput != null && admpInput.getIsMultiple()) {
	                    for(FcOption fcOption:admpInput.getMultipleInput()) {
	                        if(fcOption.getLabel().equalsIgnoreCase("excludedisabled")){
	                            excludeDisabled = Boolean.valueOf(fcOption.getValue());
	                        }
	                        else if(fcOption.getLabel().equalsIgnoreCase("excludeneverlogon")) {
	                            excludeNevLog = Boolean.valueOf(fcOption.getValue());
	                        }
	                        else if(fcOption.getLabel().equalsIgnoreCase("excludeNotSet")) {
	                            excludeNotSet = Boolean.valueOf(fcOption.getValue());
	                        }
	                    }
	                }
	            }
	            // RVC flags are read after the CVC ones, so the RVC value wins when both supply a
	            // flag: CVC excludedisabled true and RVC false leaves excludeDisabled false.
	            if(rvcFilter != null && rvcFilter.get("reportResultFilter")!=null)
	            {
	                JSONObject reportResultFilter = (JSONObject)rvcFilter.get("reportResultFilter");
	                if(reportResultFilter.has("excludedisabled")) {
	                    excludeDisabled = (Boolean) reportResultFilter.get("excludedisabled");
	                }
	                if(reportResultFilter.has("excludeneverlogon")) {
	                    excludeNevLog =  (Boolean) reportResultFilter.get("excludeneverlogon");
	                }
	                if(reportResultFilter.has("excludeNotSet")) {
	                    excludeNotSet = (Boolean) reportResultFilter.get("excludeNotSet");
	                }
	            }
	            // Deselected ids are applied as a criterion on tableKey, so with a temporary table
	            // they are compared with UNIQUE_ID, not OBJECT_GUID.
	            String deSelectedSids[] = FcJSONUtility.getStringArray(deSelectedSidsArray);
	            if(deSelectedSids != null && deSelectedSids.length > 0) {
	                if(crit!= null) {
	                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, tableKey), deSelectedSids, 9));
	                } else {
	                    crit = new Criteria(Column.getColumn(resultTableName, tableKey), deSelectedSids, 9);
	                }
	            }
	            // The listener's result filter is built from the RVC filter itself wrapped in
	            // ReportReqParams, and is added only when both a listener and an RVC filter exist.
	            if(listener != null && rvcFilter != null ) 
	            {
	                if(crit != null) 
	                {
	                    crit = crit.and(listener.getReportResultFilterCriteria(new ReportReqParams(rvcFilter), null));
	                }
	                else 
	                {
	                    crit = listener.getReportResultFilterCriteria(new ReportReqParams(rvcFilter), null);
	                }
	            }
	            
	            String isMemberOfOrMembers = "";
	            if(params != null) {
	            	Integer oldReportId = (Integer) params.get("oldReportId");
	            	// Custom reports add a multi-DC criterion computed from the generation, the
	            	// old report id and the objectId in params, using the bundle taken from
	            	// cvcFilter when one was given.
	            	if(oldReportId != null && CustomReportUtil.isCustomReport(oldReportId)) {
	            		Integer objectId = (Integer) params.get("objectId");
						Criteria multiDCCriteria = CustomReportResultUtil.getMultiDCReportFilterCriteria(null, generationId, oldReportId, objectId, rb);
	            		if(multiDCCriteria != null){
	            			if(crit != null) {
	            				crit = crit.and(multiDCCriteria);
	            			}
	            			else {
	            				crit = multiDCCriteria;
	            			}
	            		}
	            	
	            	}
	            	JSONObject dbFilterDetails = null;
		    		if(params.get("dbFilterDetails") != null) {
		    			dbFilterDetails = (JSONObject) params.get("dbFilterDetails");
		    		}
		    		// DB-level filters come from the filters array of dbFilterDetails, which the
		    		// request overload stores in params. getDBlevelFilterCriteria also returns
		    		// isMemberOfOrMembers, which later picks the linked-attribute join column.
		    		JSONArray dbFilters = (dbFilterDetails == null) ? null : dbFilterDetails.getJSONArray("filters");
		    		Criteria dbFilterCriteria = null;
		    		HashMap dbCriteriaMap = null;
		    		HashMap memberBasedCriteriaMap = new HashMap();
		    		if(dbFilters != null && !dbFilters.isEmpty() ) {
		    			dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
		    			dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
		    			isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
		    			// When crit exists, a null DB criterion is skipped; when crit is null it
		    			// takes the DB criterion as is, which may itself be null.
		    			if(crit != null) {
		    				if(dbFilterCriteria != null ) {
		    					crit = crit.and(dbFilterCriteria);
		    				}
		    			}
		    			else {
		    				crit = dbFilterCriteria;
		    			}
		    			memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
		    			memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
		    		}
	            }
	            SelectQuery sq = null;
	            // With isIntersect equal to true, ignoring case, the query reads from a derived
	            // table built by getIntersectSubquery over OBJECT_GUID and aliased with the result
	            // table's name, which the later column references use.
	            if(isIntersect != null && isIntersect.equalsIgnoreCase("true")) {
	            	SelectQuery intersectQuery = ReportResultUtil.getIntersectSubquery(new ReportReqParams(rvcFilter), resultTableName, generationId,"OBJECT_GUID");
	            	sq = new SelectQueryImpl(new DerivedTable(resultTableName, intersectQuery));
	            	sq.addSelectColumn(Column.getColumn(resultTableName, "*"));
	            }
	            else 
	            {
		            sq = new SelectQueryImpl(Table.getTable(resultTableName));
		            sq.addSelectColumn(Column.getColumn(resultTableName, "*"));
		            // Rows are collected from srcTableName further down, so the source table is
		            // joined on tableKey and its key column selected.
		            sq.addSelectColumn(Column.getColumn(srcTableName, tableKey));
		            sq.addJoin(new Join(Table.getTable(resultTableName), Table.getTable(srcTableName), new String[]{tableKey}, new String[]{tableKey}, 2));
		            if(isTempTableResult) {
		            	sq.addSelectColumn(Column.getColumn(srcTableName, "OBJECT_GUID"));
		            }
		            else if(tableKey.equalsIgnoreCase("OBJECT_GUID") && sq.getSelectColumns().contains(Column.getColumn(srcTableName, "UNIQUE_ID"))){
		            	sq.addSelectColumn(Column.getColumn(srcTableName, "UNIQUE_ID"));
		            }
		            // The domain and the three exclusion conditions test columns of srcTableName
		            // and are added only on this joined path; each is anded onto crit, or starts
		            // it when crit is null.
		            if(domainName != null) {
		                Criteria joinCriteria = new Criteria (Column.getColumn(srcTableName, "DOMAIN_NAME"), domainName, 0);
		                if(crit != null) {
		                    crit = crit.and(joinCriteria);
		                } else {
		                    crit =joinCriteria;
		                }
		            }
		            // Each exclusion compares a source column with a fixed stored value:
		            // LAST_LOGON_TIME with "0", ACCOUNT_STATUS with the stored Disabled label key,
		            // and LCS_ENABLED with "-".
		            if(excludeNevLog) {
		                Criteria joinCriteria = new Criteria (Column.getColumn(srcTableName, "LAST_LOGON_TIME"), "0", 1);
		                if(crit != null) {
		                    crit = crit.and(joinCriteria);
		                } else {
		                    crit =joinCriteria;
		                }
		            }
		            if(excludeDisabled) {
		                Criteria joinCriteria = new Criteria (Column.getColumn(srcTableName, "ACCOUNT_STATUS"), "admp.reports.user.customized_column_values.Disabled", 1);
		                if(crit != null) {
		                    crit = crit.and(joinCriteria);
		                } else {
		                    crit =joinCriteria;
		                }
		            }
		            if(excludeNotSet) {
		                Criteria joinCriteria = new Criteria (Column.getColumn(srcTableName, "LCS_ENABLED"), "-", 1);
		                if(crit != null) {
			                crit = crit.and(joinCriteria);
		                } else {
		                    crit =joinCriteria;
		                }
		            }
		            // The multi-DC step runs last and receives the whole combined crit; whatever
		            // it returns becomes the query's criteria.
		            if(listener != null && listener.isMultiDC()){
	            		crit = listener.getMultiDCReportFilterCriteria(crit, generationId);
	            	}
		            sq.setCriteria(crit);
	            }
	            // For old report id 24, ADSMUserAccountDetails is added to the join list once.
	            if(params != null && (Integer)params.get("oldReportId") == 24) {
	    			if(!tableNames.contains("ADSMUserAccountDetails")){
	    				tableNames.add("ADSMUserAccountDetails");
	    			}	
				}
	        	// Every listed table except the listener's base table is joined from the base
	        	// table on tableKey, and only when a listener exists. No joins are added while the
	        	// query's table list contains ADSMLinkedAttrMemberDetails. For that table the
	        	// far-side column is BACKLINK_OBJECT_ID when the DB filter reported memberOf, and
	        	// FRONTLINK_OBJECT_ID otherwise.
	        	for(int i=0; i < tableNames.size();i++) {
	        		String tableName = (String) tableNames.get(i);
	        		if(!sq.getTableList().contains("ADSMLinkedAttrMemberDetails") && listener != null){
	        			if( !(listener.baseTableName != null && tableName.equalsIgnoreCase(listener.baseTableName))) {
			        		String tableJoinKey = tableKey;
			        		if(tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
			        			if(isMemberOfOrMembers.equalsIgnoreCase("memberOf")) { //No I18N
			    					tableJoinKey = "BACKLINK_OBJECT_ID";
			    				}
			    				else {
			    					tableJoinKey = "FRONTLINK_OBJECT_ID";
			    				}
			        		}
			        		Join join = new Join(Table.getTable(listener.baseTableName), Table.getTable(tableName), new String[]{tableKey}, new String[]{tableJoinKey}, 1);
		        			if(!tableName.equalsIgnoreCase("ADSMReplErrorDetails")){
			        			sq.addJoin(join);
		        			}
	        			}
	        		}
	        	}
	        	// Rows are collected from srcTableName, except for CSV report results, whose GUIDs
	        	// are read from the ADSMCSVReportResult rows themselves.
	        	String queryTable = srcTableName;
	        	if(resultTableName.equalsIgnoreCase("ADSMCSVReportResult")){
	        		queryTable = "ADSMCSVReportResult";
	        	}
	            DataObject obj = CommonUtil.getPersistence().get(sq);
	            Iterator it = obj.getRows(queryTable);
	            while(it.hasNext()) {
	                Row row = (Row)it.next();
	                // A linear contains check drops repeats, so a GUID reached through several
	                // joined rows appears once, in first-seen order.
	                if(!selectedSidList.contains(row.get("OBJECT_GUID"))) {
						selectedSidList.add(row.get("OBJECT_GUID"));
	            	}
	            }
	        } 
	        else {
	            JSONArray selectedSidsArray = selectedSidsJson.getJSONArray("selectedSids");
	            String selectedSids[] = FcJSONUtility.getStringArray(selectedSidsArray);
	            if(selectedSids != null) {
	                // With no domain and no temporary table the given ids are copied as they are,
	                // with no database read, so ids absent from the result are kept. With either
	                // one present, the ids are looked up and only matching rows come back.
	                if(domainName == null && !isTempTableResult) {
	                    for(int index = 0;index<selectedSidsArray.length(); index++) {
	                        selectedSidList.add(selectedSidsArray.get(index));
	                    }
	                } else {
	                    // Example: selectedSids [a, b] with domain D and no temporary table gives
	                    // a tableKey criterion with [a, b], anded with REPORT_GENERATION_ID for
	                    // the generation and with srcTableName.DOMAIN_NAME against D.
	                    Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), selectedSids, 8);
	                    if(!isTempTableResult) {
		                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0));
	                    }
	                    if(domainName != null) {
		                    crit = crit.and(new Criteria (Column.getColumn(srcTableName, "DOMAIN_NAME"), domainName, 0));
	                    }
	                    SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
	                    sq.addSelectColumn(Column.getColumn(resultTableName, "*"));
	                    sq.addJoin(new Join(Table.getTable(resultTableName), Table.getTable(srcTableName), new String[]{tableKey}, new String[]{tableKey}, 2));
	                    sq.addSelectColumn(Column.getColumn(srcTableName, tableKey));
	                    if(isTempTableResult) {
	                    	sq.addSelectColumn(Column.getColumn(srcTableName, "OBJECT_GUID"));
	                    }
	                    // CSV results also need UNIQUE_ID selected from the source table; in this
	                    // branch rows are always read from srcTableName.
	                    if(resultTableName.equalsIgnoreCase("ADSMCSVReportResult")){
	        	        	sq.addSelectColumn(Column.getColumn(srcTableName, "UNIQUE_ID"));
	                    }
	                    sq.setCriteria(crit);
	                    DataObject obj = CommonUtil.getPersistence().get(sq);
	                    Iterator it = obj.getRows(srcTableName);
	                    while(it.hasNext()) {
	                        Row row = (Row)it.next();
	                        Object rowValue = row.get("OBJECT_GUID");
	                        if(!selectedSidList.contains(rowValue)) {
	                            selectedSidList.add(rowValue);
	                        }
	                    }
	                }
	            }
	        }
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    return selectedSidList;
	}
	
}
