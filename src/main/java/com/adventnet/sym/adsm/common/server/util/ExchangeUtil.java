/*
 * Answers questions about Exchange servers, admin groups, mailbox stores and mailbox export
 * requests. It does so by querying persistence tables and the per-domain server cache in
 * DomainInfoCache, which maps version → site → list of server Properties. Server-selection methods
 * scan the sites returned by DomainUtil.getDCSiteList in list order before any other cached site,
 * and return copies of cached entries. getExchType turns version strings into numeric types from
 * 2003 to 2019, and the type checks compare those numbers with 2007. Export-request methods add,
 * update, delete, count and page ADSMExchangeExportStatus rows, and two servlet-facing methods
 * turn a page into request attributes or JSON. Methods that run their own persistence queries
 * catch every Exception, print it and return a default such as 2003, "", null, false or an empty
 * collection.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeUtil 
{
    /**
     * Most queries below build on these four table names, read at call time, so each must match a
     * table holding the columns those queries use.
     */
    public static String EXCHANGE_SERVER_TABLE = "ADSMExchangeServers";
    public static String ADMIN_GROUP_TABLE = "ADSMExchAdminGroups";
    public static String EXCHANGE_OFFLINE_ADDRESSLIST_TABLE = "ADSMExchOfflineAddress";
    public static String MAIL_BOX_STORE_TABLE = "ADSMMailBoxStores";
    /**
     * 30 * 60 * 1000 is evaluated in int arithmetic as 1,800,000 and only then cast to long; the
     * product stays far below Integer.MAX_VALUE, so nothing overflows before the cast.
     */
    public static Long RETRY_INTERVAL = (long)(30 * 60 * 1000);
    
    /**
     * Bundle loaded once when the class initialises; getExportRequestRows and getExportRequests
     * take their own rb parameter, which hides this field inside those methods.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    
    /**
     * The FINE messages below appear only when this logger or its handlers are set to FINE or
     * lower.
     */
    private static Logger log = Logger.getLogger("Exchange");

    /**
     * To check the exchange server type of the resource table.
     *            true - 2003 exchange
     *            false - above 2003 exchange
     */
    public static boolean checkExchange2003()
    {
        // Stays false when the query throws, so a database failure reads the same as finding no
        // matching server.
        Boolean legexch = false;
        try
        {
            Table table = Table.getTable(EXCHANGE_SERVER_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "*"));
            // EXCH_TYPE is compared with 2003 using the operator code 6 passed as is; the result
            // only depends on whether at least one server row satisfies it.
            Criteria crit = new Criteria(Column.getColumn(EXCHANGE_SERVER_TABLE,"EXCH_TYPE"), 2003, 6);    // NO I18N

            selectQuery.setCriteria(crit);
            DataObject dataobj = CommonUtil.getPersistence().get(selectQuery);
            Iterator itr = dataobj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            if(itr.hasNext()){
                legexch = true; 
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return legexch;
    }

    /**
     * A null or empty mailServer gives false without any query. Otherwise the type comes from
     * getExchangeServerType, which falls back to 2003 for servers it cannot find, so an unknown
     * server also gives false.
     */
    public static boolean checkExchange2007(String mailServer)
    {
        boolean isPowershellEnabled = false ;
        if(mailServer!=null && !mailServer.equals("")){
            Integer exchVersion = getExchangeServerType(mailServer);
            isPowershellEnabled = exchVersion>=2007;
        }
        return isPowershellEnabled;
    }
    
    /**
     * Same rule keyed on an admin group legacy DN: getAdminGroupType yields the highest server
     * type in that group or 2003, and only 2007 or above gives true.
     */
    public static boolean checkExchangeGroup2007(String adminGroup)
    {
        boolean isPowershellEnabled = false ;
        if(adminGroup!=null && !adminGroup.equals("")){
            Integer exchVersion = getAdminGroupType(adminGroup);
            isPowershellEnabled = exchVersion>=2007;
        }
        return isPowershellEnabled;
    }
    
    /**
     * Domain-scoped form: only admin group rows whose DOMAIN_NAME equals domainName are considered
     * before the comparison with 2007.
     */
    public static boolean checkExchangeGroup2007(String adminGroup,String domainName)
    {
        boolean isPowershellEnabled = false ;
        if(adminGroup!=null && !adminGroup.equals("")){
            Integer exchVersion = getAdminGroupType(adminGroup, domainName);
            isPowershellEnabled = exchVersion>=2007;
        }
        return isPowershellEnabled;
    }
    
    /**
     * Inner-joins admin groups to their servers on DOMAIN_EXCH_ADMIN_GRP_ID and keeps only the
     * first server row. For example, a group holding a 2010 and a 2016 server yields 2016. A group
     * with no joined server, or any exception, leaves the default 2003.
     */
    public static Integer getAdminGroupType(String adminGroup){
        Integer exchType = 2003;
        try{
            Table table = Table.getTable(ADMIN_GROUP_TABLE);
            Table joinTable = Table.getTable(EXCHANGE_SERVER_TABLE);
            Join join = new Join(table, joinTable, new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"}, new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"}, Join.INNER_JOIN);       // NO I18N
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(ADMIN_GROUP_TABLE,"ADMIN_GRP_LEGACYDN"),adminGroup,QueryConstants.EQUAL);       // NO I18N
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "*"));       // NO I18N
            // Sorting EXCH_TYPE descending is what makes reading just the first row mean the
            // highest type in the group.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "EXCH_TYPE"), false));        // NO I18N 
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iter = dataObj.getRows(EXCHANGE_SERVER_TABLE);
            if(iter.hasNext()){
                Row r = (Row) iter.next();
                exchType = (Integer) r.get("EXCH_TYPE");                    // NO I18N
            }else{
                log.log(Level.FINE,"Exchange Type not found for adminGroup:: "+adminGroup);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return exchType;
    }
    
    /**
     * Reverse lookup: joins servers to admin groups, keeps servers in domainName whose type equals
     * exchType exactly, and returns the legacy DN of the first admin group row; null when nothing
     * matches or the query fails.
     */
    public static String getAdminGroupByType(String domainName,Integer exchType){
        String adminGroupLegacyDN = null;
        try {
            Table table = Table.getTable(EXCHANGE_SERVER_TABLE);
            Table joinTable = Table.getTable(ADMIN_GROUP_TABLE);
            Join join = new Join(table, joinTable, new String[] { "DOMAIN_EXCH_ADMIN_GRP_ID" }, new String[] { "DOMAIN_EXCH_ADMIN_GRP_ID" }, Join.INNER_JOIN);      // NO I18N
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(EXCHANGE_SERVER_TABLE, "EXCH_TYPE"), exchType, QueryConstants.EQUAL);       // NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn(EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));     // NO I18N
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ADMIN_GROUP_TABLE, "*"));      // NO I18N
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iter = dataObj.getRows(ADMIN_GROUP_TABLE);
            if(iter.hasNext()){
                Row r = (Row) iter.next();
                adminGroupLegacyDN = (String) r.get("ADMIN_GRP_LEGACYDN");
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return  adminGroupLegacyDN;
    }
    
    /**
     * Same as the one-argument getAdminGroupType, with the admin group's DOMAIN_NAME also required
     * to equal domainName. The 2003 default applies when no server joins to such a group.
     */
    public static Integer getAdminGroupType(String adminGroup,String domainName){
        Integer exchType = 2003;
        try{
            Table table = Table.getTable(ADMIN_GROUP_TABLE);
            Table joinTable = Table.getTable(EXCHANGE_SERVER_TABLE);
            Join join = new Join(table, joinTable, new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"}, new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"}, Join.INNER_JOIN);       // NO I18N
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(ADMIN_GROUP_TABLE,"ADMIN_GRP_LEGACYDN"),adminGroup,QueryConstants.EQUAL);       // NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn(ADMIN_GROUP_TABLE,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "*"));       // NO I18N
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "EXCH_TYPE"), false));        // NO I18N 
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iter = dataObj.getRows(EXCHANGE_SERVER_TABLE);
            if(iter.hasNext()){
                Row r = (Row) iter.next();
                exchType = (Integer) r.get("EXCH_TYPE");                    // NO I18N
            }else{
                log.log(Level.FINE,"Exchange Type not found for adminGroup:: "+adminGroup+" and Domain:: "+domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return exchType;
    }
    
    /**
     * Fetches admin group and server tables together with a criterion on the server's DOMAIN_NAME
     * and LEGACY_EXCHANGE_DN, then reads ADMIN_GRP_LEGACYDN from the first admin group row; ""
     * when no admin group row comes back.
     */
    public static String getExchangeAdminGroup(String domainName,String msExchServerDN)
    {
        String legacy = "";

        try
        {
            ArrayList list = new ArrayList ();
            list.add(ExchangeUtil.ADMIN_GROUP_TABLE);
            list.add(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            Criteria criteria = new Criteria(Column.getColumn(EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"LEGACY_EXCHANGE_DN"), msExchServerDN ,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(list, criteria);

            if (dataObject.size(ExchangeUtil.ADMIN_GROUP_TABLE) > 0) {
                Row row = dataObject.getRow(ExchangeUtil.ADMIN_GROUP_TABLE);
                // A null ADMIN_GRP_LEGACYDN makes toString throw, and the catch then leaves legacy
                // as "".
                legacy = row.get("ADMIN_GRP_LEGACYDN").toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return legacy;
    }
    
    /**
     * Returns a two-element list of parallel lists: index 0 holds admin group names, index 1 their
     * legacy DNs, entry i of each describing the same group, ordered by name ascending. If
     * anything throws before the final adds, the outer list stays empty, so callers must check its
     * size before reading index 0 or 1.
     */
    public static ArrayList getExchangeAdminGroups(String domainName,Boolean mustHaveServer) {
        ArrayList list = new ArrayList();
        try {
            Table table = Table.getTable(ADMIN_GROUP_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(ADMIN_GROUP_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);       // NO I18N
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ADMIN_GROUP_TABLE, "*"));       // NO I18N
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ADMIN_GROUP_TABLE, "ADMIN_GROUP_NAME"), true));        // NO I18N 
            // With mustHaveServer true, the inner join to the server table drops admin groups that
            // have no server row.
            if(mustHaveServer){
                Join join = new Join(Table.getTable(ADMIN_GROUP_TABLE),Table.getTable(EXCHANGE_SERVER_TABLE),new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"},new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"},Join.INNER_JOIN);
                selectQuery.addJoin(join);
            }
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(ADMIN_GROUP_TABLE);
            ArrayList groupNameList = new ArrayList();
            ArrayList groupDNList = new ArrayList();
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String serverName = (String) r.get("ADMIN_GROUP_NAME");  
                String legacyDN = (String) r.get("ADMIN_GRP_LEGACYDN");
                groupNameList.add(serverName);
                groupDNList.add(legacyDN);
            }
            list.add(groupNameList);
            list.add(groupDNList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    public static ArrayList getExchangeAdminGroups(String domainName) {
        // Convenience form that keeps admin groups even when they have no server.
        return getExchangeAdminGroups(domainName,false);
    }
    
    /**
     * Walks every version and site of the cached server map for domainName and returns a copy of
     * the first entry whose LEGACY_EXCHANGE_DN equals mailServer ignoring case. A null or empty
     * mailServer, or no match, gives an empty Properties.
     */
    public static Properties getExchangeServerProperty(String domainName,String mailServer){
        if(mailServer!=null && !mailServer.equals("")){
            HashMap<String,HashMap<String,ArrayList<Properties>>> versionHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName);
            for(String version : versionHash.keySet()){
                HashMap<String,ArrayList<Properties>> siteHash = versionHash.get(version);
                for(String site:siteHash.keySet()){
                    ArrayList<Properties> serverPropList = siteHash.get(site);
                    for(int i=0;i<serverPropList.size();i++){
                        Properties p = serverPropList.get(i);
                        if(mailServer.equalsIgnoreCase((String)p.get("LEGACY_EXCHANGE_DN"))){
                            // Properties.clone copies the table shallowly, so the caller can add
                            // or remove keys without altering the cached entry, while value
                            // objects stay shared.
                            return (Properties)p.clone();
                        }
                    }
                }
            }
        }
        return new Properties();
    }
    
    /**
     * Resolves a mailbox store DN to the legacy DN of its server in domainName: each store row
     * with that DN leads to one server lookup by id and domain. The loop does not stop on a hit,
     * so with several matching store rows the server found last is returned; "" when none match.
     */
    public static String getMailboxServer(String homeMDB,String domainName){
        String serverName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn(MAIL_BOX_STORE_TABLE, "STORE_DISTINGUISHED_NAME"), homeMDB,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get(MAIL_BOX_STORE_TABLE, crit);
            if (!obj.isEmpty()){
                Iterator it = obj.getRows(MAIL_BOX_STORE_TABLE,crit);
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    Long exchServerId = (Long) r.get("DOMAIN_EXCHANGE_SERVER_ID");
                    Criteria c = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_EXCHANGE_SERVER_ID"),exchServerId ,QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
                    DataObject o = CommonUtil.getPersistence().get(ExchangeUtil.EXCHANGE_SERVER_TABLE,c); 
                    if(!o.isEmpty()){
                        Row row = o.getFirstRow(ExchangeUtil.EXCHANGE_SERVER_TABLE);
                        serverName = (String) row.get("LEGACY_EXCHANGE_DN");  
                    }
                }
            }      
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverName;
    }

    /**
     * Looks a server up by SERVER_NAME inside domainName and returns LEGACY_EXCHANGE_DN from the
     * first row; null when absent or on error.
     */
    public static String getMailboxServerLegacyDn(String serverName,String domainName){
        String serverLegacyDn = null;
        try {
            Criteria c = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "SERVER_NAME"),serverName ,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
            DataObject o = CommonUtil.getPersistence().get(ExchangeUtil.EXCHANGE_SERVER_TABLE,c); 
            if(!o.isEmpty()){
                Row row = o.getFirstRow(ExchangeUtil.EXCHANGE_SERVER_TABLE);
                serverLegacyDn = (String) row.get("LEGACY_EXCHANGE_DN");  
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverLegacyDn;
    }
    
    /**
     * Two-step lookup: every server named serverName in domainName is checked for a store named
     * mailBoxStore. The STORE_DISTINGUISHED_NAME of the last match found is returned; null when no
     * server or store matches.
     */
    public static String getMailboxStoreDn(String mailBoxStore,String serverName,String domainName){
        String storeDN = null;
        try {
            Criteria crit = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "SERVER_NAME"),serverName ,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));        
            DataObject obj = CommonUtil.getPersistence().get(ExchangeUtil.EXCHANGE_SERVER_TABLE,crit);
            if (!obj.isEmpty()){
                Iterator it = obj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE,crit);
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    Long exchServerId = (Long) r.get("DOMAIN_EXCHANGE_SERVER_ID");
                    Criteria c = new Criteria(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE, "DOMAIN_EXCHANGE_SERVER_ID"),exchServerId ,QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE, "STORE_NAME"),mailBoxStore,QueryConstants.EQUAL));
                    DataObject o = CommonUtil.getPersistence().get(ExchangeUtil.MAIL_BOX_STORE_TABLE,c); 
                    if(!o.isEmpty()){
                        Row row = o.getFirstRow(ExchangeUtil.MAIL_BOX_STORE_TABLE);
                        storeDN = (String) row.get("STORE_DISTINGUISHED_NAME");  
                    }
                }
            }     
        }catch(Exception e){
            e.printStackTrace();
        }
        return storeDN;
    }
    
    /**
     * Returns DOMAIN_NAME from the first ADSMDAGDetails row whose DAG_DISTINGUISHED_NAME equals
     * dagDn; "" when there is no such row or the query fails.
     */
    public static String getDomainForDag(String dagDn){
        String domainName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMDAGDetails", "DAG_DISTINGUISHED_NAME"), dagDn,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("ADSMDAGDetails", crit);
            if (!obj.isEmpty()){
                Row r = obj.getFirstRow("ADSMDAGDetails");
                domainName = (String) r.get("DOMAIN_NAME");  
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return domainName;
    }
    
    /**
     * Picks a server of the type matching a version string. Servers in the DC sites are scanned in
     * site-list order, then servers in all other cached sites, and a copy of the first with a
     * non-empty CONNECTION_URI is returned. Without one, a copy of the first server scanned comes
     * back, or an empty Properties when no site map was found.
     */
    public static Properties getExchangeServerDetails(String domainName,String version){
        Properties exchProps = new Properties();
        // getExchType turns, for example, "Version 15.1" into 2016, and the cache is keyed by the
        // decimal string of that number, so the lookup key becomes "2016".
        int exchType = getExchType(version);
        HashMap<String,ArrayList<Properties>> siteHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName).get(String.valueOf(exchType));
        // Only types above 2007 get the fallback; for 2003 or 2007 with no cached entry, siteHash
        // stays null and the method goes straight to returning the empty Properties.
        if(siteHash==null && (exchType>2007)){
            //if it is above 2007, fall back to a version already stored in the cache.
            exchType = getHighestVersion(domainName);
            siteHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName).get(String.valueOf(exchType));
        }
        if(siteHash!=null){
            // exchProps keeps only the first server scanned, so a DC-site server is preferred as
            // fallback over servers from other sites.
            ArrayList<String> siteArray = DomainUtil.getDCSiteList(domainName);
            for(int j=0;j<siteArray.size();j++){
                String site = siteArray.get(j);
                ArrayList<Properties> serversPropList = siteHash.get(site);
                for(int i=0;serversPropList!=null && i<serversPropList.size();i++){
                    Properties prop = serversPropList.get(i);
                    String connectionUri = (String)prop.get("CONNECTION_URI");
                    if(connectionUri!=null && !connectionUri.equals("")){
                        log.log(Level.FINE,"Exchange server found with Connection URI in the "+j+"th DC site");
                        return (Properties)prop.clone();
                    }else{
                        if(exchProps.isEmpty()){
                            exchProps = (Properties)prop.clone();
                        }
                    }
                }
            }
            // This pass covers only sites missing from the DC site list, so no site is scanned
            // twice.
            for(String site : siteHash.keySet()){
                if(!siteArray.contains(site)){
                    ArrayList<Properties> serversPropList = siteHash.get(site);
                    for(int i=0;i<serversPropList.size();i++){
                        Properties prop = serversPropList.get(i);
                        String connectionUri = (String)prop.get("CONNECTION_URI");
                        if(connectionUri!=null && !connectionUri.equals("")){
                            log.log(Level.FINE,"Exchange server found with Connection URI in the "+site+" site");
                            return (Properties)prop.clone();
                        }else{
                            if(exchProps.isEmpty()){
                                exchProps = (Properties)prop.clone();
                            }
                        }
                    }
                }
            }
        }
        log.log(Level.FINE,"Valid exchange servers not found. Going to return first property :: "+exchProps);
        return exchProps;
    }

    /**
     * domainName is lowercased before the cache lookup, so it must not be null; the database form
     * below filters with the name exactly as given.
     */
    public static ArrayList<String> getADSMLoginIdVsExchServerMapping(String domainName, Long loginId)
    {
        ArrayList<String> exchangeDN = DomainInfoCache.getInstance().getLoginIdVsExchServers(domainName.toLowerCase(), loginId);
        return exchangeDN;
    }

    /**
     * Loads the LEGACY_EXCHANGE_DN values mapped to loginId in domainName and orders them by
     * PRIORITY_ID ascending. The ordering comes from an insertion sort driven by the parallel
     * priorities list.
     */
    public static ArrayList<String> getADSMLoginIdVsExchServerMappingsFromDB(String domainName, Long loginId)
    {
        ArrayList<String> exchangeDN = new ArrayList<String>();
        try {
            Criteria criteria = new Criteria(Column .getColumn("ADSMLoginIdVsExchServerMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMLoginIdVsExchServerMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));        // NO I18N
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMLoginIdVsExchServerMapping", criteria);	
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMLoginIdVsExchServerMapping");
                ArrayList<Integer> priorities = new ArrayList<Integer>();
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    // PRIORITY_ID goes through String.valueOf and parseInt, so a missing value
                    // becomes "null" and throws NumberFormatException. The outer catch then
                    // returns the entries sorted so far.
                    int priority = Integer.parseInt(String.valueOf((Object)row.get("PRIORITY_ID")));
                    // entries are kept sorted by ascending priority
                    int pos = 0;
                    // Advancing past equal priorities puts a new entry after all existing ones of
                    // the same priority. For example, priorities read as 3, 1, 3 end as [1, 3, 3],
                    // with the two 3-entries in read order.
                    while (pos < priorities.size() && priorities.get(pos) <= priority) {
                        pos++;
                    }
                    priorities.add(pos, priority);
                    // Inserting at the same pos in both lists keeps exchangeDN aligned with
                    // priorities.
                    exchangeDN.add(pos, (String) row.get("LEGACY_EXCHANGE_DN"));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return exchangeDN;
    }

    /**
     * Chooses a connectable server for one admin group, or for the whole domain when adminGroup is
     * null. For each joined server row, the cached site map of that row's type is scanned, DC
     * sites first, then other sites. A copy of the first server that has a non-empty
     * CONNECTION_URI and passes the login restriction is returned; otherwise the highest-type
     * server scanned is the fallback.
     */
    public static Properties getExchangeServerDetailsForAdminGroup(String domainName, String adminGroup,Long loginId){
        Properties exchProps = new Properties();
        boolean isAllowedExchangeDNAvailable =false;
        // When the login has a mapping, only its first entry counts below; an empty list lets any
        // server with a connection URI qualify.
        ArrayList<String> allowedExchangeDN = getADSMLoginIdVsExchServerMapping(domainName, loginId);
        if (allowedExchangeDN.size() > 0) {
            isAllowedExchangeDNAvailable = true;
        }
        try {
            Table table = Table.getTable(ADMIN_GROUP_TABLE);
            Table joinTable = Table.getTable(EXCHANGE_SERVER_TABLE);
            Join join = new Join(table, joinTable, new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"}, new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"},  Join.INNER_JOIN);       // NO I18N
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(ADMIN_GROUP_TABLE,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);       // NO I18N
            if(adminGroup!=null){
                criteria = criteria.and(new Criteria(Column.getColumn(ADMIN_GROUP_TABLE,"ADMIN_GRP_LEGACYDN"),adminGroup,QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "*"));       // NO I18N
            // Rows come out with higher EXCH_TYPE first, so a connectable server of a higher type
            // is found before one of a lower type.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(EXCHANGE_SERVER_TABLE, "EXCH_TYPE"), false));        // NO I18N 
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iter = dataObj.getRows(EXCHANGE_SERVER_TABLE);
            ArrayList<String> siteArray = DomainUtil.getDCSiteList(domainName);
            while(iter.hasNext()){
                Row r = (Row) iter.next();
                String exchType = String.valueOf((Object)r.get("EXCH_TYPE"));               // NO I18N
                // The cache is keyed by the row's EXCH_TYPE as a string, so several rows of one
                // type rescan the same site map. A type with no cached map leaves siteHash null;
                // the exception that follows is caught, and whatever fallback was collected is
                // returned.
                HashMap<String,ArrayList<Properties>> siteHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName).get(exchType);
                for(int j=0;j<siteArray.size();j++){
                    String site = siteArray.get(j);
                    ArrayList<Properties> serverPropList = siteHash.get(site);
                    for(int i=0;serverPropList!=null && i<serverPropList.size();i++){
                        Properties props = serverPropList.get(i);
                        String connectionUri = (String)props.get("CONNECTION_URI");
                        if(connectionUri!=null && !connectionUri.equals("")){
                            boolean exchangeFound = false;
                            if(!isAllowedExchangeDNAvailable) {
                                exchangeFound = true;
                            }
                            else {
                                String legacyDn = (String) props.get("LEGACY_EXCHANGE_DN");
                                // Only the highest-priority allowed DN is compared, ignoring case,
                                // so lower-priority entries never qualify a server here.
                                if(allowedExchangeDN.get(0).equalsIgnoreCase(legacyDn)) {
                                    exchangeFound = true;
                                }
                            }
                            if(exchangeFound) {
                                log.log(Level.FINE,"Exchange server found with Connection URI in the "+j+"th DC site");
                                return (Properties)props.clone();
                            }
                        }
                        // A server with no connection URI, or one rejected by the login check, can
                        // still become the fallback. It replaces the current one only with a
                        // strictly higher EXCH_TYPE, so among equal types the first scanned is
                        // kept.
                        if(exchProps.isEmpty()) {
                            exchProps = (Properties)props.clone();
                        }else if(((Integer)exchProps.get("EXCH_TYPE"))<(Integer)props.get("EXCH_TYPE")){
                            exchProps = (Properties)props.clone();
                        }
                    }
                }
                // For each type, sites outside the DC list are scanned after all DC sites, but
                // before any site of the next, lower type.
                for(String site : siteHash.keySet()){
                    if(!siteArray.contains(site)){
                        ArrayList<Properties> serverPropList = siteHash.get(site);
                        for(int i=0;serverPropList!=null && i<serverPropList.size();i++){
                            Properties props = serverPropList.get(i);
                            String connectionUri = (String)props.get("CONNECTION_URI");
                            if(connectionUri!=null && !connectionUri.equals("")){
                                boolean exchangeFound = false;
                                if (!isAllowedExchangeDNAvailable) {
                                    exchangeFound = true;
                                }
                                else {
                                    String legacyDn = (String) props.get("LEGACY_EXCHANGE_DN");
                                    if (allowedExchangeDN.get(0).equalsIgnoreCase(legacyDn)) {
                                        exchangeFound = true;
                                    }
                                }
                                if(exchangeFound) {
                                    log.log(Level.FINE, "Exchange server found with Connection URI in the " + site + " site");
                                    return (Properties) props.clone();
                                }
                            }
                            if(exchProps.isEmpty()){
                                exchProps = (Properties)props.clone();
                            }else if(((Integer)exchProps.get("EXCH_TYPE"))<(Integer)props.get("EXCH_TYPE")){
                                exchProps = (Properties)props.clone();
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        log.log(Level.FINE,"Valid exchange servers not found. Going to return first property :: "+exchProps);
        return exchProps;
    }

    /**
     * Returns EXCH_TYPE of the server whose legacy DN is mailServer, defaulting to 2003. A name
     * not stored but starting with "auto__" is the placeholder built by fillExchangeProps;
     * substring(6) strips those six characters, so "auto__corp" asks the cache about domain
     * "corp".
     */
    public static Integer getExchangeServerType(String mailServer) {
        Integer exchType = 2003;
        try {
            Table table = Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "LEGACY_EXCHANGE_DN"), mailServer, QueryConstants.EQUAL);       // NO I18N
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_EXCHANGE_SERVER_ID"));       // NO I18N
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "EXCH_TYPE"));       // NO I18N
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            if (it.hasNext()) {
                Row r = (Row) it.next();
                exchType = (Integer) r.get("EXCH_TYPE");       // NO I18N      
            }else{
                if(mailServer.startsWith("auto__")){                 // NO I18N
                    Hashtable mailServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(mailServer.substring(6));
                    // The cached entry's type replaces the default only when it is present;
                    // otherwise 2003 stands.
                    if(mailServerDet.get("EXCH_TYPE")!=null){
                        exchType = (Integer) mailServerDet.get("EXCH_TYPE");
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return exchType;
    }

    /**
     * Maps three exact numbers to the "Version N" strings that getExchType and isPowershellEnabled
     * recognise; any other value gives "". versionNumber is unboxed for each comparison, so it
     * must not be null.
     */
    public static String getExchangeVersion(Long versionNumber){
        String exchVersion = "";
        if(versionNumber==4535486012416l){
            exchVersion = "Version 8";
        }else if(versionNumber==44220983382016l){
            exchVersion = "Version 14";
        }else if(versionNumber==88218628259840l){
            exchVersion = "Version 15";
        }
        return exchVersion;
    }

    /**
     * Parses the first key the version map's key set iterates and returns it, or 0 when the map is
     * empty. There is no try block, so a non-numeric key throws NumberFormatException to the
     * caller.
     */
    private static Integer getHighestVersion(String domainName) {
        HashMap<String,HashMap<String,ArrayList<Properties>>> versionHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName);
        Set<String> versions = versionHash.keySet();
        for(Iterator iterator=versions.iterator();iterator.hasNext();){
            String version= (String)iterator.next();
            return Integer.parseInt(version);
        }
        return 0;
    }

    /**
     * Prefix match: "Version 8" gives 2007, "Version 14" gives 2010, "Version 15.1" 2016, "Version
     * 15.2" 2019, any other "Version 15", such as "Version 15.0", gives 2013, and anything else
     * 2003. exchVersion must not be null.
     */
    public static Integer getExchType(String exchVersion)
    {
        Integer type = 2003;
        if(exchVersion.startsWith("Version 8")){
            type = 2007;
        }else if(exchVersion.startsWith("Version 14")){
            type = 2010;
        }else if(exchVersion.startsWith("Version 15")){
            // The 15.1 and 15.2 checks sit inside the wider "Version 15" branch so that they are
            // tried before the 2013 default for that major number.
            if(exchVersion.startsWith("Version 15.1")){
                type = 2016;
            }
            else if(exchVersion.startsWith("Version 15.2")){
                type = 2019;
            }
            else{
                type = 2013;
            }
        }
        return type;
    }
    
    public static ArrayList getPSExchangeServers(String domainName) {
        // Keeps only servers whose EXCH_TYPE is 2007 or higher and leaves the query itself to
        // ExchangeHandler.getExchangeServers.
        Criteria crit = new Criteria(Column.getColumn(EXCHANGE_SERVER_TABLE, "EXCH_TYPE"),2007,QueryConstants.GREATER_EQUAL);       // NO I18N
        return ExchangeHandler.getExchangeServers(domainName,crit);
    }

    /**
     * Accepts exactly the prefixes for which getExchType returns 2007 or more, so for any non-null
     * string this is true when getExchType(exchVersion) >= 2007.
     */
    public static boolean isPowershellEnabled(String exchVersion){
        boolean chk = false;
        if(exchVersion.startsWith("Version 8") || exchVersion.startsWith("Version 14") || exchVersion.startsWith("Version 15")){
            chk = true;
        }
        return chk;
    }
    
    /**
     * Same store-to-server walk as getMailboxServer, but returns the server's EXCH_TYPE; with
     * several matching store rows the server found last wins, and 2003 is returned when nothing
     * matches.
     */
    public static Integer getMailboxStoreType(String homeMDB,String domainName){
        Integer exchType = 2003;
        try {
            Criteria crit = new Criteria(Column.getColumn(MAIL_BOX_STORE_TABLE, "STORE_DISTINGUISHED_NAME"), homeMDB,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get(MAIL_BOX_STORE_TABLE, crit);
            if (!obj.isEmpty()){
                Iterator it = obj.getRows(MAIL_BOX_STORE_TABLE,crit);
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    Long exchServerId = (Long) r.get("DOMAIN_EXCHANGE_SERVER_ID");
                    Criteria c = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_EXCHANGE_SERVER_ID"),exchServerId ,QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
                    DataObject o = CommonUtil.getPersistence().get(ExchangeUtil.EXCHANGE_SERVER_TABLE,c); 
                    if(!o.isEmpty()){
                        Row row = o.getFirstRow(ExchangeUtil.EXCHANGE_SERVER_TABLE);
                        exchType = (Integer) row.get("EXCH_TYPE");
                    }
                }
            }      
        }catch(Exception e){
            e.printStackTrace();
        }
        return exchType;
    }

    /**
     * Chooses the domain's automatic server from the cache. DC sites are visited in list order,
     * each checked across all cached versions, then sites outside the list; the first server
     * flagged AUTOMATIC_PROVISIONING wins. With no flagged server, the highest-type server seen is
     * used, and an empty Hashtable comes back when the cache is null or empty.
     */
    public static Hashtable getAutoMailServerForDomain(String domainName)
    {
        HashMap<String,HashMap<String,ArrayList<Properties>>> versionHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName);
        Properties firstProp = new Properties();
        if(versionHash!=null && !versionHash.isEmpty()){
            ArrayList<String> siteArray = DomainUtil.getDCSiteList(domainName);
            for(int i=0;i<siteArray.size();i++){
                String site = siteArray.get(i);
                for(String version : versionHash.keySet()){
                    HashMap<String,ArrayList<Properties>> siteHash = versionHash.get(version);
                    ArrayList serverPropList = siteHash.get(site);
                    for(int j=0;serverPropList!=null && j<serverPropList.size();j++){
                        Properties exchProps = (Properties)serverPropList.get(j);
                        // The flag is cast and unboxed with no try block, so every cached server
                        // entry needs a Boolean AUTOMATIC_PROVISIONING value; a missing one throws
                        // to the caller.
                        if((Boolean)exchProps.get("AUTOMATIC_PROVISIONING")){
                            log.log(Level.FINE,"Exchange server found in the "+i+"th domain controllers site.");
                            return fillExchangeProps(exchProps,domainName);
                        }
                        // Only a strictly greater EXCH_TYPE replaces the candidate, so the first
                        // server of the highest type in scan order is kept.
                        if(firstProp.isEmpty()){
                            firstProp = (Properties)exchProps.clone();
                        }else if(((Integer)exchProps.get("EXCH_TYPE"))>((Integer)firstProp.get("EXCH_TYPE"))){
                            firstProp = (Properties)exchProps.clone();
                        }
                    }
                }
            }
            log.log(Level.FINE,"No Exchange servers found with automatic provisioning in the domain controllers site.");
            for(String version : versionHash.keySet()){
                HashMap<String,ArrayList<Properties>> siteHash = versionHash.get(version);
                for(String site:siteHash.keySet()){
                    if(!siteArray.contains(site)){
                        ArrayList serverPropList = siteHash.get(site);
                        for(int j=0;serverPropList!=null && j<serverPropList.size();j++){
                            Properties exchProps = (Properties)serverPropList.get(j);
                            if((Boolean)exchProps.get("AUTOMATIC_PROVISIONING")){
                                log.log(Level.FINE,"Exchange server found in the "+site+" site.");
                                return fillExchangeProps(exchProps,domainName);
                            }
                            if(firstProp.isEmpty()){
                                firstProp = (Properties)exchProps.clone();
                            }else if(((Integer)exchProps.get("EXCH_TYPE"))>((Integer)firstProp.get("EXCH_TYPE"))){
                                firstProp = (Properties)exchProps.clone();
                            }
                        }
                    }
                }
            }
            // firstProp is still empty only when no cached site held any server, and then the
            // empty Hashtable below is returned.
            if(!firstProp.isEmpty()){
                log.log(Level.FINE,"No Severs found with Automatic Provisioing. So returning higher version server.");
                return fillExchangeProps(firstProp,domainName);
            }
        }
        return new Hashtable();
    }

    /**
     * Builds the placeholder entry: SERVER_DN is "auto__" plus the domain name, the form
     * getExchangeServerType recognises, alongside the chosen server's legacy DN, type and version.
     * Hashtable rejects null values, so domainName and each of those properties must be set, or
     * put throws NullPointerException to the caller.
     */
    private static Hashtable fillExchangeProps(Properties exchProps,String domainName) {
        Hashtable mailServerDet = new Hashtable();
        String legacyDN = (String)exchProps.get("LEGACY_EXCHANGE_DN");
        Integer exchType = (Integer)exchProps.get("EXCH_TYPE");
        String exchVersion = (String)exchProps.get("VERSION");
        mailServerDet.put("DOMAIN_NAME",domainName);
        mailServerDet.put("SERVER_DN","auto__"+domainName);                             // NO I18N
        mailServerDet.put("LEGACY_EXCHANGE_DN",legacyDN);                               // NO I18N
        mailServerDet.put("EXCH_TYPE",exchType);                                        // NO I18N
        mailServerDet.put("EXCH_VERSION",exchVersion);
        return mailServerDet;
    }
    /**
     * Copies every key of exportProps into one new ADSMExchangeExportStatus row and inserts it.
     * Each key must be a column of that table, and any failure is only printed, so the caller gets
     * no signal that nothing was added.
     */
    public static void fillExchExportDetails(Properties exportProps) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSMExchangeExportStatus");
            for(Iterator itr = exportProps.keySet().iterator();itr.hasNext();)
            {
                String key = (String) itr.next();
                r.set(key, exportProps.get(key));
            }
            dataObject.addRow(r);
            CommonUtil.getPersistence().add(dataObject);
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static DataObject getExportDetails(int status,int queryConst){
        // Wraps the single status in a one-element array for the overload below.
        int statusArr[] = {status};
        return getExportDetails(statusArr, queryConst);
    }
    
    /**
     * Builds one STATUS criterion per array element with the same operator and joins them with
     * AND. For example, statuses {1, 3} with a not-equal operator select rows whose STATUS is
     * neither 1 nor 3. Returns null when the query throws.
     */
    public static DataObject getExportDetails(int statusArr[],int queryConst){
        DataObject exportDetailsDO = null;
        try {
            Criteria cri = null;
            for(int i=0;i<statusArr.length;i++){
                if(cri == null){
                    cri = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "STATUS"), statusArr[i], queryConst);
                }else{
                    cri = cri.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "STATUS"), statusArr[i], queryConst));
                }
            }
            exportDetailsDO = CommonUtil.getPersistence().get("ADSMExchangeExportStatus", cri);
        }catch(Exception e){
            e.printStackTrace();
        }
        return exportDetailsDO;
    }

    /**
     * Sets STATUS on the first export row whose REQUEST_NAME matches and writes it back. With no
     * match nothing changes, and further rows with the same name are left untouched.
     */
    public static void updateExportStatus(String requestName,int status){
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_NAME"), requestName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExchangeExportStatus", cri);
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("ADSMExchangeExportStatus");
                r.set("STATUS", status);
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }  

    /**
     * Removes the export-status rows whose DOMAIN_NAME equals domainName; errors are printed and
     * otherwise ignored.
     */
    public static void deleteDomainExportStatusEntries(String domainName)
    {
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(cri);
            
        } 
        catch (Exception ex) {
             ex.printStackTrace();   
        }
    }
    /**
     * Finds the baseTableName row with the given DISTINGUISHED_NAME, left-joins its
     * ADSMProxyExchangeDetails row on OBJECT_GUID and returns the part of EMAIL_PROXY_ADDRESSES
     * between the first and second colon. For example, "prefix:value" gives "value" and "a:b:c"
     * gives "b". baseTableName must name a table with DISTINGUISHED_NAME and OBJECT_GUID columns.
     */
    public static String getProxyAddressFromDN(String dn,String baseTableName)
    {
        String proxyAddress = "";
        try
        {
            Table baseTable = Table.getTable(baseTableName);
            Table joinTable = Table.getTable("ADSMProxyExchangeDetails");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);         // NO I18N
            sq.addJoin(join);
            Criteria c = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL);        // NO I18N
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn("ADSMProxyExchangeDetails", "*"));

            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if(dataObject != null && !dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("ADSMProxyExchangeDetails");
                proxyAddress = (String)r.get("EMAIL_PROXY_ADDRESSES");
                // With no colon, split returns one element and index 1 throws; the catch then
                // leaves proxyAddress holding the whole unsplit value rather than "".
                proxyAddress = proxyAddress.split(":")[1];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return proxyAddress;
    }
    /**
     * Return the count of ExportMailbox request created by users under domains ownership
     * @param domainList
     * @return
     */
    public static int getExportRequestCount(ArrayList domainList)
    {
        // Null criteria makes the two-argument form count ADSMBackgroundTaskQueue rows whose
        // DOMAIN_NAME is in domainList.
        return getExportRequestCount(domainList, null);
    }
    /**
     * Counts rows with a COUNT(*) query on a connection taken from RelationalAPI. Without criteria
     * it counts ADSMBackgroundTaskQueue rows in the listed domains. With criteria, that criterion
     * replaces the domain filter and ADSMExchangeExportStatus is counted, so it must refer to that
     * table. A null or empty domainList returns 0 without querying, even when criteria is given.
     */
    public static int getExportRequestCount(ArrayList domainList,Criteria criteria)
    {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            if (domainList != null && !domainList.isEmpty()) {
                // domainList.toArray() feeds an IN criterion; two domains d1 and d2 give
                // DOMAIN_NAME IN (d1, d2).
                Criteria cri = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN);
                if(criteria!=null){
                    cri = criteria;
                }
                SelectQuery sq = new SelectQueryImpl(Table.getTable(criteria != null ? "ADSMExchangeExportStatus" : "ADSMBackgroundTaskQueue"));
                Column col = Column.getColumn(null, "*").count();
                
                sq.setCriteria(cri);
                sq.addSelectColumn(col);
                
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                
                dataSet = relAPI.executeQuery(sq, connection);
                while (dataSet.next()) {
                    // The count arrives as the first column of the single result row; the loop
                    // keeps the last value read and casts it to Integer.
                    count = (Integer)dataSet.getValue(1);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // This method opens the connection itself, so the finally block closes the data set
            // and connection on success and on failure alike.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
    /**
     * Retrieve list of ExportMailbox request created by logged in user
     * @param request
     * @param loginId
     * @param rb
     */
    public static void getExportRequestRows(HttpServletRequest request, Long loginId, AdventNetResourceBundle rb) 
    {
        try {
            // getString and getBoolean throw when "searchString", "searchColumn", "sortColumn" or
            // "sortOrder" is missing. That aborts the method before any request attribute is set.
            JSONObject inputParams = new JSONObject(request.getParameter("inputParams"));       // NO I18N
            String searchString = inputParams.getString("searchString");                        // NO I18N
            String searchColumn = inputParams.getString("searchColumn");                        // NO I18N
            String sortColumn = inputParams.getString("sortColumn");                            // NO I18N
            Boolean isAscDesc = inputParams.getBoolean("sortOrder");                            // NO I18N
            
            Integer startIndex = 1;
            // Page size starts from the range saved for this login under "ExportMailboxRequests",
            // and startIndex starts at 1.
            Integer range = NavigateRangeUtil.getDefaultRange("ExportMailboxRequests", loginId);       // NO I18N
            
            ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
            
            // When pageNavigation is sent, its startIndex is used, and a range differing from the
            // saved one is stored as the new default before querying.
            if(inputParams.has("pageNavigation")){
                JSONObject pageNavigate =(JSONObject) inputParams.get("pageNavigation");    // NO I18N
                startIndex = (Integer) pageNavigate.get("startIndex");      // NO I18N
                Integer newRange = (Integer) pageNavigate.get("range");     // NO I18N
                if(!newRange.equals(range)){                                // NO I18N
                    NavigateRangeUtil.setDefaultRange("ExportMailboxRequests", newRange, loginId);      // NO I18N
                    range = newRange;                                       // NO I18N
                }
            }
            
            // Rows are limited to the domains returned for this login. The same criterion, search
            // included, is reused for the total count, so the count reflects the filtered rows
            // across all pages.
            Criteria cri = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN);          // NO I18N
            if(searchString != null && !searchString.isEmpty()){
                // searchColumn and sortColumn pass through getExportStatusColumn, so only column
                // names defined for ADSMExchangeExportStatus reach the query; any other name
                // throws and nothing is set on the request.
                cri = cri.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", getExportStatusColumn(searchColumn)), searchString, QueryConstants.CONTAINS));     // NO I18N
            }
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMExchangeExportStatus"));// NO I18N
            Column col = Column.getColumn(null,"*");
            
            sq.setCriteria(cri);
            sq.addSelectColumn(col);
            
            // The Range limits the result to range rows beginning at startIndex, giving one page.
            sq.setRange(new Range(startIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMExchangeExportStatus", getExportStatusColumn(sortColumn)), isAscDesc));  // NO I18N
            DataObject exportDO = CommonUtil.getPersistence().get(sq);
            Iterator<Row> rowItr = exportDO.getRows("ADSMExchangeExportStatus");    // NO I18N
            
            ArrayList exportRequestList = new ArrayList();
            while(rowItr.hasNext())
            {
                Row r = rowItr.next();
                // Each row becomes a positional list: user name taken from the DN, domain,
                // creation time and file path. A map follows holding STATUS and, under the key
                // COMPLETED, the COMPLETION_STATUS value.
                ArrayList rowList = new ArrayList();
                String dn = (String)r.get("DISTINGUISHED_NAME");        // NO I18N
                String userName = StrUtil.getNameFromDN(dn);
                rowList.add(userName);
                rowList.add(r.get("DOMAIN_NAME"));                      // NO I18N
                rowList.add(r.get("CREATION_TIME"));                    // NO I18N
                rowList.add(r.get("FILE_PATH"));                        // NO I18N
                HashMap statusMap = new HashMap();
                statusMap.put("STATUS", r.get("STATUS"));                       //  NO I18N
                statusMap.put("COMPLETED", r.get("COMPLETION_STATUS"));         // NO I18N
                rowList.add(statusMap);
                exportRequestList.add(rowList);
            }
            // Both attributes are set only after every row was built, so an exception anywhere
            // above leaves the request without "count" and "exportRequests".
            request.setAttribute("count", getExportRequestCount(domainList,cri)); // NO I18N
            request.setAttribute("exportRequests", exportRequestList);  // NO I18N
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns columnName unchanged only when the ADSMExchangeExportStatus table definition lists
     * it; a null name, a missing definition or an unlisted name throws IllegalArgumentException.
     */
    private static String getExportStatusColumn(String columnName) throws Exception
    {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("ADSMExchangeExportStatus");     // NO I18N
        if (columnName == null || tableDef == null || !tableDef.getColumnNames().contains(columnName)) {
            throw new IllegalArgumentException("Unknown column: " + columnName);     // NO I18N
        }
        return columnName;
    }

    public static JSONObject getExportRequests(HttpServletRequest request, Long loginId, AdventNetResourceBundle rb) throws Exception 
    {
        JSONObject responseObj = new JSONObject();
        try {
            // JSON form of the listing: it reads the "params" parameter, always sorts by
            // DOMAIN_NAME ascending and searches only DISTINGUISHED_NAME. Missing keys such as
            // "searchText" or "pageNavigation" throw, and the catch returns the still-empty
            // responseObj.
            JSONObject inputParams = new JSONObject(request.getParameter("params"));       // NO I18N
            String searchString = inputParams.getString("searchText");                        // NO I18N
            
            JSONObject pageNavigate =(JSONObject) inputParams.get("pageNavigation");    // NO I18N
            Integer startIndex = (Integer) pageNavigate.get("startIndex");      // NO I18N
            Integer range = (Integer) pageNavigate.get("range");     // NO I18N
            // The range is saved as the login's default only when isNavigate is true; the query
            // uses the sent range either way.
            if((Boolean) pageNavigate.get("isNavigate")){                                // NO I18N
                NavigateRangeUtil.setDefaultRange("ExportMailboxRequests", range, loginId);      // NO I18N
            }
            
            ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
            
            Criteria cri = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN);          // NO I18N
            if(searchString != null && !searchString.isEmpty()){
                cri = cri.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DISTINGUISHED_NAME"), searchString, QueryConstants.CONTAINS));     // NO I18N
            }
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMExchangeExportStatus"));// NO I18N
            Column col = Column.getColumn(null,"*");
            
            sq.setCriteria(cri);
            sq.addSelectColumn(col);
            
            sq.setRange(new Range(startIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMExchangeExportStatus", "DOMAIN_NAME"), true));  // NO I18N
            DataObject exportDO = CommonUtil.getPersistence().get(sq);
            Iterator<Row> rowItr = exportDO.getRows("ADSMExchangeExportStatus");    // NO I18N
            
            JSONArray exportRequestList = new JSONArray();
            while(rowItr.hasNext())
            {
                Row r = rowItr.next();
                JSONObject rowList = new JSONObject();
                String dn = (String)r.get("DISTINGUISHED_NAME");        // NO I18N
                String userName = StrUtil.getNameFromDN(dn);
                rowList.put("DISTINGUISHED_NAME", userName);
                rowList.put("DOMAIN_NAME", (Object)r.get("DOMAIN_NAME"));                      // NO I18N
                rowList.put("CREATION_TIME", (Object)r.get("CREATION_TIME"));                    // NO I18N
                rowList.put("FILE_PATH", (Object)r.get("FILE_PATH"));                        // NO I18N
                
                // STATUS 1 gives the completed label and no percentage. 2 gives an empty string, 3
                // the queued label and any other value the suspended label, each with
                // STATUS_PERCENTAGE from COMPLETION_STATUS. A null STATUS throws on equals and
                // ends the loop through the catch.
                Integer status = (Integer)r.get("STATUS");
                if(status.equals(1)){                       //  NO I18N
                    rowList.put("STATUS", rb.getString("admp.admin.export_mailbox.status.completed")); // NO I18N
                } else {
                    rowList.put("STATUS", status.equals(2) ? "" : (status.equals(3) ? rb.getString("admp.admin.export_mailbox.status.queued") : rb.getString("admp.admin.export_mailbox.status.suspended"))); // NO I18N
                    rowList.put("STATUS_PERCENTAGE", (Object)r.get("COMPLETION_STATUS"));         // NO I18N
                }
                
                exportRequestList.put(rowList);
            }
            // The count uses the search-filtered criterion without the page range, so it is the
            // total number of matching requests, not the size of this page.
            responseObj.put("count", getExportRequestCount(domainList,cri)); // NO I18N
            responseObj.put("exportRequests", exportRequestList);  // NO I18N
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }
}
