/*
 * Stores and reads Active Directory domain configuration through a persistence layer: domain rows,
 * their ordered domain controller rows, forest rows, credential rows and a separate ADSDomains
 * name registry. addDomainDetails writes in dependency order: credential, then forest, then the
 * domain row, then its controllers, then the registry entry, because each later row needs IDs
 * generated by the earlier ones. The read paths getDomainDetails, getDomainCredentialValues and
 * getAllDomainDetails first check the product parameter ADS_DOMAIN_IMPL_CLASS; when it is set,
 * they build that class by reflection and return its answer instead of querying the tables. Apart
 * from the logger and the static table-name fields, the class holds no state. Many methods log a
 * failure and then return null, an empty result or false instead of throwing.
 */
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainHandler implements ADDiscoveryDBInterface
{
    protected static final Logger LOGGER = Logger.getLogger(ADSDomainHandler.class.getName());
    /**
     * Table names shared by every query in this class; the criteria, joins and row constructors
     * all read these fields, so the four tables must keep the column names used below.
     */
    public static String tableName = "ADSDomainConfiguration";
    public static String tableDCName = "ADSDCConfiguration";
    public static String credentialsTableName = "ADSCredentials";
    public static String tableForestName = "ADSForestConfiguration";
    public static final String ADSDOMAINS = "ADSDomains";
    /**
     * Computed once, when the class is initialised. getAllowedDomainsList treats a domain name
     * equal to this value like null, meaning every configured domain is returned instead of one.
     */
    public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

    public static String getDomainName(final Long domainId) throws DataAccessException {
        // Reads DOMAIN_NAME from the first configuration row whose DOMAIN_ID matches; the
        // framework helper supplies that row.
        return (String)DBUtil.getFirstRow(ADSDomainHandler.tableName, new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), (Object)domainId, 0)).get("DOMAIN_NAME");
    }



    @Override
    public void addDetails(final Properties prop) throws Exception {
        // Interface entry point; passes a single false flag on to every persistence lookup that
        // addDomainDetails makes with flags.
        addDomainDetails(prop, false);
    }

    @Override
    public Properties getDetails(final String domainName) throws Exception {
        // Looks for any row already flagged as the default domain, using the string "true" as the
        // stored flag value.
        final Properties prop = new Properties();
        final Criteria crit = new Criteria(Column.getColumn("ADSDomainConfiguration", "IS_DEFAULT_DOMAIN"), (Object)"true", 0);
        final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get("ADSDomainConfiguration", crit);
        // The flag is inverted on purpose: "true" is returned when no default domain exists yet,
        // telling the caller the domain being added should become the default. If one domain is
        // already default, the answer is "false".
        if (dataObj.isEmpty()) {
            prop.put("IS_DEFAULT_DOMAIN", "true");
        }
        else {
            prop.put("IS_DEFAULT_DOMAIN", "false");
        }
        // Stored as a Boolean object rather than a String, so Properties.getProperty returns null
        // for this key and callers must read it with get.
        prop.put("IS_DOMAIN_EXISTS", checkDomainExists(domainName));
        return prop;
    }

    public static String getDomainFlatName(final String domainName) throws Exception {
        final JSONObject domainDetails = getDomainDetails(domainName);
        // Returns null when getDomainDetails found no row or the row has no flat name, because
        // has() fails in both cases.
        return domainDetails.has("DOMAIN_FLAT_NAME") ? ((String)domainDetails.get("DOMAIN_FLAT_NAME")) : null;
    }


    @Override
    public void deleteDetails(final Properties prop) throws Exception {
        // Only the credential rows stored under this DOMAIN_NAME are removed; the domain, forest
        // and controller rows are left as they are.
        deleteCredentials((String)prop.get("DOMAIN_NAME"));
    }

    public static void deleteCredentials(final String domainName) throws Exception {
        // Matches credential rows by the DOMAIN_NAME column of the credentials table, which
        // getCredentialId fills from the domain name given when the credential was created.
        final Criteria c = new Criteria(Column.getColumn("ADSCredentials", "DOMAIN_NAME"), (Object)domainName, 0);
        DBHandler.getPersistenceObject(new boolean[0]).delete(c);
    }


    @Override
    public ArrayList getModuleValuesList(final String domainName) throws Exception {
        final ArrayList list = new ArrayList();
        // The interface expects a list, so the one Properties object for this domain is wrapped as
        // a single-element list.
        list.add(getModuleValuesProp(domainName));
        return list;
    }

    @Override
    public Properties getModuleValuesProp(final String domainName) throws Exception {
        // Delegates to the name-based overload with no GUID, so lookup goes by any of the three
        // name columns.
        return getDomainCredentialValues(domainName);
    }

    public static Criteria getDomainCriteria(final String domainName) {
        // A row matches when the given name equals its DNS name, flat name or configured name. For
        // example, "corp.local" can match by DOMAIN_DNS_NAME and "CORP" by DOMAIN_FLAT_NAME, so
        // callers may pass any form of the name.
        Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_DNS_NAME"), (Object)domainName, 0, false);
        criteria = criteria.or(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME"), (Object)domainName, 0, false);
        criteria = criteria.or(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0, false);
        return criteria;
    }

    // Matches rows with the given GUID as well as rows that have no GUID stored
    protected static Criteria getGuidBasedDomainCriteria(final String guid) {
        Criteria guidCriteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "GUID"), (Object)guid, 0, false);
        guidCriteria = guidCriteria.or(Column.getColumn(ADSDomainHandler.tableName, "GUID"), (Object)null, 0);
        return guidCriteria;
    }

    /**
     * Inserts one controller row per name and numbers PRIORITY_ID in list order. For ["dc1",
     * "dc2", "dc3"] the rows get priorities 1, 2 and 3, which getDomainConfigurationList later
     * uses to sort them.
     */
    private static boolean addDCList(final List<String> dcList, final Long domainId, final boolean... flags) throws Exception {
        boolean added = false;
        long priority = 1L;
        final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).constructDataObject();
        for (final String dcName : dcList) {
            final Row row = new Row(ADSDomainHandler.tableDCName);
            row.set("DOMAIN_CONTROLLER_NAME", (Object)dcName);
            row.set("PRIORITY_ID", (Object)priority);
            row.set("DOMAIN_ID", (Object)domainId);
            dataObject.addRow(row);
            ++priority;
        }
        // An empty name list builds an empty data object, and no add call is made for it.
        if (!dataObject.isEmpty()) {
            DBHandler.getPersistenceObject(flags).add(dataObject);
        }
        // The result is true whenever no exception was thrown, including when the list was empty.
        added = true;
        return added;
    }

    /**
     * Builds one domain row from the properties and writes the related rows in dependency order.
     * The credential row comes first because its ID goes into both the forest and domain rows. The
     * forest row comes next because its ID goes into the domain row. The domain row is added
     * before the controllers, which need its generated DOMAIN_ID. Returns true once all writes
     * have been issued.
     */
    public static boolean addDomainDetails(final Properties prop, final boolean... flags) throws Exception {
        boolean added = false;
        final String domainName = prop.getProperty("DOMAIN_NAME");
        final String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
        final String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
        final String authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
        final String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
        final String password = prop.getProperty("PASSWORD");
        final String isDefaultDomain = prop.getProperty("IS_DEFAULT_DOMAIN");
        final String domainDnsZones = prop.getProperty("DOMAIN_DNS_ZONES");
        final String guid = prop.getProperty("GUID");
        Long credentialId = null;
        Long forestId = null;
        final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).constructDataObject();
        final Row row = new Row(ADSDomainHandler.tableName);
        row.set("DOMAIN_NAME", (Object)domainName);
        row.set("DOMAIN_FLAT_NAME", (Object)domainFlatName);
        row.set("IS_DEFAULT_DOMAIN", (Object)isDefaultDomain);
        row.set("DOMAIN_DNS_NAME", (Object)domainDNSName);
        row.set("STATUS_MESSAGE", prop.getProperty("STATUS_MESSAGE"));
        if (prop.containsKey("DOMAIN_FUNCTIONAL_LEVEL")) {
            row.set("DOMAIN_FUNCTIONAL_LEVEL", (Object)prop.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
        }
        row.set("DEFAULT_NAMING_CONTEXT", (Object)prop.getProperty("DEFAULT_NAMING_CONTEXT"));
        row.set("IS_AUTHENTICATION_REQUIRED", (Object)authenticationRequired);
        // Both keys write the same column. When both are present, FUNCTIONAL_LEVEL wins because it
        // is set second.
        if (prop.containsKey("FUNCTIONAL_LEVEL")) {
            row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("FUNCTIONAL_LEVEL"));
        }
        // Credentials are stored only when authentication is marked "true", in any case. Otherwise
        // CREDENTIAL_ID stays null. getCredentialId either reuses the row for this user and domain
        // with the password replaced, or inserts a new one; it returns -1 on a data access
        // failure.
        if (authenticationRequired != null && authenticationRequired.equalsIgnoreCase("true")) {
            credentialId = getCredentialId(userName, password, domainName);
        }
        row.set("CREDENTIAL_ID", (Object)credentialId);
        row.set("DOMAIN_DNS_ZONES", (Object)domainDnsZones);
        // addForestDetails logs its own failures and returns null, so a failed forest insert still
        // lets the domain row be written, with a null FOREST_ID.
        forestId = addForestDetails(prop, credentialId, flags);
        row.set("FOREST_ID", (Object)forestId);
        if (guid != null) {
            row.set("GUID", (Object)guid);
        }
        dataObject.addRow(row);
        // After this add, the DOMAIN_ID is read back from the same row object for the controller
        // rows below, so those inserts must stay after this call.
        DBHandler.getPersistenceObject(flags).add(dataObject);
        try {
            final ArrayList dcList = (ArrayList)prop.get("DOMAIN_CONTROLLER_LIST");
            // Supports three list shapes. Plain names get sequential priorities. Properties that
            // carry PRIORITY_ID keep their own priorities and messages through addDCs. Properties
            // without a priority are reduced to names and numbered in list order.
            if (!(dcList.get(0) instanceof Properties)) {
                addDCList(dcList, (Long)row.get("DOMAIN_ID"), flags);
            } else {
                Properties dcDetails = (Properties)dcList.get(0);
                if (dcDetails.containsKey("PRIORITY_ID")) {
                    addDCs(dcList, (Long)row.get("DOMAIN_ID"));
                }
                else {
                    // Collects only DOMAIN_CONTROLLER_NAME from each entry, so any other keys in
                    // those Properties are dropped.
                    final ArrayList dcNameList = new ArrayList();
                    for (int i = 0; i < dcList.size(); ++i) {
                        dcDetails = (Properties)dcList.get(i);
                        dcNameList.add(dcDetails.getProperty("DOMAIN_CONTROLLER_NAME"));
                    }
                    addDCList(dcNameList, (Long)row.get("DOMAIN_ID"), flags);
                }
            }
        }
        catch (Exception e) {
            // Reached when the typed handling throws, for example when an empty list makes get(0)
            // fail. The list is then treated as plain names, and for an empty list nothing is
            // added.
            final List<String> dcList2 = (List<String>)prop.get("DOMAIN_CONTROLLER_LIST");
            addDCList(dcList2, (Long)row.get("DOMAIN_ID"), flags);
        }
        added = true;
        // Registers the name in ADSDomains only after all configuration rows are written;
        // addDomains does nothing if an entry already matches any of the three names.
        addDomains(domainName, domainFlatName, domainDNSName);
        return added;
    }

    public static void addDomains(final String domainName, final String domainFlatName, final String domainDNSName) throws Exception {
        Criteria criteria = null;
        try {
            // The registry is checked against all three name forms, so adding "corp.local" after
            // "CORP" was already registered does not create a second entry.
            criteria = new Criteria(Column.getColumn("ADSDomains", "DOMAIN_NAME"), (Object)domainName, 0, false);
            criteria = criteria.or(Column.getColumn("ADSDomains", "DOMAIN_NAME"), (Object)domainFlatName, 0, false);
            criteria = criteria.or(Column.getColumn("ADSDomains", "DOMAIN_NAME"), (Object)domainDNSName, 0, false);
            final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get("ADSDomains", criteria);
            if (dataObj.isEmpty()) {
                final Row row = new Row("ADSDomains");
                row.set("DOMAIN_NAME", (Object)domainName);
                // Only the configured DOMAIN_NAME is stored. The flat and DNS names are used
                // solely to detect an existing entry.
                dataObj.addRow(row);
                DBHandler.getPersistenceObject(new boolean[0]).add(dataObj);
            }
        }
        catch (Exception e) {
            // Failures here are logged and not rethrown, so addDomainDetails still reports success
            // when only the registry insert failed.
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while adding domains : ", e);
        }
    }

    public static void changeDomainStatus(final Properties prop) throws Exception {
        final String domainName = prop.getProperty("DOMAIN_NAME");
        // ADMIN_STATUS must be a numeric string; a missing or non-numeric value makes parseInt
        // throw before any database access.
        final int status = Integer.parseInt(prop.getProperty("ADMIN_STATUS"));
        final Criteria crt = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
        final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, crt);
        // Only the first row with this exact DOMAIN_NAME is updated; an unknown name changes
        // nothing and raises no error.
        if (!dataObj.isEmpty()) {
            final Row row = dataObj.getFirstRow(ADSDomainHandler.tableName);
            row.set("ADMIN_STATUS", (Object)status);
            dataObj.updateRow(row);
            DBHandler.getPersistenceObject(new boolean[0]).update(dataObj);
        }
    }

    public static Long getDomainUID(final String domainName) {
        Long domainUID = null;
        try {
            // Loads the whole ADSDomains table through the cached read path, then filters in
            // memory by name. Returns null when the table is empty, the name is absent or the read
            // fails.
            final DataObject dataObj = DBHandler.getCachedReadPersistence(new String[0]).get("ADSDomains", (Criteria)null);
            if (!dataObj.isEmpty()) {
                final Criteria criteria = new Criteria(Column.getColumn("ADSDomains", "DOMAIN_NAME"), (Object)domainName, 0, false);
                final Row r = dataObj.getRow("ADSDomains", criteria);
                if (r != null) {
                    domainUID = (Long)r.get("DOMAIN_UID");
                }
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting domain UID : ", e);
        }
        return domainUID;
    }

    /**
     * Resolves the domain ID to its flat name, then looks up credentials by that name, which
     * getDomainCriteria matches against all three name columns. An unknown ID leaves
     * DOMAIN_FLAT_NAME absent, and the get call then throws.
     */
    public static Map<String, String> getDomainCredential(final Long domainId) throws Exception {
        final JSONObject domainDetails = getDomainDetailsFromID(domainId);
        final String domainName = domainDetails.get("DOMAIN_FLAT_NAME").toString();
        final Properties domainCredentialValues = getDomainCredentialValues(domainName);
        // IS_AUTHENTICATION_REQUIRED must be present, or toString on the null value throws. When
        // it is false, user name and password come back as empty strings, not the "****" mask that
        // getDomainCredentialValues stores.
        final boolean isAuthReq = Boolean.parseBoolean(domainCredentialValues.get("IS_AUTHENTICATION_REQUIRED").toString());
        final String userName = (String)(isAuthReq ? domainCredentialValues.get("USER_NAME") : "");
        final String password = (String)(isAuthReq ? domainCredentialValues.get("PASSWORD") : "");
        final Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("DOMAIN", domainName);
        credentials.put("USERNAME", userName);
        credentials.put("PASSWORD", password);
        return credentials;
    }

    /**
     * Inserts a forest row and returns its generated FOREST_ID. Returns null when the properties
     * carry neither FOREST_NAME nor a ROOT_DOMAIN_NAMING_CONTEXT key, or when the insert fails.
     */
    public static Long addForestDetails(final Properties prop, final Long credentialId, final boolean... flags) throws Exception {
        Long forestId = null;
        try {
            DataObject dataObj = null;
            final Row r = new Row("ADSForestConfiguration");
            // FOREST_NAME and FOREST_DN are set only when present; the naming-context columns and
            // DNS zones are always set, possibly to null.
            if (prop.getProperty("FOREST_NAME") != null) {
                r.set("FOREST_NAME", (Object)prop.getProperty("FOREST_NAME"));
            }
            if (prop.getProperty("FOREST_DN") != null) {
                r.set("FOREST_DN", (Object)prop.getProperty("FOREST_DN"));
            }
            r.set("ROOT_DOMAIN_NAMING_CONTEXT", (Object)prop.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
            r.set("SCHEMA_NAMING_CONTEXT", (Object)prop.getProperty("SCHEMA_NAMING_CONTEXT"));
            r.set("CONFIGURATION_NAMING_CONTEXT", (Object)prop.getProperty("CONFIGURATION_NAMING_CONTEXT"));
            r.set("FOREST_DNS_ZONES", (Object)prop.getProperty("FOREST_DNS_ZONES"));
            r.set("CREDENTIAL_ID", (Object)credentialId);
            if (prop.getProperty("FOREST_NAME") != null) {
                // The data object is freshly constructed rather than fetched, so this branch adds
                // the row and reads the generated ID from it.
                dataObj = DBHandler.getPersistenceObject(new boolean[0]).constructDataObject();
                if (dataObj.isEmpty()) {
                    dataObj.addRow(r);
                    DBHandler.getPersistenceObject(flags).add(dataObj);
                    forestId = (Long)r.get("FOREST_ID");
                }
                else {
                    final Row row = dataObj.getFirstRow("ADSForestConfiguration");
                    forestId = (Long)row.get("FOREST_ID");
                }
            }
            else if (prop.containsKey("ROOT_DOMAIN_NAMING_CONTEXT")) {
                dataObj = DBHandler.getPersistenceObject(new boolean[0]).constructDataObject();
                dataObj.addRow(r);
                DBHandler.getPersistenceObject(flags).add(dataObj);
                forestId = (Long)r.get("FOREST_ID");
            }
        }
        catch (Exception e) {
            // Errors are swallowed and the method returns null; addDomainDetails then stores a
            // null FOREST_ID on the domain row.
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while inserting in ADDFORESTCONFIGURATION  table :", e);
        }
        return forestId;
    }

    /**
     * Matches only the exact DOMAIN_NAME column, not the flat or DNS names; returns null when no
     * row matches.
     */
    public static Long getForestId(final String domainName) throws Exception {
        Long forestId = null;
        final Column col = Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME");
        final Criteria criteria = new Criteria(col, (Object)domainName, 0);
        final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, criteria);
        if (!dataObj.isEmpty()) {
            final Row r = dataObj.getFirstRow(ADSDomainHandler.tableName);
            forestId = (Long)r.get("FOREST_ID");
        }
        return forestId;
    }

    public static boolean checkDomainExists(final String domainName) throws Exception {
        return checkDomainExists(domainName, null);
    }

    /**
     * Existence is judged by a DOMAIN_NAME key in the details. getDomainDetails returns an empty
     * object on no match or on error, so a lookup failure reads as "does not exist".
     */
    public static boolean checkDomainExists(final String domainName, final String guid) throws Exception {
        final JSONObject domainDetails = getDomainDetails(domainName, guid);
        return domainDetails.has("DOMAIN_NAME");
    }

    /**
     * Removes every controller row of the domain. Errors are logged and reported only through the
     * false result, never as an exception.
     */
    private static boolean deleteDCList(final Long domainId) {
        boolean deleted = false;
        try {
            final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableDCName, "DOMAIN_ID"), (Object)domainId, 0);
            DBHandler.getPersistenceObject(new boolean[0]).delete(criteria);
            deleted = true;
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting DCs List : ", e);
        }
        return deleted;
    }

    /**
     * Issues a single delete on configuration rows with this exact DOMAIN_NAME, using the
     * persistence chosen by the flags. Returns true whenever that delete does not throw.
     */
    public static boolean deleteDomain(final String domainName, final boolean... flags) throws Exception {
        boolean deleted = false;
        final Persistence persistence = DBHandler.getPersistenceObject(flags);
        final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
        persistence.delete(criteria);
        deleted = true;
        return deleted;
    }

    /**
     * Copies every column of the matching credential row into a JSON object. Returns null when no
     * row matches or the lookup fails.
     */
    public static JSONObject getCredential(final Long credentialId) {
        JSONObject result = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), (Object)credentialId, 0);
            final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.credentialsTableName, criteria);
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getFirstRow(ADSDomainHandler.credentialsTableName);
                final List<String> columns = row.getColumns();
                result = new JSONObject();
                for (final String column : columns) {
                    result.put(column, row.get(column));
                }
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting credentials : ", e);
        }
        return result;
    }

    /**
     * Finds or creates the credential for a user in a domain and returns its ID. An existing row
     * has its password replaced, so the same user and domain pair keeps a single credential ID
     * across re-adds.
     */
    public static Long getCredentialId(final String username, final String password, final String domainName) {
        Long result = -1L;
        try {
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "USER_NAME"), (Object)username, 0);
            criteria = criteria.and(Column.getColumn(ADSDomainHandler.credentialsTableName, "DOMAIN_NAME"), (Object)domainName, 0);
            DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.credentialsTableName, criteria);
            // No row exists for this user and domain, so a new one is inserted; CREDENTIAL_ID is
            // read from the row after the add, once the framework has generated it.
            if (dataObject.isEmpty()) {
                dataObject = new WritableDataObject();
                final Row row = new Row(ADSDomainHandler.credentialsTableName);
                row.set("USER_NAME", (Object)username);
                row.set("PASSWORD", (Object)password);
                row.set("DOMAIN_NAME", (Object)domainName);
                dataObject.addRow(row);
                DBHandler.getPersistenceObject(new boolean[0]).add(dataObject);
                result = (Long)row.get("CREDENTIAL_ID");
            }
            else {
                // Only the password is changed on the existing row; the user name and domain stay
                // as first stored.
                final Row row = dataObject.getFirstRow(ADSDomainHandler.credentialsTableName);
                row.set("PASSWORD", (Object)password);
                dataObject.updateRow(row);
                DBHandler.getPersistenceObject(new boolean[0]).update(dataObject);
                result = (Long)row.get("CREDENTIAL_ID");
            }
        }
        catch (DataAccessException e) {
            // Only DataAccessException is caught; in that case the caller gets the initial -1
            // rather than null.
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting credentials ID: ", (Throwable)e);
        }
        return result;
    }

    public static List<String> getDCList(final String domainName) {
        return getDCList(domainName, null);
    }

    /**
     * Returns the DC_LIST that getDomainDetails assembled, or an empty list when the domain has no
     * controllers or the lookup fails.
     */
    public static List<String> getDCList(final String domainName, final String guid) {
        List<String> dcList = new ArrayList<String>();
        try {
            final JSONObject domainDetails = getDomainDetails(domainName, guid);
            if (domainDetails.has("DC_LIST")) {
                dcList = (List)domainDetails.get("DC_LIST");
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting DC List: ", e);
        }
        return dcList;
    }

    public static List<String> getDomainConfigurationList(final String domainName) {
        return getDomainConfigurationList(domainName, null);
    }

    public static List<String> getDomainConfigurationList(final String domainName, final String guid) {
        List<String> dcList = new ArrayList<String>();
        try {
            SelectQuery sq = null;
            Column domainCols = null;
            Column dcCols = null;
            // Narrows the name match by GUID only when one is given; with a GUID, rows with that
            // GUID or with no stored GUID both qualify.
            Criteria criteria = getDomainCriteria(domainName);
            if (guid != null) {
                criteria = criteria.and(getGuidBasedDomainCriteria(guid));
            }
            sq = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
            domainCols = Column.getColumn(ADSDomainHandler.tableName, "*");
            dcCols = Column.getColumn(ADSDomainHandler.tableDCName, "*");
            final ArrayList colList = new ArrayList();
            colList.add(domainCols);
            colList.add(dcCols);
            sq.addSelectColumns((List)colList);
            sq.setCriteria(criteria);
            // Joins controller rows to domain rows on DOMAIN_ID and sorts by PRIORITY_ID
            // ascending, so the returned names follow the stored priority order.
            sq.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.tableDCName, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 1));
            final SortColumn sortCol = new SortColumn(Column.getColumn(ADSDomainHandler.tableDCName, "PRIORITY_ID"), true);
            sq.addSortColumn(sortCol);
            final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(sq);
            // Only the controller table's rows are read from the joined result, so a domain with
            // no controllers gives an empty list.
            final Iterator iterator = dataObject.getRows(ADSDomainHandler.tableDCName);
            while (iterator.hasNext()) {
                final Row row = (Row)iterator.next();
                dcList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting Domain Configuration List", e);
        }
        return dcList;
    }

    /**
     * Same joined and priority-sorted query as the name-based overload, but selected by DOMAIN_ID.
     * getDomainDetails prefers this variant once the domain row has been found.
     */
    public static List<String> getDomainConfigurationList(final Long domainId) {
        final List<String> dcList = new ArrayList<String>();
        try {
            final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), (Object)domainId, 0);
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
            final Column domainCols = Column.getColumn(ADSDomainHandler.tableName, "*");
            final Column dcCols = Column.getColumn(ADSDomainHandler.tableDCName, "*");
            final ArrayList colList = new ArrayList();
            colList.add(domainCols);
            colList.add(dcCols);
            sq.addSelectColumns((List)colList);
            sq.setCriteria(criteria);
            sq.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.tableDCName, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 1));
            final SortColumn sortCol = new SortColumn(Column.getColumn(ADSDomainHandler.tableDCName, "PRIORITY_ID"), true);
            sq.addSortColumn(sortCol);
            final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(sq);
            final Iterator iterator = dataObject.getRows(ADSDomainHandler.tableDCName);
            while (iterator.hasNext()) {
                final Row row = (Row)iterator.next();
                dcList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting domain configuration list : ", e);
        }
        return dcList;
    }

    public static JSONObject getDefaultDomainDetails() {
        JSONObject domainDetails = null;
        try {
            // getDomainDetails(true) also marks the first domain as default when none is flagged.
            // optJSONObject(0) yields null when no domain is configured.
            domainDetails = getDomainDetails(true).optJSONObject(0);
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting default domain details: ", e);
        }
        return domainDetails;
    }

    public static String getDefaultDomainName() {
        String domainName = null;
        try {
            // When no default domain exists, getDefaultDomainDetails returns null; optString then
            // throws, the catch logs it, and the result is null.
            domainName = getDefaultDomainDetails().optString("DOMAIN_NAME", null);
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting default domain name: ", e);
        }
        return domainName;
    }

    public static Properties getDomainCredentialValues(final String domainName) throws Exception {
        return getDomainCredentialValues(domainName, null);
    }

    /**
     * Builds the lookup criteria here and packs it, with the name and GUID, into a JSON object for
     * the shared private implementation.
     */
    public static Properties getDomainCredentialValues(final String domainName, final String guid) throws Exception {
        Criteria criteria = getDomainCriteria(domainName);
        if (guid != null) {
            final Criteria guidCrit = getGuidBasedDomainCriteria(guid);
            criteria = criteria.and(guidCrit);
        }
        final JSONObject domainData = new JSONObject();
        domainData.put("DOMAIN_NAME", (Object)domainName);
        domainData.put("CRITERIA", (Object)criteria);
        // A null GUID leaves no GUID key in the object, so the delegated implementation class
        // receives an empty string from optString instead of null.
        domainData.put("GUID", (Object)guid);
        return getDomainCredentialValues(domainData);
    }

    /**
     * The ID variant passes DOMAIN_ID, which makes the private method call the ID-based method of
     * the delegated class.
     */
    public static Properties getDomainCredentialValues(final Long domainId) throws Exception {
        final JSONObject domainData = new JSONObject();
        domainData.put("DOMAIN_ID", (Object)domainId);
        domainData.put("CRITERIA", (Object)new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), (Object)domainId, 0));
        return getDomainCredentialValues(domainData);
    }

    /**
     * Assembles flat connection properties for one domain by merging non-null columns from the
     * domain row, its forest row and its credential row. It then adds the controller list, the SSL
     * flag and user name forms. When ADS_DOMAIN_IMPL_CLASS is set, a new instance of that class is
     * created on each call and answers instead.
     */
    private static Properties getDomainCredentialValues(final JSONObject domainData) throws Exception {
        Properties p = new Properties();
        final String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
        if (className != null) {
            final Class classToInvoke = Class.forName(className);
            final ADSDomainInterface domainAPI = (ADSDomainInterface)classToInvoke.newInstance();
            p = (domainData.has("DOMAIN_ID") ? domainAPI.getDomainCredentialValues(Long.valueOf(domainData.getLong("DOMAIN_ID"))) : domainAPI.getDomainCredentialValues(domainData.getString("DOMAIN_NAME"), domainData.optString("GUID")));
        }
        else {
            int error_code = 0;
            try {
                Criteria criteria = (Criteria)domainData.get("CRITERIA");
                SelectQuery sq = null;
                Column c1 = null;
                Column c2 = null;
                Column c3 = null;
                // Joins the forest and credential tables to the domain table on FOREST_ID and
                // CREDENTIAL_ID, so a single query returns all three rows for the domain.
                sq = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
                c1 = new Column(ADSDomainHandler.tableName, "*");
                c2 = new Column(ADSDomainHandler.credentialsTableName, "*");
                c3 = new Column(ADSDomainHandler.tableForestName, "*");
                final ArrayList colList = new ArrayList();
                colList.add(c1);
                colList.add(c2);
                colList.add(c3);
                sq.addSelectColumns((List)colList);
                sq.setCriteria(criteria);
                final Join join1 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.tableForestName, new String[] { "FOREST_ID" }, new String[] { "FOREST_ID" }, 1);
                sq.addJoin(join1);
                final Join join2 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, 1);
                sq.addJoin(join2);
                final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(sq);
                Row r = dataObj.getRow(ADSDomainHandler.tableName);
                List columnNames = r.getColumns();
                for (int i = 0; i < columnNames.size(); ++i) {
                    final String columnName = (String)columnNames.get(i);
                    // Null columns are skipped because Properties, being a Hashtable, rejects null
                    // values.
                    if (r.get(columnName) != null) {
                        p.put(columnName, r.get(columnName));
                    }
                }
                // Forest columns are merged only when the domain row has a FOREST_ID. They are
                // added after the domain columns, so a forest column with the same name replaces
                // the domain value.
                if (p.get("FOREST_ID") != null) {
                    r = dataObj.getRow(ADSDomainHandler.tableForestName);
                    columnNames = r.getColumns();
                    for (int i = 0; i < columnNames.size(); ++i) {
                        final String columnName = (String)columnNames.get(i);
                        if (r.get(columnName) != null) {
                            p.put(columnName, r.get(columnName));
                        }
                    }
                }
                // IS_AUTHENTICATION_REQUIRED must be stored on the domain row; if it is missing,
                // getProperty returns null and this call throws, which is logged and rethrown
                // below.
                if (p.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")) {
                    r = dataObj.getRow(ADSDomainHandler.credentialsTableName);
                    columnNames = r.getColumns();
                    for (int i = 0; i < columnNames.size(); ++i) {
                        final String columnName = (String)columnNames.get(i);
                        if (r.get(columnName) != null) {
                            p.put(columnName, r.get(columnName));
                        }
                    }
                    final String encryptedPassword = (String)p.get("PASSWORD");
                    if (encryptedPassword != null) {
                        p.put("PASSWORD", (Object)encryptedPassword);
                    }
                    String userName = (String)p.get("USER_NAME");
                    p.put("USER_DISTINGUISHED_NAME", (Object)userName);
                    final int backSlashindex = userName.indexOf("\\");
                    final int atIndex = userName.indexOf("@");
                    if (backSlashindex != -1) {
                        userName = userName.substring(backSlashindex + 1);
                    }
                    else if (atIndex != -1) {
                        userName = userName.substring(0, atIndex);
                    }
                    p.put("USER_NAME", (Object)userName);
                }
                else {
                    // Domains without authentication get a fixed mask for all three credential
                    // fields, so callers always find these keys present.
                    p.put("USER_NAME", (Object)"****");
                    p.put("USER_DISTINGUISHED_NAME", (Object)"****");
                    p.put("PASSWORD", (Object)"****");
                }
                // The controller list is looked up again by the merged DOMAIN_NAME and GUID,
                // giving the priority-ordered names.
                p.put("DOMAIN_CONTROLLER_LIST", (Object)getDCList((String)p.get("DOMAIN_NAME"), (String)p.get("GUID")));
                final String userDomain = (String)p.get("DOMAIN_NAME");
                p.put("USER_DOMAIN_NAME", (Object)userDomain);
                // Stored as the string "true" or "false", so getProperty("SSL") works;
                // isLDAPSSLEnabled reports false when the lookup fails.
                p.put("SSL", String.valueOf(isLDAPSSLEnabled((String)p.get("DOMAIN_NAME"), (String)p.get("GUID"))));
            }
            catch (Exception e) {
                ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting domain credential values: ", e);
                if (error_code == 1) {
                    throw new Exception("ads.error.product_settings.general.sso.no_credentials_found");
                }
                // The original exception is logged and then rethrown to the caller.
                throw e;
            }
        }
        return p;
    }

    public static JSONArray getDomainDetails() {
        return getDomainDetails(false);
    }

    /**
     * Reads all configuration rows and, when a default is requested, filters them in memory by
     * IS_DEFAULT_DOMAIN. Each match is expanded through getDomainDetails(String), so each element
     * carries credential columns and DC_LIST as well.
     */
    public static JSONArray getDomainDetails(final boolean defaultDomain) {
        final JSONArray domainList = new JSONArray();
        try {
            Criteria crit = null;
            if (defaultDomain) {
                crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "IS_DEFAULT_DOMAIN"), (Object)defaultDomain, 0);
            }
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
            selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "*"));
            final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(selectQuery);
            if (!dataObject.isEmpty()) {
                // A null criteria here returns every row, which is the path taken when
                // defaultDomain is false.
                final Iterator iterator = dataObject.getRows(ADSDomainHandler.tableName, crit);
                while (iterator.hasNext()) {
                    final Row domainRow = (Row)iterator.next();
                    final JSONObject domainDetails = getDomainDetails((String)domainRow.get("DOMAIN_NAME"));
                    domainList.put((Object)domainDetails);
                }
                // If no domain is flagged default, the first stored row is returned and persisted
                // as the default. A read for the default domain can therefore write to the table
                // and clear other domains' flags.
                if (domainList.isEmpty() && defaultDomain) {
                    final Row firstRow = dataObject.getFirstRow(ADSDomainHandler.tableName);
                    final JSONObject domainDetails = getDomainDetails((String)firstRow.get("DOMAIN_NAME"));
                    domainList.put((Object)domainDetails);
                    setDefaultDomain((String)firstRow.get("DOMAIN_NAME"), true);
                }
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting domain details: ", e);
        }
        return domainList;
    }

    public static JSONObject getDomainDetails(final String domainName) {
        return getDomainDetails(domainName, null);
    }

    /**
     * Returns a JSON object with the domain columns, credential columns when a CREDENTIAL_ID is
     * set, and DC_LIST. It is empty when nothing matches, and errors are logged rather than
     * thrown, so callers check for keys.
     */
    public static JSONObject getDomainDetails(final String domainName, final String guid) {
        JSONObject domainDetails = new JSONObject();
        try {
            final String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
            // When a product-specific class is configured, its result is used, and the DC_LIST
            // step below runs only if that result lacks the key.
            if (className != null) {
                final Class classToInvoke = Class.forName(className);
                final ADSDomainInterface domainAPI = (ADSDomainInterface)classToInvoke.newInstance();
                domainDetails = domainAPI.getDomainDetails(domainName, guid);
            }
            else {
                Criteria criteria = getDomainCriteria(domainName);
                if (guid != null) {
                    final Criteria guidCriteria = getGuidBasedDomainCriteria(guid);
                    criteria = criteria.and(guidCriteria);
                }
                DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, criteria);
                if (!dataObj.isEmpty()) {
                    // Only the first matching row is used. If a name matches several domains by
                    // different name columns, which one is returned is not controlled here.
                    JSONUtil.getTableFirstRowInJSON(dataObj, ADSDomainHandler.tableName, domainDetails);
                    if (domainDetails.has("CREDENTIAL_ID")) {
                        // Credential columns are merged into the same object as the domain
                        // columns.
                        criteria = new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), domainDetails.get("CREDENTIAL_ID"), 0);
                        dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.credentialsTableName, criteria);
                        JSONUtil.getTableFirstRowInJSON(dataObj, ADSDomainHandler.credentialsTableName, domainDetails);
                    }
                }
            }
            if (!domainDetails.has("DC_LIST")) {
                List<String> dcList = null;
                // Prefers the exact DOMAIN_ID lookup when the domain row was found. Otherwise it
                // falls back to matching by name and GUID.
                if (domainDetails.has("DOMAIN_ID")) {
                    dcList = getDomainConfigurationList(Long.valueOf(Long.parseLong(domainDetails.get("DOMAIN_ID").toString())));
                }
                else {
                    dcList = getDomainConfigurationList(domainName, guid);
                }
                // putOpt skips a null value, so a domain without controllers has no DC_LIST key
                // rather than an empty list; getDCList then returns its own empty list.
                domainDetails.putOpt("DC_LIST", dcList.isEmpty() ? null : dcList);
            }
        }
        catch (Exception ex) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception in getDomainDetails(String domainName, String guid): ", ex);
        }
        return domainDetails;
    }

    /**
     * Returns every domain, either from the configured implementation class or from
     * getDomainDetails(false); an empty array on any failure.
     */
    public static JSONArray getAllDomainDetails() {
        JSONArray domainList = new JSONArray();
        try {
            final String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
            if (className != null) {
                final Class classToInvoke = Class.forName(className);
                final ADSDomainInterface domainAPI = (ADSDomainInterface)classToInvoke.newInstance();
                domainList = domainAPI.getAllDomainDetails();
            }
            else {
                domainList = getDomainDetails(false);
            }
        }
        catch (Exception exp) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting all domain details", exp);
        }
        return domainList;
    }

    /**
     * The login ID is used only by the configured implementation class; without that class, every
     * domain is returned regardless of the login.
     */
    public static JSONArray getAllDomainDetails(final Long loginId) {
        JSONArray domainList = new JSONArray();
        try {
            final String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
            if (className != null) {
                final Class classToInvoke = Class.forName(className);
                final ADSDomainInterface domainAPI = (ADSDomainInterface)classToInvoke.newInstance();
                domainList = domainAPI.getAllDomainDetails(loginId);
            }
            else {
                domainList = getDomainDetails(false);
            }
        }
        catch (Exception exp) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting all domain details", exp);
        }
        return domainList;
    }

    /**
     * Takes the forest ID as a string for the criteria and returns null when no forest row matches
     * or the lookup fails.
     */
    public static JSONObject getForestDetailsFromID(final String forestID) {
        JSONObject forestDetails = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableForestName, "FOREST_ID"), (Object)forestID, 0, false);
            final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableForestName, criteria);
            if (!dataObj.isEmpty()) {
                forestDetails = new JSONObject();
                final Row row = dataObj.getFirstRow(ADSDomainHandler.tableForestName);
                final List<String> columns = row.getColumns();
                for (final String col : columns) {
                    forestDetails.put(col, row.get(col));
                }
            }
        }
        catch (Exception exp) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting forest details id", exp);
        }
        return forestDetails;
    }

    /**
     * Returns only the domain table's columns, without credentials or controllers. It is empty
     * when the ID is unknown, so key lookups on the result can fail at the caller.
     */
    public static JSONObject getDomainDetailsFromID(final Long domainID) {
        final JSONObject domainDetails = new JSONObject();
        try {
            final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), (Object)domainID, 0, false);
            final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, criteria);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getFirstRow(ADSDomainHandler.tableName);
                final List<String> columns = row.getColumns();
                for (final String col : columns) {
                    domainDetails.put(col, row.get(col));
                }
            }
        }
        catch (Exception exp) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting domain details from ID", exp);
        }
        return domainDetails;
    }

    /**
     * Marks one domain as default and then clears the flag on the others, in that order. Returns
     * true even when no row has this name, and false only when an exception is caught.
     */
    public static boolean setDefaultDomain(final String domainName, final boolean... flags) throws Exception {
        try {
            final Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
            final DataObject dataObj = DBHandler.getPersistenceObject(flags).get(ADSDomainHandler.tableName, criteria);
            if (!dataObj.isEmpty()) {
                final Row r = dataObj.getRow(ADSDomainHandler.tableName);
                r.set("IS_DEFAULT_DOMAIN", (Object)"true");
                dataObj.updateRow(r);
                DBHandler.getPersistenceObject(flags).update(dataObj);
                // Clearing happens only after this row's update succeeds, so a failed update
                // leaves the previous default in place.
                updateOtherDomainDefaultStatus(domainName, flags);
            }
            return true;
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while setting default domain: ", e);
            return false;
        }
    }

    /**
     * Points the forest row at the new credential; a null credentialId detaches it. A missing
     * forest row or a failure changes nothing and is only logged.
     */
    public static void updateCredentialsForForest(final Long forestId, final Long credentialId) {
        try {
            final Criteria c = new Criteria(Column.getColumn(ADSDomainHandler.tableForestName, "FOREST_ID"), (Object)forestId, 0);
            final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableForestName, c);
            if (!dataObj.isEmpty()) {
                final Row r = dataObj.getFirstRow(ADSDomainHandler.tableForestName);
                r.set("CREDENTIAL_ID", (Object)credentialId);
                dataObj.updateRow(r);
                DBHandler.getPersistenceObject(new boolean[0]).update(dataObj);
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while updating credentials for forest: ", e);
        }
    }

    /**
     * Unlike addDCList, each entry is a Properties carrying its own PRIORITY_ID, which must be a
     * Long object or the cast throws, and an optional MESSAGE. Stored priorities are therefore
     * kept as given.
     */
    public static void addDCs(final ArrayList dcList, final Long domainId) throws Exception {
        final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).constructDataObject();
        for (int i = 0; i < dcList.size(); ++i) {
            final Properties p = (Properties)dcList.get(i);
            final Row row = new Row(ADSDomainHandler.tableDCName);
            row.set("DOMAIN_CONTROLLER_NAME", (Object)(String)p.get("DOMAIN_CONTROLLER_NAME"));
            row.set("PRIORITY_ID", (Object)(Long)p.get("PRIORITY_ID"));
            if (p.get("MESSAGE") != null) {
                row.set("MESSAGE", (Object)(String)p.get("MESSAGE"));
            }
            row.set("DOMAIN_ID", (Object)domainId);
            dataObject.addRow(row);
        }
        if (!dataObject.isEmpty()) {
            DBHandler.getPersistenceObject(new boolean[0]).add(dataObject);
        }
    }

    /**
     * Updates the domain row found by exact DOMAIN_NAME, narrowed by GUID when given, and then
     * replaces its controllers. Returns true once the row update was issued, even if the
     * controller replacement was rolled back. Returns false when no row matched or an exception
     * reached the outer catch.
     */
    public static boolean updateDomainDetails(final Properties prop, final boolean... flags) throws Exception {
        boolean updated = false;
        try {
            final String domainName = prop.getProperty("DOMAIN_NAME");
            final String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
            final String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
            final String defaultNamingContext = prop.getProperty("DEFAULT_NAMING_CONTEXT");
            final String authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
            final String skipAuthenticationUpdate = prop.getProperty("SKIP_AUTHENTICATION_UPDATE");
            final String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
            final String password = prop.getProperty("PASSWORD");
            final String statusMessage = prop.getProperty("STATUS_MESSAGE");
            final String guid = prop.getProperty("GUID");
            final Persistence persistence = DBHandler.getPersistenceObject(flags);
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
            if (guid != null) {
                criteria = criteria.and(getGuidBasedDomainCriteria(guid));
            }
            final DataObject dataObject = persistence.get(ADSDomainHandler.tableName, criteria);
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getFirstRow(ADSDomainHandler.tableName);
                final Long domainId = (Long)row.get("DOMAIN_ID");
                final Long forestId = (Long)row.get("FOREST_ID");
                Long credentialId = null;
                // With SKIP_AUTHENTICATION_UPDATE set to "true", the credential columns and the
                // forest's credential are left as they are. Otherwise IS_AUTHENTICATION_REQUIRED
                // must be non-null, since equalsIgnoreCase is called on it.
                if (!"true".equalsIgnoreCase(skipAuthenticationUpdate)) {
                    if (authenticationRequired.equalsIgnoreCase("true")) {
                        credentialId = getCredentialId(userName, password, domainName);
                    }
                    row.set("IS_AUTHENTICATION_REQUIRED", (Object)authenticationRequired);
                    // When authentication is not required, CREDENTIAL_ID is cleared here, and the
                    // forest's credential is cleared too.
                    row.set("CREDENTIAL_ID", (Object)credentialId);
                    updateCredentialsForForest(forestId, credentialId);
                }
                // Name and naming-context fields are overwritten only when supplied, but
                // STATUS_MESSAGE below is always written, so omitting it clears the stored
                // message.
                if (domainFlatName != null) {
                    row.set("DOMAIN_FLAT_NAME", (Object)domainFlatName);
                }
                if (domainDNSName != null) {
                    row.set("DOMAIN_DNS_NAME", (Object)domainDNSName);
                }
                if (defaultNamingContext != null) {
                    row.set("DEFAULT_NAMING_CONTEXT", (Object)defaultNamingContext);
                }
                if (guid != null) {
                    row.set("GUID", (Object)guid);
                }
                row.set("STATUS_MESSAGE", (Object)statusMessage);
                dataObject.updateRow(row);
                DBHandler.getPersistenceObject(flags).update(dataObject);
                // DOMAIN_CONTROLLER_LIST must be present. Without it this line throws after the
                // row update has already been saved, and the outer catch then makes the method
                // return false.
                final ArrayList dcList = (ArrayList)prop.get("DOMAIN_CONTROLLER_LIST");
                if (dcList.size() > 0) {
                    // Deleting and re-adding the controllers run in one transaction, so a failure
                    // in addDCs rolls back the delete. deleteDCList logs its own errors and does
                    // not throw them, so a failed delete does not cause a rollback.
                    final TransactionManager txn = DataAccess.getTransactionManager();
                    try {
                        txn.begin();
                        deleteDCList(domainId);
                        addDCs(dcList, domainId);
                        txn.commit();
                    }
                    catch (Exception e) {
                        ADSDomainHandler.LOGGER.log(Level.SEVERE, "Error in updating the DC List . Reason:", e);
                        txn.rollback();
                    }
                }
                else {
                    // An empty list is treated as "no change", so existing controller rows stay as
                    // they are.
                    ADSDomainHandler.LOGGER.log(Level.WARNING, "Error in updating the DC List . Reason : DC List is Empty");
                }
                updated = true;
            }
        }
        catch (Exception ex) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while updating domain details: ", ex);
        }
        return updated;
    }

    /**
     * Selects the rows picked by the name comparison together with a "true" default flag, sets
     * each of them to "false", and saves all of them in a single update call. Errors are logged
     * only.
     */
    private static void updateOtherDomainDefaultStatus(final String domainName, final boolean... flags) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 1);
            criteria = criteria.and(Column.getColumn(ADSDomainHandler.tableName, "IS_DEFAULT_DOMAIN"), (Object)"true", 0);
            final DataObject dataObject = DBHandler.getPersistenceObject(flags).get(ADSDomainHandler.tableName, criteria);
            final Iterator rows = dataObject.getRows(ADSDomainHandler.tableName);
            while (rows.hasNext()) {
                final Row row = (Row)rows.next();
                row.set("IS_DEFAULT_DOMAIN", (Object)"false");
                dataObject.updateRow(row);
            }
            DBHandler.getPersistenceObject(flags).update(dataObject);
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while updating other domain's default status: ", e);
        }
    }

    /**
     * Looks up all names in one query, then resolves each name in memory so the IDs follow the
     * input order. Names with no row are skipped, so the result can be shorter than the input.
     * Duplicate names give duplicate IDs, and IDs are returned as strings.
     */
    public static ArrayList getDomainIDList(final ArrayList domainNameList) throws Exception {
        final String tableName = "ADSDomainConfiguration";
        final Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object)domainNameList.toArray(new String[domainNameList.size()]), 8, false);
        final DataObject dObj = DBHandler.getPersistenceObject(new boolean[0]).get(tableName, crit);
        final ArrayList domainIDList = new ArrayList();
        if (!dObj.isEmpty()) {
            for (int i = 0; i < domainNameList.size(); ++i) {
                final String domainName = (String)domainNameList.get(i);
                final Row r = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object)domainName, 0, false));
                if (r != null) {
                    domainIDList.add(String.valueOf(r.get("DOMAIN_ID")));
                }
            }
        }
        return domainIDList;
    }

    /**
     * Returns one Properties object per row of any table and criteria, leaving out null columns
     * because Properties cannot hold null values; the list is empty when nothing matches.
     */
    public static ArrayList getList(final String tableName, final Criteria c) throws Exception {
        final ArrayList resultList = new ArrayList();
        final DataObject dataObj = DBHandler.getPersistenceObject(new boolean[0]).get(tableName, c);
        if (!dataObj.isEmpty()) {
            final Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row)it.next();
                final List columnNames = r.getColumns();
                final Properties p = new Properties();
                for (int i = 0; i < columnNames.size(); ++i) {
                    final String columnName = (String)columnNames.get(i);
                    if (r.get(columnName) != null) {
                        p.put(columnName, r.get(columnName));
                    }
                }
                resultList.add(p);
            }
        }
        return resultList;
    }

    public static void updateLDAPSSL(final JSONArray selectedDomains) {
        try {
            // A null array leaves every domain unchanged, while an empty array disables SSL on
            // every domain that has it enabled.
            if (selectedDomains != null) {
                final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, (Criteria)null);
                final Iterator<?> itr = dataObject.getRows(ADSDomainHandler.tableName, (Criteria)null);
                while (itr.hasNext()) {
                    final Row row = (Row)itr.next();
                    // Membership is tested against DOMAIN_DNS_NAME, so the array must hold DNS
                    // names, not flat or configured names.
                    final String domainName = (String)row.get("DOMAIN_DNS_NAME");
                    if (JSONUtil.hasObject(selectedDomains, domainName)) {
                        // Only rows whose flag actually changes are marked as updated; all changes
                        // are saved by the single update after the loop. A null
                        // IS_LDAP_SSL_ENABLED fails to unbox, and because the catch follows,
                        // nothing is saved.
                        if (!(boolean)row.get("IS_LDAP_SSL_ENABLED")) {
                            row.set("IS_LDAP_SSL_ENABLED", (Object)Boolean.TRUE);
                            dataObject.updateRow(row);
                        }
                    }
                    else {
                        if (!(boolean)row.get("IS_LDAP_SSL_ENABLED")) {
                            continue;
                        }
                        row.set("IS_LDAP_SSL_ENABLED", (Object)Boolean.FALSE);
                        dataObject.updateRow(row);
                    }
                }
                DBHandler.getPersistenceObject(new boolean[0]).update(dataObject);
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Error in setting LDAP SSL Value  ", e);
        }
    }

    /**
     * Sets the flag on the row with this exact DOMAIN_NAME, using the persistence chosen by the
     * flags. An unknown name or a failed write is logged and not thrown.
     */
    public static void updateLDAPSSL(final String domainName, final boolean value, final boolean... flags) {
        try {
            final Criteria crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
            final DataObject dataObject = DBHandler.getPersistenceObject(flags).get(ADSDomainHandler.tableName, crit);
            final Row r = dataObject.getRow(ADSDomainHandler.tableName);
            r.set("IS_LDAP_SSL_ENABLED", (Object)value);
            dataObject.updateRow(r);
            DBHandler.getPersistenceObject(flags).update(dataObject);
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "error in updating LDAP SSL Value ", e);
        }
    }

    public static boolean isLDAPSSLEnabled(final String domainName) {
        return isLDAPSSLEnabled(domainName, null);
    }

    /**
     * Returns false for a null name and for any failure, including a missing row or a null flag,
     * so "false" does not prove the domain exists.
     */
    public static boolean isLDAPSSLEnabled(final String domainName, final String guid) {
        boolean isSSLEnabled = false;
        try {
            if (domainName != null) {
                Criteria crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
                if (guid != null) {
                    final Criteria guidCrit = getGuidBasedDomainCriteria(guid);
                    crit = crit.and(guidCrit);
                }
                final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, crit);
                final Row row = dataObject.getFirstRow(ADSDomainHandler.tableName);
                isSSLEnabled = (boolean)row.get("IS_LDAP_SSL_ENABLED");
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Error Getting LDAPS STATUS", e);
        }
        return isSSLEnabled;
    }

    public static JSONArray getAllowedDomainsList(final String domainName) {
        final JSONArray domainList = new JSONArray();
        try {
            Criteria crit = null;
            // A null name or the application's own authentication domain name leaves the criteria
            // null, which returns every configured domain; any other name selects only rows with
            // that exact DOMAIN_NAME.
            if (domainName != null && !domainName.equals(ADSDomainHandler.ADS_AUTHENTICATION)) {
                crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), (Object)domainName, 0);
            }
            final DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(ADSDomainHandler.tableName, crit);
            final Iterator iterator = dataObject.getRows(ADSDomainHandler.tableName);
            while (iterator.hasNext()) {
                // Each row is copied column by column, so the result carries domain table columns
                // only, without credentials or controllers.
                final JSONObject domainDetails = new JSONObject();
                final Row domainRow = (Row)iterator.next();
                final List<String> columns = domainRow.getColumns();
                for (final String col : columns) {
                    domainDetails.put(col, domainRow.get(col));
                }
                domainList.put((Object)domainDetails);
            }
        }
        catch (Exception exp) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while getting allowed domains list", exp);
        }
        return domainList;
    }

    public static JSONArray getAllowedDomainsList() {
        return getAllowedDomainsList(null);
    }

    /**
     * Lists the DNS names of the domains visible to this login; a domain without a DNS name
     * contributes an empty string, since optString defaults to "".
     */
    public static ArrayList<String> getAllowedDomainList(final Long loginId) {
        final ArrayList<String> domainList = new ArrayList<String>();
        final JSONArray domainDetails = getAllDomainDetails(loginId);
        for (int i = 0; i < domainDetails.length(); ++i) {
            final JSONObject domainDetail = domainDetails.optJSONObject(i);
            domainList.add(domainDetail.optString("DOMAIN_DNS_NAME"));
        }
        return domainList;
    }

    public static Long getDomainId(final String domainName) {
        try {
            // optLong defaults to 0, so an unknown domain yields 0, not null. getDomainDetails
            // already logs and swallows its own errors.
            return getDomainDetails(domainName).optLong("DOMAIN_ID");
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Exception while retrieving Domain ID for Domain:" + domainName, e);
            return null;
        }
    }

    /**
     * Reads DOMAINNAME from the AAALOGIN row for this user. Returns null when no row exists; a
     * null DOMAINNAME makes toString throw, which is logged and also gives null.
     */
    public static String getDomainNameFromAAALogin(final long userId) {
        String domainName = null;
        try {
            final DataObject dataObject = CommonUtil.getPersistence().get("AAALOGIN", new Criteria(Column.getColumn("AAALOGIN", "USER_ID"), (Object)userId, 0));
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getFirstRow("AAALOGIN");
                domainName = row.get("DOMAINNAME").toString();
            }
        }
        catch (Exception e) {
            ADSDomainHandler.LOGGER.log(Level.SEVERE, "Error while fetching domain name from AAALOGIN for userId: " + userId, e);
        }
        return domainName;
    }
}
