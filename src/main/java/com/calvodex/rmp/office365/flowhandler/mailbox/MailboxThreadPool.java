package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool that backs up the mailboxes of one backup run, poolSize mailboxes at a time.
 */
public class MailboxThreadPool
{
	private final ThreadPoolExecutor executorService;
	private final Map<Long, Future<?>> mailboxIdVsTask = new ConcurrentHashMap<>();

	public MailboxThreadPool(int poolSize)
	{
		// A fixed size with an unbounded queue: at most poolSize backups run, and the rest wait.
		// The threads are daemons, so they do not keep the JVM alive.
		executorService = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
			Thread thread = new Thread(runnable, "MailboxThreadPool");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void runTask(long mailboxId, MailboxBackupThread mailboxBackupThread)
	{
		// A second task for the same mailbox id replaces the first in the map, and terminate(id)
		// then reaches only the later one. Entries are never removed.
		mailboxIdVsTask.put(mailboxId, executorService.submit(mailboxBackupThread));
	}

	/** No more mailboxes are taken; the queued ones still run. */
	public void shutDown()
	{
		executorService.shutdown();
	}

	public boolean isTerminated()
	{
		return executorService.isTerminated();
	}

	/** Takes the mailbox out of the queue if its backup has not started yet. */
	public void terminate(long mailboxId)
	{
		Future<?> task = mailboxIdVsTask.get(mailboxId);
		// cancel(false) never interrupts: a backup already running is unaffected, and cancel
		// returns false.
		if (task != null && task.cancel(false)) {
			LogWriter.office365.info("MailboxThreadPool : queued backup of mailbox " + mailboxId + " cancelled");
		}
	}

	/**
	 * Cancels every mailbox still queued and takes no more; the running ones are left to end. The
	 * caller awaits their end on the executor service returned.
	 */
	public ExecutorService terminate()
	{
		// Tasks that have already started or finished are left as they are.
		for (Future<?> task : mailboxIdVsTask.values()) {
			task.cancel(false);
		}
		executorService.shutdown();
		return executorService;
	}
}
