package com.calvodex.rmp.gsuite.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import org.json.JSONObject;

/**
 * Google Workspace restore operations (RMPGSuiteRestoreOperation).
 */
public class GRestoreUtil
{
	/**
	 * Restore operations are looked up in this table by RESTORE_IDENTIFIER.
	 */
	private static final String RESTORE_TABLE = "RMPGSuiteRestoreOperation";

	/** Job name of the restore with the identifier; empty when there is no such restore. */
	public static String getRestoreJobName(long restoreIdentifier)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				Object jobName = dataObject.getFirstRow(RESTORE_TABLE).get("RESTORE_JOB_NAME");
				// A null job name gives the same empty string as a missing restore, so callers
				// cannot tell the two apart.
				return jobName == null ? "" : jobName.toString();
			}
		}
		catch (Exception e)
		{
			// A failed lookup is logged and also reported as an empty name.
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return "";
	}

	/**
	 * The restore RESTORE_IDENTIFIER as summary and its steps (RMPGSuiteRestoreSteps) as
	 * restoresteps with their number as count.
	 */
	public static GResponse getRestoreSteps(JSONObject params, boolean forUI)
	{
		return GBackupUtil.getOperationSteps(RESTORE_TABLE, "RMPGSuiteRestoreSteps", "RESTORE_IDENTIFIER", params.getLong("RESTORE_IDENTIFIER"), params, forUI, "restoresteps");
	}

	/**
	 * Starts a restore of the items chosen in the backup explorer in a thread of its own (see
	 * GRestoreCollector for the parameters).
	 */
	public static void initiateRestore(JSONObject params)
	{
		GUtil.getLogger().logInfo("Restore " + params.optString("RESTORE_JOB_NAME") + " started by " + params.optString("INITIATOR"));
		// Each restore gets a new, unpooled thread, so this returns at once. The thread name
		// carries the job name to identify it in thread dumps.
		new Thread(new GRestoreCollector(params), "GRestoreCollector-" + params.optString("RESTORE_JOB_NAME")).start();
	}
}
