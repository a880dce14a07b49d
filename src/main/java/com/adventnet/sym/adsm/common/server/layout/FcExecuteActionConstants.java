/*
 * Holds the numeric ids that the layout and template code shares: template category ids,
 * component, field and action ids, layout view ids, and inclusive id ranges for custom fields and
 * their actions. The equipment mailbox modification handler reads
 * equipmentMailboxModificationTemplateCategoryId (15) from here when it first builds its
 * singleton. Several ids exist twice, once as a named field and again as a literal inside an array
 * or the report-id JSON map, so both copies must change together. Static fields initialize top to
 * bottom when the class loads. The arrays are copied into ArrayLists at that point, and the report
 * map is parsed from its JSON literal then too, so a malformed literal makes class loading fail.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Execute Action Constants.
 * 
 * 
 */

public abstract class FcExecuteActionConstants {

	/**
	 * Shares the value 1 with defaultLayoutId and contactCreationTemplateCategoryId, so a bare
	 * value of 1 cannot tell these apart; the caller must know which kind of id it holds.
	 */
	public static Long defaultTemplateCategoryId = 1L;

	public static Long defaultLayoutId = 1L;

	/**
	 * Values are not in declaration order (dlGroupCreation is 16, ouModification 18,
	 * linkedMailboxCreation 20), so code must not assume the next category is the previous id plus
	 * one.
	 */
	public static Long contactCreationTemplateCategoryId = 1L;
	public static Long contactModificationTemplateCategoryId = 2L;
	public static Long computerCreationTemplateCategoryId = 3L;
	public static Long computerModificationTemplateCategoryId = 4L;
	public static Long userCreationTemplateCategoryId = 5L;
	public static Long userModificationTemplateCategoryId = 6L;
	public static Long groupCreationTemplateCategoryId = 7L;
	public static Long groupModificationTemplateCategoryId = 8L;
	public static Long dlGroupCreationTemplateCategoryId = 16L;
	public static Long ouCreationTemplateCategoryId = 9L;
	public static Long ouModificationTemplateCategoryId = 18L;
	public static Long sharedMailboxCreationTemplateCategoryId = 10L;
	public static Long linkedMailboxCreationTemplateCategoryId = 20L;
	public static Long sharedMailboxModificationTemplateCategoryId = 11L;
	public static Long roomMailboxCreationTemplateCategoryId = 12L;
	public static Long roomMailboxModificationTemplateCategoryId = 13L;
	public static Long equipmentMailboxCreationTemplateCategoryId = 14L;
	/**
	 * The equipment mailbox modification handler's getInstance copies this 15 into its
	 * templateCategoryId before it calls initDataObjForFieldsToAttributes, so the category is set
	 * when that initialization runs.
	 */
	public static Long equipmentMailboxModificationTemplateCategoryId = 15L;
	public static Long o365DistGroupModificationTemplateCategoryId = 17L;
	public static Long o365UserForADUserTemplateCategoryId = 19L;

	public static Long resetPasswordTemplateCategoryId = 101L;
	public static Long profileAttributesTemplateCategoryId = 102L;
	public static Long contactAttributesTemplateCategoryId = 103L;

	public static Long logonOnHoursTemplateCategoryId = 104L;
	public static Long moveUsersTemplateCategoryId = 105L;
	public static Long userNamingAttributesTemplateCategoryId = 106L;
	public static Long userWorkStationsTemplateCategoryId = 107L;

	public static Long inheritablePermissionsTemplateCategoryId = 108L;
	public static Long enableDisableUsersTemplateCategoryId = 109L;

	/*-----------------------Exchange User BUM ----------------------------- */
	public static Long addressOrgAttributesTemplateCategoryId = 110L;
	public static Long skypePoliciesTemplateCategoryId = 111L;
	public static Long disableDeleteMailboxTemplateCategoryId = 112L;
	public static Long migrateMailboxTemplateCategoryId = 113L;
	public static Long enableRemoteMailBoxTemplateCategoryId = 128L;
	
