/*
 * Pauses the workflow for the number of seconds in timeDelay, then sets status true; a parse error
 * or an interruption sets status false and audits the exception message.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import java.util.HashMap;
import java.util.Properties;

public class IMTimeDelay extends IMBlockAction {

    @Override
    protected synchronized void execute(HashMap input, Properties status) {
        try {
            Long timeDelay = Long.parseLong((String) input.get("timeDelay"));
            this.addExecutionAudit(2, this.rb.handleGetObject("ads.incident_workflow.audit.time_delay_start", new String[]{timeDelay.toString()}));
            // Zero is skipped because wait(0) would block until notified instead of returning at
            // once.
            if (!timeDelay.equals(0L)) {
                // wait releases this object's monitor, which the synchronized method holds, and a
                // notify on the same instance can end the pause early.
                wait(timeDelay * 1000L);
            }
            status.put("status", "true");
            this.addExecutionAudit(2, this.rb.getString("ads.incident_workflow.audit.time_delay_success"));
        } catch (Exception ex) {
            status.put("status", "false");
            this.addExecutionAudit(3, ex.getMessage());
        }
    }
}
