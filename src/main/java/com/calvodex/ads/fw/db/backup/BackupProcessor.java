package com.calvodex.ads.fw.db.backup;

import org.json.JSONObject;

public interface BackupProcessor {

	public static final int STATUS_BACKUP_SUCCESS = 1;
	public static final int STATUS_BACKUP_FAILED = 2;
	public static final int STATUS_BACKUP_RUNNING = 3;
	public static final int STATUS_BACKUP_HALTED = 4;
	/**
	 * These share values 3 and 4 with the running and halted statuses, so the meaning depends on
	 * which field holds them.
	 */
	public static final int BACKUP_SCHEDULER_ENABLED = 3;
	public static final int BACKUP_SCHEDULER_DISABLED = 4;
	/**
	 * Stored under "BackupStatus" when the bundled DB is not postgres.
	 */
	public static final int UNSUPPORTED_DB = 5;
	
	void preAutoBackup(JSONObject json);

	void postAutoBackup(JSONObject json);

	/**
	 * Called when a scheduled backup cannot reach its shared (UNC) location; products that alert
	 * on this override it, by default there is nothing more to do than the error key it sets.
	 */
	default void backupRemoteLocationFail() {
	}

}