	public static Long exchFeaturesTemplateCategoryId = 114L;
	public static Long autoReplyTemplateCategoryId = 115L;

	public static Long exchNamingAttributesTemplateCategoryId = 116L;
	public static Long deliveryOptionsTemplateCategoryId = 117L;
	public static Long storageLimitsTemplateCategoryId = 118L;
	public static Long deliveryRestrictionsTemplateCategoryId = 119L;
	public static Long exchOABTemplateCategoryId = 120L;
	public static Long exchPoliciesTemplateCategoryId = 121L;

	public static Long terminalProfileTemplateCategoryId = 122L;
	public static Long terminalEnvironmentTemplateCategoryId = 123L;
	public static Long terminalSessionsTemplateCategoryId = 124L;
	public static Long terminalRemoteControlTemplateCategoryId = 125L;
	public static Long dialinPropertiesTemplateCategoryId = 126L;
	/**
	 * 127 is absent from bumTemplateCategoryIds, so a contains check on bumTemplateCategoryIdList
	 * returns false for this category.
	 */
	public static Long setMailBoxRightsTemplateCategoreId = 127L;
	/**
	 * Declared final, unlike most fields in this group, so it cannot be reassigned at run time.
	 */
	public static final Long VIEW_TEMPLATE_ACTION_ID = 1123L;

	public static Long computerGeneralAttributesTemplateCategoryId = 201L;
	public static Long moveComputersTemplateCategoryId = 202L;
	public static Long enableDisbleComputersTemplateCategoryId = 203L;

	public static Long groupExchangeAttributesTemplateCategoryId = 301L;
	public static Long moveGroupsTemplateCategoryId = 302L;

	/*-----------------------Exchange Contact BUM ----------------------------- */
	public static Long contactOrgAttributesTemplateCategoryId = 401L;
	public static Long contactContactsTemplateCategoryId = 402L;
	public static Long contactNamingAttributesTemplateCategoryId = 403L;
	public static Long moveContactsTemplateCategoryId = 404L;

	public static Long moveOUsTemplateCategoryId = 501L;

	/**
	 * Holds literal copies of the ids declared above, not references to them: reassigning one of
	 * those fields does not change this array, and a new category counts as a member only once it
	 * is added here by hand.
	 */
	public static Long[] bumTemplateCategoryIds = { 101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L, 111L, 112L, 113L, 114L, 115L, 116L, 117L, 118L, 119L, 120L, 121L, 122L, 123L, 124L, 125L, 126L, 128L, 201L, 202L, 203L, 301L, 302L, 401L, 402L, 403L, 404L, 501L };

	/**
	 * Must stay below bumTemplateCategoryIds because static initializers run in text order; placed
	 * above it, Arrays.asList would receive null and class loading would fail. The new ArrayList
	 * copies the elements, so later writes to the array do not show up in the list.
	 */
	public static ArrayList<Long> bumTemplateCategoryIdList = new ArrayList<Long>(Arrays.asList(bumTemplateCategoryIds));

	// Component ids treated as single line components
	public static Long[] singleLineComponents = { 1L /* single-line edit */, 61L /* ADTree */, 16L /* cmbBox */, 17L /* mutCmbBox */, 15L /* daterange */, 74L /* startdaterange */, 19L /* grplist */, 3L /* adpicklist */, 9L /* namingformat */, 18L /* namingPicklist */, 47L /* exchadvsearch */, 23L /* DropDownWitCheckBox */,
			6L /* DropDownComponent */, 2L/* MultiLineText */, 45L/* MultiLineTableText */, 40L/* ScriptBasicOptiom */, 46L/* ScriptAdvanceOptiom */, 24L/* LogonName */};

	/**
	 * contains compares with Long.equals, so a lookup must pass a Long: the int
	 * NAMING_FORMAT_COMPONENT (9) autoboxes to Integer and never equals the Long 9 listed here.
	 */
	public static ArrayList<Long> singleLineComponentsList = new ArrayList<Long>(Arrays.asList(singleLineComponents));

