/*
 * Integer ids for the attributes and fields of the technician report. All values fall in
 * 19001–19028 except ORCHESTRATION_TEMPLATES_ATTRIB_ID at 19099, and no two constants share a
 * value.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

public class HDTReportConstants {

    public static final int TECHNICIAN_ATTRIB_ID = 19006;
    public static final int IMPERSONATE_AS_ADMIN_ATTRIB_ID = 19007;
    public static final int DELEGATED_DOMAINS_ATTRIB_ID = 19008;
    public static final int DELEGATED_ROLES_ATTRIB_ID = 19009;
    public static final int DELEGATED_OU_ATTRIB_ID = 19010;
    public static final int AD_MGMT_ATTRIB_ID = 19011;
    public static final int AD_REPORTS_ATTRIB_ID = 19012;
    public static final int ADMINISTRATION_ATTRIB_ID = 19013;
    public static final int INCLUDE_GROUPS_ATTRIB_ID = 19014;
    public static final int INCLUDE_OU_ATTRIB_ID = 19015;
    public static final int EXCLUDE_GROUPS_ATTRIB_ID = 19016;
    public static final int EXCLUDE_OU_ATTRIB_ID = 19017;
    public static final int DELEGATED_TEMPLATES_ATTRIB_ID = 19018;
    /**
     * Sits outside the running sequence at 19099, so the ids from 19019 on continue the series
     * with no gap for it.
     */
    public static final int ORCHESTRATION_TEMPLATES_ATTRIB_ID = 19099;
    /**
     * The two FIELD_ID constants draw on the same numbering as the attribute ids.
     */
    public static final int DOMAINS_FIELD_ID = 19019;
    public static final int PERMISSIONS_FIELD_ID = 19020;
    public static final int APPEND_GROUPS_ATTRIB_ID = 19021;
    public static final int HDT_VS_GROUP_ATTRIB_ID = 19022;
    public static final int TECHNICIAN_OBJECT_CLASS_ATTRIB_ID = 19023;



    /**
     * These come before 19006 in value although they are declared later; only the values matter,
     * not the order of declaration.
     */
    public static final int MANAGED_BY_ATTRIB_ID = 19001;
    public static final int TECHNICIAN_ROLE_ATTRIB_ID = 19002;
    public static final int MANAGED_ON_ATTRIB_ID = 19003;
    public static final int ACTION_TIME_ATTRIB_ID = 19004;
    public static final int ACTION_ATTRIB_ID = 19005;
    public static final int DELEGATED_FILE_SERVERS_ATTRIB_ID = 19024;
    public static final int DELEGATED_O365_LICENSES_ATTRIB_ID = 19025;
    public static final int DELEGATED_IAM_APP_DOMAINS_ATTRIB_ID = 19026;
    public static final int DELEGATED_IAM_APP_OU_REST_ATTRIB_ID = 19027;
    public static final int DELEGATED_SHARES_ATTRIB_ID = 19028;

}
