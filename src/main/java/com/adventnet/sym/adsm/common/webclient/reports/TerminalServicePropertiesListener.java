/*
 * Fetches terminal-service properties for users under one directory node by passing the request to
 * ADHandler, with sAMAccountName moved to the head of the attribute list; the report says it does
 * not support sync.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class TerminalServicePropertiesListener extends AbstractListener {
	@Override
	protected boolean isSyncSupportedReport() {
		return Boolean.FALSE;
	}
	
	@Override
	protected void doAction(String domainName, Long loginId,
			String distinguishedName, ArrayList attributeList,
			NativeListener listener) throws Exception {
		
		// Removing before inserting avoids a duplicate when the caller already requested it; index
		// 0 then puts it ahead of every other attribute.
		attributeList.remove("sAMAccountName");
		attributeList.add(0, "sAMAccountName");
		ADHandler.getUsersTerminalServiceProperties(domainName, loginId, distinguishedName, attributeList, listener);
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}
}
