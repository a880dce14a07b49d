package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Full backup of the resources of a team's folders, as listed for a first run (or for a folder
 * new since the last run): each file is downloaded to the thread's temp folder and every resource
 * is handed to the parser. Resources are parsed in batches of the size of each listing page; a
 * failed batch ends the thread.
 */
public class WDFirstFullBackup
{
	private final WDTeamFolderBackupThread teamFolderBackupThread;
	private final WDFolderBackupThread folderBackupThread;
	private final WDResourceParser parser;

	WDFirstFullBackup(WDTeamFolderBackupThread teamFolderBackupThread)
	{
		this.teamFolderBackupThread = teamFolderBackupThread;
		this.folderBackupThread = teamFolderBackupThread.folderBackupThread;
		this.parser = new WDResourceParser(teamFolderBackupThread);
	}

	void addFilesToBeBackedUp(ArrayList<WDResourceProperties> files)
	{
		// The batch is started once per call, so the whole list forms a single batch.
		parser.initializeBatch();
		for (WDResourceProperties properties : files)
		{
			// After a force termination or the first failed parse, the remaining resources are not
			// handled.
			if (teamFolderBackupThread.isForceTerminated() || !parser.isBatchSuccessful())
			{
				break;
			}
			// Folders are parsed without a download. A file whose download failed is skipped.
			if (!properties.isFolder() && !download(properties))
			{
				continue;
			}
			parser.parseResource(properties);
		}
		if (!parser.isBatchSuccessful())
		{
			// A failed batch ends the team thread with the parser's message.
			teamFolderBackupThread.terminate(parser.getFailureMessage());
		}
	}

	/** Every batch is parsed as it is added; nothing is left to do when the listing ends. */
	void finish()
	{
		WDUtil.getLogger().logInfo(teamFolderBackupThread + " full backup listing finished");
	}

	/**
	 * Downloads the file to a temp file and records its path and size; false, with the file added to
	 * the failed files, when it cannot be downloaded.
	 */
	private boolean download(WDResourceProperties properties)
	{
		String resourceId = properties.getResourceId();
		String resourceName = properties.getAttributes().optString("name");
		// The temp file is named by the generator, not after the resource.
		File file = new File(teamFolderBackupThread.filesDataBackupPathTemp, teamFolderBackupThread.getFileNameGenerator().generateFileName());
		String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/" + resourceId;
		try (CloseableHttpResponse httpResponse = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null))
		{
			// A 422 response is only logged: the file is not added to the failed files and is
			// never retried. The response is consumed before returning.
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
				// read returns -1 at end of stream. A 0-byte read keeps the loop going, and size
				// counts only the bytes written.
				while ((bytesRead = inputStream.read(buffer)) >= 0)
				{
					outputStream.write(buffer, 0, bytesRead);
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
			// Removes a partly written temp file.
			file.delete();
			String exceptionMessage = (e.getMessage() == null || e.getMessage().isEmpty()) ? ResourceBundleUtil.parseI18NKey("rmp.workdrive.backup.error_backing_up_file") : "";
			WDUtil.getLogger().logMessage("severe", teamFolderBackupThread + " Failed to download file " + resourceId + ", fileName - " + resourceName);
			try
			{
				// -1 keeps the failure under the team folders' retry rows.
				teamFolderBackupThread.failedFilesHandler.addToFailedFiles(-1L, resourceId, resourceName, exceptionMessage);
			}
			catch (Exception ex)
			{
				// If the failure cannot be recorded, the team thread ends; the file is still
				// reported as not downloaded.
				teamFolderBackupThread.terminate(ex);
			}
			return false;
		}
	}
}
