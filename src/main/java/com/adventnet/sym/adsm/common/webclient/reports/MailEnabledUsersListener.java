/*
 * Mail-enabled users report listener whose only job is to forward the domain, login, container DN,
 * attributes and listener unchanged to ADHandler.getMailBoxEnabledUsers.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class MailEnabledUsersListener extends BaseExchangeListener {

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        ADHandler.getMailBoxEnabledUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }


}
