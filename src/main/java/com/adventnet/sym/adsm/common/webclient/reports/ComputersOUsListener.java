/*
 * Reports the organizational-unit placement of computer objects under each container by forwarding
 * it to ADHandler.getComputerObjectsOU, after checkAttributeList makes sure distinguishedName is
 * requested.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class ComputersOUsListener extends AbstractListener
{
    
    public Long getCategoryId()
    {
        Long categoryId = new Long(1068);
        return categoryId;
    }
    
    
    protected void checkAttributeList(ArrayList attributeList)
    {
        // Added only when absent, so repeated calls leave a single entry.
        if(!attributeList.contains("distinguishedName"))
        attributeList.add("distinguishedName");
    }
    
    
    protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList, NativeListener listener) throws Exception
    {
        ADHandler.getComputerObjectsOU(domainName, loginId, distinguishedName,attributeList, listener);
    }
    
    
}
