/*
 * Gathers the fixed strings and numbers an Active Directory explorer view shares: tab ids, object
 * class names, table and view names, column names, numeric category and attribute ids, tab action
 * ids and one report id. The class has no methods, and other code reads its public static fields
 * directly. Its only mutable state is displayNameHash, which the static block fills when the class
 * is first initialised, with message keys looked up either by LDAP attribute name or by numeric
 * id. The String and int fields set from literals are compile-time constants and are copied into
 * callers, while the Long action ids and the table are read at run time.
 */
package com.adventnet.sym.adsm.adviewer.webclient.util;

import java.util.Hashtable;

/**
 * Every field is static, so an instance would hold no state of its own, and code reaches the
 * values through the class name.
 */
public class ADExplorerConstants
{
    /**
     * Tab ids are compared as exact strings. "Objects" is capitalised while the other ids are
     * lower case, and ACLS_TAB_ID and ACLS_TAB_DISPLAY_ID hold the same value.
     */
    public static final String ACLS_TAB_ID = "acls";
    /**
     * OBJECTS_TAB_ID and OBJECTS_TAB_DISPLAY_ID both hold "Objects", so a test against either
     * constant accepts the same string; equalsIgnoreCase would also accept "objects", but equals
     * does not.
     */
    public static final String OBJECTS_TAB_ID = "Objects";
    public static final String PERMISSION_TAB_ID = "permission";
    /**
     * "securityacls" contains "acls" as a substring, so a check with contains or endsWith would
     * match both this id and ACLS_TAB_ID, while equals tells them apart.
     */
    public static final String AD_SECURITY_PERMISSION_TAB_ID = "securityacls";
    public static final String ACTIVE_DIRECTORY_TAB_ID = "activeDirectory";
    public static final String O365_TAB_ID = "o365";
    /**
     * HISTORY_TAB_ID and HISTORY_TAB_DISPLAY_ID also share one value, "history".
     */
    public static final String HISTORY_TAB_ID = "history";
    /**
     * "m365Entitlements" differs from ENTITLEMENTS_TAB_DISPLAY_ID ("Entitlements") in both prefix
     * and case, so the two never compare equal.
     */
    public static final String M365_ENTITLEMENTS_TAB_ID = "m365Entitlements";

    /**
     * Three of these display ids, acls, history and Objects, repeat a tab id value, while
     * properties, Entitlements and groupMemberShip have no matching tab id; groupMemberShip has an
     * upper-case S that an equals check must match.
     */
    public static final String PROPERTIES_TAB_DISPLAY_ID = "properties";
    public static final String ACLS_TAB_DISPLAY_ID = "acls";
    public static final String HISTORY_TAB_DISPLAY_ID = "history";
    public static final String OBJECTS_TAB_DISPLAY_ID = "Objects";
    public static final String ENTITLEMENTS_TAB_DISPLAY_ID = "Entitlements";
    public static final String GROUP_MEMBERSHIP_TAB_DISPLAY_ID = "groupMemberShip";

    /**
     * Eight of these values, all but fileServerPermission and o365User, are Active Directory
     * objectClass names; String.equals matches them only in this exact casing, so
     * "organizationalunit" would not equal OU_OBJECT_CLASS.
     */
    public static final String USER_OBJECT_CLASS = "user";
    public static final String GROUP_OBJECT_CLASS = "group";
    public static final String COMPUTER_OBJECT_CLASS = "computer";
    public static final String CONTACT_OBJECT_CLASS = "contact";
    public static final String OU_OBJECT_CLASS = "organizationalUnit";
    public static final String FOREIGNSECURITYPRINCIPAL_CLASS = "foreignSecurityPrincipal";
    public static final String FILE_SERVER_PERMISSION_OBJECT_CLASS = "fileServerPermission";
    public static final String CONTAINER_OBJECT_CLASS = "container";
    public static final String BUILTIN_DOMAIN_OBJECT_CLASS = "builtinDomain";
    public static final String O365_USER_OBJECT_CLASS = "o365User";

