/*
 * Holds report and action ID constants for the reporting module, plus static helpers that look up
 * organizational units, resolve object GUIDs, and turn IDs, day ranges and permission strings into
 * resource-bundle keys or display text. getOUCount and getOUList build the same criteria: domain,
 * IS_DELETED, an optional name pattern and getOUCriteria's DN filter. Because of that, a count and
 * a page of OUs describe the same rows. getOUDetails reads the OU table first and only on a miss
 * fetches the OU from the directory through ADHandler, storing it with addDBWithOUDetails.
 * getObjectGUID follows the same database-then-directory order. The database and directory helpers
 * catch their own exceptions and return an empty or default value instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Every member is static, so the class keeps no per-call state of its own. Its public non-final
 * fields can still be reassigned by any caller, and that changes the behaviour of every later call
 * that reads them.
 */
public class ReportsUtil {	

	/**
	 * Table name that getOUCount, getOUList and getOUCriteria query through this field.
	 * getOUDetails, addDBWithOUDetails and the sort column in getOUList spell the same table name
	 * as a literal instead.
	 */
	public static String OU_TABLE_NAME = "ADSMOUDetails";
	
	public static String ADSM_ATTRIBUTE_DETAILS = "ADSMAttributeDetails";
	
	public static final Integer PASSWORD_EXPIRY_DATE_ATTRIB_ID = 1150;
	public static final Integer LOGON_HOURS_ATTRIB_ID = 1037;
	
	/**
	 * Management report IDs; getRequestReportId returns many of these for request action IDs. Some
	 * names are aliases with the same value (1026 for both delete-user constants, 1019 for both
	 * reset-password constants), so a returned ID does not say which name produced it.
	 */
	public static Integer MOVE_USER_MGMT_REPORT_ID = 1007;
	public static Integer PROFILE_USER_MGMT_REPORT_ID = 1024;
	public static Integer CREATE_MAIL_BOX_REPORT_ID = 1013;
	public static Integer DELETE_USER_MGMT_REPORT_ID = 1026;
	public static Integer ENABLE_DISABLE_USER_MGMT_REPORT_ID = 1002;
	public static Integer RESET_PASSWORD_USER_MGMT_REPORT_ID = 1019;
	public static Integer MODIFY_GROUP_USER_MGMT_REPORT_ID = 1006;
	public static Integer UNLOCK_USER_USER_MGMT_REPORT_ID = 1021;
	public static Integer DISABLE_DELETE_MAILBOX_REPORT_ID = 1030;
	public static Integer ENABLE_DISABLE_LYNC_USER_REPORT_ID = 1034;
	public static Integer MODIFY_USER_ATTRIBUTES = 6006;
	public static Integer GROUP_ORG_ATTR_MGMT_REPORT_ID = 4004;
	public static Integer MODIFY_USER_PROFILE_ATTRIBUTES_REPORT_ID = 1005;
	public static Integer MOVE_GROUP_MGMT_REPORT_ID = 4005;
	public static Integer DELETE_GROUP_MGMT_REPORT_ID = 4003;
	public static Integer RESTORE_DELETED_USER_REPORT_ID = 1032;
	public static Integer MODIFY_BULK_PHOTOS_REPORT_ID = 1038;
	public static Integer HIDE_FROM_EXCH_ADDR_LIST_USER_MGTM_REPORT_ID = 1011;
	public static Integer AUTO_REPLY_USER_MGTM_REPORT_ID = 1050;
	public static Integer MOVE_COMPUTER_MGMT_REPORT_ID = 2003;
	public static Integer ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID = 2004;
	public static Integer DELETE_COMPUTER_MGMT_REPORT_ID = 2005;
	public static Integer RESTORE_DELETED_COMPUTER_REPORT_ID = 2007;
	public static Integer RESET_COMPUTER_MGMT_REPORT_ID = 2013;
	public static Integer MODIFY_COMPUTERS_CUSTOM_ATTRIBUTE_REPORT_ID = 2014;
	public static Integer MODIFY_COMPUTERS_GENERAL_ATTRIBUTE_REPORT_ID = 2002;
	public static Integer DELETE_CONTACT_MGMT_REPORT_ID = 3006;
	public static Integer MOVE_CONTACT_MGMT_REPORT_ID = 3013;
	public static Integer MODIFY_GROUP_CONTACT_MGMT_REPORT_ID = 3014;
	public static Integer RESTORE_DELETED_CONTACT_REPORT_ID = 3015;
	public static Integer SINGLE_USER_CREATION_REPORT_ID = 6001;
	public static Integer BULK_USER_CREATION_REPORT_ID = 6002;
	public static Integer BULK_USER_MODIFICATION_REPORT_ID = 6002;
	public static Integer O365_LICENSE_MGMT_REPORT_ID = 8052;
	public static Integer MODIFY_ADDRESS_ORGANIZATION_REPORT_ID = 1003;
	public static Integer MODIFY_BULK_USER_REPORT_ID = 6009;
	public static Integer MODIFY_BULK_USERS_TEMPLATE_REPORT_ID = 6103;
	public static Integer SINGLE_USER_MODIFICATION_REPORT_ID = 6008;
	public static Integer SINGLE_CONTACT_CREATION_REPORT_ID = 3009;
	public static Integer BULK_CONTACT_CREATION_REPORT_ID = 3001;
	public static Integer SINGLE_CONTACT_MODIFICATION_REPORT_ID = 3011;
	public static Integer BULK_CONTACT_MODIFICATION_REPORT_ID = 3002;
	public static Integer SINGLE_GROUP_CREATION_REPORT_ID = 4001;
	public static Integer SINGLE_GROUP_MODIFICATION_REPORT_ID = 4002;
	public static Integer BULK_GROUP_CREATION_REPORT_ID = 4007;
	public static Integer BULK_GROUP_MODIFICATION_REPORT_ID = 4008;
	public static Integer SINGLE_DL_GROUP_MODIFICATION_REPORT_ID = 4101;
	public static Integer SINGLE_COMPUTER_CREATION_REPORT_ID = 2010;
	public static Integer SINGLE_COMPUTER_MODIFICATION_REPORT_ID = 3000;
	public static Integer BULK_COMPUTER_CREATION_REPORT_ID = 5007;
	public static Integer BULK_COMPUTER_MODIFICATION_REPORT_ID = 5008;
	public static Integer SINGLE_OU_CREATION_REPORT_ID = 9000;
	public static Integer BULK_OU_CREATION_REPORT_ID = 9001;
	public static Integer SINGLE_OU_MODIFICATION_REPORT_ID = 9008;
	public static Integer BULK_OU_MODIFICATION_REPORT_ID = 9005;
	public static Integer DELETE_OU_MGMT_REPORT_ID = 9006;
	public static Integer SINGLE_SMB_CREATION_REPORT_ID = 10000;
	public static Integer BULK_SMB_CREATION_REPORT_ID = 10015;
	public static Integer SINGLE_SMB_MODIFICATION_REPORT_ID = 10002;
	public static Integer SINGLE_LINKED_CREATION_REPORT_ID = 10013;
	public static Integer DELETE_USER_REPORT_ID =1026;
	public static Integer RESET_PASSWORD_REPORT_ID =1019;
	public static Integer RESTORE_DELETED_USERS = 1032;
	public static Integer RESTORE_DELETED_CONTACTS = 3015;
	public static Integer RESTORE_DELETED_GROUPS = 4013;
	public static Integer SSP_WF_APPROVAL_PASSWORD_REPORT_ID = 8004;
	public static Integer SSP_WF_APPROVAL_UNLOCK_USER_REPORT_ID = 8005;
	public static Integer BULK_PERMISSION_MODIFICATION_REPORT_ID = 8006;
	
