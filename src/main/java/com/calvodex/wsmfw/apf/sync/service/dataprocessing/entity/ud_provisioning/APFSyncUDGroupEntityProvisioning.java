/*
 * Provisions discovered groups from a sync buffer table into the APFGroups table through the
 * overridden createEntity, updateEntity and deleteEntity steps. Creation reads newly created
 * buffer rows and sends their attribute maps to a bulk group-creation call. It then saves the
 * group rows and pending history rows in one persistence update. Updating pages through linked
 * buffer rows 100 at a time, joined through APFDiscGroupVsAPFGroup to the base table and
 * APFGroups. Only changed attributes go to a bulk update, and each history row gets its status
 * from the per-group result. Deleting removes the mappings of groups flagged deleted since the
 * last sync and marks those groups, and any step's failure is logged and recorded in the inherited
 * isProvisioningFailed flag.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFColumDataType;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFAppType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.management.ManagementActionDummy;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFHistoryStatus;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncEntityMgmtHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncEntityProcessUtil;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFSyncUDGroupEntityProvisioning extends APFSyncUDProvisioning {
    private static final Logger LOGGER = Logger.getLogger( APFSyncUDGroupEntityProvisioning.class.getName() );

    /**
     * Passes every setting unchanged to the parent, which holds the table names, IDs, mappings and
     * flags that the steps below read.
     */
    public APFSyncUDGroupEntityProvisioning(Long appConfigID, Long appEntityId, Long syncHistoryId, Long syncProcessId, String syncEntityBufferTableName, String syncEntityBaseTableName, AccountLinking accountLinkingConfig, List<AttribMapping> mappingAttributeDetails, SyncAdvSettings syncAdvSettings, APFSyncBaseImpl syncImpl, Boolean isFirstSync) {
        super( appConfigID, appEntityId, syncHistoryId, syncProcessId, syncEntityBufferTableName, syncEntityBaseTableName, accountLinkingConfig, mappingAttributeDetails, syncAdvSettings, syncImpl, isFirstSync );
    }

    /**
     * Does nothing, so group provisioning needs no preparation before the create, update and
     * delete steps run.
     */
    @Override
    protected void preProcess() throws Exception {

    }

    /*
	Here is the sequence of operations to be carried out.
	1. Insert entries into APFGroups table.
	 */
    @Override
    public void createEntity() {
        // Failures are not rethrown here; they are logged and recorded in isProvisioningFailed, so
        // the caller must check that flag to learn whether creation worked.
        try {
            SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( syncEntityBufferTableName ) );
            Criteria criteria = new Criteria( Column.getColumn( syncEntityBufferTableName, "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );
            // Selects only buffer rows marked as newly created for this app config that were not
            // flagged deleted since the last sync.
            criteria = criteria.and( new Criteria( Column.getColumn( syncEntityBufferTableName, "IS_CREATED" ), true, QueryConstants.EQUAL ) );
            criteria = criteria.and( new Criteria( Column.getColumn( syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC" ), false, QueryConstants.EQUAL ) );
            selectQuery.setCriteria( criteria );
            selectQuery.addSelectColumn( Column.getColumn( syncEntityBufferTableName, "*" ) );
            DataObject dataObject = CommonUtil.getPersistence().get( selectQuery );
            // When no buffer row matches, the DataObject lacks the buffer table and nothing is
            // created or written.
            if ( dataObject.containsTable( syncEntityBufferTableName ) ) {
                createUdEntity( dataObject );

            }
        } catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, "Exception while creating entity in Universal directory", e );
            isProvisioningFailed = true;
        }
    }

    /**
     * Builds every new group and its history rows inside the passed DataObject, so a single
     * persistence update at the end saves them all together. Any failure is wrapped and rethrown
     * to createEntity.
     */
    private void createUdEntity(DataObject dataObject) throws Exception {
        try {
            APFAppEntity apfAppEntity = new APFAppEntity( appEntityID );
            APFEntityType apfEntityType = apfAppEntity.getEntityType();
            APFApplicationUtil.getAppNameByConfigId( appConfigID ).equals( APFAppType.ZOHO_DIRECTORY.toString() );
            Iterator<Row> syncEntityBufferTableRows = dataObject.getRows( syncEntityBufferTableName );
            // Keyed by the buffer row's UNIQUE_ID, so two rows with the same UNIQUE_ID would leave
            // only the later row's attributes.
            Map<Long, HashMap<String, Object>> discGroupIDVsAttribValues = new HashMap<>();
            while ( syncEntityBufferTableRows.hasNext() ) {

                Row row = syncEntityBufferTableRows.next();
                HashMap<String, Object> attributeValues = processAttributeValues( row );
                discGroupIDVsAttribValues.put( (Long) row.get( "UNIQUE_ID" ), attributeValues );
                // Each history row starts as PENDING and is added to the same DataObject, so it is
                // saved in the same update as the group rows.
                Row apfSyncHistoryDetailsRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow( syncHistoryId, (Long) row.get( "UNIQUE_ID" ), accountLinkingConfig, mappingAttributeDetails, row, null, APFHistoryStatus.PENDING, apfEntityType, null );
                dataObject.addRow( apfSyncHistoryDetailsRow );
            }
            // The whole set of attribute maps goes to one bulk call before any local group row is
            // inserted.
            ManagementActionDummy.createBulkIAMGroups( discGroupIDVsAttribValues.values() );
            for ( Long discID : discGroupIDVsAttribValues.keySet() ) {
                HashMap<String, Object> groupAttrib = discGroupIDVsAttribValues.get( discID );
                // A fresh random long is stored under "ZGID" in the attribute map and then passed
                // as the group ID when inserting the group row for this discovered ID.
                Random rd = new Random();
                Long zgid = rd.nextLong();
                groupAttrib.put( "ZGID", zgid );
                APFSyncHandler.insertRowInGroupTable( dataObject, discID, groupAttrib, appConfigID, (Long) groupAttrib.get( "ZGID" ) );
            }
            // Persists the history rows and the inserted group rows in one call. If it throws, the
            // catch below wraps the error with the app config ID.
            CommonUtil.getPersistence().update( dataObject );
        } catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, "Exception while adding entry in APFGroups table for appConfigID=" + appConfigID, e );
            throw new Exception( "Exception while adding entry in APFGroups table for appConfigID=" + appConfigID, e );
        }
    }


    @Override
    public void updateEntity() {
        // Any failure is already handled inside updateUDEntity, which logs it and sets
        // isProvisioningFailed.
        try {
            updateUdEntity();
        } catch ( Exception e ) {
        }
    }

    private void updateUdEntity(){
       updateUDEntity();
    }

    /**
     * Compares each linked group's APFGroups values with the buffer values and sends only the
     * differences for update. Pages move forward by 100 rows each pass, and the sort by UNIQUE_ID
     * keeps the pages in a fixed order between queries.
     */
    private void updateUDEntity() {
        try {
            boolean hasNext = true;
            // The stop test and the start-index step further down use the literal 100, so this
            // batch size has to stay equal to them.
            int RANGE_BATCH_SIZE = 100;
            int startIndex = 1;
            while ( hasNext ) {
                SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( syncEntityBufferTableName ) );
                // The inner joins keep only buffer rows that already have a mapping to an
                // APFGroups row and a matching base table row, so groups never created locally are
                // skipped.
                selectQuery.addJoin( new Join( syncEntityBufferTableName, "APFDiscGroupVsAPFGroup", new String[]{"UNIQUE_ID"}, new String[]{"DISCOVERED_GROUP_ID"}, Join.INNER_JOIN ) );
                selectQuery.addJoin( new Join( "APFDiscGroupVsAPFGroup", syncEntityBaseTableName, new String[]{"DISCOVERED_GROUP_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN ) );
                selectQuery.addJoin( new Join( "APFDiscGroupVsAPFGroup", "APFGroups", new String[]{"APF_GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN ) );

                Criteria criteria = new Criteria( Column.getColumn( syncEntityBufferTableName, "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );
                criteria = criteria.and( Column.getColumn( syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC" ), false, QueryConstants.EQUAL );
                // IS_CREATED false picks existing groups; new ones are handled by createEntity.
                criteria = criteria.and( Column.getColumn( syncEntityBufferTableName, "IS_CREATED" ), false, QueryConstants.EQUAL );
                criteria = criteria.and( Column.getColumn( "APFDiscGroupVsAPFGroup", "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );
                criteria = criteria.and( Column.getColumn( syncEntityBaseTableName, "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );

                // Adds a criteria built by the management handler from a copy of the mapping list
                // and the account linking config. It further narrows which linked rows count as
                // candidates for update.
                Criteria mappingAttribCrit = APFSyncEntityMgmtHandler.getMappingAttribCriteriaForUpdates(syncEntityBufferTableName,new ArrayList<>(mappingAttributeDetails), accountLinkingConfig);

                criteria = criteria.and( mappingAttribCrit );
                selectQuery.setCriteria( criteria );
                selectQuery.addSelectColumn( Column.getColumn( "APFDiscGroupVsAPFGroup", "*" ) );
                selectQuery.addSelectColumn( Column.getColumn( syncEntityBaseTableName, "*" ) );
                selectQuery.addSelectColumn( Column.getColumn( "APFGroups", "*" ) );
                // Adds the buffer columns needed for the mapped attributes; the comparison below
                // reads them by each mapping's linked attribute column name.
                APFSyncEntityProcessUtil.addSyncEntityBufferSelectColumns( syncEntityBufferTableName, selectQuery, mappingAttributeDetails );

                SortColumn sortColumn = new SortColumn( Column.getColumn( syncEntityBufferTableName, "UNIQUE_ID" ), true );
                selectQuery.addSortColumn( sortColumn );
                // The range starts at startIndex and takes 100 rows, for example 1–100, then
                // 101–200.
                Range range = new Range( startIndex, RANGE_BATCH_SIZE );
                selectQuery.setRange( range );
                DataObject linkedGroupEntityDO = CommonUtil.getPersistence().get( selectQuery );

                APFAppEntity apfAppEntity = new APFAppEntity( appEntityID );
                APFEntityType apfEntityType = apfAppEntity.getEntityType();
                if ( !linkedGroupEntityDO.isEmpty() ) {
                    Map<Long,JSONObject> groupUpdateDetails = new HashMap<>();
                    // Iterates the mapping rows, and each one leads to its APFGroups row and
                    // buffer row within the same page.
                    Iterator<Row> itr = linkedGroupEntityDO.getRows( "APFDiscGroupVsAPFGroup" );
                    while ( itr.hasNext() ) {
                        Row row = itr.next();
                        Long apfGroupID = (Long) row.get( "APF_GROUP_ID" );
                        Long discoveredGroupID = (Long) row.get( "DISCOVERED_GROUP_ID" );

                        Criteria apfGroupCrit = new Criteria( Column.getColumn( "APFGroups", "GROUP_ID" ), apfGroupID, QueryConstants.EQUAL );
                        Criteria syncEntityBufferCrit = new Criteria( Column.getColumn( syncEntityBufferTableName, "UNIQUE_ID" ), discoveredGroupID, QueryConstants.EQUAL );

                        Row apfGroupRow = linkedGroupEntityDO.getRow( "APFGroups", apfGroupCrit );
                        Row syncEntityBufferRow = linkedGroupEntityDO.getRow( syncEntityBufferTableName, syncEntityBufferCrit );

                        JSONObject updateAttributeValues = new JSONObject();
                        for ( AttribMapping mapping : mappingAttributeDetails ) {
                            APFAttributeDTO udAttribModel = mapping.getUdAttribute();
                            APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
                            APFColumDataType dataType = APFColumDataType.getColumDataTypeObject( udAttribModel.getDataTypeName() );
                            Object udAttributeValue = apfGroupRow.get( udAttribModel.getAttributeColumnName() );
                            // Converts the buffer value to the UD attribute's data type before
                            // comparing, so that values differing only in representation are not
                            // counted as changes.
                            Object bufferAttributeValue = APFSyncHandler.getDBCustomizedValue( syncEntityBufferRow.get( linkedAttribModel.getAttributeColumnName() ), dataType );

                            if ( !Objects.equals( udAttributeValue, bufferAttributeValue ) ) {
                                // A null buffer value is stored as JSONObject.NULL because putting
                                // a Java null would drop the key, and the change to null would be
                                // lost.
                                updateAttributeValues.put( udAttribModel.getAttributeColumnName(), bufferAttributeValue != null ? bufferAttributeValue : JSONObject.NULL );
                            }
                        }
                        // Groups with no differing attribute are left out of the bulk update.
                        // Their history rows are still added below and stay PENDING.
                        if ( updateAttributeValues.length() > 0 ) {
                            groupUpdateDetails.put( (Long) apfGroupRow.get( "GROUP_ID" ), updateAttributeValues );
                        }
                        Row apfSyncHistoryDetailsRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow( syncHistoryId, (Long) syncEntityBufferRow.get( "UNIQUE_ID" ), accountLinkingConfig, mappingAttributeDetails,
                                null , syncEntityBufferRow , apfGroupRow, APFHistoryStatus.PENDING, apfEntityType ,null );
                        linkedGroupEntityDO.addRow( apfSyncHistoryDetailsRow );

                    }
                    // After this call, the loop below reads a MGMT_ACTION_STATUS entry from each
                    // group's JSON object. getString throws if it is absent, which ends this run
                    // in the catch and sets isProvisioningFailed.
                    ManagementActionDummy.bulkUpdateIAMGroups(groupUpdateDetails);
                    for(Long apfGroupID : groupUpdateDetails.keySet()){
                        JSONObject updateAttribValues = groupUpdateDetails.get(apfGroupID);
                        String mgmtStatus = updateAttribValues.getString("MGMT_ACTION_STATUS");
                        // Removes the status entry so that only attribute columns remain to be
                        // copied onto the APFGroups row.
                        updateAttribValues.remove("MGMT_ACTION_STATUS");
                        Criteria apfGroupCrit = new Criteria( Column.getColumn( "APFGroups", "GROUP_ID" ), apfGroupID, QueryConstants.EQUAL );
                        Row apfGroupRow = linkedGroupEntityDO.getRow("APFGroups",apfGroupCrit);
                        Criteria discGroupCrit = new Criteria(Column.getColumn("APFDiscGroupVsAPFGroup","APF_GROUP_ID"),apfGroupID,QueryConstants.EQUAL);
                        // Maps the APF group back to its discovered group ID, which is the key
                        // used to find its history row.
                        Long discoveredGroupId = (Long) linkedGroupEntityDO.getRow("APFDiscGroupVsAPFGroup",discGroupCrit).get("DISCOVERED_GROUP_ID");
                        // Both full and partial success write the changed values locally and mark
                        // history UPDATED; any other status marks UNABLE_TO_UPDATE and leaves
                        // APFGroups unchanged.
                        if(mgmtStatus.equals("MGMT_ACTION_SUCCESS") || mgmtStatus.equals("MGMT_ACTION_PARTIALLY_SUCCESS")){
                            for(String columnName : updateAttribValues.keySet()){
                                Object columnValue = updateAttribValues.get(columnName);
                                // Turns JSONObject.NULL back into a Java null so the column is
                                // cleared in the database.
                                apfGroupRow.set(columnName, JSONObject.NULL.equals(columnValue) ? null : columnValue);
                            }
                            linkedGroupEntityDO.updateRow(apfGroupRow);
                            // Looks up a history row for this discovered group in the page's
                            // DataObject; if none is found, no status is set.
                            Row syncHistoryDetailsRow = linkedGroupEntityDO.getRow("APFAppGroupSyncHistoryDetails",new Criteria(Column.getColumn("APFAppGroupSyncHistoryDetails","DISCOVERED_GROUP_ID"),discoveredGroupId,QueryConstants.EQUAL));
                            if ( syncHistoryDetailsRow!= null ) {
                                syncHistoryDetailsRow.set( "STATUS", APFHistoryStatus.UPDATED.getStatusCode() );
                                linkedGroupEntityDO.updateRow( syncHistoryDetailsRow );
                            }
                        }
                        else {
                            Row syncHistoryDetailsRow = linkedGroupEntityDO.getRow("APFAppGroupSyncHistoryDetails",new Criteria(Column.getColumn("APFAppGroupSyncHistoryDetails","DISCOVERED_GROUP_ID"),discoveredGroupId,QueryConstants.EQUAL));
                            if ( syncHistoryDetailsRow != null ) {
                                syncHistoryDetailsRow.set( "STATUS", APFHistoryStatus.UNABLE_TO_UPDATE.getStatusCode() );
                                linkedGroupEntityDO.updateRow( syncHistoryDetailsRow );
                            }
                        }
                    }
                    // One update per page saves the changed group rows and history rows together.
                    CommonUtil.getPersistence().update( linkedGroupEntityDO );
                }
                // A page with fewer than 100 buffer rows is the last one. For example, with 250
                // matching rows the pages start at 1, 101 and 201, and the third holds 50, so the
                // loop stops.
                if ( linkedGroupEntityDO.size( syncEntityBufferTableName ) < 100 ) {
                    hasNext = false;
                }

                startIndex += 100;
            }
        } catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, "Exception while updating rows in APFGroups table", e );
            isProvisioningFailed = true;
        }
    }

    @Override
    public void deleteEntity() {
        // Processes groups flagged deleted since the last sync, 100 at a time. Any failure is
        // logged and recorded in isProvisioningFailed instead of being thrown.
        try {
            syncAdvSettings.getAutomaticOffBoardingOperation();
            boolean hasNext = true;
            int startIndex = 1;
            while ( hasNext ) {
                SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( syncEntityBufferTableName ) );
                selectQuery.addJoin( new Join( syncEntityBufferTableName, "APFDiscGroupVsAPFGroup", new String[]{"UNIQUE_ID"}, new String[]{"DISCOVERED_GROUP_ID"}, Join.INNER_JOIN ) );
                selectQuery.addJoin( new Join( "APFDiscGroupVsAPFGroup", "APFGroups", new String[]{"APF_GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN ) );

                Criteria criteria = new Criteria( Column.getColumn( syncEntityBufferTableName, "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );
                // Selects groups that existed before (IS_CREATED false) and were flagged deleted
                // since the last sync, restricted to this app config's mappings.
                criteria = criteria.and( Column.getColumn( syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC" ), true, QueryConstants.EQUAL );
                criteria = criteria.and( Column.getColumn( syncEntityBufferTableName, "IS_CREATED" ), false, QueryConstants.EQUAL );
                criteria = criteria.and( Column.getColumn( "APFDiscGroupVsAPFGroup", "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );

                selectQuery.setCriteria( criteria );
                selectQuery.addSelectColumn( Column.getColumn( syncEntityBufferTableName, "*" ) );
                selectQuery.addSelectColumn( Column.getColumn( "APFDiscGroupVsAPFGroup", "*" ) );
                selectQuery.addSelectColumn( Column.getColumn( "APFGroups", "*" ) );
                Range range = new Range( startIndex, 100 );
                selectQuery.setRange( range );
                DataObject deletedEntityDO = CommonUtil.getPersistence().get( selectQuery );
                //Delete group would not be available until groups entries created in the product
                if ( !deletedEntityDO.isEmpty() ) {
                    // The mappings are deleted before the groups are marked. Their removal also
                    // takes these rows out of the next page's query, so the loop always stops.
                    deleteEntityMapping( deletedEntityDO );
                    //Mark the groups as deleted in apf groups table.
                    updateDeleteOrDisableEntityData( deletedEntityDO, "IS_DELETED", true );
                    CommonUtil.getPersistence().update( deletedEntityDO );
                }
                // A page smaller than 100 rows means no more flagged groups remain.
                if ( deletedEntityDO.size( syncEntityBufferTableName ) < 100 ) {
                    hasNext = false;
                }
                // The start index stays at 1: the mappings of each processed page are removed,
                // so those rows drop out of the next query's result.
            }
        } catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, "Exception while staging entity data for deletion", e );
            isProvisioningFailed = true;
        }
    }

    /*
    This method is used to remove mapping in APFDiscGroupVsAPFGroup table.
     */
    private void deleteEntityMapping(DataObject deletedEntityDO) throws Exception {
        try {
            // Collects the discovered group IDs of the current page only, so the delete touches
            // just those mappings.
            Object[] discGroupIds = DBUtil.getValuesFromDO( deletedEntityDO, "APFDiscGroupVsAPFGroup", "DISCOVERED_GROUP_ID" );
            DeleteQuery query = new DeleteQueryImpl( "APFDiscGroupVsAPFGroup" );
            Criteria deleteCrit = new Criteria( Column.getColumn( "APFDiscGroupVsAPFGroup", "DISCOVERED_GROUP_ID" ), discGroupIds, QueryConstants.IN );
            // The app config filter limits the delete to mappings of this configuration, even if
            // other configurations share the same discovered group IDs.
            deleteCrit = deleteCrit.and( Column.getColumn( "APFDiscGroupVsAPFGroup", "APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL );
            query.setCriteria( deleteCrit );
            CommonUtil.getPersistence().delete( query );
        } catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, "Exception while removing mapping data in the product", e );
            throw new Exception( "Exception while removing mapping data in the product", e );
        }
    }

    /*
    This method is used to update entity delete/disable status
     */
    private void updateDeleteOrDisableEntityData(DataObject deletedEntityDO, SyncConstants.APFSyncOperation syncOperation, String updateColumnName, Object updateColumnValue) throws Exception {
        try {
            // Collects the APFGroups IDs from the page's joined rows; they become the IN list of
            // one bulk update.
            Object[] apfGroupIds = DBUtil.getValuesFromDO( deletedEntityDO, "APFGroups", "GROUP_ID" );
            // Skips the update when there are no IDs, so no query runs with an empty IN list.
            if ( apfGroupIds.length > 0 ) {
                UpdateQuery updateQuery = new UpdateQueryImpl( "APFGroups" );
                // Sets the one given column to the given value on every listed group, such as
                // IS_DELETED set to true for the deletion step.
                updateQuery.setUpdateColumn( updateColumnName, updateColumnValue );
                Criteria updateCriteria = new Criteria( Column.getColumn( "APFGroups", "GROUP_ID" ), apfGroupIds, QueryConstants.IN );
                updateQuery.setCriteria( updateCriteria );
                CommonUtil.getPersistence().update( updateQuery );
            }
        } catch ( Exception e ) {
            // The error is logged, then wrapped and rethrown, so the caller's own catch also sees
            // it.
            LOGGER.log( Level.SEVERE, "Exception while update group delete/disable data in the product", e );
            throw new Exception( "Exception while update group delete/disable data in the product", e );
        }
    }

}
