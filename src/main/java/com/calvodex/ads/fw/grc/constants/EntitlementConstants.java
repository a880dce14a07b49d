/*
 * Holds the string keys, category settings and status enums used for entitlements, including the
 * CategoryType lookup that turns an API type string into its enum constant.
 */
package com.calvodex.ads.fw.grc.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EntitlementConstants {

    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";

    public static final String SYNC_STATUS = "sync_status";
    public static final String SYNC_SUCCESS_MESSAGE = "Sync Completed successfully.";
    public static final String LABEL = "label";

    /**
     * Holds seven attribute names in a HashSet, so iteration order is not the listed order.
     */
    public static final HashSet<String> ENTITLEMENT_SELECT_COLUMNS = new HashSet<>(Arrays.asList(
            EntitlementAttributes.NAME,
            EntitlementAttributes.DESCRIPTION,
            EntitlementAttributes.TYPE,
            EntitlementAttributes.DIRECTORY,
            EntitlementAttributes.OWNERS,
            EntitlementAttributes.JIT_POLICIES,
            EntitlementAttributes.LAST_MODIFIED_TIME
    ));

    public static class EntitlementAttributes {
        public static final String ENTITLEMENT = "entitlement";

        public static final String ID = "id";
        public static final String NAME = "name";
        /**
         * Unlike GRCCommonConstants.DISPLAY_NAME, this key is camel-cased as "displayName".
         */
        public static final String DISPLAY_NAME = "displayName";
        public static final String DESCRIPTION = "description";
        public static final String TYPE = "type";
        public static final String DIRECTORY = "directory";
        public static final String OWNERS = "owners";
        public static final String OWNER_IDS = "owner_ids";
        public static final String JIT_POLICY_COUNT = "jit_policy_count";
        public static final String LAST_MODIFIED_TIME = "last_modified_time";
        public static final String EMAIL = "email";
        public static final String JIT_POLICIES = "jit_policies";
        public static final String STATE = "state";

        public static final String ENTITLEMENT_TYPE = "entitlement_type";
        public static final String ASSIGNED_ENTITLEMENTS = "assigned_entitlements";
        /**
         * The value is "removed_entitlements", which differs from the constant's name.
         */
        public static final String REVOKED_ENTITLEMENTS = "removed_entitlements";
        public static final String FAILED_ENTITLEMENTS = "failed_entitlements";
        public static final String STATUS_MESSAGE = "status_message";
        public static final String ENTITLEMENT_TYPES = "entitlement_types";
        public static final String STATUS = "status";
    }

    /**
     * Gives the category configuration file name and its tag name, followed by upper-case keys for
     * category attributes.
     */
    public static class EntitlementCategoryConstants {
        public static final String ENTITLEMENT_CATEGORY_FILE_NAME = "ADSEntitlementCategories.xml";
        public static final String CATEGORY_TAG_NAME = "EntitlementCategories";

        public static final String CATEGORY_ID = "CATEGORY_ID";
        public static final String CATEGORY_NAME = "CATEGORY_NAME";
        public static final String CATEGORY_TYPE = "CATEGORY_TYPE";
        public static final String APP_NAME = "APP_NAME";
        public static final String ENTITLEMENT_HANDLER_CLASS = "ENTITLEMENT_HANDLER_CLASS";
        public static final String IS_MULTI_VALUED = "IS_MULTI_VALUED";

        /**
         * Each constant pairs the lower-case type string used in API values with a dotted
         * display-name key.
         */
        public enum CategoryType {

            GROUP("group", "ads.grc.entitlement.type.group"),
            ROLE("role", "ads.grc.entitlement.type.role"),
            LICENSE("license", "ads.grc.entitlement.type.license"),
            API("api", "ads.grc.entitlement.type.api"),
            MCP("mcp", "ads.grc.entitlement.type.mcp"),
            MODEL("model",  "ads.grc.entitlement.type.model"),
            KNOWLEDGE("knowledge",  "ads.grc.entitlement.type.knowledge")
            ;

            private final String type;
            private final String displayName;

            /**
             * Filled in the static block once all constants exist, keyed by the exact type string.
             */
            private static final Map<String, CategoryType> LOOKUP;

            static {
                LOOKUP = new HashMap<>();
                for (CategoryType e : CategoryType.values()) {
                    LOOKUP.put(e.getType(), e);
                }
            }

            CategoryType(String type, String displayName) {
                this.type = type;
                this.displayName = displayName;
            }

            /**
             * The lookup is case-sensitive and returns null for an unknown or null type. For
             * example, "role" gives ROLE, while "Role" gives null.
             */
            public static CategoryType getCategoryType(String type) {
                return LOOKUP.get(type);
            }

            public String getType() {
                return type;
            }

            public String getDisplayName() {
                return displayName;
            }
        }
    }

    /**
     * Callers read the integer through getDeletionStatus rather than the ordinal, so reordering
     * the constants does not change the codes.
     */
    public enum EntitlementDeletionStatus {

        NOT_DELETED(0),
        DELETED(1),
        UNKNOWN(2)
        ;

        private final int deletionStatus;

        EntitlementDeletionStatus(int deletionStatus) { this.deletionStatus = deletionStatus; }

        public int getDeletionStatus() {return deletionStatus;}
    }

    /**
     * Carries no string value, unlike the SUCCESS and FAILURE strings at the top of this class;
     * compare against the constants themselves.
     */
    public enum EntitlementAssignmentStatus {
        SUCCESS,
        FAILURE
    }

    /**
     * Adds a partial outcome between success and failed; getStatus gives the lower-case string.
     */
    public enum EntitlementCategoryAssignmentStatus {
        SUCCESS("success"),
        PARTIAL("partial"),
        FAILED("failed")
        ;

        private final String status;

        EntitlementCategoryAssignmentStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
