/*
 * Finds msRTCSIP pool services in a domain's directory, stores one row per service in the
 * ADSMLCSServers table, and answers lookups against those rows. addLCSServers is the only writer.
 * It searches three naming contexts for pools, then searches each pool for its services, and
 * records each new service DN together with the forest ID and the pool's name, version and DNS
 * host name. Most lookups query the table directly. The version checks near the end instead read
 * through DomainInfoCache, which addLCSServers resets at its start. Exceptions are caught inside
 * the methods and printed, and the lookups then return an empty or partial collection, null, false
 * or zero.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class LCSServerHandler {
    /**
      * LCSServer Table 
      */
    private static String LCS_SERVER_TABLE = "ADSMLCSServers";
    /**
      * This method is used to add info about lcs server
      * @param domainName name of the domain
      * @param loginId loginId
     */
    public static void addLCSServers(String domainName,Long loginId){
        // Delegates with deleteAndUpdate false, so no stored rows are deleted and only services
        // whose DN is not yet stored are added.
        addLCSServers(domainName,loginId,false);    
    }
    /**
      * This method is used to add info about lcs server
      * @param domainName name of the domain
      * @param loginId loginId
      * @param deleteAndUpdate set to true when domain is updates
     */
    public static  void addLCSServers(String domainName,Long loginId,boolean deleteAndUpdate){
        try{
            // The cache is reset before any directory or database work, so the reset still happens
            // when a later step throws and the method ends in the catch.
            DomainInfoCache.getInstance().resetLcsServerDetails();
            // Collects the new rows in memory; nothing is written until the single add after all
            // three searches.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
            Properties forestProp    = ForestHandler.getForestDetails(domainName);
            // If getForestDetails returns null, this line throws and the refresh ends in the catch
            // with nothing written.
            Long forestID            = (Long)forestProp.get("FOREST_ID");

            ArrayList lcsPoolAttributes = new ArrayList();    
            lcsPoolAttributes.add("name");
            lcsPoolAttributes.add("distinguishedName");
            lcsPoolAttributes.add("msRTCSIP-PoolVersion");
            lcsPoolAttributes.add("dNSHostName");
            //pools are searched under the root and child System containers and the configuration container
            System.out.println("Getting LCS pools...");
            String systemDNRoot = "CN=System,"+domainDetails.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");
            String systemDNChild = "CN=System,"+domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
            // The search bases are, in order, the root domain's System container, this domain's
            // System container and the configuration naming context. When the root and default
            // contexts are the same, the first two bases coincide, and the duplicate check below
            // keeps a service from being added twice.
            String[] systemDN = {systemDNRoot,systemDNChild,domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT")};
            boolean deleteForest = false;
            for(int n=0;n<systemDN.length;n++)
            { 
                // Each result entry is read as a Properties of the requested attributes, and the
                // filter selects only msRTCSIP-Pool objects.
                ArrayList poolList = ADHandler.getObjectsWithOutListener(domainDetails,systemDN[n],lcsPoolAttributes,"(objectCategory=msRTCSIP-Pool)");
                System.out.println("Pools in :"+systemDN[n] +" PoolList="+poolList);    
                for(int i=0;i<poolList.size();i++){
                    Properties pool = (Properties)poolList.get(i);
                    String poolName         = StrUtil.getString(pool,"name");
                    String poolDN           = StrUtil.getString(pool,"distinguishedName");
                    String poolVersion      = StrUtil.getString(pool,"msRTCSIP-PoolVersion");
                    String dNSHostName      = StrUtil.getString(pool,"dNSHostName");     
                    ArrayList lcServiceAttributes = new ArrayList();    
                    lcServiceAttributes.add("name");
                    lcServiceAttributes.add("distinguishedName");
                    // Services are searched under the pool's own DN, and each service row takes
                    // the pool's name, version and host name rather than its own.
                    ArrayList lcServiceList = ADHandler.getObjectsWithOutListener(domainDetails,poolDN,lcServiceAttributes,"(objectCategory=msRTCSIP-PoolService)");
                    // When a pool with services is found, the forest's stored rows are marked
                    // for deletion; they are deleted just before the new rows are written.
                    if(deleteAndUpdate && lcServiceList.size()>0)
                    {
                        // Once set, this flag stays set for the rest of the run. Services examined
                        // after this point are checked against stored rows with the extra
                        // FOREST_ID condition, while those examined earlier were not.
                        deleteForest = true;
                    }
                    for(int k=0;k<lcServiceList.size();k++)
                    {
                        Properties lcService = (Properties)lcServiceList.get(k);
                        StrUtil.getString(lcService,"name");
                        String  lcServiceDN = StrUtil.getString(lcService,"distinguishedName");
                        System.out.println("Distinguished name::"+lcServiceDN);
                        Column colum        = Column.getColumn(LCS_SERVER_TABLE, "SERVER_DISTINGUISHED_NAME");
                        // criter matches rows already collected in dataObj during this run, while
                        // storedCriter matches rows already in the database.
                        Criteria criter     = new Criteria(colum, lcServiceDN, 0);
                        Criteria storedCriter = new Criteria(colum, lcServiceDN, 0);
                        if(deleteForest)
                        {
                            // Adds a FOREST_ID condition with comparison code 1 to the stored
                            // lookup only. The deletion below selects the forest's rows with code
                            // 0.
                            storedCriter = storedCriter.and(new Criteria(Column.getColumn(LCS_SERVER_TABLE, "FOREST_ID"), forestID, 1));
                        }
                        DataObject newDataObj = CommonUtil.getPersistence().get(LCS_SERVER_TABLE,storedCriter); 
                        Iterator it = dataObj.getRows(LCS_SERVER_TABLE,criter); 
                        // A row is added only when neither the database nor this run's collected
                        // rows hold the DN. For example, a service found under both System
                        // containers gets one row, built from the first base searched.
                        if(newDataObj.isEmpty() && !it.hasNext())
                        {
                            Row r = new Row(LCS_SERVER_TABLE);
                            r.set("FOREST_ID",forestID);
                            r.set("SERVER_NAME",poolName);
                            r.set("SERVER_DISTINGUISHED_NAME",lcServiceDN);
                            r.set("POOL_VERSION",poolVersion);
                            r.set("DNS_HOST_NAME",dNSHostName);
                            dataObj.addRow(r);
                        }
                    }
                }
            }
            // The forest's rows are deleted before the add, so the rows collected above are not
            // removed along with them.
            if(deleteForest)
            {
                Column column = Column.getColumn(LCS_SERVER_TABLE, "FOREST_ID");
                Criteria criteria = new Criteria(column, forestID, 0); 
                CommonUtil.getPersistence().delete(criteria);
            }
            // Skips the write when no new service was found.
            if(!dataObj.isEmpty())
                CommonUtil.getPersistence().add(dataObj);
        }catch(Exception e){
            e.printStackTrace();
        }    
    }

    /**
     * This method is used to get LCS servers
     * @param domainName domain name
     * @return ArrayList list of lcs servers
     */
    public static ArrayList getLCSServers(String domainName){
        // If an exception occurs before the two inner lists are appended, the list stays empty, so
        // callers can receive either zero or two elements.
        ArrayList list = new ArrayList();
        try{
            Properties forestProp = ForestHandler.getForestDetails(domainName); 
            Long           forestID  = (Long)forestProp.get("FOREST_ID");
            // FOREST_ID is compared with code 0 and each of the four POOL_VERSION strings with
            // code 1, all joined with and.
            Criteria crit        = new Criteria(Column.getColumn(LCS_SERVER_TABLE,"FOREST_ID"),forestID,0);
            crit = crit.and(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"327680",1));
            crit = crit.and(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"393216",1));
            crit = crit.and(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"458752",1));
            crit = crit.and(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"524288",1));
            Table table = Table.getTable(LCS_SERVER_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(LCS_SERVER_TABLE,"DOMAIN_LCS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(LCS_SERVER_TABLE,"SERVER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(LCS_SERVER_TABLE,"SERVER_DISTINGUISHED_NAME"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(LCS_SERVER_TABLE,"SERVER_NAME"),true));
            selectQuery.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(LCS_SERVER_TABLE);
            ArrayList serverNameList = new ArrayList();
            ArrayList serverDNList = new ArrayList();
            while(it.hasNext()){
                Row r = (Row)it.next();
                String serverName = (String)r.get("SERVER_NAME");
                String distinguishedName = (String)r.get("SERVER_DISTINGUISHED_NAME");
                serverNameList.add(serverName);
                serverDNList.add(distinguishedName);

            }
            // Element 0 holds server names and element 1 holds DNs. Index i of both lists comes
            // from the same row, in the SERVER_NAME sort order.
            list.add(serverNameList);
            list.add(serverDNList);
        }catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     *  Returns the details of all LCS servers
     *  @return hashtable of server details keyed by distinguished name
     */
    public static Hashtable<String,Properties> getLCSServerDetails()
    {
        // Because the results are keyed by DN, the table does not keep the query's SERVER_NAME
        // order, and a repeated DN keeps only the last row's details.
        Hashtable <String,Properties> lcsServerDetails = new Hashtable();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(LCS_SERVER_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(LCS_SERVER_TABLE, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(LCS_SERVER_TABLE,"SERVER_NAME"),true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(LCS_SERVER_TABLE);
            while(it.hasNext()){
                Properties serverDetails = new Properties();
                Row r = (Row)it.next();
                String serverName = (String)r.get("SERVER_NAME");
                // Properties rejects null values, so a null in any of the four columns throws and
                // ends the loop; the details read before that row are still returned.
                serverDetails.put("SERVER_NAME",(serverName));	
                String serverDN = (String)r.get("SERVER_DISTINGUISHED_NAME");
                serverDetails.put("SERVER_DISTINGUISHED_NAME",serverDN);
                String poolVersion = (String)r.get("POOL_VERSION");
                serverDetails.put("POOL_VERSION",poolVersion);
                serverDetails.put("DNS_HOST_NAME",(String)r.get("DNS_HOST_NAME"));
                lcsServerDetails.put(serverDN,serverDetails);
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return lcsServerDetails;
    }

    public static Properties getLCSLyncServerProperties(String serverDN){
        // Stays null when no row matches or the query fails. If a column is null, a put throws
        // after props is created, and a partly filled Properties is returned.
        Properties props = null;
        try{
            Criteria crit        = new Criteria(Column.getColumn(LCS_SERVER_TABLE,"SERVER_DISTINGUISHED_NAME"),serverDN,0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(LCS_SERVER_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(LCS_SERVER_TABLE, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(LCS_SERVER_TABLE,"SERVER_NAME"),true));
            selectQuery.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObj.isEmpty())
            {
            props = new Properties(); 
            // Only the first matching row is read, even if several rows share the DN.
            Row row = dataObj.getFirstRow(LCS_SERVER_TABLE);
            String serverName = (String)row.get("SERVER_NAME");
            props.put("SERVER_NAME",serverName);
            props.put("SERVER_DISTINGUISHED_NAME",(String)row.get("SERVER_DISTINGUISHED_NAME"));
            String poolVersion = (String)row.get("POOL_VERSION");
            props.put("POOL_VERSION",poolVersion);
            props.put("DNS_HOST_NAME",(String)row.get("DNS_HOST_NAME"));
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return props;

    }
    public static ArrayList getLyncDNSNames(Long forestID)
    {

        ArrayList list = new ArrayList();
        try{
            Criteria crit        = new Criteria(Column.getColumn(LCS_SERVER_TABLE,"FOREST_ID"),forestID,0);
            // Tests the same four POOL_VERSION strings as getLCSServers, but compares them with
            // code 0 and joins them with or before and-ing them with the forest condition.
            Criteria crit1        = new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"327680",0);
            crit1 = crit1.or(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"393216",0));	    
            crit1 = crit1.or(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"458752",0));
            crit1 = crit1.or(new Criteria(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),"524288",0));

            crit1 = crit1.and(crit);
            Table table = Table.getTable(LCS_SERVER_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(LCS_SERVER_TABLE,"*"));
            // Sorted on POOL_VERSION with flag false, while the other queries sort on SERVER_NAME
            // with flag true.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(LCS_SERVER_TABLE,"POOL_VERSION"),false));
            selectQuery.setCriteria(crit1);
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(LCS_SERVER_TABLE);
            while(it.hasNext()){
                Row r = (Row)it.next();
                // Each entry is the DNS_HOST_NAME column, and null host names are added to the
                // list as they are.
                String serverName = (String)r.get("DNS_HOST_NAME");
                list.add(serverName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }

    public static boolean isOcsServer(String serverDN)
    {
        boolean returnValue = false;
        try{    
            // Reads through DomainInfoCache rather than the table, so the answer depends on what
            // that cache holds for the DN.
            Properties lcsServerDetails = DomainInfoCache.getInstance().getLcsServerDetails(serverDN);
            if(lcsServerDetails!=null){
                String poolVersion = lcsServerDetails.getProperty("POOL_VERSION");
                // A cached entry without POOL_VERSION makes this throw, and the catch turns that
                // into false. For example, "196608" gives true here and in isOcsLcsServer, while
                // "65536" gives true only in isOcsLcsServer.
                if(poolVersion.equalsIgnoreCase("196608") || poolVersion.equalsIgnoreCase("262144")){
                    returnValue = true;
                }	
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return returnValue;
    }

    public static boolean isOcsLcsServer(String serverDN)
    {
        boolean returnValue = false;
        try{    
            Properties lcsServerDetails = DomainInfoCache.getInstance().getLcsServerDetails(serverDN);
            if(lcsServerDetails!=null){
                String poolVersion = lcsServerDetails.getProperty("POOL_VERSION");
                // Accepts the two versions isOcsServer accepts plus two more.
                if(poolVersion.equalsIgnoreCase("65536") || poolVersion.equalsIgnoreCase("131072") || poolVersion.equalsIgnoreCase("196608") || poolVersion.equalsIgnoreCase("262144")){
                    returnValue = true;
                }	
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return returnValue;
    }

    public static Long getLyncServerVersion(String serverDN)
    {
        Long returnValue = 0L;
        try{    
            Properties lcsServerDetails = DomainInfoCache.getInstance().getLcsServerDetails(serverDN);
            if(lcsServerDetails!=null){
                String poolVersion = lcsServerDetails.getProperty("POOL_VERSION");
                // For example, "524288" gives 524288L. A missing or non-numeric version throws,
                // and 0L is returned, the same as for a DN with no cached entry.
                returnValue = Long.valueOf(poolVersion);	
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Method to get FQDN of LCS Server 
     * @param serverDN DN of LCS Server
     * @return String name of LCS Server 
     */
    public static String getLCSServer(String serverDN) {
        String serverName=null;
        try{
            // The same table name as LCS_SERVER_TABLE, held in a local variable.
            String TABLE = "ADSMLCSServers";
            Criteria crit = new Criteria(Column.getColumn(TABLE, "SERVER_DISTINGUISHED_NAME"), serverDN, 0);
            DataObject obj = CommonUtil.getPersistence().get(TABLE,crit);
            if(!obj.isEmpty())
            {
                Row r = obj.getFirstRow(TABLE);
                // Returns the DNS_HOST_NAME of the first matching row, not SERVER_NAME. The result
                // is null when no row matches or the query fails.
                serverName = (String)r.get("DNS_HOST_NAME");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverName;
    }

}