	/**
	 * Eight of these literals repeat named component ids declared further down: 8, 42, 72, 62, 79,
	 * 82, 69 and 166 equal MEMBEROF_COMPONENT_ID through O365_REMOVE_LICENSE_COMPONENT_ID.
	 * Changing one of those fields leaves this array holding the old value.
	 */
	public static Long[] appendValueComponentIds = { 8L, 42L, 72L, 62L, 79L, 82L, 69L, /* LicenseName */ 166L, /* LicenseNameForRemove */ 121L, 87L };
	/**
	 * Built after its array for the same initialization-order reason as bumTemplateCategoryIdList,
	 * and it likewise needs a Long argument for contains.
	 */
	public static ArrayList<Long> appendValueComponentIdsList = new ArrayList<Long>(Arrays.asList(appendValueComponentIds));

	//Map the report id with the template category id to use in place of the default TCI from BumTemplate
	public static JSONObject bumReportIdVsTemplaceCategoryId = new JSONObject("{1019:101,1005:102,1020:103,1007:105,1001:106,1002:109,1003:110,1035:111,1012:114,1011:116,1009:117,1010:118,1008:119,1037:121,1015:122,1016:123,1017:124,1036:128,2002:201,4006:301,3003:401,3004:402,3005:403}");

	//TCIds for which create action is done
	public static Long[] creationTemplateIds = { 5L  /* UserCreation */, 7L /* GroupCreation */ };
	/**
	 * Its two entries equal userCreationTemplateCategoryId (5) and groupCreationTemplateCategoryId
	 * (7), but they are separate literals, so renumbering either category means editing the array
	 * too.
	 */
	public static ArrayList<Long> creationTemplateIdsList = new ArrayList<Long>(Arrays.asList(creationTemplateIds));

	/**
	 * A menu id of 1 and a template category id of 1 are different constants with the same value;
	 * only the field a caller reads tells them apart.
	 */
	public static Long mandatoryMenuId = 1L;
	public static Long readOnlyMenuId = 2L;
	public static Long helpCardMenuId = 3L;

	/**
	 * Match criteria codes are int rather than Long, so == compares their values directly; they
	 * run from 1 to 3.
	 */
	public static int MATCH_CRITERIA_IS = 1;
	public static int MATCH_CRITERIA_CONTAINS = 2;
	public static int MATCH_CRITERIA_IS_NOT = 3;

	/**
	 * Per the comments the bounds are inclusive, so 11000 falls in the additional range and 11001
	 * in this one. These are boxed Longs: < and > unbox them, but == between two Long objects
	 * compares references outside -128 to 127, so use equals for equality tests.
	 */
	public static Long minCustomFieldId = 11001L; //CustomFields will be of ids from 11001 to 15000 
	public static Long maxCustomFieldId = 15000L;

	public static Long minAdditionalCustomFieldId = 10001L; // Additional custom fields will be of ids from 10001 to 11000
	public static Long maxAdditionalCustomFieldId = 11000L;

	/**
	 * The action ranges do not overlap: 16000–20000, 20001–24000, 30001–34000, 52033–54000,
	 * 62000–63000, 66001–68000, 69001–70000 and 70001–72000, so any id falls in at most one of
	 * them.
	 */
	public static Long minUserCustomFieldActionId = 16000L; // user custom field actions will be of ids from 16000 to 20000
	public static Long maxUserCustomFieldActionId = 20000L;

	public static Long minContactCustomFieldActionId = 20001L; // contact custom field actions will be of ids from 20001 to 24000
	public static Long maxContactCustomFieldActionId = 24000L;

	/**
	 * Declared between the contact and group ranges although its values are higher than both, so
	 * range checks should read these fields rather than assume the declarations follow numeric
	 * order.
	 */
	public static Long minOUCustomFieldActionId = 52033L; // OU custom field actions will be of ids from 52033 to 54000
	public static Long maxOUCustomFieldActionId = 54000L;

	public static Long minGroupCustomFieldActionId = 30001L; // group custom field actions will be of ids from 30001 to 34000
	public static Long maxGroupCustomFieldActionId = 34000L;

