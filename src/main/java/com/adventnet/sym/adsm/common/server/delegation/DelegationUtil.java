/*
 * Holds the shared constants for delegation of authority: table and column names as strings,
 * action, role and tab identifiers mostly as boxed Long values, arrays that group identifiers into
 * lookup sets, small int and Integer codes, and one enum of administration-tab ids. Nothing here
 * computes anything. Every field of the class is static and final and is fixed when the class
 * loads. Several identifiers share a value under different names, some arrays repeat ids as
 * literals instead of referencing the named constant, and one id can appear as Long, long and
 * String, so a value has to be changed or matched in every form it takes.
 */
package com.adventnet.sym.adsm.common.server.delegation;

/**
 * No constructor is declared, so Java supplies a public no-argument one. An instance carries no
 * state of its own, and every constant is read through the class name.
 */
public class DelegationUtil{

	/*
	 * Constants used in delegation of authority
	 */
	public static final String ADMP_USER_OU_MAPPING_TABLE							= "ADMPUsersOUMapping";
	public static final String ADMP_USER_ROLE_MAPPING_TABLE							= "ADMPUsersRoleMapping";
	public static final String ADMP_USER_EXCLUDE_CHILD_OU_MAPPING_TABLE				= "ADMPUsersExcludeOUMapping";
	public static final String ADMP_USER_DOMAIN_EXCLUDE_CHILD_MAPPING_TABLE			= "ADMPUsersExclChildMapping";
	/**
	 * final fixes only the array reference, so the five elements can still be reassigned through
	 * it and every reader would see the change. Treat this array and the other arrays in this
	 * class as read-only.
	 */
	public static final String[] ADMP_USER_PROPS									= {"LOGIN_ID", "NAME", "FULL_NAME", "DOMAINNAME", "STATUS"};
	public static final String ADMP_ACTIONS_TABLE									= "ADMPActionDetails";
	public static final String TOTAL_METHODS_TABLE									= "ADMPTotalMethods";
	public static final String ADMP_ROLE_TABLE										= "ADMPRoles";
	public static final String ADMP_ROLE_PERMISSION_TABLE							= "ADMPRolePermissions";
	public static final String ADMP_TOTAL_TABS_TABLE								= "ADMPTotalTabs";
	public static final String ADMP_USER_PERSONAL_TABLE								= "ADMPUsersPersonal";
	public static final String ADMP_LOGIN_ID										= "ADMP_LOGIN_ID";
	public static final String ADMP_ROLE_ID                                         = "ADMP_ROLE_ID";
	public static final String ACTION_ID											= "ACTION_ID";
	public static final String METHOD_ID											= "METHOD_ID";
	
	/**
	 * Action ids are boxed Long, so == between two of them compares object identity. Long.valueOf
	 * caches only -128 to 127, so a boxed 4001L compared by == with a separately boxed 4001L can
	 * be false while equals or a longValue comparison is true.
	 */
	public static final Long ROLE_ACTION_ID = 4001L;
	public static final Long WF_CONFIG_ACTION_ID = 8000L;
	public static final Long TECHNICIAN_ACTION_ID = 4000L;
	public static final Long DOMAIN_SETTING_ACTION_ID = 7000L;
	public static final Long AUDIT_ACTION_ID = 4002L;
	/**
	 * Together with ANOMALY_ACTION_ID, these audit ids take every value from 40021 to 40025. Each
	 * one is AUDIT_ACTION_ID 4002 times ten plus one digit, so a new id in this range must avoid
	 * all five.
	 */
	public static final Long AUDIT_ACTION_SCHEDULE_REPORT_ID = 40021L;
	public static final Long AUDIT_ACTION_VIEW_ARCHIVE_ID = 40022L;
	public static final Long AUDIT_ACTION_ARCHIVE_SETTING_ID = 40023L;
	public static final Long AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA = 40025L;
	public static final Long DELEGATION_AUDIT_ACTION_ID = 4003L;
	public static final Long ANOMALY_ACTION_ID = 40024L;
	public static final Long NOTIFICATION_PROFILE_ACTION_ID = 5278L;
	public static final Long NOTIFICATION_TEMPLATE_ACTION_ID = 3123L;
	public static final Long NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID = 5301L;
	public static final Long HDT_REPORT_ACTION_ID = 4004L;
	public static final Long HDT_LOGON_REPORT_ACTION_ID = 4005L;
	

	/**
	 * ADMIN_LOGIN_ID and ADMIN_ROLE_ID are equal only because both literals are 1, so either can
	 * be changed without the other. Because 1 is inside the Long cache, == happens to work for
	 * these while it does not for the larger ids.
	 */
	public static final Long ADMIN_LOGIN_ID = 1L;
	public static final Long ADMIN_ROLE_ID = 1L;
	/**
	 * Role ids include -1, -2, -3 and -5 next to positive 1 and 10000, and no constant here uses
	 * -4. SELF_SERVICE_ROLE_ID shares 10000 with ADMINISTRATION_TAB_ACTION_ID, so a bare 10000
	 * cannot tell the two apart.
	 */
	public static final Long SELF_SERVICE_ROLE_ID = 10000L;
	public static final Long SDP_ADDON_ROLE_ID = -1L;
	public static final Long SDP_SUPER_ADMIN_ROLE_ID = -3L;
	public static final Long SDP_ADDON_ROLE_ID_1 = -2L;
	public static final Long ADMIN_LIMITED_ROLE_ID = -5L;