	public static int SELECTED_OUS_DIV_LIST_LIMIT = 10;
	public static int REPORT_RESULT_COLUMN_VALUE_SPLIT_SIZE = 40;
	
        /**
         * Built-in report IDs compared as plain int values; getMandatoryAttrList tests some of the
         * same numbers (1, 5, 201, 213) directly as literals.
         */
        public static final int INACTIVE_USERS_REPORT                  = 1;
        public static final int RECENTLY_ACCOUNT_EXPIRED_USERS_REPORT  = 6;
        public static final int SOON_TO_EXPIRE_USERS_REPORT            = 7;
        public static final int RECENTLY_LOGGED_ON_USERS_REPORT        = 9;
        public static final int RECENTLY_CREATED_USERS_REPORT          = 12;
        public static final int RECENTLY_MODIFIED_USERS_REPORT         = 13;
        public static final int ALL_USERS_REPORT                       = 15;
        public static final int RECENTLY_DELETED_USERS_REPORT          = 21;
        public static final int WORKSTATIONS_COMPUTER_REPORT           = 202;
        public static final int SOON_TO_EXPIRE_PWD_REPORT              = 14;
        public static final int RECENTLY_BAD_LOGGED_ON_USERS_REPORT    = 24;
        public static final int PASSWORD_CHANGED_USERS_REPORT          = 25;
        public static final int PASSOWORD_UNCHANGED_USERS_REPORT       = 26;
        public static final int USERS_WITH_EMAIL_PROXY_ENABLED_REPORT  = 420;
        public static final int PASSWORD_EXPIRED_USERS_REPORT          = 5;
        public static final int LYNC_DISABLED_USERS_REPORT             = 42;
        public static final int DETAILED_GROUP_MEMBERS_REPORT          = 40;
        public static final int TOP_N_BIG_GROUP_REPORT                 = 105;
        public static final int RECENTLY_CREATED_GROUPS_REPORT         = 111;
        public static final int RECENTLY_MODIFIED_GROUPS_REPORT        = 113;
        public static final int RECENTLY_DELETED_GROUPS_REPORT         = 112;
        public static final int GROUPS_WITH_EMAIL_PROXY_ENABLED_REPORT = 421;
        public static final int DYNAMIC_DISTRIBUTION_GROUPS_REPORT     = 431;
        public static final int RECENTLY_DELETED_CONTACTS_REPORT       = 903;
        public static final int RECENTLY_MODIFIED_CONTACTS_REPORT      = 904;
        public static final int RECENTLY_CREATED_CONTACTS_REPORT       = 905;
        public static final int INACTIVE_COMPUTERS_REPORT              = 201;
        public static final int ACTIVE_COMPUTERS_REPORT                = 213;
        public static final int RECENTLY_MODIFIED_COMPUTER_REPORT      = 207;
        public static final int RECENTLY_CREATED_COMPUTER_REPORT       = 211;
        public static final int RECENTLY_DELETED_COMPUTER_REPORT       = 212;
        public static final int REPLICAITON_REPORT                     = 440;
        public static final int RECENTLY_CREATED_GPO_REPORT            = 504;
        public static final int RECENTLY_MODIFIED_GPO_REPORT           = 505;
        public static final int FREQUENTLY_MODIFIED_GPO_REPORT         = 514;
        public static final int FREQUENTLY_MODIFIED_COMP_SETTINGS_GPO_REPORT = 515;
        public static final int FREQUENTLY_MODIFIED_USER_SETTINGS_GPO_REPORT = 516;
    	public static final int ALL_GROUPS_REPORT                            = 109;
        public static final int RECENTLY_CREATED_OU_REPORT                   = 702;
        public static final int RECENTLY_MODIFIED_OU_REPORT                  = 703;
        public static final int AUDIT_REPORT_ID                              = 7003;
        public static final int ADMIN_AUDIT_REPORT                           = 7004;
        public static final int ANOMALY_REPORT_ID                            = 7008;
        public static final int USER_LOGON_SCRIPT_REPORT                     = 31;

        /**
         * Microsoft 365 report IDs. getRequestReportId returns literal values equal to several of
         * them (46, 47, 48, 65, 8058, 8062), so renumbering one here does not change that method.
         */
        public static final int O365_GROUP_MEMBERS_REPORT = 47;
        public static final int O365_GROUP_MEMBERS_REPORT_CONSTANT = 73;
        public static final int O365_ALL_GROUPS_REPORT = 48;
        public static final int O365_SECURITY_GROUPS_REPORT = 49;
        public static final int O365_DISTRIBUTION_GROUPS_REPORT = 50;
        public static final int O365_ALL_USERS_REPORT = 46;
	public static final int O365_ALL_USERS_REPORT_CONSTANT = 72;
        public static final int O365_LICENSE_DETAILS_REPORT = 43;
        public static final int O365_LICENSED_USERS_REPORT = 44;
        public static final int O365_UNLICENSED_USERS_REPORT = 45;
        public static final int O365_INACTIVE_USERS_REPORT = 53;
        public static final int O365_INACTIVE_AZUREAD_USERS_REPORT = 78;
        public static final int O365_NVRLOGGEDON_USERS_REPORT = 62; 
        public static final int O365_LASTLOGON_REPORT = 70;
	public static final int O365_ACTIVESYNC_REPORT = 63;
	public static final int O365_SHARED_MAILBOX_REPORT = 64;
	public static final int O365_LITIGATION_HOLD_REPORT = 65;
        public static final int O365_LITIGATION_HOLD_REPORT_CONSTANT = 74;
        public static final int O365_HIDE_UNHIDE_FROM_ADDRESSLIST_REPORT = 8058;
        public static final int O365_HIDE_UNHIDE_FROM_ADDRESSLIST_REPORT_CONSTANT = 75;
        public static final int O365_INPLACE_ARCHIVE_MGMT_REPORT_ID = 8062;
        public static final int O365_INPLACE_ARCHIVE_MGMT_REPORT_CONSTANT = 76;
	public static final int CSV_REPORT_ID = 54;
	public static int PERMISSION_FOR_FOLDER_REPORT_ID = 957;
	
	public static final int MAILBOX_AUTOREPLY_REPORT_ID = 12030;
	public static int AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID = 302;

        public static final Long ADD_TO_GROUP_USER_MENU_ID = 18l;
        public static final Long ADD_TO_GROUP_COMPUTER_MENU_ID = 20l;
        public static final Long ADD_TO_GROUP_GROUP_MENU_ID = 44l;
        /**
         * Key column names for directory-backed tables and Microsoft 365 tables. getObjectGUID
         * selects OBJECT_GUID by its literal name rather than through this field.
         */
        public static  String TABLE_KEY = "OBJECT_GUID";
        public static  String O365_TABLE_KEY = "OBJECT_ID";

	public static final int GAPPS_ALL_USERS_REPORT = 55;   
	public static final int GAPPS_ACTIVE_USERS_REPORT = 56;
        public static final int GAPPS_SUSPENDED_USERS_REPORT = 57;
        public static final int GAPPS_DELETED_USERS_REPORT = 68; 

