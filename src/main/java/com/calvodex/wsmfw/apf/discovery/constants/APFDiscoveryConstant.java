/*
 * Holds the string and number keys shared by the discovery code: map keys for task, reader and
 * REST inputs, table column names, file-name parts, separators and LDAP attribute names, grouped
 * by area into nested static classes. It declares only constants, with no methods or mutable
 * state. Most fields are compile-time constants, which the Java compiler copies into every class
 * that reads them, so changing a value also means recompiling those classes. Two fields,
 * TEMP_FOLDER_PREFIX and FILE_LOCATION, instead read JVM system properties once, when their nested
 * class is first initialized.
 */
package com.calvodex.wsmfw.apf.discovery.constants;

import java.io.File;

public class APFDiscoveryConstant {

    public static final String ZOID = "ZOID";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String SUCCESS = "SUCCESS";
    /**
     * The prefix already ends in an underscore, so appending an id such as 42 gives
     * DISCOVERY_DATA_FETCH_KEY_42; also adding KEY_SEPARATOR would give a double underscore.
     */
    public static final String DISCOVERY_DATA_FETCH_KEY_PREFIX = "DISCOVERY_DATA_FETCH_KEY_";
    public static final String GUID_VS_UNIQUE_ID_FILE_NAME_PREFIX = "GUID_VS_UNIQUE_ID";
    /**
     * Declared as Object rather than String, so it works as a map key or value but must be cast
     * before any String-only use; it is also not a compile-time constant.
     */
    public static final Object IGNORE_NEW_DATA = "IGNORE_NEW_DATA";
    public static final String DISCOVERY_MGMT_INPUT = "DISCOVERY_MGMT_INPUT";
    public static final String GUID_VS_UNIQUE_ID = "GUID_VS_UNIQUE_ID";
    /**
     * Same one-character string as FileConstants.UNDERSCORE, so keys built with either separator
     * compare equal.
     */
    public static final String KEY_SEPARATOR = "_";
    public static final String GUID_CACHE_SERVICE_IMPL = "GUID_CACHE_SERVICE_IMPL";
    public static final String DATA_READER_INPUT_CURRENT_USER_ID = "CURRENT_USER_ID";
    public static final String ZUID = "ZUID";
    public static final String GUID = "GUID";
    /**
     * These flags are the strings "1" and "0", the same values as StringConstants.ONE and ZERO;
     * compare them with equals against strings, since "1".equals(Integer.valueOf(1)) is false.
     */
    public static final String OBJECT_DELETED = "1";
    public static final String OBJECT_NOT_DELETED = "0";
    /**
     * Both values are lowercase, and String.equals is case-sensitive, so "True" or "YES" match
     * only through equalsIgnoreCase.
     */
    public static final String TRUE = "true";
    public static final String YES = "yes";
    public static final String TEMP_TABLE_IMPL = "TEMP_TABLE_IMPL";
    public static final String LOCK = "LOCK";
    public static final String DELTA_SYNC_PREFIX = "DELTA_SYNC_PREFIX";
    public static final String HYPHEN = "-";
    public static final String PRIMARY_GROUP_ID = "primaryGroupID";
    public static final String DISCOVERY_STATUS = "DISCOVERY_STATUS";
    public static final String DISCOVERY_REMARKS = "DISCOVERY_REMARKS";
    public static final String TABLE_NAME = "TABLE_NAME";
    /**
     * The four-letter text null, not a null reference; it equals what String.valueOf returns for a
     * null object, so it can match values that were turned into text.
     */
    public static final String NULL = "null";
    public static final String RANGED_DELETED = "RANGED_DELETED";

    public static class JobConstants {
        public static final String JOB_ID = "JOB_ID";

    }

    /**
     * These column names carry the same string values as the matching fields in
     * TableNameConstants.TEMP_TABLE_COMMON_COLUMNS, so keys taken from either class compare equal.
     */
    public static class TableConstants {
        public static final String IS_DELETED = "IS_DELETED";
        public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
        public static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String UD_PROVISIONING_ID = "UD_PROVISIONING_ID";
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
        public static final String FRONTLINK_OBJECT_ID = "FRONTLINK_OBJECT_ID";
        public static final String BACKLINK_OBJECT_ID = "BACKLINK_OBJECT_ID";
        public static final String BACKLINK_OBJECT_TYPE = "BACKLINK_OBJECT_TYPE";
        public static final String IS_PRIMARY_GROUP_LINK = "IS_PRIMARY_GROUP_LINK";
        public static final String BACKLINK_OBJECT_DN = "BACKLINK_OBJECT_DN";
        public static final String FRONTLINK_OBJECT_TYPE = "FRONTLINK_OBJECT_TYPE";
        public static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String DISC_PROFILE_ID = "DISC_PROFILE_ID";
        public static final String USER_PRINCIPAL_NAME = "USER_PRINCIPAL_NAME";
        public static final String APP_ID = "APP_ID";

    }

