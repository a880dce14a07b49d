package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces;

import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;

/**
 * Implementations write a task's processed input data and may store the result on the task
 * request.
 */
public interface MgmtFwInputDataProcessor {

	/**
	 * Method to process the input data of a task.
	 **/
	public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest);
}
