/*
 * Lists disabled computer accounts. userAccountControl is added to the attribute list if it is
 * missing, then ADHandler runs the search for the given domain, login and container DN and feeds
 * the results to the listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DisabledComputersListener extends BaseComputerListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		System.out.println("LOGON ATTRIBUTE LIST "+attributeList);
		if(!attributeList.contains("userAccountControl"))
			attributeList.add("userAccountControl");
	}

	@Override
	public void doAction(String domainName, Long loginId,
			String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getDisabledComputers(domainName, loginId, distinguishedName, attributeList, listener);
	}

}
