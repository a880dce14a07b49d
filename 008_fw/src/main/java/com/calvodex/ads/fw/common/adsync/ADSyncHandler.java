/*
 * Runs one directory synchronization pass for a single domain and data sync id, and stores the
 * state that later passes need. `synchronizeData` fixes the order of steps. `processSyncSettings`
 * loads the retrieval method and the refresh intervals first, because `processDomainLevelInfo`
 * compares those intervals with the refresh times stored in ADSADSynchronization to set
 * `isFullSync` and `isOthersSync`. `processObjectLevelInfo` then uses those flags to choose which
 * ADSADSyncObjects rows to load into parallel per-object lists. Subclasses fill in the empty hook
 * methods and call `fetchData(int)`, which reads the saved cookie/USN state from ADSADSyncResults.
 * The static `update*` methods write the cookie/USN state, refresh times and audit rows back after
 * a run.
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

public class ADSyncHandler {
    private static Logger logger = Logger.getLogger(ADSyncHandler.class.getName());

    /**
     * Connection properties for the domain. This class reads DOMAIN_NAME, DOMAIN_ID,
     * PERFORM_FULL_SYNC, DEFAULT_NAMING_CONTEXT and FOREST_FUNCTIONAL_LEVEL from it.
     */
    public Properties domainDetails;

    /**
     * When non-null, only objects whose OBJECT_TYPE is in this array are loaded. It also turns
     * auditing off and skips the interval-based full/others decisions.
     */
    public String[] objectClass;

    /**
     * When true, neither the IS_ENABLED filter nor the full-refresh filter is applied when
     * selecting object rows.
     */
    public Boolean isForceFully;

    /**
     * When true, object rows are filtered by `domainId`, so each domain only syncs its own
     * configured objects.
     */
    public Boolean areObjectsDomainSpecific = true;

    /**
     * Starts as the caller's value. `processDomainLevelInfo` may switch it to true when the domain
     * is new or a full refresh is due; it never switches it back to false.
     */
    public Boolean isFullSync;

    public int dataSyncId;

    public HashMap<String, Properties> objectVsDomainDetails;

    /**
     * Reference time for every interval check in this run, captured once in the constructor.
     */
    public Long syncStartTime;

    public String method = "cookie";

    public String domainName = null;

    /**
     * Replaced in `synchronizeData`; it becomes null when DOMAIN_ID is absent, and that null
     * enables the interval checks in `processDomainLevelInfo`.
     */
    public Long domainId = -1L;

    /**
     * Value of SYNC_RETRIEVAL_METHOD; `fetchData(int)` passes it through unless it is BOTH and the
     * USN path is chosen.
     */
    public String syncRetrievalMethod = null;

    /**
     * Full refresh interval in milliseconds after `processSyncSettings`; -1 means interval-based
     * full sync is turned off.
     */
    public Long fullSyncInterval = 0L;

    public Long othersSyncInterval = 0L;

    /**
     * False when the stored full interval was 0. In that case a default of 7 units is used, and a
     * due full sync also has to hit the one o'clock window or have missed it.
     */
    public Boolean isFullSyncIntervalConfigured = true;

    /**
     * Same rule as the full-interval flag, but for other objects, which default to 1 unit.
     */
    public Boolean isOthersSyncIntervalConfigured = true;

    public Boolean isAuditEnabled = false;

    public String listenerImplClass = null;

    public ADSyncListener listener;

    /**
     * Key of the domain's ADSADSynchronization row; it stays 0 when no such row exists yet.
     */
    public Long adSyncId = 0L;

    public Long lastRefreshTime = 0L;

    /**
     * Set when the other-objects interval has elapsed; subclasses use it to decide whether to run
     * `startADSyncOtherObjects` work.
     */
    public Boolean isOthersSync = false;

    /**
     * True only when no ADSADSynchronization row existed. It makes `processObjectLevelInfo` use
     * IS_ENABLED instead of the full-refresh flag.
     */
    public Boolean isNewlyAddedDomain = false;

    /**
     * Parallel lists filled together, one entry per object row in priority order, so one index
     * identifies an object across all of them.
     */
    public ArrayList objectList;

    public ArrayList searchStrings;

    public ArrayList attributeList;

    public ArrayList baseDNList;

    public ArrayList searchPref;

    public ArrayList excludeSubTreeSearch;

    public ArrayList isFunctionalLevelBasedList;

    /**
     * Saved sync state of the object currently being fetched, as returned by `getADSyncResults`;
     * the two-argument `fetchData` reads it.
     */
    public Hashtable dirSyncDetails;

    /**
     * <HTML>
     * Constructs ADSyncHandler class which will fetch the delta sync data from AD
     *
     * </HTML>
     */
    public ADSyncHandler(Properties prop, String[] objectClass, boolean isForcefully,boolean isFullSync,boolean areObjectsDomainSpecific,int dataSyncId,HashMap<String, Properties> objectTypesDomainDetail){
        this.domainDetails = prop;
        this.objectClass = objectClass;
        this.isForceFully = isForcefully;
        this.isFullSync = isFullSync;
        this.areObjectsDomainSpecific = areObjectsDomainSpecific;
        this.dataSyncId = dataSyncId;
        this.objectVsDomainDetails = objectTypesDomainDetail;
        // Taken at construction rather than at the start of `synchronizeData`, so a delay between
        // the two shifts the interval comparisons.
        syncStartTime = System.currentTimeMillis();
    }

    /**
     * Controls the Synchronization process
     */
    public void synchronizeData()
    {
        try{
            domainName = (String) domainDetails.get("DOMAIN_NAME");
            // DOMAIN_ID may be stored as any type; its string form is parsed, so a non-numeric
            // value throws here and aborts the whole run through the catch below.
            domainId = domainDetails.get("DOMAIN_ID")==null?null:Long.valueOf(domainDetails.get("DOMAIN_ID").toString());

            // The settings must load first: the domain-level checks read the intervals and
            // configured flags set there, and the object query reads the flags set by the
            // domain-level checks.
            processSyncSettings();

            processDomainLevelInfo();
            processObjectLevelInfo();

            domainLevelInitialize();

            startADSync();
            startADSyncOtherObjects();
            postADSyncProcessor();
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception occured in synchronizeData() with exception:",e);
        }
    }

    /**
     * Processes Sync settings
     */
    public void processSyncSettings(){
        logger.info("Entered into processSyncSettings()...");
        Long fullSyncInterval = 0L;
        Long othersSyncInterval = 0L;
        try{
            // One settings row per data sync id is expected; only the first row is read.
            Criteria dataSyncIdCriteria = new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL);
            DataObject syncSettingsDataObject = CommonUtil.getPersistence().get("ADSADSyncSettings", dataSyncIdCriteria);
            Row row = syncSettingsDataObject.getFirstRow("ADSADSyncSettings");
            syncRetrievalMethod = (String)row.get("SYNC_RETRIEVAL_METHOD");
            logger.finer("syncRetrievalMethod:"+syncRetrievalMethod);
            fullSyncInterval = (Long)row.get("FULL_REFRESH_INTERVAL");
            // A stored 0 means no interval was configured: 7 is used in the row's unit, and the
            // flag sends the decision through the one o'clock rules. Example: 0 with DAYS becomes
            // 7 days, which is 604,800,000 ms.
            if(fullSyncInterval == 0) {
                fullSyncInterval = 7L;
                isFullSyncIntervalConfigured = false;
            }
            // -1 is kept unconverted so the domain-level check can recognise it as turned off.
            if(fullSyncInterval != -1){
                fullSyncInterval = getTimeIntervalInMillis(fullSyncInterval, (String)row.get("FULL_REFRESH_UNIT_OF_TIME"));
            }
            logger.finer("fullSyncInterval:"+fullSyncInterval);
            this.fullSyncInterval = fullSyncInterval;
            othersSyncInterval = (Long)row.get("OTHER_OBJ_REFRESH_INTERVAL");
            // The other-objects interval falls back to 1 unit, such as 1 DAYS = 86,400,000 ms,
            // under the same unconfigured rule.
            if(othersSyncInterval == 0) {
                othersSyncInterval = 1L;
                isOthersSyncIntervalConfigured = false;
            }
            if(othersSyncInterval != -1){
                othersSyncInterval = getTimeIntervalInMillis(othersSyncInterval, (String)row.get("OTHER_OBJ_UNIT_OF_TIME"));
            }
            logger.finer("othersSyncInterval:"+othersSyncInterval);
            this.othersSyncInterval = othersSyncInterval;
            isAuditEnabled = (Boolean)row.get("ENABLE_AUDIT");
            logger.finer("isAuditEnabled:"+isAuditEnabled);
            // Runs limited to explicit object classes are never audited, whatever the settings row
            // says.
            if(objectClass != null){
                isAuditEnabled = false;
            }
            listenerImplClass = (String)row.get("LISTENER_IMPL_CLASS_NAME");
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception occured in processSyncSettings() with Exception :", e);
        }
        logger.info("Finished processSyncSettings()...");
    }

    /**
     * Processes DomainLevel data information
     */
    public void processDomainLevelInfo(){
        logger.info("Entered into processDomainLevelInfo()...");
        try{
            // Only the exact text true, in any case, counts. A missing property gives false.
            boolean performFullSync =  "true".equalsIgnoreCase((String)domainDetails.get("PERFORM_FULL_SYNC"));
            Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            // The product adapter decides whether rows are keyed by domain id or by domain name.
            // The same choice is made in every method that touches ADSADSynchronization, so reads
            // and writes agree.
            if(useDomainIdForMapping()){
                criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), getDomainId(domainName), QueryConstants.EQUAL);
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
            DataObject synchronizationDataObject = CommonUtil.getPersistence().get("ADSADSynchronization", criteria);
            // A row exists once a previous run has stored refresh times for this domain and data
            // sync id.
            if(!synchronizationDataObject.isEmpty()){
                logger.finer("Syncronization table is not empty...");
                Row row = synchronizationDataObject.getFirstRow("ADSADSynchronization");
                adSyncId = (Long)row.get("AD_SYNC_ID");
                logger.finer("adSyncId:"+adSyncId);
                lastRefreshTime = (Long)row.get("DEFAULT_OBJS_REFRESHED_TIME");
                logger.finer("lastRefreshTime:"+lastRefreshTime);
                // Interval checks run only for unrestricted runs where DOMAIN_ID was missing or
                // PERFORM_FULL_SYNC is true; otherwise `isFullSync` keeps the caller's value.
                if(objectClass == null && (domainId == null || performFullSync)){
                    Long othersSyncTime = (Long) row.get("OTHER_OBJS_REFRESHED_TIME");
                    Long fullSyncTime = (Long) row.get("FULL_REFRESHED_TIME");
                    // Example: interval 7 days and last full refresh 8 days before
                    // `syncStartTime`, so 8 days is greater than 7 and a full sync is due.
                    if(fullSyncInterval != -1 && (syncStartTime - fullSyncTime > fullSyncInterval)) {
                        // A configured interval triggers as soon as it has elapsed. The default
                        // interval triggers only within ten minutes of 1 AM, or once the 1 AM slot
                        // after the due time has passed.
                        if(isFullSyncIntervalConfigured || (!isFullSyncIntervalConfigured && (isOneOClock(syncStartTime)||isOneOClockSkipped(fullSyncTime, fullSyncInterval, syncStartTime)))){
                            logger.log(Level.INFO,  " Last updation time of deleted objects is more than a given interval");
                            isFullSync = true;
                        }
                    }
                    // Same decision for other objects, using OTHER_OBJS_REFRESHED_TIME and
                    // `othersSyncInterval`.
                    if(othersSyncInterval != -1 && (syncStartTime - othersSyncTime > othersSyncInterval)) {
                        if(isOthersSyncIntervalConfigured || (!isOthersSyncIntervalConfigured && (isOneOClock(syncStartTime)||isOneOClockSkipped(othersSyncTime, othersSyncInterval, syncStartTime)))){
                            logger.log(Level.INFO,  " Last updation time of other objects is more than a given interval");
                            isOthersSync = true;
                        }
                    }
                }
            }else{
                // No stored row: the domain has never been synced under this data sync id, so
                // every enabled object gets a full sync.
                logger.log(Level.INFO, " Full Sync of domain "+ domainName+ " objects for the first time");
                isFullSync = true;
                isNewlyAddedDomain = true;
            }
        }catch (DataAccessException e){
            logger.log(Level.SEVERE,"Exception occured in processDomainLevelInfo() with Exception :", e);
        }
        logger.info("Finished processDomainLevelInfo()...");
    }

    /**
     * Processes Object Level data
     */
    public void processObjectLevelInfo(){
        logger.info("Entered into processObjectLevelInfo()...");
        try {
            // New lists on each call keep the parallel lists the same length and aligned.
            objectList = new ArrayList();
            searchStrings = new ArrayList();
            attributeList = new ArrayList();
            baseDNList = new ArrayList();
            searchPref = new ArrayList();
            excludeSubTreeSearch = new ArrayList();
            isFunctionalLevelBasedList = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));
            // Ascending PRIORITY_ID, so list index 0 is the highest-priority object.
            SortColumn sortColumn = new SortColumn("ADSADSyncObjects", "PRIORITY_ID", true);
            query.addSortColumn(sortColumn);
            Criteria crit = null;
            // Filter choice: a scheduled full sync of a known domain takes only objects marked for
            // full refresh. Any other unforced run takes objects with IS_ENABLED set. A forced run
            // skips both flags.
            if(isFullSync && !isForceFully && !isNewlyAddedDomain){
                crit = new Criteria(Column.getColumn("ADSADSyncObjects", "IS_FULL_REFRESEH_ENABLED"), true, QueryConstants.EQUAL);
            }else if(!isForceFully){
                crit = new Criteria(Column.getColumn("ADSADSyncObjects", "IS_ENABLED"), true, QueryConstants.EQUAL);
            }
            if(objectClass!=null) {
                // The criteria may still be null here when the run is forced, so the object-type
                // filter can be the first condition.
                if(crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectClass, QueryConstants.IN);
                }else{
                    crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectClass, QueryConstants.IN));
                }
            }
            if(areObjectsDomainSpecific){
                if(crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                }else{
                    crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                }
            }
            // With a forced run, no object classes and objects not domain-specific, the criteria
            // stays null and every object row is loaded.
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // With no matching rows the lists stay empty, and subclasses that loop over them do
            // nothing.
            if(dataObject.isEmpty()){
                logger.log(Level.INFO, " ADSADSyncObjects entries are missing");
                return;
            }
            Iterator iterator = dataObject.getRows("ADSADSyncObjects");
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                Long objectId = ((Long)row.get("OBJECT_ID"));
                // One extra query per object collects its LDAP attribute names; an object without
                // attribute rows gets an empty list.
                Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                DataObject attributesDataObject = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
                ArrayList objectAttrib = new ArrayList();
                if(!attributesDataObject.isEmpty()){
                    Iterator attributesIterator = attributesDataObject.getRows("ADSADSyncObjAttributes");
                    while(attributesIterator.hasNext()){
                        Row attributeRow = (Row)attributesIterator.next();
                        objectAttrib.add((String)attributeRow.get("ATTRIB_LDAP_NAME"));
                    }
                }
                String objType = (String)row.get("OBJECT_TYPE");
                objectList.add(objType);
                String searchString = (String)row.get("SEARCH_STRING");
                // Object types prefixed custom_ get a presence clause added for each of their
                // non-standard attributes.
                if(objType.startsWith("custom_")){
                    searchStrings.add(formCustomSearchString(searchString, objectId));
                }else{
                    searchStrings.add(searchString);
                }
                // Objects without their own base DN are searched from the domain's default naming
                // context.
                Object baseDN = row.get("BASE_DN");
                if(baseDN != null)
                    baseDNList.add((String)baseDN);
                else
                    baseDNList.add((String)domainDetails.get("DEFAULT_NAMING_CONTEXT"));
                // Each row adds exactly one entry to every list, so indexes stay aligned even when
                // a value is null.
                searchPref.add((Long) row.get("SEARCH_PREFERENCE"));
                excludeSubTreeSearch.add((Boolean) row.get("EXCLUDE_SUBTREE_SEARCH"));
                isFunctionalLevelBasedList.add((Boolean) row.get("IS_FUNCTIONAL_LEVEL_BASED"));
                attributeList.add(objectAttrib);
            }
            logger.finer("objectList:"+objectList);
            logger.finer("searchStrings:"+searchStrings);
            logger.finer("attributeList:"+attributeList);
            logger.finer("baseDNList:"+baseDNList);
            logger.finer("searchPref:"+searchPref);
            logger.finer("isFunctionalLevelBasedList:"+isFunctionalLevelBasedList);
        }catch(DataAccessException e){
            logger.log(Level.SEVERE,"Exception occured in processObjectLevelInfo() with Exception :", e);
        }
        logger.info("Finished processObjectLevelInfo()...");
    }

    /**
     * Initialize Domain level data and calculations
     */
    public void domainLevelInitialize(){
    }

    /**
     * Starts the synchronization of the configured objects; overridden by subclasses.
     */
    public void startADSync() throws Exception {
    }

    public void startADSyncOtherObjects() throws Exception{
    }

    public void postADSyncProcessor() throws Exception{
    }

    /**
     * This method is used to fetch data from Active Directory
     * @param objectIndex
     */
    public void fetchData(int objectIndex) throws Exception{
        // State is looked up by the domain's sync id plus the object's type and base DN at the
        // same index.
        dirSyncDetails = getADSyncResults(adSyncId, (String)objectList.get(objectIndex), (String)baseDNList.get(objectIndex));
        logger.finer("dirSyncDetails:"+dirSyncDetails);
        // With BOTH configured, objects flagged as functional-level based use USN on a Windows
        // 2000 forest. Every other case passes the configured method unchanged.
        if(syncRetrievalMethod.equalsIgnoreCase("BOTH") && (Boolean)isFunctionalLevelBasedList.get(objectIndex)==true && isForestFuntionLevel2000(domainDetails))
            fetchData(objectIndex, "USN");
        else
            fetchData(objectIndex, syncRetrievalMethod);
    }

    /**
     * Gets the stored sync state (cookie, USN, DC names) of the object type
     * @param adSyncId
     * @param objectType
     * @param baseDN
     * @return Hash
     */
    public static Hashtable getADSyncResults(Long adSyncId, String objectType, String baseDN){
        // On a database error the table comes back without IS_FULL_SYNC.
        Hashtable hash = new Hashtable();
        try {
            boolean isFullSync = false;
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "AD_SYNC_ID"), adSyncId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDN, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncResults", crit);
            // Each key is set only when its column holds a value, so callers test for null before
            // using it.
            if(!obj.isEmpty()){
                Row row = obj.getFirstRow("ADSADSyncResults");
                if(row.get("COOKIE_VALUE") != null){
                    String cookieStr = (String)row.get("COOKIE_VALUE");
                    // The cookie is stored as text made by `Arrays.toString`. Brackets and spaces
                    // are stripped, then the text is split on commas. Example: "[1, -2, 3]"
                    // becomes 1,-2,3 and then the int array {1, -2, 3}.
                    String[] cookieItems = cookieStr.replaceAll("\\[", "").replaceAll("\\ ", "").replaceAll("\\]","").split(",");
                    int[] tempCookie = new int[cookieItems.length];
                    for(int i=0; i<cookieItems.length; i++)
                        tempCookie[i] = Integer.parseInt(cookieItems[i]);
                    hash.put("COOKIE", tempCookie);
                }
                if(row.get("COOKIE_DC_NAME") != null)
                    hash.put("COOKIE_DC_NAME", row.get("COOKIE_DC_NAME"));
                if(row.get("USN_DC_NAME") != null) {
                    hash.put("USN_DC_NAME", row.get("USN_DC_NAME"));
                }
                if(row.get("USN_VALUE") != null) {
                    hash.put("USN_VALUE", row.get("USN_VALUE"));
                }
                hash.put("LAST_METHOD_USED", row.get("LAST_METHOD_USED"));
                if(row.get("INVOCATION_ID") != null)
                    hash.put("INVOCATION_ID", row.get("INVOCATION_ID"));
            }
            else
                isFullSync = true;
            hash.put("IS_FULL_SYNC", isFullSync);
        }catch (DataAccessException e){
            logger.log(Level.SEVERE,"Exception occured in getADSyncResults() with Exception :",e);
        }
        return hash;
    }

    /**
     * Method to fetch data
     * @param objectIndex
     * @param syncMethod
     */
    public void fetchData(int objectIndex, String syncMethod) throws Exception{
        // A local copy, so the per-object decision below does not change the run-level flag used
        // for the other objects.
        boolean isFullSync = this.isFullSync;
        // Defaults passed to the hook on a full sync: no cookie, USN 0, no DC names, cookie
        // method.
        String method="cookie", dcNameCookie = null, dcNameUSN = null, invocationId = null;
        Long highestUSN = 0L;
        int[] cookie = null;
        // Stored state is read only for delta runs; a full run ignores any saved cookie or USN.
        if(!isFullSync){
            logger.finer("Going to be delta sync...");
            if(dirSyncDetails.get("COOKIE")!=null){
                cookie = (int[])dirSyncDetails.get("COOKIE");
                logger.finer("cookie:"+cookie);
            }
            if(dirSyncDetails.get("INVOCATION_ID")!=null){
                invocationId = (String)dirSyncDetails.get("INVOCATION_ID");
                logger.finer("invocationId:"+invocationId);
            }
            if(dirSyncDetails.get("USN_VALUE")!=null){
                highestUSN = (Long)dirSyncDetails.get("USN_VALUE");
                logger.finer("highestUSN:"+highestUSN);
            }
            if(dirSyncDetails.get("LAST_METHOD_USED")!=null){
                method = (String)dirSyncDetails.get("LAST_METHOD_USED");
                logger.finer("method:"+method);
            }
            if(dirSyncDetails.get("COOKIE_DC_NAME")!=null){
                dcNameCookie = (String)dirSyncDetails.get("COOKIE_DC_NAME");
                logger.finer("dcNameCookie:"+dcNameCookie);
            }
            if(dirSyncDetails.get("USN_DC_NAME")!=null){
                dcNameUSN = (String)dirSyncDetails.get("USN_DC_NAME");
                logger.finer("dcNameUSN:"+dcNameUSN);
            }
            // The object's stored IS_FULL_SYNC can turn this delta run into a full one, for
            // example for an object type that has never been saved.
            isFullSync = (Boolean)dirSyncDetails.get("IS_FULL_SYNC");
        }
        //Method to fetch data
        fetchData(objectIndex,syncMethod,isFullSync,cookie,dcNameCookie,invocationId,method,highestUSN,dcNameUSN);
    }

    /**
     * Method to fetch data
     * @param objectIndex
     * @param syncMethod
     * @param isFullSync
     * @param cookie
     * @param dcNameCookie
     * @param invocationId
     * @param method
     * @param highestUSN
     * @param dcNameUSN
     * @throws Exception
     */
    public void fetchData(int objectIndex, String syncMethod, Boolean isFullSync, int[] cookie, String dcNameCookie,String invocationId,String method, Long highestUSN, String dcNameUSN) throws Exception{
    }

    /**
     * <HTML>
     * Used to store the cookie, USN and DC name of the object type in the ADSADSyncResults table<br>
     * </HTML>
     */
    public static void updateADSyncResults(String domainName, String type, String baseDn, Properties prop, boolean isFullSync, int dataSyncId) throws Exception{
        Long currentTime = System.currentTimeMillis();
        // `prop` carries METHOD, DC_NAME, COOKIE (an int array), INVOCATION_ID and HIGHTEST_USN (a
        // numeric string).
        String method = (String)prop.get("METHOD");
        Long usnValue=0L;
        Long adSyncId = 0L;
        Long lastFullRefreshTime = 0L;
        boolean isUpdate = true;

        // A USN that is absent leaves `usnValue` at 0, and 0 means the stored USN is not
        // overwritten.
        if(prop.get("HIGHTEST_USN")!=null)
            usnValue = Long.parseLong((String)prop.get("HIGHTEST_USN"));

        Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        if(useDomainIdForMapping()){
            c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID" ), getDomainId(domainName), QueryConstants.EQUAL);
        }
        c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
        List<String> tableList = new ArrayList<String>();
        tableList.add("ADSADSynchronization");
        tableList.add("ADSADSyncResults");
        // Both tables are left-joined, so the synchronization row comes back even when this domain
        // has no result rows yet.
        boolean[] isLeftJoins = new boolean[tableList.size()];
        Arrays.fill(isLeftJoins, Boolean.TRUE);
        //Query The Synchronization Table
        DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
        Row row = null;
        //Check for EMPTY Condition
        if(dataObj.isEmpty()){//If Synchronization Table Is Empty Create a New Row.
            row = new Row("ADSADSynchronization");
            if(useDomainIdForMapping()){
                row.set("DOMAIN_ID", getDomainId(domainName));
            }
            row.set("DOMAIN_NAME", domainName);
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            row.set("FULL_REFRESHED_TIME", currentTime);
            row.set("DATA_SYNC_ID", Integer.valueOf(dataSyncId));
            row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            dataObj.addRow(row);
        }else {
            //Get The Existing Value
            row = dataObj.getFirstRow("ADSADSynchronization");
            adSyncId = (Long)row.get("AD_SYNC_ID");
            lastFullRefreshTime = (Long)row.get("FULL_REFRESHED_TIME");
        }
        Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), type, QueryConstants.EQUAL);
        // A null base DN matches result rows by object type alone, and the base DN column is then
        // left unset.
        if(baseDn != null)
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn, QueryConstants.EQUAL));
        Iterator it = dataObj.getRows("ADSADSyncResults", crit);
        Row r = null;
        // No matching result row means a new one is added; otherwise the existing row is updated
        // in place.
        if(!it.hasNext()){
            r = new Row("ADSADSyncResults");
            isUpdate = false;
        }else{
            r = (Row)it.next();
        }
        // `adSyncId` stays 0 only when the synchronization row was created above, so the id is
        // read from that new row.
        if(adSyncId == 0L)
            r.set("AD_SYNC_ID", row.get("AD_SYNC_ID"));
        else
            r.set("AD_SYNC_ID", adSyncId);
        r.set("OBJECT_TYPE", type);
        r.set("LAST_METHOD_USED", method);
        // The DC name goes to the cookie column when the method is cookie (in any case), and to
        // the USN column for any other method.
        if(method.equalsIgnoreCase("cookie"))
            r.set("COOKIE_DC_NAME", prop.get("DC_NAME"));
        else
            r.set("USN_DC_NAME", prop.get("DC_NAME"));
        if(usnValue != 0)
            r.set("USN_VALUE", usnValue);
        if(baseDn != null)
            r.set("BASE_DN", baseDn);
        // Stored with `Arrays.toString`, the format `getADSyncResults` parses back. Example: {1,
        // -2, 3} is stored as "[1, -2, 3]".
        if(prop.get("COOKIE") != null){
            int[] temp = (int[])(int[])prop.get("COOKIE");
            String resultCookie = Arrays.toString(temp);
            r.set("COOKIE_VALUE", resultCookie);
        }
        if(prop.get("INVOCATION_ID") != null)
            r.set("INVOCATION_ID", (String)prop.get("INVOCATION_ID"));
        // On a full sync the row gets now. Otherwise it keeps the domain's last full refresh time,
        // which is 0 when the synchronization row was just created.
        r.set("FULL_REFRESHED_TIME", isFullSync?currentTime:lastFullRefreshTime);
        //Check for Update
        if(isUpdate)
            dataObj.updateRow(r);
        else
            dataObj.addRow(r);
        // One update writes the new or changed synchronization row and the result row together.
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Used to update the refresh times of domain after successfull execution
     * @param domainName
     * @param isFullSync
     * @param isOthersSync
     * @param dataSyncId
     */
    public static void updateADSyncDetails(String domainName, boolean isFullSync, boolean isOthersSync, int dataSyncId) throws Exception{
        Long currentTime = System.currentTimeMillis();
        Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        if(useDomainIdForMapping()){
            Long domainId = getDomainId(domainName);
            c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        }
        c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
        // With no row yet, one is added with all three times set to now, whatever the flags say.
        if(dataObj.isEmpty()){
            Row row = new Row("ADSADSynchronization");
            row.set("DOMAIN_NAME", domainName);
            if(useDomainIdForMapping()){
                row.set("DOMAIN_ID", getDomainId(domainName));
            }
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            row.set("FULL_REFRESHED_TIME", currentTime);
            row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            row.set("DATA_SYNC_ID", dataSyncId);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }else{
            Row row = dataObj.getFirstRow("ADSADSynchronization");
            Long lastFullRefreshTime = (Long)row.get("FULL_REFRESHED_TIME");
            // The default-objects time advances on every successful run. The full and
            // other-objects times advance only when those syncs ran, which drives the next
            // interval check.
            row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
            if(isFullSync)
                row.set("FULL_REFRESHED_TIME", currentTime);
            if(isOthersSync)
                row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
    }

    /**
     * <HTML>
     * used for updating the audit details after each sync<br>
     *
     * @param domainName
     * @param startTime
     * @param isFullSync
     * @param isOthersSync
     * @param method
     * @param isSuccessful
     * @param errorMessage
     * </HTML>
     */
    public static void updateAuditDetails(String domainName, Long startTime, boolean isFullSync, boolean isOthersSync, String method, boolean isSuccessful,String errorMessage) throws Exception{
        // Starts from an empty data object, so the only row added is this run's audit record.
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ADSADSyncAudit");
        if(useDomainIdForMapping()){
            r.set("DOMAIN_ID" , getDomainId(domainName));
        }
        r.set("DOMAIN_NAME" , domainName);
        // The caller's start time and the current time are stored as SQL timestamps, so they bound
        // the run.
        r.set("SYNC_START_TIME" , new java.sql.Timestamp(startTime));        
        r.set("SYNC_END_TIME" , new java.sql.Timestamp(System.currentTimeMillis()));
        r.set("LAST_METHOD_USED", method);
        r.set("IS_FULL_SYNC", isFullSync);
        r.set("IS_OTHER_OBJS_SYNC", isOthersSync);
        // Any failure is recorded as FAILURE; the error text is stored only when given.
        if(isSuccessful)
            r.set("STATUS_MESSAGE", "SUCCESS");
        else
            r.set("STATUS_MESSAGE", "FAILURE");
        if(errorMessage != null)
        	r.set("ERROR_MESSAGE", errorMessage);
        dataObj.addRow(r);
        // 30 days back from now: 30*24*60*60*1000 = 2,592,000,000 ms. The L suffix keeps this in
        // long arithmetic, because the value is above the int maximum of 2,147,483,647.
        Timestamp limit = new java.sql.Timestamp((System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L)));
        Criteria c = new Criteria(Column.getColumn("ADSADSyncAudit", "SYNC_END_TIME"), limit, QueryConstants.EQUAL);
        dataObj.deleteRows("ADSADSyncAudit", c);
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Converts a count in the named unit to milliseconds using long arithmetic; the unit must be
     * non-null. Example: 2 HOURS gives 2*60*60*1000 = 7,200,000. An unknown unit returns the count
     * unchanged, so it is treated as milliseconds.
     */
    public static Long getTimeIntervalInMillis(Long interval, String unit){
        if(unit.equalsIgnoreCase("DAYS"))
            interval = interval * 24 * 60 * 60 * 1000;
        else if(unit.equalsIgnoreCase("HOURS"))
            interval = interval * 60 * 60 * 1000;
        else if(unit.equalsIgnoreCase("MINUTES"))
            interval = interval * 60 * 1000;
        else if(unit.equalsIgnoreCase("SECONDS"))
            interval = interval * 1000;
        return interval;
    }

    /**<HTML>
     * The method to check whether the given time is within ten minutes of one o'clock today<br>
     *
     * @param currentTime
     *
     */
    public static boolean isOneOClock(Long currentTime){
        boolean isOneOClock = false;
        // A calendar for today in the default time zone, set to exactly 01:00:00.000. Only today's
        // 1 AM is compared, never a neighbouring day's.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long diff = currentTime - c.getTimeInMillis();
        // Ten minutes on either side counts. Example: 00:55 gives a difference of -5 minutes and
        // returns true; 01:15 gives +15 minutes and returns false.
        if(Math.abs(diff) < 10*60*1000){
            isOneOClock = true;
        }
        return isOneOClock;
    }

    /**
     * <HTML>
     * The method to check if the scheduled sync should be executed after the configured interval, </br>
     * irrespective of exact time
     *</HTML>
     *
     */
    public static boolean isOneOClockSkipped(Long lastTime, Long interval, Long currentTime){
        boolean isOneOClockSkipped = false;
        Calendar c = Calendar.getInstance();
        // Finds the 1 AM that follows the due time by a calendar day. Example: last run day 1 at
        // 13:00 with a 7-day interval is due day 8 at 13:00. Adding a day gives day 9 at 13:00,
        // and truncating gives day 9 at 01:00. Any run after that returns true.
        c.setTimeInMillis(lastTime+interval+24*60*60*1000);
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if(currentTime > c.getTimeInMillis()){
            logger.log(Level.INFO, "One o'clock sync is skipped");
            isOneOClockSkipped = true;
        }
        return isOneOClockSkipped;
    }

    /**
     * <HTML>
     * The method to form the custom attribute search string for getting the Delta Syn data<br>
     *
     * @param searchString
     * @param objectId
     *</HTML>
     */
    public static String formCustomSearchString(String searchString, Long objectId) throws DataAccessException {
        StringBuffer stringBuffer = new StringBuffer(searchString);
        // Standard attributes that never get a presence clause; only attributes outside this list
        // extend the filter.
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
        Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), list.toArray(), QueryConstants.NOT_IN));
        DataObject obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
        if(!obj.isEmpty()){
            Iterator iterator = obj.getRows("ADSADSyncObjAttributes");
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                String ldapName = (String)row.get("ATTRIB_LDAP_NAME");
                String attrQueryString = String.format("(%s=*)", ldapName);
                // Each attribute clause is inserted one character before the end of the growing
                // string, so for a filter ending in "))" it lands just before the outer closing
                // parenthesis. Example: "(&(a=b))" with ldapName "x" becomes "(&(a=b)(x=*))". The offset
                // is computed from the current buffer length, so later clauses go after earlier
                // ones.
                stringBuffer.insert(stringBuffer.length()-1, attrQueryString);
                searchString = stringBuffer.toString();
            }
        }
        // With no extra attributes, the search string is returned unchanged.
        return searchString;
    }

    public static boolean isForestFuntionLevel2000(Properties prop){
        try{
            // A missing FOREST_FUNCTIONAL_LEVEL makes the comparison throw on null. The catch
            // turns that into false, so such forests take the configured method.
            String forestFunctionalLevel = (String)prop.get("FOREST_FUNCTIONAL_LEVEL");
            if(forestFunctionalLevel.equalsIgnoreCase("Windows 2000"))
                return true;
            else
                return false;
        }catch(Exception e){
            logger.log(Level.FINE, "while forest functional level exception occured"+e.getMessage());
            return false;
        }
    }

    /**
     * Deletes domain related informations from database
     * @param domainName
     */
    public static void deleteDomainData(String domainName) {
        try{
            // Rows are matched by domain name only, even where other methods key by domain id.
            // Failures are logged, not thrown.
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
            c = new Criteria(Column.getColumn("ADSADSyncAudit", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured in deleteDomainData with exception:", e);
        }
    }

    public static boolean useDomainIdForMapping(){
        try{
            // The product adapter decides; any failure to reach it means rows are matched by
            // domain name.
            return ObjectFactory.getInstance().getProductAdapter().useDomainIdForMappingADSyncTables();
        }catch (Exception e){
            logger.log(Level.INFO, "", e);
            return false;
        }
    }

    public static long getDomainId(String domainName){
        // Resolves the id from the domain's stored details by name. This is the value used when
        // rows are keyed by domain id.
        Long domainId = ADSDomainHandler.getDomainDetails(String.valueOf(domainName)).getLong("DOMAIN_ID");
        return domainId;
    }

}
