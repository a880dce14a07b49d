/*
 * Holds string constants naming the FwAdvancedWorkingHours table and its columns, grouped in one
 * nested class.
 */
package com.calvodex.ads.fw.common.workinghours;

public class TableNameConstants {

    /**
     * The table name and its column names sit together here, so callers write
     * FwAdvancedWorkingHours.UNIQUE_ID and the like.
     */
    public static final class FwAdvancedWorkingHours {
        public static final String FW_ADVANCED_WORKING_HOURS = "FwAdvancedWorkingHours";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String NAME = "NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String WORKING_HOURS = "WORKING_HOURS";
        public static final String WORKING_DAYS = "WORKING_DAYS";
        public static final String IS_ENABLED = "IS_ENABLED";
        public static final String IS_DEFAULT = "IS_DEFAULT";
    }

}
