package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;

/**
 * The Active Directory backup settings of the domains (RMPBackupSettings), one row per domain once
 * backup is set up for it.
 */
public class BackupSettings
{
	private static final String TABLE = "RMPBackupSettings";

	private static DataObject getSettingsRow(long domainId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		return CommonUtil.getPersistence().get(TABLE, criteria);
	}

	/** Whether the domain has backup settings, i.e. backup has been set up for it. */
	public static boolean isBackupConfigured(long domainId)
	{
		try
		{
			// A read failure is logged and counts as not configured, just like a domain that has
			// no row.
			return !getSettingsRow(domainId).isEmpty();
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Exception in BackupSettings.isBackupConfigured : " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/** The domain's backup settings; an object with no values set when the domain has none. */
	public static BackupSettingsObject getBackupSettings(long domainId)
	{
		BackupSettingsObject settings = new BackupSettingsObject();
		try
		{
			DataObject dataObject = getSettingsRow(domainId);
			if (!dataObject.isEmpty())
			{
				// If several rows match the domain, only the first is used.
				settings.set(new RowHelper(dataObject.getFirstRow(TABLE)));
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Exception in BackupSettings.getBackupSettings : " + LogWriter.getStackTrace(e));
		}
		return settings;
	}
}
