/*
 * Declares an action tied to a workflow request, set up through setters for the request ID, the
 * CVC and automation flags and two property sets, then run by executeAction.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

public interface AdditionalExecutionActionInterface {
	public void setRequestId(Long requestId);
	public void setIsCVCRequest(Boolean isCVC);
	public void setDelayedTaskProps(Properties props);
	public void setIsAutomationTask(Boolean isAutomationTask);
	public void setActionProps(Properties requestProps);
	public void executeAction();
	public Long fillTimeBasedSchedule(DataObject dObj,String label,Row row);
	
}
