/*
 * Syncs primary-group links of directory objects. Construction fills a map from group RID to group
 * ID and name, and sets the two temp table names, so it must come before any addToTempTable call.
 * Each change row is resolved to a stored object and to the group whose SID ends in the row's
 * primaryGroupID. The row is then queued as a link row, a base-table update query and a cache
 * entry. Batches are flushed once they pass about 2000 entries, and handleChanges writes the rest,
 * replaces the stored links and drops the temp table.
 */
package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.dbhandler.ADSyncDBDump;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.adsync.handler.ObjectUVHCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles only the primary-group link type, which getOtherInfo sets on the shared
 * linkedAttributeType before the other methods use it.
 */
public class PrimaryGroupAttrChangesHandler extends com.calvodex.ads.fw.onpremise.adsync.dbhandler.RangedAttributeChangesHandler {

    private static final Logger LOGGER = Logger.getLogger(PrimaryGroupAttrChangesHandler.class.getName());
    /**
     * Keyed by the numeric RID taken from a group's SID, each value holding that group's UNIQUE_ID
     * and GROUP_NAME; filled once at construction and only read afterwards.
     */
    private HashMap<Integer, HashMap<String, String>> ridVsObjectId = new HashMap<>();
    /**
     * Pending UpdateQuery objects for base tables, written in bulk by ADSyncDBDump.update;
     * updateCount tracks how many are queued since the last flush.
     */
    protected ArrayList updateRows = new ArrayList();
    protected Integer updateCount = 0;
    public PrimaryGroupAttrChangesHandler(String tableName, String syncProfile, Long domainID, HashMap<String, Boolean> othDet) throws Exception {
        super(syncProfile, domainID, othDet);
        getOtherInfo();
    }

