package com.calvodex.rmp.office365.operations;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Microsoft 365 mailbox backups queued or running, by backup id.
 */
public class OperationsManager {

	private static final OperationsManager OPERATIONS_MANAGER = new OperationsManager();

	private final Map<Long, BackupCollector> backupIdVsCollector = new ConcurrentHashMap<>();

	public static OperationsManager getOperationsManager() {
		return OPERATIONS_MANAGER;
	}

	/** Registers the run of the backup; false when a run of the same backup is already registered. */
	public boolean registerBackup(Long backupId, BackupCollector backupCollector) {
		// putIfAbsent is atomic, so of two concurrent registrations of one id only one gets true.
		return backupIdVsCollector.putIfAbsent(backupId, backupCollector) == null;
	}

	/** The queued or running run of the backup; null when there is none. */
	public BackupCollector getBackup(Long backupId) {
		return backupIdVsCollector.get(backupId);
	}

	public void unRegisterBackup(Long backupId) {
		// This removes whatever run is registered under the id; the message is logged only when
		// one was.
		if (backupIdVsCollector.remove(backupId) != null) {
			LogWriter.office365.info("OperationsManager : backup " + backupId + " unregistered");
		}
	}
}
