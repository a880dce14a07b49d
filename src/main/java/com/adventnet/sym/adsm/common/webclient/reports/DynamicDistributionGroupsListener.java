/*
 * Lists Exchange dynamic distribution groups through ADHandler, making sure the filter and base DN
 * attributes of each group are requested.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DynamicDistributionGroupsListener  extends BaseExchangeListener{
	/**
	 * Each attribute is added only if it is absent, so repeated calls never duplicate it; the
	 * caller's list is changed in place.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
		if(!attributeList.contains("msExchDynamicDLFilter")) {
			attributeList.add("msExchDynamicDLFilter");
		}
		if(!attributeList.contains("msExchDynamicDLBaseDN")) {
			attributeList.add("msExchDynamicDLBaseDN");
		}
  }
	
	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getDynamicDistributionGroups(domainName, loginId, distinguishedName, attributeList, listener);
	}

}
