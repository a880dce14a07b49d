/*
 * Holds the shared keys for technician and delegation handling: top-level column keys, sync module
 * names and centralised-technician feature keys, plus nested groups for request parameters, sync
 * payload fields and API status replies. Every member is static final and each nested class is
 * static, so values are read through the class names without an instance. GROUP_ID_OFFSET works by
 * plain addition: a group with GROUP_ID 42 is listed as 1000000042, and subtracting 1000000000
 * gives 42 back. Several names recur across the groups with different values, so the enclosing
 * class decides which string is used.
 */
package com.calvodex.ads.fw.onpremise.delegation.constants;

public class TechnicianConstants {
	public static final String TECHNICIAN_DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String USER_ID = "USER_ID";
	/**
	 * This NAME holds upper-case "NAME", as does SyncConstants.NAME, while RequestConstants.NAME
	 * holds lower-case "name".
	 */
	public static final String NAME="NAME";
	public static final String DELEGATED_DOMAIN_ROLES = "DELEGATED_DOMAIN_ROLES";  

	/**
	 * TECHNICIAN_SYNC_MODULE and TECHNICIAN_STATUS_SYNC both hold "TechnicianSync", so the two
	 * compare equal and a value alone cannot tell them apart.
	 */
	public static final String  TECHNICIAN_SYNC_MODULE="TechnicianSync";
	public static final String  TECHNICIAN_ROLE_SYNC_MODULE="TechnicianRoleSync";
	public static final String  TECHNICIAN_DELEGATION_SYNC_MODULE="DelegationSync";
	public static final String	TECHNICIAN_DELEGATION_SYNC_OMP_TENANT_SYNC="OMPADAPTenantSync";
	public static final String	TECHNICIAN_DELEGATION_SYNC_ERP_TENANT_SYNC="TenantSync";
	public static final String	TECHNICIAN_DELEGATION_SYNC_ERP_FOREST_SYNC="ForestSync";
	public static final String	TECHNICIAN_DELEGATION_SYNC_ERP_ORG_SYNC="OrganizationSync";
	public static final String	TECHNICIAN_STATUS_SYNC = "TechnicianSync";
	
	/**
	 * Each of these four operation keys holds a value equal to its own name.
	 */
	public static final String ENABLE_DISABLE_CENTRALISED_TECHNICIAN ="ENABLE_DISABLE_CENTRALISED_TECHNICIAN";
	public static final String DELETE_CENTRALISED_TECHNICIAN = "DELETE_CENTRALISED_TECHNICIAN";
	public static final String ADD_CENTRALISED_TECHNICIAN = "ADD_CENTRALISED_TECHNICIAN";
	public static final String UPDATE_CENTRALISED_TECHNICIAN = "UPDATE_CENTRALISED_TECHNICIAN";
	public static final String CENTRALISED_TECHNICIAN_IMPL = "CENTRALISED_TECHNICIAN_IMPL";
	/**
	 * The two feature keys differ only by the trailing "_LIMITED", so a startsWith test against
	 * CENTRALISED_TECHNICIAN_FEATURE would also match the limited key; compare with equals.
	 */
	public static final String CENTRALISED_TECHNICIAN_FEATURE = "CENTRALISED_TECHNICIAN_MANAGEMENT";
	public static final String CENTRALISED_TECHNICIAN_FEATURE_LIMITED = "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED";
	public static final String NO_DESCRIPTION="No Description";
	/**
	 * Added to a technician group's GROUP_ID when groups are listed beside technicians, so a group
	 * id never equals a user id; requests subtract it again.
	 */
	public static final long GROUP_ID_OFFSET = 1000000000L;
	public static final String ACTIVE ="ACTIVE";
	public static final String OPERATOR = "OPERATOR";
	/**
	 * The top-level key is "IS_ALL_DELEGATION_SELECTED", which differs from
	 * RequestConstants.ALL_DELEGATION ("ALL_DELEG") and SyncConstants.ALL_DELEGATIONS.
	 */
	public static final String IS_ALL_DELEGATION_SELECTED="IS_ALL_DELEGATION_SELECTED";
	public static final  String COLUMN_NAME = "COLUMN_NAME";
	public static final String DELEGATION_TYPE = "DELEGATION_TYPE";
	public static final String ROWS = "ROWS";
	/**
	 * FAILED_PRODUCTS holds "FAILED_PRODUCTS", not the "failedProductList" held by
	 * RequestConstants.FAILED_PRODUCTS_LIST.
	 */
	public static final String FAILED_PRODUCTS = "FAILED_PRODUCTS";
	public static final String IS_ENABLED = "IS_ENABLED";
	/**
	 * IS_DISABLED holds the same string as RequestConstants.IS_DISABLED, so either constant yields
	 * an identical key.
	 */
	public static final String IS_DISABLED = "IS_DISABLED";
	public static final String DISABLED = "DISABLED";
	/**
	 * These three values are lower-case, and ACTION and ENABLE equal their RequestConstants
	 * counterparts; no lower-case "disable" exists in RequestConstants.
	 */
	public static final String ACTION = "action";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	public static final String VIEW_DETAILS = "View Details";