    /**
     * These strings name tables or views. The upper-case group further down names their columns.
     */
    public static final String ADMP_ADEXPLORER_OBJECTS_VIEW_DATA = "ADMPADExplorerObjectsViewData";
    public static final String ADSM_ATTRIBUTE_CATEGORIES = "ADSMAttributeCategories";
    public static final String ADSM_ATTRIBUTE_DETAILS =    "ADSMAttributeDetails";
    public static final String ADSM_ATTRIBUTE_MAPPINGS = "ADSMAttributeMappings";
    public static final String O365_USERS = "O365Users";
    public static final String O365_USER_AUTHENTICATION_SETTINGS = "O365UserAuthenticationSettings";
    public static final String GAPPS_USER_GENERAL_DETAILS = "GAppsUserGeneralDetails";
    public static final String ADSM_BITLOCKER_GENERAL_DETAILS = "ADSMBitlockerGeneralDetails"; 
    public static final String ADSM_MR_EXHCANGE_DETAILS = "ADSMMRExchangeDetails";
    public static final String ADSM_USER_GENERAL_DETAILS = "ADSMUserGeneralDetails";
    public static final String ADSM_COMPUTER_GENERAL_DETAILS = "ADSMComputerGeneralDetails";
    public static final String ADSM_GROUP_GENERAL_DETAILS = "ADSMGroupGeneralDetails";
    public static final String ADSM_CONTACT_GENERAL_DETAILS = "ADSMContactGeneralDetails";
    public static final String ADSM_OU_DETAILS = "ADSMOUDetails";
    public static final String ADSM_COMPUTER_OBJECT_DETAILS = "ADSMComputerObjectDetails";
    public static final String ADSM_AD_EXPLORER_ACLS = "ADSMADExplorerACLs";
    public static final String O365_MAILBOX_PROPERTIES = "O365MailboxProperties";
    public static final String O365_MAILBOXES = "O365Mailboxes";
    public static final String O365_ADMIN_ROLES = "O365AdminRoles";
    public static final String O365_GROUP_MEMBERS = "O365GroupMembers";
    public static final String O365_GROUPS = "O365Groups";
    /**
     * "ADExplorerObjectTabView" uses Object in the singular, while the value of
     * ADMP_ADEXPLORER_OBJECTS_VIEW_DATA uses Objects; each string has to be used exactly as
     * written.
     */
    public static final String ADEXPLORER_OBJECTS_TAB_VIEW = "ADExplorerObjectTabView";

    /**
     * Each constant from TABLE_NAME down to GROUP_MEMBERS holds its own field name as its value,
     * except AD_EXPLORER, so the field name shows the exact string, for example MEMBER_OBJECT_ID
     * is "MEMBER_OBJECT_ID".
     */
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";
    public static final String ATTRIB_ID = "ATTRIB_ID";
    public static final String ATTRIB_COLUMN_NAME = "ATTRIB_COLUMN_NAME";
    public static final String ATTRIB_DISP_NAME = "ATTRIB_DISP_NAME";
    public static final String ATTRIB_LDAP_NAME = "ATTRIB_LDAP_NAME";
    public static final String OBJECT_CLASS = "OBJECT_CLASS";
    public static final String MODULE_NAME = "MODULE_NAME";
    public static final String PRIORITY = "PRIORITY";
    public static final String RELATIONAL_TYPE = "RELATIONAL_TYPE";
    /**
     * OBJECT_GUID, GUID, OBJECT_ID, UNIQUE_ID and EXT_OBJECT_ID are five distinct strings, so one
     * cannot stand in for another in a name comparison.
     */
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    public static final String IMMUTABLE_ID = "IMMUTABLE_ID";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String MAIN_HEADING = "MAIN_HEADING";
    public static final String SUB_HEADING = "SUB_HEADING";
    public static final String GUID = "GUID";
    public static final String USER_PRINCIPAL_NAME = "USER_PRINCIPAL_NAME";
    public static final String MEMBER_OBJECT_ID = "MEMBER_OBJECT_ID";
    public static final String HASH_ID = "HASH_ID";
    public static final String ROLE_NAME = "ROLE_NAME";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String GROUP_DISPLAY_NAME = "GROUP_DISPLAY_NAME";
    public static final String MEMBER_DISPLAY_NAME = "MEMBER_DISPLAY_NAME";
    public static final String MEMBER_TYPE = "MEMBER_TYPE";
    public static final String IS_DISABLED = "IS_DISABLED";
    public static final String TAB_ID = "TAB_ID";
    public static final String EXT_OBJECT_ID = "EXT_OBJECT_ID";
    /**
     * AD_EXPLORER sits among the upper-case column names but holds the mixed-case "ADExplorer",
     * which equals no other constant in this class.
     */
    public static final String AD_EXPLORER = "ADExplorer";
    /**
     * "GROUP_MEMBERS" and the value of O365_GROUP_MEMBERS ("O365GroupMembers") are different
     * strings, one in column style and one in table style.
     */
    public static final String GROUP_MEMBERS = "GROUP_MEMBERS";

