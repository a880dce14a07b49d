package com.calvodex.rmp.workdrive.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.util.EventTracker;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One run of a WorkDrive backup schedule (RMPWDBackupSchedules): it adds the run to
 * RMPWDBackupOperations, backs up the account's folders through a WDFolderBackupThread into the
 * schedule's index (workdrivedata_&lt;backupId&gt;_&lt;version&gt;), stops it when the run is asked to stop
 * (BACKUP_STATUS -4), and writes the run's counts and final status when it ends.
 */
public class WDBackupCollector implements Runnable
{
	private static final String SCHEDULE_TABLE = "RMPWDBackupSchedules";
	private static final String OPERATION_TABLE = "RMPWDBackupOperations";
	private static final String STEPS_TABLE = "RMPWDBackupSteps";
	private static final String ACCOUNT_TABLE = "RMPWDAccountConfiguration";

	private static final int STATUS_RUNNING = -1;
	private static final int STATUS_STOPPING = -4;

	private final long backupId;
	private final String initiator;
	/**
	 * This stays -1 until the run's row is in RMPWDBackupOperations. The finally block writes the
	 * run's result only once it is set.
	 */
	private long backupIdentifier = -1L;
	/**
	 * repositoryId, secretKey and retentionDate are set from the schedule before the folder thread
	 * starts. Starting the thread afterwards is what makes their values visible to it.
	 */
	private long repositoryId;
	private String secretKey;
	private Date retentionDate;

	/**
	 * These counters are atomic because the folder backup thread adds to them while the run waits.
	 */
	private final AtomicLong folderCount = new AtomicLong(0L);
	private final AtomicLong filesCount = new AtomicLong(0L);
	private final AtomicLong filesSize = new AtomicLong(0L);

	private final EventTracker eventTracker = new EventTracker();
	private WDESDumper resourceContentDumper;

	public WDBackupCollector(long backupId, String initiator)
	{
		this.backupId = backupId;
		this.initiator = initiator;
	}

	@Override
	public void run()
	{
		long startTime = System.currentTimeMillis();
		// The status starts as failed, so any exit before the folder thread's status is read
		// reports failure.
		int status = WorkerThread.STATUS_FAILED;
		String statusMessage = null;
		long failedFilesCount = 0L;
		Long stepId = null;
		try
		{
			DataObject schedule = WDBackupUtil.getBackupScheduleObject(backupId);
			if (schedule.isEmpty())
			{
				WDUtil.getLogger().logSevere("WDBackupCollector: no backup schedule with id " + backupId);
				// Nothing is recorded for a missing schedule. No operation row exists yet, so the
				// finally block only logs.
				return;
			}
			Row scheduleRow = schedule.getFirstRow(SCHEDULE_TABLE);
			long accountId = ((Number) scheduleRow.get("ACCOUNT_ID")).longValue();
			repositoryId = ((Number) scheduleRow.get("REPOSITORY_ID")).longValue();
			secretKey = (String) scheduleRow.get("SECRET_KEY");
			// Missing retention settings are passed as 0. The retention date is counted back from
			// this run's start.
			retentionDate = O365BackupUtil.getRetentionDate(new JSONObject().put("RETENTION_COUNT", scheduleRow.get("RETENTION_COUNT") == null ? 0 : scheduleRow.get("RETENTION_COUNT"))
					.put("RETENTION_TYPE", scheduleRow.get("RETENTION_TYPE") == null ? 0 : scheduleRow.get("RETENTION_TYPE")), new Date(startTime));

			// The operation row must come first: the step refers to its BACKUP_IDENTIFIER, and
			// from here on any failure is written to that row.
			backupIdentifier = addOperation(accountId, startTime);
			WDUtil.getLogger().logInfo("WorkDrive backup " + backupId + " (run " + backupIdentifier + ") started by " + initiator);
			stepId = addStep("rmp.exchange.backup.step_backup_job_started", startTime);

			DataObject account = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			if (account.isEmpty())
			{
				// This is thrown after the operation row exists, so the run is recorded as failed.
				throw new Exception("No WorkDrive account configured with id " + accountId);
			}
			Row accountRow = account.getFirstRow(ACCOUNT_TABLE);
			WDDataCenter dataCenter = new WDDataCenter(String.valueOf(accountRow.get("DATA_CENTER")));
			JSONObject folderProperties = new JSONObject();
			folderProperties.put("ACCOUNT_ID", accountId);
			folderProperties.put("TEAM_ID", accountRow.get("TEAM_ID") == null ? "" : accountRow.get("TEAM_ID").toString());
			Object changeTokens = scheduleRow.get("CHANGE_TOKENS");
			// No stored tokens give an empty object.
			JSONObject prevChangeTokens = (changeTokens == null || changeTokens.toString().isEmpty()) ? new JSONObject() : new JSONObject(changeTokens.toString());

			String indexName = "workdrivedata_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0);
			// The index is shared by the schedule's runs and is created only when it is missing.
			if (!ESIndexer.indexExitsWithRetry(indexName))
			{
				ESIndexer.createIndexWithRetry(indexName, null);
			}
			resourceContentDumper = new WDESDumper(indexName);

			WDFolderBackupThread folderBackupThread = new WDFolderBackupThread(this, accountId, dataCenter, folderProperties, prevChangeTokens);
			Thread thread = new Thread(folderBackupThread, "WDFolderBackupThread-" + backupIdentifier);
			thread.start();
			// The loop checks every 10 seconds for a stop request (BACKUP_STATUS -4). After
			// terminate it keeps waiting until the thread ends by itself.
			while (thread.isAlive())
			{
				thread.join(10000L);
				// terminate is sent only once; isForceTerminated keeps later checks from sending
				// it again.
				if (thread.isAlive() && !folderBackupThread.isForceTerminated() && getOperationStatus() == STATUS_STOPPING)
				{
					WDUtil.getLogger().logInfo("WorkDrive backup " + backupId + " (run " + backupIdentifier + ") stopped by the user");
					folderBackupThread.terminate();
				}
			}
			// Documents still queued for the index are written before the status is read. A failed
			// write turns the run into a failure, even after a successful folder pass.
			resourceContentDumper.waitForCompletion();
			if (resourceContentDumper.getFailureMessage() != null)
			{
				folderBackupThread.terminate(resourceContentDumper.getFailureMessage());
			}
			status = folderBackupThread.getStatus();
			statusMessage = folderBackupThread.getStatusMessage();
			failedFilesCount = folderBackupThread.getFailedFilesCount();
			JSONObject newChangeTokens = folderBackupThread.getChangeTokens();
			// A run that gathered no tokens (its team folders were not reached) keeps those of the
			// last run, from which the next run reads the changes again.
			if (status != WorkerThread.STATUS_FAILED && !newChangeTokens.isEmpty())
			{
				saveChangeTokens(newChangeTokens);
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
			status = WorkerThread.STATUS_FAILED;
			statusMessage = e.getMessage();
		}
		finally
		{
			// The dumper is closed on every path, failures included.
			if (resourceContentDumper != null)
			{
				resourceContentDumper.close();
			}
			if (backupIdentifier != -1L)
			{
				try
				{
					// The step is finished before the operation. The operation's BACKUP_STATUS
					// then replaces the running or stopping value.
					if (stepId != null)
					{
						updateStep(stepId, status, statusMessage, startTime);
					}
					updateOperation(status, startTime, failedFilesCount);
				}
				catch (Exception e)
				{
					WDUtil.getLogger().logExceptionStackTrace(e);
				}
			}
			WDUtil.getLogger().logInfo("WorkDrive backup " + backupId + " (run " + backupIdentifier + ") ended with status " + status);
		}
	}

	private long addOperation(long accountId, long startTime) throws Exception
	{
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(OPERATION_TABLE);
		row.set("BACKUP_ID", backupId);
		row.set("ACCOUNT_ID", accountId);
		row.set("BACKUP_TIME", startTime);
		row.set("BACKUP_STATUS", STATUS_RUNNING);
		row.set("INITIATOR", initiator);
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		return ((Number) dataObject.getFirstRow(OPERATION_TABLE).get("BACKUP_IDENTIFIER")).longValue();
	}

	private int getOperationStatus() throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
		// A missing row reads as running, so the check never stops the backup on its own.
		return dataObject.isEmpty() ? STATUS_RUNNING : ((Number) dataObject.getFirstRow(OPERATION_TABLE).get("BACKUP_STATUS")).intValue();
	}

