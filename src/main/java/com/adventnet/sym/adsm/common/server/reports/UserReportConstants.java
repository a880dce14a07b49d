package com.adventnet.sym.adsm.common.server.reports;

/**
 * Column lists of the linked (ranged) attribute tables and of the object tables that the ranged
 * attribute sync fills, in the order of the delimited rows built by RangedAttributeSyncUtil.
 */
public class UserReportConstants {

    public static final String[] RANGED_ATTR_TABLE_COLUMNS = {"UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", "BACKLINK_OBJECT_TYPE_ID"};

    /**
     * RANGED_ATTR_TABLE_COLUMNS with IS_PRIMARY_GROUP_LINK added last. The order must match the
     * fields of the delimited rows.
     */
    public static final String[] MEMBER_RANGED_ATTR_TABLE_COLUMNS = {"UNIQUE_ID", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", "BACKLINK_OBJECT_TYPE_ID", "IS_PRIMARY_GROUP_LINK"};

    public static final String[] OBJECT_SPECIFIC_TABLE_COLUMNS = {"UNIQUE_ID", "DISTINGUISHED_NAME", "OBJECT_GUID", "DOMAIN_NAME"};
}
