/*
 * String constants used as table and column names for linked attributes. Half the values equal
 * their identifiers. FRNT_LINK_OBJ_ID and BACK_LINK_OBJ_ID spell out FRONTLINK and BACKLINK, the
 * two table constants hold mixed-case names, and PRIMARY_GROUP_ID is lower camel case.
 */
package com.calvodex.ads.fw.common.adsync;

public class RangedAttrTableName
{
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String MEMBERS_TABLE = "ADSADLinkedAttrMemberDetails";
    public static final String FRNT_LINK_OBJ_ID = "FRONTLINK_OBJECT_ID";
    public static final String BACK_LINK_OBJ_ID = "BACKLINK_OBJECT_ID";
    public static final String IS_PRIMARY_GROUP_LINK = "IS_PRIMARY_GROUP_LINK";
    public static final String BACKLINK_OBJECT_TYPE_ID = "BACKLINK_OBJECT_TYPE_ID";
    public static final String FRONTLINK_OBJECT_TYPE_ID = "FRONTLINK_OBJECT_TYPE_ID";
    public static final String BACKLINK_OBJECT_DN = "BACKLINK_OBJECT_DN";
    public static final String PRIMARY_GROUP_ID = "primaryGroupID";
    public static final String ADS_LINKTYPE_TABLE = "ADSADLinkTypeVsLinkTableName";
}
