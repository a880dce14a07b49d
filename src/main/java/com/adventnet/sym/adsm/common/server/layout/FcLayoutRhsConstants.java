/*
 * Defines the shared vocabulary of fixed values for layouts, templates, fields and components, as
 * constants only: string keys, boxed template-behaviour codes and action IDs, and primitive int
 * component codes. There are no methods and no mutable state, so classes reach these values by
 * implementing the interface or by naming it directly. The string keys come in runs, a camel-case
 * name followed by upper-case keys, and code on both sides of a lookup must use the same constant
 * for the match to succeed.
 */
package com.adventnet.sym.adsm.common.server.layout;

/**
 * Every field here is implicitly public, static and final. String and int fields initialised with
 * literals are compile-time constants, so callers copy their values when compiled, and changing
 * one means recompiling every class that uses it. The Integer and Long fields are not compile-time
 * constants, so callers read them at run time.
 */
public interface FcLayoutRhsConstants
{
	/**
	 * Most upper-case keys below have a value equal to their own name. Where the two differ, code
	 * that matches raw strings must use the value, not the constant's name.
	 */
	String LAYOUT_ID = "LAYOUT_ID";
	String FC_TEMPLATE_CATEGORY = "FcTemplateCategory";
	String FC_TEMPLATE_CRUD_ACTION_DETAILS = "FcTemplateCRUDActionDetails";
	/**
	 * Its value is the same literal as DELETE_TEMPLATE_ACTION_ID, so both constants refer to one
	 * key. Equal string literals are interned, so the two fields even hold the same String object.
	 */
	String FC_TEMPLATE_DELETE_ACTION_ID = "DELETE_TEMPLATE_ACTION_ID";
	/**
	 * The value drops the FC_ prefix the constant's name carries, so a search for the stored key
	 * text must look for TEMPLATE_CATEGORY_ID.
	 */
	String FC_TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
	String TEMPLATE_CATEGORY_NAME = "TEMPLATE_CATEGORY_NAME";
	String LISTENER_CLASS_NAME = "LISTENER_CLASS_NAME";
	String BULK_LISTENER_CLASS_NAME = "BULK_LISTENER_CLASS_NAME";
	String MGMT_HANDLER_CLASS_NAME = "MGMT_HANDLER_CLASS_NAME";
	String CREATE_TEMPLATE_ACTION_ID = "CREATE_TEMPLATE_ACTION_ID";
	String MODIFY_TEMPLATE_ACTION_ID = "MODIFY_TEMPLATE_ACTION_ID";
	String DELETE_TEMPLATE_ACTION_ID = "DELETE_TEMPLATE_ACTION_ID";
	String EXECUTION_PAGE_ACTION_ID = "EXECUTION_PAGE_ACTION_ID";
	String VIEW_TEMPLATE_ACTION_ID = "VIEW_TEMPLATE_ACTION_ID";
	String BULK_MGMT_ACTION_ID = "BULK_MGMT_ACTION_ID";
	String IS_MODIFICATION = "IS_MODIFICATION";
	String IS_RULE_AVAILABLE = "IS_RULE_AVAILABLE";
	String IS_COPY_AVAILABLE = "IS_COPY_AVAILABLE";
	String IS_TEMPLATE_AVAILABLE = "IS_TEMPLATE_AVAILABLE";
	String IS_RULE_LOADING_FIRST = "IS_RULE_LOADING_FIRST";
	String DEFAULT_VALUE = "DEFAULT_VALUE";
	String LAYOUT_NAME = "LAYOUT_NAME";
	String DOMAIN_NAME = "DOMAIN_NAME";
	String CREATED_TIME = "CREATED_TIME";
	String CREATED_BY = "CREATED_BY";
	String MODIFIED_TIME = "MODIFIED_TIME";

	/**
	 * Starts another run in the same pattern: a camel-case name, then the upper-case keys listed
	 * under it.
	 */
	String FC_LAYOUT = "FcLayout";
	String FC_TEMPLATE_GROUP = "FcTemplateGroupCategory";
	/**
	 * The name and the value differ here. The stored key is TEMPLATE_GROUP_CATEGORY_NAME, which
	 * matches the pattern of the next constant, not this constant's own name.
	 */
	String TEMPLATE_GROUP_NAME = "TEMPLATE_GROUP_CATEGORY_NAME";
	String TEMPLATE_GROUP_CATEGORY_ID = "TEMPLATE_GROUP_CATEGORY_ID";

