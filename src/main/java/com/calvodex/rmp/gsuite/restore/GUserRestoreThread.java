package com.calvodex.rmp.gsuite.restore;

import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.util.Collections;

import org.json.JSONArray;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.drive.Drive;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

/**
 * Restores the chosen items of one user, as they were in a backup run, to the user's account,
 * reached through the account's service account acting as the user. Drive files (service 3) are
 * restored by a GDriveRestoreThread; the other services have no restore thread, and their items
 * fail the restore.
 */
public class GUserRestoreThread extends WorkerThread
{
	private static final int DRIVE = 3;
	private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive";

	final GRestoreCollector restoreCollector;
	private final long userUniqueId;
	private final String userId;
	private final long backupIdentifier;
	private final int type;
	private final JSONArray itemIds;

	/** Retries, with growing waits, the answers that ask for it: 429 (rate limit) and server errors. */
	final HttpUnsuccessfulResponseHandler errorHandler = GUserBackupThread.newErrorHandler();

	/**
	 * Volatile because terminate() is called from another thread while runTask() sets and clears
	 * this field.
	 */
	private volatile WorkerThread runningThread;

	GUserRestoreThread(GRestoreCollector restoreCollector, long userUniqueId, String userId, long backupIdentifier, int type, JSONArray itemIds)
	{
		this.restoreCollector = restoreCollector;
		this.userUniqueId = userUniqueId;
		this.userId = userId;
		this.backupIdentifier = backupIdentifier;
		this.type = type;
		this.itemIds = itemIds;
	}

	@Override
	public void runTask()
	{
		try
		{
			GUtil.getLogger().logMessage("info", this + " started");
			// Only Drive has a restore thread. For any other service, every chosen item is counted
			// as failed before the thread ends.
			if (type != DRIVE)
			{
				// The items are counted before terminate, so the collector's totals include them.
				setFailedItems(itemIds.length());
				terminate("rmp.gsuite.restore.failed_to_initiate_restore");
				return;
			}
			HttpTransport httpTransport = new NetHttpTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			// The credential acts as the user and asks for the Drive scope only.
			GoogleCredential credential = GUserBackupThread.getUserCredential(restoreCollector.getAccountRow(), userId, Collections.singleton(DRIVE_SCOPE), httpTransport, jsonFactory);
			GDriveRestoreThread driveRestoreThread = new GDriveRestoreThread(this, new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(GUserBackupThread.APPLICATION_NAME).build(), itemIds);
			// Published before run() so that a terminate() from another thread reaches the running
			// Drive thread.
			runningThread = driveRestoreThread;
			// run() is called directly, so the Drive restore runs in this thread, and this method
			// waits for it to finish.
			driveRestoreThread.run();
			runningThread = null;
			if (driveRestoreThread.getStatus() != STATUS_SUCCESS)
			{
				// An interrupted Drive restore stays interrupted. Any other unsuccessful end is
				// reported as a warning with the Drive thread's message.
				updateStatus(driveRestoreThread.getStatus() == STATUS_INTERRUPTED ? STATUS_INTERRUPTED : STATUS_WARNING, driveRestoreThread.getStatusMessage());
			}
		}
		catch (Exception ex)
		{
			GUtil.getLogger().logExceptionStackTrace(ex);
			terminate(ex);
		}
	}

	/** Stops this thread and the service thread it runs. */
	@Override
	public void terminate()
	{
		super.terminate();
		// The volatile field is read once, so a concurrent clear between the null check and the
		// call cannot cause a NullPointerException.
		WorkerThread thread = runningThread;
		if (thread != null)
		{
			thread.terminate();
		}
	}

	public long getUserUniqueId()
	{
		return userUniqueId;
	}

	/** The backup run the items are restored from. */
	public long getBackupIdentifier()
	{
		return backupIdentifier;
	}

	public void setSuccessfulItems(long count)
	{
		restoreCollector.setSuccessfulItems(count);
	}

	public void setFailedItems(long count)
	{
		restoreCollector.setFailedItems(count);
	}

	@Override
	public String toString()
	{
		return "GUserRestoreThread[" + restoreCollector.getRestoreIdentifier() + ":" + userId + "]";
	}
}
