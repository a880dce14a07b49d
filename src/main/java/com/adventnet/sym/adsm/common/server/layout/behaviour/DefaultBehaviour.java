/*
 * Supplies a flow behaviour whose two password-type hooks do nothing, for callers that need a
 * FlowBehaviour but no password-type updates.
 */
package com.adventnet.sym.adsm.common.server.layout.behaviour;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;

public class DefaultBehaviour implements FlowBehaviour
{
    @Override
    public void updatePwdType(FcFormDataContainer fromClientData)
    {
        //do nothing
    }

    @Override
    public void updateRandomPwdType(DataObject dataObj, Long objectIndexId, Integer objectIndexType)
    {
        //do nothing
    }
}
