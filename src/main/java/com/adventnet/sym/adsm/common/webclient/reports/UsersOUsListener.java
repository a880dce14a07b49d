package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

/**
 * 
 * Report to list the OU where users exists
 */

public class UsersOUsListener extends AbstractListener
{
	/**
	 * Gets the category ID of the report
	 * @return categoryId Category Id
	 */
	public Long getCategoryId()
	{
		// 1068 is this report's fixed category id.
		Long categoryId = new Long(1068);
		return categoryId;
	}

    protected void checkAttributeList(ArrayList attributeList)
    {
    	// distinguishedName is always requested, since the report lists the OU that holds each
    	// user.
    	if(!attributeList.contains("distinguishedName"))
            attributeList.add("distinguishedName");
    }
    
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
        ADHandler.getUserObjectsOU(domainName, loginId, distinguishedName, attributeList, listener);
    }
}
