/*
 * Caches per-domain directory settings as Properties, loading them on first use from the domain,
 * domain controller, global catalog and forest tables. getDomainData is the entry point for every
 * reader. Under the class lock it returns the cached entry or calls getDomainDataFromTable. It
 * then links the new domain into the forest lists of cached domains in the same forest, and may
 * start a background task that reorders the controller list by measured response time. The public
 * methods read and write the shared Hashtable under the DomainCacheManager class lock, and
 * getInstance creates that table together with the instance.
 */
package com.adventnet.sym.adsm.common.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.thread.ThreadHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/*
 * This is the domain cache manager .
 * It will hold all the domaincontroller detail and gc detail of the 
 * respective domains
 * Key - value pair -- domain name - properties (gcList and DCDetails)
 * */

public class DomainCacheManager {

    private static DomainCacheManager domainCacheMgr = null;

    /**
     * Keyed by the name the caller passed, so the same domain looked up by flat name and by DNS
     * name can occupy two entries.
     */
    private static Hashtable domainCacheHash = null;

    /**
     * Creates the instance and the shared Hashtable together, so the other methods can rely on the
     * table existing once an instance has been obtained.
     */
    public static DomainCacheManager getInstance() {
        if (domainCacheMgr == null) {
            synchronized (DomainCacheManager.class) {
                if (domainCacheMgr == null) {
                    try {
                        domainCacheMgr = new DomainCacheManager();
                        domainCacheHash = new Hashtable(); /*Each entry holds all the values (GC list and DC Detail) in Properties
                                                           *  Key - value pair -- domain name - properties*/
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Domain cache data cannot be loaded");
                    }
                }
            }
        }
        return domainCacheMgr;
    }

    private DomainCacheManager() {
    }

    public Properties getDomainDataAsProps(String domainName) throws Exception {
        return this.getDomainData(domainName);
    }

    /**
     * Returns null for an unknown domain, because an unknown domain yields empty properties.
     */
    public String getDefaultNamingContext(String domainName) throws Exception {
        Properties prop = this.getDomainData(domainName);
        return prop.getProperty("DEFAULT_NAMING_CONTEXT");
    }

    /**
     * Drops the entry and removes the name, case-sensitively, from the FOREST_DOMAINS list of
     * every other cached domain. These lists are the same objects handed out by getDomainData, so
     * callers holding them see the change too.
     */
    public void removeCacheData(String domainName) throws Exception {
        System.out.println("remove cache data for --" + domainName);
        synchronized (DomainCacheManager.class) {
            domainCacheHash.remove(domainName);
            Enumeration e = domainCacheHash.keys();
            while (e.hasMoreElements()) {
                String domName = (String) e.nextElement();
                Properties domProps = (Properties) domainCacheHash.get(domName);
                ArrayList tempForestDomains = (ArrayList) domProps.get("FOREST_DOMAINS");
                if (tempForestDomains != null) {
                    tempForestDomains.remove(domainName);
                }
            }
        }
    }

    /**
     * After clearing, the next getDomainData call for any domain reloads it from the tables.
     */
    public void clearCacheData() throws Exception {
        System.out.println("clear all the cache data");
        synchronized (DomainCacheManager.class) {
            domainCacheHash.clear();
        }
    }

    public JSONObject getDomainDataAsJSONObject(String domainName) throws Exception {
        Properties domainProps = getDomainData(domainName);
        JSONObject jsonObj = FcJSONUtility.propertiesToJSONObject(domainProps);
        return jsonObj;

    }

    /**
     * Copies only the named keys that exist, converting each value with toString. For example, a
     * controller list becomes a string such as "[dc1, dc2]", and an absent key is skipped.
     */
    public Properties getSelectedProps(String domainName, String[] props) throws Exception {
        Properties domainProps = getDomainData(domainName);
        Properties selectedDomainProps = new Properties();
        for (String propName : props) {
            if (domainProps.get(propName) != null) {
                selectedDomainProps.put(propName, domainProps.get(propName).toString());
            }
        }
        return selectedDomainProps;
    }

