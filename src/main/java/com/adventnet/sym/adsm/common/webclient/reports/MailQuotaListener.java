/*
 * Storage-limit report listener that forwards each container request, with its attributes and
 * listener, to ADHandler.getUsersWithoutDefaultStorageLimit and keeps the attribute list as
 * passed.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class MailQuotaListener extends BaseExchangeListener {

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }


    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        ADHandler.getUsersWithoutDefaultStorageLimit(domainName, loginId, distinguishedName, attributeList, listener);
    }
}