	/**
	 * These behaviour codes are boxed Integer values 1, 3, 4 and 5; no code uses 2. Because they
	 * are not constant expressions, they cannot be switch case labels, so callers compare them
	 * with equals or intValue. Unboxing a null Integer for such a comparison throws
	 * NullPointerException.
	 */
	Integer TEMPLATEBEHAVIOUR_NORMAL = 1;
	Integer TEMPLATEBEHAVIOUR_DEFAULT = 3;
	Integer TEMPLATEBEHAVIOUR_UPDATEONLY = 4;
	Integer TEMPLATEBEHAVIOUR_HIDDEN = 5;

	String FC_LAYOUT_TAB = "FcLayoutTab";
    String IS_HIDDEN ="IS_HIDDEN";
	String TAB_SEQ = "TAB_SEQ";

	String FC_LAYOUT_SUB_TAB ="FcLayoutSubTab";
	String FC_LAYOUT_SUBTAB_GROUP = "FcLayoutSubTabGroup";
	String IS_DEFAULT_SELECTED_SUB_TAB  ="IS_DEFAULT_SELECTED_SUB_TAB";

	String FC_LAYOUT_FIELD_GROUPS = "FcLayoutFieldGroups";
	String FIELD_GROUP_SEQ = "FIELD_GROUP_SEQ";
	String IS_SINGLE_COLUMN = "IS_SINGLE_COLUMN";

	String FC_LAYOUT_FIELDS = "FcLayoutFields";
	String LAYOUT_FIELD_ID = "LAYOUT_FIELD_ID";
	String ATTRIB_SEQ = "ATTRIB_SEQ";
	String POSITION = "POSITION";
	String ATTRIB_DISPLAY_TEXT = "ATTRIB_DISPLAY_TEXT";
	String IS_MANDATORY = "IS_MANDATORY";
	String IS_READONLY = "IS_READONLY";
	String IS_AVOID_DUPLICATION = "IS_AVOID_DUPLICATION";
	String MINLEN = "MINLEN";
	String MAXLEN = "MAXLEN";
	String SYSTEM_RESTRICTED_LENGTH = "SYSTEM_RESTRICTED_LENGTH";
	String HELP_TEXT = "HELP_TEXT"; 
	
	String COMPONENT_ID = "COMPONENT_ID"; 

	
	String FC_AVOID_DUPLICATION_MENU = "FcAvoidDuplicationMenuItem";
	String DUPLICATION_LEVEL = "DUPLICATION_LEVEL";
	String IS_APPLY_NAMING_FORMAT = "IS_APPLY_NAMING_FORMAT";
	String STOP_EXECUTION = "STOP_EXECUTION";
	String IS_APPENDING_NUMBER = "IS_APPENDING_NUMBER";
	String IS_INCREMENT_NUM_SUFFIX = "IS_INCREMENT_NUM_SUFFIX";
	String IS_APPENDING_CHAR_SPECIFIED = "IS_APPENDING_CHAR_SPECIFIED";
	String IS_AAD_DUPLICATION_ENABLED = "IS_AAD_DUPLICATION_ENABLED";
	String APPEND_START_INDEX = "APPEND_START_INDEX";
	String CHECK_PREFIX_ONLY = "CHECK_PREFIX_ONLY";
	String USE_SUFFIX = "USE_SUFFIX";
	String SUFFIX_LENGTH = "SUFFIX_LENGTH";
	String FILLING_CHAR = "FILLING_CHAR";

	/**
	 * Unlike the other camel-case names, this value is entirely lower case. Case-sensitive
	 * matching with String.equals succeeds only against this exact spelling.
	 */
	String FC_FIELD_CUSTOM_VALIDATION = "fcfieldcustomvalidation";
	String CUSTOM_VAL_REGEX = "CUSTOM_VAL_REGEX";
	String CUSTOM_VAL_ERR_MSG = "CUSTOM_VAL_ERR_MSG";

	String FC_FIELDS_TO_COMPONENTS = "FcFieldsToComponents";
	
	String FC_FIELD_TO_ATTRIBUTES= "FcFieldToAttributes";

	String FC_COMPONENTS = "FcComponents";

	String DISPLAY_VALUE = "DISPLAY_VALUE";
	String FC_DIALOG_VIEW_MENUS = "FcDialogViewMenus";

