/*
 * Discovers Exchange configuration in Active Directory and hands it to a database interface as one
 * Properties map of lists of Properties rows. getDetails first runs the server walk and then the
 * offline address list search, both of which fill a shared resultProp, and only then optionally
 * deletes the stored data and adds the new. Each level of the server walk searches below the
 * distinguishedName found one level up, and the serialNumber text decides which of two mailbox
 * store layouts is searched. The server walk rethrows its failures. The policy, mailbox store and
 * offline address searches print the error and keep whatever they had already stored.
 */
package com.calvodex.ads.fw.discovery.ad.exchange;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This exchange discovery implementation uses active directory connectors.
 */
public class ExchangeNativeImpl implements ADDiscoveryNativeInterface {

    /**
     * One shared named logger. Every message in this class is logged at FINE, so it only appears
     * when that level is enabled for "ADSLogger".
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * When deleteAndUpdate is true the stored details are deleted after discovery runs and just
     * before addDetails. A failure in the server walk is thrown, so nothing is deleted then.
     */
    @Override
    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate)
            throws Exception {

        String domainName = domainDetails.getProperty("DOMAIN_NAME");

        // Shared output map. getExchangeServers (through getPolicies) and
        // getExchangeOfflineAddressList each add their own top-level keys to it, and each key is
        // set only when its list is non-empty.
        Properties resultProp = new Properties();

        // Runs first because it is the only step that can abort discovery; any failure in it
        // propagates out of getDetails before the delete below.
        getExchangeServers(domainDetails, resultProp);
        // Errors here are printed and swallowed, so a failed search just leaves EXCH_OFFLINE_ADDR
        // out of resultProp and discovery continues.
        getExchangeOfflineAddressList(domainDetails, resultProp);

        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }
        // Stores everything gathered; on a run with deleteAndUpdate false the new rows are added
        // alongside what is already stored.
        domainDB.addDetails(resultProp);
    }

    /**
     * Maps the serialNumber text to a year code by prefix. "Version 8.3 (Build ...)" gives 2007,
     * "Version 14..." 2010 and "Version 15..." 2013, and anything else, including an empty string,
     * falls back to 2003. A null version throws NullPointerException, which the caller's catch
     * rethrows as a RuntimeException, ending the whole server walk and the discovery. The prefix
     * test is purely textual, so "Version 80" would also match "Version 8".
     */
    public static Integer getExchType(String exchVersion) {
        Integer type = 2003;
        if (exchVersion.startsWith("Version 8")) {
            type = 2007;
        } else if (exchVersion.startsWith("Version 14")) {
            type = 2010;
        } else if (exchVersion.startsWith("Version 15")) {
            type = 2013;
        }
        return type;

    }

    /**
     * Walks organization, admin group container, admin group, servers container, server and
     * mailbox store, with one directory search per level. Any exception is printed, stops the
     * rest of the walk and is thrown to the caller wrapped in a RuntimeException.
     */
    public static void getExchangeServers(Properties domainDetails, Properties resultProp) {
        // The whole walk sits in one try block, so the first failing search at any depth skips
        // every remaining organization, container and server.
        try {

            String domainName = domainDetails.getProperty("DOMAIN_NAME");

            // Each search call takes the caller's connection details, a base DN, the list of
            // attribute names to return and an LDAP filter, and returns a list whose elements are
            // cast to Properties below.
            ArrayList organizationAttributes = new ArrayList();
            organizationAttributes.add("name");
            organizationAttributes.add("distinguishedName");
            logger.log(Level.FINE, "Getting msExchOrganizationContainers...");
            // Organizations are searched from the configuration naming context, so domainDetails
            // must carry CONFIGURATION_NAMING_CONTEXT; the resulting organizationList is reused
            // later by getPolicies.
            ArrayList organizationList = ADSNativeHandler.getObjectsWithOutListener(domainDetails,
                    domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), organizationAttributes,
                    "(objectCategory=msExchOrganizationContainer)");

            logger.log(Level.FINE, "Organization Containers for the Domain " + domainName + " is : " + organizationList);
            logger.log(Level.FINE, "Organization Containers Count: " + organizationList.size());

            // Each organization's distinguishedName becomes the search base for its admin group
            // containers, and its name becomes the first segment of the admin group and server
            // names built below.
            for (int i = 0; i < organizationList.size(); i++) {
                Properties p = (Properties) organizationList.get(i);
                String organizationName = StrUtil.getString(p, "name");
                String organizationDN = StrUtil.getString(p, "distinguishedName");

                ArrayList adminGrpContAttrs = new ArrayList();
                adminGrpContAttrs.add("name");
                adminGrpContAttrs.add("distinguishedName");
                logger.log(Level.FINE, "Getting msExchAdminGroupContainers...");
                ArrayList adminGrpContList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN,
                        adminGrpContAttrs, "(objectCategory=msExchAdminGroupContainer)");

                logger.log(Level.FINE,
                        "AdminGroup Containers for the Organization Container " + organizationDN + " is : " + adminGrpContList);
                logger.log(Level.FINE, "AdminGroup Containers Count: " + adminGrpContList.size());

                for (int a = 0; a < adminGrpContList.size(); a++) {
                    Properties adminGrpCont = (Properties) adminGrpContList.get(a);
                    String adminGrpContName = StrUtil.getString(adminGrpCont, "name");
                    String adminGrpContDN = StrUtil.getString(adminGrpCont, "distinguishedName");

                    ArrayList adminGroupAttributes = new ArrayList();
                    adminGroupAttributes.add("name");
                    adminGroupAttributes.add("distinguishedName");
                    adminGroupAttributes.add("legacyExchangeDN");
                    logger.log(Level.FINE, "Getting msExchAdminGroups...");
                    // legacyExchangeDN is requested here only to fill ADMIN_GRP_LEGACYDN in each
                    // admin group row.
                    ArrayList adminGroupList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, adminGrpContDN,
                            adminGroupAttributes, "(objectCategory=msExchAdminGroup)");

                    logger.log(Level.FINE,
                            "AdminGroups for the AdminGroup Container " + adminGrpContDN + " is : " + adminGroupList);
                    logger.log(Level.FINE, "AdminGroups Count : " + adminGroupList.size());

                    // Collects one row per admin group found under the current admin group
                    // container.
                    ArrayList exchAdminGroupsList = new ArrayList();

                    for (int j = 0; j < adminGroupList.size(); j++) {
                        Properties p1 = (Properties) adminGroupList.get(j);
                        String adminGroupName = StrUtil.getString(p1, "name");
                        String adminGroupDN = StrUtil.getString(p1, "distinguishedName");
                        String adminGroupLegacyDN = StrUtil.getString(p1, "legacyExchangeDN");

                        // One admin group row. It keeps the organization-qualified name, for
                        // example organization "Org" and group "AG1" give "Org/AG1".
                        Properties exchAdminGroups = new Properties();
                        exchAdminGroups.put("DOMAIN_NAME", domainName);
                        exchAdminGroups.put("ADMIN_GROUP_NAME", organizationName + "/" + adminGroupName);
                        exchAdminGroups.put("ADMIN_GROUP_DN", adminGroupDN);
                        exchAdminGroups.put("ADMIN_GRP_LEGACYDN", adminGroupLegacyDN);

                        ArrayList serverContAttrs = new ArrayList();
                        serverContAttrs.add("distinguishedName");
                        serverContAttrs.add("adminDisplayName");
                        logger.log(Level.FINE, "Getting msExchServersContainers...");
                        // Servers containers are searched below the admin group DN. Their
                        // adminDisplayName is read, but only the distinguishedName is used, as the
                        // base for the server search.
                        ArrayList serverContList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, adminGroupDN,
                                serverContAttrs, "(objectCategory=msExchServersContainer)");

                        logger.log(Level.FINE, "Exch Servers Containers for the AdminGroup" + adminGroupDN + " is : " + serverContList);
                        logger.log(Level.FINE, "Exch Servers Containers Count :" + serverContList.size());

                        for (int b = 0; b < serverContList.size(); b++) {
                            Properties serverCont = (Properties) serverContList.get(b);
                            String adminDisplayName = StrUtil.getString(serverCont, "adminDisplayName");
                            String serverContDN = StrUtil.getString(serverCont, "distinguishedName");

                            ArrayList serverListAttributes = new ArrayList();
                            serverListAttributes.add("distinguishedName");
                            serverListAttributes.add("adminDisplayName");
                            serverListAttributes.add("legacyExchangeDN");
                            serverListAttributes.add("serialNumber");
                            logger.log(Level.FINE, "Getting msExchExchangeServers...");
                            // serialNumber is fetched so getExchType can derive the version year
                            // code from its text.
                            ArrayList serverList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, serverContDN,
                                    serverListAttributes, "(objectCategory=msExchExchangeServer)");

                            logger.log(Level.FINE, "Server List for the server Container " + serverContDN + " is : " + serverList);
                            logger.log(Level.FINE, "Server Count: " + serverList.size());

                            // Collects the server rows of one servers container; it is attached to
                            // the admin group as EXCH_SERVERS only when it is non-empty.
                            ArrayList exchangeServersList = new ArrayList();

                            for (int k = 0; k < serverList.size(); k++) {
                                Properties p2 = (Properties) serverList.get(k);
                                String serverName = StrUtil.getString(p2, "adminDisplayName");
                                String serverDN = StrUtil.getString(p2, "distinguishedName");
                                String legacyExchangeDN = StrUtil.getString(p2, "legacyExchangeDN");
                                String version = StrUtil.getString(p2, "serialNumber");
                                logger.log(Level.FINE, "Exchange version : " + version);

                                Properties exchangeServers = new Properties();
                                exchangeServers.put("DOMAIN_NAME", domainName);
                                // The full server name is organization/admin group/server, for
                                // example "Org/AG1/SRV1". It is built from organizationName and
                                // adminGroupName, not from the servers container name.
                                exchangeServers.put("SERVER_NAME", organizationName + "/" + adminGroupName + "/" + serverName);
                                exchangeServers.put("SERVER_DISTINGUISHED_NAME", serverDN);
                                exchangeServers.put("LEGACY_EXCHANGE_DN", legacyExchangeDN);
                                exchangeServers.put("VERSION", version);
                                // EXCH_TYPE is stored as an Integer, and the two branches below
                                // depend on it. "Version 14.3" gives 2010 and gets both the
                                // connection URI lookup and the database container search.
                                // "Version 8.3" gives 2007 and uses the storage group search.
                                Integer exchType = getExchType(version);
                                exchangeServers.put("EXCH_TYPE", exchType);
                                if (exchType >= 2010) {
                                    ArrayList uriAttributes = new ArrayList();
                                    uriAttributes.add("msExchInternalHostName");
                                    // Searches below the server DN for a PowerShell virtual
                                    // directory that has msExchInternalHostName set; the filter's
                                    // "=*" presence test skips directories without one.
                                    ArrayList connectionUriList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, serverDN, uriAttributes, "(&(objectClass=msExchPowerShellVirtualDirectory)(msExchInternalHostName=*))");
                                    // Only the first match is used, and CONNECTION_URI is left out
                                    // of the row when nothing matches.
                                    if (!connectionUriList.isEmpty()) {
                                        String uri = StrUtil.getString((Properties) connectionUriList.get(0), "msExchInternalHostName");
                                        exchangeServers.put("CONNECTION_URI", uri);
                                    }
                                }
                                ArrayList mailBoxStoresList = new ArrayList();
                                // For 2010 and later, databases are looked up under the admin
                                // group's database containers and filtered by owning server.
                                // Earlier versions walk information stores and storage groups
                                // below the server itself.
                                if (exchType >= 2010) {
                                    mailBoxStoresList = getDAGMailBoxStores(domainDetails, adminGroupDN, serverDN);
                                } else {
                                    mailBoxStoresList = getMailBoxStores(domainDetails, serverDN);
                                }

                                // Consumers must treat a missing MAIL_BOX_STORES key as a server
                                // with no stores, because an empty list is never stored.
                                if (!mailBoxStoresList.isEmpty()) {
                                    exchangeServers.put("MAIL_BOX_STORES", mailBoxStoresList);
                                }

                                exchangeServersList.add(exchangeServers);
                            }
                            if (!exchangeServersList.isEmpty()) {
                                exchAdminGroups.put("EXCH_SERVERS", exchangeServersList);
                            }
                        }
                        // An admin group row is added even when no servers were found under it;
                        // such a row simply lacks EXCH_SERVERS.
                        exchAdminGroupsList.add(exchAdminGroups);
                    }

                    if (!exchAdminGroupsList.isEmpty()) {
                        resultProp.put("EXCH_ADMIN_GROUPS", exchAdminGroupsList);
                    }
                }
            }

            // Policies are gathered only after the whole server walk has succeeded, and they reuse
            // the same organization list. getPolicies catches its own exceptions, so this call
            // cannot make the walk fail.
            getPolicies(domainDetails, organizationList, resultProp);
        } catch (Exception e) {
            // The stack trace goes to standard error rather than to the logger. Wrapping in
            // RuntimeException lets checked exceptions leave this method, which declares none, and
            // getDetails passes them on.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs seven policy searches per organization and gathers each kind across all organizations
     * into its own list. All results are put into resultProp only after the loop ends, so an
     * exception in any organization, which is printed and swallowed, drops every policy kind,
     * including those already collected.
     */
    public static void getPolicies(Properties domainDetails, ArrayList organizationList, Properties resultProp) {
        try {
            ArrayList exchRetensionList = new ArrayList();
            ArrayList exchRBACList = new ArrayList();
            ArrayList exchOWAMailboxList = new ArrayList();
            ArrayList exchSharingList = new ArrayList();
            ArrayList exchActiveSyncList = new ArrayList();
            ArrayList exchUMRecipientList = new ArrayList();
            ArrayList exchUMDialPlanList = new ArrayList();

            String domainName = domainDetails.getProperty("DOMAIN_NAME");
            ArrayList exchPolicyAttrs;
            // Every policy search uses the organization DN as its base, so policies anywhere below
            // an organization are picked up.
            for (int i = 0; i < organizationList.size(); i++) {
                Properties p = (Properties) organizationList.get(i);
                String organizationName = StrUtil.getString(p, "name");
                String organizationDN = StrUtil.getString(p, "distinguishedName");
                // Retention Policy

                exchPolicyAttrs = new ArrayList();
                // A fresh attribute list is built for each organization because the dial plan step
                // below appends three attributes to it. Reusing one list would make those names
                // pile up on later passes and leak into the other searches.
                exchPolicyAttrs.add("name");
                exchPolicyAttrs.add("objectGUID");
                exchPolicyAttrs.add("distinguishedName");

                // The retention, RBAC, OWA, sharing and mobile mailbox policy searches all ask for
                // just these three attributes and share one row builder.
                ArrayList exchMailboxRecipientTemplate = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exchPolicyAttrs, "(objectCategory=msExchMailboxRecipientTemplate)");
                exchRetensionList.addAll(updateExchangePolicyTables(domainName, exchMailboxRecipientTemplate));
                logger.log(Level.FINE, "exchRetensionList" + exchRetensionList);
                //RBAC Policy
                ArrayList exchRBACPolicy = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exchPolicyAttrs, "(objectCategory=msExchRBACPolicy)");
                exchRBACList.addAll(updateExchangePolicyTables(domainName, exchRBACPolicy));
                logger.log(Level.FINE, "exchRBACList" + exchRBACList);
                //OWA Policy
                ArrayList exchOWAMailboxPolicy = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exchPolicyAttrs, "(objectCategory=msExchOWAMailboxPolicy)");
                exchOWAMailboxList.addAll(updateExchangePolicyTables(domainName, exchOWAMailboxPolicy));
                logger.log(Level.FINE, "exchOWAMailboxList" + exchOWAMailboxList);
                //Sharing Policy
                ArrayList exchSharingPolicy = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exchPolicyAttrs, "(objectCategory=msExchSharingPolicy)");
                exchSharingList.addAll(updateExchangePolicyTables(domainName, exchSharingPolicy));
                logger.log(Level.FINE, "exchSharingList" + exchSharingList);
                //Active Sync Polcy
                ArrayList exchActiveSyncPolicy = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exchPolicyAttrs, "(objectCategory=msExchMobileMailboxPolicy)");
                exchActiveSyncList.addAll(updateExchangePolicyTables(domainName, exchActiveSyncPolicy));
                logger.log(Level.FINE, "exchActiveSyncList" + exchActiveSyncList);

                // The UM recipient search needs two extra attributes. They go into a copy, which
                // is taken before the dial plan attributes are added, so this search asks for
                // exactly five attributes.
                ArrayList exRecipentTemplate = (ArrayList) exchPolicyAttrs.clone();
                exRecipentTemplate.add("msExchUMMailboxPolicyDialPlanLink");
                exRecipentTemplate.add("msExchUMPinPolicyMinPasswordLength");
                //UM Recipent Policy
                ArrayList exchUMRecipientPolicy = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exRecipentTemplate, "(objectCategory=msExchUMRecipientTemplate)");
                exchUMRecipientList.addAll(updateUMRecipientPolicyTable(domainName, exchUMRecipientPolicy));
                logger.log(Level.FINE, "exchUMRecipientList" + exchUMRecipientList);
                //UM Dial Plan
                exchPolicyAttrs.add("msExchUMPhoneContext");
                exchPolicyAttrs.add("msExchUMNumberingPlanDigits");
                exchPolicyAttrs.add("msExchUMDialPlanURIType");
                ArrayList exchUMDialPlan = ADSNativeHandler.getObjectsWithOutListener(domainDetails, organizationDN, exchPolicyAttrs, "(objectCategory=msExchUMDialPlan)");
                exchUMDialPlanList.addAll(updateExchangeDialPlan(domainName, exchUMDialPlan));
                logger.log(Level.FINE, "exchUMDialPlanList" + exchUMDialPlanList);
            }

            // Each policy kind gets its own key and is stored only when at least one row was found
            // across all organizations.
            if (!exchRetensionList.isEmpty()) {
                resultProp.put("EXCH_RETENSION", exchRetensionList);
            }

            if (!exchRBACList.isEmpty()) {
                resultProp.put("EXCH_RBAC", exchRBACList);
            }

            if (!exchOWAMailboxList.isEmpty()) {
                resultProp.put("EXCH_OWA_MAIL", exchOWAMailboxList);
            }

            if (!exchSharingList.isEmpty()) {
                resultProp.put("EXCH_SHARING", exchSharingList);
            }

            if (!exchActiveSyncList.isEmpty()) {
                resultProp.put("EXCH_ACTIVE_SYNC", exchActiveSyncList);
            }

            if (!exchUMRecipientList.isEmpty()) {
                resultProp.put("EXCH_UM_RECIPIENT", exchUMRecipientList);
            }

            if (!exchUMDialPlanList.isEmpty()) {
                resultProp.put("EXCH_UM_DAIL_PLAN", exchUMDialPlanList);
            }

        } catch (Exception e) {
            // The error is printed and not rethrown. Any policy rows already collected are lost,
            // because resultProp is filled only after the loop.
            e.printStackTrace();
        }
    }

    /**
     * Builds UM recipient policy rows from raw search results. It reads each attribute as a list
     * and keeps only the first value cast to String, so multi-valued attributes lose all values
     * but the first.
     */
    public static ArrayList updateUMRecipientPolicyTable(String domainName, ArrayList policyList) {
        ArrayList list = new ArrayList();
        for (int count = 0; count < policyList.size(); count++) {
            Properties prop = (Properties) policyList.get(count);

            ArrayList name = (ArrayList) prop.get("name");
            ArrayList objectGuid = (ArrayList) prop.get("objectGUID");
            ArrayList distinguishedName = (ArrayList) prop.get("distinguishedName");
            ArrayList dialPlanLink = (ArrayList) prop.get("msExchUMMailboxPolicyDialPlanLink");
            ArrayList minPasswordLength = (ArrayList) prop.get("msExchUMPinPolicyMinPasswordLength");

            Properties p = new Properties();
            p.put("DOMAIN_NAME", domainName);
            // If any of the five attributes is missing, the null list throws NullPointerException;
            // if it has no values, get(0) throws IndexOutOfBoundsException. Either one ends
            // getPolicies.
            p.put("OBJECT_GUID", (String) objectGuid.get(0));
            p.put("POLICY_NAME", (String) name.get(0));
            p.put("POLICY_DISTINGUISHED_NAME", (String) distinguishedName.get(0));
            p.put("DIAL_PLAN_LINK", (String) dialPlanLink.get(0));
            p.put("MIN_PASSWORD_LENGTH", (String) minPasswordLength.get(0));

            list.add(p);
        }
        return list;
    }

    /**
     * Builds dial plan rows the same way as the policy rows, taking the first value of each
     * attribute list. It also maps msExchUMNumberingPlanDigits to EXTENSION_MIN_COUNT and keeps
     * the distinguished name under DISTINGUISHED_NAME rather than POLICY_DISTINGUISHED_NAME.
     */
    public static ArrayList updateExchangeDialPlan(String domainName, ArrayList policyList) {
        ArrayList list = new ArrayList();
        for (int count = 0; count < policyList.size(); count++) {
            Properties prop = (Properties) policyList.get(count);

            ArrayList name = (ArrayList) prop.get("name");
            ArrayList objectGuid = (ArrayList) prop.get("objectGUID");
            ArrayList distinguishedName = (ArrayList) prop.get("distinguishedName");
            ArrayList phoneContext = (ArrayList) prop.get("msExchUMPhoneContext");
            ArrayList numberingPlanDigits = (ArrayList) prop.get("msExchUMNumberingPlanDigits");
            ArrayList dialPlanUriTypeList = (ArrayList) prop.get("msExchUMDialPlanURIType");

            Properties p = new Properties();
            p.put("DOMAIN_NAME", domainName);
            p.put("OBJECT_GUID", (String) objectGuid.get(0));
            p.put("POLICY_NAME", (String) name.get(0));
            p.put("DISTINGUISHED_NAME", (String) distinguishedName.get(0));
            p.put("PHONE_CONTEXT_NAME", (String) phoneContext.get(0));
            p.put("EXTENSION_MIN_COUNT", (String) numberingPlanDigits.get(0));

            // The URI type text is parsed as a decimal Integer, so "1" becomes 1. Text that is not
            // a number throws NumberFormatException, which getPolicies catches.
            p.put("DIAL_PLAN_URI_TYPE", new Integer(((String) dialPlanUriTypeList.get(0))));

            list.add(p);
        }
        return list;
    }

    /**
     * Shared row builder for the five plain policy kinds: domain, first objectGUID, first name and
     * first distinguishedName. A missing or empty attribute throws, as in the UM builder.
     */
    public static ArrayList updateExchangePolicyTables(String domainName, ArrayList policyList) {
        ArrayList list = new ArrayList();
        for (int count = 0; count < policyList.size(); count++) {
            Properties prop = (Properties) policyList.get(count);

            ArrayList name = (ArrayList) prop.get("name");
            ArrayList objectGuid = (ArrayList) prop.get("objectGUID");
            ArrayList distinguishedName = (ArrayList) prop.get("distinguishedName");

            Properties p = new Properties();
            p.put("DOMAIN_NAME", domainName);
            p.put("OBJECT_GUID", (String) objectGuid.get(0));
            p.put("POLICY_NAME", (String) name.get(0));
            p.put("POLICY_DISTINGUISHED_NAME", (String) distinguishedName.get(0));

            list.add(p);
        }
        return list;
    }

    /**
     * Mailbox stores for 2010 and later: it searches the database containers under the admin
     * group, then the private databases in each container whose owning server is the given server
     * DN. It returns the stores found before any exception, since errors are only printed.
     */
    public static ArrayList getDAGMailBoxStores(Properties domainDetails, String adminGroupDN,
            String serverDistinguishedName) {
        ArrayList list = new ArrayList();
        try {

            ArrayList storageGroupAttributes = new ArrayList();
            storageGroupAttributes.add("distinguishedName");
            storageGroupAttributes.add("name");
            logger.log(Level.FINE, "Getting msExchMDBContainer..");
            // The containers are searched under the admin group, not under the server, so every
            // server in the group shares them; the owning-server filter below is what narrows each
            // search to one server.
            ArrayList databaseContainers = ADSNativeHandler.getObjectsWithOutListener(domainDetails, adminGroupDN,
                    storageGroupAttributes, "(objectCategory=msExchMDBContainer)");

            logger.log(Level.FINE, "Database containers in admingroup " + adminGroupDN + " is " + databaseContainers);
            logger.log(Level.FINE, "msExchMDBContainer Count :" + databaseContainers.size());
            // Each container's DN is the base of its own database search. The same escaped filter
            // is rebuilt on every pass.
            for (int i = 0; i < databaseContainers.size(); i++) {
                Properties p = (Properties) databaseContainers.get(i);
                String databaseContainerDN = StrUtil.getString(p, "distinguishedName");

                ArrayList storeAttributes = new ArrayList();
                storeAttributes.add("name");
                storeAttributes.add("distinguishedName");
                storeAttributes.add("objectGUID");
                storeAttributes.add("canonicalName");
                storeAttributes.add("mail");
                storeAttributes.add("msExchEDBFile");
                storeAttributes.add("msExchSLVFile");
                storeAttributes.add("mDBStorageQuota");
                storeAttributes.add("mDBOverHardQuotaLimit");

                // The server DN is escaped before it is inserted into the LDAP filter, so
                // characters such as parentheses or backslashes in the DN keep the filter intact.
                String searchString = "(&(objectCategory=msExchPrivateMDB)(msExchOwningServer="
                        + StrUtil.ldapEscape(serverDistinguishedName) + "))";

                logger.log(Level.FINE, "Getting msExchPrivateMDB...");
                ArrayList storeList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, databaseContainerDN,
                        storeAttributes, searchString);

                logger.log(Level.FINE, "Store List for the Storage Group " + databaseContainerDN + " is : " + storeList);
                logger.log(Level.FINE, "storeList count " + storeList.size());

                // Unlike getMailBoxStores, STORE_NAME here is the bare database name with no
                // storage group prefix, because this layout has no storage group level.
                for (int k = 0; k < storeList.size(); k++) {
                    Properties p1 = (Properties) storeList.get(k);
                    String storeName = StrUtil.getString(p1, "name");
                    String storeDN = StrUtil.getString(p1, "distinguishedName");

                    Properties mailBoxStores = new Properties();
                    mailBoxStores.put("STORE_NAME", storeName);
                    mailBoxStores.put("STORE_DISTINGUISHED_NAME", storeDN);
                    mailBoxStores.put("STORE_GUID", StrUtil.getString(p1, "objectGUID"));
                    mailBoxStores.put("CANONICAL_NAME", StrUtil.getString(p1, "canonicalName"));
                    mailBoxStores.put("STORE_EMAIL", StrUtil.getString(p1, "mail"));
                    mailBoxStores.put("EDB_PATH", StrUtil.getString(p1, "msExchEDBFile"));
                    mailBoxStores.put("STM_PATH", StrUtil.getString(p1, "msExchSLVFile"));
                    mailBoxStores.put("STORAGE_QUOTA_LIMIT", StrUtil.getString(p1, "mDBStorageQuota"));
                    mailBoxStores.put("HARD_QUOTA_LIMIT", StrUtil.getString(p1, "mDBOverHardQuotaLimit"));
                    list.add(mailBoxStores);
                }
            }
        } catch (Exception e) {
            // The error is printed only. The partly filled list is still returned and attached to
            // the server when it is non-empty.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Mailbox stores for versions below 2010, found in three levels of searches below the server:
     * information stores, their storage groups, then the private databases in each storage group.
     */
    public static ArrayList getMailBoxStores(Properties domainDetails, String serverDistinguishedName) {
        ArrayList list = new ArrayList();
        try {

            ArrayList informStoreAtts = new ArrayList();
            informStoreAtts.add("adminDisplayName");
            informStoreAtts.add("distinguishedName");
            informStoreAtts.add("name");
            logger.log(Level.FINE, "Getting msExchInformationStores..");
            // The server DN is the search base here, so only information stores stored below that
            // server object are found.
            ArrayList informationStores = ADSNativeHandler.getObjectsWithOutListener(domainDetails,
                    serverDistinguishedName, informStoreAtts, "(objectCategory=msExchInformationStore)");

            logger.log(Level.FINE, "Information Stores for the Exchange server: " + serverDistinguishedName + " is " + informationStores);
            logger.log(Level.FINE, "Information Stores Count: " + informationStores.size());

            for (int a = 0; a < informationStores.size(); a++) {
                Properties informStore = (Properties) informationStores.get(a);
                String informStoreName = StrUtil.getString(informStore, "adminDisplayName");
                String informStoreDN = StrUtil.getString(informStore, "distinguishedName");

                ArrayList storageGroupAttributes = new ArrayList();
                storageGroupAttributes.add("adminDisplayName");
                storageGroupAttributes.add("distinguishedName");
                storageGroupAttributes.add("name");
                logger.log(Level.FINE, "Getting msExchStorageGroups..");
                // Each information store's DN is the base for its storage group search.
                ArrayList storageGroups = ADSNativeHandler.getObjectsWithOutListener(domainDetails, informStoreDN,
                        storageGroupAttributes, "(objectCategory=msExchStorageGroup)");

                logger.log(Level.FINE, "StorageGroups for the information store " + informStoreDN + " is " + storageGroups);
                logger.log(Level.FINE, "StorageGroups Count :" + storageGroups.size());

                for (int i = 0; i < storageGroups.size(); i++) {
                    Properties p = (Properties) storageGroups.get(i);
                    String storageGroupName = StrUtil.getString(p, "adminDisplayName");
                    // A storage group without a usable adminDisplayName, null or empty, falls back
                    // to its name, so the store name prefix below is never built from a blank
                    // display name when the name attribute is present.
                    if (storageGroupName == null || storageGroupName.equals("")) {
                        storageGroupName = StrUtil.getString(p, "name");
                    }
                    String storageGroupDN = StrUtil.getString(p, "distinguishedName");

                    ArrayList storeAttributes = new ArrayList();
                    storeAttributes.add("name");
                    storeAttributes.add("distinguishedName");
                    storeAttributes.add("objectGUID");
                    storeAttributes.add("canonicalName");
                    storeAttributes.add("mail");
                    storeAttributes.add("msExchEDBFile");
                    storeAttributes.add("msExchSLVFile");
                    storeAttributes.add("mDBStorageQuota");
                    storeAttributes.add("mDBOverHardQuotaLimit");

                    logger.log(Level.FINE, "Getting msExchPrivateMDB...");
                    // No owning-server filter is needed here, because the storage group already
                    // sits below the server being walked.
                    ArrayList storeList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, storageGroupDN,
                            storeAttributes, "(objectCategory=msExchPrivateMDB)");

                    logger.log(Level.FINE, "Store List for the Storage Group " + storageGroupDN + " is : " + storeList);
                    logger.log(Level.FINE, "storeList count " + storeList.size());

                    for (int k = 0; k < storeList.size(); k++) {
                        Properties p1 = (Properties) storeList.get(k);
                        String storeName = StrUtil.getString(p1, "name");
                        String storeDN = StrUtil.getString(p1, "distinguishedName");

                        Properties mailBoxStores = new Properties();
                        // STORE_NAME is qualified by storage group, for example group "SG1" and
                        // store "DB1" give "SG1/DB1".
                        mailBoxStores.put("STORE_NAME", storageGroupName + "/" + storeName);
                        mailBoxStores.put("STORE_DISTINGUISHED_NAME", storeDN);
                        mailBoxStores.put("STORE_GUID", StrUtil.getString(p1, "objectGUID"));
                        mailBoxStores.put("CANONICAL_NAME", StrUtil.getString(p1, "canonicalName"));
                        mailBoxStores.put("STORE_EMAIL", StrUtil.getString(p1, "mail"));
                        mailBoxStores.put("EDB_PATH", StrUtil.getString(p1, "msExchEDBFile"));
                        mailBoxStores.put("STM_PATH", StrUtil.getString(p1, "msExchSLVFile"));
                        mailBoxStores.put("STORAGE_QUOTA_LIMIT", StrUtil.getString(p1, "mDBStorageQuota"));
                        mailBoxStores.put("HARD_QUOTA_LIMIT", StrUtil.getString(p1, "mDBOverHardQuotaLimit"));
                        list.add(mailBoxStores);
                    }
                }

            }
        } catch (Exception e) {
            // As with the database container search, a failure is printed and the stores gathered
            // so far are returned.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Lists offline address books across the configuration naming context and stores one row per
     * book under EXCH_OFFLINE_ADDR. It is not tied to any organization or server.
     */
    public static void getExchangeOfflineAddressList(Properties domainDetails, Properties resultProp) {
        try {
            String domainName = domainDetails.getProperty("DOMAIN_NAME");
            ArrayList exchangeOfflineAddressList = new ArrayList();
            ArrayList offlineAddAttr = new ArrayList();
            offlineAddAttr.add("name");
            offlineAddAttr.add("distinguishedName");
            // One search covers the whole configuration naming context, so this needs no results
            // from the server walk and does not depend on its order.
            ArrayList offlineAddressList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), offlineAddAttr, "(objectCategory=msExchOAB)");

            logger.log(Level.FINE, "addExchangeOfflineAddressList for" + domainName + " is : " + offlineAddressList);
            for (int i = 0; i < offlineAddressList.size(); i++) {
                Properties p = (Properties) offlineAddressList.get(i);
                String offlineAddListName = StrUtil.getString(p, "name");
                String offlineAddListDN = StrUtil.getString(p, "distinguishedName");
                Properties prop = new Properties();
                prop.put("DOMAIN_NAME", domainName);
                prop.put("OFFLINE_ADDLIST_NAME", offlineAddListName);
                prop.put("OFFLINE_ADDLIST_DN", offlineAddListDN);
                exchangeOfflineAddressList.add(prop);
            }
            // The key is left out when no offline address book is found, so its absence means none
            // were found.
            if (!exchangeOfflineAddressList.isEmpty()) {
                resultProp.put("EXCH_OFFLINE_ADDR", exchangeOfflineAddressList);
            }

        } catch (Exception e) {
            // The failure is only printed; getDetails still goes on to delete and add, just
            // without offline address rows.
            e.printStackTrace();
        }

    }

}