	/**
	 * These tab ids match the numbers quoted in the iteration-level notes further down: tab(2),
	 * tab(5302) and tab(3000). Keep those notes in step if a value changes here.
	 */
	public static final Long MANAGEMENT_TAB_ACTION_ID = 2L;
	public static final Long ORCHESTRATION_TAB_ACTION_ID = 5302L;
	public static final Long REPORT_TAB_ACTION_ID = 3000L; // Reports
	public static final Long PARENT_ACTIONID = 0L;

	public static final Long CREATE_USER_ACTION_ID = 1001L;
	public static final Long COPY_USER_ACTION_ID = 1474L;
	public static final Long COPY_GROUP_ACTION_ID = 5625L;
        /**
         * DELETE_USER_ACTION_ID 1046 is repeated as a literal in MOBILE_ACTIONS and
         * MOBILE_MGMT_USER_ACTIONS, so changing it here leaves those arrays unchanged.
         */
        public static final Long DELETE_USER_ACTION_ID = 1046L;
        public static final Long DELETE_SINGLE_USER_ACTION_ID = 1100L;
        public static final Long UNLOCK_SINGLE_USER_ACTION_ID = 1103L;
    public static final Long DELETE_SINGLE_COMPUTER_ACTION_ID = 1109L;
    public static final Long RESET_SINGLE_COMPUTER_ACTION_ID = 1118L;
    public static final Long ENABLE_DISABLE_SINGLE_COMPUTER_ACTION_ID = 1108L;

        /**
         * 1002 and 1003 are repeated as literals in MOBILE_ACTIONS, and 1002 also appears in
         * MOBILE_MGMT_USER_ACTIONS.
         */
        public static final Long CREATE_SINLGLE_USER_ACTION_ID = 1002L;
        public static final Long CREATE_BULK_USER_ACTION_ID    = 1003L;
        public static final Long MODIFY_USER_ACTION_ID    = 1008L;
    public static final Long MODIFY_USER_BY_TEMPLATE_ACTION_ID = 1116L;
        public static final Long USER_MOD_GENERAL_PRIVILEGES_ACTION_ID = 1086L;
    public static final Long GROUP_MOD_GENERAL_PRIVILEGES_ACTION_ID = 1956L;
    /**
     * DENY_BULK_MODIFY_ACTION_ID 1102 and DENY_BULK_MODIFY_GROUP_ACTION_ID 1192 are also literal
     * entries of DENY_BULK_OBJECT_CSV_ACTION_IDS, and so is DENY_BULK_COMPUTER_ACTION_ID 2171
     * further down.
     */
    public static final Long DENY_BULK_MODIFY_ACTION_ID = 1102L;
    public static final Long DENY_BULK_MODIFY_GROUP_ACTION_ID = 1192L;
    /**
     * MODIFY_SINGLE_USER_ACTION_ID 1009 and RESET_PASSWORD_USER_ACTION_ID 1012 are repeated as
     * literals in MOBILE_ACTIONS, and 1012 is also in MOBILE_MGMT_USER_ACTIONS.
     */
    public static final Long MODIFY_SINGLE_USER_ACTION_ID = 1009L;
    public static final Long MOVE_USER_ACTION_ID = 1020L;
    public static final Long RESET_PASSWORD_USER_ACTION_ID = 1012L;
    /**
     * 1209 is repeated as a literal in MOBILE_ACTIONS and MOBILE_MGMT_USER_ACTIONS.
     */
    public static final Long ACCOUNT_EXPIRES_USER_ACTION_ID = 1209L;

    public static final Long CREATE_COMPUTER_ACTION_ID = 1079L;
    public static final Long MODIFY_COMPUTER_ACTION_ID = 7777L;
    public static final Long MODIFY_BULK_COMPUTER_ACTION_ID = 1033L;
    /**
     * MODIFY_SINGLE_O365_DISTRIBUTION_GROUP_ACTION_ID holds the same 41107 as a separate literal,
     * so the two names match only as long as both lines agree.
     */
    public static final Long MODIFY_O365_GROUP_ACTION_ID = 41107L;
    public static final Long DENY_BULK_COMPUTER_ACTION_ID = 2171L;

    public static final Long CREATE_CONTACT_ACTION_ID = 1049L;
    public static final Long MODIFY_CONTACT_ACTION_ID = 1051L;
    public static final Long MODIFY_SINGLE_CONTACT_ACTION_ID = 1062L;
    
    public static final Long AD_EXPLORER_ACTION_ID = 6000L;

    public static final Long ADMINISTRATION_TAB_ACTION_ID = 10000L;
    /**
     * ADMP_O365_TAB_ACTION_ID holds the same digits as the String "40000". Long.equals of a String
     * is false, so a comparison must first convert one side, for example Long.valueOf("40000").
     */
    public static final Long OFFICE365_TAB_ACTION_ID = 40000L;
    public static final Long RMP_TAB_ACTION_ID = 100000L;

    public static final Long DETAILED_GROUP_MEMBERS_ACTION_ID = 3050L;

    public static final Long MODIFY_BULK_GROUP_EXCHANGE_ATTRIB_ACTION_ID = 1055L;

