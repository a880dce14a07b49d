package com.calvodex.rmp.es;

import com.calvodex.rmp.util.GeneralUtil;

/**
 * Versions of the indices of a backup job. The index of a kind (slot) is named
 * prefix_backupId_version; when it has to be rolled over, its version is raised and a new index is
 * created under the new name. Slots 0 and 1 are the mailbox tree and content indices of an Exchange
 * backup, 2 and 3 the data indices of a SharePoint backup.
 */
public class ESIndexUtil
{
	private static final int FIRST_VERSION = 1;

	private static String getKey(long backupId, int slot)
	{
		return "ES_INDEX_VERSION_" + backupId + "_" + slot;
	}

	/** Current version of the backup's index of the slot; the first version when it was never rolled over. */
	public static synchronized int getVersionId(long backupId, int slot)
	{
		String version = GeneralUtil.getSystemParamsValue(getKey(backupId, slot));
		// A stored value that is not a number throws NumberFormatException.
		return version == null ? FIRST_VERSION : Integer.parseInt(version);
	}

	/** Raises the version of the backup's index of the slot by one. */
	public static synchronized void updateIndexVersionId(long backupId, int slot)
	{
		// Both methods hold the class lock, so two callers in this process cannot both raise
		// version 1 to 2.
		GeneralUtil.setSystemParamsValue(getKey(backupId, slot), getVersionId(backupId, slot) + 1);
	}
}
