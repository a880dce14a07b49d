/*
 * Scheduled task that runs a full technician recovery pass in the task thread, with no criteria
 * and an empty product list, so every user with a failure row is retried for all products.
 */
package com.calvodex.ads.fw.onpremise.delegation.schedule;

import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupTechnicianRecoverySyncScheduler implements Task {

	private static final Logger LOGGER = Logger.getLogger(GroupTechnicianRecoverySyncScheduler.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		try {
			GroupTechnicianRecoveryUtil.initiateTechnicianRecoverySync((Criteria) null, new ArrayList<Long>());
		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Exception at CTM recovery : ", e);
		}

	}

	/**
	 * Has nothing to interrupt, so a running pass finishes on its own.
	 */
	public void stopTask() throws TaskExecutionException {

	}

}
