package com.calvodex.rmp.workdrive.backup.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDBackupWorkerThread;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up the My Folder of one user of the schedule. It lists the whole folder the first time and
 * reads the folder's change feed after that, from the change token the last run kept on the user's
 * row of the schedule (RMPWDBackupObjects CHANGE_TOKEN). The new token is kept only when the run
 * was not terminated, so that a broken run is listed again in full.
 */
public class WDMyFolderBackupThread extends WDBackupWorkerThread
{
	final WDBackupCollector backupCollector;
	final WDFolderBackupThread folderBackupThread;

	private final long userId;
	private final String myFolderId;
	private final Row backupObjectRow;

	final WDFailedFilesHandler failedFilesHandler;
	final String filesDataBackupPathTemp;

	private final FileNameGenerator fileNameGenerator;

	public WDMyFolderBackupThread(WDFolderBackupThread folderBackupThread, long userId, String myFolderId, Row backupObjectRow)
	{
		this.backupCollector = folderBackupThread.getBackupCollector();
		this.folderBackupThread = folderBackupThread;
		this.userId = userId;
		this.myFolderId = myFolderId;
		this.backupObjectRow = backupObjectRow;

		failedFilesHandler = new WDFailedFilesHandler(this);
		// Temp files of this thread go under a path per backup and folder; the finally of runTask
		// deletes the whole directory.
		filesDataBackupPathTemp = WDFolderBackupThread.getFilesDataBackupPathTemp(backupCollector.getRepositoryId(), backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), myFolderId);
		fileNameGenerator = new FileNameGenerator(filesDataBackupPathTemp);