    /**
     * These int constants are compile-time constants and get copied into the classes that use
     * them. If a value changes, those callers must be recompiled or they keep the old number.
     */
    public static final int LAPS_SETTINGS_CATEGORY_ID = 83;
    /**
     * The category ids in this class are 83 and 84 here, and 52 and 53 below; all four differ, so
     * a switch over a category id can give each its own case.
     */
    public static final int WINDOWS_LAPS_SETTINGS_CATEGORY_ID = 84;
    public static final int LAPS_PWD_ATTRIB_ID = 3045;
    /**
     * The Windows LAPS attribute ids form a block, 3051 password, 3052 expiration time, 3053
     * updated time, 3054 DSRM account name and 3055 account name; 3045, 3050 and 3102 fall outside
     * it, so a range check from 3051 to 3055 picks only the Windows LAPS ones.
     */
    public static final int WINDOWS_LAPS_PWD_ATTRIB_ID = 3051;
    public static final int WINDOWS_LAPS_ACCOUNT_NAME_ATTRIB_ID = 3055;
    public static final int DSRM_PWD_ATTRIB_ID = 3050;
    /**
     * None of these attribute ids is a key in displayNameHash, so
     * displayNameHash.get(LAPS_PWD_ATTRIB_ID) returns null.
     */
    public static final int BITLOCKER_NAME_ATTRIB_ID = 3102;
    public static final int WIN_LAPS_EXPIRATION_TIME_ATTRIB_ID = 3052;
    public static final int WIN_LAPS_UPDATED_TIME_ATTRIB_ID = 3053;
    public static final int WIN_LAPS_DSRM_ACCOUNT_NAME_ATTRIB_ID = 3054;
    
    /**
     * These two are ints, so == against a Long unboxes and compares values: 52 == Long.valueOf(52)
     * is true, but Long.valueOf(52).equals(O365_CATEGORY_ID) is false because the argument boxes
     * to Integer.
     */
    public static final int GAPPS_CATEGORY_ID = 53;
    public static final int O365_CATEGORY_ID = 52;
    /**
     * These are boxed Long objects, not compile-time constants. Compare them with equals(), not
     * ==. Long.valueOf only caches -128 to 127, so two separately boxed 1827L values can be
     * different objects.
     */
    public static final Long HISTORY_TAB_ACTION_ID = 1827L;
    /**
     * Comparing with a primitive long unboxes, so a long 1828 == ENTITILEMENTS_TAB_ACTION_ID is
     * true, but ENTITILEMENTS_TAB_ACTION_ID.equals(1828) is false because 1828 boxes to Integer,
     * not Long.
     */
    public static final Long ENTITILEMENTS_TAB_ACTION_ID =  1828L;
    public static final Long NTFS_ENTITILEMENT_TAB_ACTION_ID = 1829L;
    public static final Long GRP_ENTITILEMENT_TAB_ACTION_ID = 1830L;
    public static final Long  M365_ENTITILEMENT_TAB_ACTION_ID = 1831L;
    /**
     * The action ids run from 1827 to 1831 and then jump to 1836; 1832 to 1835 are not defined
     * here, so a loop over the range 1827 to 1836 would reach ids this class does not name.
     */
    public static final Long  AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID = 1836L;
    
    /**
     * Unlike the Long action ids, this id is an int, so
     * Long.valueOf(999).equals(ADEXPLORER_DOMAIN_REFRESH_REPORT_ID) is false because the int boxes
     * to Integer; compare numeric values instead.
     */
    public static final int ADEXPLORER_DOMAIN_REFRESH_REPORT_ID = 999;
    
    /**
     * This is a raw Hashtable with mixed key types: LDAP attribute names as String keys and
     * numeric ids as Integer keys. A lookup must use the same type. For example, get(8001) finds
     * an entry, but get(8001L) and get("8001") return null. The field is public and not final, so
     * any class can replace or change it after it is initialised.
     */
    public static Hashtable displayNameHash = null;
    
