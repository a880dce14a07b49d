/*
 * Lists users without a mailbox under a container by passing the domain, login id, container DN,
 * attributes and listener straight to ADHandler.getUsersWithoutMailBox, and leaves the attribute
 * list unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class UsersWithoutMailBoxListener extends BaseExchangeListener 
{
    protected void checkAttributeList(ArrayList attributeList)
    {
        
    }

    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
        ADHandler.getUsersWithoutMailBox(domainName, loginId, distinguishedName, attributeList, listener);
    }
}
