/*
 * Stores and reads Active Directory domain settings in database tables, covering domains, their
 * domain controllers, forests and stored credentials. Writes go through addDomainDetails, which
 * saves the credential and forest rows first so their generated IDs can be set on the domain row,
 * then the DC rows, then a name entry in ADSDomains. Reads mostly match a domain by any of its
 * three names, joining the credential, forest and DC tables and flattening rows into Properties or
 * JSONObject maps. The boolean varargs flags that several methods take are passed to
 * CommonUtil.getPersistence(flags) to choose the persistence used for writes.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the discovery DB interface by mapping its calls onto the static helpers below, which
 * other code also calls directly.
 */
public class ADSDomainHandler implements ADDiscoveryDBInterface
{
  protected static Logger out = Logger.getLogger("ADSLogger"); 
  /**
   * Table names used by every query here; the DC, credential and forest tables are linked to the
   * domain table by DOMAIN_ID, CREDENTIAL_ID and FOREST_ID.
   */
  public static String tableName = "ADSDomainConfiguration";
  public static String tableDCName = "ADSDCConfiguration";
  public static String credentialsTableName = "ADSCredentials";
  public static String tableForestName = "ADSForestConfiguration";
  /**
   * Table that records one DOMAIN_NAME per known domain, read by getDomainUID for its DOMAIN_UID.
   */
  public static final String ADSDOMAINS = "ADSDomains";
  
  @Override
  public void addDetails(Properties prop) throws Exception
  {
	// The interface path always passes false as the single flag to addDomainDetails.
	addDomainDetails(prop, false);
  }

  @Override
  public Properties getDetails(String domainName) throws Exception
  {
    // IS_DEFAULT_DOMAIN is reported as "true" only when no stored domain is flagged default, so
    // the domain being set up would become the first default.
    Properties prop = new Properties();
	Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"),"true",QueryConstants.EQUAL);
    DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
    if(dataObj.isEmpty())
    {
      prop.put("IS_DEFAULT_DOMAIN","true");
    }
    else
    {
      prop.put("IS_DEFAULT_DOMAIN","false");
    }
    // The value is a Boolean, not a String, so callers must not read it with getProperty, which
    // returns null for non-String values.
    prop.put("IS_DOMAIN_EXISTS",checkDomainExists(domainName));
    
	return(prop);
  }

  @Override
  public void deleteDetails(Properties prop) throws Exception
  {
	// Removes only the ADSCredentials rows for this domain name; domain, forest and DC rows stay
	// in place.
	Criteria c = new Criteria(Column.getColumn("ADSCredentials", "DOMAIN_NAME"), (String)prop.get("DOMAIN_NAME"), QueryConstants.EQUAL);
	CommonUtil.getPersistence().delete(c);
  }

  @Override
  public ArrayList getModuleValuesList(String domainName) throws Exception
  {
    // The list always holds exactly one Properties, the credential view of the named domain.
    ArrayList list = new ArrayList();
    list.add(getModuleValuesProp(domainName));
    return(list);
  }

  @Override
  public Properties getModuleValuesProp(String domainName) throws Exception
  {
    return(getDomainCredentialValues(domainName));
  }

