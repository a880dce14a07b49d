/*
 * Reads Active Directory replication topology over LDAP into the ADSMReplEnvDetails table, then
 * uses that table and the replication result tables to build report stats, charts, filters and
 * queued management tasks. Writing starts in refreshEnvironmentalDetails. It runs a ReplSyncThread
 * that calls fetchReplicationEnvironmentDetails, then populateReplEnvDetailsToDB, which in turn
 * calls populateTrustedDomainEnvDetails. Each stored object keeps its GUID, DN, name and type as
 * columns and its other attributes as PARAMS JSON. Later readers such as
 * getDomainConfiguredDCNames, getTSL, getNTDSDSAGuid and triggerReplication depend on that JSON,
 * so a refresh must have run before they can find rows. The static currentRefreshDomains map is
 * the only mutable state shared between calls.
 */
package com.adventnet.sym.adsm.common.server.replication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.ReplicationMgmtTask;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.charts.DonutChart;
import com.adventnet.sym.adsm.common.server.reports.charts.PieChart;
import com.adventnet.sym.adsm.common.server.reports.charts.StackedColumnChart;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. The nested ReplSyncThread is the only part that runs on its own thread,
 * and it reaches back into the static methods here.
 */
public class ReplicationUtil {

    /**
     * Report ids accepted by isReplicationReport. Id 440 is also the report whose ADSMReports row
     * runDCReplicationReport loads.
     */
    private static ArrayList<Integer> REPLICATION_REPORT_IDS = new ArrayList<Integer>(Arrays.asList(440, 441, 442));

    /**
     * Result codes that getReplicationResultMessage shows with the warning icon instead of the
     * critical one. The lookup uses lastSyncResult.intValue(), so a stored Long is narrowed to int
     * before the contains test.
     */
    private static ArrayList<Integer> TRANSIENT_ERROR_CODES = new ArrayList<Integer>(Arrays.asList(8418));

    /**
     * Maps a domain name to the ReplSyncThread refreshing it, so refreshEnvironmentalDetails can
     * join a running refresh instead of starting another. Entries are added and removed only by
     * that method. Hashtable synchronizes each single call, not a sequence of calls.
     */
    private static Hashtable<String, ReplSyncThread> currentRefreshDomains = new Hashtable();

    /**
     * Runs three LDAP searches below the domain's configuration naming context, each with its own
     * attribute set: crossRef objects under CN=Partitions, servers, sites and site links under
     * CN=Sites, and nTDSService under CN=Services. It then passes the three result lists, keyed
     * crossRef, siteEnv and services, to populateReplEnvDetailsToDB. Settings are read for the
     * admin login id. Search exceptions propagate to the caller, which is ReplSyncThread.run.
     */
    public static void fetchReplicationEnvironmentDetails(String domainName) throws Exception{
        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, new Long(CommonUtil.ADMIN_LOGIN_ID));
        ArrayList<String> attributeList = new ArrayList<String>();
        Properties environmentDetailsProp = new Properties();
        // attributeList is reused for all three searches. It is filled from one constant array,
        // used for a search, then cleared, so attributes asked for one container never leak into
        // the next query.
        for (String ldapName : ReplicationConstants.CROSSREF_ATTRIBUTES) {
            attributeList.add(ldapName);
        }
        // Each base path is a fixed container RDN in front of CONFIGURATION_NAMING_CONTEXT. If
        // that property were absent, string concatenation would insert the text "null" into the
        // path.
        String basePath = "CN=Partitions," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT");
        ArrayList crossRefList = ADHandler.getObjectsWithOutListener(domainDetails, basePath, attributeList, "(objectClass=crossRef)");
        // The group key does not decide a row's type. populateReplEnvDetailsToDB derives
        // OBJECT_TYPE from each object's own objectClass values, so the keys only group the lists.
        environmentDetailsProp.put("crossRef", crossRefList);
        attributeList.clear();
        for (String ldapName : ReplicationConstants.SITE_ENV_ATTRIBUTES) {
            attributeList.add(ldapName);
        }
        basePath = "CN=Sites," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT");
        // siteEnv mixes servers, sites and site links in one list. The objectClass switch in
        // populateReplEnvDetailsToDB tells them apart later.
        ArrayList envList = ADHandler.getObjectsWithOutListener(domainDetails, basePath, attributeList, "(|(objectClass=server)(objectClass=site)(objectClass=siteLink))");
        environmentDetailsProp.put("siteEnv", envList);

        attributeList.clear();
        for (String ldapName : ReplicationConstants.SERVICES_ATTRIBUTES) {
            attributeList.add(ldapName);
        }
        basePath = "CN=Services," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT");
        // getTSL later reads tombstoneLifetime from the nTDSService rows stored from this search.
        ArrayList tslList = ADHandler.getObjectsWithOutListener(domainDetails, basePath, attributeList, "(objectClass=nTDSService)");
        environmentDetailsProp.put("services", tslList);
        attributeList.clear();

