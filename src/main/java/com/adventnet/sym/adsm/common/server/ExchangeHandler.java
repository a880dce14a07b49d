/*
 * Mirrors Exchange configuration found in the directory into local tables and answers lookups over
 * those tables. addExchangeServers drives the sync. It walks organizations, admin groups, server
 * containers and servers, and collects server, store, DAG, mapping and policy rows in one
 * DataObject with help from the store and policy helpers. It persists that DataObject under
 * syncObj, hands the last 2010-or-later server to addRemoteDomains and builds its result with
 * getExchangePropList. The get methods run select queries and mostly return two index-aligned
 * lists of names and DNs, lists of Properties, or counts. getNextExchangeServerDetails,
 * retryWithNextServer and the failure-time helpers pick a fallback server from DomainInfoCache and
 * stamp LAST_FAILURE_TIME on the cached entries. Most methods print and swallow their exceptions,
 * so a failure shows up as an empty, partial, null or zero result.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members. The lock and the logger below are the only shared state it declares.
 */
public class ExchangeHandler
{
    /**
     * Lock that keeps the admin group delete and the final insert of different syncs from
     * interleaving.
     */
    private static Object syncObj = new Object();
    /**
     * Only retryWithNextServer writes to this logger. The rest of the class reports progress and
     * errors through System.out and printStackTrace.
     */
    private static Logger log = Logger.getLogger("Exchange");

    /**
     * Old rows are deleted only when deleteAndUpdate is set and the directory returned at least
     * one address list. An empty result leaves existing rows in place, and without deleteAndUpdate
     * the rows are added again.
     */
    public static void addExchangeOfflineAddressList(String domainName, Long domloginId, boolean deleteAndUpdate)
    {
        try
        {
            // Rows collect here and are written in one add at the end, so a failure before that
            // add stores none of this run's address lists.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // The configured values for this domain and login. Their CONFIGURATION_NAMING_CONTEXT
            // entry is the base of the offline address book search below.
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, domloginId);
            
            ArrayList offlineAddAttr = new ArrayList();
            offlineAddAttr.add("name");
            offlineAddAttr.add("distinguishedName");
            // Each result is a Properties keyed by the requested attribute names. Only name and
            // distinguishedName are asked for, and they are the only values copied into rows
            // below.
            ArrayList offlineAddressList = ADHandler.getObjectsWithOutListener(domainDetails,domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"),offlineAddAttr,"(objectCategory=msExchOAB)");
            System.out.println("addExchangeOfflineAddressList for"+domainName+" is : "+offlineAddressList);

            if(deleteAndUpdate && offlineAddressList.size()>0)
            {
                Column column = Column.getColumn("ADSMExchOfflineAddress", "DOMAIN_NAME");
                Criteria criteria = new Criteria(column,domainName, 0);
                // The delete matches on DOMAIN_NAME alone, so every stored address list of the
                // domain is removed before the fresh set is inserted, including lists that still
                // exist in the directory.
                CommonUtil.getPersistence().delete(criteria);
            }
            for(int i=0;i<offlineAddressList.size();i++)
            {
                Properties p = (Properties)offlineAddressList.get(i);
                String offlineAddListName = StrUtil.getString(p,"name");
                String offlineAddListDN = StrUtil.getString(p,"distinguishedName");
                // Example: an offline address book named "OAB1" gives one row holding "OAB1", its
                // DN and the domain name.
                Row row = new Row(ExchangeUtil.EXCHANGE_OFFLINE_ADDRESSLIST_TABLE);
                row.set("DOMAIN_NAME",domainName);
                row.set("OFFLINE_ADDLIST_NAME",offlineAddListName);
                row.set("OFFLINE_ADDLIST_DN", offlineAddListDN);
                dataObj.addRow(row);
            }
            
            // Skipping an empty DataObject avoids an add call when the directory returned nothing.
            if(!dataObj.isEmpty())
                 CommonUtil.getPersistence().add(dataObj);

        }
        catch(Exception e)
        {
            // The delete runs before the insert, so an exception between them leaves the domain
            // with no stored address lists. The caller is not told, because nothing is rethrown or
            // returned.
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the domain's Exchange topology from the directory and returns one Properties per
     * server found, in the shape getExchangePropList produces. On any caught failure it returns an
     * empty list.
     */
    public static ArrayList addExchangeServers(String domainName, Long domloginId, boolean deleteAndUpdate)
    {
        String ex10Server = null;
        try
        {
            // The lock is held from the admin group delete through the final add. Server, store
            // and DAG rows are not deleted here.
            synchronized(syncObj)
            {
                if(deleteAndUpdate)
                {
                    // The criterion is on DOMAIN_NAME alone, so every admin group of the domain is
                    // removed before the walk re-adds the ones it finds.
                    Column column = Column.getColumn("ADSMExchAdminGroups", "DOMAIN_NAME");
                    Criteria criteria = new Criteria(column,domainName, 0);
                    CommonUtil.getPersistence().delete(criteria);
                }
            // Drops the cached auto mail server and DAG-to-server maps, because they describe the
            // data this sync replaces.
            DomainInfoCache.getInstance().removeAutoMailServerForDomain(domainName);
            DomainInfoCache.getInstance().clearDagVsMailServer();
            DomainInfoCache.getInstance().clearDagDAGVsMailServersCache();
            
            // This DataObject is shared with addMailBoxStores, addDAGMailBoxStores and the policy
            // update methods, which add rows to it. Ids such as DOMAIN_EXCH_ADMIN_GRP_ID,
            // DOMAIN_EXCHANGE_SERVER_ID and DAG_ID are read back from rows already added here to
            // link child rows.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // Read once and reused for every directory search in this walk. The store helpers read
            // their own copy for each server.
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, domloginId);
            ArrayList organizationAttributes = new ArrayList();
            organizationAttributes.add("name");
            organizationAttributes.add("distinguishedName");
            System.out.println("Getting msExchOrganizationContainers...");
            // The search base is the configuration naming context. Each organization container
            // found starts its own branch of the walk below.
            ArrayList organizationList = ADHandler.getObjectsWithOutListener(domainDetails,
                    domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), organizationAttributes,
                    "(objectCategory=msExchOrganizationContainer)");
            
            System.out.println("Organization Containers for the Domain "+ domainName + " is : "+ organizationList);
            System.out.println("Organization Containers Count: "+organizationList.size());
            // First pass, topology only. Policies are gathered by a second loop over the same
            // organization list after this one finishes.
            for (int i=0;i<organizationList.size();i++) 
            {
                Properties p = (Properties) organizationList.get(i);
                String organizationName = StrUtil.getString(p,"name");
                String organizationDN = StrUtil.getString(p,"distinguishedName");
                
                ArrayList adminGrpContAttrs = new ArrayList();
                adminGrpContAttrs.add("name");
                adminGrpContAttrs.add("distinguishedName");
                System.out.println("Getting msExchAdminGroupContainers...");
                // Each search in the walk is based at the DN returned by the search one level up:
                // organization, then admin group container, then admin group, then server
                // container.
                ArrayList adminGrpContList = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, adminGrpContAttrs, "(objectCategory=msExchAdminGroupContainer)");
                
                System.out.println("AdminGroup Containers for the Organization Container "+organizationDN+" is : "+adminGrpContList);
                System.out.println("AdminGroup Containers Count: "+adminGrpContList.size());
                
                for(int adminGrpContIdx = 0; adminGrpContIdx < adminGrpContList.size(); adminGrpContIdx++) {
                    Properties adminGrpCont = (Properties) adminGrpContList.get(adminGrpContIdx);
                    StrUtil.getString(adminGrpCont,"name");
                    String adminGrpContDN = StrUtil.getString(adminGrpCont,"distinguishedName");
                    
                    ArrayList adminGroupAttributes = new ArrayList();
                    adminGroupAttributes.add("name");
                    adminGroupAttributes.add("distinguishedName");
                    adminGroupAttributes.add("legacyExchangeDN");
                    System.out.println("Getting msExchAdminGroups...");
                    ArrayList adminGroupList = ADHandler.getObjectsWithOutListener(domainDetails,
                        adminGrpContDN, adminGroupAttributes, "(objectCategory=msExchAdminGroup)");
                    
                    System.out.println("AdminGroups for the AdminGroup Container "+adminGrpContDN+" is : "+adminGroupList);
                    System.out.println("AdminGroups Count : "+adminGroupList.size());
                    for (int j = 0;j<adminGroupList.size();j++)
                    {
                        Properties p1 = (Properties)adminGroupList.get(j);
                        String adminGroupName = StrUtil.getString(p1,"name");
                        String adminGroupDN = StrUtil.getString(p1,"distinguishedName");
                        String adminGroupLegacyDN = StrUtil.getString(p1,"legacyExchangeDN");
                        
                        // Example: organization "OrgA" and admin group "AG1" give ADMIN_GROUP_NAME
                        // "OrgA/AG1". The server names below start with the same prefix.
                        Row row = new Row("ADSMExchAdminGroups");
                        row.set("DOMAIN_NAME", domainName);
                        row.set("ADMIN_GROUP_NAME", organizationName+"/"+adminGroupName);
                        row.set("ADMIN_GROUP_DN", adminGroupDN);
                        row.set("ADMIN_GRP_LEGACYDN",adminGroupLegacyDN);
                        dataObj.addRow(row);

                        ArrayList serverContAttrs = new ArrayList();
                        serverContAttrs.add("distinguishedName");
                        serverContAttrs.add("adminDisplayName");
                        System.out.println("Getting msExchServersContainers...");
                        // Server containers are looked up per admin group, so each server row is
                        // linked to the admin group under which the walk found it.
                        ArrayList serverContList = ADHandler.getObjectsWithOutListener(domainDetails, 
                                adminGroupDN, serverContAttrs, "(objectCategory=msExchServersContainer)");
                        
                        System.out.println("Exch Servers Containers for the AdminGroup"+adminGroupDN+" is : "+serverContList);
                        System.out.println("Exch Servers Containers Count :"+serverContList.size());
                        
                        for(int serverContIdx = 0; serverContIdx < serverContList.size(); serverContIdx++) {
                            Properties serverCont = (Properties) serverContList.get(serverContIdx);
                            StrUtil.getString(serverCont,"adminDisplayName");
                            String serverContDN = StrUtil.getString(serverCont, "distinguishedName");

                            ArrayList serverListAttributes = new ArrayList();
                            serverListAttributes.add("distinguishedName");
                            serverListAttributes.add("adminDisplayName");
                            serverListAttributes.add("legacyExchangeDN");
                            serverListAttributes.add("serialNumber");
                            serverListAttributes.add("msExchCurrentServerRoles");
                            serverListAttributes.add("msExchServerSite");
                            System.out.println("Getting msExchExchangeServers...");
                            // Only servers whose serialNumber starts with "Version 6." or whose
                            // msExchCurrentServerRoles matches 16391 under the given extensible
                            // matching rule are returned. Every other server object is left out of
                            // the tables.
                            ArrayList serverList = ADHandler.getObjectsWithOutListener(domainDetails,
                                    serverContDN, serverListAttributes,"(&(objectCategory=msExchExchangeServer)(|(serialNumber=Version 6.*)(msExchCurrentServerRoles:1.2.840.113556.1.4.804:=16391)))");
                        
                             System.out.println("Server List for the server Container "+ serverContDN + " is : "+serverList);
                             System.out.println("Server Count: " + serverList.size());
                             for (int k = 0; k < serverList.size(); k++) {
                                Properties p2 = (Properties) serverList.get(k);
                                String serverName = StrUtil.getString(p2,"adminDisplayName");
                                String serverDN = StrUtil.getString(p2,"distinguishedName");
                                String legacyExchangeDN = StrUtil.getString(p2,"legacyExchangeDN");
                                String version = StrUtil.getString(p2,"serialNumber");
                                String site = StrUtil.getString(p2,"msExchServerSite");
								// msExchServerSite holds a DN that StrUtil.getNameFromDN reduces
								// to a name. A missing or empty value falls through to the default
								// site name set below.
								if(site != null && ! site.equals("")) {
									site = StrUtil.getNameFromDN(site);
								}
                                String roleId = StrUtil.getString(p2,"msExchCurrentServerRoles");
                                System.out.println("Exchange version : " + version);
                                Row r = new Row("ADSMExchangeServers");
                                // Links each server row to the admin group row added to dataObj
                                // above. That row must be added before its id is read here, so
                                // keep the addRow of the admin group first.
                                r.set("DOMAIN_EXCH_ADMIN_GRP_ID",row.get("DOMAIN_EXCH_ADMIN_GRP_ID"));
                                r.set("DOMAIN_NAME",domainName);
                                // Example: "OrgA", "AG1" and adminDisplayName "EX01" give
                                // "OrgA/AG1/EX01". getExchangePropList does not read this column
                                // and derives its server name from the legacy DN instead.
                                r.set("SERVER_NAME", organizationName+"/"+adminGroupName+"/"+serverName);
                                r.set("SERVER_DISTINGUISHED_NAME",serverDN);
                                r.set("LEGACY_EXCHANGE_DN",legacyExchangeDN);
                                r.set("VERSION",version);
								// getExchangePropList copies this value into the SITE key, which
								// getNextExchangeServerDetails uses to find servers in the same
								// site.
								r.set("SITE_ASSOCIATED",(site != null && ! site.equals("") ? site :"Default-First-Site-Name"));
                                // ExchangeUtil derives the type from the serialNumber text. Below
                                // it is compared with 2003 and with 2010, and the stored EXCH_TYPE
                                // later drives the filters in getMailboxStores and
                                // getMailboxStoresCount.
                                Integer exchType = ExchangeUtil.getExchType(version);
                                // For every type except 2003 the roles attribute must parse as a
                                // long. A missing or empty value throws, and the outer catch then
                                // ends the whole sync with an empty list and nothing persisted.
                                r.set("SERVER_ROLE_ID",(exchType != 2003) ?Long.parseLong(roleId):0L);
                                r.set("EXCH_TYPE",exchType);
                                                               
                                                               
                                if(exchType >=2010)
                                {
                                    // Ends up holding the last 2010-or-later server seen.
                                    // addRemoteDomains uses it and skips fetching remote domains
                                    // when it stays null.
                                    ex10Server=legacyExchangeDN;
                                    // Looks under the server for a PowerShell virtual directory
                                    // that has msExchInternalHostName set.
                                    ArrayList uriAttributes = new ArrayList();
                                    uriAttributes.add("msExchInternalHostName");
                                    ArrayList connectionUriList=ADHandler.getObjectsWithOutListener(domainDetails,
                                        serverDN, uriAttributes,"(&(objectClass=msExchPowerShellVirtualDirectory)(msExchInternalHostName=*))");
                                    // If several virtual directories qualify, only the first
                                    // result is used. Its host-name value is stored as given,
                                    // without a scheme or path being added.
                                    if(!connectionUriList.isEmpty())
                                    {
                                        Properties property = (Properties)connectionUriList.get(0);
                                        String uri = StrUtil.getString(property,"msExchInternalHostName");
                                        r.set("CONNECTION_URI",uri);
                                    }
                                    else{
                                        String uri = "http://"+serverName+"."+domainName+"/powershell";
                                        r.set("CONNECTION_URI",uri);
                                    }
                                }
                                // Added before the store helpers run, so r already carries the
                                // DOMAIN_EXCHANGE_SERVER_ID passed to them and their store rows
                                // can reference it.
                                dataObj.addRow(r);
                                // Newer servers find their databases through the admin group's
                                // database containers, filtered by owning server. Older ones are
                                // read from the server's own storage groups.
                                if(exchType >=2010)
                                {
                                    // Both helpers add their rows to this same dataObj and persist
                                    // nothing themselves.
                                    addDAGMailBoxStores(r.get("DOMAIN_EXCHANGE_SERVER_ID"),dataObj,domainName,adminGroupDN,serverDN,domloginId);
                                }
                                else 
                                {
                                    addMailBoxStores(r.get("DOMAIN_EXCHANGE_SERVER_ID"),dataObj,domainName,serverDN,domloginId);
                                }
                             }
                        }
                        
                        ArrayList dagContainerAttrs = new ArrayList();
                        dagContainerAttrs.add("distinguishedName");
                        System.out.println("Getting msExchServersContainers...");
                        // Runs after the server loop of the same admin group, so that group's
                        // servers are already in dataObj when DAG members are matched.
                        ArrayList dagContList = ADHandler.getObjectsWithOutListener(domainDetails, 
                                adminGroupDN, dagContainerAttrs, "(objectCategory=msExchMDBAvailabilityGroupContainer)");
                        
                        System.out.println("Exch DAG Containers for the AdminGroup"+adminGroupDN+" is : "+dagContList);
                        System.out.println("Exch DAG Containers Count :"+dagContList.size());
                        
                        for(int dagContIdx = 0; dagContIdx < dagContList.size(); dagContIdx++) {
                            Properties dagCont = (Properties) dagContList.get(dagContIdx);
                            String dagContDN = StrUtil.getString(dagCont, "distinguishedName");

                            ArrayList dagListAttribute = new ArrayList();
                            dagListAttribute.add("distinguishedName");
                            dagListAttribute.add("name");
                            dagListAttribute.add("msExchMDBAvailabilityGroupBL");
                            System.out.println("Getting msExchMDBAvailabilityGroup...");
                            // msExchMDBAvailabilityGroupBL is requested because its values are
                            // matched against SERVER_DISTINGUISHED_NAME below.
                            ArrayList dagList = ADHandler.getObjectsWithOutListener(domainDetails,
                                    dagContDN, dagListAttribute,"(objectCategory=msExchMDBAvailabilityGroup)");
                           
                             System.out.println("Server List for the dag Container "+ dagContDN + " is : "+dagList);
                             System.out.println("Server Count: " + dagList.size());
                             for (int k = 0; k < dagList.size(); k++) {
                                Properties p2 = (Properties) dagList.get(k);
                                String dagDN = StrUtil.getString(p2,"distinguishedName");
                                String dagName = StrUtil.getString(p2,"name");
                                // Read as a raw ArrayList, not through StrUtil, so every value is
                                // kept. It is null when the attribute is absent, and the mapping
                                // loop is then skipped.
                                ArrayList serverMapping= (ArrayList)p2.get("msExchMDBAvailabilityGroupBL");
                                System.out.println("Servermapping is "+serverMapping);
                                Row r = new Row("ADSMDAGDetails");
                                r.set("DOMAIN_EXCH_ADMIN_GRP_ID",row.get("DOMAIN_EXCH_ADMIN_GRP_ID"));
                                r.set("DOMAIN_NAME",domainName);
                                r.set("DAG_NAME", dagName);
                                r.set("DAG_DISTINGUISHED_NAME", dagDN);
                                // The DAG row is added before any mapping row, so r.get("DAG_ID")
                                // below returns the id the row was given on add.
                                dataObj.addRow(r);
                                if(serverMapping != null)
                                {
                                    for(int mappingIdx = 0; mappingIdx < serverMapping.size(); mappingIdx++) {
                                        Column column1 = Column.getColumn("ADSMExchangeServers", "SERVER_DISTINGUISHED_NAME");
                                        Criteria criteria = new Criteria(column1,(String)serverMapping.get(mappingIdx), 0);
                                        // Matches only server rows already added to dataObj in
                                        // this run. A DAG can therefore map only to servers of
                                        // this admin group or earlier ones, because servers of
                                        // later admin groups are not added yet.
                                        Iterator it1 = dataObj.getRows("ADSMExchangeServers", criteria);
                                        // Only the first matching server row is linked. A DN that
                                        // matches no server row is skipped without notice, so a
                                        // DAG can end up with fewer mappings than values.
                                        if(it1.hasNext()){
                                            Row r1 = (Row) it1.next();
                                            Row row1 = new Row("ADSMDAGToExchServersMapping");
                                            row1.set("DAG_ID", r.get("DAG_ID"));
                                            row1.set("DOMAIN_EXCHANGE_SERVER_ID", r1.get("DOMAIN_EXCHANGE_SERVER_ID"));
                                            dataObj.addRow(row1);
                                        }
                                    }
                                }
                             }
                        }
                    }
                }
            }
            
            // A second pass over the organizations gathers policy objects. Each update call below
            // deletes that policy table's rows for the domain straight away, whatever
            // deleteAndUpdate says, while the new rows are only written at the add below.
            for(int i=0;i<organizationList.size();i++) {
                // Second pass over the organizations. It runs after all topology rows are in
                // dataObj, and collects policies per organization DN.
                Properties p = (Properties) organizationList.get(i);
                StrUtil.getString(p,"name");
                String organizationDN = StrUtil.getString(p,"distinguishedName");
                
                ArrayList exchPolicyAttrs = new ArrayList();
                exchPolicyAttrs.add("name");
                exchPolicyAttrs.add("objectGUID");
                exchPolicyAttrs.add("distinguishedName");
                
                // The first five searches share one attribute list of name, objectGUID and
                // distinguishedName, the three values the update helper reads.
                ArrayList exchRBACPolicy = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchRBACPolicy)");
                // Rows gathered for earlier organizations in this loop live only in dataObj, so
                // the helper's delete, which acts on stored rows, does not remove them.
                updateExchangePolicyTables(domainName, "ADSMExchRBACPolicy", exchRBACPolicy, dataObj);
                
                ArrayList exchOWAMailboxPolicy =ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchOWAMailboxPolicy)");
                updateExchangePolicyTables(domainName, "ADSMExchOWAMailboxPolicy", exchOWAMailboxPolicy, dataObj);
            
                ArrayList exchSharingPolicy = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchSharingPolicy)");
                updateExchangePolicyTables(domainName, "ADSMExchSharingPolicy", exchSharingPolicy, dataObj);
                