    public static final Long CREATE_SINGLE_USER_MODIFICATION_TEMPLATE_ACTION_ID = 1141L;
    public static final Long CREATE_SINGLE_CONTACT_MODIFICATION_TEMPLATE_ACTION_ID = 1131L;
    public static final Long CREATE_SINGLE_COMPUTER_MODIFICATION_TEMPLATE_ACTION_ID = 1312L;
    public static final Long CREATE_SINGLE_OU_MODIFICATION_TEMPLATE_ACTION_ID = 51004L;
    //Windows File Permission Management
    public static final Long MANAGE_FILE_SERVERS_ACTION_ID = 1913L;
    /**
     * CREATE_SINLGLE_OU_ACTION_ID also holds 50101, so lookups by either name give the same id.
     */
    public static final Long CREATE_OU_ACTION_ID = 50101L;
    public static final Long MODIFY_OU_ACTION_ID = 50108L;
    public static final Long MODIFY_SINGLE_OU_ACTION_ID = 50109L;
    //single creation
    public static final Long CREATE_SINLGLE_CONTACT_ACTION_ID = 1060L;
    public static final Long CREATE_BULK_CONTACT_ACTION_ID    = 1061L;

    public static final Long CREATE_SINLGLE_COMPUTER_ACTION_ID = 1080L;
    public static final Long CREATE_BULK_COMPUTER_ACTION_ID    = 1081L;

    public static final Long CREATE_SINLGLE_GROUP_ACTION_ID = 1045L;
    /**
     * BULK_GROUP_CREATION_ACTION_ID also holds 1056 as a separate literal.
     */
    public static final Long CREATE_BULK_GROUP_ACTION_ID    = 1056L;
    public static final Long CREATE_SINLGLE_OU_ACTION_ID = 50101L;
    /**
     * 50102 is repeated as a literal in MOBILE_ACTIONS.
     */
    public static final Long CREATE_BULK_OU_ACTION_ID = 50102L;

    /**
     * All five of these CSV ids are repeated as literals in DENY_BULK_OBJECT_CSV_ACTION_IDS, so a
     * change here needs the same change there.
     */
    public static final Long DENY_BULK_USER_CSV_ACTION_ID = 1151L;
    public static final Long DENY_BULK_COMP_CSV_ACTION_ID = 1171L;
    public static final Long DENY_BULK_CONTACT_CSV_ACTION_ID = 1181L;
    public static final Long DENY_BULK_GROUP_CSV_ACTION_ID = 1191L;
    public static final Long DENY_BULK_OU_CSV_ACTION_ID = 50114L;

    public static final Long DENY_ANDROID_APPS_ACTION_ID=5501L;
    public static final Long DENY_IOS_APPS_ACTION_ID=5502L;

    //Windows File Permission Management
    public static final Long PERMISSION_MGMT_ACTION_ID = 1907L;
    /**
     * The folder-permission ids 1909 and 1910 are also literal entries of MOBILE_ACTIONS.
     */
    public static final Long MODIFY_FOLDER_PERMISSION_MGMT_ACTION_ID = 1909L;
    public static final Long REMOVE_FOLDER_PERMISSION_MGMT_ACTION_ID = 1910L;
    public static final Long MODIFY_SHARE_PERMISSION_MGMT_ACTION_ID = 1911L;
    public static final Long REMOVE_SHARE_PERMISSION_MGMT_ACTION_ID = 1912L;
    public static final Long CSV_PERMISSION_MGMT_ACTION_ID = 1920L;
    public static final Long SECURITY_GROUP_TYPE_ACTION_ID = 1172L;
    public static final Long DISTRIBUTION_GROUP_TYPE_ACTION_ID = 1173L;
    
    //office 365 management
    public static final String ADMP_O365_TAB_ACTION_ID = "40000";
    /**
     * ADMP_O365_ACTION_IDS and ADMP_O365_COMPLIANCE_REPORTS hold ids as String, and
     * ADMP_O365_SUB_ACTION_IDS holds them as Long. A membership test must use the matching type:
     * Arrays.asList(ADMP_O365_ACTION_IDS).contains("41012") is true, but contains(41012L) is
     * false. The values 41012, 41013, 41014, 31307 and 31302 appear in both of these first two
     * arrays.
     */
    public static final String[] ADMP_O365_ACTION_IDS = new String[]{"41012", "41013", "41014", "41011", "31307", "31302", "31311"};
    /**
     * The eighteen entries are distinct. 45001 and 45301 equal OMP_INT_MGMT_ACTION_ID and
     * OMP_INT_REPORT_ACTION_ID, and 41014 equals MODIFY_O365_DISTRIBUTION_GROUP_ACTION_ID, but all
     * three are written as literals.
     */
    public static final Long[] ADMP_O365_SUB_ACTION_IDS = new Long[]{45011L, 41012L, 41013L, 41014L, 45024L, 45017L, 45007L, 45004L, 45043L, 45045L, 45302L, 31307L, 31302L, 45001L, 45301L, 90003L, 90013L, 90017L};
    public static final String[] ADMP_O365_COMPLIANCE_REPORTS = new String[]{"31306","31312"};
    public static final Long OMP_INT_MGMT_ACTION_ID = 45001L;
    public static final Long ADMP_O365_MGMT_ACTION_ID = 40007L;
    public static final Long OMP_INT_REPORT_ACTION_ID = 45301L;
    public static final Long ADMP_O365_REPORT_ACTION_ID = 31301L;
    
