package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces;

import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;

import java.util.HashMap;

/**
 * The method declares its own type variable D, which hides the interface's D, so the returned
 * map's value type is chosen at each call.
 */
public interface MgmtFwInputDataValidator<D> {

	/**
	 * Method to validate the input data of a task.
	 **/
	<D> HashMap<String, D> validateInputData(Long mgmtTaskId, MgmtFwTaskRequest mgmtFwTaskRequest);
}
