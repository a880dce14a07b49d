/*
 * Pulls employee records from the Ultipro service through paged HTTP requests, merges each
 * employee's basic record with their employment record, and hands the result to the automation
 * framework as GenericData filtered by sync type and advanced criteria. The constructor loads
 * credentials and the attribute mapping and makes sure a per-schedule local table exists. readData
 * fetches and parses into parsedUsersList, and getGenericResponseFromParsedUsersList compares that
 * list with the local table to pick new, modified or missing records, writing a history-report row
 * for each. After a run, postExecutionUpdate rewrites the local table from the same list, so the
 * next run compares against this fetch.
 */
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-run state in instance fields, so one instance serves one schedule and configuration.
 * readData must fill parsedUsersList before either addCurrentRecordsToDB variant or the generic
 * response builder reads it.
 */
public class UltiproInputDataSource extends InputDataSource {
    /**
     * Workflow logger used next to the inherited sIMFLogger and the class logger; many messages go
     * to two of them.
     */
    private static Logger out = Logger.getLogger("WFLogger");
    private static Logger logger = Logger.getLogger(UltiproInputDataSource.class.getName());
    String username;
    String password;
    String apiKey;
    String companyID;
    String syncType;
    /**
     * Primary key of the local table and the key used to match a fetched employee to a stored row,
     * to history rows and to the excluded-ID criteria.
     */
    final String primaryColumn = "personId";
    /**
     * Used in retrieveInformation's regex that joins page arrays separated by line-separator
     * characters.
     */
    static String lineSeparator = System.getProperty("line.separator");
    static String emptyResponse = "[]" + lineSeparator;
    Long scheduleId;
    int configId;
    Long dataSourceHistoryId;
    /**
     * Advanced criteria rows sorted by PROCESSING_ORDER; null means no advanced filtering. It is
     * reset to null after each generic response is built.
     */
    DataObject integAdvncCriteriaObj = null;
    /**
     * One map per employee, keyed by Ultipro column names with string values. readData replaces
     * it, the exception path of readData empties it, and the three-argument addCurrentRecordsToDB
     * clears it when done.
     */
    ArrayList<HashMap> parsedUsersList;
    /**
     * Keys are target attribute names such as mail or employeeID; values are Ultipro column names,
     * as getExternalDSColumn and the record builders read it.
     */
    Hashtable mappingData;
    String domainName = "";
    /**
     * Second identifier written to history rows next to personId. It starts as personId and
     * readData replaces it with getExternalDSColumn's choice before any history row is written.
     */
    String External_DS_Column = primaryColumn;

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Scheduled request of the current run; readData reads its request action and sub-category,
     * and it is reset to null once a generic response is built.
     */
    private ScheduledRequest robo = null;
    /**
     * This list and the two below only gather records for the debug print in
     * getGenericResponseFromParsedUsersList; they are never cleared in this class, so they grow
     * across calls on one instance.
     */
    ArrayList<Hashtable> modifiedRecords = new ArrayList<Hashtable>();
    ArrayList<Hashtable> newlyReceivedRecords = new ArrayList<Hashtable>();
    ArrayList<Hashtable> recordsSatisfiedAdvncCriteria = new ArrayList<Hashtable>();

    @Override
    public boolean canProceedToRead(String syncType) {
        // The check runs against the UltiproIntegAttrMapping table for this configuration.
        return checkMandatoryAttribMapping(syncType, configId, "UltiproIntegAttrMapping", robo);
    }

