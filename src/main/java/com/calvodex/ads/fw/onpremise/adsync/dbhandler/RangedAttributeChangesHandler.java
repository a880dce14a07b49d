/*
 * Turns per-object changes to a ranged link attribute (a member or manager value list) into rows
 * of a linked-attribute table and, for member profiles, a cross-domain link table. Construction
 * loads object-class caches, picks the link table type from the sync profile, and creates
 * timestamp-suffixed temp tables copied from the link, deletion and update tables; on full sync it
 * also clears stored links. Each addToTempTable call resolves the front-link object, queues
 * new-object rows in discoveryChangesDo and link, cross-domain or deletion rows in addtionRows,
 * and flushes both when their counters pass batchSize. handleChanges must run after all of those
 * calls: it flushes what remains, moves temp rows into the linked tables, applies deletions and
 * primary-group flags, and drops the temp tables.
 */
package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.adsync.dbhandler.ADSyncDBDump;
import com.calvodex.ads.fw.common.adsync.dbhandler.AttributeChangesHandler;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.adsync.util.DomainCache;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.adsync.handler.ObjectUVHCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONObject;

/**
 * Changes handler for the Ranged Attribute type
 */

public class RangedAttributeChangesHandler extends AttributeChangesHandler {
    private static final Logger LOGGER = Logger.getLogger(RangedAttributeChangesHandler.class.getName());
    /**
     * LDAP attributes range filters
     */
    private static final String ADDED_RANGE = ";range=1-1", REMOVED_RANGE = ";range=0-0";
    /**
     * Cache related with ObjectClass
     */
    public Hashtable<String, Integer> objectClassVsId = new Hashtable<String, Integer>();
    /**
     * Reverse of objectClassVsId; getAllObjectClass fills both maps from the same ADSADObjects
     * rows.
     */
    public Hashtable<Integer, String> iDVsobjectClass = new Hashtable<Integer, String>();
    /**
     * Object id to BASE_TABLE_NAME, read through getBaseTableNameFromObjectId when a back-link
     * object is first given an id here.
     */
    public Hashtable<Integer, String> idVsBSTable = new Hashtable<Integer, String>();
    /**
     * Changes DO added in tempTable entries
     */
    protected DataObject discoveryChangesDo = new WritableDataObject(); // After committed, Flush intoBaseTable
    /**
     * Current Sync Domain name
     */
    protected String domainName = null;
    /**
     * Number of changes Added
     */
    protected Integer addedRowCount = 0;
    /**
     * Flag to denote the current sync type
     */
    private String syncProfile;
    /**
     * Set from the optional "isUsnSync" entry of othDet. When true, upsertRow reads the whole
     * value list stored under linkName instead of the range keys, and handleUpdates also runs
     * processUpdatedRows.
     */
    protected Boolean isSyncUSNType = false;
    /**
     * TempTable names related with deletion and updation changes
     */
    protected String linkedAttrUpdationTempTableName = null, linkedAttrDeletionTempTableName = null;
    /**
     * Contains the columns of linked attributesTable
     */
    protected String[] memberTableColumnList = {"UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", "BACKLINK_OBJECT_TYPE_ID", "IS_PRIMARY_GROUP_LINK"};
    /**
     * Cross-domain link rows keep the back link as a DN, because they are queued only when a DN
     * cannot be resolved to an object id.
     */
    protected String[] crossDomainMemberColumnList = {"UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_DN"};
    /**
     * TempTables related with the linked tables
     */
    protected String tempTable = null, crossDomaintempTable = null, crossDomainAttrDeletionTempTableName = null;
    /**
     * Enum type related with LINKED TABLE NAME for this domain
     */
    protected RangedAttributeSyncUtil.LinkTypes linkedAttributeType = null;
    /**
     * Set only for profiles containing "member"; every cross-domain branch checks it for null
     * before use.
     */
    protected RangedAttributeSyncUtil.LinkTypes crossDomainlinkedAttrType = null;
    /**
     * LINK OBJECT TYPE OBJECT CLASS 
     */
    protected Integer frontLinkObjectTypeID = null;
    /**
     * Linked Attribute Range ADDED and Removed name
     */
    private String addRangeName = null, removeRangeName = null;
    /**
     * Number of rows queued in addtionRows
     */
    protected Integer additionCount = 0;
    /**
     * DO related with linked attribute changes
     */
    protected DataObject addtionRows = new WritableDataObject();
    /**
     * currently sync domain
     */
    protected Long domainId;

    /**
     * Each batch
     */
    protected Integer batchSize = 200;

    /**
     * The call order matters: getAllObjectClass fills objectClassVsId, which
     * initLinkedAttrProperties reads for frontLinkObjectTypeID; initLinkedAttrProperties sets
     * linkedAttributeType, which getTempTable and fullSyncUpdation dereference.
     */
    public RangedAttributeChangesHandler(String tableName, String syncProfile, Long domainID, HashMap othDet) throws Exception {
        super(tableName);
        // Both othDet keys are optional; an absent key leaves the current value. A present value
        // that is not a Boolean fails the cast with ClassCastException.
        if (othDet.containsKey("isUsnSync")) {
            isSyncUSNType = (Boolean) othDet.get("isUsnSync");
        }
        if (othDet.containsKey("isFullSync")) {
            isFullSync = (Boolean) othDet.get("isFullSync");
        }
        this.syncProfile = syncProfile;
        domainId = domainID;
        getAllObjectClass();
        // Runs before initLinkedAttrProperties, which reads the inherited syncObjectType.
        getObjectClass(syncProfile);
        initLinkedAttrProperties(syncProfile);
        getTempTable();
        // Runs last, so stored links are cleared before any change of this run is queued or
        // flushed.
        fullSyncUpdation();
    }

    /**
     * Loads only the object-class caches. linkedAttributeType, the temp table names and the range
     * keys stay null, so addToTempTable and handleChanges need the other constructor.
     */
    public RangedAttributeChangesHandler(String syncProfile, Long domainID, HashMap othDet) throws DataAccessException {
        super("");
        if (othDet.containsKey("isUsnSync")) {
            isSyncUSNType = (Boolean) othDet.get("isUsnSync");
        }
        if (othDet.containsKey("isFullSync")) {
            isFullSync = (Boolean) othDet.get("isFullSync");
        }
        this.syncProfile = syncProfile;
        domainId = domainID;
        getAllObjectClass();
        getObjectClass(syncProfile);

    }

