/*
 * Holds string names and numeric ids shared by the layout classes. FcLayoutFieldGroup implements
 * this interface so that, when it fills a persistence row, it can use names such as SUB_TAB_ID,
 * FIELD_GROUP_NAME and DESCRIPTION without qualifying them. Most members are String literals whose
 * value matches their own name or a CamelCase name. A few are int, Integer or Long ids.
 */
package com.adventnet.sym.adsm.common.server.layout;

/**
 * Every field declared in an interface is implicitly public, static and final. Implementing
 * classes inherit these names unqualified.
 */
public interface FcLayoutConstants {

	//FC BEGIN
	//FcTab
	public static final String FC_TAB = "FcTab";
	public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
	public static final String IAMAPP_ID = "IAMAPP_ID";
	public static final String TAB_ID = "TAB_ID";
	public static final String TAB_NAME = "TAB_NAME";
	/**
	 * A generic column name reused across entities. FcLayoutFieldGroup.addRow writes the group's
	 * description under it.
	 */
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String PRIORITY = "PRIORITY";
	public static final String FC_SUB_TAB_GROUP = "FcSubTabGroup";
	/**
	 * These have no modifiers but are still public static final constants, because they are
	 * declared in an interface.
	 */
	String SUB_TAB_GROUP_ID = "SUB_TAB_GROUP_ID";
	String SUB_TAB_GROUP_NAME = "SUB_TAB_GROUP_NAME";
	String IS_OPTION_TAB = "IS_OPTION_TAB";
	String IS_CUSTOM_TAB = "IS_CUSTOM_TAB";
	String IAMAPP_TAB_TYPE = "IAMAPP_TAB_TYPE";
	String OPTION_TAB_TYPE = "OPTION_TAB_TYPE";
	
	//FcSubTab
	public static final String FC_SUB_TAB = "FcSubTab";
	/**
	 * FcLayoutFieldGroup.addRow copies this column from the parent sub-tab row into each new
	 * field-group row, which links the group to its sub-tab.
	 */
	public static final String SUB_TAB_ID = "SUB_TAB_ID";
	public static final String SUB_TAB_NAME = "SUB_TAB_NAME";
	public static final String SUB_TAB_TYPE = "SUB_TAB_TYPE";
	public static final String SUB_TAB_DISPLAY_NAME = "SUB_TAB_DISPLAY_NAME";
	public static final String DEFAULT_SELECTED_SUB_TAB = "DEFAULT_SELECTED_SUB_TAB";
	public static final String FIELD_GROUPS_STATUS_MSG = "FIELD_GROUPS_STATUS_MSG";

	//FcFieldGroups
	public static final String FC_FIELD_GROUPS = "FcFieldGroups";
	/**
	 * FcLayoutFieldGroup.addRow does not set this column on the rows it builds; it writes only the
	 * sub-tab id and the group's own attributes.
	 */
	public static final String FIELD_GROUP_ID = "FIELD_GROUP_ID";
	public static final String FIELD_GROUP_NAME = "FIELD_GROUP_NAME";
	public static final String IS_CUSTOM_ATTR_FIELD_GROUP = "IS_CUSTOM_ATTR_FIELD_GROUP";

	//FcFields
	public static final String FC_FIELDS = "FcFields";
	public static final String FIELD_ID = "FIELD_ID";
	public static final String FIELD_NAME = "FIELD_NAME";
	public static final String DEFAULT_COMPONENT_ID = "DEFAULT_COMPONENT_ID";
	public static final String MATCH_CRITERIA_ID = "MATCH_CRITERIA_ID";

	//FcNamingFormatVals
	public static final String FC_NAMING_FORMAT_VALS = "FcNamingFormatVals";
	public static final String FORMAT_ID = "FORMAT_ID";
	public static final String FORMAT_ID_LIST = "FORMAT_ID_LIST";

	//FcTemplateCategoryToFields
	public static final String FC_TEMPLATE_CATEGORY_TO_FIELDS = "FcTemplateCategoryToFields";
	public static final String IS_SUB_TAB_RESTRICTED = "IS_SUB_TAB_RESTRICTED";
	public static final String FC_HDT_TO_ALL_LAYOUT_MAPPING = "FcHDTtoAllLayoutMapping";
	/**
	 * The trailing NO I18N comments mark these literals as fixed identifiers that are kept out of
	 * translation.
	 */
	public static final String FC_HDT_TO_LAYOUT_MAPPING = "FcHDTtoLayoutMapping";     //NO I18N
	public static final String FC_HDT_TO_TEMPLATE_MAPPING = "FcHDTtoTemplateMapping"; // NO I18N
	public static final String FC_HDT_TO_DEFAULT_LAYOUT_MAPPING = "FcHDTtoDefaultLayoutMapping"; // NO I18N


	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String TYPE_OF_DATA = "TYPE_OF_DATA";
	public static final String POLICY_ID ="POLICY_ID";
	public static final String IS_ALL_SELECTED = "IS_ALL_SELECTED";
	public static final String IS_DEFAULT_LAYOUT = "IS_DEFAULT_LAYOUT";
	public static final String USER_CREDENTIAL = "USER_CREDENTIAL";
	public static final String DATA_PROVIDER_CLASS = "DATA_PROVIDER_CLASS";
	public static final String LAYOUTDATA_TABLE_NAME = "LAYOUTDATA_TABLE_NAME";

