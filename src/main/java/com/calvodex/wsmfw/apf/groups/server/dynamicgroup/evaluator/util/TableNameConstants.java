/*
 * Holds the table and column names for two tables, one nested holder class per table, so that
 * query code refers to these constants instead of typing the names.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.util;

public class TableNameConstants {

    /**
     * Columns of the atomic predicate table, which pairs a predicate hash and attribute with an
     * app entity, a bit position and added and removed versions.
     */
    public static final class APFDGATOMICPREDICATES {
        public static final String TABLE = "APFDGAtomicPredicates";
        public static final String PREDICATE_ID = "PREDICATE_ID";
        public static final String APP_ENTITY_ID = "APP_ENTITY_ID";
        public static final String PREDICATE_HASH = "PREDICATE_HASH";
        public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
        public static final String BIT_POSITION = "BIT_POSITION";
        public static final String ADDED_VERSION = "ADDED_VERSION";
        public static final String REMOVED_VERSION = "REMOVED_VERSION";
        public static final String CURRENT_STATE = "CURRENT_STATE";
        public static final String CREATED_AT = "CREATED_AT";
        public static final String UPDATED_AT = "UPDATED_AT";
        public static final String IS_ACTIVE = "IS_ACTIVE";
    }

    /**
     * Columns that track, for each group and entity pair, the predicate version and the time of
     * the last computation.
     */
    public static final class APFDYNAMICGROUPVSLASTMODIFIEDVERSION {
        public static final String TABLE = "APFDynamicGroupVsLastModifiedVersion";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String ENTITY_ID = "ENTITY_ID";
        public static final String PREDICATE_VERSION = "PREDICATE_VERSION";
        public static final String LAST_COMPUTED_TIME = "LAST_COMPUTED_TIME";
    }


}
