package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.StepUtil;

import org.json.JSONObject;

/**
 * Backs up the data of one site collection itself, before the backup of its sites (WebBackupThread) starts. A
 * failure is reported to the worker, which then skips the collection's sites.
 */
public class SiteBackupThread extends StepUtil implements Runnable
{
	public BackupWorker worker;
	// Id of the site collection (SITE_COLLECTION_ID).
	public long siteId;
	private final JSONObject siteCollectionDetails;

	public SiteBackupThread(BackupWorker worker, JSONObject siteCollectionDetails)
	{
		this.worker = worker;
		this.siteCollectionDetails = siteCollectionDetails;
		// getLong throws if SITE_COLLECTION_ID is absent or not a number, so no thread is built
		// and initialize is never called.
		this.siteId = siteCollectionDetails.getLong("SITE_COLLECTION_ID");
		initialize(SPConstants.SPOperationType.BACKUP, worker.backupOperationId, siteId);
	}

	@Override
	public void run()
	{
		// Falls back to the numeric id, so the step and the log always name the collection.
		String siteCollectionGuid = siteCollectionDetails.optString("GUID", String.valueOf(siteId));
		try
		{
			// Checked before the step is added, so a run already stopped adds no running step
			// here.
			worker.checkForTermination();
			addRunningStep(StepTitle.BACKING_UP_SITE_COLLECTION, siteCollectionGuid);
			JSONObject arguments = WebBackupThread.getBackupArguments(worker, siteCollectionDetails);
			JSONObject result = SPManagedNative.backup(worker.accountCredentials, arguments, this);
			// If indexing throws, the transferred size and count are not added and the step ends
			// failed.
			WebBackupThread.indexDocuments(worker, result);
			worker.updateTransferredCountAndSize(result.optLong("SIZE", 0L), result.optLong("ITEMS_COUNT", 0L));
			updateStepToSuccess();
		}
		catch (Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SiteBackupThread::run() - " + siteCollectionGuid + " " + LogWriter.getStackTrace(ex));
			updateStepToFailed(ex.getMessage());
			// Any exception from the steps above ends here, so it is reported to the worker.
			worker.addFailedEvent(this);
		}
	}
}
