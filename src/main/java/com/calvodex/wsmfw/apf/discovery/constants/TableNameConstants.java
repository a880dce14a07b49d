/*
 * Names the columns shared by the temporary discovery tables as string constants in one nested
 * class, with no methods or state.
 */
package com.calvodex.wsmfw.apf.discovery.constants;

public class TableNameConstants {
    /**
     * Each value equals its field name; the first fifteen match the same-named fields in
     * APFDiscoveryConstant.TableConstants, so keys from either class compare equal, while the
     * columns from HAS_DATA_CHANGES through IS_CREATED appear only here.
     */
    public static final class TEMP_TABLE_COMMON_COLUMNS {
        public static final String UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
        public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String IS_DELETED = "IS_DELETED";
        public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
        public static final String PARENT_UNIQUE_ID = "PARENT_UNIQUE_ID";
        public static final String ACCOUNT_STATUS = "ACCOUNT_STATUS";
        public static final String CAN_NOT_CHANGE_PWD = "CAN_NOT_CHANGE_PWD";
        public static final String PWD_NEV_EXP_FLAG = "PWD_NEV_EXP_FLAG";
        public static final String SMART_CARD_FOR_INTERACTIVE_LOGIN = "SMART_CARD_FOR_INTERACTIVE_LOGIN";
        public static final String TRUSTED_FOR_DELEGATION = "TRUSTED_FOR_DELEGATION";
        public static final String REQUIRE_KERBEROS_PRE_AUTH = "REQUIRE_KERBEROS_PRE_AUTH";
        public static final String USE_DES_ENCRYPTION = "USE_DES_ENCRYPTION";
        public static final String USE_REVERSIBLE_ENCRYPTION = "USE_REVERSIBLE_ENCRYPTION";
        public static final String ACCOUNT_CANNOT_DELEGATE = "ACCOUNT_CANNOT_DELEGATE";
        public static final String HAS_DATA_CHANGES = "HAS_DATA_CHANGES";
        public static final String ERROR_MESSAGE_IF_ANY = "ERROR_MESSAGE_IF_ANY";
        public static final String SYNC_PROCESS_ID = "SYNC_PROCESS_ID";
        public static final String ACCOUNT_LINKING_VALUE = "ACCOUNT_LINKING_VALUE";
        public static final String UD_PRIMARY_EMAIL_MAPPING_VALUE = "UD_PRIMARY_EMAIL_MAPPING_VALUE";
        public static final String IS_DUPLICATE = "IS_DUPLICATE";
        public static final String IS_CREATED = "IS_CREATED";

    }
}
