package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of a Google Workspace backup schedule (RMPGSuiteBackupSchedule): it adds the run to
 * RMPGSuiteBackupOperation, backs up each user of the schedule (RMPGSuiteBackupObjects) through a
 * GUserBackupThread into the schedule's index (gsuitedata_&lt;backupId&gt;_&lt;version&gt;) and repository,
 * stops when the run is asked to stop (BACKUP_STATUS -4), and writes the run's counts and final
 * status when it ends. The objects still to be backed up are kept in the run's temporary table.
 */
public class GBackupCollector implements Runnable
{
	private static final String SCHEDULE_TABLE = "RMPGSuiteBackupSchedule";
	private static final String OPERATION_TABLE = "RMPGSuiteBackupOperation";
	private static final String BACKUP_OBJECTS_TABLE = "RMPGSuiteBackupObjects";
	private static final String USERS_TABLE = "RMPGSuiteUsers";
	private static final String ACCOUNT_TABLE = "RMPGSuiteAccountConfiguration";
	private static final String TEMP_TABLE = "RMPGSuiteBackupTemp";

	private static final int STATUS_RUNNING = -1;
	private static final int STATUS_STOPPING = -4;

	private final long backupId;
	private final String initiator;
	/**
	 * -1 means no run row exists yet; the finally block writes nothing to the database while it
	 * holds.
	 */
	private long backupIdentifier = -1L;
	private long repositoryId;
	private String secretKey;
	private Row accountRow;

	private GBackupTempTableDumper tempTableDumper;
	private ESIndexer itemDataDumper;

	private final AtomicLong successfulItems = new AtomicLong(0L);
	private final AtomicLong failedItems = new AtomicLong(0L);
	private final AtomicLong mailItemsSize = new AtomicLong(0L);

	private volatile boolean stopRequested = false;

	public GBackupCollector(long backupId, String initiator)
	{
		this.backupId = backupId;
		this.initiator = initiator;
	}

