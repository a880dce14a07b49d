/*
 * Collects static helpers used across the product: session lookups, reading list-valued directory
 * properties, build and migration version checks, key/value settings in the SystemParams table,
 * size and time formatting, string escaping and decoding, network and port probes, directory
 * creation, and cleanup of interrupted backups. Most database helpers build one select, update or
 * delete query on a single table and run it through CommonUtil.getPersistence() or DataAccess.
 * Most of them catch every exception and fall back to null, false, zero or an empty string, so
 * callers get defaults rather than errors. The only mutable shared state is the static is32Bit
 * cache. clearInterruptedBackup ends by calling updateBackupStat, which uses getDomainId and
 * getOperationIdDO, so the stored latest and oldest backup ids are recomputed after interrupted
 * backups are removed.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.patch.MigrationConstants;
import com.calvodex.rmp.patch.PatchManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONObject;

public class GeneralUtil {

  /**
   * to avoid multiple executions
   */
  public static Boolean is32Bit = null;
    /**
     * Gets the logged in user.
     * 
     * @param request the request
     * @return the logged in user
     */
    public static String getLoggedInUser(HttpServletRequest request) {
        // getSession() creates a session when the request has none. If LOGIN_NAME is not set,
        // toString on the null attribute throws a NullPointerException, which is not caught here.
        return request.getSession().getAttribute("LOGIN_NAME").toString();
    }
    
    /**
     * Gets the session id.
     * 
     * @param request the request
     * @return the session id
     */
    public static String getSessionId(HttpServletRequest request) {
        // getSession() is called without false, so a request with no session gets a new one and
        // the id returned is that new session's id.
        return request.getSession().getId();
    }
    
    /**
     * Checks if is masked.
     * 
     * @param typeMask the type mask
     * @param typeMasks the type masks
     * @return the boolean
     */
    public static Boolean isMasked(Long typeMask, Long typeMasks) {
        // True when the two masks share any set bit. For example, typeMask 4 and typeMasks 6 give
        // 6 & 4 = 4, so the result is true; 4 and 3 give 0, so it is false. Both arguments are
        // unboxed, so a null Long throws.
        return (typeMasks&typeMask)!=0;
    }
    
    /**
     * Gets the AD property.
     * 
     * @param prop the prop
     * @param propertyName the property name
     * @return the AD property
     */
    public static String getADProperty (Properties prop,String propertyName) {
        // Directory properties here keep each value as an ArrayList, and only its first element is
        // returned. A missing key yields the empty string rather than null.
        String propertyVal="";
            if(prop.containsKey(propertyName)) {
            // If the key is present but its list is empty, get(0) throws
            // IndexOutOfBoundsException. A non-String first element throws ClassCastException.
            // Neither is caught.
            propertyVal=(String) ((ArrayList)prop.get(propertyName)).get(0);
            }
        return propertyVal;
    }
    
    public static String getI18NValueWithParams(String value, String... args){
        // Replaces each numbered placeholder with the argument at that index. For example,
        // "Deleted {0} of {1}" with "3" and "5" becomes "Deleted 3 of 5". A placeholder with no
        // matching argument stays as written, and a null argument makes replace throw.
        for(int i=0; i< args.length; i++){
            value = value.replace("{"+i+"}", args[i]);
        }
        return value;
    }
    
    /**
     * Gets the string as array list.
     * 
     * @param attribute the attribute
     * @return the string as array list
     */
    public static ArrayList getStringAsArrayList(String attribute) {
        ArrayList<String> temp = new ArrayList<>();
        // Unlike getArrayList, a null attribute gives null instead of a list holding null.
        if(attribute!=null) {
            temp.add(attribute);
            return temp;
        }
        return null;
    }
    
    /**
     * Gets the byte array AD property.
     * 
     * @param prop the prop
     * @param propertyName the property name
     * @return the byte array AD property
     */
    public static Byte[] getByteArrayADProperty (Properties prop,String propertyName) {
        Byte[] propertyVal=null;
            // Uses the same first-element rule as getADProperty, but a missing key yields null
            // instead of an empty value.
            if(prop.containsKey(propertyName)) {
                propertyVal=(Byte[]) ((ArrayList)prop.get(propertyName)).get(0);
            }
        return propertyVal;
    }
    
    
    /**
     * Gets the bool AD property.
     * 
     * @param prop the prop
     * @param propertyName the property name
     * @return the bool AD property
     */
    public static Boolean getBoolADProperty (Properties prop,String propertyName) {
        // A missing key defaults to false, so callers cannot tell an absent attribute from an
        // explicit false.
        Boolean propertyVal = false;
            // Properties.containsKey checks keys, not values. It asks whether propertyName is
            // present as a key.
            if(prop.containsKey(propertyName)) {
                propertyVal=(Boolean) ((ArrayList)prop.get(propertyName)).get(0);
            }
        return propertyVal;
    }
    
    public static boolean isRMPIntegratedToADMP() {
    
      // Boolean.parseBoolean is true only for the text "true" in any letter case. An unset system
      // property therefore reads as not integrated.
      return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_ADMP"));   
    }
    
    public static boolean isRMPIntegratedToADAP() {
    
      // Follows the same parsing rule as isRMPIntegratedToADMP, read from its own system property.
      return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_ADAP"));   
    }
    
    public static String getIntegrationParam(String param, String defaultValue) throws Exception {
      
       // Outside both integration modes the table is never queried and the default is returned.
       // Inside them, the default is returned only when no row has this PARAM_NAME.
       if(isRMPIntegratedToADMP() || isRMPIntegratedToADAP()) {
        
         Criteria paramCriteria = new Criteria(Column.getColumn("RMPIntegrationParams", "PARAM_NAME"), param, 
                                               QueryConstants.EQUAL);
         DataObject dataObject = CommonUtil.getPersistence().get("RMPIntegrationParams", paramCriteria);
         
         if(!dataObject.isEmpty()) {
           
           // When several rows share the name, only the row that getRow hands back is used.
           Row oldRow = dataObject.getRow("RMPIntegrationParams");
           return (String)oldRow.get("PARAM_VALUE");
         }
      }
       
       return defaultValue;
    }
    
    /**
     * Gets the parent guid.
     * 
     * @param prop the prop
     * @param ouNam the ou nam
     * @param domainId the domain id
     * @return the parent guid
     */
    public static UUID getParentGuid(Properties prop, String ouNam, Long domainId, BackupImpl backupImpl) throws DataAccessException {
       
        try {
            // substring(1, length-1) drops the first and last character before parsing, so a value
            // wrapped in braces parses as a plain UUID. Without a parentGUID entry, the GUID is
            // looked up from the OU name through LinkedAttributesUtil instead.
            if(prop.containsKey("parentGUID")) {
                String temp=(String) ((ArrayList)prop.get("parentGUID")).get(0);
                return UUID.fromString(temp.substring(1, temp.length()-1));
            }
            return LinkedAttributesUtil.getGuidForDN(ouNam, domainId,backupImpl);
        } catch (Exception e) {
            // Any failure, including a malformed UUID string, is logged to the backup log and null
            // is returned.
            LogWriter.backup.severe("Error in getParentGuid " + LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    /**
     * Display deprecated tabs.
     * 
     * @return true, if successful
     */
    public static boolean displayDeprecatedTabs(){
        // Decides in three steps. Existing migration history wins first. With no history, the
        // current build number decides. For a new-enough fresh install, the presence of one
        // adsactions row decides. Any exception leaves the answer false.
        boolean isTabsDisplayed = false;
        try {
          SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
          selQuery.setCriteria(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"), 0L, 0));
          // Sorting PREVIOUS_VERSION ascending puts the lowest version the install was migrated
          // from in the first row. For example, a history holding 5200 and 5400 reads 5200, which
          // is below 5350, so tabs show.
          selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo", "PREVIOUS_VERSION"), true));
          selQuery.addSelectColumn(new Column("RMPDataMigrationInfo","*"));
          DataObject dObj = CommonUtil.getPersistence().get(selQuery);
          if(!dObj.isEmpty()){
              Row row = dObj.getFirstRow("RMPDataMigrationInfo");
              long previousVersion = (long)row.get("PREVIOUS_VERSION");
              isTabsDisplayed = previousVersion < 5350;
          }else{
              // With no history the build comes from product.conf. A missing file or key makes
              // getBuildProperty return null, Long.valueOf then throws, and the catch leaves the
              // result false.
              long buildNum = Long.valueOf(getBuildProperty("product.build_number"));
              if(buildNum < 5350){
                  isTabsDisplayed = true;
              }else{
                  // For a fresh install at build 5350 or later, tabs show only when an adsactions
                  // row exists with this type id and the virtual-environment display key.
                  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("adsactions"));
                  selectQuery.addSelectColumn(new Column("adsactions","ACTION_ID"));
                  Criteria actionTypeIdCrit = new Criteria(Column.getColumn("adsactions", "ACTION_TYPE_ID"), 1, 0);
                  Criteria virtualEnvironmentCrit = new Criteria(Column.getColumn("adsactions", "DISPLAY_NAME"), "rmp.common.Virtual_Environment", 0);
                  selectQuery.setCriteria(actionTypeIdCrit.and(virtualEnvironmentCrit));
                  DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                  isTabsDisplayed = !dataObject.isEmpty();
                }
              }
          } catch (Exception ex) {
             ex.printStackTrace();
          }
          return isTabsDisplayed;
    }
    
    /**
     * Gets the object dn from guid.
     * 
     * @param objId the obj id
     * @param domainId the domain id
     * @param bitLockerGuidVsComDN the bit locker GUID vs com dn
     * @return the object dn from guid
     */
    public static  String getObjectDnFromGuid(String objId, Long domainId, HashMap<String, String> bitLockerGuidVsComDN) {
        
      
        try {
        
          LogWriter.backup.info("--dn from guid start");
            // Only the caller's map is consulted. An objId absent from it yields null, and a null
            // map throws inside the try, which also yields null.
            if(!bitLockerGuidVsComDN.containsKey(objId)) 
            {
                return null;
            }   
            
            LogWriter.backup.info("--bitlocker get dn from guid");
            return bitLockerGuidVsComDN.get(objId); 
                
        } catch (Exception e) {
            LogWriter.backup.severe("Error in getObjectDnFromGuid " + LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public static String getBuildProperty(String property) {
        try {
            // product.conf is read from the conf folder under the server.home system property on
            // every call, with no caching. For example, server.home /srv/app gives
            // /srv/app/conf/product.conf.
            String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            // A missing file or key returns null rather than throwing, so callers must handle null
            // as well as the real value.
            if (!installFile.exists()) {
                return null;
            }
            installProp.load(new FileInputStream(installFile));
            if(!installProp.containsKey(property)){
                return null;
            }
            return installProp.getProperty(property);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Gets the previous build number
     *
     * @return build number
     */
    public static String getPreviousBuildNumber(){
        String previousBuildNumber = null;
        try {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
            // There is no OPERATION_TYPE filter, and the sort is descending. The first row
            // therefore holds the highest PREVIOUS_VERSION across all migration records. An empty
            // table leaves the result null.
            selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo", "PREVIOUS_VERSION"), false));
            selQuery.addSelectColumn(new Column("RMPDataMigrationInfo","*"));
            DataObject dObj = CommonUtil.getPersistence().get(selQuery);
            if(!dObj.isEmpty()){
                Row row = dObj.getFirstRow("RMPDataMigrationInfo");
                previousBuildNumber = String.valueOf(row.get("PREVIOUS_VERSION"));
            }
        }   catch (Exception e) {
            e.printStackTrace();
        }
        return previousBuildNumber;
    }
    

    /**
     * Hex to int.
     * 
     * @param hex the hex
     * @return the array list
     */
    public static ArrayList hexToInt(ArrayList hex) {
    	// Each hex string is read two characters at a time and turned into a bracketed,
    	// comma-separated list of byte values. For example, "0aff" becomes "[10,255]".
    	ArrayList retval = new ArrayList();
    	for(int i=0;i<hex.size();i++)
    	{
            String val=(String)hex.get(i);
            String numval="[";
            for(int j=0;j<val.length();j=j+2)
            {
                // The string length must be even. With an odd length, the last substring reaches
                // past the end and throws StringIndexOutOfBoundsException.
                String sub=val.substring(j,j+2);
                Integer num=Integer.parseInt(sub,16);
                numval+=num.toString();
                // The separator or the closing bracket is chosen by whether this pair is the last
                // one. An empty input string therefore produces just "[".
                if(j!=val.length()-2)
            	{
                    numval+=",";
            	}
            	else
            	{
                    numval+="]";
            	}
            }
            retval.add(numval);
        }
    	return retval;
    }
    
    /**
     * Merge properties.
     * 
     * @param prop1 the prop1
     * @param prop2 the prop2
     */
    public static void mergeProperties(Properties prop1,Properties prop2) {
        // Merges prop2 into prop1 in place and only reads prop2. Each value in both objects is an
        // ArrayList of attribute values.
        Enumeration propnames=prop2.propertyNames();
        while(propnames.hasMoreElements()) {
            String propname=(String)propnames.nextElement();
            if(!prop1.containsKey(propname))
            {
                // A key new to prop1 receives prop2's list object itself. Later appends to that
                // key through prop1 also change prop2's list.
                prop1.put(propname,prop2.get(propname));
            }
            else
            {
                ArrayList newValue=(ArrayList)prop2.get(propname);
                ArrayList templist=(ArrayList)prop1.get(propname);
                // For a key in both, prop2's values are appended to prop1's existing list and
                // duplicates are kept. For example, [a] merged with [a,b] becomes [a,a,b]. The put
                // that follows stores the same list again.
                templist.addAll(newValue);
                prop1.put(propname,templist);
            }
        }
    }
    
    /**
     * Replace char.
     * 
     * @param obj the obj
     * @param searchText the search text
     * @return the string
     */
    public static String replaceChar(JSONObject obj, String searchText){
         try{
            // Percent is escaped before plus so that the %2B inserted for a plus is not escaped a
            // second time. For example, "50%+" becomes "50%25%2B". A missing key makes get throw,
            // and null is returned.
            return obj.get(searchText).toString().replaceAll("%", "%25").replaceAll("\\+", "%2B");
         }catch( Exception e){
            e.printStackTrace();
         }
      return null;
    } 

 /**
     * name to generate the files with.
     */
    private static final FileNameGenerator FILE_NAME_GENERATOR = new FileNameGenerator(RmpPaths.FORM_FILE_TEMP);
    
     /**
      * Host name whose resolved addresses hasInternetConnection compares with expected values held
      * in the resource bundle.
      */
     private static final String DNSSERVER_CHECK_URL = "dns.msftncsi.com";
    /**
     * Plain-HTTP probe pages, one over IPv4 and one over IPv6. A working connection returns
     * exactly CHECK_RESPONSE_TEXT as the body.
     */
    private static final String CONNECTION_CHECK_URL = "http://www.msftconnecttest.com/connecttest.txt";
    private static final String CONNECTION_CHECK_URL_V6 = "http://ipv6.msftconnecttest.com/connecttest.txt";
    private static final String CHECK_RESPONSE_TEXT = "Microsoft Connect Test";
    /**
     * Both values are in milliseconds and are applied to every getResponseFromURL connection: 5
     * seconds to connect and 2 seconds for each read.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 2000;
    
     /**
     * This method will extract the file as byte array input stream and return it.
     *
     * @param request the http servlet request
     * @param paramName the name of the parameter
     * @return byte array input stream
     */
    public static ByteArrayInputStream getFileFromRequest(HttpServletRequest request,String paramName) {
        File file = null;
        try {
            // LicenseUtil saves the upload to a file. The bytes are read fully into memory and the
            // file is deleted before returning, so the returned stream no longer needs the file.
            // Any failure prints the trace and returns null.
            file = LicenseUtil.getFileFromRequest(request, paramName);
            ByteArrayInputStream returnValue = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(file.toPath()));
            if(file != null) {
                com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(file);
            }
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method will extract the file as input stream from file location
     *
     * @param fileLocation the name of the parameter
     * @return byte array input stream
     */
    public static ByteArrayInputStream getFileFromLocation(String fileLocation) {
        File file = null;
        try {
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {
                // Copies the source to a new temp file named by FILE_NAME_GENERATOR and then reads
                // that copy back into memory. The copy stays on disk after the method returns.
                inputStream = new FileInputStream(new File(fileLocation));
                // The buffer size comes from available(), which for a file input stream gives the
                // number of bytes left in the file.
                byte fileByte[] = new byte[inputStream.available()];
                inputStream.read(fileByte);
                file = new File(FILE_NAME_GENERATOR.generateFileName());
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(fileByte);
            } finally {
                // Each stream is closed in its own try, so a failure closing the output does not
                // skip closing the input.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ByteArrayInputStream returnValue = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(file.toPath()));
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * To get a array list from a string
     *
     * @param value
     * @return array list
     */
    public static ArrayList getArrayList(String value){
        // Wraps any value, null included, in a one-element list.
        ArrayList array = new ArrayList();
        array.add(value);
        return array;
    }
    
    /**
     * Getting  AgentErrorMessage from DB
     *
     * @param machineName the machine name
     */
    public static JSONObject getAgentErrorMessage(String machineName) {

      // Reports the latest agent audit outcome for a machine as "error" and "errorMsg". A
      // successful latest run keeps both at "No Error". A failed run returns its status code as
      // "error" and the mapped text as "errorMsg".
      JSONObject returnObject = new JSONObject();
      String error = "No Error";
      String errorMsg = "No Error";
      try {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSAgentWorkstationAudit"));
        query.addSelectColumn(Column.getColumn("ADSAgentWorkstationAudit","*"));
        // Sorting COMPLETED_TIME descending makes the first row the most recent run on that
        // machine, so only the latest outcome counts.
        query.addSortColumn(new SortColumn("ADSAgentWorkstationAudit", "COMPLETED_TIME", false));
        
        Criteria dcCriteria = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "MACHINE_NAME"), machineName, QueryConstants.EQUAL);
        query.setCriteria(dcCriteria);
        
        DataObject dobj = CommonUtil.getPersistence().get(query);
        if (!dobj.isEmpty()) {
          Row row = dobj.getFirstRow("ADSAgentWorkstationAudit");
          
          boolean status = (boolean)row.get("IS_SUCCESS");
          if (status == false) {
            // On failure, STATUS_MESSAGE holds a numeric code as text. A null message here makes
            // equals throw, and the catch then reports "Exception".
            error = (String) row.get("STATUS_MESSAGE");
            
              if (error.equals("17")) {
                errorMsg = "Error : Network not accessible or invalid credentials ; Configure a Domain Admin as the RecoveryManager Plus service log on account and retry";
              } 
              else if (error.equals("18")) {
                // org.json's put removes a key when given null, so this code leaves "errorMsg" out
                // of the returned object entirely.
                errorMsg = null;
              } 
              else if (error.equals("19")) {
                errorMsg = "Error : Execution failed";
              } 
              else if (error.equals("21")) {
                errorMsg = "Error : Time exceeded";
              } 
              else if (error.equals("22")) {
                errorMsg = "Error : Reboot required";
              } 
              else if (error.equals("23")) {
                errorMsg = "Error : Invalid Data";
              } 
              else if (error.equals("24")) {
                errorMsg = "Error : Invalid Parameter";
              } 
              else if (error.equals("25")) {
                errorMsg = "Error : Install Service Failure";
              } 
              else if (error.equals("26")) {
                errorMsg = "Error : User Exit";
              } 
              else if (error.equals("27")) {
                errorMsg = "Error : Installation failure ; Check if .NET Framework 4 is installed in machine";
              } 
              else if (error.equals("28")) {
                errorMsg = "Error : Installation Suspended";
              } 
              else if (error.equals("29")) {
                errorMsg = "Error : Unknown Feature";
              } 
              else if (error.equals("30")) {
                errorMsg = "Error : Unknown Component";
              } 
              else if (error.equals("31")) {
                errorMsg = "Error : Unknown Property";
              } 
              else if (error.equals("32")) {
                errorMsg = "Error : Invalid Handle state";
              } 
              else if (error.equals("33")) {
                errorMsg = "Error : Bad Configuration";
              } 
              else if (error.equals("34")) {
                errorMsg = "Error : Index Absent";
              } 
              else if (error.equals("35")) {
                errorMsg = "Error : Source Absent";
              } 
              else if (error.equals("36")) {
                errorMsg = "Error : Package Version";
              } 
              else if (error.equals("37")) {
                errorMsg = "Error : Product Uninstalled";
              } 
              else if (error.equals("38")) {
                errorMsg = "Error : Bad Query Syntax";
              } 
              else if (error.equals("39")) {
                errorMsg = "Error : Invalid Field";
              } 
              else if (error.equals("40")) {
                errorMsg = "Error : Already Running";
              } 
              else if (error.equals("41")) {
                errorMsg = "Error : Package Open Failed";
              } 
              else if (error.equals("42")) {
                errorMsg = "Error : Invalid Package";
              } 
              else if (error.equals("43")) {
                errorMsg = "Error : UI Failure";
              } 
              else if (error.equals("44")) {
                errorMsg = "Error : Log failure";
              } 
              else if (error.equals("45")) {
                errorMsg = "Error : Language unsupported";
              } 
              else if (error.equals("46")) {
                errorMsg = "Error : Transform Failure";
              } 
              else if (error.equals("47")) {
                errorMsg = "Error : Package rejected";
              } 
              else if (error.equals("48")) {
                errorMsg = "Error : Function not called";
              } 
              else if (error.equals("49")) {
                errorMsg = "Error : Function failed";
              } 
              else if (error.equals("50")) {
                errorMsg = "Error : Invalid Table";
              } 
              else if (error.equals("51")) {
                errorMsg = "Error : Datatype Mismatch";
              } 
              else if (error.equals("52")) {
                errorMsg = "Error : Unsupported type";
              } 
              else if (error.equals("53")) {
                errorMsg = "Error : Create failed";
              } 
              else if (error.equals("54")) {
                errorMsg = "Error : Temp unwritable";
              } 
              else if (error.equals("55")) {
                errorMsg = "Error : Platform unsupported";
              } 
              else if (error.equals("56")) {
                errorMsg = "Error : Not used";
              } 
              else if (error.equals("57")) {
                errorMsg = "Error : Patch package open failed";
              } 
              else if (error.equals("58")) {
                errorMsg = "Error : Patch package invalid";
              } 
              else if (error.equals("59")) {
                errorMsg = "Error : Patch package unsupported";
              } 
              else if (error.equals("60")) {
                errorMsg = "Error : Invalid command line";
              } 
              else if (error.equals("61")) {
                errorMsg = "Error : Remote disallowed";
              } 
              else if (error.equals("62")) {
                errorMsg = "Error : Reboot initiated";
              } 
              else if (error.equals("63")) {
                errorMsg = "Error : Patch target not found";
              } 
              else {
                // Any code not listed above falls here, for example "20" or anything above "63".
                errorMsg = "Error: Unknown error";
              }
          }
          
        }
        else{
          // A machine with no audit rows is reported as an error, not as success.
          error = "No rows Found";
          errorMsg = "Error: Unknown error";
        }
        returnObject.put("error", error);
        returnObject.put("errorMsg", errorMsg);
      } catch (Exception e) {
        e.printStackTrace();
        try {
          // If the query or either put fails, both keys are set again to the generic exception
          // values.
          returnObject.put("error", "Exception");
          returnObject.put("errorMsg", "Error: Unknown error");
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      
      return returnObject;
    }
    
      /**
     * Formats the time unit.
     *
     * @param secs time in seconds
     * @return formatted time (1 minute 20 seconds)
     */
    public static String formatTimeUnit(Long secs) {
        // The English words are defaults, replaced by the localized words when the bundle loads.
        // If loading fails, formatting still continues with the English words.
        String hoursString = "hours";
        String hourString = "hour";
        String minutesString = "minutes";
        String minuteString = "minute";
        String secondsString = "seconds";
        String secondString = "second";
        try {
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            hoursString = resBundle.handleGetObject("rmp.common.hours").toString();
            hourString = resBundle.handleGetObject("rmp.common.hour").toString();
            minutesString = resBundle.handleGetObject("rmp.common.minutes").toString();
            minuteString = resBundle.handleGetObject("rmp.common.minute").toString();
            secondsString = resBundle.handleGetObject("rmp.common.seconds").toString();
            secondString = resBundle.handleGetObject("rmp.common.second").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        TimeUnit tseconds = TimeUnit.SECONDS;
        // Zero seconds gives an empty string. A null value throws when it is unboxed here.
        if (secs == 0L) return "";
        long hrs;
        // At one hour or more, only hours and leftover minutes are shown and the seconds are
        // dropped. For example, 3725 s gives toHours 1 and toMinutes 62 % 60 = 2, so the result is
        // "1 hour 2 minutes".
        if ((hrs = tseconds.toHours(secs)) >= 1) {
            String hours = hrs + ((hrs > 1) ? " " + hoursString + " " : " " + hourString + " ");  // No I18N
            long mins = tseconds.toMinutes(secs) % 60;
            return hours.concat(mins + ((mins > 1) ? " " + minutesString : " " + minuteString)); // No I18N
        }
        long mins;
        if ((mins = tseconds.toMinutes(secs)) >= 1) {
            String minutes = mins + ((mins > 1) ? " " + minutesString + " " : " " + minuteString + " ");  // No I18N
            // Below an hour, whole minutes and the leftover seconds are shown. For example, 80 s
            // gives "1 minute 20 seconds". The plural form is chosen only when a count is above
            // one.
            long remainingSecs = secs % 60;
            return minutes.concat(remainingSecs + ((remainingSecs > 1) ? " " + secondsString : " " + secondString)); // No I18N
        }
        // Below a minute only seconds are shown. For example, 45 gives "45 seconds" and 1 gives "1
        // second".
        return secs + ((secs > 1) ? " " + secondsString : " " + secondString); // No I18N
    }
    
    /**
     * Formating the size in KB, MB, GB
     *
     * @param size the size
     * @return formatted size
     */
    public static String formatSize(Long size){
        // The default pattern keeps two decimals. For example, 1048576 becomes "1.00 MB".
        return formatSize("0.00", size);
    }
    
    public static String formatSize(String format, Long size) {
        // Locale.US symbols keep the decimal separator a dot whatever the server locale, so the
        // output reads 1.50 and not 1,50.
        DecimalFormat formatter = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;
        // Bytes are shown only when the KB figure would round to zero in the pattern. For example,
        // 4 bytes gives 4/1024 = 0.0039, which formats as "0.00", so the output is "4.00 B". 500
        // bytes gives "0.49" instead and falls to the KB branch as "0.49 KB".
        if (size < sizeKb && formatter.format(size/sizeKb).equals(formatter.format(0))) {
            return formatter.format(size)+" B"; // No I18N
        } else if (size < sizeMb) {
            // For example, 1536 bytes gives 1536/1024 = 1.5, printed as "1.50 KB" with the default
            // pattern. Each later branch divides by the next power of 1024 in the same way.
            return formatter.format(size/sizeKb)+" KB"; // No I18N
        } else if (size < sizeGb) {
            return formatter.format(size/sizeMb)+" MB"; // No I18N
        } else if (size < sizeTerra) {
            return formatter.format(size/sizeGb)+" GB"; // No I18N
        } else {
            return formatter.format(size/sizeTerra)+" TB"; // No I18N
        }
    }
    
    /**
     * Formating the size from KB, MB, GB to bytes
     *
     * @param size the size
     * @return formatted size
     */

    public static Float formatSize(String size){
        // Parses a number followed by KB, MB, GB or TB back to bytes using the same 1024 steps.
        // For example, "1.5 KB" becomes 1536.0, because Float.parseFloat ignores the space left
        // before the unit. A bare number, or one ending only in B, returns 0.
        size = size.trim();
        Float fSize = 0.0f;
        if(size.endsWith("KB")){
            fSize = Float.parseFloat(size.substring(0, size.indexOf("KB"))) * 1024;
        }else if(size.endsWith("MB")){
            fSize = Float.parseFloat(size.substring(0, size.indexOf("MB"))) * 1024 * 1024;
        }else if(size.endsWith("GB")){
            fSize = Float.parseFloat(size.substring(0, size.indexOf("GB"))) * 1024 * 1024 * 1024;
        }else if(size.endsWith("TB")){
            fSize = Float.parseFloat(size.substring(0, size.indexOf("TB"))) * 1024 * 1024 * 1024 * 1024;
        }
        return fSize;
    }
    
    /**
     * Checking whether GDPR option is enabled or not
     *
     * @return isEnabled the return value
     */
    public static boolean isGDPREnabled() {
        boolean isEnabled = false;
        try {
        
            // To get GDPR enabled status for ADMP integrated
            if(GeneralUtil.isRMPIntegratedToADMP()) {
              
              isEnabled = PrivacyHandler.getInstance().isPrivacyEnabled();
            }
            else {
            
              SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
              query.setCriteria(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL));
              query.addSelectColumn(new Column("SystemParams","*"));
              DataObject dObj = CommonUtil.getPersistence().get(query);
              if(!dObj.isEmpty()){
                  Row row = dObj.getFirstRow("SystemParams");
                  // Boolean.valueOf is true only for "true" in any letter case. Any other stored
                  // text reads as false.
                  isEnabled = Boolean.valueOf(row.get("PARAM_VALUE").toString());
              }
            }  
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Checking whether ldap SSL option is enabled or not
     *
     * @return isEnabled the return value
     */
    public static boolean isLdapSSLEnabled() {
        boolean isEnabled = false;
        try {
            // Reads the LDAP_SSL row in the same way as the GDPR flag. No row, or any failure,
            // means false.
            SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.setCriteria(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL));
            query.addSelectColumn(new Column("SystemParams","*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if(!dObj.isEmpty()){
                Row row = dObj.getFirstRow("SystemParams");
                isEnabled = Boolean.valueOf(row.get("PARAM_VALUE").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }
    
    /**
     * To add GDPR status in SystemParams
     *
     * @param isEnabled the GDPR status
     */
    public static void setGDPRStats(boolean isEnabled) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("SystemParams", criteria);
            // Works as an upsert. It checks for the row first, then updates its PARAM_VALUE or
            // adds a new row. The boolean is stored as the text "true" or "false", which is what
            // isGDPREnabled parses.
            if (!dataObj.isEmpty()) {
                Criteria sysParamcriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", QueryConstants.EQUAL);
                UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
                updateQuery.setCriteria(sysParamcriteria);
                updateQuery.setUpdateColumn("PARAM_VALUE", String.valueOf(isEnabled));
                CommonUtil.getPersistence().update(updateQuery);
            } 
            else {
                DataObject dObj =  new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME","IS_GDPR_ENABLED");
                row.set("PARAM_VALUE",String.valueOf(isEnabled));
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * To add ldap status in SystemParams
     *
     * @param isEnabled the ldap SSL status
     */
    public static void setLdapSSL(boolean isEnabled) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("SystemParams", criteria);
            // Uses the same update-or-insert pattern as setGDPRStats, for the LDAP_SSL row that
            // isLdapSSLEnabled reads.
            if (!dataObj.isEmpty()) {
                Criteria sysParamcriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LDAP_SSL", QueryConstants.EQUAL);
                UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
                updateQuery.setCriteria(sysParamcriteria);
                updateQuery.setUpdateColumn("PARAM_VALUE", String.valueOf(isEnabled));
                CommonUtil.getPersistence().update(updateQuery);
            } 
            else {
                DataObject dObj =  new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME","LDAP_SSL");
                row.set("PARAM_VALUE",String.valueOf(isEnabled));
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To update the ldap SSL status in ADSDomainConfiguration Table
     *
     * @param isEnabled the ldap SSL status
     */
    public static void setDomainLdapSSL(boolean isEnabled){
        try {
            // Writes the flag as a boolean column value. Failures are printed and not thrown, so
            // callers cannot tell whether the write happened.
            UpdateQuery query = new UpdateQueryImpl("ADSDomainConfiguration");
            query.setUpdateColumn("IS_LDAP_SSL_ENABLED",isEnabled);
            query.setCriteria(null);
            CommonUtil.getPersistence().update(query);
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To update the all Domains SSL
     */
    public static void setAllDomainsSSL(){
        try{
            // Copies the global LDAP_SSL setting from SystemParams into the domain configuration
            // table through setDomainLdapSSL. A missing setting therefore writes false.
            setDomainLdapSSL(isLdapSSLEnabled());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    

    
    /**
     * check the given port is available or not 
     *
     * @param portNum port number
     * @return true if available. false if unavailable
     */
   public static boolean checkPortAvailability(int portNum) {
        if (portNum < 0) {
            return false;
        }
        try {
            // Binding a ServerSocket and closing it at once tests whether the port is free at that
            // moment only. Port 0 binds any free port and so reports true. A port above 65535
            // throws and gives false.
            ServerSocket sock = new ServerSocket(portNum);
            sock.close();
            return true;
        } catch (Exception ex) { }
        return false;
    }
   
      public static String decodeString(String value){
        try{
            // Escaping every % and + before decoding makes URLDecoder treat them as literal
            // characters, not as escapes or spaces. For example, "a+b%" becomes "a%2Bb%25" and
            // decodes back to "a+b%". A null value throws inside the try, and null is returned.
            return URLDecoder.decode(value.replaceAll("%", "%25").replaceAll("\\+", "%2B"), "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    } 
    
    public static void decodeJsonValues(JSONObject jsonObject, String... keys) {
     for (String key : keys) {
      // Each key gets its own try, so a failure on one key does not stop the rest. Absent keys are
      // skipped. A present value of any type is replaced by its decoded string form, so the number
      // 5 becomes "5".
      try {
       if (jsonObject.has(key)) {
        jsonObject.put(key, URLDecoder.decode(jsonObject.get(key).toString().replaceAll("%", "%25").replaceAll("\\+", "%2B"),"UTF-8"));
       }
      } 
      catch (Exception e) {
       e.printStackTrace();
      }
     }
    }
    
    public static void decodeJsonValues(JSONObject jsonObject, List<String> keys) {
    	// Delegates to the varargs overload. A null list throws here, outside any catch.
    	decodeJsonValues(jsonObject, keys.toArray(new String[0]));
    }

    /**
     * method to get ipv4 address of the given domain
     *
     * @param host host
     * @return IPv4 address of the host
     */
    public static String getIPv4Address(String host) {
        String ipAddress = null;
        try {
            // An IP literal is returned in its text form without a DNS lookup. Any resolution
            // failure is logged and null is returned.
            ipAddress = InetAddress.getByName(host).getHostAddress();
        } catch (Exception ex) {
            LogWriter.general.severe("Exception at getIPv4Address: " + ex.getMessage());
            ex.printStackTrace();
        }
        return ipAddress;
    }
    /**
     * Checks if is pingable.
     * 
     * @param host the host
     * @return true, if is pingable
     */
    public static boolean isPingable(String host){
         try {
                // A name that does not resolve throws UnknownHostException, which is an
                // IOException, so it returns false through the first catch.
                InetAddress inet = InetAddress.getByName(host);
                // The method returns true only when the host name resolves and the host is
                // reachable within the timeout.
                if (!inet.isReachable(1000)) {
                    return false;
                }

                } catch (IOException e) {
                    LogWriter.bmr.severe("IOException thrown when accessing host...");
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    LogWriter.bmr.severe("Exception in reaching host...");
                    e.printStackTrace();
                    return false;
                }
                return true;
    }
    /**
     * method to know whether a request is a remote request or not.
     * @param request
     * @return true if its a remote request
     */
    public static boolean isRemoteRequest(HttpServletRequest request){
        try{
            String ipAddress = request.getRemoteAddr();
            // A missing remote address is treated as remote, so anything that cannot be checked
            // falls on the remote side.
            if(ipAddress == null){
                    return true;
            }
            LogWriter.general.info("Received IP of the Client = "+DataMaskUtil.maskData(ipAddress, DataMaskUtil.MaskObjectTypes.IP.ordinal()));
            // The IPv4 loopback text and the full-form IPv6 loopback text are answered as local
            // without any lookup.
            if(ipAddress.equals("127.0.0.1") || ipAddress.equals("0:0:0:0:0:0:0:1")){
                return false;
            }
            // Otherwise the request is local only when its address text equals one of the
            // addresses that this host's own name resolves to. For example, a browser on the
            // server itself reaching it through its LAN address counts as local.
            InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            List<String> ipv4Addresses = new ArrayList<>();
            List<String> ipv6Addresses = new ArrayList<>();
             for(InetAddress address : addresses){
                if(address instanceof Inet6Address){
                    ipv6Addresses.add(address.getHostAddress());
                }
                if(address instanceof Inet4Address){
                    ipv4Addresses.add(address.getHostAddress());
                }
            }
            InetAddressValidator validator = InetAddressValidator.getInstance();
            if((validator.isValidInet4Address(ipAddress) && ipv4Addresses.contains(ipAddress)) || (validator.isValidInet6Address(ipAddress) && ipv6Addresses.contains(ipAddress))){
                return false;
            } else if(ipv4Addresses.contains(ipAddress) || ipv6Addresses.contains(ipAddress)){
                return false;
            }
        }catch(Exception ex){
            // Any exception, such as the local host name failing to resolve, is logged and the
            // request is treated as remote.
            LogWriter.general.severe(LogWriter.getStackTrace(ex));
        }
        return true;
    }
    /**
     * Checks whether the product runs as a 32 bit process
     * @return true if its a 32 bit process
     */
    public static boolean is32BitProcess() {
        try{
          if (is32Bit == null) {
              // The first successful read is cached in is32Bit. A missing property makes equals
              // throw on null, and the catch answers true without caching, so product.conf is read
              // again on the next call.
              is32Bit = getBuildProperty("product.processor_architecture").equals("32");
          }
          return is32Bit.booleanValue();
        }
        catch (Exception e) {
        return true;
      }
    }
    
    public static String getWeekDay(int weekNo){
        String returnString = null;
        try{
            // The numbering follows java.util.Calendar's DAY_OF_WEEK order, with 1 for Sunday
            // through 7 for Saturday. Any other value gives null.
            switch(weekNo){
                case 1:
                    returnString = "Sunday";
                    break;
                case 2:
                    returnString = "Monday";
                    break;
                case 3:
                    returnString = "Tuesday";
                    break;
                case 4:
                    returnString = "Wednesday";
                    break;
                case 5:
                    returnString = "Thursday";
                    break;
                case 6:
                    returnString = "Friday";
                    break;
                case 7:
                    returnString = "Saturday";
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return returnString;
    }
    
    public static String createDirectory(File directory) {
        // Returns null on success or a resource-bundle key that describes the failure. A null or
        // relative path is rejected before the disk is touched, and a path that already exists
        // counts as success at once.
        if (directory == null || !directory.isAbsolute()) {
            return "rmp.common.error.invalid_directory";  //No I18N
        }
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                // When mkdir fails, the parent is created first by recursion. For example, for
                // C:\a\b\c with only C:\a present, b is made in the nested call and c on the
                // retry. An error from any ancestor is passed up unchanged.
                String errorMessage = createDirectory(directory.getParentFile());
                if (errorMessage == null) {
                    if (directory.mkdir() && directory.exists()) {
                        return null;
                    }
                    // Check that the parent directory is writable.
                    if (directory.getParentFile().exists() && !checkPermissions(directory.getParentFile())) {
                        return "rmp.common.error.permission_denied_to_create_directory";  //No I18N
                    }
                    // Names containing any of / ? % * : | " < > get their own message key. Other
                    // failures fall back to the generic key below.
                    if (directory.getName().matches("^.*[\\/?%*:|\"<>]+.*$")) {
                        return "rmp.common.error.folder_name_cannot_contain_special_chars";  //No I18N
                    }
                    return "rmp.common.error.could_not_create_directory";  //No I18N
                }
                return errorMessage;
            }
        }
        return null;
    }
    
    /**
     * <p>
     * checks if the given directory is writable and deletable.
     * first checks if a file with the given name already exists, if yes then tries to delete it.
     * then makes the file (new File(directory+text+time.txt)) and then deletes it.
     * 
     * @param directory - the file path to write
     */
    public static synchronized boolean checkPermissions(File directory) {
        try {
            // The probe name carries the current time in milliseconds. Because the method is
            // synchronized, two calls within this JVM cannot race on the same name.
            final File testFile = new File(directory.getPath() + File.separator + "text" + new Date().getTime() + ".txt"); //No I18N
            if (testFile.exists() && !testFile.delete()) {
                // cant delete
                return false;
            }
            // Writable here means both creation and deletion succeed. createNewFile returning
            // false, as when the name already exists, gives false. A missing directory makes
            // createNewFile throw IOException, which is caught as false.
            return testFile.createNewFile() && testFile.delete();
        } catch (Exception e) {
            return false;
        }
    }
    
    public static Boolean checkForAdminImpersonation(Long loginId, String domainName) {
         LogWriter.general.info("API Called checkForAdminImpersonation() with login id:"+loginId+" and domainName:"+domainName);
         // Returns the USER_CREDENTIAL flag of a role-mapping row for this login whose domain is
         // either the given name or "All Domains". No matching row, or any failure, gives false.
         Boolean returnResult = false;
         try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
            //Creating Criteria
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId , QueryConstants.EQUAL);
            
            Criteria domainCriteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", QueryConstants.EQUAL);
            domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            
            criteria = criteria.and(domainCriteria);
            
            query.setCriteria(criteria);
         
            // No sort is set. When both an "All Domains" row and a domain-specific row match, the
            // answer comes from whichever row the store returns first.
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADMPUsersRoleMapping");
                returnResult = Boolean.parseBoolean(row.get("USER_CREDENTIAL").toString());
            }
        }
        catch(Exception e) {
            LogWriter.general.info("Exception in checkForAdminImpersonation()");
            e.printStackTrace();
        }
        return returnResult;
    }
    
    public static long getLoginIdFromSession (HttpSession session) {
      
      try {
      long loginId = 0;
        // The session attribute to read depends on the integration mode, checked ADMP first, then
        // ADAP, then the standalone LOGIN_ID. A missing attribute unboxes null and throws, which
        // the catch turns into 0.
        if(GeneralUtil.isRMPIntegratedToADMP()) {
          loginId = ((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID")).longValue();
        }
        else if(GeneralUtil.isRMPIntegratedToADAP()) {
            loginId = ((Long)session.getAttribute("ADAP_SESSION_LOGIN_ID")).longValue();
        }
        else {
          loginId = ((Long)session.getAttribute("LOGIN_ID")).longValue();
        }
      return loginId;
      }
      catch(Exception e) {
      LogWriter.general.info("Exception in getLoginIdFromSession()");
      e.printStackTrace();
      }
      return 0L;
    }
    
    /**
     * Checks for data migration.
     */
    public static void checkForDataMigration(){
        try {
            LogWriter.general.info("Waiting for data migration to complete");
            
            // Blocks the calling thread and polls every 5 seconds until PatchManager reports that
            // migration is no longer running. There is no timeout. An interrupt is logged and the
            // loop keeps waiting.
            while (PatchManager.getDataMigrationStatus()) {
              try {
                Thread.sleep(5000L);
              } catch (InterruptedException e) {
            	LogWriter.general.log(Level.SEVERE, "Thread interrupted: Waiting for data migration to complete,  exception{0}", e);
              } 
            } 
           }catch(Exception e){
            LogWriter.general.info(String.format("GeneralUtil.checkForDataMigration %s", e));
         }
    }
    
    public static String getPasswordFromDB(long loginId){
        String password=null;
        try{
            // Returns the first matching row's ADMP_SESSION_LOGIN_PWD as text. Any exception is
            // logged at info level and null is returned.
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPUSERSPERSONAL"));
            query.addSelectColumn(Column.getColumn("ADMPUSERSPERSONAL", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUSERSPERSONAL", "ADMP_SESSION_LOGIN_PWD"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUSERSPERSONAL", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject != null){
                password = dataObject.getFirstRow("ADMPUSERSPERSONAL").get("ADMP_SESSION_LOGIN_PWD").toString();
            }
        }catch(Exception e){
            LogWriter.recovery.info("Restore.getPasswordFromDB "+e);
        }
        return password;
    }
    
        /**
     * Waits while the data migration of the given operation is not yet finished.
     *
     * @param operationId the migration operation id
     * @param oldVersion the version to compare the migrated version with
     */
    public static void checkForDataMigration(int operationId,long oldVersion){
        try {
            LogWriter.general.info("Waiting for data migration to complete "+operationId+" "+oldVersion);
            
            // The loop keeps waiting only while all three conditions hold: migration is running,
            // the version PatchManager started from is below the caller's oldVersion, and the
            // given operation is not yet at Finish. For example, with PatchManager.oldVersion
            // 5300, a caller passing 5400 waits for its operation, while a caller passing 5200
            // returns at once.
            while (PatchManager.getDataMigrationStatus() && PatchManager.oldVersion < oldVersion && PatchManager.checkIfToDoOperation(new Long(operationId)) != MigrationConstants.Finish.id) {
              try {
                Thread.sleep(5000L);
              } catch (InterruptedException e) {
                                 LogWriter.general.log(Level.SEVERE, "Thread interrupted: Waiting for data migration to complete,  exception{0}", e);
              } 
            } 
           }catch(Exception e){
            LogWriter.general.info(String.format("GeneralUtil.checkForDataMigration1 %s", e));
         }
    }

  /**
   * To get response from the given URL
   *
   * @param urlStr the URL
   * @return response from URL
   */
  public static String getResponseFromURL(String urlStr) {
    StringBuilder sbuilder = new StringBuilder();
    URLConnection connection = null;
    InputStreamReader reader = null;
    try {
      // Reads the whole body one character at a time, decoded with the platform default charset.
      // Any failure, including a timeout, is rethrown as a RuntimeException that carries the
      // original exception's text.
      URL url = new URL(urlStr);
      connection = url.openConnection();
      if(connection != null) {
        // The timeouts are set before getInputStream, which is the call that actually connects, so
        // they cover both the connect and every read.
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
      }
      if (connection != null && connection.getInputStream() != null) {
        reader = new InputStreamReader(connection.getInputStream());
        BufferedReader bufferedReader =  new BufferedReader(reader);
        if(bufferedReader != null) {
          int character;
          while ((character = bufferedReader.read()) != -1) {
            sbuilder.append((char) character);
          }
          bufferedReader.close();
        }
        reader.close();
      }
    } catch (Exception e) {
      throw new RuntimeException ("Exception while calling URL "+ e.toString());
    } 
    return sbuilder.toString();
  }

  /**
   * To check whether the internet connection is available or not
   *
   * @return true if internet available or false
   */
  public static boolean hasInternetConnection() {
    // Tries three probes in order and returns true on the first success: the DNS name's addresses
    // against expected values, then the IPv4 HTTP page, then the IPv6 HTTP page. The bundle is
    // loaded for the default locale to supply the expected addresses.
    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(com.calvodex.ads.fw.common.i18n.I18NUtil.getDefaultLocale());
    try {
      InetAddress[] addresses = InetAddress.getAllByName(DNSSERVER_CHECK_URL);
      for (InetAddress address : addresses) {
          // An address counts only if its family matches and its text equals the bundle value for
          // that family. Changing the expected addresses therefore means editing bundle keys, not
          // this code.
          if (address instanceof Inet4Address && address.getHostAddress().equals(resBundle.getString("rmp.common.active_dns_probe_content"))) {
              return true;
          }
        else if (address instanceof Inet6Address && address.getHostAddress().equals(resBundle.getString("rmp.common.active_dns_probe_contentv6"))) {
          return true;
        }
      }
      } catch (Exception e) {
        // A DNS failure is only logged, and the HTTP probes still run.
        LogWriter.general.severe("Exception in GeneralUtil.hasInternetConnection : " + LogWriter.getStackTrace(e));
      }
    try {
      String output = getResponseFromURL(CONNECTION_CHECK_URL);
      // The body must equal the expected text exactly. Any other response or exception falls
      // through to the IPv6 probe.
      if (output.equals(CHECK_RESPONSE_TEXT)) {
        return true;
      }
    } catch (Exception e) {
    }
    try {
      String output = getResponseFromURL(CONNECTION_CHECK_URL_V6);
      // Only this last probe can produce false. An exception here also counts as no connection.
      if (!output.equals(CHECK_RESPONSE_TEXT)) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  
  public static String getClassName(Class classInstance)
  {
    // Keeps the text after the last dot of the binary class name. For example, java.util.HashMap
    // gives "HashMap", and the nested java.util.Map$Entry gives "Map$Entry".
    return classInstance.getName().split("\\.")[classInstance.getName().split("\\.").length - 1];
  }
  
  
  public static String getSystemParamsValue(String key) {
    try {
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
      selectQuery.addSelectColumn(Column.getColumn("SystemParams","*"));
      Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),key,0);
      selectQuery.setCriteria(criteria);  
      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      // Null is returned both for a missing key and on any failure, so callers cannot tell these
      // apart. systemParamHasKey tests presence on its own.
      if(dataObject.isEmpty()) {
        return null;
      }
      return (String) dataObject.getFirstRow("SystemParams").get("PARAM_VALUE");
    } catch (Exception e) {
      LogWriter.general.severe("Exception in GeneralUtil.getSystemParamsValue: " + LogWriter.getStackTrace(e));
    }
    return null;
  }
  
  public static void deleteSystemParamsValue(String key) {
    // Deleting a key that has no row is not treated as an error. Failures are logged and not
    // thrown.
    LogWriter.general.info("deleteSystemParamsValue - " + key);
    try {
      DeleteQuery deleteQuery = new DeleteQueryImpl("SystemParams");
      Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),key,0);
      deleteQuery.setCriteria(criteria);  
      CommonUtil.getPersistence().delete(deleteQuery);
    } catch (Exception e) {
      LogWriter.general.severe("Exception in GeneralUtil.deleteSystemParamsValue: " + LogWriter.getStackTrace(e));
    }
  }
  
  public static void setSystemParamsValue(String key, Object value) {
    LogWriter.general.info("setSystemParamsValue - (" + key + ", " + value + ")");
    try {
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
      selectQuery.addSelectColumn(Column.getColumn("SystemParams","*"));
      Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),key,0);
      selectQuery.setCriteria(criteria);  
      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      // Works as an upsert keyed by PARAM_NAME. Values are stored as their toString text, so
      // Integer 30 becomes "30", and null is stored as null. Only the first row is changed if
      // several share the key.
      if(!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow("SystemParams");
        row.set("PARAM_VALUE", value == null ? null : value.toString());
        dataObject.updateRow(row);
        CommonUtil.getPersistence().update(dataObject);
      }
      else {
        // A new row is built in a data object from constructDataObject and added, so the key
        // exists afterward for systemParamHasKey and getSystemParamsValue.
        dataObject = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("SystemParams");
        row.set("PARAM_NAME", key);
        row.set("PARAM_VALUE", value == null ? null : value.toString());
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
      }
    } catch (Exception e) {
      LogWriter.general.severe("Exception in GeneralUtil.setSystemParamsValue: " + LogWriter.getStackTrace(e));
    }
  }
  
  
 public static boolean testFilePath(String destinationPath) {
  
  // Accepts only absolute Windows-style paths. A path starts with one word character and a colon,
  // or with a backslash, followed by one or more backslash-led segments made of letters, digits,
  // underscore, hyphen, spaces or dots. For example, C:\Backup\Daily and \\server\share match,
  // while C:\ alone, forward slashes, or names with $ or ( do not.
  Pattern pattern = Pattern.compile("^(?:[\\w]\\:|\\\\)(\\\\[A-Za-z_\\-\\s0-9\\.]+)+\\.*$");// Windows Path
  Matcher matcher = pattern.matcher(destinationPath);
  return matcher.matches();
 }
 
 public static String getEscapedValue(String fieldValue) {
   // Puts a backtick before each listed quote, bracket and separator character, the curly double
   // quotes included. Existing backticks are doubled first so the ones added afterwards are not
   // doubled again. For example, a"b;c becomes a`"b`;c and a`b becomes a``b.
   return fieldValue.replace("`", "``")
                          .replace("\"", "`\"").replace("$", "`$").replace("&", "`&")
                          .replace("'", "`'").replace(";", "`;").replace("#", "`#")
                          .replace("|", "`|").replace("{", "`{").replace("}", "`}")
                          .replace("(", "`(").replace(")", "`)")
                          .replace("\u201c", "`\u201c").replace("\u201d", "`\u201d").replace("\u201e", "`\u201e");
 }

  public static String firstInstalledVersion() {
    // Returns the lowest PREVIOUS_VERSION among DataMigration records, or the current build from
    // product.conf when there is no such record. The empty string is returned only when the query
    // fails, and the product.conf fallback can still give null.
    String firstBuildNumber = "";
    try {
      SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
      selQuery.setCriteria(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"), MigrationConstants.DataMigration.value, QueryConstants.EQUAL));
      selQuery.addSortColumn(new SortColumn(new Column("RMPDataMigrationInfo", "PREVIOUS_VERSION"), true));
      selQuery.addSelectColumn(new Column("RMPDataMigrationInfo","*"));
      DataObject dObj = CommonUtil.getPersistence().get(selQuery);
      if(!dObj.isEmpty()) {
        Row row = dObj.getFirstRow("RMPDataMigrationInfo");
        firstBuildNumber = row.get("PREVIOUS_VERSION").toString();
      }
      else {
          firstBuildNumber = GeneralUtil.getBuildProperty("product.build_number");
      }
    } catch (Exception ex) {
      LogWriter.general.severe("Exception in GeneralUtil.firstInstalledVersion: " + LogWriter.getStackTrace(ex));
    }
    return firstBuildNumber;
  }
  
  public static long getFolderSize(File folder) {
    // Recursively sums the lengths of files. A missing path gives 0 and a plain file gives its own
    // length. A directory whose listFiles returns null, as when it cannot be read, adds 0.
    if(!folder.exists()) return 0;
    if(folder.isFile()) {
      return folder.length();
    }
    long size = 0;
    File[] files = folder.listFiles();
    if (files != null) {
      for(File file : files) {
        size += getFolderSize(file);
      }
    }
    return size;
  }
 
  public static boolean checkBCPDumpWork() {    
    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
    BufferedReader reader = null;
    try {    
      boolean isBCPWork = true;          
      // Only an mssql database is tested. For any other configured database the method returns
      // true without running anything, and a null DBName throws inside the try and gives false.
      if(dbServerName.equalsIgnoreCase("mssql")) {
        // Runs bcp.exe -? through cmd and reads only the first output line. No line at all makes
        // the check fail, while any text counts as working.
        Process process = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String bcpOut = reader.readLine();
        if(bcpOut == null) {              
          isBCPWork = false;
          LogWriter.general.info("Check bcp dump is not working");
        } else {
          LogWriter.general.info("Check bcp dump is working :" + bcpOut);
        }
      }
      return isBCPWork;      
    } catch(Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if(reader != null) {
          reader.close(); 
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    // Reached only after an exception, such as cmd failing to start, so any error reads as not
    // working.
    return false;
  }
 
  public static void clearInterruptedBackup(){      
    try{
      LogWriter.general.info("clearInterruptedBackup called");
      // Waits for the search service to start first, because the index deletions below need it
      // running.
      ESUtil.waitForElasticsearchToGetStarted();  
    	SelectQuery query = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
            
    	Join join = new Join("RMPFullBackupInfo","RMPOperationInfo",new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 2);
    	query.addJoin(join);
    	
    	query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"));
    	query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "FULLBACKUP_ID"));
    	query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID")); 
    	query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"));     
    	
    	Criteria crit = new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(),QueryConstants.EQUAL);
    	crit = crit.or(new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.InitBackup.ordinal(),QueryConstants.EQUAL));        
    	
    	// Selects full and initial backups whose operation status is Interrupted. Sync backups are
    	// not cleared here, although getOperationIdDO still counts them.
    	query.setCriteria(crit.and(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Interrupted.ordinal(), QueryConstants.EQUAL)));     	
    	
    	query.addSortColumn(new SortColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), false));
    	
    	DataObject dataObj = DataAccess.get(query);
    	if(!dataObj.isEmpty()) {
    		Iterator itr = dataObj.getRows("RMPFullBackupInfo");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();                                        
                    String fullbackupId = row.get("FULLBACKUP_ID").toString();                    
                    String domainId = row.get("DOMAIN_ID").toString();                   
                    // Four per-backup index names are built as prefix plus domain id plus '_' plus
                    // backup id. For example, domain 3 and backup 12 give rangedattr_3_12 through
                    // bitlockerkey_3_12.
                    String[] indices = {"rangedattr_", "versioninfo_", "gplinkattr_", "bitlockerkey_"};
                    try {
                        // The whole loop shares one try, so a failed index deletion skips this
                        // backup's remaining indices but not the row deletions below or the next
                        // backup.
                        for (String index : indices) {
                            LogWriter.general.info("clearInterruptedBackup delete index: " + index + domainId + '_' + fullbackupId);
                            ESIndexer.deleteIndex(index + domainId + '_' + fullbackupId);
                        }
                    } catch (Exception e) {
                        LogWriter.general.info("Exception at delete index" + e.getMessage());
                        e.printStackTrace();
                    }
                    try {
                        LogWriter.general.info("clearInterruptedBackup delete table row: " + row.get("OPERATION_ID"));
                        // The operation row is deleted before the backup-info row that has the
                        // same OPERATION_ID. These deletions have their own try, so a failure here
                        // does not stop the other backups.
                        Criteria opeartionInfoDeleteCrit = new Criteria(Column.getColumn("RMPOperationInfo","OPERATION_ID"), row.get("OPERATION_ID"), QueryConstants.EQUAL);
                        DataAccess.delete(opeartionInfoDeleteCrit);
                        Criteria backupInfoDeleteCrit = new Criteria(Column.getColumn("RMPFullBackupInfo","OPERATION_ID"), row.get("OPERATION_ID"), QueryConstants.EQUAL);
                        DataAccess.delete(backupInfoDeleteCrit);
                    } catch (Exception e) {
                        LogWriter.general.info("Exception at delete row id" + e.getMessage());
                        e.printStackTrace();
                    }
                   }
                // Runs only when at least one interrupted backup was found. It recomputes each
                // domain's latest and oldest backup ids from the operations that remain.
                updateBackupStat();
                }
             
  }  catch(Exception e){
     e.printStackTrace();
  }
  }

  public static void updateBackupStat(){
	 
	  try{
		  LogWriter.general.info("updateBackupStat called");
		  long lastopearionid;
		  long oldopearionid;

		  // Domains come from RMPBackupStat itself, so only domains that already have a stat row
		  // are updated. A null list from a failed getDomainId throws and ends the method in the
		  // catch.
		  List<Long> domainids = getDomainId();
		  Iterator<Long> itr = domainids.iterator();
		  Row lastopearionRow;
		  Row oldopearionRow;
		  while(itr.hasNext()){        
			  long domainId = itr.next();
			  DataObject dataObject = getOperationIdDO(domainId);
			  // A domain with no remaining full, initial or sync backups keeps its previous stat
			  // values.
			  if (!dataObject.isEmpty()) {
				  lastopearionRow = dataObject.getFirstRow("RMPOperationInfo");
				  lastopearionid = (long) lastopearionRow.get("OPERATION_ID");
				  // getOperationIdDO returns rows newest first, so the first row read above is the
				  // latest. Re-sorting the same rows ascending makes the first row the oldest. For
				  // example, ids 5, 9 and 14 give latest 14 and oldest 5.
				  dataObject.sortRows("RMPOperationInfo",new SortColumn[] { new SortColumn("RMPOperationInfo","OPERATION_ID", true)});
				  oldopearionRow = dataObject.getFirstRow("RMPOperationInfo");
				  oldopearionid = (long) oldopearionRow.get("OPERATION_ID");
				  UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupStat");                          
				  updateQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupStat","DOMAIN_ID"), domainId, QueryConstants.EQUAL));                                
				  updateQuery.setUpdateColumn("LATEST_BACKUP_ID", lastopearionid);                      
				  updateQuery.setUpdateColumn("OLDEST_BACKUP_ID", oldopearionid); 
				  CommonUtil.getPersistence().update(updateQuery);                     
			  } 

		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }

  }


  
  public static List<Long> getDomainId() 
  {

	  try { 
		  // Returns an empty list when RMPBackupStat has no rows, and null only when the query or
		  // a cast fails.
		  List<Long> list = new ArrayList<Long>();        
		  SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupStat"));                
		  query.addSelectColumn(Column.getColumn("RMPBackupStat", "*"));
		  DataObject dataObj = DataAccess.get(query);
		  if(!dataObj.isEmpty()) {        
			  Iterator itr = dataObj.getRows("RMPBackupStat");
			  while (itr.hasNext()) {
				  Row row = (Row) itr.next();
				  list.add((long) row.get("DOMAIN_ID"));
			  }
		  }
		  return list;
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return null;
  }


      public static DataObject getOperationIdDO(Long domainId)
    {   
        try
        {
        
            // Joins operations to backup info on OPERATION_ID and keeps the full, initial and sync
            // backups of one domain. It selects only OPERATION_ID, sorted newest first, and
            // updateBackupStat relies on that order. Null is returned on failure.
            SelectQuery query =  new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", new String[]{"OPERATION_ID"}, new String[] {"OPERATION_ID"}, 2);
            query.addJoin(join);     
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"));           
            Criteria backupInfoCrit = new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(),QueryConstants.EQUAL);
            backupInfoCrit = backupInfoCrit.or(new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.InitBackup.ordinal(),QueryConstants.EQUAL));
            backupInfoCrit = backupInfoCrit.or(new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.Sync.ordinal(),QueryConstants.EQUAL));            
            query.setCriteria(backupInfoCrit.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)));   
            query.addSortColumn(new SortColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), false));
            return DataAccess.get(query);
            
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
      
  public static boolean systemParamHasKey(String key){
    try{
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
      selectQuery.addSelectColumn(Column.getColumn("SystemParams","*"));
      Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),key,0);
      selectQuery.setCriteria(criteria);
      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      // Tests presence only, so a row whose PARAM_VALUE is null still counts as present. Any
      // failure gives false.
      return !dataObject.isEmpty();
    }catch(Exception e){
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * This method is used to get user locale from the user preferences.
   * @param loginId
   * @return Locale
   */
  public static Locale getUserLocale(Long loginId) {
    try{
      // Maps the login id to a user id through AaaLogin, then to the user's locale id and Locale.
      // A null login id, or any failure, gives null.
      if(loginId == null){
        return null;
      }
     Long userId = getUserIdFromLoginId(loginId);
     return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(com.calvodex.ads.fw.common.i18n.I18NUtil.getLocaleId(userId));
    }catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }
  
  
  private static long getUserIdFromLoginId(long loginId) {
    // Returns 0 when the lookup fails for any reason, and getUserLocale then passes 0 on as the
    // user id.
    long userId = 0;
    try {
      Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginId,QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
      Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");
      userId =  Long.parseLong(aaaLoginRow.get("USER_ID").toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return userId;
  }

}
