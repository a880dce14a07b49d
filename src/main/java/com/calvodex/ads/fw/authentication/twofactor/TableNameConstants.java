/*
 * Holds string constants for the buffer table of claimed one-time passcodes: the table name and
 * its column names for user, domain, mode, timestamp and the passcode.
 */
package com.calvodex.ads.fw.authentication.twofactor;

/**
 * 
 * This is for handling table names and columns name
 * 
 */

public class TableNameConstants
{
	

	/**
	 * Column names are kept uppercase, while the table name is mixed-case.
	 */
	public static final class ADSTFACLAIMEDOTPBUFFER {
			
			public static final String TABLE_NAME = "ADSTFAClaimedOTPBuffer";
			
			public static final String UNIQUE_ID = "UNIQUE_ID";
			public static final String LOGIN_NAME = "LOGIN_NAME";
			public static final String DOMAIN_NAME = "DOMAIN_NAME"; 
			public static final String MODE_ID = "MODE_ID";
			public static final String TIME_STAMP = "TIME_STAMP";
			public static final String OTP = "OTP";
			
		}
}
