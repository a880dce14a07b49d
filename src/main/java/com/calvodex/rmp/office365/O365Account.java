package com.calvodex.rmp.office365;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Microsoft 365 tenant as its operations share it: the mailbox backups now running on it.
 */
public class O365Account
{
	private final long accountId;
	/**
	 * Registration and removal may come from different threads; the copy-on-write list needs no
	 * lock for either.
	 */
	private final List<BackupCollector> runningBackups = new CopyOnWriteArrayList<>();

	/**
	 * Takes a Long to fit O365Account::new in computeIfAbsent; a null id fails on unboxing.
	 */
	O365Account(Long accountId)
	{
		this.accountId = accountId;
	}

	public void registerBackup(BackupCollector backupCollector)
	{
		runningBackups.add(backupCollector);
		LogWriter.office365.info("O365Account " + accountId + " : backup " + backupCollector.backupId + " registered");
	}

	public void removeBackup(BackupCollector backupCollector)
	{
		runningBackups.remove(backupCollector);
		LogWriter.office365.info("O365Account " + accountId + " : backup " + backupCollector.backupId + " removed");
	}
}
