/*
 * Works out which directory sync objects (rows of ADSADSyncObjects) a sync request must run,
 * starts them per domain, and maintains the custom objects that carry extra LDAP attributes.
 * synchronizeData first builds three view maps keyed "NON_RANGED", "ASYNC" and "RANGED" and one
 * total map, each mapping object ID to priority ID. It then strips the view objects out of the
 * total map, registers all four maps with ADSyncStatusUpdater, and hands them with the shared
 * status object to ADSyncSequenceThreadHandler for each domain. The custom-attribute methods read
 * and write the object, attribute, report-type and ADSADSynchronization tables through CommonUtil
 * persistence.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncLoadBalancer {

    private static Logger logger = Logger
            .getLogger(ADSyncLoadBalancer.class.getName());
    protected static Logger debugLogger = Logger.getLogger("DebugLogger");
    /**
     * Lazily created by getInstance; the private constructor leaves no other way to obtain an
     * instance.
     */
    private static ADSyncLoadBalancer instance = null;

    /**
     * Returns the shared instance, constructing it inside the class lock when the field is still
     * null.
     */
    public static ADSyncLoadBalancer getInstance() {
        if (instance == null) {
            synchronized (ADSyncLoadBalancer.class) {
                instance = new ADSyncLoadBalancer();
            }
        }
        return instance;
    }

    private ADSyncLoadBalancer() {

    }

    /**
     * Delegates with isFullSync set to FALSE, so earlier ADSADSynchronization rows are kept.
     */
    public ADSyncStatusObject synchronizeData(ArrayList<String> viewAttrList, ArrayList<String> totalAttrList,
                                              ArrayList<Properties> domainListProp, ArrayList<String> reportTypes, Long loginId, Boolean isMultiDC,
                                              Hashtable otherPropertiesHash, Integer dataSyncId, Long regID) throws Exception {
        return synchronizeData(viewAttrList, totalAttrList, domainListProp, reportTypes, loginId, isMultiDC, otherPropertiesHash, dataSyncId, regID, Boolean.FALSE);
    }

    /**
     * Delegates with domainBasedObjectSync false, so no object is filtered by the domain of its
     * BASE_DN.
     */
    public ADSyncStatusObject synchronizeData(ArrayList<String> viewAttrList, ArrayList<String> totalAttrList,
                                              ArrayList<Properties> domainListProp, ArrayList<String> reportTypes, Long loginId, Boolean isMultiDC,
                                              Hashtable otherPropertiesHash, Integer dataSyncId, Long regID, Boolean isFullSync) throws Exception {
        return synchronizeData(viewAttrList, totalAttrList, domainListProp, reportTypes, loginId, isMultiDC, otherPropertiesHash, dataSyncId, regID, isFullSync, false);

    }


    /**
     * Used to start sequence wise synchronization
     */
    public ADSyncStatusObject synchronizeData(ArrayList<String> viewAttrList, ArrayList<String> totalAttrList, ArrayList<Properties> domainListProp, ArrayList<String> reportTypes,
                                              Long loginId, Boolean isMultiDC, Hashtable otherPropertiesHash, Integer dataSyncId, Long regID, Boolean isFullSync, boolean domainBasedObjectSync) throws Exception {
        // The view maps must be built before the total map is trimmed. getViewColumnSyncList
        // always fills all three keys, so the get calls below never return null.
        HashMap<String, HashMap<Long, Long>> viewSyncIDList = getViewColumnSyncList(reportTypes, viewAttrList, isMultiDC, domainListProp, domainBasedObjectSync);
        HashMap<Long, Long> totalSyncIDList = getTotalColumnSyncList(reportTypes, totalAttrList, isMultiDC, domainListProp, domainBasedObjectSync);

        // Remove the Objects which are going to synch through view columns
        removeOverLappingIds(viewSyncIDList.get("NON_RANGED"), viewSyncIDList.get("RANGED"), totalSyncIDList);
        // Passes the ASYNC map as the first argument, so async objects are also taken out of the
        // total map, together with the ranged ones again. Example: total {5→3, 7→4, 9→2},
        // NON_RANGED {5→3}, ASYNC {7→4}, RANGED {9→2}. The first call leaves {7→4} and this call
        // leaves {}.
        removeOverLappingIds(viewSyncIDList.get("ASYNC"), viewSyncIDList.get("RANGED"), totalSyncIDList);


        logger.log(Level.INFO, "regId: " + regID + " totalSyncIDList: " + totalSyncIDList.toString() + " viewSyncIDList: " + viewSyncIDList.toString()
        );
        debugLogger.info("regId: " + regID + " - viewAttrList :: " + viewAttrList);
        debugLogger.info("regId: " + regID + " - totalAttrList :: " + totalAttrList);
        debugLogger.log(Level.INFO, "regId: " + regID + " - totalSyncIDList: " + totalSyncIDList.toString() + " viewSyncIDList: " + viewSyncIDList.toString()
        );

        // isFullSync is unboxed here, so a null value throws NullPointerException before anything
        // is registered. For a full sync, stored rows for every selected object in the requested
        // domains are cleared before registration.
        if (isFullSync) {
            deletePreviousSyncDetails(viewSyncIDList, totalSyncIDList, domainListProp);
        }
        // Registration happens before any thread starts. The single returned status object is
        // passed to every domain's threads, so they all report into this one registration.
        ADSyncStatusObject statusObj = ADSyncStatusUpdater.getInstance()
                .addToRegister(regID, domainListProp, viewSyncIDList.get("NON_RANGED"), viewSyncIDList.get("ASYNC"),
                        viewSyncIDList.get("RANGED"), totalSyncIDList, isMultiDC, reportTypes);


        // The maps are recomputed for multi-DC objects with no domain list. As a result, neither
        // the domain filter nor the mandatory-parent step applies. Only NON_RANGED is sent: ASYNC
        // and RANGED are null, the total map is empty, and each domain's DOMAIN_CONTROLLER_LIST
        // goes with it.
        if (isMultiDC) {
            // for multi DC sync fetch the initial sync list of the multi DC sync objects
            viewSyncIDList = getViewColumnSyncList(reportTypes, viewAttrList, Boolean.TRUE, null, false);
            logger.log(Level.INFO, "multiDC regID: " + regID + " viewSyncIDList: " + viewSyncIDList.toString());

            for (Properties domainProp : domainListProp) {
                String domainName = (String) domainProp.get("DOMAIN_NAME");
                ArrayList<String> dcList = (ArrayList<String>) domainProp
                        .get("DOMAIN_CONTROLLER_LIST");

                ADSyncSequenceThreadHandler.getInstance().initiateSyncThreads(domainProp, viewSyncIDList.get("NON_RANGED"), null, null, new HashMap<Long, Long>(),
                        reportTypes, loginId, regID, dcList, otherPropertiesHash, dataSyncId, statusObj);
            }
        } else {
            // In the single-DC case every domain receives the same four maps, and a null
            // controller list.
            for (Properties domainProp : domainListProp) {
                ADSyncSequenceThreadHandler.getInstance().initiateSyncThreads(domainProp,
                        viewSyncIDList.get("NON_RANGED"), viewSyncIDList.get("ASYNC"), viewSyncIDList.get("RANGED"),
                        totalSyncIDList, reportTypes, loginId, regID, null, otherPropertiesHash, dataSyncId, statusObj);
            }

        }

        return statusObj;
    }

    /**
     * Clears ADSADSynchronization rows for every object ID found in the four maps, limited to the
     * listed domains. An ID present in several maps is simply listed more than once. Any failure
     * is printed and swallowed, so synchronizeData continues to register and start threads.
     */
    private void deletePreviousSyncDetails(HashMap<String, HashMap<Long, Long>> viewSyncIDList,
                                           HashMap<Long, Long> totalSyncIDList, ArrayList<Properties> domainListProp) {
        ArrayList<Long> syncList = new ArrayList<Long>();
        HashMap<Long, Long> nonRangedList = viewSyncIDList.get("NON_RANGED");
        HashMap<Long, Long> rangedList = viewSyncIDList.get("RANGED");
        HashMap<Long, Long> asyncList = viewSyncIDList.get("ASYNC");

        for (Long key : totalSyncIDList.keySet()) {
            syncList.add(key);
        }

        for (Long key : nonRangedList.keySet()) {
            syncList.add(key);
        }

        for (Long key : rangedList.keySet()) {
            syncList.add(key);
        }

        for (Long key : asyncList.keySet()) {
            syncList.add(key);
        }
        ArrayList<String> tableList = new ArrayList<String>();
        try {
            CommonUtil.getPersistence().constructDataObject();
            // Matches stored sync rows whose OBJECT_ID is any of the collected IDs.
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), StrUtil.getLongArray(syncList), 8);
            Criteria crit = null;
            // ORs together one DOMAIN_NAME match per requested domain. Example: domains a and b
            // give DOMAIN_NAME=a OR DOMAIN_NAME=b.
            for (Properties domainProp : domainListProp) {
                String domainName = (String) domainProp.get("DOMAIN_NAME");
                if (crit == null) {
                    crit = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0);
                } else {
                    crit = crit.or(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0));
                }
            }
            // The delete runs only when at least one domain was listed, so it is always restricted
            // to the requested domains. With an empty domain list nothing is deleted.
            if (crit != null) {
                c = c.and(crit);
                CommonUtil.getPersistence().delete(c);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes from totalSyncIDList every key found in either of the first two maps. Those two maps
     * are only read; the removal mutates the caller's total map in place.
     */
    private void removeOverLappingIds(HashMap<Long, Long> nonRangedViewSyncIDList,
                                      HashMap<Long, Long> rangedAttrSyncIDList, HashMap<Long, Long> totalSyncIDList) {
        Iterator iterator = nonRangedViewSyncIDList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry eachEntry = (Map.Entry) iterator.next();
            totalSyncIDList.remove(eachEntry.getKey());
        }

        iterator = rangedAttrSyncIDList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry eachEntry = (Map.Entry) iterator.next();
            totalSyncIDList.remove(eachEntry.getKey());
        }

    }

    /**
     * Builds objectId→priorityId for objects that have at least one requested attribute, belong to
     * a requested report type, and match isMultiDC. It walks one row per matching attribute and
     * looks up the parent object row for its BASE_DN and PRIORITY_ID. Each added object also
     * collects its mandatory parent IDs. Returns an empty map when the attribute query yields
     * null.
     */
    public HashMap<Long, Long> getTotalColumnSyncList(ArrayList<String> reportTypes, ArrayList<String> attributeList,
                                                      Boolean isMultiDC, ArrayList<Properties> domainListProp, boolean domainBasedObjectSync) {
        HashMap<Long, Long> list = new HashMap<Long, Long>();
        ArrayList<Long> manadatoryList = new ArrayList<Long>();
        DataObject dataObject = getAttributesDataObjectFromList(reportTypes, attributeList, isMultiDC);

        if (dataObject == null) {
            return list;
        }

        try {
            String parentTable = "ADSADSyncObjects";
            String childTable = "ADSADSyncObjAttributes";
            String objectID = "OBJECT_ID";
            String priorityID = "PRIORITY_ID";
            String baseDN = "BASE_DN";


            Iterator it = dataObject.getRows(childTable);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long objectId = (Long) r.get(objectID);
                Row tempRow = dataObject.getRow(parentTable,
                        new Criteria(Column.getColumn(parentTable, objectID), objectId, 0));

                String distinguishedName = (String) tempRow.get(baseDN);
                String domainDN = null;
                if (distinguishedName != null) {

                    domainDN = ADSyncUtil.getDomainDN(distinguishedName);
                }
                boolean addToList = false;
                // An object appears once per matching attribute, so this guard keeps the first
                // entry and skips the repeats.
                if (list.containsKey(objectId)) {
                    addToList = false;
                } else if (domainBasedObjectSync && domainDN != null && domainDN.equalsIgnoreCase(domainListProp.get(0).getProperty("ROOT_DOMAIN_NAMING_CONTEXT"))) {
                    addToList = true;
                } else if (!domainBasedObjectSync) {
                    addToList = true;
                } else if (domainDN == null) {
                    addToList = true;
                }
                if (addToList) {
                    Long priorityId = (Long) tempRow.get(priorityID);
                    getManadatorySyncId(objectId, manadatoryList);
                    list.put(objectId, priorityId);
                }
            }
            // Mandatory parents that are not already present are added with priority 1, but only
            // when a domain list was given. The multi-DC recompute and updateCurrentStatus pass
            // null and so get no parents.
            if (domainListProp != null) {
                for (int i = 0; i < manadatoryList.size(); i++) {
                    Long objId = manadatoryList.get(i);
                    if (!list.containsKey(objId)) {
                        list.put(objId, 1l);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed, and the partly built map is still returned.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Find sync object which is for ranged attribute
     */
    private ArrayList<Long> getRangedAttrObjectIds(ArrayList<String> reportTypes) {
        // Collects, without duplicates, the IDs of objects linked to any of the given report types
        // whose OBJECT_TYPE ends with "rangedAttr". A query failure is printed and yields an empty
        // list, so every object is then treated as non-ranged.
        ArrayList<Long> rangedAttrObjectsList = new ArrayList<Long>();

        String parentTable = "ADSADSyncObjects";
        String childTable = "ADSADSyncObjVsReportTypes";

        try {


            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(parentTable));
            selectQuery.addSelectColumn(Column.getColumn(parentTable, "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(childTable, "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(parentTable, "OBJECT_TYPE"));
            selectQuery.addJoin(new Join(Table.getTable(parentTable), Table.getTable(childTable), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn(childTable, "REPORT_TYPE"), reportTypes.toArray(), 8));

            DataObject dataObject = CommonUtil.getCachedPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows(parentTable);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String objectType = (String) row.get("OBJECT_TYPE");
                    Long objectID = (Long) row.get("OBJECT_ID");

                    if (objectType.endsWith("rangedAttr") && !rangedAttrObjectsList.contains(objectID)) {
                        rangedAttrObjectsList.add(objectID);
                    }
                }
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }

        logger.info("Ranged attr objects list for report types: " + reportTypes + " are :" + rangedAttrObjectsList);
        return rangedAttrObjectsList;
    }

    /**
     * Prefix test, so "memberOf" and "managedObjects" both count, as well as "member". Example:
     * ["cn", "memberOf"] gives true, while ["cn", "mail"] gives false.
     */
    private boolean hasRangedAttributes(ArrayList<String> attributeList) {
        boolean hasRangedAttr = Boolean.FALSE;

        for (String attribute : attributeList) {
            if (attribute.startsWith("member") || attribute.startsWith("manager") || attribute.startsWith("primaryGroupID")) {
                hasRangedAttr = Boolean.TRUE;
                break;
            }
        }
        return hasRangedAttr;
    }

    /**
     * Runs the same attribute query and domain filter as getTotalColumnSyncList, but sorts each
     * qualifying object into one of three maps. RANGED takes objects from getRangedAttrObjectIds.
     * Non-ranged objects go to NON_RANGED when doParallelSync is true and to ASYNC otherwise. All
     * three keys are always present, even when the query yields null or fails.
     */
    public HashMap<String, HashMap<Long, Long>> getViewColumnSyncList(ArrayList<String> reportTypes, ArrayList<String> attributeList,
                                                                      Boolean isMultiDC, ArrayList<Properties> domainListProp, boolean domainBasedObjectSync) {
        logger.info("Entered into getViewColumnSyncList with attributes List as : " + attributeList);
        HashMap<String, HashMap<Long, Long>> viewSyncMap = new HashMap<String, HashMap<Long, Long>>();
        HashMap<Long, Long> nonRangedList = new HashMap<Long, Long>();
        HashMap<Long, Long> aSyncList = new HashMap<Long, Long>();
        HashMap<Long, Long> rangedList = new HashMap<Long, Long>();


        DataObject dataObject = getAttributesDataObjectFromList(reportTypes, attributeList, isMultiDC);
        boolean hasRangedAttributes = hasRangedAttributes(attributeList);
        ArrayList<Long> rangedAttrObjectIds = getRangedAttrObjectIds(reportTypes);
        ArrayList<Long> manadatoryList = new ArrayList<Long>();
        if (dataObject != null) {
            try {

                String parentTable = "ADSADSyncObjects";
                String childTable = "ADSADSyncObjAttributes";
                String objectID = "OBJECT_ID";
                String priorityID = "PRIORITY_ID";
                String baseDN = "BASE_DN";


                Iterator it = dataObject.getRows(childTable);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long objectId = (Long) r.get(objectID);
                    Row tempRow = dataObject.getRow(parentTable,
                            new Criteria(Column.getColumn(parentTable, objectID), objectId, 0));

                    String distinguishedName = (String) tempRow.get(baseDN);
                    String domainDN = null;
                    if (distinguishedName != null) {

                        domainDN = ADSyncUtil.getDomainDN(distinguishedName);
                    }

                    // Unlike the total list, parents are gathered for every attribute row before
                    // any filtering. So an object later skipped, such as a ranged object in a
                    // request without ranged attributes, still pulls its mandatory parents in.
                    getManadatorySyncId(objectId, manadatoryList);
                    if (rangedAttrObjectIds.contains(objectId)) {
                        boolean addToList = false;
                        if (rangedList.containsKey(objectId)) {
                            addToList = false;
                        } else if (!hasRangedAttributes) {
                            addToList = false;
                        } else if (domainBasedObjectSync && domainDN != null && domainDN.equalsIgnoreCase(domainListProp.get(0).getProperty("ROOT_DOMAIN_NAMING_CONTEXT"))) {
                            addToList = true;
                        } else if (!domainBasedObjectSync) {
                            addToList = true;
                        } else if (domainDN == null) {
                            addToList = true;
                        }
                        if (addToList) {
                            Long priorityId = (Long) tempRow.get(priorityID);
                            rangedList.put(objectId, priorityId);
                        }
                    } else {
                        boolean addToList = false;
                        if (nonRangedList.containsKey(objectId)) {
                            addToList = false;
                        } else if (domainBasedObjectSync && domainDN != null && domainDN.equalsIgnoreCase(domainListProp.get(0).getProperty("ROOT_DOMAIN_NAMING_CONTEXT"))) {
                            addToList = true;
                        } else if (!domainBasedObjectSync) {
                            addToList = true;
                        } else if (domainDN == null) {
                            addToList = true;
                        }
                        if (addToList) {
                            Long priorityId = (Long) tempRow.get(priorityID);
                            // doParallelSync can throw DataAccessException. The catch below then
                            // ends the loop and leaves all three maps partly filled.
                            if (doParallelSync(objectId)) {
                                nonRangedList.put(objectId, priorityId);
                            } else {
                                aSyncList.put(objectId, priorityId);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A parent is added to NON_RANGED with priority 1 only if none of the three maps already
        // holds it. Example: parent 3 already in ASYNC stays there, while parent 4, found nowhere,
        // becomes 4→1.
        if (domainListProp != null) {
            for (int i = 0; i < manadatoryList.size(); i++) {
                Long objId = manadatoryList.get(i);
                if (!aSyncList.containsKey(objId)) {
                    if (!nonRangedList.containsKey(objId)) {
                        if (!rangedList.containsKey(objId)) {
                            nonRangedList.put(objId, 1l);
                        }
                    }
                }

            }
        }
        viewSyncMap.put("ASYNC", aSyncList);
        viewSyncMap.put("NON_RANGED", nonRangedList);
        viewSyncMap.put("RANGED", rangedList);
        return viewSyncMap;
    }

    /**
     * Appends each MANADATORY_PARENT_SYNC recorded for objectId, skipping IDs already present, and
     * so mutates the caller's list. Callers invoke it once per attribute row, which means one
     * cached query per row. Failures are printed and add nothing.
     */
    private void getManadatorySyncId(Long objectId, ArrayList<Long> manadatoryList) {
        Criteria c = new Criteria(Column.getColumn("ADSADSyncObjVsManadatorySync", "OBJECT_ID"), objectId, 0);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSyncObjVsManadatorySync"));
        sq.setCriteria(c);
        sq.addSelectColumn(new Column("ADSADSyncObjVsManadatorySync", "*"));
        try {
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator it = dataObj.getRows("ADSADSyncObjVsManadatorySync");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long prtSyncId = (Long) r.get("MANADATORY_PARENT_SYNC");
                if (!manadatoryList.contains(prtSyncId)) {
                    manadatoryList.add(prtSyncId);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

    }

    public Boolean doParallelSync(Long objectId) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectId, 0);
        // Loads the whole ADSADSyncObjects table from the cached persistence and then picks the
        // row in memory using the criteria built above.
        DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSADSyncObjects", (Criteria) null);
        Row row = dataObj.getRow("ADSADSyncObjects", c);
        // An object ID with no row is treated as allowing parallel sync.
        if (row == null) {
            return Boolean.TRUE;
        }
        // A stored null would throw on unboxing in the following test, and that exception reaches
        // the caller.
        Boolean isPallallelFullSyncAllowed = (Boolean) row.get("IS_PARALLEL_SYNC_ALLOWED");
        if (isPallallelFullSyncAllowed) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }


    }

    /**
     * TRUE only when no ADSADSynchronization row exists for this domain and object. An existing
     * row, or any query failure, yields FALSE.
     */
    private Boolean isFullSync(String domainName, Long objectId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
            if (dataObj.isEmpty()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Fetches object rows and their matching attribute rows for the requested report types,
     * attributes and multi-DC flag. Returns null for a null or empty attribute list or an empty
     * report-type list. A null report-type list also ends in null, because its
     * NullPointerException is caught below.
     */
    private DataObject getAttributesDataObjectFromList(ArrayList<String> reportTypes, ArrayList<String> attributeList,
                                                       Boolean isMultiDC) {
        DataObject dataObject = null;

        try {

            if (attributeList == null || attributeList.size() == 0 || reportTypes.size() == 0) {
                return null;
            }

            // Works on a copy, so the caller's list keeps objectGUID and distinguishedName. These
            // two attributes are removed so that they alone never select an object.
            ArrayList<String> AttrList = (ArrayList<String>) attributeList.clone();
            AttrList.remove("objectGUID");
            AttrList.remove("distinguishedName");


            String[] attributeArray = StrUtil.getStringArray(AttrList);
            String baseTable = "ADSADSyncObjects";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String childTable = "ADSADSyncObjAttributes";
            String objectID = "OBJECT_ID";
            String objectType = "REPORT_TYPE";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            String priorityId = "PRIORITY_ID";
            String baseDN = "BASE_DN";

            SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
            Criteria crit = null;
            for (String objType : reportTypes) {
                if (crit == null) {
                    crit = new Criteria(new Column(childTable1, objectType), objType, 0);
                } else {
                    crit = crit.or(new Criteria(new Column(childTable1, objectType), objType, 0));
                }
            }
            // crit is non-null at this point because the size check above guarantees at least one
            // report type. The condition is (any report type) AND (any attribute) AND (multi-DC
            // flag).
            crit = crit.and(new Criteria(new Column(childTable, attrLdapName), attributeArray, 8));
            crit = crit.and(new Criteria(new Column(baseTable, "IS_MULTI_DC_SYNC"), isMultiDC, 0));
            SortColumn sort = new SortColumn(
                    Column.getColumn(baseTable, priorityId), true);
            Join join = new Join(new Table(baseTable), new Table(childTable),
                    new String[]{objectID}, new String[]{objectID}, 2);
            Join join1 = new Join(new Table(baseTable), new Table(childTable1),
                    new String[]{objectID}, new String[]{objectID}, 2);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(sort);
            sq.addSelectColumn(new Column(baseTable, objectID));
            sq.addSelectColumn(new Column(baseTable, priorityId));
            sq.addSelectColumn(new Column(baseTable, baseDN));
            sq.addSelectColumn(new Column(childTable, objectID));
            sq.addSelectColumn(new Column(childTable, attrLdapName));

            dataObject = CommonUtil.getPersistence().get(sq);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    public void getNonSupportedAttrList() {

    }

    /**
     * Delegates to ADMultiDCSyncHandler.updateFinalUSNValue; a DataAccessException is printed and
     * not rethrown.
     */
    public void updateMultiDCStatus(ADSyncStatusObject syncObj) {
        try {
            ADMultiDCSyncHandler.updateFinalUSNValue(syncObj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when regId has no registration. Otherwise it recomputes the non-multi-DC view
     * maps with no domain list, so there is no domain filter and no parents. Only the NON_RANGED
     * map is then pushed into the registration.
     */
    public ADSyncStatusObject updateCurrentStatus(Long regId, ArrayList<String> viewAttrList,
                                                  ArrayList<String> reportTypes) {
        ADSyncStatusObject synObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId);
        if (synObj != null) {
            HashMap<String, HashMap<Long, Long>> viewSyncIDList = getViewColumnSyncList(reportTypes, viewAttrList,
                    Boolean.FALSE, null, false);
            logger.info("calling updateViewColumnID() with viewSyncIDList as:" + viewSyncIDList);
            synObj.updateViewColumnID(viewSyncIDList.get("NON_RANGED"));
        }
        return synObj;
    }

    /**
     * A null search string makes a newly created custom object copy its search string from an
     * existing object of this type.
     */
    public void addNewCustomAttrToSync(String objType, String ldapName) {
        addNewCustomAttrToSync(objType, ldapName, null);
    }

    /**
     * Does nothing when ldapName is already held by any custom object of objType. Otherwise it
     * either appends the attribute to an existing custom object or creates a new one, based on
     * getLastCustomSyncIdCount. searchString is only used when a new object is created. Failures
     * are printed and swallowed.
     */
    public void addNewCustomAttrToSync(String objType, String ldapName, String searchString) {
        try {
            ArrayList customAttrList = getCustomAttrSyncList(objType);
            if (!customAttrList.contains(ldapName)) {
                Properties prop = getLastCustomSyncIdCount(objType);
                Long objectId = (Long) prop.get("firstAvailableObjectId");
                Integer count = (Integer) prop.get("count");
                // A count of 0 means no custom object exists yet, and above 10 means it is full;
                // in both cases a new object is made. Example: 4 attribute rows, objectGUID
                // included, means append; 11 means create. If the lookup failed and count is
                // missing, unboxing throws and the catch ends the call with no change.
                if ((count == 0) || (count > 10)) {
                    addNewSyncCustomObject(objType, ldapName, searchString);
                } else {
                    addNewSyncObjCustomAttributes(objType, ldapName, objectId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addNewSyncCustomObject(String objType, String ldapName)
            throws DataAccessException {
        addNewSyncCustomObject(objType, ldapName, null);
    }

    /**
     * Adds the object row, two attribute rows (ldapName and objectGUID) and a report-type row
     * together in one add. The new object starts with IS_ENABLED false. The type and priority both
     * use the highest existing priority plus one. Example: base type "User" with highest priority
     * 12 gives "User_CUSTOM_13" and priority 13.
     */
    private void addNewSyncCustomObject(String objType, String ldapName, String searchString)
            throws DataAccessException {
        Properties prop = getSyncObjectInfo(objType);
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ADSADSyncObjects");
        r.set("OBJECT_TYPE", (String) prop.get("OBJECT_TYPE") + "_CUSTOM_" + ((Long) prop.get("higheshPriorityId") + 1));
        if (searchString == null) {
            r.set("SEARCH_STRING", (String) prop.get("SEARCH_STRING"));
        } else {
            r.set("SEARCH_STRING", searchString);
        }
        r.set("IS_FULL_REFRESEH_ENABLED", Boolean.TRUE);
        r.set("IS_CUSTOM_SYNC", Boolean.TRUE);
        r.set("IS_ENABLED", Boolean.FALSE);
        r.set("PRIORITY_ID", (Long) prop.get("higheshPriorityId") + 1);

        dObj.addRow(r);
        Row attrRow = new Row("ADSADSyncObjAttributes");
        attrRow.set("OBJECT_ID", r.get("OBJECT_ID"));
        attrRow.set("ATTRIB_LDAP_NAME", ldapName);
        dObj.addRow(attrRow);

        Row attrRow1 = new Row("ADSADSyncObjAttributes");
        attrRow1.set("OBJECT_ID", r.get("OBJECT_ID"));
        attrRow1.set("ATTRIB_LDAP_NAME", "objectGUID");
        dObj.addRow(attrRow1);

        Row reportTypeRow = new Row("ADSADSyncObjVsReportTypes");
        reportTypeRow.set("OBJECT_ID", r.get("OBJECT_ID"));
        reportTypeRow.set("REPORT_TYPE", objType);
        dObj.addRow(reportTypeRow);
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Writes the new attribute row, then deletes every ADSADSynchronization row for that object in
     * all domains, clearing its stored sync state. If the write throws, the delete is skipped and
     * the error is printed.
     */
    private void addNewSyncObjCustomAttributes(String objType, String ldapName, Long objectId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSADSyncObjAttributes");
            r.set("OBJECT_ID", objectId);
            r.set("ATTRIB_LDAP_NAME", ldapName);
            dataObj.addRow(r);
            CommonUtil.getPersistence().update(dataObj);
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, 0);
            CommonUtil.getPersistence().delete(c);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the non-multi-DC objects joined with their report types for the highest PRIORITY_ID,
     * which is 0 when none exist. It then reads SEARCH_STRING and OBJECT_TYPE from a row whose
     * report type is objType. The priority is stored first, so a failed row lookup still leaves it
     * in the result.
     */
    public Properties getSyncObjectInfo(String objType) {
        Properties prop = new Properties();
        try {
            String baseTable = "ADSADSyncObjects";
            String childTable = "ADSADSyncObjVsReportTypes";
            String objectType = "REPORT_TYPE";
            String priorityId = "PRIORITY_ID";
            String objectID = "OBJECT_ID";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            String isMultiDCSync = "IS_MULTI_DC_SYNC";

            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
            Join join = new Join(new Table(baseTable), new Table(childTable),
                    new String[]{objectID}, new String[]{objectID}, 2);
            sq.addJoin(join);
            sq.addSelectColumn(new Column(baseTable, "*"));
            sq.addSelectColumn(new Column(childTable, "*"));
            Criteria sqCrit = new Criteria(new Column(baseTable, isMultiDCSync), "false", 0);
            sq.setCriteria(sqCrit);

            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator it = dataObj.getRows(baseTable);
            Long higheshPriorityId = 0l;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long prtyId = (Long) r.get(priorityId);
                if (higheshPriorityId < prtyId) {
                    higheshPriorityId = prtyId;
                }
            }

            prop.put("higheshPriorityId", higheshPriorityId);
            Criteria crit = new Criteria(new Column(childTable, objectType), objType, 0);

            Row firstRow = dataObj.getRow(baseTable, crit);
            prop.put("SEARCH_STRING", firstRow.get("SEARCH_STRING"));
            prop.put("OBJECT_TYPE", firstRow.get("OBJECT_TYPE"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Finds a custom object of objType that holds ldapName and returns its OBJECT_TYPE and
     * OBJECT_ID from the first row. The result is empty when there is no match or the query fails;
     * removeCustomAttrFromSync relies on that emptiness.
     */
    public Properties getSyncObjectInfo(String objType, String ldapName) {
        Properties prop = new Properties();
        try {
            String baseTable = "ADSADSyncObjects";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String childTable = "ADSADSyncObjAttributes";
            String objectType = "REPORT_TYPE";
            String objectID = "OBJECT_ID";
            String attrLdapName = "ATTRIB_LDAP_NAME";


            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
            Criteria crit = new Criteria(Column.getColumn(baseTable, "IS_CUSTOM_SYNC"), Boolean.TRUE, 0);
            crit = crit.and(new Criteria(Column.getColumn(childTable1, objectType), objType, 0));
            crit = crit.and(new Criteria(Column.getColumn(childTable, attrLdapName), ldapName, 0));

            Join join = new Join(new Table(baseTable), new Table(childTable),
                    new String[]{objectID}, new String[]{objectID}, 2);
            Join join1 = new Join(new Table(baseTable), new Table(childTable1),
                    new String[]{objectID}, new String[]{objectID}, 2);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(baseTable, "*"));
            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            if ((dataObj != null) && (!dataObj.isEmpty())) {
                Row row = dataObj.getFirstRow(baseTable);
                prop.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
                prop.put("OBJECT_ID", row.get("OBJECT_ID"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Lists the LDAP names of every attribute row of every custom object of objType, objectGUID
     * included. A name held by two objects appears twice. Any failure returns whatever was
     * collected.
     */
    public ArrayList<String> getCustomAttrSyncList(String objType) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            String baseTable = "ADSADSyncObjects";
            String childTable = "ADSADSyncObjAttributes";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String objectID = "OBJECT_ID";
            String objectType = "REPORT_TYPE";
            String attrLdapName = "ATTRIB_LDAP_NAME";
            String priorityId = "PRIORITY_ID";


            SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
            Criteria crit = new Criteria(new Column(baseTable, "IS_CUSTOM_SYNC"), Boolean.TRUE, 0);
            crit = crit.and(new Criteria(new Column(childTable1, objectType), objType, 0));

            SortColumn sort = new SortColumn(
                    Column.getColumn(baseTable, priorityId), true);
            Join join = new Join(new Table(baseTable), new Table(childTable),
                    new String[]{objectID}, new String[]{objectID}, 2);
            Join join1 = new Join(new Table(baseTable), new Table(childTable1),
                    new String[]{objectID}, new String[]{objectID}, 2);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(sort);
            sq.addSelectColumn(new Column(baseTable, objectID));
            sq.addSelectColumn(new Column(baseTable, priorityId));
            sq.addSelectColumn(new Column(childTable, objectID));
            sq.addSelectColumn(new Column(childTable, attrLdapName));
            sq.addSelectColumn(new Column(childTable1, objectID));
            sq.addSelectColumn(new Column(childTable1, objectType));

            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator it = dataObj.getRows(childTable);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long objectId = (Long) r.get(objectID);
                String ldapName = (String) r.get(attrLdapName);
                list.add(ldapName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reports the first nonzero object ID met among the custom objects' attribute rows, together
     * with how many of those rows carry that ID. Example: rows 40/objectGUID, 40/dept, 40/title,
     * 41/x give 40 and 3. With no rows both values are 0. If the query fails, the Properties come
     * back empty.
     */
    public Properties getLastCustomSyncIdCount(String objType) {
        Properties prop = new Properties();
        try {
            Integer count = 0;
            String baseTable = "ADSADSyncObjects";
            String childTable = "ADSADSyncObjAttributes";
            String childTable1 = "ADSADSyncObjVsReportTypes";
            String objectID = "OBJECT_ID";
            String objectType = "REPORT_TYPE";
            String priorityId = "PRIORITY_ID";
            String attrLdapName = "ATTRIB_LDAP_NAME";


            SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
            Criteria crit = new Criteria(new Column(baseTable, "IS_CUSTOM_SYNC"), Boolean.TRUE, 0);
            crit = crit.and(new Criteria(new Column(childTable1, objectType), objType, 0));

            SortColumn sort = new SortColumn(
                    Column.getColumn(baseTable, priorityId), false);
            Join join = new Join(new Table(baseTable), new Table(childTable),
                    new String[]{objectID}, new String[]{objectID}, 2);
            Join join1 = new Join(new Table(baseTable), new Table(childTable1),
                    new String[]{objectID}, new String[]{objectID}, 2);
            sq.addJoin(join1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(sort);
            sq.addSelectColumn(new Column(baseTable, objectID));
            sq.addSelectColumn(new Column(baseTable, priorityId));
            sq.addSelectColumn(new Column(childTable, objectID));
            sq.addSelectColumn(new Column(childTable, attrLdapName));

            DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            Iterator it = dataObj.getRows(childTable);
            Long firstAvailableObjectId = 0l;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long objectId = (Long) r.get(objectID);
                if (firstAvailableObjectId == 0) {
                    firstAvailableObjectId = objectId;
                }
                if (objectId.equals(firstAvailableObjectId)) {
                    count += 1;
                }
            }
            prop.put("firstAvailableObjectId", firstAvailableObjectId);
            prop.put("count", count);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Deletes one attribute row of the custom object holding ldapName. When exactly one attribute
     * row then remains, as with the objectGUID row created alongside the first attribute, it also
     * deletes the object row and its ADSADSynchronization rows. Example: an object with objectGUID
     * and dept loses dept and is removed.
     */
    public void removeCustomAttrFromSync(String objType, String ldapName) {
        try {
            Properties attrProp = getSyncObjectInfo(objType, ldapName);
            if (!attrProp.isEmpty()) {
                String objectID = "OBJECT_ID";
                String baseTable = "ADSADSyncObjects";
                String childTable = "ADSADSyncObjAttributes";
                String attrLdapName = "ATTRIB_LDAP_NAME";

                Long objectId = Long.valueOf(attrProp.get(objectID).toString());

                Criteria deleteCrit = new Criteria(Column.getColumn(childTable, objectID), objectId, 0);
                deleteCrit = deleteCrit.and(new Criteria(Column.getColumn(childTable, attrLdapName), ldapName, 0));
                CommonUtil.getPersistence().delete(deleteCrit);

                int count = getAttrCount(objectId);

                if (count == 1) {
                    deleteCrit = new Criteria(Column.getColumn(baseTable, objectID), objectId, 0);
                    CommonUtil.getPersistence().delete(deleteCrit);
                    deleteCrit = new Criteria(Column.getColumn("ADSADSynchronization", objectID), objectId, 0);
                    CommonUtil.getPersistence().delete(deleteCrit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the object's attribute rows through the non-cached persistence. A null DataObject or
     * any failure gives 0, which in removeCustomAttrFromSync leaves the object row in place.
     */
    public int getAttrCount(Long objectId) {
        int count = 0;
        try {
            String tableName = "ADSADSyncObjAttributes";
            String objectID = "OBJECT_ID";

            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, objectID), objectId, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                count = dataObj.size(tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