	public static Long minSharedMBCustomFieldActionId = 62000L; // Shared Mailbox custom field actions will be of ids from 62000 to 63000
	public static Long maxSharedMBCustomFieldActionId = 63000L;

	public static Long minLinkedMBCustomFieldActionId = 69001L; // Linked Mailbox custom field actions will be of ids from 69001 to 70000
	public static Long maxLinkedMBCustomFieldActionId = 70000L;

	public static Long minResourceMBCustomFieldActionId = 66001L; // Resource Mailbox custom field actions will be of ids from 66001 to 68000
	public static Long maxResourceMBCustomFieldActionId = 68000L;

	/**
	 * This range starts right where the linked mailbox range ends: 70000 is a linked mailbox
	 * action id and 70001 a computer one.
	 */
	public static Long minComputerCustomFieldActionId = 70001L; // Computer custom field actions will be of ids from 70001 to 72000
	public static Long maxComputerCustomFieldActionId = 72000L;

	public static int userDataId = 1;
	public static int resultDataId = 2;
	public static int adDataId = 3;

	/**
	 * Column ids are ints and are not in declaration order; SAM_ACCOUNT_NAME_COLUMN_ID (611) sits
	 * between 601 and 603.
	 */
	public static int FULL_NAME_COLUMN_ID = 601;
	public static int SAM_ACCOUNT_NAME_COLUMN_ID = 611;
	public static int PASSWORD_COLUMN_ID = 603;
	public static int CREATION_MESSAGE_COLUMN_ID = 604;
	public static int OBJECT_INDEX_ID_COLUMN_ID = 605;

	public static int NAME_COLUMN_ID = 608;
	public static int MANAGED_BY_COLUMN_ID = 606;
	public static int DESCRIPTION_COLUMN_ID = 607;

	public static int COMPUTER_NAME_COLUMN_ID = 618;
	public static int OU_NAME_COLUMN_ID = 614;

	public static int TEMPLATE_GROUP_CATEGORY_COLUMN_ID = 1066;

	/**
	 * These ints carry the same numbers as the 9L and 24L entries of singleLineComponents; convert
	 * one with Long.valueOf before calling contains on singleLineComponentsList.
	 */
	public static final int NAMING_FORMAT_COMPONENT = 9;
	public static final int LOGON_NAME_COMPONENT = 24;
	public static final int SAM_ACCOUNT_NAME_COMPONENT = 25;

	public static final Long GEN_PWD_ACTIONID = 1273L;
	public static final Long TYPE_PWD_ACTIONID = 1274L;
	public static final Long LOGONNAME_PWD_ACTIONID = 1275L;
	public static final Long BLANK_PWD_ACTIONID = 1276L;

	public static Long PASSWORD_COMPONENT_ID = 2015L;
	public static Long USER_CREATION_CONTAINER_FIELD_ID = 2014L;
	public static Long GROUP_CREATION_CONTAINER_FIELD_ID = 3008L;
	public static Long COMPUTER_CREATION_CONTAINER_FIELD_ID = 1003L;
	public static Long CONTACT_CREATION_CONTAINER_FIELD_ID = 2L;

	/**
	 * The modification id is the creation id plus 500 (2086 and 2586), the same gap as the manager
	 * fields 2031/2531 and 24/524. The values are written out, so nothing keeps the pairs in step.
	 */
	public static Long CREATION_REMOVE_MEMBER_OF_FIELD_ID = 2086L;
	public static Long MODIFICATION_REMOVE_MEMBER_OF_FIELD_ID = 2586L;

	public static Long CREATION_REMOVE_O365_LICENSE_FIELD_ID = 22063L;
	public static Long MODIFICATION_REMOVE_O365_LICENSE_FIELD_ID = 22754L;

	public static Long CREATION_REMOVE_O365_MEMBER_OF_FIELD_ID = 22064L;
	public static Long MODIFICATION_REMOVE_O365_MEMBER_OF_FIELD_ID = 22755L;