    /**
     * Of these nine ids, eight equal named constants in this class: 1151, 1171, 1181, 1191 and
     * 50114 (the CSV denials), plus 1102, 1192 and 2171. 50115 has no named constant here.
     * Arrays.asList(...).contains with a Long argument matches by equals, so boxing identity does
     * not matter there.
     */
    public static final Long[] DENY_BULK_OBJECT_CSV_ACTION_IDS = new Long[]{1151L,1171L,1181L,1191L,50114L,50115L,1102L,1192L,2171L};
    
    /**
     * The list is flat: its row layout has no effect on lookups. It holds fifty-one distinct ids,
     * including OFFICE_365_ID 10058 and SHARED_MAILBOX_OFFICE_365_ID 60206, both written as
     * literals.
     */
    public static final Long[] POPUP_REJECT_ACTION_IDS = new Long[]{
        10051L, 10052L, 10053L, 10054L, 10055L, 10056L, 10057L, 10058L, 10059L,
        10060L, 10101L, 10102L, 10103L, 10104L, 10105L, 10106L, 10107L, 10108L,
        11101L, 11102L, 11103L, 11104L,
        52016L,
        60201L, 60202L, 60203L, 60204L, 60205L, 60206L,
        60301L, 60302L, 60303L, 60304L, 60305L, 60306L, 60307L,
        60401L, 60402L, 60403L, 60404L, 60405L,
        11201L, 11202L, 11203L,
        80001L, 80002L, 80003L, 80004L, 80005L,
        52017L,
        12099L
    };
        
    /**
     * Both of these values also appear as literals in POPUP_REJECT_ACTION_IDS, so changing one
     * here needs the same change there.
     */
    public static final Long OFFICE_365_ID = 10058L;
    public static final Long SHARED_MAILBOX_OFFICE_365_ID = 60206L;
    
    /*
    * Role vs Static Data
    */
   public static final String HELP_DESK_TECHNICIAN_MODULE_NAME = "HelpDeskTechnician";
   /**
    * The first column comes from ADMP_ROLE_ID by reference and follows any change to that
    * constant, while the other two names are literals. The same holds for METHOD_ID at the head of
    * TOTAL_METHODS_COLUMNS.
    */
   public static final String[] ROLE_COLUMN_DETAILS = {ADMP_ROLE_ID, "ADMP_ROLE_NAME", "ADMP_ROLE_DESCRIPTION"};
   public static final String[] MODULE_DETAILS_COLUMNS  = {"MODULE_ID", "MODULE_NAME", "MODULE_BASE_URL", "MODULE_TAB_NAME"};
   public static final String[] TOTAL_METHODS_COLUMNS  = {METHOD_ID, "METHOD_NAME", "METHOD_ACTION_URL", "METHOD_TO_CALL", "METHOD_PARAMS", "MODULE_ID", "SELECTION_STATUS"};

    //LDAP attributes mapping
   public static final String[] ADMP_USER_LDAP_ATTRIBUTES = new String[]{"sAMAccountName","givenName","sn","initials","mail","name","displayName","description","objectGUID","distinguishedName"};
    /*
    * Role vs Action table Columns
    */
    public static final String[] roleMethodTabeColumns = {METHOD_ID, "METHOD_URL", "METHOD_MOUSE_OVER_TXT", "METHOD_NAME", ACTION_ID};

    public static final Long USER_CREATION_CUSTOM_FIELD_PARENT_ID = 1600L;
    public static final Long USER_MODIFICATION_CUSTOM_FIELD_PARENT_ID = 1613L;
    public static final Long OU_CREATION_CUSTOM_FIELD_PARENT_ID = 53031L;
    public static final Long OU_MODIFICATION_CUSTOM_FIELD_PARENT_ID = 51030L;
    public static final Long GROUP_CREATION_CUSTOM_FIELD_PARENT_ID  = 5624L;
    public static final Long GROUP_MODIFICATION_CUSTOM_FIELD_PARENT_ID  = 1925L;
    /**
     * Shared mailbox creation and modification both use 61062 through two separate literals,
     * unlike the resource mailbox pair further down, where modification is defined from creation.
     */
    public static final Long SHARED_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID = 61062L;
    public static final Long SHARED_MAILBOX_MODIFICATION_CUSTOM_FIELD_PARENT_ID = 61062L;
    public static final Long LINKED_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID = 64054L;
    public static final Long CONTACT_CREATION_CUSTOM_FIELD_PARENT_ID  = 5132L;
    public static final Long CONTACT_MODIFICATION_CUSTOM_FIELD_PARENT_ID  = 1182L;
    public static final Long COMPUTER_CREATION_CUSTOM_FIELD_PARENT_ID = 6010L;
    public static final Long COMPUTER_MODIFICATION_CUSTOM_FIELD_PARENT_ID = 6310L;