        /**
         * Active Directory groupType bit flags that are combined with OR. The security flag is the
         * int sign bit, so a global security group is 2 | 0x80000000, which is -2147483646 as an
         * int.
         */
        public static final int ADS_GROUP_TYPE_GLOBAL_GROUP	= 2;
        public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 4;
        public static final int ADS_GROUP_TYPE_LOCAL_GROUP	= 4;
        public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 8;
        public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;

        public static final Long MOVE_GROUP_MENU_ID = 15L;
        public static final Long MOVE_USER_MENU_ID = 16L;
        public static final Long MOVE_COMPUTER_MENU_ID = 17L;
        public static final Long REMOVE_FROM_GROUP_USER_MENU_ID = 19L;
        public static final Long REMOVE_FROM_GROUP_COMPUTER_MENU_ID = 21L;

	public static final Long RESULTVIEW_FROM_RVCFLOW_PAGE_SCRIPTCONFIG_ID = 1L;
	public static final Long REPORT_RESULTVIEW_NORMALFLOW_PAGE_SCRIPTCONFIG_ID = 2L;
	public static final Long LAYOUT_LIST_PAGE_SCRIPTCONFIG_ID = 3L;
	public static final Long DELEGATION_AUDIT_PAGE_SCRIPTCONFIG_ID = 5L ;
	public static final Long HDT_REPORT_PAGE_SCRIPTCONFIG_ID = 7L;
	public static final Long HDT_AUDIT_REPORT_PAGE_SCRIPTCONFIG_ID = 77L;
	public static final Long WFRULES_LIST_PAGE_SCRIPTCONFIG_ID = 11L;
	public static final Long WF_BUSINESS_RULES_LIST_PAGE_SCRIPTCONFIG_ID = 12L;

	public static final Long RESULTVIEW_FROM_RVCFLOW_OUTPUTFILTER_SCRIPTCONFIG_ID = 1L;
	public static final Long REPORT_RESULTVIEW_NORMALFLOW_OUTPUTFILTERS_SCRIPTCONFIG_ID = 2L;
	
	public static Integer MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID = 2001;
	public static final Integer MODIFY_FOLDER_PERMISSIONS_REPORT_ID = 8001;
	public static final Integer REMOVE_FOLDER_PERMISSIONS_REPORT_ID = 8002;
	public static final Integer MODIFY_SHARE_PERMISSIONS_REPORT_ID = 8003;
	public static final Integer REMOVE_SHARE_PERMISSIONS_REPORT_ID = 8004;
	public static final Integer ACC_USER_NTFS_PERMISSION_REPORT_ID = 8007;
	public static final Integer ACC_GROUP_NTFS_PERMISSION_REPORT_ID = 8008;

        public static final Integer REMOVE_ACC_M365_USER_OBJECT_GROUP_MEMBERSHIP_REPORT_ID = 8025;
        public static final Integer REMOVE_ACC_M365_GROUP_OBJECT_GROUP_MEMBERSHIP_REPORT_ID = 8026;
        public static final Integer REMOVE_ACC_M365_USER_ROLE_ASSIGNMENT_REPORT_ID = 8027;
        public static final Integer REMOVE_ACC_M365_GROUP_ROLE_ASSIGNMENT_REPORT_ID = 8028;
        public static final Integer REMOVE_ACC_M365_USER_APP_ASSIGNMENT_REPORT_ID = 8029;
        public static final Integer REMOVE_ACC_M365_GROUP_APP_ASSIGNMENT_REPORT_ID = 8030;

	public static final int AD_IAM_APP_ID = 1;
	public static final int O365_IAM_APP_ID = 3;
	public static final int GAPPS_IAM_APP_ID = 2;
	public static final int O365_IMMUTABLE_ID_REFRESH_REPORT = 66;

	public static final Integer MODIFY_FOLDER_PERMISSIONS_IN_AUTOMATION = 8010;
	public static final Integer CSV_MODIFY_FOLDER_PERMISSIONS_IN_AUTOMATION  = 8011;
	public static final int O365_DISABLE_DELETE_REMOTE_MAILBOX_REPORT = 8056;

    public static final Integer USERS_NOT_IN_GROUP_ID = 38;

	public static final Integer M365_BLOCK_USER = 12001;
	public static final Integer SET_MAILBOX_RIGHTS = 1029;
	public static final Integer CUSTOM_SCRIPT = 12011;
	public static final Integer CUSTOM_SCRIPT_GROUP = 12025;
	public static final Integer REVOKE_O365_SESSIONS = 12012;
    public static final Integer REVOKE_O365_LICENSE = 12013;
	public static final Integer RESET_O365_PASSWORD = 12014;
	public static final Integer RESET_GSUITE_PASSWORD = 12015;
	public static final Integer REMOVE_FROM_ALL_O365_GROUPS = 12016;
	public static final Integer REMOVE_FROM_ALL_GROUPS = 12017;
	public static final Integer REMOVE_GROUP_FROM_ALL_GROUPS = 12028;
	public static final Integer REMOVE_INBOX_RULES = 12018;
	public static final Integer REMOVE_FROM_ALL_MS_TEAMS = 12019;
	public static final Integer REMOVE_EMU_ADDRESS = 12020;
	public static final Integer M35_MAILBOX_CONVERSION = 12002;
	public static final Integer LYNC_DELETE_ACCOUNT = 12003;
	public static final Integer GSUITE_DELETE_ACCOUNT = 12004;
	public static final Integer M365_DELETE_ACCOUNT = 12021;
	public static final Integer MOVE_DELETE_TS_HOMEFOLDER = 1039;
	public static final Integer DELETE_USER_PROFILE = 12005;
	public static final Integer DELETE_USER_TS_PROFILE = 12006;
	public static final Integer ORCHESTRATION_MANAGEMENT = 12099;
	public static final Integer MOVE_USER_PROFILE = 12026;
	public static final Integer GSUITE_DISABLE_ACCOUNT = 12007;
	public static final Integer O365_LITIGATION_HOLD = 12008;
	public static final Integer EXPORT_MAILBOX_EXCHANGE = 12009;
	public static final Integer EXCH_HIDE_FROM_ADDR_LIST = 12010;
	public static final Integer M365EXCH_HIDE_FROM_ADDR_LIST = 75;
	public static final Integer M365EXCH_UNHIDE_FROM_ADDR_LIST = 77;
	public static final Integer MODIFY_USER_BY_TEMPLATE = 6102;
	public static final Integer MODIFY_USER_BY_CSV = 12024;
	public static final Integer PREVENT_OBJECT_FROM_ACCIDENTAL_DELETION = 12022;
	public static final Integer PREVENT_OBJECT_FROM_ACCIDENTAL_DELETION_GROUP = 12027;
	public static final Integer REMOVE_DIRECT_REPORTS = 12023;

	/**
	 * Report IDs that support a grouped result view. SECURITYACES_SYNC_REPORTS below holds four of
	 * these same IDs (302, 303, 952, 953).
	 */
	public static Integer[] GROUPBY_VIEW_SUPPORTED_REPORTIDS = {
		951, //Folder permissions
		957, //Accessible folders
		801, //Share Permission
		803, //Accessible Shares
		954, //Shares for ActiveDirectory objects
		958, //Accesible Share for Active Directory objects
		302, //Accessible AD objects
		303, //Permissionns on AD objects
		952, //Folder permissions for ActiveDirectory objects
		953 //Accesible folder for Active Directory object
	    };
	
