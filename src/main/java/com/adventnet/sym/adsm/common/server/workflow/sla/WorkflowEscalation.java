package com.adventnet.sym.adsm.common.server.workflow.sla;

import org.json.JSONObject;

/**
 * Workflow Escalation interface should be implemented by all the Escalation action
 */
public interface WorkflowEscalation {

	public void setActionInput(JSONObject actionInput);
	
	public void setRequestId(Long requestId);
	
	public void setAddonJson(JSONObject addonJson);
	
	/**
	 * Runs the action after its inputs have been set.
	 */
	public void execute();
	
}
