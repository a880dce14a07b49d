/*
 * Reports POP3-enabled users: doAction passes the domain, container DN and attribute list to
 * ADHandler.getPOP3EnabledUsers, which is given the listener to report through. Any attribute list
 * is accepted unchecked.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class PopEnabledListener extends BaseExchangeListener{

    protected void checkAttributeList(ArrayList attributeList) {
        
    }
	
	@Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
		ADHandler.getPOP3EnabledUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }
}