        // domainDetails is passed on, and the per-server pass it reaches writes DC-specific values
        // into it. That is why domainDetails is used only here, after all three searches have
        // finished.
        populateReplEnvDetailsToDB(domainName, domainDetails, environmentDetailsProp);
    }

    /**
     * Deletes every ADSMReplEnvDetails row whose DOMAIN_NAME is the given name. Rows added by the
     * per-server pass and NCDetails rows carry the same DOMAIN_NAME, so they are removed too.
     * Errors are printed and not rethrown.
     */
    public static void deleteEnvDetailsForDomain(String domainName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0);             
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rebuilds the domain's environment rows from the fetched objects. Each object becomes one
     * row: GUID, DN and name as columns, an OBJECT_TYPE chosen from its objectClass, and the
     * remaining attributes as PARAMS JSON. crossRef objects also queue their nCName, and a second
     * lookup adds one NCDetails row for each naming context that is found. After the commit,
     * populateTrustedDomainEnvDetails adds DFSR member and nTDSDSA rows for each server. It
     * returns false when any step up to and including the commit throws, and true otherwise.
     */
    public static Boolean populateReplEnvDetailsToDB(String domainName, Properties domainDetails, Properties environmentDetailsProp) throws Exception {
        try {
            // Existing rows for the domain are deleted before reloading, so the table reflects
            // only the latest fetch. This delete swallows its own errors and the reload still
            // proceeds.
            deleteEnvDetailsForDomain(domainName);
            // This DNS-name-to-domain-name map translates each server's DNS domain into the
            // configured domain name that goes into ACTUAL_DOMAIN_NAME.
            Hashtable<String, String> domainDNSvsDomainName = DomainInfoCache.getInstance().getDomainDNSNameVsDomainName();
            // New rows are collected in this DataObject and written by the single update call
            // after both loops, so a failure before that point writes none of them.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReplEnvDetails", (Criteria) null);
            ArrayList<String> ncNameList = new ArrayList<String>();
            // Properties keys come back in no fixed order, so the three groups may be processed in
            // any sequence. Nothing below depends on that order, because ncNameList is only used
            // after every group is done.
            Enumeration propGroup = environmentDetailsProp.keys();
            while (propGroup.hasMoreElements()) {
                String propType = (String) propGroup.nextElement();
                // Each group value is the list returned by one search. A null list would throw on
                // size() and make the whole method return false.
                ArrayList<Properties> envPropList = (ArrayList) environmentDetailsProp.get(propType);
                for (int propId = 0; propId < envPropList.size(); propId++) {
                    Properties propObj = envPropList.get(propId);
                    Row r = new Row("ADSMReplEnvDetails");
                    // Every object is expected to carry objectGUID, distinguishedName and name. A
                    // missing one throws, and the method then returns false without writing
                    // anything.
                    r.set("OBJECT_GUID", ((ArrayList) propObj.get("objectGUID")).get(0));
                    r.set("DISTINGUISHED_NAME", ((ArrayList) propObj.get("distinguishedName")).get(0));
                    r.set("NAME", ((ArrayList) propObj.get("name")).get(0));
                    ArrayList<String> objectClassList = ((ArrayList<String>) propObj.get("objectClass"));
                    String objectType = null;
                    // The first recognized objectClass wins. An object with none of these classes
                    // leaves objectType null, and the following equalsIgnoreCase throws.
                    for (int objIndex = 0; objIndex < objectClassList.size() && objectType == null; objIndex++) {
                        String objectClass = objectClassList.get(objIndex);
                        switch (objectClass) {
                            case "site":
                                objectType = "site";
                                break;
                            case "server":
                                objectType = "server";
                                break;
                            case "nTDSDSA":
                                objectType = "nTDSDSA";
                                break;
                            case "siteLink":
                                objectType = "siteLink";
                                break;
                            case "crossRef":
                                objectType = "namingContext";
                                break;
                            case "nTDSService":
                                objectType = "nTDSService";
                                break;
                            case "msDFSR-Member" :
                                objectType = "dfsrMember";
                                break;
                        }
                    }
                    // Non-server objects keep the queried domain as ACTUAL_DOMAIN_NAME. Only
                    // server rows can end up with another domain there.
                    String dcDomainName = domainName;
                    if (objectType.equalsIgnoreCase("server")) {
                        if (propObj.get("dNSHostName") != null && propObj.get("name") != null) {
                            String dnsHostName = ((ArrayList<String>) propObj.get("dNSHostName")).get(0);
                            String name = ((ArrayList<String>) propObj.get("name")).get(0);
                            // The DC's domain is its DNS host name with "<name>." stripped off.
                            // For example, "DC1.corp.example.com" with name "DC1" gives
                            // "corp.example.com". The index breaks if the host name does not start
                            // with name plus a separator.
                            dcDomainName = dnsHostName.toLowerCase().substring(name.length() + 1).toLowerCase();
                        } else {
                            // A server without dNSHostName is searched below its own DN for
                            // applicationSettings objects, to read their msDs-hasDomainNCs. If
                            // nothing useful comes back, dcDomainName stays the queried domain.
                            ArrayList<String> attributeList = new ArrayList<String>();
                            attributeList.add("msDs-hasDomainNCs");
                            ArrayList<Properties> envList = ADHandler.getObjectsWithOutListener(domainDetails, ((ArrayList<String>) propObj.get("distinguishedName")).get(0), attributeList, "(objectClass=applicationSettings)");
                            if (envList != null && !envList.isEmpty() && envList.get(0).get("msDs-hasDomainNCs") != null) {
                                // When no DNS host name is present, the domain is derived from
                                // msDs-hasDomainNCs. For example, "DC=corp,DC=example,DC=com"
                                // becomes "corp.example.com".
                                dcDomainName = ((ArrayList<String>) envList.get(0).get("msDs-hasDomainNCs")).get(0).replaceAll(",", ".").replaceAll("DC=", "").toLowerCase();
                            }
                        }

                        // The DNS form is then mapped back to the configured domain name, matching
                        // case-insensitively. Without a match the DNS form is stored as-is.
                        for (String domainDNS : domainDNSvsDomainName.keySet()) {
                            if (domainDNS.equalsIgnoreCase(dcDomainName)) {
                                dcDomainName = domainDNSvsDomainName.get(domainDNS);
                                break;
                            }
                        }
                    }
                    // DOMAIN_NAME is always the domain that was queried, which lets
                    // deleteEnvDetailsForDomain clear a whole fetch at once. ACTUAL_DOMAIN_NAME
                    // records the domain a server was resolved to.
                    r.set("DOMAIN_NAME", domainName);
                    r.set("ACTUAL_DOMAIN_NAME", dcDomainName);
                    r.set("OBJECT_TYPE", objectType);
                    // propertiesToJSONObject leaves out the four attributes already stored in
                    // columns and stores single values as plain strings. That is why later
                    // getString calls work on keys such as dNSHostName, serverReference and
                    // nCName.
                    JSONObject paramJSON = propertiesToJSONObject(propObj);

                    // Naming-context DNs are collected here so each one can be looked up
                    // separately after the loop.
                    if ("namingContext".equalsIgnoreCase(objectType)) {
                        // getString throws when nCName is missing. That aborts the method before
                        // the commit, so it returns false and writes nothing.
                        String ncName = paramJSON.getString("nCName");
                        ncNameList.add(ncName);
                    }
                    r.set("PARAMS", paramJSON.toString());
                    dataObj.addRow(r);
                }
            }
           
            // One attribute list built from NC_ATTRIBUTES serves both the global-catalog lookup
            // and the LDAP fallback for every collected nCName.
            ArrayList<String> attributeList = new ArrayList<String>();
            for (String attr : ReplicationConstants.NC_ATTRIBUTES) {
                attributeList.add(attr);
            }
            for (String ncName : ncNameList) {
                // The global catalog is tried first. Plain LDAP against the domain is the fallback
                // when the GC returns nothing, and NCs found by neither get no row.
                ArrayList ncPropList = ADHandler.getObjectsWithOutListenerFromGC(domainDetails, ncName, attributeList, String.format("(&(objectClass=*)(distinguishedName=%s))", CommonUtil.escapeDN(ncName)));
                if (ncPropList != null && ncPropList.size() > 0) {
                    Properties ncProps = (Properties) ncPropList.get(0);
                    Row r = new Row("ADSMReplEnvDetails");
                    // NCDetails rows get no ACTUAL_DOMAIN_NAME. triggerReplication matches
                    // OBJECT_GUID among the domain's rows to turn a result row's
                    // NAMING_CONTEXT_GUID into a naming-context DN.
                    r.set("OBJECT_GUID", ((ArrayList) ncProps.get("objectGUID")).get(0));
                    r.set("DISTINGUISHED_NAME", ((ArrayList) ncProps.get("distinguishedName")).get(0));
                    r.set("NAME", ((ArrayList) ncProps.get("name")).get(0));
                    r.set("DOMAIN_NAME", domainName);
                    r.set("OBJECT_TYPE", "NCDetails");
                    r.set("PARAMS", propertiesToJSONObject(ncProps).toString());
                    dataObj.addRow(r);
                }
                else{
                    // The fallback builds exactly the same row shape as the global-catalog branch.
                    // Only the search method differs.
                    ncPropList = ADHandler.getObjectsWithOutListener(domainDetails, ncName, attributeList, String.format("(&(objectClass=*)(distinguishedName=%s))", CommonUtil.escapeDN(ncName)));
                    if (ncPropList != null && ncPropList.size() > 0) {
                        Properties ncProps = (Properties) ncPropList.get(0);
                        Row r = new Row("ADSMReplEnvDetails");
                        r.set("OBJECT_GUID", ((ArrayList) ncProps.get("objectGUID")).get(0));
                        r.set("DISTINGUISHED_NAME", ((ArrayList) ncProps.get("distinguishedName")).get(0));
                        r.set("NAME", ((ArrayList) ncProps.get("name")).get(0));
                        r.set("DOMAIN_NAME", domainName);
                        r.set("OBJECT_TYPE", "NCDetails");
                        r.set("PARAMS", propertiesToJSONObject(ncProps).toString());
                        dataObj.addRow(r);
                    }
                }
            }
            // Rows are committed before the trusted-domain pass because that pass reads the server
            // rows from this DataObject. Its failures are logged, not returned.
            CommonUtil.getPersistence().update(dataObj);
            
            populateTrustedDomainEnvDetails(domainName,domainDetails,dataObj);
        } catch (Exception ex) {
            System.out.println("Exception while populating Replication Enviroinment Details");
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Adds DFSR member and nTDSDSA rows for each server row just built. Each server runs in its
     * own try block, so one failing server skips only itself, and all collected rows are written
     * by one update at the end. The DFSR search is aimed at the server itself by rewriting
     * DOMAIN_CONTROLLER_LIST and DEFAULT_NAMING_CONTEXT on the shared domainDetails for each
     * server in turn.
     */
    private static void populateTrustedDomainEnvDetails(String domainName, Properties domainDetails,DataObject replDataObj) {
        try {
            // The new DataObject collects only rows created in this pass. The server rows it reads
            // come from replDataObj, which the caller has already committed.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // A clone keeps the original connection settings. The loop below overwrites
            // DOMAIN_CONTROLLER_LIST and DEFAULT_NAMING_CONTEXT on domainDetails itself, which
            // also changes the caller's object.
            Properties origDomainDetails = (Properties)domainDetails.clone();
            Criteria serverCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"), "server", 0);
            serverCrit = serverCrit.and(new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0));
            // Rows are filtered in memory from replDataObj, not re-read from the table. This
            // includes server rows whose ACTUAL_DOMAIN_NAME is another domain, since only
            // OBJECT_TYPE and DOMAIN_NAME are tested.
            Iterator serverObjects = replDataObj.getRows("ADSMReplEnvDetails", serverCrit);
            while(serverObjects.hasNext()) {
                try {
                    ArrayList<String> attributeList = new ArrayList<String>();
                    Row r = (Row)serverObjects.next();
                    String dcName = (String)r.get("NAME");
                    String serverDN = (String) r.get("DISTINGUISHED_NAME");
                    JSONObject params = new JSONObject((String)r.get("PARAMS"));
                    // getString throws when serverReference is absent. The inner catch then skips
                    // this server, and no DFSR or nTDSDSA row is written for it.
                    String serverRef = params.getString("serverReference");
                    ArrayList dcList = new ArrayList();
                    dcList.add(dcName);
                    // The DFSR search below is given a one-element DC list holding only this
                    // server's NAME. The list is replaced for every server.
                    domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
                    // The DFSR membership lives in the server's own domain, so the search targets
                    // that DC and its default NC, taken from serverReference.
                    String dcNamingContext = StrUtil.getDefaultNCFromDN(serverRef);
                	for (String ldapName : ReplicationConstants.DFSR_MEMBER_ATTRIBUTES) {
                		attributeList.add(ldapName);
                	}
                	
                	domainDetails.put("DEFAULT_NAMING_CONTEXT",dcNamingContext);
                    // DFSR members are looked for under CN=System of the server's own domain,
                    // matching msDFSR-ComputerReference against the serverReference DN, which is
                    // escaped before it is put into the filter.
                    String basePath = "CN=System," + dcNamingContext;
                    String bindString = String.format("(&(objectClass=msDFSR-Member)(msDFSR-ComputerReference=%s))", CommonUtil.escapeDN(serverRef));
                    ArrayList dfsrList = ADHandler.getObjectsWithOutListener(domainDetails, basePath, attributeList, bindString);
                    attributeList.clear();
                    // dfsrDN stays empty when no DFSR member is found. The fallback lookup below
                    // compares against this value.
                    String dfsrDN = "";	
                    if (dfsrList != null && !dfsrList.isEmpty()) {
                        // Only the first returned DFSR member is stored, even if the search
                        // returns several.
                        Properties dfsrProp = (Properties) dfsrList.get(0);
                        Row dfsrRow = new Row("ADSMReplEnvDetails");
                        dfsrRow.set("OBJECT_GUID",((ArrayList) dfsrProp.get("objectGUID")).get(0));
                        dfsrDN = (String) ((ArrayList) dfsrProp.get("distinguishedName")).get(0);
                        dfsrRow.set("DISTINGUISHED_NAME",dfsrDN);
                    	dfsrRow.set("NAME",((ArrayList) dfsrProp.get("name")).get(0));
                    	dfsrRow.set("DOMAIN_NAME", domainName);
                    	dfsrRow.set("OBJECT_TYPE", "dfsrMember");
                        JSONObject paramJSON = propertiesToJSONObject(dfsrProp);
                        dfsrRow.set("PARAMS",paramJSON.toString());
                    	dataObj.addRow(dfsrRow);
                    }
                    
                    for (String ldapName : ReplicationConstants.SITE_ENV_ATTRIBUTES) {
                        attributeList.add(ldapName);
                    }
                    basePath = serverDN;
                    // The nTDSDSA under the server object is searched with the original settings,
                    // because it lives in the configuration partition.
                    ArrayList ntdsDsaList = ADHandler.getObjectsWithOutListener(origDomainDetails, basePath, attributeList, "(objectClass=nTDSDSA)");
                    if (ntdsDsaList != null && !ntdsDsaList.isEmpty()) {
                        // Unlike the fallback branch, this one stores every nTDSDSA found below
                        // the server, not just one.
                        for (int i = 0; i < ntdsDsaList.size(); i++) {
                            Properties ntdsDsaProp = (Properties) ntdsDsaList.get(i);
                            JSONObject paramJSON = propertiesToJSONObject(ntdsDsaProp);
                            Row ntdsDsaRow = new Row("ADSMReplEnvDetails");
                            ntdsDsaRow.set("OBJECT_GUID", ((ArrayList) ntdsDsaProp.get("objectGUID")).get(0));
                            ntdsDsaRow.set("DISTINGUISHED_NAME", ((ArrayList) ntdsDsaProp.get("distinguishedName")).get(0));
                            ntdsDsaRow.set("NAME", ((ArrayList) ntdsDsaProp.get("name")).get(0));
                            ntdsDsaRow.set("DOMAIN_NAME", domainName);
                            ntdsDsaRow.set("OBJECT_TYPE", "nTDSDSA");
                            // server_dn links this nTDSDSA back to its server row; getNTDSDSAGuid
                            // relies on it.
                            paramJSON.put("server_dn", serverDN);
                            ntdsDsaRow.set("PARAMS", paramJSON.toString());
                            dataObj.addRow(ntdsDsaRow);
                        }
                    } else {
                        // This fallback scans the whole configuration NC and keeps the first
                        // nTDSDSA whose serverReferenceBL equals the DFSR DN. When no DFSR member
                        // was found, dfsrDN is "" and matches nothing.
                        basePath = domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT");
                        ntdsDsaList = ADHandler.getObjectsWithOutListener(domainDetails, basePath, attributeList, "(objectClass=nTDSDSA)");
                        // This loop has no null check on ntdsDsaList. A null search result throws
                        // inside the per-server try and skips this server.
                        for (int i = 0; i < ntdsDsaList.size(); i++) {
                            Properties ntdsDsaProp = (Properties) ntdsDsaList.get(i);
                            JSONObject paramJSON = propertiesToJSONObject(ntdsDsaProp);
                            // serverReferenceBL is compared case-insensitively. If it were
                            // multi-valued, propertiesToJSONObject would have stored an array and
                            // getString would throw, skipping the server.
                            if(paramJSON.has("serverReferenceBL") && paramJSON.getString("serverReferenceBL").equalsIgnoreCase(dfsrDN)) {
                                Row ntdsDsaRow = new Row("ADSMReplEnvDetails");
                                ntdsDsaRow.set("OBJECT_GUID", ((ArrayList) ntdsDsaProp.get("objectGUID")).get(0));
                                ntdsDsaRow.set("DISTINGUISHED_NAME", ((ArrayList) ntdsDsaProp.get("distinguishedName")).get(0));
                                ntdsDsaRow.set("NAME", ((ArrayList) ntdsDsaProp.get("name")).get(0));
                                ntdsDsaRow.set("DOMAIN_NAME", domainName);
                                ntdsDsaRow.set("OBJECT_TYPE", "nTDSDSA");
                                paramJSON.put("server_dn", serverDN);
                                ntdsDsaRow.set("PARAMS", paramJSON.toString());
                                dataObj.addRow(ntdsDsaRow);
                                break;
                            }
                        }    
                    }  
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The update runs once after every server has been processed, so rows collected before
            // a later server failed are still saved. A failure here is only printed.
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Refreshes a domain's environment rows and returns when the refresh ends. It either starts a
     * new ReplSyncThread without the report step or joins the one already registered for the
     * domain. Errors are printed, not thrown.
     */
    public static void refreshEnvironmentalDetails(String domainName) {
        try {
            ReplSyncThread rsThread = null;
            // A domain already being refreshed is joined rather than restarted, so concurrent
            // callers wait on one fetch. The check and the put are separate steps, so two callers
            // arriving together can still both start a thread.
            if (currentRefreshDomains.containsKey(domainName)) { //Check if domain is in sync process
                rsThread = currentRefreshDomains.get(domainName);
            } else {
                rsThread = new ReplicationUtil.ReplSyncThread(domainName, Boolean.FALSE);
                rsThread.start();
                currentRefreshDomains.put(domainName, rsThread);
            }
            // join blocks the caller until the fetch and store finish. An InterruptedException
            // goes to the catch, and the map entry is still removed in finally.
            rsThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The first caller to finish removes the entry. A later caller for the same domain
            // then starts a fresh thread instead of joining a finished one.
            if (currentRefreshDomains.containsKey(domainName)) {
                currentRefreshDomains.remove(domainName);
            }
        }
    }

    /**
     * Runs one environment fetch on its own thread. When isDomainSync is true, it then runs the DC
     * replication report for the same domain. Exceptions are printed, so run always returns
     * normally. refreshEnvironmentalDetails always passes false.
     */
    public static class ReplSyncThread extends Thread {

        private String domainName = null;

        private boolean isDomainSync = Boolean.FALSE;

        /**
         * The boolean parameter decides whether run also calls runDCReplicationReport after the
         * fetch.
         */
        public ReplSyncThread(String domainName, boolean isDomainSync) {
            this.domainName = domainName;
            this.isDomainSync = isDomainSync;
        }

        @Override
        public void run() {
            try {
                fetchReplicationEnvironmentDetails(domainName);
                if (isDomainSync) {
                    runDCReplicationReport(domainName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the ADSMReports row of report 440 and creates the ReplicationListener class by
     * reflection. It configures the listener as a non-scheduled run that updates domain status,
     * then executes it with the domain name and its configured DCs under replServers. The class is
     * resolved by name at runtime, so a missing class surfaces only as a printed exception.
     */
    public static void runDCReplicationReport(String domainName) {
        try {
            DataObject obj = ReportHandler.getReportDetails(440);
            Row r = obj.getFirstRow("ADSMReports");
            Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReplicationListener");
            ReportTask listener = null;
            // newInstance needs an accessible no-argument constructor, and the cast needs the
            // class to be a ReportTask. Either failure ends up in the catch below.
            listener = (ReportTask) classToInvoke.newInstance();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            listener.setRb(rb);
            listener.init(r);
            listener.setOnClickText("");
            listener.setIsScheduler(false);
            listener.setDomainStatusUpdate(Boolean.TRUE);
            // replServers holds upper-case DC names that have a matching server row, as produced
            // by getDomainConfiguredDCNames. An empty list is still passed to the listener.
            ArrayList<String> dcList = getDomainConfiguredDCNames(domainName);
            Hashtable domainDetails = new Hashtable();
            domainDetails.put("domainName", domainName);
            domainDetails.put("replServers", dcList);
            listener.executeTask((ArrayList) null, domainDetails, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the domain's configured DCs as upper-case DC names, keeping only those that match a
     * server row by DC name or DNS host name. Rows come from getReplServersListDO, so only servers
     * whose ACTUAL_DOMAIN_NAME is this domain can match. On an exception, the names collected so
     * far are returned.
     */
    public static ArrayList<String> getDomainConfiguredDCNames(String domainName) {
        ArrayList<String> dcList = new ArrayList<String>();
        try {
            ArrayList configuredDcList = DomainHandler.getDCNames(domainName);
            String defNamConTxt = DomainUtil.getDefaultNamingContext(domainName);
            String[] selectCols = new String[]{"PARAMS"};
            // A startIndex of -1 means no range, so every server row for the domain is returned.
            DataObject dcDO = getReplServersListDO(defNamConTxt, -1, 0, null,selectCols);

            ArrayList<String> allDcList = new ArrayList<String>();
            Hashtable<String, String> dcVsDns = new Hashtable<String, String>();
            Hashtable<String, String> dnsVsDcs = new Hashtable<String, String>();

            if (!dcDO.isEmpty()) {
                Iterator itr = dcDO.getRows("ADSMReplEnvDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Both sides are upper-cased, so matching ignores case. For example, a
                    // configured "dc1.example.com" matches the stored dNSHostName
                    // "DC1.EXAMPLE.COM" and is returned as the row name "DC1".
                    String dcName = ((String) row.get("NAME")).toUpperCase();
                    allDcList.add(dcName);
                    String params = ((String) row.get("PARAMS"));
                    JSONObject json = new JSONObject(params);
                    // A server row without dNSHostName enters neither map. Because the DC-name
                    // test below also checks dcVsDns, such a server can never match, even by its
                    // DC name.
                    if (json.has("dNSHostName")) {
                        String dns = json.getString("dNSHostName").toUpperCase();
                        dcVsDns.put(dcName, dns);
                        dnsVsDcs.put(dns, dcName);
                    }
                }
            }
            for (Object dc : configuredDcList) {
                String curDC = ((String) dc).toUpperCase();
                String dcName = null;
                // A configured name may be either a DC name or its DNS host name. Both are
                // normalised to the DC name, and names with no server row are dropped.
                if (dcVsDns.get(curDC) != null) {
                    dcName = curDC;
                }
                // When a configured value is found in both maps, this DNS lookup runs second and
                // its result replaces the one set just above.
                if (dnsVsDcs.get(curDC) != null) {
                    dcName = dnsVsDcs.get(curDC);
                }
                if (dcName != null) {
                    dcList.add(dcName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcList;
    }

    /**
     * Converts LDAP attributes, whose values are ArrayLists, into a JSONObject. Each key is
     * converted inside its own try, so a value that is not a list is printed and skipped while the
     * other keys are kept. The non-short-circuit | in the exclusion test evaluates all four
     * comparisons, with the same result as ||.
     */
    public static JSONObject propertiesToJSONObject(Properties prop) {
        JSONObject propJson = new JSONObject();
        Enumeration e = prop.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // These four attributes are already stored as row columns, so they are left out of
            // PARAMS.
            if(!(key.equals("objectGUID") 
                    | key.equals("distinguishedName") 
                    | key.equals("name")
                    | key.equals("objectClass")) ){
                try{
                    ArrayList<String> propValues = (ArrayList<String>) prop.get(key);
                    // Single-valued attributes are stored as plain strings and multi-valued ones
                    // as arrays. Readers calling getString on a multi-valued key will fail.
                    if (propValues.size()==1){
                       // Only a list of exactly one element is flattened to a string. An empty
                       // list is stored as an empty JSON array.
                       propJson.put(key, propValues.get(0));
                    }else{
                        propJson.put(key, propValues);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }           
        }
        return propJson;
    }

    /**
     * Counts the domain's server rows whose NAME or DISTINGUISHED_NAME matches searchPattern,
     * through getReplObjectsCount with OBJECT_TYPE "server". An exception yields 0.
     */
    public static Integer getReplServersCount(String domainName, String searchPattern) {
        Integer count = 0;
        String[] searchColumns = {"NAME", "DISTINGUISHED_NAME"};
        try {
            String tableName = "ADSMReplEnvDetails";
            Criteria cri = null;
            // With no search pattern the count is 0, not the total number of servers.
            if(searchPattern == null ||  searchPattern.isEmpty()){
                return count;
            }
            Criteria sCri = null;
            // The first column starts the criteria and each later column is OR-ed onto it, so
            // adding a name to searchColumns widens the match.
            for(int i=0; i<searchColumns.length; i++) {
                if(i==0) {
                    sCri = new Criteria(new Column(tableName, searchColumns[i]), searchPattern,  2,false);
                } else {
                    sCri = sCri.or(new Criteria(new Column(tableName, searchColumns[i]), searchPattern,  2,false));
                }
            }
            
            // cri is always null here, so the result is just the name/DN search criteria.
            cri = (cri != null) ? cri.and(sCri) : sCri;
            return getReplObjectsCount(domainName, cri, "server");  
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Runs a COUNT query over ADSMReplEnvDetails for one OBJECT_TYPE and domain, AND-ing the
     * optional extra criteria. The data set and connection are closed in finally whether or not
     * the query worked. The result stays 0 when the query throws or returns no row.
     */
    public static Integer getReplObjectsCount(String domainName, Criteria cri, String objectType) {
        Integer count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String tableName = "ADSMReplEnvDetails";
            Criteria criteria = new Criteria(new Column(tableName, "OBJECT_TYPE"), objectType,  0);
            criteria = criteria.and(new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName,  0));
            // Counted rows must belong to the domain itself (ACTUAL_DOMAIN_NAME), which excludes
            // servers of trusted domains that were stored under the same DOMAIN_NAME.
            criteria = criteria.and(new Criteria(new Column(tableName, "ACTUAL_DOMAIN_NAME"), domainName,  0));
            SelectQuery query = new SelectQueryImpl(new Table(tableName));
            if(cri!=null) {
                criteria = criteria.and(cri);
            }           
            query.setCriteria(criteria);
            Column countColumn = new Column(null, "*");
            query.addSelectColumn(countColumn.count());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // The query returns a single COUNT row; the last value read is kept.
            while(dataSet.next()){
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
    
    /**
     * Same query with only the three fixed columns selected.
     */
    public static DataObject getReplServersListDO(String defaultNamingContext, int startIndex, int numOfObjects, Criteria cri) {
        return getReplServersListDO(defaultNamingContext, startIndex, numOfObjects,cri,null);
    }
    
    /**
     * Returns the domain's server rows, sorted by NAME ascending, with UNIQUE_ID, NAME,
     * DOMAIN_NAME and any extra selectCols. The domain is resolved from the default naming
     * context. A startIndex of -1 skips paging, and any other value applies Range(startIndex,
     * numOfObjects). It returns null when the query throws.
     */
    public static DataObject getReplServersListDO(String defaultNamingContext, int startIndex, int numOfObjects, Criteria cri, String[] selectCols) {
        DataObject dataObj = null;
        // The domain name is resolved before the try block, so an exception from this call is not
        // caught here.
        String domainName = DomainUtil.getDomainName(defaultNamingContext);
        // These three columns are always selected. ACTUAL_DOMAIN_NAME and OBJECT_TYPE are used
        // only in the filter and are not in the result unless given in selectCols.
        String[] searchColumns = {"UNIQUE_ID", "NAME", "DOMAIN_NAME"};
        try {
            String tableName = "ADSMReplEnvDetails";
           		SelectQuery query = new SelectQueryImpl(new Table(tableName));
            Criteria criteria = new Criteria(new Column(tableName, "OBJECT_TYPE"), "server",  0);
            criteria = criteria.and(new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName,  0));
            criteria = criteria.and(new Criteria(new Column(tableName, "ACTUAL_DOMAIN_NAME"), domainName,  0));
           
            if(cri!=null) {
                criteria = criteria.and(cri);
            }
            if(criteria != null) {
                query.setCriteria(criteria);
            }
            
            ArrayList columnList = new ArrayList();

            for (int i = 0; i < searchColumns.length; i++) {
                columnList.add(new Column(tableName, searchColumns[i]));
            }
            if (selectCols != null) {
                for (String selectCol : selectCols) {
                    columnList.add(new Column(tableName, selectCol));
                }
            }
            query.addSelectColumns(columnList);
            // The NAME sort gives Range a fixed order to slice pages from.
            query.addSortColumn(new SortColumn(tableName, "NAME", true));
            if(startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObj;
    }

	/**
	 * Maps DC NAME to dNSHostName for the domain's server rows, limited to dcList when it has
	 * entries. Unlike getReplServersListDO, there is no ACTUAL_DOMAIN_NAME filter, so server rows
	 * stored under this DOMAIN_NAME for other domains are included. Rows without dNSHostName are
	 * left out. On an exception, the entries gathered so far are returned.
	 */
	public static Properties getDNSForDCs(ArrayList dcList, String domainName) {
		Properties dcVsDNS = new Properties();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"), "server", 0));
			if(dcList != null && !dcList.isEmpty()){
				// Comparator 8 restricts the result to the given DC names. With a null or empty
				// list, every server of the domain is returned.
				criteria = criteria.and(Column.getColumn("ADSMReplEnvDetails", "NAME"), dcList.toArray(), 8);
			}
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReplEnvDetails", criteria);
			Iterator itr = dataObject.getRows("ADSMReplEnvDetails");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String dcName = (String) r.get("NAME");
				String params = (String) r.get("PARAMS");
				org.json.JSONObject json = new org.json.JSONObject(params);
				if (json.has("dNSHostName")) {
					dcVsDNS.put(dcName,json.getString("dNSHostName"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dcVsDNS;
	}

    /**
     * The int is boxed and looked up in REPLICATION_REPORT_IDS. Any id not in that list gives
     * false.
     */
    public static Boolean isReplicationReport(int reportId) {
        return REPLICATION_REPORT_IDS.contains(reportId);
    }

    /**
     * Turns the current data-set row's LAST_SYNC_RESULT into an errText message and an icon class,
     * using the cached ADSMReplErrorDetails table. With no matching row, the no-info key and the
     * critical icon stay. If several rows match, the last one read sets the message. Any exception
     * also leaves whatever values were set before it.
     */
    public static Properties getReplicationResultMessage(DataSet dataSet) {
        Properties prop = new Properties();
        String message = "admp.reports.replication.last_sync_no_info";
        String icon = "icn-alert-critical-xsm";
        try {
            Long lastSyncResult = ((Long) dataSet.getValue("LAST_SYNC_RESULT"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMReplErrorDetails", "LAST_SYNC_RESULT"), lastSyncResult, 0);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMReplErrorDetails", criteria);
            Iterator iterator = dataObject.getRows("ADSMReplErrorDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                message = (String) row.get("ERROR_MESSAGE");
                // The icon stays critical unless an error-detail row exists for this result. 8418
                // is shown as a warning and 0 as success.
                if (TRANSIENT_ERROR_CODES.contains(lastSyncResult.intValue())) {
                    icon = "icn-alert-warning-xsm";
                } else if (lastSyncResult == 0L) {
                    icon = "icn-alert-success-xsm";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        prop.put("errText", message);
        prop.put("icon", icon);
        return prop;
    }

    /**
     * Builds one stats block with a title, the result column that a click filters on, a viewId,
     * and a stats array. The overview variant has three entries (success, warning, critical),
     * filters on ERROR_LEGEND and uses viewId 0. The destination and source variants have two
     * entries (success, critical), filter on LAST_SYNC_RESULT and use viewIds 4 and 5. An
     * unrecognised statsType gives empty texts, no column_name and viewId 0.
     */
    public static JSONObject fillDcReplicationStats(Integer successCount, Integer errorCount, Integer criticalCount, Integer statsType, AdventNetResourceBundle rb) {
        String title = "";
        String successText = "";
        String errorText = "";
        JSONObject dcStats = new JSONObject();
        int viewId = 0;
        if (statsType == ReplicationConstants.STATS_OVERVIEW) {
            title = rb.getString("admp.reports.replication.stats_header.ad_replication");
            successText = rb.getString("admp.reports.replication.stats_header.overview.success");
            errorText = rb.getString("admp.reports.replication.stats_header.overview.total_error");
            dcStats.put("column_name", "ERROR_LEGEND");
        } else if (statsType == ReplicationConstants.STATS_DEST_SERVER) {
            title = rb.getString("admp.reports.replication.stats_header.dest_dc.title");
            successText = rb.getString("admp.reports.replication.stats_header.dest_server.no_errors");
            errorText = rb.getString("admp.reports.replication.stats_header.dest_server.errors");
            dcStats.put("column_name", "LAST_SYNC_RESULT");
            // viewIds 4 and 5 match getReportFilterCriteria, where 5 filters by SOURCE_DC_DN and
            // any other view by DEST_DC_DN.
            viewId = 4;
        } else if (statsType == ReplicationConstants.STATS_SOURCE_SERVER) {
            title = rb.getString("admp.reports.replication.stats_header.source_dc.title");
            successText = rb.getString("admp.reports.replication.stats_header.source_server.no_errors");
            errorText = rb.getString("admp.reports.replication.stats_header.source_server.errors");
            dcStats.put("column_name", "LAST_SYNC_RESULT");
            viewId = 5;
        }
        try {
            dcStats.put("title", title);
            dcStats.put("viewId", viewId);
            JSONArray valuesArray = new JSONArray();
            JSONObject success = new JSONObject();
            success.put("type", "success");
            success.put("label", successText);
            success.put("value", successCount);
            valuesArray.put(success);
            // In the overview the second entry is typed warning and carries errorCount.
            // getOverallStatsChart reads values back by this type field.
            if (statsType == ReplicationConstants.STATS_OVERVIEW) {
                JSONObject error = new JSONObject();
                error.put("type", "warning");
                error.put("label", errorText);
                error.put("value", errorCount);
                valuesArray.put(error);

                JSONObject critical = new JSONObject();
                critical.put("type", "critical");
                critical.put("label", rb.getString("admp.reports.replication.stats_header.overview.critical_error"));
                critical.put("value", criticalCount);
                valuesArray.put(critical);
            } else {
                JSONObject error = new JSONObject();
                error.put("type", "critical");
                error.put("label", errorText);
                error.put("value", errorCount);
                valuesArray.put(error);
            }
            dcStats.put("stats", valuesArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dcStats;
    }

    /**
     * Loads the NC result rows of one report generation by joining ADSMReplStatusResult to
     * ADSMReplNCResultRows on UNIQUE_ID. Stats and charts are then derived from that single
     * DataObject. The result holds tslValue, chartSummary and statsSummary. An exception leaves
     * only the keys put before it, possibly none.
     */
    public static JSONObject getReplicationSummary(Integer reportId, Long generationId, AdventNetResourceBundle rb) {
        JSONObject replSummary = new JSONObject();
        DataObject dataObj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMReplStatusResult", "REPORT_GENERATION_ID"), generationId, 0);
            SelectQuery sq = new SelectQueryImpl(new Table("ADSMReplStatusResult"));
            sq.setCriteria(crit);
            Join join = new Join(new Table("ADSMReplStatusResult"), new Table("ADSMReplNCResultRows"), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2);
            sq.addJoin(join);

            // Only these six columns are loaded. The stats and chart helpers read ERROR_LEGEND,
            // SOURCE_DC_DN, DEST_DC_DN and LAST_SYNC_RESULT from them, so any column a helper
            // needs must be selected here.
            Column uidcol = Column.getColumn("ADSMReplNCResultRows", "UNIQUE_ID");
            Column errorLegend = Column.getColumn("ADSMReplNCResultRows", "ERROR_LEGEND");
            Column sourceDc = Column.getColumn("ADSMReplNCResultRows", "SOURCE_DC_DN");
            Column destDc = Column.getColumn("ADSMReplNCResultRows", "DEST_DC_DN");
            Column lastSyncResult = Column.getColumn("ADSMReplNCResultRows", "LAST_SYNC_RESULT");
            Column consecFailures = Column.getColumn("ADSMReplNCResultRows", "CONSEC_FAILURES");
            ArrayList columnList = new ArrayList();
            columnList.add(uidcol);
            columnList.add(errorLegend);
            columnList.add(sourceDc);
            columnList.add(destDc);
            columnList.add(lastSyncResult);
            columnList.add(consecFailures);
            sq.addSelectColumns(columnList);
            dataObj = CommonUtil.getPersistence().get(sq);
            JSONObject statsSummary = getReplStatsSummary(dataObj, rb);
            // Charts are built after stats because getReplChartSummary reads the overallStats
            // block out of statsSummary.
            JSONObject chartSummary = getReplChartSummary(dataObj, statsSummary, rb);
            // The summary's domain is the first domain linked to this generation id.
            String domainName = (String) DomainUtil.getDomainList(generationId).get(0);
            replSummary.put("tslValue", getTSL(domainName));
            replSummary.put("chartSummary", chartSummary);
            replSummary.put("statsSummary", statsSummary);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return replSummary;
    }

    /**
     * Parses tombstoneLifetime from the first nTDSService row stored for the domain. A
     * multi-valued attribute would be stored as a JSON array, so getString fails and the default
     * is kept.
     */
    public static int getTSL(String domainName) {
        // 180 is returned when no nTDSService row exists or its tombstoneLifetime is missing or
        // unparsable.
        int tslValue = 180;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"), "nTDSService", 0);
            crit = crit.and(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMReplEnvDetails", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMReplEnvDetails");
                String params = (String) r.get("PARAMS");
                org.json.JSONObject tslJSON = new JSONObject(params);
                tslValue = Integer.parseInt(tslJSON.getString("tombstoneLifetime"));
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return tslValue;

    }

    /**
     * Groups the three stats blocks under fixed keys. Each helper catches its own errors and
     * returns an object, so a failing helper leaves an empty block under its key rather than
     * dropping the summary.
     */
    public static JSONObject getReplStatsSummary(DataObject dataObj, AdventNetResourceBundle rb) {
        JSONObject statsSummary = new JSONObject();
        try {
            statsSummary.put("overallStats", getOverallStats(dataObj, rb));
            statsSummary.put("destDcStats", getDestDcStats(dataObj, rb));
            statsSummary.put("sourceDcStats", getSourceDcStats(dataObj, rb));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statsSummary;
    }

    /**
     * Returns two arrays that must stay index-aligned: chartName with value/label pairs and chart
     * with chart configs, always in overview, DC-based, error-code order. If statsSummary lacks
     * overallStats, the first get throws and the summary comes back empty.
     */
    public static JSONObject getReplChartSummary(DataObject dataObj, JSONObject statsSummary, AdventNetResourceBundle rb) {
        JSONObject chartSummary = new JSONObject();
        try {
            JSONObject overallStats = (JSONObject) statsSummary.get("overallStats");
            JSONArray chartName = new JSONArray();
            JSONArray chart = new JSONArray();

            JSONObject overViewChart = new JSONObject();
            overViewChart.put("value", rb.getString("admp.reports.replication.charts.overview"));
            overViewChart.put("label", rb.getString("admp.reports.replication.charts.overview"));
            chartName.put(overViewChart);
            chart.put(getOverallStatsChart(overallStats, rb));

            JSONObject dcBasedChart = new JSONObject();
            dcBasedChart.put("value", rb.getString("admp.reports.replication.charts.dc_based_chart"));
            dcBasedChart.put("label", rb.getString("admp.reports.replication.charts.dc_based_chart"));
            JSONObject dcBasedChartData = getDcBasedChart(dataObj, rb);
            // The DC chart is omitted when no link has an error, so the chartName and chart arrays
            // stay index-aligned.
            if (dcBasedChartData != null) {
                chartName.put(dcBasedChart);
                chart.put(dcBasedChartData);
            }

            JSONObject errorCodeChart = new JSONObject();
            errorCodeChart.put("value", rb.getString("admp.reports.replication.charts.error_code_based_chart"));
            errorCodeChart.put("label", rb.getString("admp.reports.replication.charts.error_code_based_chart"));
            chartName.put(errorCodeChart);
            chart.put(getErrorBasedChart(dataObj, rb));

            chartSummary.put("chartName", chartName);
            chartSummary.put("chart", chart);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chartSummary;
    }

    /**
     * Builds a stacked column chart with one category per destination DC that had a failure and
     * one series per source DC, whose data is that source's failure counts per destination column.
     * The x-axis title goes through rb.getString, while the y-axis title text is set to the key
     * string itself.
     */
    public static JSONObject getDcBasedChart(DataObject dataObj, AdventNetResourceBundle rb) {
        JSONObject chartConfig = new JSONObject();
        try {
            StackedColumnChart dcDistributionChart = new StackedColumnChart();
            // For an empty DataObject, getDcBasedSummary returns an object without distribution,
            // so this get throws. The catch then returns an empty config, not null, and
            // getReplChartSummary still adds the DC chart entry.
            JSONObject dcBasedSummary = getDcBasedSummary(dataObj);
            JSONObject distribution = (JSONObject) dcBasedSummary.get("distribution");
            JSONObject xAxis = new JSONObject();
            JSONArray series = new JSONArray();
            Iterator<String> keys = distribution.keys();
            xAxis.put("categories", dcBasedSummary.getJSONArray("destDcList"));
            JSONObject xTitle = new JSONObject();
            xTitle.put("text", rb.getString("admp.replication.object_replication_report.input.dest_dc"));
            xAxis.put("title", xTitle);
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value = (JSONArray) distribution.get(key);
                JSONObject seriesEntry = new JSONObject();
                seriesEntry.put("name", key);
                seriesEntry.put("data", value);
                series.put(seriesEntry);
            }
            // Returning null signals "nothing to plot" to getReplChartSummary.
            if (series.isEmpty()) {
                return null;
            }
            Properties props = new Properties();
            props.put("series", series);
            props.put("xAxis", xAxis);
            JSONObject yTitle = new JSONObject();
            yTitle.put("text", "admp.reports.replication.charts.error_count");
            JSONObject yAxis = new JSONObject();
            yAxis.put("title", yTitle);
            props.put("yAxis", yAxis);
            dcDistributionChart.fillChartData(props, rb);

            Properties chartCuztomization = new Properties();
            chartCuztomization.put("showLegend", true);
            chartCuztomization.put("height", 150);
            dcDistributionChart.customizeChart(chartCuztomization, rb);
            chartConfig = dcDistributionChart.getChartConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chartConfig;
    }

    /**
     * Reads the success, warning and critical counts from the overview stats array by their type
     * field and draws a pie chart with three points in that fixed order. A type missing from the
     * array keeps the count 0. Each label is the localized text followed by the count in brackets,
     * for example the success text plus " (12)" for a value of 12.
     */
    public static JSONObject getOverallStatsChart(JSONObject overallStats, AdventNetResourceBundle rb) {
        JSONObject chartConfig = new JSONObject();
        PieChart summaryChart = new PieChart();
        Integer success = 0;
        Integer warning = 0;
        Integer critical = 0;
        try {
            JSONArray stats = (JSONArray) overallStats.get("stats");
            for (int i = 0; i < stats.length(); i++) {
                JSONObject obj = (JSONObject) stats.get(i);
                String type = (String) obj.get("type");
                // The cast requires an Integer value. Any other type throws, and the method
                // returns its empty config.
                Integer value = (Integer) obj.get("value");
                if (type.equalsIgnoreCase("success")) {
                    success = value;
                } else if (type.equalsIgnoreCase("warning")) {
                    warning = value;
                } else if (type.equalsIgnoreCase("critical")) {
                    critical = value;
                }
            }

            Properties chartCuztomization = new Properties();
            chartCuztomization.put("height", 150);
            JSONArray colorPalette = new JSONArray();
            // The colours follow the success, warning, critical order of the data points added
            // below.
            colorPalette.put("#80BA50");
            colorPalette.put("#ECCA22");
            colorPalette.put("#DD3F3E");
            chartCuztomization.put("colors", colorPalette);
            chartCuztomization.put("showLegend", true);
            summaryChart.customizeChart(chartCuztomization, rb);

            Properties chartData = new Properties();
            chartData.put("name", rb.getString("admp.common.text.count"));
            chartData.put("colorByPoint", true);
            Properties dataPoints = new Properties();
            ArrayList keys = new ArrayList();
            ArrayList values = new ArrayList();
            ArrayList types = new ArrayList();

            keys.add(rb.getString("admp.common.text.success") + " (" + success + ")");
            values.add(success);
            types.add("success");

            keys.add(rb.getString("admp.common.text.warning") + " (" + warning + ")");
            values.add(warning);
            types.add("warning");

            keys.add(rb.getString("admp.common.text.critical") + " (" + critical + ")");
            values.add(critical);
            types.add("critical");
            dataPoints.put("keys", keys);
            dataPoints.put("values", values);
            dataPoints.put("types", types);
            chartData.put("data", dataPoints);
            summaryChart.fillChartData(chartData, rb);
            chartConfig = summaryChart.getChartConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chartConfig;
    }

    /**
     * Counts distinct source DCs and those with at least one failed link, then passes the no-error
     * and error counts to fillDcReplicationStats. For example, rows A→B ok, A→C failed and D→B ok
     * give sources {A, D} and erroring {A}, so 1 and 1. A null DataObject returns an empty object.
     */
    public static JSONObject getSourceDcStats(DataObject dataObj, AdventNetResourceBundle rb) {
        JSONObject sourceDcStats = new JSONObject();
        ArrayList sourceDcList = new ArrayList();
        ArrayList errsourceDcList = new ArrayList();
        Iterator it = null;
        try {
            if (dataObj != null) {
                it = dataObj.getRows("ADSMReplNCResultRows");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String sourceDc = (String) r.get("SOURCE_DC_DN");
                    // A DC counts as erroring if any of its links has a non-zero result. The
                    // no-error count is the number of distinct DCs minus the erroring ones.
                    Boolean isError = ((Long) r.get("LAST_SYNC_RESULT") != 0);
                    if (!sourceDcList.contains(sourceDc)) {
                        sourceDcList.add(sourceDc);
                    }
                    if (isError && !errsourceDcList.contains(sourceDc)) {
                        errsourceDcList.add(sourceDc);
                    }
                }
                sourceDcStats = fillDcReplicationStats(sourceDcList.size() - errsourceDcList.size(), errsourceDcList.size(), 0, ReplicationConstants.STATS_SOURCE_SERVER, rb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sourceDcStats;
    }

    /**
     * Mirror of getSourceDcStats keyed on DEST_DC_DN. A destination counts as erroring when any
     * inbound link failed. For example, rows A→B ok, C→B failed and A→D ok give destinations {B,
     * D} and erroring {B}, so 1 and 1.
     */
    public static JSONObject getDestDcStats(DataObject dataObj, AdventNetResourceBundle rb) {
        JSONObject destDcStats = new JSONObject();
        ArrayList destDcList = new ArrayList();
        ArrayList errDestDcList = new ArrayList();
        Iterator it = null;
        try {
            if (dataObj != null) {
                it = dataObj.getRows("ADSMReplNCResultRows");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String destDc = (String) r.get("DEST_DC_DN");
                    // A null LAST_SYNC_RESULT fails on unboxing, and the method returns an empty
                    // object.
                    Boolean isError = ((Long) r.get("LAST_SYNC_RESULT") != 0);
                    if (!destDcList.contains(destDc)) {
                        destDcList.add(destDc);
                    }
                    if (isError && !errDestDcList.contains(destDc)) {
                        errDestDcList.add(destDc);
                    }
                }
                destDcStats = fillDcReplicationStats(destDcList.size() - errDestDcList.size(), errDestDcList.size(), 0, ReplicationConstants.STATS_DEST_SERVER, rb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return destDcStats;
    }

    /**
     * Produces destDcList (destinations with at least one failure, in first-seen order),
     * sourceDcList (every source seen) and distribution (each failing source mapped to failure
     * counts indexed like destDcList). For example, S1→D1 failed, S2→D2 failed, S1→D2 failed give
     * destDcList [D1, D2], S1 [1, 1] and S2 [0, 1]. An empty DataObject returns an object without
     * these keys.
     */
    public static JSONObject getDcBasedSummary(DataObject dataObj) {
        JSONObject dcBasedSummary = new JSONObject();
        JSONObject errorDistribution = new JSONObject();
        int dcIndex;
        Iterator it = null;
        try {
            if (!dataObj.isEmpty()) {
                it = dataObj.getRows("ADSMReplNCResultRows");
                JSONArray dcArray = new JSONArray();
                JSONArray srcDCArray = new JSONArray();
                // count is the number of destination columns so far, which is also the index the
                // next new destination gets.
                int count =0;
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long errorCode = ((Long) r.get("LAST_SYNC_RESULT"));
                    String sourceDc = (String) r.get("SOURCE_DC_DN");
                    if (!srcDCArray.toList().contains(sourceDc)) {
                        srcDCArray.put(sourceDc);
                    }
                    String destDc = (String) r.get("DEST_DC_DN");
                    // dcIndex defaults to the next free column. It is replaced by the existing
                    // column when this destination DC has already been seen with an error.
                    dcIndex=count;
                    // Only failed links (LAST_SYNC_RESULT != 0) add destination columns and
                    // counts. Sources with no errors still appear in sourceDcList but get no
                    // series.
                    if (errorCode != 0) {
                        if (!dcArray.toList().contains(destDc)) {
                            dcArray.put(count,destDc);
                            count++;
                        } else {
                            dcIndex=dcArray.toList().indexOf(destDc);
                        }
                        if (!errorDistribution.has(sourceDc)) {
                            JSONArray dcErrList = new JSONArray();
                            errorDistribution.put(sourceDc, dcErrList);
                        }
                        JSONArray dcErrDist = (JSONArray) errorDistribution.get(sourceDc);
                        // Each source's array is padded with zeros up to dcIndex, so every series
                        // lines up with destDcList. For example, if a source's first error is at
                        // column 2, the array becomes [0,0,1]. Arrays are not padded to the full
                        // length at the end, so trailing columns may be missing.
                        if( dcErrDist.length()-1 < dcIndex ){
                            for(int i=dcErrDist.length();i<=dcIndex;i++){
                                dcErrDist.put(i,0);
                            }
                        }
                        dcErrDist.put(dcIndex, dcErrDist.getInt(dcIndex)+1);
                        
                        errorDistribution.put(sourceDc, dcErrDist);
                    }
                }
                dcBasedSummary.put("destDcList",dcArray);
                dcBasedSummary.put("sourceDcList", srcDCArray);
                dcBasedSummary.put("distribution", errorDistribution);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dcBasedSummary;
    }

    /**
     * Counts ERROR_LEGEND bands and returns the overview stats block with successCount,
     * warningCount and criticalCount added as plain fields. The warning count is passed as
     * fillDcReplicationStats's errorCount argument. An empty DataObject gives all zeros, and a
     * null one throws on isEmpty and returns an empty object.
     */
    public static JSONObject getOverallStats(DataObject dataObj, AdventNetResourceBundle rb) {
        JSONObject overallStats = new JSONObject();
        Integer criticalCount = 0;
        Integer warningCount = 0;
        Integer successCount = 0;
        try {
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMReplNCResultRows");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Integer errorLegendValue = (Integer) r.get("ERROR_LEGEND");
                    // ERROR_LEGEND 0 counts as success, 1 to 4 as warning, and 5 to 6 as critical.
                    // Any other value, including null, is not counted. A null would fail unboxing
                    // in the switch and abandon the whole summary.
                    switch (errorLegendValue) {
                        case 0: //Success
                            successCount++;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4://Warning
                            warningCount++;
                            break;
                        case 5:
                        case 6://Critical
                            criticalCount++;
                            break;
                    }
                }
            }
            overallStats = fillDcReplicationStats(successCount, warningCount, criticalCount, ReplicationConstants.STATS_OVERVIEW, rb);
            overallStats.put("successCount", successCount);
            overallStats.put("warningCount", warningCount);
            overallStats.put("criticalCount", criticalCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return overallStats;
    }

    /**
     * Draws a donut chart with one point per distinct LAST_SYNC_RESULT, labelled with the
     * localized error-code text, a colon and the code. Success rows appear as code 0. Point order
     * follows the JSONObject's key iteration, which org.json does not fix.
     */
    public static JSONObject getErrorBasedChart(DataObject dataObj, AdventNetResourceBundle rb) {
        JSONObject chartConfig = new JSONObject();
        // The stats are computed outside the try block. getErrorCodeBasedStats catches its own
        // errors, so it always returns an object, even an empty one.
        JSONObject errorCodeBasedStats = getErrorCodeBasedStats(dataObj);
        try {
            DonutChart errorChart = new DonutChart();
            Properties chartCuztomization = new Properties();
            chartCuztomization.put("height", 150);
            chartCuztomization.put("showLegend", true);
            errorChart.customizeChart(chartCuztomization, rb);
            Properties chartData = new Properties();
            chartData.put("name", rb.getString("admp.common.text.count"));
            chartData.put("colorByPoint", true);
            Properties dataPoints = new Properties();
            ArrayList keys = new ArrayList();
            ArrayList values = new ArrayList();
            Iterator<String> iterator = errorCodeBasedStats.keys();
            while (iterator.hasNext()) {
                String errorCode = iterator.next();
                Integer errorCount = (Integer) errorCodeBasedStats.get(errorCode);
                keys.add(rb.getString("admp.reports.replication.charts.error_code") + ":" + errorCode);
                values.add(errorCount);
            }
            dataPoints.put("keys", keys);
            dataPoints.put("values", values);
            chartData.put("data", dataPoints);
            errorChart.fillChartData(chartData, rb);
            chartConfig = errorChart.getChartConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chartConfig;
    }

    /**
     * Returns each result code, as a string key, with its row count. For example, two rows with 0
     * and one with 5 give {"0":2,"5":1}. An empty DataObject gives an empty object.
     */
    public static JSONObject getErrorCodeBasedStats(DataObject dataObj) {
        JSONObject errorCodeStats = new JSONObject();
        try {
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMReplNCResultRows");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String errorCode = ((Long) r.get("LAST_SYNC_RESULT")).toString();
                    if (!errorCodeStats.has(errorCode)) {
                        errorCodeStats.put(errorCode, 0);
                    }
                    // Counts rows per distinct LAST_SYNC_RESULT, success code 0 included.
                    errorCodeStats.put(errorCode, (Integer) errorCodeStats.get(errorCode) + 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorCodeStats;
    }
    /**
     * Builds the row filter for drilling into a stats block or chart. searchText is "success" or
     * "0", "critical", or a specific result code. The outer criteria compare the chosen DC column
     * against the same column selected by a subquery over the same table. A null searchText throws
     * NullPointerException to the caller, since nothing here catches it.
     */
    public static Criteria getReportFilterCriteria(int viewId, String searchText) {
        Criteria filterCrit = null;
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSMReplNCResultRows"));
        String selectColumn = "DEST_DC_DN";
        int comparator = 9;
        Criteria successCrit = new Criteria(Column.getColumn("ADSMReplNCResultRows", "ERROR_LEGEND"), 0, 0);
        // For "success" (or "0"), the filter keeps success rows whose DC is NOT IN (comparator 9)
        // the set of DCs with any non-success row. In other words, it shows only DCs that are
        // fully clean. For view 5 this is checked per source DC, otherwise per destination DC.
        if (searchText.equalsIgnoreCase("success") || searchText.equals("0")) {
            subQuery.setCriteria(successCrit.negate());
            filterCrit = successCrit;
            if (viewId == 5) {
                selectColumn = "SOURCE_DC_DN";
            }
        } else {
            // Any other text filters to non-success rows whose DC is IN (comparator 8) the set of
            // DCs having a success row. Unless the text is "critical", it is also narrowed to
            // LAST_SYNC_RESULT equal to the search text.
            subQuery.setCriteria(successCrit);
            filterCrit = successCrit.negate();
            if (!searchText.equalsIgnoreCase("critical")) {
                filterCrit = filterCrit.and(new Criteria(Column.getColumn("ADSMReplNCResultRows", "LAST_SYNC_RESULT"), searchText, 0));
            }
            comparator = 8;
        }
        // The subquery column and the outer compared column must be the same (DEST_DC_DN or
        // SOURCE_DC_DN), or the IN / NOT IN test would compare unrelated values.
        subQuery.addSelectColumn(Column.getColumn("ADSMReplNCResultRows", selectColumn));
        // The derived column's name only needs to be distinct. It is the selected column name with
        // "_temp" appended.
        DerivedColumn dColumn = new DerivedColumn(selectColumn + "_temp", subQuery);
        filterCrit = filterCrit.and(new Criteria(Column.getColumn("ADSMReplNCResultRows", selectColumn), dColumn, comparator));
        return filterCrit;
    }
    
     /*
    CRUD for Trigger Replication
    */
    /**
     * 
     * @param selectedList : Selected replication objects by user.
     * @param domainName : Domain name.
     * @param reportId : Report Id.
     * @param loginId : Login Id of the user.
     * @param rb : Resourse bundel.
     * @return : Json object with status message.
     */
    
    public static org.json.JSONObject triggerReplication(JSONArray selectedList, String domainName, Integer reportId, Long loginId, AdventNetResourceBundle rb) {
        // Always returns an object with status and statusMsg. Every outcome, including exceptions,
        // ends in one of the success or error messages below.
        org.json.JSONObject statusObj = new org.json.JSONObject();
        try {
            Boolean hasSuccessReplObj = Boolean.FALSE;
            // Every entry must be readable by getLong. A non-numeric entry throws and produces the
            // generic error message.
            int selectedListSize = selectedList.length();
            Long[] selectedIdArray = new Long[selectedListSize];
            for (int i = 0; i < selectedListSize; i++) {
                selectedIdArray[i] = selectedList.getLong(i);
            }
            
            // create replNC object
            Hashtable<String, Hashtable<String, ArrayList<String>>> destDCVsReplObjs = new Hashtable();
            // Builds a map from destination DC value to a map from source nTDSDSA GUID to NC DNs.
            // Several selected rows with the same destination and source merge into one list, and
            // repeated NC DNs are kept.
            Criteria crit = new Criteria(Column.getColumn("ADSMReplNCResultRows", "UNIQUE_ID"), selectedIdArray, 8);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMReplNCResultRows", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Criteria domainCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0);
                // All environment rows of the domain are loaded once. Each selected row is then
                // resolved against them in memory.
                DataObject envDObj = CommonUtil.getPersistence().get("ADSMReplEnvDetails", domainCrit);

                Iterator itr = dObj.getRows("ADSMReplNCResultRows");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String destDC = (String) r.get("DEST_DC_DN");
                    String sourceDSA = (String) r.get("SOURCE_DSA_DN");
                    String ncGuid = (String) r.get("NAMING_CONTEXT_GUID");
                    // Unboxing a null ERROR_LEGEND throws NullPointerException, which the handler
                    // below reports as missing data.
                    int errorLegend = (Integer) r.get("ERROR_LEGEND");

                    // Rows that already succeeded are skipped but remembered, so the status
                    // message can say the trigger was only partly applied.
                    if (errorLegend == 0) { // success replNC
                        hasSuccessReplObj = Boolean.TRUE;
                        continue;
                    }

                    Criteria ncCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_GUID"), ncGuid, 0);
                    Row ncRow = envDObj.getRow("ADSMReplEnvDetails", ncCrit);
                    // The result row gives the NC only as a GUID. The queued task carries NC DNs,
                    // so the GUID is translated through the environment rows.
                    String ncDN = (String) ncRow.get("DISTINGUISHED_NAME");

                    Criteria dsaCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DISTINGUISHED_NAME"), sourceDSA, 0);
                    Row dsaRow = envDObj.getRow("ADSMReplEnvDetails", dsaCrit);
                    // The source is keyed by its nTDSDSA object's GUID, found by matching
                    // SOURCE_DSA_DN against the DISTINGUISHED_NAME of the environment rows.
                    String dsaGuid = (String) dsaRow.get("OBJECT_GUID");

                    Hashtable<String, ArrayList<String>> sourceDCvsNC = destDCVsReplObjs.get(destDC);
                    if (sourceDCvsNC == null) {
                        sourceDCvsNC = new Hashtable();
                        destDCVsReplObjs.put(destDC, sourceDCvsNC);
                    }

                    ArrayList<String> ncList = sourceDCvsNC.get(dsaGuid);
                    if (ncList == null) {
                        ncList = new ArrayList<>();
                        sourceDCvsNC.put(dsaGuid, ncList);
                    }

                    ncList.add(ncDN);
                }
            }
            // createReplicationTask returns true on failure, so a true result is turned into an
            // exception to reach the generic error status. An empty map queues nothing and still
            // reports success.
            if (createReplicationTask(loginId, reportId, domainName, destDCVsReplObjs))
            {
                throw new Exception();
            }
            if (hasSuccessReplObj) {
                statusObj.put("status", "success");
                statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.trigger_repl_partial_success"));
            } else {
                statusObj.put("status", "success");
                statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.trigger_repl_success"));
            }
        } catch (NullPointerException npe) {
            // This handler is declared before the general one, so a NullPointerException from the
            // lookups above gets the no-data message instead of the generic error.
            statusObj.put("status", "error");
            statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.trigger_repl_no_data_err"));
            npe.printStackTrace();
        } catch (Exception e) {
            statusObj.put("status", "error");
            statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.trigger_repl_err"));
            e.printStackTrace();
        }
        return statusObj;
    }
    /**
     * 
     * @param loginId : Login Id of the user.
     * @param reportId : report Id.
     * @param domainName : domain name.
     * @param destDCVsReplObjs : Dest DC + Source DC + NC hashtable.
     * @return : true if queuing a task failed.
     */
    
    public static boolean createReplicationTask(Long loginId, Integer reportId, String domainName, Hashtable<String, Hashtable<String, ArrayList<String>>> destDCVsReplObjs) {
        Boolean hasError = Boolean.FALSE;
        try {
            Enumeration<String> destDCEnum = destDCVsReplObjs.keys();
            // Each destination DC gets its own queue entry and task. Any exception stops the
            // remaining DCs, and tasks already queued for earlier DCs stay queued.
            while (destDCEnum.hasMoreElements()) {
                // Each destination DC gets a fresh DataObject, so each ReplicationMgmtTask
                // receives only that DC's queue row and inputs.
                DataObject delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
                String destDC = destDCEnum.nextElement();
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginId);
                r.set("SOURCE_ACTION", "admp.reports.sub_category.replication_reports");
                r.set("DOMAIN_NAME", domainName);
                // OBJECT_ID is fixed at 0. The destination DC travels in the OBJECT_NAME input
                // row.
                r.set("OBJECT_ID", 0L);
                r.set("ACTION_NAME", "admp.reports.replication.trigger_replication_task"); //trigger replication
                r.set("QUEUED_TIME", System.currentTimeMillis());
                r.set("TASK_ID", 8);
                delayedTaskDO.addRow(r);
                // The generated TASK_QUEUE_ID is needed before the child input rows can reference
                // it, so values are filled before reading the id.
                DataAccess.fillGeneratedValues(delayedTaskDO);

                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                // The input rows are: OBJECT_NAME holding the destination DC, IS_FORCE_SYNC set to
                // "false", then one multi-valued SOURCE_DC row per source whose NC DNs hang off it
                // as BackgroundTaskMultiInputDetails rows.
                Row inputRow = new Row("BackgroundTaskInputDetails");
                inputRow.set("TASK_QUEUE_ID", delayedTaskId);
                inputRow.set("ATTRIB_NAME", "OBJECT_NAME");
                inputRow.set("VALUE", destDC);
                delayedTaskDO.addRow(inputRow);

                inputRow = new Row("BackgroundTaskInputDetails");
                inputRow.set("TASK_QUEUE_ID", delayedTaskId);
                inputRow.set("ATTRIB_NAME", "IS_FORCE_SYNC");
                inputRow.set("VALUE", "false");
                delayedTaskDO.addRow(inputRow);

                Hashtable<String, ArrayList<String>> sourceDCVsNC = destDCVsReplObjs.get(destDC);
                Enumeration<String> sourceDCEnum = sourceDCVsNC.keys();
                while (sourceDCEnum.hasMoreElements()) {
                    String sourceDC = sourceDCEnum.nextElement();

                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "SOURCE_DC");
                    r.set("VALUE", sourceDC);
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    // This fills the generated TASK_INPUT_ID of the SOURCE_DC row, which its
                    // BackgroundTaskMultiInputDetails rows must carry. It runs once per source DC,
                    // inside the loop.
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    ArrayList<String> ncList = sourceDCVsNC.get(sourceDC);
                    // For example, destination D with source G and NCs [N1, N2] adds one SOURCE_DC
                    // row with VALUE G and two multi-input rows, N1 and N2, that carry that row's
                    // TASK_INPUT_ID.
                    for (String nc : ncList) {
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", nc);
                        delayedTaskDO.addRow(r);
                    }
                }
                DelayedTask task = new ReplicationMgmtTask(delayedTaskDO);
                // The task is queued before the next destination's rows are built. A failure on a
                // later DC does not take back tasks already handed to the queue.
                BGTaskUtil.addToQueue(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasError = Boolean.TRUE;
        }
        return hasError;
    }
    
    
     /*
    CRUD for Repl Mgmt actions
    */
	/**
     * 
     * @param mgmtParams : Action name and replication object id.
     * @param domainName : Domain name.
     * @param reportId : Report id.
     * @param loginId : login Id of the user.
     * @param rb : Resourse bundle.
     * @return : Json object with status message.
     */
    public static org.json.JSONObject doReplMgmtActions(org.json.JSONObject mgmtParams, String domainName, Integer reportId, Long loginId, AdventNetResourceBundle rb) {
        // When no result row has the given id, neither branch below runs and the returned object
        // has no status keys.
        org.json.JSONObject statusObj = new org.json.JSONObject();
        try {
			// actionName and id must be present and integer-valued. getInt throws otherwise, and
			// the catch reports the generic error.
			int mgmtTask = mgmtParams.getInt("actionName");
			int objectId = mgmtParams.getInt("id");
            // check if replication obj exists
            Criteria crit = new Criteria(Column.getColumn("ADSMReplNCResultRows", "UNIQUE_ID"), objectId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMReplNCResultRows", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMReplNCResultRows");
                String destinationDC = (String) r.get("DEST_DC_DN");
				int delayedTaskComponentId = 0;
				// The task id stays 0 unless the action is SYNC_TIME, in which case it is 9.
				if(ReplicationConstants.SYNC_TIME.equals(mgmtTask)){
					delayedTaskComponentId  = 9;
				}
                // The success message is the time-sync text for every action, because it does not
                // depend on mgmtTask.
                if (createReplMgmtTask(delayedTaskComponentId, domainName, reportId, loginId, destinationDC)) {
                    statusObj.put("status", "error");
                    statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.mgmt_action_err"));
                } else {
                    statusObj.put("status", "success");
                    statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.mgmt_time_sync_success"));
                }
            }
        } catch (Exception e) {
            statusObj.put("status", "error");
            statusObj.put("statusMsg", rb.getString("admp.reports.replication.mgmt.mgmt_action_err"));
            e.printStackTrace();
        }
        return statusObj;
    }
    /**
     * 
     * @param delayedTaskComponentId : task Id (set time/force replication).
     * @param domainName : domain name.
     * @param reportId : report id.
     * @param loginId : login id of the user.
     * @param destinationDC : destinatan DC name.
     * @return : true if queuing the task failed.
     */
    private static boolean createReplMgmtTask(int delayedTaskComponentId, String domainName, Integer reportId, Long loginId, String destinationDC) {
        // Queues one background task whose only input is OBJECT_NAME, naming the destination DC.
        // ACTION_NAME is always the time-sync key, while TASK_ID comes from the caller. It returns
        // true when building or queuing throws.
        Boolean hasError = Boolean.FALSE;
        try {
           DataObject delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSMBackgroundTaskQueue");
            r.set("LOGIN_ID", loginId);
            r.set("SOURCE_ACTION", "admp.reports.sub_category.replication_reports");
            r.set("DOMAIN_NAME", domainName);
            r.set("OBJECT_ID", 0L);
            r.set("ACTION_NAME", "admp.reports.replication.time_sync_task"); //set time sync
            r.set("QUEUED_TIME", System.currentTimeMillis());
            r.set("TASK_ID", delayedTaskComponentId);
            delayedTaskDO.addRow(r);
            // TASK_QUEUE_ID is generated here so the input row below can reference it.
            DataAccess.fillGeneratedValues(delayedTaskDO);
            Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");

            Row inputRow = new Row("BackgroundTaskInputDetails");
            inputRow.set("TASK_QUEUE_ID", delayedTaskId);
            inputRow.set("ATTRIB_NAME", "OBJECT_NAME");
            inputRow.set("VALUE", destinationDC);
            delayedTaskDO.addRow(inputRow);
            
            DelayedTask task = new ReplicationMgmtTask(delayedTaskDO);
            BGTaskUtil.addToQueue(task);
        } catch (Exception e) {
            hasError = Boolean.TRUE;
            e.printStackTrace();
        }
        return hasError;
    }
    
    /**
     * Returns true when the domain has at least one failed link whose source is one of its
     * configured DCs, limited to uniqueIdList when that list has entries. Any exception is printed
     * and the method returns false.
     */
    public static Boolean hasReplErrors(String domainName , ArrayList<Long> uniqueIdList) {
        Boolean hasErrors = Boolean.FALSE;
        try {
            // The IN list holds the upper-case DC names returned by getDomainConfiguredDCNames,
            // and they are compared with SOURCE_DC_DN as stored.
            ArrayList<String> dcList = getDomainConfiguredDCNames(domainName);
            Criteria crit = new Criteria(Column.getColumn("ADSMReplNCResultRows", "DOMAIN_NAME"), domainName, 0);
            // Comparator 1 finds non-zero results, so any failed link counts as an error.
            crit = crit.and(new Criteria(Column.getColumn("ADSMReplNCResultRows", "LAST_SYNC_RESULT"), 0L, 1));
            // Only links whose source is a configured DC of the domain are considered. An empty DC
            // list means an empty IN set.
            crit = crit.and(new Criteria(Column.getColumn("ADSMReplNCResultRows", "SOURCE_DC_DN"), dcList.toArray(new String[dcList.size()]), 8));
            if(uniqueIdList != null && !uniqueIdList.isEmpty()) {
            	crit = crit.and(new Criteria(Column.getColumn("ADSMReplNCResultRows", "UNIQUE_ID"), uniqueIdList.toArray(new Long[uniqueIdList.size()]), 8));
            }
            DataObject dObj = CommonUtil.getPersistence().get("ADSMReplNCResultRows", crit);
            if(!dObj.isEmpty()){
                hasErrors = Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasErrors;
    }
    /**
     * Produces the label for the active chart filter. ERROR_LEGEND is checked first, then
     * LAST_SYNC_RESULT. A DEST_DC_DN and SOURCE_DC_DN pair reads both values but leaves the text
     * empty, as does any other input or an exception.
     */
    public static String getChartFilterText(org.json.JSONObject searchParams,AdventNetResourceBundle rb){
        String filterText="";
        try{
            if( searchParams.has("ERROR_LEGEND")){
                // ERROR_LEGEND holds a JSON array as a string. For example, "[2,3]" gives the
                // error text, because its first element 2 is at most 4.
                JSONArray searchVal = new JSONArray(searchParams.getString("ERROR_LEGEND"));
                // Only the first legend value decides the label, using the same bands as
                // getOverallStats: 0 is success, 1 to 4 is error, and anything higher is critical.
                if(searchVal.getInt(0) == 0){
                    filterText = rb.getString("admp.reports.replication.stats_header.overview.success");
                }else if(searchVal.getInt(0) <= 4){
                    filterText = rb.getString("admp.reports.replication.stats_header.overview.total_error");
                }else{
                    filterText = rb.getString("admp.reports.replication.stats_header.overview.critical_error");
                }
            }else if(searchParams.has("LAST_SYNC_RESULT") ){
                String searchVal =searchParams.getString("LAST_SYNC_RESULT");
                // MessageFormat inserts the code as the first argument of the localized format
                // text.
                filterText = MessageFormat.format(rb.getString("admp.reports.replication.charts.error_code_based_filter"), searchVal);
            }else if(searchParams.has("DEST_DC_DN") && searchParams.has("SOURCE_DC_DN") ){
                searchParams.getString("DEST_DC_DN");
                searchParams.getString("SOURCE_DC_DN");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return filterText;
    }

    /**
     * Deletes the domain's NC result rows, then the status results of every generation id linked
     * to the domain in ADSMReportDomainDetails. The ADSMReportDomainDetails rows themselves are
     * kept. An error stops the sequence, and rows deleted before it stay deleted.
     */
    public static void deleteReportEntries(String domainName) {
        try {
            Criteria deleteCrit = new Criteria(Column.getColumn("ADSMReplNCResultRows", "DOMAIN_NAME"), domainName, 0);
            CommonUtil.getPersistence().delete(deleteCrit);
            Criteria generationIdsCrit = new Criteria(Column.getColumn("ADSMReportDomainDetails", "DOMAIN_NAME"), domainName, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMReportDomainDetails", generationIdsCrit);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator rowItr = dObj.getRows("ADSMReportDomainDetails");
                ArrayList genIdList = new ArrayList();
                while (rowItr.hasNext()) {
                    Row r = (Row) rowItr.next();
                    genIdList.add(r.get("REPORT_GENERATION_ID"));
                }
                deleteCrit = new Criteria(Column.getColumn("ADSMReplStatusResult", "REPORT_GENERATION_ID"), genIdList.toArray(), 8);
                CommonUtil.getPersistence().delete(deleteCrit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lists the DNs of the domain's environment rows of one OBJECT_TYPE, such as "server" or
     * "nTDSDSA". An unknown type gives an empty list. ACTUAL_DOMAIN_NAME is not filtered.
     */
    public static ArrayList<String> getObjectsDN(String domainName, String objectType){
         ArrayList<String> objectDNList = new ArrayList<>();
        try{
            Criteria domainCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0);
            Criteria typeCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"),objectType, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMReplEnvDetails", domainCrit.and(typeCrit));
            if(!dObj.isEmpty()){
                Iterator rowIterator = dObj.getRows("ADSMReplEnvDetails");
                while(rowIterator.hasNext()){
                    Row row =  (Row)rowIterator.next();
                    String dn =(String) row.get("DISTINGUISHED_NAME");
                    objectDNList.add(dn);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return objectDNList;
    }
    /**
     * Returns nTDSDSA GUIDs, not DNs.
     */
    public static ArrayList getNTDSDSAGuid(String domainName, JSONObject dcList){
        return getNTDSDSAGuid(domainName, dcList, Boolean.FALSE);
    }
    /**
     * Resolves DC names to nTDSDSA GUIDs, or to DNs when getDN is true, through the server_dn link
     * written by populateTrustedDomainEnvDetails. With dcList, it returns the resolved values in
     * iteration order. Without dcList and with getDN, it returns one Properties from DC name to
     * DSA DN. Without both, it returns an empty list. A null or empty domainName searches every
     * domain's rows.
     */
    public static ArrayList getNTDSDSAGuid(String domainName, JSONObject dcList, boolean getDN){
        ArrayList dsaGuidList = new ArrayList();
        try{
            Criteria domainCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0);
            // Server rows map name to server DN, and nTDSDSA rows map server_dn to GUID or DN. A
            // lookup by DC name therefore chains through both into the same map.
            Criteria server_ntds_crit=new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"),new String[]{"nTDSDSA","server"}, 8);
            if(domainName != null && !domainName.isEmpty()){
                server_ntds_crit = server_ntds_crit.and(domainCrit);
            }
            DataObject dObj= CommonUtil.getPersistence().get("ADSMReplEnvDetails", server_ntds_crit );
            if(!dObj.isEmpty()){
                Iterator rowIterator = dObj.getRows("ADSMReplEnvDetails");
                // One map holds both hops: server name to server DN, and server DN to the nTDSDSA
                // value. For example, "DC1" maps to its server DN, and that DN maps to the GUID,
                // so two lookups resolve "DC1".
                HashMap<String,String> serverMapping=new HashMap<>();
                ArrayList<String> allDCList=new ArrayList<>();
		
                while(rowIterator.hasNext()){
                    Row row =(Row)rowIterator.next();
                    String objectType = (String) row.get("OBJECT_TYPE");
                    String params=(String)row.get("PARAMS");
                    JSONObject paramsObj=new JSONObject(params);
                    String dn = (String) row.get("DISTINGUISHED_NAME");
                    try{
                        switch (objectType){
                            case "server":
                                String name = (String) row.get("NAME");
                                serverMapping.put(name, dn);
                                allDCList.add(name);
                                break;
                            case "nTDSDSA":
                                String guid = (String) row.get("OBJECT_GUID");
                                if (paramsObj.has("server_dn")) {
                                    String serverRefDN = paramsObj.getString("server_dn");
                                    if (!getDN) {
                                        serverMapping.put(serverRefDN, guid);
                                    } else {
                                        serverMapping.put(serverRefDN, dn);
                                    }
                                }
                                break;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if (dcList !=null) {
                    // A copy is iterated so entries can be removed from dcList. Found DCs are
                    // removed, so the caller sees only unresolved ones left. The remove call
                    // passes the DC value, not its key.
                    JSONObject dcListCopy =new JSONObject(dcList.toString());
                    Iterator<String> dcKeys = dcListCopy.keys();
                    while (dcKeys.hasNext()) {
                        String key = dcKeys.next();
                        // The lookup uses dcList's values, not its keys. For {"a":"DC1"}, the name
                        // DC1 is resolved.
                        String dc = dcList.getString(key);
                        String serverDN = serverMapping.get(dc);
                        String ntdsGuid = serverMapping.get(serverDN);
                        if (ntdsGuid != null) {
                            dsaGuidList.add(ntdsGuid);
                            dcList.remove(dc);
                        }
                    }
                }else{
                    // Without dcList, the result is a single Properties mapping each lower-cased
                    // DC name to its nTDSDSA DN. This is only built when getDN is true.
                    if(getDN){
                        Properties prop = new Properties();
                        Iterator<String> dcKeys = allDCList.iterator();
                        while (dcKeys.hasNext()) {
                            String dc = dcKeys.next();
                            String serverDN = serverMapping.get(dc);
                            // A server with no nTDSDSA linked through server_dn is left out of the
                            // Properties.
                            if( serverMapping.containsKey(serverDN)){
                                String ntdsGuid =serverMapping.get(serverDN);
                                prop.put(dc.toLowerCase(), ntdsGuid );
                            }
                        }
                        dsaGuidList.add(prop);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return dsaGuidList;
    }
     /*
    CRUD for Lingering objects remove , based on source dc & destination DC (unique id)
    */
    public static ArrayList<Hashtable<String,Object>> getMgmtRows(String domainName, ArrayList selectedList){
        // Builds one table per selected lingering object with its id, DN, display name, source and
        // destination DCs, and the source DC's nTDSDSA DN, looked up by lower-cased name.
        ArrayList<Hashtable<String,Object>> list = new ArrayList();
        try{
            // With no DC list and getDN true, getNTDSDSAGuid returns a single Properties. When the
            // domain has no rows the list is empty, get(0) throws, and the method returns an empty
            // list.
            ArrayList dcList = getNTDSDSAGuid(domainName,null,Boolean.TRUE);
            Properties ntdsMapping=(Properties)dcList.get(0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMLingeringObjectDetails"));
            // selectedList holds UNIQUE_ID values, and every column of the matching rows is
            // selected.
            Criteria crit = new Criteria (Column.getColumn("ADSMLingeringObjectDetails","UNIQUE_ID") ,selectedList.toArray() ,8);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("ADSMLingeringObjectDetails", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            if(dObj != null && !dObj.isEmpty()){
                Iterator itr = dObj.getRows("ADSMLingeringObjectDetails");
                while(itr.hasNext()){
                    Row r = (Row) itr.next();
                    Hashtable<String,Object> resultTable = new Hashtable();
                    resultTable.put("UNIQUE_ID",r.get("UNIQUE_ID"));
                    resultTable.put("DISTINGUISHED_NAME",r.get("DISTINGUISHED_NAME"));
                    resultTable.put("DISPLAY_NAME",r.get("DISPLAY_NAME"));
                    resultTable.put("SOURCE_DC",r.get("SOURCE_DC"));
                    // Objects whose source DC has no known nTDSDSA are dropped from the result.
                    if(!ntdsMapping.containsKey(((String)r.get("SOURCE_DC")).toLowerCase()))
                        continue;
                    resultTable.put("nTDSDSA",ntdsMapping.getProperty(((String)r.get("SOURCE_DC")).toLowerCase()));
                    resultTable.put("DEST_DC",r.get("DEST_DC"));
                    list.add(resultTable);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } 
        return list;
    }

    /**
     * Asks ADHandler to remove one lingering object on the destination DC, naming the source by
     * its nTDSDSA DN. The result is the success key, the native error message when the destination
     * reports SEVERE, or a generic error key when anything throws. Any other severity keeps the
     * success key.
     */
    public static String removeLingeringObject(String domainName, Long loginId, String objectDN, String destDC, String srcDCNtdsDN) {
        String message = "admp.reports.replication.lingering_objects_report.mgmt.success";
        try {
            // The "<nTDSDSA DN>:<object DN>" pair is passed as the object to delete.
            String dn = srcDCNtdsDN + ":" + objectDN;
            NativeError errHdlr = new NativeError();
            ADHandler.deleteLingeringObject(domainName, loginId, dn, destDC, errHdlr);
			String errorSeverity = errHdlr.getSeverityLevel(destDC);
			// Only a SEVERE error for the destination DC replaces the success message key.
			if( errorSeverity != null && errorSeverity.equals("SEVERE")){
				Hashtable err = errHdlr.getErrorDetails(destDC);
				if(err.containsKey("ERROR_MESSAGE")){
					message=(String)err.get("ERROR_MESSAGE");
				}				
			}
        } catch (Exception e) {
            e.printStackTrace();
            message = "admp.mgmt.gpo_mgmt_some_err_occ";
        }
        return message;
    }
	
	/**
	 * Returns serverReference from PARAMS of the server row whose NAME exactly equals bindingDC in
	 * the domain. This is the same DN that populateTrustedDomainEnvDetails searched DFSR members
	 * with. An empty string means no row or an error.
	 */
	public static String getDNFromServerName(String bindingDC, String domainName) {
		String dn = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "NAME"), bindingDC, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReplEnvDetails", "DOMAIN_NAME"), domainName, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"), "server", 0));
			DataObject dObj = CommonUtil.getPersistence().get("ADSMReplEnvDetails", crit);
			if(dObj != null && !dObj.isEmpty()){
				Row r = dObj.getFirstRow("ADSMReplEnvDetails");
				org.json.JSONObject params = new org.json.JSONObject((String)r.get("PARAMS"));
				dn = params.getString("serverReference");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dn;
	}
	
	/**
	 * Reads DOMAIN_NAME from one ADSMLingeringObjectDetails row. It returns null when that row
	 * does not exist.
	 */
	public static String getDomainNameForLingeringObject (ArrayList selectedLingeringObjects) {
		String domainName = null;
		try{
			// Only the first selected object decides the domain; an empty list is caught and
			// yields null.
			Long lingeringObjectId = Long.valueOf(selectedLingeringObjects.get(0).toString());
			Criteria crit = new Criteria(Column.getColumn("ADSMLingeringObjectDetails", "UNIQUE_ID"), lingeringObjectId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMLingeringObjectDetails", crit);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMLingeringObjectDetails");
				domainName = (String) row.get("DOMAIN_NAME");
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return domainName;
	}
}
