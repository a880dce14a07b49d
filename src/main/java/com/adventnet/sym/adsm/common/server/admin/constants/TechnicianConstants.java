/*
 * Holds string keys, module names, operation values and error codes for technicians, their roles
 * and their delegations. Top-level fields carry column-style keys and sync module names. The three
 * nested static classes group request parameter names, sync result keys and API status codes, so
 * the same short name can carry a different string in each group.
 */
package com.adventnet.sym.adsm.common.server.admin.constants;

/**
 * Contains the constants specific to Technician
 *
 */
public class TechnicianConstants
{
     // Delegated roles
	public final static String TECHNICIAN_DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";
	public final static String LOGIN_ID = "LOGIN_ID";
    /**
     * Inside RequestConstants an unqualified DOMAIN_NAME means that class's own "domainName"
     * field, which hides this one; write TechnicianConstants.DOMAIN_NAME there to get this value.
     */
    public final static String DOMAIN_NAME = "DOMAIN_NAME";
    public final static String USER_ID = "USER_ID";
    /**
     * SyncConstants.NAME holds the same upper-case string, while RequestConstants.NAME is the
     * lower-case "name", so NAME keys are not interchangeable across groups.
     */
    public final static String NAME = "NAME";
    public final static String DELEGATED_DOMAIN_ROLES = "DELEGATED_DOMAIN_ROLES";
    
    public static final String TECHNICIAN_SYNC_MODULE = "TechnicianSync";
    
    public static final String TECHNICIAN_ROLE_SYNC_MODULE = "TechnicianRoleSync";
    
    public static final String TECHNICIAN_DELEGATION_SYNC_MODULE = "DelegationSync";
    
    /**
     * These sync names share a constant-name prefix, but their string values have no common
     * prefix, so code that matches them must use the exact strings.
     */
    public static final String TECHNICIAN_DELEGATION_SYNC_OMP_TENANT_SYNC = "OMPADAPTenantSync";
    public static final String TECHNICIAN_DELEGATION_SYNC_ERP_TENANT_SYNC = "TenantSync";
    public static final String TECHNICIAN_DELEGATION_SYNC_ERP_FOREST_SYNC = "ForestSync";
    public static final String TECHNICIAN_DELEGATION_SYNC_ERP_ORG_SYNC = "OrganizationSync";
    /**
     * Each of these operation keys uses its own constant name as its value, so the name and the
     * string stay identical.
     */
    public static final String ENABLE_DISABLE_CENTRALISED_TECHNICIAN = "ENABLE_DISABLE_CENTRALISED_TECHNICIAN";
    public static final String DELETE_CENTRALISED_TECHNICIAN = "DELETE_CENTRALISED_TECHNICIAN";
    public static final String ADD_CENTRALISED_TECHNICIAN = "ADD_CENTRALISED_TECHNICIAN";
    public static final String UPDATE_CENTRALISED_TECHNICIAN = "UPDATE_CENTRALISED_TECHNICIAN";
    public static final String CENTRALISED_TECHNICIAN_IMPL = "CENTRALISED_TECHNICIAN_IMPL";

    public static final String CENTRALISED_TECHNICIAN_FEATURE = "CENTRALISED_TECHNICIAN_MANAGEMENT";
    
    public static final String NO_DESCRIPTION = "No Description";
    
    public static final String ACTIVE = "ACTIVE";

    /**
     * A plain int default of 25 technicians for the limited license; as a primitive compile-time
     * constant it is copied into callers when they compile.
     */
    public static final int LOG360_LIMITED_LICENSE_DEFAULT_TECHNICIANS_COUNT = 25;
    
    
    /**
     * Keys for request and response payloads. The casing varies: DOMAIN is "Domain" while
     * DOMAIN_NAME is "domainName", and map and JSON key lookups are case-sensitive.
     */
    public static class RequestConstants{

