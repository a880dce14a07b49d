package com.calvodex.rmp.workdrive.backup;

import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.util.WDUtil;

/**
 * A thread of a WorkDrive backup; a failure that ends it is written to the WorkDrive log.
 */
public abstract class WDBackupWorkerThread extends WorkerThread
{
	@Override
	public void terminate(Exception ex)
	{
		// The message and stack trace are logged before the base class handles the termination.
		WDUtil.getLogger().logMessage("severe", this + " terminated");
		WDUtil.getLogger().logExceptionStackTrace(ex);
		super.terminate(ex);
	}
}