	public static Integer[] SECURITYACES_SYNC_REPORTS = {
			302, //Accessible AD objects
			303, //Permissionns on AD objects
			952, //Folder permissions for ActiveDirectory objects
			953 //Accesible folder for Active Directory object
		    };
	
	/**
	 * Every ID in o365Userreports also appears in o365reports; o365GroupReports holds the three
	 * group-list report IDs 48, 50 and 49.
	 */
	public static Integer[] o365Userreports = { 46, 44, 45, 53, 78};
	public static Integer[] o365reports = { 46 , 44 , 45, 53, 47, 65, 8058, 78 };
	public static Integer[] o365GroupReports = { 48,50,49 };

	/**
	 * Export layout names that getExportDataViewDescription maps to resource-bundle keys.
	 */
	public static final String SEPARATE_FILES = "SEPARATE_FILES";
	public static final String SINGLE_FILE = "SINGLE_FILE";
	public static final String SINGLE_FILE_BY_GROUPING = "SINGLE_FILE_BY_GROUPING";
	public static final int SEARCH_PERMISSIONS_REPORT = 6052;
	
	/**
	 * Matches view against the three export constants without regard to case and returns the
	 * matching resource key. An unknown view yields an empty string, and a null view throws
	 * NullPointerException.
	 */
	public static String getExportDataViewDescription(String view) {
		String description = "";
		if(view.equalsIgnoreCase(SEPARATE_FILES)) {
			description = "admp.reports.advanced_members.export_to_separate_files";
		}
		else if(view.equalsIgnoreCase(SINGLE_FILE)) {
			description = "admp.reports.advanced_members.export_to_single_file";
		}
		else if(view.equalsIgnoreCase(SINGLE_FILE_BY_GROUPING)) {
			description = "admp.report.advanced_members.export_to_single_file_grouping";
		}
		return description;
	}
	
	/**
	 * Maps a base table name, compared exactly and case-sensitively, to a one-element list of
	 * report-type names. An unrecognised table gives an empty list rather than null.
	 */
	public static ArrayList<String> getReportTypes(String baseTableName) {
		ArrayList<String> reportTypes = new ArrayList<String>();
		if (baseTableName.equals("ADSMUserGeneralDetails")) {
			reportTypes.add("USER_REPORTS");
		} else if (baseTableName.equals("ADSMComputerGeneralDetails")) {
			reportTypes.add("COMPUTER_REPORTS");
		} else if(baseTableName.equals("ADSMGroupGeneralDetails")) {
			reportTypes.add("GROUP_REPORTS");
		} else if(baseTableName.equals("ADSMContactGeneralDetails")) {
			reportTypes.add("CONTACT_REPORTS");
		}else if(baseTableName.equals("ADSMOUDetails")) {
			reportTypes.add("OU_REPORTS");
		}
		return reportTypes;
	}
	