        public static final String USERLIST = "userList";
        public static final String USERDETAILS = "userDetails";
        public static final String DOMAIN_NAME = "domainName";
        public static final String TECHNICIAN_DOMAIN_NAME = "technicianDomainName";
        public static final String ROLES = "roles";
        public static final String DELEGATIONS = "delegations";
        public static final String DELEGATIONIDS = "delegationIDs";
        public static final String ROLEIDS = "roleIDs";
        public static final String DELEGATION_VS_ROLE_MAPPING = "mapping";
        public static final String DELEGATION_NAME = "delegationName";
        public static final String PARAMS = "params";
        /**
         * PASSWORD, EMAIL_ID, DESCRIPTION and SELECTED_ROLES use upper case, unlike the camel-case
         * keys around them, so both casings appear in this one group.
         */
        public static final String PASSWORD = "PASSWORD";
        public static final String EMAIL_ID = "EMAIL_ID";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String SELECTED_ROLES = "SELECTED_ROLES";
        public static final String PRODUCT_DELEGATIONS = "productDelegations";
        public static final String ACTION = "action";
        public static final String ENABLE = "enable";
        public static final String LOCALE ="locale";
        public static final String DOMAIN="Domain";
        public static final String NAME="name";
        public static final String EMAILID="emailId";
        public static final String DELEGATED_ROLE_NAMES = "delegatedRoleNames";
        public static final String USER_NAME = "userName";
        
        public static final String SUCCESS = "success";
        public static final String FAILURE = "failure";
        public static final String OPERATION = "OPERATION";
        /**
         * Operation values pair with the OPERATION key; MODIFY_OPERATION is the string UPDATE, not
         * MODIFY.
         */
        public static final String ADD_OPERATION = "ADD";
        public static final String MODIFY_OPERATION = "UPDATE";
        public static final String DELETE_OPERATION = "DELETE";
        
        public static final String FAILED_USER_DATA = "failedUserDetails";
        public static final String FAILED_PRODUCTS_LIST = "failedProductList";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String PRODUCT_NAME = "PRODUCT_NAME";
        public static final String FAILED_USER_VS_PRODUCT_DETAILS = "details";
        public static final String STATUS_MSG_DETAILED = "STATUS_MSG_DETAILED";
        public static final String PRODUCT_AUTHENTICATION = "PRODUCT_AUTHENTICATION";
        public static final String AD_AUTHENTICATION = "AD_AUTHENTICATION";
        
        public static final String DOMAIN_ID = "DOMAIN_ID";
        public static final String AUTH_TYPE = "AUTH_TYPE";
        
        public static final String IS_ERROR = "IS_ERROR";
        public static final String ERROR_MSG = "ERROR_MSG";

    }
    
    /**
     * Keys for sync data: ROLE_DETAILS and DELEGATION_DETAILS are capitalised words, while the
     * rest are upper-case column names.
     */
    public static class SyncConstants{

        public static final String ROLE_DETAILS = "RoleDetails";
        public static final String DELEGATION_DETAILS = "DelegationDetails";
        public static final String IS_PRODUCT_USER = "IS_PRODUCT_USER";
        public static final String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
        public static final String NAME = "NAME";
        public static final String DOMAINNAME = "DOMAINNAME";
        
    }
    
    /**
     * SUCCESS and FAILURE here are upper case, unlike the lower-case pair in RequestConstants, so
     * a status check must use the constant from the matching group.
     */
    public static class APIStatusConstants{
        
      public static final String STATUS = "STATUS";
      public static final String SUCCESS = "SUCCESS";
      public static final String FAILURE = "FAILURE";
      /**
       * ERROR_MESSAGE maps to the key MESSAGE, not to ERROR_MESSAGE.
       */
      public static final String ERROR_MESSAGE = "MESSAGE";
      public static final String ERROR = "ERROR";
      public static final String ERROR_CODE = "ERROR_CODE";
      /**
       * Error codes are compared as exact strings, so copy each code character for character from
       * these constants rather than retyping it.
       */
      public static final String DUPLICATE_USER = "HDT001";
      public static final String USER_NOT_AUTHORISED = "HDTOO2";
      public static final String UNKNOWN_ERROR = "HDT003";
      public static final String UNSUPPORTED_MULTI_ROLE_DELEGATION = "HDT004";
      public static final String DOMAIN_NOT_AVAILABLE = "HDT005";
      public static final String LICENSE_EXEEDED = "HDT006";
      public static final String CUSTOM_ERROR = "HDT007";
      
    }
}
