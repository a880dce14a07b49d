/*
 * Lists users whose accounts have expired under a container through
 * ADHandler.getAccountExpiredUsers, making sure userAccountControl is requested.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class ExpiredUsersListener extends AbstractListener {

    @Override
	protected void checkAttributeList(ArrayList attributeList)
	{
        // Added once at most, since it is checked before adding.
        if(!attributeList.contains("userAccountControl")) {
            attributeList.add("userAccountControl");
        }
	}

	@Override
	public void doAction(
			String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)
					throws Exception {
        ADHandler.getAccountExpiredUsers(domainName, loginId, distinguishedName, attributeList, listener);
	}

}