    /**
     * Table names and column names such as POLICY_ID, REQUESTER_ROLE_ID and REQUESTER_ID are mixed
     * in this block; only the names with a TABLE or similar suffix are used as table names here.
     */
    public static final String REQUESTER_TABLE    ="ADSMRequesters";
    public static final String REQUESTER_ROLE_TABLE    ="ADSMRequesterRole";
    public static final String REQUESTER_POLICY_CONFIGURATION	="RequesterPolicyConfiguration";
    public static final String POLICY_ID    ="POLICY_ID";
    public static final String REQUESTER_ROLE_MAPPING_TABLE    ="ADMPRequesterRoleMapping";
    public static final String POLICY_REQ_ROLE_MAPPING_TABLE ="PolicyVsReqRoleMapping";
    public static final String REQUESTER_ROLE_ID    ="REQUESTER_ROLE_ID";
    public static final String REQUESTER_ID    ="REQUESTER_ID";
    public static final String REQUESTER_ROLE_PREMISSIONS    ="ADSMRequesterRolePermissions";
    public static final String REQUESTER_OU_MAPPING_TABLE    ="ADMPRequesterOUMapping";
     public static final String REQUESTER_POLICY_OU_MAPPING_TABLE    ="RequesterPolicyOUMapping";

    public static final String REQUESTER_ALL_FILE_SERVER_TABLE="ADMPRequesterAllfileserverMap";
    public static final String REQUESTER_FILE_SERVER_TABLE="ADMPRequestersFileServerMap";
    public static final String REQUESTER_POLICY_ALL_FILE_SERVER_TABLE="ReqPolicyAllFileServerMap";
    public static final String REQUESTER_POLICY_FILE_SERVER_TABLE="ReqPolicyFileServerMap";
    public static final String REQUESTER_POLICY_DFS_SERVER_TABLE="ADMPReqPolicyDFSServerMap";
    public static final String REQUESTER_POLICY_SHARE_TABLE="ADMPRequestersPolicyShareMap";

    public static final String OU_GENERAL_DETAILS_TABLE ="ADSMOUDetails";
    public static final String GROUP_GENERAL_DETAILS_TABLE ="ADSMGroupGeneralDetails";    
    public static final String OBJECT_GUID ="OBJECT_GUID";
    public static final Long CREATE_GROUP_ACTION_ID = 1900L;
    public static final Long MODIFY_GROUP_ACTION_ID = 1901L;
    public static final Long CREATE_DL_GROUP_ACTION_ID = 1941L;

    public static final Long SUPPORT_TAB_ACTION_ID = 6L;
    public static final Long MODIFY_SINGLE_GROUP_ACTION_ID = 1047L;
    public static final Long CREATE_SINGLE_GROUP_MODIFICATION_TEMPLATE_ACTION_ID = 1922L;

    public static final Long REMOVE_MAIL_GROUP_ACTION_ID = 1175L;
    public static final Long REMOVE_MAIL_USER_ACTION_ID = 1088L;

    public static final int MGMT_ITERATION_LEVEL = 4; // It skips 3 levels for 'ADMINISTRATION' and 'MANAGEMENT' tab(2)  and 'Admin Explorer' value.
    public static final int ORCH_ITERATION_LEVEL = 5; // It skips 4 levels for 'ADMINISTRATION' and 'Orchestration' tab(5302)  and 'Admin Explorer' value.
    public static final int O365_MGMT_ITERATION_LEVEL = 4; // It skips 3 levels for 'OFFICE365' and 'MANAGEMENT' tab(2)  and 'Admin Explorer' value.
    public static final int REPORT_ITERATION_LEVEL = 3; // It skips 2 levels for 'REPORTS' tab(3000) and 'Admin Explorer' value.
    public static final int SKIP_MGMT_ITERATION_LEVEL = 1; // It skips 0 levels for 'ADMINISTRATION' and 'Admin Explorer' value.
    public static final int SKIP_REPORT_ITERATION_LEVEL = -1; // It skips 0 levels for 'REPORTS' and 'Admin Explorer' value.
    public static final int INITIAL_ITERATION_LEVEL = 0; // It skips 0 level.
   
    /**
     * Across the help desk block, every value from 1 to 37 is already taken. 1 is used by the
     * category, role and technician-creation ids, and 2 by the roles category and the domain
     * action, so a new id here needs a number not already in the list.
     */
    public static final Long HELP_DESK_TECHNICIAN_CATEGORY_ID = 1L;
    public static final Long HELP_DESK_OU_BASED_DELEGATION_ID = 36L;
    public static final Long HELP_DESK_ROLES_CATEGORY_ID = 2L;
    public static final Long HELP_DESK_TECHNICIAN_ROLE_ID = 1L;
    
    public static final Long HELP_DESK_TECHNICIAN_DOMAIN_ACTION = 2L;
    public static final Long HELP_DESK_TECHNICIAN_OU_ID = 3L;
    public static final Long HELP_DESK_USER_USER_CREATION_TEMPLATE_ID = 4L;
    public static final Long HELP_DESK_USER_USER_MODIFICATION_TEMPLATE_ID = 5L;
    public static final Long HELP_DESK_USER_CONTACT_CREATION_TEMPLATE_ID = 6L;
    public static final Long HELP_DESK_USER_CONTACT_MODIFICATION_TEMPLATE_ID = 7L;
    public static final Long HELP_DESK_USER_COMPUTER_CREATION_TEMPLATE_ID = 8L;
    public static final Long HELP_DESK_USER_COMPUTER_MODIFICATION_TEMPLATE_ID = 35L;
    public static final Long HELP_DESK_USER_GROUP_CREATION_TEMPLATE_ID = 9L;
    public static final Long HELP_DESK_USER_GROUP_MODIFICATION_TEMPLATE_ID = 10L;
    public static final Long HELP_DESK_USER_OU_CREATION_TEMPLATE_ID = 11L;
    public static final Long HELP_DESK_USER_OU_MODIFICATION_TEMPLATE_ID = 37L;
    public static final Long HELP_DESK_USER_DL_GROUP_CREATION_TEMPLATE_ID = 18L;
    public static final Long HELP_DESK_USER_RM_CREATION_TEMPLATE_ID = 19L;
    public static final Long HELP_DESK_USER_RM_MODIFICATION_TEMPLATE_ID = 20L;
    public static final Long HELP_DESK_USER_EQ_CREATION_TEMPLATE_ID = 21L;
    public static final Long HELP_DESK_USER_EQ_MODIFICATION_TEMPLATE_ID = 22L;
    public static final Long HELP_DESK_USER_SH_CREATION_TEMPLATE_ID = 23L;
    public static final Long HELP_DESK_USER_SH_MODIFICATION_TEMPLATE_ID = 24L;
    
