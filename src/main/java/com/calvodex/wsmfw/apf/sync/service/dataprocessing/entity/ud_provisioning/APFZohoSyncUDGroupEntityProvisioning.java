/*
 * Stages group changes from a sync buffer table into the directory's group tables, reading pages
 * of 5000 rows through the persistence layer. For new groups it turns each buffer row into
 * attribute values, queues a pending sync-history row and inserts a group row keyed by the buffer
 * row's UNIQUE_ID. For linked groups it compares each stored group row with its buffer row and
 * writes only the attributes that changed. For deletions it flags the fetched rows as deleted.
 * Each phase reads a page, changes rows inside that same DataObject, writes it back with one
 * update, and sets the shared isProvisioningFailed flag when it fails.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Group-specific provisioning step; the page queries, attribute processing, delete flagging and
 * membership recount it calls are inherited from the parent classes.
 */
public class APFZohoSyncUDGroupEntityProvisioning extends APFSyncUDProvisioning {

    private static final Logger LOGGER = Logger.getLogger(APFZohoSyncUDGroupEntityProvisioning.class.getName());

	/**
	 * All settings go straight to the parent, which keeps the IDs, table names, mappings and
	 * settings as the fields used below.
	 */
	public APFZohoSyncUDGroupEntityProvisioning(Long appConfigID, Long appEntityId, Long syncHistoryId, Long syncProcessId, String syncEntityBufferTableName, String syncEntityBaseTableName, AccountLinking accountLinkingConfig, List<AttribMapping> mappingAttributeDetails, SyncAdvSettings syncAdvSettings, APFSyncBaseImpl syncImpl, Boolean isFirstSync) {
        super(appConfigID, appEntityId, syncHistoryId, syncProcessId, syncEntityBufferTableName, syncEntityBaseTableName, accountLinkingConfig, mappingAttributeDetails, syncAdvSettings, syncImpl, isFirstSync);
    }

    /**
     * Pre-processing hook for group entities; nothing to do here.
     */
    @Override
    protected void preProcess() throws Exception {
        return;
    }

