/*
 * Pulls records from the configured external HR endpoints, turns them into directory-attribute
 * records, and keeps a per-schedule local table of stored records so later runs can tell added,
 * modified and deleted entries apart. The constructor loads the field mappings and creates that
 * table. readData hands this instance to an XML or JSON parser for each fetched endpoint, then
 * builds a GenericData by comparing parsedResponseList with the table and the optional advanced
 * criteria, logging each outcome to the history report. addCurrentRecordsToDB stores the current
 * records and clears parsedResponseList, while updateLocalDBColumns keeps the table's columns and
 * unique key in step and reports key failures through constraintsCheckObj.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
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
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to get data from the external HCM systems for the custom HCM Integrations
 */

public class ADMPExternalHCMInputDataSource extends InputDataSource {
    
    /**
     * sIMFLogger carries the sync progress and failure messages; logger is used for criteria,
     * existence-check and table-alteration errors.
     */
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    private static Logger logger = Logger.getLogger(ADMPExternalHCMInputDataSource.class.getName());

    /**
     * Identifies the schedule; it is the only varying part of the local table name, and it is the
     * key for the last-sync time and the full-sync check.
     */
    Long scheduleId;
    /**
     * Stays 0 when the constructor returns early; a value of 0 also skips the attribute mapping
     * and the table creation, leaving the mapping tables empty.
     */
    int configId = 0;
    /**
     * Null until readData runs with a generic response requested; every history call passes it as
     * it stands.
     */
    Long dataSourceHistoryId; //Used for maintaining the History report
    /**
     * Chooses the branch of getGenericResponseFromParsedUsersList: GET_DELETED, GET_ADDED, or any
     * other value for the modified-record comparison. addCurrentRecordsToDB reads the endpoints
     * again unless it equals GET_RETRIEVED.
     */
    String syncType;

    static String lineSeparator = System.getProperty("line.separator");

    /**
     * Advanced criteria rows in ascending PROCESSING_ORDER; while this is null,
     * checkIntegAdvncCriteria passes every record. It is cleared after each generic response is
     * built.
     */
    DataObject integAdvncCriteriaObj = null;

    /**
     * Passed to the directory existence check; stays empty until setDomainName is called.
     */
    private String domainName = "";
    /**
     * Supplies the resource bundle, layout id, request action and sub category. It is set to null
     * after each generic response is built and is set again by addCurrentRecordsToDB(String,
     * Hashtable, ScheduledRequest).
     */
    ScheduledRequest robo = null;
    /**
     * Parsed records, each value mapping a field path to its string value; read after the parsers
     * run and cleared by both addCurrentRecordsToDB methods.
     */
    HashMap<String, HashMap<String, String>> parsedResponseList = new HashMap<>();
    HashMap<String, String> currentEmployee = new HashMap<>();
    /**
     * Keyed by LDAP attribute name; getExternalDSColumn compares its values with
     * mainMatchingAttribName.
     */
    Hashtable mappingData = new Hashtable();
    /**
     * Looked up by a criteria row's COLUMN_NAME in getColumnValue to find the LDAP name whose
     * field path is then taken from mappingLdapvsDBPath.
     */
    Hashtable mappingDBvsLDAP = new Hashtable();
    /**
     * LDAP attribute name to the field path whose value fills that attribute; the path may carry a
     * CONVERT_DATE or MATCH_REGEX prefix or be a naming format. Its key set drives every
     * record-building loop.
     */
    Hashtable mappingLdapvsDBPath = new Hashtable();
    /**
     * Attribute parameter id to field path, used to read a criteria row's value from a check
     * record.
     */
    Hashtable mappingParamIdvsDBPath = new Hashtable();
    /**
     * Field path to its custom settings; a DATA_TYPE of "3" sends the value through date
     * formatting with formatType.
     */
    Hashtable<String, JSONObject> mappedParamPathvsCustomDetails = new Hashtable<String, JSONObject>();
    /**
     * One entry per matching attribute, carrying webhookId, paramId, webhookType and
     * matchingAttrName; the order decides which endpoint supplies the main matching attribute.
     */
    JSONArray matchingAttribArr = new JSONArray();
    /**
     * Field path to local table column name; every row read from or written to the table goes
     * through it.
     */
    Hashtable<String, String> columnPathVsName = new Hashtable<String, String>();
    /**
     * Entries whose paramId paths become the not-null unique key columns of the local table and
     * the keys for the modification check.
     */
    JSONArray primaryAttribArr = new JSONArray(); 
    /**
     * Set from the first fetched endpoint in readData; the path is the key under which each record
     * is logged in the history report.
     */
    String mainMatchingAttribName = "";
    String mainMatchingAttribPath = "";
    AdventNetResourceBundle rb = null;
    /**
     * Field paths that are naming formats; setCustomNamingFormats receives it for each endpoint,
     * and values on these paths are also stored, macro-expanded, in the check record.
     */
    ArrayList<String> customNamingformatList = new ArrayList<>();
    /**
     * status is reset to true at the start of each read; a failed unique-key change sets status
     * false with message, errorcode and the failing column names in col, and a false status makes
     * the generic response empty.
     */
    JSONObject constraintsCheckObj = new JSONObject();
    /**
     * Starts as an empty string because mainMatchingAttribName is still empty at this point;
     * readData replaces it with getExternalDSColumn's path, which is logged as each record's
     * second history value.
     */
    String External_DS_Column = mainMatchingAttribName;
    ADMPMacroParser macroParser = null;
    /**
     * Date format for DATA_TYPE "3" values and date-time criteria; the layout's FORMAT_TYPE
     * replaces it unless that is null, empty or "-".
     */
    String formatType = DEFAULT_DATE_FORMAT;
    /**
     * Set when a read is interrupted or throws; readData also returns null on success when no
     * generic response is requested, so this flag is what tells failure apart.
     */
    private boolean readFailed = false;


    /**
     * Builds a new instance on every call; nothing is cached.
     */
    public static ADMPExternalHCMInputDataSource getInstance( int configId, Long scheduleId, ScheduledRequest robo) throws Exception
    {
        return new ADMPExternalHCMInputDataSource (configId, scheduleId, robo);
    }

    /**
     * A confId of -1 or a null scheduleId leaves every field at its default, so a later read has
     * no endpoints to call. Otherwise robo must be non-null, because its resource bundle and
     * layout id are read here.
     */
    public ADMPExternalHCMInputDataSource( int confId, Long scheduleId, ScheduledRequest robo) throws Exception
    {
        if(confId == -1 || scheduleId == null)
        {
           //Nothing to initialise without a configuration and a schedule.
           return;
        }
        this.configId = confId;
        this.scheduleId = scheduleId;
        this.syncType = "all";
        this.robo = robo;
        this.rb = robo.rb;
        if (macroParser == null) {
            this.macroParser = new ADMPMacroParser(rb, null, "admp.automation.configuration.applicationintegration");
            macroParser.init();
            macroParser.setRbString(rb);
        }

        // The three mapping tables start empty and are filled only by initAttrMappingForCustomHCM,
        // which runs only for a non-zero configuration.
        mappingData = new Hashtable();
        mappingDBvsLDAP = new Hashtable();
        mappingLdapvsDBPath = new Hashtable();
        // Path, column and attribute details are loaded for every configuration, including 0.
        mappingParamIdvsDBPath = ADMPExternalHCMUtil.getParamIdvsPath(configId);
        columnPathVsName = ADMPExternalHCMUtil.getAllColumnPathVsNames(configId);
        matchingAttribArr = ADMPExternalHCMUtil.getMatchingAttribDetails(configId);
        primaryAttribArr = ADMPExternalHCMUtil.getPrimaryAttribDetails(configId);
        mappedParamPathvsCustomDetails = ADMPExternalHCMUtil.getMappedParamPathvsCustomDetails(configId);
        if(confId != 0)
        {
            initAttrMappingForCustomHCM("LDAP_NAME","PARAM_DB_COLUMN_NAME",this.mappingData,this.mappingDBvsLDAP,this.configId,"ADSMExternalAppConfigAttrMapping",mappingLdapvsDBPath);
            // Table creation comes after the loads because it needs primaryAttribArr and
            // columnPathVsName; it does nothing when the table already exists.
            createTable();
        }
        // A layout id of 0 keeps DEFAULT_DATE_FORMAT.
        if(robo.getLayoutId().longValue() != 0L) {
            String format = FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE", "FcAccountExpiresVals", robo.getLayoutId());
            if (format != null && !format.isEmpty() && !format.equals("-")) {
                this.formatType = format;
            }
        }
    }

