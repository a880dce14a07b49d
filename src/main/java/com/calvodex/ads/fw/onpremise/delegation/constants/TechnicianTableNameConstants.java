/*
 * Holds the exact names of the delegation database tables and their columns, and a set of integer
 * type codes for criteria. Each table has its own nested holder, so a query takes TABLE and the
 * column names from the same class. Nothing here creates, reads or checks a table. Each value must
 * therefore match the schema exactly, case included, or a query built from it names a table or
 * column that is not there.
 */
package com.calvodex.ads.fw.onpremise.delegation.constants;

public class TechnicianTableNameConstants
{

    /**
     * Rows that link a user to a role through DELEGATED_ROLE_ID. The domain is kept by name here,
     * not by id.
     */
    public static final class ADSTECHNICIANDELEGATEDROLES
    {
        public final static String TABLE = "ADSTechnicianDelegatedRoles";
        public final static String DELEGATED_ROLE_ID = "DELEGATED_ROLE_ID";
        public final static String USER_ID = "USER_ID";
        public final static String ROLE_ID = "ROLE_ID";
        public final static String DOMAIN_NAME = "DOMAIN_NAME";
    }

    /**
     * Technician-to-product rows. Each row carries both TECHNICIAN_ID and USER_ID, and
     * TECHNICIAN_STATUS is held per product row rather than once per technician.
     */
    public static final class ADSTECHNICIANVSPRODUCTS
    {
        public final static String TABLE = "ADSTechnicianVsProducts";
        public final static String PRODUCT_ID = "PRODUCT_ID";
        public final static String TECHNICIAN_ID = "TECHNICIAN_ID";
        public final static String USER_ID = "USER_ID";
        public final static String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
    }

    /**
     * The holder's name contains TECHNICIAN, but TABLE resolves to ADSComponentRoles. Code must
     * use the TABLE constant, not the holder name, when naming the table.
     */
    public static final class ADSTECHNICIANCOMPONENTROLES
    {
        public final static String TABLE = "ADSComponentRoles";
        public final static String COMPONENT_ROLE_ID = "COMPONENT_ROLE_ID";
        public final static String COMPONENT_ROLE_NAME = "COMPONENT_ROLE_NAME";
    }

    /**
     * Link table that pairs COMPONENT_ROLE_ID with PRODUCT_ID. Both strings equal the columns of
     * the same name in ADSTECHNICIANCOMPONENTROLES and ADSTECHNICIANVSPRODUCTS.
     */
    public static final class ADSCOMPONENTROLESVSPRODUCTS
    {
        public final static String TABLE = "ADSComponentRolesVsProducts";
        public final static String COMPONENT_ROLE_ID = "COMPONENT_ROLE_ID";
        public final static String PRODUCT_ID = "PRODUCT_ID";
    }

    public static final class ADSDELEGATIONTYPES
    {
        public final static String TABLE = "ADSDelegationTypes";
        public final static String DELEGATION_TYPE = "DELEGATION_TYPE";
        public final static String DELEGATION_TYPE_ID = "DELEGATION_TYPE_ID";
    }

    /**
     * DELEGTYPE_VS_PRODUCT_ID is the same column name that ADSDELEGATIONSYNCMODULES carries, so
     * the two tables share that key name.
     */
    public static final class ADSDELEGATIONTYPEVSPRODUCTS
    {
        public final static String TABLE = "ADSDelegationTypeVsProducts";
        public final static String DELEGTYPE_VS_PRODUCT_ID = "DELEGTYPE_VS_PRODUCT_ID";
        public final static String PRODUCT_ID = "PRODUCT_ID";
        public final static String DELEGATION_TYPE_ID = "DELEGATION_TYPE_ID";
    }

    /**
     * DELEGATION_ID is also a column in ADSTECHNICIANDELEGATIONVSPRODUCTS and
     * ADSTECHNICIANVSDELEGATIONS. DELEGATION_TYPE_ID matches the column in ADSDELEGATIONTYPES.
     */
    public static final class ADSTECHNICIANDELEGATIONS
    {
        public final static String TABLE = "ADSTechnicianDelegations";
        public final static String DELEGATION_ID = "DELEGATION_ID";
        public final static String DELEGATION_TYPE_ID = "DELEGATION_TYPE_ID";
        public final static String DELEGATION_ENTRY = "DELEGATION_ENTRY";
    }

    public static final class ADSTECHNICIANDELEGATIONVSPRODUCTS
    {
        public final static String TABLE = "ADSTechnicianDelegationVsProducts";
        public final static String DELEGATION_ID = "DELEGATION_ID";
        public final static String PRODUCT_ID = "PRODUCT_ID";
    }

    /**
     * TECHNICIAN_VS_DELEGATION_ID is the column that ADSTECHNICIANDELEGATIONSVSCOMPONENTROLES uses
     * to attach component roles to one technician-delegation pairing.
     */
    public static final class ADSTECHNICIANVSDELEGATIONS
    {
        public final static String TABLE = "ADSTechnicianVsDelegations";
        public final static String TECHNICIAN_VS_DELEGATION_ID = "TECHNICIAN_VS_DELEGATION_ID";
        public final static String DELEGATION_ID = "DELEGATION_ID";
        public final static String TECHNICIAN_ID = "TECHNICIAN_ID";
    }

