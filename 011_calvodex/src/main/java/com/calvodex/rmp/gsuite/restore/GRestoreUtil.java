package com.calvodex.rmp.gsuite.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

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
}
