/*
 * Builds the database query that reads the direct members of a set of groups from an AD
 * group-member table and shapes each row into the generic membership layout. getDataSQ turns the
 * incoming ids into Longs and hands them to getUserMembersSQ. That method takes table and column
 * names from the overridable getters, renames the parent and child columns to the generic names
 * declared in APFMembershipDataProcessor, and turns the stored member-type column into membership
 * type codes. It also stamps each row with constant deleted, app config and provisioning values.
 * getObjectDataTableName separately maps a member type to the table that holds that kind of
 * object.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.data_provider;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.util.APFMembershipUtil;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.List;

public class APFADGroupMembershipDataProcessor extends APFGroupMembershipCacheProcessor {

    private static final String MEMBERSHIP_TABLE_NAME = "APFDiscADGroupMemberDetails";
    private static final String MEMBERSHIP_USER_TABLE_NAME = "APFDiscADUserDetails";
    private static final String MEMBERSHIP_GROUP_TABLE_NAME = "APFDiscADGroupDetails";
    private static final String MEMBERSHIP_DEVICE_TABLE_NAME = "APFDiscADComputerDetails";
    private static final String MEMBERSHIP_PARENT_COLUMN_NAME = "FRONTLINK_OBJECT_ID";
    private static final String MEMBERSHIP_CHILD_COLUMN_NAME = "BACKLINK_OBJECT_ID";
    private static final String MEMBERSHIP_TYPE_COLUMN_NAME = "BACKLINK_OBJECT_TYPE";
    private static final String UNIQUE_ID = "UNIQUE_ID";

    /**
     * Keep the (Long, Long) signature: APFMembershipType.getNewInstance looks this constructor up
     * reflectively by those parameter types and passes a newly generated provisioning id first and
     * the app config id second.
     */
    public APFADGroupMembershipDataProcessor(Long udProvisioningId, Long appConfigId) throws Exception {
        super(udProvisioningId, appConfigId);
    }

    @Override
    public SelectQuery getDataSQ(List<Object> groupIds) throws APFException {
        // Object list to long list
        List<Long> convertedGroupIds = APFMembershipUtil.convertObjectListToLongList(groupIds);
        // The query is filtered only by parent group, so users, groups and devices all come back
        // together.
        return getUserMembersSQ(convertedGroupIds);
    }

    @Override
    protected String getObjectDataTableName(APFGroupMemberType memberType) throws APFException {
        // SERVICE_PRINCIPAL has no case here and ends in the APFException; a null memberType makes
        // the switch throw NullPointerException instead.
        switch (memberType) {
            case USER:
                return getMembershipUserTableName();
            case GROUP:
                return getMembershipGroupTableName();
            case DEVICE:
                return getMembershipDeviceTableName();
            default:
                throw new APFException("Unhandled Member Type");
        }
    }

    /**
     * Return the group members SQ based on group
     *
     * @param groupIds -> Group ids list
     * @return GroupMemberSelectSQ
     */
    private SelectQuery getUserMembersSQ(List<Long> groupIds) throws APFException {
        // Get table and column names
        String membershipTableName = this.getMembershipTableName();
        // Names come from the getters rather than the constants directly, so a subclass that
        // overrides them retargets this whole query.
        String membershipParentColumnName = this.getMembershipParentColumnName();
        String membershipChildColumnName = this.getMembershipChildColumnName();
        String membershipTypeColumnName = this.getMembershipTypeColumnName();

        // SQ to get the group members based on provided group
        SelectQuery groupMemSQ = new SelectQueryImpl(Table.getTable(membershipTableName));
        // Aliasing to the shared generic names lets consumers read parent and child the same way
        // whatever the source table is called.
        groupMemSQ.addSelectColumn(Column.getColumn(membershipTableName, membershipParentColumnName, APFMembershipDataProcessor.PARENT_COLUMN_NAME));
        groupMemSQ.addSelectColumn(Column.getColumn(membershipTableName, membershipChildColumnName, APFMembershipDataProcessor.CHILD_COLUMN_NAME));

        // Get the group member type
        CaseExpression caseExpr = new CaseExpression(membershipTypeColumnName);
        // The alias is the raw type column name, not
        // APFMembershipDataProcessor.MEMBERSHIP_TYPE_NAME. No ELSE branch is set, so a stored type
        // matching none of the three WHEN branches yields SQL NULL.
        caseExpr.setColumnAlias(membershipTypeColumnName);
        applyMembershipCriteriaToCaseExpression(caseExpr, membershipTableName, membershipTypeColumnName);
        groupMemSQ.addSelectColumn(caseExpr);

        // Is Deleted property
        Column isDeleted = Column.createFunction("DUMMY_COL", new Object[]{false});
        isDeleted.setDataType("BOOLEAN");
        isDeleted.setColumnAlias("IS_DELETED");
        groupMemSQ.addSelectColumn(isDeleted);

        // Add APP_CONFIG_ID
        Column appConfigIdCol = Column.createFunction("DUMMY_COL", new Object[]{getAppConfigId()});
        appConfigIdCol.setDataType("BIGINT");
        appConfigIdCol.setColumnAlias("APP_CONFIG_ID");
        groupMemSQ.addSelectColumn(appConfigIdCol);

        // Add UD_PROVISIONING_ID
        Column udProvisioningIdCol = Column.createFunction("DUMMY_COL", new Object[]{getUdProvisioningId()});
        udProvisioningIdCol.setDataType("BIGINT");
        udProvisioningIdCol.setColumnAlias("UD_PROVISIONING_ID");
        groupMemSQ.addSelectColumn(udProvisioningIdCol);

        // Criteria the SQ based on group ids
        Criteria memCriteria = new Criteria(Column.getColumn(membershipTableName, membershipParentColumnName), groupIds.toArray(), QueryConstants.IN);
        groupMemSQ.setCriteria(memCriteria);

        // Return the SQ
        return groupMemSQ;
    }

    /**
     * Each WHEN compares the stored type column with one inherited app entity id and emits the
     * code from getMembershipTypeCode(appConfigId). On-prem, that code is the app entity id looked
     * up per config and cached under a key like "<appConfigId>_USER". Otherwise it is the enum's
     * fixed code, for example GROUP gives 2.
     */
    protected void applyMembershipCriteriaToCaseExpression(CaseExpression caseExpr, String membershipTableName, String membershipTypeColumnName) throws APFException {
        // Map each app entity id to its membership type code
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), userAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(userAppEntityId).getMembershipTypeCode(getAppConfigId()));
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), groupAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(groupAppEntityId).getMembershipTypeCode(getAppConfigId()));
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), deviceAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(deviceAppEntityId).getMembershipTypeCode(getAppConfigId()));
    }

    @Override
    protected String getMembershipChildColumnName() {
        return MEMBERSHIP_CHILD_COLUMN_NAME;
    }

    @Override
    protected String getMembershipParentColumnName() {
        return MEMBERSHIP_PARENT_COLUMN_NAME;
    }

    @Override
    protected String getMembershipTableName() {
        return MEMBERSHIP_TABLE_NAME;
    }

    /**
     * Not an override; it is called only from getObjectDataTableName, and being protected a
     * subclass can point USER lookups at another table.
     */
    protected String getMembershipUserTableName() {
        return MEMBERSHIP_USER_TABLE_NAME;
    }

    protected String getMembershipGroupTableName() {
        return MEMBERSHIP_GROUP_TABLE_NAME;
    }

    protected String getMembershipDeviceTableName() {
        return MEMBERSHIP_DEVICE_TABLE_NAME;
    }

    @Override
    protected String getMembershipTypeColumnName() {
        return MEMBERSHIP_TYPE_COLUMN_NAME;
    }
}
