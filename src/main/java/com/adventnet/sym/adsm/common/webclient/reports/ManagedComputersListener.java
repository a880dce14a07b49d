/*
 * Computer report listener built on BaseComputerListener that forwards each container request,
 * with its attributes and listener, to ADHandler.getManagedComputers.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class ManagedComputersListener extends BaseComputerListener {

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        ADHandler.getManagedComputers(domainName, loginId, distinguishedName, attributeList, listener);
    }


}