	String FC_DIALOG_TOTAL_MENUS = "FcDialogTotalMenus";

	String DIALOG_MENU_ID = "DIALOG_MENU_ID";
	String ROWS = "ROWS";
	String NO_OF_COLUMNS = "NO_OF_COLUMNS";

	String LHS_SUB_TAB_ID = "LHS_SUB_TAB_ID";
	String GREY_TEXT = "GREY_TEXT";
	String IS_DOMAIN_SPECIFIC_FIELD = "IS_DOMAIN_SPECIFIC_FIELD";
	String DOMAIN_SPECIFIC_DP_CLASS = "DOMAIN_SPECIFIC_DP_CLASS";
	String VALIDATION_IDS = "VALIDATION_IDS"; // Validation IDS for a layout field

	String LAYOUT_DESCRIPTION ="LAYOUT_DESCRIPTION";
	String IS_CUSTOM_FIELD = "IS_CUSTOM_FIELD";

	String FC_CUSTOM_TO_ATTRIBUTES = "FcCustomToAttributes";
	String ATTRIB_ID = "ATTRIB_ID";
	String CUSTOM_ID = "CUSTOM_ID";

	String ACTION_ID = "ACTION_ID";

	String FC_LAYOUT_TO_IAMAPPID = "FcLayoutToIAMAppId";
	String FC_ADFIELDS_TO_IAMFIELDS_MAP = "FcADFieldsToIAMFieldsMap";
	String FC_ADFIELDS_TO_IAMFIELDS_LAYOUT_MAP = "FcADFieldsToIAMFieldsLayoutMap";
	String SOURCE_FIELD_ID = "SOURCE_FIELD_ID";
	String DESTINATION_FIELD_ID= "DESTINATION_FIELD_ID";

	// FC_SYSTEM_DEFAULT_LAYOUTS TABLE
	String FC_SYSTEM_DEFAULT_LAYOUTS = "FcSystemDefaultLayouts";
	String IS_EXECUTION = "IS_EXECUTION";

	String ADSM_ATTRIBUTES_DETAILS = "ADSMAttributeDetails";
	String ATTRIB_LDAP_NAME = "ATTRIB_LDAP_NAME";
	String OBJECT_TYPE = "OBJECT_TYPE";
	String INHERIT_TYPE_FLAG = "INHERIT_TYPE_FLAG";
	String ACCESS_MASK = "ACCESS_MASK";
	String ACE_TYPE = "ACE_TYPE";
	String ACE_TYPE_STRING = "ACE_TYPE_STRING";
	String ACCESS_MASK_STRING = "ACCESS_MASK_STRING";
	String APPLIES_TO_STRING = "APPLIES_TO_STRING";
	String OBJECT_NAME = "OBJECT_NAME";

	String IS_SHARE_PERMISSION = "IS_SHARE_PERMISSION";
	String CREATE_PROFILE = "CREATE_PROFILE";
	String CREATE_VISTA_PROFILE = "CREATE_VISTA_PROFILE";
	String INHERIT_PERMISSIONS = "INHERIT_PERMISSIONS";
	String CREATE_SHARE = "CREATE_SHARE";
	String SERVER_NAME = "SERVER_NAME";
	String LOCAL_DIR_PATH = "LOCAL_DIR_PATH";

	/**
	 * SEVERITY, WARNING, SEVERE, SUCCESS and MESSAGE are plain strings equal to their names, so
	 * code can compare them directly with equals against text carrying the same words.
	 */
	String SEVERITY = "SEVERITY";
	String WARNING = "WARNING";
	String SEVERE = "SEVERE";
	String FIELD_UNAVAILABILITY="FIELD_UNAVAILABILITY";
	String SUCCESS = "SUCCESS";
	String MESSAGE = "MESSAGE";

	String LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID = "LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID";

	String BULK_OBJECT_CREATION_DETAILS = "FcBulkObjectCreationDetails";
	String OBJECT_CREATION_ID = "OBJECT_CREATION_ID";

	String BULK_USER_SINGLE_VALS_TABLE="FcBulkUserSingleVals";

