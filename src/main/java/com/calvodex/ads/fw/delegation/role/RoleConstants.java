/*
 * Names of the role and action tables, the key and name columns used in their queries, and two
 * role names grouped as super-admin roles.
 */
package com.calvodex.ads.fw.delegation.role;

public class RoleConstants {

	public static final String ADS_ROLES = "ADSRoles";
	public static final String ADS_ACTIONS = "ADSActions";
	public static final String ADS_ROLE_VS_ACTIONS = "ADSRoleVsActions";

	public static final String ACTION_ID = "ACTION_ID";
	public static final String ROLE_ID = "ROLE_ID";
	public static final String ROLE_NAME = "ROLE_NAME";
	
	public static final String[] SUPER_ADMIN_ROLES = { "Admin", "Administrator" };

}