    public static final Long HELP_DESK_USER_ADMIN_CREDENTIAL_ID = 12L;
    public static final Long HELP_DESK_USER_DESCRIPTION_ID = 13L;
    public static final Long HELP_DESK_USER_INCLUDE_GROUP_ID = 14L;
    public static final Long HELP_DESK_USER_INCLUDE_OU_ID = 15L;
    public static final Long HELP_DESK_USER_EXCLUDE_GROUP_ID = 16L;
    public static final Long HELP_DESK_USER_EXCLUDE_OU_ID = 17L;
    public static final Long HELP_DESK_USER_APPEND_GROUPS_ID = 25L;
     public static final Long HELP_DESK_USER_FILE_SERVER_LIST = 26L;
    public static final Long HELP_DESK_USER_LK_CREATION_TEMPLATE_ID = 27L;
    public static final Long HELP_DESK_USER_O365_DOMAIN = 28L;
    public static final Long HELP_DESK_USER_GSUITE_DOMAIN = 29L;
    public static final Long HELP_DESK_USER_O365_ACCOUNT_ACTION = 30L;
    public static final Long HELP_DESK_USER_GSUITE_ACCOUNT_ACTION = 31L;
    public static final Long HELP_DESK_USER_O365_LICENSES = 32L;
    public static final Long HELP_DESK_USER_APPLY_OU_RESTRICTION = 34L;
    public static final Long HELP_DESK_USER_EMAIL_ADDRESS_ID = 33L;
    public static final Long HELP_DESK_TECHNICIAN_CREATION_ID = 1L;

    //Shared Mailbox -Role based Delegation
    public static final Long CREATE_SHARED_MAILBOX_ACTION_ID = 60101L;
    public static final Long CREATE_LINKED_MAILBOX_ACTION_ID = 60801L;
    public static final Long MODIFY_SHARED_MAILBOX_ACTION_ID = 60103L;
    public static final Long CREATE_SINGLE_SHARED_MAILBOX_ACTION_ID = 60102L;
    
    
    
    /**
     * Equal by value to CREATE_BULK_GROUP_ACTION_ID, and MANAGE_FILE_SERVER_ACTION_ID below equals
     * MANAGE_FILE_SERVERS_ACTION_ID. Each pair is two independent literals.
     */
    public static final Long BULK_GROUP_CREATION_ACTION_ID = 1056L;
    public static final Long MANAGE_FILE_SERVER_ACTION_ID = 1913L;
    public static final Long MANAGE_NETAPP_SERVER_ACTION_ID = 1935L;
    public static final Long MANAGE_ISILON_SERVER_ACTION_ID = 1936L;
    public static final Long MANAGE_DFS_SERVER_ACTION_ID = 1940L;
    /**
     * Both strings equal their own constant names, so the text and the identifier can be read
     * interchangeably.
     */
    public static final String COPY_TECHNICIAN="COPY_TECHNICIAN";
    public static final String EDIT_TECHNICIAN="EDIT_TECHNICIAN";


    // Microsoft Exchange Server and Office 365
    public static final Long RESOURCE_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID = 63074L;
    /**
     * Unlike the shared mailbox pair, this id is assigned from the creation constant, so it always
     * holds the same 63074 and follows any change to it.
     */
    public static final Long RESOURCE_MAILBOX_MODIFICATION_CUSTOM_FIELD_PARENT_ID = RESOURCE_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID;
    public static final Long CREATE_RESOURCE_MAILBOX_ACTION_ID = 60150L;
    public static final Long MODIFY_ROOM_MAILBOX_ACTION_ID = 60153L;
    public static final Long MODIFY_EQUIPMENT_MAILBOX_ACTION_ID = 60155L;
    
    public static final Long CREATE_SINGLE_SH_MAILBOX_MODIFICATION_TEMPLATE_ACTION_ID = 60110L;
    public static final Long CREATE_SINGLE_RM_MAILBOX_MODIFICATION_TEMPLATE_ACTION_ID = 60162L;
    public static final Long CREATE_SINGLE_EQ_MAILBOX_MODIFICATION_TEMPLATE_ACTION_ID = 60172L;
    
    public static final Long MODIFY_SINGLE_O365_DISTRIBUTION_GROUP_ACTION_ID = 41107L;
    /**
     * 41014 appears as the String "41014" in ADMP_O365_ACTION_IDS and as 41014L in
     * ADMP_O365_SUB_ACTION_IDS.
     */
    public static final Long MODIFY_O365_DISTRIBUTION_GROUP_ACTION_ID = 41014L;
    