	//FcFieldsInRuleResultMapping
	public static final String FIELD_IN_RULE_RESULT = "FcFieldsInRuleResultMapping";
	//FcFieldsInRuleConditionMapping
	public static final String FIELD_IN_RULE_CONDITION = "FcFieldsInRuleConditionMapping";
	//FcFieldsInRuleMatchCriterias
	public static final String FIELD_IN_RULE_MATCH_CRITERIAS = "FcFieldsInRuleMatchCriterias";
	//FC END
	// Mapping of Template Category Id to IAMApp Id
	public static final String FC_TEMPLATE_CATEGORY_TO_IAMAPPS = "FcTemplateCategoryToIAMApps";

	//FC BULK USER BEGIN
	public static final String FC_COPY_OBJECT_FIELDS = "FcCopyObjectFields";
	public static final String FC_COPY_OBJECT_FIELDS_MAPPING = "FcCopyObjectFieldsMapping";
	public static final String FC_COPY_OBJECT_DETAILS = "FcCopyObjectDetails";

	//FCIAMApps
	public static final String IAMAPPS = "IAMApps";
	public static final String IAM_CATEGORY_ID = "IAM_CATEGORY_ID";
	public static final String IAM_APP_NAME = "IAM_APP_NAME";
	/**
	 * These are boxed Integer values. When comparing them with other Integer objects, use equals
	 * or unbox them, because == on two Integer objects compares references.
	 */
	public static final Integer ACTIVE_DIRECTORY_APPID = 1;
	public static final Integer GOOGLE_APPS_APPID = 2;
	public static final Integer OFFICE_365_APPID = 3;

	//FcBulkUserSelectedIamAppVals
	public static final String FC_BULKUSER_SELECTED_IAMAPP_VALS = "FcBulkUserSelectedIamAppVals";
	public static final String ATTR_DETAIL_FETCHER_CLASSNAME = "ATTR_DETAIL_FETCHER_CLASSNAME";

	public static final String IS_SELECTED = "IS_SELECTED";

	//FC END
	
	public static final String FC_WFREQUESTER_TO_ALL_LAYOUT_MAPPING = "FcRequesterAllLayoutMapping";
	public static final String FC_WFREQUESTER_TO_LAYOUT_MAPPING = "FcRequestertoLayoutMapping";     //NO I18N
	//FC_WFREQUESTERPOLICY_TO_ALL_LAYOUT_MAPPING
	public static final String FC_WFREQUESTERPOLICY_TO_ALL_LAYOUT_MAPPING = "FcRequesterPolicyAllLayoutMap";
	public static final String FC_WFREQUESTERPOLICY_TO_LAYOUT_MAPPING = "FcRequesterPolicytoLayoutMap";
	
	//FC HDT to AD 
	public static final int USER_OBJECT_ID = 1;
	public static final int GROUP_OBJECT_ID = 2;
	public static final int COMPUTER_OBJECT_ID = 3;
	public static final int CONTACT_OBJECT_ID = 4;
	public static final int OU_OBJECT_ID = 5;
	/**
	 * Declared as Integer rather than int, so these are not constant expressions and cannot appear
	 * as switch case labels.
	 */
	public static final Integer AD_USER_OBJECT_GUID_ATTRIB_ID = 1145; //objectGuid
	public static final Integer AD_GROUP_SID_ATTRIB_ID = 2023;								// SID (GROUP/USER)
	public static final String FC_HDT_GROUP_TO_ALL_LAYOUT_MAPPING_TABLE = "FcHDTGroupToAllLayoutMapping";
	public static final String FC_HDT_GROUP_TO_LAYOUT_MAPPING_TABLE = "FcHDTGroupToLayoutMapping";
	public static final String GROUP_ID = "GROUP_ID";
	
	//FM mutually exclusive Field groups
	public static final String FC_MUTUALLY_EXCLUSIVE_FIELD_GROUPS = "FcMutuallyExclusiveFieldGroups";
	public static final String FC_MUTUALLY_EXCLUSIVE_FIELDS		  = "FcMutuallyExclusiveFields";
	public static final String MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID  = "MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID";

	//Modify OU and Group template categories
	public static final Long OU_MODIFY_TEMPLATE_CATEGORY_ID = 18l;
	public static final Long GROUP_MODIFY_TEMPLATE_CATEGORY_ID = 8l;

}
