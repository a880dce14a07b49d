package com.calvodex.rmp.office365.flowhandler.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * A mailbox backup schedule as its runs share it: one run of the same backup at a time. The lock
 * is not bound to a thread; whoever acquired it releases it.
 */
public class Backup {

	/**
	 * One single-permit semaphore per backup id, shared by every Backup of that id and never
	 * removed.
	 */
	private static final Map<Long, Semaphore> backupIdVsLock = new ConcurrentHashMap<>();

	private final Long backupId;
	private boolean locked = false;

	public Backup(Long backupId) {
		this.backupId = backupId;
	}

	public Long getBackupId() {
		return backupId;
	}

	/** Takes the lock of the backup without waiting; false when another run of it holds it. */
	public synchronized boolean lockCheck() {
		// A second lockCheck on an instance that already holds the permit returns true without
		// taking another.
		if (!locked) {
			locked = backupIdVsLock.computeIfAbsent(backupId, id -> new Semaphore(1)).tryAcquire();
		}
		return locked;
	}

	/** Gives back the lock if this run took it. */
	public synchronized void lockRelease() {
		if (locked) {
			// A Semaphore permit has no owner thread, so the release may come from a thread other
			// than the one that acquired it.
			backupIdVsLock.get(backupId).release();
			locked = false;
		}
	}
}
