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
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.RandomString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;

/**
 * Instances hold per-run state: page counters, the parsed worker list, the attribute maps and the
 * advanced criteria. One instance serves a single schedule, and the read, parse and write methods
 * below all change its fields.
 */
public class WorkdayInputDataSource extends InputDataSource {

	/**
	 * Two loggers are kept: out writes to the shared workflow log and logger to a class-named log;
	 * most messages are also written to sIMFLogger.
	 */
	private static Logger out = Logger.getLogger("WFLogger");
    private static Logger logger = Logger.getLogger(WorkdayInputDataSource.class.getName());

    /**
     * Sent as the version attribute of the Get_Workers_Request root element built in
     * createGetWorkersRequest.
     */
    private final String serviceVersion = "v27.2";
    /**
     * Connection data filled by setCredentials from the first WorkdayAccountDetails row. tenantId
     * and password go into the request's authentication header, and endpointURL is where each SOAP
     * call is sent. syncType selects the branch taken in getGenericResponseFromParsedUsersList and
     * canAddRecordsToDB.
     */
    String tenantId, password, syncType, endpointURL;
    GenericData genericResponse;
    Hashtable genericRecord;
    Hashtable inputRecord;
    ArrayList<Properties> parsedUsersList;
    Properties userProperties;
    /**
     * Key column of the local table and of each parsed worker. It starts as wid and is switched to
     * worker_id by setPrimaryColumn when an existing local table has no wid column. It names the
     * table's primary key, the lookups in canAddRecordsToDB and the id written into history rows.
     */
    String primaryColumn = "wid";
    SOAPConnectionFactory soapConnectionFactory;
    /**
     * readDataFromWD opens a fresh connection on each call and closes it in its finally block;
     * readDataFromFile closes whatever connection the field holds.
     */
    SOAPConnection soapConnection;

    Long scheduleId;

    /**
     * Paging state shared between readDataFromWD's loop and parseGetWorkersResponse. The loop
     * starts both at 1 and increments currentResponsePage, the parser overwrites both from the
     * Response_Results of each reply, and addResponseFilter sends currentResponsePage as the
     * requested page.
     */
    Integer totalResponsePages = 1, currentResponsePage = 1;
    /**
     * End of the effective-date window, written by addRequestCriteria and read by
     * addResponseFilter while the same request is built; it stays empty until the first window is
     * computed.
     */
    String effectiveThroughDate = "";
    /**
     * Number of days added to today to form the effective-date window, read from
     * EFFECTIVE_DATE_RANGE. Null or 0 turns off the window, the As_Of_Effective_Date override and
     * the hire-date check.
     */
    Integer effectiveDateRange;
    /**
     * Per-worker flag reset to true before each worker is parsed. parseEmploymentData clears it
     * when the hire-date check applies and the hire date is before the current time, and a cleared
     * worker is left out of parsedUsersList.
     */
    boolean validHireDate = true;
    /**
     * Page size sent in the Count element, kept as text because it goes straight into the XML.
     * createTable sets it to 1 and readDataFromWD sets 999 before paging.
     */
    String noOfRecordsPerResponse = "1";
    int configId;
    /**
     * Id of the history-report run created in readDataFromWD when a generic response is requested;
     * the addRecordsToHistoryTable calls and the preview-status updates attach their rows to it.
     */
    Long dataSourceHistoryId;
    /**
     * Two views of the same configured mapping: attribute name to local column, and local column
     * to attribute name. Both are filled by initAttrMapping in the constructor or by
     * getAttrMapping, and addCurrentRecordsToDB replaces them with empty tables afterwards.
     */
    Hashtable mappingDataLDAPvsDB, mappingDataDBvsLDAP;
    /**
     * Advanced criteria rows loaded by setIntegAdvncCriteriaId in PROCESSING_ORDER. Null means no
     * criteria: checkIntegAdvncCriteria then accepts a record without logging it, and the
     * deleted-records query is not narrowed.
     */
    DataObject integAdvncCriteriaObj = null;
    String domainName = "";
    /**
     * Secondary identifying column written into history rows next to the primary key. It starts
     * with primaryColumn's initial value and is recomputed by getExternalDSColumn at the start of
     * each readDataFromWD.
     */
    String External_DS_Column = primaryColumn;
    /**
     * Counts each worker element seen across all pages, including workers later dropped by the
     * hire-date check or by a parse exception, so it can exceed parsedUsersList.size() in the
     * logs.
     */
    Integer totalWorkersReceived;
    /**
     * Domain passed to UserHandler when parseEmploymentData resolves a manager's distinguished
     * name, and to isUserExistsInDB in userExistsCheck; it stays empty unless set before reading.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    private ScheduledRequest robo = null;
	/**
	 * Records collected only for DebugUtil.printResponseData: modified records from
	 * isRecordModified, new records in the added sync before criteria are checked, and records
	 * that passed a non-null advanced criteria. Nothing here clears them, so they grow across
	 * reads on the same instance.
	 */
	ArrayList<Hashtable> modifiedRecords = new ArrayList<Hashtable>();
	ArrayList<Hashtable> newlyReceivedRecords = new ArrayList<Hashtable>();
	ArrayList<Hashtable> recordsSatisfiedAdvncCriteria = new ArrayList<Hashtable>();




    //Checks if automation can proceed to read the data from soap call.
    public boolean canProceedToRead(String syncType) {
        // Delegates to the shared mandatory-mapping check with this config's id and the
        // WorkdayIntegAttrMapping table; the result decides whether the caller goes on to
        // readData.
        return checkMandatoryAttribMapping(syncType, configId, "WorkdayIntegAttrMapping", robo);
    }