	public static Long CREATION_GAPPS_MEMBER_OF_FIELD_ID = 20007L;
	public static Long CREATION_GAPPS_REMOVE_MEMBER_OF_FIELD_ID = 20011L;
	public static Long CREATION_GAPPS_ACCOUNT_FIELD_ID = 20010L;

	public static Long CREATION_MAILBOX_STORE_FIELD_ID = 2074L;

	public static Long CREATION_MEMBER_OF_WITH_PG_FIELD_ID = 2016L;

	public static Long contactsCreationMemberOfActionId = 5051L;
	public static Long contactModificationAddGrpActionId = 5137L;
	public static Long contactModificationRemGrpActionId = 5138L;

	public static Long groupCreationMemberOfActionId = 5610L;
	public static Long groupModificationAddGrpActionId = 1097L;
	public static Long groupModificationRemGrpActionId = 1099L;

	public static Long sharedMailBoxCreationAddGrpActionId = 61007L;
	public static Long linkedMailBoxCreationAddGrpActionId = 64007L;

	public static Long computerCreationAddGrpActionId = 6007L;
	public static Long computerModificationAddGrpActionId = 1701L;
	public static Long computerModificationRemGrpActionId = 1702L;
	public static Long computerModificationPrimGrpActionId = 1703L;

	public static Long userCreationAddGrpActionId = 1433L;
	public static Long userModificationAddGrpActionId = 1233L;
	public static Long userModificationRemGrpActionId = 1234L;

	public static Long sharedMailBoxCreationPrimGrpActionId = 61008L;
	public static Long linkedMailBoxCreationPrimGrpActionId = 64008L;

	public static Long userModificationPrimGrpActionId = 1235L;
	public static Long userCreationPrimGrpActionId = 1435L;

	/**
	 * Each id from 8 to 166 in this block is also listed as a literal in appendValueComponentIds,
	 * so edit both places together.
	 */
	public static Long MEMBEROF_COMPONENT_ID = 8L;
	public static Long MEMBEROFWITHPG_COMPONENT_ID = 42L;
	public static Long CONFIG_MEMBEROF_COMPONENT_ID = 72L;
	public static Long CONFIG_MEMBEROFWITHPG_COMPONENT_ID = 62L;
	public static Long MULTIVALUE_COMPONENT_ID = 79L;

	public static Long O365_MEMBEROF_COMPONENT_ID = 82L;
	public static Long O365_ASSIGN_LICENSE_COMPONENT_ID = 69L;
	public static Long O365_REMOVE_LICENSE_COMPONENT_ID = 166L;

	public static Long USER_CREATION_MANAGER_FIELD_ID = 2031L;
	public static Long USER_MODIFICATION_MANAGER_FIELD_ID = 2531L;

	public static Long CONTACT_CREATION_MANAGER_FIELD_ID = 24L;
	public static Long CONTACT_MODIFICATION_MANAGER_FIELD_ID = 524L;

	public static Long COMPUTER_CREATION_MANAGED_BY_FIELD_ID = 1006L;
	public static Long COMPUTER_MODIFICATION_MANAGED_BY_FIELD_ID = 1207L;

	public static Long GROUP_CREATION_MANAGED_BY_FIELD_ID = 3010L;
	public static Long GROUP_MODIFICATION_MANAGED_BY_FIELD_ID = 3110L;
	public static Long DL_GROUP_MODIFICATION_MANAGED_BY_FIELD_ID = 3506L;

	public static Long OU_CREATION_MANAGED_BY_FIELD_ID = 9009L;
	public static Long OU_CREATION_DESCRIPTION_FIELD_ID = 9005L;
	public static Long OU_MODIFICATION_MANAGED_BY_FIELD_ID = 9509L;

	/**
	 * For these mailbox kinds the modification id is the creation id plus 100 (4020/4120,
	 * 5020/5120, 6020/6120); linked mailbox has only a creation id.
	 */
	public static Long SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID = 4020L;
	public static Long SHARED_MAILBOX_MODIFICATION_MANAGER_FIELD_ID = 4120L;

