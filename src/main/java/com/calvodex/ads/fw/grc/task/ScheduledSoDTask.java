/*
 * Runs as a scheduled task that looks for separation-of-duties violations for the schedule and
 * resolves them. executeTask checks the "SODPolicy" module license, logs task and audit ids, and
 * obtains the engine from ObjectFactory. It then calls findAndResolveViolations, which asks the
 * engine to handle duplicate criteria, finds violations, resolves them, and records the request it
 * produced. Any exception is logged and rethrown as TaskExecutionException. stopTask does nothing.
 */
package com.calvodex.ads.fw.grc.task;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.grc.adapters.SODPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.handlers.SoDViolationDetector;
import com.calvodex.ads.fw.grc.manager.SoDEngine;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.SODPolicyUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledSoDTask implements Task {
	private static final Logger LOGGER = Logger.getLogger(ScheduledSoDTask.class.getName());

	private void findAndResolveViolations(SoDEngine soDEngine, Long scheduleId, Object userObject) throws Exception {
		// When the engine reports the duplicate criteria as handled, detection and resolution are
		// skipped entirely.
		if (soDEngine.handleDuplicateCriteria(scheduleId, userObject)) {
			return;
		}

		SoDViolationDetector soDViolations = soDEngine.findViolations(scheduleId);

		// A null request id means no request was raised, so neither the technician nor the recent
		// violation is recorded.
		Long requestId = soDEngine.resolveViolations(soDViolations, userObject);
		if (requestId != null) {
			// Compares the numeric values of the configured method and ACCESS_CERTIFICATE; only
			// that method assigns a workflow technician to the request.
			if (soDViolations.getSodPolicyDetails().getConflictResolveMethod().getValue() == SODConstants.ConflictResolutionConfig.ACCESS_CERTIFICATE.getValue()) {
				SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
				sodPolicyAdapter.setWorkFlowTechnician(requestId, scheduleId);
			}
			SODPolicyUtils.setRecentViolation(requestId, soDViolations.getSodPolicyDetails().getSodPolicyId(), soDViolations.getViolationCount());
		}
	}

	private void logTaskDetails(TaskContext taskContext) {
		Row audit_row = taskContext.getAuditRow();
		// Logs "Empty" when the audit row has no AUDIT_ID.
		String auditId = audit_row.get("AUDIT_ID") == null ? "Empty" : audit_row.get("AUDIT_ID").toString();

		String log = "Executing the Scheduled SoD Task... RoboId : " + taskContext.getScheduleID() + ",Task ID : "
				+ taskContext.getTaskID() + ", TaskInstanceID : " + taskContext.getID() + ", and Audit ID : " + auditId;
		LOGGER.log(Level.INFO, log);
	}

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			GRCUtils.isModuleLicensed("SODPolicy");
			logTaskDetails(taskContext);

			// The engine class comes from the factory key "GRC_SOD_TASK_ENGINE_CLASS"; an instance
			// of another type fails this cast with ClassCastException.
			SoDEngine soDEngine = (SoDEngine) ObjectFactory.getInstance().getImpl("GRC_SOD_TASK_ENGINE_CLASS");

			findAndResolveViolations(soDEngine, taskContext.getScheduleID(), taskContext.getUserObject());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception finding SoD Violations", e);
			// Wraps every failure, including a license check that throws, so the task engine sees
			// a TaskExecutionException carrying the original cause.
			throw new TaskExecutionException(e.getMessage(), e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
