package com.calvodex.rmp.workdrive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.RMPLogger;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.lang.management.ManagementFactory;
import java.sql.Timestamp;

import org.json.JSONObject;

/**
 * Common helpers of the WorkDrive module: its logger, its audit entries and the one-time update of
 * the operations a server stop left running.
 */
public class WDUtil
{
	private static final RMPLogger LOGGER = new RMPLogger("WorkDrive");

	/** Statuses of an operation still in progress (see WDConstants). */
	private static final Integer[] RUNNING_STATUSES = { -1, -2, -4 };
	private static final int INTERRUPTED_STATUS = 3;

	/**
	 * Volatile, so the unlocked first check in hasInterruptedUpdatesCompleted sees a true written
	 * by another thread.
	 */
	private static volatile boolean interruptedUpdatesCompleted = false;

	public static RMPLogger getLogger()
	{
		return LOGGER;
	}

	/** Audit entry of a WorkDrive action, successful or not as the response says. */
	public static long fillAuditDetails(String activityObject, int activityTypeId, WDResponse result)
	{
		boolean successful = result.isSuccessful();
		String reason = successful ? null : result.getStatusMessage();
		// A missing or empty message gives an entry without parameters rather than an empty
		// reason.
		return fillAuditDetails(activityObject, activityTypeId, successful ? 1 : 0, (reason == null || reason.isEmpty()) ? null : new JSONObject().put("rmp.exchange.configuration.reason", reason));
	}

	/**
	 * Audit entry of a WorkDrive action. status is an operation status (1 success, 0 failed); parameters,
	 * if any, are stored as the NORMAL audit parameters.
	 */
	public static long fillAuditDetails(String activityObject, int activityTypeId, int status, JSONObject parameters)
	{
		try
		{
			JSONObject auditObject = new JSONObject();
			auditObject.put("MODULE_ID", RMPAuditHandler.WORKDRIVE);
			auditObject.put("ACTIVITY_OBJECT", activityObject);
			auditObject.put("ACTIVITY_TYPE_ID", activityTypeId);
			auditObject.put("STATUS", WDConstants.OperationStatus.getStatusString(status));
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
		// 0 is answered when the entry could not be written, and exceptions never reach the
		// caller.
		return 0L;
	}

	/**
	 * Whether the backup and restore operations that were still running when the server stopped have
	 * been marked interrupted. The first call of a server run marks those started before the server
	 * started; until that has succeeded no new operation may start.
	 */
	public static boolean hasInterruptedUpdatesCompleted()
	{
		if (!interruptedUpdatesCompleted)
		{
			synchronized (WDUtil.class)
			{
				if (!interruptedUpdatesCompleted)
				{
					try
					{
						markInterrupted("RMPWDBackupOperations", "BACKUP_STATUS", "BACKUP_TIME");
						markInterrupted("RMPWDRestoreOperations", "STATUS", "RESTORE_TIME");
						// Set only after both tables were updated. If either update throws, the
						// flag stays false and the next call runs both again. Running the backup
						// update again does no harm, since only rows still running match.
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
		// The JVM start time is the cutoff, so operations started during this run keep their
		// running status.
		Timestamp serverStartTime = new Timestamp(ManagementFactory.getRuntimeMXBean().getStartTime());
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, statusColumn), RUNNING_STATUSES, QueryConstants.IN)
				.and(new Criteria(Column.getColumn(tableName, startTimeColumn), serverStartTime, QueryConstants.LESS_THAN)));
		updateQuery.setUpdateColumn(statusColumn, INTERRUPTED_STATUS);
		CommonUtil.getPersistence().update(updateQuery);
	}
}
