/*
 * Runs one directory sync for a single configured sync object in a domain and records how far it
 * got. synchronizeData reads the sync settings and the previous sync record from the database,
 * builds parallel per-object-type search lists sorted by priority, creates the configured
 * ADSyncInterface implementation, and calls fetchData once per object type. fetchData replays
 * stored cookie or USN state, loaded by getADSyncResults, into doSync, which tries the cookie
 * path, the USN path or both, and falls back to a full sync when that state is missing or
 * unusable. Successful results are written back by updateADSyncResults and updateADSyncDetails,
 * which both lock ADSyncHandler.obj so their read-modify-write steps on the same tables do not
 * interleave. Progress goes to ADSyncStatusUpdater as status 1 at the start, 2 on any caught
 * failure or when no objects are configured, and 3 after completion.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Holds only static methods and loggers, so all per-sync state travels through method arguments
 * and the Properties and Hashtable objects passed between them.
 */
public class ADReportSyncHandler {

    private static Logger logger           = Logger.getLogger(ADReportSyncHandler.class.getName());
    /**
     * Named logger that receives the per-object start, error and completion lines, kept apart from
     * the class logger.
     */
    protected static Logger adSyncLogger     = Logger.getLogger("ADSyncLogger");

    static {

        // Runs once when the class is loaded; any exception is printed and swallowed so that
        // loading the class never fails because of this check.
        try {
            ADSyncHandler.checkCookieSupportable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never throws an Exception: every failure ends in status 2. prop must hold DOMAIN_NAME, and
     * also DEFAULT_NAMING_CONTEXT when a sync object has no BASE_DN. otherPropertiesHash may be
     * null; the keys read from it are IS_FULL_SYNC, SKIP_DELETE_PREVIOUS_SYNC,
     * SKIP_UPDATE_SYNC_RESULTS and BASE_DN_OVERRIDE.
     */
    public static void synchronizeData(Properties prop, Long objectID, Integer dataSyncId, Long regID, Hashtable otherPropertiesHash) {

        String domainName = null;
        try {
            // Read before anything that can fail, so the catch block can still report status 2
            // against the right domain.
            domainName = (String) prop.get("DOMAIN_NAME");
            ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, Integer.valueOf(1));
            Long domainId = prop.get("DOMAIN_ID") == null ? null : Long.valueOf((String) prop.get("DOMAIN_ID"));
            Hashtable hash = new Hashtable();
            Boolean isNewlyAddedDomain = false;
            Boolean isSuccessful = true;
            String className = null;
            String syncRetrievalMethod = null;
            Boolean fullSyncOnDcChange = false;
            Boolean fullSyncInNonBusinessHour = false;
            String method = "cookie";
            Long adSyncId = 0L;
            Long startTime = System.currentTimeMillis();
            Boolean isFullSync = false;
            Properties resultprop = null;
            Criteria dataSyncIdCriteria = new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncId, 0);
            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncSettings", dataSyncIdCriteria);
            // If no settings row exists for dataSyncId, the reads below fail and the outer catch
            // reports status 2.
            Row row = obj.getFirstRow("ADSADSyncSettings");
            syncRetrievalMethod = (String) row.get("SYNC_RETRIEVAL_METHOD");
            fullSyncOnDcChange = (Boolean) row.get("FULL_SYNC_ON_DC_CHANGE");
            fullSyncInNonBusinessHour = (Boolean) row.get("FULL_SYNC_IN_NON_BUSINESS_HOUR");
            className = (String) row.get("LISTENER_IMPL_CLASS_NAME");
            hash.put("FULL_SYNC_ON_DC_CHANGE", fullSyncOnDcChange);
            hash.put("FULL_SYNC_IN_NON_BUSINESS_HOUR", fullSyncInNonBusinessHour);
            hash.put("CLASS_NAME", className);
            // A stored interval of 0 becomes 30 of the configured unit before conversion; a null
            // value would fail when unboxed and end in status 2.
            Long fullSyncInterval = (Long) row.get("FULL_REFRESH_INTERVAL");
            if (fullSyncInterval == 0) {
                fullSyncInterval = 30L;
            }
            // Converted to milliseconds because fetchData compares it directly with the elapsed
            // milliseconds since the last full refresh.
            fullSyncInterval = ADSyncHandler.getTimeIntervalInMillis(fullSyncInterval, (String) row.get("FULL_REFRESH_UNIT_OF_TIME"));
            hash.put("FULL_REFRESH_INTERVAL", fullSyncInterval);
            // Finds the previous run for this domain, object and data sync id; its refresh times
            // drive the full-sync decision in fetchData, and its absence marks the domain as newly
            // added and forces a full sync.
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectID, 0));
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
            if (!dataObj.isEmpty()) {
                Row r = (Row) dataObj.getFirstRow("ADSADSynchronization");
                adSyncId = (Long) r.get("AD_SYNC_ID");
                Long lastRefreshTime = (Long) r.get("DEFAULT_OBJS_REFRESHED_TIME");
                hash.put("AD_SYNC_ID", adSyncId);
                hash.put("LAST_REFRESH_TIME", lastRefreshTime);
                hash.put("LAST_FULL_REFRESH_TIME", (Long) r.get("FULL_REFRESHED_TIME"));
            } else {
                isFullSync = true;
                isNewlyAddedDomain = true;
            }

