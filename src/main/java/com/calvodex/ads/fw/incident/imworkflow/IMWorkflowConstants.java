/*
 * Collects the shared names and codes for the incident workflow: column keys grouped under
 * comments that name a table, table names, numeric status codes for templates and executions,
 * String result codes and action names for credential calls, and nested classes of product action
 * names and firewall response codes. Every field here is implicitly public, static and final
 * because it is declared in an interface. The int and String values are compile-time constants, so
 * they are copied into each class that reads them. A change to one of them only reaches another
 * class after that class is recompiled.
 */
package com.calvodex.ads.fw.incident.imworkflow;

public interface IMWorkflowConstants {

    //BlockType table
    public static final String BLOCK_CATEG_ID = "BLOCK_CATEG_ID";
    /**
     * The column keys below have values equal to their constant names, except DATA_BLOCK_INPUT_ID,
     * whose value is the shorter DATA_BLOCK_INP_ID; code that builds or parses keys must use the
     * value as written.
     */
    public static final String BLOCK_CATEG_NAME = "BLOCK_CATEG_NAME";
    public static final String IS_INTEGRATION_REQUIRED = "IS_INTEGRATION_REQUIRED";
    public static final String BLOCK_TYPE_ID = "BLOCK_TYPE_ID";
    public static final String BLOCK_TYPE_NAME = "BLOCK_TYPE_NAME";
    public static final String BLOCK_ID = "BLOCK_ID";
    public static final String BLOCK_NAME = "BLOCK_NAME";
    public static final String PRODUCT_ID = "PRODUCT_ID";

    public static final String BLOCK_IMG = "BLOCK_IMG";
    public static final String BLOCK_HANDLER_CLASS = "BLOCK_HANDLER_CLASS";
    public static final String IS_DRAWER_MODAL = "IS_DRAWER_MODAL";
    public static final String HAS_CUSTOM_OUTPUT = "HAS_CUSTOM_OUTPUT";

    //DataTemplate table
    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
    public static final String TEMPLATE_DESCRIPTION = "TEMPLATE_DESCRIPTION";
    public static final String CREATED_BY = "CREATED_BY";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String LAST_MODIFIED = "LAST_MODIFIED";
    public static final String STATUS = "STATUS";
    public static final String STATUS_MSG = "STATUS_MSG";

    /**
     * Template states run from 0 to 3, with 0 as the unknown state; the missing public modifier
     * does not narrow access, since interface fields are always public.
     */
    static final int TEMPLATESTATUS_UNKNOWN = 0;
    static final int TEMPLATESTATUS_ENABLED = 1;
    static final int TEMPLATESTATUS_DISABLED = 2;
    static final int TEMPLATESTATUS_DELETED = 3;

    //DataBlock table
    public static final String DATA_BLOCK_ID = "DATA_BLOCK_ID";
    public static final String DATA_BLOCK_NAME = "DATA_BLOCK_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String POS_X = "POS_X";
    public static final String POS_Y = "POS_Y";

    //DataLink table
    public static final String LINK_ID = "LINK_ID";
    public static final String SRC_BLOCK_ID = "SRC_BLOCK_ID";
    public static final String CONDITION = "CONDITION";
    public static final String DEST_BLOCK_ID = "DEST_BLOCK_ID";

    //BlockTypeInput table
    public static final String BLOCK_TYPE_INPUT_ID = "BLOCK_TYPE_INPUT_ID";

    //BlockTypeOutput table
    public static final String BLOCK_TYPE_OUTPUT_ID = "BLOCK_TYPE_OUTPUT_ID";

    //BlockInput handling
    public static final String DATA_BLOCK_INPUT_ID = "DATA_BLOCK_INP_ID";

    //Execution table
    public static final String EXECUTION_ID = "EXECUTION_ID";
    public static final String EXECUTION_ID_LIST = "EXECUTION_ID_LIST";

