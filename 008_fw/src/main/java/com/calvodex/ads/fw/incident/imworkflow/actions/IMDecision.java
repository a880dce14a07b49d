/*
 * Records the outcome of the previous block as a decision step. It always reports its own status
 * as true and passes the previous status on through statusInternal. It writes one audit whose
 * localized message is also stored as an audit property.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class IMDecision extends IMBlockAction {

    @Override
    public void execute(HashMap input, Properties status) {
        JSONObject blockAuditProps = new JSONObject();
        String prevBlockStatus = (String) input.get("status");
        String rbArray[] = new String[2];
        rbArray[0] = (String) input.get("prevBlockName");
        // Only true, ignoring case, counts as success; any other value is shown as failed, and a
        // missing status throws.
        if(prevBlockStatus.equalsIgnoreCase("true"))
        {
            rbArray[1] = rb.getString("ads.incident_workflow.success");
        }
        else
        {
            rbArray[1] = rb.getString("ads.incident_workflow.failed");
        }
        status.put("status", "true");
        status.put("statusInternal", prevBlockStatus);
        blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.handleGetObject("ads.incident_workflow.decision_result", rbArray));
        addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow.decision_result", rbArray), blockAuditProps);
    }
    
}
