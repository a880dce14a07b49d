package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

/**
 * A runnable management task whose progress is read through getTaskStatus.
 */
public interface MgmtTask extends Runnable{

	/**
	 * Returns com.adventnet.sym.adsm.common.server.reports.StatusUpdater
	 * containing the status info of the task.
	 * @return com.adventnet.sym.adsm.common.server.reports.StatusUpdater
	 */
	public StatusUpdater getTaskStatus();
	
	/**
	 * Stops the task.
	 */
	public void stopTask();
}