    /**
     * Loads every criteria row for the given ID in ascending PROCESSING_ORDER, which matters
     * because checkIntegAdvncCriteria and the deleted-sync query combine rows left to right. On a
     * DataAccessException the field keeps its earlier value.
     */
    public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId) {
        JSONObject advAttributeDetails = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), integAdvncCriteriaId, 0);
        SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"), true));
        critQuery.setCriteria(c);
        try {
            integAdvncCriteriaObj = DataAccess.get(critQuery);
            if (integAdvncCriteriaObj != null) {
                DebugUtil.printAdvancedCriteria(integAdvncCriteriaObj);
            }
        } catch (DataAccessException e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while setting Integration Advanced criteria id. Error message: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Evaluates the criteria rows left to right with no precedence: the first row sets the result
     * and each later row is ORed in when PROCESS_MATCH_CRITERIA is "or", otherwise ANDed. For rows
     * A true, B "or" false, C "and" false the result is (A or B) and C, which is false. With no
     * criteria the record passes and nothing is recorded. A passing record joins
     * recordsSatisfiedAdvncCriteria; a failing one gets a history row with status code 2 naming
     * the last failing column, and its UNIQUE_ID is stored in the record.
     */
    private boolean checkIntegAdvncCriteria(Hashtable record, HashMap attrMapping) {
        boolean satisfied = true;
        String columnName = "";
        if (integAdvncCriteriaObj != null) {
            Row row = null;
            try {
                Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                if (it.hasNext()) {
                    row = (Row) it.next();
                    // Criteria store display column names; attrMapping turns them into the column
                    // names the record is keyed by.
                    String dbColumnName = (String) attrMapping.get((String) row.get("COLUMN_NAME"));
                    String givenValue = (String) record.get(dbColumnName);
                    // The expected value goes through the same getUpdatedValue transform that
                    // record values get, so both sides are compared in the same form.
                    satisfied = processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String) row.get("COLUMN_VALUE"), mappingData));
                    if (!satisfied) {
                        columnName = (String) row.get("COLUMN_NAME");
                    }
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        dbColumnName = (String) attrMapping.get((String) row.get("COLUMN_NAME"));
                        givenValue = (String) record.get(dbColumnName);
                        // Because of short-circuit OR, once the result is true a later "or" row is
                        // not evaluated and cannot change columnName.
                        if (((String) row.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")) {
                            satisfied = satisfied || processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String) row.get("COLUMN_VALUE"), mappingData));
                            if (!satisfied) {
                                columnName = (String) row.get("COLUMN_NAME");
                            }
                        } else {
                            boolean critSatisfied = processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String) row.get("COLUMN_VALUE"), mappingData));
                            if (!critSatisfied) {
                                columnName = (String) row.get("COLUMN_NAME");
                            }
                            satisfied = satisfied && critSatisfied;
                        }
                    }
                }
            } catch (DataAccessException e) {
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking Integration Advanced Criteria. Error message: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // A passing record is collected only when criteria exist, so the debug list stays empty
        // for unfiltered runs.
        if (satisfied && integAdvncCriteriaObj != null) {
            recordsSatisfiedAdvncCriteria.add(record);
        } else if (!satisfied) {
            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get(primaryColumn), (String) record.get(External_DS_Column), dataSourceHistoryId, 2, columnName);
            record.put("UNIQUE_ID", uniqueId.toString());
        }
        return satisfied;
    }

    /**
     * Order matters: credentials first, then the attribute mapping, which later calls depend on,
     * then the table, whose name needs scheduleId. syncType starts as "all" until readData
     * overwrites it.
     */
    public UltiproInputDataSource(int confId, Long scheduleId, ScheduledRequest robo) throws Exception {
        this.configId = confId;
        this.scheduleId = scheduleId;
        this.syncType = "all";
        this.robo = robo;
        this.mappingData = new Hashtable();
        //temporary storage for fetched data
        this.parsedUsersList = new ArrayList<HashMap>();
        setCredentials();
        // Fills mappingData from the GENERIC_COLUMN and UP_COLUMN columns of this configuration's
        // mapping rows, checked against the display-to-table column mapping.
        initAttrMapping("GENERIC_COLUMN", "UP_COLUMN", mappingData, new Hashtable(), this.configId, "UltiproIntegAttrMapping", UltiproUtil.getDisplayVsTableColumnsMapping());
        sIMFLogger.log(Level.FINE, "configuration mapping details for this automation: " + mappingData);
        createTable();
    }

    /**
     * Any failure is only printed, leaving the credential fields null.
     */
    private void setCredentials() {
        try {
            Hashtable authDetails = UltiproUtil.getUltiproAccountDetails();
            this.username = (String) authDetails.get("USERNAME");
            this.password = (String) authDetails.get("PASSWORD");
            this.apiKey = (String) authDetails.get("APIKEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UltiproInputDataSource getInstance(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
        return new UltiproInputDataSource(configId, scheduleId, robo);
    }

    /**
     * Pages through the endpoint by appending page=N, with "?" or "&" depending on whether the URL
     * already has a query string. A page is kept when it is longer than four characters, is not
     * "failed", and after trimming starts with "[{" and ends with "}]". A trimmed "[]" ends
     * paging; a non-JSON body ends it with the pages gathered so far. Any other reply is retried
     * after 15 seconds, and the counter resets after each good page, so one page gets at most four
     * attempts before "Failed" is returned.
     */
    private static String retrieveInformation(String connectionURL) {
        int currentPage = 1;
        String pageCounterURL = connectionURL.contains("?") ? "&" + "page=%s" : "?" + "page=%s";
        StringBuffer response = new StringBuffer();
        boolean processInterrupted = false;
        int retryCounter = 0;
        // An empty URL returns "Failed" before any request is made.
        if (connectionURL.isEmpty()) {
            return "Failed";
        }
        try {
            while (!processInterrupted) {
                logger.log(Level.INFO, "Getting records from : " + currentPage + " page");
                sIMFLogger.log(Level.INFO, "Getting records from : " + currentPage + " page");
                String currentURL = connectionURL + String.format(pageCounterURL, currentPage);
                String currentResponse = UltiproUtil.getResponse(currentURL);
                // A reply such as "[]" followed by a line separator is at most four characters, so
                // it skips this branch and reaches the "[]" check below.
                if (currentResponse.length() > 4 && !currentResponse.equalsIgnoreCase("failed")) {
                    if (currentResponse.trim().startsWith("[{") && currentResponse.trim().endsWith("}]")) {
                        response.append(currentResponse);
                    } else {
                        sIMFLogger.log(Level.SEVERE, "Response recieved is not in JSON Format. Might be in HTML. check with Ultipro support to verify your organisation's specific domain change that need to made in the endpoint url");
                        break;
                    }
                } else if (currentResponse.trim().equals("[]")) {
                    if (currentPage == 1) {
                        sIMFLogger.log(Level.SEVERE, "Ultipro returning empty JSONArray at the first page itself. Check with companyId and other credentials");
                    }
                    break;
                } else if (retryCounter >= 3) {
                    processInterrupted = true;
                    logger.log(Level.SEVERE, "Error while receving data from ultipro.");
                    sIMFLogger.log(Level.SEVERE, "Error while receving data from ultipro.");
                    return "Failed";
                } else {
                    retryCounter++;
                    logger.log(Level.INFO, "Request Failed. Going to retry in 15 sec. Attempt: " + retryCounter);
                    sIMFLogger.log(Level.INFO, "Request Failed. Going to retry in 15 sec. Attempt: " + retryCounter);
                    Thread.sleep(15000);
                    continue;
                }
                currentPage++;
                retryCounter = 0;
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while retriving information from ultipro. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // Each page is a separate JSON array, so any "]" followed by line-separator characters and
        // then "[" becomes a comma: "[{a}]\n[{b}]" turns into "[{a},{b}]", one array that readData
        // can parse.
        return response.toString().replaceAll("\\][" + lineSeparator + "]+\\[", ",");
    }

    /**
     * Indexes employment entries by employeeID and skips null entries and entries without that
     * key. When an ID repeats, the later entry replaces the stored one only if the stored
     * employeeStatusCode is "T" in any case: codes T then A keep A, and A then T also keep A. Any
     * exception during the scan returns null, which readData treats as a failed read.
     */
    private static HashMap<String, JSONObject> parseEmploymentDetails(JSONArray employmentDetails) {
        HashMap<String, JSONObject> result = new HashMap<>();
        try {
            for (int i = 0; i < employmentDetails.length(); i++) {
                if (!employmentDetails.isNull(i)) {
                    JSONObject currentObject = (JSONObject) employmentDetails.get(i);
                    if (currentObject.has("employeeID")) {
                        String employeeID = (String) currentObject.get("employeeID");
                        if (result.containsKey(employeeID)) {
                            String presentEmployeeStatus = result.get(employeeID).getString("employeeStatusCode");
                            if (presentEmployeeStatus == null || "T".equalsIgnoreCase(presentEmployeeStatus)) {
                                result.put(employeeID, currentObject);
                            }
                        } else {
                            result.put(employeeID, currentObject);
                        }
                    }
                }

            }
            return result;
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while parsing Employee Details. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the Ultipro column used as the second identifier. The attributes mail,
     * sAMAccountName, userPrincipalName, givenName, employeeID and name are tried in that order,
     * and the first one mapped to a column other than personId wins. If none qualifies, it takes
     * the value of any other mapped key that is not in that list and is not itself personId, in
     * the Hashtable's unspecified order. If that also fails, it returns the column of the first
     * listed attribute mapped to personId, or "". Example: mail to personId and employeeID to
     * employeeNumber yields employeeNumber.
     */
    public String getExternalDSColumn() {
        String columnName = "";
        String newColumnName = "";
        Vector UNIQUE_LDAPS = new Vector(Arrays.asList(new String[]{"mail", "sAMAccountName", "userPrincipalName", "givenName", "employeeID", "name"}));
        for (int i = 0; i < UNIQUE_LDAPS.size(); i++) {
            if (this.mappingData.containsKey(UNIQUE_LDAPS.get(i))) {
                if (!primaryColumn.equals((String) mappingData.get(UNIQUE_LDAPS.get(i)))) {
                    columnName = (String) this.mappingData.get(UNIQUE_LDAPS.get(i));
                    break;
                }
                if (newColumnName.isEmpty()) {
                    newColumnName = (String) this.mappingData.get(UNIQUE_LDAPS.get(i));
                }

            }
        }

        if (columnName.isEmpty()) {
            for (Object key : this.mappingData.keySet()) {
                if (!UNIQUE_LDAPS.contains(key)) {
                    if (!primaryColumn.equals((String) key)) {
                        columnName = (String) this.mappingData.get(key);
                        break;
                    }
                }
            }

        }
        return columnName.isEmpty() ? newColumnName : columnName;
    }

    @Override
    public GenericData readData(String syncType) {
        // Defaults to building the generic response.
        return readData(syncType, true);
    }

    @Override
    public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {
        this.syncType = syncType;
        parsedUsersList = new ArrayList<HashMap>();
        boolean processInterrupted = false;
        Long lastSyncTime = System.currentTimeMillis();
        try {
            String basicInformationResponse = retrieveInformation(UltiproUtil.getFetchEmployeesEndPoint());
            // The second identifier is chosen before the history report starts, because the report
            // is created with it.
            External_DS_Column = getExternalDSColumn();
            if (isGenericResponseNeeded) {
                // For policy-based automation the first policy request action ID stands for the
                // run.
                Long reqAction = robo.isPolicyBasedAutomation() ? (Long) robo.getPolicyRequestActionIDS().get(0) : robo.getRequestAction();
                dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData(getDataSourceIdForScheduleId(scheduleId), reqAction, primaryColumn, External_DS_Column, configId, robo.getSubCategory(), ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
                robo.setDataSourceHistoryId(dataSourceHistoryId);
            }
            // A failed basic fetch returns here, before the employment endpoint is called.
            if (basicInformationResponse.equalsIgnoreCase("Failed")) {
                return null;
            }
            String employmentInformationResponse = retrieveInformation(UltiproUtil.getEmploymentInformationEndPoint());
            if (!basicInformationResponse.equalsIgnoreCase("Failed") && !employmentInformationResponse.equalsIgnoreCase("Failed")) {
                JSONArray basicInformationResponseJSON = new JSONArray(basicInformationResponse);
                JSONArray employmentInformationResponseJSON = new JSONArray(employmentInformationResponse);
                sIMFLogger.log(Level.INFO, "Basic Information Response JSON size: " + basicInformationResponseJSON.length());
                sIMFLogger.log(Level.INFO, "Employment Information Response JSON size: " + employmentInformationResponseJSON.length());
                // A size mismatch only logs both payloads at FINE; merging still goes by employee
                // ID and does not need equal sizes.
                if (basicInformationResponseJSON.length() != employmentInformationResponseJSON.length()) {
                    sIMFLogger.log(Level.FINE, "Basic Information Response JSON:\n" + basicInformationResponseJSON);
                    sIMFLogger.log(Level.FINE, "Employment Information Response JSON size:\n" + employmentInformationResponseJSON);
                }
                if (basicInformationResponseJSON.length() != 0) {
                    // Every supported Ultipro column gets an entry in each employee map, filled
                    // with "" when no record supplies it.
                    ArrayList<String> supportedColumns = new ArrayList(UltiproUtil.getDisplayVsTableColumnsMapping().values());
                    HashMap<String, JSONObject> parsedINFO = parseEmploymentDetails(employmentInformationResponseJSON);
                    String namingFormat = ADSMPersUtil.getSyMParameter("ULTIPRO_SUPERVISOR_NAME_FORMAT");
                    sIMFLogger.log(Level.INFO, "namingFormat : " + namingFormat);
                    namingFormat = namingFormat == null ? "" : namingFormat;
                    ArrayList<String> attributesForSupervisorName = new ArrayList<String>();
                    JSONObject valuesToStore = new JSONObject();
                    // Collects the attribute names between percent signs. For a format
                    // "%supervisorLastName%, %supervisorFirstName%" the list becomes those two
                    // names, and each starts empty in valuesToStore.
                    Matcher m = Pattern.compile("%([a-zA-Z]+?)%").matcher(namingFormat);
                    while (m.find()) {
                        String currentAttribute = m.group(1);
                        attributesForSupervisorName.add(currentAttribute);
                        valuesToStore.put(currentAttribute, "");
                    }
                    // This check comes after the format parsing but before any employee is
                    // processed, so a failed employment parse yields no partial list.
                    if (parsedINFO == null) {
                        return null;
                    }
                    for (int i = 0; i < basicInformationResponseJSON.length(); i++) {
                        String supervisorFirstName = "";
                        String supervisorLastName = "";
                        String dateLastWorked = "";
                        String dateOfTermination = "";
                        if (!basicInformationResponseJSON.isNull(i)) {
                            JSONObject currentObject = (JSONObject) basicInformationResponseJSON.get(i);
                            // A record without employeeId is looked up as "notFound", so it gets
                            // no employment data unless an entry has that literal ID.
                            String currentEmployeeID = currentObject.has("employeeId") ? (String) currentObject.get("employeeId") : "notFound";
                            HashMap<String, String> currentEmployee = new HashMap<String, String>();
                            for (String currentAttribute : supportedColumns) {
                                // This is null when no employment entry matches; it is
                                // dereferenced only inside the containsKey branch and behind the
                                // null check further down.
                                JSONObject employmentINFO = parsedINFO.get(currentEmployeeID);
                                // A non-null value in the basic record wins; the employment record
                                // fills only the gaps.
                                if (currentObject.has(currentAttribute) && !currentObject.isNull(currentAttribute)) {
                                    currentEmployee.put(currentAttribute, StrUtil.getStringValueFromObject(currentObject.get(currentAttribute)));
                                } else if (parsedINFO.containsKey(currentEmployeeID)) {
                                    // These locals are set only when the value comes from the
                                    // employment record, so only those values are reformatted
                                    // below.
                                    if (currentAttribute.equalsIgnoreCase("supervisorFirstName")) {
                                        supervisorFirstName = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                    }
                                    if (currentAttribute.equalsIgnoreCase("supervisorLastName")) {
                                        supervisorLastName = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                    }
                                    if (currentAttribute.equalsIgnoreCase("dateLastWorked")) {
                                        dateLastWorked = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                    }
                                    if (currentAttribute.equalsIgnoreCase("dateOfTermination")) {
                                        dateOfTermination = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                    }
                                    if (employmentINFO.has(currentAttribute) && !employmentINFO.isNull(currentAttribute)) {
                                        currentEmployee.put(currentAttribute, StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute)));
                                    } else {
                                        currentEmployee.put(currentAttribute, "");
                                    }
                                } else {
                                    currentEmployee.put(currentAttribute, "");
                                }
                                // Values for the naming format come from the basic record first
                                // and from the employment record second; if neither has one, the
                                // value is "".
                                if (valuesToStore.has(currentAttribute)) {
                                    String value = "";
                                    if (currentObject.isNull(currentAttribute)) {
                                        if (employmentINFO != null && !employmentINFO.isNull(currentAttribute)) {
                                            value = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                        }
                                    } else {
                                        value = StrUtil.getStringValueFromObject(currentObject.get(currentAttribute));
                                    }
                                    valuesToStore.put(currentAttribute, value);
                                }
                            }
                            // Plus signs are removed from the format before substitution:
                            // "%supervisorLastName%+%supervisorFirstName%" with Last and First
                            // gives "LastFirst".
                            String supervisorName = namingFormat.replace("+", "");
                            boolean parseSuccess = true;
                            for (String attributeToFill : attributesForSupervisorName) {
                                String value = StrUtil.getStringValueFromObject(valuesToStore.get(attributeToFill));
                                // One empty attribute stops the substitution, and supervisorName
                                // keeps whatever value the column loop stored.
                                if (value.isEmpty()) {
                                    parseSuccess = false;
                                    logger.log(Level.INFO, "Naming format cannot be applied to Supervisor Name in Ultipro: Empty value received. Setting default format.");
                                    sIMFLogger.log(Level.INFO, "Naming format cannot be applied to Supervisor Name in Ultipro: Empty value received. Setting default format.");
                                    break;
                                }
                                supervisorName = supervisorName.replace("%" + attributeToFill + "%", value);
                            }
                            if (parseSuccess) {
                                currentEmployee.put("supervisorName", supervisorName);
                            }
                            // Converts a yyyy-MM-dd'T'HH:mm:ss timestamp to MM-dd-yyyy. If parsing
                            // fails, the raw value stored earlier stays in the map.
                            if (dateLastWorked != null && !dateLastWorked.isEmpty()) {
                                try {
                                    DateFormat dateLastWorkedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    DateFormat accountExpiresFormat = new SimpleDateFormat("MM-dd-yyyy");
                                    dateLastWorked = accountExpiresFormat.format(dateLastWorkedFormat.parse(dateLastWorked)).toString();
                                    currentEmployee.put("dateLastWorked", dateLastWorked);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (dateOfTermination != null && !dateOfTermination.isEmpty()) {
                                try {
                                    DateFormat dateOfTerminationFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    DateFormat accountExpiresFormat = new SimpleDateFormat("MM-dd-yyyy");
                                    dateOfTermination = accountExpiresFormat.format(dateOfTerminationFormat.parse(dateOfTermination)).toString();
                                    currentEmployee.put("dateOfTermination", dateOfTermination);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            parsedUsersList.add(currentEmployee);
                        }
                    }
                    sIMFLogger.log(Level.INFO, "Total records received from the source is " + parsedUsersList.size());
                } else {
                    // No users is recorded as its own history status, and the last sync time is
                    // left unchanged.
                    processInterrupted = true;
                    ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.NO_USERS_FETCHED);
                    logger.log(Level.INFO, "Empty Response Received");
                    sIMFLogger.log(Level.INFO, "Empty Response Received");
                }
            } else {
                processInterrupted = true;
                ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.CONNECTION_FAILURE);
                logger.log(Level.INFO, "Request Failed and Process Interrupted");
                sIMFLogger.log(Level.INFO, "Request Failed and Process Interrupted");
            }
        } catch (Exception e) {
            // A partial list is dropped so that later writes to the local table do not store half
            // a read.
            processInterrupted = true;
            parsedUsersList.clear();
            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading data. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // Only a completed read advances the last sync time that getCriteriaMap reports.
        if (!processInterrupted) {
            UltiproUtil.updateLastSyncTime(scheduleId, lastSyncTime);
            if (isGenericResponseNeeded) {
                return getGenericResponseFromParsedUsersList();
            }
        }

        return null;
    }

    /**
     * First adds any missing columns to the local table, and may empty it for full sync, through
     * updateLocalDBColumns. For GET_DELETED it returns stored rows whose personId is not among the
     * fetched IDs and that match the advanced criteria. For other sync types it goes over each
     * fetched user: GET_ADDED keeps users not yet stored, and the other types keep users whose
     * stored row differs, each also passing the advanced criteria.
     */
    private GenericData getGenericResponseFromParsedUsersList() {
        updateLocalDBColumns();
        GenericData genericResponse = new GenericData();
        HashMap attrMapping = UltiproUtil.getDisplayVsTableColumnsMapping();
        final String generatedTableName = getLocalTableName();
        HashSet<String> colList = UltiproUtil.getAdvncConfigColumns(configId);
        try {
            if (syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED)) {
                ArrayList employeeIds = new ArrayList();
                // In deleted mode every fetched user gets a history row with status code 1, and
                // only stored rows missing from the fetch go on to be checked.
                for (HashMap userProps : parsedUsersList) {
                    employeeIds.add((String) userProps.get(primaryColumn));
                    ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) userProps.get(primaryColumn), (String) userProps.get(External_DS_Column), dataSourceHistoryId, 1, null);
                }
                // The list of fetched IDs goes into one Criteria on the personId column with match
                // type 9.
                Criteria missingInUltiproCrit = new Criteria(Column.getColumn(generatedTableName, primaryColumn), employeeIds.toArray(), 9);
                if (integAdvncCriteriaObj != null) {
                    Criteria advncCriteria = null;
                    Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        // Criteria rows become one database criterion combined left to right;
                        // after the first row, a row whose PROCESS_MATCH_CRITERIA is neither "or"
                        // nor "and" is left out.
                        Column columnName = Column.getColumn(generatedTableName, (String) attrMapping.get(r.get("COLUMN_NAME")));
                        String columnValue = (String) r.get("COLUMN_VALUE");
                        int matchCriteria = Integer.parseInt((String) r.get("MATCH_CRITERIA"));
                        // The stored MATCH_CRITERIA code is converted by getMickeyMatchCriteria
                        // before the Criteria is built.
                        int mickeyMatchCriteria = getMickeyMatchCriteria(matchCriteria);
                        Criteria crit = new Criteria(columnName, columnValue, mickeyMatchCriteria);
                        if (advncCriteria == null) {
                            advncCriteria = crit;
                        } else {
                            if (((String) r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")) {
                                advncCriteria = advncCriteria.or(crit);
                            } else if (((String) r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("and")) {
                                advncCriteria = advncCriteria.and(crit);
                            }
                        }
                    }
                    if (advncCriteria != null) {
                        missingInUltiproCrit = missingInUltiproCrit.and(advncCriteria);
                    }
                }
                DataObject generatedTableObj = CommonUtil.getPersistence().get(generatedTableName, missingInUltiproCrit);
                Iterator it = generatedTableObj.getRows(generatedTableName);
                while (it.hasNext()) {
                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    Row r = (Row) it.next();
                    // record is keyed by target attribute and chkRecord by table column; one table
                    // column mapped to several attributes fills each of them.
                    for (String dbColumnName : colList) {
                        if (r.get(dbColumnName) != null) {
                            Object colVal = r.get(dbColumnName);
                            String columnValue = getUpdatedValue(dbColumnName, colVal.toString().trim(), mappingData);
                            Set<String> keys = mappingData.keySet();
                            for (String key : keys) {
                                if (((String) mappingData.get(key)).equalsIgnoreCase(dbColumnName)) {
                                    record.put(key, columnValue);
                                }
                            }
                            chkRecord.put(dbColumnName, columnValue);
                        }
                    }
                    chkRecord.put(primaryColumn, r.get(primaryColumn));
                    // The in-memory check runs again on rows the query already filtered; its real
                    // effect here is the history row, with status code 5 when the row passes or 2
                    // when it fails.
                    if (checkIntegAdvncCriteria(chkRecord, attrMapping)) {
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) chkRecord.get(primaryColumn), (String) chkRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
                        chkRecord.put("UNIQUE_ID", uniqueId.toString());
                        genericResponse.addRecord(record, chkRecord);
                    }
                }
            } else {
                DataObject tableObject = null;
                // GET_ADDED looks up each record by personId in canAddRecordsToDB, so the whole
                // table is loaded only for the modified-record comparison.
                if (!syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
                    try {
                        tableObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // chkRecord holds every Ultipro column, with "" for missing ones, so the modified
                // check and the criteria see a complete row; record holds only mapped attributes.
                ArrayList<String> upTableColumnList = new ArrayList(attrMapping.values());
                for (HashMap userProps : parsedUsersList) {
                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    for (String upColumnName : upTableColumnList) {
                        if (userProps.get(upColumnName) != null) {
                            String columnValue = getUpdatedValue(upColumnName, ((String) userProps.get(upColumnName)).trim(), mappingData);
                            Set<String> keys = mappingData.keySet();
                            for (String key : keys) {
                                if (((String) mappingData.get(key)).equalsIgnoreCase(upColumnName)) {
                                    record.put(key, columnValue);
                                }
                            }
                            chkRecord.put(upColumnName, columnValue);
                        } else {
                            chkRecord.put(upColumnName, "");
                        }
                    }
                    if (canAddRecordsToDB(chkRecord, tableObject, generatedTableName, colList, attrMapping)) {
                        genericResponse.addRecord(record, chkRecord);
                    }
                }
                DebugUtil.printResponseData(syncType, parsedUsersList.size(), modifiedRecords, newlyReceivedRecords, recordsSatisfiedAdvncCriteria);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting generic response from parsed users list. Error message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs even on failure, so a later generic read on this instance has no scheduled
            // request and no advanced criteria unless they are set again.
            this.robo = null;
            this.integAdvncCriteriaObj = null;
        }
        // The response is converted to a JSON array only to count its records for the log.
        sIMFLogger.log(Level.INFO, "After applying the criteria given by user, filtered response (genericResponse) contains " + genericResponse.toJSONArray().length() + " records.");
        return genericResponse;

    }

    /**
     * Decides whether one fetched record goes into the response, and ends with exactly one history
     * row for it unless the lookup throws. For GET_ADDED, a personId already stored gets status
     * code 1; a new one is added to newlyReceivedRecords and passes only if the advanced criteria
     * hold. For other types, an unchanged record gets status code 1 and a changed one is checked
     * against the criteria. Passing records get status code 5 and failing ones status code 2, each
     * with its UNIQUE_ID stored in the record.
     */
    private boolean canAddRecordsToDB(Hashtable inputRecord, DataObject tableObject, String generatedTableName, HashSet<String> colList, HashMap attrMapping) {
        if (syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
            Criteria crit = new Criteria(Column.getColumn(generatedTableName, primaryColumn), (String) inputRecord.get(primaryColumn), 0);
            DataObject dataObject = null;
            try {
                dataObject = CommonUtil.getPersistence().get(generatedTableName, crit);
                if (!dataObject.isEmpty()) {
                    Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 1, null);
                    inputRecord.put("UNIQUE_ID", uniqueId.toString());
                    return false;
                } else {
                    newlyReceivedRecords.add(inputRecord);
                    if (checkIntegAdvncCriteria(inputRecord, attrMapping)) {
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
                        inputRecord.put("UNIQUE_ID", uniqueId.toString());
                        return true;
                    }
                    return false;
                }
            } catch (DataAccessException e) {
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking can add records to DB. Error message: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else if (isRecordModified(inputRecord, tableObject, generatedTableName, colList)) {
            if (checkIntegAdvncCriteria(inputRecord, attrMapping)) {
                Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
                inputRecord.put("UNIQUE_ID", uniqueId.toString());
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean addCurrentRecordsToDB() {
        boolean status = true;
        String tableName = getLocalTableName();
        out.log(Level.INFO, "Ultipro entries are being updated to " + tableName + " table");
        sIMFLogger.log(Level.INFO, "Ultipro entries are being updated to " + tableName + " table");
        ArrayList<String> columnNames = new ArrayList(UltiproUtil.getDisplayVsTableColumnsMapping().values());
        try {
            if (!this.syncType.equals(AutomationConstants.GET_RETRIEVED)) {
                readData(AutomationConstants.GET_ADDED, false);
                if (parsedUsersList.isEmpty()) {
                    return false;
                }
            }
            DataAccess.delete(tableName, (Criteria) null);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            for (HashMap userProperties : parsedUsersList) {
                Row row = new Row(tableName);
                for (String dbColumnName : columnNames) {
                    // A null value from getUpdatedValue is stored as "", and other values are
                    // trimmed.
                    String colValue = getUpdatedValue(dbColumnName, (String) userProperties.get(dbColumnName), mappingData);
                    try {
                        if (colValue != null) {
                            row.set(dbColumnName, colValue.trim());
                        } else {
                            row.set(dbColumnName, "");
                        }
                    } catch (Exception e) {
                        sIMFLogger.log(Level.SEVERE, "Exception! Error in setting value for column " + dbColumnName + ". Error message: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                try {
                    dataObject.addRow(row);
                } catch (Exception e) {
                    out.log(Level.INFO, "Error in setting details for employee id :" + row.get(primaryColumn));
                    sIMFLogger.log(Level.INFO, "Error in setting details for employee id :" + row.get(primaryColumn) + "\n" + e.getMessage());
                    e.printStackTrace();
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE, "updating to local temp table got failed. status = " + status + "\n" + e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo) {
        boolean status = true;
        out.log(Level.INFO, "Ultipro entries are being updated to " + tableName + " table");
        try {
            this.robo = robo;
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            ArrayList<String> columnNames = new ArrayList(UltiproUtil.getDisplayVsTableColumnsMapping().values());
            for (HashMap<String, String> userProperties : parsedUsersList) {
                if (!userExistsCheck(userProperties, ldapVsFormatValue, mappingData, robo, domainName)) {
                    Row row = new Row(tableName);
                    for (String dbColumnName : columnNames) {
                        String colValue = getUpdatedValue(dbColumnName, userProperties.get(dbColumnName), mappingData);
                        try {
                            if (colValue != null) {
                                row.set(dbColumnName, colValue.trim());
                            } else {
                                row.set(dbColumnName, "");
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception! Error in setting value for column " + dbColumnName + ". Error message: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    try {
                        dataObject.addRow(row);
                    } catch (Exception e) {
                        // Unlike the no-argument variant, a failed row add makes the returned
                        // status false, while the other rows are still saved.
                        status = false;
                        out.log(Level.INFO, "Error in setting details"); // No I18N
                        e.printStackTrace();
                    }
                }
            }

            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
            return status;
        } finally {
            this.parsedUsersList.clear();
        }
        return status;
    }

    public String getLocalTableName(Long scheduleId) {
        // One table per schedule: schedule 42 maps to IntegrationDBRecords_up_42.
        return "IntegrationDBRecords_up_" + scheduleId; // No I18N
    }

    @Override
    public String getLocalTableName() {
        return getLocalTableName(this.scheduleId);
    }

    /**
     * Returns the same mapping whatever resultFormat is given.
     */
    public Hashtable getAttrMapping(int resultFormat) {
        return mappingData;
    }

    /**
     * Creates the per-schedule table only when no definition exists yet, with one column per entry
     * of UltiproUtil's column list and personId as the primary key. Columns with data type code 1
     * also get a max length from LENGTH. A failure is logged and the constructor carries on
     * without the table.
     */
    private void createTable() {
        final String generatedTableName = getLocalTableName(); //Generic Table name
        String message;
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                JSONObject columnsObj = UltiproUtil.getColumnsPropertiesList();
                Iterator keys = columnsObj.keys();
                while (keys.hasNext()) {
                    String colDisplayFormat = (String) keys.next();
                    JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
                    int dataType = columnObj.getInt("DATA_TYPE");
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columnObj.getString("DB_COLUMN"));
                    coldef.setDescription(colDisplayFormat);
                    coldef.setDataType(getMickeyColumnType(dataType));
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
            message = e.getMessage();
            out.log(Level.INFO, "Exception message :  " + message);
            sIMFLogger.log(Level.INFO, "Exception message :  " + message);
        }
    }

    /**
     * Compares the record with the stored row that has the same personId over the advanced-config
     * columns. An unchanged record gets a history row with status code 1; a changed one joins
     * modifiedRecords for the debug print.
     */
    private boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName, HashSet<String> colList) {
        ArrayList<String> pkList = new ArrayList(Arrays.asList(new String[]{primaryColumn}));
        boolean isModifiedRecord = InputDataSource.isRecordModified(record, tableObject, generatedTableName, pkList, colList);
        if (isModifiedRecord) {
            modifiedRecords.add(record);
        } else {
            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get(primaryColumn), (String) record.get(External_DS_Column), dataSourceHistoryId, 1, null);
            record.put("UNIQUE_ID", uniqueId.toString());
        }
        return isModifiedRecord;
    }

    @Override
    public boolean postExecutionUpdate(String syncType) {
        // The sync type argument is ignored; the write always uses GET_RETRIEVED.
        return postExecutionUpdate();
    }

    /**
     * Setting GET_RETRIEVED makes addCurrentRecordsToDB skip its re-fetch and store the list from
     * this run's readData, so readData must run first.
     */
    public boolean postExecutionUpdate() {
        syncType = AutomationConstants.GET_RETRIEVED;
        return addCurrentRecordsToDB();
    }

    /**
     * handleDataSync may delete every stored row when full sync is on, which makes every record
     * count as new or changed afterwards. Any mapped Ultipro column that the table lacks is then
     * added as a data type code 1 column of length 255. Each column is added by its own ALTER, so
     * one failure does not stop the rest.
     */
    private void updateLocalDBColumns() {
        String generatedTableName = getLocalTableName();
        boolean rowsDeleted = handleDataSync(scheduleId, generatedTableName);
        if (rowsDeleted) {
            out.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
            sIMFLogger.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
        }
        ArrayList<String> upcolumnNames = new ArrayList(UltiproUtil.getDisplayVsTableColumnsMapping().values());
        Row generatedTableRow = new Row(generatedTableName);
        if (generatedTableRow != null) {
            // The column list of a fresh Row for the table is taken as the table's current
            // columns.
            ArrayList<String> existingColumns = new ArrayList(generatedTableRow.getColumns());
            upcolumnNames.removeAll(existingColumns);
            for (String columnName : upcolumnNames) {
                AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
                ColumnDefinition coldef = new ColumnDefinition();
                coldef.setColumnName(columnName);
                coldef.setDescription(" "); // no i18n
                coldef.setDataType(getMickeyColumnType(1));
                coldef.setMaxLength(255);
                try {
                    alterQuery.addColumn(coldef);
                    CommonUtil.getPersistence().alterTable(alterQuery);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (!upcolumnNames.isEmpty()) {
                out.log(Level.INFO, "New columns added to " + generatedTableName + " are :" + upcolumnNames.toString());
                sIMFLogger.log(Level.INFO, "New columns added to " + generatedTableName + " are :" + upcolumnNames.toString());
            }

        }

    }
    /**
     * Returns MODIFIEDTIME with the stored last sync time as search criteria, or an empty map when
     * this schedule has no completed read yet.
     */
    public static HashMap getCriteriaMap(Long scheduleId) {
        HashMap searchCriteria = new HashMap();
        Long lastSyncedValue = UltiproUtil.getLastSyncTime(scheduleId);
        if (lastSyncedValue != null) {
            searchCriteria.put("searchColumn", "MODIFIEDTIME");
            searchCriteria.put("searchValue", lastSyncedValue);
        }
        return searchCriteria;
    }

    /**
     * Returns the configuration's name and description plus the Ultipro account fields, with null
     * fields as "". A missing configuration gives an empty table, and missing account details give
     * only name and description; exceptions are logged and whatever was gathered is returned.
     */
    public static Hashtable getConfigDetails(int configId) {
        Hashtable configData = new Hashtable();
        try {
            String tableName = "UltiproInputConfig";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow(tableName);
                String configName = (String) r.get("CONFIG_NAME");
                String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                configData.put("CONFIG_NAME", configName);
                configData.put("CONFIG_DESCRIPTION", configDesc);
                String username = "", password = "", apiKey = "";
                Hashtable accountDetails = UltiproUtil.getUltiproAccountDetails();
                if (accountDetails == null) {
                    return configData;
                }
                username = (String) accountDetails.get("USERNAME");
                password = (String) accountDetails.get("PASSWORD");
                apiKey = (String) accountDetails.get("APIKEY");
                configData.put("USERNAME", username == null ? "" : username);
                configData.put("PASSWORD", password == null ? "" : password);
                configData.put("APIKEY", apiKey == null ? "" : apiKey);
            } else {
                sIMFLogger.log(Level.INFO, "Configuration set for this automation seems to be not in exist. user might be deleted the config");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting config details. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return configData;
    }
}
