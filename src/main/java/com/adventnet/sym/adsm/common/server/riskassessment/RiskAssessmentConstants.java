/*
 * Holds the shared table names, column lists and numeric IDs that the risk assessment code uses to
 * find its tables and to tell risks, reports, categories and sub-categories apart. Risk, category
 * and sub-category IDs are Long, while report IDs are Integer. The same number can appear in more
 * than one of these groups, so an ID has meaning only together with the kind of key it is compared
 * against.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

public class RiskAssessmentConstants {
    public static final String RISK_TABLE = "ADSMRisk";
    public static final String RISK_CATEGORY_TABLE = "ADSMRiskCategory";
    /**
     * Unlike the table names around it, this and OBJECT_SELECTION are not final, so any code that
     * can reach them can reassign them at run time.
     */
    public static int GENERAL_TEXTBOX = 8;
	public static int OBJECT_SELECTION = 5;
    public static final String RISK_REPORT_INPUT_COMPONENT_MAPPING_TABLE= "ADSMRiskReportInputComponentMapping";
    public static final String RISK_SUB_CATEGORY_TABLE = "ADSMRiskSubCategory";
    public static final String RISK_RESULTS_TABLE = "ADSMRiskResults";
    public static final String O365_RISK_RESULTS_TABLE = "ADSMO365RiskResults";
    public static final String RISK_REPORT_MAPPING_TABLE = "ADSMRiskReportMapping";
    public static final String RISK_THRESHOLD_SETTINGS_TABLE = "ADSMRiskThresholdSettings";
    public static final String RISK_LEVEL_TABLE = "ADSMRiskLevel";
    public static final String RISK_REPORT_INPUT_MAPPING_TABLE = "ADSMRiskReportInputMapping";
    public static final String RISK_REPORT_INPUTS_TABLE = "ADSMRiskReportInputs";
    public static final String RISK_REPORT_MULTI_INPUTS_TABLE = "ADSMRiskReportMultiInputs";
    public static final String RISK_SECURITY_FRAMEWORK_TABLE = "ADSMRiskSecurityFramework";
    public static final String RISK_SECURITY_TECHNIQUES_TABLE = "ADSMRiskSecurityTechniques";
    public static final String RISK_TO_SECURITY_TECHNIQUES_TABLE = "ADSMRiskToSecurityTechniques";
    public static final String ADSM_RISK_SCORE_HISTORY = "ADSMRiskScoreHistory";
    public static final String DATE = "Date";
    public static final String LOGIN_ID = "LOGIN_ID";
    
    /**
     * Boxed equals also compares type, so Long 10 never equals Integer 10; compare risk IDs only
     * with other Long values.
     */
    public static final Long INACTIVE_USERS_RISK_ID = 10L;
    /**
     * The administrative variant is the general risk ID plus 100: 10 becomes 110 here, and 12
     * becomes 112 below.
     */
    public static final Long ADMINISTRATIVE_INACTIVE_USERS_RISK_ID = 110L;
    public static final Long PASSWORD_UNCHANGED_USERS_RISK_ID = 12L;
    public static final Long ADMINISTRATIVE_PASSWORD_UNCHANGED_USERS_RISK_ID = 112L;
    public static final Long INACTIVE_COMPUTERS_RISK_ID = 31L;
    public static final Long PASSWORD_UNCHANGED_COMPUTERS_RISK_ID = 35L;
    public static final Long PASSWORD_UNCHANGED_SERVERS_RISK_ID = 36L;
    public static final Long PRIVILEGED_USERS_WITHOUT_FINE_GRAINED_PASSWORD_POLICY_RISK_ID = 123L;
    /**
     * Report IDs do not follow from risk IDs: inactive users is risk 10 but report 30000, and
     * inactive computers is risk 31 but report 30006.
     */
    public static final Integer INACTIVE_USERS_RISK_REPORT_ID = 30000;
    public static final Integer PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID = 30002;
    /**
     * Shares 30000 with INACTIVE_USERS_RISK_REPORT_ID, and the privileged password-unchanged ID
     * shares 30002, so a report ID alone cannot separate these privileged variants from the
     * general ones.
     */
    public static final Integer PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID = 30000;
    public static final Integer NON_PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID = 30043;
    public static final Integer PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID = 30002;
    public static final Integer NON_PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID = 30045;
	public static final Integer DISABLED_USERS_RISK_REPORT_ID = 30001;
	public static final Integer USERS_NEVER_LOGGED_ON_RISK_REPORT_ID = 30003;
	public static final Integer USERS_WITH_PWD_REQUIRED_RISK_REPORT_ID = 30004;
	public static final Integer DISABLED_COMPUTERS_RISK_REPORT_ID = 30005;
	public static final Integer INACTIVE_COMPUTERS_RISK_REPORT_ID = 30006;
	public static final Integer PASSWORD_UNCHANGED_COMPUTERS_RISK_REPORT_ID = 30018;
	public static final Integer PASSWORD_UNCHANGED_SERVERS_RISK_REPORT_ID = 30019;
	public static final Integer COMPUTERS_WITH_KERBEROS_RISK_REPORT_ID = 30007;
	public static final Integer COMPUTERS_WITH_OBSOLETE_OS_RISK_REPORT_ID = 30008;
	public static final Integer COMPUTERS_WITH_CONSTRAINED_DELEGATION_TO_A_PRIVILEGED_SERVICES_RISK_REPORT_ID = 30025;
    /**
     * Category IDs reuse numbers from the risk IDs: USER is 10, like INACTIVE_USERS_RISK_ID, and
     * SECURITY is 16, like ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID, so a map keyed by both kinds
     * would mix them.
     */
    public static final Long USER_RISK_CATAGORY_ID= 10L;
	public static final Long COMPUTER_RISK_CATAGORY_ID= 11L;
	public static final Long GROUP_RISK_CATAGORY_ID= 12L;
	public static final Long GPO_RISK_CATAGORY_ID= 13L;
	/**
	 * Although it sits among the category IDs, 38 also appears in LIMITED_RISK_IDS.
	 */
	public static final Long RESOURCE_BASED_CONSTRAINED_DELEGATION_ON_DOMAIN_CONTROLLERS= 38L;
	public static final Long SECURITY_RISK_CATEGORY_ID= 16L;
    public static final Long ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID= 100L;
    public static final Long NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID= 101L;
	public static final Long COMPUTER_RISK_SUB_CATAGORY_ID= 102L;
	public static final Long GROUP_RISK_SUB_CATAGORY_ID= 103L;
	public static final Long GPO_RISK_SUB_CATAGORY_ID= 104L;
	public static final Long SECURITY_RISK_SUB_CATEGORY_ID= 109L;
	/**
	 * Not in ascending order, so 108 comes before 107; 105 and 106 equal the two O365 user
	 * sub-category IDs further down.
	 */
	public static final Long[] M365_RISK_SUB_CATEGORY_IDS = {105L, 106L, 108L, 107L};
	public static final Long COMPUTERS_RUNNING_OBSOLETE_OS_RISK_ID= 33L;
	public static final Long DISABLED_COMPUTER_RISK_ID= 30L;
	public static final Long ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID= 16L;
	public static final Long EMPTY_GROUPS_RISK_ID= 50L;
	public static final Long ADMINISTRATIVE_GROUPS_RISK_ID= 116L;
	public static final Long GROUPS_WITH_SINGLE_MEMBER_RISK_ID= 117L;
	public static final Long LARGE_GROUPS_RISK_ID= 118L;
	public static final Long BROKEN_INHERITANCE_RISK_ID = 507L;
	public static final Long OBJECTS_WITH_RESET_PASSWORD_RISK_ID = 501L;
	public static final Long OBJECTS_WITH_CHANGE_GROUP_MEMBERSHIPS_ID = 502L;
	
	public static final Long USERS_WITH_CHANGED_PRIMARY_GROUP_RISK_ID = 22L;
	
	
    /**
     * Held as a fraction rather than a whole percent: 0.20 of 500 objects gives 100.
     */
    public static final double LARGE_GROUPS_RISK_DEFAULT_INPUT_PERCENTAGE= 0.20;

    public static final Long LARGE_ADMINISTRATIVE_GROUPS_RISK_ID= 119L;
	
    /**
     * Also a fraction: 0.02 of 500 objects gives 10.
     */
    public static final double LARGE_ADMINISTRATIVE_GROUPS_RISK_DEFAULT_INPUT_PERCENTAGE= 0.02;

    public static final Long GENERAL_USERS_RISK_SUB_CATAGORY_ID= 110L;
	public static final Long DOMAIN_CONTROLLERS_COMPUTER_RISK_SUB_CATAGORY_ID= 111L;
    
	public static final Long PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID = 127L;
	public static final Long USERS_WITHOUT_READABLE_PRIMARY_GROUP_RISK_ID = 23L;
	public static final Long NON_PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID = 24L;
	public static final Long INCONSISTENT_DOMAIN_CONTROLLERS_RISK_ID = 39L;
	public static final Long UNAUTHENTICATED_DOMAIN_CONTROLLERS_RISK_ID = 40L;
	public static final Long SERVERS_WITH_SMBV1_SESSION_ALLOWED_RISK_ID = 43L;
	public static final Long COMPUTERS_WHOSE_PRIMARY_GROUP_ID_CHANGED_RISK_ID = 44L;
	public static final Long COMPUTERS_WITHOUT_READABLE_PRIMARY_GROUP_RISK_ID = 45L;
	public static final Integer PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_REPORT_ID = 30032;
	public static final Integer USERS_WITH_CHANGED_PRIMARY_GROUP_RISK_REPORT_ID = 30027;
	public static final Integer USERS_WITHOUT_READABLE_PRIMARY_GROUP_RISK_REPORT_ID = 30028;
	public static final Integer NON_PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_REPORT_ID = 30029;
	public static final Integer INCONSISTENT_DOMAIN_CONTROLLERS_RISK_REPORT_ID = 30033;
	public static final Integer UNAUTHENTICATED_DOMAIN_CONTROLLERS_RISK_REPORT_ID = 30034;
	public static final Integer SERVERS_WITH_SMBV1_SESSION_ALLOWED_RISK_REPORT_ID = 30037;
	public static final Integer COMPUTERS_WHOSE_PRIMARY_GROUP_ID_CHANGED_RISK_REPORT_ID = 30038;
	public static final Integer COMPUTERS_WITHOUT_READABLE_PRIMARY_GROUP_RISK_REPORT_ID = 30039;
	public static final Long O365_ADMINISTRATIVE_USERS_RISK_SUB_CATEGORY_ID= 105L;
	public static final Long O365_NON_ADMINISTRATIVE_USERS_RISK_SUB_CATEGORY_ID= 106L;
	public static final Long HIGH_NO_OF_PRIVILEGED_O365_USERS_RISK_ID = 151L;
	public static final Long HIGH_NO_OF_O365_GLOBAL_ADMINISTRATORS_RISK_ID = 152L;
	public static final Long PRIVILEGED_INACTIVE_M365_USERS = 153L;
	public static final Long NON_PRIVILEGED_INACTIVE_M365_USERS = 156L;
	public static final Long NON_PRIVILEGED_INACTIVE_M365_USERS_ON_SPECIFIC_SERVICE  = 157L;
	public static final Long PRIVILEGED_INACTIVE_M365_USERS_ON_SPECIFIC_SERVICE = 164L;
	public static final Long INACTIVE_M365_MAILBOXES = 162L;
	public static final String HIGH_PRIVILEGE_MEMBERS_TABLE = "ADSMHighPrivilegeMembers";
	/**
	 * Holds the table name itself, whereas GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME holds a string
	 * equal to its own constant name, so the two are not interchangeable.
	 */
	public static final String GROUP_MEMBERS_COUNT_TEMP_TABLE="ADSMRiskGroupMembersTempTable";
    public static final String SECURITY_RISK_TRUSTEES_RESULT_TEMP_TABLE = "ADSMSecurityRiskTrusteesResults";
	public static final String PRIVILEGED_OBJECT_DETAILS_TABLE = "ADSMPrivilegedObjectDetails";
    public static final String[] MEMBERS_COLUMN_LIST = new String[]{"UNIQUE_ID","OBJECT_CLASS"};
	/**
	 * Comma-separated with no spaces, so splitting on commas gives the column names in this order;
	 * the two orders below follow the same form.
	 */
	public static final String PRIVILEGE_TEMP_COLUMN_ORDER = "UNIQUE_ID,FRONTLINK_OBJECT_ID,BACKLINK_OBJECT_ID,BACKLINK_OBJECT_TYPE_ID";
	public static final String ENABLED_INHERITANCE_OBJECTS_TEMP_TABLE = "InheritanceEnabledObjectsTempTable";
	public static final String ENABLED_INHERITANCE_OBJECTS_TEMP_COLUMN_ORDER = "UNIQUE_ID,DISTINGUISHED_NAME";
	public static final String SHADOW_ADMIN_OBJECTS_TEMP_TABLE = "ShadowAdminObjectsTempTable";
	public static final String SHADOW_ADMIM_OBJECTS_TEMP_COLUMN_ORDER = "UNIQUE_ID,OBJECT_GUID";
    public static final Integer[] PRIVILEGE_TYPE_IDS= new Integer[]{1,2,3,4};
	/**
	 * Complete SID strings that all start with S-1-5-32-, so they can be matched as they stand.
	 */
	public static final String WELL_KNOWN_BUILT_IN_PRIVILEGE_GROUPS_SIDS[] = {"S-1-5-32-548","S-1-5-32-544","S-1-5-32-551","S-1-5-32-550","S-1-5-32-552","S-1-5-32-549"};
	/**
	 * These eight values are only the final part of a SID, so they cannot equal a full SID string
	 * on their own.
	 */
	public static final String BUILT_IN_PRIVILEGE_GROUPS_SIDS_EXTENSIONS[] = {"517","512","516","519","527","526","521","518"};
	public static final String PRIVILEGE_MEMBER_TEMP_TABLE_NAME = "PRIVILEGE_MEMBER_TEMP_TABLE_NAME";
	public static final String GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME = "GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME";
	/**
	 * Forty-seven unsorted IDs, so a membership check scans the whole array; 507, 12, 112, 30 and
	 * 50 are not among them.
	 */
	public static final Long LIMITED_RISK_IDS[] = {110L,113L,114L,115L,10L,13L,14L,15L,31L,32L,33L,34L,16L,116L,117L,118L,119L,120L,122L,123L,124L,125L,126L,18L,20L,21L,22L,23L,24L,35L,36L,37L,38L,39L,40L,43L,44L,45L,121L,127L,501L,502L,503L,504L,505L,506L,508L};
	//Report ID's to be filtered using DB here.
	public static Integer[] DB_FILTERED_RISK_REPORT_IDS = {30017,30032,30022,30035,30023,30036,30001,30004,30005,30007,30044,30047};
	/**
	 * Eight consecutive IDs from 15001 to 15008, apart from the 30000 range; 15007 equals
	 * BROKEN_INHERITANCE_RISK_REPORT_ID.
	 */
	public static Integer[] SECURITY_RISK_REPORT_IDS = {15001,15002,15003,15004,15005,15006,15007,15008};
    public static Integer BROKEN_INHERITANCE_RISK_REPORT_ID = 15007;
	public static Integer[] TRUSTEE_ATTRIBUTE_IDS = {75351,75352,75353,75354,75355};
    /**
     * 90001 lies outside both the 15000 and the 30000 report ranges.
     */
    public static Integer RA_DASHBOARD_EXPORT_TYPE_REPORT_ID = 90001;
}
