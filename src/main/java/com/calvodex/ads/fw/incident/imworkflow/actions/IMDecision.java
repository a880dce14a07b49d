/*
 * Records the outcome of the previous block. Its own status is always "true", so the workflow
 * continues, while the previous status is passed on as statusInternal and audited, together with
 * that block's name, as success or failed.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import java.util.HashMap;
import java.util.Properties;

public class IMDecision extends IMBlockAction {

	public void execute(HashMap input, Properties status) {
		String prevBlockStatus = (String) input.get("status");
		String[] rbArray = new String[2];
		rbArray[0] = (String) input.get("prevBlockName");
		if (prevBlockStatus.equalsIgnoreCase("true")) {
			rbArray[1] = rb.getString("ads.incident_workflow.success");
		}
		else {
			rbArray[1] = rb.getString("ads.incident_workflow.failed");
		}
		status.put("status", "true");
		status.put("statusInternal", prevBlockStatus);
		addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.decision_result", rbArray));

	}
}
