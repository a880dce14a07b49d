/*
 * Collects the shared string keys, duration units, application and error field names, and job
 * status values used across the GRC code. Most keys are lower snake case. Several constant names
 * differ from their values, so the constants, not retyped strings, keep callers in step.
 */
package com.calvodex.ads.fw.grc.constants;

public class GRCCommonConstants {
    public static final String ID = "id";
    public static final String IDS = "ids";
    public static final String NAME = "name";
    /**
     * Two display-name keys exist: DISPLAY_NAME is "display_name", while DISPLAYNAME is
     * camel-cased "displayName".
     */
    public static final String DISPLAY_NAME = "display_name";
    public static final String  DISPLAYNAME = "displayName";
    public static final String  EMAIL = "email";

    public static final String DEPARTMENT = "department";
    public static final String MANAGER = "manager";

    public static final String DESCRIPTION = "description";
    public static final String DOMAIN = "domain";
    public static final String DOMAIN_NAME = "domain_name";
    public static final String DIRECTORY_ID = "directory_id";
    /**
     * ViolationResourceFilter uses this both as the filter attribute it intercepts and as the
     * field name it resolves on the violation resource.
     */
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String CREATED_BY = "created_by";
    public static final String CREATED_TIME = "created_time";
    /**
     * Named MODIFIED_TIME, but its value is "last_modified_time", the same string as
     * EntitlementAttributes.LAST_MODIFIED_TIME.
     */
    public static final String MODIFIED_TIME = "last_modified_time";
    public static final String USER_IDS = "user_ids";
    public static final String USER_ID = "user_id";

    /**
     * The value is "rule_id", not the constant's name.
     */
    public static final String ASSIGNING_RULE_ID = "rule_id";
    public static final String UNIT = "unit";
    public static final String VALUE = "value";
    public static final String DIRECTORY = "directory";
    public static final String ADDITIONAL_DIRECTORIES = "additional_directories";
    public static final String ENTITLEMENT = "entitlement";
    public static final String ACCESS_TEMPLATE = "access_template";
    public static final String REQUEST_ID = "request_id";
    public static final String TOTAL_COUNT = "total_count";


    public static final String SCOPE = "scope";
    /**
     * GRCAPIResourceTransformer matches this field name exactly when it converts "active" to 1 and
     * anything else to 0.
     */
    public static final String STATE = "state";
    public static final String OWNER = "owner";

    public static final String USERNAME = "username";

    public static final String ENTITLEMENT_COUNT = "entitlement_count";
    public static final String ACCESS_TEMPLATE_COUNT = "access_template_count";
    /**
     * Both are boxed Integer objects, holding 1 and 2, declared in a single statement.
     */
    public static final Integer ACTION_CREATED = 1, ACTION_MODIFIED = 2;

    public static final String REQUESTED_TIME = "requested_time";
    /**
     * Values differ from the names: EXPIRED_TIME is "expiry_time" and ASSIGNED_TIME is
     * "assignment_time".
     */
    public static final String EXPIRED_TIME = "expiry_time";
    public static final String ASSIGNED_TIME = "assignment_time";

    public static final String RULE = "rule";
    public static final String EXPORT_TYPE = "export_type";
    public static final String MESSAGE = "message";
    public static final String ERROR = "error";
    public static final String TIMESTAMP = "timestamp";

    public static final String COMMENT = "comment";
    public static final String DIRECTORIES = "directories";
    public static final String REMARKS = "remarks";
    public static final String END_TIME = "end_time";

    /**
     * Duration units as lower-case plural strings.
     */
    public static class DURATION_TYPE {

        public static final String HOURS = "hours";
        public static final String DAYS = "days";
        public static final String WEEKS = "weeks";
        public static final String MONTHS = "months";
    }


    /**
     * Application keys are camel-cased, unlike most keys in this class.
     */
    public static class ApplicationAttributes {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String APPLICATION_NAME = "applicationName";
        public static final String SERVICE_NAME = "serviceName";
        public static final String LOGO = "logo";
        public static final String APPLICATION_SERVICE = "applicationService";
    }

    public static class ErrorConstants {
        public static final String CODE = "code";
        public static final String TITLE = "title";
        public static final String DETAIL = "detail";
    }

    public static class JobsConstants {

        public static final String JOB_ID = "job_id";
        public static final String JOB_STATUS = "job_status";

        /**
         * Each status carries its lower-case string, read through getStatus.
         */
        public enum JobStatus {
            QUEUED("queued"),
            RUNNING("running"),
            WARNING("warning"),
            COMPLETED("completed"),
            ERROR("error");
            private final String status;

            JobStatus(String status) {
                this.status = status;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}
