/*
 * Reads one or more CSV files found at a configured path and turns their rows into the records an
 * automation run works on. The constructor loads the configuration, the column details and the
 * attribute mappings, and creates a local table for the schedule. readData checks the headers and
 * parses every file into parsedUsersList, keyed by the primary column's value.
 * getGenericResponseFromParsedUsersList then builds mapped records and filters them by sync type
 * and advanced criteria, logging each record to the history report. addCurrentRecordsToDB stores
 * the parsed rows in the local table and clears the list, so each store needs a fresh read first.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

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
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One instance is bound to a single configuration and schedule. Most fields are filled once by the
 * constructor, while parsedUsersList, sizeError, constraintsCheckObj and dataSourceHistoryId are
 * replaced or reset on each read.
 */
public class CSVInputDataSource extends InputDataSource {

    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    int configId;
    Long appInstanceID;
    Long appID;
    Long scheduleId;
    String syncType;
    ScheduledRequest robo;
    Long webhookID;
    /**
     * Name of the CSV header that identifies a record. It keys parsedUsersList and is the primary
     * key of the local table.
     */
    String primaryColumn;
    /**
     * Holds a JSON detail object for each CSV column. A DATA_TYPE of "3" together with a
     * "<column>_timeFormat" entry marks a date column that is reformatted when records are built.
     */
    JSONObject columnVsDataType;
    ArrayList<String> dbColumns;
    /**
     * Comes from the webhook URL. CSVDataSourceUtil.getCSVFiles expands it into the list of files
     * that are read.
     */
    String csvPath;
    /**
     * Maps each LDAP attribute name to a CSV column or to a format path. A format path may contain
     * %column% tokens or start with the convert-date or match-regex prefixes.
     */
    Hashtable mappingLdapvsDBPath;
    Hashtable mappingDBvsLDAP;
    Hashtable mappingData;
    /**
     * Set in readData only when a generic response is requested. Every later history-report update
     * for the run refers to it.
     */
    Long dataSourceHistoryId;
    String External_DS_Column;
    String domainName;
    String matchingAttrib;
    ADMPMacroParser macroParser = null;
    /**
     * Reset to status true at the start of each read. getGenericResponseFromParsedUsersList
     * returns an empty result when the status is false.
     */
    JSONObject constraintsCheckObj = new JSONObject();
    /**
     * Maps each primary value to a map of header name to value. Rows that share a primary value
     * across files are merged into one entry. Insertion order is kept, and the list is cleared
     * after each store.
     */
    LinkedHashMap<String, HashMap<String, String>> parsedUsersList;
    boolean lastReadSucceeded = false;
    /**
     * Maps each CSV column name to the column name used in the local table, as built by
     * constructColumnPathVsName.
     */
    Hashtable<String, String> columnPathVsName = new Hashtable<String, String>();
    /**
     * Stays null until setIntegAdvncCriteriaId loads it. While it is null, checkIntegAdvncCriteria
     * passes every record.
     */
    DataObject integAdvncCriteriaObj;
    ArrayList<String> customNamingformatList = new ArrayList<>();
    Hashtable mappingParamIdvsDBPath = new Hashtable<>();
    /**
     * Holds two parallel lists. Index 0 collects the line counters of rows whose field count
     * differs from the header's, and index 1 collects those rows' values.
     */
    ArrayList<ArrayList> sizeError = new ArrayList<>();
    String formatType = "yyyy/MM/dd";
    /**
     * These two lists only grow through isRecordModified and canAddRecordsToDB. readData does not
     * reset them.
     */
    ArrayList<Hashtable> modifiedRecords = new ArrayList<Hashtable>();
    ArrayList<Hashtable> newlyReceivedRecords = new ArrayList<Hashtable>();

    /**
     * Creates the instance with the constructor, which does all configuration loading up front.
     */
    public static CSVInputDataSource getInstance(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
        return new CSVInputDataSource(configId, scheduleId, robo);
    }

