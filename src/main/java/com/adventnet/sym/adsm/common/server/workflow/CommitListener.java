/*
 * Declares a listener that commits a workflow request, or a follow-up monitoring subtask, for a
 * role using the request's input map and a resource bundle, and reports completion and a commit
 * status.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;

public interface CommitListener {
	public boolean isCompleted();
	public void commitRequest(Long requestID, Long roleID, HashMap requestInputMap, AdventNetResourceBundle rb) ;
	public void commitReqMonitorFollowRequestTask(Long requestID, Long subTaskID, Long roleID, HashMap requestInputMap, AdventNetResourceBundle rb);
	/**
	 * Adds an update-alert flag and a selected-modules string to the six-argument variant.
	 */
	public void commitReqMonitorFollowRequestTask(Long requestID, Long subTaskID, Long roleID, HashMap requestInputMap, AdventNetResourceBundle rb, String updAlertFlag, String modulesSelected) ;
	public String getCommitStatus();
}
