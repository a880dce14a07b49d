/*
 * Holds the fixed codes of the admin audit: six table-name strings, Integer action codes, and two
 * separate number spaces of Long ids, one for audit categories and one for the settings recorded
 * under them. Beyond plain constants it builds three lookup structures while the class
 * initialises: a list of the eighteen template category ids, a list of the two scheduler category
 * ids, and a map that turns template category ids from FcExecuteActionConstants into the matching
 * audit category ids. There are no methods, and all state is static and shared, so a change to a
 * list element or a map entry is seen by every caller.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static members are declared, so nothing here needs an instance.
 */
public class AdminAuditConstants
{

	/**
	 * These are compile-time String constants, so the Java compiler inlines their text into
	 * classes that reference them, and changing a value needs those classes recompiled too.
	 */
	public static final String ADMIN_AUDIT_CATEGORY_TABLE = "ADSMAdminAuditCategory";
	public static final String ADMIN_AUDIT_SETTINGS_TABLE = "ADSMAdminAuditSettings";
	public static final String ADMIN_AUDIT_CATEGORY_SETTINGS_MAPPING_TABLE = "ADSMAdminAuditCategoryVsSettingsMapping";
	public static final String ADMIN_AUDIT_DETAILS_TABLE = "ADSMAdminAuditDetails";
	public static final String ADMIN_AUDIT_SINGLE_INPUT_TABLE = "ADSMAdminAuditSingleInput";
	public static final String ADMIN_AUDIT_MULTI_INPUT_TABLE = "ADSMAdminAuditMultiInput";
	
	/**
	 * The action codes are boxed Integers rather than compile-time constants, so callers read them
	 * at run time.
	 */
	public static final Integer ACTION_CREATED = 1;
	public static final Integer ACTION_MODIFIED = 2;
	public static final Integer ACTION_DELETED = 3;
	public static final Integer ACTION_ENABLED = 4;
	public static final Integer ACTION_DISABLED = 5;
	public static final Integer ACTION_SHARED = 6;
	public static final Integer ACTION_DEFAULT_SET = 7;
	public static final Integer ACTION_DEFAULT_REMOVED = 8;
	public static final Integer ACTION_UNLOCKED = 9;
	/**
	 * 99 sits outside the run 1 to 10, so the action codes cannot be treated as a dense range;
	 * ACTION_PASSWORD_MODIFIED is listed after it but is 10, the next number in sequence.
	 */
	public static final Integer ACTION_COPIED = 99;
	public static final Integer ACTION_PASSWORD_MODIFIED = 10;
	
	/**
	 * Category ids and setting ids reuse small numbers: HELP_DESK_TECHNICIAN_CATEGORY_ID and
	 * HELP_DESK_TECHNICIAN_ROLE_ID are both 1, and HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID and
	 * HELP_DESK_TECHNICIAN_OU_ID are both 3, so a bare id only has meaning once its number space
	 * is known. Across the file the category ids fill 1 to 28 with no gaps.
	 */
	public static final Long HELP_DESK_TECHNICIAN_CATEGORY_ID = 1L;
	public static final Long HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID = 3L;
	public static final Long HELP_DESK_OU_BASED_DELEGATION_ID = 36L; 
	public static final Long HELP_DESK_ROLES_CATEGORY_ID = 2L;
	/**
	 * Setting ids from here to the end of the webhook group fill 1 to 82 with no gaps, with 36
	 * taken by HELP_DESK_OU_BASED_DELEGATION_ID, so the next value unused by settings in this file
	 * is 83.
	 */
	public static final Long HELP_DESK_TECHNICIAN_ROLE_ID = 1L;
	public static final Long HELP_DESK_TECHNICIAN_DOMAIN_ACTION = 2L;
	public static final Long HELP_DESK_TECHNICIAN_OU_ID = 3L;
	public static final Long HELP_DESK_USER_USER_CREATION_TEMPLATE_ID = 4L;
	public static final Long HELP_DESK_USER_USER_MODIFICATION_TEMPLATE_ID = 5L;
	public static final Long HELP_DESK_USER_CONTACT_CREATION_TEMPLATE_ID = 6L;
	public static final Long HELP_DESK_USER_CONTACT_MODIFICATION_TEMPLATE_ID = 7L;
	public static final Long HELP_DESK_USER_COMPUTER_CREATION_TEMPLATE_ID = 8L;
	/**
	 * Values do not follow declaration order: 35 sits between 8 and 9, and OU modification takes
	 * 37, so a new id cannot be derived from the values of its neighbours.
	 */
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
	/**
	 * 82 is the highest setting id, even though it is declared with the help desk group.
	 */
	public static final Long HELP_DESK_ADVANCED_SETTINSG = 82L;
	
