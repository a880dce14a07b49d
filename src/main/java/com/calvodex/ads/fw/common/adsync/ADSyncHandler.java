/*
 * Drives a directory sync run for one domain and keeps its records in the persistence tables
 * ADSADSyncSettings, ADSADSynchronization, ADSADSyncObjects, ADSADSyncObjAttributes,
 * ADSADSyncResults and ADSADSyncAudit. synchronizeData reads the settings row. It then uses the
 * stored refresh times to decide whether this run is a full sync and whether other objects are
 * due, and builds parallel per-object lists (type, search filter, attributes, base DN,
 * preferences) before calling the run hooks, which are empty here. For each object, fetchData
 * loads the stored cookie or USN state into dirSyncDetails and hands it to the nine-argument
 * fetchData, also empty here. The static update methods write the new cookie or USN state, refresh
 * times and audit rows back, matching rows by domain name or, when the product adapter says so, by
 * domain ID.
 */
package com.calvodex.ads.fw.common.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncListener;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public fields carry state between the steps of synchronizeData; each step reads what earlier
 * steps set, so the steps must run in the order synchronizeData uses.
 */
public class ADSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSyncHandler.class.getName());
    /**
     * Domain description read by key: DOMAIN_NAME, DOMAIN_ID, PERFORM_FULL_SYNC,
     * DEFAULT_NAMING_CONTEXT and FOREST_FUNCTIONAL_LEVEL.
     */
    public Properties domainDetails;
    /**
     * Object types to sync; null means all configured types. When set, it filters the object
     * query, turns audit off and skips the interval-based full and others checks.
     */
    public String[] objectClass;
    /**
     * When true, processObjectLevelInfo ignores the IS_ENABLED and IS_FULL_REFRESEH_ENABLED flags.
     */
    public Boolean isForceFully;
    public Boolean areObjectsDomainSpecific = true;
    /**
     * Starts as the caller's request and may be switched on by processDomainLevelInfo;
     * fetchData(int, String) copies it for each object.
     */
    public Boolean isFullSync;
    public int dataSyncId;
    public HashMap<String, Properties> objectVsDomainDetails;
    /**
     * Set once in the seven-argument constructor and used as the current time in every interval
     * check, so a long run is always compared against its start.
     */
    public Long syncStartTime;
    public String method = "cookie";
    public String domainName = null;
    /**
     * Replaced in synchronizeData by DOMAIN_ID from domainDetails, or by null when that key is
     * absent; a null makes the lookups resolve the ID from the name.
     */
    public Long domainId = -1L;
    public String syncRetrievalMethod = null;
    /**
     * Both intervals hold milliseconds after processSyncSettings; -1 means that interval is
     * switched off.
     */
    public Long fullSyncInterval = 0L;
    public Long othersSyncInterval = 0L;
    /**
     * False when the stored interval was 0 and a default was used; a sync that is due then also
     * waits for the 1 AM window.
     */
    public Boolean isFullSyncIntervalConfigured = true;
    public Boolean isOthersSyncIntervalConfigured = true;
    public Boolean isAuditEnabled = false;
    public String listenerImplClass = null;
    public ADSyncListener listener;
    /**
     * Key of this domain's ADSADSynchronization row, or 0 when none exists yet; it keys the lookup
     * in ADSADSyncResults.
     */
    public Long adSyncId = 0L;
    public Long lastRefreshTime = 0L;
    public Boolean isOthersSync = false;
    public Boolean isNewlyAddedDomain = false;
    /**
     * objectList through isFunctionalLevelBasedList are parallel: the entries at one index all
     * describe the same object row, and callers pass that index to getSyncMethod and fetchData.
     */
    public ArrayList objectList;
    public ArrayList searchStrings;
    public ArrayList attributeList;
    public ArrayList baseDNList;
    public ArrayList searchPref;
    public ArrayList excludeSubTreeSearch;
    public ArrayList isFunctionalLevelBasedList;
    /**
     * Stored sync state for the object being fetched; written by fetchData(int) and read by
     * fetchData(int, String).
     */
    public Hashtable dirSyncDetails;

    /**
     * Leaves every settings field unset; synchronizeData needs domainDetails and the other
     * constructor values to be assigned first.
     */
    public ADSyncHandler() {
    }

    public ADSyncHandler(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync, boolean areObjectsDomainSpecific, int dataSyncId, HashMap<String, Properties> objectTypesDomainDetail) {
        this.domainDetails = prop;
        this.objectClass = objectClass;
        this.isForceFully = isForcefully;
        this.isFullSync = isFullSync;
        this.areObjectsDomainSpecific = areObjectsDomainSpecific;
        this.dataSyncId = dataSyncId;
        this.objectVsDomainDetails = objectTypesDomainDetail;
        syncStartTime = System.currentTimeMillis();
    }

    /**
     * Runs the steps in a fixed order: the settings give the intervals, the domain step uses them
     * to choose full or others sync, and the object step's filter depends on that choice. Any
     * exception that escapes a step is logged here and the later steps are skipped.
     */
    public void synchronizeData() {
        try {
            domainName = (String) domainDetails.get("DOMAIN_NAME");
            domainId = domainDetails.get("DOMAIN_ID") == null ? null : Long.valueOf(domainDetails.get("DOMAIN_ID").toString());
            processSyncSettings();
            processDomainLevelInfo();
            processObjectLevelInfo();
            domainLevelInitialize();
            startADSync();
            startADSyncOtherObjects();
            postADSyncProcessor();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in synchronizeData() with exception:", e);
        }
    }

    /**
     * Reads the settings row for dataSyncId. If no row exists or a read fails, the exception is
     * logged and the fields keep their defaults; the locals shadow the fields until they are
     * copied at the end.
     */
    public void processSyncSettings() {
        LOGGER.info("Entered into processSyncSettings()...");
        Long fullSyncInterval = 0L;
        Long othersSyncInterval = 0L;
        try {
            Criteria dataSyncIdCriteria = new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL);
            DataObject syncSettingsDataObject = CommonUtil.getPersistence().get("ADSADSyncSettings", dataSyncIdCriteria);
            Row row = syncSettingsDataObject.getFirstRow("ADSADSyncSettings");

            syncRetrievalMethod = (String) row.get("SYNC_RETRIEVAL_METHOD");
            LOGGER.log(Level.FINER, "syncRetrievalMethod:{0}", syncRetrievalMethod);

            fullSyncInterval = (Long) row.get("FULL_REFRESH_INTERVAL");

            // A stored 0 means not configured: 7 is used in the stored unit, and the flag makes
            // the domain step wait for the 1 AM window. For example, 7 with unit DAYS becomes
            // 604,800,000 ms.
            if (fullSyncInterval == 0) {
                fullSyncInterval = 7L;
                isFullSyncIntervalConfigured = false;
            }

            // A -1 switches interval-based full sync off and is kept as -1, which
            // processDomainLevelInfo checks for.
            if (fullSyncInterval != -1) {
                fullSyncInterval = getTimeIntervalInMillis(fullSyncInterval, (String) row.get("FULL_REFRESH_UNIT_OF_TIME"));
            }
            LOGGER.log(Level.FINER, "fullSyncInterval:{0}", fullSyncInterval);
            this.fullSyncInterval = fullSyncInterval;

            othersSyncInterval = (Long) row.get("OTHER_OBJ_REFRESH_INTERVAL");

            // Same rule for other objects, with a default of 1 unit.
            if (othersSyncInterval == 0) {
                othersSyncInterval = 1L;
                isOthersSyncIntervalConfigured = false;
            }

            if (othersSyncInterval != -1) {
                othersSyncInterval = getTimeIntervalInMillis(othersSyncInterval, (String) row.get("OTHER_OBJ_UNIT_OF_TIME"));
            }
            LOGGER.log(Level.FINER, "othersSyncInterval:{0}", othersSyncInterval);
            this.othersSyncInterval = othersSyncInterval;

            isAuditEnabled = (Boolean) row.get("ENABLE_AUDIT");
            LOGGER.log(Level.FINER, "isAuditEnabled:{0}", isAuditEnabled);
            // no audit when only specific object classes are synced
            if (objectClass != null) {
                isAuditEnabled = false;
            }

            listenerImplClass = (String) row.get("LISTENER_IMPL_CLASS_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in processSyncSettings() with Exception :", e);
        }
        LOGGER.info("Finished processSyncSettings()...");
    }

    /**
     * Finds this domain's ADSADSynchronization row for dataSyncId and decides the kind of run.
     * With no row the domain is new: full sync is forced and isNewlyAddedDomain is set. Only
     * DataAccessException is caught here; other exceptions reach synchronizeData.
     */
    public void processDomainLevelInfo() {
        LOGGER.info("Entered into processDomainLevelInfo()...");
        try {
            boolean performFullSync = "true".equalsIgnoreCase((String) domainDetails.get("PERFORM_FULL_SYNC"));
            Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            // Mapping by ID replaces the name criterion; when no ID is at hand, it is resolved
            // from the name.
            if (useDomainIdForMapping()) {
                if (domainId != null) {
                    criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                } else {
                    criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), getDomainId(domainName), QueryConstants.EQUAL);
                }
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
            DataObject synchronizationDataObject = CommonUtil.getPersistence().get("ADSADSynchronization", criteria);

            if (!synchronizationDataObject.isEmpty()) {
                LOGGER.log(Level.FINER, "Syncronization table is not empty...");
                Row row = synchronizationDataObject.getFirstRow("ADSADSynchronization");
                adSyncId = (Long) row.get("AD_SYNC_ID");
                LOGGER.log(Level.FINER, "adSyncId:{0}", adSyncId);
                lastRefreshTime = (Long) row.get("DEFAULT_OBJS_REFRESHED_TIME");
                LOGGER.log(Level.FINER, "lastRefreshTime:{0}", lastRefreshTime);
                // The interval checks run only for an all-types run, and only when the caller gave
                // no domain ID or set PERFORM_FULL_SYNC to true; otherwise the flags stay as
                // passed in.
                if (objectClass == null
                        && (domainId == null || performFullSync)) {
                    Long othersSyncTime = (Long) row.get("OTHER_OBJS_REFRESHED_TIME");
                    Long fullSyncTime = (Long) row.get("FULL_REFRESHED_TIME");

                    // The inner test reduces to: interval configured, or now near 1 AM, or the 1
                    // AM slot already missed. Example: default 7-day interval, last full sync at
                    // 09:00 eight days ago, run starting at 01:05. Elapsed time exceeds
                    // 604,800,000 ms and isOneOClock is true, so this becomes a full sync.
                    if (fullSyncInterval != -1 && (syncStartTime - fullSyncTime) > fullSyncInterval) {
                        // If the given time interval is reached
                        if (isFullSyncIntervalConfigured
                                || !isFullSyncIntervalConfigured
                                && (isOneOClock(syncStartTime) || isOneOClockSkipped(fullSyncTime, fullSyncInterval, syncStartTime))) {
                            LOGGER.log(Level.INFO, " Last updation time of deleted objects is more than a given interval");
                            isFullSync = true; // full sync
                        }
                    }

                    // Same test for other objects, against OTHER_OBJS_REFRESHED_TIME, and it sets
                    // isOthersSync.
                    if (othersSyncInterval != -1 && (syncStartTime - othersSyncTime) > othersSyncInterval) {
                        // If the given time interval is reached
                        if (isOthersSyncIntervalConfigured
                                || !isOthersSyncIntervalConfigured
                                && (isOneOClock(syncStartTime) || isOneOClockSkipped(othersSyncTime, othersSyncInterval, syncStartTime))) {
                            LOGGER.log(Level.INFO, " Last updation time of other objects is more than a given interval");
                            isOthersSync = true; // other objs sync
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, " Full Sync of domain  {0} objects for the first time", new Object[]{domainId});
                isFullSync = true;

                isNewlyAddedDomain = true;
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occured in processDomainLevelInfo() with Exception :", e);
        }
        LOGGER.info("Finished processDomainLevelInfo()...");
    }

    /**
     * Rebuilds the parallel object lists from ADSADSyncObjects ordered on PRIORITY_ID, one entry
     * per row, so earlier contents are dropped. If no row matches, it returns with the lists
     * empty.
     */
    public void processObjectLevelInfo() {
        LOGGER.info("Entered into processObjectLevelInfo()...");
        try {
            objectList = new ArrayList();
            searchStrings = new ArrayList();
            attributeList = new ArrayList();
            baseDNList = new ArrayList();
            searchPref = new ArrayList();
            excludeSubTreeSearch = new ArrayList();
            isFunctionalLevelBasedList = new ArrayList();

        /*
         * selecting details from OBJECT table based on configured priority
         */
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));
            SortColumn sortColumn = new SortColumn("ADSADSyncObjects", "PRIORITY_ID", true);
            query.addSortColumn(sortColumn);

            Criteria crit = null;
            // Filter choice: a scheduled full sync of a known domain takes rows with full refresh
            // enabled, any other unforced run takes enabled rows, and a forced run ignores both
            // flags. A new domain, whose run is full, still uses IS_ENABLED.
            if (isFullSync && !isForceFully && !isNewlyAddedDomain) {
                crit = new Criteria(Column.getColumn("ADSADSyncObjects", "IS_FULL_REFRESEH_ENABLED"), true, QueryConstants.EQUAL);
            } else if (!isForceFully) {
                crit = new Criteria(Column.getColumn("ADSADSyncObjects", "IS_ENABLED"), true, QueryConstants.EQUAL);
            }

            // The type list and then the domain ID are ANDed onto whatever filter exists so far.
            if (objectClass != null) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectClass, QueryConstants.IN);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectClass, QueryConstants.IN));
                }
            }

            if (areObjectsDomainSpecific) {
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                }
            }

            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                LOGGER.log(Level.INFO, " ADSADSyncObjects entries are missing");
                return;
            }
            Iterator iterator = dataObject.getRows("ADSADSyncObjects");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long objectId = (Long) row.get("OBJECT_ID");
                Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                // One query per object fetches its attribute LDAP names; an object with none gets
                // an empty list at its index.
                DataObject attributesDataObject = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
                ArrayList objectAttrib = new ArrayList();
                if (!attributesDataObject.isEmpty()) {
                    Iterator attributesIterator = attributesDataObject.getRows("ADSADSyncObjAttributes");
                    while (attributesIterator.hasNext()) {
                        Row attributeRow = (Row) attributesIterator.next();
                        objectAttrib.add((String) attributeRow.get("ATTRIB_LDAP_NAME"));
                    }
                }
                String objType = (String) row.get("OBJECT_TYPE");
                objectList.add(objType);
                String searchString = (String) row.get("SEARCH_STRING");
                // Types starting with custom_ get presence filters for their attributes added by
                // formCustomSearchString.
                if (objType.startsWith("custom_")) {
                    searchStrings.add(formCustomSearchString(searchString, objectId));
                } else {
                    searchStrings.add(searchString);
                }
                // An object without its own base DN is searched from the domain's
                // DEFAULT_NAMING_CONTEXT, and that same value keys its stored results in
                // fetchData(int).
                Object baseDN = row.get("BASE_DN");
                if (baseDN != null) {
                    baseDNList.add((String) baseDN);
                } else {
                    baseDNList.add((String) domainDetails.get("DEFAULT_NAMING_CONTEXT"));
                }
                /*
                 * get search preference and add to the list
                 */
                searchPref.add((Long) row.get("SEARCH_PREFERENCE"));

                /*
                 * get EXCLUDE_SUBTREE_SEARCH and add to the list
                 */
                excludeSubTreeSearch.add((Boolean) row.get("EXCLUDE_SUBTREE_SEARCH"));

                /*
                 *
                 * Get isFunctionalLevelBased attribute and add into list for sync method fetching based on forest functional level
                 *
                 */
                isFunctionalLevelBasedList.add((Boolean) row.get("IS_FUNCTIONAL_LEVEL_BASED"));
                // Added last, but still once per row, so indexes stay aligned across all seven
                // lists.
                attributeList.add(objectAttrib);
            }
            LOGGER.log(Level.FINER, "objectList:{0}, searchStrings:{1}, attributeList:{2}, baseDNList:{3}, searchPref:{4}, isFunctionalLevelBasedList:{5}",
                    new Object[]{objectList, searchStrings, attributeList, baseDNList, searchPref, isFunctionalLevelBasedList});
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occured in processObjectLevelInfo() with Exception :", e);
        }
        LOGGER.info("Finished processObjectLevelInfo()...");
    }

    /**
     * synchronizeData calls the hooks in this order: domainLevelInitialize, startADSync,
     * startADSyncOtherObjects, postADSyncProcessor. All four are empty in this class.
     */
    public void domainLevelInitialize() {
    }

    public void startADSync() throws Exception {
    }

    public void startADSyncOtherObjects() throws Exception {
    }

    public void postADSyncProcessor() throws Exception {
    }

    /**
     * Returns "USN" only when the configured method is BOTH, the object at objectIndex is flagged
     * as functional-level based and the forest level is Windows 2000. Otherwise it returns the
     * configured value, BOTH included. Needs processSyncSettings to have set syncRetrievalMethod.
     */
    public String getSyncMethod(int objectIndex) {
        /*
         * changing the sync retrieval method based on forest functional level
         */
        return syncRetrievalMethod.equalsIgnoreCase("BOTH")
                && ((Boolean) isFunctionalLevelBasedList.get(objectIndex))
                && isForestFuntionLevel2000(domainDetails) ? "USN" : syncRetrievalMethod;
    }

    /**
     * Loads the stored state for this object's type and base DN into dirSyncDetails before the
     * two-argument overload reads it, so the order of these calls is required.
     */
    public void fetchData(int objectIndex) throws Exception {

        dirSyncDetails = getADSyncResults(adSyncId, (String) objectList.get(objectIndex), (String) baseDNList.get(objectIndex));
        LOGGER.log(Level.FINER, "dirSyncDetails:{0}", dirSyncDetails);
        fetchData(objectIndex, getSyncMethod(objectIndex));
    }

    /**
     * Reads the ADSADSyncResults row for the sync ID, type and base DN into a table: COOKIE as
     * int[], the DC names, USN_VALUE, INVOCATION_ID, LAST_METHOD_USED, and IS_FULL_SYNC, which is
     * true only when no row exists. Optional columns that are null are left out, as a Hashtable
     * cannot hold null values.
     */
    public static Hashtable getADSyncResults(Long adSyncId, String objectType, String baseDN) {
        Hashtable hash = new Hashtable();
        try {
            boolean isFullSync = false;
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "AD_SYNC_ID"), adSyncId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDN, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncResults", crit);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("ADSADSyncResults");
                if (row.get("COOKIE_VALUE") != null) {
                    String cookieStr = (String) row.get("COOKIE_VALUE");
                    // The cookie is stored as Arrays.toString text: "[12, -3, 40]" loses its
                    // brackets and spaces to become "12,-3,40" and parses to {12, -3, 40}.
                    String[] cookieItems = cookieStr.replaceAll("\\[", "").replaceAll("\\ ", "").replaceAll("\\]", "").split(",");
                    int[] tempCookie = new int[cookieItems.length];
                    for (int i = 0; i < cookieItems.length; i++) {
                        tempCookie[i] = Integer.parseInt(cookieItems[i]);
                    }
                    hash.put("COOKIE", tempCookie);
                }
                if (row.get("COOKIE_DC_NAME") != null) {
                    hash.put("COOKIE_DC_NAME", row.get("COOKIE_DC_NAME"));
                }
                if (row.get("USN_DC_NAME") != null) {
                    hash.put("USN_DC_NAME", row.get("USN_DC_NAME"));
                }
                if (row.get("USN_VALUE") != null) {
                    hash.put("USN_VALUE", row.get("USN_VALUE"));
                }
                hash.put("LAST_METHOD_USED", row.get("LAST_METHOD_USED"));
                if (row.get("INVOCATION_ID") != null) {
                    hash.put("INVOCATION_ID", row.get("INVOCATION_ID"));
                }
            } else {
                isFullSync = true;
            }
            hash.put("IS_FULL_SYNC", isFullSync);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occured in getADSyncResults() with Exception :", e);
        }
        return hash;
    }

    /**
     * For a full run all stored state is ignored and the defaults (method cookie, USN 0, nulls)
     * are passed on. For a delta run each stored value replaces its default, and the stored
     * IS_FULL_SYNC wins, so an object that has never been synced gets a full fetch even inside a
     * delta run.
     */
    public void fetchData(int objectIndex, String syncMethod) throws Exception {
        // Copying the run-level flag lets the per-object override below leave this.isFullSync
        // unchanged for later objects.
        boolean isFullSync = this.isFullSync;
        String method = "cookie";
        Long highestUSN = 0L;
        int[] cookie = null;
        String dcNameCookie = null;
        String dcNameUSN = null;
        String invocationId = null;
        if (!isFullSync) {
            LOGGER.log(Level.FINER, "Going to be delta sync...");
            if (dirSyncDetails.get("COOKIE") != null) {
                cookie = (int[]) dirSyncDetails.get("COOKIE");
                LOGGER.log(Level.FINER, "cookie:{0}", cookie);
            }
            if (dirSyncDetails.get("INVOCATION_ID") != null) {
                invocationId = (String) dirSyncDetails.get("INVOCATION_ID");
                LOGGER.log(Level.FINER, "invocationId:{0}", invocationId);
            }
            if (dirSyncDetails.get("USN_VALUE") != null) {
                highestUSN = (Long) dirSyncDetails.get("USN_VALUE");
                LOGGER.log(Level.FINER, "highestUSN:{0}", highestUSN);
            }
            if (dirSyncDetails.get("LAST_METHOD_USED") != null) {
                method = (String) dirSyncDetails.get("LAST_METHOD_USED");
                LOGGER.log(Level.FINER, "method:{0}", method);
            }
            if (dirSyncDetails.get("COOKIE_DC_NAME") != null) {
                dcNameCookie = (String) dirSyncDetails.get("COOKIE_DC_NAME");
                LOGGER.log(Level.FINER, "dcNameCookie:{0}", dcNameCookie);
            }
            if (dirSyncDetails.get("USN_DC_NAME") != null) {
                dcNameUSN = (String) dirSyncDetails.get("USN_DC_NAME");
                LOGGER.log(Level.FINER, "dcNameUSN:{0}", dcNameUSN);
            }
            isFullSync = (Boolean) dirSyncDetails.get("IS_FULL_SYNC");
        }

        fetchData(objectIndex, syncMethod, isFullSync, cookie, dcNameCookie, invocationId, method, highestUSN, dcNameUSN);
    }

    /**
     * Empty here; receives the resolved method plus the stored cookie, invocation ID, last method,
     * highest USN and DC names.
     */
    public void fetchData(int objectIndex, String syncMethod, Boolean isFullSync, int[] cookie, String dcNameCookie, String invocationId, String method, Long highestUSN, String dcNameUSN) throws Exception {
    }

    /**
     * Passes a null domain ID, so with ID mapping the ID is resolved from the name.
     */
    public static void updateADSyncResults(String domainName, String type, String baseDn, Properties prop, boolean isFullSync, int dataSyncId) throws Exception {
        updateADSyncResults(null, domainName, type, baseDn, prop, isFullSync, dataSyncId);
    }

    /**
     * Saves one object's sync state from prop: METHOD, HIGHTEST_USN as a decimal string, DC_NAME,
     * COOKIE as int[] and INVOCATION_ID. The domain row and its result rows are read in one
     * left-joined query. A missing domain row is created with every refresh time set to now, the
     * result row for the type and base DN is updated or added, and everything is written in one
     * update.
     */
    public static void updateADSyncResults(Long domainId, String domainName, String type, String baseDn, Properties prop, boolean isFullSync, int dataSyncId) throws Exception {
        Long currentTime = System.currentTimeMillis();
        String method = (String) prop.get("METHOD");
        Long usnValue = 0L;
        Long adSyncId = 0L;
        Long lastFullRefreshTime = 0L;
        boolean isUpdate = true;
        if (prop.get("HIGHTEST_USN") != null) {
            usnValue = Long.parseLong((String) prop.get("HIGHTEST_USN"));
        }
        Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        if (useDomainIdForMapping()) {
            if (domainId != null) {
                c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            } else {
                c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), getDomainId(domainName), QueryConstants.EQUAL);
            }
        }
        c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
        List<String> tableList = new ArrayList<String>();
        tableList.add("ADSADSynchronization");
        tableList.add("ADSADSyncResults");
        boolean[] isLeftJoins = new boolean[tableList.size()];
        Arrays.fill(isLeftJoins, true);
        DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
        Row row = null;
        if (dataObj.isEmpty()) {
            row = new Row("ADSADSynchronization");
            if (useDomainIdForMapping()) {
                if (domainId != null) {
                    row.set("DOMAIN_ID", domainId);
                } else {
                    row.set("DOMAIN_ID", getDomainId(domainName));
                }
            }
            row.set("DOMAIN_NAME", domainName);
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            row.set("FULL_REFRESHED_TIME", currentTime);
            row.set("DATA_SYNC_ID", dataSyncId);

            row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            dataObj.addRow(row);
        } else {
            row = dataObj.getFirstRow("ADSADSynchronization");
            adSyncId = (Long) row.get("AD_SYNC_ID");
            lastFullRefreshTime = (Long) row.get("FULL_REFRESHED_TIME");
        }
        Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), type, QueryConstants.EQUAL);
        if (baseDn != null) {
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn, QueryConstants.EQUAL));
        }
        // Picks the result row for this type from the joined data; with no base DN the match is by
        // type alone, and the first match is used.
        Iterator it = dataObj.getRows("ADSADSyncResults", crit);
        Row r = null;
        if (!it.hasNext()) {
            r = new Row("ADSADSyncResults");
            isUpdate = false;
        } else {
            r = (Row) it.next();
        }
        // For a domain row created above, adSyncId is still 0, so the result row takes whatever
        // AD_SYNC_ID the new row holds, which links the two rows.
        if (adSyncId == 0) {
            r.set("AD_SYNC_ID", row.get("AD_SYNC_ID"));
        } else {
            r.set("AD_SYNC_ID", adSyncId);
        }
        r.set("OBJECT_TYPE", type);
        r.set("LAST_METHOD_USED", method);
        // The DC name goes to the column of the method used; the other method's DC name keeps its
        // stored value.
        if (method.equalsIgnoreCase("cookie")) {
            r.set("COOKIE_DC_NAME", prop.get("DC_NAME"));
        } else {
            r.set("USN_DC_NAME", prop.get("DC_NAME"));
        }
        // A USN of 0, which includes an absent HIGHTEST_USN, leaves the stored USN_VALUE as it
        // was.
        if (usnValue != 0) {
            r.set("USN_VALUE", usnValue);
        }
        if (baseDn != null) {
            r.set("BASE_DN", baseDn);
        }
        if (prop.get("COOKIE") != null) {
            int[] temp = (int[]) prop.get("COOKIE");
            // Stored as Arrays.toString text, the form that getADSyncResults parses back.
            String resultCookie = Arrays.toString(temp);
            r.set("COOKIE_VALUE", resultCookie);
        }
        if (prop.get("INVOCATION_ID") != null) {
            r.set("INVOCATION_ID", (String) prop.get("INVOCATION_ID"));
        }

        // A delta run copies the domain row's FULL_REFRESHED_TIME, which is 0 for a domain row
        // created in this call.
        r.set("FULL_REFRESHED_TIME", isFullSync ? currentTime : lastFullRefreshTime);
        if (isUpdate) {
            dataObj.updateRow(r);
        } else {
            dataObj.addRow(r);
        }
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Stamps the domain's refresh times after a run: DEFAULT_OBJS_REFRESHED_TIME always,
     * FULL_REFRESHED_TIME only for a full sync, OTHER_OBJS_REFRESHED_TIME only for an others sync.
     * A missing row is created with all three set to now. With ID mapping, the ID is always
     * resolved from the name.
     */
    public static void updateADSyncDetails(String domainName, boolean isFullSync, boolean isOthersSync, int dataSyncId) throws Exception {

        Long currentTime = System.currentTimeMillis();
        Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        if (useDomainIdForMapping()) {
            Long domainId = getDomainId(domainName);
            c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        }

        c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
        if (dataObj.isEmpty()) {

            Row row = new Row("ADSADSynchronization");
            row.set("DOMAIN_NAME", domainName);
            if (useDomainIdForMapping()) {
                row.set("DOMAIN_ID", getDomainId(domainName));
            }
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            row.set("FULL_REFRESHED_TIME", currentTime);
            row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            row.set("DATA_SYNC_ID", dataSyncId);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);

        } else {
            Row row = dataObj.getFirstRow("ADSADSynchronization");
            Long lastFullRefreshTime = (Long) row.get("FULL_REFRESHED_TIME");
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            if (isFullSync) {
                row.set("FULL_REFRESHED_TIME", currentTime);
            }
            if (isOthersSync) {
                row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            }
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
    }

    /**
     * Adds one audit row for a run, with STATUS_MESSAGE set to SUCCESS or FAILURE and the start
     * and end as timestamps. In the same update it applies a delete of audit rows whose end time
     * is more than 30 days old.
     */
    public static void updateAuditDetails(String domainName, Long startTime, boolean isFullSync, boolean isOthersSync, String method, boolean isSuccessful, String errorMessage) throws Exception {

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ADSADSyncAudit");
        if (useDomainIdForMapping()) {
            r.set("DOMAIN_ID", getDomainId(domainName));
        }
        r.set("DOMAIN_NAME", domainName);
        r.set("SYNC_START_TIME", new Timestamp(startTime));
        r.set("SYNC_END_TIME", new Timestamp(System.currentTimeMillis()));
        r.set("LAST_METHOD_USED", method);
        r.set("IS_FULL_SYNC", isFullSync);
        r.set("IS_OTHER_OBJS_SYNC", isOthersSync);
        if (isSuccessful) {
            r.set("STATUS_MESSAGE", "SUCCESS");
        } else {
            r.set("STATUS_MESSAGE", "FAILURE");
        }
        if (errorMessage != null) {
            r.set("ERROR_MESSAGE", errorMessage);
        }
        dataObj.addRow(r);
        // 30*24*60*60 is 2,592,000 as an int, and multiplying by 1000L gives 2,592,000,000 as a
        // long. Done in int, the result would pass the int maximum of 2,147,483,647 and wrap.
        Timestamp limit = new Timestamp(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L); // 30 days
        Criteria c = new Criteria(Column.getColumn("ADSADSyncAudit", "SYNC_END_TIME"), limit, QueryConstants.LESS_THAN);
        dataObj.deleteRows("ADSADSyncAudit", c);
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Converts an interval in DAYS, HOURS, MINUTES or SECONDS (in any case) to milliseconds; any
     * other unit returns the value unchanged. The multiplications are done in long because
     * interval is a Long, so 30 DAYS gives 2,592,000,000 without overflow.
     */
    public static Long getTimeIntervalInMillis(Long interval, String unit) {
        if (unit.equalsIgnoreCase("DAYS")) {
            interval = interval * 24 * 60 * 60 * 1000;
        } else if (unit.equalsIgnoreCase("HOURS")) {
            interval = interval * 60 * 60 * 1000;
        } else if (unit.equalsIgnoreCase("MINUTES")) {
            interval = interval * 60 * 1000;
        } else if (unit.equalsIgnoreCase("SECONDS")) {
            interval = interval * 1000;
        }
        return interval;
    }

    /**
     * True when currentTime is strictly within 10 minutes (600,000 ms) either side of 1:00 AM
     * today in the default time zone. For example, 00:55 gives a difference of -300,000 ms and
     * returns true, while exactly 01:10 gives 600,000 and returns false.
     */
    public static boolean isOneOClock(Long currentTime) {
        boolean isOneOClock = false;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long diff = currentTime - c.getTimeInMillis();
        if (Math.abs(diff) < 10 * 60 * 1000) {
            isOneOClock = true;
        }
        return isOneOClock;
    }

    /**
     * Finds the 1 AM slot for a sync due at lastTime + interval: one day is added and the time is
     * set to 1:00 on that date, and the slot counts as missed once currentTime is past it.
     * Example: last sync Monday 09:00 with a 7-day interval is due next Monday 09:00, giving a
     * slot of Tuesday 01:00, so a run at Tuesday 03:00 returns true.
     */
    public static boolean isOneOClockSkipped(Long lastTime, Long interval, Long currentTime) {
        boolean isOneOClockSkipped = false;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastTime + interval + 24 * 60 * 60 * 1000);
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (currentTime > c.getTimeInMillis()) {
            LOGGER.log(Level.INFO, "One o'clock sync is skipped");
            isOneOClockSkipped = true;
        }
        return isOneOClockSkipped;
    }

    /**
     * Adds a presence filter (attr=*) to the search string for each attribute stored for objectId
     * that is not in the list below. With no such attribute, the input string is returned
     * unchanged.
     */
    public static String formCustomSearchString(String searchString, Long objectId) throws DataAccessException {
        StringBuffer stringBuffer = new StringBuffer(searchString);
        ArrayList<String> list = new ArrayList<String>();
        list.add("isRecycled");
        list.add("distinguishedName");
        list.add("objectGUID");
        list.add("isDeleted");
        list.add("countryCode");
        list.add("name");
        list.add("lDAPDisplayName");
        list.add("parentGUID");
        list.add("ou");
        list.add("objectSid");
        list.add("lastKnownParent");

        // attributes in the list above are not added as presence filters
        Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), list.toArray(), QueryConstants.NOT_IN));
        DataObject obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
        if (!obj.isEmpty()) {
            Iterator iterator = obj.getRows("ADSADSyncObjAttributes");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String ldapName = (String) row.get("ATTRIB_LDAP_NAME");
                String attrQueryString = String.format("(%s=*)", ldapName);
                // Inserts each presence filter one character before the end of the current
                // string, which is just inside the outer closing parenthesis of a search string
                // ending in "))". For example, "(&(objectClass=x))" with attribute "a" becomes
                // "(&(objectClass=x)(a=*))". The offset is taken from the grown buffer, so later
                // clauses go after earlier ones.
                stringBuffer.insert(stringBuffer.length() - 1, attrQueryString);
                searchString = stringBuffer.toString();
            }
        }
        return searchString;
    }

    /**
     * True only when FOREST_FUNCTIONAL_LEVEL equals "Windows 2000", ignoring case. A missing value
     * throws inside the try and is logged at FINE, so it also gives false.
     */
    public static boolean isForestFuntionLevel2000(Properties prop) {
        try {
            String forestFunctionalLevel = (String) prop.get("FOREST_FUNCTIONAL_LEVEL");
            if (!forestFunctionalLevel.equalsIgnoreCase("Windows 2000")) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "while forest functional level exception occured {0}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Removes the domain's ADSADSynchronization and ADSADSyncAudit rows, always matching by
     * DOMAIN_NAME even when ID mapping is on; a failure is logged and not rethrown.
     */
    public static void deleteDomainData(String domainName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
            c = new Criteria(Column.getColumn("ADSADSyncAudit", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in deleteDomainData with exception:", e);
        }
    }

    /**
     * Asks the product adapter whether the sync tables are keyed by DOMAIN_ID; if that call
     * throws, the answer is false and rows are matched by DOMAIN_NAME.
     */
    public static boolean useDomainIdForMapping() {
        try {
            return ObjectFactory.getInstance().getProductAdapter().useDomainIdForMappingADSyncTables();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting details from ADSyncTables", e);
        }
        return false;
    }

    /**
     * Looks the ID up from the domain details by name; String.valueOf turns a null name into the
     * text "null".
     */
    public static long getDomainId(String domainName) {
        Long domainId = ADSDomainHandler.getDomainDetails(String.valueOf(domainName)).getLong("DOMAIN_ID");
        return domainId;
    }
}
