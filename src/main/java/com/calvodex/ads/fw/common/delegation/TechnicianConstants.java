/*
 * Names of the technician-delegated-roles table and of technician column or field keys. USER_ID is
 * the column UserDelegationObject filters that table on.
 */
package com.calvodex.ads.fw.common.delegation;

public class TechnicianConstants {
    public static final String TECHNICIAN_DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String NAME = "NAME";
    public static final String DELEGATED_DOMAIN_ROLES = "DELEGATED_DOMAIN_ROLES";
}
