/*
 * Provides static helpers that keep settings in two places: database tables reached through
 * CommonUtil's persistence handles, and XML configuration files parsed with the JDK DOM parser and
 * rewritten in place. Name/value parameters live in SystemParams, ADSMTempParams and
 * ADSMLogonParams; they are read through the cached persistence and written by synchronized
 * read-then-insert-or-update methods. Security and log-level changes start at a public entry
 * point, update the database, then edit Server.xml, web.xml or logging.xml, with most edits ending
 * in a writeToFile helper. The logging.xml edit shares the static rootElement and fileName fields,
 * so getFileElement must run before setFileElement. Most failures are logged or printed and
 * swallowed, and the caller gets null, an empty result or a default.
 */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class ADSMPersUtil
{

    private static Logger logger = Logger.getLogger(ADSMPersUtil.class.getName());

    /**
     * Cached web server port. It stays -1 until loadPortValues runs, which the static initializer
     * does when the class is first loaded.
     */
    private static int httpPort = -1;
    /**
     * Cached SSL port, filled by loadPortValues together with httpPort and returned by getSSLPort.
     */
    private static int sslPort = -1;
	
	/**
	 * DOM root shared by getFileElement, setFileElement and writeToFile, so getFileElement must
	 * fill it before the other two run. Methods that declare a local rootElement shadow this field
	 * and leave it untouched.
	 */
	static Element rootElement = null;
	/**
	 * Path that writeToFile writes rootElement back to. getFileElement sets it together with
	 * rootElement.
	 */
	static String fileName = null;
    
    /**
     * Relative path to web.xml, built with backslash separators. Most callers prefix it with ..\\
     * to reach the file from the parent directory, while the no-argument addconfidential uses it
     * as is against the working directory.
     */
    public static String webFile = "conf\\web.xml";
	/**
	 * Space-separated characters written into the relaxedQueryChars attribute of the SSL
	 * connectors built by addSecurity(String, int) and overwriteDefaultSSLConnectorValues.
	 */
	public static final String RELAXED_QUERY_CHARS ="< > [ \\ ] ^ ` { | }";
    static {
        // Runs once at class load, so the port getters return the values read at that moment until
        // loadPortValues is called again.
        loadPortValues();
    }
    
    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private ADSMPersUtil() {
    }
    
    /**
     * Looks up the service name linked to a login. QueryConstructor.get builds a query from the
     * four table names and a criteria of AaaLogin.NAME equal to loginName, and the first
     * AaaService NAME in the result is returned. Any failure is logged with its cause and replaced
     * by a plain Exception that does not carry that cause.
     */
    public static String getServiceName(String loginName) throws Exception {
        try {
            List tables = new ArrayList();
            tables.add("AaaLogin");
            tables.add("AaaUser");
            tables.add("AaaAccount");
            tables.add("AaaService");
            SelectQuery query = QueryConstructor.get(tables,new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            String serviceName = (String)dataObject.getFirstValue("AaaService","NAME");
            return serviceName;
        }
        catch(Exception e) {
            logger.log(Level.WARNING,"Exception while getting serviceName for loginName: "+loginName,e);
            throw new Exception("Exception while getting serviceName");
        }
    }
    
    
    
    /**
     * Reads one value from SystemParams by PARAM_NAME through the cached persistence and uses only
     * the first matching row. It returns null both when no row matches and when the lookup throws,
     * so callers cannot tell a missing key from a failed read.
     */
    public static String getSyMParameter(String paramKey) {
        try {
            Column col = Column.getColumn("SystemParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col,paramKey, QueryConstants.EQUAL);
            DataObject sharefolderDO = CommonUtil.getCachedPersistence().get("SystemParams", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("SystemParams");
            String paramValue = (String)sfrow.get("PARAM_VALUE");
            return paramValue;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while retrieving Parameter:"+paramKey+" from DB.",ex);
        }
        return null;
    }
    
    /**
     * Inserts or updates the SystemParams row for paramName. The method is synchronized on the
     * class, so it also excludes the other synchronized static updaters in this class, and two
     * callers of this method cannot both see no row and both insert. It reads through
     * getPersistence, not the cached handle that getSyMParameter uses. Errors are logged and
     * swallowed, so the caller never learns that a write failed.
     */
    public synchronized static void updateSyMParameter(String paramName, String paramValue) {
        try {
            Column col = Column.getColumn("SystemParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("SystemParams", criteria);
            // No row yet: build a new one with both columns and add it.
            if (symParamDO.isEmpty()) {
                Row symParamRow = new Row("SystemParams");
                symParamRow.set("PARAM_NAME",paramName);
                symParamRow.set("PARAM_VALUE",paramValue);
                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().add(symParamDO);
                logger.log(Level.INFO,"Parameter added in DB:- param name: "+paramName+"  param value: "+ paramValue);
            }
            else {
                // A row exists: only PARAM_VALUE changes, and only on the first matching row.
                Row symParamRow = symParamDO.getFirstRow("SystemParams");
                symParamRow.set("PARAM_VALUE",paramValue);
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
                logger.log(Level.INFO,"Parameter updated in DB:- param name: "+ paramName + "  param value: " + paramValue);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while updating Parameter:"+paramName+" in DB.",ex);
        }
    }

    /**
     * Same lookup as getSyMParameter, against ADSMTempParams: the first row wins, and the result
     * is null when the key is absent or the read fails.
     */
    public static String getTempParameter(String paramKey) {
        try {
            Column col = Column.getColumn("ADSMTempParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col,paramKey, QueryConstants.EQUAL);
            DataObject paramDO = CommonUtil.getCachedPersistence().get("ADSMTempParams", criteria);
            if (paramDO.isEmpty()) {
                return null;
            }
            Row r = paramDO.getFirstRow("ADSMTempParams");
            String paramValue = ((String)r.get("PARAM_VALUE"));
            return paramValue;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while retrieving Parameter:"+paramKey+" from DB.",ex);
        }
        return null;
    }

    /**
     * Insert-or-update for ADSMTempParams. It follows the same steps and class-level locking as
     * updateSyMParameter, and deleteTempParameter clears the entry again.
     */
    public synchronized static void updateTempParameter(String paramName, String paramValue) {
        try {
            Column col = Column.getColumn("ADSMTempParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DataObject paramDO = CommonUtil.getPersistence().get("ADSMTempParams", criteria);
            if (paramDO.isEmpty()) {
                Row paramRow = new Row("ADSMTempParams");
                paramRow.set("PARAM_NAME",paramName);
                paramRow.set("PARAM_VALUE",paramValue);
                paramDO.addRow(paramRow);
                CommonUtil.getPersistence().add(paramDO);
                logger.log(Level.INFO,"Temp Parameter added in DB:- param name: "+paramName+"  param value: "+ paramValue);
            }
            else {
                Row paramRow = paramDO.getFirstRow("ADSMTempParams");
                paramRow.set("PARAM_VALUE",paramValue);
                paramDO.updateRow(paramRow);
                CommonUtil.getPersistence().update(paramDO);
                logger.log(Level.INFO,"Temp Parameter updated in DB:- param name: "+ paramName + "  param value: " + paramValue);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while updating Parameter:"+paramName+" in DB.",ex);
        }
    }
    /**
     * Deletes every ADSMTempParams row whose PARAM_NAME equals paramName with a single delete
     * query, so a name with no rows deletes nothing. Unlike the updaters it is not synchronized,
     * and failures are only printed.
     */
    public static void deleteTempParameter(String paramName){
         try{
        Column col = Column.getColumn("ADSMTempParams", "PARAM_NAME");
            Criteria tempCriteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DeleteQuery delQuery = new DeleteQueryImpl("ADSMTempParams");
            delQuery.setCriteria(tempCriteria);
            CommonUtil.getPersistence().delete(delQuery);
        }
        catch (Exception e){
           e.printStackTrace();
        }
    }

    /**
     * Same lookup as getSyMParameter, against ADSMLogonParams.
     */
    public static String getLogonParameter(String paramKey){
        try {
            Column col = Column.getColumn("ADSMLogonParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col,paramKey, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMLogonParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row r = dataObject.getFirstRow("ADSMLogonParams");
            String paramValue = ((String)r.get("PARAM_VALUE"));
            return paramValue;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while retrieving Parameter:"+paramKey+" from DB.",ex);
        }
        return null;
    }

    /**
     * Insert-or-update for ADSMLogonParams, with the same steps and class-level locking as
     * updateSyMParameter.
     */
    public synchronized static void updateLogonParameter(String paramName, String paramValue) {
        try {
            Column col = Column.getColumn("ADSMLogonParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSMLogonParams", criteria);
            if (dO.isEmpty()) {
                Row r = new Row("ADSMLogonParams");
                r.set("PARAM_NAME",paramName);
                r.set("PARAM_VALUE",paramValue);
                dO.addRow(r);
                CommonUtil.getPersistence().add(dO);
                logger.log(Level.INFO,"Parameter added in DB:- param name: "+paramName+"  param value: "+ paramValue);
            }
            else {
                Row r = dO.getFirstRow("ADSMLogonParams");
                r.set("PARAM_VALUE",paramValue);
                dO.updateRow(r);
                CommonUtil.getPersistence().update(dO);
                logger.log(Level.INFO,"Parameter updated in DB:- param name: "+ paramName + "  param value: " + paramValue);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while updating Parameter:"+paramName+" in DB.",ex);
        }
    }  

    /**
     * Returns the keystore password kept in the first SystemUtility row. It falls back to the
     * built-in literal when the table is empty, when the column is null or empty, or when the read
     * fails. setEncryptedKeyStorePassword stores the value XML-escaped, so it is unescaped here: a
     * stored a&amp;b comes back as a&b.
     */
    public static String getEncryptedKeyStorePassword(){
       String keystorePass = "adventnet";
       try {
            DataObject keyStoreDO = CommonUtil.getPersistence().get("SystemUtility", (Criteria)null );
            if(!keyStoreDO.isEmpty()){
                Row row = keyStoreDO.getFirstRow("SystemUtility");
                String keystorePassFromDB = (String) row.get("KEYSTORE_PASSWORD");
                if(keystorePassFromDB != null && keystorePassFromDB.length() != 0){ // No I18N
                    keystorePass = keystorePassFromDB;
                }
                // This runs whenever a row exists, including the case where the fallback literal
                // was kept because the column was empty.
                keystorePass = StringEscapeUtils.unescapeXml(keystorePass);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while retrieving the keystore password",ex);
            
        }
        return keystorePass;
    }
    /**
     * Stores a keystore password in the first SystemUtility row after escaping XML special
     * characters, to match the unescape in getEncryptedKeyStorePassword. The method only updates
     * and never inserts, so nothing is written when SystemUtility has no row. The keystorePass
     * attribute in Server.xml is a separate copy, changed by setKeyStorePassword.
     */
    public static void setEncryptedKeyStorePassword(String keystorePassword){
        try {
            DataObject keyStoreDO = CommonUtil.getPersistence().get("SystemUtility", ( Criteria ) null );
            if(!keyStoreDO.isEmpty()){
                Row row = keyStoreDO.getFirstRow("SystemUtility");
                keystorePassword = EscapeUtil.escSplCharsAsXML(keystorePassword);
                row.set("KEYSTORE_PASSWORD",keystorePassword); // No I18N
                keyStoreDO.updateRow(row);
                CommonUtil.getPersistence().update(keyStoreDO);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while retrieving the keystore password",ex);
        }
    }

    /**
     * Returns the UserSettings row for a user account id, or null when there is none. Failures are
     * logged with their cause and rethrown as a plain Exception that does not carry it.
     */
    public static Row getUserAccountSettings(Long userAccId) throws Exception{
        try {
            String tableName = "UserSettings";
            Column col = Column.getColumn(tableName, "USER_ACCOUNT_ID");
            Criteria criteria = new Criteria(col, userAccId, QueryConstants.EQUAL);
            DataObject settingsDO = CommonUtil.getPersistence().get(tableName, criteria);
            Row userAccRow = null;
            if (! settingsDO.isEmpty() ) {
                userAccRow = settingsDO.getRow(tableName);
            }
            return userAccRow;
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Caught exception while retrieving user settings for user account id: "+userAccId,ex);
            throw new Exception("Exception while retrieving user settings");
        }
    }

     /**
      * Returns the ADMPUsersPersonal row for a login id. It returns null when no row matches or
      * the read fails, and unlike getUserAccountSettings it never throws.
      */
     public static Row getUserPersonalSettings(Long loginId) {
        Row userAccRow = null;
        try {
            Column col = Column.getColumn("ADMPUsersPersonal", "LOGIN_ID");
            Criteria criteria = new Criteria(col, loginId, QueryConstants.EQUAL);
            DataObject settingsDO = CommonUtil.getPersistence().get("ADMPUsersPersonal", criteria);
            if (! settingsDO.isEmpty() ) {
                userAccRow = settingsDO.getRow("ADMPUsersPersonal");
            }
        }
        catch(Exception e) {
            logger.log(Level.WARNING,"Caught exception while retrieving user personal settings for user account id: "+loginId,e);
        }
        return userAccRow;
    }

     /**
      * Sets ENCODING_FORMAT on the login's ADMPUsersPersonal row. When no row exists nothing is
      * created, and the call has no effect.
      */
     public static void updateEncodingFormat(Long loginId,String encodingFormat) {
        try {
            Column column  = Column.getColumn("ADMPUsersPersonal", "LOGIN_ID");
            Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);

            if(!dataObj.isEmpty())
            {
               Row row = dataObj.getRow("ADMPUsersPersonal");
               row.set("ENCODING_FORMAT",encodingFormat);
               dataObj.updateRow(row);
               CommonUtil.getPersistence().update(dataObj);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a UserSettings row keyed on its USER_ACCOUNT_ID. With no existing row, the given row
     * is added and returned as passed. Otherwise it goes to updateRow on the fetched DataObject,
     * and the row read back from the DataObject returned by update is returned. The argument must
     * be non-null, or the criteria step throws and the caller gets the generic Exception.
     */
    public static Row addOrUpdateUserAccountSettings(Row userAccRow) throws Exception{
        try {
            String tableName = "UserSettings";
            Column col = Column.getColumn(tableName, "USER_ACCOUNT_ID");
            Criteria criteria = new Criteria(col, userAccRow.get("USER_ACCOUNT_ID"), QueryConstants.EQUAL);
            DataObject settingsDO = CommonUtil.getPersistence().get(tableName, criteria);
            if (settingsDO.isEmpty()) {
                settingsDO.addRow(userAccRow);
                CommonUtil.getPersistence().add(settingsDO);
                logger.log(Level.FINEST,"Adding User Account Settings: "+userAccRow);
            }
            else {
                settingsDO.updateRow(userAccRow);
                // The DataObject returned by update is kept so that the returned row is the one
                // persistence handed back.
                settingsDO = CommonUtil.getPersistence().update(settingsDO);
                userAccRow = settingsDO.getRow(tableName);
                logger.log(Level.FINER,"Updating User Account Settings: "+userAccRow);
            }
            return userAccRow;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while add/update user account settings: "+userAccRow,ex);
            throw new Exception("Exception while add/update user account settings");
    }
  }

   /**
    * Builds two parallel lists from ADSMLanguageList. Labels are resolved by using each
    * Language_Label as a key into rb, and values are the matching Language_Value strings. Both
    * lists go into a Properties under label and value, which works because put accepts any object.
    * A failure midway is printed, and the lists built up to that point are returned.
    */
   public static Properties getLanguageList(AdventNetResourceBundle rb) throws Exception{
       Properties language = new Properties();
       String label = null;
       String value = null;
       ArrayList labelList = new ArrayList();
       ArrayList valueList = new ArrayList();
       try{
           logger.log(Level.INFO,"getting language list");
           DataObject languageDo = CommonUtil.getPersistence().get("ADSMLanguageList",(Row)null);
           for (Iterator iterator = languageDo.getRows("ADSMLanguageList"); iterator.hasNext();)
            {
                Row row = (Row)iterator.next();
                label = rb.getString((String)row.get("Language_Label"));
                labelList.add(label);
                value= (String)row.get("Language_Value");
                valueList.add(value);
            }

        }catch (Exception ex){
            logger.log(Level.INFO,"caught exception while retrieving language list:");
            ex.printStackTrace();
            }
       language.put("label", labelList);
       language.put("value", valueList);
       return language;
    }
   /**
    * Returns the language and lcid of the ADSMLanguageSettings row as strings, or an empty
    * Properties when the table is empty or the read fails. LocaleID must hold a Long, and lcid is
    * its decimal text. setlocaleid keeps this table to one row.
    */
   public static Properties getLanguageSettings() throws Exception{
       Properties langSettings = new Properties();
       try{
           logger.log(Level.INFO,"getting language settings");
           DataObject DO = CommonUtil.getPersistence().get("ADSMLanguageSettings",(Row)null);            
           if(!DO.isEmpty()){
               Row  row = DO.getRow("ADSMLanguageSettings");
               String language = (String)row.get("Language_Country");
               String lcid = ((Long)(row.get("LocaleID"))).toString();
               langSettings.put("language", language);
               langSettings.put("lcid", lcid);
           }  
         }catch (Exception ex){
               logger.log(Level.INFO,"caught exception while retrieving language settings:");
               ex.printStackTrace();
           }
    return langSettings;

   }

   /**
    * Turns a language tag into a locale id and stores both through setlocaleid. For a tag with a
    * hyphen, the part before it is looked up in ADSMPrimaryLanguageList and the rest in
    * ADSMSubLanguageList. Each id string is parsed as hexadecimal, and the pair goes to
    * ADHandler.getLocaleID. A null tag, or System_Default in any case, stores the system default
    * id under the name System_Default.
    */
   public static void changeLanguageSettings(String language) throws Exception {
       if (language != null && !language.equalsIgnoreCase("System_Default")) {
           try {
               logger.log(Level.INFO, "changing languagesettings with configured lcid: " + language);
               // The tag is split at the first hyphen only, so xx-yy-zz gives lang xx and reg
               // yy-zz.
               if (language.contains("-")) {
                   int pos = language.indexOf('-');
                   String lang = language.substring(0, pos);
                   String reg = language.substring(pos+1, language.length());
                   logger.log(Level.INFO, "language settings are lang: " + lang + "reg" + reg);
                   String langid = getlanguageid("ADSMPrimaryLanguageList", lang);
                   String regid = getlanguageid("ADSMSubLanguageList", reg);
                   logger.log(Level.INFO, "language settings ids are : " + langid + "reg" + regid);
                   // The ids are hex strings, so an id of 1A parses to 26. If either lookup
                   // returned null, parseInt throws here, the catch logs it, and nothing is
                   // stored.
                   logger.log(Level.INFO, "converting language settings ids to integer: " + Integer.parseInt(langid, 16) + "reg" + Integer.parseInt(regid, 16));
                   long lcid = ADHandler.getLocaleID(Integer.parseInt(langid, 16), Integer.parseInt(regid, 16));
                   logger.log(Level.INFO, "the lcid is : " + lcid);
                   setlocaleid(language, lcid);
               } else {
                   String langregid = getlanguageid("ADSMPrimaryLanguageList", language);
                   logger.log(Level.INFO, "language settings ids are : " + langregid);
                   logger.log(Level.INFO, "converting language settings ids to integer: " + Integer.parseInt(langregid, 16));
                   // With no region part, the sub-language id is fixed at 1.
                   long langreglcid = ADHandler.getLocaleID(Integer.parseInt(langregid, 16), 1);
                   logger.log(Level.INFO, "the lcid is : " + langreglcid);
                   setlocaleid(language, langreglcid);
               }
           }
           catch(Exception ex) {
           logger.log(Level.WARNING,"caught exception while changing language settings: "+language,ex);
           ex.printStackTrace();
       }
     } else {
           logger.log(Level.INFO,"changing languagesettings with default lcid");
           // This branch is outside the try, but neither helper can throw from here, because both
           // catch their own exceptions.
           long defaultlcid = getSystemDefaultLocaleID();
           setlocaleid("System_Default", defaultlcid);
      }
   }

  /**
   * Asks ADHandler for the locale id of language 0 and sub-language 0, which
   * changeLanguageSettings stores as the system default. Returns 0 if that call throws.
   */
  public static long getSystemDefaultLocaleID(){
    long lcid=0;
   try{
       int langID = 0;
       int subLangID = 0;
       lcid = ADHandler.getLocaleID(langID, subLangID);
       logger.log(Level.INFO, "the system default lcid is : " + lcid);
      }
  catch(Exception e){
      e.printStackTrace();
  }
   return lcid;
}

 /**
  * Returns the id column of the first row in tablename whose language column equals key. It
  * returns null when nothing matches or the read fails. Both language list tables go through this
  * method, so both need these column names.
  */
 public static String getlanguageid(String tablename, String key){
    String paramvalue = null;
    try{
        Column col      = Column.getColumn(tablename, "language");
        Criteria criteria = new Criteria(col, key, QueryConstants.EQUAL);
        DataObject sharefolderdo  = CommonUtil.getPersistence().get(tablename, criteria);
        if(sharefolderdo.isEmpty())
            return null;
        Row sfrow = sharefolderdo.getFirstRow(tablename);
        paramvalue = (String) sfrow.get("id");
               
    }catch(Exception e){
        e.printStackTrace();
    }
    return paramvalue;
}
  /**
   * Replaces the contents of ADSMLanguageSettings with a single row. Any existing rows are deleted
   * and committed, then one new row holding key and value is added. The delete is committed before
   * the add, so a failed add leaves the table with no row. Errors are only printed.
   */
  public static void setlocaleid(String key, long value){
    try{
        logger.log(Level.INFO,"starts updating the language in db");
        Criteria criteria = null;
        DataObject dataobj = CommonUtil.getPersistence().get("ADSMLanguageSettings", criteria);
        if(!dataobj.isEmpty()){
        logger.log(Level.INFO,"the table adsmlanguagesettings is not empty");
        Criteria crit = null;
        // A null criteria matches every row fetched above, so all of them are removed.
        dataobj.deleteRows("ADSMLanguageSettings", crit);
        CommonUtil.getPersistence().update(dataobj);
     }
     Row r = new Row("ADSMLanguageSettings");
     r.set("Language_Country",key);
     r.set("LocaleID", new Long(value));
     // The new row is added to the same DataObject that carried the delete.
     dataobj.addRow(r);
     CommonUtil.getPersistence().add(dataobj);
     logger.log(Level.INFO,"starts updating the language in db22");
  } catch (Exception e){
    e.printStackTrace();
   }
}  
 /**
  * Returns the Security parameter. On the first read it writes HTTP as the default, so later reads
  * find a stored value. getSyMParameter also returns null on a read error, so a failed read
  * triggers the same default write.
  */
 public static String getCurrentSecurityLevel() throws Exception{
        String level = null;
        try {
            level = ADSMPersUtil.getSyMParameter("Security");
            if (level == null) {
                level = "HTTP";
                ADSMPersUtil.updateSyMParameter("Security",level);
            }
         }
         catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while getting current security level. ",ex);
            throw ex;
         }
         return level;
    }
    /**
     * Returns true only when the SSL parameter equals true, ignoring case. A missing parameter is
     * stored as false and reported as false.
     */
    public static boolean checkSSL() throws Exception{
        boolean isEnable = false ;
        String ssl = null;
        try{
            ssl = ADSMPersUtil.getSyMParameter("SSL");
            if(ssl == null){ //No I18N
                ssl="false"; //No I18N
                ADSMPersUtil.updateSyMParameter("SSL" , ssl); //No I18N
            }
            if(ssl.equalsIgnoreCase("true")){ //No I18N
                isEnable =  true;
            }   
        }catch(Exception ex){
            logger.log(Level.WARNING ,"Caught exception while checking ssl. ",ex);
            throw ex;
        }
        return isEnable;
    }
    /**
     * Saves a new security level and rewrites the configuration files to match, ignoring a null
     * level. If the stored level already equals the input, ignoring case, neither the database nor
     * the files change, so repeating the same level does not restore a file that was changed
     * elsewhere. Otherwise the database is written first and setSecurityLevel then edits the
     * files.
     */
    public static void changeSecurityLevel(String level) throws Exception{
        if(level == null){
            return;
        }
        try {
            /* retrieve current security level from the DAO and check both are same or not?*/
            String dblevel = ADSMPersUtil.getSyMParameter("Security");
            if(dblevel != null && dblevel.equalsIgnoreCase(level)){
                logger.log(Level.INFO,"Both DB Securitylevel and input Securitylevel are same");
            }else {
                logger.log(Level.INFO ,"Starts updating the SecurityLevel in DB");
                ADSMPersUtil.updateSyMParameter("Security",level);
                logger.log(Level.INFO ,"Finished updating the SecurityLevel in DB");
                logger.log(Level.INFO ,"Starts setting the SecurityLevel in File");
                setSecurityLevel(level);
                logger.log(Level.INFO ,"Finished setting the SecurityLevel in File");
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while changing security level to: "+level,ex);
            throw ex;
        }        
    }
    /**
     * Maps a level to file edits. HTTPS adds an SSL connector to Server.xml and sets the web.xml
     * transport guarantees to CONFIDENTIAL; HTTP removes the SSL connector and sets them to NONE.
     * Any other value changes no file, although changeSecurityLevel has already stored it. The
     * paths are relative to the parent of the working directory.
     */
    private static void setSecurityLevel(String level){
        logger.log(Level.INFO,"Input Securitylevel string: " + level);
        if(level== null){
            return;
        }
        if(level.equalsIgnoreCase("HTTPS")){
            //server.xml need to be get changed
            addSecurity("..\\conf\\Server.xml");    
            addconfidential("..\\"+webFile,"CONFIDENTIAL","..\\conf\\web.dtd");
        }else if(level.equalsIgnoreCase("HTTP")){
            removeSecurity("..\\conf\\Server.xml");
            addconfidential("..\\"+webFile,"NONE","..\\conf\\web.dtd");
        } 
    }
	
	/**
	 * Turns on SSL for a given port. In Server.xml, WebServer connectors get redirectPort set to
	 * port and a new SSL connector is added; conf web.xml gets CONFIDENTIAL transport guarantees;
	 * the WEB-INF web.xml is updated through XMLHandler. addSecurity and addconfidential swallow
	 * their own errors, so only XMLHandler failures reach this catch and are rethrown.
	 */
	public static void enableSSLPort(int port) throws Exception{
        try {
		System.out.println("enabling SSLPort:"+port);
		addSecurity("..\\conf\\Server.xml",port);    
		addconfidential("..\\"+webFile,"CONFIDENTIAL","..\\conf\\web.dtd"); 
		XMLHandler xmlHandler = new XMLHandler("..\\webapps\\adsm\\WEB-INF\\web.xml");
		xmlHandler.updateConfidential(true);		 		
		}
		catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while enableSSLPort to: "+port,ex);
            throw ex;
        }     
	}
	/**
	 * Reverses enableSSLPort: it removes SSL connectors, sets transport guarantees back to NONE in
	 * both web.xml files, and stores SMART_CARD_STATUS as false. It leaves the redirectPort
	 * attribute on the WebServer connectors as it is.
	 */
	public static void disableSSLPort() throws Exception {
        try {
			System.out.println("disabling SSLPort:");
			removeSecurity("..\\conf\\Server.xml");
			addconfidential("..\\"+webFile,"NONE","..\\conf\\web.dtd");
			XMLHandler xmlHandler = new XMLHandler("..\\webapps\\adsm\\WEB-INF\\web.xml");
            xmlHandler.updateConfidential(false);
			ADSMPersUtil.updateSyMParameter("SMART_CARD_STATUS","false");
		}catch(Exception ex){
			logger.log(Level.WARNING ,"Caught exception while disableSSLPort: "+ex);
			throw ex;
		}
	}
  
    /**
     * Edits Server.xml for SSL on SSLport in two passes. First, every Connector named WebServer,
     * in any Service at any depth, gets redirectPort set to SSLport. Then each direct Service
     * child of the root gets a newly built SSL Connector appended. No existing connector is
     * checked for, so each call adds another one per Service. The file is written back only when
     * either pass changed something.
     */
    private static  void addSecurity(String filePath,int SSLport){
        try{
            logger.log(Level.INFO,"addSecurity starts");
            String fileName = filePath;
            Element rootElement= null;
            boolean check = false;
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," RootElementName:"+rootElement.getTagName());
 			// getElementsByTagName searches all descendants, while the second pass below only
 			// looks at direct children of the root.
 			NodeList nlist = rootElement.getElementsByTagName("Service");
            System.out.println("changing redirectPort");
            for(int j=0; j< nlist.getLength();j++){
                Node nl = nlist.item(j);
                NodeList clist = ((Element)nl).getElementsByTagName("Connector");
                for(int k=0; k< clist.getLength();k++){
                    Node cl = clist.item(k);
                    String nodeName = ((Element)cl).getAttribute("name");
                    System.out.println("changing redirectPort nodeName:"+nodeName);
                    if(nodeName!=null && nodeName.equalsIgnoreCase("WebServer")){
                        System.out.println("changed redirectPort:");
                        ((Element)cl).setAttribute("redirectPort",String.valueOf(SSLport));
                        check =true;
                    }
                }
            }			
            NodeList childNodelist = rootElement.getChildNodes();
            int childNodelistLength = childNodelist.getLength();
            logger.log(Level.INFO,"ChildNodelist 	     :"+childNodelist);
            logger.log(Level.INFO,"ChildNodelist length  :"+childNodelistLength);
            for(int i=0; i < childNodelistLength; i++){
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO,"ChildNodeName  :"+childNodeName);
                // Only direct children of the root are matched here, so a nested Service gets
                // redirectPort from the first pass but no new connector.
                if(childNodeName.equalsIgnoreCase("Service")){
                    logger.log(Level.INFO,"Appending the Node...");
                    childNode.normalize();
                    Element Connection = document.createElement("Connector");
                    Connection.setAttribute("URIEncoding","UTF-8");
                    Connection.setAttribute("port",String.valueOf(SSLport));
                    Connection.setAttribute("name","SSL");
                    Connection.setAttribute("maxThreads","150");
                    Connection.setAttribute("minSpareThreads","25");
                    Connection.setAttribute("enableLookups","false");
                    Connection.setAttribute("disableUploadTimeout","true");
                    Connection.setAttribute("acceptCount","100");
                    Connection.setAttribute("scheme","https"); 
                    Connection.setAttribute("secure","true");
                    Connection.setAttribute("clientAuth","false");
                    Connection.setAttribute("sslProtocol", "TLS");
                    Connection.setAttribute("sslEnabledProtocols","TLSv1,TLSv1.1,TLSv1.2");  
                    Connection.setAttribute("keystoreFile", "./conf/server.keystore");
                    Connection.setAttribute("keystorePass", "adventnet");
                    Connection.setAttribute("SSLEnabled","true");
					Connection.setAttribute("maxPostSize","-1");
					Connection.setAttribute("maxParameterCount","-1");
					Connection.setAttribute("server","ADMP");
					Connection.setAttribute("relaxedQueryChars",RELAXED_QUERY_CHARS);
					Connection.setAttribute("connectionTimeout","20000");
					Connection.setAttribute("maxHttpHeaderSize","65535");
					Connection.setAttribute("compression","on");
					Connection.setAttribute("compressionMinSize","128");
					Connection.setAttribute("noCompressionUserAgents","gozilla,traviata");
					Connection.setAttribute("compressableMimeType","text/html,text/xml,text/css,text/javascript,application/x-javascript,application/javascript");
                    childNode.appendChild(Connection);
                    check =true;
                    logger.log(Level.INFO,"Appending Node Finished...");
                }
            }
            if(check){
                writeToFile2(rootElement,fileName);}
            logger.log(Level.INFO,"addSecurity finished");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
    /**
     * Removes HTTP connectors from each direct Service child of the root. Each Service gets two
     * passes. Each pass fetches the Connector list again and removes the first one named WebServer
     * or with port 8494, then stops, because the DOM NodeList is live and shifts once a node is
     * removed. So up to two connectors are removed per Service. removeChild needs a direct child,
     * or a DOMException ends the method before writing. Otherwise the file is written even when
     * nothing was removed.
     */
    public static void doRemoveHttpPort(String filePath){
      try
      {
          String fileName = filePath;
          Element rootElement = null;
           
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
File logFile = new File(filePath);
Document document = factory.newDocumentBuilder().parse(logFile);
rootElement = document.getDocumentElement();
NodeList childNodelist = rootElement.getChildNodes();
int childNodelistlength = childNodelist.getLength();
for(int i=0; i<childNodelistlength; i++)
{
   Node childNode = childNodelist.item(i);
   String childNodeName = childNode.getNodeName();
   if(childNodeName.equalsIgnoreCase("Service"))
   {
       for(int k=0; k<2; k++)
       {
       NodeList subChildNodelist = ((Element)childNode).getElementsByTagName("Connector");
       int subChildNodelistlength = subChildNodelist.getLength();
       for(int j=0; j<subChildNodelistlength; j++)
       {
          Node subChildNode = subChildNodelist.item(j);
          String subChildNodeName = ((Element)subChildNode).getAttribute("name");
          if(((Element)subChildNode).getAttribute("name").equalsIgnoreCase("WebServer"))
          {
              childNode.removeChild(subChildNode);
              break;
          }
           else if(((Element)subChildNode).getAttribute("port").equalsIgnoreCase("8494"))
           {
               childNode.removeChild(subChildNode);
               break;
           }
       }
       }
   }
}
writeToFile2(rootElement,fileName);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    }
		 /**
		  * Writes an SSL connector with a fixed attribute set through XMLHandler.createRow. Only
		  * port, keystoreFile, keystorePass and keystoreType are carried over from the current SSL
		  * connector in Server.xml. keystoreType is copied only when present, and for the other
		  * three org.json's put drops the key when the value is null. Unlike the DOM helpers it
		  * has no catch, so failures reach the caller.
		  */
		 public static void overwriteDefaultSSLConnectorValues(){
		XMLHandler serverXML = new XMLHandler("..\\conf\\Server.xml");   
                String keystoreType = serverXML.getConnectionSettings("name", "SSL", "keystoreType");
		JSONObject connectionRow = new JSONObject();
                connectionRow.put("URIEncoding","UTF-8");
                        connectionRow.put("port",serverXML.getConnectionSettings("name", "SSL", "port"));
                        connectionRow.put("name","SSL");
                        connectionRow.put("maxThreads","150");
                        connectionRow.put("minSpareThreads","25");
                        connectionRow.put("enableLookups","false");
                        connectionRow.put("disableUploadTimeout","true");
                        connectionRow.put("acceptCount","100");
                        connectionRow.put("scheme","https");
                        connectionRow.put("secure","true");
                       connectionRow.put("clientAuth","false");
                      
                        connectionRow.put("sslProtocol", "TLS");
                      
                        connectionRow.put("sslEnabledProtocols","TLSv1,TLSv1.1,TLSv1.2");
                            
                     
                        connectionRow.put("ciphers","TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");  
                   
                        connectionRow.put("keystoreFile", serverXML.getConnectionSettings("name", "SSL", "keystoreFile"));
                        connectionRow.put("keystorePass",serverXML.getConnectionSettings("name", "SSL", "keystorePass"));
                        connectionRow.put("SSLEnabled","true");
                                        connectionRow.put("maxPostSize","-1");
                                        connectionRow.put("maxParameterCount","-1");
                                        connectionRow.put("server","ADMP");
                                        connectionRow.put("relaxedQueryChars",RELAXED_QUERY_CHARS);
                                        connectionRow.put("connectionTimeout","20000");
                                        connectionRow.put("maxHttpHeaderSize","65535");
                                        connectionRow.put("compression","on");
                                        connectionRow.put("compressionMinSize","128");
                                        connectionRow.put("noCompressionUserAgents","gozilla,traviata");
                                        connectionRow.put("compressableMimeType","text/html,text/xml,text/css,text/javascript,application/x-javascript,application/javascript");
               if(keystoreType != null)
            {
        connectionRow.put("keystoreType",keystoreType);
        }
        serverXML.createRow("Service", "Connector", connectionRow);
		serverXML.writeToFile();
	}
		
   /**
    * Variant used by setSecurityLevel. It appends an SSL connector to each direct Service child,
    * with the port derived from the web server port, and leaves redirectPort alone. As with the
    * two-argument version, no existing SSL connector is checked for.
    */
   private static  void addSecurity(String filePath){
        try{
            logger.log(Level.INFO,"addSecurity starts");
            String fileName = filePath;
            Element rootElement= null;
            boolean check = false;
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," RootElementName:"+rootElement.getTagName());
            NodeList childNodelist = rootElement.getChildNodes();
            int childNodelistLength = childNodelist.getLength();
            logger.log(Level.INFO,"ChildNodelist 	     :"+childNodelist);
            logger.log(Level.INFO,"ChildNodelist length  :"+childNodelistLength);
            for(int i=0; i < childNodelistLength; i++){
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO,"ChildNodeName  :"+childNodeName);
                if(childNodeName.equalsIgnoreCase("Service")){
                    logger.log(Level.INFO,"Appending the Node...");
                    childNode.normalize();
                    Element Connection = document.createElement("Connector");
					int webServerport=ServerHandler.getWebServerPort();
                	// The SSL port keeps the same distance, 363, from the web server port as 8443
                	// has from 8080: 8080 gives 8443, and 9251 gives 9614.
                	int sslport=webServerport+8443-8080;
                	Connection.setAttribute("port",String.valueOf(sslport));
                    Connection.setAttribute("name","SSL");
                    Connection.setAttribute("maxThreads","150");
                    Connection.setAttribute("minSpareThreads","25");
                    Connection.setAttribute("maxSpareThreads","75");	
                    Connection.setAttribute("enableLookups","true");
                    Connection.setAttribute("disableUploadTimeout","true");
                    Connection.setAttribute("acceptCount","100");
					Connection.setAttribute("debug","0");
                    Connection.setAttribute("scheme","https"); 
                    Connection.setAttribute("secure","true");
                    Connection.setAttribute("clientAuth","false");
                    Connection.setAttribute("sslProtocol", "TLS");  
                    Connection.setAttribute("keystoreFile", "./conf/server.keystore");
                    Connection.setAttribute("keystorePass", "adventnet");
					Connection.setAttribute("connectionTimeout","-1");
					Connection.setAttribute("maxPostSize","-1");
					Connection.setAttribute("maxParameterCount","-1");
					Connection.setAttribute("server","ADMP");
                    childNode.appendChild(Connection);
                    check =true;
                    logger.log(Level.INFO,"Appending Node Finished...");
                }
            }
            if(check){
                writeToFile2(rootElement,fileName);}
            logger.log(Level.INFO,"addSecurity finished");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
  /**
   * Sets every transport-guarantee text value in a web.xml to Security, which is expected to be
   * CONFIDENTIAL or NONE. Only values that hold the opposite word are flipped; any other value
   * stays as it is. The file is rewritten only when at least one value flipped. The parser gets an
   * entity resolver built from webPath, which every caller sets to the web.dtd in the same
   * directory as the web.xml.
   */
  private static void addconfidential(String filePath,String Security,String webPath){
        try{
            logger.log(Level.INFO,"addconfidential starts");
            String fileName = filePath;
            Element rootElement= null;
            File logFile = new File(filePath);
            boolean check = false;
            logger.log(Level.INFO,"logFileName:   "+logFile.getName());
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder(); 
            builder.setEntityResolver(new ADMPResolver(webPath));
            Document document = builder.parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," RootElementName:"+rootElement.getTagName());
            // Finds transport-guarantee elements at any depth, so every security constraint in the
            // file is covered.
            NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO,"ChildNodelist 	:"+childNodelist);
            logger.log(Level.INFO,"ChildNodelist length  :"+childNodelistlength);
            for(int i=0; i < childNodelistlength; i++){
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO,"ChildNodeName    :"+childNodeName);
                if(childNodeName.equalsIgnoreCase("transport-guarantee")){
                    NodeList subChildNodelist = childNode.getChildNodes() ;
                    int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO,"subChildNodelist 	:"+subChildNodelist);
                    logger.log(Level.INFO,"subChildNodelist length  :"+subChildNodelistlength);
                    for(int j=0; j< subChildNodelistlength;j++){
                        Node subChildNode= subChildNodelist.item(j);
                        String subChildNodeName = subChildNode.getNodeName();
                        String subChildNodeValue = subChildNode.getNodeValue();
                        logger.log(Level.INFO,"subChildNodeName    :"+subChildNodeName );
                        logger.log(Level.INFO,"subChildNodeValue   :"+subChildNodeValue);
                        // The comparisons ignore case, but the value written is always upper case.
                        if(Security.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")){
                            logger.log(Level.INFO,"Changing The Node value to CONFIDENTIAL...");
                            subChildNode.setNodeValue("CONFIDENTIAL"); 
                            check = true;
                        }else if(Security.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")){
                            logger.log(Level.INFO,"Changing The Node value to NONE...");
                            subChildNode.setNodeValue("NONE");
                            check = true;
                        }
                        
                    }
                }
            }
            if(check){
                writeToFile2(rootElement,fileName);}
            logger.log(Level.INFO,"addconfidential finished");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Removes the first Connector named SSL from each direct Service child of the root, and writes
     * the file only if one was removed. The break after a removal matters because the NodeList
     * from getElementsByTagName is live and its indices shift. If a Service holds more than one
     * SSL connector, the later ones remain until another call.
     */
    private static void removeSecurity(String filePath){
        try{
            String fileName = filePath;
            Element rootElement= null;
            boolean check =false;
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            NodeList childNodelist = rootElement.getChildNodes();
            int childNodelistlength = childNodelist.getLength();
            for(int i=0; i<childNodelistlength; i++){
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                if(childNodeName.equalsIgnoreCase("Service")){
                    NodeList subChildNodelist = ((Element)childNode).getElementsByTagName("Connector");
                    int subChildNodelistlength = subChildNodelist.getLength();
                    for(int j=0; j<subChildNodelistlength; j++){
                        Node subChildNode = subChildNodelist.item(j);
                        String subChildNodeValue = ((Element)subChildNode).getAttribute("name");
                        if(subChildNodeValue.equalsIgnoreCase("SSL")){
                            logger.log(Level.INFO,"yes Getting SSL:");
                            Node reSubChildNode = childNode.removeChild(subChildNode);
                            logger.log(Level.INFO,"Removed NodeName :"+reSubChildNode.getNodeName());
                            check =true;
                            break;
                        }else{
                                logger.log(Level.INFO,"No SSl:");
                        }                
                        
                    }
                }
            }
            if(check){
                writeToFile2(rootElement,fileName);}
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
/**
 * Appends an HTTP connector named WebServer on port to each direct Service child of the root, and
 * writes the file if any Service was found. redirectPort is set to SSLport unless it is the string
 * -1, so passing -1 adds a connector with no redirect. SSLport must not be null. doRemoveHttpPort
 * removes connectors by this name.
 */
public static void doAddHttpPort(String filePath, String port, String SSLport){
        try{
            String fileName = filePath;
            Element rootElement= null;
            boolean check= false;
               
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            NodeList nodeList =  rootElement.getElementsByTagName("Service");
            NodeList childNodelist = rootElement.getChildNodes();
            int childNodelistLength = childNodelist.getLength();
            for(int i = 0; i<childNodelistLength; i++){
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                if(childNodeName.equalsIgnoreCase("Service")){
                    childNode.normalize();
                    Element Connection = document.createElement("Connector");
                    Connection.setAttribute("URIEncoding","UTF-8");
                    Connection.setAttribute("acceptCount","100");
                    Connection.setAttribute("allowTrace","false");
                    Connection.setAttribute("compressableMimeType","text/html,text/xml,text/css,text/javascript,application/x-javascript,application/javascript");
                    Connection.setAttribute("compression","on");
                    Connection.setAttribute("compressionMinSize","128");
                    Connection.setAttribute("connectionTimeout","20000");
                    Connection.setAttribute("disableUploadTimeout","true");
                    Connection.setAttribute("enableLookups","false");
                    Connection.setAttribute("maxHttpHeaderSize","65535");
                    Connection.setAttribute("maxParameterCount","-1");
                    Connection.setAttribute("maxPostSize","-1");
                    Connection.setAttribute("maxSpareThreads","150");
                    Connection.setAttribute("maxThreads","150");
                    Connection.setAttribute("minSpareThreads","25");
                    Connection.setAttribute("name","WebServer");
                    Connection.setAttribute("noCompressionUserAgents","gozilla, traviata");
                    Connection.setAttribute("port",port);
                    Connection.setAttribute("relaxedQueryChars","&lt; &gt; [ \\ ] ^ ` { | }");
                    Connection.setAttribute("server","ADMP");
					if(!SSLport.equalsIgnoreCase("-1"))
					{
                    Connection.setAttribute("redirectPort",SSLport);
                    }
                    // These two repeat values already set above, so the second setAttribute writes
                    // the same value again.
                    Connection.setAttribute("maxParameterCount","-1");
                    Connection.setAttribute("maxHttpHeaderSize","65535");
                    childNode.appendChild(Connection);
                    check = true;
                }
                }
            if(check){
                writeToFile2(rootElement,fileName);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    /**
     * Sets keystorePass on every Connector named SSL under the direct Service children of
     * Server.xml, and writes the file only when one was found. The value is stored as given, and
     * the serializer escapes XML special characters on output. The SystemUtility copy kept by
     * setEncryptedKeyStorePassword is not changed.
     */
    public static void setKeyStorePassword(String filePath,String keystorePassword){
        try{
            logger.log(Level.INFO,"change keystorePass starts");
            String fileName = filePath;
            Element rootElement= null;
            boolean check = false;
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," Element Name:"+rootElement.getTagName());
            NodeList childNodelist = rootElement.getChildNodes();
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO,"ChildNodelist    :"+childNodelist);
            logger.log(Level.INFO,"ChildNodelist length  :"+childNodelistlength);
            for(int i=0; i<childNodelistlength; i++){
               Node childNode = childNodelist.item(i);
               String childNodeName = childNode.getNodeName();
               if(childNodeName.equalsIgnoreCase("Service")){
                   NodeList subChildNodelist = ((Element)childNode).getElementsByTagName("Connector");
                   int subChildNodelistlength = subChildNodelist.getLength();
                   logger.log(Level.INFO,"SubChildNodelist     :"+subChildNodelist);
                   logger.log(Level.INFO,"SubChildNodelist length  :"+subChildNodelistlength);
                   for(int j=0; j<subChildNodelistlength; j++){
                    Node subChildNode = subChildNodelist.item(j);
                    String subChildNodeValue = ((Element)subChildNode).getAttribute("name");
                        if(subChildNodeValue.equalsIgnoreCase("SSL")){
                            logger.log(Level.INFO,"Inside SSL Connector");
                                check = true;
                                    ((Element)subChildNode).setAttribute("keystorePass",keystorePassword);
                            }else{
                                logger.log(Level.INFO,"");
                            }
                        }
                    }
                }
               if(check){
                    writeToFile2(rootElement,fileName);}
                logger.log(Level.INFO,"change keystorePass finished");
            }catch(Exception e){
                    e.printStackTrace();
            }
        }
    /**
     * Returns the keystorePass attribute of the first Connector named SSL under a direct Service
     * child. It returns null when there is no such connector or parsing fails. A matching
     * connector without the attribute yields an empty string, since DOM getAttribute returns an
     * empty string for absent attributes.
     */
    public static String getKeyStorePassword(String filePath){
        try{
            logger.log(Level.INFO,"getting keystorePass");
            String fileName = filePath;
            Element rootElement= null;
            boolean check = false;
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," Element Name:"+rootElement.getTagName());
            NodeList childNodelist = rootElement.getChildNodes();
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO,"ChildNodelist    :"+childNodelist);
            logger.log(Level.INFO,"ChildNodelist length  :"+childNodelistlength);
            for(int i=0; i<childNodelistlength; i++){
               Node childNode = childNodelist.item(i);
               String childNodeName = childNode.getNodeName();
               if(childNodeName.equalsIgnoreCase("Service")){
                   NodeList subChildNodelist = ((Element)childNode).getElementsByTagName("Connector");
                   int subChildNodelistlength = subChildNodelist.getLength();
                   logger.log(Level.INFO,"SubChildNodelist     :"+subChildNodelist);
                   logger.log(Level.INFO,"SubChildNodelist length  :"+subChildNodelistlength);
                   for(int j=0; j<subChildNodelistlength; j++){
                    Node subChildNode = subChildNodelist.item(j);
                    String subChildNodeValue = ((Element)subChildNode).getAttribute("name");
                    String pass = ((Element)subChildNode).getAttribute("keystorePass");
                        if(subChildNodeValue.equalsIgnoreCase("SSL")){
                            logger.log(Level.INFO,"Inside SSL Connector");
                                return pass;
                            }
                        }
                    }
                }
            }catch(Exception e){
                    e.printStackTrace();
            }
            return null;
        }
 	/**
 	 * Serializes the given element with indentation into fileName, replacing the file's content;
 	 * the DOM edit methods above call it after editing. FileWriter uses the platform default
 	 * charset. Errors go to standard error and are not rethrown, so callers cannot tell that a
 	 * write failed.
 	 */
 	private static void writeToFile2(Element rootElement,String fileName){
        try {
            logger.log(Level.INFO,"writeToFile2 starts");
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes"); //No I18N
            DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
			if(writer != null)
			{
				writer.flush();
                writer.close();
			}
			logger.log(Level.INFO,"writeToFile2 Finished");
        }
        catch (Exception ex) {
            System.err.println("Exception while writing file "+ex);
            ex.printStackTrace();
        }
    }
    /**
     * Returns the LogLevel parameter, storing NORMAL as the default when it is missing or the read
     * failed. It never throws, because each step catches its own errors.
     */
    public static String getLoggLevel(){
        String level = null;
        try {
            level = ADSMPersUtil.getSyMParameter("LogLevel");
            if (level == null) {
                level = "NORMAL";
                ADSMPersUtil.updateSyMParameter("LogLevel",level);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while getting current log level. ",ex);
        }
        return level;
    }

    /**
     * Sets the pattern attribute on every Valve, at any depth under any Service, whose prefix
     * starts with access. getAttribute returns an empty string rather than null for a missing
     * attribute, so the null checks never filter anything, and the prefix test does the selecting.
     * result turns true for any Valve found, so the file is rewritten whenever a Valve exists,
     * matched or not.
     */
    public static void changeAccessLogPattern(String filePath, String accessLogPattern) {
        try {
			System.out.println("Filepath "+filePath+" \t pattern "+accessLogPattern);
            logger.log(Level.INFO,"Changing the access log pattern starts");
			Element rootElement = null;
			boolean result = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			
			Document document = factory.newDocumentBuilder().parse(logFile);
			
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO," RootElementName:"+rootElement.getTagName());
			NodeList nlist = rootElement.getElementsByTagName("Service");
			for(int j=0; j< nlist.getLength();j++){
				Node nl = nlist.item(j);
				NodeList clist = ((Element)nl).getElementsByTagName("Valve");
				System.out.println("Valve length is "+clist.getLength());
				for(int k=0; k< clist.getLength();k++){
					Node cl = clist.item(k);
					String nodeName = ((Element)cl).getAttribute("pattern");
					String prefix=  ((Element)cl).getAttribute("prefix");
					System.out.println(" Replaced old pattern  "+nodeName+" with new pattern  "+accessLogPattern);
					if(nodeName!=null && prefix!=null && prefix.startsWith("access")){
						((Element)cl).setAttribute("pattern",accessLogPattern);
					}
					result =true;
				}
			}
			if(result)
			{
			logger.log(Level.INFO,"Write to file starts");
			writeToFile2(rootElement,filePath);
			}
        }
        catch (Exception exception) {
            logger.log(Level.WARNING ,"Caught exception while changing access log pattern in server.xm: "+exception);
            exception.printStackTrace();
        }
    }
    /**
     * Applies a log level in three steps: runtime loggers and the access log pattern first, then
     * the LogLevel parameter in the database if it differs, then logging.xml. setLogLevel runs
     * before the database step, so a level that Level.parse rejects throws out of it and leaves
     * the database and logging.xml unchanged. Exceptions are logged and rethrown.
     */
    public static void changeLogLevel(String level) throws Exception{
        if(level == null){
            return;
        }

        try {
            logger.log(Level.INFO ,"Starts setting the LogLevel");
            setLogLevel(level);
            logger.log(Level.INFO ,"Finished setting the LogLevel");
            logger.log(Level.INFO ,"Starts updating the LogLevel in DB");
            String dblevel = ADSMPersUtil.getSyMParameter("LogLevel");
            if(dblevel != null && dblevel.equalsIgnoreCase(level)){
                logger.log(Level.INFO,"Both DB Loglevel and input Loglevel are same");
            }else {
                ADSMPersUtil.updateSyMParameter("LogLevel",level);
            }
            logger.log(Level.INFO ,"Finished updating the LogLevel in DB");
			logger.log(Level.INFO ,"Starts setting the FileLogLevel");
            setFileLogLevel(level);	
			logger.log(Level.INFO ,"Finished setting the FileLogLevel");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING ,"Caught exception while changing log level to: "+level,ex);
            throw ex;
        }        
    }
    /**
     * Maps NORMAL to INFO and DEBUG to ALL, and rewrites the Server.xml access log pattern for
     * those two; the DEBUG pattern adds %S to the NORMAL one. Any other string goes to Level.parse
     * unchanged, so WARNING or a number such as 900 also works and changes no pattern. The
     * resulting level is then applied to eight named loggers through LoggerUtil.
     */
    private static void setLogLevel(String level){
        logger.log(Level.INFO,"Input loglevel string: " + level);
        if(level== null){
            return;
        }
		String changedLoggers = "";
        if(level.equalsIgnoreCase("NORMAL")){
            level = "INFO"; //No I18N
			logger.log(Level.INFO ,"Starts setting the accesslog pattern in server.xml-- loglevel: Normal");
			changeAccessLogPattern("..\\conf\\Server.xml","%u %U %a %A %m %t %D %s \"%{User-Agent}i\"");
			logger.log(Level.INFO ,"Finished setting the accesslog pattern in server.xml -- loglevel: Normal");
        }else if(level.equalsIgnoreCase("DEBUG")){
            level = "ALL"; //No I18N
			logger.log(Level.INFO ,"Starts setting the accesslog level pattern in server.xml -- loglevel: Debug");
			changeAccessLogPattern("..\\conf\\Server.xml", "%u %U %S %a %A %m %t %D %s \"%{User-Agent}i\"");
			logger.log(Level.INFO ,"Finished setting the accesslog level pattern in server.xml -- loglevel: Debug");
        }
		List loggerNames = new ArrayList();
		loggerNames.add("ADSMLogger");
		loggerNames.add("ADMangLogger");
		loggerNames.add("DelegLogger");
		loggerNames.add("DomainLogger");
		loggerNames.add("ADSLogger");
		loggerNames.add("ReportLogger");
		loggerNames.add("ADSyncLogger");
		loggerNames.add("SIMFLogger");
		logger.log(Level.INFO,"LoggerNames are: " + loggerNames);
		if (loggerNames != null && level != null) {
			// Level.parse throws IllegalArgumentException for an unknown name, and changeLogLevel
			// rethrows it.
			Level l = Level.parse(level);
			int lsize = loggerNames.size();
			for (int j = 0; j < lsize; j++) {
				String loggerName = (String) loggerNames.get(j);
				LoggerUtil.setLoggerLevel(loggerName, l,true);
			}
		}
    }
    	/**
    	 * Applies the same NORMAL and DEBUG mapping as setLogLevel, then loads logging.xml into
    	 * the shared static fields and updates its Logger entries. The two calls must stay in this
    	 * order, because setFileElement reads the rootElement that getFileElement sets. Any other
    	 * level string is written to the file as given.
    	 */
    	private static void setFileLogLevel(String level){
		 logger.log(Level.INFO,"Input loglevel string: " + level);
        if(level== null){
            return;
        }
		if(level.equalsIgnoreCase("NORMAL")){
            level = "INFO"; //No I18N
        }else if(level.equalsIgnoreCase("DEBUG")){
            level = "ALL"; //No I18N
        }
		String loggerFile = "..\\conf\\logging.xml";
		getFileElement(loggerFile);
		setFileElement(level);
	}
		
	/**
	 * Parses filePath, stores its root in the static rootElement and records the path in fileName
	 * for writeToFile. A parse failure is only printed: fileName is already updated by then, but
	 * rootElement keeps its earlier value, which is null on the first call.
	 */
	private static void getFileElement(String filePath){
        logger.log(Level.INFO,"getFileElement starts");
        try{
            fileName = filePath;
            DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
            File logFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," Element Name:"+rootElement.getTagName());

        }catch(Exception e){
            System.out.println(" Error reading/parsing file "+filePath);
        }
        logger.log(Level.INFO,"getFileElement finished");
    }
	 /**
	  * Sets logger_level to level on each Logger element whose loggername matches one of the eight
	  * names, ignoring case, then writes the file through writeToFile if any matched. The array
	  * holds the same eight names as the list in setLogLevel, in a different order; the log
	  * message prints only the first five.
	  */
	 private static void setFileElement(String level){
        String [] loggerNames = {"ADSMLogger","ADMangLogger","DelegLogger","DomainLogger","ADSLogger","ReportLogger","SIMFLogger","ADSyncLogger"}; //No I18N
        boolean result = false;
        logger.log(Level.INFO,"setFileElement starts with level"+level + "for loggerNames" 
                +loggerNames[0] + loggerNames[1] + loggerNames[2] + loggerNames[3] + loggerNames[4] );
        NodeList ndlist = rootElement.getElementsByTagName("Logger");  //No I18N
        logger.log(Level.INFO,"NodeList 	:"+ndlist);
        logger.log(Level.INFO,"NodeList length  :"+ndlist.getLength());
        for(int k=0; k<ndlist.getLength(); k++){
            Node nd = ndlist.item(k);
            logger.log(Level.INFO,"NodeName    :"+ nd.getNodeName());
            String loggerName = ((Element)nd).getAttribute("loggername");
            logger.log(Level.INFO,"loggerName  :"+loggerName);
            String loggerLevel = ((Element)nd).getAttribute("logger_level");
            logger.log(Level.INFO,"loggerLevel :"+loggerLevel);
            for(int i = 0; i< loggerNames.length; i++){
                if(loggerName.equalsIgnoreCase(loggerNames[i])){
                    logger.log(Level.INFO,"LoggerName Matched:");
                    ((Element)nd).setAttribute("logger_level",level);
                    logger.log(Level.INFO,"AfterSet loggerLevel  :"+((Element)nd).getAttribute("logger_level"));
                    result = true;
                }
            } 
        }
        logger.log(Level.INFO,"setFileElements finished");
        if(result){
            ADSMPersUtil.writeToFile();}
    }
	 /**
	  * Writes the shared rootElement to the shared fileName with indentation. It depends on
	  * getFileElement having set both, and handles errors the same way as writeToFile2.
	  */
	 private static void writeToFile(){
        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes"); //No I18N
            DOMSource domSource = new DOMSource(rootElement);
            FileWriter writer = new FileWriter(new File(fileName));
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            if(writer!=null){
                writer.flush();
                writer.close();
                }
        }
        catch (Exception ex) {
            System.err.println("Exception while writing file "+ex);
            ex.printStackTrace();
        }
    }
    /**
     * Reads both ports from ServerHandler into the cached fields. The static initializer calls it,
     * and the getters keep returning these values until it runs again.
     */
    public static void loadPortValues() {
        httpPort = ServerHandler.getWebServerPort();
        sslPort = ServerHandler.getSSLPort();
    }
    /**
     * returns the cached http port
     */
     public static int getWebServerPort() {
        return httpPort;
    }
    /**
     * returns the cached SSL port
     */
    public static int getSSLPort() {
        return sslPort;
    }
	
	/**
	 * Sets the web.xml transport guarantees to CONFIDENTIAL using paths relative to the working
	 * directory, unlike setSecurityLevel and enableSSLPort, which prefix ..\\ to their paths.
	 */
	public static void addconfidential(){
		addconfidential(webFile,"CONFIDENTIAL","conf\\web.dtd");
	}
    /*
     * Returns the configured locales as label and value lists.
     */
    public static Properties getLocaleSettings() throws Exception{
        Properties localeSettings = new Properties();
        String label = null;
        Long value = null;
        ArrayList labelList = new ArrayList();
        ArrayList valueList = new ArrayList();
		ResourceBundleMgr.getInstance().getBundle();
        try{
             
            // Reads every LocaleDetails row ordered by LOCALE_ID. A row without a display name is
            // skipped for both lists, so labelList and valueList stay index-aligned.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LocaleDetails"));
            sq.addSelectColumn(Column.getColumn("LocaleDetails", "*"));
            sq.setCriteria(null);
            sq.addSortColumn(new SortColumn(Column.getColumn("LocaleDetails", "LOCALE_ID"),true));
            DataObject dataObject=CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObject.getRows("LocaleDetails");
            while(iter.hasNext()){
                Row row = (Row)iter.next();
                String language = (String)row.get("LOCALE_LANGUAGE"); //No i18N
                String country = (String)row.get("LOCALE_COUNTRY"); //No i18N
                label =(String)row.get("LOCALE_DISPLAY_NAME"); //No i18N
                value =(Long)row.get("LOCALE_ID"); //No i18N
                if (label != null)
                {
                    labelList.add(label);
                    valueList.add(value);
                }               
        }   
        }catch (Exception e){
             e.printStackTrace();
	}
      // On failure, the lists gathered up to that point are still returned.
      localeSettings.put("labelList", labelList); //No i18N
      localeSettings.put("valueList", valueList); //No i18N

      return localeSettings;
    }

      /**
       * Runs the same query and filtering as getLocaleSettings(), but returns one Hashtable per
       * locale with label and value keys. A row that has a display name but a null LOCALE_ID makes
       * Hashtable.put throw, which ends the loop with the entries gathered so far.
       */
      public static ArrayList getLocaleSettings(AdventNetResourceBundle rb) throws Exception{
        ArrayList localeSettings = new ArrayList();
        String label = null;
        Long value = null;
         try{
             SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LocaleDetails"));
             sq.addSelectColumn(Column.getColumn("LocaleDetails", "*"));
             sq.setCriteria(null);
             sq.addSortColumn(new SortColumn(Column.getColumn("LocaleDetails", "LOCALE_ID"),true));
             DataObject dataObject=CommonUtil.getPersistence().get(sq);
             Iterator iter = dataObject.getRows("LocaleDetails");
             while(iter.hasNext()){
                Row row = (Row)iter.next();
                String language = (String)row.get("LOCALE_LANGUAGE"); //No i18N
                String country = (String)row.get("LOCALE_COUNTRY"); //No i18N
                label =(String)row.get("LOCALE_DISPLAY_NAME"); //No i18N
                value =(Long)row.get("LOCALE_ID"); //No i18N
                 if (label != null)
                 {
                    Hashtable hash = new Hashtable();
                    hash.put("label", label);
                    hash.put("value", value);
                    localeSettings.add(hash);
                 }
         }   
         }catch (Exception e) {
                e.printStackTrace();
            }
         return localeSettings;
    }
      /**
       * Sets LOCALE_ID on the login's ADMPUsersPersonal row when one exists. It then resets the
       * resource bundles and clears I18NUtil.loginIdVsLocale so later lookups reload locale data,
       * even when no row changed. The reset sits inside the try, so it is skipped if the update
       * throws.
       */
      public static void updateLocaleId(Long loginId,Long localeId) {
        try {
            Column column  = Column.getColumn("ADMPUsersPersonal", "LOGIN_ID");
            Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);

            if(!dataObj.isEmpty())
            {
               Row row = dataObj.getRow("ADMPUsersPersonal");
               row.set("LOCALE_ID",localeId);
               dataObj.updateRow(row);
               CommonUtil.getPersistence().update(dataObj);
            }
            ResourceBundleMgr.getInstance().resetResourceBundles();
            I18NUtil.loginIdVsLocale.clear();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

      /**
       * Returns LOCALE_ID from the login's ADMPUsersPersonal row, selecting only that column. It
       * defaults to 0 when no row matches or the read fails, returns null when the stored column
       * is null, and takes the last row when several match.
       */
      public static Long getLocaleId(Long loginId) {
        Long localeId = 0l;
        String tableName = "ADMPUsersPersonal";
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "LOCALE_ID"));
            Criteria crit  = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),loginId,QueryConstants.EQUAL);
            sq.setCriteria(crit);

            DataObject dob = CommonUtil.getPersistence().get(sq);
            Iterator it = dob.getRows(tableName);

            while(it.hasNext())
            {
                Row row = (Row) it.next();
                localeId = (Long)row.get("LOCALE_ID");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return localeId;
   }
  
}
