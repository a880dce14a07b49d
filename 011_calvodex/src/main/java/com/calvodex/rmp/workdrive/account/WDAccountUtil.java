package com.calvodex.rmp.workdrive.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

/**
 * WorkDrive accounts (RMPWDAccountConfiguration), one per team.
 */
public class WDAccountUtil
{
	private static final String ACCOUNT_TABLE = "RMPWDAccountConfiguration";

	/** Team name of the account as pages and audit entries show it; empty when there is no such account. */
	public static String getAccountNameForUI(long accountId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			if (!dataObject.isEmpty())
			{
				Object teamName = dataObject.getFirstRow(ACCOUNT_TABLE).get("TEAM_NAME");
				return teamName == null ? "" : teamName.toString();
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return "";
	}
}
