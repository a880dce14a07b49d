/*
 * Holds Long identifiers for management actions, grouped by the kind of object they act on: group
 * attribute edits, users, computers, contacts, groups and OUs. No two constants share a value.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

public class MgmtActionIdConstants 
{
	//INDIVIDUAL MANAGEMENT
	//GROUP MANAGEMENT
	public static final Long MODIFY_USER_GROUP_ATTRIBUTES = 1019l;

	public static final Long MODIFY_COMPUTER_GROUP_ATTRIBUTES = 1034l;

	public static final Long MODIFY_CONTACT_GROUP_ATTRIBUTES = 5134l;

	public static final Long MODIFY_GROUP_ORG_ATTRIBUTES = 1053l;
	public static final Long MODIFY_GROUP_EXCH_ATTRIBUTES = 1055l;

	//USER MANAGEMENT
	//group related
	public static final Long USER_ADDTOGROUP_ACTIONID=1233l;
	public static final Long USER_REMOVEFROMGROUP_ACTIONID=1234l;
	public static final Long USER_PRIMARYGROUP_ACTIONID=1235l;
	public static final Long USER_REMOVEFROMALLGROUP_ACTIONID=1236l;
	//other actions
	public static final Long DELETE_USERS_ACTIONID=1046l;
	public static final Long USERS_RESET_PWD_ACTIONID=1012l;
	public static final Long USERS_ENABLE_DISABLE_ACTIONID =1208l;
	public static final Long ACCOUNT_EXPIRES_ACTION_ID= 1209l;
	public static final Long USERS_UNLOCK_ACTIONID = 1015l;
	/**
	 * ModifyAddressAttributeListener also uses 1211 and 1213, paired with the department and
	 * manager attributes in its action id array.
	 */
	public static final Long USERS_MODIFY_DEPT_ACTIONID = 1211l;
	public static final Long USERS_MODIFY_MANAGER_ACTIONID = 1213l;
	public static final Long AUTO_REPLY_ACTION_ID=1090l;
	public static final Long MOVE_USER_ACTION_ID = 1020l;
	public static final Long SINGLE_USER_UNLOCK_ACTIONID = 1103l;

	//COMPUTER MANAGEMENT
	//group related
	public static final Long COMPUTER_ADDTOGROUP_ACTIONID=1701l;
	public static final Long COMPUTER_REMOVEFROMGROUP_ACTIONID=1702l;
	public static final Long COMPUTER_PRIMARYGROUP_ACTIONID=1703l;
	public static final Long COMPUTER_REMOVEFROMALLGROUP_ACTIONID=1707l;
	//managed object related	
	public static final Long LOGON_HOURS_ACTIONID = 1076l;
	/**
	 * This id differs from USERS_RESET_PWD_ACTIONID (1012), so the two cannot stand in for each
	 * other.
	 */
	public static final Long RESET_PWD_ACTIONID=1277l;
	public static final Long GEN_PWD_ACTIONID=1273l;
	public static final Long TYPE_PWD_ACTIONID=1274l;
	public static final Long LOGONNAME_PWD_ACTIONID=1275l;
	public static final Long BLANK_PWD_ACTIONID=1276l;
	public static final Long CHANGE_PWD_NEXTlOGON_ACTIONID=1201l;
	public static final Long CANT_CHANGE_PWD_ACTIONID=1202l;
	public static final Long PWD_NEVER_EXPIRES_ACTIONID=1203l;
	//other actions
	public static final Long DELETE_COMPUTERS_ACTIONID=1200l;
	public static final Long COMPUTERS_RESET_ACTIONID = 1290l;
	public static final Long COMPUTERS_ENABLE_DISABLE_ACTIONID =1036l;
	public static final Long MOVE_COMPUTER_ACTION_ID=1037l;

	//CONTACT MANAGEMENT
	public static final Long CONTACT_ADDTOGROUP_ACTIONID=5137l;
	public static final Long CONTACT_REMOVEFROMGROUP_ACTIONID=5138l;
	public static final Long CONTACT_REMOVEFROMALLGROUP_ACTIONID=5139l;
	
	public static final Long DELETE_CONTACT_ACTION_ID = 1071l;
	
	//GROUP MANAGEMENT INDIVIDUAL
	public static final Long GROUP_ADDTOGROUP_ACTIONID = 1097l ;
	public static final Long GROUP_REMOVEFROMGROUP_ACTIONID = 1099l;
	public static final Long GROUP_REMOVEFROMALLGROUP_ACTIONID = 1101l;
	
	//ORG UNIT MANAGEMENT
	public static final Long DELETE_OUS_ACTIONID=51027l;
}
