package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZPeopleInputDataSource extends InputDataSource {

	private static java.util.logging.Logger out = Logger.getLogger("WFLogger");
	private static java.util.logging.Logger logger = Logger.getLogger(ZPeopleInputDataSource.class.getName());

	String syncType;
	final String primaryColumn = "employee_id";
	Long scheduleId;
	int configId;
	Long dataSourceHistoryId;
	DataObject integAdvncCriteriaObj = null;
	ArrayList<HashMap> parsedUsersList;
	boolean lastReadSucceeded = false;
	Hashtable mappingData;
	String domainName = "";
	String External_DS_Column = "employee_id";

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	private ScheduledRequest robo = null;
	ArrayList<Hashtable> modifiedRecords = new ArrayList<Hashtable>();
	ArrayList<Hashtable> newlyReceivedRecords = new ArrayList<Hashtable>();
	ArrayList<Hashtable> recordsSatisfiedAdvncCriteria = new ArrayList<Hashtable>();


	@Override
	public boolean canProceedToRead(String syncType) {
		 return checkMandatoryAttribMapping(syncType, configId, "ZohoIntegAttrMapping", robo);
	}

	public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId){
		JSONObject criteriaObj = new JSONObject();
		Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), integAdvncCriteriaId, 0);        
		SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
		critQuery.addSelectColumn(Column.getColumn(null, "*"));  
		critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"), true));
		critQuery.setCriteria(c);

		try
		{

			integAdvncCriteriaObj = DataAccess.get(critQuery);
			if(integAdvncCriteriaObj != null)
				DebugUtil.printAdvancedCriteria(integAdvncCriteriaObj);

		} 
		catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while setting Integration Advanced criteria id. Error message: " + e.getMessage());
			e.printStackTrace();
		}

	}
	/**
	 * Applies the loaded advanced criteria to one record whose keys are local DB column names.
	 * attrMapping turns each criteria row's display COLUMN_NAME into the DB column used to look up
	 * the record value. On a DataAccessException the result is whatever had been evaluated so far.
	 */
	private boolean checkIntegAdvncCriteria(Hashtable record, HashMap attrMapping){


		boolean satisfied = true;
		String columnName = "";
		if(integAdvncCriteriaObj != null){

			Row row = null;
			try
			{
								
				Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
				if(it.hasNext())
				{
					row = (Row) it.next();
					//Getting db column name from display format
					String dbColumnName = (String) attrMapping.get((String)row.get("COLUMN_NAME"));
					String givenValue = (String)record.get(dbColumnName);
					// The first row seeds "satisfied" and its PROCESS_MATCH_CRITERIA is never
					// read. Rows are joined strictly left to right in PROCESSING_ORDER with no
					// precedence, so "A and B or C" is evaluated as "(A and B) or C".
					satisfied = processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName,((String) row.get("COLUMN_VALUE")),mappingData));//No I18N
					if(!satisfied){
						columnName = (String) row.get("COLUMN_NAME");
					}
					while(it.hasNext()){

						row = (Row) it.next();
						dbColumnName = (String) attrMapping.get((String)row.get("COLUMN_NAME"));
						givenValue = (String) record.get(dbColumnName);
						if((((String)row.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or"))){//No I18N

							//If "satisfied" is already true, the condition is not evaluated
							satisfied = (satisfied || processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, ((String) row.get("COLUMN_VALUE")),mappingData)));//No I18N
							if(!satisfied){
								columnName = (String) row.get("COLUMN_NAME");
							}

						}
						else{
							//Even if "satisfied" is "false", we should process all conditions, coz it might involve "OR" operator

							boolean critSatisfied = processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, ((String) row.get("COLUMN_VALUE")),mappingData));//No I18N
							if(!critSatisfied){
								columnName = (String) row.get("COLUMN_NAME");
							}
							// critSatisfied is computed before the &&, so every non-"or" row is
							// evaluated and can update columnName even after "satisfied" is
							// already false.
							satisfied = (satisfied && critSatisfied);
						}						
					}


				}

			} 
			catch (DataAccessException e) {
	
				sIMFLogger.log(Level.SEVERE, "Exception occured while checking Integration Advanced Criteria. Error message: " + e.getMessage());
				e.printStackTrace();
			}
		}

		// With no criteria loaded, "satisfied" stays true and the record is passed without being
		// listed in recordsSatisfiedAdvncCriteria.
		if(satisfied && integAdvncCriteriaObj!=null){
			recordsSatisfiedAdvncCriteria.add(record);
		}

		else if(!satisfied) {

			// Only rejected records get a history row here, keyed by the last failing column name;
			// callers write the history row for accepted records themselves.
			Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get("employee_id"), (String) record.get(External_DS_Column), dataSourceHistoryId, 2, columnName);
			record.put("UNIQUE_ID", uniqueId.toString());
		}

		return satisfied;
	}
	public ZPeopleInputDataSource(int confId, Long scheduleId, ScheduledRequest robo) throws Exception {
		this.configId = confId;
		this.scheduleId = scheduleId;
		this.syncType = "all";
		this.robo = robo;

		mappingData = new Hashtable();
		parsedUsersList = new ArrayList<HashMap>();

		initAttrMapping("GENERIC_COLUMN", "ZP_COLUMN", mappingData, new Hashtable(), configId, "ZohoIntegAttrMapping", ZPeopleUtil.getDisplayVsTableColumnsMapping()); //No I18N
		sIMFLogger.log(Level.FINE, "configuration mapping details for this automation: "+mappingData);
		
		createTable();
	}

	public static ZPeopleInputDataSource getInstance(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
 
		return new ZPeopleInputDataSource(configId, scheduleId, robo);
	}
	/**
	 * Picks the column shown next to employee_id in the history report. The first listed
	 * identifier attribute whose mapped column is not employee_id wins. Failing that, any other
	 * mapped column whose key is neither listed nor employee_id is used, then an identifier that
	 * maps to employee_id. Returns "" if nothing is mapped. Hashtable key order is not fixed, so
	 * the second fallback can differ between runs.
	 */
	public String getExternalDSColumn()
	{
		String columnName = "";
		String newColumnName = "";
		Vector UNIQUE_LDAPS = new Vector(
				Arrays.asList(new String[] {
						"mail", "sAMAccountName", "userPrincipalName", "givenName","employeeID","name"})); //No I18N

		for (int i = 0; i < UNIQUE_LDAPS.size(); i++) {
			if (mappingData.containsKey(UNIQUE_LDAPS.get(i))) {

				if (!(primaryColumn.equals(mappingData.get(UNIQUE_LDAPS.get(i))))) {

					columnName = (String) mappingData.get(UNIQUE_LDAPS.get(i));
					break;
				}
				else if(newColumnName.isEmpty()){
					newColumnName = (String) mappingData.get(UNIQUE_LDAPS.get(i));
				}
			}    
		}
		

		if(columnName.isEmpty())
		{
			for(Object key : mappingData.keySet())
			{
				if(UNIQUE_LDAPS.contains(key) || primaryColumn.equals(key)){
					continue;
				}
				columnName=(String) mappingData.get(key);
				break;
			}
		}
		return columnName.isEmpty()?newColumnName:columnName;
	}

	@Override
	public GenericData readData(String syncType) {

		return readData(syncType, true);
	}

	@Override
	public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {

		this.syncType = syncType;
		parsedUsersList = new ArrayList<HashMap>();
		lastReadSucceeded = false;

		try{

			boolean processInterrupted = false;
			boolean isIterationCompleted = false;
			boolean requestFailed = false;
			Long sIndex = 1L;
			int retryCounter = 0;
			// Taken before the first request, so records changed while the pages are being fetched
			// fall after this time and are not missed by the next sync.
			Long lastSyncTime = System.currentTimeMillis();
			External_DS_Column = getExternalDSColumn();
			
			if(isGenericResponseNeeded)
			{
				//Initialise the history report before the records are fetched
				Long reqAction = robo.isPolicyBasedAutomation() ? (Long) robo.getPolicyRequestActionIDS().get(0) : robo.getRequestAction();
				dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData(getDataSourceIdForScheduleId(scheduleId), reqAction, primaryColumn, External_DS_Column, configId, robo.getSubCategory(), ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
				robo.setDataSourceHistoryId(dataSourceHistoryId);

			}

			//we call getRecords to get the records from the ZPeople in "iterations" (not all the records in single iteration),
			//each iteration requests a block of 200 records
			//The following while loop runs until all the records are fetched from Zohopeople
			while( ! isIterationCompleted && ! processInterrupted && (! requestFailed || ( requestFailed && retryCounter < 3) ) ){
				//retryCounter < 3 --> to restrict retry count to 3

				logger.log(Level.INFO, "Getting records from : "+sIndex+" - "+(sIndex+200-1));

				sIMFLogger.log(Level.INFO, "Getting records from : "+sIndex+" - "+(sIndex+200-1));

				// sIndex is 1-based and each page holds 200 records: 1-200, then 201-400, and so
				// on.
				String response = ZPeopleUtil.getEmployeeRecords(sIndex);

				if(response.equalsIgnoreCase("failed")){

					requestFailed = true;
					//Incremented retryCounter by 1
					retryCounter++;

					// The status is written once, when the third consecutive failure occurs. The
					// loop still sleeps once more before its condition ends it.
					if(retryCounter == 3){

						//If retry count reached 3, update it as "request failed"
						ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.CONNECTION_FAILURE); 
					}
					logger.log(Level.INFO, "Request Failed. Going to retry in 15 sec. Attempt: "+retryCounter);

					sIMFLogger.log(Level.INFO, "Request Failed. Going to retry in 15 sec. Attempt: "+retryCounter); 

					//Sleep for 15secs
					Thread.sleep(15000);

					//got to the next iteration
					continue;
				}
				else{

					retryCounter = 0;
					requestFailed = false;
				}
				try{

					JSONObject responseJSON = new JSONObject(response);

					if( responseJSON.has("response") && responseJSON.getJSONObject("response").has("result") ){//No I18N

						//If we have some results, we get the array of records
						JSONArray records = responseJSON.getJSONObject("response").getJSONArray("result");//No I18N
						for(int i=0; i < records.length(); i++)
						{
							//This "record" variable contains the information of single employee/user
							JSONObject record = records.getJSONObject(i);

							HashMap parsedUserDetails = new HashMap();
							parseSingleValues(record, parsedUserDetails);
							parseTabularValues(record, parsedUserDetails);

							//Here "parsedUsersList" is a List of Maps. A single Map contains the information of single user/employee
							//where "key" in the Map is the local DB column name
							//and "value" in the map is the value of the "Column"	
							parsedUsersList.add(parsedUserDetails);
						}

						//Now, we go for the next iteration
						sIndex = sIndex+200;
					}

					//Checking the end of records.
					else if( responseJSON.has("response") && responseJSON.getJSONObject("response").has("errors") ){//No I18N

						logger.log(Level.INFO, "Error: Response: "+response);
						sIMFLogger.log(Level.INFO, "Error: Response: "+response);
						Integer errorCode = (Integer) responseJSON.getJSONObject("response").getJSONObject("errors").get("code");
						//"isIterationCompleted" is set if all the available records are fetched
						if(errorCode == 7024){//No I18N

							isIterationCompleted = true;
							logger.log(Level.INFO, "NO more records, End of iteration");
							sIMFLogger.log(Level.INFO, "NO more records, End of iteration");
						}
						else
						{
							//Any other error stops fetching
							processInterrupted = true;
							break;
						}
					}
					else
					{
						//A reply with neither results nor errors stops fetching
						processInterrupted = true;
					}
				}
				catch(Exception e){
					e.printStackTrace();
					processInterrupted = true;
					logger.log(Level.INFO, "Process Interrupted");
					sIMFLogger.log(Level.INFO, "Process Interrupted\n"+e.getMessage());
				}
			}

			//Updating the status as "no users fetched", if we have zero users from the "Zoho People".
			if(parsedUsersList.size() == 0 ){
				ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.NO_USERS_FETCHED);
			}

			sIMFLogger.log(Level.FINE, "Response received from Zoho people contains (parsedUsersList): \n"+parsedUsersList);            
			sIMFLogger.log(Level.INFO, "Total records received from the source is "+parsedUsersList.size());

			//If there is no failure, we can update the last sync time
			//Even if there is no records to parse, we have to update the sync time
			if( ! processInterrupted && ! requestFailed )
			{
				lastReadSucceeded = true;
				//Updating last sync time for the schedule id.
				ZPeopleUtil.updateLastSyncTime(scheduleId, lastSyncTime);
			
				if(isGenericResponseNeeded)
				{
					return getGenericResponseFromParsedUsersList();
				}
			}
			return null;

		}
		catch(Exception e){
			sIMFLogger.log(Level.SEVERE, "Exception occured while reading data. Error message: " + e.getMessage());
			ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
			e.printStackTrace();

			return null;
		}
	}

	private void parseSingleValues(JSONObject record, HashMap parsedUserDetails) {

		try{
			HashMap localAttrMapping = ZPeopleUtil.getDisplayVsTableColumnsMapping();
		     
				
			//the following loop is for processing information related to each as a seperate entity
			//seperate entity information should be written in seperate functions
			Iterator keys = record.keys();
			while(keys.hasNext())
			{
				// Each top-level key maps to an array of objects. Every mapped field found in any
				// of them is copied, and a later object overwrites an earlier one for the same
				// column.
				String zohoId = (String)keys.next();
	
				for(int i=0; i<record.getJSONArray(zohoId).length(); i++)
				{
					JSONObject userDetails = record.getJSONArray(zohoId).getJSONObject(i);
					
		
					//This portion is for checking the mapped attributes from the local attrMapping
					Iterator it = localAttrMapping.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();
						String displayText = pair.getKey(); //This is the column name in zoho People
						String dbColumn = pair.getValue(); //This is the column name in the local DB table
						if(userDetails.has(displayText)){
							// The manager is stored as the directory DN looked up by the manager's
							// mail id in domainName, not as the raw value. If no user matches, the
							// column is left unset rather than blank.
							if ("Reporting_To".equalsIgnoreCase(displayText)) { //No I18N
								// Check user exists or not in AD. Update manager name.
								String value = userDetails.getString("Reporting_To.MailID"); //No I18N
								if (!"".equals(value))
								{
									Properties ldapVsValue = new Properties();
									ldapVsValue.setProperty("EMAIL_ADDRESS", value); //ldapVsValue will be in this form: "EMAIL_ADDRESS = [mail-id of manager]"
									
									String managerDN = null;
									
									managerDN = UserHandler.getUserPropFromAvailableAttribs(ldapVsValue,
											domainName, "DISTINGUISHED_NAME");//No I18N
									if (managerDN != null) {
										parsedUserDetails.put(dbColumn, managerDN);
									}
								} else {
									parsedUserDetails.put(dbColumn, "");
								}
							}
							else{
								parsedUserDetails.put(dbColumn, String.valueOf(userDetails.get(displayText)));
							}    
						}
					}
				}
			}
		}
		catch(Exception e){

			sIMFLogger.log(Level.SEVERE, "Exception occured while parsing single values. Error message: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void parseTabularValues(JSONObject record, HashMap userDetails) {

	}

	private GenericData getGenericResponseFromParsedUsersList() {
		
		
	    //We should create the table before updating the LocalDBColumns, otherwise the requirement of "updaing local DB column" will not be met
		
		updateLocalDBColumns();  //When we add new column into ZP module, that column will be added here
		
		GenericData genericResponse = new GenericData();
		HashMap attrMapping = ZPeopleUtil.getDisplayVsTableColumnsMapping();

		String generatedTableName = getLocalTableName();
		HashSet<String> colList = ZPeopleUtil.getAdvncConfigColumns(configId);

		try 
		{
			//For "GET_DELETED", the local table is queried for the records which were not received from ZP in this sync
			if(syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED))
			{
				ArrayList employeeIds = new ArrayList();
				for(HashMap userProps : parsedUsersList) 
				{
					employeeIds.add((String) userProps.get("employee_id"));

					ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) userProps.get("employee_id"), (String)userProps.get(External_DS_Column), dataSourceHistoryId, 1, null); 
				}
				
				//Criteria for finding the local rows whose employee id was not received from ZP
				Criteria missingInZohoCrit = new Criteria(Column.getColumn(generatedTableName, "employee_id"), employeeIds.toArray(), 9);


				if(integAdvncCriteriaObj != null){

					Criteria advncCriteria = null;
					Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
					while(it.hasNext())
					{

						Row r = (Row) it.next();
						Column columnName = Column.getColumn(generatedTableName, (String)attrMapping.get(r.get("COLUMN_NAME")));
						String columnValue = (String)r.get("COLUMN_VALUE");
						int matchCriteria = Integer.parseInt((String)r.get("MATCH_CRITERIA"));
						int mickeyMatchCriteria = getMickeyMatchCriteria(matchCriteria);
						Criteria crit = new Criteria(columnName, columnValue, mickeyMatchCriteria);
						if(advncCriteria == null)
							advncCriteria = crit;
						else if(((String)r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")){
							advncCriteria = advncCriteria.or(crit);
						}
						else if(((String)r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("and")){
							advncCriteria = advncCriteria.and(crit);
						}

					}
					// The same criteria rows are turned into a DB criteria so the query can narrow
					// the rows early. Each row is still checked again in memory by
					// checkIntegAdvncCriteria, which also writes the history rows.
					if(advncCriteria != null)
						missingInZohoCrit = missingInZohoCrit.and(advncCriteria);
				}

				DataObject generatedTableObj = CommonUtil.getPersistence().get(generatedTableName, missingInZohoCrit);

				Iterator it = generatedTableObj.getRows(generatedTableName);
				while(it.hasNext())
				{
					Hashtable record = new Hashtable();
					Hashtable chkRecord = new Hashtable();
					Row r = (Row) it.next();
					for(String dbColumnName : colList) 
					{
						if(r.get(dbColumnName) != null)
						{
							Object colVal = r.get(dbColumnName);
							String columnValue = InputDataSource.getUpdatedValue(dbColumnName, colVal.toString().trim(),mappingData);

							//mappingData contains the genericColumnName to ldapColumnName (or) zpColumnName

							Set<String> keys = mappingData.keySet();
							for(String key :  keys)
							{
								if(((String) mappingData.get(key)).equalsIgnoreCase(dbColumnName))
								{
									record.put(key, columnValue); 
								}
							}
							chkRecord.put(dbColumnName, columnValue);
						}

					}
					// employee_id is set after the column loop, so it is present even when colList
					// does not contain it. The history rows and checkIntegAdvncCriteria read it
					// from here.
					chkRecord.put("employee_id", r.get("employee_id"));
					if(checkIntegAdvncCriteria(chkRecord, attrMapping)) {
						
						Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) chkRecord.get("employee_id"), (String) chkRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
						chkRecord.put("UNIQUE_ID", uniqueId.toString());
					       
						genericResponse.addRecord(record, chkRecord);
					}
				}
			}
			else
			{
				DataObject tableObject=null;
				// For GET_ADDED each record is looked up one by one in canAddRecordsToDB. The
				// other sync types compare against this snapshot of the whole table; if loading it
				// fails, tableObject stays null and is passed on as null.
				if(!syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED))
				{
					try
					{
						tableObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria) null);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				ArrayList<String> zpTableColumnList = new ArrayList<String>(attrMapping.values());
				for(HashMap userProps : parsedUsersList) 
				{
					Hashtable record = new Hashtable();
					Hashtable chkRecord = new Hashtable();
					for(String zpColumnName : zpTableColumnList)
					{
						if(userProps.get(zpColumnName) != null)
						{
							String columnValue = InputDataSource.getUpdatedValue(zpColumnName, ((String)userProps.get(zpColumnName)).trim(),mappingData);

							//mappingData contains the genericColumnName to ldapColumnName (or) zpColumnName

							Set<String> keys = mappingData.keySet();
							for(String key :  keys)
							{
								if(((String) mappingData.get(key)).equalsIgnoreCase(zpColumnName))
								{
									record.put(key, columnValue); 
								}
							}

							chkRecord.put(zpColumnName, columnValue);
						}
						else
						{
							// Missing source values are stored as "" so isRecordModified compares
							// against an empty value instead of skipping the column.
							chkRecord.put(zpColumnName,"");
						}
					}
					//checkRecord contains the data with "dbColumnName<=>value"
					if(canAddRecordsToDB(chkRecord, tableObject, generatedTableName, colList,attrMapping))
					{
						genericResponse.addRecord(record, chkRecord);
					}
				}
				DebugUtil.printResponseData(syncType, parsedUsersList.size(), modifiedRecords, newlyReceivedRecords, recordsSatisfiedAdvncCriteria);

			}
		} 
		catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting generic response from parsed users list. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, so robo and the loaded criteria serve one generic response only.
			// Calling readData again with isGenericResponseNeeded true would then fail on robo,
			// and any later criteria check passes everything.
			robo = null;
			integAdvncCriteriaObj = null;
		}
		sIMFLogger.log(Level.INFO, "After applying the criteria given by user, filtered response (genericResponse) contains "+genericResponse.toJSONArray().length()+" records.");

		return genericResponse;
	}

	private boolean canAddRecordsToDB(Hashtable inputRecord, DataObject tableObject, String generatedTableName, HashSet<String> colList,HashMap attrMapping) {

		DataObject dataObject=null;
	
		//This condition is for "GET_ADDED"
		if(syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED))
		{
			// GET_ADDED: a record is new only if no local row has its employee_id. Existing ones
			// get a history entry and are not sent. On a DataAccessException the method falls
			// through and returns false.
			Criteria crit = new Criteria(Column.getColumn(generatedTableName, "employee_id"), (String) inputRecord.get("employee_id"), 0);
			try 
			{
				dataObject = CommonUtil.getPersistence().get(generatedTableName, crit);
				if(! dataObject.isEmpty())
				{
					//Entry exists in DB so it is not a new entry
					//No need to send that record, so return false
					Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get("employee_id"), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 1, null);
				    inputRecord.put("UNIQUE_ID", uniqueId.toString());
					return false;
				}
				//There is no entry in the local table, this is new record
				newlyReceivedRecords.add(inputRecord);
				if(checkIntegAdvncCriteria(inputRecord, attrMapping))
				{
					
					Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get("employee_id"), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
					inputRecord.put("UNIQUE_ID", uniqueId.toString());
					return true;
				}
				return false;

			} catch (DataAccessException e) {
				sIMFLogger.log(Level.SEVERE, "Exception occured while checking can add records to DB. Error message: " + e.getMessage());
				e.printStackTrace();
			}
		}
		else
		{
			// The && means the criteria are only checked, and rejected records only logged, for
			// modified records; unmodified ones are logged by isRecordModified.
			if(isRecordModified(inputRecord, tableObject, generatedTableName, colList)&& checkIntegAdvncCriteria(inputRecord, attrMapping))
			{
				Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get("employee_id"), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
			    inputRecord.put("UNIQUE_ID", uniqueId.toString());
			    return true;

			}
		} 


		return false;
	}

	@Override
	public boolean addCurrentRecordsToDB() {

		boolean status = true;
		String tableName = getLocalTableName();

		out.log(Level.INFO, "Zoho People entries are being updated to "+tableName+" table"); //No I18N
		
		sIMFLogger.log(Level.INFO, "Zoho People entries are being updated to "+tableName+" table");
		ArrayList<String> columnNames = new ArrayList<String>(ZPeopleUtil.getDisplayVsTableColumnsMapping().values());
		try {
			// Outside GET_RETRIEVED, parsedUsersList may hold the records of an earlier sync type,
			// so the full list is fetched again. Passing false skips the history report and the
			// generic response; readData still updates the last sync time when it succeeds.
			if( ! syncType.equals(AutomationConstants.GET_RETRIEVED) )
			{
				//Fetch the current records from the source again
				readData(AutomationConstants.GET_ADDED,false);
				if( ! lastReadSucceeded )
				{
					sIMFLogger.log(Level.SEVERE, "Fetching current records failed, local table "+tableName+" is left unchanged");
					return false;
				}
			}
			// The local table is emptied only after a successful fetch and then refilled from
			// parsedUsersList, so after the update it mirrors exactly the last fetch. If the fetch
			// returned no records, the table is left empty; if it failed, the table is unchanged.
			DataAccess.delete(tableName, (Criteria) null);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			// A row that cannot be added is logged and skipped, and the remaining rows are still
			// written by the single update below.
			for(HashMap userProperties : parsedUsersList)
			{
				Row row = new Row(tableName);
				for(String dbColumnName : columnNames)
				{
					String colValue = InputDataSource.getUpdatedValue(dbColumnName, (String)userProperties.get(dbColumnName),mappingData);

					try{
						//the userProperties may contains null values
						if(colValue != null )
						{
							row.set(dbColumnName, colValue.trim());
						}
						else
						{
							//If there is no value, mark the value as ""(an empty string)
							row.set(dbColumnName,"");
						}
					}
					catch(Exception e)
					{
						sIMFLogger.log(Level.SEVERE, "Exception! Error in setting value for column "+dbColumnName+". Error message: "+e.getMessage());
						e.printStackTrace();
					}
				}
				try
				{
					dataObject.addRow(row);
				}
				catch(Exception e)
				{
					out.log(Level.INFO, "Error in setting details for employee id :" + row.get("employee_id"));
					sIMFLogger.log(Level.INFO, "Error in setting details for employee id :" + row.get("employee_id")+"\n"+e.getMessage());
					e.printStackTrace();
				}

			}
			CommonUtil.getPersistence().update(dataObject);
		} 
		catch (Exception e) {
			status = false;

			sIMFLogger.log(Level.SEVERE, "updating to local temp table got failed. status = " + status +"\n"+e.getMessage());
			e.printStackTrace();
		}
		return status;
	}


	@Override
	public boolean addCurrentRecordsToDB(String tableName,Hashtable ldapVsFormatValue,ScheduledRequest robo)
	{
		boolean status = true;
		out.log(Level.INFO, "Zpeople entries are being updated to "+tableName+" table");
		try {
			this.robo = robo;
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			ArrayList<String> columnNames = new ArrayList<String>(ZPeopleUtil.getDisplayVsTableColumnsMapping().values());
			// Writes only the users that userExistsCheck does not find. The list is cleared in
			// finally even on failure, so a second call writes nothing until readData runs again.
			for(HashMap<String, String> userProperties : parsedUsersList)
			{
				if(!userExistsCheck(userProperties,ldapVsFormatValue ,mappingData,robo,domainName))
				{
					Row row = new Row(tableName);
					for(String dbColumnName : columnNames)
					{
						String colValue = InputDataSource.getUpdatedValue(dbColumnName, userProperties.get(dbColumnName),mappingData);

						try{
							//the userProperties may contains null values
							if(colValue != null )
							{
								row.set(dbColumnName, colValue.trim());
							}
							else
							{
								//If there is no value, mark the value as ""(an empty string)
								row.set(dbColumnName,"");
							}
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "Exception! Error in setting value for column "+dbColumnName+". Error message: "+e.getMessage());
							e.printStackTrace();
						}
					}
					try
					{
						dataObject.addRow(row);
					}
					catch(Exception e)
					{
						// Unlike the no-argument overload, a failed addRow here makes the whole
						// call report false, though the other rows are still written.
						status = false;
						out.log(Level.INFO, "Error in setting details");
						e.printStackTrace();
					}
				}          
			}
			CommonUtil.getPersistence().update(dataObject);
		} 
		catch (Exception e) {
			status = false;

			e.printStackTrace();
		}
		finally
		{
			parsedUsersList.clear();
		}
		return status;
	}

	public String getLocalTableName(Long scheduleId) {

		return "IntegrationDBRecords_zp_"+scheduleId; //No I18N
	}

	@Override
	public String getLocalTableName() {

		return getLocalTableName(this.scheduleId);
	}

	public Hashtable getAttrMapping(int resultFormat) {
		return mappingData;

	}


	/**
	 * Creates the per-schedule table once, from the column properties, with employee_id as the
	 * primary key. A table that already exists is left as is; columns added later are handled by
	 * updateLocalDBColumns.
	 */
	private void createTable() {

		String generatedTableName = getLocalTableName();
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
			if (tableDef == null) {

				tableDef = new TableDefinition();
				tableDef.setTableName(generatedTableName);

				JSONObject columnsObj = ZPeopleUtil.getColumnsPropertiesList();

				Iterator keys = columnsObj.keys();
				while(keys.hasNext())
				{
					String colDisplayFormat = (String)keys.next();
					JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
					int dataType = columnObj.getInt("DATA_TYPE");

					ColumnDefinition coldef = new ColumnDefinition();
					coldef.setColumnName(columnObj.getString("DB_COLUMN"));
					// The display format goes into the description, which relies on no two columns
					// sharing one.
					coldef.setDescription(colDisplayFormat);//Since no two columns should have same display format value

					coldef.setDataType(getMickeyColumnType(dataType));//the method is from InputDataSource
					// Only DATA_TYPE 1 columns get a length. updateLocalDBColumns creates its
					// columns with the same type 1 and length 255.
					if(columnObj.getInt("DATA_TYPE") == 1)
					{
						coldef.setMaxLength(columnObj.getInt("LENGTH"));
					}
					coldef.setNullable(columnObj.getBoolean("ISNULLABLE"));

					tableDef.addColumnDefinition(coldef);
				}

				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName("" + generatedTableName + "_PK"); //No I18N

				pkDef.addColumnName("employee_id");
				pkDef.setTableName(generatedTableName);

				tableDef.setPrimaryKey(pkDef);

				DynamicTableUtil.createDynamicTable(tableDef);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			out.log(Level.INFO, "Exception message :  "+ message);
			sIMFLogger.log(Level.INFO, "Exception message :  "+ message);

		}
	}

	/**
	 * employee_id is the only key used to match a record with its stored row. Unmodified records
	 * are written to history here and not sent.
	 */
	private boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName, HashSet<String> colList) {

		ArrayList<String> pkList = new ArrayList(
				Arrays.asList(new String[] {
						"employee_id"
				}));

		boolean isModifiedRecord = InputDataSource.isRecordModified(record, tableObject, generatedTableName, pkList, colList);
		if(isModifiedRecord)
		{
			//record is modified, so it should be added to updates list 
			modifiedRecords.add(record);
		} 
		else {
			//record is not modified, no updates required
			//But the record is still logged in the history table
			Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get("employee_id"), (String) record.get(External_DS_Column), dataSourceHistoryId, 1, null);
			record.put("UNIQUE_ID", uniqueId.toString());
		}
		
		
		return isModifiedRecord;
	}

	@Override
	public boolean postExecutionUpdate(String syncType)
	{
		return postExecutionUpdate();
	}
	/**
	 * Switching syncType to GET_RETRIEVED makes addCurrentRecordsToDB store the list already
	 * fetched instead of reading the source again.
	 */
	public boolean postExecutionUpdate() {

		syncType = AutomationConstants.GET_RETRIEVED;

		return addCurrentRecordsToDB();
	}


	private void updateLocalDBColumns()
	{

		String generatedTableName = getLocalTableName();
		boolean rowsDeleted = handleDataSync(scheduleId, generatedTableName);
		if(rowsDeleted)
		{
			out.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
			sIMFLogger.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
		}

		ArrayList<String> zpcolumnNames = new ArrayList<String>(ZPeopleUtil.getDisplayVsTableColumnsMapping().values());
		Row generatedTableRow = new Row(generatedTableName);
		if(generatedTableRow!=null)
		{
			// The columns the row has for this table are treated as the existing ones; only mapped
			// columns not among them are added, each through its own ALTER. A failed ALTER is
			// logged and the rest still run.
			ArrayList<String> existingColumns = new ArrayList<String>(generatedTableRow.getColumns());
			zpcolumnNames.removeAll(existingColumns);
			for(String columnName : zpcolumnNames)
			{
				AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
				ColumnDefinition coldef = new ColumnDefinition();
				coldef.setColumnName(columnName);
				coldef.setDescription(" ");//No I18N
				coldef.setDataType(getMickeyColumnType(1)); //the getMickeyColumnType method is from inputDataSource
				coldef.setMaxLength(255);
				try {
					alterQuery.addColumn(coldef);
					CommonUtil.getPersistence().alterTable(alterQuery);
				} 
				catch (Exception e) {
					sIMFLogger.log(Level.SEVERE, "Exception occured while updating the local DB columns. Error message: " + e.getMessage());
					e.printStackTrace();
				}    
			}
			if(!zpcolumnNames.isEmpty()){
				out.log(Level.INFO, "New columns added to "+generatedTableName+" are :"+zpcolumnNames.toString());
			}
			sIMFLogger.log(Level.INFO, "New columns added to "+generatedTableName+" are :"+zpcolumnNames.toString());
		}
	}   
	/**
	 * Returns an empty map when no last sync time is stored, which means no modified-time filter.
	 */
	public static HashMap getCriteriaMap(Long scheduleId){

		HashMap searchCriteria = new HashMap();
		Long lastSyncedValue = ZPeopleUtil.getLastSyncTime(scheduleId);
			if(lastSyncedValue != null)
			{
				searchCriteria.put("searchColumn", "MODIFIEDTIME");//No I18N  
				searchCriteria.put("searchValue", lastSyncedValue);
			} 
			return searchCriteria;
		}
	public static Hashtable getConfigDetails(int configId)
	{
		Hashtable configData = new Hashtable();
		try{

			String tableName = "ZPeopleInputConfig";

			Table table = Table.getTable(tableName); //No I18N
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query); 
			if( !dataObject.isEmpty() )
			{

				Row r = dataObject.getFirstRow(tableName);

				String configName = (String) r.get("CONFIG_NAME"); //No I18N
				String configDesc = (String) r.get("CONFIG_DESCRIPTION"); //No I18N
				configData.put("CONFIG_NAME", configName);//No I18N
				configData.put("CONFIG_DESCRIPTION", configDesc);//No I18N

				dataObject = CommonUtil.getPersistence().get("ZohoAccountDetails", (Criteria) null);
				if( ! dataObject.isEmpty() )
				{
					r = dataObject.getFirstRow("ZohoAccountDetails");

					String clientId = (String) r.get("CLIENT_ID"); //No I18N
					String authToken = (String) r.get("ACCESS_TOKEN"); //No I18N
					// ACCESS_TOKEN_GEN_TIME is converted with toString without a null check, so a
					// null value ends in the catch below with configData partly filled.
					String authGenTime = r.get("ACCESS_TOKEN_GEN_TIME").toString(); //No I18N

					configData.put("CLIENT_ID", (clientId) == null ? "" : clientId);//No I18N
					configData.put("AUTHTOKEN", (authToken) == null ? "" : authToken);//No I18N
					configData.put("AUTH_GEN_TIME", authGenTime); //No I18N	
				}
			}
			else
			{
				sIMFLogger.log(Level.INFO, "Configuration set for this automation seems to be not in exist. user might be deleted the config");
			}


		} catch (Exception e) {

			sIMFLogger.log(Level.SEVERE, "Exception occured while getting config details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return configData;

	}


}
