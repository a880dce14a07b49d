/*
 * Extends the group model with the ID of the saved criteria that defines a dynamic group, plus the
 * mapping row linking the two. A model can be empty, copied from a plain APFGroup, or loaded by
 * group ID from APFGroups joined to APFDynamicGroupsCriteriaMapping. The profile ID is fetched
 * lazily from the criteria service.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.groups.server.APFGroupUtils;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFDynamicGroup extends APFGroup {

    private static final Logger LOGGER = Logger.getLogger(APFDynamicGroup.class.getName());

    private JSONObject extendedJSONObj = new JSONObject();

    private Long criteriaID;

    private Long groupProfileID;

    private Row apfDynamicGroupRow;

    public APFDynamicGroup() {

    }

    /**
     * Copies the identity, name, creation and flag fields of the plain model; the criteria ID
     * stays null until set.
     */
    public APFDynamicGroup(APFGroup group) {
        this.setGroupId(group.getGroupId());
        this.setAppConfigId(group.getAppConfigId());
        this.setGroupGuid(group.getGroupGuid());
        this.setGroupName(group.getGroupName());
        this.setCreatedTime(group.getCreatedTime());
        this.setCreatedBy(group.getCreatedBy());
        this.setIsDeleted(group.isDeleted());
        this.setIsDynamic(group.isDynamic());
    }


    /**
     * The inner join returns nothing for a group without a mapping row. Any failure while reading
     * is logged and rethrown with the group ID in the message.
     */
    public APFDynamicGroup(Long groupId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFGroups"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new Column("APFGroups", "GROUP_ID"), groupId, QueryConstants.EQUAL));

        sq.addJoin(new Join("APFGroups", "APFDynamicGroupsCriteriaMapping", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));

        try {
            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            Row apfGroupRow = dataObject.getFirstRow("APFGroups");
            super.init(apfGroupRow);

            Row apfDynamicGroupsRow = dataObject.getFirstRow("APFDynamicGroupsCriteriaMapping");
            apfDynamicGroupRow = apfDynamicGroupsRow;
            this.criteriaID = (Long) apfDynamicGroupsRow.get("CRITERIA_ID");


        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading apfGroupModel for groupId - " + groupId, e);
            throw new Exception("Exception while loading apfGroupModel for groupId - " + groupId, e);
        }
    }

    public void setCriteriaID(Long criteriaID) {
        this.criteriaID = criteriaID;
    }

    public Long getCriteriaID() {
        return criteriaID;
    }

    /**
     * Fetches the DYNAMIC_GROUPS profile ID only when neither it nor a criteria ID is set, then
     * keeps it. A group with a criteria ID gets back whatever was cached, which is null unless it
     * was fetched earlier.
     */
    public Long getGroupProfileID() throws Exception {
        if (groupProfileID == null && criteriaID == null) {
            groupProfileID = APFGroupUtils.getCriteriaService().getProfileId("DYNAMIC_GROUPS");
        }
        return groupProfileID;
    }

    public Row getApfDynamicGroupRow() {
        return apfDynamicGroupRow;
    }

    /**
     * Rebuilds the JSON from the base fields on each call and adds CRITERIA_ID; with org.json, a
     * null criteria ID leaves the key out.
     */
    public JSONObject getAsExtendedJSONObject() {
        extendedJSONObj = this.getAsJSONObject();
        extendedJSONObj.put("CRITERIA_ID", criteriaID);
        return extendedJSONObj;
    }
}