	String PHOTO_FILE_PATH = "PHOTO_FILE_PATH";
	String PHOTO_LDAP_ATTRIBUTE = "PHOTO_LDAP_ATTRIBUTE";
	String IS_FILE_AS_INPUT = "IS_FILE_AS_INPUT";
	String IS_REMOVE_PHOTO = "IS_REMOVE_PHOTO";
	String UNIQUE_OPERATION_ID = "UNIQUE_OPERATION_ID";
	String ADSM_WAAD_DOMAIN_CONFIGURATION = "ADSMWAADDomainConfiguration";
	String WAAD_DOMAIN_ID = "WAAD_DOMAIN_ID";
	String O365_TENANT = "O365_TENANT";


	String ADSM_WAAD_DOMAIN_DETAILS = "ADSMWAADDomainDetails";
	String WAAD_DOMAIN_NAME = "WAAD_DOMAIN_NAME";
	String UNIQUE_ID = "UNIQUE_ID";

	/**
	 * These action IDs are boxed Long values, and Long.equals returns false for an Integer even
	 * when the number is the same. For example, a Long 1476 never equals an Integer 1476, so
	 * callers must compare against a long or a Long. Values above 127 fall outside the Long cache,
	 * so == on two separately boxed Longs compares references, not numbers.
	 */
	Long TEMPLATE_CHANGING_ACTION_ID = 1476L;
	Long USER_MOD_TEMPLATE_CHANGING_ACTION_ID = 1091L;
	Long TEMPLATE_CHANGING_WORKFLOW_ACTION_ID = 1001L;
	Long CHOOSE_OU_ACTION_ID = 1475L;
	Long CREATE_NAMING_ACTION_ID = 5261L;
	Long CREATE_SINGLE_OU_ACTION_ID = 50101L;
	/**
	 * Its value 1 is also used by TEMPLATEBEHAVIOUR_NORMAL and SINGLE_LINE_COMPONENT, so a bare 1
	 * can only be told apart by the context that reads it.
	 */
	Integer O365_DIR_SYNC_ENABLED = 1;
	
	//Group template selection Action IDs
	Long GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID = 5630L;
	/**
	 * Like the other action IDs, this is a Long, so lookups keyed by Integer or int autoboxed to
	 * Integer will not find it in a Long-keyed map.
	 */
	Long GROUP_MODIFY_CHOOSE_TEMPLATE_ACTION_ID = 1957L;
	
	//OU Create template selection Action ID
	Long OU_CREATE_CHOOSE_TEMPLATE_ACTION_ID = 53029L;
	
	//Computer CRUD Template selection Action ID
	Long COMPUTER_CREATE_CHOOSE_TEMPLATE_ACTION_ID = 6014L;
	Long COMPUTER_MODIFY_CHOOSE_TEMPLATE_ACTION_ID = 6321L;


	/**
	 * The component codes from here on are primitive int constant expressions, so they can serve
	 * as switch case labels. Each value in the list is distinct, but the list is not in numeric
	 * order and has gaps; for example, no code is 28. A new code must be checked against the whole
	 * list, up to the highest value of 300, and not just against its neighbours.
	 */
	int SINGLE_LINE_COMPONENT = 1;

	int MULTI_LINE_COMPONENT = 2;

	int DROP_DOWN_COMPONENT = 3;
	int SINGLE_CHECKBOX_COMPONENT = 4;
	int RADIO_BUTTON_COMPONENT = 5;
	int MANAGER_COMPONENT = 6;
	int SELECT_CONTAINER_COMPONENT = 7;	
	int WF_SELECT_CONTAINER_COMPONENT = 107;