            hash.put("IS_FULL_SYNC", isFullSync);
            // A caller-supplied IS_FULL_SYNC replaces the computed one. If it asks for an
            // incremental run on a new domain, fetchData still ends up doing a full sync, because
            // getADSyncResults then returns only its placeholder entry with IS_FULL_SYNC true.
            if (otherPropertiesHash != null && otherPropertiesHash.containsKey("IS_FULL_SYNC")) {
                hash.put("IS_FULL_SYNC", otherPropertiesHash.get("IS_FULL_SYNC"));
            }
            // Only the presence of these two keys matters; their values are ignored and TRUE is
            // stored.
            if (otherPropertiesHash != null && otherPropertiesHash.containsKey("SKIP_DELETE_PREVIOUS_SYNC")) {
                hash.put("SKIP_DELETE_PREVIOUS_SYNC", Boolean.TRUE);
            }
            if (otherPropertiesHash != null && otherPropertiesHash.containsKey("SKIP_UPDATE_SYNC_RESULTS")) {
                hash.put("SKIP_UPDATE_SYNC_RESULTS", Boolean.TRUE);
            }
             hash.put("CLASS_NAME", className);
            // The configured class name is trimmed and loaded by reflection; it needs a public
            // no-argument constructor and must implement ADSyncInterface, or the cast fails and
            // the run ends in status 2.
            Class classToInvoke = Class.forName(className.trim());

            // One listener is shared by every object type in this run, so its isSyncSuccess state,
            // checked in fetchData, covers all earlier calls too.
            ADSyncListener listener = new ADSyncListener();
            ADSyncInterface adsync = (ADSyncInterface) classToInvoke.newInstance();
            // These six lists are parallel: index i of each describes the i-th sync object in
            // priority order, so they must always be added to together.
            ArrayList objectList = new ArrayList();
            ArrayList searchStrings = new ArrayList();
            ArrayList attributeList = new ArrayList();
            ArrayList baseDNList = new ArrayList();
            ArrayList searchPref = new ArrayList();
            ArrayList isFunctionalLevelBasedList = new ArrayList();

