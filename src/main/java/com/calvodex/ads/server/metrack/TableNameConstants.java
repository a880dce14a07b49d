package com.calvodex.ads.server.metrack;

/**
 * Holds the table and column names of the startup time audit table, grouped in a nested class.
 */
public class TableNameConstants {

	public static final class ADSSTARTUPTIMEAUDITTRACKING {

		public static final String TABLE = "ADSStartupTimeAuditTracking";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String START_TIME = "START_TIME";
		public static final String END_TIME = "END_TIME";
	}
}