    @Override
    public void addToTempTable(String guid, JSONObject changesRow, boolean isDeleted) {
        try {
            upsertRow(guid, changesRow);
            // Each counter has its own threshold check, so one call can flush discovery rows,
            // addition rows and update queries together. Only the update batch is reset here; the
            // other flush is expected to handle its own counter.
            if (addedRowCount >= 2000) {
                flushDiscoveryChanges();
                addedRowCount = 0;
            }
            if (additionCount > 2000) {
                flushAdditionChanges();
            }
            if (updateCount > 2000) {
                ADSyncDBDump.update(updateRows);
                updateRows = new ArrayList();
                updateCount = 0;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ",ex);
        }
    }

    @Override
    public void handleChanges() {
        // Order matters: pending rows and updates are written first, then temp-table data is moved
        // into the ranged table, and only then is the temp table dropped.
        try {
            processAdditions();
            handleUpdates();
            cleanUp();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ",ex);
        }
    }

    protected void cleanUp() throws SQLException, DataAccessException {
        // Drops only tempTable; the deletion-info temp table is left alone here.
        DataAccess.dropTable(tempTable);
    }

    private void processAdditions() throws Exception {
        flushDiscoveryChanges();
        ADSyncDBDump.update(updateRows);
        // Runs after the final discovery flush and update batch, so every queued addition row
        // reaches persistence even if the 2000 threshold was never reached.
        CommonUtil.getPersistence().add(addtionRows);
    }

    private void handleUpdates() throws Exception {
        moveDataToRangedTableFromTempTable();
        // Takes the deletions queued by upsertRow for removed objects and applies them using
        // frontlink and backlink object ID columns.
        processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, RangedAttributeSyncUtil.LinkTypes.MEMBER.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID");
    }

    private void getOtherInfo() throws Exception {
        linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.PRIMARY_GROUP;
        // The deletion table is set up before the link temp table, and both exist before the RID
        // map is built; if that build fails, the error is only logged and the map stays partly or
        // fully empty.
        linkedAttrDeletionTempTableName = createTempTable("ADSADLinkedAttributesDeleteInfo");
        tempTable = createTempTable(linkedAttributeType.linkedAttrTableName);
        try {
            fillRidVsObjectIds();
        } catch (Exception e) {
            LOGGER.severe("Exception in PrimaryGroupRangedAttrImpl - setProperties()");
            LOGGER.log(Level.SEVERE, "Exception occured with e : ",e);
        }
    }

    private void fillRidVsObjectIds() throws Exception {
        Table table = Table.getTable("ADSADGroupGeneralDetails");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "SID_STRING"));
        selectQuery.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "UNIQUE_ID"));

        // Pages through the group table by UNIQUE_ID in chunks of READ_LIMIT; each chunk's
        // criteria replaces the previous one on the same select query.
        QueryOptimizer queryOptimizer = new QueryOptimizer("ADSADGroupGeneralDetails", null, Arrays.asList(new String[]{"UNIQUE_ID"}), null, DBHandler.getPersistence(), QueryOptimizer.READ_LIMIT, true);
        while (queryOptimizer.hasNext()) {
            Criteria criteria = queryOptimizer.next();
            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("ADSADGroupGeneralDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String groupUVHId = row.get("UNIQUE_ID").toString();
                // Groups missing a name or SID are skipped, so users whose primary group is one of
                // them are later logged as not found.
                if (groupUVHId != null && row.get("GROUP_NAME") != null && row.get("SID_STRING") != null) {
                    HashMap<String, String> hash = new HashMap();
                    hash.put("UNIQUE_ID", groupUVHId);
                    hash.put("GROUP_NAME", (String) row.get("GROUP_NAME"));
                    // the RID is the last component of the SID string
                    String rid = (String) row.get("SID_STRING");
                    // For example "S-1-5-21-1-2-3-1105" gives "1105", stored under key 1105. A SID
                    // whose last part is not numeric throws here and stops the whole fill.
                    int index = rid.lastIndexOf("-");
                    rid = rid.substring(index + 1);
                    ridVsObjectId.put(Integer.valueOf(rid), hash);
                }
            }
        }

    }

    private void upsertRow(String objectGUID, JSONObject jsonObject) {
        // Wrapped in braces and upper-cased so it matches the stored GUID format, e.g. "ab-cd"
        // becomes "{AB-CD}".
        objectGUID = "{" + objectGUID + "}";
        objectGUID = objectGUID.toUpperCase();
        Properties prop = JSONUtil.getPropFromJson(jsonObject);
        RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", objectGUID);
        String backLinkDetails = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName");
        String objDomainName = getDomainNamefromDN(backLinkDetails);
        try {
            BackLinkObject backLinkObject = RangedAttributeSyncUtil.getBackLinkObjectInfoFromGUID(linkedAttributeType, objectGUID, objectClassVsId);
            // An object not yet known locally is first resolved from the directory data; if it
            // still has no ID, no link is recorded for it.
            if (backLinkObject.backLinkObjectID == null) {
                processBackLinkObjectFromAD(backLinkObject, backLinkDetails, objDomainName);
            }
            // A deleted object is only queued for removal and gets no new link.
            if (backLinkObject.backLinkObjectID != null && RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1")) {
                addRowForDeletionQueue(null, backLinkObject.backLinkObjectID,backLinkObject.backLinkObjectTypeID);
                return;
            }

            Integer primaryGroupId = RangedAttributeSyncUtil.getSyncIntegerProperty(prop, "primaryGroupID");
            if (primaryGroupId == null) {
                LOGGER.severe("Received empty Primary group ID.. so can not proceed...:" + prop);
                return;
            }
            // Matches the user's primaryGroupID against group RIDs. An ID of 1105 finds the group
            // whose SID ends in -1105.
            HashMap<String, String> hash = ridVsObjectId.get(primaryGroupId);
            if (hash == null) {
                LOGGER.severe("Group uvhID for corresponding rid_string is not found :: " + prop);
                return;
            }
            Long frontLinkObjectId = Long.valueOf(hash.get("UNIQUE_ID"));

            if (backLinkObject.backLinkObjectID != null) {
                // The link row, the base-table update and the cache entry are only made when the
                // object has a local ID.
                addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, tempTable,frontLinkObjectId,backLinkObject.backLinkObjectID,backLinkObject.backLinkObjectTypeID,true);
                updateBaseTableDetails(hash.get("GROUP_NAME"),backLinkObject);
                ObjectUVHCache.getInstance().setObjectUVHVsPrimaryGroupUVH(backLinkObject.backLinkObjectID,frontLinkObjectId);
            }
        } catch (Exception ex) {
            LOGGER.severe("Exception in PrimaryGroupRangedAttrImpl - addRow() for :: " + prop);
            LOGGER.log(Level.SEVERE, "Exception occured with e : ",ex);
        }
    }

    private void updateBaseTableDetails(String primaryGroup,BackLinkObject backLinkObject) {
        try {
            String objectSpecificTableName = idVsBSTable.get(backLinkObject.backLinkObjectTypeID);
            // Base-table updates apply only to user and computer types. A type with no base table
            // skips the update entirely.
            if (objectSpecificTableName != null) {
                String objectType = iDVsobjectClass.get(backLinkObject.backLinkObjectTypeID);
                if (objectType == null || !(objectType.equalsIgnoreCase("user") || objectType.equalsIgnoreCase("computer"))) {
                    return;
                }
            }
            if (objectSpecificTableName != null) {
                UpdateQuery updateQuery = new UpdateQueryImpl(objectSpecificTableName);
                Criteria criteria = new Criteria(Column.getColumn(objectSpecificTableName, "UNIQUE_ID"), backLinkObject.backLinkObjectID, 0);
                updateQuery.setCriteria(criteria);
                if (primaryGroup != null) {
                    // Stores the group's name, not its ID, in PRIMARY_GROUP_ID. With a null name
                    // the query has no update column but is still queued.
                    updateQuery.setUpdateColumn("PRIMARY_GROUP_ID", primaryGroup);
                }
                updateRows.add(updateQuery);
                updateCount++;
            }
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception occured with e : ",e);
        }
    }

    @Override
    protected void moveDataToRangedTableFromTempTable() throws Exception {
        //This table will be filled by primary group only so we donot want to unlink the records that is not available
        //in our temp table filled with incremental run data

        if (isFullSync == false) {
            // Old links are removed only for backlink objects present in the temp table, leaving
            // other objects' primary-group links untouched.
            Criteria criteria;
            if (isSyncUSNType) {
                // The USN criteria is built as (existing row is a primary-group link OR frontlink
                // equals the temp row's) AND backlink type equals. Either condition can therefore
                // mark a stored link for replacement.
                criteria = new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "IS_PRIMARY_GROUP_LINK"), 1, 0);
                criteria = criteria.or(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), Column.getColumn(tempTable, "FRONTLINK_OBJECT_ID"), 0));
                criteria = criteria.and(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(tempTable, "BACKLINK_OBJECT_TYPE_ID"), 0));
                deleteFromRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, "BACKLINK_OBJECT_ID", criteria);
            } else {
                criteria = new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), Column.getColumn(tempTable, "FRONTLINK_OBJECT_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "BACKLINK_OBJECT_TYPE_ID"), Column.getColumn(tempTable, "BACKLINK_OBJECT_TYPE_ID"), 0));
                deleteFromRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable, "BACKLINK_OBJECT_ID", criteria);
            }
        }
        // Runs for both full and incremental syncs, copying the temp rows with the member-table
        // column list.
        insertIntoRangedAttrBaseTable(linkedAttributeType.linkedAttrTableName, tempTable,Arrays.asList(memberTableColumnList), null);
    }
}
