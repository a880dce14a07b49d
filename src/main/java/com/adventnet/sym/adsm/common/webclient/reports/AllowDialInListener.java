/*
 * Report listener for users allowed dial-in access, with no attribute check; each container is
 * passed to ADHandler.getDialInAccessAllowedUsers.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class AllowDialInListener extends AbstractListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getDialInAccessAllowedUsers(domainName, loginId, distinguishedName, attributeList, listener);

	}

}
