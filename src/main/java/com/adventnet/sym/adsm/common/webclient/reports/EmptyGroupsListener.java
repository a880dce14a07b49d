/*
 * Lists empty groups under a container by handing the domain, login, container DN and attributes
 * to ADHandler.getEmptyGroups, which feeds the listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class EmptyGroupsListener extends AbstractGroupListener {

    @Override
    protected void checkAttributeList(ArrayList attributeList) 
    {

        // Ensures each row carries the group's DN, adding the attribute only once.
        if(!attributeList.contains("distinguishedName"))
        {
            attributeList.add("distinguishedName");
        }
    }
    
    @Override
    public void setSyncEnabled()
    {
        // The report always runs with sync enabled.
        setSyncEnabled(true);
    }

    @Override
    public void doAction(
            String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception 
    {
        ADHandler.getEmptyGroups(domainName, loginId, distinguishedName, attributeList, listener);
    }

}
