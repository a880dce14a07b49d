/*
 * Groups the string keys, numeric limits, action identifiers and small enums for time-limited
 * access policies into static members that need no instance. Every field is a final string or
 * number, so nothing here holds changing state. Two enums add lookups that turn a stored integer
 * or string back into a constant: one throws on a miss and the other returns null.
 */
package com.calvodex.ads.fw.grc.constants;

public class JITConstants {
    /**
     * 31,536,000,000 ms is 365 days (365 × 86,400,000). The L suffix is required because the
     * literal exceeds the int range.
     */
    public static final long MAX_EXPIRATION_DURATION_MILLISECONDS=31536000000L;
    public static final int MAX_RETRY_COUNT = 4;
    /**
     * The same text as REQUESTOR_CONFIGURATION.ALL_USERS.name(), but the two are separate
     * declarations and match only while both spellings agree.
     */
    public static final String ALL_USERS = "ALL_USERS";
    public static final String REQ_MONITOR_TASK_ACC_RESULTS_TABLE = "ReqMonitorTaskACCResults";
    public static final String ADDITIONAL_DIRECTORY_IDS = "additional_directory_ids";
    public static final String NOTIFICATION_TEMPLATE_IDS = "notification_template_ids";
    public static final String ENTITLEMENT_IDS = "entitlement_ids";
    public static final String ACCESS_TEMPLATE_IDS = "access_template_ids";
    public static final String APPROVER_CONFIG = "approver";
    public static final String MANDATE_APPROVAL_JUSTIFICATION = "approval_justification_required";
    public static final String MANDATE_REJECTION_JUSTIFICATION = "rejection_justification_required";
    public static final String PREVENT_SELF_APPROVAL = "prevent_self_approval";
    public static final String ASSOCIATIONS = "associations";
    /**
     * Key strings do not always follow the constant names: this one is "allow_custom_expiry_time"
     * and CAN_EXTEND_REQUEST is "allow_access_extension". Match payloads by the string, not the
     * name.
     */
    public static final String CAN_REQUEST_TIME_PERIOD = "allow_custom_expiry_time";
    public static final String CAN_EXTEND_REQUEST = "allow_access_extension";
    public static final String EXTEND_REQUEST = "is_extension";
    public static final String REQUESTER_CONFIG = "requestor";
    public static final String MANDATE_REQUESTER_JUSTIFICATION = "request_justification_required";
    public static final String REPORT_CONFIG = "user_report";
    public static final String ACCESS_EXPIRY_DURATION = "access_expiry_duration";
    public static final String REQUEST_SUBJECT = "request_subject";
    public static final String EXPIRATION = "expiration";
    public static final String JUSTIFICATION = "justification";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String EXPIRATION_TYPE = "type";
    public static final String PRIORITY = "priority";
    public static final String DURATION = "duration";
    public static final String DURATION_TYPE = "duration_type";
    public static final String USERS = "users";
    public static final String USER = "user";
    public static final String JIT_POLICY_ID = "jit_policy_id";
    public static final String JIT_POLICY = "jit_policy";
    public static final String ENTITLEMENT_DETAILS = "ENTITLEMENT_DETAILS";
    public static final String ENTITLEMENT_CATEGORY_DETAILS = "ENTITLEMENT_CATEGORY_DETAILS";
    /**
     * This is a boxed Long, so compare with equals. Java caches boxed values only in the range
     * -128 to 127, so == on two Long objects holding 8000 can be false.
     */
    public static final Long JIT_POLICY_REQUEST_ACTION_ID =
            8000L;
    public static final Long JIT_POLICY_REVOKE_REQUEST_ACTION_ID =
            8001L;
    public static final int MAX_BULK_OP_SIZE = 500;


    public static class ExpirationType {
        public static final String DEFAULT = "default";
        public static final String SPECIFIC = "specific";
    }

    public enum BulkOperationType {
        ENABLE,
        DISABLE,
        DELETE
    }

    public enum APPROVER_CONFIGURATION {
        AUTO_APPROVAL,
        SPECIFIC_USER,
        RULE
    }

    public enum REQUESTOR_CONFIGURATION {
        ALL_USERS,
        SPECIFIC_USERS,
        USER_REPORT;

        /**
         * Scans values() linearly, so ordinal 1 gives SPECIFIC_USERS and any number outside 0..2
         * throws. Ordinals follow declaration order, so reordering or inserting constants changes
         * what a stored number decodes to.
         */
        public static REQUESTOR_CONFIGURATION fromOrdinal(int ordinal) {
            for (REQUESTOR_CONFIGURATION r : values()) {
                if (r.ordinal() == ordinal) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown requester type ordinal: " + ordinal);
        }
    }

    /**
     * Carries no explicit code, so a constant is identified only by name() or ordinal().
     */
    public enum ASSIGNMENT_STATE {
        PENDING,
        ASSIGNED,
        PARTIAL,
        FAILED,
        EXPIRED
    }

    /**
     * The codes 0–3 happen to equal the ordinals, but they are kept in a field, so getStatus stays
     * the same if constants are reordered.
     */
    public enum ENTITLEMENT_CATEGORY_STATUS {
        ALL(0),
        SUCCESS(1),
        PARTIAL(2),
        FAILED(3);

        private final int status;

        ENTITLEMENT_CATEGORY_STATUS(int status) {
            this.status = status;
        }

        /**
         * Matches the constant name without regard to case, so "partial" yields PARTIAL. An
         * unknown string, or null, returns null instead of throwing, so callers must check the
         * result.
         */
        public static ENTITLEMENT_CATEGORY_STATUS fromString(String statusStr) {
            for (ENTITLEMENT_CATEGORY_STATUS status : ENTITLEMENT_CATEGORY_STATUS.values()) {
                if (status.name().equalsIgnoreCase(statusStr)) {
                    return status;
                }
            }
            return null;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class ACCESS_STATE {
        public static final String ACTIVE = "active";
        public static final String EXPIRED = "expired";
    }

    public static class MY_ACCESS_SCOPES {
        public static final String CREATED = "created";
        public static final String ASSIGNED = "assigned";
    }

    /**
     * ACTIVE and EXPIRED hold the same strings as ACCESS_STATE but are declared separately.
     */
    public static class QueryConstants {
        public static final String JIT_POLICY_INDEX = "jitpolicy";
        public static final String ACTIVE = "active";
        public static final String EXPIRED = "expired";
    }

    public enum JITPolicyAssociationStatus {
        ALL,
        ASSOCIATED,
        UNASSOCIATED
    }
}
