/*
 * Holds shared string constants: column names used in membership queries and rows, a cache name
 * prefix and key, an exception message prefix and a cache name.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.constants;

public class APFMembershipCacheConstants {

    /**
     * PARENT_ID and APP_CONFIG_ID also name watch-list table columns, and PARENT_ID and
     * CHILD_ID-style names must match the real table columns.
     */
    public static final String MEMBERSHIP_BUFFER_PARENT_ID = "PARENT_ID";
    public static final String MEMBERSHIP_BUFFER_CHILD_ID = "CHILD_ID";
    public static final String MEMBERSHIP_BUFFER_IS_DELETED = "IS_DELETED";
    public static final String MEMBERSHIP_BUFFER_UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
    public static final String MEMBERSHIP_BUFFER_APP_CONFIG_ID = "APP_CONFIG_ID";
    public static final String MEMBERSHIP_BUFFER_TYPE = "MEMBERSHIP_TYPE";

    public static final String APF_OBJECT_PARENTS_CACHE_NAME_PREFIX = "APF_OBJECT_PARENTS_";
    public static final String PARENT_GROUP_KEY = "PARENT_GROUPS";

    public static final String CACHE_POPULATION_EXCEPTION_PREFIX = "Cache not populated";
    public static final String APF_USER_PARENTS_CACHE_NAME = "APF_USER_PARENTS_CACHE";

}