	private void updateOperation(int status, long startTime, long failedFilesCount) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow(OPERATION_TABLE);
		// Folders and files are counted together: 4 folders and 20 files give 24 items, all
		// reported as successes.
		long itemsCount = folderCount.get() + filesCount.get();
		row.set("BACKUP_STATUS", status);
		row.set("BACKUP_DURATION", System.currentTimeMillis() - startTime);
		row.set("BACKUP_ITEMS_COUNT", itemsCount);
		row.set("BACKUP_SIZE", filesSize.get());
		row.set("SUCCESS_COUNT", itemsCount);
		// The files that could not be backed up are the run's warnings (RMPWDBackupWarnings); no item
		// fails the run on its own.
		row.set("WARNING_COUNT", failedFilesCount);
		row.set("FAILURE_COUNT", 0L);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	private long addStep(String title, long startTime) throws Exception
	{
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(STEPS_TABLE);
		row.set("BACKUP_IDENTIFIER", backupIdentifier);
		// TITLE, and MESSAGE in updateStep, hold a JSON array with one i18n key or text.
		row.set("TITLE", new JSONArray().put(title).toString());
		row.set("STATUS", STATUS_RUNNING);
		row.set("START_TIME", startTime);
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		return ((Number) dataObject.getFirstRow(STEPS_TABLE).get("UNIQUE_ID")).longValue();
	}

	private void updateStep(long stepId, int status, String message, long startTime) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(STEPS_TABLE, new Criteria(Column.getColumn(STEPS_TABLE, "UNIQUE_ID"), stepId, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow(STEPS_TABLE);
		row.set("STATUS", status);
		if (message != null)
		{
			row.set("MESSAGE", new JSONArray().put(message).toString());
		}
		row.set("DURATION", System.currentTimeMillis() - startTime);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/** The team's change tokens of this run become those the next run starts from (CHANGE_TOKENS of the schedule). */
	private void saveChangeTokens(JSONObject changeTokens) throws Exception
	{
		DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
		row.set("CHANGE_TOKENS", changeTokens.toString());
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	public long getBackupId()
	{
		return backupId;
	}

	public long getBackupIdentifier()
	{
		return backupIdentifier;
	}

	public long getRepositoryId()
	{
		return repositoryId;
	}

	/** The key the schedule's backups are encrypted with; null when it has none. */
	public String getSecretKey()
	{
		return secretKey;
	}

	/**
	 * This is null until the run's index is ready.
	 */
	public WDESDumper getResourceContentDumper()
	{
		return resourceContentDumper;
	}

	/** Calls to the changes feed of this run, for its rate limit. */
	public EventTracker getEventTracker()
	{
		return eventTracker;
	}

	/** true when a file last modified at that time is older than the schedule keeps; false without a retention. */
	public boolean retentionCheck(Date modifiedTime)
	{
		// modifiedTime must not be null when the schedule has a retention.
		return retentionDate != null && modifiedTime.before(retentionDate);
	}

	/**
	 * Each call adds its count to the total rather than replacing it.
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
}