	/**
	 * Counts OU rows for a domain using the same criteria as getOUList, so callers can pair the
	 * two for paging. searchPattern is optional, and a null or empty ous list adds no DN filter.
	 * Any failure is printed and yields 0, which is indistinguishable from no matching OU.
	 */
	public static int getOUCount(String searchPattern,String domainName, ArrayList ous) {
		int ouCount = 0 ;	
		try {
			Criteria criteria = new Criteria(Column.getColumn(OU_TABLE_NAME,"DOMAIN_NAME"),domainName,0);
			criteria = criteria.and(new Criteria(Column.getColumn(OU_TABLE_NAME,"IS_DELETED"),1,0));
			if(searchPattern !=null) {
				criteria = criteria.and(new Criteria(Column.getColumn(OU_TABLE_NAME,"NAME"),searchPattern,2,false));
			}
			Criteria c = getOUCriteria(ous);
			if(c!=null) {
				criteria = criteria.and(c);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(OU_TABLE_NAME,criteria);
			ouCount = dataObject.size(OU_TABLE_NAME);
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ouCount;
	}
	
	/**
	 * Returns one Properties per matching OU row, holding NAME, DISTINGUISHED_NAME and the FQDN
	 * location from ReportAttributeHandler. startIndex and numOfObjects form the Range for paging.
	 * The criteria mirror getOUCount.
	 */
	public static ArrayList getOUList(String searchPattern,String domainName,int startIndex, int numOfObjects, ArrayList ous) {
		ArrayList arrayList = new ArrayList();
		try {
			Table table = Table.getTable(OU_TABLE_NAME);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(OU_TABLE_NAME,"DOMAIN_NAME"),domainName,0);
			criteria = criteria.and(new Criteria(Column.getColumn(OU_TABLE_NAME,"IS_DELETED"),1,0));
			
			if(searchPattern !=null) {
				criteria = criteria.and(new Criteria(Column.getColumn(OU_TABLE_NAME,"NAME"),searchPattern,2,false));
			}
			
			Criteria c = getOUCriteria(ous);
			if(c!=null) {
				criteria = criteria.and(c);
			}
			query.setCriteria(criteria);		
			query.addSelectColumn(Column.getColumn(null,"*"));		
			// Rows are ordered on OBJECT_CLASS; the false flag is passed to SortColumn as its
			// ordering option.
			query.addSortColumn(new SortColumn("ADSMOUDetails","OBJECT_CLASS",false));
			
			// A startIndex of -1 disables paging and returns every matching row; any other value,
			// including 0, applies Range(startIndex, numOfObjects).
			if(startIndex != -1) {
				query.setRange(new Range(startIndex,numOfObjects));
			}
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			Iterator iterator = dataObject.getRows(OU_TABLE_NAME);
			while(iterator.hasNext()) {
				// Properties extends Hashtable, so a null NAME, DN or location makes setProperty
				// throw. The catch below then returns only the rows built before that row.
				Properties properties = new Properties();
				Row row = (Row) iterator.next();
				properties.setProperty("NAME",(String) row.get("NAME"));
				String dn = (String) row.get("DISTINGUISHED_NAME");
				properties.setProperty("DISTINGUISHED_NAME",dn);
				ReportAttributeHandler attributeHandler = ReportAttributeHandler.getInstance();
				properties.setProperty("FQDN",attributeHandler.getLocation(domainName,dn));
				arrayList.add(properties);				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}
	
	/**
	 * ORs together one DISTINGUISHED_NAME condition per OU string, each using the pattern "*" plus
	 * the OU DN with comparator code 2. Returns null when ous is null or empty, which is why
	 * callers only AND it in when it is non-null.
	 */
	private static Criteria getOUCriteria(ArrayList ous) {
		Criteria c = null;
		try {
			for(int i =0 ; ous != null && i<ous.size();i++) {
				
				String ou = (String) ous.get(i);
				// Doubles every backslash before the DN goes into the pattern. For example,
				// OU=a\,b becomes OU=a\\,b.
				ou = ou.replaceAll("\\\\","\\\\\\\\");
				
				if(c == null) {
					c = new Criteria(Column.getColumn(OU_TABLE_NAME,"DISTINGUISHED_NAME"),"*"+ou,2);
				}
				else {
					c = c.or(new Criteria(Column.getColumn(OU_TABLE_NAME,"DISTINGUISHED_NAME"),"*"+ou,2));
				}				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Lists the ancestor DNs lying strictly between distinguishedName and the naming context. For
	 * example, with context dc=corp,dc=com and DN ou=a,ou=b,dc=corp,dc=com, it returns only
	 * ou=b,dc=corp,dc=com. The DN itself and the context are never included. An empty list comes
	 * back when the DN equals the context, does not end with it, or still contains dc= before it.
	 */
	public static ArrayList getSubDNs(String defaultNamingContext, String distinguishedName) {
  	    ArrayList exactDNs = new ArrayList();
		try {
			if(distinguishedName.equalsIgnoreCase(defaultNamingContext)) {
				return exactDNs;
			}
			if(!distinguishedName.endsWith(defaultNamingContext)) {
				return exactDNs;
			}
			// Cuts the DN just before the naming context. The -1 drops the comma that joins them,
			// so the example above leaves ou=a,ou=b.
			String ouDNString = distinguishedName.substring(0,distinguishedName.indexOf(defaultNamingContext)-1);
			// This check is case-sensitive, as is the endsWith test above, so DC= in upper case is
			// not caught here.
			if(ouDNString.indexOf("dc=") != -1) {
				return exactDNs;
			}
			StringTokenizer tk = new StringTokenizer(ouDNString,",");
			int totalLength = 0;
			while (tk.hasMoreElements()) {
				String str = (String) tk.nextElement();
				// Adding 1 counts the comma the tokenizer removed, so totalLength becomes the
				// offset just past this token's comma. In the example, after ou=a it is 5, and
				// substring(5) is ou=b,dc=corp,dc=com.
				totalLength += str.length() + 1;
				if(str.charAt(str.length()-1)== '\\') { // escaped comma, still inside the same RDN
					continue;
				} else {
					String s = distinguishedName.substring(totalLength);
					// The last step of the walk reaches the naming context itself, which is
					// skipped here.
					if(!defaultNamingContext.equalsIgnoreCase(s)) {
						exactDNs.add(s);					
					}
				}
			}
		} catch(Exception e) {
			System.out.println("Error while getting Sub DN list for the DN : "+distinguishedName+" with default naming context : "+defaultNamingContext);
			e.printStackTrace();
		}
		return exactDNs;
	}
	
	/**
	 * Returns OU_NAME and DISTINGUISHED_NAME for an OU DN, preferring the stored ADSMOUDetails
	 * row. Only when no row has that exact DN does it read name, managedBy, whenCreated,
	 * whenChanged, objectGUID and description from the directory and persist them. Errors leave
	 * the returned Properties empty or partly filled.
	 */
	public static Properties getOUDetails(String domainName, String ouDNName,Long loginId) {
		Properties p = new Properties();
	   try {
		   ArrayList attrList = new ArrayList();
		   attrList.add("name");
		   attrList.add("managedBy");
		   attrList.add("whenCreated");
		   attrList.add("whenChanged");
		   attrList.add("objectGUID");
		   attrList.add("description");
		   
		   DataObject obj = CommonUtil.getPersistence().get("ADSMOUDetails",new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),ouDNName, 0));
		   if(obj.isEmpty()) {
		   		Properties ouDetails = ADHandler.getObjectProperties(domainName,loginId,ouDNName,attrList);
		   		ArrayList ouNameList = (ArrayList) ouDetails.get("name");		   	
		   		// Takes the first value of the multi-valued name attribute. A missing name list
		   		// throws, and the catch then returns p without any entries.
		   		String ouFirstName = (String) ouNameList.get(0);
		   
		   		p.put("OU_NAME",ouFirstName);
		   		p.put("DISTINGUISHED_NAME",ouDNName);
		   
		   		// Stores the directory values so that later calls for this DN are answered from
		   		// the table.
		   		addDBWithOUDetails(ouDetails,domainName,ouDNName);		   	
		   } else {		   	
		   		Row r = obj.getFirstRow("ADSMOUDetails");
		   		p.put("OU_NAME",r.get("NAME"));
		   		p.put("DISTINGUISHED_NAME",r.get("DISTINGUISHED_NAME"));		   	
		   }
	   } catch(Exception e) {
		   e.printStackTrace();
	   } 	   
	   return p;		 	
	}
	
	/**
	 * Writes or refreshes one ADSMOUDetails row from directory attribute lists, taking the first
	 * value of each attribute. objectGUID, name, whenCreated and whenChanged are required;
	 * managedBy and description are optional. Any failure, such as a missing list or a non-numeric
	 * timestamp, is printed, and nothing is written.
	 */
	private static void addDBWithOUDetails(Properties ouDetails,String domainName, String ouDNName) {
		try {
			ArrayList objectGUIDList = (ArrayList)ouDetails.get("objectGUID");
			String objectGUID = (String)objectGUIDList.get(0);
			// Looks the row up by GUID, whereas getOUDetails searched by DN. An OU whose DN
			// changed but whose GUID is already stored is therefore updated in place rather than
			// added twice.
			Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails","OBJECT_GUID"),objectGUID,0);			
			DataObject obj = CommonUtil.getPersistence().get("ADSMOUDetails",crit);
			Row row = new Row("ADSMOUDetails");
			
			row.set("DOMAIN_NAME",domainName);
			ArrayList ouNameList = (ArrayList) ouDetails.get("name");
			String ouName = (String) ouNameList.get(0);
			row.set("NAME",ouName);
			
			row.set("DISTINGUISHED_NAME",ouDNName);			
			
			Object managedByObj = ouDetails.get("managedBy");
			String managedBy = null;
			// managedBy may come back either as a single String or as a list; in the list case the
			// first entry is used, and any other type stores null.
			if(managedByObj instanceof String) {
				managedBy = (String) managedByObj ; 
			}else if(managedByObj instanceof ArrayList) {
				managedBy = (String) ((ArrayList)managedByObj).get(0);
			}
			row.set("MANAGED_BY",managedBy);			
			ArrayList whenCreatedList = (ArrayList)ouDetails.get("whenCreated");
			// Both timestamps must be numeric strings, because Long.parseLong throws
			// NumberFormatException otherwise and the whole update is abandoned.
			Long whenCreated = Long.parseLong((String) whenCreatedList.get(0));
			row.set("WHEN_CREATED",whenCreated);			
			ArrayList whenChangedList = (ArrayList)ouDetails.get("whenChanged");
			Long whenChanged = Long.parseLong((String) whenChangedList.get(0));
			row.set("WHEN_CHANGED",whenChanged);			
			row.set("OBJECT_GUID",objectGUID);			
			ArrayList descriptionList = (ArrayList)ouDetails.get("description");
			if(descriptionList != null) {
				String description = (String) descriptionList.get(0);
				row.set("DESCRIPTION",description);			
			}			
			// Adds the row when no GUID match exists; otherwise the same new Row is passed to
			// updateRow, and both paths commit through a single update call.
			if(obj.isEmpty()) {
				obj.addRow(row);			
			}else {
				obj.updateRow(row);
			}
			CommonUtil.getPersistence().update(obj);
		}catch(Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	
	/**
	 * Records where an OU's DN sits inside distinguishedName. The check only passes when
	 * distinguishedName is a proper descendant of the OU, compared case-sensitively against the
	 * lower-cased OU DN, so the caller's DN should already be lower case. indexList is kept in
	 * descending order. For example, inserting 12 into [20, 5] stops at 5, the first smaller
	 * value, and gives [20, 12, 5]. indexVsOU then maps 12 to the OU name.
	 */
	public static void fillIndexDetails(String distinguishedName,Properties ouProp,ArrayList indexList,Hashtable indexVsOU) {
		String dn = ((String) ouProp.get("DISTINGUISHED_NAME")).toLowerCase();
		String ouName = (String) ouProp.get("OU_NAME");
		if(distinguishedName.endsWith(dn) && !distinguishedName.equalsIgnoreCase(dn)) {			
			Integer ind = distinguishedName.indexOf(dn);
			int insertedIndex = indexList.size();

			for (int k=0;k<indexList.size();k++) { 
				Integer index = (Integer)indexList.get(k);
				// A value equal to an existing entry is not greater, so it is placed after it. In
				// indexVsOU the later OU name replaces the earlier one under that key.
				if(ind > index) {								
					insertedIndex = k;
					break;
				}
			}
			indexList.add(insertedIndex,ind);
			indexVsOU.put(ind,ouName);
		}
	}
	
	/**
	 * reportId is not consulted; every report gets the same no-matching-data key.
	 */
	public static String getEmptyReportResultMessage( Integer reportId ){
		String ret ="admp.reports.common.stat_msg.no_matching_data_for_input";
		return ret;
	}	
	
	/**
	 * Builds the inputs for the empty-result message, and does so only for report 54
	 * (CSV_REPORT_ID); other reports get an empty list. A single "" entry stands for too broad a
	 * criterion. Otherwise there is one formatted "current selected criteria" message per
	 * attribute name. Exceptions are swallowed and yield whatever was collected.
	 */
	public static ArrayList getEmptyMsgInputList(DataObject cvcDO,AdventNetResourceBundle rb,Integer reportId){
		ArrayList msgInputs = new ArrayList();
		try{		
			if(reportId == 54){
				ArrayList objectIdList = CVCDataUtil.getObjectIds(cvcDO);
				// More than one object ID counts as a broad criterion, so it returns a single
				// empty input. No object IDs at all falls through and returns an empty list.
				if(objectIdList.size()>1){				
					msgInputs.add("");
					return msgInputs;
				}						
				for(int i =0 ; i< objectIdList.size();i++){
					Integer objID = (Integer)objectIdList.get(i);
					Hashtable attribVsFilter = InputsUtil.getAttribVsFilterType(cvcDO,objID);	
					// Several attribute filters, or any filter whose type value is 3, also
					// collapse to the single empty input.
					if(attribVsFilter.size()>1){
					    msgInputs.add("");
						return msgInputs;
					}else if(attribVsFilter.containsValue(3)){
						msgInputs.add("");
						return msgInputs;						
					}
					Enumeration e = attribVsFilter.keys();							
					while (e.hasMoreElements()){
						String attributeName = (String) e.nextElement();
						String msg = MessageFormat.format(rb.getString("admp.reports.csv_report.text.current_selected_criteria"),attributeName);
						msgInputs.add(msg);
					}					
				}
			}
		}catch(Exception e){
		}
		return msgInputs;
	}
        /**
         * For report 54 this reads the first element of msgInputsList, so that list must be
         * non-empty. getEmptyMsgInputList can return an empty list for 54, and then this throws
         * IndexOutOfBoundsException. Any other report gets the generic no-matching-data text.
         */
        public static String getDefaultErrorMessage(Integer reportId,AdventNetResourceBundle rb,ArrayList msgInputsList){
		String ret = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
		if(reportId == 54){
			ret = MessageFormat.format(rb.getString("admp.reports.csv_report.text.no_objects_matching_criteria"),msgInputsList.get(0));
		}
		return ret;
	}
	
	/**
	 * Reports 1, 2, 3 and 5 get seven user attribute IDs. Reports 201, 203, 210 and 213 get six
	 * computer attribute IDs. Every other report gets an empty list. A null reportId throws
	 * NullPointerException on unboxing.
	 */
	public static ArrayList getMandatoryAttrList(Integer reportId){
		 ArrayList<Integer> mandatoryAttrList = new ArrayList<Integer>();
		 if(reportId != 1 && reportId != 2 && reportId != 3 && reportId != 5){
			 if(reportId == 201 || reportId == 210 || reportId == 213 || reportId == 203){
				 mandatoryAttrList.add(3017);
				 mandatoryAttrList.add(3015);
				 mandatoryAttrList.add(3001);
				 mandatoryAttrList.add(3020);
				 mandatoryAttrList.add(3018);
				 mandatoryAttrList.add(3032);
			 }
			 
	 		}else{
			    
				mandatoryAttrList.add(1145);
				mandatoryAttrList.add(1006);
				mandatoryAttrList.add(1142);
				mandatoryAttrList.add(1009);
				mandatoryAttrList.add(1004);
				mandatoryAttrList.add(1144);
				mandatoryAttrList.add(1005);
		    }

		return mandatoryAttrList;
	 }
	
	/**
	 * Translates a request action ID into the report ID under which that action is reported.
	 * Several actions share one report; for example, actions 1, 2, 10, 12 and 25 all return 1002.
	 * Any action without a case returns 0. A null argument throws NullPointerException.
	 */
	public static Integer  getRequestReportId(Long requestActionId){
		Integer reportId = 0;
		
		// Switching on intValue means a Long outside the int range is truncated before matching.
		switch(requestActionId.intValue()){
		case 10:
		case 12:
		case 1:
		case 2:
			reportId=ENABLE_DISABLE_USER_MGMT_REPORT_ID;
			break;
		case 3:
			reportId=DELETE_USER_MGMT_REPORT_ID;
			break;
		case 4:
			reportId=MOVE_USER_MGMT_REPORT_ID;
			break;
		case 5:
			reportId=UNLOCK_USER_USER_MGMT_REPORT_ID;
			break;  	
		case 6:
			reportId=RESET_PASSWORD_USER_MGMT_REPORT_ID;
			break;
		case 8:
		case 9:    		
		case 5015:
		case 5050:
			reportId=MODIFY_GROUP_USER_MGMT_REPORT_ID;
			break;
		case 11:
			reportId=DISABLE_DELETE_MAILBOX_REPORT_ID;
			break;
		case 13:
			reportId=CREATE_MAIL_BOX_REPORT_ID;
			break;
		case 14:
			reportId=MODIFY_BULK_PHOTOS_REPORT_ID;
			break;
		case 15:
			reportId=PROFILE_USER_MGMT_REPORT_ID;
			break;
		case 16:
			reportId=MODIFY_USER_PROFILE_ATTRIBUTES_REPORT_ID;
			break;
		case 17:
		case 56:
		case 57:
			reportId=ENABLE_DISABLE_LYNC_USER_REPORT_ID;
			break;
		case 18:
			reportId=AUTO_REPLY_USER_MGTM_REPORT_ID;
			break;
		case 19:
		// 46 equals O365_ALL_USERS_REPORT; the other bare literals below likewise equal constants
		// declared above, such as 47, 8058, 65, 8062, 15, 48 and 8056.
		case 20:
			reportId=46;
			break;
		case 25:
			reportId=ENABLE_DISABLE_USER_MGMT_REPORT_ID;
			break;
		case 31:	
		case 32:         
		case 37:
			reportId=ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID;
			break;   	 
		case 33:
			reportId=DELETE_COMPUTER_MGMT_REPORT_ID;
			break;
		case 34:
			reportId=MOVE_COMPUTER_MGMT_REPORT_ID;
			break;
		case 35:
		case 36:    		
			reportId=MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID;
			break;
		case 38:
			reportId=MODIFY_COMPUTERS_GENERAL_ATTRIBUTE_REPORT_ID;
			break;
		case 41:
			reportId=DELETE_GROUP_MGMT_REPORT_ID;
			break;
		case 42:
			reportId=MOVE_GROUP_MGMT_REPORT_ID;
			break;
		case 5007:
		case 5008:
		case 5009:
		case 5016:
		case 44:
		case 45:
			reportId=GROUP_ORG_ATTR_MGMT_REPORT_ID;
			break;
		case 51:
			reportId=DELETE_CONTACT_MGMT_REPORT_ID;
			break;
		case 53:
			reportId=MOVE_CONTACT_MGMT_REPORT_ID;
			break;
		case 54:
		case 55:
			reportId=MODIFY_GROUP_CONTACT_MGMT_REPORT_ID;
			break;
		case 74:
		case 75:
		case 80:
		case 81:
		case 82:
		case 91:
		case 93:
			reportId = 46;
			break;
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
			reportId = 47;
			break;
		case 66:
		case 67:
		case 68:
		case 73:
		case 77:
		case 78:
		case 79:
		case 83:
			reportId = 8058;
			break;
		case 69:
		case 70:
			reportId = 65;
			break;
		case 71:
		case 72:
		    reportId = 8062;
			break;
		case 76:
		case 89:
			reportId=15;
			break;
		case 86:
			reportId = 48;
			break;
		case 87:
			reportId = 48;
			break;
		case 92:
	    	reportId = 8056;
	    	break;
		case 4001:
			// SSP WF approval for password reset.
			reportId = SSP_WF_APPROVAL_PASSWORD_REPORT_ID;
			break;
		case 4002:
			// SSP WF approval for unlock user account.
			reportId = SSP_WF_APPROVAL_UNLOCK_USER_REPORT_ID;
			break;
		case 5001:
			// Modify ntfs permission (Access view from folder)
			reportId = MODIFY_FOLDER_PERMISSIONS_REPORT_ID;
			break;
		case 5002:
			// Remove ntfs permission (Access view from folder)
			reportId = REMOVE_FOLDER_PERMISSIONS_REPORT_ID;
			break;
		case 5005:
			//Modify NTFS Permission in automation(CSV file)(Access view file)
			reportId = CSV_MODIFY_FOLDER_PERMISSIONS_IN_AUTOMATION;
			break;
		case 5003:
		case 5004:
		case 5006:
			//Add NTFS permission in automation.
			//Remove NTFS permission in Automation.
			reportId = MODIFY_FOLDER_PERMISSIONS_IN_AUTOMATION;
			break;
		case 5017:
			reportId = ACC_USER_NTFS_PERMISSION_REPORT_ID;
			break;
		case 5018:
			reportId = ACC_GROUP_NTFS_PERMISSION_REPORT_ID;
			break;
		case 5035:
			reportId = REMOVE_ACC_M365_USER_OBJECT_GROUP_MEMBERSHIP_REPORT_ID;
			break;
		case 5036:
			reportId = REMOVE_ACC_M365_GROUP_OBJECT_GROUP_MEMBERSHIP_REPORT_ID;
			break;
		case 5037:
			reportId = REMOVE_ACC_M365_USER_ROLE_ASSIGNMENT_REPORT_ID;
			break;
		case 5038:
			reportId = REMOVE_ACC_M365_GROUP_ROLE_ASSIGNMENT_REPORT_ID;
			break;
		case 5039:
			reportId = REMOVE_ACC_M365_USER_APP_ASSIGNMENT_REPORT_ID;
			break;
		case 5040:
			reportId = REMOVE_ACC_M365_GROUP_APP_ASSIGNMENT_REPORT_ID;
			break;
		case 6001:
			reportId = ORCHESTRATION_MANAGEMENT;
			break;
		}					
		return reportId;
	}
	
	/**
	 * Expects trustees shaped as type → {SID → value}. Each SID's value is added to the result,
	 * and after those values come all the group entries ADHandler.getGroupsForUser returns for
	 * each SID, in SID order. If a SID has no entry in the returned Properties, addAll receives
	 * null and throws; the catch then returns only what was gathered before that point.
	 */
	public static ArrayList getInputDNs(JSONObject trustees, Long loginId, String domainName) {
		ArrayList inputs = new ArrayList();
		ArrayList finalInputs = new ArrayList();
		try {
			String type;
			String sid;
			ArrayList samAccountNames = new ArrayList();
			Iterator typeIt = trustees.keys();
			
			while(typeIt.hasNext()) {
				type = (String)typeIt.next();
				if(trustees.has(type)) {
					JSONObject sids = (JSONObject)trustees.get(type);
					Iterator sidsIt = sids.keys();
					while(sidsIt.hasNext()) {
						sid = (String)sidsIt.next();
						if(sids.has(sid)) {
							inputs.add(sid);
							finalInputs.add((String)sids.get(sid));
						}
					}
				}
			}
			if(!inputs.isEmpty()) {
				Properties prop = ADHandler.getGroupsForUser(domainName, loginId,inputs);
				if(!prop.isEmpty()) {
					for(int i =0; i< inputs.size(); i++) {
						ArrayList groupsList =(ArrayList) prop.get((String)inputs.get(i));
						finalInputs.addAll(groupsList);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return finalInputs;
	}

	/**
	 * Reads ACTION_ID from the first ADSMReports row with this REPORT_ID. Returns null when no row
	 * exists or the lookup fails.
	 */
	public static Long getActionId(Integer reportId){
		Long actionId = null;
		try {
			String tableName = "ADSMReports";
			Column col = new Column(tableName,"REPORT_ID");
			Criteria crit = new Criteria(col,reportId,0);
			DataObject dob = CommonUtil.getPersistence().get(tableName,crit);
			if(!dob.isEmpty()){
				Row r = dob.getFirstRow(tableName);
				actionId = (Long) r.get("ACTION_ID");		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionId;
	}
	
	/**
	 * Resolves an object's GUID, first from the database table and then, if nativeCheckNeeded,
	 * from the directory. ObjectProperties must supply keyLdapNames and keyColumnNames as parallel
	 * arrays, plus tableName and objectType. Returns null when no key attribute has a non-empty
	 * value. Returns an empty string when nothing is found or a step throws.
	 */
	public static String getObjectGUID(Properties ldapvsvalueprops,String domainName,Boolean nativeCheckNeeded, HashMap ObjectProperties){
		
		String guid = "" ;
		String[] keyLdapNames = (String[]) (ObjectProperties.get("keyLdapNames"));
		String[] keyColumnNames = (String[]) ObjectProperties.get("keyColumnNames");
		String tableName = (String) ObjectProperties.get("tableName");
		String objectType = (String) ObjectProperties.get("objectType");
		try{
			Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
			Criteria searchCrit = null;

			Object ldapName = null;
			// keyLdapNames is walked in order, so the first key attribute that has a non-empty
			// value in ldapvsvalueprops decides the search column. Its name is matched without
			// regard to case, and keyColumnNames at the same index gives the column.
			for(int i = 0;i<keyLdapNames.length;i++){
				Iterator ldapNames = ldapvsvalueprops.keySet().iterator();
				while(ldapNames.hasNext()){
					ldapName = ldapNames.next();
					if(ldapName.toString().equalsIgnoreCase(keyLdapNames[i])){
						String searchString = (String)ldapvsvalueprops.get(ldapName);
						if(searchString !=null && !searchString.equalsIgnoreCase("")){
							// this is the key column to search the table.
							searchCrit = new Criteria(Column.getColumn(tableName,keyColumnNames[i]),searchString,0,false);
							break;
						}	
					}
				}
				if(searchCrit != null){
					// we got a search criteria
					break;
				}
			}
			if(searchCrit == null){
				return null;
			}
			criteria = criteria.and(searchCrit);
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(criteria != null) {
				query.setCriteria(criteria);
			}

			query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				guid = (String)dataObj.getFirstRow(tableName).get("OBJECT_GUID");
				return guid;
			}
			else{
				// The directory filter ANDs objectClass with every attribute in ldapvsvalueprops,
				// not just the key attribute. For example, objectType user with
				// sAMAccountName=j*doe gives (&(objectClass=user)(sAMAccountName=j\2adoe)). Values
				// are escaped; objectType is inserted as given.
				if(nativeCheckNeeded){
					String searchString = "(&(objectClass="+objectType+")";
					Iterator ldapNames = ldapvsvalueprops.keySet().iterator();
				while(ldapNames.hasNext()){
					ldapName = ldapNames.next();
					String value = (String)ldapvsvalueprops.get(ldapName);
					searchString += "("+ldapName+"="+escapeLdapFilterValue(value)+")";
				}
				searchString += ")";
				// Searches from the domain's default naming context with the configured values for
				// CommonUtil.ADMIN_LOGIN_ID, requesting only objectGUID. The first result wins.
				ArrayList obj = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,CommonUtil.ADMIN_LOGIN_ID),DomainUtil.getDefaultNamingContext(domainName),new ArrayList(Arrays.asList(new String[]{"objectGUID"})),searchString);
				if(!obj.isEmpty()){
					Properties userProps = (Properties) obj.get(0);
					guid = (String)((ArrayList) userProps.get("objectGUID")).get(0);//No I18N
					return guid;
				}
				}
		}
		}catch (Exception e){
			e.printStackTrace();
		}
		return guid;
	}

	// Escapes characters that have a special meaning inside an LDAP search filter value
	private static String escapeLdapFilterValue(String value){
		// A null value is returned unchanged. Each character is handled once in a single pass, so
		// the backslashes added for one character are never escaped again; for example, a(b)*
		// becomes a\28b\29\2a.
		if(value == null){
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for(char ch : value.toCharArray()){
			switch(ch){
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Chooses the resource key for a day-range phrase. For 7 and 30, a type of After (compared
	 * without regard to case) picks the next-N-days key and anything else picks the last-N-days
	 * key. 60 and 90 ignore type. Any other day count uses the generic N-days keys. A null days
	 * throws NullPointerException from the string switch.
	 */
	public static String getCriteriaString(String days, String type){
		switch(days){
			case "7":
				return type.equalsIgnoreCase("After") ? "admp.common.matching_criteria.next_7_days" : "admp.common.matching_criteria.last_7_days";
			case "30":
				return type.equalsIgnoreCase("After") ? "admp.common.matching_criteria.next_30_days" : "admp.common.matching_criteria.last_30_days";
			case "60":
				return "admp.reports.reportinput.last_sixty_days";
			case "90":
				return "admp.reports.reportinput.last_ninety_days";
			default:
				return type.equalsIgnoreCase("After") ? "admp.common.matching_criteria.next_N_days" : "admp.common.matching_criteria.last_N_days";
		}
	}
	
	/**
	 * Builds display text from permissions given either as a list or as one comma-separated
	 * string; any other type returns an empty string. In the list branch, each entry is split on
	 * spaces and each entry is separated by ", ". When properties holds objectTypeStr, its first
	 * value is appended after a colon to each token, or replaces a token that is empty. For
	 * example, entries Read and Write with objectTypeStr user give Read:user, Write:user.
	 */
	public static String parsePermissionStr(Object permissionObject,Properties properties){
		StringBuffer permissionsBuffer = new StringBuffer();
		if(permissionObject instanceof List){
			// The cast requires an ArrayList specifically; another List implementation passes the
			// instanceof check and then throws ClassCastException here.
			ArrayList permList = (ArrayList) permissionObject;
			for(int j = 0; j<permList.size();j++) {
				String[] permListKeys = ((String) permList.get(j)).split(" ");
				if(j!=0){
					permissionsBuffer.append(", ");
				}
				for(int k =0; k<permListKeys.length;k++) {
					String temp= permListKeys[k];
					ArrayList objectTypeStrList = (ArrayList)properties.get("objectTypeStr");
					if(objectTypeStrList !=null){
						String objectTypeStr = (String) objectTypeStrList.get(0);
						if(temp.equalsIgnoreCase("")){
							temp= objectTypeStr;
						}else{
							temp += ":"+objectTypeStr;
						}
					}
					temp = temp.trim();
					if(temp.startsWith(" ")){
						temp = temp.substring(1,temp.length());
					}
					permissionsBuffer.append(temp);
				}
			}
		}else if(permissionObject instanceof String){
			// Splits on commas and then on spaces, joining the words with ":" and the pieces with
			// ", ". For example, Read Property,Write gives Read:Property, Write.
			String permString = (String)permissionObject;
			String[] permList = permString.split(",");
			for(int j = 0;j<permList.length;j++){	
				String[] permListKeys = (permList[j]).split(" ");
				if(j!=0){
					permissionsBuffer.append(", ");
				}
				for(int k =0; k<permListKeys.length;k++) {
					if(k!=0){
						permissionsBuffer.append(":");
					}
					permissionsBuffer.append(permListKeys[k]);
				}
			}
			permString = permissionsBuffer.toString();
		}
		return permissionsBuffer.toString();
	}
  
	/**
	 * obj must be a String of comma-separated permission keys; each key is trimmed, resolved
	 * through rb, and the results are joined with ", ". Keys with one of the three permission
	 * prefixes may carry one argument after a colon, which is formatted into the bundle text. For
	 * example, admp.common.permissions.x:Users formats the text for admp.common.permissions.x with
	 * Users. Text after a second colon is ignored.
	 */
	public static String getPermissionStr(Object obj,AdventNetResourceBundle rb){
		StringBuffer permissionsBuffer = new StringBuffer();
		 String[] permissionList = ((String) obj).split(",");
		  for(int j =0;j<permissionList.length;j++){
			  String permission = permissionList[j].trim();
			  if(j!=0){
				  permissionsBuffer.append(", ");
			  }
			    if(permission.startsWith("ads.common.native.permissions") || permission.startsWith("admp.common.permissions") || permission.startsWith("ads.common.permissions")){
				    String[] permissionKeyList = permission.split(":"); // No I18N
				    if(permissionKeyList.length>1){
						 permission= MessageFormat.format(rb.getString(permissionKeyList[0]), permissionKeyList[1]);
					 }else{
					  permission= rb.getString(permissionKeyList[0]);
				    }
			    }else{
			    	// Keys without those prefixes are looked up whole, so any colon in them is
			    	// kept as part of the key.
			    	permission =rb.getString(permission); // for ldap permissions
			    }
			    permissionsBuffer.append(permission);
		  }
		  return permissionsBuffer.toString();
	 
	  }

}
