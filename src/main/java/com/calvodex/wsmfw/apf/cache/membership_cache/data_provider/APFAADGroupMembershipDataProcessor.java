/*
 * Membership processor for Azure AD groups. It reuses all behaviour of
 * APFAADMembershipDataProcessor and only names the group member table and its parent, child and
 * member type columns.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.data_provider;

public class APFAADGroupMembershipDataProcessor extends APFAADMembershipDataProcessor {

    /**
     * The same table name is hard-coded in the superclass's getObjectInfoToSaveInCache, so a
     * rename must be made in both places.
     */
    private static final String MEMBERSHIP_TABLE_NAME = "APFDiscAzureGroupMemberDetails";
    private static final String MEMBERSHIP_PARENT_COLUMN_NAME = "FRONTLINK_OBJECT_ID";
    private static final String MEMBERSHIP_CHILD_COLUMN_NAME = "BACKLINK_OBJECT_ID";
    private static final String MEMBERSHIP_TYPE_COLUMN_NAME = "BACKLINK_OBJECT_TYPE";


    public APFAADGroupMembershipDataProcessor(Long udProvisioningId, Long appConfigId) throws Exception {
        super(udProvisioningId, appConfigId);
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

    @Override
    public String getMembershipTypeColumnName() {
        return MEMBERSHIP_TYPE_COLUMN_NAME;
    }
}
