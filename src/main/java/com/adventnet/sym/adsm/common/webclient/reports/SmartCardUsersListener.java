/*
 * Lists smart-card-enabled users per container through ADHandler and makes sure the attribute list
 * requests userAccountControl.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class SmartCardUsersListener extends AbstractListener
{
    @Override
    protected void checkAttributeList(ArrayList attribList) 
    {
        System.out.println("LOGON ATTRIBUTE LIST "+attribList);
        // The contains check keeps userAccountControl from being added twice when the list already
        // holds it.
        if(!attribList.contains("userAccountControl"))
            attribList.add("userAccountControl");
    }

    @Override
    public void doAction(String domain_name, Long custId, String containerName, ArrayList attribList, NativeListener listener) throws Exception {
       ADHandler.getSmartCardEnabledUsers(domain_name,custId,containerName,attribList,listener); 
    }

}
