package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Writes the resources of a folder backup thread into the backup: a downloaded file is encrypted
 * into the repository, and every resource gets its index entry of this run (live, so its
 * deletion_indicator_flag is the backup identifier shifted left with the low bit 1). Resources
 * are parsed in batches; a failed write fails the batch, and the caller then ends the thread with
 * getFailureMessage.
 */
public class WDResourceParser
{
	private final WDTeamFolderBackupThread teamFolderBackupThread;
	private final WDMyFolderBackupThread myFolderBackupThread;
	private final WDFolderBackupThread folderBackupThread;
	private final WDBackupCollector backupCollector;
	private final boolean isTeamFolder;

	private boolean batchSuccessful = true;
	private String failureMessage;

	WDResourceParser(WDTeamFolderBackupThread teamFolderBackupThread)
	{
		this.teamFolderBackupThread = teamFolderBackupThread;
		this.myFolderBackupThread = null;
		this.folderBackupThread = teamFolderBackupThread.folderBackupThread;
		this.backupCollector = teamFolderBackupThread.backupCollector;
		this.isTeamFolder = true;
	}

	WDResourceParser(WDMyFolderBackupThread myFolderBackupThread)
	{
		this.myFolderBackupThread = myFolderBackupThread;
		this.teamFolderBackupThread = null;
		this.folderBackupThread = myFolderBackupThread.folderBackupThread;
		this.backupCollector = myFolderBackupThread.backupCollector;
		this.isTeamFolder = false;
	}

	/** Starts a new batch: success until a resource of it fails. */
	void initializeBatch()
	{
		batchSuccessful = true;
		failureMessage = null;
	}

	boolean isBatchSuccessful()
	{
		return batchSuccessful;
	}

	/** i18n key of why the batch failed; null while it has not. */
	String getFailureMessage()
	{
		return failureMessage;
	}

	/** Stores the resource (its file, when downloaded) and indexes its entry of this run. */
	void parseResource(WDResourceProperties properties)
	{
		JSONObject attributes = properties.getAttributes();
		long backupIdentifier = backupCollector.getBackupIdentifier();
		// Team folder entries have no owning user, so they get -1.
		long userUniqueId = isTeamFolder ? -1L : myFolderBackupThread.getUserId();

		HashMap<String, Object> source = new HashMap<>();
		source.put("resource_id", properties.getResourceId());
		source.put("resource_name", attributes.optString("name"));
		source.put("type", properties.isFolder() ? "folder" : "file");
		source.put("parent_folder_id", attributes.optString("parent_id"));
		source.put("last_modified_time", attributes.optLong("modified_time_in_millisecond"));
		source.put("modified_by", attributes.optString("modified_by"));
		source.put("user_unique_id", userUniqueId);
		source.put("backup_identifier", backupIdentifier);
		source.put("is_deleted", false);
		// For example, backup identifier 5 gives (5 << 1) | 1 = 11.
		source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1L);

		if (!properties.isFolder())
		{
			if (properties.getFilePath() == null)
			{
				// The file was not downloaded; it gets no entry of this run.
				return;
			}
			JSONObject writeResult = StorageManagedNative.encryptAndMoveFile(backupCollector.getRepositoryId(), folderBackupThread.getBackupPath(), properties.getFilePath(), backupCollector.getSecretKey());
			// A failed write fails the batch, and the file gets no index entry and is not counted.
			if (writeResult.has("errorMessage"))
			{
				WDUtil.getLogger().logMessage("severe", (isTeamFolder ? teamFolderBackupThread : myFolderBackupThread) + " Error while writing backup data - " + writeResult.get("errorMessage"));
				batchSuccessful = false;
				failureMessage = "rmp.gsuite.backup.failure_message.failed_to_write";
				return;
			}
			source.put("file_path", writeResult.getString("FILE_PATH"));
			source.put("path_id", writeResult.getLong("PATH_ID"));
			source.put("version", properties.getVersion());
			source.put("size", properties.getFileSize());
		}

		WDESDumper resourceContentDumper = backupCollector.getResourceContentDumper();
		// Counts are raised only after the entry is handed to the indexer.
		resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(source), folderBackupThread.indexedDocsCountResource);

		if (properties.isFolder())
		{
			// Each resource adds one to the folder or file count; files also add their downloaded
			// size.
			if (isTeamFolder) teamFolderBackupThread.setSuccessfulFoldersCount(1L);
			else myFolderBackupThread.setSuccessfulFoldersCount(1L);
		}
		else
		{
			if (isTeamFolder)
			{
				teamFolderBackupThread.setSuccessfulFilesCount(1L);
				teamFolderBackupThread.setSuccessfulFilesSize(properties.getFileSize());
			}
			else
			{
				myFolderBackupThread.setSuccessfulFilesCount(1L);
				myFolderBackupThread.setSuccessfulFilesSize(properties.getFileSize());
			}
		}
	}
}
