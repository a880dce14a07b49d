/*
 * Lists enabled user accounts under a container through ADHandler.getEnabledAccounts, adding no
 * attributes of its own.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class EnabledUsersListener extends AbstractListener {

    /**
     * Left empty, so the caller's attribute list goes through unchanged.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    
    }

    @Override
    protected void doAction(
            String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)
            throws Exception {
        
        ADHandler.getEnabledAccounts(domainName, loginId, distinguishedName, attributeList, listener);
    }

}
