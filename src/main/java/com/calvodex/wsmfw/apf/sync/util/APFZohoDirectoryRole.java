/*
 * Converts between a three-value role enum and its display labels: getIAMRole gives the label for
 * a role, and getRole parses a label back, with USER as the fallback in both directions.
 */
package com.calvodex.wsmfw.apf.sync.util;

public class APFZohoDirectoryRole {
	
	public enum Role {
		SUPER_ADMIN, ADMIN, USER
	}

	public static String getIAMRole(Role userRole) {
		String toReturn;
		if (userRole == Role.SUPER_ADMIN) {
			toReturn = "Super Admin";
		} else if (userRole == Role.ADMIN) {
			toReturn = "Admin";
		} else {
			toReturn = "User";
		}
		return toReturn;
	}
	
	/**
	 * A null input throws at toUpperCase. Matching ignores case, so "super admin" gives
	 * SUPER_ADMIN, while any other text, such as "Super-Admin", gives USER.
	 */
	public static Role getRole(String roleString) {
		roleString = roleString.toUpperCase();
		
		if(roleString.equalsIgnoreCase("SUPER ADMIN")) {
			return Role.SUPER_ADMIN;
		}
		
		if(roleString.equalsIgnoreCase("ADMIN")) {
			return Role.ADMIN;
		}
		
		return Role.USER;
	}
}
