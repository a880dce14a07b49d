/*
 * Holds string keys for user profile, contact and address fields, plus one runtime value, IDMPOD.
 * Several constant names differ from their values, so callers must use the constant and not the
 * name as text. For example, WORK_LOCATION is "OFFICE" and POSTAL_CODE is "ZIP_POSTAL".
 */
package com.calvodex.wsmfw.apf.discovery.sas.constants;

public class ZohoDirectoryConstantsTemp
{

    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
    public static final String PASSWORD = "PASSWORD";
    public static final String DISPLAY_NAME ="DISPLAY_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
    /**
     * Name and value differ here, as they also do for TELEPHONE, STREET, STATE and POSTAL_CODE
     * below.
     */
    public static final String WORK_LOCATION = "OFFICE";
    public static final String TELEPHONE = "TELEPHONE_NUMBER";
    public static final String GENDER = "GENDER";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String SEATING_LOCATION = "SEATING_LOCATION";
    public static final String LANGUAGE ="LANGUAGE";

    public static final String USER_ROLE ="USERROLE";

    public static final String TITLE="TITLE";

    /**
     * COMPANY_NAME and COMPANY share the value "COMPANY", so either one addresses the same key.
     */
    public static final String COMPANY_NAME="COMPANY";

    /**
     * Same value as HAS_VERIFIED_EMAIL below, so both constants match the same key.
     */
    public static final String HAS_VERIFIED_EMAIL_ZD = "HAS_VERIFIED_EMAIL";

    public static final String MANAGER_ZUID = "MANAGER_ZUID";
    
    public static final String DATE_OF_BIRTH = "DATEOFBIRTH";
    public static final String DATE_OF_JOINING = "DATEOFJOINING";
    public static final String HOME_PHONE = "HOME_PHONE";
    public static final String MOBILE = "MOBILE";
    public static final String FAX = "FAX";
    public static final String STREET = "ADDRESS";
    public static final String POBOX  = "PO_BOX";
    public static final String CITY = "CITY";
    public static final String STATE = "STATE_PROVINCE";
    public static final String POSTAL_CODE = "ZIP_POSTAL";
    public static final String COUNTRY ="COUNTRY";
    public static final String NOTIFY_USER = "NOTIFYUSER";
    public static final String CUSTOM_ATTRIBUTES = "CUSTOMATTRIBUTES";
    public static final String USER_STATUS = "STATUS";
    public static final String MANAGER = "MANAGER";

    public static final String COMPANY = "COMPANY";

    
    /**
     * Read once when the class initialises, so a later change to the service.name property is not
     * picked up. Falls back to "idmpod" when the property is unset.
     */
    public static final String IDMPOD = System.getProperty("service.name", "idmpod");
    public static final String HAS_VERIFIED_EMAIL = "HAS_VERIFIED_EMAIL";
}
