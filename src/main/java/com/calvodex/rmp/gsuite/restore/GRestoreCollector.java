package com.calvodex.rmp.gsuite.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One restore of items chosen in the backup explorer (params: BACKUP_IDENTIFIER, the run they are
 * restored from; USER_UNIQUE_ID, the user they belong to and are restored to; TYPE, the service;
 * ITEM_IDS, their document ids; RESTORE_JOB_NAME and INITIATOR). It adds the restore to
 * RMPGSuiteRestoreOperation, restores the items through a GUserRestoreThread, stops it when the
 * restore is asked to stop (STATUS -4), and writes the counts and final status when it ends. Every
 * item's outcome is indexed in the restore's index (gsuiterestore_&lt;restoreIdentifier&gt;).
 */
public class GRestoreCollector implements Runnable
{
	private static final String RESTORE_TABLE = "RMPGSuiteRestoreOperation";
	private static final String OPERATION_TABLE = "RMPGSuiteBackupOperation";
	private static final String SCHEDULE_TABLE = "RMPGSuiteBackupSchedule";
	private static final String ACCOUNT_TABLE = "RMPGSuiteAccountConfiguration";
	private static final String USERS_TABLE = "RMPGSuiteUsers";

	/**
	 * GOperationsHistoryServer.stopRestore accepts only -1 among the statuses written here, and
	 * sets -4 to stop.
	 */
	private static final int STATUS_RUNNING = -1;
	private static final int STATUS_STOPPING = -4;

	private final JSONObject params;
	/**
	 * Stays -1 until the operation row exists. The finally block updates the row only when this is
	 * not -1, so early returns leave no history row.
	 */
	private long restoreIdentifier = -1L;
	private long backupId;
	private long repositoryId;
	private String secretKey;
	private Row accountRow;
	private ESIndexer restoredItemsDumper;

	private final AtomicLong successfulItems = new AtomicLong(0L);
	private final AtomicLong failedItems = new AtomicLong(0L);
	private final AtomicLong skippedItems = new AtomicLong(0L);

	public GRestoreCollector(JSONObject params)
	{
		this.params = params;
	}

	@Override
	public void run()
	{
		long startTime = System.currentTimeMillis();
		// Starts as failed so any early exit after the row is added is recorded as failed.
		int status = WorkerThread.STATUS_FAILED;
		try
		{
			long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
			DataObject operation = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			if (operation.isEmpty())
			{
				GUtil.getLogger().logSevere("GRestoreCollector: no backup run with identifier " + backupIdentifier);
				// Returns before any restore row is added, so nothing is recorded.
				return;
			}
			backupId = ((Number) operation.getFirstRow(OPERATION_TABLE).get("BACKUP_ID")).longValue();
			DataObject schedule = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (schedule.isEmpty())
			{
				GUtil.getLogger().logSevere("GRestoreCollector: no backup schedule with id " + backupId);
				return;
			}
			Row scheduleRow = schedule.getFirstRow(SCHEDULE_TABLE);
			long accountId = ((Number) scheduleRow.get("ACCOUNT_ID")).longValue();
			repositoryId = ((Number) scheduleRow.get("REPOSITORY_ID")).longValue();
			secretKey = (String) scheduleRow.get("SECRET_KEY");

			// The row is added before the account and user checks, so those failures show up as
			// failed restores.
			restoreIdentifier = addRestoreOperation(accountId, backupIdentifier, startTime);
			GUtil.getLogger().logInfo("Restore " + params.optString("RESTORE_JOB_NAME") + " (" + restoreIdentifier + ") started by " + params.optString("INITIATOR"));

			DataObject account = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject user = CommonUtil.getPersistence().get(USERS_TABLE, new Criteria(Column.getColumn(USERS_TABLE, "USER_UNIQUE_ID"), params.get("USER_UNIQUE_ID"), QueryConstants.EQUAL));
			if (account.isEmpty() || user.isEmpty())
			{
				throw new Exception("The account or user of the restore is no longer configured");
			}
			accountRow = account.getFirstRow(ACCOUNT_TABLE);

			String indexName = getRestoreIndexName();
			// The index is created once, before any item is indexed into it.
			if (!ESIndexer.indexExitsWithRetry(indexName))
			{
				ESIndexer.createIndexWithRetry(indexName, null);
			}
			restoredItemsDumper = new ESIndexer("GRestoredItemsDumper[" + restoreIdentifier + "]");

			JSONArray itemIds = params.getJSONArray("ITEM_IDS");
			// USER_UNIQUE_ID must be a number here. The user lookup above used the raw value.
			GUserRestoreThread userRestoreThread = new GUserRestoreThread(this, params.getLong("USER_UNIQUE_ID"), String.valueOf(user.getFirstRow(USERS_TABLE).get("PRIMARY_EMAIL")),
					backupIdentifier, params.getInt("TYPE"), itemIds);
			Thread thread = new Thread(userRestoreThread, "GUserRestoreThread-" + restoreIdentifier);
			thread.start();
			while (thread.isAlive())
			{
				// A stop request is seen within about 10 seconds plus one database read.
				thread.join(10000L);
				// terminate() is called only once, because isForceTerminated() is true afterwards.
				// The isAlive check skips threads that have just finished.
				if (thread.isAlive() && !userRestoreThread.isForceTerminated() && getRestoreStatus() == STATUS_STOPPING)
				{
					GUtil.getLogger().logInfo("Restore " + restoreIdentifier + " stopped by the user");
					userRestoreThread.terminate();
				}
			}
			status = userRestoreThread.getStatus();
			// A run that succeeded but had failures ends as a warning when some items succeeded,
			// and as failed when none did. For example, 3 restored and 1 failed gives a warning,
			// while 0 restored and 2 failed gives failed. Skipped items do not affect this.
			if (status == WorkerThread.STATUS_SUCCESS && failedItems.get() > 0)
			{
				status = successfulItems.get() > 0 ? WorkerThread.STATUS_WARNING : WorkerThread.STATUS_FAILED;
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			status = WorkerThread.STATUS_FAILED;
		}
		finally
		{
			if (restoredItemsDumper != null)
			{
				restoredItemsDumper.close();
			}
			if (restoreIdentifier != -1L)
			{
				try
				{
					// A failure here is only logged, so the row can stay at -1 or -4.
					updateRestoreOperation(status, startTime);
				}
				catch (Exception e)
				{
					GUtil.getLogger().logExceptionStackTrace(e);
				}
			}
		}
	}

	private long addRestoreOperation(long accountId, long backupIdentifier, long startTime) throws Exception
	{
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(RESTORE_TABLE);
		row.set("ACCOUNT_ID", accountId);
		row.set("BACKUP_IDENTIFIER", backupIdentifier);
		row.set("RESTORE_JOB_NAME", params.optString("RESTORE_JOB_NAME"));
		row.set("INITIATOR", params.optString("INITIATOR"));
		row.set("RESTORE_TIME", startTime);
		row.set("STATUS", STATUS_RUNNING);
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		return ((Number) dataObject.getFirstRow(RESTORE_TABLE).get("RESTORE_IDENTIFIER")).longValue();
	}

	private int getRestoreStatus() throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
		// A missing row reads as running, so the wait loop keeps waiting rather than stopping.
		return dataObject.isEmpty() ? STATUS_RUNNING : ((Number) dataObject.getFirstRow(RESTORE_TABLE).get("STATUS")).intValue();
	}