    static {
        // Static blocks and field initialisers run once, in textual order, when the class is
        // initialised. The field was just set to null, so this check always passes here.
        if(displayNameHash == null)
        {
            // Hashtable throws NullPointerException on a null key or value. Every entry below must
            // have both.
            displayNameHash = new Hashtable();
            // String keys are LDAP attribute names and are matched case-sensitively. For example,
            // "wWWHomePage" and "dNSHostName" must keep their exact casing to be found. Values are
            // message keys, not display text.
            displayNameHash.put("distinguishedName","admp.ad_explorer.view_props.common.attrib_disp_name.fully_qualified_name");         
            // The JVM runs class initialisation once, under a lock, so these puts finish before
            // any other thread can read the table through this class; Hashtable methods are
            // synchronised, so later single get calls from many threads need no extra locking.
            displayNameHash.put("whenCreated","admp.ad_explorer.view_props.common.attrib_disp_name.object_created");
            displayNameHash.put("whenChanged","admp.ad_explorer.view_props.common.attrib_disp_name.object_modified");
            displayNameHash.put("objectClass","admp.ad_explorer.view_props.common.attrib_disp_name.object_class");
            // The message keys come from several prefixes, such as admp.common,
            // admp.ad_explorer.view_props and admp.mgmt, so whatever resolves them must know each
            // full key; the table itself does not check that a key resolves.
            displayNameHash.put("objectGUID","admp.common.attrib_disp_name.obj_guid");
            displayNameHash.put("managedBy","admp.ad_explorer.view_props.common.attrib_disp_name.managed_by_name");
            displayNameHash.put("description","admp.ad_explorer.view_props.common.attrib_disp_name.desc");
            displayNameHash.put("street","admp.ad_explorer.view_props.common.attrib_disp_name.street_address");
            // "street" and "streetAddress" both map to the same label, so either attribute name
            // resolves the same way.
            displayNameHash.put("streetAddress","admp.ad_explorer.view_props.common.attrib_disp_name.street_address");
            // Short keys such as "l", "st", "co" and "sn" are stored as written, so a lookup with
            // "L" or "ST" returns null.
            displayNameHash.put("l","admp.ad_explorer.view_props.common.attrib_disp_name.city");           
            displayNameHash.put("st","admp.ad_explorer.view_props.common.attrib_disp_name.state_province");
            displayNameHash.put("postalCode","admp.ad_explorer.view_props.common.attrib_disp_name.zip_postal_code");
            displayNameHash.put("co","admp.ad_explorer.view_props.common.attrib_disp_name.country");
            displayNameHash.put("givenName","admp.common.attrib_disp_name.first_name");
            displayNameHash.put("initials","admp.ad_explorer.view_props.contact.attrib_disp_name.initials");
            displayNameHash.put("sn","admp.ad_explorer.view_props.contact.attrib_disp_name.last_name");
            displayNameHash.put("displayName","admp.ad_explorer.view_props.common.attrib_disp_name.display_name");
            displayNameHash.put("physicalDeliveryOfficeName","admp.ad_explorer.view_props.common.attrib_disp_name.office");
            displayNameHash.put("mail","admp.ad_explorer.view_props.common.attrib_disp_name.email_address");
            displayNameHash.put("telephoneNumber","admp.ad_explorer.view_props.common.attrib_disp_name.telephone_number");
            displayNameHash.put("wWWHomePage","admp.ad_explorer.view_props.contact.attrib_disp_name.web_page");
            displayNameHash.put("postOfficeBox","admp.ad_explorer.view_props.user.attrib_disp_name.po_box");
            displayNameHash.put("homePhone","admp.ad_explorer.view_props.user.attrib_disp_name.home_phone");
            displayNameHash.put("mobile","admp.ad_explorer.view_props.user.attrib_disp_name.mobile");
            displayNameHash.put("facsimileTelephoneNumber","admp.ad_explorer.view_props.common.attrib_disp_name.fax");
            displayNameHash.put("pager","admp.ad_explorer.view_props.common.attrib_disp_name.pager");
            displayNameHash.put("ipPhone","admp.ad_explorer.view_props.user.attrib_disp_name.ip_phone");
            displayNameHash.put("info","admp.common.attrib_disp_name.notes");
            displayNameHash.put("company","admp.ad_explorer.view_props.user.attrib_disp_name.company_name");
            displayNameHash.put("department","admp.ad_explorer.view_props.user.attrib_disp_name.dept");
            displayNameHash.put("title","admp.ad_explorer.view_props.user.attrib_disp_name.title");
            // "memberOf" and "member" map to different message keys, so they are not aliases of
            // one label.
            displayNameHash.put("memberOf","admp.ad_explorer.view_props.contact.attrib_disp_name.group_names");
            displayNameHash.put("member","admp.ad_explorer.view_props.group.attrib_disp_name.name");
            displayNameHash.put("dNSHostName","admp.ad_explorer.view_props.computer.attrib_disp_name.dns_name");
            displayNameHash.put("location","admp.ad_explorer.view_props.computer.attrib_disp_name.location");
            displayNameHash.put("operatingSystem","admp.ad_explorer.view_props.computer.attrib_disp_name.operating_system");
            displayNameHash.put("operatingSystemVersion","admp.ad_explorer.view_props.computer.attrib_disp_name.operating_system_version");
            displayNameHash.put("operatingSystemServicePack","admp.ad_explorer.view_props.computer.attrib_disp_name.service_pack");
            displayNameHash.put("primaryGroupID","admp.ad_explorer.view_props.computer.attrib_disp_name.primary_group");
            // "bitlockerstatus" is all lower case, unlike the camel-case keys around it, so a
            // lookup must use that exact form; "bitlockerStatus" returns null.
            displayNameHash.put("bitlockerstatus","admp.common.attrib_disp_name.bitlocker_status_name");
            displayNameHash.put("groupType","admp.ad_explorer.view_props.group.attrib_disp_name.group_scope");
            displayNameHash.put("userPrincipalName","admp.ad_explorer.view_props.user.attrib_disp_name.user_logon_name");
            displayNameHash.put("profilePath","admp.ad_explorer.view_props.user.attrib_disp_name.user_profile_path");
            displayNameHash.put("scriptPath","admp.ad_explorer.view_props.user.attrib_disp_name.logon_script");
            // "tsIntialProgram" is matched exactly as spelled here, and a lookup using any other
            // spelling returns null.
            displayNameHash.put("tsIntialProgram","admp.ad_explorer.view_props.user.attrib_disp_name.starting_program_at_logon");
            displayNameHash.put("tsProfilePath","admp.ad_explorer.view_props.user.attrib_disp_name.ts_profile");
            displayNameHash.put("mailNickname","admp.ad_explorer.view_props.user.attrib_disp_name.simple_display_name");
            // "protocolsettings" is also all lower case and is found only in that form.
            displayNameHash.put("protocolsettings","admp.ad_explorer.view_props.user.attrib_disp_name.protocol_setting");
            displayNameHash.put("msExchHideFromAddressLists","admp.ad_explorer.view_props.user.attrib_disp_name.hide_from_exch_address_list");
            displayNameHash.put("deliverAndRedirect","admp.ad_explorer.view_props.user.attrib_disp_name.downgrade_high_priority_mail_bound_x400");
            displayNameHash.put("homeMDB","admp.ad_explorer.view_props.user.attrib_disp_name.mailbox_store");
            displayNameHash.put("submissionContLength","admp.common.attrib_disp_name.sending_message_size");
            displayNameHash.put("delivContLength","admp.common.attrib_disp_name.receiving_message_size");
            displayNameHash.put("authOrig","admp.ad_explorer.view_props.user.attrib_disp_name.message_restrictions");
            displayNameHash.put("publicDelegates","admp.ad_explorer.view_props.user.attrib_disp_name.send_message_on_behalf");
            displayNameHash.put("altRecipient","admp.ad_explorer.view_props.user.attrib_disp_name.forward_address");
            displayNameHash.put("msExchRecipLimit","admp.ad_explorer.view_props.user.attrib_disp_name.recipient_limits");
            displayNameHash.put("mDBUseDefaults","admp.ad_explorer.view_props.user.attrib_disp_name.storage_limit");
            displayNameHash.put("mDBOverHardQuotaLimit","admp.ad_explorer.view_props.user.attrib_disp_name.prohibit_send_and_receive_at");
            displayNameHash.put("mDBOverQuotaLimit","admp.ad_explorer.view_props.user.attrib_disp_name.prohibit_send_at");
            displayNameHash.put("deletedItemFlags","admp.ad_explorer.view_props.user.attrib_disp_name.keep_deleted_items_for_days");
            displayNameHash.put("msRADIUSCallbackNumber","admp.ad_explorer.view_props.user.attrib_disp_name.call_back_option");
            displayNameHash.put("msNPCallingStationID","admp.ad_explorer.view_props.user.attrib_disp_name.verifying_caller_station_id");
            displayNameHash.put("msNPAllowDialin","admp.ad_explorer.view_props.user.attrib_disp_name.remote_access_permission");
            displayNameHash.put("msRADIUSFramedIPAddress","admp.ad_explorer.view_props.user.attrib_disp_name.assign_static_ip_address");
            displayNameHash.put("homeDirectory","admp.ad_explorer.view_props.user.attrib_disp_name.local_path");
            displayNameHash.put("homeDrive","admp.ad_explorer.view_props.user.attrib_disp_name.connect_to_drive");
            displayNameHash.put("tsWorkingDir","admp.ad_explorer.view_props.user.attrib_disp_name.working_dir");
            displayNameHash.put("tsDeviceClientDrives","admp.ad_explorer.view_props.user.attrib_disp_name.connect_client_drive_at_logon");
            displayNameHash.put("tsDeviceClientPrinters","admp.ad_explorer.view_props.user.attrib_disp_name.connect_client_printer_at_logon");
            displayNameHash.put("tsDeviceClientDefaultPrinter","admp.ad_explorer.view_props.user.attrib_disp_name.default_main_client_printers");
            displayNameHash.put("tsTimeOutSettingsDisConnections","admp.ad_explorer.view_props.user.attrib_disp_name.end_disconnected_session");
            displayNameHash.put("tsTimeOutSettingsConnections","admp.ad_explorer.view_props.user.attrib_disp_name.active_session_limit");
            displayNameHash.put("tsTimeOutSettingsIdle","admp.ad_explorer.view_props.user.attrib_disp_name.idle_session_limit");
            displayNameHash.put("tsReConnectSettings","admp.ad_explorer.view_props.user.attrib_disp_name.reconnection_settings");
            displayNameHash.put("tsBrokenTimeOutSettings","admp.ad_explorer.view_props.user.attrib_disp_name.when_session_limit_reached_or_connection_broken");
            displayNameHash.put("tsShadowSettings","admp.ad_explorer.view_props.user.attrib_disp_name.enable_remote_control");
            displayNameHash.put("accountExpires","admp.ad_explorer.view_props.user.attrib_disp_name.account_expiration_date");
            // "pwdLastSet" and "userAccountControl" share one message key, so both show the same
            // label.
            displayNameHash.put("pwdLastSet","admp.mgmt.user_mgmt.cre_single_user.text_user_must_change_pwd_next_logon");
            displayNameHash.put("userAccountControl","admp.mgmt.user_mgmt.cre_single_user.text_user_must_change_pwd_next_logon");
            // Enumerating keys() or keySet() yields String and Integer keys mixed, in no set
            // order, since Hashtable does not keep insertion order; a loop that casts every key to
            // String throws ClassCastException on the Integer entries.
            displayNameHash.put("autoReplyMessage","admp.ad_explorer.view_props.user.attrib_disp_name.ils_setting");
            // These int literals are autoboxed to Integer keys, so only Integer lookups match
            // them. They share the table with the String keys above without clashing.
            displayNameHash.put(8001,"admp.ad_explorer.view_props.ou.attrib_disp_name.ou_name");
            // For example, get(1034) returns the account_status key, and
            // get(Integer.valueOf("1034")) does too; a number held as a long must go through (int)
            // or intValue() first, since a Long key such as 1034L finds nothing.
            displayNameHash.put(3001,"admp.ad_explorer.view_props.computer.attrib_disp_name.computer_name");
            displayNameHash.put(3009,"admp.ad_explorer.view_props.computer.attrib_disp_name.role");
            displayNameHash.put(2047,"admp.ad_explorer.view_props.group.attrib_disp_name.group_name");
            displayNameHash.put(1034,"admp.ad_explorer.view_props.user.attrib_disp_name.account_status");
            // Key 1010 maps to the user name label, while 2047, 3001 and 8001 map to group,
            // computer and OU name labels, so each object type looks up its name by a different
            // id.
            displayNameHash.put(1010,"admp.ad_explorer.view_props.user.attrib_disp_name.name");
            // If a key appears in two put calls, the later value replaces the earlier one; put
            // returns the old value, which this block discards, so a repeated key would silently
            // change a label.
            displayNameHash.put(1090,"admp.ad_explorer.view_props.user.attrib_disp_name.deliver_message_both_forwarding_address_and_mailbox");
         }
    }
}
