/*
 * Holds table and column names for the backup audit table, grouped in a nested class;
 * postAutoBackup uses STATUS and FILE_SIZE as audit update keys.
 */
package com.calvodex.ads.fw.db.backup;

public class TableNameConstants {

	public static final class ADSBackupDBAudit {
		public static final String TABLE = "ADSBackupDBAudit";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String BUILD_NO = "BUILD_NO";
		public static final String VERSION = "VERSION";
		public static final String BACKUP_LOCATION = "BACKUP_LOCATION";
		public static final String FILE_SIZE = "FILE_SIZE";
		public static final String STATUS = "STATUS";
		public static final String BACKUP_STARTTIME = "BACKUP_STARTTIME";
	}

}
