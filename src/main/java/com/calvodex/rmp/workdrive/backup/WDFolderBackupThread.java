package com.calvodex.rmp.workdrive.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backup.resource.WDMyFolderBackupThread;
import com.calvodex.rmp.workdrive.backup.resource.WDTeamFolderBackupThread;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Backs up the folders of a WorkDrive account for one run of a schedule: the team folders of the
 * account's team (TEAM_ID of the folder properties) through a WDTeamFolderBackupThread, then the
 * My Folder of each user of the schedule (RMPWDBackupObjects) through a WDMyFolderBackupThread,
 * one after the other. The team's change tokens of the last run (folder id to token) tell the team
 * thread what to read incrementally; the tokens gathered in this run are kept for the next.
 */
public class WDFolderBackupThread extends WDBackupWorkerThread
{
	private static final String BACKUP_OBJECTS_TABLE = "RMPWDBackupObjects";

	private final WDBackupCollector backupCollector;
	private final Account account;
	private final WDDataCenter dataCenter;
	private final JSONObject folderProperties;
	private final JSONObject prevChangeTokens;
	/**
	 * All access goes through a synchronized block on this object. getChangeTokens hands out a
	 * copy, never the live map.
	 */
	private final JSONObject changeTokens = new JSONObject();

	private final AtomicLong folderCount = new AtomicLong(0L);
	private final AtomicLong filesCount = new AtomicLong(0L);
	private final AtomicLong filesSize = new AtomicLong(0L);
	/**
	 * A plain long guarded by this object's monitor, unlike the atomic counters. The log in
	 * runTask's finally block reads it without the lock.
	 */
	private long failedFilesCount = 0L;

	/** Documents this run has indexed for the resources. */
	public final AtomicLong indexedDocsCountResource = new AtomicLong(0L);

	/**
	 * Volatile so that terminate() called from another thread sees the child being run.
	 */
	private volatile WorkerThread runningThread;

	public WDFolderBackupThread(WDBackupCollector backupCollector, long accountId, WDDataCenter dataCenter, JSONObject folderProperties, JSONObject prevChangeTokens)
	{
		this.backupCollector = backupCollector;
		this.account = new Account(accountId);
		this.dataCenter = dataCenter;
		this.folderProperties = folderProperties;
		this.prevChangeTokens = prevChangeTokens;
	}

