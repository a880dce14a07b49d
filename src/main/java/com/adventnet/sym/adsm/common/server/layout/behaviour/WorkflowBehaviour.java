/*
 * Implements the password-type hooks by passing each call unchanged to the matching static method
 * of WorkflowUserCreationInterceptor; it keeps no state of its own.
 */
package com.adventnet.sym.adsm.common.server.layout.behaviour;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowUserCreationInterceptor;

public class WorkflowBehaviour implements FlowBehaviour
{
    @Override
    public void updatePwdType(FcFormDataContainer fromClientData)
    {
        WorkflowUserCreationInterceptor.updatePwdTypeFlag(fromClientData);
    }

    @Override
    public void updateRandomPwdType(DataObject dataObj, Long loginId, Integer editType)
    {
        // The arguments go straight through, while DefaultBehaviour implements this same hook with
        // no effect.
        WorkflowUserCreationInterceptor.updateRandomPwdTypeForWorkFlow(dataObj, loginId, editType);
    }
}
