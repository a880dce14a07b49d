/*
 * Works out which directory domains a login may use and builds domain descriptions for helpdesk
 * screens. It draws on the domain cache, the user-role mapping table, the login table and the
 * stored OU details. Data usually flows from a login id to a list of domain names
 * (getHDTConfiguredDomainList or getDomainNamesList), then to per-domain properties read from the
 * cache, then into lists, tables or JSON, often with the default domain moved to the front. All
 * methods are static and share no mutable state. Many catch and print exceptions and return
 * whatever was built so far, while getConfiguredValues and getDomainsAndOUs rethrow.
 */
package com.adventnet.sym.adsm.common.server.helpdesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.DnHashtable;
import com.adventnet.sym.adsm.common.server.replication.ReplicationConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTDomainHandler {
  
  /**
   * @param aaaUserDomainName 
   * @description To get all AaaLogin Users with matching domain
   * 
   * **/
  public static ArrayList<Long> getADMPLoginIds(String aaaUserDomainName) {
    // The connection and data set are declared outside the try so the finally block can close
    // both, whether the query succeeds or fails.
    Connection connection = null;
    DataSet dataSet = null;
    ArrayList<Long> adminLogins = new ArrayList<>();

    try {
      Table aaaLoginTable = Table.getTable("AaaLogin");
      SelectQuery aaaLoginQuery = new SelectQueryImpl(aaaLoginTable);
      aaaLoginQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
      // Matches logins whose stored domain name equals the argument; getConfiguredValues passes
      // the built-in authentication name here to tell local logins from directory logins.
      Criteria aaaLoginCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), aaaUserDomainName, 0);

      aaaLoginQuery.setCriteria(aaaLoginCriteria);

      RelationalAPI relApi = RelationalAPI.getInstance();
      connection = relApi.getConnection();
      dataSet = relApi.executeQuery(aaaLoginQuery, connection);

      // Ids are collected in the order the data set returns them; null ids are dropped. On any
      // failure the list holds only the ids read before the error, possibly none.
      while (dataSet.next()) {
        Long loginId = (Long) dataSet.getValue("LOGIN_ID");
        if (loginId != null) {
          adminLogins.add(loginId);
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    return adminLogins;
  }

  /**
   * Same as the two-argument form with no preferred domain, so the result keeps the order of
   * getHDTConfiguredDomainList.
   */
  public static ArrayList getConfiguredList(Long loginID) {
    return (getConfiguredList(loginID, null));
  }

  /**
   * Builds one flattened property set per domain the login may see, read from the domain cache.
   * When defaultDomain matches a name, that entry is inserted at index 0, so with domains [X, Y,
   * Z] and defaultDomain Y the result is [Y, X, Z]. A failure part way through returns the entries
   * built so far.
   */
  public static ArrayList getConfiguredList(Long loginID, String defaultDomain) {
    Table.getTable("ADSMDomainConfiguration");
    ArrayList ret = new ArrayList();
    try {
      ArrayList hdtConfiguredDomainList = getHDTConfiguredDomainList(loginID);
      for (int k = 0; k < hdtConfiguredDomainList.size(); k++) {
        String domainName = (String) hdtConfiguredDomainList.get(k);
        Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
        Properties p = new Properties();
        p.put("DOMAIN_NAME", domainName);

        // A missing or empty bind user name is shown as "-" rather than left blank.
        String uName = (String) domainProps.get("USER_DISTINGUISHED_NAME");
        if (uName == null || uName.equals("")) {
          uName = "-";
        }
        p.put("DEFAULT_NAMING_CONTEXT", (String) domainProps.get("DEFAULT_NAMING_CONTEXT"));
        p.put("USER_DISTINGUISHED_NAME", uName);
        p.put("IS_DEFAULT_DOMAIN", (String) domainProps.get("IS_DEFAULT_DOMAIN"));
        p.put("MESSAGE", (String) domainProps.get("MESSAGE"));
        p.put("DOMAIN_DNS_NAME", (String) domainProps.get("DOMAIN_DNS_NAME"));
        p.put("DOMAIN_FLAT_NAME", (String) domainProps.get("DOMAIN_FLAT_NAME"));
        ArrayList dcs = new ArrayList();
        ArrayList dcDetails = (ArrayList) domainProps.get("DC_DETAILS");
        // Each domain controller becomes a small property set holding its name under DCS and its
        // message. A null message is stored as the text "null", because Properties cannot hold
        // null values.
        for (int i = 0; i < dcDetails.size(); i++) {
          Properties dcProps = (Properties) dcDetails.get(i);
          Properties pr = new Properties();
          String dcName = (String) dcProps.get("DOMAIN_CONTROLLER_NAME");
          String msg = (String) dcProps.get("MESSAGE");
          if (msg == null) {
            pr.put("MESSAGE", "null");
          } else {
            pr.put("MESSAGE", msg);
          }
          pr.put("DCS", dcName);
          dcs.add(pr);
        }
        p.put("DOMAINCONTROLLERS", dcs);
        // Only the first entry of the cached controller list is exposed as the single controller
        // name.
        p.put("DOMAIN_CONTROLLER_NAME", (String) ((ArrayList) domainProps.get("DOMAIN_CONTROLLER_LIST")).get(0));
        if ((defaultDomain != null) && (defaultDomain.equals(domainName))) {
          ret.add(0, p);
        } else {
          ret.add(p);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Decides which domains a login may use. The admin login gets every configured domain. Any other
   * login gets its role-mapped domains. A login with no mappings falls back to the domain of its
   * own login: for a directory login that is the one domain whose flat name matches, and for a
   * login under the built-in authentication name it is every configured domain.
   */
  public static ArrayList getHDTConfiguredDomainList(Long loginId) {
    ArrayList hdtConfiguredDomainList = new ArrayList();
    ArrayList allConfiguredDomainList = DomainUtil.getConfiguredDomainNamesList();
    if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
      hdtConfiguredDomainList.addAll(allConfiguredDomainList);
    } else {
      ArrayList configuredDomainList = getDomainNamesList(loginId);
      

      if (configuredDomainList.isEmpty()) {
        Properties logonUserProps = null;
        logonUserProps = HelpdeskUtil.getLoginUserDetails(loginId);
        String domainFlatName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
        if(!domainFlatName.equals("ADManager Plus Authentication")) {
          // The login's domain flat name is turned into a full domain name through the cache's
          // flat-name map before it is added.
          hdtConfiguredDomainList.add(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName));
        }
        else  {
            hdtConfiguredDomainList.addAll(allConfiguredDomainList);
        }
      } else {
        hdtConfiguredDomainList.addAll(configuredDomainList);
               
      }
    }
    return hdtConfiguredDomainList;
  }


  /**
   * Builds, for each domain the login may see, the full connection property set from
   * getConfiguredValues, in the order getHDTConfiguredDomainList returns. If one domain throws,
   * the domains after it are skipped and the list built so far is returned.
   */
  public static ArrayList getConfiguredDomainsNativeProps(Long loginID)
  {
    Table.getTable("ADSMDomainConfiguration");
    ArrayList ret = new ArrayList();
    try {
      

      ArrayList hdtConfiguredDomainList = getHDTConfiguredDomainList(loginID);
      for (int k = 0; k < hdtConfiguredDomainList.size(); k++) {
        String domainName = (String) hdtConfiguredDomainList.get(k);

        Properties properForNative = getConfiguredValues(domainName, loginID);

        ret.add(properForNative);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }


  /**
   * Returns every cached property of the domain plus lookup status and an SSL flag. When the login
   * has no stored credential for the domain, it also puts in the login's own name and session
   * password and marks authentication as required. Unlike most methods here it rethrows errors,
   * including the error for a domain that is not in the cache.
   */
  public static Properties getConfiguredValues(String domainName, Long loginId) throws Exception {
    Properties p = new Properties();
    try {

      Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
      if (domainProps == null || domainProps.isEmpty()) {
        throw new Exception("Domain--" + domainName + " does not exist in DB.");
      }

      // The name is re-read from the cached properties, so the status lookup and the SSL check
      // below use the cached spelling rather than the caller's.
      domainName = (String) domainProps.get("DOMAIN_NAME");
      p.putAll(domainProps);
      DomainInfoCache lookupStatusObject = DomainInfoCache.getInstance();
      p.put("ACCOUNT_LOOKUP_STATUS", lookupStatusObject.getDomainStatus(domainName));
      String Credential = null;

      // For login id 1 no credential lookup is made, Credential stays null, and the override block
      // below is skipped.
      if (loginId.longValue() != 1L) {
        Credential = String.valueOf(HelpdeskUtil.getUserCredentialForDomain(loginId, domainName));

      }
      // The credential result is compared as text, so only a value whose string form is "false" in
      // any case switches to the login's own credentials.
      if (Credential != null && Credential.equalsIgnoreCase("false")) {
        Properties properties = HelpdeskUtil.getLoginUserDetails(loginId);
        p.put("USER_NAME", properties.getProperty("LOGIN_NAME"));
        p.put("USER_DISTINGUISHED_NAME", properties.getProperty("LOGIN_NAME"));
        p.put("PASSWORD", ADMPUserHandler.getUserPersonalDetails(loginId, "ADMP_SESSION_LOGIN_PWD"));

        String userDomainFlatName = properties.getProperty("LOGIN_DOMAIN_NAME");
        p.put("USER_DOMAIN_FLAT_NAME", userDomainFlatName);
        p.put("USER_DOMAIN_NAME", userDomainFlatName);
        
        // Logins under the built-in authentication name have no directory domain, so their flat
        // name is also used as the DNS name. Other logins resolve flat name to domain name to DNS
        // name through two cache maps.
        ArrayList<Long> defaultLoginIds = getADMPLoginIds("ADManager Plus Authentication");
        if(defaultLoginIds.contains(loginId)) {
          p.put("USER_DOMAIN_DNS_NAME",userDomainFlatName);
        }
        else {
          String userDomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(userDomainFlatName);
          p.put("USER_DOMAIN_DNS_NAME", DomainInfoCache.getInstance().getDomainNameVsDomainDNSName().get(userDomainName));         
        }       
        p.put("IS_AUTHENTICATION_REQUIRED", "true");
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    // This runs after the try block, so the SSL flag is added only when everything above
    // succeeded; it is "true" only if the domain is in the cache's SSL-enabled list.
    ArrayList LdapSSLenabledDomainList = DomainInfoCache.getInstance().getLdapSSLEnabledDomainList();
    String enableLDAPSSL = "false";
    if (LdapSSLenabledDomainList.contains(domainName)) {
      enableLDAPSSL = "true";
    }

    p.put("SSL", enableLDAPSSL);
    return p;
  }

  /**
   * Returns the domain's basic naming properties and, under "ouList", its OUs sorted by name in
   * ascending order. An OU is left out if its name or distinguished name is null. On error the
   * properties gathered so far are returned.
   */
  public static Properties getDomainProp(String domainName, Long loginId) {
    Properties domainProp = new Properties();
    try {
      Properties p = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
      domainProp.put("DOMAIN_NAME", domainName);
      domainProp.put("DEFAULT_NAMING_CONTEXT", p.get("DEFAULT_NAMING_CONTEXT"));
      domainProp.put("IS_DEFAULT_DOMAIN", p.get("IS_DEFAULT_DOMAIN"));
      domainProp.put("DOMAIN_FLAT_NAME", p.get("DOMAIN_FLAT_NAME"));
      ArrayList ouList = new ArrayList();
      Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, 0);
      // Besides the domain name, rows must have IS_DELETED equal to 1 to be included.
      c = c.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), Integer.valueOf(1), 0));
      SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
      query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
      query.setCriteria(c);
      query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "NAME"), true));
      DataObject ouObj = CommonUtil.getPersistence().get(query);
      Iterator ouIterations = ouObj.getRows("ADSMOUDetails");
      while (ouIterations.hasNext()) {
        Properties ouProp = new Properties();
        Row ou = (Row) ouIterations.next();
        if (ou.get("NAME") != null && ou.get("DISTINGUISHED_NAME") != null) {
          ouProp.put("DISTINGUISHED_NAME", ou.get("DISTINGUISHED_NAME"));
          ouProp.put("OU_NAME", ou.get("NAME"));
          ouList.add(ouProp);
        }
      }
      domainProp.put("ouList", ouList);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return domainProp;
  }


  /*
   * Returns the domains from the given auth object on which the action is allowed for the given loginId, default domain first.
   * For the admin login all domains of the auth object are returned.
   * 
   * @param Long loginId
   * 
   * @param Long actionId @return
   */
  public static ArrayList getDomainListForUser(Long loginId, Long actionId, ADMPAuthObject authObject) {
    // Domains are not filtered for the admin login. For any other login a domain is kept only when
    // its entry in the auth object's domain-to-actions map contains actionId. With a null actionId
    // a non-admin gets an empty list.
    ArrayList domainList = new ArrayList();
    Hashtable domainVsactions = new Hashtable();
    try {
      ArrayList domains = new ArrayList();
      if (authObject != null) {
        domains = authObject.getDomainList();
        domainVsactions = authObject.getDomainActionMap();
        
      }

      if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
        for (int i = 0; i < domains.size(); i++) {
          Properties domainProp = (Properties) domains.get(i);
          String domainName = domainProp.getProperty("DOMAIN_NAME");
          String defaultDomain = domainProp.getProperty("IS_DEFAULT_DOMAIN");
          if (actionId != null) {
            if (domainVsactions.containsKey(domainName)) {
              HashSet idList = (HashSet) domainVsactions.get(domainName);
              if (idList.contains(actionId)) {
                // Each default domain is inserted at index 0, so if several qualify, the last one
                // seen ends up first.
                if (defaultDomain.equals("true")) {
                  domainList.add(0, domains.get(i));
                } else {
                  domainList.add(domains.get(i));
                }
              }
            }
          }
        }
      } else {
        // The admin login gets the auth object's own list, not a copy, in its original order.
        domainList = domains;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return domainList;
  }

  /** This method is used to fetch the domainList for the given array of loginIds
   * @param loginIds
   * @return HashTable
   */
  public static Hashtable<Long, ArrayList<String>> getDomainNamesList(Long[] loginIds) {
    Hashtable<Long, ArrayList<String>> loginIdVsDomainList = new Hashtable<Long, ArrayList<String>>();
    try {
      // Selects role-mapping rows for any of the given login ids, limited to rows of the result
      // data type.
      Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);
      // To fetch the Domain For the Result Association
      criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
      DataObject obj = CommonUtil.getPersistenceNT().get("ADMPUsersRoleMapping", criteria);
      if (!obj.isEmpty()) {
        Iterator it = obj.getRows("ADMPUsersRoleMapping");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Long loginId = (Long) r.get("LOGIN_ID");
          String domainName = (String) r.get("ADMP_DOMAIN_NAME");
          // Logins with no matching rows never get a key, so callers must allow for a missing
          // entry instead of an empty list.
          if (loginIdVsDomainList.get(loginId) == null) {
            loginIdVsDomainList.put(loginId, new ArrayList<String>());
          }
          ArrayList<String> domainList = loginIdVsDomainList.get(loginId);
          // An "All Domains" row, in any letter case, expands to every configured domain. Names
          // already present are skipped, so each list holds no duplicates and keeps first-seen
          // order.
          if (domainName.equalsIgnoreCase("All Domains")) {
            ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
            for (String domain : domainNameList) {
              if (!domainList.contains(domain)) {
                domainList.add(domain);
              }
            }
          } else if (!domainList.contains(domainName)) {
            domainList.add(domainName);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return loginIdVsDomainList;
  }

  /**
   * This method is used to fetch the domainList for the given loginId
   * 
   * @param loginId
   * @return DomainNameList
   */
  public static ArrayList<String> getDomainNamesList(Long loginId) {
    return getDomainNamesList(loginId, false);
  }

  /**
   * isHDTEdit selects the user-association rows instead of the result-association rows. "All
   * Domains" rows expand to every configured domain, duplicates are dropped, and order is first
   * seen. On error the names gathered so far are returned.
   */
  public static ArrayList<String> getDomainNamesList(Long loginId, boolean isHDTEdit) {
    ArrayList<String> domainList = new ArrayList<String>();
    try {
      Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
      if (isHDTEdit) {
        // To fetch the Domain For the User Association
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
      } else {
        // To fetch the Domain For the Result Association
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
      }
      DataObject obj = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
      if (!obj.isEmpty()) {
        Iterator it = obj.getRows("ADMPUsersRoleMapping");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          String domainName = (String) r.get("ADMP_DOMAIN_NAME");
          if (domainName.equalsIgnoreCase("All Domains")) {
            ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
            for (String domain : domainNameList) {
              if (!domainList.contains(domain)) {
                domainList.add(domain);
              }
            }
          } else if (!domainList.contains(domainName)) {
            domainList.add(domainName);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return domainList;
  }


  /**
   * Returns a table with two keys. "domainList" holds per-domain properties, each with a
   * name-sorted "ouList". "dnDomainNameMap" maps each domain's naming context and each OU
   * distinguished name to the owning domain name. The domains come from
   * getHDTConfiguredDomainList. Errors are rethrown.
   */
  public static Hashtable getDomainsAndOUs(Long loginId) throws Exception {
    Hashtable domains = new Hashtable();
    DnHashtable dnDomainNameMap = new DnHashtable();
    try {
    	ArrayList hdtConfiguredDomainList = getHDTConfiguredDomainList(loginId);
    	ArrayList domainList = new ArrayList();
      for(int k=0;k<hdtConfiguredDomainList.size();k++){
        Properties domainProp = new Properties();
        String domainName =(String) hdtConfiguredDomainList.get(k);
        Properties p = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
        domainProp.put("DOMAIN_NAME", domainName);
        domainProp.put("DEFAULT_NAMING_CONTEXT", p.get("DEFAULT_NAMING_CONTEXT"));
        domainProp.put("IS_DEFAULT_DOMAIN", p.get("IS_DEFAULT_DOMAIN"));
        domainProp.put("DOMAIN_FLAT_NAME", p.get("DOMAIN_FLAT_NAME"));
        // The naming context is mapped as well as the OU names, so a lookup by the domain root
        // also resolves to the domain.
        dnDomainNameMap.put(p.get("DEFAULT_NAMING_CONTEXT"), domainName);
        ArrayList ouList = new ArrayList();
        Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, 0);
        c = c.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), Integer.valueOf(1), 0));
        SelectQuery query2 = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
        query2.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
        query2.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
        query2.addSelectColumn(Column.getColumn("ADSMOUDetails", "NAME"));
        query2.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
        query2.setCriteria(c);
        query2.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "NAME"), true));
        DataObject ouObj = CommonUtil.getPersistence().get(query2);
        Iterator ouIterations = ouObj.getRows("ADSMOUDetails");
        while (ouIterations.hasNext()) {
          Properties ouProp = new Properties();
          Row ou = (Row) ouIterations.next();
          String dn = (String) ou.get("DISTINGUISHED_NAME");
          String name = (String) ou.get("NAME");
          // Null OU names or distinguished names become empty strings in the properties, so unlike
          // getDomainProp no OU is dropped.
          if (dn == null) {
            dn = "";
          }
          if (name == null) {
            name = "";
          }
          ouProp.put("DISTINGUISHED_NAME", dn);
          ouProp.put("OU_NAME", name);
          ouList.add(ouProp);
          dnDomainNameMap.put(ou.get("DISTINGUISHED_NAME"), domainName);
        }
        domainProp.put("ouList", ouList);
        domainList.add(domainProp);
      }
      domains.put("domainList", domainList);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    // This is reached only if the try block completed, because the catch rethrows; on success both
    // keys are always present.
    domains.put("dnDomainNameMap", dnDomainNameMap);
    return domains;
  }


  

  /**
   * Returns the technicians mapped to the given domain (or to all domains) whose roles contain action 1.
   * 
   * @param domainName
   * @return list
   */
  public static ArrayList<Hashtable> getDomainTechinicians(String domainName) {
    ArrayList<Hashtable> list = new ArrayList<Hashtable>();
    try {
      // Reads role-mapping rows for the exact domain name or for "All Domains" through the cached
      // persistence. A login whose role actions include 1 is added as a table holding only
      // LOGIN_ID. The list follows row order.
      Criteria c = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
      c = c.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0));
      DataObject dbObj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", c);
      Iterator it = dbObj.getRows("ADMPUsersRoleMapping");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        Long loginId = (Long) r.get("LOGIN_ID");
        Hashtable hash = new Hashtable();
        HashSet<Long> actionList = HelpdeskUtil.getActionsForRoles(loginId);
        if (actionList.contains(1L)) {
          hash.put("LOGIN_ID", loginId);
          list.add(hash);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }


  /**
   * Lists the selected naming properties of every domain the login may use whose root naming
   * context equals the argument, ignoring case. The admin login considers all configured domains;
   * other logins consider only their role-mapped domains, with no fallback to the login's own
   * domain.
   */
  public static ArrayList getForestDomains(String rootDomainNamingContext, Long loginId) {
    ArrayList forestDomainPropList = new ArrayList();
    try {
        String[] props = { "DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT", "ROOT_DOMAIN_NAMING_CONTEXT" };
        ArrayList configuredDomains = null;
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
          configuredDomains = DomainUtil.getConfiguredDomainNamesList();
        } 
        else {
          configuredDomains = getDomainNamesList(loginId);        
        }

      for(int k=0;k<configuredDomains.size();k++){
      String domainName = (String) configuredDomains.get(k);
      Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
      if(((String)domainProps.get("ROOT_DOMAIN_NAMING_CONTEXT")).equalsIgnoreCase(rootDomainNamingContext))
      forestDomainPropList.add(DomainUtil.getDomainCacheMgr().getSelectedProps(domainName,props));
    }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return forestDomainPropList;
  }

  /**
   * Picks one domain for the login and returns its main naming properties and its first controller
   * name. With no configured domains it returns empty properties. The admin login and logins under
   * the built-in authentication name get the first configured domain; a directory login gets the
   * domain matching its login flat name.
   */
  public static Properties getSelectedDomain(Long loginId) {
    Properties p = new Properties();
    try {
      ArrayList configuredDomainList = DomainUtil.getConfiguredDomainNamesList();
      if (configuredDomainList.isEmpty()) {
        return p;
      }
      String defaultDomain = null;
      // Both checks must hold, so an admin user other than the admin login id takes the lookup by
      // login domain below.
      if (HelpdeskUtil.isAdminUser(loginId) && loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
        defaultDomain = (String) configuredDomainList.get(0);
      } else {
        Properties logonUserProps = HelpdeskUtil.getLoginUserDetails(loginId);
        String domainFlatName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
        if(!domainFlatName.equals("ADManager Plus Authentication")) { // AAAUser with ADMP Aaa Login default domain 
        defaultDomain = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName);
      }
        else  {
          defaultDomain = (String) configuredDomainList.get(0);
        }
      }
      Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(defaultDomain);
      String domainName = (String) domainProps.get("DOMAIN_NAME");
      p.put("DOMAIN_NAME", domainName);
      p.put("DOMAIN_DNS_NAME", (String) domainProps.get("DOMAIN_DNS_NAME"));
      p.put("DOMAIN_FLAT_NAME", (String) domainProps.get("DOMAIN_FLAT_NAME"));
      p.put("DEFAULT_NAMING_CONTEXT", (String) domainProps.get("DEFAULT_NAMING_CONTEXT"));
      p.put("ROOT_DOMAIN_NAMING_CONTEXT", (String) domainProps.get("ROOT_DOMAIN_NAMING_CONTEXT"));
      p.put("IS_DEFAULT_DOMAIN", (String) domainProps.get("IS_DEFAULT_DOMAIN"));
      p.put("DOMAIN_CONTROLLER_NAME", (String)((ArrayList)domainProps.get("DOMAIN_CONTROLLER_LIST")).get(0));     
    } catch (Exception e) {
      e.printStackTrace();
    }
    return p;
  }

  /**
   * Walks the auth object's domains in order and considers only those that allow actionId; an
   * actionId of 0 lets every domain through. It returns the first default domain among them, else
   * the first one considered, else null.
   */
  public static Properties getSelectedDomain(Long actionId, ADMPAuthObject authObject) {
    ArrayList domainList = authObject.getDomainList();
    Properties selectedDomainProp = null;
    for (int i = 0; i < domainList.size(); i++) {
      Properties domainProp = (Properties) domainList.get(i);
      String domainName = (String) domainProp.get("DOMAIN_NAME");
      boolean ifConditionResult = (actionId == 0);
      if (ifConditionResult || authObject.getActionList(domainName).contains(actionId)) {
        if (selectedDomainProp == null) {
          selectedDomainProp = domainProp;
        }
        if (((String) domainProp.get("IS_DEFAULT_DOMAIN")).equalsIgnoreCase("true")) {
          return domainProp;
        }
      }
    }
    return selectedDomainProp;
  }

  /**
   * Joins the domain configuration to the login table where DOMAIN_FLAT_NAME equals the login's
   * DOMAINNAME, then filters by login id. Returns the default naming context of the first joined
   * row, or null when no domain matches or the query fails.
   */
  public static String getUserDomain(Long loginId) {
    String defaultNamingContext = null;
    try {
      Table baseTable = Table.getTable("ADSMDomainConfiguration");
      Table joinTable = Table.getTable("AaaLogin");
      SelectQuery query = new SelectQueryImpl(baseTable);
      Join join = new Join(baseTable, joinTable, new String[] { "DOMAIN_FLAT_NAME" }, new String[] { "DOMAINNAME" }, 2);
      query.addJoin(join);
      query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
      query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DEFAULT_NAMING_CONTEXT"));

      query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));

      DataObject obj = CommonUtil.getPersistence().get(query);

      if (!obj.isEmpty()) {
        Row r = obj.getFirstRow("ADSMDomainConfiguration");
        defaultNamingContext = (String) r.get("DEFAULT_NAMING_CONTEXT");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return defaultNamingContext;

  }


  /**
   * Reads only the DOMAINNAME column of the login row; returns null when the login does not exist
   * or the query fails.
   */
  public static String getUserDomainFlatName(Long loginId) {
    String domainFlatName = null;
    try {
      Table baseTable = Table.getTable("AaaLogin");
      SelectQuery query = new SelectQueryImpl(baseTable);
      query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
      query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
      query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
      DataObject obj = CommonUtil.getPersistence().get(query);
      if (!obj.isEmpty()) {
        Row r = obj.getFirstRow("AaaLogin");
        domainFlatName = (String) r.get("DOMAINNAME");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return domainFlatName;
  }


  /**
   * Uses the same join as getUserDomain but returns the domain name, naming context and DNS name
   * together; the properties stay empty when no row matches or the query fails.
   */
  public static Properties getUserDomainDetails(Long loginId) {
    String domainName = null;
    Properties p= new Properties();
    try {
      Table baseTable = Table.getTable("ADSMDomainConfiguration");
      Table joinTable = Table.getTable("AaaLogin");
      SelectQuery query = new SelectQueryImpl(baseTable);
      Join join = new Join(baseTable, joinTable, new String[] { "DOMAIN_FLAT_NAME" }, new String[] { "DOMAINNAME" }, 2);
      query.addJoin(join);
      query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
      query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DEFAULT_NAMING_CONTEXT"));
      query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"));
      query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));

      DataObject obj = CommonUtil.getPersistence().get(query);
      if (!obj.isEmpty()) {
        Row r = obj.getFirstRow("ADSMDomainConfiguration");
        p.put("DOMAIN_NAME", (String) r.get("DOMAIN_NAME"));
        
        p.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
        p.put("DOMAIN_DNS_NAME", (String) r.get("DOMAIN_DNS_NAME"));
        

        
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return p;
  }


  /**
   * 
   * @param domainName
   * @param loginId
   * @param isWorkflowMode
   *          : When it is false , the user will get OU list which are under his Management. When it is true then the user will get OU list which are
   *          available for raising Workflow request
   * @return ArrayList
   */
  public static ArrayList<String> getAuthorizedOUList(String domainName, Long loginId, boolean isWorkflowMode) {
    ArrayList<String> ouList = new ArrayList<String>();
    // In workflow mode the OU list comes from the workflow requester helper; otherwise it comes
    // from the helpdesk utility.
    if (isWorkflowMode) {
      ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
    } else {
      ouList = HelpdeskUtil.getOUList(domainName, loginId);
    }
    return ouList;
  }

  /**
   * Picks a starting domain for a technician from getConfiguredList. It prefers the default domain
   * among those whose action set in domainVsactions contains actionId, else the first such domain.
   * When none qualify, it returns the overall default domain, or else the first configured domain.
   */
  public static Properties getDefaultDomainForTechinician(Long loginId, Hashtable domainVsactions, Long actionId) {
    Properties selectedDomain = null;
    Properties defaultDomainProp = null;
    boolean defaultDomain = false;
    ArrayList selectedDomainList = HDTDomainHandler.getConfiguredList(loginId);
    ArrayList authorizedDomainList = new ArrayList();
    for (int i = 0; i < selectedDomainList.size(); i++) {
      Properties domainProp = (Properties) selectedDomainList.get(i);
      // The default is noted while scanning, before the action check, so it can serve as the
      // fallback when no domain is authorized.
      if (domainProp.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
        defaultDomainProp = (Properties) selectedDomainList.get(i);
      }
      String domainName = domainProp.getProperty("DOMAIN_NAME");
      HashSet idList = (HashSet) domainVsactions.get(domainName);
      if (idList.contains(actionId)) {
        authorizedDomainList.add(selectedDomainList.get(i));
      }
    }
    // The loop stops at the first default domain. Without one, selectedDomain ends as the last
    // element, which is why it is reset to the first authorized domain below.
    for (int i = 0; i < authorizedDomainList.size(); i++) {
      selectedDomain = (Properties) authorizedDomainList.get(i);
      if (selectedDomain.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
        defaultDomain = true;
        break;
      }
    }
    if (authorizedDomainList.isEmpty()) {
      if (defaultDomainProp != null) {
        return defaultDomainProp;
      }
      selectedDomain = (Properties) selectedDomainList.get(0);
      return selectedDomain;
    }
    if (!defaultDomain) {
      selectedDomain = (Properties) authorizedDomainList.get(0);
    }
    return selectedDomain;
  }
  
  /**
   * Builds the domain-settings grid data as {"domains": [...]} for the domains DomainUtil
   * authorizes for this request and action. Each entry carries the controller names, sort settings
   * and a STATUS object. Warnings collected from the auth status, replication error and controller
   * messages set isMoreExists. The rows are then optionally sorted from the request's "params"
   * JSON.
   */
  public static JSONObject getConfiguredListJSON(HttpServletRequest request,Long loginID, Long ActionId, AdventNetResourceBundle rb) {
    Table.getTable("ADSMDomainConfiguration");
    JSONObject ret = new JSONObject();
    JSONArray domains = new JSONArray();
    try {
      ArrayList hdtConfiguredDomainList = DomainUtil.getAuthorizedDomainList(request, ActionId);
      for (int k = 0; k < hdtConfiguredDomainList.size(); k++) {
        String domainName = (String) hdtConfiguredDomainList.get(k);
        Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
        JSONObject domainJSON = new JSONObject();
        JSONObject statusJSON = new JSONObject();
        JSONObject tempJSON = new JSONObject();
        JSONArray domainControllers = new JSONArray();
        JSONArray warnings = new JSONArray();
        boolean isDefaultDomain = false;
        domainJSON.put("DOMAIN_NAME", domainName);
        domainJSON.put("uniqueId", domainName);
        String uName = (String) domainProps.get("USER_DISTINGUISHED_NAME");
        if (uName == null || uName.equals("")) {
          uName = "-";
        }
        domainJSON.put("USER_DISTINGUISHED_NAME", uName);
        domainJSON.put("DEFAULT_NAMING_CONTEXT", (String) domainProps.get("DEFAULT_NAMING_CONTEXT"));
        domainJSON.put("DOMAIN_CONTROLLER_NAME", (String)((ArrayList) domainProps.get("DOMAIN_CONTROLLER_LIST")).get(0));
        isDefaultDomain = Boolean.parseBoolean((String) domainProps.get("IS_DEFAULT_DOMAIN"));
        domainJSON.put("IS_DEFAULT", isDefaultDomain);
        domainJSON.put("IS_DC_SORT_ENABLED", (Boolean) domainProps.get("IS_DC_SORT_ENABLED"));
        // The IS_DC_SORT_ENABLED value is cast to Boolean and unboxed for the choice, so the cache
        // must hold a Boolean under that key.
        domainJSON.put("DC_SORT_INTELLIGENCE", (Boolean) domainProps.get("IS_DC_SORT_ENABLED") ? rb.getString("admp.mgmt.common.text.enabled") : rb.getString("admp.mgmt.common.text.disabled"));
        
        String status = (String) domainProps.get("MESSAGE");
        // The cached MESSAGE is parsed as a JSON object; it must hold an authStatus resource key
        // and may hold a replError key.
        JSONObject msgObj = new JSONObject(status);
        
        String authStatus = msgObj.getString("authStatus");
        statusJSON.put("valueStr", rb.getString(authStatus));
        // Any auth status other than the success key adds a warning, with the domain name and the
        // localized text HTML-escaped.
        if (authStatus != null && !authStatus.equals("admp.domain_settings.common.statmsg.success")) {
          warnings.put(EscapeUtil.htmlEscape(domainName + " : " + rb.getString(authStatus)));
        }
        if (msgObj.has("replError")) {
          String replErr = msgObj.getString("replError");
          if (CommonUtil.isADMPLimitedFeatureupdated()) {
            warnings.put(rb.getString("admp.replication.domain_settings.error_msg_with_upgrade_license_msg"));
          }
          else {
          // When no replication report has been generated, the warning depends on whether the
          // request is authorized for the replication report action. The helper classes are loaded
          // by name and called by reflection, and a failure there ends the whole method through
          // the outer catch.
          Long lastReplReportGenerationID = ReportHandler.getLastSyncReplReportId(ReplicationConstants.DC_REPLICATION_REPORT_ID, loginID, domainName);
          if(lastReplReportGenerationID == null) {
            Class clientUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.util.ClientUtil");
            Method getActionIdMethod = clientUtilClassName.getMethod("getActionId", Integer.class);
            Long reportActionID = (Long)getActionIdMethod.invoke(null, ReplicationConstants.DC_REPLICATION_REPORT_ID);
            Class clientAuthUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil");
            Method isAuthorizedMethod = clientAuthUtilClassName.getMethod("isAuthorized", HttpServletRequest.class,  String.class, Long.class);
            Boolean isAuthorized = (Boolean)isAuthorizedMethod.invoke(null, request, domainName, reportActionID);
            if(!isAuthorized) {  
            warnings.put(rb.getString("admp.replication.domain_settings.error_msg_without_view_report"));
            } else {
              warnings.put(rb.getString("admp.replication.domain_settings.generate_report_error_msg"));
            }
          } else {
            warnings.put(MessageFormat.format(rb.getString("admp.replication.domain_settings.more_error_msg"), EscapeUtil.htmlEscape(domainName)));
          }  
          }
          // When authentication succeeded, the replication error text replaces the status shown in
          // the grid.
          if (statusJSON.isEmpty() || authStatus.equals("admp.domain_settings.common.statmsg.success")) {
            statusJSON.put("valueStr", rb.getString(replErr));
          }
        }
        ArrayList dcDetails = (ArrayList) domainProps.get("DC_DETAILS");
        for (int i = 0; i < dcDetails.size(); i++) {
          Properties dcProps = (Properties) dcDetails.get(i);
          String msg = (String) dcProps.get("MESSAGE");
          domainControllers.put((String) dcProps.get("DOMAIN_CONTROLLER_NAME"));
          // Controllers with a null message or the success key add no warning; every other
          // controller message is added, escaped, with the controller name.
          if (msg != null && !msg.equals("admp.domain_settings.common.statmsg.success")) {
            warnings.put(EscapeUtil.htmlEscape((String)dcProps.get("DOMAIN_CONTROLLER_NAME") + " : " + rb.getString(msg)));
          }
        }
        if (warnings.length() > 0) {
          statusJSON.put("isMoreExists", true);
          statusJSON.put("values", warnings);
        }

        domainJSON.put("DOMAIN_CONTROLLERS", domainControllers);
        domainJSON.put("STATUS", statusJSON);
        // A default domain takes index 0 and the former first entry moves to the end. With [A, B]
        // and a default C, the array becomes [C, B, A].
        if (isDefaultDomain && domains.length()!=0) {
          tempJSON=(JSONObject)domains.get(0);
          domains.put(0,domainJSON);
          domains.put(tempJSON);
        } else {
          domains.put(domainJSON);
        }
      }
      
      // Sorting happens only when params has sortCol. getBoolean then requires sortingOrder as
      // well, and a missing key ends in the outer catch with domains never put into the result.
      if(request.getParameter("params") != null){
        JSONObject params = new JSONObject(request.getParameter("params"));
        if(params.has("sortCol")){
          String sortCol = params.getString("sortCol");
          Boolean sortingOrder = (Boolean)params.getBoolean("sortingOrder");
          domains = sortDomainsList(domains,sortCol,sortingOrder);
        }
      }   
      ret.put("domains", domains);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }
  
  /**
   * Expects the session to hold the auth object under ADMP_AUTH_OBJECT. Uses that object's own
   * login id to select the domains allowing actionId, then converts them to JSON.
   */
  public static JSONArray getAuthorizedDomainArrayForUser(HttpServletRequest request, long actionId) {
    ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
    Long loginId = authObject.getLoginId();
    ArrayList<?> delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);

    JSONArray domainArray = DomainUtil.getDomainJsonArray(delegatedDomainList);
    return domainArray;
  }
  
  /**
   * Returns a new array sorted by the text of sortCol, ignoring case, ascending when sortOrder is
   * true. For STATUS it uses the nested valueStr. Collections.sort is stable, so equal rows keep
   * their previous order.
   */
  public static JSONArray sortDomainsList(JSONArray domains,final String sortCol,final Boolean sortOrder){
    List<JSONObject> domainsArrayList = new ArrayList<JSONObject>();
    for (int i = 0; i < domains.length(); i++) {
      domainsArrayList.add(domains.getJSONObject(i));
    }
    Collections.sort(domainsArrayList, new Comparator<JSONObject>() {
      public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
        int compare = 0;
        String valueA = null;
        String valueB = null;
        try {
          if(sortCol.equals("STATUS")){
            valueA = (String) ((JSONObject) jsonObjectA.get(sortCol)).get("valueStr");
            valueB = (String) ((JSONObject) jsonObjectB.get(sortCol)).get("valueStr");
          }else {
            valueA = (String) jsonObjectA.get(sortCol);
            valueB = (String) jsonObjectB.get(sortCol);
          }
            
            valueA = valueA.toLowerCase();
            valueB = valueB.toLowerCase();
          if(sortOrder) {
            compare = valueA.compareTo(valueB);
          }
          else {
            compare = -valueA.compareTo(valueB);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return compare;
      }
    });
    domains = new JSONArray();
    for (int i = 0; i < domainsArrayList.size(); i++) {
      domains.put(domainsArrayList.get(i));
    }
    return domains;
  }
  
  /**
   * Returns the names of the auth object's domains whose action list contains actionId, in the
   * auth object's order, with no default-first reordering.
   */
  public static ArrayList<String> getSelectedDomainList(Long actionId, ADMPAuthObject authObject){
    ArrayList<String> selectedDomainList = new ArrayList<String>();
    ArrayList domainList = authObject.getDomainList();
    for (int i = 0; i < domainList.size(); i++) {
      Properties domainProp = (Properties) domainList.get(i);
      String domainName = (String) domainProp.get("DOMAIN_NAME");
      if (authObject.getActionList(domainName).contains(actionId)) {
        selectedDomainList.add(domainName);
      }
    }
    return selectedDomainList;
  }


}
