/*
 * Defines string constants for user status values and an ID key, plus the identifiers of user
 * management operations in the nested ManagementIds class. Every constant's value is identical to
 * its own name.
 */
package com.calvodex.wsmfw.apf.user.constants;

public class APFUserConstants {
	public static final String ENABLE = "ENABLE";
	public static final String DISABLE = "DISABLE";
	public static final String ID = "ID";
	
	public static class ManagementIds    {
		public static final String CHANGE_USER_STATUS = "CHANGE_USER_STATUS";
		public static final String DIR_CHANGE_USER_STATUS = "DIR_CHANGE_USER_STATUS";
		
		public static final String DELETE_USER = "DELETE_USER";
		public static final String DIR_DELETE_USER = "DIR_DELETE_USER";
		public static final String RESTAPI_USER_UPDATE = "RESTAPI_USER_UPDATE";
		public static final String RESTAPI_USER_CREATION = "RESTAPI_USER_CREATION";

		
	}
	
}
