/*
 * Lists domain controller objects: userAccountControl is added to the requested attributes if
 * absent, then ADHandler searches the given domain and container DN and streams the results to the
 * listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DomainControllersListener extends BaseComputerListener {

		@Override
		protected void checkAttributeList(ArrayList attributeList) {
			System.out.println("LOGON ATTRIBUTE LIST " + attributeList);
			if (!attributeList.contains("userAccountControl"))
				attributeList.add("userAccountControl");
		}
		
		@Override
		public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
			ADHandler.getDomainControllerObjects(domainName, loginId,distinguishedName, attributeList, listener);
		}

}
