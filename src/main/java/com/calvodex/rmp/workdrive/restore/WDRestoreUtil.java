package com.calvodex.rmp.workdrive.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import org.json.JSONObject;

/**
 * WorkDrive restore and download operations (RMPWDRestoreOperations).
 */
public class WDRestoreUtil
{
	private static final String RESTORE_TABLE = "RMPWDRestoreOperations";

	/** Job name of the operation with the identifier; empty when there is no such operation. */
	public static String getRestoreJobName(long restoreIdentifier)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				// When several rows share the identifier, the first row's name is used.
				Object jobName = dataObject.getFirstRow(RESTORE_TABLE).get("RESTORE_JOB_NAME");
				// A row with no job name also gives "", the same as a missing operation.
				return jobName == null ? "" : jobName.toString();
			}
		}
		catch (Exception e)
		{
			// Failures are logged and also give "", so callers cannot tell an error from a missing
			// operation.
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return "";
	}

	/**
	 * The restore RESTORE_IDENTIFIER as summary and its steps (RMPWDRestoreSteps) as restoresteps
	 * with their number as count.
	 */
	public static WDResponse getRestoreSteps(JSONObject params, boolean forUI)
	{
		// A missing RESTORE_IDENTIFIER throws a JSONException here, before any query runs.
		return WDBackupUtil.getOperationSteps(RESTORE_TABLE, "RMPWDRestoreSteps", "RESTORE_IDENTIFIER", params.getLong("RESTORE_IDENTIFIER"), params, forUI, "restoresteps");
	}
}
