/*
 * Membership processor for AAD administrative units. It keeps every behaviour of
 * APFAADMembershipDataProcessor and only supplies the AU member table, with FRONTLINK_OBJECT_ID as
 * the parent column, BACKLINK_OBJECT_ID as the child column and BACKLINK_OBJECT_TYPE as the member
 * type column.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.data_provider;

public class APFAADAUMembershipDataProcessor extends APFAADMembershipDataProcessor {

    private static final String MEMBERSHIP_TABLE_NAME = "APFDiscAADAUMemberDetails";
    private static final String MEMBERSHIP_PARENT_COLUMN_NAME = "FRONTLINK_OBJECT_ID";
    private static final String MEMBERSHIP_CHILD_COLUMN_NAME = "BACKLINK_OBJECT_ID";
    private static final String MEMBERSHIP_TYPE_COLUMN_NAME = "BACKLINK_OBJECT_TYPE";


    /**
     * The superclass constructor resolves and checks the service principal entity id, so
     * construction can throw here.
     */
    public APFAADAUMembershipDataProcessor(Long udProvisioningId, Long appConfigId) throws Exception {
        super(udProvisioningId, appConfigId);
    }

    @Override
    public String getMembershipTableName() {
        return MEMBERSHIP_TABLE_NAME;
    }

    @Override
    public String getMembershipChildColumnName() {
        return MEMBERSHIP_CHILD_COLUMN_NAME;
    }

    @Override
    public String getMembershipParentColumnName() {
        return MEMBERSHIP_PARENT_COLUMN_NAME;
    }

    @Override
    public String getMembershipTypeColumnName() {
        return MEMBERSHIP_TYPE_COLUMN_NAME;
    }
}