  /**
   * Matches a row if the given name equals its DNS name, flat name or configured name, so a caller
   * can look a domain up by any of the three spellings.
   */
  protected static Criteria getDomainCriteria(final String domainName) {
      Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
      criteria =  criteria.or(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
      criteria =  criteria.or(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
      return(criteria);
  }
  /**
   * Writes one DC row per name, with PRIORITY_ID following list position: for ["dcA", "dcB"] dcA
   * gets 1 and dcB gets 2. All rows go in one add call, which is skipped for an empty list, and
   * the method returns true whenever that call does not throw.
   */
  private static boolean addDCList(List<String> dcList, Long domainId,final boolean... flags) throws Exception {
	  boolean added = false;
	  long priority = 1;
	  DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	  for (String dcName : dcList) {
		  Row row = new Row(tableDCName);
		  row.set("DOMAIN_CONTROLLER_NAME", dcName);
		  row.set("PRIORITY_ID", priority);
		  row.set("DOMAIN_ID", domainId);
		  dataObject.addRow(row);
		  priority += 1;
	  }
	  if (!dataObject.isEmpty()) {
		  CommonUtil.getPersistence(flags).add(dataObject);
	  }
	  added = true;
	  return(added);
  }
  
  /**
   * Fills in a domain row from prop, creating the credential and forest rows that it points to,
   * then stores the DC list and registers the name in ADSDomains. Returns true unless a step
   * throws.
   */
  public static boolean addDomainDetails(Properties prop,final boolean... flags) throws Exception
  {
    boolean added = false;
    String domainName = prop.getProperty("DOMAIN_NAME");
    String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
    String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
    String authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
    String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
    String password = prop.getProperty("PASSWORD");
    String isDefaultDomain = prop.getProperty("IS_DEFAULT_DOMAIN");
    String domainDnsZones = prop.getProperty("DOMAIN_DNS_ZONES");
    Long credentialId = null;
    Long forestId = null;
        
    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
    Row row = new Row(tableName);
    row.set("DOMAIN_NAME",domainName);
    row.set("DOMAIN_FLAT_NAME",domainFlatName);
    row.set("IS_DEFAULT_DOMAIN",isDefaultDomain);
    row.set("DOMAIN_DNS_NAME",domainDNSName);
    row.set("STATUS_MESSAGE",prop.getProperty("STATUS_MESSAGE"));
    // Both DOMAIN_FUNCTIONAL_LEVEL and FUNCTIONAL_LEVEL feed the same column; when both keys exist
    // the FUNCTIONAL_LEVEL value, set later, is the one saved.
    if(prop.containsKey("DOMAIN_FUNCTIONAL_LEVEL"))
    {
      row.set("DOMAIN_FUNCTIONAL_LEVEL",prop.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
    }
    row.set("DEFAULT_NAMING_CONTEXT",prop.getProperty("DEFAULT_NAMING_CONTEXT"));
    row.set("IS_AUTHENTICATION_REQUIRED",authenticationRequired);
    if(prop.containsKey("FUNCTIONAL_LEVEL"))
    {
      row.set("DOMAIN_FUNCTIONAL_LEVEL",prop.getProperty("FUNCTIONAL_LEVEL"));
    }
    // A credential row is only looked up or created when authentication is "true" (any case);
    // otherwise CREDENTIAL_ID stays null.
    if(authenticationRequired != null && authenticationRequired.equalsIgnoreCase("true"))
    {
    	// getCredentialId returns -1 when its database call fails, and that value would then be
    	// written as CREDENTIAL_ID.
    	credentialId = getCredentialId(userName, password,domainName);
    }
    row.set("CREDENTIAL_ID",credentialId);
    row.set("DOMAIN_DNS_ZONES",domainDnsZones);
    //added forest details
    forestId = addForestDetails(prop,credentialId,flags);
    row.set("FOREST_ID",forestId);
    dataObject.addRow(row);
    // After this add DOMAIN_ID is read back from the same row object to link the DC rows below.
    CommonUtil.getPersistence(flags).add(dataObject);
    
    try{
      // DOMAIN_CONTROLLER_LIST can come in three shapes: plain names, Properties carrying
      // PRIORITY_ID and an optional MESSAGE, or Properties with names only. The first element
      // decides the shape for the whole list.
      ArrayList dcList = (ArrayList)prop.get("DOMAIN_CONTROLLER_LIST");
      if(!(dcList.get(0) instanceof Properties)){
    	  addDCList(dcList, (Long)row.get("DOMAIN_ID"), flags);
      }else{
        Properties dcDetails = (Properties)dcList.get(0);
        // With PRIORITY_ID present, the given priorities and messages are kept through addDCs;
        // that call does not receive the flags.
        if(dcDetails.containsKey("PRIORITY_ID"))
          addDCs(dcList, (Long)row.get("DOMAIN_ID"));
        else
        {
          // Without PRIORITY_ID only the names are pulled out, and addDCList numbers them from 1
          // in list order.
          ArrayList dcNameList = new ArrayList();
          for(int i=0; i < dcList.size();i++)
          {
            dcDetails = (Properties)dcList.get(i);
            dcNameList.add(dcDetails.getProperty("DOMAIN_CONTROLLER_NAME"));
          }
          addDCList(dcNameList,(Long)row.get("DOMAIN_ID"), flags);
        }
      }
    }catch(Exception e){
    	// Any exception above, including the IndexOutOfBoundsException from get(0) on an empty
    	// list, lands here and the value is treated as a list of names; an empty list then adds no
    	// rows.
    	List<String> dcList = (List<String>)prop.get("DOMAIN_CONTROLLER_LIST");
  	  addDCList(dcList, (Long)row.get("DOMAIN_ID"), flags);
    }

    added = true;
    // Called after the domain and DC rows are saved; its own failures are only logged, so they
    // never change the result.
    addDomains(domainName, domainFlatName, domainDNSName);
    return(added);
  }
  
  /**
   * Adds domainName to ADSDomains unless a row there already has any of the three given names as
   * its DOMAIN_NAME, so registering the same domain again under its flat or DNS name adds nothing.
   * Always uses the default persistence.
   */
  public static void addDomains(final String domainName, final String domainFlatName, final String domainDNSName) throws Exception{
	 try{
		 Criteria criteria = new Criteria(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
		  criteria = criteria.or(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainFlatName, QueryConstants.EQUAL, false);
		  criteria = criteria.or(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainDNSName, QueryConstants.EQUAL, false);
		 DataObject dataObj = CommonUtil.getPersistence().get(ADSDOMAINS,criteria);
		 if(dataObj.isEmpty()){
			 Row row = new Row(ADSDOMAINS);
			 row.set("DOMAIN_NAME", domainName);
			 dataObj.addRow(row);
			 CommonUtil.getPersistence().add(dataObj); 
		 }
	
	 }
	 catch(Exception e){
		 // Errors are logged at INFO and swallowed, so callers cannot tell whether the row was
		 // added.
		 out.log(Level.INFO, e.getMessage());
	 }
  }
  
  /**
   * Sets ADMIN_STATUS on the first domain row whose DOMAIN_NAME matches exactly. ADMIN_STATUS must
   * parse as an int, or NumberFormatException is thrown before any lookup.
   */
  public static void changeDomainStatus(Properties prop) throws Exception{
	  String domainName = prop.getProperty("DOMAIN_NAME");
	  int status = Integer.parseInt(prop.getProperty("ADMIN_STATUS"));
	  Criteria crt = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
	  DataObject dataObj = CommonUtil.getPersistence().get(tableName, crt);
	  if(!dataObj.isEmpty()){
		  Row row = dataObj.getFirstRow(tableName);
		  row.set("ADMIN_STATUS", status);
		  dataObj.updateRow(row);
		  CommonUtil.getPersistence().update(dataObj);
	  }
  }
  
  public static Long getDomainUID(final String domainName){
	  Long domainUID = null;
	  try{
		  // Reads the whole ADSDomains table through the cached persistence and filters in memory,
		  // so repeated lookups reuse the cached data.
		  DataObject dataObj = CommonUtil.getCachedPersistence().get(ADSDOMAINS, (Criteria)null);
		  if(!dataObj.isEmpty()){
			  Criteria criteria = new Criteria(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			  Row  r = dataObj.getRow(ADSDOMAINS,criteria);
			  if(r!=null)
		        domainUID = (Long)r.get("DOMAIN_UID"); 
		  }
	  }catch(Exception e){
		  out.log(Level.INFO, e.getMessage());
	  }
	  // Null when the table is empty, the name is absent or the read fails.
	  return domainUID;
  }
  /**
   * Builds a forest row from prop and adds it in two cases: when FOREST_NAME is present, or else
   * when the ROOT_DOMAIN_NAMING_CONTEXT key exists. In any other case no row is added and null is
   * returned.
   */
  public static Long addForestDetails(Properties prop,Long credentialId,final boolean... flags) throws Exception {
    Long forestId = null;
    try{
      DataObject dataObj = null;
      Row r = new Row(tableForestName);
      // FOREST_NAME is only copied when FOREST_DN is present, so a forest with a name but no DN is
      // stored without its name.
      if(prop.getProperty("FOREST_DN") != null)
    	  r.set("FOREST_NAME", prop.getProperty("FOREST_NAME"));
      if(prop.getProperty("FOREST_DN") != null)
    	  r.set("FOREST_DN",prop.getProperty("FOREST_DN"));
      r.set("ROOT_DOMAIN_NAMING_CONTEXT", prop.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
      r.set("SCHEMA_NAMING_CONTEXT", prop.getProperty("SCHEMA_NAMING_CONTEXT"));
      r.set("CONFIGURATION_NAMING_CONTEXT", prop.getProperty("CONFIGURATION_NAMING_CONTEXT"));
      r.set("FOREST_DNS_ZONES", prop.getProperty("FOREST_DNS_ZONES"));
      r.set("CREDENTIAL_ID",credentialId);
      if(prop.getProperty("FOREST_NAME") != null)
      {
        dataObj = CommonUtil.getPersistence().constructDataObject();
        if(dataObj.isEmpty()){
          dataObj.addRow(r);
          CommonUtil.getPersistence(flags).add(dataObj);
          // The new FOREST_ID is read from the row after the add.
          forestId = (Long)r.get("FOREST_ID");
        }
        else{
          Row row = dataObj.getFirstRow(tableForestName);
          forestId = (Long)row.get("FOREST_ID");
        }
      }
      else if(prop.containsKey("ROOT_DOMAIN_NAMING_CONTEXT")){
        dataObj = CommonUtil.getPersistence().constructDataObject();
        dataObj.addRow(r);
        CommonUtil.getPersistence(flags).add(dataObj);
        forestId = (Long)r.get("FOREST_ID");
      }
    }
    catch(Exception e){
      // Insert errors are logged and null is returned, so the caller saves its domain without a
      // forest link and is not told.
      out.log(Level.INFO,"Exception while inserting in ADDFORESTCONFIGURATION  table :"+e.getMessage());
    }
    return forestId;
  }
  /**
   * Looks up by exact DOMAIN_NAME only, not by flat or DNS name; null when no row matches or the
   * row has no forest.
   */
  public static Long getForestId(String domainName) throws Exception{
    Long forestId = null;
    Column col = Column.getColumn(tableName, "DOMAIN_NAME");  
    Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
    DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
    if(!dataObj.isEmpty())
    {
      Row r = dataObj.getFirstRow(tableName);
      forestId = (Long)r.get("FOREST_ID");
    }
    return(forestId);
  }
  public static boolean checkDomainExists(String domainName) throws Exception
  {
    // Any domain counts as present only when its details carry DOMAIN_NAME; getDomainDetails
    // returns an empty object rather than throwing on a missing domain or a failure, so errors
    // also read as not found.
    JSONObject domainDetails = getDomainDetails(domainName);
    return(domainDetails.has("DOMAIN_NAME"));
  }
  /**
   * Removes every DC row for the domain; returns false, after logging, when the delete throws.
   */
  private static boolean deleteDCList(Long domainId) {
    boolean deleted = false;
    try {
      Criteria criteria = new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
      CommonUtil.getPersistence().delete(criteria);
      deleted = true;
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(deleted);
  }
  
  /**
   * Deletes domain rows by exact DOMAIN_NAME match using the flagged persistence; the result is
   * true whenever the delete call returns, even if nothing matched.
   */
  public static boolean deleteDomain(String domainName,final boolean... flags) throws Exception
  {
    boolean deleted = false;
    Persistence persistence = CommonUtil.getPersistence(flags);
    Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
    persistence.delete(criteria);
    deleted = true;
    return(deleted);
  }
  
  /**
   * Copies every column of the first matching credential row into a JSON object; null when no row
   * matches or the read fails.
   */
  public static JSONObject getCredential(Long credentialId)
  {
    JSONObject result = null;
    try
    {
		Criteria criteria = new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(credentialsTableName, criteria);
		if(!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow(credentialsTableName);
			List<String> columns = row.getColumns();
			result = new JSONObject();
			for(String column : columns)
			{
				result.put(column, row.get(column));
			}
		}
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(result);
  }
  
  /**
   * Finds the credential for this user and domain, creating one if none exists or replacing its
   * stored password if it does, and returns its CREDENTIAL_ID. So saving a domain twice with the
   * same user reuses one row.
   */
  public static Long getCredentialId(String username, String password,String domainName)
  {
    // -1 is returned when a DataAccessException is caught.
    Long result = -1L;
    try
    {
      Criteria criteria = new Criteria(Column.getColumn(credentialsTableName, "USER_NAME"), username, QueryConstants.EQUAL);
      criteria = criteria.and(Column.getColumn(credentialsTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get(credentialsTableName,criteria);
      if(dataObject.isEmpty())
      {
        dataObject = new WritableDataObject();
        Row row = new Row(credentialsTableName);
        row.set("USER_NAME", username);
        row.set("PASSWORD", password);
        row.set("DOMAIN_NAME", domainName);
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        // The generated CREDENTIAL_ID is read from the row after the add.
        result = (Long)row.get("CREDENTIAL_ID");
      }
      else
      {
        Row row = dataObject.getFirstRow(credentialsTableName);
        row.set("PASSWORD", password);
        dataObject.updateRow(row);
        CommonUtil.getPersistence().update(dataObject);
        result = (Long)row.get("CREDENTIAL_ID");
      }
    }
    catch(DataAccessException e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(result);
  }

  /**
   * Takes the DC names from getDomainDetails; an empty list comes back when the domain has none or
   * anything fails.
   */
  public static List<String> getDCList(String domainName)
  {
    List<String> dcList = new ArrayList<String>();
    try
    {
      JSONObject domainDetails = getDomainDetails(domainName);
      if(domainDetails.has("DC_LIST"))
      {
        dcList = (List<String>)domainDetails.get("DC_LIST"); 
      }
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(dcList);
  }
  
  /**
   * Returns the DC names of the domain matched by any of its three names, left-joining the DC
   * table so a domain with no DCs yields an empty list and sorting by PRIORITY_ID so the list
   * follows configured priority.
   */
  public static List<String> getDomainConfigurationList(String domainName)
  {
    List<String> dcList = new ArrayList<String>();
    try
    {
      Criteria criteria = getDomainCriteria(domainName);
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      Column domainCols = Column.getColumn(tableName, "*");
      Column dcCols = Column.getColumn(tableDCName, "*");
      ArrayList colList = new ArrayList();
      colList.add(domainCols);
      colList.add(dcCols);
      sq.addSelectColumns(colList);
      sq.setCriteria(criteria);
      sq.addJoin(new Join(tableName,tableDCName,new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"},Join.LEFT_JOIN));
      SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName,"PRIORITY_ID"),true);
      sq.addSortColumn(sortCol);
      DataObject dataObject = CommonUtil.getPersistence().get(sq);
      Iterator iterator = dataObject.getRows(tableDCName);
      while(iterator.hasNext())
      {
        Row row = (Row)iterator.next();
        dcList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
      }
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(dcList);
  }
  /**
   * Takes the first domain flagged default; when none exists getJSONObject(0) throws, which is
   * caught and leaves the result null.
   */
  public static JSONObject getDefaultDomainDetails()
  {
    JSONObject domainDetails = null;
    try
    {
      domainDetails = getDomainDetails(true).getJSONObject(0);
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(domainDetails);
  }
  /**
   * Null when there is no default domain, since the call on a null object throws and is caught
   * here.
   */
  public static String getDefaultDomainName()
  {
    String domainName = null;
    try
    {
      domainName = getDefaultDomainDetails().getString("DOMAIN_NAME");
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(domainName);
  }
  /**
   * Builds a flat Properties view of a domain matched by any of its three names, merging its
   * forest and credential columns into one map and adding the DC list. Any exception is logged and
   * then rethrown.
   */
  public static Properties getDomainCredentialValues(final String domainName) throws Exception
  {
    Properties p = new Properties();
    int error_code = 0;
    try
    {
      Criteria criteria = getDomainCriteria(domainName);
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      Column c1 = new Column(tableName,"*");
      Column c2 = new Column(credentialsTableName,"*");
      Column c3 = new Column(tableForestName,"*");
      ArrayList colList = new ArrayList();
      colList.add(c1);
      colList.add(c2);
      colList.add(c3);
      sq.addSelectColumns(colList);
      sq.setCriteria(criteria);
      // Both joins are left joins, so the domain row is returned even without a forest or
      // credential.
      Join join1 = new Join(tableName,tableForestName,new String[]{"FOREST_ID"},new String[]{"FOREST_ID"},Join.LEFT_JOIN);
      sq.addJoin(join1);
      Join join2 = new Join(tableName,credentialsTableName,new String[]{"CREDENTIAL_ID"},new String[]{"CREDENTIAL_ID"},Join.LEFT_JOIN);
      sq.addJoin(join2);
      DataObject dataObj = CommonUtil.getPersistence().get(sq);
      Row r = dataObj.getRow(tableName);
      List columnNames = r.getColumns();
      for (int i=0; i < columnNames.size(); i++)
      {
        String columnName = (String)columnNames.get(i);
        // Properties, being a Hashtable, rejects null values, so null columns are skipped instead
        // of stored.
        if(r.get(columnName) != null)
        {
          p.put(columnName, r.get(columnName));
        }
      }
      // Forest columns are merged after the domain columns, so any column name present in both
      // tables takes the forest value.
      if(p.get("FOREST_ID") != null)
      {
        r = dataObj.getRow(tableForestName);
        columnNames = r.getColumns();
        for (int i=0; i < columnNames.size(); i++)
        {
          String columnName = (String)columnNames.get(i);
          if(r.get(columnName) != null)
          {
            p.put(columnName, r.get(columnName));
          }
        }
      }
      // IS_AUTHENTICATION_REQUIRED must be set on the domain row; when it is null this call throws
      // and the whole lookup fails.
      if(p.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true"))
      {
        // Credential columns are merged last, so shared names such as DOMAIN_NAME and
        // CREDENTIAL_ID end with the credential row's values.
        r = dataObj.getRow(credentialsTableName);
        columnNames = r.getColumns();
        for (int i=0; i < columnNames.size(); i++)
        {
          String columnName = (String)columnNames.get(i);
          if(r.get(columnName) != null)
          {
            p.put(columnName, r.get(columnName));
          }
        }
        String encryptedPassword = (String)p.get("PASSWORD");
        if(encryptedPassword != null)
        {
        	p.put("PASSWORD", encryptedPassword);
        }
        String userName = (String)p.get("USER_NAME");
        // The full stored user name is kept as USER_DISTINGUISHED_NAME before USER_NAME is
        // shortened below.
        p.put("USER_DISTINGUISHED_NAME", userName);
        int backSlashindex = userName.indexOf("\\");
        int atIndex = userName.indexOf("@");
        if(backSlashindex != -1)
        {
          userName = userName.substring(backSlashindex+1);
        }
        else if(atIndex != -1)
        {
          userName = userName.substring(0, atIndex);
        }
        p.put("USER_NAME", userName);
      }
      else
      {
         // Domains without authentication get a fixed mask for the user and password fields, so
         // callers always find these keys.
         p.put("USER_NAME","****");
         p.put("USER_DISTINGUISHED_NAME","****");
         p.put("PASSWORD","****");   
      }
      // The value is a List, not a String, so it has to be read with get rather than getProperty.
      p.put("DOMAIN_CONTROLLER_LIST",getDCList(domainName));
      String userDomain = (String)p.get("DOMAIN_NAME");
      p.put("USER_DOMAIN_NAME",userDomain);
      p.put("SSL", "false");
    }
    catch (Exception e)
    {
      out.log(Level.INFO, e.getMessage());
      if(error_code == 1)
      {
        throw new Exception("ads.error.product_settings.general.sso.no_credentials_found");
      }
      else
      {
        throw(e);
      }
    }
    return(p);
  }
  /**
   * Returns details for every stored domain, not just the default.
   */
  public static JSONArray getDomainDetails()
  {
    return(getDomainDetails(false));
  }
  
  /**
   * With true only rows flagged default are read; with false the criteria stays null and all rows
   * are read. Each row then triggers a separate getDomainDetails lookup by DOMAIN_NAME.
   */
  public static JSONArray getDomainDetails(boolean defaultDomain)
  {
    JSONArray domainList = new JSONArray();
    try
    {
      Criteria crit = null;
      if(defaultDomain){
        crit = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), defaultDomain, QueryConstants.EQUAL);
      }
      DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
      for(Iterator iterator = dataObject.getRows(tableName); iterator.hasNext();)
      {
        Row domainRow = (Row)iterator.next();
        JSONObject domainDetails = getDomainDetails((String)domainRow.get("DOMAIN_NAME"));
        domainList.put(domainDetails);
      }
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return(domainList);
  }
  /**
   * Returns the domain's details as JSON, either from the class named by the ADS_DOMAIN_IMPL_CLASS
   * product parameter or, when that is unset, from the domain and credential tables. DC_LIST is
   * added in both cases. On any exception the stack trace is printed and whatever was filled so
   * far is returned, which may be empty.
   */
  public static JSONObject getDomainDetails(String domainName)
  {
    JSONObject domainDetails = new JSONObject();
    try
    {
    	String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
    	if(className != null)
    	{
    		// The named class must have a public no-arg constructor and implement
    		// ADSDomainInterface, or the exception is caught below.
    		Class classToInvoke = Class.forName(className);
    		ADSDomainInterface domainAPI = (ADSDomainInterface)classToInvoke.newInstance();
    		domainDetails = domainAPI.getDomainDetails(domainName);
    	}
    	else{
    		Criteria criteria =  getDomainCriteria(domainName);
    		DataObject dataObj= CommonUtil.getPersistence().get(tableName, criteria);
    		if(!dataObj.isEmpty())
    		{
    			JSONUtil.getTableFirstRowInJSON(dataObj, tableName, domainDetails);
    			// Credential columns are merged into the same object, so a column name shared with
    			// the domain table, such as DOMAIN_NAME, is replaced by the credential value.
    			if(domainDetails.has("CREDENTIAL_ID"))
    			{
    				criteria = new Criteria(Column.getColumn(credentialsTableName,"CREDENTIAL_ID"),domainDetails.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
    				dataObj = CommonUtil.getPersistence().get(credentialsTableName,criteria);
    				JSONUtil.getTableFirstRowInJSON(dataObj, credentialsTableName, domainDetails);
    			}
    		}
    	}
      List<String> dcList = getDomainConfigurationList(domainName);
      // An empty DC list is stored as null.
      domainDetails.put("DC_LIST", (!dcList.isEmpty() ? dcList : (List<String>)null));
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return domainDetails;
  }
  
  /**
   * Takes the forest ID as a String and returns all columns of the matching forest row, or null
   * when none matches or the read fails.
   */
  public static JSONObject getForestDetailsFromID(String forestID)
  {
    JSONObject forestDetails = null;
    try
    {
        Criteria criteria = new Criteria(Column.getColumn(tableForestName, "FOREST_ID"),forestID, QueryConstants.EQUAL, false);
        DataObject dataObj = CommonUtil.getPersistence().get(tableForestName, criteria);
        if(!dataObj.isEmpty())
        {
          forestDetails = new JSONObject();
          Row row = dataObj.getFirstRow(tableForestName);
          List<String> columns = row.getColumns();
          for(String col : columns)
          {
            forestDetails.put(col, row.get(col));
          }
        }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return forestDetails;
    
  }
  
  /**
   * Unlike the forest lookup, this returns an empty object rather than null when no domain row has
   * the given ID.
   */
  public static JSONObject getDomainDetailsFromID(Long domainID)
  {
    JSONObject domainDetails = new JSONObject();
    try
    {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"),domainID, QueryConstants.EQUAL, false);
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
        if(!dataObj.isEmpty())
        {
          Row row = dataObj.getFirstRow(tableName);
          List<String> columns = row.getColumns();
          for(String col : columns)
          {
            domainDetails.put(col, row.get(col));
          }
        }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return domainDetails;
  }
  
  /**
   * Marks the exact-named domain as default and then clears the flag on all others, in that order
   * so the chosen row is set before the rest are reset. Returns true even when no domain matched,
   * and false only if the first update throws.
   */
  public static boolean setDefaultDomain(String domainName,final boolean... flags) throws Exception
  {
    try
    {
      Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence(flags).get(tableName, criteria);
      if(!dataObj.isEmpty())
      {
        Row r = dataObj.getRow(tableName);
    	r.set("IS_DEFAULT_DOMAIN", "true");
        dataObj.updateRow(r);
        CommonUtil.getPersistence(flags).update(dataObj);
        // Failures while clearing other domains are logged inside that method, so this call still
        // reports true and more than one domain can stay flagged.
        updateOtherDomainDefaultStatus(domainName,flags);
      }
      return(true);
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
      return(false);
    }
  }
  /**
   * Points the forest at the given credential; does nothing when the forest row is missing, and
   * logs instead of throwing on errors.
   */
  public static void updateCredentialsForForest(Long forestId,Long credentialId)
  {
    try
    {
      Criteria c = new Criteria(Column.getColumn(tableForestName, "FOREST_ID"), forestId, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get(tableForestName, c);
      if(!dataObj.isEmpty())
      {
        Row r = dataObj.getFirstRow(tableForestName);
        r.set("CREDENTIAL_ID", credentialId);
        dataObj.updateRow(r);
        CommonUtil.getPersistence().update(dataObj);
      }
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
  }
  /**
   * Each element must be a Properties holding DOMAIN_CONTROLLER_NAME and a Long PRIORITY_ID; any
   * other type for PRIORITY_ID throws ClassCastException. MESSAGE is copied only when present.
   * Always uses the default persistence.
   */
  public static void addDCs(ArrayList dcList,Long domainId) throws Exception
  {
    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
    for(int i=0; i < dcList.size(); i++)
    {
      Properties p = (Properties)dcList.get(i);
      Row row = new Row(tableDCName);
      row.set("DOMAIN_CONTROLLER_NAME", (String)p.get("DOMAIN_CONTROLLER_NAME"));
      row.set("PRIORITY_ID", (Long)p.get("PRIORITY_ID"));
      if(p.get("MESSAGE") != null)
      {
        row.set("MESSAGE", (String)p.get("MESSAGE"));
      }
      row.set("DOMAIN_ID", domainId);
      dataObject.addRow(row);
    }
    if(!dataObject.isEmpty())
    {
      CommonUtil.getPersistence().add(dataObject);
    }
  }
  /**
   * Updates a domain found by exact DOMAIN_NAME and replaces its DC rows with the given list.
   * Returns true only when the domain existed and every step succeeded; all exceptions are logged
   * and give false.
   */
  public static boolean updateDomainDetails(Properties prop,final boolean... flags)
      throws Exception
  {
    boolean updated = false;
    try
    {
      String domainName = prop.getProperty("DOMAIN_NAME");
      String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
      String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
      String authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
      String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
      String password = prop.getProperty("PASSWORD");
      String statusMessage = prop.getProperty("STATUS_MESSAGE");

      Persistence	persistence = CommonUtil.getPersistence(flags);
      Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
      DataObject dataObject = persistence.get(tableName,criteria);
      if(!dataObject.isEmpty())
      {
        Row row = dataObject.getFirstRow(tableName);
        Long domainId = (Long)row.get("DOMAIN_ID");
        Long forestId = (Long)row.get("FOREST_ID");
        Long credentialId = null;
        // IS_AUTHENTICATION_REQUIRED must be present; a null value throws here and the update
        // returns false.
        if(authenticationRequired.equalsIgnoreCase("true"))
        {
          credentialId = getCredentialId(userName, password,domainName);
        }
        row.set("IS_AUTHENTICATION_REQUIRED",authenticationRequired);
        // Saving without authentication sets CREDENTIAL_ID to null on both the domain row and its
        // forest row; the old credential row itself is left in place.
        row.set("CREDENTIAL_ID",credentialId);
        updateCredentialsForForest(forestId,credentialId);
        // Flat and DNS names are changed only when supplied, but STATUS_MESSAGE is always written,
        // so a missing message clears it.
        if(domainFlatName != null)
        {
          row.set("DOMAIN_FLAT_NAME",domainFlatName);
        }
        if(domainDNSName != null)
        {
          row.set("DOMAIN_DNS_NAME",domainDNSName);
        }
        row.set("STATUS_MESSAGE", statusMessage);
        dataObject.updateRow(row);
        CommonUtil.getPersistence(flags).update(dataObject);
        
        // The DC list is replaced whole: old rows for this domain are deleted and the new ones
        // added, so it must be in the Properties form with PRIORITY_ID that addDCs needs.
        ArrayList dcList = (ArrayList)prop.get("DOMAIN_CONTROLLER_LIST");
        deleteDCList(domainId);
        addDCs(dcList,domainId);
        updated = true;
      }
    }
    catch(Exception ex)
    {
      out.log(Level.INFO, ex.getMessage());
    }
    return updated;
  }
  /**
   * Sets IS_DEFAULT_DOMAIN to "false" on every other domain currently marked "true", saving all
   * changed rows in one update.
   */
  private static void updateOtherDomainDefaultStatus(String domainName ,final boolean... flags)
  {
    try
    {
      Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.NOT_EQUAL);
      criteria = criteria.and(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence(flags).get(tableName, criteria);
      for(Iterator rows = dataObject.getRows(tableName); rows.hasNext();)
      {
        Row row = (Row)rows.next();
        row.set("IS_DEFAULT_DOMAIN","false");
        dataObject.updateRow(row);
      }
      CommonUtil.getPersistence(flags).update(dataObject);
    }
    catch (Exception ex)
    {
      out.log(Level.INFO, ex.getMessage());
    }
  }
  
  /**
   * Maps domain names to their DOMAIN_ID values as Strings, in the order of the input list; names
   * with no matching row are skipped. One IN query loads all rows and each name is then matched in
   * memory.
   */
  public static ArrayList getDomainIDList(ArrayList domainNameList) throws Exception
  {
    String tableName = "ADSDomainConfiguration";
    Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainNameList.toArray(new String[domainNameList.size()]), QueryConstants.IN, false);
    DataObject dObj = CommonUtil.getPersistence().get(tableName, crit);
    ArrayList domainIDList = new ArrayList();
    if(!dObj.isEmpty())
    {
      for(int i = 0; i < domainNameList.size(); i++)
      {
        String domainName = (String)domainNameList.get(i);
        Row r = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        if(r != null)
        {
          domainIDList.add(String.valueOf(r.get("DOMAIN_ID")));
        }
      }
    }
    return(domainIDList);
  }
  
  public static ArrayList getLyncPolicyInfoList()
  {
    ArrayList list = new ArrayList();
    try
    {
      // Reads every row of ADSLyncPolicyTypes and returns one Properties per row holding only its
      // non-null columns.
      DataObject obj = CommonUtil.getPersistence().get("ADSLyncPolicyTypes", (Row) null);
      if (!obj.isEmpty())
      {
        Iterator it = obj.getRows("ADSLyncPolicyTypes");
        while(it.hasNext())
        {
          Row r = (Row)it.next();
          Properties p = new Properties();
          List columnNames = r.getColumns();
          for (int i = 0; i < columnNames.size(); ++i)
          {
            String columnName = (String) columnNames.get(i);
            if (r.get(columnName) != null)
            {
              p.put(columnName, r.get(columnName));
            }
          }
          list.add(p);
        }
      }
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return list;
  }
  /**
   * Returns DNS_HOST_NAME values of ADSLCSServers rows in the given forest whose POOL_VERSION
   * equals either of two listed values, ordered by SERVER_NAME. Errors are logged and give an
   * empty or partial list.
   */
  public static ArrayList getLyncDNSNames(Long forestId)
  {
    ArrayList list = new ArrayList();
    try
    {
      String tableName = "ADSLCSServers";
      Criteria crit = new Criteria(Column.getColumn(tableName, "FOREST_ID"), forestId, QueryConstants.EQUAL);
      Criteria crit1 = new Criteria(Column.getColumn(tableName, "POOL_VERSION"), "327680", QueryConstants.EQUAL);
      crit1 = (crit1.or(new Criteria(Column.getColumn(tableName, "POOL_VERSION"), "393216", QueryConstants.EQUAL)));
      // Combines into forest match AND (first version OR second version).
      crit = (crit1).and(crit);
      Table table = Table.getTable(tableName);
      SelectQuery selectQuery = new SelectQueryImpl(table);		
      Column column = Column.getColumn(tableName, "*");
      selectQuery.addSelectColumn(column);
      SortColumn sortColumn1 = new SortColumn(Column.getColumn(tableName, "SERVER_NAME"), true);
      selectQuery.addSortColumn(sortColumn1);
      selectQuery.setCriteria(crit);		
      DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
      Iterator it = dataObj.getRows(tableName);
      while(it.hasNext())
        {
          Row r = (Row)it.next();
          String serverName = (String)r.get("DNS_HOST_NAME");
          list.add(serverName);
        }
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return list;
  }
  /**
   * Loads every row of the table that matches c and turns each into Properties of its non-null
   * columns; returns an empty list when nothing matches. Read errors are thrown to the caller.
   */
  public static ArrayList getList(String tableName, Criteria c) throws Exception
  {
     ArrayList resultList = new ArrayList();
     DataObject dataObj = CommonUtil.getPersistence().get(tableName,c);
     if(!dataObj.isEmpty())
     {
       Iterator it = dataObj.getRows(tableName);
       while(it.hasNext()) 
       {
          Row r = (Row)it.next();
          List columnNames = r.getColumns();
          Properties p = new Properties();
          for (int i=0; i < columnNames.size(); ++i)
          {
            String columnName = (String)columnNames.get(i);
            if(r.get(columnName) != null)
            {
              p.put(columnName, r.get(columnName));
            }
          }
          resultList.add(p);
       }
     }
     return resultList;
  }
  /**
   * Chooses which native library to load from the keys of dotNetRegValue: any key containing
   * "DotNet_4" picks the first library, otherwise the second is loaded. Returns true only when
   * loadLibrary returned without error.
   */
  public static boolean loadLyncDll(Properties dotNetRegValue)
  {
    boolean dllLoaded = false;
    try
    {
      Boolean hasDotNet4 = false;
      Boolean hasDotNet3 = false;
      Set keys = dotNetRegValue.keySet();
      // Only key names are checked; the values of dotNetRegValue are never read.
      for(String key : (Set<String>)keys)
      {
        if(key.contains("DotNet_4"))
        {
          hasDotNet4 = true;
        }
        else if(key.contains("DotNet_3") || key.contains("DotNet_2"))
        {
          hasDotNet3 = true;
        }
      }
      if(hasDotNet4)
      {
        System.loadLibrary("ManageEngineADSFrameworkLyncWin8");
        dllLoaded = true;
        out.log(Level.FINE, "ManagedWin8");
      }
      else
      {
        System.loadLibrary("CalvoDexADSFrameworkLync");
        dllLoaded = true;
        out.log(Level.FINE, "Managed");
      }
    }
    catch(UnsatisfiedLinkError e)
    {
      // A library that cannot be found or linked is logged at SEVERE and gives false instead of
      // propagating the Error.
      out.log(Level.SEVERE, "UnsatisfiedLinkError");
    }
    catch(Exception e)
    {
      out.log(Level.INFO, e.getMessage());
    }
    return dllLoaded;
  }
}
