/*
 * Lists users who cannot change their password through ADHandler.getCannotChangPwdUsers, and makes
 * sure sAMAccountName is among the requested attributes.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class CannotChangePwdListener extends AbstractListener{
    
    @Override
    protected void checkAttributeList(ArrayList attributeList) {
        // Checked first so the attribute is not added a second time when the caller already asked
        // for it.
        if(!attributeList.contains("sAMAccountName")) {
            attributeList.add("sAMAccountName");
        }
    }
    
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{
        ADHandler.getCannotChangPwdUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }
    
                
}