    /**
     * In this scheme a user is 0 and a group is 1. USER, GROUP, USER_DATA, GROUP_DATA,
     * TECHNICIAN_USER and TECHNICIAN_GROUP instead number user 1 and group 2, so values from
     * different schemes must not be mixed.
     */
    public static final int USER_OBJECT=0;
    public static final int GROUP_OBJECT=1;
    public static final String GROUP_ID = "GROUP_ID";
    
    /*
     * Constants used in delegation of authority
     */
    public static final String ADMP_GROUP_BASED_HDT_TABLE					= "ADMPGroupBasedHDT";
    public static final String ADMP_GROUPS_ROLE_MAPPING_TABLE				= "ADMPGroupsRoleMapping";
    public static final String ADMP_GROUPS_OU_MAPPING_TABLE					= "ADMPGroupsOUMapping";
    public static final String ADMP_GROUPS_EXCLUDE_CHILD_OU_MAPPING_TABLE	= "ADMPGroupsExcludeOUMapping";
    public static final String ADMP_GROUPS_DOMAIN_EXCLUDE_CHILD_MAPPING_TABLE = "ADMPGroupsExclChildMapping";
    public static final String GROUP_BASED_HDT_GROUP_DELEGATION_TABLE 		= "GroupBasedHDTGroupDelegation";
    public static final String LOGIN_ID_VS_ADMP_GROUP_MAPPING_TABLE 		= "LoginIDvsADMPGroupMapping";
    
    public static final String ALLOW_ACCESS_FROM_ANDROID = "ALLOW_ACCESS_FROM_ANDROID";
    public static final String ALLOW_ACCESS_FROM_IOS = "ALLOW_ACCESS_FROM_IOS";
    public static final String ADMP_USERS_ADVANCED_SETTINGS = "ADMPUsersAdvancedSettings";
    public static final String ADMP_GROUPS_ADVANCED_SETTINGS = "ADMPGroupsAdvancedSettings";
    
    /**
     * GROUP_DATA and POLICY_DATA are both 2, so a value of 2 cannot tell them apart. Because these
     * are boxed Integer fields rather than primitive or String constants, they are not constant
     * expressions and cannot be used as case labels in a switch.
     */
    public static final Integer USER_DATA =  1;
    public static final Integer GROUP_DATA =   2;
    public static final Integer RESULT_DATA = 3;
    public static final Integer POLICY_DATA = 2;
    
    public static final Integer TECHNICIAN_USER = 1;
    public static final Integer TECHNICIAN_GROUP = 2;
    
    /**
     * These two ids are primitive long, unlike their Long neighbours. Comparing one with a Long
     * through == unboxes the Long and compares values, which throws NullPointerException if that
     * Long is null.
     */
    public static final long 	O365_ADMIN_CONFIGURATION_ACTION_ID			= 5273L;
    public static final long    STANDARD_SCHEDULED_REPORTS_ACTION_ID        = 31512L;
	public static final Long GENERAL_LOGON_SETTINGS_ACTION_ID               = 5300L;
	public static final Long CAPTCHA_SETTINGS_ACTION_ID                     = 5354L;
	public static final Long BLOCK_USER_SETTINGS_ACTION_ID                  = 5355L;
	public static final Long MOBILE_APP_SETTINGS_ACTION_ID                  = 5356L;
	public static final Long LOGON_SETTINGS_ACTION_ID                       = 5342L;
	
	public static final Long SMART_CARD_SETTINGS_ACTION_ID                  = 5276L;
	public static final Long TFA_SETTINGS_ACTION_ID                         = 5277L;
	public static final Long SSO_SETTINGS_ACTION_ID                         = 5285L;
	public static final Long AD_SEARCH_DELEGATION_ACTION_ID                 = 1801L;
	public static final Long ALLOW_RESTRICT_IP_SETTINGS_ACTION_ID           = 5291L;
	
	/**
	 * Maps six administration-tab entries to the consecutive ids 5261 to 5266. The ordinal (0 to
	 * 5) is not the id, so callers use getValue. No reverse lookup is defined: finding the
	 * constant for an id means scanning values().
	 */
	public static enum ADMINTAB  {
		  NAMING_FORMAT(5261L),
		  TITLES_DEPARTMENTS(5262L),
          OFFICES_COMPANIES(5263L),
          PASSWORD_POLICY(5264L),
          LDAP_ATTRIBUTES(5265L),
          DELETE_POLICY(5266L)
          ; 

		  /**
		   * Set once by the constructor and final, so each constant's id is fixed for the life of
		   * the enum.
		   */
		  private final long value;       
		  private ADMINTAB(final long newValue) {
		    value = newValue;            
		  }

		  /**
		   * Returns a primitive long. Comparing it with a Long constant through == unboxes that
		   * Long, so NAMING_FORMAT.getValue() == 5261L is a value comparison.
		   */
		  public long getValue() {
			  return value;
		  }
	}
	/**
	 * USER and GROUP reuse 1 and 2, the same numbers as USER_DATA, GROUP_DATA, TECHNICIAN_USER and
	 * TECHNICIAN_GROUP, so only the constant's name shows which code set a value belongs to.
	 */
	public static final Integer USER = 1;
	public static final Integer GROUP = 2;
	
	//Create User with details template delegation
	public static final String GROUP_VIEW = "groupView";
	public static final String LIST_VIEW = "listView";
	public static final String DEFAULT_VIEW = "defaultView";

