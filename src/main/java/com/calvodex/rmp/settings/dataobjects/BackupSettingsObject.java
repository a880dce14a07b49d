/*
 * Holds one backup-settings record as public fields and fills them by column name from a RowHelper
 * in set.
 */
package com.calvodex.rmp.settings.dataobjects;

import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;

public class BackupSettingsObject
{
	public long domainId;
	public int backupFrequency;
	public int fullbackupFrequency;
	/**
	 * Stores the count read from SELECTED_OU_COUNT, not the OUs themselves.
	 */
	public int ous;
	public String attributes;
	public int objectTypes;
	public String fullbackuptimes;
	public String fullbackupMask;
	public String times;
	public String weeklyMask;
	public boolean isPaused;
	public boolean  isReplicate;
	public boolean isOUSelectionChanged;
	public boolean trackDisabled;
	public boolean excludeChild;
	public boolean isPaExecEnabled;
	public boolean initInterruptBackup;
	public long backupRepositoryId;
	public long archiveRepositoryId;
	
	/**
	 * Reads the columns in the order written. If any read throws, the exception is logged as
	 * severe and swallowed. Fields before the failing column then hold the new row's values, the
	 * rest keep what they had, and the caller gets no signal.
	 */
	public void set(RowHelper row)
	{
		try
		{
			domainId = row.getLong("DOMAIN_ID");
			backupFrequency = row.getInteger("BACKUP_FREQUENCY");
			fullbackupFrequency = row.getInteger("FULL_BACKUP_FREQUENCY");
			ous = row.getInteger("SELECTED_OU_COUNT");
		    attributes = row.getString("ATTRIBUTES");
		    objectTypes = row.getInteger("OBJECT_TYPES");
		    times = row.getString("TIMES");
		    fullbackuptimes = row.getString("FULL_TIMES");
		    weeklyMask = row.getString("WEEKLY_MASK");
		    fullbackupMask = row.getString("FULL_MASK");
		    isPaused = row.getBoolean("IS_PAUSED");
		    isReplicate = row.getBoolean("REPLICATE");
		    trackDisabled = row.getBoolean("TRACK_DISABLED");
            excludeChild = row.getBoolean("EXCLUDE_CHILD");
		    isOUSelectionChanged = row.getBoolean("CHANGE_IN_OU_SELECTION");
            isPaExecEnabled = row.getBoolean("ENABLE_PAEXEC");
			initInterruptBackup = row.getBoolean("INIT_INTERRUPT_BACKUP");
			backupRepositoryId = row.getLong("REPOSITORY_ID");
			archiveRepositoryId = row.getLong("ARCHIVE_REPOSITORY_ID");
		}
		catch (Exception e)
		{
			LogWriter.general.severe(String.format("BackupSettings.set %s",e));
		}
	}
}
