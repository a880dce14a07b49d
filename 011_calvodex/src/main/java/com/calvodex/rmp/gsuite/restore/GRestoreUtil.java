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
				return jobName == null ? "" : jobName.toString();
			}
		}
		catch (Exception e)
		{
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
	 * Starts a restore of the items chosen in the backup explorer. The restore threads that write
	 * to Gmail, Contacts, Calendar and Drive are not part of this build, so no restore is started
	 * and the caller is told so.
	 */
	public static void initiateRestore(JSONObject params)
	{
		throw new UnsupportedOperationException("Restore " + params.optString("RESTORE_JOB_NAME") + " by " + params.optString("INITIATOR") + " not started: the Google Workspace restore engine is not in this build");
	}
}
