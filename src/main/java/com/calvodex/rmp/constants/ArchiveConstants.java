package com.calvodex.rmp.constants;

/**
 * Constants of the backup archiving: where a full backup's data lives, the modules whose backups
 * are archived and the result of an archive run. The ids and ordinals are stored (STATUS of the
 * full backup tables, MODULE_ID and STATUS of RMPBackupArchiveInfo), so new values go at the end.
 */
public class ArchiveConstants {

	/** Where the data of a full backup is: searchable (live), archived, or kept read-only. */
	public enum FullbackupStatus {
		Live(0),
		Archived(1),
		ReadOnly(2),
		/**
		 * These are not bit flags: Archived (1) | ReadOnly (2) is 3, which is Live_And_ReadOnly,
		 * so compare ids for equality.
		 */
		Live_And_ReadOnly(3),
		Archived_And_ReadOnly(4);

		private final int id;

		FullbackupStatus(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public enum ArchiveModule {
		ActiveDirectory,
		AzureAD
	}

	public enum Status {
		Success,
		Failed,
		InProgress
	}
}
