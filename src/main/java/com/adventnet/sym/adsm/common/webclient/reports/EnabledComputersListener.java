/*
 * Lists enabled computers under a container through ADHandler.getEnabledComputers, making sure
 * userAccountControl is requested.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class EnabledComputersListener extends BaseComputerListener {


	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
		// The attribute is added only when absent, so the list never holds it twice.
		if(!attributeList.contains("userAccountControl")) {
			attributeList.add("userAccountControl");
		}

	}

	@Override
	public void doAction(
			String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)
					throws Exception {
		ADHandler.getEnabledComputers(domainName, loginId, distinguishedName, attributeList, listener);

	}



}
