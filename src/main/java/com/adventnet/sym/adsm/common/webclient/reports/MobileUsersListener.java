/*
 * Mobile users report listener that forwards each container request, with its attributes and
 * listener, to ADHandler.getOMAEnabledUsers through the BaseExchangeListener flow.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class MobileUsersListener extends BaseExchangeListener {

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        ADHandler.getOMAEnabledUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }


}
