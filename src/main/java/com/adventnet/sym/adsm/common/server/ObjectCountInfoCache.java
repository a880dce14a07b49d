package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectCountInfoCache {

  private static Logger logger = Logger.getLogger("DomainLogger");

  private static volatile ObjectCountInfoCache countHandler = null;

  private Hashtable<Long, Hashtable> loginIdVsDomainObjectCounts = null;

  private long maxLimitToHideTotal = 0L;

  //  Used to hold the login ids' of which the cache update is currently in progress to avoid multiple
  // thread to get into onprogress SQl query to gather all specified login object information
  private ArrayList<Long>  loginIdsInUpdateProcess = new ArrayList<Long>();

  public static ObjectCountInfoCache getInstance() {
    if (countHandler == null) {
      synchronized (ObjectCountInfoCache.class) {
        if (countHandler == null) {
          logger.log(Level.INFO, "Creating new ObjectCountInfoCache");
          countHandler = new ObjectCountInfoCache();
        }
      }
    }
    return countHandler;
  }

  private ObjectCountInfoCache() {
    loginIdVsDomainObjectCounts = new Hashtable<Long, Hashtable>();
    setMaxLimitToHideTotal();
  }

  /** This method returns the LoginIDVsDomainObjectCounts Hashtable. If there is no entry for the requested
    * loginID, domainVsObjectCount Hashtable will be updated newly.
    * LoginIDVsDomainObjectCounts Hashtable -> {loginID1, {domain1, {user, group,{},{}...}}, {domain2,{...}}},
    *                                           loginID2, {{domain3, {...}}, {domain4, {...}}}
    * @param Long loginId : loginID of currently logged-in user
    * @return Hashtable : objectCountForSelectedDomains is returned
    */
  public Hashtable getDomainVsObjectCounts(Long loginId, ADMPAuthObject admpAuthObject) {
    try {
      // A cached entry wins over the in-progress check; only a login with no entry yet and a
      // running update gets the empty table, so callers never wait on the count queries.
      if ((loginIdVsDomainObjectCounts.get(loginId) == null) && loginIdsInUpdateProcess.contains(loginId)){
         //return empty Hashtable if LoginId
    	  //is in update process so wait until it ends
    	   return new Hashtable();
      }
      else if (loginIdVsDomainObjectCounts.get(loginId) == null) {
          // Runs the five count queries on the calling thread. Two threads can both reach this
          // before either registers the login, and each then runs the full update.
          updateLoginIdVsDomainObjectCounts(loginId, HDTDomainHandler.getDomainNamesList(loginId), admpAuthObject.getDomainOUsMap());
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    logger.log(Level.FINE, "Object Count Cache of LoginID : "+loginIdVsDomainObjectCounts.get(loginId));
    // Returns null if the update failed before storing its result, since the catch leaves no entry
    // behind.
    return loginIdVsDomainObjectCounts.get(loginId);
  }

  /** This method filters the objectsCount Hashtable and return the the count of specified objects only
   * objectCountForSelectedDomains -> {domain1, {user, group,{},{}...}},{domain2,{...}},...
   * @param loginId Long : loginID of currently logged-in user
   * @param objectType String : Object Type of which Objects' count needed
   * @param selectedDomains ArrayList : List of Domains for which objectsCount required
   * @return Integer : total count of the specified objects in the selected domains
   */
  public Integer getObjectsCount(Long loginId, String objectType, ArrayList selectedDomains, ADMPAuthObject authObject) {
    int count = 0;
    try {
      Hashtable domainVsObjectsCount = getDomainVsObjectCounts(loginId, authObject);
      // An empty table means counting is still in progress for this login, so the total stays 0
      // instead of being a partial sum.
      if (!domainVsObjectsCount.isEmpty()) {
	for (Object domainName : selectedDomains) {
          // A domain with no matching objects of any type has no entry here, so objectCountProps
          // can be null for it.
          Properties objectCountProps = (Properties)domainVsObjectsCount.get(domainName);
          if (objectCountProps == null) {
            continue;
          }
	  // "MemberOf" sums users, contacts, groups and computers; OUs are left out of that sum.
	  if(objectType.equalsIgnoreCase("MemberOf")){
		if(objectCountProps.containsKey("USER")){
			count+=((Integer)objectCountProps.get("USER")).intValue();
		}
		if(objectCountProps.containsKey("CONTACT")){
                        count+=((Integer)objectCountProps.get("CONTACT")).intValue();
		}
		if(objectCountProps.containsKey("GROUP")){
			count+=((Integer)objectCountProps.get("GROUP")).intValue();
		}
		if(objectCountProps.containsKey("COMPUTER")){
                        count+=((Integer)objectCountProps.get("COMPUTER")).intValue();
		}
		continue;
	  }
          // A type missing for a domain means the grouped query returned no row for it, which
          // counts as zero.
          if (!(objectCountProps.get(objectType) == null)) {
            count += ((Integer)objectCountProps.get(objectType)).intValue();
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return count;
  }

  /** Method to check whether object total count is greater-than or lesser-than Max ObjectViewListLimit
   *  if it is greater-than max limit, in UI instead of showing total-count, '!' icon will be shown
   * @param loginId Long : loginID of currently logged-in user
   * @param objectType String : Object Type of which Objects' count needed
   * @param selectedDomains ArrayList : List of Domains for which objectsCount required
   * @return isMax Boolean : true or false based on count value
   */
  public Boolean isTotalCountHidden(Long loginId, String objectType, ArrayList selectedDomains, ADMPAuthObject authObject) {
    boolean hideTotalCount = false;
    try {
      // The limit is 5000 per GB of physical memory, e.g. 16 GB gives 80000; counts above it hide
      // the total.
      long totalObjectCountInCache = getObjectsCount(loginId, objectType, selectedDomains, authObject).intValue();
      if(totalObjectCountInCache > maxLimitToHideTotal) {
	      hideTotalCount = true;
      }
      else if(totalObjectCountInCache > 1000000L){
    	  hideTotalCount = true;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return hideTotalCount;
  }

  /** Get the server total memory and calculate max limit to hide object total count
   *this total count can be based on the TableModel total count, request should not be blocked to get the total count for heavy dataset too
   */
  public void setMaxLimitToHideTotal(){
    try{
    	OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    	long totalPhysicalMemorySize =  osBean.getTotalPhysicalMemorySize();
    	// Rounds to the nearest whole GB, so a host under 0.5 GB gives 0 and any non-zero count is
    	// hidden.
    	long totalMemoryGB = Math.round(totalPhysicalMemorySize / (1024.0 * 1024.0 * 1024.0));
    	// Stays 0 if the MXBean cast or call throws, which also hides every non-zero total.
    	maxLimitToHideTotal = totalMemoryGB * 5000L;
      logger.log(Level.INFO, "MaxLimit to HideTotal is : "+maxLimitToHideTotal);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /** This Method will execute the SQL to get objects Count in each domain and putting the details in an Hashtable
   * @param loginId Long : loginID of currently logged-in user
   * @param domainNameList ArrayList : List of Domain Names with respect to selected domain names
   * domainVsAllObjectsCount -> {domain1, {user, group, OU,...}}, {domain2, {...}}
   */
  public void updateLoginIdVsDomainObjectCounts(Long loginId, ArrayList<String> domainNameList, Hashtable domainOUsMap) {
    logger.log(Level.INFO, "LoginIdVsDomainObjectCount Update Starts for loginId : "+loginId);
    Hashtable<String, Properties> domainVsAllObjectsCount = new Hashtable<String, Properties>();
    Properties domainVsObjectsCount = new Properties();
    // The login is registered before any query runs, so readers see it as in progress and get an
    // empty table instead of starting a second update.
    synchronized(loginIdsInUpdateProcess){
      loginIdsInUpdateProcess.add(loginId);
    }
    try {
      ArrayList delegatedOUList = new ArrayList();
      // The admin login keeps an empty OU list, so its counts are filtered by domain name alone.
      if (!(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))) {
        ArrayList<String> allOUDelegatedDomains = new ArrayList<String>();
        for(String domain : domainNameList){
          ArrayList ouList =(ArrayList)domainOUsMap.get(domain);
          // An empty OU list for a domain means the whole domain is delegated to this login.
          if (!(ouList.isEmpty())){
            delegatedOUList.addAll(ouList);
          }
          else{
            allOUDelegatedDomains.add(domain);
          }
        }
        // When some domains are OU-limited, fully delegated domains are added by their naming
        // context so the OU filter still covers them. When none are, the list stays empty and
        // counting falls back to the domain list.
        if (!(delegatedOUList.isEmpty())){
          for (String domain : allOUDelegatedDomains){
            delegatedOUList.add(DomainUtil.getDefaultNamingContext(domain));
          }
        }
        // Reduced to parent OUs because children are matched anyway through the child-tree flag in
        // the OU criteria.
        delegatedOUList = DirectoryObjectUtil.getParentOUs(delegatedOUList);
      }
      domainVsObjectsCount = getObjectCountsOfEachDomain("ADSMUserGeneralDetails", domainNameList, delegatedOUList);
      fillObjectCounts(domainVsAllObjectsCount, "USER", domainVsObjectsCount);
      domainVsObjectsCount = getObjectCountsOfEachDomain("ADSMComputerGeneralDetails", domainNameList, delegatedOUList);
      fillObjectCounts(domainVsAllObjectsCount, "COMPUTER", domainVsObjectsCount);
      domainVsObjectsCount = getObjectCountsOfEachDomain("ADSMGroupGeneralDetails", domainNameList, delegatedOUList);
      fillObjectCounts(domainVsAllObjectsCount, "GROUP", domainVsObjectsCount);
      domainVsObjectsCount = getObjectCountsOfEachDomain("ADSMContactGeneralDetails", domainNameList, delegatedOUList);
      fillObjectCounts(domainVsAllObjectsCount, "CONTACT", domainVsObjectsCount);
      domainVsObjectsCount = getObjectCountsOfEachDomain("ADSMOUDetails", domainNameList, delegatedOUList);
      fillObjectCounts(domainVsAllObjectsCount, "OU", domainVsObjectsCount);

      // The full result is stored only after all five types are counted, so readers never see a
      // partly filled entry.
      synchronized(loginIdVsDomainObjectCounts){
        loginIdVsDomainObjectCounts.put(loginId, domainVsAllObjectsCount);
      }
      logger.log(Level.FINE, "Object Count Cache : "+loginIdVsDomainObjectCounts);
      logger.log(Level.INFO, "LoginIdVsDomainObjectCount Update Ends for loginID : "+loginId);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Runs after the catch as well, so a failed update still clears the in-progress mark and a
    // later request can try again.
    synchronized(loginIdsInUpdateProcess){
      loginIdsInUpdateProcess.remove(loginId);
    }
  }

  /** This Method will execute the SQL to get objects Count in each domain for specified object type
   * @param baseTableName String : Base Table name of objects whose count needed
   * @param domainList ArrayList : List of Domain names for SQL
   * @param ouList ArrayList : List of delegated OUs, empty if all OUs are accessible
   * @return objectCountForEachDomain Properties : Domain and its Objects count for specified objects
   */
  private Properties getObjectCountsOfEachDomain(String baseTableName, ArrayList<String> domainList, ArrayList ouList) {
    logger.log(Level.FINE, "Getting ObjectCountsOfEachDomain for : "+baseTableName+" Starts");
    Connection connection = null;
    DataSet dataSet = null;
    Properties objectCountForEachDomain = new Properties();
    try {
      Criteria criteria = null;
      // Only rows with IS_DELETED equal to 1 are counted.
      criteria = new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), (Object)Integer.valueOf(1), QueryConstants.EQUAL); //No i18n
      Criteria ouCrit = null;
      // With delegated OUs the filter is by OU suffix in any domain that has a name, not by the
      // domain list.
      if (!(ouList.isEmpty())){
    	criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), null, QueryConstants.NOT_EQUAL));//No i18n
        ouCrit = OUUtil.getOUCriteriaWithEndsWITH(baseTableName, ouList, true/* want Child tree objects also*/);
        criteria = criteria.and(ouCrit);
      }
      else {
        criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN));//No i18n
      }
      Table baseTable = Table.getTable(baseTableName);
      SelectQuery countQuery = new SelectQueryImpl(baseTable);
      countQuery.addSelectColumn(Column.getColumn(baseTableName, "DOMAIN_NAME"));
      // Counts UNIQUE_ID per DOMAIN_NAME, giving one row per domain that has matching objects.
      countQuery.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID").count());
      countQuery.addGroupByColumn(Column.getColumn(baseTableName, "DOMAIN_NAME"));
      countQuery.setCriteria(criteria);

      RelationalAPI relationalAPI = RelationalAPI.getInstance();
      connection = relationalAPI.getConnection();
      logger.log(Level.FINE, "ObjecCount DB Query : "+relationalAPI.getSelectSQL(countQuery));
      dataSet = relationalAPI.executeQuery(countQuery, connection);
      while (dataSet.next()) {
        String domainName = (String)dataSet.getValue(1);
        int count = (Integer)dataSet.getValue(2);
        objectCountForEachDomain.put(domainName, count);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    finally {
      // Runs even when the query throws.
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    logger.log(Level.FINE, "Getting ObjectCountsOfEachDomain for : "+baseTableName+" Ends");
    return objectCountForEachDomain;
  }

  /** This Method fills the result of ObjectsCount SQL to final hashtable
   * @param domainVsAllObjectsCount -> Hashtable
   * @param objectType String -> TypeConstant of all objects
   * @param domainVsObjectsCount Properties : Domain and its Objects count for specified objects,
   * this values will be included in domainVsAllObjectsCount value
   * domainVsAllObjectsCount -> {domain1, {user, group, OU}},...{domain2, {...}}
   */
  private void fillObjectCounts(Hashtable<String, Properties> domainVsAllObjectsCount, String objectType, Properties domainVsObjectsCount) {
    try {
      Enumeration e = domainVsObjectsCount.propertyNames();
      while (e.hasMoreElements()) {
        String domainName = (String)e.nextElement();
        // One Properties per domain collects one Integer per object type; calls for different
        // types merge into it.
        int objectCount = (Integer)domainVsObjectsCount.get(domainName);
        if (domainVsAllObjectsCount.get(domainName) == null) {
          domainVsAllObjectsCount.put(domainName, new Properties());
        }
        Properties objectProps = domainVsAllObjectsCount.get(domainName);
        objectProps.put(objectType, objectCount);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** This Method will delete the LoginIDVsDomainObjectCounts Hashtable value for the specified LoginID
  * @param loginID Long -> LoginID of which cache need to be deleted
  * @return void
  */
  public void deleteObjectCountCacheOfHDT(Long loginId) {
    try {
      synchronized(loginIdVsDomainObjectCounts){
        loginIdVsDomainObjectCounts.remove(loginId);
      }
      logger.log(Level.INFO, "Deleted ObjectCount Cache for loginId : "+loginId);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** When user gains access for the first time or gets access to some new domains now,
  * the LoginIDVsDomainObjectCounts Hashtable will be updated for the current loginID.
  * This Method calls separate thread to update the LoginIDVsDomainObjectCounts Hashtable
  * to improve the performance of access operations.
  * @param loginId -> of currenlty logged-in user
  * @param ArrayList -> domainNameList
  */
  public void runLoginIdVsDomainObjectCountSync(Long loginId, ArrayList<String> domainList, ADMPAuthObject authObject) {
    // Returns at once; the update runs on its own thread, and a read before it ends gets an empty
    // table.
    Action action = new Action(loginId, domainList, authObject);
    action.start();
  }

  protected class Action extends Thread {
    private Long loginId = null;
    private  ArrayList<String> domainList = null;
    private ADMPAuthObject authObject = null;

    public Action(Long loginId, ArrayList<String> domainList, ADMPAuthObject authObject) {
      this.loginId = loginId;
      this.domainList = domainList;
      this.authObject = authObject;
      super.setName("ObjectCountCacheThread");
    }

    @Override
    public void run() {
      try {
        updateLoginIdVsDomainObjectCounts(loginId, domainList, authObject.getDomainOUsMap());
      }
      catch (Exception ex) {
        logger.log(Level.INFO, "Exception Occured while updating count cache for login id : "+loginId);
        ex.printStackTrace();
      }
    }
  }
}
