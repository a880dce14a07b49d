/*
 * Names the kinds of operation the application runs, from backups and restores to archive
 * indexing.
 */
package com.calvodex.rmp.constants;

public enum OperationType {Backup,Restore,Rollback,Recycle,Revert,FullBackup,Retention,Export,BackupArchive,DeindexArchive,IndexArchive,DCFullBackup, ReportRestore};
