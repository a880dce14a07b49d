/*
 * Lists empty organizational units under a container through ADHandler.getEmptyOUs, with a fixed
 * category id and management ids set in the constructor.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class EmptyOUsListener extends AbstractListener {

    @Override
    public Long getCategoryId()
    {
        // Every call returns a new Long holding 1068.
        Long categoryId = new Long(1068L);
        return categoryId;

    }

    public EmptyOUsListener()
    {
        // The same three management ids are set for every instance.
        this.mgmtIds = new int[] { 8003, 8007, 8002 };
    }

    @Override
    protected void checkAttributeList(ArrayList attributeList)
    {
    	 // Adds distinguishedName only when missing, so repeated calls do not duplicate it.
    	 if(!attributeList.contains("distinguishedName"))
         {
             attributeList.add("distinguishedName");
         }

    }

    @Override
    protected void doAction(
            String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)
            throws Exception
    {

        ADHandler.getEmptyOUs(domainName, loginId, distinguishedName, attributeList, listener);
    }

}
