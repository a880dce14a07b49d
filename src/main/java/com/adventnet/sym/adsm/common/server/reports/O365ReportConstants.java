/*
 * Holds the string identifiers for user, group, group-member, service-principal and user-logon
 * reports. Some values are bare names such as ALL_USERS, while others carry an O365_ prefix or
 * differ from the field name, as OMP_USERS_LAST_LOGON holds O365_USERS_LOGON_REPORT.
 */
package com.adventnet.sym.adsm.common.server.reports;

public class O365ReportConstants 
{

	public static final String OMP_ALL_USERS_REPORT = "ALL_USERS";
	public static final String OMP_ALL_USERS_PROXY_REPORT = "O365_ALL_USERS_PROXY_REPORT";
	public static final String OMP_LICENSED_USER_REPORT = "LICENSED_USERS";
	public static final String OMP_UNLICENSED_USER_REPORT = "UNLICENSED_USERS";
	public static final String OMP_INACTIVE_USER_REPORT = "INACTIVE_USERS";
	
	public static final String OMP_ALL_GROUPS = "ALL_GROUPS";
	public static final String OMP_SECURITY_GROUPS = "SECURITY_GROUPS";
	public static final String OMP_DISTRIBUTION_GROUPS = "DISTRIBUTION_GROUPS";
	public static final String OMP_GROUP_MEMBERS = "GROUP_MEMBERS";
	public static final String OMP_SERVICE_PRINCIPAL = "SERVICE_PRINCIPAL";
	public static final String OMP_USERS_LAST_LOGON = "O365_USERS_LOGON_REPORT";
	
	
	
}
