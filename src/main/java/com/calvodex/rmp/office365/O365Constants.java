package com.calvodex.rmp.office365;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Constants of the Exchange Online (mailbox) backup: mailbox kinds, backup job statuses and the
 * Exchange endpoints of each Azure cloud.
 */
public class O365Constants
{
	/** Mailbox kinds; the ordinal is what RMPO365Mailboxes.MAILBOX_TYPE stores. */
	public enum RecipientType
	{
		/**
		 * The ordinal is stored, so new kinds must go after Other; reordering or inserting would
		 * change the meaning of stored rows.
		 */
		UserMailbox, SharedMailbox, RoomMailbox, EquipmentMailbox, DiscoveryMailbox, GroupMailbox, ArchiveMailbox, Other
	}

	/** Mailbox kinds left out of the mailbox counts: archives are counted with their mailbox. */
	public static final Integer[] UNSHOWABLE_MAILBOX_TYPES = { RecipientType.ArchiveMailbox.ordinal() };

	/** Mailboxes backed up at the same time by one backup job. */
	public static final AtomicInteger MAILBOX_THREAD_POOL_SIZE = new AtomicInteger(5);

	/** Azure clouds, by the id stored as AZURE_ENVIRONMENT. */
	public static final int AZURE_GLOBAL = 0;
	public static final int AZURE_CHINA = 1;
	public static final int AZURE_GERMANY = 2;
	public static final int AZURE_US_GOVERNMENT = 3;

	/**
	 * Any id other than 1 to 3, unknown ones included, gets the global endpoint.
	 */
	public static String getPSEndPoint(int azureEnvironment)
	{
		switch (azureEnvironment)
		{
			case AZURE_CHINA:
				return "https://partner.outlook.cn/PowerShell/";
			case AZURE_GERMANY:
				return "https://outlook.office.de/powershell-liveid/";
			case AZURE_US_GOVERNMENT:
				return "https://outlook.office365.us/powershell-liveid/";
			default:
				return "https://outlook.office365.com/powershell-liveid/";
		}
	}

	/**
	 * Same mapping as getPSEndPoint: unknown ids fall back to the global cloud.
	 */
	public static String getEwsEndPoint(int azureEnvironment)
	{
		switch (azureEnvironment)
		{
			case AZURE_CHINA:
				return "https://partner.outlook.cn/EWS/Exchange.asmx";
			case AZURE_GERMANY:
				return "https://outlook.office.de/EWS/Exchange.asmx";
			case AZURE_US_GOVERNMENT:
				return "https://outlook.office365.us/EWS/Exchange.asmx";
			default:
				return "https://outlook.office365.com/EWS/Exchange.asmx";
		}
	}

	/**
	 * i18n key of a backup job status. The ids are those of the backup jobs of the other services
	 * (-4 stopped by the user, -3 stopping, -1 running, 0 failed, 1 completed, 2 warning, 3
	 * interrupted, 4/5 failed before the mailboxes were listed, 6 in queue, 7 interrupted in
	 * queue, 8 repository change in queue).
	 */
	public static String getBackupStatus(int status)
	{
		// 13 gives skipped though the list above omits it; any other unlisted id, such as -2 or 9,
		// gives others.
		switch (status)
		{
			case -4:
			case 3:
			case 5:
			case 7:
				return "rmp.o365.backup.interrupted";
			// Stopping (-3) and the queued states 6 and 8 show as running, not as states of their
			// own.
			case -3:
			case -1:
			case 6:
			case 8:
				return "rmp.o365.backup.running";
			case 1:
				return "rmp.o365.backup.success";
			case 2:
				return "rmp.o365.backup.warning";
			case 13:
				return "rmp.o365.backup.skipped";
			case 0:
			case 4:
				return "rmp.o365.backup.failed";
			default:
				return "rmp.o365.backup.others";
		}
	}

	/** The status as text in the default language. */
	public static String getStatus(int status)
	{
		return getI18NString(getBackupStatus(status));
	}

	/** Text of an i18n key in the default language. */
	public static String getI18NString(String key)
	{
		return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);
	}
}
