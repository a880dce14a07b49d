package com.calvodex.rmp.gsuite.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

/**
 * Google Workspace accounts (RMPGSuiteAccountConfiguration): a domain, or an e-mail address for an
 * account added by its user.
 */
public class GAccountUtil
{
	private static final String ACCOUNT_TABLE = "RMPGSuiteAccountConfiguration";

	/** Domain or e-mail address of the account; null when there is no such account. */
	public static String getAccountName(long accountId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			if (!dataObject.isEmpty())
			{
				Object userId = dataObject.getFirstRow(ACCOUNT_TABLE).get("USER_ID");
				return userId == null ? null : userId.toString();
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/** The account name as pages and audit entries show it; empty when there is no such account. */
	public static String getAccountNameForUI(long accountId)
	{
		String accountName = getAccountName(accountId);
		return accountName == null ? "" : accountName;
	}
}