	/**
	 * AUTOMATION_CATEGORY_ID is category 4, while AUTOMATION_CATEGORY just below is setting 39 in
	 * the other number space, despite the similar names.
	 */
	public static final Long AUTOMATION_CATEGORY_ID = 4L;
	public static final Long AUTOMATION_NAME = 38L;
	public static final Long AUTOMATION_CATEGORY = 39L;
	/**
	 * DOMAIN carries no group prefix, but its value 40 lies in the automation setting run 38 to
	 * 50.
	 */
	public static final Long DOMAIN = 40L;
	public static final Long AUTOMATION_TASK = 41L;
	public static final Long AUTOMATION_BUSINESS_WORKFLOW = 42L;
	public static final Long AUTOMATION_TASK_INPUTS = 43L;
	public static final Long REPORT_CONFIGURATION = 44L;
	public static final Long CSV_LOCATION = 45L;
	public static final Long AUTOMATION_TP_DB_CONFIGURATION = 46L;
	public static final Long EXECUTION_TIME = 47L;
	public static final Long NOTIFICATION = 48L;
	public static final Long DELETE_TASK_HISTORY = 49L;
	public static final Long SHARE_AUTOMATION = 50L;
	
	/**
	 * Scheduling uses two category ids, 5 and 25, and both are collected in
	 * SCHEDULER_CATEGORY_IDS; the schedule setting ids follow as 51 to 59.
	 */
	public static final Long SCHEDULE_CATEGORY_ID = 5L;
	public static final Long ADVANCED_SCHEDULE_CATEGORY_ID = 25L;
	public static final Long SCHEDULE_NAME = 51L; 
	public static final Long SCHEDULE_DESC = 52L; 
	public static final Long SCHEDULE_DOMAINS = 53L;
	public static final Long SCHEDULE_SELECTED_OUS = 54L; 
	public static final Long SCHEDULE_REPORT_CONFIGURATION = 55L; 
	public static final Long SCHEDULE_DURATION = 56L;
	public static final Long SCHEDULE_REPORT_FORMAT = 57L;
	public static final Long SCHEDULE_EMAIL_ADDRESS = 58L; 
	public static final Long SCHEDULE_ADV_MAIL_SETTINGS = 59L; 
	
	/**
	 * CUSTOM_REPORT_CATEGORY_ID is category 24; its settings run 60 to 66, and
	 * CUSTOM_REPORT_CATEGORY is setting 62, not a category.
	 */
	public static final Long CUSTOM_REPORT_CATEGORY_ID = 24L;
	
	public static final Long SHARE_CUSTOM_REPORT = 60L;
	public static final Long CUSTOM_REPORT_NAME = 61L;
	public static final Long CUSTOM_REPORT_CATEGORY = 62L;
	public static final Long CUSTOM_REPORT_DESC = 63L;
	public static final Long CUSTOM_REPORT_DOMAINS = 64L;
	public static final Long CUSTOM_REPORT_SELECTED_OUS = 65L; 
	public static final Long CUSTOM_REPORT_CONDITION = 66L;
	
	/**
	 * Template categories take the consecutive ids 6 to 23, eighteen in all, which is exactly the
	 * set in TEMPLATE_CATEGORY_IDS and the set of values in TEMPLATE_CATID_VS_AUDIT_CATID, so a
	 * new template category has to be added in all three places.
	 */
	public static final Long USER_CREATION_TEMPLATE_CATEGORY_ID = 6L;
	public static final Long USER_MODIFICATION_TEMPLATE_CATEGORY_ID = 7L;
	public static final Long COMPUTER_CREATION_TEMPLATE_CATEGORY_ID = 8L;
	public static final Long COMPUTER_MODIFICATION_TEMPLATE_CATEGORY_ID = 9L;
	public static final Long GROUP_CREATION_TEMPLATE_CATEGORY_ID = 10L;
	public static final Long GROUP_MODIFICATION_TEMPLATE_CATEGORY_ID = 11L;
	public static final Long CONTACT_CREATION_TEMPLATE_CATEGORY_ID = 12L;
	public static final Long CONTACT_MODIFICATION_TEMPLATE_CATEGORY_ID = 13L;
	public static final Long OU_CREATION_TEMPLATE_CATEGORY_ID = 14L;
	public static final Long OU_MODIFICATION_TEMPLATE_CATEGORY_ID = 15L;
	public static final Long SHARED_MBX_CREATION_TEMPLATE_CATEGORY_ID = 16L;
	public static final Long SHARED_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID = 17L;
	public static final Long ROOM_MBX_CREATION_TEMPLATE_CATEGORY_ID = 18L;
	public static final Long ROOM_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID = 19L;
	public static final Long EQUIPMENT_MBX_CREATION_TEMPLATE_CATEGORY_ID = 20L;
	public static final Long EQUIPMENT_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID = 21L;
	public static final Long LINKED_MBX_CREATION_TEMPLATE_CATEGORY_ID = 22L;
	public static final Long DDG_CREATION_TEMPLATE_CATEGORY_ID = 23L;
	
	/**
	 * The orchestration and webhook categories are 26 to 28 and are declared out of numeric order;
	 * their settings run 67 to 69 for profiles, 70 to 73 for orchestration templates and 74 to 81
	 * for webhook templates.
	 */
	public static final Long ORCHESTRATION_PROFILE_CATEGORY_ID = 28L;
	public static final Long ORCHESTRATION_PROFILE_NAME = 67L; 
	public static final Long ORCHESTRATION_PROFILE_CRITERIA = 68L; 
	public static final Long ORCHESTRATION_TEMPLATE = 69L;
	
