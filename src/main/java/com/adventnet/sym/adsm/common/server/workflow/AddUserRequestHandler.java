/*
 * Reads user or other directory object records from a CSV file, a folder of CSV files or an
 * integration data source set up for a scheduled automation, checks them, and stages them for bulk
 * request creation. importCSVAndGetUserCreationId and importDBAndGetUserCreationId each get a new
 * object creation id, pull rows through importCSVs, checkAndImport and importUserDetails or
 * through importDataFromSrc, run checkAttributeFormats and the template category's listener, then
 * record the domain, shared container and template for that id. State passed between steps lives
 * on the ScheduledRequest: an imported flag, cached header, value and attribute lists under CSV
 * property keys, error codes with detail maps, and the current user creation id. For CSV files the
 * RoboImportDetails table keeps, per schedule and file hash, the last-modified time and last line
 * read, so appended-data runs skip lines already seen. Many failures end up as error codes on the
 * request rather than as thrown exceptions.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.automation.AdmpTask;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ApplyTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.taskengine.TaskContext;
import com.hierynomus.smbj.share.File;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates requests through the scheduler module. Depending on the source
 * type (CSV/data source) objects are imported. For CSV files, checks are made
 * whether the location exists and has files to import, and details of the last
 * import (CSV file last modified time, hash code and last read line) are stored
 * in the database.
 */
public class AddUserRequestHandler {

  /**
   * General workflow logger; several steps write the same message here and to sIMFLogger so it
   * shows up in both logs.
   */
  private static Logger out = Logger.getLogger("WFLogger");

  /**
   * Logger for the detailed import trace, including a SEVERE entry in each catch block that
   * handles a failure.
   */
  private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

 
  /**
   * Get data from source and import it for request creation
   */

