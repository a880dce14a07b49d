/*
 * Keeps one shared, in-memory cache of configured domains, their name mappings and SIDs, forests,
 * Exchange stores and servers, O365 and GSuite tenants, file-server permission lists, OU-to-DC
 * mappings, per-login delegation data and DC clock readings. getInstance builds the single
 * instance, and its constructor runs init to fill the domain name maps and forest maps before any
 * getter is used. Most getters follow one pattern: read the map, and on a miss take the
 * DomainInfoCache class lock, check again, and fill the entry from the database or from a handler
 * class. The reset methods clear, null out or replace a map so that the next getter reloads it.
 * The file-server permission caches lock fsmSyncObject instead of the class lock.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DomainInfoCache {

    /**
     * Status per domain name: 0 or 1 as computed by getDomainStatus, or whatever setDomainStatus
     * stored.
     */
    private Hashtable<String, Integer> domainStatusHash = null;
    /**
     * The single instance, created on the first getInstance call.
     */
    private static DomainInfoCache handler = null;
    /**
     * This map and the four below hold both directions of the domain name pairs. init,
     * updateDomainVsDefaultNamingContext and removeCacheData keep them in step.
     */
    private Hashtable<String, String> domainVsDefaultNamingContext = null;
    private Hashtable<String, String> defaultNamingContextVsDomainName = null;
    private Hashtable<String, String> domainNameVsDomainDNSName = null;
    private Hashtable<String, String> domainDNSNameVsDomainName = null;
    private Hashtable<String, String> domainFlatNameVsdomainName = null;
    /**
     * Configured domain names, default domain first. reInitConfiguredDomainList swaps in an empty
     * list so that getconfiguredDomainList reloads it.
     */
    private ArrayList<String> configuredDomainList = null;
        /**
         * Domain name to the mail server table from ExchangeUtil, kept until
         * removeAutoMailServerForDomain drops it.
         */
        private Hashtable<String, Hashtable> autoMailServerVsDomain = new Hashtable<String,Hashtable>();
    /**
     * Keyed by domain flat name. Each value is a Properties with DOMAIN_NAME and DOMAIN_SID.
     */
    private Hashtable<String, Properties> domainSidCache = new Hashtable<String, Properties>();
    /**
     * Domain SID to domain name, built from domainSidCache by getDomainNameForSid and extended by
     * updateDomainSidCache.
     */
    private Hashtable<String,String> domianSidvsDomainName = new Hashtable<String, String>();
        /**
         * Lower-cased domain name to its forest domain list, filled by getForestDomains.
         */
        private Hashtable<String, ArrayList> domainVsForestDomains = new Hashtable<String, ArrayList>();
    /**
     * Domain name to an EXCH_TYPE-to-SITE-to-server-list map, built by getExchangeServerCache.
     */
    private HashMap<String, HashMap> domainVsXchangeServerVersions = new HashMap<String,HashMap>();
    /**
     * Domain name to its Exchange store table. An empty table means it must be reloaded.
     */
    private Hashtable<String, Hashtable> domainVsXchangeStoreServers = new Hashtable<String, Hashtable>();
    /**
     * Mailbox store DN to its default quota table. An empty table also means it must be reloaded.
     */
    private Hashtable<String, Hashtable> mailboxStoresVsDefaultQuotas = new Hashtable<String, Hashtable>();
        /**
         * DAG DN to its mail server list. The domain name is not part of the key.
         */
        private Hashtable<String, List> dagVsMailServersCache = new Hashtable<String, List>();
        /**
         * DAG DN to a single mail server, filled by getMailServerForDAG.
         */
        private Hashtable<String,String> dagVsMailServer = new Hashtable<String, String>();
    /**
     * Forest id to a Properties with forestId, forestName and forestDN, filled by
     * initForestDetails.
     */
    private Hashtable<Long,Properties> forestDetails = null;
    /**
     * Forest id to the domain names linked to that forest.
     */
    private Hashtable<Long,ArrayList<String>> forestLinkedDomains = null;

    /**
     * Domain name to nearest GC. The value "" records a lookup that found none.
     */
    private Hashtable<String, String> domainVsNearestGc = new Hashtable<String, String>();

    /**
     * LCS server DN to its details. Stays null until getLcsServerDetails first runs, and
     * resetLcsServerDetails sets it back to null.
     */
    private Hashtable<String, Properties> lcsServerDNVsDetails = null;
    /**
     * Domain name to a list of tenants. Only element 0 is ever read.
     */
    private Hashtable<String, ArrayList<String>> domainVsO365Account = new Hashtable<String, ArrayList<String>>();
    /**
     * Tenant to its LINKED_AD_DOMAINS list.
     */
    private Hashtable<String, ArrayList<String>> o365AccountVsDomain = new Hashtable<String, ArrayList<String>>();
    /**
     * Tenant to the properties returned by O365MgmtHandler.
     */
    private Hashtable<String, Properties> o356AccountVsProperties = new Hashtable<String, Properties>();
    /**
     * WAAD_DOMAIN_ID to tenant, used to reach o356AccountVsProperties by domain id.
     */
    private Hashtable<Long, String> waadDomainIdVsWaadTenantId = new Hashtable<>();
    /**
     * GSuite tenant to its properties. fillGSuiteDetailsInCache replaces the whole table.
     */
    private Hashtable<String, Properties> gSuiteTenantIdVsProperties = new Hashtable<String, Properties>();
    /**
     * WAAD_DOMAIN_ID to GSuite tenant. Entries are added on top of existing ones and are only
     * cleared by reInitializeGSuiteCache.
     */
    private Hashtable<Long, String> gSuiteDomainIdVsTenantId = new Hashtable<Long, String>();

    /**
     * This map and the two below are keyed by session id and filled by their setters.
     */
    private Hashtable<String, Properties> objectProperties = new Hashtable<String, Properties>();
    private Hashtable<String, ArrayList> objectACLs = new Hashtable<String, ArrayList>();
    private Hashtable<String, Properties> userTerminalProps = new Hashtable<String, Properties>();
    /**
     * Lower-cased domain name to a table of login id and that login's allowed Exchange server DNs.
     */
    private Hashtable<String, Hashtable> loginIdVsExchServers = new Hashtable<String, Hashtable>();
    /**
     * Login id to a table of lower-cased domain name and that domain's delegated OUs and groups.
     */
    private Hashtable<Long, Hashtable> loginIdVsAuthorizedGroupList = new Hashtable<Long, Hashtable>();
    /**
     * Permission object type to a pair of maps, where false selects the basic map and true the
     * advanced one.
     */
    private Hashtable<String, Hashtable<Boolean, HashMap<Long, HashMap>>> accessMaskList = new Hashtable<String, Hashtable<Boolean, HashMap<Long, HashMap>>>();
    /**
     * Permission object type to the inherit type map from FileServerMgmtHandler.
     */
    private Hashtable<String, HashMap<Long, HashMap>> inheritTypeList = new Hashtable<String, HashMap<Long, HashMap>>();

    /**
     * Lock for the two file-server permission caches only.
     */
    private Object fsmSyncObject = new Object();
    /**
     * Domain name to a Properties that maps OU distinguished name to a Properties holding DC_LIST
     * and IS_INHERIT.
     */
    private Hashtable<String, Properties> domainVsOUBasedDCList = null;
    /**
     * Domains whose IS_LDAP_SSL_ENABLED is "true". A null value means it must be reloaded.
     */
    private ArrayList<String> LdapSSLEnabledDomainList = null;

    /**
     * Domain name to RID master. Written only through updateDomainVsRIDMaster; no query fills it.
     */
    private Hashtable<String, String> domainVsRIDMaster = null;

    /**
     * Domain name to a table with DC_TIME, the DC clock value, and SYNC_TIME, the local
     * millisecond time it was read.
     */
    private Hashtable<String, Hashtable<String, Long>> domainVsDcTime = new Hashtable<String, Hashtable<String, Long>>();

    public Hashtable getAllForestDetails (Long loginId) {
        // Login id 1 gets every forest. Any other login gets only the forests that contain one of
        // its delegated domains.
        if(loginId != 1) {
            // Each delegated domain is mapped to its forest. Domains in no forest, or whose forest
            // is missing from forestDetails, are skipped, and several domains of one forest
            // produce a single entry.
            ArrayList<String> delegatedDomains = HDTDomainHandler.getDomainNamesList(loginId);
            Hashtable<Long, Properties> delegatedForestDetails = new Hashtable<Long, Properties>();

            for(int i=0; i<delegatedDomains.size(); i++) {
                Long forestId = getForestIdfromDomainName(delegatedDomains.get(i));
                if( forestId != null && forestDetails.containsKey(forestId) ) {
                    delegatedForestDetails.put(forestId,forestDetails.get(forestId));
                }
            }
            return delegatedForestDetails;
        }
        else {
            // The live forestDetails table is returned, so the caller sees later reloads and any
            // change it makes alters the cache.
            return forestDetails;
        }

    }

    public Hashtable getAllForestLinkedDomains () {
        // The live table, which reinitForestDetails clears and then refills in place.
        return forestLinkedDomains;
    }

    public static DomainInfoCache getInstance() {
        // The check is repeated under the class lock so that only one instance is built.
        if (handler == null) {
            synchronized (DomainInfoCache.class) {
            if (handler == null) {
                // The constructor queries the database through init, so the first caller does that
                // work while holding the class lock.
                handler = new DomainInfoCache();
            }
        }
        }
        return handler;
    }

    private DomainInfoCache() {
        // Every map is created before init runs, because init and initForestDetails write into
        // them.
        domainStatusHash = new Hashtable();
        domainVsDefaultNamingContext = new Hashtable();
        defaultNamingContextVsDomainName = new Hashtable();
        domainNameVsDomainDNSName = new Hashtable();
        domainDNSNameVsDomainName = new Hashtable();
        domainFlatNameVsdomainName = new Hashtable();
        configuredDomainList = new ArrayList();
        domainVsXchangeServerVersions = new HashMap();
        domainVsXchangeStoreServers = new Hashtable();
        mailboxStoresVsDefaultQuotas = new Hashtable();
        domainVsO365Account = new Hashtable<String, ArrayList<String>>();
        o356AccountVsProperties = new Hashtable<String, Properties>();
        o365AccountVsDomain = new Hashtable<String, ArrayList<String>>();
        domainVsOUBasedDCList = new Hashtable<String, Properties>();
        waadDomainIdVsWaadTenantId = new Hashtable<>();
        gSuiteTenantIdVsProperties = new Hashtable<String, Properties>();
        gSuiteDomainIdVsTenantId = new Hashtable<Long, String>();
        LdapSSLEnabledDomainList = new ArrayList<String>();
        domainVsRIDMaster = new Hashtable<String, String>();
        forestDetails = new Hashtable<Long, Properties>();
        forestLinkedDomains = new Hashtable<Long,ArrayList<String>>();
        init();
    }

    /**
     * Fills the name maps, configuredDomainList and LdapSSLEnabledDomainList from the selected
     * ADSMDomainConfiguration rows, then loads forests. It adds to the existing maps and does not
     * clear them first.
     */
    public void init() {
        try {
            Table table = Table.getTable("ADSMDomainConfiguration");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria domainCriteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "", 1);
            selectQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "*"));
            selectQuery.setCriteria(domainCriteria);
            // The default domain comes first, then the rest in name order. getconfiguredDomainList
            // and updateDomainVsDefaultNamingContext depend on that order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"), false));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("ADSMDomainConfiguration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domainName = (String) row.get("DOMAIN_NAME");
                String defaultNamingContext = (String) row.get("DEFAULT_NAMING_CONTEXT");
                String domainDNSName = (String) row.get("DOMAIN_DNS_NAME");
                String domainFlatName = (String) row.get("DOMAIN_FLAT_NAME");
                String isDefaultDomain = (String) row.get("IS_DEFAULT_DOMAIN");
                String isLDAPsslEnabled = (String) row.get("IS_LDAP_SSL_ENABLED");

                // Each row fills both directions of every name pair. A later row with the same key
                // overwrites the earlier one.
                domainVsDefaultNamingContext.put(domainName, defaultNamingContext);
                defaultNamingContextVsDomainName.put(defaultNamingContext, domainName);
                domainNameVsDomainDNSName.put(domainName, domainDNSName);
                domainDNSNameVsDomainName.put(domainDNSName, domainName);
                domainFlatNameVsdomainName.put(domainFlatName, domainName);
                configuredDomainList.add(domainName);
                // A null IS_LDAP_SSL_ENABLED throws here, which ends the loop. Rows read before it
                // stay cached.
                if (isLDAPsslEnabled.equalsIgnoreCase("true")) {
                    LdapSSLEnabledDomainList.add(domainName);
                }
            }
        } catch (Exception ex) {
            // Failures are only printed. The maps keep whatever rows were read before the failure.
            ex.printStackTrace();
        }
        // This runs outside the try block, so forest details load even if the domain query fails.
        initForestDetails();
    }

    public void reinitForestDetails() {
            // Both maps are cleared before reloading, so removed forests and domains do not
            // linger.
            forestDetails.clear();
            // Between the clear and the reload, readers see empty forest maps.
            forestLinkedDomains.clear();
            initForestDetails();
    }
    /**
     * Runs two queries in turn. ADSMForests fills forestDetails, then ADSMForestDomains groups
     * domain names by FOREST_ID into forestLinkedDomains. If the second query fails, forestDetails
     * stays filled.
     */
    private void initForestDetails() {
            try {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMForests"));
                    query.addSelectColumn(Column.getColumn(null,"*"));
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    Iterator it = dataObj.getRows("ADSMForests");
                    while (it.hasNext()) {
                            Row r = (Row) it.next();
                            Long forestId = (Long) r.get("FOREST_ID");
                            // A null FOREST_NAME is stored as "" so that every Properties entry
                            // carries the key.
                            String forestName = "";
                            if(r.get("FOREST_NAME") != null) {
                                    forestName = (String) r.get("FOREST_NAME");
                            }
                            String forestDN = (String) r.get("FOREST_DN");
                            Properties props = new Properties();
                            // Properties rejects null values, so a null FOREST_ID or FOREST_DN
                            // throws here, and the catch below ends the whole load.
                            props.put("forestId",forestId);
                            props.put("forestName",forestName);
                            props.put("forestDN",forestDN);
                            forestDetails.put(forestId,props);
                    }
                    query = new SelectQueryImpl(Table.getTable("ADSMForestDomains"));
                    query.addSelectColumn(Column.getColumn(null,"*"));
                    dataObj = CommonUtil.getPersistence().get(query);
                    it = dataObj.getRows("ADSMForestDomains");
                    while (it.hasNext()) {
                            Row r = (Row) it.next();
                            Long forestId = (Long) r.get("FOREST_ID");
                            String domainName = (String) r.get("DOMAIN_NAME");
                            // The first domain of a forest creates its list and later ones append
                            // to it. For example, rows (7,a), (7,b), (8,c) give {7: [a, b], 8:
                            // [c]}.
                            if(!forestLinkedDomains.containsKey(forestId)) {
                                    ArrayList<String> temp = new ArrayList();
                                    temp.add(domainName);
                                    forestLinkedDomains.put(forestId,temp);
                            }
                            else {
                                    forestLinkedDomains.get(forestId).add(domainName);
                            }
                    }


            }
            catch(Exception e) {
                    e.printStackTrace();
            }
    }

    /**
     * These getters return the live tables shared by every caller. Writing through them changes
     * the cache for all callers.
     */
    public Hashtable<String, String> getDomainVsDefaultNamingContext() {
        return domainVsDefaultNamingContext;
    }

    public Hashtable<String, String> getDefaultNamingContextVsDomainName() {
        return defaultNamingContextVsDomainName;
    }

    public Hashtable<String, String> getDomainFlatNameVsDomainName() {
        return domainFlatNameVsdomainName;
    }

    public Hashtable<String, String> getDomainNameVsDomainDNSName() {
        return domainNameVsDomainDNSName;
    }

    public Hashtable<String, String> getDomainDNSNameVsDomainName() {
        return domainDNSNameVsDomainName;
    }

    /**
     * A domain never passed to updateDomainVsRIDMaster has no entry here.
     */
    public Hashtable<String, String> getDomainVsRIDMaster() {
        return domainVsRIDMaster;
    }

    public void updateDomainVsRIDMaster(String domainName, String RIDMaster) {
    domainVsRIDMaster.put(domainName, RIDMaster);
    }

    public ArrayList<String> getconfiguredDomainList() {
        // An empty list, for example after reInitConfiguredDomainList, triggers a reload. The
        // check is repeated under the class lock so that only one thread queries.
        if (configuredDomainList.isEmpty()) {
            try {
                synchronized (DomainInfoCache.class) {
                    if (configuredDomainList.isEmpty()) {
                        Table table = Table.getTable("ADSMDomainConfiguration");
                        SelectQuery selectQuery = new SelectQueryImpl(table);
                        selectQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                        // Uses the same filter and sort as init, so a reloaded list keeps the
                        // default domain first and the rest in name order.
                        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "", 1));
                        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"), false));
                        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), true));
                        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                        Iterator iterator = dataObject.getRows("ADSMDomainConfiguration");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            String domainName = (String) row.get("DOMAIN_NAME");
                            // The contains check keeps a name from being listed twice.
                            if (!configuredDomainList.contains(domainName)) {
                                configuredDomainList.add(domainName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns the live list. If the reload fails or finds no rows, an empty list comes back
        // and the next call queries again.
        return configuredDomainList;
    }

    public ArrayList<String> getLdapSSLEnabledDomainList() {
        // A null list, set by reInitLdapSSLEnabledDomainList, triggers a reload of the domains
        // whose IS_LDAP_SSL_ENABLED is "true".
        if (LdapSSLEnabledDomainList == null) {
            try {
                synchronized (DomainInfoCache.class) {
                    if (LdapSSLEnabledDomainList == null) {
                        // The list is created before the query runs. A failed query therefore
                        // leaves it empty rather than null, and it is not reloaded until
                        // reInitLdapSSLEnabledDomainList sets it to null again.
                        LdapSSLEnabledDomainList = new ArrayList<String>();
                        Table table = Table.getTable("ADSMDomainConfiguration");
                        SelectQuery selectQuery = new SelectQueryImpl(table);
                        selectQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "IS_LDAP_SSL_ENABLED"), "true", 0));
                        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                        Iterator iterator = dataObject.getRows("ADSMDomainConfiguration");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            String domainName = (String) row.get("DOMAIN_NAME");
                            if (!LdapSSLEnabledDomainList.contains(domainName)) {
                                LdapSSLEnabledDomainList.add(domainName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return LdapSSLEnabledDomainList;
    }

    /**
     * Rereads one domain's row and refreshes its entries in all five name maps, adding the domain
     * to configuredDomainList if it is new. Holds the class lock throughout.
     */
    public void updateDomainVsDefaultNamingContext(String domainName) {
        try {
            synchronized (DomainInfoCache.class) {
                Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
                // A domain with no row leaves every map unchanged.
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getRow("ADSMDomainConfiguration");
                    String defaultNamingContext = (String) row.get("DEFAULT_NAMING_CONTEXT");
                    String domainDNSName = (String) row.get("DOMAIN_DNS_NAME");
                    String domainFlatName = (String) row.get("DOMAIN_FLAT_NAME");
                    domainVsDefaultNamingContext.put(domainName, defaultNamingContext);
                    defaultNamingContextVsDomainName.put(defaultNamingContext, domainName);
                    domainNameVsDomainDNSName.put(domainName, domainDNSName);
                    domainDNSNameVsDomainName.put(domainDNSName, domainName);
                    domainFlatNameVsdomainName.put(domainFlatName, domainName);
                    if (!configuredDomainList.contains(domainName)) {
                        configuredDomainList.add(domainName);
                        // The list keeps the default domain first, because init sorts on
                        // IS_DEFAULT_DOMAIN descending. Only the entries after index 0 are sorted,
                        // so that first entry stays where it is. With two or fewer entries the
                        // tail has at most one item and needs no sort.
                        if (configuredDomainList.size() > 2) {
                            // For example, [d0, b, c] plus a becomes [d0, b, c, a], and sorting
                            // the tail gives [d0, a, b, c].
                            Collections.sort(configuredDomainList.subList(1, configuredDomainList.size()));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDomainStatus(String domainName, int status) {
        // Any cached status is replaced, and getDomainStatus then returns this value without
        // recomputing it.
        if (domainStatusHash.containsKey(domainName)) {
            domainStatusHash.remove(domainName);
        }
        domainStatusHash.put(domainName, status);
    }

    public int getDomainStatus(String domainName) {
        if (!domainStatusHash.containsKey(domainName)) {
            // The domain's ROOT_DOMAIN_NAMING_CONTEXT from DomainUtil is compared with ADHandler's
            // current root, ignoring case.
            Properties domainDetails = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
            String currentRootDomainNamingContext = ADHandler.getRootDomainNamingContext();
            // Status 0 means the domain's root naming context matches the current one, and 1 means
            // it does not. The result is cached until setDomainStatus replaces it.
            if (currentRootDomainNamingContext.equalsIgnoreCase((String) domainDetails.get("ROOT_DOMAIN_NAMING_CONTEXT"))) {
                domainStatusHash.put(domainName, 0);
            } else {
                domainStatusHash.put(domainName, 1);
            }
        }
        // The value is unboxed from the Integer stored above or by setDomainStatus.
        return (int) domainStatusHash.get(domainName);
    }

    public Properties getLcsServerDetails(String lcsServerDN) {
        // The whole LCS server table is loaded once on first use. Lookups then go by DN, and an
        // unknown DN returns null.
        if (lcsServerDNVsDetails == null) {
            synchronized (DomainInfoCache.class) {
                if (lcsServerDNVsDetails == null) {
                    lcsServerDNVsDetails = LCSServerHandler.getLCSServerDetails();
                }
            }
        }
        return lcsServerDNVsDetails.get(lcsServerDN);
    }

    public void resetLcsServerDetails() {
        // Setting the table to null makes the next getLcsServerDetails call load it again.
        lcsServerDNVsDetails = null;
    }

    /**
     * Synchronized on this instance, which is a different lock from the class lock that
     * getNearestGC takes. A null GC removes the entry.
     */
    public synchronized void setNearestGC(String domainName, String nearestGC) {
        if (nearestGC != null) {
            domainVsNearestGc.put(domainName, nearestGC);
        } else {
            domainVsNearestGc.remove(domainName);
        }
    }

    public String getNearestGC(String domainName) {
        // A cached "" is returned at once, because only null counts as missing.
        String nearestGC = domainVsNearestGc.get(domainName);
        if (nearestGC != null) {
            return nearestGC;
        }
        synchronized (DomainInfoCache.class) {
            // The second check skips the ForestHandler call when another thread filled the entry
            // while this one waited for the lock.
            if (domainVsNearestGc.get(domainName) == null) {
                nearestGC = ForestHandler.getNearestGC(domainName);
                if (nearestGC == null) {
                    // A domain with no nearest GC is cached as "" so that ForestHandler is not
                    // asked again. Callers get "" rather than null in that case.
                    setNearestGC(domainName, "");
                } else {
                    setNearestGC(domainName, nearestGC);
                }
            }
        }
        return domainVsNearestGc.get(domainName);
    }

        public void setObjectProperties(String sessionID, Properties prop) {
        // A null value is ignored rather than stored.
        if (prop != null) {
            objectProperties.put(sessionID, prop);
        }
    }

        public Hashtable getObjectProperties() {
        return objectProperties;
    }

    /**
     * A repeat call for the same session replaces its list, and a null list is ignored.
     */
    public void setObjectACLs(String sessionID, ArrayList prop) {
        if (prop != null) {
            objectACLs.put(sessionID, prop);
        }
    }
    /**
     * Same rule as the two setters above: a null value is ignored and a repeat call for the same
     * session replaces its entry.
     */
    public void setUserTerminalProps(String sessionID, Properties prop) {
        if (prop != null) {
            userTerminalProps.put(sessionID, prop);
        }
    }

    public Hashtable getObjectACLs() {
        return objectACLs;
    }

    public Hashtable getUserTerminalProps() {
        return userTerminalProps;
    }

    /**
     * Drops the object property and ACL entries for each listed session id. userTerminalProps
     * entries are not touched.
     */
    public void removeObjectAndACLsValues(ArrayList currSessionIdList) {
        for(int i=0; i<currSessionIdList.size();i++) {
            if(objectProperties.containsKey(currSessionIdList.get(i))) {
                    objectProperties.remove(currSessionIdList.get(i));
            }
            if(objectACLs.containsKey(currSessionIdList.get(i))) {
                    objectACLs.remove(currSessionIdList.get(i));
            }
        }
    }
    
    public Hashtable getAutoMailServerForDomain(String domainName){
        // Loaded once per domain name from ExchangeUtil, using the same check, lock and recheck
        // pattern as the other loaders.
        Hashtable mailServerDet = autoMailServerVsDomain.get(domainName);
        if(mailServerDet == null){
            synchronized(DomainInfoCache.class){
                mailServerDet = autoMailServerVsDomain.get(domainName);
                if(mailServerDet == null){
                    mailServerDet = ExchangeUtil.getAutoMailServerForDomain(domainName);
                    autoMailServerVsDomain.put(domainName, mailServerDet);
                }
            }
        }
        return mailServerDet;
    }
    
    public void removeAutoMailServerForDomain(String domainName){
        // Removing the entry makes the next getAutoMailServerForDomain call ask ExchangeUtil
        // again.
        autoMailServerVsDomain.remove(domainName);
    }

        public String getMailServerForDAG(String domainName, String dagDN){
        // Cached by DAG DN alone. domainName is passed to ExchangeHandler only on a miss, so the
        // first call for a DAG decides the server cached for it.
        String mailServer = dagVsMailServer.get(dagDN);
        if(mailServer == null){
            synchronized(DomainInfoCache.class){
                mailServer = dagVsMailServer.get(dagDN);
                if(mailServer == null){
                    mailServer = ExchangeHandler.getMailServerForDAG(domainName, dagDN);
                    dagVsMailServer.put(dagDN, mailServer);
                }
            }
        }
        return mailServer;
        }

        public void clearDagVsMailServer(){
            // Emptying the map forces each DAG to be looked up again on its next request.
            dagVsMailServer.clear();
        }

        public List<String> getDAGVsMailServersCache(String domainName, String dagDN){
        // Also keyed by DAG DN alone, with the same first-caller rule as getMailServerForDAG.
        List<String> mailServerList = dagVsMailServersCache.get(dagDN);
        if(mailServerList == null){
            synchronized(DomainInfoCache.class){
                mailServerList = dagVsMailServersCache.get(dagDN);
                if(mailServerList == null){
                    mailServerList = ExchangeHandler.getMailServersForDAG(domainName, dagDN);
                    dagVsMailServersCache.put(dagDN, mailServerList);
                }
            }
        }
        return mailServerList;
        }

        public void clearDagDAGVsMailServersCache(){
            dagVsMailServersCache.clear();
        }

    public ArrayList getForestDomains(String domainName){
        // Keys are lower-cased, so lookups ignore the case of the domain name.
        ArrayList forestDomains = domainVsForestDomains.get(domainName.toLowerCase());
        if(forestDomains != null){
            return forestDomains;
        }
        // DomainUtil receives the name as given while the key is lower-cased, so "A.com" and
        // "a.com" share one entry loaded by whichever came first.
        forestDomains = DomainUtil.getForestDomains(domainName);
        domainVsForestDomains.put(domainName.toLowerCase(),forestDomains);
        return forestDomains;
    }

        public Hashtable getExchangeStoreCache(String domainName){
        // A null entry or an empty table both count as not loaded. That is why
        // reInitializeExchangeStoreCache puts an empty table to force a reload.
        if(domainVsXchangeStoreServers.get(domainName) == null || domainVsXchangeStoreServers.get(domainName).isEmpty()){
            synchronized(DomainInfoCache.class){
                if(domainVsXchangeStoreServers.get(domainName) == null || domainVsXchangeStoreServers.get(domainName).isEmpty()){
                    domainVsXchangeStoreServers.put(domainName, ExchangeHandler.getExchangeStoresForCache(domainName,null));
                }
            }
        }
        return domainVsXchangeStoreServers.get(domainName);
        }

        public Hashtable getExchangeStoreDefaultQuotaCache(String storeDN){
        // Same rule as the store cache: a missing or empty entry is treated as not loaded, keyed
        // by store DN.
        if(mailboxStoresVsDefaultQuotas.get(storeDN) == null || mailboxStoresVsDefaultQuotas.get(storeDN).isEmpty()){
            synchronized(DomainInfoCache.class){
                if(mailboxStoresVsDefaultQuotas.get(storeDN) == null || mailboxStoresVsDefaultQuotas.get(storeDN).isEmpty()){
                    mailboxStoresVsDefaultQuotas.put(storeDN,ExchangeHandler.getExchangeStoresQuotaForCache(storeDN));
                }
            }
        }
        return mailboxStoresVsDefaultQuotas.get(storeDN);
        }

        public void reInitializeExchangeStoreCache(String domainName){
        // An empty table is stored rather than the key removed. Both have the same effect on the
        // next getExchangeStoreCache call.
        domainVsXchangeStoreServers.put(domainName, new Hashtable());
        }

         public void reInitializemailboxStoresVsDefaultQuotasCache(){
        // Replaces the whole quota map, so every store reloads on its next request. Readers
        // already holding the old map keep it.
        mailboxStoresVsDefaultQuotas=new Hashtable();
        }

    /**
     * Adds or replaces one domain's SID entries: flat name to {DOMAIN_NAME, DOMAIN_SID}, and SID
     * to domain name.
     */
    public void updateDomainSidCache(String domainName, String domainFlatName, String domainSid){
        try{
            synchronized(DomainInfoCache.class){
                // Both lazy loaders run first while their maps may still be empty. Putting the new
                // entry first would make each map non-empty, and the loader would then skip every
                // other domain.
                getDomainSidCache();
                getDomainNameForSid(domainSid);
                Properties domainProps = new Properties();
                domainProps.put("DOMAIN_NAME", domainName);
                domainProps.put("DOMAIN_SID", domainSid);
                domainSidCache.put(domainFlatName, domainProps);
                domianSidvsDomainName.put(domainSid, domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes one domain from the SID maps, the name maps, the configured list and the OU cache,
     * then reloads the forest maps. The class lock is reentrant, so the nested lock in
     * removeOUCacheEntry does not block.
     */
    public void removeCacheData(String domainName, String defaultNamingContext,String domainFlatName) {
        try {
            synchronized (DomainInfoCache.class) {
                // The SID-to-name entry is reached through the flat-name entry removed here.
                // Removing the two in the other order would leave the SID entry orphaned.
                Properties domainProps = domainSidCache.remove(domainFlatName);
                if (domainProps != null) {
                    domianSidvsDomainName.remove((String) domainProps.get("DOMAIN_SID"));
                }
                domainVsDefaultNamingContext.remove(domainName);
                defaultNamingContextVsDomainName.remove(defaultNamingContext);
                // The DNS name comes from the removed entry, because the caller does not pass it.
                String domainDNSName = domainNameVsDomainDNSName.remove(domainName);
                if (domainDNSName != null) {
                    domainDNSNameVsDomainName.remove(domainDNSName);
                }
                domainFlatNameVsdomainName.remove(domainFlatName);
                // List.remove(Object) drops only the first matching name.
                configuredDomainList.remove(domainName);
                removeOUCacheEntry(domainName);
                                // Forest maps are rebuilt from the database rather than edited, so
                                // the removed domain drops out of forestLinkedDomains.
                                reinitForestDetails();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads only while the map is empty. Once any entry exists, a domain added later reaches the
     * cache only through updateDomainSidCache.
     */
    public Hashtable getDomainSidCache() {
        try{
            synchronized(DomainInfoCache.class){
                if(domainSidCache.isEmpty()){
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_SID"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    Iterator it = dataObject.getRows("ADSMDomainConfiguration");
                    while(it.hasNext()){
                        Row r = (Row)it.next();
                        String domainName = (String)r.get("DOMAIN_NAME");
                        String domainSid = (String)r.get("DOMAIN_SID");
                        String domainFlatName = (String)r.get("DOMAIN_FLAT_NAME");
                        // A row with no stored SID gets one from AD, and the SID is written back
                        // to the table. Only rows that end with both a SID and a flat name go into
                        // the cache, keyed by flat name.
                        if (domainSid == null){
                            try{
                                domainSid = ADHandler.getDomainSid(domainName);
                                UpdateQuery s = new UpdateQueryImpl("ADSMDomainConfiguration");
                                Criteria c = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
                                s.setCriteria(c);
                                s.setUpdateColumn("DOMAIN_SID", domainSid);
                                CommonUtil.getPersistence().update(s);
                            }catch(Exception e){
                                System.out.println("error while updating domain_sid for :"+domainName);
                                e.printStackTrace();
                            }
                        }
                        if(domainSid != null && domainFlatName != null){
                            Properties domainProps = new Properties();
                            domainProps.put("DOMAIN_NAME", domainName);
                            domainProps.put("DOMAIN_SID", domainSid);
                            domainSidCache.put(domainFlatName, domainProps);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Returns the live table, also after a failure, when it may be partly filled.
        return domainSidCache;
    }

    /**
     * Takes a full object SID and returns the name of the domain it belongs to, or null if the SID
     * is not known.
     */
    public String getDomainNameForSid(String sid) {
        String retDomainName = null;
        try{
            synchronized(DomainInfoCache.class){
                // The nested getDomainSidCache call takes the same class lock again, which is
                // allowed because the lock is reentrant.
                if(domianSidvsDomainName.isEmpty()){
                    Hashtable domainSidCache = getDomainSidCache();
                    Iterator it = domainSidCache.entrySet().iterator();
                    while(it.hasNext()){
                        Map.Entry entry = (Map.Entry)it.next();
                        Properties domainProps = (Properties)entry.getValue();
                        // The values read here are the DOMAIN_SID and DOMAIN_NAME entries stored
                        // by getDomainSidCache.
                        domianSidvsDomainName.put((String)domainProps.get("DOMAIN_SID"), (String)domainProps.get("DOMAIN_NAME"));
                    }
                }
            }
            // The last '-' segment is cut off, so a full object SID such as "S-1-5-21-1-2-3-1105"
            // is looked up by its domain part "S-1-5-21-1-2-3". A string with no '-' returns null.
            int ind = sid.lastIndexOf('-');
            if(ind != -1){
                retDomainName = domianSidvsDomainName.get(sid.substring(0, ind));
            }            
        }catch(Exception e){
            e.printStackTrace();
        }
        return retDomainName;
    }

    /**
     * On a miss, O365MgmtHandler is asked by AD domain name. A found tenant fills the domain,
     * tenant and WAAD id maps together. A domain with no tenant is not cached, so each call for it
     * queries again and returns a new empty Properties.
     */
    public Properties getO356AccountProperties(String domainName) {
        if (domainVsO365Account.get(domainName) == null || domainVsO365Account.get(domainName).isEmpty()) {
            synchronized (DomainInfoCache.class) {
                if (domainVsO365Account.get(domainName) == null || domainVsO365Account.get(domainName).isEmpty()) {
                    Properties props = O365MgmtHandler.getO365DetailsforCacheUsingADDomainName(domainName, FcLayoutConstants.OFFICE_365_APPID);
                    if (!props.isEmpty()) {
                        ArrayList<String> o365Account = new ArrayList<String>();
                        o365Account.add((String) props.get("O365_TENANT"));
                        domainVsO365Account.put(domainName, o365Account);
                        o356AccountVsProperties.put(o365Account.get(0), props);
                        waadDomainIdVsWaadTenantId.put((Long) props.get("WAAD_DOMAIN_ID"), (String) props.get("O365_TENANT"));
                    }
                }
            }
        }
        ArrayList<String> o365Account = domainVsO365Account.get(domainName);
        if (o365Account != null && !o365Account.isEmpty()) {
            // Only the first tenant in the domain's list is used.
            return o356AccountVsProperties.get(o365Account.get(0));
        }
        else {
            return  new Properties();
        }
    }

    public Properties getWAADDomainProperties(String waadTenantId) {
        // Looks up by tenant id. The lock is taken but the map is not checked again inside it, so
        // every thread that missed calls the handler.
        Properties returnProps = o356AccountVsProperties.get(waadTenantId);
        if (returnProps == null || returnProps.isEmpty()) {
            synchronized (DomainInfoCache.class) {
                // A miss or an empty entry reloads from O365MgmtHandler, and the map is read again
                // afterwards. An unknown tenant returns an empty Properties.
                Properties props = O365MgmtHandler.getO365DetailsforCacheUsingWaadTenantId(waadTenantId, FcLayoutConstants.OFFICE_365_APPID);
                if (!props.isEmpty()) {
                    waadDomainIdVsWaadTenantId.put((Long) props.get("WAAD_DOMAIN_ID"), waadTenantId);
                    o356AccountVsProperties.put(waadTenantId, props);
                    if(props.get("LINKED_AD_DOMAINS") != null) {
                        o365AccountVsDomain.put(waadTenantId,(ArrayList) props.get("LINKED_AD_DOMAINS"));
                    }
                }
            }
        }
        returnProps = o356AccountVsProperties.get(waadTenantId);
        if ( returnProps != null && !returnProps.isEmpty()) {
            return o356AccountVsProperties.get(waadTenantId);
        }
        else {
            return new Properties();
        }
    }

    public String getO365Account(String domainName) {
        if (domainVsO365Account.get(domainName) == null || domainVsO365Account.get(domainName).isEmpty()) {
            synchronized (DomainInfoCache.class) {
                // A miss loads O365 properties for every configured domain, not only the one
                // requested.
                getO356AccountProperties();
            }
        }
        ArrayList<String> o365Account = domainVsO365Account.get(domainName);
        // Returns "" when no tenant is linked to the domain.
        if ( o365Account != null && o365Account.size() != 0 ) {
            return o365Account.get(0);
        }
        else {
            return "";
        }
    }

    public Properties getWAADDomainProperties(Long waadDomainId) {
        // Uses the OFFICE_365_APPID constant as the app id.
        return getWAADDomainProperties(waadDomainId, FcLayoutConstants.OFFICE_365_APPID);
    }

    public Properties getWAADDomainProperties(Long waadDomainId, int iamAppID) {
        // On a miss, the handler result for the given iamAppID is cached. The cache does not
        // record iamAppID, so a later call with another app id gets the same entry.
        String waadTenantId = waadDomainIdVsWaadTenantId.get(waadDomainId);
        if (waadTenantId == null) {
            synchronized (DomainInfoCache.class) {
                Properties props = O365MgmtHandler.getO365DetailsforCacheUsingWaadDomainId(waadDomainId, iamAppID);
                // The tenant id comes from O365_TENANT in the loaded properties. The id-to-tenant
                // map is what later calls use to find the cached properties.
                if (props != null && !props.isEmpty()) {
                    waadTenantId = (String) props.get("O365_TENANT");
                    waadDomainIdVsWaadTenantId.put(waadDomainId, waadTenantId);
                    o356AccountVsProperties.put(waadTenantId, props);
                    if(props.get("LINKED_AD_DOMAINS") != null) {
                        o365AccountVsDomain.put(waadTenantId, (ArrayList) props.get("LINKED_AD_DOMAINS"));
                    }
                }
            }
        }
        waadTenantId = waadDomainIdVsWaadTenantId.get(waadDomainId);
        if ( waadTenantId != null) {
            return o356AccountVsProperties.get(waadTenantId);
        }
        else {
            return new Properties();
        }
    }

    public ArrayList<String> getLinkedADDomains(String tenantId, int iamAppID){
        // Same empty-means-missing rule. A tenant whose handler result has no LINKED_AD_DOMAINS is
        // queried again on every call.
        if (o365AccountVsDomain.get(tenantId) == null || o365AccountVsDomain.get(tenantId).isEmpty() ) {
            synchronized (DomainInfoCache.class) {
                if (o365AccountVsDomain.get(tenantId) == null || o365AccountVsDomain.get(tenantId).isEmpty() ) {
                    Properties props = O365MgmtHandler.getO365DetailsforCacheUsingWaadTenantId(tenantId, iamAppID );
                    if (!props.isEmpty() && props.get("LINKED_AD_DOMAINS") !=null) {
                        o365AccountVsDomain.put(tenantId, (ArrayList) props.get("LINKED_AD_DOMAINS"));
                    }
                }
            }
        }
        ArrayList<String> linkedADDomains = o365AccountVsDomain.get(tenantId);
        if ( linkedADDomains != null && !linkedADDomains.isEmpty() ) {
            // Returns the cached list itself, so changes the caller makes alter the cache.
            return linkedADDomains;
        }
        else {
            // A tenant with no linked domains gets a new empty list instead of null.
            return new ArrayList<String> ();
        }
    }

    /**
     * Collects one Properties per configured domain, in DomainUtil's order, with an empty
     * Properties for a domain with no tenant. A failure returns what was gathered so far.
     */
    public ArrayList<Properties> getO356AccountProperties(){
        ArrayList<Properties> propsList = new ArrayList<Properties>();
        ArrayList<String> domainNames;
        try{
            domainNames = DomainUtil.getConfiguredDomainNamesList();
            for(String domainName : domainNames){
                propsList.add(getO356AccountProperties(domainName));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return propsList;
    }

    public void reInitializeO356Cache() {
        // Each O365 map is replaced by a new empty one, so every lookup reloads. Threads already
        // holding an old map keep reading it.
        domainVsO365Account = new Hashtable<String, ArrayList<String>>();
        o356AccountVsProperties = new Hashtable<String, Properties>();
        waadDomainIdVsWaadTenantId = new Hashtable<Long, String>();
        o365AccountVsDomain = new Hashtable<String, ArrayList<String>>();
    }

    public void reInitializeGSuiteCache() {
        // Replaces both GSuite maps, so the next GSuite getter refills them through
        // GoogleAppMgmtHandler.
        gSuiteTenantIdVsProperties = new Hashtable<String, Properties>();
        gSuiteDomainIdVsTenantId = new Hashtable<Long, String>();
    }

    public Hashtable getGSuiteDetails(Long waadDomainId) {
        // Refills when the id map is empty, then resolves id to tenant to properties. An unknown
        // id returns null.
        if(gSuiteDomainIdVsTenantId == null || gSuiteDomainIdVsTenantId.isEmpty()) {
            fillGSuiteDetailsInCache();
        }
        String tenantId = gSuiteDomainIdVsTenantId.get(waadDomainId);
        return tenantId == null ? null : getGSuiteDetails(tenantId);
    }

    public Hashtable getGSuiteDetails(String tenantId) {
        // Refills when the tenant map is empty. An unknown tenant returns null.
        if (gSuiteTenantIdVsProperties == null || gSuiteTenantIdVsProperties.isEmpty()) {
            fillGSuiteDetailsInCache();
        }
        return gSuiteTenantIdVsProperties.get(tenantId);
    }

    public void fillGSuiteDetailsInCache() {
        try {
            Hashtable details = GoogleAppMgmtHandler.getGSuiteDetailsForCache();
            // A null result leaves both maps as they were.
            if (details != null) {
                Enumeration e = details.keys();
                while(e.hasMoreElements()) {
                    String tenantId = (String) e.nextElement();
                    Properties gSuiteAccountProps = (Properties) details.get(tenantId);
                    // Every entry must carry a Long WAAD_DOMAIN_ID. The cast fails otherwise and
                    // the catch stops the loop.
                    Long waadDomainId = (Long) gSuiteAccountProps.get("WAAD_DOMAIN_ID");
                    gSuiteDomainIdVsTenantId.put(waadDomainId, tenantId);
                }
                // The tenant map is replaced as a whole, while domain-id entries are added on top
                // of the existing ones.
                gSuiteTenantIdVsProperties = details;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String> getConfiguredGSuiteAccounts() {
        // Unlike fillGSuiteDetailsInCache, this refills only the tenant map and leaves
        // gSuiteDomainIdVsTenantId alone.
        if(gSuiteTenantIdVsProperties == null || gSuiteTenantIdVsProperties.isEmpty()) {
            Hashtable details = GoogleAppMgmtHandler.getGSuiteDetailsForCache();
            if (details != null) {
                gSuiteTenantIdVsProperties = details;
            }
        }
        // Collections.list copies the keys into a new list, so changing the result does not touch
        // the cache.
        ArrayList<String> configuredAccounts = Collections.list(gSuiteTenantIdVsProperties.keys());
        return configuredAccounts;
    }

    /**
     * Groups the domain's Exchange servers by EXCH_TYPE and then by SITE. An empty result counts
     * as missing, so reInitializeExchangeServerCache forces a reload.
     */
    public HashMap<String,HashMap<String,ArrayList<Properties>>> getExchangeServerCache(String domainName){
        if(domainVsXchangeServerVersions.get(domainName) == null || domainVsXchangeServerVersions.get(domainName).isEmpty()){
            synchronized(DomainInfoCache.class){
                if(domainVsXchangeServerVersions.get(domainName) == null || domainVsXchangeServerVersions.get(domainName).isEmpty()){
                    ArrayList xchangeServerList = ExchangeHandler.getExchangeServersForCache(domainName);
                    // LinkedHashMap keeps versions in the order they are first seen.
                    HashMap versionVsServers = new LinkedHashMap();
                    for(int i =0;i<xchangeServerList.size();i++){
                        HashMap siteVsServers = new LinkedHashMap();
                        Properties serverProp = (Properties)xchangeServerList.get(i);
                        ArrayList<Properties> serverList = new ArrayList<Properties>();
                        // String.valueOf makes the version key from any EXCH_TYPE type, and turns
                        // a missing one into "null".
                        String vers = String.valueOf(serverProp.get("EXCH_TYPE"));
                        String site = (String)serverProp.get("SITE");
                        // When the version already exists, its stored site map and that site's
                        // list are reused, so the new server is appended to them.
                        if(versionVsServers.get(vers) != null){
                            siteVsServers = (HashMap)versionVsServers.get(vers);
                            if(siteVsServers.get(site) != null){
                                serverList =(ArrayList) siteVsServers.get(site);
                            }
                        }
                        serverList.add(serverProp);
                        siteVsServers.put(site,serverList);
                        // This builds version -> site -> list of server Properties. For example,
                        // two servers with EXCH_TYPE 15, one in site A and one in site B, give
                        // {"15": {A: [s1], B: [s2]}}. Each pass stores a fresh HashMap copy of the
                        // site map, so the site order is not the insertion order.
                        versionVsServers.put(vers, new HashMap(siteVsServers));
                    }
                    domainVsXchangeServerVersions.put(domainName, versionVsServers);
                }
            }
        }
        return domainVsXchangeServerVersions.get(domainName);
    }

    public void reInitializeExchangeServerCache(String domainName){
        // An empty map, not a removed key, makes the next getExchangeServerCache call reload the
        // domain.
        domainVsXchangeServerVersions.put(domainName, new HashMap());
    }

    public HashMap<Long,HashMap> getAccessMaskListFromCache(String permObjectType, Boolean getAdvanced) {
        // Loads the type's pair of maps through the one-argument overload when absent, then
        // returns the basic map or the advanced one.
        if(accessMaskList.get(permObjectType) == null) {
            getAccessMaskListFromCache(permObjectType);
        }
        return accessMaskList.get(permObjectType).get(getAdvanced);
    }

    public Hashtable getAccessMaskListFromCache(String permObjectType) {
        if(accessMaskList.get(permObjectType)==null)
        {
            // The file-server caches use their own lock object instead of the class lock, so they
            // do not wait on domain loading.
            synchronized(fsmSyncObject){
                if(accessMaskList.get(permObjectType) == null){
                    Hashtable<Boolean, HashMap<Long, HashMap>> maskHash = new Hashtable<Boolean, HashMap<Long, HashMap>> ();
                    // The handler's list must hold at least two maps, because indexes 0 and 1 are
                    // read.
                    ArrayList maskList = FileServerMgmtHandler.getAccessMaskListForCache(permObjectType);
                    // Element 0 of the handler's list is stored under false and element 1 under
                    // true. The Boolean overload selects between them with getAdvanced.
                    maskHash.put(false, (HashMap<Long, HashMap>) maskList.get(0));
                    maskHash.put(true, (HashMap<Long, HashMap>) maskList.get(1));
                    accessMaskList.put(permObjectType, maskHash);
                }
            }
        }
        return accessMaskList.get(permObjectType);
    }

    public HashMap<Long,HashMap> getInheritTypeListFromCache(String permObjectType) {
        // Loaded once per permission object type under fsmSyncObject. This class has no method
        // that resets it.
        if (inheritTypeList.get(permObjectType) == null) {
            synchronized (fsmSyncObject){
                if (inheritTypeList.get(permObjectType)==null) {
                    HashMap<Long, HashMap> maskList = FileServerMgmtHandler.getInheritTypeListForCache(permObjectType);
                    inheritTypeList.put(permObjectType, maskList);
                }
            }
        }
        return inheritTypeList.get(permObjectType);
    }

    public void reInitConfiguredDomainList() {
        synchronized (DomainInfoCache.class) {
        // Callers already holding the old list keep its old contents.
        configuredDomainList = new ArrayList();
        }
    }

    public void reInitSiteBasedOUHash(String domainName) {
        // Same effect as removeOUCacheEntry, but without taking the class lock.
        if (domainVsOUBasedDCList.get(domainName) != null) {
            domainVsOUBasedDCList.remove(domainName);
        }
    }

    public void reInitLdapSSLEnabledDomainList() {
        synchronized (DomainInfoCache.class) {
            // Set under the class lock so that a reload running in getLdapSSLEnabledDomainList is
            // not cut short midway.
            LdapSSLEnabledDomainList = null;
        }
    }

    public void removeOUCacheEntry(String domainName) {
        // Dropping the entry makes the next getSiteBasedOUHash call query the OU mappings again.
        if(domainVsOUBasedDCList.get(domainName) != null) {
            synchronized (DomainInfoCache.class) {
                if(domainVsOUBasedDCList.get(domainName) != null) {
                    domainVsOUBasedDCList.remove(domainName);
                }
            }
        }
    }

    /**
     * Builds, for one domain, a map from OU distinguished name to a Properties holding DC_LIST,
     * the DC names, and IS_INHERIT. It joins ADSMOUMappedDCs to ADSMOUMapping on MAPPED_OU_ID =
     * UNIQUE_ID and filters by DOMAIN_NAME.
     */
    public Properties getSiteBasedOUHash(String domainName) {
        try {
            if(domainVsOUBasedDCList.get(domainName) == null) {
                synchronized (DomainInfoCache.class) {
                    if(domainVsOUBasedDCList.get(domainName) == null) {
                        if (domainVsOUBasedDCList == null) {
                            domainVsOUBasedDCList = new Hashtable<String, Properties>();
                        }
                        Properties OUvsDCHash = new Properties();
                        // The empty entry is stored before the query runs. If the query fails, the
                        // domain keeps an empty result and is not queried again until
                        // removeOUCacheEntry or reInitSiteBasedOUHash drops it.
                        domainVsOUBasedDCList.put(domainName, OUvsDCHash);

                        Connection connection = null;
                        DataSet dataSet = null;

                        try {
                            Table dcMappedTable = Table.getTable("ADSMOUMappedDCs");
                            Table joinTable = Table.getTable("ADSMOUMapping");

                            SelectQuery query = new SelectQueryImpl(dcMappedTable);
                            query.addJoin(new Join(dcMappedTable, joinTable, new String[]{"MAPPED_OU_ID"}, new String[]{"UNIQUE_ID"}, 2));
                            Criteria criteria = new Criteria(Column.getColumn("ADSMOUMapping", "DOMAIN_NAME"), domainName, 0);
                            query.setCriteria(criteria);
                            query.addSelectColumn(Column.getColumn(null, "*"));
                            // Rows come in ascending PRIORITY_ID order, so each OU's DC_LIST
                            // follows that priority. IS_INHERIT is taken from the first row seen
                            // for the OU.
                            query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUMappedDCs", "PRIORITY_ID"), true));

                            RelationalAPI relationalAPI = RelationalAPI.getInstance();
                            connection = relationalAPI.getConnection();
                            // Runs the query through RelationalAPI on its own connection, which
                            // the finally block closes.
                            dataSet = relationalAPI.executeQuery(query, connection);

                            Properties ouProperties = new Properties();
                            while (dataSet.next()) {
                                String ouName = (String) dataSet.getValue("OU_DISTINGUISHED_NAME");
                                // Unboxing fails on a null IS_INHERIT_TO_CHILD. The catch then
                                // ends the loop and keeps the rows read so far.
                                boolean isInheritToChildOu = (Boolean) dataSet.getValue("IS_INHERIT_TO_CHILD");
                                // For example, rows (OU1, dcA), (OU1, dcB), (OU2, dcC) in priority
                                // order give OU1 with DC_LIST [dcA, dcB] and OU2 with [dcC].
                                ouProperties = (Properties) OUvsDCHash.get(ouName);
                                ArrayList mappedDCList = null;
                                if (ouProperties != null) {
                                    mappedDCList = (ArrayList) ouProperties.get("DC_LIST");
                                }
                                if (mappedDCList == null) {
                                    mappedDCList = new ArrayList<String>();
                                    ouProperties = new Properties();
                                    OUvsDCHash.put(ouName, ouProperties);
                                    ouProperties.put("DC_LIST", mappedDCList);
                                    ouProperties.put("IS_INHERIT", isInheritToChildOu);
                                }
                                mappedDCList.add((String) dataSet.getValue("DC_NAME"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Closes the data set and the connection whether or not the query
                            // failed.
                            DBUtil.closeDataSetAndConnection(dataSet, connection);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            // Returns the domain's live Properties, which can be empty.
            return domainVsOUBasedDCList.get(domainName);
    }

    public Boolean isValidDomain(String domainName) {
        // An exact, case-sensitive match against the configured list, which reloads first if it is
        // empty.
        ArrayList configuredDomainList = this.getconfiguredDomainList();
        if (configuredDomainList.contains(domainName)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }

    }

    /**
     * For each domain, reads the login's allowed Exchange server DNs from the database and stores
     * them under the lower-cased domain and the login id.
     */
    public void updateLoginIdVsExchServers(Long loginId,ArrayList<String> domainNameList) {
        Hashtable<Long, ArrayList> domainVsExch = null;
        ArrayList<String> allowedExchangeDN = null;
        for (String domain : domainNameList ) {
            // New objects are built on every pass. The new table is kept only when the domain has
            // no entry yet.
            domainVsExch = new Hashtable<Long, ArrayList>();
            allowedExchangeDN = new ArrayList<String>();
            // Entries are keyed by the lower-cased domain and then by login id. A repeat call for
            // the same login replaces that login's server list.
            if ( loginIdVsExchServers.containsKey(domain.toLowerCase()) ) {
                domainVsExch = loginIdVsExchServers.get(domain.toLowerCase());
                allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMappingsFromDB(domain.toLowerCase(),loginId);
                domainVsExch.put(loginId, allowedExchangeDN);
            }
            else {
                allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMappingsFromDB(domain.toLowerCase(),loginId);
                domainVsExch.put(loginId, allowedExchangeDN);
                loginIdVsExchServers.put(domain.toLowerCase(),domainVsExch);
            }
        }
    }

    public ArrayList<String> getLoginIdVsExchServers(String domainName,Long loginId) {
        // A missing domain or login returns a new empty list. Otherwise the cached list itself is
        // returned.
        ArrayList<String> allowedExchangeDN = new ArrayList<String>();
        Hashtable<Long, ArrayList> domainVsExch = new Hashtable<Long, ArrayList>();
        try {
            if ( loginIdVsExchServers.containsKey(domainName.toLowerCase())) {
                domainVsExch = loginIdVsExchServers.get(domainName.toLowerCase());
                if (domainVsExch.containsKey(loginId)) {
                    allowedExchangeDN = domainVsExch.get(loginId);
                }
            }
        } catch( Exception e) {
            e.printStackTrace();
        }
        return allowedExchangeDN;
    }

    /**
     * Looks up the domain name exactly as passed. Entries are stored lower-cased, so a mixed-case
     * name gets a new empty table.
     */
    public Hashtable getLoginIdVsAuthorizedGroups(Long loginId,String domainName) {
        Hashtable<String,ArrayList> delegatedOUAndGroups = new Hashtable<String, ArrayList>();
        Hashtable<String, Hashtable> groupListForAllDomain = new Hashtable<String, Hashtable>();
        try {
            if ( loginIdVsAuthorizedGroupList != null && loginIdVsAuthorizedGroupList.containsKey(loginId) ) {
                groupListForAllDomain = loginIdVsAuthorizedGroupList.get(loginId);
                if(groupListForAllDomain != null && groupListForAllDomain.containsKey(domainName)) {
                    delegatedOUAndGroups = groupListForAllDomain.get(domainName);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return delegatedOUAndGroups;
    }

    public void updateLoginIdVsAuthorizedGroups(Long loginId,ArrayList<String> domainNameList) {
        // The admin login is never stored here, so getLoginIdVsAuthorizedGroups returns an empty
        // table for it.
        if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) ) {
            return;
        }
        Hashtable<String, Hashtable> groupListForAllDomain = new Hashtable<String, Hashtable>();
        Hashtable<String,ArrayList> delegatedOUAndGroups = new Hashtable<String, ArrayList>();
        ArrayList<Boolean> actionAuth = null;
        try {
            // A failure partway through leaves the login's previous map in place, because the put
            // comes after the loop.
            for (String domainName : domainNameList) {
                // HelpdeskUtil receives the domain name in its original case. Only the cache key
                // is lower-cased.
                delegatedOUAndGroups = HelpdeskUtil.getDelegatedOUAndGroups(loginId,domainName);
                // Domains are stored lower-cased, so lookups must pass the lower-cased name.
                domainName = domainName.toLowerCase();
                groupListForAllDomain.put(domainName, delegatedOUAndGroups);
            }
            // The login's whole per-domain map is replaced, so domains left out of domainNameList
            // are dropped.
            loginIdVsAuthorizedGroupList.put(loginId,groupListForAllDomain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns the first forest whose linked domains contain the exact name, or null if none
     * does.
     */
    public static Long getForestIdfromDomainName(String domainName) {
                DomainInfoCache cache = getInstance();
                Hashtable<Long,ArrayList<String>> forestLinkedDomains = cache.getAllForestLinkedDomains();
                // Hashtable iteration order is not defined, so a domain listed under two forests
                // may resolve to either one.
                for(Long forestId : forestLinkedDomains.keySet()) {
                        ArrayList<String> allDomains = forestLinkedDomains.get(forestId);
                        if(allDomains.contains(domainName)) {
                                return forestId;
                        }
                }
                return null;
        }

    /**
     * A domain seen for the first time triggers setDcTime, which queries the DC. Later calls
     * compute the time from the cached pair.
     */
    public Long getDcTime(String domainName) {
        Long currentDcTime = 0L;
        if (domainVsDcTime.containsKey(domainName)) {
            Hashtable<String,Long> dcTimeDetails = domainVsDcTime.get(domainName);
            Long dcTime = dcTimeDetails.get("DC_TIME");
            Long syncTime = dcTimeDetails.get("SYNC_TIME");
            // The stored DC time is advanced by the time passed since it was fetched, so the DC is
            // queried only once per domain. Both ends of the elapsed time go through
            // DateTimeUtil.getFileTime, so the difference is in that method's scale before it is
            // added to DC_TIME.
            Long timePassed = DateTimeUtil.getFileTime(System.currentTimeMillis()) - DateTimeUtil.getFileTime(syncTime);
            currentDcTime = dcTime+ timePassed;
        }
        else {
            currentDcTime = setDcTime(domainName);
        }
        return currentDcTime;
    }

    public Long setDcTime(String domainName) {
        // The DC time is always read with the admin login id, whoever the caller is.
        Long currentDcTime = ADHandler.getDcCurrentTime(domainName, CommonUtil.ADMIN_LOGIN_ID);
        Hashtable<String, Long> dcTimeDetails = new Hashtable<String, Long>();
        dcTimeDetails.put("DC_TIME", currentDcTime);
        // SYNC_TIME is the local time at the fetch, and getDcTime measures elapsed time from it.
        dcTimeDetails.put("SYNC_TIME", System.currentTimeMillis());
        // Replaces any earlier pair, which resets the starting point that getDcTime measures from.
        domainVsDcTime.put(domainName, dcTimeDetails);
        System.out.println("Getting DC Time From Native - " + domainName + " - " + currentDcTime);
        return currentDcTime;
    }
}