    //IM Execution status
    static final int EXECUTIONSTATUS_UNDEFINED = 0;
    static final int EXECUTIONSTATUS_EXECUTING = 1;
    static final int EXECUTIONSTATUS_SUCCESS = 2;
    static final int EXECUTIONSTATUS_FAILED = 3;
    static final int EXECUTIONSTATUS_UNKNOWN = 4;
    static final int EXECUTIONSTATUS_COMPLETED_ERRORS = 5;
    static final int EXECUTIONSTATUS_INTERRUPTED = 6;
    static final int EXECUTIONSTATUS_SCHEDULED = 7;
    static final int EXECUTIONSTATUS_INFINITY = 8;
    static final int EXECUTIONSTATUS_RAISED = 9;
    static final int EXECUTIONSTATUS_EXECUTION_NOT_FOUND = -1;

    /**
     * As a boxed Long this is not a compile-time constant, so it is read at run time rather than
     * copied into callers; equals, not ==, is the dependable way to compare another Long with it.
     */
    static final Long DEFAULT_EXECUTION_ID = 0L;

    //IMWorkflowParam table
    public static final String IS_DEFAULT = "IS_DEFAULT";
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_VALUE = "PARAM_VALUE";

    //Handling default options
    public static final String IS_WINDOWS = "IS_WINDOWS";
    public static final String ACTIONS = "ACTIONS";

    //Workflow history action
    public static final String WORKFLOW_HISTORY = "WORKFLOW_HISTORY";
    public static final String PRIORITY = "PRIORITY";

    //  Template Columns table
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_DISPLAY_NAME = "COLUMN_DISPLAY_NAME";
    public static final String COLUMN_WIDTH = "COLUMN_WIDTH";
    public static final String IS_SORTABLE = "IS_SORTABLE";
    public static final String IS_EXT_SOURCE = "IS_EXT_SOURCE";

    //Constants for table names
    public static final String ADS_IM_EXECUTION_TABLE = "ADSIMExecution";
    public static final String ADS_IM_DATA_TEMPLATE_TABLE = "ADSIMDataTemplate";
    public static final String ADS_IM_WORKFLOW_PARAMS_TABLE = "ADSIMWorkflowParams";
    public static final String ADS_IM_DATA_BLOCK_TABLE = "ADSIMDataBlock";
    public static final String ADS_IM_BLOCK_TABLE = "ADSIMBlock";
    public static final String ADS_IM_TEMPLATE_COLUMNS_TABLE = "ADSIMTemplateColumns";
    public static final String ADS_IM_BLOCK_TYPE_INPUT_TABLE = "ADSIMBlockTypeInput";
    public static final String ADS_IM_BLOCK_INPUT_TABLE = "ADSIMDBlockInput";
    public static final String ADS_IM_BLOCK_TYPE_INPUT_OPTIONS_TABLE = "ADSIMBlockTypeInputOptions";
    public static final String ADS_IM_BLOCK_TYPE_INPUT_MACROS_TABLE = "ADSIMBlockTypeInputMacros";
    public static final String ADS_IM_BLOCK_INPUT_VALIDATION_IDS_TABLE = "ADSIMBlockInputValidationIds";
    public static final String ADS_IM_BLOCK_INPUT_VS_VALIDATION_ID_TABLE = "ADSIMBlockInputVsValidationId";
    public static final String ADS_IM_CREDENTIALS_TABLE = "ADSIMCredentials";
    public static final String ADS_IM_CREDENTIALS_VS_AUTH_CREDENTIALS_TABLE = "ADSIMCredentialsVsAuthCredentials";
    public static final String ADS_IM_EXECUTION_AUDIT_TABLE = "ADSIMExecutionAudit";
    public static final String ADS_IM_TEMPLATE_AUDIT_TABLE = "ADSIMTemplateAudit";
    public static final String ADS_IM_DATA_LINK_TABLE = "ADSIMDataLink";
    public static final String ADS_IM_BLOCK_TYPE_OUTPUT_TABLE = "ADSIMBlockTypeOutput";