                ArrayList exchActiveSyncPolicy = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchMobileMailboxPolicy)");
                updateExchangePolicyTables(domainName, "ADSMExchActiveSyncPolicy", exchActiveSyncPolicy, dataObj);
                
                ArrayList exchAddressBookPolicy = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchAddressBookMailboxPolicy)");
                updateExchangePolicyTables(domainName, "ADSMExchAddressBookPolicy", exchAddressBookPolicy, dataObj);
                
                // From here exchPolicyAttrs keeps growing. Every later query asks for the
                // attributes added so far, so the order of these adds matters.
                exchPolicyAttrs.add("msExchMinAdminVersion");
                // Asks for msExchMinAdminVersion as well, because the split below reads its first
                // value.
                ArrayList msExchMailboxRecipientTemplate = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchMailboxRecipientTemplate)");
                
                ArrayList exchMailboxRecipientTemplate = new ArrayList();   //Retention Policy Templates
                ArrayList exchManagedFolderMailboxPolicy = new ArrayList();//Managed Folder Mailbox Policies
                
                // the msExchMinAdminVersion value tells managed folder mailbox policies apart from retention policies
                for(int count = 0; count < msExchMailboxRecipientTemplate.size(); count++)
                {
                    Properties prop  = (Properties) msExchMailboxRecipientTemplate.get(count);
                    // Read raw rather than through StrUtil, so the first element of the value list
                    // is taken as is.
                    ArrayList msExchMinAdminVersion = (ArrayList)prop.get("msExchMinAdminVersion");
                    // Every recipient template must carry msExchMinAdminVersion. A missing value
                    // throws, the outer catch ends the sync, and no data is persisted.
                    String msexchminadminversion = (String)msExchMinAdminVersion.get(0);

                    // An exact string comparison. Any other value, including the same number
                    // written differently, sends the template to the retention list.
                    if(msexchminadminversion.equals("-2147453113"))
                        exchManagedFolderMailboxPolicy.add(prop);
                    else
                        exchMailboxRecipientTemplate.add(prop);
                }
                // Both calls run even when their list is empty, so the domain's stored rows in
                // these tables are cleared when no templates of that kind exist.
                updateExchangePolicyTables(domainName,"ADSMExchManagedFolderMbPolicy", exchManagedFolderMailboxPolicy, dataObj);
                updateExchangePolicyTables(domainName,"ADSMExchRetensionPolicy", exchMailboxRecipientTemplate, dataObj);
                
                // Cloned so the UM mailbox attributes go only into the UM recipient query, not
                // into the dial plan query further down.
                ArrayList exRecipentTemplate = (ArrayList)exchPolicyAttrs.clone();
                // The two extra attributes are the ones updateUMRecipientPolicyTable reads on
                // every policy.
                exRecipentTemplate.add("msExchUMMailboxPolicyDialPlanLink");
                exRecipentTemplate.add("msExchUMPinPolicyMinPasswordLength");
                
                ArrayList exchUMRecipientPolicy = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exRecipentTemplate, "(objectCategory=msExchUMRecipientTemplate)");
                // The rows written here carry DIAL_PLAN_LINK, which getExchangeUMPolicy later
                // joins to the dial plan rows written just below.
                updateUMRecipientPolicyTable(domainName,"ADSMExchUMRecipientPolicy",exchUMRecipientPolicy, dataObj);
                
                // Added after the clone, so the dial plan search asks for these three plus
                // everything added before, including msExchMinAdminVersion.
                exchPolicyAttrs.add("msExchUMPhoneContext"); 
                exchPolicyAttrs.add("msExchUMNumberingPlanDigits");
                exchPolicyAttrs.add("msExchUMDialPlanURIType");

                ArrayList exchUMDialPlan = ADHandler.getObjectsWithOutListener(domainDetails, 
                        organizationDN, exchPolicyAttrs, "(objectCategory=msExchUMDialPlan)");
                // Dial plan DNs are stored in DISTINGUISHED_NAME, the column getExchangeUMPolicy
                // joins UM recipient policies against.
                updateExchangeDialPlan(domainName,"ADSMExchUMDialPlan",exchUMDialPlan, dataObj);
            }            
            
            // Persisted under the same lock as the admin group delete at the top, so a concurrent
            // sync cannot interleave its delete and insert with this one.
            synchronized(syncObj) {
                // With no servers, groups or policies found, dataObj is empty and nothing is
                // added, while the deletes made earlier in this run stay in effect.
                if(!dataObj.isEmpty())
                    CommonUtil.getPersistence().add(dataObj);
                }

            // Runs while the outer syncObj lock is still held, so remote domain refreshes are also
            // serialized with other syncs. Its own delete and add are separate from the add above.
            addRemoteDomains(domainName,domloginId,ex10Server,deleteAndUpdate);
            // Built from the in-memory rows of this run, not read back from the database.
            return getExchangePropList(dataObj);
            }
        }
        catch(Exception e) {
            // A failure before the add above loses every row of this run, while the admin group
            // and policy deletes already made stay in effect.
            e.printStackTrace();
        }
		// Reached only when an exception was caught. Callers get an empty list and cannot tell it
		// apart from a domain that has no servers.
		return new ArrayList();
    }
	/**
	 * The domain's rows are deleted even when policyList is empty. Each policy needs name,
	 * objectGUID and distinguishedName, and the first value of each is used. A policy missing one
	 * of them throws, the remaining policies are skipped, but rows already added stay in dataObj.
	 */
	public static void updateExchangePolicyTables(String domainName,String tableName,ArrayList policyList,DataObject dataObj)
    {
        try
        {
            Column column = Column.getColumn(tableName, "DOMAIN_NAME");
            Criteria criteria = new Criteria(column,domainName, 0);
            CommonUtil.getPersistence().delete(criteria);
			
            // policyList must be non-null. A null list throws at size() after the delete has
            // already run.
            for(int count = 0; count < policyList.size(); count++)
            {
                // One Row per policy, filled from the first value of each attribute list. Rows go
                // into dataObj and are written only by the caller's add.
                Row row = new Row(tableName);
                java.util.Properties prop  =(java.util.Properties) policyList.get(count);
                ArrayList name = (ArrayList)prop.get("name");
                ArrayList objectGuid = (ArrayList)prop.get("objectGUID");
                ArrayList distinguishedName = (ArrayList)prop.get("distinguishedName");

                row.set("DOMAIN_NAME",domainName);
                row.set("OBJECT_GUID",((String)objectGuid.get(0)));
                row.set("POLICY_NAME",((String)name.get(0)));
                row.set("POLICY_DISTINGUISHED_NAME",((String)distinguishedName.get(0)));
                dataObj.addRow(row);
            }  
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same contract as updateExchangePolicyTables, and every policy must also have a dial plan
     * link and a minimum PIN length.
     */
    public static void updateUMRecipientPolicyTable(String domainName,String tableName,ArrayList policyList,DataObject dataObj)
    {
        try{
            // Same delete-first order as updateExchangePolicyTables. The domain's stored UM
            // policies are gone even if no policy is found or one fails to read.
            Column column = Column.getColumn(tableName, "DOMAIN_NAME");
            Criteria criteria = new Criteria(column,domainName, 0);
            CommonUtil.getPersistence().delete(criteria);

            for(int count = 0; count < policyList.size(); count++) {
                Row row = new Row(tableName);
                Properties prop  = (Properties)policyList.get(count);
                ArrayList name = (ArrayList)prop.get("name");
                ArrayList objectGuid = (ArrayList)prop.get("objectGUID");
                ArrayList distinguishedName = (ArrayList)prop.get("distinguishedName");
                ArrayList dialPlanLink = (ArrayList)prop.get("msExchUMMailboxPolicyDialPlanLink");
                ArrayList minPasswordLength = (ArrayList)prop.get("msExchUMPinPolicyMinPasswordLength");

                row.set("DOMAIN_NAME",domainName);
                row.set("OBJECT_GUID",((String)objectGuid.get(0)));
                row.set("POLICY_NAME",((String)name.get(0)));
                row.set("POLICY_DISTINGUISHED_NAME",((String)distinguishedName.get(0)));
                // The first link value is stored. getExchangeUMPolicy pairs it with the dial plan
                // row whose DISTINGUISHED_NAME equals it.
                row.set("DIAL_PLAN_LINK",((String)dialPlanLink.get(0)));
                // Stored as text exactly as read. No numeric parsing happens here, unlike the dial
                // plan URI type.
                row.set("MIN_PASSWORD_LENGTH",((String)minPasswordLength.get(0)));

                dataObj.addRow(row);
            }  
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dial plan URI type must be numeric text. Integer.valueOf throws otherwise, and the
     * remaining plans are skipped.
     */
    public static void updateExchangeDialPlan(String domainName,String tableName,ArrayList policyList,DataObject dataObj)
    {
        try
        {
            // Clears the domain's dial plans first, the same delete-then-collect order as the
            // other policy helpers.
            Column column = Column.getColumn(tableName, "DOMAIN_NAME");
            Criteria criteria = new Criteria(column,domainName, 0);
            CommonUtil.getPersistence().delete(criteria);

            for(int count = 0; count < policyList.size(); count++)
            {
                Row row = new Row(tableName);
                Properties prop  = (java.util.Properties)policyList.get(count);
                ArrayList name = (ArrayList)prop.get("name");
                ArrayList objectGuid = (ArrayList)prop.get("objectGUID");
                ArrayList distinguishedName = (ArrayList)prop.get("distinguishedName");

                ArrayList phoneContext = (ArrayList)prop.get("msExchUMPhoneContext");
                ArrayList numberingPlanDigits = (ArrayList)prop.get("msExchUMNumberingPlanDigits");
                ArrayList dialPlanUriTypeList = (ArrayList)prop.get("msExchUMDialPlanURIType");

                row.set("DOMAIN_NAME",domainName);
                row.set("OBJECT_GUID",((String)objectGuid.get(0)));
                row.set("POLICY_NAME",((String)name.get(0)));
                // The column is DISTINGUISHED_NAME here, not POLICY_DISTINGUISHED_NAME as in the
                // other policy tables.
                row.set("DISTINGUISHED_NAME",((String)distinguishedName.get(0)));

                row.set("PHONE_CONTEXT_NAME",((String)phoneContext.get(0)));
                row.set("EXTENSION_MIN_COUNT",((String)numberingPlanDigits.get(0)));
                // Example: the text "1" is stored as the Integer 1. getExchangeUMPolicy later
                // reads the value back with an Integer cast.
                row.set("DIAL_PLAN_URI_TYPE",Integer.valueOf(((String)dialPlanUriTypeList.get(0))));

                dataObj.addRow(row);
            }  
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns one Properties per UM recipient policy of the domain that pairs with a dial plan of
     * the same domain. Each combines the policy's name, DN and PIN length with the plan's phone
     * context, extension count and URI type.
     */
    public static ArrayList<Properties> getExchangeUMPolicy(String dmnName)
    {
       Connection conn = null;
       DataSet ds = null;
       ArrayList list = new ArrayList();
            
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMExchUMRecipientPolicy","DOMAIN_NAME"), dmnName, 0);
            // Both sides are filtered on DOMAIN_NAME, so a policy linked to a dial plan stored
            // under another domain does not appear.
            crit = crit.and(new Criteria(Column.getColumn("ADSMExchUMDialPlan","DOMAIN_NAME"), dmnName, 0));
        
            Table table = Table.getTable("ADSMExchUMRecipientPolicy");
            Table table2 = Table.getTable("ADSMExchUMDialPlan");
            SelectQuery sq = new SelectQueryImpl(table);
            // Pairs each UM recipient policy with the dial plan whose DISTINGUISHED_NAME equals
            // the policy's DIAL_PLAN_LINK.
            Join join = new Join(table, table2, new String[]{"DIAL_PLAN_LINK"}, new String[]{"DISTINGUISHED_NAME"}, 2);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("ADSMExchUMRecipientPolicy","POLICY_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMRecipientPolicy","POLICY_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMRecipientPolicy","POLICY_DISTINGUISHED_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMRecipientPolicy","DIAL_PLAN_LINK"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMRecipientPolicy","MIN_PASSWORD_LENGTH"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMDialPlan","EXTENSION_MIN_COUNT"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMDialPlan","PHONE_CONTEXT_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMExchUMDialPlan","DIAL_PLAN_URI_TYPE"));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            // The connection and data set are closed in the finally block whether or not the loop
            // finished.
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                Properties prop = new Properties();
                // toString throws when POLICY_NAME is null, and the catch then returns the rows
                // read so far.
                prop.setProperty("policyname", ds.getValue("POLICY_NAME").toString());
                // Properties.setProperty rejects a null value with a NullPointerException. A null
                // DN, PIN length, phone context or extension count therefore also ends the loop
                // early with a partial list.
                prop.setProperty("distinguishedName", (String)ds.getValue("POLICY_DISTINGUISHED_NAME"));
                prop.setProperty("minPasswordLength", (String)ds.getValue("MIN_PASSWORD_LENGTH"));
                prop.setProperty("phoneContextName", (String)ds.getValue("PHONE_CONTEXT_NAME"));
                prop.setProperty("extensionMinCount", (String)ds.getValue("EXTENSION_MIN_COUNT"));
                // Stored with put as an Integer, so getProperty("dialPlanUriType") returns null
                // and callers must read the value with get.
                prop.put("dialPlanUriType", (Integer)ds.getValue("DIAL_PLAN_URI_TYPE"));
                list.add(prop);
            }
        } catch(Exception ame) {
            ame.printStackTrace();
        }
       finally{
           DBUtil.closeDataSetAndConnection(ds, conn);
       }
        return list;
    }

    /**
     * Returns one Properties per row of the given policy table for the domain. The key names are
     * shared with other lookups in this class and do not follow the column names.
     */
    public static ArrayList<Properties> getExchangePolicy(String tablename , String dmnName)
    {
        ArrayList list = new ArrayList();
        try{
            String policyName = "POLICY_NAME";
            String distinguishedName = "POLICY_DISTINGUISHED_NAME";
            // The dial plan table has no policy DN column, so PHONE_CONTEXT_NAME is returned in
            // its place under the "distinguishedName" key.
            if(tablename.equals("ADSMExchUMDialPlan")){
                // Only the exact table name "ADSMExchUMDialPlan" triggers the substitution,
                // because equals is case-sensitive.
                distinguishedName = "PHONE_CONTEXT_NAME";
            }
            Table table = Table.getTable(tablename);
            Criteria crit = new Criteria(Column.getColumn(tablename,"DOMAIN_NAME"), dmnName, 0);

            SelectQuery selectQuery = new SelectQueryImpl(table);

            selectQuery.addSelectColumn(Column.getColumn(tablename, "POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tablename, policyName));
            selectQuery.addSelectColumn(Column.getColumn(tablename, distinguishedName));
            selectQuery.setCriteria(crit);

            // No sort column is set, so rows come back in whatever order the persistence layer
            // yields.
            DataObject dataObj= CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(tablename);
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                Properties prop = new Properties();
                // The policy name goes under the key "serverName", and callers read these keys.
                prop.put("serverName", r.get(policyName));
                // Properties.put throws on a null value. A row with a null name or DN therefore
                // ends the loop, and the list returned holds only the rows before it.
                prop.put("distinguishedName", r.get(distinguishedName));
                list.add(prop);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns one Properties per row of the given online policy table whose strTableKeyColumnName
     * equals the account id. NAME and DISTINGUISHED_NAME are copied under the keys serverName and
     * distinguishedName.
     */
    public static ArrayList<Properties> getExchOnlinePolicy(String tablename ,String strTableKeyColumnName, Long o365AccountId)
    {
        ArrayList list = new ArrayList();
        try{
            Table table = Table.getTable(tablename);
            Criteria crit = null;
            // The table name is matched ignoring case. Every other table uses the account id
            // exactly as passed in, without translation or generation filter.
            if(tablename.equalsIgnoreCase("O365MailboxRetentionPolicy")) {
                // The account id is translated first, because both the criteria and the report
                // lookup use the translated value.
                o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(o365AccountId);
                
                crit = new Criteria(Column.getColumn(tablename,strTableKeyColumnName), o365AccountId, 0);
                // The report generation lookup is made for the default admin user returned by
                // RoleHandler.
                Long adminUserId = RoleHandler.getDefaultAdminUserId();
                Long reportId = ReportHandler.getReportId("MAILBOX_RETENTION_POLICY_DETAILS");
                // Fetches generation details for the MAILBOX_RETENTION_POLICY_DETAILS report of
                // this account. The returned JSON may lack REPORT_GENERATION_ID.
                JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, adminUserId, o365AccountId, false, null, false);
                // Rows are filtered by generation only when a report generation exists. Without
                // one, every row of the account is returned.
                Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
                if(reportGenId!=null) {
                    Criteria genIdCri = new Criteria(Column.getColumn(tablename,"GENERATION_ID"),reportGenId, 4);
                    crit = crit.and(genIdCri);
                }
            }
            else{
                crit = new Criteria(Column.getColumn(tablename,strTableKeyColumnName), o365AccountId, 0);
            }

            SelectQuery selectQuery = new SelectQueryImpl(table);

            // Selects every column, although only NAME and DISTINGUISHED_NAME are copied out
            // below.
            selectQuery.addSelectColumn(Column.getColumn(tablename, "*"));
            selectQuery.setCriteria(crit);

            DataObject dataObj= CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(tablename);
            String policyName = "NAME";
            String distinguishedName = "DISTINGUISHED_NAME";
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                Properties prop = new Properties();
                prop.put("serverName", r.get(policyName));
                prop.put("distinguishedName", r.get(distinguishedName));
                list.add(prop);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Starts the mailbox object sync and returns without polling isCompleted.
     */
    public static void addMailBoxObjects(String domainName, Long domloginId, boolean deleteAndUpdate)
    {
        addMailBoxObjects(domainName,domloginId, deleteAndUpdate, false);
    }
 
    public static void addMailBoxObjects(String domainName, Long domloginId, boolean deleteAndUpdate, boolean waitForCompletion)
    {
        try 
        {
        	// A new listener for each call. Its isCompleted state is what the wait loop below
        	// polls.
        	MailBoxObjectListener listener = new MailBoxObjectListener(domainName);
        	// deleteAndUpdate and the login id are passed straight to the listener.
        	listener.addMailBoxObjects(deleteAndUpdate,domloginId);
        	if (waitForCompletion)
			{
				// Polls every 200 ms with no time limit. An interrupt during sleep is swallowed
				// and the wait goes on.
				while(! listener.isCompleted() )
				{
					try
					{
						Thread.sleep(200);	
					}
					catch(Exception e){}					
				}
			}
        }
        catch(Exception e)
        {
            // Exceptions from creating or starting the listener are printed and swallowed, so the
            // caller learns nothing about a failed start.
            e.printStackTrace();
        } 
    }
    
    /**
     * Adds one ADSMMailBoxStores row per mailbox database found under the server's information
     * stores and storage groups, linked by id to the server row. Rows go into the caller's
     * dataObj, and nothing is persisted here.
     */
    public static void addMailBoxStores(Object id,DataObject dataObj,String domainName,String serverDistinguishedName,Long domloginId)
    {
        try {
            // Read again for every server, so a sync with many older servers repeats this lookup
            // once per server.
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, domloginId);
            
            ArrayList informStoreAtts = new ArrayList();
            informStoreAtts.add("adminDisplayName");
            informStoreAtts.add("distinguishedName");
            informStoreAtts.add("name");
            System.out.println("Getting msExchInformationStores..");
            // The walk goes from information store to storage group to database, each search based
            // at the DN found one level up.
            ArrayList informationStores = ADHandler.getObjectsWithOutListener(domainDetails,
                    serverDistinguishedName, informStoreAtts, "(objectCategory=msExchInformationStore)");
            
            System.out.println("Information Stores for the Exchange server: "+serverDistinguishedName+ " is "+informationStores);
            
            System.out.println("Information Stores Count: "+informationStores.size());
            for(int informStoreIdx = 0; informStoreIdx < informationStores.size(); informStoreIdx++) {
                Properties informStore = (Properties) informationStores.get(informStoreIdx);
                StrUtil.getString(informStore,"adminDisplayName");
                String informStoreDN = StrUtil.getString(informStore, "distinguishedName");
                
                ArrayList storageGroupAttributes = new ArrayList();
                storageGroupAttributes.add("adminDisplayName");
                storageGroupAttributes.add("distinguishedName");
                storageGroupAttributes.add("name");
                System.out.println("Getting msExchStorageGroups..");
                ArrayList storageGroups = ADHandler.getObjectsWithOutListener(domainDetails,
                        informStoreDN, storageGroupAttributes, "(objectCategory=msExchStorageGroup)");
                
                System.out.println("StorageGroups for the information store "+informStoreDN+" is "+storageGroups);
                System.out.println("StorageGroups Count :"+storageGroups.size());
                // Storage groups are read per information store. Their names become the prefix of
                // every store name below.
                for(int i = 0;i < storageGroups.size();i++) {
                    Properties p = (Properties) storageGroups.get(i);
                    String storageGroupName = StrUtil.getString(p,	"adminDisplayName");
                    // An empty display name falls back to the storage group's name.
                    if(storageGroupName == null || storageGroupName.equals("")) {
                    	storageGroupName = StrUtil.getString(p,"name");
                    }
                    String storageGroupDN = StrUtil.getString(p,"distinguishedName");
					ArrayList storeAttributes = new ArrayList();
					storeAttributes.add("name");
					storeAttributes.add("distinguishedName");
					storeAttributes.add("msExchProvisioningFlags");
					storeAttributes.add("mDBStorageQuota");
					storeAttributes.add("mDBOverQuotaLimit");
					storeAttributes.add("mDBOverHardQuotaLimit");
					System.out.println("Getting msExchPrivateMDB and default storage limits for databases");
					// The filter leaves out databases flagged with msExchRestore=TRUE, so they get
					// no row.
					ArrayList storeList = ADHandler.getObjectsWithOutListener(domainDetails,
							storageGroupDN, storeAttributes,
							"(&(objectCategory=msExchPrivateMDB)(!msExchRestore=TRUE))");
					
					System.out.println("Store List for the Storage Group " + storageGroupDN + " is : "+ storeList);
					System.out.println("storeList count " + storeList.size());
					for (int k = 0; k < storeList.size(); k++) {
						Properties p1 = (Properties) storeList.get(k);
						String storeName = StrUtil.getString(p1,	"name");
						String storeDN = StrUtil.getString(p1,"distinguishedName");
						String provFlagStr = StrUtil.getString(p1,"msExchProvisioningFlags");
						String dbWarnAtQuota = StrUtil.getString(p1,"mDBStorageQuota");
						String dbProhibitSendQuota = StrUtil.getString(p1,"mDBOverQuotaLimit");
						String dbProhibitSendReceiveQuota = StrUtil.getString(p1,"mDBOverHardQuotaLimit");
						// A missing flag defaults to 2. With the check below, values 2 to 7 mark
						// the store excluded, while 0, 1 and 8 or more do not, so a missing flag
						// means excluded. Non-numeric text throws, and that server's remaining
						// stores are skipped.
						Integer provFlag = (provFlagStr !=null && !provFlagStr.equals("")) ? Integer.parseInt(provFlagStr) : 2;
						Row r = new Row("ADSMMailBoxStores");
						r.set("DOMAIN_EXCHANGE_SERVER_ID", id);
						// For example storage group "SG1" with store "DB1" gives "SG1/DB1".
						r.set("STORE_NAME", storageGroupName + "/" + storeName);
						r.set("STORE_DISTINGUISHED_NAME", storeDN);
						r.set("IS_EXCLUDED_FROM_PROVISIONING", ((1 < provFlag) && (provFlag < 8)));
						// The three quota values are stored as the raw attribute text returned by
						// StrUtil.getString, with no parsing.
						r.set("DB_WARN_AT", dbWarnAtQuota);
						r.set("DB_PROHIBIT_SEND_MESSAGES_AT", dbProhibitSendQuota);
						r.set("DB_PROHIBIT_SEND_REC_MESSAGES_AT", dbProhibitSendReceiveQuota);
						dataObj.addRow(r);
					}
                }
            }
        }
         catch(Exception e) {
             // The method stops at the first failure. Rows added before it stay in dataObj and are
             // persisted with the rest of the sync, so a server can end up with only some of its
             // stores.
             e.printStackTrace();
         }
    }

    /**
     * Builds the same ADSMMailBoxStores rows as addDAGMailBoxStores. It searches the admin group's
     * database containers for databases owned by this server and adds the rows to dataObj without
     * persisting.
     */
    public static void addExchangePolicy(Object id,DataObject dataObj,String domainName,String adminGroupDN,String serverDistinguishedName,Long domloginId)
    {
        try
        {
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, domloginId);
            ArrayList storageGroupAttributes = new ArrayList();
            storageGroupAttributes.add("distinguishedName");
            storageGroupAttributes.add("name");
            System.out.println("Getting msExchMDBContainer..");
            // Database containers are searched under the admin group DN, not under the server, so
            // each call scans every container in the group.
            ArrayList databaseContainers = ADHandler.getObjectsWithOutListener(domainDetails,
                    adminGroupDN, storageGroupAttributes, "(objectCategory=msExchMDBContainer)");
            
            System.out.println("Database containers in admingroup " +adminGroupDN+ " is " +databaseContainers);
            System.out.println("msExchMDBContainer Count :"+databaseContainers.size());

            for(int i = 0;i < databaseContainers.size();i++)
            {
                Properties p = (Properties) databaseContainers.get(i);
                String databaseContainerDN = StrUtil.getString(p,"distinguishedName");
                ArrayList storeAttributes = new ArrayList();
                storeAttributes.add("name");
                storeAttributes.add("distinguishedName");
                storeAttributes.add("msExchProvisioningFlags");
                storeAttributes.add("mDBStorageQuota");
                storeAttributes.add("mDBOverQuotaLimit");
                storeAttributes.add("mDBOverHardQuotaLimit");
                System.out.println("Getting msExchPrivateMDB and default storage limits for databases in addExchangePolicy");
                // Limits the search to databases owned by this server that are not marked for
                // restore.
                String searchString = "(&(&(objectCategory=msExchPrivateMDB)(msExchOwningServer="+serverDistinguishedName+"))(!msExchRestore=TRUE))";
                System.out.println("Getting msExchPrivateMDB...");
                ArrayList storeList = ADHandler.getObjectsWithOutListener(domainDetails, 
                        databaseContainerDN, storeAttributes, searchString);
                
                System.out.println("Store List for the Storage Group "+ databaseContainerDN + " is : "+storeList);
                System.out.println("storeList count "+storeList.size());
                for(int k = 0;k < storeList.size();k++)
                {
                    Properties p1 = (Properties) storeList.get(k);
                    String storeName = StrUtil.getString(p1,"name");
                    String storeDN = StrUtil.getString(p1,"distinguishedName");
                    String provFlagStr = StrUtil.getString(p1,"msExchProvisioningFlags");
                    String dbWarnAtQuota = StrUtil.getString(p1,"mDBStorageQuota");
                    String dbProhibitSendQuota = StrUtil.getString(p1,"mDBOverQuotaLimit");
                    String dbProhibitSendReceiveQuota = StrUtil.getString(p1,"mDBOverHardQuotaLimit");
                    // Parsed with the same default and range as in addMailBoxStores.
                    Integer provFlag = (provFlagStr !=null && !provFlagStr.equals("")) ? Integer.parseInt(provFlagStr) : 2;
                    
                    Row r = new Row("ADSMMailBoxStores");
                    r.set("DOMAIN_EXCHANGE_SERVER_ID",id);
                    // Stored as the bare database name without a storage group prefix, unlike the
                    // "SG/DB" form written by addMailBoxStores.
                    r.set("STORE_NAME",storeName);
                    r.set("STORE_DISTINGUISHED_NAME",storeDN);
                    r.set("IS_EXCLUDED_FROM_PROVISIONING", ((1 < provFlag) && (provFlag < 8)));
                    r.set("DB_WARN_AT",dbWarnAtQuota);
                    r.set("DB_PROHIBIT_SEND_MESSAGES_AT",dbProhibitSendQuota);
                    r.set("DB_PROHIBIT_SEND_REC_MESSAGES_AT",dbProhibitSendReceiveQuota);
                    dataObj.addRow(r);
                }
            }
        }
         catch(Exception e)
         {
            // Failures are caught here, so the caller's loop carries on and rows already added
            // stay in dataObj.
            e.printStackTrace();
         }
    }

    /**
     * addExchangeServers calls this for servers of type 2010 or later. It adds the server's
     * databases from the admin group's database containers to dataObj, linked by id, without
     * persisting.
     */
    public static void addDAGMailBoxStores(Object id,DataObject dataObj,String domainName,String adminGroupDN,String serverDistinguishedName,Long domloginId)
    {
        try
        {
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, domloginId);
            ArrayList storageGroupAttributes = new ArrayList();
            storageGroupAttributes.add("distinguishedName");
            storageGroupAttributes.add("name");
            System.out.println("Getting msExchMDBContainer..");
            // Rerun for every server of the admin group, so the same containers are searched once
            // per server, and the owning-server clause below keeps each server's set apart.
            ArrayList databaseContainers = ADHandler.getObjectsWithOutListener(domainDetails, 
                    adminGroupDN, storageGroupAttributes, "(objectCategory=msExchMDBContainer)");
            
            System.out.println("Database containers in admingroup " +adminGroupDN+ " is " +databaseContainers);
            System.out.println("msExchMDBContainer Count :"+databaseContainers.size());
            for(int i = 0;i < databaseContainers.size();i++)
            {
                Properties p = (Properties) databaseContainers.get(i);
                String databaseContainerDN = StrUtil.getString(p,"distinguishedName");
				ArrayList storeAttributes = new ArrayList();
                storeAttributes.add("name");
                storeAttributes.add("distinguishedName");
                storeAttributes.add("msExchProvisioningFlags");
                storeAttributes.add("mDBStorageQuota");
                storeAttributes.add("mDBOverQuotaLimit");
                storeAttributes.add("mDBOverHardQuotaLimit");
                System.out.println("Getting msExchPrivateMDB and default storage limits for databases in addDAGMailBoxStores");
                // msExchOwningServer is compared with the server's full distinguished name, so
                // each call picks up only the databases owned by the server it was given.
                String searchString = "(&(&(objectCategory=msExchPrivateMDB)(msExchOwningServer="+serverDistinguishedName+"))(!msExchRestore=TRUE))";

				System.out.println("Getting msExchPrivateMDB...");
                ArrayList storeList = ADHandler.getObjectsWithOutListener(domainDetails, 
                        databaseContainerDN, storeAttributes, searchString);
                
				System.out.println("Store List for the Storage Group "+ databaseContainerDN + " is : "+storeList);
                System.out.println("storeList count "+storeList.size());
                for(int k = 0;k < storeList.size();k++)
                {
                    Properties p1 = (Properties) storeList.get(k);
                    String storeName = StrUtil.getString(p1,"name");
                    String storeDN = StrUtil.getString(p1,"distinguishedName");
					String provFlagStr = StrUtil.getString(p1,"msExchProvisioningFlags");
                    String dbWarnAtQuota = StrUtil.getString(p1,"mDBStorageQuota");
                    String dbProhibitSendQuota = StrUtil.getString(p1,"mDBOverQuotaLimit");
                    String dbProhibitSendReceiveQuota = StrUtil.getString(p1,"mDBOverHardQuotaLimit");
					Integer provFlag = (provFlagStr !=null && !provFlagStr.equals("")) ? Integer.parseInt(provFlagStr) : 2;
                    
                    Row r = new Row("ADSMMailBoxStores");
                    r.set("DOMAIN_EXCHANGE_SERVER_ID",id);
                    // Bare database name, matching addExchangePolicy. getMailboxStores and
                    // getMailBoxStores sort on this text.
                    r.set("STORE_NAME",storeName);
                    r.set("STORE_DISTINGUISHED_NAME",storeDN);
					r.set("IS_EXCLUDED_FROM_PROVISIONING", ((1 < provFlag) && (provFlag < 8)));
                    r.set("DB_WARN_AT",dbWarnAtQuota);
                    r.set("DB_PROHIBIT_SEND_MESSAGES_AT",dbProhibitSendQuota);
                    r.set("DB_PROHIBIT_SEND_REC_MESSAGES_AT",dbProhibitSendReceiveQuota);
                    dataObj.addRow(r);
                }
            }
        }
         catch(Exception e)
         {
            // A failure for one server leaves its earlier rows in dataObj. The sync moves on to
            // the next server, because the exception does not reach addExchangeServers.
            e.printStackTrace();
         }
    }

    /**
     * Refreshes ADSMRemoteDomains for the domain from the JSON text that
     * ADHandler.getRemoteDomains returns for one server, and persists it in its own add.
     */
    public static void addRemoteDomains(String domainName,Long domloginId,String ex10Server,boolean deleteAndUpdate)
    {
        try
        {
            if(deleteAndUpdate)
            {
                Column column = Column.getColumn("ADSMRemoteDomains", "DOMAIN_NAME");
                Criteria criteria = new Criteria(column,domainName, 0);
                // Runs before any fetch, so a failing fetch or parse afterwards leaves the domain
                // with no stored remote domains.
                CommonUtil.getPersistence().delete(criteria);
            }
            // The delete above runs whenever deleteAndUpdate is set, but new rows are fetched only
            // when a 2010-or-later server was found. Otherwise the table is left empty.
            if( ex10Server != null)
            {
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                // ExchangeUtil.getExchangeServerProperty turns the legacy DN into the server
                // properties passed to the remote fetch.
                String domainListJson = ADHandler.getRemoteDomains(domainName,domloginId,ExchangeUtil.getExchangeServerProperty(domainName, ex10Server));
                // An empty string means no remote domains. Each entry must have Name, DomainName
                // and TargetDeliveryDomain, or getString/getBoolean throws.
                if(!domainListJson.equals("")) {
                    // Parsed with org.json. The text must be a JSON array of objects, otherwise
                    // the constructor throws and nothing is stored.
                    JSONArray domainDetailsArray = new JSONArray(domainListJson);
                    for (int i = 0;i < domainDetailsArray.length();i++) {
                        JSONObject object = domainDetailsArray.getJSONObject(i);
                        String name = object.getString("Name");
                        String rdName = object.getString("DomainName");
                        // org.json getBoolean accepts a JSON boolean or the strings "true" and
                        // "false" in any case. Other values throw and end the import with nothing
                        // stored.
                        boolean tdDomain = object.getBoolean("TargetDeliveryDomain");
                        Row r = new Row("ADSMRemoteDomains");
                        r.set("DOMAIN_NAME",domainName);
                        r.set("NAME",name);
                        r.set("REMOTE_DOMAIN_NAME",rdName);
                        // Stored as a boolean. getRemoteDomains later filters this column against
                        // "true".
                        r.set("TARGET_DELIVERY_DOMAIN", tdDomain);
                        dataObj.addRow(r);
                    }
                    if(!dataObj.isEmpty())
                        CommonUtil.getPersistence().add(dataObj);
                }
            }
        }
         catch(Exception e)
         {
            // Errors are printed only. addExchangeServers carries on to build its return list
            // either way.
            e.printStackTrace();
         }
    }
     
    
    /**
     * Returns the domain's offline address lists as a name list and a DN list at matching indexes,
     * ordered by OFFLINE_ADDLIST_NAME.
     */
    public static ArrayList getExchangeOfflineAddressList(String domainName)
    {
        ArrayList list = new ArrayList();
        try
        {
            Table table = Table.getTable(ExchangeUtil.EXCHANGE_OFFLINE_ADDRESSLIST_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
                                    
            // Filters on DOMAIN_NAME only, so every stored list of that domain is returned.
            Criteria criteria = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_OFFLINE_ADDRESSLIST_TABLE,"DOMAIN_NAME"),domainName, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_OFFLINE_ADDRESSLIST_TABLE,"*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.EXCHANGE_OFFLINE_ADDRESSLIST_TABLE,
                    "OFFLINE_ADDLIST_NAME"),true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            // The two inner lists grow together, so index i in each refers to the same row.
            Iterator it = dataObj.getRows(ExchangeUtil.EXCHANGE_OFFLINE_ADDRESSLIST_TABLE);
            ArrayList offlineAddNameList = new ArrayList();
            ArrayList offlineAddDNList = new ArrayList();
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String offlineAddName = (String)r.get("OFFLINE_ADDLIST_NAME");
                String offlineAddDN = (String)r.get("OFFLINE_ADDLIST_DN");
                offlineAddNameList.add(offlineAddName);
                offlineAddDNList.add(offlineAddDN);
            }
            // Always returns two parallel lists, names and DNs, even when both are empty. The
            // getters below return an empty outer list instead when nothing matches.
            list.add(offlineAddNameList);
            list.add(offlineAddDNList);
        }
        catch(Exception e)
        {
            // An exception before the adds leaves the outer list empty. This is the one case where
            // callers get no inner lists.
            e.printStackTrace();
        }
        // Printed on every call, whether or not the query succeeded.
        System.out.println("getExchangeOfflineAddressList for"+domainName+"is: "+list);
        return list;
    }
    /**
     * Same as the two-argument form with no extra criteria.
     */
    public static ArrayList getExchangeServers(String domainName)
    {
        return getExchangeServers(domainName,null);
    }
    /**
     * Returns names and legacy DNs of the domain's servers, ordered by SERVER_NAME. When crit is
     * given it is ANDed onto the domain filter.
     */
    public static ArrayList getExchangeServers(String domainName, Criteria crit)
    {
        ArrayList list = new ArrayList();
        try{
            Table table = Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            Table joinTable = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"), domainName, 0);
            if(crit!=null) {
                criteria = criteria.and(crit);
            }
            // Joined to the store table on DOMAIN_EXCHANGE_SERVER_ID, but only the server rows of
            // the result are read below.
            Join join = new Join(table,joinTable,new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},2);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"DOMAIN_EXCHANGE_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"SERVER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"LEGACY_EXCHANGE_DN"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,
                    "SERVER_NAME"),true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            ArrayList serverNameList = new ArrayList();
            ArrayList serverDNList = new ArrayList();
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String serverName = (String)r.get("SERVER_NAME");
                // The second list holds LEGACY_EXCHANGE_DN, not SERVER_DISTINGUISHED_NAME.
                String distinguishedName = (String)r.get("LEGACY_EXCHANGE_DN");
                serverNameList.add(serverName);
                serverDNList.add(distinguishedName);
            }
            // The result is either empty or two index-aligned lists: server names and legacy DNs.
            if(!serverNameList.isEmpty())
            {
                list.add(serverNameList);
                list.add(serverDNList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Returns names and DNs of the domain's DAGs, ordered by DAG_NAME, with the mapping and store
     * tables joined in. The result is two index-aligned lists or an empty list.
     */
    public static ArrayList getDagDetails(String domainName)
    {
        ArrayList list = new ArrayList();
        try
        {
            Table table = Table.getTable("ADSMDAGDetails");
            Table joinTable = Table.getTable("ADSMDAGToExchServersMapping");
            Table joinTable2 = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn("ADSMDAGDetails", "DOMAIN_NAME"), domainName, 0);
            // The joins go from DAG to mapping to store, so DAGs are reached through their mapped
            // servers' store rows. Only the DAG rows are read.
            selectQuery.addJoin(new Join(table,joinTable, new String[]{"DAG_ID"}, new String[]{"DAG_ID"}, 2));
            selectQuery.addJoin(new Join(joinTable,joinTable2, new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, 2));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ADSMDAGDetails","DAG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMDAGDetails","DAG_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMDAGDetails","DAG_DISTINGUISHED_NAME"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDAGDetails","DAG_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows("ADSMDAGDetails");
            ArrayList serverNameList = new ArrayList();
            ArrayList serverDNList = new ArrayList();
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                // These lists hold DAG names and DAG DNs.
                String serverName = (String)r.get("DAG_NAME");
                String distinguishedName = (String)r.get("DAG_DISTINGUISHED_NAME");
                serverNameList.add(serverName);
                serverDNList.add(distinguishedName);
            }
            if(!serverNameList.isEmpty())
            {
                list.add(serverNameList);
                list.add(serverDNList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns names and DNs of the stores on servers mapped to the DAG whose DN is dagDN in this
     * domain, ordered by STORE_NAME.
     */
    public static ArrayList getMailBoxStoresFromDag(String domainName,String dagDN)
    {
        ArrayList list = new ArrayList();
        try
        {
            Table table = Table.getTable("ADSMDAGDetails");
            Table joinTable = Table.getTable("ADSMDAGToExchServersMapping");
            Table joinTable2 = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn("ADSMDAGDetails", "DOMAIN_NAME"), domainName, 0);
            // dagDN is matched against DAG_DISTINGUISHED_NAME, the value addExchangeServers stored
            // from the directory.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMDAGDetails", "DAG_DISTINGUISHED_NAME"), dagDN, 0));
            selectQuery.addJoin(new Join(table,joinTable, new String[]{"DAG_ID"}, new String[]{"DAG_ID"}, 2));
            selectQuery.addJoin(new Join(joinTable,joinTable2, new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, 2));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_STORE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_DISTINGUISHED_NAME"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,
                    "STORE_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            // Only the store rows of the joined result are read. The DAG and mapping tables only
            // narrow the filter.
            Iterator it = dataObj.getRows(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            ArrayList storeNameList = new ArrayList();
            ArrayList storeDNList = new ArrayList();
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String serverName = (String)r.get("STORE_NAME");
                String distinguishedName = (String)r.get("STORE_DISTINGUISHED_NAME");
                storeNameList.add(serverName);
                storeDNList.add(distinguishedName);
            }
            if(!storeNameList.isEmpty())
            {
                list.add(storeNameList);
                list.add(storeDNList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

     /**
      * Returns the legacy DNs of the servers mapped to the DAG with DN dagDN, ordered by
      * SERVER_NAME.
      */
     public static List getMailServersForDAG(String domainName,String dagDN){
          List<String> mailServerList = new ArrayList<String>();
          try
          {
             Table table = Table.getTable("ADSMDAGDetails");
            Table joinTable = Table.getTable("ADSMDAGToExchServersMapping");
            Table joinTable2 = Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn("ADSMDAGDetails", "DAG_DISTINGUISHED_NAME"), dagDN, 0);
            // A null or empty domainName drops the domain filter, so a DAG with the same DN stored
            // under several domains contributes servers from all of them.
            if((domainName!=null) && !(domainName.equals(""))) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMDAGDetails", "DOMAIN_NAME"), domainName, 0));
            }
            selectQuery.addJoin(new Join(table,joinTable, new String[]{"DAG_ID"}, new String[]{"DAG_ID"}, 2));
            selectQuery.addJoin(new Join(joinTable,joinTable2, new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, 2));
            selectQuery.setCriteria(criteria);
            // Selecting all columns keeps the full server rows, including LEGACY_EXCHANGE_DN, in
            // the returned DataObject.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,
                    "SERVER_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String distinguishedName = (String)r.get("LEGACY_EXCHANGE_DN");
                mailServerList.add(distinguishedName);
            }
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }
        // On an error the list is returned as filled so far, which is empty if the query itself
        // failed.
        return mailServerList;
     }

     /**
      * Defaults to the first server mapped to the DAG. A server in one of the domain's DC sites is
      * preferred, sites are tried in the order getDCSiteList gives them, and "" is returned when
      * nothing is mapped.
      */
     public static String getMailServerForDAG(String domainName,String dagDN)
     {
         String mailServer = "";
         try
         {
                
                // The DAG's server list comes from DomainInfoCache, not from the tables. A null
                // list would make size() throw, and the catch then returns "".
                List<String> mailServerList = DomainInfoCache.getInstance().getDAGVsMailServersCache(domainName,dagDN);
                if(mailServerList.size()>0){
                    mailServer = mailServerList.get(0);
                }
                // The cache is keyed by version, then by site name. Each site holds server
                // Properties carrying LEGACY_EXCHANGE_DN.
                HashMap<String,HashMap<String,ArrayList<Properties>>> versionHash = DomainInfoCache.getInstance().getExchangeServerCache(domainName);
                if(versionHash == null || versionHash.isEmpty()){
                    // With no cached server map, the site preference is skipped.
                    return mailServer;
                }    
                // Sites come from the domain's DC site list. A site with no cached servers is
                // passed over.
                List<String> siteArray = DomainUtil.getDCSiteList(domainName);

                    for(int i = 0 ; i < siteArray.size() ; i++ ){
                    String site = siteArray.get(i);
                    // HashMap key order is unspecified, so when several versions have a DAG server
                    // in the same site, the order decides which one is returned.
                    for( String version : versionHash.keySet()) {
                            HashMap<String,ArrayList<Properties>> siteHash = versionHash.get(version);
                            ArrayList serverPropList =  siteHash.get(site);
                            for(int j=0;serverPropList != null && j < serverPropList.size(); j++) {
                            Properties exchProps = (Properties) serverPropList.get(j);
                            String legacyDN = (String) exchProps.get("LEGACY_EXCHANGE_DN");
                            // Plain List.contains, so the legacy DN must match the cached DAG list
                            // exactly, including case.
                            if(mailServerList.contains(legacyDN)){

                               return legacyDN;
                            }

                        }
                    }
                    }
            return mailServer;
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
        return mailServer;
     }
     
     
    /**
     * Returns null when no row matches or MAIL_SERVER is null.
     */
    public static String getMailServer(String domainName, String sAMAccountName)
    {
        String mailServer = null;
        try
        {
            String tableName = "ADSMMailBoxObjects";
            // The sAMAccountName and domain must both match. When several rows match, the first
            // one the DataObject returns is used.
            Criteria crit = new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),sAMAccountName,0);
            crit = crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
            DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getFirstRow(tableName);
                if(r.get("MAIL_SERVER") != null)
                     mailServer = (String)r.get("MAIL_SERVER");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mailServer;
    }
    
    /**
     * Looks up by OBJECT_GUID alone, across every domain, and returns MAIL_SERVER of the first
     * matching row, or null.
     */
    public static String getMailServer(String guid)
    {
        String mailServer = null;
        
        try
        {
            String tableName = "ADSMMailBoxObjects";
            Criteria criteria = new Criteria(Column.getColumn("ADSMMailBoxObjects","OBJECT_GUID"),guid, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMMailBoxObjects",criteria);
            
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getFirstRow(tableName);
                if(r.get("MAIL_SERVER") != null)
                    mailServer = (String)r.get("MAIL_SERVER");
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
     return mailServer;
    }

    /**
     * Maps OBJECT_GUID to MAIL_SERVER for the domain's user objects that pass the HOME_MDB and
     * MAIL_SERVER checks.
     */
    public static Properties getMailboxEnabledUsers(String domainName)
    {
        Properties mailboxEnabledUserProps = new Properties();
        try{
            String tableName = "ADSMMailBoxObjects";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            
            // Counts as mailbox-enabled only when neither HOME_MDB nor MAIL_SERVER matches "-".
            Criteria crit = new Criteria(Column.getColumn(tableName,"HOME_MDB"),"-",1);
            crit = crit.and(new Criteria(Column.getColumn(tableName,"MAIL_SERVER"),"-",1));
            crit = crit.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),"user",0));
            crit = crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
            
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName,"MAIL_SERVER"));
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows(tableName);
                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    // Properties.put throws on a null key or value, so a row with a null GUID or
                    // mail server ends the loop with only earlier rows kept. A repeated GUID keeps
                    // the last server read.
                    mailboxEnabledUserProps.put((String)row.get("OBJECT_GUID"),(String)row.get("MAIL_SERVER"));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return mailboxEnabledUserProps;
    }

    /**
     * Pages through mailbox objects. When "group" is among the classes, universal groups (or ones
     * with no scope) are added through a second query joined to group details and merged with a
     * union.
     */
    public static ArrayList getMailBoxObjects(String searchPattern,String domainName, int startIndex,int numOfObjects,ArrayList ouList)
    {
        return getMailBoxObjects(searchPattern,domainName,startIndex,numOfObjects,ouList,null,null,null,false,null);
    }

    /**
     * Adds an object class filter. The remaining options take the same defaults as the first
     * overload.
     */
    public static ArrayList getMailBoxObjects(String searchPattern,String domainName, int startIndex,int numOfObjects,ArrayList ouList,String[] objectClass)
    {
        return getMailBoxObjects(searchPattern,domainName,startIndex,numOfObjects,ouList,objectClass,null,null,false,null);
    }

    /**
     * Adds a recipient type filter on top of the object class filter.
     */
    public static ArrayList getMailBoxObjects(String searchPattern,String domainName, int startIndex,int numOfObjects,ArrayList ouList,String[] objectClass,String[] recipientType)
    {
        return getMailBoxObjects(searchPattern,domainName,startIndex,numOfObjects,ouList,objectClass,recipientType,null,false,null);
    }

    /**
     * Adds the login id that drives group visibility through HelpdeskUtil.
     */
    public static ArrayList getMailBoxObjects(String searchPattern,String domainName, int startIndex,int numOfObjects,ArrayList ouList,String[] objectClass,String[] recipientType,Long domloginId)
    {
        return getMailBoxObjects(searchPattern,domainName,startIndex,numOfObjects,ouList,objectClass,recipientType,domloginId,false,null);
    }

    /**
     * Full form. Returns one Properties per matching object, paged from startIndex for
     * numOfObjects rows, or null when nothing matches or the query fails.
     */
    public static ArrayList getMailBoxObjects(String searchPattern,String domainName, int startIndex,int numOfObjects,ArrayList ouList,String[] objectClass,String[] recipientType,Long domloginId, boolean isExcludeChildOu, HashMap ouAndExcludeMap)
    {   
        String tableName = "ADSMMailBoxObjects";
        ArrayList list = null;
        // Holds the main query and, when groups are wanted, the group query. Its size chooses
        // between plain paging and a union below.
        ArrayList<SelectQuery> queryList = new ArrayList<SelectQuery>();
        
        String queryString = "";
        Connection  connection = null;
        Statement  stmt = null;
        ResultSet rs = null;
        
        try
        {
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Column column = Column.getColumn(tableName,"NAME");
            Column domainColumn = Column.getColumn(tableName,"DOMAIN_NAME");
 
            String[] objClassArray = null;
            boolean getGroups = false;
            
            // "group" is taken out of the class filter and served by the separate group query. If
            // it was the only class, no class filter is applied to the main query.
            if(objectClass!=null) {
                ArrayList objClassList = new ArrayList();
				objClassList.addAll(Arrays.asList(objectClass));
				if(objClassList.contains("group")){
				    // List.remove(Object) drops only the first "group", so a class array holding
				    // "group" twice keeps one copy in the main filter.
				    objClassList.remove("group");
				    getGroups = true;
				}
				if(objClassList.size() > 0) {   
                    objClassArray = new String[objClassList.size()];
                    objClassList.toArray(objClassArray);
                }
            }
            
			// Every query is limited to the domain first. The search, recipient, class and OU
			// filters are ANDed onto it.
			Criteria criteria = new Criteria(domainColumn,domainName, 0);
            // A null pattern applies no name filter, but an empty string still adds one.
            if(searchPattern!=null)
                criteria = criteria.and(new Criteria(column,searchPattern,2,false));
            
            if(recipientType!=null)
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"RECIPIENT_TYPE"),recipientType,8));
                        
            // Cloned before the class and OU filters are added, so the group query gets the
            // domain, search and recipient filters but not the user class filter.
            Criteria criteria1 = (Criteria)criteria.clone();
            
            if(objClassArray!=null)        
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),objClassArray,8));
                                    
            Criteria ouCrit = null;
            if(ouList!=null && !ouList.isEmpty()){
                // Without an exclude map, isExcludeChildOu chooses between the equals and the
                // ends-with OUUtil builders for the OU list.
                if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                    if(isExcludeChildOu){
                        ouCrit = OUUtil.getOUCriteriaWithEquals(tableName,ouList);
                    }
                    else {
                        ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName,ouList);
                    }
                }
                // A non-empty OU exclude map replaces the plain OU list criteria.
                if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                    ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
                }
                if(criteria!=null)
                    criteria = criteria.and(ouCrit);
                else
                    criteria = ouCrit;
            }
            
            query.setCriteria(criteria);
            // Every column is selected under an alias, so the main and group queries produce
            // matching labels for the union and for the alias lookups below.
            query.addSelectColumn(Column.getColumn(tableName,"NAME","NAME_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"DOMAIN_NAME","DOMAIN_NAME_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID","OBJECT_GUID_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"DISTINGUISHED_NAME","DISTINGUISHED_NAME_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_CLASS","OBJECT_CLASS_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"FOLDER","FOLDER_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"LOGON_NAME","LOGON_NAME_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"EMAIL_ADDRESS","EMAIL_ADDRESS_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"SAM_ACCOUNT_NAME","SAM_ACCOUNT_NAME_ALIAS"));
            query.addSelectColumn(Column.getColumn(tableName,"OU_DN_NAME","OU_DN_NAME_ALIAS"));
            // Each entry plus "_ALIAS" must match a label selected above. A name with no label
            // makes getObject throw, and that key is then left out of every row.
            String[] dbCols = new String[]{"NAME", "DISTINGUISHED_NAME", "LOGON_NAME", "EMAIL_ADDRESS", "OBJECT_CLASS", "OBJECT_GUID", "FOLDER", "SAM_ACCOUNT_NAME", "OU_DN_NAME"};

            queryList.add(query);
            
            if(getGroups){
                // Cloned from the main query so it keeps the same select list and aliases. Its
                // criteria are replaced entirely by criteria1 at setCriteria.
                SelectQuery groupQuery = (SelectQuery)query.clone();
                groupQuery.addJoin(new Join(tableName, "ADSMGroupGeneralDetails",new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"},2));
                // Universal scope is matched as the literal "Universal", as the resource key text,
                // or as null. Groups of any other scope are not returned.
                Criteria groupCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"Universal",0);
                groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.universal",0));
                groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),null,0));
                criteria1 = criteria1.and(groupCriteria);
                // With a login id, group visibility comes from the helpdesk OU criteria rather
                // than the given OU list.
                if(domloginId!=null){
                    String grouptableName = "ADSMGroupGeneralDetails";
                    String columnName = "DISTINGUISHED_NAME";
                    // Built by HelpdeskUtil from the login id, domain, OU list and exclude map on
                    // ADSMGroupGeneralDetails.DISTINGUISHED_NAME. A null result applies no OU
                    // limit to groups.
                    Criteria groupAuthCriteria = HelpdeskUtil.getOUCriteria(domloginId,domainName,grouptableName,columnName,ouList,ouAndExcludeMap);
                    if(groupAuthCriteria!=null){
                        criteria1 = criteria1.and(groupAuthCriteria);
                    }
                }
                else if(ouList!=null && !ouList.isEmpty()){
                    if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                        if(isExcludeChildOu){
                            ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails",ouList);
                        }
                        else {
                            ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails",ouList);
                        }
                    }
                    if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                        ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMGroupGeneralDetails",ouAndExcludeMap);
                    }
                    // The OU criteria are cloned before being ANDed, which keeps the group filter
                    // apart from the object the main query already holds.
                    if(ouCrit!=null)
                        criteria1 = criteria1.and((Criteria)ouCrit.clone());
                }
                groupQuery.setCriteria(criteria1);
                queryList.add(groupQuery);
             }
            
            
            
            // A single query is paged and sorted here. With groups, the union query generator
            // pages the merged result by NAME_ALIAS instead.
            if(queryList.size()==1){
                SelectQuery sq = queryList.get(0);
                // A startIndex of -1 means no paging. Otherwise Range takes the start index and
                // row count as given.
                if(startIndex!=-1)
                    sq.setRange(new Range(startIndex,numOfObjects));
                SortColumn querySortColumn= new SortColumn(Column.getColumn(tableName,"NAME","NAME_ALIAS"),true);
                sq.addSortColumn(querySortColumn);
                // The query is turned into SQL text, so both branches end with one string that
                // plain JDBC runs below.
                queryString = RelationalAPI.getInstance().getSelectSQL(sq);
            }
            else{   
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                ArrayList unionQueryList = new ArrayList();
                for(int queryIdx = 0; queryIdx < queryList.size(); queryIdx++) {
                    // Each query is rendered to SQL on its own. The union needs the identical
                    // alias lists set up above.
                    unionQueryList.add(RelationalAPI.getInstance().getSelectSQL(queryList.get(queryIdx)));
                }                                       
		        // -1 for both start and count asks the generator for the whole union without a
		        // limit.
		        if(startIndex == -1) {
		        	numOfObjects = -1;
		         }
		         
                queryString = queryGen.getUnionQuery(startIndex,numOfObjects,"NAME_ALIAS",true, unionQueryList);                
            }
           
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // A raw Statement and ResultSet are used here instead of a DataSet, because the query
            // is already SQL text.
            connection= relationalAPI.getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery( queryString );  
                       
            // list stays null when nothing matches, not an empty list, so callers must check for
            // null.
            if(rs.next()){  
                list = new ArrayList();
                do{
                    java.util.Properties resultProp = new java.util.Properties();
                    for(int i=0; i<dbCols.length; i++){
                        try{
                            String columnName = dbCols[i] + "_ALIAS";
                            // Only non-null columns are put into the row Properties, so callers
                            // must expect missing keys rather than null values.
                            if(rs.getObject(columnName)!=null){
                                // OU_NAME is derived from the OU DN alongside the raw OU_DN_NAME.
                                if(dbCols[i].equalsIgnoreCase("OU_DN_NAME")){
                                    // Example: a row with an OU DN yields OU_DN_NAME holding the
                                    // full DN and OU_NAME holding what StrUtil.getNameFromDN
                                    // returns for it.
                                    resultProp.put("OU_NAME",StrUtil.getNameFromDN(rs.getObject(columnName).toString()));
                                }
                                resultProp.put(dbCols[i], rs.getObject(columnName).toString());
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    list.add(resultProp);
                }while(rs.next());                            
            }           
        }              
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally{
            // The statement and connection are closed first, then the result set. Errors from the
            // result set close are printed and ignored.
            DBUtil.closeStmtAndConnection(stmt, connection);
            try {
                if( rs != null) {
                    rs.close();
                }
            } catch(Exception ignore) {
                ignore.printStackTrace();
            }
        }
        
        return list;
    }

    /**
     * The count overloads mirror the list overloads and default the missing filters to null and
     * isExcludeChildOu to false.
     */
    public static Long getMailBoxObjectsCount(String searchPattern, String domainName, ArrayList ouList){
        return getMailBoxObjectsCount(searchPattern,domainName,ouList,null,null,null,false,null);
    }

    public static Long getMailBoxObjectsCount(String searchPattern, String domainName, ArrayList ouList, String[] objectClass){
        return getMailBoxObjectsCount(searchPattern,domainName,ouList,objectClass,null,null,false,null);
    }

    public static Long getMailBoxObjectsCount(String searchPattern, String domainName, ArrayList ouList, String[] objectClass, String[] recipientType){
        return getMailBoxObjectsCount(searchPattern,domainName,ouList,objectClass,recipientType,null,false,null);
    }

    public static Long getMailBoxObjectsCount(String searchPattern, String domainName, ArrayList ouList, String[] objectClass, String[] recipientType, Long domloginId){
        return getMailBoxObjectsCount(searchPattern,domainName,ouList,objectClass,recipientType,domloginId, false,null);
    }

    /**
     * Counts the same set getMailBoxObjects lists. Universal groups are counted by a second query
     * and added to the total.
     */
    public static Long getMailBoxObjectsCount(String searchPattern, String domainName, ArrayList ouList, String[] objectClass, String[] recipientType, Long domloginId, boolean isExcludeChildOu,HashMap ouAndExcludeMap)
    {
        // Returns 0 when the first count fails. The filters are built in the same order as in
        // getMailBoxObjects so the count matches the listing.
        String tableName = "ADSMMailBoxObjects";
        Column column = Column.getColumn(tableName,"NAME");
        
        Integer ret = 0;
        
        try{
            Table table = Table.getTable(tableName);
            SelectQuery sq = new SelectQueryImpl(table);
        
            String[] objClassArray = null;
            boolean getGroups = false;
            
            if(objectClass!=null) {
                ArrayList objClassList = new ArrayList();
                objClassList.addAll(Arrays.asList(objectClass));
                if(objClassList.contains("group")){
                    objClassList.remove("group");
                    getGroups = true;
                }
                if(objClassList.size() > 0) {
                    objClassArray = new String[objClassList.size()];
                    objClassList.toArray(objClassArray);
                }
            }
            
            Column countColumn = Column.getColumn(null, "*");
            // Selects only a count over all rows. No data columns are fetched.
            sq.addSelectColumn(countColumn.count());
            
			Column domainColumn = Column.getColumn(tableName,"DOMAIN_NAME");
            Criteria criteria = new Criteria(domainColumn,domainName,0);
            if(searchPattern!=null)
                criteria = criteria.and(new Criteria(column,searchPattern,2,false));
            
            if(recipientType!=null)
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"RECIPIENT_TYPE"),recipientType,8));
            
            // Cloned before the class and OU filters, as in getMailBoxObjects, so the group count
            // sees the same domain, search and recipient limits.
            Criteria criteria1 = (Criteria)criteria.clone();
            
            if(objClassArray!=null)
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),objClassArray,8));
            
            Criteria ouCrit = null;
            if(ouList!=null && !ouList.isEmpty()){
                if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                    if(isExcludeChildOu){
                        ouCrit = OUUtil.getOUCriteriaWithEquals(tableName,ouList);
                    }
                    else {
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName,ouList);
                    }
                }
                if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                    ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
                }
                if(criteria!=null)
                    criteria = criteria.and(ouCrit);
                else
                    criteria = ouCrit;
            }
            
            sq.setCriteria(criteria);
            
            // A null count leaves the total at 0.
            Integer tempCount = DBUtil.getCount(sq);
            if(tempCount!=null)
                ret = tempCount;
            
            if(getGroups){
                // Cloned from the count query, so the group query also selects only the count. The
                // join to group details is added on top.
                SelectQuery groupQuery = (SelectQuery)sq.clone();
                groupQuery.addJoin(new Join(tableName, "ADSMGroupGeneralDetails",new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"},2));
                Criteria groupCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"Universal",0);
                groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.universal",0));
                groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),null,0));
                criteria1 = criteria1.and(groupCriteria);
                if(domloginId!=null){
                    String grouptableName = "ADSMGroupGeneralDetails";
                    String columnName = "DISTINGUISHED_NAME";
                    Criteria groupAuthCriteria = HelpdeskUtil.getOUCriteria(domloginId, domainName, grouptableName, columnName,ouList,ouAndExcludeMap);
                    if(groupAuthCriteria!=null){
                        criteria1 = criteria1.and(groupAuthCriteria);
                    }
                }
                else if(ouList!=null && !ouList.isEmpty()){
                    if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                        if(isExcludeChildOu){
                            ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails",ouList);
                        }
                        else {
                        ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails",ouList);
                        }
                    }
                    if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                        ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
                    }
                    if(ouCrit!=null)
                        criteria1 = criteria1.and((Criteria)ouCrit.clone());
                }
                groupQuery.setCriteria(criteria1);
                // A null second count makes this addition throw while unboxing. The total then
                // stays at the first count.
                ret = ret + DBUtil.getCount(groupQuery);
            }
            
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
        // Widened from Integer to Long only at return.
        Long count = ret.longValue();
        return count;
    }

    /**
     * Returns names and DNs of the stores of the server whose LEGACY_EXCHANGE_DN equals
     * serverDistinguishedName in this domain, ordered by STORE_NAME.
     */
    public static ArrayList getMailBoxStores(String domainName, String serverDistinguishedName){
        ArrayList list = new ArrayList();
        try
        {
            Table baseTable = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE),
                    new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},
                    new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, 2);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_STORE_ID"));
            sq.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"));
            sq.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_DISTINGUISHED_NAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"), true));
            Criteria crit = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"DOMAIN_NAME"), domainName, 0);
            // The parameter is compared with the legacy DN column, not SERVER_DISTINGUISHED_NAME,
            // so callers must pass a legacy DN.
            crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"LEGACY_EXCHANGE_DN"), serverDistinguishedName, 0));
            sq.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObj.getRows(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            ArrayList storeNameList = new ArrayList();
            ArrayList storeDNList = new ArrayList();
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String storeName = (String)r.get("STORE_NAME");
                String distinguishedName = (String)r.get("STORE_DISTINGUISHED_NAME");
                storeNameList.add(storeName);
                storeDNList.add(distinguishedName);
            }
            // Checked on the DN list. Both lists grow together, so the result is the same as
            // checking names.
            if(!storeDNList.isEmpty())
            {
                list.add(storeNameList);
                list.add(storeDNList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the domain's user objects that pass the HOME_MDB checks, sorted by NAME and paged
     * unless startIndex is -1. Returns null when nothing matches or on error.
     */
    public static ArrayList getMailBoxUsers(String searchPattern, String domainName, int startIndex,int numOfObjects){
        String tableName = "ADSMMailBoxObjects";
        ArrayList list = null;
        try
        {
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Column column = Column.getColumn(tableName,"NAME");
            Column domainColumn = Column.getColumn(tableName,"DOMAIN_NAME");
            Criteria criteria = new Criteria(domainColumn,domainName, 0);
            
            // Both HOME_MDB conditions and the user class must hold together, and the result is
            // ANDed with the domain filter.
            Criteria Subcriteria = new Criteria(Column.getColumn(tableName,"HOME_MDB"), "-",1);
            Subcriteria = Subcriteria.and(new Criteria(Column.getColumn(tableName,"HOME_MDB"),null, 1));
            Subcriteria = Subcriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"), "user", 0));
            criteria = criteria.and(Subcriteria);
            
            
            if(searchPattern!=null)
            {
                criteria = criteria.and(new Criteria(column,searchPattern,2,false));
            }
            
            query.setCriteria(criteria);
            
            query.addSelectColumn(column);
            query.addSelectColumn(domainColumn);
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName,"DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_CLASS"));
            query.addSelectColumn(Column.getColumn(tableName,"FOLDER"));
            query.addSelectColumn(Column.getColumn(tableName,"LOGON_NAME"));
            query.addSelectColumn(Column.getColumn(tableName,"EMAIL_ADDRESS"));
            
            query.addSortColumn(new SortColumn(tableName,"NAME",true));
            if(startIndex!=-1)
                query.setRange(new Range(startIndex,numOfObjects));
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty())
		    {
		    	// CommonUtil.getList converts the rows using the column list from
		    	// MailBoxObjectListener, so the keys follow that list, not the select list here.
		    	list = CommonUtil.getList(dataObject,MailBoxObjectListener.columns,tableName);
		    }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts stores joined to their servers for the domain whose STORE_NAME matches searchPattern
     * and whose server's EXCH_TYPE fits exchType. A null exchType is unboxed by the 1900 test and
     * throws, which gives 0.
     */
    public static Long getMailboxStoresCount(String searchPattern,String domainName,Integer exchType)
    {
        // Stays 0 if the count fails or returns null.
        Integer ret = 0;
        
        try{
            Table baseTable = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE),
                    new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},
                    new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, 2);
            sq.addJoin(join);
            
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            
            Criteria crit = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"), searchPattern,2,false));
            // 1900 is a special value: instead of matching EXCH_TYPE exactly, it is compared with
            // 2007 using a different comparator. Keep this in step with getMailboxStores.
            if(exchType== 1900){
            	crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"EXCH_TYPE"), 2007, 5));
            }
            else{
                crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"EXCH_TYPE"), exchType, 0));
            }
            sq.setCriteria(crit);
            
            Integer tempCount = DBUtil.getCount(sq);
            if(tempCount!=null)
                ret = tempCount;

        }
        catch (Exception e){
            e.printStackTrace();
        }

        Long count = ret.longValue();
        return count;
    }
    
    /**
     * Returns one Properties per store with STORE_NAME, STORE_DISTINGUISHED_NAME and SERVER_NAME,
     * sorted by STORE_NAME and paged unless startIndex is -1.
     */
    public static ArrayList getMailboxStores(String searchPattern,String domainName,Integer exchType,int startIndex,int numOfObjects)
    {
        ArrayList list = new ArrayList();
        Connection conn =null;
        DataSet ds = null;
        try
        {
            Table storeTable = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
            SelectQueryImpl sq = new SelectQueryImpl(storeTable);
            Join join = new Join(storeTable, Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE),
                    new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},
                    new String[]{"DOMAIN_EXCHANGE_SERVER_ID"}, 2);
            sq.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"), searchPattern,2,false));
            // Same 1900 rule as in getMailboxStoresCount, so paged rows agree with the count.
            if(exchType== 1900){
            	crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"EXCH_TYPE"), 2007, 5));
            }
            else{
            crit = crit.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"EXCH_TYPE"), exchType, 0));
            }
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"));
            sq.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_DISTINGUISHED_NAME"));
            sq.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"SERVER_NAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_NAME"), true));
            // With paging, the range is applied after the same filters the count method uses, so
            // page totals agree with getMailboxStoresCount.
            if(startIndex!=-1)
                sq.setRange(new Range(startIndex,numOfObjects));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(sq, conn);
            while(ds.next())
            {
                Properties p = new Properties();
                p.put("STORE_NAME",ds.getValue("STORE_NAME"));
                p.put("STORE_DISTINGUISHED_NAME",ds.getValue("STORE_DISTINGUISHED_NAME"));
                // Properties.put throws on a null value, so a null column ends the loop and the
                // rows read so far are returned.
                p.put("SERVER_NAME",ds.getValue("SERVER_NAME"));
                list.add(p);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return list;
    }

    /**
     * Returns the names and remote domain names of the domain's target delivery domains, ordered
     * by NAME, as two index-aligned lists or an empty list.
     */
    public static ArrayList getRemoteDomains(String domainName)
    {
        ArrayList list = new ArrayList();
        Connection conn =null;
        DataSet ds = null;
        String tableName = "ADSMRemoteDomains";
        try
        {
            Table storeTable = Table.getTable(tableName);
            SelectQueryImpl sq = new SelectQueryImpl(storeTable);

            Criteria crit = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0);
            // Only remote domains marked as target delivery domains, matched without regard to
            // case.
            crit = crit.and(new Criteria(Column.getColumn(tableName,"TARGET_DELIVERY_DOMAIN"), "true",0,false));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName,"NAME"));
            sq.addSelectColumn(Column.getColumn(tableName,"REMOTE_DOMAIN_NAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn(tableName,"NAME"), true));
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(sq, conn);
            ArrayList nameList = new ArrayList();
            ArrayList dnList = new ArrayList();
            while(ds.next())
            {
                nameList.add(ds.getValue("NAME"));
                dnList.add(ds.getValue("REMOTE_DOMAIN_NAME"));
            }
            if(!dnList.isEmpty())
            {
              list.add(nameList);
              list.add(dnList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return list;
    }
    /**
     * Counts the domain's mailbox objects joined to user details, with one search matched across
     * display name, email address, sAMAccountName and logon name. Returns 0 on failure.
     */
    public static Integer getMailBoxesCount(String searchPattern, String domainName, ArrayList ouList, String[] objectClass, String[] recipientType,HashMap ouAndExcludeMap)
    {
        String tableName = "ADSMMailBoxObjects";
        String joinTable = "ADSMUserGeneralDetails";
        Column column = Column.getColumn(joinTable,"DISPLAY_NAME");
        
        Integer ret = 0;
        try{
        Table table = Table.getTable(tableName);
        SelectQuery sq = new SelectQueryImpl(table);
         
        Column countColumn = Column.getColumn(null, "*");
        sq.addSelectColumn(countColumn.count());
        sq.addJoin(new Join(tableName,joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));
        
        Column domainColumn = Column.getColumn(tableName,"DOMAIN_NAME");
        Criteria criteria = new Criteria(domainColumn,domainName,0);

        
        // An empty pattern is treated like null here, unlike getMailBoxObjects, where "" still
        // adds a name filter.
        if(searchPattern != null && !searchPattern.equals("")) {
            Criteria serarchCrit = new Criteria(column,searchPattern,2,false);
            serarchCrit = serarchCrit.or(new Criteria(Column.getColumn(tableName,"EMAIL_ADDRESS"),searchPattern,2,false));
            serarchCrit = serarchCrit.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),searchPattern,2,false));
            serarchCrit = serarchCrit.or(new Criteria(Column.getColumn(tableName,"LOGON_NAME"),searchPattern,2,false));
            criteria = criteria.and(serarchCrit);
        }

       // objectClass goes straight into the filter. "group" gets no special handling here, unlike
       // getMailBoxObjects.
       if(objectClass!=null)
        criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),objectClass,8));

       if(recipientType!=null)
         criteria = criteria.and(new Criteria(Column.getColumn(tableName,"RECIPIENT_TYPE"), recipientType, 8));

       // Only rows whose joined user details have IS_DELETED equal to 1 are counted.
       // getMailboxObjectForModification uses the same filter.
       Criteria isDeleted = new Criteria(Column.getColumn(joinTable,"IS_DELETED"), 1,0);
       criteria = criteria.and(isDeleted);
                        
       Criteria ouCrit = null;
        // An exclude map takes precedence. Otherwise each OU DN is ORed as a match on the object's
        // DN.
        if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
            ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
        }
        else if(ouList!=null && !ouList.isEmpty()){
            for(int i =0 ;i<ouList.size();i++){
                String ouDN = (String) ouList.get(i);
                // One criterion per OU DN on the object's DISTINGUISHED_NAME. They are ORed, so an
                // object matching any listed OU is counted.
                Criteria crite = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"), ouDN,11,false);
                if(ouCrit == null)
                    ouCrit = crite;
                else
                    ouCrit = ouCrit.or(crite);
            }
        }
        
        if(criteria == null)
            criteria = ouCrit;
        else if(ouCrit != null)
            criteria = criteria.and(ouCrit);
        
        sq.setCriteria(criteria);
        Integer tempCount = DBUtil.getCount(sq);
        if(tempCount!=null)
            ret = tempCount;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Grants each listed user an entry on the mailbox through the domain's auto mail server, then
     * writes an audit record. Returns the message from the rights call.
     */
    public static String addMailboxPermissions(String domainName, String mbxDistinguishedName, ArrayList userFullPermissionList, Long loginID, String samAccountName,HttpServletRequest request, AdventNetResourceBundle rb)
    {
        String message= "";
        try {
            // The cache must return a non-null table. A null one throws on get, and the catch
            // returns "".
            Hashtable autoMailServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
            // Without an auto mail server for the domain, nothing is changed or audited and "" is
            // returned.
            if(autoMailServerDet.get("LEGACY_EXCHANGE_DN")!=null) {
                String mailServer = (String) autoMailServerDet.get("LEGACY_EXCHANGE_DN");
                // Server properties for the chosen legacy DN, passed to the rights call.
                Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);


                ArrayList fullPermissionToNative = new ArrayList();
                for(int i=0;i<userFullPermissionList.size();i++){
                    Properties prop = new Properties();
                    // Each entry takes its DN from userFullPermissionList, so the list must hold
                    // user DNs.
                    prop.put("DN",userFullPermissionList.get(i));
                    // Every listed user gets the same fixed access mask, inherit flag and ACE
                    // type.
                    prop.put("ACCESS_MASK",1L);
                    prop.put("INHERIT_TYPE_FLAG",Long.valueOf(0));
                    prop.put("ACE_TYPE", 0L);
                    fullPermissionToNative.add(prop);
                }
                // The returned message is used for both the audit text and the return value.
                message = ADHandler.setMailBoxRights2007(domainName, loginID, fullPermissionToNative, mbxDistinguishedName,exchangeServerDetails);

                ArrayList propList = new ArrayList();
                Hashtable mailBox = new Hashtable();
                ArrayList status = new ArrayList();
                // A two-value audit entry, the "Added" label and then the mailbox DN, which is why
                // ATTRIB_VALUE_COUNT is 2.
                status.add("<B>Added</B><br/>");
                status.add(mbxDistinguishedName);
                mailBox.put("ATTRIB_VALUE",status);
                mailBox.put("ATTRIB_VALUE_COUNT",2);
                mailBox.put("ATTRIB_LDAP_NAME", "FullAccessRights");

                Hashtable template = new Hashtable();
                // A second entry records the fixed text "System Template" under the localized
                // template-name label.
                template.put("ATTRIB_VALUE", "System Template");
                template.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));

                propList.add(mailBox);
                propList.add(template);

                String successMsg= rb.getString("admp.reports.common.status_msg.successfully_updated_sh_mailbox");
                // The remote host of the HTTP request is recorded as the audit host.
                String hostId=request.getRemoteHost();
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // Builds the audit header in auditDataObj. The object and status details below
                // attach to the same audit id and data object.
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginID,hostId,Integer.valueOf(10002),auditDataObj,null,rb,rb.getString("admp.workflow.listrequest.request_mode.rest_api_request"),null,null,null);
                Long object_id= HDTAuditUtil.fillAuditObjDetails(audit_id,samAccountName,domainName,auditDataObj);
                // Logs the modification with the success message whatever the rights call
                // returned. The status set after it carries any error.
                TechAuditAPI.getInstance().auditObjectModification(loginID, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt"),
                        rb.getString("jsp.UserManagement.UserAdmin.modify_single_sh_mailbox"), samAccountName, domainName, propList, new ArrayList(),
                        new ArrayList(),new ArrayList(),null,successMsg ,object_id, auditDataObj, rb);
                String errorMsg=rb.getString("admp.reports.common.status_msg.successfully_updated_sh_mailbox");
                // A non-empty message from the rights call is a resource key. It is appended to
                // the audit text through the error format.
                if(message != null && message.length() != 0) {
                    // Example: a message "key.x" is looked up in rb, placed into the error
                    // format's placeholder, and the result is appended to the success text.
                    errorMsg=errorMsg+MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullpermission"),rb.getString(message));
                }

                Hashtable audit_info=new Hashtable();
                audit_info.put("object_id",object_id);
                audit_info.put("error_msg",errorMsg);
                // The status is filled last, once the audit id and object id exist.
                HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
            }
        }
         catch(Exception ex) {
             ex.printStackTrace();
         }
        return message;
    }

    /**
     * Lists the same set that getMailBoxesCount counts, sorted and paged. Each Properties holds
     * whichever of the five resultColumns are non-null.
     */
    public static ArrayList getMailboxObjectForModification(String searchPattern,String domainName, int startIndex,int numOfObjects,ArrayList ouList,String[] objectClass,String[] recipientType,String sortColumn, String sortOrder,HashMap ouAndExcludeMap){
        String tableName = "ADSMMailBoxObjects";
        String joinTable = "ADSMUserGeneralDetails";
        ArrayList list = new ArrayList();
        Connection conn =null;
        DataSet ds = null;
        try
        {
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Column column = Column.getColumn(joinTable,"DISPLAY_NAME");
            Column domainColumn = Column.getColumn(tableName,"DOMAIN_NAME");
            
            Criteria criteria = new Criteria(domainColumn,domainName, 0);
            if(searchPattern!=null && !searchPattern.equals(""))
            {
                Criteria serarchCrit = new Criteria(column,searchPattern,2,false);
                serarchCrit = serarchCrit.or(new Criteria(Column.getColumn(tableName,"EMAIL_ADDRESS"),searchPattern,2,false));
                serarchCrit = serarchCrit.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),searchPattern,2,false));
                serarchCrit = serarchCrit.or(new Criteria(Column.getColumn(tableName,"LOGON_NAME"),searchPattern,2,false));
                criteria = criteria.and(serarchCrit);
            }

            if(objectClass!=null)
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_CLASS"),objectClass, 8));
            if(recipientType!=null)
                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"RECIPIENT_TYPE"),recipientType, 8));

            Criteria ouCrit = null;
            // OU handling matches getMailBoxesCount: an exclude map wins, otherwise the listed OU
            // DNs are ORed.
            if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName,ouAndExcludeMap);
            }
            else if(ouList!=null && !ouList.isEmpty()){
                for(int i =0 ;i<ouList.size();i++){
                String ouDN = (String) ouList.get(i);
                Criteria crite = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"), ouDN,11,false);
                if(ouCrit == null)
                    ouCrit = crite;
                else
                    ouCrit = ouCrit.or(crite);
                }
            }
            if(criteria == null)
                criteria = ouCrit;
            else if(ouCrit != null)
                criteria = criteria.and(ouCrit);

            query.addJoin(new Join(tableName,joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));

            Criteria isDeleted = new Criteria(Column.getColumn(joinTable,"IS_DELETED"), 1,0);
            criteria = criteria.and(isDeleted);
            query.setCriteria(criteria);

            // A sortColumn other than DISPLAY_NAME is taken from ADSMMailBoxObjects, so it must be
            // a column of that table.
            String sortTable=tableName;
            query.addSelectColumn(column);
            query.addSelectColumn(domainColumn);
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName,"RECIPIENT_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName,"EMAIL_ADDRESS"));
            query.addSelectColumn(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn(tableName,"FOLDER"));
            query.addSelectColumn(Column.getColumn(joinTable,"IS_DELETED"));
            boolean ascending = true;
            // With no sort column, or DISPLAY_NAME, the sort uses the joined user details table.
            if(sortColumn == null || sortColumn.equalsIgnoreCase("DISPLAY_NAME"))
            {
                 sortColumn = "DISPLAY_NAME";
                 sortTable = joinTable;
            }
            // Only the exact text "descending" flips the order. Any other value, including null or
            // "DESCENDING", sorts ascending.
            if (sortOrder != null && sortOrder.equals("descending"))
            ascending = false;
            query.addSortColumn(new SortColumn(sortTable,sortColumn,ascending));
            if(startIndex!=-1)
                query.setRange(new Range(startIndex,numOfObjects));

            // Only these keys are copied out, although RECIPIENT_TYPE, DOMAIN_NAME and IS_DELETED
            // are also selected.
            String[] resultColumns = new String[]{"DISPLAY_NAME","SAM_ACCOUNT_NAME","EMAIL_ADDRESS","FOLDER","OBJECT_GUID"};

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while(ds.next())
            {
               Properties prop = new Properties();
               for(String cl : resultColumns){
                    if(ds.getValue(cl)!= null)
                        prop.put(cl,ds.getValue(cl));
               }
               list.add(prop);
            }
        
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return list;
        }
    /**
     * Maps each server's legacy DN to Properties holding serverName and storeList, the DNs of its
     * stores, for the domain and optional extra criteria.
     */
    public static Hashtable<String,Properties> getExchangeStoresForCache(String domainName, Criteria crit)
    {
        Hashtable<String,Properties> storeHash = new Hashtable<String,Properties>();
        try
        {
            Table table = Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            Table joinTable = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);

            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"), domainName, 0);
            if(crit!=null) {
                criteria = criteria.and(crit);
            }
            Join join = new Join(table,joinTable,new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},2);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"DOMAIN_EXCHANGE_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"SERVER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"LEGACY_EXCHANGE_DN"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE,"DOMAIN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_EXCHANGE_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_STORE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"STORE_DISTINGUISHED_NAME"));
            

            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            // Each server row is matched to its stores within the same DataObject, so no extra
            // query runs per server.
            Iterator it = dataObj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            while(it.hasNext()){
                Row r = (Row) it.next();
                java.util.Properties props = new java.util.Properties();
                ArrayList storeList = new ArrayList();
                String serverDN =(String) r.get("LEGACY_EXCHANGE_DN");
                String serverName = (String) r.get("SERVER_NAME");
                // Picks this server's stores from the joined rows already in dataObj. The key is
                // the legacy DN, so two servers with the same DN keep only the last one.
                Criteria cri = new Criteria(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_EXCHANGE_SERVER_ID"), r.get("DOMAIN_EXCHANGE_SERVER_ID"), 0);
                Iterator it1 = dataObj.getRows(ExchangeUtil.MAIL_BOX_STORE_TABLE, cri);
                while(it1.hasNext()){
                    Row r1 = (Row)it1.next();
                    storeList.add((String)r1.get("STORE_DISTINGUISHED_NAME"));
                }
                props.put("serverName",serverName);
                props.put("storeList",storeList);
                
                storeHash.put(serverDN,props);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return storeHash;

    }
    /**
     * Returns the quota values of the store with this DN under the keys WarningQuota, SendQuota
     * and SendReceiveQuota.
     */
    public static Hashtable<String,String> getExchangeStoresQuotaForCache(String storeDN)
    {
        Hashtable<String,String> storeQuotaHash = new Hashtable<String,String>();
        try
        {
            Criteria crit = new Criteria(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE, "STORE_DISTINGUISHED_NAME"), storeDN, 0);
            DataObject obj = CommonUtil.getPersistence().get(ExchangeUtil.MAIL_BOX_STORE_TABLE,crit);
            if(!obj.isEmpty()){
                // Only the first matching store is used. Missing stores give an empty table.
                Row r = obj.getFirstRow(ExchangeUtil.MAIL_BOX_STORE_TABLE);
                // Hashtable rejects null values, so a store with a null quota column throws here,
                // and the catch leaves the table with only the keys already set.
                storeQuotaHash.put("WarningQuota",(String)r.get("DB_WARN_AT"));
                storeQuotaHash.put("SendQuota",(String) r.get("DB_PROHIBIT_SEND_MESSAGES_AT"));
                storeQuotaHash.put("SendReceiveQuota",(String)r.get("DB_PROHIBIT_SEND_REC_MESSAGES_AT"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return storeQuotaHash;

    }
    /**
     * Returns server Properties for the domain built from the tables. When none are stored, it
     * falls back to a full directory sync.
     */
    public static ArrayList getExchangeServersForCache(String domainName)
    {
        ArrayList list = new ArrayList();
		// The query is built outside the try. Only the persistence call below is guarded.
		Table table = Table.getTable(ExchangeUtil.EXCHANGE_SERVER_TABLE);
        Table joinTable = Table.getTable(ExchangeUtil.MAIL_BOX_STORE_TABLE);
        SelectQuery selectQuery = new SelectQueryImpl(table);
        Criteria criteria = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "DOMAIN_NAME"), domainName, 0);
        // Servers whose SITE_ASSOCIATED matches "-" under this comparator are left out of the
        // cache list.
        criteria = criteria.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "SITE_ASSOCIATED"), "-", 1));
		Join join = new Join(table,joinTable,new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},1);
		selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "*"));
		selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"IS_EXCLUDED_FROM_PROVISIONING"));
		selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_EXCHANGE_SERVER_ID"));
		selectQuery.addSelectColumn(Column.getColumn(ExchangeUtil.MAIL_BOX_STORE_TABLE,"DOMAIN_STORE_ID"));
		// Sorted on EXCH_TYPE. The returned list follows the order in which the DataObject yields
		// server rows.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "EXCH_TYPE"), false));
        try
        {
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObj.isEmpty())
			{	
				return getExchangePropList(dataObj);
			}
			else
			{
				// With no server rows stored for the domain, a full directory sync runs here with
				// login id 1 and delete-before-insert, and its result is returned instead.
				return addExchangeServers(domainName,1L,true);
			}
        }
        catch(DataAccessException e)
        {
        	// Only DataAccessException is caught here. In that case an empty list is returned.
        	e.printStackTrace();
        }
        return list;
    }
    /**
     * Turns each ADSMExchangeServers row in dataObj into Properties with the keys
     * LEGACY_EXCHANGE_DN, SITE, LAST_FAILURE_TIME and CONNECTION_URI that the retry helpers below
     * read. Store rows in the same dataObj decide AUTOMATIC_PROVISIONING.
     */
    private static ArrayList<Properties> getExchangePropList(DataObject dataObj)
    {
        ArrayList list = new ArrayList();
        try
        {
            Iterator it = dataObj.getRows(ExchangeUtil.EXCHANGE_SERVER_TABLE);
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                // A null legacy DN makes substring throw, which ends the whole list at that
                // server.
                String ldn = (String) r.get("LEGACY_EXCHANGE_DN");
                Properties exchProps = new Properties();
                exchProps.put("LEGACY_EXCHANGE_DN", ldn);
                // Takes the text after the last "cn=". For example
                // "/o=Org/ou=AG/cn=Configuration/cn=Servers/cn=EX01" gives "EX01". The match is
                // case-sensitive. If there is no "cn=", lastIndexOf gives -1 and the substring
                // starts at index 2.
                String serverName = ldn.substring(ldn.lastIndexOf("cn=")+3);
                exchProps.put("SERVER_NAME", serverName);
                exchProps.put("VERSION", r.get("VERSION"));
                exchProps.put("EXCH_TYPE", r.get("EXCH_TYPE"));
                exchProps.put("SITE", r.get("SITE_ASSOCIATED"));
                // String.valueOf turns a null role id into the text "null" rather than null.
                exchProps.put("ROLE_ID", String.valueOf(r.get("SERVER_ROLE_ID")));
                // A server counts as auto-provisioning when any store row in dataObj matching its
                // site and Exchange type is not excluded. Servers that share a site and type
                // therefore share the flag.
                Criteria autoPrvC = new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "SITE_ASSOCIATED"), r.get("SITE_ASSOCIATED"), 0);
                autoPrvC = autoPrvC.and(new Criteria(Column.getColumn(ExchangeUtil.EXCHANGE_SERVER_TABLE, "EXCH_TYPE"), r.get("EXCH_TYPE"), 0));
                Iterator autoPrvRows = dataObj.getRows(ExchangeUtil.MAIL_BOX_STORE_TABLE, autoPrvC);
                boolean autoPrvFlg=false;
                while(autoPrvRows.hasNext()){
                    Row autoPrvRow = (Row)autoPrvRows.next();
                    // IS_EXCLUDED_FROM_PROVISIONING is unboxed as a Boolean, so a null value
                    // throws. The outer catch then ends the list early.
                    if(!((Boolean)autoPrvRow.get("IS_EXCLUDED_FROM_PROVISIONING"))){
                        autoPrvFlg = true;
                        break;
                    }
                }
                // Stored as a Boolean object, not as text.
                exchProps.put("AUTOMATIC_PROVISIONING", autoPrvFlg);
                // New entries start with a failure time of "0", so isValidForConnection accepts
                // them at once.
                exchProps.put("LAST_FAILURE_TIME", "0");
                // Left out for servers without a URI, so readers must treat a missing key as no
                // URI.
                String connectionUri = (String) r.get("CONNECTION_URI");
                if(connectionUri!=null)
                   exchProps.put("CONNECTION_URI", connectionUri);

                list.add(exchProps);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    return list;
    }
    /**
     * Returns true after copying the next usable server's name, DN, URI and failure time into
     * exchangeServerDetails, which the caller keeps using. Only a runspace-load failure on a
     * version above 2007 triggers a retry.
     */
    public static boolean retryWithNextServer(String message,Integer version,String firstServer,String domainName,Properties exchangeServerDetails,Long loginId)
    {
        // message and version must be non-null. Nothing in this method catches, so
        // equalsIgnoreCase on null or unboxing a null version throws to the caller.
        if((message.equalsIgnoreCase("admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_runspace")) && (version > 2007))
        {
            // getNextExchangeServerDetails stamps the failed server's time and returns a candidate
            // or null. A null ends the retry with false.
            Properties newExchangeServerDetails = getNextExchangeServerDetails(domainName,exchangeServerDetails,firstServer,loginId);
            if(newExchangeServerDetails != null)
            {
                // LAST_FAILURE_TIME may be the text "0" or a Long. String.valueOf followed by
                // parseLong handles both.
                String lastFail = String.valueOf(newExchangeServerDetails.get("LAST_FAILURE_TIME"));
                Long lastFailure=Long.parseLong(lastFail);
                String connectionUri=(String)newExchangeServerDetails.get("CONNECTION_URI");
                // A candidate without a URI, or one that failed within the retry interval, is not
                // used. The method instead recurses with that candidate as the failed server, so
                // it is marked in turn.
                if(connectionUri!=null && !connectionUri.equals("") && isValidForConnection(lastFailure))
                {
                    exchangeServerDetails.put("SERVER_NAME", newExchangeServerDetails.get("SERVER_NAME"));
                    exchangeServerDetails.put("LEGACY_EXCHANGE_DN",newExchangeServerDetails.get("LEGACY_EXCHANGE_DN"));
                    exchangeServerDetails.put("CONNECTION_URI",newExchangeServerDetails.get("CONNECTION_URI"));
                    // Only these four keys are replaced. SITE, EXCH_TYPE and the rest of the
                    // caller's entry stay as they were.
                    exchangeServerDetails.put("LAST_FAILURE_TIME", lastFailure);
                    log.log(Level.INFO, "Failed to load runspace. Going to retry with - " + newExchangeServerDetails.get("SERVER_NAME"));
                    return true;
                }
                else
                    return retryWithNextServer(message,version,firstServer,domainName, newExchangeServerDetails,loginId);
            }
        }
        return false;
    }

    /**
     * Rotates the allowed list so the failed server goes to the end, then offers the new head. For
     * example [A, B, C] with A failed becomes [B, C, A], and B is tried. The caller's list is
     * changed in place. With one entry or none, null is returned.
     */
    public static Properties getNextAllowedExchangeServerDetails(String lastFailedLegacyDn, ArrayList<String> allowedExchangeDN , ArrayList<Properties> xchangeServers) {
        String nextLegacyDn = null;
        try {
            // The size is taken before the rotation, which leaves it unchanged when
            // lastFailedLegacyDn was already in the list.
            int exchCount = allowedExchangeDN.size();
            
            if(exchCount > 1) {
                // remove drops only the first equal entry. If the failed DN was not in the list,
                // nothing is removed and it is appended, so [A, B] with C failed becomes [A, B, C]
                // and A is offered.
                allowedExchangeDN.remove(lastFailedLegacyDn);
                allowedExchangeDN.add(lastFailedLegacyDn);
                nextLegacyDn = allowedExchangeDN.get(0);
            }
            
            // exchCount > 1 keeps nextLegacyDn non-null inside the loop. With one entry or none
            // the loop is skipped.
            for(int i = 0 ; i < xchangeServers.size() && exchCount > 1; i++){
                // Compared, ignoring case, against each cached server of the site list passed in.
                String legacyDn = (String) xchangeServers.get(i).get("LEGACY_EXCHANGE_DN");
                // Only the rotated-to head is looked at. If that server failed within the retry
                // interval, null is returned even when a later entry could connect.
                if(nextLegacyDn.equalsIgnoreCase(legacyDn)){
                    String lastFail = String.valueOf(xchangeServers.get(i).get("LAST_FAILURE_TIME"));
                    Long lastFailure=Long.parseLong(lastFail);
                    if(isValidForConnection(lastFailure)){
                        return xchangeServers.get(i);
                    }
                    else {
                        return null;
                    }
                }
            }
            // Also reached when the rotated head is not in xchangeServers, for example an allowed
            // server cached under another site.
            return null;  
        } 
        catch(Exception e){
            e.printStackTrace();
        }
    return null;
    }
    
    /**
     * Finds a fallback server in the failed server's site, returning null when none qualifies.
     * Cached servers are scanned in list order, and the failed one is stamped only when the scan
     * reaches it, so a candidate earlier in the list is returned before that stamp. Without an
     * allowed list, it returns the first server that is not firstServer and has not failed within
     * the retry interval.
     */
    public static Properties getNextExchangeServerDetails(String domain,Properties exchangeServerDetails,String firstServer,Long loginId)
    {    
        // No try guards this method, so a null map from the cache throws at keySet() and the
        // exception reaches the caller.
        HashMap<String,HashMap<String,ArrayList<Properties>>> VersionList = DomainInfoCache.getInstance().getExchangeServerCache(domain);
        // The size check needs a non-null list from ExchangeUtil.
        ArrayList<String> allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domain, loginId);
        boolean isAllowedExchangeDNAvailable = allowedExchangeDN.size() > 0 ;
        
        // Cached server Properties are changed here (their failure time is stamped), so the whole
        // scan holds the DomainInfoCache class lock to keep it in step with other users of that
        // cache.
        synchronized(DomainInfoCache.class)
        {
            for(String version : VersionList.keySet()) 
            {
                HashMap<String,ArrayList<Properties>> siteHash = VersionList.get(version);
                // Only servers cached under the failed server's SITE value are considered.
                ArrayList<Properties> xchangeServers = siteHash.get((String)exchangeServerDetails.get("SITE"));
                for(int i = 0 ; xchangeServers != null && i < xchangeServers.size(); i++)
                {
                    Properties p = xchangeServers.get(i);
                    // Uses equals, so the legacy DN must match the cached one exactly, including
                    // case.
                    if(p.get("LEGACY_EXCHANGE_DN").equals(exchangeServerDetails.get("LEGACY_EXCHANGE_DN")))
                    {
                        updateLastFailure(p);
                    }
                    
                    // When this login has a list of allowed servers, the method returns after the
                    // first server of the first version and site: the next candidate comes from
                    // rotating that list, not from scanning further.
                    if(isAllowedExchangeDNAvailable) {
                        String lastFailedLegacyDn = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                        Properties nextAllowedExch = getNextAllowedExchangeServerDetails(lastFailedLegacyDn,allowedExchangeDN,xchangeServers);
                        return nextAllowedExch; 
                    }
                    
                    // Example: A failed and is firstServer, and B follows it in the site. A is
                    // stamped and skipped, and B is returned if its failure time is 0 or older
                    // than the retry interval. A failed server that is not firstServer is skipped
                    // too, because its stamp is within the interval by the time it is checked.
                    if(!firstServer.equalsIgnoreCase((String)xchangeServers.get(i).get("LEGACY_EXCHANGE_DN")) ) 
                    { 
                        String lastFail = String.valueOf(xchangeServers.get(i).get("LAST_FAILURE_TIME"));
                        Long lastFailure=Long.parseLong(lastFail);
                        if(isValidForConnection(lastFailure))
                            return xchangeServers.get(i);                            
                    }
                }
            }
            return null;
        }
    }
    /**
     * True once at least ExchangeUtil.RETRY_INTERVAL milliseconds have passed since lastFailure. A
     * failure time of 0 always passes.
     */
    public static boolean isValidForConnection(Long lastFailure)
    {  
        Long currentTime = System.currentTimeMillis();
        // Example: a failure stamped at time T blocks connections until T + RETRY_INTERVAL. At
        // exactly that moment the difference equals the interval, and the check passes.
        if((currentTime - lastFailure) < ExchangeUtil.RETRY_INTERVAL)
            return false;
        else
            return true;
    }
    /**
     * Stamps the current time only when the last failure is already outside the retry interval.
     * Repeated failures inside the window keep the earlier stamp, so the window is not pushed
     * forward.
     */
    public static void updateLastFailure(Properties prop)
    {
        // String.valueOf copes with both the "0" text and a Long stamp. A missing key gives
        // "null", which parseLong rejects with a NumberFormatException.
        String lastFail = String.valueOf(prop.get("LAST_FAILURE_TIME"));
        if(isValidForConnection(Long.parseLong(lastFail)))
            prop.put("LAST_FAILURE_TIME", System.currentTimeMillis());
    }

	/**
	 * Returns HOME_MDB of the mailbox object with this GUID, searching every domain.
	 */
	public static String getMailBoxSoreFromGUID(String object_GUID)
	{
		String mailBoxStore = "";
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMMailBoxObjects","OBJECT_GUID"),object_GUID, 0);
			selectQuery.addSelectColumn(Column.getColumn("ADSMMailBoxObjects","OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMMailBoxObjects","HOME_MDB"));
			selectQuery.setCriteria(criteria);

			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMMailBoxObjects");
				// If several rows share the GUID, the last one read wins. "" is returned when
				// there is none.
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					// A null HOME_MDB is returned as null, not "".
					mailBoxStore = (String) row.get("HOME_MDB");					
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mailBoxStore;
	}
 
 }
