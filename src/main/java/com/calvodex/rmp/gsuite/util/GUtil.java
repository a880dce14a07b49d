package com.calvodex.rmp.gsuite.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.RMPLogger;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.workerthreadutil.WorkerThreadPool;

import java.lang.management.ManagementFactory;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Common helpers of the Google Workspace module: its logger, its audit entries and the one-time update of
 * the operations a server stop left running.
 */
public class GUtil
{
	private static final RMPLogger LOGGER = new RMPLogger("GSuite");

	/** Statuses of an operation still in progress (see GConstants). */
	private static final Integer[] RUNNING_STATUSES = { -1, -2 };
	private static final int INTERRUPTED_STATUS = 3;

	/**
	 * Volatile for the double-checked lock below.
	 */
	private static volatile boolean interruptedUpdatesCompleted = false;

	public static RMPLogger getLogger()
	{
		return LOGGER;
	}

	/** Threads that download and upload Drive files, one file each at a time. */
	private static final WorkerThreadPool FILE_DOWNLOAD_UPLOAD_THREAD_POOL = new WorkerThreadPool("GFileDownloadUpload", 10);

	public static WorkerThreadPool getFileDownloadUploadThreadPool()
	{
		return FILE_DOWNLOAD_UPLOAD_THREAD_POOL;
	}

	/** Audit entry of a Google Workspace action, successful or not as the response says. */
	public static long fillAuditDetails(String activityObject, int activityTypeId, GResponse result)
	{
		boolean successful = result.isSuccessful();
		String reason = successful ? null : result.getStatusMessage();
		// An empty or missing failure message adds no audit parameters.
		return fillAuditDetails(activityObject, activityTypeId, successful ? 1 : 0, (reason == null || reason.isEmpty()) ? null : new JSONObject().put("rmp.exchange.configuration.reason", reason));
	}

	/**
	 * Audit entry of a Google Workspace action. status is an operation status (1 success, 0 failed); parameters,
	 * if any, are stored as the NORMAL audit parameters.
	 */
	public static long fillAuditDetails(String activityObject, int activityTypeId, int status, JSONObject parameters)
	{
		try
		{
			JSONObject auditObject = new JSONObject();
			auditObject.put("MODULE_ID", RMPAuditHandler.GSUITE);
			auditObject.put("ACTIVITY_OBJECT", activityObject);
			auditObject.put("ACTIVITY_TYPE_ID", activityTypeId);
			// Status values other than 0–3, -1 and -2 are recorded as "others".
			auditObject.put("STATUS", GConstants.OperationStatus.getStatusString(status));
			if (parameters != null)
			{
				auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", parameters));
			}
			return RMPAuditHandler.fillAuditDetails(auditObject, false);
		}
		catch (Exception ex)
		{
			LOGGER.logExceptionStackTrace(ex);
		}
		// 0 is returned when writing the audit entry fails.
		return 0L;
	}

	/**
	 * Whether the backup and restore operations that were still running when the server stopped have
	 * been marked interrupted. The first call of a server run marks those started before the server
	 * started; until that has succeeded no new operation may start.
	 */
	public static boolean hasInterruptedUpdatesCompleted()
	{
		// After the first success, this check returns without taking the lock.
		if (!interruptedUpdatesCompleted)
		{
			synchronized (GUtil.class)
			{
				if (!interruptedUpdatesCompleted)
				{
					try
					{
						markInterrupted("RMPGSuiteBackupOperation", "BACKUP_STATUS", "BACKUP_TIME");
						markInterrupted("RMPGSuiteRestoreOperation", "STATUS", "RESTORE_TIME");
						// The flag is set only after both tables are updated. If either update
						// throws, the next call runs both again. That is harmless, because rows
						// already marked interrupted no longer match.
						interruptedUpdatesCompleted = true;
					}
					catch (Exception ex)
					{
						LOGGER.logExceptionStackTrace(ex);
					}
				}
			}
		}
		return interruptedUpdatesCompleted;
	}

	/** Marks the operations still running that started before this server run as interrupted. */
	private static void markInterrupted(String tableName, String statusColumn, String startTimeColumn) throws Exception
	{
		// The JVM start time. Operations started after it belong to this server run and are left
		// alone.
		Timestamp serverStartTime = new Timestamp(ManagementFactory.getRuntimeMXBean().getStartTime());
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		// The running statuses -1 and -2 become 3 (interrupted).
		updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, statusColumn), RUNNING_STATUSES, QueryConstants.IN)
				.and(new Criteria(Column.getColumn(tableName, startTimeColumn), serverStartTime, QueryConstants.LESS_THAN)));
		updateQuery.setUpdateColumn(statusColumn, INTERRUPTED_STATUS);
		CommonUtil.getPersistence().update(updateQuery);
	}

	/**
	 * Usage figures of each Google Workspace account, one record each: account_id, users (those
	 * not deleted) and backup_schedules (those not deleted).
	 */
	public static List<Properties> getMETrackData()
	{
		List<Properties> accounts = new ArrayList<>();
		try
		{
			DataObject accountRows = CommonUtil.getPersistence().get("RMPGSuiteAccountConfiguration", (Criteria) null);
			for (Iterator<?> rows = accountRows.getRows("RMPGSuiteAccountConfiguration"); rows.hasNext();)
			{
				Object accountId = ((Row) rows.next()).get("ACCOUNT_ID");
				Properties account = new Properties();
				account.put("account_id", String.valueOf(accountId));
				Criteria userCriteria = new Criteria(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
				// Math.max keeps a negative size from being reported as a count.
				account.put("users", String.valueOf(Math.max(0, CommonUtil.getPersistence().get("RMPGSuiteUsers", userCriteria).size("RMPGSuiteUsers"))));
				Criteria scheduleCriteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
				account.put("backup_schedules", String.valueOf(Math.max(0, CommonUtil.getPersistence().get("RMPGSuiteBackupSchedule", scheduleCriteria).size("RMPGSuiteBackupSchedule"))));
				accounts.add(account);
			}
		}
		catch (Exception e)
		{
			// On an error, the accounts gathered before it are still returned.
			LOGGER.logSevere("Exception in GUtil.getMETrackData : " + e);
		}
		return accounts;
	}
}
