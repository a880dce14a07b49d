package com.calvodex.rmp.db.dbhelper;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

/**
 * The per-domain copies (table name + "_" + domain id) of the tables an Active Directory backup
 * writes.
 */
public class DomainTablesUtil {

	private static final String[] DOMAIN_TABLES = { "RMPObjCurrentInfo", "RMPObjVerInfo", "RMPObjMetaVerInfo", "RMPAttributesBackupInfo", "RMPBitLockerAttribute" };

	/** Whether the next backup of the domain is its initial backup (it has none yet). */
	public static boolean isInitBackup(Long domainId) {
		// -1 means no initial backup id is recorded for the domain.
		return BackupUtil.getInitBackupId(domainId) == -1L;
	}

	/** Creates the domain's copy of each backup table that it does not have yet. */
	public static void createDomainTables(Long domainId) throws Exception {
		for (String tableName : DOMAIN_TABLES) {
			// Checked per table, so calling this again creates only the copies still missing.
			if (!DBUtil.isTableExists(tableName + "_" + domainId)) {
				LogWriter.backup.info("Creating table " + tableName + "_" + domainId);
				DBUtil.createTableCopy(tableName, "_" + domainId);
			}
		}
	}
}