	/**
	 * Request keys mix camelCase values such as "userList" with upper-case values such as
	 * "PASSWORD", and a value need not match its name: DELEGATION_VS_ROLE_MAPPING holds
	 * "roleVsdelegationmap".
	 */
	public static class RequestConstants{
		public static final String USERLIST = "userList";
		public static final String USERDETAILS = "userDetails";
		/**
		 * DOMAIN_NAME here holds "domainName", while DOMAINNAME further down holds "DOMAIN_NAME",
		 * the same string as the top-level DOMAIN_NAME.
		 */
		public static final String DOMAIN_NAME="domainName";
		public static final String TECHNICIAN_DOMAIN_NAME = "technicianDomainName";
		public static final String ROLES = "roles";
		public static final String DELEGATIONS = "delegations";
		public static final String DELEGATIONIDS = "delegationIDs";
		public static final String ROLEIDS = "roleIDs";
		public static final String DELEGATION_VS_ROLE_MAPPING="roleVsdelegationmap";
		public static final String DELEGATION_NAME="delegationName";
		public static final String PARAMS="params";
		public static final String PASSWORD="PASSWORD";
		public static final String EMAIL_ID = "EMAIL_ID";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String SELECTED_ROLES = "SELECTED_ROLES";
		public static final String PRODUCT_DELEGATIONS = "productDelegations";
		public static final String ACTION = "action";
		public static final String ENABLE = "enable";

