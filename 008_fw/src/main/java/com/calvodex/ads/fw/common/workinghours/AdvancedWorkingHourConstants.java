/*
 * Groups the string keys of the working-hours feature into three nested holders. Response holds
 * camel-case field names, and the handler uses four of them when it builds replies. Request
 * entries serve as request JSON keys and as column names of the FwAdvancedWorkingHours table.
 * CommonConstants holds setting names and a resource-bundle key. Case matters:
 * Request.WORKING_HOURS is upper case, while Response.WORKING_HOURS is camel case.
 */
package com.calvodex.ads.fw.common.workinghours;

public class AdvancedWorkingHourConstants {

    public static final class Response {
        public static final String WORKING_HOURS = "workingHours";
        public static final String WORKING_DAYS = "workingDays";
        public static final String AUDIT_WORKING_HOURS = "WorkingHours";
        public static final String AUDIT_NEW_VALUE = "newValue";
        public static final String AUDIT_WORKING_DAYS = "WorkingDays";
        public static final String WORKING_HOURS_TYPE = "workingHoursType";
        public static final String WORKING_HOURS_SETTINGS = "workingHoursSettings";
        public static final String NON_WORKING_HOURS = "nonWorkingHours";
        public static final String NON_WORKING_DAYS = "nonWorkingDays";
    }

    /**
     * The upper-case entries used by the handler are read from request JSON and also used as row
     * column names, so renaming one changes both the expected request field and the column name.
     */
    public static final class Request {
        public static final String REQUEST_PARAM = "request";
        public static final String UNIQUE_ID = "unique_id";
        public static final String USER_ID = "USER_ID";
        public static final String NAME = "NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String WORKING_HOURS = "WORKING_HOURS";
        public static final String WORKING_DAYS = "WORKING_DAYS";
        public static final String IS_ENABLED = "IS_ENABLED";
        public static final String IS_DEFAULT = "IS_DEFAULT";
        public static final String IS_UPDATE_RESPONSE_REQUIRED = "isUpdateResponseRequired";
        public static final String ENABLE_STATUS = "enableStatus";
    }

    public static final class CommonConstants {
        public static final String WORKING_HOURS_IMPL_CLASS = "WORKING_HOURS_IMPL_CLASS";
        public static final String FW_ADVANCED_WORKING_HOURS_TYPE = "FW_ADVANCED_WORKING_HOURS_TYPE";
        public static final String FW_ADVANCED_WORKING_HOURS_IS_OPTIMISATION_NEEDED = "FW_ADVANCED_WORKING_HOURS_IS_OPTIMISATION_NEEDED";
        /**
         * This key is looked up in the I18N bundle for the message raised when an update repeats
         * the stored hours and days.
         */
        public static final String FW_ADVANCED_WORKING_HOURS_I18N_SAME_KEY = "ads.working_hour_settings.errmsg.same_entry";
    }
}
