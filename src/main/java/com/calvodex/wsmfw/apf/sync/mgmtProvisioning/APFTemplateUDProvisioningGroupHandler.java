/*
 * Provisions one group record from a sync payload into APFGroups and its discovery and membership
 * tables. processSyncForEachRecord finds or builds the group's discovery row, refreshes its
 * sync-table entry and hands it to processUDProvisioning. That method loads APFGroups by the row's
 * ZGID, chooses create, update or delete, stages the changes in that one DataObject and writes
 * them with a single update at the end. Member additions from ADD_MEMBERS are staged in the same
 * DataObject, while removals and the delete path's membership clearing run at once as batched
 * deletes. The static query and membership helpers are also called by the group member handler.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class APFTemplateUDProvisioningGroupHandler extends APFTemplateUDProvisioningHandler{

    public APFTemplateUDProvisioningGroupHandler() {};
    public APFTemplateUDProvisioningGroupHandler(Long appConfigId, Long apfEntityId, boolean isZohoAvailableInTemplate) {
       super(appConfigId, apfEntityId, isZohoAvailableInTemplate);
    }

    /**
     * deriveOperation decides the branch: no APFGroups row for the ZGID gives CREATE, and an
     * existing row gives UPDATE. An existing row with IS_DELETED true in the payload gives DELETE,
     * which the final else handles. Any exception inside the try is logged and not rethrown, so
     * the caller cannot tell a failed group from a provisioned one.
     */
    @Override
    public void processUDProvisioning(Row discoveryRow,JSONObject groupDataAsJson,Long mgmtUniqueId){
        String zgid = discoveryRow.get("ZGID").toString();
        SelectQuery apfGroupQuery = getApfGroupQuery(zgid);
        SyncConstants.APFSyncOperation syncOperation;
        try {
            DataObject groupDO=CommonUtil.getPersistence().get(apfGroupQuery);
            syncOperation = deriveOperation(groupDO,groupDataAsJson);
            if (syncOperation.equals(SyncConstants.APFSyncOperation.CREATE)) {
                // Local rows are created only when the template flag is set; otherwise
                // createIAMGroup is called and nothing is staged, so the update after the branches
                // writes the DataObject as it was loaded.
                if(isZohoAvailableInTemplate) {

                    Row apfGroupRow = new Row("APFGroups");
                    // Copies ZGID, GROUP_NAME and DESCRIPTION from the payload; the fields set
                    // after it fill in the app config, GUID, state and audit columns.
                    getApfGroupRow(groupDataAsJson, apfGroupRow);
                    apfGroupRow.set("APP_CONFIG_ID",appConfigId);
                    apfGroupRow.set("GROUP_GUID",zgid);
                    apfGroupRow.set("IS_DYNAMIC",false);
                    apfGroupRow.set("IS_DELETED",false);
                    apfGroupRow.set("CREATED_TIME",System.currentTimeMillis());
                    apfGroupRow.set("CREATED_BY","");
                    groupDO.addRow(apfGroupRow);
                    // Fills in the generated GROUP_ID of the new APFGroups row so the mapping row
                    // below can reference it before anything is written.
                    DataAccess.fillGeneratedValues(groupDO);
                    // Links the discovery row's UNIQUE_ID to the new GROUP_ID for this app config;
                    // getDiscoveryDataObject later joins through this row to get from a group back
                    // to its discovery details.
                    Row apfGrpMappingTable = new Row("APFDiscGroupVsAPFGroup");
                    apfGrpMappingTable.set("DISCOVERED_GROUP_ID",discoveryRow.get("UNIQUE_ID"));
                    apfGrpMappingTable.set("APP_CONFIG_ID",appConfigId);
                    apfGrpMappingTable.set("APF_GROUP_ID",apfGroupRow.get("GROUP_ID"));
                    groupDO.addRow(apfGrpMappingTable);
                    // Membership rows go into the same DataObject, so the group, its mapping and
                    // its members are written together by the update after the branches.
                    addGroupMembership(groupDataAsJson, discoveryRow, groupDO);

                }
                else{
                    createIAMGroup(groupDataAsJson,udToZDAttributeNameList);
                }
            } else if (syncOperation.equals(SyncConstants.APFSyncOperation.UPDATE)) {
                    boolean isupdateFailed=false;
                    if(!isZohoAvailableInTemplate) {
                        updateIAMGroup(groupDataAsJson, udToZDAttributeNameList);
                    }
                    if(!isupdateFailed) {
                        // UPDATE is chosen only when the query returned an APFGroups row, so a
                        // first row is present here. Only the GROUP_NAME and DESCRIPTION keys that
                        // appear in the payload are copied; absent keys keep their stored values.
                        Row apfGroupRow = groupDO.getFirstRow("APFGroups");
                        if(groupDataAsJson.has("GROUP_NAME")){
                            apfGroupRow.set("GROUP_NAME", groupDataAsJson.get("GROUP_NAME"));
                        }
                        if(groupDataAsJson.has("DESCRIPTION")) {
                            apfGroupRow.set("DESCRIPTION", groupDataAsJson.get("DESCRIPTION"));
                        }
                        groupDO.updateRow(apfGroupRow);
                        addGroupMembership(groupDataAsJson, discoveryRow, groupDO);
                    }
            }else{
                boolean isDeleteFailed=false;
                if(!isZohoAvailableInTemplate) {
                    deleteIAMGroup(groupDataAsJson);
                }
                if(!isDeleteFailed) {
                    // Deletion is soft: the APFGroups row stays with IS_DELETED set. The group's
                    // member rows are removed right away by batched deletes, before the flag is
                    // written; if that removal throws, the catch below logs it and the flag is
                    // never persisted.
                    Row apfGroupRow = groupDO.getFirstRow("APFGroups");
                    apfGroupRow.set("IS_DELETED", true);
                    groupDO.updateRow(apfGroupRow);
                    removeExistingMembershipDetails(discoveryRow.get("UNIQUE_ID"));
                }
            }
            // Writes every row added or changed above in one call; rows removed by the delete
            // helpers are already gone by this point.
            CommonUtil.getPersistence().update(groupDO);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "An Exception occurred while provisioning group :: ", e);
        }

    }
    /**
     * Selects all APFGroups columns for the given ZGID. An empty result is what deriveOperation
     * reads as a new group.
     */
    public static SelectQuery getApfGroupQuery(String zgid) {
        SelectQuery apfGroupQuery = new SelectQueryImpl(Table.getTable("APFGroups"));
        apfGroupQuery.addSelectColumn(Column.getColumn("APFGroups","*"));
        apfGroupQuery.setCriteria(new Criteria(Column.getColumn("APFGroups","ZGID"), zgid, QueryConstants.EQUAL));
        return apfGroupQuery;
    }
    @Override
    public void postOperation()  {

    }
    /**
     * For a CREATION operation the discovery DataObject is built from the payload; otherwise it is
     * loaded by treating uniqueId as an APFGroups GROUP_ID. Any exception leaves the result null.
     */
    @Override
    public DataObject getDiscTableRow(JSONObject dataAsJson , Object uniqueId){
        DataObject discTableDO = null;
        try {
            if (mgmtOperation.equals("CREATION")){
                // The id is written into the caller's JSON object, so later steps that read ZGID
                // from the same payload, such as getApfGroupRow, see this value.
                dataAsJson.put("ZGID", uniqueId);
                discTableDO = getDiscDO(dataAsJson, uniqueAttribute, apfAppEntity);
            }
            else {
                discTableDO = getDiscoveryDataObject(uniqueId);
            }
        } catch (Exception e) {

        }
        return discTableDO;
    }
    /**
     * A null result from addEntryInDiscoveryTable falls back to getDiscTableRow, and the first
     * base-table row of that result becomes the discovery row. The sync-table entry is refreshed
     * before provisioning runs.
     */
    @Override
    public void processSyncForEachRecord(JSONObject dataAsJSONObject, Object uniqueId, Long mgmtUniqueId) throws Exception {
        Row discoveryRow = addEntryInDiscoveryTable(uniqueId, dataAsJSONObject);
        if (discoveryRow == null){
            DataObject discTableDO = getDiscTableRow(dataAsJSONObject,uniqueId);
            discoveryRow = discTableDO.getFirstRow(apfAppEntity.getBaseTableName());
        }
        removeAndAddSyncTableEntry(discoveryRow, apfAppEntity);
        processUDProvisioning(discoveryRow,dataAsJSONObject,mgmtUniqueId);
    }
    /**
     * uniqueId is an APFGroups GROUP_ID. The inner joins run from the group through its mapping
     * row to its discovery details, so a group lacking either gives an empty DataObject. The
     * result carries GROUP_ID, MAPPING_ID and every discovery details column.
     */
    public static DataObject getDiscoveryDataObject(Object uniqueId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFGroups"));
        query.addJoin(new Join("APFGroups","APFDiscGroupVsAPFGroup",new String[]{"GROUP_ID"},new String[]{"APF_GROUP_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("APFDiscGroupVsAPFGroup","APFDiscZohoGroupDetails",new String[]{"DISCOVERED_GROUP_ID"},new String[]{"UNIQUE_ID"},Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("APFGroups", "GROUP_ID"),uniqueId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("APFGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("APFDiscZohoGroupDetails", "*"));
        query.addSelectColumn(Column.getColumn("APFDiscGroupVsAPFGroup", "MAPPING_ID"));
        return CommonUtil.getPersistence().get(query);
    }
    private boolean deleteIAMGroup(JSONObject groupDataAsJson) {
        return false;
    }
    private boolean updateIAMGroup(JSONObject groupDataAsJson,Map<String,JSONObject> udToZDAttributeNameList) {
        return false;
    }
    private boolean createIAMGroup(JSONObject groupDataAsJson, Map<String, JSONObject> udToZDAttributeNameList) {
        return false;
    }
    /**
     * ADD_MEMBERS and REMOVE_MEMBERS hold AAA user ids and must be stored in the JSON object as
     * Long[] values; any other type fails the cast. A missing or empty array skips that step.
     * Additions are only staged in groupDO while removals are deleted at once, so an id in both
     * lists is first deleted and then re-added when the caller writes groupDO.
     */
    private void addGroupMembership(JSONObject groupDataAsJson, Row discoveryRow, DataObject groupDO) throws Exception {
        // The user entity id of this app config becomes BACKLINK_OBJECT_TYPE on every added member
        // row.
        APFAppEntity apfEntity = APFApplicationUtil.getAppEntity(appConfigId, ApplicationConstants.APFEntityType.USER);
        if (groupDataAsJson.has("ADD_MEMBERS") &&((Long[])groupDataAsJson.get("ADD_MEMBERS")).length>0){
            Long[] memberIds = (Long[]) groupDataAsJson.get("ADD_MEMBERS");
            // Maps the AAA user ids to DISCOVERED_USER_ID values within this app config only; ids
            // without a mapping row drop out.
            SelectQuery query = getAddMemberSelectQuery(memberIds, "AAA_USER_ID", appConfigId, "DISCOVERED_USER_ID");
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // If none of the given AAA user ids has a discovered user for this app config, no
            // members are added and REMOVE_MEMBERS is still processed.
            if (dObj.containsTable("APFDiscUserVsAAAUser")) {
                updateGroupMembers(discoveryRow, groupDO, dObj, apfEntity);
            }
        }
        if (groupDataAsJson.has("REMOVE_MEMBERS") &&((Long[])groupDataAsJson.get("REMOVE_MEMBERS")).length>0) {
            Long[] memberIds = (Long[]) groupDataAsJson.get("REMOVE_MEMBERS");
            removingMembersFromGroup(discoveryRow, memberIds, "AAA_USER_ID");
        }

    }
    /**
     * Maps a discovery group table to its member details table; three names are recognised and any
     * other returns null.
     */
    public static String getMemberDetailsTableNames(String discTableName)
    {
        switch(discTableName)
        {
            case "APFDiscZohoGroupDetails":
                return "APFDiscZohoGroupMemberDetails";
            case "APFDiscAADGroupDetails":
                return "APFDiscAzureGroupMemberDetails";
            case "APFDiscADGroupMemberDetails":
                return "APFDiscADGroupMemberDetails";
        }
        return null;
    }
    /**
     * Deletes member rows whose FRONTLINK_OBJECT_ID is the group's UNIQUE_ID and whose joined
     * APFDiscUserVsAAAUser row matches memberIds in the column named by discoveredUserId. Callers
     * pass either AAA_USER_ID or DISCOVERED_USER_ID for that column. Each delete runs immediately,
     * not through a DataObject.
     */
    public static void removingMembersFromGroup(Row discoveryRow, Long[] memberIds, String discoveredUserId) throws DataAccessException {
        String tableName = discoveryRow.getTableName();
        String memberDetailsTable = getMemberDetailsTableNames(tableName);
        DeleteQuery query = new DeleteQueryImpl(memberDetailsTable);
        query.addJoin(new Join(memberDetailsTable,"APFDiscUserVsAAAUser",new String[]{"BACKLINK_OBJECT_ID"},new String[]{"DISCOVERED_USER_ID"},Join.INNER_JOIN));
        int batchSize = APFCommonUtil.Constants.DELETE_BATCH_SIZE;
        int totalMembers = memberIds.length;
        // Splits the ids into slices of at most DELETE_BATCH_SIZE; with a batch size of 100, 250
        // ids become slices 0-99, 100-199 and 200-249. An empty array runs no delete.
        for(int i=0 ; i< totalMembers ; i+=batchSize){
            int remaining = totalMembers - i;
            int batchLength = Math.min(remaining,batchSize);
            Long[] batchIds = Arrays.copyOfRange(memberIds,i,i + batchLength);
            // The same query object is reused; each pass replaces the previous slice's criteria.
            query.setCriteria(new Criteria(Column.getColumn("APFDiscUserVsAAAUser",discoveredUserId),batchIds,QueryConstants.IN)
                    .and(new Criteria(Column.getColumn(memberDetailsTable,"FRONTLINK_OBJECT_ID"),discoveryRow.get("UNIQUE_ID"),QueryConstants.EQUAL)));
            CommonUtil.getPersistence().delete(query);
        }
    }
    /**
     * Adds one member row per mapping row in dObj, linking the group's discovery UNIQUE_ID to the
     * DISCOVERED_USER_ID. Rows are only staged in groupDO; nothing is written until the caller
     * updates it.
     */
    public static void updateGroupMembers(Row discoveryRow, DataObject groupDO, DataObject dObj, APFAppEntity apfEntity) throws DataAccessException {
    Iterator<Row> rowitr = dObj.getRows("APFDiscUserVsAAAUser");
    while (rowitr.hasNext()) {
        Row row = rowitr.next();
        Row groupMembershipRow = new Row("APFDiscZohoGroupMemberDetails");
        groupMembershipRow.set("FRONTLINK_OBJECT_ID", discoveryRow.get("UNIQUE_ID"));
        groupMembershipRow.set("BACKLINK_OBJECT_ID", row.get("DISCOVERED_USER_ID"));
        groupMembershipRow.set("BACKLINK_OBJECT_TYPE", apfEntity.getAppEntityId());
        groupDO.addRow(groupMembershipRow);
    }
}
    /**
     * Matches criteriaColumnName against memberIds with IN and restricts to appConfigId, returning
     * selectedColumnName and MAPPING_ID for each matching mapping row.
     */
    public static SelectQuery getAddMemberSelectQuery(Long[] memberIds, String criteriaColumnName, Long appConfigId, String selectedColumnName) {
    SelectQuery query = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
    Criteria grpMemberCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", criteriaColumnName), memberIds, QueryConstants.IN).and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
    query.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", selectedColumnName));
    query.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "MAPPING_ID"));
    query.setCriteria(grpMemberCriteria);
    return query;
}
    /**
     * Removes every member row whose FRONTLINK_OBJECT_ID is this group's discovery UNIQUE_ID,
     * ordered by UNIQUE_ID and capped at DELETE_BATCH_SIZE rows per call.
     */
    private void removeExistingMembershipDetails(Object uniqueId) throws Exception {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("APFDiscZohoGroupMemberDetails");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("APFDiscZohoGroupMemberDetails", "FRONTLINK_OBJECT_ID"), uniqueId, QueryConstants.EQUAL));
            SortColumn sortColumn = new SortColumn(Column.getColumn("APFDiscZohoGroupMemberDetails", "UNIQUE_ID"), true);
            deleteQuery.addSortColumn(sortColumn);
            deleteQuery.setLimit(APFCommonUtil.Constants.DELETE_BATCH_SIZE);
            int deletedRows;
            // delete in batches until a batch comes back smaller than the limit
            do {
                // With a batch size of 100 and 250 rows, the calls delete 100, 100 and 50 and then
                // stop; with exactly 200 rows, a third call deletes 0 and ends the loop.
                deletedRows = CommonUtil.getPersistence().delete(deleteQuery);
            } while (deletedRows >= APFCommonUtil.Constants.DELETE_BATCH_SIZE);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"An Exception occurred while deleting existing membership for group :: ", e);
            throw new Exception(e);
        }
    }

    /**
     * Used to get the operation as CREATE/UPDATE/DELETE
     *
     * @param groupDO
     * @param groupDataAsJson
     * @return - APFSyncOperation
     * @throws Exception
     */
    private SyncConstants.APFSyncOperation deriveOperation(DataObject groupDO, JSONObject groupDataAsJson) throws Exception {
        try {
            if (groupDO.containsTable("APFGroups")) {
                // IS_DELETED is read only for a group that already exists and must be a Boolean
                // for the cast; a payload for an unknown ZGID gives CREATE even when IS_DELETED is
                // true.
                if (groupDataAsJson.has("IS_DELETED") && (boolean) groupDataAsJson.get("IS_DELETED")) {
                    return SyncConstants.APFSyncOperation.DELETE;
                }
                return SyncConstants.APFSyncOperation.UPDATE;
            } else {
                return SyncConstants.APFSyncOperation.CREATE;
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"An Exception occurred while getting operation for group :: ", e);
            throw new Exception(e);
        }
    }

    /**
     * Fills the Row for groups
     *
     * @param groupDataAsJson - JSONOBject
     * @param apfGroupRow     - Row
     * @return group row of APFGroups
     */
    private Row getApfGroupRow(JSONObject groupDataAsJson, Row apfGroupRow) {
        // ZGID and GROUP_NAME are read with get, which throws when the key is absent, so a create
        // payload must carry both; a missing DESCRIPTION becomes an empty string through
        // optString.
        apfGroupRow.set("ZGID", groupDataAsJson.get("ZGID"));
        apfGroupRow.set("GROUP_NAME", groupDataAsJson.get("GROUP_NAME"));
        apfGroupRow.set("DESCRIPTION", groupDataAsJson.optString("DESCRIPTION"));
        return apfGroupRow;
    }
}