	//Replication Add on
	public static final String ADSM_OU_MAPPING = "ADSMOUMapping";
	public static final String ADSM_OU_MAPPED_DCS = "ADSMOUMappedDCs";
	public static final String ADSM_DOMAIN_CONFIGURATION = "ADSMDomainConfiguration";
	
	//Mobile App Management Start
	     public static final Long[] MOBILE_ACTIONS = {1211L, 1213L, 1208L, 1209L, 1012L, 1015L, 1046L,1002L,1003L,1019L,
                                                      1233L,1234L,1235L,1236L,1200L,1290L,1036L,1034L,
                                                      1701L,1702L,1703L,1707L
                                                       ,3003L,3032L,3031L,3066L,3131L,3061L,3603L,3631L,3632L,3633L,3634L
                                                       ,1909L,1910L,50102L,50103L,1009L,1010L,4000L,1476L 
                                                       }; 

		/**
		 * All eleven user ids here are also in MOBILE_ACTIONS (forty-one entries, none repeated),
		 * so an id added here and not there would be in only one of the two sets.
		 */
		public static final Long[] MOBILE_MGMT_USER_ACTIONS = {1002L, 1015L, 1012L, 1208L, 1209L, 1046L, 1019L, 1211L,
				1213L,1233L,1234L};
		/**
		 * All four computer ids (1036, 1290, 1200, 1034) are also entries of MOBILE_ACTIONS.
		 */
		public static final Long[] MOBILE_MGMT_COMPUTER_ACTIONS = {1036L,1290L,1200L,1034L};
        public static final Long HDT_AUTHTOKENS_ACTION_ID=2005L;
        public static final Long DELEGATION_CONFIGURATION_ACTION_ID=2004L;
        /**
         * 3003 and 3603 also appear as literals in MOBILE_ACTIONS, as does TECHNICIAN_ACTION_ID
         * 4000.
         */
        public static final Long ALL_USERS_REPORT_ACTION_ID=3003L;
        public static final Long ALL_COMPUTERS_REPORT_ACTION_ID=3603L;
        public static final Long OMP_REPORT_ACTION_ID= 45382L;
        //mobileapp management end
        public static final Long ADVANCE_SCHEDULE_REPORT_ACTION_ID=31513L;
        public static final Long BULK_PHOTO_MGMT_ACTION_ID=1084L;
	
	    //AD Security Risk Assessment
        public static final Long AD_SECURITY_RISK_ASSESSMENT=1825L;

        // RBD Security Roles
        public static final Long SECURITY_DELEGATION_ROLE_ACTION_ID = 1803L;
        public static final Long CREATE_DELETE_SECURITY_ROLE_ACTION_ID = 1804L;
        public static final Long DELEGATE_REVOKE_SECURITY_ROLE_ACTION_ID = 1805L;
        public static final Long VIEW_SECURITY_ROLE_ACTION_ID = 1806L;
        
        
        public static final Long MODIFY_COMPUTERS_CUSTOM_ATTRIBUTE_ACTION_ID = 1291L;
        public static final Long MODIFY_COMPUTERS_ADDITIONAL_CUSTOM_ATTRIBUTE = 6311L;
        public static final Long NTFS_REPORT_ACTION_ID=3902L;
        public static final Long SECURITY_REPORT_ACTION_ID=31201L;
        public static final Long SECURITY_REPORT_SUB_ACCESS_OVER_OBJECTS_REPORTS_ACTION_ID=31202L;
        public static final Long SECURITY_REPORT_SUB_PERMISSION_REPORTS_ACTION_ID=31203L;
        public static final Long CUSTOM_REPORT_MGMT_ACTION_ID = 32101L;
        //password related user actions
        public static final Long RESET_PASSWORD_ACTIONID = 1277L;
        public static final Long USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID = 1201L;
        public static final Long USER_CANNOT_CHANGE_PASSWORD_ACTION_ID = 1202L;
        public static final Long PASSWORD_NEVER_EXPIRES_ACTION_ID = 1203L;
        
		 //Bulk Group Membership
		 public static final Long ADD_TO_GROUP = 1233L;
		 public static final Long REMOVE_FROM_GROUP = 1234L;
		 public static final Long SET_AS_PRIMARY_GROUP = 1235L;
		 public static final Long CLEAR_ALL_GROUP_MEMBERSHIP = 1236L;
		 
		 /**
		  * One id covers both directions, and the two strings below tell them apart by a prefix.
		  * "Enable_" + ACCOUNT_ENABLE_DISABLE_ACTION_ID gives "Enable_1208", which equals
		  * ACCOUNT_ENABLE_ACTION_ID. Those strings are literals, so changing 1208 here does not
		  * update them.
		  */
		 public static final Long ACCOUNT_ENABLE_DISABLE_ACTION_ID =1208L;

		 public static final String ACCOUNT_ENABLE_ACTION_ID ="Enable_1208";
		 public static final String ACCOUNT_DISABLE_ACTION_ID ="Disable_1208";
		 
		 /**
		  * Primitive long like O365_ADMIN_CONFIGURATION_ACTION_ID, so comparing it with a boxed
		  * action id by == compares values, not references.
		  */
		 public static final long COPY_GPO_ACTION = 2500L;
		 
		 //risk
		 public static final Long RISK_DATA_SYNC=35000L;
		 
	 }
