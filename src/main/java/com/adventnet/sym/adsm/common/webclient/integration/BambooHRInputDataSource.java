/*
 * Pulls employee records from a remote HR endpoint, keeps a per-schedule local snapshot table of
 * them, and filters the fetched records into a GenericData response for an automation run. The
 * constructor loads credentials and the attribute mapping and creates the snapshot table if it is
 * absent. readData fetches and parses the JSON into parsedUsersList.
 * getGenericResponseFromParsedUsersList then compares that list with the snapshot to pick added,
 * modified or deleted records, applies the stored advanced criteria and logs each decision to the
 * external history report. postExecutionUpdate writes the list from the last readData back into
 * the snapshot, so the next run compares against it. State lives in shared fields, so criteria
 * must be loaded with setIntegAdvncCriteriaId before the response is built, and that step clears
 * robo and the criteria afterwards.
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
import com.adventnet.ds.query.QueryConstants;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one run's fetched list, mapping and history id in instance fields, so an instance serves a
 * single schedule and configuration at a time.
 */
public class BambooHRInputDataSource extends InputDataSource {

    private static final Logger out = Logger.getLogger("WFLogger");
    private static Logger logger = Logger.getLogger(BambooHRInputDataSource.class.getName());
    String companySubdomain;
    String apiKey;
    /**
     * primaryColumn is both the primary key of the local snapshot table and the key every record
     * map uses for the employee id.
     */
    String syncType; final String primaryColumn = "id";
    Long scheduleId;
    int configId;
    Long dataSourceHistoryId;
    /**
     * A null value means no advanced criteria apply; it is reset to null after every generic
     * response is built, so criteria loaded once apply to one response only.
     */
    DataObject integAdvncCriteriaObj = null;
    /**
     * One map per employee, keyed by remote field id plus "id"; replaced at the start of each
     * readData and emptied by the three-argument addCurrentRecordsToDB.
     */
    ArrayList<HashMap> parsedUsersList;
    /**
     * Set only after the latest readData parsed the response without interruption;
     * addCurrentRecordsToDB checks it before wiping the snapshot table.
     */
    private boolean fetchCompleted = false;
    Hashtable mappingData;
    String domainName = "";
    /**
     * Starts as "id" and is recomputed on every readData by getExternalDSColumn; history rows
     * store this column's value next to the employee id.
     */
    String External_DS_Column = primaryColumn; 
    public void setDomainName(String domainName){
        this.domainName = domainName;
    }
    /**
     * Needed by readData to start a history report; it is nulled in the finally block of the
     * response step and set again by the three-argument addCurrentRecordsToDB.
     */
    private ScheduledRequest robo = null;
    /**
     * These three lists grow across calls and are only handed to DebugUtil.printResponseData for
     * logging.
     */
    ArrayList<Hashtable> modifiedRecords = new ArrayList<Hashtable>();
    ArrayList<Hashtable> newlyReceivedRecords = new ArrayList<Hashtable>();
    ArrayList<Hashtable> recordsSatisfiedAdvncCriteria = new ArrayList<Hashtable>();
    @Override
    public boolean canProceedToRead(String syncType) {
        //call the method of inputDataSource to check the mandatory mapping is done or not
        return checkMandatoryAttribMapping(syncType, configId, "BambooHRIntegAttrMapping", robo);
    }
    