    /**
     * Returns the cached Properties object itself, so callers see later changes such as the
     * background controller sort.
     */
    public Properties getDomainData(String domainName) throws Exception {
        Properties domainProps = null;
        synchronized (DomainCacheManager.class) {
            domainProps = (Properties) domainCacheHash.get(domainName);
            // getDomainDataFromTable returns an empty entry when no domain row matches, so unknown
            // domains are queried again on every call rather than served from the cache.
            if (domainProps == null || domainProps.isEmpty()) {
                domainProps = getDomainDataFromTable(domainName);
                // Stored before the loop below, so the loop also meets this domain and skips it
                // through the equalsIgnoreCase check.
                domainCacheHash.put(domainName, domainProps);
                // Add this domain to the forest domain lists of the cached domains of the same forest
                Enumeration e = domainCacheHash.keys();
                // FOREST_DOMAINS lists every configured domain that shares this domain's root
                // naming context, itself included. For example, a.com cached while alone in its
                // forest holds [a.com]; loading b.com later yields [a.com, b.com], so the loop
                // appends b.com to a.com's list. An unknown domain has no such list, which ends
                // the loop at once.
                ArrayList<String> forestDomains = (ArrayList) domainProps.get("FOREST_DOMAINS");
                while (e.hasMoreElements() && forestDomains != null) {
                    String domName = (String) e.nextElement();
                    if (!domainName.equalsIgnoreCase(domName) && forestDomains.contains(domName)) {
                        Properties domProps = (Properties) domainCacheHash.get(domName);
                        ArrayList<String> tempForestDomains = (ArrayList) domProps.get("FOREST_DOMAINS");
                        if (!tempForestDomains.contains(domainName)) {
                            tempForestDomains.add(domainName);
                            domProps.put("FOREST_DOMAINS", tempForestDomains);
                            domainCacheHash.put(domName, domProps);
                        }
                    }

                }
                // Empty properties mean the domain was not found, so there is no controller list
                // to sort.
                if (!domainProps.isEmpty()) {
                    Boolean isDcSortEnabled = (Boolean) domainProps.get("IS_DC_SORT_ENABLED");
                    // sort the DC list in a separate thread when enabled for the domain
                    if (isDcSortEnabled) {
                        // The second argument is the flat name plus "_DCSORT", for example
                        // "CORP_DCSORT" when DOMAIN_FLAT_NAME is CORP.
                        String executorName = (String) domainProps.get("DOMAIN_FLAT_NAME") + '_' + "DCSORT";
                        ThreadHandler.executeTask(() -> {
                            sortDomainControllerList(domainName);
                        }, executorName);
                    }

                }
            }
        }

        return domainProps;
    }