    //Constants for Credentials table
    public static final String     IM_CREDENTIAL_INVALID_HOST          = "00000002";
    public static final String     IM_CREDENTIAL_INVALID_PORT          = "00000001";
    public static final String     IM_CREDENTIAL_INVALID_PROTOCOL      = "00000006";
    public static final String     IM_CREDENTIAL_SAVE_SUCCESS          = "0";
    public static final String     IM_CREDENTIAL_REQUEST_FAILED        = "00000004";
    public static final String     IM_CREDENTIAL_SAVE_FAILED           = "-1";

    /**
     * These codes share the padded eight-digit format; a code taken from a response at run time is
     * a new String, so equals is needed where == would compare only identity.
     */
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_RESPONSE_SUCCESS                       = "00000200";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_INTERNAL_ERROR                         = "00000500";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_UNREACHABLE                            = "00000524";

    // Error code for invalid or expired token request
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_INVALID_AUTHTOKEN                      = "00001115";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_EXPIRED_AUTHTOKEN                      = "00001114";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACCECPTED_NOT_TIGHT_INTEGRATED         = "00001139";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_NOT_ACCECPTED_IN_LIMITED_EDITION       = "00001153";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACCECPTED_NOT_INTEGRATED               = "00001138";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_NO_SCOPE_FOR_AUTHTOKEN                 = "00001118";

    /**
     * Action values drop the long constant prefix, so the text to compare or send is the value,
     * for example DELETE_USER, not the constant name.
     */
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_ADD_REMOVE_GROUPS        = "ADD_REMOVE_GROUPS";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_ADD_USER_TO_GROUP        = "ADD_USER_TO_GROUP";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_REMOVE_USER_FROM_GROUP   = "REMOVE_USER_FROM_GROUP";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_DELETE_COMPUTER          = "DELETE_COMPUTER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_DELETE_USER              = "DELETE_USER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_DISABLE_COMPUTER         = "DISABLE_COMPUTER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_DISABLE_USER             = "DISABLE_USER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_ENABLE_COMPUTER          = "ENABLE_COMPUTER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_RESET_PASSWORD           = "RESET_PASSWORD";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_UNLOCK_USER              = "UNLOCK_USER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_MODIFY_USER              = "MODIFY_USER";
    public static final String     IM_CREDENTIAL_ADMP_RESTAPI_ACTION_ENABLE_USER              = "ENABLE_USER";

    /**
     * Unlike its neighbours, this value is a slash-separated path rather than an upper-case key.
     */
    public static final String IM_CREDENTIAL_ADMP_RESET_PWD_CLIENT_COMPONENT = "imworkflow/ad-reset-password";

    //Credentials
    public static final String CRED_ID = "CRED_ID";
    public static final String CRED_TYPE = "CRED_TYPE";
    public static final String CRED_NAME = "CRED_NAME";
    public static final String AUTH_TYPE_ID = "AUTH_TYPE_ID";
    public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
    public static final String PASSWORD_TYPE = "PASSWORD_TYPE";

    //BlockInput table
    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    //Audit table
    public static final String AUDIT_ID = "AUDIT_ID";
    public static final String MODIFIED_TIME = "MODIFIED_TIME";
    public static final String INPUT_NAME = "INPUT_NAME";
    public static final String CHANGE_TYPE = "CHANGE_TYPE";
    public static final String MODIFIED_BY = "MODIFIED_BY";

    //Constants for getExecutions API
    public static final String SORT_COLUMN = "SORT_COLUMN";
    public static final String SORT_ORDER = "SORT_ORDER";
    public static final String IS_SEARCH = "IS_SEARCH";
    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    public static final String RANGE = "RANGE";
    public static final String START_INDEX = "START_INDEX";

    //For Custom validation
    public static final String ATTRIB_NAME = "ATTRIB_NAME";
    public static final String VALIDATION_IDS = "VALIDATION_IDS";
    public static final String MAX_LEN_TEXT = "MAX_LEN_TEXT";

    //Constants used in APIs
    public static final String MACROS = "MACROS";
    public static final String OPTIONS = "OPTIONS";
    public static final String NAME = "NAME";
    public static final String INPUT = "INPUT";
    public static final String TYPE = "TYPE";
    public static final String USERNAME = "USERNAME";
    public static final String INTEGRATED_PRODUCT_NAME = "INTEGRATED_PRODUCT_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String CUSTOM_INPUT = "CUSTOM_INPUT";