	@Override
	public void run()
	{
		long startTime = System.currentTimeMillis();
		int status = WorkerThread.STATUS_SUCCESS;
		int failedUsers = 0;
		int warningUsers = 0;
		try
		{
			DataObject schedule = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (schedule.isEmpty())
			{
				GUtil.getLogger().logSevere("GBackupCollector: no backup schedule with id " + backupId);
				return;
			}
			Row scheduleRow = schedule.getFirstRow(SCHEDULE_TABLE);
			long accountId = ((Number) scheduleRow.get("ACCOUNT_ID")).longValue();
			repositoryId = ((Number) scheduleRow.get("REPOSITORY_ID")).longValue();
			// Read before addOperation, which copies secretKey into the run's row.
			secretKey = (String) scheduleRow.get("SECRET_KEY");

			// The run row is added before the account is looked up. A missing account therefore
			// still ends as a failed run with counts and duration, not as a run left at -1.
			backupIdentifier = addOperation(accountId, startTime);
			GUtil.getLogger().logInfo("Google Workspace backup " + backupId + " (run " + backupIdentifier + ") started by " + initiator);

			DataObject account = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			if (account.isEmpty())
			{
				throw new Exception("No Google Workspace account configured with id " + accountId);
			}
			accountRow = account.getFirstRow(ACCOUNT_TABLE);

			tempTableDumper = new GBackupTempTableDumper(backupIdentifier);
			String indexName = getIndexName();
			// The index is created only when missing. Runs whose version id is the same add to one
			// index.
			if (!ESIndexer.indexExitsWithRetry(indexName))
			{
				ESIndexer.createIndexWithRetry(indexName, null);
			}
			itemDataDumper = new ESIndexer("GBackupItemDataDumper[" + backupIdentifier + "]");

			DataObject backupObjects = CommonUtil.getPersistence().get(BACKUP_OBJECTS_TABLE, new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			for (Iterator<?> rows = backupObjects.getRows(BACKUP_OBJECTS_TABLE); rows.hasNext();)
			{
				// The run's status is read once before each user, so a stop set from outside is
				// seen between users. Once seen, the flag stays set and decides the final status.
				if (stopRequested || getOperationStatus() == STATUS_STOPPING)
				{
					stopRequested = true;
					break;
				}
				Row backupObject = (Row) rows.next();
				// String.valueOf accepts any numeric type the column returns. A null value gives
				// "null", which throws and fails the whole run.
				long userUniqueId = Long.parseLong(String.valueOf(backupObject.get("USER_UNIQUE_ID")));
				DataObject user = CommonUtil.getPersistence().get(USERS_TABLE, new Criteria(Column.getColumn(USERS_TABLE, "USER_UNIQUE_ID"), backupObject.get("USER_UNIQUE_ID"), QueryConstants.EQUAL));
				if (user.isEmpty())
				{
					GUtil.getLogger().logSevere(this + " - user " + userUniqueId + " is not in the account, skipped");
					continue;
				}
				Row userRow = user.getFirstRow(USERS_TABLE);
				if (Boolean.TRUE.equals(userRow.get("IS_DELETED")) || !Integer.valueOf(0).equals(userRow.get("TYPE")))
				{
					// Deleted users have no mailbox to read; team drives (TYPE 1) have no mail.
					continue;
				}
				GUserBackupThread userBackupThread = new GUserBackupThread(this, userUniqueId, String.valueOf(userRow.get("PRIMARY_EMAIL")), backupObject);
				// This blocks until the user's backup ends, so users are backed up one at a time.
				runUserBackup(userBackupThread);
				if (userBackupThread.getStatus() == WorkerThread.STATUS_FAILED)
				{
					failedUsers++;
				}
				else if (userBackupThread.getStatus() == WorkerThread.STATUS_WARNING)
				{
					warningUsers++;
				}
			}
			// This waits for queued documents to be indexed before reading the failure message.
			// Otherwise late indexing errors would be missed. An indexing failure outranks a stop,
			// and a stop outranks user failures or warnings.
			itemDataDumper.waitForCompletion();
			if (itemDataDumper.getFailureMessage() != null)
			{
				GUtil.getLogger().logSevere(this + " - indexing failed : " + itemDataDumper.getFailureMessage());
				status = WorkerThread.STATUS_FAILED;
			}
			else if (stopRequested)
			{
				status = WorkerThread.STATUS_INTERRUPTED;
			}
			else if (failedUsers > 0 || warningUsers > 0)
			{
				status = WorkerThread.STATUS_WARNING;
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			status = WorkerThread.STATUS_FAILED;
		}
		finally
		{
			// The indexer is closed on every path, including early failures once it exists.
			if (itemDataDumper != null)
			{
				itemDataDumper.close();
			}
			if (backupIdentifier != -1L)
			{
				try
				{
					// The run's temporary rows are removed whatever the outcome; they are only
					// needed while the run lasts.
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TEMP_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
					updateOperation(status, startTime);
				}
				catch (Exception e)
				{
					GUtil.getLogger().logExceptionStackTrace(e);
				}
			}
			GUtil.getLogger().logInfo(this + " ended with status " + status);
		}
	}

	/** Runs the user's backup to its end, stopping it when the run is asked to stop. */
	private void runUserBackup(GUserBackupThread userBackupThread) throws Exception
	{
		Thread thread = new Thread(userBackupThread, "GUserBackupThread-" + backupIdentifier + "-" + userBackupThread.getUserUniqueId());
		thread.start();
		while (thread.isAlive())
		{
			// This polls every 10 s, so a stop is noticed within about 10 s. The loop keeps
			// waiting after terminate() until the thread actually ends. The isForceTerminated
			// check keeps terminate() from being called more than once.
			thread.join(10000L);
			if (thread.isAlive() && !userBackupThread.isForceTerminated() && getOperationStatus() == STATUS_STOPPING)
			{
				GUtil.getLogger().logInfo(this + " stopped by the user");
				stopRequested = true;
				userBackupThread.terminate();
			}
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
		row.set("SECRET_KEY", secretKey);
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		// The persistence layer fills BACKUP_IDENTIFIER on add; it is read from the returned
		// object.
		return ((Number) dataObject.getFirstRow(OPERATION_TABLE).get("BACKUP_IDENTIFIER")).longValue();
	}

	private int getOperationStatus() throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
		// A missing run row counts as running, so the run never stops for that reason.
		return dataObject.isEmpty() ? STATUS_RUNNING : ((Number) dataObject.getFirstRow(OPERATION_TABLE).get("BACKUP_STATUS")).intValue();
	}

	private void updateOperation(int status, long startTime) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow(OPERATION_TABLE);
		row.set("BACKUP_STATUS", status);
		// Milliseconds; readers divide by 1000 for display.
		row.set("BACKUP_DURATION", System.currentTimeMillis() - startTime);
		row.set("SUCCESS_COUNT", successfulItems.get());
		row.set("FAILURE_COUNT", failedItems.get());
		row.set("MAIL_ITEMS_SIZE", mailItemsSize.get());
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

	/** The account's row of RMPGSuiteAccountConfiguration. */
	public Row getAccountRow()
	{
		return accountRow;
	}

	/** Folder of the repository the schedule's items are written to. */
	public String getBackupPath()
	{
		// For example, backupId 12 gives gsuitedata/12 where the separator is "/".
		return "gsuitedata" + File.separator + backupId;
	}

	/** Name of the index of this run's documents. */
	public String getIndexName()
	{
		// For example, backupId 12 with version id 3 gives gsuitedata_12_3.
		return "gsuitedata_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0);
	}

	public GBackupTempTableDumper getTempTableDumper()
	{
		return tempTableDumper;
	}

	public ESIndexer getItemDataDumper()
	{
		return itemDataDumper;
	}

	/**
	 * This adds to the total rather than replacing it. User threads may call it concurrently,
	 * hence AtomicLong. The same holds for the two adders below.
	 */
	public void setSuccessfulItems(long count)
	{
		successfulItems.addAndGet(count);
	}

	public void setFailedItems(long count)
	{
		failedItems.addAndGet(count);
	}

	public void setMailItemsSize(long size)
	{
		mailItemsSize.addAndGet(size);
	}

	@Override
	public String toString()
	{
		// Used as the prefix of log lines; shows -1 until the run row exists.
		return "GBackupCollector[" + backupId + ":" + backupIdentifier + "]";
	}
}