		doNotSetUserInterruptionErrorMessage();
	}

	@Override
	public void runTask()
	{
		try
		{
			WDUtil.getLogger().logMessage("info", this + " started");

			failedFilesHandler.retryPreviousFailedFiles();

			Object prevChangeToken = backupObjectRow.get("CHANGE_TOKEN");
			// The token is taken before anything is read, so changes made while the backup runs
			// show up in the next run.
			JSONObject changeToken = getChangeToken(myFolderId);
			// No token means a full listing: null, an empty string, or "{}", which is what gets
			// saved when getChangeToken could not get a token.
			if (prevChangeToken == null || prevChangeToken.toString().isEmpty() || new JSONObject(prevChangeToken.toString()).isEmpty())
			{
				doFirstFullBackup();
			}
			else
			{
				doIncrementalBackup(new JSONObject(prevChangeToken.toString()));
			}

			failedFilesHandler.finish();

			// Files that only failed to download do not keep the token from being saved; download
			// records them through failedFilesHandler.
			if (!isForceTerminated())
			{
				saveChangeToken(changeToken);
			}
		}
		catch (Exception ex)
		{
			terminate(ex);
		}
		finally
		{
			// This runs after a termination too, so the status for failed files is still set and
			// the temp directory is removed with any downloads left in it.
			if (failedFilesHandler.failedFilesCount > 0)
			{
				WDUtil.getLogger().logMessage("info", this + " - failed to download " + failedFilesHandler.failedFilesCount + " files");
				updateStatus(2, "rmp.gsuite.backup.failed_to_download_some_files");
			}
			FileUtil.deleteDir(new File(filesDataBackupPathTemp));
		}
	}

	private void saveChangeToken(JSONObject changeToken) throws Exception
	{
		// The row is looked up again by BACKUP_ID and USER_ID rather than through backupObjectRow,
		// so a row re-added by a schedule update during the run still gets the token.
		Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupObjects", "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RMPWDBackupObjects", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get("RMPWDBackupObjects", criteria);
		// The user is no longer on the schedule, so nothing is saved.
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow("RMPWDBackupObjects");
		row.set("CHANGE_TOKEN", changeToken.toString());
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/** Walks the whole My Folder and backs up every folder and file in it. */
	private void doFirstFullBackup()
	{
		WDUtil.getLogger().logAPICall(toString());
		addFoldersAndFiles(myFolderId);
	}

	/** Reads the My Folder's change feed from the stored token. */
	private void doIncrementalBackup(JSONObject changeToken)
	{
		try
		{
			WDUtil.getLogger().logAPICall(toString());
			String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/changes";
			WDIncrementalBackup backupObject = new WDIncrementalBackup(this);
			// The stored token is a paging link; only the text after its first '=' is the cursor.
			String startPageToken = changeToken.getString("token").split("=")[1];
			Map<String, String> query = new HashMap<>();
			boolean hasNextPage;
			do
			{
				// This is checked before every page. Returning here skips backupObject.finish(),
				// unlike the two breaks below.
				if (isForceTerminated())
				{
					return;
				}
				query.put("page[next]", startPageToken);
				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null, backupCollector);
				if (!response.has("data"))
				{
					WDUtil.getLogger().logSevere("Error :" + response);
					terminate(new Exception("Error :" + response));
					break;
				}
				backupObject.addFilesToBeBackedUp(response.getJSONArray("data"));
				if (!response.has("links"))
				{
					WDUtil.getLogger().logSevere("Error in getting links");
					break;
				}
				JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
				hasNextPage = cursor.getBoolean("has_next");
				if (hasNextPage)
				{
					startPageToken = cursor.getString("next").split("=")[1];
				}
			}
			while (hasNextPage);
			backupObject.finish();
		}
		catch (Exception ex)
		{
			terminate(ex);
		}
	}

	/** Backs up the contents of the folder depth first, a page of the listing at a time. */
	private void addFoldersAndFiles(String parentFolderId)
	{
		try
		{
			if (isForceTerminated())
			{
				return;
			}
			String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/files/" + parentFolderId + "/files";
			Map<String, String> query = new HashMap<>();
			boolean hasNextPage;
			// The first page of a listing is asked for with the cursor "0".
			String startPageToken = "0";
			do
			{
				query.put("page[next]", startPageToken);
				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null);
				if (!response.has("data"))
				{
					WDUtil.getLogger().logSevere("Error :" + response);
					break;
				}
				JSONArray data = response.getJSONArray("data");
				ArrayList<WDResourceProperties> files = new ArrayList<>();
				for (int i = 0; i < data.length(); i++)
				{
					JSONObject resourceDetails = data.getJSONObject(i);
					JSONObject attributes = resourceDetails.getJSONObject("attributes");
					String resourceId = resourceDetails.getString("id");
					WDResourceProperties properties = new WDResourceProperties(resourceDetails);
					if (attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name()))
					{
						JSONObject storageInfo = attributes.getJSONObject("storage_info");
						// Empty folders are not listed, but they are still added to the batch and
						// indexed.
						if (storageInfo.getInt("folders_count") > 0 || storageInfo.getInt("files_count") > 0)
						{
							// A sub-folder's contents are backed up, page by page, before the
							// folder itself, which joins this page's batch only after the
							// recursion returns.
							addFoldersAndFiles(resourceId);
						}
						properties.setResourceType(true);
						files.add(properties);
					}
					else if (!backupCollector.retentionCheck(new Date(attributes.getLong("modified_time_in_millisecond"))))
					{
						properties.setResourceType(false);
						// This is one more API call per file, made while the page is collected and
						// before any download.
						properties.setVersion(WDRestAPIUtil.getVersionNumber(resourceId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter()));
						files.add(properties);
					}
				}
				// Each page of the listing is one batch, parsed before the next page is asked for.
				backupResources(files);
				if (!response.has("links"))
				{
					WDUtil.getLogger().logSevere("Error in getting links");
					break;
				}
				JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
				hasNextPage = cursor.getBoolean("has_next");
				if (hasNextPage)
				{
					startPageToken = cursor.getString("next").split("=")[1];
				}
			}
			while (hasNextPage && !isForceTerminated());
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
			terminate(e);
		}
	}

	/**
	 * Downloads the files among the resources and hands every resource to the parser as one
	 * batch; a failed batch ends the thread.
	 */
	void backupResources(ArrayList<WDResourceProperties> resources)
	{
		WDResourceParser parser = new WDResourceParser(this);
		parser.initializeBatch();
		for (WDResourceProperties properties : resources)
		{
			// The first failed resource ends the batch; the resources after it are neither
			// downloaded nor parsed.
			if (isForceTerminated() || !parser.isBatchSuccessful())
			{
				break;
			}
			// A file that could not be downloaded is only skipped; it does not fail the batch.
			if (!properties.isFolder() && !download(properties))
			{
				continue;
			}
			parser.parseResource(properties);
		}
		if (!parser.isBatchSuccessful())
		{
			terminate(parser.getFailureMessage());
		}
	}

	/**
	 * Downloads the file to a temp file and records its path and size; false, with the file added to
	 * the failed files, when it cannot be downloaded.
	 */
	private boolean download(WDResourceProperties properties)
	{
		String resourceId = properties.getResourceId();
		String resourceName = properties.getAttributes().optString("name");
		File file = new File(filesDataBackupPathTemp, fileNameGenerator.generateFileName());
		String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/" + resourceId;
		try (CloseableHttpResponse httpResponse = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null))
		{
			// A 422 is skipped without being added to the failed files.
			if (httpResponse.getStatusLine().getStatusCode() == 422)
			{
				WDUtil.getLogger().logInfo("Process skipped for resourceId - " + resourceId + ", fileName - " + resourceName + " returned with status code : 422");
				WDRestAPIHandler.consumeResponse(httpResponse);
				return false;
			}
			long size = 0L;
			try (InputStream inputStream = httpResponse.getEntity().getContent(); OutputStream outputStream = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0)
				{
					outputStream.write(buffer, 0, bytesRead);
					// The size is the bytes written, not a size reported by the API.
					size += bytesRead;
				}
			}
			properties.setFileSize(size);
			properties.setFilePath(file.getAbsolutePath());
			return true;
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
			// A partly written temp file is removed, so only complete downloads stay in the temp
			// directory.
			file.delete();
			String exceptionMessage = (e.getMessage() == null || e.getMessage().isEmpty()) ? ResourceBundleUtil.parseI18NKey("rmp.workdrive.backup.error_backing_up_file") : "";
			WDUtil.getLogger().logMessage("severe", this + " Failed to download file " + resourceId + ", fileName - " + resourceName);
			try
			{
				// If the failure cannot be recorded, the thread ends.
				failedFilesHandler.addToFailedFiles(userId, resourceId, resourceName, exceptionMessage);
			}
			catch (Exception ex)
			{
				terminate(ex);
			}
			return false;
		}
	}

	/**
	 * The latest change token of the folder; an empty object when it cannot be had, which the next
	 * run treats as having no token.
	 */
	private JSONObject getChangeToken(String folderId)
	{
		try
		{
			String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/changes/" + folderId;
			Map<String, String> query = new HashMap<>();
			query.put("page[token]", "latest");
			JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null, backupCollector);
			if (response.has("data"))
			{
				// This "attributes" object is what is saved as CHANGE_TOKEN; its "token" field is
				// what doIncrementalBackup reads.
				return response.getJSONObject("data").getJSONObject("attributes");
			}
		}
		catch (Exception e)
		{
			// A failure here terminates the thread, and the empty object below stands for no
			// token.
			terminate(e);
		}
		return new JSONObject();
	}

	/** Unique id of the user (RMPWDUsers UNIQUE_ID) whose My Folder this is. */
	public long getUserId()
	{
		return userId;
	}

	public FileNameGenerator getFileNameGenerator()
	{
		return fileNameGenerator;
	}

	/** Each count is reported to both the parent folder thread and the collector. */
	public void setSuccessfulFoldersCount(long count)
	{
		folderBackupThread.setFolderCount(count);
		backupCollector.setFolderCount(count);
	}

	public void setSuccessfulFilesCount(long count)
	{
		folderBackupThread.setFilesCount(count);
		backupCollector.setFilesCount(count);
	}

	public void setSuccessfulFilesSize(long size)
	{
		folderBackupThread.setFilesSize(size);
		backupCollector.setFilesSize(size);
	}

	@Override
	public String toString()
	{
		return "WDMyFolderBackupThread[" + backupCollector.getBackupId() + ":" + userId + "]";
	}
}