    public static class DBConstants {
        public static final String COMMA = ",";
        public static final String SPACE = " ";
        public static final String LINE_BREAKER = "\n";
        public static final String EQUAL = "=";
        /**
         * The Java literal is a backslash followed by the letter t, two characters in all, not a
         * tab character, unlike LINE_BREAKER, which holds a real newline.
         */
        public static final String FIELD_TERMINATOR = "\\t";
        /**
         * A single double-quote character.
         */
        public static final String ENCLOSE_CHAR = "\"";
        /**
         * Holds no string at all: concatenating it yields the four letters null, and calling a
         * method on it throws NullPointerException, so callers must check for null before use.
         */
        public static final String ESCAPE_CHAR = null;
        public static final String CHARSET = "UTF8MB4";
    }

    public static class TaskConstants {
        public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
        /**
         * Its value is DISC_REF_ID, which differs from RestAPI.DATA_READER_INPUT_DISCOVERY_REF_ID
         * (DISCOVERY_REF_ID), so the two are separate map keys and never match each other.
         */
        public static final String DISCOVERY_REF_ID = "DISC_REF_ID";
        public static final String DISCOVERY_HISTORY_ID = "DISCOVERY_HISTORY_ID";
        public static final String DISC_PROCESS_IDS = "DISC_PROCESS_IDS";
        public static final String DISC_PROCESS_ID = "DISC_PROCESS_ID";
        /**
         * APP_CONFIG_ID and ZUID here hold the same strings as the top-level ZUID and the RestAPI
         * reader-input keys, so a map filled with one set of keys can be read with the other.
         */
        public static final String ZUID = "ZUID";
        public static final String MODULE_TYPE = "MODULE_TYPE";
        public static final String FORCE_FULL_SYNC = "FORCE_FULL_SYNC";
    }

    public static class FileConstants {
        /**
         * Built once from the working directory of the JVM when FileConstants is first
         * initialized; for example, if user.dir is /opt/app on a system that separates paths with
         * a slash, the value is /opt/app/TEMP.
         */
        public static final String TEMP_FOLDER_PREFIX = System.getProperty("user.dir") + File.separator + "TEMP";
        public static final String DISC_HISTORY_PREFIX = "DISC_HISTORY";
        public static final String DISC_PROCESS_PREFIX = "DISC_PROCESS";
        public static final String UNDERSCORE = "_";
        /**
         * The file prefixes carry no separator or extension, so a name is built from them with
         * UNDERSCORE and TEXT_FILE_EXTENSION; for example, DATA_FETCH, an underscore, 7 and .txt
         * give DATA_FETCH_7.txt.
         */
        public static final String DATA_FETCH_PREFIX = "DATA_FETCH";
        public static final String MULTI_VALUE_DATA_FETCH_PREFIX = "MULTI_VALUE_DATA_FETCH";
        public static final String DATA_FETCH_CONTAINER_PREFIX = "DATA_FETCH_CONTAINER";
        public static final String NEW_OBJECT_FILE_PREFIX = "NEW_OBJECT";
        public static final String NEW_OBJECT_TEMP_FILE_PREFIX = "NEW_OBJECT_TEMP";
        /**
         * Already includes the leading dot, so no separator is needed before it.
         */
        public static final String TEXT_FILE_EXTENSION = ".txt";
    }

    public static class AD {

        public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";

        public static final String BOTH = "BOTH";

