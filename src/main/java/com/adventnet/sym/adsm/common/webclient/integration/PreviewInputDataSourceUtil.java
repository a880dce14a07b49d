/*
 * Keeps preview copies of integration data-source records for automations and serves them to
 * callers. Two stores are shared: one tracking row per automation in
 * ADSMIntegrationPreviewReportDetails, and a dynamic preview table whose name AutomationUtil
 * builds from automation id, config id and config type. addPreviewGenerationDetails inserts an
 * incomplete tracking row, updateLastGenerationTime marks it complete, and
 * isPreviewReportCompleted and getPreviewReportLastGeneratedTime read it back; the remove and
 * delete methods drop the row, the table or both. getColumnArrayWithUniqueAttr describes the
 * columns for a data-source type, and getPreviewHCMReportResultRows uses that description to read
 * the preview table and filter rows in memory through isConditionSatisfies. Each method that
 * touches the database catches Exception, prints it and returns its default value.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers and no fields, so all state between calls lives in the two database stores.
 */
public class PreviewInputDataSourceUtil {

	/**
	 * Starts tracking a new generation: drops the table of the previously recorded config,
	 * replaces the tracking row, and leaves IS_COMPLETED false until updateLastGenerationTime
	 * runs.
	 */
	public static void addPreviewGenerationDetails(Long automationId, int configId, String configType){
		try {
			// An id of -1 records nothing; a null id throws inside the try and is only printed.
			if(automationId.equals(-1L)){
				return;
			}
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMIntegrationPreviewReportDetails", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMIntegrationPreviewReportDetails", criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("ADSMIntegrationPreviewReportDetails");
				// The stored config, not the arguments, names the table to drop, so a table built
				// under an earlier config is removed even when the config has changed.
				int oldConfigId=(Integer)row.get("CONFIG_ID");
				String oldConfigType=(String)row.get("CONFIG_TYPE");
				String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(automationId, oldConfigId, oldConfigType);
				if (DynamicTableUtil.isTableExists(reportPreviewTableName)) {
					DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
				}
			}
			// Deleting before the insert below leaves exactly one tracking row for this automation
			// id, whether or not one existed before.
			CommonUtil.getPersistence().delete(criteria);
			
			dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMIntegrationPreviewReportDetails");
			row.set("AUTOMATION_ID", automationId);
			row.set("CONFIG_ID", configId);
			row.set("CONFIG_TYPE", configType);
			// While this stays false, isPreviewReportCompleted returns false for the automation.
			row.set("IS_COMPLETED", false);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the automation's tracking row complete and stores the generation time; it assumes
	 * addPreviewGenerationDetails already inserted that row, since it only updates.
	 */
	public static void updateLastGenerationTime(Long automationId, int configId, String configType, String lastGeneratedTime){
		try {
			if(automationId.equals(-1L)){
				return;
			}
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMIntegrationPreviewReportDetails", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMIntegrationPreviewReportDetails", criteria);
			Row row = dataObject.getFirstRow("ADSMIntegrationPreviewReportDetails");
			row.set("IS_COMPLETED", true);
			row.set("MODIFIED_TIME", lastGeneratedTime);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Unlike addPreviewGenerationDetails, the table to drop is named from the arguments rather
	 * than from the stored row, so the caller must pass the config the table was built with.
	 */
	public static void removePreviewGenerationDetails(Long automationId, int configId, String configType){
		try {
			if(automationId.equals(-1L)){
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSMIntegrationPreviewReportDetails", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
			
			String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(automationId, configId, configType);
			if (DynamicTableUtil.isTableExists(reportPreviewTableName)) {
				DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For every automation bound to this config, drops that automation's preview row and table
	 * when the existing preview table lacks any column listed in columnArray.
	 */
	public static void checkAndRemovePreviewGenerationDetails(Integer configId, String configType, JSONArray columnArray){
		try {
			boolean isDBDatasource = configType.equalsIgnoreCase("mssql") || configType.equalsIgnoreCase("oracle");
			ArrayList<Long> automationIds = getAutomationIds(configId, configType);
			
			Hashtable<Long, String> paramIdVsDBNames = new Hashtable<Long, String>();
			for(int autoIndex = 0; autoIndex < automationIds.size(); autoIndex++){
				// The id-to-name map is loaded once, on the first automation, and only for non-DB
				// sources; all automations share one config, so the map is reused. With no
				// automations it is never loaded.
				if (autoIndex == 0 && !isDBDatasource) {
					paramIdVsDBNames = ADMPExternalHCMUtil.getAllColumnIdVsNames(configId);
				}
					
				Long automationId = automationIds.get(autoIndex);
				
				String previewTableName = AutomationUtil.getPreviewHCMReportTableName(automationId, configId, configType);
				if (DynamicTableUtil.isTableExists(previewTableName)) {
					
					List columnsInDb = MetaDataUtil.getTableDefinitionByName(previewTableName).getColumnNames();
				
					for(int index = 0; index < columnArray.length(); index ++ ){
						JSONObject colObj = columnArray.getJSONObject(index);
						// Example: a DB entry {"dbColumnName":"DEPT"} is checked as DEPT, while a
						// non-DB entry {"paramId":"12"} is checked as the name stored under key 12
						// in the map.
						String columnName = isDBDatasource ? colObj.getString("dbColumnName") : paramIdVsDBNames.get(Long.parseLong(colObj.getString("paramId")));
						if(!columnsInDb.contains(columnName)){
							removePreviewGenerationDetails(automationId, configId, configType);
							// One missing column is enough; breaking avoids calling the removal
							// again for the same automation.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the preview table for the schedule's first mapping row only; the tracking row in
	 * ADSMIntegrationPreviewReportDetails is left in place.
	 */
	public static void deleteIntegrationPreviewTable(Long scheduleId, Long automationId){
		try {
			Criteria criteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", criteria);
			
			Iterator itr = dataObj.getRows("TPIntegrationScheduleMapping");
			if (itr.hasNext()) {
				Row row = (Row) itr.next();
				String configType = (String) row.get("CONFIG_TYPE");
				// Mapping rows store DB sources as DB; the value becomes mssql before the table
				// name is built, the reverse of the conversion in getAutomationIds.
				configType = configType.equalsIgnoreCase("DB") ? "mssql":configType;
				int configId = (Integer)row.get("CONFIG_ID");
				
				String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(automationId, configId, configType);
				if (DynamicTableUtil.isTableExists(reportPreviewTableName)) {
					DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when an IS_COMPLETED false row exists for the automation; no row at all,
	 * an id of -1 or an error all give true. configId and configType play no part in the query.
	 */
	public static Boolean isPreviewReportCompleted(Long automationId, int configId, String configType) {
		
		boolean isProcessCompleted = true;
		
		try{
			if(automationId.equals(-1L)){
				return isProcessCompleted;
			}
			
			String tableName = "ADSMIntegrationPreviewReportDetails";
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_COMPLETED"), false,QueryConstants.EQUAL));
			
			DataObject  dataObject = CommonUtil.getPersistence().get(tableName, crit);

			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows(tableName);
				if (itr.hasNext()) {
					isProcessCompleted = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isProcessCompleted;
	}
	
	/**
	 * Returns the MODIFIED_TIME of the completed row matching all four keys, formatted with the
	 * login's date format; the string "false" comes back when no such row exists or on error, so
	 * callers compare against that text.
	 */
	public static String getPreviewReportLastGeneratedTime(Long loginId, Long automationId, int configId, String configType) {
		
		String lastGeneratedAt = "false";
		
		try{
			String tableName = "ADSMIntegrationPreviewReportDetails";
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(tableName, "CONFIG_TYPE"), configType, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_COMPLETED"), true, QueryConstants.EQUAL));
			
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);

			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(tableName);
				Long time = (Long) row.get("MODIFIED_TIME");
				lastGeneratedAt = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return lastGeneratedAt;
	}
	
	/**
	 * Builds column descriptors (DB_COLUMN, DISPLAY_FORMAT, IS_PRIMARY) for the data-source type,
	 * merging in primary keys; any type not named below is handled by ADMPExternalHCMUtil.
	 */
	public static JSONArray getColumnArrayWithUniqueAttr(int configId, String dataSourceType, Boolean useLimitedColumnsForUI){
		
		JSONArray columnArray = new JSONArray();
		
		try{
			JSONArray pkArray = new JSONArray();
			
			if(dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")){
				columnArray = DBDataSourceUtil.getMappedAttrWithDBColumn(configId);
				
				Hashtable configData = DBDataSourceUtil.getConfigDetails(configId);
				// INPUT_TABLE_NAME wins over TABLE_NAME when the config holds both.
				String sqlTableName = (String) (configData.containsKey("INPUT_TABLE_NAME") ? configData.get("INPUT_TABLE_NAME") : configData.get("TABLE_NAME"));
				ArrayList pkList = DBInputDataSource.getInstance(configId).getDBPrimaryKeys(sqlTableName);
				
				for(int index = 0; index < pkList.size(); index++){
					String primaryAttrName = (String)pkList.get(index);
					JSONObject pkObj = new JSONObject();
					// Every key from the database gets a synthesized descriptor with DATA_TYPE 1
					// and its own name as both column and display name.
					pkObj.put("DATA_TYPE", 1).put("DB_COLUMN", primaryAttrName).put("DISPLAY_FORMAT", primaryAttrName).put("IS_PRIMARY", true);
					pkArray.put(pkObj);
				}
			}else if(dataSourceType.equalsIgnoreCase("workday")){
				
				columnArray = WorkdayUtil.getMappedAttrWithDBColumn(configId);
				
				JSONObject pkObj = new JSONObject();
				pkObj.put("DATA_TYPE", 1).put("DB_COLUMN", PreviewInputDataSource.WORKDAY_PRIMARY_COLUMN).put("DISPLAY_FORMAT", "WID").put("IS_PRIMARY", true);
				pkArray.put(pkObj);
			}else if(dataSourceType.equalsIgnoreCase("zPeople")){
				
				columnArray = ZPeopleUtil.getMappedAttrWithDBColumn(configId);
				
				JSONObject pkObj = new JSONObject();
				pkObj.put("DATA_TYPE", 1).put("DB_COLUMN", PreviewInputDataSource.ZPEOPLE_PRIMARY_COLUMN).put("DISPLAY_FORMAT", "EmployeeID").put("IS_PRIMARY", true);
				pkArray.put(pkObj);
			}else if(dataSourceType.equalsIgnoreCase("ultipro")){
				
				columnArray = UltiproUtil.getMappedAttrWithDBColumn(configId);
				
				JSONObject pkObj = new JSONObject();
				pkObj.put("DATA_TYPE", 1).put("DB_COLUMN", PreviewInputDataSource.ULTIPRO_PRIMARY_COLUMN).put("DISPLAY_FORMAT", "EmployeeId").put("IS_PRIMARY", true);
				pkArray.put(pkObj);
			}
			else if(dataSourceType.equalsIgnoreCase("bambooHR")){
				
				columnArray = BambooHRUtil.getMappedAttrWithDBColumn(configId);
				
				JSONObject pkObj = new JSONObject();
				pkObj.put("DATA_TYPE", 1).put("DB_COLUMN", PreviewInputDataSource.BAMBOO_PRIMARY_COLUMN).put("DISPLAY_FORMAT", "Employee_ID").put("IS_PRIMARY", true);
				pkArray.put(pkObj);
			}
			else if (dataSourceType.equalsIgnoreCase("integratedCSV")) {

				columnArray = CSVDataSourceUtil.getMappedAttrColumns(configId);
				
				JSONObject pkObj = new JSONObject();
				// Only the first primary attribute is used; its database column is derived from
				// the upper-cased attribute name, while the display keeps the original case.
				String colName = (String)((JSONObject)ADMPExternalHCMUtil.getPrimaryAttribDetails(configId).get(0)).get("primaryAttrName");
				pkObj.put("DATA_TYPE", 1).put("DB_COLUMN", ADMPExternalHCMUtil.getDBSpecificColumnName(colName.toUpperCase())).put("DISPLAY_FORMAT", colName).put("IS_PRIMARY", true);
				pkArray.put(pkObj);
			}
			else{
				columnArray = ADMPExternalHCMUtil.getMappedAttrWithDBColumn(configId);
				pkArray = ADMPExternalHCMUtil.getPrimaryAttrWithDBColumn(configId);
			}
			
			// Mapped columns that match a key, ignoring case, are flagged IS_PRIMARY and that key
			// is removed, so pkArray ends up holding only keys with no matching mapped column.
			JSONArray refinedArray = new JSONArray();
			for(int index = 0; index < columnArray.length(); index++){
				JSONObject columnDetails = (JSONObject) columnArray.get(index);
				String dbColumnName = columnDetails.getString("DB_COLUMN");
					
				for(int pkIndex = 0; pkIndex < pkArray.length(); pkIndex++){
					String pkDBColumnName = pkArray.getJSONObject(pkIndex).getString("DB_COLUMN");
					
					if(dbColumnName.equalsIgnoreCase(pkDBColumnName)){
						columnDetails.put("IS_PRIMARY", true);
						pkArray.remove(pkIndex);
						break;
					}
				}
				refinedArray.put(columnDetails);
				// In limited mode the loop stops after the fifth column (index 4), so keys
				// matching later columns are neither flagged nor removed from pkArray.
				if(index == 4 && useLimitedColumnsForUI){
					break;
				}
			}
			columnArray = refinedArray;
			
			// Full mode returns only mapped columns; keys left in pkArray are not appended.
			if (!useLimitedColumnsForUI) {
				return columnArray;
			}
			
			// Example: two unmatched keys and five refined columns give the two keys followed by
			// the first three columns; with no unmatched keys the refined list is returned
			// unchanged.
			if(!pkArray.isEmpty()){
				JSONArray columnArrayWithPK = new JSONArray();
				
				//Primary keys first, then mapped columns, at most five in total
				for(int pkIndex = 0; pkIndex < pkArray.length() && columnArrayWithPK.length() <= 4; pkIndex++){
					columnArrayWithPK.put(pkArray.get(pkIndex));
				}
				
				for(int index = 0; index < columnArray.length() && columnArrayWithPK.length() <= 4; index++){
					columnArrayWithPK.put(columnArray.get(index));
				}
				columnArray = columnArrayWithPK;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// On an exception, whatever columnArray held at that point is returned, which may be a raw
		// unrefined list.
		return columnArray;
	}
	
	/**
	 * Reads every row of the automation's preview table, keeps those passing the criteria and
	 * search text, and returns each as a HashMap from DISPLAY_FORMAT to value. startIndex only
	 * decides whether rows are sorted.
	 */
	public static ArrayList getPreviewHCMReportResultRows(Long automationId, int configId, String configType, String searchTxt, JSONArray criteriaArray, int startIndex, int range){
		
		ArrayList resultList = new ArrayList();
				
		try {
			JSONArray columnArray = getColumnArrayWithUniqueAttr(configId, configType, false);
			HashMap<String, JSONObject> columnMap = new HashMap<String, JSONObject>();
			boolean isCustom = false;
			for(int index = 0; index < columnArray.length(); index++){
				JSONObject columnDetails = (JSONObject) columnArray.get(index);
				String key = columnDetails.getString("DISPLAY_FORMAT");
				// Once any column carries PARAM_ID, it and every later column are keyed by
				// PARAM_ID instead of DISPLAY_FORMAT, and criteria then name columns by attribId.
				if(isCustom || columnDetails.has("PARAM_ID") ){
					isCustom = true;
					key = columnDetails.get("PARAM_ID").toString();
				}
				columnMap.put(key, columnDetails);
			}
						
			String previewTableName = AutomationUtil.getPreviewHCMReportTableName(automationId, configId, configType);
			SelectQuery query = new SelectQueryImpl(Table.getTable(previewTableName));
			
			// Any startIndex other than -1 sorts ascending by the first column flagged IS_PRIMARY.
			if (startIndex != -1) {
				for (int index = 0; index < columnArray.length(); index++) {
					JSONObject columnObj = columnArray.getJSONObject(index);
					if (columnObj.getBoolean("IS_PRIMARY")) {
						String dbColumnName = columnObj.getString("DB_COLUMN"); //No I18N
						query.addSortColumn(new SortColumn(Column.getColumn(previewTableName, dbColumnName), true));
						break;
					}
				}
			}
			// Selecting all columns lets any DB_COLUMN in columnMap be read from each row.
			query.addSelectColumn(Column.getColumn(previewTableName, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			Iterator it = dataObject.getRows(previewTableName);
			while(it.hasNext()){
				Row row = (Row)it.next();
				if(isConditionSatisfies(row, criteriaArray, columnMap, searchTxt, isCustom)){
					
					HashMap resultRow = new HashMap();
					// Two columns with the same DISPLAY_FORMAT collapse into a single entry in the
					// result row.
					for(JSONObject columnObj : columnMap.values() ){
						String dbColumn = columnObj.getString("DB_COLUMN");
						String displayColumnName = columnObj.getString("DISPLAY_FORMAT");
						
						resultRow.put(displayColumnName , row.get(dbColumn) ) ;
					}
					
					resultList.add(resultRow);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Evaluates each criterion left to right against a running result that starts true, then
	 * applies the search text; there is no precedence, so A and B or C is read as (A and B) or C.
	 * An exception stops evaluation and the value reached so far is returned.
	 */
	private static boolean isConditionSatisfies(Row recordRow, JSONArray criteriaArray, HashMap<String, JSONObject> columnMap, String searchTxt, boolean isCustom){
		
		boolean satisfied = true;
		
		try {
			for(int i=0; i<criteriaArray.length(); i++) {
				
				JSONObject colFilter = new JSONObject((String)criteriaArray.get(i));
	
				String matchCritID = String.valueOf(colFilter.get("matchCriteriaId"));
	
				JSONObject componentVals = (JSONObject)colFilter.get("componentVals");
				// Match ids in this list ignore componentVals and compare against an empty value.
				if(AutomationUtil.matchCriteriaIdsWithNoComponent.contains(matchCritID)){
					componentVals = new JSONObject();
				}
				// value is preferred, then expiryValue, else the empty string.
				String conditionValue = componentVals.has("value") ? (String) componentVals.get("value") : componentVals.has("expiryValue") ? (String) componentVals.get("expiryValue"):"";
				
				// Text that java.net.URL accepts is URL-decoded; other text has escaping undone,
				// for example say \"hi\" becomes say "hi" and a doubled backslash becomes one.
				if(isValidURL(conditionValue)){
					conditionValue = URLDecoder.decode(conditionValue,"UTF-8");
				}
				else{
					conditionValue = conditionValue.replace("\\\\", "\\").replace("\\\"", "\"");
				}
				
				int matchCriteria = Integer.parseInt(matchCritID);
				
				// columnMap is keyed by DISPLAY_FORMAT for non-custom columns, so a filter's
				// dbColumnName must equal that display name to be found.
				String key = isCustom ? colFilter.get("attribId").toString() : colFilter.getString("dbColumnName"); //No I18N
				
				String dbColumnName = columnMap.get(key).getString("DB_COLUMN");
		
				String givenValue = (String) recordRow.get(dbColumnName);
				
	
				// Component id 151 routes the comparison through the date-time check; every other
				// id uses the general check.
				Long componentId =(long)colFilter.getInt("componentId");			
				// Any processMatchCriteria other than or is treated as and; an or step that
				// follows a true running result stays true.
				if(((String)colFilter.get("processMatchCriteria")).equalsIgnoreCase("or")){ //No I18N
					if(componentId.equals(151L)){
						satisfied = satisfied || InputDataSource.processSingleConditionForDateTime(matchCriteria,givenValue,conditionValue);
					}else{
						satisfied = satisfied || InputDataSource.processSingleCondition(matchCriteria,givenValue,conditionValue);
					}
				}else{
					boolean processCriteria = false;
					if(componentId.equals(151L)){
						processCriteria = InputDataSource.processSingleConditionForDateTime(matchCriteria,givenValue,conditionValue);
					}else{
						processCriteria = InputDataSource.processSingleCondition(matchCriteria,givenValue,conditionValue);
					}
					satisfied = satisfied && processCriteria;
				}
			}
			
			// Search is skipped for null, empty or "*"; otherwise it becomes a case-insensitive
			// substring test, with Pattern.quote keeping characters such as . or * literal.
			if(!(searchTxt == null || searchTxt.isEmpty() || searchTxt.equals("*") )){
				searchTxt = "^.*" + Pattern.quote(searchTxt.toLowerCase()) + ".*$";

				boolean isSearchCritSatisfied = false;
				for(JSONObject obj : columnMap.values()) {
					String value = (String) recordRow.get(obj.getString("DB_COLUMN"));
					// Null values are skipped; the row passes when at least one column contains
					// the text.
					if(value == null){
						continue;
					}
					
					value = value.toLowerCase();
					
					boolean containsValue = value.matches(searchTxt);
					isSearchCritSatisfied = isSearchCritSatisfied || containsValue;
				}
				
				satisfied = satisfied && isSearchCritSatisfied;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return satisfied;
	}
	
	/**
	 * True only when java.net.URL accepts the string, which needs a known protocol such as http;
	 * plain text and the empty string give false.
	 */
	private static boolean isValidURL(String urlStr){
	    try {
	        new URL(urlStr);
	        return true;
	    } catch (MalformedURLException e) {
	        return false;
	    }
	}
	
	//Maps the UI match criteria id to its internal code; unknown ids are returned unchanged
	public static int getMickeyMatchCriteria(int matchCriteria){

		// Several ids share a target (1 and 4 give 0, 3 and 5 give 1), so the mapping cannot be
		// reversed; for example 2 returns 12.
		switch(matchCriteria){
		case 1:
			matchCriteria = 0;
			break;
		case 2:
			matchCriteria = 12;
			break;
		case 3:
			matchCriteria = 1;
			break;
		case 4:
			matchCriteria = 0;
			break;
		case 5:
			matchCriteria = 1;
			break;
		case 6:
			matchCriteria = 10;
			break;
		case 7:
			matchCriteria = 11;
			break;
		case 8:
			matchCriteria = 2;
			break;
		case 9:
			matchCriteria = 13;
			break;
		case 10:
			matchCriteria = 7;
			break;
		case 11:
			matchCriteria = 6;
			break;
		case 12:
			matchCriteria = 5;
			break;
		case 13:
			matchCriteria = 4;
			break;
		}
		return matchCriteria;
	}

	/**
	 * Lists the automations whose schedules map to this config; mssql and oracle are stored as DB
	 * in the mapping table, so they are converted first. On error the list gathered so far is
	 * returned.
	 */
	public static ArrayList<Long> getAutomationIds(Integer configId, String configType){
		
		ArrayList<Long> automationIds = new ArrayList<Long>();
		
		try {
			configType = (configType.equalsIgnoreCase("mssql") || configType.equalsIgnoreCase("oracle")) ? "DB":configType;//No I18N
			SelectQuery sq = new SelectQueryImpl(new Table("ADSMAutomation"));
			sq.addSelectColumn(new Column("ADSMAutomation","AUTOMATION_ID"));//No I18N
			sq.addSelectColumn(new Column("ADSMAutomation","SCHEDULE_ID"));//No I18N
			sq.addSelectColumn(new Column("TPIntegrationScheduleMapping","CONFIG_ID"));//No I18N
			
			Join join = new Join(new Table("ADSMAutomation"),new Table("TPIntegrationScheduleMapping"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},2);//No I18N
			Criteria criteria=  new Criteria(Column.getColumn("TPIntegrationScheduleMapping","CONFIG_ID"),configId,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping","CONFIG_TYPE"),configType,QueryConstants.EQUAL));
			sq.addJoin(join);
			sq.setCriteria(criteria);
			
			DataObject dataObj=CommonUtil.getPersistence().get(sq);
			Iterator itr = dataObj.getRows("ADSMAutomation");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				automationIds.add((Long) row.get("AUTOMATION_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return automationIds;
	}
}
