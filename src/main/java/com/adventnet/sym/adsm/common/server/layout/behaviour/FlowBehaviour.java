/*
 * Declares the two hooks a flow calls to adjust password type: one on client form data, and one on
 * a data object for a login.
 */
package com.adventnet.sym.adsm.common.server.layout.behaviour;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;

public interface FlowBehaviour
{
   public void updatePwdType(FcFormDataContainer fromClientData);
   public void updateRandomPwdType(DataObject dataObj, Long loginId, Integer editType);
}