	private void updateRestoreOperation(int status, long startTime) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
		// If the row was removed meanwhile, nothing is written.
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow(RESTORE_TABLE);
		row.set("STATUS", status);
		// Duration in milliseconds from the start of run().
		row.set("RESTORE_DURATION", System.currentTimeMillis() - startTime);
		row.set("SUCCESS_COUNT", successfulItems.get());
		row.set("FAILURE_COUNT", failedItems.get());
		row.set("SKIPPED_COUNT", skippedItems.get());
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/** Makes the data path of the schedule's repository reachable; throws when it cannot be reached. */
	public void connectToPath(long pathId) throws Exception
	{
		JSONObject result = RepositoryUtil.connectToStorage(repositoryId, RepositoryUtil.getRepositoryType(repositoryId), pathId);
		if (!result.optBoolean("status"))
		{
			// The message comes from the storage result, or is a resource key when the result has
			// none.
			throw new Exception(result.optString("message", "rmp.exchange.es.connect_repository_failed"));
		}
	}

	public long getBackupId()
	{
		return backupId;
	}

	public long getRepositoryId()
	{
		return repositoryId;
	}

	/** The repository the backed up files are decrypted into before they are uploaded. */
	public long getMetaRepositoryId()
	{
		// Looked up on every call from the schedule's repository.
		return RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repositoryId).getRepositoryId();
	}

	/** The schedule's current key; null when it has none. */
	public String getSecretKey()
	{
		return secretKey;
	}

	public long getRestoreIdentifier()
	{
		return restoreIdentifier;
	}

	public Row getAccountRow()
	{
		return accountRow;
	}

	public String getRestoreIndexName()
	{
		return "gsuiterestore_" + restoreIdentifier;
	}

	public ESIndexer getRestoredItemsDumper()
	{
		return restoredItemsDumper;
	}

	/**
	 * These setters add to the total rather than replace it. The counters are atomic because the
	 * restore's worker threads add to them while run() reads them.
	 */
	public void setSuccessfulItems(long count)
	{
		successfulItems.addAndGet(count);
	}

	public void setFailedItems(long count)
	{
		failedItems.addAndGet(count);
	}

	public void setSkippedItems(long count)
	{
		skippedItems.addAndGet(count);
	}
}