            // Rows come from the cached persistence, sorted by PRIORITY_ID ascending, so
            // higher-priority objects are synced first.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));
            SortColumn sortColumn = new SortColumn("ADSADSyncObjects", "PRIORITY_ID", true);
            query.addSortColumn(sortColumn);
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectID, 0);
            query.setCriteria(crit);
            obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows("ADSADSyncObjects");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long objectId = (Long) r.get("OBJECT_ID");
                    // The override updates a variable shared by the whole loop, so the last
                    // non-null override wins for every object: for objects A (no override) and B
                    // ("USN"), both are later synced with "USN".
                    String syncObjectRetrievalMethod = (String) r.get("SYNC_RETRIEVAL_METHOD");
                    if (syncObjectRetrievalMethod != null) {
                        syncRetrievalMethod = syncObjectRetrievalMethod;
                    }
                    Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, 0);
                    // The obj variable is reused for the attribute rows; the sync-object iterator
                    // above was already taken, so the outer loop keeps going.
                    obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
                    ArrayList objectAttrib = new ArrayList();
                    if (!obj.isEmpty()) {
                        Iterator attribIt = obj.getRows("ADSADSyncObjAttributes");
                        while (attribIt.hasNext()) {
                            Row attribRow = (Row) attribIt.next();
                            String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
                            objectAttrib.add(ldapName);
                            // A nestedMember attribute also requests "member", so both names end
                            // up in the attribute list.
                            if ("nestedMember".equalsIgnoreCase(ldapName)) {
                                objectAttrib.add("member");
                            }
                        }
                    }
                    objectList.add((String) r.get("OBJECT_TYPE"));
                    searchStrings.add((String) r.get("SEARCH_STRING"));
                    Object baseDN = r.get("BASE_DN");

                    // An override replaces both the stored BASE_DN and the default naming context,
                    // and applies to every object type in this run.
                    if (otherPropertiesHash != null && otherPropertiesHash.containsKey("BASE_DN_OVERRIDE")) {
                        baseDNList.add((String) otherPropertiesHash.get("BASE_DN_OVERRIDE"));
                    } else {
                        if (baseDN == null) {
                            baseDNList.add((String) prop.get("DEFAULT_NAMING_CONTEXT"));
                        } else {
                            baseDNList.add((String) baseDN);
                        }

                    }

                    searchPref.add((Long) r.get("SEARCH_PREFERENCE"));
                    isFunctionalLevelBasedList.add((Boolean) r.get("IS_FUNCTIONAL_LEVEL_BASED"));
                    attributeList.add(objectAttrib);
                }
            } else {
                // No sync objects are configured for this id: the run is reported as status 2 and
                // ends before the implementation is initialized.
                ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, Integer.valueOf(2));
                return;
            }
            // The caller's table is cloned so that adding DC_STATUS_OBJECT does not change it;
            // Hashtable.clone copies only the table, not the values.
            Hashtable otherPropertiesHashClone = otherPropertiesHash != null ? (Hashtable) otherPropertiesHash.clone() : new Hashtable();
            otherPropertiesHashClone.put("DC_STATUS_OBJECT", ADSyncStatusUpdater.getInstance().getDCStatusHash(regID, objectID, domainName));
            adsync.setOtherProperties(otherPropertiesHashClone);
            // Only the first (highest-priority) object's attributes are set on the implementation;
            // each object's own list is still passed to fetchData.
            adsync.setAttributeList((ArrayList) attributeList.get(0));
            // Setup finishes here, before any fetchData call uses adsync.
            adsync.initialize(domainName, objectList, isNewlyAddedDomain);
            for (int i = 0; i < objectList.size(); i++) {
                // Processing stops after the first object type whose failure handleError does not
                // accept; later object types are then not synced at all.
                if (!isSuccessful)
                    break;
                // Under "BOTH", an object flagged as functional-level based is forced onto the USN
                // path when ADSyncHandler.isForestFuntionLevel2000 returns true; every other case
                // uses the configured method.
                if (syncRetrievalMethod.equalsIgnoreCase("BOTH") && ((Boolean) isFunctionalLevelBasedList.get(i)) && ADSyncHandler.isForestFuntionLevel2000(prop)) {
                    resultprop = fetchData(prop, hash, (String) objectList.get(i), null, (String) searchStrings.get(i), (ArrayList) attributeList.get(i), "USN", listener,
                            adsync, (String) baseDNList.get(i),(Long) searchPref.get(i) ,dataSyncId, objectID, regID);
                } else {
                    resultprop = fetchData(prop, hash, (String) objectList.get(i), null, (String) searchStrings.get(i), (ArrayList) attributeList.get(i), syncRetrievalMethod, listener,
                            adsync, (String) baseDNList.get(i),(Long) searchPref.get(i) ,dataSyncId, objectID, regID);
                }
                // fetchData always sets ERR_MSG. Only "true" counts as success; other values such
                // as "false" or "dcChanges" go to handleError, which may return true to let the
                // loop continue.
                String isValid = (String) resultprop.get("ERR_MSG");
                isSuccessful = isValid.equalsIgnoreCase("true") ? true : false;
                if (!isSuccessful) {
                    isSuccessful = adsync.handleError(resultprop);
                }
                method = (String) resultprop.get("METHOD");
            }

            // resultprop is never null here, because objectList has at least one entry, so the
            // loop ran at least once. Only the last processed object decides the full-sync flag
            // used below.
            String fullSync = (String) resultprop.get("IS_FULL_SYNC");
            isFullSync = fullSync.equalsIgnoreCase("true") ? true : false;
            // Update ADSyncDetails
            if (isSuccessful) {
                // The refresh times are updated only when the last object succeeded or handleError
                // accepted its failure.
                updateADSyncDetails(domainName, isFullSync, false, dataSyncId, objectID);
            }
            // Waits for the implementation before postNativeUpdation and the final status, which
            // carries the last object's result properties.
            adsync.waitForCompletion();
            Hashtable updateDetails = new Hashtable();
            updateDetails.put("OBJECTS", objectList);
            adsync.postNativeUpdation(updateDetails);
            ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, Integer.valueOf(3), resultprop);
        } catch (Exception e) {
            e.printStackTrace();
            ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, Integer.valueOf(2));
        }
    }

    /**
     * Never throws an Exception. It always returns Properties with ERR_MSG, IS_FULL_SYNC ("true"
     * or "false") and METHOD, plus ERROR_* keys when an ADSADException was caught.
     * objectTypesDomainDetail is only passed on to doSync.
     */
    private static Properties fetchData(Properties prop, Hashtable syncDetails, String objectClass,
                                        HashMap<String, Properties> objectTypesDomainDetail, String searchString, ArrayList objectAttrib, String syncRetrievalMethod,
                                        ADSyncListener listener, ADSyncInterface adsync, String baseDn,  long searchPref, int dataSyncId, Long objectID,
                                        Long regID) {
        Long startTime = System.currentTimeMillis();
        // Declared outside the try so that both catch blocks can report them.
        boolean isFullSync = false;
        String method = "cookie";
        try {
            Properties resultProp = null;
            String domainName = (String) prop.get("DOMAIN_NAME");
            Long adSyncId = 0L;
            Long highestUSN = 0L;
            Long lastRefreshTime = 0L;
            Long lastFullRefreshTime = 0L;
            Long fullSyncInterval = 0L;
            int[] cookie = null;
            String dcNameCookie = null;
            String dcNameUSN = null;
            String invocationId = null;
            String isValid = "false";
            boolean isSyncSuccess = false;
            boolean skipFullSyncOnDCChange = false;
            boolean fullSyncInNonBusinessHour = false;
            if (syncDetails.get("AD_SYNC_ID") != null) {
                adSyncId = (Long) syncDetails.get("AD_SYNC_ID");
            }
            if (syncDetails.get("LAST_REFRESH_TIME") != null) {
                lastRefreshTime = (Long) syncDetails.get("LAST_REFRESH_TIME");
            }
            if (syncDetails.get("LAST_FULL_REFRESH_TIME") != null) {
                lastFullRefreshTime = (Long) syncDetails.get("LAST_FULL_REFRESH_TIME");
            }
            if (syncDetails.get("FULL_SYNC_ON_DC_CHANGE") != null) {
                // The stored setting is inverted: FULL_SYNC_ON_DC_CHANGE false gives
                // skipFullSyncOnDCChange true, so a DC change then returns early instead of
                // starting a full sync.
                skipFullSyncOnDCChange = !(Boolean) syncDetails.get("FULL_SYNC_ON_DC_CHANGE");
            }
            if (syncDetails.get("FULL_SYNC_IN_NON_BUSINESS_HOUR") != null) {
                fullSyncInNonBusinessHour = (Boolean) syncDetails.get("FULL_SYNC_IN_NON_BUSINESS_HOUR");
            }
            // Always present here because synchronizeData sets it before any call to this method.
            fullSyncInterval = (Long) syncDetails.get("FULL_REFRESH_INTERVAL");
            // Full Refresh is Denoted in Millis
            isFullSync = (Boolean) syncDetails.get("IS_FULL_SYNC");
            boolean skipDeletePreviousSync = syncDetails.containsKey("SKIP_DELETE_PREVIOUS_SYNC") && (Boolean) syncDetails.get("SKIP_DELETE_PREVIOUS_SYNC");
            if (!isFullSync) {
                // Previous results for this object and base DN, newest SYNC_TIME first; they are
                // tried in that order until one incremental sync succeeds.
                ArrayList prevSyncResults = ADReportSyncHandler.getADSyncResults(objectID, baseDn);
                for (int i = 0; i < prevSyncResults.size(); i++) {
                    Hashtable dirSyncDetails = (Hashtable) prevSyncResults.get(i);
                    // Results stored for another object type are skipped. Rows with no
                    // OBJECT_TYPE, such as the placeholder for an empty table, are still tried.
                    if (dirSyncDetails.get("OBJECT_TYPE") != null && !objectClass.equalsIgnoreCase((String) dirSyncDetails.get("OBJECT_TYPE"))) {
                        continue;
                    }
                    // Each stored value replaces the local one only when present, so a row without
                    // a COOKIE keeps the cookie left by an earlier row tried in this loop.
                    if (dirSyncDetails.get("COOKIE") != null) {
                        cookie = (int[]) dirSyncDetails.get("COOKIE");
                    }
                    if (dirSyncDetails.get("INVOCATION_ID") != null) {
                        invocationId = (String) dirSyncDetails.get("INVOCATION_ID");
                    }
                    if (dirSyncDetails.get("USN_VALUE") != null) {
                        highestUSN = (Long) dirSyncDetails.get("USN_VALUE");
                    }
                    if (dirSyncDetails.get("LAST_METHOD_USED") != null) {
                        method = (String) dirSyncDetails.get("LAST_METHOD_USED");
                    }
                    if (dirSyncDetails.get("COOKIE_DC_NAME") != null) {
                        dcNameCookie = (String) dirSyncDetails.get("COOKIE_DC_NAME");
                    }
                    if (dirSyncDetails.get("USN_DC_NAME") != null) {
                        dcNameUSN = (String) dirSyncDetails.get("USN_DC_NAME");
                    }
                    // getADSyncResults sets this to false for every stored row and to true only
                    // for its placeholder entry when no rows exist.
                    isFullSync = (Boolean) dirSyncDetails.get("IS_FULL_SYNC");
                    // The interval check needs a recorded full refresh. Example: last full refresh
                    // 45 minutes ago, interval 30 minutes: 2,700,000 > 1,800,000 ms, so a full
                    // sync is forced unless FULL_SYNC_IN_NON_BUSINESS_HOUR is set.
                    if (lastFullRefreshTime > 0 && (System.currentTimeMillis() - lastFullRefreshTime) > fullSyncInterval && !fullSyncInNonBusinessHour) {
                        isFullSync = true;
                    }
                    // Each attempt gets its own copy of prop because doSync may replace
                    // DOMAIN_CONTROLLER_LIST with a single pinned DC.
                    Properties propTemp = (Properties) prop.clone();
                    resultProp = doSync(propTemp, objectID, objectClass, searchString, objectAttrib,
                            domainName, objectTypesDomainDetail,
                            syncRetrievalMethod, invocationId, dcNameUSN, highestUSN, dcNameCookie,
                            cookie, isFullSync, listener, adsync, baseDn, searchPref,lastRefreshTime, regID,
                            skipFullSyncOnDCChange, skipDeletePreviousSync);
                    isValid = (String) resultProp.get("ERR_MSG");
                    isSyncSuccess = ((Boolean) resultProp.get("IS_SYNC_SUCCESS")).booleanValue();
                    if (isValid.equalsIgnoreCase("true") && isSyncSuccess)
                        break;
                }
                // Reached when no row succeeded, when every row was skipped or when the list came
                // back empty; isValid is then still "false" or failing, so a full sync follows.
                if (!isValid.equalsIgnoreCase("true") || !isSyncSuccess) {
                    isFullSync = true;
                }
            }
            //Sync starts when full sync is true or previous db details are not found
            if(isFullSync){
            	Properties propTemp = (Properties)prop.clone();
                resultProp = doSync(propTemp, objectID, objectClass, searchString, objectAttrib, domainName, objectTypesDomainDetail,
                        syncRetrievalMethod, invocationId, dcNameUSN,highestUSN, dcNameCookie, cookie, isFullSync, listener, adsync,baseDn,  searchPref,lastRefreshTime, regID, skipFullSyncOnDCChange, skipDeletePreviousSync);
            }
            isValid = (String) resultProp.get("ERR_MSG");
            // Success also needs the shared listener to report success across everything it has
            // handled in this run.
            isSyncSuccess = (((Boolean) resultProp.get("IS_SYNC_SUCCESS")).booleanValue() && listener.isSyncSuccess());
            boolean skipUpdateSyncResults = syncDetails.containsKey("SKIP_UPDATE_SYNC_RESULTS") && (Boolean) syncDetails.get("SKIP_UPDATE_SYNC_RESULTS");
            // Cookie, USN and DC state are stored only after a fully successful sync, unless the
            // caller asked to skip that step.
            if (isValid.equalsIgnoreCase("true") && isSyncSuccess && !skipUpdateSyncResults) {
                updateADSyncResults(domainName, objectClass, baseDn, resultProp, isFullSync, dataSyncId, objectID, skipFullSyncOnDCChange);
            }
            adSyncLogger.info("Sync Completed - objectId :: " + objectID + " DCName :: " + resultProp.get("DC_NAME") +
                              " isSyncSuccess ::" + isSyncSuccess + " is Valid :: " + isValid + " Time Taken :: " + (System.currentTimeMillis() - startTime));
            // This reflects fetchData's own decision: doSync may switch to a full sync internally,
            // but its Boolean parameter change is not visible here.
            resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
            return resultProp;
        } catch (ADSADException e) {
            adSyncLogger.info("Sync Error - objectId " + objectID + " for domainName " + (String) prop.get("DOMAIN_NAME") + " isSyncSuccess ::false , Error Code :: " + e.getExceptionCode() + " , Error Msg :: " + e.getExceptionMsg() + " , Error Key :: " + e.getExceptionKey());
            Properties resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");
            resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
            resultProp.put("ERROR_SEVERITY", e.getExceptionSeverity());
            resultProp.put("ERROR_CODE", e.getExceptionCode());
            resultProp.put("ERROR_MESSAGE", e.getExceptionMsg());
            resultProp.put("ERROR_KEY", e.getExceptionKey());
            return resultProp;
        } catch (Exception e) {
            adSyncLogger.severe("Sync Error - objectId " + objectID + " for domainName " + (String) prop.get("DOMAIN_NAME") + " isSyncSuccess ::false , Error :: " + e);
            e.printStackTrace();
            Properties resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");
            resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
            return resultProp;
        }
    }

    /**
     * Has two phases. The cookie phase runs unless the method is "USN". The USN phase runs when
     * the cookie phase did not produce success, that is isValid is still "false", and the method
     * is not "COOKIE". With "BOTH", a cookie result of "false" therefore falls through to USN.
     * ADSADExceptions other than the not-operational one are rethrown to fetchData.
     */
    private static Properties doSync(Properties prop, Long objectID, String objectClass, String searchString, ArrayList objectAttrib, String domainName, HashMap<String, Properties> objectTypesDomainDetail, String syncRetrievalMethod, String invocationId, String dcNameUSN, Long highestUSN, String dcNameCookie, int[] cookie, Boolean isFullSync, ADSyncListener listener, ADSyncInterface adsync , String baseDn, long searchPref, Long lastRefreshTime, Long regID, boolean skipFullSyncOnDCChange, boolean skipDeletePreviousSync) throws Exception {
        Properties resultProp = null;
        String isValid = "false";
        // The configured DC list is kept so it can be restored after a sync pinned to a previous
        // DC finds that DC unavailable.
        ArrayList dcList = (ArrayList) prop.get("DOMAIN_CONTROLLER_LIST");
        if (!syncRetrievalMethod.equalsIgnoreCase("USN")) {
            // A cookie-only sync with no stored cookie has nothing to resume from, so it becomes
            // full. Under "BOTH" a missing cookie does not force this.
            if (syncRetrievalMethod.equalsIgnoreCase("COOKIE") && cookie == null) {
                isFullSync = true;
            }
            // An incremental cookie sync must ask the DC that issued the cookie, so the copied
            // prop is narrowed to that single DC.
            if (dcNameCookie != null && !isFullSync) {
                ArrayList prevSyncDCList = new ArrayList();
                prevSyncDCList.add(dcNameCookie);
                prop.put("DOMAIN_CONTROLLER_LIST", prevSyncDCList);
            }
            adSyncLogger.info("Sync started - regid :: " + regID + " , objectid :: " + objectID + " objectClass  :: " + objectClass +
                      " , prev dc name :: " + dcNameCookie + " , sync method ::  cookie" + " , full sync :: " + isFullSync);
            if (isFullSync) {
                if (!skipDeletePreviousSync) {//Delete all the entries of given objecttype, else it will update the existing entry.
                    ADSyncUtil.deletePreviousSyncDetails(domainName, objectID);
                }
                // A full sync passes no cookie, DC name or invocation id, so the listener starts
                // from scratch.
                resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, null, searchString, objectAttrib, null, null, null, isFullSync.booleanValue(),
                                                    adsync, baseDn, searchPref, true);
            } else {
                try {
                    resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, cookie, searchString, objectAttrib, null, dcNameCookie, invocationId,
                                                        isFullSync.booleanValue(), adsync, baseDn, searchPref, true);
                } catch (ADSADException e) {
                    String errMsg = e.getExceptionMsg();
                    if (resultProp == null) {
                        resultProp = new Properties();
                    }
                    // Only the not-operational message is tolerated. The DC list is restored and
                    // the result marked "dcChanges", which either returns at once when the skip
                    // flag is set or leads to the full sync below.
                    if (errMsg == null || !errMsg.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
                        adSyncLogger.info("Sync Error in cookie method for objectId :: " + objectID + ", DC :: " + dcNameCookie + " , Native Err :: " + errMsg);
                        throw e;
                    } else {
                        adSyncLogger.info("Sync Error in cookie method for objectId :: " + objectID + ", DC :: " + dcNameCookie + " is not operational.");
                        prop.put("DOMAIN_CONTROLLER_LIST", dcList);
                        resultProp.put("ERR_MSG", "dcChanges");
                        resultProp.put("IS_SYNC_SUCCESS", false);
                        if (skipFullSyncOnDCChange) {
                            return resultProp;
                        }
                    }
                }
            }
            isValid = (String) resultProp.get("ERR_MSG");
            // A DC change, reported either by the listener or by the catch above, restarts as a
            // full cookie sync on the restored DC list unless full sync on DC change is turned
            // off.
            if (!isFullSync && isValid.equalsIgnoreCase("dcChanges")) {
                if (skipFullSyncOnDCChange) {
                    return resultProp;
                }
                isFullSync = true;
                adSyncLogger.info("regId: " + regID + " - doSync of objectId " + objectID + " for domain Name " + domainName + " triggering full Sync due to DC Change and Sync Method is COOKIE");
                resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, null, searchString, objectAttrib, null, null, null, isFullSync.booleanValue(),
                                                    adsync, baseDn, searchPref, true);
                isValid = (String) resultProp.get("ERR_MSG");
                // If that full retry returns "false", the flag goes back to false, so a USN phase
                // under "BOTH" resumes from the stored USN instead of starting over.
                if (isValid.equalsIgnoreCase("false")) {
                    isFullSync = false;
                }
            }
            // Errors are tagged with the object type so later handling can tell which object
            // failed.
            if (resultProp.containsKey("ERROR_MESSAGE")) {
                resultProp.put("OBJECT_TYPE", objectClass);
            }
        }
        if (isValid.equalsIgnoreCase("false") && !syncRetrievalMethod.equalsIgnoreCase("COOKIE")) {
            // A stored USN of 0 means there is no USN to resume from, so the USN phase runs as a
            // full sync.
            if (highestUSN == 0) {
                isFullSync = true;
            }
            // An incremental USN sync is pinned to the DC that produced the stored USN, because
            // USN values are tracked separately by each DC.
            if (dcNameUSN != null && !isFullSync) {
                ArrayList prevSyncDCList = new ArrayList();
                prevSyncDCList.add(dcNameUSN);
                prop.put("DOMAIN_CONTROLLER_LIST", prevSyncDCList);
            }
            adSyncLogger.info("Sync started - regid :: " + regID + " , objectid :: " + objectID + " objectClass  :: " + objectClass + " , prev dc name :: " + dcNameUSN + " , sync method ::  usn" +
                               " , full sync :: " + isFullSync);
            if (isFullSync) {
                if (!skipDeletePreviousSync) {
                    ADSyncUtil.deletePreviousSyncDetails(domainName, objectID);
                }
                // A full USN sync starts from USN 0 with no DC name or invocation id.
                resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, null, searchString, objectAttrib, 0L, null, null, isFullSync.booleanValue(), adsync,
                                                    baseDn, searchPref, true);
            } else {
                try {
                    resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, null, searchString, objectAttrib, highestUSN, dcNameUSN, invocationId,
                                                        isFullSync.booleanValue(), adsync, baseDn, searchPref, true);
                } catch (ADSADException e) {
                    String errMsg = e.getExceptionMsg();
                    if (resultProp == null) {
                        resultProp = new Properties();
                    }
                    // Same rule as the cookie phase, except that the result is marked "false", so
                    // the whenChanged fallback below still runs unless the skip flag returns
                    // first.
                    if (errMsg == null || !errMsg.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
                        adSyncLogger.info("Sync Error in usn method for objectId :: " + objectID + ", DC :: " + dcNameUSN + " , Native Err :: " + errMsg);
                        throw e;
                    } else {
                        adSyncLogger.info("Sync Error in usn method for objectId :: " + objectID + ", DC :: " + dcNameUSN + " is not operational.");
                        prop.put("DOMAIN_CONTROLLER_LIST", dcList);
                        resultProp.put("ERR_MSG", "false");
                        resultProp.put("IS_SYNC_SUCCESS", false);
                        if (skipFullSyncOnDCChange) {
                            return resultProp;
                        }
                    }
                }
            }
            isValid = (String) resultProp.get("ERR_MSG");
            // A failed incremental USN sync falls back to a non-full search for objects changed
            // since the last refresh, starting from USN 0 with no pinned DC name.
            if (!isFullSync && isValid.equalsIgnoreCase("false")) {
                if (skipFullSyncOnDCChange) {
                    return resultProp;
                }
                adSyncLogger.info("regId: " + regID + " - doSync of objectId " + objectID + " from dcName : " + dcNameUSN + " started as USN Method and lastRefreshTime ::" + lastRefreshTime);
                // Wraps the existing filter, e.g. "(objectClass=user)" becomes
                // "(&(objectClass=user)(whenChanged>=<generalized time>.0Z))". With a
                // lastRefreshTime of 0, the bound is the start of the epoch, which matches every
                // object.
                searchString = "(&" + searchString + "(whenChanged>=" + getLastRefreshTime(lastRefreshTime) + "))";
                resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, null, searchString, objectAttrib,  0L, null, null,
                                                    isFullSync.booleanValue(), adsync, baseDn, searchPref, true);
            }
        }
        return resultProp;
    }

    /**
     * Generate time stamp like 20181128120652.0Z
     */
    private static String getLastRefreshTime(Long lastRefreshTime) {
        String time = "";
        // The format is the generalized-time form that LDAP whenChanged filters compare against.
        // The "Z" is appended, and the formatter uses UTC to match it.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // lastRefreshTime is unboxed here and must not be null; fetchData passes 0 when no refresh
        // time is recorded.
        Date date = new Date(lastRefreshTime);
        // Seconds precision only: the milliseconds are dropped, so a time ending in 52.999 s is
        // written as ...52.0Z.
        time = formatter.format(date) + ".0Z";
        return time;
    }

    /**
     * Inserts or updates the ADSADSyncResults row for one object type and base DN, creating the
     * parent ADSADSynchronization row if it is missing. It is static synchronized and also locks
     * ADSyncHandler.obj, the lock updateADSyncDetails uses. prop must carry METHOD, and may carry
     * DC_NAME, HIGHTEST_USN (a numeric string), COOKIE (int[]) and INVOCATION_ID.
     */
    public static synchronized void updateADSyncResults(String domainName, String type, String baseDn,
                                                        Properties prop, boolean isFullSync, int dataSyncId, Long objectId, boolean skipFullSyncOnDCChange) throws Exception {
        synchronized (ADSyncHandler.obj) {
            Long currentTime = System.currentTimeMillis();
            String method = (String) prop.get("METHOD");
            Long usnValue = 0L;
            Long adSyncId = 0L;
            boolean isUpdate = true;
            if (prop.get("HIGHTEST_USN") != null) {
                usnValue = Long.parseLong((String) prop.get("HIGHTEST_USN"));
            }
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, 0));
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, 0));
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSADSynchronization");
            tableList.add("ADSADSyncResults");
            // Left joins return the synchronization row even when it has no results rows yet, so
            // the code can tell "no parent" apart from "no results".
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            Row row = null;
            if (dataObj.isEmpty()) {
                // A first successful sync sets all three refresh times to now.
                row = new Row("ADSADSynchronization");
                row.set("DOMAIN_NAME", domainName);
                row.set("OBJECT_ID", objectId);
                row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
                row.set("FULL_REFRESHED_TIME", currentTime);
                row.set("DATA_SYNC_ID", dataSyncId);
                row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
                dataObj.addRow(row);
            } else {
                row = dataObj.getFirstRow("ADSADSynchronization");
                adSyncId = (Long) row.get("AD_SYNC_ID");
            }
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), type, 0);
            if (baseDn != null) {
                crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn, 0));
            }
            // When full sync on DC change is off, results are kept per DC: a sync from a new DC
            // finds no matching row and adds one instead of overwriting the old DC's state.
            if (skipFullSyncOnDCChange) {
                Criteria dcCrit = new Criteria(Column.getColumn("ADSADSyncResults", "COOKIE_DC_NAME"), prop.get("DC_NAME"), 0);
                dcCrit = dcCrit.or(new Criteria(Column.getColumn("ADSADSyncResults", "USN_DC_NAME"), prop.get("DC_NAME"), 0));
                crit = crit.and(dcCrit);
            }
            // Filters the rows already loaded in dataObj; it does not query the database again.
            Iterator it = dataObj.getRows("ADSADSyncResults", crit);
            Row r = null;
            if (!it.hasNext()) {
                r = new Row("ADSADSyncResults");
                isUpdate = false;
            } else {
                r = (Row) it.next();
            }
            // With a new parent row, adSyncId is still 0, so the id is taken from whatever
            // AD_SYNC_ID the new parent row holds after addRow.
            if (adSyncId == 0) {
                r.set("AD_SYNC_ID", row.get("AD_SYNC_ID"));
            } else {
                r.set("AD_SYNC_ID", adSyncId);
            }
            r.set("OBJECT_TYPE", type);
            r.set("OBJECT_ID", objectId);
            r.set("LAST_METHOD_USED", method);
            // The DC name goes into the column for the method used, so the cookie and USN paths
            // each remember their own DC.
            if (method.equalsIgnoreCase("cookie")) {
                r.set("COOKIE_DC_NAME", prop.get("DC_NAME"));
            } else {
                r.set("USN_DC_NAME", prop.get("DC_NAME"));
            }
            // A USN of 0, including when no USN was returned, leaves any stored USN value
            // unchanged.
            if (usnValue != 0) {
                r.set("USN_VALUE", usnValue);
            }
            if (baseDn != null) {
                r.set("BASE_DN", baseDn);
            }
            // The cookie is stored as text through Arrays.toString, e.g. {1, 2, 3} becomes "[1, 2,
            // 3]"; getADSyncResults parses it back.
            if (prop.get("COOKIE") != null) {
                int[] temp = (int[]) prop.get("COOKIE");
                String resultCookie = Arrays.toString(temp);
                r.set("COOKIE_VALUE", resultCookie);
            }
            if (prop.get("INVOCATION_ID") != null) {
                r.set("INVOCATION_ID", (String) prop.get("INVOCATION_ID"));
            }
            if (isFullSync) {
                r.set("FULL_REFRESHED_TIME", currentTime);
            }
            // SYNC_TIME, which getADSyncResults uses to order rows newest first, is refreshed only
            // in per-DC mode.
            if (skipFullSyncOnDCChange) {
                r.set("SYNC_TIME", currentTime);
            }
            if (isUpdate) {
                dataObj.updateRow(r);
            } else {
                dataObj.addRow(r);
            }
            // A single update persists the parent insert together with the results insert or
            // update.
            CommonUtil.getPersistence().update(dataObj);
        }
    }


    /**
     * The declared Exception is never thrown: failures are printed and swallowed.
     * DEFAULT_OBJS_REFRESHED_TIME is always set to now, and FULL_REFRESHED_TIME only on full syncs
     * or on first insert. isOthersSync is unboxed only on the insert path, where a null value
     * fails inside the try.
     */
    public static void updateADSyncDetails(String domainName, boolean isFullSync, Boolean isOthersSync, int dataSyncId, Long objectId) throws Exception {
        synchronized (ADSyncHandler.obj) {
            try {
                Long currentTime = System.currentTimeMillis();
                Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0);
                c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, 0));
                c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, 0));
                DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
                if (dataObj.isEmpty()) {
                    Row row = new Row("ADSADSynchronization");
                    row.set("DOMAIN_NAME", domainName);
                    row.set("OBJECT_ID", objectId);
                    row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
                    row.set("FULL_REFRESHED_TIME", currentTime);
                    // On first insert, OTHER_OBJS_REFRESHED_TIME is now only for an "others" sync;
                    // otherwise it is 0.
                    if (isOthersSync) {
                        row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
                    } else {
                        row.set("OTHER_OBJS_REFRESHED_TIME", 0L);
                    }
                    row.set("DATA_SYNC_ID", dataSyncId);
                    dataObj.addRow(row);
                    CommonUtil.getPersistence().add(dataObj);
                } else {
                    Row row = (Row) dataObj.getFirstRow("ADSADSynchronization");
                    row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
                    if (isFullSync) {
                        row.set("FULL_REFRESHED_TIME", currentTime);
                    }
                    dataObj.updateRow(row);
                    CommonUtil.getPersistence().update(dataObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one Hashtable per stored result for this object and base DN, newest SYNC_TIME first.
     * With no rows it returns one placeholder entry holding only IS_FULL_SYNC true. On an
     * exception it returns the entries collected so far, which can be an empty list.
     */
    public static ArrayList getADSyncResults(Long objectID, String baseDN) {
        ArrayList<Hashtable> prevSyncResults = new ArrayList<Hashtable>();
        try {
            // Stays false for every stored row; only the placeholder branch sets it to true.
            boolean isFullSync = false;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncResults"));
            query.addSelectColumn(Column.getColumn("ADSADSyncResults", "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_ID"), objectID, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDN, 0));
            query.setCriteria(crit);
            // Descending order, so fetchData tries the most recently synced DC state first.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSADSyncResults", "SYNC_TIME"), false);
            query.addSortColumn(sortColumn);
            DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator itr = obj.getRows("ADSADSyncResults");
                while (itr.hasNext()) {
                    Hashtable hash = new Hashtable();
                    Row row = (Row) itr.next();
                    if (row.get("COOKIE_VALUE") != null) {
                        String cookieStr = (String) row.get("COOKIE_VALUE");
                        // Reverses the Arrays.toString form: "[1, 2, 3]" loses its brackets and
                        // spaces to become "1,2,3", which gives {1, 2, 3}. An empty "[]" leaves a
                        // single empty item that Integer.parseInt rejects, so the catch below ends
                        // the scan.
                        String[] cookieItems = cookieStr.replaceAll("\\[", "").replaceAll("\\ ", "").replaceAll("\\]", "").split(",");
                        int[] tempCookie;
                        tempCookie = new int[cookieItems.length];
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
                    // USN_VALUE may be null here and is then left out. fetchData checks for that,
                    // so highestUSN keeps its 0 default.
                    if (row.get("USN_VALUE") != null) {
                        hash.put("USN_VALUE", row.get("USN_VALUE"));
                    }
                    if (row.get("OBJECT_TYPE") != null) {
                        hash.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
                    }
                    hash.put("LAST_METHOD_USED", row.get("LAST_METHOD_USED"));
                    if (row.get("INVOCATION_ID") != null) {
                        hash.put("INVOCATION_ID", row.get("INVOCATION_ID"));
                    }
                    hash.put("IS_FULL_SYNC", isFullSync);
                    prevSyncResults.add(hash);
                }
            } else {
                // The placeholder has no OBJECT_TYPE, so fetchData does not skip it, and its
                // IS_FULL_SYNC true turns the attempt into a full sync.
                Hashtable hash = new Hashtable();
                isFullSync = true;
                hash.put("IS_FULL_SYNC", isFullSync);
                prevSyncResults.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prevSyncResults;
    }
}
