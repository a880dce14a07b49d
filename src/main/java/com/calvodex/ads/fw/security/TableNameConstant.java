/*
 * Holds the table and column name strings for the ADSSecretKeysHistory table, grouped in one
 * nested class.
 */
package com.calvodex.ads.fw.security;

public class TableNameConstant {

	public static final class ADSSecretKeysHistory {
		
		public static final String TABLE = "ADSSecretKeysHistory";
		
		public static final String SECRET_ID = "SECRET_ID";
		
		public static final String SECRET_KEY = "SECRET_KEY";
		
		public static final String SECRET_VALUE = "SECRET_VALUE";

		public static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
	}
}
