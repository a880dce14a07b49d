/*
 * Mail-enabled groups report listener that plugs an Exchange-style lookup into
 * BaseExchangeListener by passing each request to ADHandler.getMailEnabledGroups.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class MailEnabledGroupsListener extends BaseExchangeListener {
    @Override
    public Long getCategoryId() {
        // Fixed category id returned on each call, in place of the parent's value.
        Long categoryId = 1016L;
        return categoryId;
    }

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        ADHandler.getMailEnabledGroups(domainName, loginId, distinguishedName, attributeList, listener);
    }


}