    public static final class ADSTECHNICIANVSCOMPONENTROLES
    {
        public final static String TABLE = "ADSTechnicianVsComponentRoles";
        public final static String COMPONENT_ROLE_ID = "COMPONENT_ROLE_ID";
        public final static String TECHNICIAN_ID = "TECHNICIAN_ID";
    }

    public static final class ADSTECHNICIANDELEGATIONSVSCOMPONENTROLES
    {
        public final static String TABLE = "ADSTechnicianDelegationsVsComponentRoles";
        public final static String TECHNICIAN_VS_DELEGATION_ID = "TECHNICIAN_VS_DELEGATION_ID";
        public final static String COMPONENT_ROLE_ID = "COMPONENT_ROLE_ID";
    }
    
    /**
     * AD user details can be filtered by DOMAIN_ID or by DOMAIN_NAME, and also by IS_DELETED and
     * OBJECT_GUID.
     */
    public static final class ADSADUSERGENERALDETAILS
    {
        public final static String TABLE = "ADSADUserGeneralDetails";
        public final static String DOMAIN_ID = "DOMAIN_ID";
        public final static String DOMAIN_NAME = "DOMAIN_NAME";
        public final static String SAM_ACCOUNT_NAME = "SAM_ACCOUNT_NAME";
        public final static String CANONICAL_NAME = "CANONICAL_NAME";
        public final static String DISPLAY_NAME = "DISPLAY_NAME";
        public final static String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
        public final static String IS_DELETED ="IS_DELETED";
        public final static String OBJECT_GUID ="OBJECT_GUID";
    }
    
    public static final class ADSDELEGATIONSYNCMODULES
    {
        public final static String TABLE = "ADSDelegationSyncModules";
        public final static String MODULE_NAME = "MODULE_NAME";
        public final static String SYNC_COLUMN_NAME = "SYNC_COLUMN_NAME";
        public final static String DELEGTYPE_VS_PRODUCT_ID = "DELEGTYPE_VS_PRODUCT_ID";
    }
    
    /**
     * Per-product flag columns. DELEGATION_TYPE here is a column of this table, separate from the
     * ADSDELEGATIONTYPES table.
     */
    public static final class ADSPRODUCTDELEGATIONDETAILS
    {
        public final static String TABLE = "ADSProductDelegationDetails";
        public final static String PRODUCT_ID = "PRODUCT_ID";
        public final static String IS_AD_AUTHENTICATION_AVAILABLE = "IS_AD_AUTHENTICATION_AVAILABLE";
        public final static String IS_PRODUCT_AUTHENTICATION_AVAILABLE = "IS_PRODUCT_AUTHENTICATION_AVAILABLE";
        public final static String IS_MULTI_ROLE_SELECTION = "IS_MULTI_ROLE_SELECTION";
        public final static String ADMIN_ROLE_FOR_ALL_DELEGATION = "ADMIN_ROLE_FOR_ALL_DELEGATION";
        public final static String SELECT_ALL_DELEGATION_AVAILABLE = "SELECT_ALL_DELEGATION_AVAILABLE";
        public final static String DELEGATION_TYPE = "DELEGATION_TYPE";
    }
    
    public static final class ADSPRODUCTVSLIMITEDROLEMAPPINGS
    {
        public final static String TABLE = "ADSProductVsLimitedRoleMappings";
        public final static String LIMITED_ROLE_NAME = "LIMITED_ROLE_NAME";
        public final static String PRODUCT_ID = "PRODUCT_ID";
    }
    
    /**
     * Holds no TABLE constant, only bare column names for filtering by domain. They can be used
     * against any table that has a DOMAIN_NAME or DOMAIN_ID column.
     */
    public static final class FILTERCONSTANTS
    {
        public static final String DOMAIN_NAME = "DOMAIN_NAME";

        public static final String DOMAIN_ID = "DOMAIN_ID";
    }

    /**
     * Integer codes, not strings, that name the data type of a criteria value. The codes are not
     * contiguous (101, 102, 103, 106, 107), so code must compare against these constants and not
     * assume a range.
     */
    public static final class CriteriaDatatype
    {
        /**
         * <p> To specify number datatype Constants for Criteria</p>
         */
        public static final int NUMBER_TYPE = 101;

        /**
         * <p>To specify string datatype Constants for Criteria</p>
         */
        public static final int STRING_TYPE = 102;

        /**
         * <p>To specify select(integer) datatype Constants for Criteria </p>
         */
        public static final int SELECT_TYPE = 103;

        /**
         * <p>To specify time(micro Seconds) datatype Constants for Criteria</p>
         */
        public static final int MICROS_TYPE = 106;

        /**
         * <p>To specify Bytes datatype Constants for Criteria</p>
         */
        public static final int BYTES_TYPE = 107;
    }
    
    /**
     * Per-user STATUS rows keyed on USER_ID. They are kept apart from the per-group STATUS rows in
     * FWTECHNICIANGROUPFAILURESTATUS, which key on GROUP_ID.
     */
    public static final class FWTECHNICIANFAILURESTATUS
    {
        public final static String TABLE = "FWTechnicianFailureStatus";
        public final static String STATUS = "STATUS";
        public final static String USER_ID = "USER_ID";
    }
    
    public static final class FWTECHNICIANGROUPFAILURESTATUS
    {
        public final static String TABLE = "FWTechnicianGroupFailureStatus";
        public final static String STATUS = "STATUS";
        public final static String GROUP_ID = "GROUP_ID";
    }
}
