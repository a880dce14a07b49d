package com.calvodex.rmp.constants;

/**
 * Kind of an Active Directory backup; the ordinal is stored in RMPFullBackupInfo.BACKUP_TYPE, so
 * new values go at the end only.
 */
public enum BackupType {
	/** The first, complete backup of a domain. */
	InitBackup,
	/** A later complete backup. */
	Fullbackup,
	/** An incremental backup of the changes since the last one. */
	Sync,
	/** A complete backup taken because the domain controller read from changed. */
	DCchangeFullBackup
}