    /**
     * Abstract method implementation to add entry to Temp table entry
     *
     * @param guid
     * @param changesRow
     * @param isDeleted
     */
    @Override
    public void addToTempTable(String guid, JSONObject changesRow, boolean isDeleted) {

        try {
            // Stored as the string "1" or "0", which upsertRow compares against "1" ignoring case.
            changesRow.put("isDeleted", isDeleted ? "1" : "0");
            upsertRow(guid, changesRow);
            // With batchSize 200, the 200th queued new-object row triggers a dump. The counter is
            // reset here because flushDiscoveryChanges does not reset it, and
            // processBackLinkObjectFromAD also adds to it. additionCount uses a strict comparison,
            // so that flush happens at 201 rows; flushAdditionChanges resets its own counter.
            if (addedRowCount >= batchSize) {
                addedRowCount = 0;
                flushDiscoveryChanges();
            }
            if (additionCount > batchSize) {
                flushAdditionChanges();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }

    }

    /**
     * Process the based table entries again since base table is my primary table
     *
     * @return
     */
    @Override
    public Boolean needTempTable() {
        // Returns FALSE; this handler builds its own temp tables through createTempTable.
        return Boolean.FALSE;
    }

    /**
     * Process the entries in the ADSADObject table
     *
     * @throws DataAccessException
     */
    public void getAllObjectClass() throws DataAccessException {
        // An empty result throws RuntimeException, so construction fails when no object classes
        // are stored.
        DataObject obj = CommonUtil.getCachedPersistence().get("ADSADObjects", new Criteria(Column.getColumn("ADSADObjects", "OBJECT_CLASS"), "", 1));
        if (obj.isEmpty()) {
            throw new RuntimeException("something went wrong , object received from table is empty");
        }
        Iterator iterator = obj.getRows("ADSADObjects");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String objectClass = (String) row.get("OBJECT_CLASS");
            Integer objectId = (Integer) row.get("OBJECT_ID");
            // Hashtable rejects null keys and values, so a row with a null OBJECT_CLASS, OBJECT_ID
            // or BASE_TABLE_NAME throws NullPointerException. A repeated OBJECT_CLASS keeps the
            // later id in objectClassVsId, while both ids stay in the reverse maps.
            objectClassVsId.put(objectClass, objectId);
            iDVsobjectClass.put(objectId, objectClass);
            idVsBSTable.put(objectId, (String) row.get("BASE_TABLE_NAME"));
        }
    }

    /**
     * call dump method to flush in DO discoveryChangesDo to DI
     *
     * @throws Exception
     */
    protected void flushDiscoveryChanges() throws Exception {
        // The DO is replaced only after a successful dump; if the dump throws, the same rows are
        // dumped again on the next flush.
        ADSyncDBDump.dbDumpForBaseTable(discoveryChangesDo, domainId, "UNIQUE_ID");
        discoveryChangesDo = new WritableDataObject();
    }

    /**
     * call dump method to flush in DO additionTable entries to DI
     *
     * @throws DataAccessException
     */
    protected void flushAdditionChanges() throws DataAccessException {
        // One persistence add stores every queued link, cross-domain and deletion row together.
        // The counter is reset only after that add succeeds.
        CommonUtil.getPersistence().add(addtionRows);
        addtionRows = new WritableDataObject();
        additionCount = 0;
    }