    /**
     * Runs on the background thread. It sets SSL to "true" or "false" on the cached entry from the
     * LDAP SSL domain list, then asks ADHandler.DcSelectionIntelligence for per-controller
     * timings. When no error is recorded for the domain, it writes the controller names back
     * ordered by time. Any exception is printed, and the existing priority-ordered list stays in
     * place.
     */
    private void sortDomainControllerList(String domainName) {
        try {
            NativeError nativeError = new NativeError();
            Properties domainProps = (Properties) domainCacheHash.get(domainName);
            // The entry may have been removed or cleared since the task was queued; in that case
            // nothing is done.
            if (domainProps != null && !domainProps.isEmpty()) {
                /*Adding "SSL" attribute in DomainProps based on whether 
                 * LDAP SSL is enabled for the domain */
                ArrayList<String> ldapSslEnabledDomainList = DomainInfoCache.getInstance().getLdapSSLEnabledDomainList(); 
                String enableLdapSsl = "false";
                if(ldapSslEnabledDomainList.contains(domainName))
                {
                    enableLdapSsl = "true";
                } 
                // SSL is put straight into the cached Properties, so it stays on the entry for
                // later readers as well.
                domainProps.put("SSL", enableLdapSsl);
                ArrayList<Properties> domainControllerVsTimeList = ADHandler.DcSelectionIntelligence(domainProps, nativeError);
                Hashtable domainError = nativeError.getError(domainName);
                // When an error is recorded, it is printed and the current list is kept unchanged.
                if (domainError != null) {
                    System.out.println(domainError);
                } else {
                    // Sorts ascending by the "time" value, which must be a Double. For dc1 at 40.0
                    // and dc2 at 12.5, the result is [dc2, dc1].
                    Collections.sort(domainControllerVsTimeList, Comparator.comparingDouble(domainControllerVsTime -> (double) domainControllerVsTime.get("time")));
                    ArrayList<String> domainControllerList = new ArrayList<>();
                    for (int i = 0; i < domainControllerVsTimeList.size(); i++) {
                        Properties domainControllerVsTime = domainControllerVsTimeList.get(i);
                        String domainControllerName = domainControllerVsTime.getProperty("domainControllerName");
                        domainControllerList.add(domainControllerName);
                    }
                    setDomainControllerList(domainName, domainControllerList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Modify the Domain Controller List in Domain Property.
     * @param domainName (Domain Name).
     * @param domainControllerList (Sorted Domain Controller List).
     */
    public void setDomainControllerList(String domainName, ArrayList domainControllerList) throws Exception {
        Properties domainProps = null;
        synchronized (DomainCacheManager.class) {
            domainProps = (Properties) domainCacheHash.get(domainName);
            // Skipped when the entry was removed, cleared or is empty, so a sort that finishes
            // after removeCacheData or clearCacheData is discarded.
            if (domainProps != null && !domainProps.isEmpty()) {
                domainProps.put("DOMAIN_CONTROLLER_LIST", domainControllerList);
                System.out.println("sorted domain controller list for the domain: " + domainName + " = " + domainControllerList.toString());
            }
        }
    }

    /**
     * Builds a domain's Properties from the database in stages: domain columns, controllers,
     * forest functional level, global catalogs, user domain, forest members and forest details. It
     * returns empty Properties when no domain row matches. If any query throws, it returns the
     * partly filled Properties built so far.
     */
    public Properties getDomainDataFromTable(String domainName) {
        Properties domainProps = new Properties();
        try {
            System.out.println("init cache for the domain-- " + domainName);
            //ADSMDomainConfiguration
            Criteria domainCriteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false));
            domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", domainCriteria);
            Row domainRow = dataObj.getRow("ADSMDomainConfiguration");
            if (domainRow == null) {
                System.out.println("Domaincache for the domain--" + domainName + "-cannot be initialized..The Domain might have been deleted.");
                return domainProps;
            }
            java.util.List columnNames = domainRow.getColumns();
            for (int i = 0; i < columnNames.size(); i++)
            {
                String columnName = (String) columnNames.get(i);
                // The name is replaced by the stored DOMAIN_NAME, so every later query uses that
                // value; for example, a call with the flat name CORP continues with
                // corp.example.com.
                if (columnName.equals("DOMAIN_NAME"))
                {
                    domainName = (String) domainRow.get(columnName);
                }
                // Null column values are skipped because Properties, being a Hashtable, rejects
                // null values.
                if (domainRow.get(columnName) != null) {
                    domainProps.put(columnName, domainRow.get(columnName));
                }
            }
            Criteria dcCriteria = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            SelectQuery dcQuery = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
            dcQuery.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "*"));
            dcQuery.setCriteria(dcCriteria);
            dcQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration", "PRIORITY_ID"), true)); // the cache data will be ordered based on the priority ID of the DC table

            dataObj = CommonUtil.getPersistence().get(dcQuery);

            Iterator iter = dataObj.getRows("ADSMDCConfiguration", dcCriteria);
            ArrayList dcNames = new ArrayList();
            ArrayList dcDetails = new ArrayList();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                String msg = (String) row.get("MESSAGE");
                Properties dcProps = new Properties();
                dcProps.put("DOMAIN_CONTROLLER_NAME", dcName);
                // MESSAGE is optional, so it is added only when present.
                if (msg != null) {
                    dcProps.put("MESSAGE", msg);
                }
                dcProps.put("PRIORITY_ID", (Long) row.get("PRIORITY_ID"));
                dcProps.put("SITE_ASSOCIATED", (String) row.get("SITE_ASSOCIATED"));
                dcDetails.add(dcProps);
                dcNames.add(dcName);
            }
            // DC_DETAILS holds one Properties per controller, and DOMAIN_CONTROLLER_LIST holds the
            // names alone, both in PRIORITY_ID order.
            domainProps.put("DC_DETAILS", dcDetails);
            domainProps.put("DOMAIN_CONTROLLER_LIST", dcNames);

            // Stays empty when the domain has no matching forest row.
            String forestFunctionalLevel = "";

            SelectQuery forestFuncQuery = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
            forestFuncQuery.addSelectColumn(Column.getColumn(null, "*"));

            // Joins each domain to its forest where ROOT_DOMAIN_NAMING_CONTEXT equals FOREST_DN.
            forestFuncQuery.addJoin(new Join("ADSMDomainConfiguration", "ADSMForests", new String[]{"ROOT_DOMAIN_NAMING_CONTEXT"}, new String[]{"FOREST_DN"}, Join.INNER_JOIN));

            Criteria forestFuncCriteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

            forestFuncQuery.setCriteria(forestFuncCriteria);
            DataObject forestFuncDataObj = (DataObject) CommonUtil.getPersistence().get(forestFuncQuery);
            if (!forestFuncDataObj.isEmpty()) {
                Row r = forestFuncDataObj.getFirstRow("ADSMForests");
                forestFunctionalLevel = (String) r.get("FOREST_FUNCTIONAL_LEVEL");
            }
            // A forest row with a null level also yields an empty string, since Properties cannot
            // hold null.
            if (forestFunctionalLevel != null) {
                domainProps.put("FOREST_FUNCTIONAL_LEVEL", forestFunctionalLevel);
            } else {
                domainProps.put("FOREST_FUNCTIONAL_LEVEL", "");
            }


            ArrayList gcList = new ArrayList();
            SelectQuery gcSelectQuery = new SelectQueryImpl(Table.getTable("ADSMGCConfiguration"));
            gcSelectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // Joining on FOREST_ID and filtering ADSMForestDomains by this domain selects the
            // global catalogs of every forest that lists the domain.
            gcSelectQuery.addJoin(new Join("ADSMGCConfiguration", "ADSMForestDomains", new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, Join.INNER_JOIN));
            Criteria gcForestCriteria = new Criteria(Column.getColumn("ADSMForestDomains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

            // The first pass keeps only global catalogs whose own DOMAIN_NAME is this domain, so
            // they come first in GC_LIST.
            Criteria gcTableCriteria = gcForestCriteria.and(new Criteria(Column.getColumn("ADSMGCConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            gcSelectQuery.setCriteria(gcTableCriteria);

            DataObject gcDataObj = (DataObject) CommonUtil.getPersistence().get(gcSelectQuery);
            if (!gcDataObj.isEmpty()) {
                Iterator it = gcDataObj.getRows("ADSMGCConfiguration");
                while (it.hasNext()) {
                    Row gcRow = (Row) it.next();
                    gcList.add((String) gcRow.get("GC_NAME"));
                }
            }

            // The second pass reuses the query with the forest filter alone and appends the rest
            // of the forest's global catalogs, each only once. For example, the domain's own gc1
            // plus the forest's gc2 gives [gc1, gc2].
            gcSelectQuery.setCriteria(gcForestCriteria);
            gcDataObj = (DataObject) CommonUtil.getPersistence().get(gcSelectQuery);
            if (!gcDataObj.isEmpty()) {
                Iterator it = gcDataObj.getRows("ADSMGCConfiguration");
                while (it.hasNext()) {
                    Row gcRow = (Row) it.next();
                    String gcName = (String) gcRow.get("GC_NAME");
                    if (!gcList.contains(gcName)) {
                        gcList.add(gcName);
                    }
                }
            }
            domainProps.put("GC_LIST", gcList);
            String userDNName = (String) domainProps.get("USER_DISTINGUISHED_NAME");
            String userDomain = (String) domainProps.get("DOMAIN_NAME");
            if (userDNName != null) {
                if (userDNName.contains("@")) {
                    int pos = userDNName.indexOf('@');
                    userDomain = userDNName.substring(pos + 1, userDNName.length());
                } else if (userDNName.contains("\\")) {
                    int pos = userDNName.indexOf('\\');
                    userDomain = userDNName.substring(0, pos);
                }
            }
            domainProps.put("USER_DOMAIN_NAME", userDomain);
            ArrayList forestDomains = new ArrayList();
            // All domains with the same root naming context count as one forest, including this
            // domain itself.
            String rootDomainNamingContext = (String) domainProps.get("ROOT_DOMAIN_NAMING_CONTEXT");
            Criteria rootDNCriteria
                    = new Criteria(Column.getColumn("ADSMDomainConfiguration", "ROOT_DOMAIN_NAMING_CONTEXT"), rootDomainNamingContext, QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
            sq.setCriteria(rootDNCriteria);
            dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMDomainConfiguration");
                while (it.hasNext()) {
                    Row domainNameRow = (Row) it.next();
                    forestDomains.add((String) domainNameRow.get("DOMAIN_NAME"));
                }
            }
            domainProps.put("FOREST_DOMAINS", forestDomains);
            // FOREST_DETAILS stays empty when no forest has this root naming context as its
            // FOREST_DN.
            Properties forestProps = new Properties();
            SelectQuery forestSq = new SelectQueryImpl(Table.getTable("ADSMForests"));
            forestSq.addSelectColumn(Column.getColumn("ADSMForests", "FOREST_DN"));
            forestSq.addSelectColumn(Column.getColumn("ADSMForests", "FOREST_NAME"));
            forestSq.addSelectColumn(Column.getColumn("ADSMForests", "FOREST_ID"));
            Criteria forestCriteria
                    = new Criteria(Column.getColumn("ADSMForests", "FOREST_DN"), rootDomainNamingContext, QueryConstants.EQUAL);
            forestSq.setCriteria(forestCriteria);
            DataObject forestDataObj = CommonUtil.getPersistence().get(forestSq);
            if (!forestDataObj.isEmpty()) {
                Row forestRow = forestDataObj.getFirstRow("ADSMForests");
                forestProps.put("FOREST_ID", forestRow.get("FOREST_ID"));
                forestProps.put("FOREST_DN", (String) forestRow.get("FOREST_DN"));
                String forestName = (String) forestRow.get("FOREST_NAME");
                if (forestName != null) {
                    forestProps.put("FOREST_NAME", forestName);
                }
            }
            domainProps.put("FOREST_DETAILS", forestProps);
        } catch (Exception e) {
            // Properties returned from here are non-empty whenever the domain row was read, so
            // getDomainData caches them and does not query again.
            System.out.println("Domaincache for the domain--" + domainName + "-cannot be initialized..The Domain might have been deleted.");
            e.printStackTrace();
        }
        return domainProps;
    }
}
