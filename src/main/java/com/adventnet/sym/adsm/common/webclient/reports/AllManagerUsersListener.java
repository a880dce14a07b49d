/*
 * Report listener for users who are managers, with no attribute check; each container is passed
 * directly to ADHandler.getAllManagerUsers with the caller's attributes and listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class AllManagerUsersListener extends AbstractListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {

	}

	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getAllManagerUsers(domainName, loginId, distinguishedName, attributeList, listener);

	}

}