    /**
     * The order of steps matters here. dbColumns must exist before constructColumnPathVsName runs,
     * and the mappings and column names must exist before the local table is created and
     * External_DS_Column is derived. Any failure along the way propagates as an exception.
     */
    public CSVInputDataSource(final int configId, final Long scheduleId, final ScheduledRequest robo) throws Exception {
        this.configId = configId;
        this.scheduleId = scheduleId;
        this.syncType = "all";
        this.robo = robo;

        appID = ADMPExternalHCMUtil.getAppIdForHCM("integratedCSV");

        appInstanceID = ADMPExternalHCMUtil.getInstanceId(appID);
        webhookID = ADMPExternalHCMUtil.getWebhookID(configId);
        // Takes the primary attribute name from the first entry of the configuration's primary
        // attribute details.
        primaryColumn =  (String)((JSONObject) ADMPExternalHCMUtil.getPrimaryAttribDetails(configId).get(0)).get("primaryAttrName");
        this.csvPath = ADMPExternalHCMUtil.getWebhookURL(webhookID);
        
        // Runs before the column details are read on the next line.
        CSVDataSourceUtil.checkAndUpdateCSVColumns(this.webhookID, appInstanceID, csvPath, null);
        
        columnVsDataType = ADMPExternalHCMUtil.getParamVsCustomDetails(webhookID, appInstanceID);
          
        // The keys of the column details become the list of known CSV columns. This list is used
        // for header checks and for building records.
        this.dbColumns = new ArrayList(columnVsDataType.keySet());
        constructColumnPathVsName();
        
        mappingData = new Hashtable();
        mappingDBvsLDAP = new Hashtable();
        this.mappingLdapvsDBPath = new Hashtable<>();
        this.mappingParamIdvsDBPath = ADMPExternalHCMUtil.getParamIdvsPath(configId);
        // Fills mappingData, mappingDBvsLDAP and mappingLdapvsDBPath from the configuration's
        // attribute-mapping table.
        initAttrMappingForCustomHCM("LDAP_NAME", "PARAM_DB_COLUMN_NAME", mappingData, mappingDBvsLDAP, configId, "ADSMExternalAppConfigAttrMapping", mappingLdapvsDBPath);
		sIMFLogger.log(Level.FINE, "configId: " + configId + " configuration mapping details for this automation: " + mappingLdapvsDBPath);
        
        // Creates a table named after the schedule. Its columns are the database-specific names,
        // and its key is the primary column's database name.
        createTable(getLocalTableName(), new ArrayList(columnPathVsName.values()), columnPathVsName.get(primaryColumn));
        External_DS_Column = getExternalDSColumn(primaryColumn, this.mappingLdapvsDBPath, this.mappingLdapvsDBPath);
        matchingAttrib = primaryColumn;
        
        ADMPExternalHCMUtil.setCustomNamingFormats(webhookID, customNamingformatList); 
        
        if(macroParser == null){
            // The parser uses the request's resource bundle. It expands macros inside custom
            // naming formats when records are built.
            macroParser = new ADMPMacroParser(robo.rb,null, "admp.automation.configuration.applicationintegration");
            macroParser.init();
            macroParser.setRbString(robo.rb);
        }
        // When a layout is set, its FORMAT_TYPE decides the output date format. A null or empty
        // value keeps yyyy/MM/dd.
        if(robo.getLayoutId() != 0l) {
            String format = FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE", "FcAccountExpiresVals", robo.getLayoutId());
            if (format != null && !format.isEmpty())
                this.formatType = format;
            else
                this.formatType = "yyyy/MM/dd";            
        }
    }

    /**
     * Reads the files and also builds the generic response, which requires the history report to
     * be set up.
     */
    @Override
    public GenericData readData(String syncType) {
        return readData(syncType, true);
    }
    