    /**
     * The method is to stage the full entity data in memory and scheduling them for provisioning
     */
    @Override
    protected void createEntity() {
        try {
            // Ranges start at 1 and each page asks for up to 5000 rows, so the pages are 1 to
            // 5000, 5001 to 10000, and so on.
            int startRange = 1;
            SelectQuery buildSelectQueryForAddingToSyncTable = fetchQueryForGroupCreation();

            DataObject syncEntityBufferTableEntity;
            // The loop repeats while the page just fetched still holds buffer-table rows, so a
            // page that returns none of them ends paging after its (empty) update.
            do {
                buildSelectQueryForAddingToSyncTable.setRange(new Range(startRange, 5000));
                syncEntityBufferTableEntity = CommonUtil.getPersistence().get(buildSelectQueryForAddingToSyncTable);
                // The entity type is read on every page and stamped on each history row.
                APFAppEntity apfAppEntity = new APFAppEntity(appEntityID);
                ApplicationConstants.APFEntityType apfEntityType = apfAppEntity.getEntityType();
                Iterator itr = syncEntityBufferTableEntity.getRows(syncEntityBufferTableName);
                Map<Long, HashMap<String, Object>> discGroupIDVsAttribValues = new HashMap<>();
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    HashMap<String, Object> attributeValues = processAttributeValues(row);
                    // Keyed by UNIQUE_ID, so a duplicate ID within one page keeps only its last
                    // attribute set, while a history row is still queued for every buffer row.
                    discGroupIDVsAttribValues.put((Long) row.get("UNIQUE_ID"), attributeValues);
                    Row apfSyncHistoryDetailsRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryId, (Long) row.get("UNIQUE_ID"), accountLinkingConfig, mappingAttributeDetails, row, null, SyncConstants.APFHistoryStatus.PENDING, apfEntityType, null);
                    // History rows are added to the fetched DataObject so the single update below
                    // persists them together with the new group rows.
                    syncEntityBufferTableEntity.addRow(apfSyncHistoryDetailsRow);
                }

                for (Long discID: discGroupIDVsAttribValues.keySet()) {
                    HashMap<String, Object> groupAttrib = discGroupIDVsAttribValues.get(discID);
                    // ZGID is cast to Long, so a value of another type throws ClassCastException,
                    // which ends paging through the catch below.
                    APFSyncHandler.insertRowInGroupTable(syncEntityBufferTableEntity, discID,groupAttrib, appConfigID, (Long) groupAttrib.get("ZGID"));
                }
                CommonUtil.getPersistence().update(syncEntityBufferTableEntity);
                startRange = startRange + 5000;
            } while(syncEntityBufferTableEntity.containsTable(syncEntityBufferTableName));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "Exception while creating entity in Universal directory"), e);
            // Partly processed pages already written stay in place; only the flag reports the
            // failure to the caller.
            isProvisioningFailed = true;
        }
    }

    /**
     * Stages the modified group data
     * to be scheduled further for provisioning
     *
     */
    @Override
    public void updateEntity() {
        try {
            // Failures are logged and turned into the failure flag rather than thrown.
            updateUdGroupEntity();
        } catch (Exception e) {
            isProvisioningFailed = true;
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "Exception occured in updateUdGroupEntity Method"));
        }
    }

    /**
     * Pages through linked discovered-group to group pairs, writing changed attributes and history
     * rows, then recounts memberships once paging is done; any paging error is rethrown wrapped,
     * so the recount is skipped.
     */
    protected void updateUdGroupEntity() throws Exception {
        try {
            int startRange = 1;

            SelectQuery buildSelectQueryForAddingToSyncTable = fetchQueryForGroupModification();
            Range finalRange = new Range(startRange, 5000);
            buildSelectQueryForAddingToSyncTable.setRange(finalRange);

            DataObject linkedGroupEntityDO;
            APFAppEntity apfAppEntity = new APFAppEntity(appEntityID);
            // Ends after the first page that holds no APFGroups rows.
            do {
                buildSelectQueryForAddingToSyncTable.setRange(new Range(startRange, 5000));
                linkedGroupEntityDO = CommonUtil.getPersistence().get(buildSelectQueryForAddingToSyncTable);

                // Each page holds link rows plus their matching APFGroups and buffer rows, so the
                // two lookups below are made in memory, not with further queries.
                Iterator itr = linkedGroupEntityDO.getRows("APFDiscGroupVsAPFGroup");
                Map<Long, JSONObject> groupUpdateDetails = new HashMap<>();
                while(itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    Long apfGroupID = (Long) row.get("APF_GROUP_ID");
                    Long discoveredGroupID = (Long) row.get("DISCOVERED_GROUP_ID");

                    Criteria apfGroupCrit = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), apfGroupID, 0);
                    Criteria syncEntityBufferCrit = new Criteria(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"), discoveredGroupID, 0);
                    Row apfGroupRow = linkedGroupEntityDO.getRow("APFGroups", apfGroupCrit );
                    Row syncEntityBufferRow = linkedGroupEntityDO.getRow(syncEntityBufferTableName, syncEntityBufferCrit);

                    // An empty result means the stored group already matches the buffer row, so
                    // that group gets no update entry.
                    JSONObject updateAttributeValues = getModifiedAttributesForGroups(apfGroupRow, syncEntityBufferRow);
                    if(updateAttributeValues.length() > 0) {
                        groupUpdateDetails.put((Long) apfGroupRow.get("GROUP_ID"), updateAttributeValues);
                    }
                    // A pending history row is queued for every link, whether or not its group
                    // changed.
                    Row apfSyncHistoryDetailsRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryId, (Long) syncEntityBufferRow.get("UNIQUE_ID"), accountLinkingConfig, mappingAttributeDetails, null, syncEntityBufferRow, apfGroupRow, SyncConstants.APFHistoryStatus.PENDING, apfAppEntity.getEntityType(), null);
                    linkedGroupEntityDO.addRow(apfSyncHistoryDetailsRow);
                }
                // The write is made only when at least one group on the page changed.
                if(groupUpdateDetails.size() > 0) {
                    for(Long apfGroupID: groupUpdateDetails.keySet())
                    {
                        APFSyncHandler.updateSingleGroupDetails(linkedGroupEntityDO, groupUpdateDetails.get(apfGroupID), apfGroupID);
                    }
                    CommonUtil.getPersistence().update(linkedGroupEntityDO);
                }
                startRange = startRange + 5000;
            } while(linkedGroupEntityDO.containsTable("APFGroups"));
        } catch (Exception e) {
           throw new Exception(e);
        }
        updateMembershipCount();
    }

    @Override
    protected void deleteEntity() {
        try{
            boolean hasNext = true;
            int startRange = 1;

            SelectQuery buildSelectQueryForDelete = fetchQueryForGroupDeletion();
            // Paging stops once a page returns fewer than 5000 buffer rows; for example 12000 rows
            // are read as 5000, 5000 and 2000, and exactly 5000 rows need one extra empty fetch.
            while(hasNext)
            {
                buildSelectQueryForDelete.setRange(new Range(startRange, 5000));
                DataObject deletedEntityDO = CommonUtil.getPersistence().get(buildSelectQueryForDelete);
                if (!deletedEntityDO.isEmpty()) {
                    // Marks every staged row on the page with IS_DELETED set to true before the
                    // write.
                    updateDeleteOrDisableEntityData(deletedEntityDO, "IS_DELETED", true);
                    CommonUtil.getPersistence().update(deletedEntityDO);
                }
                if(deletedEntityDO.size(syncEntityBufferTableName) < 5000)
                {
                    hasNext = false;
                }
                startRange = startRange + 5000;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  SyncLogUtil.getLogMessage(syncHistoryId, "Exception while staging entity data for deletion"), e);
            isProvisioningFailed = true;
        }
    }

}
