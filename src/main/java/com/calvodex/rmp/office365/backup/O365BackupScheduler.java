package com.calvodex.rmp.office365.backup;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.rmp.common.LogWriter;

/**
 * The scheduler tasks (Scheduled_Task) of Microsoft 365 mailbox backup schedules.
 */
public class O365BackupScheduler {

	/**
	 * Enables (3) or disables (4) the task of the backup schedule; a disabled one keeps its place but
	 * does not run.
	 */
	public static void setStatus(Long scheduleId, int status) throws Exception {
		((Scheduler) BeanUtil.lookup("Scheduler")).setScheduledTaskAdminStatus(scheduleId, null, status);
		// Logged only after the scheduler call returns; an exception from it reaches the caller
		// with no log entry.
		LogWriter.office365.info("O365BackupScheduler : schedule " + scheduleId + " admin status set to " + status);
	}
}
