/*
 * Synchronises one ranged linked attribute, the member or the manager link, from directory entries
 * into linked-attribute tables that map front-link object IDs to back-link object IDs.
 * setProperties must run first. It picks the link type and front-link object class from the object
 * type, creates temp tables for this queue registration and, on a full sync, clears the existing
 * link rows. Each addRow call resolves the front-link GUID and every back-link DN to unique IDs,
 * then queues additions, deletions and primary-group updates. finalizeSync applies the deletion
 * and update temp tables, drops them and logs the counters that every helper shares through
 * fields.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueProperties;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RangedAttributeSyncImpl extends BaseSyncImpl {

    private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
    private static final String ADDED_RANGE = ";range=1-1";
    private static final String REMOVED_RANGE = ";range=0-0";

    /**
     * Chosen by initLinkedAttrProperties. Its linkName forms the property keys read in addRow, and
     * its linkedAttrTableName is the table every non-cross-domain link row goes to.
     */
    protected RangedAttributeSyncUtil.LinkTypes linkedAttributeType;
    /**
     * Set only for member objects and null otherwise, so every cross-domain branch checks it
     * before storing a back link by DN.
     */
    protected RangedAttributeSyncUtil.LinkTypes crossDomainlinkedAttrType;
    /**
     * Derived from the objectType prefix in initLinkedAttrProperties. It stays null when no known
     * prefix matches.
     */
    protected Integer frontLinkObjectTypeID;

    /**
     * Both names are derived from queueRegID by RangedAttributeSyncUtil, which gives one pair of
     * temp tables per queue registration; finalizeSync reads and then drops them.
     */
    protected String linkedAttrUpdationTempTableName;
    protected String linkedAttrDeletionTempTableName;

    private String crossDomainAttrDeletionTempTableName;
    /**
     * Filled in setProperties as linkName plus ";range=1-1" and ";range=0-0". addRow treats DNs
     * under the first key as added links and DNs under the second as removed links.
     */
    private String addRangeName = null;
    private String removeRangeName = null;
    
    /**
     * ID of the "rangedAttr" object class. It also selects the queue through which deletion rows
     * reach the temp tables.
     */
    protected Integer objectClassId = 0;

    /**
     * Each running counter rolls into its total once it reaches a threshold: 100000 for objects,
     * added and updated links, and 1000 for removed links. finalizeStats adds whatever remains.
     */
    private int objectsAddedCount = 0;
    protected int totalObjectsAddedCount = 0;

    protected int backLinksAddedCount = 0;
    protected int totalBackLinksAddedCount = 0;

    protected int backLinksRemovedCount = 0;
    protected int totalBackLinksRemovedCount = 0;

    protected int frontLinksRemovedCount = 0;
    protected int totalFrontLinksRemovedCount = 0;

    protected int backLinksUpdatedCount = 0;
    protected int totalBackLinksUpdatedCount = 0;

    /**
     * Counts back-link DNs that resolved to a GUID. It is only logged, in finalizeSync.
     */
    protected int getGUIDCall = 0;

    /**
     * Shared map taken from additionalProp in setProperties. addRow writes progress into it, so it
     * must be set before the first addRow.
     */
    protected Hashtable dcStatusObject = null;
    protected long startSyncTime;
    
    /**
     * Collects the addition rows of one front link in USN mode. It is recreated for each USN
     * addRow and flushed in a single updateData call.
     */
    protected ArrayList<Hashtable> tableRowMapList;

    @Override
    public void addRow(Properties prop) {
        // Reports the running counter, not the total. After 100005 additions the counter has
        // rolled over at 100000, so COUNT shows 5.
        dcStatusObject.put("COUNT", backLinksAddedCount);
        LOGGER.fine(prop.toString());

        String receivedObjectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");

        // Without a GUID the front-link object cannot be resolved, so the whole entry is skipped.
        if (receivedObjectGUID.isEmpty()) {
            LOGGER.severe("Received empty GUID.. so can not proceed...:" + prop);
            return;
        }

        // Normalises the GUID to the braced, upper-case form used for lookups, e.g. "ab12-cd"
        // becomes "{AB12-CD}". It is written back into prop so later reads see the same form.
        String frontLinkObjectGUID = "{" + receivedObjectGUID + "}";
        frontLinkObjectGUID = frontLinkObjectGUID.toUpperCase();

        RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", frontLinkObjectGUID);

        String frontLinkObjectDN = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName");

        try {
            // When the object is not known yet, a unique ID is taken from ObjectUVHCache and an
            // object row is inserted. Link rows written afterwards then refer to an existing
            // object.
            Long frontLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, frontLinkObjectGUID);

            if (frontLinkObjectID == null) {
                String uniqId = ObjectUVHCache.getUniqueIdForGuid(frontLinkObjectGUID, frontLinkObjectTypeID, domainName);
                frontLinkObjectID = Long.valueOf(uniqId);

                RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(queueRegID, String.valueOf(frontLinkObjectID), frontLinkObjectGUID, frontLinkObjectDN, frontLinkObjectTypeID, domainName);
            }
            // In USN mode the entry carries the full current value list under linkName rather than
            // range keys. An absent or empty list therefore means every link of this front link is
            // gone.
            if (isSyncUSNType) {
                tableRowMapList = new ArrayList<>();
                ArrayList<String> DNsList = (ArrayList) prop.get(linkedAttributeType.linkName);
                processLinksForUSNSyncType(frontLinkObjectID, DNsList);

            } else if (RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1")
                    || frontLinkObjectDN.endsWith("CN=Deleted Objects," + domainDN)) {
                // A deleted front-link object (isDeleted "1" or a DN under the Deleted Objects
                // container) is only handled on an incremental sync. A full sync has already
                // cleared the link rows in setProperties.
                if (!isFullSync) {
                    processFrontLinkDeletion(frontLinkObjectID);
                    // Passing the ID as the back-link argument queues removal of the rows where
                    // this object is the back link. Together with processFrontLinkDeletion, the
                    // object is removed from both sides of the link.
                    addRowForDeletionQueue(null, frontLinkObjectID);

                }
            } else if (prop.containsKey(addRangeName) || prop.containsKey(removeRangeName)) {
                if (prop.containsKey(addRangeName)) {
                    ArrayList<String> addedMembersDN = (ArrayList<String>) prop.get(addRangeName);
                    processLinksForAddition(frontLinkObjectID, addedMembersDN);
                }

                // Removals are ignored on a full sync, because the tables are being rebuilt from
                // the added values only.
                if (prop.containsKey(removeRangeName) && !isFullSync) {
                    ArrayList<String> removedMembersDN = (ArrayList<String>) prop.get(removeRangeName);

                    processBackLinksDeletion(frontLinkObjectID, removedMembersDN);
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in RangedAttributeSyncImpl - addRow() for :: " + prop);
            e.printStackTrace();
        }
    }

    /**
     * Copies the base object class's queue properties for queueRegID onto the ranged-attribute
     * queue, so that rows queued through objectClassId use the same registration. A "USN" syncType
     * also switches that method to "usn" and sets isSyncUSNType before the base setProperties
     * runs.
     */
    protected void setRangedSyncCommonProperties(String domainName, String baseTableName, String objectType,
            Long queueRegID, boolean isFullSync, SidQueue queue,
            ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer,
            String tempTableName, Hashtable managerHash, Hashtable additionalProp) {
        this.objectClassId = DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId();

        QueueProperties baseQueueProps = QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId()).getQueueProp(queueRegID);

        Queue rangedQueue = QueueHandler.getInstance().getQueue(objectClassId);

        // additionalProp must hold a "syncType" string; the comparison ignores case.
        if (((String) additionalProp.get("syncType")).equalsIgnoreCase("USN")) {
            isSyncUSNType = true;
            baseQueueProps.setMethod("usn");
        }
        rangedQueue.setQueueObject(queueRegID, baseQueueProps);

        super.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, additionalProp);
    }

    @Override
    public void setProperties(String domainName, String baseTableName, String objectType,
            Long queueRegID, boolean isFullSync, SidQueue queue,
            ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer,
            String tempTableName, Hashtable managerHash, Hashtable additionalProp) {
        startSyncTime = System.currentTimeMillis();

        setRangedSyncCommonProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, additionalProp);

        // Must be assigned before any addRow call, which writes progress into this map.
        dcStatusObject = (Hashtable) additionalProp.get("DC_STATUS_OBJECT");

        linkedAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfRangedAttrDeletion(queueRegID);
        linkedAttrUpdationTempTableName = RangedAttributeSyncUtil.getTempTableOfRangedAttrUpdation(queueRegID);

        try {
            // Runs before anything that reads linkedAttributeType or crossDomainlinkedAttrType,
            // which includes the range key names built below.
            initLinkedAttrProperties(objectType);

            RangedAttributeSyncUtil.createLinkedAttrDeletionTable(linkedAttrDeletionTempTableName);

            // Only member syncs get the cross-domain deletion temp table, and only member syncs in
            // USN mode get the updation temp table.
            if (objectType.endsWith("member_rangedAttr")) {
                crossDomainAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfCrossDomainAttrDeletion(queueRegID);
                RangedAttributeSyncUtil.createLinkedAttrDeletionTable(crossDomainAttrDeletionTempTableName, "ADSMCrossDomainAttrsDeleteInfo");

                if (isSyncUSNType) {
                    RangedAttributeSyncUtil.createLinkedAttrDeletionTable(linkedAttrUpdationTempTableName, "ADSMLinkedAttrUpdateInfo");
                }
            }

            LOGGER.info("Check and create linked attr tables...");
            QueueUtil.checkAndCreateTable(linkedAttributeType.linkedAttrTableName);
            if (objectType.endsWith("member_rangedAttr")) {
                QueueUtil.checkAndCreateTable(crossDomainlinkedAttrType.linkedAttrTableName);
            }

            this.addRangeName = linkedAttributeType.linkName + ";range=1-1";
            this.removeRangeName = linkedAttributeType.linkName + ";range=0-0";

            // A full sync rebuilds the links from scratch, so this domain's existing rows are
            // removed first.
            if (isFullSync == true) {
                LOGGER.info("Deleting the existing linked attribute table entries for recreation...");
                // When exactly one domain is configured and the object type is not a manager type,
                // all of the domain's rows are cleared through the queue. Otherwise only rows
                // whose front link belongs to this domain are deleted, which leaves other domains'
                // links in place.
                if (DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().size() == 1 && !objectType.contains("manager")) {
                    QueueHandler.getInstance().getQueue(objectClassId).deleteData(domainName, linkedAttributeType.linkedAttrTableName);
                    if (objectType.endsWith("member_rangedAttr")) {
                        QueueHandler.getInstance().getQueue(objectClassId).deleteData(domainName, crossDomainlinkedAttrType.linkedAttrTableName);
                    }
                } else {
                    // The subquery selects UNIQUE_ID from the front-link class's base table,
                    // filtered by DOMAIN_NAME against this domain, and the delete criteria below
                    // compare FRONTLINK_OBJECT_ID with it.
                    String objectBaseTable = DirectoryObjectAPI.getInstance().getObjectClass(frontLinkObjectTypeID).getBaseTable();

                    SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(objectBaseTable));

                    frontLinkSelectQuery.addSelectColumn(Column.getColumn(objectBaseTable, "UNIQUE_ID"));

                    Criteria deleteCriteria = new Criteria(Column.getColumn(objectBaseTable, "DOMAIN_NAME"), domainName, 0);
                    frontLinkSelectQuery.setCriteria(deleteCriteria);
                    DerivedColumn frontLinkDerivedColumn = new DerivedColumn(objectBaseTable, frontLinkSelectQuery);

                    DeleteQuery deleteQuery = new DeleteQueryImpl(linkedAttributeType.linkedAttrTableName);
                    deleteQuery.setCriteria(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8));
                    DataAccess.delete(deleteQuery);

                    if (objectType.endsWith("member_rangedAttr")) {
                        deleteQuery = new DeleteQueryImpl(crossDomainlinkedAttrType.linkedAttrTableName);
                        deleteQuery.setCriteria(new Criteria(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8));
                        DataAccess.delete(deleteQuery);
                    }
                }
            }
        } catch (MetaDataException | DataAccessException | SQLException e) {
            LOGGER.severe("Exception in RangedAttributeSyncImpl - setProperties()");
            e.printStackTrace();
        }
    }

    /**
     * Member types get both the local and the cross-domain link types, while manager types get
     * only MANAGER. The front-link class comes from the prefix, e.g.
     * "group_report…member_rangedAttr" gives MEMBER with the "group" class.
     */
    private void initLinkedAttrProperties(String objectType) {
        if (objectType.endsWith("member_rangedAttr")) {
            linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MEMBER;
            crossDomainlinkedAttrType = RangedAttributeSyncUtil.LinkTypes.CROSS_DOMAIN_MEMBER;
        } else if (objectType.endsWith("_managerAttr")) {
            linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MANAGER;
        }

        if (objectType.startsWith("user_report")) {
            frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("user").getId();
        } else if (objectType.startsWith("computer_report")) {
            frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("computer").getId();
        } else if (objectType.startsWith("group_report")) {
            frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("group").getId();
        } else if (objectType.startsWith("contact_report")) {
            frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("contact").getId();
        } else if (objectType.startsWith("organizationalUnit")) {
            frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit").getId();
        }
    }

    /**
     * Resolves the DN within the domain being synced.
     */
    protected void processBackLinkObjectFromAD(BackLinkObject backLinkObject, String backLinkDn) throws MetaDataException, DataAccessException {
        processBackLinkObjectFromAD(backLinkObject, backLinkDn, domainName);

    }

    /**
     * Fills in the GUID and type from the DN, then the unique ID. When no GUID is found, the
     * method returns with backLinkObjectID still null, and callers then skip the link.
     */
    protected void processBackLinkObjectFromAD(BackLinkObject backLinkObject, String backLinkDn, String domainName) throws MetaDataException, DataAccessException {
        backLinkObject.setGUIDAndTypeFromDn(domainName, backLinkDn);

        if (backLinkObject.backLinkObjectGUID == null) {
            return;
        }
        getGUIDCall++;

        try {
            // A cache hit is used directly. On a miss, an ID is allocated and an object row is
            // inserted for the back-link object, as is done for front links in addRow.
            Long uniqueId = ObjectUVHCache.getUniqueId(backLinkObject.backLinkObjectTypeID, backLinkObject.backLinkObjectGUID);
            if (uniqueId == null) {
                String uniqId = ObjectUVHCache.getUniqueIdForGuid(backLinkObject.backLinkObjectGUID, backLinkObject.backLinkObjectTypeID, domainName);
                uniqueId = Long.valueOf(uniqId);

                RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(queueRegID, uniqId, backLinkObject.backLinkObjectGUID, backLinkDn, backLinkObject.backLinkObjectTypeID, domainName);
                objectsAddedCount++;

                if (objectsAddedCount == 100000) {
                    LOGGER.info("100000 OBJECTS are added for now into OBJECTS_GENERAL_DETAILS table...");
                    this.totalObjectsAddedCount += objectsAddedCount;
                    objectsAddedCount = 0;
                }
            }

            backLinkObject.backLinkObjectID = uniqueId;
            // Records the DN with its ID and type in the cache.
            ObjectUVHCache.getInstance().addDnToHash(backLinkDn, uniqueId, backLinkObject.backLinkObjectTypeID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DNs under the Deleted Objects container are skipped. A DN whose domain cannot be determined
     * is stored by DN in the cross-domain table (member syncs only). Any other resolved DN is
     * stored by ID in the linked-attribute table.
     */
    protected void processLinksForAddition(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws MetaDataException, DataAccessException {
        for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
            // set() returns the DN and clears the slot at the same time, so the caller's list
            // holds only nulls after the loop.
            String backLinkDn = backLinksDn.set(eachDnIndex, null);

            if (!backLinkDn.endsWith("CN=Deleted Objects," + domainDN)) {
                BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
                if (backLinkObject == null && crossDomainlinkedAttrType != null) {
                    addRowForCrossDomainAdditionQueue(crossDomainlinkedAttrType.linkedAttrTableName, frontLinkObjectID, backLinkDn);
                } else if (backLinkObject != null && backLinkObject.backLinkObjectID != null && frontLinkObjectID != null) {
                    addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                }
            }
        }
    }

    /**
     * Same resolution as for additions, but without the Deleted Objects filter. Removed links are
     * only queued for deletion here and are applied in finalizeSync.
     */
    protected void processBackLinksDeletion(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws MetaDataException, DataAccessException {
        for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
            String backLinkDn = backLinksDn.set(eachDnIndex, null);

            BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
            if (backLinkObject == null && crossDomainlinkedAttrType != null) {
                addRowForCrossDomainDeletionQueue(frontLinkObjectID, backLinkDn);
            } else if (backLinkObject != null && backLinkObject.backLinkObjectID != null) {
                addRowForDeletionQueue(frontLinkObjectID, backLinkObject.backLinkObjectID);
            }
        }
    }

    /**
     * A row whose back link is null stands for every link of this front link. finalizeSync's
     * second deletion pass consumes such rows.
     */
    protected void processFrontLinkDeletion(Long frontLinkObjectID) {
        addRowForDeletionQueue(frontLinkObjectID, null);
        if (crossDomainlinkedAttrType != null) {
            addRowForCrossDomainDeletionQueue(frontLinkObjectID, null);
        }
    }

    /**
     * Each back link that resolves by ID is checked for whether this front link is its primary
     * group. On an incremental sync such links go to the updation temp table, and all other links
     * are collected for one bulk update.
     */
    protected void processLinksForUSNSyncType(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws MetaDataException, DataAccessException {
        if ((null != backLinksDn) && (0 != backLinksDn.size())) {
            for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
                String backLinkDn = backLinksDn.set(eachDnIndex, null);
                if (!backLinkDn.endsWith("CN=Deleted Objects," + domainDN)) {
                    BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
                    if (backLinkObject == null && crossDomainlinkedAttrType != null) {
                        addRowForCrossDomainAdditionQueue(crossDomainlinkedAttrType.linkedAttrTableName, frontLinkObjectID, backLinkDn);
                    } else if (backLinkObject != null && backLinkObject.backLinkObjectID != null) {
                        Long primaryGroupUVHId = ObjectUVHCache.getInstance().getPrimaryGroupUVH(backLinkObject.backLinkObjectID);

                        // On a full sync the check is skipped, so every resolved link goes to the
                        // bulk addition list.
                        if (!isFullSync && (primaryGroupUVHId != null) && (primaryGroupUVHId.equals(frontLinkObjectID))) {
                            addRowForUpdationQueue(linkedAttrUpdationTempTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                        } else {
                            addBulkRowsForAdditionQueue(linkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                        }
                    }
                }
            }
            //Add non primary group rows to linked attribute table
            if (!tableRowMapList.isEmpty()) {
                // One queue write per front link, holding every row collected by
                // addBulkRowsForAdditionQueue.
                QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId()).updateData(queueRegID, tableRowMapList);
            }
        } else {
            // A null or empty list removes all of this front link's links.
            processFrontLinkDeletion(frontLinkObjectID);
        }
    }

    /**
     * Writes the row into the updation temp table, whose IS_PRIMARY_GROUP_LINK value is later
     * copied into the linked-attribute table by processUpdatedRows.
     */
    protected void addRowForUpdationQueue(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
        boolean isRowAdded = RangedAttributeSyncUtil.addRowForAdditionQueue(queueRegID, tableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, null);

        if (isRowAdded) {
            backLinksUpdatedCount++;

            if (backLinksUpdatedCount == 100000) {
                LOGGER.info("100000 BACK_LINKS are updated for now into LINKED ATTR table...");
                this.totalBackLinksUpdatedCount += backLinksUpdatedCount;
                backLinksUpdatedCount = 0;
            }
        }
    }

    /**
     * Only builds the row map without writing it. Non-empty maps are appended to tableRowMapList,
     * which processLinksForUSNSyncType flushes afterwards, so tableRowMapList must already have
     * been created by addRow.
     */
    protected void addBulkRowsForAdditionQueue(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
        Hashtable tableRowMap = RangedAttributeSyncUtil.addRowForAdditionQueueForUSNSyncType(tableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, null);

        if (!tableRowMap.isEmpty()) {
            tableRowMapList.add(tableRowMap);

            backLinksAddedCount++;

            if (backLinksAddedCount == 100000) {
                LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
                this.totalBackLinksAddedCount += backLinksAddedCount;
                backLinksAddedCount = 0;
            }
        }
    }

    protected void addRowForAdditionQueue(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
        boolean isRowAdded = RangedAttributeSyncUtil.addRowForAdditionQueue(queueRegID, tableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, null);

        if (isRowAdded) {
            backLinksAddedCount++;

            if (backLinksAddedCount == 100000) {
                LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
                this.totalBackLinksAddedCount += backLinksAddedCount;
                backLinksAddedCount = 0;
            }
        }
    }

    /**
     * The back-link ID and type are null and the DN is stored instead, because the object belongs
     * to a domain that could not be resolved to an ID.
     */
    protected void addRowForCrossDomainAdditionQueue(String tableName, Long frontLinkId, String backLinkDN) {
        boolean isRowAdded = RangedAttributeSyncUtil.addRowForAdditionQueue(queueRegID, tableName, frontLinkId, null, null, false, backLinkDN);

        if (isRowAdded) {
            backLinksAddedCount++;

            if (backLinksAddedCount == 100000) {
                LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
                this.totalBackLinksAddedCount += backLinksAddedCount;
                backLinksAddedCount = 0;
            }
        }
    }

    /**
     * RangedAttributeSyncUtil fills sb with the row text and returns its key. The row is queued as
     * a nested map from temp table name to key to row text, and is skipped when the key is null or
     * the text is empty. The removed counter rolls over at 1000.
     */
    protected void addRowForCrossDomainDeletionQueue(Long frontLinkObjectId, String backLinkObjectDN) {
        try {
            StringBuilder sb = new StringBuilder();
            String uniqueId = RangedAttributeSyncUtil.formCrossDomainAttrDeletionTableRow(sb, frontLinkObjectId, backLinkObjectDN);
            String dumpRowString = sb.toString();

            if ((null != uniqueId) && (!dumpRowString.isEmpty())) {
                Hashtable tableRowMap = new Hashtable<>();
                Hashtable hash = new Hashtable<>();
                hash.put(uniqueId, sb.toString());
                tableRowMap.put(crossDomainAttrDeletionTempTableName, hash);

                QueueHandler.getInstance().getQueue(objectClassId).updateData(queueRegID, tableRowMap);

                backLinksRemovedCount++;
                if (backLinksRemovedCount >= 1000) {
                    this.totalBackLinksRemovedCount += backLinksRemovedCount;
                    backLinksRemovedCount = 0;
                }
            }
        } catch (Exception e) {
            LOGGER.info("Exception occured in addRowForDeletionQueue()");
            e.printStackTrace();
        }
    }

    /**
     * Same shape as addRowForCrossDomainDeletionQueue, but it targets the linked-attribute
     * deletion temp table and either ID may be null, meaning all links on that side.
     */
    protected void addRowForDeletionQueue(Long frontLinkObjectId, Long backLinkObjectId) {
        try {
            StringBuilder sb = new StringBuilder();
            String uniqueId = RangedAttributeSyncUtil.formLinkedAttributeDeletionTableRow(sb, frontLinkObjectId, backLinkObjectId);
            String dumpRowString = sb.toString();

            if ((null != uniqueId) && (!dumpRowString.isEmpty())) {
                Hashtable tableRowMap = new Hashtable<>();
                Hashtable hash = new Hashtable<>();
                hash.put(uniqueId, sb.toString());
                tableRowMap.put(linkedAttrDeletionTempTableName, hash);

                QueueHandler.getInstance().getQueue(objectClassId).updateData(queueRegID, tableRowMap);

                backLinksRemovedCount++;
                if (backLinksRemovedCount >= 1000) {
                    this.totalBackLinksRemovedCount += backLinksRemovedCount;
                    backLinksRemovedCount = 0;
                }
            }
        } catch (Exception e) {
            LOGGER.info("Exception occured in addRowForDeletionQueue()");
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the object is unknown and no domain name can be derived from its DN.
     * Callers take that as a cross-domain link. Otherwise the object is resolved against the
     * domain named in its own DN.
     */
    private BackLinkObject getBackLinkObjectFromDn(String backLinkDn) throws MetaDataException, DataAccessException {
        BackLinkObject backLinkObject = RangedAttributeSyncUtil.getBackLinkObjectInfoFromDn(linkedAttributeType, backLinkDn);

        // Add new row into OBJECTS_GENERAL_DETAILS if it not exists
        if (backLinkObject.backLinkObjectID == null) {
            String objDomainName = DomainUtil.getDomainNamefromDN(backLinkDn);

            if ((objDomainName == null) || (objDomainName.equalsIgnoreCase(""))) {
                LOGGER.fine("Cross Domain Link from unconfigured domain :::" + backLinkDn);
                return null;
            }

            processBackLinkObjectFromAD(backLinkObject, backLinkDn, objDomainName);
        }

        return backLinkObject;
    }

    /**
     * Deletion without the primary-group filter, as used for the cross-domain table.
     */
    protected void processMarkedAsDeletedRows(String deletionTempTableName, String tableName, String frontLinkColumnName, String backLinkColumnName) {
        processMarkedAsDeletedRows(deletionTempTableName, tableName, frontLinkColumnName, backLinkColumnName, false);
    }

    /**
     * Applies a deletion temp table in three passes and then drops it. Pass one removes exact
     * front/back pairs, pass two removes all links of front links queued alone, and pass three
     * removes all links of back links queued alone.
     */
    protected void processMarkedAsDeletedRows(String deletionTempTableName, String tableName, String frontLinkColumnName, String backLinkColumnName, boolean isPrimaryGroupLinkExists) {
        try {
            SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTableName));
            frontLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTableName, frontLinkColumnName));
            DerivedColumn frontLinkDerivedColumn = new DerivedColumn(deletionTempTableName, frontLinkSelectQuery);

            SelectQuery backLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTableName));
            backLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTableName, backLinkColumnName));
            DerivedColumn backLinkDerivedColumn = new DerivedColumn(deletionTempTableName, backLinkSelectQuery);

            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            // First pass: delete the rows whose front link and back link appear together in one
            // row of the temp table, so (A,X) and (B,Y) there leave the link (A,Y) in place.
            String[] joinColumns = new String[]{frontLinkColumnName, backLinkColumnName};
            deleteQuery.addJoin(new Join(tableName, deletionTempTableName, joinColumns, joinColumns, Join.INNER_JOIN));
            DataAccess.delete(deleteQuery);

            // Narrows the front-link subquery by a criteria on the back-link column with null.
            // This makes pass two target the rows queued by processFrontLinkDeletion, which have
            // no back link.
            frontLinkSelectQuery.setCriteria(new Criteria(Column.getColumn(deletionTempTableName, backLinkColumnName), null, 0));
            frontLinkDerivedColumn = new DerivedColumn(deletionTempTableName, frontLinkSelectQuery);

            deleteQuery = new DeleteQueryImpl(tableName);
            Criteria frontLinkCriteria = new Criteria(Column.getColumn(tableName, frontLinkColumnName), frontLinkDerivedColumn, 8);

            // In USN mode this pass is further restricted by IS_PRIMARY_GROUP_LINK compared with
            // 0.
            if (isPrimaryGroupLinkExists) {
                frontLinkCriteria = frontLinkCriteria.and(new Criteria(Column.getColumn(tableName, "IS_PRIMARY_GROUP_LINK"), Integer.valueOf(0), 0));
            }

            deleteQuery.setCriteria(frontLinkCriteria);
            DataAccess.delete(deleteQuery);

            // Pass three uses the mirror case: rows queued with a null front link, as addRow does
            // for a deleted object, remove that object wherever it is the back link.
            backLinkSelectQuery.setCriteria(new Criteria(Column.getColumn(deletionTempTableName, frontLinkColumnName), null, 0));
            backLinkDerivedColumn = new DerivedColumn(deletionTempTableName, backLinkSelectQuery);
            deleteQuery = new DeleteQueryImpl(tableName);
            Criteria backLinkCriteria = new Criteria(Column.getColumn(tableName, backLinkColumnName), backLinkDerivedColumn, 8);

            deleteQuery.setCriteria(backLinkCriteria);
            DataAccess.delete(deleteQuery);

            // The temp table is dropped after use, so each deletion table is processed once per
            // sync.
            DataAccess.dropTable(deletionTempTableName);
        } catch (DataAccessException | SQLException e) {
            e.printStackTrace();
        }
    }

    //Update front link and back link temp table to linked attribute table
    protected void processUpdatedRows(String tempTableName, String tableName) {
        // Only IS_PRIMARY_GROUP_LINK is copied, and rows are matched on both ID columns.
        List<String> tableColumns = Arrays.asList("IS_PRIMARY_GROUP_LINK");
        String[] criteriaColumns = {"FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID"};

        StringBuilder sb = new StringBuilder();
        // For table L and temp table T this builds "L.FRONTLINK_OBJECT_ID=T.FRONTLINK_OBJECT_ID
        // AND L.BACKLINK_OBJECT_ID=T.BACKLINK_OBJECT_ID".
        for (int i = 0; i < criteriaColumns.length; i++) {
            if (i != 0) {
                sb.append(" AND ");
            }
            sb.append(tableName + "." + criteriaColumns[i] + "=");
            sb.append(tempTableName + "." + criteriaColumns[i]);
        }
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String sql =queryGen.updateTempTable(tableName, tempTableName, tableColumns, tableColumns, null, sb.toString());
        LOGGER.log(Level.FINE, "update query : " + sql);
        DBUtil.executeQuery(sql);

        try {
            DataAccess.dropTable(tempTableName);
        } catch (DataAccessException | SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the remainder of each running counter below its threshold to the total before the
     * totals are logged.
     */
    protected void finalizeStats() {
        this.totalObjectsAddedCount += objectsAddedCount;

        this.totalBackLinksAddedCount += backLinksAddedCount;

        this.totalBackLinksRemovedCount += backLinksRemovedCount;

        this.totalFrontLinksRemovedCount += frontLinksRemovedCount;

        this.totalBackLinksUpdatedCount += backLinksUpdatedCount;
    }

    @Override
    public void finalizeSync() {
        finalizeStats();

        // Updates run before deletions, because the USN deletion pass filters on
        // IS_PRIMARY_GROUP_LINK and needs the updated values.
        if (isSyncUSNType) {
            processUpdatedRows(linkedAttrUpdationTempTableName, linkedAttributeType.linkedAttrTableName);
        }

        processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", isSyncUSNType);

        if (crossDomainlinkedAttrType != null) {
            // The cross-domain deletion table exists only for member syncs, where setProperties
            // assigned its name.
            if (crossDomainAttrDeletionTempTableName != null) {
                processMarkedAsDeletedRows(crossDomainAttrDeletionTempTableName, crossDomainlinkedAttrType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_DN");
            }
        }

        LOGGER.info("*****************PRINTING THE STATISTICS OF RANGED ATTR*****************");
        LOGGER.info("total object rows added :" + totalObjectsAddedCount);
        LOGGER.info("total Back link rows added : " + totalBackLinksAddedCount);
        LOGGER.info("total Back link rows updated : " + totalBackLinksUpdatedCount);
        LOGGER.info("total Back link rows removed :" + totalBackLinksRemovedCount);
        LOGGER.info("total Front link rows removed :" + totalFrontLinksRemovedCount);
        LOGGER.info("get GUID call :" + getGUIDCall);
        LOGGER.info("Taken time for all the above mentioned : " + (System.currentTimeMillis() - startSyncTime));
        LOGGER.info("*****************END OF STATISTICS OF RANGED ATTR*****************");
    }

    /**
     * Moves cross-domain links whose stored DN matches this domain's default naming context into
     * the local linked-attribute table by ID. Each moved link is also queued for removal from the
     * cross-domain table. At the end, every row matching the criteria is deleted directly from the
     * cross-domain table.
     */
    @Override
    public void updateCrossDomainMemberDetails() {
        try {
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            // The criteria compares BACKLINK_OBJECT_DN with this domain's default naming context,
            // and the final delete reuses it.
            Criteria c = new Criteria(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "BACKLINK_OBJECT_DN"), defaultNamingContext, 11);
            SelectQuery query = new SelectQueryImpl(Table.getTable(crossDomainlinkedAttrType.linkedAttrTableName));
            query.addSelectColumn(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "*"));
            query.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(crossDomainlinkedAttrType.linkedAttrTableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long frontLinkObjectID = (Long) r.get("FRONTLINK_OBJECT_ID");
                    String backLinkDn = (String) r.get("BACKLINK_OBJECT_DN");
                    BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
                    // Rows whose DN still cannot be resolved to an ID are not copied, but the
                    // delete below removes them too.
                    if (backLinkObject.backLinkObjectID != null && frontLinkObjectID != null) {
                        addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                        addRowForCrossDomainDeletionQueue(frontLinkObjectID, backLinkDn);
                    }
                }
            }
            CommonUtil.getPersistence().delete(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
