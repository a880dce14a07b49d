/*
 * Group report listener that forwards each container request to ADHandler.getManagedGroups and
 * switches sync on whenever the parent asks for it.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class ManagedGroupsListener extends AbstractGroupListener {
    @Override
    protected void checkAttributeList(ArrayList attributeList) {

    }

    @Override
    public void setSyncEnabled() {
        setSyncEnabled(true);
    }

    @Override
    public void doAction(String domainName, Long loginId, String containersDNs, ArrayList attributesList, NativeListener notifyMsg) throws Exception {
        ADHandler.getManagedGroups(domainName, loginId, containersDNs, attributesList, notifyMsg);
    }


}