	@Override
	public void runTask()
	{
		try
		{
			WDUtil.getLogger().logMessage("info", this + " started");
			// A missing or empty TEAM_ID skips the team folders and goes straight to the My
			// Folders.
			if (!folderProperties.optString("TEAM_ID").isEmpty())
			{
				WDTeamFolderBackupThread teamFolderBackupThread = new WDTeamFolderBackupThread(this);
				runChild(teamFolderBackupThread);
			}
			DataObject backupObjects = CommonUtil.getPersistence().get(BACKUP_OBJECTS_TABLE, new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL));
			// Users are read only after the team thread has ended. The loop stops once this thread
			// is force terminated.
			for (Iterator<?> rows = backupObjects.getRows(BACKUP_OBJECTS_TABLE); rows.hasNext() && !isForceTerminated();)
			{
				Row row = (Row) rows.next();
				long userId = ((Number) row.get("USER_ID")).longValue();
				// A WD_OBJ_ID stored on the schedule's row takes precedence over the user's own
				// MY_FOLDER_ID.
				Object myFolderId = row.get("WD_OBJ_ID");
				if (myFolderId == null)
				{
					myFolderId = WDUserUtil.getUserDetails(userId).get("MY_FOLDER_ID");
				}
				if (myFolderId == null)
				{
					WDUtil.getLogger().logSevere(this + " - user " + userId + " has no My Folder, skipped");
					// A user without a My Folder is only logged; the run's status is not changed.
					continue;
				}
				runChild(new WDMyFolderBackupThread(this, userId, myFolderId.toString(), row));
			}
		}
		catch (Exception ex)
		{
			// A failure outside a child, such as the user query, ends the whole run, and the
			// remaining users are not backed up.
			terminate(ex);
		}
		finally
		{
			// Logged on every exit, including after a termination.
			WDUtil.getLogger().logMessage("info", this + " ended - folders " + folderCount.get() + ", files " + filesCount.get() + ", failed files " + failedFilesCount);
		}
	}

	/**
	 * Runs the thread to its end. A failed or partly failed thread leaves this one with a warning
	 * and the thread's message; the next thread still runs.
	 */
	private void runChild(WorkerThread thread)
	{
		if (isForceTerminated())
		{
			return;
		}
		runningThread = thread;
		try
		{
			// run() is called directly, so the child works on this thread and children never
			// overlap.
			thread.run();
		}
		finally
		{
			// Cleared even when the child throws, so a later terminate() cannot reach a finished
			// child.
			runningThread = null;
		}
		// A child's failure only marks this thread as a warning; the next child still runs.
		if (thread.getStatus() == STATUS_FAILED || thread.getStatus() == STATUS_WARNING)
		{
			updateStatus(STATUS_WARNING, thread.getStatusMessage());
		}
	}

	/** Stops this thread and the folder thread it runs. */
	@Override
	public void terminate()
	{
		// super goes first so runChild and the user loop skip later children. The local copy keeps
		// a concurrent clear of runningThread from causing a null dereference.
		super.terminate();
		WorkerThread thread = runningThread;
		if (thread != null)
		{
			thread.terminate();
		}
	}

	@Override
	public void terminate(String failureMessage)
	{
		// The child is stopped without the failure message; the message stays on this thread.
		super.terminate(failureMessage);
		WorkerThread thread = runningThread;
		if (thread != null)
		{
			thread.terminate();
		}
	}

	/**
	 * Folder where the files of a folder thread are downloaded to before they go to the repository;
	 * it is created when it is not there yet.
	 */
	public static String getFilesDataBackupPathTemp(long repositoryId, long backupId, long backupIdentifier, String folderId)
	{
		// Example: repository 5, backup 12, identifier 3, folder f1 give
		// RMP_ROOT_DIR/temp/workdrive/5/12/3/f1. The result of mkdirs is ignored, so the path is
		// returned even if the folder could not be made.
		String path = RmpPaths.RMP_ROOT_DIR + File.separator + "temp" + File.separator + "workdrive" + File.separator + repositoryId + File.separator + backupId + File.separator + backupIdentifier + File.separator + folderId;
		new File(path).mkdirs();
		return path;
	}

	/** Folder of the repository the schedule's files are written to. */
	public String getBackupPath()
	{
		// A path relative to the repository, one folder per schedule that every run of it writes
		// into.
		return "workdrivedata" + File.separator + backupCollector.getBackupId();
	}

	public WDBackupCollector getBackupCollector()
	{
		return backupCollector;
	}

	public JSONObject getFolderProperties()
	{
		return folderProperties;
	}

	public Account getAccount()
	{
		return account;
	}

	public WDDataCenter getDataCenter()
	{
		return dataCenter;
	}

	/** The team's change tokens of the last run, by folder id. */
	public JSONObject getPrevChangeTokens()
	{
		return prevChangeTokens;
	}

	/** The team's change tokens gathered in this run, by folder id. */
	public JSONObject getChangeTokens()
	{
		synchronized (changeTokens)
		{
			// The string round trip gives a snapshot taken under the lock.
			return new JSONObject(changeTokens.toString());
		}
	}

	public void setChangeTokens(String folderId, JSONObject changeToken)
	{
		synchronized (changeTokens)
		{
			changeTokens.put(folderId, changeToken);
		}
	}

	public synchronized long getFailedFilesCount()
	{
		return failedFilesCount;
	}

	/** Counts files of this run that could not be backed up. */
	public synchronized void setFailedFilesCount(long count)
	{
		// Adds to the count rather than replacing it; each failed file adds 1.
		failedFilesCount += count;
	}

	/**
	 * Like the other counter setters, this adds to the total.
	 */
	public void setFolderCount(long count)
	{
		folderCount.addAndGet(count);
	}

	public void setFilesCount(long count)
	{
		filesCount.addAndGet(count);
	}

	public void setFilesSize(long size)
	{
		filesSize.addAndGet(size);
	}

	@Override
	public String toString()
	{
		return "WDFolderBackupThread[" + backupCollector.getBackupId() + ":" + backupCollector.getBackupIdentifier() + "]";
	}

	/** The WorkDrive account whose folders are backed up. */
	public static class Account
	{
		private final long accountId;

		Account(long accountId)
		{
			this.accountId = accountId;
		}

		public long getAccountId()
		{
			return accountId;
		}
	}
}
