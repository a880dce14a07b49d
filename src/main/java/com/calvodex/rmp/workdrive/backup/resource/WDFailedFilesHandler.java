package com.calvodex.rmp.workdrive.backup.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The files a folder thread could not back up. Each one is written as a warning of the run
 * (RMPWDBackupWarnings) and kept for the next run of the schedule to retry (RMPWDBackupRetryFiles,
 * USER_UNIQUE_ID -1 for the team folders). At the start of a thread the files kept by earlier runs
 * are backed up again; finish() takes those that went through this time off the retry list.
 */
public class WDFailedFilesHandler
{
	private static final String WARNINGS_TABLE = "RMPWDBackupWarnings";
	private static final String RETRY_TABLE = "RMPWDBackupRetryFiles";

	private final WDTeamFolderBackupThread teamFolderBackupThread;
	private final WDMyFolderBackupThread myFolderBackupThread;
	private final WDFolderBackupThread folderBackupThread;
	private final WDBackupCollector backupCollector;
	/**
	 * -1 for the team folders, otherwise the user's id. Together with BACKUP_ID it selects this
	 * thread's retry rows.
	 */
	private final long userUniqueId;

	/** Files of this thread that failed in this run. */
	long failedFilesCount = 0L;

	private final HashSet<String> previousFailedFileIds = new HashSet<>();
	/**
	 * finish() removes from the retry list the ids in the first set that are not in the second.
	 */
	private final HashSet<String> failedFileIds = new HashSet<>();

	WDFailedFilesHandler(WDTeamFolderBackupThread teamFolderBackupThread)
	{
		this.teamFolderBackupThread = teamFolderBackupThread;
		this.myFolderBackupThread = null;
		// Each constructor sets exactly one of the two thread fields. retryPreviousFailedFiles
		// branches on which one is non-null.
		this.folderBackupThread = teamFolderBackupThread.folderBackupThread;
		this.backupCollector = teamFolderBackupThread.backupCollector;
		this.userUniqueId = -1L;
	}

	WDFailedFilesHandler(WDMyFolderBackupThread myFolderBackupThread)
	{
		this.myFolderBackupThread = myFolderBackupThread;
		this.teamFolderBackupThread = null;
		this.folderBackupThread = myFolderBackupThread.folderBackupThread;
		this.backupCollector = myFolderBackupThread.backupCollector;
		this.userUniqueId = myFolderBackupThread.getUserId();
	}

	private Criteria getRetryCriteria()
	{
		return new Criteria(Column.getColumn(RETRY_TABLE, "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(RETRY_TABLE, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL));
	}

	/**
	 * Backs up again the files earlier runs could not; a file that no longer exists is dropped from
	 * the list by finish().
	 */
	void retryPreviousFailedFiles() throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(RETRY_TABLE, getRetryCriteria());
		ArrayList<WDResourceProperties> files = new ArrayList<>();
		for (Iterator<?> rows = dataObject.getRows(RETRY_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			String fileId = (String) row.get("FILE_ID");
			// Recorded before the existence check. A file that no longer exists never enters
			// failedFileIds, so finish() drops it.
			previousFailedFileIds.add(fileId);
			JSONObject response = WDRestAPIUtil.getResourceData(fileId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter());
			// A response without "data" is taken to mean the file is gone.
			if (!response.has("data"))
			{
				WDUtil.getLogger().logInfo("Failed file " + fileId + " of an earlier run no longer exists : " + response);
				continue;
			}
			WDResourceProperties properties = new WDResourceProperties(response.getJSONObject("data"));
			properties.setResourceType(false);
			properties.setVersion(WDRestAPIUtil.getVersionNumber(fileId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter()));
			files.add(properties);
		}
		if (files.isEmpty())
		{
			return;
		}
		WDUtil.getLogger().logInfo("Retrying " + files.size() + " files that failed in earlier runs");
		if (teamFolderBackupThread != null)
		{
			// Team files go through a new WDFirstFullBackup. A failed batch there terminates the
			// team thread.
			new WDFirstFullBackup(teamFolderBackupThread).addFilesToBeBackedUp(files);
		}
		else
		{
			myFolderBackupThread.backupResources(files);
		}
	}

	/** Writes the file as a warning of the run and keeps it for the next run to retry. */
	synchronized void addToFailedFiles(long userUniqueId, String fileId, String fileName, String message) throws Exception
	{
		// Synchronized so that concurrent callers keep the count and the id set consistent.
		failedFilesCount++;
		failedFileIds.add(fileId);
		folderBackupThread.setFailedFilesCount(1L);

		DataObject warning = new WritableDataObject();
		Row row = new Row(WARNINGS_TABLE);
		row.set("BACKUP_IDENTIFIER", backupCollector.getBackupIdentifier());
		row.set("USER_UNIQUE_ID", userUniqueId);
		row.set("FILE_ID", fileId);
		row.set("FILE_NAME", fileName);
		row.set("MESSAGE", message);
		warning.addRow(row);
		// A warning row is written for every failure, even a repeated one of the same file.
		CommonUtil.getPersistence().add(warning);

		// Keyed by the userUniqueId passed in. getRetryCriteria, used by retries and finish(),
		// uses the handler's own id.
		Criteria criteria = new Criteria(Column.getColumn(RETRY_TABLE, "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(RETRY_TABLE, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn(RETRY_TABLE, "FILE_ID"), fileId, QueryConstants.EQUAL));
		// The retry row is added only when none exists, so repeated failures leave one entry. The
		// check and add are serialized only by this handler's lock.
		if (CommonUtil.getPersistence().get(RETRY_TABLE, criteria).isEmpty())
		{
			DataObject retry = new WritableDataObject();
			Row retryRow = new Row(RETRY_TABLE);
			retryRow.set("BACKUP_ID", backupCollector.getBackupId());
			retryRow.set("USER_UNIQUE_ID", userUniqueId);
			retryRow.set("FILE_ID", fileId);
			retryRow.set("FILE_NAME", fileName);
			retry.addRow(retryRow);
			CommonUtil.getPersistence().add(retry);
		}
	}

	/** Takes the files of earlier runs that did not fail again off the retry list. */
	synchronized void finish() throws Exception
	{
		// Example: earlier runs {a, b, c} and failures this run {b, d} delete a and c. b stays,
		// and d was added by addToFailedFiles.
		HashSet<String> doneFileIds = new HashSet<>(previousFailedFileIds);
		doneFileIds.removeAll(failedFileIds);
		// Nothing is deleted when every earlier file failed again or there were none.
		if (doneFileIds.isEmpty())
		{
			return;
		}
		CommonUtil.getPersistence().delete(getRetryCriteria().and(new Criteria(Column.getColumn(RETRY_TABLE, "FILE_ID"), doneFileIds.toArray(new String[0]), QueryConstants.IN)));
	}
}
