/*
 * Gathers shared values for the automation and workflow code: table names, request-mode ids,
 * action column lists, numeric error codes, source-type strings, unique-attribute lists and
 * match-criteria codes. Almost every field is a literal set at class load. Only keyColumnNames and
 * keyLdapNames are computed, by calling SearchProfileHandler through getKeyAttributes for one
 * search profile. Loading the class therefore runs those two lookups, and an exception in either
 * stops the class from initializing.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AutomationConstants {
	
	/**
	 * Table names used as plain strings; each value is spelled exactly like its field name.
	 */
	public static String ADSMRequests = "ADSMRequests";
	public static String ADSMWorkFlowStatus = "ADSMWorkFlowStatus";
	public static String ADSMRequestSubCategory = "ADSMRequestSubCategory";
	public static String ADSMWorkFlowCategoryReports = "ADSMWorkFlowCategoryReports";
	public static String ADSMWorkFlowActions = "ADSMWorkFlowActions";
	public static String ADSMRequestDetails = "ADSMRequestDetails";
	public static String ADSMViewRequestAttributes = "ADSMViewRequestAttributes";
	public static String ADSMRequestReview = "ADSMRequestReview";
	public static String ADSMRequestApproval = "ADSMRequestApproval";
	public static String ADSMRequestCommit = "ADSMRequestCommit";
	public static String ADSMRequestFilterConditions = "ADSMRequestFilterConditions";
	public static String ADSMWorkFlowAttributeDetails = "ADSMWorkFlowAttributeDetails";
	public static String ADSMRequestWorkflowDetails = "ADSMRequestWorkflowDetails";
	
	/**
	 * Request-mode ids: REQUEST_MANUAL_MODE is 0 and the others run 1 to 5. They are boxed Long
	 * values, so compare them with equals, because == on boxed values compares references.
	 */
	public static Long REQUEST_ROBO_MODE = (long) 1;
	public static Long REQUEST_MANUAL_MODE = (long) 0;
	public static Long REQUEST_SSP_API_MODE =(long)2;
	public static Long REQUEST_REST_API_MODE =(long)3;
	public static Long REQUEST_ACCESS_CERTIFICATION_MODE =(long)4;
	public static Long SELF_REQUEST_MODE=(long)5;
	
	/**
	 * Four report ids held as Integer objects, so a membership test needs an Integer (or a list
	 * view of the array), not a bare int match.
	 */
	public static Integer ALLOBJECTS_REPORT[] = {15, 210, 109, 901};
	
	/**
	 * Column names read for an automation action; any code that indexes into this array depends on
	 * this order.
	 */
	public static String AUTOMATION_ACTION_COLUMNS[] = {"WF_ACTION_ID","WF_ACTION_NAME", "MGMT_ACTION_ID", "COMPONENT_ID", "CATEGORY", "DISPLAY_PRIORITY","SUB_CATEGORY","IS_DOMAIN_SPECIFIC_FIELD","DOMAIN_SPECIFIC_DP_CLASS"};
	
	/**
	 * Same as AUTOMATION_ACTION_COLUMNS without its first two entries, WF_ACTION_ID and
	 * WF_ACTION_NAME, so index 0 here matches index 2 there and index 6 matches index 8.
	 */
	public static String AUTOMATION_ACTION_DETAILS_COLUMNS[] = {"MGMT_ACTION_ID", "COMPONENT_ID", "CATEGORY", "DISPLAY_PRIORITY","SUB_CATEGORY","IS_DOMAIN_SPECIFIC_FIELD","DOMAIN_SPECIFIC_DP_CLASS"};
	public static String AutomationActions = "AutomationActions";
	public static final Long AUTOMATION_POLICY_ACTION_ID = 4013l;
	public static final Long MGMT_AUTOMATION_ACTION_ID = 4011l;
	public static final Long ACTIVITY_MONITOR_ACTION_ID = 4012l;
	public static final Long MGMT_AUTOMATION_POPUP_TYPE_ID = 61l;
	public static final Long AUTOMATION_EXECUTION_HISTORY_SCRIPTCONFIG_ID = 23L;
	
	
    
	/**
	 * Both arrays come from the same search profile: keyColumnNames from its column list,
	 * keyLdapNames from its LDAP attribute list. Static initializers run top to bottom, so any
	 * field declared below this line still holds its default value while getKeyAttributes runs.
	 */
	public static String[] keyColumnNames=getKeyAttributes(false);
	public static String[] keyLdapNames=getKeyAttributes(true);
		
	
	/**
	 * Calls getLDAPAttributeList when ldap is true and getColumnsList otherwise, both for
	 * ADSMSPSearchColumns and the CSV user creation/modification template profile. It then copies
	 * the raw list into a String array of the same size. It expects a non-null list whose elements
	 * are all Strings; the cast on each element throws ClassCastException otherwise, and an empty
	 * list yields an empty array.
	 */
	private static String[] getKeyAttributes(boolean ldap) {
   		ArrayList attributeList=null;
   		if(ldap)
   		{	
   			attributeList=SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_USER_CREATION_MODIFICATION_TEMPLATE_SEARCH_PROFILE_ID);
   			
   		}
   		else {
   			attributeList=SearchProfileHandler.getColumnsList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_USER_CREATION_MODIFICATION_TEMPLATE_SEARCH_PROFILE_ID);
   	   	}
   		String[] attributes = new String[attributeList.size()];
   		for(int i=0;i<attributeList.size();i++)
		{
   			attributes[i]=(String)attributeList.get(i);
		}
   		return attributes;
   		
   	}
	
	/**
	 * Numeric error codes for automation runs and data-source imports. Values do not follow
	 * declaration order (87 sits between 70 and 71, and 74 to 99 are scattered), so scan the whole
	 * block before choosing a value for a new code.
	 */
	public static int DEFULAT_ERROR_MESSAGE=0;
	public static int EXCEP_IN_FILE_VALIDATION=1;
	public static int FILE_NOT_FOUND=2;
	public static int INVALID_FILE=3;
	public static int NO_FILE_FOUND_IN_DIRECTORY=4;
	public static int FILE_NOT_UPDATED=5;
	public static int EXCEP_IN_UPDATING_DATA=6;
	public static int EXCEP_IN_READING_CSV=7;
	public static int HEADER_IS_EMPTY=8;
	public static int NO_NEW_LINES_UPDATE=9;
	public static int INVALID_TEMPLATE_SPECIFIED=10;
	public static int UNAUTHORIZED_TEMPLATE_SPECIFIED=11;
	public static int UNAUTHORIZED_OU_SPECIFIED=12;
	public static int EXCLUDED_GROUP_SPECIFIED=13;
	public static int DATA_NOT_UPDATED=14;
	public static int UNAUTHORIZED_OBJECT_DN_SPECIFIED=15;
	public static int EMPTY_REPORT_RESULT=16;
	public static int INSUFFICIENT_DETAILS_FOR_GUID=17;
	public static int GIVEN_USERS_NOT_DELEGATED=18;
	public static int KEYLDAPNAME_NOT_SPECIFIED=19;
	public static int EXCEP_IN_READING_DB=20;
	public static int NO_NEW_RECORDS_DB=21;
	public static int KEYLDAPNAME_NOT_SPECIFIED_DB =22;
	public static int EXCEP_IN_UPDATING_DATA_DB =23;
	public static int OBJECT_NOT_EXIST=24;
	public static int INSUFFICIENT_DETAILS_FOR_GUID_DB=25;
	public static int READ_ONLY_ATTRIB_UPDATED=26;
	public static int INVALID_PREVENT_DELETION_VALUE=27;
	public static int UNAUTHORIZED_ATTRIBUTE_SPECIFIED=28;
	public static int IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES=29;
	public static int O365_LICENSE_ERROR=30;
	public static int EXCEP_IN_READING_WD=31;
	public static int NO_NEW_RECORDS_WD=32;
	public static int KEYLDAPS_AS_RO_EXCEPTION=33;
	public static int GIVEN_USERS_NOT_DELEGATED_WD=34;
	public static int INVALID_PREVENT_DELETION_VALUE_CONFIG=35;
	public static int UNAUTHORIZED_ATTRIBUTE_SPECIFIED_CONFIG=36;
	public static int IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES_CONFIG=37;
	public static int READ_ONLY_ATTRIB_UPDATED_CONFIG=38;
	public static int UNAUTHORIZED_OBJECT_DN_SPECIFIED_DB=39;
	public static int MANDATORY_ATTRIB_UPDATED=40;
	public static int MANDATORY_ATTRIB_UPDATED_CONFIG=41;
	public static int NO_NEW_RECORDS_ZP=42;
	public static int EXCEP_IN_READING_ZP=43;
	public static int GIVEN_USERS_NOT_DELEGATED_ZP=44;
	public static int VALUE_HEADER_MISMATCH=45;
	public static int NO_VALID_INPUT_IN_COFIG=46;
	public static int GIVEN_USERS_NOT_DELEGATED_DB=47;
	public static int CONFIG_MAPPING_MISSING=48;
	public static int DUPLICATE_ADD_REMOVE_MEMBEROF=49;
	public static int SQL_EXCEPTION_GENERIC=50;
	public static int WORKDAY_EXCEPTION_GENERIC=51;
	public static int ZPEOPLE_EXCEPTION_GENERIC=52;
	public static int READ_ONLY_ATTRIBUTE_IN_CSV=53;
	public static int MANDATORY_ATTRIB_MISSING_IN_CSV=54;
	public static int MANDATORY_ATTRIB_MISSING=55;
	public static int VALUE_NOT_FOUND_IN_AD=56;
	public static int ALL_VALUES_NOT_FOUND_IN_AD=57;
	public static int GIVEN_USERS_NOT_DELEGATED_UP=58;
	public static int EXCEP_IN_READING_UP=59;
	public static int BAMBOOHR_EXCEPTION_GENERIC=60;
	public static int NO_NEW_RECORDS_BAMBOOHR=61;
	public static int GIVEN_USERS_NOT_DELEGATED_BAMBOOHR=62;
	public static int EXCEP_IN_READING_BAMBOOHR=63;
	public static int NO_NEW_RECORDS_DB_MSSQL=64;
	public static int NO_NEW_RECORDS_DB_ORACLE=65;
	public static int ULTIPRO_EXCEPTION_GENERIC=66;
	public static int NO_NEW_RECORDS_UP=67;
	public static int DUPLICATE_ROWS_FOUND_IN_DATASOURCE=68;
	public static int REQUIRED_JARS_NOT_IMPORTED_FOR_ALWAYS_ENCRYPTED_SQL_SERVER=69;
	public static int GENERIC_DB_ERROR_CODE = 70;
	public static final int ALL_OBJECTS_PROCESSED_OR_PROCESSING = 87;
	public static final int SOME_OBJECTS_PROCESSED_OR_PROCESSING = 71;
	public static int INVALID_MFA_ENABLED_VALUE=72;
	public static int NAMING_CONVERSION_ERROR_FOR_EXTERNAL_SOURCE=73;
	public static int VALUE_NOT_UNIQUE=80;
	public static final int DATASOURCE_INTEGRATION_NOT_ENABLED = 74;
	public static int NO_NEW_RECORDS_CUSTOMHR=75;
	public static int GIVEN_USERS_NOT_DELEGATED_CUSTOMHR=81;
	public static int NO_NEW_RECORDS_CUSTOMHR_WITH_EXCEPTION=77;
	public static int PK_ID_ERROR_CUSTOMHR=78;
	public static int MATCH_ATTR_HAS_NULL_CUSTOMHR=79;
	public static final int NTFS_HEADERS_MISMATCH = 84;
	public static final int INVALID_CSV_DATA = 85;
	public static final int EXCEP_IN_POST_EXECUTION_UPDATE = 76;
	public static int INSUFFICIENT_DETAILS_FOR_GUID_FOR_EXTERNAL_SOURCE=82;
	public static int KEYLDAPNAME_NOT_SPECIFIED_DB_FOR_GROUP=83;
	public static int RESPONSE_PARAM_PATH_NOT_FOUND=84;
	public static int MESSAGEBODY_PARAM_PATH_NOT_FOUND=86;
	public static int ACCOUNT_EXPIRES_INVALID_DATA=88;
	public static int CSV_ERROR_OCCURRED = 89;
	public static int INVALID_DN_FORMAT=93;
	public static int DUPLICATE_HEADERS=91;
	public static int DUPLICATE_ENTRIES_FOUND=94;
	public static int CUSTOM_REPORT_NOT_AUTHORIZED = 95;
	public static int AUTO_POLICY_NOT_AUTHORIZED = 96;
	public static int EMPTY_HEADER = 90;
	public static int DN_NAME_FIELD_ERR=92;
	
	
	
	/**
	 * Keys for the kind of change to fetch (added, modified, deleted, disabled, enabled, unlocked,
	 * retrieved); callers match on this exact text.
	 */
	public static String GET_ADDED="getNewlyAdded";
	public static String GET_MODIFIED="getModified";
	public static String GET_DELETED="getDeleted";
	public static String GET_DISABLED="getDisabled";
	public static String GET_ENABLED="getEnabled";
	public static String GET_UNLOCKED="getUnlocked";
	public static String GET_RETRIEVED="getRetrieved";
	
	/**
	 * Update modes 0 to 2: replace the value, increase it, or append to it.
	 */
	public static int REPLACE_WITH=0;
	public static int INCREASE_BY=1;
	public static int APPEND=2;
	
	/**
	 * Field-kind codes: ENDPOINT_FIELD is 0 even though it is declared last, PARAMETER_FIELD is 1
	 * and HEADER_FIELD is 2.
	 */
	public static int PARAMETER_FIELD=1;
	public static int HEADER_FIELD=2;
	public static int ENDPOINT_FIELD=0;
	
	/**
	 * Source-type names. Their case varies (zPeople, bambooHR, integratedCSV), so equality checks
	 * must use this exact text.
	 */
	public static final String WORKDAY = "workday";
	public static final String MSSQL = "mssql";
	public static final String ORACLE = "oracle";
	public static final String ZPEOPLE = "zPeople";
	public static final String ULTIPRO = "ultipro";
	public static final String BAMBOOHR = "bambooHR";
	public static final String CSV = "csv";
	public static final String INTEGRATED_CSV = "integratedCSV";
	/**
	 * These lists repeat the source names as literals rather than referring to the constants
	 * above, so renaming a constant needs the same edit here. EXTERNAL_DB_SOURCES holds the two
	 * database entries of EXTERNAL_SOURCES, and neither list contains csv or integratedCSV.
	 */
	public static final ArrayList EXTERNAL_SOURCES = new ArrayList(Arrays.asList("oracle", "mssql", "workday", "zPeople", "ultipro", "bambooHR"));
	public static final ArrayList EXTERNAL_DB_SOURCES = new ArrayList(Arrays.asList("oracle", "mssql"));
	
	/**
	 * Both lists have four entries that line up by position: index 0 holds sAMAccountName and
	 * SAM_ACCOUNT_NAME, and index 3 holds employeeID and EMPLOYEE_ID. If callers pair them by
	 * index, editing one list needs the same edit in the other.
	 */
	public static final ArrayList USERS_UNIQUE_LDAP = new ArrayList(Arrays.asList("sAMAccountName", "userPrincipalName", "mail", "employeeID"));
	public static final ArrayList USERS_UNIQUE_DB_COLUMN = new ArrayList(Arrays.asList("SAM_ACCOUNT_NAME","LOGON_NAME", "EMAIL_ADDRESS", "EMPLOYEE_ID"));
	
	/**
	 * Two entries each, paired by position: name with FULL_NAME, and mail with EMAIL_ADDRESS.
	 */
	public static final ArrayList GROUP_UNIQUE_LDAP = new ArrayList(Arrays.asList("name", "mail"));
	public static final ArrayList GROUP_UNIQUE_DB_COLUMN = new ArrayList(Arrays.asList("FULL_NAME", "EMAIL_ADDRESS"));

	public static final Long SAM_ACCOUNT_NAME_FIELD_ID = 2005L;
	public static final Long USER_PRINCIPLE_NAME_FIELD_ID = 2004L;
	public static final Long EMAIL_FIELD_ID = 2012L;
	public static int NO_NEW_RECORDS_INTEGRATED_CSV=97;
	public static int INTEGRATED_CSV_EXCEPTION_GENERIC=98;
	public static int INTEGRATED_CSV_MAPPED_HEADERS_MISSING_IN_CSV=99;
	/**
	 * Double-brace initialization builds an anonymous HashMap subclass and fills it at class load.
	 * Keys are upper case, unlike the source names above, so a lookup with workday misses while
	 * WORKDAY returns 1. Several keys share a value; for example, ORACLE and MSSQL both map to 7.
	 * An unlisted key returns null from get, and unboxing that null into an int throws
	 * NullPointerException.
	 */
	public static final HashMap<String ,Integer> EXTERNAL_APPS_INTEGRATION_TYPE = new HashMap<String ,Integer>(){
		{
			put("ULTIPRO", 1);
			put("ZPEOPLE", 1);
			put("WORKDAY", 1);
            put("BAMBOOHR", 1);
            put("CUSTOMHR", 2);
            put("INTEGRATEDCSV", 9);
            put("SDP", 4);
            put("SERVICENOW", 4);
            put("ZENDESK", 4);
            put("ADSSP", 4);
            put("PAM360", 4);
            put("SDPCLOUD", 4);
            put("JIRA", 4);
            put("FRESHSERVICE", 4);
            put("SYSLOG", 5);
            put("RAPID7", 5);
            put("POWERBI", 5);
            put("SPLUNK", 5);
            put("ELA", 4);
            put("REST_API", 6);
            put("ORACLE", 7);
            put("MSSQL", 7);
		}
	};
	
	/**
	 * Matching with ArrayList.contains is case-sensitive, and the case here can differ from
	 * USERS_UNIQUE_LDAP: this list has UserPrincipalName where that one has userPrincipalName.
	 */
	public static final ArrayList UNIQUE_LDAPS=new ArrayList(Arrays.asList("sAMAccountName","distinguishedName","employeeID","objectGUID","employeeNumber","name","UserPrincipalName","mail"));
	
	/**
	 * Comparison direction: 0 compares LDAP values against database values, and 1 compares in the
	 * reverse direction.
	 */
	public static final int LDAP_VS_DB=0;
	public static final int DB_VS_LDAP=1;
	/**
	 * Match-criteria codes run 1 to 13 with no gaps: equality, text and emptiness tests first,
	 * then LIKE and NOT CONTAINS, then the four numeric comparisons.
	 */
	public static final int MATCH_CRITERIA_EQUAL = 1;
	public static final int MATCH_CRITERIA_CONTAINS = 2;
	public static final int MATCH_CRITERIA_NOT_EQUAL = 3;
	public static final int MATCH_CRITERIA_IS_EMPTY = 4;
	public static final int MATCH_CRITERIA_NOT_EMPTY = 5;
	public static final int MATCH_CRITERIA_STARTS_WITH = 6;
	public static final int MATCH_CRITERIA_ENDS_WITH = 7;
	public static final int MATCH_CRITERIA_LIKE = 8;
	public static final int MATCH_CRITERIA_NOT_CONTAINS = 9;
	public static final int MATCH_CRITERIA_LESS_THAN = 10;
	public static final int MATCH_CRITERIA_LESS_EQUAL = 11;
	public static final int MATCH_CRITERIA_GREATER_THAN = 12;
	public static final int MATCH_CRITERIA_GREATER_EQUAL = 13;
	/**
	 * Attribute-id range from 17001 up to 18000; the end bound is declared before the start.
	 */
	public static final int M365_ATTRIBUTES_RANGE_END = 18000;
	public static final int M365_ATTRIBUTES_RANGE_START = 17001;
	public static final String MODULE_ORCHESTRATION = "ORCHESTRATION";
	
	
}