	public static Long LINKED_MAILBOX_CREATION_MANAGER_FIELD_ID = 4089L;

	public static Long ROOM_MAILBOX_CREATION_MANAGER_FIELD_ID = 5020L;
	public static Long ROOM_MAILBOX_MODIFICATION_MANAGER_FIELD_ID = 5120L;

	public static Long EQUIPMENT_MAILBOX_CREATION_MANAGER_FIELD_ID = 6020L;
	public static Long EQUIPMENT_MAILBOX_MODIFICATION_MANAGER_FIELD_ID = 6120L;

	//Room Mailbox fields
	public static Long ROOM_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD = 5033L;
	/**
	 * The creation and modification policy fields differ by 100: 5033/5133 and 5034/5134.
	 */
	public static Long ROOM_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID = 5133L;
	public static Long ROOM_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID = 5034L;
	public static Long ROOM_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID = 5134L;

	//Equipment Mailbox fields
	public static Long EQUIP_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD = 6033L;
	/**
	 * Same layout as the room mailbox fields shifted by 1000: 6033/6133 and 6034/6134.
	 */
	public static Long EQUIP_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID = 6133L;
	public static Long EQUIP_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID = 6034L;
	public static Long EQUIP_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID = 6134L;

	public static Long ACCEPT_MESSAGES_FROM_FIELD_ID = 3119L;

	//View id's initialized for Layout designer
	public static Long BUC_LAYOUT_VIEW_ID = 501L;
	/**
	 * 501 here equals moveOUsTemplateCategoryId, so view ids and template category ids cannot be
	 * told apart by value alone.
	 */
	public static Long BUC_NOTIFICATION_VIEW_ID = 701L;
	public static Long BOC_LAYOUT_VIEW_ID = 502L;
	public static Long BCC_LAYOUT_VIEW_ID = 504L;
	public static Long BUC_API_LAYOUT_VIEW_ID = 503L;
	public static Long BGC_LAYOUT_VIEW_ID = 511L;
	public static Long BCPC_LAYOUT_VIEW_ID = 521L;
	public static Long SMB_LAYOUT_VIEW_ID = 541L;
	public static Long RMB_LAYOUT_VIEW_ID = 551L;
	public static Long LMB_LAYOUT_VIEW_ID = 561L;

	//Execution type id for populating all fields in template return to the client.
	public static Integer ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE = 3;

	//ActionIds to select the container
	public static Long userCreationSelectContainerActionId = 1475l;
	/**
	 * Some literals in this group end in a lowercase l (1475l, 53019l, 61009l); Java reads that as
	 * the same long suffix as L.
	 */
	public static Long computerCreationSelectContainerActionId = 6003L;
	public static Long ouCreationSelectContainerActionId = 53019l;
	public static Long contactCreationSelectContainerActionId = 5007L;
	public static Long groupCreationSelectContainerActionId = 5608L;

	public static Long userModificationSelectContainerActionId = 1104L;
	public static Long computerModificationSelectContainerActionId = 8001L;
	public static Long ouModificationSelectContainerActionId = 52022L;
	public static Long contactModificationSelectContainerActionId = 1078L;
	public static Long groupModificationSelectContainerActionId = 1098L;

	public static Long SharedMailboxselectContainerActionId = 61009l;
	/**
	 * One action id serves both room and equipment mailboxes, so this id alone does not show which
	 * kind is being handled.
	 */
	public static Long RoomAndEquipmentMailboxselectContainerActionId = 63006l;
	public static Long LinkedMailboxSelectContainerActionId = 64009L;

	public static final int MEMBER_OF_DELAY_COUNT = 10000;

	/**
	 * Creation 2111 and modification 2611 differ by 500, like the other user creation and
	 * modification field pairs.
	 */
	public static Long userCreationAdditionalCustomFieldId = 2111L;
	public static Long userModificationAdditionalCustomFieldId = 2611L;

	//ActionId for Template Bulk Modification
	public static Long BULK_MODIFY_USING_TEMPLATE_ACTION_ID = 1116L;
}