    /**
     * Returns null on every failure path and also when isGenericResponseNeeded is false, so
     * callers that only fill parsedUsersList read the outcome from lastReadSucceeded instead. Any
     * exception is logged, marks the history entry, and returns null with lastReadSucceeded still
     * false.
     */
    @Override
    public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {
        this.syncType = syncType;
        lastReadSucceeded = false;
        constraintsCheckObj = new JSONObject();
        constraintsCheckObj.put("status", true); 
        try {
            Vector headerVector = new Vector();
            ArrayList<Vector> valuesVectorlist = new ArrayList<>();

            HashMap errDetailsMap = null;
            // Resets sizeError to two empty lists, as getSizeError expects.
            sizeError = new ArrayList<>();
            sizeError.add(new ArrayList());
            sizeError.add(new ArrayList());

            AdventNetResourceBundle rb = new AdventNetResourceBundle();
            boolean processInterrupted = false;
            // The time is captured before any file is read. On success it is stored as the
            // schedule's last sync time.
            Long lastSyncTime = System.currentTimeMillis();
            /* Initialize details for history report */
            if (isGenericResponseNeeded) {
                // For policy-based automation, the first policy request action ID is used as the
                // action.
                Long reqAction = robo.isPolicyBasedAutomation() ? (Long) robo.getPolicyRequestActionIDS().get(0) : robo.getRequestAction();
                this.dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData(getDataSourceIdForScheduleId(scheduleId), reqAction, primaryColumn, External_DS_Column, this.configId, robo.getSubCategory(), ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
                robo.setDataSourceHistoryId(dataSourceHistoryId);
            }
            // If the primary column is missing from the file, the read stops before any row is
            // parsed.
            if(!CSVDataSourceUtil.isColumnsExistsInFile(csvPath, primaryColumn, rb)) {
            	robo.addErrorCode(AutomationConstants.INTEGRATED_CSV_MAPPED_HEADERS_MISSING_IN_CSV);
            	ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
            	return null;
			}
			
            // If any mapped headers are modified or removed then the sync must be aborted.
            boolean isHeaderModified = false;
            // Each mapped path is checked against the file headers. A plain path must be a header
            // itself. For a path such as "%first%.%last%", the regex yields "first" and then
            // "last" as separate tokens.
            for (Object dbPath : mappingLdapvsDBPath.values()) {
                String dbColumnName = (String) dbPath;
                if(dbColumnName.contains("%")) {
                   Pattern pattern = Pattern.compile("%(.*?)%");
                   Matcher matcher = pattern.matcher(dbColumnName);
                   while(matcher.find()) {
                      String columnName = matcher.group(1); 
                      // Inside a "%...%" path every non-"rand" token that is a known CSV column
                      // is checked against the file headers, so a missing macro column is
                      // detected here. Other tokens (#%fx./act./env.%# macros, matchregex parts,
                      // locale) are not headers and are skipped.
                      if(!columnName.equalsIgnoreCase("rand") && this.dbColumns.contains(columnName) && !CSVDataSourceUtil.isColumnsExistsInFile(csvPath, columnName, rb)) {
                          isHeaderModified = true;
                          break;
                      }
                   }
                   // Skips the plain check below, so a whole %-path is never looked up as a single
                   // header.
                   continue;
                }
                if(!CSVDataSourceUtil.isColumnsExistsInFile(csvPath, dbColumnName, rb)) {
                    isHeaderModified = true;
                    break;
                }
            }
            if(isHeaderModified) {
        	   robo.addErrorCode(AutomationConstants.INTEGRATED_CSV_MAPPED_HEADERS_MISSING_IN_CSV);
        	   ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
        	   return null;
            }

            
            // If listing the files throws, the list stays empty, and the run takes the no-file
            // branch further down.
            ArrayList<String> fileList = new ArrayList<>();
            try {
            	fileList = CSVDataSourceUtil.getCSVFiles(csvPath);
            } catch(Exception ex) {
            	ex.printStackTrace();
            }
            
			if (!fileList.isEmpty()) {
				this.parsedUsersList = new LinkedHashMap<String, HashMap<String, String>>();
				for (int fIndex = 0; fIndex < fileList.size(); fIndex++) {
					String filePath = fileList.get(fIndex);
					// The reader is loaded by reflection and built from the file stream and the
					// bundle. The finally block closes it for each file.
					Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CSVReader");
					InputStream fis = new FileInputStream(new File(filePath));

					Constructor ct = classToInvoke.getConstructor(new Class[] { InputStream.class, AdventNetResourceBundle.class });
					FileReaderModel csvReader = (FileReaderModel) ct.newInstance(new Object[] { fis, rb });

					try {
						// The first line of the file is taken as the header row.
						headerVector = csvReader.getFieldsInLineAsLDAP();

                        Hashtable<String, Integer> ldapCountHash = new Hashtable<String, Integer>();
                        ArrayList duplicateHeaderList = new ArrayList();
                        int primaryKeyIndex = -1;
                        // Counts headers case-insensitively and adds a name only at its second
                        // occurrence. For headers Mail, mail, MAIL, "mail" is listed once.
                        // primaryKeyIndex takes the last exact, case-sensitive match of the
                        // primary column.
                        for (int i = 0; i < headerVector.size(); i++) {
            				String ldapName = (String) headerVector.get(i);
            				if(ldapName.equals(primaryColumn)) {
            					primaryKeyIndex = i;
            				}
            				String lowerCaseLdapName = ldapName.toLowerCase();
                            int count = ldapCountHash.get(lowerCaseLdapName) == null ? 0 : ldapCountHash.get(lowerCaseLdapName);
                            if (count == 1) {
                                duplicateHeaderList.add(ldapName);
                            }
                            count++;
                            ldapCountHash.put(lowerCaseLdapName, count);
            			}
                        // Joins the duplicates with ", ", for example "mail, Name", records them
                        // with the DUPLICATE_HEADERS error, and stops the read.
                        if(!duplicateHeaderList.isEmpty()) {
                        	StringBuilder duplicateHeaderStr = new StringBuilder();
                        	for(int i=0; i<duplicateHeaderList.size(); i++) {
                        		String ldapName = (String) duplicateHeaderList.get(i);
                        		if(i != 0) {
                        			duplicateHeaderStr.append(", ");
                        		}
                        		duplicateHeaderStr.append(ldapName);
                        	}
                        	robo.addErrorCode(AutomationConstants.DUPLICATE_HEADERS);
                            errDetailsMap = new HashMap<String, Object>();
                            errDetailsMap.put("DuplicatedHeaders", duplicateHeaderStr.toString());
                            robo.setErrorCodeValues(AutomationConstants.DUPLICATE_HEADERS, errDetailsMap);
                            csvReader.close();
                            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
                            return null;
                        }
                        if (ImportCSVUtil.hasEmptyValue(headerVector)) {
                            csvReader.close();
                            robo.addErrorCode(AutomationConstants.EMPTY_HEADER);
                            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
                            return null;
                        }
                        int headerVectorSize = headerVector.size();
                        // Reads lines until the reader signals the end of the file with an EOFException.
                        for (Integer count = 0; ++count != null;) {
							Vector valuesVector = csvReader.getAllFieldsInLine();
							if(valuesVector.isEmpty()) {
			    				continue;
							}
							// If a file lacks the External_DS_Column header, every one of its rows
							// is skipped, and the file adds nothing.
							if(!headerVector.contains(External_DS_Column)) {
								continue;
							}
							// A row whose field count differs from the header's is recorded in
							// sizeError and left out of the result.
							if(headerVectorSize != valuesVector.size()) {
								sizeError.get(0).add(count);
			    				sizeError.get(1).add(valuesVector);
								continue;
			    			}
							valuesVectorlist.add(valuesVector);
			
			    			// get the matching attribute.
			    			HashMap<String, String> otherFilesValues = new HashMap<String, String>();
			    			// When a primary value was already seen, in an earlier file or an
			    			// earlier row, the stored map is updated in place. Non-empty values
			    			// overwrite, and empty values only fill absent headers. For example,
			    			// {id=7, dept=HR} followed by {id=7, dept="", title=Lead} gives {id=7,
			    			// dept=HR, title=Lead}.
			    			String primaryColumnValue = (String)valuesVector.get(primaryKeyIndex);
			    			if(this.parsedUsersList.get(primaryColumnValue) != null) {
			        			otherFilesValues = this.parsedUsersList.get(primaryColumnValue);
			    			}
			    			HashMap<String, String> parsedUser = new HashMap<>();
			    			for (int headerIndex = 0; headerIndex < headerVector.size(); headerIndex++) {
			    				String headerName = (String)headerVector.get(headerIndex);
								String value = (String)valuesVector.get(headerIndex);
								// An empty primary value or an empty external-ID value is never
								// stored, so the primary header is left out of that record.
								if((headerName.equalsIgnoreCase(primaryColumn) && value.isEmpty()) || (headerName.equalsIgnoreCase(External_DS_Column) && value.isEmpty())) {
			   						continue;
			   					}
								if(!otherFilesValues.isEmpty()) {
				    				if(!value.isEmpty()) {
				        				otherFilesValues.put(headerName, value);
				    				} else {
				    					otherFilesValues.putIfAbsent(headerName, value);
				    				}
				    			} else {
				    				parsedUser.put(headerName, value);
				    			}
			    			}
			    			if(!otherFilesValues.isEmpty()) {
			    				// Putting the same map back under an existing key keeps the
			    				// entry's original position in the LinkedHashMap.
			    				this.parsedUsersList.put(primaryColumnValue, otherFilesValues);
			    				continue;
			    			}
			    			this.parsedUsersList.put(primaryColumnValue, parsedUser);
						}
					} catch (EOFException eofexception) {
						if (headerVector.isEmpty()) {
							sIMFLogger.log(Level.INFO, "CSV file is empty; skipping - " + filePath);
						}
					} finally {
						csvReader.close();
					}
				}
			} else {
				// With no files, the sync time is not updated and nothing is returned.
				processInterrupted = true;
				robo.addErrorCode(AutomationConstants.NO_FILE_FOUND_IN_DIRECTORY);
				ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
			}
            sIMFLogger.log(Level.INFO, "Total records received from the source is " +this.parsedUsersList.size());
            if(!processInterrupted) {
                  lastReadSucceeded = true;
                  // An empty result still counts as a successful read. It only sets the
                  // NO_USERS_FETCHED history status.
                  if(this.parsedUsersList.size() == 0) {
                      ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.NO_USERS_FETCHED);
                  }
                  ADMPExternalHCMUtil.updateLastSyncTime(scheduleId, lastSyncTime); 
                  // When handleDataSync reports a full sync, the local table is rebuilt with the
                  // current columns and the primary key.
                  if (handleDataSync(scheduleId, getLocalTableName())) { //If full sync is enabled then do truncate table.
                      sIMFLogger.log(Level.INFO, "Full Sync Option Enabled, All Existing Rows are deleted.");
                      ArrayList primaryKeys = new ArrayList();
                      primaryKeys.add(primaryColumn);//No I18N
                      updateLocalDBColumns(scheduleId, getLocalTableName(), new ArrayList(columnPathVsName.values()), primaryKeys);
                  }
                  if (isGenericResponseNeeded) {
                      return this.getGenericResponseFromParsedUsersList();
                	}
            }
            return null;
        } catch (Exception e) {
            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading data. Error message: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds two maps per record. One maps LDAP name to value for the result. The other, keyed by
     * CSV column or format path, drives the criteria and history checks. Returns null on an
     * exception and an empty result when the constraint status is false.
     */
    public GenericData getGenericResponseFromParsedUsersList() {
        GenericData genericData = new GenericData();

        if(!(Boolean)constraintsCheckObj.get("status")) {
            sIMFLogger.log(Level.INFO, "Constraints checking object's status is false. Not proceeding the process further.");
            return genericData;
        }

        String tableName = getLocalTableName(); 
        try {
            // For the deleted sync type, the result is made of local-table rows whose primary
            // value did not arrive in this read. It is not built from the parsed rows.
            if(syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED)) {
                // Collect the received primary values to fetch the local rows missing from the source
                ArrayList<String> userList = new ArrayList<String>();
                for (Iterator<Map.Entry<String, HashMap<String, String>>> entries = parsedUsersList.entrySet().iterator(); entries.hasNext();) {
                    Map.Entry<String, HashMap<String, String>> entry = entries.next();
                    HashMap<String, String> userProps = entry.getValue();
                    userList.add(userProps.get(primaryColumn));
                    // In this mode every received record is logged to history with status 1.
                    ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable(userProps.get(primaryColumn), userProps.get(External_DS_Column), this.dataSourceHistoryId, 1, null);
                } 
                Criteria missingInCrit = new Criteria(Column.getColumn(tableName, columnPathVsName.get(primaryColumn)), userList.toArray(), 9);

                DataObject generatedTableObj = CommonUtil.getPersistence(new boolean[0]).get(tableName, missingInCrit);
                Iterator it = generatedTableObj.getRows(tableName);
                        
                // Maps each column to itself, so getUserPropsFromRow can rebuild the user's values
                // from the stored row.
                JSONObject columnsObj = new JSONObject();
                for (String dbColumnName : dbColumns) {
                    columnsObj.put(dbColumnName, dbColumnName);
                }

                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    HashMap userProps = ADMPExternalHCMUtil.getUserPropsFromRow(r, columnsObj, columnPathVsName);
                    Set<String> mappingKeys = mappingLdapvsDBPath.keySet();
                    String columnValue = "";
                    // Each mapped value is derived by the first rule that fits: the convert-date
                    // prefix, the match-regex prefix, a date-typed column with its time format, or
                    // otherwise the formatted name.
                    for (String key : mappingKeys) {
                        String dbColumn = (String) mappingLdapvsDBPath.get(key);
                        JSONObject customDetails = null;
                    	if(columnVsDataType.has(dbColumn)) { 
                    		customDetails = (JSONObject) columnVsDataType.get(dbColumn);
                    	}
                        if(dbColumn.startsWith(ADMPExternalHCMUtil.CONVERT_DATE)){                  
                            columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(dbColumn, userProps);
                        }
                        else if(dbColumn.startsWith(ADMPExternalHCMUtil.MATCH_REGEX)) {
                        	columnValue = ADMPExternalHCMUtil.getValueUsingRegex(dbColumn, userProps);
                        }
                        else if(customDetails != null && customDetails.getString("DATA_TYPE").equalsIgnoreCase("3") && userProps.get(dbColumn) != null){
                            columnValue = (String) userProps.get(dbColumn);
                            customDetails.put("TIME_FORMAT", customDetails.get(dbColumn + "_timeFormat"));
                            columnValue =  ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, formatType);
                        }
                        else
                            columnValue = ADMPExternalHCMUtil.getFormattedName(dbColumn, userProps, new ArrayList<String>(), false, customNamingformatList);
                        // Null results are left out because Hashtable rejects null values.
                        if (columnValue != null) {
                             record.put(key, columnValue);
                        }
                        // Custom naming formats are keyed by their format path in the check
                        // record, with any macros expanded through macroParser.
                        if(customNamingformatList.contains(dbColumn) && columnValue != null) { 
                            if(ADMPExternalHCMUtil.containsAnyMacros(dbColumn)){     
                                columnValue = macroParser.parseMacro(dbColumn,true,userProps);
                            }
                            chkRecord.put(dbColumn, columnValue);
                        }
                    }
                    // Adds each column value that the stored row holds under its plain column
                    // name, so criteria can refer to CSV columns directly.
                    for (String dbColumnName : dbColumns) {
                        String dbSpecificName = columnPathVsName.get(dbColumnName);
                        if (r.get(dbSpecificName) != null) {
                            columnValue = (String) r.get(dbSpecificName);
                            if(dbColumnName.startsWith("convert(")){
                                columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(dbColumnName, userProps);
                            }
                            else 
                                columnValue = ADMPExternalHCMUtil.getFormattedName(dbColumnName, userProps, new ArrayList<String>(), false, customNamingformatList);
                            if(columnValue != null) {                       
                                chkRecord.put(dbColumnName, columnValue);
                            }
                        }
                    }
                    // Normalizes userAccountControl. A value in the active list, compared
                    // case-insensitively, becomes "0;2", and anything else, including a missing
                    // value, becomes "2;0". For example, "Enabled" gives "0;2" and "no" gives
                    // "2;0". The check record gets the same value under the mapped path.
                    if(mappingLdapvsDBPath.containsKey("userAccountControl")){
                        String dbPath = (String) mappingLdapvsDBPath.get("userAccountControl");
                        String val = (String) record.get("userAccountControl");  
                        ArrayList activeState = new ArrayList<>(Arrays.asList("true", "yes", "1", "active", "activated", "enable", "enabled", "512", "0;2", "a"));
                        if(val != null && activeState.contains(val.toLowerCase())){
                            val = "0;2";
                        }
                        else
                            val = "2;0";
                        record.put("userAccountControl",val);
                        chkRecord.put(dbPath, val);
                    }
                    // Only records that pass the criteria are returned, and they are logged with
                    // status 5. Records that fail are logged inside checkIntegAdvncCriteria.
                    if(checkIntegAdvncCriteria(chkRecord)){   
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) chkRecord.get(this.matchingAttrib), (String) chkRecord.get(External_DS_Column), this.dataSourceHistoryId, 5, null);
                        chkRecord.put("UNIQUE_ID",uniqueId.toString());
                        genericData.addRecord(record,chkRecord);
                    }
                }
            } else {
                DataObject tableObject = null;
                // The whole local table is loaded once for comparison in every mode except the
                // added one. If loading fails, tableObject stays null.
                if(!syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
                    try {
                        tableObject = CommonUtil.getPersistence(new boolean[0]).get(tableName, (Criteria) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ArrayList<String> pkList = new ArrayList<String>();
                pkList.add(primaryColumn);
                for (Iterator<Map.Entry<String, HashMap<String, String>>> entries = parsedUsersList.entrySet().iterator(); entries.hasNext();) {
                    Map.Entry<String, HashMap<String, String>> entry = entries.next();
                    HashMap<String, String> userProps = entry.getValue();
                    ADMPExternalHCMUtil.fillPrimaryKeyAttributes(userProps, pkList); //Filling other primary keys if exists.
                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    Set<String> mappingKeys = mappingLdapvsDBPath.keySet();
                    String columnValue = "";
                    for (String key : mappingKeys) {
                        String dbColumn = (String) mappingLdapvsDBPath.get(key);
                        JSONObject customDetails = null;
                        if(columnVsDataType.has(dbColumn)) {
                            customDetails = (JSONObject) columnVsDataType.get(dbColumn);
                        }
                        if(dbColumn.startsWith(ADMPExternalHCMUtil.CONVERT_DATE)) {                  
                            columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(dbColumn, userProps);
                        }
                        else if(dbColumn.startsWith(ADMPExternalHCMUtil.MATCH_REGEX)) {
                        	columnValue = ADMPExternalHCMUtil.getValueUsingRegex(dbColumn, userProps);
                        }
                        else if(customDetails != null && customDetails.optString("DATA_TYPE").equalsIgnoreCase("3")&& userProps.get(dbColumn) != null){
                            columnValue = userProps.get(dbColumn);
                            customDetails.put("TIME_FORMAT", customDetails.get(dbColumn + "_timeFormat"));
                            columnValue =  ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, formatType);
                        }
                        else
                            columnValue = ADMPExternalHCMUtil.getFormattedName(dbColumn, userProps, new ArrayList<String>(), false, customNamingformatList);

                        if (columnValue != null) {
                             record.put(key, columnValue);
                        }
                        if(customNamingformatList.contains(dbColumn) && columnValue != null) { 
                            if(ADMPExternalHCMUtil.containsAnyMacros(dbColumn)) {    
                                columnValue = macroParser.parseMacro(dbColumn,true,userProps);
                            }
                            chkRecord.put(dbColumn, columnValue);
                        }
                    }
                    // Unlike the deleted branch, values come from the parsed CSV map rather than
                    // from a stored row.
                    for (String columnName : dbColumns) {
                        if(userProps.get(columnName) != null) {
                            columnValue = userProps.get(columnName);
                            if(columnName.startsWith("convert(")){
                                columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(columnName, userProps);
                            }
                            else 
                                columnValue = ADMPExternalHCMUtil.getFormattedName(columnName, userProps, new ArrayList<String>(), false, customNamingformatList);
                            if(columnValue != null) {                       
                                chkRecord.put(columnName, columnValue);
                            }
                        }
                    }
                    // In this branch userAccountControl is normalized only after
                    // canAddRecordsToDB. The criteria therefore see the value as derived from the
                    // file.
                    if(canAddRecordsToDB(chkRecord, record, tableObject, tableName)) {
                        if(mappingLdapvsDBPath.containsKey("userAccountControl")){
                            String dbPath = (String) mappingLdapvsDBPath.get("userAccountControl");
                            String val = (String) record.get("userAccountControl");  
                            ArrayList activeState = new ArrayList<>(Arrays.asList("true", "yes", "1", "active", "activated", "enable", "enabled", "512", "0;2", "a"));
                            if(val != null && activeState.contains(val.toLowerCase())){
                                val = "0;2";
                            }
                            else
                                val = "2;0";
                            record.put("userAccountControl",val);
                            chkRecord.put(dbPath, val);
                        }
                        genericData.addRecord(record,chkRecord);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(this.dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.EXCEPTION_WHILE_READING_DATA);
            return null;
        }
        // The count includes only records that passed the sync-type and criteria checks.
        sIMFLogger.log(Level.INFO, "After applying the criteria given by user, filtered response (genericResponse) contains "+genericData.toJSONArray().length()+" records." );
        return genericData;
    }
    /**
     * inputRecord is the check record, keyed by CSV column, which is why the primary and external
     * values are read by column name. For the added sync type, a record whose primary value
     * already has a local row is logged with status 1 and rejected. A new record is kept in
     * newlyReceivedRecords, then checked against the criteria. For other sync types, only modified
     * records that pass the criteria are kept. A database error returns false.
     */
    public boolean canAddRecordsToDB(Hashtable inputRecord, Hashtable record, DataObject tableObject, String generatedTableName) {
        if (syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED)) {
            Criteria crit = new Criteria(Column.getColumn(generatedTableName, columnPathVsName.get(this.primaryColumn)), (String) inputRecord.get(this.primaryColumn), 0);
            DataObject dataObject = null;
            try {
                dataObject = CommonUtil.getPersistence(new boolean[0]).get(generatedTableName, crit);
                if (!dataObject.isEmpty()) {
                    Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(this.primaryColumn), (String) inputRecord.get(External_DS_Column), this.dataSourceHistoryId, 1, null);
                    inputRecord.put("UNIQUE_ID",uniqueId.toString());
                    return false;
                } 
                newlyReceivedRecords.add(inputRecord);
                if(!checkIntegAdvncCriteria(inputRecord)) {
                    return false;
                }
                Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(this.primaryColumn), (String) inputRecord.get(External_DS_Column), this.dataSourceHistoryId, 5, null);
                inputRecord.put("UNIQUE_ID",uniqueId.toString());
                return true;
            } catch (DataAccessException e) {
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking can add records to DB. Error message: "+e.getMessage());
                e.printStackTrace();
            }
            return false;
        } else {
            if(isRecordModified(inputRecord, tableObject, generatedTableName)){
                  if(checkIntegAdvncCriteria(inputRecord)){
                      Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) inputRecord.get(this.primaryColumn), (String) inputRecord.get(External_DS_Column), this.dataSourceHistoryId, 5, null);
                      inputRecord.put("UNIQUE_ID",uniqueId.toString());
                      return true;
                  }
                  return false;
            }
        }
        return false;
    }
    /**
     * Compares against the stored table through the inherited overload, using the primary key and
     * the advanced-configuration columns. An unchanged record is logged with status 1. A changed
     * record is appended to modifiedRecords.
     */
    public boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName) {
        ArrayList<String> pkList = new ArrayList<String>();
        pkList.add(primaryColumn);
        Boolean isModified = isRecordModified(record, tableObject, generatedTableName, pkList, ADMPExternalHCMUtil.getAdvncConfigColumns(mappingLdapvsDBPath, record), columnPathVsName);
        if (isModified == false) {
                Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get(this.matchingAttrib), (String) record.get(External_DS_Column), this.dataSourceHistoryId, 1, null);
                record.put("UNIQUE_ID",uniqueId.toString());
        } else {
            modifiedRecords.add(record);
        }
        return isModified;
    }
    /**
        *   The method evaluates integration condition
        *   @param record - received datas
     */
    public boolean checkIntegAdvncCriteria(Hashtable record) {
       // Rows are evaluated in PROCESSING_ORDER and folded left to right with no precedence. An
       // "or" row gives satisfied || condition, and any other row gives satisfied && condition.
       // For example, A true, then "and" B false, then "or" C true ends true. columnName keeps the
       // last failing row's column for the status-2 history entry, and any exception counts as not
       // satisfied.
       boolean satisfied = true; 
       String columnName = "";
       if(integAdvncCriteriaObj != null){
            Row row = null;
            try{
                Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
                if(it.hasNext()){
                    row = (Row) it.next();
                    Long componentId = (Long) row.get("COMPONENT_ID");
                    String givenValue = getColumnValue((Long) row.get("ATTRIB_ID"),(String) row.get("COLUMN_NAME"),componentId,record);
                    // Component 151 compares values as dates through
                    // processSingleConditionForDateTime. Every other component uses
                    // processSingleCondition.
                    if (componentId.equals(151l)) {
                        satisfied = processSingleConditionForDateTime(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, (String)row.get("COLUMN_VALUE"));
                    } else {
                        satisfied = processSingleCondition(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, (String)row.get("COLUMN_VALUE"));
                    }
                    if(satisfied == false) {
                        columnName = (String) row.get("COLUMN_NAME");
                    }
                    while(it.hasNext()){
                        row = (Row) it.next();
                        componentId = (Long) row.get("COMPONENT_ID");
                        givenValue = getColumnValue((Long) row.get("ATTRIB_ID"),(String) row.get("COLUMN_NAME"),componentId,record);
                        if(((String) row.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or")){ // No I18N
                            if (componentId.equals(151l)) {
                                satisfied = satisfied || processSingleConditionForDateTime(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, (String)row.get("COLUMN_VALUE")); 
                            } else {
                                satisfied = satisfied || processSingleCondition(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, (String)row.get("COLUMN_VALUE"));
                            }
                            if(satisfied == false) {
                                columnName = (String) row.get("COLUMN_NAME");
                            }
                        }
                        else{
                            boolean critSatisfied = false;
                            if (componentId == 151l) {
                                critSatisfied = processSingleConditionForDateTime(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, (String)row.get("COLUMN_VALUE"));
                            } else {
                                critSatisfied = processSingleCondition(Integer.parseInt((String)row.get("MATCH_CRITERIA")), givenValue, (String)row.get("COLUMN_VALUE")); 
                            }
                            if(critSatisfied == false) {
                                columnName = (String) row.get("COLUMN_NAME");
                            }
                            satisfied = satisfied && (critSatisfied);
                        }
                    }
                } 
            } catch(Exception e) {
                satisfied = false;
                sIMFLogger.log(Level.SEVERE, "Exception occured while checking Integration Advanced Criteria. Error message: "+e.getMessage());
                e.printStackTrace();
            }
       }
       if(satisfied == false) {
            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) record.get(this.matchingAttrib), (String) record.get(External_DS_Column), this.dataSourceHistoryId, 2, columnName);
            record.put("UNIQUE_ID",uniqueId.toString());
        }
       return satisfied;
    }
    /**
        * This method gets the value of a given column from the record.
        * @param attribId attribute id used when the column has no custom naming format
        * @param columnName column name
        * @param componentId component id; 151 marks a date value
        * @param record received data
        * @return String value
     */
    public String getColumnValue(Long attribId, String columnName, Long componentId, Hashtable record) {
        // Resolves the column through mappingDBvsLDAP and then mappingLdapvsDBPath. Custom naming
        // formats are looked up by that path, matching the check-record keys. Other columns are
        // looked up by the path stored for the attribute ID.
        String path = (String) mappingLdapvsDBPath.get(mappingDBvsLDAP.get(columnName));
        String givenValue;
        if(customNamingformatList.contains(path)){
             givenValue = (String) record.get(path);
        } else {
             givenValue = (String) record.get(mappingParamIdvsDBPath.get(attribId));
        }
        // For component 151, a known column's value is parsed with its "<column>_timeFormat" and
        // rewritten as yyyy/MM/dd. For example, a dd-MM-yyyy value comes back in year/month/day
        // order. A value that fails to parse is returned unchanged.
        if (componentId == 151l) {
            if (columnVsDataType.has(columnName)) {
                JSONObject customDetails = columnVsDataType.getJSONObject(columnName);
                String givenFormat = customDetails.getString(columnName+"_timeFormat");
                SimpleDateFormat givenDateFormat = new SimpleDateFormat(givenFormat);
                Date givenDateValue = null;
                try {
                    givenDateValue = givenDateFormat.parse(givenValue);
                    SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy/MM/dd"); 
                    givenValue = desiredFormat.format(givenDateValue);
                } catch (ParseException e) {}
                return givenValue;
            }
            return givenValue;
        }
        return givenValue;
    }

    /**
     * The domain is used only by the three-argument addCurrentRecordsToDB.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

	/**
	 * The sync type argument is ignored. The store always runs in retrieved mode.
	 */
	@Override
	public boolean postExecutionUpdate(String syncType) {
		return postExecutionUpdate();
	}

    /**
     * Switching to the retrieved sync type makes addCurrentRecordsToDB reuse the rows from the
     * last read instead of reading again.
     */
    public boolean postExecutionUpdate() { 
        this.syncType = AutomationConstants.GET_RETRIEVED;
        return addCurrentRecordsToDB();
    }
    /**
     * This Method done the verification of the mandatory params mapping.
     * 
     * @param syncType
     * @return Boolean 
     */
    @Override
    public boolean canProceedToRead(String syncType) {
        // Delegates the check of mandatory attribute mappings for this configuration to the
        // inherited helper.
        return checkMandatoryAttribMappingForCustomHCM(syncType, configId, "ADSMExternalAppConfigAttrMapping", robo);
    }

    /**
     * There is one local table per schedule, which the constructor creates and the stores fill.
     */
    @Override
    public String getLocalTableName() {
        return "IntegrationDBRecords_IntegratedCSV_"+scheduleId;
    }

    /**
     * In any mode other than retrieved, the files are re-read in added mode without a response,
     * and a failed read aborts with false. That re-read also sets syncType to added. In retrieved
     * mode the table columns are refreshed first. The finally block clears parsedUsersList, so
     * another store needs another read.
     */
    @Override
	public boolean addCurrentRecordsToDB() {
		boolean status = true;
		String tableName = getLocalTableName();
		sIMFLogger.log(Level.INFO, "Advance entries are being updated to " + tableName + " table");
		try {
			ArrayList<String> primaryKeyList = new ArrayList<>();
			primaryKeyList.add(primaryColumn);
			if (!syncType.equals(AutomationConstants.GET_RETRIEVED)) {
                readData(AutomationConstants.GET_ADDED, false);
                if (!lastReadSucceeded) {
                    return false;
                }
			} else {
				updateLocalDBColumns(this.scheduleId, tableName, new ArrayList(columnPathVsName.values()), primaryKeyList);
			}

			status = addCurrentRecords(this.dbColumns, this.parsedUsersList, this.columnPathVsName, primaryKeyList);
		} catch (Exception ex) {
			status = false;
			sIMFLogger.log(Level.SEVERE, "updating to local temp table got failed. status = " + status + "\n" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (this.parsedUsersList != null) {
				this.parsedUsersList.clear();
			}
		}
		return status;
	}
    @Override
    public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo) {
		boolean status = true;
		sIMFLogger.log(Level.INFO, "Entries are being updated to " + tableName + " table");
		try {
			this.robo = robo;
			ArrayList<String> primaryKeyList = new ArrayList<>();
			primaryKeyList.add(primaryColumn);
			addCurrentRecords(tableName, ldapVsFormatValue, robo, this.domainName, this.dbColumns, this.mappingLdapvsDBPath, this.parsedUsersList, null, this.customNamingformatList);
		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		} finally {
			this.parsedUsersList.clear();
		}
		return status;
    }

    /* Method to map Hashtable<columnPath, columnName> */
    public void constructColumnPathVsName() {
        // A name longer than 48 characters is cut to at most 50. A 60-character name keeps its
        // first 50, while 49- and 50-character names stay whole. The name is then uppercased
        // before getDBSpecificColumnName is applied.
        for(String dbColumn : dbColumns) {
            String updatedKey = dbColumn;
            if(updatedKey.length() > 48) {
                   updatedKey = updatedKey.substring(0, Math.min(50, updatedKey.length()));
            }
            columnPathVsName.put(dbColumn, ADMPExternalHCMUtil.getDBSpecificColumnName(updatedKey.toUpperCase()));
        }
    }  
    
    /**
     * Loads the criteria rows in ascending PROCESSING_ORDER, which is the order
     * checkIntegAdvncCriteria depends on. If the query fails, the previously loaded criteria stay
     * in place.
     */
    public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId) {
        JSONObject resultJSON = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), integAdvncCriteriaId, 0);
        SelectQuery critQuery  = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"),true));
        critQuery.setCriteria(c);
        try {
            integAdvncCriteriaObj = DataAccess.get(critQuery);
        }
        catch(DataAccessException e) {
            sIMFLogger.log(Level.SEVERE, "Exception occurred while setting Integration Advanced criteria id. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * resultFormat is not used. The method returns the LDAP-to-path mapping the instance itself
     * uses.
     */
    public Hashtable getAttrMapping(int resultFormat) {
        return mappingLdapvsDBPath;
    }  
	   
    /**
     * Returns the object that the last read reset, with status true unless something later changed
     * it.
     */
    public JSONObject checkConstrainStatus() {
        return this.constraintsCheckObj;
    }
    
    /**
     * Index 0 holds the line counters and index 1 holds the value vectors of the rows that were
     * dropped by the last read.
     */
    public ArrayList<ArrayList> getSizeError() {
    	return this.sizeError;
    }
}