	int WF_DISABLE_DELETE_MAILBOX_COMPONENT = 110;
	int MEMBER_OF_COMPONENT = 8;
	int NAMING_FORMAT_COMPONENT = 9;
	int MULTIPLE_SELECTION_COMPONENT = 10;
	int ADDITIONAL_EMAIL_ADDRESS_COMPONENT = 11;
	int MESSAGE_SIZE_COMPONENT = 12;
	int DELIVERY_RESTRICTION_COMPONENT = 13;
	int ADMINISTRATIVE_GROUP_COMPONENT = 14;
	int COUNTRY_COMPONENT = 15;
	int AUTOMATION_TEMPLATE_SELECTION_COMPONENT = 103;
	int AUTOMATION_M365_DOMAIN_SELECTION = 299;
	int NOTIFICATION_TEMPLATE_SELECTION_COMPONENT = 204;
	int ADDITIONAL_CUSTOM_ATTRIBUTE_COMPONENT = 16;
	int BOOLEAN_COMPONENT = 17;
	int EDITABLE_DROP_DOWN_COMPONENT = 18;
	int DIAL_IN_COMPONENT = 19;
	int ACCOUNT_EXPIRES_COMPONENT = 20;
	int HOME_FOLDER_COMPONENT = 21;
	int STORAGE_LIMITS_COMPONENT = 22;
	int LOGON_RESTRICTION_COMPONENT = 23;
	int LOGON_NAME_COMPONENT = 24;
	int SAM_ACCOUNT_NAME_COMPONENT = 25;
	int DELETED_ITEMS_RETENTION_COMPONENT = 26;
	int RECIPIENT_LIMIT_COMPONENT = 27;
	int SEND_ON_BEHALF_COMPONENT = 29;
	int FORWARD_MAILS_COMPONENT = 30;
	int MOBILE_SERVICES_COMPONENT = 31;
	int PASSWORD_COMPONENT = 32;
	int UAC_SINGLE_CHECKBOX_COMPONENT = 33;
	int PROTOCOLS_COMPONENT = 34;
	int REMOTE_CONTROL_COMPONENT = 35;
	int UAC_GROUPING_COMPONENT = 36;
	int SESSION_LIMIT_REACHED_COMPONENT = 37;
	int ALLOW_RECONNECTION_COMPONENT = 38;
	int SESSION_LIMIT_COMPONENT = 39;
	int TS_HOME_FOLDER_COMPONENT = 40;
	int TS_ENVIRONMENT_COMPONENT = 41;
	int MEMBER_OF_WITH_PG_COMPONENT = 42;
	int MAILBOX_SERVER_COMPONENT = 43;
	int MAILBOX_STORE_COMPONENT = 44;
	int PROFILE_PATH_WITH_PERM_COMPONENT = 45;
	int TS_PROFILE_PATH_WITH_PERM_COMPONENT = 46;
	int HOME_FOLDER_WITH_PERM_COMPONENT = 47;
	int TS_HOME_FOLDER_WITH_PERM_COMPONENT = 48;
	int MAILBOX_STORE_WITH_PERM_COMPONENT = 49;
	int LCS_IM_CONNECTIVITY_COMPONENT = 50;
	int LCS_ARCHIVING_COMPONENT = 51;
	int LCS_REMOTE_CONTROL_COMPONENT = 52;
	int LCS_SERVER_COMPONENT = 53;

	int LYNC_SERVER_COMPONENT = 54;

	int LYNC_TELEPHONY_COMPONENT = 55;

	int LYNC_POLICY_SELECTION_COMPONENT = 56;

	int CUSTOM_SCRIPT_COMPONENT = 57;

	int ADDITIONAL_EMAIL_ADDRESS_WITH_EUM_COMPONENT = 58;

	int EXCH_MAILBOX_POLICY_COMPONENT = 59;

	int EXCH_UM_POLICY_COMPONENT = 60;

	/*
	 *  This ID is used for managing org att in user creation template
	 */
	int ORG_ATTRIBUTE_COMPONENT = 61;

	/*
	 * This ID is used while configuring MemberOf attrib with PG 
	 */
	int CONFIG_MEMBER_OF_WITH_PG_COMPONENT = 62;

	int UNLOCK_ACC_SINGLE_CHKBOX_COMPONENT = 63;
	int GROUP_SCOPE_COMPONENT = 64;
	int GROUP_TYPE_COMPONENT = 65;
	int MEMBER_COMPONENT = 66;
	/*
	 * This ID is used for move to container spec in transferred account
	 */	
	int MOVE_TO_CONTAINER_COMPONENT = 67;

	int LOGON_HOURS_COMPONENT = 68;

	//license selection component for O365
	int WAAD_LICENSE_SELECTION_COMPONENT = 69; 
	
	//used for selecting which object type (user or group) should be synced
	int WAAD_OBJECT_SYNC_TYPE_COMPONENT = 70;
	