  public static boolean importDataFromSrc(Long integAdvncCriteriaId, Long scheduleId, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, Long objectCreationId, DataObject dataObj,
      Long loginId, String domainName, Long layoutId, Long templateCategoryId, Vector ldapHeaderVector, ArrayList<Vector> valuesVectorlist,
      ScheduledRequest robo) {
    // The source type string picks the class to load, whether a connection has to be closed, which
    // GenericData extraction method is used and which no-records error code is raised.
    String dataSourceType = "";
    // Replaced by the instance returned from getInstance; that instance is the target of every
    // reflected instance method called on dbDataSourceClass below.
    Object obj = new Object();
    boolean isParsingDataSuccess = false;
    boolean isUpdateSuccess;
    dataSourceType = robo.getDataSourceType();
    sIMFLogger.log(Level.INFO, "Integration selected for this automation: " + dataSourceType);
    // The sync type is handed to canProceedToRead, readData and postExecutionUpdate, and is
    // compared with AutomationConstants.GET_DELETED when a read returns no rows.
    String filterDataType = robo.getIntegSyncType();
    // Set to true only in the database branch; the finally block then calls closeConnection on the
    // source instance.
    boolean closeConnection = false;
    Class dbDataSourceClass = null;
    try {
    
      // Bundle for the caller's login, used later to format validation messages in
      // checkAttributeFormats and importDataForRequestCreation.
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
      // isIntegrationEnabledForDatasource returns true for names that are not registered external
      // sources, so this gate can stop only registered sources; a disabled one gets error code 74
      // before any class is loaded.
      if(!isIntegrationEnabledForDatasource(dataSourceType))
      {
        robo.addErrorCode(74);
        return false;                
      }
      // A request already marked imported skips the whole read and refills the caller's lists from
      // its cached CSV properties in the else branch, so the source is not read a second time for
      // the same request.
      if (!robo.isDataImported()) {
          
          // Each built-in HR source name loads its own reader class unless that name is also
          // registered as a custom application; a custom name, or any unmatched name, falls
          // through to the generic external HCM class. The two database names share one class
          // regardless of the custom check.
          if(dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType))
          {
            dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.WorkdayInputDataSource"); 
          }
          else if(dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType))
          {
            dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ZPeopleInputDataSource");
          }
          else if(dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType))
          {
            dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.UltiproInputDataSource");
          }
          else if(dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType))
          {
            dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.BambooHRInputDataSource");
          }
          else if(dataSourceType.equalsIgnoreCase("mssql") ||dataSourceType.equalsIgnoreCase("oracle") )
          {
            // The database reader holds a connection this method must release, hence the flag that
            // the finally block checks.
            dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBInputDataSource");
            closeConnection = true;
          }
          
          else if(dataSourceType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(dataSourceType))
          {
            // The integrated CSV source gets extra handling below: its nulls are kept, a null read
            // result is an error, and its rows with a wrong field count are passed on as size
            // errors.
            dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.CSVInputDataSource");
          }
          
          else
          {
          	// Fallback for registered custom applications and any other name not matched above.
          	dbDataSourceClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMInputDataSource");
          }
          
          // GenericData is the holder returned by readData; its methods are looked up here so the
          // same reflective calls work whichever source class produced it.
          Class genericDataClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.GenericData");
          Object genericDataObj = null;
          Hashtable attrList = null;
          // Filled in step with ldapHeaderVector, so index i of this vector is the source field
          // that feeds directory attribute i of the other.
          Vector<Object> headerVector = new Vector<Object>();
          Method reflectionMethod = null;
          // Locking on the loaded Class object makes runs of this block for the same source class
          // take turns within this JVM, so configuration, reading and post-execution update of one
          // run do not interleave with another's.
          synchronized (dbDataSourceClass) {
            try {
              try {
                // The configuration id is looked up by scheduler id through DBDataSourceUtil; the
                // reflected call returns a boxed number that is unboxed to int here, so a null
                // result throws and lands in the catch below.
                Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
                Method getConfigMethod = className.getMethod("getConfigId", new Class[] { Long.class });
                int configId = (int) getConfigMethod.invoke(null, robo.getSchedulerId());
                reflectionMethod = dbDataSourceClass.getMethod("getInstance", new Class[] { int.class, Long.class, ScheduledRequest.class });
                // getInstance builds the reader for this configuration and schedule; a null
                // instance ends the import with false and no error code of its own.
                obj = reflectionMethod.invoke(null, configId, scheduleId, robo);
                if (obj == null) {
                  return isParsingDataSuccess;
                }
                // The advanced criteria id must be set before the mapping and read calls, which
                // run on the same instance.
                reflectionMethod = dbDataSourceClass.getMethod("setIntegAdvncCriteriaId", new Class[] { Long.class });
                reflectionMethod.invoke(obj, integAdvncCriteriaId);
                reflectionMethod = dbDataSourceClass.getMethod("getAttrMapping", new Class[] { int.class });
                // getAttrMapping(0) returns a table keyed by directory attribute name whose values
                // are the matching source field names.
                attrList = (Hashtable) reflectionMethod.invoke(obj, 0);

                // Both vectors are filled inside one loop, so their pairing by index holds even
                // though Hashtable key order is not the order the mapping was stored in.
                Set<String> keys = attrList.keySet();
                for (String key : keys) {
                  ldapHeaderVector.add(key);
                  headerVector.add(attrList.get(key));
                }
                // UNIQUE_ID is appended as a trailing column in both vectors so GenericData can
                // associate each row with its unique id; it is removed again once
                // getIndexVsUniqueId has been read.
                ldapHeaderVector.add("UNIQUE_ID");
                headerVector.add("UNIQUE_ID");
                Class className1= Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                Method getExternalSourceMethod = className1.getMethod("getExternalSources", new Class[] {});
                ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);
                // Registered external sources other than the two database types are told the
                // automation's domain before reading.
                if (externalSource != null &&  externalSource.contains(dataSourceType) && (!dataSourceType.equalsIgnoreCase("mssql") && !dataSourceType.equalsIgnoreCase("oracle")))
                {
                  Method readDataMethod = dbDataSourceClass.getMethod("setDomainName", new Class[] { String.class });
                  genericDataObj = readDataMethod.invoke(obj, robo.getDomainName());
                }
      
                // canProceedToRead lets the source veto the read for this sync type; a veto
                // returns false without adding an error code here.
                reflectionMethod = dbDataSourceClass.getMethod("canProceedToRead", new Class[] { String.class });
                boolean canContinue = (boolean) reflectionMethod.invoke(obj, filterDataType);

                if (!canContinue) {
                  return false;
                }
                sIMFLogger.log(Level.INFO, "Task based sync type for this automation: " + filterDataType);
                // readData performs the actual fetch for the sync type and returns the GenericData
                // holder, or null.
                reflectionMethod = dbDataSourceClass.getMethod("readData", new Class[] { String.class });
                genericDataObj = reflectionMethod.invoke(obj, filterDataType);
                // A null holder from the integrated CSV source is a failure; the generic code is
                // added only when readData left no error code, so a more specific code it set is
                // kept.
                if(genericDataObj == null && dataSourceType.equalsIgnoreCase("integratedCSV"))
                {
                  if(robo.getErrorCodeList().isEmpty()){
                  robo.addErrorCode(AutomationConstants.INTEGRATED_CSV_EXCEPTION_GENERIC);}
                  return false;
                }
              } catch (Exception e) {
                // Any failure while configuring or reading ends the import with false. For the
                // mssql source only, a NoClassDefFoundError cause naming one specific credentials
                // class is reported as the missing-jars error code.
                sIMFLogger.log(Level.SEVERE, "Exception! Required Jars are not imported so establishing a connection to always encrypted MSSQL Server and read data failed. Error message: " + e.getMessage());
                e.printStackTrace();
                if(dataSourceType.equalsIgnoreCase("mssql"))
                {
                    String exception=e.getCause().toString();
                    String missingClass=e.getCause().getMessage();
                    if (exception.contains("java.lang.NoClassDefFoundError") && missingClass.equalsIgnoreCase("com/microsoft/azure/keyvault/authentication/KeyVaultCredentials")) {
                      robo.addErrorCode(AutomationConstants.REQUIRED_JARS_NOT_IMPORTED_FOR_ALWAYS_ENCRYPTED_SQL_SERVER);
                    }
                }
                
                return isParsingDataSuccess;
              }

              // Integrated CSV data keeps null values instead of turning them into empty values
              if(genericDataObj != null && dataSourceType.equalsIgnoreCase("integratedCSV"))
              { 
                // Must be applied before getValues runs below, because the values are extracted
                // from the holder with this setting in force.
                reflectionMethod = genericDataClass.getMethod("setEmptyIfValueIsNull", new Class[] {Boolean.class });
                reflectionMethod.invoke(genericDataObj, false); 
              }

              // Built-in sources extract values with both header vectors, matching source fields
              // to directory names; custom applications use getValuesForCustomHCM with the source
              // field names only. The rows are appended to the caller's list.
              if(genericDataObj != null && (dataSourceType.equalsIgnoreCase("workday") || dataSourceType.equalsIgnoreCase("zPeople") || dataSourceType.equalsIgnoreCase("ultipro") || dataSourceType.equalsIgnoreCase("bambooHR") || dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")|| dataSourceType.equalsIgnoreCase("integratedCSV")&& (!ADMPExternalDSCache.isCustomApplication(dataSourceType)) ))
              {
                reflectionMethod =  genericDataClass.getMethod("getValues", new Class[] {Vector.class,Vector.class });
                valuesVectorlist.addAll((ArrayList) reflectionMethod.invoke(genericDataObj, headerVector,ldapHeaderVector));
              }
              else
              {
                reflectionMethod =  genericDataClass.getMethod("getValuesForCustomHCM", new Class[] {Vector.class});
                valuesVectorlist.addAll((ArrayList) reflectionMethod.invoke(genericDataObj, headerVector));
              }
              // Maps row index to the record's unique id; stored on the request, and
              // importUserDetails later copies it into each user detail table as UNIQUE_ID.
              reflectionMethod =  genericDataClass.getMethod("getIndexVsUniqueId", new Class[] {});
              Hashtable<Integer,Long> indexVsUniqueId = (Hashtable) reflectionMethod.invoke(genericDataObj, null);
              robo.setIndexVsUniqueId(indexVsUniqueId);
              // Drops the trailing UNIQUE_ID column added before the read, so later header lookups
              // see only mapped attributes.
              ldapHeaderVector.remove(ldapHeaderVector.size()-1);
              headerVector.remove(headerVector.size()-1);
              
              sIMFLogger.log(Level.INFO, "Based on the details set for automation, there are " + valuesVectorlist.size() + " records obtained from the response recieved.");

              // An empty read always ends in false. For a deleted-records sync the source's
              // post-execution update still runs first, and if it fails code 76 is recorded with
              // the source type and time; otherwise a no-new-records code chosen by source type is
              // added.
              if (valuesVectorlist.isEmpty()) {
                if(filterDataType.equals(AutomationConstants.GET_DELETED))
                {
                    reflectionMethod = dbDataSourceClass.getMethod("postExecutionUpdate", new Class[] { String.class });
                     isUpdateSuccess = (boolean) reflectionMethod.invoke(obj, filterDataType);
                     if(!isUpdateSuccess) 
                     {
                       HashMap<String, String> errDetailsMap = new HashMap<>();
                       errDetailsMap.put("sourceType", robo.getDataSourceType());
                       errDetailsMap.put("exceptionTime", LocalTime.now().toString());
                       robo.addErrorCode(76);
                       robo.setErrorCodeValues(76, errDetailsMap);
                       return false;
                     }
                }
                if (dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_WD);
                } else if (dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_ZP);
                } else if (dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_UP);
                } else if (dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_BAMBOOHR); 
                } else if (dataSourceType.equalsIgnoreCase("mssql") ) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_DB_MSSQL);
                } else if (dataSourceType.equalsIgnoreCase("oracle")) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_DB_ORACLE);
                } 
                else if (dataSourceType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
                  robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_INTEGRATED_CSV);
                }
                else {
                  
                  // For custom applications the endpoint status is checked first: a non-empty
                  // status means an endpoint failed, and its name and status code go into the
                  // error details instead of a plain no-records code.
                  Method getStausObj=dbDataSourceClass.getMethod("checkEndpointStatus", new Class[] { });
                  JSONObject endpointStatus=(JSONObject)getStausObj.invoke(obj);
                  
                  if (!endpointStatus.isEmpty()) { 
                    robo.addErrorCode( AutomationConstants.NO_NEW_RECORDS_CUSTOMHR_WITH_EXCEPTION);
                    HashMap errDetailsMap = new HashMap<>();
                    errDetailsMap.put("dataSource", dataSourceType);
                    errDetailsMap.put("endpointName", endpointStatus.getString("endpointName"));
                    errDetailsMap.put("status_code", endpointStatus.getString("status_code"));
                    robo.setErrorCodeValues( AutomationConstants.NO_NEW_RECORDS_CUSTOMHR_WITH_EXCEPTION, errDetailsMap);
                    
                  }
                  else
                  {
                    // Use the constraint status stored by the data source, if any, to report the error
                      Method StausObj=dbDataSourceClass.getMethod("checkConstrainStatus", new Class[] { });
                      JSONObject statusObj=(JSONObject)StausObj.invoke(obj);
                      // With no endpoint failure, a constraint status whose status flag is false
                      // supplies its own error code, column and message; a missing flag or a true
                      // flag falls back to the generic custom no-records code.
                      if(statusObj.has("status"))
                      {
                      if(!(boolean)statusObj.get("status"))
                      {
                        String colName=(String)statusObj.get("col");
                        String message=(String)statusObj.get("message");
                        int errorCode=statusObj.getInt("errorcode");
                        robo.addErrorCode(errorCode);
                        HashMap errDetailsMap = new HashMap<>();
                        errDetailsMap.put("dataSource", dataSourceType);
                        errDetailsMap.put("colName", colName);
                        errDetailsMap.put("message", message);
                        robo.setErrorCodeValues(errorCode, errDetailsMap);
                      }
                      else
                      {
                        robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR);
                        HashMap errDetailsMap = new HashMap<>();
                        errDetailsMap.put("dataSource", dataSourceType);
                        robo.setErrorCodeValues(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR, errDetailsMap);
                      }
                      }
                      else
                      {
                        robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR);
                        HashMap errDetailsMap = new HashMap<>();
                        errDetailsMap.put("dataSource", dataSourceType);
                        robo.setErrorCodeValues(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR, errDetailsMap);
                      }
                  }
                 
                }

                return false;
              }
              // When the automation names the attributes to modify, unselected columns are cut
              // from the header and from every row before validation.
              if (robo.getmodifyAttributeNameList() != null && robo.getmodifyAttributeNameList().size() > 0) {
                removeUnCheckedModifyattributes(valuesVectorlist, ldapHeaderVector, robo.getmodifyAttributeNameList());
              }
              // getSizeError returns two lists from the integrated CSV reader: row numbers and the
              // rows whose field count differs from the header; checkAttributeFormats removes
              // those rows if name conversion reports an error.
              if(dataSourceType.equalsIgnoreCase("integratedCSV")){
                reflectionMethod =  dbDataSourceClass.getMethod("getSizeError", new Class[] {});
                ArrayList<ArrayList> sizeError = (ArrayList) reflectionMethod.invoke(obj);
                // Called with isCsvImportSucces true so every validation stage is attempted; the
                // status object passed in is discarded afterwards.
                isParsingDataSuccess = checkAttributeFormats(valuesVectorlist, ldapHeaderVector, domainName, loginId, robo, rb, new JSONObject(), true, objectCreationId,  sizeError.get(0), sizeError.get(1));
              }
              else{
              isParsingDataSuccess = checkAttributeFormats(valuesVectorlist, ldapHeaderVector, domainName, loginId, robo, rb, new JSONObject(), true, objectCreationId, null, null);
              }
              
              sIMFLogger.log(Level.INFO, "By Checking with the attribute formats from recieved records with AD, parsing data status -> " + isParsingDataSuccess + ", valuesVectorlist size: " + valuesVectorlist.size());
              // When validation fails while rows remain, the post-execution update is skipped and
              // no return happens here, so the data is still cached below and false is returned at
              // the end.
              if (!isParsingDataSuccess && !valuesVectorlist.isEmpty()) {
                out.log(Level.INFO, "Error with retrieved values from source ");
                sIMFLogger.log(Level.INFO, "Error with retrieved values from source ");
              }
              else{
                // The post-execution update runs when validation passed, or when validation
                // emptied the row list.
                reflectionMethod = dbDataSourceClass.getMethod("postExecutionUpdate", new Class[] { String.class });
                 isUpdateSuccess = (boolean) reflectionMethod.invoke(obj, filterDataType);
                 // For custom applications a failed constraint status after the update stops the
                 // import with its own error code, column and message, before the update result is
                 // even looked at.
                 if(!(dataSourceType.equalsIgnoreCase("workday") || dataSourceType.equalsIgnoreCase("zPeople") || dataSourceType.equalsIgnoreCase("ultipro") || dataSourceType.equalsIgnoreCase("bambooHR") ||dataSourceType.equalsIgnoreCase("mssql") ||dataSourceType.equalsIgnoreCase("oracle") || dataSourceType.equalsIgnoreCase("integratedCSV") )&& ADMPExternalDSCache.isCustomApplication(dataSourceType))
                 {
                   Method StausObj=dbDataSourceClass.getMethod("checkConstrainStatus", new Class[] { });
                   JSONObject statusObj=(JSONObject)StausObj.invoke(obj);
                   if(statusObj.has("status"))
                   {
                   if(!(boolean)statusObj.get("status"))
                   {
                     String colName=(String)statusObj.get("col");
                     String message=(String)statusObj.get("message");
                     int errorCode=statusObj.getInt("errorcode");
                     robo.addErrorCode(errorCode);
                     HashMap errDetailsMap = new HashMap<>();
                     errDetailsMap.put("dataSource", dataSourceType);
                     errDetailsMap.put("colName", colName);
                     errDetailsMap.put("message", message);
                     robo.setErrorCodeValues(errorCode, errDetailsMap);
                     return false;
                   }
                 }
                 }
                 
                 // A failed post-execution update is reported as code 76 with source type and
                 // time, and the method returns before caching.
                 if(!isUpdateSuccess) 
                 {
                   HashMap<String, String> errDetailsMap = new HashMap<>();
                   errDetailsMap.put("sourceType", robo.getDataSourceType());
                   errDetailsMap.put("exceptionTime", LocalTime.now().toString());
                   robo.addErrorCode(76);
                   robo.setErrorCodeValues(76, errDetailsMap);
                   return false;
                 }
              }
            } catch (Exception ex) {
              sIMFLogger.log(Level.SEVERE, "Exception occured while importing data from source. Error message: " + ex.getMessage());
              throw ex;
            } finally {
              // Runs on every exit from the locked block, including the early returns, so a
              // database reader's connection is closed whether the read succeeded or not.
              if (closeConnection && obj != null) {
                Method closeDataSourceConnection = dbDataSourceClass.getMethod("closeConnection");
                closeDataSourceConnection.invoke(obj);
              }
            }
          }

        // Reached only when no early return happened, so caching also covers runs whose validation
        // failed; the next call for this request will then take the cached branch.
        if (robo != null) {
          // Cache the imported data so that it is read only once
          robo.setIsDataImported(Boolean.TRUE);
          robo.setCSVProp("attributeList", attributeList);
          robo.setCSVProp("valuesVectorlist", valuesVectorlist);
          robo.setCSVProp("ldapHeaderVector", ldapHeaderVector);
          robo.setCSVProp("userDetailsList", userDetailsList);
        }
      } else {
        // Cached path: the four cached lists are appended to the caller's lists, and parsing is
        // counted as successful without running validation again.
        out.log(Level.INFO, robo.getDataSourceType() + " has already been imported for roboId: " + robo.getRoboId() + ", hence filling from cache.");
        sIMFLogger.log(Level.INFO, robo.getDataSourceType() + " has already been imported for roboId: " + robo.getRoboId() + ", hence filling from cache.");
        attributeList.addAll((ArrayList) robo.getCSVProps("attributeList"));
        valuesVectorlist.addAll((ArrayList) robo.getCSVProps("valuesVectorlist"));
        ldapHeaderVector.addAll((Vector) robo.getCSVProps("ldapHeaderVector"));
        userDetailsList.addAll((ArrayList) robo.getCSVProps("userDetailsList"));
        isParsingDataSuccess = true;
      }

      // Request creation needs both a successful parse and a creation id; importExternalSourceData
      // passes a null id, so on that path this method only reads and checks data.
      if (isParsingDataSuccess && objectCreationId != null) {
        sIMFLogger.log(Level.INFO, "importing the received Data for Request Creation");
        isParsingDataSuccess = importDataForRequestCreation(robo, objectCreationId, dataObj, ldapHeaderVector, valuesVectorlist, loginId, rb, domainName, layoutId, templateCategoryId, attributeList);
        sIMFLogger.log(Level.INFO, "import Data for Request Creation function returned " + isParsingDataSuccess);
      }
      return isParsingDataSuccess;

    } catch (Exception e) {
      // Any exception escaping the steps above, including ones rethrown from the locked block,
      // becomes EXCEP_IN_UPDATING_DATA_DB and a false result.
      sIMFLogger.log(Level.SEVERE, "Exception occurs while getting data and update DB. Error message: " + e.getMessage());
      robo.addErrorCode(AutomationConstants.EXCEP_IN_UPDATING_DATA_DB);
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Import user details from the values got from CSV file or data source
   * 
   * @param sourceDataType
   * @param sourceLocation
   * @param attributeList
   * @param userDetailsList
   * @param customAttributesList
   * @param skipLines
   * @param objectCreationId
   * @param dataObj
   * @param loginId
   * @param domainName
   * @param layoutId
   * @param templateCategoryId
   * @param robo
   */
  public static Integer importUserDetails(String sourceDataType, String sourceLocation, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, ArrayList customAttributesList, Integer skipLines,
      Long objectCreationId, DataObject dataObj, Long loginId, String domainName, Long layoutId, Long templateCategoryId, ScheduledRequest robo) {
    // The return value: the number of rows left in valuesVectorlist at the end. Callers such as
    // checkAndImport and importExternalSourceData treat 0 as failure.
    Integer linesRead = 0;
    Vector headerVector = new Vector();
    ArrayList<Vector> valuesVectorlist = new ArrayList<Vector>();
    // Two parallel lists for rows whose field count differs from the header: index 0 holds 1-based
    // data row numbers, index 1 holds the row vectors themselves.
    ArrayList<ArrayList> sizeError= new  ArrayList<ArrayList>();
    sizeError.add(new ArrayList());
    sizeError.add(new  ArrayList<Vector>());
    HashMap errDetailsMap = null;
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
    // Starts true so that for CSV input checkAttributeFormats runs all stages; for other sources
    // it is replaced by the result of importDataFromSrc.
    boolean isParsingDataSuccess = true;
    InputStream fis = null;
    
    try {
      Vector valuesVector = new Vector();
      // Data import with different kind of sources
      if (sourceDataType.equalsIgnoreCase("CSV")) {
        // A request not yet imported reads the file now; otherwise the cached lists are used and
        // the file is not opened.
        if (!robo.isDataImported()) {
          Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CSVReader");
          File smbFile = null;
          // UNC paths are opened through the smbj share file, which is closed together with the
          // stream after reading; other paths are read as local files.
          if (SmbjUtil.isValidUNCPath(sourceLocation, true)) {
              smbFile = SmbjUtil.getSmbJFile(sourceLocation, "", false, false);
              fis = smbFile.getInputStream();
          }
          else {
              fis = new FileInputStream(sourceLocation);
          }
          // The CSV reader is loaded by name and must offer a constructor taking an InputStream
          // and a resource bundle, and it must implement FileReaderModel.
          Constructor ct = classToInvoke.getConstructor(InputStream.class, AdventNetResourceBundle.class);
          FileReaderModel csvReader = (FileReaderModel) ct.newInstance(fis, rb);
          try {
  
            // The first line is read as the header, already mapped to directory attribute names.
            headerVector = csvReader.getFieldsInLineAsLDAP();
            // Counts each header case-insensitively and records a name on its second occurrence
            // only, so a name used three times is reported once. Example: mail, Mail, MAIL gives
            // counts 1, 2, 3 and lists only Mail.
            Hashtable<String, Integer> ldapCountHash = new Hashtable<>();
            ArrayList duplicateHeaderList = new ArrayList();
            for (int i = 0; i < headerVector.size(); i++) {
              String ldapName = (String) headerVector.get(i);
              String lowerCaseLdapName = ldapName.toLowerCase();
              int count = ldapCountHash.get(lowerCaseLdapName) == null ? 0 : ldapCountHash.get(lowerCaseLdapName);
              if (count == 1) {
                duplicateHeaderList.add(ldapName);
              }
  
              count++;
              ldapCountHash.put(lowerCaseLdapName, count);
  
            }
            // Duplicate headers stop the file: an error summary keyed "1" holding the duplicate
            // code with the message key and the joined names is stored on the request, the code
            // and a DuplicatedHeaders detail are added, and 0 lines are returned.
            if (!duplicateHeaderList.isEmpty()) {
              StringBuilder duplicateHeaderStr = new StringBuilder();
              for (int i = 0; i < duplicateHeaderList.size(); i++) {
                String ldapName = (String) duplicateHeaderList.get(i);
  
                if (i != 0) {
                  duplicateHeaderStr.append(", ");
                }
                duplicateHeaderStr.append(ldapName);
              }
              JSONArray errorList=new JSONArray();
              errorList.put("admp.mgmt.fc_layout_error.duplicate_header_is_detected");
              errorList.put(duplicateHeaderStr.toString());
              JSONObject errorDetails=new JSONObject().put(String.valueOf(AutomationConstants.DUPLICATE_HEADERS), errorList);
              JSONObject errorSummary=new JSONObject().put("1",new JSONArray().put(errorDetails));
              robo.setErrorsummary(errorSummary);
              robo.addErrorCode(AutomationConstants.DUPLICATE_HEADERS);
              errDetailsMap = new HashMap<>();
              errDetailsMap.put("DuplicatedHeaders", duplicateHeaderStr.toString());
              robo.setErrorCodeValues(AutomationConstants.DUPLICATE_HEADERS, errDetailsMap);
              csvReader.close();
              return 0;
            }
  
            // A blank header cell also stops the file with EMPTY_HEADER and 0 lines.
            if (ImportCSVUtil.hasEmptyValue(headerVector)) {
              csvReader.close();
              robo.addErrorCode(AutomationConstants.EMPTY_HEADER);
              return 0;
            }
  
            int headerVectorSize = headerVector.size();
            // In appended-data mode skipLines is the count of data lines already read in an
            // earlier run; they are skipped after the header so only new lines are read.
            for (int i = 0; i < skipLines; i++) {
              csvReader.skipToNextLine();
            }
            // Row numbers in the size-error list start at 1 for the first line read after
            // skipping. Example: with 10 skipped lines, the 11th data line of the file is recorded
            // as row 1.
            Integer count = 1;
            // The loop has no exit condition of its own; the reader's EOFException at end of file
            // ends it, and any other exception goes to the outer catches.
            while (true) {
              valuesVector = csvReader.getAllFieldsInLine();
              // Rows with the wrong field count are still added to the list; they are only removed
              // later when name conversion in checkAttributeFormats reports an error.
              if(headerVectorSize != valuesVector.size())
              {
                sizeError.get(0).add(count);
                sizeError.get(1).add(valuesVector);
              }
              count++;
              valuesVectorlist.add(valuesVector);
            }         
            
          } catch (EOFException eofexception) {
            // At end of file the stream, the share file and the reader are closed; a failure while
            // closing is ignored so the rows already read are still used.
            try {
              if(fis != null) {
                  fis.close();
              }
              if(smbFile != null) {
                  smbFile.close();
              }
              if(csvReader != null) {
                  csvReader.close();
              }
          } catch (Exception exception) {
          }
  
            // A file with a header but no new data lines reports NO_NEW_LINES_UPDATE and returns
            // 0.
            if (headerVector == null || valuesVectorlist.isEmpty()) {
              robo.addErrorCode(AutomationConstants.NO_NEW_LINES_UPDATE);
              return 0;
            } else {
              sIMFLogger.log(Level.INFO, "Based on the details set for automation, there are " + valuesVectorlist.size() + " records obtained from the CSV.");
              if (robo != null) {
                // Unselected modify attributes are cut from this file's header and rows before
                // they are cached.
                if (robo.getmodifyAttributeNameList() != null && robo.getmodifyAttributeNameList().size() > 0) {
                  removeUnCheckedModifyattributes(valuesVectorlist, headerVector, robo.getmodifyAttributeNameList());
                }
                robo.setCSVProp("attributeList", attributeList);
                robo.setCSVProp("headerVector", headerVector);
                // For a folder of CSV files each file's rows are appended to the rows already
                // cached from earlier files, so the cache holds the rows of all files read so far.
                if (robo.getCSVProps("valuesVectorlist") != null) {
                  ArrayList<Vector> valuesVectorlistAll = new ArrayList<Vector>((ArrayList) robo.getCSVProps("valuesVectorlist"));
                  valuesVectorlistAll.addAll(valuesVectorlist);
                  robo.setCSVProp("valuesVectorlist", valuesVectorlistAll);
                } else {
                  robo.setCSVProp("valuesVectorlist", valuesVectorlist);
                }
              }
            }
          }
        } else {
          // Cached branch: the local variables now point at the cached lists, so the rest of this
          // method works on cached data rather than on the lists the caller passed in.
          attributeList = (ArrayList) robo.getCSVProps("attributeList");
          valuesVectorlist = (ArrayList) robo.getCSVProps("valuesVectorlist");
          headerVector = (Vector) robo.getCSVProps("headerVector");
          customAttributesList = (ArrayList) robo.getCSVProps("customAttributesList");
          userDetailsList = (ArrayList) robo.getCSVProps("userDetailsList");

        }
      } else {
        // For non-CSV sources sourceLocation carries the advanced criteria id as text; a
        // non-numeric value throws here and is caught at the end with EXCEP_IN_UPDATING_DATA.
        isParsingDataSuccess = importDataFromSrc(Long.parseLong(sourceLocation), robo.getSchedulerId(), attributeList, userDetailsList, objectCreationId, dataObj, loginId, domainName, layoutId, templateCategoryId, headerVector, valuesVectorlist, robo);
      }
      
      // For non-CSV sources fall back to the cached header
      if (headerVector == null && !sourceDataType.equalsIgnoreCase("CSV")) {
        headerVector = (Vector) robo.getCSVProps("ldapHeaderVector");
      }

      // A missing header records HEADER_IS_EMPTY but does not stop the method.
      if(headerVector == null )
        robo.addErrorCode(AutomationConstants.HEADER_IS_EMPTY);
      
      // A no-records code is added only when nothing earlier recorded an error, so a more specific
      // earlier error is not hidden.
      if (valuesVectorlist.isEmpty() && robo.getErrorCodeList().isEmpty()) {
        if (sourceDataType.equalsIgnoreCase("CSV")) {
          robo.addErrorCode(AutomationConstants.NO_NEW_LINES_UPDATE);
        } else {
          // The type is resolved again from the criteria id and schedule; registered external
          // database types are tested first, then the built-in HR names, and anything else gets
          // the custom no-records code with the request's source name.
          sourceDataType = AutomationUtil.getDataSourceType(Long.parseLong(sourceLocation), robo.getSchedulerId());
          // when no records found in case of DB sources this code is executed
          if (AutomationConstants.EXTERNAL_DB_SOURCES.contains(sourceDataType)) {
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_DB);
          } else if (sourceDataType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(sourceDataType)) {
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_WD);
          } else if (sourceDataType.equalsIgnoreCase("zPeople")&& !ADMPExternalDSCache.isCustomApplication(sourceDataType)) {
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_ZP);
          } else if (sourceDataType.equalsIgnoreCase("ultipro")&& !ADMPExternalDSCache.isCustomApplication(sourceDataType)) {
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_UP);
          } else if (sourceDataType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(sourceDataType)) {
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_BAMBOOHR);
          }else if (sourceDataType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(sourceDataType)) {
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_INTEGRATED_CSV);
          }else {
            String dataSourceType = robo.getDataSourceType();
            robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR);
            errDetailsMap = new HashMap<>();
            errDetailsMap.put("dataSource", dataSourceType);
            robo.setErrorCodeValues(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR, errDetailsMap);
          }
        }
      }

      
      
      JSONObject currentCSVStatusObj = new JSONObject();
      // Validation and request creation run here only for CSV input; other sources already ran
      // them inside importDataFromSrc.
      if (sourceDataType.equalsIgnoreCase("CSV")) {
       
        isParsingDataSuccess = checkAttributeFormats(valuesVectorlist, headerVector, domainName, loginId, robo, rb, currentCSVStatusObj, isParsingDataSuccess, objectCreationId, sizeError.get(0), sizeError.get(1));
        sIMFLogger.log(Level.INFO, "By Checking with the attribute formats from recieved records with AD, parsing data status -> " + isParsingDataSuccess);
        
        if (objectCreationId != null && isParsingDataSuccess) {
          if (robo.getGUIDList() != null && !robo.getGUIDList().isEmpty()) {
            // When the request carries a GUID list, rows for objects outside that list are removed
            // before requests are created.
            filterAuthorizedObject(headerVector, valuesVectorlist, domainName, robo.getGUIDList());
          }
          isParsingDataSuccess = importDataForRequestCreation(robo, objectCreationId, dataObj, headerVector, valuesVectorlist, loginId, rb, domainName, layoutId, templateCategoryId, attributeList);
        }
        sIMFLogger.log(Level.INFO, "import Data for Request Creation function returned " + isParsingDataSuccess);
      }

      // Builds attributeList from the header and collects headers with no known attribute so their
      // values can be stored as custom name/value pairs.
      if (headerVector != null && !valuesVectorlist.isEmpty()) {
        ArrayList unKnownAttribtesList = new ArrayList();

        for (Object object : headerVector) {
          if (object.toString() == "") {
            out.log(Level.INFO, " Empty header in CSV ");
            sIMFLogger.log(Level.INFO, " Empty header in CSV ");
          }

          Hashtable attributesdetails = new Hashtable();
          // ObjectId, and UserPrincipalName when the request action is a cloud management action,
          // are looked up through the WAAD tables instead; removeMemberOf gets no lookup, so it
          // ends in the unknown list.
          if (!object.toString().equalsIgnoreCase("ObjectId") && (!object.toString().equalsIgnoreCase("UserPrincipalName") || !(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(robo.getRequestAction())))) {
            if (!object.toString().equalsIgnoreCase("removeMemberOf")) {

              // For category 3 the name header is resolved from the computer attribute map instead
              // of the user one.
              if (robo.getCategory() == 3 && object.equals("name"))
                attributesdetails = ComputerUserHandler.getInstance().getAttributeDetailsFromMap("ATTRIB_LDAP_NAME", object);
              else
                attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", object);
            }
          } else {
            if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(robo.getRequestAction())) {
              attributesdetails = AddUserHandler.getInstance().getWAADGroupAttributeDetailsFromMap("ATTRIB_LDAP_NAME", object);
            } else {
              attributesdetails = AddUserHandler.getInstance().getWAADAttributeDetails("ATTRIB_LDAP_NAME", object);
            }
          }
          // Known headers are sorted by MODIFY_ID: exactly 1234 means unknown, below 16000 means a
          // standard attribute added once, above 16000 is accepted only if it is a custom
          // attribute for all object types and not relational type 1.
          if (!attributesdetails.isEmpty()) {
            Long modifyId = (Long) attributesdetails.get("MODIFY_ID");
            Long actionId = (Long) attributesdetails.get("ACTION_ID");

              if (modifyId != null) {
                if (modifyId == 1234) {
                  unKnownAttribtesList.add(object);
                }
                else if (!attributeList.contains(attributesdetails) && modifyId < 16000) {
                  attributeList.add(attributesdetails);
                } else if (modifyId > 16000) {
                  Integer attribId = (Integer) attributesdetails.get("ATTRIB_ID");
                  Integer relationalType = (Integer) attributesdetails.get("RELATIONAL_TYPE");
                  if (AddUserHandler.getInstance().isCustomAttributeAllObj(attribId) && relationalType != 1 && !attributeList.contains(attributesdetails)) {
                    attributeList.add(attributesdetails);
                  } else if (!attributeList.contains(attributesdetails)) {
                    unKnownAttribtesList.add(object);
                  }
                }               
              } 
              else if (modifyId == null) { 
                // Without a MODIFY_ID, an ACTION_ID above 16000 gets the same custom-attribute
                // test; any other entry is added once as a standard attribute.
                if(actionId != null && actionId > 16000){
                    Integer attribId = (Integer)attributesdetails.get("ATTRIB_ID");
                    Integer relationalType = (Integer)attributesdetails.get("RELATIONAL_TYPE");
                    if(AddUserHandler.getInstance().isCustomAttributeAllObj(attribId) && relationalType != 1 && !attributeList.contains(attributesdetails)){
                        attributeList.add(attributesdetails);
                    }
                    else {
                        unKnownAttribtesList.add(object);
                    }
                }
                else if (!attributeList.contains(attributesdetails)) {
                    attributeList.add(attributesdetails);
                }
              }
          } else if (!unKnownAttribtesList.contains(object)) { 
            unKnownAttribtesList.add(object);
          }
        }

        // Groups named in removeMemberOf must all be authorized for this login; any excluded group
        // fails parsing with EXCLUDED_GROUP_SPECIFIED.
        int remMemberOfHeaderIndex = getLdapNameIndex(headerVector, "removeMemberOf");
        if ((remMemberOfHeaderIndex != -1) && isParsingDataSuccess) {
          out.log(Level.INFO, "Remove MemberOf attribute was provided in csv..");
          sIMFLogger.log(Level.INFO, "Remove MemberOf attribute was provided in csv..");
          JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(remMemberOfHeaderIndex, valuesVectorlist, loginId, domainName, false, true);
          boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
          if (!isAllGroupsAuthorized) {
            isParsingDataSuccess = false;
            robo.addErrorCode(AutomationConstants.EXCLUDED_GROUP_SPECIFIED);
          }
        }
        // Each JoinToDomain value must parse as an LDAP distinguished name; the first value that
        // does not stops the loop and fails parsing with DN_NAME_FIELD_ERR.
        int joinToDomain = getLdapNameIndex(headerVector, "JoinToDomain");
        if (joinToDomain != -1 && isParsingDataSuccess) {
          try {
            for (Vector valueVector : valuesVectorlist) {
              LdapName dn = new LdapName(valueVector.get(joinToDomain).toString());
            }
          } catch (InvalidNameException ie) {
            out.log(Level.INFO, "Jointodomain is not in DN");
            sIMFLogger.log(Level.INFO, "Jointodomain is not in DN");
            errDetailsMap = new HashMap<>();
            errDetailsMap.put("attributeName", "JoinToDomain");
            robo.setErrorCodeValues(AutomationConstants.DN_NAME_FIELD_ERR, errDetailsMap);
            robo.addErrorCode(AutomationConstants.DN_NAME_FIELD_ERR);
            isParsingDataSuccess = false;
          } catch (Exception e) {
            out.log(Level.INFO, "Invalid Field Value in CSV");
            sIMFLogger.log(Level.INFO, "Invalid Field Value in CSV");
            // Any other failure in the loop, such as a row too short for the JoinToDomain column,
            // is reported as code 85.
            robo.addErrorCode(85);
            isParsingDataSuccess = false;
          }
        }
        if (isParsingDataSuccess) {
          // Rows are converted only when nothing has been converted yet or the request is not
          // marked imported, so cached user details are not appended a second time.
          if (userDetailsList.isEmpty() || !robo.isDataImported()) {
            // Convert the values into the server format stored in userDetailsList
            
            int index = 0;

            // Set by importDataFromSrc for integration sources; the Nth converted row takes the
            // unique id stored under N.
            Hashtable<Integer, Long> indexVsUniqueId = robo.getIndexVsUniqueId();           
            
            for (Vector vector : valuesVectorlist) {
              try {

                Hashtable userDetails = new Hashtable();
                ArrayList customList = new ArrayList();
                // Null cells are skipped, so the attribute is simply absent from that user's
                // table.
                for (int i = 0; i < vector.size(); i++) {
                  Object object = vector.get(i);
                  if (object != null) {
                    String headerObject = (String) headerVector.get(i);
                    // Values under unknown headers are split on ';' into one name/value property
                    // each. Example: "a;b" gives two properties; an empty string gives no tokens,
                    // so it is kept as one property with an empty value.
                    if (unKnownAttribtesList.contains(headerObject)) {
                      // Unknown attributes are kept as custom name/value properties
                      String str = (String) object;
                      if (str.equals("")) {
                        Properties properties = new Properties();
                        properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
                        properties.setProperty("CUSTOM_ATTRIB_VALUE", str);
                        customList.add(properties);
                      } else {
                        StringTokenizer token = new StringTokenizer(str, ";");
                        while (token.hasMoreElements()) {
                          String s = (String) token.nextElement();
                          Properties properties = new Properties();
                          properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
                          properties.setProperty("CUSTOM_ATTRIB_VALUE", s);
                          customList.add(properties);
                        }
                      }
                    } else {
                      // Known values are stored under the attribute's ATTRIB_COLUMN_NAME;
                      // relational type 1 values become a list of ';'-separated pieces, any other
                      // value is stored as read.
                      for (Hashtable hashtable : attributeList) {
                        String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                        if (ldapName != null) {
                          Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                          if (relationalType == 1) {
                            ArrayList l = new ArrayList();
                            String str = (String) object;
                            StringTokenizer token = new StringTokenizer(str, ";");
                            while (token.hasMoreElements()) {
                              String s = (String) token.nextElement();
                              l.add(s);
                            }
                            if (ldapName.equalsIgnoreCase(headerObject)) {
                              userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), l);
                            }
                          } else {
                            if (ldapName.equalsIgnoreCase(headerObject)) {
                              userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
                            }
                          }
                        }
                      }
                    }
                  }
                }
                // Putting UNIQUE_ID which is needed for storing import table
                if(indexVsUniqueId != null)
                  userDetails.put("UNIQUE_ID",indexVsUniqueId.get(index));                                 
                userDetailsList.add(userDetails);
                // The index advances once per converted row, which keeps the unique id lookup in
                // line with row order.
                index++;
                // One custom list is added per converted row, so customAttributesList stays
                // parallel to userDetailsList.
                customAttributesList.add(customList);
              } catch (ArrayIndexOutOfBoundsException e) {
                // A row longer than the header fails in headerVector.get and is left out of both
                // lists.
                e.printStackTrace();
              }
            }
          }
        } else {
          out.log(Level.INFO, "Automation Modify User Attributes csvImport status failed ");
          sIMFLogger.log(Level.INFO, "Automation Modify User Attributes csvImport status failed ");
          // A failed check empties the row list, so this call returns 0 lines.
          valuesVectorlist = new ArrayList<Vector>();
        }

      }

      if (robo != null) {
        // For a CSV directory the data of each file is not cached as a whole
        if (!robo.isCSVDirectory()) {
          // Caching the whole data set here only for a single source; for a CSV folder
          // importUserDetails has already appended each file's rows to the cache.
          robo.setIsDataImported(Boolean.TRUE);
          robo.setCSVProp("attributeList", attributeList);
          robo.setCSVProp("valuesVectorlist", valuesVectorlist);
          robo.setCSVProp("ldapHeaderVector", headerVector);
        }
        // User and custom attribute details are cached in both cases, so later calls can reuse
        // them.
        robo.setCSVProp("userDetailsList", userDetailsList);
        robo.setCSVProp("customAttributesList", customAttributesList);
      }

      // Rows removed by filtering or failed checks are not counted.
      linesRead = valuesVectorlist.size();
    } catch (FileNotFoundException e) {
      sIMFLogger.log(Level.SEVERE, "Exception! FileNotFound. Error message: " + e.getMessage());
      // A missing file, a missing reader class or any other failure gives EXCEP_IN_UPDATING_DATA;
      // linesRead keeps its earlier value, which is 0 unless the failure came after it was set.
      robo.addErrorCode(AutomationConstants.EXCEP_IN_UPDATING_DATA);
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      sIMFLogger.log(Level.SEVERE, "Exception! ClassNotFound. Error message: " + e.getMessage());
      robo.addErrorCode(AutomationConstants.EXCEP_IN_UPDATING_DATA);
      e.printStackTrace();
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occurs while getting data and update DB. Error message: " + e.getMessage());
      robo.addErrorCode(AutomationConstants.EXCEP_IN_UPDATING_DATA);
      e.printStackTrace();
    }
    sIMFLogger.log(Level.FINE, "UserDetailsList size obtained from the records received from source: " + userDetailsList.size());
    sIMFLogger.log(Level.INFO, "Total lines Read: " + linesRead);
    return linesRead;
  }

  /**
   * Check the attribute formats from records received with AD for accuracy of
   * records.
   * @param valuesVectorlist
   * @param headerVector
   * @param domainName
   * @param loginId
   * @param rb
   */
  public static boolean checkAttributeFormats(ArrayList<Vector> valuesVectorlist, Vector headerVector, String domainName, Long loginId, ScheduledRequest robo, AdventNetResourceBundle rb,
      JSONObject currentCSVStatusObj, boolean isCsvImportSucces, Long objectCreationId, ArrayList<Integer> sizeErrorList, ArrayList<Vector> sizeErrorValuesVector) throws Exception {
    HashMap errDetailsMap = null;
    // With OU-based delegation on, the delegated OU and exclusion map for this action and request
    // is loaded and used by the OU, group and user checks below.
    Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
    HashMap ouAndExcludeMap = null;

    if (isOUDelegation) {
        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,AutomationConstants.MGMT_AUTOMATION_ACTION_ID, robo.getAuthObject());
    }

    if (isCsvImportSucces) {
      ArrayList<Integer> errorIndexes = new ArrayList<>();
      // Name conversion runs first and only when the caller passes true. Its status object decides
      // the first error: null or empty means UNAUTHORIZED_OBJECT_DN_SPECIFIED, an ERROR entry
      // leads to the branches below.
      JSONObject statusObject = FcLayoutAuth.convertNameToDN(valuesVectorlist, headerVector, domainName, loginId, null, robo.getDataSourceType(), robo.isCreateTask(), errorIndexes, sizeErrorList);
      sIMFLogger.log(Level.INFO, "validation status that happens before Workflow request creation: " + statusObject);
      if (statusObject == null || statusObject.length() == 0) {
        String errorString = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[] {});
        setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorString), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
        isCsvImportSucces = false;
        sIMFLogger.log(Level.FINE, "statusObject returned from FcLayoutAuth is null. adding error code 15 - UNAUTHORIZED_OBJECT_DN_SPECIFIED (objects in attributeValue are not authorized for technician). ");
        robo.addErrorCode(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED);

      } else if (statusObject.has("ERROR")) {

        int errorCode = 0;
        HashMap errorValueMap = new HashMap();
        // A per-object error detail records NAMING_CONVERSION_ERROR_FOR_EXTERNAL_SOURCE and stores
        // the detail on the request for later processing; isCsvImportSucces is left true here, so
        // the later stages still run.
        if (statusObject.has("OBJECTS_ERROR_DETAIL")) {
          errorCode = AutomationConstants.NAMING_CONVERSION_ERROR_FOR_EXTERNAL_SOURCE;
          errorValueMap.put("errormsg", statusObject.get("ERROR_MESSAGE"));
          JSONObject objectsErrorDetailJSON = statusObject.getJSONObject("OBJECTS_ERROR_DETAIL");
          FcLayoutAuth.setErrorObjectsIdentifier(objectsErrorDetailJSON, valuesVectorlist, headerVector);
          robo.setObjectsErrorDetailJSON(objectsErrorDetailJSON);
          if (robo.isCreateTask() == false) {
            sIMFLogger.log(Level.INFO, "Non create task is specified in the automation or automation policy taskset. " + "Skipping the user who failed the naming converstion check");
          }
          sIMFLogger.log(Level.INFO, "----------> NAMING CONVERSION ERROR LOG:");
          sIMFLogger.log(Level.INFO, "\nScheduleId: " + robo.getSchedulerId() + ",\nAutomation Name: " + robo.getRoboName() + ",\nisPolicyBasedAutomation? " + robo.isPolicyBasedAutomation() + ",\nRequest Action or Auto Policy Id: " + robo.getRequestAction());
          DebugUtil.printObjectsErrorDetail(objectsErrorDetailJSON);
        } else {
          // An error key is formatted with its parameters into the status object and fails the
          // import.
          String errorKey = statusObject.getString("ERROR_KEY");
          Object[] params = (Object[]) (Object[]) statusObject.get("ERROR_KEY_PARAMS");
          String errorString = MessageFormat.format(rb.getString(errorKey), params);
          setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorString), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
          isCsvImportSucces = false;
          HashMap errorCodeValues = robo.getErrorCodeValues();

          JSONArray ldapKeyList = null;
          JSONArray filesList = null;
          JSONArray lineNumbersList = null;
          // For the three value-lookup keys the detail map keeps growing across calls: ldap keys
          // and file names, plus line numbers for not-unique and not-found, are appended to any
          // lists already stored under that code. Example: a second file with the same error adds
          // its key and file name to the first file's lists.
          if (errorKey.equalsIgnoreCase("admp.mgmt.csv_import.common.statmsg.no_match_value_must_be_specified_in_dn_format_or_samaccountname") || errorKey.equalsIgnoreCase("admp.mgmt.csv_import.common.statmsg.value_not_found") || errorKey.equalsIgnoreCase("admp.mgmt.csv_import.common.statmsg.value_not_unique")) {
            if (errorKey.equalsIgnoreCase("admp.mgmt.csv_import.common.statmsg.value_not_unique")) {
              errorCode = AutomationConstants.VALUE_NOT_UNIQUE;
            } else if (errorKey.equalsIgnoreCase("admp.mgmt.csv_import.common.statmsg.no_match_value_must_be_specified_in_dn_format_or_samaccountname")) {
              errorCode = AutomationConstants.ALL_VALUES_NOT_FOUND_IN_AD;
            } else {
              errorCode = AutomationConstants.VALUE_NOT_FOUND_IN_AD;
            }
            HashMap alreadyPresentValues = (HashMap) errorCodeValues.get(String.valueOf(errorCode));

            if (alreadyPresentValues != null) {
              ldapKeyList = (JSONArray) alreadyPresentValues.get("ldapKey");
              filesList = (JSONArray) alreadyPresentValues.get("csvFileName");
              if (errorCode == AutomationConstants.VALUE_NOT_UNIQUE || errorCode == AutomationConstants.VALUE_NOT_FOUND_IN_AD) {
                lineNumbersList = (JSONArray) alreadyPresentValues.get("lineNo");
              }
            } else {
              ldapKeyList = new JSONArray();
              filesList = new JSONArray();
              if (errorCode == AutomationConstants.VALUE_NOT_UNIQUE || errorCode == AutomationConstants.VALUE_NOT_FOUND_IN_AD) {
                lineNumbersList = new JSONArray();
              }
            }
            ldapKeyList.put(Arrays.asList(params).get(0));
            filesList.put(robo.currentProcessingFileName);
            errorValueMap.put("ldapKey", ldapKeyList);
            errorValueMap.put("csvFileName", filesList);
            if (errorCode == AutomationConstants.VALUE_NOT_UNIQUE || errorCode == AutomationConstants.VALUE_NOT_FOUND_IN_AD) {
              lineNumbersList.put(Arrays.asList(params).get(1));
              errorValueMap.put("lineNo", lineNumbersList); 
            }
          } else {
            // Any other error key is reported as UNAUTHORIZED_OBJECT_DN_SPECIFIED.
            sIMFLogger.log(Level.FINE, "status Object has ERROR_KEY but it's not about value not found (or) dnFormat/samaccountname. Hence adding error code UNAUTHORIZED_OBJECT_DN_SPECIFIED.");
            errorCode = AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED;
          }
        }

        // A message summary replaces the code chosen above with CSV_ERROR_OCCURRED, and the detail
        // map built above is stored under that code instead.
        if (statusObject.has("ERROR_MESSAGE_SUMMARY")) {
          JSONObject errorSummary = (JSONObject) statusObject.get("ERROR_MESSAGE_SUMMARY");
          robo.setErrorsummary(errorSummary);
          errorCode = AutomationConstants.CSV_ERROR_OCCURRED;
        }
        robo.setErrorCodeValues(errorCode, errorValueMap);
        ArrayList errorCodeList = robo.getErrorCodeList();
        // The code is added only once even when several files fail the same way.
        if (!errorCodeList.contains(errorCode)) {
          robo.addErrorCode(errorCode);
        }
        
        // Remove the rows whose value count does not match the header
        if(sizeErrorValuesVector != null && sizeErrorValuesVector.size() > 0)
        {
        	// removeAll matches rows by Vector equality, so any row whose contents equal a
        	// mismatched row is removed as well.
        	valuesVectorlist.removeAll(sizeErrorValuesVector);
        	
        }
        
      }
    }
    // From here each stage runs only while every earlier stage passed, so the first failing stage
    // in this order is the last one to add a code.
    sIMFLogger.log(Level.INFO, "Duplicates checking starts.. isCsvImportSucces? " + isCsvImportSucces);
    if (isCsvImportSucces) {
      JSONObject duplicateStatus = new JSONObject();
      // memberOf and removeMemberOf are compared only when both columns exist; a line listed in
      // both fails with DUPLICATE_ADD_REMOVE_MEMBEROF.
      if (getLdapNameIndex(headerVector, "memberOf") != -1 && getLdapNameIndex(headerVector, "removeMemberOf") != -1) {
        duplicateStatus = FcLayoutAuth.checkForDuplicates(valuesVectorlist, headerVector, "memberOf", "removeMemberOf", true);
      }

      if (duplicateStatus.has("ERROR_LINE")) {
        isCsvImportSucces = false;
        sIMFLogger.log(Level.FINE, "duplicateStatus returned after checking for duplicates: " + duplicateStatus);
        sIMFLogger.log(Level.FINE, "duplicates checking got failed. Adding error code DUPLICATE_ADD_REMOVE_MEMBEROF");
        robo.addErrorCode(AutomationConstants.DUPLICATE_ADD_REMOVE_MEMBEROF);
      }
    }

    sIMFLogger.log(Level.INFO, "DN Name checking starts.. isCsvImportSucces? " + isCsvImportSucces);
    if (isCsvImportSucces) {
      // Every value in the distinguishedName column must parse as an LDAP name; the first one that
      // does not fails with INVALID_DN_FORMAT.
      String[] dnFormatAttributes = { "distinguishedName" };

      for (int i = 0; i < dnFormatAttributes.length; i++) {
        int index = getLdapNameIndex(headerVector, dnFormatAttributes[i]);

        if (index != -1) {
          try {
            for (Vector vector : valuesVectorlist) {
              String value = vector.get(index).toString();
              LdapName dn = new LdapName(value);
            }
          } catch (InvalidNameException e) {
        	  errDetailsMap = new HashMap<>();
            isCsvImportSucces = false;
            errDetailsMap.put("row", index);
            errDetailsMap.put("ldapName", dnFormatAttributes[i]);
            sIMFLogger.log(Level.FINE, "DN format returned after checking : " +  errDetailsMap);
            robo.setErrorCodeValues(AutomationConstants.INVALID_DN_FORMAT, errDetailsMap);
            robo.addErrorCode(AutomationConstants.INVALID_DN_FORMAT);
          }
        }
      }
    }

    sIMFLogger.log(Level.INFO, "OU Name checking starts.. isCsvImportSucces? " + isCsvImportSucces);
    if (isCsvImportSucces) {
      // OU names are checked against the delegated OUs when delegation is on and a map was found,
      // otherwise against the login's OU list.
      int OUNameHeaderIndex = getLdapNameIndex(headerVector, "OUName");
      if (OUNameHeaderIndex != -1) {
        out.log(Level.INFO, "OUName available in the csv.. going to check the authroization for given ou");
        sIMFLogger.log(Level.INFO, "OUName available in the csv.. going to check the authorization for given ou");
        ArrayList ouList = null;

        if (isOUDelegation && ouAndExcludeMap != null) {
          ouList = new ArrayList<String>(ouAndExcludeMap.keySet());
        } else {
          ouList = HelpdeskUtil.getOUList(domainName, loginId);
        }

        sIMFLogger.log(Level.FINE, "OU list details: " + ouList);
        // A null or empty OU list skips the check, which the log reports as every OU being
        // authorized.
        if (ouList != null && ouList.size() != 0) {
          String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
          // The first unauthorized OU and its row are reported with UNAUTHORIZED_OU_SPECIFIED.
          JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, valuesVectorlist, ouList, defaultDomainNamingContext, false, false, ouAndExcludeMap);
          boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
          if (!isAllOusAuthorized) {
            String ouName = OUNameAuthorizationDetails.getString("ouName");
            int rowIndex = OUNameAuthorizationDetails.getInt("rowIndex");
            String  error  = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName, rowIndex);
            setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
            isCsvImportSucces = false;
            errDetailsMap = new HashMap<>();
            errDetailsMap.put("ouName", ouName);
            errDetailsMap.put("row", rowIndex);
            sIMFLogger.log(Level.FINE, "OUNameAuthorizationDetails returned after checking isAuthorizedOUNames: " + OUNameAuthorizationDetails);
            sIMFLogger.log(Level.FINE, "is All OUs Authorized? " + isAllOusAuthorized + " .Adding error code 12 - " + "UNAUTHORIZED_OU_SPECIFIED (Given OU in csv is not authorized to technician).");
            robo.setErrorCodeValues(AutomationConstants.UNAUTHORIZED_OU_SPECIFIED, errDetailsMap);
            robo.addErrorCode(AutomationConstants.UNAUTHORIZED_OU_SPECIFIED);
          }
        } else {
          sIMFLogger.log(Level.INFO, "All OUs are authorized.... So no need for Authorization checking.");
        }
      }
    } else {
      out.log(Level.INFO, "Template Authorization check failures.. so skipped ouName authroization check");
      sIMFLogger.log(Level.INFO, "Template Authorization check failures.. so skipped ouName authroization check");
    }

    sIMFLogger.log(Level.INFO, "Member Of checking starts.. isCsvImportSucces? " + isCsvImportSucces);
    if (isCsvImportSucces) {
      // Groups in memberOf are checked for this login and action, honouring delegation; the first
      // excluded group and its row give EXCLUDED_GROUP_SPECIFIED.
      int memberOfHeaderIndex = getLdapNameIndex(headerVector, "memberOf");
      if (memberOfHeaderIndex != -1) {
        out.log(Level.INFO, "MemberOf attribute was provided in csv..");
        sIMFLogger.log(Level.INFO, "MemberOf attribute was provided in csv..");
        JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, valuesVectorlist, loginId, domainName, false, false, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, isOUDelegation, robo.getAuthObject());
        boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
        if (!isAllGroupsAuthorized) {
          String groupName = groupAuthorizationDetails.getString("groupName");
          int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
          String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName , rowIndex);
          setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
          isCsvImportSucces = false;
          errDetailsMap = new HashMap<>();
          errDetailsMap.put("groupName", groupName);
          errDetailsMap.put("row", rowIndex);
          sIMFLogger.log(Level.FINE, "groupAuthorizationDetails returned after checking isAuthorizedGroups: " + groupAuthorizationDetails);
          sIMFLogger.log(Level.FINE, "is All Groups Authorized? " + isAllGroupsAuthorized + " .Adding error code 13 - " + "EXCLUDED_GROUP_SPECIFIED (Group in memberOf attributes excluded for technician).");
          robo.setErrorCodeValues(AutomationConstants.EXCLUDED_GROUP_SPECIFIED, errDetailsMap);
          robo.addErrorCode(AutomationConstants.EXCLUDED_GROUP_SPECIFIED);
        }
      }
    }
    
    if (isCsvImportSucces) {
      // accountExpires values are checked against the date format of the template in use.
      int accountExpiresIndex = getLdapNameIndex(headerVector, "accountExpires");
      if (accountExpiresIndex != -1) {
        Long layoutId = null;
        ArrayList<HashMap> actionDetails = null;
        HashMap map = null;
        ArrayList<AdmpInput> inputDetailsListMap = null;
        // The template comes from the template input of the first action for a plain automation,
        // or from any instant task of the policy; when several match, the last one read wins.
        if (!robo.isPolicyBasedAutomation()) {
          actionDetails = robo.getActionDetailsList();
          map = actionDetails.get(0);
          inputDetailsListMap = (ArrayList<AdmpInput>) map.get("MultipleInputs");
          for (AdmpInput admpInput : inputDetailsListMap) {
            if (admpInput.getName().equalsIgnoreCase("template")) {
              layoutId = Long.valueOf(admpInput.getValue());
            }
          }
        } else {
          ArrayList<AdmpTaskSet> instantTaskList = robo.getMgmtPolicy().getInstantTaskList();
          for (AdmpTaskSet admpTaskSet : instantTaskList) {
            ArrayList<AdmpTask> admpTasks = admpTaskSet.getAdmpTaskList();
            for (AdmpTask admpTask : admpTasks) {
              inputDetailsListMap = admpTask.getInputList();
              for (AdmpInput admpInput : inputDetailsListMap) {
                if (admpInput.getName().equalsIgnoreCase("template")) {
                  layoutId = Long.valueOf(admpInput.getValue());
                }
              }
            }
          }
        }

        // "-" is used when no template was found or the template defines no format type.
        String formatType = "-";
        if (layoutId != null) {
          formatType = FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE", "FcAccountExpiresVals", layoutId);
          if (formatType == null || formatType.isEmpty()) {
            formatType = "-";
          }
        }
        // The first invalid accountExpires row is reported with ACCOUNT_EXPIRES_INVALID_DATA.
        JSONObject accountExpValidationDetails = FcLayoutAuth.isAccountExpiresValid(accountExpiresIndex, valuesVectorlist, rb, formatType);
        boolean isValid = accountExpValidationDetails.getBoolean("isAllValidValues");
        if (!isValid) {
          int rowIndex = accountExpValidationDetails.getInt("rowIndex");
          isCsvImportSucces = false;
          errDetailsMap = new HashMap<>();
          errDetailsMap.put("row", rowIndex);
          sIMFLogger.log(Level.FINE, "accountExpValidationDetails returned after checking : "+accountExpValidationDetails);
          sIMFLogger.log(Level.FINE, "is All values for accountExpires is valid? " + isValid + " .Adding error code 88 - " + "ACCOUNT_EXPIRES_INVALID_DATA (Account Expires value specified is inValid).");
          robo.setErrorCodeValues(AutomationConstants.ACCOUNT_EXPIRES_INVALID_DATA, errDetailsMap);
          robo.addErrorCode(AutomationConstants.ACCOUNT_EXPIRES_INVALID_DATA);

        }
      }
    }

    sIMFLogger.log(Level.INFO, "Member checking starts.. isCsvImportSucces? " + isCsvImportSucces);
    if (isCsvImportSucces) {
      // Members listed in member must be authorized for the request's auth object; the first
      // failure gives UNAUTHORIZED_OBJECT_DN_SPECIFIED.
      int memberIndex = getLdapNameIndex(headerVector, "member");
      if (memberIndex != -1) {
        out.log(Level.INFO, "Member attribute was provided in csv..");
        sIMFLogger.log(Level.INFO, "Member attribute was provided in csv..");
        JSONObject memberAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(memberIndex, valuesVectorlist, robo.getAuthObject(), false, loginId, isOUDelegation, AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
        boolean isAllMembersAuthorized = memberAuthorizationDetails.getBoolean("isAllMembersAuthorized");
        if (!isAllMembersAuthorized) {
          String memberName = memberAuthorizationDetails.getString("memberName");
          int rowIndex = memberAuthorizationDetails.getInt("rowIndex");
          String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.member_name_is_not_authorized"), memberName, rowIndex);
          setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
          isCsvImportSucces = false;
          errDetailsMap = new HashMap<>();
          errDetailsMap.put("memberName", memberName);
          errDetailsMap.put("row", rowIndex);
          sIMFLogger.log(Level.FINE, "memberAuthorizationDetails returned after checking isAuthorizedMember: " + memberAuthorizationDetails);
          sIMFLogger.log(Level.FINE, "is All Members Authorized? " + isAllMembersAuthorized + " .Adding error code 15 - " + "UNAUTHORIZED_OBJECT_DN_SPECIFIED (objects in attributeValue are not authorized for technician).");
          robo.setErrorCodeValues(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED, errDetailsMap);
          robo.addErrorCode(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED);
        }
      }
    }

    sIMFLogger.log(Level.INFO, "managedBy attribute checking starts.. isCsvImportSucces? " + isCsvImportSucces);
    if (isCsvImportSucces) {
      // managedBy uses the same member authorization check and error code as member.
      int managedByIndex = getLdapNameIndex(headerVector, "managedBy");
      if (managedByIndex != -1) {
        out.log(Level.INFO, "managedBy attribute was provided in csv..");
        sIMFLogger.log(Level.INFO, "managedBy attribute was provided in csv..");
        JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, valuesVectorlist, robo.getAuthObject(), false, loginId, isOUDelegation, AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
        boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
        if (!isAuthorized) {
          String memberName = managedByAuthorizationDetails.getString("memberName");
          int rowIndex = managedByAuthorizationDetails.getInt("rowIndex");
          String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.managedBy_name_is_not_authorized"),  memberName, rowIndex);
          setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
          isCsvImportSucces = false;
          errDetailsMap = new HashMap<>();
          errDetailsMap.put("memberName", memberName);
          errDetailsMap.put("row", rowIndex);
          sIMFLogger.log(Level.FINE, "managedByAuthorizationDetails returned after checking isAuthorizedMember: " + managedByAuthorizationDetails);
          sIMFLogger.log(Level.FINE, "is Authorized? " + isAuthorized + " .Adding error code 15 - " + "UNAUTHORIZED_OBJECT_DN_SPECIFIED (objects in attributeValue are not authorized for technician).");
          robo.setErrorCodeValues(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED, errDetailsMap);
          robo.addErrorCode(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED);         
        }
      }
    }

    sIMFLogger.log(Level.INFO, "Manager and other DN attributes check starts.. isCsvImportSucces? " + isCsvImportSucces);    
    if (isCsvImportSucces) {

      // Each of these user-valued headers found in the file is checked in turn; checking continues
      // through the list after a failure.
      String[] csvHeaders = { "manager", "authOrig", "unauthOrig", "altRecipient", "publicDelegates", "sendAs" };
      // The same table is passed for every header, so anything isAuthorizedUser stores in it is
      // seen by the later headers.
      Hashtable domainOUList = new Hashtable();
      for (int headers = 0; headers < csvHeaders.length; headers++) {
        int headerIndex = getLdapNameIndex(headerVector, csvHeaders[headers]);
        if (headerIndex != -1) {
          out.log(Level.INFO, csvHeaders[headers] + " attribute was provided in csv..");
          sIMFLogger.log(Level.INFO, csvHeaders[headers] + " attribute was provided in csv..");
             JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex, valuesVectorlist, robo.getAuthObject(), domainOUList, false ,loginId, ouAndExcludeMap);
          boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
          if (!isAllUsersAuthorized) {
            String userName = userAuthorizationDetails.getString("userName");
            int rowIndex = userAuthorizationDetails.getInt("rowIndex");
            String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.user_name_is_not_authorized"), userName , csvHeaders[headers], rowIndex);
            setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
            isCsvImportSucces = false;
            errDetailsMap = new HashMap<>();
            errDetailsMap.put("memberName", userName);
            errDetailsMap.put("row", rowIndex);
            sIMFLogger.log(Level.FINE, "userAuthorizationDetails returned after checking isAuthorizedUser: " + userAuthorizationDetails);
            sIMFLogger.log(Level.FINE, "is All Users Authorized? " + isAllUsersAuthorized + " .Adding error code 15 - " + "UNAUTHORIZED_OBJECT_DN_SPECIFIED (objects in attributeValue are not authorized for technician).");
            robo.setErrorCodeValues(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED, errDetailsMap);
            robo.addErrorCode(AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED);            
          }
        }
      }
    }
    
    if(isCsvImportSucces)
    {
      // Each boolean header is paired by index with its message key and error code.
      String [] csvHeaders = {"preventDeletion", "MFAEnabled"};
      String [] attributesErrorMsg = {"admp.mgmt.automation.robo.error_code.incorrect_prevent_deletion", "admp.mgmt.automation.robo.error_code.incorrect_enable_mfa"};
      int [] errorCodes = {AutomationConstants.INVALID_PREVENT_DELETION_VALUE, AutomationConstants.INVALID_MFA_ENABLED_VALUE};
      for (int headers = 0; headers < csvHeaders.length; headers++) {
        int headerIndex = getLdapNameIndex(headerVector, csvHeaders[headers]);
        if (headerIndex != -1) {
          out.log(Level.INFO, csvHeaders[headers] + " attribute was provided in csv..");
          sIMFLogger.log(Level.INFO, csvHeaders[headers] + " attribute was provided in csv..");
          // isValidBoolean returns -1 when a value in the column is not an accepted boolean; the
          // code for that header is then added.
          int isValid = FcLayoutAuth.isValidBoolean(valuesVectorlist, headerIndex);
          if(isValid == -1)
          {
            System.out.println("negative values updated");
            sIMFLogger.log(Level.INFO, "negative values updated");
            String error = rb.getString(attributesErrorMsg[headers]);
            setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString(attributesErrorMsg[headers]));
            isCsvImportSucces = false;
            sIMFLogger.log(Level.FINE, "INVALID_PREVENT_DELETION_VALUE (or) INVALID_MFA_ENABLED_VALUE provided. Adding error code 27 - Incorrect value specified for prevent deletion.");
            robo.addErrorCode(errorCodes[headers]);            
          }
        }
      }
    }
    

    sIMFLogger.log(Level.INFO, "returning isCsvImportSucces? " + isCsvImportSucces);
    // True only when every stage that ran passed.
    return isCsvImportSucces;
  }

  /**
   * Import the data to for request creation
   * @param robo
   * @param objectCreationId
   * @param dataObj
   * @param ldapHeaderVector
   * @param valuesVectorlist
   * @param loginId
   * @param rb
   * @param domainName
   * @param layoutId
   * @param templateCategoryId
   * @param attributeList 
   */
  private static boolean importDataForRequestCreation(ScheduledRequest robo, Long objectCreationId, DataObject dataObj, Vector ldapHeaderVector, ArrayList<Vector> valuesVectorlist, Long loginId, AdventNetResourceBundle rb, String domainName, Long layoutId, Long templateCategoryId, ArrayList<Hashtable> attributeList) {
    HashMap errDetailsMap = null;
    boolean isParsingDataSuccess = true;
    IMgmtListener iMgmtListener = null;
    // The template category names the listener class that stores the rows for request creation.
    Properties templateCategoryProp = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
    String className = (String) templateCategoryProp.get("LISTENER_CLASS_NAME");
    JSONObject currentCSVStatusObj = new JSONObject();
    boolean isRequestCreationSuccess = false;
    JSONObject errorDetailsObj = new JSONObject();
    try {
      // A templateName column lets each row pick its own template; each name is checked for
      // existence and for authorization, and both failures can be reported.
      int templateNameHeaderIndex = getLdapNameIndex(ldapHeaderVector, "templateName");
      /*first needs to check template is available or not*/
      boolean isAllTemplateAuthorised = true;
      boolean isTemplateNameHeaderAvailable = false;
      if (templateNameHeaderIndex != -1) {
        out.log(Level.INFO, "TemplateName available in the csv..Going to check the authorization for template");
        isTemplateNameHeaderAvailable = true;
        JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, valuesVectorlist, templateCategoryId, loginId, domainName, rb);
        if (layoutAuthorizationDetails.has("inValid")) {
          String templateName = layoutAuthorizationDetails.getString("templateName");
          int rowIndex = layoutAuthorizationDetails.getInt("rowIndex");
          String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_valid"), templateName, rowIndex);          
          setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
          isParsingDataSuccess = false;
          errDetailsMap = new HashMap<>();
          errDetailsMap.put("templateName", templateName);
          errDetailsMap.put("row", rowIndex);
          robo.setErrorCodeValues(AutomationConstants.INVALID_TEMPLATE_SPECIFIED, errDetailsMap);
          robo.addErrorCode(AutomationConstants.INVALID_TEMPLATE_SPECIFIED);
          isAllTemplateAuthorised = false;
        }
        if (layoutAuthorizationDetails.has("unAuthorized")) {
          String templateName = layoutAuthorizationDetails.getString("templateName");
          int rowIndex = layoutAuthorizationDetails.getInt("rowIndex");
          String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_authorized"), templateName, rowIndex);          
          setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
          isParsingDataSuccess = false;
          errDetailsMap = new HashMap<>();
          errDetailsMap.put("templateName", templateName);
          errDetailsMap.put("row", rowIndex);
          robo.setErrorCodeValues(AutomationConstants.UNAUTHORIZED_TEMPLATE_SPECIFIED, errDetailsMap);
          robo.addErrorCode(AutomationConstants.UNAUTHORIZED_TEMPLATE_SPECIFIED);
          isAllTemplateAuthorised = false;
        }
      }
      // Any template failure skips request creation, so the method returns false.
      if (isAllTemplateAuthorised) {
        iMgmtListener = (IMgmtListener) (Class.forName(className.trim())).newInstance();
        iMgmtListener.setIsAutoExecution(robo.isAutoExecution());
        // The listener gets an empty data object for directory objects it cannot map; whatever it
        // collects is copied to the request after the import.
        iMgmtListener.setUnMappedADObjects(CommonUtil.getPersistence().constructDataObject());  
        // The listener writes failure details into errorDetailsObj; the template header flag and
        // index tell it whether to read a template per row.
        isRequestCreationSuccess = iMgmtListener.importCSVDetailsForAutomation(objectCreationId, dataObj, errorDetailsObj, ldapHeaderVector, valuesVectorlist, loginId, rb, domainName, layoutId, isTemplateNameHeaderAvailable, templateNameHeaderIndex);
        if(robo != null)
          robo.setUnMappedADObj(iMgmtListener.getUnMappedADObjects());
        out.log(Level.INFO, "isCreateUserRequestSuccess " + isRequestCreationSuccess);
        if (isRequestCreationSuccess) {
          // Success appends a marker table holding isTemplateNameHeaderAvailable to attributeList;
          // the callers later scan attributeList for it to decide the template id.
          Hashtable<String, Boolean> props = new Hashtable();
          props.put("isTemplateNameHeaderAvailable", isTemplateNameHeaderAvailable);
          attributeList.add(props);
          isParsingDataSuccess = true;
        } else {
          isParsingDataSuccess = false;
          // Only the first entry of the errorMsg array is mapped to a code. For an object entry,
          // error takes precedence over errorMsg, and values becomes the ldapKey detail.
          if (errorDetailsObj.length() != 0) {
            out.log(Level.INFO, "Error while import DB in automation : " + errorDetailsObj.toString());
            JSONArray errorDetailsArray = errorDetailsObj.getJSONArray("errorMsg");
            String errorValues = "";
            if (errorDetailsArray != null && errorDetailsArray.length() > 0) {
              String errorMessage = "";
              Object value = errorDetailsArray.get(0);
              if (value instanceof JSONObject) {
                JSONObject errorObject = (JSONObject) value;
                if (errorObject.has("errorMsg")) {
                  errorMessage = (String) errorObject.get("errorMsg");
                }
                if (errorObject.has("error")) {
                  errorMessage = (String) errorObject.get("error");
                }
                if (errorObject.has("values")) {
                  errorValues = (String) errorObject.get("values");
                }
              } else if (value instanceof String) {
                errorMessage = value.toString();
              }
              // Known messages map to fixed codes; the hidden, read-only, not-authorized and
              // license cases also record the values and source type. A message containing
              // "database error" in any case gets the generic database code; anything else adds no
              // code.
              if (errorMessage.equalsIgnoreCase("Key LDAP name not found")) {
                robo.addErrorCode(AutomationConstants.KEYLDAPNAME_NOT_SPECIFIED_DB);
              } else if (errorMessage.equalsIgnoreCase("Object not exist")) {
                robo.addErrorCode(AutomationConstants.OBJECT_NOT_EXIST);
              } else if (errorMessage.equalsIgnoreCase("Attributes_hidden")) {
                errDetailsMap = new HashMap<>();
                errDetailsMap.put("ldapKey", errorValues);
                errDetailsMap.put("sourceType", robo.getDataSourceType());
                robo.setErrorCodeValues(AutomationConstants.IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES_CONFIG, errDetailsMap);
                robo.addErrorCode(AutomationConstants.IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES_CONFIG);
              } else if (errorMessage.equalsIgnoreCase("Read-Only")) {
                System.out.println("errorValues: " + errorValues);
                errDetailsMap = new HashMap<>();
                errDetailsMap.put("ldapKey", errorValues);
                errDetailsMap.put("sourceType", robo.getDataSourceType());
                robo.setErrorCodeValues(AutomationConstants.READ_ONLY_ATTRIB_UPDATED_CONFIG, errDetailsMap);
                robo.addErrorCode(AutomationConstants.READ_ONLY_ATTRIB_UPDATED_CONFIG);
              } else if (errorMessage.equalsIgnoreCase("Attributes_Not_Authorized")) {
                errDetailsMap = new HashMap<>();
                errDetailsMap.put("ldapKey", errorValues);
                errDetailsMap.put("sourceType", robo.getDataSourceType());
                robo.setErrorCodeValues(AutomationConstants.UNAUTHORIZED_ATTRIBUTE_SPECIFIED_CONFIG, errDetailsMap);
                robo.addErrorCode(AutomationConstants.UNAUTHORIZED_ATTRIBUTE_SPECIFIED_CONFIG);
              } else if (errorMessage.equalsIgnoreCase("o365LicError")) {
                errDetailsMap = new HashMap<>();
                errDetailsMap.put("ldapKey", errorValues);
                errDetailsMap.put("sourceType", robo.getDataSourceType());
                robo.setErrorCodeValues(AutomationConstants.O365_LICENSE_ERROR, errDetailsMap);
                robo.addErrorCode(AutomationConstants.O365_LICENSE_ERROR);
              } 
              else if (errorMessage.toLowerCase().contains("database error")) {
                robo.addErrorCode(AutomationConstants.GENERIC_DB_ERROR_CODE);
              }
            }
          } else {
            // With no listener details, EXCEP_IN_READING_DB is added only when no earlier error
            // exists, so a more specific code is kept.
            if(robo.getErrorCodeList().size() == 0)
              robo.addErrorCode(AutomationConstants.EXCEP_IN_READING_DB);
          }
          out.log(Level.INFO, "Automation USer Creation DB Import status failed ");
          valuesVectorlist = new ArrayList<Vector>();
        }
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while importing data for request creation. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return isParsingDataSuccess;
  }

  /**
   * Get Exchange Defaults details
   */
  public static Hashtable getExchangeDefaults(String domainName) {
    ArrayList mailServersList = new ArrayList();
    ArrayList mailBoxStoresList = new ArrayList();
    ArrayList mailServerDNs = new ArrayList();
    ArrayList mailBoxStoreDNs = new ArrayList();
    // Server and store lookups return lists whose second element holds the DNs; the first server's
    // DN is used to look up its mailbox stores.
    mailServersList = ExchangeHandler.getExchangeServers(domainName);
    if (mailServersList != null && !mailServersList.isEmpty()) {
      mailServerDNs = (ArrayList) mailServersList.get(1);
    }
    if (mailServerDNs != null && !mailServerDNs.isEmpty()) {
      mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, (String) mailServerDNs.get(0));
    } else {
      mailServerDNs = new ArrayList();
      // The string "0" is put in when no server DN was found, and the same rule applies to stores
      // below, so the result always has a value for those two keys.
      mailServerDNs.add("0");
    }
    if (mailBoxStoresList != null && !mailBoxStoresList.isEmpty()) {
      mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
    }
    if (mailBoxStoreDNs == null || mailBoxStoreDNs.isEmpty()) {
      mailBoxStoreDNs = new ArrayList();
      mailBoxStoreDNs.add("0");
    }
    ArrayList mailGroupsList = new ArrayList();
    ArrayList msExchAdminGroupDNList = new ArrayList();
    // Admin group DNs also come from the second element; an empty DN list is given the string "0".
    mailGroupsList = ExchangeUtil.getExchangeAdminGroups(domainName);
    if (!mailGroupsList.isEmpty()) {
      msExchAdminGroupDNList = (ArrayList) mailGroupsList.get(1);
      if (msExchAdminGroupDNList.isEmpty()) {
        msExchAdminGroupDNList = new ArrayList();
        msExchAdminGroupDNList.add("0");
      }
    }
    // The three defaults are the first DN of each list.
    Hashtable exchangeDefault = new Hashtable();
    exchangeDefault.put("MAIL_SERVER", mailServerDNs.get(0));
    exchangeDefault.put("MAIL_BOX_STORE", mailBoxStoreDNs.get(0));
    exchangeDefault.put("MS_EXCH_ADMIN_GROUP", msExchAdminGroupDNList.get(0));
    return exchangeDefault;
  }

  /**
   * Imports integration data for a schedule under a new object creation id and returns the
   * attribute list built on the way; the request's user creation id is left set only when the
   * import, or the report import for category 6, succeeded.
   */
  public static ArrayList<Hashtable> importDBAndGetUserCreationId(ScheduledRequest robo, Long loginId, Long templateId, Long templateCategoryId, Long integAdvncCriteriaId) {
    Long userCreationID = null;
    ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
    try {
      ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
      ArrayList customAttributesList = new ArrayList();
      DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
      Long objectCreationId = FcLayoutUpdateHandler.getNewObjectCreationId();
      // The template's domain wins; the request's domain is used when the template has none.
      String domainName = FcLayoutViewHandler.getLayoutDomainName(templateId);

      if (domainName == null) {
        domainName = robo.getDomainName();
      }
      Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
      Method getConfigMethod = className.getMethod("getConfigId", new Class[] { Long.class });
      Integer confId = (Integer) getConfigMethod.invoke(null, robo.getSchedulerId());
      // Fresh header and value containers are passed, so the rows come either from the source or
      // from the request's cache.
      boolean isDataImportSuccess = importDataFromSrc(integAdvncCriteriaId, robo.getSchedulerId(), attributeList, userDetailsList, objectCreationId, dataObj, loginId, domainName, templateId, templateCategoryId,
          new Vector(), new ArrayList(), robo);
      boolean isReportImpotSuccess = false;
      // Naming-conversion details recorded by checkAttributeFormats are processed for this
      // creation id before the result is checked.
      FcLayoutAuth.processObjectsErrorDetail(robo.getSchedulerId(), robo.getRequestAction(), objectCreationId, robo.isCreateTask(), robo.getObjectsErrorDetailJSON());
      // Category 6 also imports the objects from reports, into a fresh data object.
      if (templateCategoryId.longValue() == 6L) {
        dataObj = CommonUtil.getPersistence().constructDataObject();
        isReportImpotSuccess = importReports(robo, objectCreationId, dataObj, loginId, domainName, templateId, templateCategoryId);
      }

      if (isDataImportSuccess && !robo.isPolicyBasedAutomation()) {
        // Set before the mandatory check because checkMissingMandatoryAttributes reads the
        // creation id from the request.
        robo.setUserCreationId(objectCreationId);
        boolean isMissingInAllObjects;
        // An empty map means the check itself failed and is not treated as a missing attribute.
        HashMap mandatoryAttribStatus = checkMissingMandatoryAttributes(robo, loginId, templateId, templateCategoryId);
        if(mandatoryAttribStatus.size() > 0)
        {
          isMissingInAllObjects = (boolean) mandatoryAttribStatus.get("isMissingInAllObjects");
          if(isMissingInAllObjects)
          {
            HashSet mandatoryAttrib = (HashSet) mandatoryAttribStatus.get("mandatoryAttrib"); // missing mandatory ldapNames, if there are any
            robo.addErrorCode(AutomationConstants.MANDATORY_ATTRIB_MISSING);
            // Missing mandatory attributes in every object fail the import and clear the creation
            // id; the error code is added even when no attribute names were collected.
            if(mandatoryAttrib.size() > 0) //If there are missing mandatory fields then this block will be executed
            {
              HashMap errDetailsMap = new HashMap<>();
              errDetailsMap.put("ldapNames", mandatoryAttrib.toString());
              robo.setErrorCodeValues(AutomationConstants.MANDATORY_ATTRIB_MISSING, errDetailsMap);
              out.log(Level.INFO, "The following mandatory attributes are missing for some/all objects in data source: " + mandatoryAttrib);
              sIMFLogger.log(Level.INFO, "The following mandatory attributes are missing for some/all objects in data source: " + mandatoryAttrib);
              isDataImportSuccess = false;
              robo.setUserCreationId(null);
            }
            else
            {
              out.log(Level.INFO, "Mandatory attributes are missing for some/all objects in CSV");
              sIMFLogger.log(Level.INFO, "Mandatory attributes are missing for some/all objects in CSV");
            }
          }
        }
      }
            
      if (isDataImportSuccess || isReportImpotSuccess) {        
        Boolean isTemplateHeaderAvailable = false;
        // Looks for the marker table added by importDataForRequestCreation; if several exist, the
        // last one read decides.
        for(Hashtable props : attributeList) {
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key.equalsIgnoreCase("isTemplateNameHeaderAvailable")) {
                  isTemplateHeaderAvailable = (Boolean) props.get(key);
                }
            }
        }
        if (isTemplateHeaderAvailable) { //If the data comprises templateName header, setting layoutId to -1.
          templateId = -1L;
        }
        // Records the domain, the container shared by all imported objects and the template for
        // the creation id; getContainerName returns an empty string when the objects sit in
        // different containers.
        FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, getContainerName(getDataObjectFromBulkTable(objectCreationId)), templateId);
        robo.setUserCreationId(objectCreationId);
      } else {
        // Clears the creation id so no request is raised from this run.
        robo.setUserCreationId(null);
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while importing DB and get user creation Id. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return attributeList;
  }

  /**
   * Returns the management handler named by the template category, created through its static
   * getInstance; null when loading or the call fails.
   */
  public static IMgmtHandler getMgmtHandlerInstance(Long templateCategoryId) {
    IMgmtHandler iMgmtHandler = null;
    try {
      Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
      String className = (String) prop.get("MGMT_HANDLER_CLASS_NAME");
      Class mgmtHandlerClass = Class.forName(className);
      Method fn = mgmtHandlerClass.getMethod("getInstance");
      iMgmtHandler = (IMgmtHandler) fn.invoke(null);
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting Mgmt Handler Instance. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return iMgmtHandler;
  }

  /**
   * Checks the staged objects of the request's current creation id against the template's
   * mandatory fields and returns the missing LDAP names and whether every object lacks some field.
   */
  public static HashMap checkMissingMandatoryAttributes(ScheduledRequest robo, Long loginId, Long templateId, Long templateCategoryId) {
    HashMap ret = new HashMap<>();
    HashSet mandatoryAttrib = new HashSet<>();
    boolean isMissingInAllObjects = false;
    try {
      // getObjectDetails is reached by reflection and returns one entry per staged object, each
      // carrying its form data container.
      Class fcBulkExecuteFormFlowClass = Class.forName("com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow");
      Method getObjectDetailsfn = fcBulkExecuteFormFlowClass.getMethod("getObjectDetails",
          new Class[] { Long.class, Long.class, Long.class, String.class, Long.class, Long.class, Hashtable.class });
      // Callers must set the request's user creation id before calling; a null id reaches
      // getObjectDetails unchanged.
      Long objectCreationId = robo.getUserCreationId();

      String domainName = robo.getDomainName();

      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

      int startIndex = -1;
      boolean checkAuthorization = false;
      Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
      Long parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");

      // The default values for this login and domain are passed so the form data reflects what the
      // template would fill in.
      Hashtable dpValues = FcLayoutUtil.getDPValues(loginId, domainName, rb);

      JSONArray objectDetailsArray = (JSONArray) getObjectDetailsfn.invoke(null, templateId, objectCreationId, templateCategoryId, domainName, loginId, parentActionId, dpValues);
      int errorCount = 0;
      // A null handler makes the first loop pass throw, which ends the method with an empty map.
      IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
      for (int i = 0; i < objectDetailsArray.length(); i++) {
        JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
        FcFormDataContainer resultDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
        JSONArray errorMsgArr = new JSONArray();
        // Field attributes and values are brought up to date before the mandatory-field validation
        // reads them.
        iMgmtHandler.updateFieldsAttributes(resultDataContainer);
        iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
        FcValidation.isTemplateMandatoryFieldsFilled(templateCategoryId, resultDataContainer, errorMsgArr, rb);

        // Each object with at least one missing field is counted once; the LDAP names of all its
        // missing fields are added to the set.
        if (errorMsgArr.length() > 0) {
          errorCount++;
          for (int j = 0; j < errorMsgArr.length(); j++) {
            JSONObject errorMsgObj = errorMsgArr.getJSONObject(j);
            mandatoryAttrib.add(errorMsgObj.getString("errorLdapName"));
          }
        }
      }

      // True only when every object failed and there was at least one. Example: 3 objects with 3
      // failures gives true, 3 objects with 2 failures gives false.
      if (errorCount == objectDetailsArray.length() && errorCount > 0)
        isMissingInAllObjects = true;
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while doing check for missing mandatory attributes. Error message: " + e.getMessage());
      e.printStackTrace();
      // An empty map tells callers the check could not run; their size test then skips the
      // mandatory handling.
      return new HashMap<>();
    }

    ret.put("mandatoryAttrib", mandatoryAttrib);
    ret.put("isMissingInAllObjects", isMissingInAllObjects);
    return ret;
  }

  /**
   * Stages objects taken from the request's GUID list, or from its reports when it has none, for
   * request creation under the given creation id, using the report template category's listener.
   */
  public static boolean importReports(ScheduledRequest robo, Long objectCreationId, DataObject dataObj, Long loginId, String domainName, Long templateId, Long templateCategoryId) {
    boolean isRequestCreationSuccess = false;
    try {
      // The listener always comes from category 6, whatever category the caller passes.
      Properties templateCategoryProp = FcLayoutViewHandler.getTemplateCategoryDetails(6L);
      String className = (String) templateCategoryProp.get("LISTENER_CLASS_NAME");
      IMgmtListener iMgmtListener = (IMgmtListener) (Class.forName(className.trim())).newInstance();
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
      JSONObject errorDetailsObj = new JSONObject();

      Vector ldapHeaderVector = new Vector();
      ArrayList<Vector> valuesVectorlist = new ArrayList<Vector>();

      Vector valueVector = new Vector();
      ArrayList guidList = robo.getGUIDList() != null ? robo.getGUIDList() : RequestExecutionFlow.getGUIDListFromReports(robo);
      Vector<String> requiredUserPropVector = null;
      Properties ldapVsValue = new Properties();
      for (Object guid : guidList) {
        valueVector = new Vector();
        ldapVsValue = new Properties();
        ldapVsValue.setProperty("OBJECT_GUID", guid.toString());
        requiredUserPropVector = new Vector();
        requiredUserPropVector.add("OBJECT_GUID");
        // For other categories each row gets the object's GUID and DN, looked up in the directory
        // data for the domain; for category 6 the row holds the GUID only.
        if (templateCategoryId.longValue() != 6L) {
          requiredUserPropVector.add("DISTINGUISHED_NAME");
          Vector<String> userValues = UserHandler.getUserValueVectorFromAvailableAttribs(ldapVsValue, domainName, requiredUserPropVector);
          valueVector.addAll(userValues);
        } else {
          valueVector.add(guid.toString());
        }
        valuesVectorlist.add(valueVector);
      }
      // The header matches the row layout built above: objectGUID, then distinguishedName for
      // categories other than 6.
      ldapHeaderVector.add("objectGUID");
      if (templateCategoryId.longValue() != 6L) {
        ldapHeaderVector.add("distinguishedName");
      }

      iMgmtListener.setIsAutoExecution(robo.isAutoExecution());
      // No template column is used: false and -1 are passed for the template header flag and
      // index.
      isRequestCreationSuccess = iMgmtListener.importCSVDetailsForAutomation(objectCreationId, dataObj, errorDetailsObj, ldapHeaderVector, valuesVectorlist, loginId, rb, domainName, templateId, false, -1);
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while importing Reports. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return isRequestCreationSuccess;
  }

  /**
   * @param robo
   * @param loginId
   * @param templateId
   * @param csvFileLocation
   * @param templateCategoryId
   * @return
   */
  public static ArrayList<Hashtable> importCSVAndGetUserCreationId(ScheduledRequest robo, Long loginId, Long templateId, String csvFileLocation, Long templateCategoryId) {
    Long userCreationID = null;
    ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
    boolean isCSVImportSuccess=false;
    boolean isReportImportSuccess=false;
    try {
      ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
      ArrayList customAttributesList = new ArrayList();
      DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
      Long objectCreationId = FcLayoutUpdateHandler.getNewObjectCreationId();
      sIMFLogger.log(Level.INFO, "generated objectCreationId: " + objectCreationId);
      String domainName = "";
      // Domain choice: with no template domain the request's domain is used; a template in the
      // request's domain keeps both; a template in another domain is replaced by the category's
      // default layout and the request's domain is used.
      String templateDomainName = FcLayoutViewHandler.getLayoutDomainName(templateId);
      String automationDomainName=robo.getDomainName();
      if (templateDomainName == null) {
        domainName = robo.getDomainName();
      }
      else if(templateDomainName!=null && templateDomainName.equalsIgnoreCase(automationDomainName)){
          domainName=templateDomainName;
        }
        else{
            domainName=automationDomainName;
            templateId=FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        }
      // Import from CSV only when a CSV location is given
      if (!csvFileLocation.isEmpty()) {
        boolean isAppendedData_csv=robo.isAppendedData_csv();
        // Reads the file or folder; on failure the creation id on the request is cleared.
        isCSVImportSuccess = importCSVs(csvFileLocation, robo.getSchedulerId(), attributeList, userDetailsList, customAttributesList, objectCreationId, dataObj, loginId, domainName, templateId,isAppendedData_csv,templateCategoryId, robo);
        sIMFLogger.log(Level.INFO, "is CSV Successfully imported? " + isCSVImportSuccess);
        if(!isCSVImportSuccess)
        {
          sIMFLogger.log(Level.INFO, "As the import from csv is not successful, setting user creation id as null");
          robo.setUserCreationId(null);
        }
      }
      // Category 6 also stages objects from reports, using a fresh data object.
      if(templateCategoryId.longValue() == 6L){
        dataObj = CommonUtil.getPersistence().constructDataObject();
        isReportImportSuccess=importReports(robo,objectCreationId,dataObj,loginId,domainName,templateId,templateCategoryId);
        sIMFLogger.log(Level.INFO, "is Report Successfully imported? " + isReportImportSuccess);
        if(!isReportImportSuccess)
        {
          sIMFLogger.log(Level.INFO, "As the import from report is not successful, setting user creation id as null");
          robo.setUserCreationId(null);  
        }
      }
      // The creation id is set for a plain automation whose CSV import succeeded; the block below
      // sets it again whenever either import succeeded.
      if (isCSVImportSuccess && !robo.isPolicyBasedAutomation()){
           robo.setUserCreationId(objectCreationId);
      }
      // A templateName column forces the template id to -1 before the creation id details are
      // stored.
      if (isReportImportSuccess || isCSVImportSuccess) {
        Boolean isTemplateHeaderAvailable = false;
        for(Hashtable props : attributeList) {
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key.equalsIgnoreCase("isTemplateNameHeaderAvailable")) {
                  isTemplateHeaderAvailable = (Boolean) props.get(key);
                }
            }
        }
        if (isTemplateHeaderAvailable) {
          templateId = -1L;
        }
        FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, getContainerName(getDataObjectFromBulkTable(objectCreationId)), templateId);
        robo.setUserCreationId(objectCreationId);
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while importing CSV and set user creation Id. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return attributeList;
  }
  
  /**
   * Create User Request
   * 
   * @param robo
   * @param taskContext
   * @return
   */
  public static Long createAddUserRequest(ScheduledRequest robo, TaskContext taskContext) {
    Long requestId = null;
    try {
      HashMap actionInputsMap = robo.getActionInputs();

      // The template input must be numeric text; a missing or non-numeric value throws and no
      // request is made.
      Long templateId = Long.valueOf((String) actionInputsMap.get("template"));
      String csvLocation = (String) actionInputsMap.get("csvLocation");
      Long loginId = CommonUtil.ADMIN_LOGIN_ID;
      ArrayList customAttributesList = new ArrayList();
      ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
      ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
      boolean isAppendedData_csv=robo.isAppendedData_csv();
      // Passing a null creation id and data object means the CSV is only read and validated; no
      // staged objects are created here.
      importCSVs(csvLocation, robo.getRoboId(), attributeList, userDetailsList, customAttributesList,null,null, robo.getCreatedBy(), robo.getDomainName(), null,isAppendedData_csv,FcExecuteActionConstants.groupCreationTemplateCategoryId, robo);
      if (!userDetailsList.isEmpty()) {
        Hashtable<String, Object> templateDetails = UserTemplateHandler.getTemplateDetails(templateId);
        // The template's own domain is used, or the default domain when the template has none.
        String domainName = (String) templateDetails.get("TEMPLATE_DOMAIN_NAME");
        if (domainName == null) {
          domainName = DomainUtil.getDefaultDomain();
        }
        Hashtable exchangeDefault = getExchangeDefaults(domainName);

        // A new, empty user list is created in the domain's default container to receive the
        // imported users.
        Long userCreationID = setUserCreationID(robo, templateId, domainName);

        // Details are added to the new list first, then the template is applied to it together
        // with the mail defaults.
        AddUserHandler.getInstance().addUserDetailsList(userCreationID, userDetailsList, attributeList, customAttributesList);
        ApplyTemplateHandler.applyTemplate(userCreationID, attributeList, templateId, exchangeDefault, domainName, loginId);

        // Attribute ids joined with a trailing ';'. Example: ids 3 and 7 give "3;7;".
        String attributeListString = "";
        for (Hashtable hashtable : attributeList) {
          attributeListString = attributeListString + hashtable.get("ATTRIB_ID") + ";";
        }
        ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
        HashMap actionToPerform = new HashMap();
        actionToPerform.put("RequestAction", 21L);
        ArrayList<HashMap> multipleInputs = new ArrayList<HashMap>();
        HashMap singleInput = new HashMap();
        singleInput.put("VARIABLE_NAME", "attributeListString");
        singleInput.put("VALUE", attributeListString);
        singleInput.put("ISMULTIPLE", false);
        multipleInputs.add(singleInput);
        actionToPerform.put("MultipleInputs", multipleInputs);
        actionDetails.add(actionToPerform);


        robo.setUserCreationId(userCreationID);
        out.log(Level.INFO, "User Creation Request created,Request ID :" + requestId);
      } else {
        // An empty CSV produces no user list; only an audit message is set on the task context.
        taskContext.setAuditStatusMessage("admp.workflow.robo_requester.history.empty_csv_request_not_created");
        out.log(Level.INFO, "Empty CSV,Create User request not raised..");
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while creating add user request. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return requestId;
  }

  /**
   * Set User Creation ID
   * 
   * @param robo
   * @param templateId
   * @param domainName
   * @return
   */
  public static Long setUserCreationID(ScheduledRequest robo, Long templateId, String domainName) {
    Long userCreationID = null;
    // The creator's OU list decides the default container for the domain.
    ArrayList ouList = HelpdeskUtil.getOUList(domainName, robo.getCreatedBy());
    String defaultContainerName = UserMgmtUtil.getDefaultContainerName(DomainUtil.getDefaultNamingContext(domainName), ouList);
    Long defaultTemplate = 0L;
    // The list is created with an empty name and template 0, under the request's creator.
    userCreationID = AddUserHandler.getInstance().addNewUserList("", domainName, defaultContainerName, defaultTemplate, robo.getCreatedBy());
    return userCreationID;
  }

  /**
   * Import CSVs from the given file or directory location
   * 
   * @param location
   * @param roboId
   * @param attributeList
   * @param userDetailsList
   * @param customAttributesList
   * @param objectCreationId
   * @param dataObj
   * @param loginId
   * @param domainName
   * @param layoutId
   * @param isAppendedData_csv
   * @param templateCategoryId
   * @param robo
   * @return
   */
  public static boolean importCSVs(String location, Long roboId, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, ArrayList customAttributesList, Long objectCreationId, DataObject dataObj, Long loginId, String domainName, Long layoutId, boolean isAppendedData_csv, Long templateCategoryId, ScheduledRequest robo) {
    boolean isParsingDataSuccess = false;
    // With cached data the caller's lists are appended from the cache; a null creation id means
    // nothing more is needed and true is returned without reading the files again.
    if (robo != null && robo.isDataImported()) {
      out.log(Level.INFO, "CSV has already been imported for roboId: " + roboId + ", hence filling from cache.");
      sIMFLogger.log(Level.INFO, "CSV has already been imported for roboId: " + roboId + ", hence filling from cache.");
      attributeList.addAll((ArrayList) robo.getCSVProps("attributeList"));
      userDetailsList.addAll((ArrayList) robo.getCSVProps("userDetailsList"));
      customAttributesList.addAll((ArrayList) robo.getCSVProps("customAttributesList"));
      if(objectCreationId == null)
          return true; // without an objectCreationId the cached data is enough
    }
    try {
      // Only an existing path is checked further; otherwise FILE_NOT_FOUND is added and the result
      // stays false.
      if (SmbjUtil.isDiskEntryExists(location)) {
        // The extension test is exact: ".csv" and ".CSV" pass, while a mixed case such as ".Csv"
        // is not a CSV file here and leads to INVALID_FILE.
        if (SmbjUtil.isFile(location) && (location.endsWith(".csv") || location.endsWith(".CSV"))) {
          robo.setCurrentProcessingFileName(SmbjUtil.getFileName(location));
          isParsingDataSuccess = checkAndImport(location, attributeList, userDetailsList, customAttributesList, roboId, objectCreationId, dataObj, loginId, domainName, layoutId, isAppendedData_csv,
              templateCategoryId, robo);
        } else if (SmbjUtil.isDirectory(location)) {
          // For a folder the request is flagged as a CSV directory, which stops importUserDetails
          // from replacing the cached rows with one file's rows.
          robo.setIsCSVDirectory(Boolean.TRUE);
          boolean isCSVFileFound = false;
          ArrayList<String> fileList = SmbjUtil.getFilePathList(location);
          for (int i = 0; i < fileList.size(); i++) {
            String fileName = SmbjUtil.getFileName(fileList.get(i));
            robo.setCurrentProcessingFileName(fileName);
            // Each file after the first gets a fresh data object so files do not share staged
            // rows.
            if (i != 0)
              dataObj = CommonUtil.getPersistence().constructDataObject();
            if (fileName.endsWith(".csv") || fileName.endsWith(".CSV")) {
              isCSVFileFound = true;
              // The folder counts as a success when at least one of its CSV files imports.
              if (checkAndImport(fileList.get(i), attributeList, userDetailsList, customAttributesList, roboId, objectCreationId, dataObj, loginId, domainName, layoutId, isAppendedData_csv, templateCategoryId,
                  robo))
                isParsingDataSuccess = true;
            }
          }
          if (!isCSVFileFound)
            robo.addErrorCode(AutomationConstants.NO_FILE_FOUND_IN_DIRECTORY);// will be used to throw error code "No CSV file available in the given CSV directory of an Automation".
        } else {
          robo.addErrorCode(AutomationConstants.INVALID_FILE); // neither a CSV file nor a directory
        }
      } else {
        sIMFLogger.log(Level.INFO, "File not found or file location doesn't exists.");
        robo.addErrorCode(AutomationConstants.FILE_NOT_FOUND);
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while checking the file whether it is valid or not. Error message: " + e.getMessage());
      robo.addErrorCode(AutomationConstants.EXCEP_IN_FILE_VALIDATION);
      e.printStackTrace();
    }
    // The request is marked imported and its lists cached whatever the outcome, so a later call
    // with a null creation id reuses them.
    if (robo != null) {
      robo.setIsDataImported(Boolean.TRUE);
      robo.setCSVProp("attributeList", attributeList);
      robo.setCSVProp("userDetailsList", userDetailsList);
      robo.setCSVProp("customAttributesList", customAttributesList);
      robo.setCSVProp("objectCreationId", objectCreationId);
    }
    sIMFLogger.log(Level.INFO, "returning import CSVs status -> " + isParsingDataSuccess);
    return isParsingDataSuccess;
  }

  /**
   * Import multiple CSVs
   * 
   * @param location
   * @param attributeList
   * @param userDetailsList
   * @throws Exception 
   */

  public static void importCSVs(String location, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, ArrayList customAttributesList, AdventNetResourceBundle rb) throws Exception {

    try {
      
      boolean isExists = false;
      boolean isFile = false;
      boolean isDirectory = false;

      // UNC paths are tested through smbj, where anything that is not a folder is taken as a file;
      // local paths use java.io.File.
      if(SmbjUtil.isValidUNCPath(location, true)) {
          if (SmbjUtil.isDiskEntryExists(location)) {
              isExists = true;
          }
          if(SmbjUtil.isDirectory(location)) {
              isDirectory = true;
          }
          else {
              isFile = true;
          }
      }
      else {
          java.io.File file = new java.io.File(location);
          if(file.exists()) {
              isExists = true;
          }
          if(file.isFile()) {
              isFile = true;
          }
          if(file.isDirectory()) {
              isDirectory = true;
          }
      }

      // Each imported file is copied to the audit folder with no automation id, so the copy goes
      // under the timestamp folder only.
      if (isExists) {
        if (isFile) {
          // A file without a ".csv" or ".CSV" extension is reported with the same not-exists
          // message as a missing path.
          if ((location.endsWith(".csv") || location.endsWith(".CSV"))) {
            csvImport(location, attributeList, userDetailsList, customAttributesList, rb);
            saveImportedCSV(null, location);
          } else {
            throw new FileNotFoundException(rb.getString("admp.auto.create_auto.text.csv_file_does_not_exist"));
          }
        } else if(isDirectory) {
          boolean csvFileExist = false;
          // In a folder only CSV files are imported; a folder with none throws a not-found
          // message.
          ArrayList<String> fileList = SmbjUtil.getFilePathList(location);
          for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).endsWith(".csv") || fileList.get(i).endsWith(".CSV")) {
              csvImport(fileList.get(i), attributeList, userDetailsList, customAttributesList, rb);
              saveImportedCSV(null, fileList.get(i));
              csvFileExist = true;
            }
          }
          if (csvFileExist == false) {
            throw new FileNotFoundException(rb.getString("admp.auto.create_auto.text.csv_files_does_not_exist_in_directory"));
          }

        }
      } else {
        throw new FileNotFoundException(rb.getString("admp.auto.create_auto.text.csv_file_does_not_exist"));
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while importing CSVs. Error message: " + e.getMessage());
      e.printStackTrace();
      // Rethrown so the caller can show the localized message from the exception.
      throw e;
    }
  }

  /**
   * CSV Import
   * 
   * @param attributeList
   * @param userDetailsList
   * @param customAttributesList
   * @param rb
   * @return
   * @throws Exception
   */
  public static ArrayList<Hashtable> csvImport(String csvLocation, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, ArrayList customAttributesList, AdventNetResourceBundle rb)
      throws Exception {
    String domainName = "";
    try {
      // Always true here; it adds one to the line number in the error message below to account for
      // the header line.
      Boolean header = true;
      Integer headerSize = 0, vectorIndex = 0;
      Vector valuesVector = new Vector();
      Vector headerVector = new Vector();
      StringBuilder errorMessageBuilder = new StringBuilder();
      // The reader class is loaded by name and built from an InputStream and the resource bundle.
      Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CSVReader");

      InputStream fis = null;
      File smbFile = null;
      // UNC paths are read through the smbj share file, other paths as local files.
      if (SmbjUtil.isValidUNCPath(csvLocation, true)) {
          smbFile = SmbjUtil.getSmbJFile(csvLocation, "", false, false);
          fis = smbFile.getInputStream();
      }
      else {
          fis = new FileInputStream(csvLocation);
      }
      
      Constructor ct = classToInvoke.getConstructor(InputStream.class, AdventNetResourceBundle.class);

      FileReaderModel csvReader = (FileReaderModel) ct.newInstance(fis, rb);
      ArrayList<Vector> list = new ArrayList<Vector>();
      headerVector = new Vector();
      Vector headerCustomNameVector = new Vector();
      try {
        // The first line holds the user's column names; getLDAPHeaderFromCustomizedHeader maps
        // them to LDAP attribute names in the same order.
        headerCustomNameVector = csvReader.getAllFieldsInLine();
        headerVector = csvReader.getLDAPHeaderFromCustomizedHeader(headerCustomNameVector);
      } catch (Exception headerVectorException) {
        // End of file while reading the header leaves the header empty, which is reported just
        // below; any other error closes the reader and is rethrown.
        if (!(headerVectorException instanceof EOFException)) {
          csvReader.close();
          sIMFLogger.log(Level.SEVERE, "Exception! headerVectorException. Error message: " + headerVectorException.getMessage());
          throw headerVectorException;
        }
        csvReader.close();
      }

      // An empty header means the file had no usable first line.
      if (headerVector.isEmpty()) {
        throw (new Exception(rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows")));
      }
      try {
        // Reads data lines until the reader signals end of file.
        while (true) {
          valuesVector = csvReader.getAllFieldsInLine();
          list.add(valuesVector);
        }
      } catch (Exception valuesVectorException) {
        if (!(valuesVectorException instanceof EOFException)) {
          csvReader.close();
          sIMFLogger.log(Level.SEVERE, "Exception! valuesVectorException. Error message: " + valuesVectorException.getMessage());
          throw valuesVectorException;
        }
        csvReader.close();
      }
      // Failures while closing the stream or share file are ignored so the rows already read are
      // still processed.
      try {
    	fis.close();
        if(smbFile != null) {
            smbFile.close();
        }
      } catch (Exception e) {

      }

      // A header with no data rows is rejected with a message asking for both header and values.
      if (list.isEmpty()) {
        throw (new Exception(rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows")));
      }

      if (headerVector != null) {
        // Sorts each header into attributeList or customAttributesList; each attribute table is
        // given the column's original name under ALIAS before the duplicate check, so the same
        // attribute under two different aliases is added twice.
        ArrayList customAttributeHeader = new ArrayList();
        headerSize = headerVector.size();
        for (int hvitr = 0; hvitr < headerSize; hvitr++) {
          Object object = headerVector.get(hvitr);
          Hashtable attributesdetails = new Hashtable();
          // "First CSV row header must not be empty."
          if (object.toString() == "") {
            // A blank header stops the import with a localized message.
            throw (new Exception(rb.getString("client.csv.CSVUserAction.an_empty_header_is_detected_please_remove_the_empty_header_and_import_again")));
          }
          if (!object.toString().equalsIgnoreCase("removeMemberOf")) {
            attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", object);
          }

          if (!attributesdetails.isEmpty()) {
            attributesdetails.put("ALIAS", headerCustomNameVector.get(hvitr));
            Long modifyId = (Long) attributesdetails.get("MODIFY_ID");
            Long actionId = (Long) attributesdetails.get("ACTION_ID");
            // Below 16000 is a standard attribute. Above 16000, a custom attribute that is not
            // relational type 1 goes to attributeList unless its data handler type is 9, in which
            // case only its header name goes to customAttributesList; other headers there become
            // custom names.
            if (modifyId != null) {
              if (!attributeList.contains(attributesdetails) && modifyId < 16000) {
                attributeList.add(attributesdetails);
              } else if (modifyId > 16000) {
                Integer attribId = (Integer) attributesdetails.get("ATTRIB_ID");
                String ldapName = (String) attributesdetails.get("ATTRIB_LDAP_NAME");
                Integer relationalType = (Integer) attributesdetails.get("RELATIONAL_TYPE");
                Long dataHandlerType = (Long) attributesdetails.get("DATA_HANDLER_TYPE");
                if (AddUserHandler.getInstance().isCustomAttribute(attribId) && relationalType != 1 && !attributeList.contains(attributesdetails)) {
                  if (dataHandlerType.equals(9L)) {
                    if (!customAttributesList.contains(object)) {
                      customAttributesList.add(object);
                    }
                  } else {
                    attributeList.add(attributesdetails);
                  }
                } else if (!customAttributesList.contains(object) && !attributeList.contains(attributesdetails)) {
                  customAttributesList.add(object);
                }
              }
            } else if (modifyId == null) {
              // Without a MODIFY_ID, an ACTION_ID above 16000 follows the custom attribute test;
              // anything else is added once to attributeList.
              if (actionId != null && actionId > 16000) {
                Integer attribId = (Integer) attributesdetails.get("ATTRIB_ID");
                String ldapName = (String) attributesdetails.get("ATTRIB_LDAP_NAME");
                Integer relationalType = (Integer) attributesdetails.get("RELATIONAL_TYPE");
                if (AddUserHandler.getInstance().isCustomAttribute(attribId) && relationalType != 1 && !attributeList.contains(attributesdetails)) {
                  attributeList.add(attributesdetails);
                } else if (!customAttributesList.contains(object)) {
                  customAttributesList.add(object);
                }
              } else {
                if (!attributeList.contains(attributesdetails)) {
                    attributeList.add(attributesdetails);
                }
              } 
            }

          } else if (!customAttributesList.contains(object) && object.toString().matches("^[a-zA-Z][a-zA-Z0-9_]*$")) {
            // An unknown header becomes a custom attribute name only if it starts with a letter
            // followed by letters, digits or underscores. Example: emp_no1 is kept, 1st and e-mail
            // are not.
            customAttributesList.add(object);
          }
        }

      }

      // Converts each row into a table keyed by ATTRIB_COLUMN_NAME; columns named in
      // customAttributesList are skipped.
      for (Vector vector : list) {
        try {
          Hashtable userDetails = new Hashtable();
          ArrayList customList = new ArrayList();
          for (int i = 0; i < vector.size(); i++) {
            Object object = vector.get(i);
            String headerObject = (String) headerVector.get(i);
            if (!customAttributesList.contains(headerObject)) {

              for (Hashtable hashtable : attributeList) {
                String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                if (relationalType == 1) {
                  ArrayList l = new ArrayList();
                  String str = (String) object;
                  // Relational type 1 values are split on ';' unless it is preceded by a
                  // backslash, and the backslash stays in the piece. Example: a;b\;c gives a and
                  // b\;c.
                  String regex = "(?<!\\\\);";// split on ';' not preceded by a backslash
                  String[] multiValuesArray = str.split(regex);
                  for (String string : multiValuesArray) {
                    l.add(string);
                  }
                  if (ldapName.equalsIgnoreCase(headerObject)) {
                    userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), l);
                  }
                }
                else if (ldapName.equalsIgnoreCase(headerObject)) {
                  userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
                }
              }
            }
          }
          // Rows that matched no known attribute add nothing to userDetailsList.
          if (userDetails.size() > 0) {
            userDetailsList.add(userDetails);
          }
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
          vectorIndex = list.indexOf(vector);
          Integer vectorSize = vector.size();
          if (header) {
            vectorIndex = vectorIndex + 2;
          } else {
            vectorIndex = vectorIndex + 1;
          }
          sIMFLogger.log(Level.SEVERE, "Exception! "+ MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.valus_are_found_against_header"),vectorIndex, vectorSize, headerSize) + " Error message: " + arrayIndexOutOfBoundsException.getMessage());
          throw (new Exception(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.valus_are_found_against_header"),vectorIndex, vectorSize, headerSize)));
        }
      }
      // No usable row at all means the headers matched none of the object's LDAP names.
      if (userDetailsList.isEmpty()) {
        sIMFLogger.log(Level.SEVERE, "UserDetailsList was empty. Exception! "+ rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names"));
        throw (new Exception(rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names")));
      }
    } catch (Exception exception) {
      sIMFLogger.log(Level.SEVERE, "Exception occured during csv import. Error message: " + exception.getMessage());
      exception.printStackTrace();
      throw exception;
    }
    return userDetailsList;
  }

  /**
   * Check and import
   * 
   * @param storagePath
   * @param attributeList
   * @param userDetailsList
   * @param customAttributesList
   * @param roboId
   * @param objectCreationId
   * @param dataObj
   * @param loginId
   * @param domainName
   * @param layoutId
   * @param isAppendedData_csv
   * @param templateCategoryId
   * @return
   */
  private static boolean checkAndImport(String storagePath, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, ArrayList customAttributesList, Long roboId, Long objectCreationId,
      DataObject dataObj, Long loginId, String domainName, Long layoutId, boolean isAppendedData_csv, Long templateCategoryId, ScheduledRequest robo) {
    // The file's last-modified time and last line read for this automation; both are 0 when the
    // file was never imported.
    HashMap importedFileDetails = getImportedFileDetails(storagePath, roboId);
    sIMFLogger.log(Level.INFO, "Imported file details: " + importedFileDetails);
    Integer skipLines = (Integer) importedFileDetails.get("LINE_LAST_READ");
    Long lastModified = (Long) importedFileDetails.get("LAST_MODIFIED");
    boolean isCsvImportSuccess=false;
    // Outside appended-data mode the file is always read from its first data line.
    if (!isAppendedData_csv)
      skipLines = 0;
    
    // A request that already holds imported data and has a creation id reuses the cache, and
    // counts as success when rows came back; no file details are updated on this path.
    if (robo.isDataImported() && objectCreationId != null) {
      Integer linesRead = importUserDetails("csv", SmbjUtil.getPath(storagePath), attributeList, userDetailsList, customAttributesList, skipLines, objectCreationId, dataObj, loginId, domainName, layoutId,
          templateCategoryId, robo);
      if (linesRead != 0)
        isCsvImportSuccess = true;
    } else if (lastModified.equals(SmbjUtil.getLastModified(storagePath)) && isAppendedData_csv) {
      // In appended-data mode an unchanged last-modified time means there is nothing new to read,
      // so FILE_NOT_UPDATED is added and false is returned.
      sIMFLogger.log(Level.INFO, "There is no updates in the File from last automation runtime.");
      robo.addErrorCode(AutomationConstants.FILE_NOT_UPDATED);// will be used to throw error code "There is no updates in the File from last automation runtime".
    }
    else {
      // Full read; validation and request creation for the rows happen inside importUserDetails.
      Integer linesRead = importUserDetails("csv", SmbjUtil.getPath(storagePath), attributeList, userDetailsList, customAttributesList, skipLines, objectCreationId, dataObj, loginId, domainName, layoutId,
          templateCategoryId, robo);
      
      // The creation id is set only for the mandatory-field check and cleared again afterwards;
      // the callers set it for real later.
      if (!robo.isPolicyBasedAutomation()) {
        robo.setUserCreationId(objectCreationId);
        HashMap mandatoryAttribStatus = checkMissingMandatoryAttributes(robo, loginId, layoutId, templateCategoryId);
        if(mandatoryAttribStatus.size() > 0)
        {
          boolean isMissingInAllObjects = (boolean) mandatoryAttribStatus.get("isMissingInAllObjects");
          if(isMissingInAllObjects)
          {
            HashSet mandatoryAttrib =  (HashSet) mandatoryAttribStatus.get("mandatoryAttrib"); // missing mandatory ldapNames
            robo.addErrorCode(AutomationConstants.MANDATORY_ATTRIB_MISSING_IN_CSV);
            if(mandatoryAttrib.size() > 0) //If there are missing mandatory fields. this block will be executed
            {
              HashMap errDetailsMap = new HashMap<>();
              errDetailsMap.put("ldapNames", mandatoryAttrib.toString());
              robo.setErrorCodeValues(AutomationConstants.MANDATORY_ATTRIB_MISSING_IN_CSV, errDetailsMap);
              // Missing mandatory attributes in every row make this file count as read with no
              // lines, so the stored line count does not move past the rows.
              linesRead = 0;
            }
            else
            {
              out.log(Level.INFO, "Mandatory attributes are missing for some/all objects in CSV");
              sIMFLogger.log(Level.INFO, "Mandatory attributes are missing for some/all objects in CSV");
            }
          }   
        }
        robo.setUserCreationId(null);
      }
      
      if (linesRead != 0)
        isCsvImportSuccess = true;
      // Lines read so far in total. Example: 10 skipped and 5 read stores 15 for the next appended
      // run.
      Integer lineLastRead = linesRead + skipLines;
      // The line count and a copy of the file are saved even when no rows were read.
      updateImportedFileDetails(storagePath, roboId, lineLastRead);
      saveImportedCSV(roboId, storagePath);
    }
    return isCsvImportSuccess;
  }

  /**
   * Get imported file details
   * 
   * @param file
   * @param roboId
   * @return
   */
  public static HashMap getImportedFileDetails(java.io.File file, Long roboId) {
    // Looks up this file's saved import details for the automation; 0 and 0L are returned when no
    // row exists or the lookup fails.
    HashMap fileDetails = new HashMap();
    Integer lastRead = 0;
    Long lastModified = 0L;
    try {
      // The row is keyed by schedule id and file hash; java.io.File hashes its path, so renaming
      // or moving the file starts a new record.
      Integer hashCode = file.hashCode();
      Criteria crit = new Criteria(Column.getColumn("RoboImportDetails", "SCHEDULE_ID"), roboId, 0);
      crit = crit.and(new Criteria(Column.getColumn("RoboImportDetails", "HASH_CODE"), hashCode, 0));
      DataObject dataObject = CommonUtil.getPersistence().get("RoboImportDetails", crit);
      if (!dataObject.isEmpty()) {
        Row r = dataObject.getFirstRow("RoboImportDetails");
        lastModified = (Long) r.get("LAST_MODIFIED");
        lastRead = (Integer) r.get("LINE_LAST_READ");
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting imported file details. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    fileDetails.put("LAST_MODIFIED", lastModified);
    fileDetails.put("LINE_LAST_READ", lastRead);
    return fileDetails;
  }

  /*
   * Get Imported File Details
   * @param storagePath
   * @param roboId
   * @return
   */
  public static HashMap getImportedFileDetails(String storagePath, Long roboId) {
    HashMap fileDetails = new HashMap();
    Integer lastRead = 0;
    Long lastModified = 0L;
    try {
      // The string-path form hashes through SmbjUtil, so it only finds rows written with the same
      // hashing.
      Integer hashCode = SmbjUtil.getHashCode(storagePath);
      Criteria crit = new Criteria(Column.getColumn("RoboImportDetails", "SCHEDULE_ID"), roboId, 0);
      crit = crit.and(new Criteria(Column.getColumn("RoboImportDetails", "HASH_CODE"), hashCode, 0));
      DataObject dataObject = CommonUtil.getPersistence().get("RoboImportDetails", crit);
      if (!dataObject.isEmpty()) {
        Row r = dataObject.getFirstRow("RoboImportDetails");
        lastModified = (Long) r.get("LAST_MODIFIED");
        lastRead = (Integer) r.get("LINE_LAST_READ");
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting imported file details. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    fileDetails.put("LAST_MODIFIED", lastModified);
    fileDetails.put("LINE_LAST_READ", lastRead);
    return fileDetails;
  }

  /**
   * Update imported file details
   * 
   * @param storagePath
   * @param roboId
   * @param lineLastRead
   */
  private static void updateImportedFileDetails(String storagePath, Long roboId, Integer lineLastRead) {
    try {
      String filePath = SmbjUtil.getPath(storagePath);
      // Hash and last-modified come from SmbjUtil, matching what the string form of
      // getImportedFileDetails and checkAndImport compare against.
      Integer hashCode = SmbjUtil.getHashCode(storagePath);  
      Long lastModified = SmbjUtil.getLastModified(storagePath);
      Criteria crit = new Criteria(Column.getColumn("RoboImportDetails", "SCHEDULE_ID"), roboId, 0);
      crit = crit.and(new Criteria(Column.getColumn("RoboImportDetails", "HASH_CODE"), hashCode, 0));
      DataObject dataObject = CommonUtil.getPersistence().get("RoboImportDetails", crit);
      // Inserts a row on first import of the file for this automation; otherwise updates the first
      // matching row.
      if (dataObject.isEmpty()) {
        Row r = new Row("RoboImportDetails");
        r.set("FILE_PATH", filePath);
        r.set("SCHEDULE_ID", roboId);
        r.set("HASH_CODE", hashCode);
        r.set("LAST_MODIFIED", lastModified);
        r.set("LINE_LAST_READ", lineLastRead);
        dataObject.addRow(r);
      } else {
        Row r = dataObject.getFirstRow("RoboImportDetails");
        r.set("LAST_MODIFIED", lastModified);
        r.set("LINE_LAST_READ", lineLastRead);
        dataObject.updateRow(r);
      }
      // One update call persists either the new row or the changed one.
      CommonUtil.getPersistence().update(dataObject);
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while updating imported file details. Error message: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Update imported file details
   * 
   * @param file
   * @param roboId
   * @param lineLastRead
   */
  public static void updateImportedFileDetails(java.io.File file, Long roboId, Integer lineLastRead) {
    try {
      String filePath = file.getPath();
      // Uses the java.io.File hash and last-modified time, pairing with the File form of
      // getImportedFileDetails.
      Integer hashCode = file.hashCode();
      Criteria crit = new Criteria(Column.getColumn("RoboImportDetails", "SCHEDULE_ID"), roboId, 0);
      crit = crit.and(new Criteria(Column.getColumn("RoboImportDetails", "HASH_CODE"), hashCode, 0));
      DataObject dataObject = CommonUtil.getPersistence().get("RoboImportDetails", crit);
      if (dataObject.isEmpty()) {
        Row r = new Row("RoboImportDetails");
        r.set("FILE_PATH", filePath);
        r.set("SCHEDULE_ID", roboId);
        r.set("HASH_CODE", hashCode);
        r.set("LAST_MODIFIED", file.lastModified());
        r.set("LINE_LAST_READ", lineLastRead);
        dataObject.addRow(r);
      } else {
        Row r = dataObject.getFirstRow("RoboImportDetails");
        r.set("LAST_MODIFIED", file.lastModified());
        r.set("LINE_LAST_READ", lineLastRead);
        dataObject.updateRow(r);
      }
      CommonUtil.getPersistence().update(dataObject);
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while updating imported file details. Error message: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Save Imported CSV
   * @param roboId
   * @param csvFile
   */
  public static void saveImportedCSV(Long roboId, java.io.File csvFile) {
    // Copies an imported file under the audit Robo_Requesters folder, in a subfolder named for the
    // automation when an id is given, and then a timestamp subfolder.
    String roboName = null;
    Long time = System.currentTimeMillis();
    Date date = new Date(time);
    // The pattern gives day, short month name, year and a 12-hour time with no AM/PM marker.
    String dateFormat = "ddMMMyyyy_hh_mm_ss";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
    String formattedTime = simpleDateFormat.format(date);
    String storagePath = ".." + java.io.File.separator + "audit-data" + java.io.File.separator + "audit" + java.io.File.separator + "Robo_Requesters";
    if (roboId != null) {
      roboName = ScheduledMgmtUtil.getAutomationName(roboId);
      // Spaces are removed from the automation name so it can be used as a folder name.
      roboName = roboName.replaceAll(" ", "");
      storagePath = storagePath + java.io.File.separator + roboName + java.io.File.separator + formattedTime;
    } else {
      storagePath = storagePath + java.io.File.separator + formattedTime;
    }
    java.io.File f = new java.io.File(storagePath);
    // Missing parent folders are created before the copy.
    if (!f.exists()) {
      f.mkdirs();
    }
    FileManager.copyFile(csvFile, new java.io.File(storagePath, csvFile.getName()));
  }

  /**
   * Save Imported CSV
   * @param roboId
   * @param location
   */
  public static void saveImportedCSV(Long roboId, String location) {
    // Same layout as the File form, with special folder characters also replaced in the automation
    // name.
    String roboName = null;
    Long time = System.currentTimeMillis();
    Date date = new Date(time);
    String dateFormat = "ddMMMyyyy_hh_mm_ss";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
    String formattedTime = simpleDateFormat.format(date);
    String storagePath = ".." + java.io.File.separator + "audit-data" + java.io.File.separator + "audit" + java.io.File.separator + "Robo_Requesters";
    if (roboId != null) {
      roboName = ScheduledMgmtUtil.getAutomationName(roboId);
      roboName = CommonUtil.replaceFolderSplChars(roboName);
      roboName = roboName.replaceAll(" ", "");
      storagePath = storagePath + java.io.File.separator + roboName + java.io.File.separator + formattedTime;
    } else {
      storagePath = storagePath + java.io.File.separator + formattedTime;
    }
    java.io.File f = new java.io.File(storagePath);
    if (!f.exists()) {
      f.mkdirs();
    }
    // Share paths are copied through smbj into the audit folder; local paths with FileManager.
    if (SmbjUtil.isValidUNCPath(location, true)) {
        SmbjUtil.remoteCopyToLocal(location, storagePath);
    } else {
        java.io.File csvFile = new java.io.File(location);
        FileManager.copyFile(csvFile, new java.io.File(storagePath, csvFile.getName()));
    }        
  }
  
   
  /**
   * Get LDAP Name Index
   */
  public static int getLdapNameIndex(Vector vector, String ldapName) {
    // Case-insensitive scan that returns the first matching column. Example: header [mail,
    // MemberOf] with memberOf gives 1; no match gives -1.
    for (int i = 0; i < vector.size(); i++) {
      Object object = vector.get(i);
      if (object.toString().equalsIgnoreCase(ldapName))
        return i;
    }
    return -1;
  }
  
  /**
   * Marks a status object as failed and stores the message array and extra text; a later failure
   * overwrites an earlier one, so the last stage to fail is what remains.
   */
  public static void setCsvImportErrroMsg(JSONObject CSVStatusObj, JSONArray errorMsgArray, String extraInfo) {
    try {
      CSVStatusObj.put("status", false);
      CSVStatusObj.put("errorMsg", errorMsgArray);
      CSVStatusObj.put("extraInfo", extraInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  

  /**
   * Import Data From external source type
   * @param integAdvncCriteriaId
   * @param roboId
   * @param attributeList
   * @param userDetailsList
   * @param customAttributesList
   * @param objectCreationId
   * @param dataObj
   * @param loginId
   * @param domainName
   * @param layoutId
   * @param isAppendedData_csv
   * @param templateCategoryId
   * @return True of false
   */
  public static boolean importExternalSourceData(String integAdvncCriteriaId, Long roboId, ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, ArrayList customAttributesList, Long objectCreationId, DataObject dataObj, Long loginId, String domainName, Long layoutId, boolean isAppendedData_csv, Long templateCategoryId, ScheduledRequest robo) {
    // Any type other than "CSV" makes importUserDetails read through importDataFromSrc.
    String sourceDataType = "ExternalSource";
    boolean isParsingDataSuccess = false;
    // The criteria id goes in as the location; null is passed for both skip lines and creation id,
    // so only reading and validation run, whatever creation id the caller supplied.
    int linesRead = importUserDetails(sourceDataType, integAdvncCriteriaId, attributeList, userDetailsList, customAttributesList, null, null, dataObj, loginId, domainName, layoutId,
        templateCategoryId, robo);
    // Success means at least one row survived the checks.
    if (linesRead > 0) {
      isParsingDataSuccess = true;
    }
    return isParsingDataSuccess;

  }

  /**
   * Loads the staged object rows for a creation id together with their container values; returns
   * null when the query fails.
   */
  public static DataObject getDataObjectFromBulkTable(Long objectCreationId) {
    DataObject dataObj = null;
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
      // Container values are joined by OBJECT_INDEX_ID and filtered to OBJECT_INDEX_TYPE 2.
      query.addJoin(new Join("FcBulkObjectIndexDetails", "FcBulkUserSelectContainerVals", new String[] { "OBJECT_INDEX_ID" }, new String[] { "OBJECT_INDEX_ID" }, 1));
      Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
      criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"), 2, 0));
      query.setCriteria(criteria);
      query.addSelectColumn(Column.getColumn(null, "*"));
      dataObj = CommonUtil.getPersistence().get(query);
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting dataObject from bulk table. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return dataObj;
  }

  /**
   * Returns the container shared by all rows, an empty string when they differ, or null when there
   * are no rows.
   */
  public static String getContainerName(DataObject dataObj) {
    String containerName = null;
    try {
      if (dataObj != null && dataObj.containsTable("FcBulkUserSelectContainerVals")) {
        Iterator itr = dataObj.getRows("FcBulkUserSelectContainerVals");
        while (itr.hasNext()) {
          Row row = (Row) itr.next();
          String current_obj_ou = (String) row.get("OU_NAME");
          // Example: OU values A, a, A give A, as matches ignore case and the last one seen is
          // kept; A, B, A give an empty string, which then stays empty.
          if (containerName == null) {
            containerName = current_obj_ou;
          } else if (containerName.equalsIgnoreCase(current_obj_ou)) {
            containerName = current_obj_ou;
          } else {
            containerName = "";
          }
        }
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting container name. Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return containerName;
  }

  /**
   * <p>
   * Removing the unChecked Attributes before proceeding further
   * </p>
   * @param valuesVectorlist
   * @param headerVector
   * @param modifyAttributeNameList
   */
  private static void removeUnCheckedModifyattributes(ArrayList<Vector> valuesVectorlist, Vector headerVector, Hashtable modifyAttributeNameList) {
    // Removes every header column, and the same positions in every row, that is not among the
    // selected modify attributes.
    HashSet modifyAttributes = new HashSet();
    ArrayList<Integer> tobeRemoveIndexList;
    // Standard selections and selected values are joined with ';' when both are set and mapped to
    // LDAP names; all names are lower-cased for comparison.
    if (!(modifyAttributeNameList.get("validSelected").equals("")) || !(modifyAttributeNameList.get("validSelectedValues").equals(""))) {
      String selectedAttributes = (modifyAttributeNameList.get("validSelected")).toString();
      if ((!(modifyAttributeNameList.get("validSelected").equals(""))) && (!(modifyAttributeNameList.get("validSelectedValues").equals(""))))
        selectedAttributes = selectedAttributes + ';';
      selectedAttributes = selectedAttributes + (modifyAttributeNameList.get("validSelectedValues")).toString();
      String[] validSelectedValues = selectedAttributes.split(";");
      ArrayList<String> tempModifyAttributes = new ArrayList<String>();
      tempModifyAttributes = ReportAttributesUtil.getAttributeNameList(validSelectedValues, "ATTRIB_LDAP_NAME");
      for (String temp : tempModifyAttributes) {
        modifyAttributes.add(temp.toLowerCase());
      }
    }
    // Custom selections are lower-cased, and accountstatus is matched as userAccountControl.
    if (!(modifyAttributeNameList.get("customSelected").equals(""))) {
      String[] customSelected = ((modifyAttributeNameList.get("customSelected")).toString().split(";"));
      for (int i = 0; i < customSelected.length; i++) {
        customSelected[i] = customSelected[i].toLowerCase();
        if (customSelected[i].equalsIgnoreCase("accountstatus"))
          customSelected[i] = "userAccountControl".toLowerCase();
      }
      Collections.addAll(modifyAttributes, customSelected);
    }

    // Columns are removed only when the header has more entries than the selection; with an equal
    // or smaller header nothing is removed, even if some header is unselected.
    if (headerVector.size() > modifyAttributes.size()) {
      tobeRemoveIndexList = new ArrayList<Integer>();
      // The iterator removes from the caller's header in place, while indx keeps counting original
      // positions so the row indexes match. Example: header [mail, title, sn] with selection
      // {mail, sn} removes index 1.
      Iterator<String> itr = headerVector.iterator();
      int indx = 0;
      while (itr.hasNext()) {// removal is independent of the order of the selected attributes
        String headerColName = itr.next().toLowerCase();
        if (!(modifyAttributes.contains(headerColName))) {
          tobeRemoveIndexList.add(indx);
          itr.remove();
        }
        indx++;
      }

      for (int vectorIndx = 0; vectorIndx < valuesVectorlist.size(); vectorIndx++) {
        Vector currentUserValuesVector = valuesVectorlist.get(vectorIndx);
        Vector updatedValuesVector = new Vector();
        for (int index = 0; index < currentUserValuesVector.size(); index++) {
          // Each row is rebuilt without the removed positions and put back at the same list index.
          if (!tobeRemoveIndexList.contains(index)) {
            updatedValuesVector.add(currentUserValuesVector.get(index));
          }
        }
        valuesVectorlist.set(vectorIndx, updatedValuesVector);
      }
    }
  }

  /**
   * <br>
   * 
   * <pre>
   * Compares the objectGUID field or the key ldap name field against the given GUID list
   * to see whether the object is authorized for the considered action.
   * Values of unauthorized objects are removed.
   * </pre>
   * 
   * @param headerVector
   * @param valuesVectors
   * @param domainName
   * @param guidList
   */
  private static void filterAuthorizedObject(Vector headerVector, ArrayList<Vector> valuesVectors, String domainName, ArrayList guidList) {
    // With an objectGUID column, rows are kept only when their GUID is in the list; otherwise a
    // key attribute is used to look up GUIDs.
    int objectGuidHeaderIndex = getLdapNameIndex(headerVector, "objectGUID");
    if (objectGuidHeaderIndex == -1) {
      try {
        int keyLdapheaderIndex = -1;
        String keyLdapColumnName = null, keyLdapName = null;
        int chunk = 250;
        // Key names are tried in the order of AutomationConstants.keyLdapNames, and the first one
        // present in the header is used.
        for (int i = 0; i < AutomationConstants.keyLdapNames.length; i++) {
          for (int k = 0; k < headerVector.size(); k++) {
            if (headerVector.get(k).toString().equalsIgnoreCase(AutomationConstants.keyLdapNames[i])) {
              keyLdapheaderIndex = k;
              keyLdapColumnName = AutomationConstants.keyColumnNames[i];
              keyLdapName = AutomationConstants.keyLdapNames[i];
              break;
            }
          }

          if (keyLdapName != null) {
            break;
          }
        }
        // With no key column nothing can be matched, so every row is removed.
        if (keyLdapheaderIndex == -1) {
          valuesVectors.clear();
          return;
        }

        String tableName = "ADSMUserGeneralDetails";
        ArrayList<String> keyLdapValueList = new ArrayList<>(valuesVectors.size());
        for (Vector vector : valuesVectors) {
          String keyLdapValue = vector.get(keyLdapheaderIndex).toString();
          keyLdapValueList.add(keyLdapValue);
        }

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        if (!keyLdapValueList.isEmpty()) {
          String[] keyLdapValueListArray = keyLdapValueList.toArray(new String[keyLdapValueList.size()]);
          // Key values are queried 250 at a time. Example: 600 values run three queries of 250,
          // 250 and 100.
          for (int i = 0; i < keyLdapValueListArray.length; i += chunk) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

            String[] chunkArray = Arrays.copyOfRange(keyLdapValueListArray, i, Math.min(keyLdapValueListArray.length, i + chunk));

            Criteria crit = new Criteria(Column.getColumn(tableName, keyLdapColumnName), chunkArray, 8, false);
            crit = crit.and(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            // Only live rows (IS_DELETED equal to 1) are looked up.
            crit = crit.and(Column.getColumn(tableName, "IS_DELETED"), 1, 0);

            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, keyLdapColumnName));

            DataObject dObj = CommonUtil.getPersistence().get(query);

            dataObj.append(dObj);

          }

          // If no key value is found in the domain, every row is removed.
          if (dataObj.isEmpty()) {
            valuesVectors.clear();
            return;
          }
          for (int i = 0; i < valuesVectors.size(); i++) {
            Vector valuesVector = valuesVectors.get(i);
            String keyLdapValue = valuesVector.get(keyLdapheaderIndex).toString();
            if (keyLdapValue != null && !keyLdapValue.isEmpty()) {
              // A row whose key value is not found is kept; only rows found with a GUID outside
              // the list are removed, and rows with an empty key are also kept.
              Row row = dataObj.getRow(tableName, new Criteria(new Column(tableName, keyLdapColumnName), keyLdapValue, 0));
              if (row != null) {
                String objectGuid = (String) row.get("OBJECT_GUID");
                if (!guidList.contains(objectGuid)) {
                  // Decrementing i after removal keeps the next row from being skipped.
                  valuesVectors.remove(i--);
                }
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure removes every row.
        valuesVectors.clear();
      }
    } else {
      // Same GUID check on the file's own objectGUID column.
      for (int i = 0; i < valuesVectors.size(); i++) {
        Vector valuesVector = valuesVectors.get(i);
        String objectGuid = valuesVector.get(objectGuidHeaderIndex).toString();
        if (!guidList.contains(objectGuid)) {
          valuesVectors.remove(i--);
        }
      }
    }
  }

  /**
   * Registered external sources are enabled only if ADMPAPIUtil reports the app integration as
   * enabled; names that are not registered count as enabled, and any failure counts as disabled.
   */
  private static boolean isIntegrationEnabledForDatasource(String datasource)
  {
    boolean isEnabled=false;
    try{
      Class className1= Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
      Method getExternalSourceMethod = className1.getMethod("getExternalSources", new Class[] {});
      ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);
      if(externalSource!=null && externalSource.contains(datasource)){
        Class admpAPIUtilName= Class.forName("com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil");
        Method isAppIntegrationEnabledMethod=admpAPIUtilName.getMethod("isAppIntegrationEnabled", new Class[] {String.class});
        isEnabled=(boolean)isAppIntegrationEnabledMethod.invoke(null,new Object[] {datasource});
      
      }
      else
      {
        isEnabled=true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return isEnabled;
    
  }
}
