/*
 * Pauses the workflow for the number of seconds given in the timeDelay input. It records start and
 * success audits, or sets status false with the exception message when parsing or waiting fails.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * <Description> This block will introduce a configurable wait time between
 * blocks.<br>
 *
 */
public class IMTimeDelay extends IMBlockAction {

	/**
	 * synchronized is needed because wait() requires holding this object's monitor; without it
	 * wait throws IllegalMonitorStateException.
	 */
	@Override
	protected synchronized void execute(HashMap input, Properties status) {
		try {
			Long timeDelay = Long.parseLong((String) input.get("timeDelay"));
			addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.audit.time_delay_start", new String[]{timeDelay.toString()}));
			// Zero skips the wait, since wait(0) would block until notified rather than return at
			// once; a value of "5" waits 5000 ms.
			if (!timeDelay.equals(0L)) {
				// delay is given in seconds
				wait(timeDelay * 1000L);
			}
			status.put("status", "true");
			addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.audit.time_delay_success"));
		} catch (Exception ex) {
			logger.log(Level.INFO, "", ex);
			status.put("status", "false");
			addExecutionAudit(Integer.valueOf(3), ex.getMessage());
		}
	}
}
