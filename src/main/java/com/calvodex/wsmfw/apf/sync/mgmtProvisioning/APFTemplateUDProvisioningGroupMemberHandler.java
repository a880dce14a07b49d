/*
 * Applies one user's group-membership changes from a sync payload. processSyncForEachRecord
 * resolves the user's discovery row from uniqueId parsed as a number, refreshes the sync-table
 * entry and calls processUDProvisioning. That method may first clear all of the user's
 * memberships, then adds the user to each group in ADD_TO_GROUPS and removes it from each in
 * REMOVE_FROM_GROUPS. Group ids are APFGroups GROUP_IDs, turned into group discovery rows through
 * the group handler's static helpers. Failures surface as RuntimeException rather than being
 * logged and dropped.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class APFTemplateUDProvisioningGroupMemberHandler extends APFTemplateUDProvisioningHandler{

    public APFTemplateUDProvisioningGroupMemberHandler() {}

    @Override
    public void processSyncForEachRecord(JSONObject dataAsJSONObject, Object uniqueId, Long mgmtUniqueId) throws Exception {
        DataObject discTableDO = getDiscTableRow(dataAsJSONObject,uniqueId);
        Row discoveryRow = discTableDO.getFirstRow(apfAppEntity.getBaseTableName());
        removeAndAddSyncTableEntry(discoveryRow, apfAppEntity);
        processUDProvisioning(discoveryRow,dataAsJSONObject,mgmtUniqueId);
    }
    @Override
    public void processUDProvisioning(Row discoveryRow, JSONObject inputDataAsJson, Long mgmtUniqueId) {
        // Both keys are read with get before the try, so a missing key throws JSONException
        // directly instead of being wrapped; each value must be a Long[], and an empty array skips
        // its loop.
        Long[] addIDs = (Long[]) inputDataAsJson.get("ADD_TO_GROUPS");
        Long[] removeIDs = (Long[]) inputDataAsJson.get("REMOVE_FROM_GROUPS");
        try {
            // The user's discovery UNIQUE_ID, read from the row's JSON form under the lowercase
            // key unique_id; it is matched against DISCOVERED_USER_ID throughout.
            Long uniqueId = Long.valueOf(discoveryRow.getAsJSON().get("unique_id").toString());
            // getBoolean requires the key, so every payload must carry CLEAR_ALL_GROUP_MEMBERSHIPS
            // even when it is false.
            if (inputDataAsJson.getBoolean("CLEAR_ALL_GROUP_MEMBERSHIPS")) {
                DeleteQuery query = new DeleteQueryImpl("APFDiscZohoGroupMemberDetails");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscZohoGroupMemberDetails"));
                selectQuery.addSelectColumn(new Column("APFDiscZohoGroupMemberDetails", "*"));
                // The inner join limits the clear to member rows whose backlink is this user's
                // mapped discovered user id.
                selectQuery.addJoin(new Join("APFDiscZohoGroupMemberDetails", "APFDiscUserVsAAAUser", new String[]{"BACKLINK_OBJECT_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
                selectQuery.setCriteria(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"), uniqueId, QueryConstants.EQUAL));
                // The ranged subquery picks at most DELETE_BATCH_SIZE member rows for the user,
                // and the delete joins on their UNIQUE_ID, so each call removes one batch across
                // all groups.
                selectQuery.setRange(new Range(0,APFCommonUtil.Constants.DELETE_BATCH_SIZE));
                DerivedTable derivedTable = new DerivedTable("SubQuery", selectQuery);
                query.addJoin(new Join(Table.getTable("APFDiscZohoGroupMemberDetails"), derivedTable, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
                int deletedRows;
                // the ranged sub query limits each delete to one batch; repeat until a partial batch
                do {
                    deletedRows = CommonUtil.getPersistence().delete(query);
                } while (deletedRows >= APFCommonUtil.Constants.DELETE_BATCH_SIZE);

            }
            // Each group is resolved from GROUP_ID to its discovery row, then by ZGID to its
            // APFGroups DataObject, which receives the staged member row. Each pass writes
            // separately, so groups handled before a failure stay updated.
            for (Long groupId : addIDs) {
                Row groupDiscRow = APFTemplateUDProvisioningGroupHandler.getDiscoveryDataObject(groupId).getFirstRow("APFDiscZohoGroupDetails");
                String zgid = groupDiscRow.get("ZGID").toString();
                SelectQuery apfGroupQuery = APFTemplateUDProvisioningGroupHandler.getApfGroupQuery(zgid);
                DataObject groupDO = CommonUtil.getPersistence().get(apfGroupQuery);
                // Looks up the user's mapping row in this handler's app config; its
                // DISCOVERED_USER_ID becomes the member backlink.
                SelectQuery query = APFTemplateUDProvisioningGroupHandler.getAddMemberSelectQuery(new Long[]{uniqueId}, "DISCOVERED_USER_ID", appConfigId, "DISCOVERED_USER_ID");
                DataObject dObj = CommonUtil.getPersistence().get(query);
                if (!dObj.containsTable("APFDiscUserVsAAAUser")) {
                    // The user has no mapped entry, so this group gains no member; the removals in
                    // REMOVE_FROM_GROUPS still run.
                    continue;
                }
                APFGroup apfGroup = new APFGroup(groupId);
                // The member type comes from the user entity of the app config that APFGroup
                // reports for the group, not from this handler's appConfigId.
                Long appEntityId = APFApplicationUtil.getAppEntity(apfGroup.getAppConfigId(), ApplicationConstants.APFEntityType.USER).getAppEntityId();
                updateGroupMembers(groupDiscRow, groupDO, dObj, appEntityId);
                CommonUtil.getPersistence().update(groupDO);
            }
            // Removals run after the additions are already written, so a group listed in both
            // ADD_TO_GROUPS and REMOVE_FROM_GROUPS ends with no membership for the user.
            for (Long groupID : removeIDs) {
                Row groupDiscRow = APFTemplateUDProvisioningGroupHandler.getDiscoveryDataObject(groupID).getFirstRow("APFDiscZohoGroupDetails");
                APFTemplateUDProvisioningGroupHandler.removingMembersFromGroup(groupDiscRow, new Long[]{uniqueId}, "DISCOVERED_USER_ID");
            }
        } catch(Exception e){
            // Wrapped because this override declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
    /**
     * Works like the group handler's version but takes the entity id directly; rows are only
     * staged in groupDO and the caller must write it.
     */
    public static void updateGroupMembers(Row discoveryRow, DataObject groupDO, DataObject dObj, Long appEntityId) throws DataAccessException {
        Iterator<Row> rowitr = dObj.getRows("APFDiscUserVsAAAUser");
        while (rowitr.hasNext()) {
            Row row = rowitr.next();
            Row groupMembershipRow = new Row("APFDiscZohoGroupMemberDetails");
            groupMembershipRow.set("FRONTLINK_OBJECT_ID", discoveryRow.get("UNIQUE_ID"));
            groupMembershipRow.set("BACKLINK_OBJECT_ID", row.get("DISCOVERED_USER_ID"));
            groupMembershipRow.set("BACKLINK_OBJECT_TYPE", appEntityId);
            groupDO.addRow(groupMembershipRow);
        }
    }
    @Override
    public void postOperation()  {

    }
    /**
     * uniqueId must be a String holding a number; it is parsed and passed to the user handler's
     * lookup. An empty result is logged but still returned, and any exception, including a failed
     * parse, returns null.
     */
    @Override
    public DataObject getDiscTableRow(JSONObject dataAsJson , Object uniqueId) {
        DataObject discTableDO = null;
        try {
            discTableDO = APFTemplateUDProvisioningUserHandler.getDiscTableRowFromAAAUser(Long.parseLong((String) uniqueId), apfAppEntity, appConfigId);
            if (discTableDO.isEmpty()) {
                LOGGER.log(Level.SEVERE, "[Entity Operation from Template] Disc Row is null when user is updating");
            }
        }catch (Exception e){

        }
        return discTableDO;
    }
    public APFTemplateUDProvisioningGroupMemberHandler(Long appConfigId, Long apfEntityId, boolean isZohoAvailableInTemplate) {
        super(appConfigId, apfEntityId, isZohoAvailableInTemplate);
    }
}
