/*
 * Lists the users of the domain's Domain Users group only, passing the request straight to
 * ADHandler with the attribute list unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DomainUsersGroupListener extends AbstractListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		// Any search failure is printed here and not rethrown, so the caller sees a normal return.
		try{
			ADHandler.getUsersOfDomainUsersGroupOnly(domainName, loginId, distinguishedName,attributeList, listener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
