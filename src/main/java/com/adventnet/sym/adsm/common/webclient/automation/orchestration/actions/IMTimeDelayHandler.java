/*
 * Runs the time-delay block of an orchestration workflow. It reads a delay value and unit from the
 * JSON string under input "timeDelay" and records both, with a start timestamp, in
 * blockAuditProps. Delays of up to ten seconds are waited out on the calling thread. Any other
 * delay creates a scheduler and registers a scheduled task for this execution and the destination
 * block. The outcome goes to status "status" ("true", "scheduled" or "false") and to an execution
 * audit.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IMTimeDelayHandler extends ADMPIMBlockAction{
    
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * The method is synchronized because wait() may only be called while holding this object's
     * monitor; without it wait() throws IllegalMonitorStateException.
     */
    protected synchronized void execute(HashMap input,Properties status){
        try {
            rb = (AdventNetResourceBundle) input.get("rb");
            JSONObject timeDelayObj = new JSONObject((String) input.get("timeDelay"));
            String timeDelayValue = timeDelayObj.getString("value");
            String timeDelayUnit = timeDelayObj.getString("unit");
            // A value that is not a whole number, such as "1.5", makes parseLong throw; the catch
            // below then sets status "false".
            long timeDelay = Long.parseLong(timeDelayValue);
            blockAuditProps.put("ads.incident_workflow.time_delay",timeDelayValue + " " +timeDelayUnit);
            blockAuditProps.put("admp.orchestration.block.prop.start_time",String.valueOf(System.currentTimeMillis()));
            // Short delays are waited out in place; longer ones are handed to a scheduler
            if(timeDelay <= 10 && timeDelayUnit.equalsIgnoreCase("seconds")){
                // Zero or a negative value skips the wait. wait(0) would block until notified, and
                // a negative timeout throws IllegalArgumentException.
                if(timeDelay>0){    
                    // For example, "5 seconds" gives wait(5000) milliseconds. The wait can end
                    // early on notify or a spurious wakeup.
                    wait(timeDelay*1000);
                }
                executionStatus = 2;
                executionStatusMsg = rb.getString("ads.incident_workflow.audit.time_delay_success");
                status.put("status","true");
            }else{
                // Execution id plus the current time in milliseconds gives each schedule created
                // here its own name. The else branch takes "11 seconds" as well as every
                // non-seconds unit, such as "1 minutes".
                String scheduleName = "Orchestration_" + executionId.toString() + "_" + System.currentTimeMillis();
                Long scheduleId = OrchestrationUtil.createScheduler(scheduleName,timeDelayValue,timeDelayUnit);
                Long executionId = this.executionId;
                Long destinationBlockId = (Long) input.get("destinationBlockId");
                // Ties the new schedule to this execution and to the block given as
                // destinationBlockId in input.
                OrchestrationUtil.addOrchestrationScheduledTask(scheduleId,executionId,destinationBlockId);
                executionStatus = 7;
                executionStatusMsg = rb.getString("admp.workflow.view_request.workflow_status.schedule");
                status.put("status","scheduled");
            }
            addExecutionAudit(executionStatus,rb.getString(executionStatusMsg),blockAuditProps);
        }catch(Exception ex){
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            status.put("status","false");
            addExecutionAudit(3,ex.getMessage());
        }
    }
}