	/**
	 * The file declares 73 before 72, so the order of declarations here says nothing about numeric
	 * order.
	 */
	int CONFIG_MEMBER_COMPONENT = 73;
	int CONFIG_MEMBER_OF_COMPONENT = 72;
	int DATE_PICKER_COMPONENT = 74;
	int ARCHIVE_MAILBOX_COMPONENT = 75;
	int RECIPIENT_TYPES = 76;
	int MESSAGE_APPROVAL = 77;
	int RECIPIENT_FILTER_COMPONENT = 78;
	int MULTI_VALUE_COMPONENT = 79;
	/**
	 * The value 202 sits next to 79 in the file. Codes are grouped by topic rather than by number,
	 * so neighbouring entries can be far apart in value.
	 */
	int MULTI_VALUE_PREDEFINED_COMPONENT = 202;
	int LITIGATION_HOLD_COMPONENT = 80;
	int INPLACE_ARCHIVE_COMPONENT = 81;
	int O365_MEMBER_OF_COMPONENT = 82;
	int O365_DOMAIN_SEL_COMPONENT = 83;
	int LYNC_PIN_COMPONENT = 84;	
	int EXCH_ONLINE_MAILBOX_POLICY_COMPONENT = 86;
	int O365_TEAM_CHANNEL_COMPONENT = 87;
	
	int O365_TEAM_POLICY_PACKAGE = 93; 

	int GAPPS_ACCOUNT_COMPONENT = 120;
	int GAPPS_GROUP_COMPONENT = 121;
	int GAPPS_ORG_UNIT_COMPONENT = 122;
	
	int GROUP_ATTRIBUTE_COMPONENT = 106;
	int RF_SELECT_EXCLUDE_NESTED_GROUPS = 134;

	/**
	 * The report-filter codes lie in 126 to 138 and 151 to 157 but do not fill those spans. A
	 * range test such as 126 to 157 would also match O365_LICENSE_SELECTION_COMPONENT (137) and
	 * BULK_EDIT_MEMBER_OF_WITH_PG_COMPONENT (156), so callers must test each code individually.
	 */
	int REPORT_FILTER_SINGLE_LINE_COMPONENT = 126;

	int REPORT_FILTER_INACTIVE_FILTER_COMPONENT = 127;

	int REPORT_FILTER_INACTIVE_COMPUTER_FILTER_COMPONENT = 138;

	int REPORT_FILTER_DUPLICATE_ATTRIB_SEL_COMPONENT = 128;

	int REPORT_FILTER_EMPTY_ATTRIB_SEL_COMPONENT = 157;
	
	int REPORT_FILTER_SELECT_GROUP_COMPONENT = 129;

	int REPORT_FILTER_SELECT_USER_COMPONENT = 130;

	int REPORT_FILTER_GROUP_TYPE_SCOPE_COMPONENT = 131;
	
	int REPORT_FILTER_COMPUTER_OS_SEL_COMPONENT = 132;
	
	int REPORT_FILTER_SINGLE_CHECKBOX_COMPONENT = 133;
	
	int REPORT_FILTER_FOLDER_SELECTION_COMPONENT = 135;
	int REPORT_FILTER_SELECT_SERVER_COMPONENT = 136;
	int O365_LICENSE_SELECTION_COMPONENT = 137;
	int REMOVE_O365_LICENSE_SELECTION_COMPONENT = 166;
	int RF_DATE_DAYS_INPUT = 151;
	int RF_DAYS_INPUT = 153;
    int REPORT_FILTER_ACCOUNT_EXPIRES_COMPONENT = 154;
    int REPORT_FILTER_PWD_EXPIRES_COMPONENT = 155;
    int BULK_EDIT_MEMBER_OF_WITH_PG_COMPONENT = 156;
    int O365_OBJECT_COMPONENT = 158;
    int PHOTO_FILE_UPLOAD_COMPONENT = 159;
    int AUTO_REPLY_COMPONENT = 161;
    /**
     * 160 is declared after 161, another place where the order of declarations and the numeric
     * order differ.
     */
    int DATE_TIME_PICKER_COMPONENT = 160;
    int BULK_PASSWORD_OPTIONS = 201;
    int O365_SINGLE_OBJECT_COMPONENT = 162;
    int O365_ROLES_COMPONENT = 164;
    int O365_STORAGE_LIMITS_COMPONENT = 165;
    
    
    /**
     * 300 is the largest component code in the list, yet a smaller code, 167, follows it. The
     * largest code in use therefore cannot be found by reading the last line.
     */
    int GPO_DROP_DOWN = 300;
    /**
     * The last entry in the list. Whatever value it gets, it must not repeat any code declared
     * above it, because code that uses these values cannot tell two components apart if they share
     * a number.
     */
    int JOIN_TO_DOMAIN_COMPONENT = 167;
}
