/*
 * Subclasses get a validation step that always passes: the returned map holds only IS_VALID set to
 * TRUE, whatever task id or request is given.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement;

import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwDataValidatorAndProcessor;

import java.util.HashMap;

public abstract class MgmtFwSyncReviewDataValidator<D> implements MgmtFwDataValidatorAndProcessor<D> {

	@Override
	public <D1> HashMap<String, D1> validateInputData(Long taskId, MgmtFwTaskRequest taskRequest) {
		HashMap<String, D> validateObj = new HashMap<>();
		// The Boolean is stored through unchecked casts, so a caller reading it as another type
		// fails at its own cast.
		validateObj.put(MgmtFwEnums.MgmtFwConstants.IS_VALID.name(), (D) Boolean.TRUE);
		return (HashMap<String, D1>) validateObj;
	}
}