	public static final Long WEBHOOK_TEMPLATE_CATEGORY_ID = 27L;
	public static final Long ORCHESTRATION_TEMPLATE_CATEGORY_ID = 26L;
	
	public static final Long ORCHESTRATION_TEMPLATE_NAME = 70L;
	public static final Long ORCHESTRATION_DELETED_BLOCK = 71L;
	public static final Long ORCHESTRATION_ADDED_BLOCK = 72L; 
	public static final Long ORCHESTRATION_MODIFIED_BLOCK = 73L; 
	
	/**
	 * URL, METHOD, HEADERS and the other unprefixed names in this block are Long setting ids,
	 * holding 75 to 81, not strings.
	 */
	public static final Long WEBHOOK_TEMPLATE_NAME = 74L; 
	public static final Long URL = 75L; 
	public static final Long METHOD = 76L;
	public static final Long HEADERS = 77L; 
	public static final Long PARAMETERS = 78L; 
	public static final Long MSG_TYPE = 79L; 
	public static final Long MSG = 80L; 
	public static final Long AUTH = 81L; 
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the array: get and contains work, add or
	 * remove throw UnsupportedOperationException, but set still replaces an element for every
	 * reader. Elements keep declaration order, from 6 up to 23.
	 */
	public static final List<Long> TEMPLATE_CATEGORY_IDS = Arrays.asList(new Long[]{USER_CREATION_TEMPLATE_CATEGORY_ID, USER_MODIFICATION_TEMPLATE_CATEGORY_ID, COMPUTER_CREATION_TEMPLATE_CATEGORY_ID, COMPUTER_MODIFICATION_TEMPLATE_CATEGORY_ID, GROUP_CREATION_TEMPLATE_CATEGORY_ID, GROUP_MODIFICATION_TEMPLATE_CATEGORY_ID, CONTACT_CREATION_TEMPLATE_CATEGORY_ID, CONTACT_MODIFICATION_TEMPLATE_CATEGORY_ID, OU_CREATION_TEMPLATE_CATEGORY_ID, OU_MODIFICATION_TEMPLATE_CATEGORY_ID, SHARED_MBX_CREATION_TEMPLATE_CATEGORY_ID, SHARED_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID, ROOM_MBX_CREATION_TEMPLATE_CATEGORY_ID, ROOM_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID, EQUIPMENT_MBX_CREATION_TEMPLATE_CATEGORY_ID, EQUIPMENT_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID, LINKED_MBX_CREATION_TEMPLATE_CATEGORY_ID, DDG_CREATION_TEMPLATE_CATEGORY_ID});
	/**
	 * Holds 5 and 25. contains(5L) is true, but contains(5) boxes the argument to Integer, which
	 * never equals a Long, and so returns false.
	 */
	public static final List<Long> SCHEDULER_CATEGORY_IDS = Arrays.asList(new Long[]{SCHEDULE_CATEGORY_ID, ADVANCED_SCHEDULE_CATEGORY_ID});
	
	/**
	 * Built as an anonymous HashMap subclass whose instance initialiser runs the eighteen puts
	 * while this class initialises. Keys are the template category ids of FcExecuteActionConstants
	 * and values are audit category ids 6 to 23. get on an unmapped key, or with an Integer
	 * argument, returns null, and if two keys were equal the later put would replace the earlier
	 * one. The map stays mutable and unsynchronised.
	 */
	public static final Map<Long, Long> TEMPLATE_CATID_VS_AUDIT_CATID = new HashMap<Long, Long>() {{
		put(FcExecuteActionConstants.userCreationTemplateCategoryId,USER_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.userModificationTemplateCategoryId,USER_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.computerCreationTemplateCategoryId,COMPUTER_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.computerModificationTemplateCategoryId,COMPUTER_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.groupCreationTemplateCategoryId,GROUP_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.groupModificationTemplateCategoryId,GROUP_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.contactCreationTemplateCategoryId,CONTACT_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.contactModificationTemplateCategoryId,CONTACT_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.ouCreationTemplateCategoryId,OU_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.ouModificationTemplateCategoryId,OU_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,SHARED_MBX_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,SHARED_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,ROOM_MBX_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,ROOM_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,EQUIPMENT_MBX_CREATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,EQUIPMENT_MBX_MODIFICATION_TEMPLATE_CATEGORY_ID);
		put(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,LINKED_MBX_CREATION_TEMPLATE_CATEGORY_ID);
		// This is the only pair whose names differ between key and value; the value is 23, the
		// last template category.
		put(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId,DDG_CREATION_TEMPLATE_CATEGORY_ID);
	}};
	
	/**
	 * A String constant rather than an id, and its text equals its own name.
	 */
	public static final String ACTION_CATEGORY = "ACTION_CATEGORY";
}
