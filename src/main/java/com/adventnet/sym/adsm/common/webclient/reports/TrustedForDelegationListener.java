/*
 * Reports computers trusted for delegation: makes sure userAccountControl is among the requested
 * attributes, then passes the query for one directory node to ADHandler with the given listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class TrustedForDelegationListener extends BaseComputerListener{

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		// The check avoids appending the attribute twice when the caller already requested it.
		if(!attributeList.contains("userAccountControl"))
			attributeList.add("userAccountControl");
	}
	
	@Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception{
       ADHandler.getTrustedComputers(domainName, loginId, distinguishedName, attributeList,listener);
    }

}