        public static final String USN = "USN";
        public static final String COOKIE = "COOKIE";
        public static final String LAST_METHOD_USED = "LAST_METHOD_USED";
        public static final String WINDOWS_LEVEL_2000 = "Windows 2000";
        public static final String FOREST_FUNCTIONAL_LEVEL = "FOREST_FUNCTIONAL_LEVEL";
        /**
         * These two are ints rather than strings and hold distinct values, 0 and 1, so they can be
         * compared with == or used as switch cases.
         */
        public static final int COOKIE_METHOD = 0;
        public static final int USN_METHOD = 1;
        public static final String SYNC_RETRIEVAL_METHOD = "SYNC_RETRIEVAL_METHOD";
        public static final String IS_FUNCTIONAL_LEVEL_BASED = "IS_FUNCTIONAL_LEVEL_BASED";
        public static final String SEARCH_STRING = "SEARCH_STRING";
        public static final String SEARCH_PREF = "SEARCH_PREF";
        public static final String FETCH_TYPE = "FETCH_TYPE";
        public static final String DELETE_LDAP_QUERY = "DELETE_LDAP_QUERY";
        public static final String OBJECT_TYPE_CLASS = "OBJECT_TYPE_CLASS";
        public static final String OBJECT_ATTRIBUTES = "OBJECT_ATTRIBUTES";
        public static final String BASE_DN = "BASE_DN";
        public static final String FETCH_TYPE_CLASS = "FETCH_TYPE_CLASS";
        public static final String PREV_HIGHEST_USN = "PREV_HIGHEST_USN";
        public static final String HIGHEST_USN = "HIGHTEST_USN";
        public static final String INVOCATION_ID = "INVOCATION_ID";
        public static final String ADSYNC_METHOD = "ADSYNC_METHOD";
        public static final String DC_NAME = "DC_NAME";
        public static final String AD_SYNC = "AD_SYNC";
        public static final String DATA = "DATA";
        public static final String OPERATION_ID = "OPERATION_ID";
        public static final String CONTENT = "CONTENT";
        /**
         * LDAP attribute names in their mixed-case form, unlike the uppercase map keys around
         * them; LDAP treats attribute names without regard to case, but Java String.equals does
         * not.
         */
        public static final String OBJECT_GUID_LDAP = "objectGUID";
        public static final String DISTINGUISHED_NAME_LDAP = "distinguishedName";
        public static final String POLICY_TYPE_ID = "POLICY_TYPE_ID";

        public static final String POLICY_SYNC_DATA_KEY = "POLICY_SYNC_DATA_KEY";
        public static final String MS_EXCH_MDBAVAILABILITY_GROUP_BL = "msExchMDBAvailabilityGroupBL";
        public static final String MS_EXCH_MIN_ADMIN_VERSION = "msExchMinAdminVersion";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String EXCH_ADMIN_GROUPS = "msExchAdminGroup";
        public static final String EXCH_SERVERS = "msExchExchangeServer";
        public static final String MAIL_BOX_STORES = "msExchPrivateMDB";
        public static final String DAG_DETAILS = "msExchMDBAvailabilityGroup";
        public static final String REMOTE_DOMAINS = "REMOTE_DOMAINS";
        public static final String EXCHANGE_OFFLINE_ADDRESS_LIST = "EXCHANGE_OFFLINE_ADDRESS_LIST";
        public static final String FOLDER = "FOLDER";
        public static final String OU_DN_NAME = "OU_DN_NAME";
        /**
         * The policy type ids are the strings "1" to "9", each used once within this group, so
         * each one maps to a single policy kind.
         */
        public static final String EXCH_RBAC_POLICY_TYPE_ID = "1";
        public static final String EXCH_OWA_MAIL_POLICY_TYPE_ID = "2";
        public static final String EXCH_SHARING_POLICY_TYPE_ID = "3";
        public static final String EXCH_ACTIVE_SYNC_POLICY_TYPE_ID = "4";
        public static final String EXCH_ADDRESS_BOOK_POLICY_TYPE_ID = "5";
        public static final String EXCH_UM_RECIPIENT_POLICY_TYPE_ID = "6";
        public static final String EXCH_UM_DAIL_PLAN_POLICY_TYPE_ID = "7";
        public static final String EXCH_RETENSION_POLICY_TYPE_ID = "8";
        public static final String EXCH_MANAGED_FOLDER_POLICY_TYPE_ID = "9";
        public static final String MEMBER = "member";
        /**
         * Both values share the member attribute name and differ only in the range suffix, so
         * matching code must compare the whole string, not only the part before the semicolon.
         */
        public static final String MEMBER_REMOVED = "member;range=0-0";
        public static final String MEMBER_ADDED = "member;range=1-1";
        public static final String WORSTATION_OR_SERVER = "Workstation or Server";
        public static final String DOMAIN_CONTROLLER = "Domain Controller";
        /**
         * Typed as Object, like IGNORE_NEW_DATA, so it works as a map key but needs a cast
         * wherever a String is required.
         */
        public static final Object ERR_MSG = "ERR_MSG";

    }