		public static final String LOCALE = "locale"; 
		/**
		 * DOMAIN holds "Domain" with a capital first letter, unlike the other lower-case camelCase
		 * keys in this block.
		 */
		public static final String DOMAIN = "Domain"; 
		public static final String NAME="name"; 
		public static final String EMAILID="emailId"; 
		public static final String DELEGATED_ROLE_NAMES = "delegatedRoleNames";
		public static final String DELEGATED_ROLES = "delegatedRoles";
		public static final String USER_NAME = "userName";
		public static final String SUCCESS = "success";
		public static final String FAILURE = "failure";
		public static final String OPERATION = "OPERATION";
		/**
		 * MODIFY_OPERATION holds "UPDATE", so an operation value equal to "MODIFY" matches none of
		 * these three constants.
		 */
		public static final String ADD_OPERATION = "ADD";
		public static final String MODIFY_OPERATION = "UPDATE";
		public static final String DELETE_OPERATION = "DELETE";
		public static final String FAILED_USER_DATA = "failedUserDetails";
		public static final String FAILED_PRODUCTS_LIST = "failedProductList";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String PRODUCT_NAME = "PRODUCT_NAME";
		/**
		 * The per-user failure details travel under the short key "details", not under a name
		 * built from the constant.
		 */
		public static final String FAILED_USER_VS_PRODUCT_DETAILS = "details";
		public static final String STATUS_MSG_DETAILED="STATUS_MSG_DETAILED";
		public static final String PRODUCT_AUTHENTICATION = "PRODUCT_AUTHENTICATION";
		public static final String AD_AUTHENTICATION = "AD_AUTHENTICATION";
		public static final String DOMAIN_ID = "DOMAIN_ID"; 
		public static final String AUTH_TYPE = "AUTH_TYPE"; 
		public static final String IS_ERROR = "IS_ERROR"; 
		public static final String ERROR_MSG = "ERROR_MSG"; 
		public static final String TECHNICIAN_IDS = "TECHNICIAN_IDS"; 
		/**
		 * ID holds lower-case "id", while TECHNICIAN_ID and DOMAIN_ID use upper-case values.
		 */
		public static final String ID = "id"; 
		public static final String DOMAIN_LIST = "domainList";
		public static final String TECHNICIAN_ID = "TECHNICIAN_ID";
		public static final String SELECTED_DELEGATIONS = "SELECTED_DELEGATIONS";
		public static final String SELECTED_DELEGATION_VS_ROLES = "SELECTED_DELEGATION_VS_ROLES";
		public static final String DELEGATION_INFO = "DELEGATION_INFO";
		public static final String CLIENT_VALUE = "CLIENT_VALUE";
		public static final String SERVER_VALUE = "SERVER_VALUE";
		/**
		 * ALL_DELEGATION holds the shortened "ALL_DELEG", which equals neither
		 * SyncConstants.ALL_DELEGATIONS nor IS_ALL_DELEGATION_SELECTED.
		 */
		public static final String ALL_DELEGATION = "ALL_DELEG";
		public static final String DOMAINNAME = "DOMAIN_NAME";
		public static final String USERNAME = "USERNAME";
		/**
		 * KEY and VALUE are lower-case pair names, unlike CLIENT_VALUE and SERVER_VALUE above.
		 */
		public static final String KEY = "key";
		public static final String VALUE = "value";
		public static final String IS_DISABLED = "IS_DISABLED";
		public static final String IS_REFRESH = "IS_REFRESH";
		public static final String IS_SEARCH_REQUEST = "IS_SEARCH_REQUEST";
		public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";
		public static final String EDIT_ALLOWED = "EDIT_ALLOWED";
		public static final String DISABLED_TOOLTIP_TEXT = "DISABLED_TOOLTIP_TEXT";
		public static final String EDIT_DISABLED_TOOLTIP = "EDIT_DISABLED_TOOLTIP";
		public static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
		public static final String ROLES_COMPONENT_NAME = "ROLES_COMPONENT_NAME";
		public static final String DISABLED_TOOLTIP = "DISABLED_TOOLTIP";
		public static final String ENABLED = "ENABLED";
		public static final String ACTION_ALLOWED = "ACTION_ALLOWED";
		public static final String CELLS = "CELLS";
		public static final String HTML_SAFE = "HTML_SAFE";
		public static final String COMPONENT = "COMPONENT";
		public static final String VIEW_DETAILS = "VIEW_DETAILS";
		public static final String AD_USER_SELECTION_LIMIT = "AD_USER_SELECTION_LIMIT";
		public static final String IS_NO_PRODUCT_SUPPORTED = "IS_NO_PRODUCT_SUPPORTED";
		public static final String ROLE_TO_DELEGATION = "ROLE_TO_DELEGATION";
	}
	/**
	 * Sync payload keys mix styles: ROLE_DETAILS and DELEGATION_DETAILS hold camel-cased values,
	 * and DOMAINNAME holds "DOMAINNAME" with no underscore, unlike RequestConstants.DOMAINNAME.
	 */
	public static class SyncConstants{
		public static final String ROLE_DETAILS = "RoleDetails";
		public static final String DELEGATION_DETAILS = "DelegationDetails";
		public static final String IS_PRODUCT_USER = "IS_PRODUCT_USER";
		public static final String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
		public static final String NAME="NAME";
		public static final String DOMAINNAME = "DOMAINNAME";
		public static final String ALL_DELEGATIONS = "ALL_DELEGATIONS";
	}
	/**
	 * Status values here are upper-case "SUCCESS" and "FAILURE", whereas RequestConstants.SUCCESS
	 * and FAILURE hold lower-case strings, so the two sets never compare equal.
	 */
	public static class APIStatusConstants{
		public static final String STATUS = "STATUS";
		public static final String SUCCESS = "SUCCESS";
		public static final String FAILURE = "FAILURE";
		/**
		 * The message travels under the key "MESSAGE", which is separate from STATUS_MESSAGE at
		 * the end of this class.
		 */
		public static final String ERROR_MESSAGE = "MESSAGE";
		public static final String ERROR = "ERROR";
		public static final String ERROR_CODE = "ERROR_CODE";
		/**
		 * Each error code below is a distinct string, so ERROR_CODE values are matched by exact
		 * text, one code per condition.
		 */
		public static final String DUPLICATE_USER = "HDT001";
		public static final String USER_NOT_AUTHORISED = "HDTOO2";
		public static final String UNKNOWN_ERROR = "HDT003";
		public static final String UNSUPPORTED_MULTI_ROLE_DELEGATION = "HDT004";
		public static final String DOMAIN_NOT_AVAILABLE = "HDT005";
		public static final String LICENSE_EXEEDED = "HDT006";
		public static final String CUSTOM_ERROR = "HDT007";
		public static final String USER_NOT_DISCOVERED = "HDT008";
		public static final String TENANT_DISABLED = "HDT009";
		public static final String ROLE_NOT_AVAILABLE = "HDT010";
		public static final String USER_NOT_FOUND = "HDT011";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	}
}