    /**
     * Loads every row of the given criteria id into integAdvncCriteriaObj; if the query throws,
     * the field keeps its previous value and the error is only logged.
     */
    public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId) {
        JSONObject critValue = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), integAdvncCriteriaId, QueryConstants.EQUAL);
        SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Ascending PROCESSING_ORDER matters because checkIntegAdvncCriteria combines the rows
        // strictly left to right, with no operator precedence.
        critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"), true));
        critQuery.setCriteria(c);
        try {
            integAdvncCriteriaObj = DataAccess.get(critQuery);
            if (integAdvncCriteriaObj != null) {
                DebugUtil.printAdvancedCriteria(integAdvncCriteriaObj);
            }
        } catch (DataAccessException e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while setting Integration Advanced criteria id. Error message: "+e.getMessage());        
            e.printStackTrace();
        }
    }

    /**
     * Evaluates the loaded criteria rows against one record, where the record is keyed by local
     * table column names. The first row sets the result, each later "or" row computes satisfied ||
     * condition and every other row computes satisfied && condition. Example: A true, then B "or"
     * false, then C "and" false gives true, then true, then false. With no criteria it returns
     * true and records nothing. A pass with criteria adds the record to
     * recordsSatisfiedAdvncCriteria. A failure writes a history row with code 2 naming the last
     * failing column and stores its UNIQUE_ID in the record.
     */
    private boolean checkIntegAdvncCriteria(Hashtable record, HashMap attrMapping) {
        boolean satisfied = true;
        String dbColumnName;
        String givenValue, columnName = "";
        if (integAdvncCriteriaObj != null) {
            Row row = null;
            try {
                Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");

                if (it.hasNext()) {
                    row = (Row) it.next();
                    // attrMapping turns the criterion's display column name into the table column
                    // that keys the record; the expected value goes through getUpdatedValue with
                    // the same column so both sides are in the same form.
                    dbColumnName = (String) attrMapping.get((String) row.get("COLUMN_NAME"));
                    givenValue = (String) record.get(dbColumnName);
                    satisfied = processSingleCondition(Integer.parseInt((String) row.get("MATCH_CRITERIA")), givenValue, getUpdatedValue(dbColumnName, (String) row.get("COLUMN_VALUE"), mappingData));
                    if (!satisfied) {
                        columnName = (String) row.get("COLUMN_NAME");
                    }

                    while (it.hasNext()) {
                        row = (Row) it.next();
                        dbColumnName = (String) attrMapping.get((String) row.get("COLUMN_NAME"));
                        givenValue = (String) record.get(dbColumnName);

                        // Any PROCESS_MATCH_CRITERIA other than "or" (any case) is treated as AND
                        // here. For an "or" row that is already satisfied, the || skips the
                        // condition call.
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
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking Integration Advanced Criteria. Error message: "+e.getMessage());
                e.printStackTrace();
            }
        }

        if (satisfied && integAdvncCriteriaObj != null) {
            recordsSatisfiedAdvncCriteria.add(record);
        } else if (!satisfied) {
            // The "id" key here is the same key as primaryColumn, so the history row carries the
            // employee id.
            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get("id"), (String) record.get(External_DS_Column), dataSourceHistoryId, 2, columnName);
            record.put("UNIQUE_ID", uniqueId.toString());
        }
        return satisfied;
    }

    /**
     * Sets the schedule context with sync type "all", then loads credentials and fills mappingData
     * from the configuration's attribute mapping. It finally ensures the snapshot table exists, so
     * readData and the DB methods can query it.
     */
    public BambooHRInputDataSource(int confId, Long scheduleId, ScheduledRequest robo) throws Exception {
        this.configId = confId;
        this.scheduleId = scheduleId;
        this.syncType = "all";
        this.robo = robo;
        mappingData = new Hashtable();
        parsedUsersList = new ArrayList<HashMap>();
        // Failures are only printed, leaving companySubdomain and apiKey null.
        setCredentials();
        // mappingData receives generic attribute name to source column pairs; the fresh Hashtable
        // passed alongside is not kept.
        initAttrMapping("GENERIC_COLUMN", "BAMBOOHR_COLUMN", mappingData, new Hashtable(), configId, "BambooHRIntegAttrMapping", BambooHRUtil.getDisplayVsTableColumnsMapping());
        sIMFLogger.log(Level.FINE, "configuration mapping details for this automation: " + mappingData);
        createTable();
    }

    private void setCredentials() {
        try {
            HashMap authDetails = BambooHRUtil.getAuthDetails();
            companySubdomain = (String) authDetails.get("BAMBOOHR_COMPANY_SUBDOMAIN");
            apiKey = (String) authDetails.get("APIKEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BambooHRInputDataSource getInstance(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
        return new BambooHRInputDataSource(configId, scheduleId, robo);
    }

    /**
     * Collects the "id" of each entry in the response's "fields" array; these ids decide which
     * employee properties are copied. On any error it returns what it collected so far, possibly
     * nothing, and employees then carry only "id".
     */
    private static ArrayList<String> getFieldSetsFromResponse(JSONObject responseJSON) {
        ArrayList<String> result = new ArrayList();
        try {
            JSONArray unparsedValue = responseJSON.getJSONArray("fields");
            for (int i = 0; i < unparsedValue.length(); i++) {
                JSONObject record = unparsedValue.getJSONObject(i);
                result.add((String) record.get("id"));
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting field sets from response. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Chooses the secondary identifier column for history rows. It walks the listed attribute
     * names in order and takes the first one mapped to a source column other than "id". Failing
     * that, it takes any mapping entry whose key is outside the list and not "id", in Hashtable
     * iteration order. As a last resort it falls back to the first listed name's column, which is
     * "id", or to "". Example: with mail mapped to id and employeeID mapped to employeeNumber,
     * newColumnName becomes "id" and employeeNumber is returned.
     */
    public String getExternalDSColumn() {
        String columnName = "";
        String newColumnName = "";
        Vector UNIQUE_LDAPS = new Vector(Arrays.asList(new String[]{"mail", "sAMAccountName", "userPrincipalName", "givenName", "employeeID", "name"}));
        for (int i = 0; i < UNIQUE_LDAPS.size(); i++) {
            if (mappingData.containsKey(UNIQUE_LDAPS.get(i))) {
                if (!primaryColumn.equals((String) mappingData.get(UNIQUE_LDAPS.get(i)))) {
                    columnName =  (String) mappingData.get(UNIQUE_LDAPS.get(i));
                    break;
                }
                if(newColumnName.isEmpty())
                {
                    newColumnName = (String) mappingData.get(UNIQUE_LDAPS.get(i));
                }
            }
        }
        if (columnName.isEmpty()) {
            for (Object key : mappingData.keySet()) {
                if (!UNIQUE_LDAPS.contains((String) key) && !primaryColumn.equals((String) key)) {
                    columnName =  (String) mappingData.get(key);
                    break;
                }
            }
        }
        return columnName.isEmpty() ? newColumnName : columnName;
    }

    @Override
    public GenericData readData(String syncType) {
        return readData(syncType, true);
    }

    /**
     * Returns null when the connection fails, when parsing fails, when any other exception occurs,
     * or when isGenericResponseNeeded is false; otherwise returns the filtered GenericData. The
     * parsed list stays in parsedUsersList in every non-failing case.
     */
    @Override
    public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {
        this.syncType = syncType;
        this.parsedUsersList = new ArrayList<HashMap>();
        this.fetchCompleted = false;
        try {
            boolean processInterrupted = false;
            boolean isIterationCompleted = false;
            Long lastSyncTime = 1l;
            // The timestamp is taken before the request is sent and is stored as the last sync
            // time only after a successful parse.
            lastSyncTime = System.currentTimeMillis();
            String connectionURL = BambooHRUtil.getFetchEmployeesEndPoint();
            String response =  BambooHRUtil.getResponse(connectionURL);
            External_DS_Column = getExternalDSColumn();
            // A history report is started only for generic responses, so with false (as from
            // addCurrentRecordsToDB) dataSourceHistoryId keeps the value from the previous call
            // and the status updates below use it.
            if (isGenericResponseNeeded) {
                // Policy-based automations use the first action id of the policy's action list.
                Long reqAction = robo.isPolicyBasedAutomation() ? (Long) robo.getPolicyRequestActionIDS().get(0) : robo.getRequestAction();
                dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData(getDataSourceIdForScheduleId(scheduleId), reqAction, primaryColumn, External_DS_Column, configId, robo.getSubCategory(), ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
                robo.setDataSourceHistoryId(dataSourceHistoryId);
            }

            // An empty body or the literal "failed" in any case counts as a connection failure and
            // ends the read with null.
            if (response.isEmpty() || response.equalsIgnoreCase("failed")) {
                processInterrupted = true;
                ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.CONNECTION_FAILURE);
                logger.log(Level.INFO, "Error: Empty Response");
                sIMFLogger.log(Level.INFO, "Error: Empty Response");
            }else{
                try{
                    JSONObject responseJSON = new JSONObject(response);
                    sIMFLogger.log(Level.FINE, "Reponse received from bambooHR: \n"+ responseJSON);
                    ArrayList<String> fieldSets = getFieldSetsFromResponse(responseJSON);
                    JSONArray unparsedValue = responseJSON.getJSONArray("employees");
                    // Each employee map always has "id" plus every listed field that is present
                    // and not JSON null, converted to a string. A non-string id throws
                    // ClassCastException, which the inner catch turns into an interrupted read.
                    for(int i=0;i<unparsedValue.length();i++){
                        JSONObject record = unparsedValue.getJSONObject(i);
                        HashMap<String, String> currentEmployee = new HashMap<String, String>();
                        currentEmployee.put("id", (String) record.get("id"));
                        for (String field : fieldSets) {
                            if(record.has(field)){
                                Object currentFieldValue = record.get(field);
                                if (currentFieldValue == null || record.isNull(field)) {
                                    continue;
                                }
                                currentEmployee.put(field, StrUtil.getStringValueFromObject(currentFieldValue));
                            }
                        }
                        parsedUsersList.add(currentEmployee);
                    }
                    isIterationCompleted = true;
                    sIMFLogger.log(Level.INFO,"Total records received from the source is "+parsedUsersList.size());
                }catch(Exception e){
                    e.printStackTrace();
                    processInterrupted = true;
                    logger.log(Level.INFO, "Process Interrupted");
                    sIMFLogger.log(Level.INFO, "Process Interrupted\n" + e.getMessage());
                }
                
            }
            // Returning here leaves fetchCompleted false, which stops addCurrentRecordsToDB from
            // deleting the snapshot.
            if (processInterrupted) {
                return null;
            }
            fetchCompleted = true;

            // An empty fetch still counts as completed; the history status is marked, and a later
            // snapshot refresh would delete all rows and insert none.
            if (parsedUsersList.size() == 0) {
                ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.NO_USERS_FETCHED);
            }

            BambooHRUtil.updateLastSyncTime(scheduleId, lastSyncTime);

            if (!isGenericResponseNeeded) {
                return null;
            }
            return getGenericResponseFromParsedUsersList();

        } catch (Exception e) {
            // Reached for failures outside parsing, such as starting the history report;
            // fetchCompleted may already be true if the failure came after it was set.
            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading data. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return null;	// No need to handle anything within this scenario.
    }

    /**
     * First aligns the snapshot table's columns and may clear it for full sync, so the comparisons
     * below see the current state. For deleted sync it reports snapshot rows missing from the
     * fetch; for other sync types it reports fetched records that are new or changed. Each
     * returned record pair holds generic-keyed values plus table-keyed check values with a
     * UNIQUE_ID.
     */
    private GenericData getGenericResponseFromParsedUsersList() {
        updateLocalDBColumns();
        GenericData genericResponse = new GenericData();
        HashMap attrMapping = BambooHRUtil.getDisplayVsTableColumnsMapping();
        String generatedTableName = getLocalTableName();
        Hashtable record;
        HashSet<String> colList = BambooHRUtil.getAdvncConfigColumns(configId);
        try {
            // Deleted sync: every fetched employee is logged with code 1, and the candidates are
            // snapshot rows whose id is not among the fetched ids.
            if (syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED)) {
                ArrayList employeeIds = new ArrayList();
                for (HashMap userProps : parsedUsersList) {
                    employeeIds.add((String) userProps.get("id"));
                    ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) userProps.get("id"), (String) userProps.get(External_DS_Column), dataSourceHistoryId, 1, null);
                }
                Criteria missingInBambooHRCrit = new Criteria(Column.getColumn(generatedTableName, primaryColumn), employeeIds.toArray(), QueryConstants.NOT_IN);
                Criteria advncCriteria = null;
                // The criteria rows are also folded into a database Criteria, left to right; after
                // the first row, rows whose PROCESS_MATCH_CRITERIA is neither "or" nor "and" are
                // left out. Each returned row is then re-checked in memory by
                // checkIntegAdvncCriteria.
                if (integAdvncCriteriaObj != null) {
                    Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                    Row r;
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Column columnName = Column.getColumn(generatedTableName, (String) attrMapping.get(r.get("COLUMN_NAME")));
                        String columnValue = (String) r.get("COLUMN_VALUE");
                        int matchCriteria = Integer.parseInt((String) r.get("MATCH_CRITERIA"));
                        int mickeyMatchCriteria = getMickeyMatchCriteria(matchCriteria);
                        Criteria crit = new Criteria(columnName, columnValue, mickeyMatchCriteria);
                        if (advncCriteria == null) {
                            advncCriteria = crit;
                        } else if (((String) r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")) {
                            advncCriteria = advncCriteria.or(crit);
                        } else if (((String) r.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("and")) {
                            advncCriteria = advncCriteria.and(crit);
                        }
                    }
                    if (advncCriteria != null) {
                        missingInBambooHRCrit = missingInBambooHRCrit.and(advncCriteria);
                    }
                }
                DataObject generatedTableObj = CommonUtil.getPersistence().get(generatedTableName, missingInBambooHRCrit);
                Row r;
                for (Iterator it = generatedTableObj.getRows(generatedTableName); it.hasNext();) {
                    record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    r = (Row) it.next();
                    // Only the advanced-configuration columns are copied. record gets the value
                    // under every generic key whose mapped column equals dbColumnName ignoring
                    // case. Example: mail and userPrincipalName both mapped to workEmail each
                    // receive that value. chkRecord keeps it under the table column name.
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
                    // The id is added separately so criteria checks and history rows can read it
                    // even when it is not among colList.
                    chkRecord.put(primaryColumn, r.get(primaryColumn));
                    if (checkIntegAdvncCriteria(chkRecord, attrMapping)) {
                        // Rows passing the criteria get a history row with code 5 and are
                        // returned; failures were already logged with code 2 inside
                        // checkIntegAdvncCriteria.
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) chkRecord.get(primaryColumn), (String) chkRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
                        chkRecord.put("UNIQUE_ID", uniqueId.toString());
                        genericResponse.addRecord(record, chkRecord);
                    }
                }
            } else {
                // For sync types other than added, the whole snapshot is loaded once so
                // isRecordModified can compare every record without a query each; if loading
                // throws, null is passed on. Added sync instead queries one id at a time in
                // canAddRecordsToDB.
                DataObject tableObject = null;
                if (!syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
                    try {
                        tableObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every mapped source column is examined; absent values become "" in chkRecord so
                // the modification check sees the column, but they are left out of record.
                ArrayList<String> bhrTableColumnList = new ArrayList<String>(attrMapping.values());
                for (HashMap userProps : parsedUsersList) {
                    record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    for (String bhrColumnName : bhrTableColumnList) {
                        if (userProps.get(bhrColumnName) != null) {
                            String columnValue = getUpdatedValue(bhrColumnName, ((String) userProps.get(bhrColumnName)).trim(), mappingData);
                            Set<String> keys = mappingData.keySet();
                            for (String key : keys) {
                                if (((String) mappingData.get(key)).equalsIgnoreCase(bhrColumnName)) {
                                    record.put(key, columnValue);
                                }
                            }
                            chkRecord.put(bhrColumnName, columnValue);
                        } else {
                            chkRecord.put(bhrColumnName, "");
                        }
                    }
                    if (canAddRecordsToDB(chkRecord, tableObject, generatedTableName, colList, attrMapping)) {
                        genericResponse.addRecord(record, chkRecord);
                    }
                }
                DebugUtil.printResponseData(syncType, parsedUsersList.size(), modifiedRecords, newlyReceivedRecords, recordsSatisfiedAdvncCriteria);
            }

        } catch (DataAccessException e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting generic response from parsed users list. Error message: "+e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs even when the query fails, so robo and the criteria are always cleared once a
            // response has been attempted.
            robo = null;
            integAdvncCriteriaObj = null;
        }
        sIMFLogger.log(Level.INFO, "After applying the criteria given by user, filtered response (genericResponse) contains " + genericResponse.toJSONArray().length() + " records.");
        return genericResponse;
    }

    /**
     * Decides whether a fetched record is returned, and writes exactly one history row per record
     * unless a database error occurs. For added sync: a record already in the snapshot gets code 1
     * and is rejected, a new one that fails the criteria gets code 2, and a new one that passes
     * gets code 5. For other sync types: an unchanged record gets code 1, a changed one that fails
     * gets code 2, and one that passes gets code 5.
     */
    private boolean canAddRecordsToDB(Hashtable inputRecord, DataObject tableObject, String generatedTableName, HashSet<String> colList, HashMap attrMapping) {
        if (syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
            Criteria crit = new Criteria(Column.getColumn(generatedTableName, primaryColumn), (String) inputRecord.get(primaryColumn), QueryConstants.EQUAL);
            DataObject dataObject = null;
            try {
                dataObject = CommonUtil.getPersistence().get(generatedTableName, crit);

                if (!dataObject.isEmpty()) {
                    Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 1, null);
                    inputRecord.put("UNIQUE_ID", uniqueId.toString());
                    return false;
                }
                // Added to newlyReceivedRecords before the criteria check, so that list also holds
                // new records that fail it.
                newlyReceivedRecords.add(inputRecord);
                if (!checkIntegAdvncCriteria(inputRecord, attrMapping)) {
                    return false;
                }
                Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
                inputRecord.put("UNIQUE_ID", uniqueId.toString());
                return true;
            } catch (DataAccessException e) {
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking can add records to DB. Error message: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        if (isRecordModified(inputRecord, tableObject, generatedTableName, colList)) {
            if (checkIntegAdvncCriteria(inputRecord, attrMapping)) {
                Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(primaryColumn), (String) inputRecord.get(External_DS_Column), dataSourceHistoryId, 5, null);
                inputRecord.put("UNIQUE_ID", uniqueId.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every snapshot row with the fetched list. Unless syncType is GET_RETRIEVED, it
     * first refetches with GET_ADDED and no history report, which also leaves this.syncType as
     * GET_ADDED. Returns false if that fetch did not complete or any database step throws.
     */
    @Override
    public boolean addCurrentRecordsToDB() {
        boolean status = true;
        String tableName = getLocalTableName();
        out.log(Level.INFO, "BambooHR entries are being updated to " + tableName + " table");
        sIMFLogger.log(Level.INFO, "BambooHR entries are being updated to " + tableName + " table");
        ArrayList<String> columnNames = new ArrayList<String>(BambooHRUtil.getDisplayVsTableColumnsMapping().values());
        String colValue;
        try {
            if (!syncType.equals(AutomationConstants.GET_RETRIEVED)) {
                readData(AutomationConstants.GET_ADDED, false);
                // Checked before the delete below, so a failed fetch leaves the existing snapshot
                // untouched.
                if (!fetchCompleted) {
                    return false;
                }
            }
            // All rows are deleted and replaced by the fetched list.
            DataAccess.delete(tableName, (Criteria) null);
            // Loaded after the delete, so it starts empty; all new rows are collected in it and
            // written by the single update call at the end.
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            for (HashMap userProperties : parsedUsersList) {
                Row row = new Row(tableName);
                for (String dbColumnName : columnNames) {
                    // A null result is stored as ""; a column that cannot be set is logged and the
                    // row is still added with its other columns.
                    colValue = getUpdatedValue(dbColumnName, (String) userProperties.get(dbColumnName), mappingData);
                    try {
                        if (colValue != null) {
                            row.set(dbColumnName, colValue.trim());
                        } else {
                            row.set(dbColumnName, "");
                        }
                    } catch (Exception e) {
                        sIMFLogger.log(Level.SEVERE, "Exception! Error in setting value for column "+dbColumnName+". Error message: "+e.getMessage());
                        e.printStackTrace();
                    }
                } 
                try {
                    // A row that cannot be added is logged and skipped without changing status.
                    dataObject.addRow(row);
                } catch (Exception e) {
                    out.log(Level.INFO, "Error in setting details for employee id :" + row.get("id"));
                    sIMFLogger.log(Level.INFO, "Error in setting details for employee id :" + row.get("id")+"\n"+e.getMessage());
                    e.printStackTrace();
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE, "updating to local temp table got failed. status = " + status+"\n"+e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Appends parsed employees to the given table, skipping those userExistsCheck reports as
     * existing, and never deletes rows or fetches. Any row add failure sets status false but the
     * rest are still written. The finally block empties parsedUsersList, so a second call adds
     * nothing until readData runs again.
     */
    @Override
    public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo) {
        boolean status = true;
        out.log(Level.INFO, "BambooHR entries are being updated to " + tableName + " table");
        String colValue;
        try {
            this.robo = robo;
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            ArrayList<String> columnNames = new ArrayList<String>(BambooHRUtil.getDisplayVsTableColumnsMapping().values());
            for (HashMap<String, String> userProperties : parsedUsersList) {
                if (!userExistsCheck(userProperties, ldapVsFormatValue, mappingData, robo, domainName)) {
                    Row row = new Row(tableName);
                    for (String dbColumnName : columnNames) {
                        colValue = getUpdatedValue(dbColumnName, userProperties.get(dbColumnName), mappingData);
                        try {
                            if (colValue != null) {
                                row.set(dbColumnName, colValue.trim());
                            } else {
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
     * The table name is a fixed prefix plus the schedule id; schedule 42 gives a name ending in
     * "_42", so each schedule keeps its own snapshot.
     */
    public String getLocalTableName(Long scheduleId) {

        return "IntegrationDBRecords_bamboohr_" + scheduleId;
    }

    @Override
    public String getLocalTableName() {
        return getLocalTableName(scheduleId);
    }

    public Hashtable getAttrMapping(int resultFormat) {
        return mappingData;
    }

    /**
     * Builds the snapshot table only when no definition exists, so later column changes are left
     * to updateLocalDBColumns. Each entry of the column properties JSON supplies the column name,
     * type, nullability and, for DATA_TYPE 1 only, a maximum length, with the entry key used as
     * description. The primary key is on "id" and is named after the table. Exceptions are logged
     * only, so the constructor still completes.
     */
    private void createTable() {
        String generatedTableName = getLocalTableName();
        TableDefinition tableDef;
        try {
            tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) { // Create new local table
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                JSONObject columnsObj = BambooHRUtil.getColumnsPropertiesList();
                Iterator keys = columnsObj.keys();
                while (keys.hasNext()) {
                    String colDisplayFormat = (String) keys.next();
                    JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
                    int dataType = columnObj.getInt("DATA_TYPE");
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columnObj.getString("DB_COLUMN"));
                    coldef.setDescription(colDisplayFormat);
                    coldef.setDataType(getMickeyColumnType(dataType));
                    if(columnObj.getInt("DATA_TYPE") == 1) coldef.setMaxLength(columnObj.getInt("LENGTH"));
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
            out.log(Level.INFO, "Exception message :  " + message);
            sIMFLogger.log(Level.INFO, "Exception message :  " + message);
        }
    }

    /**
     * Compares the record with the loaded snapshot using "id" as the only key column; changed
     * records go to modifiedRecords and unchanged ones get a history row with code 1 and a
     * UNIQUE_ID.
     */
    private boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName, HashSet<String> colList) {
        ArrayList<String> pkList = new ArrayList<String>(Arrays.asList(new String[]{primaryColumn}));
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
        return postExecutionUpdate();
    }

    /**
     * Forcing GET_RETRIEVED makes addCurrentRecordsToDB skip its refetch and write the list kept
     * from the last readData.
     */
    public boolean postExecutionUpdate() {
        this.syncType = AutomationConstants.GET_RETRIEVED;
        return addCurrentRecordsToDB();
    }

    /**
     * handleDataSync may delete all snapshot rows when full sync is set. Every mapped source
     * column missing from the table's metadata is then added with column type 1 and length 255.
     * Each column uses its own ALTER, so one failure is logged and does not stop the rest, though
     * the failed column still appears in the summary log.
     */
    private void updateLocalDBColumns() { //updates the local table based on required columns
        String generatedTableName = getLocalTableName();
        boolean rowsDeleted = handleDataSync(scheduleId, generatedTableName);
        if (rowsDeleted) {
            out.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
            sIMFLogger.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
        }
        ArrayList<String> bhrColumnNames = new ArrayList<String>(BambooHRUtil.getDisplayVsTableColumnsMapping().values());
        Row generatedTableRow = new Row(generatedTableName);
        if (generatedTableRow != null) {
            ArrayList<String> existingColumns = new ArrayList<String>(generatedTableRow.getColumns());
            bhrColumnNames.removeAll(existingColumns);
            for (String columnName : bhrColumnNames) {
                AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
                ColumnDefinition coldef = new ColumnDefinition();
                coldef.setColumnName(columnName);
                coldef.setDescription(" ");
                coldef.setDataType(getMickeyColumnType(1));
                coldef.setMaxLength(255);
                try {
                    alterQuery.addColumn(coldef);
                    CommonUtil.getPersistence().alterTable(alterQuery);
                } catch (Exception ex) {
                    sIMFLogger.log(Level.SEVERE, "Exception occured while updating the local DB columns. Error message: "+ex.getMessage());
                    ex.printStackTrace();
                }
            }
            if (!bhrColumnNames.isEmpty()) {
                out.log(Level.INFO, "New columns added to " + generatedTableName + " are :" + bhrColumnNames.toString());
                sIMFLogger.log(Level.INFO, "New columns added to " + generatedTableName + " are :" + bhrColumnNames.toString());
            }
        }
    }

    /**
     * Returns an empty map when no last sync time is stored; otherwise the search is on
     * MODIFIEDTIME against that time.
     */
    public static HashMap getCriteriaMap(Long scheduleId) {
        HashMap searchCriteria = new HashMap();
        Long lastSyncedValue = BambooHRUtil.getLastSyncTime(scheduleId);
        if (lastSyncedValue != null) {
            searchCriteria.put("searchColumn", "MODIFIEDTIME");
            searchCriteria.put("searchValue", lastSyncedValue);
        }
        return searchCriteria;
    }

    /**
     * Returns the configuration's name and description and, when an account row exists, the first
     * row's subdomain and key, with nulls stored as "". If the configuration row is missing, the
     * table comes back empty. Hashtable rejects null values, so a null name or description throws,
     * and the catch returns whatever was put before.
     */
    public static Hashtable getConfigDetails(int configId) {
        DataObject dataObject;
        Hashtable configData = new Hashtable();
        try {
            //to fetch config name and description from  InputConfig table
            String tableName = "BambooHRInputConfig";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow(tableName);
                String configName = (String) r.get("CONFIG_NAME");
                String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                configData.put("CONFIG_NAME", configName);
                configData.put("CONFIG_DESCRIPTION", configDesc);

                dataObject = CommonUtil.getPersistence().get("BambooHRAccountDetails", (Criteria) null);
                if (dataObject.isEmpty()) {
                    return configData;
                }
                r = dataObject.getFirstRow("BambooHRAccountDetails");
                String companySubdomain = (String) r.get("BAMBOOHR_COMPANY_SUBDOMAIN");
                String apiKey = (String) r.get("APIKEY");
                configData.put("BAMBOOHR_COMPANY_SUBDOMAIN", companySubdomain == null ? "" : companySubdomain);
                configData.put("APIKEY", apiKey == null ? "" : apiKey);

            } else {
                sIMFLogger.log(Level.INFO, "Configuration set for this automation seems to be not in exist. user might be deleted the config");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting config details. Error message: "+e.getMessage());
            e.printStackTrace();
        }

        return configData;
    }
}
