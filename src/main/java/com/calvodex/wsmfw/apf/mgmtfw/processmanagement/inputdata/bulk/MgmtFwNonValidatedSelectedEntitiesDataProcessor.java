/*
 * Accepts every request without checking it: validateInputData returns a new map holding only
 * IS_VALID set to true, and input processing comes from MgmtFwSelectedEntitiesDataProcessor.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;

import java.util.HashMap;

public class MgmtFwNonValidatedSelectedEntitiesDataProcessor extends MgmtFwSelectedEntitiesDataProcessor{

    @Override
    public HashMap<String,Object> validateInputData(Long taskId, MgmtFwTaskRequest taskRequest) {
        HashMap<String,Object> validateObj=new HashMap<>();
        validateObj.put("IS_VALID",Boolean.TRUE);
        return validateObj;
    }
}
