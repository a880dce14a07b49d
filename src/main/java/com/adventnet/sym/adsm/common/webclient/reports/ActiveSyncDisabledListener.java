/*
 * Extends BaseExchangeListener, adds no attribute checks, and hands each doAction call straight to
 * ADHandler.getSyncDisabledUsers.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

/**
 * Listener for fetching all disabled ActiveSync users
 */
public class ActiveSyncDisabledListener extends BaseExchangeListener {
	/**
	 * Empty body, so every attribute list, null included, passes with no check.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
	}

	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		// Any exception from the handler propagates to the caller.
		ADHandler.getSyncDisabledUsers(domainName, loginId, distinguishedName, attributeList, listener);
	}
}