    /**
     * Loads every AutoIntegAdvancCriteriaDetails row for the given criteria id, sorted ascending
     * by PROCESSING_ORDER, which is the order in which checkIntegAdvncCriteria combines them. On a
     * DataAccessException the previous value is kept. It has to be called again before each
     * generic response build, because that build clears the criteria.
     */
    public void setIntegAdvncCriteriaId( Long integAdvncCriteriaId)
    {
        Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), integAdvncCriteriaId, 0);
        SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"), true));
        critQuery.setCriteria(c);
        try
        {
            integAdvncCriteriaObj = DataAccess.get(critQuery);
        }
        catch( DataAccessException e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occurred while setting Integration Advanced criteria id. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
        
    }
    
    /**
     * resultFormat is not read; the live mapping table is returned, so changes a caller makes to
     * it are seen here.
     */
    public Hashtable getAttrMapping(int resultFormat)
    {
        return mappingLdapvsDBPath;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    /**
     * Delegates to the inherited mandatory-mapping check with this configuration's mapping table
     * name and request.
     */
    @Override
    public boolean canProceedToRead(String syncType)
    {
        return checkMandatoryAttribMappingForCustomHCM(syncType,this.configId,"ADSMExternalAppConfigAttrMapping",robo);
    }

    /**
     * Calls every matching endpoint, webhookType 1 included, and reports one whose status code
     * falls outside 200 to 299. Each failure overwrites the same two keys, so with several
     * failures the last one is reported; an empty object means every endpoint answered with a 2xx
     * code. Example: a 401 from an endpoint with an empty name gives status_code "401" and
     * endpointName "Endpoint".
     */
    public JSONObject checkEndpointStatus() throws Exception
    {
        JSONObject result = new JSONObject();
        for( int i = 0; i <matchingAttribArr.length(); i++)
        {
            JSONObject obj = (JSONObject) matchingAttribArr.get(i);
            Long webhookId = (Long) obj.get("webhookId");
            JSONObject authJSON = ADMPExternalHCMUtil.getCustomHCMAuthDetails(webhookId);
            JSONObject responseObj = ADMPExternalHCMUtil.getResponseForCustomConfig(authJSON, false,macroParser);
            if(responseObj.getInt("STATUS_CODE")<200 || responseObj.getInt("STATUS_CODE")>299)
            {
            result.put("status_code",String.valueOf(responseObj.getInt("STATUS_CODE")));
            if( authJSON.getString("endpointName").isEmpty())
            {
                result.put("endpointName","Endpoint");
            }
            else
            {
                result.put("endpointName", authJSON.getString("endpointName"));
            }
            }
        }
        return result;
    }

    /**
     * Returns the object left by the latest read or column update; no new check is made.
     */
    public JSONObject checkConstrainStatus()
    {
        return constraintsCheckObj;
    }

    /**
     * Chooses a second identifying field path for the history report. The listed attributes are
     * tried in order, and the first mapped one whose mapped name differs from
     * mainMatchingAttribName wins; the first one that equals it is kept as a fallback. Example:
     * with mail equal to the main name and sAMAccountName mapped, the sAMAccountName path is
     * returned; with only mail mapped and no unlisted attribute, the mail path is returned.
     */
    public String getExternalDSColumn()
    {
        String columnName = "";
        String newColumnName = "";

        Vector UNIQUE_LDAPS = new Vector(Arrays.asList("mail","sAMAccountName","userPrincipalName","givenName","employeeID","name"));
        for(int i=0; i<UNIQUE_LDAPS.size(); i++)
        {
            if(mappingData.containsKey(UNIQUE_LDAPS.get(i)))
            {
                if( !mainMatchingAttribName.equals((String) mappingData.get(UNIQUE_LDAPS.get(i))))
                {
                    columnName = (String) mappingLdapvsDBPath.get(UNIQUE_LDAPS.get(i));
                    break;
                }
                else if(newColumnName.isEmpty())
                {
                    newColumnName = (String) mappingLdapvsDBPath.get(UNIQUE_LDAPS.get(i));
                }
            }
        }

        // Fallback: any mapped attribute outside the list whose LDAP name differs from the main
        // name. Hashtable key order is unspecified, so which such attribute is taken is not fixed.
        if(columnName.isEmpty())
        {
            for(Object key : mappingData.keySet())
            {
                if( !UNIQUE_LDAPS.contains(key) && !mainMatchingAttribName.equals(key))
                {
                    columnName = (String) mappingLdapvsDBPath.get(key);
                    break;
                }
            }
        }

        // Returns an empty string when nothing is mapped.
        return columnName.isEmpty() ? newColumnName:columnName;
    }

    /**
     * Same as the two-argument form with a generic response requested.
     */
    @Override
    public GenericData readData(String syncType)
    {
        return readData(syncType, true);
    }

    /**
     * Fetches every endpoint whose webhookType is not 1, lets the matching parser add to
     * parsedResponseList, records the sync time, and builds the generic response when asked.
     * Returns null on interruption, on any exception, and whenever no generic response is
     * requested.
     */
    @Override
    public GenericData readData(String syncType , Boolean isGenericResponseNeeded)
    {
        this.syncType = syncType;
        readFailed = false;

        // status starts true so a read with no key failures passes the check in the response
        // builder.
        constraintsCheckObj = new JSONObject();
        constraintsCheckObj.put("status", true);
        try
        {
            boolean processInterrupted = false;
            // Taken before any endpoint is called, so the stored sync time marks the start of this
            // read.
            Long lastSyncTime = System.currentTimeMillis();
            int count = 0;
            for(int i = 0; i < matchingAttribArr.length(); i++)
            {
                JSONObject obj1 = (JSONObject) matchingAttribArr.get(i);
                Long webhookId = (Long) obj1.get("webhookId");
                // Runs for every entry, type 1 included, before the type check.
                ADMPExternalHCMUtil.setCustomNamingFormats(webhookId, customNamingformatList);
                Long paramId = (Long) obj1.get("paramId");
                Integer webhookType = (Integer) obj1.get("webhookType");
                if( webhookType.intValue() != 1)
                {
                    String primaryAtribName = (String) obj1.get("matchingAttrName");
                    String matchpath = ADMPExternalHCMUtil.getParamPath(paramId);
                    JSONObject columnsObj = ADMPExternalHCMUtil.getFieldElements(webhookId, new JSONObject());
                    JSONObject authJSON = ADMPExternalHCMUtil.getCustomHCMAuthDetails(webhookId);
                    // The first fetched endpoint fixes the main matching attribute, the second
                    // history column and, when a response is wanted, the history report entry.
                    if(count == 0)
                    {
                        count++;
                        this.mainMatchingAttribName = primaryAtribName;
                        this.mainMatchingAttribPath = matchpath;
                        this.External_DS_Column = getExternalDSColumn();
                        if(isGenericResponseNeeded)
                        {
                            // Policy-based requests log their first policy action id instead of
                            // the request action.
                            Long reqAction = robo.isPolicyBasedAutomation()? ((Long)robo.getPolicyRequestActionIDS().get(0)):robo.getRequestAction();
                            this.dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData(getDataSourceIdForScheduleId(this.scheduleId),
                                    reqAction, this.mainMatchingAttribName, ADMPExternalHCMUtil.getDBNameForPath(this.External_DS_Column), this.configId, robo.getSubCategory(),ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
                            robo.setDataSourceHistoryId(dataSourceHistoryId);
                        }
                    }
                    // Any messageType other than "XML" goes to the JSON parser.
                    if(authJSON.getString("messageType").equals("XML"))
                    {
                        ADMPExternalHCMXMLParser xmlParser = new ADMPExternalHCMXMLParser(this);
                        // The auth details are refreshed through checkAndUpdateWebhookObj with the
                        // macro parser before the request is made.
                        authJSON = ADMPExternalHCMUtil.checkAndUpdateWebhookObj(authJSON, new JSONObject(), rb,macroParser);
                        processInterrupted = xmlParser.getResponseAndParse(webhookId, authJSON, true, columnsObj, matchpath);
                    }
                    else
                    {
                        ADMPExternalHCMJSONParser jsonParser = new ADMPExternalHCMJSONParser(this);
                        authJSON = ADMPExternalHCMUtil.checkAndUpdateWebhookObj(authJSON, new JSONObject(), rb,macroParser);
                        processInterrupted = jsonParser.getResponseAndParse( webhookId,  authJSON, true, columnsObj, matchpath);
                    }
                    // An interruption stops the loop, so later endpoints are not read; the sync
                    // time is not updated, and readFailed tells addCurrentRecordsToDB to keep the
                    // stored rows.
                    if( processInterrupted)
                    {
                        readFailed = true;
                        sIMFLogger.log(Level.INFO,"Collecting data from configured endpoints process got interrupted.");
                        break;    
                    }
                }
            }
            
            if(!processInterrupted)
            {
                sIMFLogger.log(Level.INFO,"Size of ParsedUserList: "+parsedResponseList.size());
                // An empty result still counts as a successful read; it marks the history entry
                // NO_USERS_FETCHED and goes on to the sync-time update.
                if(parsedResponseList.size()==0)
                {
                    ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId,ADMPExternalDSHistoryReportUtil.NO_USERS_FETCHED);
                }
                ADMPExternalHCMUtil.updateLastSyncTime(this.scheduleId, lastSyncTime);
                // When handleDataSync reports the stored rows deleted, the table's columns are
                // brought up to date before the comparison.
                if(handleDataSync(this.scheduleId, getLocalTableName()))
                {
                    updateLocalDBColumns();
                    sIMFLogger.log(Level.INFO,"Full Sync Option Enabled, All Existing Rows are deleted.");
                }
                if(isGenericResponseNeeded)
                {
                    return getGenericResponseFromParsedUsersList();
                }
            }

            return null;
        }
        catch(Exception e)
        {
            // readFailed lets a caller tell this null apart from a successful read.
            readFailed = true;
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading data. Error message: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns parsedResponseList into a GenericData according to syncType. Each added record pairs a
     * table of LDAP name to value with a check table of field path to value; the check table also
     * gets UNIQUE_ID, the history row id. Errors are logged and whatever was added so far is
     * returned.
     */
    private GenericData getGenericResponseFromParsedUsersList()
    {
        GenericData genericResponse = new GenericData();
        ArrayList<String> pkList = new ArrayList<String>();

        String tableName = getLocalTableName();
        
        // A unique-key failure in updateLocalDBColumns sets status false; the response then stays
        // empty.
        if( !(boolean)constraintsCheckObj.get("status"))
        {
            sIMFLogger.log(Level.INFO,"Constraints checking object's status is false. Not proceeding the process further.");
            return genericResponse;
        }
        try
        {
            if(syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED))
            {
                // The key paths are read from matchingAttribArr, whose entries carry the
                // webhookType. Only webhookType 0 entries contribute a primary path, and
                // duplicate paths are skipped.
                for(int i = 0; i < matchingAttribArr.length(); i++)
                {
                    JSONObject obj1 = (JSONObject) matchingAttribArr.get(i);
                    Integer webhookType = (Integer) obj1.get("webhookType");
                    if( webhookType.intValue() == 0 )
                    {
                        Long paramId = (Long) obj1.get("paramId");
                        String primaryAttrPath = ADMPExternalHCMUtil.getParamPath(paramId);
                        if(!pkList.contains(primaryAttrPath))
                        {
                            pkList.add(primaryAttrPath);
                        }
                    }
                }

                if(pkList.isEmpty())
                {
                    sIMFLogger.log(Level.INFO,"No primary attribute paths found. Deleted records are not computed.");
                    return genericResponse;
                }
                Criteria missingInCustomHRCrit = null;
                // For each key path, the values of all parsed users form one list; the first path
                // starts the criteria and each later path is joined with and. Example: paths A and
                // B give a criteria on A's column against A's value list, joined with one on B's
                // column against B's value list.
                for( int i = 0; i < pkList.size(); i++)
                {
                    String primaryCol =(String) pkList.get(i);
                    ArrayList primaryIds = new ArrayList();
                    for(Map.Entry<String, HashMap<String,String>> entry : parsedResponseList.entrySet()) 
                    {
                        HashMap<String,String> userProps = entry.getValue();
                        primaryIds.add((String) userProps.get(primaryCol));
                        String ExternlDSValue = ADMPExternalHCMUtil.getFormattedName(this.External_DS_Column, userProps, new ArrayList<>(),false, customNamingformatList);
                        // This runs inside the path loop, so with two key paths each parsed user
                        // gets two history rows with status 1.
                        ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable(userProps.get(mainMatchingAttribPath),  ExternlDSValue, this.dataSourceHistoryId, 1,null);
                    }
                    if(i == 0)
                    {
                        missingInCustomHRCrit = new Criteria( Column.getColumn(tableName,columnPathVsName.get(primaryCol)), primaryIds.toArray(), 9);
                    }
                    else
                    {
                        Criteria cri = new Criteria( Column.getColumn(tableName,columnPathVsName.get(primaryCol)), primaryIds.toArray(), 9);
                        missingInCustomHRCrit = missingInCustomHRCrit.and(cri);
                    }
                }
                // Reads the stored rows that match the combined criteria; each one becomes a
                // deleted-record candidate.
                DataObject generatedTableObj = CommonUtil.getPersistence().get(tableName,missingInCustomHRCrit);
                //Get all the records which are there in the table, but not there in the parsed records
                Iterator it = generatedTableObj.getRows(tableName);
                
                JSONObject columnsObj = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    
                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();

                    // The stored row is turned back into a path-to-value map so the same
                    // derivations used for fresh records apply to it.
                    HashMap userProps = ADMPExternalHCMUtil.getUserPropsFromRow(r,columnsObj,columnPathVsName);
                    String columnValue = "";
                    // Each mapped attribute's value is derived by the kind of path: a CONVERT_DATE
                    // prefix uses date casting, a MATCH_REGEX prefix uses the regex extraction, a
                    // DATA_TYPE "3" field with a value uses date formatting, and anything else
                    // goes through getFormattedName.
                    Set<String> mappingKeys = mappingLdapvsDBPath.keySet();
                    for( String key : mappingKeys)
                    {
                        String path = (String) mappingLdapvsDBPath.get(key);
                        JSONObject customDetails = mappedParamPathvsCustomDetails.get(path);
                        if(path.startsWith(ADMPExternalHCMUtil.CONVERT_DATE))
                        {
                            columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(path,userProps);
                            if(columnValue != null) {
                                record.put(key, columnValue);
                            }
                        }
                        else if(path.startsWith(ADMPExternalHCMUtil.MATCH_REGEX))
                        {
                            columnValue = ADMPExternalHCMUtil.getValueUsingRegex(path, userProps);
                            if(columnValue != null) {
                                record.put(key, columnValue);
                            }
                        }
                        else if(customDetails != null && customDetails.getString("DATA_TYPE").equalsIgnoreCase("3") && userProps.get(path) != null)
                        {
                            columnValue = (String) userProps.get(path);
                            columnValue = ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, this.formatType);
                        }
                        else
                        {
                            columnValue = (String) ADMPExternalHCMUtil.getFormattedName(path,userProps,new ArrayList<>(),false, customNamingformatList);
                        }
                        if(columnValue != null)
                        {
                            record.put(key, columnValue);
                        }
                        // Naming-format paths with a value are also put into the check record,
                        // with macros expanded, so criteria on those columns can read them.
                        if(customNamingformatList.contains(path) && columnValue!=null)
                        {
                            if(ADMPExternalHCMUtil.containsAnyMacros(path))
                            {
                                columnValue = (String) macroParser.parseMacro(path,true,userProps);
                            }
                            chkRecord.put(path, columnValue);
                        }
                    }

                    // Every configured field with a non-null stored value is added to the check
                    // record under its path after the same derivation; this can replace a
                    // naming-format value stored above.
                    Iterator keys = columnsObj.keys();
                    while( keys.hasNext())
                    {
                        String dbColumnName = (String) keys.next();
                        String dBColumnName = columnPathVsName.get(dbColumnName);
                        if(r.get( dBColumnName)!=null)
                        {
                            columnValue = (String) r.get( dBColumnName);
                            JSONObject customDetails = mappedParamPathvsCustomDetails.get(dbColumnName);
                            if(dbColumnName.startsWith(ADMPExternalHCMUtil.CONVERT_DATE))
                            {
                                columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(dbColumnName,userProps);
                            }
                            else if(dbColumnName.startsWith(ADMPExternalHCMUtil.MATCH_REGEX))
                            {
                                columnValue = ADMPExternalHCMUtil.getValueUsingRegex(dbColumnName, userProps);
                            }
                            else if(customDetails != null && customDetails.optString("DATA_TYPE").equalsIgnoreCase("3"))
                            {
                                columnValue = ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, this.formatType);
                            }
                            else
                            {
                                columnValue = (String) ADMPExternalHCMUtil.getFormattedName(dbColumnName,userProps,new ArrayList<>(),false,customNamingformatList);
                            }
                            if(columnValue != null){
                                chkRecord.put(dbColumnName, columnValue);
                            }
                        }
                    }
                    // userAccountControl is reduced to two values: any listed word, compared in
                    // lower case, gives "0;2", and anything else, null included, gives "2;0".
                    // Example: "Enabled" gives "0;2" and "inactive" gives "2;0". The check record
                    // stores it under the mapped path.
                    if(mappingLdapvsDBPath.containsKey("userAccountControl"))
                    {
                        String dbPath = (String) mappingLdapvsDBPath.get("userAccountControl");
                        String val = (String)record.get("userAccountControl");
                        ArrayList activeState = new ArrayList (Arrays.asList("true", "yes", "1", "active", "activated", "enable", "enabled", "512", "0;2", "a"));
                        if(val != null && activeState.contains(val.toLowerCase()))
                        {
                            val= "0;2";
                        }
                        else
                        {
                            val= "2;0";
                        }
                        record.put("userAccountControl", val);
                        chkRecord.put(dbPath,val);
                    }
                    // Records passing the criteria are logged with status 5 and added; failing
                    // ones were already logged by the check.
                    if(checkIntegAdvncCriteria(chkRecord))
                    {
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)chkRecord.get(this.mainMatchingAttribPath),  (String)chkRecord.get(this.External_DS_Column), this.dataSourceHistoryId,5,null);
                        chkRecord.put("UNIQUE_ID",uniqueId.toString());
                        genericResponse.addRecord(record,chkRecord);
                    }
                }
            }
            else
            {
                DataObject tableObject = null;
                // Added-record runs look each record up one by one, so the whole table is loaded
                // only for the other sync types; if loading fails the snapshot stays null.
                if(!syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED))
                {
                    try
                    {
                        tableObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Key paths are collected once so fillPrimaryKeyAttributes can complete each
                // record's key fields before mapping.
                ArrayList<String> primaryAttrParamPaths = new ArrayList<String>();
                for(int i = 0; i < primaryAttribArr.length(); i++)
                {
                    JSONObject primaryttrObject = (JSONObject) primaryAttribArr.get(i);
                    Long paramId = primaryttrObject.getLong("paramId");
                    String primaryAttrParamPath = ADMPExternalHCMUtil.getParamPath(paramId);
                    primaryAttrParamPaths.add(primaryAttrParamPath);
                }
                JSONObject columnNames = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
                for(Map.Entry<String, HashMap<String,String>> entry : parsedResponseList.entrySet()) 
                {
                    HashMap<String,String> userProps = entry.getValue();
                    ADMPExternalHCMUtil.fillPrimaryKeyAttributes(userProps, primaryAttrParamPaths);
                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();

                    // The field iterator is created here but walked only after the attribute
                    // mapping loop.
                    Iterator keys = columnNames.keys();
                    String columnValue = "";
                    Set<String> mappingKeys = mappingLdapvsDBPath.keySet();
                    for( String key : mappingKeys)
                    {
                        String path = (String) mappingLdapvsDBPath.get(key);
                        JSONObject customDetails = mappedParamPathvsCustomDetails.get(path);
                        if(path.startsWith(ADMPExternalHCMUtil.CONVERT_DATE))
                        {
                            columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(path,userProps);
                            if(columnValue != null) {
                                record.put(key, columnValue);
                            }
                        }
                        else if(path.startsWith(ADMPExternalHCMUtil.MATCH_REGEX))
                        {
                            columnValue = ADMPExternalHCMUtil.getValueUsingRegex(path, userProps);
                            if(columnValue != null) {
                                record.put(key, columnValue);
                            }
                        }
                        else if(customDetails != null && customDetails.optString("DATA_TYPE").equalsIgnoreCase("3") && userProps.get(path) != null)
                        {
                            columnValue = userProps.get(path);
                            columnValue = ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, this.formatType);
                        }
                        else
                        {
                        columnValue = ADMPExternalHCMUtil.getFormattedName(path,userProps,new ArrayList<>(),false, customNamingformatList);
                        }
                        if(columnValue != null)
                        {
                            record.put(key, columnValue);
                        }
                        if(customNamingformatList.contains(path) && columnValue!=null )
                        {
                            if(ADMPExternalHCMUtil.containsAnyMacros(path))
                            {
                                columnValue = (String) macroParser.parseMacro(path,true,userProps);
                            }
                            chkRecord.put(path, columnValue);
                        }
                    }
                    // Every configured field gets an entry in the check record: its derived value,
                    // or an empty string when the record lacks the field. MATCH_REGEX fields are
                    // also put in the attribute record under their path.
                    while( keys.hasNext())
                    {
                        String columnName = (String) keys.next();
                        JSONObject customDetails = mappedParamPathvsCustomDetails.get(columnName);
                        if(userProps.get(columnName) != null)
                        {
                            columnValue = userProps.get(columnName);
                            if (columnName.startsWith(ADMPExternalHCMUtil.CONVERT_DATE)) {
                                columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(columnName, userProps);
                            }
                            else if(columnName.startsWith(ADMPExternalHCMUtil.MATCH_REGEX))
                            {
                                columnValue = ADMPExternalHCMUtil.getValueUsingRegex(columnName, userProps);
                                if(columnValue != null) {
                                    record.put(columnName, columnValue);
                                }
                            }
                            else if(customDetails != null && customDetails.optString("DATA_TYPE").equals("3")) {
                            columnValue = ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, this.formatType);
                        }
                            else
                            {
                                columnValue = (String) ADMPExternalHCMUtil.getFormattedName(columnName,userProps,new ArrayList<>(),false, customNamingformatList);
                            }
                            if(columnValue!=null)
                            {
                                chkRecord.put(columnName, columnValue);
                            }
                        }
                        else
                        {
                            chkRecord.put(columnName, "");
                        }
                    }
                    // userAccountControl is normalized only after this decision, so the comparison
                    // sees the value as derived from the source.
                    if(canAddRecordsToDB(chkRecord, record,tableObject,tableName))
                    {
                        if(mappingLdapvsDBPath.containsKey("userAccountControl"))
                        {
                            String dbPath = (String) mappingLdapvsDBPath.get("userAccountControl");
                            String val = (String)record.get("userAccountControl");
                            ArrayList activeState = new ArrayList (Arrays.asList("true", "yes", "1", "active", "activated", "enable", "enabled", "512", "0;2", "a"));
                            if(val != null && activeState.contains(val.toLowerCase()))
                            {
                                val= "0;2";
                            }
                            else
                            {
                                val= "2;0";
                            }
                            record.put("userAccountControl", val);
                            chkRecord.put(dbPath,val);
                        }
                        genericResponse.addRecord(record, chkRecord);
                    }
                }
            }
        }
        catch( Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting generic response from parsed users list. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // robo and the criteria are cleared even after an error, so a later generic response
            // needs robo set again and the criteria loaded again.
            this.robo = null;
            integAdvncCriteriaObj = null;
        }
        sIMFLogger.log(Level.INFO,"After applying the criteria given by user, filtered response (genericResponse) contains "+genericResponse.toJSONArray().length() +" records." );
        return genericResponse;
    }

    /**
     * Decides whether a record belongs in the response and logs its history row. For GET_ADDED, a
     * record is added only when no stored row has its main matching value and the criteria pass; a
     * stored match is logged with status 1. Other sync types add records that changed and pass the
     * criteria. When no exception occurs, each call leaves exactly one history row: 5 when added,
     * 1 when unchanged or already stored, 2 when the criteria fail.
     */
    private boolean canAddRecordsToDB(Hashtable inputRecord, Hashtable record, DataObject tableObject, String generatedTableName)
    {
        if(syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED))
        {
            ADMPExternalHCMUtil.getDBNameForPath(this.mainMatchingAttribPath);
            
            Criteria crit = new Criteria( Column.getColumn(generatedTableName,columnPathVsName.get(this.mainMatchingAttribPath)), (String) inputRecord.get(this.mainMatchingAttribPath), 0);
            DataObject dataObject = null;
            try
            {
                dataObject = CommonUtil.getPersistence().get(generatedTableName, crit);
                if(dataObject.isEmpty())
                {
                    if(checkIntegAdvncCriteria(inputRecord))
                    {
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)inputRecord.get(this.mainMatchingAttribPath), (String)inputRecord.get(this.External_DS_Column), this.dataSourceHistoryId,5,null);
                        inputRecord.put("UNIQUE_ID",uniqueId.toString());
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)inputRecord.get(this.mainMatchingAttribPath), (String)inputRecord.get(this.External_DS_Column), this.dataSourceHistoryId,1,null);
                    inputRecord.put("UNIQUE_ID",uniqueId.toString());
                    return false;
                }
            }
            catch( DataAccessException e)
            {
                // A failed lookup treats the record as not added.
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking canAddRecordsToDB. Error message: "+ e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        if(isRecordModified( inputRecord,tableObject, generatedTableName))
        {
            if( checkIntegAdvncCriteria(inputRecord))
            {
                Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)inputRecord.get(this.mainMatchingAttribPath), (String)inputRecord.get(this.External_DS_Column), this.dataSourceHistoryId,5,null);
                inputRecord.put("UNIQUE_ID",uniqueId.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the deduplicated key path list from primaryAttribArr and hands the comparison to the
     * inherited check, along with this record's advanced-config columns. An unchanged record is
     * logged with status 1 and gets its UNIQUE_ID here.
     */
    private boolean isRecordModified( Hashtable record, DataObject tableObject, String generatedTableName)
    {
        ArrayList<String> pkList = new ArrayList<>();
        for(int i = 0; i < primaryAttribArr.length(); i++)
        {
            JSONObject obj1 = (JSONObject) primaryAttribArr.get(i);
            Long paramId = (Long) obj1.get("paramId");
            String primaryAttrPath = ADMPExternalHCMUtil.getParamPath(paramId);
            if(!pkList.contains(primaryAttrPath))
            {
                pkList.add(primaryAttrPath);
            }
        }
        Boolean isModified = InputDataSource.isRecordModified(record,tableObject, generatedTableName, pkList, ADMPExternalHCMUtil.getAdvncConfigColumns(this.mappingLdapvsDBPath, record),columnPathVsName);
        if(!isModified)
            {
            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)record.get(this.mainMatchingAttribPath), (String)record.get(this.External_DS_Column), this.dataSourceHistoryId,1,null);
            record.put("UNIQUE_ID",uniqueId.toString());
        }
        return isModified;
    }

    /**
     * Combines the criteria rows strictly left to right with no precedence: the first row's result
     * is the start value, and each later row is joined by or when its PROCESS_MATCH_CRITERIA is
     * "or" in any case, otherwise by and. Example: A true, then B with and and false, then C with
     * or and true gives (true and false) or true, which is true. With no criteria loaded or no
     * rows, the record passes and no history row is written.
     */
    private boolean checkIntegAdvncCriteria( Hashtable record)
    {
        boolean satisfied = true;
        String columnName = "";
        String failedColumnName = "";
        if(integAdvncCriteriaObj != null)
        {
            Row row = null;
            try
            {
                Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                if(it.hasNext())
                {
                    row = (Row) it.next();
                    columnName = (String) row.get("COLUMN_NAME");
                    failedColumnName = columnName;   // For storing the failed column name.
                    Long paramId = (Long) row.get("ATTRIB_ID");
                    // MATCH_CRITERIA is stored as text; a value that is not a number raises
                    // NumberFormatException, which this method does not catch.
                    int matchCriteria = Integer.parseInt((String) row.get("MATCH_CRITERIA"));
                    String givenValue = this.getColumnValue( paramId,columnName,record);
                    String conditionValue = (String) row.get("COLUMN_VALUE");
                    Long componentId = (Long) row.get("COMPONENT_ID");
                    // Rows with COMPONENT_ID 151 use the date-time comparison with formatType; all
                    // others use the plain comparison.
                    if(componentId.equals(151L))
                    {
                        satisfied = processSingleConditionForDateTime(matchCriteria,givenValue,conditionValue,formatType);
                    }
                    else
                    {
                        satisfied = processSingleCondition(matchCriteria, givenValue, conditionValue);
                    }
                    if( !satisfied)
                    {
                        failedColumnName = columnName;
                    }

                    while(it.hasNext())
                    {
                        row = (Row) it.next();
                        columnName = (String) row.get("COLUMN_NAME");
                        matchCriteria = Integer.parseInt((String) row.get("MATCH_CRITERIA"));
                        givenValue = this.getColumnValue( (Long) row.get("ATTRIB_ID"),columnName,record);
                        conditionValue = (String) row.get("COLUMN_VALUE");
                        componentId = (Long) row.get("COMPONENT_ID");
                        boolean critSatisfied = false;
                        if(componentId.longValue() == 151L)
                        {
                            critSatisfied = processSingleConditionForDateTime(matchCriteria, givenValue, conditionValue,formatType);
                        }
                        else
                         {
                            critSatisfied = processSingleCondition(matchCriteria, givenValue, conditionValue);
                        }
                        // failedColumnName ends as the last failing row's column; an overall false
                        // result always has at least one failing row, so it names a real failure.
                        if( !critSatisfied)
                        {
                            failedColumnName = columnName;
                        }
                        if(((String)row.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or"))
                        {
                            satisfied = satisfied || critSatisfied;
                        }
                        else
                        {
                            satisfied = satisfied && critSatisfied;
                        }
                    }
                }
            }
            catch( DataAccessException e)
            {
                logger.log(Level.SEVERE, "Exception occured while checking Integration Advanced Criteria. Error message: "+e.getMessage());
                e.printStackTrace();
            }
        }

        // A failed record is logged with status 2 and the failing column, and its history id is
        // stored under UNIQUE_ID.
        if(!satisfied)
        {
            //Marking the records as excluded due to advanced criteria.
            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)record.get(this.mainMatchingAttribPath), (String)record.get(this.External_DS_Column), this.dataSourceHistoryId,2, failedColumnName);
            record.put("UNIQUE_ID",uniqueId.toString());
        }
        return satisfied;
    }

    /**
     * Looks up a criteria column's value in the check record. If the column's mapped path is a
     * naming format, the value stored under that path is used; otherwise the path comes from the
     * attribute's parameter id. Returns null when the record lacks that path.
     */
    private String getColumnValue( Long attribId, String columnName, Hashtable record)
    {
        String path = (String) mappingLdapvsDBPath.get(mappingDBvsLDAP.get(columnName));
        if(customNamingformatList.contains(path))
        {
            return (String) record.get(path);
        }
        return (String) record.get(mappingParamIdvsDBPath.get(attribId));
    }
    
    /**
     * Example: schedule 42 gives IntegrationDBRecords_customHCM_42; createTable and
     * updateLocalDBColumns work on this same name.
     */
    public static String getLocalTableName(Long scheduleId)
    {
        return "IntegrationDBRecords_customHCM_" + scheduleId;
    }

    @Override
    public String getLocalTableName()
    {
        return getLocalTableName(this.scheduleId);
    }

    @Override
    public boolean postExecutionUpdate(String syncType)
    {
        return this.postExecutionUpdate();
    }

    /**
     * Forcing GET_RETRIEVED makes addCurrentRecordsToDB keep the parsed records from the last read
     * instead of reading again, and refresh the columns first.
     */
    public boolean postExecutionUpdate()
    {
        this.syncType = AutomationConstants.GET_RETRIEVED;
        return this.addCurrentRecordsToDB();
    }
    
    /**
     * Replaces the local table's contents with the current parsed records. Unless syncType is
     * GET_RETRIEVED, the endpoints are read again as GET_ADDED without a generic response, and a
     * failed read returns false with the stored rows left in place. Values are written by column
     * name from columnPathVsName; a field a record lacks is written as null.
     */
    @Override
    public boolean addCurrentRecordsToDB()
    {
        boolean status = true;
        String tableName = this.getLocalTableName();
        sIMFLogger.log(Level.INFO,"CustomHR entries are being updated to "+tableName+" table");
        try
        {
            boolean reRead = !syncType.equals(AutomationConstants.GET_RETRIEVED);
            if(reRead)
            {
                readData(AutomationConstants.GET_ADDED , Boolean.FALSE);
                if(readFailed)
                {
                    return false;
                }
            }
            // All rows are deleted after a successful re-read and before the fresh ones are
            // inserted, so a failed read keeps the stored rows and the unique key is not violated
            // by old rows.
            DataAccess.delete(tableName,(Criteria) null);
            // Read after the delete so the returned object starts empty and holds only the new
            // rows.
            DataObject dataObject = CommonUtil.getPersistence().get(tableName,(Criteria) null);
            // A re-read already updated the columns inside readData when handleDataSync returned
            // true; without a re-read they are updated here.
            if(!reRead)
            {
                this.updateLocalDBColumns();
            }
            JSONObject columnsObj = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
            ArrayList<String> primaryAttrParamPaths = new ArrayList<String>();
            for(int i = 0; i < primaryAttribArr.length(); i++)
            {
                JSONObject primaryttrObject = (JSONObject) primaryAttribArr.get(i);
                Long paramId = primaryttrObject.getLong("paramId");
                String primaryAttrParamPath = ADMPExternalHCMUtil.getParamPath(paramId);
                primaryAttrParamPaths.add(primaryAttrParamPath);
            }
            for(Map.Entry<String, HashMap<String,String>> entry : parsedResponseList.entrySet()) 
            {
                HashMap<String,String> userProperties = entry.getValue();
                ADMPExternalHCMUtil.fillPrimaryKeyAttributes(userProperties,primaryAttrParamPaths);
                Row row = new Row(tableName);
                Iterator keys = columnsObj.keys();
                while(keys.hasNext())
                {
                    String dbColumnName = (String) keys.next();
                    String colValue = (String) userProperties.get(dbColumnName);
                    // A column that cannot be set is logged and left unset; the rest of the row is
                    // still written.
                    try
                    {
                        row.set(columnPathVsName.get(dbColumnName), colValue);
                    }
                    catch(Exception e)
                    {
                        sIMFLogger.log(Level.SEVERE,"Error in setting value \""+colValue+"\" for column "+dbColumnName);
                        e.printStackTrace();
                    }
                }
                // A row that cannot be added sets the result to false but does not stop the other
                // rows.
                try
                {
                    dataObject.addRow(row);
                }
                catch( Exception e)
                {
                    status = false;
                    sIMFLogger.log(Level.SEVERE,"Error in setting details to data object. Error message: "+e.getMessage());
                    e.printStackTrace();
                }
            }
            // All new rows are persisted in one update.
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception e)
        {
            status = false;
            e.printStackTrace();
        }
        finally
        {
            // The parsed records are dropped even after a failure, so the next store needs a fresh
            // read.
            parsedResponseList.clear();
        }
        return status;
    }
    
    /**
     * Appends to the given table only the parsed records that userExistsCheckForCustomHCM does not
     * find in the directory tables; rows already in the table are kept. The columns updated first
     * are those of this schedule's local table, which need not be tableName.
     */
    @Override
    public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo)
    {
        boolean status = true;
        sIMFLogger.log(Level.INFO,"CustomHR entries are being updated to "+tableName+" table");
        try
        {
            this.updateLocalDBColumns();
            this.robo = robo;
            DataObject dataObject = CommonUtil.getPersistence().get(tableName,(Criteria) null);
            JSONObject columnsObj = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
            for(Map.Entry<String, HashMap<String,String>> entry : parsedResponseList.entrySet()) 
            {
                HashMap<String,String> userProperties = entry.getValue();
                // A record is skipped when the check finds it, and also when the check cannot
                // decide and returns true.
                if(!userExistsCheckForCustomHCM(userProperties,ldapVsFormatValue, this.mappingLdapvsDBPath,robo,this.domainName))
                {
                Row row = new Row(tableName);
                Iterator keys = columnsObj.keys();
                while(keys.hasNext())
                {
                    String dbColumnName = (String) keys.next();
                    String colValue = (String) userProperties.get(dbColumnName);
                    try
                    {
                        row.set(columnPathVsName.get(dbColumnName), colValue);
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception! Error in setting value for column " + dbColumnName +". Error message: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
                try
                {
                    dataObject.addRow(row);
                }
                catch( Exception e)
                {
                    status = false;
                    sIMFLogger.log(Level.INFO,"Error in setting details");
                    e.printStackTrace();
                }
            }
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception e)
        {
            status = false;
            e.printStackTrace();
        }
        finally
        {
            parsedResponseList.clear();
        }
        return status;
    }

    /**
     * Returns whether the record's account is already known, using the group table and group
     * attribute lists when the sub category is 12 and the user ones otherwise. The first listed
     * unique attribute that is mapped and yields a non-empty value decides. Failing that, all
     * mapped values are derived, and the first listed attribute with a naming format in
     * ldapVsFormatValue is built from them and decides. ldapList and columnList are paired by
     * index.
     */
    public boolean userExistsCheckForCustomHCM(HashMap singleUserData, Hashtable<String, String> ldapVsFormatValue, Hashtable mappingData, ScheduledRequest robo,String domainName )
    {
        try
        {
            int subCategory = robo.getSubCategory();
            ArrayList<String> ldapList = AutomationConstants.USERS_UNIQUE_LDAP;
            ArrayList<String> columnList = AutomationConstants.USERS_UNIQUE_DB_COLUMN;
            String tableName = "ADSMUsergeneralDetails";
            if( subCategory == 12)
            {
                ldapList = AutomationConstants.GROUP_UNIQUE_LDAP;
                columnList = AutomationConstants.GROUP_UNIQUE_DB_COLUMN;
                tableName = "ADSMGroupGeneralDetails";
            }

            HashMap<String,String> ldapvsValue = new HashMap<>();
            for(int i = 0; i<ldapList.size(); i++)
            {
                if(mappingData.containsKey(ldapList.get(i)))
                {
                    String colName=(String) mappingData.get(ldapList.get(i));
                    String value = (String) singleUserData.get(colName);
                    if(colName.startsWith(ADMPExternalHCMUtil.CONVERT_DATE))
                    {
                        value = ADMPExternalHCMUtil.stringToDateTypeCasting(colName,singleUserData);
                    }
                    else if(colName.startsWith(ADMPExternalHCMUtil.MATCH_REGEX))
                    {
                        value = ADMPExternalHCMUtil.getValueUsingRegex(colName, singleUserData);
                    }
                    else
                    {
                        value = (String) ADMPExternalHCMUtil.getFormattedName(colName,singleUserData,new ArrayList<>(),false, customNamingformatList);
                    }
                    if(value != null && !value.isEmpty())
                    {
                       return isUserExistsInDB(columnList.get(i), value, tableName, domainName);
                    }
                }
            }
            // Second pass: every mapped attribute's value is derived so a naming format can
            // combine several of them.
            Set<String> mappingKeys = mappingData.keySet();
            for( String key : mappingKeys)
            {
                String dbColName = (String) mappingData.get(key);
                String value = (String) singleUserData.get(dbColName);
                JSONObject customDetails = mappedParamPathvsCustomDetails.get(dbColName);
                if(dbColName.startsWith(ADMPExternalHCMUtil.CONVERT_DATE))
                {
                    value = ADMPExternalHCMUtil.stringToDateTypeCasting(dbColName, singleUserData);
                }
                else if(dbColName.startsWith(ADMPExternalHCMUtil.MATCH_REGEX))
                {
                    value = ADMPExternalHCMUtil.getValueUsingRegex(dbColName,singleUserData);
                }
                else if(customDetails != null && customDetails.optString("DATA_TYPE").equalsIgnoreCase("3"))
                {
                    value = ADMPExternalHCMUtil.getFomattedDateValue(customDetails,value, this.formatType);
                }
                else
                {
                    value = (String) ADMPExternalHCMUtil.getFormattedName(dbColName,singleUserData,new ArrayList<>(),false, customNamingformatList);
                }
                ldapvsValue.put(key,value);
            }
            for(int i = 0; i<ldapList.size(); i++)
            {
                if(ldapVsFormatValue.containsKey(ldapList.get(i)))
                {
                    // The format string is passed both as the path and as the only naming-format
                    // entry, and is resolved against the LDAP-name-to-value map built above.
                    String value = (String) ADMPExternalHCMUtil.getFormattedName(ldapVsFormatValue.get(ldapList.get(i)),ldapvsValue,new ArrayList<>(), false,new ArrayList(Arrays.asList(ldapVsFormatValue.get(ldapList.get(i)))));
                    return isUserExistsInDB(columnList.get(i), value, tableName, domainName);
                }
            }
        }
        catch(Exception e)
        {
            // Any exception falls through to the final true, so the caller treats the record as
            // existing and does not write it.
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while checking the users exists in AD "+e.getMessage());
        }
        
        //When the user account name is not configured
        return true;
    }

    /**
     * Brings this schedule's local table in line with the configured fields: runs the full-sync
     * check, adds missing columns, makes the key columns not-null CHAR of length 255 under the
     * unique key named after the table plus "_UK", makes the other configured columns nullable,
     * and drops columns no longer configured. Failures adding, keying or dropping a single column
     * are logged and the loop goes on; an error in the nullable pass ends the method.
     */
    private void updateLocalDBColumns()
    {
        String generatedTableName = this.getLocalTableName();
        TableDefinition tableDef;
        try
        {
            // The definition is taken before any change, so the drop list below is built from the
            // columns the table had on entry.
            tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            boolean rowsDeleted = handleDataSync(this.scheduleId, generatedTableName);
            if(rowsDeleted)
            {
                sIMFLogger.log(Level.INFO,"Full Sync Option Enabled, All Existing Rows are deleted.");
            }
            JSONObject colNames = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
            ArrayList<String> upcolumnNames = new ArrayList<String>();
            Iterator it = colNames.keys();
            while(it.hasNext())
            {
                String str = (String)it.next();
                upcolumnNames.add(columnPathVsName.get(str));
            }
            // allColumns keeps every configured column, while upcolumnNames is cut down to the new
            // ones below.
            ArrayList<String> allColumns = new ArrayList<String>(upcolumnNames);
            
            Row generatedTableRow = new Row(generatedTableName);

            if(generatedTableRow != null)
            {
                ArrayList<String> existingColumns = new ArrayList<String>(generatedTableRow.getColumns());
                //get the list of newly added columns
                upcolumnNames.removeAll(existingColumns);
                for(String columnName : upcolumnNames)
                {
                    // New columns are added one at a time with unlimited length and the type
                    // getMickeyColumnType gives for 1; a column that fails is logged and skipped.
                    AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columnName);
                    coldef.setDescription(" ");
                    coldef.setDataType(getMickeyColumnType(1)); //By default columns except PK should be String type
                    coldef.setMaxLength(-1);
                    try
                    {
                        alterQuery.addColumn(coldef);
                        CommonUtil.getPersistence().alterTable(alterQuery);
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception occured while updating the local DB columns. Error message: "+e.getMessage());
                        e.printStackTrace();
                    }
                }

                //add unique column into the corresponding table
                AlterTableQuery atq = new  AlterTableQueryImpl(generatedTableName);
                ArrayList<String> uniqueColumnList = new ArrayList<String>();
                UniqueKeyDefinition ukd = new UniqueKeyDefinition();
                ukd.setName(generatedTableName+"_UK");
                // The unique key definition accumulates columns, and each key column gets its own
                // alteration carrying every column added so far. Example: key paths A then B first
                // apply a key on A, then a key on A and B. A column named twice is applied once.
                for( int i = 0; i<primaryAttribArr.length(); i++)
                {
                    JSONObject obj1 = (JSONObject) primaryAttribArr.get(i);
                    Long paramId = (Long) obj1.get("paramId");
                    String primaryAttrPath = ADMPExternalHCMUtil.getParamPath(paramId);
                    String columnName = columnPathVsName.get(primaryAttrPath);
                    if(!uniqueColumnList.contains(columnName))
                    {

                        try
                        {
                            atq = new  AlterTableQueryImpl(generatedTableName);
                            ColumnDefinition columnDefinition = new ColumnDefinition();
                            columnDefinition.setMaxLength(255);
                            columnDefinition.setDataType("CHAR");
                            columnDefinition.setColumnName(columnName);
                            columnDefinition.setNullable(false);
                           
                            atq.modifyColumn(columnName, columnDefinition);
                            ukd.addColumn(columnName);
                            // The key is modified when the table already has unique keys and added
                            // otherwise.
                            if(tableDef.getUniqueKeys()!=null && tableDef.getUniqueKeys().size() > 0)
                            {
                                atq.modifyUniqueKey(ukd);
                            }
                            else
                            {
                                atq.addUniqueKey(ukd);
                            }
                            CommonUtil.getPersistence().alterTable(atq);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            
                            // A failed key change marks the constraint check failed with the
                            // "null/duplicate" message. col holds the first failing column name;
                            // later failures append their DB name after ", " unless the check
                            // finds it already there.
                            constraintsCheckObj.put("status", false);
                            constraintsCheckObj.put("message", "null/duplicate");
                            constraintsCheckObj.put("errorcode", AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR);
                            if(!constraintsCheckObj.has("col"))
                            {
                                constraintsCheckObj.put("col", columnName);
                            }
                            else
                            {
                                String colName = ADMPExternalHCMUtil.getDBNameForPath(primaryAttrPath);
                                String s = (String)constraintsCheckObj.get("col");
                                if(s.indexOf(',')!=-1)
                                {
                                    if(!s.equalsIgnoreCase(colName))
                                    {
                                        s = s+", "+colName;
                                        constraintsCheckObj.put("col",s);
                                    }
                                }
                                else
                                {
                                    List<String> colList = Arrays.asList(s.split(","));
                                    if(!colList.contains(colName))
                                    {
                                        s = s+", "+colName;
                                        constraintsCheckObj.put("col",s);
                                    }
                                }
                            }
                        }
                        // The column counts as handled even when its change failed, so the
                        // nullable pass below leaves it alone.
                        uniqueColumnList.add(columnName);
                    }  
                }

                //make the other columns nullable
                atq = new  AlterTableQueryImpl(generatedTableName);
                // All non-key columns are changed in one query, which is sent only when it holds
                // at least one change.
                for(String columnName : allColumns )
                {
                    if(!uniqueColumnList.contains(columnName))
                    {
                        ColumnDefinition columnDefinition = new ColumnDefinition();
                        columnDefinition.setMaxLength(-1);
                        columnDefinition.setDataType("CHAR");
                        columnDefinition.setColumnName(columnName);
                        columnDefinition.setNullable(true);
                        columnDefinition.setUnique(false);
                        columnDefinition.setDescription(" ");
                        atq.modifyColumn(columnName, columnDefinition);
                    }
                }
                
                if(atq.getAlterOperations().size() > 0)
                {
                    CommonUtil.getPersistence().alterTable(atq);
                    logger.log(Level.INFO,"Added Unique key to table : " + generatedTableName);
                }

                //drop the columns that are no longer among the configured fields
                ArrayList<String> columnsToRemove = new ArrayList<String>();
                // UNIQUE_ID is kept because it is the generated primary key; any other column
                // missing from allColumns is dropped one at a time.
                List<String> columnList = tableDef.getColumnNames();
                for( int i = 0; i<columnList.size(); i++)
                {
                    String colName = columnList.get(i);
                    if(!colName.equals("UNIQUE_ID") && !allColumns.contains(colName))
                    {
                        columnsToRemove.add(colName);
                    }
                }
                sIMFLogger.log(Level.INFO,"Column to be removed from table:" + columnsToRemove);
                for(String colName : columnsToRemove)
                {
                    AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
                    try
                    {
                        alterQuery.removeColumn(colName);
                        CommonUtil.getPersistence().alterTable(alterQuery);
                        sIMFLogger.log(Level.INFO,"\'"+colName + "\' column removed");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if(!upcolumnNames.isEmpty())
                {
                    sIMFLogger.log(Level.INFO,"New columns added to " + generatedTableName + " are :" + upcolumnNames.toString());
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String message = e.getMessage();
            logger.log(Level.INFO,"Error in Updating table: "+generatedTableName);
            sIMFLogger.log(Level.INFO,"Exception message :  "+message);
        }
    }

    /**
     * Creates the local table only when no definition exists for its name. It gets a generated
     * BIGINT UNIQUE_ID primary key, then one not-null, unique, 255-long column per distinct key
     * path, then a column for each remaining configured field; the unique key over the key columns
     * is added by a separate alteration after the table exists.
     */
    private void createTable()
    {
        String generatedTableName = this.getLocalTableName();
        try
        {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName); 
            UniqueKeyDefinition ukd = new UniqueKeyDefinition();
            ukd.setName(generatedTableName+"_UK");
            AlterTableQuery aq = new AlterTableQueryImpl(generatedTableName);
            if( tableDef == null)
            {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                JSONObject columnsObj = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
                // USER_SEPARATOR_PATH is taken out of the field set so it gets no column.
                if(columnsObj.has("USER_SEPARATOR_PATH"))
                {
                    columnsObj.remove("USER_SEPARATOR_PATH");
                }
                ColumnDefinition colDef = new ColumnDefinition();
                colDef.setColumnName("UNIQUE_ID");
                colDef.setDataType("BIGINT");
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(generatedTableName + ".UNIQUE_ID");
                colDef.setUniqueValueGeneration(uvg);
                colDef.setNullable(false);
                colDef.setKey(true);
                tableDef.addColumnDefinition(colDef);
    
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(generatedTableName+"_PK");
                pkDef.addColumnName("UNIQUE_ID");
                pkDef.setTableName(generatedTableName);
                tableDef.setPrimaryKey(pkDef);

                ArrayList<String> paramArr = new ArrayList<>();
                for(int i=0;i<primaryAttribArr.length();i++)
                {
                    JSONObject obj1 = (JSONObject) primaryAttribArr.get(i);
                    Long paramId = (Long) obj1.get("paramId");
                    String primaryAttrPath = ADMPExternalHCMUtil.getParamPath(paramId);
                    String columnName = columnPathVsName.get(primaryAttrPath);
                    if(!paramArr.contains(primaryAttrPath))
                    {
                        // getJSONObject throws when a key path is not among the configured fields,
                        // which aborts creation and is logged below.
                        JSONObject columnObj = columnsObj.getJSONObject(primaryAttrPath);
                        int dataType = columnObj.getInt("DATA_TYPE");
                        ColumnDefinition coldef = new ColumnDefinition();
                        coldef.setColumnName(columnName);
                        coldef.setDescription(primaryAttrPath);
                        coldef.setDataType(getMickeyColumnType(dataType));
                        coldef.setNullable(false);
                        coldef.setMaxLength(255);
                        coldef.setUnique(true);
                        ukd.addColumn(columnName);
                        tableDef.addColumnDefinition(coldef);
                        // Key fields are removed from the field set so the loop below does not
                        // define them twice.
                        if(columnsObj.has(primaryAttrPath))
                        {
                            columnsObj.remove(primaryAttrPath);
                        }
                        paramArr.add(primaryAttrPath);
                    }
                }            

                Iterator keys = columnsObj.keys();
    
                while( keys.hasNext())
                {
                    String colDisplayFormat = (String) keys.next();
                    JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
                    int dataType = columnObj.getInt("DATA_TYPE");        
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columnPathVsName.get(colDisplayFormat));
                    coldef.setDescription(colDisplayFormat);
                    coldef.setDataType(getMickeyColumnType(dataType));
                    // DATA_TYPE "1" fields get unlimited length; nullability of every non-key
                    // field follows its ISNULLABLE flag.
                    if(columnObj.getString("DATA_TYPE").equals("1"))  //Default String Type
                    {
                        coldef.setMaxLength(-1);
                    }
                    coldef.setNullable(columnObj.getBoolean("ISNULLABLE"));
                    tableDef.addColumnDefinition(coldef);
                }
                DynamicTableUtil.createDynamicTable(tableDef);

                // The unique key is added only after the table exists, using the alteration
                // prepared at the start.
                aq.addUniqueKey(ukd);
                CommonUtil.getPersistence().alterTable(aq);
            }
        }
        catch( Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while Creating table: "+generatedTableName +". Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }
}
