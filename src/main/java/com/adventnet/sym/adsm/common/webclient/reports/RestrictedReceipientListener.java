/*
 * Exchange report listener that finds users with a restricted recipient limit by passing each
 * container straight to ADHandler.getUsersWithRestrictedRecipLimit.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class RestrictedReceipientListener extends BaseExchangeListener {

	/**
	 * No attributes are added, so the caller's attribute list is used as given.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList){
		
	}

	@Override
	protected void doAction(String domainName, Long loginId,
			String distinguishedName, ArrayList attributeList,
			NativeListener listener) throws Exception {
		
		ADHandler.getUsersWithRestrictedRecipLimit(domainName, loginId, distinguishedName, attributeList, listener);
	}

}