    /**
     * Loads the advanced criteria rows for the given id into integAdvncCriteriaObj, so it must be
     * called before readData for the criteria to take part in filtering. On a DataAccessException
     * the field keeps its earlier value, which is null on a fresh instance.
     */
    public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId) {
        JSONObject criteriaJSON = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails","CRITERIA_ID"),integAdvncCriteriaId,0);
        SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Ascending PROCESSING_ORDER matters because checkIntegAdvncCriteria and the
        // deleted-records query combine rows strictly left to right, so reordering rows changes
        // the result of mixed and/or chains.
        critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails","PROCESSING_ORDER"),true));
        critQuery.setCriteria(c);
        try{
            integAdvncCriteriaObj = DataAccess.get(critQuery);
            if(integAdvncCriteriaObj != null){
				DebugUtil.printAdvancedCriteria(integAdvncCriteriaObj);
			}
        }catch(DataAccessException e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while setting Integration Advanced criteria id. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Evaluates the advanced criteria against one record keyed by local column names, mapping each
     * row's COLUMN_NAME through attrMapping to find the record value. Rows are folded left to
     * right with no precedence: rows A, then B with or, then C with and, give (A or B) and C. A
     * pass is recorded in recordsSatisfiedAdvncCriteria when criteria exist. A failure writes a
     * status 2 history row naming the last failing column and stores its UNIQUE_ID in the record.
     */
    private boolean checkIntegAdvncCriteria(Hashtable record, HashMap attrMapping){
        boolean satisfied = true;
		String columnName = "";
        if(integAdvncCriteriaObj != null){
            Row row = null;
            try{
                Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                // The first row seeds the result; its PROCESS_MATCH_CRITERIA is not read, since
                // there is nothing yet to combine it with.
                if(it.hasNext()){
                    row = (Row) it.next();
					String dbColumnName = (String) attrMapping.get(((String)row.get("COLUMN_NAME")));
					String givenValue = (String)record.get(dbColumnName);
                    // The configured value is passed through getUpdatedValue with the same column
                    // that the record values were passed through when the record was built, so
                    // both sides are compared in the same form. MATCH_CRITERIA is stored as text
                    // and parsed into the operator code that processSingleCondition takes.
                    satisfied = processSingleCondition(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String)row.get("COLUMN_VALUE"),mappingDataLDAPvsDB));
					if(!satisfied){// Record should not be processed
						columnName = (String) row.get("COLUMN_NAME");
					}
                    //Check for more rows,
                    while(it.hasNext()){
                        row = (Row) it.next();
						dbColumnName = (String) attrMapping.get(((String)row.get("COLUMN_NAME")));	
						givenValue = (String)record.get(dbColumnName);
                        // With or, Java's short-circuit skips the condition once satisfied is
                        // already true, so columnName changes only while the whole chain so far is
                        // still false.
                        if(((String)row.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")){
                            satisfied = satisfied || processSingleCondition(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String)row.get("COLUMN_VALUE"),mappingDataLDAPvsDB));
							if(!satisfied){// Record should not be processed
								columnName = (String) row.get("COLUMN_NAME");
							}
                        }else{ //We assume that the operation encoutnered is "and"
                            // With and, the condition is evaluated even when satisfied is already
                            // false, so columnName ends up as the last failing and-row, which is
                            // the column shown in the history report.
                            boolean critSatisfied = processSingleCondition(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String)row.get("COLUMN_VALUE"),mappingDataLDAPvsDB));
							if(!critSatisfied){// Record should not be processed
								columnName = (String) row.get("COLUMN_NAME");
							}
							satisfied = satisfied && critSatisfied;
                        }
                    }
                }
            }catch(DataAccessException e){
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking Integration Advanced Criteria. Error message: "+e.getMessage());
                e.printStackTrace();
            }
        }
		// A pass writes no history row here; the callers write status 5 for accepted records, so a
		// checked record gets one row either way.
		if(satisfied && (integAdvncCriteriaObj != null)){
			recordsSatisfiedAdvncCriteria.add(record);
		} else if (!satisfied) {
			// Status 2 rows carry columnName so the report shows which criterion rejected the
			// record. If a DataAccessException stopped the loop early, the verdict reached so far
			// is used.
			Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get(primaryColumn), (String) record.get(External_DS_Column), dataSourceHistoryId, 2, columnName);
			record.put("UNIQUE_ID", uniqueId.toString());
		}
		return satisfied;
    }
    public WorkdayInputDataSource() {
    }

    /**
     * Builds a ready-to-read source in a fixed order: connection factory, credentials, attribute
     * maps, primary column, then the local table. setPrimaryColumn must come before createTable
     * because a newly created table takes primaryColumn as its primary key. initAttrMapping must
     * fill both maps before readData uses them. A failure to create the SOAP connection is
     * reported through error codes on robo instead of being thrown.
     */
    public WorkdayInputDataSource(int confId,Long scheduleId, ScheduledRequest robo) throws Exception {
        this.configId = confId;
        this.syncType = "all";
        this.mappingDataLDAPvsDB = new Hashtable();
        this.mappingDataDBvsLDAP = new Hashtable();
        this.parsedUsersList = new ArrayList<Properties>();
        this.userProperties = new Properties();
        this.robo = robo;
        this.totalWorkersReceived = 0;
        try {
            soapConnectionFactory = SOAPConnectionFactory.newInstance();
            soapConnection = soapConnectionFactory.createConnection();
        } catch (Exception e) {
            // The error code and the exception message are attached to robo so the automation can
            // report why the Workday connection could not be set up; construction then carries on.
            robo.addErrorCode(AutomationConstants.WORKDAY_EXCEPTION_GENERIC);
            HashMap errDetailsMap=new HashMap();
            errDetailsMap.put("exception", e.getMessage());
            robo.setErrorCodeValues(AutomationConstants.WORKDAY_EXCEPTION_GENERIC,errDetailsMap);
            sIMFLogger.log(Level.SEVERE, "Exception occured. Setting Error code WORKDAY_EXCEPTION_GENERIC. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        this.scheduleId = scheduleId;
        setCredentials();
        //Calling the function to set the config mapping
        initAttrMapping("GENERIC_COLUMN", "WD_COLUMN", mappingDataLDAPvsDB, mappingDataDBvsLDAP, configId, "WorkdayIntegAttrMapping", WorkdayUtil.getDisplayVsTableColumnsMapping());
        sIMFLogger.log(Level.FINE, "configuration mapping details for this automation: "+mappingDataLDAPvsDB);
        // This step reads the existing local table, so on a first run, before createTable has made
        // the table, the primary column stays wid.
        setPrimaryColumn();
        createTable();

    }

    /**
     * Static lookup for display. It returns CONFIG_NAME and CONFIG_DESCRIPTION of the config, plus
     * USER_NAME, PASSWORD and ENDPOINT from the first WorkdayAccountDetails row when one exists. A
     * missing config or any exception gives an empty or partly filled table instead of an error.
     */
    public static Hashtable getConfigDetails(int configId) {
        Hashtable configData = new Hashtable();
        try {
            String tableName = "WorkdayInputConfig";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),
                    configId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow(tableName);
                String configName = (String) r.get("CONFIG_NAME");
                String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                configData.put("CONFIG_NAME", configName);
                configData.put("CONFIG_DESCRIPTION", configDesc);
                // Account details are read with no criteria, so every config shares the same first
                // row; when there is none, the config name and description are returned alone.
                dataObject = CommonUtil.getPersistence().get("WorkdayAccountDetails", (Criteria)null);
                if (dataObject.isEmpty()) {
                    return configData;
                }
                r = dataObject.getFirstRow("WorkdayAccountDetails");
                String username = (String) r.get("WORKDAY_TENANT_ID");
                String password = (String) r.get("PASSWORD");
                String endPoint = (String) r.get("ENDPOINT_URL");
                // Hashtable rejects null values, so the username and password fall back to empty
                // strings.
                configData.put("USER_NAME", username==null?"":username);
                configData.put("PASSWORD", password==null?"":password);
                configData.put("ENDPOINT", endPoint);
            } else {
                sIMFLogger.log(Level.INFO,"Configuration set for this automation seems to be not in exist. user might be deleted the config");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting config details. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return configData;
    }

    //Gets the connection details from userdatabase.
    private void setCredentials() {
        DataObject workdayDataObj;
        try {
            // Only the first WorkdayAccountDetails row is used. If the table is empty, all four
            // fields stay null, and a null effectiveDateRange turns off the date window.
            workdayDataObj = CommonUtil.getPersistence().get("WorkdayAccountDetails", (Criteria) null);
            if (!workdayDataObj.isEmpty()) {
                Row wdCredRow = workdayDataObj.getFirstRow("WorkdayAccountDetails");

                this.tenantId = (String) wdCredRow.get("WORKDAY_TENANT_ID");
                this.password = (String) wdCredRow.get("PASSWORD");
                this.endpointURL = (String) wdCredRow.get("ENDPOINT_URL");
                effectiveDateRange = (Integer) wdCredRow.get("EFFECTIVE_DATE_RANGE");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Runs the full constructor, so it has the same side effects, including creating the local
     * table when it is missing.
     */
    public static WorkdayInputDataSource getInstance(int configId,Long scheduleId, ScheduledRequest robo) throws Exception {
    	return new WorkdayInputDataSource(configId,scheduleId, robo);

    }

    //Invokes readDataFromWD to call readdata with true as default
    public GenericData readData(String syncType) {
        // Defaults to building the filtered generic response; passing false only fetches and
        // parses into parsedUsersList, which is what addCurrentRecordsToDB does.
        return readData(syncType, true);
    }

	/**
	 * Picks the column shown beside the primary key in history rows. It walks six identifying
	 * attribute names in order and returns the mapped column of the first one that is not mapped
	 * to primaryColumn; the first one mapped to primaryColumn is kept as a fallback. Example: with
	 * mail mapped to email_address, employeeID mapped to wid and primaryColumn wid, the result is
	 * email_address. With only employeeID mapped to wid, the result is wid. An empty mapping gives
	 * an empty string.
	 */
	public String getExternalDSColumn(){
		String columnName = "";
		String newColumnName = "";
		Vector UNIQUE_LDAPS = new Vector<String>(Arrays.asList("mail", "sAMAccountName", "userPrincipalName", "givenName", "employeeID", "name"));
		for(int i = 0 ; i < UNIQUE_LDAPS.size() ; i++){
			if(mappingDataLDAPvsDB.containsKey(UNIQUE_LDAPS.get(i))){
				if(!primaryColumn.equals(mappingDataLDAPvsDB.get(UNIQUE_LDAPS.get(i)))){
					columnName = (String)mappingDataLDAPvsDB.get(UNIQUE_LDAPS.get(i));
					break;
				} else {
					if(newColumnName.isEmpty()){
						newColumnName = (String)mappingDataLDAPvsDB.get(UNIQUE_LDAPS.get(i));
					}
				}
			}
		}
		
		// When no listed attribute qualifies, any other mapping entry is taken. Hashtable key
		// order is unspecified, so which entry wins is not fixed. The test compares the attribute
		// name, not its column, with primaryColumn.
		if(columnName.isEmpty()){
			for(Object key : mappingDataLDAPvsDB.keySet()){
				if(!UNIQUE_LDAPS.contains(key) && !primaryColumn.equals(key)){
					columnName = (String) mappingDataLDAPvsDB.get(key);
					break;
				}
			}
		}
		return columnName.isEmpty() ? newColumnName : columnName;
	}
    //Calls the SOAP request to get the response data and parse the data
    //If ISGenericResponse is false (postExecuteUpdate method) then it will read only view, add, update data to table
    //If ISGenericResponse is true (clientdatasource response method) it will parse the values as per user criteria
    public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {
        // syncType is stored on the instance before reading because
        // getGenericResponseFromParsedUsersList and canAddRecordsToDB branch on the field, not on
        // a parameter.
        this.syncType = syncType;
        return readDataFromWD(isGenericResponseNeeded);
    }

    /**
     * Fetches all pages of Get_Workers from the endpoint and appends parsed workers to
     * parsedUsersList, which this method does not reset, then optionally builds the filtered
     * genericResponse. It returns null when a page still fails after its retries or any other
     * exception occurs.
     */
    public GenericData readDataFromWD(Boolean isGenericResponseNeeded) {
        try {
			// Recomputed on each read because the attribute mapping may have been reloaded since
			// the last one.
			External_DS_Column = getExternalDSColumn();
			if (isGenericResponseNeeded) {
				// Policy-based automations report the first of their policy request actions;
				// others use the single request action. The new history run id is also handed to
				// robo so later steps attach rows to the same run.
				Long reqAction = robo.isPolicyBasedAutomation() ? (Long) robo.getPolicyRequestActionIDS().get(0) : robo.getRequestAction();
				dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData(getDataSourceIdForScheduleId(scheduleId), reqAction, primaryColumn, External_DS_Column, configId, robo.getSubCategory(), ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
				robo.setDataSourceHistoryId(dataSourceHistoryId);
			}
            // A new connection is opened for each read because the finally block closes it at the
            // end.
            soapConnection = soapConnectionFactory.createConnection();

            genericResponse = new GenericData();
            // Both counters restart at 1 so a second read on the same instance pages from the
            // start; the first reply then replaces totalResponsePages with the real count.
            this.totalResponsePages = 1;
            this.currentResponsePage = 1;
			noOfRecordsPerResponse = "999";
			int retryCounter = 0;
            // Example: a first reply with Total_Pages 3 and Page 1 sets the counters to 3 and 1.
            // The increment makes the next request ask for page 2, and the loop ends after page 3,
            // when the counter reaches 4. An empty Total_Pages sets the total to 0, which ends the
            // loop after the first page.
            while (this.currentResponsePage <= this.totalResponsePages) {
				try{
					SOAPMessage soapResponse = soapConnection.call(createGetWorkersRequest(tenantId, password), endpointURL);
					parseGetWorkersResponse(soapResponse);
					retryCounter = 0;
				}catch(Exception e) {   
					// Up to three retries per page, 15 seconds apart. Decrementing the page here
					// cancels the increment after the catch, so the same page is requested again.
					// retryCounter is reset after each successful page, so the limit applies per
					// page, not per read.
					if(retryCounter < 3) {
						retryCounter++;
						currentResponsePage--;
						logger.log(Level.INFO, "Request Failed. Going to retry in 15 sec. Attempt: "+retryCounter);
						sIMFLogger.log(Level.INFO, "Request Failed. Going to retry in 15 sec. Attempt: "+retryCounter);
						Thread.sleep(1000*15);
					} else {
						// After the fourth failed attempt, the history run is marked as a
						// connection failure and the exception is rethrown to the outer catch,
						// which makes this method return null.
						ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.CONNECTION_FAILURE);
						logger.log(Level.INFO, "Error occurred while sending SOAP Request to Server");
						sIMFLogger.log(Level.INFO, "Error occurred while sending SOAP Request to Server");
						e.printStackTrace();
						throw e;
					}
				}
				currentResponsePage++;
            }
			// An empty list after all pages is recorded on the history run but is not treated as
			// an error; the method still returns genericResponse.
			if (parsedUsersList.size() == 0) {
				ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.NO_USERS_FETCHED);
			}
			// With false, only parsedUsersList is filled and genericResponse stays empty, which is
			// all addCurrentRecordsToDB needs.
			if (isGenericResponseNeeded) {
				getGenericResponseFromParsedUsersList();
            }
			out.log(Level.INFO,"Workday response users count :" + genericResponse.toJSONArray().length());
            return genericResponse;
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading data. Error message: "+e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // The connection opened at the start of this read is closed whether the read
            // succeeded, failed or returned early.
            try {
                soapConnection.close();
            } catch (SOAPException e) {
                e.printStackTrace();
            }
        }

    }
	
	/**
	 * Reads a saved Get_Workers reply from a fixed local file instead of the network, then runs
	 * the same parse and filter steps. Each line is trimmed and the lines are joined with no
	 * separator, so whitespace between lines is dropped before the XML is parsed. Only that one
	 * reply is parsed, with no paging, and only while parsedUsersList is still empty. The finally
	 * block closes the instance's connection.
	 */
	public GenericData readDataFromFile(boolean isGenericResponseNeeded) {
		try {
			genericResponse = new GenericData();			
			String fileName = "D:\\workday\\customer_response.xml";
			BufferedReader br = new BufferedReader(new FileReader(new File(fileName)));
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = br.readLine()) != null) {
				sb.append(line.trim());
			}
			
			SOAPMessage soapResponse=     MessageFactory.newInstance().createMessage(new MimeHeaders(), new ByteArrayInputStream(sb.toString().getBytes(Charset.forName("UTF-8"))));
		
		
			if (parsedUsersList.size() == 0) {
				parseGetWorkersResponse(soapResponse);
			}
			if (isGenericResponseNeeded) {
				getGenericResponseFromParsedUsersList();
			}
			out.log(Level.INFO,"Workday response users count :"+genericResponse.toJSONArray().length());
			return genericResponse;					
			              
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while sending SOAP Request to Server");
			sIMFLogger.log(Level.INFO, "Error occurred while sending SOAP Request to Server");
			e.printStackTrace();
			return null;
		} finally {
			try {
				soapConnection.close();
			} catch (SOAPException e) {
				e.printStackTrace();
			}
		}
	}
    //Generates the generic data values according to syncType(all,ADDED,MODIFIED,DELETED)
    private void getGenericResponseFromParsedUsersList() {
		// Brings the local table's columns up to date and applies any full-sync deletion before
		// the table is read, so the comparisons below see current columns and, after a full sync,
		// an empty table.
		updateLocalDBColumns();
		// attrMapping maps display names to local column names; criteria rows name columns by
		// display name and are translated through it.
		HashMap attrMapping = WorkdayUtil.getDisplayVsTableColumnsMapping();
        String generatedTableName = getLocalTableName();
        // colList holds only the local columns used in this config's mapping. It limits the
        // columns read from the selected rows below and the columns compared by isRecordModified.
        HashSet<String> colList = getAdvncConfigColumns();
		sIMFLogger.log(Level.INFO, "Total Workers received from the soap iteration calls made: "+totalWorkersReceived);
		sIMFLogger.log(Level.INFO, "Total Workers added to parsedUsersList: "+parsedUsersList.size());
        try {
            // Deleted sync: each parsed worker gets a status 1 history row. Local rows are then
            // selected by a criteria on the primary column built from those workers' ids, narrowed
            // by the advanced criteria, and the selected rows become the response.
            if (syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED)) {
                ArrayList employeeIds = new ArrayList();
                for (Properties userProps : parsedUsersList) {
					employeeIds.add((String) userProps.get(primaryColumn));
					ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)userProps.get(primaryColumn), (String)userProps.get(External_DS_Column), dataSourceHistoryId, 1, null);
                }
				// The collected id array is passed to a single criteria on the local table's
				// primary column.
				Criteria missingInWorkdayCrit = new Criteria(Column.getColumn(generatedTableName, primaryColumn), employeeIds.toArray(),9);
				if(integAdvncCriteriaObj != null){
					Criteria advncCriteria = null;
					Row r;
					Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                    while(it.hasNext()){
						r = (Row) it.next();
						Column columnName = Column.getColumn(generatedTableName, (String)attrMapping.get(r.get("COLUMN_NAME")));
						String columnValue = (String)r.get("COLUMN_VALUE");
						int matchCriteria = Integer.parseInt((String)r.get("MATCH_CRITERIA"));
						// Each criteria row becomes a query criteria: getMickeyMatchCriteria
						// translates the stored MATCH_CRITERIA code into a query comparator, and
						// the column is found in the local table through its display name.
						int mickeyMatchCriteria = getMickeyMatchCriteria(matchCriteria);
						Criteria crit = new Criteria(columnName, columnValue, mickeyMatchCriteria);
						//Check if the previous matchCriteria exists, 
						if(advncCriteria == null){//No prev criteria exists
							advncCriteria = crit;
						}else{
							// Chained left to right as in checkIntegAdvncCriteria, but here only
							// rows marked or or and are combined; a later row with any other value
							// is built and then left out of the chain.
							if(((String)r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")){
								advncCriteria = advncCriteria.or(crit);
							}else if(((String)r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("and")){
								advncCriteria = advncCriteria.and(crit);
							}
						}
					}//while loop ends
					// The advanced criteria is ANDed onto the id criteria, so only rows matching
					// both are loaded. The same rows are checked again in memory below, which also
					// writes their history rows.
					if(advncCriteria != null)
						missingInWorkdayCrit = missingInWorkdayCrit.and(advncCriteria);
				}//if advncCriteria != null ends
				DataObject generatedTableObj = CommonUtil.getPersistence().get(generatedTableName, missingInWorkdayCrit);
                Iterator it = generatedTableObj.getRows(generatedTableName);
                while (it.hasNext()) {
                    Hashtable record = new Hashtable();
					Hashtable chkRecord = new Hashtable();
					Row r = (Row) it.next();
					// Rebuilds two views of each selected row: record, keyed by attribute names,
					// for the automation, and chkRecord, keyed by local columns, for the criteria
					// check. Null columns are left out of both.
					for(String dbColumnName : colList){
						if(r.get(dbColumnName) != null){
							Object colVal = r.get(dbColumnName);
							String columnValue = getUpdatedValue(dbColumnName, colVal.toString().trim() , mappingDataLDAPvsDB);
							Set<String> keys = mappingDataLDAPvsDB.keySet();
							// One column can feed several attributes, so each mapping entry whose
							// column equals this one, ignoring case, receives the value.
							for(String key: keys){
								if(((String) mappingDataLDAPvsDB.get(key)).equalsIgnoreCase(dbColumnName)){
									record.put(key, columnValue);
								}
							}
							chkRecord.put(dbColumnName, columnValue);
                        }
                    }
					// The primary key is added even when it is not in colList, because history
					// rows and checkIntegAdvncCriteria read it.
					chkRecord.put(primaryColumn, r.get(primaryColumn));
					if(checkIntegAdvncCriteria(chkRecord, attrMapping)){
						Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) chkRecord.get(primaryColumn), (String) chkRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
						chkRecord.put("UNIQUE_ID", uniqueId.toString());
						genericResponse.addRecord(record, chkRecord);
					}
                }
            } else {
                DataObject tableObject = null;
                // The added sync does not load the whole table, since canAddRecordsToDB queries
                // one row by primary key. Other sync types load every row once so isRecordModified
                // can compare in memory. A failed load leaves tableObject null.
                if (!syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
                    try {
                        tableObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every known local column is walked, not only the mapped ones, so chkRecord
                // covers all columns for the modification check while record receives only mapped
                // attributes.
                ArrayList<String> wdTableColumnList = new ArrayList<String>(attrMapping.values());

                for (Properties userProps : parsedUsersList) {
                    Hashtable record = new Hashtable();
					Hashtable chkRecord = new Hashtable();
                    for (String wdColumnName : wdTableColumnList) {
						if(userProps.get(wdColumnName) != null) {
                            String columnValue = getUpdatedValue(wdColumnName, ((String)userProps.get(wdColumnName)).trim() , mappingDataLDAPvsDB);
                            if (mappingDataDBvsLDAP.containsKey(wdColumnName)) {
                                record.put(mappingDataDBvsLDAP.get(wdColumnName), columnValue);
                            }
                            chkRecord.put(wdColumnName, columnValue);
                        } else {
							// Missing values are stored as empty strings so chkRecord has an entry
							// for every column; Hashtable cannot hold null.
							chkRecord.put(wdColumnName, "");
                        }
                    }
                    // canAddRecordsToDB writes the record's history row either way and returns
                    // true only for records to act on under the current syncType.
                    if (canAddRecordsToDB(chkRecord, tableObject, generatedTableName, colList, attrMapping)) {
                        genericResponse.addRecord(record, chkRecord);
                    }

                }
                // Debug summary of the added, modified and criteria-passing lists gathered during
                // this pass; the deleted branch does not print it.
                DebugUtil.printResponseData(syncType, parsedUsersList.size(), modifiedRecords, newlyReceivedRecords, recordsSatisfiedAdvncCriteria);
            }
            sIMFLogger.log(Level.INFO,"After applying the criteria given by user, filtered response (genericResponse) contains "+genericResponse.toJSONArray().length()+" records.");

        } catch (DataAccessException e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting generic response from parsed users list. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    //Builds the Get_Workers SOAP request
    public SOAPMessage createGetWorkersRequest(String tenantId, String password) throws Exception {

        // create SOAP message
        MessageFactory messageFactory = MessageFactory.newInstance();
        // Each call builds a new message for the page currently held in currentResponsePage; the
        // header carries the tenant id and password loaded by setCredentials.
        SOAPMessage soapMessage = messageFactory.createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration("bsvc", "urn:com.workday/bsvc");
        envelope.addNamespaceDeclaration("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

        //create header
        SOAPHeader workersReqHeader = envelope.getHeader();

        WorkdayUtil.addCommonHeader(workersReqHeader);
        WorkdayUtil.addAuthenticationElement(workersReqHeader, tenantId, password);

        //Body root element
        SOAPBody workersReqBody = envelope.getBody();
        SOAPElement requestRoot = workersReqBody.addChildElement("Get_Workers_Request", "bsvc");

        //Version attribute
        requestRoot.addAttribute(new QName("urn:com.workday/bsvc", "version", "bsvc"), serviceVersion);
        // Order matters: addRequestCriteria computes effectiveThroughDate, which addResponseFilter
        // then sends as As_Of_Effective_Date, and the three sections are appended to the body in
        // this order.
        addRequestCriteria(requestRoot);
        addResponseFilter(requestRoot);
        addResponseGroup(requestRoot);

        //Set the MIME headers
        MimeHeaders headers = soapMessage.getMimeHeaders();
        // saveChanges below fixes these MIME headers and the built parts into the message before
        // it is sent; SOAPAction is sent empty.
        headers.addHeader("Content-Type", "text/xml; charset=utf-8");
        headers.addHeader("SOAPAction", "");

        //Save changes in the message and return it
        soapMessage.saveChanges();
        // In debug mode the full request, including the authentication header, is printed to
        // standard output.
        if (DebugUtil.isDebugModeEnabled()) {
            System.out.print("Request SOAP Message = ");
            soapMessage.writeTo(System.out);
            System.out.println();
        }
        return soapMessage;
    }

    //Adds the request criteria
    private void addRequestCriteria(SOAPElement requestRoot) throws Exception {
        // This log runs before the date is recomputed below, so it shows the value from the
        // previous request, or an empty string on the first one.
        logger.log(Level.INFO, "Adding Request Criteria with a effective through date of: " + effectiveThroughDate);
        sIMFLogger.log(Level.INFO, "Adding Request Criteria with a effective through date of: " + effectiveThroughDate);
        SOAPElement criteriaElement =  requestRoot.addChildElement("Request_Criteria", "bsvc");
        //Trying to add Transaction_Date_Range_Data
        try {
            // The transaction date window is added only when a non-zero range is configured and
            // robo's request action is 21; otherwise no Transaction_Log_Criteria_Data is sent.
            if (effectiveDateRange != null && effectiveDateRange != 0 && robo != null && robo.getRequestAction() == 21L) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // Example: a range of 7 makes the window run from today to the date seven days
                // later, both as yyyy-MM-dd; a negative range gives an end date before the start
                // date.
                c.add(Calendar.DATE, effectiveDateRange);
                Date effectiveDate = c.getTime();
                this.effectiveThroughDate = dateFormat.format(effectiveDate);
                //Transaction Log Criteria Data  - Only Effective Dates
                SOAPElement transactionLogCritera = criteriaElement.addChildElement("Transaction_Log_Criteria_Data", "bsvc");
                SOAPElement effectiveDatesFilter = transactionLogCritera.addChildElement("Transaction_Date_Range_Data", "bsvc");
                effectiveDatesFilter.addChildElement("Effective_From", "bsvc").addTextNode(dateFormat.format(new Date()));
                effectiveDatesFilter.addChildElement("Effective_Through", "bsvc").addTextNode(effectiveThroughDate);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while adding Request Criteria. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        // These four flags ask for subordinate organizations and keep inactive workers, employees
        // and contingent workers in the reply, so all of them reach the parser.
        criteriaElement.addChildElement("Include_Subordinate_Organizations", "bsvc").addTextNode("true");
        criteriaElement.addChildElement("Exclude_Inactive_Workers", "bsvc").addTextNode("false");
        criteriaElement.addChildElement("Exclude_Employees", "bsvc").addTextNode("false");
        criteriaElement.addChildElement("Exclude_Contingent_Workers", "bsvc").addTextNode("false");
    }

    //To filter the response
    private void addResponseFilter(SOAPElement requestRoot) throws Exception  {
        String currentDate = "";
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        currentDate = dateFormat.format(date);

        SOAPElement criteriaElement = requestRoot.addChildElement("Response_Filter", "bsvc");
        String targetDate = currentDate;
        // As_Of_Effective_Date is today unless the range and request-action condition of
        // addRequestCriteria holds, in which case it is the window end; As_Of_Entry_DateTime is
        // always today's date.
        if (effectiveDateRange != null && effectiveDateRange != 0 ) {
            targetDate = robo != null && robo.getRequestAction() == 21L ? effectiveThroughDate: currentDate ;
        }
        criteriaElement.addChildElement("As_Of_Effective_Date", "bsvc").addTextNode(targetDate);
        criteriaElement.addChildElement("As_Of_Entry_DateTime", "bsvc").addTextNode(currentDate);

        // Page and Count drive paging on the server; after a failed call the page field has been
        // stepped back, so the retry asks for the same page.
        criteriaElement.addChildElement("Page", "bsvc").addTextNode(Integer.toString(currentResponsePage));
        criteriaElement.addChildElement("Count", "bsvc").addTextNode(noOfRecordsPerResponse);
    }

    //To change the response_group value as per the required field in response
    private void addResponseGroup(SOAPElement requestRoot) throws Exception  {
        // Turns on only the sections the parse methods read: references, personal, employment and
        // organization data, and the user account. Among organizations, cost centers, companies,
        // regions and supervisory organizations are kept, and parseOrganizationData relies on this
        // for cost_center, company and supervisory_organization.
        SOAPElement responseGroupElement = requestRoot.addChildElement("Response_Group", "bsvc");

        responseGroupElement.addChildElement("Include_Reference", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Include_Personal_Information", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Include_Additional_Jobs", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Employment_Information", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Include_Compensation", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Organizations", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Organization_Support_Role_Data", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Location_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Cost_Centers", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Exclude_Cost_Center_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Companies", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Exclude_Company_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Matrix_Organizations", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Pay_Groups", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Regions", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Exclude_Region_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Supervisory_Organizations", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Exclude_Teams", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Custom_Organizations", "bsvc").addTextNode("true");

        responseGroupElement.addChildElement("Include_Roles", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Management_Chain_Data", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Multiple_Managers_in_Management_Chain_Data", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Benefit_Enrollments", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Benefit_Eligibility", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Related_Persons", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Qualifications", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Employee_Review", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Goals", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Development_Items", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Skills", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Photo", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Worker_Documents", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Transaction_Log_Data", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Subevents_for_Corrected_Transaction", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Subevents_for_Rescinded_Transaction", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Succession_Profile", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Talent_Assessment", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Employee_Contract_Data", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Collective_Agreement_Data", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Probation_Period_Data", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Feedback_Received", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_User_Account", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Include_Career", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Account_Provisioning", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Include_Background_Check_Data", "bsvc").addTextNode("false");

        responseGroupElement.addChildElement("Include_Contingent_Worker_Tax_Authority_Form_Information", "bsvc").addTextNode("false");
        responseGroupElement.addChildElement("Exclude_Funds", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Fund_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Grants", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Grant_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Business_Units", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Business_Unit_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Programs", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Program_Hierarchies", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Gifts", "bsvc").addTextNode("true");
        responseGroupElement.addChildElement("Exclude_Gift_Hierarchies", "bsvc").addTextNode("true");
    }

    //Parses the Get_Workers response into parsedUsersList
    public void parseGetWorkersResponse(SOAPMessage soapResponse) throws Exception {
        //Print the response SOAP Message

        if (DebugUtil.isDebugModeEnabled()) {
            // Debug mode prints the raw reply before parsing.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            Source sourceContent = soapResponse.getSOAPPart().getContent();
            System.out.print("\nResponse SOAP Message = ");
            StreamResult result = new StreamResult(System.out);
            transformer.transform(sourceContent, result);
        }
        // Covers direct calls that arrive before a read has created genericResponse.
        if (genericResponse == null) {
            genericResponse = new GenericData();
        }

        SOAPBody responseBody = soapResponse.getSOAPBody();

        // A reply without Get_Workers_Response makes the next lookup throw, and the exception
        // reaches readDataFromWD, which treats it as a failed call and retries.
        SOAPElement getWorkersResponse = getFirstSOAPElementByName(responseBody, "Get_Workers_Response");

        SOAPElement responseData = getFirstSOAPElementByName(getWorkersResponse, "Response_Data");

        SOAPElement responseResults = getFirstSOAPElementByName(getWorkersResponse, "Response_Results");

        // Response_Results overwrites both paging counters; when it is missing, the counters keep
        // their previous values and the caller's loop advances from there.
        if (responseResults != null) {
            String responseResultsVals = getFirstSOAPElementByName(responseResults, "Total_Pages").getValue();
            totalResponsePages = !responseResultsVals.isEmpty() ? Integer.parseInt(responseResultsVals) : 0;
            responseResultsVals = getFirstSOAPElementByName(responseResults, "Page").getValue();
            currentResponsePage = !responseResultsVals.isEmpty() ? Integer.parseInt(responseResultsVals) : 0;

        }

        if (responseData != null) {

            Iterator<SOAPElement> iterator = responseData.getChildElements();
            if (iterator.hasNext()) {
                // Each child of Response_Data is one worker; a do-while fits because the hasNext
                // check above has already established at least one.
                do {
                    try {
						// Incremented before any parsing, so failed and filtered workers are
						// counted too.
						totalWorkersReceived++;
                        // userProperties is an instance field instead of a local because the parse
                        // helpers write into it; it must be replaced for each worker, or values
                        // from the previous worker would carry over.
                        userProperties = new Properties();
                        validHireDate = true;
                        SOAPElement worker = iterator.next();

                        SOAPElement workerReference = getFirstSOAPElementByName(worker, "Worker_Reference");
                        if(workerReference !=null){
                            // Only the ID typed WID is kept, stored under wid, which is the
                            // default primary column.
                            Iterator<SOAPElement> iterator2 = workerReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            SOAPElement workerReferenceId;
                            while (iterator2.hasNext()) {
                                workerReferenceId = iterator2.next();
                                String workerReferenceIdType = workerReferenceId.getAttributeValue(new QName("urn:com.workday/bsvc", "type"));
                                if(workerReferenceIdType != null){
                                    if(workerReferenceIdType.equals("WID")){
                                        userProperties.put("wid", workerReferenceId.getValue());
                                    }
                                }
                            }
                        }

                        SOAPElement workerData = getFirstSOAPElementByName(worker, "Worker_Data");
                        if(workerData != null){
                            // Worker_ID is read without a null check; a worker without it throws,
                            // is caught below and is left out of the list.
                            String workerId = getFirstSOAPElementByName(workerData, "Worker_ID").getValue();
                            userProperties.put("worker_id", workerId);
                            SOAPElement userIdElement = getFirstSOAPElementByName(workerData, "User_ID");
                            if(userIdElement !=null){
                                String userId = userIdElement.getValue();
                                userProperties.put("user_id", userId);
                            }
                            // Each worker gets its own generated password value, stored with its
                            // other properties.
                            userProperties.put("password", RandomString.generatePassword());// random password of its own for each worker

                             SOAPElement personalData = getFirstSOAPElementByName(workerData, "Personal_Data");
                            if(personalData !=null){
                                parsePersonalData(personalData);
                            }

                            SOAPElement employmentData = getFirstSOAPElementByName(workerData, "Employment_Data");
                            if(employmentData !=null){
                                parseEmploymentData(employmentData);
                            }

                            SOAPElement organizationData = getFirstSOAPElementByName(workerData, "Organization_Data");
                            if(organizationData !=null){
                                parseOrganizationData(organizationData);
                            }
                        }
                        
                        // Workers rejected by the hire-date check are dropped here and never reach
                        // the local table or the response.
                        if(validHireDate){
                            parsedUsersList.add(userProperties);
                        }
                        
                    } catch (Exception e) {
                        // Exceptions are handled per worker, so one malformed worker does not stop
                        // the rest of the page; its partly filled properties are discarded.
                        e.printStackTrace();
                    }

                } while (iterator.hasNext());
            }else{
                out.log(Level.INFO,"No worker data available");
                sIMFLogger.log(Level.INFO,"No worker data available");
            }
            out.log(Level.INFO,"Iteration "+currentResponsePage+" of "+totalResponsePages);
            sIMFLogger.log(Level.INFO,"Iteration "+currentResponsePage+" of "+totalResponsePages);
        }
    }
    
    /**
     * Decides whether one parsed worker goes into the response and writes its history row. In the
     * added sync a worker is new when no local row has its primary key; new workers pass only if
     * the advanced criteria accept them, and known workers get status 1. In other syncs a worker
     * passes only if it differs from its stored row and meets the criteria, and the && means the
     * criteria are checked only for modified workers. Status 5 marks accepted workers; a
     * DataAccessException leaves the worker out.
     */
    private boolean canAddRecordsToDB(Hashtable inputRecord, DataObject tableObject, String generatedTableName, HashSet<String> colList, HashMap attrMapping) {
        if (syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
            Criteria crit = new Criteria(Column.getColumn(generatedTableName, primaryColumn), (String) inputRecord.get(primaryColumn), 0);
            DataObject dataObject = null;
            try {
                dataObject = CommonUtil.getPersistence().get(generatedTableName, crit);
                // newlyReceivedRecords gets every new worker before the criteria are applied, so
                // the debug count includes rejected ones.
                if (dataObject.isEmpty()) {
					newlyReceivedRecords.add(inputRecord);
					if (checkIntegAdvncCriteria(inputRecord, attrMapping)) {
						Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
						
						inputRecord.put("UNIQUE_ID", uniqueId.toString());
						return true;
					}
                } else { // Adding Task in the History Report Table
                    Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 1, null);
					inputRecord.put("UNIQUE_ID", uniqueId.toString());
				}                                              
            } catch (DataAccessException e) {
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking can add records to DB. Error message: "+e.getMessage());
                e.printStackTrace();
            }
        } else {
			if(isRecordModified(inputRecord, tableObject, generatedTableName, colList) && checkIntegAdvncCriteria(inputRecord, attrMapping)){
				Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
				inputRecord.put("UNIQUE_ID", uniqueId.toString());
				return true;
			}
        }
        return false;
    }
    
    /**
     * Returns the first direct child with this local name in the Workday namespace, or null.
     * Elements outside that namespace and deeper descendants are not found, so callers must check
     * the result before calling getValue.
     */
    private SOAPElement getFirstSOAPElementByName(SOAPElement sOAPElement, String elementName) {
        Iterator<SOAPElement> iterator = sOAPElement.getChildElements(new QName("urn:com.workday/bsvc", elementName));
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    /**
     * Copies the name and contact fields of the current worker into userProperties. Legal and
     * preferred names fill separate keys; only the first Address_Data, Phone_Data and
     * Web_Address_Data are read, while each Email_Address_Data is passed on. Keys are set only
     * when a value is present, so absent fields stay missing instead of empty.
     */
    private void parsePersonalData(SOAPElement personalData) {
        SOAPElement nameData = getFirstSOAPElementByName(personalData, "Name_Data");
        if(nameData != null){
            SOAPElement legalNameData = getFirstSOAPElementByName(nameData, "Legal_Name_Data");
            if(legalNameData != null){
                SOAPElement nameDetail = getFirstSOAPElementByName(legalNameData, "Name_Detail_Data");
                if(nameDetail != null){
                    // Formatted_Name is an attribute of Name_Detail_Data, not a child element, so
                    // it is read with getAttributeValue.
                    if( nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name")) != null ){
                        String legalName = nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name"));
                        userProperties.put("legal_name", legalName);
                    }
                    if(getFirstSOAPElementByName(nameDetail, "First_Name") != null){
                        String firstName = getFirstSOAPElementByName(nameDetail, "First_Name").getValue();
                        if(firstName != null)
                            userProperties.put("first_name", firstName );
                    }
                    if(getFirstSOAPElementByName(nameDetail, "Middle_Name") != null){
                        String middleName = getFirstSOAPElementByName(nameDetail, "Middle_Name").getValue();
                        if(middleName != null)
                            userProperties.put("middle_name", middleName );
                    }
                    if(getFirstSOAPElementByName(nameDetail, "Last_Name") != null ){
                        String lastName = getFirstSOAPElementByName(nameDetail, "Last_Name").getValue();
                        if(lastName != null)
                            userProperties.put("last_name", lastName );
                    }
                }
            }
            SOAPElement preferredNameData = getFirstSOAPElementByName(nameData, "Preferred_Name_Data");
            if(preferredNameData != null){
                SOAPElement nameDetail = getFirstSOAPElementByName(preferredNameData, "Name_Detail_Data");
                if(nameDetail != null){
                    if( nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name")) != null ){
                        String preferredName = nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name"));
                        userProperties.put("preferred_name", preferredName);            
                    }
                    if(getFirstSOAPElementByName(nameDetail, "First_Name") != null){
                        String firstName = getFirstSOAPElementByName(nameDetail, "First_Name").getValue();
                        if(firstName != null)
                            userProperties.put("preferred_first_name", firstName );
                    }
                    if(getFirstSOAPElementByName(nameDetail, "Middle_Name") != null){
                        String middleName = getFirstSOAPElementByName(nameDetail, "Middle_Name").getValue();
                        if(middleName != null)
                            userProperties.put("preferred_middle_name", middleName );
                    }
                    if(getFirstSOAPElementByName(nameDetail, "Last_Name") != null ){
                        String lastName = getFirstSOAPElementByName(nameDetail, "Last_Name").getValue();
                        if(lastName != null)
                            userProperties.put("preferred_last_name", lastName );
                    }
                }
            }
        }

        SOAPElement contactData = getFirstSOAPElementByName(personalData, "Contact_Data");
        if(contactData != null){
            SOAPElement addressData = getFirstSOAPElementByName(contactData, "Address_Data");
            if(addressData != null){

                if(getFirstSOAPElementByName(addressData, "Postal_Code") != null ){
                    String postalCode = getFirstSOAPElementByName(addressData, "Postal_Code").getValue();
                    if(postalCode != null)
                        userProperties.put("postal_code", postalCode);
                }
                if(getFirstSOAPElementByName(addressData,"Municipality") != null){
                    String municipality = getFirstSOAPElementByName(addressData, "Municipality").getValue();
                    if(municipality != null)
                        userProperties.put("municipality", municipality );
                }
                SOAPElement countryRef = getFirstSOAPElementByName(addressData, "Country_Reference");
                if(countryRef !=null){
                    // Country IDs come in several types: the numeric ISO code goes to
                    // country_code, the three-letter code goes to country, and other types are
                    // ignored.
                    Iterator<SOAPElement> iterator = countryRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    SOAPElement countryData;
                    while (iterator.hasNext()) {
                        countryData = iterator.next();
                        if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null){
                            if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Numeric-3_Code")){
                                userProperties.put("country_code", countryData.getValue());
                            }
                        }
                        if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                            if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Alpha-3_Code")){
                                userProperties.put("country", countryData.getValue());
                            }
                        }
                    }
                }
                if(getFirstSOAPElementByName(addressData, "Country_Region_Descriptor") != null){
                    String region = getFirstSOAPElementByName(addressData, "Country_Region_Descriptor").getValue();
                    if(region != null)
                        userProperties.put("region", region);
                }

                Iterator<SOAPElement> iterator = addressData.getChildElements(new QName("urn:com.workday/bsvc", "Address_Line_Data"));
                
                while (iterator.hasNext()) {
                    SOAPElement eachAddressLineData = iterator.next();
					// ADDRESS_LINE_1 is matched case-sensitively and STREET ignoring case; when
					// several lines match, the last one wins. The attribute here is Type with a
					// capital T, unlike the type attribute on ID elements.
					if(eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equals("ADDRESS_LINE_1") || eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STREET")) {
                        userProperties.put("street", eachAddressLineData.getValue());
                    }
                    if (eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STATE")) {
						userProperties.put("state", eachAddressLineData.getValue());
					}	
                }
            }
            SOAPElement phoneData = getFirstSOAPElementByName(contactData, "Phone_Data");
            if(phoneData != null){
                // The phone number comes from the Formatted_Phone attribute of the first
                // Phone_Data only.
                String phoneNumber = phoneData.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Phone"));
                if(phoneNumber != null){
                    userProperties.put("phone_number", phoneNumber);
                }
            }
            SOAPElement emailAddressData;
            // Each email entry is examined, since work and home addresses arrive as separate
            // entries distinguished by their usage type.
            Iterator<SOAPElement> iterator = contactData.getChildElements(new QName("urn:com.workday/bsvc", "Email_Address_Data"));
            while (iterator.hasNext()) {
                emailAddressData = iterator.next();
                parseEmailAddressSoapElement(emailAddressData);
            }

            SOAPElement webAddressData = getFirstSOAPElementByName(contactData, "Web_Address_Data");
            if(webAddressData !=null){
                if(getFirstSOAPElementByName(webAddressData, "Web_Address") != null){
                    String webAddress = getFirstSOAPElementByName(webAddressData, "Web_Address").getValue();
                    if(webAddress != null)
                        userProperties.put("web_address", webAddress );
                }
            }
        }
    }
   
    /**
     * Stores one email under email_address when its Communication_Usage_Type_ID is WORK, or under
     * home_email_address when it is HOME, ignoring case; other types are dropped. A null value is
     * stored as an empty string, and a later entry of the same type overwrites an earlier one.
     */
    private void parseEmailAddressSoapElement(SOAPElement sOAPElement) {
		SOAPElement emailAddress = getFirstSOAPElementByName(sOAPElement, "Email_Address");
		String emailAddressValue = emailAddress.getValue();
		emailAddressValue = (emailAddressValue==null)?"":emailAddressValue;
		
		SOAPElement usageData = getFirstSOAPElementByName(sOAPElement, "Usage_Data");
        if(usageData !=null){
            SOAPElement typeData = getFirstSOAPElementByName(usageData, "Type_Data");
            if(typeData!=null){
                SOAPElement typeReference = getFirstSOAPElementByName(typeData, "Type_Reference");
                if(typeReference!=null){
                    SOAPElement emailTypeData ;
                    Iterator<SOAPElement> iterator = typeReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    while (iterator.hasNext()) {
                        emailTypeData = iterator.next();
                        if(emailTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                            if(emailTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Communication_Usage_Type_ID")){
                                String emailType = emailTypeData.getValue();
                                if(emailType!=null){
                                    if(emailType.equalsIgnoreCase("WORK")){
										userProperties.put("email_address", emailAddressValue);
                                    }else if (emailType.equalsIgnoreCase("HOME")){
										userProperties.put("home_email_address", emailAddressValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Copies position, job profile, business site, manager and status fields of the current worker
     * into userProperties, and applies the hire-date check that can exclude the worker. Dates are
     * parsed with the pattern yyyy-MM-dd-hh:mm; DateFormat.parse ignores any text after the part
     * it matched, and a value that does not fit the pattern makes it throw.
     */
    private void parseEmploymentData(SOAPElement employmentData) {
        SOAPElement workerJobData = getFirstSOAPElementByName(employmentData, "Worker_Job_Data");
        String defaultDateFormat = "yyyy-MM-dd-hh:mm";
        DateFormat inputDateFormat = new SimpleDateFormat(defaultDateFormat);
        if(workerJobData != null){
            SOAPElement positionData = getFirstSOAPElementByName(workerJobData, "Position_Data");
            if(positionData != null){

                if(getFirstSOAPElementByName(positionData, "Position_Title") != null){
                    String position = getFirstSOAPElementByName(positionData, "Position_Title").getValue();
                    if(position != null){
                        userProperties.put("title", position);
                        // Example: a title of Engineer, Platform sets department to " Platform",
                        // with its leading space, because the last comma-separated part is taken;
                        // a title without commas sets no department. Values are trimmed later,
                        // when records are built.
                        String[] splitedPosition = position.split(","); 
                        if(splitedPosition.length > 1){
                            userProperties.put("department", splitedPosition[splitedPosition.length - 1]);
                        }
                    }
                }
                if(getFirstSOAPElementByName(positionData, "Business_Title") != null){
                    String position = getFirstSOAPElementByName(positionData, "Business_Title").getValue();
                    if(position != null){
                        userProperties.put("business_title", position);
                    }
                }
                SOAPElement workerTypeRef = getFirstSOAPElementByName(positionData, "Worker_Type_Reference");
                if(workerTypeRef != null){
                    Iterator<SOAPElement> iterator = workerTypeRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    while (iterator.hasNext()) {
                        SOAPElement workerTypeData = iterator.next();
                        if(workerTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                            if(workerTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Employee_Type_ID")){
                                String workerType = workerTypeData.getValue();
                                if(workerType != null){
                                    userProperties.put("employee_type", workerType);
                                }
                            }
                        }
                    }
                }
                SOAPElement positionTimeTypeRef = getFirstSOAPElementByName(positionData, "Position_Time_Type_Reference");
                if(positionTimeTypeRef != null){
                    Iterator<SOAPElement> iterator = positionTimeTypeRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    while (iterator.hasNext()) {
                        SOAPElement positionTimeTypeData = iterator.next();
                        if(positionTimeTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                            if(positionTimeTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Position_Time_Type_ID")){
                                String positionTimeType = positionTimeTypeData.getValue();
                                if(positionTimeType != null){
                                    userProperties.put("position_time_type", positionTimeType);
                                }
                            }
                        }
                    }
                }
                SOAPElement jobProfileSummaryData = getFirstSOAPElementByName(positionData, "Job_Profile_Summary_Data");
                if(jobProfileSummaryData != null){
                    SOAPElement jobProfileReference = getFirstSOAPElementByName(jobProfileSummaryData, "Job_Profile_Reference");
                        if(jobProfileReference != null){
                            Iterator<SOAPElement> iterator = jobProfileReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            while (iterator.hasNext()) {
                                SOAPElement jobProfileIdData = iterator.next();
                                if(jobProfileIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                                    if(jobProfileIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Job_Profile_ID")){
                                        String jobProfileId = jobProfileIdData.getValue();
                                        if(jobProfileId != null){
                                            userProperties.put("job_profile_id", jobProfileId);
                                        }
                                    }
                                }
                            }
                        }
                    SOAPElement managementLevelIdRef = getFirstSOAPElementByName(jobProfileSummaryData, "Management_Level_Reference");
                    if(managementLevelIdRef != null){
                        Iterator<SOAPElement> iterator = managementLevelIdRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement managementLevelIdData = iterator.next();
                            if(managementLevelIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                                if(managementLevelIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Management_Level_ID")){
                                    String managementLevelId = managementLevelIdData.getValue();
                                    if(managementLevelId != null){
                                        userProperties.put("management_level_id", managementLevelId);
                                    }
                                }
                            }
                        }
                    }
                    SOAPElement jobFamilyIdRef = getFirstSOAPElementByName(jobProfileSummaryData, "Job_Family_Reference");
                    if(jobFamilyIdRef != null){
                        Iterator<SOAPElement> iterator = jobFamilyIdRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement jobFamilyIdData = iterator.next();
                            if(jobFamilyIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                                if(jobFamilyIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Job_Family_ID")){
                                    String jobFamilyId = jobFamilyIdData.getValue();
                                    if(jobFamilyId != null){
                                        userProperties.put("job_family_id", jobFamilyId);
                                    }
                                }
                            }
                        }
                    }
                    
                    String jobProfileName = getFirstSOAPElementByName(jobProfileSummaryData, "Job_Profile_Name").getValue();
                    if(jobProfileName != null){
                        userProperties.put("job_profile_name", jobProfileName);
                    }
                }
                SOAPElement businessSummaryData = getFirstSOAPElementByName(positionData, "Business_Site_Summary_Data");
                if(businessSummaryData != null){
                    SOAPElement locationReference = getFirstSOAPElementByName(businessSummaryData, "Location_Reference");
                    if(locationReference != null){
                        Iterator<SOAPElement> iterator = locationReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement locationReferenceIdData = iterator.next();
                            if(locationReferenceIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                                if(locationReferenceIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Location_ID")){
                                    String locationId = locationReferenceIdData.getValue();
                                    if(locationId != null){
                                        userProperties.put("location_id", locationId);
                                    }
                                }
                            }
                        }
                    }
                    if(getFirstSOAPElementByName(businessSummaryData, "Name") != null){
                        String location = getFirstSOAPElementByName(businessSummaryData, "Name").getValue();
                        if(location != null){
                            userProperties.put("location", location);
                        }
                    }
                    SOAPElement addressData = getFirstSOAPElementByName(businessSummaryData, "Address_Data");
                    if(addressData != null){

                        if(getFirstSOAPElementByName(addressData, "Postal_Code") != null ){
                            String postalCode = getFirstSOAPElementByName(addressData, "Postal_Code").getValue();
                            if(postalCode != null)
                                userProperties.put("business_site_postal_code", postalCode);
                        }
                        if(getFirstSOAPElementByName(addressData,"Municipality") != null){
                            String municipality = getFirstSOAPElementByName(addressData, "Municipality").getValue();
                            if(municipality != null)
                                userProperties.put("business_site_municipality", municipality );
                        }
                        SOAPElement countryRef = getFirstSOAPElementByName(addressData, "Country_Reference");
                        if(countryRef !=null){
                            Iterator<SOAPElement> iterator = countryRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            SOAPElement countryData;
                            while (iterator.hasNext()) {
                                countryData = iterator.next();
                                if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null){
                                    if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Numeric-3_Code")){
                                        userProperties.put("business_site_country_code", countryData.getValue());
                                    }
                                }
                                if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) !=null){
                                    if(countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Alpha-3_Code")){
                                        userProperties.put("business_site_country", countryData.getValue());
                                    }
                                }
                            }
                        }
                        if(getFirstSOAPElementByName(addressData, "Country_Region_Descriptor") != null){
                            String region = getFirstSOAPElementByName(addressData, "Country_Region_Descriptor").getValue();
                            if(region != null)
                                userProperties.put("business_site_region", region);
                        }

                        Iterator<SOAPElement> iterator = addressData.getChildElements(new QName("urn:com.workday/bsvc", "Address_Line_Data"));

                        while (iterator.hasNext()) {
                            SOAPElement eachAddressLineData = iterator.next();
							if(eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equals("ADDRESS_LINE_1") || eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STREET")) {
                                userProperties.put("business_site_street", eachAddressLineData.getValue());
                            }
                            if (eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STATE")) {
                                userProperties.put("business_site_state", eachAddressLineData.getValue());
                            }

                        }
                    }
                }
                // The variable reuses the name locationReference but holds the manager reference;
                // only the ID typed Employee_ID is used.
                SOAPElement locationReference = getFirstSOAPElementByName(positionData, "Manager_as_of_last_detected_manager_change_Reference");
                if(locationReference !=null){
                    Iterator<SOAPElement> iterator = locationReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    while (iterator.hasNext()) {
                        SOAPElement managerData = iterator.next();
                        if(managerData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null){
                            if(managerData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Employee_ID")){
                                String managerEmployeeId = managerData.getValue();
                                userProperties.put("manager_employee_id", managerEmployeeId);
                                Properties ldapVsValue = new Properties();
                                ldapVsValue.setProperty("EMPLOYEE_ID", managerEmployeeId);
                                // Looks up the manager's distinguished name by EMPLOYEE_ID in
                                // domainName; when none is found, only manager_employee_id is
                                // stored.
                                String managerDN = UserHandler.getUserPropFromAvailableAttribs(ldapVsValue, this.domainName, "DISTINGUISHED_NAME");
                                if(managerDN != null)
                                    userProperties.put("manager", managerDN);
                            }
                        }
                    }
                }
            }
        }

        SOAPElement workerStatusData  = getFirstSOAPElementByName(employmentData, "Worker_Status_Data");
        if(workerStatusData != null){
            if(getFirstSOAPElementByName(workerStatusData, "Active") != null ){
                String active = getFirstSOAPElementByName(workerStatusData, "Active").getValue();
                if(active != null)
                    userProperties.put("active_status", active);
            }
            if(getFirstSOAPElementByName(workerStatusData, "Retired") != null ){
                String retired = getFirstSOAPElementByName(workerStatusData, "Retired").getValue();
                if(retired != null)
                    userProperties.put("retired", retired);
            }
            if(getFirstSOAPElementByName(workerStatusData, "Terminated") != null ){
                String terminated = getFirstSOAPElementByName(workerStatusData, "Terminated").getValue();
                if(terminated != null)
                    userProperties.put("terminated", terminated);
            }
            if(getFirstSOAPElementByName(workerStatusData, "Hire_Date") != null ){
                String hireDate = getFirstSOAPElementByName(workerStatusData, "Hire_Date").getValue();
                if(hireDate != null) {
                    userProperties.put("hire_Date", hireDate);
                    validHireDate = true;
                    // The WORKDAY_VALIDATE_HIRE_DATE parameter counts as 1 when unset; 0 turns off
                    // the check below.
                    String validateHireDateValue = ADSMPersUtil.getSyMParameter("WORKDAY_VALIDATE_HIRE_DATE");
                    Integer validateHireDate = validateHireDateValue !=null?Integer.parseInt(validateHireDateValue):1;
                    // The check applies only with a non-zero effectiveDateRange, the parameter not
                    // 0 and request action 21. A hire date earlier than the current time then
                    // excludes the worker; an unparsable date leaves the worker included.
                    if (effectiveDateRange !=null && effectiveDateRange!=0 && validateHireDate!= 0 && robo!=null && robo.getRequestAction() == 21L){
                        try{
                            Date date1 = inputDateFormat.parse(hireDate);
                            Date date2 = new Date();
                            if (date1.compareTo(date2) < 0) {
                                //date1: earlier date
                                validHireDate = false;
                            }
                        }catch(Exception exception){
                            out.log(Level.INFO,"Error in Date Conversion for the Hire Date Attribute.");
                            exception.printStackTrace(); 
                        }
                    }
                }
            }
            if(getFirstSOAPElementByName(workerStatusData, "Original_Hire_Date") != null){
                String originalHireDate = getFirstSOAPElementByName(workerStatusData, "Original_Hire_Date").getValue();
                if(originalHireDate != null)
                    userProperties.put("original_hire_date", originalHireDate);
            }
            if(getFirstSOAPElementByName(workerStatusData, "Termination_Date") != null){ 
                String terminationDate = getFirstSOAPElementByName(workerStatusData, "Termination_Date").getValue();
                if(terminationDate != null){
                    String formattedDate = terminationDate;	
                    try {
                        // Termination dates are rewritten as MM-dd-yyyy; if parsing fails the raw
                        // value is stored instead, so the key is set whenever a value is present.
                        DateFormat targetDateFormat = new SimpleDateFormat("MM-dd-yyyy");
                        Date date = inputDateFormat.parse(formattedDate);
                        formattedDate = targetDateFormat.format(date);
                        userProperties.put("termination_date", formattedDate);
                    } catch (Exception e) {
						out.log(Level.INFO,"Error in Date Conversion for the Termination Date Attribute. Setting Termination Date to default value.");
                        sIMFLogger.log(Level.INFO,"Error in Date Conversion for the Termination Date Attribute. Setting Termination Date to default value. Error message: "+e.getMessage());
                        e.printStackTrace();
                        userProperties.put("termination_date", terminationDate);
                    }
                }
            }
            if(getFirstSOAPElementByName(workerStatusData, "Leave_Status_Data") != null ){
                SOAPElement leaveStatusData = getFirstSOAPElementByName(workerStatusData, "Leave_Status_Data");
                String onLeave = getFirstSOAPElementByName(leaveStatusData, "On_Leave").getValue();
                if(onLeave != null)
                    userProperties.put("on_leave", onLeave);
            }
        }
	}
    /**
     * Scans Worker_Organization_Data entries for the organization types Cost_Center, Company and
     * Supervisory and stores each one's Organization_Name. Scanning stops once all three have been
     * seen; until then, a later organization of a type already seen overwrites the earlier name.
     */
    private void parseOrganizationData(SOAPElement organizationData) {
        boolean isCostCenterPresent = false, isCompanyNamePresent = false, isSupervisoryNamePresent = false;
        
        Iterator<SOAPElement> iterator = organizationData.getChildElements(new QName("urn:com.workday/bsvc", "Worker_Organization_Data"));
        while (iterator.hasNext() && (!isCostCenterPresent || !isCompanyNamePresent || !isSupervisoryNamePresent)) {
            SOAPElement workerOrganizationData = iterator.next();
            SOAPElement orgData = getFirstSOAPElementByName(workerOrganizationData, "Organization_Data");
            if (orgData != null) {
                SOAPElement orgTypeReference = getFirstSOAPElementByName(orgData, "Organization_Type_Reference");
                if (orgTypeReference != null) {
                    Iterator<SOAPElement> iterator2 = orgTypeReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    while (iterator2.hasNext() && (!isCostCenterPresent || !isCompanyNamePresent || !isSupervisoryNamePresent)) {
                        SOAPElement orgTypeReferenceId = iterator2.next();
                        String orgTypeRefIdType = orgTypeReferenceId.getAttributeValue(new QName("urn:com.workday/bsvc", "type"));
                        // Organization types are matched on the ID typed Organization_Type_ID and
                        // its exact text.
                        if (orgTypeRefIdType != null && orgTypeRefIdType.equals("Organization_Type_ID") && orgTypeReferenceId.getValue().equals("Cost_Center")) {
                            isCostCenterPresent = true;
                            SOAPElement organizationName = getFirstSOAPElementByName(orgData, "Organization_Name");
                            if (organizationName != null) {
                                userProperties.put("cost_center", organizationName.getValue());
                            }
                        } else if (orgTypeRefIdType != null && orgTypeRefIdType.equals("Organization_Type_ID") && orgTypeReferenceId.getValue().equals("Company")) {
                            isCompanyNamePresent = true;
                            SOAPElement organizationName = getFirstSOAPElementByName(orgData, "Organization_Name");
                            if (organizationName != null) {
                                userProperties.put("company", organizationName.getValue());
                            }
                        } else if (orgTypeRefIdType != null && orgTypeRefIdType.equals("Organization_Type_ID") && orgTypeReferenceId.getValue().equals("Supervisory")) {
                            isSupervisoryNamePresent = true;
                            SOAPElement organizationName = getFirstSOAPElementByName(orgData, "Organization_Name");
                            if (organizationName != null) {
                                userProperties.put("supervisory_organization", organizationName.getValue());
                            }
                        }
                    }
                }
            }
            // Once a cost center has been seen, this block runs for that entry and for each later
            // entry still scanned, taking the first ID typed Cost_Center_Reference_ID in the
            // entry's Organization_Reference.
            if (isCostCenterPresent) {
                SOAPElement orgReference = getFirstSOAPElementByName(workerOrganizationData, "Organization_Reference");
                if (orgReference != null) {
                    Iterator<SOAPElement> iterator3 = orgReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                    while (iterator3.hasNext()) {
                        SOAPElement orgReferenceId = iterator3.next();
                        String orgReferenceIdType = orgReferenceId.getAttributeValue(new QName("urn:com.workday/bsvc", "type"));
                        if (orgReferenceIdType != null && orgReferenceIdType.equals("Cost_Center_Reference_ID")) {
                            userProperties.put("cost_center_reference_id", orgReferenceId.getValue());
                            break;
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Replaces the contents of the local table with the current parsed workers so the next run
     * compares against them. Unless syncType is GET_RETRIEVED, it first re-reads all pages with
     * the added sync and no response, and returns false if that read fails. In every case the
     * parsed list, the current properties and both attribute maps are reset afterwards, so
     * getAttrMapping reloads the maps on next use.
     */
    public boolean addCurrentRecordsToDB() {
        boolean status = true;
        String tableName = getLocalTableName();
		out.log(Level.INFO,"Workday entries are being updated to " + tableName +" table");
        sIMFLogger.log(Level.INFO,"Workday entries are being updated to " + tableName +" table");
        ArrayList<String> columnNames = new ArrayList<String>(WorkdayUtil.getDisplayVsTableColumnsMapping().values());
        try {
			if (!syncType.equals(AutomationConstants.GET_RETRIEVED)) {
				if (readData(AutomationConstants.GET_ADDED, false) == null) {
					return false;
				}
			}
            // All rows are deleted before the insert, so a worker absent from this read disappears
            // from the table; deletion and insert are separate steps.
            DataAccess.delete(tableName, (Criteria) null);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);

            for (Properties userProperties : parsedUsersList) {
                Row row = new Row(tableName);
                for (String dbColumnName : columnNames) {
                    // Values are read by local column name because parsed properties use the same
                    // keys; missing values are stored as empty strings so each column of the row
                    // is set.
                    String colValue = getUpdatedValue(dbColumnName, (String) userProperties.get(dbColumnName), mappingDataLDAPvsDB);
                    try {
                        if (colValue != null) {
                            row.set(dbColumnName, colValue.trim());
                        }else{
                            row.set(dbColumnName, "");
                        }
                    } catch (Exception e) {
                        sIMFLogger.log(Level.SEVERE, "Exception! Error in setting value for column "+dbColumnName+". Error message: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
                try {
                    // A row that cannot be added is logged and skipped; the other rows are still
                    // saved.
                    dataObject.addRow(row);
                } catch (Exception e) {
                    out.log(Level.INFO,"Error in setting details for employee id :"+row.get(primaryColumn));
                    sIMFLogger.log(Level.INFO,"Error in setting details for employee id :"+row.get(primaryColumn)+ "\n"+ e.getMessage());
                    e.printStackTrace();
                }
            }
            // A single update call writes all the added rows.
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE,"updating to local temp table got failed. status = " + status + "\n" + e.getMessage());
            e.printStackTrace();
        }finally{
            parsedUsersList = new ArrayList<>();
            userProperties = new Properties();
            mappingDataLDAPvsDB = new Hashtable();
            mappingDataDBvsLDAP = new Hashtable();
        }
        return status;
    }

    /**
     * Appends parsed workers to a caller-named table without deleting existing rows, skipping
     * workers that userExistsCheck finds already present. A failed row sets the result to false,
     * but the remaining rows are still written, and parsedUsersList is cleared afterwards.
     */
    public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo) {
        boolean status = true;
		out.log(Level.INFO,"workday entries are being updated to " + tableName +" table");
        try {
            this.robo = robo;
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            ArrayList<String> columnNames = new ArrayList<String>(WorkdayUtil.getDisplayVsTableColumnsMapping().values());
            for (Properties userProperties : parsedUsersList) {
                if(!userExistsCheck(userProperties,ldapVsFormatValue)){
                    Row row = new Row(tableName);
                    for (String dbColumnName : columnNames) {
                        String colValue = getUpdatedValue(dbColumnName, (String) userProperties.get(dbColumnName), mappingDataLDAPvsDB);
                        try {
                            if (colValue != null) {
                                row.set(dbColumnName, colValue.trim());
                            }else{
                                row.set(dbColumnName, "");
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception! Error in setting value for column "+dbColumnName+". Error message: "+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    try {
                        dataObject.addRow(row);
                    } catch (Exception e) {
                        status = false;
                        out.log(Level.INFO, "Error in setting details");
                        e.printStackTrace();
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        } finally {
           parsedUsersList.clear();
        }
        return status;
    }
    /**
     * Decides whether a parsed worker already exists in the user table, or in the group table when
     * robo's subcategory is 12. The first unique attribute that is mapped and has a non-empty
     * value decides alone through isUserExistsInDB. Otherwise the first unique attribute with a
     * naming format in ldapVsFormatValue is formatted from the worker's values and decides. With
     * neither, or on any exception, it returns false, so the worker is inserted. The attribute and
     * column lists are read by the same index and must stay aligned.
     */
    private boolean userExistsCheck(Properties singleUserData,Hashtable<String, String> ldapVsFormatValue) {
        try {
            int subCategory = this.robo.getSubCategory();
            ArrayList<String> ldapList = AutomationConstants.USERS_UNIQUE_LDAP;
            ArrayList<String> columnList = AutomationConstants.USERS_UNIQUE_DB_COLUMN;
            String tableName= "ADSMUsergeneralDetails";
            if(subCategory == 12){
                ldapList = AutomationConstants.GROUP_UNIQUE_LDAP;
                columnList = AutomationConstants.GROUP_UNIQUE_DB_COLUMN;
                tableName= "ADSMGroupGeneralDetails";
            }
            // Check based on the unique attributes

            HashMap<String, String> ldapvsValue = new HashMap<>();

            for(int i=0;i<ldapList.size();i++){
    
                if(mappingDataLDAPvsDB.containsKey(ldapList.get(i))){
                    String value = (String) singleUserData.get(mappingDataLDAPvsDB.get(ldapList.get(i)));
                    if(value != null && !value.isEmpty()){
                        return isUserExistsInDB(columnList.get(i),value,tableName,this.domainName);
                    }
                }
            }
    
            Set<String> mappingKeys = mappingDataLDAPvsDB.keySet();
            for(String key: mappingKeys){
                String dbColName = (String) mappingDataLDAPvsDB.get(key);
                // Builds attribute-name-to-value pairs from the worker's column values so naming
                // formats written in attribute names can be expanded.
                ldapvsValue.put(key, (String) singleUserData.get(dbColName));
            }
            for(int i=0;i<ldapList.size();i++){
                if(ldapVsFormatValue.containsKey(ldapList.get(i))){
                    String value = ADMPExternalHCMUtil.getFormattedName(ldapVsFormatValue.get(ldapList.get(i)), ldapvsValue, new ArrayList<String>(), false, new ArrayList<String>(Arrays.asList(ldapVsFormatValue.get(ldapList.get(i)))));
                   return isUserExistsInDB(columnList.get(i),value,tableName,this.domainName);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while checking the users exists in AD "+e.getMessage());

        }
        return false;
    }
    /**
     * One local table per schedule, named by appending the schedule id.
     */
    public String getLocalTableName(Long scheduleId) {
        return "IntegrationDBRecords_wd_" + scheduleId;
    }

    public String getLocalTableName() {
        return getLocalTableName(this.scheduleId);
    }

    /**
     * Keeps wid as the key unless a local table already exists without a wid column, in which case
     * worker_id is used; when the table does not exist yet, the default stays and createTable keys
     * the new table on wid.
     */
    private void setPrimaryColumn() {
        try {
            String generatedTableName = getLocalTableName();
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if(tableDef != null) {
                List<String> columnNames = tableDef.getColumnNames();
                if(!columnNames.contains("wid")){
                    primaryColumn = "worker_id";
                }
            }
        }catch(Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while modifying primary key. Error message: "+e.getMessage());
			e.printStackTrace();
        }
    }

    /**
     * Creates the per-schedule local table only when its metadata is missing, with one column per
     * entry from WorkdayUtil.getColumnsPropertiesList and a primary key on primaryColumn. Tables
     * that already exist get new columns later from updateLocalDBColumns. Failures are logged and
     * construction continues.
     */
    private void createTable() {
        String generatedTableName = getLocalTableName();
        // Resets the page size to 1; readDataFromWD sets its own size before each read.
        noOfRecordsPerResponse = "1";
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                JSONObject columnsObj = WorkdayUtil.getColumnsPropertiesList();
                Iterator keys = columnsObj.keys();
                while (keys.hasNext()) {
                    String colDisplayFormat = (String) keys.next();
                    JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
                    int dataType = columnObj.getInt("DATA_TYPE");
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columnObj.getString("DB_COLUMN"));
                    coldef.setDescription(colDisplayFormat);
                    coldef.setDataType(getMickeyColumnType(dataType));
                    // Only data type 1 entries carry a LENGTH, so the maximum length is set for
                    // them alone.
                    if (columnObj.getInt("DATA_TYPE") == 1) {
                        coldef.setMaxLength(columnObj.getInt("LENGTH"));
                    }
                    coldef.setNullable(columnObj.getBoolean("ISNULLABLE"));
                    tableDef.addColumnDefinition(coldef);
                }
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(generatedTableName + "_PK");
                pkDef.addColumnName(primaryColumn);
                pkDef.setTableName(generatedTableName);
                tableDef.setPrimaryKey(pkDef);
                DynamicTableUtil.createDynamicTable(tableDef);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            out.log(Level.INFO,"Exception message :  "+message);
            sIMFLogger.log(Level.INFO,"Exception message :  "+message);
        }

    }

    //Returns the attribute mapping, loading it from the database when it is empty
    public Hashtable getAttrMapping(int resultFormat) {
        // Returns a cached map when the requested one is filled: 0 asks for attribute-to-column, 1
        // for column-to-attribute, and any other value reloads and returns attribute-to-column.
        // Loading adds entries to the existing maps, and the accountStatus attribute is stored
        // under userAccountControl in both directions.
        if (resultFormat == 0 && !mappingDataLDAPvsDB.isEmpty()) {
            return mappingDataLDAPvsDB;
        }
        if (resultFormat == 1 && !mappingDataDBvsLDAP.isEmpty()) {
            return mappingDataDBvsLDAP;
        }
        HashMap localColumnMapping = WorkdayUtil.getDisplayVsTableColumnsMapping();
        Hashtable customAttribToLDAPMapping = new Hashtable();
        customAttribToLDAPMapping.put("accountStatus", "userAccountControl");
        try {
            String tableName = "WorkdayIntegAttrMapping";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);            
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),configId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {

            }
            // Each mapping row gives a generic attribute and a Workday display column, which is
            // translated to its local column through localColumnMapping.
            Iterator it = dataObject.getRows(tableName, (Criteria) null);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String ldapValue = (String) r.get("GENERIC_COLUMN");
                String dbColumn = (String) localColumnMapping.get((String) r.get("WD_COLUMN"));
                if (customAttribToLDAPMapping.containsKey(ldapValue)) {
                    mappingDataDBvsLDAP.put(dbColumn, customAttribToLDAPMapping.get(ldapValue));
                    mappingDataLDAPvsDB.put(customAttribToLDAPMapping.get(ldapValue), dbColumn);
                } else {
                    mappingDataDBvsLDAP.put(dbColumn, ldapValue);
                    mappingDataLDAPvsDB.put(ldapValue, dbColumn);
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting Attribute Mapping. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        if (resultFormat == 1) {
            return mappingDataDBvsLDAP;
        }
        return mappingDataLDAPvsDB;
    }

    /**
     * Compares one record with its stored row by primary key over the columns in colList, through
     * the shared InputDataSource check. Modified records are collected for the debug summary;
     * unmodified ones get a status 1 history row here with their UNIQUE_ID, so canAddRecordsToDB
     * does not write one for them.
     */
    private boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName, HashSet<String> colList) {
        ArrayList<String> pkList = new ArrayList<String>(Arrays.asList(new String[]{primaryColumn}));
        boolean isModifiedRecord = InputDataSource.isRecordModified(record, tableObject, generatedTableName, pkList, colList);
		if (isModifiedRecord) {
            modifiedRecords.add(record);
		}else {
			//ignoring the record
			Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get(primaryColumn), (String) record.get(External_DS_Column), dataSourceHistoryId, 1, null);
			record.put("UNIQUE_ID", uniqueId.toString());
		}
        return isModifiedRecord;
    }
    
    /**
     * Collects the local column of each display column mapped for this config; the set removes
     * duplicates, and a display name with no local column adds null.
     */
    private HashSet<String> getAdvncConfigColumns() {
        HashSet colList = new HashSet();
        HashMap localColumnMapping = WorkdayUtil.getDisplayVsTableColumnsMapping();
        try {
            Criteria criteria = new Criteria(Column.getColumn("WorkdayIntegAttrMapping", "CONFIG_ID"),configId,0);
            DataObject dataObject = CommonUtil.getPersistence().get("WorkdayIntegAttrMapping", criteria);
            if (dataObject != null) {
                Iterator it = dataObject.getRows("WorkdayIntegAttrMapping");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    colList.add(localColumnMapping.get((String) row.get("WD_COLUMN")));
                }
            }
        } catch (DataAccessException e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting Advanced Config Columns. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return colList;
    }

    /**
     * Ignores its argument and always writes with the retrieved sync.
     */
    public boolean postExecutionUpdate(String syncType) {
        return postExecutionUpdate();
    }

    /**
     * Setting GET_RETRIEVED makes addCurrentRecordsToDB write the workers already parsed instead
     * of fetching them again.
     */
    public boolean postExecutionUpdate(){
    	syncType = AutomationConstants.GET_RETRIEVED;
        return addCurrentRecordsToDB();
    }

    private void updateLocalDBColumns() {
        String generatedTableName = getLocalTableName();
        // handleDataSync may empty the table for a full sync; its result only affects logging
        // here.
        boolean rowsDeleted = handleDataSync(scheduleId, generatedTableName);
        if(rowsDeleted){
			out.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
			sIMFLogger.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
        }
        ArrayList<String> wdcolumnNames = new ArrayList<String>(WorkdayUtil.getDisplayVsTableColumnsMapping().values());
        Row generatedTableRow = new Row(generatedTableName);
        if (generatedTableRow != null) {
            // A new Row for the table lists the columns its current metadata defines. Each known
            // local column not among them is added as text of length 255, one ALTER per column,
            // and a failed ALTER is logged before the next is tried.
            ArrayList<String> existingColumns = new ArrayList<String>(generatedTableRow.getColumns());
            wdcolumnNames.removeAll(existingColumns);
            for (String columnName : wdcolumnNames) {
                AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
                ColumnDefinition coldef = new ColumnDefinition();
                coldef.setColumnName(columnName);
                coldef.setDescription(" ");
                coldef.setDataType(getMickeyColumnType(1));
                coldef.setMaxLength(255);
                try {
                    alterQuery.addColumn(coldef);
                    CommonUtil.getPersistence().alterTable(alterQuery);
                } catch (Exception e) {
                    sIMFLogger.log(Level.SEVERE, "Exception occured while updating the local DB columns. Error message: "+e.getMessage());
                    e.printStackTrace();
                }
            }
            // The list now holds each column an ALTER was attempted for, including any that
            // failed.
            if (!wdcolumnNames.isEmpty()) {
				out.log(Level.INFO, "New columns added to " + generatedTableName + " are :" + wdcolumnNames.toString());
				sIMFLogger.log(Level.INFO, "New columns added to " + generatedTableName + " are :" + wdcolumnNames.toString());
            }
        }
    }
}
