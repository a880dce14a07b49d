/*
 * Report listener that adds no attribute checks and forwards each doAction call's arguments
 * unchanged to ADHandler.getAccountNeverExpiredUsers.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class AccountNeverExpiresListener extends AbstractListener {
	
	/**
	 * Empty body, so every attribute list, null included, passes with no check.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
	}

	protected void doAction(String domainName, Long loginId,
			String distinguishedName, ArrayList attributeList,
			NativeListener listener) throws Exception {
		ADHandler.getAccountNeverExpiredUsers(domainName, loginId, distinguishedName, attributeList, listener);
	}
}