    /**
     * This plain int is inlined into every class that reads it, so a new value takes effect in
     * another class only once that class is recompiled as well.
     */
    static final int EXECUTION_LIMIT = 3;

    public static final String ALL_FIELDS = "ALL_FIELDS";
    public static final String WEBHOOK_DETAILS = "WEBHOOK_DETAILS";

    public static final String IS_ALL_OPTIONS = "IS_ALL_OPTIONS";
    public static final String EXT_SOURCE_NAME = "EXT_SOURCE_NAME";

    public static final String IS_SELECTED = "IS_SELECTED";

    public static final String IM_API_ACTION_GET_TEMPLATE_EXECUTION = "GET_TEMPLATE_EXECUTION";

    public static final String INPUT_ID = "INPUT_ID";
    public static final String VALIDATION_ID = "VALIDATION_ID";
    public static final String VALIDATION_TYPE_NAME = "VALIDATION_TYPE_NAME";

    public static final String IS_EDITABLE = "IS_EDITABLE";
    public static final String IS_VISIBLE = "IS_VISIBLE";
    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final String MAX_LENGTH = "MAX_LENGTH";
    public static final String MIN_VALUE = "MIN_VALUE";
    public static final String VALUE = "VALUE";
    public static final String IS_CUSTOM_INPUT = "IS_CUSTOM_INPUT";
    public static final String ID = "ID";
    public static final String LABEL = "LABEL";
    public static final String PLACE_HOLDER_TEXT = "PLACE_HOLDER_TEXT";
    public static final String HELP_TEXT = "HELP_TEXT";

    public static final String TEMPLATE_VALUE = "TEMPLATE_VALUE";
    public static final String INPUT_TYPE = "INPUT_TYPE";

    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";

    public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";

    public static final String OUTPUT_TYPE = "OUTPUT_TYPE";
    public static final String STATUS_CODE = "STATUS_CODE";

    /**
     * A class nested in an interface is implicitly public and static, so these names are reached
     * as IMWorkflowConstants.PRODUCT_ACTIONS.SYNC with no instance; final only prevents
     * subclassing, and the class still has an implicit public constructor.
     */
    final class PRODUCT_ACTIONS {
        public static final String SYNC = "SYNC";
        public static final String ADD = "ADD";
        public static final String UPDATE = "UPDATE";
        public static final String DELETE = "DELETE";
        public static final String DISABLE = "DISABLE";
        public static final String ENABLE = "ENABLE";
    }

    public static final String PROFILE_ID = "PROFILE_ID";

    /**
     * Also implicitly static, this class holds two groups of response codes of different types,
     * Strings in the first and Integers in the second, so a code must be compared in the matching
     * type: the String "403" never equals the Integer 403.
     */
    public class FirewallResponseStatusConstants{
        public static class PaloAltoResponseCodeConstants {
            public static final String STATUS_SUCCESS="19";
            public static final String STATUS_PARTIAL_SUCCESS="20";
            public static final String STATUS_AUTHORIZATION_FAILED="403";
            public static final String STATUS_BAD_REQUEST="400";
            public static final String STATUS_PERMISSION_DENIED="14";
            public static final String STATUS_PERMISSION_DENIED_LEVEL2="15";
            public static final String STATUS_PERMISSION_DENIED_LEVEL3="16";
        }
        public static class FortigateResponseCodeConstants{
            /**
             * Boxed values such as 200, 401 and 429 lie outside the -128 to 127 range that
             * Integer.valueOf must cache, so two separately boxed equal codes can be different
             * objects; compare them with equals or unbox them to int.
             */
            public static final Integer STATUS_SUCCESS=200;
            public static final Integer STATUS_INVALID_DETAILS=500;
            public static final Integer STATUS_AUTHORIZATION_FAILED=401;
            public static final Integer STATUS_PERMISSION_DENIED=403;
            public static final Integer STATUS_MANY_REQUESTS_FAILURE=429;
        }
    }
}