    /**
     * Abstract method implementation
     */
    @Override
    public void handleChanges() {
        try {

            // The queued rows must be stored first, because handleUpdates reads the temp and
            // deletion tables they were built for. cleanUp comes last because it drops the link
            // temp tables that handleUpdates reads.
            processAdditions();
            handleUpdates();
            cleanUp();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }


    /**
     * Dropping all the temp tables created related with LinkedTable
     *
     * @throws SQLException
     * @throws DataAccessException
     */
    private void cleanUp() throws SQLException, DataAccessException {
        // Only the two link temp tables are dropped here. The deletion and update temp tables are
        // dropped at the end of processMarkedAsDeletedRows and processUpdatedRows.
        DataAccess.dropTable(tempTable);
        if (crossDomaintempTable != null) {
            DataAccess.dropTable(crossDomaintempTable);
        }
    }

    /**
     * Add discoveryChangesDo to DI
     *
     * @throws Exception
     */
    private void processAdditions() throws Exception {
        // New-object rows reach the base tables before the link rows that refer to their ids.
        flushDiscoveryChanges(); // Flushing previous discovery operations
        flushAdditionChanges(); // Flush previous addition/deletion rows in same domain
    }

    /**
     * Handel the updation entries by calling processUpdatedRows method
     *
     * @throws Exception
     */
    private void handleUpdates() throws Exception {
        // Inserts run before deletions, so a link queued for both addition and deletion in one run
        // ends up removed.
        moveDataToRangedTableFromTempTable();
        if (isSyncUSNType) {
            // Only processLinksForUSNSyncType queues rows into the update temp table, so this step
            // is limited to USN sync.
            processUpdatedRows(linkedAttrUpdationTempTableName, linkedAttributeType.linkedAttrTableName);
        }
        // isSyncUSNType is passed as isPrimaryGroupLinkExists, so in USN sync the front-link-wide
        // deletion adds an IS_PRIMARY_GROUP_LINK condition.
        processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", isSyncUSNType);
        // The cross-domain table's back link is a DN, so no type-id condition is added for it.
        if (crossDomainlinkedAttrType != null && crossDomainAttrDeletionTempTableName != null) {
            processMarkedAsDeletedRows(crossDomainAttrDeletionTempTableName, crossDomainlinkedAttrType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_DN");
        }

    }

    /**
     * Call createTempTable method to create temp tables
     *
     * @throws SQLException
     * @throws DataAccessException
     * @throws MetaDataException
     */
    private void getTempTable() throws SQLException, DataAccessException, MetaDataException {
        // Each name is the source table name plus a millisecond suffix, chosen by createTempTable.
        linkedAttrDeletionTempTableName = createTempTable("ADSADLinkedAttributesDeleteInfo");
        linkedAttrUpdationTempTableName = createTempTable("ADSADLinkedAttrUpdateInfo");
        tempTable = createTempTable(linkedAttributeType.linkedAttrTableName);
        // Cross-domain temp tables exist only for profiles ending in "member_rangedAttr". Other
        // member profiles still get crossDomainlinkedAttrType, but these names stay null, and the
        // null checks in handleUpdates and moveDataToRangedTableFromTempTable skip them.
        if (syncProfile.endsWith("member_rangedAttr")) {
            crossDomainAttrDeletionTempTableName = createTempTable("ADSADCrossDomainAttrsDeleteInfo");
            crossDomaintempTable = createTempTable(crossDomainlinkedAttrType.linkedAttrTableName);
        }
        // For a linkName L these become "L;range=1-1" and "L;range=0-0", the property keys
        // upsertRow checks for added and removed values.
        addRangeName = linkedAttributeType.linkName + ADDED_RANGE;
        removeRangeName = linkedAttributeType.linkName + REMOVED_RANGE;
    }

    /**
     * Creates a temp table with the same columns, primary key and indexes as the given table
     *
     * @param tableName
     * @return
     * @throws SQLException
     * @throws DataAccessException
     * @throws MetaDataException
     */
    protected String createTempTable(String tableName) throws SQLException, DataAccessException, MetaDataException {
        // Example: table "T" at millisecond 12345 gives "T_12345".
        String tempTable = tableName + "_" + System.currentTimeMillis();
        LOGGER.info("Entered into createLinkedAttrDeletionTable() with deletion  table name: " + tempTable);

        TableDefinition originalTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> originalColumns = originalTableDef.getColumnNames();
        PrimaryKeyDefinition originalPkDef = originalTableDef.getPrimaryKey();
        List<String> originalPkColumns = originalPkDef.getColumnList();

        // The suffix after the underscore, "12345" in the example, is appended to the key,
        // generator and index names so they differ from those of the source table; the primary key
        // becomes "T_1234512345".
        String tempID = tempTable.substring(tableName.length() + 1);

        TableDefinition newTableDef = new TableDefinition();
        newTableDef.setTableName(tempTable);

        PrimaryKeyDefinition newPkDef = new PrimaryKeyDefinition();
        newPkDef.setName(tempTable + tempID);

        // Copies name, description, data type, max length and nullability for each column. Primary
        // key columns are added in the source's column order, because membership is tested against
        // the source key list.
        for (String originalColumn : originalColumns) {
            ColumnDefinition originalColDef = originalTableDef.getColumnDefinitionByName(originalColumn);
            ColumnDefinition newColDef = new ColumnDefinition();
            newColDef.setColumnName(originalColDef.getColumnName());
            newColDef.setDescription(originalColDef.getDescription());
            newColDef.setDataType(originalColDef.getDataType());
            newColDef.setMaxLength(originalColDef.getMaxLength());
            newColDef.setNullable(originalColDef.isNullable());
            // A generated column gets its own generator named with the suffix, so ids in the temp
            // table come from a separate generator.
            if (originalColDef.getUniqueValueGeneration() != null) {
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(originalColDef.getUniqueValueGeneration().getGeneratorName() + tempID);
                uvg.setNameColumn(originalColDef.getColumnName());
                newColDef.setUniqueValueGeneration(uvg);
            }
            newTableDef.addColumnDefinition(newColDef);
            String columnName = originalColDef.getColumnName();
            if (originalPkColumns.contains(columnName)) {
                newPkDef.addColumnName(columnName);
            }
        }
        newPkDef.setTableName(tempTable);
        newTableDef.setPrimaryKey(newPkDef);

        // Each index keeps its column list under a suffixed name. A null index list leaves the
        // temp table without indexes.
        if (originalTableDef.getIndexes() != null) {
            for (IndexDefinition indexDef : originalTableDef.getIndexes()) {
                IndexDefinition newIndexDef = new IndexDefinition();
                newIndexDef.setName(indexDef.getName() + tempID);
                for (String colName : indexDef.getColumns()) {
                    newIndexDef.addColumn(colName);
                }
                newTableDef.addIndex(newIndexDef);
            }
        }
        newTableDef.setModuleName("adsf");
        // The new table is registered and created under the "adsf" module.
        DataAccess.createTable("adsf", newTableDef);
        return tempTable;
    }

    /**
     * Init the linked attribute TABLE NAME based on current sync type
     *
     * @param objectType
     * @throws DataAccessException
     */
    private void initLinkedAttrProperties(String objectType) throws DataAccessException {
        // A profile containing both words gets MEMBER, because "member" is tested first. A profile
        // with neither leaves linkedAttributeType null, and the later steps dereference it, so the
        // profile must contain one of them.
        if (objectType.contains("member")) {
            linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MEMBER;
            crossDomainlinkedAttrType = RangedAttributeSyncUtil.LinkTypes.CROSS_DOMAIN_MEMBER;
        } else if (objectType.contains("manager")) {
            linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MANAGER;
        }
        // An object class missing from the cache gives a null type id, and that null is passed on
        // to lookups and deletion rows.
        frontLinkObjectTypeID = objectClassVsId.get(syncObjectType);
    }

    /**
     * If the sync type is Full sync then delete the existing linked table entries
     *
     * @throws Exception
     */
    private void fullSyncUpdation() throws Exception {
        // Nothing is deleted unless this is a full sync; incremental syncs rely on the deletion
        // temp tables instead.
        if (isFullSync) {// Delete the existing LinkedAttributes before full sync data
            // With one cached naming context the delete has no domain condition, only a criterion
            // on UNIQUE_ID against null.
            if (DomainCache.getDefaultNamingContextVsDomainName().size() == 1) {
                Criteria crit = new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "UNIQUE_ID"), null, 1);
                CommonUtil.getPersistence().delete(crit);
                // The cross-domain table is cleared only for member profiles, the only ones with
                // crossDomainlinkedAttrType set.
                if (syncProfile.contains("member")) {
                    crit = new Criteria(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "UNIQUE_ID"), null, 1);
                    CommonUtil.getPersistence().delete(crit);
                }
            } else {
                // With several domains, a subquery selects the base-table UNIQUE_IDs whose
                // DOMAIN_ID matches domainId, and the delete is limited to links whose
                // FRONTLINK_OBJECT_ID is among them. The same derived column is reused for the
                // cross-domain table.
                SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
                frontLinkSelectQuery.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
                Criteria deleteCriteria = new Criteria(Column.getColumn(baseTableName, "DOMAIN_ID"), domainId, 0);
                frontLinkSelectQuery.setCriteria(deleteCriteria);
                DerivedColumn frontLinkDerivedColumn = new DerivedColumn(baseTableName, frontLinkSelectQuery);

                DeleteQuery deleteQuery = new DeleteQueryImpl(linkedAttributeType.linkedAttrTableName);
                deleteQuery.setCriteria(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8));
                CommonUtil.getPersistence().delete(deleteQuery);

                if (syncProfile.contains("member")) {
                    deleteQuery = new DeleteQueryImpl(crossDomainlinkedAttrType.linkedAttrTableName);
                    deleteQuery.setCriteria(new Criteria(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8));
                    CommonUtil.getPersistence().delete(deleteQuery);
                }
            }
        }
    }

    /**
     * @param guid       - guid of the object
     * @param changesRow - changes to be persisted
     */
    private void upsertRow(String guid, JSONObject changesRow) {
        // Example: "ab-12" becomes "{AB-12}". This braced upper-case form is used both as the
        // lookup key and as the stored objectGUID.
        String frontLinkObjectGUID = "{" + guid + "}";
        frontLinkObjectGUID = frontLinkObjectGUID.toUpperCase();
        // objectGUID in the property copy is overwritten with the braced form before
        // distinguishedName is read.
        Properties prop = JSONUtil.getPropFromJson(changesRow);
        RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", frontLinkObjectGUID);
        String frontLinkObjectDN = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName");
        try {
            // An unknown object gets a new id from ObjectUVHCache, and a base-table row is queued
            // for it in discoveryChangesDo, counting toward addedRowCount.
            Long frontLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, frontLinkObjectGUID, objectClassVsId);
            if (frontLinkObjectID == null) {
                String uniqueId = ObjectUVHCache.getInstance().getNewUniqueId(frontLinkObjectGUID, frontLinkObjectTypeID, baseTableName);
                frontLinkObjectID = Long.valueOf(uniqueId);
                addedRowCount = addedRowCount + 1;
                RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(discoveryChangesDo, frontLinkObjectID, frontLinkObjectGUID, frontLinkObjectDN, baseTableName, domainId);
            }
            // Branch order decides the case. USN sync takes the full list whatever isDeleted says.
            // Deletion is ignored in full sync, where fullSyncUpdation already cleared links. The
            // added range wins over the removed range when both are present. With no match, only a
            // possible new-object row is queued.
            if (isSyncUSNType) {
                // A missing key yields null, which processLinksForUSNSyncType treats as an empty
                // list.
                ArrayList<String> DNsList = (ArrayList<String>) prop.get(linkedAttributeType.linkName);
                processLinksForUSNSyncType(frontLinkObjectID, DNsList);
            } else if (RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1") && !isFullSync) {
                // The first call removes every link where this object is the front link. The next
                // queues a row with this object as back link and a null front link, so the third
                // pass of processMarkedAsDeletedRows removes its links from other objects.
                processFrontLinkDeletion(frontLinkObjectID);
                addRowForDeletionQueue(null, frontLinkObjectID, frontLinkObjectTypeID);
            } else if (prop.containsKey(addRangeName)) {
                ArrayList<String> addedMembersDN = (ArrayList<String>) prop.get(addRangeName);
                processLinksForAddition(frontLinkObjectID, addedMembersDN);
            } else if (prop.containsKey(removeRangeName) && !isFullSync) {
                ArrayList<String> removedMembersDN = (ArrayList<String>) prop.get(removeRangeName);
                processBackLinksDeletion(frontLinkObjectID, removedMembersDN);
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in RangedAttributeSyncImpl - addRow() for :: " + prop);
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }

    }

    /**
     * Updation type, if is Del update markedAsDelete, else update the linked Table
     *
     * @param frontLinkObjectID
     * @param backLinksDn
     * @throws DataAccessException
     * @throws SQLException
     */
    protected void processLinksForUSNSyncType(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws DataAccessException, SQLException {
        // A null or empty list means the object now has no values, so all of its links,
        // cross-domain ones included, are queued for removal.
        if (backLinksDn == null || backLinksDn.size() == 0) {
            processFrontLinkDeletion(frontLinkObjectID);
        } else {
            for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
                // set returns the DN and nulls the slot, so the caller's list is emptied in place
                // as it is processed.
                String backLinkDn = backLinksDn.set(eachDnIndex, null);
                BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
                // A DN from an unconfigured domain becomes a cross-domain row when that type is
                // set; otherwise it is skipped. A resolved object whose id is still null is also
                // skipped.
                if (backLinkObject == null && crossDomainlinkedAttrType != null) {
                    addRowForCrossDomainAdditionQueue(crossDomainlinkedAttrType.linkedAttrTableName, crossDomaintempTable, frontLinkObjectID, backLinkDn);
                } else if (backLinkObject != null && backLinkObject.backLinkObjectID != null) {
                    // When the back-link object's primary group id equals this front link, the row
                    // goes to the update temp table, passed as both table arguments.
                    // processUpdatedRows then copies its IS_PRIMARY_GROUP_LINK onto the existing
                    // link. In full sync every row goes to the link temp table.
                    Long primaryGroupUVHId = ObjectUVHCache.getInstance().getObjectUVHVsPrimaryGroupUVH().get(backLinkObject.backLinkObjectID);
                    if (!isFullSync && primaryGroupUVHId != null && primaryGroupUVHId.equals(frontLinkObjectID)) {
                        addRowForAdditionQueue(linkedAttrUpdationTempTableName, linkedAttrUpdationTempTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                    } else {
                        addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, tempTable, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                    }
                }
            }
        }
    }

    /**
     * Lookup the linked Table and  add the changes to addtionRows
     *
     * @param frontLinkObjectID
     * @param backLinksDn
     * @throws DataAccessException
     * @throws SQLException
     */
    protected void processLinksForAddition(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws DataAccessException, SQLException {
        // backLinksDn must be non-null; upsertRow passes the list stored under addRangeName.
        for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
            String backLinkDn = backLinksDn.set(eachDnIndex, null);
            BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
            if (backLinkObject == null && crossDomainlinkedAttrType != null) {
                addRowForCrossDomainAdditionQueue(crossDomainlinkedAttrType.linkedAttrTableName, crossDomaintempTable, frontLinkObjectID, backLinkDn);
            } else {
                // A null front-link id is skipped here as well, unlike the USN path.
                if (backLinkObject != null && backLinkObject.backLinkObjectID != null && frontLinkObjectID != null) {
                    addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, tempTable, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
                }

            }
        }
    }

    /**
     * Add a linked table row for the temp table to addtionRows
     */
    protected void addRowForAdditionQueue(String tableName, String tempTable, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
        // Each queued row counts toward the addToTempTable flush threshold. The linked table name,
        // the temp table name and a null DN are passed to the helper.
        additionCount = additionCount + 1;
        RangedAttributeSyncUtil.addRowForAdditionQueue(addtionRows, tableName, tempTable, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, null);
    }

    /**
     * Same as addRowForAdditionQueue, but keyed by the backlink DN instead of its id
     */
    protected void addRowForCrossDomainAdditionQueue(String tableName, String tempTable, Long frontLinkId, String backLinkDN) {
        // Id and type are passed as null, with the DN in their place and no primary-group flag.
        additionCount = additionCount + 1;
        RangedAttributeSyncUtil.addRowForAdditionQueue(addtionRows, tableName, tempTable, frontLinkId, null, null, false, backLinkDN);
    }

    /**
     * Queue deletion of all links of the front link object, including cross domain links
     */
    protected void processFrontLinkDeletion(Long frontLinkObjectID) {
        // A row with only the front link set is what the second pass of processMarkedAsDeletedRows
        // uses to delete every link of that object.
        addRowForDeletionQueue(frontLinkObjectID, null, null);
        if (crossDomainlinkedAttrType != null) {
            addRowForCrossDomainDeletionQueue(frontLinkObjectID, null);
        }
    }

    /**
     * Queue a cross domain link deletion row
     */
    protected void addRowForCrossDomainDeletionQueue(Long frontLinkObjectId, String backLinkObjectDN) {
        try {
            // The row is built for the cross-domain deletion temp table, and only a non-null id
            // from the helper queues and counts it.
            Row row = new Row(crossDomainAttrDeletionTempTableName);
            String uniqueId = RangedAttributeSyncUtil.formCrossDomainAttrDeletionTableRow(row, frontLinkObjectId, backLinkObjectDN);
            if (uniqueId != null) {
                additionCount = additionCount + 1;
                addtionRows.addRow(row);
            }
        } catch (Exception e) {
            // A failure drops only this row; processing of other DNs continues.
            LOGGER.info("Exception occured in addRowForDeletionQueue()");
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Queue a linked attribute deletion row
     */
    protected void addRowForDeletionQueue(Long frontLinkObjectId, Long backLinkObjectId, Integer backLinkObjectTypeId) {
        try {
            // Either side may be null. Front-only rows, back-only rows and pair rows are each
            // handled by a different pass of processMarkedAsDeletedRows.
            Row row = new Row(linkedAttrDeletionTempTableName);
            String uniqueId = RangedAttributeSyncUtil.formLinkedAttributeDeletionTableRow(row, frontLinkObjectId, backLinkObjectId, backLinkObjectTypeId);
            if (uniqueId != null) {
                additionCount = additionCount + 1;
                addtionRows.addRow(row);
            }
        } catch (Exception e) {
            LOGGER.info("Exception occured in addRowForDeletionQueue()");
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Process the backlink deletion
     */
    protected void processBackLinksDeletion(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws DataAccessException, SQLException {
        // Used for the removed range. Unresolved DNs become cross-domain deletions keyed by DN;
        // resolved ones become pair deletions carrying the back link's type id.
        for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
            String backLinkDn = backLinksDn.set(eachDnIndex, null);
            BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
            if (backLinkObject == null && crossDomainlinkedAttrType != null) {
                addRowForCrossDomainDeletionQueue(frontLinkObjectID, backLinkDn);
            } else {
                if (backLinkObject != null && backLinkObject.backLinkObjectID != null) {
                    addRowForDeletionQueue(frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID);
                }
            }
        }
    }

    /**
     * Get the backlink object; returns null when the DN belongs to an unconfigured domain
     * @param backLinkDn
     * @return
     * @throws DataAccessException
     * @throws SQLException
     */
    private BackLinkObject getBackLinkObjectFromDn(String backLinkDn) throws DataAccessException, SQLException {
        // The helper's result is dereferenced directly, so it must return an object even when the
        // DN is unknown.
        BackLinkObject backLinkObject = RangedAttributeSyncUtil.getBackLinkObjectInfoFromDn(linkedAttributeType, backLinkDn, objectClassVsId);
        if (backLinkObject.backLinkObjectID == null) {
            // A null or empty domain name marks a DN outside every configured domain; returning
            // null lets callers treat it as a cross-domain link.
            String objDomainName = getDomainNamefromDN(backLinkDn);
            if (objDomainName == null || objDomainName.equalsIgnoreCase("")) {
                LOGGER.fine("Cross Domain Link from unconfigured domain :::" + backLinkDn);
                return null;
            }
            // For a configured domain the id is filled in if possible, but it may still be null,
            // so callers check backLinkObjectID.
            processBackLinkObjectFromAD(backLinkObject, backLinkDn, objDomainName);
        }
        return backLinkObject;
    }

    /**
     * Configured domain name matching the DC components of the DN, or empty if none
     */
    public String getDomainNamefromDN(String distinguishedName) {
        // Stays empty when no configured naming context matches or the DN cannot be parsed.
        String domainName = "";
        try {
            LdapName ldapDn = new LdapName(distinguishedName);
            List rdnslist = ldapDn.getRdns();
            // getRdns lists RDNs right to left, so the scan starts at the leftmost. For
            // "CN=u1,OU=Staff,DC=a,DC=b" the indexes are 0 "DC=b", 1 "DC=a", 2 "OU=Staff", 3
            // "CN=u1". The scan stops at 1, and getPrefix(2) gives "DC=a,DC=b".
            int ind = rdnslist.size() - 1;
            for (; ind >= 0; ind--) {
                Rdn rdn = (Rdn) rdnslist.get(ind);
                if (rdn.getType().equalsIgnoreCase("dc")) {
                    break;
                }
            }
            // With no dc RDN the loop ends at -1, and getPrefix(0) yields an empty name that is
            // compared like any other.
            String defaultNC = ldapDn.getPrefix(ind + 1).toString();
            Hashtable domainList = DomainCache.getDefaultNamingContextVsDomainName();
            // The scan is case-insensitive and returns the first match.
            for (Object object : domainList.keySet()) {
                String defNC = (String) object;
                if (defNC.equalsIgnoreCase(defaultNC)) {
                    return (String) domainList.get(defNC);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
        return domainName;
    }

    /**
     * Process the backSide object not exist in ADSADObject table during domain link between two diffrent domain
     */
    protected void processBackLinkObjectFromAD(BackLinkObject backLinkObject, String backLinkDn, String domainName) throws DataAccessException, SQLException {
        // Without a GUID the method returns early, leaving the id null, and callers skip the DN.
        backLinkObject.setGUIDAndTypeFromDn(domainName, backLinkDn);
        if (backLinkObject.backLinkObjectGUID == null) {
            return;
        }
        boolean isNewlyAdded = Boolean.FALSE;
        // Ids are looked up both by GUID and by DN, and the base table comes from the object type
        // id.
        Long uniqueId = ObjectUVHCache.getInstance().getUniqueId(backLinkObject.backLinkObjectGUID, backLinkObject.backLinkObjectTypeID);
        Long uniqueIdForDN = ObjectUVHCache.getInstance().getUniqueIdForDN(backLinkDn, backLinkObject.backLinkObjectTypeID);
        String tableName = getBaseTableNameFromObjectId(backLinkObject.backLinkObjectTypeID);
        // An unknown GUID gets a new id, and a base-table row is queued in discoveryChangesDo,
        // counting toward addedRowCount.
        if (uniqueId == null) {
            try {
                String uniqId = ObjectUVHCache.getInstance().getNewUniqueId(backLinkObject.backLinkObjectGUID, backLinkObject.backLinkObjectTypeID, tableName);
                uniqueId = Long.valueOf(uniqId);
                isNewlyAdded = Boolean.TRUE;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
            }
            addedRowCount = addedRowCount + 1;
            RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(discoveryChangesDo, uniqueId, backLinkObject.backLinkObjectGUID, backLinkDn, tableName, domainId);
        }
        if (uniqueId != null) {
            backLinkObject.backLinkObjectID = uniqueId;
            // The DN is cached only for an id allocated in this call, and only when the DN had no
            // id yet.
            if (uniqueIdForDN == null && isNewlyAdded) {
                ObjectUVHCache.getInstance().addDnToHash(backLinkDn, uniqueId, backLinkObject.backLinkObjectTypeID);
            }
        }
    }

    /**
     * BaseTable name assocated with object Id
     */
    protected String getBaseTableNameFromObjectId(Integer id) {
        // Returns null for a type id not loaded by getAllObjectClass.
        return idVsBSTable.get(id);
    }
    
    /**
     * Delete the linked table rows listed in the deletion temp table, then drop it
     */
    protected void processMarkedAsDeletedRows(String deletionTempTableName, String tableName, String frontLinkColumnName, String backLinkColumnName) {
        // This overload adds no primary-group condition; handleUpdates uses it for the
        // cross-domain table.
        processMarkedAsDeletedRows(deletionTempTableName, tableName, frontLinkColumnName, backLinkColumnName, false);
    }
    /**
     * Runs three delete passes against the deletion temp table, then drops that table. Any
     * exception is logged, the remaining passes stop, and the table is not dropped.
     */
    protected void processMarkedAsDeletedRows(String deletionTempTableName, String tableName, String frontLinkColumnName, String backLinkColumnName, boolean isPrimaryGroupLinkExists) {
        try {
            // Rows matching on both front link and back link
            String[] JOIN_COL = new String[]{frontLinkColumnName, backLinkColumnName};
            Join join = new Join(tableName, deletionTempTableName, JOIN_COL, JOIN_COL, 2);
            ArrayList<Join> joinArrayList = new ArrayList<>();
            joinArrayList.add(join);
            Criteria backLinkCriteria = null;
            // The type condition is added only for id-based back links; the cross-domain table,
            // keyed by BACKLINK_OBJECT_DN, has no BACKLINK_OBJECT_TYPE_ID column in
            // crossDomainMemberColumnList.
            if(backLinkColumnName.equalsIgnoreCase("BACKLINK_OBJECT_ID"))
            {
            	backLinkCriteria = new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(deletionTempTableName, "BACKLINK_OBJECT_TYPE_ID"), 0);
            }
            // Each criterion from QueryOptimizer covers one batch of linked-table UNIQUE_IDs,
            // bounded by DELETE_LIMIT. The batch is ANDed with the type condition and deleted with
            // the same join.
            QueryOptimizer queryOptimizer = new QueryOptimizer(tableName, joinArrayList, Arrays.asList(new String[]{"UNIQUE_ID"}), backLinkCriteria, DBHandler.getPersistence(), QueryOptimizer.DELETE_LIMIT, true);
            while (queryOptimizer.hasNext()) {
                Criteria batchCrit = queryOptimizer.next();
                if (backLinkCriteria != null) {
                    batchCrit = batchCrit.and(backLinkCriteria);
                }
                DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
                deleteQuery.setCriteria(batchCrit);
                deleteQuery.addJoin(join);         
                DataAccess.delete(deleteQuery);                               
            }

            // All links of front link objects queued without a back link
            SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTableName));
            // The subquery collects front-link ids from deletion rows whose back-link column is
            // compared against null, which are the rows processFrontLinkDeletion queues. This
            // delete runs as one query, not in batches.
            frontLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTableName, frontLinkColumnName));
            frontLinkSelectQuery.setCriteria(new Criteria(Column.getColumn(deletionTempTableName, backLinkColumnName), null, 0));
            DerivedColumn frontLinkDerivedColumn = new DerivedColumn(deletionTempTableName, frontLinkSelectQuery);
            
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            Criteria frontLinkCriteria = new Criteria(Column.getColumn(tableName, frontLinkColumnName), frontLinkDerivedColumn, 8);
            // In USN sync a condition on IS_PRIMARY_GROUP_LINK with the value 0 is added to the
            // front-link-wide delete.
            if (isPrimaryGroupLinkExists) {
                frontLinkCriteria = frontLinkCriteria.and(new Criteria(Column.getColumn(tableName, "IS_PRIMARY_GROUP_LINK"), 0, 0));
            }
            deleteQuery.setCriteria(frontLinkCriteria);
            DataAccess.delete(deleteQuery);
            
            // All links of back link objects queued without a front link
            join = new Join(tableName, deletionTempTableName, new String[]{backLinkColumnName}, new String[]{backLinkColumnName}, 2);
            joinArrayList = new ArrayList<>();
            joinArrayList.add(join);
            backLinkCriteria = new Criteria(Column.getColumn(deletionTempTableName, frontLinkColumnName), null, 0);
            if(backLinkColumnName.equalsIgnoreCase("BACKLINK_OBJECT_ID"))
            {
            	backLinkCriteria = backLinkCriteria.and(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(deletionTempTableName, "BACKLINK_OBJECT_TYPE_ID"), 0));
            }
            queryOptimizer = new QueryOptimizer(tableName, joinArrayList, Arrays.asList(new String[]{"UNIQUE_ID"}), backLinkCriteria, DBHandler.getPersistence(), QueryOptimizer.DELETE_LIMIT, true);
            while (queryOptimizer.hasNext()) {
                Criteria batchCrit = queryOptimizer.next();
                // Unlike the first pass, backLinkCriteria is never null here, so it is ANDed into
                // every batch.
                batchCrit = batchCrit.and(backLinkCriteria);
                deleteQuery = new DeleteQueryImpl(tableName);
                deleteQuery.addJoin(join);
                deleteQuery.setCriteria(batchCrit);
                DataAccess.delete(deleteQuery);
            }
            
            // Reached only when all three passes succeed.
            DataAccess.dropTable(deletionTempTableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Update IS_PRIMARY_GROUP_LINK of the linked attribute table from the update temp table, then drop it
     */
    protected void processUpdatedRows(String tempTableName, String tableName) throws Exception {
        // Rows are matched on both link ids plus the type condition and updated in batches bounded
        // by UPSERT_LIMIT. Each batch copies IS_PRIMARY_GROUP_LINK from the joined temp row.
        Join join = new Join(tableName, tempTableName, new String[]{"FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID"}, new String[]{"FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID"}, 2);
        Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(tempTableName, "BACKLINK_OBJECT_TYPE_ID"), 0);
        ArrayList<Join> joinArrayList = new ArrayList<>();
        joinArrayList.add(join);
        QueryOptimizer queryOptimizer = new QueryOptimizer(tableName, joinArrayList, Arrays.asList(new String[]{"UNIQUE_ID"}), criteria, DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);
        while (queryOptimizer.hasNext()) {
            Criteria batchCrit = queryOptimizer.next();
            batchCrit = batchCrit.and(criteria);
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.addJoin(join);
            updateQuery.setCriteria(batchCrit);
            updateQuery.setUpdateColumn("IS_PRIMARY_GROUP_LINK", new Column(tempTableName, "IS_PRIMARY_GROUP_LINK"));
            CommonUtil.getPersistence().update(updateQuery);
        }
        // Exceptions propagate to handleChanges, which skips the drop and the remaining steps.
        DataAccess.dropTable(tempTableName);
    }

    /**
     * Update base table with entries from Temp Table for Ranged attribute linkedtable
     */
    protected void moveDataToRangedTableFromTempTable() throws Exception {
        // Full sync only inserts, since fullSyncUpdation already cleared the stored links during
        // construction.
        if (!isFullSync) {
            if (isSyncUSNType) {
                Criteria criteria = new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_ID"), Column.getColumn(tempTable, "BACKLINK_OBJECT_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(tempTable, "BACKLINK_OBJECT_TYPE_ID"), 0));
                // The two backlink conditions are ANDed, then ORed with an IS_PRIMARY_GROUP_LINK
                // condition using 0, giving (A and B) or C; this is ANDed into every delete batch.
                criteria = criteria.or(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "IS_PRIMARY_GROUP_LINK"),  0, 0));
                // The join on FRONTLINK_OBJECT_ID limits the delete to front links that have temp
                // rows.
                deleteFromRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, "FRONTLINK_OBJECT_ID", criteria);
                if (crossDomainlinkedAttrType != null && crossDomaintempTable != null) {
                    // The cross-domain delete passes no extra criteria, so the join alone selects
                    // its rows.
                    deleteFromRangedAttrBaseTable(crossDomainlinkedAttrType.linkedAttrTableName, crossDomaintempTable, "FRONTLINK_OBJECT_ID", null);
                }

            } else {
                // The non-USN delete uses the same pair of conditions without the OR, and never
                // touches the cross-domain table.
                Criteria criteria = new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_ID"), Column.getColumn(tempTable, "BACKLINK_OBJECT_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(tempTable, "BACKLINK_OBJECT_TYPE_ID"), 0));
                deleteFromRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, "FRONTLINK_OBJECT_ID", criteria);
            }
        }
        // Every temp row is copied with the columns of memberTableColumnList, UNIQUE_ID included.
        insertIntoRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, Arrays.asList(memberTableColumnList), null);
        if (crossDomainlinkedAttrType != null && crossDomaintempTable != null) {
            // Cross-domain rows are copied with their DN column.
            insertIntoRangedAttrBaseTable(crossDomainlinkedAttrType.linkedAttrTableName, crossDomaintempTable, Arrays.asList(crossDomainMemberColumnList), null);
        }
    }


    /**
     * Delete the linked table rows joined with the temp table on the join column, in batches
     */
    protected void deleteFromRangedAttrBaseTable(String tableName, String tempTable, String joinColumn, Criteria criteria) throws Exception {
        // Null table names end the whole update step with an exception here; callers skip the
        // cross domain tables when a profile has none.
        if (tableName == null || tempTable == null || joinColumn == null) {
            LOGGER.log(Level.SEVERE, "table name or join column is null");
            throw new Exception("need non nullable parameter top process delete opertaiom");
        }
        // The criteria go both to QueryOptimizer and into each batch.
        Join join = new Join(tableName, tempTable, new String[]{joinColumn}, new String[]{joinColumn}, 2);
        ArrayList<Join> joinList = new ArrayList<>();
        joinList.add(join);
        QueryOptimizer queryOptimizer = new QueryOptimizer(tableName, joinList, Arrays.asList(new String[]{"UNIQUE_ID"}), criteria, DBHandler.getPersistence(), QueryOptimizer.DELETE_LIMIT, true);
        while (queryOptimizer.hasNext()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            deleteQuery.addJoin(join);
            Criteria batchCrit = queryOptimizer.next();
            if (criteria != null) {
                batchCrit = batchCrit.and(criteria);
            }           
            deleteQuery.setCriteria(batchCrit);
            // Each batch is its own delete query.
            CommonUtil.getPersistence().delete(deleteQuery);
        }
    }

    /**
     * Select the columns from TempTable and insert into linked Attribute table
     */
    protected void insertIntoRangedAttrBaseTable(String tableName, String tempTable, List<String> columns, Criteria criteria) throws Exception {
        // Example: columns [A, B] and table T give the prefix "INSERT INTO T(A,B )".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO ").append(tableName).append("(");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTable));
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        // Select columns are added in the same order as the insert list, so values line up by
        // position.
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(columns.get(i));
            selectQuery.addSelectColumn(Column.getColumn(tempTable, columns.get(i)));
        }
        // Example: domainId 7 and table "T" give the dump key "7_T".
        String key = domainId + "_" + tableName;
        stringBuilder.append(" )");
        ArrayList sqlList = new ArrayList<>();
        // Batches are over the temp table's UNIQUE_ID, bounded by UPSERT_LIMIT, without a join.
        QueryOptimizer queryOptimizer = new QueryOptimizer(tempTable, null, Arrays.asList(new String[]{"UNIQUE_ID"}), criteria, DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);
        while (queryOptimizer.hasNext()) {
            Criteria rangeCriteria = queryOptimizer.next();
            if (criteria != null) {
                rangeCriteria = rangeCriteria.and(criteria);
            }
            // This replaces the criteria set before the loop, which was already ANDed into
            // rangeCriteria. The select SQL is generated by the database adapter's relational API.
            selectQuery.setCriteria(rangeCriteria);
            String selectSql = ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getSelectSQL(selectQuery);
            StringBuilder insertStringClone = new StringBuilder(stringBuilder.toString());
            insertStringClone.append(" ").append(selectSql);
            sqlList.add(insertStringClone.toString());
            // Statements are dumped in groups of four, so ten batches give dumps of 4, 4 and 2. An
            // empty temp table yields no dump.
            if (sqlList.size() == 4) {
                ADSyncDBDump.dbDump(key, sqlList);
                sqlList = new ArrayList<>();
            }
        }
        if (sqlList.size() > 0) {
            ADSyncDBDump.dbDump(key, sqlList);
        }
    }

    /**
     * Same as above, with the temp table left joined to the linked table on the join column.
     */
    protected void insertIntoRangedAttrBaseTable(String tableName, String tempTable, List<String> columns, Criteria criteria, String joinColumn) throws Exception {
        // Builds the same prefix and column list as the overload above. The difference is the join
        // from temp table to linked table on joinColumn.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO ").append(tableName).append("(");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTable));
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(columns.get(i));
            selectQuery.addSelectColumn(Column.getColumn(tempTable, columns.get(i)));
        }
        String key = domainId + "_" + tableName;
        stringBuilder.append(" )");
        // The join is added both to the select and to QueryOptimizer's join list, so batching and
        // the generated SQL see the same rows.
        Join join = new Join(tempTable, tableName, new String[]{joinColumn}, new String[]{joinColumn}, 1);
        selectQuery.addJoin(join);
        ArrayList<Join> joinList = new ArrayList<>();
        joinList.add(join);
        ArrayList sqlList = new ArrayList<>();
        QueryOptimizer queryOptimizer = new QueryOptimizer(tempTable, joinList, Arrays.asList(new String[]{"UNIQUE_ID"}), criteria, DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);
        while (queryOptimizer.hasNext()) {
            Criteria rangeCriteria = queryOptimizer.next();
            if (criteria != null) {
                rangeCriteria = rangeCriteria.and(criteria);
            }
            selectQuery.setCriteria(rangeCriteria);
            String selectSql = ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getSelectSQL(selectQuery);
            StringBuilder insertStringClone = new StringBuilder(stringBuilder.toString());
            insertStringClone.append(" ").append(selectSql);
            sqlList.add(insertStringClone.toString());
            // Uses the same four-statement grouping and trailing flush as the overload above.
            if (sqlList.size() == 4) {
                ADSyncDBDump.dbDump(key, sqlList);
                sqlList = new ArrayList<>();
            }
        }
        if (sqlList.size() > 0) {
            ADSyncDBDump.dbDump(key, sqlList);
        }
    }
}
