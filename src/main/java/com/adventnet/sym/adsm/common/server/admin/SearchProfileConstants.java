/*
 * Shared constants for search profiles: numeric profile ids, object type codes, and the names of
 * the database tables and columns that hold profile definitions.
 */
package com.adventnet.sym.adsm.common.server.admin;

public class SearchProfileConstants {
	/**
	 * Declared as int, while the other profile ids are Long; its value 3 coincides with
	 * COMPUTER_OBJECT, though the two belong to separate numbering schemes.
	 */
	public static final int		BULK_MODIFICATION_SEARCH_PROFILE_ID = 3;

	/**
	 * Object type codes 1 to 5, numbered independently of profile ids.
	 */
	public static final int		USER_OBJECT = 1;
	public static final int		GROUP_OBJECT = 2;
	public static final int		COMPUTER_OBJECT = 3;
	public static final int		CONTACT_OBJECT = 4;
	public static final int		ORGANIZATIONAL_UNIT_OBJECT = 5;

	/**
	 * Profile ids are Long values, matching the Long id SearchDBObject passes when it looks up
	 * object classes.
	 */
	public static final Long	AD_SEARCH_PROFILE_ID	= 6L;
	public static final Long	REST_API_SEARCH_PROFILE_ID	= 8L;
	public static final Long	MOBILE_APPS_USER_REPORT_LIST_SEARCH_PROFILE_ID	= 9L;
	public static final Long	MOBILE_APPS_USER_DETAILS_SEARCH_PROFILE_ID	= 10L;
	public static final Long	MOBILE_APPS_COMPUTER_REPORT_LIST_SEARCH_PROFILE_ID	= 11L;
	public static final Long	MOBILE_APPS_COMPUTER_DETAILS_SEARCH_PROFILE_ID	= 12L;
	public static final Long	AUTOMATION_CSV_KEY_ATTRIBUTES_SEARCH_PROFILE_ID = 14L;
	public static final Long	AUTOMATION_CSV_USER_CREATION_MODIFICATION_TEMPLATE_SEARCH_PROFILE_ID = 15L;

	public static final Long    SINGLE_MODIFICATION_SEARCH_PROFILE_ID = 2L;
	
	public static final Long    REST_API_BULK_USER_CREATION_SEARCH_PROFILE_ID = 16L;

    /**
     * The ids run user, computer, group, contact, OU from 20 to 24, which is not the order of the
     * object codes above, where group is 2 and computer is 3.
     */
    public static final Long	MODIFY_SINGLE_USER_SEARCH_COLUMNS_PROFILE_ID = 20L;
    
    public static final Long	MODIFY_SINGLE_COMPUTER_SEARCH_COLUMNS_PROFILE_ID = 21L;
    
    public static final Long	MODIFY_SINGLE_GROUP_SEARCH_COLUMNS_PROFILE_ID = 22L;
    
    public static final Long	MODIFY_SINGLE_CONTACT_SEARCH_COLUMNS_PROFILE_ID = 23L;
    
    public static final Long	MODIFY_SINGLE_OU_SEARCH_COLUMNS_PROFILE_ID = 24L;
    
    /**
     * Table names used to store profile definitions.
     */
    public static final String	ADSM_SEARCH_PROFILE_TABLE	= "ADSMSearchProfile";
	public static final String	ADSM_SP_DISPLAY_COLUMNS_TABLE	= "ADSMSPDisplayColumns";
	public static final String	ADSM_SP_SEARCH_COLUMNS_TABLE	= "ADSMSPSearchColumns";
	public static final String	ADSM_SP_DOMAINS_TABLE	= "ADSMSPDomains";
	public static final String	ADSM_SP_OUS_TABLE		= "ADSMSPOUs";
	public static final String	ADSM_SP_OBJECTS_TABLE 	= "ADSMSPObjects";
	public static final String	ADSM_ATTRIBUTE_DETAILS_TABLE	= "ADSMAttributeDetails";
	/**
	 * Column names; some constant names differ from their values, for example DATA_TYPE holds
	 * "DATA_HANDLER_TYPE" and PRIORITY_COLUMN holds "PRIORITY".
	 */
	public static final String	SEARCH_PROFILE_ID	= "SEARCH_PROFILE_ID"	;
	public static final String	SEARCH_DOMAIN_ID	= "SEARCH_DOMAIN_ID";
	public static final String	ATTRIB_ID	= "ATTRIB_ID";
	public static final String	OBJECT_ID	= "OBJECT_ID";
	public static final String	ATTRIB_LDAP_NAME	= "ATTRIB_LDAP_NAME";
	public static final String DATA_TYPE	= "DATA_HANDLER_TYPE";
	public static final String	ATTRIB_COLUMN_NAME	= "ATTRIB_COLUMN_NAME";
	public static final String	IS_SORT	= "IS_SORT";
	public static final String	SHOW_SEARCH	= "SHOW_SEARCH";
	public static final String	ATTRIB_DISPLAY_NAME	= "ATTRIB_DISP_NAME";
	public static final String	TABLE_NAME	= "TABLE_NAME";
	public static final String	PRIORITY_COLUMN	= "PRIORITY";
	public static final String	DOMAIN_NAME	= "DOMAIN_NAME";
	public static final String	OU_DISTINGUISHED_NAME	= "OU_DISTINGUISHED_NAME";
	public static final String	SEARCH_PROFILE_NAME	= "SEARCH_PROFILE_NAME";	
}
