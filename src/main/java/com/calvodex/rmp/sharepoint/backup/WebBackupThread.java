package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.StepUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one site (web) configured in the backup job: its properties, lists and items are written to the
 * repository by the native SharePoint library and indexed here.
 */
public class WebBackupThread extends StepUtil implements Runnable
{
	public BackupWorker worker;
	public long webId;
	private final JSONObject webDetails;

	public WebBackupThread(BackupWorker worker, JSONObject webDetails)
	{
		this.worker = worker;
		this.webDetails = webDetails;
		this.webId = webDetails.getLong("SITE_ID");
		initialize(SPConstants.SPOperationType.BACKUP, worker.backupOperationId, webId);
	}

	@Override
	public void run()
	{
		String webTitle = webDetails.optString("TITLE", "");
		String webUrl = webDetails.optString("SITE_URL", "");
		try
		{
			worker.checkForTermination();
			// A deleted site only gets a warning step. No native backup runs, counts stay
			// unchanged and no failure is reported.
			if (webDetails.optBoolean("IS_DELETED", false))
			{
				addWarningStep(StepTitle.BACKING_UP_SITE, StepMessage.SITE_COLLECTION_NOT_PRESENT.getJSONArray(), webTitle, webUrl);
				return;
			}
			addRunningStep(StepTitle.BACKING_UP_SITE, webTitle, webUrl);
			JSONObject result = SPManagedNative.backup(worker.accountCredentials, getBackupArguments(worker, webDetails), this);
			indexDocuments(worker, result);
			worker.updateTransferredCountAndSize(result.optLong("SIZE", 0L), result.optLong("ITEMS_COUNT", 0L));
			// Runs after counting, so if it throws, the step ends failed although the site's data
			// is already indexed and counted.
			worker.checkForTermination();
			// Zero size and zero items together mean the site had nothing new to back up.
			if (result.optLong("SIZE", 0L) == 0 && result.optLong("ITEMS_COUNT", 0L) == 0)
			{
				updateStepToSuccess(StepMessage.NO_CHANGES_FOUND.getJSONArray());
			}
			else
			{
				updateStepToSuccess();
			}
		}
		catch (Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in WebBackupThread::run() - " + webUrl + " " + LogWriter.getStackTrace(ex));
			updateStepToFailed(ex.getMessage());
			worker.addFailedEvent(this);
		}
	}

	/** What the native library needs to back up the site collection or site of the details. */
	static JSONObject getBackupArguments(BackupWorker worker, JSONObject details)
	{
		// The arguments are built on a copy made through toString, so the keys added below, the
		// secret key among them, never enter the caller's details.
		JSONObject arguments = new JSONObject(details.toString());
		arguments.put("BACKUP_JOB_ID", worker.backupJobId);
		arguments.put("BACKUP_OPERATION_ID", worker.backupOperationId);
		arguments.put("REPOSITORY_ID", worker.repositoryId);
		arguments.put("SECRET_KEY", worker.getSecretKey());
		arguments.put("RETENTION_DATE", worker.retentionDateToCheckStr);
		return arguments;
	}

	/** Indexes the documents the native library answered with: data1Documents and data3Documents. */
	static void indexDocuments(BackupWorker worker, JSONObject result) throws Exception
	{
		index(worker.data1Dumper, worker.data1IndexName, result.optJSONArray("data1Documents"));
		index(worker.data3Dumper, worker.data3IndexName, result.optJSONArray("data3Documents"));
		// Waiting starts only after both arrays are queued. An exception here skips the caller's
		// count update.
		worker.data1Dumper.waitForCompletion();
		worker.data3Dumper.waitForCompletion();
	}

	private static void index(SPESDumper dumper, String indexName, JSONArray documents) throws Exception
	{
		// A result without this array indexes nothing for this index.
		if (documents == null)
		{
			return;
		}
		for (int i = 0; i < documents.length(); i++)
		{
			// getJSONObject throws on an element that is not an object. Earlier elements stay
			// queued.
			dumper.indexDocumentSynchronized(new ESIndexer.Document(indexName, "_doc").setSource(JSONObjectUtil.toHashMap(documents.getJSONObject(i))));
		}
	}
}
