/*
 * Lists the users of distribution lists by handing the domain, login, container DN and attributes
 * straight to ADHandler. The attribute list is left untouched.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DistributionListUsersListener extends BaseExchangeListener {

	@Override
	protected void checkAttributeList(ArrayList _attributeList) {
	}
	
	@Override
	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getDistributionList(domainName, loginId, distinguishedName,attributeList, listener);
	}
}