    public static class AAD {
        public static final String OBJECT_SYNC_STATUS = "OBJECT_SYNC_STATUS";
    }

    public static class RestAPI {
        public static final String DISC_CUSTOM_CLASS = "DISC_CUSTOM_CLASS";
        public static final String DISC_CUSTOM_METHOD = "DISC_CUSTOM_METHOD";
        public static final String DISCOVERY_AMF_EVENT_NAME = "DISCOVERY_AMF_EVENT_NAME";
        public static final String DISCOVERY_AMF_DELTA_EVENT_NAME = "DISCOVERY_AMF_DELTA_EVENT_NAME";
        public static final String DISCOVERY_AMF_ACTION_NAME = "DISCOVERY_AMF_ACTION_NAME";
        public static final String DISCOVERY_AMF_DELTA_ACTION_NAME = "DISCOVERY_AMF_DELTA_ACTION_NAME";

        public static final String AAD_USER_SYNC_PROFILE = "AAD_USER_SYNC_PROFILE";
        public static final String AAD_USER_MGMT_PROFILE = "AAD_USER_MGMT_PROFILE";
        public static final String AAD_GROUP_FULL_SYNC_PROFILE = "AAD_GROUP_FULL_SYNC_PROFILE";
        public static final String AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE = "AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE";
        public static final String AAD_AU_MEMBERS_FULL_SYNC_PROFILE = "AAD_AU_MEMBERS_FULL_SYNC_PROFILE";
        /**
         * Holds the same string as AAD_GROUP_FULL_SYNC_PROFILE, and
         * GROUP_MEMBERS_FULL_SYNC_PROFILE matches AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE, so each
         * pair names the same key.
         */
        public static final String GROUP_SYNC_PROFILE_NAME = "AAD_GROUP_FULL_SYNC_PROFILE";
        public static final String GROUP_MEMBERS_FULL_SYNC_PROFILE = "AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE";

        public static final String PROFILE_SPECIFIC_DISCOVERY_CALLBACK = "PROFILE_SPECIFIC_DISCOVERY_CALLBACK";
        public static final String DELTA_TOKEN = "DELTA_TOKEN";
        public static final String REMOVE_DELTA_TOKEN = "REMOVE_DELTA_TOKEN";

        public static final String DATA_READER_INPUT_REF_ID = "REF_ID";
        public static final String DATA_READER_INPUT_IS_EVENT = "IS_EVENT";
        public static final String DATA_READER_INPUT_DISCOVERY_REF_ID = "DISCOVERY_REF_ID";
        public static final String DATA_READER_INPUT_DISC_HISTORY_ID = "DISC_HISTORY_ID";
        public static final String DATA_READER_INPUT_DISC_PROCESS_ID = "DISC_PROCESS_ID";
        public static final String DATA_READER_INPUT_APP_CONFIG_ID = "APP_CONFIG_ID";
        public static final String DATA_READER_INPUT_DISC_PROFILE_ID = "DISC_PROFILE_ID";
        public static final String DATA_READER_INPUT_ZUID = "ZUID";

        public static final String REQUEST_ID = "REQUEST_ID";
        public static final String IS_SUCCESS = "IS_SUCCESS";
        public static final String RESULT = "RESULT";

        public static final String ID = "ID";

        public static final String UNIQUE_IDENTIFIER = "UNIQUE_IDENTIFIER";

        public static final String BULK = "BULK";

    }

    public static class DiscoveryProperty {
        /**
         * Built when DiscoveryProperty is first initialized; if server.home is not set,
         * System.getProperty returns null and string concatenation starts the path with the text
         * null, and later changes to the property have no effect.
         */
        public static final String FILE_LOCATION = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "appfw" + File.separator + "discovery" + File.separator + "discovery.properties";
        public static final String CALLBACK_TYPE = "apf.discovery.callback.type";
        public static final String MODULE_TYPE = "apf.discovery.module.type";
    }

    public static class StringConstants {
        /**
         * The same strings as OBJECT_NOT_DELETED and OBJECT_DELETED, so either pair matches the
         * same stored values.
         */
        public static final String ZERO = "0";
        public static final String ONE = "1";
    }
}
